/*
 * Stand-in for the app's own web API server (not the maker's server): devices. Binding and unbinding, the list of
 * bound devices (as JsonParser.parseDeviceInfo reads it), binding info of a device, names and Wi-Fi names, device
 * settings (setting/info/v2 as ResultNox2Gesture / SleepUtil.parseSetInfos read them), device and app versions
 * (JsonParser.parseVersionInfo, CheckUpdateUtil) from versions.json, and the categories of devices one can add.
 */
package standin.webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import standin.webapi.WebApiServer.Answer;
import standin.webapi.WebApiServer.Request;

import static standin.webapi.WebApiServer.ERR_DEVICE_NOT_BOUND;
import static standin.webapi.WebApiServer.ERR_PARAM;
import static standin.webapi.WebApiServer.OPEN;
import static standin.webapi.WebApiServer.SIGNED_IN;
import static standin.webapi.WebApiServer.WRITES;
import static standin.webapi.WebApiServer.num;
import static standin.webapi.WebApiServer.obj;
import static standin.webapi.WebApiServer.str;

final class DeviceApi {

    private final WebApiServer server;
    private final Store store;
    private final Content content;

    DeviceApi(WebApiServer server, Store store, Content content) {
        this.server = server;
        this.store = store;
        this.content = content;
    }

    void register() {
        server.on("/pro/account/device/list", SIGNED_IN, this::list);
        server.on("/pro/account/device/info", SIGNED_IN, this::list);
        server.on("/pro/account/device/select/list", OPEN, this::selectList);
        server.on("/pro/account/device/bind", SIGNED_IN | WRITES, this::bind);
        server.on("/pro/account/device/unbind", SIGNED_IN | WRITES, this::unbind);
        server.on("/pro/account/device/bind/info", SIGNED_IN, this::bindInfo);
        server.on("/pro/account/device/update", SIGNED_IN | WRITES, this::update);
        server.on("/pro/account/device/wifiname/edit", SIGNED_IN | WRITES, this::wifiName);
        server.on("/pro/account/device/config/before/bind", SIGNED_IN | WRITES, this::beforeBind);
        server.on("/pro/account/device/config/fail/after/bind", SIGNED_IN | WRITES, this::failAfterBind);
        server.on("/pro/device/version/newest", OPEN, this::newestVersion);
        server.on("/pro/device/version/upload", SIGNED_IN | WRITES, this::uploadVersion);
        server.on("/pro/other/version/check", OPEN, this::checkApp);
        server.on("/pro/config/device/setting/info/v2", SIGNED_IN, this::settings);
        server.on("/pro/config/device/setting/update", SIGNED_IN | WRITES, this::updateSetting);
    }

    /* ---------------- bound devices ---------------- */

    private JsonArray devicesJson(Store.Account a) {
        JsonArray list = new JsonArray();
        for (Store.Binding b : store.bindingsOf(a.userId)) {
            JsonObject o = obj("deviceId", b.deviceId,
                    "deviceType", b.deviceType,
                    "deviceName", b.deviceName,
                    "nickName", b.nickName,
                    "deviceChannel", "",
                    "deviceSupportType", 0,
                    "material", 0,
                    "createTime", b.createTime,
                    "leftRight", b.leftRight,
                    "wifiName", b.wifiName,
                    "deviceVersion", b.deviceVersion,
                    "macAddr", b.macAddr,
                    "ext", "");
            if (b.deviceType == 12) {
                o.add("musicAlbums", new JsonArray());
            }
            list.add(o);
        }
        return list;
    }

    private Answer list(Request r) {
        return Answer.ok(devicesJson(r.user));
    }

    private Answer selectList(Request r) {
        return Answer.ok(obj("deviceCategory", r.absolute(content.array("device_categories.json", "deviceCategory"))));
    }

