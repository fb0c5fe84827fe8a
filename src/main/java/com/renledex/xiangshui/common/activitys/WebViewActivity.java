/*
 * Shows one web page in a WebView and manages its loading, failure and navigation. The launching
 * Intent supplies a URL and options; initData adds query parameters for the app's own hosts, and
 * setWebView adds a host prefix, configures the view, and then loads the page or hands the URL to
 * an installed third-party app. webViewClient shows a loading dialog and arms a 20-second timeout
 * for each page, and failures reach a retry view through the shared Handler. The nested Js2Android
 * object lets page scripts open friend reports, share articles, pause device music and close the
 * screen, passing view changes back through that Handler. The bound service, network receiver,
 * file-chooser callback and duration statistics follow the activity lifecycle: the receiver is
 * registered on resume and removed on pause, and statistics are sent on pause and destroy.
 */
package com.renledex.xiangshui.common.activitys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.db.SleepDataRemarkDao;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.common.server.NetWorkConnectService;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.mine.activitys.FriendAddActivity;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.reports.activitys.FriendReportActivity;
import com.renledex.xiangshui.scenes.activitys.RawDataActivity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.activities.RegisterActivity;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.ImageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.ReWebViewClient;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * WebViewActivity
 * 功能 可以显示网络网页
 */
public class WebViewActivity extends BaseActivity implements ReWebViewClient.OpenFileChooserCallBack {
    private TextView tv_title_webview;
    private ImageView iv_left_webview;
    private WebView webView;
    /**
     * When false, the title bar is hidden whenever a page is showing; the error and no-network
     * states show it regardless of this flag.
     */
    private boolean mShowHead = false;
    /**
     * When true, setWebView prefixes WebUrlConfig.HTML5_WEB to mUrl. It defaults to true from the
     * Intent, but discribeBoolean forces it off.
     */
    private boolean mNeedHost;
    private LinearLayout webui_title_bar;
    /**
     * Retry layout shown in place of webView when offline or after a load error; its retry button
     * is handled in onClick.
     */
    private RelativeLayout mWebFialed;
    private boolean mNeedJoinParams; // true:需要把参数添加进Url，false:不用

    /**
     * Working URL: the raw Intent value, extended with query parameters in initData and with host
     * and device in setWebView. Later reloads and the retry button use this final form.
     */
    private String mUrl;
    private String mTitle;
    private String category;
    private String extraParams;
    private String articleId;//文章id
    private String device;
    private boolean discribeBoolean;
    /**
     * -1 when the extra is absent; it is passed unchanged to the course statistics.
     */
    private int linkType;
    /**
     * When non-empty, this must be numeric, because statisticsCourse parses it with
     * Integer.valueOf on every pause.
     */
    private String tutorialId;
    /**
     * contentStatus 为4时，尝试通过第三方APP打开链接
     */
    private int contentStatus;
    /**
     * Handler message codes. LOAD_ERROR and NO_NET_WORK swap the page for the retry view,
     * NET_CONNECT swaps back and reloads, and MSG_DISMISS_DIALOG only hides the loading dialog.
     */
    private static final int LOAD_ERROR = 1002;
    private static final int NET_CONNECT = 1000;
    private static final int NO_NET_WORK = 999;
    /**
     * 20 000 ms after each onPageStarted, mHideLoadingDialogRunnable decides whether the load
     * counts as failed.
     */
    private static final int LOADING_TIME_OUT = 20 * 1000;
    private static final int MSG_DISMISS_DIALOG = 0x1003;
    /**
     * Host prefixes that needJoinParams checks, together with two WebUrlConfig values. The
     * official site is compared by case-insensitive equality and the others by substring.
     */
    private static final String SLEEPACE_OVER_SEAS_WEBSITE = "http://webapi2.sleepace.net";
    private static final String SLEEPACE_OFFICIAL_WEBSITE = "http://m.sleepace.com";
    private static final String SLEEPACE_CHINA_WEBSITE = "http://apph5.sleepace.net";
    private static final String SLEEPACE_OVER_SEAS_WEBSITES = "https://webapi2.sleepace.net";
    private static final String SLEEPACE_CHINA_WEBSITES = "https://apph5.sleepace.net";
    private static final int MSG_WHAT_TO_FRIEND_REOPRT = 12345;
    private static final int MSG_WHAT_SHOW_LOADING = 12346;

    public static final String EXTRA_URL_OUTSIDE = "extra_outside_url";
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_CATEGORY = "extra_category";
    public static final String EXTRA_PARAMS = "extra_params";
    public static final String EXTRA_DEVICE = "extra_device";
    public static final String EXTRA_DESCRIBE_URL = "extra_describe_url";
    public static final String EXTRA_LINK_TYPE = "extra_link_type";
    public static final String EXTRA_TUTORIAL_ID = "extra_tutorial_id";
    public static final String EXTRA_ARTICLE_ID = "extra_article_id";
    public static final String EXTRA_SHOW_HEAD = "extra_show";
    public static final String EXTRA_NEED_HOST = "extra_need_host";
    public static final String EXTRA_CONTENTSTATUS = "extra_contentStatus";
    public static final String NET_CONNECTED = "NETWORKCONNECTED";
    /**
     * Values for contentStatus. Only MSG_STATE_H5 changes behaviour here: it sends the URL to
     * openPlat instead of straight to the WebView.
     */
    public static final int MSG_STATE_HEAD_H5 = 6;
    public static final int MSG_STATE_H5 = 4;
    public static final int MSG_STATE_APP = 5;
    public static final int MSG_STATE_NONE = 1;
    public static final int MSG_STATE_TXT = 2;
    public static final int MSG_STATE_HTTP = 3;
    /**
     * -1 marks contentStatus as not supplied; it is also passed as a fixed argument to both
     * statistics calls.
     */
    public static final int MSG_STATUS_DEFAILT = -1;
    private Js2Android js;  //js通信类
    /**
     * Pending file-chooser callback from ReWebViewClient. It is set in openFileChooserCallBack and
     * answered in onActivityResult or ReOnCancelListener.
     */
    private ValueCallback<Uri> mUploadMsg;
    private static final int REQUEST_CODE_PICK_IMAGE = 0;// 来自相册
    private static final int REQUEST_CODE_IMAGE_CAPTURE = 1;// 来自相机
    /**
     * Intent of the last gallery or camera launch; ImageUtil.retrievePath reads it together with
     * the result Intent to find the image file.
     */
    private Intent mSourceIntent;// 获取图片的意图
    private NetWorkConnectServiceConnection conn;
    /**
     * Both the formatted start time and the epoch milliseconds are captured at the end of
     * initData, and both statistics methods measure duration from tempCurrentMillis.
     */
    private String tempStartTime;
    private long tempCurrentMillis;
    /**
     * 上层传过来的第三方跳转URL
     */
    private String mThirdAppUrl;

