/*
 * Stand-in for the app's own web API server (not the maker's server): the plain content a real server holds, read
 * from the data directory. JSON lists (albums, tracks, versions, region codes, ads, banners, texts, descriptions,
 * advice comments, device categories and defaults, aroma offers) and the files they name: files/ is served at /file/,
 * h5/ at /h5/. A file is read again when it changes, so a test may point the server at its own data directory.
 */
package standin.webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

final class Content {

    private final File dir;
    private final Map<String, Object[]> cache = new HashMap<>();

    Content(File dir) {
        this.dir = dir;
    }

    /** A JSON data file (name relative to the data directory), an empty object if it is missing */
    synchronized JsonObject json(String name) {
        File f = new File(dir, name);
        Object[] c = cache.get(name);
        if (c != null && (Long) c[0] == f.lastModified()) {
            return (JsonObject) c[1];
        }
        JsonObject o = new JsonObject();
        if (f.isFile()) {
            try {
                JsonElement e = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                if (e.isJsonObject()) {
                    o = e.getAsJsonObject();
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[webapi] cannot read " + f + ": " + e);
            }
        }
        cache.put(name, new Object[]{f.lastModified(), o});
        return o;
    }

    JsonArray array(String name, String key) {
        JsonElement e = json(name).get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** A served file: an address path /file/... or /h5/... mapped into files/ or h5/, null if outside or missing */
    File served(String path) {
        String rel;
        if (path.startsWith("/file/")) {
            rel = "files/" + path.substring("/file/".length());
        } else if (path.startsWith("/h5/")) {
            rel = "h5/" + path.substring("/h5/".length());
        } else {
            return null;
        }
        if (rel.contains("..")) {
            return null;
        }
        File f = new File(dir, rel);
        if (f.isDirectory()) {
            f = new File(f, "index.html");
        }
        return f.isFile() ? f : null;
    }

    /** Length and CRC32 of a served file ({0, 0} if missing) */
    synchronized long[] lengthAndCrc(String path) {
        File f = served(path);
        if (f == null) {
            return new long[]{0, 0};
        }
        String key = "crc:" + f.getPath();
        Object[] c = cache.get(key);
        if (c != null && (Long) c[0] == f.lastModified()) {
            return (long[]) c[1];
        }
        long[] v = new long[]{0, 0};
        try {
            byte[] b = Files.readAllBytes(f.toPath());
            CRC32 crc = new CRC32();
            crc.update(b);
            v = new long[]{b.length, crc.getValue()};
        } catch (IOException e) {
            System.err.println("[webapi] cannot read " + f + ": " + e);
        }
        cache.put(key, new Object[]{f.lastModified(), v});
        return v;
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".html") || n.endsWith(".htm")) {
            return "text/html; charset=UTF-8";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (n.endsWith(".json")) {
            return "application/json; charset=UTF-8";
        } else if (n.endsWith(".txt")) {
            return "text/plain; charset=UTF-8";
        } else if (n.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }
}
