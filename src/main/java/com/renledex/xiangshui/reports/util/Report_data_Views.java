/*
 * Binds one day's sleep-report layout. The constructor looks up every child view once and
 * registers itself as click listener, then updateViewsValues fills the views from an Analysis and
 * a list of EnvironBean. The source id picks what the heart and breath slots show: sleep
 * efficiency and body movement for the app (-1) or a SleepDot device, average rates with units
 * otherwise. Container tags hold the source id, value-view tags hold a higher or lower word, and
 * exception-label tags hold counts; onClick reads these tags back to build the explanation dialog.
 */
package com.renledex.xiangshui.reports.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.reports.bean.EnvironBean;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.ArrayList;

/**
 * 报告数据视图层
 */

public class Report_data_Views implements View.OnClickListener {
    private static final String TAG = Report_data_Views.class.getSimpleName();


    private View child;
    /**
     * The four environment rows, filled by setEnvronBean and each opening its own explanation
     * dialog when clicked.
     */
    private View roomTemp, roomWet, noise, light;
    private TextView avgBreath;//平均呼吸
    private TextView avgHeart;//平均心率
    /**
     * Third value slot: fall-asleep time, or deep-sleep percentage for a SleepDot source; its tag
     * may carry the higher word used in the dialog.
     */
    private TextView aSleep;
    /**
     * Heartbeat-pause and apnea labels; their tags carry the counts that onClick formats into the
     * dialog text.
     */
    private TextView exceptionHeart;
    private TextView exceptionBreath;

    /**
     * Badge images; setResultState compares its argument against these by reference to decide
     * which value view gets the higher or lower tag.
     */
    private ImageView img_avgBreath_state;
    private ImageView img_avgHeart_state;
    private ImageView img_aSleepTime_state;

    private TextView heartUnit, breathUnit, fallAsleep_unit;
    private TextView labelException;
    private ImageView hasExceptionState;
    private TextView label_heart,label_breath;
    private TextView label_report_fallAsleep;
    /**
     * ll_aSleepTime, ll_avgBreath and ll_avgHeart carry the source id (or null) in their tag so
     * onClick can tell the app or SleepDot layout from the rate layout.
     */
    private View ll_Item_data, ll_aSleepTime, ll_avgBreath, ll_avgHeart;
    private View ll_exception;
    private View exceptionLine;
    /**
     * True after an update that had environment entries, false after one with a null or empty
     * list.
     */
    private boolean needEnrion = true;
    private Activity activity;
    private ImageView icon_heart,icon_breath,img_report_icon_fallAsleep;
    /**
     * Icons and labels snapshotted from the layout so the rate layout can be restored after an app
     * or SleepDot report replaced them.
     */
    private Drawable defaultHeartIcon, defaultBreathIcon;
    private CharSequence defaultHeartLabel, defaultBreathLabel;
    private boolean ll_item_data_is_opened = false;

    /**
     * Keeps the activity for string lookups and dialogs, then binds all views under child at once.
     */
    public Report_data_Views(Activity activity, View child) {

        this.child = child;
        this.activity = activity;
        initViews(child);
    }

    //tag 中保存的是 sourceId
    private boolean isAppOrBuckleSource(Object tag) {
        // The tag is compared as text, so an Integer -1 matches "-1"; the SleepDot check runs only
        // when that fails, and a null tag gives false.
        return tag != null && (tag.toString().equals(String.valueOf(-1)) || isBuckleSource(tag));
    }

    private boolean isBuckleSource(Object tag) {
        // Parses the tag text as an int and asks DeviceType whether that id is a SleepDot type.
        return DeviceType.isSleepDot(Integer.parseInt(tag != null ? tag.toString() : ""));
    }

