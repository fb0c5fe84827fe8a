/*
 * Drives the signed-in app under Robolectric against a local WebApiServer, then checks the music
 * features through taps on list rows, the static fields of HomeFragment2, the visible texts and
 * direct requests to that server. setUp starts the server, registers the account, points the app's
 * host at it and fixes every shadow sound's length. It also clears the static player album and
 * track-list cache left by earlier tests, then launches and signs in. chooseAlbum and
 * editPhoneAlarm are the shared steps that reach the player and the phone alarm editor. Tests
 * share state only through statics, which is why setUp resets them before each launch.
 */
package com.renledex.xiangshui.jobs.music;

import android.content.Intent;
import android.widget.ListView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.scenes.HomeFragment2;
import com.renledex.xiangshui.scenes.activitys.ClockListActivity;
import com.renledex.xiangshui.scenes.activitys.PhoneEditClockActivity;
import com.renledex.xiangshui.scenes.activitys.SelectMusic2Activity;
import com.renledex.xiangshui.scenes.activitys.SleepTheme2Activity;
import com.renledex.xiangshui.scenes.bean.MusicAlbumBean;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import standin.webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Music on the phone: the sleep-aid albums from the server on the home tab, choosing an album (kept on the server)
 * and playing it with MusicPlayer, downloading a track that is not on the phone with DownloadMusicService, and the
 * track list of SelectMusic2Activity (opened by the alarm editor, the only screen that starts it): the track chosen
 * is kept on the server and shown again
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * Limit passed to every runUntil wait in this class.
     */
    private static final long TIMEOUT = 30000;

    /**
     * Replaced by a new server on the same port in the test that rewrites the album data.
     */
    private WebApiServer server;
    private AppRun run;
    /**
     * Reassigned after the relaunch in that same test, so later lookups use the new activity.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The port is read back with getPort() afterwards, so the account, the app's host and the
        // restarted server all use the port the server reports.
        server = new WebApiServer(0);
        server.start();
        // Set before run.launch() so it is in place when the app starts; tearDown clears it so it
        // does not leak into other test classes.
        System.setProperty("robolectric.bindRealServices", "true");
        // The account must exist before setUp signs in with the same credentials.
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        AppRun.pointHostAt(server.getPort());
        // every sound the player is given lasts a minute
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // The second argument of MediaInfo is the preparation delay, so with 0 preparing
                // completes at once and a tapped track can start without extra run time.
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        // a fresh start of the app: no album in the player from an earlier test
        if (HomeFragment2.mCentralManager != null) {
            // mCentralManager is static and outlives each test in the same JVM; it is still null
            // on the first run, before HomeFragment2 has set it.
            HomeFragment2.mCentralManager.setCurSleepAidAlbumMusic(null);
        }
        // the track lists are cached per device type for the app's life: this run's come from this server
        SelectMusic2Activity.cachesList.clear();
        // The app run's output goes to a stream whose write drops every byte.
        run = new AppRun(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        }));
        run.launch();
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        main = run.runUntil(MainActivity.class, TIMEOUT);
        // Gives the home tab time to fill mRecordListBeanList before a test searches it.
        run.runFor(1500);
    }

    @After
    public void tearDown() {
        // GlobalInfo keeps this flag statically, so it is reset before the next test's launch.
        GlobalInfo.setPhoneAlarmValid(false);
        run.close();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    /** Taps an album of the home tab's album list by its name (row 0 is the list's header) */
    private Music chooseAlbum(String name) {
        // Row 0 is the header, so the album at list index i sits at row i + 1; if "Summer Night"
        // is at index 1, the loop stops at row 2. The name must be in the list.
        int row = 1;
        while (!name.equals(HomeFragment2.mRecordListBeanList.get(row - 1).getAlbumName())) {
            row++;
        }
        ListView albums = (ListView) main.findViewById(R.id.sleep_theme_lv);
        // Taps with no child view; only the position matters here.
        albums.performItemClick(null, row, 0);
        run.runFor(2000);
        // The album the player holds after the tap, or null if the tap set none.
        return HomeFragment2.mCentralManager.getCurSleepAidAlbumMusic();
    }

    /**
     * Asks the server directly for the album list with the fixed deviceType and sceneId shown, and
     * returns the albumId of the first record whose selectedAlbumStatus is 1, or null when none is
     * selected.
     */
    private static String selectedAlbumOnServer() throws Exception {
        HashMap<String, Object> args = new HashMap<>();
        args.put("deviceType", -1);
        args.put("sceneId", 100);
        JSONArray list = new JSONObject(NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_SCENE_MUSIC_ALBUM,
                args)).getJSONObject("data").getJSONArray("recordList");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("selectedAlbumStatus") == 1) {
                return list.getJSONObject(i).getString("albumId");
            }
        }
        return null;
    }

    @Test
    public void albumChosenOnTheHomeTabPlaysAndIsKeptOnTheServer() throws Exception {
        // Holds only because setUp cleared the player's album.
        assertEquals(null, HomeFragment2.mCentralManager.getCurSleepAidAlbumMusic());
        Music first = chooseAlbum("Ocean Waves");
        assertEquals("Ocean Waves", first.albumName);
        // A second choice must replace the first in the player, not add to it.
        Music second = chooseAlbum("Summer Night");
        assertEquals("Summer Night", second.albumName);
        assertEquals("Crickets", second.sleepMusicList.get(0).name);
        assertTrue(HomeFragment2.mCentralManager.musicIsPlaying(null));
        // The server must report the last chosen album as the selected one.
        assertEquals("999999999", selectedAlbumOnServer());
        ListView tracks = (ListView) main.findViewById(R.id.listView_music);
        assertTrue(AppRun.texts(tracks).contains("Crickets"));
    }

    @Test
    public void trackNotOnThePhoneIsDownloaded() throws Exception {
        Music campfire = chooseAlbum("Campfire");
        assertEquals("Campfire", campfire.albumName);
        SleepMusic fire = campfire.sleepMusicList.get(0);
        // The track starts out not on the phone, so the tap below must go through the download
        // path.
        assertFalse(fire.isLoaded());
        ListView tracks = (ListView) main.findViewById(R.id.listView_music);
        tracks.performItemClick(null, 1, 0);
        run.runFor(500);
        // on mobile data the app asks first; the user goes on with the download
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(ask.getWindow().getDecorView()).contains(main.getString(R.string.download_music_no_wifi)));
        run.tap(ask.findViewById(R.id.bt_left));
        // Leaves run time for the download to finish before the check.
        run.runFor(4000);
        assertTrue(SleepMusic.isLoaded(34));
    }

    @Test
    public void albumWithNoTrackOnThePhoneTappedOnTheThemesPageStaysThereAndPlaysNothing() throws Exception {
        // the server's content with one more album, one with no track on it; the app started again against it
        File data = Files.createTempDirectory("standin-data").toFile();
        // deleteOnExit removes files in reverse order of registration, so the links and
        // albums.json registered later go before this directory and its delete can succeed;
        // deleting a link leaves its target in place.
        data.deleteOnExit();
        File original = new File(WebApiServer.DEFAULT_DATA_DIR).getAbsoluteFile();
        for (File f : original.listFiles()) {
            if (!f.getName().equals("albums.json")) {
                Files.createSymbolicLink(new File(data, f.getName()).toPath(), f.toPath());
                new File(data, f.getName()).deleteOnExit();
            }
        }
        JSONObject albums = new JSONObject(new String(Files.readAllBytes(new File(original, "albums.json").toPath()),
                StandardCharsets.UTF_8));
        albums.getJSONArray("albums").put(new JSONObject().put("albumId", 210000009).put("albumName", "Quiet Room")
                .put("channelId", 10900).put("seq", 5).put("playMode", 0).put("type", 1).put("lang", "en")
                .put("defaultAlbumStatus", 0).put("musicIds", ""));
        Files.write(new File(data, "albums.json").toPath(), albums.toString().getBytes(StandardCharsets.UTF_8));
        new File(data, "albums.json").deleteOnExit();
        // The same port is kept so the app's host, already pointed at it, reaches the new server.
        int port = server.getPort();
        run.close();
        server.stop();
        server = new WebApiServer(port, data, null);
        server.start();
        AppRun.registerAccount(port, StartRun.ACCOUNT, StartRun.PASSWORD);
        // No country choice or sign-in this time: the relaunch is expected to reach MainActivity
        // directly.
        run.launch();
        main = run.runUntil(MainActivity.class, TIMEOUT);
        run.runFor(1500);

        main.startActivity(new Intent(main, SleepTheme2Activity.class));
        SleepTheme2Activity themes = run.runUntil(SleepTheme2Activity.class, TIMEOUT);
        ListView list = (ListView) themes.findViewById(R.id.sleep_theme_lv);
        int row = -1;
        // Polls up to 50 times with 200 of run time between checks until the new album appears;
        // items that are not album records, like the header, are skipped.
        for (int i = 0; i < 50 && row < 0; i++) {
            run.runFor(200);
            for (int k = 0; k < list.getAdapter().getCount(); k++) {
                Object item = list.getAdapter().getItem(k);
                if (item instanceof MusicAlbumBean.DataBean.RecordListBean
                        && "Quiet Room".equals(((MusicAlbumBean.DataBean.RecordListBean) item).getAlbumName())) {
                    row = k;
                }
            }
        }
        // A row above 0 shows the album was found and is not the header position.
        assertTrue(row > 0);
        list.performItemClick(null, row, 0);
        run.runFor(2000);
        // no track to play: the page stays, the home tab is not opened, nothing plays
        assertTrue(run.top() == themes && !themes.isFinishing());
        assertFalse(HomeFragment2.mCentralManager.musicIsPlaying(null));
    }

    /**
     * Waits for the alarm list, taps its first row and returns the editor; the caller must already
     * be on the way to ClockListActivity.
     */
    private PhoneEditClockActivity editPhoneAlarm() {
        ListView alarms = (ListView) run.runUntil(ClockListActivity.class, TIMEOUT).findViewById(R.id.clock_list_lv);
        run.runFor(1000);
        // Unlike the album taps, this passes the first child view along with position 0.
        alarms.performItemClick(alarms.getChildAt(0), 0, 0);
        PhoneEditClockActivity edit = run.runUntil(PhoneEditClockActivity.class, TIMEOUT);
        run.runFor(500);
        return edit;
    }

    @Test
    public void alarmTrackChosenInTheTrackListIsSavedAndShownAgain() throws Exception {
        run.tap(main.findViewById(R.id.tv_clock_tips));
        PhoneEditClockActivity edit = editPhoneAlarm();
        assertTrue(AppRun.texts(edit.getWindow().getDecorView()).contains("Birds"));
        run.tap(edit.findViewById(R.id.phone_edit_clock_music));
        SelectMusic2Activity select = run.runUntil(SelectMusic2Activity.class, TIMEOUT);
        ListView tracks = (ListView) select.findViewById(R.id.select_music_lv_list);
        // Polls up to 50 times, 200 apart, until the list has rows.
        for (int i = 0; i < 50 && tracks.getCount() == 0; i++) {
            run.runFor(200);
        }
        // the tracks on the phone (a header, Morning, Birds), then those to download (a header, Bells)
        assertEquals(5, tracks.getCount());
        // Position 1 is the first row under the header, Morning in the order above.
        tracks.performItemClick(null, 1, 0);
        run.runFor(1000);
        // The header's left button leaves the track list and returns to the editor.
        run.tap(select.findViewById(R.id.header_tv_left));
        run.runUntil(PhoneEditClockActivity.class, TIMEOUT);
        assertTrue(AppRun.texts(edit.getWindow().getDecorView()).contains("Morning"));

        // Saves the alarm; a dialog that may follow is closed with its cancel button when present.
        run.tap(edit.findViewById(R.id.tv_right_text));
        run.runFor(2000);
        android.app.Dialog tips = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (tips != null && tips.isShowing() && tips.findViewById(R.id.btn_cancel) != null) {
            run.tap(tips.findViewById(R.id.btn_cancel));
        }
        JSONArray alarms = new JSONObject(NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null))
                .getJSONObject("data").getJSONArray("alarms");
        // The first alarm on the server must now carry musicSeqid 1 after Morning was chosen.
        assertEquals(1, alarms.getJSONObject(0).getInt("musicSeqid"));
        // After saving, the app is expected back on the alarm list, which editPhoneAlarm waits
        // for.
        PhoneEditClockActivity again = editPhoneAlarm();
        assertTrue(AppRun.texts(again.getWindow().getDecorView()).contains("Morning"));
    }
}
