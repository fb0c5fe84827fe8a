/*
 * Controls the light of a sleep-aid device through three tabs (white, colorful, streamer), each
 * backed by its own NoxLight config, plus an on/off switch and a brightness slider. onCreateView
 * binds the views, loads the saved configs and tab from mSp, and builds the UI; onResume registers
 * the device callbacks and either replays the current connection state or starts connecting.
 * Device results are moved onto the UI thread with runOnUiThread and the myHander Handler, which
 * updates the switch, the radio selection and the connection-status banner. Slider drags feed a
 * background SendBrightnessTask that sends brightness commands at a limited rate. onPause
 * unregisters the callbacks, and onDestroyView saves the tab and unregisters the network receiver.
 */
package com.renledex.xiangshui.control.fragment.nox1;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 睡眠仪
 */
public class NoxFragment extends ControlSettingBaseFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Views bound by ButterKnife.inject in onCreateView and released by ButterKnife.reset in
     * onDestroyView, so they are only usable between those two calls.
     */
    @InjectView(R.id.devices_center_rg_menus)
    RadioGroup mRgroup;
    @InjectView(R.id.devices_center_white_light)
    RadioButton rbWhite;
    @InjectView(R.id.devices_center_colorful)
    RadioButton rbColorful;
    @InjectView(R.id.devices_center_streamer)
    RadioButton rbStreamer;
    @InjectView(R.id.rl_switch)
    RelativeLayout switchContainer;
    @InjectView(R.id.iv_switch)
    ImageView ivSwither;
    @InjectView(R.id.tv_title)
    TextView tvTitle;
    @InjectView(R.id.nox_setting_rl_container)
    FrameLayout mNoxChangeContainer;
    @InjectView(R.id.sb_brightness_progress)
    SeekBar mSb;
    @InjectView(R.id.lightset_top_set)
    FrameLayout mStatusContainer;
    @InjectView(R.id.iv_volume)
    ImageView ivVolume;
    @InjectView(R.id.iv_brightness)
    ImageView ivBrightness;
    @InjectView(R.id.lightset_ll_brightness_container)
    LinearLayout mBrightContainer;

    /**
     * Tab ids stored in mCurrentTab and persisted; TAB_WHITE's value 100 is also the literal
     * default read back in initData.
     */
    private static final int TAB_NONE = -1;
    private static final int TAB_WHITE = 100;
    private static final int TAB_COLORFUL = 101;
    private static final int TAB_STREAMER = 102;

    /**
     * Selects which of the three light configs the open, close and brightness commands use; saved
     * under "nox_fragment_last_position" when the view is destroyed.
     */
    private int mCurrentTab;
    /**
     * Spinner animation built once in initUI and started on the connecting banner by
     * initConnecting.
     */
    private RotateAnimation animation;
    /**
     * Banner message codes handled by myHander; their values differ from the MSG_ codes below, so
     * both sets can share one Handler.
     */
    private static final int STATUS_CONNECTED = 0x101; // 连接
    private static final int STATUS_DISCONNECTED = 0x102; // 断开
    private static final int STATUS_CONNECTING = 0x103; // 连接中...
    private static final int STATUS_NET_UNCONNECT = 0x106; // 断开
    public static final String WHITE_VALUE_BRIGHTNESS = "white_brightness";
    public static final String COLOR_VALUE_BRIGHTNESS = "color_brightness";

    /**
     * Records the tab that was current at the last CloseAll call.
     */
    private int preTab = TAB_NONE;
    /**
     * Both managers are fetched lazily in onResume, because mActivity and mDevice are needed to
     * obtain them.
     */
    private CentralManager centralManager;
    private INoxManager noxManager;
    /**
     * One config per tab; the white and colorful configs also share a brightness, because every
     * brightness send writes the same value into both.
     */
    public NoxLight whiteLightConfig = new NoxLight();
    public NoxLight colorfulLightConfig = new NoxLight();
    public NoxLight streamerLightConfig = new NoxLight();
    /**
     * MSG_RADIO_CHECK's value 3 is also posted as a bare literal by changeSwitchStatus.
     */
    private static final int MSG_RADIO_CHECK = 3;
    private static final int MSG_WORK_MODE = 4;
    private static final int MSG_CHECKBOX_CHANGED = 5;
    private static final int MSG_LIGHT_ONOFF = 0x107;
    private int mLastTab;
    /**
     * Child fragments are created lazily on the first tab switch and nulled in onDestroyView, so a
     * recreated view builds fresh ones.
     */
    Nox1WhiteFragment whiteFragment;
    Nox1ColorfulFragment colorfulFragment;
    Nox1StreamerFragment streamerFragment;

    private boolean mConnectedGetWorkMode = false;

    /**
     * Last light state reported by the device; switchLight reads it to choose between close and
     * open, and it is updated by the work-mode message and the 7001/7002 results.
     */
    private boolean lightOnOff;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_nox, null);
        ButterKnife.inject(this, view);
        // initData must run first, because initUI reads mCurrentTab and the loaded brightness to
        // seed the slider.
        initData();
        initUI();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (centralManager == null) {
            centralManager = SceneUtils.getCenteralManager(mActivity, 100);
            centralManager.registCallBack(centerCallBack, TAG);
        }

        // The callback is registered on every resume because onPause unregisters it.
        if (noxManager == null) {
            noxManager = (INoxManager) DeviceManager.getManager(mActivity, mDevice);
        }
        if (noxManager != null) {
            noxManager.registCallBack(callBack, TAG);
        }

        // When already connected, the state change is replayed into callBack so the work mode is
        // requested and the banner updated just as on a fresh connection; otherwise connecting
        // will later deliver CONNECTED to the same callback.
        if (noxManager.isConnected()) {
            mConnectedGetWorkMode = true;
            if (null != callBack) {
                callBack.onStateChange(noxManager, TAG, noxManager.getConnectionState());
            }
            CheckUpdateUtil.checkUpdate(mActivity, (short) 2);
        } else {
            mConnectedGetWorkMode = true;
            ConnectDevice();
        }
    }

    private void initData() {
        // Restores the last tab, falling back to 100, which is TAB_WHITE.
        mCurrentTab = mSp.getInt("nox_fragment_last_position", 100);
        mLastTab = mCurrentTab;

        initWhiteColorLightConfig();
        initColorfulConfig();
        initStreamColorfulConfig();
    }

    private void initUI() {

        // Spins a full turn about the view's centre every 200 ms, forever, at constant speed
        // because of the linear interpolator.
        animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());

        // Set before the listener is attached at the next step, so seeding the slider queues no
        // brightness value.
        switch (mCurrentTab) {
            case TAB_WHITE:

                mSb.setProgress(whiteLightConfig.brightness);
                break;
            case TAB_COLORFUL:
                mSb.setProgress(colorfulLightConfig.brightness);
                break;

            default:
                break;
        }
        mSb.setOnSeekBarChangeListener(changeListener);
        initEvent();
        // Checking the radio button runs onCheckedChanged, which shows that tab's child fragment;
        // CloseAll then clears only the highlight, which comes back when the light is reported on.
        setSelectPosition(mCurrentTab);
        CloseAll();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered with the view and unregistered in onDestroyView, so the receiver lives
        // exactly as long as the view.
        getActivity().registerReceiver(receiver, filter);

        // Shows the no-network banner at once when offline; the handler checks connectivity again
        // before drawing it.
        boolean netConnect = NetUtils.NetWorkConnect(getActivity());
        if (!netConnect) {
            myHander.sendEmptyMessage(STATUS_NET_UNCONNECT);
        }
    }

    private void initEvent() {
        mRgroup.setOnCheckedChangeListener(this);
        rbWhite.setOnClickListener(this);
        rbColorful.setOnClickListener(this);
        rbStreamer.setOnClickListener(this);
        switchContainer.setOnClickListener(this);
    }

    /**
     * Replaces whatever child is in the container; commit is asynchronous, so the new fragment
     * appears on a later frame.
     */
    public void fillFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.nox_setting_rl_container, fragment).commit();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int progress = 1;
        switch (checkedId) {
            case R.id.devices_center_white_light:
                mBrightContainer.setVisibility(View.VISIBLE);
                mCurrentTab = TAB_WHITE;
                fillWhiteChiledFragment();
                // A stored brightness of 0 or 1 is shown as an empty slider; onProgressChanged
                // maps 0 back to 1, so 1 remains the lowest value sent.
                progress = whiteLightConfig.brightness == 1 || whiteLightConfig.brightness == 0 ? 0 : whiteLightConfig.brightness;
                mSb.setProgress(progress);
                break;
            case R.id.devices_center_colorful:
                mBrightContainer.setVisibility(View.VISIBLE);
                mCurrentTab = TAB_COLORFUL;
                fillColorfulChiledFragment();
                // Reads the white config's brightness; both configs load from the same mSp key and
                // every brightness send updates both, so the values match.
                progress = whiteLightConfig.brightness == 1 || whiteLightConfig.brightness == 0 ? 0 : whiteLightConfig.brightness;
                mSb.setProgress(progress);
                break;
            case R.id.devices_center_streamer:
                // The streamer tab hides the brightness controls, and SendBrightnessTask sends
                // nothing for TAB_STREAMER.
                mBrightContainer.setVisibility(View.INVISIBLE);
                mCurrentTab = TAB_STREAMER;
                fillStreamerChiledFragment();
                break;
            default:
                break;
        }
    }

    private void fillStreamerChiledFragment() {

        // The child is reused across tab switches, but its device is set again each time before it
        // is shown.
        if (streamerFragment == null) {
            streamerFragment = new Nox1StreamerFragment();
        }
        streamerFragment.setDevice(getActivity(), mDevice);
        fillFragment(streamerFragment);
    }

    private void fillColorfulChiledFragment() {
        if (colorfulFragment == null) {
            colorfulFragment = new Nox1ColorfulFragment();
        }
        colorfulFragment.setParent(this);
        colorfulFragment.setDevice(getActivity(), mDevice);
        fillFragment(colorfulFragment);
    }

    private void fillWhiteChiledFragment() {

        if (whiteFragment == null) {
            whiteFragment = new Nox1WhiteFragment();
        }
        whiteFragment.setParent(this);
        whiteFragment.setDevice(getActivity(), mDevice);
        fillFragment(whiteFragment);
    }

    /**
     * Maps a tab id to its radio button; any other value leaves the selection untouched.
     */
    private void setSelectPosition(int posotion) {
        switch (posotion) {
            case TAB_WHITE:
                mRgroup.check(R.id.devices_center_white_light);
                break;
            case TAB_COLORFUL:
                mRgroup.check(R.id.devices_center_colorful);
                break;
            case TAB_STREAMER:
                mRgroup.check(R.id.devices_center_streamer);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);

        streamerFragment = null;
        colorfulFragment = null;
        whiteFragment = null;
        // commit writes synchronously, so the tab is stored before the view goes away.
        mSp.edit().putInt("nox_fragment_last_position", mCurrentTab).commit();
        getActivity().unregisterReceiver(receiver);
    }

    private void ConnectDevice() {
        noxManager.connectDevice();
    }

    private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {

        private SendBrightnessTask sendBrightnessTask;
        int delay = 100;

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // 将白色亮度小于1 以1代替灭灯 。。
            if (progress == 0) {
                progress = 1;
            }

            seekBarVisible(progress);

            // A task created here is never started; only onStartTrackingTouch starts one, so
            // values queued by programmatic setProgress calls, such as tab switches, are never
            // sent.
            if (sendBrightnessTask == null) {
                sendBrightnessTask = new SendBrightnessTask();
            }
            sendBrightnessTask.addValue(progress);

            seekBarVisible(progress);

        }

        // Each drag gets a new thread; the previous one was ended by stopTask when the last drag
        // finished.
        public void onStartTrackingTouch(SeekBar seekBar) {
            delay = 0;
            sendBrightnessTask = new SendBrightnessTask();
            sendBrightnessTask.start();
        }

        // The final value is stored under the device-type key that initWhiteColorLightConfig and
        // initColorfulConfig read, so both tabs restore the same brightness.
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            if (progress == 0) {
                progress = 1;
            }
            switch (mCurrentTab) {
                case TAB_WHITE:
                    mSp.edit().putInt(getDevice().deviceType + "", progress).commit();
                    break;
                case TAB_COLORFUL:
                    mSp.edit().putInt(getDevice().deviceType + "", progress).commit();
                    break;
                default:
                    break;
            }
            // stopTask ends the thread and sends this final value if the last sent value differs,
            // which covers values still waiting in the queue.
            sendBrightnessTask.stopTask(progress);
        }
    };

    @Override
    public void onPause() {
        // Paired with the registrations in onResume, so no results reach this fragment while it is
        // paused.
        super.onPause();
        if (noxManager != null) {
            noxManager.unRegistCallBack(callBack);
        }
        if (centralManager != null) {
            centralManager.unRegistCallBack(centerCallBack);
        }
    }

    /**
     * Only the local flag of the current tab's config changes; the device command has already been
     * acknowledged by the 7002 result.
     */
    private void SwitcherOff() {
        switch (mCurrentTab) {
            case TAB_WHITE:
                whiteLightConfig.lightFlag = 0;
                break;
            case TAB_COLORFUL:
                colorfulLightConfig.lightFlag = 0;
                break;
            case TAB_STREAMER:
                streamerLightConfig.lightFlag = 0;
                break;

            default:
                break;
        }
    }

    private void SwitcherOn() {
        switch (mCurrentTab) {
            case TAB_WHITE:
                whiteLightConfig.lightFlag = 1;
                break;
            case TAB_COLORFUL:
                colorfulLightConfig.lightFlag = 1;
                break;
            case TAB_STREAMER:
                streamerLightConfig.lightFlag = 1;
                break;

            default:
                break;
        }
    }

    private void initWhiteColorLightConfig() {
        // Defaults apply when nothing has been saved; the ints are cast to bytes, so 155 is stored
        // as -101 while keeping the same 8 bits.
        int r = mSp.getInt("nox1_white_color_red", 155);
        int g = mSp.getInt("nox1_white_color_green", 32);
        int b = mSp.getInt("nox1_white_color_blue", 93);
        int w = mSp.getInt("nox1_white_color_w", 255);

        // Falls back to device type 2 when no device is set, so the brightness key still resolves.
        short type = getDevice() != null ? getDevice().deviceType : (short) 2;
        int brightness = mSp.getInt(type + "", 100);
        whiteLightConfig.r = (byte) r;
        whiteLightConfig.g = (byte) g;
        whiteLightConfig.b = (byte) b;
        whiteLightConfig.w = (byte) w;
        whiteLightConfig.brightness = (byte) brightness;
        whiteLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
    }

    private void initColorfulConfig() {
        // The colorful colour keys carry the device type as a suffix, so each device type keeps
        // its own colour.
        int r = mSp.getInt("colorful_color_red" + getDevice().deviceType, 255);
        int g = mSp.getInt("colorful_color_green" + getDevice().deviceType, 100);
        int b = mSp.getInt("colorful_color_blue" + getDevice().deviceType, 0);
        int w = mSp.getInt("colorful_color_w" + getDevice().deviceType, 64);
        int brightness = mSp.getInt(getDevice().deviceType + "", 100);
        colorfulLightConfig.r = (byte) r;
        colorfulLightConfig.g = (byte) g;
        colorfulLightConfig.b = (byte) b;
        colorfulLightConfig.w = (byte) w;
        colorfulLightConfig.brightness = (byte) brightness;
        colorfulLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
    }

    private void initStreamColorfulConfig() {
        // The streamer config is fixed at mode 2, flag off and brightness 100, and it is never
        // read from or written to mSp.
        streamerLightConfig.lightMode = 2;
        streamerLightConfig.lightFlag = 0;
        streamerLightConfig.brightness = 100;
        streamerLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
    }

    private void changeSwitchStatus(boolean open) {

        // Handler messages and callbacks can arrive after the fragment is detached, where
        // getString would throw IllegalStateException.
        if (!isAdded()) {
            return;
        }

        if (open) {
            ivSwither.setImageResource(R.drawable.index_control_btn_close_sel);
            tvTitle.setText(getString(R.string.light_close));
            // Literal 3 is MSG_RADIO_CHECK, which re-checks the current tab's radio button; the
            // off branch clears it through CloseAll, so the highlight mirrors the light state.
            myHander.sendEmptyMessage(3);

        } else {
            ivSwither.setImageResource(R.drawable.index_control_btn_close_nor);
            tvTitle.setText(getString(R.string.light_open));

            CloseAll();
        }

    }

    /**
     * A Handler built with no Looper binds to the creating thread's looper, here the main thread,
     * so handleMessage can touch the views.
     */
    private Handler myHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RADIO_CHECK:
                    setSelectPosition(mCurrentTab);
                    break;
                case MSG_WORK_MODE:
                    NoxWorkMode workMode = (NoxWorkMode) msg.obj;
                    if (workMode == null) {
                        return;
                    }
                    if (workMode.light != null) {

                        // The light counts as on only when lightFlag is 1 and lightMode is 0, 1 or
                        // 2; for example flag 1 with mode 3 is shown as off.
                        lightOnOff = workMode.light.lightFlag == 1 && (workMode.light.lightMode == 0 || workMode.light.lightMode == 1 || workMode.light.lightMode == 2);
                        changeSwitchStatus(lightOnOff);
                    } else {
                        changeSwitchStatus(false);
                    }
                    break;
                case MSG_CHECKBOX_CHANGED:
                    changeSwitchStatus(lightOnOff);
                    break;
                case STATUS_CONNECTED:
                    // The third argument selects the banner variant (0 to 3 across these cases),
                    // and the listener receives the banner view to customise.
                    SleepUtil.setView(getActivity(), mStatusContainer, 0, new SleepUtil.ConnectStatusListener() {
                        @Override
                        public void ConnectStataus(View view) {
                        }
                    });
                    break;
                case STATUS_DISCONNECTED:
                    SleepUtil.setView(getActivity(), mStatusContainer, 1, new SleepUtil.ConnectStatusListener() {
                        @Override
                        public void ConnectStataus(View view) {
                            initDisConnectView(view);
                        }
                    });
                    break;
                case STATUS_CONNECTING:
                    SleepUtil.setView(getActivity(), mStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                        @Override
                        public void ConnectStataus(View view) {
                            initConnecting(view);
                        }
                    });
                    break;
                case STATUS_NET_UNCONNECT:
                    // Connectivity is checked again when the message is handled, so a stale
                    // message does not show the banner after the network has returned.
                    boolean netConnect = NetUtils.NetWorkConnect(getActivity());
                    if (!netConnect) {
                        SleepUtil.setView(getActivity(), mStatusContainer, 3, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initNetView(view);
                            }
                        });
                    }
                    break;
                case MSG_LIGHT_ONOFF:
                    // The 1025 result is boxed as a Byte; 0 shows the disconnected banner and
                    // switches the light off, and any other value shows the connected banner.
                    byte connectStatus = (Byte) msg.obj;
                    if (connectStatus == 0x00) {
                        myHander.sendEmptyMessage(STATUS_DISCONNECTED);
                        changeSwitchStatus(false);
                    } else {
                        myHander.sendEmptyMessage(STATUS_CONNECTED);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * clearCheck fires onCheckedChanged with -1, which hits the default case, so the tab and child
     * fragment stay and only the highlight is removed.
     */
    private void CloseAll() {
        mRgroup.clearCheck();
        preTab = mCurrentTab;
    }

    /**
     * Ignores every event from the central manager.
     */
    private BaseCallback centerCallBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager deviceManager, String tag, CONNECTION_STATE arg2) {

        }

        @Override
        public void onDataCallback(CallbackData arg0) {

        }
    };

    private BaseCallback callBack = new BaseCallback() {
        @Override
        public void onDataCallback(final CallbackData callbackData) {
            // Results whose sender is not this fragment's TAG are dropped.
            if (!callbackData.getSender().equals(TAG)) {
                return;
            }
            Log.e(TAG, "onDataCallback============== cd.getType:" + callbackData.getType());

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (callbackData.getType()) {
                        // 65 and 10008 carry a NoxWorkMode that is passed to MSG_WORK_MODE; 1025
                        // carries a status byte; a successful 7001 is treated as light on and 7002
                        // as light off.
                        case 65:
                        case 10008:
                            if (callbackData.isSuccess()) {
                                if (callbackData.getResult() instanceof NoxWorkMode) {
                                    NoxWorkMode workMode = (NoxWorkMode) callbackData.getResult();
                                        // arg1 of 2 is not read by the handler; only obj is used.
                                        myHander.obtainMessage(MSG_WORK_MODE, 2, 0, workMode).sendToTarget();
                                }
                            }
                            break;
                        case 1025:
                            if (callbackData != null && callbackData.isSuccess()) {
                                myHander.obtainMessage(MSG_LIGHT_ONOFF, callbackData.getResult()).sendToTarget();

                                if (mStatusContainer != null) {
                                    mStatusContainer.setVisibility(View.GONE);
                                }
                            }
                            break;
                        case 7001:
                            if (callbackData.isSuccess()) {
                                // Updates the local config flag first, then the switch, and hides
                                // the banner, because a successful reply means the device is
                                // reachable.
                                SwitcherOn();

                                lightOnOff = true;//若成功， 将启动状态改为true
                                changeSwitchStatus(lightOnOff);

                                if (mStatusContainer != null) {
                                    mStatusContainer.setVisibility(View.GONE);
                                }
                            }
                            break;
                        case 7002:
                            if (callbackData.isSuccess()) {
                                SwitcherOff();

                                lightOnOff = false;//若成功，将启动状态改为false
                                changeSwitchStatus(lightOnOff);

                                if (mStatusContainer != null) {
                                    mStatusContainer.setVisibility(View.GONE);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

        }

        @Override
        public void onStateChange(IDeviceManager deviceManager, String tag, CONNECTION_STATE arg2) {
            Log.e(TAG, "onStateChange============== state:" + arg2);
            // On connection, the device is asked for its work mode, and the update check runs on
            // the UI thread.
            if (arg2 == CONNECTION_STATE.CONNECTED) {
                noxManager.workModeGet();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CheckUpdateUtil.checkUpdate(mActivity, (short) 2);
                    }
                });
            }
            if (arg2 == CONNECTION_STATE.DISCONNECT) {
                if (mConnectedGetWorkMode) {
                    mConnectedGetWorkMode = false;
                }
            }

            // Banner updates only happen for a NoxManager; a missing network takes priority over
            // any connection state.
            if (noxManager instanceof NoxManager) {

                boolean netConnect = NetUtils.NetWorkConnect(getActivity());

                if (!netConnect) {
                    myHander.sendEmptyMessage(STATUS_NET_UNCONNECT);
                } else if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTING) {

                    myHander.sendEmptyMessage(STATUS_CONNECTING);
                } else if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {

                    // A connected state does not post the connected banner directly; with a device
                    // id it calls queryDeviceLine instead.
                    if (!TextUtils.isEmpty(mDevice.deviceId)) {

                        noxManager.queryDeviceLine(mDevice.deviceId, mDevice.deviceType);
                    }
                } else if (noxManager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {
                    myHander.sendEmptyMessage(STATUS_DISCONNECTED);
                }
            }
        }

    };

    @Override
    public void onClick(View v) {
        // A RadioButton is marked checked before its click listener runs, so a click on a tab
        // normally sends an open command for that tab.
        switch (v.getId()) {
            case R.id.devices_center_white_light:
                if (rbWhite.isChecked()) {
                    openLight();
                }
                break;
            case R.id.devices_center_colorful:
                if (rbColorful.isChecked()) {
                    openLight();
                }
                break;
            case R.id.devices_center_streamer:
                if (rbStreamer.isChecked()) {
                    openLight();
                }
                break;
            case R.id.rl_switch:
                switchLight();
                break;
            default:
                break;
        }
    }

    /**
     * The title text changes before the device replies; the confirmed state later arrives through
     * the 7001/7002 results, which call changeSwitchStatus.
     */
    private void switchLight() {
        if (lightOnOff) {

            switch (mCurrentTab) {
                case TAB_WHITE:
                    noxManager.lightClose(whiteLightConfig);
                    break;
                case TAB_COLORFUL:
                    noxManager.lightClose(colorfulLightConfig);
                    break;
                case TAB_STREAMER:
                    noxManager.lightClose(streamerLightConfig);
                    break;
            }
            tvTitle.setSelected(false);
            tvTitle.setText(getString(R.string.light_open));
        } else {
            openLight();
            tvTitle.setSelected(true);
            tvTitle.setText(getString(R.string.light_close));
        }

    }

    /**
     * When not connected, the click only starts a connection and no command is sent, so the user
     * must press again once connected.
     */
    private void openLight() {
        if (noxManager.isConnected()) {
            switch (mCurrentTab) {
                case TAB_WHITE:
                    noxManager.lightOpen(whiteLightConfig);
                    break;
                case TAB_COLORFUL:
                    noxManager.lightOpen(colorfulLightConfig);
                    break;
                case TAB_STREAMER:
                    noxManager.lightOpen(streamerLightConfig);
                    break;
            }
        } else {
            noxManager.connectDevice();
        }
    }

    /**
     * At the minimum value 1, ivVolume is shown in place of ivBrightness.
     */
    public void seekBarVisible(int progress) {
        if (progress == 1) {
            ivVolume.setVisibility(View.VISIBLE);
            ivBrightness.setVisibility(View.GONE);
        } else {
            ivVolume.setVisibility(View.GONE);
            ivBrightness.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starts the spinner on the banner's pb image.
     */
    public void initConnecting(View layout) {

        ImageView pb = (ImageView) layout.findViewById(R.id.pb);
        pb.setImageResource(R.drawable.device_loading);
        pb.startAnimation(animation);

    }

    /**
     * Hides bt_start, fills the device name into the not-connected text, makes the refresh icon
     * reconnect, and makes a tap on the banner open the connection-failure page in
     * WebViewActivity.
     */
    private void initDisConnectView(View view) {
        view.findViewById(R.id.bt_start).setVisibility(View.GONE);
        TextView tvStatus = (TextView) view.findViewById(R.id.tv_connect_status);
        String nox = getString(R.string.nox);
        nox = String.format(getString(R.string.not_connect),nox);
        tvStatus.setText(nox);

        ImageView ivRefresh = (ImageView) view.findViewById(R.id.iv_right_refresh);
        ivRefresh.setImageResource(R.drawable.device_btn_refresh_nor);
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConnectDevice();
            }
        });

        // 点击打开连接失败说明页面
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("extra_describe_url", true);
                intent.putExtra("extra_url", SleepUtil.getDescUrl("nox_connect_fail"));
                intent.putExtra("extra_need_host", false);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2457:
                if (SleepUtil.isSamsungNote3()) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        ConnectDevice();
                        return;
                    }
                }

                if (resultCode == Activity.RESULT_OK) {
                    ConnectDevice();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Registered for three actions, but only NETWORK_STATE_CHANGED_ACTION is acted on: a Wi-Fi
     * network reaching CONNECTED triggers a reconnect.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {

                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;// 当然，这边可以更精确的确定状态

                    if (isConnected) {
                        ConnectDevice();
                    }
                }
            }
        }
    };

    /**
     * Same layout as the disconnected banner, but with the no-network text; the refresh icon is
     * wired up and then hidden.
     */
    private void initNetView(View view) {
        view.findViewById(R.id.bt_start).setVisibility(View.GONE);
        TextView tvStatus = (TextView) view.findViewById(R.id.tv_connect_status);
        tvStatus.setText(R.string.nox_no_network);
        ImageView ivRefresh = (ImageView) view.findViewById(R.id.iv_right_refresh);
        ivRefresh.setImageResource(R.drawable.device_btn_refresh_nor);
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectDevice();
            }
        });

        ivRefresh.setVisibility(View.INVISIBLE);
    }

    /**
     * Turns the slider values into device commands on its own thread. It first waits 100 ms and
     * opens the current light, then every 50 ms takes at most one queued value and sends it.
     * Values go out in order rather than only the latest, so a fast drag is sent at up to 20
     * values per second and may lag behind the slider.
     */
    class SendBrightnessTask extends Thread {

        /**
         * Written from the UI thread and polled by this thread; the queue is unbounded, so offer
         * never rejects a value.
         */
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();
        /**
         * Set by stopTask; the loop checks it before and after each sleep and before each send.
         */
        boolean sendOver = false;
        /**
         * Zero-length array used only as a monitor, so a loop send and the final send in stopTask
         * do not interleave their config updates.
         */
        byte[] mLock = new byte[0];

        public void addValue(int progress) {
            values.offer(progress);
        }

        @Override
        public void run() {
            // The opening lightOpen makes sure the light is on before brightness values follow.
            SystemClock.sleep(100);
            if (!sendOver) {
                switch (mCurrentTab) {
                    case TAB_WHITE:
                        noxManager.lightOpen(whiteLightConfig);
                        break;
                    case TAB_COLORFUL:
                        noxManager.lightOpen(colorfulLightConfig);
                        break;
                    default:
                        break;
                }
            }
            while (!sendOver) {
                SystemClock.sleep(50);

                if (sendOver) {
                    break;
                }

                Integer value = values.poll();
                if (value != null && !sendOver) {
                    synchronized (mLock) {

                        int progress = value;
                        switch (mCurrentTab) {
                            case TAB_WHITE:
                                whiteLightConfig.brightness = (byte) progress;
                                colorfulLightConfig.brightness = (byte) progress;
                                noxManager.lightBrightness(whiteLightConfig);
                                break;
                            case TAB_COLORFUL:
                                colorfulLightConfig.brightness = (byte) progress;
                                whiteLightConfig.brightness = (byte) progress;
                                noxManager.lightBrightness(colorfulLightConfig);
                                break;
                            default:
                                break;
                        }
                    }
                }


            }
        }

        public void stopTask(int progress) {
            // Values still in the queue are abandoned; the final value below stands in for them.
            sendOver = true;

            synchronized (mLock) {
                switch (mCurrentTab) {
                    case TAB_WHITE:
                        // Skips the send when the loop already sent this value; for example, if 60
                        // was last sent and the drag ends at 60, nothing more goes out.
                        if (whiteLightConfig.brightness == progress) {
                            return;
                        }
                        whiteLightConfig.brightness = (byte) progress;
                        colorfulLightConfig.brightness = (byte) progress;
                        noxManager.lightBrightness(whiteLightConfig);
                        break;
                    case TAB_COLORFUL:
                        if (colorfulLightConfig.brightness == progress) {
                            return;
                        }
                        colorfulLightConfig.brightness = (byte) progress;
                        whiteLightConfig.brightness = (byte) progress;
                        noxManager.lightBrightness(colorfulLightConfig);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
