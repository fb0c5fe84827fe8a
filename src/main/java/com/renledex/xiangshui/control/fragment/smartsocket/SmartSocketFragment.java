/*
 * Lists the user's smart sockets of the current device type under a header row. Each socket can be
 * switched on or off, opened in its detail screen, or the control page can be switched to another
 * device type from a popup menu. onCreateView runs findView, initData, initUI and initEvent in
 * that order. One SmartSocketManager, obtained for the first socket, serves every listed socket.
 * onResume registers mBaseCallback with it and onPause unregisters it. The callback writes
 * connection status (collectStatus) and switch state (material) into the shared Device objects on
 * the UI thread, and the adapter redraws rows from those fields.
 */
package com.renledex.xiangshui.control.fragment.smartsocket;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.adapter.MenuCommonAdapter;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.SmartSocketManager;
import com.renledex.xiangshui.devicemanager.socket.smartsocket.SwitchStatusQuery;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 智能插座
 */
public class SmartSocketFragment extends ControlSettingBaseFragment {
    /**
     * Built in initData from the first entry of smartSockets. Every connect, query and switch call
     * for all listed sockets goes through this one manager.
     */
    private SmartSocketManager mSmartSocketManager;
    /**
     * Sockets of mDevice's type, oldest createDate first. Adapter rows index into this list, and
     * list click positions map into it minus one for the header. Callbacks change its Device
     * objects in place.
     */
    private List<Device> smartSockets;
    private ListView mDevicesList;
    private MoreDeviceListAdapter adapter;
    private View headView;
    private RelativeLayout mRelayout;
    private TextView mTvSocketName;
    private ImageView mIvChange;
    /**
     * Shared by the header and title-bar triggers: each tap flips it, and the popup's dismiss
     * listener sets it back to false.
     */
    private boolean moreLayoutClick;
    /**
     * The last menu built by showMenu; each call replaces it with a new window.
     */
    private PopupWindow popWin;
    private List<String> data = new ArrayList<>();
    /**
     * Entries of the switch menu. It holds each device accepted by
     * DeviceType.isP2SupportDeviceType whose type is not -1, keeps only the first device of type
     * 28, and is ordered by SceneUtils.sort.
     */
    private ArrayList<Device> devices;
    /**
     * Tells showMenu which trigger opened it. That choice picks the anchor view and the arrow icon
     * reset on pick or dismiss, and it is passed on to MenuCommonAdapter.
     */
    private final int TYPE_HEAD_ICON = 0x100;
    private final int TYPE_SUB_ICON = 0x101;
    LinearLayout mRelayoutTitle;
    ImageView mSubMoreDevicePic;

