/*
 * Shows the scene's alarm list, lets the user switch each alarm on or off, delete it, or open a
 * screen to add or edit one. Alarms come from SceneUtils into mAlarms and are shown through a
 * ClockAdapter that copies that list, so most refreshes build a new adapter. A switch change or a
 * delete is first sent to the device through an IAlarmManager. The result comes back on mCallback,
 * which then runs EditAlarmHttp or DeleteAlarmHttp to sync the server and update the screen.
 * Fields such as mCurrentAlarmClock, mIsOpen, deleteData and device carry the alarm being worked
 * on from the user action, through the device callback, to the server task.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.medicaSwipeMenuListView.MedicaSwipMenuListView;
import com.renledex.xiangshui.common.views.medicaSwipeMenuListView.SwipeMenu;
import com.renledex.xiangshui.common.views.medicaSwipeMenuListView.SwipeMenuCreator;
import com.renledex.xiangshui.common.views.medicaSwipeMenuListView.SwipeMenuItem;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.IAlarmManager;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.utils.AlarmUtils;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闹钟列表 修改
 *
 */
public class ClockListActivity extends BaseNetActivity implements MedicaSwipMenuListView.OnMenuItemClickListener {

    /**
     * Intent extra key telling AddClockActivity whether to create an alarm (VALUE_ADD_WAY) or edit
     * one (VALUE_EDIT_WAY, sent together with "alarmid").
     */
    public static final String KEY_JUMPWAY = "GO_2_OTHER_ACTIVITY";
    public static final int VALUE_ADD_WAY = 0;
    public static final int VALUE_EDIT_WAY = 1;
    /**
     * Intent extra key for the short deviceType the new or edited alarm belongs to.
     */
    public static final String DEVICE_TYPE = "device_type";

    @InjectView(R.id.clock_list_head_view)
    HeaderView mHeadView;

    @InjectView(R.id.clock_list_lv)
    MedicaSwipMenuListView mList;

    @InjectView(R.id.iv_add)
    ImageView ivAdd;

    @InjectView(R.id.no_alarm)
    RelativeLayout rlNoAlarm;// 暂无闹钟提示

    /**
     * Working list of alarms on screen; it is reloaded by GetClockTask and trimmed by
     * removePhoneAlarmIfNeed and filterAlarm.
     */
    private List<SceneAlarmClock> mAlarms; // 闹钟列表
    private ClockAdapter mAlarmAdapter; // 交互
    /**
     * Device types that can take alarms; its size decides whether the add button shows and whether
     * addClock opens AddClockActivity directly or a chooser.
     */
    private List<Short> mSleepHelperDevicesType; // 所有可添加闹钟的助眠设备类型
    /**
     * Device types in the order shown by the chooser dialog; HelperItemListener reads it by row
     * position, so it must match the adapter data set in showMenu.
     */
    private List<Short> mSortDevicesType; // 所有助眠设备 智能排序后
    /**
     * Set in initData from SceneUtils.getSleepHelpDeviceType(100); any value other than -1 makes
     * removePhoneAlarmIfNeed drop deviceType -1 alarms.
     */
    private short mSleepSceneHelperType; // 场景自身闹钟类型

    // 是否有闹钟开启失败需要恢复状态
    private boolean mConnectedUpdateAlarm;

    // 标示SwipeView处于编辑状态
    private boolean deleteEditStatus = false;

    private IAlarmManager mIAlarmManager;
    /**
     * Alarm whose switch was last changed; mCallback, EditAlarmHttp and editAlarmFail all read it,
     * so it must be set before a command goes to the device.
     */
    private SceneAlarmClock mCurrentAlarmClock;
    /**
     * isOpen value of mCurrentAlarmClock before the switch change, put back by editAlarmFail when
     * the device or the server fails.
     */
    private int mIsOpen;
    /**
     * Alarm picked from the swipe menu; it is read again when the delete result arrives and when
     * DeleteAlarmHttp removes it from mAlarms.
     */
    private SceneAlarmClock deleteData;// 要删除的Clock数据
    private NetworkInfo netInfo;
    private ConnectivityManager mConnectivityManager;

    // 是否不再提醒
    private boolean noticeTips;
    /**
     * Device for the alarm being deleted; the failure dialog in the 5003 branch uses its
     * deviceType.
     */
    private Device device;
    /**
     * One chooser adapter reused by every showMenu call; its data is swapped each time.
     */
    HelperItemAdatper adatper = new HelperItemAdatper();

    /**
     * Inflates the layout and injects views before initData, initView and initEvent, because those
     * steps use mList, mHeadView and ivAdd.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_clock_list);
        ButterKnife.inject(this);
        initData();
        initView();
        initEvent();
        // 注册网络和蓝牙监听广播
        IntentFilter filter = new IntentFilter();
        // Network and Bluetooth changes both rebuild the list, because removePhoneAlarmIfNeed and
        // the switch interception depend on them.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered after initView so mAlarms and mList already exist when a broadcast arrives;
        // onDestroy unregisters it.
        registerReceiver(myNetReceiver, filter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload runs in the background; its onPostExecute rebuilds the list and repeats the
        // button and one-time-alarm checks on the fresh data.
        new GetClockTask().execute();
        // 根据助眠设备 更新添加按钮
        updateAddAlarmButton();
        // Runs at once on the list already held, so expired one-time alarms show as off before
        // GetClockTask finishes.
        checkInvalidOnceAlarm();
        // The flag is cleared before the switch so the playback mode changes once per set flag.
        if (GlobalInfo.isPlayClockMusic) {
            GlobalInfo.isPlayClockMusic = false;
            setMusic2BluetoothModel();
        }
    }

    /**
     * 去掉 不在助眠设备类型列表中的闹钟
     */
    private void filterAlarm() {
        //从软件获取的闹钟列表集合中去掉固件已经移除的闹钟列表
        ArrayList<SceneAlarmClock> removeList = new ArrayList<>();

        // A deviceType -1 alarm is always kept; any other alarm whose type is missing from
        // mSleepHelperDevicesType is removed, and nothing is removed while that list is null.
        // Example: helper types [12] with alarms of types -1, 12 and 23 leaves the -1 and 12
        // alarms.
        for(SceneAlarmClock alarmclock : mAlarms){
            if(alarmclock.deviceType != -1 && mSleepHelperDevicesType != null && !mSleepHelperDevicesType.contains(alarmclock.deviceType))
                removeList.add(alarmclock);
        }
        mAlarms.removeAll(removeList);
    }

