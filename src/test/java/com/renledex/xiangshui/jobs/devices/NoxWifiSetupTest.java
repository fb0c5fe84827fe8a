/*
 * Robolectric tests that put a device added under "Nox" on Wi-Fi, either by quick set-up through
 * smartconfig or by hand through the device's access point. setUp starts a WebApiServer, registers
 * the test account on it and points the app at its port before an AppRun is made. tearDown undoes
 * this in reverse order, also clearing the smartconfig responder and stopping the socket server if
 * a test started one. Each flow taps through the set-up pages in order; results are read from the
 * progress title, the server's bound devices, the socket server's view of the device and the log.
 * quickSetUp is shared by the two tests that end with the device bound and returns its JSON.
 */
package com.renledex.xiangshui.jobs.devices;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devices.activitys.AddNetworkActivity;
import com.renledex.xiangshui.devices.activitys.AddNoxActivity;
import com.renledex.xiangshui.devices.activitys.ConnectNoxWiFiFailActivity;
import com.renledex.xiangshui.devices.activitys.NoxHandConfiguration1Activity;
import com.renledex.xiangshui.devices.activitys.NoxHandConfiguration2Activity;
import com.renledex.xiangshui.devices.activitys.NoxConfigurationActivity;
import com.renledex.xiangshui.devices.activitys.NoxQuickConfiguration1Activity;
import com.renledex.xiangshui.devices.activitys.NoxQuickConfiguration2Activity;
import com.renledex.xiangshui.devices.activitys.WifiListActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonObject;
import com.winnermicro.smartconfig.SmartConfigFactory;

import standin.socket.SocketStandIn;
import standin.webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wi-Fi set-up of a Nox from the add-device screen with the smartconfig stand-in */
@RunWith(RobolectricTestRunner.class)
public class NoxWifiSetupTest {

    /**
     * Created with port 0; the port actually used is read with getPort().
     */
    private WebApiServer server;
    private AppRun run;
    /**
     * Only quickSetUp starts one, so it stays null in the other tests and tearDown checks before
     * stopping it.
     */
    private SocketStandIn socket;

    @Before
    public void setUp() throws Exception {
        server = new WebApiServer(0);
        server.start();
        // Cleared again in tearDown.
        System.setProperty("robolectric.bindRealServices", "true");
        // The account is registered on this server, and the app's host pointed at it, before the
        // AppRun is created.
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        AppRun.pointHostAt(server.getPort());
        run = new AppRun(DeviceRuns.OUT);
        // Called here and in tearDown, so no link from another test remains at either end.
        DeviceRuns.endSocketLink();
    }

    @After
    public void tearDown() {
        DeviceRuns.endSocketLink();
        // Half a second of app time after the link ends, before the run is closed.
        run.runFor(500);
        run.close();
        // null and 0 leave smartconfig with no device to answer in the next test.
        SmartConfigFactory.setRespondingDeviceForTests(null, 0);
        if (socket != null) {
            socket.stop();
        }
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    @Test
    public void noNoxAnswersTheQuickSetUp() {
        MainActivity main = DeviceRuns.signIn(run);
        DeviceRuns.addDevice(run, main, "Nox");
        run.tap(run.runUntil(AddNoxActivity.class, DeviceRuns.TIMEOUT).findViewById(R.id.btn_quick_configuration));
        NoxQuickConfiguration1Activity quick1 = run.runUntil(NoxQuickConfiguration1Activity.class, DeviceRuns.TIMEOUT);
        // not on Wi-Fi yet: the app says so and stays
        run.tap(quick1.findViewById(R.id.btn_next));
        run.runFor(500);
        assertTrue(run.top() instanceof NoxQuickConfiguration1Activity);
        DeviceRuns.joinWifi("HomeNet");
        run.tap(quick1.findViewById(R.id.btn_next));
        NoxQuickConfiguration2Activity quick2 = run.runUntil(NoxQuickConfiguration2Activity.class, DeviceRuns.TIMEOUT);
        // The second page shows the network the phone joined.
        assertEquals("HomeNet", ((TextView) quick2.findViewById(R.id.tv_cur_wifi)).getText().toString());
        run.type((EditText) quick2.findViewById(R.id.et_wifi_pwd), "home-secret");
        run.tap(quick2.findViewById(R.id.btn_next));
        NoxConfigurationActivity config = run.runUntil(NoxConfigurationActivity.class, DeviceRuns.TIMEOUT);
        TextView title = (TextView) config.findViewById(R.id.tv_progress_title);
        String fail = config.getString(R.string.wifi_configure_fail_title);
        // A 90 s wall-clock limit; each runFor advances the app while the loop checks the title.
        long end = System.currentTimeMillis() + 90000;
        // contentEquals compares the CharSequence from getText() without building a String.
        while (!fail.contentEquals(title.getText()) && System.currentTimeMillis() < end) {
            run.runFor(1000);
        }
        run.printTop("configuration");
        assertEquals(fail, title.getText().toString());
        // the Wi-Fi password typed is not written to the log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, String.valueOf(item.msg).contains("home-secret"));
        }
    }

