/*
 * Draws a round colour-pick disc filled with a vertical linear gradient, with a small ring marker
 * that follows the finger. Each touch goes through DrawCircle to proofLeft, which keeps the marker
 * inside the disc. getW maps the touch's vertical position to a 0–255 value, which is sent to the
 * OnColorChangedListener on down, move and up. setCenterRadusRate should run before touches,
 * because it sets the disc centre (pointX, pointY) and the Min/Max bounds getW uses; until then
 * all of these are 0.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.renledex.xiangshui.R;

public class GradientView extends View {
    private Paint mCirclePaint, mCenterNewPaint, mCirclePaintIn, mCenterOutSidePaint; // 画笔
    /**
     * Starts at 200 px; setCenterRadusRate replaces it with a scaled value.
     */
    public float mCenterRadus = 200; // 取色环的半径
    private int mCircleClor = 0; // 小圆环颜色
    private float mCircleRadus = 24; // 小圆环半径
    private float mCircleRadusIn = 22; // 小圆环半径
    private int mColor;
    private int mCenterOldColor;


    private int mCircleX;
    private int mCircleY;
    private OnColorChangedListener onColorChangedListener;

    private int width;
    private int height;
    /**
     * Centre of the disc that proofLeft clamps around; only setCenterRadusRate sets these, so they
     * match the centre onDraw uses.
     */
    float pointX;
    float pointY;

    /**
     * The last rate passed to setCenterRadusRate; onDraw offsets the disc centre by 5 * scale so
     * it lands on pointX/pointY.
     */
    private float scale;

    private int oldChangedListenerColor;

    public GradientView(Context context) {
        super(context);
        init(null, 0);
    }

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public GradientView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Screen size is read once at construction; height is later used only to place the
        // gradient's start point.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        width = windowManager.getDefaultDisplay().getWidth();
        height = windowManager.getDefaultDisplay().getHeight();

        mColor = Color.rgb(255, 100, 0);

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(getResources().getColor(R.color.black));
        mCirclePaint.setStrokeWidth(10);
        mCirclePaint.setStyle(Paint.Style.STROKE);

        mCirclePaintIn = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaintIn.setColor(getResources().getColor(R.color.COLOR_9));
        mCirclePaintIn.setStrokeWidth(10);
        mCirclePaintIn.setStyle(Paint.Style.STROKE);

        mCenterOutSidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterOutSidePaint.setColor(getResources().getColor(R.color.COLOR_5));
        mCenterOutSidePaint.setStrokeWidth(1);
        mCenterOutSidePaint.setStyle(Paint.Style.STROKE);

        mCenterNewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int colors[] = {mColor, 0};//线性渐变的颜色数组
        // Vertical gradient at x = 200, from y = height / 4 - mCircleRadus (mColor) up to y =
        // mCircleRadus * 2 + 30 (colour 0). On a 1920 px tall screen that is y = 456 down to y =
        // 78, and CLAMP repeats the end colours beyond that span.
        Shader shader = new LinearGradient(200, height / 4 - mCircleRadus, 200 , mCircleRadus * 2 + 30, colors, null, Shader.TileMode.CLAMP);
        mCenterNewPaint.setShader(shader);
        mCenterNewPaint.setStyle(Paint.Style.FILL);

        // The marker starts at (200, 200), the unscaled disc centre.
        mCircleX = (int) mCenterRadus;
        mCircleY = (int) mCenterRadus;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The outline is 1 px larger than the filled disc so it stays visible around the gradient
        // fill.
        canvas.drawCircle(mCenterRadus + scale * 5, mCenterRadus + scale * 5, mCenterRadus + 1, mCenterOutSidePaint);
        canvas.drawCircle(mCenterRadus + scale * 5, mCenterRadus + scale * 5, mCenterRadus, mCenterNewPaint);
        // Outer ring first and inner ring second, so the inner ring's 10 px stroke paints over the
        // inside of the outer one.
        canvas.drawCircle(mCircleX, mCircleY, mCircleRadus, mCirclePaint);
        canvas.drawCircle(mCircleX, mCircleY, mCircleRadusIn, mCirclePaintIn);
    }

    /**
     * Scales all geometry by rate. With rate 1.5 on the default branch: mCenterRadus = 292.5,
     * mCircleRadus = 30, pointX = pointY = 300, Min = 37.5, Max = 562.5.
     */
    public void setCenterRadusRate(float rate) {
        String model = Build.MODEL;
        // On this one device model the base radius is 180 instead of 195.
        if (model.equals("MI NOTE Pro")) {
            mCenterRadus = 180 * rate;
        } else {
            mCenterRadus = 195 * rate;
        }
        scale = rate;
        mCircleRadus = 20 * rate;
        mCircleRadusIn = 18 * rate;
        pointX = mCenterRadus + 5 * rate;
        pointY = mCenterRadus + 5 * rate;

        // Min and Max are the highest and lowest y the marker centre can reach while staying
        // inside the disc.
        Min = pointY - mCenterRadus + mCircleRadus;
        Max = pointY + mCenterRadus - mCircleRadus;
    }

    /**
     * 设置取色环颜色
     *
     * @param color
     */
    public void setNewCenterColor(int color) {
        mColor = color;
        mCenterNewPaint.setColor(color);
        // Holds the first nonzero colour passed; later calls leave it unchanged.
        if (mCenterOldColor == 0) {
            mCenterOldColor = color;
        }
        if (onColorChangedListener != null) {
            if (color != oldChangedListenerColor) {
                oldChangedListenerColor = color;
            }
        }

        // Rebuilds the shader so the gradient now runs from the new colour to white. It uses the
        // current, possibly scaled, mCircleRadus for the end point.
        int colors[] = {color, Color.WHITE};//线性渐变的颜色数组
        Shader shader = new LinearGradient(200, height / 4 - mCircleRadus, 200  , mCircleRadus * 2 + 30, colors, null, Shader.TileMode.CLAMP);
        mCenterNewPaint.setShader(shader);
        invalidate();
    }

    public interface OnColorChangedListener {
        /**
         * 当颜色改变时调用
         *
         * @param location 返回的位置坐标
         */
        public void onColorChanged(int[] location);

        public void onBeginGetHeight(float height);

        public void getHeight(float height);

        public void onEndGetHeight(float height);
    }

    private float Min;
    private float Max;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On down, the marker moves only when a listener is set; on move, it moves regardless. On
        // up, the final clamped position is reported to onColorChanged. Returning true keeps the
        // rest of the gesture coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (onColorChangedListener != null) {
                    onColorChangedListener.onBeginGetHeight(getW(event.getY()));
                    onColorChangedListener.getHeight(getW(event.getY()));
                    DrawCircle(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (onColorChangedListener != null) {
                    onColorChangedListener.getHeight(getW(event.getY()));
                }
                DrawCircle(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (onColorChangedListener != null) {
                    onColorChangedListener.onEndGetHeight(getW(event.getY()));
                    DrawCircle(event.getX(), event.getY());
                onColorChangedListener.onColorChanged(new int[]{mCircleX, mCircleY});
                }
                break;
        }
        return true;
    }


    private void DrawCircle(float x, float y) {
        // proofLeft writes the clamped position; drawCircle then stores it again and schedules a
        // redraw.
        proofLeft(x, y);
        drawCircle(mCircleX, mCircleY);
    }

    /**
     * If the touch is farther from the centre than mCenterRadus - mCircleRadus, the offset is
     * scaled back to that length. Example: centre (300, 300), limit 262.5, touch (600, 300): v1 =
     * 300, so mCircleX = 300 * 262.5 / 300 + 300 = 562.5, truncated to 562, and mCircleY = 300.
     */
    private void proofLeft(float x, float y) {

        double v1 = Math.sqrt(dist2((x - pointX), (y - pointY)));
        if (v1 > (mCenterRadus - mCircleRadus)) {
            mCircleX = (int) ((x - pointX) * (mCenterRadus - mCircleRadus) / v1 + pointX);
            mCircleY = (int) ((y - pointY) * (mCenterRadus - mCircleRadus) / v1 + pointY);
        } else {
            mCircleX = (int) (x);
            mCircleY = (int) (y);
        }
    }

    /**
     * Maps y linearly so that Min gives 255 and Max - 4 * mCircleRadus gives 0. Above Min it
     * returns 255, and at or below the lower bound it returns 0. With Min 37.5, Max 562.5 and
     * radius 30: dis = 405, and y = 240 gives t = 202.5, so the result is 127.5.
     */
    public float getW(float y) {
        float dis = Max - 4 * mCircleRadus;
        dis = dis - Min;
        float t = y - Min;
        if (y > Min && y < (Max - 4 * mCircleRadus)) {
            if (255 - 255 * t / dis > 255) {
                return 255;
            } else if (255 - 255 * t / dis < 0) {
                return 0;
            } else {
                return 255 - 255 * t / dis;
            }
        } else if (y < Min) {
            return 255;
        } else {
            return 0;
        }
    }

    /**
     * 绘制小圆环坐标
     */
    private void drawCircle(float x, float y) {
        // Coordinates are truncated to whole pixels; invalidate schedules onDraw to show the
        // marker there.
        mCircleX = (int) x;
        mCircleY = (int) y;
        invalidate();
    }

    /**
     * 设置小圆环颜色
     */
    public void setCircleColor(int color) {
        mCircleClor = color;
    }

    /**
     * 通过点击区域来确定颜色
     */
    public int getColor(int x, int y) {
        return (getBottom() - y) / (getBottom() - getTop());
    }

    /**
     * 通过坐标设置小圆环显示位置
     */
    public void setCircleLocation(int locationx, int locationy) {
        // Does not call invalidate, so the new position shows on the next redraw.
        mCircleX = locationx;
        mCircleY = locationy;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.onColorChangedListener = listener;
    }

    public OnColorChangedListener getOnColorChangedListener() {
        return onColorChangedListener;
    }

    public float getCenterRadus() {
        return mCenterRadus;
    }

    private float dist2(float endx, float endy) { // 两点距离的平方
        return (endx * endx) + (endy * endy);
    }

}
