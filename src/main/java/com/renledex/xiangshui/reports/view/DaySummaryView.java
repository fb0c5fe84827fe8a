/*
 * Draws a sleep summary: a blurred, gradient-shaded arc across the top of a circle as wide as the
 * view, a moon icon with the start time at the left, a sun icon with the end time at the right,
 * and a centred "time asleep" label with hours and minutes below them. setSummary fills the time
 * strings and the record count, then requests a redraw. layout builds the circle rectangle and the
 * arc-end height that onDraw depends on, so layout must have run before the first draw. Both
 * paints are set up once in init and reused, with their text sizes switched piece by piece.
 */
package com.renledex.xiangshui.reports.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.TimeUtill;

public class DaySummaryView extends View {
    //绘制时间轴线  比背景大一些
    private RectF rectF;
    /**
     * Vertical drop from the top of the circle to the arc's end points, set in layout and used to
     * place the time row just below the arc.
     */
    private int height;
    //刻度所占圆周角度
    private int angle=70;
    //外环宽度
    private int ringWidth=40;
    //时间文字大小
    private int timeSize=16;
    //am文字大小
    private int amTextSize=8;
    //睡眠时长标题大小
    private int LabelTextSize =20;
    //睡眠时长值大小
    private int ValueTimeSize =48;

    //记录条数，用于计算睡着和醒来时间
    private int reconds=100;

    //入睡时间文字
    private String begin="12:00";
    //入睡时间上下文字
    private String beginAm="";
    //醒来时间文字
    private String end="12:55";
    //醒来时间上下文字
    private String endAM="";

    /**
     * Decoded once in init; their widths and heights also set the offsets of the text drawn next
     * to them.
     */
    private Bitmap sun,moon;
    public DaySummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    /**
     * Treats each record as one minute: the end time is startTime plus (count-1)*60 seconds, so
     * 100 records end 99 minutes after the start, and startTime is scaled by 1000 to milliseconds.
     * Index 0 of each returned array is the main time text and index 1 is the small text drawn
     * beside it. postInvalidate lets this run off the UI thread.
     */
    public void setSummary(Summary summary){
        reconds=summary.getRecordCount();
        String[] startTimeStr= TimeUtill.GetTimeStrByMill(summary.getStartTime()*1000L,summary.getTimezone(),0);
        begin=startTimeStr[0];
        beginAm=startTimeStr[1];
        String[] endTimeStr= TimeUtill.GetTimeStrByMill((summary.getStartTime()+(reconds-1)*60)*1000L, summary.getTimezone(),0);
        end=endTimeStr[0];
        endAM=endTimeStr[1];
        postInvalidate();
    }
    Paint paint, paint2;

