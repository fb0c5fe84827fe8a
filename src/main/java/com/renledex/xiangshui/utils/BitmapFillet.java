/*
 * Produces a copy of a bitmap with only its top two corners rounded. A rounded rectangle is drawn
 * as a mask on a new ARGB_8888 bitmap, and the source is then drawn through it with SRC_IN, so
 * only pixels inside the mask survive.
 */
package com.renledex.xiangshui.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 图片圆角
 */
public class BitmapFillet {

    /** 圆角的位置 */
    public enum ImageCutType {
        /** 只有上边两个角为圆角 */
        TOP
    }

    /**
     * 把图片的角切成圆角
     *
     * @param type   圆角的位置
     * @param bitmap 原图
     * @param radius 圆角半径（像素）
     */
    public static Bitmap fillet(ImageCutType type, Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 圆角矩形向下延伸 radius，下边两个角落在图外，只留上边的圆角
        RectF shape = new RectF(0, 0, w, h + radius);
        canvas.drawRoundRect(shape, radius, radius, paint);
        // SRC_IN keeps source pixels only where the mask already has alpha, so the corner areas
        // outside the rounded shape stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect rect = new Rect(0, 0, w, h);
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
