/*
 * Shows an advanced-settings menu for one device, chosen by a device type passed in the launching
 * intent. init inflates the layout, binds the rows, reads the type and looks the device up in the
 * global user, then picks which rows to show for that type. For type 2, each resume rereads the
 * device's sleep-reminder settings and rewrites that row's subtitle, so edits made in the reminder
 * screen appear on return. Each row's click opens its own screen and passes on either the device
 * type or the device object.
 */
package com.renledex.xiangshui.control.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxClockSleep;
import com.renledex.xiangshui.devices.activitys.ClockSleepActivity;
import com.renledex.xiangshui.devices.activitys.Nox2GestureSettingActivity;
import com.renledex.xiangshui.devices.activitys.SwitchAlbumActivity;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

/**
 * 高级设置
 */

public class AdvancedSetActivity extends BaseActivity {

    /**
     * Read with getShortExtra, so callers must put a short under this key; otherwise the default
     * -1 is used.
     */
    public static final String KEY_DEVICE_TYPE = "coming_device_type";

    @InjectView(R.id.nox_setting_si_smalllight)
    SettingItem noxSmallLight;

    //nox定时闹铃-睡眠提醒
    @InjectView(R.id.nox_setting_si_clock_sleep)
    SettingItem noxClockSleep;
    @InjectView(R.id.nox_setting_si_gesture)
    SettingItem noxSetGesture;

    //编辑灵光，相册
    @InjectView(R.id.nox_setting_si_edit_album)
    SettingItem mEditAlbum;


    //alexa 连接
    @InjectView(R.id.nox_setting_alexa)
    SettingItem mAlexaConnect;

    /**
     * Looked up once in initData and shared by onResume, which casts it to Nox, and by the gesture
     * and album screens, which receive it as a Serializable extra.
     */
    private Device device;
    private NoxClockSleep mNoxClockSleep;
    /**
     * Drives every branch: 2 selects the sleep-reminder row, 11 and 12 the gesture row, and 12
     * also the album row.
     */
    private short deviceType;

    /**
     * The layout must be set before binding so the ids exist, and initData must run before initUI
     * because initUI branches on deviceType.
     */
    @Override
    public void init(Bundle savedInstance) {
        setContentView(R.layout.activity_advance_set);
        ButterKnife.inject(this);
        initData();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cast to Nox is done only for type 2, the type whose device the sleep-reminder row
        // reads from.
        if (deviceType == 2) {
            if (deviceType == 2) {
                mNoxClockSleep = ((Nox) device).noxClockSleep;
            }
            setClockSleepTime();

        }

    }


