/*
 * Robolectric tests that drive the app's aroma lamp screens through a ControlFixture. Each test
 * registers the lamp with BleDevices, or binds a Wi-Fi lamp reached through f.socket, binds it on
 * the server, signs in, and opens the control tab or the device list. Steps are taps followed by
 * runFor or runUntil, which advance the app; slow results are awaited in loops capped by a step
 * count. Results are read from the lamp object, from the server's answers through NetUtils.post,
 * and from the views. A new fixture is made before every test and closed after it, and the control
 * fragment's static device type is reset between tests.
 */
package com.renledex.xiangshui.jobs.control;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.WrapperListAdapter;

import com.baoyz.swipemenulistview.SwipeMenuView;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.control.activity.AddOrEditeAromaLightTimingActivity;
import com.renledex.xiangshui.control.activity.AromaLightCenterKeySetActivity;
import com.renledex.xiangshui.control.activity.AromaLightTimingOpenActivity;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.control.fragment.aroma.SleepAromaLightAtmosphereFragment;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.manager.NoxSAWManager;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.devices.activitys.AromaManagerActivity;
import com.renledex.xiangshui.devices.activitys.DeviceActivity;
import com.renledex.xiangshui.devices.activitys.NoxBleDetalActivity;
import com.renledex.xiangshui.jobs.devices.DeviceRuns;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import standin.ble.BleDevices;
import standin.ble.Nox2StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The aroma lamp's screens: its timers (two added, one deleted from the row's swipe menu, as the server keeps them),
 * the oils offered by the server on the lamp's page and the centre key's functions; a Wi-Fi aroma lamp's light and
 * aroma switched from the control tab
 */
@RunWith(RobolectricTestRunner.class)
public class ControlAromaTest {

    /**
     * Device id registered as a BleDevices NOXSA_B lamp and bound as type 24.
     */
    private static final String AROMA = "SAB2401000002";
    /**
     * Device id bound as type 23 on the network "HomeNet" and read back through f.socket.describe.
     */
    private static final String AROMA_WIFI = "SAW2301000003";

    private ControlFixture f;

    @Before
    public void setUp() throws Exception {
        // Boolean.getBoolean is true only when the system property control.print is set to "true".
        f = new ControlFixture(Boolean.getBoolean("control.print"), true);
        // The current control device type is static, so it is set back to -1 before each test
        // rather than carried over from the previous one.
        ControlFragment.setCurrentControlDeviceType((short) -1);
    }

    @After
    public void tearDown() {
        f.close();
    }

    /** The aroma lamp's timer page, from its control fragment */
    private AromaLightTimingOpenActivity openTimers() throws Exception {
        BleDevices.add(BleDevices.Kind.NOXSA_B, AROMA);
        f.bind(AROMA, 24);
        MainActivity main = f.signIn();
        f.openControl(main);
        // Two seconds of app time let the control fragment build its views before the timer button
        // is looked up and tapped.
        f.run.runFor(2000);
        f.run.tap(main.getFragmentManager().findFragmentById(R.id.control_fl_contrainer).getView()
                .findViewById(R.id.aroma_set_time));
        return f.run.runUntil(AromaLightTimingOpenActivity.class, ControlFixture.TIMEOUT);
    }

    @Test
    public void twoTimersAreAddedAndOneIsDeletedFromItsSwipeMenu() throws Exception {
        AromaLightTimingOpenActivity timing = openTimers();
        addTimer(timing, 8, 15);
        addTimer(timing, 21, 40);
        ListView list = (ListView) timing.findViewById(R.id.aroma_timing_list);
        // The raw response body; the asserts look for each timer's start minute in it.
        String server = serverTimers();
        assertTrue(server, server.contains("\"startMin\":15") && server.contains("\"startMin\":40"));
        // Counted before the delete so a drop of exactly one can be checked.
        int rows = list.getAdapter().getCount();

        // the first row's swipe menu: delete
        View row = list.getChildAt(0);
        // Takes the first SwipeMenuView inside the first visible row; its child 0 is clicked
        // directly, with no swipe gesture.
        SwipeMenuView menu = ControlFixture.find(row, SwipeMenuView.class).get(0);
        menu.getChildAt(0).performClick();
        // Polls at most 50 times 200 ms, 10 s of app time, until the server's list differs from
        // the one before the delete.
        for (int i = 0; i < 50 && serverTimers().equals(server); i++) {
            f.run.runFor(200);
        }
        f.run.runFor(1000);
        String after = serverTimers();
        // != between the two checks acts as an exclusive or: exactly one start minute remains,
        // whichever timer the first row held.
        assertTrue(after, after.contains("\"startMin\":15") != after.contains("\"startMin\":40"));
        assertEquals(rows - 1, list.getAdapter().getCount());
    }

