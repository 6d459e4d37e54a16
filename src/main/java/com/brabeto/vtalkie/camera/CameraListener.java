/*
 * Callbacks CameraView uses to report recording failures, timeouts and too-short videos.
 */
package com.brabeto.vtalkie.camera;

public interface CameraListener {

    void onRecordException(Exception e);

    void onRecordTimeout(Exception e);

    void onRecordShort(int recordTime, int recordMinTime);

}
