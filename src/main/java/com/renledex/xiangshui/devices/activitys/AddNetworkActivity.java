/*
 * Lets the user type a Wi-Fi network name by hand and returns it to the calling screen as a
 * result. The OK button is enabled only while the field holds text. Pressing it returns "ssid" and
 * "safeWayIdx" with RESULT_OK and closes the screen.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;

/**
 * 添加网络（输入WiFi名称）
 */
public class AddNetworkActivity extends BaseActivity {

    private EditText etName;
    private Button btnOK;
    private String[] safeWay;
    /**
     * Nothing in this class changes it, so the result always carries 0.
     */
    private int safeWayIdx = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_network);
        ButterKnife.inject(this);
        findView();
        // initListener runs before initUI, so the text watcher is already attached when initUI
        // clears the field, which leaves OK disabled at the start.
        initListener();
        initUI();
    }

    /**
     * 查找需操作的控件
     */
    public void findView() {
        etName = (EditText) findViewById(R.id.et_wifi_ssid);
        btnOK = (Button) findViewById(R.id.btn_ok);
    }

    /**
     * 添加监听器
     */
    public void initListener() {
        btnOK.setOnClickListener(this);
        etName.addTextChangedListener(textWatcher);
    }

    /**
     * 初始化数据
     */
    public void initUI() {
        safeWay = getResources().getStringArray(R.array.safe_way);
        // Clearing the text fires afterTextChanged with an empty value, which disables OK until
        // the user types.
        etName.setText(null);
        etName.setFocusable(true);
        etName.setFocusableInTouchMode(true);
        etName.requestFocus();
        //弹出软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * 点击事件的处理
     * @param v 响应事件的view
     */
    @Override
    public void onClick(View v) {
        if (v == btnOK) {
            String ssid = etName.getText().toString();
            Intent intent = new Intent();
            intent.putExtra("ssid", ssid);
            intent.putExtra("safeWayIdx", safeWayIdx);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    /**
     * 输入框文字变化监听
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any non-empty text, even text made only of spaces, enables OK.
            if (TextUtils.isEmpty(s.toString())) {
                btnOK.setEnabled(false);
            } else {
                btnOK.setEnabled(true);
            }
        }
    };

}
