/*
 * A Thread that, once started, hands the picture bytes to the host.
 */
package com.brabeto.vtalkie.camera;

import java.io.File;

/**
 * Hands a taken picture to the host's saveImage off the UI thread.
 */
class ImageCleanupTask extends Thread {

    private final byte[] mData;
    private final CameraHost mHost;

    ImageCleanupTask(byte[] data, int cameraId, CameraHost host, File cacheDir, boolean needBitmap,
                     boolean needByteArray) {
        mData = data;
        mHost = host;
    }

    @Override
    public void run() {
        // This runs on this thread, so a slow saveImage does not hold up the caller.
        mHost.saveImage(mData);
    }
}
