/*
 * Sends form, query and multipart requests to the app server and keeps the session cookies they
 * share. Every request goes through open, which sets the timeouts and a Cookie header built from
 * the shared cookie map. It then goes through readResponse, which stores any Set-Cookie headers
 * first and returns the body text only on HTTP 200. The executPost and executGet variants run a
 * request on a new thread and pass the text to sendResult, which parses it with Gson and
 * broadcasts it inside the app's own package. The remaining methods read connectivity and Wi-Fi
 * state from the platform system services.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.interfs.IProgressListener;
import com.renledex.xiangshui.utils.configs.SleepConfig;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络请求与网络状态。
 * <p>
 * 接口请求以表单（application/x-www-form-urlencoded，UTF-8）提交参数，返回服务器的 JSON 文本，失败（连接失败、
 * 非 200 应答）时返回 null。路径不带主机时加上 WebUrlConfig.SERVER_HOST（参数 hasHost 为 true 表示 url 已是完整地址）。
 * <p>
 * 会话：服务器用 Set-Cookie 下发会话 Cookie JSESSIONID，之后的每个请求都带上保存的 Cookie；
 * SESSION_ID 为该 Cookie 的 Set-Cookie 值（H5 页面取其 “JSESSIONID=...” 部分），SID 为会话 id 本身
 * （Socket 登录和报告页面的 sid 参数）。退出登录、注册时 clearCookie 清除。
 */
public class NetUtils {
    private static final String TAG = "NetUtils";

    /** 会话 Cookie 的名称 */
    private static final String SESSION_COOKIE = "JSESSIONID";
    /** 异步请求结果的广播，BaseNetActivity/BaseNetFragment 接收 */
    private static final String ACTION_DATA_CALLBACK = "brocast_data_callback";
    private static final String CHARSET = "UTF-8";
    /**
     * Read timeout in milliseconds. The connect timeout comes from SleepConfig instead.
     */
    private static final int READ_TIMEOUT = 15000;

    /** 会话 id */
    public static String SID = "";
    /** 会话 Cookie（Set-Cookie 的值） */
    public static String SESSION_ID = "";

    /** 保存的 Cookie：名称 -> 值 */
    private static final Map<String, String> cookies = new LinkedHashMap<>();

    /** 网络类型 */
    public enum NetworkType {
        NETTYPE_NONET, NETTYPE_WIFI, NETTYPE_MOBILE
    }

    /* ---------------- 请求 ---------------- */

    public static String post(String url, Map<String, ?> params) {
        return post(url, params, false);
    }

    /**
     * POST 表单
     *
     * @param hasHost url 是否已带主机
     * @return 服务器返回的文本，失败时为 null
     */
    public static String post(String url, Map<String, ?> params, boolean hasHost) {
        String fullUrl = fullUrl(url, hasHost);
        HttpURLConnection conn = null;
        try {
            // The body is encoded before the connection opens. A null map, or one holding only
            // null values, sends an empty body of length 0.
            byte[] body = encodeParams(params).getBytes(CHARSET);
            conn = open(fullUrl);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
            // Fixed-length mode sends Content-Length and streams the body. The length matches
            // exactly because the same array is written next.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // The response is read only after the output stream is closed, which ends the request
            // body.
            return readResponse(conn, fullUrl);
        } catch (IOException e) {
            // Any I/O failure, including a connect or read timeout, is logged and turned into
            // null. A non-200 reply also gives null, so callers cannot tell the two apart.
            LogUtil.e(TAG, "post " + fullUrl + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                // This runs on success and failure alike. By then the response body has already
                // been copied into a String.
                conn.disconnect();
            }
        }
    }

