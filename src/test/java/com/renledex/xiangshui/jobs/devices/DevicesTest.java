package com.renledex.xiangshui.jobs.devices;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devices.activitys.AddMilkyStep2Activity;
import com.renledex.xiangshui.devices.activitys.DeviceActivity;
import com.renledex.xiangshui.devices.activitys.SetSleepTimeActivity;
import com.renledex.xiangshui.devices.activitys.RestOnDetailActivity;
import com.renledex.xiangshui.devices.activitys.SearchBleDeviceActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SleepUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import standin.ble.BleDevices;
import standin.webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The device jobs from the app's start: adding and binding a Bluetooth RestOn found by the search screen among the
 * Bluetooth stand-ins, the device list, a detail page and unbinding, against the web API stand-in
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private static final long TIMEOUT = DeviceRuns.TIMEOUT;
    private WebApiServer server;
    private String step2;
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        server = new WebApiServer(0);
        server.start();
        System.setProperty("robolectric.bindRealServices", "true");
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        AppRun.pointHostAt(server.getPort());
        BleDevices.install(RuntimeEnvironment.getApplication());
        run = new AppRun(DeviceRuns.OUT);
    }

    @After
    public void tearDown() {
        run.close();
        BleDevices.uninstall();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    private MainActivity signIn() {
        return DeviceRuns.signIn(run);
    }

    /** Control tab, add a device, the kind named, its install page, Next: the search screen after one scan */
    private SearchBleDeviceActivity search(MainActivity main, String kind) {
        DeviceRuns.addDevice(run, main, kind);
        run.runFor(1000);
        run.tap(run.top().findViewById(R.id.btn_next));
        run.runFor(1000);
        if (run.top() instanceof AddMilkyStep2Activity) {
            step2 = AppRun.texts(run.top().getWindow().getDecorView());
            run.tap(run.top().findViewById(R.id.btn_next));
        }
        SearchBleDeviceActivity search = run.runUntil(SearchBleDeviceActivity.class, TIMEOUT);
        run.runFor(6500);
        run.printTop("after the scan");
        return search;
    }

    @Test
    public void restOnFoundBoundListedShownAndUnbound() throws Exception {
        BleDevices.add(BleDevices.Kind.RESTON_Z1, "Z1A2401000001");
        BleDevices.add(BleDevices.Kind.RESTON_Z1, "Z1A2401000002");
        MainActivity main = signIn();
        SearchBleDeviceActivity search = search(main, "RestOn");
        ListView found = (ListView) search.findViewById(R.id.list);
        assertEquals(2, found.getCount());
        int pick = -1;
        for (int i = 0; i < found.getCount(); i++) {
            View row = found.getAdapter().getView(i, null, found);
            if ("Z1A2401000002".equals(((TextView) row.findViewById(R.id.tv_deviceid)).getText().toString())) {
                pick = i;
            }
        }
        run.note("  pick row " + pick);
        found.performItemClick(found.getChildAt(pick), pick, 0);
        Dialog result = waitForBindResult();
        run.note("server: " + server.boundDevices());
        assertEquals("Z1A2401000002", server.boundDevices().get(0).getAsJsonObject().get("deviceId").getAsString());
        assertEquals(1, server.boundDevices().size());
        run.tap(result.findViewById(R.id.btn_ok));
        run.runFor(2000);
        run.printTop("after ok: " + run.top().getClass().getSimpleName());

        // the device list, as the push page "4" opens it
        run.top().startActivity(new Intent(run.top(), DeviceActivity.class));
        DeviceActivity list = run.runUntil(DeviceActivity.class, TIMEOUT);
        run.runFor(1500);
        ListView rows = (ListView) list.findViewById(R.id.listView);
        run.printTop("device list rows " + rows.getCount());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        RestOnDetailActivity detail = run.runUntil(RestOnDetailActivity.class, TIMEOUT);
        run.runFor(3000);
        run.printTop("detail");
        assertTrue(AppRun.texts(detail.getWindow().getDecorView()).contains("Z1A2401000002"));
        run.tap(detail.findViewById(R.id.tv_delete_device));
        run.runFor(500);
        run.tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_confirm));
        run.runUntil(DeviceActivity.class, TIMEOUT);
        run.printTop("list after unbind");
        assertEquals(0, server.boundDevices().size());
        assertEquals(0, GlobalInfo.user.getDeviceCount());
    }

    @Test
    public void aDeviceOutOfReachIsNotFound() {
        BleDevices.add(BleDevices.Kind.RESTON_Z1, "Z1A2401000001");
        BleDevices.remove("Z1A2401000001");
        SearchBleDeviceActivity search = search(signIn(), "RestOn");
        assertEquals(0, ((ListView) search.findViewById(R.id.list)).getCount());
    }

    @Test
    public void sleepDotFoundAmongOthersAndBound() throws Exception {
        BleDevices.add(BleDevices.Kind.SLEEPDOT2, "B5A2401000011");
        BleDevices.add(BleDevices.Kind.SLEEPDOT2, "B5A2401000012");
        BleDevices.add(BleDevices.Kind.RESTON_Z1, "Z1A2401000013");
        SearchBleDeviceActivity search = search(signIn(), "Sleep Dot 2");
        // the wake-up page names the kind chosen
        assertTrue(step2, step2.contains(SleepUtil.getDeviceTypeName(16)));
        ListView found = (ListView) search.findViewById(R.id.list);
        assertEquals(2, found.getCount());
        found.performItemClick(found.getChildAt(0), 0, 0);
        Dialog result = waitForBindResult();
        run.tap(result.findViewById(R.id.btn_ok));
        run.runUntil(SetSleepTimeActivity.class, TIMEOUT);
        JsonObject bound = server.boundDevices().get(0).getAsJsonObject();
        assertEquals(16, bound.get("deviceType").getAsInt());
        assertTrue(bound.get("deviceId").getAsString().startsWith("B5A24010000"));
        assertTrue(GlobalInfo.user.hasDevice((short) 16));
    }

    private Dialog waitForBindResult() {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            run.runFor(500);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(R.id.btn_ok) != null) {
                return d;
            }
        }
        throw new AssertionError("no bind result");
    }

}
