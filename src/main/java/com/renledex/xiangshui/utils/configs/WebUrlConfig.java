/*
 * Keeps the server addresses the app talks to in writable static fields and its request paths in
 * constants. Field initialisers run once, top to bottom, at class load, so SERVER_HOST, HTML5_WEB,
 * SOCKET_ADRESS, SERVER_DISCOVERY_HOST and URL_PHOTO_LITE copy the values their sources had then.
 * A later write to a source reaches them only through another assignment. initEnvironment is that
 * assignment for the current host set, and it must run after any change to the China fields for
 * the change to take effect. The paths are all relative, beginning with /pro, /h5 or /file, so
 * each needs a host in front before it can be requested.
 */
package com.renledex.xiangshui.utils.configs;

import com.renledex.xiangshui.utils.Constants;

/**
 * 服务器地址与接口路径。
 * <p>
 * 地址是设置：默认指向本机（接口与 H5 页面 http://127.0.0.1:8080，Socket 服务器 127.0.0.1:8090），
 * 启动页（SplashActivity）从偏好设置 api_infos、h5_infos、socket_infos、port_infos、report_infos 读回，
 * 服务器切换页（ServiceHostChangeActivity）和测试模式（TestModelUtils）可修改，initEnvironment 按环境选用。
 * <p>
 * 接口路径（URL_* 等）是相对路径，NetUtils 请求时在前面加上当时的 SERVER_HOST，所以地址改变后不必重新拼接；
 * 方案：接口 /pro/{模块}/{资源}/{动作}，H5 页面 /h5/...，静态文件 /file/...。
 * 以 SERVER_DISCOVERY_HOST 开头的请求（音乐专辑）由调用处拼接完整地址。
 */
public class WebUrlConfig {

    /** 默认接口地址（本机） */
    private static final String DEFAULT_API_HOST = "http://127.0.0.1:8080";
    /** 默认 Socket 服务器地址（本机） */
    private static final String DEFAULT_SOCKET_HOST = "127.0.0.1";

    /** 国内环境：接口地址 */
    public static String SERVER_HOST_CHINA = DEFAULT_API_HOST;
    /** 国内环境：H5 页面地址 */
    public static String HTIM5_WEB_CHINA = DEFAULT_API_HOST;
    /** 国内环境：Socket 服务器地址 */
    public static String SOCKETADDRESS_CHINA = DEFAULT_SOCKET_HOST;

    /** 海外环境：接口、H5 页面、Socket 服务器地址 */
    private static final String SERVER_HOST_OVERSEA = DEFAULT_API_HOST;
    /**
     * The overseas fields are private finals equal to the default host, unlike the public China
     * fields, so the overseas branch of initEnvironment always restores the built-in defaults.
     */
    private static final String HTML5_WEB_OVERSEA = DEFAULT_API_HOST;
    private static final String SOCKETADDRESS_OVERSEA = DEFAULT_SOCKET_HOST;

    /** 当前使用的接口地址 */
    public static String SERVER_HOST = SERVER_HOST_CHINA;
    /** 当前使用的 H5 页面地址 */
    public static String HTML5_WEB = HTIM5_WEB_CHINA;
    /** 当前使用的 Socket 服务器地址 */
    public static String SOCKET_ADRESS = SOCKETADDRESS_CHINA;
    /** Socket 服务器端口 */
    public static int SOCKET_PORT = 8090;
    /** 发现页（音乐专辑）接口地址 */
    public static String SERVER_DISCOVERY_HOST = SERVER_HOST_CHINA;
    /** 报告 H5 页面的根地址，后接 daily/index.html 等 */
    public static String REPORT_BASE_URL = DEFAULT_API_HOST + "/report/";
    /** 灯光音效教程地址（设置到 Nox 设备上） */
    public static String SOUNDLIGHT_HOST = DEFAULT_API_HOST + "/h5/soundlight/";

    /** 操作日志（TraceLog）上传地址：国内环境与其它环境 */
    public static String TRACE_LOG_URL_CHINA = DEFAULT_API_HOST + "/log-service/z1/log-op.do";
    /**
     * Both trace log URLs start out identical, and initEnvironment touches neither; only a direct
     * assignment moves them to another host.
     */
    public static String TRACE_LOG_URL = DEFAULT_API_HOST + "/log-service/z1/log-op.do";

    /** 头像等图片的地址前缀（服务器返回相对路径时拼在前面），随 SERVER_HOST 改变 */
    public static String URL_PHOTO_LITE = SERVER_HOST + "/file/photo/";

