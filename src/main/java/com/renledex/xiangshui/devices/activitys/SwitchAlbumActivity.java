/*
 * Lets the user choose which albums a device keeps in its gesture album list by moving catalog
 * entries between a top list (at most ten) and a more list. Through an INoxManager the screen
 * connects, asks the device for its current albums, and in the 7009 callback fetches the server
 * catalog with AlbumDataTask. parseAlbumResult then places the two pinned default albums and the
 * device's albums in the top list and everything else in the more list. Taps move RecordListBean
 * rows between mTopDatas and mMoreDatas and keep setMusics, the list to send, in step. Leaving
 * runs SaveConfig, which sends setMusics; the 7008 callback closes the screen or offers a retry.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.common.views.pullRefresh.PullToRefreshLayout;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devices.bean.AlbumListBean;
import com.renledex.xiangshui.devices.bean.RecordListBean;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onClick(View) is an override and buttons register this activity as their listener, so
 * BaseActivity acts as the click listener; mHeaderView, mContext and TAG also come from
 * BaseActivity, and init(Bundle) is its setup hook.
 */
public class SwitchAlbumActivity extends BaseActivity {

    @InjectView(R.id.rl_no_data_view)
    RelativeLayout mNodataView;
    @InjectView(R.id.switch_wireless_ptrl)
    PullToRefreshLayout mPtrl;
    @InjectView(R.id.edite_album_lv_current)
    ListView mTopLv;
    @InjectView(R.id.edite_album_lv_more)
    ListView mMoreLv;
    @InjectView(R.id.tv_top_title)
    TextView mTopNum;
    @InjectView(R.id.bt_refresh)
    Button mRefresh;
    @InjectView(R.id.tv_help)
    TextView mHelp;

    /**
     * The device being edited: the current user's registered device of the same type when there is
     * one, otherwise the device passed in the intent.
     */
    private BleDevice mBleDevice;
    /**
     * Gesture albums last reported by the device. Each successful 7009 callback replaces this
     * list, and parseAlbumResult reads it to decide which catalog albums start in the top list.
     */
    List<Music> musics;
    List<Music.MusicFromConfigAlbum> albums;
    private INoxManager mINoxManager;
    /**
     * Rows of the upper list. The add handler and the adapter cap it at ten, and after a
     * successful save it is cached as JSON.
     */
    List<RecordListBean> mTopDatas = new ArrayList<>();
    /**
     * Catalog rows not in the top list, shown with a plus icon.
     */
    List<RecordListBean> mMoreDatas = new ArrayList<>();
    LoadingDialog loadingDialog;
    private AlbumAdapter topAdapter;
    private AlbumAdapter moreAdapter;
    /**
     * Music entries sent to the device by gestureAlbumListSet. parseAlbumResult rebuilds it from
     * the device's albums, and the add and remove handlers edit it.
     */
    List<Music> setMusics;

    /**
     * Last Wi-Fi state seen, so the receiver acts only on a change from disconnected to connected
     * and not on every connectivity broadcast.
     */
    private boolean preWifiConnected;
    /**
     * The two album IDs pinned to the first two top rows. They cannot be removed, and SaveConfig
     * re-adds them to setMusics when they are missing.
     */
    private static final String DEFAUL_ALBUM1_ID = "999999999";
    private static final String DEFAUL_ALBUM2_ID = "210000001";
    /**
     * Music entries built from the catalog records that carry the two default IDs; SaveConfig
     * takes its missing defaults from here. Each parseAlbumResult appends to it without clearing,
     * and SaveConfig's flags use only the first match of each ID.
     */
    private List<Music> defaultList = new ArrayList<>();
    /**
     * Set by any add or remove tap. While it is false, a save that cannot reach Wi-Fi or the
     * device just finishes instead of offering a retry.
     */
    private boolean isOrNotChange = false;
    /**
     * Milliseconds before hideDialogRunnable dismisses the loading dialog, so the dialog does not
     * stay up when no callback arrives.
     */
    private static final int DIALOG_TIME_OUT = 10000;
    /**
     * Written on the callback's thread and read later in the posted runnable. The runnable
     * therefore sees the latest value, not necessarily the state that posted it.
     */
    boolean status = false;

