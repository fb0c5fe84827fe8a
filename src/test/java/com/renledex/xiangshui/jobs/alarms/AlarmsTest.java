package com.renledex.xiangshui.jobs.alarms;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.scenes.activitys.ClockListActivity;
import com.renledex.xiangshui.scenes.activitys.PhoneEditClockActivity;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.io.PrintStream;

import standin.webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alarms on the phone: the phone alarm reached from the home tab, edited on PhoneEditClockActivity and switched
 * on and off on ClockListActivity, saved on the web API stand-in
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private static final long TIMEOUT = 30000;

    private WebApiServer server;
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        server = new WebApiServer(0);
        server.start();
        System.setProperty("robolectric.bindRealServices", "true");
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        AppRun.pointHostAt(server.getPort());
        // the user's phone shows a 24-hour clock
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.TIME_12_24, "24");
        run = new AppRun(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        }));
    }

    @After
    public void tearDown() {
        run.close();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    /** Signs in and taps the alarm line of the home tab: the alarm list */
    private ClockListActivity openAlarmList() {
        run.launch();
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        MainActivity main = run.runUntil(MainActivity.class, TIMEOUT);
        run.runFor(1000);
        run.tap(main.findViewById(R.id.tv_clock_tips));
        ClockListActivity list = run.runUntil(ClockListActivity.class, TIMEOUT);
        run.runFor(1000);
        return list;
    }

    private static JSONObject phoneAlarmOnServer() throws Exception {
        JSONArray alarms = new JSONObject(NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null))
                .getJSONObject("data").getJSONArray("alarms");
        for (int i = 0; i < alarms.length(); i++) {
            if (alarms.getJSONObject(i).getInt("deviceType") == -1) {
                return alarms.getJSONObject(i);
            }
        }
        throw new AssertionError("no phone alarm on the server: " + alarms);
    }

    private PhoneEditClockActivity editPhoneAlarm(ClockListActivity list) {
        ListView lv = (ListView) list.findViewById(R.id.clock_list_lv);
        assertEquals(1, lv.getCount());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        PhoneEditClockActivity edit = run.runUntil(PhoneEditClockActivity.class, TIMEOUT);
        run.runFor(500);
        ((WheelView) edit.findViewById(R.id.hour)).setCurrentItem(6);
        ((WheelView) edit.findViewById(R.id.minute)).setCurrentItem(30);
        return edit;
    }

    @Test
    public void phoneAlarmEditedIsSavedOnTheServerAndListed() throws Exception {
        ClockListActivity list = openAlarmList();
        assertEquals("08:00", ((TextView) list.findViewById(R.id.tv_time)).getText().toString());

        PhoneEditClockActivity edit = editPhoneAlarm(list);
        run.tap(edit.findViewById(R.id.tv_right_text));
        run.runFor(2000);
        // the first save shows the keep-running tips; the user closes them and the editor goes
        run.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel));
        run.runUntil(ClockListActivity.class, TIMEOUT);
        run.runFor(1500);

        JSONObject alarm = phoneAlarmOnServer();
        assertEquals(6, alarm.getInt("startHour"));
        assertEquals(30, alarm.getInt("startMinute"));
        assertEquals("06:30", ((TextView) run.top().findViewById(R.id.tv_time)).getText().toString());
    }

    @Test
    public void phoneAlarmSwitchedOffAndOnOnTheList() throws Exception {
        ClockListActivity list = openAlarmList();
        assertEquals(1, phoneAlarmOnServer().getInt("isOpen"));
        slide((SlipButton) list.findViewById(R.id.sb_switch));
        assertEquals(0, phoneAlarmOnServer().getInt("isOpen"));
        slide((SlipButton) run.top().findViewById(R.id.sb_switch));
        assertEquals(1, phoneAlarmOnServer().getInt("isOpen"));
    }

    /** A finger on the switch: down and up */
    private void slide(SlipButton sb) {
        long t = android.os.SystemClock.uptimeMillis();
        sb.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 2, 2, 0));
        sb.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 2, 2, 0));
        run.runFor(1500);
    }

    @Test
    public void withoutNetworkTheEditIsNotSent() throws Exception {
        ClockListActivity list = openAlarmList();
        PhoneEditClockActivity edit = editPhoneAlarm(list);
        ConnectivityManager cm = (ConnectivityManager) edit.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        run.tap(edit.findViewById(R.id.tv_right_text));
        run.runFor(1000);
        Activity top = run.top();
        assertTrue(top instanceof PhoneEditClockActivity);
        assertTrue(AppRun.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(edit.getString(R.string.net_failed_try_layter)));
        shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals(8, phoneAlarmOnServer().getInt("startHour"));
    }
}
