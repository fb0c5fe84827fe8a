/*
 * Stand-in for the app's own web API server (not the maker's server): music. Alarm and sleep-aid tracks
 * (music/list, as JsonParser.parseMusic reads them), the sleep-aid albums (album/list and album/list2, as
 * MusicAlbumBean, AlbumListBean and JsonParser.parseAlbumInfo read them), the tracks of an album (local/update,
 * JsonParser.parseSleepMusic) and the album each user chose per sleep-aid device. Tracks and albums come from
 * music.json and albums.json; sizes and checksums from the track files.
 */
package standin.webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.webapi.WebApiServer.Answer;
import standin.webapi.WebApiServer.Request;

import static standin.webapi.WebApiServer.ERR_PARAM;
import static standin.webapi.WebApiServer.OPEN;
import static standin.webapi.WebApiServer.SIGNED_IN;
import static standin.webapi.WebApiServer.WRITES;
import static standin.webapi.WebApiServer.num;
import static standin.webapi.WebApiServer.obj;
import static standin.webapi.WebApiServer.str;

final class MusicApi {

    private final WebApiServer server;
    private final Store store;
    private final Content content;

    MusicApi(WebApiServer server, Store store, Content content) {
        this.server = server;
        this.store = store;
        this.content = content;
    }

    void register() {
        server.on("/pro/music/list", OPEN, this::musicList);
        server.on("/pro/music/album/list", OPEN, this::albumList);
        server.on("/pro/music/album/list2", OPEN, this::albumList);
        server.on("/pro/music/local/update", OPEN, this::albumTracks);
        server.on("/pro/music/album/selected/update", SIGNED_IN | WRITES, this::selectAlbum);
    }

    /** A track as the app reads it: seqid, name, filePath, size, crc32, duration, musicDescribe, isInit */
    private JsonObject track(Request r, JsonObject t) {
        String file = str(t, "file");
        long[] lc = content.lengthAndCrc(file);
        return obj("seqid", num(t, "seqid"),
                "name", str(t, "name"),
                "filePath", r.absolute(file),
                "size", lc[0],
                "crc32", (int) lc[1],
                "duration", num(t, "duration"),
                "musicDescribe", str(t, "musicDescribe"),
                "isInit", num(t, "isInit"));
    }

    private JsonArray tracks(Request r, String list) {
        JsonArray a = new JsonArray();
        for (JsonElement e : content.array("music.json", list)) {
            a.add(track(r, e.getAsJsonObject()));
        }
        return a;
    }

    private JsonObject findTrack(long seqid) {
        for (String list : new String[]{"sleep", "clock"}) {
            for (JsonElement e : content.array("music.json", list)) {
                if (num(e.getAsJsonObject(), "seqid") == seqid) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private Answer musicList(Request r) {
        return Answer.ok(obj("musicVersion", num(content.json("music.json"), "musicVersion"),
                "allMusicClock", tracks(r, "clock"),
                "allMusicSleep", tracks(r, "sleep")));
    }

    /** Tracks of an album, in the order of its musicIds */
    private JsonArray albumTracks(Request r, JsonObject album) {
        JsonArray a = new JsonArray();
        for (String id : str(album, "musicIds").split(",")) {
            if (id.trim().matches("\\d+")) {
                JsonObject t = findTrack(Long.parseLong(id.trim()));
                if (t != null) {
                    a.add(track(r, t));
                }
            }
        }
        return a;
    }

    private JsonObject findAlbum(String albumId) {
        for (JsonElement e : content.array("albums.json", "albums")) {
            if (str(e.getAsJsonObject(), "albumId").equals(albumId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Albums for a sleep-aid device type, items startNum..endNum; selectedAlbumStatus marks the album the user chose
     * for that device type
     */
    private Answer albumList(Request r) {
        String deviceType = r.has("deviceType") ? String.valueOf(r.intParam("deviceType", -1)) : "-1";
        String selected = r.user == null ? null : store.data(r.user.userId).selectedAlbums.get(deviceType);
        JsonArray all = new JsonArray();
        for (JsonElement e : content.array("albums.json", "albums")) {
            JsonObject a = e.getAsJsonObject();
            JsonElement types = a.get("deviceTypes");
            if (types != null && types.isJsonArray()) {
                boolean fits = false;
                for (JsonElement t : types.getAsJsonArray()) {
                    fits |= String.valueOf(t.getAsInt()).equals(deviceType);
                }
                if (!fits) {
                    continue;
                }
            }
            JsonObject o = r.absolute(a).getAsJsonObject();
            o.remove("deviceTypes");
            o.addProperty("albumId", str(a, "albumId"));
            o.addProperty("deviceType", Integer.parseInt(deviceType));
            o.addProperty("sceneId", r.intParam("sceneId", 100));
            o.addProperty("selectedAlbumStatus", str(a, "albumId").equals(selected) ? 1 : 0);
            o.add("localMusic", albumTracks(r, a));
            all.add(o);
        }
        int start = Math.max(0, r.intParam("startNum", 0));
        int end = Math.min(all.size() - 1, r.intParam("endNum", all.size() - 1));
        JsonArray page = new JsonArray();
        for (int i = start; i <= end; i++) {
            page.add(all.get(i));
        }
        return Answer.ok(obj("recordCount", all.size(), "recordList", page));
    }

    /** The tracks of an album (albumId), items startNum..endNum */
    private Answer albumTracks(Request r) {
        JsonObject album = findAlbum(r.param("albumId"));
        if (album == null) {
            return Answer.error(ERR_PARAM, "no such album");
        }
        JsonArray all = albumTracks(r, album);
        int start = Math.max(0, r.intParam("startNum", 0));
        int end = Math.min(all.size() - 1, r.intParam("endNum", all.size() - 1));
        JsonArray page = new JsonArray();
        for (int i = start; i <= end; i++) {
            page.add(all.get(i));
        }
        return Answer.ok(obj("recordCount", all.size(), "recordList", page));
    }

    private Answer selectAlbum(Request r) {
        String albumId = r.param("selectedAlbumId");
        if (findAlbum(albumId) == null) {
            return Answer.error(ERR_PARAM, "no such album");
        }
        String deviceType = r.has("deviceType") ? String.valueOf(r.intParam("deviceType", -1)) : "-1";
        store.data(r.user.userId).selectedAlbums.put(deviceType, albumId);
        return Answer.ok();
    }
}