    /**
     * Checks run in order: above maxValue is high, then negative is empty, then at least minValue
     * is good, else low. With 50 and 100, 105 gives high and puts Label_Higher in avgHeart's tag,
     * -1 gives empty, and 48 gives low with Label_Lower. With minValue -1, every value from 0 to
     * maxValue is good.
     */
    private void setResultState(ImageView iv_state, int avgParam, int minValue, int maxValue) {
        int resId;
        if (avgParam > maxValue) {
            resId = R.drawable.report_high;
            if (iv_state == img_avgHeart_state) {
                avgHeart.setTag(activity.getString(R.string.Label_Higher));
            } else if (iv_state == img_avgBreath_state) {
                avgBreath.setTag(activity.getString(R.string.Label_Higher));
            } else if (iv_state==img_aSleepTime_state){
                aSleep.setTag(activity.getString(R.string.Label_Higher));
            }

        } else if (avgParam < 0) {
            resId = R.drawable.report_empty;
        } else if (avgParam >= minValue) {
            resId = R.drawable.report_good;
        } else {
            resId = R.drawable.report_low;
            if (iv_state == img_avgHeart_state) {
                avgHeart.setTag(activity.getString(R.string.Label_Lower));
            } else if (iv_state == img_avgBreath_state) {
                avgBreath.setTag(activity.getString(R.string.Label_Lower));
            }
        }

        iv_state.setImageResource(resId);
    }

    /**
     * Negative values mean no data and show "--"; for example -1 shows "--" while 0 shows "0".
     */
    private void setTextView(TextView v, int realValue) {

        if (realValue < 0) {
            v.setText("--");
        } else {
            v.setText(String.valueOf(realValue));
        }
    }

    /**
     * Maps a level to one of five strings: -10 and -2 give level 0, -5 and -1 level 1, 0 level 2,
     * 1 and 5 level 3, 2 and 10 level 4. Other positive values fall back to level 3 and other
     * negatives to level 1, so 7 gives level 3 and -3 gives level 1.
     */
    private String getBodyMoveLevel(int sleepStaus){
        switch (sleepStaus){
            case -10:
            case -2:
                return activity.getString(R.string.BodyMoveLevel_0);
            case -5:
            case -1:
                return activity.getString(R.string.BodyMoveLevel_1);
            case 0:
                return activity.getString(R.string.BodyMoveLevel_2);
            case 5:
            case 1:
                return activity.getString(R.string.BodyMoveLevel_3);
            case 10:
            case 2:
                return activity.getString(R.string.BodyMoveLevel_4);
            default:
                if (sleepStaus > 0){
                    return activity.getString(R.string.BodyMoveLevel_3);
                }else if (sleepStaus < 0){
                    return activity.getString(R.string.BodyMoveLevel_1);
                }else {
                    return activity.getString(R.string.BodyMoveLevel_2);
                }
        }
    }