    /**
     * GET，参数拼在查询串中
     *
     * @return 服务器返回的文本，失败时为 null
     */
    public static String get(String url, Map<String, ?> params, boolean hasHost) {
        String fullUrl = fullUrl(url, hasHost);
        String query = encodeParams(params);
        // Parameters are joined with & when the URL already has a query. For example, a path
        // ending in "list?x=1" plus {y: 2} ends in "list?x=1&y=2". With no non-null parameters the
        // URL is left as it is.
        if (query.length() > 0) {
            fullUrl += (fullUrl.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection conn = null;
        try {
            conn = open(fullUrl);
            conn.setRequestMethod("GET");
            return readResponse(conn, fullUrl);
        } catch (IOException e) {
            LogUtil.e(TAG, "get " + fullUrl + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** 在后台线程 POST，不关心结果 */
    public static void executPost(Context context, final String url, final Map<String, ?> params) {
        new Thread() {
            @Override
            public void run() {
                // The returned text is discarded, and failures only reach the log through post.
                post(url, params);
            }
        }.start();
    }

    public static void executPost(Context context, int code, String url, Map<String, ?> params,
                                  Class<? extends BaseBean> cls) {
        executPost(context, code, url, params, cls, false);
    }

    /**
     * 在后台线程 POST，把结果按 cls 解析后以广播 brocast_data_callback 发出（extra_code 为 code，
     * extra_model 为解析结果，失败时为 null）
     */
    public static void executPost(final Context context, final int code, final String url, final Map<String, ?> params,
                                  final Class<? extends BaseBean> cls, final boolean hasHost) {
        new Thread() {
            @Override
            public void run() {
                // post returns null on failure, and sendResult passes that on as a null model in
                // the broadcast.
                sendResult(context, code, post(url, params, hasHost), cls);
            }
        }.start();
    }

    public static void executGet(Context context, int code, String url, Class<? extends BaseBean> cls) {
        executGet(context, code, url, null, cls);
    }

    /** 在后台线程 GET，结果同 executPost 以广播发出 */
    public static void executGet(final Context context, final int code, final String url, final Map<String, ?> params,
                                 final Class<? extends BaseBean> cls) {
        new Thread() {
            @Override
            public void run() {
                // hasHost is fixed to false here, so a relative url is always resolved against the
                // server host.
                sendResult(context, code, get(url, params, false), cls);
            }
        }.start();
    }

    private static void sendResult(Context context, int code, String result, Class<? extends BaseBean> cls) {
        BaseBean model = null;
        // A null result skips parsing, and malformed JSON is caught as a RuntimeException. In both
        // cases the broadcast still goes out, with a null model, so the receiver can match it by
        // code.
        if (result != null) {
            try {
                model = new Gson().fromJson(result, cls);
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "parse " + cls.getSimpleName() + " failed: " + e);
            }
        }
        Intent intent = new Intent(ACTION_DATA_CALLBACK);
        // Restricting the intent to this app's package limits delivery to this app's own
        // receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("extra_code", code);
        intent.putExtra("extra_model", model);
        context.sendBroadcast(intent);
    }

    /**
     * 上传文件（multipart/form-data，文件字段名 file），其它参数作为表单字段
     *
     * @return 服务器返回的文本，失败时为 null
     */
    public static String uploadFile(String url, File file, Map<String, ?> params) {
        String fullUrl = fullUrl(url, false);
        // The timestamp gives each call a different boundary. The boundary must not occur inside
        // any part's content.
        String boundary = "----xiangshui" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = open(fullUrl);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Chunk length 0 selects the default chunk size. Chunking means the total length,
            // which would be the file size plus every header part, need not be known in advance.
            conn.setChunkedStreamingMode(0);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            if (params != null) {
                for (Map.Entry<String, ?> e : params.entrySet()) {
                    // Null values are skipped. Each other parameter becomes its own part, written
                    // before the file, with the value's toString sent unescaped.
                    if (e.getValue() == null) {
                        continue;
                    }
                    out.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                            + e.getValue() + "\r\n").getBytes(CHARSET));
                }
            }
            // The file part always uses the field name file and a generic binary type, whatever
            // the file holds.
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(CHARSET));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                // Closing in finally releases the file even if writing to the connection fails
                // midway.
                in.close();
            }
            // The leading CRLF ends the file bytes, and the trailing -- marks the last boundary.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(CHARSET));
            out.close();
            return readResponse(conn, fullUrl);
        } catch (IOException e) {
            // A missing or unreadable file also lands here, because FileNotFoundException is an
            // IOException.
            LogUtil.e(TAG, "upload " + file + " to " + fullUrl + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 下载文件到目录（先写临时文件，完成后改名），进度 0-100 通过 listener 通知
     *
     * @param fileName 保存的文件名，为 null 时取 url 的最后一段
     * @throws IOException 连接失败、非 200 应答或写文件失败
     */
    public static void downloadFile(String url, String fileName, String dir, IProgressListener listener) throws IOException {
        String fullUrl = fullUrl(url, false);
        if (fileName == null) {
            // Without a name, the last path segment is used, and getPath drops the query. For
            // example, ".../apk/app.apk?v=2" gives "app.apk", while a path ending in / gives an
            // empty name.
            String path = new URL(fullUrl).getPath();
            fileName = path.substring(path.lastIndexOf('/') + 1);
        }
        File d = new File(dir);
        if (!d.exists()) {
            // The mkdirs result is not checked. A failure shows up later, when the temp file
            // cannot be opened.
            d.mkdirs();
        }
        File target = new File(d, fileName);
        // Data is written to name.tmp first, so an interrupted download never overwrites the
        // target name.
        File tmp = new File(d, fileName + ".tmp");
        // hasHost is true because fullUrl was already applied above. The connection carries the
        // session cookie.
        HttpURLConnection conn = getConnection(fullUrl, true);
        try {
            // Unlike post and get, this method throws instead of returning null. No cookies are
            // saved from this response.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("download " + fullUrl + ": HTTP " + code);
            }
            // This is -1 when the server sends no length. Progress is then not reported until the
            // final 100.
            long length = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            int lastProgress = -1;
            try {
                byte[] buf = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (length > 0 && listener != null) {
                        // For example, 3000 of 12000 bytes gives 25. Each percent is reported
                        // once, and 100 is held back until the rename has succeeded.
                        int progress = (int) (done * 100 / length);
                        if (progress != lastProgress && progress < 100) {
                            lastProgress = progress;
                            listener.onProgressChanged(progress);
                        }
                    }
                }
            } finally {
                // out is closed before the rename, so all bytes are in tmp when it is moved.
                out.close();
                in.close();
            }
            if (target.exists()) {
                // The old file is deleted first so the rename does not collide with an existing
                // target.
                target.delete();
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("rename " + tmp + " failed");
            }
            if (listener != null) {
                listener.onProgressChanged(100);
            }
        } finally {
            conn.disconnect();
            // After a successful rename tmp no longer exists. This only removes what is left of a
            // failed download.
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * 打开 GET 连接（带上会话 Cookie），由调用者读取
     */
    public static HttpURLConnection getConnection(String url, boolean hasHost) throws IOException {
        // Only the method is set here. The caller owns the connection and must read and disconnect
        // it, and cookies from its response are not saved.
        HttpURLConnection conn = open(fullUrl(url, hasHost));
        conn.setRequestMethod("GET");
        return conn;
    }

    /** 清除会话 */
    public static void clearCookie() {
        // Uses the same lock as cookieHeader and saveCookie, because requests run on background
        // threads.
        synchronized (cookies) {
            cookies.clear();
        }
        SID = "";
        SESSION_ID = "";
    }

    private static String fullUrl(String url, boolean hasHost) {
        // With hasHost false, "user/login" becomes SERVER_HOST + "user/login", so SERVER_HOST must
        // supply any separating slash.
        if (hasHost || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return WebUrlConfig.SERVER_HOST + url;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The connect timeout comes from SleepConfig, while the read timeout is fixed at 15
        // seconds.
        conn.setConnectTimeout(SleepConfig.HttpPostLeatTime);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        String cookie = cookieHeader();
        // The header is set only once at least one cookie has been stored.
        if (cookie.length() > 0) {
            conn.setRequestProperty("Cookie", cookie);
        }
        return conn;
    }

    private static String readResponse(HttpURLConnection conn, String url) throws IOException {
        // getResponseCode waits for the reply, so its headers are available to saveCookies.
        // Cookies are stored even from non-200 replies.
        int code = conn.getResponseCode();
        saveCookies(conn);
        if (code != HttpURLConnection.HTTP_OK) {
            LogUtil.e(TAG, url + " -> HTTP " + code);
            return null;
        }
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            // The whole body is decoded at once, so multi-byte UTF-8 characters are not split
            // across buffer reads.
            return bos.toString(CHARSET);
        } finally {
            in.close();
        }
    }

    /**
     * Skips a null map and null values. Keys and values are URL-encoded as UTF-8 in the map's
     * iteration order, so {name: "a b", age: 3} gives "name=a+b&age=3".
     */
    private static String encodeParams(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), CHARSET)).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * Joins name=value pairs with "; " in insertion order, for example "JSESSIONID=x; lang=zh".
     * Returns "" when nothing is stored.
     */
    private static String cookieHeader() {
        StringBuilder sb = new StringBuilder();
        synchronized (cookies) {
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }

    private static void saveCookies(HttpURLConnection conn) {
        // getHeaderFields can include the status line under a null key. Calling equalsIgnoreCase
        // on the constant handles that null without throwing.
        for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
            // 头名称不区分大小写
            if ("Set-Cookie".equalsIgnoreCase(field.getKey())) {
                for (String header : field.getValue()) {
                    saveCookie(header);
                }
            }
        }
    }

