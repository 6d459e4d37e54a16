/*
 * Lists nearby users from a users/closest answer. Each row shows the avatar through Picasso and
 * the name, plus the distance formatted by FormatUtils.formatDistance. FormatUtils.formatColor
 * colours that distance from the colour table and the range set beforehand. setResult replaces the
 * rows by reference. getView reads mColors and mRangeMax on every bind, so setColors and
 * setRangeMax come before rows are shown.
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
import com.brabeto.vtalkie.utils.FormatUtils;
import com.squareup.picasso.Picasso;

import im.siver.font.Fonts;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the users found around: avatar, name and distance, the distance coloured by how far
 * it lies within the farthest result.
 */
public class UsersAroundAdapter extends BaseAdapter {

    /**
     * One element of the users/closest answer, mapped by Jackson from {"user": {...}, "dist": d},
     * where dist is the distance to the caller in metres.
     */
    public static class UserLocation {
        public User user;
        public double dist;
    }

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Starts as an empty list, so getCount is 0 before the first result arrives.
     */
    private List<UserLocation> mUsers;
    private int[] mColors;
    /**
     * Zero until setRangeMax is called.
     */
    private int mRangeMax;

    public UsersAroundAdapter(Context context) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mUsers = new ArrayList<UserLocation>();
    }

    public void setResult(List<UserLocation> users) {
        // The given list itself is kept, without copying.
        this.mUsers = users;
    }

    /**
     * Colours from nearest to farthest.
     */
    public void setColors(int[] colors) {
        this.mColors = colors;
    }

    /**
     * The distance, in metres, that gets the last colour.
     */
    public void setRangeMax(int rangeMax) {
        this.mRangeMax = rangeMax;
    }

    @Override
    public int getCount() {
        return this.mUsers.size();
    }

    @Override
    public UserLocation getItem(int position) {
        return this.mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserLocation item = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.item_user_around, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.name.setTypeface(Fonts.getTypeface(Fonts.FontName.ROBOTO_LIGHT));
            viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.name.setText(item.user.displayName);
        // The cast truncates to whole metres for the text, e.g. 152.8 becomes 152.
        viewHolder.distance.setText(FormatUtils.formatDistance((long) item.dist));
        // Whole metres, as the range is: the farthest user gets the last colour.
        viewHolder.distance.setTextColor(FormatUtils.formatColor(this.mColors, (int) item.dist, this.mRangeMax));
        // Requested on every bind, so a recycled row gets this user's avatar and not the previous
        // one's.
        Picasso.with(this.mContext).load(item.user.avatarUrl).placeholder(R.drawable.avatar_background)
                .transform(new CircleTransformation()).into(viewHolder.avatar);
        return convertView;
    }

    /** A view holder for the list item */
    private static class ViewHolder {
        private ImageView avatar;
        private TextView name;
        private TextView distance;
    }
}
