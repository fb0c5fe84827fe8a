/*
 * Hosts the sleep-aid screen: a two-page pager with SleepFragment at index 0 and AlbumListFragment
 * at index 1, both driven by the Music object that the CentralManager reports as the current
 * sleep-aid album. Tracks of that album are fetched in pages on a worker thread, cached in SPUtils
 * by album id, and handed back through mHandler, which appends them, rebuilds the per-track play
 * list inside the album config and, when isInitLoadMusic is set, pushes the list to the device.
 * Device events reach the screen through mCallback, registered in onResume and removed in onPause,
 * and through a broadcast receiver registered in init and removed in onDestroy. Both move their
 * work onto the UI thread and then refresh the fragments. The static startSleepResponse flag is
 * shared by every instance and is set back to true whenever an instance is destroyed.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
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
import com.renledex.xiangshui.devicemanager.manager.RestonManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.fragments.AlbumListFragment;
import com.renledex.xiangshui.scenes.fragments.SleepFragment;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.view.MyViewPager;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.ImageUtil;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SleepActivity extends BaseActivity  {

    /**
     * Intent extra read in initIntent; when the caller leaves it out, channelId becomes -1.
     */
    public static final String KEY_CHNNEL_ID = "channelId";

    /**
     * Intent extra read into isStartSleep; when the caller leaves it out, the value is false.
     */
    public static final String KEY_START_SLEEP = "keyStartSleep";

    /**
     * Message code handled by mHandler: getSleepaceList posts it with the fetched track list as
     * obj, and initUI sends it with no obj to rerun the same path over a list that is already
     * filled.
     */
    private static final int WHAT_MUSIC_LOADED = 1000;

    private ImageView ivBackground;

    private int channelId;  // 当前通道Id

    private FragAdapter adapter;

    private SleepFragment sleepFragment;

    private AlbumListFragment albumFragment;

    private MyViewPager viewPager;

    private ImageView ivBack;

    private RadioButton rbTab1;

    private RadioButton rbTab2;

    private CentralManager centralManager;

    private Music music;

    /**
     * Track request size; initMusic resets it to 20 on every call and may enlarge it, and
     * getSleepaceList compares the returned count against this field, not against its own
     * arguments.
     */
    private int pageSize;

    /**
     * When true, the load handler sends the track list to the device through musicListSet;
     * initMusic sets it true only when the current position lies past the loaded tracks, and false
     * when it only fetches the next page.
     */
    private boolean isInitLoadMusic;

    /**
     * Filled from KEY_START_SLEEP; on a Nox2W setup a true value stops the load handler from
     * pushing the list to the device.
     */
    private boolean isStartSleep;

    /**
     * Static, so every instance shares it and it outlives any one activity; the 6000 callback sets
     * it true, and onDestroy sets it true again.
     */
    private static boolean startSleepResponse = true;  // 是否开始当前的场景启动

    public static void setStartSleepResponse(boolean startSleepResponse) {
        SleepActivity.startSleepResponse = startSleepResponse;
    }

    public static boolean isStartSleepResponse() {
        return startSleepResponse;
    }

    /**
     * Set from outside; the success branch of the 6000 callback reads it once, clears it, and then
     * reloads the album music, the background and the track list.
     */
    private boolean needResetMusicList = false; // 是否需要刷新界面

    public void setNeedResetMusicList(boolean needResetMusicList) {
        this.needResetMusicList = needResetMusicList;
    }

    public boolean isNeedResetMusicList() {
        return needResetMusicList;
    }

    /**
     * 本地音乐数据加载成功
     */
    private Handler mHandler = new Handler(){
        // Built with the no-argument constructor while the activity is constructed, so it delivers
        // on that thread; the worker thread in getSleepaceList uses it to return results to the
        // UI.
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == WHAT_MUSIC_LOADED){
                // The loading dialog is hidden for both first loads and next-page loads, before
                // the list is touched.
                hideLoading();

                // obj is null when initUI sends the empty message; then no tracks are appended and
                // only the existing list is processed again.
                if (msg.obj != null){
                    @SuppressWarnings("unchecked")
                    ArrayList<SleepMusic> sleepaceList = (ArrayList<SleepMusic>) msg.obj;
                    music.sleepMusicList.addAll(sleepaceList);
                }

                Music.MusicFromConfigAlbum musicFromConfig = (Music.MusicFromConfigAlbum)music.musicFromConfig;
                // Forces SINGLE play mode on every load, replacing whatever mode the manager's
                // config held.
                musicFromConfig.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE;

                // Stores the album id under a fixed key, as a long, each time a load arrives.
                SPUtils.save("sp_key_sleepaid_music_last_albumid",(long) music.musicFromConfig.id);

                // json 数据转换成实体类  &&& 转换成协议数据
                if (music.musicFrom == Music.MusicFrom.CUSTOMIZED_LOCAL){
                    // For CUSTOMIZED_LOCAL the customized list is rebuilt from the whole track
                    // list on every load, one entry per track id in list order.
                    LogUtil.e(TAG,"设置新渠道音乐列表");
                    musicFromConfig.customizedAlbumSingleTypeList = new ArrayList<>();
                    for (SleepMusic musicItem : music.sleepMusicList) {
                        Music.MusicFromConfigCustomizedAlbumSingle single = new Music.MusicFromConfigCustomizedAlbumSingle(musicItem.id);
                        musicFromConfig.customizedAlbumSingleTypeList.add(single);
                    }
                } else if(musicFromConfig.list == null
                        || musicFromConfig.list.size() !=  music.sleepMusicList.size()) {
                    // Otherwise the single list is rebuilt only when it is missing or its length
                    // differs; e.g. 20 entries and 40 tracks after a second page gives a rebuild
                    // of 40 LOCAL entries, while equal lengths keep the old list.
                    LogUtil.e(TAG,"设置 single list");
                    musicFromConfig.list = new ArrayList<>();
                    for (SleepMusic musicItem : music.sleepMusicList) {
                        Music.MusicFromConfigSleepaceSingle single = new Music.MusicFromConfigSleepaceSingle(Music.MusicFromConfigSleepaceSingle.MusicFromConfigSleepaceSingleType.LOCAL,musicItem.id);
                        musicFromConfig.list.add(single);
                    }
                }

                // 刷新音乐页面和底部播放view
                if(isInitLoadMusic) {
                    // With a Nox2W present the list is pushed only when isStartSleep is false;
                    // without one it is pushed whenever isInitLoadMusic is true.
                    if (SceneUtils.hasNox2W()){
                        if (!isStartSleep){
                            centralManager.musicListSet(music);  // 设置播放列表
                        }
                    }else {
                        centralManager.musicListSet(music);  // 设置播放列表
                    }
                }
                // 更新底部播放view
                sleepFragment.notifyViewChange();
                // 更新音乐列表
                albumFragment.notifyViewChange();
            }
        }
    };

    /** viewPage滑动 */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {
            // Any scroll event turns paging back on for the MyViewPager.
            viewPager.setPagingEnabled(true);
        }

        @Override
        public void onPageSelected(int position) {
            viewPager.setPagingEnabled(true);
            // Page indexes follow the fragment order built in initUI, so the radio buttons track
            // swipes; only selecting the album page refreshes its list.
            if(position == 0) {
                rbTab1.setChecked(true);
            } else {
                rbTab2.setChecked(true);
                LogUtil.logTemp(TAG + "View pager滑动，刷新专辑列表视图，设置数据");
                albumFragment.notifyViewChange();  // 更新列表
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {}
    };

    @Override
    public void init(Bundle savedInstanceState) {
        // The layout must be set before findView looks up views; initListener registers the
        // receiver before initUI creates the fragments, which is why the receiver checks for null
        // fragments.
        setContentView(R.layout.activity_sleep);
        findView();
        initIntent();
        initListener();
        initUI(savedInstanceState);
        // The Nox status check runs only on a fresh start, not when the activity is rebuilt from
        // saved state.
        if(savedInstanceState == null)
            SceneUtils.checkNoxStatus(this,null,true);  // 检查是否有异常
    }

    private void findView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        rbTab1 = (RadioButton) findViewById(R.id.rb_tab1);
        rbTab2 = (RadioButton) findViewById(R.id.rb_tab2);
        viewPager = (MyViewPager) findViewById(R.id.viewpage);
        ivBackground = (ImageView)findViewById(R.id.iv_background);
    }

    private void initIntent() {
        // -1 when the extra is absent.
        channelId = getIntent().getIntExtra(KEY_CHNNEL_ID, -1);
        isStartSleep = getIntent().getBooleanExtra(KEY_START_SLEEP, false);
    }

    private void initListener(){
        // The activity itself is the click listener; onClick reacts only to ivBack.
        ivBack.setOnClickListener(this);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        // One receiver serves all three actions; onReceive tells them apart by action string.
        IntentFilter intentFilter = new IntentFilter("action_brocast_sevice_scene_stop");
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction("brocast_ximalaya_music_update");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, intentFilter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is registered only while the activity is in the foreground; onPause removes
        // it, so device events while paused never reach mCallback.
        centralManager.registCallBack(mCallback, TAG);  // 注册监听
        LogUtil.log(TAG + " onResume centralManager:" + centralManager + ",sceneStatus:" + GlobalInfo.getSceneStatus());
        // Each resume starts a connect when the state is not CONNECTED; the outcome comes back
        // through onStateChange.
        if (centralManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
            centralManager.connectDevice();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume.
        centralManager.unRegistCallBack(mCallback); // 取消注册监听
    }

    /**
     * 初始化UI
     */
    private void initUI(Bundle savedInstanceState) {
        // Cleared first so that only the branches below can turn list pushing on.
        isInitLoadMusic = false;
        // The 100 passed here is the same value later sent as sceneId in getSleepaceList.
        centralManager = SceneUtils.getCenteralManager(this, 100);
        // music may be null; then no background is loaded and no tracks are requested.
        music = centralManager.getCurSleepAidAlbumMusic();
        if (music != null){
            music.musicType = Music.MusicType.SLEEP_HELPER;
        }

        loadPlayerPageBg();

        FragmentManager fragmentManager = getFragmentManager();
        List<Fragment> fragments = new ArrayList<Fragment>();

        sleepFragment = new SleepFragment();
        albumFragment = new AlbumListFragment();
        fragments.add(sleepFragment);
        fragments.add(albumFragment);
        // Index 0 is sleepFragment and index 1 is albumFragment, the order onPageSelected relies
        // on.
        adapter = new FragAdapter(fragmentManager, fragments);

        viewPager.setAdapter(adapter);
        if (music != null){
            // Empty list: initMusic fetches from the network; filled list with nothing playing:
            // the handler path reruns with isInitLoadMusic true so the list is sent to the device
            // again; filled list while playing: nothing is sent.
            if(music.sleepMusicList.size() == 0){
                initMusic();
            }else{
                if(!centralManager.musicIsPlaying(null)) {
                    isInitLoadMusic = true;
                    mHandler.sendEmptyMessage(WHAT_MUSIC_LOADED);
                }
            }
        }
    }

    private void loadPlayerPageBg(){
        // Runs only with a non-empty album image URL; otherwise the background from the layout
        // stays.
        if (music != null && !TextUtils.isEmpty(music.albumImgUrl)) {
            // 加载网络图片
            ImageLoader.getInstance().loadImage(music.albumImgUrl, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String s, View arg1) {
                }

                @Override
                public void onLoadingFailed(String s, View arg1, FailReason arg2) {
                    // The null check matters because onDestroy nulls ivBackground and the image
                    // load can finish after that.
                    if(ivBackground!=null)
                        ivBackground.setImageResource(R.drawable.index_pic_music_play_bg);
                }

                @Override
                public void onLoadingComplete(String s, View arg1, Bitmap bitmap) {
                    /**
                     * 加载成功，直接设置背景
                     */
                    LogUtil.logE(TAG + "  加载背景图成功");
                    // Skipped when the activity is no longer alive; otherwise System.gc is called
                    // before the bitmap is blurred with 25 passed to blurBitmap.
                    if(ivBackground != null && ActivityUtil.isActivityAlive(mContext) ) {
                        System.gc();
                        ivBackground.setImageBitmap(ImageUtil.blurBitmap(mContext, bitmap, 25));
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View arg1) {
                }
            });
        }
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * 初始化音乐列表，控制每次加载多少个
     */
    public void initMusic() {
        // Reset on every call so a size enlarged by an earlier call does not carry over.
        pageSize = 20;  // 默认20条记录
        // Only album configs load tracks; any other config type makes this method do nothing.
        if (music != null && music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            Music.MusicFromConfigAlbum musicFromConfig = (Music.MusicFromConfigAlbum) music.musicFromConfig;

            int curListSize = music.sleepMusicList.size();
            // Position past the loaded tracks: e.g. curPosition 45 with 0 tracks gives currentPage
            // 45 / 20 = 2.
            if (musicFromConfig.curPosition >= curListSize) {
                isInitLoadMusic = true;
                int currentPage = musicFromConfig.curPosition / pageSize;
                // Enlarges the request to reach the current page's end; in the example 3 * 20 - 0
                // = 60 > 20, so pageSize becomes 60 and getMusic(2, 60) runs.
                if ((currentPage + 1) * pageSize - curListSize > pageSize) {
                    pageSize = (currentPage + 1) * pageSize - curListSize;
                }
                getMusic(currentPage, pageSize);
            } else {
                // Position already loaded: fetch the next page, e.g. 20 tracks gives getMusic(2,
                // 20); with no tracks and a negative position nothing is requested.
                if (curListSize != 0) {
                    isInitLoadMusic = false;
                    getMusic(curListSize / pageSize + 1, pageSize);
                }
            }
        }
    }

    /**
     * 初始化本地音乐（id,name等）
     */
    private void getMusic(int page, int pageSize) {
        // Shown here and hidden later by the load handler, the error runnable or
        // showLoadErrorToast.
        showLoading();
            LogUtil.e(TAG,"加载本地音乐");
            // The start is clamped to the current list size, so requests continue from the list's
            // end; in the 45/0 example startNum 120 becomes 0 and endNum 60, covering position 45.
            int startNum = page * pageSize;
            if (startNum > music.sleepMusicList.size()) {
                startNum = music.sleepMusicList.size();
            }
            int endNum = startNum + pageSize;
            getSleepaceList(startNum, endNum);
    }

    private void getSleepaceList(final int startNum, final int endNum) {

        // The request runs on a plain background thread; results go back through mHandler or
        // mHandler.post.
        new Thread(new Runnable() {
            @Override
            public void run() {

                final List<SleepMusic> sleepMusicList = new ArrayList<>();
                String errorMsg = null;
                try {
                    // Request body: sleep-help device type, the fixed scene id, the album id and
                    // the start and end indexes.
                    Map<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("deviceType", SceneUtils.getSleepHelpDeviceType(100));
                    dataMap.put("sceneId", 100);
                    dataMap.put("albumId", music.musicFromConfig.id);
                    dataMap.put("startNum", startNum);
                    dataMap.put("endNum", endNum);

                    String result = NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_SLEEP_THEME_UPDATE_LOCAL_MUSIC, dataMap, true);
                    // A null response shows an error tip and falls back to the last response saved
                    // for this album; a non-null response replaces that saved copy.
                    if (result == null) {
                        showLoadErrorToast();
                        result = (String) SPUtils.get("sp_key_local_music_list" + music.musicFromConfig.id,"");// 获取历史数据
                    }else{
                        SPUtils.save("sp_key_local_music_list" + music.musicFromConfig.id,result);
                    }

                    JSONObject json = new JSONObject(result);
                    // Only status 0 is parsed; any other status has its msg shown as a tip and
                    // nothing is posted to the load handler.
                    if (json.optInt("status") == 0) {
                        if (json.optJSONObject("data") != null) {
                            ArrayList<SleepMusic> tempSleepaceMusic = JsonParser.parseSleepMusic(music.musicFrom.value,result);
                            if (tempSleepaceMusic != null) {
                                // Every parsed track takes the album-level trackImgUrl, and tracks
                                // already in music.sleepMusicList by contains are dropped so a
                                // fetched-again page adds no duplicates.
                                for (SleepMusic item : tempSleepaceMusic) {
                                    item.imgUrl = music.trackImgUrl;
                                    if (!music.sleepMusicList.contains(item)) {
                                        sleepMusicList.add(item);
                                    }
                                }

                                // Fewer tracks than the pageSize field marks the list as finished,
                                // e.g. 13 returned against 20; a null parse result does the same.
                                if (tempSleepaceMusic.size() < pageSize)
                                    albumFragment.setNoMoreMusic();
                            } else {
                                albumFragment.setNoMoreMusic();
                            }
                        }
                    } else {
                        errorMsg = json.optString("msg");
                    }

                } catch (Exception e) {
                    // Exceptions are only printed; errorMsg stays null, so whatever was collected,
                    // possibly nothing, is still posted to the load handler.
                    e.printStackTrace();
                }

                // Exactly one outcome is posted: the error tip, or the load message carrying the
                // new tracks.
                if (errorMsg != null) {
                    final String msgFinal = errorMsg;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            DialogUtil.showTips(mContext, msgFinal);
                        }
                    });
                } else {
                    mHandler.obtainMessage(WHAT_MUSIC_LOADED,sleepMusicList).sendToTarget();
                }
            }
        }).start();
    }

    private void showLoadErrorToast() {
        // Called from the worker thread, so the dialog work is moved onto the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
            }
        });

    }


    @Override
    public void onClick(View v) {
        // Only the back icon is handled; it closes the activity without going through goBack.
        if (v == ivBack) {
            finish();
        }
    }

    public void goBack(int result) {
        // RESULT_OK sets a static flag in HomeFragment before returning to the main screen.
        if (result == Activity.RESULT_OK) {
            HomeFragment.stopSceneFromMoreTheme = true;
        }
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and removes activities above it; the
        // "tab" extra is 1.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tab", 1);
        startActivity4I(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.log(TAG + " onActivityResult req:" + requestCode + ",res:" + resultCode);
        // Only these two request codes are handled; for 1030 only RESULT_OK rebuilds the sleep
        // page.
        if (requestCode == 1030) {
            if (resultCode == RESULT_OK) {
                // 已启动
                sleepFragment.initUI();
            }
        } else if (requestCode == 2457) {
            // Accepts RESULT_OK, or RESULT_CANCELED when SleepUtil's device check is true; if
            // still not connected, a connect starts and the connect-fail dialog for type 11 is
            // shown right away.
            if ((SleepUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED) || resultCode == RESULT_OK) {
                if (centralManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                    centralManager.connectDevice();
                    DialogUtil.showConnectFailDialg((short) 11, mContext);
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
        // Pairs with registerReceiver in initListener.
        unregisterReceiver(receiver);

        ivBack = null;
        rbTab1 = null;
        rbTab2 = null;
        viewPager = null;
        ivBackground = null;
        // Swaps in an empty layout after the view fields are nulled.
        setContentView(R.layout.null_view);
        // Restores the shared static flag so the next instance starts with it true.
        startSleepResponse = true;
    }

    /**
     * fragment适配器
     */
    class FragAdapter extends FragmentPagerAdapter {

        /**
         * Null only after the one-argument constructor; getCount and restoreFragment handle that.
         */
        private List<Fragment> fragments;

        public FragAdapter(FragmentManager fm) {
            super(fm);
        }

        public FragAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);

            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // A null list yields 0 pages.
            return fragments == null ? 0 : fragments.size();
        }

        /**
         * Null fragments and ones already in the list are ignored; a new one is appended and the
         * pager notified.
         */
        public void restoreFragment(Fragment fragment) {
            if (fragment == null) return;
            if (fragments == null) fragments = new ArrayList<>();
            if (!fragments.contains(fragment)) {
                fragments.add(fragment);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * 隐藏加载框
     */
    public Runnable dismissDialogTask = new Runnable() {
        @Override
        public void run() {
            // Removes any other queued post of this task before hiding the dialog, so a duplicate
            // does not run later.
            mHandler.removeCallbacks(dismissDialogTask);
            hideLoading();
        }
    };

    // 数据回调结果
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager deviceManager, String device, final CONNECTION_STATE state) {
            // May be called off the UI thread, so all view work below is posted with
            // runOnUiThread.
            LogUtil.log(TAG + " onStateChange sender:" + device
                    + ",state:" + state + ",deviceManager:" + deviceManager
                    + ",hasNox:" + SceneUtils.hasNox());
            // Nothing is done until initUI has created both fragments.
            if (sleepFragment == null || albumFragment == null) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (state == CONNECTION_STATE.CONNECTED) {
                        hideLoading();
                        // 监控设备，初始化监控相关View
                        if (SceneUtils.hasHeartBreathDevice()) {
                            sleepFragment.initMonitorDeviceView();
                        }
                        if (SceneUtils.hasNox()) {
                            // With a Nox present the work mode is requested; the reply arrives as
                            // a 65 or 10008 data callback.
                            centralManager.workModeGet();
                        }
                        // A start requested while disconnected is carried out now and its pending
                        // flag cleared.
                        if (sleepFragment.isConnectedStartScene()) {
                            sleepFragment.setConnectedStartScene(false);
                            sleepFragment.doStartSleep();
                        }
                        // A pending stop is sent 500 ms after the connection comes up.
                        if (sleepFragment.isConnectedStopScene()) {
                            sleepFragment.setConnectedStopScene(false);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    centralManager.sceneStop(100);
                                }
                            }, 500);
                        }
                    }

                    if (state == CONNECTION_STATE.DISCONNECT) {

                        hideLoading();

                        if (deviceManager instanceof INoxManager &&
                                SceneUtils.hasNox1() && SceneUtils.getMonitorDeviceType(100) != -1) {
                            // 1.monitor device是Nox，sleepaid device不为空，初始化listview
                            sleepFragment.initUI();
                        }

                        // Clears the isLoading flag that the 9012 callback sets, and refreshes the
                        // album list when the sleep-help device type is 12.
                        if (deviceManager instanceof INoxManager && SceneUtils.hasNox()) {
                            // 2.monitor device是Nox，sleepaid device不为空，切换音乐逻辑
                            if (music != null) {
                                if (music.isLoading) {
                                    music.isLoading = false;
                                }
                                if (SceneUtils.getSleepHelpDeviceType(100) == 12) {
                                    albumFragment.notifyViewChange();
                                }
                            }
                        }

                        // 3.sleepaid device不为空，呼吸机初始化监控View
                        if (SceneUtils.hasHeartBreathDevice() && deviceManager instanceof RestonManager) {
                            sleepFragment.initMonitorDeviceView();
                        }

                        // The dialog type is the sleep-help type when that is a Nox, else the
                        // monitor type.
                        short deviceType = SceneUtils.getSleepHelpDeviceType(100);
                        short type = SceneUtils.getMonitorDeviceType(100);
                        type = DeviceType.isNox(deviceType) ? deviceType : type;

                        // A pending stop is checked before a pending start; for type 11 a status 0
                        // result is built and passed on as a stop result, any other type gets the
                        // connect-fail dialog.
                        if (sleepFragment.isConnectedStopScene()) {
                            sleepFragment.setConnectedStopScene(false);
                            if(deviceType == 11){
                                CallbackData cd = new CallbackData();
                                cd.setStatus(0); // 成功
                                sleepFragment.sceneStopResult(cd);
                            }else{
                                hideLoading();
                                DialogUtil.showConnectFailDialg(type, mContext);
                            }
                        } else if (sleepFragment.isConnectedStartScene()) {
                            sleepFragment.setConnectedStartScene(false);
                            DialogUtil.showConnectFailDialg(type, mContext);
                        }
                    }

                    // The sleep page is refreshed after every state change, whatever the state.
                    sleepFragment.notifyViewChange();
                }
            });
        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            // The type is read on the calling thread; the switch then runs on the UI thread.
            final int type = callbackData.getType();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case 6000: // 场景启动
                            LogUtil.eThrowable(TAG, "场景启动结果:" + callbackData.isSuccess());
                            // Results other than 100, the value used as scene id, are ignored.
                            if ((int) callbackData.getResult() == 100) {
                                hideLoading();
                                SleepActivity.setStartSleepResponse(true);
                                // 无监测设备且有Nox，或无RestOn且无助眠设备时，视为启动成功
                                if ((SceneUtils.getMonitorDeviceType(100) == -1 && SceneUtils.hasNox()) ||
                                        (!SceneUtils.hasRestOn() && SceneUtils.getSleepHelpDeviceType(100) == -1)) {
                                    // In these two device setups the start is treated as
                                    // successful whatever status came back.
                                    callbackData.setStatus(0);
                                }

                                // For Nox1 with status 15, 13 or 12 the status is passed to
                                // SleepUtil.checkNoxStatus and the rest, success and failure
                                // alike, is skipped.
                                if (SceneUtils.hasNox1() && (callbackData.getStatus() == 15
                                        || callbackData.getStatus() == 13
                                        || callbackData.getStatus() == 12)) {
                                    SleepUtil.checkNoxStatus(mContext, callbackData.getStatus());
                                    return;
                                }

                                boolean isSuccess = callbackData.isSuccess();
                                if (isSuccess) {
                                    // init UI
                                    GlobalInfo.isStartSleepAidFromPhone = true;
                                    GlobalInfo.setSceneStatus(isSuccess);
                                    // The shared scene status is updated only when the start was
                                    // not an automatic one.
                                    if(!GlobalInfo.isSceneAutoStart()){
                                        SceneUtils.updateSceneStatus();
                                    }
                                    sleepFragment.setmUpdateUIFromWorkMode(false);
                                    sleepFragment.initUI();
                                    // 切换音乐列表
                                    if (isNeedResetMusicList()) {
                                        // Cleared before reloading, so the reload happens once per
                                        // flag set.
                                        setNeedResetMusicList(false);
                                        music = centralManager.getCurSleepAidAlbumMusic();
                                        LogUtil.log(TAG + " start scene music:" + music);
                                        loadPlayerPageBg();
                                        initMusic();
                                    }

                                } else {
                                    // Nox setups report the sleep-help type in the dialog, others
                                    // the monitor type.
                                    short type = SceneUtils.hasNox() ?
                                            SceneUtils.getSleepHelpDeviceType(100) :
                                            SceneUtils.getMonitorDeviceType(100);
                                    DialogUtil.showConnectFailDialg(type, mContext);
                                }
                            }
                            break;
                        case 6003: // 场景停止
                            hideLoading();
                            sleepFragment.sceneStopResult(callbackData);
                            break;
                        case 1025:
                            if (callbackData.isSuccess()) {
                                // The result is narrowed to a byte; 0 together with a Nox1
                                // sleep-help device and a monitor device rebuilds the whole sleep
                                // page.
                                byte status = (byte) callbackData.getResult();
                                short deviceType = callbackData.getDeviceType();
                                if (status == 0
                                        && deviceType == SceneUtils.getSleepHelpDeviceType(100)
                                        && SceneUtils.hasNox1() && SceneUtils.getMonitorDeviceType(100) != -1) { // 从手机改变
                                    // 1.monitor device是Nox，sleepaid device不为空，初始化listview
                                    sleepFragment.initUI();
                                } else {
                                    if (SceneUtils.hasRestOn()
                                            && deviceType == centralManager.getMonitorDevice().deviceType) {
                                        // RestOnSceneThemeFragment
                                        sleepFragment.initMonitorDeviceView();
                                    }
                                    // Events from the sleep-aid device refresh the sleep page;
                                    // events from a RestOn monitor rebuild the monitor view.
                                    if (deviceType == centralManager.getSleepAidDevice().deviceType) {
                                        sleepFragment.notifyViewChange();
                                    }
                                }
                            }
                            break;
                        case 9007: // 播放/暂停
                            // Music not open (flag not 1) or no tracks: only a refresh; return
                            // leaves this runnable.
                            if (music.musicOpenFlag != 1 || music.sleepMusicList.size() <= 0) {
                                refreshFragment();
                                return;
                            } else {
                                if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
                                    Music.MusicFromConfigAlbum musicFromConfig = (Music.MusicFromConfigAlbum)music.musicFromConfig;
                                    // Playback starts only for a position inside the list, e.g.
                                    // curPosition 3 with 5 tracks.
                                    if (music.sleepMusicList.size() > musicFromConfig.curPosition && musicFromConfig.curPosition >= 0) {
                                        // A track not yet loaded blocks start only when play way
                                        // is PHONE; then a tip is shown instead.
                                        if(music.sleepMusicList.get(musicFromConfig.curPosition).isLoaded() || music.playWay != Music.PlayWay.PHONE) {
                                            centralManager.musicStart(music);
                                        } else {
                                            DialogUtil.showTips(mContext, R.string.music_no_download);
                                        }
                                    }
                                }
                                break;
                            }

                        case 9010: // 音乐播放状态
                            if (callbackData.isSuccess()) {
                                Nox2Packet.MusicPlayStateRsp rsp = (Nox2Packet.MusicPlayStateRsp) callbackData.getResult();
                                if (rsp.music != null) {
                                    // Only the seek position is copied from the reply into music.
                                    music.seek = rsp.music.seek;
                                }
                            }
                            break;
                        case 9004: // 音乐缓存进度
                            SleepMusic sleepMusic = (SleepMusic) callbackData.getResult();
                            // Progress 100 and the -2 error both reset to 0; only -2 also shows an
                            // error tip.
                            if (sleepMusic.loadProgress == 100) {
                                sleepMusic.loadProgress = 0;
                            } else if (sleepMusic.loadProgress == -2) {
                                DialogUtil.showTips(mContext, R.string.nox_music_load_error);
                                sleepMusic.loadProgress = 0;
                            }
                            // 更新banner和列表视图
                            albumFragment.notifyViewChange();
                            break;
                        case 9012: // 切换音乐
                            if (callbackData.isSuccess()) {
                                // isLoading stays true until a Nox disconnect clears it in
                                // onStateChange.
                                music.isLoading = true;
                                LogUtil.e(TAG,"====切换音乐监听回调=====");
                                refreshFragment();
                            }
                            break;

                        case 9002:
                        case 9005:
                            refreshFragment();
                            break;

                        case 7: // 实时数据
                            // 刷新heart breath View
                            ArrayList<RealTimeBean> rsp = (ArrayList<RealTimeBean>) callbackData.getResult();
                            // A null list counts as empty and clears the heart-breath view.
                            int size = rsp == null?0:rsp.size();
                            if(size > 0){
                                RealTimeBean item = rsp.get(0);
                                // Status 1 clears the view; otherwise zero breath and zero heart
                                // rate set status 5 before the item is shown.
                                if(item.getStatus() == 1){//  关机，不做处理
                                    sleepFragment.initHeartBreathView(null);
                                    break;
                                }
                                if(item.getBreathRate() == 0 && item.getHeartRate() == 0){
                                    item.setStatus((byte)5); // 没有数据
                                }
                                sleepFragment.initHeartBreathView(item);
                            }else{
                                sleepFragment.initHeartBreathView(null);
                            }
                            break;
                        case 9001:  // 刷新音乐列表
                            LogUtil.e(TAG, "音乐播放刷新视图");
                            refreshFragment();
                            break;
                        case 9003:
                            break;
                        case 65:
                        case 10008: // 工作模式
                            // Handled only for a successful NoxWorkMode result with a Nox present.
                            if (callbackData.isSuccess() && callbackData.getResult() != null
                                    && callbackData.getResult() instanceof NoxWorkMode
                                    && SceneUtils.hasNox()) {
                                LogUtil.log(TAG + " workmode startSceneFromNox:" + GlobalInfo.isStartSleepFromNox);
                                if (GlobalInfo.isStartSleepFromNox) {
                                    music = centralManager.getCurSleepAidAlbumMusic();
                                    music.musicOpenFlag = 1;
                                    // The track list loads only when empty; with a Nox2W it loads
                                    // only if music was not started from the phone.
                                    if (music.sleepMusicList.size() == 0) {
                                        if (SceneUtils.hasNox2W()){
                                            if (!GlobalInfo.isNox2WStartMusicFromPhone){
                                                loadPlayerPageBg();
                                                initMusic();
                                            }
                                        }else {
                                            loadPlayerPageBg();
                                            initMusic();
                                        }
                                    }
                                }
                                // Checked after the music reload, before the fragments are used.
                                if (sleepFragment == null || albumFragment == null) return;
                                sleepFragment.setmUpdateUIFromWorkMode(true);
                                sleepFragment.initUI();
                                albumFragment.notifyViewChange();
                            }
                            break;
                        case 10002: // 切换音乐渠道
                            // Refreshed only for a successful change with a RestOn present.
                            if(callbackData.isSuccess() && SceneUtils.hasRestOn()){
                                sleepFragment.initUI();
                                albumFragment.notifyViewChange();
                            }
                            break;
                        case 55: // 香薰操作
                            LogUtil.eThrowable(TAG, "香薰操作的结果================= cd.isSuccess():" + callbackData.isSuccess());
                            break;
                    }
                }
            });
        }
    };

    /**
     * 刷新
     */
    private void refreshFragment() {
        // Safe to call from any thread; skipped while music or either fragment is null.
        if (music != null && sleepFragment != null && albumFragment != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 刷新音乐列表
                    sleepFragment.notifyViewChange();
                    albumFragment.notifyViewChange();
                }
            });
        }
    }

    /**
     * 中央控制器（发送命令）
     */
    public CentralManager getCentralManager() {
        return centralManager;
    }

    /**
     * 音乐加载后的句柄
     */
    public Handler getHandler() {
        // Messages sent here with WHAT_MUSIC_LOADED take the append-and-push path above.
        return mHandler;
    }

    /**
     * 接收广播,执行事件
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving before initUI creates the fragments are dropped.
            if (sleepFragment == null || albumFragment == null) return;
            String action = intent.getAction();
            // 场景停止
            if ("action_brocast_sevice_scene_stop".equals(action)) {
                sleepFragment.initUI();
            } else if (Intent.ACTION_TIME_TICK.equals(action)) {
                // ACTION_TIME_TICK arrives once a minute; auto start is checked only with a
                // heart-breath device and no sleep-help device.
                if (SceneUtils.hasHeartBreathDevice() && SceneUtils.getSleepHelpDeviceType(100) == -1) { // 呼吸机有设备
                    AutoStartClock config = AutoStartHelper.getMonitorConfigFromLocal(SceneUtils.getMonitorDeviceType(100));
                    if (config == null) return;
                    if (config.flag == 1) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        // Hour and minute must both match, e.g. a 23:30 config fires only on the
                        // tick where hour is 23 and minute 30, and only when config.flag is 1.
                        if (config.startHour == hour && config.startMinute == minute) {
                            GlobalInfo.setSceneAutoStart(true);
                            sleepFragment.doStartSleep();
                        }
                    }
                } else if (SceneUtils.initSleepDotSceneStatus()) {
                    // Otherwise a true result from SceneUtils.initSleepDotSceneStatus marks an
                    // automatic start and rebuilds the sleep page.
                    GlobalInfo.setSceneAutoStart(true);
                    sleepFragment.initUI();
                }
            } else if ("brocast_ximalaya_music_update".equals(action)) {
                // The third action only refreshes both fragments.
                refreshFragment();
            }
        }
    };
}
