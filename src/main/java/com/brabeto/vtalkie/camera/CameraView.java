/*
 * Shows a camera preview in a TextureView child and records video or takes pictures with the
 * legacy Camera API. onResume adds the texture view and opens the camera. TexturePreview's surface
 * callbacks then attach the camera, size and start the preview, and release the camera when the
 * surface goes. A record call made before the preview runs is postponed and started by
 * initPreview. A CountDownTimer drives the progress bar and stops the recording when its duration
 * ends. Display and output rotation come from the display rotation, or from the device sensor
 * while the activity orientation is locked.
 */
package com.brabeto.vtalkie.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.brabeto.vtalkie.ui.widget.StripProgressBar;
import com.brabeto.vtalkie.utils.CameraUtils;

import java.io.IOException;

public class CameraView extends ViewGroup implements Camera.PictureCallback {

    private static final String TAG = CameraView.class.getSimpleName();
    private final static boolean DEBUG = false;

    private OnOrientationChange mOnOrientationChange;

    private Camera.Parameters mPreviewParams;
    private MediaRecorder mRecorder;
    private CountDownTimer mCounter;
    private StripProgressBar mProgressBar;

    private CameraListener mCameraListener;
    private CameraHost mCameraHost;

    private int mCameraId;
    /**
     * -1 until setCameraDisplayOrientation sets it, then one of 0, 90, 180 or 270.
     * mOutputOrientation can also be changed later by the sensor listener.
     */
    private int mDisplayOrientation = -1;
    private int mOutputOrientation = -1;
    private Camera mCamera;

    private Camera.Size mPreviewSize;

    /**
     * True only between startPreview and stopPreview or takePicture. Both record and takePicture
     * check it.
     */
    private boolean inPreview;
    /**
     * Set when record is called before the preview runs; initPreview then starts the recording.
     */
    private boolean mRecordPostponed;
    private boolean mNeedBitmap;
    private boolean mNeedByteArray;

    /**
     * Milliseconds elapsed as of the timer's last tick, reset to 0 when each recording starts.
     * mRecordingTimeMin is the minimum length, also in ms.
     */
    private int mRecordingTime;
    private int mRecordingTimeMin;

    private TexturePreview mPreviewStrategy;

    public CameraView(Context context) {
        super(context);
        mCameraId = -1;
        mOnOrientationChange = new OnOrientationChange(context);
        setCameraListener(null);
    }

    Activity getActivity() {
        return (Activity) getContext();
    }

    /**
     * Rounds a sensor angle to the nearest multiple of 90, then adds it to the camera's mounting
     * angle, or subtracts it for the front camera. Example: 100 rounds to 90. A back camera
     * mounted at 90 gives 180, and a front camera at 270 gives 180.
     */
    private int getCameraPictureRotation(int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);

