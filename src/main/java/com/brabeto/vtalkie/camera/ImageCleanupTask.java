package com.brabeto.vtalkie.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Hands a taken picture to the host off the UI thread: decoded as a Bitmap when needBitmap, as
 * the JPEG bytes when needByteArray. The picture is left as the camera wrote it (rotation comes
 * from the camera parameters), so cameraId and cacheDir are not needed here.
 */
class ImageCleanupTask extends Thread {

    private final byte[] mData;
    private final CameraHost mHost;
    private final boolean mNeedBitmap;
    private final boolean mNeedByteArray;

    ImageCleanupTask(byte[] data, int cameraId, CameraHost host, File cacheDir, boolean needBitmap,
                     boolean needByteArray) {
        mData = data;
        mHost = host;
        mNeedBitmap = needBitmap;
        mNeedByteArray = needByteArray;
    }

    @Override
    public void run() {
        if (mNeedBitmap) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length);
            mHost.saveImage(bitmap);
        }
        if (mNeedByteArray) {
            mHost.saveImage(mData);
        }
    }
}
