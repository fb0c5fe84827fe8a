/*
 * Provides a two-button confirm dialog that is configured through setters before it is first
 * shown: a title resource, a message given as a resource or a string, button labels (confirm and
 * cancel by default), and a click listener for each button. onCreate reads these fields when it
 * builds the view. Each button dismisses the dialog before calling its listener, and the back key
 * and outside touches are disabled.
 */
package com.renledex.xiangshui.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.renledex.xiangshui.R;

public class YesNoDialog extends Dialog {
	private TextView tvTitle, tvMsg;
	private TextView btnYes, btnNo;
	private int titleRes;
	private int msgRes;
	private String msg;
	private int yesRes = R.string.confirm, noRes = R.string.cancel;
	private View.OnClickListener onYesBtnClickListener, onNoBtnClickListener;

	public YesNoDialog(Context context) {
		super(context, R.style.myDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_yesno);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Sets how strongly the screen behind the dialog is darkened, on a scale from 0 to 1.
		lp.dimAmount = 0.4f; // 灰色深度
		getWindow().setAttributes(lp);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvMsg = (TextView) findViewById(R.id.tv_msg);
		// A title resource of 0 means no title, so the title view is removed from the layout.
		if (titleRes == 0) {
			tvTitle.setVisibility(View.GONE);
		} else
			tvTitle.setText(titleRes);
		
		// A nonzero msgRes takes precedence over the plain string. When neither was set, msg is
		// null.
		String msgStr = msgRes == 0 ? msg
				: getContext().getString(msgRes);
		tvMsg.setText(msgStr);
		
		// The left button acts as "yes" and the right button as "no".
		btnYes = (TextView) findViewById(R.id.bt_left);
		btnNo = (TextView) findViewById(R.id.bt_right);
		
		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, so the optional listener runs after it has
				// closed.
				dismiss();
				if (onNoBtnClickListener != null)
					onNoBtnClickListener.onClick(v);
			}
		});
		
		btnYes.setText(yesRes);
		btnNo.setText(noRes);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (onYesBtnClickListener != null)
					onYesBtnClickListener.onClick(v);
			}

		});
	}

	public void setInfo(int titleRes, int msgRes) {
		this.titleRes = titleRes;
		this.msgRes = msgRes;
	}
	/**
	 * This overload does not reset msgRes, so a nonzero msgRes set earlier still wins over this
	 * string.
	 */
	public void setInfo(int titleRes, String msg) {
		this.titleRes = titleRes;
		this.msg = msg;
	}	
	
	/**
	 * Both values are string resource ids and are applied in onCreate.
	 */
	public void setBtnLabel(int yesRes, int noRes) {
		this.yesRes = yesRes;
		this.noRes = noRes;
	}

	public void setOnYesBtnClickListener(View.OnClickListener l) {
		this.onYesBtnClickListener = l;
	}

	public void setOnNoBtnClickListener(View.OnClickListener l) {
		this.onNoBtnClickListener = l;
	}

}