    /**
     * 是否已经弹出过SSL错误提示框
     */
    private boolean hasShowedSSlDialog;
    /**
     * Created lazily by showLoading and reused for every later message.
     */
    private LoadingDialog mLoadingDialog;
    private CentralManager mCentralManager;
    /**
     * 睡眠仪播放的音频对象
     */
    private Music music;

    /**
     * The call order matters. initData must run before initView, which reads mShowHead and mTitle,
     * and initView must run before setWebView, which uses webView, the title bar and the retry
     * view. The receiver object is only created here; onResume registers it.
     */
    @Override
    public void init(Bundle bundle) {
        showLoading(R.string.waiting);
        initData();
        setContentView(R.layout.activity_webview);
        SleepUtil.setStatus(this);
        initView();
        initService();
        setWebView();
        netConnectReceiver = new NetConnectReceiver();
    }

    /**
     * Reads every Intent extra into fields and builds the parameter part of mUrl. The host prefix
     * and device are added later in setWebView.
     */
    @SuppressWarnings("unchecked")
    private void initData() {
        Intent intent = getIntent();
        mUrl = intent.getStringExtra(EXTRA_URL);
        mThirdAppUrl = mUrl;
        if (TextUtils.isEmpty(mUrl)) {
            // With an empty URL, every later field keeps its default: mNeedHost stays false,
            // contentStatus 0 and mCentralManager null. LOAD_ERROR is queued with zero delay, so
            // it is delivered on a later pass of the main looper after the views it changes exist.
            hideLoading();
            LogUtil.eThrowable(TAG, "loadError=======111111111111111111");
            handler.sendEmptyMessageDelayed(LOAD_ERROR, 0);
            return;
        }
        // Decided on the raw Intent URL, before any host prefix is added in setWebView.
        mNeedJoinParams = needJoinParams(mUrl);
        mTitle = intent.getStringExtra(EXTRA_TITLE);
        category = intent.getStringExtra(EXTRA_CATEGORY);
        extraParams = intent.getStringExtra(EXTRA_PARAMS);
        device = intent.getStringExtra(EXTRA_DEVICE);
        discribeBoolean = intent.getBooleanExtra(EXTRA_DESCRIBE_URL, false);
        linkType = intent.getIntExtra(EXTRA_LINK_TYPE, -1);
        tutorialId = intent.getStringExtra(EXTRA_TUTORIAL_ID);
        articleId = intent.getStringExtra(EXTRA_ARTICLE_ID);
        contentStatus = intent.getIntExtra(EXTRA_CONTENTSTATUS, MSG_STATUS_DEFAILT);
        // getIntExtra returns -1 both when the key is absent and when it holds -1. The fallback
        // reads the raw extra: a present non-null value is cast to int, an absent key gives 0, and
        // with no extras at all contentStatus stays -1.
        if (contentStatus == -1) {
            Bundle bag = intent.getExtras();
            if (bag != null) {
                if (bag.get(EXTRA_CONTENTSTATUS) != null) {
                    contentStatus = (int) bag.get(EXTRA_CONTENTSTATUS);
                } else {
                    contentStatus = 0;
                }
            }
        }
        LogUtil.e(TAG, "------initData--------mUrl:  " + mUrl+"mNeedJoinParams:"+mNeedJoinParams);
        LogUtil.e(TAG, "------initData--------mTitle:  " + mTitle);
        LogUtil.e(TAG, "------initData--------category:  " + category);
        LogUtil.e(TAG, "------initData--------extraParams:  " + extraParams);
        LogUtil.e(TAG, "------initData--------device:  " + device);
        LogUtil.e(TAG, "------initData--------discribeBoolean:  " + discribeBoolean);
        LogUtil.e(TAG, "------linkType-----:" + linkType + "--------tutorialId-------:" + tutorialId);
        LogUtil.e(TAG, "-----articleId----:" + articleId);

        //原来的URL有？直接加& 没有？，加？和&
        if (mUrl != null && !mUrl.contains("?") && mNeedJoinParams) {
            mUrl += "?";
        }
        if (mNeedJoinParams) {
            // timezone is TimeUtill.getTimeZone() times 3600, truncated to int, so 8 gives 28800
            // and 5.5 gives 19800. Only the part of NetUtils.SESSION_ID before the first ';' is
            // appended. extraParams is appended verbatim, so it needs its own leading '&'.
            mUrl += "&timezone=" + (int) (TimeUtill.getTimeZone() * 60 * 60) + "&" + NetUtils.SESSION_ID.split(";")[0] + "&userId=" + GlobalInfo.user.getUserId() + "&plat=android&lang=" + SleepUtil.getLanguage() + "&channelId=10900" + "&channelName=" + getString(Constants.CHANNELNAME);
            if (category != null) {
                mUrl += "&category=" + category;
            }
            if (extraParams != null) {
                mUrl += extraParams;
            }
        }

        mFrom = intent.getStringExtra("extra_from");
        mShowHead = intent.getBooleanExtra(EXTRA_SHOW_HEAD, false);
        // Defaults to true, so callers that pass a complete URL must send false unless
        // discribeBoolean is set.
        mNeedHost = intent.getBooleanExtra(EXTRA_NEED_HOST, true);
        if (discribeBoolean) {
            mNeedHost = false;
        }

        LogUtil.e(TAG, "------initData--------mFrom:  " + mFrom);
        LogUtil.e(TAG, "------initData--------mShowHead:  " + mShowHead);
        LogUtil.e(TAG, "------initData--------mNeedHost:  " + mNeedHost);
        // The CentralManager and its current sleep-aid album music are captured here;
        // Js2Android.playVideo later pauses this same Music object.
        mCentralManager = SceneUtils.getCenteralManager(mContext, 100);
        music = mCentralManager.getCurSleepAidAlbumMusic();
        // These are not reset on resume, so each pause reports time since the activity opened. For
        // example, pausing at 30 s and again at 90 s reports 30 and then 90.
        tempStartTime = StringUtil.DATE_FORMAT.format(new Date());
        tempCurrentMillis = System.currentTimeMillis();

    }

