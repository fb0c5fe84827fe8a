/*
 * Stand-in for the app's socket server and the Wi-Fi devices behind it (not the maker's server or devices): a stored
 * record of a night as a monitoring device hands it to the server, and its upload to the web API stand-in. The record
 * has the form the app itself uploads and downloads (HistoryDwon_Data_bean: summary, detail, analysis with the field
 * names of common.bean.Summary, Detail and Analysis), one point a minute, and is sent to /pro/data/history/upload in
 * the session of the device's user, as the server behind the devices keeps their data on the user's account.
 */
package standin.socket;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

final class NightRecord {

    private NightRecord() {
    }

    /**
     * A record of minutes one-minute points from startTime (seconds), made up as the device would have measured them
     */
    static JsonObject make(int userId, String deviceId, int deviceType, int startTime, int minutes) {
        int n = Math.max(1, minutes);
        Vitals vitals = new Vitals(((long) deviceId.hashCode() << 32) ^ startTime);
        byte[] stages = vitals.stages(n);
        JsonArray heart = new JsonArray();
        JsonArray breath = new JsonArray();
        JsonArray status = new JsonArray();
        JsonArray statusValue = new JsonArray();
        JsonArray sleepState = new JsonArray();
        JsonArray curve = new JsonArray();
        JsonArray events = new JsonArray();
        StringBuilder intensity = new StringBuilder();
        StringBuilder density = new StringBuilder();
        int minH = 255, maxH = 0, sumH = 0, minB = 255, maxB = 0, sumB = 0;
        int moves = 0, turns = 0, wake = 0, light = 0, rem = 0, deep = 0, wakeTimes = 0;
        int onset = n, wakeUp = n;
        for (int m = 0; m < n; m++) {
            int[] p = vitals.next(stages[m]);
            heart.add(p[0]);
            breath.add(p[1]);
            status.add(p[2]);
            statusValue.add(p[3]);
            sleepState.add(stages[m]);
            curve.add(-stages[m] / 3f);
            minH = Math.min(minH, p[0]);
            maxH = Math.max(maxH, p[0]);
            sumH += p[0];
            minB = Math.min(minB, p[1]);
            maxB = Math.max(maxB, p[1]);
            sumB += p[1];
            short event = 0;
            if (p[2] == Vitals.BODY_MOVE) {
                moves++;
                event |= 1;
            } else if (p[2] == Vitals.TURN_OVER) {
                turns++;
                event |= 1;
            }
            if (stages[m] == Vitals.WAKE) {
                wake++;
            } else {
                if (onset == n) {
                    onset = m;
                    event |= 4;
                }
                wakeUp = m + 1;
                if (stages[m] == Vitals.LIGHT) {
                    light++;
                } else if (stages[m] == Vitals.REM) {
                    rem++;
                } else {
                    deep++;
                }
            }
            if (m > 0 && stages[m] == Vitals.WAKE && stages[m - 1] != Vitals.WAKE && onset < m) {
                wakeTimes++;
                event |= 8;
            }
            events.add(event);
            if (m > 0) {
                intensity.append(',');
                density.append(',');
            }
            intensity.append(p[3]);
            density.append(p[2] == Vitals.OK ? 0 : 1);
        }
        int asleep = light + rem + deep;
        int wakeInSleep = 0;
        for (int m = onset; m < Math.min(wakeUp, n); m++) {
            if (stages[m] == Vitals.WAKE) {
                wakeInSleep++;
            }
        }
        int score = 100 - wakeInSleep / 2 - wakeTimes * 2 - (onset > 30 ? 5 : 0)
                - (asleep < 360 ? (360 - asleep) / 12 : 0) - (deep * 100 < asleep * 15 ? 8 : 0);
        score = Math.max(30, Math.min(98, score));

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startTime * 1000L);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int week = c.get(Calendar.WEEK_OF_YEAR);
        int timezone = TimeZone.getDefault().getOffset(startTime * 1000L) / 1000;

        JsonObject summary = new JsonObject();
        summary.addProperty("deviceId", deviceId);
        summary.addProperty("memberId", userId);
        summary.addProperty("source", deviceType);
        summary.addProperty("arithmeticVer", "standin-1");
        summary.addProperty("recordCount", n);
        summary.addProperty("startTime", startTime);
        summary.addProperty("originStartTime", startTime);
        summary.addProperty("plat", "android");
        summary.addProperty("year", year);
        summary.addProperty("month", month);
        summary.addProperty("day", c.get(Calendar.DAY_OF_MONTH));
        summary.addProperty("week", week);
        summary.addProperty("weekYear", year * 100 + week);
        summary.addProperty("stopMode", 0);
        summary.addProperty("timeStep", 60);
        summary.addProperty("timezone", timezone);
        summary.addProperty("score", score);

