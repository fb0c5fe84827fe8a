/*
 * Maps the device locale to the language codes used by the server and H5 pages, and remembers the
 * chosen code in the static languageAssign. getLanguageFromAssign fills it lazily.
 * restartAppWhenLanguageChange overwrites it with the current locale and relaunches the app when
 * the code differs from a previous non-empty value. The is* checks read either the system default
 * locale or the remembered code.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 语言：服务器和 H5 页面使用的语言代码，简体中文为 zh-cn，繁体中文为 zh-tw，其它为小写的语言代码（en、ja、de ...）
 */
public class LanguageUtil {

    private static final String ZH_CN = "zh-cn";
    private static final String ZH_TW = "zh-tw";

    /** 已确定的语言（首次取语言时记下；系统语言变了则重启应用后重新确定） */
    public static String languageAssign;

    /** 手机当前语言的代码 */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Falls back to the default Locale when the configuration has no locale.
        return languageOf(locale == null ? Locale.getDefault() : locale);
    }

    /** 已确定的语言，还没有确定时为手机当前语言 */
    public static String getLanguageFromAssign(Context context) {
        if (TextUtils.isEmpty(languageAssign)) {
            languageAssign = getLanguage(context);
        }
        return languageAssign;
    }

    /**
     * 确定语言；语言与之前确定的不同时重启应用（回到启动页），使界面和数据按新语言加载
     */
    public static void restartAppWhenLanguageChange(Context context) {
        String current = getLanguage(context);
        String before = languageAssign;
        languageAssign = current;
        // The first call, when nothing is recorded yet, only stores the language and never
        // restarts.
        if (!TextUtils.isEmpty(before) && !before.equals(current)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                // NEW_TASK is needed when context is not an Activity, and CLEAR_TASK drops the
                // existing task so the app starts again from its launch screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }
    }

    /** 系统语言是否中文（简体或繁体） */
    public static boolean isChiness() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /** 系统语言是否英文 */
    public static boolean isEnglish() {
        return "en".equals(Locale.getDefault().getLanguage());
    }

    /** 系统语言是否简体中文 */
    public static boolean isSimpleChinese() {
        return ZH_CN.equals(languageOf(Locale.getDefault()));
    }

    /** 应用使用的语言（已确定的语言）是否简体中文 */
    public static boolean isP2SimpleChinese() {
        String lang = TextUtils.isEmpty(languageAssign) ? languageOf(Locale.getDefault()) : languageAssign;
        return ZH_CN.equals(lang);
    }

    private static String languageOf(Locale locale) {
        String lang = locale.getLanguage();
        if ("zh".equals(lang)) {
            String script = locale.getScript();
            String country = locale.getCountry();
            // A Traditional script or a TW, HK or MO region maps to zh-tw; any other Chinese
            // locale, including zh with no region, maps to zh-cn.
            if ("Hant".equals(script) || "TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
                return ZH_TW;
            }
            return ZH_CN;
        }
        // 返回常量池中的字符串：有的调用处用 == 与 "zh-cn" 等常量比较
        return lang.toLowerCase(Locale.US).intern();
    }
}
