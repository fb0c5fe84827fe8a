/*
 * Guide screen that offers to set the automatic start time for a newly bound device. init reads
 * the device from the intent extra, then finds the views, wires the click listeners and fills in
 * the tip text and picture. The set-now button forwards all incoming extras to AutoStartActivity.
 * The later-on text may disconnect the device, returns to the main screen chosen by the stored
 * add-device source, and finishes. The hardware back key is consumed and does nothing.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

/**
 * 设置自动监测的时间引导界面
 */
public class SetAutoStartActivity extends BaseActivity {
	/** 点击 立即设置*/
	private Button btnSetAutoStart;
	/** 点击 以后再说*/
	private TextView tvLaterOn;
	/** 图片 */
	private ImageView ivPic;
	/** 提示 */
	private TextView tvTips;
	/** 当前设备 */
	private Device device;
	
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_set_sleephelper_model);
        ButterKnife.inject(this);
        // The extra must be a Device. initUI reads its deviceType, so it has to be loaded before
        // initUI runs.
        device = (Device) getIntent().getSerializableExtra("device");
        findView();
        initListener();
        initUI();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
 	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
	}

 	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
 	
	/**
	 * 获取控件
	 */
	public void findView() {
		tvTips = (TextView) findViewById(R.id.tv_tips);
		ivPic = (ImageView) findViewById(R.id.iv_pic);
		btnSetAutoStart = (Button) findViewById(R.id.set_now);
		tvLaterOn = (TextView) findViewById(R.id.tv_later_on);
	}

	/**
	 * 设置监听
	 */
	public void initListener() {
		btnSetAutoStart.setOnClickListener(this);
		tvLaterOn.setOnClickListener(this);
	}

	/**
	 * 初始化 UI显示
	 */
	public void initUI() {
		LogUtil.eThrowable(TAG, "initUI============= from:" + mFrom);
		mHeaderView.setTitle(getString(R.string.title_set_auto_start));
		String deviceName = SleepUtil.getDeviceTypeName(device.deviceType);
		String tips = getString(R.string.device_m_auto_start_tip1,deviceName);
		tvTips.setText(tips);
		int iconId = R.drawable.device_pic_reston_setmonitortime_cn;
		if(LanguageUtil.getLanguageFromAssign(this) != "zh-cn"){
			iconId = R.drawable.device_pic_reston_setmonitortime;
		}
		ivPic.setImageResource(iconId);
		btnSetAutoStart.setText(R.string.set_now);
		tvLaterOn.getPaint().setAntiAlias(true);
	}

	@Override
	public void onClick(View v) {
		if (v == btnSetAutoStart) {
			Intent intent = new Intent(mContext, AutoStartActivity.class);
			// Forwarding all the extras gives AutoStartActivity the same device extra.
			intent.putExtras(getIntent().getExtras());// 传入设备信息
			startActivity4I(intent);
		} else if (v == tvLaterOn) {
			LogUtil.log(TAG + " goBack nox:" + GlobalInfo.user.hasNox());
			// Reads the same extra again, this time cast to BleDevice, to get a DeviceManager. The
			// disconnect runs only when getSleepHelpDeviceType(100) returns 2.
			BleDevice bleDevice = (BleDevice)getIntent().getSerializableExtra("device");
			if (SceneUtils.getSleepHelpDeviceType(100) == 2) {
				DeviceManager deviceManager = DeviceManager.getManager(mContext, bleDevice);
				deviceManager.disconnect();
			}
			// A missing key counts as the add-device-list source, the same default that
			// SelectDeviceActivity2.finish uses.
			String fromWhere = mSp.getString("add_device_from_key", "add_device_from_add_device_list");
			if(fromWhere.equals("add_device_from_add_device_list")){
				BindResultDialog.goMainActivityControlFragment(this,true);
			}else{
				BindResultDialog.goMainActivity(this);
			}
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so this screen is left only through its two
		// controls.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
