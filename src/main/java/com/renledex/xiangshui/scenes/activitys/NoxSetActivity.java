/*
 * Hosts a four-tab screen for one light device: each tab button swaps its own fragment into a
 * single container, and the activity passes light commands on to a device manager. init inflates
 * the layout, binds the views and builds the fragments. It then reads the device type and light
 * from the intent, registers a callback with the manager and shows the white tab. A tab click
 * first updates which button is checked, then replaces the fragment in the container. The manager
 * registered in initUI serves the light methods and is unregistered in onDestroy.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.scenes.fragments.LightNoxSetFragment;
import com.renledex.xiangshui.scenes.fragments.Nox2ColorfulFragment;
import com.renledex.xiangshui.scenes.fragments.Nox2WhiteFragment;
import com.renledex.xiangshui.scenes.fragments.StreamerFragment;
import com.renledex.xiangshui.scenes.view.CombinationView;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class NoxSetActivity extends BaseNetActivity{

	/**
	 * Intent key for the device type, read as a short; when it is absent the type defaults to 11.
	 */
	public static final String EXTRA_DEVICE_TYPE = "extra_device_type";// short
	/**
	 * Intent key for the serialized NoxLight that this screen works on.
	 */
	public static final String EXTRA_LIGHT = "extra_light";// light

	/**
	 * Tab indices, used both as positions in checked and as the cases in showTab.
	 */
	private static final int TAB_WHITE = 0;
	private static final int TAB_COLORFUL = 1;
	private static final int TAB_MORE = 2;
	private static final int TAB_SET = 3;
	@InjectView(R.id.framelayout_noxset_container)
	FrameLayout mFrameLayout;
	@InjectView(R.id.cv_white_light)
	CombinationView mWhite;
	@InjectView(R.id.cv_colorful)
	CombinationView mColorfulCv;
	@InjectView(R.id.cv_more)
	CombinationView mMoreCv;
	@InjectView(R.id.cv_set)
	CombinationView mSetCv;

	/**
	 * Manager for the device picked by deviceType; set in initUI, it receives the callback
	 * registration and every open, close and brightness command.
	 */
	private INoxManager centerManager;
	private NoxLight noxLight;
	private int sceneId;
	private short deviceType;// 设备类型

	/**
	 * Looked up again with findViewById on the same ids as the injected fields, so mWhiteLight and
	 * mWhite reach the same view.
	 */
	private CombinationView mWhiteLight;
	private CombinationView mColorful;
	private CombinationView mMore;
	private CombinationView mSet; 
	/**
	 * Holds the four tab views in tab order; it is filled in initUI.
	 */
	private List<CombinationView> mViewList = new ArrayList<CombinationView>();

	private FragmentManager manager;
	private Nox2WhiteFragment mWhiteFragment;
	private Nox2ColorfulFragment mColorfulFragment;
	private StreamerFragment mStreamerFragment;
	private LightNoxSetFragment mSetFragment;
	/**
	 * Only logs incoming data; connection state changes are ignored.
	 */
	private BaseCallback callBack = new BaseCallback() {

		@Override
		public void onDataCallback(CallbackData mData) {
			LogUtil.log(TAG + " onDataCallback data:" + mData);

		}

		@Override
		public void onStateChange(IDeviceManager mCentralManager2, String uid,
				CONNECTION_STATE state) {

		}
	};

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_nox_set);
		// Injection must run before initUI, because changeTabColor reads the injected mWhite
		// field.
		ButterKnife.inject(this);
		manager = this.getFragmentManager();
		// The fragments are built before the transaction below needs mWhiteFragment.
		initFragment();
		initUI();
		// The white tab is shown first, matching the checked state set by
		// changeTabColor(TAB_WHITE) in initUI.
		manager.beginTransaction().replace(R.id.framelayout_noxset_container, mWhiteFragment)
				.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registCallBack in initUI, so the manager stops calling this activity's
		// callback after it is destroyed.
		centerManager.unRegistCallBack(callBack);
	}

	private void initFragment() {
		mWhiteFragment = new Nox2WhiteFragment();
		mColorfulFragment = new Nox2ColorfulFragment();
		mStreamerFragment = new StreamerFragment();
		mSetFragment = new LightNoxSetFragment();
	}

	private void initUI() {
		Intent intent = getIntent();
		deviceType = intent.getShortExtra(EXTRA_DEVICE_TYPE,
				(short) 11);
		// Null when the intent carries no light, and getNoxLight then returns null.
		noxLight = (NoxLight)intent.getSerializableExtra(EXTRA_LIGHT);

		LogUtil.log(TAG + " initUI sceneId:" + sceneId + ",deviceType:"
				+ deviceType + ",noxLight:" + noxLight);
		// init manager

		centerManager = (INoxManager) DeviceManager.getManager(mContext,
				GlobalInfo.user.getDevice(deviceType));
		centerManager.registCallBack(callBack, TAG);
		mWhiteLight = (CombinationView) this.findViewById(R.id.cv_white_light);
		mColorful = (CombinationView) this.findViewById(R.id.cv_colorful);
		mMore = (CombinationView) this.findViewById(R.id.cv_more);
		mSet = (CombinationView) this.findViewById(R.id.cv_set);
		mViewList.add(mWhiteLight);
		mViewList.add(mColorful);
		mViewList.add(mMore);
		mViewList.add(mSet);
		mWhiteLight.setImageRes(R.drawable.device_tab_btn_white_nor,
				R.drawable.device_tab_btn_white_pre);
		mColorful.setImageRes(R.drawable.device_tab_btn_colorful_nor,
				R.drawable.device_tab_btn_colorful_pre);
		mMore.setImageRes(R.drawable.device_tab_btn_more_nor,
				R.drawable.device_tab_btn_more_pre);
		mSet.setImageRes(R.drawable.device_tab_btn_setting_nor,
				R.drawable.device_tab_btn_setting_pre);

		changeTabColor(TAB_WHITE);
		initEvent();
	}

	/**
	 * The activity handles the clicks itself, and onClick tells the tabs apart by view id.
	 */
	private void initEvent() {
		this.mWhiteLight.setOnClickListener(this);
		this.mColorful.setOnClickListener(this);
		this.mMore.setOnClickListener(this);
		this.mSet.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each branch sets the checked look before swapping the fragment; any id other than the
		// four tabs is ignored.
		switch (v.getId()) {
		case R.id.cv_white_light:
			changeTabColor(TAB_WHITE);
			showTab(TAB_WHITE);
			break;
		case R.id.cv_colorful:
			changeTabColor(TAB_COLORFUL);
			showTab(TAB_COLORFUL);
			break;
		case R.id.cv_more:
			changeTabColor(TAB_MORE);
			showTab(TAB_MORE);
			break;
		case R.id.cv_set:
			changeTabColor(TAB_SET);
			showTab(TAB_SET);
			break;
		default:
			break;
		}
	}

	/**
	 * Maps a tab index to its fill method; an index outside 0 to 3 does nothing.
	 */
	private void showTab(int which) {
		switch (which) {
		case TAB_WHITE:
			fillWhiteFrag();
			break;
		case TAB_COLORFUL:
			fillColorfulFrag();
			break;
		case TAB_MORE:
			fillMoreFrag();
			break;
		case TAB_SET:
			fillSetFrag();
			break;
		}
	}

	/**
	 * A new fragment is made only if the field was cleared; otherwise the same instance is reused
	 * each time, and replace removes whatever fragment the container held.
	 */
	private void fillSetFrag() {
		if (mSetFragment == null) {
			mSetFragment = new LightNoxSetFragment();
		}
		manager.beginTransaction().replace(R.id.framelayout_noxset_container, mSetFragment)
				.commit();
	}

	private void fillMoreFrag() {
		if (mStreamerFragment == null) {
			mStreamerFragment = new StreamerFragment();
		}
		manager.beginTransaction().replace(R.id.framelayout_noxset_container, mStreamerFragment)
				.commit();
	}

	private void fillColorfulFrag() {
		if (mColorfulFragment == null) {
			mColorfulFragment = new Nox2ColorfulFragment();
		}
		manager.beginTransaction().replace(R.id.framelayout_noxset_container, mColorfulFragment)
				.commit();
	}

	private void fillWhiteFrag() {
		if (mWhiteFragment == null) {
			mWhiteFragment = new Nox2WhiteFragment();
		}
		manager.beginTransaction().replace(R.id.framelayout_noxset_container, mWhiteFragment)
				.commit();
	}

	/**
	 * One flag per tab, rebuilt on every changeTabColor call.
	 */
	private boolean[] checked = new boolean[4];

	/**
	 * Marks only the tab at pos as checked: for pos 2 the flags become false, false, true, false,
	 * and a pos outside 0 to 3 leaves all four unchecked.
	 */
	private void changeTabColor(int pos) {
		int i = 0;
		for (i = 0; i < checked.length; i++) {
			checked[i] = false;
			if (pos == i) {
				checked[i] = true;
			}
		}
		mWhite.setViewChecked(checked[0]);
		mColorful.setViewChecked(checked[1]);
		mMore.setViewChecked(checked[2]);
		mSet.setViewChecked(checked[3]);
	}

	@Override
	protected void onHttpCallback(int msgWhat, BaseBean responseData) {

	}

	/**
	 * Returns the light read from the intent in initUI, or null if none was passed.
	 */
	public NoxLight getNoxLight() {
		return noxLight;
	}

	/**
	 * Passes the given light straight to the manager, so initUI must have run first.
	 */
	public void openLight(NoxLight noxLight) {
		centerManager.lightOpen(noxLight);
	}

	public void closeLight(NoxLight noxLight) {
		centerManager.lightClose(noxLight);
	}

	public void setLight(NoxLight noxLight) {
		centerManager.lightBrightness(noxLight);
	}

}
