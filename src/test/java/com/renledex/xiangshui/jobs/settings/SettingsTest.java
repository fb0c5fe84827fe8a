/*
 * Runs the app under Robolectric against a local WebApiServer to check the settings screen,
 * feedback, the splash advertisement, the host-change screen, log uploads, the crash handler and a
 * web page opened offline. setUp only starts the server, points the app at it and registers the
 * account; each test launches the app itself, most through signIn, which also opens the mine tab.
 * Tests that change static WebUrlConfig fields or the default uncaught-exception handler put the
 * old values back in a finally block, since statics outlive a test. Results are read from SPUtils,
 * the latest Toast or Dialog, the WebView found by WebViewFinder, and the server's own logs.
 */
package com.renledex.xiangshui.jobs.settings;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.ServiceHostChangeActivity;
import com.renledex.xiangshui.splash.activities.SplashActivity;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.renledex.xiangshui.mine.activitys.SettingActivity;
import com.renledex.xiangshui.mine.activitys.SuggestionFeedbackActivity;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;
import com.renledex.xiangshui.utils.CrashHandler;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.TraceLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import com.google.gson.JsonArray;

import standin.webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and feedback, run from the app's start against the web API stand-in */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Limit passed to every runUntil wait in this class.
     */
    private static final long TIMEOUT = 30000;

    private WebApiServer server;
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        server = new WebApiServer(0);
        server.start();
        System.setProperty("robolectric.bindRealServices", "true");
        // Both the host and the account are set before any test launches the app.
        AppRun.pointHostAt(server.getPort());
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        // The app run's output goes to a stream whose write drops every byte.
        run = new AppRun(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        }));
    }

    @After
    public void tearDown() {
        run.close();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    /** Signs in through the app and opens the mine tab */
    private MainActivity signIn() {
        run.launch();
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        MainActivity main = run.runUntil(MainActivity.class, TIMEOUT);
        run.tap(main.findViewById(R.id.main_menu_dt_mine));
        run.runFor(500);
        return main;
    }

    @Test
    public void temperatureUnitAndClearCache() {
        MainActivity main = signIn();
        run.tap(main.findViewById(R.id.mine_item_setting));
        SettingActivity settings = run.runUntil(SettingActivity.class, TIMEOUT);
        run.tap(settings.findViewById(R.id.setting_rb_unit_f));
        run.runFor(1000);
        // The Fahrenheit button must store 2; the default 1 is returned when nothing was saved, so
        // 2 shows the tap was kept.
        assertEquals(2, SPUtils.getWithUserId("the_temperature_unit", 1).intValue());
        run.tap(settings.findViewById(R.id.setting_item_clear_cache));
        run.runFor(300);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The clear-cache tap only opens a confirmation; the cache is cleared after its confirm
        // button.
        run.tap(confirm.findViewById(R.id.dialog_exit_confirm));
        run.runFor(1500);
        assertEquals(settings.getString(R.string.clear_success), lastTip());
        // the terms of use: an H5 page of the server
        run.tap(settings.findViewById(R.id.about_item_terms));
        WebViewActivity web = run.runUntil(WebViewActivity.class, TIMEOUT);
        // The URL is taken from the first WebView in the page's view tree; passing it as the
        // assertion message shows the actual URL when the prefix check fails.
        String url = shadowOf(WebViewFinder.find(web.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/h5/help/index.html#terms"));
    }

    @Test
    public void feedbackIsSentOnlyWithAContactAndAText() {
        MainActivity main = signIn();
        run.tap(main.findViewById(R.id.mine_item_feedback));
        SuggestionFeedbackActivity feedback = run.runUntil(SuggestionFeedbackActivity.class, TIMEOUT);
        EditText text = (EditText) feedback.findViewById(R.id.suggestion_feedback_et_suggestion);
        EditText contact = (EditText) feedback.findViewById(R.id.suggestion_feedback_et_contact);
        // The contact field starts filled with the signed-in account.
        assertEquals(StartRun.ACCOUNT, contact.getText().toString());
        // Submit stays disabled until there is text to send.
        assertFalse(feedback.findViewById(R.id.bt_submit).isEnabled());
        run.type(text, "The alarm rang too early.");
        run.type(contact, "not a contact");
        run.tap(feedback.findViewById(R.id.bt_submit));
        // Read right after the tap with no run time, so the contact check happens on the tap
        // itself.
        assertEquals(feedback.getString(R.string.contact_error), ShadowToast.getTextOfLatestToast());
        run.type(contact, StartRun.ACCOUNT);
        run.tap(feedback.findViewById(R.id.bt_submit));
        run.runFor(1500);
        assertEquals(feedback.getString(R.string.feedback_success), lastTip());
        // A successful send closes the feedback screen.
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void splashShowsTheServersAdvertisementOnTheNextStart() {
        signIn();
        // Gives the first run time before it is closed; the advertisement checked on the next
        // start comes from that run.
        run.runFor(3000);
        run.close();
        run.launch();
        // Read at once after launch, before the splash can move on.
        Activity splash = run.top();
        assertTrue(splash instanceof SplashActivity);
        assertTrue(splash.findViewById(R.id.ad_container).isShown());
        assertTrue(((ImageView) splash.findViewById(R.id.iv_ad)).getDrawable() != null);
        // The splash must still lead on to the main screen.
        run.runUntil(MainActivity.class, TIMEOUT);
    }

    @Test
    public void hostChangeIsRefusedWithAnEmptyFieldAndSavedOtherwise() {
        run.launch();
        StartRun.chooseCountry(run, "CN");
        // No sign-in here: the host screen is opened straight from the login screen.
        run.runUntil(LoginActivity.class, TIMEOUT).startActivity(
                new Intent(run.top(), ServiceHostChangeActivity.class));
        ServiceHostChangeActivity hosts = run.runUntil(ServiceHostChangeActivity.class, TIMEOUT);
        EditText api = (EditText) hosts.findViewById(R.id.et_api_str);
        String host = "http://127.0.0.1:" + server.getPort();
        // The field starts with the host the app was pointed at in setUp.
        assertEquals(host, api.getText().toString());
        run.type(api, "");
        run.tap(hosts.findViewById(R.id.header_tv_right));
        assertEquals("API地址不能为空", lastTip());
        // An empty API field is refused and the screen stays open.
        assertFalse(hosts.isFinishing());
        // Any address different from the current one; one above the server's port is enough.
        String other = "http://127.0.0.1:" + (server.getPort() + 1);
        // Read before the save so the finally block can put them back.
        String discovery = WebUrlConfig.SERVER_DISCOVERY_HOST;
        int port = WebUrlConfig.SOCKET_PORT;
        try {
            run.type(api, other);
            run.type((EditText) hosts.findViewById(R.id.et_port_str), "9000");
            run.tap(hosts.findViewById(R.id.header_tv_right));
            assertTrue(hosts.isFinishing());
            assertEquals(other, WebUrlConfig.SERVER_HOST_CHINA);
            assertEquals(9000, WebUrlConfig.SOCKET_PORT);
            SharedPreferences sp = hosts.mSp;
            assertEquals(other, sp.getString("api_infos", ""));
            // The save also sets the first-install flag in the same preferences.
            assertTrue(sp.getBoolean("apk_first_install", false));
        } finally {
            // the hosts are static: the next test's start sets them again from the settings
            WebUrlConfig.SERVER_DISCOVERY_HOST = discovery;
            WebUrlConfig.SERVER_HOST_CHINA = host;
            WebUrlConfig.SOCKET_PORT = port;
        }
    }

    @Test
    public void statisticsAndTraceLogsAreUploadedOnTheNextStart() {
        // Code that checks Environment.getExternalStorageState() now sees mounted storage, which
        // the log files need.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both trace URLs are saved, then pointed at this server's log path, and restored in the
        // finally block.
        String china = WebUrlConfig.TRACE_LOG_URL_CHINA;
        String other = WebUrlConfig.TRACE_LOG_URL;
        // the trace log service is a setting of its own: here the stand-in
        WebUrlConfig.TRACE_LOG_URL_CHINA = WebUrlConfig.TRACE_LOG_URL =
                "http://127.0.0.1:" + server.getPort() + "/log-service/z1/log-op.do";
        try {
            MainActivity main = signIn(); // the sign-in is written to the statistics log
            String login = main.getString(R.string.login_success_log);
            TraceLog.LogAction(TraceLog.StopSleep, 0); // as AppManager writes a stopped night
            run.runFor(500);
            run.close();
            run.launch(); // the next start uploads the trace log, its sign-in the statistics log
            run.runUntil(MainActivity.class, TIMEOUT);
            boolean stats = false;
            boolean trace = false;
            // Polls up to 50 times, 200 apart, until both uploads have arrived.
            for (int i = 0; i < 50 && !(stats && trace); i++) {
                run.runFor(200);
                // logs(false) holds statistics entries under "log", logs(true) trace entries under
                // "op".
                stats = has(server.logs(false), "log", login);
                // The commas around both values keep a longer number from matching: were StopSleep
                // 5, ",5,0," would not match ",15,0,".
                trace = has(server.logs(true), "op", "," + TraceLog.StopSleep + ",0,");
            }
            assertTrue(stats);
            assertTrue(trace);
        } finally {
            WebUrlConfig.TRACE_LOG_URL_CHINA = china;
            WebUrlConfig.TRACE_LOG_URL = other;
        }
    }

    /**
     * True when any entry's value under key contains text; an empty array gives false.
     */
    private static boolean has(JsonArray logs, String key, String text) {
        for (int i = 0; i < logs.size(); i++) {
            if (logs.get(i).getAsJsonObject().get(key).getAsString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anUncaughtExceptionIsWrittenToTheCrashLog() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Kept so the finally block restores it, since the launch below replaces the process-wide
        // handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            run.launch(); // the splash screen sets the crash handler
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("broken on purpose");
                }
            }, "worker");
            t.start();
            // The handler runs on the dying thread before it ends, so after join the crash file
            // has been written.
            t.join();
            File[] logs = new File(CrashHandler.LOG_DIR).listFiles();
            String text = "";
            // listFiles gives null for a missing directory; the empty array then leaves text empty
            // and the assertion fails with that text.
            for (File f : logs == null ? new File[0] : logs) {
                if (f.getName().startsWith("crash-")) {
                    text += new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
                }
            }
            assertTrue(text, text.contains("thread: worker")
                    && text.contains("IllegalStateException: broken on purpose"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aWebPageOpenedOfflineIsShownWhenTheNetworkComesBack() {
        MainActivity main = signIn();
        run.tap(main.findViewById(R.id.mine_item_setting));
        SettingActivity settings = run.runUntil(SettingActivity.class, TIMEOUT);
        // The network is off before the terms page opens, so it starts in its no-network state.
        setNetwork(false);
        run.tap(settings.findViewById(R.id.about_item_terms));
        WebViewActivity web = run.runUntil(WebViewActivity.class, TIMEOUT);
        assertTrue(web.findViewById(R.id.web_no_net).isShown());
        setNetwork(true);
        // The broadcast lets the page notice the network is back.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run.runFor(500);
        assertFalse(web.findViewById(R.id.web_no_net).isShown());
        assertTrue(WebViewFinder.find(web.getWindow().getDecorView()).isShown());
    }

    /** Wi-Fi connected or no network at all */
    private static void setNetwork(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setActiveNetworkInfo(wifi ? info : null);
    }

    static class WebViewFinder {
        /**
         * Depth-first search in child order that returns the first WebView found, or null when
         * there is none.
         */
        static android.webkit.WebView find(android.view.View v) {
            if (v instanceof android.webkit.WebView) {
                return (android.webkit.WebView) v;
            }
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    android.webkit.WebView w = find(((android.view.ViewGroup) v).getChildAt(i));
                    if (w != null) {
                        return w;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Text of the latest toast when its view is a TextView; null when no toast was shown or its
     * view is something else.
     */
    private String lastTip() {
        Toast t = ShadowToast.getLatestToast();
        return t == null || !(t.getView() instanceof TextView) ? null : ((TextView) t.getView()).getText().toString();
    }
}
