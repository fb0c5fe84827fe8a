/*
 * Shows a friend's profile: the avatar, a name, and rows leading to their daily, weekly and
 * monthly reports. init reads the friend from the intent and builds the report query string. It
 * then starts a background task that fetches the friend's report configuration, falling back to a
 * per-friend cache, and sets three visibility flags. Once the task finishes, the rows are shown or
 * hidden on the UI thread. Report rows open FriendReportWebActivity with a tab number. The detail
 * row opens FriendDetailActivity for a result, and a RESULT_OK reply replaces mFriend and redraws
 * the header.
 */
package com.renledex.xiangshui.mine.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.ImageUtils;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendMainWebActivity extends BaseActivity {

    /**
     * These use the same numbering, 1 to 3, as REPORT_TYPE_*.
     */
    public static final int DAY_REPORT = 1;
    public static final int WEEK_REPORT = 2;
    public static final int MONTH_REPORT = 3;

    @InjectView(R.id.friend_main_web_im_portrait)
    ImageView im_portrait;
    @InjectView(R.id.mine_tv_username)
    TextView tv_friend_name;
    @InjectView(R.id.si_friend_daily_report)
    SettingItem mItemDayReport;
    @InjectView(R.id.si_friend_week_report)
    SettingItem mItemWeekReport;
    @InjectView(R.id.si_friend_month_report)
    SettingItem mItemMonthReport;


    private User mFriend;

    /**
     * Picasso holds a Target only weakly, so this field keeps it alive until the bitmap is
     * delivered.
     */
    private Target mAvatarTarget;

    /**
     * These match the "type" values in the config JSON and the tab number passed to
     * FriendReportWebActivity.
     */
    private final int REPORT_TYPE_DAY = 1;
    private final int REPORT_TYPE_WEEK = 2;
    private final int REPORT_TYPE_MONTH = 3;

    private final int mCurrentType = REPORT_TYPE_DAY;

    private final String baseUrl = WebUrlConfig.REPORT_BASE_URL;
    private final String dailyUrl = "/daily/index.html";
    private final String weekUrl = "/week/index.html";
    private final String monthUrl = "/month/index.html";

    /**
     * Built once in initData; getLinkUrl appends it to each report URL.
     */
    private String reportAgs;

    private static final int REQUEST_CODE_FRIEND_DETAIL = 100;

    /**
     * The background task sets these flags, and showReportItem reads them in onPostExecute, after
     * doInBackground has finished.
     */
    private boolean isShowDayReport = false;
    private boolean isShowWeekReport = false;
    private boolean isShowMonthReport = false;


    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_friend_main_web);
        ButterKnife.inject(this);
        // initData runs first because it sets mFriend, which initUI reads.
        initData();
        initUI();
    }

    /**
     * Runs from init and again when FriendDetailActivity returns an updated friend. An avatar URL
     * is loaded asynchronously and cropped round. Without one, a default head is chosen by gender:
     * 1 gives the men's image and any other value the women's.
     */
    private void initUI() {
        if (!TextUtils.isEmpty(mFriend.getAvatar())) {
            mAvatarTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    im_portrait.setImageBitmap(ImageUtils.toRoundBitmap(bitmap));
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            Picasso.with(mContext).load(mFriend.getAvatar()).into(mAvatarTarget);
        } else {
            User user = GlobalInfo.user;
            if (mFriend.gender == 1)
                im_portrait.setImageResource(R.drawable.pidefaulthead_men);
            else
                im_portrait.setImageResource(R.drawable.pidefaulthead_women);
        }
        // The remark name is preferred, with the nickname as fallback. If both are empty, the
        // TextView keeps the text it already had.
        String name = mFriend.remarkName;
        if (TextUtils.isEmpty(name)) {
            name = mFriend.nickname;
        }
        if (!TextUtils.isEmpty(name)) {
            tv_friend_name.setText(name);
        }
    }

    private void initData() {
        mFriend = (User) getIntent().getSerializableExtra(FriendDetailActivity.EXTRA_FRIEND);
        String language = LanguageUtil.getLanguage(this);
        // For example, language "en" and user 42 give "?plat=android&lang=en&userId=42&sid="
        // followed by NetUtils.SID.
        reportAgs = "?plat=android&lang=" + language + "&userId=" + mFriend.getUserId() + "&sid=" + NetUtils.SID;

        new LoadFriendConfigFlowTask().execute();
    }

    private class LoadFriendConfigFlowTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("userId", mFriend.getUserId());
                // The network is tried first. When post returns null, the last config cached for
                // this friend is used instead.
                String configFlowJson = NetUtils.post(WebUrlConfig.URL_CONFIG_FLOW_APP, hashMap, false);
                LogUtil.e(TAG, "好友报告信息流config:" + configFlowJson);
                if (configFlowJson == null) {
                    configFlowJson = SPUtils.getWithUserId("key_flow_config_" + mFriend.getUserId(), "");
                    LogUtil.e(TAG, "请求数据为null，获取缓存信息：" + configFlowJson);
                }
                if (!TextUtils.isEmpty(configFlowJson)) {
                    // Any non-empty config, fresh or cached, is saved under a key per friend, for
                    // example "key_flow_config_42".
                    SPUtils.saveWithUserId("key_flow_config_" + mFriend.getUserId(), configFlowJson);
                    parseFriendConfigFlow(configFlowJson);
                }
            } catch (Exception e) {
                LogUtil.e("TAG", "gson error");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread, so it may change views.
            showReportItem();
        }
    }


    private void showReportItem() {
        // The fields are null after ButterKnife.reset in onDestroy, so a task that finishes late
        // leaves the views alone.
        if (mItemDayReport != null) {
            mItemDayReport.setVisibility(isShowDayReport ? View.VISIBLE : View.GONE);
        }
        if (mItemWeekReport != null) {
            mItemWeekReport.setVisibility(isShowWeekReport ? View.VISIBLE : View.GONE);
        }
        if (mItemMonthReport != null) {
            mItemMonthReport.setVisibility(isShowMonthReport ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Only status 0 is used. Each entry's type chooses a rule: day needs a non-null "data" object,
     * while week and month need a non-empty "data" array. For example,
     * [{type:1,data:{}},{type:2,data:[]}] shows only the day row. Flags are only ever set, never
     * cleared.
     */
    private void parseFriendConfigFlow(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            int status = jsonObj.optInt("status");

            if (status != 0) {
                return;
            }
            JSONArray data = jsonObj.optJSONArray("data");
            int length = (data == null) ? 0 : data.length();

            for (int i = 0; i < length; i++) {
                // A non-object entry makes typeObj null. The resulting exception is caught below,
                // which ends the loop but keeps the flags set so far.
                JSONObject typeObj = data.optJSONObject(i);
                int type = typeObj.optInt("type");
                if (type == REPORT_TYPE_DAY) {
                    JSONObject reportObj = typeObj.optJSONObject("data");
                    LogUtil.e(TAG, "===好友 天报告数据==：" + reportObj);
                    if (reportObj != null) {
                        isShowDayReport = true;
                    }
                } else if (type == REPORT_TYPE_WEEK) {
                    JSONArray reportObj = typeObj.optJSONArray("data");
                    int length1 = (reportObj == null) ? 0 : reportObj.length();
                    LogUtil.e(TAG, "===好友周报告数据==：" + reportObj);
                    if (length1 != 0) {
                        isShowWeekReport = true;
                    }

                } else if (type == REPORT_TYPE_MONTH) {
                    JSONArray reportObj = typeObj.optJSONArray("data");
                    int length1 = (reportObj == null) ? 0 : reportObj.length();
                    LogUtil.e(TAG, "===好友月报告数据==：" + reportObj);
                    if (length1 != 0) {
                        isShowMonthReport = true;
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log(TAG + " parseConfigFlow err:" + e.getMessage());
        }
    }

    @Override
    @OnClick({R.id.si_friend_daily_report, R.id.si_friend_week_report, R.id.si_friend_month_report, R.id.si_friend_detail})
    public void onClick(View v) {
        // Each report row opens its matching tab; the detail row opens FriendDetailActivity.
        switch (v.getId()) {
            case R.id.si_friend_week_report:
                showFriednReport(REPORT_TYPE_WEEK);
                break;
            case R.id.si_friend_daily_report:
                showFriednReport(REPORT_TYPE_DAY);
                break;
            case R.id.si_friend_month_report:
                showFriednReport(REPORT_TYPE_MONTH);
                break;
            case R.id.si_friend_detail:
                Intent intent = new Intent(this, FriendDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(FriendDetailActivity.EXTRA_FRIEND, mFriend);
                intent.putExtras(bundle);
                // Started for a result, so an edited remark name comes back through
                // onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_FRIEND_DETAIL);
                break;
        }
    }

    /**
     * Passes the friend's id as "extra_userid" and the tab number as "extra_tab".
     */
    private void showFriednReport(int tab) {
        Intent intent = new Intent(this, FriendReportWebActivity.class);
        intent.putExtra("extra_userid", mFriend.getUserId());
        intent.putExtra("extra_tab", tab);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the bound views; showReportItem checks for these nulls.
        ButterKnife.reset(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FRIEND_DETAIL && resultCode == Activity.RESULT_OK) {
            // Holds the friend that FriendDetailActivity.uploadRemarName put into its result,
            // carrying the new remark name.
            mFriend = (User) data.getSerializableExtra(FriendDetailActivity.EXTRA_FRIEND); //更新UI
            initUI();
        }
    }

    /**
     * A URL from SleepUtil.getDescUrl is preferred. When that is empty, a fixed page path is
     * appended to baseUrl, and reportAgs is always added last. For example, type 2 with no server
     * URL gives baseUrl + "/week/index.html" + reportAgs.
     */
    public String getLinkUrl(int type) {
        String serverUrl = null;
        switch (type) {
            case REPORT_TYPE_DAY:
                serverUrl = SleepUtil.getDescUrl("report_day");
                break;
            case REPORT_TYPE_WEEK:
                serverUrl = SleepUtil.getDescUrl("report_week");
                break;
            case REPORT_TYPE_MONTH:
                serverUrl = SleepUtil.getDescUrl("report_month");
                break;
        }
        if (TextUtils.isEmpty(serverUrl)) { //如果服务器返回地址为空，直接拼接
            switch (type) {
                case REPORT_TYPE_DAY:
                    serverUrl = baseUrl + dailyUrl;
                    break;
                case REPORT_TYPE_WEEK:
                    serverUrl = baseUrl + weekUrl;
                    break;
                case REPORT_TYPE_MONTH:
                    serverUrl = baseUrl + monthUrl;
                    break;
            }
        }
        return serverUrl + reportAgs;
    }


}
