/*
 * Stand-in for the app's own web API server (not the maker's server): sleep data. Records uploaded by the app
 * (history/upload: historyList, [{summary, detail, analysis}] as ClientAnalyzeData sends them) are kept per user by
 * the summary's start time, counted and downloaded by time range (history/count; history/download pages as
 * HistoryDwon reads them), the last summary (summary/last), remarks (remark/upload, remark/download as
 * Gson_downRemarks reads them), shares, the advice comments (advice.json), a friend's report overview
 * (friend/flow/config) and the report H5 pages (/report/daily|week|month/index.html) computed from the records.
 * A friend's data is readable by the user's friends (users who follow each other) only.
 */
package standin.webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

import standin.webapi.WebApiServer.Answer;
import standin.webapi.WebApiServer.Request;

import static standin.webapi.WebApiServer.ERR_NOT_FRIEND;
import static standin.webapi.WebApiServer.ERR_NOT_SIGNED_IN;
import static standin.webapi.WebApiServer.ERR_PARAM;
import static standin.webapi.WebApiServer.OPEN;
import static standin.webapi.WebApiServer.SIGNED_IN;
import static standin.webapi.WebApiServer.WRITES;
import static standin.webapi.WebApiServer.num;
import static standin.webapi.WebApiServer.obj;

final class SleepDataApi {

    private static final int HISTORY_PAGE = 10;
    private static final int REMARK_PAGE = 20;
    private static final int DAY = 24 * 3600;

    private final WebApiServer server;
    private final Store store;
    private final Content content;

    SleepDataApi(WebApiServer server, Store store, Content content) {
        this.server = server;
        this.store = store;
        this.content = content;
    }

    void register() {
        server.on("/pro/data/history/upload", SIGNED_IN | WRITES, this::upload);
        server.on("/pro/data/history/count", SIGNED_IN, this::count);
        server.on("/pro/data/history/download", SIGNED_IN, this::download);
        server.on("/pro/data/summary/last", SIGNED_IN, this::lastSummary);
        server.on("/pro/data/advice/comment", OPEN, this::adviceComment);
        server.on("/pro/data/remark/upload", SIGNED_IN | WRITES, this::uploadRemarks);
        server.on("/pro/data/remark/download", SIGNED_IN, this::downloadRemarks);
        server.on("/pro/data/share", SIGNED_IN | WRITES, this::share);
        server.on("/pro/friend/flow/config", SIGNED_IN, this::flowConfig);
        server.onPrefix("/report/", OPEN, this::reportPage);
    }

    /** The user whose data is asked for (parameter name): the user himself or a friend; null if not allowed */
    private Store.Account subject(Request r, String name) {
        long id = r.longParam(name, r.user.userId);
        if (id == r.user.userId) {
            return r.user;
        }
        return store.areFriends(r.user.userId, (int) id) ? store.accounts.get((int) id) : null;
    }

    /* ---------------- records ---------------- */

    private Answer upload(Request r) {
        JsonElement list = r.jsonParam("historyList");
        if (list == null || !list.isJsonArray()) {
            return Answer.error(ERR_PARAM, "historyList missing");
        }
        TreeMap<Integer, JsonObject> history = store.data(r.user.userId).history;
        int n = 0;
        for (JsonElement e : list.getAsJsonArray()) {
            if (!e.isJsonObject() || !e.getAsJsonObject().has("summary") || !e.getAsJsonObject().get("summary").isJsonObject()) {
                continue;
            }
            JsonObject rec = e.getAsJsonObject();
            JsonObject summary = rec.getAsJsonObject("summary");
            summary.addProperty("memberId", r.user.userId);
            if (num(summary, "originStartTime") == 0) {
                summary.addProperty("originStartTime", num(summary, "startTime"));
            }
            history.put((int) num(summary, "startTime"), rec);
            n++;
        }
        if (n == 0) {
            return Answer.error(ERR_PARAM, "no record with a summary");
        }
        return Answer.ok();
    }

    private List<JsonObject> range(TreeMap<Integer, JsonObject> map, Request r) {
        int start = (int) r.longParam("startTime", 0);
        int end = (int) r.longParam("endTime", Integer.MAX_VALUE);
        List<JsonObject> list = new ArrayList<>();
        if (end >= start) {
            list.addAll(map.subMap(start, true, end, true).values());
        }
        if (r.intParam("order", 1) == 0) {
            java.util.Collections.reverse(list);
        }
        return list;
    }

    private Answer count(Request r) {
        Store.Account a = subject(r, "userId");
        if (a == null) {
            return Answer.error(ERR_NOT_FRIEND, "not your friend");
        }
        return Answer.ok(obj("count", range(store.data(a.userId).history, r).size()));
    }

    /** Records of a time range, page by page (page from 1; order 1 oldest first, 0 newest first) */
    private Answer download(Request r) {
        Store.Account a = subject(r, "userId");
        if (a == null) {
            return Answer.error(ERR_NOT_FRIEND, "not your friend");
        }
        return Answer.ok(page(range(store.data(a.userId).history, r), r.intParam("page", 1), HISTORY_PAGE));
    }

