/*
 * Lists users with pending friend requests and lets the user accept one. The list lives in the
 * static mRequests, which all instances and RequestAdapter share. onResume fetches the list from
 * the server only when it is empty. onHttpCallback routes both the list reply and the accept reply
 * by request code. Accepting posts a follow request for that user; on success the user is removed
 * from the list and FriendCenterActivity's cached friend list is cleared.
 */
package com.renledex.xiangshui.mine.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.mine.bean.ResultFriendList;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 好友请求：关注了我的用户，确认后关注对方成为好友
 */
public class FriendRequestActivity extends BaseNetActivity {

    /** 好友请求列表，退出登录时清空 */
    public static List<User> mRequests = new ArrayList<User>();

    /** 好友请求列表，返回同好友列表 */
    private static final String URL_FRIEND_REQUEST_LIST = "/pro/friend/request/list";

    /**
     * onHttpCallback compares the code of each reply against these two values to choose how to
     * handle it.
     */
    private static final int CODE_REQUEST_LIST = 1014;
    private static final int CODE_ATTENTION = 1003;

    private ListView mListView;
    private RequestAdapter mAdapter;
    /**
     * Set by accept and read when the accept reply arrives, to know which user to remove; each tap
     * replaces it.
     */
    private User mAccepting;

    @Override
    public void init(Bundle savedInstanceState) {
        mListView = new ListView(this);
        setContentView(mListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mAdapter = new RequestAdapter();
        mListView.setAdapter(mAdapter);
        // Clears the global new-request flag when the screen opens, before any list is loaded.
        GlobalInfo.mHaveNewFriendRequest = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because mRequests is static, a list loaded earlier is reused without a new request. It
        // is refetched only when empty, so if the server returns no requests, every resume posts
        // the request again.
        if (mRequests.isEmpty()) {
            showLoading();
            NetUtils.executPost(mContext, CODE_REQUEST_LIST, URL_FRIEND_REQUEST_LIST, null, ResultFriendList.class);
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * 确认请求：关注对方
     */
    private void accept(User user) {
        HashMap<String, Object> params = new HashMap<>();
        // Prefers the mobile number, prefixed with "+86 " so a mobile value m is sent as "+86 m".
        // Without a mobile number, the email is sent instead.
        if (!TextUtils.isEmpty(user.getMobile())) {
            params.put("username", "+86 " + user.getMobile());
        } else {
            params.put("username", user.getEmail());
        }
        // Stored before the request is posted, so the callback knows which user to remove.
        mAccepting = user;
        showLoading();
        NetUtils.executPost(mContext, CODE_ATTENTION, WebUrlConfig.URL_ATTENTION_USER, params, ResultFriendList.class);
    }

    @Override
    protected void onHttpCallback(int code, BaseBean result) {
        // Loading is hidden first for every reply, including failures.
        hideLoading();
        ResultFriendList data = (ResultFriendList) result;
        // A null result means the call failed: a tip is shown and neither list changes.
        if (data == null) {
            DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
            return;
        }
        if (code == CODE_REQUEST_LIST) {
            // Replaces the list only on status 0 with a non-null friends list. Otherwise the
            // current list stays and no message is shown.
            if (data.getStatus() == 0 && data.getData() != null && data.getData().getFriends() != null) {
                mRequests.clear();
                mRequests.addAll(data.getData().getFriends());
                mAdapter.notifyDataSetChanged();
            }
        } else if (code == CODE_ATTENTION) {
            if (data.getStatus() == 0) {
                // List.remove(Object) matches by User.equals; if nothing matches, the list is
                // unchanged.
                mRequests.remove(mAccepting);
                // 好友列表已变化，好友页重新加载
                FriendCenterActivity.mFriendList.clear();
                mAdapter.notifyDataSetChanged();
                DialogUtil.showTips(mContext, R.string.attention_friend_success_hint);
            } else {
                // A non-zero status shows the server's message. The user stays in the list, so the
                // same row can be tapped again.
                DialogUtil.showTips(mContext, data.getMsg());
            }
        }
    }

    private class RequestAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the static list, so changes made anywhere appear after notifyDataSetChanged.
            return mRequests.size();
        }

        @Override
        public Object getItem(int position) {
            return mRequests.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built on every call and convertView is not reused. The final user lets
            // the click listener capture this row's user.
            final User user = mRequests.get(position);
            int padding = getResources().getDimensionPixelSize(R.dimen.dp8);
            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding * 2, padding, padding * 2, padding);
            TextView name = new TextView(mContext);
            name.setText(user.getDisplayName());
            // Zero width with weight 1 gives the name all the space left after the button.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button accept = new Button(mContext);
            accept.setText(R.string.confirm);
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accept(user);
                }
            });
            row.addView(accept, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return row;
        }
    }
}
