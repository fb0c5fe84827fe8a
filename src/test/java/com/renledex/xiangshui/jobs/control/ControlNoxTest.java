package com.renledex.xiangshui.jobs.control;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.control.fragment.nox1.NoxFragment;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.SocketManager;
import com.renledex.xiangshui.devicemanager.socket.SocketFrame;
import com.renledex.xiangshui.scenes.view.WheelMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The control tab with a Wi-Fi Nox (NoxFragment) reached through the socket server stand-in: a user signs in, taps the
 * control tab, switches the light on, dims it, picks the colourful tab and switches it off; turns the colour wheel and
 * picks the streamer tab; what the Nox keeps is checked
 */
@RunWith(RobolectricTestRunner.class)
public class ControlNoxTest {

    private static final String NOX = "NOX1240100001";

    private ControlFixture f;

    @Before
    public void setUp() throws Exception {
        // Boolean.getBoolean reads the JVM system property "control.print" and is false when it is
        // unset, so printing stays off unless the run sets -Dcontrol.print=true.
        f = new ControlFixture(Boolean.getBoolean("control.print"));
        // The control type is static state. Resetting it to -1 before each test stops a type
        // picked by an earlier test in the same run from choosing which fragment opens.
        ControlFragment.setCurrentControlDeviceType((short) -1);
    }

    @After
    public void tearDown() {
        // The finally closes the fixture even when disconnecting the manager throws.
        try {
            // the Nox manager is the app's singleton too: its link ends with this socket stand-in
            Device device = new Device();
            // Type 2 is the type the Nox is bound with in these tests. The frame test casts the
            // manager for this same device shape to SocketManager.
            device.deviceType = 2;
            device.deviceId = "";
            DeviceManager.getManager(RuntimeEnvironment.getApplication(), device).disconnect();
        } finally {
            f.close();
        }
    }

    @Test
    public void noxLightOverWifiIsSwitchedDimmedAndColouredAndShownBack() throws Exception {
        f.bind(NOX, 2);
        MainActivity main = f.signIn();
        f.openControl(main);
        Fragment nox = main.getFragmentManager().findFragmentById(R.id.control_fl_contrainer);
        assertTrue(nox instanceof NoxFragment);
        View v = nox.getView();
        ImageView switchImage = (ImageView) v.findViewById(R.id.iv_switch);
        assertEquals(false, state().get("lightOn"));
        assertEquals(main.getString(R.string.light_open), title(v));

        // the white light: sent through the socket server, and the switch shown on once the Nox answers
        f.run.tap(v.findViewById(R.id.rl_switch));
        // The Nox's kept state is waited for first, then the switch icon, which changes only once
        // the answer is back. Asserting straight after the tap would race both.
        waitFor("lightOn", true);
        waitUntil(() -> shown(switchImage) == R.drawable.index_control_btn_close_sel);
        assertArrayEquals(new int[]{155, 32, 93, 255}, (int[]) state().get("rgbw"));
        assertEquals(R.drawable.index_control_btn_close_sel, shown(switchImage));
        assertEquals(main.getString(R.string.light_close), title(v));

        SeekBar brightness = (SeekBar) v.findViewById(R.id.sb_brightness_progress);
        ControlTest.drag(brightness, 0.8f, 0.4f);
        waitFor("brightness", brightness.getProgress());
        // A value strictly inside 1..99 shows the drag landed mid-bar rather than pinned at an
        // end, so the equality below checks a dragged value.
        assertTrue(brightness.getProgress() > 1 && brightness.getProgress() < 100);
        assertEquals(brightness.getProgress(), state().get("brightness"));

        // the colourful tab sends its colour (the saved or default one, orange)
        f.run.tap(v.findViewById(R.id.devices_center_colorful));
        // waitFor compares with Objects.deepEquals, so an int[] expectation matches by content,
        // not by reference.
        waitFor("rgbw", new int[]{255, 100, 0, 64});
        assertArrayEquals(new int[]{255, 100, 0, 64}, (int[]) state().get("rgbw"));

        f.run.tap(v.findViewById(R.id.rl_switch));
        waitFor("lightOn", false);
        waitUntil(() -> shown(switchImage) == R.drawable.index_control_btn_close_nor);
        assertEquals(R.drawable.index_control_btn_close_nor, shown(switchImage));
        assertEquals(main.getString(R.string.light_open), title(v));
    }

