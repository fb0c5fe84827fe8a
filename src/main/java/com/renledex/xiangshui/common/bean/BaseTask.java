/*
 * Base for AsyncTasks that check connectivity first. onPreExecute is final: when NetUtils reports
 * no network it may show a tip, then cancels the task and calls onCancel; otherwise it hands over
 * to the subclass's onPreExe.
 */
package com.renledex.xiangshui.common.bean;

import android.content.Context;
import android.os.AsyncTask;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.NetUtils;

/**
 * @Description:执行异步时调用，用于判断网络状态
 */
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected Context context;
    private boolean showErr = true;

    public BaseTask(Context context) {
        this.context = context;
    }

    public BaseTask(Context context, boolean showErr) {
        this.context = context;
        this.showErr = showErr;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // showErr controls only the tip; with showErr false the task is still cancelled and
        // onCancel still runs.
        if (!NetUtils.isNetworkConnected(context)) {
            if (showErr)
                DialogUtil.showTips(context, R.string.net_failed_try_layter);
            // cancel(true) runs before onCancel, so isCancelled() is already true inside that
            // hook.
            cancel(true);
            onCancel();
        } else
            onPreExe();
    }

    protected abstract void onPreExe();

    public void onCancel() {
    }
}
