/*
 * Wraps one Android MediaPlayer as a process-wide singleton. It plays local music files by path,
 * bundled asset files, and steps backward and forward through a sleep-helper album playlist. Each
 * play call resets the player, sets a data source, prepares asynchronously and reports PREPARE;
 * onPrepared then starts playback and reports PLAYING. Most state changes go through
 * onStateChange, which stores the state and notifies the single listener given at first creation.
 * Completion handlers chain into replay or playNext, so the album index in the shared Music config
 * advances as tracks end.
 */
package com.renledex.xiangshui.devicemanager;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.FileUtil;
import com.renledex.xiangshui.utils.LogUtil;

import java.io.File;
import java.io.IOException;

/**
 * 音乐播放控制器
 */
public class MusicPlayer implements MediaPlayer.OnPreparedListener {

    private String TAG = getClass().getSimpleName();
    private MediaPlayer mMediaPlayer;
    /**
     * Starts as STOP, so pause and stop return false until some playback has been prepared.
     */
    private MusicPlayState mMusicState = MusicPlayState.STOP;
    private Music music;
    private static MusicPlayer sInstance;
    /**
     * Loop flag shared by both play paths: play(String) passes it to setLooping, and the default
     * asset completion handler reads it to choose replay over playNext.
     */
    private boolean isSingle;
    private Context mContext;
    private OnStateChangeListener mListener;
    private final AudioManager am;

    /**
     * 音乐播放的状态
     */
    public enum MusicPlayState {
        PREPARE,
        PLAYING,
        PAUSE,
        STOP,
        INVALID
    }


    /**
     * Receives each state sent through onStateChange; the audio focus listener changes mMusicState
     * without calling it.
     */
    public interface OnStateChangeListener {
        void onStateChange(MusicPlayState state);
    }

    /**
     * Creates a new instance of MusicPlayer and sets the state change listener.
     *
     * @param context
     * @param listener
     */
    private MusicPlayer(Context context, OnStateChangeListener listener) {
        mListener = listener;
        mContext = context;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        // Used to request transient audio focus before path playback and before the default
        // sleep-aid asset.
        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

    }

    /**
     * 设置是否单曲循环播放
     * @param isSingle 是否单曲循环
     */
    public void setPlayMode(boolean isSingle){
        LogUtil.logE(TAG+"  设置播放模式是否单曲循环："+isSingle);
        this.isSingle = isSingle;

    }
    /**
     * 播放列表
     * @param sleepMusics 播放列表
     */
    public void musicListSet(Music sleepMusics){
        this.music = sleepMusics;
        //单曲模式时开启单曲循环
        if(sleepMusics.musicFromConfig instanceof Music.MusicFromConfigAlbum){
            // SINGLE play mode turns looping on and any other album mode turns it off; a non-album
            // config leaves the flag unchanged.
            setPlayMode(((Music.MusicFromConfigAlbum)sleepMusics.musicFromConfig).playMode == Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE);
        }
    }