    @Test
    public void quickSetUpEndsWithTheNoxBoundAndOnline() throws Exception {
        JsonObject bound = quickSetUp("NOX2412000309", "3.09");
        // The type and the SSID come from the record the server bound.
        assertEquals(2, bound.get("deviceType").getAsInt());
        assertEquals("HomeNet", bound.get("wifiName").getAsString());
        assertEquals(true, socket.describe("NOX2412000309").get("online"));
        // from firmware 3.09 on, the Nox is given the address and port of the app's socket server
        assertEquals(socket.getHost(), socket.describe("NOX2412000309").get("serverHost"));
        assertEquals(socket.getPort(), socket.describe("NOX2412000309").get("serverPort"));
    }

    @Test
    public void quickSetUpOfANoxAt283BindsItWithTheMacItTells() throws Exception {
        // from firmware 2.83 on, the Nox tells its server address and MAC after its id
        JsonObject bound = quickSetUp("NOX2412000283", "2.83");
        // Twelve lowercase hex digits with no separators; the JSON serves as the failure message.
        assertTrue(bound.toString(), bound.get("macAddr").getAsString().matches("[0-9a-f]{12}"));
    }

    /** The quick set-up of a Nox at that firmware, through to its page's success; the device then bound */
    private JsonObject quickSetUp(String deviceId, String version) throws Exception {
        // the Nox in set-up mode takes the Wi-Fi and answers from 127.0.0.3 to the port the screen listens on
        socket = DeviceRuns.startSocket(server, "127.0.0.3").setNoxSetup("127.0.0.3", deviceId, version);
        // The responder's address is the same one given to setNoxSetup.
        SmartConfigFactory.setRespondingDeviceForTests("127.0.0.3", 65534);
        // Joined before signing in, so Next on the first quick page moves on instead of staying as
        // it does offline.
        DeviceRuns.joinWifi("HomeNet");
        MainActivity main = DeviceRuns.signIn(run);
        DeviceRuns.addDevice(run, main, "Nox");
        run.tap(run.runUntil(AddNoxActivity.class, DeviceRuns.TIMEOUT).findViewById(R.id.btn_quick_configuration));
        run.tap(run.runUntil(NoxQuickConfiguration1Activity.class, DeviceRuns.TIMEOUT).findViewById(R.id.btn_next));
        NoxQuickConfiguration2Activity quick2 = run.runUntil(NoxQuickConfiguration2Activity.class, DeviceRuns.TIMEOUT);
        run.type((EditText) quick2.findViewById(R.id.et_wifi_pwd), "home-secret");
        // the set-up's timeouts (30 s for the Nox's answer, 60 s to come online) run on the app's clock
        run.stopClockTasks();
        run.tap(quick2.findViewById(R.id.btn_next));
        NoxConfigurationActivity config = run.runUntil(NoxConfigurationActivity.class, DeviceRuns.TIMEOUT);
        TextView title = (TextView) config.findViewById(R.id.tv_progress_title);
        String done = config.getString(R.string.bind_device_success);
        String fail = config.getString(R.string.wifi_configure_fail_title);
        // Either title ends the loop, so a failed set-up stops early; otherwise the 90 s
        // wall-clock limit bounds the wait.
        long end = System.currentTimeMillis() + 90000;
        while (!done.contentEquals(title.getText()) && !fail.contentEquals(title.getText())
                && System.currentTimeMillis() < end) {
            run.runFor(500);
        }
        run.printTop("configuration");
        // Writes out the server's bound devices to help read a failure.
        run.note("server: " + server.boundDevices());
        assertEquals(done, title.getText().toString());
        // Exactly one bound device, whose JSON the callers check.
        assertEquals(1, server.boundDevices().size());
        return server.boundDevices().get(0).getAsJsonObject();
    }

    @Test
    public void handSetUpWithNoNoxAccessPointInReachEndsOnTheFailPage() {
        DeviceRuns.joinWifi("HomeNet");
        MainActivity main = DeviceRuns.signIn(run);
        DeviceRuns.addDevice(run, main, "Nox");
        // No scan result here is the device's access point, so the hand set-up has none to find.
        run.tap(run.runUntil(AddNoxActivity.class, DeviceRuns.TIMEOUT).findViewById(R.id.btn_hand_setting));
        NoxHandConfiguration1Activity hand = run.runUntil(NoxHandConfiguration1Activity.class, DeviceRuns.TIMEOUT);
        run.tap(hand.findViewById(R.id.btn_next));
        // Waits up to 45000 ms for the fail page.
        run.runUntil(ConnectNoxWiFiFailActivity.class, 45000);
        run.printTop("fail page");
    }

