/*
 * Drives the app's own screens under Robolectric against a local WebApiServer. Every test signs in
 * through AppRun and StartRun, reaches the profile or account screen by tapping views, acts there,
 * and checks tips, row texts, GlobalInfo.user or the server itself. Several tests close the run
 * and launch again, then read the values back on the screens that open next. setUp starts the
 * server and registers the account before anything launches; tearDown resets the locale, the
 * language override, the share library's test profile and the Facebook access token. spin turns
 * the wheel views by whole items for the height, weight and birthday test, and the last test
 * checks the conversions that test relies on.
 */
package com.renledex.xiangshui.jobs.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.mine.activitys.AccountManagerActivity;
import com.renledex.xiangshui.mine.activitys.BindAccountActivity;
import com.renledex.xiangshui.mine.activitys.BindAccountStep2Activity;
import com.renledex.xiangshui.mine.activitys.BindWechatActivity;
import com.renledex.xiangshui.mine.activitys.EditPswActivity;
import com.renledex.xiangshui.mine.activitys.ImageCropActivity;
import com.renledex.xiangshui.mine.activitys.SettingActivity;
import com.renledex.xiangshui.mine.activitys.UserInfoActivity;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.start.AppRun;
import com.renledex.xiangshui.start.StartRun;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.UnitConversionUtils;
import com.umeng.socialize.UMShareAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import standin.webapi.WebApiServer;

