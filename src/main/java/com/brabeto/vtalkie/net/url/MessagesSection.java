/*
 * Builds "messages" section URLs for direct conversations with one user: the conversation feed,
 * fetching around a given message, a paged list, and sending. Each carries the session id, and
 * paged calls add the configured record limit. User ids are ints written in decimal.
 */
package com.brabeto.vtalkie.net.url;

import android.net.Uri;

import com.brabeto.vtalkie.R;

public class MessagesSection extends Section {

    @Override
    protected void setupSection() {
        setSection("messages");
    }

    /**
     * reverse is always 0. When a cursor is given, the first flag decides which parameter carries
     * it: "m42" with first=true adds first=m42, and with first=false adds last=m42. With no cursor
     * the flag has no effect.
     */
    public String conversation(int recipientId, String last, boolean first) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("conversation");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("id", Integer.toString(recipientId));
        builder.appendQueryParameter("reverse", "0");
        if (last != null) {
            if (first) {
                builder.appendQueryParameter("first", last);
            } else {
                builder.appendQueryParameter("last", last);
            }
        }
        builder.appendQueryParameter("limit", Integer.toString(getMaxRecords()));
        int size = getDimension(R.dimen.avatar_contact);
        builder.appendQueryParameter(Images.USER_AVATAR, Integer.toString(size));
        return createUrl(builder);
    }

    /**
     * backward is sent only together with messageId, as 1 or 0. Without a message id neither
     * parameter appears, and only the limit bounds the result.
     */
    public String get(int id, String messageId, boolean backward) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("get");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("id", Integer.toString(id));
        if (messageId != null) {
            builder.appendQueryParameter("messageId", messageId);
            builder.appendQueryParameter("backward", backward ? "1" : "0");
        }
        builder.appendQueryParameter("limit", Integer.toString(getMaxRecords()));
        return createUrl(builder);
    }

    /**
     * Offset paging as in the friends list, but avatars come at the contact size.
     */
    public String list(int offset) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("list");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("offset", Integer.toString(offset));
        builder.appendQueryParameter("limit", Integer.toString(getMaxRecords()));
        int size = getDimension(R.dimen.avatar_contact);
        builder.appendQueryParameter(Images.USER_AVATAR, Integer.toString(size));
        return createUrl(builder);
    }

    /**
     * The plain overload sends no message parameter; the one below adds the content.
     */
    public String send(int id, String type) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("send");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("id", Integer.toString(id));
        builder.appendQueryParameter("type", type);
        return createUrl(builder);
    }

    public String send(int id, String type, String content) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("send");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("id", Integer.toString(id));
        builder.appendQueryParameter("type", type);
        builder.appendQueryParameter("message", content);
        return createUrl(builder);
    }

}
