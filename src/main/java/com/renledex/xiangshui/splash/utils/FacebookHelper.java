/*
 * Wraps the Facebook SDK for login and profile lookup. initFBLoginButton ties any view's click to
 * a LoginButton and registers the caller's callback with a new CallbackManager, which the page
 * must feed from onActivityResult. After login, getUserFacebookBasicInfo uses the current access
 * token to fetch the id and name asynchronously. signOut clears that login.
 */
package com.renledex.xiangshui.splash.utils;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;

/**
 * Facebook 登录：点击界面上的入口时用 LoginButton 登录，取登录用户的基本信息（id、名字），退出登录
 */
public class FacebookHelper {

    /** 页面的 onActivityResult 交给它处理登录结果 */
    public CallbackManager facebookCallbackManager;

    /**
     * 登录用户的基本信息
     */
    public static class FaceBookUserInfo {
        public String id;
        public String userName;

        @Override
        public String toString() {
            return "FaceBookUserInfo{id=" + id + ", userName=" + userName + "}";
        }
    }

    public interface FacebookUserInfoCallback {
        void onCompleted(FaceBookUserInfo userInfo);

        void onFailed(String reason);
    }

    /**
     * 点击 clickView 时用 loginButton 登录，结果回调 callback
     *
     * @param fragment 按钮所在的Fragment，不在Fragment中时为null
     * @param onClick  点击时先执行
     */
    public void initFBLoginButton(View clickView, final LoginButton loginButton, Fragment fragment,
                                  FacebookCallback<LoginResult> callback, final Runnable onClick) {
        // Each call replaces the previous manager, so the page must forward results to the one
        // created by its latest call.
        facebookCallbackManager = CallbackManager.Factory.create();
        // public_profile is enough for the id and name fields fetched later.
        loginButton.setReadPermissions("public_profile");
        if (fragment != null) {
            // Routes the login result to the fragment's onActivityResult instead of the
            // activity's.
            loginButton.setFragment(fragment);
        }
        loginButton.registerCallback(facebookCallbackManager, callback);
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClick != null) {
                    onClick.run();
                }
                // The visible clickView stands in for the LoginButton: the hook runs first, then
                // the button starts the login.
                loginButton.performClick();
            }
        });
    }

    /**
     * 取已登录用户的基本信息，未登录时回调失败
     */
    public static void getUserFacebookBasicInfo(final FacebookUserInfoCallback callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Without a token the callback fails at once, before any request is made.
        if (token == null) {
            callback.onFailed("not signed in");
            return;
        }
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object == null || response.getError() != null) {
                    // When object is null but no error was set, the reason reads "null".
                    callback.onFailed(String.valueOf(response.getError()));
                    return;
                }
                FaceBookUserInfo userInfo = new FaceBookUserInfo();
                userInfo.id = object.optString("id");
                // optString returns an empty string for a missing key, so these fields are never
                // null.
                userInfo.userName = object.optString("name");
                callback.onCompleted(userInfo);
            }
        });
        Bundle parameters = new Bundle();
        // Limits the me request to the two fields read above.
        parameters.putString("fields", "id,name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * 退出Facebook登录
     */
    public static void signOut() {
        // Clears the current access token, so getUserFacebookBasicInfo then reports "not signed
        // in".
        LoginManager.getInstance().logOut();
    }
}
