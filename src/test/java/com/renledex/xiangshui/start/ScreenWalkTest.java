/*
 * Walks the app's sign-in path by dispatched touch events against a local WebApiServer and asserts
 * that each clickable view on every screen can really be tapped. setUp starts the server,
 * registers the StartRun account and points the app at the server's port before AppRun is built,
 * and tearDown undoes this in reverse. The test moves through screens with runUntil, and every tap
 * goes through touch. touch first runs checkControl, so a control that fails the size, screen or
 * hit test stops the walk before any event is sent. checkControls gathers views with
 * collectControls and checks each one, and hit decides which view a point on the screen reaches.
 */
package com.renledex.xiangshui.start;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.splash.activities.RegisterActivity;
import com.renledex.xiangshui.splash.activities.SelectCountryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The way in from the start, walked by touch on a phone of 360 x 740 dp with native graphics: the country screen,
 * the login screen (and the sign-up screen it leads to), sign-in, and MainActivity's four tabs. Each control shown on
 * the way (a clickable view) must have a size, lie on the screen (or in a scrolling view) and get the touch at its
 * centre (a scrolling view or a pager brings it there); the walk taps by touch events at that centre, so a control that a touch doesn't reach stops it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {

    /**
     * Limit passed to every runUntil wait for the next screen.
     */
    private static final long TIMEOUT = 30000;

    private WebApiServer server;
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the real port is read back with getPort, so nothing below depends
        // on a fixed number.
        server = new WebApiServer(0);
        server.start();
        // Set before AppRun is built and cleared in tearDown, so the setting does not leak into
        // other tests.
        System.setProperty("robolectric.bindRealServices", "true");
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        AppRun.pointHostAt(server.getPort());
        // Everything AppRun prints goes to a stream whose write discards each byte.
        run = new AppRun(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        }));
    }

    @After
    public void tearDown() {
        // Closed before the server stops, the reverse of the order in setUp.
        run.close();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    @Test
    public void everyControlOnTheWayInIsOnTheScreenAndTakesATouch() {
        run.launch();
        SelectCountryActivity country = run.runUntil(SelectCountryActivity.class, TIMEOUT);
        checkControls(country);
        // Takes the first ListView found in the country screen's tree.
        ListView countries = StartRun.find(country.getWindow().getDecorView(), ListView.class).get(0);
        // The country name in the default locale, so the items must be display names in that same
        // locale to match.
        String china = new Locale("", "CN").getDisplayCountry();
        for (int i = 0; i < countries.getCount(); i++) {
            if (china.equals(countries.getItemAtPosition(i))) {
                // setSelection scrolls the row into view, and runFor lets layout place it. Its
                // child index is then i minus the first visible position: row 40 with row 35 at
                // the top is child 5.
                countries.setSelection(i);
                run.runFor(300);
                touch(countries.getChildAt(i - countries.getFirstVisiblePosition()));
            }
        }
        // Taps every button whose text equals the confirm string, not only the first.
        for (Button b : StartRun.find(country.getWindow().getDecorView(), Button.class)) {
            if (country.getString(R.string.confirm).contentEquals(b.getText())) {
                touch(b);
            }
        }

        LoginActivity login = run.runUntil(LoginActivity.class, TIMEOUT);
        checkControls(login);
        touch(login.findViewById(R.id.login_tv_goto_regist));
        checkControls(run.runUntil(RegisterActivity.class, TIMEOUT));
        // Finishing the sign-up screen returns to login, which is waited for again so it is on top
        // before typing.
        run.top().finish();
        login = run.runUntil(LoginActivity.class, TIMEOUT);
        // Each field is tapped before typing, so it gets focus through a real touch and is checked
        // as reachable.
        touch(login.findViewById(R.id.login_account));
        run.type((EditText) login.findViewById(R.id.login_account), StartRun.ACCOUNT);
        touch(login.findViewById(R.id.login_password));
        run.type((EditText) login.findViewById(R.id.login_password), StartRun.PASSWORD);
        touch(login.findViewById(R.id.login));

        MainActivity main = run.runUntil(MainActivity.class, TIMEOUT);
        int[] tabs = {R.id.main_menu_dt_scene, R.id.main_menu_dt_reports, R.id.main_menu_dt_control,
                R.id.main_menu_dt_mine};
        for (int tab : tabs) {
            touch(main.findViewById(tab));
            // Gives each tab's content time to load before its controls are checked.
            run.runFor(1000);
            checkControls(main);
        }
        run.stopClockTasks();
    }

    /** A finger's tap at the centre of the view, through the window, as the screen sends it */
    private void touch(View v) {
        Rect r = checkControl(v.getRootView(), v);
        long t = SystemClock.uptimeMillis();
        // Down and up share one position and differ by 50 in event time. Meta state 0 means no
        // modifier keys.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0);
        // Sent to the root view so the window's own dispatch chooses the receiver, as a real
        // screen tap would.
        v.getRootView().dispatchTouchEvent(down);
        v.getRootView().dispatchTouchEvent(up);
        run.runFor(300);
    }

    /** Checks every control shown on the screen */
    private static void checkControls(Activity screen) {
        View root = screen.getWindow().getDecorView();
        List<View> controls = new ArrayList<>();
        collectControls(root, controls);
        assertTrue(screen.getClass().getSimpleName() + " shows controls", !controls.isEmpty());
        for (View v : controls) {
            checkControl(root, v);
        }
    }

    /**
     * A view that is not VISIBLE prunes its whole subtree. The rows inside a list are never
     * walked, although a clickable list is still collected itself.
     */
    private static void collectControls(View v, List<View> controls) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.isClickable() && !isEmptyLabel(v)) {
            controls.add(v);
        }
        if (v instanceof ViewGroup && !(v instanceof AbsListView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectControls(g.getChildAt(i), controls);
            }
        }
    }

    /** A text that code fills and has not filled yet: nothing to see or tap */
    private static boolean isEmptyLabel(View v) {
        // Buttons are TextViews too, so an empty button with no background is skipped. An EditText
        // is always kept, even when empty.
        return v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() == 0
                && v.getBackground() == null;
    }

    /** The control's rectangle on the screen, once it is known to have a size, to lie on the screen and to take a touch */
    private static Rect checkControl(View root, View v) {
        String name = name(v);
        assertTrue(name + " is shown", v.isShown());
        assertTrue(name + " has a size: " + v.getWidth() + "x" + v.getHeight(), v.getWidth() > 0 && v.getHeight() > 0);
        Rect r = new Rect();
        // The returned rectangle is the visible, clipped part in screen coordinates, and its
        // centre is where touch taps.
        boolean visible = v.getGlobalVisibleRect(r);
        // Inside a scroller or pager the screen and hit tests are skipped, because that parent can
        // bring the view into place.
        if (inScroller(v)) {
            return r;
        }
        Rect screen = new Rect(0, 0, root.getWidth(), root.getHeight());
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        // Tests the full, unclipped bounds. A view at x 300 that is 100 wide reaches 400, so on a
        // 360-wide root it fails even though part of it shows.
        assertTrue(name + " lies on the screen: " + xy[0] + "," + xy[1] + " " + v.getWidth() + "x" + v.getHeight(),
                visible && screen.contains(new Rect(xy[0], xy[1], xy[0] + v.getWidth(), xy[1] + v.getHeight())));
        View hit = hit(root, r.centerX(), r.centerY());
        // The check passes if the hit is the view itself, a child inside it, or a clickable parent
        // that wraps it.
        assertTrue(name + " takes the touch at its centre, not " + (hit == null ? "nothing" : name(hit)),
                hit == v || isAncestor(v, hit) || isAncestor(hit, v));
        return r;
    }

    private static boolean inScroller(View v) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof ScrollView || p instanceof HorizontalScrollView || p instanceof AbsListView
                    || p instanceof ViewPager) {
                return true;
            }
        }
        return false;
    }

    /** The view that a touch at x, y goes to: the top-most clickable view there, as a view group hands it on */
    private static View hit(View v, int x, int y) {
        Rect r = new Rect();
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(r) || !r.contains(x, y)) {
            return null;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are tried from last to first, because later children draw on top. Only
            // index order counts here, not elevation.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View h = hit(g.getChildAt(i), x, y);
                if (h != null) {
                    return h;
                }
            }
        }
        // A view that is not clickable gives null, so the search falls back to the next sibling or
        // to the parent.
        return v.isClickable() || v.isLongClickable() ? v : null;
    }

    private static boolean isAncestor(View ancestor, View v) {
        // A null v gives false. The walk starts at the parent, so a view is never its own
        // ancestor.
        for (Object p = v == null ? null : v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static String name(View v) {
        // Views without an id show only their class name, for example "Button" versus "Button
        // login".
        String id = v.getId() == View.NO_ID ? "" : " " + v.getResources().getResourceEntryName(v.getId());
        return v.getClass().getSimpleName() + id;
    }
}
