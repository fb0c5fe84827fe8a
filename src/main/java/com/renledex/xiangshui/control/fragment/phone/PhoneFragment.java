/*
 * Shows the phone-app manual control screen by inflating a layout and binding three explanation
 * images. It swaps the first and third images to Chinese drawables when LanguageUtil reports
 * Chinese, and leaves the second as the layout sets it. Views are bound in onCreateView and
 * released in onDestroyView.
 */
package com.renledex.xiangshui.control.fragment.phone;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.utils.LanguageUtil;

/**
 * 手机App手动控制
 */
public class PhoneFragment extends ControlSettingBaseFragment {

    @InjectView(R.id.iv_explain_01)
    ImageView mIvExplain01;
    @InjectView(R.id.iv_explain_02)
    ImageView mIvExplain02;
    @InjectView(R.id.iv_explain_03)
    ImageView mIvExplain03;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_control, null);
        ButterKnife.inject(this, view);
        // The default is the non-Chinese image; only the Chinese check replaces it.
        int resourceId = R.drawable.index_control_pic_phone1;
        if (LanguageUtil.isChiness()) {
            resourceId = R.drawable.index_control_pic_phone1_cn;
        }
        mIvExplain01.setImageResource(resourceId);
        if (LanguageUtil.isChiness()) {
            resourceId = R.drawable.index_control_pic_phone3_cn;
        } else {
            resourceId = R.drawable.index_control_pic_phone3;
        }
        mIvExplain03.setImageResource(resourceId);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound image fields so they do not outlive the destroyed view.
        ButterKnife.reset(this);
    }

}
