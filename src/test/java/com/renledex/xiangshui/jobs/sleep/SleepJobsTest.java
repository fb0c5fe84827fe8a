/*
 * Drives the whole app under Robolectric, from a fresh sign-in before each test, against a local
 * WebApiServer and SocketStandIn. Each test plays a night through the phone's accelerometer, a
 * Bluetooth RestOn or Sleep Dot, or Wi-Fi monitors, then checks the local database, the server's
 * history and the screen. Before launch, setUp registers the sensor and BLE devices, picks free
 * ports, points the app's host at the web server and writes the socket port into the user
 * preferences; tearDown closes the app before stopping the servers. Tests share static GlobalInfo
 * state, so some reset it in finally blocks.
 */
package com.renledex.xiangshui.jobs.sleep;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.table.TableUtils;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.SynDataActivity;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.db.SleepDataRemarkDao;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.common.db.UpHistoryErrDao;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.devicemanager.ClientAnalyzeData;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devices.activitys.SearchBleDeviceActivity;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.reports.fragments.ReportFragment;
import com.renledex.xiangshui.scenes.activitys.RawDataActivity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.SleepConfig;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.renledex.xiangshui.scenes.HomeFragment2;
import com.renledex.xiangshui.scenes.bean.SceneBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import standin.ble.BleDevices;
import standin.ble.BleStandIn;
import standin.ble.RestonStandIn;
import standin.ble.SleepDotStandIn;
import standin.socket.SocketStandIn;
import standin.webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A night's sleep and the history of records, from the app's start against the stand-ins */
@RunWith(RobolectricTestRunner.class)
public class SleepJobsTest {

    /**
     * Upper bound given to each runUntil wait for an activity to reach the top.
     */
    private static final long TIMEOUT = 30000;

