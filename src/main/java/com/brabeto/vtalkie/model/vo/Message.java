/*
 * Represents one chat message of type text, video or status, and passes between components as a
 * Parcelable. fromText builds a text message locally. The parcel methods copy every field and nest
 * Video through its own parcel code, so reads must mirror writes field for field.
 */
package com.brabeto.vtalkie.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class Message implements Parcelable {

    public static final String TEXT = "text";
    public static final String VIDEO = "video";
    public static final String STATUS = "status";

    public String id;
    public int sender;
    public String type;
    public String displayName;
    public String sharingUrl;
    public boolean fresh;
    public int timestamp;

    public String text;
    public int length;
    public Video video;

    public String action;
    public int actor;

    public Message() {
    }

    public Message(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Builds a text message from the given sender, copying its id and displayName, so sender must
     * not be null. id stays null, and sharingUrl, length, video, action and actor keep their
     * defaults.
     */
    public static Message fromText(String text, User sender) {
        Message message = new Message();
        message.id = null;
        message.sender = sender.id;
        message.type = Message.TEXT;
        message.displayName = sender.displayName;
        message.fresh = true;
        // Whole seconds since the epoch: 1700000000123 ms becomes 1700000000, which still fits in
        // an int.
        long seconds = Calendar.getInstance().getTimeInMillis() / 1000;
        message.timestamp = (int) seconds;
        message.text = text;
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Must read in exactly writeToParcel's order: three strings after the id and sender, then the
     * fresh byte, and so on.
     */
    private void readFromParcel(Parcel in) {
        id = in.readString();
        sender = in.readInt();
        type = in.readString();
        displayName = in.readString();
        sharingUrl = in.readString();
        fresh = in.readByte() == 0x01;
        timestamp = in.readInt();
        text = in.readString();
        length = in.readInt();
        // video may be null; writeParcelable records the null, and this read returns it.
        video = in.readParcelable(Video.class.getClassLoader());
        action = in.readString();
        actor = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(sender);
        dest.writeString(type);
        dest.writeString(displayName);
        dest.writeString(sharingUrl);
        dest.writeByte((byte) (fresh ? 0x01 : 0x00));
        dest.writeInt(timestamp);
        dest.writeString(text);
        dest.writeInt(length);
        dest.writeParcelable(video, flags);
        dest.writeString(action);
        dest.writeInt(actor);
    }
}
