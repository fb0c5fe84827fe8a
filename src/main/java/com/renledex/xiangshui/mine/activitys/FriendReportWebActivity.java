/*
 * Shows a friend's daily, weekly or monthly report page in a WebView, choosing the page and its
 * query string from the intent extras. init has initData build firstUrl, and then initWebView
 * configures the view and loads that URL. The WebViewClient shows a loading state on each page
 * start and arms a 12 second timeout that swaps in the failure layout. It also loads firstUrl a
 * second time after the first finish. SSL errors prompt the user once, and that answer is reused
 * for later errors, while onDestroy drops any pending timeout before the views are released.
 */
package com.renledex.xiangshui.mine.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.scenes.activitys.RawDataActivity;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

public class FriendReportWebActivity extends BaseActivity {
    /**
     * Intent extra keys read in initData: the friend's user id, which defaults to 0 when absent,
     * and the report tab code from 1 to 3.
     */
    public static final String EXTRA_USERID = "extra_userid";
    public static final String EXTRA_TAB = "extra_tab";
    @InjectView(R.id.friend_report)
    WebView mReportWeb;                           //显示web的webview
    @InjectView(R.id.web_no_net)
    RelativeLayout mWebFialed;               //web超时时显示的界面
    @InjectView(R.id.syn_data_next)
    Button mNextBt;

    /**
     * Holds the full page URL plus webVars; it is built once in initData and loaded both by
     * initWebView and again on the first onPageFinished.
     */
    private String firstUrl;                                        //第一次加载W的URL
    private String webVars;                                       //URL的变量参数
    /**
     * True until the first onPageFinished; that call reloads firstUrl and leaves the loading state
     * up, and only later finishes hide it.
     */
    private boolean onlyOnce = true;

    private final String baseUrl = WebUrlConfig.REPORT_BASE_URL;
    private final String dailyUrl = "daily/index.html";
    private final String weekUrl = "week/index.html";
    private final String monthUrl = "month/index.html";
    /**
     * Tab codes match the case labels 1, 2 and 3 in getLinkUrl and setTile and the values expected
     * in EXTRA_TAB.
     */
    private final int TAB_DAILY = 1;
    private final int TAB_WEEK = 2;
    private final int TAB_MONTH = 3;
    private int mCurrentTab = TAB_DAILY;

    /**
     * 12 * 1000 = 12000 ms, counted from each onPageStarted, before errorRun shows the failure
     * layout.
     */
    private final static int LOAD_WEB_TIMEOUT = 12 * 1000;
    private final int MSG_ERROR = 0x1001;
    /**
     * Built with the default constructor while the activity is created, so messages run on that
     * thread; MSG_ERROR hides loading and replaces the WebView with the failure layout.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_ERROR) {
                hideLoading();
                mWebFialed.setVisibility(View.VISIBLE);
                mReportWeb.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Posted with LOAD_WEB_TIMEOUT on every page start and removed on every page finish and in
     * onDestroy.
     */
    private Runnable errorRun = new Runnable() {
        @Override
        public void run() {
            hideLoading();
            mHandler.sendEmptyMessage(MSG_ERROR);
        }
    };
    /**
     * Set when the first SSL error shows its dialog, so later errors act on sslProceedAllowed
     * without asking again.
     */
    private boolean hasShowedSSlDialog;
    // 用户是否在SSL对话框中选择了继续
    private boolean sslProceedAllowed;

