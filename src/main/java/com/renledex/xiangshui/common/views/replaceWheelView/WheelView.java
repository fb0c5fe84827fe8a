/*
 * Draws adapter items around a float position counted in items. The item nearest the centre is
 * highlighted between two dividers, and the other items fade with distance. A drag moves position
 * directly; on release, an OverScroller flings or snaps in pixels, and computeScroll converts its
 * pixels back to items each frame. When motion stops, settle rounds to a whole item, wraps it into
 * range and posts the selected value to the listener. Labels come from getText, which turns some
 * numeric values into unit or am/pm labels and formats others by type.
 */
package com.renledex.xiangshui.common.views.replaceWheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.renledex.xiangshui.R;

/**
 * 滚轮选择器: 上下拖动或快速滑动, 停下后对齐到一项并回调 OnItemSelectedListener.
 * setCurrentItem 按下标设置, getCurrentItem 与回调给出该项的值.
 */
public class WheelView extends View {

    // SleepaceApplication.getAPM() 中的上午/下午
    private static final int VALUE_AM = 10000;
    /**
     * getText shows these item values as labels before any type formatting, but getCurrentItem
     * still returns the raw number.
     */
    private static final int VALUE_PM = 10001;
    // UserInfoActivity 中的身高/体重单位
    private static final int VALUE_CM = 800;
    private static final int VALUE_FOOTIN = 801;
    private static final int VALUE_KG = 900;
    private static final int VALUE_LB = 901;

    private static final int COLOR_CENTER = 0xFF333333;
    private static final int COLOR_OUTER = 0xFFAAAAAA;
    private static final int COLOR_LINE = 0xFFDDDDDD;

    private WheelAdapter adapter;
    private OnItemSelectedListener onItemSelectedListener;

    private boolean cyclic;
    private int itemNum = 5; // 可见项数
    private float lineSpacingMultiplier = 2.0f;
    private float rate = 1f; // 文字中心位于 宽度 * rate / 2 处
    private int gravity = Gravity.CENTER;
    private int type = -1; // 4,6,7: 分钟; 5: 英尺英寸

