/*
 * Base for the per-device control fragments that ControlFragment swaps in. It holds the device
 * being controlled, a manager for certain device types, the parent fragment set by fillFragment,
 * and an optional back-click callback. setDevice has to run before the fragment is used, because
 * it sets mDevice and, for matching types, noxManager.
 */
package com.renledex.xiangshui.control.fragment;

import android.app.Activity;
import android.app.Fragment;

import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.LogUtil;

public class ControlSettingBaseFragment extends BaseFragment {

    /**
     * Assigned only in setDevice and only for types 2, 11 and 12. Other types leave it at its
     * earlier value, which is null if it was never set.
     */
    public INoxManager noxManager;
    protected Device mDevice;

    protected Fragment parentFragment;
    protected OnBackClickLister onBackClickLister;

    public Device getDevice() {
        return mDevice;
    }

    public void setDevice(Activity activity, Device device) {
        // Keeps what BeanUtil.cloneTo returns rather than the passed object. That result must not
        // be null, because its deviceType is read just below.
        mDevice = BeanUtil.cloneTo(device);
        LogUtil.logTemp("控制页面 device====" + device + "=======" + new Throwable());
        if ((mDevice.deviceType == 2)
                || (mDevice.deviceType == 11)
                || (mDevice.deviceType == 12)) {
            // The manager from DeviceManager.getManager is cast to INoxManager only for the three
            // listed types.
            noxManager = (INoxManager) DeviceManager.getManager(activity, mDevice);
        }
    }

    public void setParentFragment(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public Fragment getMyParementFragment() {
        return this.parentFragment;
    }

    public OnBackClickLister getOnBackClickLister() {
        return onBackClickLister;
    }

    public void setOnBackClickLister(OnBackClickLister onBackClickLister) {
        this.onBackClickLister = onBackClickLister;
    }

    /**
     * Callback that subclasses can invoke for a back action; it stays null unless
     * setOnBackClickLister is called.
     */
    public static interface OnBackClickLister {
        void onBackClick();
    }

}