    /**
     * 更新数据
     */
    public void updateViewsValues(int sourceId, Analysis analysisInfo, ArrayList<EnvironBean> environBeen) {

        // The log counts a null environment list as 0 entries.
        LogUtil.eThrowable(TAG,"updateViewsValues   环境参数："+(environBeen == null ? 0 : environBeen.size())+"source:"+sourceId);

        // For the app or a SleepDot source the heart slot is reused for sleep efficiency with a
        // percent sign and the breath slot for body movement, with both unit labels hidden.
        if (sourceId==-1||DeviceType.isSleepDot(sourceId)) {
            //SleepDot 或 app
            ll_avgBreath.setTag(sourceId);
            ll_avgHeart.setTag(sourceId);
            avgHeart.setText(analysisInfo.getSleepEfficient() + "%");
            icon_heart.setImageResource(R.drawable.report_rate);
            label_heart.setText(R.string.Label_sleep_efficient);
            heartUnit.setVisibility(View.GONE);
            avgBreath.setText(getBodyMoveLevel(analysisInfo.getBodyMoveLevel()));
            icon_breath.setImageResource(R.drawable.report_movement);
            label_breath.setText(R.string.Label_TurnOver);
            breathUnit.setVisibility(View.GONE);
            // Efficiency is graded against 80 to 120: 85 is good, while 70 is low and puts
            // Label_Lower into avgHeart's tag.
            setResultState(img_avgHeart_state, analysisInfo.getSleepEfficient(), 80, 120);
            // Passing -1 makes the body-movement badge always show the empty image.
            setResultState(img_avgBreath_state, -1, 80, 120);
        }else {
            // Clears the container tags and restores the layout's own icons, labels and units,
            // undoing an earlier app or SleepDot render on the same views.
            ll_avgBreath.setTag(null);
            ll_avgHeart.setTag(null);
            icon_heart.setImageDrawable(defaultHeartIcon);
            label_heart.setText(defaultHeartLabel);
            heartUnit.setVisibility(View.VISIBLE);
            icon_breath.setImageDrawable(defaultBreathIcon);
            label_breath.setText(defaultBreathLabel);
            breathUnit.setVisibility(View.VISIBLE);
            setTextView(avgBreath, analysisInfo.getAvgBreathRate());
            setTextView(avgHeart, analysisInfo.getAvgHeartRate());
            // A rate of 255 is passed as -1 so its badge shows empty; otherwise breath is graded
            // against 12 to 20 and heart against 50 to 100, so a breath rate of 22 is high.
            setResultState(img_avgBreath_state, analysisInfo.getAvgBreathRate() == 255 ? -1 : analysisInfo.getAvgBreathRate(), 12, 20);
            setResultState(img_avgHeart_state, analysisInfo.getAvgHeartRate() == 255 ? -1 : analysisInfo.getAvgHeartRate(), 50, 100);
        }

        // Only a SleepDot source, not the app, switches the third slot to deep-sleep percentage
        // and hides its badge.
        if (DeviceType.isSleepDot(sourceId)) {
            // onClick's fall-asleep case reads this tag to show the deep-sleep explanation.
            ll_aSleepTime.setTag(sourceId);
            aSleep.setText(analysisInfo.getMdDeepSleepPerc() + "%");
            img_report_icon_fallAsleep.setImageResource(R.drawable.report_deepsleep);
            label_report_fallAsleep.setText(R.string.Label_sleep_deepsleepefficient);
            fallAsleep_unit.setVisibility(View.GONE);
            img_aSleepTime_state.setVisibility(View.GONE);
        }else {
            setTextView(aSleep, analysisInfo.getAsleepTime());
            img_aSleepTime_state.setVisibility(View.VISIBLE);
            // With minValue -1, any time from 0 to 30 is good, above 30 is high and writes
            // Label_Higher into aSleep's tag, and a negative time shows the empty badge.
            setResultState(img_aSleepTime_state, analysisInfo.getAsleepTime(), -1, 30);
        }


        // A count of zero or below blanks the label and removes its compound drawables; a positive
        // count is kept in the tag for the dialog text.
        if (analysisInfo.getHeartbeatPauseCount() <= 0) {
            exceptionHeart.setText("");
            exceptionHeart.setCompoundDrawables(null, null, null, null);
        } else {
            exceptionHeart.setTag(analysisInfo.getHeartbeatPauseCount());
            exceptionHeart.setText(R.string.label_excep_heart);

        }

        if (analysisInfo.getApneaCount() <= 0) {
            exceptionBreath.setText("");
            exceptionBreath.setCompoundDrawables(null, null, null, null);
        } else {
            exceptionBreath.setText(R.string.label_excep_breath);
            exceptionBreath.setTag(analysisInfo.getApneaCount());
        }

        //如果有环境监测数据
        if (environBeen != null && environBeen.size() != 0) {

            needEnrion = true;

            for (int i = 0; i < environBeen.size(); i++) {
                View item = null;
                // The four monitor icons select humidity, light, noise or temperature; any other
                // id leaves item null.
                switch (environBeen.get(i).resId) {
                    case R.drawable.monitor_humidity:
                        item = roomWet;
                        break;
                    case R.drawable.monitor_light:
                        LogUtil.eThrowable(TAG,"xxxxxxx亮度");

                        item = light;
                        break;
                    case R.drawable.monitor_noise:
                        LogUtil.eThrowable(TAG,"xxxxxxx噪音");

                        item = noise;
                        break;
                    case R.drawable.monitor_temperature:
                        item = roomTemp;
                        break;
                }

                setEnvronBean(environBeen.get(i), item);

            }

        } else {
            needEnrion = false;

        }

    }

    /**
     * Looks up the same four child ids inside whichever row is passed, so each environment row
     * layout must contain them.
     */
    private void setEnvronBean(EnvironBean enviromItem, View viewItem) {

        ImageView img = (ImageView) viewItem.findViewById(R.id.report_icon_item);
        TextView label = (TextView) viewItem.findViewById(R.id.label_report_item);
        TextView valueText = (TextView) viewItem.findViewById(R.id.value_avg_item);
        TextView valueUnit = (TextView) viewItem.findViewById(R.id.unit_item);
        img.setImageResource(enviromItem.resId);
        label.setText(enviromItem.labelId);
        valueText.setText(truncateRange(enviromItem.range));
        valueUnit.setText(enviromItem.unitId);
    }

