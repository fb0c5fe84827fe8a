package com.renledex.xiangshui.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's HTTP layer against a tiny server on 127.0.0.1: form posts to paths under SERVER_HOST, the
 * session cookie, failures as null, the broadcast that screens get their results from, upload and download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetUtilsTest {

    private HttpServer server;
    private String savedHost;
    /** What the server saw of each request: path, method, Cookie header, Content-Type, body */
    private final List<String[]> requests = new ArrayList<>();
    private final List<byte[]> bodies = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = readAll(ex.getRequestBody());
                synchronized (requests) {
                    requests.add(new String[]{ex.getRequestURI().toString(), ex.getRequestMethod(),
                            ex.getRequestHeaders().getFirst("Cookie"), ex.getRequestHeaders().getFirst("Content-Type"),
                            new String(body, "UTF-8")});
                    bodies.add(body);
                }
                String path = ex.getRequestURI().getPath();
                if (path.equals("/pro/account/login")) {
                    ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s42; Path=/; HttpOnly");
                }
                if (path.equals("/broken")) {
                    ex.sendResponseHeaders(500, -1);
                    ex.close();
                    return;
                }
                byte[] reply = path.startsWith("/file/")
                        ? new byte[20000]
                        : "{\"status\":0,\"msg\":\"ok\"}".getBytes("UTF-8");
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
                ex.close();
            }
        });
        server.start();
        savedHost = WebUrlConfig.SERVER_HOST;
        WebUrlConfig.SERVER_HOST = "http://127.0.0.1:" + server.getAddress().getPort();
        NetUtils.clearCookie();
    }

    @After
    public void stopServer() {
        server.stop(0);
        WebUrlConfig.SERVER_HOST = savedHost;
        NetUtils.clearCookie();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String kv : body.split("&")) {
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
        }
        return m;
    }

    @Test
    public void postsFormParametersToThePathUnderTheServerHostAndReturnsTheText() throws IOException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("deviceId", "SN 1");
        params.put("deviceType", (short) 23);
        params.put("nickname", "小睡");
        params.put("skipped", null);
        String res = NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, params);

        assertEquals("{\"status\":0,\"msg\":\"ok\"}", res);
        String[] r = requests.get(0);
        assertEquals(WebUrlConfig.URL_BIND_DEVICE, r[0]);
        assertEquals("POST", r[1]);
        assertTrue(r[3].startsWith("application/x-www-form-urlencoded"));
        Map<String, String> f = form(r[4]);
        assertEquals(3, f.size());
        assertEquals("SN 1", f.get("deviceId"));
        assertEquals("23", f.get("deviceType"));
        assertEquals("小睡", f.get("nickname"));
    }

    @Test
    public void keepsTheSessionCookieAndSendsItUntilCleared() {
        NetUtils.post(WebUrlConfig.URL_LOGIN, null, false);
        assertEquals("s42", NetUtils.SID);
        assertEquals("JSESSIONID=s42", NetUtils.SESSION_ID.split(";")[0]);

        NetUtils.get(WebUrlConfig.URL_GET_USER_AD, new HashMap<String, Object>(), false);
        assertEquals("JSESSIONID=s42", requests.get(1)[2]);
        assertEquals("GET", requests.get(1)[1]);

        NetUtils.clearCookie();
        NetUtils.post(WebUrlConfig.SERVER_HOST + WebUrlConfig.URL_DEVICE_LIST, null, true);
        assertNull(requests.get(2)[2]);
        assertEquals("", NetUtils.SID);
    }

    @Test
    public void failuresAnswerNull() {
        assertNull(NetUtils.post("/broken", null));
        server.stop(0);
        assertNull(NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null));
    }

    public static class Reply extends BaseBean {
        int status;
        String msg;
    }

    @Test
    public void executPostBroadcastsTheParsedResultWithItsCode() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        final Intent[] got = new Intent[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        }, new IntentFilter("brocast_data_callback"), Context.RECEIVER_NOT_EXPORTED);

        NetUtils.executPost(app, 1005, WebUrlConfig.URL_RESET_PWD, new HashMap<String, Object>(), Reply.class);
        for (int i = 0; i < 100 && got[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(got[0]);
        assertEquals(1005, got[0].getIntExtra("extra_code", 0));
        Reply reply = (Reply) got[0].getSerializableExtra("extra_model");
        assertEquals(0, reply.status);
        assertEquals("ok", reply.msg);
    }

    @Test
    public void uploadsAFileAsMultipartAndDownloadsOneWithProgress() throws IOException {
        File dir = Files.createTempDirectory("net").toFile();
        File photo = new File(dir, "head.jpg");
        OutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{1, 2, 3, 4});
        out.close();
        assertEquals("{\"status\":0,\"msg\":\"ok\"}", NetUtils.uploadFile(WebUrlConfig.URL_UPLOAD_IMAGE, photo, null));
        String[] r = requests.get(0);
        assertTrue(r[3].startsWith("multipart/form-data; boundary="));
        assertTrue(r[4].contains("name=\"file\"; filename=\"head.jpg\""));
        String body = new String(bodies.get(0), "ISO-8859-1");
        assertTrue(body.contains("\r\n\r\n\u0001\u0002\u0003\u0004\r\n--"));

        final List<Integer> progress = new ArrayList<>();
        NetUtils.downloadFile(WebUrlConfig.SERVER_HOST + "/file/music/7", "7", dir.getPath() + "/music/",
                new com.renledex.xiangshui.common.interfs.IProgressListener() {
                    @Override
                    public void onProgressChanged(int p) {
                        progress.add(p);
                    }
                });
        File music = new File(dir, "music/7");
        assertEquals(20000, music.length());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertArrayEquals(new String[0], new File(dir, "music").list((d, name) -> name.endsWith(".tmp")));
    }
}
