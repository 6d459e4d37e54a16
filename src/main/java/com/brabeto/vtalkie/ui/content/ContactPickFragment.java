package com.brabeto.vtalkie.ui.content;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.ContactsPickAdapter;
import com.brabeto.vtalkie.model.ApiException;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.response.FriendsListResponse;
import com.brabeto.vtalkie.net.response.ResponseHandler;
import com.brabeto.vtalkie.net.url.UrlComposer;
import com.brabeto.vtalkie.ui.SpiceManagerProvider;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for picking several friends, paged by offset as the list is scrolled to its end. It hides
 * the ids given as "users" and passes the result to the host through OnPickListener.
 */
public class ContactPickFragment extends DialogFragment implements AbsListView.OnScrollListener {
	private static final boolean DEBUG = false;
	/** Used as a tag for logging */
	private static final String TAG = ContactPickFragment.class.getSimpleName();

	/**
	 * Callback for for picking up contact
	 * 
	 */
	public static interface OnPickListener {
		/**
		 * Fires when new contacts are picked
		 * 
		 * @param users
		 */
		void onPickUsers(SparseArray<User> users);
	}

	/**
	 * Handles server response about data
	 * 
	 */
	private class ContactsListener implements RequestListener<FriendsListResponse> {
		/**
		 * Errors are shown in mCroutonFrame so they appear inside the dialog.
		 */
		@Override
		public void onRequestFailure(SpiceException exception) {
			// remove fetching state
			setFetching(false);
			// show generic crouton message
			Crouton.showText(getActivity(), exception.getMessage(), Style.ALERT, mCroutonFrame);
		}

		/**
		 * The fetching flag is cleared before the response is read, so a rejected response still
		 * allows the next page request.
		 */
		@Override
		public void onRequestSuccess(FriendsListResponse response) {
			// remove fetching state
			setFetching(false);
			try {
				// handle the response
				if (ResponseHandler.getInstance().readResponse(getActivity(), response)) {
					// add records
					addContacts(response.data);
				}
			} catch (ApiException e) {
				// generate error message
				Crouton.showText(getActivity(), e.getMessage(), Style.ALERT, mCroutonFrame);
			}
		}
	}

	/** Stores map with all information about selected contacts */
	private SparseArray<User> mSelectedUsers;

	/** Used for data, which needs to access the server */
	private SpiceManager mSpiceManager;

	/** ListView where information is shown */
	private ListView mListView;
	/** Stores adapter for information display */
	private ContactsPickAdapter mAdapter;
	/** Shown when fetching data */
	private ProgressBar mProgressView;
	/** Stores panel with holder of the content */
	private ViewGroup mPanel;
	/** Button which completes the selection */
	private Button mButtonDone;
	/** Frame where error messages will be shown */
	private FrameLayout mCroutonFrame;

	/** Handler class for handling the response from the server */
	private ContactsListener mContactsListener;
	/**
	 * Stores the callback for picked contacts
	 */
	private OnPickListener mPickListener;

	/** Contains list of users which must be ignored */
	private ArrayList<Integer> mIgnoredUsers;

	/** Stores button label */
	private String mButtonText;

	/** Amount of spots available in the group chat */
	private int mAvailableSpots;

	/** Set to true if end of records has been reached */
	private boolean mEndOfRecords;
	/**
	 * Stores current data offset
	 */
	private int mOffset;
	/**
	 * Set to true while fetching new data
	 */
	private boolean mFetchingData;

