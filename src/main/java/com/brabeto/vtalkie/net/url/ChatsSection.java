/*
 * Builds the URLs for the "chats" API: listing chats, reading and refreshing messages, creating
 * chats, managing members, setting titles, sending and sharing. Every method starts from the base
 * API URL plus the chats segment, adds an action path and the session id, then adds that action's
 * own parameters. Paged calls also carry the configured record limit and an avatar size in device
 * pixels, read from dimension resources.
 */
package com.brabeto.vtalkie.net.url;

import android.net.Uri;
import android.text.TextUtils;

import com.brabeto.vtalkie.R;

public class ChatsSection extends Section {
    @Override
    protected void setupSection() {
        setSection("chats");
    }

    /**
     * The ids are joined with commas, so {3, 7} becomes "3,7"; an empty array gives an empty ids
     * value.
     */
    public String addUsers(String chatId, Integer[] ids) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("add-users");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("chat_id", chatId);
        builder.appendQueryParameter("ids", TextUtils.join(",", ids));
        return createUrl(builder);
    }

    /**
     * Members are sent as the comma-joined users parameter. The avatar size uses avatar_message,
     * the same as messages and getChat.
     */
    public String create(Integer[] ids, String title) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("create");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("title", title);
        builder.appendQueryParameter("users", TextUtils.join(",", ids));
        int size = getDimension(R.dimen.avatar_message);
        builder.appendQueryParameter(Images.USER_AVATAR, Integer.toString(size));
        return createUrl(builder);
    }

    /**
     * chatId wins when both ids are given. With only recipientId the chat is looked up by user_id,
     * and with neither only the sid and avatar size are sent.
     */
    public String getChat(String chatId,String recipientId) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("get-chat");
        builder.appendQueryParameter("sid", getSessionId());
        if (chatId!=null) {
            builder.appendQueryParameter("chat_id", chatId);
        } else
        if (recipientId!=null) {
            builder.appendQueryParameter("user_id", recipientId);
        }
        int size = getDimension(R.dimen.avatar_message);
        builder.appendQueryParameter(Images.USER_AVATAR, Integer.toString(size));
        return createUrl(builder);
    }

    /**
     * index adds no action path, so the request goes to the section root. last is sent only when
     * it is positive, so 0 asks for the list from the start, while lastUpdated 1500 adds
     * last=1500.
     */
    public String index(int lastUpdated) {
        Uri.Builder builder = createBuilder();
        builder.appendQueryParameter("sid", getSessionId());
        if (lastUpdated > 0) {
            builder.appendQueryParameter("last", Integer.toString(lastUpdated));
        }
        builder.appendQueryParameter("limit", Integer.toString(getMaxRecords()));
        int size = getDimension(R.dimen.avatar_best_fit_size);
        builder.appendQueryParameter(Images.USER_AVATAR, Integer.toString(size));
        return createUrl(builder);
    }

    public String leave(String chatId) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("leave");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("chat_id", chatId);
        return createUrl(builder);
    }

    /**
     * last is an optional paging cursor; without it no last parameter is sent. videoSize is passed
     * straight through as the video image size, while the avatar size comes from resources.
     */
    public String messages(String chatId, String last, int videoSize) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("messages");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("chat_id", chatId);
        if (last != null) {
            builder.appendQueryParameter("last", last);
        }
        builder.appendQueryParameter("limit", Integer.toString(getMaxRecords()));
        builder.appendQueryParameter(Images.VIDEO, Integer.toString(videoSize));
        int size = getDimension(R.dimen.avatar_message);
        builder.appendQueryParameter(Images.USER_AVATAR, Integer.toString(size));
        return createUrl(builder);
    }

    /**
     * Unlike messages, refresh sends no limit and no avatar size, only the optional cursor and the
     * video image size.
     */
    public String refresh(String chatId, String last, int videoSize) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("refresh");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("chat_id", chatId);
        if (last != null) {
            builder.appendQueryParameter("last", last);
        }
        builder.appendQueryParameter(Images.VIDEO, Integer.toString(videoSize));
        return createUrl(builder);
    }

    /**
     * The two send overloads share the send action. This one carries only the type, and the other
     * adds the message text.
     */
    public String send(String chatId, String type) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("send");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("chat_id", chatId);
        builder.appendQueryParameter("type", type);
        return createUrl(builder);
    }

    public String send(String chatId, String type, String content) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("send");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("chat_id", chatId);
        builder.appendQueryParameter("type", type);
        builder.appendQueryParameter("message", content);
        return createUrl(builder);
    }

    /**
     * Identified by a single id rather than by a chat id.
     */
    public String shareVideo(String id) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("share-video");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("id", id);
        return createUrl(builder);
    }

    /**
     * Both the chat id and the new title are passed as given and encoded by the builder.
     */
    public String title(String chatId, String title) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("title");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("chat_id", chatId);
        builder.appendQueryParameter("title", title);
        return createUrl(builder);
    }
}