    private void initUI() {

        noxSmallLight.setOnClickListener(this);
        noxClockSleep.setOnClickListener(this);
        noxSetGesture.setOnClickListener(this);
        mEditAlbum.setOnClickListener(this);
        mAlexaConnect.setOnClickListener(this);

        // Types other than 2, 11 and 12 skip both branches and keep the layout's own visibility
        // for these rows.
        if (deviceType == 11 || deviceType == 12) {
            noxClockSleep.setVisibility(View.GONE);
            noxSetGesture.setVisibility(View.VISIBLE);
            mEditAlbum.setVisibility(View.GONE);
        } else if (deviceType == 2) {
            noxClockSleep.setVisibility(View.VISIBLE);
            noxSetGesture.setVisibility(View.GONE);
            mEditAlbum.setVisibility(View.GONE);
        }

        // Runs after the block above, so for type 12 it overrides the GONE just set and shows the
        // album row.
        if (deviceType == 12) {
            mEditAlbum.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds the sleep-reminder subtitle as "start-end". It uses 24-hour text when the clock is in
     * 24-hour mode; otherwise it writes each end as hour12:minute followed by the am or pm string.
     */
    private void setClockSleepTime() {
        String text = getString(R.string.sleep_remind_off);
        // With no reminder settings the method returns early and leaves the subtitle as it was.
        if (mNoxClockSleep == null) {
            return;
        }

        if (TimeUtill.HourIs24()) {
            text = TimeUtill.formatMinute(mNoxClockSleep.startHour, mNoxClockSleep.startMinute) + "-"
                    + TimeUtill.formatMinute(mNoxClockSleep.endHour, mNoxClockSleep.endMinute);
        } else {
            String am = getString(R.string.am);
            String pm = getString(R.string.pm);
            String startApm = TimeUtill.isAM(mNoxClockSleep.startHour, mNoxClockSleep.startMinute) ? am
                    : pm;
            String endApm = TimeUtill.isAM(mNoxClockSleep.endHour, mNoxClockSleep.endMinute) ? am : pm;

            text = TimeUtill.getHour12(mNoxClockSleep.startHour) + ":"
                    + StringUtil.DF_2.format(mNoxClockSleep.startMinute) + startApm + "-"
                    + TimeUtill.getHour12(mNoxClockSleep.endHour) + ":"
                    + StringUtil.DF_2.format(mNoxClockSleep.endMinute) + endApm;

        }

        // The range is always built first and then thrown away when the reminder is off, so the
        // row then shows the off text.
        if (!mNoxClockSleep.isClockSleep) {
            text = getString(R.string.sleep_remind_off);
        }
        noxClockSleep.setSubTitle(text);
    }



    private void initData() {
        // Default -1 when the extra is absent, and that value is still passed to getDevice.
        deviceType = getIntent().getShortExtra(KEY_DEVICE_TYPE, (short) -1);
        device = GlobalInfo.user.getDevice(deviceType);
    }

    /**
     * 睡眠提醒
     */
    private void toClockSleepActivity() {
        Intent intent = new Intent(this, ClockSleepActivity.class);
        Bundle data = new Bundle();
        // The short is stored as an int under "deviceType", so the reminder screen must read it
        // with getInt.
        data.putInt("deviceType", deviceType);
        intent.putExtras(data);
        startActivity(intent);
    }

    /**
     * 手势设置
     */
    private void toHandControl() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", device);
        Intent intent = new Intent(this, Nox2GestureSettingActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * 小夜灯
     */
    private class SmallNightLightConfigTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(R.string.waiting);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Device device = GlobalInfo.user.getDevice(deviceType);
                HashMap<String, Object> map = new HashMap<>();
                map.put("deviceId", device.deviceId);

                String smallLightConfig = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, map);
                ((Nox) device).smallLight = JsonParser.parseNoxLightConfig(smallLightConfig);
                LogUtil.log(TAG + " smallLightConfig:" + ((Nox) device).smallLight);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            hideLoading();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and nulls the bound rows through the view injector's reset.
        ButterKnife.reset(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //小夜灯
            case R.id.nox_setting_si_smalllight:
                Intent intent = new Intent(this, SmallNightLightActivity.class);
                // putExtra with a short value, so SmallNightLightActivity must read
                // "extra_device_type" as a short.
                intent.putExtra("extra_device_type", deviceType);
                startActivity(intent);

                break;
            //睡眠提醒
            case R.id.nox_setting_si_clock_sleep:
                toClockSleepActivity();
                break;
            //手势设置
            case R.id.nox_setting_si_gesture:
                toHandControl();
                break;
            case R.id.nox_setting_si_edit_album://编辑灵光
                toEditAlbum();
                break;
            case R.id.nox_setting_alexa:
                connectAromaLight();
                break;
        }
    }


    /**
     * alexa 连接 指引
     */
    private void connectAromaLight() {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The guide page's address comes from SleepUtil under the "nox_connect_alexa" key. The two
        // boolean extras are flags that WebViewActivity reads.
        String url = SleepUtil.getDescUrl("nox_connect_alexa");
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_need_host", false);
        intent.putExtra("extra_describe_url", true);
        startActivity(intent);
    }


    private void toEditAlbum() {
        Bundle bundle = new Bundle();
        // Same key and extra shape as the gesture screen, so both receivers read "extra_device" as
        // a Serializable.
        bundle.putSerializable("extra_device", device);
        Intent intent = new Intent(this, SwitchAlbumActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
