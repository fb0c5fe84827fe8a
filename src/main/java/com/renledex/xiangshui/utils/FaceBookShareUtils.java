/*
 * Wraps the Facebook SDK share dialog to post a link with a title, a description and an optional
 * thumbnail. The callback given to the constructor is registered once through a CallbackManager
 * and receives the share result.
 */
package com.renledex.xiangshui.utils;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

/**
 * 分享链接到 Facebook，结果通过构造时传入的回调通知
 */
public class FaceBookShareUtils {

    /**
     * Created per instance and bound to the dialog so share results are routed to the
     * constructor's callback.
     */
    private final CallbackManager mCallbackManager;
    private final ShareDialog mShareDialog;

    public FaceBookShareUtils(Activity activity, FacebookCallback<Sharer.Result> callback) {
        mCallbackManager = CallbackManager.Factory.create();
        mShareDialog = new ShareDialog(activity);
        mShareDialog.registerCallback(mCallbackManager, callback);
    }

    /**
     * 分享链接
     *
     * @param title       标题
     * @param imageUrl    缩略图地址
     * @param description 描述
     * @param url         链接地址
     */
    public void share(String title, String imageUrl, String description, String url) {
        // Returns without doing anything when the dialog cannot show link content, so the callback
        // is not invoked in that case.
        if (!ShareDialog.canShow(ShareLinkContent.class)) {
            return;
        }
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(description)
                .setContentUrl(Uri.parse(url));
        if (!TextUtils.isEmpty(imageUrl)) {
            builder.setImageUrl(Uri.parse(imageUrl));
        }
        mShareDialog.show(builder.build());
    }
}
