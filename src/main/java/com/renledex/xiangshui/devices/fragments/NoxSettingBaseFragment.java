/*
 * Base fragment that holds one Device for its subclasses; getDevice returns whatever setDevice
 * stored, null until then.
 */
package com.renledex.xiangshui.devices.fragments;

import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.devicemanager.Device;

public class NoxSettingBaseFragment extends BaseFragment {
    protected Device mDevice;

    public Device getDevice() {
        return mDevice;
    }

    public void setDevice(Device mDevice) {
        this.mDevice = mDevice;
    }

}
