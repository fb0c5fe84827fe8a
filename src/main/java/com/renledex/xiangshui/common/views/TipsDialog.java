/*
 * A dimmed message dialog with an optional title and one OK button. Values from setInfo are read
 * only in onCreate, which runs on first show, so setInfo must be called before show.
 */
package com.renledex.xiangshui.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.renledex.xiangshui.R;

public class TipsDialog extends Dialog {

    private TextView tvTitle;
    private TextView tvMsg;
    private int titleRes;
    private int msgRes;
    private String msg;
    private View.OnClickListener okListener;

    public TipsDialog(Context context) {
        super(context, R.style.myDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tip);
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.40f;
        getWindow().setAttributes(lp);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvMsg = (TextView) findViewById(R.id.tv_msg);
        // A zero title resource hides the title.
        if (titleRes == 0) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(titleRes);
        }
        // A non-zero msgRes wins over the string, because setInfo(int, String) does not clear a
        // msgRes set earlier.
        if (msgRes == 0){
            tvMsg.setText(msg);
        }else{
            tvMsg.setText(getContext().getString(msgRes));
        }
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before the optional listener runs; the back key can still cancel the
                // dialog without calling the listener.
                dismiss();
                if(okListener!=null)
                    okListener.onClick(v);
            }
        });
    }

    public void setInfo(int titleRes, int msgRes) {
        this.titleRes = titleRes;
        this.msgRes = msgRes;
    }

    public void setInfo(int titleRes, String msg) {
        this.titleRes = titleRes;
        this.msg = msg;
    }

    public void setOKListener(View.OnClickListener okListener){
        this.okListener = okListener;
    }
}
