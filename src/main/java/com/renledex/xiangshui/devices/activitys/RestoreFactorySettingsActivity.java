/*
 * First step of a factory reset. It loads the device, builds a clickable help link, and on a
 * button press checks the prerequisites for the device type before sending
 * recoveryMode(RecoveryMode.ALL). If the device is not connected it connects first and sets
 * mConnectedRecovery, so that the CONNECTED callback sends the reset, or the DISCONNECT callback
 * reports failure. A type 19 result sent under this screen's own tag ends loading. On success it
 * disconnects and opens RestoreFactorySettings2Activity with the device and extra_from. The
 * callback is registered in onResume and removed in onPause.
 */
package com.renledex.xiangshui.devices.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.nox2.RecoveryMode;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

/**
 * 出厂设置页面
 */
public class RestoreFactorySettingsActivity extends BaseActivity{

    private INoxManager mINoxManager;
    private BleDevice bleDevice;
    private short deviceType;
    /**
     * Set to true only when resetDevice has to connect first, and cleared by the next CONNECTED or
     * DISCONNECT callback. It therefore marks a pending reset that waits on the connection.
     */
    private boolean mConnectedRecovery;
    @InjectView(R.id.tv_restore_tips)
    TextView mTvUnRestoreTips;
    @InjectView(R.id.restore_tv_warms)
    TextView mTvWarms;

