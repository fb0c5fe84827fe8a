/*
 * Shows which devices are linked into three bedtime features (smart mode, the fall-asleep scene
 * with id 104 and the get-up scene with id 105), and lets the user open each feature's setting
 * screen. Each onResume reloads the devices and both scenes through initData, then initUi builds
 * the labels from that state, then initEvent wires the taps. Device names for scene members come
 * from per-user SharedPreferences keys, and scene titles fall back to string resources when no
 * custom name is stored.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.scenes.bean.SceneBase;
import com.renledex.xiangshui.scenes.bean.SceneDevice;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.List;

public class DeviceConnectionActivity extends BaseActivity {
    private HeaderView mHeadView;
    private SelectableRoundedImageView mIvClockScene, mIvSleepScene, mIvGetUpScene;
    private TextView mTvGetUpScene, mTvSleepScene, mTvSmartMode, mTvSleepSceneTitle, mTvGetUpSceneTitle;
    /**
     * Display name of the monitoring device's type, built in initData and reused as one side of
     * all three labels.
     */
    private String monitorName;
    private Device monitorDevice;

    private Device sleepHelperDevice;

    private RelativeLayout rlSleepScene, rlSmartSleepAid, rlGetUpScene;
    /**
     * Scene objects for ids 105 and 104, fetched again on every resume so edits made on the
     * setting screens show up on return.
     */
    private SceneBase socketSceneBaseGetUp, socketSceneBaseSleep;


    @Override
    public void init(Bundle extras) {
        // Only layout inflation and view lookup happen here; data loading is left to onResume so
        // the labels refresh after each setting screen closes.
        setContentView(R.layout.activity_device_connection);
        findView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Order matters: initUi reads monitorName and both scene fields, which initData must fill
        // first.
        initData();
        initUi();
        initEvent();

    }

    private void findView() {
        rlSmartSleepAid = findViewById(R.id.rl_sleep_aid_item);
        rlSleepScene = findViewById(R.id.rl_sleep_scene);
        rlGetUpScene = findViewById(R.id.rl_get_up_scene);
        mHeadView = findViewById(R.id.head);
        mIvClockScene = findViewById(R.id.iv_clock_scene);
        mIvSleepScene = findViewById(R.id.iv_sleep_scene);
        mIvGetUpScene = findViewById(R.id.iv_get_up_scene);
        mTvSmartMode = findViewById(R.id.tv_smart_mode_device);
        mTvSleepScene = findViewById(R.id.tv_sleep_device);
        mTvGetUpScene = findViewById(R.id.tv_get_up_device);
        mTvSleepSceneTitle = findViewById(R.id.tv_sleep_scene);
        mTvGetUpSceneTitle = findViewById(R.id.tv_get_up_scene);

    }

    private void initUi() {
        mIvClockScene.setImageResource(R.drawable.pic_scene_alarmclock);
        mIvSleepScene.setImageResource(R.drawable.pic_scene_fallasleep);
        mIvGetUpScene.setImageResource(R.drawable.pic_scene_wake);

        //智能模式
        setSmartModeTextName();

        //入睡情景
        setSleepSceneName();

        //起夜情景
        setGetUpSceneName();
    }

    /**
     * 设置起夜情景名称
     */
    private void setGetUpSceneName() {
        List<SceneDevice> listGetUp = socketSceneBaseGetUp.getDevices();
        StringBuffer sbGetUp = new StringBuffer();

        // An empty or missing member list shows the "none" text without entering the loop.
        if (listGetUp != null && listGetUp.size() > 0) {
            for (int i = 0; i < listGetUp.size(); i++) {
                // Only members tagged with the get-up scene id count, and a member whose stored
                // name is empty is skipped entirely.
                if (listGetUp.get(i).getSceneId() == 105) {

                    String name = getDeviceName(listGetUp.get(i).getDeviceId());
                    if (!TextUtils.isEmpty(name)) {
                        LogUtil.e(TAG, "===插座名称==：" + name);

                        // A separator follows a name unless it sits at the list's last index or
                        // the list has one entry; for three matching members A, B, C the result is
                        // "A、B、C".
                        if (i != (listGetUp.size() - 1) && listGetUp.size() != 1) {
                            sbGetUp.append(name).append("、");
                        }else {
                            sbGetUp.append(name);
                        }
                    }
                }
            }

            String sbDeviceRole = sbGetUp.toString();
            LogUtil.e(TAG, "===起夜情景sbDeviceRole===:" + sbDeviceRole);
            if (!TextUtils.isEmpty(sbDeviceRole)){
                // Label reads "<monitor name> & <socket names>", e.g. "Monitor & Lamp、Fan".
                mTvGetUpScene.setText(monitorName+" & "+sbDeviceRole);

            }else {
                mTvGetUpScene.setText(getString(R.string.none));
            }
        }else {
            mTvGetUpScene.setText(getString(R.string.none));
        }

        // A user-specific custom title overrides the default "left bed" title when it is
        // non-empty.
        String sceneName = SPUtils.getWithUserId("key_socket_scene_name_105", "");
        if (!TextUtils.isEmpty(sceneName)) {
            mTvGetUpSceneTitle.setText(sceneName);
        } else {
            mTvGetUpSceneTitle.setText(getString(R.string.scene_left_bed));
        }
    }

    private String getDeviceName(String mac) {
        // The key joins the current user id and the device id (passed as mac), so names are stored
        // per user; a missing entry yields "", which callers treat as "skip this device".
        String name = mSp.getString("key_socket_device_name_" + GlobalInfo.user.getUserId()+ "_" + mac, "");
        return name;
    }

    /**
     * 设置入睡场景名称
     */
    private void setSleepSceneName() {
        List<SceneDevice>listFallSleep = socketSceneBaseSleep.getDevices();
        StringBuffer sbSleep = new StringBuffer();

        if (listFallSleep != null && listFallSleep.size() > 0) {
            for (int i = 0; i < listFallSleep.size(); i++) {
                // Same building rules as the get-up label, but filtered on the fall-asleep scene
                // id 104.
                if (listFallSleep.get(i).getSceneId() == 104) {

                    String name = getDeviceName(listFallSleep.get(i).getDeviceId());
                    if (!TextUtils.isEmpty(name)) {
                        if (i != (listFallSleep.size() - 1) && listFallSleep.size() != 1) {
                            sbSleep.append(name).append("、");
                        }else {
                            sbSleep.append(name);
                        }
                    }
                }
            }

            String sbDeviceRole = sbSleep.toString();
            LogUtil.e(TAG, "===入睡情景sbDeviceRole===:" + sbDeviceRole);
            if (!TextUtils.isEmpty(sbDeviceRole)){
                mTvSleepScene.setText(monitorName+" & "+sbDeviceRole);
            }else {
                mTvSleepScene.setText(getString(R.string.none));
            }

        }else {
            mTvSleepScene.setText(getString(R.string.none));
        }


        // Custom title for scene 104, falling back to the default fall-asleep title.
        String sceneName = SPUtils.getWithUserId("key_socket_scene_name_104", "");
        if (!TextUtils.isEmpty(sceneName)) {
            mTvSleepSceneTitle.setText(sceneName);
        } else {
            mTvSleepSceneTitle.setText(getString(R.string.scene_fall_asleep));
        }
    }

    /**
     * 设置智能模式设备名称
     */
    private void setSmartModeTextName() {
        String sleepHelperName = SleepUtil.getDeviceTypeName(sleepHelperDevice.deviceType);
        // Unlike the scene labels, this puts the sleep-aid device first and the monitor second.
        mTvSmartMode.setText(sleepHelperName+" & "+monitorName);
    }

    private void initData() {
        // Scene id 100 selects which device types count as the monitor and as the sleep helper;
        // both are looked up on the current user.
        monitorDevice = GlobalInfo.user.getDevice(SceneUtils.getMonitorDeviceType(100));
        sleepHelperDevice = GlobalInfo.user.getDevice(SceneUtils.getSleepHelpDeviceType(100));

        //入睡场景
        socketSceneBaseSleep = SceneUtils.getScene(104);

        //起夜场景
        socketSceneBaseGetUp = SceneUtils.getScene(105);


        // Reads deviceType from monitorDevice directly, so this runs only after the lookup above.
        monitorName = SleepUtil.getDeviceTypeName(monitorDevice.deviceType);
        LogUtil.e(TAG,"==监测设备==："+monitorDevice+"===助眠设备==："+sleepHelperDevice);
        LogUtil.e(TAG,"==起夜场景==："+socketSceneBaseGetUp+"===入睡场景==："+socketSceneBaseSleep);
    }

    private void initEvent() {
        // The activity itself handles these taps in onClick, comparing the clicked view by
        // identity.
        rlSmartSleepAid.setOnClickListener(this);
        rlSleepScene.setOnClickListener(this);
        rlGetUpScene.setOnClickListener(this);
        mHeadView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {

        if (v == rlSmartSleepAid) {
            // Smart mode settings stay closed while a scene is active or music is playing; a
            // warning dialog is shown instead.
            if (GlobalInfo.getSceneStatus() || AppManager.getInstance(mContext).musicIsPlaying(null)) {
                DialogUtil.showWarningTips(mContext, getString(R.string.device_change_remind2), getString(R.string.confirm));
            } else {
                //智能模式设置
                startActivity(SmartModeSettingActivity.class);
            }
        } else if (v == rlSleepScene) {
            //设置入睡情景
            Intent intent = new Intent(this, SelectSceneActivity.class);
            // EXTRA_TYPE carries the same scene id (104) that setSleepSceneName filters on, so the
            // selection screen edits the scene this row displays.
            intent.putExtra(SelectSceneActivity.EXTRA_TYPE, 104);
            startActivity(intent);

        } else if (v == rlGetUpScene) {
            //设置起夜
            Intent intent1 = new Intent(this, SelectSceneActivity.class);
            // Passes scene id 105, matching the get-up label built in setGetUpSceneName.
            intent1.putExtra(SelectSceneActivity.EXTRA_TYPE, 105);
            startActivity(intent1);

        }
    }
}