import static com.renledex.xiangshui.jobs.account.RegisterSignInTest.TIMEOUT;
import static com.renledex.xiangshui.jobs.account.RegisterSignInTest.tapInDialog;
import static com.renledex.xiangshui.jobs.account.RegisterSignInTest.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile (UserInfoActivity, avatar through ImageCropActivity) and the account (AccountManagerActivity, binding
 * a phone number, EditPswActivity), from a signed-in start through the app's own screens against the web API stand-in
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAccountTest {

    /**
     * Each test gets a new server, started in setUp and stopped in tearDown.
     */
    private WebApiServer server;
    private AppRun run;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        // Saved because the WeChat test changes the default locale; tearDown puts it back.
        locale = Locale.getDefault();
        // Cleared at both ends so a language set during one test does not reach the next.
        LanguageUtil.languageAssign = null;
        // Built with port 0; the port actually in use is read back with getPort for everything
        // below.
        server = new WebApiServer(0);
        server.start();
        System.setProperty("robolectric.bindRealServices", "true");
        // The app is pointed at the server's port before the run exists and before any launch.
        AppRun.pointHostAt(server.getPort());
        run = new AppRun(System.out);
        // The account is on the server before the first sign-in, so StartRun.signIn can use it.
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
    }

    @After
    public void tearDown() {
        run.close();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
        Locale.setDefault(locale);
        LanguageUtil.languageAssign = null;
        UMShareAPI.setProfileForTests(null);
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Each test begins here: the first launch passes country choice and LoginActivity, while later
     * launches in the same test wait for MainActivity directly.
     */
    private MainActivity signIn() {
        run.launch();
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        return run.runUntil(MainActivity.class, TIMEOUT);
    }

    /**
     * The profile row is tapped only after a 1000 ms run following the Mine tab, on whose page it
     * sits.
     */
    private UserInfoActivity openUserInfo(MainActivity main) {
        run.tap(main.findViewById(R.id.main_menu_dt_mine));
        run.runFor(1000);
        run.tap(main.findViewById(R.id.rl_user_info));
        return run.runUntil(UserInfoActivity.class, TIMEOUT);
    }

    /**
     * The path is the Mine tab, then settings, then the account row, and each step waits for the
     * next screen.
     */
    private AccountManagerActivity openAccountManager(MainActivity main) {
        run.tap(main.findViewById(R.id.main_menu_dt_mine));
        run.runFor(1000);
        run.tap(main.findViewById(R.id.mine_item_setting));
        SettingActivity setting = run.runUntil(SettingActivity.class, TIMEOUT);
        run.tap(setting.findViewById(R.id.setting_item_account));
        return run.runUntil(AccountManagerActivity.class, TIMEOUT);
    }

    /**
     * Turns a wheel by whole items as a finger does: a slow drag up by n items (down for n < 0), then let go; the
     * wheel settles and tells its listener. UserInfoActivity shows 5 items per wheel.
     */
    private void spin(WheelView w, int items) {
        // One item's height is the inner height over the 5 items shown: a 500 px wheel without
        // padding gives 100 px, so spin(w, 2) drags from y 250 to 50.
        float item = (w.getHeight() - w.getPaddingTop() - w.getPaddingBottom()) / 5f;
        // Fails at once if the wheel has no height yet, which a spin before layout would give.
        assertTrue("the wheel is laid out", item > 0);
        long t = SystemClock.uptimeMillis();
        float y = w.getHeight() / 2f;
        // A negative count gives a target below the middle, turning the drag downwards.
        float to = y - items * item;
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, to, 0));
        // The second move repeats the position a second later, so the last movement before release
        // is zero.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, 10, to, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 10, to, 0));
        // 300 ms lets the wheel settle and call its listener before the next step reads its row.
        run.runFor(300);
    }

    /**
     * This is the row's secondary text, where these screens show a value such as 5'10" or a bound
     * account's name.
     */
    private static String sub(Activity a, int item) {
        return ((SettingItem) a.findViewById(item)).getSubTitle();
    }

    /** The header's back arrow */
    private void back(Activity a) {
        // The 3000 ms run follows the back tap; in the wheel test the save tip is read after it.
        run.tap(a.findViewById(R.id.header_tv_left));
        run.runFor(3000);
    }

    @Test
    public void profileIsSavedOnTheServerAndShownAfterANewStart() throws Exception {
        UserInfoActivity info = openUserInfo(signIn());
        // Nickname, then gender: picking women and completing later reads back as gender 2.
        run.type((EditText) info.findViewById(R.id.userinfo_et_nick), "Sleepy Cat");
        run.tap(info.findViewById(R.id.userinfo_item_sex));
        run.tap(info.findViewById(R.id.userinfo_im_gender_select_women));
        run.tap(info.findViewById(R.id.userinfo_tv_gender_select_complete));
        // a new avatar: the gallery (outside the app) answers with a picture, ImageCropActivity crops it
        run.tap(info.findViewById(R.id.rl_user_header_pic));
        // This asks for a picture from outside the app; the test answers the request itself below.
        run.tap(info.findViewById(R.id.userinfo_tv_get_portrait_photo));
        // A real 80x60 PNG file is written, so the crop screen has an image to open.
        File picture = new File(Environment.getExternalStorageDirectory(), "picked.png");
        picture.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        run.note("  gallery answers: " + picture.getName());
        // Returns RESULT_OK with the file's Uri under request code 2, as the gallery would;
        // ImageCropActivity opens next.
        shadowOf(info).callOnActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ImageCropActivity crop = run.runUntil(ImageCropActivity.class, TIMEOUT);
        // Confirming the crop returns to UserInfoActivity with the new avatar.
        run.tap(RegisterSignInTest.withText(crop, crop.getString(R.string.confirm)));
        run.runUntil(UserInfoActivity.class, TIMEOUT);
        // Leaving the profile returns to MainActivity before the run is closed.
        back(info);
        run.runUntil(MainActivity.class, TIMEOUT);
        run.close();

        // a new start signs in again from the saved account: the server's profile is shown
        run.launch();
        // No login screen this time: the saved sign-in goes straight to MainActivity.
        UserInfoActivity again = openUserInfo(run.runUntil(MainActivity.class, TIMEOUT));
        assertEquals("Sleepy Cat", GlobalInfo.user.nickname);
        assertEquals(2, GlobalInfo.user.gender);
        // The avatar is a server path under /file/photo/, the prefix WebUrlConfig.URL_PHOTO_LITE
        // uses; the message shows the value on failure.
        assertTrue(GlobalInfo.user.avatar, GlobalInfo.user.avatar.contains("/file/photo/"));
        assertEquals("Sleepy Cat", ((EditText) again.findViewById(R.id.userinfo_et_nick)).getText().toString());
    }

    @Test
    public void heightWeightAndBirthdayWheelsAreSavedAndShownAfterANewStart() {
        UserInfoActivity info = openUserInfo(signIn());
        WheelView first = (WheelView) info.findViewById(R.id.userinfo_sb_wv_first);
        WheelView second = (WheelView) info.findViewById(R.id.userinfo_sb_wv_second);
        WheelView third = (WheelView) info.findViewById(R.id.userinfo_sb_wv_third);
        // height: the wheel starts at 175 cm (a man without a height); cm -> ft/in converts it, then one inch more
        run.tap(info.findViewById(R.id.userinfo_item_hight));
        run.runFor(500);
        // One item on the second wheel switches to feet and inches: 175 cm is 68.9 inches, rounded
        // to 69, shown as 5'9".
        spin(second, 1);
        assertEquals(UnitConversionUtils.cmToFtIn(175), sub(info, R.id.userinfo_item_hight));
        // One item on the first wheel adds an inch, 69 to 70, which reads as 5'10".
        spin(first, 1);
        run.tap(info.findViewById(R.id.userinfo_tv_operation_complete));
        run.runFor(1000);
        assertEquals("5'10\"", sub(info, R.id.userinfo_item_hight));
        // weight: 65 kg -> lb converts it, then 3 lb less
        run.tap(info.findViewById(R.id.userinfo_item_weight));
        run.runFor(500);
        // The same switch for weight: kgToLb(65) rounds 143.3 to 143, shown as 143lb.
        spin(second, 1);
        assertEquals(UnitConversionUtils.kgToLb(65) + "lb", sub(info, R.id.userinfo_item_weight));
        // Three items down take 3 lb off, 143 to 140.
        spin(first, -3);
        run.tap(info.findViewById(R.id.userinfo_tv_operation_complete));
        run.runFor(1000);
        // birthday: from 1990-01-01 to 1992-05-15
        run.tap(info.findViewById(R.id.userinfo_item_age));
        run.runFor(500);
        // Two years, four months and fourteen days up from 1990-01-01 give 1992, 05 and 15.
        spin(first, 2);
        spin(second, 4);
        spin(third, 14);
        run.tap(info.findViewById(R.id.userinfo_tv_operation_complete));
        run.runFor(1000);
        back(info);
        run.runUntil(MainActivity.class, TIMEOUT);
        // The save tip is still the latest one after back has returned to MainActivity.
        assertEquals(info.getString(R.string.save_data_success), tip());
        run.close();

        run.launch();
        UserInfoActivity again = openUserInfo(run.runUntil(MainActivity.class, TIMEOUT));
        assertEquals("1992-05-15", GlobalInfo.user.birthday);
        // Height reads 5'10" again after the restart, and weight reads 140lb.
        assertEquals("5'10\"", sub(again, R.id.userinfo_item_hight));
        assertEquals((UnitConversionUtils.kgToLb(65) - 3) + "lb", sub(again, R.id.userinfo_item_weight));
    }

    @Test
    public void changingThePasswordChecksTheOldOne() {
        AccountManagerActivity account = openAccountManager(signIn());
        run.tap(account.findViewById(R.id.accout_manager_item_edit_psw));
        EditPswActivity edit = run.runUntil(EditPswActivity.class, TIMEOUT);
        EditText old = (EditText) edit.findViewById(R.id.edit_psw_et_old_psw);
        EditText fresh = (EditText) edit.findViewById(R.id.et_psw_et_new_psw);
        // With a wrong old password, the tip carries the server's text and EditPswActivity stays
        // on top.
        run.type(old, "notmine1");
        run.type(fresh, "fresh123");
        run.tap(edit.findViewById(R.id.edit_psw_btn_submit));
        run.runFor(2000);
        assertEquals("wrong password", tip());
        assertTrue(run.top() instanceof EditPswActivity);
        // Only the old field is retyped; fresh123 is still in the new field.
        run.type(old, StartRun.PASSWORD);
        run.tap(edit.findViewById(R.id.edit_psw_btn_submit));
        run.runUntil(AccountManagerActivity.class, TIMEOUT);
        assertEquals(edit.getString(R.string.edit_success), tip());
        // This asks the server directly, so the new password is checked where it is stored.
        assertTrue(server.passwordMatches(GlobalInfo.user.getUserId(), "fresh123"));
    }

    @Test
    public void aPhoneNumberIsBoundWithItsCode() {
        AccountManagerActivity account = openAccountManager(signIn());
        run.tap(account.findViewById(R.id.accout_manager_item_phone));
        BindAccountActivity bind = run.runUntil(BindAccountActivity.class, TIMEOUT);
        EditText field = (EditText) bind.findViewById(R.id.bind_account_et_account);
        // Seven digits fail the phone format check, and no code step opens.
        run.type(field, "1390013");
        run.tap(bind.findViewById(R.id.bind_account_btn_getcode));
        assertEquals(bind.getString(R.string.phone_format_error), tip());
        run.type(field, "13900139002");
        run.tap(bind.findViewById(R.id.bind_account_btn_getcode));
        BindAccountStep2Activity step2 = run.runUntil(BindAccountStep2Activity.class, TIMEOUT);
        // The wait lets the code request reach the server before lastCodeFor reads the code issued
        // for this number.
        run.runFor(1500);
        String code = server.lastCodeFor("13900139002");
        run.type((EditText) step2.findViewById(R.id.bind_phone_step2_et_code), code);
        run.tap(step2.findViewById(R.id.bind_phone_step2_btn_confim));
        run.runFor(3000);
        assertEquals(step2.getString(R.string.bind_account_success), tip());
        // GlobalInfo.user.mobile holds the bound number once the binding succeeds.
        assertEquals("13900139002", GlobalInfo.user.mobile);
    }

    @Test
    public void googleIsBoundOnlyWithASignInTheStandInGives() {
        AccountManagerActivity account = openAccountManager(signIn());
        View google = account.findViewById(R.id.accout_manager_item_google);
        run.tap(google); // the first tap readies the sign-in (GooglePlusHelper sets the item's listener)
        run.tap(google);
        // No account is set for the next Google sign-in, so it fails with get_author_failed.
        run.runFor(1500);
        assertEquals(account.getString(R.string.get_author_failed), ShadowToast.getTextOfLatestToast());
        // The next Google sign-in returns this account, whose display name the item shows after
        // the restart.
        GoogleSignIn.setNextAccountForTests(new GoogleSignInAccount("g-5", "Goo Five"));
        run.tap(google);
        run.runFor(2000);
        run.close();
        // the binding is kept by the server: a new start shows it
        run.launch();
        account = openAccountManager(run.runUntil(MainActivity.class, TIMEOUT));
        assertEquals("Goo Five", sub(account, R.id.accout_manager_item_google));
    }

    @Test
    public void facebookIsBoundThenUnboundOnItsBindingPage() throws Exception {
        AccountManagerActivity account = openAccountManager(signIn());
        View facebook = account.findViewById(R.id.accout_manager_item_facebook);
        run.tap(facebook); // the first tap readies the sign-in (FacebookHelper sets the item's listener)
        run.tap(facebook);
        run.runFor(1000);
        // With no login result set, the Facebook login counts as cancelled.
        assertEquals(account.getString(R.string.login_canceled, account.getString(R.string.Facebook)), tip());
        // The login result's user id fb-2 matches the id in the profile answer, whose name the
        // item then shows.
        LoginManager.setNextResultForTests(new LoginResult(new AccessToken("t", "app", "fb-2"),
                Collections.singleton("public_profile"), Collections.<String>emptySet()));
        GraphRequest.setMeForTests(new JSONObject().put("id", "fb-2").put("name", "Face Two"));
        run.tap(facebook);
        run.runFor(2000);
        assertEquals(account.getString(R.string.bind_account_success), tip());
        assertEquals("Face Two", sub(account, R.id.accout_manager_item_facebook));
        // a bound Facebook item opens its binding page; unbinding there comes back to the account screen
        run.tap(facebook);
        BindWechatActivity page = run.runUntil(BindWechatActivity.class, TIMEOUT);
        assertEquals("Face Two", ((TextView) page.findViewById(R.id.bind_wechat_tv_account)).getText().toString());
        run.tap(page.findViewById(R.id.bind_wechat_tv_unbind));
        // The left dialog button goes on with the unbind.
        tapInDialog(run, R.id.unified_btn_left);
        run.runUntil(AccountManagerActivity.class, TIMEOUT);
        assertEquals(account.getString(R.string.unbind_success), tip());
        // Facebook was the only binding, so the platform list ends empty.
        assertTrue(GlobalInfo.user.platforms.isEmpty());
        assertEquals(account.getString(R.string.no_bind), sub(account, R.id.accout_manager_item_facebook));
    }

    @Test
    public void wechatIsBoundWithTheStandInsProfileAndUnboundThroughAuthActivity() {
        // Locale and resource qualifiers both switch to simplified Chinese before the app starts;
        // setUp saved the old locale for tearDown.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        AccountManagerActivity account = openAccountManager(signIn());
        View wechat = account.findViewById(R.id.accout_manager_item_wechat);
        run.tap(wechat);
        run.runFor(1000);
        // With no profile set, authorisation fails and the toast says so.
        assertEquals(account.getString(R.string.get_author_failed), ShadowToast.getTextOfLatestToast());
        // This is the profile the share library returns on authorisation; the screen_name value is
        // what the WeChat item shows.
        Map<String, String> profile = new HashMap<>();
        profile.put("screen_name", "Wei Xin");
        profile.put("unionid", "wx-u1");
        profile.put("openid", "wx-o1");
        UMShareAPI.setProfileForTests(profile);
        run.tap(wechat);
        run.runFor(2000);
        assertEquals(account.getString(R.string.bind_account_success), tip());
        assertEquals("Wei Xin", sub(account, R.id.accout_manager_item_wechat));
        // unbinding asks AuthActivity to end the WeChat authorization first; the server drops the binding
        run.tap(wechat);
        // Confirms the unbind in the dialog, after which the run waits 2000 ms before closing.
        tapInDialog(run, R.id.unified_btn_left);
        run.runFor(2000);
        run.close();
        run.launch();
        account = openAccountManager(run.runUntil(MainActivity.class, TIMEOUT));
        // After the restart the item reads no_bind, so the server no longer holds the binding.
        assertEquals(account.getString(R.string.no_bind), sub(account, R.id.accout_manager_item_wechat));
    }

    @Test
    public void unitsConvertBothWays() {
        assertEquals(154, UnitConversionUtils.kgToLb(70));
        assertEquals(70, UnitConversionUtils.lbToKg(154));
        assertEquals(175, UnitConversionUtils.getCM(UnitConversionUtils.cmToFtIn(175)));
    }
}
