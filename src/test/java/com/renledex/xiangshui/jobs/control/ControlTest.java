/*
 * Robolectric tests that drive the app from sign-in through the control tab and each device's
 * control screens. A fresh ControlFixture per test binds device ids to the account, signs in, runs
 * the main looper through f.run and serves the socket-server side through f.socket, while
 * Bluetooth lamps come from BleDevices. Each test binds its devices first, then taps or sends
 * synthetic touch events and lets the looper run for fixed spans before checking what the device
 * keeps, what the server answers through NetUtils and what the views show. The helpers pickTimes,
 * addTimer and addAromaTimer walk several screens in order and return the screen they end on, so
 * callers can check it afterwards.
 */
package com.renledex.xiangshui.jobs.control;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.control.activity.AddOrEditSocketTimeActivity;
import com.renledex.xiangshui.control.activity.AdvancedSetActivity;
import com.renledex.xiangshui.control.activity.AddOrEditeAromaLightTimingActivity;
import com.renledex.xiangshui.control.activity.AromaLightTimingOpenActivity;
import com.renledex.xiangshui.control.activity.DevicesControlCenterActivity;
import com.renledex.xiangshui.control.activity.ExecuteSocketPowerActivity;
import com.renledex.xiangshui.control.activity.SmallNightLightActivity;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.control.fragment.nox2.Nox2Fragment;
import com.renledex.xiangshui.control.fragment.phone.PhoneFragment;
import com.renledex.xiangshui.control.fragment.smartsocket.SmartSocketFragment;
import com.renledex.xiangshui.control.fragment.smartsocket.SocketControlActivity;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.scenes.activitys.SelectStartEndTimeActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ble.BleDevices;
import standin.ble.Nox2StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The control tab (ControlFragment) and each device's control, from the app's start against the stand-ins: a user
 * signs in, taps the control tab and works the controls; what the device stand-in keeps is checked, and what the
 * screen shows back
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    /**
     * Device ids passed to f.bind, each paired there with a type number; the Nox 2 B's number (11)
     * is also the key GlobalInfo.user.getDevice takes when the reconnect test fetches that lamp's
     * manager.
     */
    private static final String NOX2 = "N2A2401000001";
    private static final String SOCKET1 = "SOCKET0000001";
    private static final String SOCKET2 = "SOCKET0000002";
    private static final String AROMA = "SAB2401000001";

    /**
     * Built anew in setUp and closed in tearDown, so no test sees another's bindings, server state
     * or activities.
     */
    private ControlFixture f;

    @Before
    public void setUp() throws Exception {
        // Boolean.getBoolean is true only when the JVM runs with the system property control.print
        // set to "true"; otherwise the fixture gets false.
        f = new ControlFixture(Boolean.getBoolean("control.print"));
        // Set through a static setter, so the value outlives any one activity; resetting it to -1
        // keeps one test's device choice from carrying into the next test's control tab.
        ControlFragment.setCurrentControlDeviceType((short) -1);
    }

    @After
    public void tearDown() {
        f.close();
    }

    /**
     * The device fragment the control tab puts in its container, or null when the account has no
     * devices (the first test relies on that null).
     */
    private Fragment inner(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.control_fl_contrainer);
    }

    @Test
    public void withoutDevicesTheTabShowsItsTipsAndTheControlCentreThePhone() {
        MainActivity main = f.signIn();
        f.openControl(main);
        // With nothing bound, the tab shows its tips and layout and leaves the inner container
        // empty.
        assertTrue(main.findViewById(R.id.tv_no_device_tips).isShown());
        assertTrue(main.findViewById(R.id.rl_show_no_device).isShown());
        assertNull(inner(main));

        // runUntil returns the DevicesControlCenterActivity once it has started, or gives up after
        // ControlFixture.TIMEOUT.
        main.startActivity(new Intent(main, DevicesControlCenterActivity.class));
        DevicesControlCenterActivity centre = f.run.runUntil(DevicesControlCenterActivity.class, ControlFixture.TIMEOUT);
        Fragment shown = centre.getFragmentManager().findFragmentById(R.id.devices_type_container);
        assertTrue(shown instanceof PhoneFragment);
        assertTrue(shown.isVisible());
    }

    @Test
    public void nox2LightOverBluetoothIsSwitchedDimmedAndColouredAndShownBack() throws Exception {
        // Added to BleDevices before binding and sign-in, so the lamp is there when the app scans
        // for it.
        Nox2StandIn lamp = (Nox2StandIn) BleDevices.add(BleDevices.Kind.NOX2_B, NOX2);
        f.bind(NOX2, 11);
        MainActivity main = f.signIn();
        f.openControl(main);
        // Two seconds of looper time for the connection and the choice of inner fragment to happen
        // before the cast below.
        f.run.runFor(2000);
        Fragment nox = inner(main);
        assertTrue(nox instanceof Nox2Fragment);
        View v = nox.getView();
        // the lamp is reached (a scan, as on a phone) and its light state read back
        for (int i = 0; i < 100 && text(v, R.id.tv_title).isEmpty(); i++) {
            // At most 100 rounds of 200 ms, 20 s in all; if the title never fills, the asserts
            // below fail on an empty string.
            f.run.runFor(200);
        }
        // Byte 0 of getLight is the on flag as these asserts use it: 0 with the "open" title, 1
        // with the "close" title.
        assertEquals(0, lamp.getLight()[0]);
        assertEquals(main.getString(R.string.light_open), text(v, R.id.tv_title));

        f.run.tap(v.findViewById(R.id.rl_switch));
        f.run.runFor(2000);
        assertEquals(1, lamp.getLight()[0]);
        assertEquals(main.getString(R.string.light_close), text(v, R.id.tv_title));

        SeekBar brightness = (SeekBar) v.findViewById(R.id.sb_brightness_progress);
        // From 30 % to 60 % of the bar's width, so the progress lands between the ends.
        drag(brightness, 0.3f, 0.6f);
        f.run.runFor(2000);
        // Strictly between 1 and 100, so the drag hit neither end, and byte 1 of the lamp's light
        // must hold that same progress.
        assertTrue(brightness.getProgress() > 1 && brightness.getProgress() < 100);
        assertEquals(brightness.getProgress(), lamp.getLight()[1]);

        // the colourful tab sends its colour (the saved or default one, orange)
        f.run.tap(v.findViewById(R.id.devices_center_colorful));
        f.run.runFor(2000);
        // Bytes 3 to 5 hold the colour; & 0xFF reads them unsigned, so 255 compares as 255 and not
        // as -1.
        byte[] light = lamp.getLight();
        assertEquals(1, light[0]);
        assertEquals(255, light[3] & 0xFF);
        assertEquals(100, light[4] & 0xFF);
        assertEquals(0, light[5] & 0xFF);

        f.run.tap(v.findViewById(R.id.rl_switch));
        f.run.runFor(2000);
        assertEquals(0, lamp.getLight()[0]);
        assertEquals(main.getString(R.string.light_open), text(v, R.id.tv_title));
    }

    /** A Nox 2 B's night light page, from the control centre's settings icon, with its switch turned on */
    private SmallNightLightActivity openNightLightSwitchedOn() throws Exception {
        // Same lamp and binding as the light test, with the type number 11 that the reconnect test
        // later passes to getDevice.
        BleDevices.add(BleDevices.Kind.NOX2_B, NOX2);
        f.bind(NOX2, 11);
        MainActivity main = f.signIn();
        // the control centre (nothing in the app starts it: opened as the first test does) and its settings icon
        main.startActivity(new Intent(main, DevicesControlCenterActivity.class));
        DevicesControlCenterActivity centre = f.run.runUntil(DevicesControlCenterActivity.class, ControlFixture.TIMEOUT);
        // Time for the centre to reach the lamp before its settings icon is tapped.
        f.run.runFor(2000);
        f.run.tap(centre.findViewById(R.id.iv_advance_setting));
        AdvancedSetActivity advanced = f.run.runUntil(AdvancedSetActivity.class, ControlFixture.TIMEOUT);
        f.run.tap(advanced.findViewById(R.id.nox_setting_si_smalllight));
        SmallNightLightActivity night = f.run.runUntil(SmallNightLightActivity.class, ControlFixture.TIMEOUT);
        // Turned on with ControlFixture.touch; both tests that call this start from a switched-on
        // page with nothing saved.
        ControlFixture.touch(night.findViewById(R.id.small_light_switch));
        return night;
    }

    @Test
    public void nox2NightLightIsSwitchedOnAndTimedFromTheAdvancedSettingsAndSavedOnTheServer() throws Exception {
        SmallNightLightActivity night = openNightLightSwitchedOn();
        // The time text before any pick, compared after the cancelled pick to show cancelling
        // changes nothing.
        String before = AppRun.texts(night.findViewById(R.id.small_light_time));

        // 21:30 to 6:45 picked: cancelled first (the time stays), then saved
        assertEquals(before, AppRun.texts(pickTimes(night, false).findViewById(R.id.small_light_time)));
        String shown = AppRun.texts(pickTimes(night, true).findViewById(R.id.small_light_time));
        // "9:30" is also a substring of "21:30", so this holds whether the page shows 12-hour or
        // 24-hour time.
        assertTrue(shown, shown.contains("9:30") && shown.contains("6:45"));
        f.run.tap(night.findViewById(R.id.header_tv_right));
        // Up to 50 rounds of 200 ms for the page to finish after the header's right item saves.
        for (int i = 0; i < 50 && !night.isFinishing(); i++) {
            f.run.runFor(200);
        }
        // the server is written once the lamp has answered the night light
        HashMap<String, Object> q = new HashMap<>();
        q.put("deviceId", NOX2);
        // Spaces are removed so the "key":value checks below match however the server spaces its
        // JSON.
        String server = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, q).replace(" ", "");
        assertTrue(server, server.contains("\"nightLightFlag\":1") && server.contains("\"startHour\":21")
                && server.contains("\"startMinute\":30") && server.contains("\"endHour\":6")
                && server.contains("\"endMinute\":45"));
        assertTrue(night.isFinishing());
    }

    @Test
    public void anUnsavedNightLightChangeStaysOffTheLampWhenItReconnects() throws Exception {
        SmallNightLightActivity night = openNightLightSwitchedOn();

        // the lamp drops and comes back while nothing is saved: the screen stays and the server keeps its light
        INoxManager lamp = (INoxManager) DeviceManager.getManager(night, GlobalInfo.user.getDevice((short) 11));
        // Dropped and brought back with nothing saved on the page, with looper time after each
        // step for the link to settle.
        lamp.disconnect();
        f.run.runFor(1000);
        lamp.connectDevice();
        f.run.runFor(3000);
        HashMap<String, Object> q = new HashMap<>();
        q.put("deviceId", NOX2);
        String server = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, q).replace(" ", "");
        // The server must not hold the flag at 1, since only saving writes it.
        assertFalse(server, server.contains("\"nightLightFlag\":1"));
        // The page stays open across the reconnect.
        assertFalse(night.isFinishing());
    }

    /** The night light's time item: 21:30 to 6:45 on the pickers, then Save or Cancel */
    private Activity pickTimes(SmallNightLightActivity night, boolean save) {
        // Tapping the time item opens SelectStartEndTimeActivity; the pickers are taken in the
        // order find returns them from the view tree.
        f.run.tap(night.findViewById(R.id.small_light_time));
        SelectStartEndTimeActivity times = f.run.runUntil(SelectStartEndTimeActivity.class, ControlFixture.TIMEOUT);
        View root = times.getWindow().getDecorView();
        List<NumberPicker> pickers = ControlFixture.find(root, NumberPicker.class);
        // Picker 0 gets the start hour 21, picker 1 its minute 30, picker 2 the end hour 6 and
        // picker 3 its minute 45.
        pickers.get(0).setValue(21);
        pickers.get(1).setValue(30);
        pickers.get(2).setValue(6);
        pickers.get(3).setValue(45);
        // Button 1 saves and button 0 cancels, as the doc comment above has it; either way the
        // caller gets back the night light page from runUntil.
        f.run.tap(ControlFixture.find(root, Button.class).get(save ? 1 : 0));
        return f.run.runUntil(SmallNightLightActivity.class, ControlFixture.TIMEOUT);
    }

    @Test
    public void secondSmartSocketIsSwitchedAndGivenATimerOverTheSocketServerAndShownBack() throws Exception {
        // Two sockets bound with the same type number 28, so one socket fragment lists both.
        f.bind(SOCKET1, 28);
        f.bind(SOCKET2, 28);
        MainActivity main = f.signIn();
        f.openControl(main);
        f.run.runFor(2000);
        Fragment sockets = inner(main);
        assertTrue(sockets instanceof SmartSocketFragment);
        ListView list = (ListView) sockets.getView().findViewById(R.id.list);
        // getCount includes the header, so two sockets give 3 rows.
        assertEquals(3, list.getCount()); // header and the two sockets
        assertEquals(false, f.socket.describe(SOCKET2).get("switchOn"));

        // the second socket's messages go through the first one's connection and name the second
        f.run.tap(list.getChildAt(2).findViewById(R.id.iv_socket_device_pic));
        f.run.runFor(2000);
        // Only the second socket is switched on; the first one stays off.
        assertEquals(true, f.socket.describe(SOCKET2).get("switchOn"));
        assertEquals(false, f.socket.describe(SOCKET1).get("switchOn"));
        ImageView pic = (ImageView) list.getChildAt(2).findViewById(R.id.iv_socket_device_pic);
        assertEquals(R.drawable.btn_socket_on, shadowOf(pic.getDrawable()).getCreatedFromResId());
        // Position and id both 2, for the second socket's row, which opens its
        // SocketControlActivity.
        list.performItemClick(list.getChildAt(2), 2, 2);
        SocketControlActivity control = f.run.runUntil(SocketControlActivity.class, ControlFixture.TIMEOUT);
        addTimer(control, (ListView) control.findViewById(R.id.socket_time_list));
        // The new timer is counted on the second socket only; the first still has none.
        assertEquals(1, f.socket.describe(SOCKET2).get("timers"));
        assertEquals(0, f.socket.describe(SOCKET1).get("timers"));
    }

    @Test
    public void smartSocketTimerIsSavedOnTheDeviceAndTheSameTimeIsRefused() throws Exception {
        f.bind(SOCKET1, 28);
        MainActivity main = f.signIn();
        f.openControl(main);
        f.run.runFor(2000);
        ListView list = (ListView) inner(main).getView().findViewById(R.id.list);
        // Position 1 is the only socket, right after the header.
        list.performItemClick(list.getChildAt(1), 1, 1);
        SocketControlActivity control = f.run.runUntil(SocketControlActivity.class, ControlFixture.TIMEOUT);
        ListView timers = (ListView) control.findViewById(R.id.socket_time_list);
        assertEquals(1, timers.getCount()); // the "add timer" footer

        AddOrEditSocketTimeActivity add = addTimer(control, timers);
        // Saving finishes the add screen and returns to the control page; one more second lets the
        // timer list refresh.
        f.run.runUntil(SocketControlActivity.class, ControlFixture.TIMEOUT);
        f.run.runFor(1000);
        Map<String, Object> socket = f.socket.describe(SOCKET1);
        assertEquals(1, socket.get("timers"));
        // The saved timer's row plus the add-timer footer.
        assertEquals(2, timers.getCount());
        String row = AppRun.texts(timers.getChildAt(0));
        assertTrue(row, row.contains(main.getString(R.string.socket_execute_off)));
        assertTrue(add.isFinishing());

        // the same time again: the screen refuses it and stays
        AddOrEditSocketTimeActivity again = addTimer(control, timers);
        f.run.runFor(1000);
        // The add screen is still on top, which is how refusal shows, next to the dialog checked
        // below.
        assertTrue(f.run.top() == again);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(d.getWindow().getDecorView()).contains(main.getString(R.string.sa_sametime_reminder)));
        // Still one timer on the socket after the refusal.
        assertEquals(1, f.socket.describe(SOCKET1).get("timers"));
    }

    @Test
    public void aromaLampLightAndDiffuserAreSetOverBluetooth() throws Exception {
        Nox2StandIn lamp = (Nox2StandIn) BleDevices.add(BleDevices.Kind.NOXSA_B, AROMA);
        f.bind(AROMA, 24);
        MainActivity main = f.signIn();
        f.openControl(main);
        f.run.runFor(2000);
        View v = inner(main).getView();
        assertEquals(0, lamp.getLight()[0]);

        f.run.tap(v.findViewById(R.id.light_iv_pic));
        f.run.runFor(2000);
        assertEquals(1, lamp.getLight()[0]);
        f.run.tap(v.findViewById(R.id.scv_red));
        f.run.runFor(2000);
        byte[] light = lamp.getLight();
        assertEquals(255, light[3] & 0xFF);
        assertTrue((light[4] & 0xFF) < 50 && (light[5] & 0xFF) < 50);

        f.run.tap(v.findViewById(R.id.aroma_iv_pic));
        f.run.runFor(2000);
        assertEquals(INoxManager.AromatherapySpeed.COMMON.value, lamp.getAromaSpeed());
        f.run.tap(v.findViewById(R.id.rl_music_loading_fast));
        f.run.runFor(2000);
        assertEquals(INoxManager.AromatherapySpeed.FAST.value, lamp.getAromaSpeed());
    }

    @Test
    public void aromaTimerIsSavedOnTheLampAndTheServerAndTheSameTimeIsRefused() throws Exception {
        Nox2StandIn lamp = (Nox2StandIn) BleDevices.add(BleDevices.Kind.NOXSA_B, AROMA);
        f.bind(AROMA, 24);
        MainActivity main = f.signIn();
        f.openControl(main);
        f.run.runFor(2000);
        f.run.tap(inner(main).getView().findViewById(R.id.aroma_set_time));
        AromaLightTimingOpenActivity timing = f.run.runUntil(AromaLightTimingOpenActivity.class, ControlFixture.TIMEOUT);
        // The lamp holds nothing under setting 0x2D until a timer is saved.
        assertNull(lamp.getSetting(0x2D));

        AddOrEditeAromaLightTimingActivity add = addAromaTimer(timing);
        f.run.runUntil(AromaLightTimingOpenActivity.class, ControlFixture.TIMEOUT);
        f.run.runFor(1000);
        assertTrue(add.isFinishing());
        assertTrue(lamp.getSetting(0x2D).length > 0);
        // The list is asked for with an empty map; the reply must carry minute 15, set on the
        // minute wheel, and the lamp's id.
        String server = NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_OPEN_LIST, new HashMap<String, Object>());
        assertTrue(server, server.contains("\"startMin\":15") && server.contains(AROMA));
        String shown = AppRun.texts(timing.getWindow().getDecorView());
        assertTrue(shown, shown.contains(":15"));

        // the same start time again: refused, the screen stays and nothing more is saved
        AddOrEditeAromaLightTimingActivity again = addAromaTimer(timing);
        assertTrue(f.run.top() == again);
        // The whole reply is compared to the earlier string, so any new or changed entry fails the
        // test.
        assertEquals(server, NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_OPEN_LIST, new HashMap<String, Object>()));
    }

    /**
     * The header's right icon opens the add screen; hour item 8 and minute item 15 are set, the
     * header's right text saves, and three seconds of looper time follow; the add screen is
     * returned so callers can check whether it finished or is still on top.
     */
    private AddOrEditeAromaLightTimingActivity addAromaTimer(Activity timing) {
        f.run.tap(timing.findViewById(R.id.header_im_right));
        AddOrEditeAromaLightTimingActivity add = f.run.runUntil(AddOrEditeAromaLightTimingActivity.class,
                ControlFixture.TIMEOUT);
        ((WheelView) add.findViewById(R.id.hour)).setCurrentItem(8);
        ((WheelView) add.findViewById(R.id.minute)).setCurrentItem(15);
        f.run.tap(add.findViewById(R.id.header_tv_right));
        f.run.runFor(3000);
        return add;
    }

    /** Add timer, 7:30 on the wheels, "turn off" picked on the power screen, saved */
    private AddOrEditSocketTimeActivity addTimer(Activity control, ListView timers) {
        // The last child is the add-timer footer, which sits last whether or not timers are
        // listed.
        f.run.tap(timers.getChildAt(timers.getChildCount() - 1));
        AddOrEditSocketTimeActivity add = f.run.runUntil(AddOrEditSocketTimeActivity.class, ControlFixture.TIMEOUT);
        ((WheelView) add.findViewById(R.id.hour)).setCurrentItem(7);
        ((WheelView) add.findViewById(R.id.minute)).setCurrentItem(30);
        // The power row opens ExecuteSocketPowerActivity, where the close row is picked and the
        // screen finished by hand to return to the add screen.
        f.run.tap(add.findViewById(R.id.rl_open_power));
        ExecuteSocketPowerActivity power = f.run.runUntil(ExecuteSocketPowerActivity.class, ControlFixture.TIMEOUT);
        f.run.tap(power.findViewById(R.id.rl_close_power));
        power.finish();
        f.run.runUntil(AddOrEditSocketTimeActivity.class, ControlFixture.TIMEOUT);
        // The add screen must now show the "turn off" text before saving.
        assertTrue(AppRun.texts(add.getWindow().getDecorView()).contains(add.getString(R.string.socket_execute_off)));
        // The header's right text saves; two seconds let the socket answer, and the add screen is
        // returned for isFinishing or top checks.
        f.run.tap(add.findViewById(R.id.header_tv_right));
        f.run.runFor(2000);
        return add;
    }

    private static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger dragged along a view from one fraction of its width to another */
    private static void pause(long ms) {
        // Sleeps real time on the test thread; the looper does not advance during it.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so callers can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Package-private and static so the Nox test can drag its bar too; one DOWN, five MOVEs at
     * equal steps and one UP, all at half the view's height. From 0.3 to 0.6 the moves fall at
     * 0.36, 0.42, 0.48, 0.54 and 0.6 of the width; a negative to goes past the left edge, so 0.5
     * to -0.2 moves through 0.36, 0.22, 0.08, -0.06 and -0.2.
     */
    static void drag(View v, float from, float to) {
        // Event times start at the current uptime, and the moves are stamped 20 ms apart.
        long t = android.os.SystemClock.uptimeMillis();
        int y = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * from, y, 0));
        for (int i = 1; i <= 5; i++) {
            float x = v.getWidth() * (from + (to - from) * i / 5);
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
            pause(50);
        }
        // a finger lifts after the lamp has been sent what it passed over
        pause(300);
        // The UP lands at the final fraction, where the last move already was.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, v.getWidth() * to, y, 0));
    }
}
