/*
 * Shows a list of User objects, one row each, with the display name in a light Roboto face and the
 * avatar loaded by Picasso. Picasso shows a placeholder and crops the avatar through
 * CircleTransformation. Rows are recycled with a ViewHolder kept in the view tag. The rows can be
 * replaced with a copy through setUsers or changed in place with add and clear. None of these
 * notify the AdapterView, so callers refresh it themselves after changing the rows.
 */
package com.brabeto.vtalkie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.ui.display.CircleTransformation;
import com.squareup.picasso.Picasso;

import im.siver.font.Fonts;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a plain list of users: a round avatar and the display name per row.
 */
public class UsersAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * This is either the list handed to the constructor, held as given, or a private copy made by
     * setUsers. add and clear change whichever it is, so the constructor's list must be mutable.
     */
    private List<User> mUsers;

    public UsersAdapter(Context context, List<User> users) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mUsers = users;
    }

    /**
     * Replaces all rows with a copy of the given list.
     */
    public void setUsers(List<User> users) {
        // After the copy, the caller's list and this adapter's rows change independently.
        this.mUsers = new ArrayList<User>(users);
    }

    public void add(User user) {
        this.mUsers.add(user);
    }

    public void clear() {
        this.mUsers.clear();
    }

    @Override
    public int getCount() {
        return this.mUsers.size();
    }

    @Override
    public User getItem(int position) {
        return this.mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        User user = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.list_item_contact, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            // The typeface is set once, when the row is inflated, since a recycled row keeps it.
            viewHolder.name.setTypeface(Fonts.getTypeface(Fonts.FontName.ROBOTO_LIGHT));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.name.setText(user.displayName);
        // The avatar is requested on every bind, recycled or not. Picasso drops an earlier request
        // aimed at the same ImageView, so a quickly scrolled row ends up with this user's avatar.
        Picasso.with(this.mContext).load(user.avatarUrl).placeholder(R.drawable.avatar_background)
                .transform(new CircleTransformation()).into(viewHolder.avatar);
        return convertView;
    }

    /** A view holder for the list item */
    private static class ViewHolder {
        private ImageView avatar;
        private TextView name;
    }
}
