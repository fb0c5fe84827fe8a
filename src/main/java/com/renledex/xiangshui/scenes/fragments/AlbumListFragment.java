/*
 * Shows the tracks of the current sleep-aid album, taken from HomeFragment2.mCentralManager, in a
 * pull-to-refresh list. Tapping a row either downloads that track or makes it the album's current
 * position and starts the album. The album Music and its MusicFromConfigAlbum are shared state:
 * initUI makes sure the config exists, click handling writes curPosition and the track id into it,
 * and getView reads it to decide how each row looks. The adapter gets its tracks only through
 * notifyViewChange, which re-reads the album, saves the playing position and redraws the rows.
 */
package com.renledex.xiangshui.scenes.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.mine.views.pull2refressview.PullToRefreshListView;
import com.renledex.xiangshui.mine.views.pull2refressview.RefreshableListView;
import com.renledex.xiangshui.scenes.HomeFragment2;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.view.DownloadButton;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;

import java.util.List;

/**
 * 助眠专辑音乐列表界面
 *
 */
public class AlbumListFragment extends BaseFragment{

    RelativeLayout mRlContent;
    PullToRefreshListView listView_music;
    MusicAdapter musicAdapter;
    AudioManager mAudioManager;
    /**
     * Set to true by setNoMoreMusic, and only while the fragment is attached.
     */
    public boolean mNoMoreData;



    private Music music;   //当前音乐 ，一次浏览只能有一个播放音乐
    private boolean isPlaying;
    /**
     * Album settings stored on music; curPosition is the list row treated as the album's current
     * track, and getView highlights that row.
     */
    private Music.MusicFromConfigAlbum albumConfig;

    /**
     * Holds -1 when no helper device type is known; initUI turns a 0 result from SceneUtils into
     * -1.
     */
    private short sleepHelperDeviceType = -1;

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.e(TAG, "===AlbumFragment onCreateView==");
        View view = inflater.inflate(R.layout.fragment_album, null);
        // Order matters: findView must assign listView_music before initListener and initUI use
        // it.
        findView(view);
        initListener();
        initUI();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @SuppressLint("NewApi")
    private void initUI() {
        musicAdapter = new MusicAdapter();
        listView_music.setAdapter(musicAdapter);
        mAudioManager = (AudioManager) mActivity
                .getSystemService(Context.AUDIO_SERVICE);

        music = HomeFragment2.mCentralManager.getCurSleepAidAlbumMusic();
        LogUtil.e(TAG, "====获取音乐列表music==:" + music);

        // With no album music, albumConfig stays null; the click handler then ignores taps, and
        // the empty adapter draws no rows.
        if (music == null) return;

        // An existing album config is reused so its earlier curPosition survives; otherwise a
        // fresh one is attached to music so later clicks write into the shared object.
        if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            albumConfig = (Music.MusicFromConfigAlbum)music.musicFromConfig;
        }
        else {
            albumConfig = new Music.MusicFromConfigAlbum();
            music.musicFromConfig = albumConfig;
        }

        music.circle = 0;
        sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType((short) 100);
        // Maps 0 to -1, the same value the field starts with.
        if (sleepHelperDeviceType == 0) sleepHelperDeviceType = -1;

