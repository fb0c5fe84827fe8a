/*
 * Draws a hue ring, painted with a sweep gradient, over a filled background disc, inside a square
 * view sized from the configured radius, and tracks where the user drags along the ring. init
 * reads the sizes and builds the paints. onMeasure picks the square side and then recomputes the
 * ring radius, the center offset and both rectangles. onDraw and onTouchEvent both shift
 * coordinates by that offset, so (0,0) is the view center. Until onMeasure has run, the offset is
 * 0 and the radius is the configured one. Touches that start on the pointer or on the ring update
 * mAngle as the finger moves.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.renledex.xiangshui.R;

/**
 * ClassName:ColorCircleView <br/>
 * Function: 颜色圆环View <br/>
 */

public class ColorCircleView extends View {

    /**
     * Colors (used to paint the color wheel).
     */
    private static final int COLORS[] = new int[] {
            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
            0xFFFFFF00, 0xFFFF0000
    };

    /**
     * Paint for drawing the color wheel.
     */
    private Paint mColorWheelPaint;
    private Paint mColorCenterPaint;
    private Paint mBgPaint;
    /**
     * The stroke width used to paint the color wheel (in pixels).
     */
    private int mColorWheelThickness;
    /**
     * The radius of the color wheel (in pixels).
     */
    private int mColorWheelRadius;
    /**
     * The radius of the pointer on the color wheel.
     */
    private int mColorPointerHaloRadius;

    /**
     * Half the measured side, set in onMeasure; subtracted from touch coordinates and applied as a
     * canvas translation, so drawing and hit-testing share a center-origin frame.
     */
    private float mTranslationOffset;
    /**
     *True if the user clicked on the pointer to start the move mode. False once the user stops touching the screen.
     * see ACTION_MOVE and ACTION_UP
     */
    private boolean mUserIsMovingPointer = false;
    /**
     * The x position of the slope between the pointer and the current
     * touch location.
     *
     * @see ACTION_MOVE and ACTION_UP
     */
    private float mSlopX;
    /**
     * The Y position of the slope between the pointer and the current
     * touch location.
     *
     * @see ACTION_MOVE and ACTION_UP
     */
    private float mSlopY;
    /**
     * Pointer angle in radians, measured from the positive x axis; because screen y grows
     * downward, positive angles run clockwise.
     */
    private float mAngle;
    /**
     * The radius of the color wheel, in pixels.
     */
    private int mPreferredColorWheelRadius;

    /**
     * Ring bounds widened by a 9 px margin on each side; recomputed in onMeasure.
     */
    private RectF mColorWheelRectangle = new RectF();

    /**
     * Square of side twice the ring radius, so drawOval in onDraw fills a circle exactly under the
     * ring's centerline.
     */
    private RectF mColorBgRectangle = new RectF();

    private int width;
    private int height;

    public ColorCircleView(Context context) {
        super(context);
        init(null, 0);
    }

    public ColorCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ColorCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        // With the one-argument constructor attrs is null, so each lookup below falls back to the
        // dimension resource given as its default.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColorPicker, defStyle, 0);
        final Resources res = getContext().getResources();

        mColorWheelThickness = a.getDimensionPixelSize(R.styleable.ColorPicker_color_wheel_thickness, res.getDimensionPixelSize(R.dimen.color_wheel_thickness));
        mColorWheelRadius = a.getDimensionPixelSize(R.styleable.ColorPicker_color_wheel_radius, res.getDimensionPixelSize(R.dimen.color_wheel_radius));
        // Kept apart because onMeasure overwrites mColorWheelRadius with a size-derived value,
        // while the intrinsic size must still come from the configured radius.
        mPreferredColorWheelRadius = mColorWheelRadius;
        mColorPointerHaloRadius = a.getDimensionPixelSize(R.styleable.ColorPicker_color_pointer_halo_radius, res.getDimensionPixelSize(R.dimen.color_pointer_halo_radius));
        a.recycle();
        // -PI/2 gives cos 0 and sin -1, so the pointer starts at the top of the ring.
        mAngle = (float)(-Math.PI / 2); // -90

        // Initialize the paint, set values that shouldn't change on the fly.
        final SweepGradient SWEEP_GRADIENT = new SweepGradient(0, 0, COLORS, null);
        // The gradient above is centered at (0,0), the view center after onDraw translates the
        // canvas; the first and last colors are equal, so the hue wraps with no seam, and null
        // positions spread the seven colors evenly.
        mColorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorWheelPaint.setShader(SWEEP_GRADIENT);
        mColorWheelPaint.setStyle(Paint.Style.STROKE);
        // A stroke straddles its path, so the ring reaches half the thickness inside and outside
        // mColorWheelRadius.
        mColorWheelPaint.setStrokeWidth(mColorWheelThickness);

        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int bgColor = getResources().getColor(R.color.COLOR_5);
        mBgPaint.setColor(bgColor);
        mBgPaint.setStyle(Paint.Style.FILL);

        mColorCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorCenterPaint.setStyle(Paint.Style.FILL);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        float translationOffset = mTranslationOffset;
        canvas.translate(translationOffset, translationOffset);
        // The disc is drawn first so the ring stroke paints over its edge.
        canvas.drawOval(mColorBgRectangle, mBgPaint);
        // Draw the wheel.
        canvas.drawCircle(0, 0, mColorWheelRadius, mColorWheelPaint);
    }

    /**
     * 根据传入的参数，计算出画布的最大内容尺寸
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //We fetch the bigger square button possible
        int intrinsicSize = 2 * (mPreferredColorWheelRadius + mColorPointerHaloRadius);

        // We scale according to the size given
        int widthWithoutPadding;
        int heightWithoutPadding;
        int widthSize;
        int heightSize;


        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                widthWithoutPadding = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                widthWithoutPadding = Math.min(intrinsicSize, widthSize);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                widthWithoutPadding = intrinsicSize;
                break;
        }

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                heightWithoutPadding = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                heightWithoutPadding = Math.min(intrinsicSize, heightSize);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                heightWithoutPadding = intrinsicSize;
                break;
        }
        // Forcing a square: for example, a preferred radius of 100 and a halo of 10 give an
        // intrinsic 220; AT_MOST 300 wide gives 220, EXACTLY 200 high gives 200, so the side is
        // 200.
        int min = Math.min(widthWithoutPadding, heightWithoutPadding);
        setMeasuredDimension(min, min);

        mTranslationOffset = min * 0.5f;
        // Leaves room for the stroke and the pointer halo inside the square; continuing the
        // example with thickness 8, the radius is 100 - 8 - 10 = 82.
        mColorWheelRadius = min / 2 - mColorWheelThickness - mColorPointerHaloRadius;
        float colorPointerRadius = 9f;
        mColorWheelRectangle.set(-mColorWheelRadius - colorPointerRadius, -mColorWheelRadius - colorPointerRadius,
                mColorWheelRadius + colorPointerRadius, mColorWheelRadius + colorPointerRadius);
        mColorBgRectangle.set(-mColorWheelRadius, -mColorWheelRadius,
                mColorWheelRadius, mColorWheelRadius);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops parents such as scrolling containers from stealing the gesture; each rejecting
        // branch below hands the touch back.
        getParent().requestDisallowInterceptTouchEvent(true);

        // Converts to the center-origin frame used by onDraw and calculatePointerPosition.
        float x = event.getX() - mTranslationOffset;
        float y = event.getY() - mTranslationOffset;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float[] pointerPosition = calculatePointerPosition(mAngle);

                // Hit box is a square of side 2 × halo around the pointer, not a circle.
                if (x >= pointerPosition[0] - mColorPointerHaloRadius && x <= pointerPosition[0] + mColorPointerHaloRadius
                        && y >= pointerPosition[1] - mColorPointerHaloRadius && y <= pointerPosition[1] + mColorPointerHaloRadius) {
                    // Stores the finger's offset from the pointer so later moves keep that offset
                    // instead of snapping the pointer under the finger.
                    mSlopX = x - pointerPosition[0];
                    mSlopY = y - pointerPosition[1];
                    mUserIsMovingPointer = true;
                    invalidate();
                } else {
                    // A touch off the pointer still starts a drag if its distance from the center
                    // lies within the halo of the ring; with radius 82 and halo 10, that is 72 to
                    // 92. That path leaves the slop from the last pointer grab, which is 0 until
                    // one occurs.
                    double mEventDownHypCurrent = x * x + y * y;
                    if (Math.sqrt(mEventDownHypCurrent) <= mColorWheelRadius + mColorPointerHaloRadius && Math.sqrt(mEventDownHypCurrent) >= mColorWheelRadius - mColorPointerHaloRadius) {
                        mUserIsMovingPointer = true;
                        invalidate();
                    } else {
                        // Returning false on the down event means this view gets none of the later
                        // events in the gesture.
                        getParent().requestDisallowInterceptTouchEvent(false);
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mUserIsMovingPointer) {
                    // Subtracting the stored slop gives the angle of the pointer itself; atan2
                    // returns -PI to PI, so (0, -82) gives -PI/2.
                    mAngle = (float)Math.atan2(y - mSlopY, x - mSlopX);
                    invalidate();
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Ends drag mode so later move events are ignored until a new down hits the
                // pointer or ring.
                mUserIsMovingPointer = false;
                invalidate();
                break;
        }
        return true;
    }
    /**
     * Converts an angle to ring coordinates around the center, using the radius as last set by
     * init or onMeasure.
     */
    private float[] calculatePointerPosition(float angle)
    {
        float x = (float)(mColorWheelRadius * Math.cos(angle));
        float y = (float)(mColorWheelRadius * Math.sin(angle));
        return new float[] {x, y};
    }

}
