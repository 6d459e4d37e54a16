package com.brabeto.vtalkie.utils;

import android.graphics.Rect;

public class GeomUtils {

    private static final String TAG = GeomUtils.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Resizing modes.
     */
    public enum ScaleMode {
        // Do not scale
        NONE,
        // Resize while maintaining aspect ratio and fill all available space
        ZOOM,
        // Resize while maintaining aspect ratio and fit entirely within available space
        LETTERBOX,
        // Resize ignoring aspect ratio
        STRETCH
    }

    /**
     * Calculate rectangle to fit image of given dimensions to available space
     */
    public static Rect getScaledSize(ScaleMode mode, int availableWidth, int availableHeight, int intrinsicWidth, int intrinsicHeight) {
        Rect result = null;
        // Every enum constant assigns result, so a non-null mode always yields a Rect with origin
        // 0,0.
        switch (mode) {
            case NONE: {
                // Each dimension falls back to the available size when its intrinsic value is 0.
                if (intrinsicWidth != 0) availableWidth = intrinsicWidth;
                if (intrinsicHeight != 0) availableHeight = intrinsicHeight;
                result = new Rect(0, 0, availableWidth, availableHeight);
                break;
            }
            case STRETCH: {
                result = new Rect(0, 0, availableWidth, availableHeight);
                break;
            }
            case LETTERBOX:
            case ZOOM: {
                double availableRatio = (double) availableWidth / availableHeight;
                double componentRatio = (double) (intrinsicWidth != 0 ? intrinsicWidth : availableWidth) / (intrinsicHeight != 0 ? intrinsicHeight : availableHeight);
                // ZOOM matches the width when the content is narrower, and the height overflows.
                // LETTERBOX matches the width when the content is wider. For example, with 100x100
                // available and a 200x100 intrinsic size, ZOOM gives 200x100 and LETTERBOX gives
                // 100x50.
                if (mode.equals(ScaleMode.ZOOM) && componentRatio < availableRatio || mode.equals(ScaleMode.LETTERBOX) && componentRatio > availableRatio) {
                    result = new Rect(0, 0, availableWidth, (int) (availableWidth / componentRatio));
                } else {
                    result = new Rect(0, 0, (int) (availableHeight * componentRatio), availableHeight);
                }
                break;
            }
        }
        return result;
    }
}
