/*
 * Shows the user's chats as list rows, keeping them in an in-memory list in the order they were
 * added. Each row's child views are looked up once when the row is inflated and kept in a
 * ViewHolder stored in the row's tag, so a recycled row reuses them. Because rows are recycled,
 * every bind first resets what varies between chats (message previews, the new-message badge, the
 * avatar) before filling in the current chat. A private chat is titled from the other user in the
 * chat; a group chat uses its own title and a bundled avatar.
 */
package com.brabeto.vtalkie.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.model.vo.Chat;
import com.brabeto.vtalkie.model.vo.Message;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.ui.display.CircleTransformation;
import com.brabeto.vtalkie.utils.FormatUtils;
import com.brabeto.vtalkie.utils.ImageUtils;
import com.brabeto.vtalkie.utils.UserUtils;
import com.squareup.picasso.Picasso;

import im.siver.font.Fonts;

import java.util.ArrayList;

/**
 * Adapter for the list of existing chats
 */
public class ChatsAdapter extends BaseAdapter {

    private static final String TAG = ChatsAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The adapter's only data; add and clear change it without notifying the list, so the caller
     * must call notifyDataSetChanged afterwards for the rows to refresh.
     */
    private ArrayList<Chat> mChats;

    /**
     * Creates a new instance of <code>{@link ChatsAdapter}</code>
     *
     * @param context the context to create the adapter
     */
    public ChatsAdapter(Context context) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mChats = new ArrayList<Chat>();
    }

    /**
     * Adds a new item into the adapter
     *
     * @param chat the item to add
     */
    public void add(Chat chat) {
        this.mChats.add(chat);
    }

    /**
     * Clears all items from the adapter
     */
    public void clear() {
        this.mChats.clear();
    }

    @Override
    public int getCount() {
        return this.mChats.size();
    }

    @Override
    public Chat getItem(int position) {
        return this.mChats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay tied to a chat after clear and re-add.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Chat chat = getItem(position);
        ViewHolder viewHolder;

        // A null convertView means there is no row to recycle: inflate one, look up its views, set
        // the light typeface once and store the holder in the tag for later binds.
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.list_item_chat, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.name.setTypeface(Fonts.getTypeface(Fonts.FontName.ROBOTO_LIGHT));
            viewHolder.postDate = (TextView) convertView.findViewById(R.id.post_date);
            viewHolder.messageText = (TextView) convertView.findViewById(R.id.message_text);
            viewHolder.messageText.setTypeface(Fonts.getTypeface(Fonts.FontName.ROBOTO_LIGHT));
            viewHolder.messageVideo = (TextView) convertView.findViewById(R.id.message_video);
            viewHolder.messageVideo.setTypeface(Fonts.getTypeface(Fonts.FontName.ROBOTO_LIGHT));
            viewHolder.messageCount = (TextView) convertView.findViewById(R.id.messages_count);
            viewHolder.messageNewIndicator = convertView.findViewById(R.id.messages_new_indicator);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Change the view
        viewHolder.messageText.setVisibility(View.GONE);
        // Both previews start hidden so a recycled row never shows the previous chat's message;
        // the matching one is shown again below.
        viewHolder.messageVideo.setVisibility(View.GONE);

        // The badge and count appear only for a positive number of new messages, and 100 or more
        // shows as "+", so 7 shows "7" and 150 shows "+".
        if (chat.messagesNew > 0) {
            viewHolder.messageNewIndicator.setVisibility(View.VISIBLE);
            viewHolder.messageCount.setVisibility(View.VISIBLE);
            viewHolder.messageCount.setText(chat.messagesNew >= 100 ? "+" : String.valueOf(chat.messagesNew));
        } else {
            viewHolder.messageNewIndicator.setVisibility(View.GONE);
            viewHolder.messageCount.setVisibility(View.GONE);
        }
        if (chat.isPrivate) {
            // The row's name and avatar come from the other user in the chat, picked from
            // chat.users against the current user; without one, an error text is shown as the
            // name.
            User companion = UserUtils.getCompanion(chat.users, VtalkieModel.getInstance().getCurrentUser());
            if (companion != null) {
                viewHolder.name.setText(companion.displayName);
                // Picasso shows the placeholder until the avatar loads, then draws it cut to a
                // circle.
                Picasso.with(this.mContext).load(companion.avatarUrl).placeholder(R.drawable.avatar_background).transform(new CircleTransformation()).into(viewHolder.avatar);
            } else {
                viewHolder.name.setText(this.mContext.getString(R.string.error_malformed_private_chat));
            }
        } else {
            // The group avatar is decoded and cut to a circle on every bind of a group row. A load
            // still pending for the row's earlier private chat is cancelled, so it can't replace it.
            Picasso.with(this.mContext).cancelRequest(viewHolder.avatar);
            Bitmap groupChatAvatar = ImageUtils.createCircle(BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.default_group_chat_avatar), true);
            viewHolder.avatar.setImageBitmap(groupChatAvatar);
            viewHolder.name.setText(chat.title);
        }
        // The date shown is the chat's last update, formatted relative to now.
        viewHolder.postDate.setText(FormatUtils.formatRelativeDate(this.mContext, chat.updated));
        if (chat.lastMessage != null) {
            // A null last message, or one that is neither text nor video, leaves both previews
            // hidden.
            if (chat.lastMessage.type.equals(Message.TEXT)) {
                viewHolder.messageText.setText(chat.lastMessage.text);
                viewHolder.messageText.setVisibility(View.VISIBLE);
            } else if (chat.lastMessage.type.equals(Message.VIDEO)) {
                // A video preview shows the clip length as a time code instead of text.
                viewHolder.messageVideo.setText(FormatUtils.formatAsTimeCode(chat.lastMessage.length));
                viewHolder.messageVideo.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    /** A view holder for the list item */
    private static class ViewHolder {
        private ImageView avatar;
        private TextView name;
        private TextView postDate;
        private TextView messageText;
        private TextView messageVideo;
        private TextView messageCount;
        private View messageNewIndicator;
    }
}
