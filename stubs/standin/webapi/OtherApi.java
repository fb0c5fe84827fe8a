/*
 * Stand-in for the app's own web API server (not the maker's server): the rest. Feedback, statistics and trace logs
 * and wake-up times are accepted and kept; ads (other/ad: {channelAds}), banners, the texts of the app
 * (other/text/info: {version, copyinfo}), the description links (other/description: {version, descriptions}) come
 * from the data directory, as do the files (/file/...) and H5 pages (/h5/...) they name.
 */
package standin.webapi;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import standin.webapi.WebApiServer.Answer;
import standin.webapi.WebApiServer.Request;

import static standin.webapi.WebApiServer.ERR_PARAM;
import static standin.webapi.WebApiServer.OPEN;
import static standin.webapi.WebApiServer.SIGNED_IN;
import static standin.webapi.WebApiServer.WRITES;
import static standin.webapi.WebApiServer.obj;

final class OtherApi {

    private final WebApiServer server;
    private final Store store;
    private final Content content;

    OtherApi(WebApiServer server, Store store, Content content) {
        this.server = server;
        this.store = store;
        this.content = content;
    }

    void register() {
        server.on("/pro/other/feedback", OPEN | WRITES, this::feedback);
        server.on("/pro/other/statistics/log", OPEN | WRITES, this::statisticsLog);
        server.on("/log-service/z1/log-op.do", OPEN | WRITES, this::traceLog);
        server.on("/pro/other/wakeupTime/add", SIGNED_IN | WRITES, this::wakeup);
        server.on("/pro/other/text/info", OPEN, this::texts);
        server.on("/pro/other/description", OPEN, this::descriptions);
        server.on("/pro/other/ad", OPEN, this::ads);
        server.on("/pro/other/banner", OPEN, this::banners);
        server.onPrefix("/file/", OPEN, this::file);
        server.onPrefix("/h5/", OPEN, this::file);
    }

    /** Keeps a request's parameters, with the time and the signed-in user if any */
    private static JsonObject entry(Request r) {
        JsonObject o = obj("time", Store.now(), "userId", r.user == null ? null : r.user.userId);
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!"sid".equals(e.getKey())) {
                o.addProperty(e.getKey(), e.getValue());
            }
        }
        return o;
    }

    private Answer feedback(Request r) {
        if (!r.has("message")) {
            return Answer.error(ERR_PARAM, "message missing");
        }
        store.feedback.add(entry(r));
        return Answer.ok();
    }

    private Answer statisticsLog(Request r) {
        if (!r.has("log")) {
            return Answer.error(ERR_PARAM, "log missing");
        }
        store.statisticsLogs.add(entry(r));
        return Answer.ok();
    }

    private Answer traceLog(Request r) {
        if (!r.has("op")) {
            return Answer.error(ERR_PARAM, "op missing");
        }
        store.traceLogs.add(entry(r));
        return Answer.ok();
    }

    private Answer wakeup(Request r) {
        store.data(r.user.userId).wakeups.add(entry(r));
        return Answer.ok();
    }

    /** A data file as the answer's data (without its "_" notes), content paths made full addresses */
    private Answer dataFile(Request r, String name) {
        return Answer.ok(r.absolute(content.json(name)));
    }

    private Answer texts(Request r) {
        return dataFile(r, "texts.json");
    }

    private Answer descriptions(Request r) {
        return dataFile(r, "descriptions.json");
    }

    private Answer ads(Request r) {
        return dataFile(r, "ads.json");
    }

    private Answer banners(Request r) {
        return dataFile(r, "banners.json");
    }

    /** Files and H5 pages of the data directory */
    private Answer file(Request r) throws IOException {
        File f = content.served(r.path);
        if (f == null) {
            return Answer.notFound(r.path);
        }
        return Answer.bytes(Files.readAllBytes(f.toPath()), Content.contentType(f.getName()));
    }
}
