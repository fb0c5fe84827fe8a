/*
 * Shows the wake-up step for sleep-dot devices after AddBleDeviceActivity. It fills the shared
 * device layout with a picture, title and tip for the type taken from the intent. Next forwards
 * all extras to SearchBleDeviceActivity, and the red-light link opens a help page in
 * WebViewActivity. init calls findView before initListener and initUI because both use the views
 * it finds.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.utils.SleepUtil;

/**
 * 添加设备-第二步
 */
public class AddMilkyStep2Activity extends BaseActivity {
    private TextView tvTips;
    private TextView tvRedLightFlash;
    private ImageView ivPic;
    private Button btnNext;
    /**
     * Set in initUI from SelectDeviceActivity2.EXTRA_DEVICE_TYPE, with -1 as the default, and read
     * again in onClick to choose the help page.
     */
    private int mDeviceType;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device);
        ButterKnife.inject(this);
        findView();
        initListener();
        initUI();
    }

    /**
     * 查找需操作的控件
     */
    public void findView() {
        tvTips = (TextView) findViewById(R.id.tv_tips);
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        btnNext = (Button) findViewById(R.id.btn_next);
        tvRedLightFlash = (TextView) findViewById(R.id.tv_red_light_flash);
    }

    /**
     * 添加监听器
     */
    public void initListener() {
        btnNext.setOnClickListener(this);
        tvRedLightFlash.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    public void initUI() {
        mDeviceType = getIntent().getShortExtra(SelectDeviceActivity2.EXTRA_DEVICE_TYPE, (short) -1);
        btnNext.setText(R.string.next_step);
        String deviceName = SleepUtil.getDeviceTypeName(mDeviceType);
        // Type 16 has its own picture; every other type, including -1, uses the first sleep-dot
        // picture.
        if (mDeviceType == 16) {
            ivPic.setImageResource(R.drawable.device_pic_dot2_wakedot2);
        } else {
            ivPic.setImageResource(R.drawable.device_pic_dot_wakedot);
        }
        mHeaderView.setTitle(getString(R.string.wake_pillow_buckle, deviceName));
        tvTips.setText(getString(R.string.tips_wake_pillow_buckle, deviceName));
        // The image is sized from the first sleep-dot picture, even when type 16's picture is
        // shown.
        SleepUtil.MeasureIv(AddMilkyStep2Activity.this, ivPic, R.drawable.device_pic_dot_wakedot);
        tvRedLightFlash.setVisibility(View.VISIBLE);
        tvRedLightFlash.setText(R.string.red_light_flash);
    }

    @Override
    public void onClick(View v) {
        if (v == btnNext) {
            go2SeachBleDevice();
        } else if (v == tvRedLightFlash) {
            // Starts from the first sleep-dot key, so a type other than 10 or 16 still gets a
            // page; only type 16 changes it.
            String desUrl = SleepUtil.getDescUrl("sleepdot_redled");
            if (mDeviceType == 10) {
                desUrl = SleepUtil.getDescUrl("sleepdot_redled");
            } else if (mDeviceType == 16) {
                desUrl = SleepUtil.getDescUrl("sleepdot2_redled");
            }
            Intent intent = new Intent(AddMilkyStep2Activity.this, WebViewActivity.class);
            intent.putExtra("extra_url", desUrl);
            intent.putExtra("extra_describe_url", true);
            startActivity(intent);
        }
    }

    /**
     * 选择搜索BLE设备类型
     */
    private void go2SeachBleDevice() {
        Intent intent = new Intent(mContext, SearchBleDeviceActivity.class);
        intent.putExtras(getIntent().getExtras());
        startActivity4I(intent);
    }

}
