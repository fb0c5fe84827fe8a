/*
 * A base for screens that take network results by broadcast. It adds keyboard dismissal on outside
 * taps and a click-count value set through mHandler. While the screen is resumed a receiver
 * listens for the data-callback action and passes each result's code and model to the subclass's
 * onHttpCallback. The receiver is registered in onResume and removed in onPause, so results sent
 * while paused are not delivered here.
 */
package com.renledex.xiangshui.common.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renledex.xiangshui.common.bean.BaseBean;

/**
 * @desc 功能描述：处理网络数据请求的activity才需要继承这个
 */
public abstract class BaseNetActivity extends BaseActivity {

    /**
     * Starts at -1 until a message with MSG_WAHT_CURRENT_CLICK_COUNT arrives; it then holds that
     * message's arg1. Other message types leave it unchanged.
     */
    public int count = -1;
    public static final  int MSG_WAHT_CURRENT_CLICK_COUNT = 6002;
    protected Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_WAHT_CURRENT_CLICK_COUNT:
                    count = msg.arg1;
                    Log.e(TAG, "handleMessage=================== count = " + count);
                    break;
            }
        }
    };

	/**
	 * 网络请求结果的广播回调
	 */
	protected abstract void onHttpCallback(int code, BaseBean subject);

	protected void onResume() {
		IntentFilter filter = new IntentFilter("brocast_data_callback");
		// From Android 13 on, a runtime receiver must state whether it is exported; this one is
		// registered as not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mReceiver, filter);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mReceiver);
		super.onPause();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only a press, not a move or release, can hide the keyboard, and only when a view holds
		// focus.
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {   
            View v = getCurrentFocus();  
            if (isHideInput(v, ev)) {
                HideSoftInput(v.getWindowToken());  
            }  
        }     
        return super.dispatchTouchEvent(ev);   
    }   

	/**
	 * Returns true only when the focused view is an EditText and the touch lies strictly outside
	 * its window bounds. Example: an EditText at (100, 200) sized 300×50 covers x 100–400 and y
	 * 200–250, so a touch at (50, 220) hides the keyboard while (150, 220) does not; a touch
	 * exactly on an edge counts as outside.
	 */
	private boolean isHideInput(View v, MotionEvent ev) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (ev.getX() > left && ev.getX() < right && ev.getY() > top
					&& ev.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	private void HideSoftInput(IBinder token) {
		if (token != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("brocast_data_callback".equals(intent.getAction())) {
				// A missing code becomes 0 and a missing model becomes null, so onHttpCallback
				// must accept a null subject.
				int code = intent.getIntExtra("extra_code", 0);
				BaseBean subject = (BaseBean) intent.getSerializableExtra("extra_model");
                onHttpCallback(code, subject);
            }
        }
    };
	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideLoading();
	}
}
