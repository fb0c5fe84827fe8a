/*
 * Shows the signed-in user's friend list with swipe-to-delete, an unread-message dot, and links to
 * add friends, see requests and open each friend. Friends are kept in the static mFriendList,
 * which the adapter, the click handlers and the callbacks all share. onResume fills it through
 * getFriends, which only fetches request code 1013 when the list is empty; onHttpCallback then
 * replaces it from the server or from cached JSON under "friends". Deleting runs DoReqTask off the
 * UI thread and replaces the list with the server's reply. Tapping a friend opens a web profile
 * when online, otherwise it checks for history to sync before showing a report.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.SynDataActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.db.SleepDataRemarkDao;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.mine.bean.ResultFriendList;
import com.renledex.xiangshui.reports.activitys.FriendReportActivity;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.ImageUtils;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FriendCenterActivity extends BaseNetActivity implements SwipeMenuListView.OnMenuItemClickListener {

    private ImageView ivBack;
    SwipeMenuListView lv_friends;
    private FriendAdapter mAdapter;
    private ImageView ivMessageIcon;
    private ImageView ivAddFriend;
    RelativeLayout emptyView;
    private ImageView ivNoticeDot;

    @Override
    public void init(Bundle icicle) {
        setContentView(R.layout.activity_mine_friend_center);
        initView();
        initListener();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        lv_friends = (SwipeMenuListView)findViewById(R.id.friend_center_slv);
        ivMessageIcon = (ImageView) findViewById(R.id.mine_im_right_notices);
        ivAddFriend = (ImageView) findViewById(R.id.iv_add_friend);
        ivNoticeDot = (ImageView) findViewById(R.id.mine_im_right_notices_dot);
        emptyView = (RelativeLayout) findViewById(R.id.empty_view);
        // Every row's menu gets a single delete item, so onMenuItemClick ignores the index and
        // treats any menu click as a delete.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem openItem = new SwipeMenuItem(mContext);
                openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.COLOR_7)));
                openItem.setWidth(getResources().getDimensionPixelSize(R.dimen.swiper_listview_menu_width));
                openItem.setTitle(getString(R.string.delete));
                openItem.setTitleSize(14);
                openItem.setTitleColor(getResources().getColor(R.color.COLOR_3));
                menu.addMenuItem(openItem);
            }
            
        };
        // set creator
        lv_friends.setMenuCreator(creator);
    }

    /**
     * Called on every resume, so a new adapter is attached each time; getFriends then refills it
     * from the static list or from the network.
     */
    private void initData() {
        mAdapter = new FriendAdapter();
        lv_friends.setAdapter(mAdapter);
        getFriends();
    }

    private void initListener() {
        lv_friends.setOnMenuItemClickListener(this);
        lv_friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mFriendList directly, the same list the adapter draws its
                // rows from.
                User user = mFriendList.get(position);
                // 有网络情况下展示好友详情
                if (NetUtils.isNetWork(mContext)) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("extra_friend", user);
                    startActivityWithBundle(FriendMainWebActivity.class, bundle);
                } else {
                    // 无网络情况下展示好友报表
                    toFriendReport(user);
                }
            }
        });
        
        ivAddFriend.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startActivity(FriendAddActivity.class);
            }
        });

        /** 返回 */
        ivBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        
        /** 消息 */
        ivMessageIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startActivity(FriendRequestActivity.class);
            }
        });
    }
    
    /**
     * Switches between the empty view and the list based on the adapter's count; it runs after
     * each load and each delete, so it has the final say on visibility.
     */
    private void ShowView(FriendAdapter adapter){
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            lv_friends.setVisibility(View.GONE);
        }else{
            emptyView.setVisibility(View.GONE);
            lv_friends.setVisibility(View.VISIBLE);
        }
    }
    
    private void toFriendReport(User user) {
        LogUtil.d("       toFriendReport      ");
        toSyncData(user);
    }

    /**
     * A worker thread reads the friend's stored remark time, then asks HistoryDataServer for
     * history from that value plus one up to now. Back on the UI thread, a non-zero page count
     * opens SynDataActivity and zero opens FriendReportActivity, and both get the friend as
     * "extra_user".
     */
    private void toSyncData(final User friend) {
        showLoading();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Current time in whole seconds: milliseconds divided by 1000 and narrowed to int,
                // matching the int start value passed below.
                int have = (int) (new Date().getTime() / 1000);
                SleepDataRemarkDao daoR = new SleepDataRemarkDao();
                int sleepDataC = daoR.getSleepData(friend.getUserId());// 拿出时间
                HistoryDataServer server = new HistoryDataServer();
                final int totalPages = server.downHistoryDataWithBeginGetPageSize(sleepDataC + 1, have, 1, 1, friend.getUserId());
                // Hiding the loader and starting an activity touch the UI, so they are posted back
                // from the worker thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        hideLoading();
                        if (totalPages != 0) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("extra_user", friend);
                            startActivityWithBundle(SynDataActivity.class, bundle);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("extra_user", friend);
                            startActivityWithBundle(FriendReportActivity.class, bundle);
                        }
                    }
                });
            }
        }).start();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        initData();
        // 消息显示
        if (GlobalInfo.mUnReadMessage == 0 && !GlobalInfo.mHaveNewFriendRequest) {
            ivNoticeDot.setVisibility(View.GONE);
        }else{
            ivNoticeDot.setVisibility(View.VISIBLE);
            FriendRequestActivity.mRequests.clear();
        }
        
        registerReceiver(mReceiver, new IntentFilter("BROCAST_GET_NEW_MESSAGE"));
    }
    
    /**
     * Static, so the list outlives this activity instance, and a later visit reuses it without a
     * network call until a reply replaces it.
     */
    public static List<User> mFriendList = new ArrayList<User>();
    /**
     * 加载好友列表数据
     */
    private void getFriends() {
        // Only an empty list triggers a fetch, so a user with no friends fetches on every resume,
        // while a non-empty list is just redrawn.
        if (mFriendList == null || mFriendList.size() == 0) {
            LogUtil.e(TAG, "===mFriendList size为0==");
            showLoading();
            NetUtils.executGet(mContext, 1013,
                    WebUrlConfig.URL_FRIEND_LIST, ResultFriendList.class);
        } else {
            LogUtil.e(TAG, "===mFriendList==:" + mFriendList.size());
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each matching broadcast shows the dot and adds one to the global unread count that onResume
     * checks.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // 判断广播是否由模块发出
            if (arg1.getAction().equals("BROCAST_GET_NEW_MESSAGE")) {
                ivNoticeDot.setVisibility(View.VISIBLE);
                GlobalInfo.mUnReadMessage += 1;
            }
        }
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }
    
    /**
     * This override does nothing; every click on this screen is handled by the listeners set in
     * initListener.
     */
    @Override
    public void onClick(View arg0) {
        
    }

    /**
     * 获取到好友列表后
     */
    @Override
    public void onHttpCallback(int reqCode, BaseBean responseBean) {
        // 1013 is the request code used by getFriends.
        if (reqCode == 1013) {
            hideLoading();
            ResultFriendList data = (ResultFriendList) responseBean;
            Gson gson = new Gson();
            // With data, the list is replaced and saved as JSON per user. Without it, the saved
            // JSON is parsed instead, and if none was saved the list keeps its current contents.
            if (data != null && data.getData() != null) {
                List<User> friend = data.getData().getFriends();
                mFriendList.clear();
                mFriendList.addAll(friend);

                String friends = gson.toJson(mFriendList);
                LogUtil.logE("好友串：" + friends);
                SPUtils.saveWithUserId("friends", friends);
            } else {
                String friends = SPUtils.getWithUserId("friends", "");
                LogUtil.logE("缓存好友串：" + friends);
                if (!TextUtils.isEmpty(friends)) {
                    // An anonymous TypeToken subclass keeps the generic ArrayList<User> type so
                    // Gson builds User elements.
                    List<User> friend = gson.fromJson(friends, new TypeToken<ArrayList<User>>() {
                    }.getType());
                    mFriendList.clear();
                    mFriendList.addAll(friend);
                } else {
                    LogUtil.logE("缓存的好友串是空的");
                }
            }
            mAdapter.notifyDataSetChanged();
            ShowView(mAdapter);
        }
    }

    class FriendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as zero rows, which ShowView turns into the empty view.
            return mFriendList == null ? 0 : mFriendList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFriendList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder ;
            // Recycled rows reuse the holder stored in the view's tag, so views are only looked up
            // when a row is first inflated.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.activity_mine_friend_center_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag() ;
            }
            
            User user = mFriendList.get(position);
            int gender = user.gender ;
            User selfUser = GlobalInfo.user ;
            // Gender 1 picks the men's default avatar; any other value picks the women's.
            int defaultId = gender == 1 ? R.drawable.pidefaulthead_men : R.drawable.pidefaulthead_women ;
            // A recycled row may still have a pending load for its previous user, so it is
            // cancelled first to stop an old avatar landing on this row; holding the Target in the
            // holder also keeps it reachable while Picasso loads.
            if (viewHolder.target != null) {
                Picasso.with(mContext).cancelRequest(viewHolder.target);
                viewHolder.target = null;
            }
            if (!TextUtils.isEmpty(user.getAvatar())) {
                final ViewHolder holder = viewHolder ;
                // The default avatar shows until the bitmap arrives, so a recycled row never
                // briefly shows the previous user's picture.
                holder.im_icon.setImageResource(defaultId);
                holder.target = new Target() {
                    @Override
                    public void onPrepareLoad(Drawable arg0) {}
    
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                        holder.im_icon.setImageBitmap(ImageUtils.toRoundBitmap(bitmap));
                    }
    
                    @Override
                    public void onBitmapFailed(Drawable arg0) {
                        // Because error(defaultId) is set, the failure drawable is that default
                        // avatar.
                        holder.im_icon.setImageDrawable(arg0);
                    }
                };
                Picasso.with(mContext).load(user.getAvatar()).error(defaultId).into(holder.target);
            } else {
                viewHolder.im_icon.setImageResource(defaultId);
            }
            viewHolder.tv_name.setText(user.getDisplayName());
            return convertView;
        }
        class ViewHolder{
            @InjectView(R.id.friend_request_item_im_icon)
            ImageView im_icon ;
            @InjectView(R.id.friend_request_item_tv_name)
            TextView tv_name ;
            Target target ;
            public ViewHolder (View convertView){
                ButterKnife.inject(this, convertView);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        // getItem reads the same static list, so the position maps to the friend shown in that
        // row.
        User user = (User) mAdapter.getItem(position);
        if (NetUtils.isNetworkConnected(mContext)) {
            deleteRequest(user);
        }else{
            DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
        }
        return true;
    }
    
    private void deleteRequest(final User user) {
        new DoReqTask(user.getUserId()).execute();
    }
    
    /**
     * Posts the friend's ID as a string to the cancel endpoint and parses the reply as a
     * ResultFriendList. A status of 0 returns the updated friends, which are also cached per user.
     * An empty reply, a non-zero status or any exception returns null.
     */
    class DoReqTask extends AsyncTask<Void, Void, List<User>>{
        
        int userId;

        public DoReqTask(int userId){
            this.userId = userId;
        }
        
        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected List<User> doInBackground(Void... arg0) {
            try {
                HashMap<String, Object> paramPost = new HashMap<String, Object>();
                paramPost.put("friendUserId", String.valueOf(userId));
                String friends = NetUtils.post(WebUrlConfig.URL_CANCEL_ATTENTION, paramPost, false);
                if (!TextUtils.isEmpty(friends)) {
                    Gson gson = new Gson();
                    ResultFriendList data = gson.fromJson(friends, ResultFriendList.class);
                    if (data.getStatus() == 0) {
                        List<User> mFriends = data.getData().getFriends();
                        if (mFriends != null) {
                            SPUtils.saveWithUserId("friends", gson.toJson(mFriends));
                        }
                        // A status of 0 with no friends array still returns null, which
                        // onPostExecute treats the same as a failed delete.
                        return mFriends;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(List<User> result) {
            hideLoading();
            if (result != null) {
                //删除成功
                mFriendList.clear();
                mFriendList.addAll(result);
                mAdapter.notifyDataSetChanged();
                if (mFriendList != null && mFriendList.size() != 0) {
                    lv_friends.setVisibility(View.VISIBLE);
                }else{
                    lv_friends.setVisibility(View.GONE);
                }
            }else{
                lv_friends.setVisibility(View.GONE);
            }
            // This runs last, so it overrides the visibility set above: for example, after a
            // failed delete with three friends still listed, the list is hidden and then shown
            // again here.
            ShowView(mAdapter);
        }
    }
}