    private Answer bind(Request r) {
        if (!r.has("deviceType")) {
            return Answer.error(ERR_PARAM, "deviceType missing");
        }
        int type = r.intParam("deviceType", 0);
        String deviceId = r.param("deviceId");
        Store.Binding b = store.binding(r.user.userId, deviceId, type);
        if (b == null) {
            b = new Store.Binding();
            b.userId = r.user.userId;
            b.deviceId = deviceId;
            b.deviceType = type;
            b.createTime = Store.now();
            store.bindings.add(b);
        }
        if (r.params.containsKey("deviceName")) {
            b.deviceName = r.param("deviceName");
        }
        if (r.params.containsKey("nickName")) {
            b.nickName = r.param("nickName");
        }
        if (r.params.containsKey("deviceVersion")) {
            b.deviceVersion = r.param("deviceVersion");
        }
        if (r.params.containsKey("macAddr")) {
            b.macAddr = r.param("macAddr");
        }
        b.leftRight = r.intParam("leftRight", b.leftRight);
        Store.UserData d = store.data(r.user.userId);
        removeMatching(d.pendingBinds, deviceId, type);
        setUpDefaults(r.user.userId, d, deviceId, type);
        JsonArray types = new JsonArray();
        types.add(type);
        return Answer.ok(obj("deviceVersions", versions(r, content, types),
                "timerTasks", new JsonArray(),
                "musicAlbum2", new JsonArray()));
    }

    /** What the server sets up for a newly bound device: its settings and night light (device_defaults.json) */
    private void setUpDefaults(int userId, Store.UserData d, String deviceId, int type) {
        JsonElement def = content.json("device_defaults.json").get(String.valueOf(type));
        if (def == null || !def.isJsonObject()) {
            return;
        }
        JsonObject defaults = def.getAsJsonObject();
        JsonElement settings = defaults.get("settings");
        if (settings != null && settings.isJsonArray() && settingsOf(d, deviceId, type).isEmpty()) {
            for (JsonElement e : settings.getAsJsonArray()) {
                JsonObject item = e.getAsJsonObject().deepCopy();
                item.addProperty("seqid", store.seq());
                item.addProperty("userId", userId);
                item.addProperty("deviceId", deviceId);
                item.addProperty("deviceType", type);
                d.settings.add(item);
            }
        }
        JsonElement light = defaults.get("nightLight");
        if (light != null && light.isJsonObject() && !d.nightLights.containsKey(deviceId)) {
            JsonObject l = light.getAsJsonObject().deepCopy();
            l.addProperty("seqId", store.seq());
            l.addProperty("deviceId", deviceId);
            l.addProperty("deviceType", type);
            d.nightLights.put(deviceId, l);
        }
    }

    private Answer unbind(Request r) {
        String deviceId = r.param("deviceId");
        int type = r.has("deviceType") ? r.intParam("deviceType", 0) : Integer.MIN_VALUE;
        Store.Binding b = store.binding(r.user.userId, deviceId, type);
        if (b == null) {
            return Answer.error(ERR_DEVICE_NOT_BOUND, "device not bound");
        }
        store.bindings.remove(b);
        forget(store.data(r.user.userId), b.deviceId, b.deviceType);
        return Answer.ok();
    }

    /** Removes what the user kept for an unbound device: settings, timers, alarms, configs, its place in scenes */
    private static void forget(Store.UserData d, String deviceId, int type) {
        removeMatching(d.settings, deviceId, type);
        removeMatching(d.aromaTimers, deviceId, type);
        removeMatching(d.alarms, deviceId, type);
        removeMatching(d.configs, deviceId, type);
        removeMatching(d.socketConfigs, deviceId, type);
        d.nightLights.remove(deviceId);
        d.autoStarts.remove(type + ":" + deviceId);
        for (JsonObject scene : d.scenes) {
            JsonElement devices = scene.get("devices");
            if (devices != null && devices.isJsonArray()) {
                Iterator<JsonElement> it = devices.getAsJsonArray().iterator();
                while (it.hasNext()) {
                    JsonElement e = it.next();
                    if (e.isJsonObject() && deviceId.equals(str(e.getAsJsonObject(), "deviceId"))
                            && num(e.getAsJsonObject(), "deviceType") == type) {
                        it.remove();
                    }
                }
            }
            if (num(scene, "monitorDeviceType") == type && scene.has("monitorDeviceType")) {
                scene.addProperty("monitorDeviceType", -1);
            }
        }
    }

