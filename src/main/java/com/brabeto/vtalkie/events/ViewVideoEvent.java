/*
 * Wraps, in a final field, the MessageItem whose video should be viewed; getItem returns the
 * constructor's argument.
 */
package com.brabeto.vtalkie.events;

import com.brabeto.vtalkie.adapter.MessagesAdapter;

/**
 * Emit intent for view video
 */
public class ViewVideoEvent {

    private final MessagesAdapter.MessageItem mItem;

    public ViewVideoEvent(MessagesAdapter.MessageItem item) {
        mItem = item;
    }

    public MessagesAdapter.MessageItem getItem() {
        return mItem;
    }
}
