/*
 * Runs one chat screen. It works out which chat to show from the launch intent, loads that chat
 * and its message pages from the server, and merges them with videos recorded on this device that
 * are not yet uploaded. Server messages pass through createMessageItem and become MessagesAdapter
 * items. Older pages are inserted at the front by fetchMessages and unshiftMessages, while newer
 * ones are appended and merged by id through refreshMessages and addMessages. Outgoing text is
 * listed at once and then followed by a refresh; outgoing video is saved as a SyncVideo in the
 * background, listed, and handed to SyncService. Broadcasts and bus events are only received
 * between onResume and onPause.
 */
package com.brabeto.vtalkie.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.MessagesAdapter;
import com.brabeto.vtalkie.cache.CacheListener;
import com.brabeto.vtalkie.camera.CameraListener;
import com.brabeto.vtalkie.camera.CameraView;
import com.brabeto.vtalkie.camera.SimpleCameraHost;
import com.brabeto.vtalkie.events.EmoticonSelectEvent;
import com.brabeto.vtalkie.events.EventDispatcher;
import com.brabeto.vtalkie.events.FreshMessagesReadEvent;
import com.brabeto.vtalkie.events.MessageSendEvent;
import com.brabeto.vtalkie.events.ShareVideoEvent;
import com.brabeto.vtalkie.events.ViewVideoEvent;
import com.brabeto.vtalkie.model.ApiException;
import com.brabeto.vtalkie.model.Invalidation;
import com.brabeto.vtalkie.model.SessionException;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.model.db.SyncVideo;
import com.brabeto.vtalkie.model.emoticons.Emoticon;
import com.brabeto.vtalkie.model.emoticons.Emoticons;
import com.brabeto.vtalkie.model.vo.Chat;
import com.brabeto.vtalkie.model.vo.Message;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.model.vo.Video;
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.response.ChatResponse;
import com.brabeto.vtalkie.net.response.MessagesGetResponse;
import com.brabeto.vtalkie.net.response.MessagesSendResponse;
import com.brabeto.vtalkie.net.response.ResponseHandler;
import com.brabeto.vtalkie.net.response.ShareVideoResponse;
import com.brabeto.vtalkie.net.sync.SyncService;
import com.brabeto.vtalkie.net.url.UrlComposer;
import com.brabeto.vtalkie.ui.widget.EmoticonPager;
import com.brabeto.vtalkie.ui.widget.StripProgressBar;
import com.brabeto.vtalkie.utils.BaseUtils;
import com.brabeto.vtalkie.utils.CameraUtils;
import com.brabeto.vtalkie.utils.MediaUtils;
import com.brabeto.vtalkie.utils.UserUtils;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the list's click listener, so only video rows open a preview, and as the
 * CameraListener, so record failures, short clips and timeouts come back to this screen.
 */