	/**
	 * Creates a new instance of the fragment
	 * 
	 * @param currentUsers contains list of all users, which should be ignored
	 * @param availableSpots amount of free spots in the group chat
	 */
	public static ContactPickFragment newInstance(List<User> currentUsers, int availableSpots) {
		// Only user ids go into the arguments, so the ignore list survives fragment recreation;
		// currentUsers must not be null.
		ContactPickFragment fragment = new ContactPickFragment();
		Bundle args = new Bundle();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (User user : currentUsers) {
			ids.add(user.id);
		}
		args.putInt("spots", availableSpots);
		args.putIntegerArrayList("users", ids);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Creates a new instance of the fragment
	 */
	public static ContactPickFragment newInstance(int availableSpots) {
		// With no "users" list, mIgnoredUsers is null and every contact is shown.
		ContactPickFragment fragment = new ContactPickFragment();
		Bundle args = new Bundle();
		args.putInt("spots", availableSpots);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Adds contact information to the adapter
	 * 
	 * @param users
	 */
	private void addContacts(List<User> users) {
		// A null or empty page ends paging. Otherwise the offset grows by the whole page, ignored
		// users included: 20 received with 3 ignored moves the offset by 20 and adds 17 rows.
		if (users == null || users.isEmpty()) {
			mEndOfRecords = true;
			return;
		}
		// increase offset
		mOffset += users.size();
		// if data is successfuly received
		boolean isAdded = false;
		// if ignore values are set
		if (mIgnoredUsers != null) {
			// iterate over all contacts
			for (User user : users) {
				// if current contact is not one of those, which should be
				// ignored
				if (!mIgnoredUsers.contains(user.id)) {
					mAdapter.add(user);
					// Set only when a user passes the filter, so a page that is entirely ignored
					// skips the refresh.
					isAdded = true;
				}
			}
		} else {
			isAdded = true;
			// if there is no ignore values, then simply display everything
			for (User user : users) {
				mAdapter.add(user);
			}
		}
		// update the adapter
		if (isAdded) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Handles selected users
	 * 
	 * @param users stores selected users
	 * @param availableSpots amount of free spots in the group chat
	 */
	private void addMembers(SparseArray<User> users, int availableSpots) {
		// if group chat is full
		if (users.size() > availableSpots) {
			// The count may fill the free spots but not pass them: with 3 spots, 4 or more selected
			// users are refused and at most 3 get through.
			Crouton.showText(getActivity(), R.string.error_group_chat_is_full, Style.ALERT, mCroutonFrame);
		} else if (users.size() == 0) {
			// simply close the dialog, if there is no selected id
			dismiss();
		} else {
			// send the event
			if (mPickListener != null) {
				// Null when the host does not implement OnPickListener; the dialog still closes.
				mPickListener.onPickUsers(users);
			}
			// close the dialog
			dismiss();
		}
	}

	/**
	 * Fetches contact information from the server
	 * 
	 * @param offset
	 */
	private void fetchContacts(int offset) {
		// if it is set to fetch data, then data in process of being fetched
		if (!mFetchingData) {
			// ContactsListener clears the flag on both success and failure.
			setFetching(true);
			// create the request
			SimpleRequest request = new SimpleRequest(UrlComposer.friends().list(offset), FriendsListResponse.class);
			// execute the request
			mSpiceManager.execute(request, mContactsListener);
		}
	}

	/**
	 * Modifies layout for fetching state
	 * 
	 * @param state
	 */
	private void setFetching(boolean state) {
		mFetchingData = state;
		// modify layout only if list is empty
		if (mAdapter.getCount() == 0) {
			// The list is swapped for the progress view only while it is empty, so later page
			// loads keep the list visible.
			if (state) {
				// show progress animation
				mProgressView.setVisibility(View.VISIBLE);
				// hide everything else
				mPanel.setVisibility(View.INVISIBLE);
			} else {
				// hide progress animation
				mProgressView.setVisibility(View.GONE);
				// show everything else
				mPanel.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Used by the click listener to build the label; until the first click the button shows
		// the layout's own text.
		super.onActivityCreated(savedInstanceState);
		// populate stored value with default button text
		mButtonText = getString(R.string.done);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement SpiceManagerProvider; otherwise the exception is swallowed and
		// mSpiceManager stays null.
		try {
			// initialize spice manager
			mSpiceManager = ((SpiceManagerProvider) getActivity()).getSpiceManager();
		} catch (Exception e) {
		}
		// initialize callback listener
		try {
			// A host that does not implement OnPickListener leaves this null, and picks then only
			// close the dialog.
			mPickListener = (OnPickListener) activity;
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// create the adapter
		mAdapter = new ContactsPickAdapter(getActivity());
		// retrieve the data
		mIgnoredUsers = getArguments().getIntegerArrayList("users");
		// Defaults to 0 when "spots" is missing.
		mAvailableSpots = getArguments().getInt("spots");
		// initialize contact information listener
		mContactsListener = new ContactsListener();
		// create array to store all selected users
		mSelectedUsers = new SparseArray<User>();
		// reset offset
		mOffset = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getDialog is non-null only when this fragment is shown as a dialog.
		getDialog().setTitle(R.string.pick_contacts);

		// load the main layout
		View view = inflater.inflate(R.layout.fragment_contact_pick, container, false);
		// get the panel
		mPanel = (ViewGroup) view.findViewById(R.id.contacts_panel);
		// crouton frame layout
		mCroutonFrame = (FrameLayout) view.findViewById(R.id.crouton_frame);
		// get done button
		mButtonDone = (Button) view.findViewById(R.id.button_done);

		// get the list view
		mListView = (ListView) view.findViewById(R.id.contacts);
		// set adapter to list view
		mListView.setAdapter(mAdapter);
		// allow multiple selection
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// assign scroll listener
		mListView.setOnScrollListener(this);
		// assign click listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Selection is keyed by list position; positions stay stable because pages are only
			// ever appended.
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// current selection check
				if (mSelectedUsers.get(position) == null) {
					// create new selection
					mSelectedUsers.put(position, mAdapter.getItem(position));
				} else {
					// remove selection
					mSelectedUsers.delete(position);
				}
				// update the done button with selected items information
				int selected = mSelectedUsers.size();
				// With 2 picked and 5 spots the label reads "Done (2/5)"; with none picked it is
				// just "Done".
				mButtonDone.setText(selected > 0 ? mButtonText + " (" + selected + "/" + mAvailableSpots + ")"
						: mButtonText);
			}
		});
		// assign click listener to Done button
		mButtonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addMembers(mSelectedUsers, mAvailableSpots);
			}
		});

		// assign progress view
		mProgressView = (ProgressBar) view.findViewById(R.id.progress);

		return view;
	}

	@Override
	public void onResume() {
		// mOffset is 0 here from onCreate, so an empty list always starts with the first page.
		super.onResume();
		// fetching only if no data is received
		if (mAdapter.getCount() == 0) {
			// start fetching data
			fetchContacts(mOffset);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// this is not used. Leave empty
	}

	/**
	 * A stop with the last row visible loads the next page at mOffset; for example 20 rows with
	 * row 19 visible trigger a fetch.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// when scrolling stops
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// do nothing if it has reached the end of records or fetching
			// already started
			if (mEndOfRecords || mFetchingData) {
				return;
			}
			// start fetching if user has reached the list end
			if (view.getLastVisiblePosition() >= view.getCount() - 1) {
				// fetch more data
				fetchContacts(mOffset);
			}
		}
	}
}
