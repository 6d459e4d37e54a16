/*
 * Tells CameraView which camera to open and which preview size to use, sets up each MediaRecorder,
 * and owns the file each recording goes to. configureRecorderOutput creates a fresh file and keeps
 * it in mRecordOutput. After recording, the caller either takes the file with getRecordOutput or
 * discards it with disposeRecorderOutput. Whichever comes first empties the field, so the other
 * then finds nothing to do. mCameraId holds the camera choice, which is read through getCameraId.
 */
package com.brabeto.vtalkie.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The CameraHost of the conversation screen: the back or the front camera, video with sound in
 * the camera's 480p profile (its high one where there is none), and each recording in a new file
 * in the app's files dir, kept until it is handed over by getRecordOutput or disposed.
 */
public class SimpleCameraHost implements CameraHost {

    private static final String TAG = SimpleCameraHost.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * How far a preview size's aspect ratio may stray from the view's and still count as a match.
     */
    private static final double ASPECT_TOLERANCE = 0.1;

    private final Context mContext;
    /**
     * One profile is made and returned on every getDeviceProfile call.
     */
    private final DeviceProfile mDeviceProfile = new DeviceProfile();

    private int mCameraId;
    /**
     * The pending recording's file, or null when none is pending. configureRecorderOutput sets it,
     * and getRecordOutput or disposeRecorderOutput clears it.
     */
    private File mRecordOutput;

    public SimpleCameraHost(Context context) {
        mContext = context;
        // The back camera unless useFrontCamera says otherwise; the first camera if none faces
        // back.
        mCameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 0);
    }

    /**
     * Chooses the camera CameraView opens next. Without a camera facing that way the choice stays
     * as it was.
     */
    public void useFrontCamera(boolean front) {
        mCameraId = findCamera(front ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK, mCameraId);
    }

    /**
     * The file of the recording just made, handed over once: the host forgets it, so that neither
     * a later disposeRecorderOutput deletes it nor a second call sends it again. Null when there is
     * none, e.g. after disposeRecorderOutput.
     */
    public File getRecordOutput() {
        File output = mRecordOutput;
        mRecordOutput = null;
        return output;
    }

    /**
     * Returns the lowest id facing that way; with camera 0 facing back and 1 facing front, asking
     * for FRONT gives 1. The single CameraInfo is refilled for each id.
     */
    private int findCamera(int facing, int fallback) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // On a device with no cameras the loop never runs and the fallback comes back as given.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return fallback;
    }

    @Override
    public int getCameraId() {
        return mCameraId;
    }

    @Override
    public DeviceProfile getDeviceProfile() {
        return mDeviceProfile;
    }

    @Override
    public boolean mirrorFFC() {
        return false;
    }

    @Override
    public void handleException(Exception e) {
        // The failure is only logged. It is neither shown nor rethrown.
        Log.e(TAG, "Camera failure", e);
    }

    /**
     * Pictures are not taken here: nothing calls CameraView.takePicture.
     */
    @Override
    public void saveImage(byte[] image) {
    }

    @Override
    public void saveImage(Bitmap image) {
    }

    @Override
    public Camera.Size getPictureSize(Camera.Parameters parameters) {
        return null;
    }

    /**
     * The preview is zoomed to fill the view, so the size whose aspect ratio is nearest the view's
     * (as the camera sees it: turned at 90 and 270) wins; among sizes that match, the smallest one
     * still as large as the view, else the largest.
     */
    @Override
    public Camera.Size getPreviewSize(int displayOrientation, int width, int height,
                                      Camera.Parameters parameters, int cameraId) {
        int targetWidth = width;
        int targetHeight = height;
        // The view is measured along screen axes while preview sizes are along sensor axes, so a
        // portrait rotation swaps them. A 1080x1920 view at 90 degrees targets 1920x1080, a ratio
        // of 1.778.
        if (displayOrientation == 90 || displayOrientation == 270) {
            targetWidth = height;
            targetHeight = width;
        }
        double targetRatio = (double) targetWidth / targetHeight;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        // The first pass finds the smallest ratio gap any size has. The window below is therefore
        // measured from the best size available, not from the view's exact ratio.
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            bestDiff = Math.min(bestDiff, Math.abs((double) size.width / size.height - targetRatio));
        }

        Camera.Size covering = null;
        Camera.Size largest = null;
        for (Camera.Size size : sizes) {
            // A size passes if its gap is within ASPECT_TOLERANCE of the best gap. For a 1.778
            // target with 1920x1080, 1280x720 and 640x480 on offer, the best gap is 0, and 640x480
            // (1.333, 0.444 off) is skipped.
            if (Math.abs((double) size.width / size.height - targetRatio) > bestDiff + ASPECT_TOLERANCE) {
                continue;
            }
            int area = size.width * size.height;
            if (largest == null || area > largest.width * largest.height) {
                largest = size;
            }
            // The smallest size that covers both target sides wins here. For a 1920x1080 target,
            // 1920x1080 qualifies and 1280x720 does not.
            if (size.width >= targetWidth && size.height >= targetHeight
                    && (covering == null || area < covering.width * covering.height)) {
                covering = size;
            }
        }
        // When no matching size is large enough, e.g. for a 2560x1440 target, the largest matching
        // one is returned. The best-gap size always passes, so the result is null only when the
        // camera lists no sizes.
        return covering != null ? covering : largest;
    }

    @Override
    public Camera.ShutterCallback getShutterCallback() {
        return null;
    }

    @Override
    public void configureRecorderOutput(int cameraId, MediaRecorder recorder) {
        try {
            // createTempFile puts a unique part between "video" and ".mp4", so each recording gets
            // its own file in the app's private files dir and earlier files are left alone.
            mRecordOutput = File.createTempFile("video", ".mp4", mContext.getFilesDir());
        } catch (IOException e) {
            // record() treats this like any other setup failure.
            throw new IllegalStateException("Can't create the record output file", e);
        }
        // This is reached only once the file exists; if creation fails, the exception ends setup
        // before the recorder gets a path.
        recorder.setOutputFile(mRecordOutput.getAbsolutePath());
    }

    @Override
    public void disposeRecorderOutput() {
        // This is also a no-op when called twice, or when no output was configured.
        if (mRecordOutput != null) {
            // A file that can't be deleted is only left behind.
            mRecordOutput.delete();
            mRecordOutput = null;
        }
    }

    @Override
    public void configureRecorderAudioSource(int cameraId, MediaRecorder recorder) {
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
    }

    @Override
    public void configureRecorderVideoSource(int cameraId, MediaRecorder recorder) {
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
    }

    @Override
    public void configureRecorderProfile(int cameraId, MediaRecorder recorder) {
        // Qualities are looked up per camera, since each camera lists its own; a front camera
        // without 480P records at its HIGH profile.
        int quality = CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)
                ? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_HIGH;
        // setProfile sets the format, codecs, bit rates and frame size in one step. MediaRecorder
        // needs the audio and video sources already set when it is called.
        recorder.setProfile(CamcorderProfile.get(cameraId, quality));
    }

    @Override
    public Camera.Parameters adjustPictureParameters(Camera.Parameters parameters) {
        // The camera's parameters are returned untouched.
        return parameters;
    }

    @Override
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        return parameters;
    }
}
