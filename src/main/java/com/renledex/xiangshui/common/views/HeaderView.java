/*
 * A page header bar with a left text view that can hold an icon, a title, and a right slot that
 * shows either an image or text. Each constructor first fills the configuration fields, from XML
 * attributes or from defaults, and then calls init. init inflates the layout into this view, binds
 * the child views, registers this object as their click handler and applies the configuration. All
 * child clicks go through onClick, which forwards them to the left or right listener.
 */
package com.renledex.xiangshui.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;

/**
 * 页面的HeaderView
 */

public class HeaderView extends RelativeLayout implements View.OnClickListener {
	 /**
	  * These four fields are filled by ButterKnife.inject in init and stay null until then, so no
	  * setter may be used before a constructor finishes.
	  */
	 @InjectView(R.id.header_tv_left)
	 TextView tv_left;
	 @InjectView(R.id.header_tv_title)
	 TextView tv_title;
	 @InjectView(R.id.header_im_right)
	 ImageView im_right;
	 @InjectView(R.id.header_tv_right)
	 TextView tv_right;

	private onClickLeftListener leftListener;
	private onClickRightListener rightListener;
	
	/**
	 * Configuration read once by init; changing these fields later has no effect on the views.
	 */
	private float titleTextSize;
	private int titleColor;
	private Drawable headerBg;
	private String title;
	private String rightText;
    private int leftIcon;
    private int rightIcon;
    private String leftText;
    private boolean leftViewVisible;

	// 右边监听接口
	public interface onClickRightListener {
		void onRightClick(View v);
	}

	//左边监听接口
	public interface onClickLeftListener {
		void onLeftClick(View v);
	}

	public onClickRightListener getRightListener() {
		return rightListener;
	}

	public void setRightListener(onClickRightListener rightListener) {
		this.rightListener = rightListener;
	}

	public onClickLeftListener getLeftListener() {
		return leftListener;
	}

	public void setLeftListener(onClickLeftListener leftListener) {
		this.leftListener = leftListener;
	}
	
	/**
	 * Takes a color resource id and resolves it, while setRightTextColor takes an already resolved
	 * color value.
	 */
	public void setRightTextResColor(int colorId) {
		tv_right.setTextColor(getResources().getColor(colorId));
	}

	public void setRightTextEnable(boolean enable) {
		tv_right.setEnabled(enable);
	}
	
	public void setRightTextColor(int res){
	    tv_right.setTextColor(res);
	}

	@Override
	public void onClick(View v) {
		// The right image and the right text share one listener, so the callback must check the
		// view id if the two need to act differently.
		switch (v.getId()) {
		case R.id.header_im_right:
		case R.id.header_tv_right:
			if (rightListener != null) {
				rightListener.onRightClick(v);
			}
			break;
		case R.id.header_tv_left:
			if (leftListener != null) {
				leftListener.onLeftClick(v);
			}
			break;
		default:
			break;
		}
	}

	public void setTitle(String t) {
		this.title = t;
		tv_title.setText(title);
	}
	
	/**
	 * The resource is resolved first and then passed to the String overload, so the title field
	 * always holds text.
	 */
	public void setTitle(int titleId) {
		this.title = getResources().getString(titleId);
		setTitle(this.title);
	}

	/**
	 * The code-only constructor has no attributes, so the left view stays visible, leftText and
	 * the icons are unset, and headerBg stays null.
	 */
	public HeaderView(Context context) {
		super(context);
		leftViewVisible = true;
		titleTextSize = getResources().getDimension(R.dimen.Title_2);
		titleColor = getResources().getColor(R.color.COLOR_3);
		init(context);
	}
	
	private void init(Context context) {
		// Inflating with this view as root returns this view itself, so inject binds the fields of
		// this HeaderView.
		View view = View.inflate(context, R.layout.view_common_header, this);
        ButterKnife.inject(view);
        view.setBackground(headerBg);
		tv_left.setOnClickListener(this);
		im_right.setOnClickListener(this);
		tv_right.setOnClickListener(this);

		// Without a leftText attribute the left view shows three spaces instead of null.
		if (leftText == null) {
		    tv_left.setText("   ");
		} else {
		    tv_left.setText(leftText);
		}
		// Right text, when given, takes the right slot: the text view is shown and the image is
		// hidden.
		if (!TextUtils.isEmpty(rightText)) {
			tv_right.setText(rightText);
			tv_right.setVisibility(View.VISIBLE);
			im_right.setVisibility(View.GONE);
		}
        // The left icon is applied only while the left view is visible. When the view is hidden
        // the icon is ignored.
        if (leftViewVisible) {
            if (leftIcon!=0){
                Drawable icon = getResources().getDrawable(leftIcon);
                tv_left.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
        }else {
			setLeftViewVisible(leftViewVisible);
        }
        // A right icon resource hides the right text view.
        if (rightIcon != 0) {
            im_right.setImageResource(rightIcon);
            tv_right.setVisibility(View.GONE);
        }
        tv_title.setText(title);
        // titleTextSize comes from getDimension and is already in pixels, so the PX unit stops it
        // being scaled a second time.
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        tv_title.setTextColor(titleColor);
	}
	
	public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before init because init applies them. Defaults match the code-only
        // constructor: a visible left view, the Title_2 size and the COLOR_3 color.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HeaderView);
        leftViewVisible = ta.getBoolean(R.styleable.HeaderView_leftViewVisible, true);
        leftText = ta.getString(R.styleable.HeaderView_leftText);
        leftIcon = ta.getResourceId(R.styleable.HeaderView_leftIcon, 0);
        rightIcon = ta.getResourceId(R.styleable.HeaderView_rightIcon, 0);
        title = ta.getString(R.styleable.HeaderView_title);
        rightText = ta.getString(R.styleable.HeaderView_rightText);
        titleTextSize = ta.getDimension(R.styleable.HeaderView_titleSize, getResources().getDimension(R.dimen.Title_2));
        titleColor = ta.getColor(R.styleable.HeaderView_titleColor, getResources().getColor(R.color.COLOR_3));
        headerBg = ta.getDrawable(R.styleable.HeaderView_headerBg);
        // The TypedArray is recycled once every attribute has been read, and it is not used after
        // this point.
        ta.recycle();

        init(context);
	}
	
	public void setRightIconPadding(int left, int top, int right, int bottom) {
		// Padding is applied only while the image is visible, so a call made while it is hidden
		// has no effect even if it is shown later.
		if (im_right.getVisibility() == View.VISIBLE) {
			im_right.setPadding(left, top, right, bottom);
		}
	}
	
	/**
	 * 设置右边图片
	 * @param resId
	 */
	public void setRightIcon(int resId) {
		im_right.setImageResource(resId);
	}
	
	/**
	 * 设置左边编辑visible
	 */
	public void setLeftViewVisible(boolean isVibility) {
		if (isVibility) {
			tv_left.setVisibility(View.VISIBLE);
		}else {
			tv_left.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置右edit 的visible
	 */
	public void setRightViewVisible(boolean isVibility) {
		if (isVibility) {
			tv_right.setVisibility(View.VISIBLE);		
		}else {
			tv_right.setVisibility(View.GONE);

		}
	}
	
	/**
	 * 设置右图标visible
	 */
	public void setRightImgVisible(boolean isVibility) {
		if (isVibility) {
			im_right.setVisibility(View.VISIBLE);		
		}else {
			im_right.setVisibility(View.GONE);
		}
	}
	
	public void setBackground(int resid) {
	}
}