    /**
     * 选用环境：海外环境（Constants.OVER_SEA_SERVER_ENVIRONMENT）用海外地址，其它环境用国内地址
     */
    public static void initEnvironment(int environment) {
        // Any other value, including one that matches no environment constant, takes the China
        // branch.
        if (environment == Constants.OVER_SEA_SERVER_ENVIRONMENT) {
            // Both branches replace all three current hosts together, so after this call they come
            // from the same environment.
            SERVER_HOST = SERVER_HOST_OVERSEA;
            HTML5_WEB = HTML5_WEB_OVERSEA;
            SOCKET_ADRESS = SOCKETADDRESS_OVERSEA;
        } else {
            // The China fields are read at call time, so a host assigned to SERVER_HOST_CHINA
            // earlier is the one SERVER_HOST gets here.
            SERVER_HOST = SERVER_HOST_CHINA;
            HTML5_WEB = HTIM5_WEB_CHINA;
            SOCKET_ADRESS = SOCKETADDRESS_CHINA;
        }
        // This is rebuilt here because its initialiser read SERVER_HOST only once; a host H gives
        // H/file/photo/. SERVER_DISCOVERY_HOST, REPORT_BASE_URL, SOUNDLIGHT_HOST and the trace log
        // URLs are not rebuilt and keep their earlier values.
        URL_PHOTO_LITE = SERVER_HOST + "/file/photo/";
    }

    /* ---------------- 账号与用户 ---------------- */
    public static final String URL_LOGIN = "/pro/account/login";
    /**
     * Account paths share the /pro/account prefix; third-party login and binding add a /third
     * segment before the action.
     */
    public static final String URL_THIRD_PART_LOGIN = "/pro/account/third/login";
    public static final String URL_RESET_PWD = "/pro/account/password/reset";
    public static final String URL_ACCOUNT_EXIST = "/pro/account/exist";
    public static final String URL_ACCOUNT_BIND_STEP1 = "/pro/account/bind/step1";
    public static final String URL_ACCOUNT_BIND_STEP2 = "/pro/account/bind/step2";
    public static final String URL_ACCOUNT_UNBIND = "/pro/account/unbind";
    public static final String URL_ACCOUNT_THIRD_BIND = "/pro/account/third/bind";
    public static final String URL_ACCOUNT_THIRD_UNBIND = "/pro/account/third/unbind";
    public static final String URL_EDIT_USERINFO = "/pro/account/user/edit";
    public static final String URL_EDIT_USER_INFOS = "/pro/account/user/ext/info";
    public static final String URL_EDIT_USER_EXT_INFO = "/pro/account/user/ext/edit";
    public static final String URL_UPLOAD_IMAGE = "/pro/account/avatar/upload";
    public static final String URL_COUNTRY_CODE = "/pro/account/country/info";
    public static final String URL_UPDATE_COUNTRY_CODE = "/pro/account/country/update";

    /* ---------------- 好友 ---------------- */
    public static final String URL_FRIEND_LIST = "/pro/friend/list";
    /**
     * Friend paths use the /pro/friend module; following and cancelling a follow are separate
     * actions under /attention.
     */
    public static final String URL_SEARCH_USER = "/pro/friend/search";
    public static final String URL_ATTENTION_USER = "/pro/friend/attention/add";
    public static final String URL_CANCEL_ATTENTION = "/pro/friend/attention/cancel";
    public static final String URL_EDIT_REMARKNAME = "/pro/friend/remarkname/edit";
    public static final String URL_CONFIG_FLOW_APP = "/pro/friend/flow/config";

    /* ---------------- 设备 ---------------- */
    public static final String URL_DEVICE_LIST = "/pro/account/device/list";
    /**
     * Device binding and listing sit under the account module, /pro/account/device, while the
     * firmware version paths below use /pro/device.
     */
    public static final String URL_SELECT_DEVICE_LIST = "/pro/account/device/select/list";
    public static final String URL_BIND_DEVICE = "/pro/account/device/bind";
    public static final String URL_UNBIND_DEVICE = "/pro/account/device/unbind";
    public static final String URL_GET_DEVICE_BIND_INFO = "/pro/account/device/bind/info";
    public static final String URL_UPDATE_DEVICE_INFO = "/pro/account/device/update";
    public static final String URL_EDIT_DEVICE_WIFI_NAME = "/pro/account/device/wifiname/edit";
    public static final String URL_CONFIG_BEFORE_BIND = "/pro/account/device/config/before/bind";
    public static final String URL_CONFIG_FAIL_AFTER_BIND = "/pro/account/device/config/fail/after/bind";
    public static final String URL_GET_DEVICE_NEW_VERSION = "/pro/device/version/newest";
    public static final String URL_UPLOAD_VERSION = "/pro/device/version/upload";
    /**
     * The app version check is under /pro/other, not under a device prefix.
     */
    public static final String URL_CHECK_UPDATE = "/pro/other/version/check";

