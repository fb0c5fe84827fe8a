/*
 * Collects static helpers that build and show the app's dialogs, a shared toast and frame
 * animations, and that run checks on Bluetooth, network and Wi-Fi before device operations. Most
 * dialog methods inflate a layout, fill its views, wire buttons that call a caller's listener and
 * then dismiss, and show the dialog at once; the string-resource overloads resolve their text and
 * hand it to the String versions. Error and warning-tip dialogs are kept in a shared static map
 * keyed by context hash and text, so a repeat call reshows one dialog instead of stacking copies.
 * The connect-failure path goes from a device type code to a title and message, and then to a help
 * page opened in WebViewActivity. The two check methods return true when the caller must stop
 * because a prompt or a system request was raised instead.
 */
package com.renledex.xiangshui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.advice.bean.SleepAdviceVo;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.views.P2DeviceLocationListener;
import com.renledex.xiangshui.common.views.SuccessDialog;
import com.renledex.xiangshui.common.views.SuccessListner;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.control.view.AromaRemindDialog;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * dialog提示
 */
public class DialogUtil {
    /**
     * Tag prefix for this class's log calls; it is a non-final static, so assigning it elsewhere
     * changes every log line here.
     */
    protected static String TAG = DialogUtil.class.getSimpleName();
    /**
     * Shared by showErrorMsgDialog and showWarningTips. It maps a key built from the context's
     * hashCode and the dialog text to the dialog already made for it, so a repeat call with the
     * same key reshows that dialog. Error dialogs drop their entry on a button click or on
     * dismiss. Warning-tip entries stay, keeping their dialog and its context referenced after the
     * dialog closes.
     */
    private static final HashMap<String, Dialog> dialogCache = new HashMap<>();

    /**
     * One Toast object, created lazily with the first context passed to showTips and reused by
     * every later call; each call only swaps in a new text view and duration.
     */
    private static Toast toast;  //自定义唯一的Toast
    /**
     * Default length handed to Toast.setDuration by the showTips overloads that take no length.
     */
    public static final int DIALOG_SHOW_TIME = 1500;
    /**
     * Last control-box position picked in the M500 dialog; it is static, so it is shared across
     * dialogs and reset to M500_CLOSE after each confirm.
     */
    private static LocationType mCurrType = LocationType.M500_CLOSE;

    /**
     * 消息提示
     */
    public static void showTips(Context context, int msgId) {
        // Resolves the string resource with the given context and falls through to the String
        // overload with the default length.
        showTips(context, context.getString(msgId));
    }

    public static void showTips(Context context, int msgId, int length) {
        showTips(context, context.getString(msgId), length);
    }

    public static void showTips(Context context, String msg) {
        showTips(context, msg, DIALOG_SHOW_TIME);
    }

    public static void showTips(Context context, String msg, int length) {
        // Every message is logged at error level before it is shown.
        LogUtil.e(TAG, "-----showTips-----message:  " + msg);

        // Created only once; later calls reuse this toast even when they pass a different context,
        // so it keeps the first caller's context.
        if (toast == null) {
            toast = new Toast(context);
        }

        // A fresh styled TextView is built on each call and replaces the toast's previous view, so
        // only the newest message is shown. Padding is in raw pixels: 35 left and right, 10 top
        // and bottom.
        TextView mTextView = new TextView(context);
        mTextView.setText(msg);
        mTextView.setBackground(context.getResources().getDrawable(R.drawable.bg_toast));
        mTextView.setPadding(35, 10, 35, 10);
        mTextView.setTextColor(Color.WHITE);

        toast.setView(mTextView);
        // length is passed straight through; the overloads without a length pass DIALOG_SHOW_TIME,
        // 1500.
        toast.setDuration(length);
        toast.show();
    }

    /**
     * 显示说明对话框
     */
    public static void showExplinDialog(final int titleId, final int messageId, final Activity act, final View clickView) {
        // Resolves the title and message resource ids through the activity, then uses the String
        // version.
        showExplinDialog(act.getString(titleId), act.getString(messageId), act, clickView);
    }

    public static void showExplinDialog(final String title, final String message, final Activity act, final View clickView) {
        // clickView stays disabled while the dialog is up, so further taps on it do nothing until
        // the dismiss listener below enables it again; clickView must be non-null here.
        clickView.setClickable(false);
        final Dialog dialog = new Dialog(act, R.style.FillDialog);
        // A tap outside does not close it; only the OK button or the back key does.
        dialog.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = LayoutInflater.from(act);
        View localView = inflater.inflate(R.layout.dialog_show_intro, null);

        WebView tvContent = (WebView) localView.findViewById(R.id.tv_dialog_intro2);
        tvContent.setVisibility(View.VISIBLE);
        tvContent.setVerticalScrollBarEnabled(false);
        tvContent.setBackgroundColor(Color.TRANSPARENT);
        // The title argument is rendered as HTML in the WebView through
        // SleepUtil.getWebViewContent with 18, Color.WHITE and 50; message is set into the
        // tv_dialog_title view further down.
        tvContent.loadDataWithBaseURL("", SleepUtil.getWebViewContent(title,18,Color.WHITE,50), "text/html", "utf-8", "");
        TextView titleText = (TextView) localView.findViewById(R.id.tv_dialog_title);
        View btnOK = localView.findViewById(R.id.tv_ok);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Back is consumed (returns true) and dismisses the dialog; every other key returns false,
        // so default handling goes on.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {// 监听返回键
                    dialog.dismiss();
                    return true;
                }

