/*
 * Shows a grid of emoticons that a subclass supplies, and publishes an EmoticonSelectEvent when
 * one is tapped. onCreate builds the adapter from getEmoticons, and onCreateView inflates the
 * layout and finds the grid. onActivityCreated then joins the two, so it relies on the Fragment
 * lifecycle running these in that order.
 */
package com.brabeto.vtalkie.ui.emoticon;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.EmoticonsAdapter;
import com.brabeto.vtalkie.events.EmoticonSelectEvent;
import com.brabeto.vtalkie.events.EventDispatcher;
import com.brabeto.vtalkie.model.emoticons.Emoticon;

import java.util.ArrayList;

public abstract class BaseEmoticonFragment extends Fragment {

    private EmoticonsAdapter mAdapter;
    private GridView mGrid;

    /**
     * Subclasses may override this to handle taps differently; the default publishes the tapped
     * emoticon on the event bus.
     */
    protected AdapterView.OnItemClickListener getGridListener() {
        return new GridListener();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(getGridListener());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built once per fragment instance, from the list the subclass returns.
        mAdapter = new EmoticonsAdapter(getActivity(), getEmoticons());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_emoticons_page, container, false);
        mGrid = (GridView) view.findViewById(R.id.emoticons_grid);
        return view;
    }

    /**
     * Called only from onCreate, and the list goes to the adapter as returned.
     */
    protected abstract ArrayList<Emoticon> getEmoticons();

    private class GridListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The item is taken from the AdapterView rather than from the list, so the cast
            // requires the adapter to return Emoticon objects.
            final Emoticon emoticon = (Emoticon) parent.getItemAtPosition(position);
            EventDispatcher.dispatch(new EmoticonSelectEvent(emoticon));
        }
    }
}
