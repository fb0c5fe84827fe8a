package com.renledex.xiangshui.jobs.control;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxSAWManager;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;
import com.renledex.xiangshui.utils.configs.SleepConfig;

import org.robolectric.RuntimeEnvironment;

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

import standin.ble.BleDevices;
import standin.socket.SocketStandIn;
import standin.webapi.WebApiServer;

/**
 * The control tab's stand-ins: the web API, the socket server (on a free port below 32768, the app's port setting
 * pointed at it) and Bluetooth; devices are bound on the web API stand-in through its own API before the app starts
 */
class ControlFixture {

    /**
     * How long runUntil waits for an activity, in ms (30 s)
     */
    static final long TIMEOUT = 30000;

    WebApiServer server;
    SocketStandIn socket;
    AppRun run;
    private String cookie;

    ControlFixture(boolean print) throws Exception {
        this(print, false);
    }

    /** @param lamps the Wi-Fi lamps (Nox2W, aroma lamp) answer on port 56789 of a loopback address of their own */
    ControlFixture(boolean print, boolean lamps) throws Exception {
        // Port 0 lets the server take any free port; callers read the real one from getPort()
        server = new WebApiServer(0);
        server.start();
        socket = startSocket(lamps);
        // Set before the app starts and cleared in close(), so it never leaks into the next test
        System.setProperty("robolectric.bindRealServices", "true");
        // The account must exist on the server before the app signs in with it
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        AppRun.pointHostAt(server.getPort());
        // commit() writes at once, so the app reads the socket server's port on its first read
        RuntimeEnvironment.getApplication().getSharedPreferences(SleepConfig.CONFIG_USER, Context.MODE_PRIVATE).edit()
                .putString("port_infos", String.valueOf(socket.getPort())).commit();
        BleDevices.install(RuntimeEnvironment.getApplication());
        // Without print, the app's output goes to a stream that drops every byte
        run = new AppRun(print ? System.out : new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        }));
    }

    /**
     * Ports fall in 20000..31999 (20000 + 0..11999). A port another process holds throws, and
     * another random one is tried
     */
    private SocketStandIn startSocket(boolean lamps) throws Exception {
        Random r = new Random();
        for (int i = 0; ; i++) {
            int port = 20000 + r.nextInt(12000);
            try (ServerSocket probe = new ServerSocket(port)) {
                // The probe is freed before the socket server binds the same port;
                // try-with-resources would free it only after
                probe.close();
                SocketStandIn s = new SocketStandIn(port, server);
                s.setSetupPort(-1);
                if (lamps) {
                    String lamp = "127.0." + (1 + r.nextInt(250)) + "." + (2 + r.nextInt(250));
                    s.setLampHosts(lamp, lamp);
                } else {
                    s.setDevicePort(-1);
                }
                s.start();
                return s;
            } catch (IOException e) {
                // Gives up on the 22nd failure (i = 21) and rethrows that failure
                if (i > 20) {
                    throw e;
                }
            }
        }
    }

    /** Binds a device to the account on the web API stand-in (what the app posts when it binds one) */
    void bind(String deviceId, int deviceType) throws IOException {
        // Only the first bind logs in; later posts reuse the kept cookie. setting() and settings()
        // never log in themselves, so they send a cookie only after a bind
        if (cookie == null) {
            post("/pro/account/login", "username", StartRun.ACCOUNT, "password", StartRun.PASSWORD);
        }
        post("/pro/account/device/bind", "deviceId", deviceId, "deviceType", String.valueOf(deviceType),
                "deviceName", deviceId, "deviceVersion", "1.0");
    }

    /** Binds a Wi-Fi device to the account on the web API stand-in, on the Wi-Fi network named */
    void bind(String deviceId, int deviceType, String wifiName) throws IOException {
        bind(deviceId, deviceType);
        post("/pro/account/device/wifiname/edit", "deviceId", deviceId, "deviceType", String.valueOf(deviceType),
                "wifiName", wifiName);
    }

    /** A device setting kept on the web API stand-in, as a phone saved it before */
    void setting(String deviceId, int deviceType, String item, String value) throws IOException {
        post("/pro/config/device/setting/update", "deviceId", deviceId, "deviceType", String.valueOf(deviceType),
                "settingItem", item, "settingValue", value);
    }

    /** The device's settings on the web API stand-in, as the server answers them */
    String settings(String deviceId, int deviceType) throws IOException {
        return post("/pro/config/device/setting/info/v2", "deviceId", deviceId, "deviceType", String.valueOf(deviceType));
    }

    /** Starts the app and signs in; returns the main screen */
    MainActivity signIn() {
        run.launch();
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        MainActivity main = run.runUntil(MainActivity.class, TIMEOUT);
        run.runFor(1000);
        return main;
    }

    /** Taps the control tab */
    void openControl(MainActivity main) {
        run.tap(main.findViewById(R.id.main_menu_dt_control));
        run.runFor(2000);
    }

    /**
     * Order: managers first, then the lamp singleton, then time for the disconnects to run before
     * the app closes. The finally block stops the servers even when reflection fails
     */
    void close() {
        try {
            // the managers are the app's singletons and outlive a test: their links end with these stand-ins
            // (smart socket and mattress over this socket server; Nox2 B, aroma lamp, RestOn, SleepDot over Bluetooth)
            for (int type : new int[]{28, 6, 11, 24, 1, 10}) {
                Device device = new Device();
                device.deviceType = (short) type;
                device.deviceId = "";
                DeviceManager.getManager(RuntimeEnvironment.getApplication(), device).disconnect();
            }
            // the Wi-Fi aroma lamp's manager keeps the context of the test that made it: its link ends and it goes
            Field lamp = NoxSAWManager.class.getDeclaredField("sManager");
            lamp.setAccessible(true);
            NoxSAWManager m = (NoxSAWManager) lamp.get(null);
            if (m != null) {
                m.disconnect(false);
            }
            // Cleared so the next test's app makes a manager with its own context
            lamp.set(null, null);
            run.runFor(500);
            run.close();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        } finally {
            BleDevices.uninstall();
            System.clearProperty("robolectric.bindRealServices");
            socket.stop();
            server.stop();
        }
    }

    /**
     * kv holds key, value pairs in turn; an odd count throws. Keys go as they are, values
     * URL-encoded in UTF-8 ("a b" becomes "a+b")
     */
    private String post(String path, String... kv) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path)
                .openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Keeps only the name=value part, e.g. "SID=abc; Path=/" becomes "SID=abc". An answer
        // without Set-Cookie keeps the old one
        String set = c.getHeaderField("Set-Cookie");
        if (set != null) {
            cookie = set.split(";")[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // HttpURLConnection throws here on an HTTP error status, so that fails like a bad status
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
        }
        String answer = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        // Spaces are removed so that both "status":0 and "status": 0 pass. Any other answer throws
        // with its body
        if (!answer.replace(" ", "").contains("\"status\":0")) {
            throw new IOException(path + " answered " + answer);
        }
        return answer;
    }

    /** A finger taps the view (a slip switch answers touches, not clicks) */
    static void touch(View v) {
        // Down and up at (1,1), inside any view, 50 ms apart in event time
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Depth-first: the view itself comes before its descendants, children in index order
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