    /**
     * ringWidth is 40 dp, or 50 dp on one device model, and is turned into pixels before it sets
     * the stroke width; the blur radius is 4 dp, and paint2 is the paint for icons and text.
     */
    private void init(){
        if (Build.MODEL.equals("MI NOTE Pro")){
            ringWidth=50;
        }else{
            ringWidth=40;
        }
        ringWidth= DensityUtil.dip2px(getContext(),ringWidth);
        paint=new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(ringWidth);
        paint.setStyle(Paint.Style.STROKE);
        BlurMaskFilter blurMaskFilter = new BlurMaskFilter(DensityUtil.dip2px(getContext(),4),
                BlurMaskFilter.Blur.NORMAL);
        paint.setMaskFilter(blurMaskFilter);
        paint2=new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint2.setColor(getContext().getResources().getColor(R.color.COLOR_3));
        sun= BitmapFactory.decodeResource(getResources(),R.drawable.sun_icon);
        moon= BitmapFactory.decodeResource(getResources(),R.drawable.moon_icon);

    }
    /**
     * Fades from half-transparent white to transparent over ringWidth pixels from the circle
     * centre and repeats outward, so the shade along the arc depends on its distance from the
     * centre modulo ringWidth.
     */
    private void setShader(RectF rectF) {
        int white50  = getContext().getResources().getColor(R.color.white_50);
        RadialGradient shader = new RadialGradient(rectF.centerX(), rectF.centerY(), ringWidth,
                new int[] {white50, Color.TRANSPARENT}, null, Shader.TileMode.REPEAT);
        paint.setShader(shader);
    }
    /**
     * rectF is a square as wide as the view, pushed down by half the ring width so the stroke,
     * which is centred on the oval edge, is not cut off at the top. Example: a width of 1000 px
     * gives an offset of 500 and angle/2 = 35 degrees; cos is about 0.819, so height is about 90
     * px.
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        int px=r-l;
        rectF = new RectF(0, ringWidth/2, px, ringWidth/2 + r - l);
        setShader(rectF);
        //计算入睡醒来时间大约高度
        double cos=Math.cos((angle/2*Math.PI/180));
        int offset=px/2;
        double off2=offset*(1-cos);
        height=(int)off2;
        postInvalidate();
    }

    //画彩色刻度
    private void drawArc(Canvas canvas){
        // A start of -90-35 = -125 degrees and a 70 degree sweep centre the arc on the top of the
        // circle, since -90 points straight up in Android's angle convention.
        canvas.drawArc(rectF, -90-angle/2, angle, false, paint);
    }
    //画刻度两边时间
    private void drawBeginAndEndTime(Canvas canvas){
        // The row starts one icon height below the arc ends plus half the ring width. Baselines at
        // textHeight plus the icon height line up with the icon bottoms, and the small text's
        // baseline at half the icon height raises it beside the time.
        int textHeight=ringWidth/2+height+moon.getHeight();
        canvas.drawBitmap(moon,0,textHeight,paint2);
        //本地时间
        paint2.setTextSize(DensityUtil.sp2px(getContext(), timeSize));
        int startTimeWidth= (int) paint2.measureText(begin);
        canvas.drawText(begin,moon.getWidth(),textHeight+ moon.getHeight(),paint2);
        //上下午
        paint2.setTextSize(DensityUtil.sp2px(getContext(), amTextSize));
        int beginAmWidth= (int) paint2.measureText(beginAm);
        canvas.drawText(beginAm,moon.getWidth()+startTimeWidth,textHeight+ ((int) moon.getHeight() /2),paint2);
        //本地时间
        paint2.setTextSize(DensityUtil.sp2px(getContext(), timeSize));
        int endTimeWidth= (int) paint2.measureText(end);

        // Right-aligns the end group: the sun icon, the end text and a gap of beginAmWidth
        // together end at rectF.right.
        float endTimeX=rectF.right-paint2.measureText(end)- sun.getWidth()-beginAmWidth;
        canvas.drawBitmap(sun,endTimeX, textHeight,paint2);
        canvas.drawText(end,sun.getWidth()+endTimeX,textHeight+ moon.getHeight(),paint2);
        //上下午
        paint2.setTextSize(DensityUtil.sp2px(getContext(), amTextSize));
        canvas.drawText(endAM,sun.getWidth()+endTimeWidth+endTimeX,textHeight+ ((int) moon.getHeight() /2),paint2);
        //睡眠时长文字
        paint2.setTextSize(DensityUtil.sp2px(getContext(), LabelTextSize));
        Rect textRect = new Rect();
        int TimeAsleepY;
        //'계산 수면 시간'의 이 텍스트 라인이 너무 길 때 잘 보이는지
        String TimeAsleep = getResources().getString(R.string.TimeAsleep);
        // Labels longer than 10 characters are pushed a further 37 px down.
        if (TimeAsleep.length() > 10) {
            TimeAsleepY = textHeight + DensityUtil.sp2px(getContext(), LabelTextSize) + 37;
        } else {
            TimeAsleepY = textHeight + DensityUtil.sp2px(getContext(), LabelTextSize);
        }
        float timeAsleepWidth = paint2.measureText(getResources().getString(R.string.TimeAsleep));
        canvas.drawText(getResources().getString(R.string.TimeAsleep),(((rectF.width()/2)+rectF.left)-(timeAsleepWidth/2)),TimeAsleepY,paint2);
        //时长
        float timeStartX=(rectF.width()/2)+rectF.left;
        // Measured at the label size still set on paint2, before the switch to the value size.
        float timeHour=paint2.measureText(getResources().getString(R.string.hour));
        paint2.setTextSize(DensityUtil.sp2px(getContext(), ValueTimeSize));
        paint2.getTextBounds("0",0,1,textRect);
        float timeHourValue=paint2.measureText(String.valueOf(reconds/60));
        float timeMinuteValue=paint2.measureText(String.valueOf(reconds%60));
        // Centres hours, hour unit, minutes and minute unit on the view centre, counting the
        // hour-unit width once for each unit; for example, 100 records show 1 and the hour unit,
        // then 40 and the minute unit.
        float hourStartX=timeStartX-(timeHour*2+timeHourValue+timeMinuteValue)/2 ;
        //计算睡眠时长的同一水平线
        int lengh=TimeAsleepY+textRect.height()+DensityUtil.dip2px(getContext(),10);
        paint2.setTextSize(DensityUtil.sp2px(getContext(), ValueTimeSize));
        // paint2 is shared, so each piece sets its text size again before it is drawn.
        canvas.drawText(String.valueOf(reconds/60),hourStartX, lengh,paint2);
        paint2.setTextSize(DensityUtil.sp2px(getContext(), LabelTextSize));
        canvas.drawText(getResources().getString(R.string.hour),hourStartX+timeHourValue, lengh,paint2);
        //计算睡眠时长的同一水平线
        paint2.setTextSize(DensityUtil.sp2px(getContext(), ValueTimeSize));
        canvas.drawText(String.valueOf(reconds%60),hourStartX+timeHourValue+timeHour, lengh,paint2);
        paint2.setTextSize(DensityUtil.sp2px(getContext(), LabelTextSize));
        canvas.drawText(getResources().getString(R.string.minute),hourStartX+timeHourValue+timeHour+timeMinuteValue, lengh,paint2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画彩色刻度
        drawArc(canvas);
        //画刻度两边时间
        drawBeginAndEndTime(canvas);
    }
}
