/*
 * Lets the user turn a sleep reminder on or off and pick its start time on hour, minute and AM/PM
 * wheels. The wheel listeners write their picks straight into GlobalInfo.sleepConfig.sleepRemind.
 * mHour and mMin keep the values read when the screen opened. Leaving goes through finish(), which
 * on its first call runs checkBeforeExit. If the switch or time changed, saveConfig pushes the
 * wheel positions into the config, builds an AutoStartClock, stores it globally, schedules it with
 * SleepRemindHelper and uploads it, then finishes in the upload callback.
 */
package com.renledex.xiangshui.mine.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SleepRemindHelper;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

public class SleepRemindActivity extends BaseNetActivity {

	@InjectView(R.id.sleep_remind_sb_switch)
	SlipButton sb_switch;

	@InjectView(R.id.sleep_remind_sb_wv_hour)
	WheelView wv_hour;

	@InjectView(R.id.sleep_remind_sb_wv_min)
	WheelView wv_min;

	@InjectView(R.id.sleep_remind_sb_wv_am)
	WheelView wv_am;
	@InjectView(R.id.sleep_remind_rl_wheel)
	RelativeLayout rl_wheels;

	@InjectView(R.id.textView9)
	TextView tvSleepRemindHint;

	private String[] mHourItems;
	private String[] mMinItems = new String[60];

	/**
	 * Set to true before the exit check runs, so the finish() it triggers goes straight to
	 * super.finish instead of running the check again.
	 */
	private boolean mNoNeedCheck;
	private boolean mSwitchState;
	private int mInitAm;
	private int mHour;
	private int mMin;
	private int mAm;
	private boolean is24;
	/**
	 * AM/PM choice read by the hour listener: 0 for AM, 1 for PM; set in initWheelView and
	 * setTime.
	 */
	int newItem;
	int item;
	private int lastPosition = 0;

