/*
 * Stand-in for the app's own web API server (not the maker's server): scenes, sleep-aid configs, alarms and the
 * timed settings of devices. Scene info (scene/info, scene/update, composite/info) is what SceneUtils reads:
 * {"scenes", "configs", "socketConfigs", "alarms"}, scenes and configs being the JSON the app sent. Alarms as
 * SceneUtils.parseAlarm and AddClockActivity read them; auto-start and sleep-remind times as JsonParser.parseAutoStart
 * and parseSleepRemind; night lights as JsonParser.parseNoxLightConfig; aroma timers as parseAromathrapyTimer.
 */
package standin.webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import standin.webapi.WebApiServer.Answer;
import standin.webapi.WebApiServer.Request;

import static standin.webapi.WebApiServer.ERR_NOT_FOUND;
import static standin.webapi.WebApiServer.ERR_PARAM;
import static standin.webapi.WebApiServer.OPEN;
import static standin.webapi.WebApiServer.SIGNED_IN;
import static standin.webapi.WebApiServer.WRITES;
import static standin.webapi.WebApiServer.num;
import static standin.webapi.WebApiServer.obj;
import static standin.webapi.WebApiServer.str;

final class SceneApi {

    /** Parameters kept as text even when they look like numbers */
    private static final String[] TEXT_PARAMS = {"deviceId", "musicFrom", "lightRGB"};

    private final WebApiServer server;
    private final Store store;
    private final Content content;

    SceneApi(WebApiServer server, Store store, Content content) {
        this.server = server;
        this.store = store;
        this.content = content;
    }

    void register() {
        server.on("/pro/config/scene/info", SIGNED_IN, this::sceneInfo);
        server.on("/pro/config/composite/info", SIGNED_IN, this::sceneInfo);
        server.on("/pro/config/scene/update", SIGNED_IN | WRITES, this::sceneUpdate);
        server.on("/pro/config/scene/alarm/add", SIGNED_IN | WRITES, this::alarmAdd);
        server.on("/pro/config/scene/alarm/update", SIGNED_IN | WRITES, this::alarmUpdate);
        server.on("/pro/config/scene/alarm/delete", SIGNED_IN | WRITES, this::alarmDelete);
        server.on("/pro/config/scene/socket/multi", SIGNED_IN | WRITES, this::socketMulti);
        server.on("/pro/config/scene/socket/name", SIGNED_IN | WRITES, this::socketName);
        server.on("/pro/config/device/info", SIGNED_IN, this::deviceConfig);
        server.on("/pro/config/autostart/update", SIGNED_IN | WRITES, this::autoStart);
        server.on("/pro/config/scene/milky/update", SIGNED_IN | WRITES, this::autoStart);
        server.on("/pro/config/sleepremind/update", SIGNED_IN | WRITES, this::sleepRemind);
        server.on("/pro/config/sleep/info", SIGNED_IN, this::sleepInfo);
        server.on("/pro/config/nightlight/info", SIGNED_IN, this::nightLight);
        server.on("/pro/config/nightlight/update", SIGNED_IN | WRITES, this::nightLightUpdate);
        server.on("/pro/config/aroma/timer/add", SIGNED_IN | WRITES, this::aromaAdd);
        server.on("/pro/config/aroma/timer/update", SIGNED_IN | WRITES, this::aromaUpdate);
        server.on("/pro/config/aroma/timer/delete", SIGNED_IN | WRITES, this::aromaDelete);
        server.on("/pro/config/aroma/timer/list", SIGNED_IN, this::aromaList);
        server.on("/pro/config/aroma/supplier", OPEN, this::aromaSupplier);
    }

