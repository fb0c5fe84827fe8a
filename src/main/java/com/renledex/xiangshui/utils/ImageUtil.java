/*
 * Supports picking an image for web pages and blurring backgrounds. choosePicture and
 * takeBigPicture build the Intents to launch. After the result arrives, retrievePath resolves a
 * real file path, first from the returned data Uri and then from the output Uri stored in the
 * camera Intent. blurBitmap runs a two-pass box blur on ARGB pixels, horizontal into a temporary
 * array and then vertical back.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * 网页中选择图片上传：拍照或从相册选择，取得图片文件路径；以及背景图模糊
 */
public class ImageUtil {

    /** 拍照图片的保存目录 */
    public static String getDirPath() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "medica"
                + File.separator + "upload" + File.separator;
    }

    /** 从相册选择图片的 Intent */
    public static Intent choosePicture() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return Intent.createChooser(intent, null);
    }

    /** 拍照的 Intent，照片保存到 getDirPath() 下的新文件 */
    public static Intent takeBigPicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = new File(getDirPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name is the current time in milliseconds; the file itself is not created here,
        // because the camera app writes to it.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        // A file Uri is handed to the camera. This same Intent must be kept and passed back to
        // retrievePath as sourceIntent, since the path is read from this extra.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        return intent;
    }

    /**
     * 选择或拍照后图片文件的路径
     *
     * @param sourceIntent 发起时的 Intent（拍照时含保存路径）
     * @param dataIntent   返回的 Intent（相册选择时含图片 Uri）
     * @return 文件路径，取不到或文件不存在时为 null
     */
    public static String retrievePath(Context context, Intent sourceIntent, Intent dataIntent) {
        String path = null;
        if (dataIntent != null && dataIntent.getData() != null) {
            path = pathOf(context, dataIntent.getData());
        }
        if (TextUtils.isEmpty(path) && sourceIntent != null) {
            Uri out = sourceIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (out != null) {
                path = out.getPath();
            }
        }
        // Returns null unless the path names an existing regular file, for example when no photo
        // was written to the output path.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        return path;
    }

    private static String pathOf(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Non-file Uris are resolved through the media DATA column, taking the first row; an empty
        // cursor gives null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 模糊图片（对像素做 radius 半径的均值模糊，横竖各一遍）
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        // The horizontal pass reads pixels and writes tmp, then the vertical pass reads tmp and
        // writes back into pixels, so the source bitmap is not changed.
        boxBlur(pixels, tmp, w, h, radius, true);
        boxBlur(tmp, pixels, w, h, radius, false);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        // lines is the number of rows (or columns) and len the pixels along each one; index maps a
        // (line, position) pair into the row-major array.
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            long a = 0, red = 0, g = 0, b = 0;
            int count = 0;
            // Primes the window for position 0 with indexes -r..r clipped to the line, so with r=2
            // it sums pixels 0, 1 and 2 and count is 3.
            for (int i = -r; i <= r; i++) {
                if (i >= 0 && i < len) {
                    int p = src[index(line, i, w, horizontal)];
                    // The unsigned shift keeps alpha in 0-255; a signed shift would give negative
                    // values for alpha above 127.
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
            }
            for (int i = 0; i < len; i++) {
                // Writes the per-channel mean of the current window, then slides the window by
                // dropping index i-r and adding i+r+1. With r=2, after position 0 nothing is
                // dropped and pixel 3 is added, so position 1 averages 0..3. Near the edges count
                // shrinks, so the mean uses only existing pixels.
                dst[index(line, i, w, horizontal)] = (int) (a / count) << 24 | (int) (red / count) << 16
                        | (int) (g / count) << 8 | (int) (b / count);
                int out = i - r;
                if (out >= 0) {
                    int p = src[index(line, out, w, horizontal)];
                    a -= p >>> 24;
                    red -= (p >> 16) & 0xff;
                    g -= (p >> 8) & 0xff;
                    b -= p & 0xff;
                    count--;
                }
                int in = i + r + 1;
                if (in < len) {
                    int p = src[index(line, in, w, horizontal)];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }
}
