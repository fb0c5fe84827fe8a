/*
 * Hosts SingleSocketFragment full screen for the Device passed as the serializable "extra_device"
 * extra. It finishes at once when that extra is missing. The container is built in code with the
 * id that the fragment transaction targets.
 */
package com.renledex.xiangshui.control.fragment.smartsocket;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.Device;

/**
 * 单个智能插座的控制页（SmartSocketFragment 点击插座进入），内容为 SingleSocketFragment
 */
public class SocketControlActivity extends BaseActivity {

    @Override
    public void init(Bundle savedInstanceState) {
        Device device = (Device) getIntent().getSerializableExtra("extra_device");
        if (device == null) {
            finish();
            return;
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.control_fl_contrainer);
        setContentView(container);
        SingleSocketFragment fragment = new SingleSocketFragment();
        // The device is given to the fragment before the transaction is committed.
        fragment.setDevice(this, device);
        getFragmentManager().beginTransaction().replace(R.id.control_fl_contrainer, fragment).commit();
    }

    @Override
    public void onClick(View v) {
    }
}
