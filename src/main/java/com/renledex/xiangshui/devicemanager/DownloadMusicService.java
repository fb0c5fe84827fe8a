/*
 * Keeps music lists for each music type and device type in a static cache, marks their entries as
 * loaded, and downloads music files over HTTP on a thread pool. Clients bind to the service and
 * get the instance through LocalBinder. getMusicList reads the cached lists, updates their loaded
 * status in place, rebuilds the loaded and collect lists in one case, and then broadcasts.
 * downloadMusic picks a path by device manager type. The HTTP path checks the network, skips items
 * already downloading, waits for the user to confirm a dialog, and then runs DownloadTask, which
 * broadcasts progress tagged with the music id.
 */
package com.renledex.xiangshui.devicemanager;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.interfs.IProgressListener;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.IMusicManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadMusicService extends Service {
    private static final String TAG = "DownloadMusicService";

    /**
     * Sent by DownloadTask on every progress update, with an int extra "progress" (-1 means
     * failure) and a "musicId" extra naming the item.
     */
    public static final String ACTION_DOWNLOAD_PROGRESS_CHANGED = "action_download_progress_changed";
    public static final String ACTION_MUSIC_LIST_REFRESH = "ACTION_MUSIC_LIST_REFRESH";
    public static final String ACTION_REFRESH_LISTVIEW = "ACTION_REFRESH_LISTVIEW";
    public static final String ACTION_REFRESH_SleepFragment = "ACTION_REFRESH_SleepFragment";
    /**
     * Sent at the end of every getMusicList call with no extras, so receivers have to read
     * getLoadedList and getCollectList themselves.
     */
    public static final String ACTION_GET_MUSIC_LIST_OK = "action_get_music_list_ok";

    private Binder mBinder = new LocalBinder();
    /**
     * Holds the same list object stored in musicCache, or null when the key is absent, so status
     * changes made through either reference are seen by both.
     */
    private ArrayList<SleepMusic> musicList;
    private ArrayList<SleepMusic> loadedList = new ArrayList<>();
    private ArrayList<SleepMusic> collectList = new ArrayList<>();
    private ArrayList<SleepMusic> recommentList = new ArrayList<>();
    /**
     * Static, so it outlives the service and is shared by all instances. Main lists use keys
     * "<musicType>_<deviceType>" and collect lists use "<musicType>-<deviceType>-Collect"; the two
     * separators differ.
     */
    public static final HashMap<String, ArrayList<SleepMusic>> musicCache = new HashMap<>();
    private long albumId = 28800000L;
    private short deviceType = -1;
    /**
     * recordCount, startNum and list are paging state that changeAlbumId resets together.
     */
    private int recordCount = 0;
    private int startNum = 0;
    private int pageSize = 10;
    private ArrayList<SleepMusic> list = new ArrayList<>();
    private byte musicFrom;
    private int selectPosition = -1;

    private SceneItem sceneItem;
    private boolean isLoadOver = false;
    private boolean isSleepMusicAidStop = false;
    boolean isLoad = false;
    private boolean isFirst = false;

    private IMusicManager musicManager;
    private CentralManager centralManager;
    private BaseCallback mCallback;//音乐服务和设备服务回调接口对象
    private boolean isNeedPlay = false;//音乐控制是由界面发起的吗？
    Activity activity;
    private Music music;
    private boolean isMusicPlaying = false;
    private boolean isSceneStop = false;
    private int currentPlayMode;
    private Handler mHandler = new Handler();
    /**
     * Static set of in-flight downloads shared by every instance. DownloadTask adds an item when
     * it is constructed and removes it in onPostExecute, and httpDownload checks it with contains,
     * so it relies on SleepMusic equality.
     */
    private static final ArrayList<SleepMusic> loadingList = new ArrayList<>();
    private boolean isLoadLocalByNetwork = true;//是否加载本地音乐时候，是否联网加载

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.e(TAG, "- onBind--------------");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.e(TAG, "-onCreate--------------");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.e(TAG, "-onStartCommand--------------intent: "+intent);
        boolean needToPlay = intent != null && "SleepActivity".equals(intent.getStringExtra("from"));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.e(TAG, "-onUnbind--------------");
        return super.onUnbind(intent);
    }

    /**
     * For example, musicType ALARM with deviceType 12 gives the key "ALARM_12", and that list is
     * fed to refreshMusicStatusIfNeed before anything is copied from it.
     */
    public void getMusicList(BaseActivity activity, int selectTab, short deviceType,Music music) {
        String key = music.musicType.toString() + "_" + deviceType;
        ArrayList<SleepMusic> list = musicCache.get(key);
        LogUtil.log(TAG + " getMusicList list:" + (list == null));
        musicList = list;
        refreshMusicStatusIfNeed(deviceType, list);
        // Only the ALARM type with device type 12 rebuilds the loaded and collect lists; for any
        // other pair they keep whatever a previous call left in them.
        if (music.musicType== Music.MusicType.ALARM&&deviceType== 12) {
            // The lists are cleared before refilling so repeated calls do not pile up duplicates;
            // recommentList is cleared here but never refilled.
            loadedList.clear();
            collectList.clear();
            recommentList.clear();

            int loadListSize = list == null ? 0 : list.size();
            if (loadListSize>0){
                loadedList.addAll(list);
            }

            String collectKey = music.musicType.toString() + "-" + deviceType + "-Collect";
            // This local shadows the collectList field, so the copy below has to go through
            // this.collectList.
            ArrayList<SleepMusic> collectList = musicCache.get(collectKey);
            int collectListSize = collectList==null?0:collectList.size();
            LogUtil.log(TAG + " getMusicList collectKey:" + collectKey + ",collectSize:" + collectListSize);
            if (collectListSize>0){
                this.collectList.addAll(collectList);
            }
        }
        // Sent on every path, including when no cached list was found.
        Intent intent = new Intent(ACTION_GET_MUSIC_LIST_OK);
        sendBroadcast(intent);
    }

    public ArrayList<SleepMusic> getLoadedList() {
        return loadedList;
    }

    public ArrayList<SleepMusic> getCollectList() {
        return collectList;
    }

    public void downloadMusic(Context context, IDeviceManager deviceManager, SleepMusic sm) {

        // Devices managed by NoxManager or Nox2WManager take noxDownload; all other managers
        // download over HTTP.
        if (deviceManager instanceof NoxManager||deviceManager instanceof Nox2WManager) {
            noxDownload(sm);
        }else{
            httpDownload(context,sm);
        }
    }
    private void noxDownload(SleepMusic sm) {
    }

    private void httpDownload(Context context,final SleepMusic sm) {
        // With no network, a tip is shown and nothing is queued or broadcast.
        if (!NetUtils.isNetworkConnected(context)){
            DialogUtil.showTips(context, R.string.net_failed_try_layter);
            return;
        }

        // An item already in loadingList is skipped silently, so no second task or dialog appears
        // for it.
        if (!loadingList.contains(sm)) {
            // The task is created only in onConfirm, so the item enters loadingList only after the
            // user confirms; cancelling leaves no state behind.
            DialogUtil.showLiuLiangDialogIfNeed(context, new DialogUtil.LiuliangOperation() {
                @Override
                public void onConfirm() {
                    // THREAD_POOL_EXECUTOR lets several downloads run in parallel, instead of
                    // queuing behind the serial default executor of AsyncTask.
                    new DownloadTask(sm).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[]{});
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    class DownloadTask extends AsyncTask<Void, Integer, Void> {
        SleepMusic sm;

        /**
         * The constructor runs on the thread that calls onConfirm, and onPostExecute runs on the
         * main thread, so the add and the remove on loadingList happen outside the worker thread.
         */
        DownloadTask(SleepMusic sm) {
            this.sm = sm;
            loadingList.add(sm);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // A first 0 lets receivers show the download as started before any bytes arrive.
                publishProgress(0);
                NetUtils.downloadFile(sm.fileUrl, null, Constants.MUSIC_DIR, new IProgressListener() {
                    @Override
                    public void onProgressChanged(int newProgress) {

                        LogUtil.log(TAG + " newProgress:" + newProgress);
                        // Any negative value from the listener is collapsed to -1, the same value
                        // the exception path sends, so receivers only have to test for -1 to
                        // detect failure.
                        if (newProgress >= 0) {
                            publishProgress(newProgress);
                        } else {
                            publishProgress(-1);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                publishProgress(-1);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS_CHANGED);
            intent.putExtra("progress", values[0]);
            intent.putExtra("musicId", sm.id);
            sendBroadcast(intent);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Exceptions are caught inside doInBackground, so this runs after both success and
            // failure and frees the item for another download attempt.
            loadingList.remove(sm);
        }
    }


    /**
     * Changes SleepMusic objects in place through saveLoaded. A null list gives a size of 0 and
     * loops zero times, and device types not listed in the switch leave the list untouched.
     */
    public static void refreshMusicStatusIfNeed(short deviceType, ArrayList<SleepMusic> list) {
        switch (deviceType) {
            // only mark music that is actually present on the device as loaded
            case 10:
            case 11:
            case 16:
            case -1:
                int size = list == null ? 0 : list.size();
                for (int i = 0; i < size; i++) {
                    SleepMusic sm = list.get(i);
                    // Here each item is marked only if SleepUtil reports it downloaded for this
                    // device type; items that fail the check keep their current state.
                    if (SleepUtil.isMusicDownload(deviceType, sm)) {
                        sm.saveLoaded();
                    }
                }
                break;

            // mark every music as loaded
            case 2:
            case 12:
            case 23:
                int listSize = list == null ? 0 : list.size();
                for (int i = 0; i < listSize; i++) {
                    SleepMusic sm = list.get(i);
                    sm.saveLoaded();
                }
                break;
        }
    }

public void setMusicFrom(byte musicFrom){this.musicFrom = musicFrom;}

    public int getSelectPosition(){return  selectPosition;}

    public boolean isLoadOver() {
        return isLoadOver;
    }

    public boolean isSleepMusicAidStop() {
        return isSleepMusicAidStop;
    }

    public void setSleepMusicAidStop(boolean sleepMusicAidStop) {
        isSleepMusicAidStop = sleepMusicAidStop;
    }

    public boolean isLoad() {
        return isLoad;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public class LocalBinder extends Binder {
        public DownloadMusicService getService() {
            return DownloadMusicService.this;
        }
    }

    public boolean isMusicPlaying() {
        return isMusicPlaying;
    }

    public void setMusicPlaying(boolean musicPlaying) {
        isMusicPlaying = musicPlaying;
    }

    public boolean isSceneStop() {
        return isSceneStop;
    }

    public void setSceneStop(boolean sceneStop) {
        isSceneStop = sceneStop;
    }

    public boolean isLoadLocalByNetwork() {
        return isLoadLocalByNetwork;
    }

    /**
     * Resets paging for a new album. recordCount goes to 0, selectPosition to 0, the paging list
     * is emptied, and startNum restarts at 0 for the one source value tested here and at 1 for
     * every other source.
     */
    public void changeAlbumId(){
        isLoadOver = false;
        selectPosition = 0;
        recordCount = 0;
        list.clear();
        if (Music.MusicFrom.value2From(musicFrom)== Music.MusicFrom.SLEEPACE_ALBUM){
            startNum = 0;
        }else{
            startNum = 1;
        }
    }

    public void setIsLoadLocalByNetwork(boolean isLoadLocalByNetwork) {
        this.isLoadLocalByNetwork = isLoadLocalByNetwork;
    }
    public void setmCallback(BaseCallback mCallback) {
        this.mCallback = mCallback;
    }
    public int getRecordCount() {
        return recordCount;
    }
    /**
     * Returns true when musicManager is a NoxManager and there is no network, or a Nox2WManager
     * and there is no Wi-Fi. A null musicManager fails both instanceof tests, so the result is
     * false.
     */
    public boolean isShowTips(){
        if (musicManager instanceof NoxManager){
            if (!NetUtils.isNetworkConnected(DownloadMusicService.this)) {//无网络
                return true;
            }
        }
        if (musicManager instanceof Nox2WManager){
            if (!NetUtils.isWifiConnected(DownloadMusicService.this)){
                return  true;
            }
        }
        return false;
    }

    /**
     * True when the paging list is empty, for example right after changeAlbumId clears it.
     */
    public boolean updateUI(){
        return list == null || list.size() == 0;
    }

    @Override
    public String toString() {
        return "DownloadMusicService{" +
                ", isMusicPlaying=" + isMusicPlaying +
                "mBinder=" + mBinder +
                ", musicList=" + musicList +
                ", loadedList=" + loadedList +
                ", collectList=" + collectList +
                ", recommentList=" + recommentList +
                ", albumId=" + albumId +
                ", deviceType=" + deviceType +
                ", recordCount=" + recordCount +
                ", startNum=" + startNum +
                ", pageSize=" + pageSize +
                ", list=" + list +
                ", musicFrom=" + musicFrom +
                ", selectPosition=" + selectPosition +
                ", sceneItem=" + sceneItem +
                ", isLoadOver=" + isLoadOver +
                ", isSleepMusicAidStop=" + isSleepMusicAidStop +
                ", isLoad=" + isLoad +
                ", isFirst=" + isFirst +
                ", musicManager=" + musicManager +
                ", centralManager=" + centralManager +
                ", mCallback=" + mCallback +
                ", isNeedPlay=" + isNeedPlay +
                ", activity=" + activity +
                ", music=" + music +
                ", isSceneStop=" + isSceneStop +
                ", currentPlayMode=" + currentPlayMode +
                ", mHandler=" + mHandler +
                ", isLoadLocalByNetwork=" + isLoadLocalByNetwork +
                '}';
    }
}
