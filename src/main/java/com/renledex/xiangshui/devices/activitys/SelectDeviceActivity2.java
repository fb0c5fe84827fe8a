/*
 * Shows a list of device categories, each with a grid of device tiles, and starts the add-device
 * flow for the tile the user taps. init loads the category JSON from preferences, or from a
 * bundled file, parses it into SelectDevices and builds the adapter; it then shows either the list
 * or the no-network layout. The retry button posts to the server in SelectDevicesGetTask. Its
 * result goes to JsonParser, then initData rereads the data and the list is bound again. A tile
 * click passes the tile's types one by one to go2AddDevcie, which uses hasDevice to refuse a
 * device family the user already owns. The source of the add-device flow is stored in preferences,
 * and finish and later screens read it to choose where to return.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.DeviceListBean;
import com.renledex.xiangshui.common.bean.SelectDeviceBean;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.devices.views.HeaderFooterGridView;
import com.renledex.xiangshui.devices.views.ListViewInScrollview;
import com.renledex.xiangshui.splash.activities.GuideActivity;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备选择列表界面
 */
public class SelectDeviceActivity2 extends BaseActivity {

	/**
	 * Preference key, joined with TAG, that records whether icons still need their first network
	 * load; any image that finishes loading sets it to false.
	 */
	private final String KEY_CATCH_STATUS = "select_device_is_first";
	public static final String EXTRA_DEVICE_TYPE = "device_type";
	private short[] deviceTypes = {6};
	private ImageLoader instance;
	/**
	 * Read from preferences in initData. While it is true, tiles show the bundled icon first and
	 * fetch the server image only when the device is connected.
	 */
	boolean isFirst;
	private DisplayImageOptions options;
	@InjectView(R.id.lv_devices)
	ListViewInScrollview mListView;
	@InjectView(R.id.layout_no_netWork)
	View mNoNetLayout;
	@InjectView(R.id.album_detail_bt_retry)
	Button mBtRetry;
	@InjectView(R.id.iv_back_icon)
	ImageView mIvBack;
	/**
	 * Built in initData but attached to the list only while online.
	 */
	private DevicesAdapter  mDeviceAdapter;
	private String deviceServerInfos;
	/**
	 * Parsed category list. DevicesAdapter.getCount reads it directly, so initData must set it
	 * before the list is bound.
	 */
	private ArrayList<SelectDeviceBean> SelectDevices;
	/**
	 * Pixel bounds of the icon for type 16, measured in initData.
	 */
	private int mFrameSize,mFrameSizey;
	
	@Override
	public void init(Bundle savedInstanceState) {
		// The layout must be set before ButterKnife.inject. initData must run before initUI,
		// because initUI binds the adapter that initData builds.
		setContentView(R.layout.activity_select_device);
		ButterKnife.inject(this);
		initData();
		initUI();
	}

	private void initUI() {
		// When offline, no adapter is attached at all; only the retry button can bind it later.
		if (NetUtils.isNetworkConnected(mContext)) {
			mListView.setAdapter(mDeviceAdapter);			
			mListView.setVisibility(View.VISIBLE);
			mNoNetLayout.setVisibility(View.GONE);
		}else{
			mListView.setVisibility(View.GONE);
			mNoNetLayout.setVisibility(View.VISIBLE);
		}
		mBtRetry.setOnClickListener(this);
		mIvBack.setOnClickListener(this);
	}
	
