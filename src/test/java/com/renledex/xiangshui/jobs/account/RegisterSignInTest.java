/*
 * Robolectric tests that drive the app from launch through its sign-in, register, password-reset
 * and third-party sign-in screens, against a local WebApiServer that setUp starts for each test.
 * Each test reaches the login screen through toLogin, which launches AppRun, picks the country and
 * waits, then taps and types through the screens with AppRun. Results are checked on three sides:
 * the signed-in GlobalInfo.user, the latest toast or dialog, and the server's own records
 * (passwordMatches, lastCodeFor). setUp and tearDown save and restore the default locale, a system
 * property and static state that some tests change, so each test starts alike. Screens built in
 * code without ids are searched by walking the view tree with first and withText.
 */
package com.renledex.xiangshui.jobs.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.mine.activitys.AccountManagerActivity;
import com.renledex.xiangshui.mine.activitys.SettingActivity;
import com.renledex.xiangshui.splash.activities.CheckoutActivity;
import com.renledex.xiangshui.splash.activities.ForgetPhoneActivity;
import com.renledex.xiangshui.splash.activities.GuideActivity;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.splash.activities.PasswordSetActivity;
import com.renledex.xiangshui.splash.activities.RegisterActivity;
import com.renledex.xiangshui.splash.activities.SexSelectActivity;
import com.renledex.xiangshui.splash.activities.TimeTableActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.configs.SleepConfig;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.umeng.socialize.UMShareAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import standin.webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Register (e-mail and phone), sign in and out, forgotten password and third-party sign-in, run from the app's start
 * through its own screens against the web API stand-in
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterSignInTest {

    /**
     * Bound passed to every runUntil wait in this class; runFor calls use their own shorter fixed
     * spans.
     */
    static final long TIMEOUT = 30000;

    /**
     * Started fresh in each setUp, and replaced inside the country test, which needs a fixed port.
     */
    private WebApiServer server;
    private AppRun run;
    /**
     * Default locale as found before the test, put back in tearDown because several tests switch
     * it to Simplified Chinese.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        // A static field, so it is cleared before and after each test to keep a language chosen in
        // one test out of the next.
        LanguageUtil.languageAssign = null;
        // Built with port 0 here; the port actually in use is always read back through getPort,
        // both for pointHostAt and for direct requests.
        server = new WebApiServer(0);
        server.start();
        // Set before AppRun is built and cleared again in tearDown, so the property holds only for
        // this test.
        System.setProperty("robolectric.bindRealServices", "true");
        // The app's host is pointed at this server before any test launches the app, so its
        // requests reach this server.
        AppRun.pointHostAt(server.getPort());
        run = new AppRun(System.out);
    }

    @After
    public void tearDown() {
        // The app run is closed before the server stops, so the app is no longer running when its
        // server goes away.
        run.close();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
        Locale.setDefault(locale);
        LanguageUtil.languageAssign = null;
        // Clears the WeChat profile that one test installs, so a later test meets the unset case
        // again.
        UMShareAPI.setProfileForTests(null);
    }

    /**
     * Launch, choose China as the country, then wait for the login screen; most tests start here.
     */
    private LoginActivity toLogin() {
        run.launch();
        StartRun.chooseCountry(run, "CN");
        return run.runUntil(LoginActivity.class, TIMEOUT);
    }

    private RegisterActivity toRegister() {
        LoginActivity login = toLogin();
        // The register link on the login screen opens the register screen that toRegister waits
        // for.
        run.tap(login.findViewById(R.id.login_tv_goto_regist));
        return run.runUntil(RegisterActivity.class, TIMEOUT);
    }

    private String lastToast() {
        // For toasts made with plain text; tip reads toasts whose text sits in a custom view.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of the last tip (DialogUtil.showTips: a toast showing a text view) */
    static String tip() {
        // Reads the text view set as the toast's view, because such a tip carries no plain toast
        // text.
        return ((android.widget.TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** Taps a view of the dialog shown last */
    static void tapInDialog(AppRun run, int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails with a clear message instead of a null pointer when no dialog has been shown.
        assertNotNull("a dialog is shown", d);
        run.tap(d.findViewById(id));
    }

    private void registerEmail(RegisterActivity reg, String email, String password) {
        // Fills the e-mail fields, checks the clause box and taps register; the caller waits for
        // whatever screen follows.
        run.type((EditText) reg.findViewById(R.id.register_email_num), email);
        run.type((EditText) reg.findViewById(R.id.register_email_psw), password);
        ((CheckBox) reg.findViewById(R.id.regist_clause)).setChecked(true);
        run.tap(reg.findViewById(R.id.regist_eintragung));
    }

    /** Sex, birthday wheel, then the time table: a new account's profile set-up ends on the guide */
    private void setUpProfile() {
        // A new account goes through sex selection first; choosing female here is what makes the
        // e-mail test expect gender 2.
        SexSelectActivity sex = run.runUntil(SexSelectActivity.class, TIMEOUT);
        run.tap(sex.findViewById(R.id.sex_select_female));
        run.tap(sex.findViewById(R.id.sex_select_bt_confirm));
        TimeTableActivity tt = run.runUntil(TimeTableActivity.class, TIMEOUT);
        // The time table is completed with whatever values it shows, without changing them.
        run.tap(tt.findViewById(R.id.complete));
        run.runUntil(GuideActivity.class, TIMEOUT);
    }

    @Test
    public void registerByEmailSetsUpTheProfile() {
        RegisterActivity reg = toRegister();
        registerEmail(reg, "new@example.com", "abc12345");
        setUpProfile();
        // Checks the signed-in user on the app side and the stored password on the server side.
        assertEquals("new@example.com", GlobalInfo.user.email);
        assertEquals(2, GlobalInfo.user.gender);
        assertTrue(server.passwordMatches(GlobalInfo.user.getUserId(), "abc12345"));
    }

    @Test
    public void anEmailAlreadyRegisteredIsRefused() throws Exception {
        // Creates the account straight on the server before launch, so the app's own registration
        // meets an e-mail already taken.
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        RegisterActivity reg = toRegister();
        registerEmail(reg, StartRun.ACCOUNT, "other123");
        // A fixed wait, not runUntil, because the expected outcome is that the screen does not
        // change.
        run.runFor(2000);
        assertEquals(reg.getString(R.string.email_is_registed), lastToast());
        assertTrue(run.top() instanceof RegisterActivity);
    }

    @Test
    public void registerByPhoneWithTheCodeSent() {
        // Both the JVM default locale and the Robolectric resource qualifiers are set to
        // Simplified Chinese before launch, so code and resources agree.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        RegisterActivity reg = toRegister();
        String phone = "13800138001";
        run.type((EditText) reg.findViewById(R.id.register_phone_num), phone);
        Button getCode = (Button) reg.findViewById(R.id.register_get_code);
        run.tap(getCode);
        run.runFor(1500);
        // The code the server recorded for this number; the test has no other way to learn it.
        String code = server.lastCodeFor(phone);
        assertNotNull("a code was sent to " + phone, code);
        // the resend countdown of TimeCountUtil runs on the button
        assertFalse(getCode.isEnabled());
        assertFalse(reg.getString(R.string.register_get_code).contentEquals(getCode.getText()));
        ((CheckBox) reg.findViewById(R.id.regist_clause)).setChecked(true);
        // a wrong code first
        EditText codeField = (EditText) reg.findViewById(R.id.register_phone_code);
        // Picks a code sure to differ from the real one: if the server sent "1234" the test types
        // "4321", otherwise "1234".
        run.type(codeField, code.equals("1234") ? "4321" : "1234");
        run.tap(reg.findViewById(R.id.regist_eintragung));
        run.runFor(2000);
        // The wrong code keeps the app on the register screen; the right one then leads to setting
        // a password.
        assertTrue(run.top() instanceof RegisterActivity);
        run.type(codeField, code);
        run.tap(reg.findViewById(R.id.regist_eintragung));
        PasswordSetActivity pw = run.runUntil(PasswordSetActivity.class, TIMEOUT);
        run.type((EditText) pw.findViewById(R.id.password_set_password), "phone123");
        run.tap(pw.findViewById(R.id.password_set_confirm));
        setUpProfile();
        assertEquals(phone, GlobalInfo.user.mobile);
        assertTrue(server.passwordMatches(GlobalInfo.user.getUserId(), "phone123"));
    }

    @Test
    public void aWrongPasswordIsRefusedTheRightOneSignsIn() throws Exception {
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        LoginActivity login = toLogin();
        StartRun.signIn(run, login, StartRun.ACCOUNT, "wrong123");
        // Gives the refused sign-in time to answer before checking that the login screen is still
        // on top.
        run.runFor(3000);
        assertTrue(run.top() instanceof LoginActivity);
        assertEquals("wrong password", tip());
        StartRun.signIn(run, login, StartRun.ACCOUNT, StartRun.PASSWORD);
        run.runUntil(MainActivity.class, TIMEOUT);
        assertEquals(StartRun.ACCOUNT, GlobalInfo.user.email);
    }

    @Test
    public void aForgottenPasswordIsSetAnewByEmail() throws Exception {
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        LoginActivity login = toLogin();
        // The header's right button opens the reset flow, whose first screen reuses
        // PasswordSetActivity with its field taking the account.
        run.tap(login.findViewById(R.id.head_right));
        PasswordSetActivity find = run.runUntil(PasswordSetActivity.class, TIMEOUT);
        run.type((EditText) find.findViewById(R.id.password_set_password), StartRun.ACCOUNT);
        run.tap(find.findViewById(R.id.password_set_confirm));
        CheckoutActivity check = run.runUntil(CheckoutActivity.class, TIMEOUT);
        run.runFor(1500);
        String code = server.lastCodeFor(StartRun.ACCOUNT);
        assertNotNull(code);
        // The checkout screen has no ids to look up, so its first text field and the button
        // labelled confirm are found by walking the view tree.
        EditText codeField = first(check, EditText.class);
        run.type(codeField, code);
        run.tap(withText(check, check.getString(R.string.confirm)));
        PasswordSetActivity set = run.runUntil(PasswordSetActivity.class, TIMEOUT);
        run.type((EditText) set.findViewById(R.id.password_set_password), "newpass9");
        run.tap(set.findViewById(R.id.password_set_confirm));
        run.runFor(2000);
        // After the new password is set, the flow ends back on the login screen, where the new
        // password must sign in.
        login = run.runUntil(LoginActivity.class, TIMEOUT);
        StartRun.signIn(run, login, StartRun.ACCOUNT, "newpass9");
        run.runUntil(MainActivity.class, TIMEOUT);
        assertTrue(server.passwordMatches(GlobalInfo.user.getUserId(), "newpass9"));
    }

    /** Posts a form to the web API stand-in as the app's register screens do (no session) */
    private void post(String path, String... keyValues) throws Exception {
        // Builds an URL-encoded form body from alternating keys and values, for example ("a", "x
        // y") gives "a=x+y"; keyValues must come in pairs, or keyValues[i + 1] reads past the end.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        // The app's registration path, called directly on this server's loopback address.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes("UTF-8"));
        }
        // Reading the response is what sends the request; HttpURLConnection throws here on an
        // error status, which fails the test.
        c.getInputStream().close();
    }

    @Test
    public void aForgottenPasswordIsSetAnewByPhoneAfterAWrongCode() throws Exception {
        String phone = "13700137003";
        // Registers the phone account through the server before launch: ask for a code, then
        // register with the code read back from the server.
        post("/pro/account/code/send", "username", "+86 " + phone, "type", "2");
        post("/pro/account/register", "username", "+86 " + phone, "password", "phone123", "type", "2",
                "code", server.lastCodeFor(phone));
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        LoginActivity login = toLogin();
        run.tap(login.findViewById(R.id.head_right));
        // In the Chinese locale the reset button shows a dialog first; its cancel button is what
        // leads to the phone reset screen.
        tapInDialog(run, R.id.dialog_exit_cancel);
        ForgetPhoneActivity forget = run.runUntil(ForgetPhoneActivity.class, TIMEOUT);
        // phone, then the code beside its button, then the new password (a screen built in code)
        EditText phoneField = first(forget, EditText.class);
        // Relies on the order the screen builds its children: child 2 is a row holding the code
        // field first, and child 3 is the password field; reordering them breaks these casts.
        ViewGroup root = (ViewGroup) phoneField.getParent();
        EditText codeField = (EditText) ((ViewGroup) root.getChildAt(2)).getChildAt(0);
        EditText pwField = (EditText) root.getChildAt(3);
        run.type(phoneField, phone);
        run.tap(withText(forget, forget.getString(R.string.register_get_code)));
        run.runFor(1500);
        String code = server.lastCodeFor(phone);
        assertNotNull(code);
        // Same wrong-code choice as in the register test, so the first confirm must be refused.
        run.type(codeField, code.equals("1234") ? "4321" : "1234");
        run.type(pwField, "reset456");
        Button confirm = (Button) withText(forget, forget.getString(R.string.confirm));
        run.tap(confirm);
        run.runFor(2000);
        assertEquals("wrong or expired verification code", lastToast());
        assertTrue(run.top() instanceof ForgetPhoneActivity);
        run.type(codeField, code);
        run.tap(confirm);
        login = run.runUntil(LoginActivity.class, TIMEOUT);
        assertEquals(forget.getString(R.string.set_password_success), lastToast());
        // After the reset, the login screen comes back with the phone number already filled in.
        assertEquals(phone, ((EditText) login.findViewById(R.id.login_account)).getText().toString());
        StartRun.signIn(run, login, phone, "reset456");
        // This account was created through post and never set up a profile, so signing in leads to
        // sex selection.
        run.runUntil(SexSelectActivity.class, TIMEOUT);
        assertEquals(phone, GlobalInfo.user.mobile);
    }

    @Test
    public void googleSignInFailsAsTheCodeSaysUnlessTheStandInIsSet() {
        LoginActivity login = toLogin();
        run.tap(login.findViewById(R.id.google_login));
        run.runFor(1500);
        assertTrue(run.top() instanceof LoginActivity);
        // With nothing prepared for Google sign-in, the tap leaves the login screen in place and
        // shows the authorization-failed toast.
        assertEquals(login.getString(R.string.get_author_failed), lastToast());

        // With an account prepared first, the next tap reaches profile set-up, and the user's
        // nickname comes from that account.
        GoogleSignIn.setNextAccountForTests(new GoogleSignInAccount("g-42", "Goo Gle"));
        run.tap(login.findViewById(R.id.google_login));
        run.runUntil(SexSelectActivity.class, TIMEOUT);
        assertEquals("Goo Gle", GlobalInfo.user.nickname);
    }

    @Test
    public void wechatSignInNeedsWeChatInstalledAndAProfileFromTheStandIn() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        LoginActivity login = toLogin();
        View wechat = login.findViewById(R.id.register_weixin_iv);
        run.tap(wechat);
        // With no WeChat package installed, the tap only shows this toast.
        assertEquals(login.getString(R.string.weixin_not_installed), lastToast());
        // Registers a package under WeChat's package name with Robolectric's package manager, so
        // the check for an installed app now passes.
        PackageInfo weChatApp = new PackageInfo();
        weChatApp.packageName = "com.tencent.mm";
        weChatApp.applicationInfo = new ApplicationInfo();
        weChatApp.applicationInfo.packageName = weChatApp.packageName;
        shadowOf(login.getPackageManager()).installPackage(weChatApp);
        run.tap(wechat);
        run.runFor(1000);
        // The app is now installed but no profile is set, so authorization still fails and the
        // login screen stays.
        assertEquals(login.getString(R.string.get_author_failed), lastToast());
        assertTrue(run.top() instanceof LoginActivity);

        // Profile fields handed back to the next WeChat sign-in; screen_name becomes the nickname
        // checked below.
        HashMap<String, String> profile = new HashMap<>();
        profile.put("screen_name", "Wei Xin");
        profile.put("unionid", "wx-u7");
        profile.put("openid", "wx-o7");
        UMShareAPI.setProfileForTests(profile);
        run.tap(wechat);
        run.runUntil(SexSelectActivity.class, TIMEOUT);
        assertEquals("Wei Xin", GlobalInfo.user.nickname);
    }

    @Test
    public void facebookAnswersNotSignedInUnlessSet() throws Exception {
        LoginActivity login = toLogin();
        run.tap(login.findViewById(R.id.facebook_login));
        run.runFor(1000);
        assertTrue(run.top() instanceof LoginActivity);
        // The tip is the login_canceled string formatted with the Facebook label.
        assertEquals(login.getString(R.string.login_canceled, login.getString(R.string.Facebook)), tip());

        // A login result with a token for user fb-7, the public_profile permission granted and
        // none declined, plus a matching profile for the graph request.
        LoginManager.setNextResultForTests(new LoginResult(new AccessToken("t", "app", "fb-7"),
                Collections.singleton("public_profile"), Collections.<String>emptySet()));
        GraphRequest.setMeForTests(new JSONObject().put("id", "fb-7").put("name", "Face Book"));
        run.tap(login.findViewById(R.id.facebook_login));
        // a first third-party sign-in sets up the profile
        run.runUntil(SexSelectActivity.class, TIMEOUT);
        assertEquals("Face Book", GlobalInfo.user.nickname);
    }

    /** Last signed in by Facebook, whose account was unbound since: the start leads to the login screen */
    @Test
    public void aFacebookSignInWithoutItsSavedAccountStartsOnTheLoginScreen() {
        // commit writes synchronously, so these values are stored before launch reads them; the
        // test passes when toLogin reaches the login screen within TIMEOUT.
        RuntimeEnvironment.getApplication().getSharedPreferences(SleepConfig.CONFIG_USER, Context.MODE_PRIVATE)
                .edit().putInt("THIRD_PART_LOGIN_KEY", 3).putInt("third_login_type", 103).commit();
        toLogin();
    }

    @Test
    public void logoutFromTheSettingsLeadsBackToTheLoginScreen() throws Exception {
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        StartRun.signIn(run, toLogin(), StartRun.ACCOUNT, StartRun.PASSWORD);
        LoginActivity login = logout(run.runUntil(MainActivity.class, TIMEOUT));
        // After log out, the login screen's password field is empty.
        assertEquals("", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
    }

    /** Mine tab, settings, account, log out, confirmed: back on the login screen */
    private LoginActivity logout(MainActivity main) {
        run.tap(main.findViewById(R.id.main_menu_dt_mine));
        // Gives the mine tab time to show before its setting item is looked up.
        run.runFor(1000);
        run.tap(main.findViewById(R.id.mine_item_setting));
        SettingActivity setting = run.runUntil(SettingActivity.class, TIMEOUT);
        run.tap(setting.findViewById(R.id.setting_item_account));
        AccountManagerActivity account = run.runUntil(AccountManagerActivity.class, TIMEOUT);
        run.tap(account.findViewById(R.id.accout_manager_tv_logout));
        // Log out asks for confirmation in a dialog; tapping confirm is what returns to the login
        // screen.
        tapInDialog(run, R.id.dialog_exit_confirm);
        return run.runUntil(LoginActivity.class, TIMEOUT);
    }

    @Test
    public void theCountryPickedOnAFreshInstallStaysTheAccountsAfterSigningInAgain() throws Exception {
        // outside China the app uses the overseas environment, whose host is fixed at 127.0.0.1:8080
        server.stop();
        // The fresh server takes port 8080, the host is pointed at it again, and only then is the
        // account registered, so the account lands on the server the app will use.
        server = new WebApiServer(8080);
        server.start();
        AppRun.pointHostAt(server.getPort());
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
        run.launch();
        StartRun.chooseCountry(run, "NL");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        LoginActivity login = logout(run.runUntil(MainActivity.class, TIMEOUT));
        StartRun.signIn(run, login, StartRun.ACCOUNT, StartRun.PASSWORD);
        run.runUntil(MainActivity.class, TIMEOUT);
        // The chosen country is checked both in the app's saved preferences and in the server's
        // answer for this account.
        assertEquals("NL", SPUtils.get("key_country_code", ""));
        Map<String, Object> account = new HashMap<>();
        account.put("username", StartRun.ACCOUNT);
        assertTrue(NetUtils.post(WebUrlConfig.URL_COUNTRY_CODE, account).contains("\"countryCode\":\"NL\""));
    }

    /** The first view of a class on a screen built in code (no ids) */
    static <T extends View> T first(Activity a, Class<T> cls) {
        // Passing null as text matches by class alone.
        return first(a.getWindow().getDecorView(), cls, null);
    }

    /** The text view (or button) showing this text */
    static TextView withText(Activity a, String text) {
        // Buttons match too, as Button extends TextView; the text must equal the label exactly.
        return first(a.getWindow().getDecorView(), TextView.class, text);
    }

    private static <T extends View> T first(View v, Class<T> cls, String text) {
        // Depth-first, a parent before its children, and the first match wins; with a text given,
        // v is cast to TextView, so cls must be TextView or a subclass.
        if (cls.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = first(g.getChildAt(i), cls, text);
                if (t != null) {
                    return t;
                }
            }
        }
        // Null when nothing in this subtree matches, which lets the caller go on to the next
        // sibling.
        return null;
    }
}
