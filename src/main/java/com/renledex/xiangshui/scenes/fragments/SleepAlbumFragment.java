/*
 * Shows a paged list of sleep-music albums and starts playback of the one the user taps. The first
 * page arrives through initData from outside and goes to the adapter. A pull-up loads later pages
 * of 20 with LoadMusicInfoTask, from the network or a cached JSON copy, and appends them to the
 * shared lists. A tap compares the album with the per-user default. A different album becomes the
 * new default: a Music object is built from its local tracks and handed to
 * HomeFragment2.mCentralManager. Paging state lives in the static pagerNumber and
 * HomeFragment2.totalCount, which are shared across instances.
 */
package com.renledex.xiangshui.scenes.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.joooonho.SelectableRoundedImageView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.mine.views.pull2refressview.PullToRefreshListView;
import com.renledex.xiangshui.mine.views.pull2refressview.RefreshableListView;
import com.renledex.xiangshui.scenes.HomeFragment2;
import com.renledex.xiangshui.scenes.bean.MusicAlbumBean;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.UpdateDefaultAlbumTask;
import com.renledex.xiangshui.utils.BitmapDrawableIdTranslateUitls;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.ThreadUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SleepAlbumFragment extends BaseFragment {

    private PullToRefreshListView themeList;
    private LinearLayout noNetContainer;
    private Button btRefresh;
    private SleepThemeAdapter adapter;
    /**
     * 1-based page counter that is shared across instances; page n covers records (n-1)×20 to
     * n×20-1.
     */
    public static int pagerNumber = 1;
    /**
     * Holds the same list reference that initData gives the adapter, so appending to it also
     * changes what the adapter shows.
     */
    private List<MusicAlbumBean.DataBean.RecordListBean> recordListBeanList;
    /**
     * Keeps the previous tap's value when a tapped record has an empty album ID.
     */
    private Integer currentAlbumId;
    /**
     * Built only when a different album is chosen; it stays set so a later tap on the same album
     * can restart it.
     */
    private Music music;
    /**
     * Rebuilt for each chosen album by setLocalMusicList, after clear() empties it.
     */
    List<SleepMusic> sleepMusicList=new ArrayList<>();
    private TextView mHeadTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_sleep_theme2, null);
        LogUtil.e(TAG,"SleepAlbumFragment onCreateView");
        findView(view);
        initUI();
        initListener();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void findView(View view) {
        noNetContainer = (LinearLayout) view.findViewById(R.id.layout_no_network);
        themeList = (PullToRefreshListView) view.findViewById(R.id.sleep_theme_lv);
        btRefresh = (Button) view.findViewById(R.id.album_detail_bt_retry);
        mHeadTitle = (TextView) view.findViewById(R.id.tv_title);
        // Languages other than Chinese and English get a fixed 19sp title size.
        if(!LanguageUtil.isChiness()&&!LanguageUtil.isEnglish()){
            mHeadTitle.setTextSize(19);
        }
    }

    private void initUI() {
        adapter = new SleepThemeAdapter();
        LogUtil.e(TAG,"初始化adapter:"+adapter);
        themeList.setAdapter(adapter);
        themeList.setVisibility(View.VISIBLE);
    }

    private void initListener() {
        themeList.setOnPullUpUpdateTask(new RefreshableListView.OnPullUpUpdateTask() {
            @Override
            public void onUpdateStart() {
                // When offline, the footer is set to its no-more state and the page counter stays
                // unchanged.
                if (!NetUtils.isNetworkConnected(mActivity)) {
                    //加载的数据不在增加
                    themeList.setNomoreMessage(true);
                    return;
                }
                LogUtil.e(TAG,"===totalCount==:"+HomeFragment2.totalCount);
                // Example: on page 1, rows 0–19 are loaded, so a totalCount of 20 or more (greater
                // than 19) means more exist. The counter moves to 2 before the task runs, and a
                // failed load does not move it back.
                if (HomeFragment2.totalCount > (pagerNumber * 20-1)) {
                    themeList.setNomoreMessage(false);
                    pagerNumber++;
                    new LoadMusicInfoTask().execute();
                } else {
                    themeList.setNomoreMessage(true);
                }
            }
        });

        themeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is shifted down by one and clamped at zero, so positions 0 and
                // 1 both open the first record.
                int pos  = position-1;
                if (pos<=0){
                    pos =0;
                }
                LogUtil.e(TAG,"===position===："+pos);
                if (recordListBeanList != null &&recordListBeanList.size()>0) {
                    MusicAlbumBean.DataBean.RecordListBean recordListBean = recordListBeanList.get(pos);
                    go2SleepFragment(recordListBean);
                }
            }
        });
        btRefresh.setOnClickListener(this);
    }


    /**
     * A null list shows the no-network panel and hides the list, and the adapter then reports zero
     * rows. Otherwise the adapter and this fragment share the given list.
     */
    public void initData( List<MusicAlbumBean.DataBean.RecordListBean> recordList) {

        this.recordListBeanList=recordList;
        if (recordList == null) {
            noNetContainer.setVisibility(View.VISIBLE);
            themeList.setVisibility(View.GONE);
        }
        if (adapter != null) {
            //将数据和视图绑定起来
            adapter.setData(recordList);
            adapter.notifyDataSetChanged();
        }
    }

    private class SleepThemeAdapter extends BaseAdapter  {

        List<MusicAlbumBean.DataBean.RecordListBean> recordList;

        //加载一个设置网络图片的映射图
        private final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.bg_sleep_theme_item)          // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.bg_sleep_theme_item)  // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.bg_sleep_theme_item)       // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)                          // 设置下载的图片是否缓存在SD卡中
                .build();

        public SleepThemeAdapter() {
        }

        //专门给 外部调用这个方法来设置数据的
        public void setData(List<MusicAlbumBean.DataBean.RecordListBean> recordList) {
            this.recordList = recordList;
        }

        @Override
        public int getCount() {
            // A null list counts as empty instead of failing.
            return recordList == null ? 0 : recordList.size();
        }

        @Override
        public Object getItem(int position) {
            return recordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through the ViewHolder in the tag. ImageLoader draws the picture, while
         * a background task fetches the same URL separately only to resize the image view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mActivity, R.layout.view_imageview_icon, null);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                holder.ivBgIcon = (SelectableRoundedImageView) convertView.findViewById(R.id.iv_pic);
                holder.tips = (TextView) convertView.findViewById(R.id.tv_tips);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MusicAlbumBean.DataBean.RecordListBean recordListBean = recordList.get(position);
            if (recordListBean==null){
                return convertView;
            }
                holder.tvTitle.setText(recordListBean.getAlbumName() );//音乐标题
            // A one-element array lets the anonymous runnables assign the bitmap from inside their
            // bodies.
            final Bitmap[] bitmap = {null};

                String picUrl = recordListBean.getPic();
                try{
                    final ViewHolder finalHolder = holder;
                    ThreadUtils.executeNormalTask(new Runnable() {
                        @Override
                        public void run() {
                            bitmap[0] = BitmapDrawableIdTranslateUitls.getBitmap(picUrl);
                            finalHolder.ivBgIcon.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Example: a 1000×500 picture on a 1080-pixel screen gives
                                        // 500 × (1080 / 1000.5) ≈ 539.7, so the height becomes
                                        // 539. The 0.5 forces floating-point division and keeps a
                                        // zero width from dividing by zero. A null bitmap throws
                                        // here, and the exception is caught and printed.
                                        int height = bitmap[0].getHeight();
                                        int width = bitmap[0].getWidth();
                                        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                                        int screenWidth= wm.getDefaultDisplay().getWidth();
                                        //设置布局参数--imageview的宽高
                                        ViewGroup.LayoutParams params = finalHolder.ivBgIcon.getLayoutParams();
                                        params.width=screenWidth;
                                        params.height =(int) (height *(screenWidth / (0.5+width)));
                                        finalHolder.ivBgIcon.setLayoutParams(params);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });

                }catch (Exception e){
                    e.printStackTrace();
                }
                ImageLoader.getInstance().displayImage(picUrl, holder.ivBgIcon, options);//网络图片
                holder.tvTitle.setVisibility(View.VISIBLE);
                // INVISIBLE hides the tips text but keeps its space in the row.
                holder.tips.setVisibility(View.INVISIBLE);
            return convertView;


        }
    }

    /**
     * 点击专辑条目，设为默认专辑并播放
     */
    private void go2SleepFragment(MusicAlbumBean.DataBean.RecordListBean recordListBean) {
        // The default-album key depends on the sleep-help device type, and SPUtils falls back to
        // album 1 when nothing is stored for the user.
        String defaultAlbumKey="key_default_album_"
                        + SceneUtils.getSleepHelpDeviceType(100);
        int defaultAlbumId= SPUtils.getWithUserId(defaultAlbumKey,1);
            if (!TextUtils.isEmpty(recordListBean.getAlbumId())) {
                currentAlbumId = Integer.valueOf(recordListBean.getAlbumId());
            }
        LogUtil.e(TAG,"默认专辑id:"+defaultAlbumId+"===选择的专辑id=="+currentAlbumId);
        // currentAlbumId is unboxed for this comparison. A new album stops the current track, is
        // saved as the default, is reported by UpdateDefaultAlbumTask, and is then built and
        // started.
        if(defaultAlbumId!=currentAlbumId){//播放新专辑
            //停止当前歌曲
            HomeFragment2.mCentralManager.musicStop(null,false);
            //设置新专辑为默认专辑
            SPUtils.saveWithUserId(defaultAlbumKey, currentAlbumId);
            new UpdateDefaultAlbumTask(currentAlbumId).execute();
            music = new Music();
            setThemeMusicInfo( recordListBean,music);
        }else{//继续播放
           // Re-tapping the default album restarts playback only if this fragment built a Music
           // earlier and nothing is playing; otherwise nothing changes.
           if(music!=null && !HomeFragment2.mCentralManager.musicIsPlaying(null)){//当前音乐不是null且不是播放状态
               LogUtil.e(TAG,"播放相同的专辑===当前音乐是否播放=="+HomeFragment2.mCentralManager.musicIsPlaying(null));
               HomeFragment2.mCentralManager.musicStart(music);
           }
        }
        //判断歌曲是否加载成功
        checkMusicIsLoaded();
        ((HomeFragment2)(getParentFragment())).setDefaultItem();
    }

    /**
     * 判断音乐是否加载成功
     */
    private void checkMusicIsLoaded() {
        // The tip appears only for album playback on the phone, when curPosition points inside the
        // track list at a track that is not yet loaded.
        if (music != null && music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            Music.MusicFromConfigAlbum albumConfig = (Music.MusicFromConfigAlbum) music.musicFromConfig;
            if (music.sleepMusicList.size() > albumConfig.curPosition && albumConfig.curPosition >= 0
                    && music.sleepMusicList.get(albumConfig.curPosition).isLoaded() == false && music.playWay == Music.PlayWay.PHONE) {
                DialogUtil.showTips(mActivity, R.string.music_no_download);
            }
        }
    }

    /**
     * 设置专辑数据
     */
    private void setThemeMusicInfo(MusicAlbumBean.DataBean.RecordListBean recordListBean, Music music) {
        music.isSleepaceMusic=true;
        music.musicOpenFlag=1;
        // The stored volume, which defaults to 6, is narrowed to a byte.
        music.voloume = (byte) SPUtils.get("sp_key_sleephelper_volume", 6).intValue();
        //设置专辑的名字
        music.albumName = recordListBean.getAlbumName();
        //设置专辑的图片
        music.albumImgUrl = recordListBean.getPlayPic();
        music.trackImgUrl = recordListBean.getIndexPic();
        music.musicFrom = Music.MusicFrom.LOCAL;
        music.description = recordListBean.getDescription();
        //[0 代表手机 1代表硬件]---（PlayWay 这里设置）
        music.playWay = (recordListBean.getPlayMode() == 0) ? Music.PlayWay.PHONE : Music.PlayWay.DEVICE;
        music.musicType = Music.MusicType.SLEEP_HELPER;
        Music.MusicFromConfigAlbum musicFromConfigAlbum = new Music.MusicFromConfigAlbum();
        musicFromConfigAlbum.list = new ArrayList<>();
        List<MusicAlbumBean.DataBean.RecordListBean.LocalMusicBean> localMusic = recordListBean.getLocalMusic();
        // Clearing first keeps tracks from an earlier album out of this album's list.
        sleepMusicList.clear();
        setLocalMusicList(localMusic);
        if(sleepMusicList!=null && sleepMusicList.size()>0) {
            for (SleepMusic sleepMusic : sleepMusicList) {
                Music.MusicFromConfigSleepaceSingle musicFromConfigSleepaceSingle = new Music.MusicFromConfigSleepaceSingle(Music.MusicFromConfigSleepaceSingle.MusicFromConfigSleepaceSingleType.LOCAL, sleepMusic.id);
                musicFromConfigAlbum.list.add(musicFromConfigSleepaceSingle);
                music.sleepMusicList.add(sleepMusic);
            }
        }
        // The per-user loop flag chooses SEQUENCE when set and SINGLE otherwise.
        Boolean musicIsLoop = SPUtils.getWithUserId("sp_key_sleepaid_music_is_loop", false);
        if (musicIsLoop) {
            musicFromConfigAlbum.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SEQUENCE;
        } else {
            musicFromConfigAlbum.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE;
        }
        if (music.sleepMusicList.size() > 0) {
            // Playback starts at the first local track; an album without tracks leaves the current
            // ID unset.
            musicFromConfigAlbum.setCurMusicId(music.sleepMusicList.get(0).id);
        }
        if (!TextUtils.isEmpty(recordListBean.getAlbumId())) {
            musicFromConfigAlbum.id = Integer.valueOf(recordListBean.getAlbumId());
        }
        music.musicFromConfig = musicFromConfigAlbum;
        // The list is set and the current sleep-aid album is recorded before musicStart is called,
        // so the start runs with this music as the current list.
        HomeFragment2.mCentralManager.musicListSet(music);
        HomeFragment2.mCentralManager.setCurSleepAidAlbumMusic(music);
        HomeFragment2.mCentralManager.musicStart(music);
        LogUtil.e(TAG,"更多专辑音乐music:"+music);
    }

    /**
     * 本地音乐
     */
    private void setLocalMusicList(List<MusicAlbumBean.DataBean.RecordListBean.LocalMusicBean> localMusic) {
        if(localMusic!=null && localMusic.size()>0){
            for (int i=0;i<localMusic.size();i++){
                SleepMusic sleepMusic=new SleepMusic();
                sleepMusic.id=localMusic.get(i).getSeqid();
                sleepMusic.name=localMusic.get(i).getName();
                sleepMusic.fileUrl=localMusic.get(i).getFilePath();
                sleepMusic.size=localMusic.get(i).getSize();
                // Casting to short keeps only the low 16 bits of each value.
                sleepMusic.crc32 = (short) localMusic.get(i).getCrc32();
                sleepMusic.isInit = (short) localMusic.get(i).getIsInit();
                sleepMusic.musicDescribe=localMusic.get(i).getMusicDescribe();
                sleepMusic.duration=localMusic.get(i).getDuration();

               sleepMusicList.add(sleepMusic);

            }
        }
    }

    private class ViewHolder {//列表项控件
        private TextView tips;
        private TextView tvTitle;//控件属性
        private SelectableRoundedImageView ivBgIcon;//控件属性
    }

    // 加载音乐专辑信息
    private class LoadMusicInfoTask extends AsyncTask<Void, Void, MusicAlbumBean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MusicAlbumBean doInBackground(Void... params) {
            try {
                short deviceType = SceneUtils.getSleepHelpDeviceType(100);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("top", 0);
                map.put("deviceType", SceneUtils.getSleepHelpDeviceType(100));
                map.put("sceneId", 100);
                // startNum and endNum form an inclusive range: page 2 requests 20 to 39.
                map.put("startNum", (pagerNumber - 1) * 20);
                map.put("endNum", pagerNumber * 20-1 );
                //获取网络数据
                String config = NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_SCENE_MUSIC_ALBUM, map, true);
                LogUtil.e(TAG, "config:" + config);
                // With no network response, the code falls back to the last cached JSON for this
                // device type. An empty cache leads to a null result.
                if (config == null) {
                    String key = "key_scene_music_" + deviceType;
                    config = SPUtils.getWithUserId(key, "");
                    LogUtil.e(TAG,"获取缓存音乐专辑信息："+config);
                }
                if (!TextUtils.isEmpty(config)) {
                    MusicAlbumBean musicAlbumBean = new Gson().fromJson(config, MusicAlbumBean.class);
                    return musicAlbumBean;
                }
            } catch (Exception e) {
                // Parse and network exceptions both end in a null result.
                LogUtil.e("TAG", "gson error");
            }
            return null;
        }

        @Override
        protected void onPostExecute(MusicAlbumBean musicAlbumBean) {
            super.onPostExecute(musicAlbumBean);
            // A null result or missing data leaves the list and totalCount as they were, even
            // though pagerNumber has already advanced.
            if (musicAlbumBean == null||musicAlbumBean.getData()==null) {
               return;
            }
            // Refreshes the server total that the next pull-up compares against.
            HomeFragment2.totalCount = musicAlbumBean.getData().getRecordCount();
            LogUtil.e(TAG,"音乐专辑总数："+HomeFragment2.totalCount);
            List<MusicAlbumBean.DataBean.RecordListBean> recordList = musicAlbumBean.getData().getRecordList();
            if (recordList != null && recordList.size() > 0) {
                HomeFragment2.mRecordListBeanList.addAll(recordList);
                recordListBeanList.addAll(recordList);
                // The adapter shares recordListBeanList, so this redraw shows the appended
                // records.
                adapter.notifyDataSetChanged();
            }
        }
    }

}
