/*
 * Shows the full-width dialog that appears after a device is bound and sends the user to the next
 * screen for that device. The class also has static helpers: some decide whether a newly added
 * monitor or sleep-aid device should trigger a replace-device prompt, and others open the main,
 * add-device or device-detail screens. The constructor copies the device type and the flow's
 * starting point into static fields. The static navigation helpers read those fields later, so
 * they reflect whichever dialog was constructed most recently. The OK button branches on device
 * type, and the add-more button reopens device selection and finishes the host activity.
 */
package com.renledex.xiangshui.devices.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devices.activitys.BluetoothPairingGuideActivity;
import com.renledex.xiangshui.devices.activitys.NoxBleDetalActivity;
import com.renledex.xiangshui.devices.activitys.SelectDeviceActivity2;
import com.renledex.xiangshui.devices.activitys.SetAutoStartActivity;
import com.renledex.xiangshui.devices.activitys.SetSleepTimeActivity;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.activitys.SmartModeSettingActivity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.SelectDeviceTool;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 设备绑定成功后弹出对话框
 */
public class BindResultDialog extends Dialog {

	private String TAG = getClass().getSimpleName();

	/**
	 * Values accepted by setType.
	 */
	public static int TYPE_INTRODUCTION_SHOW = 0;
	public static int TYPE_INTRODUCTION_UNSHOW = 1;
	/**
	 * Static, written by every constructor call and read by the static goMain helpers. It stays 0
	 * until a dialog is built, and while it is 0 those helpers skip setting the control device
	 * type.
	 */
	private static short deviceType;

	private int markType = TYPE_INTRODUCTION_SHOW;

	private TextView tvTitle;
	private TextView tvTips;
	private Button btnOk;
	private Button btnAddMoreDevice;
	/**
	 * Host activity; several click branches finish it after launching the next screen so that back
	 * navigation does not return to it.
	 */
	private BaseActivity context;
	private Device device;

	/**
	 * Preference key under which the add-device flow records where it started; the values below
	 * are the recognised starting points.
	 */
	public static final String ADD_DEVICE_FROM_KEY = "add_device_from_key";
	public static final String ADD_DEVICE_FROM_ADD_DEVICE_LIST = "add_device_from_add_device_list";
	public static final String ADD_DEVICE_FROM_NOX2W_DETAIL = "add_device_from_nox2w_detail";
	public static final String ADD_DEVICE_FROM_REGISTER = "add_device_from_register";
	/**
	 * Static for the same reason as deviceType: goAddDeviceActivity and the goMain helpers read it
	 * without an instance.
	 */
	private static String from;

	private BindResultDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Delegates to the private constructor so the DateDialog theme is applied before the fields
	 * are set.
	 */
	public BindResultDialog(BaseActivity context, Device device) {
		this(context, R.style.DateDialog);
		this.context = context;
		this.device = device;
		deviceType = device.deviceType;
		// Falls back to the add-device-list origin when the key has never been stored.
		from = context.mSp.getString(ADD_DEVICE_FROM_KEY, ADD_DEVICE_FROM_ADD_DEVICE_LIST);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_bind_result);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTips = (TextView) findViewById(R.id.tv_msg);
		String msgFormat = context.getString(R.string.bind_success_msg);
		String msg = SleepUtil.appNamePlaceHolder(context, msgFormat);
		tvTips.setText(msg);

		btnOk = (Button) findViewById(R.id.btn_ok);
		// Both buttons share one listener, which tells them apart by comparing view identity.
		btnOk.setOnClickListener(clickListener);
		btnAddMoreDevice = (Button) findViewById(R.id.btn_add_more);
		btnAddMoreDevice.setOnClickListener(clickListener);

