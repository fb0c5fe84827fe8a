/*
 * A modal dialog that shows one message and one button with a custom label. The text comes from
 * the full constructor or from setInfo and is applied only once, in onCreate. The button dismisses
 * the dialog and then calls the optional listener. The message is shown in the tv_title view.
 */
package com.renledex.xiangshui.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renledex.xiangshui.R;

public class PermissionDialog extends Dialog {

    private TextView tvTitle;
    private TextView tvMsg;

    private int titleRes;
    private int msgRes;
    private String msg;
    private String btnLabel;
    private Button btn;
    private View.OnClickListener okListener;

    public PermissionDialog(Context context) {
        super(context, R.style.myDialog);
    }

    /**
     * Sets the message, the button label and the listener in one step, so onCreate needs no
     * further setup.
     */
    public PermissionDialog(@NonNull Context context, String msg, String btnLabel, View.OnClickListener onClickListener) {
        super(context, R.style.myDialog);
        this.msg = msg;
        this.btnLabel = btnLabel;
        this.okListener = onClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_permission);
        setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.4f;
        getWindow().setAttributes(lp);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        btn = (Button) findViewById(R.id.btn_ok);
        // With the one-argument constructor btnLabel stays null, and TextView shows null as empty
        // text.
        btn.setText(btnLabel);
        tvTitle.setText(msg);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first lets the listener move to another screen without a dialog still
                // showing.
                dismiss();
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });
    }

    public void setInfo(int resTitle, int resMsg) {
        titleRes = resTitle;
        msgRes = resMsg;
        // The message resource is resolved now and not in onCreate. A resMsg of 0 keeps any
        // earlier message.
        if (resMsg != 0) {
            this.msg = getContext().getString(resMsg);
        }
    }

    public void setInfo(int resTitle, String msg) {
        titleRes = resTitle;
        this.msg = msg;
    }

    public void setOKListener(View.OnClickListener listener) {
        okListener = listener;
    }
}
