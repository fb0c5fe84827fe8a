/*
 * Shows a pull-to-refresh list of sleep-music albums fetched from the server and starts playback
 * of a tapped album on the sleep-aid manager. An AsyncTask posts the raw JSON through a
 * main-thread Handler, where parseResult fills recordListBeanList and the adapter is refreshed. A
 * tap maps that album's local tracks into a Music config, hands it to CentralManager (list set,
 * current album, start), then returns to MainActivity. Network state decides whether the list or
 * the no-network container is shown, both at start and on each fetch.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.mine.views.pull2refressview.PullToRefreshListView;
import com.renledex.xiangshui.mine.views.pull2refressview.RefreshableListView;
import com.renledex.xiangshui.scenes.bean.MusicAlbumBean;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.UpdateDefaultAlbumTask;
import com.renledex.xiangshui.utils.BitmapDrawableIdTranslateUitls;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.ThreadUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Des:睡眠助手的主题页面
 */

public class SleepTheme2Activity extends BaseActivity {
    @InjectView(R.id.sleep_theme_lv)
    PullToRefreshListView themeList;
    @InjectView(R.id.album_detail_bt_retry)
    Button btRefresh;

    /**
     * Looked up by hand in initUI rather than injected, so it is only non-null after initUI has
     * run.
     */
    LinearLayout noNetContainer;
    private static final int MSG_NOTIFIYDATACHANGE = 0;
    private SleepThemeAdapter adapter;
    /**
     * Obtained in initData, which runs after initUI, so the click path relies on it being set by
     * the time a user can tap.
     */
    private CentralManager mSleepManager;
    /**
     * Tracks built from the tapped album's local music. setLocalMusicList only appends;
     * parseResult is the only place it is cleared.
     */
    List<SleepMusic> sleepMusicList=new ArrayList<>();
    /**
     * Only incremented per fetch and reset in onDestroy; nothing in this class reads it.
     */
    private int mCount = 1;

    /**
     * Written on the main thread by parseResult and read by both the adapter and the item-click
     * handler.
     */
    private List<MusicAlbumBean.DataBean.RecordListBean> recordListBeanList;
    public static final String KEY_EXCLUDE_IDS = "exclude_ablums_ids";
    /**
     * Keeps the last successfully parsed album id, so a record with an empty id reuses the
     * previous one.
     */
    private long currentAlbumId;

