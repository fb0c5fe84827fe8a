/*
 * Shows a progress screen while one user's history is downloaded, then opens the next screen and
 * closes itself. init picks the user id to sync, which is the friend passed in the intent or else
 * the logged-in user, and calls downloadData. When online, that starts HistoryDataServer with
 * progressHandler plus a RemarkUtil download; when offline, it shows the failure panel or skips
 * ahead. The handler turns progress messages into a percentage for the circle and calls downOver
 * at completion, or shows the error panel on failure. downOver chooses the next activity from
 * mFrom, and the back key is swallowed for as long as this screen is open.
 */
package com.renledex.xiangshui.common.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.mine.activitys.FriendCenterActivity;
import com.renledex.xiangshui.reports.activitys.FriendReportActivity;
import com.renledex.xiangshui.scenes.view.CircleProgressView;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.RemarkUtil;

/*************************************************************************************************
 * 描述： 数据同步界面
 ************************************************************************************************/
public class SynDataActivity extends BaseNetActivity {

    @InjectView(R.id.syn_data_circle)
    CircleProgressView synDataCircle;                            //进度条
    @InjectView(R.id.syn_data_tips)
    TextView synDataTips;                                        //提示信息
    @InjectView(R.id.syn_data_success)
    RelativeLayout synDataSuccess;                               //下载中
    @InjectView(R.id.syn_data_iv_error)
    ImageView synDataIvError;                                    //错误图标
    @InjectView(R.id.syn_data_tv_error)
    TextView synDataTvError;                                     //错误信息
    @InjectView(R.id.web_net_no_use)
    RelativeLayout synDataFaile;                                 //下载错误
    @InjectView(R.id.activity_syn_data)
    RelativeLayout activitySynData;

    public static final int MSG_ARGS_NO_DATA = 0XFFFF; //没有数据

    /**
     * Set to true by progressHandler once the download completes or fails.
     */
    public boolean mNext = false; // 检测是返回还是下一步

    private TextView mTvCancel;//无网络访问时 取消按钮

    private User mUser; // 好友

    private int mUserID;

    public static final String EXTRA_DOWNLOAD_COUNT = "extra_download_count";

    public static final String EXTRA_USER = "extra_user";

    private static final int RESULT_CODE_DOWNLOAD_OVER = 100;

