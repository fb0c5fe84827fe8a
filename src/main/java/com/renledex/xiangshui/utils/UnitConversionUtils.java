/*
 * Converts heights between centimetres and feet-and-inch text and weights between kilograms and
 * pounds, rounding each result to a whole unit; cmToFtIn formats through setInch, and getCM reads
 * that format back.
 */
package com.renledex.xiangshui.utils;

/**
 * 身高、体重的单位换算。英制身高写作 5'10"（英尺'英寸"）
 */
public class UnitConversionUtils {

    private static final float CM_PER_INCH = 2.54f;
    private static final float LB_PER_KG = 2.2046226f;

    /** 总英寸数写作英尺英寸，如 70 -> 5'10" */
    public static String setInch(int inches) {
        return inches / 12 + "'" + inches % 12 + "\"";
    }

    /** 厘米换成英尺英寸（取最接近的整英寸），格式同 setInch */
    public static String cmToFtIn(int cm) {
        // 175 cm is 68.9 inches, rounded to 69 and shown as 5'9".
        return setInch(Math.round(cm / CM_PER_INCH));
    }

    /** 英尺英寸（setInch 的格式）换成厘米（四舍五入） */
    public static int getCM(String ftIn) {
        // Text without a quote gives -1 here, and the substring below then throws.
        int quote = ftIn.indexOf('\'');
        int feet = Integer.parseInt(ftIn.substring(0, quote).trim());
        String rest = ftIn.substring(quote + 1).replace("\"", "").trim();
        int inches = rest.length() == 0 ? 0 : Integer.parseInt(rest);
        return Math.round((feet * 12 + inches) * CM_PER_INCH);
    }

    /** 千克换成磅（四舍五入） */
    public static int kgToLb(int kg) {
        return Math.round(kg * LB_PER_KG);
    }

    /** 磅换成千克（四舍五入） */
    public static int lbToKg(int lb) {
        return Math.round(lb / LB_PER_KG);
    }
}
