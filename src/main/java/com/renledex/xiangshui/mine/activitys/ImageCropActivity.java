/*
 * Decodes the image at the path passed in the intent and shows it above cancel and confirm
 * buttons. On confirm it cuts the centered square, scales it to a fixed size and writes it as a
 * JPEG to the external storage root. init decodes first and, if decoding fails, finishes as
 * canceled before any view exists, so onClick and crop only run once mBitmap is set. The result
 * intent carries the saved file's path relative to the storage root, or the activity cancels when
 * saving throws.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪头像：传入图片路径 path，确认后取图片中间的正方形缩放保存，
 * 返回 result 为保存的文件相对外部存储根目录的路径
 */
public class ImageCropActivity extends BaseActivity {

    /**
     * Intent extra keys: callers put the source file path under EXTRA_PATH and read the saved
     * relative path back under EXTRA_RESULT.
     */
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_RESULT = "result";

    /** 裁剪后保存的文件名（在外部存储根目录下） */
    private static final String CROP_FILE_NAME = "avatar_crop.jpg";
    /** 裁剪后的边长 */
    private static final int CROP_SIZE = 300;
    /** 显示时图片的最大边长 */
    private static final int MAX_DECODE_SIZE = 1024;

    /**
     * Downsampled source image, set once in init and then read by createView and crop.
     */
    private Bitmap mBitmap;
    private Button mBtnCancel;
    private Button mBtnConfirm;

    @Override
    public void init(Bundle savedInstanceState) {
        mBitmap = decode(getIntent().getStringExtra(EXTRA_PATH));
        // A null path, a missing file and an undecodable image all end here, closing the activity
        // as canceled without ever setting a layout.
        if (mBitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setContentView(createView());
    }

    private View createView() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView iv = new ImageView(this);
        // CENTER_CROP affects only the preview; crop computes the saved square on its own from the
        // bitmap's size.
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageBitmap(mBitmap);
        // Zero height with weight 1 lets the image fill all the height the button row leaves.
        root.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        mBtnCancel = new Button(this);
        mBtnCancel.setText(R.string.cancel);
        // Both buttons route to this activity's onClick, which tells them apart by identity.
        mBtnCancel.setOnClickListener(this);
        buttons.addView(mBtnCancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mBtnConfirm = new Button(this);
        mBtnConfirm.setText(R.string.confirm);
        mBtnConfirm.setOnClickListener(this);
        buttons.addView(mBtnConfirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /**
     * 按最大边长缩小读入图片
     */
    private static Bitmap decode(String path) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample size until both sides fit in MAX_DECODE_SIZE; e.g. 3000x2000 is still
        // 1500x1000 at 2, then 750x500 at 4, so sample ends at 4.
        while (options.outWidth / sample > MAX_DECODE_SIZE || options.outHeight / sample > MAX_DECODE_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // The second pass decodes the pixels at the chosen power-of-two sample; a file that is not
        // an image yields null here, which init treats as cancel.
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnCancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == mBtnConfirm) {
            // A null from crop means the write failed, so the caller gets a cancel rather than OK
            // without a path.
            String result = crop();
            if (result == null) {
                setResult(RESULT_CANCELED);
            } else {
                Intent data = new Intent();
                data.putExtra(EXTRA_RESULT, result);
                setResult(RESULT_OK, data);
            }
            finish();
        }
    }

    /**
     * 取中间的正方形，缩放后保存
     *
     * @return 保存的文件相对外部存储根目录的路径，失败时为null
     */
    private String crop() {
        // Centered square: for 1024x768, size is 768, the x offset is (1024-768)/2 = 128 and the y
        // offset is 0.
        int size = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - size) / 2, (mBitmap.getHeight() - size) / 2, size, size);
        // Filtered scaling to CROP_SIZE on both sides, so the output is 300x300 whatever the
        // source size.
        Bitmap scaled = Bitmap.createScaledBitmap(square, CROP_SIZE, CROP_SIZE, true);
        // Each confirm writes the same fixed file name at the external storage root, replacing the
        // previous crop.
        File file = new File(Environment.getExternalStorageDirectory(), CROP_FILE_NAME);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The returned path matches the file created above, relative to the external storage
            // root.
            return "/" + CROP_FILE_NAME;
        } catch (IOException e) {
            LogUtil.e(TAG, "crop save failed: " + e);
            return null;
        } finally {
            // Closing in finally releases the stream on both paths; a close failure only prints
            // and leaves the returned value unchanged.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
