package com.brabeto.vtalkie.ui.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.octo.android.robospice.SpiceManager;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.ChatsAdapter;
import com.brabeto.vtalkie.cache.CacheListener;
import com.brabeto.vtalkie.model.Invalidation;
import com.brabeto.vtalkie.model.vo.Chat;
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.response.ChatsIndexResponse;
import com.brabeto.vtalkie.net.url.UrlComposer;
import com.brabeto.vtalkie.ui.ConversationActivity;
import com.brabeto.vtalkie.ui.LookAroundActivity;
import com.brabeto.vtalkie.ui.MainActivity;

import java.util.List;

/**
 * Chat list under a "look around" header row, loaded from offset 0 through CacheListener and
 * reloaded when the GROUP_CHATS or MESSAGES invalidation flag is set.
 */
public class ChatsFragment extends EmptyFragment {
	private static final boolean DEBUG = false;
	/** Used as a tag for logging */
	private static final String TAG = ChatsFragment.class.getSimpleName();

	/** ListView where all data is located */
	private ListView mListView;
	/** Shown when fetching data */
	private ProgressBar mProgressBar;
	/** Stores list data */
	private ChatsAdapter mAdapter;

	/** Used for data, which needs to access the server */
	private SpiceManager mSpiceManager;

	/** Set to true while the server data is being fetched */
	private boolean mFetchingData;

	/** Creates a new instance of the fragment */
	public static ChatsFragment newInstance() {
		return new ChatsFragment();
	}

	private View createLookAround(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.list_item_look_around, parent, false);
	}

	/**
	 * Fetch data from the server
	 */
	private void fetchData(int offset) {
		// dont start fetching, if it is already in process
		if (!mFetchingData) {
			// The listener's onFinish sets the flag back to false when the result or failure arrives
			// (CacheListener calls it first then), so this guard blocks repeat calls until then.
			setFetching(true);
			// prepare URL
			String url = UrlComposer.chats().index(offset);
			// prepare the request
			SimpleRequest.execute(getActivity(), getSpiceManager(), url, ChatsIndexResponse.class,
					new CacheListener<ChatsIndexResponse>(getActivity()) {

						@Override
						protected void onFinish() {
							setFetching(false);
						}

						@Override
						protected void onSuccess(ChatsIndexResponse result) {
							// update the list
							updateList(result.data);
						}
					}, -1L);
		}
	}

	/**
	 * Retrieves SpiceManager instance
	 */
	public SpiceManager getSpiceManager() {
		return mSpiceManager;
	}

	/**
	 * Refresh the content
	 */
	public void refresh() {
		// Ignored while a fetch is flagged; otherwise the list is emptied and reloaded from offset
		// 0.
		if (!mFetchingData) {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
			// fetch data
			fetchData(0);
		}
	}

	/**
	 * Modifies layout when data is fetched from the server
	 * 
	 * @param state
	 */
	private void setFetching(boolean state) {
		// The progress bar changes only while the list is empty, so a filled list keeps whatever
		// visibility it had.
		mFetchingData = state;
		// modify layout only if list is empty
		if (mAdapter.getCount() == 0) {
			if (state) {
				mProgressBar.setVisibility(View.VISIBLE);
			} else {
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates list with new data
	 * 
	 * @param chats
	 */
	private void updateList(List<Chat> chats) {
		// A null list adds nothing; entries are appended after the existing rows.
		if (chats != null) {
			// iterate over all entries
			for (Chat chat : chats) {
				mAdapter.add(chat);
			}
			// update the layout
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The header row is position 0 and has no data, so a null item means the
				// look-around header was tapped.
				Chat chat = (Chat) adapter.getItemAtPosition(position);
				if (chat == null) {
					// start new activity
					startActivity(new Intent(getActivity(), LookAroundActivity.class));
				} else {
					// populate parcelable object
					Intent intent = new Intent(getActivity(), ConversationActivity.class);
					intent.putExtra("chat", chat);
					// start new activity
					startActivity(intent);
				}

			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Only a MainActivity host provides the manager; with any other host the exception is
			// swallowed and mSpiceManager stays null.
			mSpiceManager = ((MainActivity) getActivity()).getSpiceManager();
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Created here rather than in onCreateView so loaded chats survive view recreation.
		mAdapter = new ChatsAdapter(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chats, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chats, container, false);
		mListView = (ListView) view.findViewById(R.id.chats_list);
		// attach look around item
		mListView.addHeaderView(createLookAround(inflater, mListView));
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// check if the cached chats are invalid
		Invalidation invalidation = Invalidation.getInstance();
		// Either flag clears the list and reloads it from offset 0. Otherwise the existing rows
		// are kept and loading happens only if the list is empty.
		if (invalidation.isInvalid(Invalidation.GROUP_CHATS) || invalidation.isInvalid(Invalidation.MESSAGES)) {
			// update the invalidation state
			invalidation.invalidate(Invalidation.GROUP_CHATS | Invalidation.MESSAGES);
			// clear the adapter
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
			// fetch data from 0 offset
			fetchData(0);
		} else {
			// fetching only if no data is received
			if (mAdapter.getCount() == 0) {
				fetchData(0);
			}
		}
	}
}
