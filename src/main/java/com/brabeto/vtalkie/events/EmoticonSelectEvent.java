/*
 * Carries the Emoticon a user picked, set once at construction and read back through getEmoticon.
 */
package com.brabeto.vtalkie.events;

import com.brabeto.vtalkie.model.emoticons.Emoticon;

/**
 * Emit intent for select emoticon
 */
public class EmoticonSelectEvent {

    private Emoticon mEmoticon;

    public EmoticonSelectEvent(Emoticon emoticon) {
        mEmoticon = emoticon;
    }

    public Emoticon getEmoticon() {
        return mEmoticon;
    }

}
