/*
 * Wraps the MessageItem whose video should be shared; getItem returns the instance given to the
 * constructor.
 */
package com.brabeto.vtalkie.events;

import com.brabeto.vtalkie.adapter.MessagesAdapter;

/**
 * Emit intent for video sharing
 */
public class ShareVideoEvent {

    private MessagesAdapter.MessageItem mItem;

    public ShareVideoEvent(MessagesAdapter.MessageItem item) {
        mItem = item;
    }

    public MessagesAdapter.MessageItem getItem() {
        return mItem;
    }

}