		// With back and outside taps disabled, the dialog closes only through the button branches
		// that dismiss it or finish the host.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		// Must run after setContentView so the window exists; widening to MATCH_PARENT makes the
		// dialog span the screen width.
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);
	}

	/**
	 * @param markType
	 *            TYPE_INTRODUCTION_SHOW 显示介绍， TYPE_INTRODUCTION_UNSHOW 不显示介绍
	 */
	public void setType(int markType) {
		this.markType = markType;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Branch order matters: types 24 and 11 are tested before the DeviceType predicates,
			// so they always go to the pairing guide. A type that matches no branch leaves the
			// dialog open when OK is pressed.
			if (v == btnOk) {
				if (device.deviceType == 24 || device.deviceType == 11) {
					Intent intent1 = new Intent(context, BluetoothPairingGuideActivity.class);
					// The pairing guide reads the device under "extra_device", while the
					// auto-start and sleep-time screens below use the key "device".
					intent1.putExtra("extra_device", device);
					intent1.putExtra("extra_from", from);
					context.startActivity(intent1);
					context.finish();
				} else if (DeviceType.isNox(device.deviceType) || device.deviceType == 18) {
					// Only dismisses, so any dismiss listener the caller attached decides what
					// happens next.
					dismiss();
				} else if (DeviceType.isHeartBreathDevice(device.deviceType)) {
					Intent intent = new Intent(context, SetAutoStartActivity.class);
					intent.putExtra("device", device);
					context.startActivity(intent);
					// 引导页代替关闭后回主页
					setOnDismissListener(null);
					// The dismiss listener was cleared just above, so this dismiss triggers no
					// caller callback; the auto-start screen is already launched.
					dismiss();
					context.finish();
				}else if(DeviceType.isSleepDot( device.deviceType)){
					Intent intent = new Intent(context, SetSleepTimeActivity.class);
					intent.putExtra("device", device);
					// Tags the sleep-time screen so it knows it was reached from binding.
					intent.putExtra("extra_from","bindDevice");
					context.startActivity(intent);
					context.finish();
				} else if (DeviceType.isSmartSocket(device.deviceType)) {
					dismiss();
				}
			} else if (v == btnAddMoreDevice) {
				goAddDeviceActivity(context);
				context.finish();
			}
		}

	};

	/**
	 * Returns true only when a replace prompt was shown, after first dismissing the given dialog
	 * if one was passed. A monitor or sleep-aid device gets the prompt in three cases: another
	 * device of its class already exists, judeMotionAndSleepHelperConfig holds for the pairing, or
	 * GlobalInfo.getSceneStatus() is true. Any other type returns false.
	 */
	public static boolean isChangeDevice(BaseActivity activity, Dialog dialog, short deviceType, String msg) {
		if (DeviceType.isMonitorDevice(deviceType)) {
			if (!isFirstMonitorDevice(deviceType)) {
				if (dialog != null) {
					dialog.dismiss();
				}
				showChangeMonitorDevice(activity, msg);
				return true;
			}
			// Arguments are passed as monitor type first, sleep-helper type second. The
			// sleep-helper branch below keeps the same order with the roles swapped.
			if (SelectDeviceTool.judeMotionAndSleepHelperConfig(deviceType, SceneUtils.getSleepHelpDeviceType(100))) {
				if (dialog != null) {
					dialog.dismiss();
				}
				showChangeMonitorDevice(activity, msg);
				return true;
			}else if(GlobalInfo.getSceneStatus()){
				if (dialog != null) {
					dialog.dismiss();
				}
				showChangeMonitorDevice(activity, msg);
				return true;
			}
		} else if (SceneUtils.isSleepHelperDevice(deviceType)) {
			if (!isFirestSleepHelperDevice(deviceType)) {
				if (dialog != null) {
					dialog.dismiss();
				}
				showChangeSleepHelperDevice(activity, msg);
				return true;
			}
			if (SelectDeviceTool.judeMotionAndSleepHelperConfig(SceneUtils.getMonitorDeviceType(100), deviceType)) {
				if (dialog != null) {
					dialog.dismiss();
				}
				showChangeSleepHelperDevice(activity, msg);
				return true;
			}else if(GlobalInfo.getSceneStatus()){
				if (dialog != null) {
					dialog.dismiss();
				}
				showChangeSleepHelperDevice(activity, msg);
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops entries whose type is -1, 20000 or the new device's own type, then reports first-ness
	 * as an empty remainder. Example: types [new, -1] leave nothing, so the result is true; [new,
	 * X] with a different X leaves one entry, so the result is false.
	 */
	private static boolean isFirstMonitorDevice(short deviceType) {
		ArrayList<Device> monitorDevices = SceneUtils.getAllMonitorDevices();
		for (Iterator<Device> it = monitorDevices.iterator(); it.hasNext();) {
			Device allDevice = it.next();
			if ((allDevice.deviceType == -1 || allDevice.deviceType == 20000) || (allDevice.deviceType == deviceType)) {
				it.remove();
			}
		}
		// 添加的设备是第一个设备
		boolean isFirst = monitorDevices.size() > 0 ? false : true;
		// Logs the remaining devices, meaning those that make the new one not first.
		LogUtil.logTemp("监测设备列表:");
		for (Iterator<Device> it = monitorDevices.iterator(); it.hasNext();) {
			Device device = it.next();
			LogUtil.logTemp("监测设备:" + device);
		}
		return isFirst;
	}

	private static void goAddDeviceActivity(Context context) {
		Intent intent = new Intent(context, SelectDeviceActivity2.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A flow that started at registration is tagged "GuideActivity" for the selection screen;
		// every other origin gets "from_bind_device".
		if (from.equals(ADD_DEVICE_FROM_REGISTER)) {
			intent.putExtra("extra_from", "GuideActivity");
		} else {
			intent.putExtra("extra_from", "from_bind_device");
		}

		context.startActivity(intent);
	}

	/**
	 * Identical to goMainActivity except that it opens tab 3 instead of tab 1. The toFactory
	 * parameter does not affect the intent.
	 */
	public static void goMainActivityControlFragment(BaseActivity activity, boolean toFactory) {
		Intent intent = new Intent(activity, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("tab", 3);
		intent.putExtra("extra_from", from);

		if (deviceType != 0) {
			ControlFragment.setCurrentControlDeviceType(deviceType);
		}
		activity.startActivity(intent);
	}

	public static void goMainActivity(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("tab", 1);
		intent.putExtra("extra_from", from);

		if (deviceType != 0) {
			ControlFragment.setCurrentControlDeviceType(deviceType);
		}
		context.startActivity(intent);
	}

	/**
	 * Sends the device as a Serializable in a bundle under "extra_device". CLEAR_TOP brings back
	 * an existing detail activity instead of stacking a new one.
	 */
	public static void goNoxBleDetailActivity(Context context, Device device) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_device", device);
		Intent intent = new Intent(context, NoxBleDetalActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * 已经有监测设备或者助眠设备,提示是否要替换设备
	 */
	private static void showChangeMonitorDevice(final BaseActivity activity, String msg) {
		// The right button opens smart-mode settings without dismissing this prompt, and the left
		// button only dismisses it.
		DialogBean dialogBean = new DialogBean();
		dialogBean.setTitle(null);
		dialogBean.setContent(activity.getString(R.string.device_monitor_several));
		dialogBean.setBtnLeftName(activity.getString(R.string.device_change_no));
		dialogBean.setBtnRightName(activity.getString(R.string.device_change_yes));

		DialogUtil.showUnifiedDialog(activity, dialogBean, new UnifiedButtonListender() {
			@Override
			public void rightButton(CommonDialog dialog) {
				Intent intent = new Intent(activity, SmartModeSettingActivity.class);
				activity.startActivity(intent);
			}

			@Override
			public void leftButton(CommonDialog dialog) {
				dialog.dismiss();
			}
		}, true);
	}

	/**
	 * 已经有监测设备或者助眠设备,提示是否要替换设备
	 */
	private static void showChangeSleepHelperDevice(final BaseActivity activity, String msg) {
		// Matches showChangeMonitorDevice except for the sleep-aid content string.
		DialogBean dialogBean = new DialogBean();
		dialogBean.setTitle(null);
		dialogBean.setContent(activity.getString(R.string.device_sleepaid_several));
		dialogBean.setBtnLeftName(activity.getString(R.string.device_change_no));
		dialogBean.setBtnRightName(activity.getString(R.string.device_change_yes));

		DialogUtil.showUnifiedDialog(activity, dialogBean, new UnifiedButtonListender() {
			@Override
			public void rightButton(CommonDialog dialog) {
				Intent intent = new Intent(activity, SmartModeSettingActivity.class);
				activity.startActivity(intent);
			}

			@Override
			public void leftButton(CommonDialog dialog) {
				dialog.dismiss();
			}
		}, true);
	}

	/**
	 * Same filtering rule as isFirstMonitorDevice, applied to sleep-helper devices and without
	 * logging.
	 */
	private static boolean isFirestSleepHelperDevice(short deviceType) {
		ArrayList<Device> sleepHelperDevices = SceneUtils.getAllSleepHelperDevices();
		for (Iterator<Device> it = sleepHelperDevices.iterator(); it.hasNext();) {
			Device allDevice = it.next();
			if ((allDevice.deviceType == -1 || allDevice.deviceType == 20000) || (allDevice.deviceType == deviceType)) {
				it.remove();
			}
		}
		// 添加的设备是第一个设备
		boolean isFirst = sleepHelperDevices.size() > 0 ? false : true;
		
		return isFirst;
	}

}
