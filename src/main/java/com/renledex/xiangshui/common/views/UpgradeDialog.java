/*
 * Shows a non-cancelable upgrade prompt, either for the app when devType is -1 or for a device's
 * firmware otherwise. The constructor reads the version info from GlobalInfo, builds the title,
 * and turns notes stored as a JSON array into newline-separated text. onCreate binds the views and
 * shows that text, and hides the ignore and close controls when updateType is 2. Each click first
 * dismisses the dialog and then reports which control was pressed to the optional
 * OperationListener.
 */
package com.renledex.xiangshui.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.utils.GlobalInfo;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 升级对话框
 * 
 */
public class UpgradeDialog extends Dialog {
	public String TAG = getClass().getSimpleName();
	private TextView tvTitle, tvUpdateInfo;
	private Button btnUpgrade, btnIgnor;
	private ImageView ivCancel;
	private OperationListener operationListener;
	private String title, updateInfo;
	private VersionInfo versionInfo;

	private UpgradeDialog(Context context, int theme) {
		super(context, theme);
	}

	public UpgradeDialog(Context context, short devType) {
		super(context, R.style.Dialog_FullScreen);
		// The value -1 is the only one that selects the app's own version info; any other value is
		// passed to GlobalInfo.getDeviceVersion as a device type.
		if(devType == -1){	//App更新
			versionInfo = GlobalInfo.appVerInfo;
			title = context.getString(R.string.upgrade_app_title, versionInfo.newVerName);
		}else{				//设备固件更新
			versionInfo = GlobalInfo.getDeviceVersion(devType);
			title = context.getString(R.string.upgrade_dev_title, versionInfo.newVerName);
		}
		updateInfo = versionInfo.updateInfo;
		// Only notes containing both "[" and "]" are tried as a JSON array; any other text is
		// shown unchanged.
		if (!TextUtils.isEmpty(updateInfo) && updateInfo.indexOf("[") != -1
			&& updateInfo.indexOf("]") != -1) {
			try {
				String str = "";
				JSONArray array = new JSONArray(updateInfo);
				// Each element is followed by a newline, so ["Fix a","Add b"] becomes "Fix a\nAdd
				// b\n".
				for(int i=0, n=array.length(); i<n; i++){
					str += array.optString(i) + "\n";
				}
				updateInfo = str;
			} catch (JSONException e) {
				// When parsing fails, updateInfo keeps the raw string, so the dialog still shows
				// something.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_upgrade);
		// The back key and outside touches do not close the dialog, so it closes only through the
		// click handler below.
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvUpdateInfo = (TextView) findViewById(R.id.tv_updateinfo);
		btnUpgrade = (Button) findViewById(R.id.btn_upgrede);
		btnIgnor = (Button) findViewById(R.id.btn_ignore);
		ivCancel = (ImageView) findViewById(R.id.iv_cancel);

		tvTitle.setText(title);
		tvUpdateInfo.setText(updateInfo);
		// Lets long release notes scroll inside the fixed text area instead of being cut off.
		tvUpdateInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
		btnUpgrade.setOnClickListener(clickListener);
		btnIgnor.setOnClickListener(clickListener);
		ivCancel.setOnClickListener(clickListener);
		
		// 强制升级时不允许忽略或关闭
		if(versionInfo.updateType == 2){
			// With both hidden, the upgrade button is the only way out of the dialog.
			btnIgnor.setVisibility(View.GONE);
			ivCancel.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog is dismissed before the callback runs. Without a listener, a click just
			// closes the dialog.
			dismiss();
			if (operationListener != null) {
				if (v == btnUpgrade)
					operationListener.onUpgrade();
				else if (v == btnIgnor)
					operationListener.onIgnor();
				else if (v == ivCancel)
					operationListener.onClose();
			}
		}
	};

	public void setOperationListener(OperationListener operationListener) {
		this.operationListener = operationListener;
	}

	public interface OperationListener {

		public void onClose();

		public void onUpgrade();

		public void onIgnor();
	}
}
