/*
 * Lets the user choose which of three functions (light, music, aroma) the aroma light's center key
 * toggles, then saves that choice to the device and to the server. The selection lives in
 * functionOpenList, indexed 0, 1, 2 for light, music, aroma. rawList keeps the loaded snapshot
 * that isModify compares against, and the checkmarks in mCheckPicList mirror the selection. Saving
 * runs saveConfig, then buttonFuctionSet on the device manager, then a type 7013 reply tagged with
 * TAG, then saveData2Net, and finally onHttpCallback with code 1024, which caches the flags
 * locally and closes the screen. The server identifiers (deviceId, seqid, settingItem) are read
 * from preferences kept per device type and refreshed once through CenterKeyDataTask.
 */
package com.renledex.xiangshui.control.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.activitys.NoxSaSleepAidSettingActivity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 香薰灯主机 
 * 中心键 功能键设置
 *
 */
public class AromaLightCenterKeySetActivity extends BaseNetActivity {


	/**
	 * Types are 1-based. OpenOrCloseFunction subtracts one to index functionOpenList,
	 * mCheckPicList and the names in saveData2Net, so all three must keep the order light, music,
	 * aroma.
	 */
	private static final int FUNCTION_TYPE_LIGHT = 1;
	private static final int FUNCTION_TYPE_MUSIC = 2;
	private static final int FUNCTION_TYPE_AROMA = 3;


	@InjectView(R.id.aroma_center_key_light) RelativeLayout mAromaCenterKeyLight;
	@InjectView(R.id.aroma_center_key_light_control) ImageView mAromaCenterKeyLightControl;
	@InjectView(R.id.aroma_center_key_music) RelativeLayout mAromaCenterKeyMusic;
	@InjectView(R.id.aroma_center_key_music_control) ImageView mAromaCenterKeyMusicControl;
	@InjectView(R.id.aroma_center_key_open_aroma_light) RelativeLayout mAromaCenterKeyOpenAromaLight;
	@InjectView(R.id.aroma_center_key_open_aroma_light_control) ImageView mAromaCenterKeyOpenAromaLightControl;
	@InjectView(R.id.iv_replay) ImageView ivReplay;
	@InjectView(R.id.iv_pic)ImageView mIvPic;
	@InjectView(R.id.rl_black_container)RelativeLayout rlContainer;
	@InjectView(R.id.tv_go2set_light_aroma)TextView mTvGowhere;
	
	private INoxManager mNoxmanager;
	private CentralManager centralManager;

	private int mCurrentFunctionType = 2;//当前使用功能的类型 中心键只能单独使用
	/**
	 * Current on/off flag for each function, changed by clicks and sent to the device in this
	 * order; getLocalData overwrites it from the cache.
	 */
	private boolean[] functionOpenList = {false,false,false};//功能的起动关闭 For NVP
	/**
	 * Snapshot of functionOpenList as loaded; isModify compares against it element by element to
	 * decide whether leaving needs a save prompt.
	 */
	private boolean[] rawList = new boolean[3];
	private int deviceType;
    private String settingItem;
    private String deviceId;
    private long seqid;
    private int userId;

	private Device mDevice;

	/**
	 * Set to true only when saveConfig actually sends buttonFuctionSet; the device reply triggers
	 * a server upload only while it is true.
	 */
	boolean isUserOperation;

	/**
	 * Counts fetches started. initNetData runs again from CenterKeyDataTask.onPostExecute, and
	 * this counter stops that second call from starting another fetch.
	 */
	private int count=0;//判断网络是否有数据返回

	private ArrayList<ImageView> mCheckPicList;
	//自由波动动画
		int[]sawCenter={R.drawable.aroma_sa1001_guide_sleep_pic1,
				R.drawable.aroma_sa1001_guide_sleep_pic2,
				R.drawable.aroma_sa1001_guide_sleep_pic3,
				R.drawable.aroma_sa1001_guide_sleep_pic4,
				R.drawable.aroma_sa1001_guide_sleep_pic5,
				R.drawable.aroma_sa1001_guide_sleep_pic6,
				R.drawable.aroma_sa1001_guide_sleep_pic7,
				R.drawable.aroma_sa1001_guide_sleep_pic8};
		
