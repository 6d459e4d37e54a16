/*
 * Lists the callbacks CameraView calls into: camera choice, preview and picture sizes, parameter
 * adjustments before preview and picture, image saving, error handling, and MediaRecorder setup.
 * CameraView.record calls the recorder methods in the order audio source, video source, profile,
 * output. It undoes them with disposeRecorderOutput when a recording fails, is too short or is
 * dropped.
 */
package com.brabeto.vtalkie.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;

public interface CameraHost {
    DeviceProfile getDeviceProfile();

    boolean mirrorFFC();

    void handleException(Exception e);

    void saveImage(byte[] image);

    void saveImage(Bitmap image);

    Camera.Size getPictureSize(Camera.Parameters parameters);

    Camera.Size getPreviewSize(int displayOrientation, int width, int height,
                               Camera.Parameters parameters, int cameraId);

    Camera.ShutterCallback getShutterCallback();

    void configureRecorderOutput(int cameraId, MediaRecorder recorder);

    void disposeRecorderOutput();

    void configureRecorderAudioSource(int cameraId, MediaRecorder recorder);

    void configureRecorderVideoSource(int cameraId, MediaRecorder recorder);

    void configureRecorderProfile(int cameraId, MediaRecorder recorder);

    Camera.Parameters adjustPictureParameters(Camera.Parameters parameters);

    Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);

    /**
     * Read once each time setupCamera opens a camera, so a new id takes effect only after the
     * camera is released.
     */
    int getCameraId();
}
