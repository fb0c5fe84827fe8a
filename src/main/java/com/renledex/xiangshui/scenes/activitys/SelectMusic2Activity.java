/*
 * Lets the user pick, preview and set the volume of a music track for one device type, then hands
 * the chosen Music back to the caller as the activity result. init reads the extras and builds the
 * views, then starts GetMusicListTask, which takes the track list from the static per-device
 * cache, the server or saved preferences and splits it into loaded and not-downloaded lists that
 * MusicAdapter shows as one list. Manager callbacks arrive through mCallback and are replayed on
 * mHandler, which updates download progress and connection errors. Taps and seek-bar drags start a
 * preview and stream volume changes through SendVolumeTask, and finish restores any paused
 * sleep-aid music before returning the result.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.receiver.SystemVolumeChangeReceiver;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.IMusicManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.view.DownloadButton;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectMusic2Activity extends BaseNetActivity {

    public static final String EXTRA_DEVICE_TYPE = "deviceType";
    public static final String EXTRA_MUSIC = "music";
    public static final String EXTRA_SCENE_ID = "sceneId";

    /**
     * Tag for messages that carry a CallbackData from mCallback. The Handler is created while the
     * activity object is built, so handleMessage runs on that thread's looper and can touch views
     * and the adapter.
     */
    private static final int WHAT_DATA_CALLBACK = 0x311;
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == WHAT_DATA_CALLBACK) {
                CallbackData result = (CallbackData) msg.obj;
                switch (result.getType()) {
                    // Type 9001 hides the loading spinner that a tap started. For any deviceType
                    // other than -1 a failed result also shows the connect-fail dialog.
                    case 9001:
                        hideLoading();
                        if (!result.isSuccess() && deviceType != -1) {
                            DialogUtil.showConnectFailDialg(deviceType, SelectMusic2Activity.this);
                        }
                        mAdapter.notifyDataSetChanged();
                        break;
                    case 9003:
                        if (!result.isSuccess() && deviceType != -1) {
                            DialogUtil.showConnectFailDialg(deviceType, SelectMusic2Activity.this);
                        }
                        break;
                    case 9004:
                        // Type 9004 carries download progress for one SleepMusic. Progress 100
                        // means the download finished and -2 means it failed. Both reset progress
                        // to 0 so the row stops drawing the download button.
                        downLoadingMusic = (SleepMusic) result.getResult();

                        if (downLoadingMusic.loadProgress == 100) {
                            downLoadingMusic.loadProgress = 0;
                            LogUtil.eThrowable(TAG, "  下载完成，转移音乐：" + downLoadingMusic);
                            //转移
                            if (!load.contains(downLoadingMusic) && unLoad.contains(downLoadingMusic)) {
                                load.add(downLoadingMusic);
                            }
                            unLoad.remove(downLoadingMusic);
                            if (unLoad.size() == 1) {
                                unLoad.clear();
                            }

                            // load.get(0) is the header row that initLoadUnloadList inserted. Its
                            // label is rebuilt with the new track count. For -1 the header itself
                            // is subtracted: a header plus 4 tracks gives a size of 5 and a label
                            // showing 4.
                            SleepMusic m = load.get(0);

                            if (deviceType == -1) {
                                m.name = getString(R.string.loaded_sleepace_music_, load.size() - 1 + "");
                            } else {
                                String name = getString(R.string.sleepace_music_Nox, load.size() + "");
                                m.name = SleepUtil.singleAppNamePlaceHolder(SelectMusic2Activity.this, name);

                            }
                        } else if (downLoadingMusic.loadProgress == -2) {
                            DialogUtil.showTips(mContext, R.string.nox_music_load_error);
                            downLoadingMusic.loadProgress = 0;
                        }

                        mAdapter.notifyDataSetChanged();
                        break;

                }
            }
        }
    };
    /**
     * Taken from the intent, and -1 when the extra is absent. A value of -1 enables the download
     * and recommend sections and picks the "loaded" header text.
     */
    private short deviceType;
    /**
     * Starts as the caller's Music. playMusic replaces it with a preview object, and finish puts
     * the original back before returning it.
     */
    private Music music;
    private LayoutInflater inflater;
    private ListView mMusicLv;
    private int sceneId;
    private SeekBar mSeekbar;
    private MusicAdapter mAdapter;
    /**
     * Adapter position of the checked row. Position 0 is always the loaded header, so finish only
     * returns a result when this is greater than 0.
     */
    private int selectPos = 0;
    /**
     * Loaded tracks with a header row (id -1) at index 0. The adapter holds this same list object,
     * so changes made here appear after notifyDataSetChanged.
     */
    ArrayList<SleepMusic> load = new ArrayList<SleepMusic>();
    /**
     * Tracks not yet downloaded, with a recommend header (id -2) at index 0 whenever any exist. It
     * is only filled when deviceType is -1.
     */
    ArrayList<SleepMusic> unLoad = new ArrayList<SleepMusic>();
    /**
     * The manager may call back off the main thread, so each result is forwarded to mHandler
     * instead of being handled here.
     */
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onDataCallback(CallbackData result) {
            mHandler.obtainMessage(WHAT_DATA_CALLBACK, result).sendToTarget();
        }

        @Override
        public void onStateChange(IDeviceManager dManager, String mac, CONNECTION_STATE state) {

        }
    };
    private ImageView mIvNone;
    SleepMusic downLoadingMusic;
    SystemVolumeChangeReceiver mVolumeReceiver;
    // 按设备类型缓存的音乐列表
    public static Map<Short, List<SleepMusic>> cachesList = new HashMap<Short, List<SleepMusic>>();

    /**
     * The steps run in this order because initData uses the list and seek bar found by initView,
     * and the volume receiver is bound to that seek bar. The music extra is required: initData and
     * initLoadUnloadList dereference it.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_selectmusic2);
        ButterKnife.inject(this);
        inflater = getLayoutInflater();
        Intent intent = getIntent();
        deviceType = intent.getShortExtra(EXTRA_DEVICE_TYPE, (short) -1);
        music = (Music) intent.getSerializableExtra(EXTRA_MUSIC);
        sceneId = intent.getIntExtra(EXTRA_SCENE_ID, 100);
        LogUtil.log(TAG + " deviceType:" + deviceType + ",music:" + music + ",sceneId:" + sceneId + ",from:" + mFrom);
        initView();
        initData();
        initManager();
        mVolumeReceiver = new SystemVolumeChangeReceiver(mContext, mSeekbar);
    }

    /**
     * Asks DeviceManager for the manager that matches a Device carrying only deviceType and
     * registers mCallback under TAG. It only connects when the manager is not already connected,
     * and the outcome comes back through mCallback.
     */
    private void initManager() {
        Device d = new Device();
        d.deviceType = deviceType;
        musicManager = (IMusicManager)
                DeviceManager.getManager(SelectMusic2Activity.this, d);
        musicManager.registCallBack(mCallback, TAG);
        if (musicManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
            musicManager.connectDevice();
        }
    }

    /**
     * Called from onDestroy so the manager stops posting to this activity's handler once the
     * activity is gone.
     */
    private void unInitManager() {
        musicManager.unRegistCallBack(mCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unInitManager();
        LogUtil.log(TAG + " onDestroy-------------");
    }

    private IMusicManager musicManager;

    /**
     * The adapter starts with null lists, so getCount is 0 and the list is empty until
     * GetMusicListTask hands it load and unLoad. The seek bar range is 0 to 16 and starts at the
     * caller's volume.
     */
    private void initData() {
        mHeaderView.setRightImgVisible(false);
        mAdapter = new MusicAdapter(null, null);
        mMusicLv.setAdapter(mAdapter);
        mMusicLv.setOnItemClickListener(itemClickListener);
        mSeekbar.setMax(16);
        mSeekbar.setProgress(music.voloume);

        new GetMusicListTask(deviceType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The volume receiver is only registered while the activity is resumed. onPause
        // unregisters it.
        mVolumeReceiver.regist();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVolumeReceiver.unRegist();
    }

    private void initView() {
        mMusicLv = (ListView) findViewById(R.id.select_music_lv_list);
        mSeekbar = (SeekBar) findViewById(R.id.select_music_sb_volume);
        mSeekbar.setOnSeekBarChangeListener(seekBarChangeListener);
        mIvNone = (ImageView) findViewById(R.id.select_music_iv_volume);
    }


    /**
     * Fallback when the server returns no tracks. It parses the response that was saved under
     * music_<deviceType>_<language> and tags each track with the caller's music type.
     */
    public ArrayList<SleepMusic> loadLocalSleepMusic(short dt) {
        String language = Locale.getDefault().getLanguage();
        String json = SPUtils.get("music_" + dt + "_" + language, "");
        return JsonParser.parseMusic(music.musicType, json);
    }

    @Override
    public void finish() {
        LogUtil.log(TAG + " finish-------selectPos:" + selectPos);
        // For managers other than INoxManager this relies on the manager being an AppManager. It
        // stops the preview, resumes sleep aid, and, if preview found the cached sleep-helper
        // music playing, restores its volume and starts it again.
        if (!(musicManager instanceof INoxManager)) {
            stopMusic();
            ((AppManager) musicManager).sleepAidResume();

            if (cacheMusicStatus) {
                musicManager.musicVolumeSet(cacheMusic);
                musicManager.musicStart(cacheMusic);
            }
        }
        mIsEnterPreview = false;
        // originMusic is non-null only after at least one preview, and it holds the caller's
        // object, so the result is built on that object and not on the preview Music.
        if (originMusic != null) {
            music = originMusic;
        }
        if (selectPos > 0) {
            LogUtil.logE(TAG + "   选中位置：" + selectPos);
            music.voloume = (byte) mSeekbar.getProgress();
            SleepMusic sleepMusic = mAdapter.getItem(selectPos);
            // Not-downloaded tracks are only reachable when deviceType is -1. Choosing one returns
            // a fixed id of 1 or 2 that depends on the music type, rather than the track's own id.
            // If selectPos is 0, no result is set and the caller receives the default cancelled
            // result.
            if (sleepMusic.isLoaded() || deviceType != -1) {
                music.musicFromConfig.id = sleepMusic.id;
            } else {
                if (music.musicType == Music.MusicType.SLEEP_HELPER) {
                    music.musicFromConfig.id = 1;
                } else {
                    music.musicFromConfig.id = 2;
                }
            }
            Intent data = new Intent();
            data.putExtra(EXTRA_MUSIC, music);
            setResult(RESULT_OK, data);
        }

        super.finish();
    }

    private boolean mIsEnterPreview;
    private Music cacheMusic;
    private boolean cacheMusicStatus;
    private Music originMusic;

    // 首次预览时，暂停正在播放的助眠音乐并记下其状态与音量，之后再播放选中的音乐
    private void preview(final SleepMusic sleepMusic) {
        // Only the first preview caches the current sleep-helper music, its system volume and
        // whether it was playing, then pauses sleep aid. That first preview's playback is posted
        // 100 ms later, and later previews play at once.
        if (!mIsEnterPreview) {
            mIsEnterPreview = true;
            if (!(musicManager instanceof INoxManager)) {
                Music m = ((AppManager) musicManager).getPlayedMusic();
                if (m != null) {
                    if (m.musicType == Music.MusicType.SLEEP_HELPER) {
                        cacheMusic = new Music(m);
                        cacheMusic.voloume = MusicUtils.getSystemVolume(mContext);
                        cacheMusicStatus = musicManager.musicIsPlaying(null);
                        ((AppManager) musicManager).sleepAidPause();
                    }
                }
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playMusic(sleepMusic);
                }
            }, 100);

        } else {
            playMusic(sleepMusic);
        }
    }

    /**
     * Each preview builds a fresh ALARM Music that plays once from a local source, using the
     * tapped track's config and the seek bar's volume. SendVolumeTask and stopMusic then act on
     * this object because it is now in music.
     */
    private void playMusic(SleepMusic sleepMusic) {
        if (originMusic == null) {
            originMusic = music;
        }
        music = new Music();
        music.musicType = Music.MusicType.ALARM;
        music.circle = 1;
        music.musicFrom = Music.MusicFrom.LOCAL;
        music.musicFromConfig = music.getMusicFromConfig(sleepMusic.id);
        music.voloume = (byte) mSeekbar.getProgress();
        musicManager.musicStart(music);
    }

    /**
     * Skipped when nothing was previewed, so finish does not stop music this screen never started.
     */
    private void stopMusic() {
        if (mIsEnterPreview) {
            musicManager.musicStop(music);
        }
    }

    /**
     * No network requests are made from this screen, so HTTP callbacks are ignored.
     */
    protected void onHttpCallback(int what, BaseBean baseResponse) {

    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LogUtil.logE(TAG + "   点击位置：" + position);
            // Row 0 is the loaded header and cannot be selected.
            if (position == 0) {
                return;
            }

            if (musicManager instanceof NoxManager
                    && !NetUtils.isNetworkConnected(mContext)) {
                DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
                return;
            }

            // needBle is true only for deviceType 11. When Bluetooth is off, the standard system
            // enable prompt is launched instead of acting on the tap.
            if (needBle(deviceType) && !BluetoothUtil.isBluetoothEnabled()) {
                // 请求打开蓝牙操作
                Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(mIntent, 2457);// 转到开启蓝牙功能界面
            } else {
                final SleepMusic sm = mAdapter.getItem(position);
                // A track queued for download ignores taps until its state changes.
                if (sm.isWaiting4Load()) {
                    LogUtil.logE(TAG + "   歌曲：" + sm.name + "   等待下载，不处理操作");
                    return;
                }
                // For -1, tapping a track that is not downloaded does not select it. After the
                // DialogUtil prompt is confirmed it asks the manager to download the track, and
                // progress returns as callback type 9004.
                if (deviceType == -1 && !sm.isLoaded()) {
                    DialogUtil.showLiuLiangDialogIfNeed(mContext, new DialogUtil.LiuliangOperation() {
                        @Override
                        public void onConfirm() {
                            musicManager.musicDownload(sm);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } else {
                    // The tap selects the row and starts playback. The spinner shown here is
                    // hidden in the handler's 9001 case.
                    selectPos = position;
                    showLoading();
                    preview(sm);
                }
                mAdapter.notifyDataSetChanged();
            }

        }
    };
    private android.widget.SeekBar.OnSeekBarChangeListener seekBarChangeListener = new android.widget.SeekBar.OnSeekBarChangeListener() {

        // Exists only while a drag is in progress. It is created on touch start after a preview is
        // already playing and released on touch stop.
        private SendVolumeTask sendVolumeTask;

        @Override
        public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
            // A progress of 0 switches to the muted icon. The final progress goes to stopTask,
            // which sends it only if it differs from the last value sent.
            int progress = seekBar.getProgress();
            if (progress == 0) {
                mIvNone.setImageResource(R.drawable.icon_voice0_white);
            } else {
                mIvNone.setImageResource(R.drawable.icon_voice_white);
            }
            if (sendVolumeTask != null) {
                sendVolumeTask.stopTask(progress);
                sendVolumeTask = null;
            }
        }

        @Override
        public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
            if (musicManager instanceof NoxManager
                    && !NetUtils.isNetworkConnected(mContext)) {
                DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
                return;
            }
            // The first drag on a screen with no preview only starts playing the selected row, so
            // no sender thread exists and that drag's values are not queued. The volume is still
            // carried by playMusic reading the seek bar.
            if (!mIsEnterPreview) {
                preview(mAdapter.getItem(selectPos));
            } else {
                sendVolumeTask = new SendVolumeTask();
                sendVolumeTask.start();
            }
        }

        @Override
        public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are queued. Progress set in code, for example by the volume
            // receiver, is not sent to the device.
            if (fromUser) {
                if (sendVolumeTask != null) {
                    sendVolumeTask.addValue(progress);
                }
            }
        }
    };

    /**
     * Shows loadedList followed by unloadedList as one list. With a header plus 3 loaded tracks (4
     * rows) and a header plus 2 tracks not downloaded (3 rows), getCount is 7 and position 5 maps
     * to unloadedList index 1.
     */
    public class MusicAdapter extends BaseAdapter {
        private List<SleepMusic> loadedList;
        private List<SleepMusic> unloadedList;

        MusicAdapter(List<SleepMusic> loadedList, List<SleepMusic> unloadedList) {
            this.loadedList = loadedList;
            this.unloadedList = unloadedList;
        }

        class ViewHolder {
            TextView mMusicName;
            TextView mMusicTime;
            TextView mMusicSize;
            CheckBox mIvCheck;
            ImageView mIvMore;
            DownloadButton btnDownlaod;
            TextView tvWaiting;

        }

        /**
         * Only swaps the references. The caller must call notifyDataSetChanged afterwards.
         */
        public void refreshData(List<SleepMusic> loadedList, List<SleepMusic> unloadedList) {
            this.loadedList = loadedList;
            this.unloadedList = unloadedList;
        }

        public int getLoadedCount() {
            return loadedList == null ? 0 : loadedList.size();
        }

        public int getUnloadCount() {
            return unloadedList == null ? 0 : unloadedList.size();
        }

        @Override
        public int getCount() {
            return getLoadedCount() + getUnloadCount();
        }

        @Override
        public SleepMusic getItem(int position) {
            // Positions past the loaded rows are shifted down by the loaded count. When no
            // unloaded rows exist, those positions return null.
            if (position < getLoadedCount()) {
                return loadedList.get(position);
            } else if (unloadedList.size() > 0) {
                position -= getLoadedCount();
                return unloadedList.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SleepMusic info = getItem(position);
            // Header rows (negative id) are inflated fresh each time and never get a tag. The tag
            // check below therefore makes track rows inflate their own layout instead of reusing a
            // header view.
            if (info.id < 0) {
                convertView = inflater.inflate(R.layout.item_only_text, null);
                TextView textView = (TextView) convertView.findViewById(R.id.tv_item_title);
                textView.setText(info.name);
                convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
            } else {
                ViewHolder holder;
                if (convertView != null && convertView.getTag() != null) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.item_select_alarm_music, null);
                    holder = new ViewHolder();
                    holder.mMusicName = (TextView) convertView.findViewById(R.id.music_item_tv_title);
                    holder.mMusicTime = (TextView) convertView.findViewById(R.id.music_item_tv_subtitle2);
                    holder.mMusicSize = (TextView) convertView.findViewById(R.id.music_item_tv_subtitle_size);
                    holder.mIvCheck = (CheckBox) convertView.findViewById(R.id.iv_selected_music);
                    holder.mIvMore = (ImageView) convertView.findViewById(R.id.iv_select_music_more);
                    holder.btnDownlaod = (DownloadButton) convertView.findViewById(R.id.btn_download);
                    holder.tvWaiting = (TextView) convertView.findViewById(R.id.tv_waiting_4_load);
                    convertView.setTag(holder);

                }
                holder.mMusicName.setText(info.name);
                holder.mMusicTime.setText(TimeUtill.formatMusicTime(info.duration));
                holder.mMusicSize.setText(StringUtil.formatFileSize(info.size));
                // The download widgets are hidden first because recycled views may still show them
                // from another track.
                holder.btnDownlaod.setVisibility(View.GONE);
                holder.tvWaiting.setVisibility(View.GONE);

                if (selectPos == position) {
                    holder.mIvCheck.setChecked(true);
                } else {
                    holder.mIvCheck.setChecked(false);
                    // The selected row only shows its check box. Other rows that are not
                    // downloaded, on non-Nox managers, show either the waiting label or a download
                    // button at the current progress below 100.
                    if (!info.isLoaded() && !(musicManager instanceof INoxManager)) {
                        if (info.isWaiting4Load()) {
                            holder.tvWaiting.setVisibility(View.VISIBLE);
                        } else if (info.loadProgress < 100) {
                            holder.btnDownlaod.setProgress(info.loadProgress);
                            holder.btnDownlaod.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Background sender that applies queued seek-bar values to the device one at a time. It polls
     * once every 50 ms, so at most about 20 values go out per second, in the order they were
     * queued.
     */
    public class SendVolumeTask extends Thread {
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();
        boolean sendOver = false;
        byte[] mLock = new byte[0];

        @Override
        public void run() {
            while (!sendOver) {
                Integer val = values.poll();
                if (val != null) {
                    // Holding mLock keeps this send and stopTask's final send from running at the
                    // same time, since both change music.voloume. The id is copied from the
                    // selected row on each send.
                    synchronized (mLock) {
                        int value = val;
                        music.voloume = (byte) value;
                        music.musicFromConfig.id = mAdapter.getItem(selectPos).id;
                        if (musicManager instanceof AppManager) {
                            ((AppManager) musicManager).musicVolumeSet(music,
                                    true, false);
                        } else {
                            musicManager.musicVolumeSet(music);
                        }
                    }
                }
                SystemClock.sleep(50);
            }
        }

        /**
         * Ends the loop and, under the same lock, sends the final progress when it differs from
         * the last value written. Values still in the queue after the loop exits are dropped.
         */
        public void stopTask(int progress) {
            sendOver = true;
            synchronized (mLock) {
                LogUtil.log(TAG + " stopTask config voloume:" + music.voloume + ",val:" + progress);
                if (music.voloume != progress) {
                    music.voloume = (byte) progress;
                    if (musicManager instanceof AppManager) {
                        ((AppManager) musicManager).musicVolumeSet(music,
                                true, false);
                    } else {
                        musicManager.musicVolumeSet(music);
                    }

                }
            }
        }

        /**
         * Called on the UI thread. LinkedBlockingQueue lets the sender thread poll these values
         * without any further locking.
         */
        public void addValue(int value) {
            values.offer(value);
        }

    }

    /**
     * Loads the track list off the main thread. It shows the spinner before it starts and hands
     * the split lists to the adapter when it finishes.
     */
    class GetMusicListTask extends AsyncTask<Void, Void, List<SleepMusic>> {
        private short deviceType;

        GetMusicListTask(short deviceType) {
            this.deviceType = deviceType;
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected List<SleepMusic> doInBackground(Void... params) {
            // Clears the static downedIdList on SleepMusic before every load, cache hits included.
            SleepMusic.downedIdList.clear();
            // On a cache hit the cached list is split again, and the server and saved preferences
            // are not read.
            if (cachesList.containsKey(deviceType)) {
                initLoadUnloadList(cachesList.get(deviceType));
                return cachesList.get(deviceType);
            }

            String language = Locale.getDefault().getLanguage();
            // Sends the last saved musicVersion for this device and language. It is 0 when nothing
            // has been saved yet.
            long musicVer = SPUtils.get("musicVersion_" + deviceType + "_" + language, 0l);
            HashMap<String, Object> params1 = new HashMap<String, Object>();
            params1.put("musicVersion", musicVer);
            params1.put("deviceType", deviceType);
            String response = NetUtils.post(WebUrlConfig.URL_MUSIC_LIST, params1);
            LogUtil.saveLog("music_" + deviceType, response);

            ArrayList<SleepMusic> musics = JsonParser.parseMusic(Music.MusicType.ALARM, response);

            int size;
            // A null parse result is logged as size -1 and then handled like an empty list, so it
            // falls back to the saved JSON.
            if (musics == null) {
                size = -1;
            } else {
                size = musics.size();
            }

            LogUtil.log(TAG + " download music size1:" + size);
            // Only a non-empty server list updates the saved version and raw response. If reading
            // the JSON fails, the previous version is saved again.
            if (size > 0) {
                JSONObject data = null;
                try {
                    data = new JSONObject(response);
                    data = data.optJSONObject("data");
                    musicVer = data.optLong("musicVersion");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SPUtils.save("musicVersion_" + deviceType + "_" + language, musicVer);
                SPUtils.save("music_" + deviceType + "_" + language, response);
            } else {
                musics = loadLocalSleepMusic(deviceType);
            }

            LogUtil.log(TAG + " onReceive loadSize:" + load.size() + "    ,unloadSize:" + unLoad.size());
            LogUtil.w(TAG, "----receiver---ACTION_GET_MUSIC_LIST_OK--load:  " + load);
            LogUtil.w(TAG, "----receiver---ACTION_GET_MUSIC_LIST_OK--unLoad:  " + unLoad);

            // A non-null fallback list is cached too, so later openings in this process also skip
            // the network.
            if (musics != null) {
                cachesList.put(deviceType, musics);
            }
            // This runs on the background thread and fills load, unLoad and selectPos before
            // onPostExecute gives those lists to the adapter.
            initLoadUnloadList(musics);
            return musics;
        }

        @Override
        protected void onPostExecute(List<SleepMusic> sleepMusics) {
            hideLoading();
            mAdapter.refreshData(load, unLoad);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts each track into unLoad or load; only deviceType -1 keeps not-downloaded tracks apart,
     * and any other type puts every track in load. With 5 tracks, 3 of them downloaded, the header
     * text shows 3 (counted before the header is inserted), load has 4 rows and unLoad has 3 rows,
     * including the recommend header.
     */
    private void initLoadUnloadList(List<SleepMusic> musics) {
        LogUtil.logE(TAG + "   区分下载与未下载");
        int size = musics == null ? 0 : musics.size();

        for (int i = 0; i < size; i++) {
            SleepMusic m = musics.get(i);

            if (!m.isLoaded() && deviceType == -1) {

                unLoad.add(m);
            } else {
                load.add(m);
            }
        }

        SleepMusic m = new SleepMusic();
        m.id = -1;
        if (deviceType == -1) {
            m.name = getString(R.string.loaded_sleepace_music_, load.size() + "");
        } else {
            String name = getString(R.string.sleepace_music_Nox, load.size() + "");
            m.name = SleepUtil.singleAppNamePlaceHolder(this, name);
        }
        // The header goes in at index 0, which is why position 0 is skipped by clicks and by
        // finish.
        load.add(0, m);

        //算出进来的位置
        {
            // Checks only load, so the selection can never start in the not-downloaded section.
            // The last match wins, and with no match selectPos keeps its earlier value.
            int size2 = load == null ? 0 : load.size();
            for (int i = 0; i < size2; i++) {
                if (load.get(i).id == music.musicFromConfig.id) {
                    selectPos = i;
                }
            }
        }

        // The recommend header uses a different label for ALARM music than for other types. Its id
        // is -2, so getView draws it as a text-only row.
        if (unLoad.size() > 0) {
            SleepMusic recommand = new SleepMusic();
            if (music.musicType == Music.MusicType.ALARM) {
                recommand.name = getString(R.string.recommend);
            } else {
                recommand.name = getString(R.string.music_recommend);
            }
            recommand.id = -2;
            unLoad.add(0, recommand);// 在第一个位置显示未下载
        }
    }


    /**
     * Returns true only for device type 11. The click handler uses it to decide whether Bluetooth
     * must be on.
     */
    private static boolean needBle(short deviceType) {
        return deviceType == 11;
    }

    /**
     * The list and the seek bar take their input through the listeners above, so this override
     * does nothing.
     */
    @Override
    public void onClick(View v) {

    }

}
