/*
 * Checks account input and sends the account requests of the sign-up and password flows. Check
 * methods show a toast for the first failing rule and return false, so callers send only when they
 * get true. Each request method builds a parameter map, turns the account into the server username
 * with getUsername, and posts it through NetUtils.executPost. It passes a request code and the
 * bean class that the reply is parsed into. parseUserInfos records a logged-in user, and getImei
 * supplies the device id sent with code and register requests.
 */
package com.renledex.xiangshui.splash.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.splash.bean.CheckUserExistResultBean;
import com.renledex.xiangshui.splash.bean.LoginResultBean;
import com.renledex.xiangshui.splash.bean.RegisterResultBean;
import com.renledex.xiangshui.splash.bean.VerificationCodeResultBean;
import com.renledex.xiangshui.utils.CheckInvalidUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * 注册、验证码、找回密码的参数检查和请求。请求在后台执行，结果按请求码回调到页面的 onHttpCallback：
 * 1 注册(LoginResultBean)，2 获取验证码(VerificationCodeResultBean)，6 设置密码(VerificationCodeResultBean)，
 * 7 账号是否已注册(CheckUserExistResultBean)，8 校验验证码(RegisterResultBean)。
 * 账号类型 type：1 邮箱，2 手机（手机号以 "+86 " 开头发送）。
 */
public class RegisterUtils {

    private static final String TAG = RegisterUtils.class.getSimpleName();

    /** 注册 */
    private static final String URL_REGISTER = "/pro/account/register";
    /** 发送验证码 */
    private static final String URL_SEND_CODE = "/pro/account/code/send";
    /** 校验验证码 */
    private static final String URL_CHECK_CODE = "/pro/account/code/check";

    /**
     * Pages tell replies apart by these codes, so each must stay distinct and match the checks in
     * their onHttpCallback.
     */
    public static final int CODE_REGISTER = 1;
    public static final int CODE_GET_VERIFICATION_CODE = 2;
    public static final int CODE_SET_PASSWORD = 6;
    public static final int CODE_CHECK_USER_EXIST = 7;
    public static final int CODE_CHECK_VERIFICATION = 8;

    /**
     * Any type other than this one is handled as a phone account.
     */
    private static final String TYPE_EMAIL = "1";

