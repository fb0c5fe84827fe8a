/*
 * Runs the report screens end to end under Robolectric: each test starts a local WebApiServer,
 * points the app at it, registers and signs in, then stores synthetic nights through
 * ClientAnalyzeData so the local database and the server both hold them. Tests open
 * FriendReportActivity for the signed-in user, find the shown page with currentPage, act through
 * AppRun taps and dialogView, and check shown text, database rows or what the server serves. The
 * helpers at the end build touch gestures, read calendar cells by reflection and force layout and
 * drawing so graph code runs. setUp and tearDown bracket each test, creating and releasing the
 * server, the system property and the AppRun in reverse order.
 */
package com.renledex.xiangshui.jobs.reports;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.renledex.xiangshui.common.activitys.ShareActivity;
import com.renledex.xiangshui.common.activitys.SynDataActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.views.calendar.Cell;
import com.renledex.xiangshui.common.views.calendar.PopCalendarView;
import com.renledex.xiangshui.reports.activitys.EditGraphViewOrderActivity;
import com.renledex.xiangshui.reports.view.draglist.DragSortListView;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.RemarkUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.renledex.xiangshui.common.bean.RemarkBean;
import com.renledex.xiangshui.common.db.RemarkBeanDao;
import com.renledex.xiangshui.reports.activitys.RemarkActivity;
import com.renledex.xiangshui.reports.fragments.MonthReportFragment;
import com.renledex.xiangshui.reports.fragments.ReportFragment;
import com.renledex.xiangshui.reports.fragments.NoReportFragment;
import com.renledex.xiangshui.reports.fragments.WeekReportFragment;
import com.renledex.xiangshui.reports.view.graphview.LineGraphView;
import org.robolectric.shadows.ShadowDialog;
import static org.robolectric.Shadows.shadowOf;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.devicemanager.ClientAnalyzeData;
import com.renledex.xiangshui.reports.activitys.FriendReportActivity;
import com.renledex.xiangshui.reports.activitys.ScoreDetailActivity;
import com.renledex.xiangshui.reports.fragments.DayNightReportFragment;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.TimeUtill;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The report jobs from the app's start: nights stored as ClientAnalyzeData stores them after an analysis (through the
 * algorithm stand-in) and uploaded to the web API stand-in, then the day, week and month reports opened
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Upper bound for each runUntil wait, and for the wall-clock polling loop of the remark sync
     * test, where it is read as milliseconds.
     */
    private static final long TIMEOUT = 30000;
    /**
     * 420 one-minute records per night; with the summary's time step of 60 a stored night spans
     * seven hours, so a night from 23:00 ends at 06:00.
     */
    private static final int NIGHT_MINUTES = 7 * 60;

    private WebApiServer server;
    private AppRun run;
    private MainActivity main;

    /**
     * The server must be running before pointHostAt and registerAccount, since both take its port.
     */
    @Before
    public void setUp() throws Exception {
        server = new WebApiServer(0);
        server.start();
        // Set before launch and cleared in tearDown so it does not carry over into other tests.
        System.setProperty("robolectric.bindRealServices", "true");
        AppRun.pointHostAt(server.getPort());
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        // Output goes to System.out so the run.note lines of each test show up.
        run = new AppRun(System.out);
        run.launch();
        // The country is chosen before signing in; runUntil waits until LoginActivity is on top.
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        main = run.runUntil(MainActivity.class, TIMEOUT);
    }

    @After
    public void tearDown() {
        // Released in the reverse order of setUp.
        run.close();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    /** A night recorded by a RestOn from 23:00, daysAgo days back: a sleeper settling, sleeping, turning, waking */
    static int storeNight(int daysAgo, int seed) {
        // Epoch seconds; the int keeps the same unit that Summary and Detail take as start times.
        int now = (int) (System.currentTimeMillis() / 1000);
        // Whole days since the epoch, minus daysAgo, back to a UTC midnight, then one hour
        // earlier. With today's day number 20000 and daysAgo 1: 19999 * 86400 - 3600 = 1727910000,
        // 23:00 on the day before yesterday's midnight.
        int start = (now / 86400 - daysAgo) * 86400 - 3600;
        int n = NIGHT_MINUTES;
        int[] breath = new int[n];
        int[] heart = new int[n];
        int[] status = new int[n];
        int[] value = new int[n];
        for (int i = 0; i < n; i++) {
            // A sine wave with a 90-minute period; seed * 17 shifts it so nights differ. For i 0
            // and seed 1: sin(17 * 2π / 90) ≈ 0.927.
            double phase = Math.sin((i + seed * 17) * 2 * Math.PI / 90.0);
            // Ranges over 12 to 16; with the phase 0.927 above, 14 + round(1.854) = 16.
            breath[i] = 14 + (int) Math.round(2 * phase);
            // Ranges over 54 + seed to 66 + seed; with the phase 0.927 and seed 1, 60 +
            // round(5.56) + 1 = 67.
            heart[i] = 60 + (int) Math.round(6 * phase) + seed;
            // The first 20 minutes are all movement, then one minute in every 97 where i % 97
            // equals seed: for seed 1, minutes 98, 195, 292 and 389.
            if (i < 20 || (i % 97) == seed) {
                status[i] = 4; // body movement
                value[i] = 2;
            }
        }
        // seed must keep 200 + seed inside 0..419 or the arrays overflow; seed 1 puts the pause at
        // minute 201.
        status[200 + seed] = 2; // a breath pause
        value[200 + seed] = 12;
        Detail detail = new Detail();
        detail.setBreathRate(breath);
        detail.setHeartRate(heart);
        detail.setStatus(status);
        detail.setStatusValue(value);
        detail.setStartTime(start);
        detail.setMemberId(GlobalInfo.user.getUserId());
        // The summary describes the same span as the detail: same start, n records each 60 seconds
        // long.
        Summary summary = new Summary();
        summary.setSource(1);
        summary.setMemberId(GlobalInfo.user.getUserId());
        summary.setDeviceId("RestOn-0001");
        summary.setStartTime(start);
        summary.setTimezone(TimeUtill.getTimeZone());
        summary.setRecordCount(n);
        summary.setTimeStep(60);
        summary.setStopMode(0);
        // Analyses the night and saves it; the tests rely on it storing a Summary row locally and
        // uploading the night, since they read SummaryDao and the server's pages right after.
        new ClientAnalyzeData().analyzeDataAndSave2Server(start, TimeUtill.getTimeZone(),
                (byte) GlobalInfo.user.gender, (byte) 30, detail, summary);
        // The start time is the key the tests use to find the night again: remark lookups,
        // calendar cells, shared report ids.
        return start;
    }

    /**
     * Opens the report screen for the signed-in user by handing GlobalInfo.user as the shown user,
     * then waits until it is on top.
     */
    private FriendReportActivity openOwnReports() {
        Intent intent = new Intent(main, FriendReportActivity.class);
        intent.putExtra(FriendReportActivity.EXTRA_USER, GlobalInfo.user);
        main.startActivity(intent);
        return run.runUntil(FriendReportActivity.class, TIMEOUT);
    }

    @Test
    public void dayReportShowsTheScoreOfTheLastNightAndItsDetail() {
        // Two nights, three days back and one day back; only the later start is kept.
        storeNight(3, 1);
        int last = storeNight(1, 2);
        // The test expects the list oldest first, so the later night is the last element.
        List<Summary> stored = new SummaryDao().getAllSummary(GlobalInfo.user.getUserId(), false);
        assertEquals(2, stored.size());
        FriendReportActivity reports = openOwnReports();
        // Gives the fragments time to load before the visible page is read.
        run.runFor(2000);
        Fragment f = currentPage(reports);
        // Logs the page's texts so a failing assertion can be read against what was shown.
        run.note("page: " + AppRun.texts(f.getView()));
        assertTrue(f instanceof DayNightReportFragment);
        Summary lastSummary = stored.get(stored.size() - 1);
        assertEquals(last, lastSummary.getStartTime());
        assertEquals(String.valueOf(lastSummary.getScore()),
                ((TextView) f.getView().findViewById(R.id.tv_score)).getText().toString());
        // the whole night's curve (DetailServer's points on the graph classes) draws
        LineGraphView graph = ((DayNightReportFragment) f).main_graph;
        // The graph must exist and be attached to the layout before drawing.
        assertTrue(graph != null && graph.getParent() != null);
        // Forces layout and drawing; an exception from the graph code fails the test.
        draw(f.getView());
        // The score bar leads to ScoreDetailActivity, which must show the same score.
        run.tap(f.getView().findViewById(R.id.sb_score));
        ScoreDetailActivity detail = run.runUntil(ScoreDetailActivity.class, TIMEOUT);
        assertEquals(String.valueOf(lastSummary.getScore()),
                ((TextView) detail.findViewById(R.id.tv_score)).getText().toString());
    }

    /** The remark page of the night shown first, through its score detail */
    private RemarkActivity openOwnRemark() {
        // The same path a user takes: reports, score detail, then the self-comment button.
        FriendReportActivity reports = openOwnReports();
        run.runFor(2000);
        run.tap(currentPage(reports).getView().findViewById(R.id.sb_score));
        ScoreDetailActivity detail = run.runUntil(ScoreDetailActivity.class, TIMEOUT);
        run.tap(detail.findViewById(R.id.btn_score_self_comm));
        return run.runUntil(RemarkActivity.class, TIMEOUT);
    }

    @Test
    public void remarkOnANightIsSavedAndUploaded() {
        // Its start time is how the RemarkBean is looked up afterwards.
        int night = storeNight(1, 2);
        RemarkActivity remark = openOwnRemark();
        // nothing changed: saving does nothing
        run.tap(remark.findViewById(R.id.header_tv_right));
        run.runFor(500);
        // Saving an unchanged remark leaves RemarkActivity on top.
        assertEquals(remark, run.top());
        run.type((EditText) remark.findViewById(R.id.et_remark_feel), "coffee late");
        ListView causes = (ListView) remark.findViewById(R.id.lv_remark);
        // One cause in the first row and one in the second, so the saved system remark holds two
        // comma-separated entries.
        run.tap(causes.getChildAt(0).findViewById(R.id.tv_item_remark_txt1));
        run.tap(causes.getChildAt(1).findViewById(R.id.tv_item_remark_txt2));
        run.tap(remark.findViewById(R.id.header_tv_right));
        // A save with changes returns to the score detail.
        run.runUntil(ScoreDetailActivity.class, TIMEOUT);
        RemarkBean saved = new RemarkBeanDao().queryByStartTime(night);
        assertEquals("coffee late", saved.getRemark());
        assertEquals(2, saved.getSystemRemark().split(",").length);
        // uploaded: marked 0 once the server answered status 0
        assertEquals(1, new RemarkBeanDao().queryByState((byte) 0).size());
    }

    @Test
    public void remarkWithAPercentSignIsShownAgain() {
        // The remark text holds a percent sign, which must come back unchanged after a save and a
        // reopen.
        storeNight(1, 2);
        RemarkActivity remark = openOwnRemark();
        run.type((EditText) remark.findViewById(R.id.et_remark_feel), "50% less coffee");
        run.tap(remark.findViewById(R.id.header_tv_right));
        ScoreDetailActivity detail = run.runUntil(ScoreDetailActivity.class, TIMEOUT);
        run.tap(detail.findViewById(R.id.btn_score_self_comm));
        // Reopened through the same button of the score detail, so the field is filled from what
        // was saved.
        remark = run.runUntil(RemarkActivity.class, TIMEOUT);
        run.runFor(1000);
        assertEquals("50% less coffee", ((EditText) remark.findViewById(R.id.et_remark_feel)).getText().toString());
    }

    @Test
    public void weekAndMonthReportsAreChosenFromTheTitle() {
        // nights of a week already ended: its risk factors are listed (those of the current week are cleared)
        storeNight(9, 1);
        // Both nights are eight or nine days back, so they fall in an earlier week.
        storeNight(8, 2);
        FriendReportActivity reports = openOwnReports();
        run.runFor(1000);
        // The title opens a dialog of report kinds; dialogView finds the week entry among the
        // shown dialogs.
        run.tap(reports.findViewById(R.id.tv_title));
        run.tap(dialogView(R.id.tv_week_report));
        run.runFor(2000);
        Fragment week = currentPage(reports);
        run.note("week: " + AppRun.texts(week.getView()));
        assertTrue(week instanceof WeekReportFragment);
        draw(week.getView());
        // each risk factor shows an icon: the local one when the advice names no icon address
        ListView factors = (ListView) week.getView().findViewById(R.id.list_comm_factor);
        // At least one risk factor must be listed.
        assertTrue(factors.getAdapter().getCount() > 0);
        for (int i = 0; i < factors.getAdapter().getCount(); i++) {
            // Passing null builds a fresh row from the adapter, whether or not the ListView has
            // laid it out.
            View row = factors.getAdapter().getView(i, null, factors);
            // The icon is expected to be the row's first child.
            android.widget.ImageView icon = (android.widget.ImageView) ((android.view.ViewGroup) row).getChildAt(0);
            assertTrue(icon.getVisibility() == View.VISIBLE && icon.getDrawable() != null);
        }
        run.note("factors: " + factors.getAdapter().getCount());
        // The same dialog then switches to the month report.
        run.tap(reports.findViewById(R.id.tv_title));
        run.tap(dialogView(R.id.tv_month_report));
        run.runFor(2000);
        Fragment month = currentPage(reports);
        run.note("month: " + AppRun.texts(month.getView()));
        assertTrue(month instanceof MonthReportFragment);
        draw(month.getView());
    }

    @Test
    public void withoutNightsTheReportSaysSo() {
        // No night is stored, so the report screen must show NoReportFragment.
        FriendReportActivity reports = openOwnReports();
        run.runFor(1000);
        Fragment f = currentPage(reports);
        run.note("no data: " + AppRun.texts(f.getView()));
        assertTrue(f instanceof NoReportFragment);
    }

    @Test
    public void reportTabShowsTheUploadedNightAndSharesIt() throws Exception {
        int night = storeNight(1, 2);
        // The only stored summary; its score must appear in the served report page.
        int score = new SummaryDao().getAllSummary(GlobalInfo.user.getUserId(), false).get(0).getScore();
        run.tap(main.findViewById(R.id.main_menu_dt_reports));
        run.runFor(1000);
        // The tab's fragment sits in main_fl_content; its WebView's last loaded URL is the report
        // page.
        Fragment tab = main.getFragmentManager().findFragmentById(R.id.main_fl_content);
        WebView web = (WebView) tab.getView().findViewById(R.id.web_report_container);
        String url = shadowOf(web).getLastLoadedUrl();
        run.note("report tab: " + url);
        // the page the report tab loads lists the night the app uploaded
        String page = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The page is the failure message so a mismatch shows what was served.
        assertTrue(page, page.contains("<td>" + score + "</td>"));
        // the page's script hands the shown report to the app; Robolectric's WebView runs no script, so the
        // bridge is called here with the arguments the page's script passes
        java.util.regex.Matcher call = java.util.regex.Pattern
                .compile("sleepace\\.shareLink\\(\"(\\d+)\", (true|false), \"(\\w*)\"\\)").matcher(page);
        assertTrue(page, call.find());
        // The first argument is the start time of the uploaded night.
        assertEquals(String.valueOf(night), call.group(1));
        ((ReportFragment.Js2Android) shadowOf(web).getJavascriptInterface("sleepace"))
                .shareLink(call.group(1), Boolean.parseBoolean(call.group(2)), call.group(3));
        // Lets the UI work started by the bridge call run.
        run.runFor(300);
        View share = tab.getView().findViewById(R.id.rl_share);
        // The share button shows only after the bridge call.
        assertEquals(View.VISIBLE, share.getVisibility());
        run.tap(share);
        run.runFor(500);
        GridView platforms = (GridView) dialogView(R.id.dialog_share_gd);
        // The grid's texts are exactly one label.
        assertEquals("Facebook", AppRun.texts(platforms));
        platforms.performItemClick(platforms.getChildAt(0), 0, 0);
        run.runFor(1000);
        run.note("after share: " + AppRun.texts(main.getWindow().getDecorView()));
    }

    @Test
    public void graphOrderEditedOnTheWeekReportIsKeptAfterANewStart() {
        storeNight(9, 1);
        storeNight(8, 2);
        ListView graphs = weekGraphs(openOwnReports());
        // The default order starts with the average sleep time graph.
        assertEquals(main.getString(R.string.Label_Avg_SleepTime), graphLabel(graphs, 0));
        // Counts every row, the editor button included.
        int before = graphs.getAdapter().getCount();
        // the last row of the graph list is the editor button
        View editor = graphs.getAdapter().getView(before - 1, null, graphs);
        run.tap(editor.findViewById(R.id.item_graph_editor));
        EditGraphViewOrderActivity edit = run.runUntil(EditGraphViewOrderActivity.class, TIMEOUT);
        DragSortListView shown = (DragSortListView) edit.findViewById(R.id.dragSortListview);
        // sleep time dragged below the fall-asleep graph, then the bedtime graph dragged out sideways
        drag(shown, 0, 0, 2);
        // A drag on row 0 that stays on row 0 but moves three quarters of the width sideways
        // removes that row; the hidden list then holds one graph.
        drag(shown, 0, shown.getWidth() * 0.75f, 0);
        assertEquals(1, ((ListView) edit.findViewById(R.id.noshowList)).getAdapter().getCount());
        // Leaving the editor through the header's left button returns to the reports.
        run.tap(edit.findViewById(R.id.header_tv_left));
        run.runUntil(FriendReportActivity.class, TIMEOUT);
        // a new start of the app: the week report shows the edited order
        run.close();
        // No country choice or sign-in follows; the test expects MainActivity to come up directly.
        run = new AppRun(System.out);
        run.launch();
        main = run.runUntil(MainActivity.class, TIMEOUT);
        graphs = weekGraphs(openOwnReports());
        // One graph is hidden, so one row fewer.
        assertEquals(before - 1, graphs.getAdapter().getCount());
        // From sleep time, bedtime, fall-asleep, the first drag gives bedtime, fall-asleep, sleep
        // time; hiding row 0 leaves fall-asleep first and sleep time second.
        assertEquals(main.getString(R.string.AvgASleepTime), graphLabel(graphs, 0));
        assertEquals(main.getString(R.string.Label_Avg_SleepTime), graphLabel(graphs, 1));
    }

    @Test
    public void anotherNightIsPickedInTheCalendar() throws Exception {
        int first = storeNight(3, 1);
        storeNight(1, 2);
        FriendReportActivity reports = openOwnReports();
        run.runFor(2000);
        ViewPager pager = (ViewPager) reports.findViewById(R.id.viewpage);
        // The pager opens on item 1, the later night; picking the earlier night moves it to item
        // 0.
        assertEquals(1, pager.getCurrentItem());
        run.tap(reports.findViewById(R.id.iv_calendar));
        run.runFor(500);
        PopCalendarView calendar = (PopCalendarView) dialogView(R.id.calendar);
        // A null cell means the night's month is not the one shown.
        if (cell(calendar, first) == null) {
            run.tap(dialogView(R.id.ib_forword)); // the night is in the month before
            run.runFor(500);
        }
        // a day without a night: said so, the calendar stays
        int toasts = ShadowToast.shownToastCount();
        // Cell 0 is a day with no night and a score of 0.
        touch(calendar, cell(calendar, 0));
        // Exactly one new toast, with the no-data text, and the calendar stays open.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(reports.getString(R.string.sorry_noDate), ShadowToast.getTextOfLatestToast());
        touch(calendar, cell(calendar, first));
        run.runFor(500);
        // Picking a day with a night closes the calendar.
        assertTrue(!calendar.isShown());
        assertEquals(0, pager.getCurrentItem());
        // Oldest first, so get(0) is the night three days back.
        Summary s = new SummaryDao().getAllSummary(GlobalInfo.user.getUserId(), false).get(0);
        assertEquals(first, s.getStartTime());
        // The date label is expected to match getDayDate of the start moved six hours back, in the
        // summary's own timezone.
        assertEquals(TimeUtill.getDayDate(first - 6 * 3600, s.getTimezone()),
                ((TextView) reports.findViewById(R.id.tv_date)).getText().toString());
    }

    @Test
    public void remarksMadeOnAnotherPhoneAreDownloadedOnSync() throws Exception {
        int a = storeNight(2, 1);
        int b = storeNight(1, 2);
        // another phone signed in to the same account uploaded remarks on both nights
        Map<String, Object> args = new HashMap<>();
        // The member id goes as a string; the remark list as a JSON array string keyed by each
        // night's start time.
        args.put("memberId", String.valueOf(GlobalInfo.user.getUserId()));
        args.put("remarkList", "[{\"startTime\":" + a + ",\"level\":80,\"remark\":\"late dinner\",\"systemRemark\":\"1,3\"},"
                + "{\"startTime\":" + b + ",\"level\":30,\"remark\":\"noisy street\",\"systemRemark\":\"2\"}]");
        // Spaces are stripped so the status check holds whatever spacing the server's JSON uses.
        assertTrue(NetUtils.post(WebUrlConfig.UPLOAD_Remark_URL, args).replace(" ", "").contains("\"status\":0"));
        RemarkBeanDao dao = new RemarkBeanDao();
        // The test expects a row for the stored night that has no remark text yet.
        assertNull(dao.queryByStartTime(a).getRemark());
        // SynDataActivity runs the sync that should bring the remarks down.
        main.startActivity(new Intent(main, SynDataActivity.class));
        // Polls by wall clock, advancing the app 200 ms per pass, until both remarks arrive or
        // TIMEOUT ends; the asserts below then report which one is missing.
        long end = System.currentTimeMillis() + TIMEOUT;
        while ((dao.queryByStartTime(a).getRemark() == null || dao.queryByStartTime(b).getRemark() == null)
                && System.currentTimeMillis() < end) {
            run.runFor(200);
        }
        assertEquals("late dinner", dao.queryByStartTime(a).getRemark());
        assertEquals(80, dao.queryByStartTime(a).getLevel());
        assertEquals("noisy street", dao.queryByStartTime(b).getRemark());
    }

    @Test
    public void remarkDownloadEndsWhenTheServerSendsNoRecordList() throws Exception {
        // Counts requests; atomic because the handler runs on the HTTP server's threads, not the
        // test thread.
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                asked.incrementAndGet();
                // A success reply with paging data but no recordList.
                byte[] body = "{\"status\":0,\"data\":{\"targetPage\":1,\"totalPages\":0}}".getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        bare.start();
        // SERVER_HOST is static and shared by the whole app, so the old value is kept and restored
        // in finally even when an assertion fails.
        String host = WebUrlConfig.SERVER_HOST;
        WebUrlConfig.SERVER_HOST = "http://127.0.0.1:" + bare.getAddress().getPort();
        try {
            // Starts the remark download against the bare server.
            new RemarkUtil().down(GlobalInfo.user.getUserId());
            // Real time, since the app's request runs against a server on its own threads; the
            // wait lets any further requests arrive.
            Thread.sleep(1500);
            // One request only: the download stops after a reply without a record list instead of
            // asking again.
            assertEquals(1, asked.get());
        } finally {
            WebUrlConfig.SERVER_HOST = host;
            bare.stop(0);
        }
    }

    @Test
    public void anArticleIsSharedFromItsPage() throws Exception {
        Intent intent = new Intent(main, WebViewActivity.class);
        // The article page is served by the test's server.
        intent.putExtra(WebViewActivity.EXTRA_URL, WebUrlConfig.SERVER_HOST + "/h5/help/index.html");
        main.startActivity(intent);
        WebViewActivity page = run.runUntil(WebViewActivity.class, TIMEOUT);
        // The WebView is found by type anywhere under the decor view.
        WebView web = first(page.getWindow().getDecorView(), WebView.class);
        // the article's script asks the app to share it (Robolectric's WebView runs no script)
        ((WebViewActivity.Js2Android) shadowOf(web).getJavascriptInterface("sleepace"))
                .shareArticle(WebUrlConfig.SERVER_HOST + "/h5/help/index.html", "Sleep better", "");
        // The share call opens ShareActivity.
        ShareActivity share = run.runUntil(ShareActivity.class, TIMEOUT);
        GridView platforms = (GridView) share.findViewById(R.id.dialog_share_gd);
        assertEquals("Facebook", AppRun.texts(platforms));
        platforms.performItemClick(platforms.getChildAt(0), 0, 0);
        run.runFor(500);
        // the Facebook share names the report image on the server: the server serves it
        HttpURLConnection img = (HttpURLConnection) new URL(WebUrlConfig.SERVER_HOST + WebUrlConfig.URL_SHARE_IMG)
                .openConnection();
        // The image URL must answer 200 with a PNG content type.
        assertEquals(200, img.getResponseCode());
        assertEquals("image/png", img.getContentType());
        // Cancelling returns to the article page.
        run.tap(share.findViewById(R.id.dialog_share_tv_cancel));
        run.runUntil(WebViewActivity.class, TIMEOUT);
    }

    /**
     * Switches the report screen to the week report through the title dialog and returns its graph
     * list.
     */
    private ListView weekGraphs(FriendReportActivity reports) {
        run.runFor(1000);
        run.tap(reports.findViewById(R.id.tv_title));
        run.tap(dialogView(R.id.tv_week_report));
        run.runFor(2000);
        Fragment week = currentPage(reports);
        assertTrue(week instanceof WeekReportFragment);
        return (ListView) week.getView().findViewById(R.id.list_week_comm);
    }

    /**
     * Builds the row fresh from the adapter and reads its label, so rows not laid out can be read
     * too.
     */
    private static String graphLabel(ListView graphs, int position) {
        View row = graphs.getAdapter().getView(position, null, graphs);
        return ((TextView) row.findViewById(R.id.item_graph_label)).getText().toString();
    }

    /** A finger on the drag handle of row from, moved by dx sideways and down to row to, then lifted */
    private static void drag(ListView list, int from, float dx, int to) {
        // getChildAt counts from the first visible row, so the adapter position is shifted by it.
        View row = list.getChildAt(from - list.getFirstVisiblePosition());
        View handle = row.findViewById(R.id.drag_handle);
        int[] l = new int[2];
        int[] h = new int[2];
        list.getLocationInWindow(l);
        handle.getLocationInWindow(h);
        // Window locations are turned into the list's coordinates, the space events dispatched to
        // the list use. With the list at y 200 and an 80 by 60 handle at (960, 260): x = 960 + 40
        // = 1000, y = 60 + 30 = 90.
        float x = h[0] - l[0] + handle.getWidth() / 2f;
        float y = h[1] - l[1] + handle.getHeight() / 2f;
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        // getTop is already relative to the list, so the target row's centre needs no shift.
        float ty = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up spaced 100 ms apart, all on the same downTime, form one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, ty, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, ty, 0));
    }

    /** The calendar's day cell of the night starting at oneStart (0: a day without a night) */
    private static Cell cell(PopCalendarView calendar, int oneStart) throws Exception {
        // mCells is private, so the cell grid is read by reflection.
        java.lang.reflect.Field f = PopCalendarView.class.getDeclaredField("mCells");
        f.setAccessible(true);
        for (Cell[] row : (Cell[][]) f.get(calendar)) {
            for (Cell c : row) {
                // For oneStart 0 the score must also be 0, so a day with no night is picked;
                // otherwise the first cell with that start matches, in row order, and null means
                // none is shown.
                if (c.getOneStart() == oneStart && (oneStart != 0 || c.getScore() == 0)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** A finger put on a calendar cell and lifted, through the dialog's window */
    private static void touch(PopCalendarView calendar, Cell cell) {
        int[] at = new int[2];
        calendar.getLocationInWindow(at);
        // Cell bounds are in the calendar's coordinates; adding its window location gives window
        // coordinates for events sent to the root view.
        float x = at[0] + cell.getBound().exactCenterX();
        float y = at[1] + cell.getBound().exactCenterY();
        // Sent to the dialog's root view so the window routes the touch to the calendar as a real
        // tap would.
        View root = calendar.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Depth first: the view itself, then each child in order; the first match wins and null means
     * none.
     */
    private static <T extends View> T first(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = first(g.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Checks every dialog shown so far and returns the view from the first still showing that
     * holds the id.
     */
    private View dialogView(int id) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                return d.findViewById(id);
            }
        }
        // Fails the test with the id when no showing dialog has it.
        throw new AssertionError("no dialog shows " + id);
    }

    /** Lays a view out on a phone screen and draws it */
    static void draw(View v) {
        // Width exactly 1080, height unspecified so the view measures to its full content height.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, 1080, v.getMeasuredHeight());
        // The height is clamped to 1..8000: a zero-height bitmap cannot be created and very tall
        // pages would need a huge one.
        Bitmap b = Bitmap.createBitmap(1080, Math.max(1, Math.min(v.getMeasuredHeight(), 8000)), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
    }

    /**
     * Returns the last fragment that is both visible and marked as shown to the user, or null when
     * none is.
     */
    static Fragment currentPage(FriendReportActivity a) {
        Fragment found = null;
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (f.isVisible() && f.getUserVisibleHint()) {
                found = f;
            }
        }
        return found;
    }
}