    // 助眠音乐正在手机上播放时 切换为蓝牙播放模式
    private void setMusic2BluetoothModel() {
        // Only acts when the scene's CentralManager exists, its current album music is playing,
        // and that music's playWay is PHONE.
        CentralManager centeralManager = SceneUtils.getCenteralManager(this, 100);
        if (centeralManager != null) {
            Music curSleepAidAlbumMusic = centeralManager.getCurSleepAidAlbumMusic();
            if (curSleepAidAlbumMusic != null && centeralManager.musicIsPlaying(null)
                    && curSleepAidAlbumMusic.playWay == Music.PlayWay.PHONE) {
                MusicUtils.nox2BluetoothPlayModeCtl(mContext, true, curSleepAidAlbumMusic);
            }
        }
    }

    /**
     * Closes any open swipe menu so a row isn't left half open when the screen comes back.
     */
    @Override
    protected void onPause() {
        mList.smoothCloseMenu();
        super.onPause();
    }

    // 网络和蓝牙状态 广播接收
    private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Both branches run removePhoneAlarmIfNeed and then build a new ClockAdapter, because
            // the adapter holds its own copy of mAlarms.
            String action = intent.getAction();
            // 广播类型 是网络变化
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                netInfo = mConnectivityManager.getActiveNetworkInfo();
                // A null active network means no connection, and the list is then left as it is.
                if (netInfo != null) {// 联网状态
                    // 移除手机闹钟 并刷新
                    removePhoneAlarmIfNeed();
                    mAlarmAdapter = new ClockAdapter(mAlarms);
                    mList.setAdapter(mAlarmAdapter);
                }
            }
            // 广播类型 是蓝牙变化
            else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Only the final ON and OFF states trigger a rebuild; the turning-on and
                // turning-off states are ignored.
                int stateNonValue = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                // 判断 蓝牙是否开启或关闭
                if (stateNonValue == BluetoothAdapter.STATE_ON || stateNonValue == BluetoothAdapter.STATE_OFF) {
                    // 移除手机闹钟 并刷新
                    removePhoneAlarmIfNeed();
                    mAlarmAdapter = new ClockAdapter(mAlarms);
                    mList.setAdapter(mAlarmAdapter);
                }
            }
        }
    };

    // 回调 自定义
    private BaseCallback mCallback = new BaseCallback() {
        // Finishes a switch change that was waiting for the device to connect. CONNECTED sends the
        // pending update, DISCONNECT reports failure, and either way mConnectedUpdateAlarm is
        // cleared so it happens once.
        @Override
        public void onStateChange(IDeviceManager deviceManager, String deviceId, CONNECTION_STATE state) {
            // mConnectedUpdateAlarm is set only by the switch listener when the device wasn't
            // connected, so other connection changes are ignored here.
            if (state == CONNECTION_STATE.CONNECTED && mConnectedUpdateAlarm) {
                if (mIAlarmManager != null) {
                    mIAlarmManager.alarmUpdate(mCurrentAlarmClock);
                }
                mConnectedUpdateAlarm = false;
            }

            if (state == CONNECTION_STATE.DISCONNECT && mConnectedUpdateAlarm) {
                mConnectedUpdateAlarm = false;
                editAlarmFail();
            }
        }

        // Handled on the UI thread because both branches show dialogs or change views.
        @Override
        public void onDataCallback(final CallbackData callbackData) {

            Log.e(TAG, "onDataCallback=============== callbackData.getType = " + callbackData.getType());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (callbackData.getType()) {
                        // On success a -1 alarm with the scene running restores GlobalInfo's alarm
                        // flags. Types that skip the server (-1 and 2, see needHttp) finish here
                        // with a success tip and a local reset; other types go on to
                        // EditAlarmHttp. On failure the switch is put back.
                        case 5002:

                            if (callbackData.isSuccess()) {
                                // 修改的如果是手机闹钟，且场景正在进行，同步恢复软件闹钟状态
                                if (mCurrentAlarmClock.deviceType == -1) {
                                    if (GlobalInfo.getSceneStatus()) {
                                        GlobalInfo.setPhoneAlarmValid(true);
                                        GlobalInfo.mStart = true;
                                    }
                                }

                                // 判断修改闹钟的类型 是否需要web更新数据
                                short chooseClockDeviceType = mCurrentAlarmClock.deviceType;
                                // 不需要web更新的设备类型
                                if (!needHttp(chooseClockDeviceType)) {
                                    // Reloads local alarms from the user's scene configuration,
                                    // because no server round trip follows for these types.
                                    DialogUtil.showTips(ClockListActivity.this,
                                            getString(R.string.save_data_success));
                                    AlarmUtils.alarmInitLocal(User.getSceneConfigAlarmArrayList());
                                    hideLoading();
                                } else {
                                    // EditAlarmHttp posts fields from mCurrentAlarmClock, so it
                                    // needs that alarm to be set.
                                    if (mCurrentAlarmClock != null)
                                        new EditAlarmHttp().execute();
                                }
                            } else {
                                editAlarmFail();
                            }
                            break;

                        // Delete result. Success, or error code 4, sends the tick broadcast and
                        // then deletes on the server. Any other result hides loading and shows the
                        // connection-failure dialog for the saved device.
                        case 5003:

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (callbackData.isSuccess()
                                            || callbackData.getErrorCode() == 4) {
                                        // 发送广播，自己列表弹窗隐藏
                                        mContext.sendBroadcast(new Intent("action_brocast_start_time_tick"));
                                        // false means the task's success path removes the alarm
                                        // from the list and reloads, not only the server record.
                                        new DeleteAlarmHttp(deleteData,false).execute();
                                    } else {
                                        // 刷新UI、 弹窗失败提示
                                        hideLoading();
                                        DialogUtil.showConnectFailDialg(device.deviceType, ClockListActivity.this);
                                    }
                                }
                            });
                            break;
                    }
                }

                // Only types -1 and 2 return false, so every other type syncs with the server
                // after the device confirms.
                private boolean needHttp(int chooseClockDeviceType) {
                    return chooseClockDeviceType != -1
                            && chooseClockDeviceType != 2;
                }
            });
        }
    };

    // 闹钟条目点击 手机闹钟进入手机闹钟编辑 其余进入闹钟编辑
    private AdapterView.OnItemClickListener mClockItemClick = new AdapterView.OnItemClickListener() {
        // deviceType -1 alarms open PhoneEditClockActivity with no extras; others open
        // AddClockActivity in edit mode with their seqid and type.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SceneAlarmClock clock = mAlarms.get(position);
            if (clock.deviceType == -1) {
                startActivity(PhoneEditClockActivity.class);
            } else {
                Intent it = new Intent(ClockListActivity.this, AddClockActivity.class);
                it.putExtra("alarmid", clock.getSeqid());
                it.putExtra(KEY_JUMPWAY, VALUE_EDIT_WAY);
                it.putExtra(DEVICE_TYPE, clock.deviceType);
                startActivity(it);
            }
        }
    };

    // 初始化 闹钟管理器
    private void initAlarmManager(Device device) {
        // Unregisters mCallback from the previous manager before taking the new one, so this
        // screen listens on only the manager it last set up.
        unInitAlarmManager();
        mIAlarmManager = (IAlarmManager) DeviceManager.getManager(this, device);
        if (mIAlarmManager != null) {
            mIAlarmManager.registCallBack(mCallback, TAG);
        }
    }

    /**
     * Keeps mIAlarmManager set after unregistering; initAlarmManager replaces it.
     */
    private void unInitAlarmManager() {
        if (mIAlarmManager != null) {
            mIAlarmManager.unRegistCallBack(mCallback);
        }
    }

    /**
     * Reads the tip preference and first alarm data; it runs before initView, which filters the
     * list and builds the adapter from it.
     */
    private void initData() {

        // Stored in noticeTips; the switch listener sets it true after the first tip in this
        // screen, and this class doesn't write it back to mSp.
        noticeTips = mSp.getBoolean("alarm_tips_no_notice_again", false);

        // 获取闹钟
        mAlarms = SceneUtils.getAllAlarms();

        for (SceneAlarmClock sceneAlarmClock : mAlarms) {
            LogUtil.e(TAG, "initData============ sceneAlarmClock:" + sceneAlarmClock);
        }

        // 获取所有助眠设备类型
        mSleepHelperDevicesType = SceneUtils.getAllSleepHelperDeviceType();


        // 如果是手机闹钟,移除手机闹钟 并刷新
        mSleepSceneHelperType = SceneUtils.getSleepHelpDeviceType(100);
        // Uses mSleepSceneHelperType, set on the line above, so this order must stay.
        removePhoneAlarmIfNeed();
    }

    /**
     * 移除手机闹钟 如果需要移除 并刷新
     */
    private void removePhoneAlarmIfNeed() {
        // When the scene's own type is -1, deviceType -1 alarms stay in the list.
        if (mSleepSceneHelperType != -1) {
            // 遍历 移除手机闹钟
            List<SceneAlarmClock> removeList = new ArrayList<>();
            for (SceneAlarmClock sceneAlarmClock : mAlarms) {
                if (sceneAlarmClock.deviceType == -1) {
                    removeList.add(sceneAlarmClock);
                }
            }
            mAlarms.removeAll(removeList);
            // 刷新UI
            if (mAlarmAdapter != null) {
                mAlarmAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Posted to the UI thread because it is also called from the device callback and from the
     * connection-state callback.
     */
    private void editAlarmFail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                // Null when no switch change has happened, so there's no alarm to revert.
                if (mCurrentAlarmClock == null) {
                    LogUtil.logTemp(TAG + "编辑闹钟，mCurrentAlarmClock为空异常");
                    return;
                }
                // 手机失败 为网络失败 -- 其余的为 蓝牙和助眠仪连接失败(使用Base)
                if (mCurrentAlarmClock.deviceType == -1) {
                    DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
                } else {
                    DialogUtil.showConnectFailDialg(mCurrentAlarmClock.deviceType, ClockListActivity.this);
                }
                // 刷新UI
                mCurrentAlarmClock.isOpen = mIsOpen;
                // The reverted clock is the same object the adapter holds, so a redraw shows the
                // switch back in its old position. Example: turning a switch on sets isOpen 1 with
                // mIsOpen 0; a failure puts isOpen back to 0.
                if (mAlarmAdapter != null) {
                    mAlarmAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Runs when the swipe menu's delete item is tapped; position is the adapter position, and the
     * row's view is found by subtracting the first visible position.
     */
    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

        // A row can be off screen, so getChildAt may return something that isn't a
        // SwipeMenuLayout; then the list closes whatever menu is open.
        View item = mList.getChildAt(position - mList.getFirstVisiblePosition());
        if (item instanceof SwipeMenuLayout) {
            ((SwipeMenuLayout) item).closeMenu();
        } else {
            mList.smoothCloseMenu();
        }

        // Saved in deleteData, because the device callback and DeleteAlarmHttp finish the delete
        // later.
        deleteData = mAlarmAdapter.getItem(position);
        // deviceType -1 alarms are never deleted from here; the menu just closes.
        if (deleteData.deviceType != -1) {
            // 删除当前闹钟
            delete(deleteData);
        }

        return true;
    }

    /**
     * 删除当前闹钟
     *
     * @param mSceneAlarmClock 要删除的闹钟
     */
    private void delete(SceneAlarmClock mSceneAlarmClock) {
        // Stored in the field because the 5003 failure branch reads device.deviceType.
        device = SceneUtils.getDevice(mSceneAlarmClock.getDeviceType());
        initAlarmManager(device);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity may have finished before this runnable runs; then nothing is shown.
                if (!ActivityUtil.isActivityAlive(ClockListActivity.this)) return;
                // 判断是否能进行闹钟操作
                if (AddClockActivity.judgeBeforeAlarmOperation(ClockListActivity.this, device.deviceType, true)) {
                    return;
                }

                // 显示加载框
                showLoading(R.string.waiting);
                // With no manager nothing is sent; the loading dialog shown just above stays until
                // onActivityResult or another step hides it.
                if (mIAlarmManager != null) {
                    // 连接上设备
                    if (mIAlarmManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        // 发送删除指令
                        mIAlarmManager.alarmDelete(mSceneAlarmClock);
                    } else {
                        // When not connected the delete is not queued; the user sees the failure
                        // dialog while a connection is started, and must delete again afterwards.
                        hideLoading();
                        DialogUtil.showConnectFailDialg(device.deviceType, ClockListActivity.this);
                        mIAlarmManager.connectDevice();
                    }
                }
            }
        });
    }


    /**
     * ivAdd uses this activity as its click listener, handled in onClick.
     */
    private void initEvent() {
        mList.setOnItemClickListener(mClockItemClick);
        mList.setOnMenuItemClickListener(this);
        ivAdd.setOnClickListener(this);// 添加闹钟按钮

        // 添加对滑动的监听
        mList.setOnSwipeListener(new MedicaSwipMenuListView.OnSwipeListener() {

            // For the first row, when it holds a -1 alarm, start and move set the list touch state
            // to 0 and end closes the menu. Together with onMenuItemClick skipping -1 alarms, that
            // row is not deleted from here. These handlers read mAlarms.get(0) directly.
            @Override
            public void onSwipeStart(int position) {
                SceneAlarmClock sceneAlarmClock = mAlarms.get(0);
                if(position <= 0 && sceneAlarmClock.deviceType == -1)
                    mList.setTouchState(0);
            }

            @Override
            public void onSwipePre(int position) {

            }

            @Override
            public void onSwipeMoving(int position) {
                SceneAlarmClock sceneAlarmClock = mAlarms.get(0);
                if(position <= 0 && sceneAlarmClock.deviceType == -1)
                    mList.setTouchState(0);
            }

            @Override
            public void onSwipeEnd(int position) {
                SceneAlarmClock sceneAlarmClock = mAlarms.get(0);
                if(position <= 0 && sceneAlarmClock.deviceType == -1)
                    mList.smoothCloseMenu();
            }
        });
    }

    /**
     * Switches off every one-time alarm that isOnceAlarm and that isValidForOnceAlarm rejects,
     * changing it in memory first. UpdateClocksTask then posts each changed alarm to the server.
     */
    private void checkInvalidOnceAlarm() {
        ArrayList<SceneAlarmClock> results = new ArrayList<>();
        for (SceneAlarmClock sceneAlarmClock : mAlarms) {
            if (sceneAlarmClock.isOnceAlarm()) {
                if (!sceneAlarmClock.isValidForOnceAlarm(mSp)) {
                    if (sceneAlarmClock.isOpen == 1) {
                        sceneAlarmClock.isOpen = 0;
                        results.add(sceneAlarmClock);
                    }
                }
            }
        }

        Log.e(TAG, "checkInvalidOnceAlarm========================= results = " + results);
        // Runs even when results is empty; the task then sends no request.
        new UpdateClocksTask(results).execute();
    }

    /**
     * 根据助眠设备类型数量 显示或隐藏添加闹钟按钮
     */
    private void updateAddAlarmButton() {
        // Hidden when no helper device type can take alarms, so addClock's empty case can only be
        // reached while the list is stale.
        if (mSleepHelperDevicesType.size() <= 0) {
            ivAdd.setVisibility(View.GONE);
        } else {
            ivAdd.setVisibility(View.VISIBLE);
        }
    }

    // 初始化 用户交互 包括adapter的更新、
    private void initView() {

        // Each row's swipe menu has one delete item; its index in onMenuItemClick is always 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(mContext);
                openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.COLOR_7)));
                openItem.setWidth(getResources().getDimensionPixelSize(R.dimen.swiper_listview_menu_width));
                openItem.setTitle(getString(R.string.delete));
                openItem.setTitleSize(14);
                openItem.setTitleColor(getResources().getColor(R.color.COLOR_9));
                menu.addMenuItem(openItem);
            }
        };

        mList.setMenuCreator(creator);

        // 更新adapter
        filterAlarm();
        // filterAlarm must run first so the adapter's copy leaves out alarms for types that are
        // gone.
        mAlarmAdapter = new ClockAdapter(mAlarms);
        mList.setAdapter(mAlarmAdapter);

        // 左侧返回按钮
        mHeadView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }
        });

        // 右侧编辑按钮
        mHeadView.setRightListener(new HeaderView.onClickRightListener() {
            // Toggles edit mode. The static MedicaSwipMenuListView.status is shared by all
            // instances, and each row's delete icon and switch follow deleteEditStatus when the
            // adapter redraws.
            @Override
            public void onRightClick(View v) {
                // 处理删除逻辑
                deleteEditStatus = !deleteEditStatus;
                MedicaSwipMenuListView.status = deleteEditStatus;
                mHeadView.setRightIcon(deleteEditStatus ? R.drawable.device_btn_page_ok_nor
                        : R.drawable.common_nav_btn_edit);
                mAlarmAdapter.notifyDataSetChanged();
            }
        });

        // 判断 列表中是否有闹钟 有显示编辑按钮 否则显示提示
        if (mAlarms != null && mAlarms.size() > 0) {
            // EditeIcon below can hide the edit button again when the only alarm is a -1 one.
            mHeadView.setRightImgVisible(true);
            rlNoAlarm.setVisibility(View.GONE);
        } else {
            mHeadView.setRightImgVisible(false);
            rlNoAlarm.setVisibility(View.VISIBLE);
            AlarmSizeZero();
        }
        EditeIcon(mAlarms);
    }

    /**
     * Hides the edit button only when the list holds exactly one alarm and its deviceType is -1;
     * otherwise it leaves the button as it is.
     */
    private void EditeIcon(List<SceneAlarmClock> mAlarms) {
        // 如果当前列表只有手机闹钟 隐藏编辑按钮
        if (mAlarms == null || mAlarms.size() != 1)
            return;
        if (mAlarms.get(0).deviceType == -1) {
            mHeadView.setRightImgVisible(false);
        }
    }

    // 闹钟列表长度为0时 清除编辑状态
    private void AlarmSizeZero() {
        // Resets both the static list flag and the screen's flag so an empty list never stays in
        // edit mode.
        MedicaSwipMenuListView.status = deleteEditStatus = false;
        mHeadView.setRightIcon(deleteEditStatus ? R.drawable.device_btn_page_ok_nor
                : R.drawable.common_nav_btn_edit);// 闹钟列表为空时 修改编辑状态
    }

    /**
     * Only the add button is routed here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add: // 添加按钮
                addClock();
                break;
            default:
                break;
        }
    }

    /**
     * 点击 闹钟添加
     */
    private void addClock() {
        // 不存在助眠设备 或者无法获取
        if (mSleepHelperDevicesType.isEmpty()) {
            // Nothing else happens when no type is available.
            LogUtil.e(TAG, "addAlarm=============== case 1, no sleephelper device");
        }
        // 仅存在一个助眠设备
        else if (mSleepHelperDevicesType.size() == 1) {
            // With one type, the 5-alarm limit is checked here, and AddClockActivity opens only
            // below that count. Example: 4 alarms opens the screen, 5 shows max_count_per_device.
            LogUtil.e(TAG, "addAlarm=============== case 2, one sleephelper device");
            // 已添加设备闹钟数量达到5个，需要toast提示
            if (SceneUtils.getAlarmCountByType(mSleepHelperDevicesType.get(0)) >= 5) {
                DialogUtil.showTips(ClockListActivity.this, R.string.max_count_per_device);
            } else {
                // 直接进入新建闹钟页面
                Intent it = new Intent(ClockListActivity.this, AddClockActivity.class);
                it.putExtra(KEY_JUMPWAY, VALUE_ADD_WAY);
                it.putExtra(DEVICE_TYPE, mSleepHelperDevicesType.get(0));
                startActivity(it);
            }
        }
        // 存在多个助眠设备 弹出dialog
        else {
            // With two or more types the user picks one in showMenu's dialog, and the limit is
            // checked in HelperItemListener.
            LogUtil.e(TAG, "addAlarm=============== case 3, two or more sleephelper device");
            showMenu();
        }
    }


    // 判断 是否需要拦截闹钟开关操作
    private boolean shouldIntercept(SceneAlarmClock clock) {
        // 判断设备是否需要使用Wifi、蓝牙并进行拦截
        boolean wifiOrBle = !(NetUtils.isNetworkConnected(this) && (BluetoothUtil.isBluetoothEnabled() || !needBle(clock.deviceType)));
        // 移动网络
        boolean mobile = NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_MOBILE && needWifi(clock.deviceType);
        // true when there is no network, when Bluetooth is off for a type that needs it (24 or
        // 11), or when the phone is on mobile data for a type that needs Wi-Fi (12 or 23).
        // Example: type 24 with network on and Bluetooth off gives wifiOrBle true.
        return wifiOrBle || mobile;
    }

    /**
     * Clears the static edit flag so the next list made doesn't start in edit mode, then releases
     * the manager callback and the receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 影响 闹钟列表编辑状态
        MedicaSwipMenuListView.status = false;
        unInitAlarmManager();
        if (myNetReceiver != null) {
            this.unregisterReceiver(myNetReceiver);
        }
    }

    /**
     * Left empty; this screen makes its requests in its own AsyncTasks.
     */
    @Override
    protected void onHttpCallback(int what, BaseBean resp) {
    }

    /**
     * 2457 is the request code used with the Bluetooth enable request in the switch touch handler;
     * that result returns early, while every other result hides the loading dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2457) {
            if (SleepUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED) {
                // Activity.RESULT_CANCELED = 0, Activity.RESULT_OK = -1
            }
            return;
        }
        hideLoading();
    }

    // 清除 过滤数据
    private void removePhoneAndNull(ArrayList<Device> devices) {
        // Removes devices of type -1 and 20000 in place through the iterator, so the chooser never
        // lists them.
        Iterator<Device> iterator = devices.iterator();
        while (iterator.hasNext()) {
            Device next = iterator.next();
            if (next.deviceType == -1 || next.deviceType == 20000) {
                iterator.remove();
            }
        }
    }

    /**
     * Builds the chooser from SceneUtils' helper devices after filtering and sorting with sort2,
     * then shows a bottom dialog whose rows open AddClockActivity.
     */
    private void showMenu() {
        // 所有助眠仪的设备
        ArrayList<Device> allSleepHelperDevices = SceneUtils.getAllSleepHelperDevices();
        removePhoneAndNull(allSleepHelperDevices);
        // The types are pulled from the sorted list so row i of the dialog matches
        // mSortDevicesType.get(i) in HelperItemListener.
        ArrayList<Device> sort2 = SceneUtils.sort2(allSleepHelperDevices);
        mSortDevicesType = new ArrayList<>();

        for (int i = 0; i < sort2.size(); i++) {
            short deviceType = sort2.get(i).deviceType;
            mSortDevicesType.add(deviceType);
        }

        adatper.setData(mSortDevicesType);
        CommonDialog dialog = new CommonDialog(this, R.style.DateDialog, R.layout.view_show_clocklist_helper_list,
                1.0f);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.common_dialog_style);
        dialog.setMethod(new CommonDialog.Method() {
            @Override
            public void setView(CommonDialog dialog, View view) {
                ListView lv = (ListView) view.findViewById(R.id.lv_clock_list_helper);
                lv.setAdapter(adatper);
                lv.setOnItemClickListener(new HelperItemListener(dialog));
                // The bottom button is hidden, so the dialog closes only when HelperItemListener
                // dismisses it or through its own default handling.
                view.findViewById(R.id.bt_bottom).setVisibility(View.GONE); // 隐藏取消，与loading弹窗类似
            }
        });

        dialog.show();
    }

    // 设备是否需要蓝牙
    private boolean needBle(short deviceType) {
        // Types 24 and 11 require Bluetooth; shouldIntercept and the touch handler use this.
        return deviceType == 24 || deviceType == 11;
    }

    // 与需要Web相关的数据同步 网络问题
    private boolean needNetWork(short deviceType) {
        // Returns true for types 2, 12 and 23.
        return deviceType == 2
                || deviceType == 12
                || deviceType == 23;
    }

    // 手机环境是否需要和硬件设备同wifi
    private boolean needSameWifi(short deviceType) {
        // True for 12 and 23; the switch listener then checks the Wi-Fi network with Nox2WManager
        // before sending anything.
        return deviceType == 12 || deviceType == 23;
    }

    // 手机网络是否必须使用wifi
    private boolean needWifi(short deviceType) {
        // True for 12 and 23; on mobile data their switches are intercepted.
        return deviceType == 23 || deviceType == 12;
    }

    /**
     * Adapter for the device-type chooser; each row shows SleepUtil.getProductName for one type.
     */
    private class HelperItemAdatper extends BaseAdapter {

        /**
         * Its own list, separate from the outer field of the same name, filled by showMenu through
         * setData.
         */
        private List<Short> mSleepHelperDevicesType;

        public void setData(List<Short> mSleepHelperDevicesType) {
            this.mSleepHelperDevicesType = mSleepHelperDevicesType;
        }

        @Override
        public int getCount() {
            if (mSleepHelperDevicesType != null && mSleepHelperDevicesType.size() > 0)
                return mSleepHelperDevicesType.size();
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return mSleepHelperDevicesType.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View layout = null;

            // Reuses a recycled row through its ViewHolder tag and inflates only when no view is
            // passed.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                layout = getLayoutInflater().inflate(R.layout.view_show_clocklist_helper_item, null);
                viewHolder.tvDeviceName = (TextView) layout.findViewById(R.id.tv_clocklist_helper_item);
                layout.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                layout = convertView;
            }

            short deviceType = mSleepHelperDevicesType.get(position);
            viewHolder.tvDeviceName.setText(SleepUtil.getProductName(deviceType));
            return layout;
        }

        class ViewHolder {
            TextView tvDeviceName;
        }
    }

    /**
     * Keeps the dialog so it can be dismissed once a type is accepted; while the limit is reached
     * the dialog stays open.
     */
    private class HelperItemListener implements AdapterView.OnItemClickListener {

        private CommonDialog commonDialog;

        public HelperItemListener(CommonDialog commonDialog) {
            this.commonDialog = commonDialog;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the outer mSortDevicesType, which showMenu set to the same list this dialog's
            // adapter shows.
            short deviceType = mSortDevicesType.get(position);
            // 已添加设备闹钟数量达到5个，需要toast提示
            if (SceneUtils.getAlarmCountByType(deviceType) == 5) {
                DialogUtil.showTips(ClockListActivity.this, R.string.max_count_per_device);
            } else {
                // 跳转 闹钟设置
                if (commonDialog != null) {
                    commonDialog.dismiss();
                }
                // Opens AddClockActivity in add mode for the chosen short type.
                Intent it = new Intent(ClockListActivity.this, AddClockActivity.class);
                it.putExtra(ClockListActivity.KEY_JUMPWAY, VALUE_ADD_WAY);
                LogUtil.eThrowable(TAG, "选择闹钟设备类型============== deviceType:" + deviceType);
                it.putExtra(DEVICE_TYPE, deviceType);
                startActivity(it);
            }
        }
    }

    // web 处理 异步任务使用
    private class GetClockTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Shows loading before the background fetch; onPostExecute hides it once the activity is
         * still alive.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!ActivityUtil.isActivityAlive(ClockListActivity.this)) return;

            hideLoading();
            // On success the list data is reloaded from SceneUtils and goes through the same steps
            // as at startup. On failure the old list and adapter stay.
            if (result) {
                mAlarms = SceneUtils.getAllAlarms();
                mSleepHelperDevicesType = SceneUtils.getAllSleepHelperDeviceType();
                // The order matters: -1 alarms are removed, expired one-time alarms are switched
                // off, then alarms of vanished types are filtered before the new adapter copies
                // the list.
                removePhoneAlarmIfNeed();
                checkInvalidOnceAlarm();
                filterAlarm();
                mAlarmAdapter = new ClockAdapter(mAlarms);
                mList.setAdapter(mAlarmAdapter);

                updateAddAlarmButton();

                // 如果闹钟为空，取消编辑状态
                if (mAlarms != null && mAlarms.size() > 0) {
                    mHeadView.setRightImgVisible(true);
                    rlNoAlarm.setVisibility(View.GONE);
                } else {
                    mHeadView.setRightImgVisible(false);
                    rlNoAlarm.setVisibility(View.VISIBLE);
                    AlarmSizeZero();
                }
                EditeIcon(mAlarms);
                // 重置场景闹钟
                CentralManager centeralManager = SceneUtils.getCenteralManager(mContext, 100);
                if (centeralManager != null) {
                    centeralManager.alarmReset(mAlarms);
                }
            }

        }

        /**
         * SceneUtils.getClockInfos fetches the alarm data; its Boolean result picks the path in
         * onPostExecute.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return SceneUtils.getClockInfos();
        }
    }

    // web 处理 异步任务使用
    private class UpdateClocksTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Alarms already switched off in memory by checkInvalidOnceAlarm.
         */
        private ArrayList<SceneAlarmClock> alarmClocks;

        public UpdateClocksTask(ArrayList<SceneAlarmClock> results) {
            alarmClocks = results;
        }

        /**
         * Sends one update request per alarm, reusing one map whose keys are all overwritten each
         * time; responses are only logged.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> map = new HashMap<>();

            // 通过循环把所有失效的一次性闹钟修改掉
            for (SceneAlarmClock sceneAlarmClock : alarmClocks) {
                map.put("seqid", sceneAlarmClock.getSeqid());
                map.put("sceneId", 100);
                map.put("deviceId", sceneAlarmClock.getDeviceId());
                map.put("deviceType", sceneAlarmClock.getDeviceType());
                map.put("hour", sceneAlarmClock.getHour());
                map.put("minute", sceneAlarmClock.getMinute());
                map.put("weekday", sceneAlarmClock.getWeekday());
                map.put("cycle", sceneAlarmClock.getCycle());
                map.put("lazy", sceneAlarmClock.getLazy());
                map.put("volum", sceneAlarmClock.getVolum());
                map.put("lightIntensity", sceneAlarmClock.getLightIntensity());
                map.put("oscillatorFlag", sceneAlarmClock.getOscillatorFlag());
                map.put("musicSeqid", sceneAlarmClock.getMusicSeqid());
                map.put("isOpen", sceneAlarmClock.getIsOpen());
                map.put("smartFlag", sceneAlarmClock.getSmartFlag());
                map.put("smartOffset", sceneAlarmClock.getSmartOffset());

                // Every request posts sceneId 100 and the alarm's full settings, with isOpen now
                // 0.
                String jsonStr = NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_UPDATE, map);
                Log.e(TAG, "UpdateClocksTask========= result = " + jsonStr);
            }
            // No result is used; onPostExecute does nothing beyond the base call.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    // 修改闹钟后 同步web数据
    private class EditAlarmHttp extends AsyncTask<Void, Void, Boolean> {
        /**
         * Posts mCurrentAlarmClock's new state after the device accepted it; success shows a tip,
         * reloads local alarms and rebuilds the list, and failure runs editAlarmFail to put the
         * switch back.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }
        /**
         * hideLoading runs before either branch so the loading dialog never stays up.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideLoading();
            if (result) {
                DialogUtil.showTips(ClockListActivity.this, getString(R.string.save_data_success));
                AlarmUtils.alarmInitLocal(User.getSceneConfigAlarmArrayList());
                filterAlarm();
                mAlarmAdapter = new ClockAdapter(mAlarms);
                mList.setAdapter(mAlarmAdapter);
            }
            else {
                editAlarmFail();
            }
        }

        // 编辑工作 都需要更新web数据 请求参
        @Override
        protected Boolean doInBackground(Void... params) {
            // Same fields as UpdateClocksTask plus musicFrom, all taken from mCurrentAlarmClock.
            HashMap<String, Object> map = new HashMap<>();
            map.put("musicFrom", mCurrentAlarmClock.musicFrom.value);
            map.put("seqid", mCurrentAlarmClock.getSeqid());
            map.put("sceneId", 100);
            map.put("deviceId", mCurrentAlarmClock.getDeviceId());
            map.put("deviceType", mCurrentAlarmClock.getDeviceType());
            map.put("hour", mCurrentAlarmClock.getHour());
            map.put("minute", mCurrentAlarmClock.getMinute());
            map.put("weekday", mCurrentAlarmClock.getWeekday());
            map.put("cycle", mCurrentAlarmClock.getCycle());
            map.put("lazy", mCurrentAlarmClock.getLazy());
            map.put("volum", mCurrentAlarmClock.getVolum());
            map.put("lightIntensity", mCurrentAlarmClock.getLightIntensity());
            map.put("oscillatorFlag", mCurrentAlarmClock.getOscillatorFlag());
            map.put("musicSeqid", mCurrentAlarmClock.getMusicSeqid());
            map.put("isOpen", mCurrentAlarmClock.getIsOpen());
            map.put("smartFlag", mCurrentAlarmClock.getSmartFlag());
            map.put("smartOffset", mCurrentAlarmClock.getSmartOffset());
            String jsonStr = NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_UPDATE, map);

            // Succeeds only for a non-empty JSON response whose status is 0; an empty body,
            // invalid JSON or any other status gives false.
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }
    }

    /**
     * Deletes an alarm on the server by its seqid, then updates the screen and reloads.
     */
    private class DeleteAlarmHttp extends AsyncTask<Void, Void, Boolean> {

        /**
         * Copied in the constructor so the request doesn't depend on deleteData changing later.
         */
        private long seqid;
        private SceneAlarmClock mSceneAlarmClock;
        private boolean onlyHttp;

        /**
         * onlyhttpUpdate true skips the screen update on success; the only caller here passes
         * false.
         */
        public DeleteAlarmHttp(SceneAlarmClock data,boolean onlyhttpUpdate) {
            mSceneAlarmClock = data;
            seqid = data.seqid;
            onlyHttp = onlyhttpUpdate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * On failure the loading dialog closes and a network-failure tip shows, whatever onlyHttp
         * is.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Clears the one-time-alarm tag, removes deleteData from mAlarms, then sets the
                // empty-state view or the edit button by the remaining count.
                if(!onlyHttp){
                    // 刷新 UI、成功提示 、本地删除、云端删除
                    hideLoading();

                    // Clears this alarm's one-time tag in mSp so a deleted alarm leaves nothing
                    // behind.
                    mSceneAlarmClock.clearOnceAlarmTodayTag(mSp);
                    // 刷新 UI、成功提示 、本地删除、云端删除
                    if (deleteData != null) {
                        mAlarms.remove(deleteData);
                    }
                    // 刷新 UI、成功提示 、本地删除、云端删除
                    if (mAlarms.size() == 0) {
                        mHeadView.setRightImgVisible(false);
                        mAlarmAdapter = new ClockAdapter(mAlarms);
                        mList.setAdapter(mAlarmAdapter);
                        rlNoAlarm.setVisibility(View.VISIBLE);
                        AlarmSizeZero();
                    } else {
                        mHeadView.setRightImgVisible(true);
                        rlNoAlarm.setVisibility(View.GONE);
                    }

                    EditeIcon(mAlarms);
                    // Reloads from the server so mAlarms and the adapter match after the delete;
                    // the adapter is only rebuilt above when the list became empty.
                    new GetClockTask().execute();
                }
            } else {
                hideLoading();
                DialogUtil.showTips(ClockListActivity.this, getString(R.string.net_failed_try_layter));
            }
        }

        /**
         * Same response rule as EditAlarmHttp: status 0 in a non-empty JSON body means success.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("seqid", seqid);
            String jsonStr = NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_DEL, map);

            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    // 数据展示 适配项(一项一项展示)
    class ClockAdapter extends BaseAdapter {

        /**
         * Builds its own list from the one passed in, so later changes to mAlarms show only after
         * a new adapter is built. The SceneAlarmClock objects inside are shared, so changing an
         * alarm's fields does show on the next redraw.
         */
        private LayoutInflater inflater;
        private List<SceneAlarmClock> list = new ArrayList<>();

        /**
         * Throws if given a null list, because addAll needs a collection.
         */
        ClockAdapter(List<SceneAlarmClock> sceneAlarmClocks) {
            inflater = LayoutInflater.from(mContext);
            list.addAll(sceneAlarmClocks);
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        /**
         * Returns null only when the list is empty; a position past the end still throws from
         * list.get.
         */
        @Override
        public SceneAlarmClock getItem(int position) {

            if (getCount() > 0) {
                SceneAlarmClock sceneAlarmClock = list.get(position);
                return sceneAlarmClock;
            }
            return null;
        }

        /**
         * Every row reports id 0; callers here use positions, not ids.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Each redraw sets the delete icon and switch visibility from deleteEditStatus, shows the
         * time in 24- or 12-hour form, and picks the switch's touch handling from shouldIntercept.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final SceneAlarmClock clock;
            ViewHolder holder;
            // Inflates only when no recycled view is given and keeps the found views in a
            // ViewHolder tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_clock_item, null);
                holder = new ViewHolder();
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tvApm = (TextView) convertView.findViewById(R.id.time_unit);
                holder.tvSelected = (TextView) convertView.findViewById(R.id.tv_selected);
                holder.tvDeviceTypeName = (ImageView) convertView.findViewById(R.id.iv_device_type);
                holder.tvSmartMark = (TextView) convertView.findViewById(R.id.tv_smartclock_mark);
                holder.sbEnable = (SlipButton) convertView.findViewById(R.id.sb_switch);
                holder.ivDeleteView = (ImageView) convertView.findViewById(R.id.iv_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Edit mode shows the delete icon instead of the switch, and normal mode the reverse.
            holder.ivDeleteView.setVisibility(deleteEditStatus ? View.VISIBLE : View.GONE);
            holder.sbEnable.setVisibility(deleteEditStatus ? View.GONE : View.VISIBLE);
            clock = getItem(position);


            // The first row with a -1 alarm gets the disabled delete image and isn't clickable.
            if (position == 0 && clock.deviceType == -1) {
                holder.ivDeleteView.setImageResource(R.drawable.device_btn_editalbum_subtract_dis);
                holder.ivDeleteView.setClickable(false);
            }

            // 删除键 被点击事件
            holder.ivDeleteView.setOnClickListener(new View.OnClickListener() {
                // The delete icon doesn't delete; it opens the row's swipe menu so the delete goes
                // through onMenuItemClick.
                @Override
                public void onClick(View v) {
                    if (position == 0 && clock.deviceType == -1) return;
                    mList.smoothOpenMenu(position);

                }
            });

            // In 24-hour mode hour and minute are both formatted with DF_2 and AM/PM is hidden;
            // otherwise the hour comes from getHour12 and isAM picks the label.
            if (TimeUtill.HourIs24()) {
                holder.tvTime.setText(StringUtil.DF_2.format(clock.startHour) + ":"
                        + StringUtil.DF_2.format(clock.startMinute));
                holder.tvApm.setVisibility(View.GONE);
            } else {
                int hour12 = TimeUtill.getHour12(clock.startHour);
                holder.tvTime.setText(hour12 + ":" + StringUtil.DF_2.format(clock.startMinute));
                holder.tvApm.setVisibility(View.VISIBLE);
                if (TimeUtill.isAM(clock.startHour, clock.startMinute)) {
                    holder.tvApm.setText(R.string.am);
                } else {
                    holder.tvApm.setText(R.string.pm);
                }
            }
            holder.tvSelected.setText(clock.getSelectDay(mContext));
            // A -1 alarm always shows the everyday text, replacing its selected-day text.
            if (clock.deviceType == -1) {
                holder.tvSelected.setText(getString(R.string.evertyday));
            }
            // 是否开启闹钟
            holder.sbEnable.setChecked(clock.isOpen == 1);
            // 是否是智能闹钟
            if (clock.smartFlag == 1) {
                holder.tvSmartMark.setText(getString(R.string.smart_clock1));
            } else {
                holder.tvSmartMark.setVisibility(View.GONE);
            }

            //设置 用户 选择的设备类型
            holder.tvDeviceTypeName.setImageResource(SleepUtil.getClockDeviceIcon(clock.deviceType));

            // 非拦截情况,设置sb监听,侧滑闹钟列表菜单关闭
            if (!shouldIntercept(clock)) {
                // The SlipButton handles its own touches only when no interception applies; the
                // intercepting case below installs a listener that consumes them.
                holder.sbEnable.setOnTouchListener(holder.sbEnable);
                // 点击打开和未打开 对应设备类型的操作
                holder.sbEnable.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {
                    // Called when the user flips the switch; the device update and loading dialog
                    // only follow when the state really changes.
                    @Override
                    public void onCheckChanged(SlipButton slipButton, boolean checkState) {

                        LogUtil.e(TAG, "--------onCheckChanged----------checkState:  " + checkState);
                        // The tip for a -1 alarm shows at most once per screen unless the saved
                        // preference already suppresses it.
                        if (clock.deviceType == -1 && !noticeTips) {
                            noticeTips = true;
                            PhoneEditClockActivity.showTips(ClockListActivity.this);
                        }

                        // When checkNoxWSsid returns true the change stops here; clock.isOpen
                        // hasn't changed, so the redraw puts the switch back.
                        if (needSameWifi(clock.deviceType) && Nox2WManager.checkNoxWSsid(ClockListActivity.this, clock.deviceType)) {
                            ClockAdapter.this.notifyDataSetChanged();
                            hideLoading();
                            return;
                        }

                        // Maps the switch state to isOpen 1 or 0.
                        byte isOpen = (byte) (checkState ? 1 : 0);
                        // Saved before the change so editAlarmFail can restore it.
                        mIsOpen = clock.isOpen;
                        if (clock.isOpen != isOpen) {

                            clock.isOpen = isOpen;
                            mCurrentAlarmClock = clock;

                            // Looks up the device for this alarm's type and sets up its manager,
                            // which unregisters the previous one.
                            Device device = SceneUtils.getDevice(mCurrentAlarmClock.getDeviceType());

                            // 初始化闹钟管理器
                            initAlarmManager(device);
                            // With no manager the change fails at once and the switch goes back.
                            if (mIAlarmManager == null) {
                                editAlarmFail();
                                return;
                            }
                            // The result arrives later as the 5002 callback, which runs
                            // EditAlarmHttp or reverts.
                            if (mIAlarmManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                                // 发送修改闹钟的指令
                                mIAlarmManager.alarmUpdate(clock);
                            } else {
                                // 连接等待再发送
                                mIAlarmManager.connectDevice();
                                // The update waits for onStateChange: CONNECTED sends it and
                                // DISCONNECT reverts it.
                                mConnectedUpdateAlarm = true;
                            }
                            // Shown for both paths; it is hidden by the 5002 handling,
                            // EditAlarmHttp or editAlarmFail.
                            showLoading();
                        }
                    }
                });
                //点击sb开启闹钟侧滑菜单关闭,方便控制按钮
                mList.smoothCloseMenu();
            }
            // 拦截情况下,拦截sb触摸
            else {
                // 拦截sb触摸(如果关闭了网络 或者 蓝牙,点击sb出现对应弹窗提示去开启网络 或者 蓝牙),闹钟侧滑菜单关闭,方便点击下次操作sb
                holder.sbEnable.setOnTouchListener(new View.OnTouchListener() {
                    // Consumes every touch so the switch never toggles. On release it shows a tip
                    // for each check that fails, so more than one tip can appear: no network,
                    // mobile data for a Wi-Fi type, and Bluetooth off for a Bluetooth type.
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Tips appear only on release, so a tap gives one set of dialogs, not one
                        // per touch event.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // 网络问题拦截弹窗
                            if (!NetUtils.isNetworkConnected(ClockListActivity.this)) {
                                DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
                            }
                            // 屏蔽移动网络
                            if (NetUtils.getNetworkType(ClockListActivity.this) == NetUtils.NetworkType.NETTYPE_MOBILE
                                    && needWifi(clock.deviceType)) {
                                // 屏蔽移动网络，弹出未开启WiFi
                                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                                if (!wifiManager.isWifiEnabled()) {
                                    DialogUtil.showNoWifiTips(mContext);
                                } else { // 移动网络，弹出非WiFi网络
                                    DialogUtil.showConnectFailDialg(clock.deviceType,
                                            mContext);
                                }
                            }
                            // 蓝牙问题拦截弹窗
                            if (!BluetoothUtil.isBluetoothEnabled() && needBle(clock.deviceType)) {
                                Intent intent = new Intent(
                                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(intent, 2457);
                            }
                        }
                        // Returning true also stops the list from treating the touch as a row
                        // click.
                        return true;
                    }
                });

                // 侧滑闹钟菜单条处理
                mList.smoothCloseMenu();
            }
            // The swipe menu was closed in both branches above so a touched switch isn't hidden
            // under an open menu.
            return convertView;
        }

        /**
         * Cached views for one alarm row; tvDeviceTypeName holds the device-type icon, not text.
         */
        class ViewHolder {
            TextView tvTime, tvApm, tvSelected, tvSmartMark;
            ImageView tvDeviceTypeName;
            SlipButton sbEnable;
            ImageView ivDeleteView;
        }
    }
}
