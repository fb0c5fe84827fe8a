/*
 * Shows the user's daily, weekly or monthly sleep report as a web page inside a WebView, builds
 * its URL from getLinkUrl plus a shared query string, and swaps to a failure layout when the
 * network is down or a load times out. A JavaScript bridge reports whether the shown page has a
 * report, which drives the share button through mHandler and fills shareUrl for the share dialog.
 * syncData connects the chosen device through CentralManager; connection events in mCallback and
 * download progress messages both arrive in mHandler, which ends the sync and reloads the page.
 * isSyncingData, haveReport, shareUrl and mCurrentTab are shared between these paths, and
 * onCreateView must build webVars before any report URL is loaded.
 */
package com.renledex.xiangshui.reports.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.PlusShare;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.db.SleepDataRemarkDao;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.common.interfs.IReportData;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.BleManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.manager.RestonManager;
import com.renledex.xiangshui.devicemanager.manager.SleepDotManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.reports.view.DateDialog;
import com.renledex.xiangshui.reports.view.ReportTypeDialog;
import com.renledex.xiangshui.scenes.activitys.RawDataActivity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.FaceBookShareUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.utils.SocializeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportFragment extends BaseFragment implements IReportData, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Posted by errorRun when a page load passes LOAD_WEB_TIMEOUT; mHandler then hides the WebView
     * and shows the failure layout, and onDestroyView drops any pending copy.
     */
    private final int MSG_ERROR = 0x1001;
    @InjectView(R.id.web_report_container)
    WebView mReportWeb;
    @InjectView(R.id.rl_pb_container)
    RelativeLayout mPbContainer;
    @InjectView(R.id.rl_share)
    RelativeLayout mRlShare;
    @InjectView(R.id.tv_daily_report)
    TextView mTvDailyReport;
    @InjectView(R.id.tv_week_report)
    TextView mTvWeekReport;
    @InjectView(R.id.tv_month_report)
    TextView mTvMonthReport;
    @InjectView(R.id.view_daily)
    View mViewDaily;
    @InjectView(R.id.view_week)
    View mViewWeek;
    @InjectView(R.id.view_month)
    View mViewMonth;
    /**
     * Failure layout kept in the opposite visibility to mReportWeb by checkNet, refreshH5 and the
     * MSG_ERROR case.
     */
    @InjectView(R.id.web_no_net)
    RelativeLayout mWebFialed;

    @InjectView(R.id.header)
    LinearLayout headerView;
    @InjectView(R.id.tv_title)
    TextView tvTitle;

    private CommonDialog mShareDialog;

    private GridView mGdShares;
    private ProgressDialog dialog;

    @InjectView(R.id.syn_data_tv_error)
    TextView mTvNoNetTips;

    @InjectView(R.id.syn_data_next)
    Button mNextBt;

    @InjectView(R.id.iv_sys_data)
    ImageView ivSysData;
    @InjectView(R.id.rl_week_report)
    LinearLayout mRlWeekReport;
    @InjectView(R.id.rl_month_report)
    LinearLayout mRlMonthReport;
    @InjectView(R.id.rl_daily_report)
    LinearLayout mRlDailyReport;

    /**
     * The three relative paths below are appended to this base only when SleepUtil.getDescUrl
     * returns an empty URL for the tab.
     */
    private final String baseUrl = WebUrlConfig.REPORT_BASE_URL;
    private final String dailyUrl = "daily/index.html";
    private final String weekUrl = "week/index.html";
    private final String monthUrl = "month/index.html";

    /**
     * Tab numbers start at 1 so that showView can map them to list index tab - 1: daily 0, week 1,
     * month 2; changeReport uses the same 1 to 3 values.
     */
    private final int TAB_DAILY = 1;
    private final int TAB_WEEK = 2;
    private final int TAB_MONTH = 3;

    /**
     * Besides choosing the highlighted tab, this value builds shareUrl in the bridge and is posted
     * as "type" by NoticeServiceClientTask.
     */
    private int mCurrentTab = TAB_DAILY;
    private int starttime;

    @InjectView(R.id.rl_syn_data)
    RelativeLayout mRlSynData;

    /**
     * True until the first onPageFinished, which reloads firstUrl once and keeps the spinner
     * showing; each later finish hides it.
     */
    private boolean onlyOnce = true;

    /**
     * webVars carries the session id for page loads, while shareUrl is built from mCommonUrlAgs,
     * so a shared link holds no sid parameter.
     */
    private String webVars;


    private SyncReportFragment.SyncCallback mSyncCallback;
    private String mCommonUrlAgs;
    /**
     * Only the first SSL error of this fragment shows a dialog; every later one is cancelled
     * straight away in onReceivedSslError.
     */
    private boolean hasShowedSSlDialog;
    /**
     * Set while a history sync is under way; it blocks a second syncData call and makes mCallback
     * ignore device events that arrive outside a sync.
     */
    private boolean isSyncingData;

    CentralManager mManager;
    private GoogleApiClient mGoogleApiClient;
    private FragmentStatePagerAdapter adapter;
    private List<Summary> summs;
    private List<Integer> list;
    private int curVisibleReportStarttime;

    private ReportTypeDialog reportTypeDialog;
    /**
     * Starts at -1 so that the first changeReport call with any type 1 to 3 differs from it and
     * loads a page.
     */
    private int reportType = -1;
    private DateDialog dateDialog;
    private ArrayList<TextView> tvList;
    private ArrayList<View> viewList;


    /**
     * ButterKnife.inject must run before initWeb, since the web setup and checkNet use the
     * injected views, and webVars must exist before initUI, which appends it to the report URL.
     * GlobalInfo.user must already be set, as its id goes into the query string.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_reports, null);
        ButterKnife.inject(this, view);
        // With user id 42 the string ends in "&userId=42", and webVars then adds "&sid=" and the
        // current NetUtils.SID.
        mCommonUrlAgs = "?plat=android&lang=" + LanguageUtil.getLanguage(mActivity) + "&userId=" + GlobalInfo.user.getUserId();
        webVars = mCommonUrlAgs + "&sid=" + NetUtils.SID;
        initWeb();
        initData();
        initUI();
        return view;
    }

    /**
     * Safe to repeat: the progress dialog is created once, while both lists are new on each call,
     * so refreshH5 replaces them instead of appending. The add order must follow the tab numbers,
     * as showView indexes the lists with tab - 1.
     */
    private void initData() {
        if (dialog == null) {
            dialog = new ProgressDialog(mActivity);
        }
        tvList = new ArrayList<>();
        viewList = new ArrayList<>();
        tvList.add(mTvDailyReport);
        tvList.add(mTvWeekReport);
        tvList.add(mTvMonthReport);
        viewList.add(mViewDaily);
        viewList.add(mViewWeek);
        viewList.add(mViewMonth);
    }


    /**
     * Loads the page of whichever tab is current, so after refreshH5 the user stays on the same
     * report; anything other than week or month falls back to the daily page.
     */
    private void initUI() {
        showView(mCurrentTab);
        if (mCurrentTab == TAB_WEEK) {
            showWeekReport();
        } else if (mCurrentTab == TAB_MONTH) {
            showMonthReport();
        } else {
            showDailyReport();
        }
        mNextBt.setVisibility(View.GONE);
        mTvNoNetTips.setText(getString(R.string.net_failed_try_layter));
    }

    /**
     * For tab 2 the loop gives index 1 the strong color and a visible underline, while indexes 0
     * and 2 are dimmed and set INVISIBLE, which keeps their layout space so the tabs do not shift.
     */
    private void showView(int tab) {
        this.mCurrentTab = tab;
        for (int i = 0; i < tvList.size(); i++) {
            TextView tv = tvList.get(i);
            if ((mCurrentTab - 1) == i) {
                tv.setTextColor(getResources().getColor(R.color.COLOR_3));
                viewList.get(i).setVisibility(View.VISIBLE);
            } else {
                tv.setTextColor(getResources().getColor(R.color.COLOR_3_20));
                viewList.get(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setStarttime(int starttime) {
        this.starttime = starttime;
    }

    /**
     * The share case posts the share notice in the background before opening the dialog. The title
     * case flips the arrow upward and creates the type dialog only once; dismissListener later
     * turns the arrow back down.
     */
    @Override
    @OnClick({R.id.rl_share, R.id.rl_daily_report, R.id.rl_week_report, R.id.rl_month_report, R.id.tv_title, R.id.syn_data_bt_retry, 2131231697})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_share:
                sendMsg2ServiceClient();
                shareMyReport();
                break;
            case R.id.rl_daily_report:
                showView(TAB_DAILY);
                showDailyReport();
                break;
            case R.id.rl_week_report:
                showView(TAB_WEEK);
                showWeekReport();
                break;
            case R.id.rl_month_report:
                showView(TAB_MONTH);
                showMonthReport();
                break;
            case R.id.syn_data_bt_retry:
                refreshH5();
                break;
            case R.id.tv_title:
                Drawable rightDrawable = getResources().getDrawable(R.drawable.report_nav_btn_dropup);
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);

                if (reportTypeDialog == null) {
                    int[] loc = new int[2];
                    // The header's top in window coordinates plus its height gives its bottom
                    // edge, e.g. top 72 and height 120 give 192, where the type dialog is placed.
                    headerView.getLocationInWindow(loc);
                    int bottom = loc[1] + headerView.getHeight();
                    reportTypeDialog = new ReportTypeDialog(getActivity(), bottom);
                    reportTypeDialog.setReportTypeChangedListener(reportTypeChangedListener);
                    reportTypeDialog.setOnDismissListener(dismissListener);
                }
                reportTypeDialog.show(reportType);
                break;
        }
    }

    /**
     * Runs the notice on an AsyncTask so the network post stays off the main thread; it sends
     * startT, which stays null until the page has called shareLink.
     */
    private void sendMsg2ServiceClient() {
        NoticeServiceClientTask task = new NoticeServiceClientTask();
        task.execute();
    }


    /**
     * The null check keeps the load from running after ButterKnife.reset has cleared the view;
     * firstUrl is stored so that onPageFinished can load the same URL again once.
     */
    private void showWeekReport() {
        if (mReportWeb != null) {
            firstUrl = getLinkUrl(TAB_WEEK) + webVars;
            mReportWeb.loadUrl(getLinkUrl(TAB_WEEK) + webVars);
        }

    }

    /**
     * Prefers the URL held under the tab's desc key and falls back to the built-in path when that
     * is empty: tab 2 with no desc URL gives REPORT_BASE_URL + "week/index.html". A tab outside 1
     * to 3 matches neither switch and returns null.
     */
    public String getLinkUrl(int tab) {
        String linkUrl = null;
        switch (tab) {
            case TAB_DAILY:
                linkUrl = SleepUtil.getDescUrl("report_day");
                break;
            case TAB_WEEK:
                linkUrl = SleepUtil.getDescUrl("report_week");
                break;
            case TAB_MONTH:
                linkUrl = SleepUtil.getDescUrl("report_month");
                break;
        }

        if (TextUtils.isEmpty(linkUrl)) {
            switch (tab) {
                case TAB_DAILY:
                    linkUrl = baseUrl + dailyUrl;
                    break;
                case TAB_WEEK:
                    linkUrl = baseUrl + weekUrl;
                    break;
                case TAB_MONTH:
                    linkUrl = baseUrl + monthUrl;
                    break;
            }
        }
        return linkUrl;
    }

    /**
     * Same pattern as showWeekReport: record firstUrl, then load the daily page with webVars
     * appended.
     */
    private void showDailyReport() {
        if (mReportWeb != null) {
            firstUrl = getLinkUrl(TAB_DAILY) + webVars;
            mReportWeb.loadUrl(getLinkUrl(TAB_DAILY) + webVars);
        }

    }

    /**
     * Same pattern for the month page; the URL is built twice, so getLinkUrl is called twice per
     * load.
     */
    private void showMonthReport() {
        if (mReportWeb != null) {
            firstUrl = getLinkUrl(TAB_MONTH) + webVars;
            mReportWeb.loadUrl(getLinkUrl(TAB_MONTH) + webVars);
        }

    }

    private void shareMyReport() {
        showShareDialog();
    }

    /**
     * isSyncingData is set before the device checks, so each early return must clear it again or
     * later syncs would be blocked. The callback is registered under MainActivity's simple name,
     * and onPause unregisters it. When a sleep scene is running, the flag stays cleared until the
     * user confirms, and only the confirm button resumes the download.
     */
    protected void syncData(SyncReportFragment.SyncCallback callback) {
        if (isSyncingData) {
            return;
        }
        refreshH5();
        this.mSyncCallback = callback;
        mManager = SceneUtils.getCenteralManager(mActivity, 100);
        mManager.registCallBack(mCallback, MainActivity.class.getSimpleName());
        isSyncingData = true;
        if (mManager.getMonitorManager() == null) {
            DialogUtil.showTips(mActivity, R.string.to_choose_monitor_device_first);
            isSyncingData = false;
            return;
        } else if (mManager.getSleepAidManager() instanceof AppManager
                && mManager.getMonitorManager() instanceof BleManager) {
            if (!BluetoothUtil.isBluetoothEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Enabling Bluetooth leaves the sync unstarted; the user must call syncData again
                // once the adapter is on.
                startActivityForResult(enableIntent, 2457);
                isSyncingData = false;
                return;
            }
        }

        if (GlobalInfo.getSceneStatus()) {
            isSyncingData = false;
            DialogBean dialogBean = new DialogBean();
            dialogBean.setContent(getString(R.string.sleep_scene_is_running_sync_history));
            DialogUtil.showAlertDialog(getActivity(), dialogBean, new DialogUtil.AlertDialogListener() {
                @Override
                public void onConfirm() {
                    isSyncingData = true;
                    downloadHistory();
                }
            });
        } else {
            downloadHistory();
        }
    }

    /**
     * If the sleep-aid or alarm role is held by a NoxManager, that device (sleep-aid first) is
     * used, and a network connection is required. Otherwise the monitor device is used. A
     * connected device starts the download at once; otherwise connectDevice is called and
     * mCallback's CONNECTED event posts MSG_WHAT_START_DOWNLOAD later. The spinner is shown on
     * both paths but not on the no-network return.
     */
    private void downloadHistory() {
        if (mManager.getSleepAidManager() instanceof NoxManager
                || mManager.getAlarmManager() instanceof NoxManager) {
            if (!NetUtils.isNetWork(mActivity)) {
                isSyncingData = false;
                StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                        10, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.synchronize_report_fail2));//"网络不可用"
                return;
            }
            NoxManager noxManager = (NoxManager) (mManager.getSleepAidManager() instanceof NoxManager ? mManager.getSleepAidManager() : mManager.getAlarmManager());
            if (noxManager.isConnected()) {
                mHandler.sendEmptyMessage(MSG_WHAT_START_DOWNLOAD);
            } else {
                noxManager.connectDevice();
            }
        } else if (mManager.getMonitorManager().isConnected()) {
            mHandler.sendEmptyMessage(MSG_WHAT_START_DOWNLOAD);
        } else {
            mManager.getMonitorManager().connectDevice();
        }
        showLoading();
    }

    /**
     * Does nothing offline, leaving whatever checkNet last showed. Online it repeats the whole
     * setup, which reloads the current tab's page.
     */
    private void refreshH5() {
        if (NetUtils.NetWorkConnect(mActivity)) {
            mReportWeb.setVisibility(View.VISIBLE);
            mWebFialed.setVisibility(View.GONE);
            LogUtil.e(TAG, "重新加载web数据");
            initWeb();
            initData();
            initUI();
        }
    }

    /**
     * The url may be null, for example when case 101 finds a monitor manager of none of the listed
     * types; it is handed on unchanged.
     */
    private void syncError(String url) {
        if (mSyncCallback == null) {
            return;
        }
        this.mSyncCallback.onSyncError(url);
    }

    /**
     * Choosing the type already shown does nothing. A type outside 1 to 3 is still stored but
     * loads no page. mCurrentTab is not changed here, so shareUrl keeps using the tab set through
     * showView.
     */
    @Override
    public void changeReport(int whichType) {
        if (reportType != whichType) {
            reportType = whichType;

            switch (whichType) {
                case 1:
                    tvTitle.setText(R.string.ReportDayTitle);
                    showDailyReport();
                    break;
                case 2:
                    tvTitle.setText(R.string.ReportWeekTitle);
                    showWeekReport();
                    break;
                case 3:
                    tvTitle.setText(R.string.ReportMonthTitle);
                    showMonthReport();
                    break;
            }
        }
    }

    @Override
    public void setReportDate(int startTime, float timeZone) {

        // startTime is in seconds; multiplying by 1000L in long keeps values such as 1,700,000,000
        // from overflowing int when converted to milliseconds.
        LogUtil.log(TAG + " setReportDate type:" + reportType + ",zone:" + timeZone + ",reportTitleTime:" + startTime + ",date:" + StringUtil.DATE_FORMAT.format(new Date(startTime * 1000L)));
    }

    @Override
    public int getReportType() {
        return this.reportType;
    }

    private ReportTypeDialog.ReportTypeChangedListener reportTypeChangedListener = new ReportTypeDialog.ReportTypeChangedListener() {
        @Override
        public void onTypeChanged(int whichType) {
            changeReport(whichType);
        }
    };

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Drawable rightDrawable = getResources().getDrawable(R.drawable.report_nav_btn_dropdown);
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
        }
    };


    /**
     * Pending messages and errorRun are removed so that they cannot reach mHandler code that
     * touches views ButterKnife.reset has just released.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
        mHandler.removeMessages(MSG_WHAT_START_DOWNLOAD);
        mHandler.removeMessages(MSG_ERROR);
        mHandler.removeMessages(MSG_WHAT_DISCONNECTED);
        mHandler.removeCallbacks(errorRun);
        LogUtil.log(TAG + " onDestroyView------------");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Unregistering here means device events stop while the fragment is paused; syncData registers
     * the callback again on its next run.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mManager != null) {
            mManager.unRegistCallBack(mCallback);
        }
    }

    private String firstUrl;

    /**
     * 初始化WebView
     */
    @SuppressLint("JavascriptInterface")
    @SuppressWarnings("deprecation")
    private void initWeb() {
        checkNet();
        WebSettings mWebSettings = mReportWeb.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setBuiltInZoomControls(false);
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebSettings.setLoadsImagesAutomatically(true);
        } else {
            mWebSettings.setLoadsImagesAutomatically(false);
        }

        Js2Android js2Android = new Js2Android();
        mReportWeb.addJavascriptInterface(js2Android, "sleepace");
        // A color value of 0 is fully transparent, so the fragment's own background shows behind
        // the page.
        mReportWeb.setBackgroundColor(0);
        mReportWeb.setWebViewClient(webViewClient);
        mReportWeb.setWebChromeClient(chromeClient);

        mReportWeb.getSettings().setPluginState(WebSettings.PluginState.ON);
        // WebView holds one chrome client, so this plain WebChromeClient replaces chromeClient set
        // just above.
        mReportWeb.setWebChromeClient(new WebChromeClient());


    }

    /**
     * Offline it also hides the spinner, since no page load will finish to hide it.
     */
    private void checkNet() {
        if (!NetUtils.isNetworkConnected(mActivity)) {
            hideLoading();
            mReportWeb.setVisibility(View.GONE);
            mWebFialed.setVisibility(View.VISIBLE);
            return;
        } else {
            mReportWeb.setVisibility(View.VISIBLE);
            mWebFialed.setVisibility(View.GONE);
        }
    }


    /**
     * JS调用android
     */
    public class Js2Android {
        @JavascriptInterface
        public void androidMethod() {
        }


        @JavascriptInterface
        public void shareLink(final String startTime, final boolean haveReport, final String order) {
            startT = startTime;
            ReportFragment.this.haveReport = haveReport;
            ReportFragment.this.order = order;
            // With tab 1, start time 1700000000 and order 2 this gives the daily URL +
            // "?plat=android&lang=…&userId=42&startTime=1700000000&order=2".
            shareUrl = getLinkUrl(mCurrentTab) + mCommonUrlAgs + "&startTime=" + startTime + "&order=" + order;
            mHandler.sendEmptyMessage(haveReport ? 1 : 0);

        }
    }

    private int mCurrentItemName;
    /**
     * Twelve seconds, after which errorRun treats a started page as failed.
     */
    private static final int LOAD_WEB_TIMEOUT = 12 * 1000;
    private String startT;
    private boolean haveReport;
    private String shareUrl;
    private WebViewClient webViewClient = new WebViewClient() {

        // The isAdded guard skips pages that start after the fragment is detached. Each start
        // posts another errorRun; onPageFinished removes every pending one at once.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (!isAdded()) {
                return;
            }
            showLoading();
            mHandler.postDelayed(errorRun, LOAD_WEB_TIMEOUT);
            LogUtil.log("onPageStarted:" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!isAdded()) {
                return;
            }
            // The very first finished page triggers one more load of firstUrl, so the spinner
            // stays up until that second load finishes.
            if (onlyOnce) {
                mReportWeb.loadUrl(firstUrl);
            }
            mHandler.removeCallbacks(errorRun);
            if (!onlyOnce) {
                hideLoading();
            }
            onlyOnce = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }


        // The first SSL error asks the user; giving up or cancelling the dialog both cancel the
        // load, so a page with a bad certificate is never shown. When mFrom is "RawDataActivity",
        // giving up also opens RawDataActivity.
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            if (!ActivityUtil.isActivityAlive(getActivity())) {
                return;
            }
            if (!isAdded()) {
                return;
            }
            if (!hasShowedSSlDialog) {
                hasShowedSSlDialog = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.ssl_error);
                builder.setNegativeButton(R.string.give_up, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        if (mFrom != null && mFrom.equals("RawDataActivity")) {
                            startActivity(RawDataActivity.class);
                        }

                    }
                });
                AlertDialog dialog1 = builder.create();
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                });
                dialog1.show();
            } else {
                handler.cancel();
            }
        }

        // Returning false lets the WebView load the URL itself. URLs containing either marketplace
        // substring, and any http or https URL, load in place; any other scheme returns true, so
        // nothing is loaded.
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {// 阻止其他网页跳转
            LogUtil.logTemp("shouldOverrideUrlLoading==============" + url);
            if (url.contains("taobao") || url.contains("tmall")) {
                return false;
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                return false;
            } else {
                return true;
            }
        }
    };

    /**
     * Ignores requests for a full-screen custom view, so such content is not shown.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
        }
    };


    public static final String EXTRA_RESULT = "extra_result";
    public static final String EXTRA_PLATFORM = "extra_platform";

    /**
     * Default platform list; initShareData replaces it before the grid is built, and its order
     * must match mPlatformNameRes index by index.
     */
    private SHARE_MEDIA[] medicas = new SHARE_MEDIA[]{
            SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN,
            SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ
    };

    private SHARE_MEDIA mCurrentMedica;
    private int[] mPlatformNameRes;
    private int[] mPlatformDrawableRes;
    private String order;

    /**
     * A new dialog is built on every share click; the setView callback fills in the platforms and
     * wires the grid when the dialog lays out its view.
     */
    private void showShareDialog() {
        if (!isAdded()) {
            return;
        }
        mShareDialog = new CommonDialog(mActivity, R.style.DateDialog, R.layout.activity_common_share, 1.0f);
        Window window = mShareDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.common_dialog_style);
        mShareDialog.setMethod(new CommonDialog.Method() {

            @Override
            public void setView(CommonDialog dialog, View view) {
                initView(view);
                initShareData();
                mGdShares.setAdapter(new PlatFormAdapter());
                mGdShares.setOnItemClickListener(listener);
            }
        });
        mShareDialog.show();
    }

    /**
     * Position i in the name, icon and platform arrays must describe the same platform, since the
     * adapter and click listener index them alike. Simplified Chinese gets three platforms; any
     * other language gets one, and a new Facebook share helper is created on each call, with
     * results only logged.
     */
    private void initShareData() {
        if (LanguageUtil.isSimpleChinese()) {
            this.mPlatformNameRes = new int[]{R.string.sina, R.string.friend_cicle, R.string.weixin_login};
            this.mPlatformDrawableRes = new int[]{R.drawable.btn_share_weibo, R.drawable.btn_share_weixin_friend, R.drawable.btn_share_weixin};
            medicas = new SHARE_MEDIA[]{SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN,};
        } else {
            this.mPlatformNameRes = new int[]{R.string.Facebook};
            this.mPlatformDrawableRes = new int[]{R.drawable.btn_share_facebook, R.drawable.btn_share_google};
            medicas = new SHARE_MEDIA[]{SHARE_MEDIA.FACEBOOK};
            //Facebook

            facebookShare = new FaceBookShareUtils(mActivity, new FacebookCallback() {
                @Override
                public void onSuccess(Object o) {
                    LogUtil.d("onSuccess=====" + o);

                }

                @Override
                public void onCancel() {
                    LogUtil.d("onCancel=====");
                }

                @Override
                public void onError(FacebookException e) {
                    LogUtil.d("error=====" + e);
                }
            });
        }
    }

    /**
     * Finds the grid that the adapter fills and makes the cancel text close the dialog.
     */
    private void initView(View view) {
        mGdShares = (GridView) view.findViewById(R.id.dialog_share_gd);
        view.findViewById(R.id.dialog_share_tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidShareDialog();
            }
        });
    }

    /**
     * isAdded and isShowing checks let this be called from share callbacks after the dialog or
     * fragment is already gone.
     */
    private void hidShareDialog() {
        if (!isAdded()) {
            return;
        }
        if (mShareDialog != null && mShareDialog.isShowing()) {
            mShareDialog.dismiss();
        }
    }

    /**
     * The grid's size comes from the name array, so only that many icons are read; each cell is
     * inflated fresh instead of reusing the recycled view.
     */
    class PlatFormAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPlatformNameRes.length;
        }

        @Override
        public Object getItem(int i) {
            return mPlatformNameRes[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = View.inflate(mActivity, R.layout.view_share, null);
            ImageView icon = (ImageView) view.findViewById(R.id.share_pic);
            TextView name = (TextView) view.findViewById(R.id.share_tv);
            icon.setImageResource(mPlatformDrawableRes[i]);
            name.setText(mPlatformNameRes[i]);
            return view;
        }

    }

    private FaceBookShareUtils facebookShare;
    /**
     * The tapped position selects the platform. WEIXIN and WEIXIN_CIRCLE share a web card with
     * thumbnail and description, with a real title only for the circle. GOOGLEPLUS needs its app
     * installed and mGoogleApiClient set. FACEBOOK goes through the helper with the server's share
     * image URL. Any other platform sends plain text: the description followed by shareUrl.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            mCurrentMedica = medicas[i];
            mCurrentItemName = mPlatformNameRes[i];

            if (mCurrentMedica == SHARE_MEDIA.WEIXIN_CIRCLE || mCurrentMedica == SHARE_MEDIA.WEIXIN) {

                UMWeb web = new UMWeb(shareUrl);
                String title = mCurrentMedica == SHARE_MEDIA.WEIXIN_CIRCLE ? getString(R.string.share_detail1) : "   ";
                web.setTitle(title);//标题
                UMImage image = new UMImage(mActivity, R.drawable.report_pic_share);
                web.setThumb(image);  //缩略图
                web.setDescription(getDescByType(mCurrentMedica));//描述

                new ShareAction(mActivity).withMedia(web)
                        .setPlatform(mCurrentMedica)
                        .setCallback(umShareListener)
                        .share();
            } else if (mCurrentMedica == SHARE_MEDIA.GOOGLEPLUS) {
                boolean exist = getAppInfo();
                if (exist) {
                    if (mGoogleApiClient != null) {
                        Intent shareIntent = new PlusShare.Builder(mActivity)
                                .setType("text/plain")
                                .setContentUrl(Uri.parse(shareUrl))
                                .setText(getString(R.string.share_detail1))
                                .getIntent();
                        startActivityForResult(shareIntent, 0);
                    }
                } else {
                    DialogUtil.showTips(mActivity, getString(R.string.can_not_share, "Google+"));
                }

            } else if (mCurrentMedica == SHARE_MEDIA.FACEBOOK) {
                facebookShare.share(getString(R.string.menu_report), WebUrlConfig.SERVER_HOST + WebUrlConfig.URL_SHARE_IMG
                        , "", shareUrl);
            } else {
                new ShareAction(mActivity).withText(getDescByType(mCurrentMedica) + shareUrl)
                        .setPlatform(mCurrentMedica)
                        .setCallback(umShareListener).share();
            }


        }
    };

    /**
     * onStart shows the progress dialog and arms a 35-second timeout that closes it. Result, error
     * and cancel cancel the timeout only if the dialog is still showing; each reports the outcome
     * through setResult.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            SocializeUtils.safeShowDialog(dialog);
            handler.postDelayed(timeOTrun, 35 * 1000);
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            if (dialog.isShowing()) {
                handler.removeCallbacks(timeOTrun);
                SocializeUtils.safeCloseDialog(dialog);
            }
            statisticsShareArticle(platform);
            setResult(platform, true);
            DialogUtil.showTips(mActivity, getString(R.string.share_successful));
            hidShareDialog();

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            String message = t.getMessage();
            // Only the part of the error message before the first colon is checked; if it contains
            // "2008", the tip names the tapped platform, otherwise a general failure tip is shown.
            if (message.split(":")[0].contains("2008")) {
                DialogUtil.showTips(mActivity, getString(R.string.can_not_share, getString(mCurrentItemName)));
            } else {
                DialogUtil.showTips(mActivity, getString(R.string.share_failed));
            }
            if (dialog.isShowing()) {
                handler.removeCallbacks(timeOTrun);
                SocializeUtils.safeCloseDialog(dialog);
            }
            setResult(platform, false);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

            if (dialog.isShowing()) {
                handler.removeCallbacks(timeOTrun);
                SocializeUtils.safeCloseDialog(dialog);
            }
            setResult(platform, false);
        }

    };

    private final int MSG_TIME_OUT = 0x00001;
    /**
     * Carries only the timeOTrun posts; the MSG_TIME_OUT case has no action.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIME_OUT:
                    break;
            }
        }
    };

    private Runnable timeOTrun = new Runnable() {
        @Override
        public void run() {
            if (ActivityUtil.isActivityAlive(mActivity)) {
                SocializeUtils.safeCloseDialog(dialog);
            }
        }
    };

    /**
     * Sets the host activity's result to RESULT_OK with the success flag and platform in extras,
     * then closes the share dialog.
     */
    private void setResult(SHARE_MEDIA platform, boolean isSuccess) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT, isSuccess);
        intent.putExtra(EXTRA_PLATFORM, platform);
        mActivity.setResult(Activity.RESULT_OK, intent);
        hidShareDialog();
    }

    private int shareType;

    /**
     * Maps the four listed platforms to 0 through 3; any other platform leaves shareType at its
     * previous value.
     */
    private void statisticsShareArticle(SHARE_MEDIA platform) {
        if (platform.equals(SHARE_MEDIA.WEIXIN)) {
            shareType = 0;
        } else if (platform.equals(SHARE_MEDIA.WEIXIN_CIRCLE)) {
            shareType = 1;
        } else if (platform.equals(SHARE_MEDIA.QQ)) {
            shareType = 2;
        } else if (platform.equals(SHARE_MEDIA.QZONE)) {
            shareType = 3;
        }
    }

    /**
     * QQ and any unlisted platform get an empty description. The SINA text passes through
     * appNamePlaceHolder before use.
     */
    private String getDescByType(SHARE_MEDIA platform) {
        String des = "";
        switch (platform) {
            case SINA:
                String rawText = getString(R.string.share_detail3);
                des = SleepUtil.appNamePlaceHolder(mActivity, rawText);
                break;
            case WEIXIN:
                des = getString(R.string.share_detail2);
                break;
            case WEIXIN_CIRCLE:
                des = getString(R.string.share_detail2);
                break;
            case QQ:

                break;
            case GOOGLEPLUS:
                des = getString(R.string.share_detail1);
                break;
            case FACEBOOK:
                des = getString(R.string.share_detail1);
                break;

        }
        return des;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Lists activities that answer ACTION_MAIN with CATEGORY_DEFAULT and returns true only when
     * one has both the expected label and package name; the sort by display name does not change
     * the result.
     */
    private boolean getAppInfo() {
        final PackageManager pm = mActivity.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> mApps = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
        Collections.sort(mApps, new ResolveInfo.DisplayNameComparator(pm));
        for (ResolveInfo resolve : mApps) {
            String label = resolve.loadLabel(pm).toString();
            String packageName = resolve.activityInfo.packageName;
            if (!label.equals("Google+") || !packageName.equals("com.google.android.apps.plus")) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * These ids differ from the 0, 1, 100, 101 and MSG_ERROR values that share mHandler's switch.
     */
    private final int MSG_WHAT_START_DOWNLOAD = 71000;
    private final int MSG_WHAT_DISCONNECTED = 71001;

    /**
     * Events are dropped when the fragment is detached or no sync is running. A connect started by
     * downloadHistory ends here: CONNECTED posts the download start and DISCONNECT posts the
     * failure message.
     */
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String devName, CONNECTION_STATE deviceState) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (!isAdded() || !ActivityUtil.isActivityAlive(activity)) {
                return;
            }
            if (!isSyncingData) {
                return;
            }
            switch (deviceState) {
                case CONNECTED:
                    mHandler.sendEmptyMessage(MSG_WHAT_START_DOWNLOAD);
                    break;
                case DISCONNECT:
                    mHandler.sendEmptyMessage(MSG_WHAT_DISCONNECTED);
                    break;
            }
        }

        @Override
        public void onDataCallback(CallbackData callbackData) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (!isAdded() || !ActivityUtil.isActivityAlive(activity)) {
                return;
            }
        }
    };

    /**
     * Every path into this handler checks isAdded and a live activity first, since device
     * callbacks and bridge calls can arrive after the view is gone.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (!isAdded() || !ActivityUtil.isActivityAlive(activity)) {
                return;
            }
            switch (msg.what) {
                case MSG_WHAT_START_DOWNLOAD:
                    SleepDataRemarkDao sleepDataRemarkDao = new SleepDataRemarkDao();
                    // The last stored sync time from the database is the start of the range and
                    // now in seconds is the end, e.g. 1700000000 to 1700086400 asks for one day.
                    // Progress comes back to this handler as what 100 or 101.
                    int syncTime = sleepDataRemarkDao.getSleepData(GlobalInfo.user.getUserId());
                    int endTime = (int) (System.currentTimeMillis() / 1000);
                    if (mManager.getSleepAidManager() instanceof NoxManager
                            || mManager.getAlarmManager() instanceof NoxManager) {
                        NoxManager noxManager = (NoxManager) (mManager.getSleepAidManager() instanceof NoxManager ? mManager.getSleepAidManager() : mManager.getAlarmManager());
                        noxManager.downHistory(syncTime, endTime, mHandler, NoxManager.HistoryUpdateStatus.STATUS_FINISH);
                    } else {
                        mManager.downHistory(syncTime, endTime, mHandler);
                    }
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                            10, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.synchronize_report_start));
                    LogUtil.logE(TAG + "同步报告开始");
                    break;
                // arg1 is the count done and arg2 the total; the sync ends once arg1 reaches arg2.
                // For 3 of 5 it only logs; at 5 of 5 the page reloads. A total of 0 gives 0 >= 0,
                // so it ends at once with the no-new-report tip, and a total of 0xffff hands
                // syncError the "non_no_report" desc URL.
                case 100:
                    LogUtil.logTemp(TAG + "同步报告:" + msg.arg1 + "---总数：" + msg.arg2);
                    if (msg.arg1 >= msg.arg2) {
                        hideLoading();
                        isSyncingData = false;

                        //无新数据
                        if (msg.arg2 == 0xffff) {
                            String url = SleepUtil.getDescUrl("non_no_report");
                            syncError(url);
                        } else if (msg.arg2 == 0) {
                            DialogUtil.showTips(mActivity, R.string.no_new_report);
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                                    10, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.no_report9));
                        } else {
                            refreshH5();
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                                    10, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.synchronize_report_success));
                            LogUtil.logTemp(TAG + "同步报告成功，去查找数据:" + msg.arg2);
                        }
                    }
                    break;
                // On failure the help URL is chosen by monitor type: SleepDot uses the sleepdot
                // key, or the sleepdot2 key when deviceType is 16; Reston uses the reston or
                // pillow key depending on hasRestOn; AppManager uses the app key; any other type
                // passes null.
                case 101:
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                            10, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.synchronize_report_fail));
                    hideLoading();
                    isSyncingData = false;
                    LogUtil.logE(TAG + "同步报告出错");
                    DialogUtil.showTips(mActivity, R.string.no_new_report);
                    String url = null;
                    if (mManager.getMonitorManager() instanceof SleepDotManager) {
                        url = SleepUtil.getDescUrl("sleepdot_no_report");
                        if (mManager.getMonitorDevice() != null) {
                            if (mManager.getMonitorDevice().deviceType == 10) {
                                url = SleepUtil.getDescUrl("sleepdot_no_report");
                            } else if (mManager.getMonitorDevice().deviceType == 16) {
                                url = SleepUtil.getDescUrl("sleepdot2_no_report");
                            }
                        }

                    } else if (mManager.getMonitorManager() instanceof RestonManager) {
                        url = SceneUtils.hasRestOn() ? SleepUtil.getDescUrl("reston_no_report") : SleepUtil.getDescUrl("pillow_no_report");
                    } else if (mManager.getMonitorManager() instanceof AppManager) {
                        url = SleepUtil.getDescUrl("app_no_report");
                    }

                    syncError(url);
                    break;
                // The failure dialog describes the sleep-aid device type when hasNox is true,
                // otherwise the monitor device type.
                case MSG_WHAT_DISCONNECTED:
                    hideLoading();
                    isSyncingData = false;
                    DialogUtil.showConnectFailDialg(SceneUtils.hasNox()? SceneUtils.getSleepHelpDeviceType(100): SceneUtils.getMonitorDeviceType(100), mActivity);
                    break;
                // Messages 0 and 1 come from the bridge's haveReport flag; INVISIBLE keeps the
                // button's layout space so the header does not shift.
                case 0:
                    if (mRlShare.getVisibility() == View.VISIBLE) {
                        mRlShare.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 1:
                    if (mRlShare.getVisibility() == View.INVISIBLE) {
                        mRlShare.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_ERROR:
                    hideLoading();
                    mWebFialed.setVisibility(View.VISIBLE);
                    mReportWeb.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Posts the report start time and current tab to the share endpoint off the main thread;
     * onPostExecute returns if the activity is gone, and a reply that is not valid JSON only
     * prints its stack trace.
     */
    private class NoticeServiceClientTask extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("startTime", startT);
            params.put("type", mCurrentTab);
            String data = NetUtils.post(WebUrlConfig.URL_DATA_SHARE, params);
            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!ActivityUtil.isActivityAlive(mActivity)) {
                return;
            }
            if (!TextUtils.isEmpty(s)) {
                try {
                    JSONObject rootJson = new JSONObject(s);
                    if (!rootJson.isNull("status")) {
                        int status = rootJson.optInt("status");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean isRun = false;

    /**
     * Fires when no onPageFinished arrives within the timeout; it hides the spinner and posts
     * MSG_ERROR so the failure layout replaces the WebView.
     */
    private Runnable errorRun = new Runnable() {
        @Override
        public void run() {
            hideLoading();
            isRun = true;
            mHandler.sendEmptyMessage(MSG_ERROR);
        }
    };

    /**
     * Acts only when the spinner is hidden, so repeated calls are harmless; the share button is
     * hidden while loading. The null check covers calls after the views are reset.
     */
    @Override
    public void showLoading() {
        if (mPbContainer != null) {
            if (mPbContainer.getVisibility() == View.GONE) {
                mPbContainer.setVisibility(View.VISIBLE);
                mRlShare.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The share button comes back only when the network is connected and the last shareLink call
     * reported a report; otherwise it stays hidden after loading.
     */
    @Override
    public void hideLoading() {
        if (!isAdded()) {
            return;
        }
        if (mPbContainer != null) {
            if (mPbContainer.getVisibility() == View.VISIBLE) {
                mPbContainer.setVisibility(View.GONE);
                if (NetUtils.NetWorkConnect(mActivity)) {
                    if (haveReport) {
                        mRlShare.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
