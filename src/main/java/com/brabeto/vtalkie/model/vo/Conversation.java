/*
 * Holds one conversation with a companion user: message totals and a list of messages.
 */
package com.brabeto.vtalkie.model.vo;

import java.util.List;

public class Conversation {

    public int total;
    public int unread;

    public User companion;
    public List<Message> messages;

}
