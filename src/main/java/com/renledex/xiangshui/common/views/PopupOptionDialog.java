/*
 * A menu dialog anchored to the bottom of the screen. Items stored with setMenuItems before the
 * first show become one button each in onCreate. Tapping an item dismisses the dialog and reports
 * the dialog and the item index to the listener. The Cancel button only dismisses. The window
 * spans the full width, is as tall as its measured content, and uses the popShare animation.
 */
package com.renledex.xiangshui.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.utils.ActivityUtil;

public class PopupOptionDialog extends Dialog {

    private Context mContext;
    private Button btnCancel;
    private LayoutInflater inflater;
    private LinearLayout contentLayout;
    private String[] menuItems;
    private OnItemClickListener onItemClickListener;

    public PopupOptionDialog(Context context) {
        super(context, R.style.PopuDialog);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_popup_option);
        inflater = LayoutInflater.from(mContext);
        contentLayout = (LinearLayout) findViewById(R.id.layout_content);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        // Null items give zero buttons, so only Cancel is shown.
        int count = menuItems == null ? 0 : menuItems.length;
        for (int i = 0; i < count; i++) {
            // With a null parent, layout attributes on the item's root are not applied. addView
            // then uses the LinearLayout defaults.
            View view = inflater.inflate(R.layout.list_popupoption_item, null);
            Button btnMenu = (Button) view.findViewById(R.id.btn_menu);
            btnMenu.setText(menuItems[i]);
            // A final copy of the loop index for the click handler. With items {"Copy", "Delete"},
            // tapping Delete reports index 1.
            final int pos = i;
            btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is closed before the callback, and the callback still receives
                    // this dialog instance.
                    dismiss();
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(PopupOptionDialog.this, pos);
                    }
                }
            });
            contentLayout.addView(view);
        }

        // The measurement is taken after every item button has been added, so the height counts
        // them. Adding items after this would leave the window too short.
        View parent = getWindow().getDecorView();
        ActivityUtil.measureView(parent);
        int height = parent.getMeasuredHeight();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = height;
        getWindow().setAttributes(params);
        getWindow().setWindowAnimations(R.style.popShare);
        getWindow().setGravity(Gravity.BOTTOM);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Has effect only before the first show, because onCreate reads the array once.
     */
    public void setMenuItems(String[] items) {
        this.menuItems = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(PopupOptionDialog dialog, int index);
    }
}
