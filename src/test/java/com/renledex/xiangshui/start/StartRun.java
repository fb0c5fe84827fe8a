package com.renledex.xiangshui.start;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.splash.activities.SelectCountryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.webapi.WebApiServer;

/**
 * The start of the app (README, "Start"): with the web API stand-in running in-process on 127.0.0.1 and an account
 * registered on it, the app is launched from its launcher activity on a fresh install and followed screen by
 * screen; a user picks China on the country screen, signs in on the login screen, and opens MainActivity's four
 * tabs. Run with: mvn -q test -Dtest=StartRun (not one of the project's tests: its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    public static final String ACCOUNT = "sleeper@example.com";
    public static final String PASSWORD = "sleep123";
    private static final long SCREEN_TIMEOUT = 30000;

    @Test
    public void start() throws Exception {
        // The port the server actually bound is read back with getPort() both to register the
        // account and to point the app at it.
        WebApiServer server = new WebApiServer(0);
        server.start();
        // Set before the app is launched and cleared in the finally block, so later tests in the
        // same JVM do not inherit it.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            AppRun.registerAccount(server.getPort(), ACCOUNT, PASSWORD);
            System.out.println("account " + ACCOUNT + " registered on the stand-in");
            // Done before launch() so the app's first requests already go to this port.
            AppRun.pointHostAt(server.getPort());
            AppRun run = new AppRun(System.out);
            run.launch();
            chooseCountry(run, "CN");
            LoginActivity login = run.runUntil(LoginActivity.class, SCREEN_TIMEOUT);
            signIn(run, login, ACCOUNT, PASSWORD);
            MainActivity main = run.runUntil(MainActivity.class, SCREEN_TIMEOUT);
            openTabs(run, main);
            run.close();
        } finally {
            System.clearProperty("robolectric.bindRealServices");
            server.stop();
        }
    }

    /** On the country screen (shown on a fresh install) a user picks the country and confirms */
    public static void chooseCountry(AppRun run, String code) {
        SelectCountryActivity screen = run.runUntil(SelectCountryActivity.class, SCREEN_TIMEOUT);
        // The first ListView in depth-first order from the decor view. get(0) throws if the screen
        // has none.
        ListView list = find(screen.getWindow().getDecorView(), ListView.class).get(0);
        // The name is in the JVM's default locale, e.g. "China" for "CN" under English. If no list
        // item equals it, nothing is picked, but confirm is still tapped.
        String name = new Locale("", code).getDisplayCountry();
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.setSelection(i);
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                run.note("  pick: " + name);
                break;
            }
        }
        // There is no break: every button whose text equals the confirm string is tapped.
        // contentEquals also matches styled (non-String) button text.
        for (Button b : find(screen.getWindow().getDecorView(), Button.class)) {
            if (screen.getString(R.string.confirm).contentEquals(b.getText())) {
                run.tap(b);
            }
        }
    }

    /** On the login screen a user types the account and password and taps the sign-in button */
    public static void signIn(AppRun run, LoginActivity login, String account, String password) {
        // findViewById returns a plain View; the cast throws ClassCastException if the id is not
        // an EditText.
        run.type((EditText) login.findViewById(R.id.login_account), account);
        run.type((EditText) login.findViewById(R.id.login_password), password);
        run.tap(login.findViewById(R.id.login));
    }

    /** Taps MainActivity's four tabs in turn; returns the fragment shown on each (null if none is shown) */
    public static List<Fragment> openTabs(AppRun run, MainActivity main) {
        // The returned list follows this order, and StartTest's expected fragment classes rely on
        // it.
        int[] tabs = {R.id.main_menu_dt_scene, R.id.main_menu_dt_reports, R.id.main_menu_dt_control,
                R.id.main_menu_dt_mine};
        List<Fragment> shown = new ArrayList<>();
        for (int id : tabs) {
            run.tap(main.findViewById(id));
            // Fragment transactions commit after the tap, not during it, so the loop runs for a
            // while before reading the container.
            run.runFor(1000);
            Fragment f = main.getFragmentManager().findFragmentById(R.id.main_fl_content);
            // A fragment that sits in the container but is hidden counts as nothing shown.
            boolean visible = f != null && f.isVisible();
            // Always one entry per tab, so the list has four entries, with null where no fragment
            // is visible.
            shown.add(visible ? f : null);
            run.note("  tab " + main.getResources().getResourceEntryName(id) + ": "
                    + (visible ? f.getClass().getSimpleName() + " shown: " + AppRun.texts(f.getView()) : "none shown"));
        }
        return shown;
    }

    /**
     * Pre-order search: v itself comes first, then its children in index order, recursively.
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
}
