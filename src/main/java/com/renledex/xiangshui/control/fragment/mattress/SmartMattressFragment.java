/*
 * Builds a small control screen in code for a mattress device: a header, a centred
 * connection-status line and a button to change the device's Wi-Fi. createView builds the views,
 * ButterKnife then injects the header by its id, and initUI gets a device manager from the
 * inherited mDevice and shows the first status. While the fragment is resumed, mCallback is
 * registered with that manager under TAG, and every state change is shown on the UI thread. It is
 * unregistered in onPause. Each resume also asks the manager to connect if it is not connected,
 * and the button opens MattressBindActivity.
 */
package com.renledex.xiangshui.control.fragment.mattress;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.CommonHeadView;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devices.activitys.MattressBindActivity;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

/**
 * 智能床垫控制页：连接状态，更换设备的Wi-Fi
 */
public class SmartMattressFragment extends ControlSettingBaseFragment {

    /**
     * Injected from the view built in code, found through the id that createView sets on the
     * header, so that id must stay in place for injection to find it.
     */
    @InjectView(R.id.view_head)
    CommonHeadView mCommonHead;

    private TextView mTvStatus;
    private Button mBtnSwitchWifi;
    /**
     * Stays null when no device was set, so every use below checks for null first.
     */
    private IDeviceManager mManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the views and their ids must exist before injection, and initUI uses the
        // injected header.
        View view = createView();
        ButterKnife.inject(this, view);
        initUI();
        return view;
    }

    /**
     * 界面：标题、连接状态、更换Wi-Fi
     */
    private View createView() {
        LinearLayout root = new LinearLayout(mActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        CommonHeadView head = new CommonHeadView(mActivity);
        head.setId(R.id.view_head);
        root.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The 8dp resource in pixels; the status text gets double vertical padding and the button
        // gets double side margins.
        int padding = getResources().getDimensionPixelSize(R.dimen.dp8);
        mTvStatus = new TextView(mActivity);
        mTvStatus.setGravity(Gravity.CENTER);
        mTvStatus.setPadding(padding, padding * 2, padding, padding * 2);
        mTvStatus.setTextColor(getResources().getColor(R.color.COLOR_3));
        root.addView(mTvStatus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mBtnSwitchWifi = new Button(mActivity);
        mBtnSwitchWifi.setText(R.string.switch_wifi);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(padding * 2, padding, padding * 2, padding);
        root.addView(mBtnSwitchWifi, lp);
        return root;
    }

    private void initUI() {
        mCommonHead.setBackIconInVisible();
        if (mDevice != null) {
            mCommonHead.setTitle(SleepUtil.getDeviceTypeName(mDevice.deviceType));
            // The manager is taken once per view creation; mDevice being null leaves it null.
            mManager = DeviceManager.getManager(mActivity, mDevice);
        }
        mBtnSwitchWifi.setOnClickListener(this);
        // With no manager the screen starts as not connected.
        setStatus(mManager == null ? CONNECTION_STATE.DISCONNECT : mManager.getConnectionState());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mManager != null) {
            // Registering before the state is read means a change after the read still reaches the
            // screen through mCallback.
            mManager.registCallBack(mCallback, TAG);
            setStatus(mManager.getConnectionState());
            if (mManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                // A connection attempt is made on every resume while not connected; progress
                // arrives through onStateChange.
                mManager.connectDevice();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mManager != null) {
            // Pairs with the registration in onResume, so the screen gets no state callbacks while
            // paused.
            mManager.unRegistCallBack(mCallback);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the injected header once the view is gone.
        ButterKnife.reset(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only acts with a device, because the device and its type are passed to the bind screen.
        if (v == mBtnSwitchWifi && mDevice != null) {
            Intent intent = new Intent(mActivity, MattressBindActivity.class);
            intent.putExtra(BaseActivity.EXTRA_FROM, SmartMattressFragment.class.getSimpleName());
            // Marks the bind screen as opened for changing Wi-Fi, alongside the source fragment's
            // simple name.
            intent.putExtra(MattressBindActivity.EXTRA_IS_CHANGE_WIFI, true);
            intent.putExtra("device_type", mDevice.deviceType);
            intent.putExtra("extra_device", mDevice);
            startActivity(intent);
        }
    }

    private void setStatus(CONNECTION_STATE state) {
        // Guard for calls made before createView has built the status text.
        if (mTvStatus == null) {
            return;
        }
        // Three-way mapping: anything other than CONNECTED or CONNECTING, including DISCONNECT and
        // null, shows not connected.
        if (state == CONNECTION_STATE.CONNECTED) {
            mTvStatus.setText(R.string.scene_connected);
        } else if (state == CONNECTION_STATE.CONNECTING) {
            mTvStatus.setText(R.string.connecting);
        } else {
            mTvStatus.setText(R.string.scene_not_connected);
        }
    }

    /**
     * Receives manager events. Since it touches views, the state update is posted to the UI
     * thread, and events are dropped once the fragment is no longer added.
     */
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String sender, final CONNECTION_STATE state) {
            if (!isAdded()) {
                return;
            }
            LogUtil.log(TAG + " onStateChange state:" + state);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setStatus(state);
                }
            });
        }

        // Data results are ignored; this screen shows only the connection state.
        @Override
        public void onDataCallback(CallbackData callbackData) {
        }
    };
}