    static void removeMatching(List<JsonObject> list, String deviceId, int type) {
        Iterator<JsonObject> it = list.iterator();
        while (it.hasNext()) {
            JsonObject o = it.next();
            if (deviceId.equals(str(o, "deviceId")) && (type == Integer.MIN_VALUE || !o.has("deviceType") || num(o, "deviceType") == type)) {
                it.remove();
            }
        }
    }

    private Answer bindInfo(Request r) {
        String deviceId = r.param("deviceId");
        JsonArray bindInfo = new JsonArray();
        Store.Binding first = null;
        for (Store.Binding b : store.bindings) {
            if (b.deviceId.equals(deviceId) && deviceId.length() > 0) {
                if (first == null) {
                    first = b;
                }
                bindInfo.add(obj("userId", b.userId, "deviceId", b.deviceId, "deviceType", b.deviceType, "leftRight", b.leftRight));
            }
        }
        JsonObject data = obj("bindInfo", bindInfo);
        if (first != null) {
            data.add("deviceInfo", obj("deviceId", first.deviceId, "deviceType", first.deviceType, "deviceName", first.deviceName));
            JsonObject v = version(r, content, first.deviceType);
            if (v != null) {
                data.add("deviceVersion", v);
            }
        }
        return Answer.ok(data);
    }

    private Answer update(Request r) {
        String deviceId = r.param("deviceId");
        Store.Binding b = store.binding(r.user.userId, deviceId, r.has("deviceType") ? r.intParam("deviceType", 0) : Integer.MIN_VALUE);
        if (b == null) {
            return Answer.error(ERR_DEVICE_NOT_BOUND, "device not bound");
        }
        if (r.params.containsKey("nickName")) {
            b.nickName = r.param("nickName");
        }
        if (r.params.containsKey("deviceName")) {
            b.deviceName = r.param("deviceName");
        }
        return Answer.ok();
    }

    private Answer wifiName(Request r) {
        Store.Binding b = store.binding(r.user.userId, r.param("deviceId"),
                r.has("deviceType") ? r.intParam("deviceType", 0) : Integer.MIN_VALUE);
        if (b == null) {
            return Answer.error(ERR_DEVICE_NOT_BOUND, "device not bound");
        }
        b.wifiName = r.param("wifiName");
        return Answer.ok();
    }

    private Answer beforeBind(Request r) {
        Store.UserData d = store.data(r.user.userId);
        removeMatching(d.pendingBinds, r.param("deviceId"), r.intParam("deviceType", 0));
        d.pendingBinds.add(obj("deviceId", r.param("deviceId"), "deviceType", r.intParam("deviceType", 0),
                "leftRight", r.intParam("leftRight", 0), "time", Store.now()));
        return Answer.ok();
    }

    private Answer failAfterBind(Request r) {
        removeMatching(store.data(r.user.userId).pendingBinds, r.param("deviceId"), r.intParam("deviceType", 0));
        return Answer.ok();
    }

    /* ---------------- versions ---------------- */

    /** The newest firmware of a device type (versions.json), null if the server has none */
    static JsonObject version(Request r, Content content, int type) {
        for (JsonElement e : content.array("versions.json", "devices")) {
            JsonObject v = e.getAsJsonObject();
            if (num(v, "devType") == type) {
                JsonObject o = r.absolute(v).getAsJsonObject();
                String url = str(v, "url");
                long[] lc = content.lengthAndCrc(url);
                if (!v.has("fileLen")) {
                    o.addProperty("fileLen", lc[0]);
                }
                if (!v.has("crcBin")) {
                    o.addProperty("crcBin", lc[1]);
                }
                return o;
            }
        }
        return null;
    }

    static JsonArray versions(Request r, Content content, JsonArray types) {
        JsonArray list = new JsonArray();
        java.util.Set<Long> seen = new java.util.HashSet<>();
        for (JsonElement t : types) {
            if (seen.add(t.getAsLong())) {
                JsonObject v = version(r, content, t.getAsInt());
                if (v != null) {
                    list.add(v);
                }
            }
        }
        return list;
    }

