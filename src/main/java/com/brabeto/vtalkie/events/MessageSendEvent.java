/*
 * Carries a message type string; Invalidation reacts by flagging MESSAGES.
 */
package com.brabeto.vtalkie.events;

public class MessageSendEvent {

    private final String mType;


    public MessageSendEvent(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }
}
