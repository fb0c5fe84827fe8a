/*
 * Static helpers for the sleep scene's audio. They convert the phone's media volume to a 0 to 16
 * scale. They switch a connected sleep-aid device of a type DeviceType.isNox2 accepts between
 * Bluetooth and Wi-Fi output. They show a toast when the sleep-aid device is of the
 * SceneUtils.hasNox1 kind and GlobalInfo reports it offline. Each reads the sleep scene's devices
 * through SceneUtils.
 */
package com.renledex.xiangshui.scenes.utils;

import android.content.Context;
import android.media.AudioManager;
import android.widget.Toast;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;

/**
 * 助眠音乐相关：系统音量、Nox2蓝牙播放模式、设备断电提示
 */
public class MusicUtils {

    private static final String TAG = MusicUtils.class.getSimpleName();

    /** 音乐音量的最大值（设备音量的刻度） */
    private static final int MAX_VOLUME = 16;

    /**
     * 手机媒体音量，换算为0~16的音乐音量
     */
    public static byte getSystemVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Guards the division below; a zero or negative maximum yields volume 0.
        if (max <= 0) {
            return 0;
        }
        // Scales and rounds to the nearest step: with max 15 and current 7, 7 * 16 / 15 = 7.47,
        // which rounds to 7.
        return (byte) Math.round(cur * (float) MAX_VOLUME / max);
    }

    /**
     * 助眠设备是Nox2、音乐在手机上播放时，切换Nox2的音乐输出方式：蓝牙（作为手机的蓝牙音箱）或Wi-Fi
     *
     * @param bluetooth 是否切换为蓝牙播放
     * @param music     播放的音乐，为空时按当前在手机上播放
     */
    public static void nox2BluetoothPlayModeCtl(Context context, boolean bluetooth, Music music) {
        // 100 is the sleep scene id that SceneUtils uses as SCENE_SLEEP.
        short deviceType = SceneUtils.getSleepHelpDeviceType(100);
        if (!DeviceType.isNox2(deviceType)) {
            return;
        }
        // A null music passes, as does phone playback; music played on the device itself leaves
        // the output mode alone.
        if (music != null && music.playWay != Music.PlayWay.PHONE) {
            return;
        }
        Device device = SceneUtils.getDevice(deviceType);
        DeviceManager manager = DeviceManager.getManager(context, device);
        // Skips silently when the manager is not an INoxManager or is not connected, so the
        // command goes only to a connected device.
        if (!(manager instanceof INoxManager) || manager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
            return;
        }
        LogUtil.log(TAG + " nox2BluetoothPlayModeCtl bluetooth:" + bluetooth);
        ((INoxManager) manager).musicOutputTypeSet(bluetooth ? Music.MusicOutputType.BLUETOOTH : Music.MusicOutputType.WIFI);
    }

    /**
     * 助眠设备是Nox(Wi-Fi)且不在线（断电或断网）时提示
     *
     * @return 是否已提示（不能操作）
     */
    public static boolean powerFailureToast(Context context) {
        if (SceneUtils.hasNox1() && !GlobalInfo.isDeviceOnLine()) {
            Toast.makeText(context, R.string.nox1_connect_fail_desc, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
}
