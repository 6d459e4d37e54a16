/*
 * Camera helpers: a check that the device has a camera, and the transform that lets a TextureView
 * show camera frames zoomed to fill it without distortion.
 */
package com.brabeto.vtalkie.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;

public class CameraUtils {

    private static final String TAG = CameraUtils.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * True when the device has a camera.
     */
    public static boolean checkCameraHardware(Context context) {
        // Only the system feature flag is checked; no camera is opened.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * A TextureView stretches its content to the view. The returned transform undoes the stretch
     * and scales the content, keeping its aspect ratio, until it fills the whole view; the parts
     * that overflow are cropped evenly on both sides. For example, a 1000x1000 view with 720x1280
     * content gives a 1000x1777 picture, scaled 1.0 x 1.777 about the view centre.
     */
    public static Matrix getTextureZoomMatrix(int viewWidth, int viewHeight, int contentWidth, int contentHeight) {
        Rect scaled = GeomUtils.getScaledSize(GeomUtils.ScaleMode.ZOOM, viewWidth, viewHeight,
                contentWidth, contentHeight);

        Matrix matrix = new Matrix();
        // The factors are relative to the view size, because the TextureView already shows the
        // content at view size. The centre pivot keeps the middle of the picture fixed.
        matrix.setScale((float) scaled.width() / viewWidth, (float) scaled.height() / viewHeight,
                viewWidth / 2f, viewHeight / 2f);
        return matrix;
    }
}
