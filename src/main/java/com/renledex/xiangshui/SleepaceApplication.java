/*
 * Keeps app-wide state in a process singleton. onCreate stores the instance, opens the user
 * SharedPreferences, loads the test-mode server settings, records version info, configures the
 * image loader and creates the database helper, so getInstance and mSp are only usable after it
 * runs. Screens read and write the current report user's id and sex and the crash-handler flag
 * here. The open activities are kept as a list in opening order: pushActivity and popActivity
 * maintain it, and finishAllExceptOne and backToActivity take the screens to close under the lock
 * and call finish after releasing it.
 */
package com.renledex.xiangshui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.renledex.xiangshui.common.db.SleepDBHelper;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TestModelUtils;
import com.renledex.xiangshui.utils.UpLoadTimeZoneUtls;
import com.renledex.xiangshui.utils.configs.SleepConfig;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 全局Application：保存全局状态（当前查看报告的用户、窗口信息、打开的界面），
 * 启动时初始化配置、图片加载器和数据库
 */
public class SleepaceApplication extends Application {

    /**
     * Null until onCreate runs; getWindowManager checks for this before using it.
     */
    private static SleepaceApplication instance;
    /**
     * Static so the static getWindowManager can return it; stays null unless setWindowManager is
     * called.
     */
    private static WindowManager windowManager;

    /** 数据库文件名前缀 */
    public final String DBName = "";
    /** 用户配置（账号、密码、用户信息等） */
    public SharedPreferences mSp;

    /**
     * Created in onCreate and recreated on demand by getDBHelper if it is ever null.
     */
    private SleepDBHelper dbHelper;
    /** 打开着的界面，按打开顺序 */
    private final List<Activity> activities = new LinkedList<>();
    /** 当前查看报告的用户id（自己或好友） */
    private int currentUserMemberID = -1;
    /** 当前查看报告的用户性别 */
    private int currentUserSex = -1;
    /** 崩溃日志收集是否启用（配网扫描时关闭） */
    private boolean crashHandlerEnable = true;

