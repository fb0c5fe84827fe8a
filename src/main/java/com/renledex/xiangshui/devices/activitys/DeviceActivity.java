/*
 * Lists the user's devices, opens a detail screen chosen by device type when a row is tapped, and
 * opens smart-mode settings. On each resume the adapter is refilled from GlobalInfo.user's sorted
 * devices. When the user has a sleep dot, a background task also fetches the auto-monitor time
 * from the server, stores it locally and refreshes the list again. ShowView switches between the
 * empty view and the list. Back navigation depends on the "add_device_from_key" preference and
 * returns to MainActivity's tab 4 or tab 1.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devices.views.ListViewInScrollview;
import com.renledex.xiangshui.scenes.activitys.SmartModeSettingActivity;
import com.renledex.xiangshui.scenes.bean.SceneConfigMilky;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 设备列表
 *
 */
public class DeviceActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Created in init and refilled in onResume and in GetSleepTimeSettingTask.onPostExecute.
	 */
	private DeviceAdapter adapter;
	private static float scale;
	/**
	 * These fields are bound by ButterKnife.inject in init and nulled by ButterKnife.reset in
	 * onDestroy, so ShowView checks them for null before using them.
	 */
	@InjectView(R.id.header)
	HeaderView headerView;
	@InjectView(R.id.listView)
	ListViewInScrollview listView;
	@InjectView(R.id.empty_view)
	RelativeLayout emptyView;
	@InjectView(R.id.iv_empty)
	ImageView ivPic;
	@InjectView(R.id.tips_clock)
	TextView tvTips;
	@InjectView(R.id.smart_mode_setting)
	SettingItem mSmartSet;
	@InjectView(R.id.smart_mode_container)
	LinearLayout mSmartModeContainer;
	/**
	 * The right header button opens SelectDeviceActivity2.
	 */
	private HeaderView.onClickRightListener clickRightListener = new HeaderView.onClickRightListener() {

		@Override
		public void onRightClick(View v) {
			startActivity(SelectDeviceActivity2.class);

		}
	};

	/**
	 * Both branches clear the stack above MainActivity. They differ only in the tab extra: 4 when
	 * the preference holds its default value, 1 otherwise.
	 */
	private HeaderView.onClickLeftListener clickLeftListener = new HeaderView.onClickLeftListener() {

		@Override
		public void onLeftClick(View v) {

			// The default passed to getString equals the compared value, so an unset key is
			// treated like "add_device_from_add_device_list".
			if (mSp.getString("add_device_from_key", "add_device_from_add_device_list").equals("add_device_from_add_device_list")) {
				Intent intent = new Intent(DeviceActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tab", 4);
				startActivity(intent);
			} else {
				Intent intent = new Intent(DeviceActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tab", 1);
				startActivity(intent);
			}
		}
	};

	/**
	 * Row views found once per inflated row; the holder is stored in the row's tag so recycled
	 * rows skip findViewById.
	 */
	final class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvVersion;
	}

	/**
	 * The layout must be set before ButterKnife.inject, and inject must run before the listeners
	 * are attached, or the fields would still be null.
	 */
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_device_list);
		ButterKnife.inject(this);

		headerView.setRightListener(clickRightListener);
		headerView.setLeftListener(clickLeftListener);
		ivPic.setImageResource(R.drawable.device_pic_notadddevice);
		tvTips.setText(getString(R.string.devices_empty));
		scale = SleepaceApplication.getScale();

		adapter = new DeviceAdapter();
		listView.setAdapter(adapter);
		listView.addFooterView(new ViewStub(this)); //添加一个空布局作为列表底部
		listView.setOnItemClickListener(this);
		// Clicks on mSmartSet are handled by onClick below.
		mSmartSet.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refilled on every resume, so devices added or removed on other screens appear here when
		// the user returns.
		adapter.refreshData(SceneUtils.sort(GlobalInfo.user.getDevices()));
		if (GlobalInfo.user.hasSleepDot()) {//如果没有睡眠仪，不需要获取自动监测时间
			new GetSleepTimeSettingTask().execute();
		}
		// Runs after refreshData so the count it reads is the new one.
		ShowView(adapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this every bound view field is null.
		ButterKnife.reset(this);
	}

	@Override
	public void onBackPressed() {
		// With the default preference value, back goes to MainActivity tab 4 instead of finishing.
		// Otherwise normal back handling applies.
		if (mSp.getString("add_device_from_key", "add_device_from_add_device_list").equals("add_device_from_add_device_list")) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("tab", 4);
			startActivity(intent);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Example: count 0 shows the empty view and hides the list. Count 1 while the user has a type
	 * 18 device hides the smart-mode container. Count 2 shows both the list and the container.
	 */
	private void ShowView(DeviceAdapter adapter) {
		int count = adapter.getCount();
		if (emptyView != null && listView != null) {
			if (count == 0) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}
		if (mSmartModeContainer != null) {
			if (count == 1 && GlobalInfo.user.hasDevice((short) 18)) {
				mSmartModeContainer.setVisibility(View.GONE);
			} else {
				mSmartModeContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	private class DeviceAdapter extends BaseAdapter {

		/**
		 * Null until the first refreshData call; getCount reports 0 in that case.
		 */
		private ArrayList<Device> list = null;
		private LayoutInflater inflater = getLayoutInflater();

		public void refreshData(ArrayList<Device> list) {
			this.list = list;
			LogUtil.e(TAG, "=====refreshData=======");
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated with a null parent and given a fresh holder; a recycled row
			// reuses the holder from its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_device_item, null);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvVersion = (TextView) convertView.findViewById(R.id.tv_version);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Device device = (Device) getItem(position);
			// Looked up for every row, but only the last branch (not sleep dot, not type 18, no
			// update) displays it.
			VersionInfo ver = GlobalInfo.getDeviceVersion(device.deviceType);
			LogUtil.e(TAG, "-------getView--------position:  " + position);
			LogUtil.e(TAG, "-------getView--------ver:  " + ver);
			// There are three row styles: sleep dot, type 18, and all other types. An update
			// notice takes priority over the status text wherever it is checked.
			if (DeviceType.isSleepDot(device.deviceType)) {
				holder.ivIcon.setImageResource(device.iconRes[0]);
				holder.tvName.setText(SleepUtil.getProductName(device.deviceType));
				if (CheckUpdateUtil.showUpdateTips(device.deviceType)) {
					holder.tvVersion.setTextColor(getResources().getColor(R.color.COLOR_2));
					holder.tvVersion.setText(getString(R.string.dev_has_new_version));
				} else {
					holder.tvVersion.setTextColor(getResources().getColor(R.color
							.COLOR_4));
					// A sleep dot inside its monitoring range shows "monitoring"; otherwise the
					// text is formatted with the range from SceneUtils.getSleepdotRange.
					if (SceneUtils.isInMoniteRange(device)) {
						holder.tvVersion.setText(getString(R.string.monitoring));
					} else {
						holder.tvVersion.setText(getString(R.string.set_sleep_time_time,
								SceneUtils.getSleepdotRange(device.deviceType)));
					}
				}
			} else {
				// A type 18 row always shows the model string in COLOR_4 and never checks for
				// updates.
				if (device.deviceType == 18) {
					holder.ivIcon.setImageResource(device.iconRes[0]);
					holder.tvVersion.setTextColor(getResources().getColor(R.color.COLOR_4));
					holder.tvName.setText(SleepUtil.getProductName(device.deviceType));
					holder.tvVersion.setText(getString(R.string.device_model));
				} else {
					holder.ivIcon.setImageResource(device.iconRes[0]);
					// Type 12 shows the device type name; the other types here show the product
					// name.
					if (device.deviceType == 12){
						holder.tvName.setText(SleepUtil.getDeviceTypeName(device.deviceType));
					}else {
						holder.tvName.setText(SleepUtil.getProductName(device.deviceType));
					}
					if (CheckUpdateUtil.showUpdateTips(device.deviceType)) {
						holder.tvVersion.setTextColor(getResources().getColor(R.color.COLOR_2));
						holder.tvVersion.setText(getString(R.string.dev_has_new_version));
					} else {
						holder.tvVersion.setTextColor(getResources().getColor(R.color
								.COLOR_4));
						holder.tvVersion.setText(getString(R.string.firmware_version_, "" + ver.curVerCode));
					}
				}
			}
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		// Only mSmartSet is handled; clicks on other views do nothing.
		if (v == mSmartSet) {
			boolean sceneStatus = GlobalInfo.getSceneStatus();
			// Passes 100, the same value used as sceneId in GetSleepTimeSettingTask.
			boolean playing = SceneUtils.getCenteralManager(this,
					100).musicIsPlaying(null);
			LogUtil.log(TAG + " onClick sceneStatus:" + sceneStatus + ",playing:" + playing);
			// If a scene is running or music is playing, an alert is shown whose confirm does
			// nothing, and the settings screen is not opened.
			if (sceneStatus || playing) {
				DialogBean bean = new DialogBean();
				bean.setContent(getString(R.string.device_change_remind2));
				DialogUtil.showAlertDialog(DeviceActivity.this, bean, new DialogUtil.AlertDialogListener() {

					@Override
					public void onConfirm() {
					}
				});
			} else {
				startActivity(SmartModeSettingActivity.class);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
							int position, long id) {
		// The device is taken by position from GlobalInfo.user.getDevices().
		Device device = GlobalInfo.user.getDevices().get(position);
		LogUtil.e(TAG, "=======device=======:" + device);
		Bundle bundle = new Bundle();
		// This bundle is used only by the RestOn and SleepDot branches; the Nox branches put the
		// device in the intent extras instead.
		bundle.putSerializable("extra_device", device);
		boolean isRestOn = DeviceType.isReston(device.deviceType);
		boolean isPillow = device.deviceType == 3;
		// Checks run in this order: RestOn or type 3, then sleep dot, then 2, then 11/24, then
		// 12/23, then 18. Any other type does nothing.
		if (isRestOn || isPillow) {
			startActivityWithBundle(RestOnDetailActivity.class, bundle);
		} else if (DeviceType.isSleepDot(device.deviceType)) {
			startActivityWithBundle(SleepDotDetailActivity.class, bundle);
		} else if (device.deviceType == 2) {
			// Started for a result with request code 1020 and light type 1, like the two BLE
			// branches below.
			Intent intent = new Intent(this, NoxWifiDetailActivity.class);
			intent.putExtra("extra_device_type", device.deviceType);
			intent.putExtra("extra_light_type", 1);
			intent.putExtra("extra_device", device);
			this.startActivity4Result(intent, 1020);
		} else if (device.deviceType == 11
				|| device.deviceType == 24) {
			Intent intent = new Intent(this, NoxBleDetalActivity.class);
			intent.putExtra("extra_device_type", device.deviceType);
			intent.putExtra("extra_light_type", 1);
			intent.putExtra("extra_device", device);
			this.startActivity4Result(intent, 1020);

		} else if (device.deviceType == 12
				|| device.deviceType == 23) {
			Intent intent = new Intent(this, NoxBleDetalActivity.class);
			intent.putExtra("extra_device_type", device.deviceType);
			intent.putExtra("extra_light_type", 1);
			intent.putExtra("extra_device", device);
			this.startActivity4Result(intent, 1020);

		} else if (device.deviceType == 18){
			// Type 18 opens an introduction screen with from=1 rather than a detail screen, and
			// not for a result.
			Intent intent = new Intent(this, Nox2IntroduceActivity.class);
			intent.putExtra("from", 1);
			intent.putExtra("deviceType", device.deviceType);
			startActivity(intent);
		}

	}

	/**
	 * 网络请求获取设备当前设置的自动开启时间
	 */
	class GetSleepTimeSettingTask extends AsyncTask<Void, Void, AutoStartClock> {
		/**
		 * Set in onPreExecute on the UI thread and read in doInBackground.
		 */
		private String deviceId;
		private short deviceType;

		@Override
		protected void onPreExecute() {
			// Picks type 16 if the user has it, else 17 if present, else 10. Example: a user with
			// only 17 gives type 17.
			short type = 16;
			if (!GlobalInfo.user.hasDevice(type)) {
				if (GlobalInfo.user.hasDevice((short) 17)) {
					type = 17;
				} else {
					type = 10;
				}
			}
			Device device = GlobalInfo.user.getDevice(type);
			deviceId = device.deviceId;
			deviceType = device.deviceType;
		}

		@Override
		protected AutoStartClock doInBackground(Void... params) {
			AutoStartClock autoStart = null;
			try {
				//查看监测模式下是否设置了时间
				HashMap<String, Object> paras = new HashMap<String, Object>();
				// Query for scene 100 on the chosen device. The response must have status 0 and
				// hold data.config for anything to be parsed.
				paras.put("sceneId", 100);
				paras.put("deviceId", deviceId);
				paras.put("deviceType", deviceType);
				String result = NetUtils.post(WebUrlConfig.URL_GET_DEVICE_CONFIG_INFO, paras);
				LogUtil.eThrowable(TAG, "从云端获取的自动监测信息:" + result);
				// An empty response leaves autoStart null.
				if (!TextUtils.isEmpty(result)) {
					JSONObject json = new JSONObject(result);
					if (json.optInt("status") == 0) {
						JSONObject dataObject = json.optJSONObject("data");
						// A missing "data" object throws inside the try block and is caught, so
						// the task returns null.
						JSONObject configObject = dataObject.optJSONObject("config");        //根据睡眠仪配置信息判断是否有设置自动开启时间
						if (configObject != null) {
							//解析
							autoStart = JsonParser.parseAutoStart(configObject);

							//保存本地
							SceneConfigMilky config = new SceneConfigMilky();
							// The parsed clock is copied into a SceneConfigMilky (an
							// AutoStartClock subtype) tagged with scene 100, sub id 0, this device
							// and the current user, then saved locally as a one-element list.
							config.setSceneId(100);
							config.setSceneSubId(0);
							config.setDeviceId(deviceId);
							config.setDeviceType(deviceType);
							config.setUserId(GlobalInfo.user.getUserId());
							config.startHour = autoStart.startHour;
							config.startMinute = autoStart.startMinute;
							config.endHour = autoStart.endHour;
							config.endMinute = autoStart.endMinute;
							config.flag = autoStart.flag;
							config.weekday = autoStart.weekday;
							ArrayList<AutoStartClock> clocks = new ArrayList<AutoStartClock>();
							clocks.add(config);
							AutoStartHelper.monitorConfigInitLocal(clocks);
						}
					}
				}
			} catch (Exception e) {
				// Any failure, whether network, JSON or parsing, yields null with no message
				// shown.
				autoStart = null;
			}
			return autoStart;
		}

		@Override
		protected void onPostExecute(AutoStartClock auto) {
			super.onPostExecute(auto);
			LogUtil.e(TAG, "------ActivityUtil.isActivityAlive-----");
			// Stops if the activity is gone, so views are not touched after the user leaves.
			if (!ActivityUtil.isActivityAlive(DeviceActivity.this)) {
				return;
			}
			// Assigns the result, even when it is null, to the device that monitors scene 100,
			// then refreshes the list so the sleep dot row can show its monitoring state.
			Device device = GlobalInfo.user.getDevice(SceneUtils.getMonitorDeviceType(100));
			device.autoStart = auto;
			hideLoading();
			adapter.refreshData(SceneUtils.sort(GlobalInfo.user.getDevices()));
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key starts MainActivity at tab 4 or tab 1 depending on the preference. The
		// event is still passed to super.onKeyDown afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mSp.getString("add_device_from_key", "add_device_from_add_device_list").equals("add_device_from_add_device_list")) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tab", 4);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tab", 1);
				startActivity(intent);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
