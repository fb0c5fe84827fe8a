/*
 * Turns a bitmap into a circular avatar. The largest centered square is painted through a clamped
 * BitmapShader onto a new square ARGB_8888 bitmap, and only a circle of it is filled.
 */
package com.renledex.xiangshui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * 图片处理
 */
public class ImageUtils {

    /**
     * 取图片中间的正方形裁成圆形（头像）
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int size = Math.min(w, h);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        // Shifts the shader so the square's center matches the image center; for a 200x100 image,
        // size is 100 and the offset is -50 on x and 0 on y.
        m.setTranslate(-(w - size) / 2f, -(h - size) / 2f);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
