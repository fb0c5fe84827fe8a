/*
 * List adapter over SleepAdviceVo risk items that builds each row in code as a 30dp icon followed
 * by a white title. Rows are recycled through a ViewHolder stored in the view's tag, so
 * createItemView runs only when the list has no view to reuse. Each bind sets the title, then
 * loads the icon from its URL through the shared ImageLoader or from a local drawable chosen by
 * the advice name.
 */
package com.renledex.xiangshui.reports.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renledex.xiangshui.common.advice.bean.SleepAdviceVo;
import com.renledex.xiangshui.common.server.impl.AnalysisServerImpi;

import java.util.List;

/**
 * 周报、月报的风险因素列表：每项显示建议的图标（网络图标，没有时用本地图标）和标题
 */
public class FactorsAdapter extends BaseAdapter {
	private List<SleepAdviceVo> risks;
	private Context context;

	public FactorsAdapter(List<SleepAdviceVo> risks, Context context) {
		this.risks = risks;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		return risks == null ? 0 : risks.size();
	}

	@Override
	public Object getItem(int position) {
		// Like getView, this indexes the list directly; the ListView asks only for positions below
		// getCount.
		return risks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they do not follow an item when the data changes.
		return position;
	}

	private class ViewHolder {
		ImageView icon;
		TextView title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createItemView(holder);
			convertView.setTag(holder);
		} else {
			// A recycled row keeps the holder created with it, so its children are not looked up
			// again.
			holder = (ViewHolder) convertView.getTag();
		}
		SleepAdviceVo vo = risks.get(position);
		holder.title.setText(vo.getTitle());
		// 有图标地址时显示网络图标
		if (!TextUtils.isEmpty(vo.getIconUrl())) {
			holder.icon.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(vo.getIconUrl(), holder.icon);
		} else {
			// 没有图标地址时用本地图标
			holder.icon.setVisibility(View.VISIBLE);
			// The drawable id comes from AnalysisServerImpi's static mapping, keyed by the advice
			// name.
			holder.icon.setImageResource(AnalysisServerImpi.getAdviceResId(vo.getName()));
		}
		return convertView;
	}

	private int dp(float value) {
		// Converts dp to pixels at the current density; e.g. 15dp at density 2 gives 30 pixels,
		// truncated toward zero.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}

	/** 一行：左边图标，右边标题 */
	private View createItemView(ViewHolder holder) {
		LinearLayout item = new LinearLayout(context);
		item.setOrientation(LinearLayout.HORIZONTAL);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setPadding(dp(15), dp(12), dp(15), dp(12));
		// The row uses AbsListView layout params, the type list rows are laid out with;
		// WRAP_CONTENT lets the height follow the title.
		item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		holder.icon = new ImageView(context);
		holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		item.addView(holder.icon, new LinearLayout.LayoutParams(dp(30), dp(30)));

		holder.title = new TextView(context);
		holder.title.setTextColor(Color.WHITE);
		holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		// Zero width with weight 1 gives the title all the width left after the icon and its 12dp
		// margin.
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		titleParams.leftMargin = dp(12);
		item.addView(holder.title, titleParams);
		return item;
	}
}
