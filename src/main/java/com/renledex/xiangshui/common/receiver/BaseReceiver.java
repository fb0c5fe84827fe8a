/*
 * Base for the app's receivers; it supplies the intent that brings the app to the front from a
 * notification or a push. The target depends on the saved credentials and on whether the app is
 * already running.
 */
package com.renledex.xiangshui.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.splash.activities.SplashActivity;
import com.renledex.xiangshui.utils.SleepUtil;

public abstract class BaseReceiver extends BroadcastReceiver {

    /**
     * app是否已经登录过不需要再次登陆，若已登录则开启MainActivity，否则启动SplashActivity
     * 注意在调用时，该Intent已经设置FLAG_ACTIVITY_NEW_TASK
     */
    public Intent getStartAppIntent(Context context) {
        SharedPreferences sp = SleepaceApplication.getInstance().mSp;
        // A missing autoLogin key counts as on.
        boolean autoLogin = sp.getBoolean("autoLogin", true);
        String user = sp.getString("account", "");
        String pwd = sp.getString("password", "");
        Intent it;
        // MainActivity is chosen only when auto-login is on, both credentials are stored and the
        // app is running; every other case goes through SplashActivity.
        if (autoLogin && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)) {
            if (SleepUtil.isAppRunning(context)) {
                it = new Intent(context, MainActivity.class);
            } else {
                it = new Intent(context, SplashActivity.class);
            }
        } else {
            it = new Intent(context, SplashActivity.class);
        }
        // CLEAR_TOP removes any activities above an existing instance of the target in its task.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return it;
    }
}
