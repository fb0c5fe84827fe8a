package com.renledex.xiangshui.jobs.control;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.activity.LightColorEditActivity;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.control.fragment.nox2.Nox2Fragment;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devices.activitys.DeviceActivity;
import com.renledex.xiangshui.devices.activitys.Nox2GestureSettingActivity;
import com.renledex.xiangshui.devices.activitys.Nox2GestureWaveActivity;
import com.renledex.xiangshui.devices.activitys.NoxBleDetalActivity;
import com.renledex.xiangshui.jobs.devices.DeviceRuns;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import standin.socket.SocketStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The control tab with a Nox2W (Nox2Fragment) on the home Wi-Fi: with the phone on another Wi-Fi network the tab says
 * the lamp is not connected and a tap on the switch sends nothing; back on the lamp's network, a tap on refresh joins
 * the lamp, the white light is switched on and dimmed, the colourful tab lights it in colour; the lamp's state is checked
 */
@RunWith(RobolectricTestRunner.class)
public class ControlNox2WTest {

    private static final String N2W = "N2W2401000081";

    private ControlFixture f;

    @Before
    public void setUp() throws Exception {
        // Also run before the fixture starts, so that no lamp link from an earlier test carries
        // into this one
        DeviceRuns.endLampLink();
        f = new ControlFixture(Boolean.getBoolean("control.print"), true);
        ControlFragment.setCurrentControlDeviceType((short) -1);
    }

    @After
    public void tearDown() {
        // The fixture is closed even when ending the lamp link throws
        try {
            DeviceRuns.endLampLink();
        } finally {
            f.close();
        }
    }

    @Test
    public void nox2wLightOverWifiSwitchedDimmedAndColouredNotSentFromAnotherWifi() throws Exception {
        // 12 is the device type every call here uses for this lamp. The lamp's network is
        // "HomeNet"
        f.bind(N2W, 12, "HomeNet");
        DeviceRuns.joinWifi("Neighbour");
        MainActivity main = f.signIn();
        // the lamp's address, as its multicast answer leaves it
        SPUtils.saveWithUserIdAndDeviceType((short) 12, "nox2_temp_ip", f.socket.getLampHost(12));
        f.openControl(main);
        Fragment nox = main.getFragmentManager().findFragmentById(R.id.control_fl_contrainer);
        assertTrue(nox instanceof Nox2Fragment);
        View v = nox.getView();
        ImageView switchImage = (ImageView) v.findViewById(R.id.iv_switch);

        // another Wi-Fi network than the lamp's: "not connected", and the switch sends nothing
        String notConnected = main.getString(R.string.not_connect, main.getString(R.string.nox2w_pname));
        waitUntil(() -> AppRun.texts(v).contains(notConnected));
        assertTrue(AppRun.texts(v).contains(notConnected));
        f.run.tap(v.findViewById(R.id.rl_switch));
        f.run.runFor(1000);
        // the lamp was not reached: it has no state yet, or its light is off
        assertTrue(state() == null || Boolean.FALSE.equals(state().get("lightOn")));
        // 0 (no drawable) also passes: the switch must simply not show the "on" image
        assertTrue(shown(switchImage) != R.drawable.index_control_btn_close_sel);

        // back on the home network: refresh joins the lamp
        DeviceRuns.joinWifi("HomeNet");
        f.run.tap(v.findViewById(R.id.iv_right_refresh));
        // The wait also needs the top settings bar hidden before the switch is tapped
        waitUntil(() -> Nox2WManager.getInstance(main).isConnected()
                && v.findViewById(R.id.lightset_top_set).getVisibility() == View.GONE);
        assertTrue(Nox2WManager.getInstance(main).isConnected());

        // the white light on, shown on once the lamp answers
        f.run.tap(v.findViewById(R.id.rl_switch));
        waitFor("lightOn", true);
        waitUntil(() -> shown(switchImage) == R.drawable.index_control_btn_close_sel);
        assertArrayEquals(new int[]{155, 32, 93, 255}, (int[]) state().get("rgbw"));
        assertEquals(R.drawable.index_control_btn_close_sel, shown(switchImage));

        SeekBar brightness = (SeekBar) v.findViewById(R.id.sb_brightness_progress);
        // From 80% to 40% of the bar's width, in four steps
        slowDrag(brightness, 0.8f, 0.4f);
        waitFor("brightness", brightness.getProgress());
        // Neither end of the bar, so the value came from the drag and not a default
        assertTrue(brightness.getProgress() > 1 && brightness.getProgress() < 100);
        assertEquals(brightness.getProgress(), state().get("brightness"));

        // the colourful tab lights the lamp in its default orange
        f.run.tap(v.findViewById(R.id.devices_center_colorful));
        waitFor("rgbw", new int[]{255, 100, 0, 64});
        assertArrayEquals(new int[]{255, 100, 0, 64}, (int[]) state().get("rgbw"));
        assertEquals(true, state().get("lightOn"));

        f.run.tap(v.findViewById(R.id.rl_switch));
        waitFor("lightOn", false);
        assertEquals(false, state().get("lightOn"));
    }

