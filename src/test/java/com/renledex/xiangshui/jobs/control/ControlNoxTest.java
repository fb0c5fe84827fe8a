package com.renledex.xiangshui.jobs.control;

import android.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.control.fragment.nox1.NoxFragment;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The control tab with a Wi-Fi Nox (NoxFragment) reached through the socket server stand-in: a user signs in, taps the
 * control tab, switches the light on, dims it, picks the colourful tab and switches it off; what the Nox keeps is checked
 */
@RunWith(RobolectricTestRunner.class)
public class ControlNoxTest {

    private static final String NOX = "NOX1240100001";

    private ControlFixture f;

    @Before
    public void setUp() throws Exception {
        f = new ControlFixture(Boolean.getBoolean("control.print"));
        ControlFragment.setCurrentControlDeviceType((short) -1);
    }

    @After
    public void tearDown() {
        try {
            // the Nox manager is the app's singleton too: its link ends with this socket stand-in
            Device device = new Device();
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
        waitFor("lightOn", true);
        waitUntil(() -> shown(switchImage) == R.drawable.index_control_btn_close_sel);
        assertArrayEquals(new int[]{155, 32, 93, 255}, (int[]) state().get("rgbw"));
        assertEquals(R.drawable.index_control_btn_close_sel, shown(switchImage));
        assertEquals(main.getString(R.string.light_close), title(v));

        SeekBar brightness = (SeekBar) v.findViewById(R.id.sb_brightness_progress);
        ControlTest.drag(brightness, 0.8f, 0.4f);
        waitFor("brightness", brightness.getProgress());
        assertTrue(brightness.getProgress() > 1 && brightness.getProgress() < 100);
        assertEquals(brightness.getProgress(), state().get("brightness"));

        // the colourful tab sends its colour (the saved or default one, orange)
        f.run.tap(v.findViewById(R.id.devices_center_colorful));
        waitFor("rgbw", new int[]{255, 100, 0, 64});
        assertArrayEquals(new int[]{255, 100, 0, 64}, (int[]) state().get("rgbw"));

        f.run.tap(v.findViewById(R.id.rl_switch));
        waitFor("lightOn", false);
        waitUntil(() -> shown(switchImage) == R.drawable.index_control_btn_close_nor);
        assertEquals(R.drawable.index_control_btn_close_nor, shown(switchImage));
        assertEquals(main.getString(R.string.light_open), title(v));
    }

    private Map<String, Object> state() {
        return f.socket.describe(NOX);
    }

    /** Waits (at most 10 s) until the Nox keeps the value */
    private void waitFor(String key, Object value) {
        waitUntil(() -> Objects.deepEquals(value, state().get(key)));
    }

    private void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            f.run.runFor(200);
        }
    }

    private static int shown(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String title(View v) {
        return ((TextView) v.findViewById(R.id.tv_title)).getText().toString();
    }
}
