package com.renledex.xiangshui.jobs.devices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.manager.SmartSocketManager;
import com.renledex.xiangshui.devicemanager.manager.WifiMattressManager;
import com.renledex.xiangshui.devices.activitys.SelectDeviceActivity2;
import com.renledex.xiangshui.devices.views.HeaderFooterGridView;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;
import com.renledex.xiangshui.utils.configs.SleepConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.socket.SocketStandIn;
import standin.webapi.WebApiServer;

import static org.robolectric.Shadows.shadowOf;

/** The user's steps the device job tests share: sign-in from the app's start and the add-device screen */
public final class DeviceRuns {

    /**
     * Milliseconds: the longest a run waits for a screen, a dialog or a device's state
     */
    static final long TIMEOUT = 30000;

    /** What a run prints: shown with -Ddevices.verbose=true */
    static final PrintStream OUT = Boolean.getBoolean("devices.verbose") ? System.out
            : new PrintStream(new OutputStream() {
                // Drops every byte, so a run prints nothing unless the property is set
                @Override
                public void write(int b) {
                }
            });

    private DeviceRuns() {
    }

    /** The socket stand-in on a free port below 32768 (no Nox2W or set-up ports), the app's port setting at it */
    static SocketStandIn startSocket(WebApiServer server, String noxSetupHost) throws IOException {
        Random r = new Random();
        for (int i = 0; ; i++) {
            // 20000 plus 0 to 11999 gives 20000 to 31999, all under 32768
            int port = 20000 + r.nextInt(12000);
            try (ServerSocket probe = new ServerSocket(port)) {
                probe.close();
                SocketStandIn s = new SocketStandIn(port, server).setDevicePort(-1).setSetupPort(-1);
                if (noxSetupHost != null) {
                    s.setNoxSetup(noxSetupHost, null);
                }
                s.start();
                // The app reads its socket port from "port_infos"; commit writes it at once,
                // before the app reads it
                RuntimeEnvironment.getApplication().getSharedPreferences(SleepConfig.CONFIG_USER, Context.MODE_PRIVATE)
                        .edit().putString("port_infos", String.valueOf(s.getPort())).commit();
                return s;
            } catch (IOException e) {
                // A taken port or a failed start tries again with a new port; the 22nd failure (i
                // = 21) is thrown
                if (i > 20) {
                    throw e;
                }
            }
        }
    }

    /** The socket stand-in (as startSocket) with a Nox2W and Wi-Fi aroma lamp on port 56789 of a loopback address of its own */
    static SocketStandIn startLampSocket(WebApiServer server) throws IOException {
        Random r = new Random();
        for (int i = 0; ; i++) {
            String lamp = "127.0." + (1 + r.nextInt(250)) + "." + (2 + r.nextInt(250));
            int port = 20000 + r.nextInt(12000);
            SocketStandIn s = new SocketStandIn(port, server).setSetupPort(-1).setLampHosts(lamp, lamp);
            try {
                // No probe here: a failed start is what retries both the address and the port
                s.start();
                RuntimeEnvironment.getApplication().getSharedPreferences(SleepConfig.CONFIG_USER, Context.MODE_PRIVATE)
                        .edit().putString("port_infos", String.valueOf(s.getPort())).commit();
                return s;
            } catch (IOException e) {
                if (i > 20) {
                    throw e;
                }
            }
        }
    }

