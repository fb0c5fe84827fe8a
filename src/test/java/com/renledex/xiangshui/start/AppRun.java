package com.renledex.xiangshui.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renledex.xiangshui.utils.configs.SleepConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric the way Android would: launches the launcher activity the manifest names (the
 * Application the manifest names is already created by Robolectric), lets the main looper run with the clock
 * following the wall clock, answers each permission request as a user tapping "allow", launches every activity
 * the app starts in turn (pausing and stopping the one below, delivering results back when a started-for-result
 * activity finishes), starts the app's services it starts, and prints each screen (class and visible texts).
 */
public class AppRun {

    /**
     * Wall time slept per step. The clock moves by at least this much each step.
     */
    private static final long STEP_MS = 20;

    /** An activity in the back stack */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final int requestCode;
        boolean resumed;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final PrintStream out;
    private final Application app;
    /**
     * The back stack, bottom first. The last entry is the top screen.
     */
    private final List<Screen> stack = new ArrayList<>();
    private final Map<Object, Boolean> answered = new IdentityHashMap<>();
    private final Map<Dialog, Boolean> printedDialogs = new IdentityHashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private Activity printed;
    private final List<Class<?>> screens = new ArrayList<>();
    private final List<Fragment> fragments = new ArrayList<>();
    private int toasts;
    private long clock = System.nanoTime();

    public AppRun(PrintStream out) {
        this.out = out;
        this.app = RuntimeEnvironment.getApplication();
    }

    /**
     * Points the app's host setting at the web API on 127.0.0.1:port the way ServiceHostChangeActivity saves it
     * (the keys SplashActivity reads back when apk_first_install is set)
     */
    public static void pointHostAt(int port) {
        String host = "http://127.0.0.1:" + port;
        SharedPreferences sp = RuntimeEnvironment.getApplication()
                .getSharedPreferences(SleepConfig.CONFIG_USER, Context.MODE_PRIVATE);
        // commit rather than apply, so the values are written before the app is launched.
        sp.edit().putString("api_infos", host)
                .putString("h5_infos", host)
                .putString("socket_infos", "127.0.0.1")
                .putString("port_infos", "8090")
                .putString("report_infos", host + "/report/")
                .putBoolean("apk_first_install", true)
                .commit();
    }

