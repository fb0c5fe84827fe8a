/*
 * Singleton manager for a light, music and aroma sleep-aid device, with TCP as its default connect
 * type. Each control call becomes a Nox2 or NoxSAW packet sent through requestDevice. Most control
 * methods run on the shared executor and report their outcome through dataCallback, tagged with a
 * fixed callback type, so results arrive asynchronously. lightNightSetSync is the exception and
 * returns its result directly. login runs the user-config handshake and the sync steps only for
 * non-BLE links, and configDeviceAfterBindSync sends the scene, centre-key, aroma-timer and
 * tutorial settings one after another with short pauses.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.ble.noxsa.NoxSAWPacket;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.List;

public class NoxSAWManager extends Nox2WManager
{
    private static NoxSAWManager sManager;

    protected NoxSAWManager(Context context)
    {
        super(context);
    }

    public synchronized static NoxSAWManager getInstance(Context context)
    {
        if (sManager == null)
        {
            sManager = new NoxSAWManager(context);
        }

        // This is reset to TCP on every call, so any earlier change to mConnectType is undone each
        // time the instance is fetched.
        sManager.mConnectType = DeviceManager.ConnectType.TCP;

        return sManager;
    }

    public void release()
    {
        super.release();

        sManager = null;
    }

    @Override
    public boolean login()
    {
        // start() runs before the connect-type check, so it also runs for BLE. BLE login then
        // reports success without sending any handshake here.
        start();
        if (mConnectType == DeviceManager.ConnectType.BLE)
        {
            return true;
        }
        LogUtil.log(TAG + " login device:" + device + "");

        CallbackData res=new CallbackData();

        if (GlobalInfo.user.getUserId() > 0)
        {
            byte language = (byte) (SleepUtil.isSimpleChinese() ? 0 : 1);

            // setUserCfg is tried at most six times and the loop stops at the first accepted
            // reply. Only an accepted res leads to the sync steps below.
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
                if (GlobalInfo.user.hasDevice(getDeviceType()))
                {
                    configDeviceAfterBindSync();
                }
                workModeGetSyn();
            }

        }

        // The result is reported even when the user-id check skipped every command, so listeners
        // always get one login callback.
        dataCallback(res);
        mIsLogin = res.isSuccess();
        return res.isSuccess();
    }

    @Override
    public void aromatherapyStart(final INoxManager.SleepAidCtrlMode mode, final INoxManager.AromatherapySpeed speed)
    {
        sTheadExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Nox2Packet.AromatherapyReq req = new Nox2Packet.AromatherapyReq(true, mode, speed);

                CallbackData data = requestDevice(Nox2Packet.PacketMsgType.AROMATHERAPY,
                        req);
                LogUtil.logTemp(TAG+"  发送开始香薰指令结果:"+data);
                dataCallback(data);
                // The cached speed changes only when a work mode with a known speed is cached and
                // the command succeeded, so a failed send leaves the cache as it was.
                if (GlobalInfo.noxWorkMode != null && GlobalInfo.noxWorkMode.aromatherapySpeed != null)
                {
                    if (data.isSuccess())
                    {
                        GlobalInfo.noxWorkMode.aromatherapySpeed = speed;
                    }
                }
            }
        });
    }

    @Override
    public void aromatherapyStop(final INoxManager.SleepAidCtrlMode mode)
    {
        sTheadExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Stopping sends CLOSE as the speed, and a successful reply sets the cached speed
                // to CLOSE.
                Nox2Packet.AromatherapyReq req = new Nox2Packet.AromatherapyReq(false, mode, INoxManager.AromatherapySpeed.CLOSE);
                CallbackData data = requestDevice(Nox2Packet.PacketMsgType.AROMATHERAPY,
                        req);
                LogUtil.logTemp(TAG+"  发送关闭香薰指令结果:"+data);
                dataCallback(data);
                if (GlobalInfo.noxWorkMode != null && GlobalInfo.noxWorkMode.aromatherapySpeed != null)
                {
                    if (data.isSuccess())
                    {
                        GlobalInfo.noxWorkMode.aromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
                    }
                }
            }
        });
    }

    @Override
    public CallbackData lightNightSetSync(NoxLight light)
    {
        CallbackData data = requestDevice(Nox2Packet.PacketMsgType.LIGHT_NIGHT, new NoxSAWPacket.LightNightReq(light));
        // Callers recognise this result by type 7006.
        data.setType(7006);
        return data;
    }

    @Override
    public void sleepAidStart(SleepSceneConfig config)
    {
        // Sends operation byte 0 with the scene's light and music flags, reported as type 8001.
        // The four-argument overload fills the aroma field with STAY.
        sleepAidControl((byte) 0, config.light.lightFlag, config.music.musicOpenFlag, 8001);
    }

    /**
     * Builds one sleep-aid packet from the operation, the light and music control bytes and the
     * aroma speed. It sends the packet on the executor and tags the result with the caller's
     * callbackType before dispatch.
     */
    public void sleepAidControl(final byte operation, final byte lightControl, final byte musicControl, final
    INoxManager.AromatherapySpeed aromatherapySpeed, final int callbackType)
    {
        sTheadExecutor.execute(new Runnable()
        {
            public void run()
            {
                NoxSAWPacket.SleepAidOperationReq req = new NoxSAWPacket.SleepAidOperationReq(operation, lightControl, musicControl, aromatherapySpeed);
                CallbackData data = requestDevice(Nox2Packet.PacketMsgType.SLEEP_AID, req);
                LogUtil.logTemp(TAG+"  Nox2发送助眠操作指令："+operation+"   结果："+data);
                data.setType(callbackType);
                dataCallback(data);
            }
        });
    }

    @Override
    public void sleepAidControl(final byte operation, final byte lightControl, final byte musicControl, int callbackType)
    {
        // Passes AromatherapySpeed.STAY as the aroma field, so callers of this overload never
        // choose a speed.
        sleepAidControl(operation, lightControl, musicControl, INoxManager.AromatherapySpeed.STAY, callbackType);
    }

    @Override
    public void buttonFuctionSet(final boolean isLightStart, final boolean isMusticStart, final boolean
            isAromatherapyStart)
    {
        sTheadExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Nox2Packet.ButtonFunctionReq req = new Nox2Packet.ButtonFunctionReq(isLightStart, isMusticStart, isAromatherapyStart);

                CallbackData data = requestDevice(Nox2Packet.PacketMsgType.BUTTON_FUNCTION,
                        req);

                // Centre-key results are reported as type 7013.
                data.setType(7013);
                dataCallback(data);
            }
        });
    }

    @Override
    public void aromatherapyTimerSet(final INoxManager.AromatherapyTimeCmd cmd, final List<AromathrapyTimer> list)
    {
        sTheadExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // cmd decides how the list is applied; configDeviceAfterBindSync uses ADD_LIST.
                // The result is reported as type 7014.
                NoxSAWPacket.AromatherapyTimerReq req = new NoxSAWPacket.AromatherapyTimerReq(cmd, list);
                CallbackData data = requestDevice(Nox2Packet.PacketMsgType.AROMATHERAPY_TIMER, req);

                data.setType(7014);
                dataCallback(data);
            }
        });
    }

    @Override
    public void onekeyOpen(final INoxManager.SleepAidCtrlMode mode, final INoxManager.AromatherapySpeed speed, final
    NoxLight light)
    {
        sTheadExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                NoxSAWPacket.OneKeyPerationReq req = new NoxSAWPacket.OneKeyPerationReq(true, mode, speed, light);

                CallbackData data = requestDevice(Nox2Packet.PacketMsgType.ONE_KEY, req);

                // One-key open results use type 7015, and close uses 7016.
                data.setType(7015);
                dataCallback(data);
            }
        });
    }

    @Override
    public void onekeyClose(final INoxManager.SleepAidCtrlMode mode)
    {
        sTheadExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Closing passes null for speed and light, unlike onekeyOpen, which sends both.
                NoxSAWPacket.OneKeyPerationReq req = new NoxSAWPacket.OneKeyPerationReq(false, mode, null, null);

                CallbackData data = requestDevice(Nox2Packet.PacketMsgType.ONE_KEY, req);

                data.setType(7016);
                dataCallback(data);
            }
        });
    }

    /**
     * buttonFuctionSet and aromatherapyTimerSet only queue work on the executor. The 50 ms sleeps
     * on the caller's thread therefore space out the submissions; they do not wait for the device
     * to reply.
     */
    public void configDeviceAfterBindSync()
    {
        //场景配置
        LogUtil.logTemp(TAG+"   设置绑定后配置信息");
        sceneConfigSetSync(SceneUtils.getSleepSceneConfig(getDeviceType()));
        SystemClock.sleep(50);
        // Stored per user and device type as comma-separated light, music and aroma flags. The
        // default is all three true.
        String configStr = SPUtils.getWithUserId("key_center_key_value" + getDeviceType(), "true,true,true");
        LogUtil.eThrowable(TAG, "中心键配置:" + configStr + "deviceType:" + getDeviceType());
        // Every flag starts false, and only an exact "true" sets one.
        boolean flags[] = new boolean[3];
        if (!TextUtils.isEmpty(configStr))
        {
            // "true,false,true" gives {true, false, true}. "true,,true" hits the empty middle
            // piece and returns early, skipping the centre-key, timer and tutorial steps. split
            // drops trailing empty pieces, so "true,true," leaves the aroma flag false.
            String configStrs[] = configStr.split(",");
            for (int i = 0; i < configStrs.length; i++)
            {
                String cstr = configStrs[i];
                if (!TextUtils.isEmpty(cstr))
                {
                    if (cstr.equals("true"))
                    {
                        flags[i] = true;
                    }
                    else
                    {
                        flags[i] = false;
                    }
                }
                else
                {
                    return;
                }
            }
        }
        //中心键配置  灯光、音乐、香薰
        buttonFuctionSet(flags[0], flags[1], flags[2]);
        SystemClock.sleep(50);
        //本地保存的香薰定时设置
        List<AromathrapyTimer> timingOpenList = JsonParser.parseAromathrapyTimer(SPUtils.getWithUserId(
                "key_aroma_timing_open_list" + getDeviceType(), ""));
        // Timers are sent only when the stored JSON parses to a non-empty list.
        if (timingOpenList != null && timingOpenList.size() > 0)
        {
            aromatherapyTimerSet(INoxManager.AromatherapyTimeCmd.ADD_LIST, timingOpenList);
        }
        SystemClock.sleep(50);
        //灯光音效教程地址设置
        lightSoundTutorialSet(WebUrlConfig.SOUNDLIGHT_HOST);
    }

    /**
     * 网络控制方式设置
     */
    public void netSet(final INoxManager.ServerNetType type, final String ip, final int port, final String httphost)
    {
        sTheadExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                LogUtil.logTemp(TAG + " 设置网络控制方式：" + type + "   ip:" + ip + "   port:" + port);
                // The port is narrowed to short, so ports above 32767 keep their low 16 bits but
                // read as negative shorts. The result is reported as type 7017.
                NoxSAWPacket.NetSetReq req = new NoxSAWPacket.NetSetReq(type, ip, (short) port, httphost);

                CallbackData data = requestDevice(Nox2Packet.PacketMsgType.NET_SET,
                        req);

                data.setType(7017);
                dataCallback(data);
            }
        });
    }

    @Override
    public void netSet()
    {
        // The default setup uses WAN_LAN with the configured socket address, socket port and
        // server host.
        netSet(INoxManager.ServerNetType.WAN_LAN, WebUrlConfig.SOCKET_ADRESS, WebUrlConfig.SOCKET_PORT, WebUrlConfig
                .SERVER_HOST);
    }

}