    @Test
    public void handSetUpNetworkPickedFromTheListAndAddedByName() {
        // the networks the phone sees: the Nox's own access point and a hidden one are not offered
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Four networks: Office, open, at -70; the device's access point, the strongest, at -40;
        // HomeNet with WPA2 at -50; and one with an empty SSID at -60.
        shadowOf(wm).setScanResults(new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance("Office", "00:11:22:33:44:02", "[ESS]", -70, 2437),
                ShadowScanResult.newInstance("Sleepace Nox 0051", "00:11:22:33:44:03", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("", "00:11:22:33:44:04", "[WPA2-PSK-CCMP][ESS]", -60, 2412))));
        DeviceRuns.joinWifi("HomeNet");
        MainActivity main = DeviceRuns.signIn(run);
        DeviceRuns.addDevice(run, main, "Nox");
        run.tap(run.runUntil(AddNoxActivity.class, DeviceRuns.TIMEOUT).findViewById(R.id.btn_hand_setting));
        NoxHandConfiguration1Activity hand1 = run.runUntil(NoxHandConfiguration1Activity.class, DeviceRuns.TIMEOUT);
        // the user joins the Nox's access point, as the page tells, and goes on
        DeviceRuns.joinWifi("Sleepace Nox 0051");
        run.tap(hand1.findViewById(R.id.btn_next));
        NoxHandConfiguration2Activity hand2 = run.runUntil(NoxHandConfiguration2Activity.class, DeviceRuns.TIMEOUT);
        TextView ssid = (TextView) hand2.findViewById(R.id.tv_cur_wifi);
        TextView safeWay = (TextView) hand2.findViewById(R.id.tv_safe_way);
        String[] ways = hand2.getResources().getStringArray(R.array.safe_way);
        assertEquals("HomeNet", ssid.getText().toString());
        // the list, strongest first, ends with "other network"; an open network picked comes back without security
        run.tap(ssid);
        WifiListActivity list = run.runUntil(WifiListActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(500);
        // HomeNet at -50 comes before Office at -70, the access point at -40 and the empty name
        // are left out, and "other network" closes the list.
        assertEquals(Arrays.asList("HomeNet", "Office", list.getString(R.string.other_network)), rows(list));
        run.tap(row(list, "Office"));
        run.runUntil(NoxHandConfiguration2Activity.class, DeviceRuns.TIMEOUT);
        // Picking a row sends its name back to the second page.
        assertEquals("Office", ssid.getText().toString());
        // Office's capabilities are only [ESS], so the first safe_way entry is shown.
        assertEquals(ways[0], safeWay.getText().toString());
        // a network added by hand: no name, no OK; the name typed comes back
        run.tap(ssid);
        list = run.runUntil(WifiListActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(500);
        run.tap(row(list, list.getString(R.string.other_network)));
        AddNetworkActivity add = run.runUntil(AddNetworkActivity.class, DeviceRuns.TIMEOUT);
        // OK stays disabled while the name field is empty.
        assertFalse(add.findViewById(R.id.btn_ok).isEnabled());
        run.type((EditText) add.findViewById(R.id.et_wifi_ssid), "Attic");
        assertTrue(add.findViewById(R.id.btn_ok).isEnabled());
        run.tap(add.findViewById(R.id.btn_ok));
        run.runUntil(NoxHandConfiguration2Activity.class, DeviceRuns.TIMEOUT);
        run.printTop("hand set-up");
        // The typed name is shown as the chosen network.
        assertEquals("Attic", ssid.getText().toString());
    }

    /** The names in the Wi-Fi list's rows, top down */
    private static List<String> rows(WifiListActivity list) {
        List<String> names = new ArrayList<>();
        // Every ListView in the window is searched, in the order find returns them.
        for (ListView lv : DeviceRuns.find(list.getWindow().getDecorView(), ListView.class)) {
            // Only laid-out children are counted, so rows not on screen are not listed.
            for (int i = 0; i < lv.getChildCount(); i++) {
                TextView name = (TextView) lv.getChildAt(i).findViewById(R.id.tv_name);
                // Rows without a tv_name view are skipped.
                if (name != null) {
                    names.add(name.getText().toString());
                }
            }
        }
        return names;
    }

    private static View row(WifiListActivity list, String name) {
        for (ListView lv : DeviceRuns.find(list.getWindow().getDecorView(), ListView.class)) {
            for (int i = 0; i < lv.getChildCount(); i++) {
                TextView tv = (TextView) lv.getChildAt(i).findViewById(R.id.tv_name);
                // The first row whose name equals the text is returned.
                if (tv != null && name.contentEquals(tv.getText())) {
                    return lv.getChildAt(i);
                }
            }
        }
        // No match fails the test and lists the names that were found.
        throw new AssertionError("no row " + name + " in " + rows(list));
    }
}