    @Test
    public void aFrameWhoseEndMarkerArrivesInTwoReadsIsTaken() {
        Device device = new Device();
        device.deviceType = 2;
        device.deviceId = "";
        SocketManager nox = (SocketManager) DeviceManager.getManager(RuntimeEnvironment.getApplication(), device);
        List<Short> got = new ArrayList<>();
        BaseCallback callback = new BaseCallback() {
            public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
            }

            public void onDataCallback(CallbackData cd) {
                got.add((short) cd.getType());
            }
        };
        nox.registCallBack(callback, "test");
        // The bytes are built with the app's own framing, so they are what the manager parses.
        // Only the first frame is used.
        byte[] raw = SocketFrame.frame2Byte(SocketFrame.createFrames(new byte[4], SocketFrame.TYPE_POST, (short) 0x0999,
                (short) 0, (short) 0, "", false).get(0));
        // All but the last two bytes go first. The manager has to hold the partial frame without a
        // callback, then join it with the tail.
        nox.handleData(Arrays.copyOf(raw, raw.length - 2));
        nox.handleData(Arrays.copyOfRange(raw, raw.length - 2, raw.length));
        // The callback is unregistered before asserting, so the shared manager stops writing into
        // this test's list.
        nox.unRegistCallBack(callback);
        // Exactly one entry means nothing was delivered for the partial read and the joined frame
        // was not delivered twice.
        assertEquals(Arrays.asList((short) 0x0999), got);
    }

    @Test
    public void noxColourWheelAndStreamerReachTheLamp() throws Exception {
        f.bind(NOX, 2);
        MainActivity main = f.signIn();
        f.openControl(main);
        View v = main.getFragmentManager().findFragmentById(R.id.control_fl_contrainer).getView();

        // the colourful tab lights the Nox in its default orange (hue 23.5 degrees), shown on the colour wheel
        f.run.tap(v.findViewById(R.id.devices_center_colorful));
        waitFor("rgbw", new int[]{255, 100, 0, 64});
        // This gives the wheel time to be shown and laid out, since turnQuarter works from its
        // width and height.
        f.run.runFor(500);
        View wheel = v.findViewById(R.id.wm_nox_color_wheel);
        assertTrue(wheel instanceof WheelMenu && wheel.isShown());

        // a finger turns the wheel a quarter clockwise: hue (int) 113 + 23.5 = 136, green with a little blue
        turnQuarter(wheel);
        waitFor("rgbw", new int[]{0, 255, 64, 64});
        assertArrayEquals(new int[]{0, 255, 64, 64}, (int[]) state().get("rgbw"));
        assertEquals(true, state().get("lightOn"));

        // the brightness dragged down to nothing: the Nox is sent 1, not put out
        SeekBar brightness = (SeekBar) v.findViewById(R.id.sb_brightness_progress);
        // Dragging to -0.2 runs past the bar's left edge, so the bar settles at its lowest
        // position.
        ControlTest.drag(brightness, 0.5f, -0.2f);
        waitFor("brightness", 1);
        assertEquals(1, state().get("brightness"));
        assertEquals(true, state().get("lightOn"));

        // the streamer tab: the flowing light (mode 2) on the Nox, no brightness bar
        f.run.tap(v.findViewById(R.id.devices_center_streamer));
        waitFor("lightMode", 2);
        assertEquals(2, state().get("lightMode"));
        assertEquals(true, state().get("lightOn"));
        // The brightness row is INVISIBLE, not GONE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.lightset_ll_brightness_container).getVisibility());
    }

    /** A finger on the wheel's right edge moves round its centre to the bottom and lifts */
    private void turnQuarter(View wheel) {
        float cx = wheel.getWidth() / 2f;
        float cy = wheel.getHeight() / 2f;
        // The radius is 80% of the smaller half-size and at least 10 px, so an unmeasured view
        // still gets a movement. For example, a 400 x 300 wheel gives centre (200, 150) and r =
        // 120.
        float r = Math.max(10, Math.min(cx, cy) * 0.8f);
        long t = android.os.SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + r, cy, 0));
        for (int i = 1; i <= 6; i++) {
            // The turn is six steps of 15 degrees. Screen y grows downward, so the finger goes
            // clockwise from the right edge to the bottom. The last point is set exactly to the
            // centre's x so it does not rest on cos(pi/2) rounding.
            double a = i == 6 ? Math.PI / 2 : Math.PI / 2 * i / 6;
            float x = i == 6 ? cx : (float) (cx + r * Math.cos(a));
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x,
                    (float) (cy + r * Math.sin(a)), 0));
            // The scheduler runs between moves so the wheel handles each one before the next.
            f.run.runFor(100);
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, cx, cy + r, 0));
        f.run.runFor(300);
    }

    @Test
    public void noxLinkClosedByTheServerIsSeenAsLost() throws Exception {
        f.bind(NOX, 2);
        f.openControl(f.signIn());
        Device device = new Device();
        device.deviceType = 2;
        device.deviceId = "";
        IDeviceManager nox = DeviceManager.getManager(RuntimeEnvironment.getApplication(), device);
        // waitUntil gives up silently, so the assertion after each wait is what fails the test.
        waitUntil(nox::isConnected);
        assertTrue(nox.isConnected());
        // Stopping the server closes the link from its side, and the manager has to notice on its
        // own.
        f.socket.stop();
        waitUntil(() -> !nox.isConnected());
        assertFalse(nox.isConnected());
    }

    private Map<String, Object> state() {
        return f.socket.describe(NOX);
    }

    /** Waits (at most 10 s) until the Nox keeps the value */
    private void waitFor(String key, Object value) {
        waitUntil(() -> Objects.deepEquals(value, state().get(key)));
    }

    private void waitUntil(BooleanSupplier done) {
        // This waits at most 50 rounds of 200 ms of scheduled time (10 s). It returns early once
        // the condition holds and never throws.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            f.run.runFor(200);
        }
    }

    private static int shown(ImageView image) {
        // This is the resource id the drawable was created from, compared against R.drawable ids
        // to tell which icon shows.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String title(View v) {
        return ((TextView) v.findViewById(R.id.tv_title)).getText().toString();
    }
}
