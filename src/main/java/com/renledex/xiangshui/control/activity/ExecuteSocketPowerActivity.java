/*
 * Lets the user pick one of three power actions for a socket and hands the choice back to the
 * caller as an activity result. The starting flag arrives in the launch intent, and a check image
 * marks the current choice. Each row tap moves the check and overwrites executeFlag. Every exit
 * through finish() sends that flag back under the same extra key.
 */
package com.renledex.xiangshui.control.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.utils.LogUtil;

public class ExecuteSocketPowerActivity  extends BaseActivity {

    /**
     * Extra key used both to read the starting flag from the launch intent and to return the
     * chosen flag in the result intent, so caller and this screen must agree on it.
     */
    public final static String EXECUTE_FLAG = "execute_flag";
    private HeaderView mHeadView;
    private RelativeLayout mRelayoutOpenPower;
    private RelativeLayout mRelayoutClosePower;
    private RelativeLayout mRelayoutWaitePower;
    private TextView mTvExplain;
    private ImageView mIvOpenPower;
    private ImageView mIvClosePower;
    private ImageView mIvWaitePower;

    // 1 = power on, 0 = power off, 2 = delayed power off
    private int executeFlag;
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_execute_socket_power);
        // Order matters: views must be found before initUI touches the check images, and
        // initIntent must run before initUI because initUI reads executeFlag.
        findView();
        initIntent();
        initUI();
        initEvent();
    }

    private void findView()
    {
        mHeadView = (HeaderView) findViewById(R.id.head);
        mRelayoutOpenPower = (RelativeLayout) findViewById(R.id.rl_open_power);
        mRelayoutClosePower = (RelativeLayout) findViewById(R.id.rl_close_power);
        mRelayoutWaitePower = (RelativeLayout) findViewById(R.id.rl_close_power_wait);
        mTvExplain = (TextView) findViewById(R.id.tv_explain);
        // The tip text is a format string with the socket name filled in as its argument.
        mTvExplain.setText(getString(R.string.socket_execute_tip, getString(R.string.socket_name)));
        mIvOpenPower = (ImageView) findViewById(R.id.iv_open);
        mIvClosePower = (ImageView) findViewById(R.id.iv_close);
        mIvWaitePower = (ImageView) findViewById(R.id.iv_waite);
    }

    private void initIntent()
    {
        // Falls back to 1 (power on) when the caller sent no flag.
        executeFlag = getIntent().getIntExtra(EXECUTE_FLAG, 1);
        LogUtil.e(TAG, "==传递过来的flag==:" + executeFlag);
    }

    private void initUI()
    {
        // Only shows the image for the incoming flag; a flag outside 0, 1 and 2 makes none of the
        // three images visible here.
        if(executeFlag == 1) {
            mIvOpenPower.setVisibility(View.VISIBLE);
        } else if(executeFlag == 0){
            mIvClosePower.setVisibility(View.VISIBLE);
        }else if(executeFlag == 2){
            mIvWaitePower.setVisibility(View.VISIBLE);
        }
    }

    private void initEvent()
    {
        // Passing this routes all three row taps to onClick below.
        mRelayoutOpenPower.setOnClickListener(this);
        mRelayoutClosePower.setOnClickListener(this);
        mRelayoutWaitePower.setOnClickListener(this);
        mHeadView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                // Calls the overridden finish(), so leaving through the header still returns the
                // current flag.
                finish();
            }
        });
    }

    @Override
    public void finish()
    {
        Intent intent = new Intent();
        intent.putExtra(EXECUTE_FLAG, executeFlag);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onClick(View v) {
        // Each case shows its own image, hides the other two and stores the matching flag, so
        // exactly one choice stays marked after any tap.
        switch (v.getId())
        {
            case R.id.rl_open_power:
                mIvOpenPower.setVisibility(View.VISIBLE);
                mIvClosePower.setVisibility(View.INVISIBLE);
                mIvWaitePower.setVisibility(View.INVISIBLE);
                executeFlag = 1;
                break;

            case R.id.rl_close_power:
                mIvClosePower.setVisibility(View.VISIBLE);
                mIvOpenPower.setVisibility(View.INVISIBLE);
                mIvWaitePower.setVisibility(View.INVISIBLE);
                executeFlag = 0;
                break;

            case R.id.rl_close_power_wait:
                mIvWaitePower.setVisibility(View.VISIBLE);
                mIvOpenPower.setVisibility(View.INVISIBLE);
                mIvClosePower.setVisibility(View.INVISIBLE);
                executeFlag = 2;
                break;

        }
    }
}