        orientation = (orientation + 45) / 90 * 90;

        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - orientation + 360) % 360;
        }

        return (info.orientation + orientation) % 360;
    }

    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    public CameraHost getHost() {
        return mCameraHost;
    }

    public int getRecordingTime() {
        return mRecordingTime;
    }

    /**
     * Expects onMeasure to have set mPreviewSize and previewCreated to have attached the camera.
     * Scales the texture to the available area, sets the preview size through the host's
     * adjustments, then starts the preview and any postponed recording.
     */
    public void initPreview(int width, int height) {
        scalePreview(width, height, mPreviewSize.width, mPreviewSize.height,
                mPreviewStrategy.getTextureView());

        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

        requestLayout();

        mCamera.setParameters(getHost().adjustPreviewParameters(parameters));
        mCamera.startPreview();
        setPreview(true);

        if (isRecordPostponed()) {
            record();
        }
    }

    private boolean isPreview() {
        return inPreview;
    }

    public boolean isRecording() {
        // The non-null recorder is the only recording flag; releaseRecorder and stopRecording
        // clear it.
        return mRecorder != null;
    }

    private boolean isRecordPostponed() {
        return mRecordPostponed;
    }

    private boolean isVideoShort() {
        // A recording that exactly equals the minimum also counts as short, e.g. 1000 of 1000 ms.
        return mRecordingTime <= mRecordingTimeMin;
    }

    /**
     * Locking hands output rotation to the sensor listener, and unlocking stops that listener.
     * Either way both rotations are recomputed for the new mode.
     */
    public void lockToLandscape(boolean enable) {
        if (enable) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            mOnOrientationChange.enable();
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mOnOrientationChange.disable();
        }

        // Must run after the requested orientation changes, since setCameraDisplayOrientation
        // branches on it.
        setCameraDisplayOrientation(mCameraId, mCamera);
    }

    private void postponeRecord() {
        mRecordPostponed = true;
    }

    /**
     * Gives the camera the texture that onSurfaceTextureAvailable stored just before. IO failures
     * go to the host instead of propagating.
     */
    void previewCreated() {
        try {
            mPreviewStrategy.attach(mCamera);
        } catch (IOException e) {
            getHost().handleException(e);
        }
    }

    /**
     * Stops the preview before releasing the camera. Clearing mPreviewSize makes the next
     * onMeasure ask the host again.
     */
    void previewDestroyed() {
        if (mCamera != null) {
            previewStopped();
            mCamera.release();
            mCamera = null;
        }

        mPreviewSize = null;
    }

    /**
     * Runs on surface size changes. The preview is stopped first so initPreview can set the new
     * size and start it again.
     */
    void previewReset(int width, int height) {
        previewStopped();
        initPreview(width, height);
    }

    private void previewStopped() {
        if (isPreview()) {
            mCamera.stopPreview();
            setPreview(false);
        }
    }

    /**
     * Without a running preview this only flags the request. Otherwise the camera is unlocked for
     * the recorder, and the host configures the recorder with sources before profile and output,
     * as MediaRecorder requires.
     */
    public void record() {
        if (!isPreview()) {
            postponeRecord();
        } else {
            try {
                resetRecordPostpone();
                mRecordingTime = 0;
                mCamera.unlock();

                mRecorder = new MediaRecorder();
                mRecorder.setCamera(mCamera);
                getHost().configureRecorderAudioSource(mCameraId, mRecorder);
                getHost().configureRecorderVideoSource(mCameraId, mRecorder);
                getHost().configureRecorderProfile(mCameraId, mRecorder);
                getHost().configureRecorderOutput(mCameraId, mRecorder);
                // The rotation comes from setCameraDisplayOrientation or the sensor listener, as
                // of the moment recording starts.
                mRecorder.setOrientationHint(mOutputOrientation);
                // Only checks the platform level: below Jelly Bean it throws into the catch below.
                mPreviewStrategy.attach(mRecorder);
                mRecorder.prepare();
                mRecorder.start();
                // The timer starts only after the recorder started, so a failed setup leaves it
                // idle.
                mCounter.start();
            } catch (Exception e) {
                releaseRecorder();
                getHost().disposeRecorderOutput();
                mCamera.lock();
                mCameraListener.onRecordException(e);
            }
        }
    }

    /**
     * Clears the field before reset and release, so isRecording is already false even if either of
     * them throws.
     */
    private void releaseRecorder() {
        if (mRecorder != null) {
            MediaRecorder r = mRecorder;
            mRecorder = null;

            r.reset();
            r.release();
        }
    }

    private void resetRecordPostpone() {
        mRecordPostponed = false;
    }

    /**
     * At a display orientation of 90 or 270, width and height swap before the zoom matrix is
     * built. Example: a 1280x720 camera size at 90 becomes a 720x1280 preview fitted to the
     * available area.
     */
    private void scalePreview(int availableWidth, int availableHeight, int cameraWidth, int cameraHeight,
                              View preview) {
        int previewWidth;
        int previewHeight;

        if (getDisplayOrientation() == 90 || getDisplayOrientation() == 270) {
            previewWidth = cameraHeight;
            previewHeight = cameraWidth;
        } else {
            previewWidth = cameraWidth;
            previewHeight = cameraHeight;
        }

        TextureView textureView = (TextureView) preview;
        textureView.setTransform(CameraUtils.getTextureZoomMatrix(availableWidth, availableHeight,
                previewWidth, previewHeight));
    }

    /**
     * Example: a front camera mounted at 270 with display rotation 0 gives 270, mirrored to
     * (360-270)%360 = 90. A back camera mounted at 90 gives (90-0+360)%360 = 90.
     */
    private void setCameraDisplayOrientation(int cameraId, Camera camera) {
        CameraInfo info = new CameraInfo();
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        DisplayMetrics dm = new DisplayMetrics();

        Camera.getCameraInfo(cameraId, info);
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            mDisplayOrientation = (info.orientation + degrees) % 360;
            mDisplayOrientation = (360 - mDisplayOrientation) % 360;
        } else {
            mDisplayOrientation = (info.orientation - degrees + 360) % 360;
        }

        // A running preview is stopped around setDisplayOrientation and restarted after it.
        boolean wasInPreview = isPreview();

        if (isPreview()) {
            camera.stopPreview();
            setPreview(false);
        }

        camera.setDisplayOrientation(mDisplayOrientation);

        if (wasInPreview) {
            camera.startPreview();
            setPreview(true);
        }

        // When the activity orientation is locked, output rotation follows the device, which starts
        // turned against the display's degrees (display 90 is device 270). Otherwise it follows
        // the display, mirrored back for the front camera, so display 90 gives 270.
        if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            // Example: display rotation 90 becomes device angle 270, so a back camera mounted at
            // 90 gets (90+270)%360 = 0.
            mOutputOrientation = getCameraPictureRotation((360 - degrees) % 360);
        } else if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            mOutputOrientation = (360 - mDisplayOrientation) % 360;
        } else {
            mOutputOrientation = mDisplayOrientation;
        }

        // The result also becomes the JPEG rotation for every picture taken after this.
        Camera.Parameters params = camera.getParameters();
        params.setRotation(mOutputOrientation);
        camera.setParameters(params);
    }

    /**
     * A null listener is replaced by one that ignores every callback, so the rest of the class
     * calls mCameraListener without null checks.
     */
    public void setCameraListener(CameraListener listener) {
        if (listener != null) {
            this.mCameraListener = listener;
        } else {
            this.mCameraListener = new CameraListener() {
                @Override
                public void onRecordException(Exception e) {
                }

                @Override
                public void onRecordTimeout(Exception e) {
                }

                @Override
                public void onRecordShort(int recordTime, int recordMinTime) {
                }
            };
        }
    }

    /**
     * Must be called before record, which starts mCounter. Times are in milliseconds, but the bar
     * gets seconds: duration 10000 and min 1000 give a max of 10.0 and a hot mark of 1.0.
     */
    public void setCounter(StripProgressBar progressBar, final int duration, final int min) {
        mProgressBar = progressBar;
        mProgressBar.setHotProgress(min * 0.001);
        mProgressBar.setMax(duration * 0.001);
        mRecordingTime = 0;
        mRecordingTimeMin = min;
        mCounter = new CountDownTimer(duration, 20) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed time is the duration minus the time left. It updates only every 20 ms
                // tick, so stopRecording judges a video by the last tick's value.
                mRecordingTime = (int) (duration - millisUntilFinished);
                mProgressBar.setProgress(mRecordingTime * 0.001);
            }

            @Override
            public void onFinish() {
                onRecordingTimeout();
            }
        };
    }

    /**
     * Must come before onResume and measuring, which use both the host and the preview strategy.
     * Each call creates a new TextureView.
     */
    public void setHost(CameraHost host) {
        mCameraHost = host;
        mPreviewStrategy = new TexturePreview(this);
    }

    private void setPreview(boolean b) {
        inPreview = b;
    }

    /**
     * Opens the host's camera only when none is open, so a repeated onResume keeps the current
     * camera.
     */
    private void setupCamera() {
        if (mCamera == null) {
            mCameraId = getHost().getCameraId();
            mCamera = Camera.open(mCameraId);
            // A locked activity orientation doesn't follow the device, so the sensor listener has
            // to supply the output rotation.
            if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                mOnOrientationChange.enable();
            }
            setCameraDisplayOrientation(mCameraId, mCamera);
        }

    }

    /**
     * The field is cleared and the timer cancelled before stop. Short videos are judged by the
     * last tick. Reconnect takes the camera back from the recorder. A RuntimeException from stop
     * discards the output and is thrown on, so the caller knows the video is lost.
     */
    public void stopRecording() throws Exception {
        // Also cancels a postponed record, so stopping before the preview starts prevents the
        // later start.
        resetRecordPostpone();
        if (mRecorder != null) {
            MediaRecorder r = mRecorder;
            mRecorder = null;
            mCounter.cancel();

            try {
                r.stop();
                r.reset();
                r.release();

                if (isVideoShort()) {
                    getHost().disposeRecorderOutput();
                    mCameraListener.onRecordShort(mRecordingTime, mRecordingTimeMin);

                }

            } catch (RuntimeException e) {
                r.reset();
                r.release();
                getHost().disposeRecorderOutput();
                throw e;
            } finally {
                mCamera.reconnect();
            }
        }
    }

    /**
     * Pausing releases the camera and clears mPreviewSize. Resuming then opens whatever id the
     * host now returns and measures again.
     */
    public void swapCamera() {
        onPause();
        onResume();
    }

    /**
     * Ignored without a running preview. The preview parameters are kept so onPictureTaken can
     * restore them. Until then the preview counts as stopped, so a second picture is ignored and a
     * record call is only postponed.
     */
    public void takePicture(boolean needBitmap, boolean needByteArray) {
        if (isPreview()) {
            mNeedBitmap = needBitmap;
            mNeedByteArray = needByteArray;
            mPreviewParams = mCamera.getParameters();
            Camera.Parameters pictureParams = mCamera.getParameters();
            Camera.Size pictureSize = getHost().getPictureSize(pictureParams);
            pictureParams.setPictureSize(pictureSize.width, pictureSize.height);
            pictureParams.setPictureFormat(PixelFormat.JPEG);

            mCamera.setParameters(getHost().adjustPictureParameters(pictureParams));
            mCamera.takePicture(getHost().getShutterCallback(), null, this);
            setPreview(false);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the first child, the texture view, is laid out, filling the whole view; its
        // transform does the scaling.
        if (changed && getChildCount() > 0) {
            final View child = getChildAt(0);

            final int width = r - l;
            final int height = b - t;

            child.layout(0, 0, width, height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The preview size is chosen once per opened camera, on the first measure with a camera;
        // previewDestroyed clears it.
        if (mPreviewSize == null && mCamera != null) {
            mPreviewSize = getHost().getPreviewSize(getDisplayOrientation(), width, height,
                    mCamera.getParameters(), mCameraId);
        }
    }

    public void onPause() {
        // A recording can't outlive the camera released below: it is dropped with its output, and
        // the next press records anew.
        if (isRecording()) {
            mCounter.cancel();
            releaseRecorder();
            getHost().disposeRecorderOutput();
        }
        // The orientation listener stops while paused; setupCamera enables it again if locked.
        mOnOrientationChange.disable();
        // Removing the texture view may fire onSurfaceTextureDestroyed and call previewDestroyed
        // again. With mCamera already null, that second call only clears mPreviewSize.
        previewDestroyed();
        removeView(mPreviewStrategy.getTextureView());
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Restores the saved preview parameters and hands the JPEG bytes to an ImageCleanupTask
        // started here, then restarts the preview.
        camera.setParameters(mPreviewParams);
        new ImageCleanupTask(data, mCameraId, getHost(), getContext().getCacheDir(), mNeedBitmap, mNeedByteArray).start();
        camera.startPreview();
        setPreview(true);
    }

    /**
     * Runs when the timer expires. It passes the stopping exception to onRecordTimeout, or null if
     * stopping succeeded.
     */
    private void onRecordingTimeout() {
        try {
            stopRecording();
            mCameraListener.onRecordTimeout(null);
        } catch (Exception e) {
            mCameraListener.onRecordTimeout(e);
        }
    }

    /**
     * The texture view is added before the camera opens; its surface callback then attaches and
     * starts the preview.
     */
    public void onResume() {
        addView(mPreviewStrategy.getTextureView());
        setupCamera();
    }

    /**
     * Starts disabled and is enabled only while the activity orientation is locked.
     */
    private class OnOrientationChange extends OrientationEventListener {

        public OnOrientationChange(Context context) {
            super(context);
            disable();
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Sensor events after the camera is released are ignored. Parameters are rewritten
            // only when the rounded rotation changes, so moving from 100 to 120 degrees changes
            // nothing.
            if (mCamera != null) {
                int newOutputOrientation = getCameraPictureRotation(orientation);

                if (newOutputOrientation != mOutputOrientation) {
                    mOutputOrientation = newOutputOrientation;

                    Camera.Parameters params = mCamera.getParameters();

                    params.setRotation(mOutputOrientation);
                    mCamera.setParameters(params);
                }
            }
        }
    }

}
