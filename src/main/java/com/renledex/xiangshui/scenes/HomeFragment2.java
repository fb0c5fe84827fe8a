/*
 * Home screen fragment that hosts a three-page ViewPager (album overview, sleep/player page, album
 * list) and forwards device events from the shared CentralManager to those child pages.
 * onCreateView finds views, builds the pages, obtains the manager and then either uses the
 * manager's current sleep-aid music or loads album data in the background. The album whose
 * selected status equals DEFAULT_ALBUM_STATUS becomes a default Music that is pushed back into the
 * manager. The device callback is registered in onResume and removed in onPause, and every event
 * is handled on the UI thread. A popup at the top of the window shows report and alarm tips.
 */
package com.renledex.xiangshui.scenes;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.scenes.activitys.NoxSaSleepAidSettingActivity;
import com.renledex.xiangshui.scenes.activitys.SleepAidSettingActivity;
import com.renledex.xiangshui.scenes.adapter.FragmentAdapter;
import com.renledex.xiangshui.scenes.bean.MusicAlbumBean;
import com.renledex.xiangshui.scenes.fragments.AlbumListFragment;
import com.renledex.xiangshui.scenes.fragments.SleepAlbumFragment;
import com.renledex.xiangshui.scenes.fragments.SleepFragment2;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Extends BaseFragment, which supplies mActivity, TAG, hideLoading and the onClick hook; initUI
 * must run before initData and onResume because both use mCentralManager and the child pages it
 * creates.
 */
public class HomeFragment2 extends BaseFragment {

    /**
     * Built in initUI and used by setDefaultItem, so setDefaultItem needs onCreateView to have run
     * first.
     */
    private FragmentAdapter adapter;

    private RadioButton rbTab1, rbTab2, rbTab3;
    private ImageView ivSleepAidSetting;
    /**
     * The three pages are added in initUI as index 0 album overview, 1 sleepFragment, 2 album
     * list; onPageSelected and setCurrentItem(1) depend on that order.
     */
    private SleepFragment2 sleepFragment;
    private SleepAlbumFragment sleepAlbumFragment;
    private AlbumListFragment albumListFragment;
    private ViewPager mVp;
    /**
     * Static and public, so it is readable without an instance; it is reassigned on every
     * onCreateView and stays null until the first one.
     */
    public static CentralManager mCentralManager;

    //选中专辑的状态值
    public static final int DEFAULT_ALBUM_STATUS = 1;
    /**
     * Current sleep-aid album; read from the manager in initData, rebuilt by setMusicConfigInfo,
     * and replaced or updated by the work-mode, seek and disconnect callbacks.
     */
    private Music music;
    /**
     * Filled by LoadMusicInfoTask.onPostExecute and read by setMusicConfigInfo, which returns
     * early while it is empty.
     */
    private List<SleepMusic> resultSleepMusics = new ArrayList<>();    //音乐列表
    /**
     * Album settings attached to music in setMusicConfigInfo; its id also becomes startedAlbumId.
     */
    private Music.MusicFromConfigAlbum albumConfig;

