/*
 * Draws a horizontal stacked bar of four sleep levels (deep, mid, light and wake) with a name and
 * a large percentage under each segment. setSleep loads the four values into ScaleBean holders and
 * requests a redraw. onDraw lays the segments end to end from the left padding, and places each
 * label either at its segment start or after the previous label, pulling it back if it would run
 * past the bar end. The no-data flag turns every colour to grey and every number to 0.
 */
package com.renledex.xiangshui.reports.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DensityUtil;

public class LineScaleView extends View {
    private Resources res;
    private Paint paint;
    //左右空白
    private float paddingLeft = 10;
    private float paddingRight = 10;
    //大小字体大小
    private float bigSize = 26f;
    private float smallSize = 12f;
    private float labelSize = 12f;

    /**
     * Bar length in pixels, taken from the screen width minus both paddings in the constructor
     * rather than from the view's measured width.
     */
    private float width = 400;

    public LineScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Padding values become pixels and text sizes become scale-aware pixels before any
        // drawing.
        paddingLeft = DensityUtil.dip2px(context, paddingLeft);
        paddingRight = DensityUtil.dip2px(context, paddingRight);
        smallSize = DensityUtil.sp2px(context, smallSize);
        bigSize = DensityUtil.sp2px(context, bigSize);
        labelSize = DensityUtil.sp2px(context, labelSize);
        res = context.getResources();
        width = (ActivityUtil.getScreenWidth(context) - paddingLeft - paddingRight);

        // 等级：0 清醒，1 浅睡，2 中度，3 深睡
        deepsleep = new ScaleBean(context, 3);
        light = new ScaleBean(context, 1);
        rem = new ScaleBean(context, 2);
        wake = new ScaleBean(context, 0);

        paint = new android.graphics.Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // lineHeight already holds 10 here, because field initialisers run before the constructor
        // body even though it is declared below; it is used as pixels, with no dp conversion.
        paint.setStrokeWidth(lineHeight);
        paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    /**
     * Stroke width of the bar, and the offset from the bar to the label baselines.
     */
    private float lineHeight = 10;

    ScaleBean deepsleep = null;
    ScaleBean light = null;
    ScaleBean rem = null;
    ScaleBean wake = null;

    /**
     * Every bean is reset and given a total of 100, so the arguments are read as percentages:
     * getPercent returns round(min*100/100), so a deepsl of 23 shows 23%. A flag of true makes
     * getColor grey out every segment and makes onDraw print 0 for each number.
     */
    public void setSleep(int wakemin, int deepsl, int slrem, int slight, boolean flag) {
        nodata = flag;
        deepsleep.init();
        deepsleep.setAllMin(100);
        light.init();
        light.setAllMin(100);
        rem.init();
        rem.setAllMin(100);
        wake.init();
        wake.setAllMin(100);

        deepsleep.addMin(deepsl);
        light.addMin(slight);
        rem.addMin(slrem);
        wake.addMin(wakemin);
        postInvalidate();
    }

    /**
     * Adds the widths of the two strings, each at its own size, and skips null or empty ones. It
     * leaves the paint's text size changed, so callers set the size again before drawing.
     */
    public int getTextWidth(String strBig, float bigSize, String strSmall, float smallSize, Paint paint) {
        int bigvalue = 0;
        int smallvalue = 0;
        if (null != strBig && !"".equals(strBig)) {
            paint.setTextSize(bigSize);
            bigvalue = (int) paint.measureText(strBig);
        }
        if (null != strSmall && !"".equals(strSmall)) {
            paint.setTextSize(smallSize);
            smallvalue = (int) paint.measureText(strSmall);
        }
        return bigvalue + smallvalue;
    }

    /**
     * Starts as true, so everything draws in the no-data style until setSleep passes false.
     */
    private boolean nodata = true;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // restoreToCount at the end uses this count to undo the padding translation along with any
        // later saves.
        int saveCount = canvas.save();
        canvas.translate(paddingLeft, 0);
        float level1_X = 0;
        int level1_percent_width = 0;

