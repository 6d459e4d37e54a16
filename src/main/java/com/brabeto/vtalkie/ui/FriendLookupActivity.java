/*
 * Lets the user find other users by name and invite friends from outside the app. Submitting a
 * query in the action-bar SearchView shows the spinner footer and, for queries of at least three
 * characters after trimming, sends a search request whose SearchListener hides the spinner again
 * and fills the UsersAdapter through onSearchResult. A second footer offers SMS, email and
 * look-around actions. The SMS path picks a contact and completes in onActivityResult, which reads
 * the contact's phone number and opens an SMS app with the same sharing message the share menu
 * uses. Tapping a user row opens that user's profile and closes this screen.
 */
package com.brabeto.vtalkie.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.UsersAdapter;
import com.brabeto.vtalkie.model.ApiException;
import com.brabeto.vtalkie.model.RequestCode;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.response.ResponseHandler;
import com.brabeto.vtalkie.net.response.UserSearchResponse;
import com.brabeto.vtalkie.net.url.UrlComposer;
import com.brabeto.vtalkie.utils.BaseUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendLookupActivity extends SimpleBackActivity implements SearchView.OnQueryTextListener {

	/**
	 * Called when a search request completes, and both paths hide the spinner first so it never
	 * stays up after a reply or a failure. A reply reaches onSearchResult only when
	 * ResponseHandler.readResponse returns true. An ApiException it throws is shown as an alert
	 * and leaves the list unchanged.
	 */
	private class SearchListener implements RequestListener<UserSearchResponse> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			toggleProgress(false);
			Crouton.showText(FriendLookupActivity.this, spiceException.getMessage(), Style.ALERT);
		}

		@Override
		public void onRequestSuccess(UserSearchResponse searchResponse) {
			toggleProgress(false);

			try {
				if (ResponseHandler.getInstance().readResponse(FriendLookupActivity.this, searchResponse)) {
					onSearchResult(searchResponse.data);
				}
			} catch (ApiException e) {
                Crouton.showText(FriendLookupActivity.this, e.getMessage(), Style.ALERT);
			}

		}
	}

	/**
	 * Wraps the inflated loading row that sits in the list as a footer. toggle shows or hides only
	 * its inner progress_content view, while getView hands back the whole row, so the footer
	 * itself stays in the list either way.
	 */
	private class ProgressView {
		private View mContent;
		private boolean mEnabled;
		private ViewGroup mRoot;

		public ProgressView(ViewGroup root) {
			mRoot = root;
			mContent = root.findViewById(R.id.progress_content);
		}

		public View getView() {
			return mRoot;
		}

		public void toggle(boolean enabled) {
			mEnabled = enabled;
			if (enabled) {
				mContent.setVisibility(View.VISIBLE);
			} else {
				mContent.setVisibility(View.GONE);
			}
		}
	}

	private static final boolean DEBUG = false;
	private static final String TAG = FriendLookupActivity.class.getSimpleName();

	private UsersAdapter mAdapter;
    private ListView mListView;
	private LayoutInflater mInflater;
	private ProgressView mProgressView;
	private SearchView mSearchView;
	private ShareActionProvider mShareActionProvider;

	/**
	 * Builds the invite footer: the SMS button goes through the contact picker, the email button
	 * opens a mail chooser and the third opens LookAroundActivity.
	 */
	private View createFooter(LayoutInflater inflater) {
		View root = inflater.inflate(R.layout.list_item_invite_friend, null);
        TextView buttonSms = (TextView) root.findViewById(R.id.invite_sms);
        TextView buttonEmail = (TextView) root.findViewById(R.id.invite_email);
        TextView buttonLookAround = (TextView) root.findViewById(R.id.look_around);
		buttonSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				pickContact();
			}
		});
		buttonEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				sendEmail();
			}
		});
		buttonLookAround.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				lookAround();
			}
		});

		return root;
	}

	private ProgressView createProgressView(LayoutInflater inflater) {
		return new ProgressView((ViewGroup) inflater.inflate(R.layout.list_item_loading_records, null));
	}

	/**
	 * A plain-text send intent carrying the same message the SMS invite uses. It is built once
	 * when the menu is created, so the text reflects whether a current user existed at that
	 * moment.
	 */
	private Intent createShareIntent() {
		String message = createSharingMessage();

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.setType("text/plain");

		return intent;
	}

	/**
	 * With no current user the minimal message is used; otherwise the user's username is formatted
	 * into the sharing_application string.
	 */
	private String createSharingMessage() {
		String message = getString(R.string.sharing_application_minimal);
		if (VtalkieModel.getInstance().getCurrentUser() != null) {
			message = String.format(getString(R.string.sharing_application), VtalkieModel.getInstance().getCurrentUser().username);
		}
		return message;
	}

    private void lookAround() {
        Intent intent = new Intent(this, LookAroundActivity.class);
        startActivity(intent);
    }

	private void pickContact() {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// The request code must match the case in onActivityResult, or the picked contact is
		// ignored.
		startActivityForResult(intent, RequestCode.PICK_CONTACT);
	}

    /**
     * A query shorter than three characters after trimming, such as "  ab ", is rejected with a
     * hint, and the spinner that onQueryTextSubmit just showed is hidden again. Longer queries are
     * logged and sent to the search URL as given, untrimmed, with a fresh SearchListener for each
     * request.
     */
    private void search(final String query) {
        if (query.trim().length() < 3) {
            Crouton.showText(this, R.string.error_short_query, Style.INFO);
            toggleProgress(false);
        } else {
            // The anonymous HashMap subclass fills the event's parameter map inline with the
            // query.
            FlurryAgent.logEvent("User search", new HashMap<String, String>() {{
                put("Query", query);
            }});
            getSpiceManager().execute(
                    new SimpleRequest<UserSearchResponse>(UrlComposer.users().search(query), UserSearchResponse.class),
                    new SearchListener()
            );
        }
    }
	
	/**
	 * The subject and body are URI-encoded so that spaces and symbols in the strings survive as
	 * mailto query parameters. If starting the chooser throws ActivityNotFoundException, an alert
	 * is shown instead.
	 */
	private void sendEmail() {
        FlurryAgent.logEvent("Invitation Email send");

		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		String mailTo = String.format("mailto:friend@email.com?subject=%s&body=%s",
				Uri.encode(getString(R.string.email_title)),
				Uri.encode(getString(R.string.email_body)));
		emailIntent.setData(Uri.parse(mailTo));
		try {
			startActivity(Intent.createChooser(emailIntent, getString(R.string.action_send_email)));
		} catch (ActivityNotFoundException e) {
            Crouton.showText(this, R.string.error_no_email_clients, Style.ALERT);
		}
	}
	
	private void toggleProgress(boolean enabled) {
		mProgressView.toggle(enabled);
	}

    /**
     * Handles only the contact picker's result, and a cancelled pick falls through silently. The
     * contact id is the last path segment of the returned contact URI, and
     * BaseUtils.getContactPhone turns it into a number. A contact without a phone number gets an
     * alert instead of an SMS screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RequestCode.PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    if (contactData != null) {
                        String contactId = contactData.getLastPathSegment();
                        String phone = BaseUtils.getContactPhone(this, contactId);
                        if (phone != null) {
                            try {
                                // The sms URI with the phone number as its scheme-specific part
                                // addresses that number, and sms_body pre-fills the invitation
                                // text.
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phone, null));
                                smsIntent.putExtra("sms_body", createSharingMessage());

                                FlurryAgent.logEvent("Invitation SMS send");

                                startActivity(smsIntent);
                            } catch (ActivityNotFoundException e) {
                                Crouton.showText(this, R.string.error_no_sms_application, Style.ALERT);
                            }
                        } else {
                            Crouton.showText(this, R.string.error_contact_must_have_phone, Style.ALERT);
                        }
                    } else {
                        Crouton.showText(this, R.string.error_pick_contact, Style.ALERT);
                    }
                }
                break;
        }
    }

	/**
	 * The adapter starts empty and the spinner footer starts hidden. Both footers are added before
	 * setAdapter, with the spinner above the invite buttons, so search results always appear above
	 * both.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_friend_lookup);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mListView = (ListView) findViewById(R.id.list_friends);
		mAdapter = new UsersAdapter(this, new ArrayList<User>());
		mProgressView = createProgressView(mInflater);
		mProgressView.toggle(false);

        mListView.addFooterView(mProgressView.getView());
        mListView.addFooterView(createFooter(mInflater));

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Footer rows carry no data object, so getItemAtPosition returns null for them and
                // taps on the spinner or invite row are ignored. A user tap opens the profile and
                // finishes this screen, so Back does not return to the search.
                User user = (User) parent.getItemAtPosition(position);
                if (user != null) {
                    Intent intent = new Intent(FriendLookupActivity.this, UserProfileActivity.class);
                    intent.putExtra("user", user);
                    startActivity(intent);
                    finish();
                }
            }
        });
	}

	/**
	 * The SearchView reports its submits to this activity, and the share provider receives its
	 * intent as soon as the menu exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_users, menu);
		MenuItem searchItem = menu.findItem(R.id.search_user);
		mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setOnQueryTextListener(this);

		MenuItem shareItem = menu.findItem(R.id.share_profile);
		mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
		mShareActionProvider.setShareIntent(createShareIntent());

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * A null list means no matches, so the adapter is cleared and a hint is shown. A non-null
	 * list, even an empty one, replaces the adapter's users without a hint.
	 */
	private void onSearchResult(List<User> data) {
		if (data != null) {
			mAdapter.setUsers(data);
			mAdapter.notifyDataSetChanged();
		} else {
            Crouton.showText(this, R.string.search_no_matches, Style.INFO);
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Typing alone never searches; only a submit does.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The spinner is shown before the request goes out, and SearchListener hides it again;
		// search() hides it at once for a query too short to send.
		toggleProgress(true);
		search(query);
		// Returning false lets the SearchView go on with its default submit handling.
		return false;
	}

}