    /**
     * Static album records, cleared and refilled on each successful load and handed to the album
     * overview page again whenever page 0 is selected.
     */
    public static List<MusicAlbumBean.DataBean.RecordListBean> mRecordListBeanList = new ArrayList<>();   //音乐列表大分类(MusicAlbumBean解析返回的)
    public static int totalCount;  //总专辑数量
    /**
     * Stays -1 until setMusicConfigInfo copies an album id into it.
     */
    public static long startedAlbumId = -1;   //开始的专辑id


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout_* attributes from XML are not applied.
        View view = inflater.inflate(R.layout.fragment_home2, null);
        // Order matters: the listeners need the views, initData needs the manager and
        // sleepFragment from initUI.
        findView(view);
        initListener();
        initUI();
        initData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume sends the pager back to page 1 and re-initialises the sleep page, whichever
        // tab the user left open.
        setDefaultItem();   //默认选择第二个页面
        LogUtil.log(TAG + " onResume-----------net:" + NetUtils.isNetworkConnected(mActivity) + ",wifi:" + NetUtils.isWifiConnected(mActivity));
        // Paired with unRegistCallBack in onPause, so device events reach this fragment only while
        // it is resumed.
        mCentralManager.registCallBack(mCallback, ((BaseActivity) mActivity).TAG);
        // Only when no scene is running, the device is connected and a heart/breath device is
        // present does it ask the device for collect status.
        if (!GlobalInfo.getSceneStatus()) {
            if (mCentralManager.getConnectionState() == CONNECTION_STATE.CONNECTED && SceneUtils.hasHeartBreathDevice()) {
                mCentralManager.collectStatusGet();
            }
        }
    }

    /**
     * Does nothing while detached or while a tip is already showing, so it never replaces another
     * message.
     */
    public void showAlarmTipsIfNeed() {
        if (!isAdded() || isTipsPopShow()) return;
        LogUtil.log(TAG + " showAlarmTipsIfNeed alarmType:" + SceneUtils.getAlarmDeviceType(100) + ",phoneAlarmValid:" + GlobalInfo.isPhoneAlarmValid() +
                ",startAlarmShow:" + GlobalInfo.mNoStartAlarmShow);
        // Shows the restart-alarm tip only when no alarm device type is found (-1), the phone
        // alarm is not valid and GlobalInfo.mNoStartAlarmShow is still true; closing this tip with
        // its delete icon sets that flag to false, so later calls skip it.
        if (SceneUtils.getAlarmDeviceType(100) == -1 && !GlobalInfo.isPhoneAlarmValid() && GlobalInfo.mNoStartAlarmShow) {
            showReportTips(getString(R.string.alarm_restart_home), getResources().getColor(R.color.COLOR_7), null);
        }
    }

    /**
     * View ids come from R.layout.fragment_home2 and must exist there, or the casts and listener
     * setup fail.
     */
    private void findView(View view) {
        mVp = (ViewPager) view.findViewById(R.id.viewpage);
        rbTab1 = (RadioButton) view.findViewById(R.id.rb_tab1);
        rbTab2 = (RadioButton) view.findViewById(R.id.rb_tab2);
        rbTab3 = (RadioButton) view.findViewById(R.id.rb_tab3);
        ivSleepAidSetting = (ImageView) view.findViewById(R.id.iv_sleep_aid_setting);
    }

    private void initListener() {
        mVp.addOnPageChangeListener(onPageChangeListener);
        // Clicks go to this fragment's onClick, which handles only the settings icon.
        ivSleepAidSetting.setOnClickListener(this);
    }

    //UI初始化
    private void initUI() {
        // Scene id 100 is the same scene id used in all the SceneUtils lookups and the sceneStop
        // call in this class.
        mCentralManager = SceneUtils.getCenteralManager(mActivity, 100);

        FragmentManager supportFragmentManager = getChildFragmentManager();
        List<Fragment> mFragmentList = new ArrayList<>();
        sleepFragment = new SleepFragment2();
        sleepAlbumFragment = new SleepAlbumFragment();
        albumListFragment = new AlbumListFragment();
        mFragmentList.add(sleepAlbumFragment);
        mFragmentList.add(sleepFragment);
        mFragmentList.add(albumListFragment);
        adapter = new FragmentAdapter(supportFragmentManager, mFragmentList);
        // With three pages and a limit of 3, all pages stay attached, so callbacks can call into
        // any page even when it is off screen.
        mVp.setOffscreenPageLimit(3); //指定要缓存的fragment数
        mVp.setAdapter(adapter);
    }

    //数据初始化
    private void initData() {
        // Reuses music the manager already holds; the network load runs only when there is none or
        // its song list is empty.
        music = mCentralManager.getCurSleepAidAlbumMusic();
        LogUtil.e(TAG, "\u5f53\u524d\u97f3\u4e50\uff1a" + music);
        if (music == null || music.sleepMusicList.size() == 0) {
            new LoadMusicInfoTask().execute();  //请求音乐的数据
        } else {
            // Music already exists, so the sleep page can draw at once without waiting for album
            // data.
            sleepFragment.initUI();
        }
    }

    /**
     * Shows a failure tip whose tap opens a web page explaining the missing report, with the page
     * key chosen by monitor device type.
     */
    public void createReportFail() {
        showReportTips(getString(R.string.sleep_report_fail), getResources().getColor(R.color.COLOR_7), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideReportTips();
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                short deviceType = SceneUtils.getMonitorDeviceType(100);
                // Branches by monitor type: for example type 22 gives key "restonz4_no_report",
                // while -1 and mattress types both give "app_no_report"; any type not matched adds
                // no extra_url.
                if (deviceType == 1 || deviceType == 9) {
                    intent.putExtra("extra_url", SleepUtil.getDescUrl("reston_no_report"));
                } else if (deviceType == 22) {
                    intent.putExtra("extra_url", SleepUtil.getDescUrl("restonz4_no_report"));
                } else if (deviceType == 10) {
                    intent.putExtra("extra_url", SleepUtil.getDescUrl("sleepdot_no_report"));
                } else if (deviceType == 16 || deviceType == 17) {
                    intent.putExtra("extra_url", SleepUtil.getDescUrl("sleepdot2_no_report"));
                } else if (deviceType == -1) {
                    intent.putExtra("extra_url", SleepUtil.getDescUrl("app_no_report"));
                } else if (DeviceType.isMattress(deviceType)) {
                    intent.putExtra("extra_url", SleepUtil.getDescUrl("app_no_report"));
                }
                intent.putExtra("extra_need_host", false);
                intent.putExtra("extra_describe_url", true);
                startActivity(intent);
            }
        });
    }

    private PopupWindow reportTipsPop;

    /**
     * Replaces any tip on screen with a full-width popup shown at the top, pushed down by the
     * status bar height; a tap on the body is forwarded to listener when one is given.
     */
    public void showReportTips(final String tips, int color, final View.OnClickListener listener) {
        // A detached fragment cannot read its activity window or resources, so the call is
        // dropped.
        if (!isAdded()) return;
        hideReportTips();
        View popView = LayoutInflater.from(mActivity).inflate(R.layout.pop_report_tips, null);
        popView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        TextView tvTips = (TextView) popView.findViewById(R.id.tv_tips);
        tvTips.setText(tips);
        tvTips.setTextColor(color);
        ImageView ivDelete = (ImageView) popView.findViewById(R.id.iv_delete);
        reportTipsPop = new PopupWindow(popView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Not focusable and not dismissed by outside touches, so the screen behind stays usable
        // and only the delete icon or hideReportTips closes it.
        reportTipsPop.setFocusable(false);
        reportTipsPop.setOutsideTouchable(false);
        reportTipsPop.setBackgroundDrawable(new BitmapDrawable());
        int height = SleepUtil.getStatusBarHeight(mActivity);
        View contentView = mActivity.getWindow().getDecorView();
        reportTipsPop.showAtLocation(contentView, Gravity.TOP, 0, height);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alarm tip is recognised by its text, so closing it sets mNoStartAlarmShow to
                // false and showAlarmTipsIfNeed stops showing it; other tips just close.
                if (tips.equals(getString(R.string.alarm_restart_home))) {
                    GlobalInfo.mNoStartAlarmShow = false;
                }
                hideReportTips();
            }
        });
    }

    private boolean isTipsPopShow() {
        return reportTipsPop != null && reportTipsPop.isShowing();
    }

    private void hideReportTips() {
        if (isTipsPopShow()) reportTipsPop.dismiss();
    }

    /**
     * Single listener for device events; each method returns at once when the fragment is detached
     * and otherwise posts its work to the UI thread, because it touches views and child pages.
     */
    private BaseCallback mCallback = new BaseCallback() {

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            if (!isAdded()) return;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (callbackData.getType()) {
                        case 7:
                            // Only the first real-time sample is used; a null or empty list
                            // changes nothing.
                            ArrayList<RealTimeBean> data = (ArrayList<RealTimeBean>) callbackData.getResult();
                            int realTimeSize = data == null ? 0 : data.size();
                            if (realTimeSize > 0) {
                                RealTimeBean realTimeBean = (RealTimeBean) data.get(0);
                                // A sample whose status is not 1 and whose heart and breath rates
                                // are both zero is shown with status 5; for example status 0 with
                                // rates 0/0 becomes 5, while status 1 with rates 0/0 stays 1.
                                if (realTimeBean.getStatus() != 1 && (realTimeBean.getBreathRate() == 0 && realTimeBean.getHeartRate() == 0)) {
                                    realTimeBean.setStatus((byte) 5);
                                }
                                sleepFragment.initHeartBreathView(realTimeBean);
                            }
                            break;
                        case 6003:
                            sleepFragment.sceneStopResult(callbackData);
                            refreshFragment();
                            break;
                        case 10013:
                            LogUtil.log(TAG + " download history isLoading:" + mActivity.isLoadingDialogShowing() + ",cd:" + callbackData);
                            // The result is read as an int: -1 shows the failure tip, 0 shows the
                            // too-short tip, and any other value reopens MainActivity on tab 2
                            // with CLEAR_TOP; the loading view is hidden in all three cases.
                            int reportStatus = (int) callbackData.getResult();
                            if (reportStatus == -1) {
                                createReportFail();
                            } else if (reportStatus == 0) {
                                String tips = getString(R.string.monitor_too_short_content);
                                showReportTips(tips, getResources().getColor(R.color.COLOR_7), null);
                            } else {
                                Intent intent = new Intent(mActivity, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("tab", 2);
                                startActivity4I(intent);
                            }
                            hideLoading();
                            break;
                        case 1025:
                            if (callbackData.isSuccess()) {
                                sleepFragment.initUI();
                            }
                            break;
                        case 9004:
                            SleepMusic music = (SleepMusic) callbackData.getResult();
                            // A load progress of 100 and the error values -1 and -2 are all reset
                            // to 0, and only the errors show a tip; other values are left as they
                            // are, and the album list redraws in every case.
                            if (music.loadProgress == 100) {
                                music.loadProgress = 0;
                            } else if (music.loadProgress == -2 || music.loadProgress == -1) {
                                DialogUtil.showTips(mActivity, R.string.nox_music_load_error);
                                music.loadProgress = 0;
                            }
                            albumListFragment.notifyViewChange();
                            break;
                        case 65:
                        case 10008:  //工作模式
                            // Acts only on a successful NoxWorkMode result while a Nox is bound;
                            // the two event types share this branch.
                            if (callbackData.isSuccess() && callbackData.getResult() instanceof NoxWorkMode && SceneUtils.hasNox()) {
                                LogUtil.log(TAG + " workmode startSceneFromNox:" + GlobalInfo.isStartSleepFromNox);
                                // When sleep was started from the Nox, music is re-read from the
                                // manager and marked open (flag 1); with an empty song list the
                                // player background is loaded, except on a Nox2W when the music
                                // was started from the phone.
                                if (GlobalInfo.isStartSleepFromNox) {
                                    HomeFragment2.this.music = mCentralManager.getCurSleepAidAlbumMusic();
                                    if (HomeFragment2.this.music != null) HomeFragment2.this.music.musicOpenFlag = 1;
                                    if (HomeFragment2.this.music != null && HomeFragment2.this.music.sleepMusicList.size() == 0) {
                                        if (SceneUtils.hasNox2W()) {
                                            if (!GlobalInfo.isNox2WStartMusicFromPhone) {
                                                sleepFragment.loadPlayerPageBg();
                                            }
                                        } else {
                                            sleepFragment.loadPlayerPageBg();
                                        }
                                    }
                                }
                                refreshFragment();   //更新播放UI
                            }
                            break;
                        case 9001:
                            LogUtil.e(TAG, "\u97f3\u4e50\u64ad\u653e\u5237\u65b0\u89c6\u56fe");
                            refreshFragment();   //更新播放UI
                            break;
                        case 9002:
                        case 9005:
                            LogUtil.e(TAG, "\u97f3\u4e50\u505c\u6b62\uff0c\u5237\u65b0UI");
                            refreshFragment();
                            break;
                        case 9010:
                            if (callbackData.isSuccess()) {
                                Nox2Packet.MusicPlayStateRsp rsp = (Nox2Packet.MusicPlayStateRsp) callbackData.getResult();
                                // Copies the device's playback position into the local music so
                                // the player page can show it; nothing changes when either side is
                                // null.
                                if (rsp.music != null && HomeFragment2.this.music != null) {
                                    HomeFragment2.this.music.seek = rsp.music.seek;
                                }
                            }
                            break;

                        case 10002:
                            if (callbackData.isSuccess()) {
                                if (SceneUtils.hasHeartBreathDevice()) {
                                    sleepFragment.initUI();
                                }
                            }
                            break;
                    }
                }
            });
        }

        @Override
        public void onStateChange(final IDeviceManager manager, String scene, final CONNECTION_STATE state) {
            if (!isAdded()) return;
            LogUtil.log(TAG + " onStateChange state:" + state + ",manager:" + manager);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On connect, any start or stop that was waiting for the connection is run
                    // now, and each flag is cleared first so the request runs only once.
                    if (state == CONNECTION_STATE.CONNECTED) {
                        hideLoading();
                        if (SceneUtils.hasHeartBreathDevice()) { //连接设备看有没有呼吸设备
                            sleepFragment.initUI();
                        }
                        if (SceneUtils.hasNox()) {   //有nox才去获取工作模式
                            // The reply to this request comes back through onDataCallback.
                            mCentralManager.workModeGet();  //获取工作模式
                        }
                        if (sleepFragment.isConnectedStartScene()) {
                            sleepFragment.setConnectedStartScene(false);
                            sleepFragment.doStartSleep();
                        }
                        if (sleepFragment.isConnectedStopScene()) {
                            sleepFragment.setConnectedStopScene(false);
                            // The stop is posted 500 ms later on the pager's message queue rather
                            // than sent at the moment of connecting.
                            mVp.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mCentralManager.sceneStop(100);
                                }
                            }, 500);
                        }
                    } else if (state == CONNECTION_STATE.DISCONNECT) {
                        hideLoading();
                        short deviceType = SceneUtils.getSleepHelpDeviceType(100);
                        short deviceType2 = SceneUtils.getMonitorDeviceType(100);
                        // The error dialog uses the sleep-help device type when it is a Nox, and
                        // otherwise the monitor type; for example a non-Nox sleep-help type with
                        // monitor type 22 reports 22.
                        short type = DeviceType.isNox(deviceType) ? deviceType : deviceType2;  //判断贴片与助眠音乐设备是同一个还是不同
                        // A Nox manager disconnect clears the music loading flag and, on Nox1 or
                        // Nox2W, reinitialises the sleep page when a monitor device is present
                        // (type not -1); other managers only redraw when a heart/breath device
                        // exists.
                        if (manager instanceof INoxManager) {
                            if (SceneUtils.hasNox()) {
                                if (music != null && music.isLoading) {
                                    music.isLoading = false;
                                }
                                if (SceneUtils.hasNox1() || SceneUtils.hasNox2W()) {  //是nox1 或者 nox2W
                                    if (deviceType2 != -1) {//有检测设备，需要刷新UI
                                        sleepFragment.initUI(); //初始化心率，呼吸率视图
                                    }
                                }
                            }
                        } else {
                            if (SceneUtils.hasHeartBreathDevice()) {
                                sleepFragment.notifyViewChange();
                            }
                        }

                        // A start that was waiting for the connection fails with a dialog; a
                        // pending stop fails the same way, except that sleep-help type 11 is
                        // treated as a stop result with status 0 passed to sceneStopResult.
                        if (sleepFragment.isConnectedStartScene()) {
                            sleepFragment.setConnectedStartScene(false);
                            DialogUtil.showConnectFailDialg(type, mActivity);
                        } else if (sleepFragment.isConnectedStopScene()) {
                            sleepFragment.setConnectedStopScene(false);
                            if (deviceType == 11) {
                                CallbackData cd = new CallbackData();
                                cd.setStatus(0);
                                sleepFragment.sceneStopResult(cd);
                            } else {
                                hideLoading();
                                DialogUtil.showConnectFailDialg(type, mActivity);
                            }
                        }
                    }
                }
            });
        }
    };


    /**
     * Called on every resume; it refreshes the adapter, selects the sleep page (index 1) and
     * reinitialises it.
     */
    public void setDefaultItem() {
        LogUtil.e(TAG, "\u9009\u4e2d\u9ed8\u8ba4\u7684Viewpager\u9875\u9762");
        adapter.notifyDataSetChanged();
        mVp.setCurrentItem(1);
        initSceneStatusView();  //开始睡眠，睡眠时与未连接睡眠时的视图变换
    }


    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                sleepAlbumFragment.initData(mRecordListBeanList);
                rbTab1.setChecked(true);
            } else if (position == 1) {
                rbTab2.setChecked(true);
            } else if (position == 2) {
                albumListFragment.notifyViewChange();
                rbTab3.setChecked(true);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    //从网络中解析到的数据,设置简单的一些音乐信息
    private void setMusicConfigInfo(MusicAlbumBean.DataBean.RecordListBean data) {
        if (resultSleepMusics.size() == 0) {
            return;
        }
        if (music != null && music.sleepMusicList.size() != 0) {
            if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {//音乐不为null，并且是专辑
                albumConfig = (Music.MusicFromConfigAlbum) music.musicFromConfig;
                LogUtil.e(TAG, "===\u97f3\u4e50\u4e0d\u4e3anull\u4e13\u8f91\u914d\u7f6ealbumConfig==\uff1a" + albumConfig + "music.sleepMusicList:" + music.sleepMusicList);
            }
        } else {  //音乐为null，则设置默认的专辑
            music = new Music();
            albumConfig = new Music.MusicFromConfigAlbum();   //创建MusicFromConfigAlbum对象
            music.albumName = data.getAlbumName();
            // Volume comes from shared preferences with a default of 6 and is narrowed to a byte.
            music.voloume = (byte) SPUtils.get("sp_key_sleephelper_volume", 6).intValue();   //音量
            music.isSleepaceMusic = true;
            music.musicFrom = Music.MusicFrom.LOCAL;   //当前音乐来源
            music.musicOpenFlag = 0;
            music.albumImgUrl = data.getPlayPic();   //专辑的图片url
            albumConfig.list = new ArrayList<>(); //专辑列表
            // Each song is added both as a LOCAL single entry by id in albumConfig.list and as a
            // SleepMusic in sleepMusicList, so the two lists keep the same order.
            for (SleepMusic sleepMusic : resultSleepMusics) {
                Music.MusicFromConfigSleepaceSingle.MusicFromConfigSleepaceSingleType local = Music.MusicFromConfigSleepaceSingle.MusicFromConfigSleepaceSingleType.LOCAL;  //本地音乐
                //新建一个音乐信息对象
                Music.MusicFromConfigSleepaceSingle configSingle = new Music.MusicFromConfigSleepaceSingle(local, sleepMusic.id);

                albumConfig.list.add(configSingle);
                music.sleepMusicList.add(sleepMusic);  //将一个个的音乐信息添加进列表中
            }
            // The loop preference picks SEQUENCE when true and SINGLE when false (the default),
            // and playback starts at the first song of the list.
            if (SPUtils.getWithUserId("sp_key_sleepaid_music_is_loop", false)) {  //是否循环
                albumConfig.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SEQUENCE;  //顺序播放
            } else {
                albumConfig.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE;   //单曲播放
            }
            albumConfig.setCurMusicId(music.sleepMusicList.get(0).id);    //当前正在播放的音乐id
            // The album id arrives as a string and is converted only when it is not empty;
            // otherwise albumConfig.id keeps its default.
            if (!TextUtils.isEmpty(data.getAlbumId())) {    //是有设置专辑id
                albumConfig.id = Integer.valueOf(data.getAlbumId());
            }
            LogUtil.e(TAG, "\u97f3\u4e50\u4e3anull\uff0c\u8bbe\u7f6e\u9ed8\u8ba4\u7684\u4e13\u8f91\u4fe1\u606f\uff1a" + albumConfig + "music:" + music);
        }
        // Whether the music was kept or built, the album config is attached, sent to the device
        // manager and stored as the current sleep-aid music.
        music.musicFromConfig = albumConfig; //音乐配置信息,专辑配置信息
        mCentralManager.musicListSet(music);   //音乐配置信息
        startedAlbumId = albumConfig.id;   //开始的专辑id
        // The default album is saved per sleep-help device type and per user; for example type 23
        // writes key "key_default_album_23".
        SPUtils.saveWithUserId("key_default_album_" + (int) SceneUtils.getSleepHelpDeviceType(100), albumConfig.id);
        mCentralManager.setCurSleepAidAlbumMusic(music);   //将音乐配置保存至CentralManager中
    }

    //加载音乐列表数据
    private class LoadMusicInfoTask extends AsyncTask<Void, Void, MusicAlbumBean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MusicAlbumBean doInBackground(Void... params) {
            try {
                short deviceType = SceneUtils.getSleepHelpDeviceType(100);   //助眠设备的类型
                HashMap<String, Object> paramMap = new HashMap<>();
                // Asks for records 0 to 19 (at most 20 albums) of scene 100 for the current
                // sleep-help device type.
                paramMap.put("top", 0);
                paramMap.put("deviceType", SceneUtils.getSleepHelpDeviceType(100));   //设备类型
                paramMap.put("sceneId", 100);   //睡眠场景id
                paramMap.put("startNum", 0);
                paramMap.put("endNum", 19);

                String config = NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_SCENE_MUSIC_ALBUM, paramMap, true);
                LogUtil.e(TAG, "config:" + config);
                // A null reply falls back to the JSON last cached for this device type and user;
                // an empty result from both ends with null.
                if (config == null) {  //请求不到,获取之前的缓存
                    config = SPUtils.getWithUserId("key_scene_music_" + (int) deviceType, "");
                    LogUtil.e(TAG, "\u83b7\u53d6\u7f13\u5b58\u97f3\u4e50\u4e13\u8f91\u4fe1\u606f\uff1a" + config);
                }
                if (!TextUtils.isEmpty(config)) {
                    // Any non-empty JSON, fetched or cached, is written back to the cache before
                    // it is parsed.
                    SPUtils.saveWithUserId("key_scene_music_" + (int) deviceType, config);  //将音乐专辑信息保存至SP，key值根据不同设备类型区分
                    LogUtil.e(TAG, "\u6253\u5370sp\u7684\u97f3\u4e50\u4fe1\u606f:" + SPUtils.getWithUserId("key_scene_music_" + (int) deviceType, ""));
                    return new Gson().fromJson(config, MusicAlbumBean.class);
                }
            } catch (Exception e) {
                LogUtil.e("TAG", "gson error");
            }
            return null;
        }

        @Override
        protected void onPostExecute(MusicAlbumBean data) {
            super.onPostExecute(data);
            // With no data the screen keeps its current state; the lists are cleared only after a
            // valid response.
            if (data == null || data.getData() == null) {
                return;
            }
            totalCount = data.getData().getRecordCount();   //总数
            mRecordListBeanList.clear();
            resultSleepMusics.clear();  //清空数据
            // A null or empty record list leaves both lists empty and never calls
            // setMusicConfigInfo.
            List<MusicAlbumBean.DataBean.RecordListBean> recordListBeanList = data.getData().getRecordList();   //列表
            if (recordListBeanList != null) {   //列表不为null
                if (recordListBeanList.size() > 0) {
                    mRecordListBeanList.addAll(recordListBeanList);
                    sleepAlbumFragment.initData(mRecordListBeanList);   //"首页"专辑数据初始化
                    LogUtil.e(TAG, "====recordListBeanList.size()==:" + recordListBeanList.size());
                    // resultSleepMusics is cleared once before this loop, so each album with
                    // status DEFAULT_ALBUM_STATUS appends its songs; after the first such album
                    // music has songs, so later calls keep it.
                    for (int i = 0; i < recordListBeanList.size(); i++) {  //专辑大分类列表
                        if (recordListBeanList.get(i) != null && recordListBeanList.get(i).getSelectedAlbumStatus() == DEFAULT_ALBUM_STATUS) {  //是"已添加至音乐库"
                            List<MusicAlbumBean.DataBean.RecordListBean.LocalMusicBean> list = recordListBeanList.get(i).getLocalMusic();   //音乐列表
                            if (list != null && list.size() > 0) {
                                for (int j = 0; j < list.size(); j++) {  //同一个专辑下的各音乐
                                    SleepMusic sleepMusic = new SleepMusic();    //音乐
                                    sleepMusic.id = list.get(j).getSeqid();
                                    sleepMusic.name = list.get(j).getName();   //音乐名称
                                    sleepMusic.fileUrl = list.get(j).getFilePath();   //音乐文件路径
                                    sleepMusic.size = list.get(j).getSize();   //文件大小
                                    // crc32 and isInit are narrowed to short when they are copied
                                    // into SleepMusic.
                                    sleepMusic.crc32 = (short) list.get(j).getCrc32();   //循环冗余码, CRC标识
                                    sleepMusic.isInit = (short) list.get(j).getIsInit();   //是否为初始化
                                    sleepMusic.musicDescribe = list.get(j).getMusicDescribe();   //音乐描述
                                    sleepMusic.duration = list.get(j).getDuration();   //音乐时间长度
                                    resultSleepMusics.add(sleepMusic);    //将信息全部添加进去
                                }
                            }
                            setMusicConfigInfo(recordListBeanList.get(i));  //设置音乐配置信息
                            refreshFragment();   //初始化各个音乐模块的UI视图
                        }
                    }
                }
            }
        }
    }


    /**
     * Redraws the sleep page and the album list; each step checks that the page is still attached.
     */
    public void refreshFragment() {
        if (!isAdded()) return;
        refreshSleepFragment();
        refreshAlbumListFragment();
    }

    //二级页面,播放音乐界面
    public void refreshSleepFragment() {
        // Guards against calls before initUI or after detach, when the child page cannot redraw.
        if (!isAdded() || sleepFragment == null || !sleepFragment.isAdded()) return;
        sleepFragment.notifyViewChange();
    }

    public void refreshAlbumListFragment() {
        if (!isAdded() || albumListFragment == null || !albumListFragment.isAdded()) return;
        albumListFragment.notifyViewChange();
    }


    //内页sleepFragment开始睡眠时，从开始睡眠到走进呼吸界面时，仪仪UI界面
    public void initSceneStatusView() {
        // The same guard as refreshSleepFragment; it re-runs sleepFragment.initUI so the page
        // matches whether a sleep scene is running.
        if (!isAdded() || sleepFragment == null || !sleepFragment.isAdded()) return;
        sleepFragment.initUI();  //内页UI视图初始化
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops device events while paused and closes any tip, because the popup belongs to the
        // activity window.
        mCentralManager.unRegistCallBack(mCallback);
        hideReportTips();
        LogUtil.log(TAG + " onPause-----------------");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Clears the framework Fragment's private child-manager field through reflection after
            // destroy; a missing field or access failure is rethrown as RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first; the settings icon then opens the Nox settings screen for
        // sleep-help types 23 and 24 and the general sleep-aid settings for every other type, both
        // with extra_light_type 1.
        super.onClick(v);
        if (v == ivSleepAidSetting) {  //右上角setting
            short deviceType = SceneUtils.getSleepHelpDeviceType(100);   //获取设备类型
            if (deviceType == 24 || deviceType == 23) {  //进入nox设置界面
                Intent intent = new Intent(mActivity, NoxSaSleepAidSettingActivity.class);
                intent.putExtra("extra_light_type", 1);
                startActivity(intent);
            } else {  //其它，进入普通设置界面
                Intent intent = new Intent(mActivity, SleepAidSettingActivity.class);
                intent.putExtra("extra_light_type", 1);
                startActivity(intent);
            }
        }
    }
}