    @Test
    public void aTimersSwitchTogglesAgainOnceTheNetworkIsBack() throws Exception {
        AromaLightTimingOpenActivity timing = openTimers();
        addTimer(timing, 8, 15);
        ListView list = (ListView) timing.findViewById(R.id.aroma_timing_list);
        // The same object the adapter holds, so the last assert sees the change the row's switch
        // makes.
        AromathrapyTimer timer = (AromathrapyTimer) list.getAdapter().getItem(0);
        assertEquals(1, timer.enable);

        // the rows are built again while offline, then once more with the network back
        ConnectivityManager cm = (ConnectivityManager) timing.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be set back afterwards.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ((BaseAdapter) ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        f.run.runFor(500);
        shadowOf(cm).setActiveNetworkInfo(network);
        ((BaseAdapter) ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        f.run.runFor(500);

        View sw = ControlFixture.find(list.getChildAt(0), SlipButton.class).get(0);
        // A DOWN then an UP at (1, 1) inside the switch act as a tap; the first two arguments are
        // the down and event times.
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        f.run.runFor(1000);
        // The flag going from 1 to 0 shows the switch still acts after being rebuilt offline and
        // then online.
        assertEquals(0, timer.enable);
    }

    @Test
    public void theServersOilsAreListedFromTheLampsPageAndOneOpensItsPage() throws Exception {
        BleDevices.add(BleDevices.Kind.NOXSA_B, AROMA);
        f.bind(AROMA, 24);
        MainActivity main = f.signIn();
        // the device list as the push page "4" opens it, the lamp's page, its "work time" item
        main.startActivity(new Intent(main, DeviceActivity.class));
        // Only one device is bound, so row 0 of this list is the lamp.
        ListView devices = (ListView) f.run.runUntil(DeviceActivity.class, ControlFixture.TIMEOUT).findViewById(R.id.listView);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        NoxBleDetalActivity detail = f.run.runUntil(NoxBleDetalActivity.class, ControlFixture.TIMEOUT);
        f.run.tap(detail.findViewById(R.id.sa_last_time));
        AromaManagerActivity oils = f.run.runUntil(AromaManagerActivity.class, ControlFixture.TIMEOUT);
        ViewGroup grid = (ViewGroup) oils.findViewById(R.id.aroma_ptrlv_more);
        // The oils arrive from the server after the page opens, so this polls up to 10 s of app
        // time for the last expected name.
        for (int i = 0; i < 50 && !AppRun.texts(grid).contains("Sweet orange oil"); i++) {
            f.run.runFor(200);
        }
        String shown = AppRun.texts(grid);
        assertTrue(shown, shown.contains("Lavender oil") && shown.contains("Sweet orange oil"));

        // Stays null if no cell matches, and a later match replaces an earlier one.
        View orange = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppRun.texts(grid.getChildAt(i)).contains("Sweet orange oil")) {
                orange = grid.getChildAt(i);
            }
        }
        f.run.tap(orange);
        WebViewActivity page = f.run.runUntil(WebViewActivity.class, ControlFixture.TIMEOUT);
        // The page opened for the tapped oil is identified by the #orange fragment at the end of
        // its extra_url.
        assertTrue(page.getIntent().getStringExtra("extra_url").endsWith("#orange"));
    }