    /**
     * initData must run before initWebView, because initWebView loads firstUrl and the title below
     * reads mCurrentTab, and initData sets both.
     */
    @Override
    public void init(Bundle savedInstanceStata) {
        setContentView(R.layout.activity_friend_report_web);
        ButterKnife.inject(this);
        initData();
        initWebView();

        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }
        });
        mHeaderView.setTitle(setTile(mCurrentTab));
    }

    private void initWebView() {
        // checkNet only toggles visibility, so the URL below is still loaded when offline.
        checkNet();
        WebSettings settings = mReportWeb.getSettings();
        settings.setJavaScriptEnabled(true);// 生效JS
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);    //DOM storage API 功能
        // Images load automatically only on API 19 and above.
        if (Build.VERSION.SDK_INT >= 19) {
            settings.setLoadsImagesAutomatically(true);
        } else {
            settings.setLoadsImagesAutomatically(false);
        }

        Js2Android js2Android = new Js2Android();
        // Page scripts reach this object as window.sleepace, and only its @JavascriptInterface
        // methods are callable from them.
        mReportWeb.addJavascriptInterface(js2Android, "sleepace");
        // Colour 0 is fully transparent, so the layout behind the WebView shows through.
        mReportWeb.setBackgroundColor(0);

        mReportWeb.setWebViewClient(webViewClient);
        mReportWeb.setWebChromeClient(chromeClient);
        mReportWeb.getSettings().setPluginState(WebSettings.PluginState.ON);
        mReportWeb.setWebChromeClient(new WebChromeClient());

        LogUtil.d("firstUrl=====" + maskSid(firstUrl));
        mReportWeb.loadUrl(firstUrl);
    }


    private void initData() {
        int friendId = getIntent().getIntExtra(EXTRA_USERID, 0);
        // For example, language en, friend 42 and main user 7 give
        // ?plat=android&lang=en&userId=42&mainUserId=7, followed by &sid= and the session id.
        String baseVar = "?plat=android&" + "lang=" + LanguageUtil.getLanguage(this) + "&" + "userId=" + friendId + "&" +
                "mainUserId=" + GlobalInfo.user.getUserId();
        webVars = baseVar + "&sid=" + NetUtils.SID;

        // Falls back to the daily tab when no EXTRA_TAB is given.
        mCurrentTab = getIntent().getIntExtra(EXTRA_TAB, TAB_DAILY);

        firstUrl = getLinkUrl(mCurrentTab);

        LogUtil.d("mCurrentTab=======" + mCurrentTab);
        LogUtil.d("webVars=====" + maskSid(webVars));
        LogUtil.d("firstUrl================" + maskSid(firstUrl));
    }

    // 日志中隐藏会话sid
    private static String maskSid(String text) {
        // Replaces every occurrence of the current session id with ***, and returns the input
        // unchanged when the text is null or the id is empty.
        String sid = String.valueOf(NetUtils.SID);
        if (text == null || TextUtils.isEmpty(sid)) {
            return text;
        }
        return text.replace(sid, "***");
    }

    private void checkNet() {
        if (!NetUtils.isNetworkConnected(this)) {
            hideLoading();
            mReportWeb.setVisibility(View.GONE);
            mWebFialed.setVisibility(View.VISIBLE);
        } else {
            mReportWeb.setVisibility(View.VISIBLE);
            mWebFialed.setVisibility(View.GONE);
        }
    }

    /**
     * Prefers the URL that SleepUtil gives for the tab's key and falls back to baseUrl plus the
     * page path when that is empty; the result ends with webVars. Example: tab 2 with no
     * configured URL gives baseUrl + week/index.html + webVars. Tab values other than 1 to 3 match
     * no case in either switch.
     */
    public String getLinkUrl(int tab) {
        String linkRrl = null;
        switch (tab) {
            case 1:
                linkRrl = SleepUtil.getDescUrl("report_day");
                break;
            case 2:
                linkRrl = SleepUtil.getDescUrl("report_week");
                break;
            case 3:
                linkRrl = SleepUtil.getDescUrl("report_month");
                break;
            default:
                break;
        }
        LogUtil.d("linkRrl=======1=============" + linkRrl);

        if (TextUtils.isEmpty(linkRrl)) {
            switch (tab) {
                case 1:
                    linkRrl = baseUrl + dailyUrl;
                    break;
                case 2:
                    linkRrl = baseUrl + weekUrl;
                    break;
                case 3:
                    linkRrl = baseUrl + monthUrl;
                    break;
                default:
                    break;
            }
        }

        LogUtil.d("linkRrl=======2=============" + linkRrl + maskSid(webVars));
        return linkRrl + webVars;
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (!ActivityUtil.isActivityAlive(FriendReportWebActivity.this)) {
                return;
            }
            showLoading();
            mHandler.postDelayed(errorRun, LOAD_WEB_TIMEOUT);
            //页面开始加载
            LogUtil.log("onPageStarted:" + maskSid(url));
            LogUtil.d("onPageStarted=====" + maskSid(url));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (!ActivityUtil.isActivityAlive(FriendReportWebActivity.this)) {
                return;
            }
            LogUtil.d("onPageFinished=====" + maskSid(url));
            // On the first finish the page is loaded again; the reload's own start shows loading
            // and re-arms the timeout.
            if (onlyOnce) {
                LogUtil.d("onPageFinished===firstUrl==" + maskSid(firstUrl));
                mReportWeb.loadUrl(firstUrl);
            }
            //页面结束加载
            mHandler.removeCallbacks(errorRun);
            if (!onlyOnce) {
                hideLoading();
            }
            onlyOnce = false;
        }

        // Neither overload changes the views, so a failed load shows the failure layout only
        // through the timeout or checkNet.
        @Override
        public void onReceivedError(WebView webView,
                                    int errorCode, String failingUrl, String description) {
            super.onReceivedError(webView, errorCode, failingUrl, description);
            //接收错误信息
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

        }

        @Override
        public void onReceivedSslError(WebView webView,
                                       final SslErrorHandler handler, SslError error) {
            if (!ActivityUtil.isActivityAlive(FriendReportWebActivity.this)) {
                return;
            }
            // Once the dialog has been shown, every later error, including one arriving while the
            // dialog is still open, proceeds only if the user has already pressed the positive
            // button.
            if (hasShowedSSlDialog) {
                if (sslProceedAllowed) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            } else {
                hasShowedSSlDialog = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(FriendReportWebActivity.this);
                builder.setMessage(R.string.ssl_error);
                builder.setPositiveButton(R.string.go_on, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remembering the choice lets later SSL errors proceed without another
                        // dialog.
                        sslProceedAllowed = true;
                        handler.proceed();
                    }
                });
                builder.setNegativeButton(R.string.give_up, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        // Besides cancelling, opens RawDataActivity when mFrom equals
                        // "RawDataActivity".
                        if (mFrom != null && mFrom.equals("RawDataActivity")) {
                            startActivity(RawDataActivity.class);
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                // Backing out of the dialog cancels the load like the negative button does but
                // leaves sslProceedAllowed false, so later errors are cancelled too.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                });
                dialog.show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.logTemp("shouldOverrideUrlLoading==============" + maskSid(url));
            // Returning false lets this WebView load the URL itself. Any URL containing taobao or
            // tmall loads here whatever its scheme, while other URLs load only with an http: or
            // https: scheme, so a tel: link, for example, is blocked.
            if (url.contains("taobao") || url.contains("tmall")) {
                return false;
            }

            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false;
            }
            // 非 http(s) 链接不在当前WebView中加载
            return true;
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
        }
    };

    public class Js2Android {
        @JavascriptInterface
        public void shareLink(String title, boolean isReport, String content) {
        }

        @JavascriptInterface
        public void androidMethod() {

        }
    }

    /**
     * Returns the title string for tab codes 1 to 3 and null for any other value.
     */
    private String setTile(int tab) {
        String title = null;
        switch (tab) {
            case TAB_DAILY:
                title = getString(R.string.friends_daily_newspaper);
                break;
            case TAB_WEEK:
                title = getString(R.string.friend_weekly);
                break;
            case TAB_MONTH:
                title = getString(R.string.friends_monthly);
                break;
        }
        return title;
    }

    @Override
    protected void onDestroy() {
        // Removing the timeout and any queued MSG_ERROR before ButterKnife.reset nulls the view
        // fields keeps the handler from touching released views.
        mHandler.removeCallbacks(errorRun);
        mHandler.removeMessages(MSG_ERROR);
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public void onClick(View v) {
    }
}
