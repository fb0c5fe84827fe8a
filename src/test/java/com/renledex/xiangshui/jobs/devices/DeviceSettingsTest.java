/*
 * Drives the signed-in app through three device settings pages under Robolectric and checks each
 * change where it lands: on the Bluetooth devices from BleDevices, on the lamp socket server or on
 * the web API server. setUp starts the web API server, registers the account on it, points the
 * app's host at its port, installs the Bluetooth devices and clears the app's dialog cache.
 * tearDown ends the socket and lamp manager links first, lets the run go on for half a second,
 * then closes the run and stops the servers, so no singleton keeps this run's context into the
 * next test. Each test signs in through DeviceRuns and opens its detail page from the first row of
 * the DeviceActivity list, which holds the one device that test binds.
 */
package com.renledex.xiangshui.jobs.devices;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devices.activitys.DeviceActivity;
import com.renledex.xiangshui.devices.activitys.Nox2GestureHoverActivity;
import com.renledex.xiangshui.devices.activitys.Nox2GestureSettingActivity;
import com.renledex.xiangshui.devices.activitys.Nox2GestureWaveActivity;
import com.renledex.xiangshui.devices.activitys.NoxBleDetalActivity;
import com.renledex.xiangshui.devices.activitys.SleepDotDetailActivity;
import com.renledex.xiangshui.devices.activitys.SleepTimeActivity;
import com.renledex.xiangshui.devices.activitys.WirelessAudioModeActivity;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.devices.activitys.RestoreFactorySettings2Activity;
import com.renledex.xiangshui.devices.activitys.RestoreFactorySettingsActivity;
import com.renledex.xiangshui.devices.activitys.SearchBleDeviceActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.ble.BleDevices;
import standin.ble.SleepDotStandIn;
import standin.socket.SocketStandIn;
import standin.webapi.WebApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Device settings from a bound device's detail page: restoring the factory settings of a Bluetooth aroma lamp, a Wi-Fi
 * Nox2's wave and hover gestures and audio output, a Sleep Dot's monitoring time
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    /**
     * Bound as type 12 on the Wi-Fi network HomeNet in the Nox2W test, and the key for reading the
     * lamp's state back with socket.describe.
     */
    private static final String N2W = "N2W2401000061";
    /**
     * Added as a Bluetooth device of kind SLEEPDOT2 and also bound on the web API server as type
     * 16 with version 1.34, so it is listed before the app starts.
     */
    private static final String DOT = "B5A2401000071";

    private WebApiServer server;
    private AppRun run;
    /**
     * Set only by the Nox2W test; tearDown stops it only when it is non-null, so the other tests
     * never touch it.
     */
    private SocketStandIn socket;

    @Before
    public void setUp() throws Exception {
        // The port is read back with getPort after start and used three ways: for registering the
        // account, for the host the app calls, and for DeviceRuns' own posts.
        server = new WebApiServer(0);
        server.start();
        // Set before AppRun is built and cleared again in tearDown, so the property does not carry
        // over into other test classes.
        System.setProperty("robolectric.bindRealServices", "true");
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        AppRun.pointHostAt(server.getPort());
        BleDevices.install(RuntimeEnvironment.getApplication());
        run = new AppRun(DeviceRuns.OUT);
        // the app's dialogs, kept by the hash of the screen that showed them, outlive a test
        Field dialogs = DialogUtil.class.getDeclaredField("dialogCache");
        dialogs.setAccessible(true);
        ((java.util.Map<?, ?>) dialogs.get(null)).clear();
    }

    @After
    public void tearDown() {
        // The links end before the run closes, and the 500 ms of running that follows gives the
        // disconnect work its turn before close.
        DeviceRuns.endSocketLink();
        DeviceRuns.endLampLink();
        run.runFor(500);
        run.close();
        if (socket != null) {
            socket.stop();
        }
        BleDevices.uninstall();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    @Test
    public void aromaLampRestoredToFactorySettings() {
        // Only one NOXSA_B lamp is in range, so the search below must list it in row 0, which is
        // tapped without checking the count.
        BleDevices.add(BleDevices.Kind.NOXSA_B, "SAB2401000021");
        MainActivity main = DeviceRuns.signIn(run);
        DeviceRuns.addDevice(run, main, "Aroma lamp 2");
        run.printTop("add");
        // Next on the add page leads to the Bluetooth search; the 6.5 s of running covers one scan
        // before the list is read.
        run.tap(run.top().findViewById(R.id.btn_next));
        SearchBleDeviceActivity search = run.runUntil(SearchBleDeviceActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(6500);
        ListView found = (ListView) search.findViewById(R.id.list);
        run.note("rows " + found.getCount());
        found.performItemClick(found.getChildAt(0), 0, 0);
        // Polls in 500 ms steps, for up to TIMEOUT of wall-clock time, until the latest showing
        // dialog has an OK button, as the bind result dialog does. The loop ends silently on
        // timeout, and the bound-device count just below fails instead.
        long end = System.currentTimeMillis() + DeviceRuns.TIMEOUT;
        while (System.currentTimeMillis() < end) {
            run.runFor(500);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(R.id.btn_ok) != null) {
                break;
            }
        }
        run.note("server: " + server.boundDevices());
        assertEquals(1, server.boundDevices().size());
        // the device list, as the push page "4" opens it, and the lamp's detail page
        run.top().startActivity(new Intent(run.top(), DeviceActivity.class));
        DeviceActivity list = run.runUntil(DeviceActivity.class, DeviceRuns.TIMEOUT);
        ListView rows = (ListView) list.findViewById(R.id.listView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        NoxBleDetalActivity detail = run.runUntil(NoxBleDetalActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(3000);
        run.printTop("detail");
        // Restoring the factory settings takes two pages: reset on the first page, then the second
        // page's next button, whose label must be the confirm string. Tapping it must bring back
        // NoxBleDetalActivity within TIMEOUT.
        run.tap(detail.findViewById(R.id.nox_setting2_si_restore_factory));
        RestoreFactorySettingsActivity restore = run.runUntil(RestoreFactorySettingsActivity.class, DeviceRuns.TIMEOUT);
        run.tap(restore.findViewById(R.id.restore_bt_reset));
        RestoreFactorySettings2Activity step2 = run.runUntil(RestoreFactorySettings2Activity.class, DeviceRuns.TIMEOUT);
        Button next = (Button) step2.findViewById(R.id.restore_bt_reset_next);
        assertEquals(step2.getString(R.string.confirm), next.getText().toString());
        run.tap(next);
        run.runUntil(NoxBleDetalActivity.class, DeviceRuns.TIMEOUT);
    }

    @Test
    public void nox2wGestureAndAudioModeWrittenToTheLampAndReadBack() throws Exception {
        // The lamp socket server comes first, then endLampLink. That drops any Nox2W manager left
        // by an earlier test, so the next getInstance builds a new one with this run's context.
        socket = DeviceRuns.startLampSocket(server);
        DeviceRuns.endLampLink();
        // the server's settings for a new Nox2W: wave changes the light, hover the music, output over Wi-Fi (DLNA)
        DeviceRuns.bind(server, N2W, 12, "1.0", "HomeNet");
        // The phone's network has the same name as the one bound. The lamp pages compare the two
        // names, as the Neighbour step below shows.
        DeviceRuns.joinWifi("HomeNet");
        MainActivity main = DeviceRuns.signIn(run);
        // the lamp's address, as its multicast answer leaves it
        SPUtils.saveWithUserIdAndDeviceType((short) 12, "nox2_temp_ip", socket.getLampHost(12));
        main.startActivity(new Intent(main, DeviceActivity.class));
        ListView rows = (ListView) run.runUntil(DeviceActivity.class, DeviceRuns.TIMEOUT).findViewById(R.id.listView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        NoxBleDetalActivity detail = run.runUntil(NoxBleDetalActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(1000);
        run.printTop("detail");
        // wave gesture: change the music, written to the lamp, then to the server, read back on the gesture page
        run.tap(detail.findViewById(R.id.nox_setting2_si_gesture));
        Nox2GestureSettingActivity gestures = run.runUntil(Nox2GestureSettingActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(1000);
        run.tap(gestures.findViewById(R.id.gesture_control_si_wake_hand));
        Nox2GestureWaveActivity wave = run.runUntil(Nox2GestureWaveActivity.class, DeviceRuns.TIMEOUT);
        long end = System.currentTimeMillis() + DeviceRuns.TIMEOUT;
        // The wave page connects to the lamp once it opens. The tap waits until Nox2WManager
        // reports connected, polling every 200 ms for up to TIMEOUT.
        while (!Nox2WManager.getInstance(wave).isConnected() && System.currentTimeMillis() < end) {
            run.runFor(200);
        }
        run.tap(wave.findViewById(R.id.gesture_control_rl_change_music));
        // the phone on another Wi-Fi network than the lamp's: the page says so and writes nothing
        DeviceRuns.joinWifi("Neighbour");
        run.tap(wave.findViewById(R.id.header_tv_right));
        run.runFor(500);
        Dialog warn = ShadowDialog.getLatestDialog();
        // The warning text must show, and the lamp's gestures value must still read 0 because no
        // write reached it.
        assertTrue(AppRun.texts(warn.getWindow().getDecorView()).contains(wave.getString(R.string.noxw_different_wifi)));
        assertEquals(0, socket.describe(N2W).get("gestures"));
        run.tap(warn.findViewById(R.id.warn_bt));
        // Back on HomeNet, the same save goes through and returns to the gesture list page opened
        // earlier.
        DeviceRuns.joinWifi("HomeNet");
        run.tap(wave.findViewById(R.id.header_tv_right));
        run.runUntil(Nox2GestureSettingActivity.class, DeviceRuns.TIMEOUT);
        String changeMusic = gestures.getString(R.string.change_music);
        end = System.currentTimeMillis() + DeviceRuns.TIMEOUT;
        // Waits up to TIMEOUT for the list to show the change-music text before checking it, since
        // the list updates after the save returns.
        while (!AppRun.texts(gestures.getWindow().getDecorView()).contains(changeMusic)
                && System.currentTimeMillis() < end) {
            run.runFor(200);
        }
        run.printTop("gestures after save");
        // After the write the lamp reports gestures as 1.
        assertEquals(1, socket.describe(N2W).get("gestures"));
        assertTrue(AppRun.texts(run.top().getWindow().getDecorView()).contains(changeMusic));
        // hover gesture: off, written to the lamp, then to the server, read back on the gesture page
        run.tap(gestures.findViewById(R.id.gesture_control_si_float_stop));
        Nox2GestureHoverActivity hover = run.runUntil(Nox2GestureHoverActivity.class, DeviceRuns.TIMEOUT);
        end = System.currentTimeMillis() + DeviceRuns.TIMEOUT;
        while (!Nox2WManager.getInstance(hover).isConnected() && System.currentTimeMillis() < end) {
            run.runFor(200);
        }
        run.tap(hover.findViewById(R.id.gesture_control_rl_disable));
        run.tap(hover.findViewById(R.id.header_tv_right));
        run.runUntil(Nox2GestureSettingActivity.class, DeviceRuns.TIMEOUT);
        String off = gestures.getString(R.string.disable);
        end = System.currentTimeMillis() + DeviceRuns.TIMEOUT;
        while (!AppRun.texts(gestures.getWindow().getDecorView()).contains(off) && System.currentTimeMillis() < end) {
            run.runFor(200);
        }
        assertTrue(AppRun.texts(gestures.getWindow().getDecorView()).contains(off));
        // wireless audio: the lamp reports Wi-Fi (DLNA) output; Bluetooth chosen, confirmed, written to the lamp
        gestures.finish();
        run.runUntil(NoxBleDetalActivity.class, DeviceRuns.TIMEOUT);
        run.tap(detail.findViewById(R.id.nox_setting2_si_wireless_auto));
        WirelessAudioModeActivity audio = run.runUntil(WirelessAudioModeActivity.class, DeviceRuns.TIMEOUT);
        // the page's setting comes from the server
        Field info = WirelessAudioModeActivity.class.getDeclaredField("mGestureInfo");
        info.setAccessible(true);
        end = System.currentTimeMillis() + DeviceRuns.TIMEOUT;
        // The private field is filled once the server's setting arrives. Tapping before it is
        // non-null would act on a page whose setting has not loaded.
        while (info.get(audio) == null && System.currentTimeMillis() < end) {
            run.runFor(200);
        }
        run.tap(audio.findViewById(R.id.wireless_ble));
        run.tap(audio.findViewById(R.id.header_tv_right));
        run.runFor(500);
        // Changing the output asks for confirmation, and the dialog's warn_bt button confirms it.
        run.tap(ShadowDialog.getLatestDialog().findViewById(R.id.warn_bt));
        // saved on the lamp and the server, the page closes; opened again it shows Bluetooth
        run.runUntil(NoxBleDetalActivity.class, DeviceRuns.TIMEOUT);
        run.note("lamp: " + socket.describe(N2W));
        // With Bluetooth chosen, the lamp reports musicOutput as 0.
        assertEquals(0, socket.describe(N2W).get("musicOutput"));
        run.tap(detail.findViewById(R.id.nox_setting2_si_wireless_auto));
        audio = run.runUntil(WirelessAudioModeActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(500);
        // On the reopened page the Bluetooth mark is visible and the Wi-Fi (DLNA) mark is gone, so
        // the choice is read back by a new page instance.
        assertEquals(View.VISIBLE, audio.findViewById(R.id.wireless_ble_iv).getVisibility());
        assertEquals(View.GONE, audio.findViewById(R.id.wireless_dlan_iv).getVisibility());
    }

    @Test
    public void sleepDotMonitorTimeCheckedWrittenToTheDotAndReadBack() throws Exception {
        SleepDotStandIn dot = (SleepDotStandIn) BleDevices.add(BleDevices.Kind.SLEEPDOT2, DOT);
        DeviceRuns.bind(server, DOT, 16, "1.34");
        // A 24-hour clock, so the detail page shows the start time as 23:00, as the last assertion
        // expects.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        MainActivity main = DeviceRuns.signIn(run);
        main.startActivity(new Intent(main, DeviceActivity.class));
        ListView rows = (ListView) run.runUntil(DeviceActivity.class, DeviceRuns.TIMEOUT).findViewById(R.id.listView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        SleepDotDetailActivity detail = run.runUntil(SleepDotDetailActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(1500);
        run.tap(detail.findViewById(R.id.device_monitor_time));
        SleepTimeActivity time = run.runUntil(SleepTimeActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(1500);
        // Start 23:00 and end 01:00, a window of only two hours.
        run.tap(time.findViewById(R.id.layout_start_time));
        pick(time, R.id.hour, 23);
        pick(time, R.id.minute, 0);
        run.tap(time.findViewById(R.id.layout_end_time));
        pick(time, R.id.hour, 1);
        pick(time, R.id.minute, 0);
        // two hours is too short: the page says so and writes nothing
        int[] before = dot.getSleepConfig();
        run.tap(time.findViewById(R.id.header_tv_right));
        run.runFor(1500);
        assertTrue(run.top() instanceof SleepTimeActivity);
        assertArrayEquals(before, dot.getSleepConfig());
        // The end hour moves to 08:00, so the window runs nine hours, from 23:00 to 08:00; the
        // minute stays 0.
        pick(time, R.id.hour, 8);
        run.tap(time.findViewById(R.id.header_tv_right));
        long end = System.currentTimeMillis() + DeviceRuns.TIMEOUT;
        // Waits until the dot's second config value reaches 30, the minute of the shifted start,
        // which shows the write has landed.
        while (dot.getSleepConfig()[1] != 30 && System.currentTimeMillis() < end) {
            run.runFor(200);
        }
        run.runUntil(SleepDotDetailActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(1000);
        run.note("dot: " + java.util.Arrays.toString(dot.getSleepConfig()));
        run.printTop("detail after save");
        // the dot's window opens an hour and a half early and is 90 minutes longer (SleepDotManager)
        assertEquals(21, dot.getSleepConfig()[0]);
        assertEquals(30, dot.getSleepConfig()[1]);
        assertEquals(9 * 60 + 90, dot.getSleepConfig()[2]);
        assertTrue(AppRun.texts(run.top().getWindow().getDecorView()).contains("23:00"));
    }

    /** The wheel stops at the value, as a user's scroll ends */
    private void pick(SleepTimeActivity time, int wheelId, int value) throws Exception {
        // setCurrentItem alone only moves the wheel. The private listener is then called by
        // reflection with the item it settled on, as a finished scroll would, so the page takes
        // the value; 200 ms of running lets it update.
        WheelView wheel = (WheelView) time.findViewById(wheelId);
        wheel.setCurrentItem(value);
        Field f = WheelView.class.getDeclaredField("onItemSelectedListener");
        f.setAccessible(true);
        ((OnItemSelectedListener) f.get(wheel)).onItemSelected(wheel.getCurrentItem());
        run.runFor(200);
    }
}
