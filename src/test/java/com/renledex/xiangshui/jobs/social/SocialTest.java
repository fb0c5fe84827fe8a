/*
 * Runs the social side of the app in Robolectric against a WebApiServer. Tests cover friends,
 * messages, push notifications and the friend screens. Some tests first act as a second account
 * over raw HTTP through post, keeping that account's session cookie in a one-element array. They
 * then sign the main account in through the real screens with signIn and follow the resulting
 * screens, toasts and dialogs. The view helpers find and tapText walk the view tree, lastTip reads
 * the latest toast, and fired reads the local-notification broadcasts recorded by the shadow
 * application. JPush intents are built with push and sent as broadcasts to the app.
 */
package com.renledex.xiangshui.jobs.social;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenuView;
import android.widget.EditText;
import android.widget.ListView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.db.MessageDao;
import com.renledex.xiangshui.mine.activitys.MessageCenterActivity;
import com.renledex.xiangshui.mine.activitys.MessageDetailActivity;
import com.renledex.xiangshui.mine.activitys.FriendAddActivity;
import com.renledex.xiangshui.mine.activitys.FriendCenterActivity;
import com.renledex.xiangshui.mine.activitys.FriendDetailActivity;
import com.renledex.xiangshui.mine.activitys.FriendMainWebActivity;
import com.renledex.xiangshui.mine.activitys.FriendRequestActivity;
import com.renledex.xiangshui.mine.activitys.FriendReportWebActivity;
import com.renledex.xiangshui.devices.activitys.NoneFriendActivity;
import com.renledex.xiangshui.reports.activitys.FriendReportActivity;
import android.content.Context;
import android.net.ConnectivityManager;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.service.NotificationScheduler;
import standin.webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends, messages and push, run from the app's start against the web API stand-in */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /**
     * Upper bound in milliseconds for each runUntil wait on an activity.
     */
    private static final long TIMEOUT = 30000;
    static final String FRIEND = "friend@example.com";
    static final String FRIEND_PW = "friend123";

    private WebApiServer server;
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port, and later requests read the real one through
        // server.getPort().
        server = new WebApiServer(0);
        server.start();
        // Set before any launch and cleared in tearDown, so the app's bound services run for real
        // only inside this test class.
        System.setProperty("robolectric.bindRealServices", "true");
        AppRun.pointHostAt(server.getPort());
        // Both accounts exist before any test, so the friend account can log in over post and
        // follow the user.
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        AppRun.registerAccount(server.getPort(), FRIEND, FRIEND_PW);
        FriendCenterActivity.mFriendList.clear(); // static: a friend of another test's server
        // The write method discards every byte, so the app's run log stays silent in these tests.
        run = new AppRun(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        }));
    }

    @After
    public void tearDown() {
        run.close();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    /** Signs in through the app and opens the mine tab */
    private MainActivity signIn() {
        // Unlike in SleepJobsTest, the app is launched only here, so a test can prepare the server
        // before the app first signs in.
        run.launch();
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        MainActivity main = run.runUntil(MainActivity.class, TIMEOUT);
        // The mine tab holds the friend entry the tests tap next.
        run.tap(main.findViewById(R.id.main_menu_dt_mine));
        run.runFor(500);
        return main;
    }

    @Test
    public void acceptAFriendRequestOpenTheFriendThenCancelAttention() throws Exception {
        // the friend's own app follows the user: a friend request for him
        String[] cookie = new String[1];
        // The empty cookie holder is filled from Set-Cookie, so the follow request after it runs
        // as the friend.
        post("/pro/account/login", cookie, "username", FRIEND, "password", FRIEND_PW);
        post("/pro/friend/attention/add", cookie, "username", StartRun.ACCOUNT);

        MainActivity main = signIn();
        run.tap(main.findViewById(R.id.mine_item_friend));
        FriendCenterActivity center = run.runUntil(FriendCenterActivity.class, TIMEOUT);
        SwipeMenuListView list = (SwipeMenuListView) center.findViewById(R.id.friend_center_slv);
        // The friend has followed the user but not been confirmed yet, so the list is empty and
        // only the notices dot shows.
        assertEquals(0, list.getCount());
        assertTrue(center.findViewById(R.id.mine_im_right_notices_dot).isShown());
        run.tap(center.findViewById(R.id.mine_im_right_notices));
        FriendRequestActivity requests = run.runUntil(FriendRequestActivity.class, TIMEOUT);
        // The request screen is expected to show only the friend's email and a confirm label.
        assertEquals(FRIEND + " | " + requests.getString(R.string.confirm),
                AppRun.texts(requests.getWindow().getDecorView()));
        tapText(requests.getWindow().getDecorView(), requests.getString(R.string.confirm));
        run.runFor(1000);
        assertEquals(requests.getString(R.string.attention_friend_success_hint), lastTip());
        requests.finish();
        run.runUntil(FriendCenterActivity.class, TIMEOUT);
        run.runFor(1000);
        // `list` still refers to the center's list view, which reloads once the center is on top
        // again.
        assertEquals(1, list.getCount());
        assertEquals(FRIEND, ((User) list.getItemAtPosition(0)).email);

        // a tap on the friend opens his page
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        run.runUntil(FriendMainWebActivity.class, TIMEOUT).finish();
        run.runUntil(FriendCenterActivity.class, TIMEOUT);

        // the row's swipe menu: delete
        View row = list.getChildCount() > 0 ? list.getChildAt(0) : list.getAdapter().getView(0, null, list);
        // The first button in the swipe menu is the delete action.
        find(row, SwipeMenuView.class).get(0).getChildAt(0).performClick();
        run.runFor(1500);
        assertEquals(0, list.getCount());
        // Checked through the friend's session: the user has gone from the friend's list on the
        // server.
        assertFalse(post("/pro/friend/list", cookie).contains(StartRun.ACCOUNT));
    }

    @Test
    public void searchAndFollowByAccount() throws Exception {
        MainActivity main = signIn();
        run.tap(main.findViewById(R.id.mine_item_friend));
        FriendCenterActivity center = run.runUntil(FriendCenterActivity.class, TIMEOUT);
        run.tap(center.findViewById(R.id.iv_add_friend));
        FriendAddActivity add = run.runUntil(FriendAddActivity.class, TIMEOUT);
        EditText account = (EditText) add.findViewById(R.id.friend_add_et_account);
        run.tap(add.findViewById(R.id.friend_add_im_search));
        // With no account typed in, search shows a tip and goes nowhere.
        assertEquals(add.getString(R.string.insert_friend_account), lastTip());
        run.type(account, "nobody@example.com");
        run.tap(add.findViewById(R.id.friend_add_im_search));
        run.runFor(1000);
        // An unknown account gives the search-failed tip.
        assertEquals(add.getString(R.string.search_friend_failed), lastTip());
        run.type(account, FRIEND);
        run.tap(add.findViewById(R.id.friend_add_im_search));
        FriendDetailActivity detail = run.runUntil(FriendDetailActivity.class, TIMEOUT);
        run.tap(detail.findViewById(R.id.friend_detail_tv_operation));
        run.runFor(1000);
        Dialog sent = ShadowDialog.getLatestDialog();
        // Confirms the dialog that follows the request; `add` only supplies the string.
        tapText(sent.getWindow().getDecorView(), add.getString(R.string.confirm));
        run.runUntil(FriendAddActivity.class, TIMEOUT);
        // the friend sees the user's request
        String[] cookie = new String[1];
        post("/pro/account/login", cookie, "username", FRIEND, "password", FRIEND_PW);
        // The user's request shows up on the friend's side of the server.
        assertTrue(post("/pro/friend/request/list", cookie).contains(StartRun.ACCOUNT));
    }

    @Test
    public void pushedMessageOpensTheMessageCenterWithTheServersMessages() throws Exception {
        // two users follow the user: two messages for him on the server
        String[] cookie = new String[1];
        post("/pro/account/login", cookie, "username", FRIEND, "password", FRIEND_PW);
        // The same cookie holder is reused; the login that follows replaces it with the third
        // account's session.
        post("/pro/friend/attention/add", cookie, "username", StartRun.ACCOUNT);
        AppRun.registerAccount(server.getPort(), "third@example.com", "third123");
        post("/pro/account/login", cookie, "username", "third@example.com", "password", "third123");
        post("/pro/friend/attention/add", cookie, "username", StartRun.ACCOUNT);

        signIn();
        Application app = RuntimeEnvironment.getApplication();
        // the push SDK hands over a notification it showed (page 2: messages), then the user opens it
        String extra = "{\"type\":\"0\",\"page\":\"2\"}";
        // The broadcast is addressed to the app's package, as push builds it, so the app's own
        // receiver gets it.
        app.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, extra));
        run.runFor(300);
        boolean told = false;
        // Any broadcast with this action, among all broadcasts the app has sent, shows the app
        // passed the new message on.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            told |= "BROCAST_GET_NEW_MESSAGE".equals(i.getAction());
        }
        assertTrue(told);
        app.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_OPENED, extra));
        MessageCenterActivity center = run.runUntil(MessageCenterActivity.class, TIMEOUT);
        run.runFor(2000);
        ListView list = (ListView) center.findViewById(R.id.message_center_lv);
        assertEquals(2, list.getCount());
        // The messages shown have also been stored locally.
        assertEquals(2, new MessageDao().queryData(0, 20).size());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MessageDetailActivity detail = run.runUntil(MessageDetailActivity.class, TIMEOUT);
        // The first row is expected to be the third account's request, the later of the two
        // follows.
        assertEquals("third@example.com wants to be your friend.", AppRun.texts(detail.getWindow().getDecorView()));
    }

    @Test
    public void pushedNotificationWithoutExtraDataOpensTheApp() {
        MainActivity main = signIn();
        Application app = RuntimeEnvironment.getApplication();
        // a notification sent without extra data: the push SDK hands over only its id
        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 1);
        app.sendBroadcast(opened);
        run.runFor(300);
        // A new MainActivity instance on top shows the app was opened again from the notification.
        assertTrue(run.top() instanceof MainActivity && run.top() != main);
    }

    @Test
    public void aFriendsReportsOnlineAsWebPagesAndOfflineOnThePhone() throws Exception {
        // the user and the friend follow each other; the friend's phone uploaded a night
        String[] friend = new String[1];
        post("/pro/account/login", friend, "username", FRIEND, "password", FRIEND_PW);
        post("/pro/friend/attention/add", friend, "username", StartRun.ACCOUNT);
        String[] me = new String[1];
        // Both accounts follow each other, so the friend's data can be read.
        post("/pro/account/login", me, "username", StartRun.ACCOUNT, "password", StartRun.PASSWORD);
        post("/pro/friend/attention/add", me, "username", FRIEND);
        // A night one day back, uploaded under the friend's session so it belongs to the friend.
        int night = (int) (System.currentTimeMillis() / 1000) - 86400;
        post("/pro/data/history/upload", friend, "historyList",
                "[{\"summary\":{\"startTime\":" + night + ",\"timezone\":28800,\"recordCount\":480}}]");

        MainActivity main = signIn();
        run.tap(main.findViewById(R.id.mine_item_friend));
        FriendCenterActivity center = run.runUntil(FriendCenterActivity.class, TIMEOUT);
        SwipeMenuListView list = (SwipeMenuListView) center.findViewById(R.id.friend_center_slv);
        // Polls for up to 25 × 200 ms = 5 s until the friend list has loaded.
        for (int i = 0; i < 25 && list.getCount() == 0; i++) {
            run.runFor(200);
        }
        User f = (User) list.getItemAtPosition(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        FriendMainWebActivity page = run.runUntil(FriendMainWebActivity.class, TIMEOUT);
        View day = page.findViewById(R.id.si_friend_daily_report);
        // Polls for up to 5 s until the daily report entry is shown.
        for (int i = 0; i < 25 && !day.isShown(); i++) {
            run.runFor(200);
        }
        run.tap(day);
        FriendReportWebActivity web = run.runUntil(FriendReportWebActivity.class, TIMEOUT);
        String url = shadowOf(find(web.getWindow().getDecorView(), android.webkit.WebView.class).get(0))
                .getLastLoadedUrl();
        // The `&` on both sides makes the check match the whole userId parameter, not just a
        // prefix of a longer id.
        assertTrue(url, url.contains("/report/daily/index.html?") && url.contains("&userId=" + f.getUserId() + "&"));
        web.finish();
        run.runUntil(FriendMainWebActivity.class, TIMEOUT).finish();
        run.runUntil(FriendCenterActivity.class, TIMEOUT);

        // without a network the friend's report is shown from the phone
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app treats itself as offline, and the same tap opens the
        // on-phone report screen instead of the web page.
        shadowOf(cm).setActiveNetworkInfo(null);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        FriendReportActivity report = run.runUntil(FriendReportActivity.class, TIMEOUT);
        // The offline screen gets the friend that was tapped in the "extra_user" extra.
        assertEquals(f.getUserId(), ((User) report.getIntent().getSerializableExtra("extra_user")).getUserId());
    }

    @Test
    public void noFriendsScreenLeadsToTheSearch() {
        // nothing in the app starts it (FriendCenterActivity shows its own empty view): opened directly
        Application app = RuntimeEnvironment.getApplication();
        run.launch();
        // Started from whichever activity is on top after launch; no sign-in is needed for this
        // screen.
        run.top().startActivity(new Intent(app, NoneFriendActivity.class));
        NoneFriendActivity none = run.runUntil(NoneFriendActivity.class, TIMEOUT);
        run.tap(none.findViewById(R.id.bt_add_friend));
        run.runUntil(FriendAddActivity.class, TIMEOUT);
    }

    /**
     * Builds a JPush intent limited to the app's own package and category, with `extra` as the
     * JSON payload, so sendBroadcast reaches only the app's receiver.
     */
    private Intent push(String action, String extra) {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, extra);
    }

    @Test
    public void localNotificationIsStoredAndFiredAtItsTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        run.runFor(20); // the looper's clock catches up with the wall clock the scheduler reads
        NotificationScheduler scheduler = NotificationScheduler.getInstance(app);
        scheduler.initialize(app);
        JPushLocalNotification soon = new JPushLocalNotification();
        soon.setNotificationId(7);
        soon.setContent("Time to sleep");
        // Due in one second; the second notification is due in an hour, so only the first can fire
        // during the test.
        soon.setBroadcastTime(System.currentTimeMillis() + 1000);
        JPushLocalNotification later = new JPushLocalNotification();
        later.setNotificationId(8);
        later.setContent("Tomorrow");
        later.setBroadcastTime(System.currentTimeMillis() + 3600000);
        scheduler.saveNotification(app, soon);
        scheduler.saveNotification(app, later);
        run.runFor(300);
        // Neither notification is due yet after 300 ms.
        assertEquals(0, fired(app).size());
        // the looper's next step comes after the notification's time
        Thread.sleep(1000);
        run.runFor(100);
        // Only the notification due soon has fired, carrying its JSON as the message.
        assertEquals(Collections.singletonList(soon.toJSON()), fired(app));
        // the app started again: what is stored and due is fired once more only if still pending
        scheduler.runAsync(app);
        run.runFor(500);
        // Running the scheduler again does not fire the delivered notification a second time, and
        // the one due in an hour stays pending.
        assertEquals(1, fired(app).size());
    }

    /** The local notifications broadcast so far (the message each carries) */
    private List<String> fired(Application app) {
        List<String> messages = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only this action counts; every matching broadcast must also carry the app's category
            // and its package name as "appId".
            if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED_PROXY".equals(i.getAction())) {
                assertTrue(i.hasCategory(app.getPackageName()));
                assertEquals(app.getPackageName(), i.getStringExtra("appId"));
                messages.add(i.getStringExtra("message"));
            }
        }
        return messages;
    }

    private String lastTip() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown or when its view is not a TextView.
        return t == null || !(t.getView() instanceof TextView) ? null : ((TextView) t.getView()).getText().toString();
    }

    private void tapText(View root, CharSequence text) {
        for (TextView v : find(root, TextView.class)) {
            // Taps the first visible TextView whose text matches exactly, in the depth-first order
            // find returns; fails if none matches.
            if (v.isShown() && text.toString().contentEquals(v.getText())) {
                run.tap(v);
                return;
            }
        }
        throw new AssertionError("no " + text + " shown");
    }

    /**
     * Depth-first and in order, with the root itself counted if it matches, so the first element
     * is the topmost match.
     */
    static <T extends View> List<T> find(View v, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(v)) {
            found.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                found.addAll(find(g.getChildAt(i), cls));
            }
        }
        return found;
    }

    /** Posts a form to the stand-in as another user's app would; answers the JSON text */
    private String post(String path, String[] cookie, String... kv) throws IOException {
        StringBuilder body = new StringBuilder();
        // kv holds name and value in turn and must have an even length, since kv[i + 1] is read
        // for each even i.
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(kv[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path)
                .openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Sends the stored session, if there is one, so requests after login run as that account.
        if (cookie[0] != null) {
            c.setRequestProperty("Cookie", cookie[0]);
        }
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String set = c.getHeaderField("Set-Cookie");
        if (set != null) {
            // Keeps only the name=value part of the cookie and drops attributes such as path; a
            // later response that sets a cookie replaces the stored one.
            cookie[0] = set.split(";")[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // HttpURLConnection's getInputStream throws IOException when the response is an HTTP
        // error, so a rejected request fails the test here.
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