    /**
     * The views are injected first, and initData must set mBleDevice before initManager asks
     * DeviceManager for a manager. The loading dialog shown here is hidden at once only when there
     * is no network. Otherwise the album list, a failure view or the ten-second timeout closes it.
     */
    @Override
    public void init(Bundle bundle) {
        setContentView(R.layout.activity_switch_album);
        ButterKnife.inject(this);

        preWifiConnected = NetUtils.isWifiConnected(this);
        showLoading();
        if (!(NetUtils.isNetWork(this))) {
            hideLoading();

            showView(false);
        }
        initData();
        initManager();
        initView();
    }

    private void initData() {
        // The intent must carry a Device under "extra_device". There is no null check, so a
        // missing extra throws on the next line.
        Device device = (Device) getIntent().getSerializableExtra("extra_device");
        short deviceType = device.deviceType;
        Log.e(TAG, "initData==============" + " device:" + device);
        // The cast assumes the user's stored device for this type is a BleDevice; when none is
        // stored, the intent's device is used.
        mBleDevice = (BleDevice) GlobalInfo.user.getDevice(deviceType);
        if (mBleDevice == null) {
            mBleDevice = (BleDevice) device;
        }
        albums = new ArrayList<>();
        musics = new ArrayList<>();
        setMusics = new ArrayList<>();
    }