    private Answer newestVersion(Request r) {
        JsonObject v = version(r, content, r.intParam("deviceType", 0));
        JsonObject data = new JsonObject();
        if (v != null) {
            data.add("deviceVersion", v);
        }
        return Answer.ok(data);
    }

    private Answer uploadVersion(Request r) {
        Store.Binding b = store.binding(r.user.userId, r.param("deviceId"),
                r.has("deviceType") ? r.intParam("deviceType", 0) : Integer.MIN_VALUE);
        if (b == null) {
            return Answer.error(ERR_DEVICE_NOT_BOUND, "device not bound");
        }
        b.deviceVersion = r.param("deviceVersion");
        return Answer.ok(devicesJson(r.user));
    }

    /** The newest app and whether the sender's version (appVer) must (2) or may (1) be upgraded, plus all firmware */
    private Answer checkApp(Request r) {
        JsonObject app = content.json("versions.json").getAsJsonObject("app");
        JsonObject data = new JsonObject();
        int upgrade = 0;
        if (app != null) {
            long appVer = r.longParam("appVer", 0);
            long newest = num(app, "appVerCode");
            String url = str(app, "url");
            data.add("newestApp", obj("appVerCode", newest, "appVerName", str(app, "appVerName"), "descr", str(app, "descr"),
                    "url", r.absolute(url), "fileLen", app.has("fileLen") ? num(app, "fileLen") : content.lengthAndCrc(url)[0]));
            if (appVer < newest) {
                upgrade = appVer < num(app, "forcedVerCode") ? 2 : 1;
            }
        }
        data.addProperty("upgradeType", upgrade);
        JsonArray all = new JsonArray();
        for (JsonElement e : content.array("versions.json", "devices")) {
            JsonObject v = version(r, content, (int) num(e.getAsJsonObject(), "devType"));
            if (v != null) {
                all.add(v);
            }
        }
        data.add("deviceVersions", all);
        return Answer.ok(data);
    }

    /* ---------------- device settings ---------------- */

    private static List<JsonObject> settingsOf(Store.UserData d, String deviceId, int type) {
        List<JsonObject> list = new java.util.ArrayList<>();
        for (JsonObject o : d.settings) {
            if (deviceId.equals(str(o, "deviceId")) && (type == Integer.MIN_VALUE || num(o, "deviceType") == type)) {
                list.add(o);
            }
        }
        return list;
    }

    /** The device's settings by item; the colour items (color1..color5) together in "color" */
    private Answer settings(Request r) {
        Store.UserData d = store.data(r.user.userId);
        JsonObject data = new JsonObject();
        JsonArray colors = new JsonArray();
        for (JsonObject o : settingsOf(d, r.param("deviceId"), r.has("deviceType") ? r.intParam("deviceType", 0) : Integer.MIN_VALUE)) {
            String item = str(o, "settingItem");
            if (item.startsWith("color")) {
                colors.add(o.deepCopy());
            } else {
                data.add(item, o.deepCopy());
            }
        }
        if (colors.size() > 0) {
            data.add("color", colors);
        }
        return Answer.ok(data);
    }

    private Answer updateSetting(Request r) {
        Store.UserData d = store.data(r.user.userId);
        String deviceId = r.param("deviceId");
        int type = r.intParam("deviceType", 0);
        String item = r.param("settingItem");
        long seqid = r.longParam("seqid", 0);
        JsonObject target = null;
        for (JsonObject o : d.settings) {
            if (seqid != 0 && num(o, "seqid") == seqid) {
                target = o;
                break;
            }
        }
        if (target == null) {
            for (JsonObject o : settingsOf(d, deviceId, type)) {
                if (item.equals(str(o, "settingItem"))) {
                    target = o;
                    break;
                }
            }
        }
        if (target == null) {
            if (item.length() == 0 || deviceId.length() == 0) {
                return Answer.error(ERR_PARAM, "settingItem or deviceId missing");
            }
            target = obj("seqid", store.seq(), "userId", r.user.userId, "deviceId", deviceId, "deviceType", type, "settingItem", item);
            d.settings.add(target);
        }
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if ("settingValue".equals(e.getKey())) {
                target.addProperty("settingValue", e.getValue());
            }
        }
        return Answer.ok();
    }
}
