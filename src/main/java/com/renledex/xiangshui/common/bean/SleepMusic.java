/*
 * Describes one sleep sound track and keeps track of which tracks are downloaded to
 * Constants.MUSIC_DIR, each saved as a file named by its id. The downloaded ids are held twice: in
 * the static downedIdList and in a preference string of ids joined by underscores. The static
 * initializer rebuilds both from disk when the class loads. While the static isDowning flag is
 * set, download only adds tracks to waitDownList. isLoaded reads downedIdList and rebuilds it
 * first if it is empty.
 */
package com.renledex.xiangshui.common.bean;

import android.content.Context;
import android.text.TextUtils;

import com.renledex.xiangshui.common.interfs.IProgressListener;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 睡眠音效javabean
 */
public class SleepMusic extends BaseBean {

    public static final byte DEFAULT_VOLUME = 9;
    public static final short DEFAULT_MUSIC_ID = 1;
    public static final short DEFAULT_ALARM_MUSIC_ID = 2;
    /** 下载状态码：链接失败 */
    public final static int DOWNLOAD_HTTP_FAILED = -1;
    /** 下载状态码：下载失败 */
    public final static int DOWNLOAD_FAILED = -2;
    /**
     * Preference key for the downloaded ids, stored as a string such as "1_2_5".
     */
    public static final String SP_DOWNED_MUSIC = "downed_music";
    /** 是否正在下载中 */
    public static boolean isDowning = false;
    /**
     * Tracks queued by download while another is in progress. Membership uses equals, so an
     * identical copy of a track is not queued twice.
     */
    public static List<SleepMusic> waitDownList;// 等待加载的列表
    public long seqId;    //数据库id
    public int crc32;           //校验码
    /**
     * When this is 1, isLoaded reports the track as available without checking downedIdList.
     */
    public int isInit;//是不是初始化的列表，1为初始化
    public int id;         //音效id
    public String name = "";       //名称
    public int size;                //大小
    public String fileUrl = "";    //文件下载链接
    public String imgUrl = "";     //图片链接
    public String musicDescribe = "";  //音乐描述
    public int duration;            //音频总长
    public int loadProgress = 0;  // 下载进度
    public static List<Integer> downedIdList;

    static {
        // downedIdList must exist before any isLoaded call, and initDownIdList is what creates it.
        initDownIdList();
        waitDownList = new ArrayList<>();
    }

    public SleepMusic() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SleepMusic music = (SleepMusic) o;

