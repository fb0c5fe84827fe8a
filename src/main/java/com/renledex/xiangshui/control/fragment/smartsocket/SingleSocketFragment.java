/*
 * Shows and controls one smart socket: a title row with back, name and detail icons, a tappable
 * switch image, and a list of timers ending in an "add timer" row. Timers are read from local
 * storage into mTimers, which TimerAdapter draws. Once the device is connected, the manager is
 * asked for the switch status and the timers, and a timer result is written back to storage and
 * read again. The switch state lives in mDevice.material, with 1 meaning on, and setSwitchView
 * draws from it. The callback is registered in onResume and removed in onPause, and each result is
 * applied on the UI thread.
 */
package com.renledex.xiangshui.control.fragment.smartsocket;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.medicaSwipeMenuListView.MedicaSwipMenuListView;
import com.renledex.xiangshui.control.activity.AddOrEditSocketTimeActivity;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.ISmartSocketManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.smartsocket.SmartSocketTimer;
import com.renledex.xiangshui.devicemanager.socket.smartsocket.SwitchStatusQuery;
import com.renledex.xiangshui.devicemanager.socket.smartsocket.TimerQuery;
import com.renledex.xiangshui.devices.activitys.SmartSocketDetailActivity;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 单个智能插座：开关状态、定时列表（点击编辑，列表底部添加定时）、设备详情
 */
public class SingleSocketFragment extends ControlSettingBaseFragment {

    /**
     * These views are injected by the ids that createView sets, so each id there must match its
     * field.
     */
    @InjectView(R.id.socket_time_list)
    MedicaSwipMenuListView mList;
    @InjectView(R.id.socket_top_set)
    FrameLayout mStatusContainer;
    @InjectView(R.id.ll_more_devices_container)
    LinearLayout mRelayoutTitle;
    @InjectView(R.id.iv_socket_detail)
    ImageView mIvLeftMore;
    @InjectView(R.id.iv_more_devices)
    ImageView mSubMoreDevicePic;
    @InjectView(R.id.iv_socket_right_detail)
    ImageView mIvRightDetail;
    @InjectView(R.id.tv_more_devices)
    TextView mTvSingleDeviceName;
    @InjectView(R.id.view_title_divider)
    View mViewDivider;