    /**
     * 以W结尾的范围值，去掉两端数值的小数部分
     */
    private String truncateRange(String range) {

        // Only text longer than 5 characters that ends in W and has exactly one "~" is rewritten;
        // for example "12.5W~30.75W" becomes "12W~30W", while "3W~5W" is returned unchanged.
        if (range != null && range.length() > 5) {
            if (range.endsWith("W")) {

                String strArr[] = range.split("~");

                if (strArr.length == 2) {

                    String dotSplit = "\\.";//split需要转义字符

                    String start = strArr[0];
                    String end = strArr[1];

                    if (start.contains(".")) {
                        // Keeps the digits before the first dot and appends W again, because
                        // splitting on the dot dropped it.
                        start = start.split(dotSplit)[0] + "W";

                    }

                    if (end.contains(".")) {
                        end = end.split(dotSplit)[0] + "W";
                    }
                    range = start + "~" + end;
                }
            }
        }

        return range;

    }

    /**
     * Runs from the constructor, so the default icons and labels are captured before any update
     * can replace them.
     */
    private void initViews(View child) {
        roomTemp = child.findViewById(R.id.item_temp);
        roomTemp.setOnClickListener(this);
        roomWet = child.findViewById(R.id.item_wet);
        roomWet.setOnClickListener(this);
        noise = child.findViewById(R.id.item_noise);
        noise.setOnClickListener(this);
        light = child.findViewById(R.id.item_light);
        light.setOnClickListener(this);

        ll_Item_data = child.findViewById(R.id.ll_item_report_day);
        ll_exception = child.findViewById(R.id.ll_report_except);
        exceptionHeart = (TextView) child.findViewById(R.id.tv_report_except_heart);
        exceptionHeart.setOnClickListener(this);
        exceptionBreath = (TextView) child.findViewById(R.id.tv_report_except_breath);
        exceptionBreath.setOnClickListener(this);
        labelException = (TextView) child.findViewById(R.id.tv_label_exception);
        exceptionLine = child.findViewById(R.id.line_exception);

        ll_aSleepTime = child.findViewById(R.id.ll_report_fallASleep);
        ll_aSleepTime.setOnClickListener(this);
        ll_avgBreath = child.findViewById(R.id.ll_report_avgBreath);
        ll_avgBreath.setOnClickListener(this);
        ll_avgHeart = child.findViewById(R.id.ll_report_avgHeart);
        ll_avgHeart.setOnClickListener(this);
        avgHeart = (TextView) child.findViewById(R.id.value_avg_heart);
        icon_heart = (ImageView) child.findViewById(R.id.report_icon_heart);
        label_heart = (TextView) child.findViewById(R.id.label_report_heart);
        heartUnit = (TextView) child.findViewById(R.id.tv_heartUnit);
        avgBreath = (TextView) child.findViewById(R.id.value_avg_breath);
        icon_breath = (ImageView) child.findViewById(R.id.report_icon_breath);
        label_breath = (TextView) child.findViewById(R.id.label_report_breath);
        breathUnit = (TextView) child.findViewById(R.id.tv_breahtUnit);
        // Snapshot used by the rate branch of updateViewsValues to restore these views.
        defaultHeartIcon = icon_heart.getDrawable();
        defaultBreathIcon = icon_breath.getDrawable();
        defaultHeartLabel = label_heart.getText();
        defaultBreathLabel = label_breath.getText();
        aSleep = (TextView) child.findViewById(R.id.value_avg_fallASleep);
        hasExceptionState = (ImageView) child.findViewById(R.id.img_report_has_exception);

        img_avgBreath_state = (ImageView) child.findViewById(R.id.report_icon_good_breath);
        img_avgHeart_state = (ImageView) child.findViewById(R.id.report_icon_good_heart);
        img_aSleepTime_state = (ImageView) child.findViewById(R.id.report_icon_good_fallAsleep);

        img_report_icon_fallAsleep = (ImageView) child.findViewById(R.id.report_icon_fallAsleep);
        label_report_fallAsleep = (TextView) child.findViewById(R.id.label_report_fallAsleep);
        fallAsleep_unit = (TextView) child.findViewById(R.id.fallAsleep_unit);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {

            case R.id.item_light:
                // Each environment row is disabled around the showExplinDialog call and enabled
                // again as soon as it returns.
                v.setEnabled(false);
                DialogUtil.showExplinDialog(R.string.roomLight_intro, R.string.roomLight, activity,v);
                v.setEnabled(true);

                break;

            case R.id.item_noise:
                v.setEnabled(false);
                DialogUtil.showExplinDialog(R.string.roomNoise_intro, R.string.roomNoise, activity,v);
                v.setEnabled(true);

                break;

            case R.id.item_temp:
                v.setEnabled(false);
                DialogUtil.showExplinDialog(R.string.roomTemp_Intro, R.string.roomTemp, activity,v);
                v.setEnabled(true);

                break;

            case R.id.item_wet:
                v.setEnabled(false);

                DialogUtil.showExplinDialog(R.string.roomWet_Intro, R.string.roomWet, activity,v);
                v.setEnabled(true);

                break;

            case R.id.ll_report_avgBreath:  //体动监测
                // A container tagged with -1 or a SleepDot id gets the body-movement text.
                // Otherwise the plain breath intro is shown, unless avgBreath's tag holds a higher
                // or lower word.
                if (isAppOrBuckleSource(v.getTag())) {
                    DialogUtil.showExplinDialog(R.string.Intro_BodyMove, R.string.Label_TurnOver,activity,v);
                } else {
                    if (avgBreath.getTag() == null) {
                        DialogUtil.showExplinDialog(R.string.AvgBreath_Intro, R.string.avg_breath,activity,v);

                    } else {
                        String state = avgBreath.getTag().toString();
                        // The word from the tag, such as Label_Higher, is formatted into the
                        // opening sentence and placed before the general breath intro.
                        String res = activity.getString(R.string.AvgBreath_Intro_begin, state);
                        DialogUtil.showExplinDialog(res + activity.getString(R.string.AvgBreath_Intro), activity.getString(R.string.avg_breath), activity,v);
                    }
                }
                break;

            case R.id.ll_report_avgHeart:
                // Same pattern as breath: efficiency text for app or SleepDot, else the heart
                // intro, prefixed when avgHeart carries a higher or lower word.
                if (isAppOrBuckleSource(v.getTag())) {
                    DialogUtil.showExplinDialog(R.string.Intro_Sleep_Efficient, R.string.Label_sleep_efficient,activity,v);
                } else {
                    if (avgHeart.getTag() == null) {
                        DialogUtil.showExplinDialog(R.string.heartRate_intro, R.string.avg_heart, activity,v);

                    } else {
                        String state = avgHeart.getTag().toString();
                        String res = activity.getString(R.string.AvgHeart_Intro_begin, state);
                        DialogUtil.showExplinDialog(res + activity.getString(R.string.heartRate_intro), activity.getString(R.string.avg_heart), activity,v);
                    }
                }
                break;

            case R.id.ll_report_fallASleep:
                // Only a SleepDot tag shows the deep-sleep text, whose "666666" markers are
                // replaced with "<br>" before display.
                if (v.getTag() != null&& isBuckleSource(v.getTag())){
                    DialogUtil.showExplinDialog(activity.getString(R.string.Intro_sleep_deepsleepefficient) .replace("666666","<br>"), activity.getString(R.string.Label_sleep_deepsleepefficient), activity, v);
                }else {
                    // Without a SleepDot tag the fall-asleep intro is shown, prefixed when aSleep
                    // carries the higher word from setResultState.
                    if (aSleep.getTag() == null) {
                        DialogUtil.showExplinDialog(R.string.aSleeptimeIntro, R.string.aSleepTime, activity,v);
                    } else {
                        String state = aSleep.getTag().toString();
                        String res = activity.getString(R.string.aSleeptimeIntro_begin, state);
                        DialogUtil.showExplinDialog(res + activity.getString(R.string.aSleeptimeIntro), activity.getString(R.string.aSleepTime), activity,v);
                    }
                }
                break;
            case R.id.tv_report_except_breath:
                // The apnea count stored in the tag by updateViewsValues is formatted into the
                // intro text; the tag is set only when the count was positive.
                String breathIntro = activity.getString(R.string.intro_breathPause, v.getTag().toString());
                DialogUtil.showExplinDialog(breathIntro, activity.getString(R.string.label_excep_breath), activity,v);
                break;
            case R.id.tv_report_except_heart:
                // Same as apnea, using the heartbeat-pause count from this label's tag.
                String heartIntro = activity.getString(R.string.intro_heartbeatPause, v.getTag().toString());
                DialogUtil.showExplinDialog(heartIntro, activity.getString(R.string.label_excep_heart), activity,v);
                break;
        }

    }

}