    /**
     * 只有特定的URL才需要在后面添加参数
     *
     * @param url
     * @return
     */
    private static boolean needJoinParams(String url) {
        // Returns false for an empty URL or an empty configured prefix, so an unset WebUrlConfig
        // value turns parameter joining off for every URL.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(WebUrlConfig.HTIM5_WEB_CHINA) || TextUtils.isEmpty(WebUrlConfig.GUIDE_VIDEO_H5) || TextUtils.isEmpty(SLEEPACE_OFFICIAL_WEBSITE)) {
            return false;
        }
        LogUtil.eThrowable("Sleepace3.0", "needJoinParams=============== url:" + url + "============" + url.contains(WebUrlConfig.HTIM5_WEB_CHINA));
        // Any substring match on the configured or constant hosts, or exact equality with the
        // official site, selects joining.
        return url.contains(WebUrlConfig.HTIM5_WEB_CHINA) || url.contains(WebUrlConfig.GUIDE_VIDEO_H5)
                || url.equalsIgnoreCase(SLEEPACE_OFFICIAL_WEBSITE) || url.contains(SLEEPACE_OVER_SEAS_WEBSITE)
                || url.contains(SLEEPACE_OVER_SEAS_WEBSITES) || url
                .contains(SLEEPACE_CHINA_WEBSITE) || url.contains(SLEEPACE_CHINA_WEBSITES);
    }

    /**
     * Called from init, from the retry button and from the legacy onReceivedError. Everything here
     * must therefore tolerate repeated calls: settings are reapplied, and the mUrlPrepared guard
     * below keeps the URL from being changed twice.
     */
    private void setWebView() {
        // Sets the visibility of webView, the title bar and the retry view from the current
        // network state; the load below still runs while offline.
        checkNet();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//JavaScript支持
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(false);//不使用内置缩放控件
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);  //允许http和https混合使用，5.0之前默认允许，5.0之后需要动态设置
        }
        // A new Js2Android is registered on each call under the same interface name. Page scripts
        // can reach only its @JavascriptInterface methods.
        js = new Js2Android();  //js通信桥梁
        webView.addJavascriptInterface(js, "sleepace");
        webView.setBackgroundColor(0);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebChromeClient(new WebChromeClient());
        // Makes sure ImageUtil's image directory exists before the file chooser's camera option
        // needs it.
        fixDirPath();

        // Without this guard, a retry would turn 'a.html' into HTML5_WEB + HTML5_WEB + 'a.html'.
        // device is appended with '&', so the URL is expected to already have a query.
        if (!mUrlPrepared) {
            mUrlPrepared = true;
            if (mNeedHost) {
                mUrl = WebUrlConfig.HTML5_WEB + mUrl;
            }
            if (device != null) {
                mUrl += "&device=" + device;
            }
        }
        LogUtil.logE("WebView加载Url:" + mUrl);
        LogUtil.d("WebView加载Url:" + mUrl + "      contentStatus==" + contentStatus);
        loadWebView(mUrl);
    }

    private void checkNet() {
        // 如果没有网络，则显示刷新视图
        if (!NetUtils.isNetworkConnected(mContext)) {
            webView.setVisibility(View.GONE);
            webui_title_bar.setVisibility(View.VISIBLE);
            mWebFialed.setVisibility(View.VISIBLE);
        } else {
//          默认隐藏，当需要显示时，再显示
            if (!mShowHead) {
                webui_title_bar.setVisibility(View.GONE);
            }
            mWebFialed.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parameter hides the field. With contentStatus 4, openPlat gets the untouched Intent URL
     * (mThirdAppUrl) rather than the decorated one; every other status loads the decorated URL
     * directly.
     */
    private void loadWebView(String mUrl) {
        if (mUrl == null) {
            return;
        }
        String pacageName = getPacageName(mUrl);
        if (contentStatus == MSG_STATE_H5) {
            //尝试通过第三方APP打开
            openPlat(pacageName, mThirdAppUrl);
        } else {
            webView.loadUrl(mUrl);
        }
    }

    /**
     * Maps substring markers in the URL to one of three fixed package names, checked in order so
     * the first match wins. No match gives an empty string, which checkPackage treats as not
     * installed.
     */
    private String getPacageName(String url) {
        String packageName = "";
        if (url.contains(".jd")) {
            //京东"
            packageName = "com.jingdong.app.mall";
        } else if (url.contains("taobao")) {
            //淘宝"
            packageName = "com.taobao.taobao";
        } else if (url.contains("tmall")) {
            //天猫"
            packageName = "com.tmall.wireless";
        }
        return packageName;
    }

    /**
     * Logs each installed package name through LogUtil, between separator lines.
     */
    private void getAllPackageInfo() {
        // 扫描获取手机中的应用，也就是相当于卸载应用的时系统弹出的应用列表
        PackageManager pManager = getPackageManager();
        //存放所有手机中安装APP信息的集合
        List<String> mApplist = new ArrayList<String>();
        List<PackageInfo> packinfos = pManager.getInstalledPackages(0);
        for (int i = 0; i < packinfos.size(); i++) {
            LogUtil.d("-----------------------------------");
            PackageInfo pinfo = packinfos.get(i);
            LogUtil.d("packageName=====" + pinfo.packageName);
            LogUtil.d("" + pinfo.packageName);
            LogUtil.d("-----------------------------------\n");
        }
    }

    /**
     * When the mapped app is installed, builds an app-specific VIEW intent and starts it only if
     * resolveActivity finds a handler. It then still loads the URL in the WebView. When the app is
     * not installed, only the WebView load happens.
     */
    public void openPlat(String pacageName, String url) {
        //检查手机上有没有安装对应的APP
        boolean checkPackage = checkPackage(pacageName);
        if (checkPackage) {
            if (pacageName.equals("com.jingdong.app.mall")) {
                // The first app gets a deep link whose params value is this fixed prefix, then the
                // original URL, then a closing quote and brace.
                String params = "{\"category\":\"jump\",\"des\":\"m\",\"sourceValue\":\"sourceValue_gtDQ\",\"sourceType\":\"sourceType_gtDQ\",\"url\":\"";
                Uri uri = Uri.parse("openApp.jdMobile://virtual?params=" + params + url + "\"}");
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            } else if (pacageName.equals("com.taobao.taobao")) {
                Intent intent;
                if (url.contains("shop")) {
                    intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    LogUtil.logTemp("打开淘宝店铺====链接=======Url=======" + url);
                    String shopNumber = url.split(":")[1].split("\\.")[0].split("p")[1];
                    String shopUrl = "taobao://shop.m.taobao.com/shop/shop_index.htm?shop_id=" + shopNumber;
                    LogUtil.logTemp("打开淘宝店铺====链接=======newUrl=======" + shopUrl);
                    intent.setData(Uri.parse(shopUrl));
                } else if (url.contains("search")) {
                    // Search and detail links reuse the app's launch intent but point it with
                    // setClassName at a fixed activity in that package, with the original URL as
                    // data.
                    intent = getPackageManager().getLaunchIntentForPackage(pacageName);
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    intent.setAction("android.intent.action.VIEW");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(uri);
                    intent.setClassName("com.taobao.taobao","com.taobao.search.searchdoor.SearchDoorActivity");
                } else if (url.contains("detail")) {
                    intent = getPackageManager().getLaunchIntentForPackage(pacageName);
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    intent.setAction("android.intent.action.VIEW");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(uri);
                    //跳转到淘宝详情页
                    intent.setClassName("com.taobao.taobao","com.taobao.tao.detail.activity.DetailActivity");
                } else if(url.equals("https://m.taobao.com")){
                    // 打开淘宝自己的APP
                    intent = getPackageManager().getLaunchIntentForPackage(pacageName);
                } else {
                    intent = new Intent();
                    url = "taobao:" + url.split(":")[1];
                    intent.setAction("android.intent.action.VIEW");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                }

                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            } else if (pacageName.equals("com.tmall.wireless")) {
                // The third app gets its launch intent turned into a VIEW intent with the original
                // URL as data.
                Intent intent = getPackageManager().
                        getLaunchIntentForPackage(pacageName);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                intent.setAction("android.intent.action.VIEW");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            } else {
                // Any other installed package only loads the URL in the WebView and skips the log
                // below.
                LogUtil.logTemp("TMP====" + pacageName + "******* Url        " + url);
                webView.loadUrl(url);
                return;
            }
            LogUtil.logTemp("打开第三方时APP的URL====链接=======1111111=======" + url);
            // After an external app is started, the WebView also loads the URL, so this activity
            // shows the page when the user returns.
            webView.loadUrl(url);
        } else {
                LogUtil.logTemp("打开第三方时APP的URL====链接=======2222222=======" + url);
                webView.loadUrl(url);
        }
    }

    //检查手机上是否安装了指定的软件
    public boolean checkPackage(String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Binds views and listeners. The retry layout gets its error text and its 'next' button is
     * hidden; only the back arrow and the retry button use this activity as their click listener.
     */
    private void initView() {
        tv_title_webview = (TextView) findViewById(R.id.tv_title);
        iv_left_webview = (ImageView) findViewById(R.id.iv_left_webview);
        webView = (WebView) findViewById(R.id.webView);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webui_title_bar = (LinearLayout) findViewById(R.id.webui_title_bar);
        mWebFialed = (RelativeLayout) findViewById(R.id.web_no_net);
        ((TextView) findViewById(R.id.syn_data_tv_error)).setText(getString(R.string.net_failed_try_layter));
        findViewById(R.id.syn_data_next).setVisibility(View.GONE);
        iv_left_webview.setOnClickListener(this);
//      默认设置不可见，打开WEB页会根据需要显示
        if (!mShowHead) {
            webui_title_bar.setVisibility(View.GONE);
        }
        findViewById(R.id.syn_data_next).setVisibility(View.GONE);
        findViewById(R.id.syn_data_bt_retry).setOnClickListener(this);
        if (!TextUtils.isEmpty(mTitle)) {
            tv_title_webview.setText(mTitle);
        }
    }

    @Override
    public void onClick(View v) {
        // Back arrow: for the two known origins, the origin screen is started before finish. The
        // overridden finish goes back through WebView history first, so a press may only go back
        // one page.
        switch (v.getId()) {
            case R.id.iv_left_webview:
                if (mFrom != null && mFrom.equals("RegisterActivity")) {
                    startActivity(RegisterActivity.class);
                }else if (mFrom != null && mFrom.equals("RawDataActivity")) {
                    startActivity(RawDataActivity.class);
                }
                finish();
                break;
            case R.id.syn_data_bt_retry: // 刷新按钮
                // Retry acts only on URLs containing 'http'. It clears mHasRetryed so the legacy
                // error path gets one more automatic retry, then reruns setWebView, whose
                // mUrlPrepared guard leaves the URL unchanged. When offline, only the title bar is
                // shown.
                if (!TextUtils.isEmpty(mUrl) && mUrl.contains("http")) {
                    if (NetUtils.NetWorkConnect(this)) {
                        webui_title_bar.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        mWebFialed.setVisibility(View.GONE);
                        mHasRetryed = false;
                        setWebView();
                    } else {
                        webui_title_bar.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }



    /**
     * Created in init, registered in onResume and unregistered in onPause, so broadcasts are
     * handled only while the activity is in the foreground.
     */
    private NetConnectReceiver netConnectReceiver;
    /**
     * Limits the legacy onReceivedError path to one automatic setWebView retry for each press of
     * the retry button.
     */
    private boolean mHasRetryed = false;
    /**
     * mUrl是否已拼接过Host和device参数
     */
    private boolean mUrlPrepared = false;

    @Override
    protected void onResume() {
        super.onResume();
        initReceiver();
        if (webView != null) {
            // Passes the resume on to the WebView, so its processing follows the activity's state.
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
        // Course statistics are sent on every pause, each time with the duration since initData.
        statisticsCourse();
        if (netConnectReceiver != null) {
            unregisterReceiver(netConnectReceiver);
        }
    }

    /**
     * Sent once from onDestroy when articleId is set. The duration is in whole seconds, so 95 400
     * ms reports 95.
     */
    private void statisticsDiscoveryArticle() {
        if (!TextUtils.isEmpty(articleId)) {
            long durationTime = System.currentTimeMillis() - tempCurrentMillis;
            LogUtil.e(TAG,"System.currentTimeMillis():"+System.currentTimeMillis()+"====tempCurrentMillis==:"+tempCurrentMillis+"===durationTime==:"+durationTime);
            StatisticsLog.statisticsArticleAction(5, StatisticsLog.getUserId(), MSG_STATUS_DEFAILT,
                    1, tempStartTime, articleId, durationTime / 1000);
        }
    }

    private void statisticsCourse() {
        if (!TextUtils.isEmpty(tutorialId)) {
            // Integer.valueOf throws NumberFormatException for a non-numeric tutorialId, and this
            // runs from onPause.
            int courseId = Integer.valueOf(tutorialId);
            long durationTime = System.currentTimeMillis() - tempCurrentMillis;
            short sleepAidDevice = StatisticsLog.getSleepAidDevice();
            int supportDeviceType = StatisticsLog.getSupportDeviceType();
            StatisticsLog.statisticsCourseAction(2, StatisticsLog.getUserId(), MSG_STATUS_DEFAILT,
                    1, tempStartTime, courseId, linkType, durationTime / 1000, sleepAidDevice, supportDeviceType);
        }

    }

    /**
     * Binds NetWorkConnectService with BIND_AUTO_CREATE so the service is created if needed;
     * onDestroy unbinds the same conn.
     */
    private void initService() {
        Intent intent = new Intent(this, NetWorkConnectService.class);
        conn = new NetWorkConnectServiceConnection();
        bindService(intent, conn, BIND_AUTO_CREATE);
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(NET_CONNECTED);
        registerReceiver(netConnectReceiver, filter);
    }


    /**
     * Only casts the binder to NetWorkConnectService.MyBinder; the result is not stored, and
     * disconnection does nothing.
     */
    public class NetWorkConnectServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            NetWorkConnectService.MyBinder binder = (NetWorkConnectService.MyBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    /**
     * Handles the NET_CONNECTED broadcast. When its 'connectedInfos' extra is true, the Handler
     * gets NET_CONNECT and reloads the page; otherwise the message keeps what 0, which matches no
     * case, so it is ignored.
     */
    public class NetConnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnectionInfos = intent.getBooleanExtra("connectedInfos", false);
            //网络链接上之后，重新加载界面
            Message message = new Message();
            if (isConnectionInfos) {
                message.what = NET_CONNECT;
            }
            handler.sendMessage(message);
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // 接受到消息后，进行ui的更新
            Log.e(TAG, "handleMessage=============== msg.what = " + msg.what);
            switch (msg.what) {
                case LOAD_ERROR:
                    // LOAD_ERROR messages can arrive after the activity has ended; this check
                    // returns before any view is touched.
                    if (!ActivityUtil.isActivityAlive(WebViewActivity.this)) {
                        return;
                    }
                    // 加载失败，显示刷新视图
                    webui_title_bar.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    mWebFialed.setVisibility(View.VISIBLE);
                    tv_title_webview.setText(mTitle);
                    tv_title_webview.setVisibility(View.VISIBLE);
                    tv_title_webview.setTextColor(getResources().getColor(R.color.COLOR_3));
                    break;
                case NO_NET_WORK:
                    webui_title_bar.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    mWebFialed.setVisibility(View.VISIBLE);
                    break;
                case NET_CONNECT:
                    // 恢复网络链接
                    mWebFialed.setVisibility(View.GONE);
                    if (!mShowHead) {
                        webui_title_bar.setVisibility(View.GONE);
                        tv_title_webview.setText("");
                        tv_title_webview.setVisibility(View.GONE);
                        tv_title_webview.setTextColor(getResources().getColor(R.color.COLOR_3));
                    }
                    webView.setVisibility(View.VISIBLE);
                    // After the reload and goBack, loadUrl(mUrl) navigates to the prepared URL
                    // again, so the page ends on the decorated address.
                    webView.reload();
                    webView.goBack();
                    webView.loadUrl(mUrl);
                    break;
                case MSG_DISMISS_DIALOG:
                    hideLoading();
                    return;
                // arg1 carries the history download result from rankInfo's worker thread and obj
                // carries the friend. A non-zero result opens SynDataActivity and zero opens
                // FriendReportActivity, both with the friend under 'extra_user'.
                case MSG_WHAT_TO_FRIEND_REOPRT:
                    hideLoading();
                    if (msg.arg1 != 0) {
                        User friend2 = (User) msg.obj;
                        Bundle bundle2 = new Bundle();
                        bundle2.putSerializable("extra_user", friend2);
                        startActivityWithBundle(SynDataActivity.class, bundle2);
                    } else {
                        User friend = (User) msg.obj;
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("extra_user", friend);
                        startActivityWithBundle(FriendReportActivity.class, bundle);
                    }
                    break;
                case MSG_WHAT_SHOW_LOADING:
                    showLoading(R.string.waiting);
                    break;
            }
        }
    };

    /**
     * Per-load flags reset in onPageStarted. onPageFinished sets loadOver, the legacy error path
     * sets loadErr, and the timeout runnable reads both.
     */
    private boolean loadErr = false;
    private boolean loadOver = false;
    /**
     * 用于取消显示loading
     */
    private Runnable mHideLoadingDialogRunnable = new Runnable() {
        // Runs 20 s after the latest onPageStarted. It always hides the loading dialog, and it
        // shows the error view unless the page finished without error. Example: a page that
        // finished at 3 s leaves loadOver true, so only the dialog is dismissed.
        public void run() {
            hideLoading();
            if (loadErr || !loadOver) {
                handler.sendEmptyMessageDelayed(LOAD_ERROR, 0);
            }
        }
    };

    /**
     * Delay in milliseconds before the error view, used both after an error seen in onPageFinished
     * and after the second legacy error.
     */
    private static final int POST_DELAY_TIME = 200;
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap mBitmap) {
            // Every navigation, including redirects, resets both flags and re-arms the timeout.
            // Removing the old runnable first keeps only one timeout pending.
            super.onPageStarted(view, url, mBitmap);
            showLoading(getString(R.string.waiting));
            loadErr = false;
            loadOver = false;
            handler.removeCallbacks(mHideLoadingDialogRunnable);
            handler.postDelayed(mHideLoadingDialogRunnable, LOADING_TIME_OUT);
            LogUtil.log("onPageStarted:" + url);

        }

        /**
         * 页面加载完成时调用，onPageStarted在onPageFinished之前调用。
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The loading dialog is hidden even after an error; if loadErr was set, the error view
            // follows 200 ms later.
            hideLoading();
            loadOver = true;
            if (loadErr) {
                LogUtil.eThrowable(TAG, "loadError=======333333333333333");
                handler.sendEmptyMessageDelayed(LOAD_ERROR, POST_DELAY_TIME);
            }
            LogUtil.log("onPageFinished:" + url + "loadErr:" + loadErr);
        }

        /**
         * 在页面加载时候,如果链接打不开或网络连接失败，即使将链接地址进行修改或者网络连接成功，网页视图仍然不会自动刷新网页。
         * 而且Wevview只加载一次，在第二次加载url时候，因为Webview已经有缓存导致错误页面无法被web页面覆盖。造成空白页面。
         * (connection timeout，network connection failed，404,no permissions)等
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // From API 23 this deprecated callback returns at once, so on those versions it
            // triggers neither a retry nor loadErr.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            // The first failure reruns setWebView once. A second failure queues LOAD_ERROR and
            // sets loadErr, so the following onPageFinished queues it again.
            if (!mHasRetryed) {
                mHasRetryed = true;
                setWebView();
            } else {
                // 显示刷新界面
                handler.sendEmptyMessageDelayed(LOAD_ERROR, POST_DELAY_TIME);
                loadErr = true;
            }

            LogUtil.log("onReceivedError code:" + errorCode + ",url:" + failingUrl);

        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError error) {

            // SSL errors can arrive after the activity has ended; no dialog is built then.
            if (!ActivityUtil.isActivityAlive(WebViewActivity.this)) {
                return;
            }

            // Only the first SSL error in this activity shows the dialog; any later one is
            // cancelled without asking. The user's choice calls proceed or cancel on the handler
            // passed with that first error.
            if (!hasShowedSSlDialog) {
                hasShowedSSlDialog = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
                builder.setMessage(R.string.ssl_error);
                builder.setPositiveButton(R.string.go_on, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 接受证书
                        handler.proceed();
                    }
                });
                // Giving up or dismissing the dialog cancels the load and calls finish, which goes
                // back in WebView history first when it can.
                builder.setNegativeButton(R.string.give_up, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        // 来自原始数据页面时返回该页面
                        if (mFrom != null && mFrom.equals("RawDataActivity")) {
                            startActivity(RawDataActivity.class);
                        }
                        finish();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                        finish();
                    }
                });
                dialog.show();

            } else {
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.logTemp("shouldOverrideUrlLoading=============="+url);
            if (url.contains("taobao") || url.contains("tmall")) {
                return false;
            } else {
                // 不是http或https开头的URL直接拦截
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    return true;
                }
            }
            return false;
        }
    };

    /*
     * 不处理全屏自定义视图
     */
    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
        }

    };

    /************************************* js调android ***********************************************/
    // js调android的方法一般为一个类
    public class Js2Android {
        @JavascriptInterface
        public void rankInfo(String friendId, String isAttention) {
            int f = Integer.parseInt(friendId);
            int i = Integer.parseInt(isAttention);
            if (i != 0) {
                Intent intent = new Intent(mContext, SynDataActivity.class);

                List<User> friends = SPUtils.getFriends();
                if (friends != null) {
                    for (int q = 0; q < friends.size(); q++) {
                        final User friend = friends.get(q);

                        if (friend.getUserId() == f) {
                            handler.sendEmptyMessage(MSG_WHAT_SHOW_LOADING);
                            new Thread(new Runnable() {

                                @Override
                                public void run() {

                                    SleepDataRemarkDao remarkDao = new SleepDataRemarkDao();
                                    HistoryDataServer hds = new HistoryDataServer();
                                    // Downloads from the day after the latest stored day up to now
                                    // in epoch seconds. The database and network work runs on a
                                    // new thread, off the script thread.
                                    int day = remarkDao.getSleepData(friend.getUserId());
                                    long currentTime = new Date().getTime() / 1000;
                                    int result = hds.downHistoryDataWithBeginGetPageSize(day + 1, (int) currentTime, 1, 1, friend.getUserId());
                                    handler.obtainMessage(MSG_WHAT_TO_FRIEND_REOPRT, result, 0, friend).sendToTarget();

                                }
                            }).start();
                            // Stops after the first matching friend, so only one download starts.
                            return;
                        }
                    }
                }
            }
        }

        @JavascriptInterface
        public void playVideo() {

            LogUtil.e(TAG, "===关闭音乐===");
            mCentralManager.musicPause(music);

        }

        @JavascriptInterface
        public void attentionFriend() {
            //跳转到添加朋友
            SleepaceApplication.getInstance().setCurrentUserMemberID(GlobalInfo.user.getUserId());
            SleepaceApplication.getInstance().setCurrentUserSex(GlobalInfo.user.gender);
            Intent intent = new Intent(WebViewActivity.this, FriendAddActivity.class);
            startActivity(intent);
            back2sleepHelper();

        }

        /******************************** 供js调用的方法  ***************************************/
        @JavascriptInterface
        public void back2sleepHelper() {
            if (mFrom != null) {
                // 返回来源页面
                if (mFrom.equals("RegisterActivity")) {
                    startActivity(RegisterActivity.class);
                }else if (mFrom.equals("RawDataActivity")) {
                    startActivity(RawDataActivity.class);
                }
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 0);
        }

        /**
         *
         * @param shareUrl 分享的url
         * @param title 文章的标题
         * @param iconUrl 文章的img
         */
        @JavascriptInterface
        public void shareArticle(final String shareUrl,final String title, String iconUrl) {
            LogUtil.e(TAG, "==分享文章点击事件===:"+ articleId);
          Bundle bundle = new Bundle();
          bundle.putString("extra_icon_url",iconUrl);
            bundle.putString("extra_url",shareUrl);
            bundle.putString("extra_title",title);
            if (!TextUtils.isEmpty(articleId)) {
                bundle.putString(EXTRA_ARTICLE_ID,articleId);
            }
            startActivityWithBundle4Result(ShareActivity.class,bundle,100);
        }


        /**
         * 朋友圈朋友排名的动作
         *
         * @param friendId 对应好友排名列表图的ID
         */
        @JavascriptInterface
        public void FriendReport(int friendId) {
            List<User> friends = new ArrayList<User>();
            String friendsList = SPUtils.getWithUserId("friends", "");
            Gson gson = new Gson();
            if (!TextUtils.isEmpty(friendsList)) {
                friends = gson.fromJson(friendsList,
                        new TypeToken<ArrayList<User>>() {
                        }.getType());
            } else {
                LogUtil.logE("缓存的好友串是空的");
            }

            User f = new User();
            for (int i = 0; i < friends.size(); i++) {
                User friend = friends.get(i);
                if (friend.getUserId() == friendId) {
                    f = friend;
                }
            }
            if (f != null) {
                Bundle bundle2 = new Bundle();
                bundle2.putSerializable("extra_user", f);
                startActivityWithBundle(FriendReportActivity.class, bundle2);
            }
            return;
        }

        @JavascriptInterface
        public void popUp(String type, String content) {
            // A type of 'notification' shows a tips dialog and 'button' shows a confirm/cancel
            // dialog whose two buttons only dismiss it; any other type is ignored.
            if (type.equals("notification")) {
                DialogUtil.showTips(WebViewActivity.this, content);
            } else if (type.equals("button")) {
                DialogUtil.showSaveAndNetDialog(WebViewActivity.this, content, getString(R.string.confirm), getString(R.string.cancel), new DialogUtil.AlertDialogListener() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void leftButton(CommonDialog commonDialog) {
                        super.leftButton(commonDialog);
                        commonDialog.dismiss();
                    }

                    @Override
                    public void rightButton(CommonDialog commonDialog) {
                        super.rightButton(commonDialog);
                        commonDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * 打开相册，选择照相
     */
    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
        mUploadMsg = uploadMsg;
        showOptions();
    }

    /**
     * Cancelling the options dialog answers the pending callback with null and clears it, which
     * releases the page's file input.
     */
    private class ReOnCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            if (mUploadMsg != null) {
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;
            }
        }
    }

    // Webview上传图片
    public void showOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnCancelListener(new ReOnCancelListener());
        builder.setTitle(R.string.options);
        builder.setItems(R.array.options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    mSourceIntent = ImageUtil.choosePicture();
                    startActivityForResult(mSourceIntent, REQUEST_CODE_PICK_IMAGE);
                } else {
                    mSourceIntent = ImageUtil.takeBigPicture();
                    startActivityForResult(mSourceIntent, REQUEST_CODE_IMAGE_CAPTURE);
                }
            }
        });
        builder.show();
    }

    private void fixDirPath() {
        String path = ImageUtil.getDirPath();
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != RESULT_OK) {
            return;
        }
        // Both picker codes share one path. The image path is resolved from mSourceIntent and the
        // returned Intent, and a file Uri goes to the pending callback only when that file exists;
        // any exception is printed and swallowed.
        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
            case REQUEST_CODE_IMAGE_CAPTURE: {
                try {
                    // 都失败时 mUploadMsg为空
                    if (mUploadMsg == null) {
                        return;
                    }
                    String sourcePath = ImageUtil.retrievePath(this, mSourceIntent, intent);
                    if (!TextUtils.isEmpty(sourcePath) && new File(sourcePath).exists()) { // 取消时返回null
                        Uri uri = Uri.fromFile(new File(sourcePath));
                        mUploadMsg.onReceiveValue(uri);
                    } else {
                        Log.w(TAG, "sourcePath empty or not exists.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            default:
                break;
        }
        // Other request codes, such as ShareActivity's 100, reach only this call to super.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in initService. The article statistics are sent after
        // super.onDestroy.
        unbindService(conn);
        statisticsDiscoveryArticle();
    }

    /**
     * 复写finish方法，网页可以后退时先后退，否则再销毁WebViewActivity
     */
    @Override
    public void finish() {
        // Every caller of finish, including the SSL dialog and back2sleepHelper, therefore closes
        // the activity only when the WebView has no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.finish();
        }
    }

    /**
     * Like finish, but when closing it also plays a slide transition and resets the application's
     * current member id and gender to the logged-in user.
     */
    private void finishActivity() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            SleepaceApplication.getInstance().setCurrentUserMemberID(GlobalInfo.user.getUserId());
            SleepaceApplication.getInstance().setCurrentUserSex(GlobalInfo.user.gender);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here. The known origin screen is started first, then the
        // WebView goes back in history, or finish closes the activity when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) ) {
            if (mFrom != null) {
                // 返回来源页面
                if (mFrom.equals("RegisterActivity")) {
                    startActivity(RegisterActivity.class);
                }else if (mFrom.equals("RawDataActivity")) {
                    startActivity(RawDataActivity.class);
                }

            }

            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @param resourceId The raw resource id of the certificate.
     * @param context    Interface to global information about an application environment.
     */
    public static Certificate getCertificateForRawResource(int resourceId, Context context) {
        InputStream caInput = context.getResources().openRawResource(resourceId);
        Certificate ca = null;
        try {
            // Creates a CertificateFactory for a given certificate type.
            // X.509：代表一个证书的实例
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ca = cf.generateCertificate(caInput);
        } catch (CertificateException e) {
            e.printStackTrace();
        } finally {
            try {
                caInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ca;
    }

    public static Certificate convertSSLCertificateToCertificate(SslCertificate sslCert) {
        // The encoded certificate that SslCertificate.saveState stores under 'x509-certificate' is
        // parsed as X.509; null is returned when that entry is missing or parsing fails.
        Bundle bundle = SslCertificate.saveState(sslCert);
        byte[] bytes = bundle.getByteArray("x509-certificate");
        if (bytes != null) {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
                return cert;
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void showLoading(int rid) {
        showLoading(getString(rid));
    }

    @Override
    public void showLoading(String msg) {
        // Callbacks and delayed messages can arrive after the activity has ended; no dialog is
        // shown then.
        if (!ActivityUtil.isActivityAlive(WebViewActivity.this)) {
            return;
        }

        // One non-cancellable dialog is reused: a visible one is dismissed and shown again with
        // the new text, so repeated calls never stack dialogs.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        } else {
            if (isLoadingDialogShowing()) {
                mLoadingDialog.dismiss();
            }
        }
        hideLoading();
        mLoadingDialog.setMessage(msg);
        mLoadingDialog.show();
    }

    @Override
    public boolean isLoadingDialogShowing() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            return true;
        }
        return false;
    }

    @Override
    public void hideLoading() {
        // Does nothing when no dialog is showing or when ActivityUtil reports the activity as no
        // longer alive.
        if (!ActivityUtil.isActivityAlive(WebViewActivity.this)) {
            return;
        }

        if (isLoadingDialogShowing()) {
            mLoadingDialog.dismiss();
        }
    }

}
