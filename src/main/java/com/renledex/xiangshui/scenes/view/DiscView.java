/*
 * Shows a cover image cropped to a circle. The image is loaded with Picasso, and the view itself
 * is the load target. onDraw clips drawing to the largest circle that fits inside the padded
 * content area, then lets ImageView draw. Subclasses can draw outside the circle after calling
 * super.onDraw.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * 唱片: 圆形显示音乐封面, 播放时由调用者旋转
 */
public class DiscView extends ImageView implements Target {

    private final Path clipPath = new Path();

    public DiscView(Context context) {
        this(context, null);
    }

    public DiscView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** 加载封面图片 */
    public void setPicUrl(String url) {
        // The view is both an ImageView and a Target, so the cast picks Picasso's Target overload.
        // The result then comes back through the three callbacks below.
        Picasso.with(getContext()).load(url).into((Target) this);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        setImageBitmap(bitmap);
    }

    /** 封面加载失败时显示给定的图片 */
    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // A null error drawable leaves the current image as it is.
        if (errorDrawable != null) {
            setImageDrawable(errorDrawable);
        }
    }

    /**
     * Nothing is shown while loading, so the previous image stays until the new one arrives.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        clipPath.reset();
        // The radius is half the shorter side: a 200 x 100 content area gives a circle of radius
        // 50 at its centre.
        clipPath.addCircle(getPaddingLeft() + w / 2, getPaddingTop() + h / 2, Math.min(w, h) / 2, Path.Direction.CW);
        // save and restore limit the clip to the ImageView drawing, so anything a subclass draws
        // after super.onDraw is not clipped.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
