/*
 * Walks a device reached over BLE through Wi-Fi setup and binding. It first asks
 * WifiAccountActivity for an SSID and password. BindTask then works on a background thread: it
 * sends the account over BLE, disconnects, reconnects over BLE to poll the device's Wi-Fi status,
 * and connects again through connectDevice(). When the screen was opened from the device search
 * screen, it also registers the device with the server and caches its settings. The registered
 * BaseCallback and BindTask share mNox2WConfigResult: the task resets it to {false,false} before
 * each wait and polls it, while the callback writes a new pair on connection state changes and
 * type 37 data callbacks.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.Nox2WUpgradeActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devices.bean.Nox2Gesture;
import com.renledex.xiangshui.devices.bean.Nox2GestureItem;
import com.renledex.xiangshui.devices.bean.ResultNox2Gesture;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.reports.view.ScoreBar;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.SelectDeviceTool;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle order matters: init asks for the Wi-Fi account, onActivityResult starts the bind, and
 * BindTask's result decides between the success navigation and the failure view with retry and
 * cancel.
 */
public class Nox2WConfigurationActivity extends BaseActivity {
    /**
     * Same value as the literal 1001 passed to startActivity4Result and checked in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_GET_WIFI_ACCOUNT = 1001;
    private static final int REQUEST_CODE_UPDATE = 1002;
    @InjectView(R.id.tv_cancel)
    View cancelView;
    // {step finished, step succeeded}
    boolean[] mNox2WConfigResult = new boolean[]{false, false};
    /**
     * False during step 1 of BindTask and set from the BLE reconnect onward. It is cleared again
     * once wifiStatusGet reports true. The callback reads it to decide whether a BLE CONNECTED
     * event closes the current wait or re-sends the Wi-Fi account.
     */
    boolean mNox2WifiNeedConfigRun;
    /**
     * Both values come from the extras of the WifiAccountActivity result. Binding starts only when
     * the SSID is non-empty.
     */
    String mWifiPsw;
    String mWifiSsid;
    @InjectView(R.id.btn_retry)
    Button mBtnRetry;
    @InjectView(R.id.cv_progress)
    ScoreBar mCvProgress;
    @InjectView(R.id.iv_fail)
    ImageView mImFail;
    @InjectView(R.id.tv_progress_msg)
    TextView mTvProgressMsg;
    @InjectView(R.id.tv_progress_title)
    TextView mTvProgressTitle;
    @InjectView(R.id.tv_see_fail_reason)
    TextView mTvSeeFailReason;
    /**
     * The current bind run, replaced on each startBind. Its running flag gates the back key and
     * the callback's re-send of the account.
     */
    private BindTask mBindTask;
    private BleDevice mBleDevice;
    /**
     * Obtained from DeviceManager for mBleDevice in init and forced to the BLE connect type before
     * the first bind.
     */
    private Nox2WManager mManager;
    /**
     * Turns connection events and device answers into the {finished, succeeded} pair that
     * BindTask's wait loops poll. It is also the only place that sends the account after a delayed
     * BLE connect.
     */
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String tag, CONNECTION_STATE state) {
            if (manager instanceof Nox2WManager) {
                Nox2WManager nox2WManager = (Nox2WManager) manager;
                if (state == CONNECTION_STATE.CONNECTED) {
                    // Success is marked for a CONNECTED event on any connect type other than BLE,
                    // or on BLE once step 3 has set mNox2WifiNeedConfigRun. In step 1, a BLE
                    // CONNECTED event only triggers the account send below.
                    if (nox2WManager.mConnectType != DeviceManager.ConnectType.BLE || Nox2WConfigurationActivity.this.mNox2WifiNeedConfigRun) {
                        Nox2WConfigurationActivity.this.mNox2WConfigResult = new boolean[]{true, true};
                    } else if (Nox2WConfigurationActivity.this.mBindTask != null && Nox2WConfigurationActivity.this.mBindTask.isRunning()) {
                        // This covers step 1 when the link was not up and doInBackground started
                        // connectDevice(BLE) instead of sending. The account goes out once the
                        // connection arrives, and only while a bind is running.
                        Nox2WConfigurationActivity.this.mManager.wifiConfigSet(Nox2WConfigurationActivity.this.mWifiSsid, Nox2WConfigurationActivity.this.mWifiPsw);
                    }
                } else if (state == CONNECTION_STATE.DISCONNECT && ((!Nox2WConfigurationActivity.this.mNox2WConfigResult[0] && nox2WManager.mConnectType == DeviceManager.ConnectType.BLE) || nox2WManager.mConnectType == DeviceManager.ConnectType.TCP)) {
                    Nox2WConfigurationActivity.this.mNox2WConfigResult = new boolean[]{true, false};
                }
            }
        }

        @Override
        public void onDataCallback(CallbackData callbackData) {
            // Only type 37 affects the bind state; type 9009 updates a preference, and every other
            // type, 7008 included, is ignored.
            boolean success = true;
            switch (callbackData.getType()) {
                // Type 37 closes the current wait, with the success flag taken from the callback.
                // In step 1 on BLE, the CONNECTED branch only re-sends the account, so the wait
                // ends through this case or a disconnect.
                case 37:
                    boolean[] result = new boolean[2];
                    result[0] = true;
                    if (!callbackData.isSuccess()) {
                        success = false;
                    }
                    result[1] = success;
                    Nox2WConfigurationActivity.this.mNox2WConfigResult = result;
                    return;
                case 7008:
                    return;
                case 9009:
                    // Remembers the device's music output type per user and device type. It stores
                    // 1 when the output is BLUETOOTH and 2 for any other type, under
                    // "wireless_auto_mode_" plus the device type. A null result stores nothing.
                    Nox2Packet.MusicOutputTypeReq musicOutputTypeReq = (Nox2Packet.MusicOutputTypeReq) callbackData.getResult();
                    if (musicOutputTypeReq != null) {
                        int mode;
                        String prefix = "wireless_auto_mode_";
                        StringBuilder key = new StringBuilder().append(prefix);
                        if (musicOutputTypeReq.type == Music.MusicOutputType.BLUETOOTH) {
                            WirelessAudioModeActivity.WirelessType bleType = WirelessAudioModeActivity.WirelessType.Conn_Ble;
                            mode = 1;
                        } else {
                            WirelessAudioModeActivity.WirelessType dlnaType = WirelessAudioModeActivity.WirelessType.Conn_Dlan;
                            mode = 2;
                        }
                        SPUtils.saveWithUserId(key.append(Nox2WConfigurationActivity.this.mBleDevice.deviceType).toString(), mode);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };

    @Override
    public void init(Bundle bundle) {
        setContentView(R.layout.activity_device_nox2w_configuration);
        // The layout must be inflated and injected before showConfigView touches the injected
        // views.
        ButterKnife.inject(this);
        this.mBleDevice = (BleDevice) getIntent().getSerializableExtra("extra_device");
        // The whole screen depends on the device passed as extra_device, so without it the
        // activity fails at once.
        if (this.mBleDevice == null) {
            throw new RuntimeException(this.TAG + "  蓝牙设备为空，无法初始化");
        }
        showConfigView();
        // The manager comes from DeviceManager for this device. The cast assumes it is a
        // Nox2WManager.
        this.mManager = (Nox2WManager) DeviceManager.getManager(this.mContext, this.mBleDevice);
        // Binding always starts from a BLE link, so the connect type is reset here whatever it was
        // before. Both the callback and doInBackground branch on this value.
        this.mManager.mConnectType = DeviceManager.ConnectType.BLE;
        // Nothing is bound yet: the Wi-Fi account is requested first, and onActivityResult starts
        // the bind.
        Intent intent = new Intent(this.mContext, WifiAccountActivity.class);
        intent.putExtra("extra_device", this.mBleDevice);
        startActivity4Result(intent, 1001);
    }

    @Override
    @OnClick({2131230882, 2131232058, 2131231932})
    public void onClick(View view) {
        // Handles the three injected click targets: retry, cancel and the fail-reason link. All
        // three are shown only by showConfigFaiedView.
        switch (view.getId()) {
            case R.id.btn_retry:
                reStart();
                return;
            case R.id.tv_cancel:
                // Cancel returns to wherever the add-device flow began, read from the
                // add_device_from_key preference. When the preference is unset, the device-list
                // source is assumed; any unknown value just closes this screen.
                String string = this.mSp.getString("add_device_from_key", "add_device_from_add_device_list");
                if (string.equals("add_device_from_add_device_list")) {
                    BindResultDialog.goMainActivityControlFragment(this, false);
                    return;
                } else if (string.equals("add_device_from_register")) {
                    BindResultDialog.goMainActivity(this);
                    return;
                } else if (string.equals("add_device_from_nox2w_detail")) {
                    BindResultDialog.goNoxBleDetailActivity(this, this.mBleDevice);
                    return;
                } else {
                    finish();
                    return;
                }
            case R.id.tv_see_fail_reason:
                // Shows the bind-failure page that DialogUtil picks for this device type, in
                // WebViewActivity.
                Intent intent = new Intent(this.mContext, WebViewActivity.class);
                intent.putExtra("extra_url", DialogUtil.getBindFialUrl(this.mBleDevice.deviceType));
                intent.putExtra("extra_describe_url", true);
                intent.putExtra("extra_need_host", false);
                startActivity(intent);
                return;
            default:
                return;
        }
    }

    /**
     * Caches the answer of the settings v2 request. SleepUtil gets the raw JSON, and the gesture
     * block is saved per device type. The colour items are then put in key order, turned into
     * NoxLight values and saved as a JSON list under key_nox2w_gesture_custom_color. An empty
     * json, or one without data or colour items, saves an empty list.
     */
    private void parseUpdateV2Infos(String json, short deviceType) {
        SleepUtil.parseSetInfos(json, deviceType);
        List list = new ArrayList();
        // The five slots are filled by index from the colour list, and the order keys below are
        // read from all five.
        Nox2GestureItem[] items = new Nox2GestureItem[5];
        String[] settingItems = new String[5];
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(json)) {
            ResultNox2Gesture resultNox2Gesture = gson.fromJson(json, ResultNox2Gesture.class);
            if (!(resultNox2Gesture == null || resultNox2Gesture.getData() == null)) {
                Nox2Gesture data = resultNox2Gesture.getData();
                SPUtils.saveWithUserIdAndDeviceType(this.mBleDevice.deviceType, "sp_key_gesture_info", gson.toJson(data));
                List<Nox2GestureItem> color = data.getColor();
                if (color != null) {
                    int i;
                    for (i = 0; i < color.size(); i++) {
                        items[i] = color.get(i);
                        settingItems[i] = items[i].getSettingItem();
                    }
                    // The number after "r" in each setting item gives its position
                    int[] orders = new int[5];
                    for (i = 0; i < settingItems.length; i++) {
                        // For a setting item such as "color3", split("r") gives ["colo", "3"], so
                        // the key is 3. Only the text between the first and second "r" is used.
                        orders[i] = Integer.parseInt(settingItems[i].split("r")[1]);
                    }
                    // Reorders the items by those keys, so items[0] ends up holding the item with
                    // the smallest number.
                    sort(orders, items);
                    i = 0;
                    // Builds one NoxLight per item, in key order. An item with an empty setting
                    // value is skipped, so the saved list can hold fewer than five lights.
                    while (i < items.length) {
                        int intValue;
                        int intValue2;
                        int intValue3;
                        int intValue4;
                        Nox2GestureItem nox2GestureItem = items[i];
                        NoxLight noxLight = new NoxLight();
                        String settingValue = nox2GestureItem.getSettingValue();
                        if (!TextUtils.isEmpty(settingValue)) {
                            // "r,g,b,w"
                            String[] split = settingValue.split(",");
                            // A value that does not split into exactly four parts returns at once.
                            // Then neither this list nor any light built before it is saved, while
                            // the gesture info saved above stays.
                            if (split.length != 4) {
                                return;
                            }
                            intValue = Integer.valueOf(split[0]);
                            intValue2 = Integer.valueOf(split[1]);
                            intValue3 = Integer.valueOf(split[2]);
                            intValue4 = Integer.valueOf(split[3]);
                            // The & 255 keeps the low eight bits before the byte cast: 300 becomes
                            // 44, and 200 is stored as the signed byte -56 (bit pattern 0xC8).
                            noxLight.r = (byte) (intValue & 255);
                            noxLight.g = (byte) (intValue2 & 255);
                            noxLight.b = (byte) (intValue3 & 255);
                            noxLight.w = (byte) (intValue4 & 255);
                            list.add(noxLight);
                        }
                        i++;
                    }
                }
            }
        }
        // With no usable colour data the list is empty, and Gson writes it as "[]".
        SPUtils.saveWithUserId("key_nox2w_gesture_custom_color", gson.toJson(list));
    }

    /** Sorts the keys ascending and moves the items along with them. */
    public void sort(int[] keys, Nox2GestureItem[] items) {
        // A bubble sort: each pass carries the smallest remaining key from the end down to index
        // i. Example with keys {3,1,2}: pass 0 swaps positions 1 and 0, giving {1,3,2}; pass 1
        // swaps positions 2 and 1, giving {1,2,3}. Only a strictly smaller key swaps, so equal
        // keys keep their order. The items array must be at least as long as keys.
        int length = keys.length;
        for (int i = 0; i < length; i++) {
            int j = length - 1;
            while (j > i) {
                int next;
                int prev = j - 1;
                if (keys[j] < keys[prev]) {
                    next = keys[j];
                    keys[j] = keys[prev];
                    keys[prev] = next;
                    Nox2GestureItem nox2GestureItem = items[j];
                    items[j] = items[prev];
                    items[prev] = nox2GestureItem;
                    next = prev;
                } else {
                    next = prev;
                }
                j = next;
            }
        }
    }

    /**
     * All follow-up navigation happens when the dialog is dismissed, not when it is shown.
     */
    private void showSuccessDialog() {
        BindResultDialog bindResultDialog = new BindResultDialog(this.mContext, this.mBleDevice);
        bindResultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Intent intent = new Intent();
                VersionInfo deviceVersion = GlobalInfo.getDeviceVersion(Nox2WConfigurationActivity.this.mBleDevice.deviceType);
                LogUtil.log(Nox2WConfigurationActivity.this.TAG + " 更新版本:" + deviceVersion + ",固件版本:" + Nox2WConfigurationActivity.this.mManager.getVersionCode());
                // If the server version is newer than the firmware the manager reports, the user
                // goes to the upgrade screen, with the original extra_from passed on. Otherwise
                // this screen closes and the app returns home, to the control tab when the add
                // flow began from the device list.
                if (deviceVersion.hasNewVersion(Nox2WConfigurationActivity.this.mManager.getVersionCode())) {
                    intent = new Intent(Nox2WConfigurationActivity.this.mContext, Nox2WUpgradeActivity.class);
                    intent.putExtra("extra_from", Nox2WConfigurationActivity.this.getIntent().getStringExtra("extra_from"));
                    intent.putExtra("extra_device", Nox2WConfigurationActivity.this.mBleDevice);
                    Nox2WConfigurationActivity.this.startActivity4I(intent);
                    Nox2WConfigurationActivity.this.finish();
                    return;
                }
                Nox2WConfigurationActivity.this.finish();
                if (Nox2WConfigurationActivity.this.mSp.getString("add_device_from_key", "add_device_from_add_device_list").equals("add_device_from_add_device_list")) {
                    BindResultDialog.goMainActivityControlFragment(Nox2WConfigurationActivity.this, true);
                } else {
                    BindResultDialog.goMainActivity(Nox2WConfigurationActivity.this);
                }
            }
        });
        bindResultDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is registered under TAG here and removed only in onDestroy, so it stays
        // registered while the screen is paused. BindTask depends on it to move
        // mNox2WConfigResult.
        this.mManager.registCallBack(this.mCallback, this.TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering only at destroy keeps events flowing to a bind that is still running in
        // the background.
        this.mManager.unRegistCallBack(this.mCallback);
    }

    private void startBind() {
        showConfigView();
        // A previous run is cancelled before a new one replaces it in mBindTask.
        if (this.mBindTask != null) {
            this.mBindTask.cancel(true);
        }
        // The flag must be false before the task starts, so that a BLE CONNECTED event in step 1
        // re-sends the account instead of closing the step.
        this.mNox2WifiNeedConfigRun = false;
        this.mBindTask = new BindTask();
        // THREAD_POOL_EXECUTOR lets this run beside other AsyncTasks instead of queueing behind
        // them on the serial default executor. The loops inside block for up to tens of seconds.
        this.mBindTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void reStart() {
        // Retry does not reuse the old account. It stops the current run and asks for the account
        // again, and the result path then starts a fresh bind.
        if (this.mBindTask != null) {
            this.mBindTask.cancel(true);
        }
        Intent intent = new Intent(this.mContext, WifiAccountActivity.class);
        intent.putExtra("extra_device", this.mBleDevice);
        startActivity4Result(intent, 1001);
    }

    @Override
    public void finish() {
        super.finish();
        // Any route that closes the screen through finish, such as cancelling the account screen
        // or dismissing the success dialog, also cancels the bind task.
        if (this.mBindTask != null) {
            this.mBindTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LogUtil.logE(this.TAG + " onActivityResult  请求码：" + requestCode + "  结果码:" + resultCode + "  Data:" + intent);
        // 1001 is REQUEST_CODE_GET_WIFI_ACCOUNT, and -1 is Activity.RESULT_OK. Any other result
        // code closes the screen. An OK result with an empty SSID starts nothing and leaves the
        // progress view shown.
        if (requestCode == 1001) {
            if (resultCode == -1) {
                this.mWifiSsid = intent.getStringExtra("extra_ssid");
                this.mWifiPsw = intent.getStringExtra("extra_psw");
                LogUtil.logE(this.TAG + "  获取到的SSID:" + this.mWifiSsid);
                if (!TextUtils.isEmpty(this.mWifiSsid)) {
                    startBind();
                }
            } else {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Key code 4 is KEYCODE_BACK. While a bind is running, back is swallowed and a tip is
        // shown, so the user cannot leave halfway.
        if (keyCode == 4 && this.mBindTask != null && this.mBindTask.isRunning()) {
            DialogUtil.showTips(this.mContext, R.string.config_wifi_not_exit);
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    private void showConfigView() {
        // In the progress state only the progress ring and its texts show. Retry, cancel and the
        // fail-reason link stay hidden until a failure.
        this.mImFail.setVisibility(View.GONE);
        this.mBtnRetry.setVisibility(View.GONE);
        this.mTvSeeFailReason.setVisibility(View.GONE);
        this.cancelView.setVisibility(View.GONE);
        this.mCvProgress.setVisibility(View.VISIBLE);
        this.mTvProgressTitle.setText(R.string.wifi_configuring_title);
        this.mTvProgressMsg.setText(R.string.wifi_configuring_msg);
    }

    private void showConfigFaiedView() {
        // Swaps the ring for the failure icon and shows the controls handled in onClick. The
        // detail text names the device type.
        this.mCvProgress.setVisibility(View.GONE);
        this.mImFail.setVisibility(View.VISIBLE);
        this.mBtnRetry.setVisibility(View.VISIBLE);
        this.mTvSeeFailReason.setVisibility(View.VISIBLE);
        this.cancelView.setVisibility(View.VISIBLE);
        this.mTvProgressTitle.setText(R.string.wifi_configure_fail_title);
        this.mTvProgressMsg.setText(getString(R.string.device_w_configure_fail_detail, SleepUtil.getDeviceTypeName(this.mBleDevice.deviceType)));
    }

    /**
     * Runs the whole bind as a series of blocking steps on a worker thread. Every wait polls
     * mNox2WConfigResult, which only the callback marks finished. It returns true only if every
     * step succeeds, and onPostExecute turns the result into navigation or the failure view.
     */
    class BindTask extends AsyncTask<Void, Integer, Boolean> {
        List<Music> musics;
        private AppManager appManager;
        /**
         * Poll interval in milliseconds for every wait loop and for the pause before the final
         * connect.
         */
        private int mConfigStep = 400;
        /**
         * The next progress value to publish. runProgress and toProgress advance it by one per
         * call, and the steps cap it at 30, 80, 90 and 99, then fill it to 100.
         */
        private int mProgress;
        /**
         * Set in onPreExecute and cleared in onPostExecute. A cancelled AsyncTask gets onCancelled
         * instead of onPostExecute, so this flag is not cleared for a cancelled run.
         */
        private boolean running;

        BindTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setRunning(true);
            // Fetched on the main thread before doInBackground, for the scene step that may stop
            // music playback.
            this.appManager = AppManager.getInstance(Nox2WConfigurationActivity.this.mContext);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            LogUtil.logTemp(Nox2WConfigurationActivity.this.TAG + "   开始绑定,绑定设备类型：" + Nox2WConfigurationActivity.this.mManager.getDeviceType() + "   现在连接方式：" + Nox2WConfigurationActivity.this.mManager.mConnectType + "   连接状态：" + Nox2WConfigurationActivity.this.mManager.getConnectionState());
            int progress;
            long currentTimeMillis;
            // Step 1: send the Wi-Fi account over BLE
            if (Nox2WConfigurationActivity.this.mManager.mConnectType == DeviceManager.ConnectType.BLE && Nox2WConfigurationActivity.this.mManager.isConnected()) {
                if (Nox2WConfigurationActivity.this.mManager.getDeviceType() == 23) {
                    Nox2WConfigurationActivity.this.mManager.netSet();
                }
                Nox2WConfigurationActivity.this.mManager.wifiConfigSet(Nox2WConfigurationActivity.this.mWifiSsid, Nox2WConfigurationActivity.this.mWifiPsw);
            } else {
                // When the BLE link is not up yet, only a connect is started here. The callback
                // sends the account once it reports CONNECTED.
                Nox2WConfigurationActivity.this.mManager.connectDevice(DeviceManager.ConnectType.BLE);
            }
            this.mProgress = 0;
            // Reset after the send, so the wait below ends only on an outcome the callback writes
            // from here on.
            Nox2WConfigurationActivity.this.mNox2WConfigResult = new boolean[]{false, false};
            long currentTimeMillis2 = System.currentTimeMillis();
            LogUtil.logTemp(Nox2WConfigurationActivity.this.TAG + "   等待设置Wifi帐号结果，SSID:" + Nox2WConfigurationActivity.this.mWifiSsid);
            // Waits up to 30 s, checked every 400 ms. Progress climbs by one per tick until it
            // passes 30, which takes 31 ticks or about 12.4 s, then holds. A timeout returns false
            // without publishing -4, but onPostExecute still shows the failure view.
            while (!Nox2WConfigurationActivity.this.mNox2WConfigResult[0]) {
                runProgress(30);
                SystemClock.sleep(this.mConfigStep);
                if (System.currentTimeMillis() - currentTimeMillis2 > 30000) {
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, Nox2WConfigurationActivity.this.mManager.getDevice().deviceType, Nox2WConfigurationActivity.this.getString(R.string.bind_device_fail6));
                    return Boolean.valueOf(false);
                }
            }
            LogUtil.logTemp(Nox2WConfigurationActivity.this.TAG + "   设置WIFI结果：" + Nox2WConfigurationActivity.this.mNox2WConfigResult[1] + "   如果为true,断开蓝牙等待连接");
            // A false result[1], from a failed type 37 callback or a BLE drop, falls through to
            // the step-1 failure at the end of the method.
            if (Nox2WConfigurationActivity.this.mNox2WConfigResult[1]) {
                // Step 2: disconnect and give the device time to join the Wi-Fi
                Nox2WConfigurationActivity.this.mManager.disconnect();
                // This 20 s pause is not tied to any callback. Progress advances by one per 400 ms
                // tick with no cap, about 50 values, so it can already be past 80 when step 3
                // begins.
                currentTimeMillis2 = currentTimeMillis = System.currentTimeMillis();
                while (currentTimeMillis - currentTimeMillis2 < 20000) {
                    SystemClock.sleep(this.mConfigStep);
                    progress = this.mProgress;
                    this.mProgress = progress + 1;
                    publishProgress(new Integer[]{Integer.valueOf(progress)});
                    currentTimeMillis = System.currentTimeMillis();
                }
                // Step 3: reconnect over BLE
                Nox2WConfigurationActivity.this.mManager.connectDevice(DeviceManager.ConnectType.BLE);
                // The flag makes the callback treat the next BLE CONNECTED as success for this
                // step instead of re-sending the account.
                Nox2WConfigurationActivity.this.mNox2WifiNeedConfigRun = true;
                Nox2WConfigurationActivity.this.mNox2WConfigResult = new boolean[]{false, false};
                currentTimeMillis2 = System.currentTimeMillis();
                // Another 30 s wait, with progress capped at 80. A CONNECTED callback ends it with
                // success, and a BLE disconnect ends it with failure.
                while (!Nox2WConfigurationActivity.this.mNox2WConfigResult[0]) {
                    runProgress(80);
                    SystemClock.sleep(this.mConfigStep);
                    currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis - currentTimeMillis2 > 30000) {
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, Nox2WConfigurationActivity.this.mManager.getDevice().deviceType, Nox2WConfigurationActivity.this.getString(R.string.bind_device_fail6));
                        return Boolean.valueOf(false);
                    }
                }
                LogUtil.logTemp(Nox2WConfigurationActivity.this.TAG + "   蓝牙连接结果：" + Nox2WConfigurationActivity.this.mNox2WConfigResult[1] + "   如果为true,查询wifi连接情况");
                if (Nox2WConfigurationActivity.this.mNox2WConfigResult[1]) {
                    // Step 4: poll whether the device is on the Wi-Fi
                    while (Nox2WConfigurationActivity.this.mNox2WifiNeedConfigRun && currentTimeMillis - currentTimeMillis2 < 30000) {
                        boolean notConnected = !Nox2WConfigurationActivity.this.mManager.wifiStatusGet();
                        Nox2WConfigurationActivity.this.mNox2WifiNeedConfigRun = notConnected;
                        if (Nox2WConfigurationActivity.this.mNox2WifiNeedConfigRun) {
                            SystemClock.sleep(this.mConfigStep);
                            currentTimeMillis = System.currentTimeMillis();
                            runProgress(90);
                        }
                    }
                    // If the window ran out, the flag is still true and this is false. The outcome
                    // is saved per device type either way.
                    boolean wifiConnected = !Nox2WConfigurationActivity.this.mNox2WifiNeedConfigRun;
                    LogUtil.logTemp(Nox2WConfigurationActivity.this.TAG + "   查询WIFI是否连上结果：" + wifiConnected);
                    SPUtils.saveWithUserId("wifi_name_change_result" + Nox2WConfigurationActivity.this.mBleDevice.deviceType, wifiConnected);
                    if (wifiConnected) {
                        // The stored Wi-Fi name is cleared here and written again in onPostExecute
                        // when the bind succeeds.
                        SPUtils.saveWithUserId("wifi_name" + Nox2WConfigurationActivity.this.mBleDevice.deviceType, "");
                        String wifiIpGet = Nox2WConfigurationActivity.this.mManager.wifiIpGet();
                        LogUtil.logTemp(Nox2WConfigurationActivity.this.TAG + "   绑定，通过蓝牙获取到的IP地址：" + wifiIpGet);
                        if (wifiIpGet != null) {
                            // An answer of the form host:port splits into two parts. The host part
                            // is cached as nox2_temp_ip, and the BLE link is dropped before the
                            // next connect. Any other shape, or null, stores an empty value and
                            // leaves the link as it is.
                            String[] split = wifiIpGet.split(":");
                            if (split.length == 2) {
                                SPUtils.saveWithUserIdAndDeviceType(Nox2WConfigurationActivity.this.mBleDevice.deviceType, "nox2_temp_ip", split[0]);
                                Nox2WConfigurationActivity.this.mManager.disconnect(false);
                            } else {
                                SPUtils.saveWithUserIdAndDeviceType(Nox2WConfigurationActivity.this.mBleDevice.deviceType, "nox2_temp_ip", "");
                            }
                        } else {
                            SPUtils.saveWithUserIdAndDeviceType(Nox2WConfigurationActivity.this.mBleDevice.deviceType, "nox2_temp_ip", "");
                        }
                        // Step 5: connect over TCP
                        SystemClock.sleep(this.mConfigStep);
                        // connectDevice() is called without a type. The callback marks success for
                        // a CONNECTED event on any non-BLE connect type, and marks any TCP
                        // disconnect as a failure.
                        Nox2WConfigurationActivity.this.mManager.connectDevice();
                        Nox2WConfigurationActivity.this.mNox2WConfigResult = new boolean[]{false, false};
                        currentTimeMillis2 = System.currentTimeMillis();
                        // The third 30 s wait, with progress capped at 99.
                        while (!Nox2WConfigurationActivity.this.mNox2WConfigResult[0]) {
                            runProgress(99);
                            SystemClock.sleep(this.mConfigStep);
                            if (System.currentTimeMillis() - currentTimeMillis2 > 30000) {
                                StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, Nox2WConfigurationActivity.this.mManager.getDevice().deviceType, Nox2WConfigurationActivity.this.getString(R.string.bind_device_fail6));
                                return Boolean.valueOf(false);
                            }
                        }
                        LogUtil.logTemp(Nox2WConfigurationActivity.this.TAG + "   查询TCP连接结果：" + Nox2WConfigurationActivity.this.mNox2WConfigResult[1] + "   如果为true,上传绑定信息");
                        if (Nox2WConfigurationActivity.this.mNox2WConfigResult[1]) {
                            // Step 6: register the binding with the server when coming from the search screen
                            if (SearchBleDeviceActivity.class.getSimpleName().equals(Nox2WConfigurationActivity.this.mFrom)) {
                                // Any exception in this block, including JSON parsing or a missing
                                // data object, makes the whole bind return false.
                                try {
                                    Map hashMap = new HashMap();
                                    Device device = Nox2WConfigurationActivity.this.mManager.getDevice();
                                    hashMap.put("deviceId", device.deviceId);
                                    hashMap.put("deviceType", String.valueOf(device.deviceType));
                                    hashMap.put("deviceName", Nox2WConfigurationActivity.this.mBleDevice.deviceName);
                                    hashMap.put("deviceVersion", device.versionName);
                                    hashMap.put("macAddr", device.address);
                                    String post = NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, hashMap);
                                    LogUtil.log(Nox2WConfigurationActivity.this.TAG + " bind args:" + hashMap + ",res:" + post);
                                    // The bind request decides the outcome: a null answer or a
                                    // non-zero status fails the bind.
                                    if (post == null) {
                                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, Nox2WConfigurationActivity.this.mManager.getDevice().deviceType, Nox2WConfigurationActivity.this.getString(R.string.bind_device_fail2));
                                        return Boolean.valueOf(false);
                                    }
                                    JSONObject jSONObject = new JSONObject(post);
                                    if (jSONObject.optInt("status") != 0) {
                                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, Nox2WConfigurationActivity.this.mManager.getDevice().deviceType, Nox2WConfigurationActivity.this.getString(R.string.bind_device_fail2));
                                        return Boolean.valueOf(false);
                                    } else if (device.deviceType == 23 || device.deviceType == 24) {
                                        SPUtils.saveWithUserId("aroma_remind_local_time" + device.deviceType, System.currentTimeMillis());
                                    }
                                    JSONObject optJSONObject = jSONObject.optJSONObject("data");
                                    JsonParser.parseVersionInfoData(optJSONObject);
                                    // The custom album cache is cleared first, then musicAlbum2
                                    // from the bind answer goes to JsonParser.
                                    SPUtils.saveWithUserId("key_nox2w_custom_album", "");
                                    JsonParser.parseSelfDefineAlbums(optJSONObject.optJSONArray("musicAlbum2"));
                                    runProgress(99);
                                    // The device becomes the sleep-aid device of scene 100 only
                                    // when the user has no sleep helper device, scene status is
                                    // off and SelectDeviceTool's check returns false. Any playing
                                    // music is stopped first, and the updated scene is posted and
                                    // its answer parsed.
                                    if (!(GlobalInfo.user.hasSleepHelperDevice() || GlobalInfo.getSceneStatus())) {
                                        if (!SelectDeviceTool.judeMotionAndSleepHelperConfig(SceneUtils.getMonitorDeviceType(100), device.deviceType)) {
                                            if (this.appManager.musicIsPlaying(null)) {
                                                this.appManager.musicStop(null, false);
                                            }
                                            SceneSleep sceneSleep = (SceneSleep) SceneUtils.getScene(100);
                                            sceneSleep.changeSleepAidDevice(device.deviceId, device.deviceType);
                                            HashMap<String, Object> hashMap2 = new HashMap<>();
                                            hashMap2.put("scene", SceneUtils.toJson(sceneSleep));
                                            SceneUtils.parseSceneInfos(NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, hashMap2));
                                            // Only the first sleep helper config's volume is kept,
                                            // saved with SPUtils.save instead of the per-user
                                            // variant.
                                            if (User.sleepHelperConfigs.size() > 0) {
                                                int volume = User.sleepHelperConfigs.get(0).getVolume();
                                                LogUtil.log(Nox2WConfigurationActivity.this.TAG + " bind nox2w volume:" + volume + ",sleepHelperDeviceType:" + SceneUtils.getSleepHelpDeviceType(100));
                                                SPUtils.save("sp_key_sleephelper_volume", volume);
                                            }
                                        }
                                    }
                                    runProgress(99);
                                    // Refreshes the account's device list. On status 0 the cached
                                    // deviceInfo is replaced, with an empty string when data is
                                    // missing. mBleDevice and the manager's device are then
                                    // swapped for the entry GlobalInfo now holds for this device
                                    // type.
                                    post = NetUtils.post("/pro/account/device/info", null, false);
                                    if (post != null) {
                                        jSONObject = new JSONObject(post);
                                        if (jSONObject.optInt("status") == 0) {
                                            JSONArray optJSONArray = jSONObject.optJSONArray("data");
                                            String deviceInfo = "";
                                            if (optJSONArray != null) {
                                                deviceInfo = optJSONArray.toString();
                                            }
                                            SPUtils.saveWithUserId("deviceInfo", deviceInfo);
                                            JsonParser.parseDeviceInfo(deviceInfo, false);
                                            Nox2WConfigurationActivity.this.mBleDevice = (BleDevice) GlobalInfo.user.getDevice(Nox2WConfigurationActivity.this.mManager.getDeviceType());
                                            Nox2WConfigurationActivity.this.mManager.setDevice(Nox2WConfigurationActivity.this.mBleDevice);
                                        }
                                    }
                                    runProgress(99);
                                    // Screens that list albums are told to reload once the user
                                    // has one of these device kinds.
                                    if (SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw()) {
                                        Intent intent = new Intent("action_home_fragment_album_list_changed");
                                        Nox2WConfigurationActivity.this.sendBroadcast(intent);
                                    }
                                    // Type 23 fetches the aroma timer list, which is saved only
                                    // when it parses to a non-empty list. Every other type fetches
                                    // its small night light config. That config is stored on the
                                    // Nox from GlobalInfo along with the Wi-Fi name, and is also
                                    // saved per device id, as an empty string for a null answer.
                                    if (Nox2WConfigurationActivity.this.mBleDevice.deviceType != 23) {
                                        HashMap<String, Object> hashMap3 = new HashMap<>();
                                        hashMap3.put("deviceId", device.deviceId);
                                        String post2 = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, hashMap3);
                                        Nox nox = (Nox) GlobalInfo.user.getDevice(device.deviceType);
                                        nox.smallLight = JsonParser.parseNoxLightConfig(post2);
                                        nox.wifiName = Nox2WConfigurationActivity.this.mWifiSsid;
                                        SPUtils.saveWithUserId("wifi_name" + nox.deviceType, Nox2WConfigurationActivity.this.mWifiSsid);
                                        String lightConfig = post2 == null ? "" : post2;
                                        SPUtils.saveWithUserId(device.deviceId + "_key_small_light_config", lightConfig);
                                    } else {
                                        Map<String, Object> hashMap4 = new HashMap<>();
                                        hashMap4.put("deviceType", Nox2WConfigurationActivity.this.mBleDevice.deviceType);
                                        hashMap4.put("deviceId", Nox2WConfigurationActivity.this.mBleDevice.deviceId);
                                        String post2 = NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_OPEN_LIST, hashMap4);
                                        if (!TextUtils.isEmpty(post2)) {
                                            List parseAromathrapyTimer = JsonParser.parseAromathrapyTimer(post2);
                                            if (parseAromathrapyTimer != null && parseAromathrapyTimer.size() > 0) {
                                                SPUtils.saveWithUserId("key_aroma_timing_open_list" + Nox2WConfigurationActivity.this.mBleDevice.deviceType, post2);
                                            }
                                        }
                                    }
                                    HashMap<String, Object> hashMap5 = new HashMap<>();
                                    hashMap5.put("deviceId", device.deviceId);
                                    hashMap5.put("deviceType", device.deviceType);
                                    // Settings v2 are fetched and cached through
                                    // parseUpdateV2Infos, then the manager pushes its post-bind
                                    // configuration. Both run on this worker thread.
                                    String post3 = NetUtils.post("/pro/config/device/setting/info/v2", hashMap5);
                                    Nox2WConfigurationActivity.this.parseUpdateV2Infos(post3, device.deviceType);
                                    Nox2WConfigurationActivity.this.mManager.configDeviceAfterBindSync();
                                    runProgress(99);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return Boolean.valueOf(false);
                                }
                            }
                            // Runs for every entry point: the Wi-Fi name is sent to the server,
                            // and the answer is not checked.
                            Map<String, Object> hashMap6 = new HashMap<>();
                            Device device2 = Nox2WConfigurationActivity.this.mManager.getDevice();
                            hashMap6.put("deviceId", device2.deviceId);
                            hashMap6.put("deviceType", String.valueOf(device2.deviceType));
                            hashMap6.put("wifiName", Nox2WConfigurationActivity.this.mWifiSsid);
                            NetUtils.post(WebUrlConfig.URL_EDIT_DEVICE_WIFI_NAME, hashMap6);
                            // Fills the ring to 100 in 20 ms steps before reporting success.
                            toProgress(100);
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, Nox2WConfigurationActivity.this.mManager.getDevice().deviceType, Nox2WConfigurationActivity.this.getString(R.string.bind_device_success_log));
                            return Boolean.valueOf(true);
                        }
                        // The final connect reported failure. Publishing -4 shows the failure view
                        // at once, and onPostExecute shows it again.
                        publishProgress(new Integer[]{Integer.valueOf(-4)});
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, Nox2WConfigurationActivity.this.mManager.getDevice().deviceType, Nox2WConfigurationActivity.this.getString(R.string.device_connect_fail_log));
                        return Boolean.valueOf(false);
                    }
                    // The device never reported a Wi-Fi connection within the window.
                    publishProgress(new Integer[]{Integer.valueOf(-4)});
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, Nox2WConfigurationActivity.this.mManager.getDevice().deviceType, Nox2WConfigurationActivity.this.getString(R.string.bind_device_fail5));
                    return Boolean.valueOf(false);
                }
                // The BLE reconnect after the pause reported failure.
                publishProgress(new Integer[]{Integer.valueOf(-4)});
                StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, Nox2WConfigurationActivity.this.mManager.getDevice().deviceType, Nox2WConfigurationActivity.this.getString(R.string.device_connect_fail_log));
                return Boolean.valueOf(false);
            }
            // Reached when step 1 ended with result[1] false.
            LogUtil.logE(Nox2WConfigurationActivity.this.TAG + "  设置WIFI信息失败");
            publishProgress(new Integer[]{Integer.valueOf(-4)});
            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, Nox2WConfigurationActivity.this.mManager.getDevice().deviceType, Nox2WConfigurationActivity.this.getString(R.string.bind_device_fail4));
            return Boolean.valueOf(false);
        }

        private void runProgress(int i) {
            // Publishes at most one value per call and stops once mProgress passes the cap.
            // Example: with mProgress 30 and cap 30, it publishes 30 and leaves 31, and the next
            // call publishes nothing.
            if (this.mProgress <= i) {
                int progress = this.mProgress;
                this.mProgress = progress + 1;
                publishProgress(new Integer[]{Integer.valueOf(progress)});
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            LogUtil.logTemp(Nox2WConfigurationActivity.this.TAG + "   绑定进度：" + values[0]);
            // -4 marks a failed step
            if (values[0].intValue() == -4) {
                // A failure resets the ring to 0; every other value is shown as it is.
                Nox2WConfigurationActivity.this.showConfigFaiedView();
                Nox2WConfigurationActivity.this.mCvProgress.setProgress(0);
                return;
            }
            Nox2WConfigurationActivity.this.mCvProgress.setProgress(values[0].intValue());
        }

        private void toProgress(int i) {
            // Unlike runProgress, this loops until mProgress passes the cap, sleeping 20 ms per
            // value. From 85 to 100 that is 16 values, about 320 ms.
            while (this.mProgress <= i) {
                int progress = this.mProgress;
                this.mProgress = progress + 1;
                publishProgress(new Integer[]{Integer.valueOf(progress)});
                SystemClock.sleep(20);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result.booleanValue()) {
                // Saves the SSID with all double quotes removed, so a value written with
                // surrounding quotes such as "abc" is stored as abc. This overwrites the value
                // cleared in step 4.
                SPUtils.saveWithUserId("wifi_name" + Nox2WConfigurationActivity.this.mBleDevice.deviceType, Nox2WConfigurationActivity.this.mWifiSsid.replace("\"", ""));
                // A bind started from the search screen ends with the result dialog and the guide
                // preference. Any other entry point opens the device detail screen.
                if (SearchBleDeviceActivity.class.getSimpleName().equals(Nox2WConfigurationActivity.this.mFrom)) {
                    Nox2WConfigurationActivity.this.showSuccessDialog();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("extra_device", Nox2WConfigurationActivity.this.mBleDevice);
                    Nox2WConfigurationActivity.this.startActivityWithBundle(NoxBleDetalActivity.class, bundle);
                }
                if (SearchBleDeviceActivity.class.getSimpleName().equals(Nox2WConfigurationActivity.this.mFrom)) {
                    SleepUtil.setNoxGuideSp(Nox2WConfigurationActivity.this.mBleDevice, Nox2WConfigurationActivity.this.mSp);
                }
            } else {
                // A failure drops the device link and shows the retry view. This also covers the
                // timeouts, which publish no -4.
                Nox2WConfigurationActivity.this.mManager.disconnect(false);
                Nox2WConfigurationActivity.this.showConfigFaiedView();
            }
            // Cleared last, so the back key and the callback's account re-send stay active until
            // the outcome has been handled.
            setRunning(false);
        }

        public boolean isRunning() {
            return this.running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }
}
