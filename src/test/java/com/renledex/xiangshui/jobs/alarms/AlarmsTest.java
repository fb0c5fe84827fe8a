/*
 * Robolectric tests drive the app through AppRun against a local WebApiServer on a port it picks
 * itself. Most tests sign in, reach an alarm, remind or clock-sleep screen, turn wheels and tap,
 * then read the result back: from the server through NetUtils, from the BLE lamp object, or from
 * the socket server's description of a Nox. setUp registers the account and points the app at the
 * server before AppRun is built, and tearDown resets the static scene, alarm, remind and music
 * state so later tests start clean. Shared helpers open the alarm list, set the phone alarm to
 * 06:30, slide switches, pick wheel items and bind devices over plain HTTP.
 */
package com.renledex.xiangshui.jobs.alarms;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.scenes.HomeFragment2;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.utils.AlarmUtils;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.scenes.activitys.AddClockActivity;
import com.renledex.xiangshui.scenes.activitys.AlarmActivity;
import com.renledex.xiangshui.scenes.activitys.AlarmWakeUpWayActivity;
import com.renledex.xiangshui.scenes.activitys.ClockListActivity;
import com.renledex.xiangshui.scenes.activitys.PhoneEditClockActivity;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.devices.activitys.ClockSleepActivity;
import com.renledex.xiangshui.mine.activitys.SleepRemindActivity;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepRemindHelper;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Calendar;

