/*
 * Extends BaseFragment with a receiver for the app's data-callback broadcast that is active only
 * while the fragment is resumed. onResume registers it on the host activity and onPause
 * unregisters it. Each matching broadcast is unpacked and passed to onHttpCallback for subclasses
 * to handle, and broadcasts sent while the fragment is paused are not delivered.
 */
package com.renledex.xiangshui.common.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.renledex.xiangshui.common.bean.BaseBean;

public class BaseNetFragment extends BaseFragment {

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("brocast_data_callback".equals(intent.getAction())) {
                // A missing code reads as 0, and a missing model arrives as null.
                int code = intent.getIntExtra("extra_code", 0);
                BaseBean model = (BaseBean) intent.getSerializableExtra("extra_model");
                onHttpCallback(code, model);
            }
        }
    };

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter("brocast_data_callback");
        // From API 33 the not-exported flag limits delivery to broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mActivity.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mActivity.registerReceiver(mReceiver, filter);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        mActivity.unregisterReceiver(mReceiver);
        super.onPause();
    }

    /**
     * 网络请求回调
     */
    public void onHttpCallback(int code, BaseBean model) {

    }
}
