package com.renledex.xiangshui.jobs.devices;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devices.activitys.SelectDeviceActivity2;
import com.renledex.xiangshui.devices.views.HeaderFooterGridView;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** The user's steps the device job tests share: sign-in from the app's start and the add-device screen */
final class DeviceRuns {

    static final long TIMEOUT = 30000;

    /** What a run prints: shown with -Ddevices.verbose=true */
    static final PrintStream OUT = Boolean.getBoolean("devices.verbose") ? System.out
            : new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                }
            });

    private DeviceRuns() {
    }

    static MainActivity signIn(AppRun run) {
        run.launch();
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        return run.runUntil(MainActivity.class, TIMEOUT);
    }

    /** Control tab, add a device, and the kind named on the add-device screen (its grid scrolled to it) */
    static void addDevice(AppRun run, MainActivity main, String kind) {
        run.tap(main.findViewById(R.id.main_menu_dt_control));
        run.runFor(1000);
        run.tap(main.findViewById(R.id.iv_add_device));
        run.runUntil(SelectDeviceActivity2.class, TIMEOUT);
        run.runFor(1500);
        for (HeaderFooterGridView grid : find(run.top().getWindow().getDecorView(), HeaderFooterGridView.class)) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                View cell = grid.getAdapter().getView(i, null, grid);
                if (kind.equals(((TextView) cell.findViewById(R.id.device_select_title)).getText().toString())) {
                    run.tap(cell);
                    run.runFor(1000);
                    return;
                }
            }
        }
        throw new AssertionError("no " + kind);
    }

    static <T extends View> List<T> find(View v, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(v)) {
            found.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                found.addAll(find(g.getChildAt(i), cls));
            }
        }
        return found;
    }
}