		/**
		 * Frames used for device type 24, while sawCenter serves type 23; initUI chooses between
		 * them.
		 */
		int[]sabCenter={R.drawable.aroma_sa1001_2_sleep1,
				R.drawable.aroma_sa1001_2_sleep2,
				R.drawable.aroma_sa1001_2_sleep3,
				R.drawable.aroma_sa1001_2_sleep4,
				R.drawable.aroma_sa1001_2_sleep5,
				R.drawable.aroma_sa1001_2_sleep6,
				R.drawable.aroma_sa1001_2_sleep7,
				R.drawable.aroma_sa1001_2_sleep8};
		
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_aroma_center_key_set);
		ButterKnife.inject(this);
		// initData must run before initUI, because getLocalData reads mDevice and the
		// mCheckPicList built there.
		initData();
		initUI();
		initListener();
	}

	private void initListener() {
		mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
			@Override
			public void onLeftClick(View view) {
				// The back arrow goes through the save prompt, while the right header button saves
				// without asking.
				checkAndExit(false);
			}
		});
		mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
			@Override
			public void onRightClick(View view) {
				checkAndExit(true);
			}
		});
	}
	
	private Handler handler = new Handler();

	private Handler myHandler = new Handler();

	/**
	 * Runs 10 seconds after saveConfig found the device disconnected. If it is connected by then,
	 * saveConfig is tried again; otherwise it shows the connection failure dialog, clears loading
	 * and asks the manager to reconnect.
	 */
	private Runnable TimeOutRun = new Runnable() {
		@Override
		public void run() {
			// Needed because the runnable fires after a delay, possibly after the activity has
			// gone.
			if (!ActivityUtil.isActivityAlive(AromaLightCenterKeySetActivity.this)) {
				return;
			}
			if (mNoxmanager.getConnectionState() == CONNECTION_STATE.CONNECTED)
			{
				saveConfig();
				
			} else {
				DialogUtil.showConnectFailDialg(mDevice.deviceType,AromaLightCenterKeySetActivity.this);
				hideLoading();
				mNoxmanager.connectDevice();
			}
		}
	};

	/**
	 * 从中心键获取数据,暂时没有用
	 */
	private BaseCallback centerCallBack = new BaseCallback() {
		
		@Override
		public void onStateChange(IDeviceManager manager, String address, CONNECTION_STATE state) {
			
		}
		
		@Override
		public void onDataCallback(CallbackData data) {
			
		}
	};
	
	private BaseCallback callBack = new BaseCallback() {
		@Override
		public void onStateChange(IDeviceManager manager, String address, CONNECTION_STATE state) {

		}
		@Override
		public void onDataCallback(CallbackData data) {

			// initMamager registers callbacks under TAG, so replies addressed to other senders are
			// ignored.
			if (!data.getSender().equals(TAG)) {
				return;
			}
			
			if(data.getType()==7013){
				
				if(isUserOperation)//用户操作
				{
					if(data.isSuccess())//保存数据
					{
						saveData2Net();
					}else{
						// The failure dialog and hideLoading are posted to the UI thread through
						// runOnUiThread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DialogUtil.showConnectFailDialg(mDevice.deviceType,AromaLightCenterKeySetActivity.this);
								hideLoading();
							}
						});
					}
				}
			}
		}
	};


	/**
	 * Comma-joined names of the enabled functions, built by saveData2Net and sent as settingValue;
	 * it keeps its previous value when nothing is enabled.
	 */
	private String values="";
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key behaves like the header back arrow.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkAndExit(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private DialogUtil.DialogUtilSuccessListener successListener = new DialogUtil.DialogUtilSuccessListener() {
		@Override
		public void optSuccess() {
			showLoading();
			if(mNoxmanager!=null)
			{
				if(mNoxmanager.getConnectionState() == CONNECTION_STATE.CONNECTED){
					isUserOperation=true;
					mNoxmanager.buttonFuctionSet(functionOpenList[0],functionOpenList[1],functionOpenList[2]);
				}else{
					isUserOperation=false;
					mNoxmanager.connectDevice();
					DialogUtil.showConnectFailDialg(mDevice.deviceType,AromaLightCenterKeySetActivity.this);
					hideLoading();
				}
			}
			
		}
	};
	
	/**
	 * Handed to DialogUtil.judgetBeforeSave. Its left button closes the screen without saving; its
	 * right button dismisses the dialog and calls saveConfig again.
	 */
	private DialogUtil.AlertDialogListener noNetListner = new DialogUtil.AlertDialogListener() {

		@Override
		public void onConfirm() {

		}

		@Override
		public void leftButton(final CommonDialog dialog) {
			super.leftButton(dialog);
			finish();
		}

		@Override
		public void rightButton(CommonDialog dialog) {
			super.rightButton(dialog);
			dialog.dismiss();
			saveConfig();
		}
	};
	
	/**
	 * With no changes the screen closes at once. With changes, isSave true saves directly;
	 * otherwise a prompt appears whose left button discards and finishes and whose right button
	 * saves.
	 */
	private void checkAndExit(boolean isSave) {
		
		if(isModify()){
			if (!isSave) {
				DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
					
					@Override
					public void rightButton(CommonDialog dialog) {
						super.rightButton(dialog);
						dialog.dismiss();
						saveConfig();
					}
					
					@Override
					public void onConfirm() {
						
					}
					
					@Override
					public void leftButton(CommonDialog dialog) {
						super.leftButton(dialog);
						dialog.dismiss();
						finish();
					}
				});
			} else {
				saveConfig();
			}
		}else{
			finish();
		}
		
		
	}
	/**
	 * Returns early when judgetBeforeSave reports true. Otherwise it shows loading, and if the
	 * device is connected it sends the three flags, with the result arriving in callBack. If not
	 * connected, nothing is sent now and TimeOutRun checks again after 10 seconds.
	 */
	private void saveConfig() {
		if (mNoxmanager != null) {
			if(DialogUtil.judgetBeforeSave(mDevice.deviceType, this, mNoxmanager, noNetListner)){
				return;
			}
			showLoading();
			if(mNoxmanager.getConnectionState()== CONNECTION_STATE.CONNECTED){
				isUserOperation=true;
				mNoxmanager.buttonFuctionSet(functionOpenList[0],functionOpenList[1],functionOpenList[2]);
				
			}else{
				isUserOperation=false;
				myHandler.postDelayed(TimeOutRun, 10000);
			}
		}
	}
	/**
	 * Returns true at the first index that differs from rawList. For example, loading
	 * {true,true,true} and switching music off gives true at index 1.
	 */
	private boolean isModify(){
		
		for (int i = 0; i < functionOpenList.length; i++) {
			if(functionOpenList[i]!=rawList[i]){
				return true;
			}
		}
		return false;
	}

	private void initUI() {
		// Device types other than 23 and 24 leave mIvPic as the layout defines it.
		if (mDevice.deviceType == 23) {
			SleepUtil.MeasureIv(this, mIvPic, R.drawable.device_pic_aroma_sa1001_zhongxinjian);
		}else if(mDevice.deviceType==24){
			SleepUtil.MeasureIv(this, mIvPic, R.drawable.aroma_sa1001_2_sleep1);
		}
		
		initConfigInfos();
		// The link to the light settings screen becomes visible only when SceneUtils returns 23 or
		// 24 here.
		short SleepHelpLightType = SceneUtils.getSleepHelpDeviceType(100);
		if(SleepHelpLightType == 24 || SleepHelpLightType == 23){
			mTvGowhere.setVisibility(View.VISIBLE);
		}
		if(mDevice.deviceType==23){
			DialogUtil.functionShowAnimation(mDevice.deviceType, this, mIvPic, rlContainer, ivReplay, sawCenter, handler);
		}else if(mDevice.deviceType==24){
			DialogUtil.functionShowAnimation(mDevice.deviceType, this, mIvPic, rlContainer, ivReplay, sabCenter, handler);
		}
	}

	private void initData() {
		// The device arrives in the starting Intent under "extra_device"; the rest of the screen
		// relies on its deviceType and deviceId.
		mDevice = (Device) getIntent().getSerializableExtra("extra_device");
		mCheckPicList = new ArrayList<ImageView>();

		// Added in light, music, aroma order, so index i shows functionOpenList[i].
		mCheckPicList.add(mAromaCenterKeyLightControl);
		mCheckPicList.add(mAromaCenterKeyMusicControl);
		mCheckPicList.add(mAromaCenterKeyOpenAromaLightControl);
		
		initNetData();
	}
	private void initNetData(){
		// Keys carry the device type as a suffix, so each type keeps its own server identifiers.
		deviceId =  SPUtils.getWithUserId("key_center_key_deviceid"+mDevice.deviceType, "");
		deviceType = mDevice.deviceType;
		seqid = SPUtils.getWithUserId("key_center_key_seqid"+mDevice.deviceType, 0L);
		settingItem = SPUtils.getWithUserId("key_center_key_setting_item"+mDevice.deviceType, "");
		userId = SPUtils.getWithUserId("key_center_key_user_id"+mDevice.deviceType, 0);
		// onHttpCallback writes the uploaded seqid here, which makes the equality test below true
		// on the next visit.
		long seqid_last = SPUtils.getWithUserId("key_center_key_seqid_last"+mDevice.deviceType, 1L);
        // fetch the settings from the server once when the cached ones are missing or already saved
        if((TextUtils.isEmpty(deviceId)||TextUtils.isEmpty(settingItem)||seqid==0||seqid_last==seqid)&&count==0)
        {
        	// onPostExecute calls initNetData again to reread the preferences that
        	// SleepUtil.parseSetInfos may have filled. count is incremented here on the main
        	// thread before that callback can run, so the rerun does not fetch again.
        	new CenterKeyDataTask().execute();
        	count++;
        }
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Callbacks are registered on every resume and removed in onPause, so device replies are
		// handled only while the screen is in front.
		initMamager();
	}

	private void initConfigInfos() {

		getLocalData();

	}

	/**
	 * 从本地获取数据
	 */
	private void getLocalData() {
		// onHttpCallback caches the flags with a trailing comma, e.g. "true,false,true,", and
		// split drops the trailing empty piece, leaving three entries. With nothing cached, all
		// three functions start enabled.
		String value = SPUtils.getWithUserId("key_center_key_value"+mDevice.deviceType, "true,true,true");// NVP value
		boolean[] results = new boolean[3];
		if(!TextUtils.isEmpty(value)){
			String[] values =value.split(",");
			for (int i = 0; i < values.length; i++) {
				String string = values[i];
				// An empty piece, as in "true,,false", returns before anything is applied, so
				// functionOpenList, rawList and the checkmarks keep their earlier values.
				if(TextUtils.isEmpty(string)){
					return;
				}
				// Any text other than "true" counts as off, and fewer than three pieces leave the
				// remaining entries false.
				if(string.equals("true")){
					results[i] = true;
				}else{
					results[i] = false;
				}
			}
			if(results!=null&&results.length==3){
				for (int i = 0; i < results.length; i++) {
					functionOpenList[i] = results[i];
				}
			}
			// The snapshot is taken after loading, so isModify reports only changes made on this
			// screen.
			for (int i = 0; i < functionOpenList.length; i++) {
				//保存上一次设置
				rawList[i] = functionOpenList[i];
			}
			for (int i = 0; i < functionOpenList.length; i++) {
				boolean b = functionOpenList[i];
				mCheckPicList.get(i).setVisibility(b==true?View.VISIBLE:View.INVISIBLE);
			}
		}
	}

	/**
	 * Each manager is created once and then reused across resumes.
	 */
	private void initMamager() {
		if (centralManager == null) {
			centralManager = (CentralManager) SceneUtils.getCenteralManager(this, 100);
		}
		centralManager.registCallBack(centerCallBack, TAG);

		if (mNoxmanager == null) {
			mNoxmanager = (INoxManager) DeviceManager.getManager(this, mDevice);
		}
		mNoxmanager.registCallBack(callBack, TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mNoxmanager != null) {
			mNoxmanager.unRegistCallBack(callBack);
		}
		if (centralManager != null) {
			centralManager.unRegistCallBack(centerCallBack);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);

		if (mNoxmanager != null) {
			mNoxmanager.unRegistCallBack(callBack);
		}

		if (centralManager != null) {
			centralManager.unRegistCallBack(centerCallBack);
		}

	}

	@Override
	@OnClick({R.id.aroma_center_key_light, R.id.aroma_center_key_music, R.id.aroma_center_key_open_aroma_light,R.id.tv_go2set_light_aroma})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.aroma_center_key_light:
				OpenOrCloseFunction(FUNCTION_TYPE_LIGHT);//自身是否开启  是否选中中心键要操作
				break;
			case R.id.aroma_center_key_music:
				OpenOrCloseFunction(FUNCTION_TYPE_MUSIC);
				break;
			case R.id.aroma_center_key_open_aroma_light:
				OpenOrCloseFunction(FUNCTION_TYPE_AROMA);
				break;
			case R.id.tv_go2set_light_aroma:
				//跳转到灯配置
				Intent goIntent = new Intent(this, NoxSaSleepAidSettingActivity.class);
				goIntent.putExtra("extra_light_type", 1);
				startActivity(goIntent);
				break;
		}
	}
	/**
	 * Refuses to turn off the last enabled function, so a selection never drops to zero through
	 * clicks. For example, with {false,true,false}, clicking music finds iCount 1 and cId 1 equal
	 * to type-1 and returns; clicking light instead gives {true,true,false}.
	 */
	private void OpenOrCloseFunction(int type) {
		int iCount = 0 ;//选中个数
		int cId = -1 ; // 选中的id
		for (int i = 0; i < functionOpenList.length; i++) {
			if(functionOpenList[i]){
				iCount++ ;
				cId = i ;
			}
		}
		if(iCount==1&&cId==type-1){//处理只剩下最后一个选中的时候,在点击,不做任何处理
			return ;
		}
		mCurrentFunctionType = type;
		boolean isOpen = functionOpenList[type-1];
		functionOpenList[type-1] = !isOpen;
		for (int i = 0; i < functionOpenList.length; i++) {
			boolean b = functionOpenList[i];
			mCheckPicList.get(i).setVisibility(b==true?View.VISIBLE:View.INVISIBLE);
		}
	}
	
	
	/**
	 * Fetches the device's setting info from the server off the main thread, with loading shown
	 * before and hidden after.
	 */
	private class CenterKeyDataTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}
		@Override
		protected Void doInBackground(Void... params) {
			HashMap<String, Object> q = new HashMap<String, Object>();
			q.put("deviceId", mDevice.deviceId);
			q.put("deviceType", mDevice.deviceType);
			String result = NetUtils.post("/pro/config/device/setting/info/v2", q);
			// SleepUtil turns the response into the preferences that initNetData reads back in
			// onPostExecute.
			SleepUtil.parseSetInfos(result,mDevice.deviceType);
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			initNetData();
			hideLoading();
		}
		
	}
	private void saveData2Net(){
		LogUtil.logTemp("香薰灯中心键   saveData2Net===数据处理开始");
		String values[] ={"light","music","aroma"};
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<functionOpenList.length;i++){
			if(functionOpenList[i]){
				sb.append(values[i]+",");
			}
		}
		// Drops the trailing comma: {true,false,true} builds "light,aroma," and sends
		// "light,aroma".
		if(sb.length()>0){
			String substring = sb.toString();
			this.values = substring.toString().substring(0, substring.length()-1);
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("seqid", seqid);
		params.put("deviceId", deviceId);
		params.put("deviceType", deviceType);
		params.put("settingItem", settingItem);
		params.put("settingValue", this.values);
		LogUtil.d("--------------------------------------");
		LogUtil.d("seqid            "+seqid);
		LogUtil.d("deviceId         "+deviceId);
		LogUtil.d("deviceType        "+deviceType);
		LogUtil.d("settingItem              "+settingItem);
		LogUtil.d("settingValue     "+this.values);
		LogUtil.d("--------------------------------------");
		LogUtil.logTemp("香薰灯中心键   saveData2Net===NetUtils开始");
		// The response returns through onHttpCallback with request code 1024.
		NetUtils.executPost(mContext, 1024, "/pro/config/device/setting/update", params,ResultCommon.class);
	}
	
	
	@Override
	protected void onHttpCallback(int code, BaseBean bean) {
		LogUtil.logTemp("香薰灯中心键   onHttpCallback==="+code);
		if (code == 1024) {
			ResultCommon r = (ResultCommon) bean;
			LogUtil.logTemp(TAG+"香薰灯中心键保存到云端结果: result:"+r);
			if(r!=null){
				// On status 0 it shows a toast, caches the flags in the format getLocalData reads,
				// stores seqid as the last saved one and closes the screen. Any other status shows
				// the server message and keeps the screen open for another try.
				if(r.getStatus()==0){
					DialogUtil.showTips(mContext, getString(R.string.save_data_success));
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i <functionOpenList.length; i++) {
						boolean b = functionOpenList[i];
						sb.append(b+",");
					}
					StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 11, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.central_key)+values);
					SPUtils.saveWithUserId("key_center_key_value"+mDevice.deviceType, sb.toString());
					SPUtils.saveWithUserId("key_center_key_seqid_last"+mDevice.deviceType, seqid);
					hideLoading();
					finish();
				}else{
					DialogUtil.showTips(mContext, r.getMsg());
					hideLoading();
				}
			}else{
				DialogUtil.showTips(this, R.string.save_data_fail);
				hideLoading();
			}
		}
	}
}
