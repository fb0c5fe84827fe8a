/*
 * A RelativeLayout row that inflates view_music_item into itself and binds its child views with
 * Butter Knife. The only constructor reads title, subtitle, icon, accessory, sub-icon and subtitle
 * colour from the SettingItem styleable attributes, so the row is built from XML. Clicks on the
 * left icon and the more button are routed to this view's onClick.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;

public class MusicItem extends RelativeLayout implements View.OnClickListener{
	


	private String title="";
	private String subTitle="";
	private int	 icon=0;
	private int	 accessory=R.drawable.scene_btn_more_nor;
	private int	 subicon=0;//副标题的图标
	private int subTitleTextColor;

	@InjectView(R.id.music_item_iv)
	ImageView iv_left;
	@InjectView(R.id.music_item_tv_title)
	TextView tv_title;
	@InjectView(R.id.music_item_tv_subtitle)
	TextView tv_subTitle;
	@InjectView(R.id.iv_selected_music)
	ImageView iv_selected;
	@InjectView(R.id.iv_select_music_more)
	ImageView iv_more;

	/**
	 * Inflating with this as root attaches the children. inject(this) then finds them, and
	 * initEvent needs those fields, so this order is required.
	 */
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_music_item, this);
		ButterKnife.inject(this);
		initEvent();
	}

	private void initEvent() {
		iv_left.setOnClickListener(this);
		iv_more.setOnClickListener(this);
	}

	public MusicItem(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		TypedArray typeArray = context.obtainStyledAttributes(attributeSet, R.styleable.SettingItem);
		title=typeArray.getString(R.styleable.SettingItem_title);
		subTitle=typeArray.getString(R.styleable.SettingItem_subTitle);
		icon=typeArray.getResourceId(R.styleable.SettingItem_icon, 0);
		// Read with getInt, with a drawable id as the default when the attribute is absent.
		accessory=typeArray.getInt(R.styleable.SettingItem_accessory, R.drawable.scene_btn_more_nor);
		subicon=typeArray.getResourceId(R.styleable.SettingItem_subicon, 0);
		// Falls back to COLOR_4 when the attribute is not set.
		subTitleTextColor=typeArray.getColor(R.styleable.SettingItem_subTitleTextColor, getResources().getColor(R.color.COLOR_4));
		// Every attribute must be read before recycle, because the TypedArray must not be used
		// afterwards.
		typeArray.recycle();
		init(context);
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
}
