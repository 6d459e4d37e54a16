/*
 * Picasso transformation that crops each loaded bitmap to a circle through
 * ImageUtils.createCircle. The fixed key "circle()" becomes part of Picasso's cache key.
 */
package com.brabeto.vtalkie.ui.display;

import android.graphics.Bitmap;

import com.brabeto.vtalkie.utils.ImageUtils;
import com.squareup.picasso.Transformation;

public class CircleTransformation implements Transformation {

    @Override
    public Bitmap transform(final Bitmap source) {
        return ImageUtils.createCircle(source, true);
    }

    @Override
    public String key() {
        return "circle()";
    }
}