    /**
     * 检查获取验证码的手机号
     */
    public static boolean checkGetVerificationCodeArgs(Context context, String phone) {
        // An empty number gets the input prompt rather than the format error.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, context.getString(R.string.regist_input_phone_num), Toast.LENGTH_SHORT).show();
            return false;
        }
        // The format check runs on the number after LoginUtils.removePrefix, while the request
        // later sends the full text.
        if (!CheckInvalidUtils.checkPhoneNumber(LoginUtils.removePrefix(phone))) {
            Toast.makeText(context, context.getString(R.string.phone_format_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 检查注册参数：邮箱或手机号、验证码（手机），需要时检查密码
     */
    public static boolean checkRegisterArgs(Context context, String account, String password, String type,
                                            String confirmPassword, String code, boolean checkPassword) {
        // Email accounts need only a valid address; the verification code is checked only for
        // phone accounts.
        if (TYPE_EMAIL.equals(type)) {
            if (!StringUtil.validateEmail(account)) {
                Toast.makeText(context, context.getString(R.string.email_address_error), Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            if (TextUtils.isEmpty(account) || !CheckInvalidUtils.checkPhoneNumber(LoginUtils.removePrefix(account))) {
                Toast.makeText(context, context.getString(R.string.phone_format_error), Toast.LENGTH_SHORT).show();
                return false;
            }
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(context, context.getString(R.string.register_check_code), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // The password rules run in order and stop at the first failure: empty, shorter than 6
        // characters, then format and match with confirmPassword. "abc12" stops at the length
        // rule, and "abc123" with confirmation "abc124" stops at the last rule.
        if (checkPassword) {
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(context, context.getString(R.string.pwd_empty), Toast.LENGTH_SHORT).show();
                return false;
            }
            if (password.length() < 6) {
                Toast.makeText(context, context.getString(R.string.psw_cannot_less_six_letter), Toast.LENGTH_SHORT).show();
                return false;
            }
            if (!CheckInvalidUtils.checkPassword(password) || !password.equals(confirmPassword)) {
                Toast.makeText(context, context.getString(R.string.pwd_err), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * 账号按类型加前缀：手机号前加 "+86 "
     */
    private static String getUsername(String account, String type) {
        // For example, phone "13800000000" becomes "+86 13800000000". A value already starting
        // with "+86 " is returned as is so the prefix is not doubled, and null stays null.
        if (TYPE_EMAIL.equals(type) || account == null || account.startsWith("+86 ")) {
            return account;
        }
        return "+86 " + account;
    }

    /**
     * 获取验证码，结果回调请求码2
     */
    public static void getVerficationCode(Context context, String account, String type, String imei) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", getUsername(account, type));
        params.put("type", type);
        params.put("IMEI", imei);
        // The class passed here is what the reply is parsed into, which is why pages can cast
        // request code 2 results to VerificationCodeResultBean.
        NetUtils.executPost(context, CODE_GET_VERIFICATION_CODE, URL_SEND_CODE, params, VerificationCodeResultBean.class);
    }

    /**
     * 账号是否已注册，结果回调请求码7
     */
    public static void checkUserExist(Context context, String account, String type) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", getUsername(account, type));
        params.put("type", type);
        NetUtils.executPost(context, CODE_CHECK_USER_EXIST, WebUrlConfig.URL_ACCOUNT_EXIST, params, CheckUserExistResultBean.class);
    }

    /**
     * 校验验证码，结果回调请求码8
     */
    public static void checkVerificationValid(Context context, String account, String type, String code) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", getUsername(account, type));
        params.put("type", type);
        params.put("code", code);
        NetUtils.executPost(context, CODE_CHECK_VERIFICATION, URL_CHECK_CODE, params, RegisterResultBean.class);
    }

    /**
     * 注册，结果回调请求码1
     */
    public static void doRegister(Context context, String account, String password, String type,
                                  String confirmPassword, String code) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", getUsername(account, type));
        params.put("password", password);
        params.put("type", type);
        // The code is sent only when present, which lets email registration go through without
        // one.
        if (!TextUtils.isEmpty(code)) {
            params.put("code", code);
        }
        // The device id is read here rather than taken from the caller.
        params.put("IMEI", getImei(context));
        NetUtils.executPost(context, CODE_REGISTER, URL_REGISTER, params, LoginResultBean.class);
    }

    /**
     * 用验证码设置（重置）密码，结果回调请求码6
     */
    public static void setPassword(Context context, String account, String type, String code, String password) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", getUsername(account, type));
        params.put("type", type);
        params.put("code", code);
        params.put("password", password);
        // Shares the bean class with the code request, so pages handle both reply types the same
        // way.
        NetUtils.executPost(context, CODE_SET_PASSWORD, WebUrlConfig.URL_RESET_PWD, params, VerificationCodeResultBean.class);
    }

    /**
     * 记录登录用户信息，并保存到共享首选项
     */
    public static void parseUserInfos(LoginResultBean.UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        // Gson serialises the bean using its field names; the same JSON is then parsed into the
        // app's User and stored.
        String json = new Gson().toJson(userInfo);
        try {
            // If parsing fails, the exception is only logged, and neither the current user nor the
            // stored JSON changes.
            User user = JsonParser.parseUserInfo(new JSONObject(json));
            GlobalInfo.setCurrentUser(user);
            // commit writes synchronously, so the stored profile is on disk when the call returns.
            SleepaceApplication.getInstance().mSp.edit().putString("userInfo", json).commit();
        } catch (JSONException e) {
            LogUtil.e(TAG, "parseUserInfos " + e);
        }
    }

    /**
     * 手机上是否安装了该应用
     */
    public static boolean isAvilible(Context context, String packageName) {
        // Scans the installed list in order and returns true on the first exact package name
        // match; it returns false when the list is null or has no match.
        List<PackageInfo> infos = context.getPackageManager().getInstalledPackages(0);
        if (infos != null) {
            for (PackageInfo info : infos) {
                if (info.packageName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 设备标识
     */
    public static String getImei(Context context) {
        // Reads ANDROID_ID; a null value becomes an empty string so request parameters never carry
        // null.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