    /* ---------------- 场景与设备配置 ---------------- */
    public static final String URL_GET_DEVICE_CONFIG_INFO = "/pro/config/device/info";
    /**
     * Scene, alarm, night light and aromatherapy settings all sit under /pro/config; the alarm and
     * aroma timer paths each come with add, update and delete actions.
     */
    public static final String URL_SCENE_INFO = "/pro/config/scene/info";
    public static final String URL_SCENE_UPDATE = "/pro/config/scene/update";
    public static final String URL_SCENE_ALARM_ADD = "/pro/config/scene/alarm/add";
    public static final String URL_SCENE_ALARM_UPDATE = "/pro/config/scene/alarm/update";
    public static final String URL_SCENE_ALARM_DEL = "/pro/config/scene/alarm/delete";
    public static final String URL_SCENE_CONFIG_MILKY = "/pro/config/scene/milky/update";
    public static final String URL_SCENE_SOCKET_MULTI = "/pro/config/scene/socket/multi";
    public static final String URL_SOCKET_SCENE_NAME = "/pro/config/scene/socket/name";
    public static final String URL_SET_AUTO_START_CONFIG = "/pro/config/autostart/update";
    public static final String URL_SET_SLEEP_REMIND_CONFIG = "/pro/config/sleepremind/update";
    public static final String URL_GET_SLEEP_CONFIG = "/pro/config/sleep/info";
    public static final String URL_SMALL_NIGHT_LIGHT_GET = "/pro/config/nightlight/info";
    public static final String URL_SMALL_NIGHT_LIGHT_UPDATA = "/pro/config/nightlight/update";
    public static final String URL_AROMA_TIMER_ADD = "/pro/config/aroma/timer/add";
    public static final String URL_AROMA_TIMER_UPDATE = "/pro/config/aroma/timer/update";
    public static final String URL_AROMA_DELETE = "/pro/config/aroma/timer/delete";
    public static final String URL_AROMA_TIMER_OPEN_LIST = "/pro/config/aroma/timer/list";
    /**
     * This path follows the /pro/config pattern rather than the /h5 one, whatever its name says.
     */
    public static final String URL_AROMA_SUPPLIER_H5 = "/pro/config/aroma/supplier";
    public static final String URL_COMPOSITE = "/pro/config/composite/info";

    /* ---------------- 音乐 ---------------- */
    public static final String URL_MUSIC_LIST = "/pro/music/list";
    /**
     * Album lists come in two paths that differ only by the suffix list or list2.
     */
    public static final String URL_SCENE_MUSIC_ALBUM = "/pro/music/album/list";
    public static final String URL_SLEEP_THEME_ALBUM_LIST2 = "/pro/music/album/list2";
    public static final String URL_SLEEP_THEME_UPDATE_LOCAL_MUSIC = "/pro/music/local/update";
    public static final String URL_SLEEP_THEME_UPDATE_SELECTED_ALBUM = "/pro/music/album/selected/update";

    /* ---------------- 睡眠数据与报告 ---------------- */
    public static final String URL_UPLOAD_HISTORY = "/pro/data/history/upload";
    /**
     * Some constants here drop the URL_ prefix, yet they are relative /pro paths like the rest.
     */
    public static final String DOWNLOAD_HISTORYCOUNT = "/pro/data/history/count";
    public static final String URL_GET_LAST_SUMMERY = "/pro/data/summary/last";
    public static final String DOWNLOAD_ADVICECOMMENT = "/pro/data/advice/comment";
    public static final String UPLOAD_Remark_URL = "/pro/data/remark/upload";
    public static final String DOWNLOAD_Remark_URL = "/pro/data/remark/download";
    public static final String URL_DATA_SHARE = "/pro/data/share";

    /* ---------------- 消息与其它 ---------------- */
    public static final String URL_GET_MESSAGE_LIST = "/pro/message/list";
    public static final String URL_FEEDBACK = "/pro/other/feedback";
    public static final String URL_ACTIVITY_TXT_INFOS = "/pro/other/text/info";
    public static final String URL_DESCRIPTION = "/pro/other/description";
    public static final String URL_GET_USER_AD = "/pro/other/ad";
    /**
     * SCENE_BANNER is named without URL_ but is the same kind of relative /pro path.
     */
    public static final String SCENE_BANNER = "/pro/other/banner";
    public static final String URL_STATISTICS_LOG = "/pro/other/statistics/log";

    /* ---------------- H5 页面（在 H5 地址之后）与静态文件（在接口地址之后） ---------------- */
    public static final String URL_USER_LICENCE = "/h5/licence/index.html";
    public static final String URL_DATA_EXCEPTION = "/h5/data/exception.html";
    public static final String GUIDE_VIDEO_H5 = "/h5/guide/video.html";
    /**
     * The share image shares the /file root with URL_PHOTO_LITE, which puts /file/photo/ after
     * SERVER_HOST.
     */
    public static final String URL_SHARE_IMG = "/file/share/report.png";
}
