/*
 * Connects a TextureView's surface lifecycle to CameraView. When the surface becomes available,
 * the camera is attached and the preview started. A size change restarts the preview at the new
 * size, and destroying the surface releases the camera. The SurfaceTexture is kept so the camera
 * can be attached to it.
 */
package com.brabeto.vtalkie.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.TextureView;
import android.view.View;

import java.io.IOException;

class TexturePreview implements TextureView.SurfaceTextureListener {

    private final static boolean DEBUG = false;
    private final static String TAG = TexturePreview.class.getSimpleName();

    private TextureView mTextureView;
    private final CameraView mCameraView;
    private SurfaceTexture mSurfaceTexture;

    TexturePreview(CameraView cameraView) {
        this.mCameraView = cameraView;
        mTextureView = new TextureView(cameraView.getContext());
        mTextureView.setSurfaceTextureListener(this);
    }

    public void attach(Camera camera) throws IOException {
        // Uses the texture stored in onSurfaceTextureAvailable, so it must not run before that.
        camera.setPreviewTexture(mSurfaceTexture);
    }

    /**
     * Does nothing to the recorder; it only throws on platforms below Jelly Bean.
     */
    public void attach(MediaRecorder recorder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            throw new IllegalStateException(
                    "Cannot use TextureView with MediaRecorder");
        }
    }

    public View getTextureView() {
        return mTextureView;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurfaceTexture = surface;
        mCameraView.previewCreated();
        mCameraView.initPreview(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mCameraView.previewDestroyed();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mCameraView.previewReset(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        //Do nothing
    }

}