    /**
     * Only the first call's context and listener are kept; later calls return the same instance
     * and ignore their arguments.
     */
    public static synchronized MusicPlayer getsInstance(Context context, OnStateChangeListener listener) {
        if (sInstance == null) {
            sInstance = new MusicPlayer(context, listener);
        }
        return sInstance;
    }

    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // With the field null, the focus listener's null checks skip the released player.
            mMediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once prepareAsync finishes, so playback actually begins here rather than in play.
        mp.start();
        onStateChange(MusicPlayState.PLAYING);
    }

    private void onStateChange(MusicPlayState state) {
        mMusicState = state;
        mListener.onStateChange(mMusicState);
    }

    private boolean prepare(String url) {
        // reset puts the player back to idle so a new data source can be set whatever the previous
        // state was; an exception from setDataSource or prepareAsync yields INVALID and false.
        mMediaPlayer.reset();
        try {
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
            onStateChange(MusicPlayState.PREPARE);
            return true;
        } catch (Exception e) {
            LogUtil.logE(TAG+"播放出错： " + url + e);
            onStateChange(MusicPlayState.INVALID);
            return false;
        }
    }
    public void  removeOnCompleteListener(){
        mMediaPlayer.setOnCompletionListener(null);
    }
    public boolean play(AssetFileDescriptor fileDescriptor) {
        return play(fileDescriptor, null);
    }

    public boolean play(AssetFileDescriptor fileDescriptor, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (fileDescriptor == null) {
            LogUtil.logE(TAG+"fileDescriptor为空:");
            onStateChange(MusicPlayState.INVALID);
            return false;
        }
        // Same reset, prepare and state sequence as prepare(String), but reading the asset's byte
        // range inside its file descriptor.
        mMediaPlayer.reset();
        try {
            mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            mMediaPlayer.prepareAsync();
            onStateChange(MusicPlayState.PREPARE);
        } catch (Exception e) {
            LogUtil.logE(TAG+"播放出错： " + e);
            onStateChange(MusicPlayState.INVALID);
            return false;
        }
        // A caller's listener replaces the default one; the default restarts the same track when
        // looping, otherwise advances through playNext.
        if (onCompletionListener != null)
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
        else
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    LogUtil.logE(TAG+"  播放完一次，是否单曲循环播："+isSingle);
                    if (isSingle) {
                        // Rewinds to 1 ms before replay calls start again.
                        mp.seekTo(1);
                        replay();
                    } else {
                        playNext();
                    }
                }
            });
        return true;
    }

    /**
     * 播放上一首
     */
    public void playPre(){
        SleepMusic currentSelected;
        // Only a SLEEP_HELPER music with an album config has a playlist to step through; anything
        // else reports STOP.
        if(music ==null||music.musicType != Music.MusicType.SLEEP_HELPER
                ||!(music.musicFromConfig instanceof Music.MusicFromConfigAlbum)){
            LogUtil.logE(TAG+"  当前音乐状态不对："+ music);
            onStateChange(MusicPlayState.STOP);
            return;
        }
        Music.MusicFromConfigAlbum mFacon = (Music.MusicFromConfigAlbum) music.musicFromConfig;
        LogUtil.logE(TAG +"  playPre,未选前索引："+mFacon.curPosition+ "   列表音乐个数："+music.sleepMusicList.size());
        //索引大于0,
        if(mFacon.curPosition>0) {
            mFacon.curPosition -=1;
            currentSelected = music.sleepMusicList.get(mFacon.curPosition);
            if(!currentSelected.isLoaded()) {
                // The loop stops before index 0, so when nothing from here down to 1 is loaded,
                // the unloaded track stays selected and the else branch plays the default
                // sleep-aid asset.
                for (int i = mFacon.curPosition; i > 0; i--) {
                    if (music.sleepMusicList.get(i).isLoaded()) {
                        mFacon.curPosition = (short) i;
                        currentSelected = music.sleepMusicList.get(i);
                        break;
                    }
                }
            }

            LogUtil.logE(TAG +"  playPre,当前选中索引："+mFacon.curPosition+"  选中音乐："+currentSelected.name);
            // Track id 1 is treated as the bundled default and played from assets instead of
            // MUSIC_DIR.
            if(currentSelected.id!=1 && currentSelected.isLoaded()){
                play(Constants.MUSIC_DIR + currentSelected.id);
            }else {
                mFacon.curPosition=0;
                playDefaultSleepAidMusic();
            }
        }
        //为0时,根据列表的索引和列表个数的大小选择索引播放
        else if(mFacon.curPosition==0){
            boolean isNeedPlay =true;
            currentSelected =  music.sleepMusicList.get(music.sleepMusicList.size()-1);
            mFacon.curPosition = (short) (music.sleepMusicList.size()-1);
            if(!currentSelected.isLoaded()) {
                int i = mFacon.curPosition;
                while (i >= 0) {
                    if (music.sleepMusicList.get(i).isLoaded()) {
                        break;
                    }
                    i--;
                }
                if (i < 0) {
                    isNeedPlay = false;
                }
                if (isNeedPlay) {
                    mFacon.curPosition = (short) i;
                    currentSelected = music.sleepMusicList.get(i);
                }
                else {
                    mFacon.curPosition=0;
                    currentSelected = music.sleepMusicList.get( mFacon.curPosition);
                }
            }

            LogUtil.e(TAG,"===索引为0当前选择位置=="+mFacon.curPosition+"===选中音乐===："+currentSelected.name);

            play(Constants.MUSIC_DIR+currentSelected.id);
        }
    }
    public void playNext() {
        SleepMusic currentSelected;
        if(music ==null||music.musicType != Music.MusicType.SLEEP_HELPER
                ||!(music.musicFromConfig instanceof Music.MusicFromConfigAlbum)){
            LogUtil.logE(TAG+"  当前音乐状态不对："+ music);
            onStateChange(MusicPlayState.STOP);
            return;
        }
        Music.MusicFromConfigAlbum mFacon = (Music.MusicFromConfigAlbum) music.musicFromConfig;
        LogUtil.logE(TAG +"  playNext,未选前索引："+mFacon.curPosition+ "   列表音乐个数："+music.sleepMusicList.size());

            // Example: with 5 tracks at index 4, the increment gives 5 and the modulo wraps it to
            // 0. An empty list makes the modulo throw ArithmeticException.
            mFacon.curPosition++;
            mFacon.curPosition%=(music.sleepMusicList.size());
            currentSelected = music.sleepMusicList.get(mFacon.curPosition);
            if(!currentSelected.isLoaded()) {
                int i = mFacon.curPosition;
                // Scans only upward to the end of the list; if nothing from there on is loaded,
                // index 0 is selected without checking whether it is loaded.
                while (i < music.sleepMusicList.size()) {
                    if (music.sleepMusicList.get(i).isLoaded()) {
                        break;
                    }
                    i++;
                }
                boolean isMason = i < music.sleepMusicList.size();
                if (isMason) {
                    mFacon.curPosition = (short) i;
                    currentSelected = music.sleepMusicList.get(i);
                }
                else {
                    mFacon.curPosition=0;
                    currentSelected = music.sleepMusicList.get( mFacon.curPosition);
                }
            }
            LogUtil.logE(TAG +"  playNext,当前选中索引："+mFacon.curPosition+"  选中音乐："+currentSelected.name);
            // An unloaded selection that is not id 1 plays nothing, and the state is left as it
            // was.
            if(currentSelected.id==1)
                playDefaultSleepAidMusic();
            else {
                if (currentSelected.isLoaded())
                    play(Constants.MUSIC_DIR + currentSelected.id);
            }
    }

    public void playDefaultAlarmMusic() throws IOException {
        // openFd throws IOException when the asset is absent; this path does not request audio
        // focus.
        play(mContext.getAssets().openFd("default_alarm.mp3"));
    }

    public void playDefaultSleepAidMusic() {
        // Exceptions from openFd are printed and swallowed, so the caller gets no failure signal;
        // the state changes only if play rejects the descriptor.
        try {
            //请求音频焦点，未获得则不播放
            if(am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
                LogUtil.logE(TAG+"用户开启了其他音乐播放器");
                return;
            }
            AssetFileDescriptor afd = mContext.getAssets().openFd("default_sleepaid.mp3");
            LogUtil.log(TAG+" playDefaultSleepAidMusic afd:"+afd);

            play(afd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * @see #play(String, boolean)
     */
    public boolean play(String url) {
        // Reuses the current loop flag.
        return play(url, isSingle);
    }

    /**
     * Play a certain music.
     *
     * @param url      - {@link String} url of the music.
     * @param isSingle - {@link Boolean} whether the music is auto-loop-played or not.
     * @return {@link Boolean} indicate whether the playing was started or not.
     */
    public boolean play(String url, boolean isSingle) {
        //请求音频焦点，未获得则不播放
        if(am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            LogUtil.logE(TAG+"用户开启了其他音乐播放器");
            return false;
        }
        LogUtil.logE(TAG+"  播放地址："+ url+"  是否循环："+isSingle);
        // Overwrites the shared flag, so later play(String) calls and both completion handlers see
        // this value.
        this.isSingle = isSingle;
        //如果没有找到文件
        if(FileUtil.isSDCardAvailable()){
            File file = new File(Constants.MUSIC_DIR);
            LogUtil.e(TAG,"===文件是否存在==:"+file.exists());
            if(!file.exists()){
                return false;
            }
        }
        //url为空
        if (TextUtils.isEmpty(url)) {
            LogUtil.logE(TAG+"音乐路径是空的："+url);
            return false;
        }
        // prepare's boolean is not used, so a failed data source shows only as INVALID sent to the
        // listener while true is still returned.
        prepare(url);
        // With looping on, the player repeats the track by itself; the completion handler advances
        // only when looping is off.
        mMediaPlayer.setLooping(this.isSingle);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                LogUtil.logE(TAG+"  播放完一次，是否单曲循环播："+MusicPlayer.this.isSingle);
                if (!MusicPlayer.this.isSingle)
                    playNext();
            }
        });
        return true;
    }

    /**
     * Refuses only INVALID; it reports STOP and then PLAYING around start().
     */
    public boolean replay() {
        if (mMusicState == MusicPlayState.INVALID)
            return false;
        onStateChange(MusicPlayState.STOP);
        mMediaPlayer.start();
        onStateChange(MusicPlayState.PLAYING);
        return true;
    }

    public boolean pause() {
        // Pausing is allowed only from PLAYING; PREPARE or PAUSE returns false.
        if (mMusicState == MusicPlayState.PLAYING) {
            mMediaPlayer.pause();
            onStateChange(MusicPlayState.PAUSE);
            return true;
        } else {
            return false;
        }
    }

    public boolean stop() {
        if (mMusicState == MusicPlayState.PLAYING || mMusicState == MusicPlayState.PAUSE
                || mMusicState == MusicPlayState.PREPARE) {
            removeOnCompleteListener();
            // The completion listener is cleared first; a player still in PREPARE is reset instead
            // of stopped.
            if (mMusicState == MusicPlayState.PREPARE)
                mMediaPlayer.reset();
            else
                mMediaPlayer.stop();
            onStateChange(MusicPlayState.STOP);
            return true;
        } else {
            return false;
        }
    }

    public void setVolume(float vol) {
        // The same gain goes to both channels; MediaPlayer expects values from 0.0 to 1.0.
        mMediaPlayer.setVolume(vol, vol);
    }

    public MusicPlayState getPlayState() {
        return mMusicState;
    }

    public void seekToMusic(int msec) {
        mMediaPlayer.seekTo(msec);
    }

    public int getMusicDuration() {
        return mMediaPlayer.getDuration();
    }

    public int getMusicPosition() {
        return mMediaPlayer.getCurrentPosition();
    }
    /**
     * Transient loss pauses and permanent loss stops, each setting mMusicState directly without
     * notifying the listener; a regained focus is not handled, so playback does not resume here.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            LogUtil.eThrowable(TAG,"===获取焦点=="+"："+focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // 暂时失去AudioFocus，但是很快就会重新获得。在这种情况下应该暂停播放或者降低音频的输出而不是彻底停止音频的播放。
                if(mMediaPlayer !=null) {
                    mMediaPlayer.pause();
                    mMusicState = MusicPlayState.PAUSE;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // 失去了AudioFocus，并且会持续很长的时间。
                if(mMediaPlayer !=null) {
                    mMediaPlayer.stop();
                    mMusicState = MusicPlayState.STOP;
                }

            }

        }

    };
}
