/*
 * Stand-in for the app's socket server and the Wi-Fi devices behind it (not the maker's server or devices): who may
 * sign in and which devices exist. The answer comes from the web API stand-in (standin.webapi), which keeps accounts,
 * sessions and bound devices: in the same process from its WebApiServer instance, or, from another process, from the
 * state file it saves in its state folder (webapi-state.json). A device answers only while it is bound there.
 */
package standin.socket;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.webapi.WebApiServer;

final class Directory {

    /** A device bound to a user */
    static final class Bound {
        final int userId;
        final String deviceId;
        final int deviceType;
        final String version;
        final int leftRight;

        Bound(int userId, String deviceId, int deviceType, String version, int leftRight) {
            this.userId = userId;
            this.deviceId = deviceId;
            this.deviceType = deviceType;
            this.version = version;
            this.leftRight = leftRight;
        }
    }

    private static final String STATE_FILE = "webapi-state.json";

    private final WebApiServer webApi;
    private final File stateDir;
    private JsonObject fileState;
    private long fileStamp = -1;

    /** Reads the given in-process web API stand-in */
    Directory(WebApiServer webApi) {
        this.webApi = webApi;
        this.stateDir = null;
    }

    /** Reads the state file the web API stand-in saves in its state folder */
    Directory(File stateDir) {
        this.webApi = null;
        this.stateDir = stateDir;
    }

    /** The user a session id (NetUtils.SID, the JSESSIONID of the web API) belongs to, null if none */
    Integer userForSession(String sid) {
        if (sid == null || sid.length() == 0) {
            return null;
        }
        if (webApi != null) {
            return webApi.userIdForSession(sid);
        }
        JsonObject s = state();
        JsonElement id = s == null || !s.has("sessions") ? null : s.getAsJsonObject("sessions").get(sid);
        return id == null || id.isJsonNull() ? null : id.getAsInt();
    }

    /** Whether the account userId exists and has this password */
    boolean passwordMatches(int userId, String password) {
        if (webApi != null) {
            return webApi.passwordMatches(userId, password);
        }
        JsonObject s = state();
        if (s == null || !s.has("accounts")) {
            return false;
        }
        JsonElement a = s.getAsJsonObject("accounts").get(String.valueOf(userId));
        if (a == null || !a.isJsonObject() || !a.getAsJsonObject().has("password")) {
            return false;
        }
        String p = a.getAsJsonObject().get("password").getAsString();
        return p.length() > 0 && p.equals(password);
    }

    /** The devices bound to a user */
    List<Bound> devicesOf(int userId) {
        List<Bound> list = new ArrayList<>();
        for (Bound b : all()) {
            if (b.userId == userId) {
                list.add(b);
            }
        }
        return list;
    }

    /** Every bound device */
    List<Bound> all() {
        List<Bound> list = new ArrayList<>();
        JsonArray bindings;
        if (webApi != null) {
            bindings = webApi.boundDevices();
        } else {
            JsonObject s = state();
            if (s == null || !s.has("bindings") || !s.get("bindings").isJsonArray()) {
                return list;
            }
            bindings = s.getAsJsonArray("bindings");
        }
        for (JsonElement e : bindings) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject o = e.getAsJsonObject();
            list.add(new Bound(num(o, "userId"), str(o, "deviceId"), num(o, "deviceType"), str(o, "deviceVersion"),
                    num(o, "leftRight")));
        }
        return list;
    }

    private static int num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        try {
            return e == null || e.isJsonNull() ? 0 : (int) Double.parseDouble(e.getAsString());
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** accounts, sessions and bindings as the web API stand-in saves them in its state folder */
    private synchronized JsonObject state() {
        File f = new File(stateDir, STATE_FILE);
        if (!f.isFile()) {
            return null;
        }
        long stamp = f.lastModified() ^ f.length();
        if (stamp != fileStamp) {
            try (Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                JsonElement e = JsonParser.parseReader(in);
                fileState = e.isJsonObject() ? e.getAsJsonObject() : null;
                fileStamp = stamp;
            } catch (Exception e) {
                System.err.println("[socket] cannot read " + f + ": " + e);
            }
        }
        return fileState;
    }

    /** For tests and main: a short description of where the devices come from */
    @Override
    public String toString() {
        return webApi != null ? "web API stand-in in this process" : "state folder " + stateDir;
    }
}
