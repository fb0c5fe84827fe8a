/*
 * Drives the code button through a countdown. Each tick disables the button and shows the whole
 * seconds left, and the finish enables it with retry text and new styling. getIsOver tells whether
 * a countdown is still running.
 */
package com.renledex.xiangshui.splash.utils;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.Button;

import com.renledex.xiangshui.R;

/**
 * 获取验证码按钮的倒计时：计时中按钮不可点并显示剩余秒数，结束后恢复为可重新获取
 */
public class TimeCountUtil extends CountDownTimer {

    private Activity mActivity;
    private Button mButton;
    /** 倒计时是否已结束（未开始时也为true） */
    private boolean isOver = true;

    public TimeCountUtil(Activity activity, long millisInFuture, long countDownInterval, Button button) {
        super(millisInFuture, countDownInterval);
        mActivity = activity;
        mButton = button;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Reset on every tick, so the flag reads false from the first tick until onFinish.
        isOver = false;
        mButton.setEnabled(false);
        // Integer division truncates, so 42500 ms left shows "42s".
        mButton.setText(millisUntilFinished / 1000 + "s");
    }

    @Override
    public void onFinish() {
        isOver = true;
        mButton.setEnabled(true);
        mButton.setText(mActivity.getString(R.string.checkout_retry));
        // The color and background set here stay on the button after the countdown.
        mButton.setTextColor(mActivity.getResources().getColor(R.color.COLOR_2));
        mButton.setBackgroundResource(R.drawable.btn_green_bg_selector);
    }

    public boolean getIsOver() {
        return isOver;
    }
}
