/*
 * Startup screen that sets the server addresses, shows an optional cached ad, sets up crash
 * handling and push, then walks a fixed chain before leaving for the main or login screen.
 * checkPermissions asks for each missing permission one at a time, then checkUpdate picks the
 * server region (or opens the country picker first) and starts an update check whose MyCB callback
 * either shows an upgrade dialog or posts animTask. animTask chooses a login route from stored
 * credentials: account and password through LoginTask, a stored third-party identity through
 * ThirdLogin or AuthActivity, or else the login screen. Successful or offline login ends in
 * loginOffLine and goWhere, which hold the splash for a minimum time measured from createTime
 * before starting MainActivity. The shared mHandler carries every delayed step, and the ad-click
 * flags let a visit to the ad page hold back the final navigation.
 */
package com.renledex.xiangshui.splash.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import cn.jpush.android.api.JPushInterface;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.AuthActivity;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.bean.UserAdBean;
import com.renledex.xiangshui.common.comparator.MusicComparator;
import com.renledex.xiangshui.common.db.ParseDescription;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.common.views.PermissionDialog;
import com.renledex.xiangshui.common.views.UpgradeDialog;
import com.renledex.xiangshui.splash.utils.LoginUtils;
import com.renledex.xiangshui.splash.utils.RegisterUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.CrashHandler;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.ThirdLogin;
import com.renledex.xiangshui.utils.TraceLog;
import com.renledex.xiangshui.utils.configs.SleepConfig;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Moves from permission checks through the update check and login to the next screen, using the
 * handler inherited from BaseNetActivity for every delayed step.
 */
public class SplashActivity extends BaseNetActivity {

    /**
     * Shortest time in milliseconds the splash stays up when no ad is shown, counted from
     * createTime in goWhere.
     */
    private static final int BOOT_MIN_TIME = 2000;
    /**
     * Shortest time in milliseconds the splash stays up while an ad is shown; for example, if
     * navigation is ready 1200 ms after createTime, goWhere sleeps the other 1800 ms.
     */
    private static final int AD_MIN_TIME = 3000;
    TextView mTvCopyRights;
    /**
     * Made anew each time an update check starts, both from checkUpdate and after the country
     * picker returns.
     */
    private MyCB checkUpdateCB;
    /**
     * Set when the update check starts, not in onCreate, so the minimum display times count from
     * that moment.
     */
    private long createTime;
    /**
     * Handed to LoginTask and ThirdLogin, which work on this same list.
     */
    private ArrayList<User> members = new ArrayList<>();
    /**
     * Only the value 1 leads to navigation in goWhere, and nothing in this class changes it.
     */
    private int go2Where = 1;
    /**
     * True after the ad is tapped; goWhere stops early while it is set, and onActivityResult
     * clears it for request code 200.
     */
    private boolean mClickedAdLink;
    private MusicComparator musicComparator = new MusicComparator();
    /**
     * Stays 0 here, so the wait in loginOffLine and the delay in goWhere both come out as 0.
     */
    private int anim_duration = 0;
    private ImageView logo_img;
    /** 是否第三方登录 **/
    private boolean isThirdPartLogin;
    /**第三方登录的类型**/
    private int loginType;
    /**
     * Request code for the country picker, handled in onActivityResult.
     */
    public final static int SELECT_COUNTRY = 1002;
    private RelativeLayout mAdContainer;
    private TextView tvIgnore;
    private ImageView ivAdBitma;
    /**
     * True only when the stored flag for the chosen ad id is true and that ad's image file exists.
     */
    private boolean hasAd;
    private UserAdBean userAdBean;
    private String mPushType;
    private String mPushPage;
    /**
     * Set when goWhere is reached while the ad page is open, so that coming back from the ad
     * finishes the navigation that was held back.
     */
    private boolean mArrivateGoWhere;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the "apk_first_install" flag is false, the environment comes from the stored
        // environment number; otherwise each server address is read from its own stored string,
        // falling back to the current value.
        if(!mSp.getBoolean("apk_first_install",false)){
            WebUrlConfig.initEnvironment(mSp.getInt("sp_key_environment", SleepConfig.PACKAGE_ENVIRONMENT));
        }else {
            // The discovery host and the main host are both read from the same "api_infos" key.
            WebUrlConfig.SERVER_DISCOVERY_HOST = mSp.getString("api_infos",WebUrlConfig.SERVER_HOST_CHINA);
            WebUrlConfig.SERVER_HOST_CHINA = mSp.getString("api_infos",WebUrlConfig.SERVER_HOST_CHINA);
            WebUrlConfig.HTIM5_WEB_CHINA = mSp.getString("h5_infos",WebUrlConfig.HTIM5_WEB_CHINA);
            WebUrlConfig.SOCKETADDRESS_CHINA = mSp.getString("socket_infos",WebUrlConfig.SOCKETADDRESS_CHINA);
            // The port is stored as text, so it is parsed back to an int here.
            WebUrlConfig.SOCKET_PORT = Integer.parseInt(mSp.getString("port_infos",WebUrlConfig.SOCKET_PORT+""));
            WebUrlConfig.REPORT_BASE_URL = mSp.getString("report_infos",WebUrlConfig.REPORT_BASE_URL);
        }


