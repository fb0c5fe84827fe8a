/*
 * Lets the user turn two alarm wake-up options, light and xiangxun, on or off and hands both back
 * to the caller. initData reads the incoming switch values, 0 meaning off when absent; initUI
 * shows a status icon for each non-zero one; each row tap flips its icon and sets its switch to 0
 * or 1; finish returns both as RESULT_OK extras.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;

public class AlarmWakeUpWayActivity extends BaseActivity {
    private View mLightWakeUpContainer, mXiangxunWakeUpContainer;
    private int mLightWakeUpSwitch, mXiangxunWakeUpSwitch;
    private ImageView mIvLightWakeupStatus, mIvXiangxunWakeupStatus;

    /**
     * Keys shared by the request and the result intent.
     */
    public static final String LIGHT_WAKEUP_SWITCH = "light_wakeup_switch";
    public static final String XIANGXUN_WAKEUP_SWITCH = "xiangxun_wakeup_switch";

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_select_alarm_wakeup_way);
        ButterKnife.inject(this);
        // initUI looks up the row containers that initListener then attaches to, so it must run
        // first.
        initData();
        initUI();
        initListener();
    }

    private void initData() {
        mLightWakeUpSwitch = getIntent().getIntExtra(LIGHT_WAKEUP_SWITCH, 0);
        mXiangxunWakeUpSwitch = getIntent().getIntExtra(XIANGXUN_WAKEUP_SWITCH, 0);
    }

    private void initUI() {
        mIvLightWakeupStatus = (ImageView)findViewById(R.id.alarm_wakeup_way_light_status);
        mIvXiangxunWakeupStatus = (ImageView)findViewById(R.id.alarm_wakeup_way_xiangxun_status);
        if (mLightWakeUpSwitch != 0) {//开
            mIvLightWakeupStatus.setVisibility(View.VISIBLE);
        } else {
            mIvLightWakeupStatus.setVisibility(View.GONE);
        }
        if (mXiangxunWakeUpSwitch != 0) {//开
            mIvXiangxunWakeupStatus.setVisibility(View.VISIBLE);
        } else {
            mIvXiangxunWakeupStatus.setVisibility(View.GONE);
        }
        mLightWakeUpContainer = findViewById(R.id.alarm_wakeup_way_light);
        mXiangxunWakeUpContainer = findViewById(R.id.alarm_wakeup_way_xiangxun);
    }

    private void initListener() {
        mLightWakeUpContainer.setOnClickListener(this);
        mXiangxunWakeUpContainer.setOnClickListener(this);
    }

    /**
     * The icon's visibility is the toggle state; the int switch is rewritten to match it on every
     * tap.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm_wakeup_way_light:{
                if (mIvLightWakeupStatus.getVisibility() == View.VISIBLE) {
                    mIvLightWakeupStatus.setVisibility(View.GONE);
                    mLightWakeUpSwitch = 0;
                } else {
                    mIvLightWakeupStatus.setVisibility(View.VISIBLE);
                    mLightWakeUpSwitch = 1;
                }
            } break;
            case R.id.alarm_wakeup_way_xiangxun:{
                if (mIvXiangxunWakeupStatus.getVisibility() == View.VISIBLE) {
                    mIvXiangxunWakeupStatus.setVisibility(View.GONE);
                    mXiangxunWakeUpSwitch = 0;
                } else {
                    mIvXiangxunWakeupStatus.setVisibility(View.VISIBLE);
                    mXiangxunWakeUpSwitch = 1;
                }
            }  break;
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra(LIGHT_WAKEUP_SWITCH, mLightWakeUpSwitch);
        intent.putExtra(XIANGXUN_WAKEUP_SWITCH, mXiangxunWakeUpSwitch);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }
}
