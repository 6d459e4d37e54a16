/*
 * Describes one user profile, with counters, online state and friendStatus, and passes it between
 * components as a Parcelable. Chat nests lists of users through CREATOR. The Parcel constructor
 * and writeToParcel must cover the same twelve fields in the same order, or every later field
 * shifts.
 */
package com.brabeto.vtalkie.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

    public static final int AVATAR_URL = 1;

    public int id;
    public String phone;
    public String username;
    public String displayName;
    public String name;
    public String surname;
    public String avatarUrl;
    public boolean online;
    public int friends;
    public int views;
    public int posts;
    public int friendStatus;

    public User() {
    }

    public User(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Read order mirrors writeToParcel: the int id first, then six strings, the online byte and
     * four ints.
     */
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        phone = in.readString();
        username = in.readString();
        displayName = in.readString();
        name = in.readString();
        surname = in.readString();
        avatarUrl = in.readString();
        // online is stored as one byte, 1 for true.
        online = in.readByte() == 0x01;
        friends = in.readInt();
        views = in.readInt();
        posts = in.readInt();
        friendStatus = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(phone);
        dest.writeString(username);
        dest.writeString(displayName);
        dest.writeString(name);
        dest.writeString(surname);
        dest.writeString(avatarUrl);
        dest.writeByte((byte) (online ? 0x01 : 0x00));
        dest.writeInt(friends);
        dest.writeInt(views);
        dest.writeInt(posts);
        dest.writeInt(friendStatus);
    }

    /**
     * Shows only username, so a user without one prints as null.
     */
    @Override
    public String toString() {
        return username;
    }
}
