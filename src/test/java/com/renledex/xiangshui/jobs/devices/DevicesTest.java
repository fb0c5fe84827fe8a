/*
 * Runs the app's add-device, device list, detail and unbind flows under Robolectric, against the
 * web API server, Bluetooth devices from BleDevices and, for Wi-Fi kinds, the socket server. Most
 * tests go from sign-in through the add-device screen and install pages to the Bluetooth search
 * via search(), wait for the bind result dialog with waitForBindResult, then check what the
 * servers and devices recorded. setUp drops the Wi-Fi device manager singletons and resets the
 * control tab's static kind, so an earlier test's state does not show. tearDown ends the manager
 * links only when a socket server was started, then closes the run and stops the servers.
 */
package com.renledex.xiangshui.jobs.devices;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devices.activitys.AddMilkyStep2Activity;
import com.renledex.xiangshui.devices.activitys.AutoStartActivity;
import com.renledex.xiangshui.devices.activitys.SetAutoStartActivity;
import com.renledex.xiangshui.devices.activitys.DeviceActivity;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.control.fragment.smartsocket.SocketControlActivity;
import com.renledex.xiangshui.devices.activitys.MattressBindActivity;
import com.renledex.xiangshui.devices.activitys.SmartSocketDetailActivity;
import com.renledex.xiangshui.devices.activitys.WifiAccountActivity;
import com.renledex.xiangshui.devices.activitys.SetSleepTimeActivity;
import com.renledex.xiangshui.devices.activitys.RestOnDetailActivity;
import com.renledex.xiangshui.devices.activitys.SearchBleDeviceActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.renledex.xiangshui.utils.SleepUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import standin.ble.BleDevices;
import standin.ble.MattressStandIn;
import standin.ble.Nox2StandIn;
import standin.ble.RestonStandIn;
import standin.socket.SocketStandIn;
import standin.webapi.WebApiServer;

