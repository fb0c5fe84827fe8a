/*
 * Shows a bottom panel with a grid of share targets for the link passed in the launching intent,
 * and sends the tapped target down a matching share route. init reads the intent extras, builds
 * parallel label, icon and platform arrays that depend on the locale, and feeds them to the grid
 * through PlatFormAdapter. onItemClick reads the same index from each array. Umeng ShareAction
 * shares report to umShareListener, which shows a progress dialog guarded by a 35 second timeout,
 * logs statistics on success and returns a result intent. finish is overridden to slide the panel
 * out first, so paths that must close at once call super.finish.
 */
package com.renledex.xiangshui.common.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.PlusShare;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.FaceBookShareUtils;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.utils.SocializeUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * @Description: 分享对话框
 */

public class ShareActivity extends BaseActivity implements AdapterView.OnItemClickListener,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
    /**
     * Label string ids, one per grid cell; its length is the cell count, and index i lines up with
     * mPlatformDrawableRes[i] and medicas[i].
     */
    private int[] mPlatformNameRes;
    private int[] mPlatformDrawableRes;
    /**
     * Platform for each grid position; initData replaces this default with a locale-specific array
     * before the grid is built.
     */
    private SHARE_MEDIA[] medicas = {SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ};
    /**
     * Platform of the last tapped cell, read later by onActivityResult and by
     * umShareListener.onError.
     */
    private SHARE_MEDIA mCurrentMedica;
    /**
     * String id of the last tapped cell's label, used to name the platform in the can_not_share
     * tip.
     */
    private int mCurrentItemName;
    private String mTitle;
    private String mUrl;
    private String mIconUrl;
    private String mArticleId;
    private Animation mBottomIn;
    private Animation mBottomOut;
    /**
     * Set by ShareActivity$$ViewInjector during ButterKnife.inject in init; its parent is the
     * panel that finish animates out.
     */
    @InjectView(R.id.dialog_share_gd)
    GridView mGdShares;
    /**
     * Keys of the result intent built by setResult: a boolean success flag and the SHARE_MEDIA
     * platform.
     */
    public static final String EXTRA_RESULT = "extra_result";
    public static final String EXTRA_PLATFORM = "extra_platform";

    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_ICON_URL = "extra_icon_url";
    public static final String EXTRA_ARTICLE_ID = "extra_article_id";
    /**
     * Created only on the non-Simplified-Chinese path of initData, and used only by the FACEBOOK
     * branch of onItemClick.
     */
    private FaceBookShareUtils facebookShare;
    private UMImage imagelocal;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Order matters: views are injected before initData fills the arrays, and the adapter is set
     * only after that, because getCount reads mPlatformNameRes.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_common_share);
        ButterKnife.inject(this);
        initData();
        initMedia();
        mGdShares.setAdapter(new PlatFormAdapter());
        mGdShares.setOnItemClickListener(this);
        // The dialog must exist before any share starts, since every umShareListener callback uses
        // it.
        dialog = new ProgressDialog(this);
    }

    /**
     * @Description: 获取本地信息
     */
    private void initData() {

        // Simplified Chinese gets three cells, SINA, WEIXIN_CIRCLE and WEIXIN. Any other language
        // gets one Facebook cell, because the cell count comes from mPlatformNameRes and not from
        // medicas.
        if (LanguageUtil.isSimpleChinese()){
            mPlatformNameRes = new int[]{R.string.sina, R.string.friend_cicle, R.string.weixin_login};
            mPlatformDrawableRes = new int[]{R.drawable.btn_share_weibo, R.drawable.btn_share_weixin_friend, R.drawable.btn_share_weixin};
            medicas = new SHARE_MEDIA[]{SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN};
        }else{
            mPlatformNameRes = new int[]{R.string.Facebook};
            mPlatformDrawableRes = new int[]{R.drawable.btn_share_facebook};
            medicas = new SHARE_MEDIA[]{SHARE_MEDIA.FACEBOOK,SHARE_MEDIA.GOOGLEPLUS};
            // Facebook outcomes are only logged here; onActivityResult closes the activity when
            // the current platform is FACEBOOK.
            facebookShare = new FaceBookShareUtils(this, new FacebookCallback() {
                @Override
                public void onSuccess(Object o) {
                    LogUtil.d("onSuccess=====" + o);
                }

                @Override
                public void onCancel() {
                    LogUtil.d("onCancel=====");
                }

                @Override
                public void onError(FacebookException e) {
                    LogUtil.d("error=====" + e);

                }
            });
        }
        mTitle = getIntent().getStringExtra(EXTRA_TITLE);
        mUrl = getIntent().getStringExtra(EXTRA_URL);
        mIconUrl = getIntent().getStringExtra(EXTRA_ICON_URL);
        mArticleId=getIntent().getStringExtra(EXTRA_ARTICLE_ID);
        // getExtras is null when the intent has no extras, hence the guard; the key equals
        // EXTRA_URL, so the same value is read again.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            //获取指定key对应的value
            mUrl = extras.getString("extra_url");
        }

    }

    /**
     * Used for postDelayed and removeCallbacks of timeOTrun; a MSG_TIME_OUT message triggers no
     * action.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIME_OUT:

                    break;
            }
        }
    };

    private ProgressDialog dialog;
    private final int MSG_TIME_OUT = 1;

    /**
     * Records when the panel became visible, as formatted text and in milliseconds;
     * statisticsShareArticle sends tempStartTime.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tempStartTime= StringUtil.DATE_FORMAT.format(new Date());
        tempCurrentMillis=System.currentTimeMillis();
    }

    /**
     * The view injector wires this to the cancel view; the click closes the panel through the
     * animated finish.
     */
    @OnClick(R.id.dialog_share_tv_cancel)
    @Override
    public void onClick(View v) {
        finish();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Loaded only once and kept across restarts; the 200 ms duration replaces the one set in
        // the animation resource.
        if (mBottomIn == null) {
            mBottomIn = AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in);
            mBottomIn.setDuration(200);
        }
    }

    /**
     * Slides the grid's parent out over 200 ms and calls the base finish only when the animation
     * ends. runOnUiThread allows callers on other threads, and each call sets a new listener on
     * the shared animation.
     */
    @Override
    public void finish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBottomOut == null) {
                    mBottomOut = AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_out);
                    mBottomOut.setDuration(200);
                }
                mBottomOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The base finish is called so this override is not entered again.
                        ShareActivity.super.finish();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                ((View) mGdShares.getParent()).startAnimation(mBottomOut);
            }
        });

    }

    /**
     * Gives one cell per entry of mPlatformNameRes; an item is the label's string id and its id is
     * its position.
     */
    class PlatFormAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPlatformNameRes.length;
        }

        @Override
        public Object getItem(int position) {
            return mPlatformNameRes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call and convertView is ignored, so each cell shows
            // the icon and label for its position.
            View mV = View.inflate(mContext, R.layout.view_share, null);
            ImageView pic = (ImageView) mV.findViewById(R.id.share_pic);
            TextView name = (TextView) mV.findViewById(R.id.share_tv);
            pic.setImageResource(mPlatformDrawableRes[position]);
            name.setText(mPlatformNameRes[position]);
            return mV;
        }
    }

    /**
     * Picks the share text for a platform. SINA's text has its app-name placeholder filled by
     * SleepUtil.appNamePlaceHolder. Any unlisted platform, such as QQ, gets an empty string.
     */
    private String getDescByType(SHARE_MEDIA type) {
        String descString = "";
        switch (type) {
            case WEIXIN:
            case WEIXIN_CIRCLE:
                descString = getString(R.string.share_detail2);
                break;
            case SINA:
                String descString3 = getString(R.string.share_detail3);
                descString = SleepUtil.appNamePlaceHolder(mContext, descString3);
                break;
            case GOOGLEPLUS:
                descString = getString(R.string.share_detail1);
                break;
            case FACEBOOK:
                descString = getString(R.string.share_detail1);
                break;
        }
        return descString;
    }



    /**
     * Routes the tapped platform. WEIXIN and WEIXIN_CIRCLE share a web card, GOOGLEPLUS opens a
     * PlusShare intent for a result, FACEBOOK goes through facebookShare, and any other platform
     * shares the description followed by the URL as text. For example, tapping position 0 in
     * Simplified Chinese picks SINA and sends the share_detail3 text followed by mUrl.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        LogUtil.d("medicas[position]===========" + medicas[position]);
        mCurrentMedica = medicas[position];
        mCurrentItemName = mPlatformNameRes[position];
        LogUtil.d("传递分享的URL=====" + Uri.parse(mUrl));
        if (mCurrentMedica == SHARE_MEDIA.WEIXIN || mCurrentMedica == SHARE_MEDIA.WEIXIN_CIRCLE) {
            UMWeb web = new UMWeb(mUrl);
            // The circle share uses share_detail1 as its title; the chat share uses a title of
            // three spaces.
            web.setTitle(mCurrentMedica == SHARE_MEDIA.WEIXIN_CIRCLE ? getString(R.string.share_detail1) : "   ");//标题
            web.setThumb(new UMImage(this, R.drawable.report_pic_share));  //缩略图
            web.setDescription(getDescByType(mCurrentMedica));//描述

            new ShareAction(this)
                    .withMedia(web)
                    .setPlatform(mCurrentMedica)
                    .setCallback(umShareListener)
                    .share();

        } else {
            if (mCurrentMedica == SHARE_MEDIA.GOOGLEPLUS){
                // Sharing needs the Google+ app; without it, a tip naming Google+ is shown and
                // nothing is shared.
                if(getAppInfo()){
                    if(mGoogleApiClient!=null){
                        // Uses request code 0; onActivityResult closes the panel when this
                        // returns.
                        startActivityForResult(new PlusShare.Builder(this)
                                        .setType("text/plain")
                                        .setContentUrl(Uri.parse(mUrl))
                                        .setText(getString(R.string.share_detail1))
                                        .getIntent(),
                                0);
                    }
                }else{
                    DialogUtil.showTips(this, getString(R.string.can_not_share , "Google+")) ;
                }
            } else if(mCurrentMedica == SHARE_MEDIA.FACEBOOK){
                LogUtil.d("facebook缩略图地址："+WebUrlConfig.SERVER_HOST+WebUrlConfig.URL_SHARE_IMG);
                // Passes menu_report as the title, the server's share image URL as the thumbnail,
                // an empty description and mUrl as the link.
                facebookShare.share(getString(R.string.menu_report),WebUrlConfig.SERVER_HOST+WebUrlConfig.URL_SHARE_IMG,"",mUrl);
            }else {
                new ShareAction(this).withText(getDescByType(mCurrentMedica)+mUrl)
                        .setPlatform(mCurrentMedica)
                        .setCallback(umShareListener)
                        .share();
            }

        }
    }

    /**
     * For FACEBOOK and GOOGLEPLUS the panel closes straight away, without the slide-out, whatever
     * the request or result code. Other platforms are closed by umShareListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d("requestCode===========" + requestCode);
        LogUtil.d("resultCode==========" + resultCode);
        if(mCurrentMedica == SHARE_MEDIA.FACEBOOK) {
            super.finish();
        }else if (mCurrentMedica == SHARE_MEDIA.GOOGLEPLUS){
            super.finish();
        }



    }

    /**
     * Each outcome closes the progress dialog and cancels the timeout when the dialog is still
     * showing, then returns a result through setResult, which also starts the animated finish.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            SocializeUtils.safeShowDialog(dialog);
            LogUtil.d("onStart========" + share_media);
            // If no outcome arrives within 35 seconds, timeOTrun closes the dialog; the share
            // itself keeps running.
            handler.postDelayed(timeOTrun, 35000);
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            if (dialog.isShowing()) {
                handler.removeCallbacks(timeOTrun);
                SocializeUtils.safeCloseDialog(dialog);
            }
            LogUtil.e(TAG,"====platfor===:"+platform+"=====articleId===:"+mArticleId);
            statisticsShareArticle(platform);
            // setResult starts the animated finish; the direct base finish below closes the
            // activity without waiting for the animation.
            setResult(platform, true);

            DialogUtil.showTips(ShareActivity.this, getString(R.string.share_successful));

            ShareActivity.super.finish();

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            String error = t.getMessage();
            LogUtil.d("onError========" + error);
            // Takes the text before the first colon of the error message; if it contains 2008, the
            // tip names the tapped platform as unable to share, otherwise a general failure tip is
            // shown.
            if (error.split(":")[0].contains("2008")) {
                DialogUtil.showTips(ShareActivity.this, getString(R.string.can_not_share, getString(mCurrentItemName)));
            } else {
                DialogUtil.showTips(ShareActivity.this, getString(R.string.share_failed));
            }

            if (dialog.isShowing()) {
                handler.removeCallbacks(timeOTrun);
                SocializeUtils.safeCloseDialog(dialog);
            }
            setResult(platform, false);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            if (dialog.isShowing()) {
                handler.removeCallbacks(timeOTrun);
                SocializeUtils.safeCloseDialog(dialog);
            }
            LogUtil.d("onCancel========");
            setResult(platform, false);
        }
    };

    // 分享超时后关闭进度框
    private Runnable timeOTrun = new Runnable() {
        @Override
        public void run() {
            if (ActivityUtil.isActivityAlive(ShareActivity.this)) {
                SocializeUtils.safeCloseDialog(dialog);
            }
        }
    };

    private void initMedia() {

    }

    /**
     * Kept in a field, so a platform other than the four mapped ones sends the last value set,
     * which starts at 0.
     */
    private int shareType;
    private long tempCurrentMillis;
    private String tempStartTime;
    /**
     * 统计分享文章信息
     * @param platform
     */
    private void statisticsShareArticle(SHARE_MEDIA platform) {
        LogUtil.e(TAG,"====platfor2===:"+platform+"=====articleId===:"+mArticleId);
        if(platform.equals(SHARE_MEDIA.WEIXIN)){
            shareType=0;
        }else if(platform.equals(SHARE_MEDIA.WEIXIN_CIRCLE)){
            shareType=1;
        }else if(platform.equals(SHARE_MEDIA.QQ)){
            shareType=2;
        }else if(platform.equals(SHARE_MEDIA.QZONE)){
            shareType=3;
        }
        StatisticsLog.statisticsShareAction(4,
                StatisticsLog.getUserId(),-1,1,tempStartTime,mArticleId,shareType);

    }

    /**
     * Result code -1 is Activity.RESULT_OK and is used for success and failure alike; the boolean
     * extra carries the outcome. The animated finish follows.
     */
    private void setResult(SHARE_MEDIA sharePlatform, boolean isSuccess) {
        Intent res = new Intent();
        res.putExtra(EXTRA_RESULT, isSuccess);
        res.putExtra(EXTRA_PLATFORM, sharePlatform);
        setResult(-1, res);
        finish();
    }



    // 判断Google+是否安装
    private boolean getAppInfo(){

        PackageManager pm = getPackageManager();

        // 初始化一个Intent
        Intent it = new Intent(Intent.ACTION_MAIN, null);

        // 设置Intent的category
        it.addCategory(Intent.CATEGORY_DEFAULT);

        //获得所有可以启动的App的信息
        List<ResolveInfo> activities = pm.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);

        // 对获得的App信息进行一个排序
        Collections.sort(activities, new ResolveInfo.DisplayNameComparator(pm));

        for(Iterator<ResolveInfo> iterator = activities.iterator() ; iterator.hasNext();){
            // 获得ResolveInfo, 操作类似cursor
            ResolveInfo info = iterator.next();

            //获得应用程序带的Label标签
            String appName = info.loadLabel(pm).toString();

            // 获得应用程序的包名
            String pkgName = info.activityInfo.packageName;
            if(appName.equals("Google+")){
                if(pkgName.equals("com.google.android.apps.plus")){
                    return true;
                }
            }
        }
        return false;

    }


    /**
     * The connection callbacks take no action.
     */
    @Override
    public void onConnected(@NonNull Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(@NonNull int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

}