    /**
     * Stopped and started again inside one test to make uploads fail, and stopped for good in
     * tearDown.
     */
    private WebApiServer server;
    /**
     * Stays null until setUp's probe loop binds a free port, which is that loop's exit condition.
     */
    private SocketStandIn socket;
    /**
     * Closed and launched again by the tests that need a restart of the app on the same database
     * and account.
     */
    private AppRun run;
    private MainActivity main;
    /**
     * Registered in setUp and fed by shake(); events built for it reach whatever listeners the app
     * registered.
     */
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        // the phone's accelerometer
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added before the app launches, so the app finds an accelerometer when it asks the
        // SensorManager for one.
        sensors().addSensor(accelerometer);
        BleDevices.install(RuntimeEnvironment.getApplication());
        int port;
        // Port 0 lets the system choose a free port; the probe socket is closed at once so
        // WebApiServer can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new WebApiServer(port);
        server.start();
        // Set for the whole run before launch, and cleared again in tearDown.
        System.setProperty("robolectric.bindRealServices", "true");
        AppRun.pointHostAt(server.getPort());
        // the socket server of the Wi-Fi monitors, on a free port below 32768 (the app reads it as a short)
        for (int p = 20000 + (int) (System.nanoTime() % 12000); socket == null; p = 20000 + (p + 97) % 12000) {
            // Binding succeeds only on a free port, and closing it at once frees it for
            // SocketStandIn; a busy port throws, and continue still runs the loop's step.
            try (ServerSocket probe = new ServerSocket(p)) {
                port = p;
            } catch (java.io.IOException busy) {
                continue;
            }
            socket = new SocketStandIn(port, server).setDevicePort(-1).setSetupPort(-1);
            socket.start();
        }
        // commit writes synchronously, so the port is in the preferences before launch() lets the
        // app read them.
        RuntimeEnvironment.getApplication().getSharedPreferences(SleepConfig.CONFIG_USER, Context.MODE_PRIVATE).edit()
                .putString("port_infos", String.valueOf(socket.getPort())).commit();
        // The account must exist on the server before signIn uses the same credentials.
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        run = new AppRun(System.out);
        run.launch();
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        main = run.runUntil(MainActivity.class, TIMEOUT);
    }

    @After
    public void tearDown() {
        // The app closes first, while both servers still answer its last calls.
        run.close();
        System.clearProperty("robolectric.bindRealServices");
        socket.stop();
        server.stop();
    }

    /**
     * Looked up from the application on each call, so setUp and shake() reach the same shadow
     * manager.
     */
    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /** The phone on the mattress: a sleeper turning now and then */
    private void shake(int samples) {
        // Of every 50 samples the first 5 carry x = 2 and the rest x = 0, with z = 9.8 throughout;
        // 3000 samples give 60 such bursts.
        for (int i = 0; i < samples; i++) {
            float x = (i % 50) < 5 ? 2f : 0f;
            SensorEvent e = SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0f, 9.8f}).build();
            sensors().sendSensorEventToListeners(e);
        }
    }

    /**
     * Unix time in whole seconds, the unit of every start time these tests compare.
     */
    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    @Test
    public void phoneNightFromTheHomeTabIsAnalysedStoredUploadedAndShownInReports() {
        run.runFor(2000);
        Button start = (Button) main.findViewById(R.id.btn_start_stop);
        // the first tap only shows how to place the phone
        run.tap(start);
        run.runFor(1000);
        // Still false after the first tap: the night begins only on the second.
        assertFalse(GlobalInfo.getSceneStatus());
        run.tap(start);
        run.runFor(3000);
        assertTrue(GlobalInfo.getSceneStatus());
        // While a night runs, the same button reads Finish.
        assertEquals(main.getString(R.string.finish), start.getText().toString());
        shake(3000);
        run.runFor(1000);
        // seven hours later the sleeper taps Finish
        AppManager.setmMonitorStartTime(now() - 7 * 3600);
        run.tap(start);
        // the report made, the app opens the reports tab
        run.runFor(8000);
        // The reports tab opens on a MainActivity, so the top activity is cast to it.
        MainActivity reports = (MainActivity) run.top();
        assertFalse(GlobalInfo.getSceneStatus());
        int userId = GlobalInfo.user.getUserId();
        List<Summary> nights = new SummaryDao().getAllSummary(userId, false);
        assertEquals(1, nights.size());
        assertEquals(7 * 60, nights.get(0).getRecordCount());
        // The same source value the sync test expects for a phone night.
        assertEquals(-1, nights.get(0).getSource());
        // Counts the nights the server holds for the user between time 0 and now.
        assertEquals(1, new HistoryDataServer().getHistorySize(userId, 0, now()));
        assertTrue(reports.getFragmentManager().findFragmentById(R.id.main_fl_content) instanceof ReportFragment);
    }

    @Test
    public void phoneSleepAidPausedForLongRunsOnAfterItIsResumed() throws Exception {
        // every sound the player is given lasts a minute
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Duration 60000 ms with no preparation delay, so each prepared sound reports one
                // minute.
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        run.runFor(2000);
        AppManager phone = AppManager.getInstance(main);
        // an album of the home tab playing on the phone: the phone's sleep aid runs (45 minutes)
        ((ListView) main.findViewById(R.id.sleep_theme_lv)).performItemClick(null, 1, 0);
        run.runFor(2000);
        assertTrue(phone.sleepAidIsRunningSync());
        // the night on (set here: the home tab's sleep clock, a thread that spins the fake clock, would keep the
        // player's events due for ever)
        GlobalInfo.setSceneStatus(true);
        try {
            // paused, as a preview of another track does, and resumed a day later (the time of the sleep aid's last
            // tick moved back a day); the next tick counts the time it ran, not the pause
            phone.sleepAidPause();
            assertFalse(phone.sleepAidIsRunningSync());
            // Read and written as an int through reflection, so the field must keep that name and
            // type or this throws NoSuchFieldException.
            Field lastTick = AppManager.class.getDeclaredField("mSleepAidTime");
            lastTick.setAccessible(true);
            // 24 * 3600 = 86400 seconds earlier.
            lastTick.setInt(phone, lastTick.getInt(phone) - 24 * 3600);
            phone.sleepAidResume();
            // Runs one tick directly rather than waiting for the clock, so the check below sees
            // its result.
            phone.timeTick();
            assertTrue("the sleep aid runs on after the pause", phone.sleepAidIsRunningSync());
        } finally {
            // the phone's manager outlives the test: its night and music end here
            GlobalInfo.setSceneStatus(false);
            phone.sleepAidStop(false);
        }
    }

    /** The user adds the RestOn found by scanning (SearchBleDeviceActivity, as the add-device screen opens it) */
    private MainActivity bindRestOn() {
        // The type 1 passed here is the same one the failed-connection message names through
        // SleepUtil.getDeviceTypeName(1).
        return bindFound((short) 1);
    }

    private MainActivity bindFound(short deviceType) {
        Intent add = new Intent(main, SearchBleDeviceActivity.class);
        // Put as a short, so the search screen must read it as one.
        add.putExtra("device_type", deviceType);
        main.startActivity(add);
        SearchBleDeviceActivity search = run.runUntil(SearchBleDeviceActivity.class, TIMEOUT);
        ListView list = (ListView) search.findViewById(R.id.list);
        // Waits up to 50 rounds of 200 for the scan to list a device, then picks the first.
        for (int i = 0; i < 50 && list.getCount() == 0; i++) {
            run.runFor(200);
        }
        list.performItemClick(null, 0, 0);
        // Up to 60 rounds of 500 while the search screen stays on top; a showing BindResultDialog
        // is dismissed each round so binding can finish.
        for (int i = 0; i < 60 && run.top() == search; i++) {
            run.runFor(500);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof BindResultDialog && d.isShowing()) {
                d.dismiss();
            }
        }
        MainActivity home = run.runUntil(MainActivity.class, TIMEOUT);
        // Switches to the scene tab, where the start button of the home tab lives.
        run.tap(home.findViewById(R.id.main_menu_dt_scene));
        run.runFor(2000);
        return home;
    }

    @Test
    public void restOnNightOverBluetoothShowsLiveValuesAndStoresTheDevicesNights() {
        BleStandIn reston = BleDevices.add(BleDevices.Kind.RESTON_Z1, "Z1A2401000001");
        MainActivity home = bindRestOn();
        Button start = (Button) home.findViewById(R.id.btn_start_stop);
        run.tap(start);
        run.runFor(8000);
        assertTrue(GlobalInfo.getSceneStatus());
        assertTrue(((RestonStandIn) reston).isSampling());
        // the live heart and breath rates, on the home tab and on RawDataActivity's curve screen
        assertTrue(((TextView) home.findViewById(R.id.tv_heart_rate)).getText().toString().matches("\\d+"));
        run.tap(home.findViewById(R.id.layout_heart_breath));
        RawDataActivity raw = run.runUntil(RawDataActivity.class, TIMEOUT);
        run.runFor(3000);
        // The screen text must begin with two numbers separated by " | ".
        assertTrue(AppRun.texts(raw.getWindow().getDecorView()).matches("\\d+ \\| \\d+.*"));
        assertTrue(curveDrawn(raw));
        raw.finish();
        run.runFor(1000);
        // A 7-hour night of 7 * 60 minute records, kept on the device until the app fetches it at
        // Finish.
        int night = now() - 7 * 3600;
        reston.addNight(night, 7 * 60);
        // Counted after adding, so any nights the device already held are expected too.
        int onDevice = reston.getNights().size();
        run.tap(start);
        // the device's nights analysed and stored, then the reports tab
        run.runFor(15000);
        MainActivity reports = (MainActivity) run.top();
        assertFalse(GlobalInfo.getSceneStatus());
        assertFalse(((RestonStandIn) reston).isSampling());
        int userId = GlobalInfo.user.getUserId();
        List<Summary> nights = new SummaryDao().getAllSummary(userId, false);
        assertEquals(onDevice, nights.size());
        // The last summary must be the one just added, which assumes the list is ordered by start
        // time.
        assertEquals(night, nights.get(nights.size() - 1).getStartTime());
        assertEquals(onDevice, new HistoryDataServer().getHistorySize(userId, 0, now()));
        assertTrue(reports.getFragmentManager().findFragmentById(R.id.main_fl_content) instanceof ReportFragment);
    }

    @Test
    public void startingWithTheRestOnOutOfReachTellsTheConnectionFailed() {
        BleDevices.add(BleDevices.Kind.RESTON_Z1, "Z1A2401000002");
        MainActivity home = bindRestOn();
        // the RestOn out of reach when the user starts sleeping
        BleDevices.remove("Z1A2401000002");
        // Scene 100's central manager drops the link, so the start must reconnect and fails.
        SceneUtils.getCenteralManager(home, 100).disconnect();
        run.runFor(1000);
        run.tap(home.findViewById(R.id.btn_start_stop));
        // Long enough for the connection attempt to give up.
        run.runFor(30000);
        assertFalse(GlobalInfo.getSceneStatus());
        // The expected message begins with the formatted fail text for device type 1.
        String failed = home.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName(1));
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith(failed));
    }

    @Test
    public void aNightThatFailsToUploadIsKeptAndSentAtTheNextStart() throws Exception {
        int userId = GlobalInfo.user.getUserId();
        // With the server down, the upload made inside restOnNight fails.
        server.stop();
        restOnNight(2, 1);
        // The failed upload is kept as one row for the user.
        assertEquals(1, new UpHistoryErrDao().queryDataByMemeberId(userId).size());
        server.start();
        // Restarting the server alone sends nothing: the night is still missing there.
        assertEquals(0, new HistoryDataServer().getHistorySize(userId, 0, now()));
        run.close();
        // A new launch retries kept uploads; afterwards the server has the night and the error
        // table is empty.
        run.launch();
        run.runUntil(MainActivity.class, TIMEOUT);
        run.runFor(3000);
        assertEquals(1, new HistoryDataServer().getHistorySize(userId, 0, now()));
        assertEquals(0, new UpHistoryErrDao().queryDataByMemeberId(userId).size());
    }

    /** A RestOn night as ClientAnalyzeData stores it: analysed, stored, uploaded */
    private static Summary restOnNight(int daysAgo, int seed) {
        // 23:00 UTC on the day before daysAgo's date, e.g. daysAgo 2 gives (today's day number -
        // 2) * 86400 - 3600.
        int start = (now() / 86400 - daysAgo) * 86400 - 3600;
        // Six hours at one record a minute.
        int n = 6 * 60;
        int[] breath = new int[n];
        int[] heart = new int[n];
        int[] status = new int[n];
        int[] value = new int[n];
        for (int i = 0; i < n; i++) {
            // A sine with a period of 90 samples; each seed shifts it by 11 samples, so nights
            // with different seeds differ.
            double phase = Math.sin((i + seed * 11) * 2 * Math.PI / 90.0);
            // Breath stays between 13 and 17, heart between 57 and 67.
            breath[i] = 15 + (int) Math.round(2 * phase);
            heart[i] = 62 + (int) Math.round(5 * phase);
            // Marks the first 15 minutes and every index with i % 83 == seed, e.g. seed 2 gives 2,
            // 85, 168, 251 and 334.
            if (i < 15 || i % 83 == seed) {
                status[i] = 4;
                value[i] = 2;
            }
        }
        Detail detail = new Detail();
        detail.setBreathRate(breath);
        detail.setHeartRate(heart);
        detail.setStatus(status);
        detail.setStatusValue(value);
        detail.setStartTime(start);
        detail.setMemberId(GlobalInfo.user.getUserId());
        Summary summary = new Summary();
        summary.setSource(1);
        summary.setMemberId(GlobalInfo.user.getUserId());
        // The same device id the first RestOn test binds.
        summary.setDeviceId("Z1A2401000001");
        summary.setStartTime(start);
        summary.setTimezone(TimeUtill.getTimeZone());
        summary.setRecordCount(n);
        summary.setTimeStep(60);
        // Analyses the detail and sends it to the server; with the server stopped this is where
        // the failed upload is recorded.
        new ClientAnalyzeData().analyzeDataAndSave2Server(start, TimeUtill.getTimeZone(),
                (byte) GlobalInfo.user.gender, (byte) 30, detail, summary);
        // Returns the same summary object handed to the analysis; callers read its start time.
        return summary;
    }

    @Test
    public void synDataActivityDownloadsTheAccountsNightsIntoTheDatabase() throws Exception {
        int userId = GlobalInfo.user.getUserId();
        // Three nights are built oldest first: 3, 2 and 1 days before today.
        int first = restOnNight(3, 1).getStartTime();
        // a night with the phone as monitor between them (its analysis carries the movement intensities)
        int phoneNight = (now() / 86400 - 2) * 86400 - 3600;
        AppManager phone = AppManager.getInstance(main);
        // The phone's memory is set up before phoneSleepOver yields a 7-hour night for analysis.
        phone.phoneInitMemory();
        new ClientAnalyzeData().analyzeAppRealData(phoneNight, userId, String.valueOf(userId),
                phone.phoneSleepOver(phoneNight, 7 * 3600), null, null, null, null);
        int second = restOnNight(1, 2).getStartTime();
        List<Summary> stored = new SummaryDao().getAllSummary(userId, false);
        assertEquals(3, stored.size());
        // a new phone: nothing stored locally
        for (Class<?> table : new Class<?>[]{Summary.class, Detail.class, Analysis.class}) {
            TableUtils.clearTable(SleepaceApplication.getInstance().getDBHelper().getConnectionSource(), table);
        }
        new SleepDataRemarkDao().clearData();
        assertEquals(0, new SummaryDao().getAllSummary(userId, false).size());

        main.startActivity(new Intent(main, SynDataActivity.class));
        // Waits for the sync screen, then for MainActivity once it is done.
        run.runUntil(SynDataActivity.class, TIMEOUT);
        run.runUntil(MainActivity.class, TIMEOUT);
        List<Summary> downloaded = new SummaryDao().getAllSummary(userId, false);
        assertEquals(3, downloaded.size());
        // Downloaded nights come back in start-time order: 3, 2 and 1 days ago.
        assertEquals(first, downloaded.get(0).getStartTime());
        assertEquals(phoneNight, downloaded.get(1).getStartTime());
        assertEquals(-1, downloaded.get(1).getSource());
        assertEquals(second, downloaded.get(2).getStartTime());
        // The score must match the one analysed and stored before clearing.
        assertEquals(stored.get(2).getScore(), downloaded.get(2).getScore());
        // the next sync asks only for what is newer than the last night downloaded
        assertEquals(second + 1, new SleepDataRemarkDao().getSleepData(userId));
    }

    /** Whether RawDataActivity's curves have points (its x advances by one step a point) */
    private static boolean curveDrawn(RawDataActivity raw) {
        try {
            Field x = RawDataActivity.class.getDeclaredField("x");
            x.setAccessible(true);
            return x.getInt(raw) > 0;
        } catch (ReflectiveOperationException e) {
            // Reflection errors fail the test with the cause kept.
            throw new AssertionError(e);
        }
    }

    /** A Wi-Fi monitor bound and chosen as the sleep scene's monitor (as the bind screen does), then the app started again */
    private MainActivity restartWithMonitor(String deviceId, int type) {
        Map<String, Object> bind = new HashMap<>();
        bind.put("deviceId", deviceId);
        bind.put("deviceType", type);
        bind.put("deviceName", deviceId);
        bind.put("deviceVersion", "1.0");
        // The server's answer must carry "status":0 for a successful bind.
        assertTrue(NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, bind).contains("\"status\":0"));
        SceneBase scene = SceneUtils.getScene(100);
        // Scene 100 gets the new device as its monitor, and the scene is sent back to the server
        // as JSON.
        scene.changeMonitorDevice(deviceId, (short) type);
        Map<String, Object> update = new HashMap<>();
        update.put("scene", SceneUtils.toJson(scene));
        assertTrue(SceneUtils.parseSceneInfos(NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, update)));
        run.close();
        // The relaunch makes the app load the changed scene from the server.
        run.launch();
        MainActivity home = run.runUntil(MainActivity.class, TIMEOUT);
        run.runFor(3000);
        return home;
    }

    @Test
    public void wifiMattressAndZ6NightsOverTheSocketServerAreStoredAndShownInReports() throws Exception {
        int userId = GlobalInfo.user.getUserId();
        String[] ids = {"M8A2401000001", "Z6A2401000001"};
        // Paired with ids by index.
        int[] types = {8, 27};
        for (int k = 0; k < ids.length; k++) {
            MainActivity home = restartWithMonitor(ids[k], types[k]);
            Button start = (Button) home.findViewById(R.id.btn_start_stop);
            run.tap(start);
            // Waits up to 50 rounds of 200 for the night to start.
            for (int i = 0; i < 50 && !GlobalInfo.getSceneStatus(); i++) {
                run.runFor(200);
            }
            assertTrue(GlobalInfo.getSceneStatus());
            assertEquals(Boolean.TRUE, socket.describe(ids[k]).get("collecting"));
            // the live curve of the raw signal the device sends through the server
            run.tap(home.findViewById(R.id.layout_heart_breath));
            RawDataActivity raw = run.runUntil(RawDataActivity.class, TIMEOUT);
            for (int i = 0; i < 50 && !curveDrawn(raw); i++) {
                run.runFor(200);
            }
            assertTrue(curveDrawn(raw));
            raw.finish();
            run.runFor(1000);
            // the device keeps the night and hands it to the server; seven hours later the sleeper taps Finish
            int night = now() - 7 * 3600 + k * 60;
            assertTrue(socket.recordNight(ids[k], night, 7 * 60));
            // The monitor manager's collect start is set to the night's start, so Finish covers
            // the recorded night.
            Object manager = HomeFragment2.mCentralManager.getMonitorManager();
            Field collectStart = manager.getClass().getDeclaredField("startCollectTime");
            collectStart.setAccessible(true);
            collectStart.setInt(manager, night);
            run.tap(start);
            // the app counts the device's new night on the server, then opens the reports tab (the server's report page)
            for (int i = 0; i < 100 && !(run.top() != home && run.top() instanceof MainActivity); i++) {
                run.runFor(200);
            }
            MainActivity reports = (MainActivity) run.top();
            assertTrue(reports.getFragmentManager().findFragmentById(R.id.main_fl_content) instanceof ReportFragment);
            assertFalse(GlobalInfo.getSceneStatus());
            assertEquals(Boolean.FALSE, socket.describe(ids[k]).get("collecting"));
            // The server's count grows by one for each device.
            assertEquals(k + 1, new HistoryDataServer().getHistorySize(userId, 0, now()));
        }
    }

    @Test
    public void sleepDotNightFromTheHomeTabIsAnalysedStoredAndEndsOnTheReportsTab() {
        // a sleeper whose clock shows about 2 at night: inside the Sleep Dot's window (22:00-07:00), where it collects
        TimeZone zone = TimeZone.getDefault();
        // Shifts the zone so local time is 02:00, e.g. at 20:00 UTC offset is -18, wrapped by +24
        // to GMT+06:00.
        int offset = 2 - (int) (System.currentTimeMillis() / 3600000 % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset < -12 ? offset + 24 : offset)));
        try {
            sleepDotNight();
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even when the night
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    private void sleepDotNight() {
        BleStandIn dot = BleDevices.add(BleDevices.Kind.SLEEPDOT, "B1A2401000001");
        MainActivity home = bindFound((short) 10);
        Button start = (Button) home.findViewById(R.id.btn_start_stop);
        // Already running right after binding, with no start tap.
        assertTrue(GlobalInfo.getSceneStatus());
        assertTrue(((SleepDotStandIn) dot).isCollecting());
        // 17 seconds earlier than the other tests' 7-hour nights.
        int night = now() - 7 * 3600 - 17;
        dot.addNight(night, 7 * 60);
        run.tap(start);
        // the device's nights analysed, stored and uploaded; the end of the result (10013) opens the reports tab
        for (int i = 0; i < 300 && !(run.top() != home && run.top() instanceof MainActivity); i++) {
            run.runFor(200);
        }
        MainActivity reports = (MainActivity) run.top();
        assertTrue(reports.getFragmentManager().findFragmentById(R.id.main_fl_content) instanceof ReportFragment);
        // (the scene status follows the Sleep Dot's window, SceneUtils.initSleepDotSceneStatus: the device itself stopped)
        assertFalse(((SleepDotStandIn) dot).isCollecting());
        int userId = GlobalInfo.user.getUserId();
        List<Summary> nights = new SummaryDao().getAllSummary(userId, false);
        boolean found = false;
        // Any stored summary with this start time and source 10 counts.
        for (Summary s : nights) {
            found |= s.getStartTime() == night && s.getSource() == 10;
        }
        assertTrue(found);
        // Every night stored locally must also be on the server.
        assertEquals(nights.size(), new HistoryDataServer().getHistorySize(userId, 0, now()));
    }
}
