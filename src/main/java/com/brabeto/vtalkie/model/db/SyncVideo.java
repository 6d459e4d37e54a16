/*
 * Persists video records through ActiveAndroid in the SyncVideos table, each tied to a chat id and
 * holding paths to a video file and its thumbnail. Static queries return every row, the rows of
 * one chat, or one row by time; instance methods convert the send time between stored seconds and
 * milliseconds and delete a record together with its files.
 */
package com.brabeto.vtalkie.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.File;
import java.util.List;

@Table(name = "SyncVideos")
public class SyncVideo extends Model {

    private static final boolean DEBUG = false;

    private static final String TAG = SyncVideo.class.getSimpleName();

    @Column(name = "chat_id")
    public String chatId;

    @Column(name = "time")
    public int time;

    @Column(name = "time_send")
    public int timeSend;

    @Column(name = "thumb")
    public String thumb;

    @Column(name = "file")
    public String file;

    @Column(name = "duration")
    public int duration;

    @Column(name = "previous_id")
    public String previousId;

    public SyncVideo() {
    }

    public SyncVideo(String chatId, int time, String thumb, String file, int duration, String previousId) {
        this.chatId = chatId;
        this.time = time;
        this.thumb = thumb;
        this.file = file;
        this.duration = duration;
        this.previousId = previousId;
    }

    public static List<SyncVideo> getAll() {
        return new Select()
                .from(SyncVideo.class)
                .execute();
    }

    public static List<SyncVideo> getByChat(String chatId) {
        return new Select()
                .from(SyncVideo.class)
                .where("chat_id = ?", chatId)
                .execute();
    }

    /**
     * executeSingle yields one matching row, or null when no row has this time, so callers must
     * check for null; if several rows share a time, only one comes back.
     */
    public static SyncVideo getByTime(int time) {
        return new Select()
                .from(SyncVideo.class)
                .where("time = ?", time)
                .executeSingle();
    }

    public long getLastSendTime(){
        // The 1000L literal makes the product long, so a stored 3,000,000 seconds becomes
        // 3,000,000,000 milliseconds without overflowing int.
        return timeSend * 1000L;
    }

    public void remove() {
        // Both files are deleted before the row and their boolean results are ignored, so the row
        // goes even when a file is missing; a null file or thumb makes the File constructor throw
        // before anything is deleted.
        File fileV = new File(file);
        File fileT = new File(thumb);
        fileV.delete();
        fileT.delete();

        delete();
    }

    // stores the send time in seconds
    public void updateSendTime(long time){
        // Integer division drops the sub-second part, so 1,699 ms is stored as 1 and
        // getLastSendTime later returns 1,000; save() writes the change at once.
        this.timeSend = (int) (time / 1000L);
        save();
    }
}
