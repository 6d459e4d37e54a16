/*
 * Feeds a grid with emoticons from the caller's list. The count and the items come straight from
 * that list, and each cell's id is its position. Cell views are reused, with their ImageView
 * cached in the view tag, so binding a position only swaps the drawable.
 */
package com.brabeto.vtalkie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.emoticons.Emoticon;

import java.util.ArrayList;

/**
 * Adapter for a grid of emoticons. Each cell shows the emoticon's preview drawable.
 */
public class EmoticonsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * This is the caller's list itself, not a copy, so the caller's later changes reach the grid.
     */
    private ArrayList<Emoticon> mEmoticons;

    public EmoticonsAdapter(Context context, ArrayList<Emoticon> emoticons) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mEmoticons = emoticons;
    }

    @Override
    public int getCount() {
        return this.mEmoticons.size();
    }

    @Override
    public Emoticon getItem(int position) {
        return this.mEmoticons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView preview;
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.item_emoticon, parent, false);
            preview = (ImageView) convertView.findViewById(R.id.emoticon);
            // The tag holds the ImageView itself, so a recycled cell skips findViewById and the
            // else branch can cast the tag straight back.
            convertView.setTag(preview);
        } else {
            preview = (ImageView) convertView.getTag();
        }
        // This is set on every call, new or recycled, so a reused cell never keeps the previous
        // emoticon.
        preview.setImageResource(getItem(position).getPreviewId());
        return convertView;
    }
}