        JsonObject detail = new JsonObject();
        detail.addProperty("memberId", userId);
        detail.addProperty("startTime", startTime);
        detail.add("breathRate", breath);
        detail.add("heartRate", heart);
        detail.add("status", status);
        detail.add("statusValue", statusValue);
        detail.add("sleepState", sleepState);
        detail.add("Sleep_Curve", curve);
        detail.add("Sleep_Event", events);
        detail.addProperty("year", year);
        detail.addProperty("week", week);
        detail.addProperty("weekYear", year * 100 + week);
        detail.addProperty("month", month);

        JsonObject analysis = new JsonObject();
        analysis.addProperty("memberId", userId);
        analysis.addProperty("analyVersion", "standin-1");
        analysis.addProperty("startTime", startTime);
        analysis.addProperty("duration", n);
        analysis.addProperty("asleepTime", onset);
        analysis.addProperty("scale", score);
        analysis.addProperty("wake", wakeInSleep);
        analysis.addProperty("wakeTimes", wakeTimes);
        analysis.addProperty("deepSleepDuration", deep);
        analysis.addProperty("lightSleepDuration", light);
        analysis.addProperty("remSleepDuration", rem);
        analysis.addProperty("bodyMoveCount", moves);
        analysis.addProperty("turningOverCount", turns);
        analysis.addProperty("outOfBedCount", 0);
        analysis.addProperty("outOfBedDuration", 0);
        analysis.addProperty("minHeartRate", minH);
        analysis.addProperty("maxHeartRate", maxH);
        analysis.addProperty("avgHeartRate", sumH / n);
        analysis.addProperty("minBreathRate", minB);
        analysis.addProperty("maxBreathRate", maxB);
        analysis.addProperty("avgBreathRate", sumB / n);
        analysis.addProperty("mdDeepSleepPerc", percent(deep, n));
        analysis.addProperty("mdRemSleepPerc", percent(rem, n));
        analysis.addProperty("mdLightSleepPerc", percent(light, n));
        analysis.addProperty("mdWakeSleepPerc", 100 - percent(deep, n) - percent(rem, n) - percent(light, n));
        analysis.addProperty("mdWakeUpTime", wakeUp);
        analysis.add("sleepState", sleepState);
        analysis.addProperty("advice", "");
        analysis.addProperty("year", year);
        analysis.addProperty("week", week);
        analysis.addProperty("weekYear", year * 100 + week);
        analysis.addProperty("month", month);
        analysis.addProperty("flaginvalid", 0);
        analysis.addProperty("bodyMoveLevel", moves * 60 / n > 6 ? 1 : moves * 60 / n < 2 ? -1 : 0);
        analysis.addProperty("motionIntensityArray", intensity.toString());
        analysis.addProperty("motionDensityArray", density.toString());
        analysis.addProperty("sleepEfficient", percent(asleep, n));
        analysis.add("sleepEventArray", events);
        analysis.add("sleepCurveArray", curve);

        JsonObject rec = new JsonObject();
        rec.add("summary", summary);
        rec.add("detail", detail);
        rec.add("analysis", analysis);
        return rec;
    }

    private static int percent(int part, int whole) {
        return whole == 0 ? 0 : Math.round(part * 100f / whole);
    }

    /**
     * Sends records to the web API (history/upload) in the session sid; returns whether the web API took them
     */
    static boolean upload(String baseUrl, String sid, JsonArray records) {
        if (baseUrl == null || sid == null || records.size() == 0) {
            return false;
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(baseUrl + "/pro/data/history/upload").openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            c.setRequestProperty("Cookie", "JSESSIONID=" + sid);
            byte[] body = ("historyList=" + URLEncoder.encode(records.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
            String answer = read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
            boolean ok = answer.replace(" ", "").contains("\"status\":0");
            if (!ok) {
                System.err.println("[socket] history upload refused: " + answer);
            }
            return ok;
        } catch (IOException e) {
            System.err.println("[socket] history upload failed: " + e);
            return false;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
