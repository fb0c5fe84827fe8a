/*
 * Shows a two-column grid of aroma products fetched from the server, with a placeholder panel when
 * offline. onResume registers a device-manager callback and either shows the offline panel or
 * starts a fetch. A broadcast receiver refetches once the network comes back. Each fetch runs
 * getMoreAromaTask, which parses the JSON into aromaCommodityBean and hands it to the adapter's
 * insertData. insertData keeps a growing prefix of the list through getPageCount, which also
 * updates mCurrentCount. getNewsFromServer later compares mCurrentCount with the last response to
 * decide whether to show the no-more message.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.RoundAngleImageView;
import com.renledex.xiangshui.common.views.pullRefresh.PullToRefreshLayout;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devices.bean.AromaCommodityBean;
import com.renledex.xiangshui.devices.views.HeaderFooterGridView;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AromaManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    @InjectView(R.id.aroma_tv_title_tips)
    TextView mAromaTvTitleTips;
    @InjectView(R.id.aroma_tv_title)
    TextView mAromaTvTitle;
    @InjectView(R.id.aroma_tv_tips)
    TextView mAromaTvTips;
    @InjectView(R.id.ptrL_container)
    PullToRefreshLayout mPtrl;
    @InjectView(R.id.aroma_ptrlv_more)
    HeaderFooterGridView mAromaList;
    @InjectView(R.id.aroma_iv_pic)
    ImageView mIvPic;
    @InjectView(R.id.no_net_ui)
    RelativeLayout mNoNetUI;
    @InjectView(R.id.syn_data_bt_retry)
    Button mBtRetry;
    @InjectView(R.id.divide_container)
    LinearLayout mDivideContainer;
    private AromaAdapter mAdapter;
    private Device mDevice;
    private NetConnectReceiver netConnectReceiver;
    /**
     * Raw response of the latest fetch, written on the background thread.
     */
    private String result;
    /**
     * The latest parsed response, used by getNewsFromServer to tell whether every item is already
     * shown.
     */
    private AromaCommodityBean aromaCommodityBean;
    private INoxManager noxManager;

    /**
     * handler and notifyRun refresh the whole grid once, MSG_DELAY_TIME after an image placeholder
     * was shown. Once notifyRun has run, isRunning stays true and loaded images stop cancelling
     * pending posts.
     */
    private Handler handler = new Handler();
    private boolean isRunning = false;
    private Runnable notifyRun = new Runnable() {
        @Override
        public void run() {
            if (mAdapter != null) {
                isRunning = true;
                mAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Delay in milliseconds before the fallback grid refresh.
     */
    private final int MSG_DELAY_TIME = 8000;
    /**
     * Index of the next page to show; insertData increments it after each successful insert.
     */
    private int mPage = 0;
    /**
     * Page size. Page p shows the first (p+1)*20 items.
     */
    private final int COUNT = 20;
    /**
     * Number of items shown after the last paging, which is min((page+1)*20, list size).
     */
    private int mCurrentCount = 0;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_aroma_mamager);
        ButterKnife.inject(this);
        initData();
        initUI();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager is looked up and the callback registered again on every resume, under this
        // activity's TAG.
        noxManager = (INoxManager) DeviceManager.getManager(this, mDevice);
        noxManager.registCallBack(callBack, TAG);
        // Offline, touch and both refresh directions are disabled and the no-network panel
        // replaces the grid. Online, pull-up is enabled and a fetch starts on every resume.
        if(!NetUtils.isNetWork(this)){
            mPtrl.setNoTouchEvent(true);
            mPtrl.setRefreshStatus(false);
            mPtrl.setRefreshUpStatus(false);
            mNoNetUI.setVisibility(View.VISIBLE);
            mAromaList.setVisibility(View.GONE);
        }else {
            mPtrl.setRefreshUpStatus(true);
            getNewsFromServer();
        }


        // The receiver is registered at most once per instance and only listens for the custom
        // "NETWORKCONNECTED" action. onDestroy unregisters it.
        if (netConnectReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("NETWORKCONNECTED");
            netConnectReceiver = new NetConnectReceiver();
            registerReceiver(netConnectReceiver, filter);
        }
    }

    private void initListener() {
        mAromaList.setOnItemClickListener(this);
        mBtRetry.setOnClickListener(this);
    }

    private void initUI() {
        mHeaderView.setTitle(R.string.sa_work_time);
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }
        });
        mAromaTvTitleTips.setText(R.string.sa_work_time_detail1);
        mAromaTvTitle.setText(R.string.sa_work_time_detail2);
        mAromaTvTips.setText(R.string.sa_work_time_detail3);
        mPtrl.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                LogUtil.logE(TAG + "刷新");
                // Pull-down does no loading and ends the refresh at once.
                mPtrl.refreshFinish(0);



            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                LogUtil.logE(TAG + "加载更多");
                getNewsFromServer();
                // The load-more indicator is closed right away, without waiting for the background
                // fetch to finish.
                mPtrl.loadmoreFinish(0);

            }
        });
        mPtrl.setNoTouchEvent(false);
        mPtrl.setRefreshStatus(false);
        // The adapter starts with no data, so the grid is empty until the first response arrives.
        mAdapter = new AromaAdapter(this);
        mAromaList.setAdapter(mAdapter);
        mIvPic.setImageResource(R.drawable.device_pic_aroma_box);

    }

    private void initData() {
        mDevice = (Device) getIntent().getSerializableExtra("extra_device");
    }

    /**
     * If the previous response has no more items than are already shown, the no-more message is
     * set, but a fetch still starts. For example, with 15 items and mCurrentCount 15 the message
     * appears and the request is sent anyway.
     */
    private void getNewsFromServer() {
        if (aromaCommodityBean != null) {
            List<AromaCommodityBean.DataBean> data = aromaCommodityBean.getData();
            if (data != null) {
                if (data.size() <= mCurrentCount){
                    mPtrl.setNomoreMessage();
                }
            }
        }
        new getMoreAromaTask().execute();
    }

    @Override
    public void onClick(View v) {
        // Retry only switches visibility between the grid and the offline panel from the current
        // connection state; it does not fetch.
        if (v.getId() == R.id.syn_data_bt_retry) {
            if (NetUtils.NetWorkConnect(this)) {
                mNoNetUI.setVisibility(View.GONE);
                mAromaList.setVisibility(View.VISIBLE);
            } else {
                mNoNetUI.setVisibility(View.VISIBLE);
                mAromaList.setVisibility(View.GONE);
                mPtrl.setRefreshUpStatus(true);

            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private class AromaAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<AromaCommodityBean.DataBean> data;

        public AromaAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            // A null list counts as zero rows.
            return data != null ? (data.size() > 0 ? data.size() : 0) : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row is reused only when its tag holds a ViewHolder; otherwise a new row
            // is inflated and tagged.
            if (convertView != null && convertView.getTag() != null
                    && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.item_aroma_manager_gridview, null);
                holder = new ViewHolder();
                holder.mPic = (RoundAngleImageView) convertView
                        .findViewById(R.id.music_category_item_im_icon);
                holder.mName = (TextView) convertView.findViewById(R.id.music_category_item_tv_name);
                holder.mSelector = (RelativeLayout) convertView.findViewById(R.id.rl_selector);
                convertView.setTag(holder);
            }

            // Positions inside the list show a real product, and any other position gets a hidden
            // filler cell.
            if (data.size() > position) {
                final AromaCommodityBean.DataBean dataBean = data.get(position);
                int[] ints = SleepaceApplication.getInstance().getWindowsWandH(mContext);
                // Takes three 15dp gaps from ints[0] and halves the rest to get a square cell. For
                // example, 1080 with 45px gaps gives (1080 - 135) / 2 = 472px.
                final int widthPx = (ints[0] - 3 * DensityUtil.dp2px(15)) / 2;
                ViewGroup.LayoutParams layoutParams = holder.mPic.getLayoutParams();
                layoutParams.height = widthPx;
                layoutParams.width = widthPx;
                holder.mPic.setLayoutParams(layoutParams);
                final ViewHolder finalHolder = holder;
                // The new target is stored in the holder before loading starts. This keeps it
                // referenced, and the identity checks below can then drop results for a row that
                // was rebound in the meantime.
                Picasso.with(mContext).load(dataBean.getImageUrl()).resize(widthPx, widthPx).into(finalHolder.mTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // A recycled row now belongs to another target, so this late bitmap is
                        // ignored.
                        if (finalHolder.mTarget != this) return;
                        finalHolder.mPic.setImageBitmap(bitmap);
                        finalHolder.mName.setText(dataBean.getName());
                        LogUtil.e(TAG, "加载完成···onBitmapLoaded");
                        // Cancels the pending fallback refresh, but only while notifyRun has never
                        // run.
                        if (!isRunning) {
                            handler.removeCallbacks(notifyRun);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        LogUtil.e(TAG, "加载失败···onBitmapFailed");

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        if (finalHolder.mTarget != this) return;
                        // a colour is no bitmap file (decodeResource gives null): the placeholder is the colour itself
                        finalHolder.mPic.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.COLOR_X)));
                        finalHolder.mName.setText(dataBean.getName());
                        LogUtil.e(TAG, "正在加载···onPrepareLoad");
                        // Schedules a full grid refresh MSG_DELAY_TIME later, in case images are
                        // still loading.
                        handler.postDelayed(notifyRun, MSG_DELAY_TIME);
                    }
                });

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A product with content opens it in the web view as a full URL without
                        // the host prefix. Products without content do nothing on tap.
                        String content = dataBean.getContent();
                        if (!TextUtils.isEmpty(content)) {
                            Intent intent = new Intent(AromaManagerActivity.this, WebViewActivity.class);
                            intent.putExtra("extra_url", content);
                            intent.putExtra("extra_show", true);
                            intent.putExtra("extra_need_host", false);
                            intent.putExtra("extra_describe_url", true);
                            intent.putExtra("extra_contentStatus", 4);
                            startActivity(intent);
                        }
                    }
                });

            } else {
                //添加重复的把第一个以背景色填充缺漏的item
                AromaCommodityBean.DataBean dataBean = data.get(0);
                holder.mName.setText(dataBean.getName());
                Picasso.with(mContext).load(dataBean.getImageUrl()).into(holder.mPic);
                holder.mName.setVisibility(View.INVISIBLE);
                holder.mPic.setVisibility(View.INVISIBLE);
                holder.mSelector.setBackgroundColor(getResources().getColor(R.color.COLOR_8));
                // Clearing the target makes any load still bound to this recycled row ignore its
                // result.
                holder.mTarget = null;
            }

            return convertView;
        }

        /**
         * Null or empty responses leave the shown list untouched. Otherwise the list is replaced
         * with the first (mPage+1)*20 items and mPage advances. With 45 items the successive calls
         * show 20, 40, 45 and then 45 again.
         */
        public void insertData(AromaCommodityBean aromaCommodityBean) {
            if (aromaCommodityBean != null) {
                List<AromaCommodityBean.DataBean> data = aromaCommodityBean.getData();
                if (data != null) {
                    if (data.size() > 0) {
                        List list = getPageCount(data, mPage);
                        mPage++;
                        this.data = list;
                    }
                }
            }
        }

        private class ViewHolder {
            TextView mName;
            RoundAngleImageView mPic;
            RelativeLayout mSelector;
            Target mTarget;
        }
    }

    /**
     * 获取更多数据
     */
    private class getMoreAromaTask extends AsyncTask<Object, Object, String> {
        @Override
        protected String doInBackground(Object... params) {
            HashMap<String, Object> paramas = new HashMap<>();
            // Reads mDevice, so it depends on initData having run; the request asks with type 1
            // for this device type.
            paramas.put("deviceType", mDevice.deviceType);
            paramas.put("type", 1);
             result = NetUtils.post(WebUrlConfig.URL_AROMA_SUPPLIER_H5, paramas);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Results that arrive after the activity is gone are dropped before any view is
            // touched.
            if(!ActivityUtil.isActivityAlive(AromaManagerActivity.this))
                return;
            // An empty response leaves the adapter, the bean and the views as they were.
            if (!TextUtils.isEmpty(s)) {
                Gson gson = new Gson();
                aromaCommodityBean = gson.fromJson(s, AromaCommodityBean.class);
                mAdapter.insertData(aromaCommodityBean);
                List<AromaCommodityBean.DataBean> data = aromaCommodityBean.getData();
                if (data != null) {
                    // The divider shows only for a non-empty list. setNoTouchEvent(true) is
                    // applied for items present and false for a null list, while an empty list
                    // leaves touch as it was.
                    mDivideContainer.setVisibility(data.size() == 0 ? View.GONE : View.VISIBLE);
                    if (data.size() > 0) {
                        mPtrl.setNoTouchEvent(true);
                    }
                } else {
                    mDivideContainer.setVisibility(View.GONE);
                    mPtrl.setNoTouchEvent(false);

                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private List<AromaCommodityBean.DataBean> getPageCount(List<AromaCommodityBean.DataBean> data, int page) {
        // Returns a prefix that includes all earlier pages, not just one page. For example, page 1
        // with 30 items gives end 40, clipped to 30. When end is not positive, the list stays
        // empty and mCurrentCount is set to that end value.
        int end = (page + 1) * COUNT;
        List<AromaCommodityBean.DataBean> list = new ArrayList<>();

        if (end > 0) {
            end = end > data.size() ? data.size() : end;
            for (int i = 0; i < end; i++) {
                list.add(data.get(i));
            }
        }
        // This side effect is what getNewsFromServer compares with the response size.
        mCurrentCount = end;
        return list;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        // Unregisters only if onResume registered the receiver.
        if(netConnectReceiver != null) {
            unregisterReceiver(netConnectReceiver);
        }
    }
    /**
     * 网络链接监听
     */
    public class NetConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "connectedInfos" extra defaults to false. A reconnect starts the task directly,
            // skipping the no-more check in getNewsFromServer.
            boolean connectedInfos = intent.getBooleanExtra("connectedInfos", false);
            if (connectedInfos) {
                //有网络
                mNoNetUI.setVisibility(View.GONE);
                mAromaList.setVisibility(View.VISIBLE);
                new getMoreAromaTask().execute();
            } else {
                //无网络
                mNoNetUI.setVisibility(View.VISIBLE);
                mAromaList.setVisibility(View.GONE);
            }
        }
    }
    /**
     * State changes are ignored, and data callbacks sent under any other sender than this TAG
     * return at once.
     */
    private BaseCallback callBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String deviceMac, CONNECTION_STATE state) {

        }

        @Override
        public void onDataCallback(CallbackData callbackData) {
            if (!callbackData.getSender().equals(TAG)) {
                return;
            }

        }
    };
}
