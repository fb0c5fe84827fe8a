/*
 * Shows the first screen for adding a device or switching its Wi-Fi, with a quick path and a
 * hand-configuration path. init inflates the layout and then runs findView, initListener and
 * initUI in that order, because the last two use the views findView looks up. Each button copies
 * this activity's launch extras into the next screen's intent and adds a "type" tag, so whatever
 * the caller passed travels on. The header's back action is set in onResume and depends on mFrom.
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
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.WiFiUtil;

/**
 * 描述：添加和配置
 */
public class AddNoxActivity extends BaseActivity {

    /**
     * Boolean extra key. When it is true the title reads as a Wi-Fi switch rather than adding a
     * device, and when it is absent it counts as false.
     */
    public static final String CHANGE_WIFI = "CHANGE_WIFI";

    private TextView tvTips;

    private ImageView ivPic;

    private Button btnQuick;

    private Button btnHand;

    private HeaderView mHeaderView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_nox);

        // Runs after setContentView so the views exist in the inflated layout when they are bound.
        ButterKnife.inject(this);

        findView();
        initListener();
        initUI();
    }

    public void findView() {
        tvTips = (TextView) findViewById(R.id.tv_tips);
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        btnQuick = (Button) findViewById(R.id.btn_quick_configuration);
        btnHand = (Button) findViewById(R.id.btn_hand_setting);

        mHeaderView = (HeaderView) findViewById(R.id.header);
    }

    public void initListener() {
        btnQuick.setOnClickListener(this);
        btnHand.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mHeaderView != null) {
            mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
                @Override
                public void onLeftClick(View v) {
                    // Coming back from the configuration screen opens the Wi-Fi detail screen for
                    // the user's stored device, and CLEAR_TOP removes the screens above it if it
                    // is already in the stack. finish runs in both cases.
                    if (mFrom.equals(NoxConfigurationActivity.class.getSimpleName())) {
                        Intent intent = new Intent(AddNoxActivity.this, NoxWifiDetailActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("extra_device", GlobalInfo.user.getNox1());
                        intent.putExtra("extra_last_position", 20);
                        startActivity(intent);
                    }
                    finish();
                }
            });
        }
    }

    public void initUI() {
        // The title depends only on the CHANGE_WIFI extra, with the device name filled into the
        // add-device string.
        if (getIntent().getBooleanExtra(CHANGE_WIFI, false)) {
            mHeaderView.setTitle(getString(R.string.switch_wifi));
        } else {
            mHeaderView.setTitle(getString(R.string.add_device_,getString(R.string.nox)));
        }

        tvTips.setText(R.string.add_luna_tips);
        ivPic.setImageResource(R.drawable.device_pic_nox_addnox);
        SleepUtil.MeasureIv(this, ivPic, R.drawable.device_pic_nox_addnox);
        LogUtil.log(TAG + " initUI extras:" + getIntent().getExtras());
    }

    @Override
    public void onClick(View v) {
        if (v == btnQuick) {
            Intent intent = new Intent(mContext, NoxQuickConfiguration1Activity.class);
            // The caller's extras are reused and tagged "type" = "oneKey" before moving to the
            // quick-configuration screen.
            Bundle bundle = getIntent().getExtras();
            bundle.putString("type", "oneKey");
            intent.putExtras(bundle);
            startActivity4I(intent);
        } else if (v == btnHand) {
            String ssid = WiFiUtil.getWiFiSSID();
            // The hand path needs a live Wi-Fi link whose SSID does not start with the fixed
            // prefix checked here. Otherwise only a tip to join the home Wi-Fi is shown, and the
            // chosen SSID is passed on with "type" = "hand".
            if (!NetUtils.isWifiConnected(mContext) || ssid.startsWith("Sleepace Nox")) {
                DialogUtil.showTips(mContext, R.string.tips_connect_family_wifi);
            } else {
                Intent intent = new Intent(mContext, NoxHandConfiguration1Activity.class);
                Bundle bundle = getIntent().getExtras();
                bundle.putString("type", "hand");
                bundle.putString("ssid", ssid);
                intent.putExtras(bundle);
                startActivity4I(intent);
            }

        }
    }
}