    @Override
    public void init(Bundle savedInstanceState) {
        // ButterKnife must inject before initUI, which dereferences themeList and btRefresh.
        setContentView(R.layout.activity_sleep_theme2);
        ButterKnife.inject(this);
        initUI();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initUI() {
        noNetContainer = (LinearLayout) findViewById(R.id.layout_no_network);
        adapter = new SleepThemeAdapter();
        themeList.setAdapter(adapter);
        // Only the initial visibility is set here; getDataFromServer re-applies the same choice on
        // every fetch.
        if (NetUtils.isNetworkConnected(mContext)) {//在此之前先检查网络
            themeList.setVisibility(View.VISIBLE);
        } else {
            noNetContainer.setVisibility(View.VISIBLE);
            themeList.setVisibility(View.GONE);
        }

        themeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //注意这里是由于上面添加头布局，position会少一个
                int truePosition = position - 1;
                if (recordListBeanList != null && recordListBeanList.size() > 0) {
                    MusicAlbumBean.DataBean.RecordListBean recordListBean = recordListBeanList.get(truePosition);
                    // The update check runs only when the scene status is false; otherwise the
                    // album starts without it.
                    if (!GlobalInfo.getSceneStatus()){
                        // Falls back to the monitor device type when the sleep-help type comes
                        // back as -1 or 20000.
                        short deviceType = SceneUtils.getSleepHelpDeviceType(100);
                        if(deviceType == -1 || deviceType == 20000){
                            deviceType = SceneUtils.getMonitorDeviceType(100);
                        }
                        // A true result aborts the tap, so no music is stopped or started.
                        boolean needUpdate = CheckUpdateUtil.checkUpdate(mContext, deviceType);
                        if (needUpdate)
                            return;
                    }
                    go2SleepFragment(recordListBean);
                }
            }

        });
        // Without network the list shows its no-more message instead of fetching; otherwise it
        // refetches the same range as the first load.
        themeList.setOnPullUpUpdateTask(new RefreshableListView.OnPullUpUpdateTask() {
            @Override
            public void onUpdateStart() {
                if (!NetUtils.isNetworkConnected(SleepTheme2Activity.this)) {
                    themeList.setNomoreMessage(true);
                } else {
                    getDataFromServer();
                }
            }
        });
        btRefresh.setOnClickListener(this);
    }

    /**
     * Stops current playback first, so the new album starts from a stopped state even if
     * setThemeMusicInfo later returns early for lack of local tracks.
     */
    private void go2SleepFragment(MusicAlbumBean.DataBean.RecordListBean recordListBean) {
        mSleepManager.musicStop(null);//停止之前的音乐

        // The key combines a fixed prefix with the sleep-help device type, so each device type
        // keeps its own stored album id, scoped per user by SPUtils.
        String sharedPreferencesKey = "default_album_id_" + SceneUtils.getSleepHelpDeviceType(100);
        long startedAlbumId = SPUtils.getWithUserId(sharedPreferencesKey, 0L).longValue();
        LogUtil.log(TAG + " go2SleepFragment key:" + sharedPreferencesKey + ",startedAlbumId:" + startedAlbumId + ",sceneItem:" + recordListBean);

        // Integer.valueOf throws NumberFormatException for a non-numeric id, and nothing here
        // catches it.
        if (!TextUtils.isEmpty(recordListBean.getAlbumId())) {
            currentAlbumId = Integer.valueOf(recordListBean.getAlbumId());
        }
        // Writes back the value just read, with 0 when nothing was stored.
        SPUtils.saveWithUserId(sharedPreferencesKey, startedAlbumId);
        // Runs in the background with the tapped album id, or the previous one if this record had
        // none.
        new UpdateDefaultAlbumTask(currentAlbumId).execute();

        Music music=new Music();
        setThemeMusicInfo(recordListBean,music);
    }

    /**
     * Builds one Music object for the album and, only if it has local tracks, makes it the current
     * sleep-aid album and starts it.
     */
    private void setThemeMusicInfo(MusicAlbumBean.DataBean.RecordListBean recordListBean, Music music) {
        music.isSleepaceMusic = true;//睡眠曲目
        music.musicOpenFlag = 1;//单独开启模式
        // Stored volume defaults to 6 and is narrowed to a byte.
        music.voloume = (byte) SPUtils.get("sp_key_sleephelper_volume", 6).intValue();//默认音量
        music.albumName = recordListBean.getAlbumName();
        music.albumImgUrl = recordListBean.getPlayPic();
        music.trackImgUrl = recordListBean.getIndexPic();

        music.musicFrom = Music.MusicFrom.LOCAL;
        music.description = recordListBean.getDescription();
        // playMode 0 plays on the phone; any other value plays on the device.
        music.playWay = recordListBean.getPlayMode() == 0 ? Music.PlayWay.PHONE : Music.PlayWay.DEVICE;
        Music.MusicFromConfigAlbum musicFromConfigAlbum = new Music.MusicFromConfigAlbum();
        musicFromConfigAlbum.list = new ArrayList<Music.MusicFromConfigSleepaceSingle>();
        // Appends this album's tracks to the shared sleepMusicList, which the loop below then
        // copies into both the config list and music.sleepMusicList.
        setLocalMusicList(recordListBean.getLocalMusic());
        //这里从接口里面取的值
        if (sleepMusicList != null && sleepMusicList.size() > 0) {
            for (SleepMusic sm : sleepMusicList) {
                Music.MusicFromConfigSleepaceSingle singleMusic = new Music.MusicFromConfigSleepaceSingle(Music.MusicFromConfigSleepaceSingle.MusicFromConfigSleepaceSingleType.LOCAL, sm.id);
                musicFromConfigAlbum.list.add(singleMusic);
                music.sleepMusicList.add(sm);
            }
        }
        // With no tracks nothing is started and the screen stays open.
        if (music.sleepMusicList.isEmpty()) {//专辑没有本地音乐，不播放
            return;
        }
        musicFromConfigAlbum.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE;
        // Playback begins at the first track of the list.
        musicFromConfigAlbum.setCurMusicId(music.sleepMusicList.get(0).id);
        if (!TextUtils.isEmpty(recordListBean.getAlbumId())) {
            musicFromConfigAlbum.id = Integer.valueOf(recordListBean.getAlbumId());
        }
        music.musicFromConfig = musicFromConfigAlbum;
        // Order matters: the list is set and the album recorded as current before musicStart.
        mSleepManager.musicListSet(music);
        mSleepManager.setCurSleepAidAlbumMusic(music);
        mSleepManager.musicStart(music);
        LogUtil.e(TAG, "更多专辑音乐music:" + music);
        Intent intent = new Intent(mContext, MainActivity.class);
        // If MainActivity is already in the task, the activities above it, including this one, are
        // finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清理掉主页面
        intent.putExtra("extra_from",TAG);
        startActivity4I(intent);
    }

    /**
     * Converts each server track entry field by field; a null or empty list adds nothing.
     */
    private void setLocalMusicList(List<MusicAlbumBean.DataBean.RecordListBean.LocalMusicBean> localMusic) {
        if (localMusic != null && localMusic.size() > 0) {
            for (int i = 0; i < localMusic.size(); i++) {
                SleepMusic sleepMusic = new SleepMusic();
                sleepMusic.id = localMusic.get(i).getSeqid();
                sleepMusic.name = localMusic.get(i).getName();
                sleepMusic.fileUrl = localMusic.get(i).getFilePath();
                sleepMusic.size = localMusic.get(i).getSize();
                // crc32 and isInit are narrowed to short, so values outside the short range wrap.
                sleepMusic.crc32 = (short) localMusic.get(i).getCrc32();
                sleepMusic.isInit = (short) localMusic.get(i).getIsInit();
                sleepMusic.musicDescribe = localMusic.get(i).getMusicDescribe();
                sleepMusic.duration = localMusic.get(i).getDuration();
                sleepMusicList.add(sleepMusic);
            }
        }
    }

    private void initData() {
        // Scene id 100 is used here as in every other SceneUtils call in this class.
        mSleepManager = SceneUtils.getCenteralManager(mContext, 100);
        getDataFromServer();
    }


    @Override
    public void onClick(View v) {
        // Only the retry button is handled; it simply refetches.
        switch (v.getId()) {
            case R.id.album_detail_bt_retry:
                this.getDataFromServer();
                break;
        }
    }

    /**
     * 从服务器获取读据
     */
    private void getDataFromServer() {
        // The check is repeated on every fetch, so retry and pull-up both switch between list and
        // no-network views.
        if (NetUtils.isNetworkConnected(this)) {//在此之前先检查网络
            themeList.setVisibility(View.VISIBLE);
            noNetContainer.setVisibility(View.GONE);
            new MusicThemeTask().execute();
            mCount++;
        } else {
            LogUtil.logTemp(TAG + "网络异常");
            noNetContainer.setVisibility(View.VISIBLE);
            themeList.setVisibility(View.GONE);
        }
    }

    /**
     * A null result, a Gson exception or missing data all leave recordListBeanList as it was; only
     * a parse that gets as far as the clear empties sleepMusicList.
     */
    private void parseResult(String result) {
        MusicAlbumBean bean = null;
        if (result != null) {
            try {
                Gson gson = new Gson();
                bean = gson.fromJson(result, MusicAlbumBean.class);
                sleepMusicList.clear();
                if (bean != null && bean.getData() != null) {
                    // Replaces the list reference with the freshly parsed one; older records are
                    // not merged.
                    recordListBeanList = bean.getData().getRecordList();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "gson error");
            }
        }
    }


    /**
     * Created during activity construction, so it is bound to the main looper and the adapter is
     * touched only on the UI thread.
     */
    private Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_NOTIFIYDATACHANGE) {
                String result = (String) msg.obj;
                parseResult(result);
                // The adapter receives the same list reference the click handler reads, keeping
                // positions in both aligned.
                adapter.setData(recordListBeanList);
                adapter.notifyDataSetChanged();
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        // Resets the fetch counter so the next instance starts from 1.
        mCount = 1;
    }

    /**
     * Des:推荐音乐专辑的适配器
     */
    private class SleepThemeAdapter extends BaseAdapter {
        List<MusicAlbumBean.DataBean.RecordListBean> recordList;

        /**
         * Stores the reference as given; a null list makes getCount report 0.
         */
        public void setData(List<MusicAlbumBean.DataBean.RecordListBean> data) {
            this.recordList = data;
        }

        @Override
        public int getCount() {
            if (recordList != null) {
                return recordList.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return recordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids are not stable across data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are inflated once and their child views cached in a ViewHolder via setTag for
            // reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(SleepTheme2Activity.this, R.layout.view_imageview_icon, null);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                holder.ivBgIcon = (ImageView) convertView.findViewById(R.id.iv_pic);
                holder.tips = (TextView) convertView.findViewById(R.id.tv_tips);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MusicAlbumBean.DataBean.RecordListBean scene = recordList.get(position);
            holder.tvTitle.setText(scene.getAlbumName());
            final String picUrl = scene.getPic();
            // A one-element array lets the Runnable hand the bitmap back to this method; if
            // bitmap[0] is still null when read, the NullPointerException is caught and the sizing
            // below is skipped.
            final Bitmap[] bitmap = new Bitmap[1];
            try {
                ThreadUtils.executeNormalTask(new Runnable() {
                    @Override
                    public void run() {
                        bitmap[0] = BitmapDrawableIdTranslateUitls.getBitmap(picUrl);
                    }
                });
                int height = bitmap[0].getHeight();
                int weight = bitmap[0].getWidth();
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                int width = wm.getDefaultDisplay().getWidth();
                ViewGroup.LayoutParams layoutParams = holder.ivBgIcon.getLayoutParams();
                //这里由于得到的值为整型会出现会少个1～2的情况，所以这里做了一点误差范围
                layoutParams.width = width;
                // Scales the image height to full screen width, e.g. a 500×250 bitmap on a 1080 px
                // screen gives 1080 / 500.5 ≈ 2.158 and 250 × 2.158 ≈ 539 px.
                layoutParams.height = (int) (height * (width / (weight + 0.5)));
                holder.ivBgIcon.setLayoutParams(layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Picasso loads the same URL into the view whether or not the resize above succeeded.
            Picasso.with(SleepTheme2Activity.this).load(picUrl).into(holder.ivBgIcon);
            holder.tvTitle.setVisibility(View.VISIBLE);
            // Tips stay laid out but invisible, so row height is unaffected.
            holder.tips.setVisibility(View.INVISIBLE);
            return convertView;
        }

    }

    /**
     * Holds one row's views so getView avoids repeated findViewById calls.
     */
    private class ViewHolder {
        private TextView tvTitle;
        private ImageView ivBgIcon;
        private TextView tips;
    }

    /**
     * Des:从服务器获取更多的数据
     */
    private class MusicThemeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(R.string.waiting);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The cast assumes scene 100 is a SceneSleep; its sleep-aid device type filters the
            // albums.
            SceneSleep sleepScene = (SceneSleep) SceneUtils.getScene(100);
            String url = WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_SCENE_MUSIC_ALBUM;
            Map<String, Object> params1 = new HashMap<>();
            // The request always asks for entries 0 to 100, so each call returns the same window.
            params1.put("top", 0);
            params1.put("channelId", "10900");
            params1.put("deviceType", sleepScene.getSleepAidDeviceType());
            params1.put("sceneId", 100);
            params1.put("startNum", 0);
            params1.put("endNum", 100);
            // Runs off the UI thread; the raw response, possibly null, is forwarded untouched.
            String result = NetUtils.post(url, params1, true);
            LogUtil.e(TAG, "====MusicThemeTask result====:" + result);
            //加载更多的专辑
            LogUtil.logTemp(TAG + "加载更多专辑" + result);
            // Delivered to the main-thread Handler, which parses and updates the list.
            Message message = handle.obtainMessage(MSG_NOTIFIYDATACHANGE);
            message.obj = result;
            message.sendToTarget();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Hides the loading shown in onPreExecute, whether or not the fetch produced data.
            hideLoading();
        }
    }

}