    /**
     * Cast from the generic manager, so the device is expected to have a smart-socket manager; it
     * is null when no device was set.
     */
    private ISmartSocketManager mSmartSocketManager;
    private ImageView mIvSwitch;
    private TextView mTvAddTimer;
    /**
     * Shared by the adapter, the item click handler and loadLocalTimers. It is cleared and
     * refilled in place so the adapter keeps reading the same list.
     */
    private final List<SmartSocketTimer> mTimers = new ArrayList<>();
    private TimerAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must exist before injection, and initUI uses the injected fields.
        View view = createView();
        ButterKnife.inject(this, view);
        initUI();
        return view;
    }

    /**
     * 界面：标题栏（返回、名称、详情），开关，定时列表
     */
    private View createView() {
        int padding = getResources().getDimensionPixelSize(R.dimen.dp8);
        LinearLayout root = new LinearLayout(mActivity);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout title = new LinearLayout(mActivity);
        title.setId(R.id.ll_more_devices_container);
        title.setOrientation(LinearLayout.HORIZONTAL);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(padding, padding, padding, padding);
        ImageView back = new ImageView(mActivity);
        back.setId(R.id.iv_socket_detail);
        back.setImageResource(R.drawable.icon_list_leftarrow);
        title.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView name = new TextView(mActivity);
        name.setId(R.id.tv_more_devices);
        name.setGravity(Gravity.CENTER);
        name.setTextColor(getResources().getColor(R.color.COLOR_3));
        // Zero width with weight 1 lets the name take all the space left between the icons.
        title.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView more = new ImageView(mActivity);
        more.setId(R.id.iv_more_devices);
        more.setImageResource(R.drawable.btn_change_device_arrow_down_nav);
        title.addView(more, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView detail = new ImageView(mActivity);
        detail.setId(R.id.iv_socket_right_detail);
        detail.setImageResource(android.R.drawable.ic_menu_info_details);
        title.addView(detail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View divider = new View(mActivity);
        divider.setId(R.id.view_title_divider);
        divider.setBackgroundColor(getResources().getColor(R.color.COLOR_4));
        // One-pixel divider line under the title row.
        root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        FrameLayout status = new FrameLayout(mActivity);
        status.setId(R.id.socket_top_set);
        status.setPadding(padding, padding * 3, padding, padding * 3);
        mIvSwitch = new ImageView(mActivity);
        // The switch image is centred in the status container; the click listener goes on the
        // container, so a tap anywhere in it toggles.
        status.addView(mIvSwitch, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        MedicaSwipMenuListView list = new MedicaSwipMenuListView(mActivity);
        list.setId(R.id.socket_time_list);
        // Zero height with weight 1 makes the list fill the vertical space left below the switch.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Not added to root here; initUI attaches it as the list footer.
        mTvAddTimer = new TextView(mActivity);
        mTvAddTimer.setText(R.string.add_timer);
        mTvAddTimer.setGravity(Gravity.CENTER);
        mTvAddTimer.setPadding(padding, padding * 2, padding, padding * 2);
        mTvAddTimer.setTextColor(getResources().getColor(R.color.COLOR_2));
        return root;
    }

    private void initUI() {
        if (mDevice != null) {
            // A saved custom name is keyed by user id and device id. An empty saved value falls
            // back to the device type's name. This line needs GlobalInfo.user to be set.
            String name = mSp.getString("key_socket_device_name_" + GlobalInfo.user.getUserId() + "_" + mDevice.deviceId, "");
            mTvSingleDeviceName.setText(name.length() > 0 ? name : SleepUtil.getDeviceTypeName(mDevice.deviceType));
            mSmartSocketManager = (ISmartSocketManager) DeviceManager.getManager(mActivity, mDevice);
        }
        // The drop-down arrow of the title row is hidden on this screen.
        mSubMoreDevicePic.setVisibility(View.GONE);
        mIvLeftMore.setOnClickListener(this);
        mIvRightDetail.setOnClickListener(this);
        mStatusContainer.setOnClickListener(this);
        mTvAddTimer.setOnClickListener(this);
        // The footer is added before setAdapter, which ListView requires on older platform
        // versions.
        mList.addFooterView(mTvAddTimer);
        mAdapter = new TimerAdapter();
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions from mTimers.size() upward belong to the footer. With two timers,
                // positions 0 and 1 open the editor and position 2 is the add row, which is
                // skipped here.
                if (position < mTimers.size()) {
                    Intent intent = new Intent(mActivity, AddOrEditSocketTimeActivity.class);
                    intent.putExtra("extra_device", mDevice);
                    intent.putExtra(AddOrEditSocketTimeActivity.ADD_EDIT_TIMER_EXTRA, AddOrEditSocketTimeActivity.TYPE_EDIT_TIMER);
                    // The timer to edit is identified by its seqid, not by its list position.
                    intent.putExtra(AddOrEditSocketTimeActivity.EDIT_EXTRA_SEQID, mTimers.get(position).getSeqid());
                    startActivity(intent);
                }
            }
        });
        // The first switch image comes from mDevice.material before any status query returns.
        setSwitchView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads timers from storage on each resume, so changes saved in the timer editor show on
        // return.
        loadLocalTimers();
        if (mSmartSocketManager != null) {
            mSmartSocketManager.registCallBack(mCallback, TAG);
            if (mSmartSocketManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                // When already connected, no state change will arrive. Calling the callback
                // directly starts the status and timer queries at once.
                mCallback.onStateChange(mSmartSocketManager, TAG, CONNECTION_STATE.CONNECTED);
            } else {
                mSmartSocketManager.connectDevice();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSmartSocketManager != null) {
            // Pairs with onResume, so no results are applied while paused.
            mSmartSocketManager.unRegistCallBack(mCallback);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /** 本地保存的定时列表 */
    private void loadLocalTimers() {
        if (mDevice == null) {
            return;
        }
        // The key joins the device type and device id with no separator. A missing entry gives an
        // empty string to the parser.
        String json = SPUtils.get(mDevice.deviceType + mDevice.deviceId, "");
        List<SmartSocketTimer> timers = JsonParser.parseSmartSocketTimerList(json);
        // Cleared before adding, so timers no longer in storage disappear; a null parse result
        // leaves the list empty.
        mTimers.clear();
        if (timers != null) {
            mTimers.addAll(timers);
        }
        // The guard covers calls made before initUI has created the adapter.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setSwitchView() {
        if (mIvSwitch != null && mDevice != null) {
            // Only material 1 shows the on image; any other value shows off.
            mIvSwitch.setImageResource(mDevice.material == 1 ? R.drawable.btn_socket_on : R.drawable.btn_socket_off);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mIvLeftMore) {
            // The back arrow closes the whole host activity.
            mActivity.finish();
        } else if (v == mIvRightDetail) {
            Intent intent = new Intent(mActivity, SmartSocketDetailActivity.class);
            intent.putExtra("extra_device", mDevice);
            startActivity(intent);
        } else if (v == mTvAddTimer) {
            Intent intent = new Intent(mActivity, AddOrEditSocketTimeActivity.class);
            intent.putExtra("extra_device", mDevice);
            intent.putExtra(AddOrEditSocketTimeActivity.ADD_EDIT_TIMER_EXTRA, AddOrEditSocketTimeActivity.TYPE_ADD_TIMER);
            startActivity(intent);
        } else if (v == mStatusContainer && mSmartSocketManager != null) {
            // Toggling needs a live connection. The loading indicator shown here is hidden when
            // the switch-on or switch-off result arrives.
            if (mSmartSocketManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                showLoading();
                // Sends the opposite of the current state: on (1) sends switch-off, anything else
                // sends switch-on.
                if (mDevice.material == 1) {
                    mSmartSocketManager.switchOff(mDevice);
                } else {
                    mSmartSocketManager.switchOn(mDevice);
                }
            } else {
                // When not connected, a connection attempt starts and the failure dialog is shown
                // at once, without waiting for the attempt.
                mSmartSocketManager.connectDevice();
                DialogUtil.showConnectFailDialg(mDevice.deviceType, mActivity);
            }
        }
    }

    /**
     * Reads mTimers directly, one plain text row per timer, with the position used as the item id.
     */
    private class TimerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTimers.size();
        }

        @Override
        public Object getItem(int position) {
            return mTimers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when it is a TextView; otherwise a new one is made.
            TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(mActivity);
            int padding = getResources().getDimensionPixelSize(R.dimen.dp8);
            tv.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
            tv.setTextColor(getResources().getColor(R.color.COLOR_3));
            SmartSocketTimer timer = mTimers.get(position);
            // The row shows the time from hour and minute formatted with StringUtil.DF_2, then the
            // timer's function and selected days.
            tv.setText(StringUtil.DF_2.format(timer.getHour()) + ":" + StringUtil.DF_2.format(timer.getMinute())
                    + "  " + timer.getFunctionString(mActivity) + "  " + timer.getSelectDay(mActivity));
            // A timer whose isOpen is not 1 is drawn disabled.
            tv.setEnabled(timer.getIsOpen() == 1);
            return tv;
        }
    }

    /**
     * All work is posted to the UI thread, and events are dropped when the fragment is no longer
     * added.
     */
    private BaseCallback mCallback = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager manager, String sender, final CONNECTION_STATE state) {
            if (!isAdded()) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On connect, the switch status and timer queries go out; their answers come
                    // back through onDataCallback.
                    if (state == CONNECTION_STATE.CONNECTED) {
                        mSmartSocketManager.switchStatusQuery(mDevice);
                        mSmartSocketManager.getTimers(mDevice);
                    } else if (state == CONNECTION_STATE.DISCONNECT) {
                        // A disconnect forces the stored state to off and redraws the switch.
                        mDevice.material = 0;
                        setSwitchView();
                    }
                }
            });
        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            if (!isAdded()) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.log(TAG + " onDataCallback:" + callbackData);
                    switch (callbackData.getType()) {
                        case ISmartSocketManager.TYPE_METHOD_SWITCH_STATUS_QUERY:
                            // Applied only when the call succeeded, the result has the expected
                            // type and it is for this device's id; results for other devices are
                            // ignored.
                            if (callbackData.isSuccess() && callbackData.getResult() instanceof SwitchStatusQuery) {
                                SwitchStatusQuery query = (SwitchStatusQuery) callbackData.getResult();
                                if (mDevice.deviceId.equals(query.getStrDeviceId())) {
                                    mDevice.material = query.getStatus();
                                    setSwitchView();
                                }
                            }
                            break;
                        case ISmartSocketManager.TYPE_METHOD_SWITCH_ON:
                        case ISmartSocketManager.TYPE_METHOD_SWITCH_OFF:
                            // Hidden for success and failure alike, ending the loading started in
                            // onClick.
                            hideLoading();
                            if (callbackData.isSuccess()) {
                                // The new state follows the command that succeeded: switch-on sets
                                // 1 and switch-off sets 0.
                                mDevice.material = callbackData.getType() == ISmartSocketManager.TYPE_METHOD_SWITCH_ON ? 1 : 0;
                                setSwitchView();
                            } else {
                                DialogUtil.showConnectFailDialg(mDevice.deviceType, mActivity);
                            }
                            break;
                        case ISmartSocketManager.TYPE_METHOD_TIMER_QUERY:
                            if (callbackData.isSuccess() && callbackData.getResult() instanceof TimerQuery) {
                                TimerQuery query = (TimerQuery) callbackData.getResult();
                                if (mDevice.deviceId.equals(query.getStrDeviceId())) {
                                    // The device's timers are stored first and then reloaded, so
                                    // mTimers always reflects what is in local storage.
                                    SleepUtil.updateLocalTimerList(mDevice, query.getTimerList());
                                    loadLocalTimers();
                                }
                            }
                            break;
                    }
                }
            });
        }
    };
}