    public static SleepaceApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mSp = getSharedPreferences(SleepConfig.CONFIG_USER, Context.MODE_PRIVATE);
        readSharedPreferences();
        GlobalInfo.appVerInfo.curVerCode = SleepUtil.getVerCode(this);
        GlobalInfo.appVerInfo.curVerName = SleepUtil.getVerName(this);
        initImageLoader();
        dbHelper = new SleepDBHelper(this);
    }

    private void initImageLoader() {
        // Runs loads at priority NORM_PRIORITY - 2 (3), keeps one size per image in memory and
        // uses a disk cache with no size limit in the app's own cache directory; LIFO means the
        // most recently requested image loads first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCache(new UnlimitedDiskCache(StorageUtils.getOwnCacheDirectory(this, SleepConfig.CACHE_DIR)))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * 读取测试模式下保存的服务器地址
     */
    public void readSharedPreferences() {
        new TestModelUtils(null).initIp();
    }

    /**
     * Synchronized so two threads calling before the helper exists still create only one.
     */
    public synchronized SleepDBHelper getDBHelper() {
        if (dbHelper == null) {
            dbHelper = new SleepDBHelper(this);
        }
        return dbHelper;
    }

    public int getCurrentUserMemberID() {
        return currentUserMemberID;
    }

    /**
     * The field starts at -1, meaning no user has been chosen yet.
     */
    public void setCurrentUserMemberID(int memberID) {
        this.currentUserMemberID = memberID;
    }

    public int getCurrentUserSex() {
        return currentUserSex;
    }

    public void setCurrentUserSex(int sex) {
        this.currentUserSex = sex;
    }

    public boolean isCrashHandlerEnable() {
        return crashHandlerEnable;
    }

    public void setCrashHandlerEnable(boolean enable) {
        this.crashHandlerEnable = enable;
    }

    /**
     * 时区变化或登录后，把手机时区上传到服务器（未变化时不上传）
     */
    public void checkTimezone() {
        new UpLoadTimeZoneUtls().uploadTimeZone(this);
    }

    /**
     * 上传设备连接的WiFi名称
     */
    public void uploadWifiName(final String ssid, final short deviceType, final String deviceId) {
        // Posts on a new background thread so the caller never blocks on the network; the server's
        // reply is not passed back.
        new Thread() {
            @Override
            public void run() {
                Map<String, Object> args = new HashMap<>();
                args.put("deviceId", deviceId);
                // The short is sent as its decimal text, so type 12 goes out as "12".
                args.put("deviceType", String.valueOf(deviceType));
                args.put("wifiName", ssid);
                NetUtils.post(WebUrlConfig.URL_EDIT_DEVICE_WIFI_NAME, args);
            }
        }.start();
    }

    public void setWindowManager(WindowManager wm) {
        windowManager = wm;
    }

    /**
     * An injected manager wins; otherwise the system service is fetched on every call and not
     * cached, and null is returned if the app has not been created.
     */
    public static WindowManager getWindowManager() {
        if (windowManager == null && instance != null) {
            return (WindowManager) instance.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * @return 屏幕宽、高（像素）
     */
    public static int[] getWindowsWandH(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Fills dm with the default display's pixel size, returned as {width, height}, for example
        // {1080, 1920}.
        wm.getDefaultDisplay().getMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * @return 屏幕密度
     */
    public static float getScale() {
        // Pixels per dp, for example 2.0 when 1dp is drawn as 2px.
        return instance.getResources().getDisplayMetrics().density;
    }

    /**
     * @return 上午、下午在时间滚轮中的值（10000、10001，WheelView 显示为上午、下午的文字）
     */
    public static int[] getAPM() {
        // A new array on every call, so a caller that changes it cannot affect other callers.
        return new int[]{10000, 10001};
    }

    public synchronized void pushActivity(Activity activity) {
        // A repeated push is ignored, so each activity appears at most once and the list end is
        // the newest screen.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    /**
     * 界面关闭时从列表中移除
     */
    public synchronized void popActivity(Activity activity) {
        // Does nothing if the activity is not in the list.
        activities.remove(activity);
    }

    /**
     * 关闭最上面的界面
     */
    public synchronized void popActivity() {
        if (activities.isEmpty()) {
            return;
        }
        // Taken out of the list before finish, and isFinishing stops a screen that is already
        // closing from being finished twice.
        Activity top = activities.remove(activities.size() - 1);
        if (!top.isFinishing()) {
            top.finish();
        }
    }

    /**
     * 关闭所有界面
     */
    public void popAllActivity() {
        finishAllExceptOne(null);
    }

    public void popAllActivityExceptOne(Class<?> cls) {
        finishAllExceptOne(cls);
    }

    /**
     * 关闭除cls外的所有界面，cls为null时全部关闭
     */
    public void finishAllExceptOne(Class<?> cls) {
        // The list is only changed under the lock; finish is called after the lock is released.
        List<Activity> toFinish = new ArrayList<>();
        synchronized (this) {
            for (Activity activity : activities) {
                // Matches the exact runtime class, so every open instance of cls is kept but
                // subclasses are closed.
                if (cls == null || !cls.equals(activity.getClass())) {
                    toFinish.add(activity);
                }
            }
            activities.removeAll(toFinish);
        }
        for (Activity activity : toFinish) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 回到cls界面：关闭它上面的所有界面
     *
     * @return 没有打开的cls界面时返回false
     */
    public boolean backToActivity(Class<?> cls) {
        List<Activity> toFinish = new ArrayList<>();
        synchronized (this) {
            int index = -1;
            // Searches from the top, so the newest instance of cls is the target; for [A, B, A, C]
            // with cls A, index is 2.
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (cls.equals(activities.get(i).getClass())) {
                    index = i;
                    break;
                }
            }
            // If cls is not open, nothing is closed.
            if (index == -1) {
                return false;
            }
            // Removes entries from the end down to index + 1, so toFinish runs top-first; in the
            // example above only C is finished and [A, B, A] remains.
            while (activities.size() > index + 1) {
                toFinish.add(activities.remove(activities.size() - 1));
            }
        }
        for (Activity activity : toFinish) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        return true;
    }
}
