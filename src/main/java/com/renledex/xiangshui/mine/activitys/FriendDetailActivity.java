/*
 * Shows one friend's details and offers a single action chosen by the inherited mFrom: when it
 * names FriendAddActivity, the button follows the user; otherwise it deletes them, and the remark
 * name can be edited. The friend arrives as a serializable extra under EXTRA_FRIEND. For an
 * existing friend, finish() is where a changed remark name is uploaded and written into the cached
 * friend list before the screen closes. The add and delete requests both use request code 1003,
 * and onHttpCallback handles their replies the same way. It replaces FriendCenterActivity's static
 * friend list and the cached "friends" JSON with the list the server returns.
 */
package com.renledex.xiangshui.mine.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.mine.bean.ResultFriendList;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendDetailActivity extends BaseNetActivity {

    @InjectView(R.id.friend_detail_si_nickname)
    SettingItem item_nickname;
    @InjectView(R.id.friend_detail_si_remarkname)
    SettingItem item_remarkname;
    @InjectView(R.id.friend_detail_tv_operation)
    Button tv_operation;
    @InjectView(R.id.head_view)
    HeaderView headerView;

    /**
     * Read from the intent in init. When the remark name is saved, the new name is written back
     * into this object, and it is returned as the activity result.
     */
    private User mFriend;
    /**
     * The same key carries the friend both in the incoming intent and in the result intent.
     * FriendMainWebActivity also uses it.
     */
    public static final String EXTRA_FRIEND = "extra_friend";

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mine_friend_detail);
        ButterKnife.inject(this);
        // Both branches below dereference mFriend, so the intent must carry it.
        mFriend = (User) getIntent().getSerializableExtra(EXTRA_FRIEND);
        // Add mode shows the display name and hides the remark row. Otherwise the friend's
        // nickname is shown, and a remark name of up to 16 characters can be edited.
        if (FriendAddActivity.class.getSimpleName().equals(mFrom)) {
            item_nickname.setSubTitle(mFriend.getDisplayName());
            item_remarkname.setVisibility(View.GONE);
            tv_operation.setText(R.string.add);
            item_nickname.setSubTitleTextColor(getResources().getColor(R.color.COLOR_4));
        } else {
            item_nickname.setSubTitle(mFriend.getNickname());
            item_remarkname.setVisibility(View.VISIBLE);
            item_remarkname.setSubTitle(mFriend.getRemarkName());
            item_remarkname.setSubTitleTextLimit(16);  //备注名称最多可以输入16个字符
            item_remarkname.setSubTitleTextColor(getResources().getColor(R.color.COLOR_1));
            item_nickname.setSubTitleTextColor(getResources().getColor(R.color.COLOR_4));
            tv_operation.setText(R.string.delete);
        }
        // Back goes through the overridden finish(), so the remark-name check runs there.
        headerView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }
        });
    }

    /**
     * Only an existing-friend screen checks for a change. A change means a non-null subtitle that
     * differs from the stored remark name. For example, stored "Tom" and edited "Tommy" triggers
     * an upload, while an unchanged "Tom" simply closes.
     */
    @Override
    public void finish() {
        if (!FriendAddActivity.class.getSimpleName().equals(mFrom)) {
            if (item_remarkname.getSubTitle() != null && !item_remarkname.getSubTitle().equals(mFriend.getRemarkName())) {
                if (NetUtils.isNetworkConnected(mContext)) {
                    // The screen closes straight after this call returns.
                    uploadRemarName();
                    super.finish();
                } else {
                    // When offline, the left button leaves without saving and the right button
                    // retries.
                    DialogUtil.showSaveAndNetDialog(mContext, getString(R.string.net_failed_try_layter), getString(R.string.try_next_time), getString(R.string.retry), new DialogUtil.AlertDialogListener() {
                        @Override
                        public void onConfirm() {

                        }

                        @Override
                        public void leftButton(CommonDialog mCommonDialog) {
                            super.leftButton(mCommonDialog);
                            // Qualified super call: it bypasses this override, so the activity
                            // closes without running the remark check again.
                            FriendDetailActivity.super.finish();
                        }

                        @Override
                        public void rightButton(CommonDialog mCommonDialog) {
                            super.rightButton(mCommonDialog);
                            // Re-enters this override, so the network check runs again; while
                            // still offline, the same dialog is shown again.
                            FriendDetailActivity.this.finish();
                        }
                    });
                }
            } else {
                super.finish();
            }
        }else{
            super.finish();
        }
    }

    /**
     * Posts the new remark name, then patches the cached friend list stored under "friends".
     * mFriend is updated and RESULT_OK is set only when the cache is non-empty and contains this
     * friend; otherwise no result is set.
     */
    private void uploadRemarName() {
        HashMap<String, Object> map = new HashMap<>();
        // The id is sent as a String here, while the delete request puts the raw id.
        map.put("friendUserId", String.valueOf(mFriend.getUserId()));
        map.put("remarkName", item_remarkname.getSubTitle());
        NetUtils.executPost(mContext, WebUrlConfig.URL_EDIT_REMARKNAME, map);
        //修改缓存里的数据
        String json = SPUtils.getWithUserId("friends", "");
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            ArrayList<User> users = gson.fromJson(json, new TypeToken<ArrayList<User>>() {
            }.getType());
            // Matches by userId and stops at the first match, so only one cached entry is changed.
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).getUserId() == mFriend.getUserId()) {
                    users.get(i).setRemarkName(item_remarkname.getSubTitle());
                    SPUtils.saveWithUserId("friends", gson.toJson(users));
                    mFriend.setRemarkName(item_remarkname.getSubTitle());
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_FRIEND, mFriend);
                    // This runs before super.finish() in finish(), so the caller receives this
                    // result.
                    setResult(Activity.RESULT_OK, intent);
                    break;
                }
            }
        }
    }

    /**
     * In add mode the user is identified by mobile number with a "+86 " prefix (mobile 12345
     * becomes "+86 12345"), or by email when there is no mobile. Otherwise deletion is confirmed
     * first.
     */
    @OnClick(R.id.friend_detail_tv_operation)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.friend_detail_tv_operation:
                if (FriendAddActivity.class.getSimpleName().equals(mFrom)) {
                    HashMap<String, Object> params = new HashMap<>();
                    if (!TextUtils.isEmpty(mFriend.getMobile())) {
                        params.put("username", "+86 " + mFriend.getMobile());
                    } else {
                        params.put("username", mFriend.getEmail());
                    }
                    // Request code 1003 is shared with the delete call, so onHttpCallback treats
                    // both replies alike.
                    NetUtils.executPost(mContext, 1003, WebUrlConfig.URL_ATTENTION_USER, params, ResultFriendList.class); //关注
                    showLoading();
                } else {
                    DialogBean deleteFriendDialogBean = new DialogBean();
                    deleteFriendDialogBean.setContent(getString(R.string.delete_friend_hint));
                    deleteFriendDialogBean.setBtnLeftName(getString(R.string.confirm));
                    // Confirm is the left button, so the delete request is sent from leftButton;
                    // the right (cancel) button does nothing more.
                    deleteFriendDialogBean.setBtnRightName(getString(R.string.cancel));
                    DialogUtil.showUnifiedDialog(mContext, deleteFriendDialogBean, new UnifiedButtonListender() {
                        @Override
                        public void rightButton(CommonDialog mCommonDialog) {

                        }

                        @Override
                        public void leftButton(CommonDialog mCommonDialog) {
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("friendUserId", mFriend.getUserId());
                            NetUtils.executPost(mContext, 1003, WebUrlConfig.URL_CANCEL_ATTENTION, params, ResultFriendList.class);
                            showLoading();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onHttpCallback(int code, BaseBean data) {
        // Loading is hidden before the null check, so an empty reply does not leave the indicator
        // showing.
        hideLoading();
        if (data == null) {
            LogUtil.logE(TAG + "----code:" + code + "---数据返回是空的");
            return;
        }
        switch (code) {
            case 1003:
                ResultFriendList resultFriendtList = (ResultFriendList) data;
                // Status 0 is success. The returned list replaces both the static list and the
                // cache, so the two hold the same friends.
                if (resultFriendtList != null && resultFriendtList.getStatus() == 0) {
                    if (resultFriendtList.getData() != null){
                        List<User> friends = resultFriendtList.getData().getFriends();
                        if (friends != null){
                            FriendCenterActivity.mFriendList.clear();
                            FriendCenterActivity.mFriendList.addAll(friends);
                            Gson gson = new Gson();
                            String str = gson.toJson(friends);
                            SPUtils.saveWithUserId("friends", str);
                        }else {
                            LogUtil.logE("好友详细操作后活得好友数据为空");
                        }
                    }
                    // After adding, acknowledging the dialog closes the screen.
                    if (FriendAddActivity.class.getSimpleName().equals(mFrom)) {
                        DialogBean messageBean = new DialogBean();
                        messageBean.setTitle(getString(R.string.send_success));
                        messageBean.setContent(getString(R.string.attention_friend_success_hint));
                        DialogUtil.showAlertDialog(mContext, messageBean, new DialogUtil.AlertDialogListener() {
                            @Override
                            public void onConfirm() {
                                FriendDetailActivity.this.finish();
                            }

                        });
                    } else {
                        // After deleting, the app object is asked to go back to
                        // MessageCenterActivity. finish() here still runs the remark-name check.
                        mApp.backToActivity(MessageCenterActivity.class);
                        finish();
                    }
                }else {
                    // Any non-zero status shows the server's message.
                    DialogUtil.showTips(mContext, resultFriendtList.getMsg());
                }
                break;
        }

    }

}
