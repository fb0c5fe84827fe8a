/*
 * A full-screen, non-cancelable result dialog showing an image rounded at its top corners, a
 * title, a message, an OK image and an optional button. The constructors only store values, and
 * onCreate builds the views from them on first show. Tapping OK calls the optional DismissListner
 * and then dismisses. The button opens SwitchAlbumActivity with the user's device and dismisses
 * without calling that listener.
 */
package com.renledex.xiangshui.common.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devices.activitys.SwitchAlbumActivity;
import com.renledex.xiangshui.utils.BitmapFillet;
import com.renledex.xiangshui.utils.GlobalInfo;

public class SuccessDialog extends Dialog {

    private Context mContext;
    private ImageView ivOk;
    private String title,msg;
    private int IvId;

    private SelectableRoundedImageView ivTop;
    private TextView tvTitle;
    private TextView tvTips;
    private boolean showBt=false;
    private DismissListner listner;

    /**
     * Taken from GlobalInfo.user when the six-argument constructor runs, so it is the device as of
     * construction; it stays null with the other constructors.
     */
    private Device nox2W;

    /**
     * Called only from the OK tap, before dismiss; it is separate from Dialog's own dismiss
     * listener.
     */
    public interface DismissListner{
        void onDismiss();

    }
    public SuccessDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
    /**
     * Leaves the button hidden and no listener set.
     */
    public SuccessDialog(Context context,int ivId,String title,String msg) {
        super(context, R.style.Dialog_FullScreen);
        this.mContext = context;
        this.IvId=ivId;
        this.title=title;
        this.msg=msg;
    }

    public SuccessDialog(Context context, int ivId, String title, String msg, boolean showBt, DismissListner listner) {
        super(context, R.style.Dialog_FullScreen);
        this.mContext = context;
        this.IvId=ivId;
        this.title=title;
        this.msg=msg;
        this.showBt=showBt;
        this.nox2W=GlobalInfo.user.getNox2W();
        this.listner=listner;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set_sleeptime);
        // The back key and outside touches are both disabled, so the OK image and the button are
        // the only ways to close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        ivTop= (SelectableRoundedImageView) findViewById(R.id.iv_dialog_top);
        tvTitle= (TextView) findViewById(R.id.tv_title);
        tvTips= (TextView) findViewById(R.id.tv_msg);
        ivOk = (ImageView) findViewById(R.id.iv_ok);
        btSet= (Button) findViewById(R.id.bt_set);
        btSet.setVisibility(showBt? View.VISIBLE :View.GONE);

        // 使用BitmapFactory的decodeResource来加载一张图片为Bitmap
        Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), IvId);
        //第三个参数为处理圆角的大小
        Bitmap roundBitmap = BitmapFillet.fillet(
                BitmapFillet.ImageCutType.TOP, bm, 10);
        ivTop.setImageBitmap(roundBitmap);
        tvTitle.setText(title);
        tvTips.setText(msg);
        ivOk.setOnClickListener(clickListener);
        btSet.setOnClickListener(clickListener);
    }

    private Button btSet;
    /**
     * Created along with the dialog, but it compares against ivOk and btSet only at click time,
     * after onCreate has assigned them.
     */
    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view==ivOk){
                if(listner!=null){
                    listner.onDismiss();
                }
                dismiss();
            }else if(view==btSet){
                Bundle bundle = new Bundle();
                // The device goes under the extra_device key; it is null when the dialog was not
                // built with the six-argument constructor.
                bundle.putSerializable(
                        "extra_device",
                        nox2W);

                Intent intent = new Intent(mContext,
                        SwitchAlbumActivity.class);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
                dismiss();
            }

        }
    };

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }
}
