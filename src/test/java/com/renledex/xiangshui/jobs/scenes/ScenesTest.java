package com.renledex.xiangshui.jobs.scenes;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.scenes.activitys.DeviceConnectionActivity;
import com.renledex.xiangshui.scenes.activitys.SelectSceneActivity;
import com.renledex.xiangshui.scenes.activitys.SmartModeSettingActivity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.scenes.activitys.SleepAidSettingActivity;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import standin.ble.BleDevices;
import standin.ble.Nox2StandIn;
import standin.webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sleep aid from the home tab: with the phone as sleep-aid device its time is saved and shown again (kept on the
 * phone only, as the page sends nothing to the server for the phone); with a Nox2 B chosen as sleep-aid device in the
 * smart mode page its light and time go to the lamp and the server and are shown again
 */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

    /**
     * Upper bound in milliseconds for each runUntil wait, so a screen that never opens fails the
     * test after 30 s instead of hanging it.
     */
    private static final long TIMEOUT = 30000;

    private WebApiServer server;
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port. Every URL below is built from getPort(), so
        // nothing depends on a fixed port.
        server = new WebApiServer(0);
        server.start();
        // Set before AppRun is built and the app starts. tearDown clears it so it does not carry
        // over into later tests.
        System.setProperty("robolectric.bindRealServices", "true");
        // The account must exist on the server before the app signs in with StartRun's
        // credentials.
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        AppRun.pointHostAt(server.getPort());
        BleDevices.install(RuntimeEnvironment.getApplication());
        // the control tab's kind shown is a static an earlier test's devices set
        com.renledex.xiangshui.control.fragment.ControlFragment.setCurrentControlDeviceType((short) -1);
        // A PrintStream that drops every byte, so AppRun's output is discarded.
        run = new AppRun(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        }));
    }

    @After
    public void tearDown() {
        // try/finally: if the disconnect or close throws, the BLE devices, the property and the
        // server are still released, so the next test starts without left-over devices on a fresh
        // port.
        try {
            // the Nox2 B manager is an app singleton and outlives the test: its link ends with the stand-in
            Device nox2 = new Device();
            // Built only to reach the manager for type 11, the type the Nox2 B is bound with in
            // the test below.
            nox2.deviceType = 11;
            nox2.deviceId = "";
            DeviceManager.getManager(RuntimeEnvironment.getApplication(), nox2).disconnect();
            // Lets the disconnect run before the app is closed.
            run.runFor(500);
            run.close();
        } finally {
            BleDevices.uninstall();
            System.clearProperty("robolectric.bindRealServices");
            server.stop();
        }
    }

    private MainActivity signIn() {
        run.launch();
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        MainActivity main = run.runUntil(MainActivity.class, TIMEOUT);
        // Gives the home tab time to load after MainActivity appears, before its views are tapped.
        run.runFor(1000);
        return main;
    }

    /** Binds a device to the account on the web API stand-in, as the app does when it binds one */
    private void bind(String deviceId, int deviceType) throws Exception {
        // Login answers with the session cookie that the bind request must carry.
        String cookie = post("/pro/account/login", null, "username=" + StartRun.ACCOUNT + "&password=" + StartRun.PASSWORD);
        post("/pro/account/device/bind", cookie, "deviceId=" + deviceId + "&deviceType=" + deviceType
                + "&deviceName=" + deviceId + "&deviceVersion=1.0");
    }

    /**
     * Sends a form POST and returns the session cookie. This is the first name=value pair of
     * Set-Cookie, or the cookie passed in when the response sets none, which is null if none was
     * passed either.
     */
    private String post(String path, String cookie, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        // The body is sent as given, not URL-encoded, so values holding '&', '=' or '%' would
        // break the fields apart.
        c.getOutputStream().write(body.getBytes("UTF-8"));
        // Opening the input stream sends the request, and HttpURLConnection throws on an error
        // status, so a failed login or bind fails the test.
        c.getInputStream().close();
        String set = c.getHeaderField("Set-Cookie");
        // For example, "SID=abc; Path=/" gives "SID=abc".
        return set == null ? cookie : set.split(";")[0];
    }

    /** The sleep scene's sleep-aid device type and the config of that device as the server keeps them */
    private static JSONObject sleepAidOnServer() throws Exception {
        // Goes through the app's NetUtils rather than post(), and the tests call it only after
        // signIn.
        JSONObject data = new JSONObject(NetUtils.post(WebUrlConfig.URL_SCENE_INFO, new HashMap<String, Object>()))
                .getJSONObject("data");
        JSONArray configs = data.getJSONArray("configs");
        for (int i = 0; i < configs.length(); i++) {
            // The first config of type 11 wins. With none it returns null, and the caller's getInt
            // then throws, failing the test.
            if (configs.getJSONObject(i).getInt("deviceType") == 11) {
                return configs.getJSONObject(i);
            }
        }
        return null;
    }

    /** A finger dragged along a view from one fraction of its width to another */
    private static void drag(View v, float from, float to) throws InterruptedException {
        // All events share one down time t, and the event times are synthetic. The five moves
        // split the path evenly: on a 500 px bar from 0.1 to 0.8 they land at x = 120, 190, 260,
        // 330 and 400.
        long t = android.os.SystemClock.uptimeMillis();
        // The vertical middle keeps every event inside the view's bounds.
        int y = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * from, y, 0));
        for (int i = 1; i <= 5; i++) {
            float x = v.getWidth() * (from + (to - from) * i / 5);
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
            Thread.sleep(50);
        }
        // Real pauses between events, while the UP event is stamped t + 200, after the last move
        // at t + 100.
        Thread.sleep(300);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, v.getWidth() * to, y, 0));
    }

    private SleepAidSettingActivity openSetting(MainActivity main) {
        run.tap(main.findViewById(R.id.iv_sleep_aid_setting));
        SleepAidSettingActivity setting = run.runUntil(SleepAidSettingActivity.class, TIMEOUT);
        // Lets the page load its saved values before its texts are read.
        run.runFor(500);
        return setting;
    }

    private static String texts(android.app.Activity a) {
        return AppRun.texts(a.getWindow().getDecorView());
    }

    @Test
    public void phoneSleepAidTimeIsSavedAndShownAgain() {
        MainActivity main = signIn();

        SleepAidSettingActivity setting = openSetting(main);
        // The time is 45 before any change. The page's texts are the failure message.
        assertTrue(texts(setting), texts(setting).contains("45"));
        run.tap(setting.findViewById(R.id.si_wakeup_time_range));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // the wheel offers 15, 30, 45 and 60 minutes; the user picks 30
        ((WheelView) dialog.findViewById(R.id.dialog_scene_sleephelper_phone_wv_time)).setCurrentItem(1);
        run.tap(dialog.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_complete));
        run.tap(setting.findViewById(R.id.tv_right));
        run.runUntil(MainActivity.class, TIMEOUT);

        // Opened anew from the same MainActivity, so the 30 shown must come from what was saved.
        SleepAidSettingActivity again = openSetting(main);
        assertTrue(texts(again), texts(again).contains("30"));
    }

    @Test
    public void nox2BChosenAsSleepAidGetsItsLightAndTimeOnTheLampAndServer() throws Exception {
        Nox2StandIn lamp = (Nox2StandIn) BleDevices.add(BleDevices.Kind.NOX2_B, "N2A2401000002");
        bind("N2A2401000002", 11);
        MainActivity main = signIn();

        // the control tab's smart mode page: the Nox2 becomes the sleep-aid device, set on the lamp and the server
        run.tap(main.findViewById(R.id.main_menu_dt_control));
        run.runFor(1000);
        run.tap(main.findViewById(R.id.iv_go_smart_mode_setting));
        SmartModeSettingActivity mode = run.runUntil(SmartModeSettingActivity.class, TIMEOUT);
        run.tap(mode.findViewById(R.id.rb_sleephelper_nox2));
        run.tap(mode.findViewById(R.id.header_tv_right));
        run.runUntil(MainActivity.class, TIMEOUT);
        // The choice made on the smart mode page is recorded as type 11, and byte 18 of the lamp's
        // scene config already holds 45.
        assertEquals(11, SceneUtils.getSleepHelpDeviceType(100));
        assertEquals(45, lamp.getSceneConfig()[18]);

        // the home tab's sleep-aid setting is now the lamp's: 60 minutes and another brightness
        run.tap(main.findViewById(R.id.main_menu_dt_scene));
        run.runFor(1000);
        SleepAidSettingActivity setting = openSetting(main);
        // Waits up to 100 × 200 ms = 20 s for the lamp link. Nothing asserts the link here;
        // without it the lamp checks below fail.
        for (int i = 0; i < 100 && !lamp.isConnected(); i++) {
            run.runFor(200);
        }
        run.tap(setting.findViewById(R.id.si_wakeup_time_range));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.dialog_scene_sleephelper_phone_wv_time)).setCurrentItem(3);
        run.tap(dialog.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_complete));
        SeekBar brightness = (SeekBar) setting.findViewById(R.id.sb_brightness_progress);
        drag(brightness, 0.1f, 0.8f);
        run.runFor(500);
        int chosen = brightness.getProgress();
        // Checks that the drag moved the bar before the value is compared with the lamp and the
        // server.
        assertTrue(String.valueOf(chosen), chosen > 30);
        run.tap(setting.findViewById(R.id.tv_right));
        run.runUntil(MainActivity.class, TIMEOUT);
        byte[] onLamp = lamp.getSceneConfig();
        // As read here, byte 18 of the lamp's config is the time and byte 10 the brightness. A
        // byte compares signed, so a progress above 127 would read back negative.
        assertEquals(60, onLamp[18]);
        assertEquals(chosen, onLamp[10]);
        JSONObject onServer = sleepAidOnServer();
        assertEquals(60, onServer.getInt("aidingTime"));
        assertEquals(chosen, onServer.getInt("lightIntensity"));

        SleepAidSettingActivity again = openSetting(main);
        assertTrue(texts(again), texts(again).contains("60"));
        assertEquals(chosen, ((SeekBar) again.findViewById(R.id.sb_brightness_progress)).getProgress());
    }

    @Test
    public void smartSocketLinkedToTheFallAsleepSceneIsSavedAndShownAgain() throws Exception {
        // a smart socket named by the user and a Z6 of the account
        String cookie = post("/pro/account/login", null, "username=" + StartRun.ACCOUNT + "&password=" + StartRun.PASSWORD);
        // Bound by hand rather than through bind() because it needs a nickname, which the
        // connection page must show later.
        post("/pro/account/device/bind", cookie, "deviceId=SOCKET0000051&deviceType=28&deviceName=SOCKET0000051"
                + "&nickName=Lamp&deviceVersion=1.05");
        bind("Z6A2401000051", 26);
        MainActivity main = signIn();

        // the control tab's link button: with a socket and a Z6 the device connection page
        run.tap(main.findViewById(R.id.main_menu_dt_control));
        run.runFor(1000);
        run.tap(main.findViewById(R.id.iv_go_smart_mode_setting));
        DeviceConnectionActivity links = run.runUntil(DeviceConnectionActivity.class, TIMEOUT);
        run.runFor(500);
        // Before any link, the sleep device row shows the "none" string.
        assertEquals(links.getString(R.string.none), ((TextView) links.findViewById(R.id.tv_sleep_device)).getText().toString());
        run.tap(links.findViewById(R.id.rl_sleep_scene));
        SelectSceneActivity select = run.runUntil(SelectSceneActivity.class, TIMEOUT);
        run.runFor(500);
        // the Z6 watches, the socket is switched on at falling asleep
        run.tap(select.findViewById(R.id.rb_monitor_z500_600));
        // (the socket boxes are made in code, with ids of their own and no name: a plain tap)
        select.findViewById(SelectSceneActivity.SOCKET_OPEN_ID + 1).performClick();
        run.runFor(300);
        View right = select.findViewById(R.id.header_tv_right);
        // The header shows either a text or an image button, so whichever is visible is tapped.
        right = right.getVisibility() == View.VISIBLE ? right : select.findViewById(R.id.header_im_right);
        // off the network the page keeps the choice and sends nothing
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) select
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline tap.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network means no network for the page.
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        run.tap(right);
        run.runFor(500);
        assertTrue(run.top() instanceof SelectSceneActivity);
        // Restored before the server is queried and before the second tap.
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals(0, sceneOnServer().getJSONArray("socketConfigs").length());
        // on the network again it is saved
        run.tap(right);
        run.runUntil(DeviceConnectionActivity.class, TIMEOUT);
        run.runFor(500);

        JSONObject onServer = sceneOnServer();
        JSONArray sockets = onServer.getJSONArray("socketConfigs");
        assertEquals(1, sockets.length());
        assertEquals("SOCKET0000051", sockets.getJSONObject(0).getString("deviceId"));
        assertEquals(104, sockets.getJSONObject(0).getInt("sceneId"));
        assertEquals(SelectSceneActivity.OPERATION_OPEN, sockets.getJSONObject(0).getInt("operation"));
        assertTrue(onServer.getJSONArray("scenes").toString(), onServer.getJSONArray("scenes").toString()
                .contains("SOCKET0000051"));
        // The connection page shows the socket's nickname and the Z6's type name once it is back
        // on top.
        String shown = ((TextView) links.findViewById(R.id.tv_sleep_device)).getText().toString();
        assertTrue(shown, shown.contains("Lamp") && shown.contains(
                com.renledex.xiangshui.utils.SleepUtil.getDeviceTypeName(26)));
        // opened again the socket is chosen
        run.tap(links.findViewById(R.id.rl_sleep_scene));
        select = run.runUntil(SelectSceneActivity.class, TIMEOUT);
        assertTrue(((android.widget.CheckBox) select.findViewById(SelectSceneActivity.SOCKET_OPEN_ID + 1)).isChecked());
    }

    private static JSONObject sceneOnServer() throws Exception {
        return new JSONObject(NetUtils.post(WebUrlConfig.URL_SCENE_INFO, new HashMap<String, Object>())).getJSONObject("data");
    }
}
