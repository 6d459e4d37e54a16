/*
 * Backs a chat list by keeping MessageItem entries in an ArrayList and binding each one into one
 * of seven recycled row layouts chosen by the item's type. Callers fill the list with the add
 * methods and may call sort to order it by message timestamp. The list view then drives getCount,
 * getItemViewType and getView, and each getView call goes to a per-type binder that reuses a
 * tagged holder. Id lookups check only a capped number of items from either end, while video
 * lookup scans the whole list. Share clicks send a ShareVideoEvent carrying the item, whose
 * sharing state lives on the item and its Message.
 */
package com.brabeto.vtalkie.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.events.EventDispatcher;
import com.brabeto.vtalkie.events.ShareVideoEvent;
import com.brabeto.vtalkie.model.emoticons.Emoticon;
import com.brabeto.vtalkie.model.vo.Message;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.ui.display.CircleTransformation;
import com.brabeto.vtalkie.ui.widget.VideoPreview;
import com.brabeto.vtalkie.ui.widget.VideoShareButton;
import com.brabeto.vtalkie.utils.FormatUtils;
import com.brabeto.vtalkie.utils.ImageUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MessagesAdapter extends BaseAdapter {
	private static final String TAG = MessagesAdapter.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Row type codes. getViewTypeCount returns VIEW_TYPES, and the list view only accepts
	 * getItemViewType values from 0 to VIEW_TYPES - 1, so every MessageItem type must stay inside
	 * that range.
	 */
	public static final int TEXT_MESSAGE = 0;
	public static final int HOST_TEXT_MESSAGE = 1;
	public static final int VIDEO_MESSAGE = 2;
	public static final int HOST_VIDEO_MESSAGE = 3;
	public static final int EMOTICON = 4;
	public static final int HOST_EMOTICON = 5;
	public static final int STATUS_MESSAGE = 6;
	public static final int VIEW_TYPES = 7;

	private final Context mContext;
	private final LayoutInflater mInflater;

	/**
	 * Caps how many items each getItemById scan examines. The constructor sets it to 8.
	 */
	private int mSearchThreshold;

	private final User mCurrentUser;
	/**
	 * Kept in insertion order, with indexed inserts honoured, until sort reorders it by timestamp.
	 */
	private ArrayList<MessageItem> mMessages;
	private TimeComparator mComparator;

	public MessagesAdapter(Context context, User currentUser) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mSearchThreshold = 8;
		mCurrentUser = currentUser;
		mMessages = new ArrayList<MessagesAdapter.MessageItem>();
		mComparator = new TimeComparator();
	}

	public void add(MessageItem item) {
		mMessages.add(item);
	}

	/**
	 * The index must be between 0 and getCount(), inclusive, or ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public void add(MessageItem item, int index) {
		mMessages.add(index, item);
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	public User getCurrentUser() {
		return mCurrentUser;
	}

	@Override
	public MessageItem getItem(int position) {
		return mMessages.get(position);
	}

	/**
	 * Scans from the front and gives up after mSearchThreshold items, so only the oldest few
	 * positions can match. With a threshold of 8 and the match at index 8, the cursor reaches 8
	 * after index 7 and the loop breaks, so the result is null. TextUtils.equals treats two nulls
	 * as equal, so a null id matches an item whose message id is null.
	 */
	public MessageItem getItemById(String id) {
		int cursor = 0;
		for (MessageItem item : mMessages) {
			if (TextUtils.equals(item.getMessage().id, id)) {
				return item;
			}
			if (++cursor >= mSearchThreshold) {
				break;
			}
		}
		return null;
	}

	/**
	 * With fromEnd set, checks only the last mSearchThreshold items, newest first. With 20 items
	 * and a threshold of 8, it checks indices 19 down to 12. Otherwise it falls back to the front
	 * scan.
	 */
	public MessageItem getItemById(String id, boolean fromEnd) {
		if (fromEnd) {
			int cursor = 0;
			for (int i = mMessages.size() - 1; i >= 0; i--) {
				MessageItem item = mMessages.get(i);
				if (TextUtils.equals(item.getMessage().id, id)) {
					return item;
				}
				if (++cursor >= mSearchThreshold) {
					break;
				}
			}
			return null;
		}
		return getItemById(id);
	}

	/**
	 * Walks the entire list from the end, considering only HOST_VIDEO_MESSAGE items, so the last
	 * matching video timestamp wins. It returns null if nothing matches.
	 */
	public MessageItem getItemByVideo(int time) {
		for (int i = mMessages.size() - 1; i >= 0; i--) {
			MessageItem messageItem = mMessages.get(i);
			if (messageItem.getType() == HOST_VIDEO_MESSAGE
					&& messageItem.getMessage().video.timestamp == time) {
				return messageItem;
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids shift whenever items are inserted before a position
		// or the list is sorted.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each case hands convertView straight to its binder. That works because the list view
		// only recycles a view into a position whose getItemViewType matches, so the tag always
		// holds the holder class that binder expects.
		final MessageItem item = getItem(position);
		View view;
		switch (item.getType()) {
			case TEXT_MESSAGE:
				view = getViewTextMessage(position, convertView, parent, item);
				break;
			case HOST_TEXT_MESSAGE:
				view = getViewHostTextMessage(position, convertView, parent, item);
				break;
			case VIDEO_MESSAGE:
				view = getViewVideoMessage(position, convertView, parent, item);
				break;
			case HOST_VIDEO_MESSAGE:
				view = getViewHostVideoMessage(position, convertView, parent, item);
				break;
			case EMOTICON:
				view = getViewEmoticon(position, convertView, parent, item);
				break;
			case HOST_EMOTICON:
				view = getViewHostEmoticon(position, convertView, parent, item);
				break;
			case STATUS_MESSAGE:
				view = getViewStatusMessage(position, convertView, parent, item);
				break;
			default:
				view = getViewDummy(position, convertView, parent, item);
				break;
		}
		return view;
	}

	private View getViewDummy(int position, View convertView, ViewGroup parent, MessageItem item) {
		// Ignores convertView and builds a fresh blank view on every call, for any type code
		// outside the handled cases.
		View view = new View(mContext);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return view;
	}

	private View getViewEmoticon(final int position, View convertView, ViewGroup parent, MessageItem item) {
		ViewEmoticonHolder holder;
		// A new row inflates its layout and caches its child views in a holder stored as the tag.
		// A recycled row just reads the holder back.
		if (convertView == null) {
			holder = new ViewEmoticonHolder();
			convertView = mInflater.inflate(R.layout.list_item_emoticon_message, parent, false);
			convertView.setTag(holder);

			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.emoticon = (ImageView) convertView.findViewById(R.id.emoticon);
			holder.date = (TextView) convertView.findViewById(R.id.message_date);
		} else {
			holder = (ViewEmoticonHolder) convertView.getTag();
		}
		holder.date.setText(FormatUtils.formatRelativeDate(item.getMessage().timestamp));

		setUserAvatar(item, holder.avatar);

		final ImageView emoticonView = holder.emoticon;
		emoticonView.setImageResource(item.getEmoticon().getViewId());
		// Starts the frame animation in a posted runnable, which runs once the view has processed
		// its pending layout work rather than during binding. The cast requires each emoticon view
		// id to be an animation-list drawable.
		emoticonView.post(new Runnable() {
			@Override
			public void run() {
				AnimationDrawable frameAnimation = (AnimationDrawable) emoticonView.getDrawable();
				if (frameAnimation != null) {
					frameAnimation.start();
				}
			}
		});
		return convertView;
	}

	private View getViewHostEmoticon(final int position, View convertView, ViewGroup parent, MessageItem item) {
		ViewEmoticonHolder holder;
		if (convertView == null) {
			holder = new ViewEmoticonHolder();
			// The host layout has no avatar, so holder.avatar stays null here and setUserAvatar is
			// not called.
			convertView = mInflater.inflate(R.layout.list_item_host_emoticon_message, parent, false);
			holder.emoticon = (ImageView) convertView.findViewById(R.id.emoticon);
			holder.date = (TextView) convertView.findViewById(R.id.message_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewEmoticonHolder) convertView.getTag();
		}
		holder.date.setText(FormatUtils.formatRelativeDate(item.getMessage().timestamp));

		final ImageView emoticonView = holder.emoticon;
		emoticonView.setImageResource(item.getEmoticon().getViewId());
		emoticonView.post(new Runnable() {
			@Override
			public void run() {
				AnimationDrawable frameAnimation = (AnimationDrawable) emoticonView.getDrawable();
				if (frameAnimation != null) {
					frameAnimation.start();
				}
			}
		});
		return convertView;
	}

	private View getViewHostTextMessage(int position, View convertView, ViewGroup parent, MessageItem item) {
		ViewTextHolder holder;
		if (convertView == null) {
			holder = new ViewTextHolder();
			convertView = mInflater.inflate(R.layout.list_item_host_text_message, parent,
					false);
			holder.body = (TextView) convertView.findViewById(R.id.message_body);
			holder.date = (TextView) convertView.findViewById(R.id.message_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewTextHolder) convertView.getTag();
		}

		holder.body.setText(item.getMessage().text);
		holder.date.setText(FormatUtils.formatRelativeDate(item.getMessage().timestamp));
		return convertView;
	}

	private View getViewHostVideoMessage(final int position, View convertView, ViewGroup parent, final MessageItem item) {
		ViewVideoHolder holder;
		// A video id of 0 marks the video as local. In that case the thumbnail path is loaded as a
		// File and the share button is hidden. Otherwise the thumbnail string is passed as is and
		// the button is shown.
		boolean isVideoLocal = item.getMessage().video.id == 0;

		if (convertView == null) {
			holder = new ViewVideoHolder();
			convertView = mInflater.inflate(R.layout.list_item_host_video_message, parent, false);
			holder.videoPreview = (VideoPreview) convertView.findViewById(R.id.video_preview);
			holder.date = (TextView) convertView.findViewById(R.id.message_date);
			holder.shareButton = (VideoShareButton) convertView.findViewById(R.id.video_share);
			holder.shareState = (TextView) convertView.findViewById(R.id.share_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewVideoHolder) convertView.getTag();
			// Releases the previous row's preview before a new source is bound into the recycled
			// view.
			holder.videoPreview.recycle();
		}
		holder.date.setText(FormatUtils.formatRelativeDate(item.getMessage().timestamp));
		// The "shared" label follows isShared, which is true once the message has a sharingUrl.
		holder.shareState.setVisibility(item.isShared() ? View.VISIBLE : View.GONE);

		holder.shareButton.setSharing(item.isSharingProgress());
		// The listener is replaced on every bind, so a recycled row always dispatches an event for
		// the item it currently shows, not an earlier one.
		holder.shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventDispatcher.dispatch(new ShareVideoEvent(item));
			}
		});

		// A NullPointerException while binding the video is logged to Crashlytics and swallowed,
		// so the row is still returned with whatever parts were already bound.
		try {
			holder.videoPreview.setSource(item.getMessage().video.file);
		} catch (NullPointerException e) {
			Crashlytics.logException(e);
		}

		if (isVideoLocal) {
			holder.videoPreview.setThumbnail(new File(item.getMessage().video.thumb));
		} else {
			try {
				holder.videoPreview.setThumbnail(item.getMessage().video.thumb);
			} catch (NullPointerException e) {
				Crashlytics.logException(e);
			}
		}
		try {
			holder.shareButton.setVisibility(!isVideoLocal ? View.VISIBLE : View.GONE);
		} catch (NullPointerException e) {
			Crashlytics.logException(e);
		}
		return convertView;
	}

	private View getViewStatusMessage(int position, View convertView, ViewGroup parent, MessageItem item) {
		// The status layout's root is itself a TextView. No holder is used; the root is cast
		// directly when the text is set.
		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_status_message, parent, false);
		}
		// The text is picked by a case-insensitive match of the action against StatusAction, with
		// the display name formatted into a string resource. An action outside title, join and
		// leave leaves the row text empty.
		StringBuilder builder = new StringBuilder();
		final Message message = item.getMessage();
        if (message.action.equalsIgnoreCase(StatusAction.TITLE)) {
            builder.append(String.format(mContext.getString(R.string.chat_status_title), message.displayName));
		} else if (message.action.equalsIgnoreCase(StatusAction.JOIN)) {
            builder.append(String.format(mContext.getString(R.string.chat_status_join), message.displayName));
		} else if (message.action.equalsIgnoreCase(StatusAction.LEAVE)) {
            builder.append(String.format(mContext.getString(R.string.chat_status_left), message.displayName));
		}
		((TextView) convertView).setText(builder.toString());
		return convertView;
	}

	private View getViewTextMessage(int position, View convertView, ViewGroup parent, MessageItem item) {
		ViewTextHolder holder;
		if (convertView == null) {
			holder = new ViewTextHolder();
			convertView = mInflater.inflate(R.layout.list_item_text_message, parent, false);
			convertView.setTag(holder);

			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.body = (TextView) convertView.findViewById(R.id.message_body);
			holder.date = (TextView) convertView.findViewById(R.id.message_date);
		} else {
			holder = (ViewTextHolder) convertView.getTag();
		}

		holder.body.setText(item.getMessage().text);
		holder.date.setText(FormatUtils.formatRelativeDate(item.getMessage().timestamp));

		setUserAvatar(item, holder.avatar);
		return convertView;
	}

	/**
	 * Works like the host video binder but always shows the sender avatar, has no share controls,
	 * and passes the thumbnail string as is regardless of video id.
	 */
	private View getViewVideoMessage(int position, View convertView, ViewGroup parent, MessageItem item) {
		ViewVideoHolder holder;
		if (convertView == null) {
			holder = new ViewVideoHolder();
			convertView = mInflater.inflate(R.layout.list_item_video_message, parent, false);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.videoPreview = (VideoPreview) convertView.findViewById(R.id.video_preview);
			holder.date = (TextView) convertView.findViewById(R.id.message_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewVideoHolder) convertView.getTag();
			holder.videoPreview.recycle();
		}
		holder.date.setText(FormatUtils.formatRelativeDate(item.getMessage().timestamp));
		setUserAvatar(item, holder.avatar);

		try {
			holder.videoPreview.setSource(item.getMessage().video.file);
		} catch (NullPointerException e) {
			Crashlytics.logException(e);
		}
		try {
			holder.videoPreview.setThumbnail(item.getMessage().video.thumb);
		} catch (NullPointerException e) {
			Crashlytics.logException(e);
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPES;
	}

	@Override
	public boolean isEnabled(int position) {
		MessageItem item = getItem(position);
		switch (item.getType()) {
			case TEXT_MESSAGE:
			case HOST_TEXT_MESSAGE:
				return false;
			default:
				return super.isEnabled(position);
		}
	}

	private void setUserAvatar(MessageItem item, ImageView avatarView) {
		// With an avatar URL, Picasso loads it asynchronously into the view, cropped by
		// CircleTransformation. Without one, the bundled default avatar is decoded synchronously
		// and rounded with ImageUtils.createCircle.
		if (item.getSender().avatarUrl != null) {
			Picasso.with(mContext)
					.load(item.getSender().avatarUrl)
					.transform(new CircleTransformation())
					.into(avatarView);
		} else {
			avatarView.setImageBitmap(ImageUtils.createCircle(BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.default_avatar_message), true));
		}
	}

	/**
	 * Collections.sort is stable, so two items with equal timestamps, for example both at 1000,
	 * keep their insertion order. The list view refreshes only when the caller notifies it, since
	 * sort calls no notification itself.
	 */
	public void sort() {
		Collections.sort(mMessages, mComparator);
	}

	/**
	 * Action names compared case-insensitively in getViewStatusMessage, so "JOIN" matches the same
	 * as "join".
	 */
	private static class StatusAction {
		private static final String TITLE = "title";
		private static final String JOIN = "join";
		private static final String LEAVE = "leave";
	}

	/**
	 * In host rows avatar is never looked up and stays null. The shareButton and shareState fields
	 * are set only by the host video binder.
	 */
	private static class ViewVideoHolder {
		private ImageView avatar;
		private VideoPreview videoPreview;
		private TextView date;
		public VideoShareButton shareButton;
		public TextView shareState;
	}

	private static class ViewTextHolder {
		private ImageView avatar;
		private TextView body;
		private TextView date;
	}

	private static class ViewEmoticonHolder {
		private ImageView avatar;
		private ImageView emoticon;
		private TextView date;
	}

	public static class TimeComparator implements Comparator<MessageItem> {
		@Override
		public int compare(MessageItem lhs, MessageItem rhs) {
			long lstamp = lhs.getMessage().timestamp;
			long rstamp = rhs.getMessage().timestamp;
			// Compares the two timestamps directly instead of returning their difference. A long
			// difference such as 5000000000 would not fit in the int return value and could come
			// back with the wrong sign.
			return lstamp < rstamp ? -1 : lstamp == rstamp ? 0 : 1;
		}
	}

	/**
	 * Pairs a fixed row type with its Message, optional emoticon, sender, sync id and in-progress
	 * sharing flag. The setters return this, so an item can be built in one chained expression.
	 * getId, and every binder that reads the message, requires setMessage to have been called
	 * first.
	 */
	public static class MessageItem {
		private int mType;
		private Message mMessage;
		private Emoticon mEmoticon;
		private User mSender;
		private String mSyncId;
		private boolean mSharingProgress;

		public MessageItem(int type) {
			mType = type;
		}

		public String getId() {
			return getMessage().id;
		}

		public Message getMessage() {
			return mMessage;
		}

		public Emoticon getEmoticon() {
			return mEmoticon;
		}

		public User getSender() {
			return mSender;
		}

		public String getSyncId() {
			return mSyncId;
		}

		public int getType() {
			return mType;
		}

		/**
		 * Returns false when there is no message. Otherwise shared status comes solely from
		 * whether the message's sharingUrl is non-null.
		 */
		public boolean isShared() {
			boolean state = false;
			if (getMessage() != null) {
				state = getMessage().sharingUrl != null;
			}
			return state;
		}

		public MessageItem setMessage(Message message) {
			mMessage = message;
			return this;
		}

		public MessageItem setEmoticon(Emoticon emoticon) {
			mEmoticon = emoticon;
			return this;
		}

		public MessageItem setSender(User user) {
			mSender = user;
			return this;
		}

		/**
		 * Read by the host video binder, which passes it to VideoShareButton.setSharing the next
		 * time the row is bound.
		 */
		public MessageItem setSharingProgress(boolean state) {
			mSharingProgress = state;
			return this;
		}

		/**
		 * Writes into the Message object itself, so anything else holding that same Message sees
		 * the new URL. Does nothing when no message is set.
		 */
		public MessageItem setSharingUrl(String url) {
			if (getMessage() != null) {
				getMessage().sharingUrl = url;
			}
			return this;
		}

		public MessageItem setSyncId(String syncId) {
			mSyncId = syncId;
			return this;
		}

		public boolean isSharingProgress() {
			return mSharingProgress;
		}
	}
}
