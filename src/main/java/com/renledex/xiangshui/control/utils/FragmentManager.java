/*
 * A lazily created singleton that returns a new control fragment for a device type. This class is
 * separate from the platform's FragmentManager of the same name. Type checks run in a fixed order,
 * the first match wins, and any type that matches none gets PhoneFragment.
 */
package com.renledex.xiangshui.control.utils;

import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.control.fragment.aroma.SleepAromaLightAtmosphereFragment;
import com.renledex.xiangshui.control.fragment.mattress.SmartMattressFragment;
import com.renledex.xiangshui.control.fragment.nox1.NoxFragment;
import com.renledex.xiangshui.control.fragment.nox2.Nox2Fragment;
import com.renledex.xiangshui.control.fragment.phone.PhoneFragment;
import com.renledex.xiangshui.control.fragment.reston.RestOnFragment;
import com.renledex.xiangshui.control.fragment.sleepdot.SleepDotFragment;
import com.renledex.xiangshui.control.fragment.smartsocket.SmartSocketFragment;
import com.renledex.xiangshui.devicemanager.DeviceType;

/**
 * 控制页按设备类型取对应的控制Fragment（单例）
 */
public class FragmentManager {

    private static FragmentManager sInstance;

    private FragmentManager() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized FragmentManager getInstance() {
        if (sInstance == null) {
            sInstance = new FragmentManager();
        }
        return sInstance;
    }

    /**
     * 设备类型对应的控制页，每次新建
     */
    public ControlSettingBaseFragment getFragmentByDeviceType(short deviceType) {
        // Order matters for a type that passes more than one check. Reston and pillow share
        // RestOnFragment, and mattress and Z56 share SmartMattressFragment.
        if (DeviceType.isNox1(deviceType)) {
            return new NoxFragment();
        } else if (DeviceType.isNox2(deviceType)) {
            return new Nox2Fragment();
        } else if (DeviceType.isNoxSa(deviceType)) {
            return new SleepAromaLightAtmosphereFragment();
        } else if (DeviceType.isReston(deviceType) || DeviceType.isPillow(deviceType)) {
            return new RestOnFragment();
        } else if (DeviceType.isSleepDot(deviceType)) {
            return new SleepDotFragment();
        } else if (DeviceType.isMattress(deviceType) || DeviceType.isZ56(deviceType)) {
            return new SmartMattressFragment();
        } else if (DeviceType.isSmartSocket(deviceType)) {
            return new SmartSocketFragment();
        }
        // The fallback for every type not matched above, including unknown ones.
        return new PhoneFragment();
    }
}
