package com.brabeto.vtalkie.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.events.UserFollowEvent;
import com.brabeto.vtalkie.model.ApiException;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.response.FollowResponse;
import com.brabeto.vtalkie.net.response.ResponseHandler;
import com.brabeto.vtalkie.net.url.UrlComposer;
import com.brabeto.vtalkie.ui.display.CircleTransformation;
import com.brabeto.vtalkie.utils.UserUtils;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Shows the User passed as the "user" parcelable extra, with action bar items to follow, unfollow
 * or message that user.
 */
public class UserProfileActivity extends SimpleBackActivity {
	private static final boolean DEBUG = false;
	/** Used as a tag for logging */
	private static final String TAG = UserProfileActivity.class.getSimpleName();

	/** Stores main data */
	private User mUser;

	/** Stores menu item 'Add to contacts' */
	private MenuItem mMenuContact;
	/** Stores menu item 'Send message' */
	private MenuItem mMenuMessage;

	/**
	 * This class handles server response about following of user
	 * 
	 */
	private class FollowStatusListener implements RequestListener<FollowResponse> {
		/**
		 * Clears the progress view set in follow(); the friend status and icon stay as they were.
		 */
		@Override
		public void onRequestFailure(SpiceException exception) {
			// handle on request failure
			mMenuContact.setActionView(null);
			// generate error message
			Crouton.showText(UserProfileActivity.this, exception.getMessage(), Style.ALERT);
		}

		/**
		 * The progress view is cleared whatever the response; the friend status and icon change
		 * only when readResponse accepts it.
		 */
		@Override
		public void onRequestSuccess(FollowResponse response) {
			// disable progress bar
			mMenuContact.setActionView(null);
			try {
				// if response from server was a success
				if (ResponseHandler.getInstance().readResponse(UserProfileActivity.this, response)) {
					// update user friend status
					mUser.friendStatus = response.data.friendStatus;
					// update the menu button
					friendStatusCheck(mMenuContact);
				}
			} catch (ApiException e) {
				// generate error message
				Crouton.showText(UserProfileActivity.this, e.getMessage(), Style.ALERT);
			}
		}

	}

	/**
	 * Check the friend status and update the menu icon
	 * 
	 * @param item
	 */
	private void friendStatusCheck(MenuItem item) {
		// Leaves the item's icon and title untouched when no user is set.
		if (mUser != null) {
			if (UserUtils.isFriend(mUser.friendStatus)) {
				item.setIcon(R.drawable.icon_social_remove_person);
				item.setTitle(R.string.remove_from_contacts);
			} else {
				item.setIcon(R.drawable.icon_social_add_person);
				item.setTitle(R.string.add_to_contacts);
			}
		}
	}

	/**
	 * Follow user
	 * 
	 * @param state follow or un-follow
	 * @param userId ID of user
	 */
	private void follow(boolean state, int userId) {
		// show follow progress animation
		mMenuContact.setActionView(R.layout.component_ab_progress);
		// Shows a progress view that only FollowStatusListener clears.
		String url;
		// compose the URL
		if (state) {
			url = UrlComposer.friends().follow(userId);
		} else {
			url = UrlComposer.friends().unfollow(userId);
		}
		// notify that the follow state changes
		EventBus.getDefault().post(new UserFollowEvent());
		// launch the request, to handle follow of the new user
		SimpleRequest request = new SimpleRequest(url, FollowResponse.class);
		// The result arrives in FollowStatusListener, which copies the server's friendStatus into
		// mUser.
		getSpiceManager().execute(request, new FollowStatusListener());
	}

	/**
	 * Start conversation with the user
	 * 
	 * @param user
	 */
	private void startConversation(User user) {
		// prepare the intent to start new activity
		Intent intent = new Intent(this, ConversationActivity.class);
		// save the data
		intent.putExtra("user", user);
		// start new activity
		startActivity(intent);
		// close current activity
		finish();
	}

	/**
	 * Requires a User under the "user" extra, because its fields fill the views straight away.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile);
		// retrieve the data
		mUser = getIntent().getParcelableExtra("user");
		// get views
		TextView username = (TextView) findViewById(R.id.username);
		ImageView avatar = (ImageView) findViewById(R.id.avatar);
		// load avatar
		Picasso.with(this).load(mUser.avatarUrl).transform(new CircleTransformation()).into(avatar);
		// update data
		username.setText(mUser.username);
		getActionBar().setTitle(mUser.displayName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items are kept so friendStatusCheck can swap the contact icon and title later.
		getMenuInflater().inflate(R.menu.user_profile, menu);
		// get the actions button
		mMenuContact = menu.findItem(R.id.menu_contact);
		mMenuMessage = menu.findItem(R.id.menu_send_message);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// startConversation finishes this activity, so leaving the conversation does not
			// return here.
			case R.id.menu_send_message: {
				startConversation(mUser);
				break;
			}
			case R.id.menu_contact: {
				if (mUser != null) {
					// get the friend status, to know what request to send
					boolean state = !UserUtils.isFriend(mUser.friendStatus);
					follow(state, mUser.id);
				}
				break;
			}
			default: {
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}

	/**
	 * Recomputes the contact item every time the menu is prepared, after onCreateOptionsMenu has
	 * set mMenuContact; returning true keeps the menu shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		friendStatusCheck(mMenuContact);
		return true;
	}

}