        setContentView(R.layout.activity_guide);
        ButterKnife.setDebug(false);

        mTvCopyRights = (TextView) findViewById(R.id.tv_copy_right);
        mTvCopyRights.setText("Copyright©" + "2018" + " " + "Restwell");
        // Third-party login counts as on only when the stored value is exactly 3.
        isThirdPartLogin = mSp.getInt("THIRD_PART_LOGIN_KEY", 0) == 3 ? true : false;
        // Defaults to 100, the first type animTask checks.
        loginType = mSp.getInt("third_login_type",100);

        mAdContainer = (RelativeLayout) findViewById(R.id.ad_container);
        tvIgnore = (TextView) findViewById(R.id.tv_ignore);
        // The skip button only hides the ad overlay; it does not speed up navigation.
        tvIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdContainer.setVisibility(View.GONE);
            }
        });
        ivAdBitma = (ImageView) findViewById(R.id.iv_ad);
        // Picks one ad at random; with 3 parsed ads, nextInt(3) gives index 0, 1 or 2.
        ArrayList<UserAdBean> userAdBeans = MainActivity.parseUserAd(this);
        if (userAdBeans.size() > 0) {
            userAdBean = userAdBeans.get(new Random().nextInt(userAdBeans.size()));
            if (userAdBean != null) {
                hasAd = mSp.getBoolean("boolean_ad" + userAdBean.id, false);
                // Each ad's image lives at the ad folder plus "ad.jpg" plus its id; when that file
                // is missing, the stored flag is also reset so later launches stop claiming the
                // ad.
                if (!new File(Constants.AD_BITMAP_DIR + "ad.jpg" + userAdBean.id).exists()) {
                    hasAd = false;
                    mSp.edit().putBoolean("boolean_ad" + userAdBean.id, false).commit();
                }
                if (hasAd) {
                    mAdContainer.setVisibility(View.VISIBLE);
                    ivAdBitma.setImageBitmap(BitmapFactory.decodeFile(Constants.AD_BITMAP_DIR + "ad.jpg" + userAdBean.id));
                    tvIgnore.setVisibility(View.VISIBLE);
                } else {
                    tvIgnore.setVisibility(View.GONE);
                    mAdContainer.setVisibility(View.GONE);
                }
                // The listener is attached even when the ad stays hidden.
                ivAdBitma.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap does nothing when the ad has no content; the 200 passed below is
                        // the request code onActivityResult checks when the ad page returns.
                        if (!TextUtils.isEmpty(userAdBean.content)) {
                            mClickedAdLink = true;
                            // Saved per user as well as kept in the field.
                            SPUtils.saveWithUserId("weixin_login_ad", mClickedAdLink);
                            SleepUtil.checkContentStatus(SplashActivity.this, userAdBean.content, userAdBean.contentStatus, 200, null);
                        }
                    }
                });
            }
        } else {
            tvIgnore.setVisibility(View.GONE);
            mAdContainer.setVisibility(View.GONE);
        }



        ParseDescription.parseDesc();
        Intent intent = getIntent();
        mPushType = intent.getStringExtra("extra_type");
        mPushPage = intent.getStringExtra("extra_page");

        WindowManager wm = this.getWindowManager();
        SleepaceApplication.getInstance().setWindowManager(wm);
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this.mContext);
        new TraceLog().UpTranceLog();
        new SummaryDao().getLastMonthData(0);

        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        // Starts the chain; the update check and login run only after every listed permission is
        // granted.
        checkPermissions();
    }

    @Override
    protected void onResume() {
        // Push resume and pause calls are paired with the activity lifecycle here and in onPause.
        JPushInterface.onResume(this);
        super.onResume();
    }

    /**
     * Refilled on each checkPermissions call with the permissions that are still missing.
     */
    List<String> unauthoPersssions = new ArrayList<>();
    /**
     * Checked in this order, so storage is asked for before location.
     */
    String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Collects every missing permission but requests only the first with requestCode 102; a grant
     * brings onRequestPermissionsResult back here. For example, with both missing it asks for
     * storage, then after a grant finds location missing and asks for it, and after that grant
     * calls checkUpdate.
     */
    private void checkPermissions() {
        unauthoPersssions.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                LogUtil.e(TAG, "添加未授权的权限=============" + permissions[i]);
                unauthoPersssions.add(permissions[i]);
            }
        }

        LogUtil.eThrowable(TAG, "===unauthoPersssions==:" + unauthoPersssions.size());
        if (unauthoPersssions.size() > 0) {
            ActivityCompat.requestPermissions(SplashActivity.this,
                    new String[]{unauthoPersssions.get(0)},
                    requestCode);
        } else {
            checkUpdate();
        }

    }

    private void checkUpdate() {
        // Storage is checked again; without it, a request goes out with code 1 instead of starting
        // the update check.
        int check = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check == PackageManager.PERMISSION_GRANTED) {
            checkUpdateCB = new MyCB(this);

            String countryCode = SPUtils.get("key_country_code", "");
            boolean ifConfirmCountry = SPUtils.get("key_is_confirm_country", false);
            LogUtil.eThrowable(TAG, "===手机缓存国家编码==："+countryCode+"用户是否点击确认按钮："+ifConfirmCountry);
            // The stored country is used only when a code exists and the user confirmed it;
            // otherwise the country picker opens and the SELECT_COUNTRY branch of onActivityResult
            // carries on the same steps.
            if (!TextUtils.isEmpty(countryCode) && ifConfirmCountry) {
                // Any code other than "CN" selects the overseas environment.
                if (!countryCode.equals("CN")) {
                    WebUrlConfig.initEnvironment(Constants.OVER_SEA_SERVER_ENVIRONMENT);
                } else  {
                    WebUrlConfig.initEnvironment(SleepConfig.PACKAGE_COUNTRY_ENVIRONMENT);
                }
                // With no network the update check is skipped and animTask runs after
                // BOOT_MIN_TIME.
                if (NetUtils.isNetWork(this)) {
                    CheckUpdateUtil.checkUpdate(checkUpdateCB, this);
                } else {
                    mHandler.postDelayed(animTask, BOOT_MIN_TIME);
                }
            } else {
                startActivity4Result(SelectCountryActivity.class, SELECT_COUNTRY);
                GlobalInfo.isNeedUpdateCountryCode = true;
            }
            // Also set when the picker was opened; the SELECT_COUNTRY branch sets it again when
            // the picker returns.
            createTime = System.currentTimeMillis();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        }
    }

    @Override
    public void init(Bundle savedInstanceState) {

    }

    @Override
    protected void onPause() {
        JPushInterface.onPause(mContext);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending tasks are removed so they don't start logins or screens after the activity is
        // destroyed.
        mHandler.removeCallbacks(animTask);
        mHandler.removeCallbacks(LoginDelayTask);
        super.onDestroy();
    }

    /**
     * Receives the update-check result; it reads the activity through a WeakReference and does
     * nothing once that reference has been cleared.
     */
    private class MyCB implements SleepCallBack {
        WeakReference<SplashActivity> mActivityReference;

        MyCB(SplashActivity activity) {
            mActivityReference = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void sleepCallBack(int resultCode, Object result) {
            SplashActivity activity = mActivityReference.get();
            if (activity == null) return;
            // Result code 0 means the check finished and version info is available; any other code
            // goes straight to the login path.
            if (resultCode == 0) {
                if (activity.isFinishing())
                    return;
                float oldIgnorVer = mSp.getFloat("old_ignor_app_version", 0);
                // The dialog shows only when a newer version exists and its code differs from the
                // stored ignored code; for example, if 12.0 was ignored and the server still
                // offers 12.0, login carries on.
                if (GlobalInfo.appVerInfo.hasNewVersion() && GlobalInfo.appVerInfo.newVerCode != oldIgnorVer) {
                    // Pending login steps are cancelled so nothing navigates under the dialog;
                    // every dialog outcome posts animTask again, except confirming the download,
                    // which opens UpgradeActivity and finishes.
                    activity.mHandler.removeCallbacks(activity.animTask);
                    activity.mHandler.removeCallbacks(activity.LoginDelayTask);
                    UpgradeDialog.OperationListener listener = new UpgradeDialog.OperationListener() {
                        @Override
                        public void onUpgrade() {
                            DialogUtil.showLiuLiangDialogIfNeed(mContext, new DialogUtil.LiuliangOperation() {
                                @Override
                                public void onConfirm() {
                                    LogUtil.logTemp(TAG+"开始下载升级APP");
                                    Intent it = new Intent(mContext, UpgradeActivity.class);
                                    startActivity4I(it);
                                    finish();
                                }

                                @Override
                                public void onCancel() {
                                    mHandler.post(animTask);
                                }
                            });
                        }

                        @Override
                        public void onIgnor() {
                            // The offered version code is stored so the same version won't prompt
                            // again.
                            mSp.edit().putFloat("old_ignor_app_version", GlobalInfo.appVerInfo.newVerCode).commit();
                            mHandler.post(animTask);
                        }

                        @Override
                        public void onClose() {
                            mHandler.post(animTask);
                        }
                    };

                    UpgradeDialog dialog = new UpgradeDialog(mContext, (short) -1);
                    dialog.setOperationListener(listener);
                    dialog.show();
                } else {
                    // animTask runs at once, and LoginDelayTask is queued as a 15-second fallback
                    // in case the splash is still showing then.
                    activity.mHandler.postDelayed(LoginDelayTask, 15000);

                    activity.mHandler.postDelayed(animTask, 0);
                }
            } else {
                activity.mHandler.postDelayed(LoginDelayTask, 15000);

                activity.mHandler.postDelayed(animTask, 0);
            }
        }
    }


    /**
     * Chooses the login route: stored account and password go through LoginTask; otherwise a
     * third-party login type picks its own route; otherwise the login screen opens.
     */
    private Runnable animTask = new Runnable() {
        public void run() {
            boolean auto = mSp.getBoolean("autoLogin", true);
            String name = mSp.getString("account", "");
            String pwd = mSp.getString("password", "");
            // The password is masked in the log line.
            String msg = TAG + " animTask auto:" + auto + ",account:" + name + ",password:" + (TextUtils.isEmpty(pwd) ? "" : "******");
            Log.e(TAG, msg);

            LogUtil.e(TAG,"===是否第三方登录===："+isThirdPartLogin+"===第三方登录类型====："+loginType);
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pwd)) {

                LoginTask task = new LoginTask(SplashActivity.this, auto, name, pwd);
                task.execute();
            } else {
                if (isThirdPartLogin) {
                    // Type 100 needs the package checked below to be installed. With no network it
                    // logs in offline; online with all three stored values it logs in silently
                    // through ThirdLogin; otherwise login() opens AuthActivity.
                    if (loginType == 100) {
                        if (RegisterUtils.isAvilible(SplashActivity.this, "com.tencent.mm")) {
                            if (NetUtils.getNetworkType(SplashActivity.this) == NetUtils.NetworkType.NETTYPE_NONET) {
                                loginOffLine();
                            } else {
                                String wx_login_uid = mSp.getString("third_login_uid", "");
                                String wx_login_id = mSp.getString("third_login_openId", "");
                                String wx_login_nickname = mSp.getString("third_login_nickname", "");
                                if (!TextUtils.isEmpty(wx_login_uid) && !TextUtils.isEmpty(wx_login_id) && !TextUtils.isEmpty(wx_login_nickname)) {
                                    new ThirdLogin(SplashActivity.this, wx_login_uid, wx_login_id, wx_login_nickname, new LoadingDialog(mContext), mSp, members, go2Where, musicComparator, mHandler, false, 100).execute();
                                } else {
                                    login(SHARE_MEDIA.WEIXIN);
                                }
                            }
                        } else {
                            // When the package is missing, only a toast appears and the splash
                            // does not move on.
                            Toast.makeText(SplashActivity.this, getString(R.string.weixin_not_installed), Toast.LENGTH_LONG).show();
                        }
                    }else if (loginType == 103){//faceBook第三方登录
                        //根据UID和用户名自动登录
                        String uid = mSp.getString("facebook_login_uid", "");
                        String faceBook_name = mSp.getString("facebook_login_name", "");
                        LogUtil.e(TAG,"====faceBook账号自动登录 uid===："+uid+"====用户名===："+faceBook_name);
                        // Types 103 and 105 log in with the stored uid and name and an empty
                        // openId; if either is missing, the login screen opens.
                        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(faceBook_name)){
                            if (NetUtils.getNetworkType(SplashActivity.this) == NetUtils.NetworkType.NETTYPE_NONET) {
                                loginOffLine();
                            } else {
                                new ThirdLogin(SplashActivity.this,uid,"",faceBook_name,new LoadingDialog(mContext) , mSp, members, go2Where, musicComparator, mHandler, false, 103).execute();

                            }
                        } else {
                            startActivity(LoginActivity.class);
                            finish();
                        }
                    }else if (loginType == 105){//谷歌第三方登录
                        //根据UID和用户名自动登录
                        String uid = mSp.getString("google_login_uid", "");
                        String faceBook_name = mSp.getString("google_login_name", "");
                        LogUtil.e(TAG,"====谷歌账号自动登录 uid===："+uid+"====用户名===："+faceBook_name);
                        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(faceBook_name)){
                            if (NetUtils.getNetworkType(SplashActivity.this) == NetUtils.NetworkType.NETTYPE_NONET) {
                                loginOffLine();
                            } else {
                                new ThirdLogin(SplashActivity.this,uid,"",faceBook_name,new LoadingDialog(mContext) , mSp, members, go2Where, musicComparator, mHandler, false, 105).execute();

                            }
                        } else {
                            startActivity(LoginActivity.class);
                            finish();
                        }
                    }
                } else {
                    // Both branches open the login screen and finish, so the network state doesn't
                    // change the outcome.
                    if (NetUtils.NetWorkConnect(SplashActivity.this)) {
                        Intent it = new Intent(SplashActivity.this, LoginActivity.class);
                        startActivity(it);
                        finish();
                    } else {
                        startActivity(LoginActivity.class);
                        finish();
                    }
                }
            }
        }
    };


    /**
     * 15-second fallback: with a stored account and password, or a complete stored third-party
     * identity, it drops any queued animTask and logs in offline. Without third-party login it
     * opens the login screen without finishing this activity.
     */
    private Runnable LoginDelayTask = new Runnable() {
        @Override
        public void run() {
            String name = mSp.getString("account", "");
            String pwd = mSp.getString("password", "");

            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pwd)) {
                mHandler.removeCallbacks(animTask);
                loginOffLine();
            } else {
                if (isThirdPartLogin) {
                    String wx_login_uid = mSp.getString("third_login_uid", "");
                    String wx_login_id = mSp.getString("third_login_openId", "");
                    String wx_login_nickname = mSp.getString("third_login_nickname", "");
                    if (!TextUtils.isEmpty(wx_login_uid) && !TextUtils.isEmpty(wx_login_id) && !TextUtils.isEmpty(wx_login_nickname)) {
                        mHandler.removeCallbacks(animTask);
                        loginOffLine();
                    }
                } else {
                    startActivity(LoginActivity.class);
                }
            }
        }
    };


    /**
     * Times LoginUtils.loginOffLine and waits three times anim_duration minus that time, never
     * below 0, before goWhere; with anim_duration 500 and a 200 ms offline login, the wait is 1300
     * ms, and with 0 it is always 0.
     */
    private void loginOffLine() {
        long start = System.currentTimeMillis();
        LoginUtils.loginOffLine();
        long diff = System.currentTimeMillis() - start;
        long wait = anim_duration * 2 - diff + anim_duration;
        if (wait < 0)
            wait = 0;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goWhere();
            }
        }, wait);
    }

    /**
     * Stops early while the ad page is open, leaving a flag for onActivityResult; otherwise it
     * posts the navigation after anim_duration.
     */
    private void goWhere() {
        if (mClickedAdLink) {// 点击广告页
            mArrivateGoWhere = true;
            return;
        }
        // Copied into a final local so the runnable can read it.
        final int where = go2Where;
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.e(TAG, "goWhere================== count = " + count+"where:"+where);
                if (where == 1) {
                    long showLogBtnTime;
                    // With a network connection and a positive count, only the ad minimum is kept
                    // and push extras are not forwarded; otherwise the ad or boot minimum is kept
                    // and push extras go along.
                    if (NetUtils.isNetworkConnected(SplashActivity.this) && count > 0) {
                        showLogBtnTime = System.currentTimeMillis() - createTime;
                        if (hasAd && showLogBtnTime < AD_MIN_TIME){
                            // Sleeps for the rest of the ad time; with an ad and 1000 ms elapsed,
                            // it sleeps 2000 ms.
                            SystemClock.sleep(AD_MIN_TIME - showLogBtnTime);
                        }
                        startActivity(MainActivity.class);
                    } else {
                        showLogBtnTime = System.currentTimeMillis() - createTime;
                        if (mPushType == null) {
                            if (hasAd && showLogBtnTime < AD_MIN_TIME) {
                                SystemClock.sleep(AD_MIN_TIME - showLogBtnTime);
                            } else {
                                // With no ad, or once the ad time has passed, the boot minimum
                                // still applies; 500 ms elapsed gives a 1500 ms sleep.
                                if (showLogBtnTime < BOOT_MIN_TIME) {
                                    SystemClock.sleep(BOOT_MIN_TIME - showLogBtnTime);
                                }
                            }
                            startActivity(MainActivity.class);
                        } else {
                            // The push type and page from the launch intent are passed on so
                            // MainActivity can act on them.
                            Intent intent = new Intent(mContext, MainActivity.class);
                            intent.putExtra("extra_type", mPushType);
                            intent.putExtra("extra_page", mPushPage);
                            if (hasAd && showLogBtnTime < AD_MIN_TIME){
                                SystemClock.sleep(AD_MIN_TIME - showLogBtnTime);
                            } else {
                                if (showLogBtnTime < BOOT_MIN_TIME) {
                                    SystemClock.sleep(BOOT_MIN_TIME - showLogBtnTime);
                                }
                            }
                            startActivity(intent);
                        }
                    }
                    SplashActivity.this.finish();
                }
            }
        }, anim_duration);
    }

    /**
     * Logs in with account and password through SleepUtil.CommonLoginMethod in the background;
     * success uploads statistics and calls goWhere, failure shows a tip and falls back to offline
     * login.
     */
    class LoginTask extends BaseTask<Void, Void, Boolean> {
        boolean autoLogin;
        LoginActivity.LoginArgs loginArgs;
        /**
         * Passed by value to the login method, so the login status is read later from loginArgs,
         * not from this field.
         */
        int status = -1;
        long startTime, endTime;

        public LoginTask(Context ct, boolean auto, String name, String pwd) {
            super(ct, false);
            autoLogin = auto;
            loginArgs = new LoginActivity.LoginArgs();
            loginArgs.setAccount(name);
            loginArgs.setPassword(pwd);
        }

        /**
         * A cancelled auto-login still moves on through offline login.
         */
        @Override
        public void onCancel() {
            Log.e(TAG, "onCancel======================");
            super.onCancel();
            if (autoLogin)
                loginOffLine();
        }

        ;

        protected void onPreExe() {
            startTime = System.currentTimeMillis();
        }

        ;

        @Override
        protected Boolean doInBackground(Void... params) {
            return SleepUtil.CommonLoginMethod(loginArgs, status, mContext, members, go2Where, mHandler, count);
        }

        ;

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The result is ignored once the activity is gone.
            if (!ActivityUtil.isActivityAlive(SplashActivity.this))
                return;
            LogUtil.e(TAG, "onPostExecute==================== result = " + result);
            if (result) {
                // The entered password is kept on the global user only when the login returned a
                // nonzero user id.
                if (GlobalInfo.user.getUserId() != 0) {
                    GlobalInfo.user.password = loginArgs.password;
                    if (!TextUtils.isEmpty(GlobalInfo.user.avatar)) {
                    }
                }
                StatisticsLog log = new StatisticsLog();
                log.upStatisticsLog2Server();
                goWhere();
            } else {
                // Status 2017 clears the stored password, so the next animTask no longer finds
                // both account and password and won't try LoginTask with them again.
                if (loginArgs.getStatus() == 2017) {
                    SharedPreferences.Editor edit = mSp.edit();
                    edit.putString("password", "");
                    edit.commit();
                }
                // A generic failure message is used when the login gave none.
                if (TextUtils.isEmpty(loginArgs.getErrMsg()))
                    loginArgs.setErrMsg(getString(R.string.login_fail));
                DialogUtil.showTips(mContext, loginArgs.getErrMsg(), 1500);
                // Posted with no delay so offline login runs after this callback returns.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loginOffLine();
                    }
                }, 0);
            }
        }

    }



    @Override
    protected void onHttpCallback(int index, BaseBean baseBean) {
    }

    @Override
    public void onClick(View arg0) {
    }


    /**
     * Handles four request codes: 100 from AuthActivity, 200 from the ad page, 103 from the app
     * settings page, and SELECT_COUNTRY from the picker.
     */
    @Override
    protected void onActivityResult( int requestCode,  int resultCode,  Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            int operation = intent.getIntExtra("extra_operation", -1);
            boolean result = intent.getBooleanExtra("extra_result", false);
            // Operation 0 is the value login() puts on the AuthActivity intent.
            if (operation == 0){
                String uid = null;
                String id = null;
                String nickname = null;
                if (intent != null && intent.hasExtra("extra_uid")) {
                    uid = intent.getStringExtra("extra_uid");
                    id = intent.getStringExtra("extra_openid");
                    nickname = intent.getStringExtra("extra_nickname");
                    // If any returned value is empty, all three stored values are used instead.
                    if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(id) || TextUtils.isEmpty(nickname)) {
                        uid = mSp.getString("third_login_uid", "");
                        id = mSp.getString("third_login_openId", "");
                        nickname = mSp.getString("third_login_nickname", "");
                    } else {
                        // When the returned openid equals the stored nickname, all three stored
                        // values replace the returned ones.
                        if (id.equals(mSp.getString("third_login_nickname", ""))) {
                            uid = mSp.getString("third_login_uid", "");
                            id = mSp.getString("third_login_openId", "");
                            nickname = mSp.getString("third_login_nickname", "");
                        }
                    }
                } else {
                    uid = mSp.getString("third_login_uid", "");
                    id = mSp.getString("third_login_openId", "");
                    nickname = mSp.getString("third_login_nickname", "");
                }
                // This ThirdLogin call passes true where the silent login in animTask passes
                // false.
                if (result){
                    new ThirdLogin(this, uid, id, nickname, new LoadingDialog(mContext), mSp, members, go2Where, musicComparator, mHandler, true, 100).execute();
                }else{
                    Toast.makeText(mContext, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
                }
            }

        }else if( requestCode == 200 ){
            // Cleared so a later goWhere call carries on to the next screen.
            mClickedAdLink = false;
            {
                 // Without third-party login, navigation happens here only if goWhere was reached
                 // while the ad was open; otherwise goWhere will navigate when it runs. With
                 // third-party login, the stored ad flag is reset and navigation happens at once.
                 if (!isThirdPartLogin) {
                     if (mArrivateGoWhere) {
                         mArrivateGoWhere = false;
                        if( mPushType == null ){
                            startActivity( MainActivity.class );
                        }else {
                            Intent intent1 = new Intent(mContext, MainActivity.class);
                            intent1.putExtra( "extra_type", mPushType );
                            intent1.putExtra( "extra_page", mPushPage );
                            startActivity( intent1 );
                        }
                         finish();
                     }
                 } else {
                    SPUtils.saveWithUserId("weixin_login_ad", false);
                     if( mPushType == null ){
                         startActivity( MainActivity.class );
                     }else {
                         Intent intent1 = new Intent(mContext, MainActivity.class);
                         intent1.putExtra( "extra_type", mPushType );
                         intent1.putExtra( "extra_page", mPushPage );
                         startActivity( intent1 );
                     }
                    finish();
                }
            }
        }else if( requestCode == 103 ){//应用权限管理界面
                // Back from the settings page, the whole permission check runs again.
                checkPermissions();

        }else if (requestCode == SELECT_COUNTRY) {
            // Repeats the checkUpdate steps without checking the confirm flag; an empty code, as
            // after cancelling the picker, is not "CN" and so selects the overseas environment.
            checkUpdateCB = new MyCB(this);
            String countryCode = SPUtils.get("key_country_code", "");
            boolean ifConfirmCountry = SPUtils.get("key_is_confirm_country", false);
            LogUtil.eThrowable(TAG, "===手机缓存国家编码==："+countryCode+"用户是否点击确认按钮："+ifConfirmCountry);
            if (!countryCode.equals("CN")) {
                WebUrlConfig.initEnvironment(Constants.OVER_SEA_SERVER_ENVIRONMENT);
            }else {
                WebUrlConfig.initEnvironment(SleepConfig.PACKAGE_COUNTRY_ENVIRONMENT);
            }
            if (NetUtils.isNetWork(this)) {
                CheckUpdateUtil.checkUpdate(checkUpdateCB, this);
            } else {
                mHandler.postDelayed(animTask, BOOT_MIN_TIME);
            }
            createTime = System.currentTimeMillis();
        }
    }
    /**
     * The only request code onRequestPermissionsResult acts on; the method compares it through
     * this because its parameter has the same name.
     */
    private int requestCode = 102;
    /**
     * Request code for the app settings page, handled as 103 in onActivityResult.
     */
    private int requestSetCode = 103;
    boolean hasPermissionDismiss = false;//有权限没有通过
    String dismissPermission = "";//被拒绝的权限
    /**
     * Nothing in this class resets it, so once set, the dialog button opens the settings page from
     * then on.
     */
    boolean noFurtherNotice = false;
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogUtil.e(TAG, "onRequestPersionResult================= length:" + permissions.length + "grandLenght:" + grantResults.length);
        // Reset on each callback so an earlier denial doesn't carry over.
        hasPermissionDismiss = false;//有权限没有通过
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.requestCode == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                // -1 is the value of PERMISSION_DENIED; the loop stops at the first denial and
                // remembers that permission.
                if (grantResults[i] == -1) {
                    hasPermissionDismiss = true;
                    dismissPermission = permissions[i];
                    // After a denial, a false answer here means the system won't ask again, so the
                    // dialog must send the user to settings.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, dismissPermission)) {
                        noFurtherNotice = true;
                    }
                    break;
                }
            }
            // A denial shows the explanation dialog; with everything granted, checkPermissions
            // asks for the next missing one or moves on to checkUpdate.
            if (hasPermissionDismiss) {//如果有权限没有被授权
                LogUtil.eThrowable(TAG, "有权限未授予============" + " 不再提示："+noFurtherNotice);
                showAuthorizationDialog(dismissPermission);
            }else{
                checkPermissions();
            }
        }
    }

    private void showAuthorizationDialog(String permission) {
        LogUtil.eThrowable(TAG, "授权框:" + permission);
        // The storage reason is the default and is kept for any permission not matched below.
        String permissionReason = getString(R.string.permission_save, getString(R.string.app_name));
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionReason = getString(R.string.permission_save, getString(R.string.app_name));
        } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionReason = getString(R.string.permission_location, getString(R.string.app_name));
        }
        String btnAction = getString(R.string.permission_btn);
        PermissionDialog permissionDialog = new PermissionDialog(this, permissionReason, btnAction, onClickListener);
        // The dialog can't be dismissed, so its button is the only way on: it asks again or opens
        // settings.
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the system won't ask again, the app's settings page opens with request code
            // 103; otherwise the permission is requested again.
            if (noFurtherNotice) {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package",
                        getApplicationContext().getPackageName(), null));
                startActivityForResult(i, requestSetCode);
            } else {
                checkPermissions();
            }
        }
    };


    /**
     * Opens AuthActivity with operation 0 and request code 100; the platform argument isn't used,
     * and the result is handled in onActivityResult.
     */
    private void login( SHARE_MEDIA platform ){
        Log.e(TAG,"login======================="+"weixin");
        Intent intent = new Intent( mContext, AuthActivity.class );
        intent.putExtra( "extra_operation", 0 );
        startActivityForResult( intent, 100 );
    }
}