    /** Launches the manifest's launcher activity as the home screen would */
    public Activity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        out.println("launch " + launch.getComponent().getClassName() + " (application "
                + app.getClass().getName() + ")");
        open(launch, null, -1);
        return top();
    }

    /** The activity on top of the back stack, null if none */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** The classes of the screens shown so far, in order */
    public List<Class<?>> screens() {
        return screens;
    }

    /** Runs the app until the top activity is of the class given; fails after timeoutMs */
    public <T extends Activity> T runUntil(Class<T> screen, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            Activity top = top();
            // A screen has to stay on top for another 300 ms, so one that shows and at once hands
            // over to the next is not taken.
            if (screen.isInstance(top) && !top.isFinishing()) {
                runFor(300);
                top = top();
                if (screen.isInstance(top) && !top.isFinishing()) {
                    return screen.cast(top);
                }
            }
            // Checked after a step, so at least one step always runs, even when timeoutMs is 0.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + screen.getSimpleName() + " within " + timeoutMs + " ms; on top: "
                        + (top == null ? "nothing" : top.getClass().getSimpleName()));
            }
        }
    }

    /** Lets the app run for ms milliseconds */
    public void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Runs at least one step, even when ms is 0 or negative.
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** A tap on a view of the top screen, as a user would */
    public void tap(View v) {
        out.println("  tap: " + label(v));
        v.performClick();
        step();
    }

    /** Types text into a field, as a user would */
    public void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        out.println("  type: " + (isPassword(field) ? mask(text) : text));
    }

    /** Prints a line of the run */
    public void note(String line) {
        out.println(line);
    }

    /** Prints the top screen again (after a tap that changed it) */
    public void printTop(String title) {
        Activity top = top();
        out.println("== " + title + ": " + texts(top.getWindow().getDecorView()));
    }

    /** Finishes every activity left (the run's end) */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (!s.activity().isFinishing()) {
                s.activity().finish();
            }
        }
        closeFinished();
        // Discards whatever the finishing activities started, so none of it is left queued for a
        // later run.
        while (shadowOf(app).getNextStartedActivityForResult() != null) {
            // started while closing: not launched
        }
        shadowOf(app).clearNextStartedActivities();
        stopClockTasks();
    }

    /**
     * Ends the clock threads of the run's fragments now (see stopClockTask): while one runs, the fake clock runs far
     * ahead of the wall clock and the app's own timeouts fire at once
     */
    public void stopClockTasks() {
        for (Fragment f : fragments) {
            stopClockTask(f);
        }
    }

    /** Keeps every fragment the run's activities make, with their children */
    private void watchFragments(Activity a) {
        a.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                fragments.add(f);
            }
        }, true);
    }

    /**
     * Ends a fragment's clock thread (the home tab's sleep clock), which ticks with SystemClock.sleep(1000) until its
     * flag is cleared: under Robolectric that sleep only moves the fake clock, so the thread would spin on after the
     * run and flood the main looper of every later run in this JVM
     */
    private static void stopClockTask(Fragment f) {
        // Walks up to Fragment and clears the first field of that name. A fragment with no such
        // field is left as is.
        for (Class<?> c = f.getClass(); c != Fragment.class; c = c.getSuperclass()) {
            try {
                Field flag = c.getDeclaredField("isClockTaskRun");
                flag.setAccessible(true);
                flag.setBoolean(f, false);
                return;
            } catch (NoSuchFieldException e) {
                // not in this class
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /* ---------------- one step of the main looper ---------------- */

    private void step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long now = System.nanoTime();
        long elapsed = (now - clock) / 1000000;
        clock = now;
        // Moves the fake clock forward by the wall time since the last step, so delayed posts fire
        // on the same schedule as on a device. For example, a 20 ms sleep plus 5 ms of work
        // advances it 25 ms. The first step also covers the time since construction.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        // Runs what is due at the new time, including tasks the delayed ones just posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Prints before answering or opening anything, so a screen that is about to be covered is
        // still printed.
        printNews();
        answerPermissionRequests();
        startServices();
        openStarted();
        closeFinished();
        printNews();
    }

    private void answerPermissionRequests() {
        if (stack.isEmpty()) {
            return;
        }
        // Only the top activity's request is answered.
        Screen s = stack.get(stack.size() - 1);
        ShadowActivity.PermissionsRequest req = shadowOf(s.activity()).getLastRequestedPermission();
        // Keyed by object identity, so the same pending request is not answered again on every
        // step.
        if (req == null || answered.containsKey(req)) {
            return;
        }
        answered.put(req, true);
        // the system's permission dialog comes over the activity: paused, answered, resumed
        pause(s);
        shadowOf(app).grantPermissions(req.requestedPermissions);
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = PackageManager.PERMISSION_GRANTED;
            out.println("  permission " + req.requestedPermissions[i].replace("android.permission.", "")
                    + " asked: allow");
        }
        // the system's answer comes back as the result of its permission activity
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Routed like the system's reply, which reaches onRequestPermissionsResult of the
        // activity.
        shadowOf(s.activity()).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode,
                Activity.RESULT_OK, data);
        resume(s);
    }

    private void startServices() {
        ShadowApplication sa = shadowOf(app);
        Intent intent;
        while ((intent = sa.getNextStartedService()) != null) {
            Class<?> cls = appComponent(intent, false);
            // Services outside the app are skipped and never run.
            if (cls == null) {
                continue;
            }
            // One instance per service class: it is created on the first start, and later starts
            // only deliver onStartCommand with a rising startId.
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                out.println("  service started: " + cls.getSimpleName());
                @SuppressWarnings("unchecked")
                Class<? extends Service> service = (Class<? extends Service>) cls;
                c = Robolectric.buildService(service, intent).create();
                services.put(cls, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void openStarted() {
        ShadowApplication sa = shadowOf(app);
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult ifr;
        while ((ifr = sa.getNextStartedActivityForResult()) != null) {
            started.add(ifr);
        }
        // Also clears the plain started-activity record so these starts are not seen again.
        sa.clearNextStartedActivities();
        // The drain yields starts newest first. Reversing opens them in the order the app made
        // them, so the last one ends on top.
        Collections.reverse(started);
        for (ShadowActivity.IntentForResult f : started) {
            Screen caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            open(f.intent, caller, f.requestCode);
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Screen caller, int requestCode) {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            return; // the system's permission dialog, answered in answerPermissionRequests
        }
        Class<?> cls = appComponent(intent, true);
        if (cls == null) {
            out.println("  started outside the app: " + intent);
            // A request outside the app gets an immediate cancel so the caller is not left
            // waiting.
            if (caller != null && requestCode >= 0) {
                shadowOf(caller.activity()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        // The matching activity is finished too, not reused: a fresh instance is built below, and
        // closeFinished removes the finished ones on a later pass.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().getClass() == cls) {
                    for (int j = stack.size() - 1; j >= i; j--) {
                        stack.get(j).activity().finish();
                    }
                    break;
                }
            }
        }
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            pause(below);
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
        // Hooked before setup so fragments made in onCreate are kept.
        watchFragments(c.get());
        Screen s = new Screen(c, caller, requestCode);
        stack.add(s);
        c.setup();
        s.resumed = true;
        // As on a device, the one below stops only after the new one has resumed.
        if (below != null && !below.stopped) {
            below.controller.stop();
            below.stopped = true;
        }
        // Runs what the new activity posted during its setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes finished activities; the one that comes back on top gets its result and is resumed */
    private void closeFinished() {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen s = stack.get(i);
                if (!s.activity().isFinishing()) {
                    continue;
                }
                changed = true;
                boolean wasTop = i == stack.size() - 1;
                pause(s);
                stack.remove(i);
                // A result is delivered only while the caller is still on the stack.
                if (s.caller != null && s.requestCode >= 0 && stack.contains(s.caller)) {
                    ShadowActivity sh = shadowOf(s.activity());
                    shadowOf(s.caller.activity()).callOnActivityResult(s.requestCode, sh.getResultCode(),
                            sh.getResultIntent());
                }
                // The one coming back resumes before the finished one stops and is destroyed,
                // matching the order on a device.
                if (wasTop && !stack.isEmpty()) {
                    Screen back = stack.get(stack.size() - 1);
                    if (!back.activity().isFinishing()) {
                        if (back.stopped) {
                            back.controller.restart();
                            back.stopped = false;
                        }
                        resume(back);
                    }
                }
                if (!s.stopped) {
                    s.controller.stop();
                    s.stopped = true;
                }
                s.controller.destroy();
                // The stack changed under the loop and the callbacks may have finished others, so
                // the scan restarts from the top.
                break;
            }
        }
    }

    private void pause(Screen s) {
        if (s.resumed) {
            s.controller.pause();
            s.resumed = false;
        }
    }

    private void resume(Screen s) {
        if (!s.resumed) {
            s.controller.resume();
            s.resumed = true;
        }
    }

    /** The class of an app component the intent names (explicit, or resolved in the app's manifest) */
    private Class<?> appComponent(Intent intent, boolean activity) {
        String name = null;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo ri = activity ? app.getPackageManager().resolveActivity(intent, 0)
                    : app.getPackageManager().resolveService(intent, 0);
            // Only a component of this package counts; one that resolves elsewhere gives null.
            if (ri != null && ri.activityInfo != null && app.getPackageName().equals(ri.activityInfo.packageName)) {
                name = ri.activityInfo.name;
            } else if (ri != null && ri.serviceInfo != null
                    && app.getPackageName().equals(ri.serviceInfo.packageName)) {
                name = ri.serviceInfo.name;
            }
        }
        if (name == null) {
            return null;
        }
        try {
            // Loaded through the app's class loader. A name with no class behind it counts as
            // outside the app.
            return Class.forName(name, true, app.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Registers an e-mail account on the web API stand-in and sets its profile, posting what RegisterActivity
     * (through RegisterUtils) and then SexSelectActivity post; the app itself is not involved
     */
    public static void registerAccount(int port, String email, String password) throws IOException {
        String host = "http://127.0.0.1:" + port;
        Map<String, String> args = new LinkedHashMap<>();
        args.put("username", email);
        args.put("password", password);
        args.put("type", "1");
        args.put("IMEI", "");
        // One-slot holder: the session cookie the register call sets is sent with the profile
        // edit.
        String[] cookie = new String[1];
        post(host + "/pro/account/register", args, cookie);
        args.clear();
        args.put("gender", "1");
        args.put("birthday", "1990-01-01");
        post(host + "/pro/account/user/edit", args, cookie);
    }

    private static String post(String url, Map<String, String> args, String[] cookie) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : args.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie[0] != null) {
            c.setRequestProperty("Cookie", cookie[0]);
        }
        // The body must be written before any header or response is read, since reading sends the
        // request.
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String set = c.getHeaderField("Set-Cookie");
        if (set != null) {
            // Keeps only the name=value part, dropping attributes such as Path.
            cookie[0] = set.split(";")[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
        }
        String answer = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        // Any answer without status 0 fails the run. Spaces are removed so that "status": 0 also
        // passes.
        if (!answer.replace(" ", "").contains("\"status\":0")) {
            throw new IOException(url + " answered " + answer);
        }
        return answer;
    }

    /* ---------------- printing ---------------- */

    private void printNews() {
        Activity top = top();
        // Compared by instance. A screen that comes back on top after another one is printed and
        // listed again.
        if (top != null && top != printed && !top.isFinishing()) {
            printed = top;
            screens.add(top.getClass());
            out.println("== " + top.getClass().getSimpleName() + ": " + texts(top.getWindow().getDecorView()));
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Each dialog instance is printed once, however long it stays shown.
            if (d.isShowing() && !printedDialogs.containsKey(d)) {
                printedDialogs.put(d, true);
                String t = texts(d.getWindow().getDecorView());
                out.println("  dialog " + d.getClass().getSimpleName() + (t.isEmpty() ? "" : ": " + t));
            }
        }
        int n = ShadowToast.shownToastCount();
        // Only the latest text is printed, even if several toasts were shown within one step.
        if (n > toasts) {
            toasts = n;
            out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The texts a user sees in a view tree: labels, buttons, and fields ([text] or [hint]) */
    public static String texts(View root) {
        // Identical texts show once, in the order first met.
        Set<String> texts = new LinkedHashSet<>();
        collect(root, texts);
        StringBuilder sb = new StringBuilder();
        for (String t : texts) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(t);
        }
        // Capped at 400 characters so long lists stay on one readable line.
        return sb.length() > 400 ? sb.substring(0, 400) + " ..." : sb.toString();
    }

    private static void collect(View v, Set<String> texts) {
        // A hidden view hides its whole subtree, so its children are not visited.
        if (!v.isShown()) {
            return;
        }
        // Checked before TextView, since an EditText is also a TextView.
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            String t = e.getText().toString();
            if (t.length() > 0) {
                // Password fields keep their length but not their content, e.g. "secret" prints as
                // [******].
                texts.add("[" + (isPassword(e) ? mask(t) : t) + "]");
            } else if (e.getHint() != null && e.getHint().length() > 0) {
                texts.add("[" + e.getHint() + "]");
            }
        } else if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim().replace('\n', ' ');
            if (t.length() > 0) {
                texts.add(t);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }

    private static String label(View v) {
        // Views without an id print their text or class name only.
        String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            return "\"" + ((TextView) v).getText() + "\"" + (id.isEmpty() ? "" : " (" + id + ")");
        }
        return id.isEmpty() ? v.getClass().getSimpleName() : id;
    }

    private static boolean isPassword(EditText e) {
        // A field counts as a password by its input type or by a password transformation.
        int variation = e.getInputType() & InputType.TYPE_MASK_VARIATION;
        return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                || e.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod;
    }

    private static String mask(String t) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            sb.append('*');
        }
        return sb.toString();
    }
}