    private static void saveCookie(String header) {
        // Only the name=value part before the first ; is kept, and attributes such as Path or
        // Expires are dropped. A stored cookie stays until the same name is set again or
        // clearCookie runs.
        String pair = header.split(";", 2)[0];
        int eq = pair.indexOf('=');
        // This rejects a pair with no = or with an empty name. A later cookie with the same name
        // replaces the earlier value.
        if (eq <= 0) {
            return;
        }
        String name = pair.substring(0, eq).trim();
        String value = pair.substring(eq + 1).trim();
        synchronized (cookies) {
            cookies.put(name, value);
        }
        if (SESSION_COOKIE.equals(name)) {
            // For the session cookie, SID takes the bare value and SESSION_ID keeps the whole
            // header, attributes included.
            SID = value;
            SESSION_ID = header;
        }
    }

    /* ---------------- 网络状态 ---------------- */

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give null, which the callers below treat as
        // not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** 是否已连接网络 */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** 是否已连接网络（同 isNetworkConnected） */
    public static boolean isNetWork(Context context) {
        return isNetworkConnected(context);
    }

    /** 是否已连接网络（同 isNetworkConnected） */
    public static boolean NetWorkConnect(Context context) {
        return isNetworkConnected(context);
    }

    /** 是否经 Wi-Fi 连接网络 */
    public static boolean isWifiConnected(Context context) {
        return getNetworkType(context) == NetworkType.NETTYPE_WIFI;
    }

    /** 当前网络类型：无网络、Wi-Fi、其它（移动数据等） */
    public static NetworkType getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return NetworkType.NETTYPE_NONET;
        }
        // Any other connected type, such as mobile data or Ethernet, falls through to
        // NETTYPE_MOBILE.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.NETTYPE_WIFI;
        }
        return NetworkType.NETTYPE_MOBILE;
    }

    /** 手机的 Wi-Fi 开关是否打开 */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Reports only the radio switch, whether or not a Wi-Fi network is connected. Use
        // isWifiConnected for the connection.
        return wm != null && wm.isWifiEnabled();
    }

    /** 手机的 Wi-Fi 开关是否打开（同 isWifiEnabled） */
    public static boolean getPhoneWifiIconSwitch(Context context) {
        return isWifiEnabled(context);
    }
}