    /**
     * Index of the last settled or set item; position leaves it during drags and flings.
     */
    private int currentIndex;
    /**
     * It is fractional between items. On cyclic wheels it can run outside 0..count-1 until settle
     * wraps it.
     */
    private float position; // 当前居中的位置, 以项为单位

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private float lastY;
    /**
     * True only while the scroller drives position, so computeScroll ignores a scroller that has
     * already finished.
     */
    private boolean scrollerRunning;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics()));
        linePaint.setColor(COLOR_LINE);
        // The divider stroke is one dp but never less than 1 px.
        linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        int count = getCount();
        // Pulls the old index into the new item range; an empty adapter leaves 0.
        if (currentIndex >= count) {
            currentIndex = Math.max(0, count - 1);
        }
        stopScroll();
        position = currentIndex;
        requestLayout();
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /** 设置当前项的下标 */
    public void setCurrentItem(int index) {
        stopScroll();
        int count = getCount();
        if (count > 0) {
            // The argument is an index, not a value. Cyclic wheels wrap it (-1 with 12 items
            // becomes 11) and others clamp it to the ends. No listener call is made.
            index = cyclic ? mod(index, count) : Math.max(0, Math.min(index, count - 1));
        }
        // With no items, the index is only floored at 0; setAdapter clamps it later.
        currentIndex = Math.max(0, index);
        position = currentIndex;
        invalidate();
    }

    /** 当前项的值, 不是数字时为下标 */
    public int getCurrentItem() {
        int count = getCount();
        if (count == 0) {
            return currentIndex;
        }
        // Rounds the live position, so during a drag this reports the nearest item rather than the
        // last settled one.
        int index = normalize(Math.round(position));
        try {
            // Returns the item's number: 1 for index 0 of a 1..12 range, or 5 for "05". An item
            // that is not a number gives its index instead.
            return Integer.parseInt(String.valueOf(adapter.getItem(index)).trim());
        } catch (NumberFormatException e) {
            return index;
        }
    }

    public void setTextSize(float size) {
        if (size > 0) {
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                    getResources().getDisplayMetrics()));
            requestLayout();
            invalidate();
        }
    }

    public void setRate(float rate) {
        this.rate = rate;
        invalidate();
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    public void setItemNum(int itemNum) {
        if (itemNum > 0) {
            this.itemNum = itemNum;
            requestLayout();
            invalidate();
        }
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    public void setLineSpacingMultiplier(float multiplier) {
        if (multiplier > 0) {
            this.lineSpacingMultiplier = multiplier;
            requestLayout();
            invalidate();
        }
    }

    private int getCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /**
     * A numeric item is checked against the special values first and then formatted by type. Any
     * item that is not a number is shown as it is.
     */
    private String getText(int index) {
        String text = String.valueOf(adapter.getItem(index));
        int value;
        try {
            value = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return text;
        }
        switch (value) {
            case VALUE_AM:
                return getContext().getString(R.string.am);
            case VALUE_PM:
                return getContext().getString(R.string.pm);
            case VALUE_CM:
                return "cm";
            case VALUE_FOOTIN:
                return "ft/in";
            case VALUE_KG:
                return "kg";
            case VALUE_LB:
                return "lb";
        }
        switch (type) {
            case 4:
            case 6:
            case 7:
                return text + " " + getContext().getString(R.string.minu_unit);
            case 5:
                // Reads the value as total inches: 70 becomes 5'10".
                return value / 12 + "'" + value % 12 + "\"";
            default:
                return text;
        }
    }

    private float textHeight() {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // Natural height is text height times spacing times visible count. For example, 24 px
            // × 2 × 5 gives 240 px plus padding, capped by any AT_MOST limit.
            height = (int) (textHeight() * lineSpacingMultiplier * itemNum) + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
        }
        int maxText = 0;
        // Asks for twice the widest label, so every item is formatted on each measure.
        for (int i = 0; i < getCount(); i++) {
            maxText = Math.max(maxText, (int) textPaint.measureText(getText(i)));
        }
        int width = resolveSize(maxText * 2 + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /** 每项的高度: 可见高度平分给 itemNum 项 */
    private float itemHeight() {
        // Uses the laid-out height rather than the text height, so a fixed or capped height
        // spreads the items across it. It is zero or less before layout.
        return (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / itemNum;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        float itemHeight = itemHeight();
        // Nothing is drawn with no items or no item height; this also keeps mod from dividing by
        // zero.
        if (count == 0 || itemHeight <= 0) {
            return;
        }
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The two dividers bound the centre slot, which is one item tall.
        float top = centerY - itemHeight / 2;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Offset from a row's centre to its baseline, so the text is vertically centred on y.
        float baseline = -(fm.ascent + fm.descent) / 2;
        int base = (int) Math.floor(position);
        // Rows from base - half to base + half + 1 cover the visible rows plus a partly shown one
        // at each edge. With itemNum 5 at position 3.4, rows 0 to 7 are drawn.
        int half = itemNum / 2 + 1;
        canvas.save();
        // Clipping to the padded area hides rows scrolled into the padding.
        canvas.clipRect(0, getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());
        for (int i = base - half; i <= base + half + 1; i++) {
            if (!cyclic && (i < 0 || i >= count)) {
                continue;
            }
            // For example, row 4 at position 3.4 with 48 px items sits 28.8 px below the centre.
            float y = centerY + (i - position) * itemHeight;
            float distance = Math.abs(y - centerY);
            if (distance < itemHeight / 2) {
                // setColor also resets alpha to opaque, undoing the fade applied to the previous
                // row.
                textPaint.setColor(COLOR_CENTER);
            } else {
                textPaint.setColor(COLOR_OUTER);
                // Fades linearly with distance down to 20%. A row 96 px away, with half 3 and 48
                // px items, gets 1 - 96/144, which is alpha 85.
                int alpha = (int) (255 * Math.max(0.2f, 1 - distance / (itemHeight * half)));
                textPaint.setAlpha(alpha);
            }
            // Wraps row numbers on cyclic wheels; on other wheels the rows here are already in
            // range.
            String text = getText(mod(i, count));
            float textWidth = textPaint.measureText(text);
            float x;
            int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (horizontal == Gravity.LEFT) {
                x = getPaddingLeft();
            } else if (horizontal == Gravity.RIGHT) {
                x = getWidth() - getPaddingRight() - textWidth;
            } else {
                // Centred at width × rate / 2: rate 1 centres the text in the view, and 0.5
                // centres it in the left half.
                x = getWidth() * rate / 2 - textWidth / 2;
            }
            canvas.drawText(text, x, y + baseline, textPaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float itemHeight = itemHeight();
        // Returning false passes the touch on when the wheel has no items, no item height or is
        // disabled.
        if (getCount() == 0 || itemHeight <= 0 || !isEnabled()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopScroll();
                lastY = event.getY();
                // Stops ancestors from intercepting, so a scrolling parent cannot take the
                // vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastY;
                lastY = event.getY();
                // Moving the finger down lowers position and brings earlier items to the centre.
                // With 48 px items, 24 px down subtracts 0.5.
                position = clampPosition(position - dy / itemHeight);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second, capped at the system maximum.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocity) > minFlingVelocity) {
                    // Flings run in pixels as position × itemHeight. The velocity is negated
                    // because a downward finger lowers position.
                    int startY = (int) (position * itemHeight);
                    // Cyclic wheels get half the int range as bounds, leaving headroom around the
                    // start value. Other wheels stop at the first and last item.
                    int minY = cyclic ? Integer.MIN_VALUE / 2 : 0;
                    int maxY = cyclic ? Integer.MAX_VALUE / 2 : (int) ((getCount() - 1) * itemHeight);
                    scroller.fling(0, startY, 0, -velocity, 0, 0, minY, maxY);
                    scrollerRunning = true;
                    postInvalidateOnAnimation();
                } else {
                    snap();
                }
                break;
        }
        return true;
    }

    private void snap() {
        float itemHeight = itemHeight();
        int startY = (int) (position * itemHeight);
        // The target is the nearest whole item in pixels. If it equals the start pixel, the wheel
        // settles without animating.
        int endY = (int) (Math.round(position) * itemHeight);
        if (startY == endY) {
            settle();
            return;
        }
        scroller.startScroll(0, startY, 0, endY - startY, 200);
        scrollerRunning = true;
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (!scrollerRunning) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            // Converts the scroller's pixel y back into items, clamped for non-cyclic wheels.
            position = clampPosition(scroller.getCurrY() / itemHeight());
            postInvalidateOnAnimation();
        } else {
            scrollerRunning = false;
            // A fling usually ends between items. More than 1 px off starts a snap, whose end
            // comes back here and then settles.
            if (Math.abs(position - Math.round(position)) * itemHeight() > 1) {
                snap();
            } else {
                settle();
            }
        }
    }

    /** 停在某一项, 通知监听 */
    private void settle() {
        // Rounding and wrapping also bring a cyclic position back into 0..count-1, so it does not
        // grow over many turns.
        currentIndex = normalize(Math.round(position));
        position = currentIndex;
        invalidate();
        if (onItemSelectedListener != null) {
            // The runnable is posted, so the listener runs after the current touch or draw pass
            // returns. The field is checked again because it may be cleared before then, and the
            // value is read at run time.
            post(new Runnable() {
                @Override
                public void run() {
                    if (onItemSelectedListener != null) {
                        onItemSelectedListener.onItemSelected(getCurrentItem());
                    }
                }
            });
        }
    }

    private void stopScroll() {
        if (scrollerRunning) {
            // Halts without settling. Every caller then resets position itself or starts a new
            // drag.
            scroller.forceFinished(true);
            scrollerRunning = false;
        }
    }

    private float clampPosition(float p) {
        if (cyclic) {
            return p;
        }
        // Keeps non-cyclic positions between the first and last item; with no items the result is
        // 0.
        return Math.max(0, Math.min(p, getCount() - 1));
    }

    private int normalize(int index) {
        int count = getCount();
        if (count == 0) {
            return 0;
        }
        return cyclic ? mod(index, count) : Math.max(0, Math.min(index, count - 1));
    }

    private static int mod(int a, int n) {
        // Java's % keeps the dividend's sign, so negative results are shifted up: mod(-1, 12) is
        // 11.
        int r = a % n;
        return r < 0 ? r + n : r;
    }
}