    @Test
    public void centreKeyFunctionsAreSetOnTheLampAndTheServerAndTheLastOneCannotBeUnset() throws Exception {
        // Cast so the lamp's stored settings can be read with getSetting.
        Nox2StandIn lamp = (Nox2StandIn) BleDevices.add(BleDevices.Kind.NOXSA_B, AROMA);
        f.bind(AROMA, 24);
        MainActivity main = f.signIn();
        f.openControl(main);
        f.run.runFor(2000);
        View tab = main.getFragmentManager().findFragmentById(R.id.control_fl_contrainer).getView();
        f.run.tap(tab.findViewById(R.id.center_key_set));
        AromaLightCenterKeySetActivity keys = f.run.runUntil(AromaLightCenterKeySetActivity.class, ControlFixture.TIMEOUT);
        // Gives the page two seconds to show the keys' current state before they are tapped.
        f.run.runFor(2000);
        // light, music and aroma are on; light and music are unset, unsetting aroma, the last one, is ignored
        f.run.tap(keys.findViewById(R.id.aroma_center_key_light));
        f.run.tap(keys.findViewById(R.id.aroma_center_key_music));
        f.run.tap(keys.findViewById(R.id.aroma_center_key_open_aroma_light));
        // The unset light hides its mark; aroma's mark stays visible because the tap that would
        // unset the last function is ignored.
        assertEquals(View.INVISIBLE, keys.findViewById(R.id.aroma_center_key_light_control).getVisibility());
        assertEquals(View.VISIBLE, keys.findViewById(R.id.aroma_center_key_open_aroma_light_control).getVisibility());
        // Saves the choice; the page finishing is taken as the sign that saving is done.
        f.run.tap(keys.findViewById(R.id.header_tv_right));
        for (int i = 0; i < 50 && !keys.isFinishing(); i++) {
            f.run.runFor(200);
        }
        assertTrue(keys.isFinishing());
        // The lamp's value under setting 0x2C after saving.
        assertEquals("[0, 0, 1]", java.util.Arrays.toString(lamp.getSetting(0x2C)));
        HashMap<String, Object> q = new HashMap<>();
        q.put("deviceId", AROMA);
        q.put("deviceType", 24);
        // Fetches the server's stored settings for this device, by its id and type.
        String server = NetUtils.post("/pro/config/device/setting/info/v2", q);
        // Spaces are removed so the check does not depend on the JSON's spacing.
        assertTrue(server, server.replace(" ", "").contains("\"settingValue\":\"aroma\""));
    }

    @Test
    public void theBrightnessDraggedIsKeptForTheNextColour() throws Exception {
        Nox2StandIn lamp = (Nox2StandIn) BleDevices.add(BleDevices.Kind.NOXSA_B, AROMA);
        f.bind(AROMA, 24);
        MainActivity main = f.signIn();
        f.openControl(main);
        f.run.runFor(2000);
        View tab = main.getFragmentManager().findFragmentById(R.id.control_fl_contrainer).getView();
        SeekBar bar = (SeekBar) tab.findViewById(R.id.sa_control_lightness_sb_brightness_progress);
        // The bar starts full, at 100.
        assertEquals(100, bar.getProgress());

        // the bar is dragged to 40 and held until the page has sent it to the lamp, then let go
        float y = bar.getHeight() / 2f;
        // 40 % along the track between the paddings: with a width of 500 and 20 px padding on each
        // side, x = 20 + 460 × 0.4 = 204.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.4f;
        // Pressed at the bar's right end and then moved to x, so the progress changes by dragging
        // rather than by a single touch.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        // Polls up to 20 × 100 ms until index 1 of the lamp's light values is 40, while the finger
        // is still down.
        for (int i = 0; i < 20 && lamp.getLight()[1] != 40; i++) {
            f.run.runFor(100);
        }
        f.run.runFor(300);
        assertEquals(40, lamp.getLight()[1]);
        // Released only after the lamp has the value, so the colour tap below comes after a
        // brightness already sent.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        f.run.runFor(500);

        // a colour tapped afterwards keeps the brightness last set
        f.run.tap(tab.findViewById(R.id.scv_red));
        f.run.runFor(1000);
        // Index 1 still at 40 shows the colour command carried the dragged brightness.
        assertEquals("brightness sent with the colour", 40, lamp.getLight()[1]);
    }

