/*
 * Builds the "mine" screen, which shows the user's avatar, display name and sleep-reminder time,
 * and opens other screens when its rows are tapped. ButterKnife binds the views when the layout is
 * inflated and clears them when the view is destroyed. Each onResume re-reads the shared
 * GlobalInfo state into the views and registers a receiver that counts incoming new-message
 * broadcasts. onPause unregisters that receiver, so it listens only while the fragment is resumed.
 */
package com.renledex.xiangshui.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.control.view.RoundTransform;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.mine.activitys.FriendCenterActivity;
import com.renledex.xiangshui.mine.activitys.SettingActivity;
import com.renledex.xiangshui.mine.activitys.SleepRemindActivity;
import com.renledex.xiangshui.mine.activitys.SuggestionFeedbackActivity;
import com.renledex.xiangshui.mine.activitys.UserInfoActivity;
import com.renledex.xiangshui.splash.activities.TimeTableActivity;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.squareup.picasso.Picasso;

public class MineFragment extends BaseFragment {

    @InjectView(R.id.mine_im_portrait)
    ImageView im_portrait;

    @InjectView(R.id.mine_item_sleep_remind)
    SettingItem si_sleepRemind;

    @InjectView(R.id.mine_tv_username)
    TextView tv_username;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root element's layout_* attributes in fragment_mine are not
        // applied.
        View view = inflater.inflate(R.layout.fragment_mine, null);
        // Binding happens here, so the view fields are set before onResume uses them.
        ButterKnife.inject(this, view);
        return view;
    }


    /**
     * Returns true at the first device whose type CheckUpdateUtil flags. It returns false when the
     * user has no devices.
     */
    private boolean hasNewVersion(){

        LogUtil.e(TAG, "----hasNewVersion-------GlobalInfo.user.getDevices().size(): "+ GlobalInfo.user.getDevices().size());
        LogUtil.e(TAG, "----hasNewVersion-------GlobalInfo.user.getDevices(): "+ GlobalInfo.user.getDevices());
        for(Device device: GlobalInfo.user.getDevices()){
            if(CheckUpdateUtil.showUpdateTips(device.deviceType)){
                return true;
            }
        }
        return false;
    }

    /**
     * Each broadcast with this action adds one to the shared unread-message count.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("BROCAST_GET_NEW_MESSAGE")){
                GlobalInfo.mUnReadMessage++;
            }
        }
    };

    @Override
    public void onResume() {
        // The avatar, name and reminder text are reloaded from GlobalInfo on every resume, so
        // changes made while another screen was in front show up here.
        refressView();
        super.onResume();
        updateSleepReminder();
        initUI();

        // Pairs with the unregister in onPause, so each resume registers the receiver once.
        mActivity.registerReceiver(mReceiver,new IntentFilter("BROCAST_GET_NEW_MESSAGE"));
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.unregisterReceiver(mReceiver);
    }

    /**
     * The subtitle shows the start time only when flag equals 1. Any other value shows the "off"
     * text.
     */
    private void updateSleepReminder() {
        if (GlobalInfo.sleepConfig.sleepRemind.flag == 1) {
            String str1 = "";
            if (TimeUtill.HourIs24()){
                str1 = StringUtil.DF_2.format(GlobalInfo.sleepConfig.sleepRemind.startHour)
                        + ":" + StringUtil.DF_2.format(GlobalInfo.sleepConfig.sleepRemind.startMinute);
            } else {
                // In 12-hour mode the hour comes from getHour12 without DF_2 formatting. The am or
                // pm string is then appended straight after the minutes, with no space.
                String hstr12 = String.valueOf(TimeUtill.getHour12(GlobalInfo.sleepConfig.sleepRemind.startHour));
                str1 = hstr12 + ":" + StringUtil.DF_2.format(GlobalInfo.sleepConfig.sleepRemind.startMinute);

                String strAM = "";
                if(TimeUtill.isAM(GlobalInfo.sleepConfig.sleepRemind.startHour,GlobalInfo.sleepConfig.sleepRemind.startMinute)){
                    strAM = getString(R.string.am);
                } else {
                    strAM = getString(R.string.pm);
                }
                str1 = str1 + strAM;
            }

            si_sleepRemind.setSubTitle(str1);
        } else {
            si_sleepRemind.setSubTitle(getString(R.string.sleep_remind_off));
        }
    }

    private void refressView() {
        // TextUtils.isEmpty treats null and "" alike, so either one shows the default avatar
        // without a network load.
        if (!TextUtils.isEmpty(GlobalInfo.user.getAvatar())) {
            // Picasso shows the default avatar if the load fails, and crops a successful image
            // through RoundTransform.
            Picasso.with(mActivity).load(GlobalInfo.user.getAvatar()).error(GlobalInfo.user.getDefaultAvatarResId()).transform(new RoundTransform()).into(im_portrait);
        } else {
            im_portrait.setImageResource(GlobalInfo.user.getDefaultAvatarResId());
        }
        tv_username.setText(GlobalInfo.user.getDisplayName());
    }

    private void initUI() {
    }

    /**
     * The ids listed here match the listeners set up at bind time, and the switch picks the screen
     * to open by view id.
     */
    @Override
    @OnClick({R.id.mine_im_portrait, R.id.rl_user_info, R.id.mine_item_friend, R.id.mine_item_sleep_remind, R.id.mine_item_setting,
            R.id.setting_item_help, R.id.setting_item_time_table, R.id.mine_item_feedback})
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.mine_im_portrait:
            // Both the portrait and the user-info row open the same screen.
            case R.id.rl_user_info:
                startActivity(UserInfoActivity.class);
                break;

            case R.id.mine_item_sleep_remind:
                startActivity(SleepRemindActivity.class);
                break;

            case R.id.mine_item_friend:
                startActivity(FriendCenterActivity.class);
                break;

            case R.id.mine_item_setting:
                startActivity(SettingActivity.class);
                break;

            case R.id.setting_item_help:
                // When no "faqs" URL is returned, tapping help does nothing.
                String helpUrl = SleepUtil.getDescUrl("faqs");
                if (!TextUtils.isEmpty(helpUrl)) {
                    Intent helpIntent = new Intent(mActivity, WebViewActivity.class);
                    helpIntent.putExtra("extra_url", helpUrl);
                    helpIntent.putExtra("extra_need_host", false);
                    helpIntent.putExtra("extra_show", false);
                    helpIntent.putExtra("extra_title", getString(R.string.help_center));
                    startActivity(helpIntent);
                }
                break;

            case R.id.setting_item_time_table:
                Intent timeTableIntent = new Intent(mActivity, TimeTableActivity.class);
                // Passes this fragment's TAG as extra_from.
                timeTableIntent.putExtra("extra_from", TAG);
                startActivity(timeTableIntent);
                break;

            case R.id.mine_item_feedback:
                startActivity(SuggestionFeedbackActivity.class);
                break;

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bound fields are cleared after the view is destroyed, so the fragment does not keep
        // references to old views.
        ButterKnife.reset(this);
    }

}
