/*
 * Receiver bound to one context. On each system volume change it rescales the music stream's
 * current volume to a 0 to 16 range and saves the result in preferences. regist and unRegist work
 * on the constructor's context and must be called as a pair.
 */
package com.renledex.xiangshui.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.widget.SeekBar;

import com.renledex.xiangshui.utils.SPUtils;

public class SystemVolumeChangeReceiver extends BroadcastReceiver {
    private String TAG = SystemVolumeChangeReceiver.class.getSimpleName();

    private Context mContext;
    private SeekBar mSeekBar;
    private AudioManager mAudioManager;
    public SystemVolumeChangeReceiver(Context context, SeekBar seekBar) {
        this.mContext = context;
        this.mSeekBar = seekBar;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // 系统音量换算为 0-16 的范围后保存
        int newVolume = currentVolume * 16 / maxVolume;
        SPUtils.save("sp_key_sleephelper_volume", newVolume);
    }
    public void regist() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        mContext.registerReceiver(this, filter);
    }

    public void unRegist() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so call
        // this only after regist.
        mContext.unregisterReceiver(this);
    }
}