    /** The phone joins the home Wi-Fi network named */
    public static void joinWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Active network connected over Wi-Fi, as the app's network checks read it
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Quoted, the form WifiInfo.getSSID gives for a UTF-8 network name
        shadowOf(wm.getConnectionInfo()).setSSID("\"" + ssid + "\"");
    }

    /** Binds a device of the account to the web API stand-in as the app does, with the firmware version it has */
    static void bind(WebApiServer server, String deviceId, int deviceType, String version) throws IOException {
        // A fresh login each time; the cookie lives only as long as this call
        String cookie = post(server, null, "/pro/account/login", "username", StartRun.ACCOUNT, "password", StartRun.PASSWORD);
        post(server, cookie, "/pro/account/device/bind", "deviceId", deviceId, "deviceType", String.valueOf(deviceType),
                "deviceName", deviceId, "deviceVersion", version);
    }

    /** Binds a Wi-Fi device of the account on the Wi-Fi network named */
    static void bind(WebApiServer server, String deviceId, int deviceType, String version, String wifiName)
            throws IOException {
        bind(server, deviceId, deviceType, version);
        // The first bind keeps its cookie to itself, so this edit logs in again
        String cookie = post(server, null, "/pro/account/login", "username", StartRun.ACCOUNT, "password", StartRun.PASSWORD);
        post(server, cookie, "/pro/account/device/wifiname/edit", "deviceId", deviceId, "deviceType",
                String.valueOf(deviceType), "wifiName", wifiName);
    }

    /** Binds a Bluetooth device of the account at its address, as the app binds one it found by scanning */
    static void bindAt(WebApiServer server, String deviceId, int deviceType, String version, String macAddr)
            throws IOException {
        String cookie = post(server, null, "/pro/account/login", "username", StartRun.ACCOUNT, "password", StartRun.PASSWORD);
        post(server, cookie, "/pro/account/device/bind", "deviceId", deviceId, "deviceType", String.valueOf(deviceType),
                "deviceName", deviceId, "deviceVersion", version, "macAddr", macAddr);
    }

    /** A device setting kept on the web API stand-in, as a phone saved it before */
    static void setting(WebApiServer server, String deviceId, int deviceType, String item, String value)
            throws IOException {
        String cookie = post(server, null, "/pro/account/login", "username", StartRun.ACCOUNT, "password", StartRun.PASSWORD);
        post(server, cookie, "/pro/config/device/setting/update", "deviceId", deviceId, "deviceType",
                String.valueOf(deviceType), "settingItem", item, "settingValue", value);
    }

    /** Posts a form to the web API stand-in; returns the session cookie it sets, else the one given */
    private static String post(WebApiServer server, String cookie, String path, String... kv) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            // kv runs key, value, key, value; only the values are URL-encoded, and an odd count
            // throws
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Read after the body is written, before the answer is read
        String set = c.getHeaderField("Set-Cookie");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        String answer = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        // Spaces are dropped so "status": 0 matches too; any other answer throws with its body
        if (!answer.replace(" ", "").contains("\"status\":0")) {
            throw new IOException(path + " answered " + answer);
        }
        // Only the name=value before the first ';', so "SID=ab12; Path=/" gives "SID=ab12";
        // without Set-Cookie the cookie given is kept
        return set != null ? set.split(";")[0] : cookie;
    }

    /**
     * The managers are the app's singletons and outlive a test: their socket link to a server of this test ends, and
     * the Nox manager goes (it keeps the context of the test that made it, whose network state it would read)
     */
    static void endSocketLink() {
        Device nox = new Device();
        // A device of type 2 so that getManager gives the manager whose link is ended
        nox.deviceType = 2;
        nox.deviceId = "";
        DeviceManager.getManager(RuntimeEnvironment.getApplication(), nox).disconnect();
        try {
            Field f = NoxManager.class.getDeclaredField("sManager");
            f.setAccessible(true);
            // Cleared after the disconnect, so the next test's first use makes a manager with its
            // own context
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails the run instead of leaving the manager to the next test
            throw new AssertionError(e);
        }
    }

    /**
     * The Nox2W manager's link to a lamp ends, and the singleton goes: it keeps the context of the test that made it
     * (its Wi-Fi name check would read another test's WifiManager)
     */
    public static void endLampLink() {
        try {
            Field f = Nox2WManager.class.getDeclaredField("sManager");
            f.setAccessible(true);
            Nox2WManager m = (Nox2WManager) f.get(null);
            // Null when no test has used a Nox2W since the last clear
            if (m != null) {
                m.disconnect(false);
            }
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The Wi-Fi mattress and smart socket managers are singletons keeping the context and links of the test that made
     * them: their links end and they go
     */
    static void endWifiDeviceManagers() {
        for (Class<?> c : new Class<?>[]{WifiMattressManager.class, SmartSocketManager.class}) {
            try {
                Field f = c.getDeclaredField("sManager");
                f.setAccessible(true);
                // Each class has its own sManager field; a null one is only cleared
                DeviceManager m = (DeviceManager) f.get(null);
                if (m != null) {
                    m.disconnect();
                }
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * From a cold launch: country CN, the test account, then the main screen
     */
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
        // Time for the grid to fill before its cells are read
        run.runFor(1500);
        for (HeaderFooterGridView grid : find(run.top().getWindow().getDecorView(), HeaderFooterGridView.class)) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // A new cell for each position, so kinds beyond the rows on screen are found too
                View cell = grid.getAdapter().getView(i, null, grid);
                if (kind.equals(((TextView) cell.findViewById(R.id.device_select_title)).getText().toString())) {
                    run.tap(cell);
                    run.runFor(1000);
                    return;
                }
            }
        }
        // Thrown when no grid on the screen has the kind
        throw new AssertionError("no " + kind);
    }

    /**
     * Depth-first: the view itself, then each child's subtree in order
     */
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
