/*
 * Drives the app's start through its real screens with AppRun, against an in-process WebApiServer,
 * and checks three things. A fresh install reaches an empty login screen. A saved sign-in skips
 * the login screen and shows the four tabs' fragments. The upgrade dialog appears only once the
 * server's versions.json names a newer app. setUp starts the server before pointing the app's host
 * at its port, so every test talks only to that server. The country and sign-in steps reuse
 * StartRun's helpers, so a change to those screens affects both classes.
 */
package com.renledex.xiangshui.start;

import android.app.Fragment;
import android.widget.EditText;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.UpgradeDialog;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.mine.MineFragment;
import com.renledex.xiangshui.reports.fragments.ReportFragment;
import com.renledex.xiangshui.scenes.HomeFragment2;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.splash.activities.SelectCountryActivity;
import com.renledex.xiangshui.splash.activities.SplashActivity;
import com.renledex.xiangshui.utils.GlobalInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import standin.webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The start job through the app's own code: launcher activity, permissions, country, login screen, sign-in, and
 * MainActivity's four tabs, against the web API stand-in
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Upper bound, in milliseconds, for each wait on a screen or dialog.
     */
    private static final long TIMEOUT = 30000;

    private WebApiServer server;
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        // Built with 0, so the port is only known after start; pointHostAt therefore follows
        // start.
        server = new WebApiServer(0);
        server.start();
        // Set before any launch and cleared in tearDown, so the setting does not carry into other
        // tests in the same JVM.
        System.setProperty("robolectric.bindRealServices", "true");
        AppRun.pointHostAt(server.getPort());
        // A stream whose write drops every byte, so AppRun's progress notes print nothing during
        // tests.
        run = new AppRun(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        }));
    }

    @After
    public void tearDown() {
        // The run is closed before the server stops, so the app is not left sending requests to a
        // closed port.
        run.close();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    @Test
    public void freshInstallReachesTheLoginScreen() {
        run.launch();
        StartRun.chooseCountry(run, "CN");
        LoginActivity login = run.runUntil(LoginActivity.class, TIMEOUT);
        // On a fresh install the splash screen hands over to the country screen, and after the
        // pick the splash screen shows again before login.
        assertEquals(Arrays.<Class<?>>asList(SplashActivity.class, SelectCountryActivity.class, SplashActivity.class,
                LoginActivity.class), run.screens());
        // No account is remembered on a fresh install, so the account field starts empty.
        assertEquals("", ((EditText) login.findViewById(R.id.login_account)).getText().toString());
    }

    @Test
    public void signedInUserStartsOnMainActivityWithItsFourTabs() throws Exception {
        // The account must exist on the server before sign-in, or the app would stay on the login
        // screen and runUntil would time out.
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        run.launch();
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        run.runUntil(MainActivity.class, TIMEOUT);
        run.close();

        // the app started again: the saved sign-in leads from the splash screen straight to the tabs
        run.screens().clear();
        // The screen list was cleared just before this launch, so the assertions below see only
        // the second start.
        run.launch();
        MainActivity main = run.runUntil(MainActivity.class, TIMEOUT);
        assertFalse("no sign-in asked again", run.screens().contains(LoginActivity.class));
        assertEquals(MainActivity.class, run.screens().get(run.screens().size() - 1));
        // The signed-in user is restored from the saved sign-in, not typed in again.
        assertEquals(StartRun.ACCOUNT, GlobalInfo.user.email);
        List<Fragment> tabs = StartRun.openTabs(run, main);
        // Listed in the same order as the tab ids in openTabs. openTabs records null for a tab
        // with no visible fragment, and isInstance(null) is false, so such a tab fails here.
        Class<?>[] expected = {HomeFragment2.class, ReportFragment.class, ControlFragment.class, MineFragment.class};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(expected[i].getSimpleName() + " shown", expected[i].isInstance(tabs.get(i)));
        }
    }

    @Test
    public void startOffersTheAppUpgradeOnlyWhenTheServerHasANewerApp() throws Exception {
        // the server's content in a folder of the test's own, offering first the installed version (1, "1.0")
        server.stop();
        // The server reads a private copy of the data, so editing versions.json below leaves the
        // default data folder unchanged.
        Path data = Files.createTempDirectory("webapi-data");
        Path source = Paths.get(WebApiServer.DEFAULT_DATA_DIR);
        // Files.walk yields each directory before its contents, so every target directory exists
        // before its files are copied in.
        for (Path p : (Iterable<Path>) Files.walk(source)::iterator) {
            Files.copy(p, data.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        server = new WebApiServer(0, data.toFile(), null);
        server.start();
        // The new server has a new port, so the app's host is pointed at it again.
        AppRun.pointHostAt(server.getPort());
        run.launch();
        StartRun.chooseCountry(run, "CN");
        run.runUntil(LoginActivity.class, TIMEOUT);
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        run.close();

        // the server now offers 2.0: the next start stops at the upgrade offer
        Path versions = data.resolve("versions.json");
        // Both replace calls need the exact spacing shown. If the file is formatted differently
        // nothing changes, and the wait below ends at TIMEOUT with the assertion failing.
        Files.write(versions, new String(Files.readAllBytes(versions), StandardCharsets.UTF_8)
                .replace("\"appVerCode\": 1,", "\"appVerCode\": 2,")
                .replace("\"appVerName\": \"1.0\"", "\"appVerName\": \"2.0\"").getBytes(StandardCharsets.UTF_8));
        run.screens().clear();
        run.launch();
        // Wall-clock polling: the app advances in 200 ms steps until the upgrade dialog is the
        // latest dialog or TIMEOUT has passed.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!(ShadowDialog.getLatestDialog() instanceof UpgradeDialog) && System.currentTimeMillis() < end) {
            run.runFor(200);
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The offer holds the start on the splash screen; it does not go on to login.
        assertEquals(SplashActivity.class, run.top().getClass());
    }
}