    /** Copies request parameters into a JSON object (numbers as numbers), leaving out the names given */
    static void absorb(JsonObject o, Request r, String... skip) {
        outer:
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            for (String s : skip) {
                if (s.equals(e.getKey())) {
                    continue outer;
                }
            }
            if ("sid".equals(e.getKey())) {
                continue;
            }
            boolean text = false;
            for (String t : TEXT_PARAMS) {
                text |= t.equals(e.getKey());
            }
            o.add(e.getKey(), text ? new com.google.gson.JsonPrimitive(e.getValue()) : WebApiServer.paramValue(e.getValue()));
        }
    }

    /* ---------------- scenes and sleep-aid configs ---------------- */

    private JsonObject sceneData(Store.UserData d) {
        return obj("scenes", copies(d.scenes), "configs", copies(d.configs), "socketConfigs", copies(d.socketConfigs),
                "alarms", copies(d.alarms));
    }

    static JsonArray copies(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o.deepCopy());
        }
        return a;
    }

    private Answer sceneInfo(Request r) {
        return Answer.ok(sceneData(store.data(r.user.userId)));
    }

    /** A scene (parameter scene) replaces the user's scene of its sceneId; a config (parameter config) the config of its scene and device type */
    private Answer sceneUpdate(Request r) {
        Store.UserData d = store.data(r.user.userId);
        JsonElement scene = r.jsonParam("scene");
        JsonElement config = r.jsonParam("config");
        if ((scene == null || !scene.isJsonObject()) && (config == null || !config.isJsonObject())) {
            return Answer.error(ERR_PARAM, "scene or config missing");
        }
        if (scene != null && scene.isJsonObject()) {
            JsonObject s = scene.getAsJsonObject();
            s.addProperty("userId", r.user.userId);
            if (!s.has("devices") || !s.get("devices").isJsonArray()) {
                s.add("devices", new JsonArray());
            }
            String name = d.sceneNames.get((int) num(s, "sceneId"));
            if (name != null) {
                s.addProperty("nickname", name);
            }
            replace(d.scenes, s, "sceneId");
        }
        if (config != null && config.isJsonObject()) {
            JsonObject c = config.getAsJsonObject();
            c.addProperty("userId", r.user.userId);
            JsonObject old = find(d.configs, num(c, "sceneId"), num(c, "deviceType"));
            long seqid = num(c, "seqid");
            if (seqid == 0) {
                seqid = old != null && num(old, "seqid") != 0 ? num(old, "seqid") : store.seq();
            }
            c.addProperty("seqid", seqid);
            if (old != null) {
                d.configs.set(d.configs.indexOf(old), c);
            } else {
                d.configs.add(c);
            }
        }
        return Answer.ok(sceneData(d));
    }

    private static JsonObject find(List<JsonObject> configs, long sceneId, long deviceType) {
        for (JsonObject o : configs) {
            if (num(o, "sceneId") == sceneId && num(o, "deviceType") == deviceType) {
                return o;
            }
        }
        return null;
    }

    private static void replace(List<JsonObject> list, JsonObject item, String key) {
        for (int i = 0; i < list.size(); i++) {
            if (num(list.get(i), key) == num(item, key)) {
                list.set(i, item);
                return;
            }
        }
        list.add(item);
    }

    /** Socket choices per scene (parameter configs: [{sceneId, deviceId, deviceType, operation}]): they replace those of their scenes */
    private Answer socketMulti(Request r) {
        JsonElement configs = r.jsonParam("configs");
        if (configs == null || !configs.isJsonArray()) {
            return Answer.error(ERR_PARAM, "configs missing");
        }
        Store.UserData d = store.data(r.user.userId);
        java.util.Set<Long> scenes = new java.util.HashSet<>();
        for (JsonElement e : configs.getAsJsonArray()) {
            scenes.add(num(e.getAsJsonObject(), "sceneId"));
        }
        Iterator<JsonObject> it = d.socketConfigs.iterator();
        while (it.hasNext()) {
            if (scenes.contains(num(it.next(), "sceneId"))) {
                it.remove();
            }
        }
        String now = Store.now();
        for (JsonElement e : configs.getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            d.socketConfigs.add(obj("seqid", store.seq(), "userId", r.user.userId, "sceneId", num(c, "sceneId"), "sceneSubId", 0,
                    "deviceId", str(c, "deviceId"), "deviceType", num(c, "deviceType"), "operation", num(c, "operation"),
                    "createDate", now, "updateDate", now));
        }
        return Answer.ok();
    }

    private Answer socketName(Request r) {
        if (!r.has("sceneId")) {
            return Answer.error(ERR_PARAM, "sceneId missing");
        }
        Store.UserData d = store.data(r.user.userId);
        int sceneId = r.intParam("sceneId", 0);
        d.sceneNames.put(sceneId, r.param("nickname"));
        for (JsonObject s : d.scenes) {
            if (num(s, "sceneId") == sceneId) {
                s.addProperty("nickname", r.param("nickname"));
            }
        }
        return Answer.ok();
    }

    /* ---------------- alarms ---------------- */

    private Answer alarmAdd(Request r) {
        Store.UserData d = store.data(r.user.userId);
        long now = System.currentTimeMillis();
        JsonObject a = obj("seqid", store.seq(), "userId", r.user.userId, "sceneId", 100, "flag", 1);
        absorbAlarm(a, r);
        a.addProperty("createDate", Store.format(new Date(now)));
        stamp(a, now);
        d.alarms.add(a);
        return Answer.ok(a.deepCopy());
    }

    private void absorbAlarm(JsonObject a, Request r) {
        absorb(a, r, "seqid", "hour", "minute");
        if (r.has("hour")) {
            a.addProperty("startHour", r.intParam("hour", 0));
        }
        if (r.has("minute")) {
            a.addProperty("startMinute", r.intParam("minute", 0));
        }
    }

    private static void stamp(JsonObject a, long now) {
        a.addProperty("updateDate", Store.format(new Date(now)));
        a.addProperty("updateTime", now / 1000);
        a.addProperty("updateTimestamp", now / 1000);
    }

    private JsonObject alarm(Store.UserData d, long seqid) {
        for (JsonObject a : d.alarms) {
            if (num(a, "seqid") == seqid) {
                return a;
            }
        }
        return null;
    }

    private Answer alarmUpdate(Request r) {
        JsonObject a = alarm(store.data(r.user.userId), r.longParam("seqid", 0));
        if (a == null) {
            return Answer.error(ERR_NOT_FOUND, "no such alarm");
        }
        absorbAlarm(a, r);
        long now = System.currentTimeMillis();
        stamp(a, now);
        return Answer.ok(obj("seqid", num(a, "seqid"), "updateTimestamp", now / 1000));
    }

    private Answer alarmDelete(Request r) {
        Store.UserData d = store.data(r.user.userId);
        JsonObject a = alarm(d, r.longParam("seqid", 0));
        if (a == null) {
            return Answer.error(ERR_NOT_FOUND, "no such alarm");
        }
        d.alarms.remove(a);
        return Answer.ok();
    }

    /* ---------------- auto-start and sleep remind ---------------- */

    /** Monitoring time of a device (autostart/update, and scene/milky/update with its end time) */
    private Answer autoStart(Request r) {
        if (!r.has("deviceType")) {
            return Answer.error(ERR_PARAM, "deviceType missing");
        }
        Store.UserData d = store.data(r.user.userId);
        String key = r.intParam("deviceType", 0) + ":" + r.param("deviceId");
        JsonObject c = d.autoStarts.get(key);
        if (c == null) {
            c = obj("seqid", store.seq(), "sceneId", 100, "endHour", 0, "endMinute", 0);
            d.autoStarts.put(key, c);
        }
        absorb(c, r);
        c.addProperty("userId", r.user.userId);
        c.addProperty("updateDate", Store.now());
        if (r.path.endsWith("/autostart/update")) {
            d.lastTiming = key;
        }
        return Answer.ok();
    }

    private Answer deviceConfig(Request r) {
        JsonObject c = store.data(r.user.userId).autoStarts.get(r.intParam("deviceType", 0) + ":" + r.param("deviceId"));
        JsonObject data = new JsonObject();
        if (c != null) {
            data.add("config", c.deepCopy());
        }
        return Answer.ok(data);
    }

    private Answer sleepRemind(Request r) {
        Store.UserData d = store.data(r.user.userId);
        JsonObject c = obj("flag", r.intParam("flag", 0), "weekday", r.intParam("weekday", 0), "hour", r.intParam("hour", 0),
                "minute", r.intParam("minute", 0), "updateDate", Store.now());
        d.remind = c;
        return Answer.ok();
    }

    /** The sleep remind and the last monitoring time set (timing) */
    private Answer sleepInfo(Request r) {
        Store.UserData d = store.data(r.user.userId);
        JsonObject data = new JsonObject();
        if (d.remind != null) {
            data.add("remind", d.remind.deepCopy());
        }
        JsonObject timing = d.lastTiming == null ? null : d.autoStarts.get(d.lastTiming);
        if (timing != null) {
            data.add("timing", timing.deepCopy());
        }
        return Answer.ok(data);
    }

    /* ---------------- night light ---------------- */

    private Answer nightLight(Request r) {
        JsonObject l = store.data(r.user.userId).nightLights.get(r.param("deviceId"));
        if (l == null) {
            return Answer.error(ERR_NOT_FOUND, "no night light settings for this device");
        }
        return Answer.ok(obj("nightLight", l.deepCopy()));
    }

    private Answer nightLightUpdate(Request r) {
        String deviceId = r.param("deviceId");
        if (deviceId.length() == 0) {
            return Answer.error(ERR_PARAM, "deviceId missing");
        }
        Store.UserData d = store.data(r.user.userId);
        JsonObject l = d.nightLights.get(deviceId);
        if (l == null) {
            l = obj("seqId", store.seq());
            d.nightLights.put(deviceId, l);
        }
        absorb(l, r, "seqId");
        return Answer.ok();
    }

    /* ---------------- aroma timers ---------------- */

    private Answer aromaAdd(Request r) {
        JsonObject t = obj("seqId", store.seq(), "userId", r.user.userId);
        absorb(t, r, "seqId");
        store.data(r.user.userId).aromaTimers.add(t);
        return Answer.ok(obj("seqId", num(t, "seqId")));
    }

    private JsonObject aromaTimer(Store.UserData d, long seqId) {
        for (JsonObject t : d.aromaTimers) {
            if (num(t, "seqId") == seqId) {
                return t;
            }
        }
        return null;
    }

    private Answer aromaUpdate(Request r) {
        JsonObject t = aromaTimer(store.data(r.user.userId), r.longParam("seqId", 0));
        if (t == null) {
            return Answer.error(ERR_NOT_FOUND, "no such timer");
        }
        absorb(t, r, "seqId");
        return Answer.ok();
    }

    private Answer aromaDelete(Request r) {
        Store.UserData d = store.data(r.user.userId);
        JsonObject t = aromaTimer(d, r.longParam("seqId", 0));
        if (t == null) {
            return Answer.error(ERR_NOT_FOUND, "no such timer");
        }
        d.aromaTimers.remove(t);
        return Answer.ok();
    }

    private Answer aromaList(Request r) {
        String deviceId = r.param("deviceId");
        JsonArray list = new JsonArray();
        for (JsonObject t : store.data(r.user.userId).aromaTimers) {
            if (deviceId.length() == 0 || deviceId.equals(str(t, "deviceId"))) {
                list.add(t.deepCopy());
            }
        }
        return Answer.ok(list);
    }

    /** Aroma offers (type 1) and the refill reminder (type 2) of aroma.json */
    private Answer aromaSupplier(Request r) {
        JsonElement items = content.json("aroma.json").get(r.param("type").length() == 0 ? "1" : r.param("type"));
        return Answer.ok(r.absolute(items != null && items.isJsonArray() ? items : new JsonArray()));
    }
}
