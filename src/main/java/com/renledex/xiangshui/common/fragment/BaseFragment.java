/*
 * Base for the app's fragments. onCreate caches the application, its shared preferences and the
 * host BaseActivity, then hands off to init for subclass setup. mIsVisible covers the span between
 * onResume and onPause, and showLoading uses it to skip the spinner for a fragment that is not in
 * front. Every launch helper except the for-result pair goes through startActivity4I, which stamps
 * the caller's TAG as the origin extra. The web overloads fill the keys WebViewActivity reads.
 */
package com.renledex.xiangshui.common.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.utils.LogUtil;

public class BaseFragment extends Fragment implements View.OnClickListener {

    public SleepaceApplication mApp;
    public String mFrom;
    public static final String EXTRA_FROM = "extra_from";
    public SharedPreferences mSp;
    public BaseActivity mActivity;
    protected boolean mIsVisible;
    /**
     * Simple name of the runtime subclass, so each fragment logs and tags its launches with its
     * own class name.
     */
    protected String TAG = getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both casts require the host to be a BaseActivity inside a SleepaceApplication; any other
        // host throws ClassCastException here.
        mApp = (SleepaceApplication) getActivity().getApplication();
        mSp = mApp.mSp;
        mActivity = (BaseActivity) getActivity();
        // Runs last so subclass init code can already use mApp, mSp and mActivity.
        init(savedInstanceState);
    }

    protected void init(Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        mIsVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsVisible = false;
    }

    protected void exit() {
        mApp.popActivity();
    }

    protected void startWebviewActivity(String url) {
        // Defaults: the origin is the class name, there is no title, and the describe and host
        // flags are both off.
        startWebviewActivity(url, getClass().getSimpleName(), "", false);
    }

    protected void startWebviewActivity(String url, boolean describeUrl) {
        startWebviewActivity(url, getClass().getSimpleName(), "", describeUrl);
    }

    protected void startWebviewActivity(String url, Bundle bundle, String articleId) {
        Intent intent = new Intent(mActivity, WebViewActivity.class);
        // The bundle goes in first, so the explicit keys below override any same-named entries it
        // carries.
        intent.putExtras(bundle);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_from", TAG);
        intent.putExtra("extra_need_host", false);
        intent.putExtra("extra_describe_url", false);
        intent.putExtra("extra_article_id", articleId);
        startActivity4I(intent);
    }

    protected void startWebviewActivity(String url, Bundle bundle) {
        Intent intent = new Intent(mActivity, WebViewActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_from", TAG);
        intent.putExtra("extra_need_host", false);
        intent.putExtra("extra_describe_url", false);
        startActivity4I(intent);
    }

    protected void startWebviewActivity(String url, boolean describeUrl, boolean needHost) {
        startWebviewActivity(url, getClass().getSimpleName(), "", describeUrl, needHost);
    }

    protected void startWebviewActivity(String url, String title, boolean describeUrl) {
        startWebviewActivity(url, getClass().getSimpleName(), title, describeUrl);
    }

    /**
     * The title is added only when it is non-empty, so an empty string leaves the key out. The
     * from argument is written to extra_from, but startActivity4I then rewrites that key with TAG,
     * which by default is the same class name.
     */
    protected void startWebviewActivity(String url, String from, String title, boolean describeUrl) {
        Intent it = new Intent(mActivity, WebViewActivity.class);
        it.putExtra("extra_url", url);
        it.putExtra("extra_from", from);
        it.putExtra("extra_need_host", false);
        it.putExtra("extra_describe_url", describeUrl);
        if (title != null && !title.equals("")) {
            it.putExtra("extra_title", title);
        }
        startActivity4I(it);
    }

    protected void startWebviewActivity(String url, String from, String title, boolean describeUrl, boolean needHost) {
        Intent it = new Intent(mActivity, WebViewActivity.class);
        it.putExtra("extra_url", url);
        it.putExtra("extra_from", from);
        it.putExtra("extra_need_host", needHost);
        it.putExtra("extra_describe_url", describeUrl);
        if (title != null && !title.equals("")) {
            it.putExtra("extra_title", title);
        }
        startActivity4I(it);
    }

    protected void startActivity(Class<?> clazz) {
        Intent it = new Intent(mActivity, clazz);
        startActivity4I(it);
    }

    /**
     * The origin tag is put last, so it overrides any extra_from already in the intent.
     */
    protected void startActivity4I(Intent it) {
        it.putExtra(EXTRA_FROM, TAG);
        startActivity(it);
    }

    protected void startActivity4Result(Class<?> clazz, int requestCode) {
        Intent it = new Intent(mActivity, clazz);
        startActivity4Result(it, requestCode);
    }

    /**
     * Bypasses startActivity4I, so no origin extra is added; the result comes back to this
     * fragment's onActivityResult.
     */
    protected void startActivity4Result(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * fragment页面刷新
     */
    public void refreshUI() {

    }

    /**
     * Takes effect only right after a startActivity or finish call. Type 1 enters with
     * push_right_out and exits with push_left_in; any other value swaps the two.
     */
    protected void animActivity(int type) {
        if (type == 1) {
            mActivity.overridePendingTransition(R.anim.push_right_out, R.anim.push_left_in);
        } else {
            mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        }
    }

    public void startActivityWithBundle(Class<? extends BaseActivity> clazz, Bundle bundle) {
        Intent intent = new Intent(mActivity, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        this.startActivity4I(intent);
    }

    public void showLoading() {
        showLoading("");
    }

    public void showLoading(int string) {
        // getString needs an attached fragment, hence this check before the resource is resolved.
        if (!isAdded()) {
            return;
        }
        showLoading(getString(string));
    }

    public void showLoading(String string){
        LogUtil.log(TAG+" showLoading isAdd:"+this.isAdded()+",mIsVisible:"+mIsVisible +",tips:"+string);
        // A detached or paused fragment logs the request but shows nothing.
        if (!this.isAdded()||!mIsVisible){
                return;
        }
        mActivity.showLoading(string);
    }

    public void hideLoading(){
        // Checks only attachment, not mIsVisible, so a paused but attached fragment can still
        // dismiss the host's spinner.
        if (!isAdded()) {
            return;
        }
        mActivity.hideLoading();
    }
}
