/*
 * Lets the user pick a bedtime and a wake-up time on wheel pickers, uploads them, and saves them
 * locally once the server accepts them. initData reads the saved 24-hour values, defaulting to
 * 22:00 and 08:00, and keeps a copy. initUI binds the views and uses mFrom to choose between the
 * complete button and the header. initWheelView then positions the hour, minute and AM/PM wheels.
 * The wheel listeners write into shared hour and minute fields, and in 12-hour mode the AM/PM
 * flags shift hours by twelve. The complete button, the header's left click and the back key all
 * go through commitInfos, which checks the gap between the two times and starts the upload task.
 */
package com.renledex.xiangshui.splash.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.mine.MineFragment;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Time table
 */
public class TimeTableActivity extends BaseActivity {
    //===========UI=========
    private TextView sleepTimeTitle, wakeTimeTitle;

    /**
     * The AM/PM wheels are shown only in 12-hour mode; in 24-hour mode the hour wheels cover 0-23
     * on their own.
     */
    private WheelView startSleepHour, finishSleepHour, startSleepMin, finishSleepMin, startSleepAm, finishSleepAm;

    //================Data===============
    private int finishTimeHour, startTimeHour, startTimeMin, finishTimeMin;
    
    /**
     * record pm or am startTime   value should be : 1 -> pm  value should be : 0 -> am
     */
    private int startTimeDividePoint = 1;

    /**
     * record pm or am  finishTime   value should be : 1 -> pm   value should be : 0 -> am
     */
    private int finishTimeDividePoint = 1;

    /**
     * Cached from TimeUtill.HourIs24 in initData and used to lay out and sync the wheels, while
     * the hour listeners ask TimeUtill directly each time.
     */
    private boolean is24 = false;