        // Name baselines sit lineHeight+labelSize below the bar, and the big percentage baselines
        // sit bigSize further down.
        float percent_y = lineHeight + labelSize;
        float text_y = percent_y + bigSize;
        //深睡眠
        paint.setColor(getColor(deepsleep.getScaleLevel()));
        // Each segment is width*percent/100 long, cut to whole pixels, and the segments follow one
        // another from x 0.
        int endX = (int) (width * deepsleep.getPercent() / 100.0f);
        canvas.drawLine(level1_X, 0, level1_X + endX, 0, paint);
        //画百分比
        level1_percent_width = getTextWidth(deepsleep.getScaleName(), labelSize, null, 0, paint);
        int level1_text_width = getTextWidth(deepsleep.getPercent() + "", bigSize, "%", smallSize, paint);
        // The column width kept for overlap checks is the larger of the name width and the
        // number-plus-percent width.
        level1_percent_width = level1_percent_width >= level1_text_width ? level1_percent_width : level1_text_width;
        paint.setTextSize(bigSize);
        float percent_width = paint.measureText(deepsleep.getPercent() + "");
        // In no-data mode the placeholder 0 is measured instead, so the % sign follows the number
        // actually drawn.
        if (nodata) {
            canvas.drawText("0", level1_X, text_y, paint);
            percent_width = paint.measureText("0");
        } else {
            canvas.drawText(deepsleep.getPercent() + "", level1_X, text_y, paint);
        }

        paint.setTextSize(smallSize);
        canvas.drawText("%", level1_X + percent_width, text_y, paint);
        //画标题
        paint.setTextSize(labelSize);
        paint.setColor(getResources().getColor(R.color.white_50));
        canvas.drawText(deepsleep.getScaleName(), level1_X, lineHeight + labelSize, paint);

        float level2_X = endX;
        int level2_percent_width = 0;
        //中度睡眠
        paint.setColor(getColor(rem.getScaleLevel()));
        level2_X = level2_X + (int) (width * rem.getPercent() / 100.0f);
        canvas.drawLine(endX, 0, level2_X, 0, paint);

        //画百分比
        level2_percent_width = getTextWidth(rem.getScaleName(), labelSize, null, 0, paint);
        int level2_text_width = getTextWidth(rem.getPercent() + "", bigSize, "%", smallSize, paint);
        level2_percent_width = level2_percent_width >= level2_text_width ? level2_percent_width : level2_text_width;
        paint.setTextSize(smallSize);

        // The second label starts at its segment's start, or after the first label's column if
        // that column reaches further; for example, endX 30 and a 60 px first column put it at 60.
        float level2_text_x = endX > level1_percent_width ? level1_X + endX : level1_X + level1_percent_width;

        // If the label would run past the bar end, it is pulled back to width minus three column
        // widths.
        if (level2_text_x + level2_percent_width > width) {
            level2_text_x = width - level2_percent_width * 3;
        }
        paint.setTextSize(bigSize);
        percent_width = paint.measureText(rem.getPercent() + "");
        if (nodata) {
            canvas.drawText("0", level2_text_x, text_y, paint);
            percent_width = paint.measureText("0");
        } else {
            canvas.drawText(rem.getPercent() + "", level2_text_x, text_y, paint);
        }
        paint.setTextSize(smallSize);
        canvas.drawText("%", level2_text_x + percent_width, text_y, paint);
        paint.setTextSize(labelSize);
        paint.setColor(getResources().getColor(R.color.white_50));
        canvas.drawText(rem.getScaleName(), level2_text_x, percent_y, paint);

        //轻度睡眠
        int level3_percent_width = 0;
        float level3_x = level2_X;
        paint.setColor(getColor(light.getScaleLevel()));
        level3_x = level3_x + (int) (width * light.getPercent() / 100.0f);
        canvas.drawLine(level2_X, 0, level3_x, 0, paint);

        //画百分比
        level3_percent_width = getTextWidth(light.getScaleName(), smallSize, null, 0, paint);
        int level3_text_width = getTextWidth(light.getPercent() + "", bigSize, "%", smallSize, paint);
        level3_percent_width = level3_percent_width >= level3_text_width ? level3_percent_width : level3_text_width;
        paint.setTextSize(smallSize);

        //百分比
        float level3_text_x = level2_text_x + level2_percent_width > level2_X ? level2_text_x + level2_percent_width : level2_X;
        // The third label follows whichever ends later, the second label's column or the start of
        // its own segment; on overflow it moves back to width minus two column widths.
        if (level3_text_x  + level3_percent_width > width) {
            level3_text_x   = width - level3_percent_width * 2;
        }
        paint.setTextSize(bigSize);
        percent_width = paint.measureText(light.getPercent() + "");
        if (nodata) {
            canvas.drawText("0", level3_text_x, text_y, paint);
            percent_width = paint.measureText("0");
        } else {
            canvas.drawText(light.getPercent() + "", level3_text_x, text_y, paint);
        }
        paint.setTextSize(smallSize);
        canvas.drawText("%", level3_text_x + percent_width, text_y, paint);

        paint.setTextSize(labelSize);
        paint.setColor(getResources().getColor(R.color.white_50));
        canvas.drawText(light.getScaleName(), level3_text_x, percent_y, paint);

