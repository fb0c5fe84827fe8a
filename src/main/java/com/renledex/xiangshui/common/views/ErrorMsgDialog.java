/*
 * Shows a modal error dialog whose title and message are stored by setInfo and copied into the
 * layout only once, in onCreate, so setInfo must be called before the dialog is first shown. A
 * title resource of 0 hides the title. A non-zero message resource takes priority over the string
 * message. The OK button closes the dialog and then runs the optional listener.
 */
package com.renledex.xiangshui.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.renledex.xiangshui.R;

/**
 * 错误提示框
 */
public class ErrorMsgDialog extends Dialog{
	
    private TextView tvTitle;
    private TextView tvMsg;
    private TextView tvHelp;
    
    private int titleRes;
    private int msgRes;
    private String msg;
    
    private View.OnClickListener okListener;
	
	public ErrorMsgDialog(Context context) {
		super(context, R.style.myDialog);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tips);
        setCanceledOnTouchOutside(false);
        
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.4f;
        getWindow().setAttributes(lp);     

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvMsg = (TextView) findViewById(R.id.tv_msg);
        
        // Resource id 0 is the "no title" marker, so setInfo(0, msg) shows the message alone.
        if (titleRes == 0) {
        	tvTitle.setVisibility(View.GONE);
        } else {
        	tvTitle.setText(titleRes);
        }
        
        String realMsg = msg;
        // With setInfo(title, 0) the string from an earlier setInfo(int, String) call is still
        // shown, or null if none was set.
        if (msgRes != 0) {
        	realMsg = getContext().getString(msgRes);
        }
        tvMsg.setText(realMsg);
        
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener can open
                // another dialog without the two overlapping.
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
    }
    
    public void setInfo(int resTitle, String msg) {
    	titleRes = resTitle;
    	this.msg = msg;
    }
    
    public void setOKListener(View.OnClickListener listener) {
        okListener = listener;
    }
}
