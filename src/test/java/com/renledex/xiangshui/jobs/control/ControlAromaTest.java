package com.renledex.xiangshui.jobs.control;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.baoyz.swipemenulistview.SwipeMenuView;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.control.activity.AddOrEditeAromaLightTimingActivity;
import com.renledex.xiangshui.control.activity.AromaLightTimingOpenActivity;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import standin.ble.BleDevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The aroma lamp's timers: two added and one deleted from the row's swipe menu, as the server keeps them
 */
@RunWith(RobolectricTestRunner.class)
public class ControlAromaTest {

    private static final String AROMA = "SAB2401000002";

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

    @Test
    public void twoTimersAreAddedAndOneIsDeletedFromItsSwipeMenu() throws Exception {
        BleDevices.add(BleDevices.Kind.NOXSA_B, AROMA);
        f.bind(AROMA, 24);
        MainActivity main = f.signIn();
        f.openControl(main);
        f.run.runFor(2000);
        f.run.tap(main.getFragmentManager().findFragmentById(R.id.control_fl_contrainer).getView()
                .findViewById(R.id.aroma_set_time));
        AromaLightTimingOpenActivity timing = f.run.runUntil(AromaLightTimingOpenActivity.class, ControlFixture.TIMEOUT);
        addTimer(timing, 8, 15);
        addTimer(timing, 21, 40);
        ListView list = (ListView) timing.findViewById(R.id.aroma_timing_list);
        String server = serverTimers();
        assertTrue(server, server.contains("\"startMin\":15") && server.contains("\"startMin\":40"));
        int rows = list.getAdapter().getCount();

        // the first row's swipe menu: delete
        View row = list.getChildAt(0);
        SwipeMenuView menu = ControlFixture.find(row, SwipeMenuView.class).get(0);
        menu.getChildAt(0).performClick();
        for (int i = 0; i < 50 && serverTimers().equals(server); i++) {
            f.run.runFor(200);
        }
        f.run.runFor(1000);
        String after = serverTimers();
        assertTrue(after, after.contains("\"startMin\":15") != after.contains("\"startMin\":40"));
        assertEquals(rows - 1, list.getAdapter().getCount());
    }

    private static String serverTimers() {
        return NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_OPEN_LIST, new HashMap<String, Object>());
    }

    private void addTimer(Activity timing, int hour, int minute) {
        f.run.tap(timing.findViewById(R.id.header_im_right));
        AddOrEditeAromaLightTimingActivity add = f.run.runUntil(AddOrEditeAromaLightTimingActivity.class,
                ControlFixture.TIMEOUT);
        ((WheelView) add.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) add.findViewById(R.id.minute)).setCurrentItem(minute);
        f.run.tap(add.findViewById(R.id.header_tv_right));
        f.run.runFor(3000);
        f.run.runUntil(AromaLightTimingOpenActivity.class, ControlFixture.TIMEOUT);
        f.run.runFor(1000);
        assertFalse(f.run.top() == add);
    }
}
