/*
 * Robolectric tests in which one device, bound at firmware 0.90, is upgraded to the 1.0 the web
 * API offers, over a socket link, over Bluetooth or over Wi-Fi. setUp starts the WebApiServer,
 * registers the account, points the app at it and starts a socket server; the two Wi-Fi lamp tests
 * replace that server with a lamp socket server. Each test binds its device, opens it with
 * openFirstDevice and starts the upgrade with upgradeFrom. It then reads the result with
 * upgradeEnd or its own loop and checks the version the device itself reports. In the tests that
 * name it, WaitingClock makes SystemClock.sleep also wait in real time on the app's worker
 * threads.
 */
package com.renledex.xiangshui.jobs.devices;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.Nox2WUpgradeActivity;
import com.renledex.xiangshui.common.activitys.NoxUpgradeActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.devicemanager.manager.Nox2BManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devices.activitys.DeviceActivity;
import com.renledex.xiangshui.devices.activitys.NoxBleDetalActivity;
import com.renledex.xiangshui.devices.activitys.NoxWifiDetailActivity;
import com.renledex.xiangshui.devices.activitys.RestOnDetailActivity;
import com.renledex.xiangshui.scenes.activitys.FirmwareUpdateActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ble.BleDevices;
import standin.ble.RestonStandIn;
import standin.ble.Nox2StandIn;
import standin.ble.RfcommShadow;
import standin.socket.SocketStandIn;
import standin.webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Firmware upgrades: the web API offers a firmware newer than a bound device's, the app has the server send it */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Bound as type 2 with version 0.90.
     */
    private static final String NOX = "NOX2401000051";
    /**
     * Bound as type 12 on HomeNet.
     */
    private static final String N2W = "N2W2401000081";
    /**
     * Registered as a BleDevices RESTON_Z2 and bound as type 9.
     */
    private static final String RESTON = "Z2B2412000519";

    private WebApiServer server;
    private SocketStandIn socket;
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        server = new WebApiServer(0);
        server.start();
        System.setProperty("robolectric.bindRealServices", "true");
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        AppRun.pointHostAt(server.getPort());
        // The default socket server; the Wi-Fi lamp tests stop it and start a lamp socket server
        // in its place.
        socket = DeviceRuns.startSocket(server, null);
        run = new AppRun(DeviceRuns.OUT);
        DeviceRuns.endSocketLink();
    }

    @After
    public void tearDown() {
        DeviceRuns.endSocketLink();
        // Both links are ended, whichever one the test used.
        DeviceRuns.endLampLink();
        run.runFor(500);
        run.close();
        socket.stop();
        // Runs after every test, including those that never installed BleDevices.
        BleDevices.uninstall();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    @Test
    public void noxOnOlderFirmwareUpgradedFromItsDetailPage() throws Exception {
        // the Nox runs 0.90; the web API offers 1.0 (versions.json)
        DeviceRuns.bind(server, NOX, 2, "0.90");
        MainActivity main = DeviceRuns.signIn(run);
        // Two seconds of app time after sign-in before the device list is opened.
        run.runFor(2000);
        openFirstDevice(main);
        NoxWifiDetailActivity detail = run.runUntil(NoxWifiDetailActivity.class, DeviceRuns.TIMEOUT);
        // Gives the detail page time to load before its version row is tapped.
        run.runFor(1500);
        run.printTop("detail");
        upgradeFrom(detail.findViewById(R.id.nox_setting_si_fireware_ver));
        NoxUpgradeActivity upgrade = run.runUntil(NoxUpgradeActivity.class, DeviceRuns.TIMEOUT);
        TextView title = (TextView) upgrade.findViewById(R.id.tv_progress_title);
        String done = upgrade.getString(R.string.dev_upgrade_success_, SleepUtil.getDeviceTypeName((short) 2));
        // 60 s on the wall clock, checked while runFor advances the app.
        long end = System.currentTimeMillis() + 60000;
        while (!done.contentEquals(title.getText()) && System.currentTimeMillis() < end) {
            run.runFor(500);
        }
        run.printTop("upgrade");
        run.note("device: " + socket.describe(NOX));
        assertEquals(done, title.getText().toString());
        // Compared as a float, within 0.001 of 1.0.
        assertEquals(1.0f, (Float) socket.describe(NOX).get("version"), 0.001f);
        // A positive length shows that firmware data reached the device.
        assertTrue((Integer) socket.describe(NOX).get("firmwareLength") > 0);
    }

    @Test
    public void restOnOnOlderFirmwareUpgradedOverBluetoothFromItsDetailPage() throws Exception {
        // the RestOn Z2 runs 0.90; the web API offers 1.0 (versions.json)
        BleDevices.install(RuntimeEnvironment.getApplication());
        RestonStandIn reston = (RestonStandIn) BleDevices.add(BleDevices.Kind.RESTON_Z2, RESTON);
        // Given as two numbers, 0 and 90, to match the "0.90" bound on the server.
        reston.setVersion(0, 90);
        DeviceRuns.bind(server, RESTON, 9, "0.90");
        MainActivity main = DeviceRuns.signIn(run);
        openFirstDevice(main);
        RestOnDetailActivity detail = run.runUntil(RestOnDetailActivity.class, DeviceRuns.TIMEOUT);
        long end = System.currentTimeMillis() + DeviceRuns.TIMEOUT;
        // Waits until the page shows the version read from the device, so the upgrade starts from
        // a known 0.90.
        while (!AppRun.texts(detail.findViewById(R.id.device_version)).contains("0.90")
                && System.currentTimeMillis() < end) {
            run.runFor(200);
        }
        run.printTop("detail");
        upgradeFrom(detail.findViewById(R.id.device_version));
        UpgradeActivity upgrade = run.runUntil(UpgradeActivity.class, DeviceRuns.TIMEOUT);
        // upgradeEnd returns whichever title came, so a failure shows the actual text.
        assertEquals(upgrade.getString(R.string.dev_upgrade_success_, SleepUtil.getDeviceTypeName((short) 9)),
                upgradeEnd(upgrade, (short) 9));
        // After the upgrade the device reports its version as a string with two decimals.
        assertEquals("1.00", reston.getVersion());
    }

    /**
     * SystemClock.sleep on the app's own threads also waits (a quarter of the time), as the lamp's real steps take time;
     * as on a phone, an interrupt does not cut it short and is kept for the thread afterwards
     */
    @org.robolectric.annotation.Implements(value = android.os.SystemClock.class, isInAndroidSdk = false)
    public static class WaitingClock extends org.robolectric.shadows.ShadowPausedSystemClock {
        /**
         * Replaces SystemClock.sleep on every thread while the shadow is active.
         */
        @org.robolectric.annotation.Implementation
        protected static void sleep(long millis) {
            // The app's clock moves forward by the full time on any thread, so timeouts measured
            // on it still run out.
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(millis));
            // The main thread, which the test itself runs on, only advances the clock and is not
            // held up.
            if (android.os.Looper.getMainLooper().getThread() != Thread.currentThread()) {
                // A quarter of the time, in whole milliseconds: sleep(10) waits 2 ms, and anything
                // under 4 ms waits nothing.
                long end = System.nanoTime() + millis / 4 * 1000000L;
                boolean interrupted = false;
                // left is recomputed from end after each wake, so an interrupt does not shorten
                // the wait; the loop ends once under 1 ms remains.
                for (long left = millis / 4; left > 0; left = (end - System.nanoTime()) / 1000000L) {
                    try {
                        Thread.sleep(left);
                    } catch (InterruptedException e) {
                        // The interrupt is noted and the wait goes on.
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    // The interrupt status is set again, so code after sleep still sees it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = WaitingClock.class)
    public void nox2wOnOlderFirmwareUpgradedOverWifiFromItsDetailPage() throws Exception {
        // the Nox2W runs 0.90 on the home Wi-Fi; the web API offers 1.0 (versions.json)
        socket.stop();
        socket = DeviceRuns.startLampSocket(server);
        DeviceRuns.endLampLink();
        // Bound with the network name HomeNet, which the phone then joins.
        DeviceRuns.bind(server, N2W, 12, "0.90", "HomeNet");
        DeviceRuns.joinWifi("HomeNet");
        MainActivity main = DeviceRuns.signIn(run);
        // the lamp's address, as its multicast answer leaves it
        SPUtils.saveWithUserIdAndDeviceType((short) 12, "nox2_temp_ip", socket.getLampHost(12));
        openFirstDevice(main);
        NoxBleDetalActivity detail = run.runUntil(NoxBleDetalActivity.class, DeviceRuns.TIMEOUT);
        long end = System.currentTimeMillis() + DeviceRuns.TIMEOUT;
        // Polls until Nox2WManager reports the link, within DeviceRuns.TIMEOUT of wall time.
        while (!Nox2WManager.getInstance(detail).isConnected() && System.currentTimeMillis() < end) {
            run.runFor(200);
        }
        run.printTop("detail");
        upgradeFrom(detail.findViewById(R.id.nox_setting2_si_fireware_ver));
        Nox2WUpgradeActivity upgrade = run.runUntil(Nox2WUpgradeActivity.class, DeviceRuns.TIMEOUT);
        assertEquals(upgrade.getString(R.string.dev_upgrade_success_, SleepUtil.getDeviceTypeName((short) 12)),
                upgradeEnd(upgrade, (short) 12));
        run.note("lamp: " + socket.describe(N2W));
        // The lamp itself, not only the page, reports 1.0.
        assertEquals(1.0f, (Float) socket.describe(N2W).get("version"), 0.001f);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = WaitingClock.class)
    public void nox2wUpgradeLeftWhileWaitingForTheLampSendsItNothingAfterwards() throws Exception {
        // the Nox2W runs 0.90 on the home Wi-Fi but is powered off; the web API offers 1.0 (versions.json)
        socket.stop();
        socket = DeviceRuns.startLampSocket(server);
        DeviceRuns.endLampLink();
        DeviceRuns.bind(server, N2W, 12, "0.90", "HomeNet");
        DeviceRuns.joinWifi("HomeNet");
        // The lamp is offline before sign-in, so the upgrade page waits with no link.
        socket.setOnline(N2W, false);
        MainActivity main = DeviceRuns.signIn(run);
        SPUtils.saveWithUserIdAndDeviceType((short) 12, "nox2_temp_ip", socket.getLampHost(12));
        openFirstDevice(main);
        NoxBleDetalActivity detail = run.runUntil(NoxBleDetalActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(1000);
        upgradeFrom(detail.findViewById(R.id.nox_setting2_si_fireware_ver));
        // the upgrade page waits for the lamp; the user leaves it
        Nox2WUpgradeActivity upgrade = run.runUntil(Nox2WUpgradeActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(1000);
        // Leaves the page while it waits.
        upgrade.finish();
        // 2.5 s of app time for the page to close before the lamp comes online.
        run.runFor(2500);
        // the lamp is switched on, and back on its detail page the app links to it again
        socket.setOnline(N2W, true);
        // Finishes the page left on top so that the detail page returns.
        run.top().finish();
        run.runUntil(NoxBleDetalActivity.class, DeviceRuns.TIMEOUT);
        // Ten seconds of app time for the app to link again and for any upgrade left behind to be
        // sent.
        run.runFor(10000);
        run.printTop("detail again");
        run.note("lamp: " + socket.describe(N2W));
        // the upgrade left behind is not sent to it, nor does it drop the lamp's link
        assertEquals("lamp version", 0.90f, (Float) socket.describe(N2W).get("version"), 0.001f);
        assertTrue("the lamp links again", Nox2WManager.getInstance(detail).isConnected());
    }

    /**
     * RfcommShadow is added alongside WaitingClock for this Bluetooth link.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = {WaitingClock.class, RfcommShadow.class})
    public void nox2bOnOlderFirmwareUpgradedOverBluetoothFromItsDetailPage() throws Exception {
        // the Nox2 B, bound at its address after a scan and paired, runs 0.90; the web API offers 1.0 (versions.json)
        String n2b = "N2C2412000163";
        BleDevices.install(RuntimeEnvironment.getApplication());
        Nox2StandIn lamp = (Nox2StandIn) BleDevices.add(BleDevices.Kind.NOX2_B, n2b);
        lamp.setVersion("0.90");
        // Marked as bonded, so the app finds the device already paired.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lamp.address))
                .setBondState(BluetoothDevice.BOND_BONDED);
        // Bound with the lamp's Bluetooth address.
        DeviceRuns.bindAt(server, n2b, 11, "0.90", lamp.address);
        MainActivity main = DeviceRuns.signIn(run);
        openFirstDevice(main);
        NoxBleDetalActivity detail = run.runUntil(NoxBleDetalActivity.class, DeviceRuns.TIMEOUT);
        long end = System.currentTimeMillis() + DeviceRuns.TIMEOUT;
        // Polls until Nox2BManager reports the link.
        while (!Nox2BManager.getInstance(detail).isConnected() && System.currentTimeMillis() < end) {
            run.runFor(200);
        }
        run.printTop("detail");
        upgradeFrom(detail.findViewById(R.id.nox_setting2_si_fireware_ver));
        UpgradeActivity upgrade = run.runUntil(UpgradeActivity.class, DeviceRuns.TIMEOUT);
        assertEquals(upgrade.getString(R.string.dev_upgrade_success_, SleepUtil.getDeviceTypeName((short) 11)),
                upgradeEnd(upgrade, (short) 11));
        assertEquals("1.00", lamp.getVersion());
        // A non-empty file reached the lamp.
        assertTrue(lamp.getPushedFile().length > 0);
    }


    /** The device list opened (as the push page "4" opens it) and its first row tapped */
    private void openFirstDevice(MainActivity main) {
        // Started directly from the main activity, without a tap.
        main.startActivity(new Intent(main, DeviceActivity.class));
        ListView rows = (ListView) run.runUntil(DeviceActivity.class, DeviceRuns.TIMEOUT).findViewById(R.id.listView);
        // Each test binds a single device, so row 0 is that device.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
    }

    /** The detail page's version row tapped, and Upgrade on the firmware page */
    private void upgradeFrom(View versionRow) {
        run.tap(versionRow);
        FirmwareUpdateActivity update = run.runUntil(FirmwareUpdateActivity.class, DeviceRuns.TIMEOUT);
        // A second of app time for the page to show the offer before Upgrade is tapped.
        run.runFor(1000);
        run.printTop("firmware");
        run.tap(update.findViewById(R.id.bt_update));
    }
    /** The upgrade page's title once it says the device is upgraded or the upgrade failed (within a minute) */
    private String upgradeEnd(Activity upgrade, short type) {
        TextView title = (TextView) upgrade.findViewById(R.id.tv_progress_title);
        // Both titles name the device type, so the strings are built for the type passed in.
        String done = upgrade.getString(R.string.dev_upgrade_success_, SleepUtil.getDeviceTypeName(type));
        String fail = upgrade.getString(R.string.dev_upgrade_fail_, SleepUtil.getDeviceTypeName(type));
        // Stops on success or failure, or after 60 s of wall time, checking every 200 ms of app
        // time.
        long end = System.currentTimeMillis() + 60000;
        while (!done.contentEquals(title.getText()) && !fail.contentEquals(title.getText())
                && System.currentTimeMillis() < end) {
            run.runFor(200);
        }
        run.printTop("upgrade");
        // Returned as is, so the caller's assert reports what the title actually said.
        return title.getText().toString();
    }
}