        listView_music.setmBottomTextViewColor(Color.WHITE);
        // albumConfig cannot be null here, because both branches above assign it.
        if (albumConfig != null) listView_music.setSelection(albumConfig.curPosition);

    }

    private void initListener() {

        listView_music.setOnItemClickListener(onItemClickListenerImpl);

        //设置headerView变化监听器，即手指下拉或上拉监听器
        listView_music.setOnHeaderViewChangedListener(new RefreshableListView.OnHeaderViewChangedListener() {
            @SuppressLint("NewApi")
            @Override
            public void onViewUpdateFinish(View view) {
            }

            @Override
            public void onViewUpdating(View view) {
            }

            @Override
            public void onViewChanged(View view, boolean progress) {
            }
        });
        //设置上拉刷新监听器，即手指上拉到达上拉高度监听器
        listView_music.setOnPullUpUpdateTask(new RefreshableListView.OnPullUpUpdateTask() {
            @Override
            public void onUpdateStart() {
                LogUtil.eThrowable(TAG, "onUpdateStart===================== listView_music.isNoMore():" + listView_music.isNoMore());
                if (listView_music.isNoMore()) {
                    // 已经全部加载完毕，不再加载数据
                    return;
                }
            }
        });
    }

    private void findView(View view) {
        listView_music = (PullToRefreshListView) view
                .findViewById(R.id.listView_music);
        listView_music.setDivider(null);
        mRlContent = (RelativeLayout) view
                .findViewById(R.id.rl_content);
    }

    /**
     * Adapts the album's SleepMusic list; list stays null until setData gets a non-empty list, so
     * until then getCount is 0 and no rows are drawn.
     */
    private class MusicAdapter extends BaseAdapter {
        List<SleepMusic> list;

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public SleepMusic getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern: subviews are looked up once per inflated row and cached in the view
            // tag.
            ItemHolder holder = null;
            if (convertView == null) {
                convertView = View
                        .inflate(mActivity, R.layout.item_select_sleephelper_music1,
                                null);
                holder = new ItemHolder();

                holder.v = convertView;
                holder.music_item_tv_title = (TextView) convertView
                        .findViewById(R.id.music_item_tv_title);

                holder.btn_download = (DownloadButton) convertView
                        .findViewById(R.id.btn_download);
                holder.music_item_play = (ImageView) convertView
                        .findViewById(R.id.music_item_play);
                holder.tv_waiting_4_load = (TextView) convertView
                        .findViewById(R.id.tv_waiting_4_load);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            // All three status views are hidden first because a recycled row keeps the visibility
            // it had at its previous position.
            holder.btn_download.setVisibility(View.GONE);
            holder.music_item_play.setVisibility(View.GONE);
            holder.tv_waiting_4_load.setVisibility(View.GONE);
            SleepMusic sleepMusic = list.get(position);

            // The title is written only for Sleepace music or customized local albums.
            if (music.isSleepaceMusic || music.musicFrom == Music.MusicFrom.CUSTOMIZED_LOCAL) holder.music_item_tv_title.setText(sleepMusic.name);

            //当前浏览的专辑 正是播放当前专辑
            if (albumConfig != null && albumConfig.curPosition == position) {
                // On the current row, phone playback of a track that is not yet loaded shows its
                // download progress in place of the play indicator.
                if (music.playWay == Music.PlayWay.PHONE && !sleepMusic.isLoaded()) {
                    holder.btn_download.setVisibility(View.VISIBLE);
                    holder.btn_download.setProgress(sleepMusic.loadProgress);
                }
                else {
                    holder.btn_download.setVisibility(View.GONE);

                    boolean musicIsPlaying = HomeFragment2.mCentralManager.musicIsPlaying(null);
                    // Hides the indicator when a Nox is present, the sleep-help device type is 12,
                    // and the device is either not connected or not playing; for example,
                    // connected but paused still hides it.
                    if (SceneUtils.hasNox() && SceneUtils.getSleepHelpDeviceType((short) 100) == 12 && (HomeFragment2.mCentralManager.getConnectionState() != CONNECTION_STATE.CONNECTED || musicIsPlaying == false)) {
                        holder.music_item_play.setVisibility(View.GONE);
                    } else {
                        holder.music_item_play.setVisibility(View.VISIBLE);
                    }
                    if (holder.music_item_play.getVisibility() == View.VISIBLE) {
                        // Both branches set the animated drawable so the cast holds; playback
                        // state decides only whether the animation runs.
                        if (musicIsPlaying) {
                            holder.music_item_play.setImageResource(R.drawable.anim_music_white);
                            ((AnimationDrawable) holder.music_item_play.getDrawable())
                                    .start();
                        } else {
                            holder.music_item_play.setImageResource(R.drawable.anim_music_white);
                            ((AnimationDrawable) holder.music_item_play.getDrawable())
                                    .stop();
                        }
                    }
                }
            } else {
                //专辑音乐列表的其它音乐
                if (music.musicFrom == Music.MusicFrom.CUSTOMIZED_LOCAL || music.musicFrom == Music.MusicFrom.LOCAL) {
                    // Only local or customized local albums on phone playback show load state. A
                    // waiting track shows the label instead of the button; a negative loadProgress
                    // leaves the button visible without updating its progress.
                    if (!sleepMusic.isLoaded() && music.playWay == Music.PlayWay.PHONE) {
                        holder.btn_download.setVisibility(View.VISIBLE);
                        if (sleepMusic.isWaiting4Load()) {
                            holder.tv_waiting_4_load.setVisibility(View.VISIBLE);
                            holder.btn_download.setVisibility(View.GONE);
                        }
                        else if (sleepMusic.loadProgress >= 0)
                        {
                            holder.btn_download.setProgress(sleepMusic.loadProgress);
                            holder.btn_download.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        holder.btn_download.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }

        /**
         * Null or empty lists are ignored, so the adapter keeps showing the previous tracks rather
         * than clearing.
         */
        public void setData(List<SleepMusic> list) {
            if (list != null && list.size() != 0)
            this.list = list;

        }

        /**
         * Row subviews cached on convertView through setTag.
         */
        class ItemHolder {
            TextView music_item_tv_title;
            DownloadButton btn_download;
            ImageView music_item_play;
            View v;
            TextView tv_waiting_4_load;
        }

    }



    /**
     * music 列表 item 点击事件
     */
    AdapterView.OnItemClickListener onItemClickListenerImpl = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // A missing network only shows a tip and does not stop the handling below.
            if (!NetUtils.isNetworkConnected(AlbumListFragment.this.mActivity)) DialogUtil.showTips(AlbumListFragment.this.mActivity,R.string.net_failed_try_layter);
            // Stops when initUI found no album or when SceneUtils.checkNoxStatus rejects the
            // current music.
            if (albumConfig == null || !SceneUtils.checkNoxStatus(mActivity, music, false)) return;

            // 列表头部占用一个位置
            int pos = position - 1;
            // Clamps so that both the header (position 0) and the first row (position 1) map to
            // track 0; position 3 gives track 2.
            if (pos <= 0) pos = 0;
            LogUtil.logE(TAG + "  点击位置：" + pos);
            LogUtil.log(TAG + " onItemClick pos:" + pos + ",curPos:" + albumConfig.curPosition);

            // Indexes music.sleepMusicList directly, the same list handed to the adapter by
            // notifyViewChange.
            final SleepMusic sleepMusic = music.sleepMusicList.get(pos);
            // A track that is not loaded, under phone playback, is only downloaded, after
            // DialogUtil.showLiuLiangDialogIfNeed confirms, and does not become current; otherwise
            // the row is selected and the whole album music is started.
            if (!sleepMusic.isLoaded() && HomeFragment2.mCentralManager.isMusicPhonePlay()) {
                DialogUtil.showLiuLiangDialogIfNeed(mActivity, new DialogUtil.LiuliangOperation() {
                    @Override
                    public void onConfirm() {
                        HomeFragment2.mCentralManager.musicDownload(sleepMusic);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
            else {
                // Position and track id are written into the shared config before musicStart
                // receives music.
                albumConfig.curPosition = (short)pos;
                albumConfig.setCurMusicId(sleepMusic.id);
                LogUtil.log(TAG + " onItemClick albumConfig:"+ albumConfig);
                HomeFragment2.mCentralManager.musicStart(music);
            }

            // Rows are redrawn in both branches, including when only a download was requested.
            notifyViewChange();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Public refresh hook that re-reads the album from the central manager, so it reflects changes
     * made elsewhere. music is overwritten before the checks and can become null even when the
     * method returns early. In that case the previous albumConfig is kept.
     */
    @SuppressLint("NewApi")
    public void notifyViewChange() {
        music = HomeFragment2.mCentralManager == null ? null: HomeFragment2.mCentralManager.getCurSleepAidAlbumMusic();
        if (!isAdded() || music == null) {
            return;
        }

        // A config of another type leaves the list and albumConfig as they were.
        if (!(music.musicFromConfig instanceof Music.MusicFromConfigAlbum)) {
            return ;
        }

        albumConfig = (Music.MusicFromConfigAlbum)music.musicFromConfig;
        LogUtil.logE(TAG + "   notifyViewChange   音乐参数：" + albumConfig);

        // Rows are refreshed only for a non-empty track list, matching the rule in setData.
        if (music != null && albumConfig != null && music.sleepMusicList.size() > 0) {
            // The current position is saved as an int under a fixed key on every successful
            // refresh.
            SPUtils.save("sp_key_sleepaid_music_playing_posiition",(int)albumConfig.curPosition); //记录播放位置
            LogUtil.e(TAG, "====music.sleepMusicList==:" + music.sleepMusicList);
            musicAdapter.setData(music.sleepMusicList);
            musicAdapter.notifyDataSetChanged();
        }

    }

    public void setNoMoreMusic() {
        // Does nothing while detached.
        if (!isAdded()) return;
        LogUtil.eThrowable(TAG, "setNoMoreMusic================");
        mNoMoreData = true;
    }

}
