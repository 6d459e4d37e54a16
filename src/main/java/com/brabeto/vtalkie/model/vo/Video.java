/*
 * Describes one video clip and passes it as a Parcelable, including when it is nested inside
 * Message; the clip data is its author, length, timestamp, thumbnail and file. fromLocalVideo
 * turns a locally stored SyncVideo into this form. The parcel read and write must keep the same
 * six-field order.
 */
package com.brabeto.vtalkie.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.brabeto.vtalkie.model.db.SyncVideo;

public class Video implements Parcelable {

    public int id;
    public int authorId;
    public int length;
    public int timestamp;
    public String thumb;
    public String file;

    public Video() {
    }

    public Video(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Copies duration, time, thumb and file from the stored record and takes the id from the
     * author. id is set to 0 rather than taken from the record. Neither argument may be null.
     */
    public static Video fromLocalVideo(SyncVideo syncVideo, User author) {
        Video video = new Video();
        video.id = 0;
        video.authorId = author.id;
        video.length = syncVideo.duration;
        video.timestamp = syncVideo.time;
        video.thumb = syncVideo.thumb;
        video.file = syncVideo.file;
        return video;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }

        @Override
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }
    };

    /**
     * Four ints, then two strings, exactly as writeToParcel writes them.
     */
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        authorId = in.readInt();
        length = in.readInt();
        timestamp = in.readInt();
        thumb = in.readString();
        file = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(authorId);
        dest.writeInt(length);
        dest.writeInt(timestamp);
        dest.writeString(thumb);
        dest.writeString(file);
    }

    /**
     * Lists every field, for logging.
     */
    @Override
    public String toString() {
        return "Video{" +
                "id=" + id +
                ", authorId=" + authorId +
                ", length=" + length +
                ", timestamp=" + timestamp +
                ", thumb='" + thumb + '\'' +
                ", file='" + file + '\'' +
                '}';
    }
}
