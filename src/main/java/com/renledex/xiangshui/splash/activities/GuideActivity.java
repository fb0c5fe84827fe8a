/*
 * Welcome screen that greets the user by app name and offers two buttons, both leading to
 * MainActivity with a boolean extra saying whether to go to the device screen. init sets the
 * layout before ButterKnife.inject so the annotated views can be found, then initUI fills the text
 * and makes this activity the click listener. A click starts MainActivity, clears other activities
 * and finishes this one; onDestroy releases the bindings.
 */
package com.renledex.xiangshui.splash.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;

public class GuideActivity extends BaseActivity {

    public static final String SP_KEY_SHOULD_GO_TO_DEVICE = "go_to_device";

    @InjectView(R.id.tv_welcome)
    TextView tvWelcome;
    @InjectView(R.id.btn_ignor)
    Button btIgnor;
    @InjectView(R.id.btn_add)
    Button btAdd;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_guide);
        ButterKnife.inject(this);
        initUI();
    }

    private void initUI() {
        // welcome_sleepace is a format string whose placeholder is filled with the app name.
        String welcome = String.format(getString(R.string.welcome_sleepace), getString(R.string.app_name));
        tvWelcome.setText(welcome);
        btIgnor.setOnClickListener(this);
        btAdd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (v == btIgnor) {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra(SP_KEY_SHOULD_GO_TO_DEVICE, false);
        } else if (v == btAdd) {
            // Records in shared preferences that the add-device flow starts from registration;
            // commit writes synchronously, before MainActivity is started.
            mSp.edit().putString("add_device_from_key", "add_device_from_register").commit();
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("extra_from", TAG);
            intent.putExtra(SP_KEY_SHOULD_GO_TO_DEVICE, true);
        }
        startActivity4I(intent);
        mApp.popAllActivityExceptOne(GuideActivity.class);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back leads to MainActivity and closes this screen rather than returning to
                // whatever was below it.
                startActivity(MainActivity.class);
                finish();
                break;
        }
        return false;
    }

}