    @Test
    public void wifiAromaLampsLightAndAromaAreSwitchedOnTheLamp() throws Exception {
        f.bind(AROMA_WIFI, 23, "HomeNet");
        // Puts the phone on the same network the lamp was bound on.
        DeviceRuns.joinWifi("HomeNet");
        MainActivity main = f.signIn();
        // the lamp's address, as its multicast answer leaves it
        SPUtils.saveWithUserIdAndDeviceType((short) 23, "nox2_temp_ip", f.socket.getLampHost(23));
        f.openControl(main);
        Fragment tab = main.getFragmentManager().findFragmentById(R.id.control_fl_contrainer);
        assertTrue(tab instanceof SleepAromaLightAtmosphereFragment);
        // Polls up to 100 × 200 ms, 20 s of app time, for NoxSAWManager to link to the lamp.
        for (int i = 0; i < 100 && !NoxSAWManager.getInstance(main).isConnected(); i++) {
            f.run.runFor(200);
        }
        f.run.runFor(1000);
        View v = tab.getView();
        // The lamp starts with its light off.
        assertEquals(false, lamp().get("lightOn"));

        f.run.tap(v.findViewById(R.id.light_iv_pic));
        waitFor("lightOn", true);
        assertEquals(true, lamp().get("lightOn"));
        f.run.tap(v.findViewById(R.id.aroma_iv_pic));
        // One tap on the aroma icon leaves the lamp at aroma speed 2.
        waitFor("aromaSpeed", 2);
        assertEquals(2, lamp().get("aromaSpeed"));

        // the phone moved to another Wi-Fi: switching the light off is stopped with a warning, the lamp stays lit
        DeviceRuns.joinWifi("CafeNet");
        // The same light icon as before, now tapped with the phone on CafeNet.
        f.run.tap(v.findViewById(R.id.light_iv_pic));
        f.run.runFor(1500);
        assertEquals(true, lamp().get("lightOn"));
        // The warning is read from the latest dialog's window and must hold
        // device_w_different_wifi formatted with type 23's name.
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.device_w_different_wifi, SleepUtil.getDeviceTypeName(23))));
    }

    private java.util.Map<String, Object> lamp() {
        // Read anew on each call, so waitFor sees the lamp's latest state.
        return f.socket.describe(AROMA_WIFI);
    }

    private void waitFor(String key, Object value) {
        // Waits up to 50 × 200 ms. value.equals keeps a missing key (null) from throwing. On
        // timeout it returns quietly and leaves the failure to the assert that follows.
        for (int i = 0; i < 50 && !value.equals(lamp().get(key)); i++) {
            f.run.runFor(200);
        }
    }

    private static String serverTimers() {
        // Posts an empty parameter map to the timer list address and returns the raw body.
        return NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_OPEN_LIST, new HashMap<String, Object>());
    }

    private void addTimer(Activity timing, int hour, int minute) {
        // The header's right icon opens the page for a new timer.
        f.run.tap(timing.findViewById(R.id.header_im_right));
        AddOrEditeAromaLightTimingActivity add = f.run.runUntil(AddOrEditeAromaLightTimingActivity.class,
                ControlFixture.TIMEOUT);
        ((WheelView) add.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) add.findViewById(R.id.minute)).setCurrentItem(minute);
        // Saves the timer with the wheels set to the positions hour and minute.
        f.run.tap(add.findViewById(R.id.header_tv_right));
        // Three seconds of app time for the save to reach the server before the list page is
        // awaited.
        f.run.runFor(3000);
        f.run.runUntil(AromaLightTimingOpenActivity.class, ControlFixture.TIMEOUT);
        f.run.runFor(1000);
        // The add page must no longer be on top, so a save that leaves it open fails here.
        assertFalse(f.run.top() == add);
    }
}
