/*
 * A Picasso transformation that crops the centred square of a bitmap and paints it as a circle on
 * a new bitmap. Both the source and the intermediate square are recycled, so only the returned
 * bitmap stays usable. key returns "round" as this transformation's cache key.
 */
package com.renledex.xiangshui.control.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso 变换: 把图片裁成圆形 (头像)
 */
public class RoundTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Centre-crop offsets: a 200x100 image gives size 100, x 50, y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap square = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return the source itself when the crop covers the whole image.
        // Recycling it then would destroy the square too.
        if (square != source) {
            source.recycle();
        }
        // Uses ARGB_8888 when the square reports no config.
        Bitmap.Config config = square.getConfig() != null ? square.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = Bitmap.createBitmap(size, size, config);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = size / 2f;
        // A circle of radius size/2 at the centre, filled through the clamped shader with the
        // square's pixels.
        canvas.drawCircle(r, r, r, paint);
        square.recycle();
        return result;
    }

    @Override
    public String key() {
        return "round";
    }
}