    /**
     * Stays at NoFriend here, so downOver's non-friend branch always opens MainActivity.
     */
    private byte isFromFirend = 0;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_syn_data);
        ButterKnife.inject(this);
        mTvCancel = (TextView) findViewById(R.id.tv_cancle);
        // The cancel button appears only when the screen was opened from the friend center.
        if ((FriendCenterActivity.class.getSimpleName()).equals(mFrom)) {
            mTvCancel.setVisibility(View.VISIBLE);
        }
        // The listener is set by hand because tv_cancle is not in the @OnClick id list; clicks
        // reach onClick's tv_cancle case.
        mTvCancel.setOnClickListener(this);
        //好友
        mUser = (User) getIntent().getSerializableExtra(EXTRA_USER);

        // With no friend in the extras, the logged-in user's own data is synced.
        if (mUser == null) {
            mUserID = GlobalInfo.user.getUserId();
        } else {
            mUserID = mUser.getUserId();
        }

        downloadData();
    }

    private void downloadData() {
        if (NetUtils.isNetWork(mContext)) {
            beginDownUserHistory();
        } else {
            // Offline from the friend center goes straight to downOver, which opens the friend
            // report without syncing; any other caller sees the failure panel with retry.
            if ((FriendCenterActivity.class.getSimpleName()).equals(mFrom)) {
                downOver();
            } else {
                synDataFaile.setVisibility(View.VISIBLE);
                synDataSuccess.setVisibility(View.GONE);
                mTvCancel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    @OnClick({R.id.syn_data_bt_retry, R.id.syn_data_next})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.syn_data_bt_retry://重试
                // Switches back to the progress view with the circle at 0 before starting again.
                updateUI(false);
                downloadData();
                break;
            case R.id.syn_data_next://下一步
                // Next opens MainActivity only for callers other than the friend center and the
                // web view; all callers then finish.
                if (!(FriendCenterActivity.class.getSimpleName()).equals(mFrom) && !WebViewActivity.class.getSimpleName().equals(mFrom)) {
                    startActivity(MainActivity.class);
                }
                finish();
                break;

            case R.id.tv_cancle:
                // Clearing this flag keeps a later downOver call, such as one from a handler
                // message, from opening the friend report.
                InterruptIntent = false;
                finish();
                break;
        }
    }

    private void beginDownUserHistory() {
        // Both downloads start together, but only the history download reports back through
        // progressHandler; the remark download does not affect this screen.
        new HistoryDataServer().downHistoryWithThread(progressHandler, mUserID);
        new RemarkUtil().down(mUserID);
    }

    public static String LabelGoWhere = "LabelGoWhere";
    private int mAllDataCount;

    private boolean InterruptIntent = true; // 判断是否需要跳转

    //更新进度条
    private void updateProgress(int count) {
        int progress = count;

        // Only the upper end is clamped; the handler already raises low values to 5.
        if (count > 100) {
            progress = 100;
        }
        //进度值
        synDataCircle.setProgress(progress);
    }


    //Byte常量
    public static final byte NoFriend = 0x00;//不是好友
    public static final byte isFriendDay = 0x02;//是好友


    public static final int MSG_WHAT_DOWNLOAD = 100; //更新下载完成的数据

    public static final int MSG_WHAT_DOWN_ERR = 101; // 下载失败

    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_WHAT_DOWNLOAD: // 刷新下载进度

                    // arg1 is the count downloaded and arg2 the total. Example: 3 of 200 gives
                    // 300/200 = 1, which is raised to 5 so the circle shows movement; 200 of 200
                    // gives 100 and triggers downOver. A total of 0 means there is no data and
                    // counts as 100 percent at once.
                    int downloadDataCount = 0;
                    int percent = 0;
                    if (msg.arg2 != 0) {
                        downloadDataCount = msg.arg1;

                        percent = 100 * downloadDataCount / msg.arg2;
                        if (percent < 5) {
                            percent = 5;
                        }
                    } else {
                        percent = 100;
                    }
                    // 更新下载进度
                    updateProgress(percent);
                    // When arg2 is 0, downloadDataCount is also 0, so the first condition matches
                    // that case as well.
                    if (downloadDataCount == msg.arg2 || percent == 100) { // 页面跳转
                        // 更新下载结束 完成 界面跳转
                        downOver(); // 下载完成 退出此页面 跳转
                        mNext = true;

                    }
                    mAllDataCount = msg.arg2;
                    break;
                case MSG_WHAT_DOWN_ERR:// 下载出错
                    // Shows the failure panel, whose retry button calls downloadData again.
                    updateUI(true);
                    mNext = true;
                    break;
            }
        }
    };

    /**
     * 下载完成时 跳转Activity
     */
    private void downOver() {
        // Callers from the friend center or web view go to the friend report carrying the friend
        // object, unless cancel cleared InterruptIntent. Every path then finishes this activity.
        if ((FriendCenterActivity.class.getSimpleName()).equals(mFrom) || WebViewActivity.class.getSimpleName().equals(mFrom)) {
            if (InterruptIntent) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(EXTRA_USER, mUser);
                startActivityWithBundle(FriendReportActivity.class, bundle);
            }
        } else {
            if (isFromFirend == NoFriend) {
                startActivity(new Intent(this, MainActivity.class));
            }
        }

        finish();

    }

    //更新UI
    private void updateUI(boolean errorFlag) {
        // true shows the failure panel and hides cancel; false restores the progress panel and
        // resets the circle.
        if (errorFlag) {
            synDataFaile.setVisibility(View.VISIBLE);
            synDataSuccess.setVisibility(View.GONE);
            mTvCancel.setVisibility(View.GONE);
        } else {
            synDataFaile.setVisibility(View.GONE);
            synDataSuccess.setVisibility(View.VISIBLE);
            synDataCircle.setProgress(0);
        }


    }

    /**
     * Left empty because download results arrive through progressHandler, not this callback.
     */
    @Override
    public void onHttpCallback(int requestTag, BaseBean response) {

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Consuming back keeps the user on this screen during the sync; it can be left only
            // through next, cancel, or downOver.
            case KeyEvent.KEYCODE_BACK:
                // 同步期间屏蔽返回键
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