        // Compares crc32, id, size, duration, name, fileUrl and musicDescribe. seqId, isInit,
        // imgUrl and loadProgress are ignored, so a copy with different progress still matches its
        // entry in waitDownList. name, fileUrl and musicDescribe must be non-null, as their ""
        // defaults are.
        if (crc32 != music.crc32) return false;
        if (id != music.id) return false;
        if (size != music.size) return false;
        if (duration != music.duration) return false;
        if (!name.equals(music.name)) return false;
        if (!fileUrl.equals(music.fileUrl)) return false;
        return musicDescribe.equals(music.musicDescribe);

    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal tracks hash alike.
        int result = crc32;
        result = 31 * result + id;
        result = 31 * result + name.hashCode();
        result = 31 * result + fileUrl.hashCode();
        result = 31 * result + size;
        result = 31 * result + duration;
        result = 31 * result + musicDescribe.hashCode();
        return result;
    }

    /**存储当前音乐到已下载列表中*/
    public void saveLoaded() {
        LogUtil.logE(TAG + "  记录已下载：" + name + "   id:" + id);
        // Appends the id to the stored string: "" becomes "7", and "1_2" becomes "1_2_7". There is
        // no duplicate check, so saving the same id twice records it twice in both places.
        String downed = SPUtils.get(SP_DOWNED_MUSIC, "");
        if (TextUtils.isEmpty(downed)) {
            downed = "" + id;
        } else {
            downed += "_" + id;
        }
        downedIdList.add(id);
        SPUtils.save(SP_DOWNED_MUSIC, downed);
    }

    public static void initDownIdList() {
        downedIdList = new ArrayList<>();
        String downed = SPUtils.get(SP_DOWNED_MUSIC, "");
        // If the folder is missing, no recorded file can exist, so the stored ids are cleared
        // before the folder is created.
        File dir = new File(Constants.MUSIC_DIR);
        if (!dir.exists()) {
            SPUtils.save(SP_DOWNED_MUSIC, "");
            dir.mkdirs();
        }
        // With no stored string, ids come from file names made only of digits, and then 1 and 2
        // are added. Example: one file "5" gives the list [5, 1, 2] and the saved string
        // "1_2_5_1_2".
        if (TextUtils.isEmpty(downed)) {
            String fileNames[] = dir.list();
            if (fileNames != null) {
                Pattern pattern = Pattern.compile("[0-9]*");
                for (String file : fileNames) {
                    if (pattern.matcher(file).matches()) {
                        downedIdList.add(Integer.parseInt(file));
                    }
                }
            }
            downedIdList.add(1);
            downedIdList.add(2);
            downed = "1_2";
            for (int id : downedIdList) {
                downed = downed + "_" + id;
            }
            SPUtils.save(SP_DOWNED_MUSIC, downed);
        } else {
            // With a stored string, only ids whose file still exists are kept, and the string is
            // rebuilt from "1_2". Example: stored "1_2_5" with only file 5 present gives the list
            // [5] and the saved string "1_2_5".
            String[] downIds = downed.split("_");
            downed = "1_2";
            for (String idStr : downIds) {
                if (new File(Constants.MUSIC_DIR + idStr).exists()) {
                    downedIdList.add(Integer.parseInt(idStr));
                    downed += "_" + idStr;
                }
                SPUtils.save(SP_DOWNED_MUSIC, downed);
            }
        }
        LogUtil.logE("SleepMusic 初始化已下载音乐列表：" + downed);
    }

    /**
     * 下载音频，正在下载时加入等待列表
     *
     * @param context
     * @param listener 下载回调
     */
    public synchronized void download(Context context, final ProgressListener listener) {
        LogUtil.logE(TAG + "  正在下载:" + isDowning + "  等待下载：" + name);
        // If another download is running, this track is queued unless an equal one is already
        // waiting, and the listener is not called.
        if (isDowning) {
            if (!waitDownList.contains(this)) {
                waitDownList.add(this);
            }
        } else {
            isDowning = true;
            try {
                // The file is saved under MUSIC_DIR with the id as its name, and each progress
                // value is passed on together with this track. download itself never calls
                // saveLoaded.
                NetUtils.downloadFile(fileUrl, "" + id, Constants.MUSIC_DIR, new IProgressListener() {
                    @Override
                    public void onProgressChanged(int progress) {
                        listener.onProgress(SleepMusic.this, progress);
                    }
                });
            } catch (IOException e) {
                // On an IOException, the listener gets DOWNLOAD_FAILED (-2) as the progress value
                // and the partial file is deleted.
                listener.onProgress(SleepMusic.this, DOWNLOAD_FAILED);
                LogUtil.logE(TAG + "  下载失败，删除音乐文件：" + SleepMusic.this.toString());
                deleteMusicFile();
                e.printStackTrace();
            }
            // Cleared after success and after an IOException, so the next call can start a
            // transfer.
            isDowning = false;
        }
    }

    public void deleteMusicFile() {
        // Same path that download writes to. The boolean returned by delete is not checked.
        new File(Constants.MUSIC_DIR + id).delete();
    }

    /**检查音乐是否已经下载*/
    public boolean isLoaded() {
        // An empty list is rebuilt from preferences and disk first. A track with isInit 1 counts
        // as loaded whatever the list holds.
        if (downedIdList.size() == 0) {
            initDownIdList();
        }
        if (isInit == 1) {
            return true;
        }
        return (downedIdList.contains(id));
    }

    /**
     * Same lookup by raw id, but with no isInit check.
     */
    public static boolean isLoaded(int id) {
        if (downedIdList.size() == 0) {
            initDownIdList();
        }
        return (downedIdList.contains(id));
    }

    @Override
    public String toString() {
        // Calls isLoaded, so printing a track can trigger a rebuild of the downloaded list.
        return "SleepMusic{" +
                "seqId=" + seqId +
                ", crc32=" + crc32 +
                ", isInit=" + isInit +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", size=" + size +
                ", duration=" + duration +
                ", isLoad=" + isLoaded() +
                ", loadProgress=" + loadProgress +
                '}';
    }

    /**检查音乐是否在下载等待列表内*/
    public boolean isWaiting4Load() {
        // Uses equals, so any copy with the same seven compared fields counts as waiting.
        return waitDownList.contains(this);
    }

    public static void clearDownloadList() {
        // Clears only memory and the preference string; files on disk stay. The next isLoaded sees
        // an empty list and rebuilds it from those files.
        downedIdList.clear();
        SPUtils.save(SP_DOWNED_MUSIC, "");
    }

    /** 下载加载中进度监听 */
    public interface ProgressListener {
        /**
         * progress is either a value forwarded from the download callback or DOWNLOAD_FAILED.
         */
        void onProgress(SleepMusic sleepMusic, int progress);
    }
}
