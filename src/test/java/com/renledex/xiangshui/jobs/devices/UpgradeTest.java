package com.renledex.xiangshui.jobs.devices;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.NoxUpgradeActivity;
import com.renledex.xiangshui.devices.activitys.DeviceActivity;
import com.renledex.xiangshui.devices.activitys.NoxWifiDetailActivity;
import com.renledex.xiangshui.scenes.activitys.FirmwareUpdateActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;
import com.renledex.xiangshui.utils.SleepUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.socket.SocketStandIn;
import standin.webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Firmware upgrades: the web API offers a firmware newer than a bound device's, the app has the server send it */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private static final String NOX = "NOX2401000051";

    private WebApiServer server;
    private SocketStandIn socket;
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        server = new WebApiServer(0);
        server.start();
        System.setProperty("robolectric.bindRealServices", "true");
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        AppRun.pointHostAt(server.getPort());
        socket = DeviceRuns.startSocket(server, null);
        run = new AppRun(DeviceRuns.OUT);
        DeviceRuns.endSocketLink();
    }

    @After
    public void tearDown() {
        DeviceRuns.endSocketLink();
        run.runFor(500);
        run.close();
        socket.stop();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    @Test
    public void noxOnOlderFirmwareUpgradedFromItsDetailPage() throws Exception {
        // the Nox runs 0.90; the web API offers 1.0 (versions.json)
        DeviceRuns.bind(server, NOX, 2, "0.90");
        MainActivity main = DeviceRuns.signIn(run);
        run.runFor(2000);
        main.startActivity(new Intent(main, DeviceActivity.class));
        ListView rows = (ListView) run.runUntil(DeviceActivity.class, DeviceRuns.TIMEOUT).findViewById(R.id.listView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        NoxWifiDetailActivity detail = run.runUntil(NoxWifiDetailActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(1500);
        run.printTop("detail");
        run.tap(detail.findViewById(R.id.nox_setting_si_fireware_ver));
        FirmwareUpdateActivity update = run.runUntil(FirmwareUpdateActivity.class, DeviceRuns.TIMEOUT);
        run.runFor(1000);
        run.printTop("firmware");
        run.tap(update.findViewById(R.id.bt_update));
        NoxUpgradeActivity upgrade = run.runUntil(NoxUpgradeActivity.class, DeviceRuns.TIMEOUT);
        TextView title = (TextView) upgrade.findViewById(R.id.tv_progress_title);
        String done = upgrade.getString(R.string.dev_upgrade_success_, SleepUtil.getDeviceTypeName((short) 2));
        long end = System.currentTimeMillis() + 60000;
        while (!done.contentEquals(title.getText()) && System.currentTimeMillis() < end) {
            run.runFor(500);
        }
        run.printTop("upgrade");
        run.note("device: " + socket.describe(NOX));
        assertEquals(done, title.getText().toString());
        assertEquals(1.0f, (Float) socket.describe(NOX).get("version"), 0.001f);
        assertTrue((Integer) socket.describe(NOX).get("firmwareLength") > 0);
    }
}