    private static JsonObject page(List<JsonObject> all, int page, int size) {
        int pages = (all.size() + size - 1) / size;
        page = Math.max(1, page);
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            list.add(all.get(i).deepCopy());
        }
        return obj("recordCount", all.size(), "totalPages", pages, "targetPage", page, "recordList", list);
    }

    private Answer lastSummary(Request r) {
        TreeMap<Integer, JsonObject> history = store.data(r.user.userId).history;
        if (history.isEmpty()) {
            return Answer.ok();
        }
        return Answer.ok(history.lastEntry().getValue().getAsJsonObject("summary").deepCopy());
    }

    private Answer adviceComment(Request r) {
        JsonObject data = new JsonObject();
        for (Map.Entry<String, JsonElement> e : content.json("advice.json").entrySet()) {
            if (!e.getKey().startsWith("_")) {
                data.add(e.getKey(), e.getValue());
            }
        }
        return Answer.ok(data);
    }

    /* ---------------- remarks ---------------- */

    private Answer uploadRemarks(Request r) {
        JsonElement list = r.jsonParam("remarkList");
        if (list == null || !list.isJsonArray()) {
            return Answer.error(ERR_PARAM, "remarkList missing");
        }
        TreeMap<Integer, JsonObject> remarks = store.data(r.user.userId).remarks;
        for (JsonElement e : list.getAsJsonArray()) {
            if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject();
                o.addProperty("memberId", r.user.userId);
                o.addProperty("state", 0);
                remarks.put((int) num(o, "startTime"), o);
            }
        }
        return Answer.ok();
    }

    private Answer downloadRemarks(Request r) {
        Store.Account a = subject(r, "memberId");
        if (a == null) {
            return Answer.error(ERR_NOT_FRIEND, "not your friend");
        }
        return Answer.ok(page(range(store.data(a.userId).remarks, r), r.intParam("page", 1), REMARK_PAGE));
    }

    private Answer share(Request r) {
        JsonObject s = obj("time", Store.now());
        SceneApi.absorb(s, r);
        store.data(r.user.userId).shares.add(s);
        return Answer.ok();
    }

    /* ---------------- reports ---------------- */

    /** Summaries of the day (latest record), the week and the month before it */
    private static List<JsonObject> summaries(TreeMap<Integer, JsonObject> history, int days) {
        List<JsonObject> list = new ArrayList<>();
        if (history.isEmpty()) {
            return list;
        }
        int last = history.lastKey();
        for (JsonObject rec : history.subMap(last - days * DAY, false, last, true).values()) {
            list.add(rec.getAsJsonObject("summary").deepCopy());
        }
        return list;
    }

    /** What reports a friend has: [{type 1, data: last summary}, {type 2, data: week}, {type 3, data: month}] */
    private Answer flowConfig(Request r) {
        Store.Account a = subject(r, "userId");
        if (a == null) {
            return Answer.error(ERR_NOT_FRIEND, "not your friend");
        }
        TreeMap<Integer, JsonObject> history = store.data(a.userId).history;
        JsonElement day = history.isEmpty() ? JsonNull.INSTANCE : history.lastEntry().getValue().getAsJsonObject("summary").deepCopy();
        JsonArray data = new JsonArray();
        data.add(obj("type", 1, "data", day));
        data.add(obj("type", 2, "data", WebApiServer.arr(summaries(history, 7))));
        data.add(obj("type", 3, "data", WebApiServer.arr(summaries(history, 30))));
        return Answer.ok(data);
    }

    /** /report/daily|week|month/index.html?userId=..&sid=..: the records of that span as a page */
    private Answer reportPage(Request r) {
        if (r.user == null) {
            return Answer.error(ERR_NOT_SIGNED_IN, "not signed in");
        }
        String kind = r.path.substring("/report/".length());
        int days = kind.startsWith("daily") ? 1 : kind.startsWith("week") ? 7 : kind.startsWith("month") ? 30 : -1;
        if (days < 0) {
            return Answer.notFound(r.path);
        }
        Store.Account a = subject(r, "userId");
        if (a == null) {
            return Answer.error(ERR_NOT_FRIEND, "not your friend");
        }
        List<JsonObject> list = summaries(store.data(a.userId).history, days);
        String title = days == 1 ? "Daily report" : days == 7 ? "Weekly report" : "Monthly report";
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
                .append("<title>").append(title).append("</title></head>\n<body>\n<h1>").append(title).append("</h1>\n");
        String name = a.nickname.length() > 0 ? a.nickname : (a.mobile.length() > 0 ? a.mobile : a.email);
        sb.append("<p class=\"user\">").append(escape(name)).append("</p>\n");
        if (list.isEmpty()) {
            sb.append("<p class=\"empty\">No sleep records yet.</p>\n");
        } else {
            sb.append("<table>\n<tr><th>Start</th><th>Duration (min)</th><th>Score</th></tr>\n");
            for (JsonObject s : list) {
                long minutes = num(s, "recordCount") * Math.max(1, num(s, "timeStep")) / 60;
                sb.append("<tr><td>").append(date(s)).append("</td><td>").append(minutes).append("</td><td>")
                        .append(num(s, "score")).append("</td></tr>\n");
            }
            sb.append("</table>\n");
        }
        // hands the shown report (the latest listed) to the app's bridge, as a report page does
        sb.append("<script>if (window.sleepace) sleepace.shareLink(\"")
                .append(list.isEmpty() ? 0 : num(list.get(list.size() - 1), "startTime")).append("\", ")
                .append(!list.isEmpty()).append(", \"1\");</script>\n");
        sb.append("</body></html>\n");
        return Answer.html(sb.toString());
    }

    /** Start of a record in its own time zone (the summary's timezone, in seconds) */
    private static String date(JsonObject summary) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        long offset = num(summary, "timezone");
        if (Math.abs(offset) < 100) {
            offset *= 3600;
        }
        f.setTimeZone(new SimpleTimeZone((int) offset * 1000, "record"));
        return f.format(new Date(num(summary, "startTime") * 1000L));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