                return false;
            }
        });
        // Runs for every way the dialog closes, OK button or back key, so clickView is enabled
        // again on either path.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clickView.setClickable(true);
            }
        });

        titleText.setText(message);
        dialog.setContentView(localView);
        dialog.show();
    }

    public static void showException(Context context, int titleResId, int messageResId, View clickView) {
        // Resolves both resources with the context and delegates; clickView may be null with this
        // overload.
        showException(context, context.getString(titleResId), context.getString(messageResId), clickView);
    }

    /**
     * 显示异常
     */
    public static void showException(final Context context, String titleStr, String content, final View clickView) {
        // Unlike showExplinDialog, clickView is optional here: when it is null, the disable step
        // and the re-enable step are both skipped.
        if(clickView != null) {
            clickView.setClickable(false);
        }
        final Dialog dialog = new Dialog(context, R.style.FillDialog);
        dialog.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        View localView = inflater.inflate(R.layout.dialog_exception, null);

        TextView tvContent = (TextView) localView.findViewById(R.id.tv_dialog_intro2);
        tvContent.setVisibility(View.VISIBLE);
        tvContent.setVerticalScrollBarEnabled(false);
        tvContent.setBackgroundColor(Color.TRANSPARENT);
        // The content text goes into tv_dialog_intro2, a plain TextView in this layout, and the
        // title goes into tv_dialog_title below.
        tvContent.setText(content);
        TextView tvTitle = (TextView) localView.findViewById(R.id.tv_dialog_title);
        View btnOK = localView.findViewById(R.id.tv_ok);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Same back-key handling as showExplinDialog: back dismisses and is consumed, and other
        // keys pass through.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {// 监听返回键
                    dialog.dismiss();
                    return true;
                }

                return false;
            }
        });
        // Enables clickView again on any dismissal, mirroring the disable at the top.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (clickView != null) {
                    clickView.setClickable(true);
                }
            }
        });

        tvTitle.setText(titleStr);
        dialog.setContentView(localView);
        dialog.show();
    }

    /**
     * 今日睡眠信息提示框
     */
    public static void createCommDialog(final Context context, SleepAdviceVo vo, Map<String, String> valueMap) {
        // A null advice object shows nothing. vo.getTitle() is read with length() further down, so
        // a non-null vo also needs a non-null title.
        if (vo == null) {
            return;
        }
        // Each of the three sections (factor, what, advice) is hidden when its source is empty.
        // Otherwise it is rendered as HTML after setReplaceStr substitutes values from valueMap.
        final Dialog dialog = new Dialog(context, R.style.FillDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View localView = inflater.inflate(R.layout.activity_about_deep_sleep, null);

        TextView mTvTitle = (TextView) localView.findViewById(R.id.tv_aboutDeep_title);
        mTvTitle.setText(vo.getTitle());

        View linearLoutFector = localView.findViewById(R.id.ll_factor);
        RadioButton mRbFactor = (RadioButton) localView.findViewById(R.id.rb_aboutDeep_factors);
        WebView mTvFactor = (WebView) localView.findViewById(R.id.tv_aboutDeep_factor);

        // TextUtils.isEmpty treats both null and "" as empty, so either one hides the factor row.
        if (TextUtils.isEmpty(vo.getFactor())) {
            linearLoutFector.setVisibility(View.GONE);
        } else {
            mTvFactor.setBackgroundColor(Color.TRANSPARENT);
            SleepUtil.setWebviewContent(SleepUtil.setReplaceStr(vo.getFactor(), valueMap), Color.WHITE, 50, mTvFactor);
        }

        View linearWhat = localView.findViewById(R.id.ll_what);
        RadioButton mRbWhat = (RadioButton) localView.findViewById(R.id.rb_aboutDeep_what);
        WebView mTvWhat = (WebView) localView.findViewById(R.id.tv_aboutDeep_what);

        if (TextUtils.isEmpty(vo.getWhat())) {
            linearWhat.setVisibility(View.GONE);
        } else {
            mTvWhat.setBackgroundColor(Color.TRANSPARENT);

            SleepUtil.setWebviewContent(SleepUtil.setReplaceStr(vo.getWhat(), valueMap), Color.WHITE, 50, mTvWhat);
        }

        // The risks row stays hidden in both branches; when risks exist, their text is shown in
        // the what view instead.
        View linearLoutRisks = localView.findViewById(R.id.ll_risks);
        linearLoutRisks.setVisibility(View.GONE);
        if (vo.getRisks() == null || vo.getRisks().size() == 0) {
            linearLoutRisks.setVisibility(View.GONE);
        } else// 和what一块显示
        {
            // Joins the risks with a blank line between items and none after the last one: ["A",
            // "B"] becomes "A\n\nB", and a single item is used as is.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < vo.getRisks().size(); i++) {
                if (i == (vo.getRisks().size() - 1)) {
                    sb.append(vo.getRisks().get(i));
                } else {
                    sb.append(vo.getRisks().get(i));
                    sb.append("\n\n");
                }
            }
            // Forces the what row visible and overwrites any what text set above, so risks take
            // precedence over vo.getWhat().
            linearWhat.setVisibility(View.VISIBLE);
            mTvWhat.setBackgroundColor(Color.TRANSPARENT);
            SleepUtil.setWebviewContent(SleepUtil.setReplaceStr(sb.toString(), valueMap), Color.WHITE, 50, mTvWhat);
        }

        LogUtil.e("wl", "-----createCommDialog------" + context.getString(R.string.title_fall_asleep_hard));
        LogUtil.e("wl", "-----createCommDialog------" + vo.getTitle());
        LogUtil.e("wl", "-----createCommDialog------" + vo.getTitle().length());
        // When the title equals the title_fall_asleep_hard string, the what row is hidden after
        // all, along with any risks just placed in it.
        if (context.getString(R.string.title_fall_asleep_hard).equals(vo.getTitle())) {
            linearWhat.setVisibility(View.GONE);
        }

        View linearAdvice = localView.findViewById(R.id.ll_advice);
        WebView mTvAdvice = (WebView) localView.findViewById(R.id.tv_aboutDeep_advice);
        RadioButton mRbAdvice = (RadioButton) localView.findViewById(R.id.rb_aboutDeep_advice);

        if (vo.getAdvices() == null || vo.getAdvices().size() == 0) {
            linearAdvice.setVisibility(View.GONE);
        } else {
            // Same joining rule as for risks: items are separated by "\n\n", with nothing after
            // the last one.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < vo.getAdvices().size(); i++) {
                if (i == (vo.getAdvices().size() - 1)) {
                    sb.append(vo.getAdvices().get(i));
                } else {
                    sb.append(vo.getAdvices().get(i));
                    sb.append("\n\n");
                }
            }
            mTvAdvice.setBackgroundColor(Color.TRANSPARENT);
            SleepUtil.setWebviewContent(SleepUtil.setReplaceStr(sb.toString(), valueMap), Color.WHITE, 50, mTvAdvice);
        }

        // The only button in this dialog; it just dismisses and reports nothing back to the
        // caller.
        Button mBtnOK = (Button) localView.findViewById(R.id.btn_i_know);

        mBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(localView);
        dialog.show();
    }

    /**
     * Sets the right button's text to confirm and calls showUnifiedDialog with showLeftButtion
     * false. Only one button is shown, and a tap on it reaches listener.rightButton, which in
     * AlertDialogListener calls onConfirm.
     */
    public static void showAlertDialog(Context context, DialogBean dialogBean, final AlertDialogListener listener) {
        if (dialogBean != null) {
            dialogBean.setBtnRightName(context.getString(R.string.confirm));
        }
        UnifiedButtonListender unifiedButtonListender = listener;
        showUnifiedDialog(context, dialogBean, unifiedButtonListender, false);
    }

    /**
     * alertDailog提示dialog,标题等可根据实际情况更改,到时候在调用的地方写逻辑
     */
    public static void showUnifiedDialog(Context context, DialogBean dialogBean, final UnifiedButtonListender listender) {
        // Default variant that shows both buttons.
        boolean showLeftButtion = true;
        showUnifiedDialog(context, dialogBean, listender, showLeftButtion);
    }

    public static void showUnifiedDialog(final Context context, DialogBean dialogBean, final UnifiedButtonListender listender, final boolean showLeftButtion) {
        CommonDialog mCommonDialog = null;
        mCommonDialog = new CommonDialog(context, R.style.DateDialog, R.layout.dialog_unified_tips, 0.8f);
        // Back and outside taps cannot close it, so it closes only through its two buttons. Its
        // views are filled later in the setView callback, which reads bean without a null check,
        // so dialogBean must be non-null.
        mCommonDialog.setCancelable(false);
        mCommonDialog.setCanceledOnTouchOutside(false);
        Window window = mCommonDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.unified_dialog_style);

        final DialogBean bean = dialogBean;
        mCommonDialog.setMethod(new CommonDialog.Method() {

            @Override
            public void setView(final CommonDialog mCommonDialog, View v) {
                TextView tvTitle = (TextView) v.findViewById(R.id.unified_btn_tv_title);
                TextView tvContainer = (TextView) v.findViewById(R.id.unified_btn_tv_container);
                TextView btnLeft = (TextView) v.findViewById(R.id.unified_btn_left);
                TextView btnRight = (TextView) v.findViewById(R.id.unified_btn_right);

                // With showLeftButtion false the left button is gone and only the right one can be
                // tapped.
                if(!showLeftButtion) {
                    btnLeft.setVisibility(View.GONE);
                }

                if (bean.getTitle() != null)
                    tvTitle.setText(bean.getTitle());

                // With no title, the content moves into the title view and the content view is
                // hidden, so a content-only bean shows its text in the title slot.
                if (bean.getTitle() == null) {
                    tvContainer.setVisibility(View.GONE);
                    tvTitle.setText(bean.getContent());
                } else {
                    tvContainer.setText(bean.getContent());
                }

                // Defaults when no names are set: the left button shows confirm and the right one
                // shows cancel.
                if (bean.getBtnLeftName() == null) {
                    btnLeft.setText(R.string.confirm);
                } else {
                    btnLeft.setText(bean.getBtnLeftName());
                }

                if (bean.getBtnRightName() == null) {
                    btnRight.setText(R.string.cancel);
                } else {
                    btnRight.setText(bean.getBtnRightName());
                }

                // Each button calls the listener, if any, before dismissing, so the listener still
                // gets the open dialog; with a null listener a tap only closes it.
                btnLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listender != null) {
                            listender.leftButton(mCommonDialog);
                        }
                        mCommonDialog.dismiss();
                    }
                });

                btnRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {//右边是取消 则消失
                        if (listender != null) {
                            listender.rightButton(mCommonDialog);
                        }
                        mCommonDialog.dismiss();
                    }
                });
            }
        });
        mCommonDialog.show();
    }

    public static void showErrorMsgDialog(Context context, int titleId, int msgId, View.OnClickListener helpListener) {
        // This resource-id overload always passes hideHelp true, so the help button and
        // helpListener are hidden in this variant.
        showErrorMsgDialog(context, context.getString(titleId), context.getString(msgId), helpListener, true);
    }

    /**
     * 显示错误消息提示dialog，相同内容的dialog只创建一个
     */
    public static void showErrorMsgDialog(Context context, String tittle, String msg, View.OnClickListener helpListener, boolean  hideHelp) {
        // Key example: a context whose hashCode is 12345, with title "Fail" and msg "Retry", gives
        // "12345_Fail_Retry"; a null title or msg is joined as the text null. While that dialog is
        // cached, the same context and text reuse it.
        String key = context.hashCode() + "_" + tittle + "_" + msg;
        Dialog dialog = dialogCache.get(key);
        if (dialog == null) {
            // The entry added here is removed by the dialog's click or dismiss handler, so the
            // next call after the dialog closes builds a new one.
            dialog = createErrorMsgDialog(context, tittle, msg, helpListener, key, hideHelp);
            dialogCache.put(key, dialog);
        }
        // Shown whether it was just built or taken from the cache.
        dialog.show();
    }

    /**
     * 创建错误消息提示dialog
     */
    public static Dialog createErrorMsgDialog(Context context, String title, String msg, View.OnClickListener helpListener, String key) {
        // Defaults hideHelp to true, so dialogs from this overload show only the OK button.
        return createErrorMsgDialog(context, title, msg, helpListener, key,true);
    }

    public static Dialog createErrorMsgDialog(final Context context, final String title, final String msg, final View.OnClickListener helpListener, final String key, boolean hideHelp) {
        // The layout is set directly on the dialog and the views are found through it, with no
        // inflater step.
        final Dialog dialog = new Dialog(context, R.style.myDialog);
        dialog.setContentView(R.layout.dialog_error_msg);

        TextView ttile = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tmsg = (TextView) dialog.findViewById(R.id.tv_msg);
        TextView btnOk = (TextView) dialog.findViewById(R.id.btn_ok);
        final TextView btnHelp = (TextView) dialog.findViewById(R.id.tv_help);
        View lineMid = dialog.findViewById(R.id.line_mid);

        // Hiding both the divider and the help button leaves OK as the only control.
        if(hideHelp) {
            lineMid.setVisibility(View.GONE);
            btnHelp.setVisibility(View.GONE);
            btnHelp.setClickable(false);
        }

        // One listener serves both buttons and tells them apart by identity. The help path runs
        // helpListener before dismissing, and a click on either button removes key from
        // dialogCache.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btnOk) {
                    dialog.dismiss();
                } else if (v == btnHelp) {
                    if (helpListener != null) {
                        helpListener.onClick(v);
                    }
                    dialog.dismiss();
                }
                dialogCache.remove(key);
            }
        };

        ttile.setText(title);
        tmsg.setText(msg);
        btnOk.setOnClickListener(clickListener);
        btnHelp.setOnClickListener(clickListener);

        // Only the width is changed, to match the parent; the other attributes are written back as
        // they were read.
        final Window window = dialog.getWindow();
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);

        // Back and outside taps are off, so the buttons are the only way out, and each button path
        // ends in dismiss.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Rebuilds the key from context, title and msg rather than using the key parameter. For
        // showErrorMsgDialog the two match, so the entry is cleared even when the dialog is
        // dismissed by code.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String key = context.hashCode() + "_" + title + "_" + msg;
                dialogCache.remove(key);
            }
        });

        return dialog;
    }


    /**
     * 保存弹出框
     */
    public static void showSaveAndNetDialog(final Context mContext, String msg, final String leftBt, final String RightBt, final AlertDialogListener listener) {
        final CommonDialog mSaveAndNetDialog;
        // A new dialog is built on every call, so it shares no state with earlier calls.
        mSaveAndNetDialog = new CommonDialog(mContext, R.style.DateDialog, R.layout.dailog_save_and_net, 0.8f);
        if (mSaveAndNetDialog != null && mSaveAndNetDialog.isShowing()) {
            mSaveAndNetDialog.dismiss();
        }
        // Back and outside taps cannot close it; the two buttons are the only way to close it.
        mSaveAndNetDialog.setCancelable(false);
        mSaveAndNetDialog.setCanceledOnTouchOutside(false);
        Window window = mSaveAndNetDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.unified_dialog_style);
        mSaveAndNetDialog.setMethod(new CommonDialog.Method() {

            @Override
            public void setView(final CommonDialog mCommonDialog, View v) {
                TextView tvMsg = (TextView) v.findViewById(R.id.tv_msg);
                TextView btnLeft = (TextView) v.findViewById(R.id.bt_left);
                TextView btnRight = (TextView) v.findViewById(R.id.bt_right);
                // msg, leftBt and RightBt are shown as given, with no defaults for null.
                tvMsg.setText(msg);
                btnLeft.setText(leftBt);
                btnRight.setText(RightBt);

                // Each button calls the listener, if set, and then dismisses. With an
                // AlertDialogListener the right button leads to onConfirm, and the left one does
                // nothing by default.
                btnLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.leftButton(mCommonDialog);
                        }
                        mCommonDialog.dismiss();
                    }
                });
                btnRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.rightButton(mCommonDialog);
                        }
                        mCommonDialog.dismiss();
                    }
                });
            }
        });

        if (mSaveAndNetDialog != null) {
            if (!mSaveAndNetDialog.isShowing()) {
                mSaveAndNetDialog.show();
            } else {
                mSaveAndNetDialog.dismiss();
            }
        }
    }


    /**
     * 显示告警信息
     */
    public static void showWarningType(Context context, String tips, String info, String btnText, boolean showInfo) {
        // Builds and shows a new one-button warning on each call; nothing is cached, so repeated
        // calls stack dialogs.
        final Dialog dialog = new Dialog(context, R.style.myDialog);
        dialog.setContentView(R.layout.dialog_warn_type);

        TextView tvTips = (TextView) dialog.findViewById(R.id.warn_tips);
        TextView tvInfo = (TextView) dialog.findViewById(R.id.warn_infos);
        TextView btn = (TextView) dialog.findViewById(R.id.warn_bt);

        // The info text is always set but is visible only when showInfo is true.
        tvInfo.setText(info);

        if (showInfo) {
            tvInfo.setVisibility(View.VISIBLE);
        } else {
            tvInfo.setVisibility(View.GONE);
        }

        // A null or empty tips hides the tips view with INVISIBLE, which still takes up its space
        // in the layout, unlike GONE.
        if (TextUtils.isEmpty(tips)) {
            tvTips.setVisibility(View.INVISIBLE);
        } else {
            tvTips.setText(tips);
        }

        btn.setText(btnText);

        // The button only dismisses; there is no callback to the caller.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Window window = dialog.getWindow();
        final WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        manager.getDefaultDisplay();
        final WindowManager.LayoutParams layoutParams = window
                .getAttributes();
        window.setAttributes(layoutParams);

        // Back and outside taps cannot close it, so the button is the only way to close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 显示告警信息
     */
    public static void showWarningTips(Context context, String tips, String btnText) {
        // No listener: the single button just closes the dialog.
        showWarningTips(context, tips, btnText, null);
    }

    /**
     * 显示告警信息
     */
    public static void showWarningTips(Context context, String tips, String btnText, View.OnClickListener listener) {
        // Forwards with no subText and no left listener; listener becomes the right-button
        // listener, which runs after the dismiss.
        showWarningTips(context, tips, null, btnText, null, listener);
    }

    /**
     * Builds and immediately shows a single-button dialog, with tips as its text and btnText on
     * the button.
     */
    private static Dialog createTipsDialog(final Context context, final String tips, final String subText,
                                           String btnText, final View.OnClickListener listener,
                                           final View.OnClickListener rightBtnListener) {
        final Dialog dialog = new Dialog(context, R.style.myDialog);
        dialog.setContentView(R.layout.dialog_warn_tips);
        TextView tvTips = (TextView) dialog.findViewById(R.id.warn_tips);
        Button btn = (Button) dialog.findViewById(R.id.warn_bt);
        tvTips.setText(tips);
        btn.setText(btnText);

        // Dismisses first and then calls rightBtnListener, so the listener runs with the dialog
        // already closed.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (rightBtnListener != null) {
                    rightBtnListener.onClick(v);
                }
            }
        });

        final Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
        // A WRAP_CONTENT width lets the dialog size itself to its content, unlike the full-width
        // error dialogs.
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    private static Dialog createAromaRemindTipsDialog(final Context context, final String tips,
                                                      final String leftBtnText, final String rightBtnText, final View.OnClickListener leftBtnListener,
                                                      final View.OnClickListener rightBtnListener, final short deviceType) {
        // The window width is WRAP_CONTENT, as in createTipsDialog.
        int defWith = WindowManager.LayoutParams.WRAP_CONTENT;
        final Dialog dialog = new Dialog(context, R.style.myDialog);
        dialog.setContentView(R.layout.dialog_aroma_remind_null_tips);
        TextView tvTips = (TextView) dialog.findViewById(R.id.aroma_warn_tips);
        Button rightBtn = (Button) dialog.findViewById(R.id.aroma_remind_warn_bt_right);
        Button leftBtn = (Button) dialog.findViewById(R.id.aroma_remind_warn_bt_left);
        tvTips.setText(tips);

        // The left button appears only when a left listener is given; its text is still set when
        // it is hidden.
        if (leftBtnListener != null) {
            leftBtn.setVisibility(View.VISIBLE);
        } else {
            leftBtn.setVisibility(View.GONE);
        }
        leftBtn.setText(leftBtnText);
        rightBtn.setText(rightBtnText);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the right button stores the current time for the user under
                // "aroma_remind_local_time" followed by deviceType; type 23 gives the key
                // "aroma_remind_local_time23". The dialog then closes and rightBtnListener runs.
                SPUtils.saveWithUserId("aroma_remind_local_time" + deviceType, System.currentTimeMillis());
                dialog.dismiss();
                if (rightBtnListener != null) {
                    rightBtnListener.onClick(v);
                }
            }
        });
        // A left tap closes the dialog without writing the timestamp.
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (leftBtnListener != null) {
                    leftBtnListener.onClick(v);
                }
            }
        });

        final Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = defWith;
        window.setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static Dialog createAromaRemindTipsDialog(final Context context, final String tips,
                                                     final String text, final short deviceType) {

        // Passes no left text and no listeners: only the right button shows, and a tap on it just
        // records the timestamp and closes.
        return createAromaRemindTipsDialog(context, tips, null, text, null, null, deviceType);
    }

    public static void showWarningTips(Context context, String tips, String subText, String btnText, View.OnClickListener listener, View.OnClickListener rightListener) {
        // The key uses only the context hash and tips, so a later call with the same tips but
        // other button text or listeners reshows the first dialog unchanged. The only removals
        // from dialogCache in this class are in the error dialog's handlers, so this entry stays
        // after the dialog closes.
        String key = context.hashCode() + "_" + tips;
        Dialog dialog = dialogCache.get(key);
        if (dialog == null) {
            // createTipsDialog already shows a new dialog; on later calls the show() below reopens
            // the cached one.
            dialog = createTipsDialog(context, tips, subText, btnText, listener, rightListener);
            dialogCache.put(key, dialog);
        }
        dialog.show();
    }


    /**
     * Thin wrappers around SuccessDialog; rid, tips and subTip are passed through unchanged.
     */
    public static void showSucceDialog(Context context, int rid, String tips, String subTip) {
        SuccessDialog dialog = new SuccessDialog(context, rid, tips, subTip);
        dialog.show();
    }

    public static void showSucceDialog(Context context, int rid, String tips, String subTip, boolean isShowBottomText, SuccessDialog.DismissListner listner) {
        SuccessDialog dialog = new SuccessDialog(context, rid, tips, subTip, isShowBottomText, listner);
        dialog.show();
    }

    /**
     * 显示连接的详细的失败提示信息
     */
    public static void showConnectFailDialog(BaseActivity mActivity) {
        // Picks the code from sleep scene 100: 2 is used if the scene has it, then 12. If the
        // scene lacks 11, its monitor device type is used; otherwise 11 stays. A scene holding 12
        // and 11 but not 2 gives 12; a scene holding only 3 gives getMonitorDeviceType().
        SceneSleep sleepScene = (SceneSleep) SceneUtils.getScene(100);
        short connectType = 11;
        if(sleepScene != null) {
            if (sleepScene.hasDevice((short) 2)) {
                connectType = 2;
            } else if (sleepScene.hasDevice((short) 12)) {
                connectType = 12;
            } else if (!sleepScene.hasDevice((short) 11)) {
                connectType = sleepScene.getMonitorDeviceType();
            }
        } else {
            // With no scene, the code 20000 is passed on; it equals none of the literal codes
            // below, and getConnectFialUrl returns "" for it.
            connectType = 20000;
        }

        showConnectFailDialg(connectType, mActivity);
    }


    public static void showConnectFailDialg(short connectType, Context mActivity) {
        // Defaults hideHelp to true, so the help button and its URL are hidden with this overload.
        showConnectFailDialg(connectType, mActivity, true);
    }

    public static void showConnectFailDialg(short connectType, Context mActivity, boolean hideHelp) {
        String tittle = null;
        String msg = null;
        // Branch order matters. The isZ56 and isZ1/isZ2/isZ4 tests run before the literal
        // comparisons, and isMattress runs after 23 and 24, so a code matched earlier never
        // reaches a later branch. Most branches format their strings with
        // SleepUtil.getDeviceTypeName.
        if (DeviceType.isZ56(connectType)) {
            String deviceTypeName = SleepUtil.getDeviceTypeName(connectType);
            tittle = mActivity.getString(R.string.device_m_connect_fail, deviceTypeName);
            msg = mActivity.getString(R.string.device_w_connect_fail_detail, deviceTypeName);

        } else if (DeviceType.isZ1(connectType) || DeviceType.isZ2(connectType) || DeviceType.isZ4(connectType)) {
            tittle = mActivity.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName(connectType));
            msg = mActivity.getString(R.string.reston_connect_fail_detail, SleepUtil.getDeviceTypeName(connectType));

        } else if (connectType == 3) {
            tittle = mActivity.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName(connectType));
            msg = mActivity.getString(R.string.device_m_fail_detail1, SleepUtil.getDeviceTypeName(connectType));

        } else if (connectType == 10) {
            tittle = mActivity.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName(connectType));
            msg = mActivity.getString(R.string.sleepdot_connect_fail_desc, SleepUtil.getDeviceTypeName(connectType));

        } else if (connectType == 16 || connectType == 17) {
            // 16 and 17 share this branch, and both insert the name of type 16.
            tittle = mActivity.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName((short) 16));
            msg = mActivity.getString(R.string.sleepdot_connect_fail_desc, SleepUtil.getDeviceTypeName((short) 16));

        } else if (connectType == 11) {
            // Codes 11, 2 and 12 use fixed strings with no device name inserted.
            tittle = mActivity.getString(R.string.nox2_connect_fail);
            msg = mActivity.getString(R.string.nox2_connect_fail_desc);
        } else if (connectType == 2) {
            tittle = mActivity.getString(R.string.nox1_connect_fail);
            msg = mActivity.getString(R.string.nox1_connect_fail_desc);
        } else if (connectType == 12) {
            tittle = mActivity.getString(R.string.nox2w_connect_failed);
            msg = mActivity.getString(R.string.nox2_wifi_connect_faile_tips);
        } else if (connectType == 23) {
            tittle = mActivity.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName(connectType));
            msg = mActivity.getString(R.string.device_w_connect_fail_detail, SleepUtil.getDeviceTypeName(connectType));

        } else if (connectType == 24) {
            tittle = mActivity.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName(connectType));
            msg = mActivity.getString(R.string.device_w_ble_connect_failed_tip, SleepUtil.getDeviceTypeName(connectType));

        } else if (DeviceType.isMattress(connectType)) {
            tittle = mActivity.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName(connectType));
            msg = mActivity.getString(R.string.device_w_connect_fail_detail, SleepUtil.getDeviceTypeName(connectType));

        } else if (connectType == 28) {
            tittle = mActivity.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName(connectType));
            msg = mActivity.getString(R.string.device_w_connect_fail_detail, SleepUtil.getDeviceTypeName(connectType));

        }
        // If no branch matched, tittle and msg are both still null, and the cache key ends in
        // "_null_null".
        DialogUtil.showErrorMsgDialog(mActivity,
                tittle,
                msg,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {// 连接帮助
                        // The help URL is looked up only when help is tapped, from the same
                        // connectType; it is "" for codes with no case in getConnectFialUrl.
                        String url = getConnectFialUrl(connectType);
                        Intent intent = new Intent(mActivity, WebViewActivity.class);
                        // Extras read by WebViewActivity: the URL plus three flags, each under the
                        // string key written here.
                        intent.putExtra("extra_describe_url", true);
                        intent.putExtra("extra_url", url);
                        intent.putExtra("extra_need_host", false);
                        intent.putExtra("extra_show", false);
                        mActivity.startActivity(intent);
                    }
                }, hideHelp);
    }


    /**
     * @return 得到某连接类型的连接失败url
     */
    public static String getConnectFialUrl(short connectType) {
        // Maps a device code to a help page through SleepUtil.getDescUrl; 1 and 9, 16 and 17, and
        // 6 and 8 share pages, and codes with no case return "".
        String url = "";
        switch (connectType) {
            case 1:
            case 9:
                url = SleepUtil.getDescUrl("reston_connect_fail");
                break;
            case 10:
                url = SleepUtil.getDescUrl("sleepdot_connect_fail");
                break;
            case 3:
                url = SleepUtil.getDescUrl("pillow_connect_fail");
                break;
            case 11:
                url = SleepUtil.getDescUrl("nox2_connect_fail");
                break;
            case 12:
                url = SleepUtil.getDescUrl("nox2w_connect_fail");
                break;
            case 2:
                url = SleepUtil.getDescUrl("nox_connect_fail");
                break;
            case 16:
            case 17:
                url = SleepUtil.getDescUrl("sleepdot2_connect_fail");
                break;
            case 6:
            case 8:
                url = SleepUtil.getDescUrl("smart_mattress_connect_fail");
                break;
            case 22:
                url = SleepUtil.getDescUrl("restonz4_connect_fail");
                break;
            case 23:
                url = SleepUtil.getDescUrl("fragrance1001_connect_fail");
                break;
            case 24:
                url = SleepUtil.getDescUrl("sa1001_2_connect_fail");
                break;
            case 27:
                url = SleepUtil.getDescUrl("restonz6_connect_fail");
                break;
            case 28:
                url = SleepUtil.getDescUrl("socket_add_fail");
                break;
        }
        LogUtil.log(TAG + " getConnectFialUrl dType:" + connectType + ",url:" + url);
        return url;
    }

    /**
     * @return 得到某连接类型的绑定失败url
     */
    public static String getBindFialUrl(short deviceType) {
        // Mostly the same table as getConnectFialUrl, but 26 and 27 map to restonz5_add_fail and 6
        // and 8 map to smart_mattress_add_fail; codes with no case return "".
        String bindFailUrl = "";
        switch (deviceType) {
            case 1:
            case 9:
                bindFailUrl = SleepUtil.getDescUrl("reston_connect_fail");
                break;
            case 10:
                bindFailUrl = SleepUtil.getDescUrl("sleepdot_connect_fail");
                break;
            case 3:
                bindFailUrl = SleepUtil.getDescUrl("pillow_connect_fail");
                break;
            case 11:
                bindFailUrl = SleepUtil.getDescUrl("nox2_connect_fail");
                break;

            case 2:
                bindFailUrl = SleepUtil.getDescUrl("nox_connect_fail");
                break;

            case 12:
                bindFailUrl = SleepUtil.getDescUrl("nox2w_connect_fail");
                break;
            case 26:
            case 27:
                bindFailUrl = SleepUtil.getDescUrl("restonz5_add_fail");
                break;
            case 16:
            case 17:
                bindFailUrl = SleepUtil.getDescUrl("sleepdot2_connect_fail");
                break;
            case 6:
            case 8:
                bindFailUrl = SleepUtil.getDescUrl("smart_mattress_add_fail");
                break;
            case 22:
                bindFailUrl = SleepUtil.getDescUrl("restonz4_connect_fail");
                break;
            case 23:
                bindFailUrl = SleepUtil.getDescUrl("fragrance1001_connect_fail");
                break;
            case 24:
                bindFailUrl = SleepUtil.getDescUrl("sa1001_2_connect_fail");
                break;
            case 28:
                bindFailUrl = SleepUtil.getDescUrl("socket_add_fail");
                break;
        }
        // The log line carries the getConnectFialUrl label, so bind lookups show up under that
        // name in the logs.
        LogUtil.log(TAG + " getConnectFialUrl dType:" + deviceType + ",url:" + bindFailUrl);

        return bindFailUrl;
    }


    /**
     * Callback for showLiuLiangDialogIfNeed: onConfirm when the download may go ahead, onCancel
     * when the user declines on mobile data.
     */
    public interface LiuliangOperation {
        void onConfirm();

        void onCancel();
    }

    /**
     * 显示提示用户关于流量的处理
     */
    public static void showLiuLiangDialogIfNeed(final Context context, final LiuliangOperation operation) {
        // Only NETTYPE_MOBILE prompts; any other result, including no network at all, calls
        // onConfirm straight away.
        if (NetUtils.getNetworkType(context) == NetUtils.NetworkType.NETTYPE_MOBILE) {
            showLiuliangDialog(context, operation);
        } else {
            if (operation != null) {
                operation.onConfirm();
            }
        }
    }


    private static void showLiuliangDialog(final Context context, final LiuliangOperation operation) {
        // The left button carries the continue text and confirms; the right button carries cancel
        // and cancels.
        showSaveAndNetDialog(context, context.getString(R.string.download_music_no_wifi), context.getString(R.string.dowload_music_continue), context.getString(R.string.cancel), new AlertDialogListener() {

            // Left empty because AlertDialogListener.rightButton calls onConfirm; with this no-op,
            // the super call in rightButton below does nothing and only onCancel runs.
            @Override
            public void onConfirm() {
            }

            @Override
            public void leftButton(CommonDialog dialog) {
                super.leftButton(dialog);
                // The dialog is dismissed here and again by showSaveAndNetDialog's click handler
                // after this returns.
                dialog.dismiss();
                if (operation != null) {
                    operation.onConfirm();
                }
            }

            @Override
            public void rightButton(CommonDialog dialog) {
                super.rightButton(dialog);
                dialog.dismiss();
                if (operation != null) {
                    operation.onCancel();
                }
            }
        });
    }

    /**
     * 底部显示提示框
     */
    public static void showBottomOutAlertDialog(final Context context, final String msg, final String alertBtnText, final View.OnClickListener onConfirmListener) {

        // Anchored to the bottom of the window with common_dialog_style animations, and shown on
        // every call with no caching.
        final CommonDialog mSleepDialog = new CommonDialog(context, R.style.DateDialog, R.layout.dialog_view_account_exit, 1);
        Window window = mSleepDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.common_dialog_style);
        mSleepDialog.setMethod(new CommonDialog.Method() {

            @Override
            public void setView(final CommonDialog mCommonDialog, View v) {
                TextView tvTitle = (TextView) v.findViewById(R.id.dialog_exit_title);
                TextView tvConfirm = (TextView) v.findViewById(R.id.dialog_exit_confirm);
                tvTitle.setText(msg);
                tvConfirm.setText(alertBtnText);
                v.findViewById(R.id.dialog_exit_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirm tap closes the dialog only when onConfirmListener is set;
                        // with null it does nothing, and the dialog stays open until cancel.
                        if (onConfirmListener != null) {
                            onConfirmListener.onClick(v);
                            mCommonDialog.dismiss();
                        }
                    }
                });
                v.findViewById(R.id.dialog_exit_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCommonDialog.dismiss();
                    }
                });
            }
        });
        mSleepDialog.show();
    }

    /**
     * 显示一个弹窗dialog  位于底部
     * 点击确定触发确定事件
     */
    public static void showBottomOutAlertDialog(final Context context, final int msgId,
                                                final int alertBtnTextId, final View.OnClickListener onConfirmListener) {

        // Resolves both resource ids, then delegates to the String version.
        String msg = context.getString(msgId);
        String alertBtnText = context.getString(alertBtnTextId);
        showBottomOutAlertDialog(context, msg, alertBtnText, onConfirmListener);
    }

    /**
     * 通用处理nox2w连接失败时的异常情况
     *
     * @param context    上下文
     * @param errType    异常分类
     * @param okListener 点击确定时响应
     */
    public static void commonNox2WifiConnectExc(final Context context, DeviceConnectType errType, AlertDialogListener okListener) {
        // Each DeviceConnectType value has its own branch; a null errType matches none and shows
        // nothing. okListener is used only by DEVICE_NO_BLE.
        if (errType == DeviceConnectType.DEVICE_NO_BLE) {
            DialogBean dialogBean = new DialogBean();
            dialogBean.setTitle(context.getString(R.string.device_connect_fail));
            dialogBean.setContent(context.getString(R.string.open_ble));
            dialogBean.setBtnLeftName(context.getString(R.string.no));
            dialogBean.setBtnRightName(context.getString(R.string.open));
            // The left "no" button just closes; the right "open" button calls
            // okListener.onConfirm, and showUnifiedDialog then closes the dialog.
            showUnifiedDialog(context, dialogBean, new UnifiedButtonListender() {
                @Override
                public void leftButton(CommonDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void rightButton(CommonDialog dialog) {
                    if (okListener != null) {
                        okListener.onConfirm();
                    }
                }
            }, true);
        } else if (errType == DeviceConnectType.DEVICE_NOX2_WIFI_CONNECT_FAIL) {
            // Built directly, bypassing dialogCache, with key "". The five-argument overload sets
            // hideHelp true, so the help button holding this listener is hidden.
            Dialog mDialog = createErrorMsgDialog(context, context.getString(R.string.nox2w_connect_failed),
                    context.getString(R.string.noxw_connect_fail_detail),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {// 连接帮助
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("extra_describe_url", true);
                            intent.putExtra("extra_url", SleepUtil.getDescUrl("noxw_connect_fail_detail"));
                            intent.putExtra("extra_need_host", false);
                            intent.putExtra("extra_show", false);
                            context.startActivity(intent);
                        }
                    }, "");
            mDialog.show();
        } else if (errType == DeviceConnectType.DEVICE_NOX2_WIFI_NO_WIFI) {
            // Left is cancel and right is open; AlertDialogListener routes the right tap to
            // onConfirm, which turns Wi-Fi on if it is off.
            showSaveAndNetDialog(context, context.getString(R.string.wifi_off),
                    context.getString(R.string.cancel), context.getString(R.string.open), new AlertDialogListener(
            ) {

                @Override
                public void onConfirm() {
                    //wifi开关
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (!wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                    }
                }
            });
        } else if (errType == DeviceConnectType.DEVICE_NOX2_WIFI_NET_EXC) {
            showWarningType(context, context.getString(R.string.music_play_fail_title), context.getString(R.string.music_play_fail_detail), context.getString(R.string.confirm), true);
        } else if (errType == DeviceConnectType.DEVICE_RESTON_CONNECT_FAIL) {
            // Each connect-fail type passes its fixed code (1, 10, 11, 2 and 23 below) to
            // showConnectFailDialg, with the help button hidden.
            showConnectFailDialg((short) 1, context);
        } else if (errType == DeviceConnectType.DEVICE_SLEEP_DOT_CONNECT_FAIL) {
            showConnectFailDialg((short) 10, context);
        } else if (errType == DeviceConnectType.DEVICE_NOX2_CONNECT_FAIL) {
            showConnectFailDialg((short) 11, context);
        } else if (errType == DeviceConnectType.DEVICE_NOX1_CONNECT_OUT_TIME) {
            // A timeout shows only a toast, not a dialog.
            showTips(context, R.string.net_failed_try_layter);
        } else if (errType == DeviceConnectType.DEVICE_NOX1_CONNECT_FAIL) {
            showConnectFailDialg((short) 2, context);
        } else if (errType == DeviceConnectType.DEVICE_NOX_SAW_CONNECT_FAIL) {
            showConnectFailDialg((short) 23, context);
        }

    }

    public enum DeviceConnectType {
        DEVICE_NO_BLE,
        DEVICE_NOX2_WIFI_CONNECT_FAIL,
        DEVICE_NOX2_WIFI_NO_WIFI,
        DEVICE_NOX2_WIFI_NET_EXC,
        DEVICE_RESTON_CONNECT_FAIL,
        DEVICE_SLEEP_DOT_CONNECT_FAIL,
        DEVICE_NOX2_CONNECT_FAIL,
        DEVICE_NOX1_CONNECT_OUT_TIME,
        DEVICE_NOX1_CONNECT_FAIL,
        DEVICE_NOX_SAW_CONNECT_FAIL
    }

    /**
     * True only when an active network exists and its type is Wi-Fi; with no active network the
     * result is false.
     */
    public static boolean isWifi(Context context) { //判断wifi是否连接状态
        boolean bisConnFlag = false;
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            bisConnFlag = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) ? true : false;
        }
        return bisConnFlag;
    }

    public static String getWifiSsid(Context context) {
        WifiManager mWifiAdmin = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo mWifiInfo = mWifiAdmin.getConnectionInfo();
        String ssid = "";
        if (mWifiInfo.getSSID() != null) {
            // Strips the double quotes around the SSID, so "\"Home\"" becomes "Home"; a null SSID
            // gives "".
            ssid = mWifiInfo.getSSID().replace("\"", "");
        }
        return ssid;
    }

    /**
     * Same prompt as the DEVICE_NOX2_WIFI_NO_WIFI path, but it overrides rightButton directly:
     * super.rightButton runs the empty onConfirm, then Wi-Fi is turned on if it is off.
     */
    public static void showNoWifiTips(final Context context) {
        showSaveAndNetDialog(context, context.getString(R.string.wifi_off),
                context.getString(R.string.cancel), context.getString(R.string.open), new AlertDialogListener(
        ) {

            @Override
            public void onConfirm() {

            }

            @Override
            public void rightButton(CommonDialog dialog) {
                super.rightButton(dialog);
                //wifi开关
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
            }
        });
    }

    public static void startOrStopAnimation(Activity act, final ImageView iv, final RelativeLayout rlContainer,
                                            final boolean isrepeat, final int[] frameAnim,
                                            final Handler handler, int duration) {
        // Passes a width and height of 0, so the nine-argument version works out the size from the
        // screen and the first frame.
        startOrStopAnimation(act, iv, rlContainer, isrepeat, frameAnim, handler, 0, 0, duration);
    }

    public static void showAromaRemindDialog(Context context, String title, String message, String leftText,
                                             String rightText, String extraText, short deviceType) {
        // Centers the window before showing it.
        AromaRemindDialog dialog = new AromaRemindDialog(context, title, message, leftText, rightText, extraText, deviceType);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * 开始动画
     */
    public static MyAnimation startOrStopAnimation(final Activity act, final ImageView iv, final RelativeLayout rlContainer,
                                                   final boolean isrepeat, final int[] frameAnim,
                                                   final Handler handler, int anmiWidth, int animHeight, int duration) {
        // Returns null without touching any view when a required view or the handler is missing,
        // or when there are no frames; callers must handle a null result.
        if (iv == null || rlContainer == null || handler == null) {
            return null;
        }
        if (frameAnim == null || frameAnim.length == 0) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the bounds of the first frame: no bitmap is kept, but outWidth and
        // outHeight are filled for the size math.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(act.getResources(),
                frameAnim[0], options);

        // The size is worked out only when both dimensions are 0: the width is 92% of the screen
        // width and the height keeps the frame's aspect ratio. A 1080 px screen and a 600 x 400
        // frame give a width of (int)993.6 = 993 and a height of (int)(400 * 993 / 600.5) = 661.
        if (anmiWidth == 0 && animHeight == 0) {
            anmiWidth = (int) ((float) SleepaceApplication.getInstance().getWindowsWandH(act)[0] * 0.92f);
            int height = options.outHeight;
            int width = options.outWidth;
            int w = (int) (height * (anmiWidth / (width + 0.5)));
            animHeight = w;
        }
        // The image view is sized here, so iv must already have layout params.
        ViewGroup.LayoutParams params = iv.getLayoutParams();
        params.height = animHeight;
        params.width = anmiWidth;
        iv.setLayoutParams(params);

        MyAnimation.AnimationLister animationLister = new MyAnimation.AnimationLister() {

            // Runs when MyAnimation reports a stop. The activity is checked now and again inside
            // the posted runnable, since it can finish during the 10 ms delay.
            @Override
            public void onAnimationStop() {
                if (!ActivityUtil.isActivityAlive(act)) {
                    return;
                }
                if (handler != null) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (!ActivityUtil.isActivityAlive(act)) {
                                return;
                            }
                            // Resets to the first frame: clears the animation and background,
                            // waits 500 ms, sets frame 0, waits 50 ms, then shows rlContainer.
                            // SystemClock.sleep blocks the handler's thread for those 550 ms.
                            iv.clearAnimation();
                            iv.setBackground(null);
                            SystemClock.sleep(500);
                            iv.setImageResource(frameAnim[0]);
                            SystemClock.sleep(50);
                            rlContainer.setVisibility(View.VISIBLE);
                        }
                    }, 10);
                }
            }

            @Override
            public void onAnimationStart() {
            }
        };
        // The returned object runs the frames with the given duration and repeat flag and reports
        // stops through the listener above.
        MyAnimation myAnimation = new MyAnimation(iv, frameAnim, duration, isrepeat, animationLister);
        return myAnimation;
    }

    /**
     * 功能页面使用
     */
    public static MyAnimation functionShowAnimation(short deviceType, final Activity act, final ImageView iv, final RelativeLayout rlContainer, final ImageView ivNetMusicStopPlay, int[] frameAnim,
                                                    final Handler handler, boolean hide) {
        // Null or empty frames return null before any view is touched. rlContainer must be
        // non-null, since its params are set before startOrStopAnimation checks it.
        if (frameAnim == null) {
            return null;
        }
        if (frameAnim.length == 0) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(act.getResources(),
                frameAnim[0], options);
        // Uses the full screen width here rather than 92%: with a 1080 px screen and a 600 x 400
        // frame, the height is (int)(400 * 1080 / 600.5) = 719.
        int anmiWidth = SleepaceApplication.getInstance().getWindowsWandH(act)[0];
        int height = options.outHeight;
        int width = options.outWidth;
        int w = (int) (height * (anmiWidth / (width + 0.5)));
        int animHeight = w;
        ViewGroup.LayoutParams params = rlContainer.getLayoutParams();
        params.width = anmiWidth;
        params.height = animHeight;
        rlContainer.setLayoutParams(params);
        // Passing the computed size makes startOrStopAnimation skip its own sizing, so the image
        // view matches the container; repeat is on and the duration is 500.
        MyAnimation myAnimation = startOrStopAnimation(act, iv, rlContainer, true, frameAnim, handler, anmiWidth, animHeight,500);
        // hide only hides the container; the animation object is still created and returned.
        if (hide) {
            rlContainer.setVisibility(View.GONE);
        }
        // The stop control calls reStart and hides the container. myAnimation is null when iv or
        // handler is null, so callers must pass both before this listener can fire.
        ivNetMusicStopPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myAnimation.reStart();
                rlContainer.setVisibility(View.GONE);
            }
        });
        return myAnimation;
    }

    /**
     * 功能页面使用
     */
    public static MyAnimation functionShowAnimation(short deviceType, final Activity act, final ImageView iv, final RelativeLayout rlContainer, final ImageView ivNetMusicStopPlay, int[] frameAnim,
                                                    final Handler handler) {
        // Same as above, with the container left visible.
        return functionShowAnimation(deviceType, act, iv, rlContainer, ivNetMusicStopPlay, frameAnim, handler, false);
    }

    /**
     * M500 选择控制盒的位置
     */
    public static void showM500Dialog(Activity act, String title, final LocationListener listender) {
        // Single-choice dialog; the choice is kept in the static mCurrType, not in the dialog.
        final Dialog dialog = new Dialog(act, R.style.myDialog);
        dialog.setContentView(R.layout.dialog_m500);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        Button bntConfim = (Button) dialog.findViewById(R.id.bt_confirm);
        RadioGroup group = (RadioGroup) dialog.findViewById(R.id.control_box_location);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the checked id from the group; any id other than the two known buttons
                // leaves mCurrType unchanged.
                int checkedRadioButtonId = group.getCheckedRadioButtonId();
                switch (checkedRadioButtonId) {
                    case R.id.close_control_box://近控
                        mCurrType = LocationType.M500_CLOSE;
                        break;
                    case R.id.far_control_box://远控
                        mCurrType = LocationType.M500_FAR;
                        break;
                }
            }
        });

        tvTitle.setText(title);
        bntConfim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d("点击消失");
                // Reports the current choice, then resets mCurrType to M500_CLOSE, so the next
                // dialog reports M500_CLOSE unless the user changes the selection. listender must
                // be non-null.
                listender.choosedLocation(mCurrType);
                mCurrType = LocationType.M500_CLOSE;
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The two control-box positions that showM500Dialog reports.
     */
    public enum LocationType {M500_CLOSE, M500_FAR}//M500的位置标记

    /**
     * 位置的监听对象
     */
    public static abstract class LocationListener implements P2DeviceLocationListener {

        /**
         * Empty default, so subclasses override only what they need.
         */
        @Override
        public void choosedLocation(LocationType postition) {
        }
    }


    /**
     * Adapter that turns the right button into onConfirm and ignores the left one; subclasses that
     * need the left button override leftButton.
     */
    public static abstract class AlertDialogListener implements UnifiedButtonListender {
        @Override
        public void rightButton(CommonDialog dialog) {
            onConfirm();
        }

        public abstract void onConfirm();

        @Override
        public void leftButton(CommonDialog dialog) {
        }
    }

    /**
     * Empty default optSuccess, so subclasses do not have to override it.
     */
    public static abstract class DialogUtilSuccessListener implements SuccessListner {
        @Override
        public void optSuccess() {

        }
    }

    /**
     * Two-button save-failure dialog: the left button is try_next_time, the right is retry, and
     * both taps go to listender.
     */
    public static void showSabSaveFail(Context context, String content, UnifiedButtonListender listender) {
        DialogBean dialogBean = new DialogBean();
        dialogBean.setTitle(context.getString(R.string.save_data_fail));
        dialogBean.setContent(content);
        dialogBean.setBtnLeftName(context.getString(R.string.try_next_time));
        dialogBean.setBtnRightName(context.getString(R.string.retry));
        showUnifiedDialog(context, dialogBean, listender);
    }

    /**
     * 某些设备操作前进行判断
     *
     * @param deviceType   设备类型
     * @param activity     当前Activity
     * @param listener     蓝牙和网络正常后事件
     * @param errorListene 网络出现异常时事件
     * @return 是否需要中断操作
     */
    public static boolean jugetBeforeDeviceOpt(BaseActivity activity, short deviceType, DialogUtilSuccessListener listener, AlertDialogListener errorListene) {
        // Returns true when the caller must stop. For 24 and 11 only Bluetooth matters: if it is
        // off, the system enable request starts with request code 2457 and the method returns
        // true; if it is on, listener.optSuccess runs and the method ends with false.
        if (deviceType == 24 || deviceType == 11) {
            if (!BluetoothUtil.isBluetoothEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, 2457);
                return true;
            } else {
                if (listener != null) {
                    listener.optSuccess();
                }
            }
        } else {
            // Every other type first needs a network connection. Without one, a retry dialog
            // appears when errorListene is set, otherwise a toast, and the method returns true.
            if (!NetUtils.NetWorkConnect(activity)) {
                if (errorListene != null) {
                    showSaveAndNetDialog(activity, activity.getString(R.string.net_failed_try_layter), activity.getString(R.string.try_next_time), activity.getString(R.string.retry), errorListene);
                } else {
                    showTips(activity, R.string.net_failed_try_layter);
                }

                return true;
            } else {
                // Types 23 and 12 also need Wi-Fi. If the radio is off it is turned on and the
                // call stops. On a connected Wi-Fi, Nox2WManager.checkNoxWSsid stops the call when
                // it returns true. On mobile data, 23 shows its connect-failure dialog and 12
                // shows the no-Wi-Fi prompt.
                if (deviceType == 23 || deviceType == 12) {
                    Context context = activity.getApplicationContext();
                    WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
                    //wifi未打开时，直接打开wifi并中断操作
                    if (!wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                        return true;
                    }

                    if (NetUtils.isWifiConnected(activity)) {
                        if(Nox2WManager.checkNoxWSsid(activity, deviceType)) return true;
                    } else if ((NetUtils.getNetworkType(activity) == NetUtils.NetworkType.NETTYPE_MOBILE)) {
                        if (deviceType == 23) {
                            DialogUtil.showConnectFailDialg(deviceType, activity);
                        } else {
                            showNoWifiTips(activity);
                        }
                        return true;
                    }
                }

                // Reached when all checks pass, which includes 23 or 12 on Wi-Fi with
                // checkNoxWSsid false, or on a network that is neither Wi-Fi nor mobile.
                if (listener != null) {
                    listener.optSuccess();
                }
                return false;
            }
        }
        return false;
    }

    /**
     * @param deviceType 设备类型
     * @return 此操作前是否需要中断执行
     */
    public static boolean judgetBeforeSave(short deviceType, final BaseActivity baseActivity, IDeviceManager deviceManager, final AlertDialogListener alertDialogListener) {
        // Masking with 0xFFFF and casting back to short gives the same value, so the switch sees
        // deviceType itself.
        short currDeviceType = (short) (deviceType & 0xFFFF);

        // -1 skips the switch; only network connectivity is checked, in the else branch below.
        if (deviceType != -1) {
            switch (currDeviceType) {
                // 1 and 9 need only Bluetooth. The enable request is started directly on the
                // calling thread, while the network dialogs below are posted through
                // runOnUiThread.
                case 1:
                case 9: //蓝牙是否打开
                    if (!BluetoothUtil.isBluetoothEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        baseActivity.startActivityForResult(enableBtIntent, 2457);
                        return true;
                    }
                    break;
                // These need Bluetooth and then a network; each failure raises its prompt and
                // returns true.
                case 3:
                case 10:
                case 11:
                case 16:
                case 17:
                case 22:
                case 24: //蓝牙是否打开
                    if (!BluetoothUtil.isBluetoothEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        baseActivity.startActivityForResult(enableBtIntent, 2457);
                        return true;
                    } else {//网络是否正常
                        if (!NetUtils.isNetworkConnected(baseActivity)) {
                            // runOnUiThread builds the dialog on the activity's UI thread whatever
                            // thread calls this method; true is returned at once, possibly before
                            // the dialog appears.
                            baseActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSaveAndNetDialog(baseActivity, baseActivity.getString(R.string.net_failed_try_layter), baseActivity.getString(R.string.try_next_time), baseActivity.getString(R.string.retry), alertDialogListener);
                                }
                            });

                            return true;
                        }
                    }
                    break;
                // 2 needs a connected network whose active type is Wi-Fi (isWifi); on any other
                // connected network it shows the Wi-Fi-off prompt and stops.
                case 2:
                    if (NetUtils.isNetworkConnected(baseActivity)) {//网络是否正常
                        if (!isWifi(baseActivity)) {
                            commonNox2WifiConnectExc(baseActivity, DeviceConnectType.DEVICE_NOX2_WIFI_NO_WIFI, null);
                            return true;
                        }
                    } else {
                        baseActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSaveAndNetDialog(baseActivity, baseActivity.getString(R.string.net_failed_try_layter), baseActivity.getString(R.string.try_next_time), baseActivity.getString(R.string.retry), alertDialogListener);
                            }
                        });

                        return true;
                    }
                    break;
                // 12 and 23 check only that the Wi-Fi radio is on here, unlike 2, which checks the
                // active network type; the Wi-Fi connection itself is checked afterwards.
                case 12:
                case 23:
                    if (NetUtils.isNetworkConnected(baseActivity)) {
                        //单独针对wifi模块  wifi是否打开
                        if (!NetUtils.isWifiEnabled(baseActivity)) {
                            commonNox2WifiConnectExc(baseActivity, DeviceConnectType.DEVICE_NOX2_WIFI_NO_WIFI, null);
                            return true;
                        }
                    } else {
                        baseActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSaveAndNetDialog(baseActivity, baseActivity.getString(R.string.net_failed_try_layter), baseActivity.getString(R.string.try_next_time), baseActivity.getString(R.string.retry), alertDialogListener);
                            }
                        });
                        return true;
                    }

                    // Same Wi-Fi outcome as in jugetBeforeDeviceOpt: the SSID check on Wi-Fi, and
                    // on mobile data the failure dialog for 23 or the no-Wi-Fi prompt for 12;
                    // otherwise false.
                    if (NetUtils.isWifiConnected(baseActivity)) {
                        if (Nox2WManager.checkNoxWSsid(baseActivity, deviceType)) return true;
                        return false;
                    } else if ((NetUtils.getNetworkType(baseActivity) == NetUtils.NetworkType.NETTYPE_MOBILE)) {
                        if (deviceType == 23) {
                            DialogUtil.showConnectFailDialg(deviceType, baseActivity);
                        } else {
                            showNoWifiTips(baseActivity);
                        }
                        return true;
                    }
                    return false;
            }
        } else {
            if (!NetUtils.isNetworkConnected(baseActivity)) {//网络是否正常
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSaveAndNetDialog(baseActivity, baseActivity.getString(R.string.net_failed_try_layter), baseActivity.getString(R.string.try_next_time), baseActivity.getString(R.string.retry), alertDialogListener);
                    }
                });

                return true;
            }
        }

        // Types outside the switch, and calls that pass every check, return false, meaning the
        // caller may go on.
        return false;
    }
}
