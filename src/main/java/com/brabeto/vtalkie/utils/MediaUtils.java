/*
 * File helpers for media: saving a bitmap as a JPEG in app-private storage, and reading a video's
 * duration from its metadata. Both release what they open in finally blocks, so a failing compress
 * or metadata read still closes the stream or the retriever.
 */
package com.brabeto.vtalkie.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaUtils {

    private static final String TAG = MediaUtils.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final int JPEG_QUALITY = 90;

    /**
     * Writes the bitmap as a JPEG under a new unique name in the app's files dir, where it stays
     * until its owner deletes it.
     */
    public static File saveImageToFile(Context context, Bitmap image) throws IOException {
        // createTempFile inserts a unique middle part between the image prefix and the .jpg
        // suffix, inside the app-private files dir.
        File file = File.createTempFile("image", ".jpg", context.getFilesDir());
        FileOutputStream out = new FileOutputStream(file);
        try {
            image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * Duration of the video file in milliseconds, 0 when its metadata has none.
     */
    public static int getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata value is text; text that is not a number makes parseInt throw a
            // NumberFormatException.
            return duration != null ? Integer.parseInt(duration) : 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
