/*
 * Returns a new ARGB_8888 bitmap, size by size pixels, holding a circle filled from the source
 * bitmap; the source itself is not changed.
 */
package com.daltaren.dating.images;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Cuts a bitmap to a circle of the given size (in pixels), scaling its centre square to fit.
 */
public class BitmapRounder {

    public static Bitmap round(Bitmap bitmap, int size) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float scale = (float) size / side;

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Example: a 200x100 bitmap rounded to 50 gives side 100 and scale 0.5; the shift is -25
        // in x and 0 in y, so the middle 100x100 square lands on 0..50.
        matrix.postTranslate(-(bitmap.getWidth() - side) / 2f * scale, -(bitmap.getHeight() - side) / 2f * scale);
        // CLAMP stretches edge pixels beyond the source, though the drawn circle stays within the
        // mapped square.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
