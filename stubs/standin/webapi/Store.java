/*
 * Stand-in for the app's own web API server (not the maker's server): what the server keeps. Accounts with their
 * passwords and profiles, sessions, verification codes, device bindings, and per user the scenes, sleep-aid configs,
 * alarms, timers, device settings, sleep records, remarks and the rest. Held in memory; when a state directory is
 * set it is written there as webapi-state.json after each change and read back at start.
 */
package standin.webapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Store {

    private static final String STATE_FILE = "webapi-state.json";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A user account */
    static final class Account {
        int userId;
        String email = "";
        /** phone number without the "+86 " prefix */
        String mobile = "";
        String password = "";
        String nickname = "";
        int gender;
        int height;
        int weight;
        String birthday = "";
        /** name of the uploaded photo (served at /file/photo/NAME), empty if none */
        String avatar = "";
        int emailStatus;
        int mobileStatus;
        String countryCode;
        String createTime;
        /** the extended settings: temperature/height/weight units, time format, sleep and wake-up time ... */
        JsonObject ext = new JsonObject();
        List<Platform> platforms = new ArrayList<>();
        /** users this user follows (friends are the users who follow each other) */
        Set<Integer> follows = new LinkedHashSet<>();
        /** remark names this user gave to friends */
        Map<Integer, String> remarkNames = new HashMap<>();
    }

    /** A third-party sign-in bound to an account (100 WeChat, 103 Facebook, 105 Google) */
    static final class Platform {
        int platform;
        String uid;
        String nickname;
        String otherInfo;
        String createTime;
    }

    /** A verification code sent to an account */
    static final class Code {
        String code;
        long expires;
    }

    /** A device bound to a user */
    static final class Binding {
        int userId;
        String deviceId = "";
        int deviceType;
        String deviceName = "";
        String nickName = "";
        String deviceVersion = "";
        String macAddr = "";
        int leftRight;
        String wifiName = "";
        String createTime;
    }

    /** What one user keeps besides the account */
    static final class UserData {
        List<JsonObject> scenes = new ArrayList<>();
        List<JsonObject> configs = new ArrayList<>();
        List<JsonObject> socketConfigs = new ArrayList<>();
        Map<Integer, String> sceneNames = new HashMap<>();
        List<JsonObject> alarms = new ArrayList<>();
        /** auto-start (monitoring time) configs, by "deviceType:deviceId" */
        Map<String, JsonObject> autoStarts = new LinkedHashMap<>();
        /** key of the last auto-start config set through autostart/update */
        String lastTiming;
        JsonObject remind;
        /** night lights by deviceId */
        Map<String, JsonObject> nightLights = new HashMap<>();
        List<JsonObject> aromaTimers = new ArrayList<>();
        /** device settings items (setting/info/v2) */
        List<JsonObject> settings = new ArrayList<>();
        /** album chosen per sleep-aid device type */
        Map<String, String> selectedAlbums = new HashMap<>();
        /** sleep records ({summary, detail, analysis}) by summary start time */
        TreeMap<Integer, JsonObject> history = new TreeMap<>();
        /** remarks by start time of the record */
        TreeMap<Integer, JsonObject> remarks = new TreeMap<>();
        List<JsonObject> wakeups = new ArrayList<>();
        List<JsonObject> shares = new ArrayList<>();
        List<JsonObject> timezones = new ArrayList<>();
        /** devices announced before binding (config/before/bind) */
        List<JsonObject> pendingBinds = new ArrayList<>();
    }

    int nextUserId = 10001;
    long nextSeq = 1;
    int nextMessageId = 1;
    Map<Integer, Account> accounts = new LinkedHashMap<>();
    Map<String, Integer> sessions = new HashMap<>();
    Map<String, Code> codes = new HashMap<>();
    List<Binding> bindings = new ArrayList<>();
    Map<Integer, UserData> userData = new HashMap<>();
    /** messages, each with the userId it is for */
    List<JsonObject> messages = new ArrayList<>();
    List<JsonObject> feedback = new ArrayList<>();
    List<JsonObject> statisticsLogs = new ArrayList<>();
    List<JsonObject> traceLogs = new ArrayList<>();
    /** uploaded photos: name -> base64 */
    Map<String, String> photos = new HashMap<>();

    private transient File stateDir;

    private Store() {
    }

    Store(File stateDir) {
        this.stateDir = stateDir;
    }

    /* ---------------- persistence ---------------- */

    private static Gson gson() {
        return new GsonBuilder().serializeNulls().create();
    }

    synchronized void load() {
        if (stateDir == null) {
            return;
        }
        File f = new File(stateDir, STATE_FILE);
        if (!f.isFile()) {
            return;
        }
        try (Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            Store s = gson().fromJson(in, Store.class);
            if (s != null) {
                nextUserId = s.nextUserId;
                nextSeq = s.nextSeq;
                nextMessageId = s.nextMessageId;
                accounts = s.accounts;
                sessions = s.sessions;
                codes = s.codes;
                bindings = s.bindings;
                userData = s.userData;
                messages = s.messages;
                feedback = s.feedback;
                statisticsLogs = s.statisticsLogs;
                traceLogs = s.traceLogs;
                photos = s.photos;
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[webapi] cannot read " + f + ": " + e);
        }
    }

    synchronized void save() {
        if (stateDir == null) {
            return;
        }
        stateDir.mkdirs();
        File tmp = new File(stateDir, STATE_FILE + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            gson().toJson(this, out);
        } catch (IOException e) {
            System.err.println("[webapi] cannot write " + tmp + ": " + e);
            return;
        }
        File f = new File(stateDir, STATE_FILE);
        if (!tmp.renameTo(f)) {
            f.delete();
            tmp.renameTo(f);
        }
    }

    /* ---------------- accounts and sessions ---------------- */

    /** Key of an account name: "m:" + phone number without prefix, or "e:" + lower-case e-mail */
    static String accountKey(String username) {
        if (username == null) {
            return "";
        }
        String u = username.trim();
        if (u.contains("@")) {
            return "e:" + u.toLowerCase(Locale.ROOT);
        }
        return "m:" + bareMobile(u);
    }

    /** A phone number without "+86 " (or any "+NN ") and spaces */
    static String bareMobile(String phone) {
        String u = phone.trim();
        if (u.startsWith("+")) {
            int sp = u.indexOf(' ');
            u = sp > 0 ? u.substring(sp + 1) : u.substring(1);
        }
        return u.replace(" ", "");
    }

    /** The account with this e-mail or phone number, null if none */
    Account findAccount(String username) {
        String key = accountKey(username);
        if (key.length() <= 2) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (key.startsWith("e:") ? key.equals("e:" + a.email.toLowerCase(Locale.ROOT))
                    : (a.mobile.length() > 0 && key.equals("m:" + a.mobile))) {
                return a;
            }
        }
        return null;
    }

    Account findByPlatform(int platform, String uid) {
        for (Account a : accounts.values()) {
            for (Platform p : a.platforms) {
                if (p.platform == platform && p.uid != null && p.uid.equals(uid)) {
                    return a;
                }
            }
        }
        return null;
    }

    Account newAccount() {
        Account a = new Account();
        a.userId = nextUserId++;
        a.createTime = now();
        accounts.put(a.userId, a);
        return a;
    }

    String newSession(Account a) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        String sid = sb.toString();
        sessions.put(sid, a.userId);
        return sid;
    }

    Account sessionUser(String sid) {
        if (sid == null) {
            return null;
        }
        Integer id = sessions.get(sid);
        return id == null ? null : accounts.get(id);
    }

    UserData data(int userId) {
        UserData d = userData.get(userId);
        if (d == null) {
            d = new UserData();
            userData.put(userId, d);
            // a new account has its phone alarm (deviceType -1), which the app only updates
            JsonObject phoneAlarm = new JsonObject();
            phoneAlarm.addProperty("seqid", seq());
            phoneAlarm.addProperty("userId", userId);
            phoneAlarm.addProperty("sceneId", 100);
            phoneAlarm.addProperty("deviceId", String.valueOf(userId));
            phoneAlarm.addProperty("deviceType", -1);
            phoneAlarm.addProperty("flag", 1);
            phoneAlarm.addProperty("isOpen", 1);
            phoneAlarm.addProperty("startHour", 8);
            phoneAlarm.addProperty("startMinute", 0);
            phoneAlarm.addProperty("weekday", 127);
            phoneAlarm.addProperty("lazy", 9);
            phoneAlarm.addProperty("musicSeqid", 2);
            phoneAlarm.addProperty("smartFlag", 1);
            phoneAlarm.addProperty("smartOffset", 20);
            phoneAlarm.addProperty("createDate", now());
            d.alarms.add(phoneAlarm);
        }
        return d;
    }

    /* ---------------- verification codes ---------------- */

    String newCode(String username) {
        Code c = new Code();
        c.code = String.format("%04d", RANDOM.nextInt(10000));
        c.expires = System.currentTimeMillis() + 10 * 60 * 1000L;
        codes.put(accountKey(username), c);
        return c.code;
    }

    boolean codeValid(String username, String code) {
        Code c = codes.get(accountKey(username));
        return c != null && code != null && c.code.equals(code.trim()) && c.expires > System.currentTimeMillis();
    }

    void useCode(String username) {
        codes.remove(accountKey(username));
    }

    /* ---------------- friends ---------------- */

    boolean areFriends(int a, int b) {
        Account x = accounts.get(a);
        Account y = accounts.get(b);
        return x != null && y != null && x.follows.contains(b) && y.follows.contains(a);
    }

    List<Account> friendsOf(Account a) {
        List<Account> list = new ArrayList<>();
        for (Integer id : a.follows) {
            Account f = accounts.get(id);
            if (f != null && f.follows.contains(a.userId)) {
                list.add(f);
            }
        }
        return list;
    }

    /** Users who follow this user and whom this user does not follow back */
    List<Account> requestsOf(Account a) {
        List<Account> list = new ArrayList<>();
        for (Account f : accounts.values()) {
            if (f.follows.contains(a.userId) && !a.follows.contains(f.userId)) {
                list.add(f);
            }
        }
        return list;
    }

    /* ---------------- devices ---------------- */

    List<Binding> bindingsOf(int userId) {
        List<Binding> list = new ArrayList<>();
        for (Binding b : bindings) {
            if (b.userId == userId) {
                list.add(b);
            }
        }
        return list;
    }

    Binding binding(int userId, String deviceId, int deviceType) {
        for (Binding b : bindings) {
            if (b.userId == userId && b.deviceId.equals(deviceId) && (deviceType == Integer.MIN_VALUE || b.deviceType == deviceType)) {
                return b;
            }
        }
        return null;
    }

    /* ---------------- misc ---------------- */

    long seq() {
        return nextSeq++;
    }

    static String now() {
        return format(new Date());
    }

    static String format(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d);
    }
}
