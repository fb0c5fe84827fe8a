/*
 * Validates phone numbers, email addresses and passwords for account forms. Phone and email are
 * trimmed before matching, while the password is checked by its raw length only.
 */
package com.renledex.xiangshui.utils;

import java.util.regex.Pattern;

/**
 * 账号、密码的格式校验
 */
public class CheckInvalidUtils {

    /** 中国大陆手机号：1 开头的 11 位数字，第二位 3-9 */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /** 邮箱 */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /** 密码长度（界面提示“6-16位字符”） */
    private static final int PASSWORD_MIN = 6;
    private static final int PASSWORD_MAX = 16;

    public static boolean checkPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone.trim()).matches();
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /** 密码 6-16 位 */
    public static boolean checkPassword(String password) {
        // Length counts UTF-16 chars, so a 6-char or 16-char string passes while 5 or 17 fails,
        // and surrounding spaces count toward the length.
        return password != null && password.length() >= PASSWORD_MIN && password.length() <= PASSWORD_MAX;
    }
}
