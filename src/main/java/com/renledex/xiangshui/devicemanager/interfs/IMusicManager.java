/*
 * Declares music playback control for a device manager. Calls take a Music describing the target,
 * except musicDownload, which takes a SleepMusic, and the state query and next/previous calls,
 * which take no argument. Each constant gives an operation its own numeric code in the 9000 range,
 * and the codes coexist with the alarm codes in IAlarmManager.
 */
package com.renledex.xiangshui.devicemanager.interfs;

import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.devicemanager.Music;

public interface IMusicManager extends IDeviceManager {

    /**
     * Codes run from 9001 to 9012 with 9011 unused.
     */
    int TYPE_METHOD_MUSIC_START      = 9001;                /** 开始播放音乐 */
    int TYPE_METHOD_MUSIC_STOP       = 9002;                /** 停止播放音乐 */
    int TYPE_METHOD_MUSIC_VOLOUME_SET = 9003;               /** 设置音量 */
    int TYPE_METHOD_MUSIC_DOWNLOAD = 9004;                /** 音乐下载 */
    int TYPE_METHOD_MUSIC_PAUSE   = 9005;               /** 暂停音乐的播放 */
    int TYPE_METHOD_MUSIC_LIST_GET     = 9006;             /** 获取音乐其列表 */
    int TYPE_METHOD_MUSIC_LIST_SET     = 9007;             /** 设置音乐列表 */
    int TYPE_METHOD_MUSIC_PLAYMODE_SET = 9008;                 /** 设置播放的模式 */
    int TYPE_METHOD_MUSIC_OUTPUTTYPE_GET = 9009;                 /** 获取音乐的输出模式 */
    int TYPE_METHOD_MUSIC_PLAY_STATE_GET = 9010;               /** 获取音乐播放状态*/
    int TYPE_METHOD_MUSIC_SOUND_SWITCH = 9012;               /** 音乐声音开关*/

    /**
     * Answers per MusicType, so each type can be queried on its own.
     */
    boolean musicIsPlaying(Music.MusicType musicType);
    void musicListSet(Music music);
    void musicStart(Music music);
    /**
     * The two-argument form takes an extra flag, isSTopAll. The one-argument overload omits it.
     */
    void musicStop(Music music, boolean isSTopAll);
    void musicStop(Music music);
    void musicVolumeSet(Music music);
    void musicPlayModeSet(Music music);
    void musicPlayStateGet();
    void musicDownload(SleepMusic sleepMusic);
    void musicDelete(Music music);
    void musicPause(Music music);
    void musicPlayNext();
    void musicPlayPre();

}
