/*
 * Lets the user tune one NoxLight taken from the host NoxSetActivity: a 360-step wheel sets its
 * colour and white value, a seek bar sets brightness, and a check box turns it on or off. A wheel
 * move samples a pixel from the wheel's drawing cache and posts it with the angle to a Handler,
 * which fills r, g, b and w and sends the light through the activity. Every listener changes that
 * same light instance.
 */
package com.renledex.xiangshui.scenes.fragments;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devices.fragments.NoxSettingBaseFragment;
import com.renledex.xiangshui.scenes.activitys.NoxSetActivity;
import com.renledex.xiangshui.scenes.view.WheelMenu;
import com.renledex.xiangshui.utils.LogUtil;

public class Nox2WhiteFragment extends NoxSettingBaseFragment implements WheelMenu.WheelChangeListener {

	private Bitmap mBitmap;
	@InjectView(R.id.lightset_top_set)
	FrameLayout mFrameLayout;
	@InjectView(R.id.wm_white_color_wheel)
	WheelMenu mColorWheel;
	@InjectView(R.id.cb_light_swither)
	CheckBox mCbLightSwither;

	@InjectView(R.id.sb_brightness_progress)
	SeekBar mSeekBar;
	
	private NoxSetActivity activity;
	private NoxLight light;


	private static final int WHTAT_PICK_COLOR = 8;
	private static final String PICKED_COLOR = "picked_color";
	private static final String PICKED_ANGLE = "rote_angle";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_nox2_white, null);
		ButterKnife.inject(this, view);
		// The host must be a NoxSetActivity or this cast fails, and light has to be set before
		// initUI reads its brightness.
		activity = (NoxSetActivity) getActivity();
		light = activity.getNoxLight();
		light.lightFlag=1;
		light.lightMode=0;
		initUI(view);
		return view;
	}

	private void initUI(View v) {
		mColorWheel.setDivCount(360);
		mColorWheel.setWheelImage(R.drawable.device_yellow_white_circle);
		mColorWheel.setWheelChangeListener(this);

		mSeekBar.setProgress(light.brightness);
		mSeekBar.setOnSeekBarChangeListener(changeListener);
		mCbLightSwither.setOnClickListener(this);
		mCbLightSwither.setOnCheckedChangeListener(checkChangedListener);
		// The checked-change listener is registered first, so this call triggers openLight only if
		// the box starts out unchecked.
		mCbLightSwither.setChecked(true);
		

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
	}



	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	@Override
	public void onBegin() {

	}

	@Override
	public void onSelectionChange(int block, float angle, Point touchPoint) {

		int[] location = new int[2];

		mColorWheel.getLocationOnScreen(location);
		mColorWheel.buildDrawingCache();
		mBitmap = mColorWheel.getDrawingCache();
		// Returns early when the cache is missing or too small to hold the sampled coordinate,
		// which getPixel would reject.
		if (mBitmap == null || mBitmap.getWidth() <= 620 || mBitmap.getHeight() <= 100) {
			return;
		}
		// sample the wheel colour at a fixed point of the drawing cache
		int color = mBitmap.getPixel(620, 100);
		Message msg = new Message();
		// 8 equals WHTAT_PICK_COLOR, the only what-value the handler acts on.
		msg.what = 8;
		Bundle bd = new Bundle();
		bd.putInt(PICKED_COLOR, color);
		bd.putFloat(PICKED_ANGLE, angle);
		msg.setData(bd);
		myHander.sendMessage(msg);

	}

	/**
	 * The no-argument constructor ties this handler to the looper of the thread that built the
	 * fragment.
	 */
	private Handler myHander = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WHTAT_PICK_COLOR) {
				Bundle bd = msg.getData();
				int color = bd.getInt(PICKED_COLOR);
				float angle = bd.getFloat(PICKED_ANGLE);
				int templ = getW(angle);

				// Splits the ARGB pixel into channels: for example, 0xFFFF8000 gives r 0xFF, g
				// 0x80 and b 0x00, each stored as a signed byte.
				light.r = (byte) ((color & 0xff0000) >> 16);
				light.g = (byte) ((color & 0x00ff00) >> 8);
				light.b = (byte) ((color & 0x0000ff));

				// The byte cast keeps only the low eight bits, so a white value of 128 is stored
				// as -128.
				light.w = (byte) templ;

				LogUtil.log(TAG + " myHander light:" + light);

				activity.setLight(light);
			}

		}

	};
	


	private CompoundButton.OnCheckedChangeListener checkChangedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				activity.openLight(light);

			} else {
				activity.closeLight(light);
			}

		}
	};


	private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {

		int delay = 0;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			delay = 0;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// delay is only ever set to 0, so each progress change posts a send of the whole light
			// for the next message-loop pass.
			light.brightness = (byte) progress;
			LogUtil.log(TAG + " Brightness light:" + light +",delay:"+delay);
			seekBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					activity.setLight(light);

				}
			}, delay);
		}
	};

	@Override
	public void onStop(int block, float angle, Point touchPoint) {

	}
	
	// maps the wheel angle (0-360) to the white value
	private int getW(float angle){
		// For example, 45 degrees gives 45 × 1.4222 = 64; the int cast drops any fraction.
		return (int) (angle*(512/360F));
	}

}