	/**
	 * Only the switch's state is saved, and the time wheels are shown only while it is on.
	 */
	private SlipButton.OnCheckChangedListener sbBtnOnCheckedChangedListener = new SlipButton.OnCheckChangedListener() {

		@Override
		public void onCheckChanged(SlipButton button, boolean isChecked) {
			if (button == sb_switch) {
				mSwitchState = isChecked;
				if (mSwitchState) {
					rl_wheels.setVisibility(View.VISIBLE);
				} else {
					rl_wheels.setVisibility(View.GONE);
				}
			}
		}
	};
	/**
	 * Converts a picked hour index into a 0–23 hour in the global config. The whole update is
	 * skipped when the stored hour already equals the index.
	 */
	private OnItemSelectedListener onHourItemSelectedListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(int index) {
			int item = index;
			if (GlobalInfo.sleepConfig.sleepRemind.startHour != item) {
				if (is24) {
					GlobalInfo.sleepConfig.sleepRemind.startHour = item;
				} else {
					// In 12-hour mode the index is adjusted by newItem. For PM, 7 becomes 19 and
					// 12 stays 12; for AM, 12 becomes 0 and 7 stays 7.
					GlobalInfo.sleepConfig.sleepRemind.startHour = item;
					if (newItem == 1) {
						if (item == 12) {
							GlobalInfo.sleepConfig.sleepRemind.startHour = item;
						} else {
							GlobalInfo.sleepConfig.sleepRemind.startHour = item + 12;
						}
					}

					if (newItem == 0) {
						if (item == 12) {
							GlobalInfo.sleepConfig.sleepRemind.startHour = 0;
						} else {
							GlobalInfo.sleepConfig.sleepRemind.startHour = item;
						}

					}
					lastPosition = item;
					GlobalInfo.sleepConfig.sleepRemind.startHour = GlobalInfo.sleepConfig.sleepRemind.startHour % 24;
				}
			}

		}
	};

	private OnItemSelectedListener onMiniteItemSelectedListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(int index) {
			int item = index;
			if (GlobalInfo.sleepConfig.sleepRemind.startMinute != item) {
				GlobalInfo.sleepConfig.sleepRemind.startMinute = item;
			}
		}
	};
	/**
	 * An index equal to 10000 counts as AM and every other index as PM. setTime then shifts the
	 * stored hour to match.
	 */
	private OnItemSelectedListener onAmPmItemSelectedListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(int item) {
			item = item == 10000 ? 10000 : 20000;
			boolean isAM = item == 10000 ? true : false;
			setTime(isAM);

		}
	};

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mine_sleep_remind);
		ButterKnife.inject(this);

		sb_switch.SetOnChangedListener(sbBtnOnCheckedChangedListener);
		// A stored flag of 1 means the reminder is on.
		mSwitchState = GlobalInfo.sleepConfig.sleepRemind.flag == 1;
		sb_switch.setChecked(mSwitchState);
		initWheelView();

		// 睡眠提醒字符串添加App名
		String value = getString(R.string.sleep_remind_hint);
		value = SleepUtil.appNamePlaceHolder(this, value);
		tvSleepRemindHint.setText(value);
	}

	private void initWheelView() {
		int[] apm = SleepaceApplication.getAPM();
		is24 = TimeUtill.HourIs24();
		int hour = GlobalInfo.sleepConfig.sleepRemind.startHour;
		lastPosition = hour;
		int min = GlobalInfo.sleepConfig.sleepRemind.startMinute;
		mHour = GlobalInfo.sleepConfig.sleepRemind.startHour;
		mMin = GlobalInfo.sleepConfig.sleepRemind.startMinute;
		// This test is the same as hour < 12, so 12 (noon) and later count as PM.
		if (hour <= 12 && hour != 12) {
			newItem = 0;
		} else {
			newItem = 1;
		}
		hour = hour % 24;
		if (!is24) {
			// In 12-hour mode the wheel item is the hour minus 1 for morning and minus 13 for
			// afternoon. For example, 21 gives item 8, and 0 or 12 gives item 11.
			if (hour != 0 && hour != 12 && hour != 24) {
				if (hour < 12) {
					wv_hour.setCurrentItem(hour - 1);
				} else {
					wv_hour.setCurrentItem(hour - 13);
				}
			} else {
				wv_hour.setCurrentItem(11);
			}
		} else {
			wv_hour.setCurrentItem(hour);
		}
		wv_hour.setTextSize(20);
		wv_hour.setCyclic(true);
		wv_hour.setOnItemSelectedListener(onHourItemSelectedListener);
		wv_min.setCurrentItem(min);
		wv_min.setAdapter(new NumericWheelAdapter(0, 59));
		wv_min.setTextSize(20);
		wv_min.setCyclic(true);
		wv_min.setOnItemSelectedListener(onMiniteItemSelectedListener);
		wv_am.setCurrentItem(newItem);
		wv_am.setAdapter(new NumericWheelAdapter(apm, 0));
		wv_am.setTextSize(20);
		wv_am.setCyclic(false);
		wv_am.setOnItemSelectedListener(onAmPmItemSelectedListener);
		// The hour wheel's range follows the clock format: 0–23 in 24-hour mode, 1–12 otherwise.
		// The AM/PM wheel is hidden in 24-hour mode.
		if (is24) {
			wv_hour.setAdapter(new NumericWheelAdapter(0, 23));
			wv_hour.setRate(1.25f);
			wv_min.setRate(0.5f);
			wv_am.setVisibility(View.GONE);
		} else {
			wv_hour.setAdapter(new NumericWheelAdapter(1, 12));
			wv_hour.setRate(1.5f);
			wv_min.setRate(1.0f);
			wv_am.setRate(0.5f);
			wv_am.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onHttpCallback(int code, BaseBean baseBean) {

	}

	@Override
	public void finish() {
		// Without the mNoNeedCheck guard, the finish() called inside checkBeforeExit would run the
		// check again and loop.
		if (!mNoNeedCheck) {
			checkBeforeExit();
		} else {
			super.finish();
		}
	}

	private void checkBeforeExit() {
		mNoNeedCheck = true;
		if (isModify()) {
			saveAndExit();
		} else {
			finish();
		}
	}

	/**
	 * Changing the switch always counts as a change. Time edits count only while the switch is on,
	 * so edits made with it off are not saved.
	 */
	private boolean isModify() {
		if (mSwitchState != (GlobalInfo.sleepConfig.sleepRemind.flag == 1)) {
			return true;
		}

		// mHour and mMin hold the values from screen open, while the listeners have already
		// updated the global config, so any difference means the wheels moved.
		if (mSwitchState) {
			if (mHour != GlobalInfo.sleepConfig.sleepRemind.startHour || mMin != GlobalInfo.sleepConfig.sleepRemind.startMinute
					|| mAm != mInitAm) {
				return true;
			}
		}

		return false;
	}

	private void saveAndExit() {
		if (isModify()) {
			saveConfig();
		} else {
			finish();
		}
	}

	/**
	 * Hour and minute come from the global config, which the listeners and moveToTarget have just
	 * updated. Values of 0–23 and 0–59 fit in the byte casts.
	 */
	private AutoStartClock getCurSleepRemindConfig() {
		AutoStartClock config = new AutoStartClock();
		mHour = GlobalInfo.sleepConfig.sleepRemind.startHour;
		mMin = GlobalInfo.sleepConfig.sleepRemind.startMinute;
		config.flag = (byte) (mSwitchState ? 1 : 0);
		config.startHour = (byte) mHour;
		config.startMinute = (byte) mMin;
		// The weekday mask is always 0x7F, which has the seven low bits set.
		config.weekday = 0x7F;
		return config;
	}

	private void saveConfig() {
		// moveToTarget must run first so the resting wheel positions reach the global config
		// before it is read.
		moveToTarget();
		AutoStartClock curSleepRemindConfig = getCurSleepRemindConfig();
		GlobalInfo.sleepConfig.sleepRemind = curSleepRemindConfig;
		// The reminder is stored globally and scheduled locally before the upload, so both happen
		// even if the server call is slow.
		SleepRemindHelper.setRemind(mContext, curSleepRemindConfig);
		showLoading();
		SleepRemindHelper.saveConfig2Server(curSleepRemindConfig, new SleepCallBack() {
			@Override
			public void sleepCallBack(int result, Object value) {
				// Whatever the result, the callback hides the loader, shows the saved tip and
				// finishes. mNoNeedCheck is already true here, so the activity closes directly.
				hideLoading();
				DialogUtil.showTips(SleepRemindActivity.this, R.string.save_data_success);
				finish();
			}
		});
	}

	@Override
	@OnClick({ R.id.sleep_remind_sb_switch })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sleep_remind_sb_switch:
			// Tapping the switch flips its checked state; the change listener then shows or hides
			// the wheels.
			sb_switch.setChecked(!sb_switch.isChecked());
			break;
		}
	}

	private void setTime(boolean flag) {

		// PM adds 12 to hours below 12 (7 becomes 19). AM subtracts 12 from hours above 12 (19
		// becomes 7) and turns 12 into 0. newItem is updated for the next hour pick.
		if (!flag) {
			if (GlobalInfo.sleepConfig.sleepRemind.startHour < 12) {
				GlobalInfo.sleepConfig.sleepRemind.startHour = GlobalInfo.sleepConfig.sleepRemind.startHour + 12;
			}
			newItem = 1;
		} else {
			if (GlobalInfo.sleepConfig.sleepRemind.startHour > 12) {
				GlobalInfo.sleepConfig.sleepRemind.startHour = GlobalInfo.sleepConfig.sleepRemind.startHour - 12;
			} else if (GlobalInfo.sleepConfig.sleepRemind.startHour == 12) {
				GlobalInfo.sleepConfig.sleepRemind.startHour = 0;
			}
			newItem = 0;
		}

	}

	/**
	 * Re-applies each wheel's current item and calls its listener directly, in minute, hour, AM/PM
	 * order. This writes where the wheels rest into the global config.
	 */
	private void moveToTarget() {
		if (wv_min != null) {
			wv_min.setCurrentItem(wv_min.getCurrentItem());
			onMiniteItemSelectedListener.onItemSelected(wv_min.getCurrentItem());
			wv_min.clearAnimation();
		}
		if (wv_hour != null) {
			wv_hour.clearAnimation();
			if (is24) {
				wv_hour.setCurrentItem(wv_hour.getCurrentItem());
			} else {
				// In 12-hour mode the hour wheel is moved back one item before its listener reads
				// it.
				wv_hour.setCurrentItem(wv_hour.getCurrentItem() - 1);
			}
			onHourItemSelectedListener.onItemSelected(wv_hour.getCurrentItem());
		}
		if (wv_am != null && !is24) {
			// The AM/PM wheel is reset to item 0 when its current item is 10000 and to 1
			// otherwise. Its listener is then called with that index.
			if (wv_am.getCurrentItem() == 10000) {
				wv_am.setCurrentItem(0);
			} else {
				wv_am.setCurrentItem(1);
			}
			onAmPmItemSelectedListener.onItemSelected(wv_am.getCurrentItem());
			wv_am.clearAnimation();
		}
	}

}
