/*
 * Bitmap transforms and a size-aware file decoder. createCircle, resizeAndCropCenter and align
 * each draw into a new bitmap and, when recycle is true, recycle the input afterwards, so a caller
 * passing true must not use the input again. align returns the input itself for orientations it
 * does not handle and recycles nothing in that case.
 */
package com.brabeto.vtalkie.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.ExifInterface;

public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Cuts the largest centred circle out of the source. With recycle the source is recycled once
     * it is no longer needed, as Picasso transformations must do.
     */
    public static Bitmap createCircle(Bitmap source, boolean recycle) {
        // e.g. a 300x200 source gives size 200, x 50 and y 0: the middle 200 columns.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifting the shader by -x, -y makes source pixel (x, y) land at output (0, 0).
        matrix.setTranslate(-x, -y);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);

        float radius = size / 2f;
        // Only the circle is painted; the corners of the square output stay transparent, as a new
        // ARGB_8888 bitmap starts cleared.
        canvas.drawCircle(radius, radius, radius, paint);

        if (recycle) {
            source.recycle();
        }
        return output;
    }

    /**
     * Decodes the file with the largest power-of-two inSampleSize that keeps both sides at least
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // decoded.
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        // Each doubling is tested against half the size, so the decoded sides stay at least the
        // requested ones. e.g. 4000x3000 with 1000x750: 2000 and 1500 pass, giving 2; 1000 and 750
        // pass, giving 4; 500 fails, so it decodes at 1000x750.
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Scales the bitmap so that its shorter side is size and crops the centre to size x size.
     */
    public static Bitmap resizeAndCropCenter(Bitmap bitmap, int size, boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // The scale comes from the shorter side, so that side becomes exactly size; e.g. 300x200
        // to 100 gives scale 0.5 and 150x100.
        float scale = (float) size / Math.min(w, h);
        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        int width = Math.round(scale * w);
        int height = Math.round(scale * h);
        Canvas canvas = new Canvas(target);
        // Translating before scaling keeps the offset in target pixels. For 150x100 it is (-25,
        // 0), cutting 25 px from each side.
        canvas.translate((size - width) / 2f, (size - height) / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));

        if (recycle) {
            bitmap.recycle();
        }
        return target;
    }

    /**
     * Rotates and flips the bitmap so that it stands upright for the given ExifInterface
     * orientation. ORIENTATION_NORMAL and unknown values give the bitmap itself.
     */
    public static Bitmap align(Bitmap bitmap, int orientation, boolean recycle) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }

        // filter true smooths the result. The output size follows the matrix, so the 90 and -90
        // degree cases swap width and height.
        Bitmap aligned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (recycle) {
            bitmap.recycle();
        }
        return aligned;
    }
}
