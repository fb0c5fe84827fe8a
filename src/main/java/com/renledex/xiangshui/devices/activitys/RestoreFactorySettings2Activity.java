/*
 * Second step of a factory reset. It reads the device from the intent, looks up the user's BLE
 * device of the same type, gets its manager, registers a callback under TAG and connects when not
 * yet connected. It then picks the button text, warning text and picture by device type. The
 * button leads on to Wi-Fi configuration for types 12 and 23, or to the BLE detail screen for type
 * 24.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SleepUtil;

/**
 * 恢复出厂设置第二步
 */
public class RestoreFactorySettings2Activity extends BaseActivity{

    /**
     * Filled by ButterKnife.inject in init and set back to null by ButterKnife.reset in onDestroy,
     * so it is only usable between those two calls.
     */
    @InjectView(R.id.restore_bt_reset_next)
    Button btNext;
    @InjectView(R.id.restore_tv_warms)
    TextView restoreTvWarms;

    private INoxManager mINoxManager;
    private BleDevice mBleDevice;
    @InjectView(R.id.res_pic)
    ImageView resPic;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_restore_factory_setting_2);
        ButterKnife.inject(this);
        initData();
        initView();
    }

    private void initData() {
        // The intent must carry a Device under "extra_device", since a null extra makes the
        // deviceType read below throw a NullPointerException.
        Device device = (Device) getIntent().getSerializableExtra("extra_device");
        short deviceType = device.deviceType;
        Log.e(TAG,"initData=============="+" device:"+device);
        // Only the type is taken from the passed device; the working object is the user's own
        // device of that type, which must be a BleDevice or the cast throws.
        mBleDevice = (BleDevice) GlobalInfo.user.getDevice(deviceType);
        mINoxManager = (INoxManager) DeviceManager.getManager(this, mBleDevice);
        mINoxManager.registCallBack(baseCallback,TAG);
        // connectDevice is only called when the manager is not already CONNECTED, so an existing
        // link is kept.
        if(mINoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED){
            mINoxManager.connectDevice();
        }
    }

    private void initView() {

        btNext.setOnClickListener(this);
        // Types 12 and 23 get "next step"; type 24 gets "confirm" plus its own warning text; any
        // other type keeps the layout's default text.
        if(this.mBleDevice.deviceType == 12 ||
                this.mBleDevice.deviceType == 23) {

            btNext.setText(R.string.next_step);
        }else if(this.mBleDevice.deviceType == 24){
            btNext.setText(R.string.confirm);
            restoreTvWarms.setText(R.string.sa_ble_reset2);
        }
        // Starts from the type 12 picture, so unknown types show it too. The same id is then shown
        // and also passed on to SleepUtil.MeasureIv.
        Integer pic = R.drawable.device_pic_nox2_addnox2;
        if(this.mBleDevice.deviceType == 12){
            pic = R.drawable.device_pic_nox2_addnox2;
        }else if(this.mBleDevice.deviceType == 23){
            pic = R.drawable.device_pic_aroma_sa1001_factory_setting1;
        }else if(this.mBleDevice.deviceType == 24){
            pic = R.drawable.device_pic_aroma_sa1001_2_factory_setting;
        }
        resPic.setImageResource(pic);
        SleepUtil.MeasureIv(this,resPic,pic);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case (R.id.restore_bt_reset_next):
                nextStep();
                break;
        }
    }

    /**
     * 进入下一步
     * */
    private void nextStep() {

        // Uses the same type split as initView, so a device of another type does nothing when the
        // button is tapped.
        if(this.mBleDevice.deviceType == 12 ||
                this.mBleDevice.deviceType == 23) {

            Intent intent = new Intent(this, Nox2WConfigurationActivity.class);
            // extra_from is forwarded unchanged from this screen's intent, and the device sent on
            // is mBleDevice rather than the object received in "extra_device".
            intent.putExtra("extra_from", getIntent().getStringExtra("extra_from"));
            intent.putExtra("extra_device", this.mBleDevice);
            startActivity(intent);

        }else if(this.mBleDevice.deviceType == 24){
            BindResultDialog.goNoxBleDetailActivity(this, this.mBleDevice);

        }
    }

    private BaseCallback baseCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager deviceManager, String error, final CONNECTION_STATE state) {

            // The state is inspected inside runOnUiThread, so any work added to these branches
            // runs on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(state == CONNECTION_STATE.CONNECTED) {
                    }else if(state == CONNECTION_STATE.DISCONNECT) {
                    }
                }
            });
        }

        @Override
        public void onDataCallback(CallbackData result) {
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the injected view fields after the base teardown, so views must not be touched
        // after this point.
        ButterKnife.reset(this);
    }
}