import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The device jobs from the app's start: adding and binding a Bluetooth RestOn found by the search screen among the
 * Bluetooth stand-ins, the device list, a detail page and unbinding, against the web API stand-in
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private static final long TIMEOUT = DeviceRuns.TIMEOUT;
    private WebApiServer server;
    /**
     * Holds the texts of the AddMilkyStep2Activity page when search passed through it, and stays
     * null otherwise.
     */
    private String step2;
    private AppRun run;
    /**
     * Non-null only in tests that start a socket server; tearDown uses it to decide both the link
     * cleanup and socket.stop.
     */
    private SocketStandIn socket;

    @Before
    public void setUp() throws Exception {
        server = new WebApiServer(0);
        server.start();
        System.setProperty("robolectric.bindRealServices", "true");
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        AppRun.pointHostAt(server.getPort());
        BleDevices.install(RuntimeEnvironment.getApplication());
        // Done before AppRun is built, so a mattress or smart socket manager from an earlier test,
        // holding that test's context, is gone before this run uses one.
        DeviceRuns.endWifiDeviceManagers();
        // the control tab's kind shown is a static an earlier test's devices set
        ControlFragment.setCurrentControlDeviceType((short) -1);
        run = new AppRun(DeviceRuns.OUT);
    }

    @After
    public void tearDown() {
        // Links end only when this test started a socket server; the 500 ms of running lets the
        // disconnects go through before close.
        if (socket != null) {
            DeviceRuns.endWifiDeviceManagers();
            DeviceRuns.endSocketLink();
            DeviceRuns.endLampLink();
            run.runFor(500);
        }
        run.close();
        if (socket != null) {
            socket.stop();
        }
        BleDevices.uninstall();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    private MainActivity signIn() {
        return DeviceRuns.signIn(run);
    }

    /** Control tab, add a device, the kind named, its install page, Next: the search screen after one scan */
    private SearchBleDeviceActivity search(MainActivity main, String kind) {
        DeviceRuns.addDevice(run, main, kind);
        run.runFor(1000);
        run.tap(run.top().findViewById(R.id.btn_next));
        run.runFor(1000);
        // Some kinds show a second install page. Its texts are kept in step2 for later checks, and
        // its Next moves on to the search.
        if (run.top() instanceof AddMilkyStep2Activity) {
            step2 = AppRun.texts(run.top().getWindow().getDecorView());
            run.tap(run.top().findViewById(R.id.btn_next));
        }
        SearchBleDeviceActivity search = run.runUntil(SearchBleDeviceActivity.class, TIMEOUT);
        // The 6.5 s of running covers one scan before the caller reads the list.
        run.runFor(6500);
        run.printTop("after the scan");
        return search;
    }

    /** Signed in, the kind's search finds one device; tapped, it asks for the Wi-Fi account */
    private WifiAccountActivity wifiAccountOfTheOneFound(String kind) {
        // Exactly one device must be in range, and tapping its row must lead to the Wi-Fi account
        // page.
        ListView found = (ListView) search(signIn(), kind).findViewById(R.id.list);
        assertEquals(1, found.getCount());
        found.performItemClick(found.getChildAt(0), 0, 0);
        return run.runUntil(WifiAccountActivity.class, TIMEOUT);
    }

    @Test
    public void restOnFoundBoundListedShownAndUnbound() throws Exception {
        // Two RestOn Z1 devices are in range. The second is picked by the id shown in its row, so
        // the check does not depend on the scan's row order.
        BleDevices.add(BleDevices.Kind.RESTON_Z1, "Z1A2401000001");
        RestonStandIn reston = (RestonStandIn) BleDevices.add(BleDevices.Kind.RESTON_Z1, "Z1A2401000002");
        MainActivity main = signIn();
        SearchBleDeviceActivity search = search(main, "RestOn");
        ListView found = (ListView) search.findViewById(R.id.list);
        assertEquals(2, found.getCount());
        int pick = -1;
        for (int i = 0; i < found.getCount(); i++) {
            View row = found.getAdapter().getView(i, null, found);
            if ("Z1A2401000002".equals(((TextView) row.findViewById(R.id.tv_deviceid)).getText().toString())) {
                pick = i;
            }
        }
        run.note("  pick row " + pick);
        found.performItemClick(found.getChildAt(pick), pick, 0);
        Dialog result = waitForBindResult();
        run.note("server: " + server.boundDevices());
        // Only the tapped device is bound: the server holds one entry, with that device's id.
        assertEquals("Z1A2401000002", server.boundDevices().get(0).getAsJsonObject().get("deviceId").getAsString());
        assertEquals(1, server.boundDevices().size());
        run.tap(result.findViewById(R.id.btn_ok));

        // automatic monitoring, offered after the bind: switched on at 10:40 PM (12-hour wheels) and saved
        run.tap(run.runUntil(SetAutoStartActivity.class, TIMEOUT).findViewById(R.id.set_now));
        AutoStartActivity auto = run.runUntil(AutoStartActivity.class, TIMEOUT);
        touch(auto.findViewById(R.id.sleep_remind_switch));
        // Hour index 9 on the 12-hour wheel is 10, and with PM the time is 22:40. The device then
        // reports [1, 22, 40, 127], and the server's config reads flag 1, hour 22, minute 40.
        setWheels(auto, 9, 40, 1);
        run.tap(auto.findViewById(R.id.header_im_right));
        run.runUntil(SetAutoStartActivity.class, TIMEOUT);
        assertEquals("[1, 22, 40, 127]", Arrays.toString(reston.getSleepRemind()));
        HashMap<String, Object> ask = new HashMap<>();
        ask.put("deviceId", "Z1A2401000002");
        ask.put("deviceType", 1);
        // Read back through the app's own NetUtils.post on the device config URL, with the same id
        // and type 1.
        JSONObject kept = new JSONObject(NetUtils.post(WebUrlConfig.URL_GET_DEVICE_CONFIG_INFO, ask))
                .getJSONObject("data").getJSONObject("config");
        assertEquals("1 22 40", kept.getInt("flag") + " " + kept.getInt("startHour") + " " + kept.getInt("startMinute"));
        // Later on leaves the auto-start offer; the screen that follows is only printed.
        run.tap(run.top().findViewById(R.id.tv_later_on));
        run.runFor(500);
        run.printTop("after later on: " + run.top().getClass().getSimpleName());

        // the device list, as the push page "4" opens it
        run.top().startActivity(new Intent(run.top(), DeviceActivity.class));
        DeviceActivity list = run.runUntil(DeviceActivity.class, TIMEOUT);
        run.runFor(1500);
        ListView rows = (ListView) list.findViewById(R.id.listView);
        run.printTop("device list rows " + rows.getCount());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        RestOnDetailActivity detail = run.runUntil(RestOnDetailActivity.class, TIMEOUT);
        run.runFor(3000);
        run.printTop("detail");
        assertTrue(AppRun.texts(detail.getWindow().getDecorView()).contains("Z1A2401000002"));
        // read back on the detail page and its monitoring page; a change left unsaved is asked about and dropped
        assertTrue(AppRun.texts(detail.findViewById(R.id.device_monitor_time)).contains("10:40"));
        run.tap(detail.findViewById(R.id.device_monitor_time));
        auto = run.runUntil(AutoStartActivity.class, TIMEOUT);
        run.runFor(1000);
        assertTrue(((SlipButton) auto.findViewById(R.id.sleep_remind_switch)).isChecked());
        assertEquals(10, ((WheelView) auto.findViewById(R.id.hour)).getCurrentItem());
        assertEquals(40, ((WheelView) auto.findViewById(R.id.minute)).getCurrentItem());
        // 21:50 is set but not saved. Back brings up the unsaved-change dialog, and its left
        // button leaves, so the device still reports 22:40.
        setWheels(auto, 9, 50, 1);
        run.tap(auto.findViewById(R.id.header_tv_left));
        Dialog unsaved = ShadowDialog.getLatestDialog();
        assertEquals(auto.getString(R.string.content_modify_save), ((TextView) unsaved.findViewById(R.id.tv_msg)).getText());
        run.tap(unsaved.findViewById(R.id.bt_left));
        detail = run.runUntil(RestOnDetailActivity.class, TIMEOUT);
        assertEquals("[1, 22, 40, 127]", Arrays.toString(reston.getSleepRemind()));
        // Delete asks for confirmation. Once confirmed, the list comes back, and both the server
        // and GlobalInfo.user hold no device.
        run.tap(detail.findViewById(R.id.tv_delete_device));
        run.runFor(500);
        run.tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_confirm));
        run.runUntil(DeviceActivity.class, TIMEOUT);
        run.printTop("list after unbind");
        assertEquals(0, server.boundDevices().size());
        assertEquals(0, GlobalInfo.user.getDeviceCount());
    }

    @Test
    public void boundDevicesListedWithoutTheEmptyTipAndEachRowOpensItsDevice() throws Exception {
        // bound out of the list's order (the list sorts by kind: Nox 2 W, RestOn Z4, Sleep Dot)
        String[] ids = {"N2W2401000031", "Z4A2401000031", "B1A2401000031"};
        // Bound in the reverse of the list's order, so row i matching ids[i] shows that the list
        // sorts by kind rather than keeping the bind order.
        DeviceRuns.bind(server, ids[2], 10, "1.0");
        DeviceRuns.bind(server, ids[1], 22, "1.26");
        DeviceRuns.bind(server, ids[0], 12, "1.0", "HomeNet");
        MainActivity main = signIn();
        main.startActivity(new Intent(main, DeviceActivity.class));
        DeviceActivity list = run.runUntil(DeviceActivity.class, TIMEOUT);
        run.runFor(1000);
        // With devices bound, neither the tips view nor the empty image may show.
        assertFalse(list.findViewById(R.id.tips_clock).isShown());
        assertFalse(list.findViewById(R.id.iv_empty).isShown());
        ListView rows = (ListView) list.findViewById(R.id.listView);
        for (int i = 0; i < ids.length; i++) {
            // Each row opens a page whose intent carries extra_device with that row's id. The page
            // is then finished, returning to the list for the next row.
            rows.performItemClick(rows.getChildAt(i), i, i);
            run.runFor(1000);
            Activity page = run.top();
            assertEquals(ids[i], ((Device) page.getIntent().getSerializableExtra("extra_device")).deviceId);
            page.finish();
            run.runUntil(DeviceActivity.class, TIMEOUT);
        }
        // The Nox 2 W row's page may have made a lamp manager. This test starts no socket server,
        // so tearDown would skip endLampLink and it is done here.
        DeviceRuns.endLampLink();
    }

    @Test
    public void aDeviceOutOfReachIsNotFound() {
        BleDevices.add(BleDevices.Kind.RESTON_Z1, "Z1A2401000001");
        // Added and then removed before the scan, so nothing is in range and the list has zero
        // rows.
        BleDevices.remove("Z1A2401000001");
        SearchBleDeviceActivity search = search(signIn(), "RestOn");
        assertEquals(0, ((ListView) search.findViewById(R.id.list)).getCount());
    }

    @Test
    public void sleepDotFoundAmongOthersAndBound() throws Exception {
        BleDevices.add(BleDevices.Kind.SLEEPDOT2, "B5A2401000011");
        BleDevices.add(BleDevices.Kind.SLEEPDOT2, "B5A2401000012");
        BleDevices.add(BleDevices.Kind.RESTON_Z1, "Z1A2401000013");
        // Two Sleep Dot 2 devices and one RestOn are in range; the Sleep Dot 2 search must list
        // only the two of its kind.
        SearchBleDeviceActivity search = search(signIn(), "Sleep Dot 2");
        // the wake-up page names the kind chosen
        assertTrue(step2, step2.contains(SleepUtil.getDeviceTypeName(16)));
        ListView found = (ListView) search.findViewById(R.id.list);
        assertEquals(2, found.getCount());
        // Row 0 is bound, whichever of the two it is, so the id check below tests only the prefix
        // both ids share.
        found.performItemClick(found.getChildAt(0), 0, 0);
        Dialog result = waitForBindResult();
        run.tap(result.findViewById(R.id.btn_ok));
        // After OK the app goes to SetSleepTimeActivity. The server has type 16 bound, and the
        // signed-in user now has a type-16 device.
        run.runUntil(SetSleepTimeActivity.class, TIMEOUT);
        JsonObject bound = server.boundDevices().get(0).getAsJsonObject();
        assertEquals(16, bound.get("deviceType").getAsInt());
        assertTrue(bound.get("deviceId").getAsString().startsWith("B5A24010000"));
        assertTrue(GlobalInfo.user.hasDevice((short) 16));
    }

    @Test
    public void wifiMattressSetUpOverBluetoothComesOnlineAndIsBound() throws Exception {
        // The socket server has no device or setup port, and the app's port setting points at it.
        // The phone is joined to HomeNet, so the Wi-Fi account page shows that network.
        socket = DeviceRuns.startSocket(server, null);
        DeviceRuns.joinWifi("HomeNet");
        MattressStandIn m5 = (MattressStandIn) BleDevices.add(BleDevices.Kind.MATTRESS_M5, "M5A2401000021");
        WifiAccountActivity account = wifiAccountOfTheOneFound("Smart mattress");
        run.printTop("wifi account");
        assertEquals("HomeNet", ((TextView) account.findViewById(R.id.tv_cur_wifi)).getText().toString());
        // a password under 8 characters: Next stays off
        run.type((EditText) account.findViewById(R.id.et_wifi_pwd), "short");
        assertFalse(account.findViewById(R.id.btn_next).isEnabled());
        run.type((EditText) account.findViewById(R.id.et_wifi_pwd), "home-secret");
        run.tap(account.findViewById(R.id.btn_next));
        run.runUntil(MattressBindActivity.class, TIMEOUT);
        // set up over Bluetooth, online on the socket server, then bound on the web API
        for (int i = 0; i < 300 && server.boundDevices().size() == 0; i++) {
            run.runFor(200);
        }
        Dialog result = waitForBindResult();
        run.printTop("bind result");
        // The mattress received the typed password. The server bound it as type 6 under the
        // phone's Wi-Fi name, and the socket server reports it online.
        assertEquals("home-secret", m5.getWifiPassword());
        run.note("server: " + server.boundDevices());
        JsonObject bound = server.boundDevices().get(0).getAsJsonObject();
        assertEquals("M5A2401000021", bound.get("deviceId").getAsString());
        assertEquals(6, bound.get("deviceType").getAsInt());
        assertEquals("HomeNet", bound.get("wifiName").getAsString());
        assertEquals(true, socket.describe("M5A2401000021").get("online"));
        run.tap(result.findViewById(R.id.btn_ok));
        run.runFor(1500);
        // listed
        run.top().startActivity(new Intent(run.top(), DeviceActivity.class));
        DeviceActivity list = run.runUntil(DeviceActivity.class, TIMEOUT);
        run.runFor(1500);
        assertTrue(AppRun.texts(list.getWindow().getDecorView()).contains(SleepUtil.getDeviceTypeName(6)));
    }

    @Test
    @Config(shadows = UpgradeTest.WaitingClock.class)
    public void nox2wFoundByScanningSetUpOnTheHomeWifiEndsBoundAndOnline() throws Exception {
        // The lamp socket server runs on a loopback address of its own. endLampLink follows, so no
        // Nox2W manager from an earlier test keeps its context.
        socket = DeviceRuns.startLampSocket(server);
        DeviceRuns.endLampLink();
        // Loft-2G is the phone's network. It must end up both as the lamp's SSID and as the bound
        // wifiName.
        DeviceRuns.joinWifi("Loft-2G");
        Nox2StandIn lamp = (Nox2StandIn) BleDevices.add(BleDevices.Kind.NOX2_W, "N2W2401000091");
        WifiAccountActivity account = wifiAccountOfTheOneFound("Nox 2 Wi-Fi");
        run.type((EditText) account.findViewById(R.id.et_wifi_pwd), "loft-secret");
        run.tap(account.findViewById(R.id.btn_next));
        // over Bluetooth it takes the network, joins it and comes online; the app signs in over Wi-Fi and binds it
        Dialog result = waitForBindResult();
        run.printTop("bind result");
        run.note("server: " + server.boundDevices());
        JsonObject bound = server.boundDevices().get(0).getAsJsonObject();
        assertEquals("N2W2401000091", bound.get("deviceId").getAsString());
        assertEquals("Loft-2G", bound.get("wifiName").getAsString());
        assertEquals(true, socket.describe("N2W2401000091").get("online"));
        assertEquals("Loft-2G", lamp.getWifiSsid());
        // OK: the lamp's page on the control tab
        run.tap(result.findViewById(R.id.btn_ok));
        MainActivity main = run.runUntil(MainActivity.class, TIMEOUT);
        run.printTop("after ok");
        assertTrue(AppRun.texts(main.getWindow().getDecorView()).contains(SleepUtil.getDeviceTypeName(12)));
    }

    @Test
    public void smartSocketSwitchedOnItsPageAndDetailShowsWhatTheServerKeeps() throws Exception {
        // Two sockets are bound on HomeNet, and the second is marked offline on the socket server.
        socket = DeviceRuns.startSocket(server, null);
        DeviceRuns.bind(server, "SOCKET0000031", 28, "1.05", "HomeNet");
        DeviceRuns.bind(server, "SOCKET0000032", 28, "1.05", "HomeNet");
        socket.setOnline("SOCKET0000032", false);
        MainActivity main = signIn();
        run.tap(main.findViewById(R.id.main_menu_dt_control));
        run.runFor(3000);
        ListView sockets = (ListView) main.getFragmentManager().findFragmentById(R.id.control_fl_contrainer).getView()
                .findViewById(R.id.list);
        run.printTop("sockets " + sockets.getCount());
        // the one powered off reads so
        String off = AppRun.texts(sockets.getChildAt(2));
        assertTrue(off, off.contains(main.getString(R.string.scene_not_connected)));
        sockets.performItemClick(sockets.getChildAt(1), 1, 1);
        SocketControlActivity control = run.runUntil(SocketControlActivity.class, TIMEOUT);
        run.runFor(1500);
        run.tap(control.findViewById(R.id.socket_top_set));
        // The top switch is tapped once. The loop then waits up to 20 steps of 200 ms for the
        // socket server to report switchOn as true.
        for (int i = 0; i < 20 && !Boolean.TRUE.equals(socket.describe("SOCKET0000031").get("switchOn")); i++) {
            run.runFor(200);
        }
        assertEquals(true, socket.describe("SOCKET0000031").get("switchOn"));
        run.tap(control.findViewById(R.id.iv_socket_right_detail));
        SmartSocketDetailActivity detail = run.runUntil(SmartSocketDetailActivity.class, TIMEOUT);
        run.runFor(1000);
        // The detail page must show the id, the Wi-Fi name and the version 1.05 with a V prefix,
        // as the web API server holds them.
        String shown = AppRun.texts(detail.getWindow().getDecorView());
        run.printTop("detail");
        assertTrue(shown, shown.contains("SOCKET0000031"));
        assertTrue(shown, shown.contains("HomeNet"));
        assertTrue(shown, shown.contains("V1.05"));
    }

    /** A finger on a switch: down and up */
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // The events go through dispatchTouchEvent, so the switch toggles through its own touch
        // handling. The up comes 50 ms after the down, at the same point (1, 1).
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The wheels set to an hour index (12-hour wheels: the hour less one), a minute and AM (0) or PM (1) */
    private static void setWheels(Activity a, int hour, int minute, int apm) {
        ((WheelView) a.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) a.findViewById(R.id.minute)).setCurrentItem(minute);
        ((WheelView) a.findViewById(R.id.apm)).setCurrentItem(apm);
    }

    private Dialog waitForBindResult() {
        // Polls in 500 ms steps, for up to TIMEOUT of wall-clock time, for the latest dialog that
        // is showing and has btn_ok, which is the bind result. Dialogs without that button are
        // passed over. If none appears, it throws AssertionError instead of returning null.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            run.runFor(500);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(R.id.btn_ok) != null) {
                return d;
            }
        }
        throw new AssertionError("no bind result");
    }

}
