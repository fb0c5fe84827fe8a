/*
 * A WebChromeClient that passes a web page's file-chooser requests to the callback given at
 * construction. All three openFileChooser overloads funnel into the two-argument form, which
 * forwards the upload callback and accept type; the capture argument is dropped and a missing
 * accept type becomes an empty string.
 */
package com.renledex.xiangshui.utils;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public class ReWebViewClient extends WebChromeClient {
    private OpenFileChooserCallBack mOpenFileChooserCallBack;

    // 构造方法
    public ReWebViewClient(OpenFileChooserCallBack mOpenFileChooserCallBack) {
        this.mOpenFileChooserCallBack = mOpenFileChooserCallBack;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        // A null callback given to the constructor makes every file-chooser request throw
        // NullPointerException here.
        mOpenFileChooserCallBack.openFileChooserCallBack(uploadMsg, acceptType);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        this.openFileChooser(uploadMsg, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        this.openFileChooser(uploadMsg, acceptType);
    }

    //回调接口
    public interface OpenFileChooserCallBack {
        void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);
    }
}