    /**
     * Turns a start-hour wheel index into a 24-hour value using the current startTimeDividePoint;
     * in 24-hour mode the index is the hour. Examples: with the PM flag, index 3 gives 15 and
     * index 12 stays 12; with the AM flag, index 12 gives 0 and any other index is kept as is.
     */
    private OnItemSelectedListener onHourItemStartSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            startTimeHour = index;
            if (!TimeUtill.HourIs24()) {//12小时制 实际时刻和index代表的时刻不一致

                //结尾标志位是pm时  index 0->12   1->1   11->11
                if(startTimeDividePoint == 1){
                    if (index == 12) {
                        startTimeHour = index;
                    } else {
                        startTimeHour = index + 12;
                    }
                }

                //结尾标志位是am时index 0->12  1->1  11->11
                if(startTimeDividePoint == 0 && index == 12) {
                    startTimeHour = 0;
                }
            }

        }
    };
    /**
     * Same conversion as the start-hour listener, but driven by finishTimeDividePoint. With the PM
     * flag, index 7 gives 19.
     */
    private OnItemSelectedListener onHourItemFinishSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            finishTimeHour = index;
            if (!TimeUtill.HourIs24()) {//12小时制 实际时刻和index代表的时刻不一致
                
                //结尾标志位是pm时    index 0->12 -> 24    1->1->13     11->11->23
                if(finishTimeDividePoint == 1){
                    if (index == 12) {
                        finishTimeHour = index;
                    } else {
                        finishTimeHour = index + 12;
                    }
                }


                //结尾标志位是am时    index 0->12    1->1    11->11
                if(finishTimeDividePoint == 0 && index == 12) {
                    finishTimeHour = 0;
                }
            }
        }
    };
    /**
     * The minute wheels use an adapter of 0-59, so the index is stored directly as the minute.
     */
    private OnItemSelectedListener onMiniteItemStartSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            startTimeMin = index;
        }
    };
    private OnItemSelectedListener onMiniteItemFinishSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            finishTimeMin = index;
        }
    };

    /**
     * 选中的是start的am或者pm 选中的时间
     * 此方法中可以 设置 开始时刻的时间的am或者pm
     * 因此根据上午或者下午设置符号标志位
     */
    private OnItemSelectedListener onAmPmItemStartSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            boolean isAmTab;

            // An index of exactly 10000 is taken as the AM choice and any other index as PM;
            // setStartTime then shifts the stored hour to match.
            if (index == 10000) {
                isAmTab = true;
            } else {
                isAmTab = false;
            }

            setStartTime(isAmTab);
        }
    };
    /**
     * 选中的是finish的am或者pm 选中的时间
     * 此方法中可以 设置 结尾时刻的时间的am或者pm
     * 因此根据上午或者下午设置符号标志位
     */
    private OnItemSelectedListener onAmPmItemFinishSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            boolean isAmTab;

            // Same AM/PM rule as for the start wheel, applied to the wake-up hour through
            // setFinishTime.
            if (index == 10000) {
                isAmTab = true;
            } else {
                isAmTab = false;
            }
            setFinishTime(isAmTab);
        }
    };

    /**
     * Copy of the values loaded in initData; isModify compares the current fields against it to
     * decide whether anything needs uploading.
     */
    private int initStartTimeHour, initStartTimeMin, initFinishTimeHour, initFinishTimeMin;//初始值

    @Override
    public void init(Bundle bundle) {
        setContentView(R.layout.activity_time_table);
        // initUI must run before initWheelView, because it assigns the WheelView and title fields
        // that the wheel setup uses.
        ButterKnife.inject(this);
        initData();
        initUI();
        initWheelView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the views ButterKnife injected in init when the activity is destroyed.
        ButterKnife.reset(this);
    }

    private void initData() {
        is24 = TimeUtill.HourIs24();
        // These keys must match the ones written in UpDataUserTimeTableTask.onPostExecute, so a
        // successful save shows up the next time the screen opens.
        startTimeHour = SPUtils.getWithUserId("time_table_start_time_hour", 22).intValue();
        startTimeMin = SPUtils.getWithUserId("time_table_start_Time_min", 0).intValue();
        finishTimeHour = SPUtils.getWithUserId("time_table_finish_Time_hour", 8).intValue();
        finishTimeMin = SPUtils.getWithUserId("time_table_finish_Time_min", 0).intValue();
        // The copy is taken before initStartTimeWheel applies its modulo, so it holds the stored
        // values unchanged.
        initStartTimeHour = startTimeHour;
        initStartTimeMin = startTimeMin;
        initFinishTimeHour = finishTimeHour;
        initFinishTimeMin = finishTimeMin;

    }


    private void initWheelView() {
        initStartTimeWheel();
        initFinishTimeWheel();
        // The titles are made visible only after both wheel groups have been configured.
        sleepTimeTitle.setVisibility(View.VISIBLE);
        wakeTimeTitle.setVisibility(View.VISIBLE);
    }

    /**
     * 初始化上床时间滚轮
     * 需要在此函数设置上午下午 的滚轮
     */
    private void initStartTimeWheel() {
        //由于底层是24小时记录的时间，所以此时的小时值有可能是12小时以上
        //角标  0->12 1->13 11->23
        if(startTimeHour >= 12){
            startTimeDividePoint = 1;
        }else{
            startTimeDividePoint = 0;
        }

        // The AM/PM flag is decided before the modulo. For example, a stored 24 gets the PM flag
        // and then becomes hour 0.
        startTimeHour %= 24;

        //12小时制下  startTimeIndex 代表 时刻在当前的角标
        if (!is24) {//12小时制    角标从 1 -> 12
            // 12-hour positioning: hour 0 or 12 goes to item 11, hour 5 goes to item 4, and hour
            // 22 goes to item 9 (22 - 13).
            if (startTimeHour == 0 || startTimeHour == 12 || startTimeHour == 24) {//当值是0或者12或者24 角标11
                startSleepHour.setCurrentItem(11);
            } else if (startTimeHour < 12) {//若时间值小于12
                startSleepHour.setCurrentItem(startTimeHour - 1);
            } else {//若时间值大于12  1->13  11->23
                startSleepHour.setCurrentItem(startTimeHour - 13);
            }
        } else {//24小时制 角标  0->0  12->12
            // In 24-hour mode the item is the hour itself, 0-23.
            startSleepHour.setCurrentItem(startTimeHour);
        }

        startSleepHour.setTextSize(20);
        startSleepHour.setCyclic(true);
        startSleepHour.setOnItemSelectedListener(onHourItemStartSelectedListener);

        startSleepMin.setCurrentItem(startTimeMin);
        startSleepMin.setAdapter(new NumericWheelAdapter(0, 59));
        startSleepMin.setTextSize(20);
        startSleepMin.setCyclic(true);
        startSleepMin.setOnItemSelectedListener(onMiniteItemStartSelectedListener);

        // Item 0 is AM and item 1 is PM, taken from the flag set at the top of this method.
        startSleepAm.setCurrentItem(startTimeDividePoint);  //0 -> am  1 -> pm
        startSleepAm.setAdapter(new NumericWheelAdapter(SleepaceApplication.getAPM(), 0));
        startSleepAm.setTextSize(20);
        startSleepAm.setCyclic(false);
        startSleepAm.setOnItemSelectedListener(onAmPmItemStartSelectedListener);

        // Each mode sets its own hour adapter range and scroll rates; the AM/PM wheel is hidden in
        // 24-hour mode and gets a rate only in 12-hour mode.
        if (is24) {
            startSleepHour.setAdapter(new NumericWheelAdapter(0, 23));
            startSleepHour.setRate(1.25f);
            startSleepMin.setRate(0.5f);
            startSleepAm.setVisibility(View.GONE);
        } else {
            startSleepHour.setAdapter(new NumericWheelAdapter(1, 12));
            startSleepHour.setRate(1.5f);
            startSleepMin.setRate(1f);
            startSleepAm.setRate(0.5f);
            startSleepAm.setVisibility(View.VISIBLE);
        }

    }

    private void initFinishTimeWheel() {
        //由于底层是24小时记录的时间，所以此时的小时值有可能是12小时以上
        //角标  0->12 1->13 11->23
        if(finishTimeHour >= 12){
            finishTimeDividePoint = 1;
        }else{
            finishTimeDividePoint = 0;
        }

        // As for the start wheel, the PM flag is chosen first and the modulo then keeps the hour
        // in 0-23.
        finishTimeHour %= 24;

        if (!is24) {// 12小时制 角标  1->1  11->11  0->12 只是时间的文本显示不一致
            // Same mapping as the start wheel. For example, the default wake-up hour 8 goes to
            // item 7, and 0 or 12 goes to item 11.
            if (finishTimeHour == 0 || finishTimeHour == 12 || finishTimeHour == 24) {
                finishSleepHour.setCurrentItem(11);
            } else if (finishTimeHour < 12) {
                finishSleepHour.setCurrentItem(finishTimeHour - 1);
            } else {//角标  1->13  11->23
                finishSleepHour.setCurrentItem(finishTimeHour - 13);
            }
        } else {//24小时制 角标  0->0  12->12
            finishSleepHour.setCurrentItem(finishTimeHour);
        }

        finishSleepHour.setTextSize(20);
        finishSleepHour.setCyclic(true);
        finishSleepHour.setOnItemSelectedListener(onHourItemFinishSelectedListener);

        finishSleepMin.setCurrentItem(finishTimeMin);
        finishSleepMin.setAdapter(new NumericWheelAdapter(0, 59));
        finishSleepMin.setTextSize(20);
        finishSleepMin.setCyclic(true);
        finishSleepMin.setOnItemSelectedListener(onMiniteItemFinishSelectedListener);

        finishSleepAm.setCurrentItem(finishTimeDividePoint);
        finishSleepAm.setAdapter(new NumericWheelAdapter(SleepaceApplication.getAPM(), 0));
        finishSleepAm.setTextSize(20);
        finishSleepAm.setCyclic(false);
        finishSleepAm.setOnItemSelectedListener(onAmPmItemFinishSelectedListener);
        if (is24) {
            finishSleepHour.setAdapter(new NumericWheelAdapter(0, 23));
            finishSleepHour.setRate(1.25f);
            finishSleepMin.setRate(0.5f);
            finishSleepAm.setVisibility(View.GONE);
        } else {
            finishSleepHour.setAdapter(new NumericWheelAdapter(1, 12));
            finishSleepHour.setRate(1.5f);
            finishSleepMin.setRate(1f);
            finishSleepAm.setRate(0.5f);
            finishSleepAm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When coming from SexSelectActivity, the complete button is shown and the header hidden. When
     * coming from MineFragment, the header is shown and the button is hidden and made unclickable.
     * Any other mFrom value leaves the layout's own visibility.
     */
    private void initUI() {
        sleepTimeTitle = (TextView) findViewById(R.id.start_sleep_time_tips);
        wakeTimeTitle = (TextView) findViewById(R.id.finish_sleep_time_tips);

        startSleepHour = (WheelView) findViewById(R.id.start_sleep_hour);
        startSleepMin = (WheelView) findViewById(R.id.start_sleep_minute);
        startSleepAm = (WheelView) findViewById(R.id.start_sleep_apm);

        finishSleepHour = (WheelView) findViewById(R.id.finish_sleep_hour);
        finishSleepMin = (WheelView) findViewById(R.id.finish_sleep_minute);
        finishSleepAm = (WheelView) findViewById(R.id.finish_sleep_apm);

        Button bt = (Button) findViewById(R.id.complete);
        bt.setOnClickListener(this);
        if (mFrom.equals(SexSelectActivity.class.getSimpleName())) {
            bt.setVisibility(View.VISIBLE);
            mHeaderView.setVisibility(View.INVISIBLE);
            bt.setClickable(true);
        } else if (mFrom.equals(MineFragment.class.getSimpleName())) {
            mHeaderView.setVisibility(View.VISIBLE);
            bt.setVisibility(View.INVISIBLE);
            bt.setClickable(false);
        }
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                // The header's left click saves through commitInfos, as the back key does, rather
                // than simply closing.
                commitInfos();
            }
        });
    }

    /**
     *  当前activity可能在上午或者下午
     *  若当前时间处在下午则 显示pm  设置符号标志位为1
     *  若当前时间处在上午   显示am  设置符号标志位为0
     *
     * @param isAmTab
     */
    public void setStartTime(boolean isAmTab) {
        // PM raises a morning hour by twelve (7 becomes 19) and leaves hours of 12 or more alone.
        // AM lowers afternoon hours (19 becomes 7), turns 12 into 0, and keeps hours below 12.
        if (!isAmTab) {//选择的是下午时 小于12 点的小时数 需要加上12
            if (startTimeHour < 12) {
                startTimeHour += 12;
            }
            startTimeDividePoint = 1;//标志位 pm
        } else {
            if(startTimeHour > 12 ){
                startTimeHour -= 12;
            }else if(startTimeHour == 12 ){
                startTimeHour = 0;
            }
            startTimeDividePoint = 0;
        }
    }

    /**
     * Same shifting rule as setStartTime, applied to the wake-up hour and finishTimeDividePoint.
     */
    public void setFinishTime(boolean isAmTab) {
        if (!isAmTab) {//选择的是下午
            if (finishTimeHour < 12) {
                finishTimeHour += 12;
            }
            finishTimeDividePoint = 1;//标志位 pm
        } else {//选择的是上午
            if(finishTimeHour > 12){//只是文本显示不一致 时间在底层一致  最小值是0  最大是23
                finishTimeHour -= 12;
            }else if(finishTimeHour == 12){
                finishTimeHour = 0;
            }
            finishTimeDividePoint = 0;

        }

    }

    /**
     * 将滚轮当前选中的项同步到时间值
     */
    private void moveToTarget() {
        // Called from the upload task's onPreExecute on the UI thread, so the fields are rebuilt
        // from the wheels just before doInBackground reads them.
        startViews();
        finishViews();
    }


    private void finishViews() {
        //finish min
        if (finishSleepMin != null) {
            // Re-applies the current minute item and replays its listener, so finishTimeMin equals
            // what the wheel holds.
            finishSleepMin.setCurrentItem(finishSleepMin.getCurrentItem());
            onMiniteItemFinishSelectedListener.onItemSelected(finishSleepMin.getCurrentItem());
            finishSleepMin.clearAnimation();
        }

        if (finishSleepHour != null) {
            finishSleepHour.clearAnimation();
            if (is24) {
                finishSleepHour.setCurrentItem(finishSleepHour.getCurrentItem());
            } else {
                // In 12-hour mode the hour wheel is moved back one item before its index is
                // replayed through the hour listener; in 24-hour mode it keeps its item.
                finishSleepHour.setCurrentItem(finishSleepHour.getCurrentItem() - 1);
            }
            onHourItemFinishSelectedListener.onItemSelected(finishSleepHour.getCurrentItem());
        }

        if (finishSleepAm != null && !is24) {

            // The AM/PM wheel is set to item 0 when its index is 10000 and to item 1 otherwise.
            // Its listener is then replayed with the item just set, which shifts finishTimeHour
            // through setFinishTime.
            if (finishSleepAm.getCurrentItem() == 10000) {
                finishSleepAm.setCurrentItem(0);
            } else {

                finishSleepAm.setCurrentItem(1);
            }
            onAmPmItemFinishSelectedListener.onItemSelected(finishSleepAm.getCurrentItem());
            finishSleepAm.clearAnimation();
        }
    }

    private void startViews() {
        //start min
        if (startSleepMin != null) {
            // Start-side counterpart of finishViews: minutes first, then hour, then AM/PM. The
            // AM/PM step comes last so its shift applies to the hour already rebuilt from the
            // wheel.
            startSleepMin.setCurrentItem(startSleepMin.getCurrentItem());
            onMiniteItemStartSelectedListener.onItemSelected(startSleepMin.getCurrentItem());
            startSleepMin.clearAnimation();
        }
        //start hour
        if (startSleepHour != null) {
            startSleepHour.clearAnimation();
            if (is24) {
                startSleepHour.setCurrentItem(startSleepHour.getCurrentItem());
            } else {
                startSleepHour.setCurrentItem(startSleepHour.getCurrentItem() - 1);
            }
            onHourItemStartSelectedListener.onItemSelected(startSleepHour.getCurrentItem());

        }
        //start am/pm
        if (startSleepAm != null && !is24) {

            if (startSleepAm.getCurrentItem() == 10000) {
                startSleepAm.setCurrentItem(0);
            } else {

                startSleepAm.setCurrentItem(1);
            }
            onAmPmItemStartSelectedListener.onItemSelected(startSleepAm.getCurrentItem());
            startSleepAm.clearAnimation();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the complete button is handled here; other clicks are ignored.
        switch (v.getId()) {
            case R.id.complete:
                commitInfos();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true if any of the four hour or minute fields differs from the copy taken in
     * initData.
     */
    private boolean isModify() {
        if (initStartTimeHour == startTimeHour
                && initStartTimeMin == startTimeMin
                && initFinishTimeHour == finishTimeHour
                && initFinishTimeMin == finishTimeMin) {//未修改任何信息
            return false;
        } else {
            return true;
        }
    }

    /**
     * 提交服务器
     */
    private void commitInfos() {
        // A new user arriving from SexSelectActivity uploads when online and passes the ten-minute
        // check. Otherwise the upload is tried only if something changed.
        if (mFrom.equals(SexSelectActivity.class.getSimpleName())) {//新用户
            if (NetUtils.isNetWork(this)) {
                if (!isMoreThanTenMin())
                    return;
                new UpDataUserTimeTableTask().execute();
            } else {
                // When a new user is offline, nothing is uploaded or saved; the from extra is
                // passed on to GuideActivity and this screen closes.
                Intent intent = new Intent(mContext, GuideActivity.class);
                intent.putExtra("from", mFrom);
                startActivity4I(intent);
                finish();
            }

        } else {
            if (isModify()) {
                if (!isMoreThanTenMin())
                    return;
                if (NetUtils.NetWorkConnect(this)) {
                    new UpDataUserTimeTableTask().execute();
                } else {
                    // The left button dismisses the dialog and closes without saving. The right
                    // button dismisses it and calls commitInfos again, which repeats the gap and
                    // network checks.
                    DialogUtil.showSaveAndNetDialog(mContext, getString(R.string.net_failed_try_layter), getString(R.string.try_next_time), getString(R.string.retry), new DialogUtil.AlertDialogListener() {
                        @Override
                        public void onConfirm() {
                        }

                        @Override
                        public void leftButton(CommonDialog mCommonDialog) {
                            super.leftButton(mCommonDialog);
                            mCommonDialog.dismiss();
                            TimeTableActivity.this.finish();
                        }

                        @Override
                        public void rightButton(CommonDialog mCommonDialog) {
                            super.rightButton(mCommonDialog);
                            mCommonDialog.dismiss();
                            commitInfos();
                        }
                    });
                }

            } else {
                // With nothing changed, the screen simply closes without a network call.
                finish();
            }
        }

    }

    private boolean isMoreThanTenMin() {

        // Both times become minutes of the day. For example, 22:00 and 22:05 give 1320 and 1325;
        // the gap of 5 is under 10, so the warning is shown and the upload stops. 23:55 and 00:02
        // give a gap of 1433 and pass.
        int startMin = startTimeHour * 60 + startTimeMin;
        int wakeMin = finishTimeHour * 60 + finishTimeMin;
        LogUtil.e(TAG, "Math.abs(wakeMin - startMin)===========" + Math.abs(wakeMin - startMin));
        if (Math.abs(wakeMin - startMin) < 10) {
            //起床和上床时间差不能小于10分钟，请重新设定！
            DialogUtil.showWarningTips(this, getString(R.string.habits_remind), getString(R.string.confirm));
            return false;
        } else {
            return true;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and sent through commitInfos, so leaving may show a warning,
        // start an upload or open the retry dialog instead of closing at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//返回键
            commitInfos();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Syncs the fields from the wheels, posts both times to the server, and on a zero status saves
     * them and leaves the screen.
     */
    private class UpDataUserTimeTableTask extends AsyncTask<Object, Object, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the wheel sync and the loading
            // indicator happen before the values are sent.
            moveToTarget();
            showLoading();
        }

        @Override
        protected String doInBackground(Object... params) {
            HashMap<String, Object> parames = new HashMap<String, Object>();
            // Times are joined as hour and minute with no zero padding. For example, 22 and 0 are
            // sent as "22:0".
            parames.put("sleepTime", startTimeHour + ":" + startTimeMin);
            parames.put("wakeupTime", finishTimeHour + ":" + finishTimeMin);
            // timeType reflects the system's current 12- or 24-hour setting, checked at the time
            // of upload.
            parames.put("timeType", TimeUtill.HourIs24() ? 24 : 12);
            return NetUtils.post(WebUrlConfig.URL_EDIT_USER_EXT_INFO, parames);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hideLoading();
            // An empty result only hides the loading indicator; nothing is saved and the screen
            // stays open.
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject object = new JSONObject(result);
                    // A non-zero status shows the server's msg text and leaves the local values
                    // unsaved.
                    if (object.optInt("status") != 0) {
                        DialogUtil.showTips(TimeTableActivity.this, object.optString("msg"));
                    } else {//成功
                        //保存到本地
                        SPUtils.saveWithUserId("time_table_start_time_hour", startTimeHour);
                        // The values are saved under the same keys initData reads, so they become
                        // the starting values next time.
                        SPUtils.saveWithUserId("time_table_start_Time_min", startTimeMin);
                        SPUtils.saveWithUserId("time_table_finish_Time_hour", finishTimeHour);
                        SPUtils.saveWithUserId("time_table_finish_Time_min", finishTimeMin);

                        // A new user goes on to GuideActivity; other callers just return to the
                        // previous screen.
                        if (mFrom.equals(SexSelectActivity.class.getSimpleName())) {//新用户
                            Intent intent = new Intent(mContext, GuideActivity.class);
                            startActivity4I(intent);
                            finish();
                        } else {
                            finish();
                        }


                    }
                } catch (Exception e) {
                    // A response that cannot be parsed as JSON is logged, and the screen stays
                    // open with nothing saved.
                    e.printStackTrace();
                    LogUtil.logTemp(TAG + "  UpDataUserTimeTableTask   Exception          " + e);
                }
            }
        }

    }

}
