/*
 * Keeps an inline image centred vertically on the text around it. getSize stretches the line's
 * font metrics when the image is taller than the text. draw places the image's centre on the
 * text's centre rather than on the baseline.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 与文字垂直居中的图片
 */
public class MyImageSpan extends ImageSpan {

    public MyImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        // The width taken is the right edge of the drawable bounds.
        int width = d.getBounds().right;
        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            int textHeight = pfm.descent - pfm.ascent;
            int imageHeight = d.getBounds().height();
            // Any extra image height is split evenly above and below the text. Example: ascent
            // -30, descent 10 gives textHeight 40; an image 60 high gives top = -30 - 10 = -40 and
            // bottom = 20. An image shorter than the text leaves the text's metrics unchanged.
            int top = pfm.ascent - Math.max(0, imageHeight - textHeight) / 2;
            int bottom = top + Math.max(textHeight, imageHeight);
            fm.ascent = fm.top = top;
            fm.descent = fm.bottom = bottom;
        }
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     Paint paint) {
        Drawable d = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // y is the baseline, and (descent + ascent) / 2 is the text centre relative to it.
        // Example: y 100, ascent -30, descent 10 puts the centre at 90; a 60-high image gives
        // transY 60.
        int transY = y + (fm.descent + fm.ascent) / 2 - d.getBounds().height() / 2;
        canvas.save();
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
