/*
 * Shows the device's aroma-light timers as a swipe list and lets the user switch each one on or
 * off, delete it, or open an editor for a new or existing timer. The list is loaded first from a
 * per-user cache keyed by device type, then refreshed from the server on every resume. A toggle or
 * delete first sends a command to the device through the INoxManager and sets mOperationType. Only
 * when the device answers with callback type 7014 does the matching HTTP task update the server.
 * Any failure along the way calls connectFail, which restores the timer from the snapshot taken
 * before the change.
 */
package com.renledex.xiangshui.control.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles both the swipe menu, whose only item deletes a timer, and plain row clicks, which open
 * the editor for that timer.
 */
public class AromaLightTimingOpenActivity extends BaseActivity implements SwipeMenuListView.OnMenuItemClickListener, AdapterView.OnItemClickListener {
    @InjectView(R.id.aroma_timing_list)
    SwipeMenuListView mAromaTimingList;
    @InjectView(R.id.no_net_pic)
    ImageView mNoNetPic;
    @InjectView(R.id.no_net_tv)
    TextView mNoNetTv;
    @InjectView(R.id.no_aroma_timing)
    RelativeLayout mNoAromaTiming;

    /**
     * Backs the adapter. It is replaced outright by parsed cache data in initData and
     * GetTimingOpenTask, and the adapter reads the field on each call rather than keeping its own
     * reference, so a replacement is picked up by the next notifyDataSetChanged.
     */
    private ArrayList<AromathrapyTimer> mAromathrapyTimers = new ArrayList<>();
    private AromaTimingAdapter mAromaTimingAdapter;
    /**
     * Taken from the device in initData. It is the suffix of the cache key and selects the network
     * and Bluetooth checks.
     */
    private short mDeviceType;
    /**
     * mCurrentAromathrapyTimer is the row being changed and is sent to the device and server.
     * mInitAromathrapyTimer is a copy taken before the change, which connectFail copies back on
     * failure.
     */
    private AromathrapyTimer mCurrentAromathrapyTimer,mInitAromathrapyTimer;
    private Device mDevice;
    private INoxManager mNoxManager;
    private CentralManager centralManager;
    /**
     * Set when a toggle or delete had to wait for a connection. The state callback clears it and
     * then either replays the operation or reports failure.
     */
    private boolean mConnectedUpdateSwitch = false;
    private boolean mConnectedDeleteAromaTiming = false;
    /**
     * Chooses which HTTP task runs after the device accepts a 7014 command: OPERATION_EDIT runs
     * EditAromaTimingSwitchHttp, anything else runs DeleteAromaTimingHttp.
     */
    private int mOperationType = OPERATION_EDIT;
    private BaseCallback callBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String deviceId, CONNECTION_STATE state) {
            LogUtil.eThrowable(TAG, "onStateChange=========== state:" + state);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On connect, any pending operation is replayed. Its flag is cleared first, so
                    // a second CONNECTED event does not send the command twice.
                    if (state == CONNECTION_STATE.CONNECTED) {
                        if (mConnectedUpdateSwitch) {
                            mConnectedUpdateSwitch = false;
                            updateAromaSwitch();
                        }
                        if (mConnectedDeleteAromaTiming) {
                            mConnectedDeleteAromaTiming = false;
                            deleteAromaTiming();
                        }
                    } else if (state == CONNECTION_STATE.DISCONNECT) {
                        if (mConnectedUpdateSwitch) {
                            mConnectedUpdateSwitch = false;
                            connectFail();
                        }
                        if (mConnectedDeleteAromaTiming) {
                            mConnectedDeleteAromaTiming = false;
                            connectFail();
                        }
                    }
                }
            });
        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            // Data reaches this callback only when the sender matches TAG, so replies to commands
            // issued by other screens sharing the same manager are ignored.
            if (!callbackData.getSender().equals(TAG)) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (callbackData.getType()) {
                        // result of the aroma timer set command
                        case 7014:
                            LogUtil.eThrowable(TAG, "香薰灯设置的结果===========" + callbackData.isSuccess() + "操作类型:" + mOperationType + "   1编辑，2删除");
                            // Without a current timer there is nothing to save or delete, and
                            // connectFail would have nothing to restore.
                            if (mCurrentAromathrapyTimer == null) {
                                return;
                            }
                            if (callbackData.isSuccess()) {
                                if (mOperationType == OPERATION_EDIT) {
                                    new EditAromaTimingSwitchHttp().execute();
                                } else {
                                    new DeleteAromaTimingHttp().execute();
                                }
                            } else {
                                connectFail();
                            }
                            break;
                    }
                }
            });
        }
    };

    /**
     * Both methods are empty. It is only registered with the central manager in initManager and
     * unregistered in unInitManager.
     */
    private BaseCallback centerCallBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String deviceId, CONNECTION_STATE state) {
        }

        @Override
        public void onDataCallback(CallbackData callbackData) {
        }
    };

    /**
     * The editor is also started with operation type 3 from the header button, for adding a timer.
     */
    private static final int OPERATION_EDIT = 1;
    private static final int OPERATION_DELETE = 2;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_aroma_light_time_open);
        ButterKnife.inject(this);
        initData();
        initUI();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initManager();
        new GetTimingOpenTask().execute();
    }

    @Override
    protected void onPause() {
        mAromaTimingList.smoothCloseMenu();
        super.onPause();
        unInitManager();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2457: request to enable Bluetooth
        if (requestCode == 2457) {
            hideLoading();
            mAromaTimingAdapter = new AromaTimingAdapter();
            mAromaTimingList.setAdapter(mAromaTimingAdapter);
        }
    }

    private void initManager() {
        // Nothing is set up without a device. The central manager is fetched and registered only
        // once per activity, while the device manager is fetched and registered again on every
        // resume.
        if (mDevice != null) {
            if (centralManager == null) {
                centralManager = SceneUtils.getCenteralManager(this, 100);
                centralManager.registCallBack(centerCallBack, TAG);
            }
            mNoxManager = (INoxManager) DeviceManager.getManager(this, mDevice);
            if (mNoxManager != null) {
                mNoxManager.registCallBack(callBack, TAG);
                // Connecting early lets a later toggle or delete send its command at once instead
                // of going through the pending flags.
                if (mNoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                    mNoxManager.connectDevice();
                }
            }
        }
    }

    private void unInitManager() {
        if (mNoxManager != null) {
            mNoxManager.unRegistCallBack(callBack);
        }
        if (centralManager != null) {
            centralManager.unRegistCallBack(centerCallBack);
        }
    }

    private void initListener() {
        mAromaTimingList.setOnMenuItemClickListener(this);
        mAromaTimingList.setOnItemClickListener(this);
        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View view) {
                // Opens the editor in add mode (operation type 3). The header button is shown only
                // while fewer than five timers exist.
                Intent intent = new Intent(AromaLightTimingOpenActivity.this, AddOrEditeAromaLightTimingActivity.class);
                intent.putExtra("operation_type", 3);
                intent.putExtra("deviceType", mDeviceType);
                startActivity(intent);
            }
        });
    }

    private void initUI() {
        // Each row gets a single delete item, so onMenuItemClick ignores the item index.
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
        mAromaTimingList.setMenuCreator(creator);
        mAromaTimingList.setAdapter(mAromaTimingAdapter);
        // The add button hides once five timers exist: with 4 it is shown, with 5 it is hidden.
        mHeaderView.setRightImgVisible(mAromathrapyTimers.size() < 5);
    }

    private void initData() {
        // The device extra is required. Reading deviceType throws if it is missing.
        mDevice = (Device) getIntent().getSerializableExtra("extra_device");
        mDeviceType = mDevice.deviceType;
        mAromaTimingAdapter = new AromaTimingAdapter();
        // Cache key example: device type 24 gives "key_aroma_timing_open_list24". An empty result
        // keeps the empty list.
        String json = SPUtils.getWithUserId("key_aroma_timing_open_list" + mDeviceType, "");
        if (!TextUtils.isEmpty(json)) {
            mAromathrapyTimers = JsonParser.parseAromathrapyTimer(json);
        }
    }

    /**
     * Returns true when the operation must be blocked, after showing a tip or starting the
     * Bluetooth request. For type 23, having no network blocks. On Wi-Fi, a positive checkNoxWSsid
     * blocks. On mobile data, a tip is shown and the operation blocks. For type 24, having no
     * network or disabled Bluetooth blocks. Other types always pass.
     */
    private boolean judgeBeforeTimingOperation() {
        if (mDeviceType == 23) {
            if (!NetUtils.isNetworkConnected(this)) {
                DialogUtil.showTips(this, R.string.net_failed_try_layter);
                return true;
            } else {
                if (NetUtils.isWifiConnected(this)) {
                    if (Nox2WManager.checkNoxWSsid(this, mDeviceType)) {
                        return true;
                    }
                } else {
                    if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_MOBILE) {
                        DialogUtil.showNoWifiTips(this);
                        return true;
                    }
                }
            }
        } else if (mDeviceType == 24) {
            if (!NetUtils.isNetworkConnected(this)) {
                DialogUtil.showTips(this, R.string.net_failed_try_layter);
                return true;
            } else {
                // Asks the system to enable Bluetooth. The answer comes back through
                // onActivityResult with the same request code.
                if (!BluetoothUtil.isBluetoothEnabled() && needBle(mDeviceType)) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, 2457);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        LogUtil.eThrowable(TAG, "onMenuItemClick=============== position:" + position);
        if (judgeBeforeTimingOperation()) {
            return true;
        }
        mCurrentAromathrapyTimer = mAromathrapyTimers.get(position);
        mInitAromathrapyTimer = new AromathrapyTimer(mCurrentAromathrapyTimer);
        deleteAromaTiming();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The editor receives only the seqId and device type, not the timer object itself.
        mCurrentAromathrapyTimer = mAromathrapyTimers.get(position);
        Intent intent = new Intent(this, AddOrEditeAromaLightTimingActivity.class);
        intent.putExtra("operation_type", OPERATION_EDIT);
        intent.putExtra("seqId", mCurrentAromathrapyTimer.seqId);
        intent.putExtra("deviceType", mDeviceType);
        startActivity(intent);
    }

    private class AromaTimingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Guards against a null list, although every assignment in this class stores a
            // non-null list.
            return mAromathrapyTimers != null ? mAromathrapyTimers.size() : 0;
        }

        @Override
        public AromathrapyTimer getItem(int position) {
            return mAromathrapyTimers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled through the holder. Every field and listener is therefore set
            // again on each bind so that no state from a previous row survives.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.item_aroma_timing_open_list, null);
                holder = new ViewHolder();
                holder.tvLastTime = (TextView) v.findViewById(R.id.aroma_light_last_time);
                holder.tvOpenTime = (TextView) v.findViewById(R.id.aroma_open_time);
                holder.tvTimeUnit = (TextView) v.findViewById(R.id.time_unit);
                holder.sbEnable = (SlipButton) v.findViewById(R.id.sb_switch);
                holder.mIvDeviceIcon = (ImageView) v.findViewById(R.id.iv_device_type);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            final AromathrapyTimer aromathrapyTimer = getItem(position);
            // In 24-hour mode, hour and minute are padded by DF_2 and the AM/PM label is hidden.
            // Otherwise the hour comes from TimeUtill.getHour12, and isAM picks the label.
            if (TimeUtill.HourIs24()) {
                holder.tvOpenTime.setText(StringUtil.DF_2.format(aromathrapyTimer.startHour) + ":" + StringUtil.DF_2.format(aromathrapyTimer.startMin));
                holder.tvTimeUnit.setVisibility(View.GONE);
            } else {
                int hour12 = TimeUtill.getHour12(aromathrapyTimer.startHour);
                holder.tvOpenTime.setText(hour12 + ":" + StringUtil.DF_2.format(aromathrapyTimer.startMin));
                holder.tvTimeUnit.setVisibility(View.VISIBLE);
                if (TimeUtill.isAM(aromathrapyTimer.startHour, aromathrapyTimer.startMin)) {
                    holder.tvTimeUnit.setText(R.string.am);
                } else {
                    holder.tvTimeUnit.setText(R.string.pm);
                }
            }
            // Duration in hours. 120 minutes shows "2", while 90 minutes is not a whole hour and
            // shows "1.5" with one decimal place.
            if (aromathrapyTimer.countMin % 60 == 0) {
                int hour = aromathrapyTimer.countMin / 60;
                holder.tvLastTime.setText(hour + getString(R.string.unit_hour));
            } else {
                String hour = String.format("%.1f", (aromathrapyTimer.countMin / 60.0));
                holder.tvLastTime.setText(hour + getString(R.string.unit_hour));
            }
            // While the switch cannot be used, every touch is consumed and never reaches the
            // SlipButton. On release, each applicable tip or the Bluetooth request is shown
            // instead.
            if (shouldIntercept()) {
                holder.sbEnable.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (!NetUtils.isNetworkConnected(AromaLightTimingOpenActivity.this)) {
                                DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
                            }
                            if (NetUtils.getNetworkType(AromaLightTimingOpenActivity.this) == NetUtils.NetworkType.NETTYPE_MOBILE
                                    && mDeviceType == 23) {
                                WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                                if (!wifiManager.isWifiEnabled()) {
                                    DialogUtil.showNoWifiTips(mContext);
                                } else {
                                    DialogUtil.showConnectFailDialg(mDeviceType, mContext);
                                }
                            }
                            if (!BluetoothUtil.isBluetoothEnabled() && needBle(mDeviceType)) {
                                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(intent, 2457);
                            }
                        }
                        return true;
                    }
                });
            } else {
                // Restores the SlipButton's own touch handling, which the intercepting listener
                // may have replaced on a recycled view.
                holder.sbEnable.setOnTouchListener(holder.sbEnable);
                holder.sbEnable.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {
                    @Override
                    public void onCheckChanged(SlipButton v, boolean checkState) {
                        LogUtil.e(TAG, "--------onCheckChanged----------checkState:  " + checkState);
                        // For type 23, a positive checkNoxWSsid cancels the toggle. Refreshing the
                        // adapter redraws the switch from the unchanged enable flag.
                        if (mDeviceType == 23 && Nox2WManager.checkNoxWSsid(AromaLightTimingOpenActivity.this, mDeviceType)) {
                            mAromaTimingAdapter.notifyDataSetChanged();
                            return;
                        }
                        if (!BluetoothUtil.isBluetoothEnabled() && needBle(mDeviceType)) {
                            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(intent, 2457);
                            return;
                        }
                        // The snapshot is taken before enable is changed, so a rollback restores
                        // the old value.
                        mInitAromathrapyTimer = new AromathrapyTimer(aromathrapyTimer);
                        byte enableByte = (byte) (checkState ? 1 : 0);
                        // If the switch reports the state already stored, nothing is sent. For
                        // example, enable 1 with checkState true returns here.
                        if (aromathrapyTimer.enable == enableByte) {
                            return;
                        }
                        aromathrapyTimer.enable = enableByte;
                        mCurrentAromathrapyTimer = aromathrapyTimer;
                        updateAromaSwitch();
                    }
                });
            }
            // Sets the switch to the stored flag last, after the listeners for this bind are in
            // place.
            holder.sbEnable.setChecked(aromathrapyTimer.enable == 1 ? true : false);
            return v;
        }

        class ViewHolder {
            TextView tvLastTime;
            TextView tvOpenTime;
            SlipButton sbEnable;
            ImageView mIvDeviceIcon;
            TextView tvTimeUnit;
        }
    }

    private void deleteAromaTiming() {
        // The operation type is set before the command, so the 7014 reply runs the delete request.
        // When not connected, the command is deferred until the state callback sees CONNECTED.
        mOperationType = OPERATION_DELETE;
        if (mNoxManager != null) {
            if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                LogUtil.eThrowable(TAG, "deleteAromaTiming==================== mCurrentAromathrapyTimer = " + mCurrentAromathrapyTimer);
                ArrayList<AromathrapyTimer> timers = new ArrayList<>();
                timers.add(mCurrentAromathrapyTimer);
                mNoxManager.aromatherapyTimerSet(INoxManager.AromatherapyTimeCmd.DELETE_ONE, timers);
            } else {
                mNoxManager.connectDevice();
                mConnectedDeleteAromaTiming = true;
            }
        }
        showLoading();
    }

    private void updateAromaSwitch() {
        // Both exits in this check return before showLoading: having no network shows a tip, and a
        // positive checkNoxWSsid on Wi-Fi returns silently.
        if (NetUtils.isNetworkConnected(this)) {
            if (NetUtils.isWifiConnected(this)) {
                if (Nox2WManager.checkNoxWSsid(this, mDeviceType)) {
                    return;
                }
            }
        } else {
            DialogUtil.showTips(this, R.string.net_failed_try_layter);
            return;
        }
        mOperationType = OPERATION_EDIT;
        if (mNoxManager != null) {
            if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                LogUtil.eThrowable(TAG, "updateAromaSwitch==================== mCurrentAromathrapyTimer = " + mCurrentAromathrapyTimer);
                ArrayList<AromathrapyTimer> timers = new ArrayList<>();
                timers.add(mCurrentAromathrapyTimer);
                // Switch changes are sent as an UPDATE_LIST command carrying the single changed
                // timer.
                mNoxManager.aromatherapyTimerSet(INoxManager.AromatherapyTimeCmd.UPDATE_LIST, timers);
            } else {
                mNoxManager.connectDevice();
                mConnectedUpdateSwitch = true;
            }
        }
        showLoading();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Saves the changed enable flag to the server after the device has accepted it. Success shows
     * a tip and redraws. Any other result calls connectFail, which restores the pre-toggle values.
     */
    private class EditAromaTimingSwitchHttp extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("deviceType", mDeviceType);
            map.put("deviceId", mDevice.deviceId);
            map.put("startHour", mCurrentAromathrapyTimer.startHour);
            map.put("startMin", mCurrentAromathrapyTimer.startMin);
            // The server field lastMin is filled from countMin, and status from the enable byte.
            map.put("lastMin", mCurrentAromathrapyTimer.countMin);
            map.put("status", mCurrentAromathrapyTimer.enable);
            map.put("seqId", mCurrentAromathrapyTimer.seqId);
            String strJson = NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_UPDATE, map);
            LogUtil.eThrowable(TAG, "编辑香薰定时到云端的结果为:" + strJson);
            // This runs before the reply is checked, so it happens whatever the server answers.
            JsonParser.changeAromathrapyTimer(mCurrentAromathrapyTimer.seqId, mCurrentAromathrapyTimer.enable, mDeviceType);
            if (!TextUtils.isEmpty(strJson)) {
                try {
                    JSONObject jsonObject = new JSONObject(strJson);
                    // Only a status of 0 counts as success. A reply that is not valid JSON falls
                    // through to false.
                    if (jsonObject.optInt("status") == 0) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            hideLoading();
            if (aBoolean) {
                DialogUtil.showTips(AromaLightTimingOpenActivity.this, getString(R.string.save_data_success));
                LogUtil.eThrowable(TAG, "保存成功================== ");
                if (mAromaTimingAdapter != null) {
                    mAromaTimingAdapter.notifyDataSetChanged();
                }
            } else {
                connectFail();
            }
        }
    }

    /**
     * Fetches the timer list from the server. On success the raw reply is written to the cache,
     * then read back and parsed on the UI thread. On failure the list already loaded from the
     * cache stays on screen.
     */
    private class GetTimingOpenTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> params1 = new HashMap<>();
            params1.put("deviceType", mDeviceType);
            params1.put("deviceId", mDevice.deviceId);
            String json = NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_OPEN_LIST, params1);
            try {
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.optInt("status") == 0) {
                        // Only a successful reply overwrites the cache, so a failed fetch leaves
                        // the previous copy for initData to use next time.
                        SPUtils.saveWithUserId("key_aroma_timing_open_list" + mDeviceType, json);
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The task can finish after the activity is gone. Touching its views then is skipped.
            if (!ActivityUtil.isActivityAlive(AromaLightTimingOpenActivity.this)) {
                return;
            }
            hideLoading();
            if (aBoolean) {
                String json = SPUtils.getWithUserId("key_aroma_timing_open_list" + mDeviceType, "");
                if (!TextUtils.isEmpty(json)) {
                    mAromathrapyTimers = JsonParser.parseAromathrapyTimer(json);
                }
            }
            // The empty-state view replaces the list when there are no timers, and the add button
            // is shown again once the count drops below five.
            if (mAromathrapyTimers.size() == 0) {
                if (mAromaTimingAdapter != null) {
                    mNoAromaTiming.setVisibility(View.VISIBLE);
                    mAromaTimingList.setVisibility(View.GONE);
                }
            } else {
                mNoAromaTiming.setVisibility(View.GONE);
                mAromaTimingList.setVisibility(View.VISIBLE);
            }
            mHeaderView.setRightImgVisible(mAromathrapyTimers.size() < 5 ? true : false);
            if (mAromaTimingAdapter != null) {
                mAromaTimingAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Deletes the timer on the server, then fetches the list again to refresh the cache. It
     * returns true after a successful delete even if that refresh fails or is not status 0.
     */
    private class DeleteAromaTimingHttp extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("seqId", mCurrentAromathrapyTimer.seqId);
            String json = NetUtils.post(WebUrlConfig.URL_AROMA_DELETE, paramsMap);
            LogUtil.eThrowable(TAG, "删除香薰定时到云端的结果为:" + json);
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.optInt("status") == 0) {
                        HashMap<String, Object> params1 = new HashMap<>();
                        params1.put("deviceType", mDeviceType);
                        params1.put("deviceId", mDevice.deviceId);
                        String strJson = NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_OPEN_LIST, params1);
                        if (!TextUtils.isEmpty(strJson)) {
                            JSONObject result = new JSONObject(strJson);
                            if (result.optInt("status") == 0) {
                                SPUtils.saveWithUserId("key_aroma_timing_open_list" + mDeviceType, strJson);
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return false;
            }
            return false;


        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            hideLoading();
            if (aBoolean) {
                // mCurrentAromathrapyTimer was taken from this list in onMenuItemClick, so the row
                // is removed directly. The refreshed cache is not parsed here.
                if (mAromathrapyTimers.contains(mCurrentAromathrapyTimer)) {
                    mAromathrapyTimers.remove(mCurrentAromathrapyTimer);
                }
                LogUtil.d("(mAromaTimingAdapter != null)==========" + (mAromaTimingAdapter != null));
                if (mAromaTimingAdapter != null) {
                    mAromaTimingAdapter.notifyDataSetChanged();
                }
                if (mAromathrapyTimers.size() == 0) {
                    if (mAromaTimingAdapter != null) {
                        mNoAromaTiming.setVisibility(View.VISIBLE);
                        mAromaTimingList.setVisibility(View.GONE);
                    }
                } else {
                    mNoAromaTiming.setVisibility(View.GONE);
                    mAromaTimingList.setVisibility(View.VISIBLE);
                }
            } else {
                connectFail();
            }
            // The swipe menu is closed whether the delete succeeded or not, and the add button's
            // visibility follows the new count.
            mAromaTimingList.smoothCloseMenu();
            mHeaderView.setRightImgVisible(mAromathrapyTimers.size() >= 5 ? false : true);
        }
    }

    // true when the switch cannot be toggled right now (no network, Bluetooth off, or mobile data only)
    private boolean shouldIntercept(){
        // && binds tighter than ||, so the mobile-data condition applies only to device type 23.
        // Type 24 on mobile data with Bluetooth on and a network connected is not intercepted.
        return !NetUtils.isNetworkConnected(this)
                || (!BluetoothUtil.isBluetoothEnabled() && needBle(mDeviceType))
                || NetUtils.getNetworkType(AromaLightTimingOpenActivity.this) == NetUtils.NetworkType.NETTYPE_MOBILE
                && mDeviceType == 23;
    }

    private void connectFail() {
        // Called both from the device callback's UI runnable and from onPostExecute. runOnUiThread
        // runs at once when already on the UI thread. The current timer is copied back from the
        // snapshot so the redrawn row shows its old state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                DialogUtil.showConnectFailDialg(mDeviceType, AromaLightTimingOpenActivity.this);
                mCurrentAromathrapyTimer.copy(mInitAromathrapyTimer);
                if (mAromaTimingAdapter != null) {
                    mAromaTimingAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the injected view references once the activity is destroyed.
        ButterKnife.reset(this);
    }

    // only device type 24 is driven over Bluetooth
    private boolean needBle(short deviceType) {
        return deviceType == 24;
    }
}