import standin.ble.BleDevices;
import standin.ble.Nox2StandIn;
import standin.webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alarms on the phone: the phone alarm reached from the home tab, edited on PhoneEditClockActivity and switched
 * on and off on ClockListActivity, saved on the web API stand-in
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /**
     * Limit handed to run.runUntil while it waits for an activity to come on top.
     */
    private static final long TIMEOUT = 30000;

    private WebApiServer server;
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port. server.getPort() is read only after start and
        // feeds registerAccount, pointHostAt, bind and startSocket.
        server = new WebApiServer(0);
        server.start();
        // Set before AppRun exists and cleared in tearDown, so it covers this run only.
        System.setProperty("robolectric.bindRealServices", "true");
        // The account must exist on the server before any test signs in. StartRun.signIn later
        // uses the same ACCOUNT and PASSWORD.
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        AppRun.pointHostAt(server.getPort());
        // the user's phone shows a 24-hour clock
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.TIME_12_24, "24");
        // the phone's manager of an earlier test class stays bound to that run's service: this run binds its own
        java.lang.reflect.Field phone = AppManager.class.getDeclaredField("instance");
        // Writing through set(null, null) works because the field is static. Both singletons are
        // cleared before AppRun launches the app.
        phone.setAccessible(true);
        phone.set(null, null);
        // and the player it makes keeps that manager as its listener
        java.lang.reflect.Field player = com.renledex.xiangshui.devicemanager.MusicPlayer.class.getDeclaredField("sInstance");
        player.setAccessible(true);
        player.set(null, null);
        // The run's output goes to a stream whose write drops every byte, so nothing is printed.
        run = new AppRun(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        }));
    }

    @After
    public void tearDown() {
        // the night of a test ends with it
        CentralManager central = HomeFragment2.mCentralManager;
        // mCentralManager is static and stays null when no test reached the home tab. The checks
        // let tearDown run after any test, including those that never start a night.
        if (central != null && central.getMonitorManager() != null) {
            central.getMonitorManager().collectStopSyn();
        }
        GlobalInfo.setSceneStatus(false);
        GlobalInfo.setPhoneAlarmValid(false);
        // the alarm's sound (made endless by a test) stops with it: the phone's player is shared by later runs
        AppManager.getInstance(RuntimeEnvironment.getApplication()).musicStop(null);
        // A fresh AutoStartClock with flag 0 leaves the next test's app with no remind in memory,
        // the same state the sleep-remind test sets up itself.
        GlobalInfo.sleepConfig.sleepRemind = new com.renledex.xiangshui.devicemanager.AutoStartClock();
        GlobalInfo.sleepConfig.sleepRemind.flag = 0;
        run.close();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    /** Signs in and taps the alarm line of the home tab: the alarm list */
    private ClockListActivity openAlarmList() {
        // The runFor pauses give the home tab and the list time to load before views are read.
        // Without them, tv_clock_tips or clock_list_lv could still be empty.
        run.launch();
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        MainActivity main = run.runUntil(MainActivity.class, TIMEOUT);
        run.runFor(1000);
        run.tap(main.findViewById(R.id.tv_clock_tips));
        ClockListActivity list = run.runUntil(ClockListActivity.class, TIMEOUT);
        run.runFor(1000);
        return list;
    }

    private static JSONObject phoneAlarmOnServer() throws Exception {
        // In the server's alarm list, deviceType -1 is the row this test class treats as the
        // phone's own alarm.
        return alarmOnServer(-1);
    }

    private static JSONObject alarmOnServer(int deviceType) throws Exception {
        // The alarms come back in the "data" object of the scene-info reply. The first entry of
        // the wanted deviceType is returned; for example, alarmOnServer(24) gives the aroma lamp's
        // alarm. If none matches, the AssertionError carries the whole array, so a failure shows
        // what the server held.
        JSONArray alarms = new JSONObject(NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null))
                .getJSONObject("data").getJSONArray("alarms");
        for (int i = 0; i < alarms.length(); i++) {
            if (alarms.getJSONObject(i).getInt("deviceType") == deviceType) {
                return alarms.getJSONObject(i);
            }
        }
        throw new AssertionError("no alarm of device type " + deviceType + " on the server: " + alarms);
    }

    private PhoneEditClockActivity editPhoneAlarm(ClockListActivity list) {
        ListView lv = (ListView) list.findViewById(R.id.clock_list_lv);
        // A new account has exactly one alarm, the phone's, shown as 08:00 by the first test. This
        // assertion fails early if an earlier state leaked in.
        assertEquals(1, lv.getCount());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        PhoneEditClockActivity edit = run.runUntil(PhoneEditClockActivity.class, TIMEOUT);
        // On these wheels the item index equals the value, so index 6 and index 30 give 06:30. The
        // method only changes the wheels; callers tap tv_right_text to save.
        run.runFor(500);
        ((WheelView) edit.findViewById(R.id.hour)).setCurrentItem(6);
        ((WheelView) edit.findViewById(R.id.minute)).setCurrentItem(30);
        return edit;
    }

    @Test
    public void phoneAlarmEditedIsSavedOnTheServerAndListed() throws Exception {
        ClockListActivity list = openAlarmList();
        assertEquals("08:00", ((TextView) list.findViewById(R.id.tv_time)).getText().toString());

        PhoneEditClockActivity edit = editPhoneAlarm(list);
        run.tap(edit.findViewById(R.id.tv_right_text));
        run.runFor(2000);
        // the first save shows the keep-running tips; the user closes them and the editor goes
        run.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel));
        run.runUntil(ClockListActivity.class, TIMEOUT);
        run.runFor(1500);

        // The first save is checked on both sides: startHour 6 and startMinute 30 on the server,
        // and 06:30 in the list. run.top() reads whatever list is showing now.
        JSONObject alarm = phoneAlarmOnServer();
        assertEquals(6, alarm.getInt("startHour"));
        assertEquals(30, alarm.getInt("startMinute"));
        assertEquals("06:30", ((TextView) run.top().findViewById(R.id.tv_time)).getText().toString());
    }

    @Test
    public void anAlarmNotYetOnThePhoneIsStoredBesideTheOthers() throws Exception {
        openAlarmList();
        // Only the local store is exercised here. alarmInitLocal seeds it with seqid 1, and a copy
        // with seqid 2 passed to alarmUpdateLocal must be added, not merged, so the size goes from
        // 1 to 2.
        SceneAlarmClock kept = new SceneAlarmClock();
        kept.seqid = 1;
        kept.setCreateDate(new java.util.Date());
        kept.setUpdateDate(new java.util.Date());
        AlarmUtils.alarmInitLocal(new java.util.ArrayList<>(java.util.Arrays.asList(kept)));
        SceneAlarmClock added = new SceneAlarmClock(kept);
        added.seqid = 2;
        assertTrue(AlarmUtils.alarmUpdateLocal(added));
        assertEquals(2, AlarmUtils.alarmGetLocal().size());
    }

    @Test
    public void phoneAlarmSwitchedOffAndOnOnTheList() throws Exception {
        ClockListActivity list = openAlarmList();
        // The phone alarm starts open (isOpen 1). Each slide flips it, and the server follows each
        // time: 1, then 0, then 1.
        assertEquals(1, phoneAlarmOnServer().getInt("isOpen"));
        slide((SlipButton) list.findViewById(R.id.sb_switch));
        assertEquals(0, phoneAlarmOnServer().getInt("isOpen"));
        slide((SlipButton) run.top().findViewById(R.id.sb_switch));
        assertEquals(1, phoneAlarmOnServer().getInt("isOpen"));
    }

    /** A finger on the switch: down and up */
    private void slide(SlipButton sb) {
        // DOWN at t and UP 50 ms later at the same point (2, 2) make a tap on the switch. The 1.5
        // s run afterwards gives any save the toggle starts time to reach the server before the
        // caller asserts.
        long t = android.os.SystemClock.uptimeMillis();
        sb.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 2, 2, 0));
        sb.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 2, 2, 0));
        run.runFor(1500);
    }

    @Test
    public void withoutNetworkTheEditIsNotSent() throws Exception {
        ClockListActivity list = openAlarmList();
        PhoneEditClockActivity edit = editPhoneAlarm(list);
        ConnectivityManager cm = (ConnectivityManager) edit.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // The shadow ConnectivityManager reports no active network. The original NetworkInfo is
        // kept so it can be put back.
        shadowOf(cm).setActiveNetworkInfo(null);
        run.tap(edit.findViewById(R.id.tv_right_text));
        run.runFor(1000);
        Activity top = run.top();
        assertTrue(top instanceof PhoneEditClockActivity);
        assertTrue(AppRun.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(edit.getString(R.string.net_failed_try_layter)));
        // Connectivity is restored before the server is read, so this read is not made offline.
        // startHour still 8 shows the 06:30 edit never left the phone.
        shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals(8, phoneAlarmOnServer().getInt("startHour"));
    }

    @Test
    public void phoneAlarmRingsAtItsTimeDuringTheNight() {
        // the phone lies on the mattress; the sound lasts longer than the test
        ((org.robolectric.shadows.ShadowSensorManager) shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE))).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Every media source reports a duration of Integer.MAX_VALUE, so the alarm sound does not
        // end on its own while the test runs.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
            }
        });
        ClockListActivity list = openAlarmList();
        // the alarm is set to the current minute, early enough in it to save it and start the night
        while (Calendar.getInstance().get(Calendar.SECOND) > 25) {
            run.runFor(200);
        }
        Calendar now = Calendar.getInstance();
        PhoneEditClockActivity edit = editPhoneAlarm(list);
        ((WheelView) edit.findViewById(R.id.hour)).setCurrentItem(now.get(Calendar.HOUR_OF_DAY));
        ((WheelView) edit.findViewById(R.id.minute)).setCurrentItem(now.get(Calendar.MINUTE));
        // without snooze: the sound goes on until the alarm is closed (the app's clock runs fast under the test)
        slide((SlipButton) edit.findViewById(R.id.sb_wake_up_later));
        run.tap(edit.findViewById(R.id.tv_right_text));
        run.runFor(1000);
        run.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel));
        // Finishing the list returns to MainActivity, where btn_start_stop starts the night.
        run.runUntil(ClockListActivity.class, TIMEOUT).finish();
        MainActivity main = run.runUntil(MainActivity.class, TIMEOUT);
        // the first tap shows how to place the phone, the second starts the night
        run.tap(main.findViewById(R.id.btn_start_stop));
        run.runFor(1000);
        run.tap(main.findViewById(R.id.btn_start_stop));
        run.runFor(3000);
        assertTrue(GlobalInfo.getSceneStatus());
        // the night's minute ticks come (at most one minute of the app's clock, well inside the alarm's minute)
        for (int i = 0; i < 13 && !(run.top() instanceof AlarmActivity); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            run.runFor(200);
        }
        run.runUntil(AlarmActivity.class, 5000);
        // the alarm's sound plays on the phone
        assertTrue(com.renledex.xiangshui.scenes.utils.SceneUtils.getCenteralManager(RuntimeEnvironment.getApplication(), 100)
                .musicIsPlaying(com.renledex.xiangshui.devicemanager.Music.MusicType.ALARM));
    }

    @Test
    public void repeatingAlarmThatRangYesterdayRingsAgainToday() {
        // Only isAlarmCanRingNow is exercised; no screen is opened. Scene status is set true
        // first.
        GlobalInfo.setSceneStatus(true);
        // Waiting while the second is above 50 keeps "now" inside the same minute until the
        // assertion.
        while (Calendar.getInstance().get(Calendar.SECOND) > 50) {
            run.runFor(200);
        }
        Calendar now = Calendar.getInstance();
        com.renledex.xiangshui.scenes.bean.SceneAlarmClock alarm = new com.renledex.xiangshui.scenes.bean.SceneAlarmClock();
        alarm.setHour(now.get(Calendar.HOUR_OF_DAY));
        alarm.setMinute(now.get(Calendar.MINUTE));
        alarm.setLazy(0);
        // it rang yesterday a few seconds into its minute
        now.add(Calendar.DATE, -1);
        // Example: at 09:12:20 the alarm is 09:12 and ringDate is yesterday at 09:12:05. A repeat
        // the day before must not stop today's ring.
        now.set(Calendar.SECOND, 5);
        alarm.ringDate = now.getTime();
        assertTrue(alarm.isAlarmCanRingNow());
    }

    /** Binds a device to the account on the web API stand-in, as the app's bind posts it */
    private void bind(String deviceId, int deviceType) throws Exception {
        // The cookie starts null, so the login request goes without one.
        String cookie = null;
        // Login comes first so the bind request can carry its session. The account name is
        // URL-encoded; the other values go in as they are.
        String[][] calls = {{"/pro/account/login", "username=" + java.net.URLEncoder.encode(StartRun.ACCOUNT, "UTF-8")
                + "&password=" + StartRun.PASSWORD}, {"/pro/account/device/bind", "deviceId=" + deviceId + "&deviceType="
                + deviceType + "&deviceName=" + deviceId + "&deviceVersion=1.0"}};
        for (String[] call : calls) {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
                    + server.getPort() + call[0]).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            c.getOutputStream().write(call[1].getBytes("UTF-8"));
            String set = c.getHeaderField("Set-Cookie");
            // Only the part before the first ';' of Set-Cookie is kept. When a reply sets no
            // cookie, the previous one carries over.
            cookie = set != null ? set.split(";")[0] : cookie;
            // Reading the response completes the request. HttpURLConnection's getInputStream
            // throws an IOException on an error status, which fails the test.
            c.getInputStream().close();
        }
    }

    @Test
    public void aromaLampAlarmAddedWithItsWakeUpWayIsSavedOnTheServerAndTheLamp() throws Exception {
        BleDevices.install(RuntimeEnvironment.getApplication());
        // This Device (type 24, empty id) is used only in finally, to get and disconnect the
        // lamp's manager.
        Device lampDevice = new Device();
        lampDevice.deviceType = 24;
        lampDevice.deviceId = "";
        try {
            Nox2StandIn lamp = (Nox2StandIn) BleDevices.add(BleDevices.Kind.NOXSA_B, "SAB2401000005");
            bind("SAB2401000005", 24);
            ClockListActivity list = openAlarmList();
            run.tap(list.findViewById(R.id.iv_add));
            AddClockActivity add = run.runUntil(AddClockActivity.class, TIMEOUT);
            run.runFor(3000);
            ((WheelView) add.findViewById(R.id.hour)).setCurrentItem(7);
            ((WheelView) add.findViewById(R.id.minute)).setCurrentItem(15);
            // The wake-up way page starts with light and aroma on. Tapping
            // alarm_wakeup_way_xiangxun turns the aroma off, which the server shows as aromaFlag 0
            // with lightIntensity 100.
            run.tap(add.findViewById(R.id.add_clock_si_select_alarm_way));
            AlarmWakeUpWayActivity way = run.runUntil(AlarmWakeUpWayActivity.class, TIMEOUT);
            // light and aroma are on: the user keeps the light only
            run.tap(way.findViewById(R.id.alarm_wakeup_way_xiangxun));
            // the back key (on a phone: onBackPressed, then the screen's own finish, which hands back the choice)
            way.finish();
            run.runUntil(AddClockActivity.class, TIMEOUT);
            View right = add.findViewById(R.id.header_tv_right);
            // The header shows either a text or an image for saving. Whichever is visible is
            // tapped.
            run.tap(right.getVisibility() == View.VISIBLE ? right : add.findViewById(R.id.header_im_right));
            run.runUntil(ClockListActivity.class, TIMEOUT);
            run.runFor(1500);

            JSONObject alarm = alarmOnServer(24);
            assertEquals(7, alarm.getInt("startHour"));
            assertEquals(15, alarm.getInt("startMinute"));
            assertEquals(100, alarm.getInt("lightIntensity"));
            assertEquals(0, alarm.getInt("aromaFlag"));
            // The lamp object must also hold exactly one alarm, so the save went to the lamp over
            // BLE as well as to the server.
            assertEquals(1, lamp.getAlarms().size());
        } finally {
            // finally always disconnects the manager and uninstalls the BLE devices, even after a
            // failed assertion, so later tests see no lamp.
            DeviceManager.getManager(RuntimeEnvironment.getApplication(), lampDevice).disconnect();
            run.runFor(500);
            BleDevices.uninstall();
        }
    }

    @Test
    public void sleepRemindSetOnTheMineTabIsSavedOnTheServerAndShownAgain() throws Exception {
        // a remind of an earlier run stays in the app's memory: this account has none yet (tearDown resets it too)
        GlobalInfo.sleepConfig.sleepRemind = new com.renledex.xiangshui.devicemanager.AutoStartClock();
        GlobalInfo.sleepConfig.sleepRemind.flag = 0;
        run.launch();
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        MainActivity main = run.runUntil(MainActivity.class, TIMEOUT);
        run.tap(main.findViewById(R.id.main_menu_dt_mine));
        run.runFor(500);
        run.tap(main.findViewById(R.id.mine_item_sleep_remind));
        SleepRemindActivity remind = run.runUntil(SleepRemindActivity.class, TIMEOUT);
        run.runFor(500);
        // the user turns the remind on, sets 22:45 and goes back
        slide((SlipButton) remind.findViewById(R.id.sleep_remind_sb_switch));
        ((WheelView) remind.findViewById(R.id.sleep_remind_sb_wv_hour)).setCurrentItem(22);
        ((WheelView) remind.findViewById(R.id.sleep_remind_sb_wv_min)).setCurrentItem(45);
        // the back key: the screen's own finish saves the change
        remind.finish();
        // Finishing may not happen at once, because the screen first saves. The loop polls up to
        // 50 × 200 ms.
        for (int i = 0; i < 50 && !remind.isFinishing(); i++) {
            run.runFor(200);
        }
        run.runUntil(MainActivity.class, TIMEOUT);
        run.runFor(500);

        JSONObject onServer = new JSONObject(NetUtils.post(WebUrlConfig.URL_GET_SLEEP_CONFIG, null))
                .getJSONObject("data").getJSONObject("remind");
        assertEquals(1, onServer.getInt("flag"));
        assertEquals(22, onServer.getInt("hour"));
        assertEquals(45, onServer.getInt("minute"));
        assertEquals(45, SleepRemindHelper.getLocalConfig().startMinute);
        // the phone reminds five minutes before
        Calendar at = null;
        // Only the scheduled alarm whose intent action is ACTION_BROCAST_SLEEP_REMIND counts. If
        // there is none, at stays null and the next line throws.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf((android.app.AlarmManager) main
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (SleepRemindHelper.ACTION_BROCAST_SLEEP_REMIND.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                at = Calendar.getInstance();
                at.setTimeInMillis(a.triggerAtTime);
            }
        }
        // Times are compared as minutes since midnight: 22 × 60 + 40 = 1360, which is 22:40, five
        // minutes before the 22:45 remind.
        assertEquals(22 * 60 + 40, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertTrue(AppRun.texts(main.findViewById(R.id.mine_item_sleep_remind)).contains("22:45"));

        // opened again it shows the time; left unchanged, nothing is saved
        SleepRemindHelper.clearLocalConfig();
        run.tap(main.findViewById(R.id.mine_item_sleep_remind));
        remind = run.runUntil(SleepRemindActivity.class, TIMEOUT);
        run.runFor(500);
        assertTrue(((SlipButton) remind.findViewById(R.id.sleep_remind_sb_switch)).isChecked());
        assertEquals(22, ((WheelView) remind.findViewById(R.id.sleep_remind_sb_wv_hour)).getCurrentItem());
        assertEquals(45, ((WheelView) remind.findViewById(R.id.sleep_remind_sb_wv_min)).getCurrentItem());
        remind.finish();
        run.runUntil(MainActivity.class, TIMEOUT);
        run.runFor(500);
        assertEquals(null, SleepRemindHelper.getLocalConfig());
    }

    /** The user turns a wheel to the value: where it comes to rest it hands the value on */
    private static void pick(WheelView wheel, int index) throws Exception {
        // setCurrentItem alone is not relied on to deliver the value. The wheel's
        // onItemSelectedListener is read by reflection and called with the current item, as when
        // the wheel settles. A wheel without a listener would throw here.
        wheel.setCurrentItem(index);
        java.lang.reflect.Field f = WheelView.class.getDeclaredField("onItemSelectedListener");
        f.setAccessible(true);
        ((com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener) f.get(wheel))
                .onItemSelected(wheel.getCurrentItem());
    }

    /** The Wi-Fi Nox of the account, reached through the socket stand-in (as the device tests start it) */
    private standin.socket.SocketStandIn startSocket() throws java.io.IOException {
        // Tries random ports from 20000 to 31999 (nextInt(12000) gives 0 to 11999). Each
        // IOException from start leads to another port, up to the 22nd failure (i > 20), which is
        // rethrown.
        for (int i = 0; ; i++) {
            int port = 20000 + new java.util.Random().nextInt(12000);
            standin.socket.SocketStandIn socket = new standin.socket.SocketStandIn(port, server)
                    .setDevicePort(-1).setSetupPort(-1);
            try {
                socket.start();
                // The chosen port is written under "port_infos" in the CONFIG_USER preferences
                // with commit, which writes at once, before the app next reads it.
                RuntimeEnvironment.getApplication().getSharedPreferences(
                        com.renledex.xiangshui.utils.configs.SleepConfig.CONFIG_USER, Context.MODE_PRIVATE)
                        .edit().putString("port_infos", String.valueOf(socket.getPort())).commit();
                return socket;
            } catch (java.io.IOException e) {
                if (i > 20) {
                    throw e;
                }
            }
        }
    }

    @Test
    public void noxClockSleepSetOnItsDetailPageReachesTheNoxAndIsKept() throws Exception {
        standin.socket.SocketStandIn socket = null;
        Device nox = new Device();
        nox.deviceType = 2;
        nox.deviceId = "";
        try {
            socket = startSocket();
            // Disconnecting before bind drops any Nox connection an earlier test's manager still
            // holds, so the detail page links to this socket server.
            DeviceManager.getManager(RuntimeEnvironment.getApplication(), nox).disconnect();
            bind("NOX2401000052", 2);
            run.launch();
            StartRun.chooseCountry(run, "CN");
            StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
            MainActivity main = run.runUntil(MainActivity.class, TIMEOUT);
            run.runFor(2000);
            // The device list is opened by intent, not by a tab. Row 0 is the only bound device,
            // the Nox.
            main.startActivity(new android.content.Intent(main,
                    com.renledex.xiangshui.devices.activitys.DeviceActivity.class));
            ListView rows = (ListView) run.runUntil(com.renledex.xiangshui.devices.activitys.DeviceActivity.class,
                    TIMEOUT).findViewById(R.id.listView);
            rows.performItemClick(rows.getChildAt(0), 0, 0);
            Activity detail = run.runUntil(com.renledex.xiangshui.devices.activitys.NoxWifiDetailActivity.class, TIMEOUT);
            run.runFor(1500);
            run.tap(detail.findViewById(R.id.nox_setting_si_clock_sleep));
            ClockSleepActivity clock = run.runUntil(ClockSleepActivity.class, TIMEOUT);
            run.runFor(500);
            // on, from 22:30 to 06:15
            slide((SlipButton) clock.findViewById(R.id.clock_sleep_switch));
            pick((WheelView) clock.findViewById(R.id.hour), 22);
            pick((WheelView) clock.findViewById(R.id.minute), 30);
            // The same hour and minute wheels serve both times. Tapping layout_end_time switches
            // them to the end time before 6 and 15 are picked.
            run.tap(clock.findViewById(R.id.layout_end_time));
            pick((WheelView) clock.findViewById(R.id.hour), 6);
            pick((WheelView) clock.findViewById(R.id.minute), 15);
            View right = clock.findViewById(R.id.header_tv_right);
            run.tap(right.getVisibility() == View.VISIBLE ? right : clock.findViewById(R.id.header_im_right));
            for (int i = 0; i < 50 && !clock.isFinishing(); i++) {
                run.runFor(200);
            }
            run.runUntil(com.renledex.xiangshui.devices.activitys.NoxWifiDetailActivity.class, TIMEOUT);

            // The Nox receives [1, 22, 30, 6, 15]: the switch first, then the start hour and
            // minute, then the end hour and minute.
            assertEquals("[1, 22, 30, 6, 15]", java.util.Arrays.toString(
                    (int[]) socket.describe("NOX2401000052").get("clockSleep")));
            // The app also keeps the setting in its "clocksleep" preference. The check looks only
            // for "22" and "15" in the stored string.
            String kept = com.renledex.xiangshui.SleepaceApplication.getInstance().mSp.getString("clocksleep", "");
            assertTrue(kept, kept.contains("22") && kept.contains("15"));
            // opened again it shows the times
            run.tap(detail.findViewById(R.id.nox_setting_si_clock_sleep));
            clock = run.runUntil(ClockSleepActivity.class, TIMEOUT);
            assertTrue(((SlipButton) clock.findViewById(R.id.clock_sleep_switch)).isChecked());
            assertEquals("22:30", ((TextView) clock.findViewById(R.id.tv_start_time)).getText().toString());
            assertEquals("06:15", ((TextView) clock.findViewById(R.id.tv_end_time)).getText().toString());
        } finally {
            DeviceManager.getManager(RuntimeEnvironment.getApplication(), nox).disconnect();
            run.runFor(500);
            if (socket != null) {
                socket.stop();
            }
        }
    }

    @Test
    public void noxAlarmAddedFromTheListReachesTheNox() throws Exception {
        standin.socket.SocketStandIn socket = null;
        Device nox = new Device();
        nox.deviceType = 2;
        nox.deviceId = "";
        try {
            socket = startSocket();
            DeviceManager.getManager(RuntimeEnvironment.getApplication(), nox).disconnect();
            bind("NOX2401000052", 2);
            ClockListActivity list = openAlarmList();
            // The row count before adding lets the end check ask for exactly one more row.
            int rows = ((ListView) list.findViewById(R.id.clock_list_lv)).getCount();
            run.tap(list.findViewById(R.id.iv_add));
            AddClockActivity add = run.runUntil(AddClockActivity.class, TIMEOUT);
            // the page links to the Nox through the server
            java.lang.reflect.Field field = AddClockActivity.class.getDeclaredField("mNoxManager");
            field.setAccessible(true);
            DeviceManager manager = (DeviceManager) field.get(add);
            for (int i = 0; i < 100 && manager.getConnectionState()
                    != com.renledex.xiangshui.devicemanager.CONNECTION_STATE.CONNECTED; i++) {
                run.runFor(200);
            }
            run.runFor(1000);
            ((WheelView) add.findViewById(R.id.hour)).setCurrentItem(6);
            ((WheelView) add.findViewById(R.id.minute)).setCurrentItem(45);
            View right = add.findViewById(R.id.header_tv_right);
            right = right.getVisibility() == View.VISIBLE ? right : add.findViewById(R.id.header_im_right);
            // the phone is off the network: the page says so and sends nothing
            ConnectivityManager cm = (ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo network = cm.getActiveNetworkInfo();
            // Offline, the save must leave AddClockActivity on top and show the
            // net_failed_try_layter toast.
            shadowOf(cm).setActiveNetworkInfo(null);
            run.tap(right);
            run.runFor(1000);
            assertTrue(run.top() instanceof AddClockActivity);
            assertEquals(add.getString(R.string.net_failed_try_layter), ((TextView) org.robolectric.shadows.ShadowToast
                    .getLatestToast().getView()).getText().toString());
            // the Nox keeps nothing yet (the stand-in knows a device once it was addressed)
            java.util.Map<String, Object> onNox = socket.describe("NOX2401000052");
            // describe gives null for a Nox the socket server has not addressed yet. Either null
            // or an alarm count of 0 means nothing reached it.
            assertTrue(String.valueOf(onNox), onNox == null || Integer.valueOf(0).equals(onNox.get("alarms")));
            // back on the network, saved again
            shadowOf(cm).setActiveNetworkInfo(network);
            run.tap(right);
            for (int i = 0; i < 50 && !add.isFinishing(); i++) {
                run.runFor(200);
            }
            list = run.runUntil(ClockListActivity.class, TIMEOUT);
            // the Nox keeps it; for a Nox the app sends the alarm to the socket server only, which keeps it for the
            // web API, so the list shows it again from there
            assertEquals(1, socket.describe("NOX2401000052").get("alarms"));
            JSONObject kept = alarmOnServer(2);
            assertEquals("NOX2401000052 6:45", kept.getString("deviceId") + " " + kept.getInt("startHour") + ":"
                    + kept.getInt("startMinute"));
            ListView lv = (ListView) list.findViewById(R.id.clock_list_lv);
            // The list reloads asynchronously, so the loop polls up to 50 × 200 ms for the count
            // to change before asserting one more row.
            for (int i = 0; i < 50 && lv.getCount() == rows; i++) {
                run.runFor(200);
            }
            assertEquals(rows + 1, lv.getCount());
        } finally {
            DeviceManager.getManager(RuntimeEnvironment.getApplication(), nox).disconnect();
            run.runFor(500);
            if (socket != null) {
                socket.stop();
            }
        }
    }
}