public class ConversationActivity extends SimpleBackActivity implements AdapterView.OnItemClickListener,
        CameraListener {

    private static final String TAG = ConversationActivity.class.getSimpleName();

    /**
     * Every logging block in the class is wrapped in this flag; nothing else reads it, so turning
     * it off only silences the logs.
     */
    private static final boolean DEBUG = true;

    /**
     * User information accessor.
     */
    private User mUser;

    /**
     * Other member of a private chat, set by setChat through UserUtils.getCompanion. It is null
     * for group chats and when no companion is found. onCreateOptionsMenu and createMessageItem
     * test it for null to tell the two kinds of chat apart.
     */
    private User mCompanion;
    /**
     * Current chat, displayed to the user.
     */
    private Chat mChat;

    /**
     * Captured once in onCreate; its width is passed along with every page and refresh request.
     */
    private Point mScreenSize;

    /**
     * List of the video entries in the local database which are not synced to
     * the server yet.
     */
    private List<SyncVideo> mLocalVideos;


    /**
     * A new instance is made in each registerForNotifications and unregistered in onPause, so it
     * is only live while the activity is resumed.
     */
    private BroadcastReceiver mNotificationReceiver;


    private ListView mListView;

    private EditText mMessageText;

    private ImageButton mSendButton;

    private ImageButton mToggleEmoticonsButton;

    /**
     * Pressing button for the video shooting.
     */
    private Button mPushVideoButton;

    /**
     * Check if the device has camera hardware.
     */
    private boolean mHasCamera;

    /**
     * Preview and recorder view. initCamera adds it to mCameraHolder, and the activity's onPause
     * and onResume are forwarded to it.
     */
    private CameraView mCameraView;

    /**
     * Holds a camera wrapper, records video produced from device camera and
     * controls recording time counter.
     */
    private SimpleCameraHost mCameraHost;

    /**
     * Shown on record press-down and hidden on release or timeout. It holds the camera view and
     * the progress strip.
     */
    private ViewGroup mCameraHolder;

    /**
     * Checked means the text controls are visible and unchecked means the record button is. The
     * state is saved as chat_mode in saveUIStates.
     */
    private ToggleButton mChatModeToggle;
    
    /**
     * Toggles between front and back camera.
     */
    private ToggleButton mCameraToggle;
    
    /**
     * Switches between chat message controls and recording button.
     */
    private View mChatControls;
    /**
     * Counterpart of mChatControls; toggleTextChatControls always makes exactly one of the two
     * visible.
     */
    private View mVideoControls;

    /**
     * Closed whenever the video controls are shown.
     */
    private EmoticonPager mEmoticonPager;

    private MessagesAdapter mAdapter;

    /**
     * Non-cancelable spinner, shown only while getChat's request is running.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Guards fetchMessages against overlapping page requests. It is set before the request and
     * cleared in the listener's onFinish.
     */
    private boolean mFetchingMessages;

    /**
     * Same guard for refreshMessages. A refresh requested while one is running is dropped, not
     * queued.
     */
    private boolean mRefreshingMessages;

    /**
     * Get latest chat details from the server
     * 
     * @param chatId
     *            Chat id to retrieve.
     */
    private void getChat(String chatId) {
        // Looks the chat up by its id alone; the user id passed on is null.
        getChat(chatId, null);
    }

    /**
     * Requests the chat by the given user's numeric id turned into a string, with a null chat id.
     */
    private void getChat(User user) {
        getChat(null, String.valueOf(user.id));
    }

    /**
     * Both overloads end here. Both ids go to UrlComposer, the blocking dialog is shown before the
     * request, onFinish dismisses it, and a successful response is handed to onChatLoaded.
     */
    private void getChat(String chatId, String userId) {
        mProgressDialog.show();

        SimpleRequest.execute(
                this,
                getSpiceManager(),
                UrlComposer.chats().getChat(chatId, userId),
                ChatResponse.class,
                new CacheListener<ChatResponse>(
                        this
                ) {

                    @Override
                    protected void onFinish() {
                        mProgressDialog.dismiss();
                    }

                    @Override
                    protected void onSuccess(ChatResponse result) {
                        onChatLoaded(result);
                    }
                },
                -1L
        );
    }

    /**
     * Fetch more items before list first entry.
     */
    private void fetchMessages(String chatId, String lastId) {
        // A page is requested only when none is in flight. A second call made while waiting
        // returns silently, unlike refreshMessages, which logs a warning.
        if (!mFetchingMessages) {
            if (DEBUG) {
                Log.d(
                        TAG,
                        "Fetch new records"
                );
            }
            // Every caller in this class reaches here while the adapter is still empty, so lastId
            // is null there and the first page is requested.
            String url = UrlComposer.chats().messages(
                    chatId,
                    lastId,
                    mScreenSize.x
            );

            // The flag is raised before the request is queued, so a call made before the response
            // arrives is ignored.
            setFetching(true);

            SimpleRequest.execute(
                    this,
                    getSpiceManager(),
                    url,
                    MessagesGetResponse.class,
                    new CacheListener<MessagesGetResponse>(
                            this
                    ) {

                        @Override
                        protected void onFinish() {
                            setFetching(false);
                        }

                        @Override
                        protected void onSuccess(MessagesGetResponse result) {
                            if (DEBUG) {
                                Log.i(
                                        TAG,
                                        "Response received, insert messages to the beginning of collection"
                                );
                            }

                            // Videos with a null previousId are appended to the end first, and
                            // then the page's messages are inserted at the front. Those videos
                            // therefore end up below every fetched message, and only videos with a
                            // previousId are left for createMessageItem to attach.
                            unshiftLocalVideos();
                            unshiftMessages(result.data);
                        }
                    },
                    -1L
            );
        }
    }

    /**
     * Get new entries for the messages list, starting from the given id.
     */
    private void refreshMessages(String chatId, String lastId) {
        // lastId here comes from getLastId, which skips local video items without a server id at
        // the end of the list, so the refresh starts after the newest item the server knows.
        if (!mRefreshingMessages) {

            if (DEBUG) {
                Log.d(
                        TAG,
                        "Refresh list, getting new records, from " + lastId
                );
            }
            String url = UrlComposer.chats()
                    .refresh(chatId, lastId, mScreenSize.x);

            setRefreshing(true);

            SimpleRequest.execute(
                    this,
                    getSpiceManager(),
                    url,
                    MessagesGetResponse.class,
                    new CacheListener<MessagesGetResponse>(
                         this
                    ) {

                        @Override
                        protected void onFinish() {
                            setRefreshing(false);
                        }

                        @Override
                        protected void onSuccess(MessagesGetResponse result) {
                            if (DEBUG) {
                                Log.i(
                                        TAG,
                                        "Response received, append messages to the collection"
                                );
                            }

                            // Merged by id rather than inserted at the front, because the results
                            // may include messages already listed, such as the optimistic copy of
                            // a just-sent text.
                            addMessages(result.data);
                        }
                    },
                    -1L
            );
        } else {
            if (DEBUG) {
                Log.w(
                        TAG,
                        "Refresh is in progress"
                );
            }
        }
    }

    /**
     * Applies the server's chat and retitles the action bar. It starts the first page fetch only
     * if nothing is listed yet, so the reload onResume triggers after a group change keeps the
     * list as it is.
     */
    private void onChatLoaded(ChatResponse response) {

        if (DEBUG) {
            Log.d(
                    TAG,
                    "Chat information: received"
            );
        }
        setChat(response.data);
        setTitle(createChatTitle(mChat));

        if (mAdapter.getCount() == 0) {
            // Perform initial fetch
            fetchMessages(
                    mChat.id,
                    getLastId()
            );
        }
    }

    /**
     * Create title for the chat, push to the action bar
     */
    private CharSequence createChatTitle(Chat chat) {
        // For a private chat the title is the other member's display name. If that member cannot
        // be found in chat.users, an error string takes the place of a name.
        if (chat.isPrivate) {
            User companion = UserUtils.getCompanion(
                    chat.users,
                    VtalkieModel.getInstance().getCurrentUser()
            );
            if (companion != null) {
                return companion.displayName;
            } else {
                return getString(R.string.error_malformed_private_chat);
            }
        } else {
            return chat.title;
        }
    }

    /**
     * Merges refresh results into the adapter. Ids already listed get their message replaced in
     * place. Unknown ids are turned into items, together with any local videos that follow them,
     * and appended. The adapter is re-sorted only when something was appended, and null data is
     * ignored.
     */
    private void addMessages(List<Message> data) {
        if (data != null) {
            if (DEBUG) {
                Log.v(
                        TAG,
                        "Append messages: " + data.size()
                );
            }

            // Shows whether at least one new message item was added
            boolean createdMessages = false;

            // Iterate messages received from the server
            for (Message currentMessage : data) {
                // Look for an existing item for the message in the list
                MessagesAdapter.MessageItem existingItem = getAdapter().getItemById(currentMessage.id, true);

                if (existingItem == null) {
                    if (DEBUG) {
                        Log.v(
                                TAG,
                                "Message with Id: " + currentMessage.id + " isn't found in the list"
                        );
                    }

                    // Produce MessageItems from the given message and append
                    // them to the adapter
                    List<MessagesAdapter.MessageItem> messageItems = createMessageItem(currentMessage);
                    // An unsupported type yields an empty list, so it neither appends anything nor
                    // sets createdMessages.
                    for (MessagesAdapter.MessageItem messageItem : messageItems) {
                        createdMessages = true;
                        getAdapter().add(messageItem);
                    }
                } else {
                    if (DEBUG) {
                        Log.v(
                                TAG,
                                "Message with Id: " + currentMessage.id + " is found in the list"
                        );
                    }

                    // Modify existing message item entry
                    existingItem.setMessage(currentMessage);
                }
            }

            if (createdMessages) {
                // Sort the adapter only if new items were added.
                getAdapter().sort();
            }

            // Notified even when only existing items changed, so updated messages redraw without a
            // sort.
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Inserts a page before everything already listed. The index restarts at 0 for each message,
     * so a later message in data lands above an earlier one. For example, data [A, B] ends up as
     * B's items, then A's items, then the previous contents. Null data does nothing.
     */
    private void unshiftMessages(List<Message> data) {
        if (data != null) {
            if (DEBUG) {
                Log.d(
                        TAG,
                        "Unshift messages"
                );
            }
            for (Message message : data) {
                List<MessagesAdapter.MessageItem> messageItems = createMessageItem(message);

                // The message's items go to the front in their order: the message, then its local videos
                int index = 0;
                for (MessagesAdapter.MessageItem messageItem : messageItems) {
                    getAdapter().add(
                            messageItem,
                            index++
                    );
                }
            }

            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Maps one server message to list items. The type string, compared ignoring case, and whether
     * the sender is the current user choose the view type. A text that is an emoticon code becomes
     * an emoticon item, and an unknown type produces no item. Local videos recorded right after
     * this message are then appended to the result.
     */
    private List<MessagesAdapter.MessageItem> createMessageItem(Message message) {
        List<MessagesAdapter.MessageItem> itemList = new ArrayList<MessagesAdapter.MessageItem>();

        if (message.type.equalsIgnoreCase("text")) {

            // sender is compared numerically with mUser.id, so setChat must already have set
            // mUser.
            if (message.sender == mUser.id) {

                // Any text without a LOOKUP entry (null result) stays a plain text item, including
                // a code with different case or extra characters.
                Emoticon emoticon = Emoticons.LOOKUP.get(message.text);

                if (emoticon != null) {
                    itemList.add(
                            new MessagesAdapter.MessageItem(MessagesAdapter.HOST_EMOTICON)
                                    .setMessage(message)
                                    .setSender(mUser)
                                    .setEmoticon(emoticon)
                    );
                } else {
                    itemList.add(
                            new MessagesAdapter.MessageItem(MessagesAdapter.HOST_TEXT_MESSAGE)
                                    .setMessage(message)
                                    .setSender(mUser)
                    );
                }

            } else {
                Emoticon emoticon = Emoticons.LOOKUP.get(message.text);

                if (emoticon != null) {
                    // In a private chat every other sender is shown as mCompanion. In a group chat
                    // the sender is found in mChat.users, and getUser never returns null here.
                    itemList.add(
                            new MessagesAdapter.MessageItem(MessagesAdapter.EMOTICON)
                                    .setMessage(message)
                                    .setSender(mCompanion != null ? mCompanion : getUser(mChat.users, message))
                                    .setEmoticon(emoticon)
                    );
                } else {
                    itemList.add(
                            new MessagesAdapter.MessageItem(MessagesAdapter.TEXT_MESSAGE)
                                    .setMessage(message)
                                    .setSender(mCompanion != null ? mCompanion : getUser(mChat.users, message))
                    );
                }
            }

        } else if (message.type.equalsIgnoreCase("video")) {
            if (message.sender == mUser.id) {
                itemList.add(
                        new MessagesAdapter.MessageItem(MessagesAdapter.HOST_VIDEO_MESSAGE)
                                .setMessage(message)
                                .setSender(mUser)
                );
            } else {
                itemList.add(
                        new MessagesAdapter.MessageItem(MessagesAdapter.VIDEO_MESSAGE)
                                .setMessage(message)
                                .setSender(mCompanion != null ? mCompanion : getUser(mChat.users, message)));
            }
        } else if (message.type.equalsIgnoreCase("status")) {
            itemList.add(
                    new MessagesAdapter.MessageItem(MessagesAdapter.STATUS_MESSAGE)
                            .setMessage(message)
            );
        } else {
            // Only logged; the message is not shown, and the local-video matching below is skipped
            // because the list is empty.
            Log.w(
                    TAG,
                    "Message type '" + message.type + "' isn't supported"
            );
        }

        List<SyncVideo> unAssignedLocalVideos;
        // Relies on the list loaded by setChat through checkLocalVideoStorage and replaced by
        // every earlier call to this method.
        List<SyncVideo> localVideos = getLocalVideos();

        // Add local videos which follow the last created message item after it, and keep the rest
        if (itemList.size() > 0) {
            unAssignedLocalVideos = new ArrayList<SyncVideo>();
            MessagesAdapter.MessageItem lastItem = itemList.get(itemList.size() - 1);

            for (SyncVideo localVideo : localVideos) {
                // A video matches when its previousId, the newest server id listed when it was
                // recorded, equals this message's item id. For example, a video saved while "42"
                // was the newest id has previousId "42" and is placed right after message 42.
                // Several matches are added in list order.
                if (TextUtils.equals(lastItem.getId(), localVideo.previousId)) {
                    itemList.add(createMessageItem(localVideo));
                } else {
                    unAssignedLocalVideos.add(localVideo);
                }
            }

            // Matched videos are dropped from the shared list so that a later page or refresh
            // cannot add them twice. When the message produced no item, the list is left
            // untouched.
            setLocalVideos(unAssignedLocalVideos);
        }

        return itemList;
    }

    /**
     * Builds the sender's own optimistic item for text typed on this screen, using
     * Message.fromText and the model's current user. Emoticon codes become emoticon items through
     * the same LOOKUP table used for server messages.
     */
    private MessagesAdapter.MessageItem createMessageItem(String text) {
        MessagesAdapter.MessageItem item;

        User currentUser = VtalkieModel.getInstance().getCurrentUser();
        Emoticon emoticon = Emoticons.LOOKUP.get(text);

        if (emoticon != null) {
            item = new MessagesAdapter.MessageItem(MessagesAdapter.HOST_EMOTICON)
                    .setMessage(Message.fromText(
                            text,
                            currentUser
                    ))
                    .setSender(currentUser)
                    .setEmoticon(emoticon);
        } else {
            item = new MessagesAdapter.MessageItem(MessagesAdapter.HOST_TEXT_MESSAGE)
                    .setMessage(Message.fromText(text, currentUser))
                    .setSender(currentUser);
        }

        if (DEBUG) {
            Log.v(
                    TAG,
                    "Converting text to the chat item"
            );
        }

        return item;
    }

    /**
     * Turns a stored recording into a host video item. The null message id marks it as not yet on
     * the server: getLastId skips such items, and populateHostVideo fills the id in when the
     * upload broadcast arrives.
     */
    private MessagesAdapter.MessageItem createMessageItem(SyncVideo syncVideo) {
        MessagesAdapter.MessageItem item = new MessagesAdapter.MessageItem(MessagesAdapter.HOST_VIDEO_MESSAGE);

        User currentUser = VtalkieModel.getInstance().getCurrentUser();

        if (DEBUG) {
            Log.v(
                    TAG,
                    "Converting SyncVideo to the chat item"
            );
        }

        Message message = new Message();
        message.id = null;
        message.sender = currentUser.id;
        message.type = "video";
        message.displayName = currentUser.displayName;
        message.sharingUrl = null;

        // The SyncVideo time is whole seconds, set in sendVideoMessage; populateHostVideo later
        // looks the item up by a time value from the broadcast.
        message.timestamp = syncVideo.time;
        message.length = syncVideo.duration;

        message.video = Video.fromLocalVideo(
                syncVideo,
                currentUser
        );

        item.setMessage(message);
        item.setSender(currentUser);

        return item;
    }

    /**
     * Get existing user from the input users collection.
     * 
     * @param userId
     *            User id to find in the collection.
     * @return User object for in the collection for the given id, or
     *         <code>null</code> if can't find it.
     */
    private User getUser(List<User> users, int userId) {
        // Linear scan by id that returns null when the id is absent, unlike the Message overload
        // below.
        for (User user : users) {
            if (user.id == userId) {
                return user;
            }
        }

        return null;
    }

    /**
     * Never returns null. A sender who is not among the members becomes a new User with only the
     * id set, so callers can use the result as the sender without a check.
     */
    private User getUser(List<User> users, Message message) {
        for (User user : users) {
            if (user.id == message.sender) {
                return user;
            }
        }

        User stubUser = new User();
        stubUser.id = message.sender;

        return stubUser;
    }

    /**
     * Retrieve id of the last item in the adapter.
     */
    private String getLastId() {
        // Null for an empty list; otherwise the search starts at the last position.
        return getAdapter().getCount() > 0 ? getLastId(getAdapter().getCount() - 1) : null;
    }

    /**
     * Walks backwards from position until an item has a server id. Items [msg 10, msg 11, local
     * video, local video] give 11. If every item down to position 0 lacks an id, null is returned.
     * Each trailing local item adds one level of recursion.
     */
    private String getLastId(int position) {
        MessagesAdapter.MessageItem item = mAdapter.getItem(position);
        String lastId = item.getMessage().id;

        // Check last entry id and skip those who has no id (local video items)
        if (lastId == null && (position - 1) >= 0) {
            lastId = getLastId(position - 1);
        }

        return lastId;
    }

    /**
     * Replaces the pending-video list with this chat's rows from the local database, so every
     * setChat, including the reload after a group change, starts the matching again from a full
     * list.
     */
    private void checkLocalVideoStorage(String chatId) {
        if (DEBUG) {
            Log.v(
                    TAG,
                    "Check local video storage for Chat: " + chatId
            );
        }
        setLocalVideos(SyncVideo.getByChat(chatId));
    }

    /**
     * Must run after initCamera, which sets mHasCamera and mCameraHost. Without a camera the mode
     * toggle is hidden and text controls are forced. Otherwise the camera toggle is hidden on
     * single-camera devices, the saved camera_id (default front) chooses the camera, and the saved
     * chat_mode (default text) chooses the visible controls.
     */
    private void checkAndRestoreCamera() {
        if (!mHasCamera) {
            mChatModeToggle.setVisibility(View.GONE);
            toggleTextChatControls(true);
        } else {
            if (DEBUG) {
                Log.v(
                        TAG,
                        "Check cameras"
                );
            }

            if (Camera.getNumberOfCameras() < 2) {
                // Device doesn't has front camera
                mCameraToggle.setVisibility(View.GONE);
            } else {
                // Restore front camera shared preference
                int cameraId = getPreferences(Context.MODE_PRIVATE).getInt(
                        "camera_id",
                        Camera.CameraInfo.CAMERA_FACING_FRONT
                );

                if (DEBUG) {
                    Log.v(
                            TAG,
                            "Restored camera id: " + cameraId
                    );
                }

                // A stored id that matches neither case leaves the host and the toggle as they
                // are.
                switch (cameraId) {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    mCameraHost.useFrontCamera(false);
                    mCameraToggle.setChecked(false);
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    mCameraHost.useFrontCamera(true);
                    mCameraToggle.setChecked(true);
                    break;
                }
            }

            // Restore and apply chat mode toggle buttons states
            boolean isText = getPreferences(Context.MODE_PRIVATE).getBoolean(
                    "chat_mode",
                    true
            );
            if (DEBUG) {
                Log.v(
                        TAG,
                        "Restore controls state, text chat is " + isText
                );
            }
            // In onCreate no change listener is attached yet, so setChecked switches nothing by
            // itself; the controls are switched explicitly on the next line.
            mChatModeToggle.setChecked(isText);
            toggleTextChatControls(isText);
        }
    }

    /**
     * Builds the preview and a progress strip and stacks them in camera_holder. The camera view
     * fills the holder, and the strip spans the width at the rhythm_16 height. The view gets this
     * activity as its CameraListener, the host, and the maximum and minimum durations from
     * resources for its counter.
     */
    private void initCamera() {
        if (DEBUG) {
            Log.v(
                    TAG,
                    "Initiate camera relative stuff"
            );
        }

        getResources().getDimensionPixelSize(R.dimen.rhythm_8);
        StripProgressBar progressBar = new StripProgressBar(this);

        FrameLayout.LayoutParams ccParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.rhythm_16)
        );

        mCameraHolder = (ViewGroup) findViewById(R.id.camera_holder);

        // Read by checkAndRestoreCamera to decide whether video mode is offered at all.
        mHasCamera = CameraUtils.checkCameraHardware(getApplicationContext());
        mCameraView = new CameraView(this);
        mCameraHost = new SimpleCameraHost(this);

        mCameraView.setCameraListener(this);
        mCameraView.setHost(
                mCameraHost
        );
        mCameraView.setCounter(
                progressBar,
                getResources().getInteger(R.integer.max_video_duration),
                getResources().getInteger(R.integer.min_video_duration)
        );

        mCameraHolder.addView(
                mCameraView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        // Added after the camera view, so in the holder the strip is drawn above the preview.
        mCameraHolder.addView(
                progressBar,
                ccParams
        );
    }

    /**
     * Writes chat_mode every time and camera_id only on devices with two or more cameras, the same
     * condition under which checkAndRestoreCamera reads it. apply() writes in the background, so
     * onPause does not wait on storage.
     */
    private void saveUIStates() {
        if (DEBUG) {
            Log.v(
                    TAG,
                    "Saving current chat mode, and current camera"
            );
        }

        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();

        editor.putBoolean(
                "chat_mode",
                mChatModeToggle.isChecked()
        );

        if (Camera.getNumberOfCameras() >= 2) {
            if (DEBUG) {
                Log.v(
                        TAG,
                        "Save current camera id: " + mCameraHost.getCameraId()
                );
            }

            editor.putInt(
                    "camera_id",
                    mCameraHost.getCameraId()
            );
        }

        editor.apply();
    }

    /**
     * Opens the chat editor with the chat as a parcelable extra; a null chat does nothing. On
     * return, onResume checks the group-chat Invalidation flags and reloads if either is set.
     */
    private void editGroupChat(Chat chat) {
        if (chat != null) {
            if (DEBUG) {
                Log.d(
                        TAG,
                        "Edit chat, id: " + chat.id
                );
            }

            Intent intent = new Intent(
                    this,
                    ChatEditActivity.class
            );

            intent.putExtra(
                    "chat",
                    chat
            );

            startActivity(intent);
        }
    }

    /**
     * Registers a priority-1 receiver for two app actions, and only notifications carrying this
     * chat's chatId are handled. A MESSAGE triggers a refresh and aborts the broadcast, so in an
     * ordered broadcast lower-priority receivers do not get it. A VIDEO_UPLOAD fills in the
     * matching local video item.
     */
    private void registerForNotifications() {
        if (DEBUG) {
            Log.v(
                    TAG,
                    "Registering for notifications"
            );
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brabeto.vtalkie.notification.MESSAGE");
        intentFilter.addAction("com.brabeto.vtalkie.notification.VIDEO_UPLOAD");
        // Priority only orders ordered broadcasts; 1 places this receiver ahead of receivers at
        // the default priority 0.
        intentFilter.setPriority(1);

        mNotificationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(
                    Context context,
                    Intent intent
            ) {
                Bundle extras = intent.getExtras();
                String action = intent.getAction();

                // Until a chat is set, for example while getChat is still loading, every
                // notification is ignored and nothing is aborted.
                if (getChat() != null) {

                    // Ensure that notification message belongs to the current chat
                    if (extras != null
                            && TextUtils.equals(getChat().id, extras.getString("chatId"))) {

                        // Listen for message notifications and refresh chat
                        // accordingly
                        if (TextUtils.equals(
                                action,
                                "com.brabeto.vtalkie.notification.MESSAGE"
                        )) {
                            if (DEBUG) {
                                Log.v(
                                        TAG,
                                        "There is new message in current chat, refresh messages"
                                );
                            }

                            refreshMessages(
                                    mChat.id,
                                    getLastId()
                            );

                            abortBroadcast();

                        } else if (TextUtils.equals(intent.getAction(),
                                "com.brabeto.vtalkie.notification.VIDEO_UPLOAD")) {
                            if (DEBUG) {
                                Log.v(
                                        TAG,
                                        "Refresh local video with server data"
                                );
                            }

                            populateHostVideo(extras);
                        }
                    }
                }
            }
        };

        registerReceiver(
                mNotificationReceiver,
                intentFilter
        );
    }

    /**
     * Pairs with registerForNotifications in onResume; unregistering a receiver that is not
     * registered makes unregisterReceiver throw IllegalArgumentException.
     */
    private void unregisterForNotifications() {
        if (DEBUG) {
            Log.v(
                    TAG,
                    "Unregistering from notifications"
            );
        }

        unregisterReceiver(mNotificationReceiver);
    }

    /**
     * Switching to video also closes the emoticon pager; switching back to text does not reopen
     * it.
     */
    private void toggleTextChatControls(boolean showTextControl) {
        if (showTextControl) {
            mChatControls.setVisibility(View.VISIBLE);
            mVideoControls.setVisibility(View.GONE);
        } else {
            mEmoticonPager.toggle(false);

            mChatControls.setVisibility(View.GONE);
            mVideoControls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters here. The session is restored, or the user is sent to login, before any UI is
     * built. initCamera comes before checkAndRestoreCamera. Toggle states are restored before
     * their listeners are attached, and the intent extras are handled last, once the adapter
     * exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no current user, setSession tries to restore a stored session. On failure this
        // screen is replaced by the auth screen and the method returns before setContentView,
        // leaving every field unset.
        if (VtalkieModel.getInstance()
                .getCurrentUser() == null) {
            try {
                VtalkieModel.getInstance()
                        .setSession();
            } catch (SessionException e) {
                // No old-session exists, go to the login screen
                startActivity(BaseUtils.createNewTaskIntent(
                        this,
                        AuthActivity.class
                )
                );
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_conversation);

        // Prepare the screen state
        if (DEBUG) {
            Log.v(
                    TAG,
                    "Create UI Components"
            );
        }

        mScreenSize = getScreenSize();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getResources().getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);

        initCamera();

        // The adapter gets the current user, which the session step above has made available.
        mAdapter = new MessagesAdapter(
                this,
                VtalkieModel.getInstance()
                        .getCurrentUser()
        );

        mListView = (ListView) findViewById(R.id.list_messages);
        mMessageText = (EditText) findViewById(R.id.message_text);
        mSendButton = (ImageButton) findViewById(R.id.button_send);
        mToggleEmoticonsButton = (ImageButton) findViewById(R.id.toggle_emoticons);
        mPushVideoButton = (Button) findViewById(R.id.button_push_record);
        
        mChatControls = findViewById(R.id.text_controls);
        mVideoControls = findViewById(R.id.video_controls);

        mChatModeToggle = (ToggleButton) findViewById(R.id.toggle_chat_mode);
        mCameraToggle = (ToggleButton) findViewById(R.id.toggle_camera);
        
        mEmoticonPager = (EmoticonPager) findViewById(R.id.emoticon_pager);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(new ListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(
                    AbsListView view,
                    int scrollState
            ) {
            }

            @Override
            public void onScroll(
                    AbsListView view,
                    int firstVisibleItem,
                    int visibleItemCount,
                    int totalItemCount
            ) {
            }
        });

        // Runs before the toggle listeners are attached, so restoring checked states cannot call
        // swapCamera or toggle the controls twice.
        checkAndRestoreCamera();

        mSendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(
                    View v
            ) {
                sendTextMessage();
            }
        });

        mToggleEmoticonsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(
                    View v
            ) {
                toggleEmoticons();
            }
        });

        // Press-and-hold recording: press-down shows the holder and starts, and release hides it,
        // stops and sends. Returning false leaves the event to the button itself, so it still
        // shows its pressed state.
        mPushVideoButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(
                    View v,
                    MotionEvent event
            ) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCameraHolder.setVisibility(View.VISIBLE);
                    mCameraView.record();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Any exception from stopping or sending is shown as an incomplete-recording
                    // alert; if stopping throws, sendVideoMessage is not called.
                    try {
                        mCameraHolder.setVisibility(View.GONE);
                        mCameraView.stopRecording();

                        sendVideoMessage();
                    } catch (Exception e) {
                        Crouton.showText(ConversationActivity.this, R.string.error_record_incomplete, Style.ALERT);
                    }
                }
                // Continue to process event
                return false;
            }
        });


        mChatModeToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(
                    CompoundButton buttonView,
                    boolean isChecked
            ) {
                if (DEBUG) {
                    Log.v(
                            TAG,
                            "Mode: chat state is " + isChecked
                    );
                }

                toggleTextChatControls(isChecked);
            }
        });

        // A user toggle changes the host's camera choice and swaps the live camera. The choice is
        // only persisted in saveUIStates.
        mCameraToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(
                    CompoundButton buttonView,
                    boolean isChecked
            ) {
                if (DEBUG) {
                    Log.v(
                            TAG,
                            "Mode: front camera is " + isChecked
                    );
                }
                mCameraHost.useFrontCamera(isChecked);
                mCameraView.swapCamera();
            }
        });

        // Check the creation extras to detect what action user wants to perform
        String chatId = getIntent().getStringExtra("chat_id");
        Chat chat = getIntent().getParcelableExtra("chat");
        User user = getIntent().getParcelableExtra("user");

        // Extras are tried in the order chat_id, user, chat, and only the first one present is
        // used. The id and user paths load through getChat and fetch in onChatLoaded, while a
        // passed Chat is applied at once and fetched directly. With none of them the screen stays
        // empty.
        if (chatId != null) {
            getChat(chatId);
        } else if (user != null) {
            getChat(user);
        } else if (chat != null) {
            setChat(chat);
            setTitle(createChatTitle(mChat));

            // Perform initial fetch
            fetchMessages(
                    mChat.id,
                    getLastId()
            );
        }
    }

    /**
     * Display.getSize exists from API 13; older devices fall back to the width and height getters,
     * and the annotation covers the version-guarded call.
     */
    @SuppressLint("NewApi")
    private Point getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        return size;
    }

    /**
     * The group chat menu is inflated only when mCompanion is null. setChat calls
     * invalidateOptionsMenu for private chats, so the menu is rebuilt once the companion is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        if (mCompanion == null) {
            inflater.inflate(
                    R.menu.group_chat,
                    menu
            );
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
        case R.id.edit_group_chat:
            editGroupChat(mChat);
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The bus delivers this only between onResume and onPause. The emoticon is logged as its own
     * send type, and its code then goes the same way as typed text, which createMessageItem shows
     * as an emoticon.
     */
    @Subscribe
    public void onEvent(
            EmoticonSelectEvent event
    ) {
        FlurryAgent.logEvent(
                "Message send",
                new HashMap<String, String>() {
                    {
                        put(
                                "Type",
                                "Emoticon"
                        );
                    }
                }
        );

        sendTextMessage(event.getEmoticon()
                .getCode());
    }

    /**
     * Catch the sharing event and share the video message.
     * 
     * @param e
     */
    @Subscribe
    public void onEvent(ShareVideoEvent e) {
        shareVideoMessage(e.getItem());
    }

    /**
     * Opens the same preview as tapping a video row in onItemClick, but driven by a bus event.
     */
    @Subscribe
    public void onEvent(ViewVideoEvent e) {
        if (DEBUG) {
            Log.v(
                    TAG,
                    String.format(
                            "Preview video, id: %d",
                            e.getItem().getMessage().video.id
                    )
            );
        }

        Intent intent = new Intent(
                this,
                VideoActivity.class
        );
        intent.putExtra(
                "video",
                e.getItem().getMessage().video
        );
        startActivity(intent);
    }

    /**
     * Only video rows react, both the companion's and the user's own; text, emoticon and status
     * rows are ignored.
     */
    @Override
    public void onItemClick(
            AdapterView<?> parent,
            View view,
            int position,
            long id
    ) {
        MessagesAdapter.MessageItem item = (MessagesAdapter.MessageItem) parent.getItemAtPosition(position);

        // Video items of the companion and of the current user
        if ((item.getType() == MessagesAdapter.VIDEO_MESSAGE)
                || (item.getType() == MessagesAdapter.HOST_VIDEO_MESSAGE)) {
            if (DEBUG) {
                Log.v(
                        TAG,
                        String.format(
                                "Preview video, id: %d",
                                item.getMessage().video.id
                        )
                );
            }

            Intent intent = new Intent(
                    this,
                    VideoActivity.class
            );

            intent.putExtra(
                    "video",
                    item.getMessage().video
            );
            startActivity(intent);
        }

    }

    /**
     * Undoes what onResume set up (receiver, bus, camera) and then saves the toggle states, all
     * before the superclass call.
     */
    @Override
    protected void onPause() {
        if (DEBUG) {
            Log.d(
                    TAG,
                    "Pause"
            );
        }

        unregisterForNotifications();

        EventDispatcher.getInstance()
                .unregister(this);

        mCameraView.onPause();
        saveUIStates();

        super.onPause();
    }

    /**
     * This is the only place where broadcasts and bus events are switched on for the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        registerForNotifications();

        EventDispatcher.getInstance()
                .register(this);

        mCameraView.onResume();

        // Check for the chat related changes
        Invalidation inv = Invalidation.getInstance();

        // A change to either the title or the members reloads the chat from the server by id. The
        // list is kept because onChatLoaded only fetches when the adapter is empty, and without a
        // chat nothing is reloaded.
        if (inv.isInvalid(Invalidation.GROUP_CHAT_TITLE)
                || inv.isInvalid(Invalidation.GROUP_CHAT_MEMBERS)) {
            inv.invalidate(Invalidation.GROUP_CHAT_TITLE | Invalidation.GROUP_CHAT_MEMBERS);

            if (DEBUG) {
                Log.v(
                        TAG,
                        "Group chat is invalid, update sensitive information"
                );
            }

            if (mChat != null) {
                getChat(mChat.id);
            }
        }

    }

    /**
     * Send message button handler.
     */
    private void sendTextMessage() {

        // Empty text shows an info banner and sends nothing. Otherwise the field is cleared before
        // the network send starts.
        String text = mMessageText.getText()
                .toString();

        if (TextUtils.isEmpty(text)) {
            // Disallow send empty messages
            Crouton.showText(
                    this,
                    R.string.error_empty_message,
                    Style.INFO
            );
        } else {
            // Reset message text field
            mMessageText.setText(null);

            // Typed sends are logged with Type Text, while emoticons log in onEvent, because both
            // end up in sendTextMessage(String).
            FlurryAgent.logEvent(
                    "Message send",
                    new HashMap<String, String>() {
                        {
                            put(
                                    "Type",
                                    "Text"
                            );
                        }
                    }
            );

            sendTextMessage(text);
        }
    }

    /**
     * Optimistic send: the item is appended and shown before the request goes out. Its sync id is
     * the newest server id at that moment. Once the server returns the new id, refreshing from
     * that sync id pulls the saved message and anything that arrived in between.
     */
    private void sendTextMessage(String text) {
        // getLastId is read before the item is added, so the sync id is the last server message,
        // not the new one; the new item's null id would be skipped anyway.
        final MessagesAdapter.MessageItem messageItem = createMessageItem(text).setSyncId(getLastId());

        if (DEBUG) {
            Log.v(
                    TAG,
                    "Message, sync Id is " + messageItem.getSyncId()
            );
        }

        // Push to the ui
        getAdapter().add(messageItem);
        getAdapter().notifyDataSetChanged();

        // Other parts of the app learn of the send through the MESSAGES Invalidation flag and the
        // MessageSendEvent on the bus.
        Invalidation.getInstance()
                .invalidate(Invalidation.MESSAGES);
        // Notify listeners about the sent message
        EventDispatcher.dispatch(new MessageSendEvent("text"));

        // Send text message over the network
        getSpiceManager().execute(
                new SimpleRequest(
                        UrlComposer.chats().send(
                                mChat.id,
                                messageItem.getMessage().type,
                                text
                        ),
                        MessagesSendResponse.class
                ),
                // Add callback to handle response
                new SendMessageListener() {

                    @Override
                    protected void onRequestProcess(MessagesSendResponse response) {
                        if (DEBUG) {
                            Log.d(
                                    TAG,
                                    String.format(
                                            "Text message delivered to the server, created id: %s",
                                            response.data.id
                                    )
                            );
                        }

                        try {
                            // Giving the optimistic item the server id lets addMessages find it
                            // with getItemById and replace its message instead of appending a
                            // duplicate when the refresh returns.
                            messageItem.getMessage()
                                    .id = response.data.id;

                            if (DEBUG) {
                                Log.v(
                                        TAG,
                                        "Sync new messages from the server, for id: " + messageItem.getSyncId()
                                );
                            }

                            refreshMessages(
                                    mChat.id,
                                    messageItem.getSyncId()
                            );
                        } catch (NullPointerException e) {
                            Log.e(
                                    TAG,
                                    "Something went wrong",
                                    e
                            );
                        }
                    }
                }
        );

    }

    /**
     * Saves the finished recording as a SyncVideo row in the background, then lists it and asks
     * SyncService to upload it. When the host reports no output file, nothing happens apart from a
     * log line.
     */
    private void sendVideoMessage() {
        final File recordOutput = mCameraHost.getRecordOutput();
        // Read on the UI thread, which changes the adapter
        final String lastId = getLastId();

        if (recordOutput != null) {

            new AsyncTask<Void, Void, SyncVideo>() {

                @Override
                protected SyncVideo doInBackground(Void... params) {
                    // Create preview image from video file
                    Bitmap thumb;
                    SyncVideo syncVideo = null;
                    File thumbFile;

                    try {
                        // The thumbnail is generated from the saved video file and then written to
                        // its own file, whose path is stored in the SyncVideo.
                        thumb = ThumbnailUtils.createVideoThumbnail(
                                recordOutput.getAbsolutePath(),
                                MediaStore.Video.Thumbnails.MINI_KIND
                        );

                        thumbFile = MediaUtils.saveImageToFile(
                                ConversationActivity.this,
                                thumb
                        );

                        // The time is whole seconds, so 12,345,678 ms becomes 12,345. lastId
                        // becomes previousId, which later page loads use to place the video after
                        // the right message.
                        syncVideo = new SyncVideo(
                                getChat().id,
                                (int) (Calendar.getInstance()
                                        .getTimeInMillis() / 1000),
                                thumbFile.getAbsolutePath(),
                                recordOutput.getAbsolutePath(),
                                MediaUtils.getVideoDuration(recordOutput.getAbsolutePath()),
                                lastId
                        );

                        syncVideo.save();

                    } catch (IOException e) {
                        // On an IOException the recording file is deleted and null is returned, so
                        // onPostExecute only logs.
                        Crashlytics.logException(e);

                        Log.w(
                                TAG,
                                "Something goes wrong, can't store video message",
                                e
                        );

                        if (!recordOutput.delete()) {
                            Log.w(
                                    TAG,
                                    "Failed to delete video file"
                            );
                        }
                    }

                    return syncVideo;
                }

                @Override
                protected void onPostExecute(SyncVideo result) {
                    // The item is appended at the end without sorting and without a message id;
                    // populateHostVideo fills in the server values after the upload.
                    if (result != null) {
                        // It is time to display local video to the user chat,
                        // as it is already in the local database
                        getAdapter().add(createMessageItem(result));

                        getAdapter().notifyDataSetChanged();

                        // Sync video with the server
                        SyncService.syncNow();

                    } else {
                        Log.w(
                                TAG,
                                "Can't create video message"
                        );
                    }
                }
            }.execute(
                    null,
                    null,
                    null
            );
        } else {
            if (DEBUG) {
                Log.v(
                        TAG,
                        "Can't send video message, there is not video file to send"
                );
            }
        }
    }

    private void sendVideoMessage(
            File videoFile,
            Bitmap thumbnail
    ) {

    }

    public void onErrorVideoFile() {
        Crouton.showText(
                this,
                getString(R.string.error_video_file_fail),
                Style.ALERT
        );
    }

    /**
     * A failure to start shows the device model in the alert and reports the current camera id
     * along with the exception to Crashlytics.
     */
    @Override
    public void onRecordException(
            Exception e
    ) {
        Crouton.showText(
                this,
                String.format(
                        getString(R.string.error_start_record),
                        Build.MODEL
                ),
                Style.ALERT
        );

        Crashlytics.setInt(
                "camera_id",
                mCameraHost.getCameraId()
        );

        Crashlytics.log("Can't start recording");
        Crashlytics.logException(e);
    }

    /**
     * minTime is converted as milliseconds, and toSeconds truncates, so 1500 is shown as 1 second.
     */
    @Override
    public void onRecordShort(
            int counter,
            int minTime
    ) {
        Crouton.showText(
                this,
                String.format(
                        getString(R.string.error_very_short_video),
                        TimeUnit.MILLISECONDS.toSeconds(minTime)
                ),
                Style.INFO
                );
    }

    /**
     * When recording runs out of time, the screen is reset as if the button had been released. A
     * null error means the recording ended cleanly and is sent; any other error drops it.
     */
    @Override
    public void onRecordTimeout(
            Exception error
    ) {
        mCameraHolder.setVisibility(View.GONE);
        mPushVideoButton.setPressed(false);
        mPushVideoButton.invalidate();

        if (error == null) {
            sendVideoMessage();
        }
    }

    private void setFetching(boolean isFetching) {
        this.mFetchingMessages = isFetching;
    }

    private void setRefreshing(boolean isRefreshing) {
        this.mRefreshingMessages = isRefreshing;
    }

    private void setLocalVideos(List<SyncVideo> localVideos) {
        mLocalVideos = localVideos;
    }

    /**
     * Returns the shared list itself; createMessageItem and unshiftLocalVideos replace it with new
     * lists rather than modifying it.
     */
    public List<SyncVideo> getLocalVideos() {
        return mLocalVideos;
    }

    /**
     * Null is ignored. It sets mChat and mUser, finds the companion for private chats, announces
     * unread messages when messagesNew is above 0, and reloads pending local videos.
     * createMessageItem depends on all of these, so this must run before any messages are mapped.
     */
    private void setChat(Chat chat) {
        if (chat != null) {
            if (DEBUG) {
                Log.d(
                        TAG,
                        String.format(
                                "Setup chat, id: %s",
                                chat.id
                        )
                );
            }

            mChat = chat;
            mUser = VtalkieModel.getInstance()
                    .getCurrentUser();

            if (chat.isPrivate) {
                // Locate companion user
                if (DEBUG) {
                    Log.v(
                            TAG,
                            "Chat is private"
                    );
                }
                mCompanion = UserUtils.getCompanion(
                        mChat.users,
                        mUser
                );

                // Rebuilds the menu so onCreateOptionsMenu sees the companion and leaves out the
                // group-chat item.
                invalidateOptionsMenu();
            }

            // Catch the fact if we get new unread message
            if (chat.messagesNew > 0) {
                EventDispatcher.dispatch(new FreshMessagesReadEvent());
            }

            checkLocalVideoStorage(chat.id);
        }
    }

    /**
     * Stores the received url on the item, clears its progress, and goes back into
     * shareVideoMessage to send the url now that the item has one.
     */
    private void onSharedVideoMessage(
            String url,
            MessagesAdapter.MessageItem item
    ) {
        if (DEBUG) {
            Log.v(
                    TAG,
                    "Video message is shared: " + url
            );
        }

        shareVideoMessage(item.setSharingUrl(url)
                .setSharingProgress(false));

        mAdapter.notifyDataSetChanged();
    }

    /**
     * If the URL for the message is already present, dispatch external intent
     * to the user to share message url. If there is no associated url, send
     * request to the server to generate it and repeat sharing attempt once more
     * time.
     * 
     * @param item
     *            Message item to share.
     */
    private void shareVideoMessage(MessagesAdapter.MessageItem item) {
        // Whether the item counts as shared decides between sending right away and a server round
        // trip first.
        if (item.isShared()) {
            if (DEBUG) {
                Log.v(
                        TAG,
                        "Share video"
                );
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    getString(
                            R.string.sharing_video,

                            item.getMessage()
                                    .sharingUrl
                    )
            );
            sendIntent.setType("text/plain");
            // A plain-text ACTION_SEND lets any app that accepts text handle the link.
            startActivity(sendIntent);

            // Log to flurry
            FlurryAgent.logEvent("Video share");

        } else {
            // Make API call to the sharing handler to get the sharing url
            if (DEBUG) {
                Log.v(
                        TAG,
                        "Retrieve sharing url"
                );
            }

            // The row shows progress from here until ShareVideoListener handles the response.
            item.setSharingProgress(true);
            mAdapter.notifyDataSetChanged();

            getSpiceManager().execute(
                    new SimpleRequest(
                            UrlComposer.chats().shareVideo(item.getMessage()
                                    .id),
                            ShareVideoResponse.class
                    ),
                    new ShareVideoListener(item)
            );
        }
    }

    private void toggleEmoticons() {
        if (DEBUG) {
            Log.d(
                    TAG,
                    "Toggle emoticons"
            );
        }

        mEmoticonPager.toggle();
    }

    /**
     * Keeps the item being shared so the response updates that exact row. A failure clears the
     * progress and shows the error. A success first goes through ResponseHandler, and only an
     * accepted response continues to onSharedVideoMessage.
     */
    private class ShareVideoListener implements RequestListener<ShareVideoResponse> {

        private final MessagesAdapter.MessageItem mMessageItem;

        private ShareVideoListener(MessagesAdapter.MessageItem inMessageItem) {
            mMessageItem = inMessageItem;
        }

        @Override
        public void onRequestFailure(
                SpiceException spiceException
        ) {
            mMessageItem.setSharingProgress(false);
            mAdapter.notifyDataSetChanged();

            Crouton.showText(
                    ConversationActivity.this,
                    spiceException.getMessage(),
                    Style.ALERT
            );
        }

        @Override
        public void onRequestSuccess(
                ShareVideoResponse shareVideoResponse
        ) {
            try {
                if (ResponseHandler.getInstance()
                        .readResponse(
                                ConversationActivity.this,
                                shareVideoResponse
                        )) {
                    onSharedVideoMessage(
                            shareVideoResponse.data.url,
                            mMessageItem
                    );
                }
            } catch (ApiException apiException) {
                Crouton.showText(
                        ConversationActivity.this,
                        apiException.getMessage(),
                        Style.ALERT
                );
            }

        }
    }

    public MessagesAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Null until a chat is set; the notification receiver checks for this.
     */
    public Chat getChat() {
        return mChat;
    }

    /**
     * Look for the local video entry and apply received values to it.
     * 
     * @param extras
     *            Notification extras with the server video data.
     */
    private void populateHostVideo(Bundle extras) {
        // Finds the local item by the time extra and copies in the server's video file, thumb,
        // video id and message id. From then on getLastId counts it as a server message. The time
        // and videoId extras must be decimal strings, or parseInt throws. If no item matches,
        // nothing changes.
        MessagesAdapter.MessageItem localVideo = getAdapter().getItemByVideo(Integer.parseInt(extras.getString("time")));

        if (localVideo != null) {
            localVideo.getMessage()
                    .video.file = extras.getString("videoFile");

            localVideo.getMessage()
                    .video.id = Integer.parseInt(extras.getString("videoId"));

            localVideo.getMessage()
                    .video.thumb = extras.getString("videoThumb");

            localVideo.getMessage()
                    .id = extras.getString("messageId");

            if (DEBUG) {
                Log.v(
                        TAG,
                        "Local video updated: " + localVideo.getMessage()
                                .video.toString()
                );
            }

            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Base for send callbacks. A failure shows the error banner. A success goes through
     * ResponseHandler, and only an accepted response reaches onRequestProcess, while an
     * ApiException is shown as an alert instead.
     */
    public abstract class SendMessageListener implements RequestListener<MessagesSendResponse> {

        @Override
        public void onRequestFailure(
                SpiceException spiceException
        ) {
            Crouton.showText(
                    ConversationActivity.this,
                    spiceException.getMessage(),
                    Style.ALERT
            );
        }

        protected abstract void onRequestProcess(MessagesSendResponse response);

        @Override
        public void onRequestSuccess(
                MessagesSendResponse status
        ) {
            try {
                if (ResponseHandler.getInstance()
                        .readResponse(
                                ConversationActivity.this,
                                status
                        )) {
                    onRequestProcess(status);
                }
            } catch (ApiException apiException) {
                Crouton.showText(
                        ConversationActivity.this,
                        apiException.getMessage(),
                        Style.ALERT
                );
            }
        }
    }

    /**
     * Add local videos which have no previous message id to the adapter and
     * keep the rest.
     */
    private void unshiftLocalVideos() {
        if (DEBUG) {
            Log.v(
                    TAG,
                    "Insert local videos with id=null"
            );
        }

        // Items for videos with a null previousId, recorded while the list had no server id, are
        // appended rather than inserted. The videos that have a previousId are kept for
        // createMessageItem to attach after their message.
        List<SyncVideo> nonSyncedVideos = new ArrayList<SyncVideo>();

        for (SyncVideo syncVideo : getLocalVideos()) {
            if (syncVideo.previousId == null) {
                getAdapter().add(createMessageItem(syncVideo));
            } else {
                nonSyncedVideos.add(syncVideo);
            }
        }

        // Reset list with videos
        setLocalVideos(nonSyncedVideos);
    }

}