    @Test
    public void gestureColourEditedOnTheLampSavedToLampServerAndPrefs() throws Exception {
        f.bind(N2W, 12, "HomeNet");
        // the five gesture colours the server keeps for the lamp
        String[] colours = {"255,0,0,0", "255,100,0,0", "0,255,255,0", "0,0,255,0", "255,0,255,0"};
        for (int i = 0; i < colours.length; i++) {
            f.setting(N2W, 12, "color" + (i + 1), colours[i]);
        }
        DeviceRuns.joinWifi("HomeNet");
        MainActivity main = f.signIn();
        SPUtils.saveWithUserIdAndDeviceType((short) 12, "nox2_temp_ip", f.socket.getLampHost(12));
        // the lamp's detail page, its gestures, the wave gesture and its colour setting
        main.startActivity(new Intent(main, DeviceActivity.class));
        ListView rows = (ListView) f.run.runUntil(DeviceActivity.class, ControlFixture.TIMEOUT).findViewById(R.id.listView);
        // The lamp is the only bound device, so it is row 0
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        NoxBleDetalActivity detail = f.run.runUntil(NoxBleDetalActivity.class, ControlFixture.TIMEOUT);
        f.run.runFor(1000);
        f.run.tap(detail.findViewById(R.id.nox_setting2_si_gesture));
        Nox2GestureSettingActivity gestures = f.run.runUntil(Nox2GestureSettingActivity.class, ControlFixture.TIMEOUT);
        f.run.runFor(1000);
        f.run.tap(gestures.findViewById(R.id.gesture_control_si_wake_hand));
        Nox2GestureWaveActivity wave = f.run.runUntil(Nox2GestureWaveActivity.class, ControlFixture.TIMEOUT);
        waitUntil(() -> Nox2WManager.getInstance(wave).isConnected());
        assertEquals(View.VISIBLE, wave.findViewById(R.id.iv_setting).getVisibility());
        f.run.tap(wave.findViewById(R.id.iv_setting));
        LightColorEditActivity edit = f.run.runUntil(LightColorEditActivity.class, ControlFixture.TIMEOUT);
        f.run.runFor(1000);

        // the first colour (red) turned a quarter on its wheel: the lamp shows the new colour
        turnQuarter(edit.findViewById(R.id.wheelMenu_01));
        // Both must hold: a changed colour alone could arrive while the light is still off
        waitUntil(() -> !Objects.deepEquals(new int[]{255, 0, 0, 0}, state().get("rgbw"))
                && Boolean.TRUE.equals(state().get("lightOn")));
        assertTrue(!Objects.deepEquals(new int[]{255, 0, 0, 0}, state().get("rgbw")));

        // saved from another Wi-Fi network than the lamp's: a warning, nothing written to the lamp
        DeviceRuns.joinWifi("Neighbour");
        f.run.tap(edit.findViewById(R.id.header_tv_right));
        f.run.runFor(1000);
        Dialog warn = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(warn.getWindow().getDecorView()).contains(edit.getString(R.string.noxw_different_wifi)));
        // null: the lamp keeps no gesture colours until one is written
        assertEquals(null, lampGestureLights());
        f.run.tap(warn.findViewById(R.id.warn_bt));

