package com.renledex.xiangshui.jobs.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.mine.activitys.AccountManagerActivity;
import com.renledex.xiangshui.mine.activitys.BindAccountActivity;
import com.renledex.xiangshui.mine.activitys.BindAccountStep2Activity;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import standin.webapi.WebApiServer;

import static com.renledex.xiangshui.jobs.account.RegisterSignInTest.TIMEOUT;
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

    private WebApiServer server;
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        LanguageUtil.languageAssign = null;
        server = new WebApiServer(0);
        server.start();
        System.setProperty("robolectric.bindRealServices", "true");
        AppRun.pointHostAt(server.getPort());
        run = new AppRun(System.out);
        AppRun.registerAccount(server.getPort(), StartRun.ACCOUNT, StartRun.PASSWORD);
    }

    @After
    public void tearDown() {
        run.close();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    private MainActivity signIn() {
        run.launch();
        StartRun.chooseCountry(run, "CN");
        StartRun.signIn(run, run.runUntil(LoginActivity.class, TIMEOUT), StartRun.ACCOUNT, StartRun.PASSWORD);
        return run.runUntil(MainActivity.class, TIMEOUT);
    }

    private UserInfoActivity openUserInfo(MainActivity main) {
        run.tap(main.findViewById(R.id.main_menu_dt_mine));
        run.runFor(1000);
        run.tap(main.findViewById(R.id.rl_user_info));
        return run.runUntil(UserInfoActivity.class, TIMEOUT);
    }

    private AccountManagerActivity openAccountManager(MainActivity main) {
        run.tap(main.findViewById(R.id.main_menu_dt_mine));
        run.runFor(1000);
        run.tap(main.findViewById(R.id.mine_item_setting));
        SettingActivity setting = run.runUntil(SettingActivity.class, TIMEOUT);
        run.tap(setting.findViewById(R.id.setting_item_account));
        return run.runUntil(AccountManagerActivity.class, TIMEOUT);
    }

    /** The header's back arrow */
    private void back(Activity a) {
        run.tap(a.findViewById(R.id.header_tv_left));
        run.runFor(3000);
    }

    @Test
    public void profileIsSavedOnTheServerAndShownAfterANewStart() throws Exception {
        UserInfoActivity info = openUserInfo(signIn());
        run.type((EditText) info.findViewById(R.id.userinfo_et_nick), "Sleepy Cat");
        run.tap(info.findViewById(R.id.userinfo_item_sex));
        run.tap(info.findViewById(R.id.userinfo_im_gender_select_women));
        run.tap(info.findViewById(R.id.userinfo_tv_gender_select_complete));
        // a new avatar: the gallery (outside the app) answers with a picture, ImageCropActivity crops it
        run.tap(info.findViewById(R.id.rl_user_header_pic));
        run.tap(info.findViewById(R.id.userinfo_tv_get_portrait_photo));
        File picture = new File(Environment.getExternalStorageDirectory(), "picked.png");
        picture.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        run.note("  gallery answers: " + picture.getName());
        shadowOf(info).callOnActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ImageCropActivity crop = run.runUntil(ImageCropActivity.class, TIMEOUT);
        run.tap(RegisterSignInTest.withText(crop, crop.getString(R.string.confirm)));
        run.runUntil(UserInfoActivity.class, TIMEOUT);
        back(info);
        run.runUntil(MainActivity.class, TIMEOUT);
        run.close();

        // a new start signs in again from the saved account: the server's profile is shown
        run.launch();
        UserInfoActivity again = openUserInfo(run.runUntil(MainActivity.class, TIMEOUT));
        assertEquals("Sleepy Cat", GlobalInfo.user.nickname);
        assertEquals(2, GlobalInfo.user.gender);
        assertTrue(GlobalInfo.user.avatar, GlobalInfo.user.avatar.contains("/file/photo/"));
        assertEquals("Sleepy Cat", ((EditText) again.findViewById(R.id.userinfo_et_nick)).getText().toString());
    }

    @Test
    public void changingThePasswordChecksTheOldOne() {
        AccountManagerActivity account = openAccountManager(signIn());
        run.tap(account.findViewById(R.id.accout_manager_item_edit_psw));
        EditPswActivity edit = run.runUntil(EditPswActivity.class, TIMEOUT);
        EditText old = (EditText) edit.findViewById(R.id.edit_psw_et_old_psw);
        EditText fresh = (EditText) edit.findViewById(R.id.et_psw_et_new_psw);
        run.type(old, "notmine1");
        run.type(fresh, "fresh123");
        run.tap(edit.findViewById(R.id.edit_psw_btn_submit));
        run.runFor(2000);
        assertEquals("wrong password", tip());
        assertTrue(run.top() instanceof EditPswActivity);
        run.type(old, StartRun.PASSWORD);
        run.tap(edit.findViewById(R.id.edit_psw_btn_submit));
        run.runUntil(AccountManagerActivity.class, TIMEOUT);
        assertEquals(edit.getString(R.string.edit_success), tip());
        assertTrue(server.passwordMatches(GlobalInfo.user.getUserId(), "fresh123"));
    }

    @Test
    public void aPhoneNumberIsBoundWithItsCode() {
        AccountManagerActivity account = openAccountManager(signIn());
        run.tap(account.findViewById(R.id.accout_manager_item_phone));
        BindAccountActivity bind = run.runUntil(BindAccountActivity.class, TIMEOUT);
        EditText field = (EditText) bind.findViewById(R.id.bind_account_et_account);
        run.type(field, "1390013");
        run.tap(bind.findViewById(R.id.bind_account_btn_getcode));
        assertEquals(bind.getString(R.string.phone_format_error), tip());
        run.type(field, "13900139002");
        run.tap(bind.findViewById(R.id.bind_account_btn_getcode));
        BindAccountStep2Activity step2 = run.runUntil(BindAccountStep2Activity.class, TIMEOUT);
        run.runFor(1500);
        String code = server.lastCodeFor("13900139002");
        run.type((EditText) step2.findViewById(R.id.bind_phone_step2_et_code), code);
        run.tap(step2.findViewById(R.id.bind_phone_step2_btn_confim));
        run.runFor(3000);
        assertEquals(step2.getString(R.string.bind_account_success), tip());
        assertEquals("13900139002", GlobalInfo.user.mobile);
    }

    @Test
    public void unitsConvertBothWays() {
        assertEquals(154, UnitConversionUtils.kgToLb(70));
        assertEquals(70, UnitConversionUtils.lbToKg(154));
        assertEquals(175, UnitConversionUtils.getCM(UnitConversionUtils.cmToFtIn(175)));
    }
}
