/*
 * Singleton manager that drives the same device command set as its parent over a BLE link.
 * getInstance sets the connect type to BLE on every call, and connectDevice always connects over
 * BLE. The parent's login returns early for BLE, so login here runs the whole user-config
 * handshake. After that it syncs time, version, alarms, bind-time configuration and work mode, in
 * that order, and then reports the result through dataCallback and mIsLogin. release clears the
 * static instance, so the next getInstance builds a new one.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;

import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

public class NoxSABManager extends NoxSAWManager
{
    private static NoxSABManager sManager;

    protected NoxSABManager(Context context)
    {
        super(context);
    }

    public synchronized static NoxSABManager getInstance(Context context)
    {
        if (sManager == null)
        {
            sManager = new NoxSABManager(context);
        }

        // This runs on every call and not only at creation, so the shared instance is put back
        // into BLE mode each time it is fetched.
        sManager.mConnectType = DeviceManager.ConnectType.BLE;

        return sManager;
    }

    public void release()
    {
        super.release();

        sManager = null;
    }

    @Override
    public synchronized void connectDevice()
    {
        connectDevice(DeviceManager.ConnectType.BLE);
    }

    @Override
    public boolean login()
    {
        LogUtil.log(TAG + " login device:" + device + "");

        CallbackData res=new CallbackData();

        // With no positive user id no command is sent, and the default CallbackData is reported
        // and decides mIsLogin.
        if (GlobalInfo.user.getUserId() > 0)
        {
            byte language = (byte) (SleepUtil.isSimpleChinese() ? 0 : 1);

            // setUserCfg is tried up to six times. If the device accepts on the third try (i = 2)
            // the loop stops with that success; after six failures res holds the last failure.
            for (int i = 0; i < 6; i++)
            {
                res = setUserCfg(GlobalInfo.user.getUserId(), language);
                LogUtil.log(TAG + " login res:" + res + ",i:" + i);
                if (checkCallbackDataStatus(res))
                {
                    break;
                }
            }

            if (checkCallbackDataStatus(res))
            {
                setSyncTime();
                getDeviceVerSync();
                configAlarmsSyn();
                // Bind-time configuration is pushed only when the user's device list contains this
                // device type.
                if (GlobalInfo.user.hasDevice(getDeviceType()))
                {
                    configDeviceAfterBindSync();
                }
                workModeGetSyn();
            }
        }
        dataCallback(res);
        mIsLogin = res.isSuccess();
        return res.isSuccess();
    }
}