    @InjectView(R.id.restore_bt_reset)
    Button btRes;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_restore_factory_setting);
        ButterKnife.inject(this);
        // initData must run first, because initUI, onResume and initManager all read bleDevice.
        initData();
        initUI();
        initEvent();
        initManager();
    }

    private void initUI() {

        String unRestoreTips = getString(R.string.cannot_reset);
        SpannableString unRestoreSpn = new SpannableString(unRestoreTips);
        //下划线
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // All three spans cover the whole string, from 0 to its length, so the entire tip is
        // underlined, tappable and coloured.
        unRestoreSpn.setSpan(underlineSpan, 0, unRestoreTips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //textView显示点击样式
        Clickable clickable = new Clickable();
        unRestoreSpn.setSpan(clickable, 0, unRestoreTips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //文字颜色
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.COLOR_4));
        unRestoreSpn.setSpan(colorSpan, 0, unRestoreTips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvUnRestoreTips.setText(unRestoreSpn);
        // Without LinkMovementMethod, taps never reach the ClickableSpan.
        mTvUnRestoreTips.setMovementMethod(LinkMovementMethod.getInstance());
        if(bleDevice.deviceType == 24){
            //此机型文字有所变化
            mTvWarms.setText(getString(R.string.sa_ble_reset1));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mINoxManager must be set by initManager before this point, or this line throws a
        // NullPointerException.
        mINoxManager.registCallBack(baseCallback,TAG);
        // The tip is shown only for types 23 and 24, which are also the only types for which
        // Clickable builds a non-empty URL.
        boolean needExplain = bleDevice.deviceType == 24 || bleDevice.deviceType == 23;
        mTvUnRestoreTips.setVisibility(needExplain ?View.VISIBLE:View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mINoxManager != null && baseCallback != null) {
            mINoxManager.unRegistCallBack(baseCallback);
        }
    }

    private void initManager() {
        // The cast requires the manager returned for this device to be a Nox2WManager, otherwise a
        // ClassCastException is thrown.
        mINoxManager = (Nox2WManager) DeviceManager.getManager(this, bleDevice);
        if(mINoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
            mINoxManager.connectDevice();
        }
    }

    private void initEvent() {
        btRes.setOnClickListener(this);
    }

    private void initData() {
        Device device = (Device) getIntent().getSerializableExtra("extra_device");
        // deviceType comes from the intent's Device, while bleDevice is the user's stored device
        // of that type. Both are used later: deviceType for the checks and bleDevice for the UI
        // and step two.
        deviceType = device.deviceType;
        Log.e(TAG,"initData=============="+" device:"+device);
        bleDevice = (BleDevice) GlobalInfo.user.getDevice(deviceType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.restore_bt_reset:
                resetDevice();
                break;
        }
    }

    private void resetDevice() {
        // Only types 12 and 23 need a network; for them, being offline shows a tip and stops the
        // reset.
        if((needNetwork(deviceType)) && !NetUtils.isNetworkConnected(this)) {
            //暂无网络的时候，做提示

            DialogUtil.showTips(this, R.string.net_failed_try_layter);
            return;
        }
        if(deviceType == 12 || deviceType == 23){
            //首先判断下是否已经连接上了设备热点，如果不是，则需要连接之后
            //进行下一步，设置WiFi，所以此处添加个逻辑判断，是否连接上了设备热点
            if(!NetUtils.isWifiConnected(this)){
                if(NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_MOBILE) {
                    DialogUtil.showNoWifiTips(this);
                    return;
                }
            }else {
                //已经连接上了WiFi，但是不是设备热点，则需要先连接设备热点。然后做下一步
                if(Nox2WManager.checkNoxWSsid(this, deviceType)){
                    return;
                }
                //已经连接上了 设备热点，直接做下一步，什么都不需要做
            }
        }else if(deviceType == 24){
            if(!BluetoothUtil.isBluetoothEnabled()){
                // Asks the system to turn on Bluetooth with request code 2457 and returns.
                // onActivityResult only calls super, so the reset does not resume here.
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),2457);
                return;
            }
        }
        // If the device is already connected the reset is sent at once. Otherwise the flag is set
        // before connectDevice, so the CONNECTED callback knows to send it.
        if(mINoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            showLoading();
            mINoxManager.recoveryMode(RecoveryMode.ALL);
        }else {
            mConnectedRecovery = true;
            mINoxManager.connectDevice();
            showLoading();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }


    private BaseCallback baseCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager deviceManager, String error, final CONNECTION_STATE state) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(state == CONNECTION_STATE.CONNECTED) {
                        // The flag is cleared before sending, so a later reconnect does not send a
                        // second reset.
                        if (mConnectedRecovery){
                            mConnectedRecovery = false;
                            mINoxManager.recoveryMode(RecoveryMode.ALL);
                        }
                    }else if(state == CONNECTION_STATE.DISCONNECT) {

                        // A DISCONNECT while the flag is still set means the connection made for
                        // the reset failed. A disconnect after a sent reset finds the flag already
                        // false and shows nothing.
                        if(mConnectedRecovery) {
                            mConnectedRecovery = false;
                            hideLoading();
                            DialogUtil.showConnectFailDialg(deviceType,RestoreFactorySettingsActivity.this);
                        }
                    }
                }
            });
        }

        @Override
        public void onDataCallback(CallbackData result) {
            // Results sent under another sender tag are ignored; this screen registered its
            // callback under TAG.
            if(!result.getSender().equals(TAG)){
                //若不是自己发起的消息，则不处理
                return;
            }
            // Only type 19 results are handled here; all other types fall through with no effect.
            if(result.getType() == 19){
                hideLoading();
                if(result.isSuccess()){
                    // The link is dropped before step two opens, and step two reconnects in its
                    // own initData when it finds the device not connected.
                    mINoxManager.disconnect();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("extra_device",bleDevice);
                    bundle.putString("extra_from",getIntent().getStringExtra("extra_from"));
                    startActivityWithBundle(RestoreFactorySettings2Activity.class,bundle);
                }else {
                    // The failure dialog is posted to the UI thread because onDataCallback may run
                    // on another thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.showConnectFailDialg(deviceType,RestoreFactorySettingsActivity.this);
                        }
                    });

                }
            }
        }
    };
    /**
     * Opens a WebViewActivity with a help URL chosen by device type: type 23 gets
     * "fragrance1001_reset", type 24 gets "sa1001_2_reset", and any other type gets an empty
     * string.
     */
    class Clickable extends ClickableSpan implements View.OnClickListener {

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(RestoreFactorySettingsActivity.this, WebViewActivity.class);
            String url = "";
            if(deviceType == 23){
                url =  SleepUtil.getDescUrl("fragrance1001_reset");
            }else if(deviceType == 24){
                url = SleepUtil.getDescUrl("sa1001_2_reset");
            }
            intent.putExtra("extra_url",url);
            intent.putExtra("extra_need_host",false);
            intent.putExtra("extra_show",false);
            // Passes TAG as extra_from, so the web page knows which screen opened it.
            intent.putExtra("extra_from",TAG);
            startActivity4I(intent);
        }
    }

    /**
     * Types 12 and 23 are the ones that also go through the Wi-Fi checks in resetDevice.
     */
    private boolean needNetwork(short deviceType) {
        return deviceType == 23 || deviceType == 12;
    }
}
