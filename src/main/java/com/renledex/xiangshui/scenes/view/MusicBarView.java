/*
 * A white bar that shows the current sleep-aid album track (title, cover progress view, play and
 * next buttons) from a CentralManager. refressView reads the current Music, switches between the
 * empty and playing layouts through setEnabled, and fills in the title and cover. It runs at init,
 * whenever the view becomes visible, and when the update broadcast arrives while visible. The
 * receiver is registered on attach and unregistered on detach, so each detach must follow an
 * attach.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.scenes.activitys.SleepActivity;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.LogUtil;

public class MusicBarView extends LinearLayout implements View.OnClickListener{
    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    @InjectView(R.id.music_controller_tv_state_no_music)
    TextView mTvStateNoMusic;
    @InjectView(R.id.music_controller_pv)
    PortraitProgressView mPv;
    @InjectView(R.id.music_controller_tv_title)
    TextView mTvTitle;
    @InjectView(R.id.music_controller_tv_singer)
    TextView mTvSinger;
    @InjectView(R.id.music_controller_rl_state_singing)
    RelativeLayout mRlStateSinging;
    @InjectView(R.id.music_controller_im_next)
    ImageView mImNext;
    @InjectView(R.id.music_controller_im_play)
    ImageView mImPlay;
    /**
     * Updated by onVisibilityChanged; the broadcast receiver refreshes only while this is true.
     */
    private boolean visible;
    private CentralManager mCentralManager;
    private boolean mNoMoreMusic;
    private Music.MusicFromConfigAlbum mAlbumConfig;
    private Music music;
    public static final String BROCAST_XIMALAYA_MUSIC_UPDATE = "brocast_ximalaya_music_update";
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes only while visible; onVisibilityChanged refreshes anyway once the bar is
            // shown again.
            if (intent.getAction().equals(BROCAST_XIMALAYA_MUSIC_UPDATE)) {
                if(visible) {
                    refressView();
                }
            }
        }
    };

    public MusicBarView(Context context) {
        super(context);
        init(context);
    }

    public MusicBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context){
        mContext = context;
        mCentralManager = SceneUtils.getCenteralManager(mContext, 100);
        setBackgroundColor(Color.WHITE);
        View v = View.inflate(mContext, R.layout.view_discovery_music_bar, this);
        // Injection must happen before refressView, which uses the injected views.
        ButterKnife.inject(this,v);
        // The whole bar is clickable; onClick tells it apart from the buttons with v == this.
        setOnClickListener(this);
        refressView();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Also fires when an ancestor's visibility changes, so visibility is the changed view's
        // new state.
        if(visibility==View.VISIBLE){
            visible=true;
            refressView();
        }else {
            visible=false;
        }
    }

    private void setNomoreMusic(){
        mNoMoreMusic = true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(enabled){
            mImNext.setEnabled(true);
            mImPlay.setEnabled(true);
            mTvStateNoMusic.setVisibility(View.GONE);
            mRlStateSinging.setVisibility(View.VISIBLE);
        }else{
            mImNext.setEnabled(false);
            mImPlay.setEnabled(false);
            mTvStateNoMusic.setVisibility(View.VISIBLE);
            mRlStateSinging.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter(BROCAST_XIMALAYA_MUSIC_UPDATE);
        // Registered on the constructor's context, which must be the same one used to unregister.
        mContext.registerReceiver(mReceiver,filter);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mContext.unregisterReceiver(mReceiver);
    }

    public void refressView() {
        music = mCentralManager.getCurSleepAidAlbumMusic();
        if (music != null) {
            // A null list counts as size 0, which disables the bar.
            int size = (music.sleepMusicList == null) ? 0 : music.sleepMusicList.size();
            boolean playing = mCentralManager.musicIsPlaying(null);
            LogUtil.logE(TAG+"  播放器中歌曲数量：" + size + "   音乐是否在播："+playing);
            mImPlay.setSelected(playing);
            boolean haveMusic = (size != 0);
            setEnabled(haveMusic);

            // The track is shown only for album configs with a non-empty list. curPosition is
            // range-checked: with 3 tracks, position 3 is skipped and the previous title stays.
            if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum && size > 0) {
                mAlbumConfig = (Music.MusicFromConfigAlbum) music.musicFromConfig;
                if (mAlbumConfig.curPosition >= 0 && mAlbumConfig.curPosition < music.sleepMusicList.size()) {
                    SleepMusic sleepMusic = music.sleepMusicList.get(mAlbumConfig.curPosition);
                    mTvTitle.setText(sleepMusic.name);
                    String coverUrl = sleepMusic.imgUrl;
                    int duration = sleepMusic.duration;
                    // An empty cover URL leaves mPv showing what it had before.
                    if (!TextUtils.isEmpty(coverUrl)) {
                        mPv.reset(coverUrl, duration);
                    }
                }
            }
        } else {
            setEnabled(false);
        }
    }

    @OnClick({R.id.music_controller_im_play, R.id.music_controller_im_next})
    @Override
    public void onClick(View v) {
        // Records whether music is playing as 1 or 0 in musicOpenFlag before opening
        // SleepActivity. CLEAR_TOP brings an existing instance to the front and removes activities
        // above it.
        if(v == this){
            if(music!=null){
                music.musicOpenFlag = (byte) (mCentralManager.musicIsPlaying(null) ? 1 : 0);
            }
            Intent it = new Intent(getContext(), SleepActivity.class);
            it.putExtra("extra_from",TAG);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getContext().startActivity(it);
        }else if(v.getId() == R.id.music_controller_im_play && v.isSelected()){
            mCentralManager.musicStop(music);
            v.setSelected(false);
        }else {
            // A true result here stops both start and next before any other check.
            if (Nox2WManager.checkNoxWSsid(mContext, SceneUtils.getSleepHelpDeviceType(100))) return;
            switch (v.getId()){
                case R.id.music_controller_im_play:
                    // A true result returns without starting or changing the button state.
                    if(MusicUtils.powerFailureToast(mContext)){
                        return;
                    }
                    mCentralManager.musicStart(music);
                    v.setSelected(true);
                    break;
                case R.id.music_controller_im_next:
                    if(MusicUtils.powerFailureToast(mContext)){
                        return;
                    }
                    // Skipping to the next track leaves the play button's selected state
                    // unchanged.
                    mCentralManager.musicPlayNext();
                    LogUtil.logE(TAG+"  播放下一首");
                    break;
                default:
                    break;
            }
        }
    }
}