    @Override
    protected void onResume() {
        // Registered here and unregistered in onPause. CONNECTIVITY_ACTION is a sticky broadcast,
        // so the receiver gets the current state at once; preWifiConnected, already set in init,
        // keeps that first delivery from triggering a reconnect unless Wi-Fi changed meanwhile.
        super.onResume();
        //网络状态广播注册
        registerReceiver(mNetStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The callback is registered under TAG before any request, because onDataCallback drops
     * results whose sender is not TAG. When not connected it starts a connection and shows the
     * no-data view, and onStateChange requests the album list once CONNECTED arrives. The state is
     * read again after connectDevice in case the connection completed right away.
     */
    private void initManager() {
        mINoxManager = (INoxManager) DeviceManager.getManager(this, mBleDevice);
        mINoxManager.registCallBack(baseCallback, TAG);
        if (mINoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
            mINoxManager.connectDevice();
            showView(false);
        }
        if (mINoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            mINoxManager.gestureAlbumListGet();
        }
    }

    /**
     * The header's left button and the back key both route to SaveConfig. Pull-to-refresh only
     * redraws both adapters and ends at once with result 0; it fetches nothing.
     */
    private void initView() {
        initTopView();
        initMoreView();
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                SaveConfig();
            }
        });
        //上拉刷新和加载的控件
        mPtrl.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                LogUtil.logE(TAG + "加载更多");
                moreAdapter.notifyDataSetChanged();
                mPtrl.loadmoreFinish(0);
            }

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                LogUtil.logE(TAG + "刷新");
                topAdapter.notifyDataSetChanged();
                moreAdapter.notifyDataSetChanged();
                mPtrl.refreshFinish(0);
            }
        });
        mRefresh.setOnClickListener(this);
        mHelp.setOnClickListener(this);
    }

    /**
     * Shows loading and then branches. With Wi-Fi and a connected device it sends setMusics, or
     * just finishes if setMusics is empty. Otherwise it finishes when nothing was changed, or
     * shows a dialog whose right button calls SaveConfig again. The dialog's title and buttons are
     * set once for both failure branches.
     */
    private void SaveConfig() {//点击保存事件
        showLoading();
        DialogBean dialogBean = new DialogBean();
        dialogBean.setTitle(getResources().getString(R.string.save_data_fail));
        dialogBean.setBtnLeftName(getResources().getString(R.string.try_next_time));
        dialogBean.setBtnRightName(getResources().getString(R.string.retry));

        if (NetUtils.isWifiConnected(this)) {//wifi是否已连接
            if (mINoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {//设备是否已连接
//                对收藏列表进行加工，加入默认资源
                if (setMusics != null && setMusics.size() > 0) {//配置的专辑不为空
//                    管理默认资源添加
                    boolean albumFlag1 = false;
                    boolean albumFlag2 = false;
                    for (int i = 0; i < setMusics.size(); i++) {
                        if (setMusics.get(i).musicFromConfig.id == Integer.parseInt(DEFAUL_ALBUM1_ID)) {
                            albumFlag1 = true;
                        } else if (setMusics.get(i).musicFromConfig.id == Integer.parseInt(DEFAUL_ALBUM2_ID)) {
                            setMusics.get(i).musicFrom = Music.MusicFrom.CUSTOMIZED_LOCAL;
                            albumFlag2 = true;
                        }
                    }
                    // Missing defaults come from defaultList: album 1 at index 0, album 2 at index
                    // 1. Example: setMusics [A, B] and defaultList [D1, D2] give [D1, A, B] and
                    // then [D1, D2, A, B]. If defaultList lists D2 first, the result is [D1, A,
                    // D2, B].
                    if (!albumFlag1 || !albumFlag2) {
                        for (Music music : defaultList
                                ) {
                            if (music.musicFromConfig.id == Integer.parseInt(DEFAUL_ALBUM1_ID) && !albumFlag1) {
                                setMusics.add(0, music);
                                albumFlag1 = true;
                            } else if (music.musicFromConfig.id == Integer.parseInt(DEFAUL_ALBUM2_ID) && !albumFlag2) {
                                setMusics.add(1, music);
                                albumFlag2 = true;
                            }
                        }
                    }
                    // Cached under a user-scoped key before sending. The screen closes only when
                    // the 7008 callback reports success.
                    String musicsStr = new Gson().toJson(setMusics);
                    SPUtils.saveWithUserId("key_nox2w_custom_album", musicsStr);
                    LogUtil.logTemp(TAG + "发送的固件的挥手专辑数目:" + setMusics.size());
                    mINoxManager.gestureAlbumListSet(setMusics);
                } else {
                    finish();
                }
            } else {//设备没有连接上
                // The retry button reconnects and re-enters SaveConfig. If the state is still not
                // CONNECTED on re-entry, this dialog appears again.
                if (isOrNotChange) {//做出更改
                    dialogBean.setContent(getResources().getString(R.string.noxw_connect_value_wifi));
                    DialogUtil.showUnifiedDialog(mContext, dialogBean, new UnifiedButtonListender() {
                        @Override
                        public void leftButton(CommonDialog dialog) {
                            dialog.dismiss();
                            finish();
                        }

                        @Override
                        public void rightButton(CommonDialog dialog) {
                            dialog.dismiss();
                            mINoxManager.connectDevice();
                            SaveConfig();
                        }
                    });
                } else {//没做出更改
                    finish();
                }
            }
        } else {//wifi没有连接
            // Here the retry only re-enters SaveConfig; it does nothing about Wi-Fi, so the dialog
            // shows again until Wi-Fi is connected.
            if (isOrNotChange) {//做出更改
                dialogBean.setContent(getResources().getString(R.string.net_failed_try_layter));
                DialogUtil.showUnifiedDialog(mContext, dialogBean, new UnifiedButtonListender() {
                    @Override
                    public void leftButton(CommonDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void rightButton(CommonDialog dialog) {
                        dialog.dismiss();
                        SaveConfig();
                    }
                });
            } else {//没做出更改
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //点击返回键，保存数据
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SaveConfig();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The top adapter has no data yet, so getCount() is 0 and the listener is always attached; the
     * limit of ten is checked again inside onClick. A tap adds the album to setMusics with
     * JsonParser.addMusic, moves the row from more to top, and rebinds both adapters.
     */
    private void initMoreView() {
        moreAdapter = new AlbumAdapter();
        if (topAdapter.getCount() < 10) {
            moreAdapter.setListener(new AlbumClickListener() {
                @Override
                public void onClick(int position) {
                    isOrNotChange = true;
                    if (topAdapter.getCount() < 10) {//少于10
                        RecordListBean itemBean = (RecordListBean) moreAdapter.getItem(position);
//                        将新选中的专辑加入收藏
                        JsonParser.addMusic(setMusics, itemBean);
//                        从更多列表移除
                        mMoreDatas.remove(itemBean);
                        if (mTopDatas.size() < 10) {
                            mTopDatas.add(itemBean);
                        }
                        topAdapter.setData(AlbumType.TYPE_TOP, mTopDatas);
                        moreAdapter.setData(AlbumType.TYPE_MORE, mMoreDatas);
                        mTopNum.setText(getString(R.string.current_five_album));
                        topAdapter.notifyDataSetChanged();
                        moreAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        mMoreLv.setAdapter(moreAdapter);
    }

    /**
     * getCount() is 0 right after construction, so the listener is always attached. A minus tap at
     * positions 0 and 1 is ignored because parseAlbumResult puts the defaults first. Otherwise
     * every setMusics entry with the row's album ID is removed, and the row moves to the end of
     * the more list.
     */
    private void initTopView() {
        topAdapter = new AlbumAdapter();
        if (topAdapter.getCount() < 10) {
            topAdapter.setListener(new AlbumClickListener() {
                @Override
                public void onClick(int position) {
                    isOrNotChange = true;
                    if (position != 0 && position != 1) {//不能移除第一个专辑和第2个专辑
                        RecordListBean itemBean = (RecordListBean) topAdapter.getItem(position);
                        // Only album.id of this Music is used, to match entries in setMusics; the
                        // object itself is never stored.
                        Music music = new Music();
                        music.getstureAlbumListType = Music.GestureAlbumListType.APP_INIT;
                        Music.MusicFromConfigAlbum album = new Music.MusicFromConfigAlbum();
                        music.musicFromConfig = album;
                        album.list = new ArrayList<>();
                        album.id = Integer.parseInt(itemBean.getAlbumId());
                        music.musicFrom = Music.MusicFrom.SLEEPACE_ALBUM;
                        //删除收藏的专辑
                        for (int i = 0; i < setMusics.size(); i++) {
                            if (setMusics.get(i).musicFromConfig.id == album.id) {
                                setMusics.remove(i);
                            }
                        }
                        mMoreDatas.add(itemBean);
                        if (mTopDatas.size() > 0) {
                            mTopDatas.remove(itemBean);
                        }
                        topAdapter.setData(AlbumType.TYPE_TOP, mTopDatas);
                        moreAdapter.setData(AlbumType.TYPE_MORE, mMoreDatas);
                        mTopNum.setText(getString(R.string.current_five_album));
                        topAdapter.notifyDataSetChanged();
                        moreAdapter.notifyDataSetChanged();
                    }

                }
            });
        }

        mTopLv.setAdapter(topAdapter);
    }

    /**
     * Dispatches the no-data view's help link and refresh button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_help:
                Help();
                break;
            case R.id.bt_refresh:
                reShowView();
                break;
        }
    }

    /**
     * 跳转至Help
     */
    private void Help() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("extra_url", SleepUtil.getDescUrl("nox2w_connect_fail"));
        intent.putExtra("extra_describe_url", true);
        intent.putExtra("extra_need_host", false);
        intent.putExtra("extra_show", false);
        startActivity(intent);
    }

    /**
     * Without Wi-Fi it only tries to switch the radio on; reconnecting then happens in
     * mNetStatusReceiver once Wi-Fi connects. If Wi-Fi is enabled but not connected, nothing
     * happens. With Wi-Fi it connects when needed and requests the album list if the device is
     * already connected.
     */
    private void reShowView() {
        if (!NetUtils.isWifiConnected(this)) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled())//没有开启wifi
                if (wifiManager.setWifiEnabled(true)) {//开启成功
                    showLoading();
                }
        } else {
            showLoading();
            if (mINoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                mINoxManager.connectDevice();
            }
            if (mINoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                mINoxManager.gestureAlbumListGet();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mNetStatusReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the injected views. The device callback is unregistered separately in
        // onDetachedFromWindow.
        ButterKnife.reset(this);
        hideLoading();
    }

    /**
     * @param isConnected 控制界面数据显示隐藏
     */
    public void showView(boolean isConnected) {
        if (!ActivityUtil.isActivityAlive(this)) return;
        if (isConnected) {
            mPtrl.setVisibility(View.VISIBLE);
            mNodataView.setVisibility(View.GONE);
        } else {
            mPtrl.setVisibility(View.GONE);
            mNodataView.setVisibility(View.VISIBLE);
        }
        hideLoading();
    }

    /**
     * Posts the catalog query off the UI thread. It returns the raw JSON only when status is 0 and
     * "data" is an object, and null otherwise. The failure view is posted with runOnUiThread
     * because views cannot be touched from doInBackground.
     */
    private class AlbumDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            Map<String, Object> params1 = new HashMap<>();
            params1.put("top", 0);
            params1.put("deviceType", mBleDevice.deviceType);
            params1.put("sceneId", 100);
            params1.put("startNum", 0);
            params1.put("endNum", 100);
            String result = NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_SLEEP_THEME_ALBUM_LIST2, params1, true);
            try {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optInt("status") == 0) {
                        JSONObject jsonObject1 = jsonObject.optJSONObject("data");
                        if (jsonObject1 != null) {
                            return result;
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showView(false);
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showView(false);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread. It skips parsing once the activity has gone, so the adapters
            // are not bound to a finished screen.
            if (!ActivityUtil.isActivityAlive(SwitchAlbumActivity.this)) return;
            if (!TextUtils.isEmpty(s)) {
                parseAlbumResult(s);
            }
            hideLoading();
        }

    }


    /**
     * Builds the lists. Pass one puts default-ID records into top and defaultList in catalog
     * order. Pass two adds each record whose ID matches a device album to top (non-defaults only)
     * and the device's Music to setMusics, and adds every record to more. Rows already in top are
     * then removed from more. Example: catalog [D1, X, D2, Y] and device [X] give top [D1, D2, X],
     * setMusics [X] and more [Y]. Device albums missing from the catalog never reach setMusics.
     */
    private void parseAlbumResult(String result) {
        try {
            if (!TextUtils.isEmpty(result)) {
                Gson gson = new Gson();
                LogUtil.logTemp(TAG + "       专辑编辑页面，设备音乐          " + gson.toJson(musics));
                LogUtil.logTemp(TAG + "       服务端获取到数据         " + result);
                AlbumListBean albumListBean = gson.fromJson(result, AlbumListBean.class);
                AlbumListBean.AlbumListData albumListData = albumListBean.getData();
                mTopDatas.clear();
                mMoreDatas.clear();
                if (albumListData != null) {
                    ArrayList<RecordListBean> recordListBeen = albumListData.getRecordList();
                    setMusics.clear();
                    //前2个默认
                    for (int i = 0; i < recordListBeen.size(); i++) {
                        RecordListBean recordListBean = recordListBeen.get(i);
                        if (DEFAUL_ALBUM2_ID.equals(recordListBean.getAlbumId()) || DEFAUL_ALBUM1_ID.equals(recordListBean.getAlbumId())) {
                            mTopDatas.add(recordListBean);
                            JsonParser.addMusic(defaultList, recordListBean);
                        }
                    }
                    //添加之前保存的 到top
                    for (int i = 0; i < recordListBeen.size(); i++) {
                        RecordListBean recordListBean = recordListBeen.get(i);
                        for (int j = 0; j < musics.size(); j++) {
                            Music music = musics.get(j);
                            String addId = String.valueOf(music.musicFromConfig.id);
                            if (recordListBean.getAlbumId().equals(addId)) {
                                if (!DEFAUL_ALBUM2_ID.equals(recordListBean.getAlbumId()) && !DEFAUL_ALBUM1_ID.equals(recordListBean.getAlbumId())) {
                                    mTopDatas.add(recordListBean);
                                }
                                //添加到setMusics列表
                                setMusics.add(music);
                            }
                        }
                        //全部添加到more列表
                        mMoreDatas.add(recordListBean);
                    }
                }
                //从more列表去除top中已有的专辑
                for (int i = 0; i < mTopDatas.size(); i++) {
                    RecordListBean topRecordListBean = mTopDatas.get(i);
                    // j is stepped back after each remove so the element that shifts into index j
                    // is still compared.
                    for (int j = 0; j < mMoreDatas.size(); j++) {
                        RecordListBean moreRecordListBean = mMoreDatas.get(j);
                        if (moreRecordListBean.getAlbumId().equals(topRecordListBean.getAlbumId())) {
                            mMoreDatas.remove(j);
                            j--;
                        }
                    }
                }
                // An empty top list means nothing could be placed, so the no-data view is shown
                // instead of two empty lists. Otherwise the data is bound before notifying.
                if (mTopDatas.size() < 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showView(false);
                        }
                    });
                } else {
                    topAdapter.setData(AlbumType.TYPE_TOP, mTopDatas);
                    moreAdapter.setData(AlbumType.TYPE_MORE, mMoreDatas);
                    topAdapter.notifyDataSetChanged();
                    moreAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //前两个默认在第一和第二

    private List<RecordListBean> sortTopData(List<RecordListBean> mTopDatas) {
        List<RecordListBean> topDatas = mTopDatas;
        List<RecordListBean> mOneTwoList = new ArrayList<>();
        for (int i = 0; i < mTopDatas.size(); i++) {
            RecordListBean recordListBean = mTopDatas.get(i);
            LogUtil.d("recordListBean   getAlbumId                " + recordListBean.getAlbumId());
            LogUtil.d("mTopDatas   getAlbumId                " + mTopDatas.get(i).getAlbumId());
            if (DEFAUL_ALBUM2_ID.equals(recordListBean.getAlbumId())) {
                mTopDatas.remove(i);
                mOneTwoList.add(recordListBean);
            } else if (DEFAUL_ALBUM1_ID.equals(recordListBean.getAlbumId())) {
                mTopDatas.remove(i);
                mOneTwoList.add(recordListBean);
            }
        }
        topDatas.clear();
        LogUtil.d("mTopDatas  size   " + topDatas.size());
        //添加默认的
        for (int i = 0; i < mOneTwoList.size(); i++) {
            topDatas.add(mOneTwoList.get(i));
            LogUtil.d("mOneTwoList.get(i)                   " + mOneTwoList.get(i));
        }
        for (int i = 0; i < topDatas.size(); i++) {
            topDatas.add(topDatas.get(i));
            LogUtil.d("mTopDatas.add                  " + topDatas.add(topDatas.get(i)));
        }


        return topDatas;

    }


    //组装musicList
    private void parse2Music(String result) {
        try {
            if (!TextUtils.isEmpty(result)) {
                Gson gson = new Gson();
                AlbumListBean albumListBean = gson.fromJson(result, AlbumListBean.class);
                AlbumListBean.AlbumListData albumListData = albumListBean.getData();
                if (albumListData != null) {
                    ArrayList<RecordListBean> recordListBeen = albumListData.getRecordList();
                    for (int i = 0; i < recordListBeen.size(); i++) {
                        RecordListBean recordListBean = recordListBeen.get(i);
                        Music.MusicFromConfigAlbum albumConfig = new Music.MusicFromConfigAlbum();
                        albumConfig.id = Integer.parseInt(recordListBean.getAlbumId());
                        albumConfig.list = new ArrayList<>();
                        //增加sleepaceSingles
                        String musicIds = recordListBean.getMusicIds();
                        // musicIds is split on commas and each piece parsed as an int. A
                        // non-numeric piece throws, and the catch below ends the whole loop.
                        String[] ids = musicIds.split(",");
                        for (int j = 0; j < ids.length; j++) {//组装sleepace 的单曲
                            Music.MusicFromConfigSleepaceSingle single = new Music.MusicFromConfigSleepaceSingle(
                                    Music.MusicFromConfigSleepaceSingle.
                                            MusicFromConfigSleepaceSingleType.
                                            LOCAL, Integer.parseInt(ids[j]));
                            albumConfig.list.add(single);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * onStateChange requests the album list whenever the device reaches CONNECTED, and every state
     * change switches between the lists and the no-data view on the UI thread.
     */
    private BaseCallback baseCallback = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager dm, String addr, CONNECTION_STATE state) {
            if (state == CONNECTION_STATE.CONNECTED) {
                mINoxManager.gestureAlbumListGet();
                status = true;
            } else {
                status = false;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showView(status);
                }
            });

        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            // Only results for requests made under this activity's TAG are handled; other senders'
            // results are ignored.
            if (!callbackData.getSender().equals(TAG)) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (callbackData.getType()) {
                        // The result is cast to Nox2Packet.GestureAlbumListReq, and its musics
                        // replace musics after the old list is cleared. The catalog fetch started
                        // next is matched against this list in parseAlbumResult.
                        case 7009://收藏专辑同步
                            if (callbackData.isSuccess()) {
                                Nox2Packet.GestureAlbumListReq cur = (Nox2Packet.GestureAlbumListReq) callbackData.getResult();
                                List<Music> deviceMusics = cur.musics;
                                musics.clear();
                                musics = deviceMusics;

                                LogUtil.logTemp(TAG + "       专辑编辑页面，设备音乐          " + new Gson().toJson(musics));
                                mTopNum.setText(getString(R.string.current_five_album));
                                new AlbumDataTask().execute();

                            } else {
                                showView(false);
                            }
                            break;
                        case 7008://设备发送专辑
                            // On success the top rows are cached and the screen closes. On failure
                            // the dialog's left button closes the screen and its right button runs
                            // SaveConfig again.
                            if (callbackData.isSuccess()) {

                                SPUtils.saveWithUserId("edit_album_top_musics", new Gson().toJson(mTopDatas));
                                finish();
                            } else {
                                DialogUtil.showSaveAndNetDialog(SwitchAlbumActivity.this, getResources().getString(R.string.save_data_fail),
                                        getResources().getString(R.string.try_next_time),
                                        getResources().getString(R.string.retry), new DialogUtil.AlertDialogListener() {
                                            @Override
                                            public void onConfirm() {
                                            }

                                            @Override
                                            public void leftButton(CommonDialog dialog) {
                                                super.leftButton(dialog);
                                                dialog.dismiss();
                                                finish();
                                            }

                                            @Override
                                            public void rightButton(CommonDialog dialog) {
                                                super.rightButton(dialog);
                                                dialog.dismiss();
                                                SaveConfig();
                                            }
                                        });
                            }
                            break;
                    }
                }
            });
        }
    };

    /**
     * When Wi-Fi goes from disconnected to connected it reconnects the device and calls
     * reShowView, which shows loading and requests the list if the device is already connected.
     * The null check covers broadcasts that arrive before initManager.
     */
    private BroadcastReceiver mNetStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (NetUtils.isWifiConnected(SwitchAlbumActivity.this)) {
                    if (!preWifiConnected) {//wifi未链接时
                        if (mINoxManager != null) {
                            mINoxManager.connectDevice();
                            reShowView();
                        }
                    }
                    preWifiConnected = true;
                } else {
                    preWifiConnected = false;
                }
            }
        }
    };

    /**
     * The callback is unregistered when the window detaches, so later device events no longer
     * reach this activity.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mINoxManager != null && baseCallback != null) {
            mINoxManager.unRegistCallBack(baseCallback);
        }
    }

    private void setNoMoreNews() {
        mPtrl.setNomoreMessage();
    }


    /**
     * Measures every row with unspecified size, adds the divider height between rows, and sets the
     * total as the ListView's height so every row shows without the list scrolling on its own.
     * Example: three 80px rows with a 2px divider give 80*3 + 2*2 = 244px.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        //获取到ListView对应的Adapter  
        BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
        if (listAdapter == null) {
            //没有设置数据适配器则直接返回
            return;
        }
        int totalHeight = 0;
        //拿到ListView子项的数目  
        int len = listAdapter.getCount();

        for (int i = 0; i < len; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            //测量子项View 的宽高  
            listItem.measure(0, 0);
            //获取子项View 合计高度  
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        //listView.getDividerHeight()获取子项间分隔符占用的高度  
        //params.height最后得到ListView 完整显示所需要的高度  
        params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
    }


    /**
     * One adapter class serves both lists. setData picks the mode (top or more), and the attached
     * listener decides what a tap on the icon does.
     */
    private class AlbumAdapter extends BaseAdapter {
        private AlbumClickListener listener;
        private AlbumType mCurrentType;
        private List<RecordListBean> datas;

        @Override
        public int getCount() {
            // A null list counts as zero rows; the init methods rely on this before any data is
            // bound.
            return datas == null ? 0 : datas.size();
        }

        /**
         * Stores the list reference itself, so later edits to mTopDatas or mMoreDatas appear after
         * notifyDataSetChanged.
         */
        public void setData(AlbumType type, List<RecordListBean> datas) {
            this.mCurrentType = type;
            this.datas = datas;
        }

        public void setListener(AlbumClickListener listener) {
            this.listener = listener;
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through MoreViewHolder, so each bind must reset the icon image. The
         * click listener is set again on every bind so that the position it captures matches the
         * row now shown.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MoreViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.view_add_album, null);
                holder = new MoreViewHolder();
                holder.im_icon = (ImageView) convertView.findViewById(R.id.iv_album_pic);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_album_name);
                holder.im_add = (ImageView) convertView.findViewById(R.id.add_iv);
                convertView.setTag(holder);
            } else {
                holder = (MoreViewHolder) convertView.getTag();
            }
            if (mCurrentType == AlbumType.TYPE_TOP) {//顶部类型
                holder.im_add.setImageResource(R.drawable.device_btn_editalbum_subtract_nor);

                if (position == 0 || position == 1) {//第一个和第二不能点击
                    // setOnClickListener below makes the icon clickable again, so the real guard
                    // for the first two rows is the position check in the top listener.
                    holder.im_add.setClickable(false);
                    holder.im_add.setImageResource(R.drawable.device_btn_editalbum_subtract_dis);
                } else {
                    holder.im_add.setClickable(true);
                }

            } else if (mCurrentType == AlbumType.TYPE_MORE) {//更多类型
                // In the more list the icon's look depends on the top list's size: a plus icon
                // while fewer than ten albums are selected, a disabled one at ten.
                if (mTopDatas.size() < 10) {
                    holder.im_add.setImageResource(R.drawable.device_btn_editalbum_plus_nor);

                } else {
                    holder.im_add.setClickable(false);
                    holder.im_add.setImageResource(R.drawable.device_btn_editalbum_plus_dis);
                }
            }

            RecordListBean recordListBean = datas.get(position);
            String indexPic = recordListBean.getIndexPic();
            // Picasso loads the cover into the recycled ImageView and shows the launcher icon when
            // the load fails.
            Picasso.with(mContext).load(indexPic).error(R.drawable.ic_launcher).into(holder.im_icon);
            holder.tv_name.setText(recordListBean.getAlbumName());
            holder.im_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(position);
                    }
                }
            });
            return convertView;
        }

        /**
         * Rows move between the two lists, so any change resizes both ListViews and not just the
         * one this adapter feeds.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            setListViewHeightBasedOnChildren(mTopLv);
            setListViewHeightBasedOnChildren(mMoreLv);
        }

        class MoreViewHolder {
            ImageView im_add;
            TextView tv_name;
            ImageView im_icon;
        }
    }

    private interface AlbumClickListener {
        void onClick(int position);
    }

    enum AlbumType {
        TYPE_TOP,//上面的专辑列表
        TYPE_MORE;//更多专辑
    }

    /**
     * One non-cancelable dialog is reused: it is dismissed if already showing, shown again, and
     * its timeout restarted. Because the previous timer is removed first, only the latest call's
     * ten-second timer runs.
     */
    @Override
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        //设置文字
        loadingDialog.setMessage(getString(R.string.loading));
        //显示
        loadingDialog.show();
        baseHandler.removeCallbacks(hideDialogRunnable);
        baseHandler.postDelayed(hideDialogRunnable, DIALOG_TIME_OUT);
    }

    /**
     * Does nothing after the activity has gone. Otherwise it dismisses the dialog and cancels the
     * pending timeout.
     */
    @Override
    public void hideLoading() {
        if (ActivityUtil.isActivityAlive(this)) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                baseHandler.removeCallbacks(hideDialogRunnable);
            }
        }
    }

    /**
     * Built during construction on the main thread, so the timeout runnable runs on the UI thread.
     */
    private Handler baseHandler = new Handler();
    private Runnable hideDialogRunnable = new Runnable() {
        @Override
        public void run() {
            hideLoading();
        }
    };

}
