/*
 * Carries one chat's summary, its members and its latest message between Android components as a
 * Parcelable. writeToParcel and the private readFromParcel must handle the same fields in the same
 * order. users and lastMessage are nested through User.CREATOR and Message's class loader, so
 * those classes' own parcel code runs inside this one.
 */
package com.brabeto.vtalkie.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Chat implements Parcelable {

    public String id;
    public String title;
    public int ownerId;
    public boolean isPrivate;
    public int messagesCount;
    public int messagesNew;

    public String updated;
    public List<User> users = new ArrayList<>();
    public Message lastMessage;

    public Chat() {
    }

    /**
     * Rebuilds a chat written by writeToParcel. The users field initializer has already made an
     * empty list here, which readTypedList then fills.
     */
    public Chat(Parcel in) {
        this();
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Chat> CREATOR = new Parcelable.Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel source) {
            return new Chat(source);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };

    private void readFromParcel(Parcel in) {
        id = in.readString();
        title = in.readString();
        ownerId = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false.
        isPrivate = in.readByte() == 0x01;
        messagesCount = in.readInt();
        messagesNew = in.readInt();
        updated = in.readString();
        in.readTypedList(users, User.CREATOR);
        lastMessage = in.readParcelable(Message.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeInt(ownerId);
        dest.writeByte((byte) (isPrivate ? 0x01 : 0x00));
        dest.writeInt(messagesCount);
        dest.writeInt(messagesNew);
        dest.writeString(updated);
        dest.writeTypedList(users);
        dest.writeParcelable(lastMessage, flags);
    }
}