        //清醒
        float wake_x = level3_x;
        int wake_percent_width = 0;
        paint.setColor(getColor(wake.getScaleLevel()));
        // enWidth only decides where the label goes; the wake segment itself runs from the end of
        // light sleep to the bar end and takes up any rounding leftovers.
        int enWidth = (int) (width * wake.getPercent() / 100.0f);
        canvas.drawLine(level3_x, 0, width, 0, paint);

        //画百分比
        wake_percent_width = getTextWidth(wake.getScaleName(), labelSize, null, 0, paint);
        int wake_text_width = getTextWidth(wake.getPercent() + "", bigSize, "%", smallSize, paint);
        wake_percent_width = wake_percent_width >= wake_text_width ? wake_percent_width : wake_text_width;
        paint.setTextSize(smallSize);

        //百分比
        if (enWidth > wake_percent_width) {
            // When the wake segment is wider than its label, the label follows the third one in
            // the same way; otherwise it is right-aligned at width minus its column width.
            wake_x = level3_text_x + level3_percent_width > level3_x ? level3_text_x + level3_percent_width : level3_x;
        } else {
            wake_x = width - wake_percent_width;
        }
        paint.setTextSize(bigSize);
        // The wake figure is 100 minus the other three, so outside no-data mode the four printed
        // numbers add up to 100; for example, 23, 20 and 45 give 12.
        percent_width = paint.measureText((100 - deepsleep.getPercent() - rem.getPercent() - light.getPercent()) + "");
        if (nodata) {
            canvas.drawText("0", wake_x, text_y, paint);
            percent_width = paint.measureText("0");
        } else {
            canvas.drawText((100 - deepsleep.getPercent() - rem.getPercent() - light.getPercent()) + "", wake_x, text_y, paint);
        }
        paint.setTextSize(smallSize);
        canvas.drawText("%", wake_x + percent_width, text_y, paint);

        paint.setTextSize(labelSize);
        paint.setColor(getResources().getColor(R.color.white_50));
        canvas.drawText(wake.getScaleName(), wake_x, percent_y, paint);
        //恢复。记录状态
        canvas.restore();
        canvas.save();
        // Rolls back to the count saved at the start, which removes the translation.
        canvas.restoreToCount(saveCount);
    }

    /**
     * In no-data mode every level gets the grey white_50; otherwise levels 0 to 3 map to their own
     * colours and any other level falls back to white_50.
     */
    private int getColor(int level) {
        if (nodata) {
            return res.getColor(R.color.white_50);
        }
        switch (level) {
            case 3:
                return res.getColor(R.color.deep_sleep);
            case 1:
                return res.getColor(R.color.light_sleep);
            case 2:
                return res.getColor(R.color.rem_sleep);
            case 0:
                return res.getColor(R.color.wake);
            default:
                return res.getColor(R.color.white_50);
        }
    }




    /**
     * Holds one sleep level's minutes and total for the percentage, and looks up its display name
     * from the level.
     */
    class ScaleBean {
        private int scaleLevel;
        private String scaleName;
        private int minutes;
        private int allMin;

        Context context;

        public ScaleBean(Context context, int scaleLevel) {
            this.context = context;
            this.scaleLevel = scaleLevel;
        }

        public void init() {
            minutes = 0;
            allMin = 0;
        }

        /**
         * For levels 0 to 3 the name is reloaded from string resources on each call, which
         * overwrites any value given to setScaleName; for other levels the stored name is
         * returned, and it is null if never set.
         */
        public String getScaleName() {
            switch (scaleLevel) {
                case 3:
                    scaleName = context.getString(R.string.sleep_deep);
                    break;
                case 2:
                    scaleName = context.getString(R.string.sleep_mid);
                    break;
                case 1:
                    scaleName = context.getString(R.string.sleep_light);
                    break;
                case 0:
                    scaleName = context.getString(R.string.sleep_wake);
                    break;
            }
            return scaleName;
        }

        public void setScaleName(String scaleName) {
            this.scaleName = scaleName;
        }

        public int getScaleLevel() {
            return scaleLevel;
        }

        public void setScaleLevel(int scaleLevel) {
            this.scaleLevel = scaleLevel;
        }

        public void setMinutes(int minutes) {
            this.minutes = minutes;
        }

        public void setAllMin(int allMin) {
            this.allMin = allMin;
        }

        /**
         * Before setSleep sets a total, allMin is 0 and every level reports 25%, an even four-way
         * split.
         */
        public int getPercent() {
            if (allMin != 0) {
                return Math.round(minutes * 100.f / allMin);
            } else {
                return 25;
            }
        }

        /**
         * Adds to the minutes instead of replacing them, which is why setSleep calls init first to
         * clear them.
         */
        public void addMin(int min) {
            this.minutes += min;
        }
    }
}
