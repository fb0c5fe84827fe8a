/*
 * Guide screen, shown for a newly bound BLE device, that shows where to place it and offers to set
 * the monitoring time. init reads the BleDevice extra before finding the views, because initUI
 * uses its deviceType for the tip text and the picture. Set time forwards all extras to
 * SleepTimeActivity. Use default calls releaseBle, returns to the main screen chosen by the stored
 * add-device source and finishes. The hardware back key is consumed.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

/**
 * 设置监测的时间引导界面
 */
public class SetSleepTimeActivity extends BaseActivity {
	/** 点击 监测时间设置*/
	private Button btnSetTime;
	/** 点击 使用默认设置*/
	private TextView tvUseDefault;
	/** 图片 */
	private ImageView ivPic;
	/** 提示 */
	private TextView tvTips;
	/** 当前设备 */
	private BleDevice bleDevice;
	
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_set_sleephelper_model);
        ButterKnife.inject(this);
        // Must come first, because initUI dereferences bleDevice.
        initData();
        findView();
        initListener();
        initUI();
	}

	private void initData() {
		bleDevice = (BleDevice)getIntent().getSerializableExtra("device");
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
		btnSetTime = (Button) findViewById(R.id.set_now);
		tvUseDefault = (TextView) findViewById(R.id.tv_later_on);
	}

	/**
	 * 设置监听
	 */
	public void initListener() {
		btnSetTime.setOnClickListener(this);
		tvUseDefault.setOnClickListener(this);
	}

	/**
	 * 初始化 UI显示
	 */
	public void initUI() {
		mHeaderView.setTitle(getString(R.string.set_position));
		String tips = String.format(getString(R.string.tips_set_position), SleepUtil.getDeviceTypeName(bleDevice.deviceType));
		tvTips.setText(tips);
		// Type 10 uses a fixed drawable. Types 16 and 17 decode a bitmap and size the view to the
		// screen width. Other types leave the image view unchanged.
		if (bleDevice.deviceType == 10) {
			ivPic.setImageResource(R.drawable.device_pic_dot_placedot);
		} else if (bleDevice.deviceType == 16 || bleDevice.deviceType == 17) {
			Bitmap resource = BitmapFactory.decodeResource(getResources(), R.drawable.device_pic_dot2_placedot2);
			int originalHeight = resource.getHeight();
			int originalWidth = resource.getWidth();
			Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int screenWidth = d.getWidth();
			ViewGroup.LayoutParams params = ivPic.getLayoutParams();
			params.width = screenWidth;
			// Keeps the aspect ratio, and the added 0.5 makes the division floating point. For
			// example, a 600 by 400 bitmap on a 1080 px screen gives 400 × (1080 / 600.5), which
			// truncates to 719 px.
			params.height = (int)(originalHeight * (screenWidth / (originalWidth + 0.5)));
			ivPic.setImageBitmap(resource);
		}
		
		btnSetTime.setText(R.string.set_monite_time);
		tvUseDefault.setText(R.string.use_default_setting);
	}

	@Override
	public void onClick(View v) {
		if (v == btnSetTime) {
			Intent intent = new Intent(mContext, SleepTimeActivity.class);
	        // Forwarding the extras passes the device on to SleepTimeActivity.
	        intent.putExtras(getIntent().getExtras());//传入设备信息
	        startActivity4I(intent);
		} else if (v == tvUseDefault) {
			LogUtil.log(TAG + " goBack nox:" + GlobalInfo.user.hasNox());
			releaseBle();
			// A missing key counts as the add-device-list source, which routes through
			// goMainActivityControlFragment.
			String fromWhere = mSp.getString("add_device_from_key", "add_device_from_add_device_list");
			if(fromWhere.equals("add_device_from_add_device_list")){
				BindResultDialog.goMainActivityControlFragment(this,true);
			}else{
				BindResultDialog.goMainActivity(this);
			}
			finish();
		}
	}
	
	/**
	 * Disconnects the bound device through its DeviceManager only when getSleepHelpDeviceType(100)
	 * returns 2; otherwise the connection is left as it is.
	 */
	private void releaseBle() {
		if (SceneUtils.getSleepHelpDeviceType(100) == 2) {
			DeviceManager deviceManager = DeviceManager.getManager(mContext, bleDevice);
			deviceManager.disconnect();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the screen is left only through its two
		// controls.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
