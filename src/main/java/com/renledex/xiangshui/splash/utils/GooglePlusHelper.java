package com.renledex.xiangshui.splash.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Google 第三方登录工具类
 */
public class GooglePlusHelper {

    /**
     * Set by initGooglePlus and read by the click listener, so initGooglePlus must run before the
     * button is tapped. The last call wins.
     */
    private static Activity loginActivity;
    private static GoogleSignInClient mGoogleSignInClient;


    /**
     * Builds a client that asks for email and ID on top of the default sign-in, then wires the
     * given view to start the sign-in flow.
     */
    public static void initGooglePlus(Activity mActivity, View mLoginGp) {
        loginActivity = mActivity;
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(loginActivity, gso);

        //设置好监听事件
        mLoginGp.setOnClickListener(new MyClickListener());
    }

    public static void handleSignInResult(Intent data) {
    }

    public static void initGooglePlusOnstart() {
    }

    public static void initGooglePlusOnstop() {
    }


    private static class MyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.i("tester", "点击了登录按钮");
            // 开启 Google 登录
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The host activity's onActivityResult must check request code 10001 to get the
            // sign-in result.
            loginActivity.startActivityForResult(signInIntent, 10001);
        }
    }

}
