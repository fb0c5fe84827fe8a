/*
 * Lets the user turn a wheel image with a finger. The view itself never rotates: the image is
 * scaled and rotated inside it through an image matrix, so the view's drawing already holds the
 * turned wheel. Each drag step adds the change in the finger's angle around the centre to a
 * running angle, rebuilds the matrix, and reports the sector index to the listener. The matrix is
 * also rebuilt when the image, size or angle is set.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可用手指转动的圆盘(色轮/亮度轮). 图片在控件内部旋转, 所以绘图缓存中就是转过的圆盘;
 * 转动时回调 WheelChangeListener, 给出所在的分区、累计转过的角度与手指位置.
 */
public class WheelMenu extends ImageView {

    /**
     * Number of equal sectors; the default of 360 gives 1 degree per sector.
     */
    private int divCount = 360;
    /**
     * Not wrapped to 0-360: several turns add up, for example to 720.
     */
    private float wheelAngle; // 累计转过的角度, 顺时针为正
    /**
     * Finger angle at the previous event, in degrees from atan2, between -180 and 180.
     */
    private float lastTouchAngle;
    private WheelChangeListener wheelChangeListener;
    private final Matrix matrix = new Matrix();

    public WheelMenu(Context context) {
        this(context, null);
    }

    public WheelMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
    }

    /** 圆盘的分区数 */
    public void setDivCount(int divCount) {
        // Non-positive values are ignored, so getSelectedIndex never divides by zero.
        if (divCount > 0) {
            this.divCount = divCount;
        }
    }

    public void setWheelImage(int drawableId) {
        setImageResource(drawableId);
        updateMatrix();
    }

    public void setWheelChangeListener(WheelChangeListener listener) {
        this.wheelChangeListener = listener;
    }

    /** 设置圆盘转过的角度 */
    @Override
    public void setRotation(float rotation) {
        // super is not called, so the view's own rotation stays as it was. Any caller of
        // setRotation, including code meant for View rotation, turns the image instead.
        wheelAngle = rotation;
        updateMatrix();
    }

    /** 圆盘转过的角度 */
    @Override
    public float getRotation() {
        return wheelAngle;
    }

    /** 当前角度所在的分区 */
    private int getSelectedIndex() {
        // Java's % keeps the sign, so negative angles are moved into 0-360. Example: -30 becomes
        // 330; with divCount 8 each sector is 45 degrees, and 330 / 45 = 7.33 gives index 7. The
        // final % divCount keeps rounding from reaching divCount.
        float a = wheelAngle % 360;
        if (a < 0) {
            a += 360;
        }
        return (int) (a / (360f / divCount)) % divCount;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    /** 图片缩放到控件内居中, 再绕中心旋转 */
    private void updateMatrix() {
        Drawable d = getDrawable();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The matrix is skipped until there is a drawable and a laid-out size; onSizeChanged
        // rebuilds it later.
        if (d == null || w <= 0 || h <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // Fit-centre scale: a 400 x 400 image in a 200 x 300 area gives scale 0.5 and an offset of
        // (0, 50).
        float scale = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate((w - d.getIntrinsicWidth() * scale) / 2, (h - d.getIntrinsicHeight() * scale) / 2);
        // Rotation is applied last, around the centre of the content area, so the scaled image
        // turns in place.
        matrix.postRotate(wheelAngle, w / 2f, h / 2f);
        setImageMatrix(matrix);
        invalidate();
    }

    private float touchAngle(float x, float y) {
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Screen y points down, so the angle grows clockwise. This matches the sign of wheelAngle.
        return (float) Math.toDegrees(Math.atan2(y - cy, x - cx));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // The finger position is passed on to the listener in move and stop events.
        Point point = new Point((int) x, (int) y);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops scrolling parents from taking over the drag once the finger is on the
                // wheel.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastTouchAngle = touchAngle(x, y);
                if (wheelChangeListener != null) {
                    wheelChangeListener.onBegin();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float angle = touchAngle(x, y);
                float delta = angle - lastTouchAngle;
                // Undoes the jump at the ±180 seam: moving from 170 to -170 gives a raw -340,
                // which becomes +20.
                if (delta > 180) {
                    delta -= 360;
                } else if (delta < -180) {
                    delta += 360;
                }
                lastTouchAngle = angle;
                wheelAngle += delta;
                updateMatrix();
                if (wheelChangeListener != null) {
                    wheelChangeListener.onSelectionChange(getSelectedIndex(), wheelAngle, point);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (wheelChangeListener != null) {
                    wheelChangeListener.onStop(getSelectedIndex(), wheelAngle, point);
                }
                break;
        }
        // true is returned for every event while enabled, so the view receives the rest of the
        // gesture.
        return true;
    }

    public interface WheelChangeListener {
        /** 手指按下, 开始转动 */
        void onBegin();

        /** 转动中: 所在分区, 累计角度, 手指位置 */
        void onSelectionChange(int selectedIndex, float angle, Point point);

        /** 手指抬起, 停止转动 */
        void onStop(int selectedIndex, float angle, Point point);
    }
}
