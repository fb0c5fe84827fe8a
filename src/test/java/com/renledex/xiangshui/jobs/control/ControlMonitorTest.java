package com.renledex.xiangshui.jobs.control;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.control.fragment.mattress.SmartMattressFragment;
import com.renledex.xiangshui.control.fragment.reston.RestOnFragment;
import com.renledex.xiangshui.control.fragment.sleepdot.SleepDotFragment;
import com.renledex.xiangshui.start.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.ble.BleDevices;
import standin.ble.RestonStandIn;
import standin.ble.SleepDotStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The monitors in the control tab: a user with a RestOn, a SleepDot and a mattress picks each from the tab's device
 * menu and sets its automatic monitoring; what the device stand-in keeps is checked
 */
@RunWith(RobolectricTestRunner.class)
public class ControlMonitorTest {

    /**
     * Device ids bound below with the types 1, 6 and 10, the numbers that pick matches against
     * each menu row's deviceType.
     */
    private static final String RESTON = "Z1A2401000001";
    private static final String DOT = "B1A2401000001";
    private static final String MATTRESS = "M5A2401000001";

    private ControlFixture f;

    @Before
    public void setUp() throws Exception {
        f = new ControlFixture(Boolean.getBoolean("control.print"));
        ControlFragment.setCurrentControlDeviceType((short) -1);
    }

    @After
    public void tearDown() {
        f.close();
    }

    private Fragment inner(MainActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.control_fl_contrainer);
    }

    /** Opens the tab's device menu and picks the row of that device type */
    private Fragment pick(MainActivity main, int type) {
        f.run.tap(main.findViewById(R.id.ll_more_devices_container));
        // The menu is a PopupWindow, so it is read from the application shadow's latest popup
        // rather than from the activity's views.
        PopupWindow pop = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) pop.getContentView().findViewById(R.id.lv_clock_list_helper);
        for (int i = 0; i < list.getCount(); i++) {
            // A row view is built from the adapter with no convert view, because performItemClick
            // needs a view and the list may not have laid out its children.
            View row = list.getAdapter().getView(i, null, list);
            if (((com.renledex.xiangshui.devicemanager.Device) list.getItemAtPosition(i)).deviceType == type) {
                list.performItemClick(row, i, i);
                // Gives the tab time to swap in the chosen device's fragment before the container
                // is read.
                f.run.runFor(2000);
                return inner(main);
            }
        }
        // Reports the missing type and how many rows the menu had.
        throw new AssertionError(type + " not in " + list.getCount());
    }

    private void waitFor(java.util.function.BooleanSupplier state) {
        // At most 100 steps of 200 ms of scheduler time, that is 20 s; if the state never holds it
        // returns quietly.
        for (int i = 0; i < 100 && !state.getAsBoolean(); i++) {
            f.run.runFor(200);
        }
    }

    private static String dialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is dismissed; otherwise every text in
        // its window.
        return d == null || !d.isShowing() ? null : AppRun.texts(d.getWindow().getDecorView());
    }

    private static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Null unless the latest toast's view is a plain TextView.
        return t == null || !(t.getView() instanceof android.widget.TextView) ? null
                : ((android.widget.TextView) t.getView()).getText().toString();
    }

    /** The wheels set to an hour index (12-hour wheels: the hour less one), a minute and AM (0) or PM (1) */
    private static void setWheels(View v, int hour, int minute, int apm) {
        ((WheelView) v.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) v.findViewById(R.id.minute)).setCurrentItem(minute);
        ((WheelView) v.findViewById(R.id.apm)).setCurrentItem(apm);
    }

    @Test
    public void monitorsArePickedFromTheMenuAndTheirAutoStartIsSetOnTheDevice() throws Exception {
        RestonStandIn reston = (RestonStandIn) BleDevices.add(BleDevices.Kind.RESTON_Z1, RESTON);
        SleepDotStandIn dot = (SleepDotStandIn) BleDevices.add(BleDevices.Kind.SLEEPDOT, DOT);
        f.bind(RESTON, 1);
        f.bind(DOT, 10);
        f.bind(MATTRESS, 6);
        MainActivity main = f.signIn();
        f.openControl(main);
        f.run.runFor(2000);

        // RestOn: automatic monitoring switched on at 10:40 PM (the phone shows 12-hour wheels)
        Fragment r = pick(main, 1);
        assertTrue(String.valueOf(r), r instanceof RestOnFragment);
        View v = r.getView();
        waitFor(reston::isConnected);
        // Turns monitoring on before the time wheels are set.
        ControlFixture.touch(v.findViewById(R.id.sleep_remind_switch));
        ((WheelView) v.findViewById(R.id.hour)).setCurrentItem(9);
        ((WheelView) v.findViewById(R.id.minute)).setCurrentItem(40);
        f.run.tap(v.findViewById(R.id.btn_save));
        waitFor(() -> reston.getSleepRemind()[0] == 1);
        // The first value is the on flag polled above, then 22 and 40, which are 10:40 PM in
        // 24-hour form.
        assertEquals("[1, 22, 40, 127]", Arrays.toString(reston.getSleepRemind()));
        waitFor(() -> main.getString(R.string.save_data_success).equals(toast()));
        assertEquals(main.getString(R.string.save_data_success), toast());

        // SleepDot: an end an hour after the start is refused, 6:30 AM is written to the dot
        Fragment d = pick(main, 10);
        assertTrue(String.valueOf(d), d instanceof SleepDotFragment);
        v = d.getView();
        waitFor(dot::isConnected);
        f.run.tap(v.findViewById(R.id.layout_end_time));
        // Hour index 10, minute 0, PM: an end of 11 PM.
        setWheels(v, 10, 0, 1);
        f.run.tap(v.findViewById(R.id.btn_save));
        f.run.runFor(1000);
        assertEquals(main.getString(R.string.tips_sleep_time_too_short), toast());
        // The first value is still 20, so the refused end wrote nothing to the dot.
        assertEquals(20, dot.getSleepConfig()[0]);
        // Hour index 5, minute 30, AM: an end of 6:30 AM.
        setWheels(v, 5, 30, 0);
        f.run.tap(v.findViewById(R.id.btn_save));
        waitFor(() -> dot.getSleepConfig()[0] != 20);
        // the dot starts collecting an hour and a half before the start and stops at the end
        assertEquals("[20, 30, 600, 127]", Arrays.toString(dot.getSleepConfig()));
        waitFor(() -> dialog() != null);
        // The dialog shown after saving repeats the end time that was written.
        assertTrue(dialog(), dialog().contains("6:30"));

        Fragment m = pick(main, 6);
        assertTrue(String.valueOf(m), m instanceof SmartMattressFragment);
        // The mattress links through the fixture's socket server; only its connected text is
        // checked, and nothing is saved for it.
        waitFor(() -> AppRun.texts(m.getView()).contains(main.getString(R.string.scene_connected)));
        assertTrue(AppRun.texts(m.getView()).contains(main.getString(R.string.scene_connected)));
    }
}
