/*
 * Shows a menu of three radio buttons above a frame container and reacts when the checked button
 * changes. onCreateView inflates the layout, injects the views, caches the FragmentManager and
 * then registers itself on the RadioGroup. That order matters because registering needs the
 * injected group and the handler needs the manager. Checking the atmosphere button builds a new
 * SleepAromaLightAtmosphereFragment and puts it into the container in place of whatever was there.
 */
package com.renledex.xiangshui.control.fragment.aroma;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;

/**
 * 助眠香氛灯
 */

public class SleepAromaLightFragment extends ControlSettingBaseFragment implements RadioGroup.OnCheckedChangeListener {

    @InjectView(R.id.aroma_light_control)
    RadioButton mAromaLightControl;
    @InjectView(R.id.aroma_light_sleep_help)
    RadioButton mAromaLightSleepHelp;
    @InjectView(R.id.aroma_light_atmosphere)
    RadioButton mAromaLightAtmosphere;
    @InjectView(R.id.aroma_rg_menus)
    RadioGroup mAromaRgMenus;
    @InjectView(R.id.fl_container_aroma)
    FrameLayout mFlContainerAroma;


    /**
     * Comes from getFragmentManager, so the atmosphere fragment is added to the manager this
     * fragment belongs to, not to a child manager.
     */
    private FragmentManager manager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout root's layout_* attributes are not resolved against
        // container and the view is not attached here; the system attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_control_aroma, null);
        // Must run before initUI, because mAromaRgMenus is null until injection.
        ButterKnife.inject(this, view);
        initData();
        initUI();
        return view;
    }

    private void initUI() {

        mAromaRgMenus.setOnCheckedChangeListener(this);
    }

    private void initData() {
        manager = getFragmentManager();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the injected references once the view is torn down, and a later onCreateView
        // injects them again.
        ButterKnife.reset(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {

        // Reads the checked id from the group instead of the i argument. After a clearCheck that
        // id is -1, so no case runs, but the background below is still set.
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.aroma_light_control:
                OpenOrCloseLight();
                break;
            case R.id.aroma_light_sleep_help:
                fillSleepHelpFragment();
                break;
            case R.id.aroma_light_atmosphere:
                fillAtmosphereFragment();
                break;

        }
        radioGroup.setBackgroundColor(getResources().getColor(R.color.COLOR_11));

    }
    private void OpenOrCloseLight() {

    }
    private void fillSleepHelpFragment() {

    }

    private void fillAtmosphereFragment() {
        // A fresh instance is made on each selection. replace removes whatever is in
        // fl_container_aroma first, so repeated selections do not stack copies.
        SleepAromaLightAtmosphereFragment sleepAromaLightAtmosphereFragment = new SleepAromaLightAtmosphereFragment();
        sleepAromaLightAtmosphereFragment.setDevice(mActivity,mDevice);
        // commitAllowingStateLoss lets the transaction go through even after the activity has
        // saved its state, but the change is then lost if that saved state is restored.
        manager.beginTransaction().replace(R.id.fl_container_aroma,sleepAromaLightAtmosphereFragment).commitAllowingStateLoss();
    }

}