        // saved on the home network: the lamp's five gesture colours, then the server's, then the page closes
        DeviceRuns.joinWifi("HomeNet");
        f.run.tap(edit.findViewById(R.id.header_tv_right));
        waitUntil(edit::isFinishing);
        assertTrue(edit.isFinishing());
        byte[] lights = lampGestureLights();
        // Entries are 6 bytes from index 1 ([brightness, mode, R, G, B, W]): the first colour's R
        // is at 3, the second's at 9
        assertEquals(5, lights[0]);
        String edited = (lights[3] & 0xFF) + "," + (lights[4] & 0xFF) + "," + (lights[5] & 0xFF) + ","
                + (lights[6] & 0xFF);
        assertTrue(edited, !edited.equals("255,0,0,0"));
        // The second colour (255,100,0,0) goes to the lamp unchanged: R 255, G 100
        assertEquals(0xFF, lights[9] & 0xFF);
        assertEquals(100, lights[10] & 0xFF);
        String server = f.settings(N2W, 12).replace(" ", "");
        // The server keeps the edited first colour and the untouched second one
        assertTrue(server, server.contains("\"settingValue\":\"" + edited + "\""));
        assertTrue(server, server.contains("\"settingValue\":\"255,100,0,0\""));
        String kept = SPUtils.getWithUserIdAndDeviceType((short) 12, "sp_key_gesture_info", "");
        assertTrue(kept, kept.contains(edited));
    }

    /**
     * A finger drags the bar slowly: each value the lamp is sent is answered before the next (the app sends each on
     * a thread of its own, so values sent close together may reach the lamp out of order)
     */
    private void slowDrag(View v, float from, float to) throws InterruptedException {
        long t = android.os.SystemClock.uptimeMillis();
        int y = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * from, y, 0));
        // Points at 70%, 60%, 50% and 40% of the width for 0.8 → 0.4. Thread.sleep is wall time,
        // in which the lamp's answers arrive
        for (int i = 1; i <= 4; i++) {
            float x = v.getWidth() * (from + (to - from) * i / 4);
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
            Thread.sleep(300);
        }
        // The up event comes 100 ms after the down, after the moves at 20..80 ms
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, v.getWidth() * to, y, 0));
    }

    /** A finger on the wheel's right edge moves round its centre to the bottom and lifts */
    private void turnQuarter(View wheel) {
        float cx = wheel.getWidth() / 2f;
        float cy = wheel.getHeight() / 2f;
        // 80% of the smaller half-size, but at least 10 px, so the finger stays on a small wheel
        float r = Math.max(10, Math.min(cx, cy) * 0.8f);
        long t = android.os.SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + r, cy, 0));
        for (int i = 1; i <= 6; i++) {
            // 15° steps up to 90°. Screen y grows downwards, so the finger turns clockwise from
            // the right edge to the bottom
            double a = Math.PI / 2 * i / 6;
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    (float) (cx + r * Math.cos(a)), (float) (cy + r * Math.sin(a)), 0));
            f.run.runFor(100);
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, cx, cy + r, 0));
        f.run.runFor(300);
    }

    /** The gesture colours the lamp keeps: count(1) [brightness mode R G B W] (not in its description) */
    private byte[] lampGestureLights() throws ReflectiveOperationException {
        Field devices = SocketStandIn.class.getDeclaredField("devices");
        devices.setAccessible(true);
        // A lamp the socket server does not know gives null here, and the next line throws
        Object lamp = ((Map<?, ?>) devices.get(f.socket)).get(N2W);
        Field lights = lamp.getClass().getDeclaredField("gestureLights");
        lights.setAccessible(true);
        return (byte[]) lights.get(lamp);
    }

    private Map<String, Object> state() {
        return f.socket.describe(N2W);
    }

    /** Waits (at most 10 s) until the lamp keeps the value */
    private void waitFor(String key, Object value) {
        // deepEquals so that int[] values compare by content
        waitUntil(() -> state() != null && Objects.deepEquals(value, state().get(key)));
    }

    private void waitUntil(BooleanSupplier done) {
        // At most 50 × 200 ms (10 s of app time); returns quietly on timeout
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            f.run.runFor(200);
        }
    }

    private static int shown(ImageView image) {
        // 0 when nothing is shown, which never equals a resource id
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
