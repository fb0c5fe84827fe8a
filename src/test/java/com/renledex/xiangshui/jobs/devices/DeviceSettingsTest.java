package com.renledex.xiangshui.jobs.devices;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devices.activitys.DeviceActivity;
import com.renledex.xiangshui.devices.activitys.NoxBleDetalActivity;
import com.renledex.xiangshui.devices.activitys.RestoreFactorySettings2Activity;
import com.renledex.xiangshui.devices.activitys.RestoreFactorySettingsActivity;
import com.renledex.xiangshui.devices.activitys.SearchBleDeviceActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;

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

/** Device settings from a bound device's detail page: restoring the factory settings of a Bluetooth aroma lamp */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    private WebApiServer server;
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

    @Test
    public void aromaLampRestoredToFactorySettings() {
        BleDevices.add(BleDevices.Kind.NOXSA_B, "SAB2401000021");
        MainActivity main = DeviceRuns.signIn(run);
        DeviceRuns.addDevice(run, main, "Aroma lamp 2");
        run.printTop("add");
        run.tap(run.top().findViewById(R.id.btn_next));
        SearchBleDeviceActivity search = run.runUntil(SearchBleDeviceActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(6500);
        ListView found = (ListView) search.findViewById(R.id.list);
        run.note("rows " + found.getCount());
        found.performItemClick(found.getChildAt(0), 0, 0);
        long end = System.currentTimeMillis() + DeviceRuns.TIMEOUT;
        while (System.currentTimeMillis() < end) {
            run.runFor(500);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(R.id.btn_ok) != null) {
                break;
            }
        }
        run.note("server: " + server.boundDevices());
        assertEquals(1, server.boundDevices().size());
        // the device list, as the push page "4" opens it, and the lamp's detail page
        run.top().startActivity(new Intent(run.top(), DeviceActivity.class));
        DeviceActivity list = run.runUntil(DeviceActivity.class, DeviceRuns.TIMEOUT);
        ListView rows = (ListView) list.findViewById(R.id.listView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        NoxBleDetalActivity detail = run.runUntil(NoxBleDetalActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(3000);
        run.printTop("detail");
        run.tap(detail.findViewById(R.id.nox_setting2_si_restore_factory));
        RestoreFactorySettingsActivity restore = run.runUntil(RestoreFactorySettingsActivity.class, DeviceRuns.TIMEOUT);
        run.tap(restore.findViewById(R.id.restore_bt_reset));
        RestoreFactorySettings2Activity step2 = run.runUntil(RestoreFactorySettings2Activity.class, DeviceRuns.TIMEOUT);
        Button next = (Button) step2.findViewById(R.id.restore_bt_reset_next);
        assertEquals(step2.getString(R.string.confirm), next.getText().toString());
        run.tap(next);
        run.runUntil(NoxBleDetalActivity.class, DeviceRuns.TIMEOUT);
    }
}
