package com.renledex.xiangshui.jobs.scenes;

import android.app.Dialog;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.scenes.activitys.SleepAidSettingActivity;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.io.PrintStream;

import standin.webapi.WebApiServer;

import static org.junit.Assert.assertTrue;

/** Sleep aid with the phone as sleep-aid device: the setting page from the home tab, its time saved and shown again */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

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

    private SleepAidSettingActivity openSetting(MainActivity main) {
        run.tap(main.findViewById(R.id.iv_sleep_aid_setting));
        SleepAidSettingActivity setting = run.runUntil(SleepAidSettingActivity.class, TIMEOUT);
        run.runFor(500);
        return setting;
    }

    private static String texts(android.app.Activity a) {
        return AppRun.texts(a.getWindow().getDecorView());
    }

    @Test
    public void phoneSleepAidTimeIsSavedAndShownAgain() {
        run.launch();
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        MainActivity main = run.runUntil(MainActivity.class, TIMEOUT);
        run.runFor(1000);

        SleepAidSettingActivity setting = openSetting(main);
        assertTrue(texts(setting), texts(setting).contains("45"));
        run.tap(setting.findViewById(R.id.si_wakeup_time_range));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // the wheel offers 15, 30, 45 and 60 minutes; the user picks 30
        ((WheelView) dialog.findViewById(R.id.dialog_scene_sleephelper_phone_wv_time)).setCurrentItem(1);
        run.tap(dialog.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_complete));
        run.tap(setting.findViewById(R.id.tv_right));
        run.runUntil(MainActivity.class, TIMEOUT);

        SleepAidSettingActivity again = openSetting(main);
        assertTrue(texts(again), texts(again).contains("30"));
    }
}