    private void initData() {
    	// The key is KEY_CATCH_STATUS followed by TAG. The default of true sends a first visit
    	// down the network-loading path.
    	isFirst = mSp.getBoolean(KEY_CATCH_STATUS+TAG, true);
    	instance = ImageLoader.getInstance();  
    	options = new DisplayImageOptions.Builder()    
        	.cacheInMemory(true) 
        	.cacheOnDisc(true)       
        .build(); 
    	BitmapFactory.Options opt = new BitmapFactory.Options();
    	// inJustDecodeBounds makes decodeResource fill in only outWidth and outHeight, without
    	// allocating a bitmap.
    	opt.inJustDecodeBounds = true;
    	BitmapFactory.decodeResource(getResources(), SleepUtil.getSelectDeviceIconByType((short) 16), opt);
    	mFrameSize = opt.outWidth;
    	mFrameSizey = opt.outHeight;
		// The cached server list is stored per language: the key is the fixed prefix plus the
		// current language. An empty value falls back to the bundled file.
		deviceServerInfos = mSp.getString("server_devices_info" + LanguageUtil.getLanguage(mContext), "");
		if(TextUtils.isEmpty(deviceServerInfos)){
			//本地加载设备列表
			deviceServerInfos = JsonParser.getLocalData("select_devices_list.txt");
		}
		Gson gson = new  Gson();
		// The anonymous TypeToken keeps the generic ArrayList<SelectDeviceBean> type so Gson can
		// use it.
		SelectDevices = gson.fromJson(deviceServerInfos,
				new TypeToken<ArrayList<SelectDeviceBean>>() {
				}.getType());
		// Entering from GuideActivity marks the flow as registration; any other source marks it as
		// the add-device list. finish, SetAutoStartActivity and SetSleepTimeActivity read this key
		// to choose where to return. The key is written again on each refresh.
		if(mFrom.equals(GuideActivity.class.getSimpleName())){
			mSp.edit().putString("add_device_from_key", "add_device_from_register").commit();
		}else{
			mSp.edit().putString("add_device_from_key", "add_device_from_add_device_list").commit();
		}
		// A new adapter is created on every call, so after a refresh onPostExecute binds the new
		// adapter in place of the old one.
		mDeviceAdapter = new DevicesAdapter();
		
	}
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back_icon:
			finish();
			break;
		case R.id.album_detail_bt_retry:
			reFreshUI();
			break;
		}
	}
	private void reFreshUI() {
		// When online, the list is fetched again in the background. When offline, the list stays
		// hidden behind the no-network layout.
		if(NetUtils.isNetworkConnected(this)){
			new SelectDevicesGetTask().execute();
		}else{
			mListView.setVisibility(View.GONE);
			mNoNetLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 从服务器获取支持的设备列表信息
	 */
	private class SelectDevicesGetTask extends AsyncTask<Object, Object, String>{
		@Override
		protected String doInBackground(Object... params) {
			// Posts with no parameters. The raw response string, which may be empty, is passed to
			// onPostExecute on the UI thread.
			String deviceListInfo = NetUtils.post(WebUrlConfig.URL_SELECT_DEVICE_LIST, null);
			return deviceListInfo;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// JsonParser handles the response first; initData then rereads the list from
			// preferences and builds a new adapter.
			JsonParser.parseSelectDevicesInfos(result);
			initData();
			boolean netWorkOk = false;
			// The list is shown only when the response parses as JSON with status 0. An empty or
			// malformed response leaves the current views as they are.
			if(!TextUtils.isEmpty(result)){
				try {
					JSONObject object = new JSONObject(result);
					int status = object.optInt("status");
					if(status == 0){
						netWorkOk = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// mListView becomes null after onDestroy resets the views, so a task that finishes
			// after the screen has closed skips the UI update.
			if(netWorkOk && mListView != null){
				mListView.setAdapter(mDeviceAdapter);			
				mListView.setVisibility(View.VISIBLE);
				mNoNetLayout.setVisibility(View.GONE);
			}
		}
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
 	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the injected view fields through the generated reset.
		ButterKnife.reset(this);
	}
	/**
	 * 从绑定设备流程进入时, 根据添加设备的来源返回主界面
	 */
	@Override
	public void finish() {
		// A missing key counts as the add-device-list source. Only when opened from the
		// bind-device flow does finish route onward: that source goes to
		// goMainActivityControlFragment, any other source to goMainActivity.
		String enter =  mSp.getString("add_device_from_key", "add_device_from_add_device_list");
		if(mFrom.equals("from_bind_device")){
			if(enter.equals("add_device_from_add_device_list")){
				BindResultDialog.goMainActivityControlFragment(this,true);
			}else{
				BindResultDialog.goMainActivity(this);
			}
		}
		super.finish();
	}

	/**
	 * One row per category. Each getView inflates a new row, sets the category name and fills its
	 * HeaderFooterGridView with a GridViewAdapter over that category's device list.
	 */
	private class DevicesAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return SelectDevices.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int posititon, View arg1, ViewGroup arg2) {
			SelectDeviceBean selectDeviceBean = SelectDevices.get(posititon);
			View view = getLayoutInflater().inflate(R.layout.item_select_device, null);
			TextView titleTv = (TextView) view.findViewById(R.id.select_device_title);
			titleTv.setText(selectDeviceBean.name);
			ArrayList<DeviceListBean> deviceListBeans = selectDeviceBean.getDeviceList();
			HeaderFooterGridView selectContainer = (HeaderFooterGridView) view.findViewById(R.id.select_device_container);
			selectContainer.setAdapter(new GridViewAdapter(deviceListBeans));
			return view;
		}
	}
	
	/**
	 * Groups device types into families and returns true if the user owns any member of the family
	 * that type belongs to. The families are 1 and 9; 10, 16 and 17; mattress types, checked
	 * against 6 or 8; and 26 and 27. Any other type returns false. For example, a user who owns 17
	 * and asks for 10 gets true.
	 */
	private boolean hasDevice(short type) {
		boolean flag = false;
		if (type == 1 || type == 9) {
			if (GlobalInfo.user.hasDevice((short) 1)
					|| GlobalInfo.user.hasDevice((short) 9))
				flag = true;
		} else if (type == 10) {
			if (GlobalInfo.user.hasDevice((short) 10)
					|| GlobalInfo.user.hasDevice((short) 16)
					|| GlobalInfo.user.hasDevice((short) 17))
				flag = true;
		} else if (type == 16 || type == 17) {
			if (GlobalInfo.user.hasDevice((short) 16)
					|| GlobalInfo.user.hasDevice((short) 17)
					|| GlobalInfo.user.hasDevice((short) 10))
				flag = true;
		} else if(DeviceType.isMattress(type)){
			if (GlobalInfo.user.hasDevice((short) 6)
					|| GlobalInfo.user.hasDevice((short) 8)){
				flag = true;
			}
		} else if (type == 26 || type == 27) {
			if (GlobalInfo.user.hasDevice((short) 26)
					|| GlobalInfo.user.hasDevice((short) 27))
				flag = true;
		}
		return flag;
	}

	/**
	 * 添加设备
	 * @param deviceType
	 * @return
	 */
	private boolean go2AddDevcie(short deviceType){
		LogUtil.eThrowable(TAG, "go2AddDevice========= deviceType:" + deviceType);
		// Owning a device of the same family shows a tip and returns true, which also stops the
		// click loop from trying the tile's remaining types.
		if (hasDevice(deviceType)) {
			DialogUtil.showTips(this, R.string.tips_has_common_device);
			return true;
		}
		Intent intent = null;
		// This group goes to AddBleDeviceActivity with the type as an extra. A type that
		// DeviceType.isSmartSocket accepts also gets a step value of 2.
		if(DeviceType.isReston(deviceType) || DeviceType.isPillow(deviceType)
				|| DeviceType.isNox2(deviceType)|| DeviceType.isNoxSa(deviceType)
				|| DeviceType.isMattress(deviceType) || deviceType == 28){
			intent = new Intent(mContext, AddBleDeviceActivity.class);
			intent.putExtra(EXTRA_DEVICE_TYPE, deviceType);
			if(DeviceType.isSmartSocket(deviceType)) {
				Bundle bundle = new Bundle();
				bundle.putInt("step", 2);
				intent.putExtras(bundle);
			}
		} else if (DeviceType.isSleepDot(deviceType)) {
			// Asking for 10 while owning 16, or for 16 while owning 10, shows the tip but returns
			// false, so the click loop moves on to the tile's next type.
			if ((deviceType == 10 && GlobalInfo.user.hasDevice((short) 16))
					|| (deviceType == 16 && GlobalInfo.user.hasDevice((short) 10))) {
				DialogUtil.showTips(this, R.string.tips_has_common_device);
				return false;
			}
			intent = new Intent(mContext, AddBleDeviceActivity.class);
			intent.putExtra(EXTRA_DEVICE_TYPE, deviceType);
		} else if (deviceType == 2) {
			intent = new Intent(mContext, AddNoxActivity.class);
			intent.putExtra("extra_from", "addDevice");
			intent.putExtra(EXTRA_DEVICE_TYPE, deviceType);
		} else if (deviceType == 18){
            //呼吸贴
            intent = new Intent(mContext, PatchActivity.class);
            intent.putExtra(EXTRA_DEVICE_TYPE, deviceType);
        }
		// A type that matches no branch returns false, so the loop tries the next type.
		if(null == intent){
			return false;
		}
		startActivity4I(intent);
		return true;
	}
	
	/**
	 * Holds one category's devices and builds one tile per device.
	 */
	private class GridViewAdapter extends BaseAdapter{

		private ArrayList<DeviceListBean> deviceList;

		public GridViewAdapter(ArrayList<DeviceListBean> deviceListBean) {
			 this.deviceList = deviceListBean;
		}

		@Override
		public int getCount() {
			return deviceList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			view = getLayoutInflater().inflate(R.layout.view_select_device, null);
			TextView tv = (TextView) view.findViewById(R.id.device_select_title);
			ImageView iv = (ImageView) view.findViewById(R.id.device_select_iv);
			final DeviceListBean deviceListBean = deviceList.get(position);
			// Only the first type in the tile's list picks its icon. Type 12 in the first grid
			// cell uses a specific drawable instead.
			int type = deviceListBean.deviceTypeList.get(0);			
			int deviceIcon = SleepUtil.getSelectDeviceIconByType((short)type);
			if(type == 12 && position==0){
				deviceIcon = R.drawable.device_pic_add_nox2_jianya;
			}
			 //获取屏幕的宽度
			int windowsWidth = SleepaceApplication.getInstance().getWindowsWandH(mContext)[0];
			// Each icon is a square of a third of the screen width minus 10 dp. For example, a
			// 1080 px screen where 10 dp is 30 px gives (1080 - 30) / 3 = 350 px.
			int item = (windowsWidth - DensityUtil.dp2px(10)) / 3;
			ViewGroup.LayoutParams params = iv.getLayoutParams();
			params.height = item;
			params.width = item;
			iv.setLayoutParams(params);
			// On a first visit the bundled icon appears at once and the URL is requested only when
			// connected. A completed load clears the flag, so later visits load the URL straight
			// away through the memory and disc cache set in options.
			if(isFirst){
				if(deviceIcon!=0){
					iv.setImageResource(deviceIcon);
				}
				if(NetUtils.NetWorkConnect(SelectDeviceActivity2.this)){
					//加载图片1
					instance.displayImage(deviceListBean.imageUrl, iv, options,new SimpleImageLoadingListener() {
						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
							super.onLoadingCancelled(arg0, arg1);
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
							super.onLoadingFailed(arg0, arg1, arg2);
						}

						@Override
						public void onLoadingStarted(String arg0, View arg1) {
							super.onLoadingStarted(arg0, arg1);
						}

						@Override
						public void onLoadingComplete(String imageUri, View arg1,
								Bitmap arg2) {
							super.onLoadingComplete(imageUri, arg1, arg2);
			    			mSp.edit().putBoolean(KEY_CATCH_STATUS+TAG, false).commit();
						}
					});
				}
			}else{
				//加载图片2
				instance.displayImage(deviceListBean.imageUrl, iv, options);
			}
			tv.setText(deviceListBean.name);
			// Tries the tile's types in order and stops at the first one for which go2AddDevcie
			// returns true, meaning it either started a screen or found an owned device of that
			// family.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ArrayList<Integer> deviceTypes = deviceListBean.deviceTypeList;
					for(int i=0;i<deviceTypes.size();i++){
						int type = deviceTypes.get(i);
						if(go2AddDevcie((short) type)){
							break;
						}
					}
				}
			});
			return view;
		}
	}

}
