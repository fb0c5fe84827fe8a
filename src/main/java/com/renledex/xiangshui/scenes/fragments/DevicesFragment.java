/*
 * Lists the user's devices in a fragment with an empty-state panel, a help line, a smart-mode
 * setting row and an add-device header button. On each onResume it first consumes a saved device
 * type to show the bind result dialog. It then feeds the sorted devices of GlobalInfo.user into
 * DeviceAdapter, and when the user has a sleep dot it starts GetSleepTimeSettingTask, which posts
 * to the server for scene 100's monitoring config, stores it locally and refreshes the adapter
 * when done. ShowView switches the panels by the adapter's row count. Tapping a row opens a detail
 * screen chosen by device type; tapping the smart-mode row opens its settings unless a scene or
 * music is active.
 */
package com.renledex.xiangshui.scenes.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devices.activitys.Nox2IntroduceActivity;
import com.renledex.xiangshui.devices.activitys.NoxBleDetalActivity;
import com.renledex.xiangshui.devices.activitys.NoxWifiDetailActivity;
import com.renledex.xiangshui.devices.activitys.RestOnDetailActivity;
import com.renledex.xiangshui.devices.activitys.SelectDeviceActivity2;
import com.renledex.xiangshui.devices.activitys.SleepDotDetailActivity;
import com.renledex.xiangshui.devices.util.BindResultDialog;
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
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DevicesFragment extends BaseFragment implements AdapterView.OnItemClickListener{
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
    @InjectView(R.id.device_help)
    TextView tvHelp;

    /**
     * Static, so each onCreateView overwrites one value shared by every instance of the fragment.
     */
    private static float scale;
    /**
     * Created in onCreateView; both onResume and the task's onPostExecute replace its data through
     * refreshData.
     */
    private DeviceAdapter adapter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's XML layout params are not resolved against
		// container.
		View view = inflater.inflate(R.layout.activity_device_list, null);
		// Must run before the lines below, because every injected field is null until inject fills
		// it.
		ButterKnife.inject(this, view);
		headerView.setRightListener(clickRightListener);
        ivPic.setImageResource(R.drawable.device_pic_notadddevice);
        tvTips.setText(getString(R.string.devices_empty));
        scale = SleepaceApplication.getScale();

        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The fragment itself receives the click; onClick acts only when the view is mSmartSet.
        mSmartSet.setOnClickListener(this);
		return view;
	}

    @Override
    public void onResume() {
        super.onResume();
        // The saved type is read under the user's id, defaulting to 0, and is reset to 0 at once,
        // so the bind result dialog shows on one resume only and not on every later one.
        int deviceType = (Integer) SPUtils.getWithUserId("deviceType",0);
        SPUtils.saveWithUserId("deviceType",0);
        if(deviceType != 0){
            // The hosting activity's intent tells the dialog which flow the user came from.
            String from = getActivity().getIntent().getStringExtra("extra_from");
            BindResultDialog.isChangeDevice(mActivity,null,(short)deviceType,from);
        }
        // Re-read on every resume so devices added or removed on other screens appear; SceneUtils
        // sorts the list before the adapter sees it.
        adapter.refreshData(SceneUtils.sort(GlobalInfo.user.getDevices()));
        // Only users with a sleep dot trigger the network fetch of the monitoring time.
        if (GlobalInfo.user.hasSleepDot()){
            new GetSleepTimeSettingTask().execute();
        }
        // Runs after refreshData so the count reflects the new list; the task's later refresh does
        // not call ShowView again.
        ShowView(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * Example: with 0 rows the empty panel shows and the list and help hide; with 3 rows the
     * reverse. The smart-mode container hides only when there is exactly 1 row and the user has a
     * type-18 device, and shows in every other case, including 0 rows.
     */
    private void ShowView(DeviceAdapter adapter) {
        int count = adapter.getCount();
        // The checks skip the update when the views are not bound, as after ButterKnife.reset has
        // nulled them.
        if(emptyView != null && listView != null) {
            if (count == 0) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                tvHelp.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                tvHelp.setVisibility(View.VISIBLE);
            }
        }
        if (mSmartModeContainer != null){
            if (count == 1 && GlobalInfo.user.hasDevice((short) 18)){
                mSmartModeContainer.setVisibility(View.GONE);
            } else {
                mSmartModeContainer.setVisibility(View.VISIBLE);
            }
        }
    }

	/**
	 * 标题栏右侧按钮
	 */
	private HeaderView.onClickRightListener clickRightListener = new HeaderView.onClickRightListener() {
		@Override
		public void onRightClick(View v) {
			// Opens the device selection screen for adding a device.
			startActivity(SelectDeviceActivity2.class);
		}
	};


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the injected fields; code that runs later on this fragment finds them null.
		ButterKnife.reset(this);
	}

    @Override
    public void onClick(View view) {
        if (view == mSmartSet){
            // Asks scene 100's central manager whether music is playing.
            boolean playing = SceneUtils.getCenteralManager(mActivity, 100).musicIsPlaying(null);
            LogUtil.log(TAG + " onClick sceneStatus:" + GlobalInfo.getSceneStatus()+",playing:"+playing);
            // An active scene or playing music blocks the settings screen: the user sees a
            // reminder whose confirm does nothing, and the method returns without opening it.
            if (GlobalInfo.getSceneStatus() || playing) {
                DialogBean dialogBean = new DialogBean();
                dialogBean.setContent(getString(R.string.device_change_remind2));
                DialogUtil.showAlertDialog(mActivity, dialogBean, new DialogUtil.AlertDialogListener() {
                    @Override
                    public void onConfirm() {

                    }
                });
                return;
            }
            startActivity(SmartModeSettingActivity.class);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Device device = (Device) GlobalInfo.user.getDevices().get(position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", device);
        // Reston devices and type 3 open the RestOn detail screen, sleep dots open theirs, and
        // every other type is routed below by its number.
        if (DeviceType.isReston(device.deviceType) || device.deviceType == 3) {
            startActivityWithBundle(RestOnDetailActivity.class,bundle);
        }else if(DeviceType.isSleepDot(device.deviceType)){
            startActivityWithBundle(SleepDotDetailActivity.class,bundle);
        } else {
            // Types 11, 24, 12 and 23 go to NoxBleDetalActivity and type 2 to
            // NoxWifiDetailActivity, each with the device, its type and light type 1, waiting for
            // a result under request code 1020. Type 18 opens Nox2IntroduceActivity with from set
            // to 1 and no result; any other type does nothing.
            if (device.deviceType == 11 || device.deviceType == 24){
                Intent noxble = new Intent(mActivity, NoxBleDetalActivity.class);
                noxble.putExtra("extra_device_type", device.deviceType);
                noxble.putExtra("extra_light_type", 1);
                noxble.putExtra("extra_device", device);
                startActivity4Result(noxble, 1020);
            } else if (device.deviceType == 2){
                Intent off = new Intent(mActivity, NoxWifiDetailActivity.class);
                off.putExtra("extra_device_type", device.deviceType);
                off.putExtra("extra_light_type", 1);
                off.putExtra("extra_device", device);
                startActivity4Result(off,1020);
            } else if (device.deviceType == 12 || device.deviceType == 23){
                Intent noxble = new Intent(mActivity, NoxBleDetalActivity.class);
                noxble.putExtra("extra_device_type", device.deviceType);
                noxble.putExtra("extra_light_type", 1);
                noxble.putExtra("extra_device",device);
                startActivity4Result(noxble,1020);
            } else if(device.deviceType == 18){
                Intent intent = new Intent(mActivity, Nox2IntroduceActivity.class);
                intent.putExtra("from", 1);
                intent.putExtra("deviceType", device.deviceType);
                startActivity(intent);
            }
        }
    }

    /**
     * Fetches scene 100's auto-start config off the main thread: onPreExecute picks the device on
     * the main thread, doInBackground posts and parses, and onPostExecute stores the result on a
     * device and redraws the list.
     */
    class GetSleepTimeSettingTask extends AsyncTask<Void,Void,AutoStartClock> {
        private String deviceId;
        private short deviceType;
        @Override
        protected void onPreExecute() {
            // Prefers type 16, then 17, and otherwise falls back to 10. Example: a user with 17
            // but not 16 gets 17; a user with neither gets 10.
            int type = 16;
            if (!GlobalInfo.user.hasDevice((short) 16)){
                if (GlobalInfo.user.hasDevice((short) 17)){
                    type = 17;
                } else {
                    type = 10;
                }
            }
            Device noxDevice = GlobalInfo.user.getDevice((short) type);
            // Copied into fields so that doInBackground sends the device chosen here.
            deviceId = noxDevice.deviceId;
            deviceType = noxDevice.deviceType;
        }

        @Override
        protected AutoStartClock doInBackground(Void... voids) {
            try {
                HashMap<String, Object> params = new HashMap<>();
                params.put("sceneId", 100);
                params.put("deviceId", deviceId);
                params.put("deviceType", deviceType);
                String returnStr = NetUtils.post(WebUrlConfig.URL_GET_DEVICE_CONFIG_INFO, params);
                LogUtil.eThrowable(TAG, "从云端获取的自动监测信息:" + returnStr);
                // Parses only a non-empty reply whose status is 0 and whose data holds a config
                // object. Every other path, including any exception while posting or parsing,
                // returns null.
                if (!TextUtils.isEmpty(returnStr)) {
                    JSONObject jObj = new JSONObject(returnStr);
                    int code = jObj.optInt("status");
                    if (code == 0) {
                        JSONObject data = jObj.optJSONObject("data");
                        JSONObject config = data.optJSONObject("config");
                        if (config != null) {
                            AutoStartClock parseAutoStart = JsonParser.parseAutoStart(config);
                            SceneConfigMilky milky = new SceneConfigMilky();
                            milky.setSceneId(100);
                            milky.setSceneSubId(0);
                            milky.setDeviceId(deviceId);
                            milky.setDeviceType(deviceType);
                            milky.setUserId(GlobalInfo.user.getUserId());
                            milky.startHour = parseAutoStart.startHour;
                            milky.startMinute = parseAutoStart.startMinute;
                            milky.endHour = parseAutoStart.endHour;
                            milky.endMinute = parseAutoStart.endMinute;
                            milky.flag = parseAutoStart.flag;
                            milky.weekday = parseAutoStart.weekday;
                            milky.deviceType = deviceType;
                            ArrayList<AutoStartClock> lists = new ArrayList<>();
                            lists.add(parseAutoStart);
                            // The parsed clock is passed to AutoStartHelper as a one-element list
                            // to set up the local monitor config.
                            AutoStartHelper.monitorConfigInitLocal(lists);
                            return parseAutoStart;
                        }
                    }
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(AutoStartClock result) {
            super.onPostExecute(result);
            LogUtil.e(TAG,"------ActivityUtil.isActivityAlive-----");
            // Stops if the activity is gone, because the steps below touch its loading state and
            // the list.
            if (!ActivityUtil.isActivityAlive(mActivity)) return;
            Device lastDevice = GlobalInfo.user.getDevice(SceneUtils.getMonitorDeviceType(100));
            // The result is stored even when it is null, on the device SceneUtils names as scene
            // 100's monitoring device. The list is then sorted again and redrawn so the rows show
            // the new monitoring state.
            lastDevice.autoStart = result;
            hideLoading();
            adapter.refreshData(SceneUtils.sort(GlobalInfo.user.getDevices()));
        }
    }

	/**
	 * 设备的列表项
	 */
	final class ViewHolder {
        /**
         * Holds the three row views, looked up once per inflated row and kept in the row's tag.
         */
        ImageView ivIcon;
		TextView tvName;
        TextView tvVersion;
	}

	/**
	 * 设备列表的adapter
	 */
	private class DeviceAdapter extends BaseAdapter {

		/**
		 * Null until the first refreshData; getCount treats null as an empty list.
		 */
		private ArrayList<Device> list = null;
        private LayoutInflater inflater;

        /**
         * Takes the inflater from mActivity, so the adapter can only be built while the fragment
         * is attached, as it is in onCreateView.
         */
        DeviceAdapter(){
            inflater = mActivity.getLayoutInflater();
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
            // Every row reports id 0; onItemClick goes by position and does not use the id.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its holder in the tag, so the findViewById lookups
            // run once per inflated row.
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
            VersionInfo ver = GlobalInfo.getDeviceVersion(device.deviceType);
            LogUtil.e(TAG,"-------getView--------position:  "+position);
            LogUtil.e(TAG,"-------getView--------ver:  "+ver);
            // Sleep dots show either an update notice in COLOR_2 or, in COLOR_4, "monitoring"
            // while inside the monitoring range and otherwise the set sleep time range. Type 18
            // always shows the model label.
            if(DeviceType.isSleepDot(device.deviceType)){
                holder.ivIcon.setImageResource(device.iconRes[0]);
                holder.tvName.setText(SleepUtil.getProductName(device.deviceType));
                if(CheckUpdateUtil.showUpdateTips(device.deviceType)){
                    holder.tvVersion.setTextColor(getResources().getColor(R.color.COLOR_2));
                    holder.tvVersion.setText(getString(R.string.dev_has_new_version));
                }else{
                    holder.tvVersion.setTextColor(getResources().getColor(R.color.COLOR_4));
                    if (SceneUtils.isInMoniteRange(device))
                        holder.tvVersion.setText(getString(R.string.monitoring));
                    else
                        holder.tvVersion.setText(getString(R.string.set_sleep_time_time,
                                SceneUtils.getSleepdotRange(device.deviceType)));
                }
            }else if(device.deviceType == 18){
                holder.ivIcon.setImageResource(device.iconRes[0]);
                holder.tvVersion.setTextColor(getResources().getColor(R.color.COLOR_4));
                holder.tvName.setText(SleepUtil.getProductName(device.deviceType));
                holder.tvVersion.setText(getString(R.string.device_model));
            } else {
                // The remaining types show an update notice or the firmware version from
                // ver.curVerCode, and type 12 is named by its device type name instead of its
                // product name.
                holder.ivIcon.setImageResource(device.iconRes[0]);
                if (device.deviceType == 12){
                    holder.tvName.setText(SleepUtil.getDeviceTypeName(device.deviceType));
                } else {
                    holder.tvName.setText(SleepUtil.getProductName(device.deviceType));
                }
                if(CheckUpdateUtil.showUpdateTips(device.deviceType)){
                    holder.tvVersion.setTextColor(getResources().getColor(R.color.COLOR_2));
                    holder.tvVersion.setText(getString(R.string.dev_has_new_version));
                }else{
                    holder.tvVersion.setTextColor(getResources().getColor(R.color.COLOR_4));
                    holder.tvVersion.setText(getString(R.string.firmware_version_,ver.curVerCode+""));
                }
            }
            return convertView;
		}

		/**
		 * Keeps the given list itself, not a copy, and redraws; callers pass a freshly sorted list
		 * each time.
		 */
		public void refreshData(ArrayList<Device> list){
			this.list = list;
			notifyDataSetChanged();
		}

	}
}
