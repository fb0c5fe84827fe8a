/*
 * Downloads an image over HTTP and decodes it into a Bitmap. It returns null on a non-200 status
 * or an I/O error. The connection comes from NetUtils.getConnection and is disconnected in the
 * finally block whenever one was obtained.
 */
package com.renledex.xiangshui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 网络图片地址转 Bitmap
 */
public class BitmapDrawableIdTranslateUitls {

    /**
     * 下载图片并解码（在后台线程调用）
     *
     * @return 图片，失败时为 null
     */
    public static Bitmap getBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = NetUtils.getConnection(url, false);
            // Any status other than 200 yields null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                // decodeStream returns null when the bytes are not a decodable image, so null
                // covers that case too.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogUtil.logE("getBitmap " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
