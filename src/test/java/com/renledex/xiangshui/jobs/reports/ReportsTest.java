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
import static org.junit.Assert.assertTrue;

/**
 * The report jobs from the app's start: nights stored as ClientAnalyzeData stores them after an analysis (through the
 * algorithm stand-in) and uploaded to the web API stand-in, then the day, week and month reports opened
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private static final long TIMEOUT = 30000;
    private static final int NIGHT_MINUTES = 7 * 60;

    private WebApiServer server;
    private AppRun run;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = new WebApiServer(0);
        server.start();
        System.setProperty("robolectric.bindRealServices", "true");
        AppRun.pointHostAt(server.getPort());
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        run = new AppRun(System.out);
        run.launch();
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        main = run.runUntil(MainActivity.class, TIMEOUT);
    }

    @After
    public void tearDown() {
        run.close();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    /** A night recorded by a RestOn from 23:00, daysAgo days back: a sleeper settling, sleeping, turning, waking */
    static int storeNight(int daysAgo, int seed) {
        int now = (int) (System.currentTimeMillis() / 1000);
        int start = (now / 86400 - daysAgo) * 86400 - 3600;
        int n = NIGHT_MINUTES;
        int[] breath = new int[n];
        int[] heart = new int[n];
        int[] status = new int[n];
        int[] value = new int[n];
        for (int i = 0; i < n; i++) {
            double phase = Math.sin((i + seed * 17) * 2 * Math.PI / 90.0);
            breath[i] = 14 + (int) Math.round(2 * phase);
            heart[i] = 60 + (int) Math.round(6 * phase) + seed;
            if (i < 20 || (i % 97) == seed) {
                status[i] = 4; // body movement
                value[i] = 2;
            }
        }
        status[200 + seed] = 2; // a breath pause
        value[200 + seed] = 12;
        Detail detail = new Detail();
        detail.setBreathRate(breath);
        detail.setHeartRate(heart);
        detail.setStatus(status);
        detail.setStatusValue(value);
        detail.setStartTime(start);
        detail.setMemberId(GlobalInfo.user.getUserId());
        Summary summary = new Summary();
        summary.setSource(1);
        summary.setMemberId(GlobalInfo.user.getUserId());
        summary.setDeviceId("RestOn-0001");
        summary.setStartTime(start);
        summary.setTimezone(TimeUtill.getTimeZone());
        summary.setRecordCount(n);
        summary.setTimeStep(60);
        summary.setStopMode(0);
        new ClientAnalyzeData().analyzeDataAndSave2Server(start, TimeUtill.getTimeZone(),
                (byte) GlobalInfo.user.gender, (byte) 30, detail, summary);
        return start;
    }

    private FriendReportActivity openOwnReports() {
        Intent intent = new Intent(main, FriendReportActivity.class);
        intent.putExtra(FriendReportActivity.EXTRA_USER, GlobalInfo.user);
        main.startActivity(intent);
        return run.runUntil(FriendReportActivity.class, TIMEOUT);
    }

    @Test
    public void dayReportShowsTheScoreOfTheLastNightAndItsDetail() {
        storeNight(3, 1);
        int last = storeNight(1, 2);
        List<Summary> stored = new SummaryDao().getAllSummary(GlobalInfo.user.getUserId(), false);
        assertEquals(2, stored.size());
        FriendReportActivity reports = openOwnReports();
        run.runFor(2000);
        Fragment f = currentPage(reports);
        run.note("page: " + AppRun.texts(f.getView()));
        assertTrue(f instanceof DayNightReportFragment);
        Summary lastSummary = stored.get(stored.size() - 1);
        assertEquals(last, lastSummary.getStartTime());
        assertEquals(String.valueOf(lastSummary.getScore()),
                ((TextView) f.getView().findViewById(R.id.tv_score)).getText().toString());
        // the whole night's curve (DetailServer's points on the graph classes) draws
        LineGraphView graph = ((DayNightReportFragment) f).main_graph;
        assertTrue(graph != null && graph.getParent() != null);
        draw(f.getView());
        run.tap(f.getView().findViewById(R.id.sb_score));
        ScoreDetailActivity detail = run.runUntil(ScoreDetailActivity.class, TIMEOUT);
        assertEquals(String.valueOf(lastSummary.getScore()),
                ((TextView) detail.findViewById(R.id.tv_score)).getText().toString());
    }

    @Test
    public void remarkOnANightIsSavedAndUploaded() {
        int night = storeNight(1, 2);
        FriendReportActivity reports = openOwnReports();
        run.runFor(2000);
        run.tap(currentPage(reports).getView().findViewById(R.id.sb_score));
        ScoreDetailActivity detail = run.runUntil(ScoreDetailActivity.class, TIMEOUT);
        run.tap(detail.findViewById(R.id.btn_score_self_comm));
        RemarkActivity remark = run.runUntil(RemarkActivity.class, TIMEOUT);
        // nothing changed: saving does nothing
        run.tap(remark.findViewById(R.id.header_tv_right));
        run.runFor(500);
        assertEquals(remark, run.top());
        run.type((EditText) remark.findViewById(R.id.et_remark_feel), "coffee late");
        ListView causes = (ListView) remark.findViewById(R.id.lv_remark);
        run.tap(causes.getChildAt(0).findViewById(R.id.tv_item_remark_txt1));
        run.tap(causes.getChildAt(1).findViewById(R.id.tv_item_remark_txt2));
        run.tap(remark.findViewById(R.id.header_tv_right));
        run.runUntil(ScoreDetailActivity.class, TIMEOUT);
        RemarkBean saved = new RemarkBeanDao().queryByStartTime(night);
        assertEquals("coffee late", saved.getRemark());
        assertEquals(2, saved.getSystemRemark().split(",").length);
        // uploaded: marked 0 once the server answered status 0
        assertEquals(1, new RemarkBeanDao().queryByState((byte) 0).size());
    }

    @Test
    public void weekAndMonthReportsAreChosenFromTheTitle() {
        storeNight(2, 1);
        storeNight(1, 2);
        FriendReportActivity reports = openOwnReports();
        run.runFor(1000);
        run.tap(reports.findViewById(R.id.tv_title));
        run.tap(dialogView(R.id.tv_week_report));
        run.runFor(2000);
        Fragment week = currentPage(reports);
        run.note("week: " + AppRun.texts(week.getView()));
        assertTrue(week instanceof WeekReportFragment);
        draw(week.getView());
        // each risk factor shows an icon: the local one when the advice names no icon address
        ListView factors = (ListView) week.getView().findViewById(R.id.list_comm_factor);
        for (int i = 0; i < factors.getAdapter().getCount(); i++) {
            View row = factors.getAdapter().getView(i, null, factors);
            android.widget.ImageView icon = (android.widget.ImageView) ((android.view.ViewGroup) row).getChildAt(0);
            assertTrue(icon.getVisibility() == View.VISIBLE && icon.getDrawable() != null);
        }
        run.note("factors: " + factors.getAdapter().getCount());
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
        FriendReportActivity reports = openOwnReports();
        run.runFor(1000);
        Fragment f = currentPage(reports);
        run.note("no data: " + AppRun.texts(f.getView()));
        assertTrue(f instanceof NoReportFragment);
    }

    @Test
    public void reportTabShowsTheUploadedNightAndSharesIt() throws Exception {
        int night = storeNight(1, 2);
        int score = new SummaryDao().getAllSummary(GlobalInfo.user.getUserId(), false).get(0).getScore();
        run.tap(main.findViewById(R.id.main_menu_dt_reports));
        run.runFor(1000);
        Fragment tab = main.getFragmentManager().findFragmentById(R.id.main_fl_content);
        WebView web = (WebView) tab.getView().findViewById(R.id.web_report_container);
        String url = shadowOf(web).getLastLoadedUrl();
        run.note("report tab: " + url);
        // the page the report tab loads lists the night the app uploaded
        String page = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.contains("<td>" + score + "</td>"));
        // the page's script hands the shown report to the app (Robolectric's WebView runs no script)
        ((ReportFragment.Js2Android) shadowOf(web).getJavascriptInterface("sleepace"))
                .shareLink(String.valueOf(night), true, "1");
        run.runFor(300);
        View share = tab.getView().findViewById(R.id.rl_share);
        assertEquals(View.VISIBLE, share.getVisibility());
        run.tap(share);
        run.runFor(500);
        GridView platforms = (GridView) dialogView(R.id.dialog_share_gd);
        assertEquals("Facebook", AppRun.texts(platforms));
        platforms.performItemClick(platforms.getChildAt(0), 0, 0);
        run.runFor(1000);
        run.note("after share: " + AppRun.texts(main.getWindow().getDecorView()));
    }

    private View dialogView(int id) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                return d.findViewById(id);
            }
        }
        throw new AssertionError("no dialog shows " + id);
    }

    /** Lays a view out on a phone screen and draws it */
    static void draw(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, 1080, v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(1080, Math.max(1, Math.min(v.getMeasuredHeight(), 8000)), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
    }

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