    /**
     * The socket last tapped, by its row or its switch icon. Switch results 6000 and 6001 are
     * written to whichever socket it holds when they arrive.
     */
    private Device mCurrentSmartSocket;
    private boolean isFirstSmartSocket = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params on the XML root are not applied.
        View contentView = inflater.inflate(R.layout.view_single_list, null);
        LogUtil.e(TAG, "===初始化SmartSocketFragment==");
        // initUI reads devices, which initData builds. initEvent attaches listeners to views found
        // here.
        findView(contentView);
        initData();
        initUI();
        initEvent();
        return contentView;
    }

    private void findView(View contentView) {
        mDevicesList = (ListView) contentView.findViewById(R.id.list);
        mRelayoutTitle = (LinearLayout) contentView.findViewById(R.id.ll_more_devices_container);
        mSubMoreDevicePic = (ImageView) contentView.findViewById(R.id.iv_more_devices);

        // The header is a separate view added as the list's first row. Socket i therefore sits at
        // list position i + 1, and position 0 is the header.
        headView = mActivity.getLayoutInflater().inflate(R.layout.fragment_socket_head, null);
        mRelayout = (RelativeLayout) headView.findViewById(R.id.rl_head);
        mIvChange = (ImageView) headView.findViewById(R.id.iv_more_device_icon);
        mTvSocketName = (TextView) headView.findViewById(R.id.tv_title);
        // Added before initUI calls setAdapter, which older Android versions require for header
        // views.
        mDevicesList.addHeaderView(headView);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSmartSocketManager != null) {
            // Registers under TAG each time the fragment resumes. If the manager is already
            // connected, the CONNECTED branch of the callback is replayed directly so states are
            // queried again. Otherwise connectDevice starts a connection whose outcome arrives
            // through onStateChange.
            mSmartSocketManager.registCallBack(mBaseCallback, TAG);
            if (mSmartSocketManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                mBaseCallback.onStateChange(mSmartSocketManager, TAG, CONNECTION_STATE.CONNECTED);
            } else {
                mSmartSocketManager.connectDevice();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSmartSocketManager != null) {
            // Pairs with the registration in onResume, so no callbacks touch this fragment while
            // it is paused.
            mSmartSocketManager.unRegistCallBack(mBaseCallback);
        }
    }

    private void initUI() {
        adapter = new MoreDeviceListAdapter();
        mDevicesList.setAdapter(adapter);
        // The switch arrow appears only when there is more than one device type to choose from;
        // the header click handler uses the same test.
        if (devices.size() > 1) {
            mIvChange.setVisibility(View.VISIBLE);
        } else {
            mIvChange.setVisibility(View.GONE);
        }
    }

    private void initData() {
        // Requires at least one socket of this type, since the manager is created from get(0).
        smartSockets = GlobalInfo.user.getDevices(mDevice.deviceType);
        mSmartSocketManager = (SmartSocketManager) DeviceManager.getManager(mActivity, smartSockets.get(0));

        // Sorts ascending by createDate, so the oldest socket comes first in the rows and click
        // positions.
        Collections.sort(smartSockets, (s1, s2) -> s1.createDate.compareTo(s2.createDate));
        // 获取设备类型列表
        ArrayList<Device> copydevices = GlobalInfo.user.getDevices();
        devices = new ArrayList<>();
        boolean isSmartSocketAdded = false;
        // Example: two devices of type 28 plus one of another accepted type yield two entries, the
        // first type-28 device and the other one.
        for (int i = 0; i < copydevices.size(); i++) {
            Device device = copydevices.get(i);
            if (!DeviceType.isP2SupportDeviceType(device.deviceType))
                continue;
            // A type of -1 is dropped even if isP2SupportDeviceType accepted it.
            if (device.deviceType == -1)
                continue;
            if (device.deviceType == 28 && !isSmartSocketAdded) {
                // 智能插座最多只有一个
                devices.add(device);
                isSmartSocketAdded = true;
            }
            // A second type-28 device fails both tests and is dropped.
            if (device.deviceType != 28)
                devices.add(device);
        }
        devices = SceneUtils.sort(devices);
    }

    private void initEvent() {
        mDevicesList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Tapping the header row opens nothing.
                if (position == 0) {
                    return;
                }
                if (smartSockets.size() > 0) {
                    // position - 1 maps the list row back into smartSockets.
                    mCurrentSmartSocket = smartSockets.get(position - 1);
                }
                LogUtil.e(TAG, "item点击事件");
                Intent intent = new Intent(mActivity, SocketControlActivity.class);
                // The extra is added only when mDevice is non-null. It carries the tapped socket,
                // not mDevice.
                if (mDevice != null) {
                    intent.putExtra("extra_device", mCurrentSmartSocket);
                }
                startActivity(intent);
            }
        });
        mRelayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Header taps act only when there are other types to choose. Each tap alternates
                // between opening the menu and dismissing it, flipping the arrow icon.
                if (devices.size() > 1) {
                    if (!moreLayoutClick) {
                        showMenu(TYPE_HEAD_ICON);
                        mIvChange.setImageResource(R.drawable.btn_change_device_arrow_up);
                    } else {
                        if (popWin != null)
                            popWin.dismiss();
                        mIvChange.setImageResource(R.drawable.btn_change_device_arrow_down);
                    }
                    moreLayoutClick = !moreLayoutClick;
                }
            }
        });

        // Unlike the header, the title bar opens the menu even when there is only one device type.
        mRelayoutTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!moreLayoutClick) {
                    showMenu(TYPE_SUB_ICON);

                    mSubMoreDevicePic.setImageResource(R.drawable.btn_change_device_arrow_up_nav);
                } else {
                    if (popWin != null)
                        popWin.dismiss();
                    mSubMoreDevicePic.setImageResource(R.drawable.btn_change_device_arrow_down_nav);
                }
                moreLayoutClick = !moreLayoutClick;
            }
        });
    }

    /**
     * 显示菜单
     */
    private void showMenu(final int type) {
        // A new adapter, layout and PopupWindow are built on every call.
        MenuCommonAdapter adapter = new MenuCommonAdapter(type, devices, mActivity);
        @SuppressLint("InflateParams")
        View headerView = LayoutInflater.from(mActivity).inflate(R.layout.view_show_clocklist_helper_list, null);
        Button deleteBtn = (Button) headerView.findViewById(R.id.bt_bottom);
        ListView contentList = (ListView) headerView.findViewById(R.id.lv_clock_list_helper);
        contentList.setAdapter(adapter);
        contentList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The arrow of the trigger that opened this menu is turned back down before the
                // menu closes.
                if (mIvChange != null && type == TYPE_HEAD_ICON) {
                    mIvChange.setImageResource(R.drawable.btn_change_device_arrow_down);
                }

                if (mSubMoreDevicePic != null && type == TYPE_SUB_ICON) {
                    mSubMoreDevicePic.setImageResource(R.drawable.btn_change_device_arrow_down_nav);
                }

                // Dismissing also runs the dismiss listener, which resets moreLayoutClick.
                popWin.dismiss();

                // Switching type takes three steps: the type is recorded with ControlFragment,
                // saved under current_type, and the parent ControlFragment redraws through
                // updateUI.
                ControlFragment.setCurrentControlDeviceType(devices.get(position).deviceType);

                // 保存到配置文件
                SPUtils.save("current_type", devices.get(position).deviceType & 0XFFFF);

                ControlFragment myParementFragment = (ControlFragment) getMyParementFragment();
                // With no parent fragment, the type is still recorded and saved, but nothing is
                // redrawn.
                if (myParementFragment != null) {
                    myParementFragment.updateUI();
                }
            }
        });

        popWin = new PopupWindow(headerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popWin.setAnimationStyle(R.style.anim);
        // A background drawable, together with focusable, lets the popup take key input so the
        // back key can dismiss it.
        popWin.setBackgroundDrawable(new BitmapDrawable());
        popWin.setOutsideTouchable(false);
        popWin.setFocusable(true);


        popWin.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal: a menu pick, the bottom button or the back key. It
                // closes the open flag and restores the arrow of the trigger that opened this
                // menu.
                moreLayoutClick = false;
                if (mIvChange != null && type == TYPE_HEAD_ICON)
                    mIvChange.setImageResource(R.drawable.btn_change_device_arrow_down);
                if (mSubMoreDevicePic != null && type == TYPE_SUB_ICON)
                    mSubMoreDevicePic.setImageResource(R.drawable.btn_change_device_arrow_down_nav);
            }
        });

        deleteBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The bottom button only closes the menu.
                popWin.dismiss();
            }
        });
        if (type == TYPE_HEAD_ICON) {
            // On API 24 only, the popup is placed by window coordinates just below the anchor
            // instead of with showAsDropDown. For example, an anchor at y = 200 with height 120
            // puts the popup's top at y = 320, at the left edge.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                int[] location = new int[2];
                mRelayout.getLocationInWindow(location);
                popWin.showAtLocation(mRelayout, Gravity.NO_GRAVITY, 0, location[1] + mRelayout.getHeight());
            } else {
                popWin.showAsDropDown(mRelayout, 0, 0);
            }
        } else if (type == TYPE_SUB_ICON) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                int[] location = new int[2];
                mRelayoutTitle.getLocationInWindow(location);
                popWin.showAtLocation(mRelayoutTitle, Gravity.NO_GRAVITY, 0, location[1] + mRelayout.getHeight());
            } else {
                popWin.showAsDropDown(mRelayoutTitle, 0, 0);
            }
        }
    }

    /**
     * Draws one row per socket in smartSockets from that Device's fields. Each call inflates a
     * fresh row and does not reuse convertView.
     */
    private class MoreDeviceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return smartSockets.size();
        }

        @Override
        public Object getItem(int position) {
            return smartSockets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(mActivity, R.layout.view_socket_time_item, null);
            ImageView mDevicePic = (ImageView) view.findViewById(R.id.iv_socket_device_pic);
            TextView mDeviceName = (TextView) view.findViewById(R.id.tv_device_name);
            TextView mDeviceConnectStatus = (TextView) view.findViewById(R.id.tv_device_connect_status);
            final Device smartSocket = smartSockets.get(position);
            // The shown name is read from mSp under a key made of the user id and the device id.
            // With no stored name, the label is empty.
            String key_alias = "key_socket_device_name_" + GlobalInfo.user.getUserId() + "_" + smartSocket.deviceId;
            String devicename = mSp.getString(key_alias, "");
            LogUtil.logTemp(TAG + "显示插座名称：" + devicename);
            mDeviceName.setText(devicename);

            // collectStatus 1 shows connected, or the firmware-update text in COLOR_2 when
            // checkHasNewVersion reports a newer version. A value of 0 shows not connected and
            // also forces material to 0, so the icon reads off. Any other value shows connecting.
            if (smartSocket.collectStatus == 1) {
                boolean update = checkHasNewVersion(smartSocket);
                if (update) {
                    LogUtil.e(TAG, "===固件有更新===");
                    mDeviceConnectStatus.setText(getString(R.string.firmware_update));
                    mDeviceConnectStatus.setTextColor(getResources().getColor(R.color.COLOR_2));
                } else {
                    mDeviceConnectStatus.setText(getString(R.string.scene_connected));
                }
            } else if (smartSocket.collectStatus == 0) {
                mDeviceConnectStatus.setText(getString(R.string.scene_not_connected));
                smartSocket.material = 0;
            } else {
                mDeviceConnectStatus.setText(getString(R.string.connecting));
            }

            // material 1 draws the on icon; any other value draws the off icon.
            if (smartSocket.material == 1) {
                mDevicePic.setImageResource(R.drawable.btn_socket_on);
            } else {
                mDevicePic.setImageResource(R.drawable.btn_socket_off);
            }
            mDevicePic.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Records the socket so the 6000 or 6001 result is applied to it. When
                    // connected, the command sent is the opposite of the current material, and the
                    // loading view stays until that result calls hideLoading. Otherwise a
                    // reconnect starts, and the failure dialog is shown only while the fragment is
                    // attached.
                    mCurrentSmartSocket = smartSocket;
                    if (mSmartSocketManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        showLoading();
                        if (smartSocket.material == 1) {
                            mSmartSocketManager.switchOff(smartSocket);
                        } else
                            mSmartSocketManager.switchOn(smartSocket);
                    } else {
                        mSmartSocketManager.connectDevice();
                        if (isAdded())
                            DialogUtil.showConnectFailDialg(mDevice.deviceType, mActivity);
                    }
                }
            });
            return view;
        }

    }

    /**
     * 对比版本
     */
    private boolean checkHasNewVersion(Device device) {
        // newVerCode is read only for the log line. The answer comes from
        // CheckUpdateUtil.hasNewSocketVersion for the base fragment's device type.
        float newVerCode = GlobalInfo.getDeviceVersion(mDevice.deviceType).newVerCode;
        LogUtil.e(TAG, "===最高版本信息==：" + newVerCode + "===当前插座版本信息==：" + device.versionCode);

        boolean update = CheckUpdateUtil.hasNewSocketVersion(device, mDevice.deviceType);
        return update;
    }

    /**
     * Both methods do their work inside runOnUiThread, so the Device fields and the adapter are
     * changed only on the UI thread.
     */
    private BaseCallback mBaseCallback = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager manager, String storeDid, final CONNECTION_STATE state) {
            LogUtil.eThrowable(TAG, "onStateChange============== state:" + state);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On connect, asks the manager for every socket's line state, then every
                    // switch state. The list is not redrawn here; rows change only when
                    // onDataCallback applies the answers.
                    if (state == CONNECTION_STATE.CONNECTED) {
                        for (int i = 0; i < smartSockets.size(); i++) {
                            Device smartSocket = smartSockets.get(i);
                            mSmartSocketManager.queryDeviceLine(smartSocket.deviceId, smartSocket.deviceType);
                        }
                        for (int i = 0; i < smartSockets.size(); i++) {
                            Device smartSocket = smartSockets.get(i);
                            mSmartSocketManager.switchStatusQuery(smartSocket);
                        }
                    } else if (state == CONNECTION_STATE.DISCONNECT) {
                        // On disconnect, every socket is marked off and not connected locally, and
                        // the list is redrawn at once. Any other state is ignored.
                        for (int i = 0; i < smartSockets.size(); i++) {
                            Device smartSocket = smartSockets.get(i);
                            smartSocket.material = 0;
                            smartSocket.collectStatus = 0;
                        }
                        adapter.notifyDataSetChanged();
                    }

                }
            });
        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Result types other than the four handled here are ignored.
                    switch (callbackData.getType()) {
                        case 1025:
                            LogUtil.eThrowable(TAG, "在线状态查询结果========== callbackData:" + callbackData);
                            if (callbackData.isSuccess()) {
                                // A 1025 result must be a Byte for one device id. It becomes that
                                // socket's collectStatus; for example, 1 makes its row show
                                // connected. A result of any other type is dropped.
                                if (callbackData.getResult() instanceof Byte) {
                                    String smartSocketId = callbackData.getDeviceId();
                                    byte value = (Byte) callbackData.getResult();
                                    for (int i = 0; i < smartSockets.size(); i++) {
                                        Device s = smartSockets.get(i);
                                        if (s.deviceId.equals(smartSocketId)) {
                                            s.collectStatus = value;
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        case 6005:
                            // 查询开关状态
                            LogUtil.eThrowable(TAG, "开关状态查询结果:" + callbackData);
                            // Sets material on each socket whose id matches the query's device id,
                            // then redraws.
                            if (callbackData.isSuccess() && callbackData.getResult() instanceof SwitchStatusQuery) {
                                SwitchStatusQuery statusQuery = (SwitchStatusQuery) callbackData.getResult();
                                for (int i = 0; i < smartSockets.size(); i++) {
                                    Device smartSocket = smartSockets.get(i);
                                    if (smartSocket.deviceId.equals(statusQuery.getStrDeviceId()))
                                        smartSocket.material = statusQuery.getStatus();
                                }
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        case 6000:
                            // 打开
                            LogUtil.eThrowable(TAG, "智能插座打开的结果:" + String.valueOf(callbackData));
                            // Ends the loading view started by the switch tap. A successful
                            // switch-on marks the current socket on. A failed one marks it off and
                            // shows the failure dialog.
                            hideLoading();
                            if (callbackData.isSuccess()) {
                                if (mCurrentSmartSocket != null)
                                    mCurrentSmartSocket.material = 1;
                            } else {
                                if (mCurrentSmartSocket != null)
                                    mCurrentSmartSocket.material = 0;
                                DialogUtil.showConnectFailDialg(mDevice.deviceType, mActivity);
                            }
                            adapter.notifyDataSetChanged();
                            break;
                        case 6001:
                            LogUtil.eThrowable(TAG, "智能插座关闭结果" + String.valueOf(callbackData));
                            // Mirrors 6000 for switching off: success marks the current socket
                            // off, and failure marks it on and shows the failure dialog.
                            hideLoading();
                            if (callbackData.isSuccess()) {
                                if (mCurrentSmartSocket != null) {
                                    mCurrentSmartSocket.material = 0;
                                }
                            } else {
                                if (mCurrentSmartSocket != null) {
                                    mCurrentSmartSocket.material = 1;
                                }
                                DialogUtil.showConnectFailDialg(mDevice.deviceType, mActivity);
                            }
                            adapter.notifyDataSetChanged();
                            break;
                    }

                }

            });
        }
    };

    @Override
    public void onDestroy() {
        // Adds nothing beyond the base class; callback removal happens in onPause.
        super.onDestroy();
    }


}
