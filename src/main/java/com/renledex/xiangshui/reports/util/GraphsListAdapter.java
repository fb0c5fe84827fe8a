/*
 * Adapts a list of GraphBean entries into report graph cards, with one extra last row whose button
 * opens EditGraphViewOrderActivity for result with request code 1011, passing isWeek. Each data
 * row chooses its layout by icon: the sleep-time icon gets a two-value layout. The row fills in
 * its name, unit and range texts. Only the row at the selected index also gets a LineGraphView
 * from createLineGraph. createLineGraph sets the viewport and horizontal labels for day or week
 * mode, then the Y range and vertical labels for each graph kind, using getVerLabels for the label
 * text.
 */
package com.renledex.xiangshui.reports.util;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.reports.activitys.EditGraphViewOrderActivity;
import com.renledex.xiangshui.reports.bean.GraphBean;
import com.renledex.xiangshui.reports.view.graphview.GraphViewSeries;
import com.renledex.xiangshui.reports.view.graphview.GraphViewStyle;
import com.renledex.xiangshui.reports.view.graphview.LineGraphView;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphsListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater infter;
	private List<GraphBean> datas;
	/**
	 * The position whose row draws a graph; 0 by default.
	 */
	private byte selelctIndex = 0;
	private Fragment frag;
	private boolean isWeek;

	public GraphsListAdapter(List<GraphBean> datas, Context context, Fragment frag, boolean isWeek) {
		super();
		this.datas = datas;
		this.context = context;
		this.infter = LayoutInflater.from(context);
		this.frag = frag;
		this.isWeek = isWeek;
	}

	public void setSelectIndex(byte selectIndex) {
		// A value equal to datas.size() points at the editor row, so it is ignored.
		if (selectIndex == datas.size()) {
			return;
		}
		selelctIndex = selectIndex;
	}

	public byte getSelectIndex() {
		return selelctIndex;
	}

	@Override
	public int getCount() {
		// The extra row holds the editor button.
		return datas.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are inflated on every call and convertView is never reused.
		if (position == getCount() - 1) {
			View view = infter.inflate(R.layout.item_graph_editor, null);
			Button btn = (Button) view.findViewById(R.id.item_graph_editor);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent editorIntent = new Intent(context, EditGraphViewOrderActivity.class);
					editorIntent.putExtra("isWeek", isWeek);
					frag.startActivityForResult(editorIntent, 1011);
				}
			});
			return view;
		}
		final GraphBean bean = datas.get(position);

		View convertView2 = null;
		// The sleep-time graph uses item_graph_style4, which holds a second label, unit and range
		// pair.
		if (bean.iconRes != R.drawable.icon_chart_sleeptime) {
			convertView2 = infter.inflate(R.layout.item_graphview1, null);
		} else {
			convertView2 = infter.inflate(R.layout.item_graph_style4, null);
		}

		ImageView img = (ImageView) convertView2.findViewById(R.id.item_graph_img);
		TextView label = (TextView) convertView2.findViewById(R.id.item_graph_label);
		TextView unit = (TextView) convertView2.findViewById(R.id.item_graph_unit);
		TextView rang_1 = (TextView) convertView2.findViewById(R.id.item_graph_range1_1);
		LinearLayout item_draw = (LinearLayout) convertView2.findViewById(R.id.item_draw);
		ImageView img1 = (ImageView) convertView2.findViewById(R.id.item_graph_img1);

		TextView label2 = null, unit2 = null, rang2_1 = null, rang1_2 = null, rang2_2 = null;
		ImageView img2 = null;
		// The second set of views is looked up only when a second bean exists; otherwise these
		// stay null.
		if (bean.secondeBean != null) {
			label2 = (TextView) convertView2.findViewById(R.id.item_graph_label2);
			unit2 = (TextView) convertView2.findViewById(R.id.item_graph_unit2);
			rang2_1 = (TextView) convertView2.findViewById(R.id.item_graph_range2_1);
			rang1_2 = (TextView) convertView2.findViewById(R.id.item_graph_range1_2);
			rang2_2 = (TextView) convertView2.findViewById(R.id.item_graph_range2_2);
			img2 = (ImageView) convertView2.findViewById(R.id.item_graph_img2);
		}

		img.setImageResource(bean.iconRes);
		label.setText(context.getResources().getString(bean.nameLabelRes));

		// The comparison icon is hidden when there is no icon resource or in week mode.
		if (bean.compareIconRes == 0 || isWeek) {
			img1.setVisibility(View.GONE);
			if (img2 != null) {
				img2.setVisibility(View.GONE);
			}
		} else {
			img1.setImageResource(bean.compareIconRes);
			img1.setVisibility(View.GONE);
		}

		if (bean.unitNameRes == 0) {
			unit.setVisibility(View.GONE);
		} else {
			unit.setText(context.getResources().getString(bean.unitNameRes));
			unit.setVisibility(View.VISIBLE);
		}
		rang_1.setText(bean.rangeStr);

		// Heart and breath rows replace the unit text with fixed unit strings.
		switch (bean.iconRes) {
			case R.drawable.heart_w2x:
				unit.setText(R.string.unit_heart);
				break;
			case R.drawable.huxi_whitebg:
				unit.setText(R.string.unit_breath);
				break;
			case R.drawable.icon_chart_sleeptime:
				// rangeStr must contain ':', and secondeBean must be set, for this case. "7:8"
				// puts "7" in the first range view and "8" in the second.
				String[] range1Array = bean.rangeStr.split(":");
				rang_1.setText(range1Array[0]);
				rang1_2.setText(range1Array[1]);

				String[] range2Array = bean.secondeBean.rangeStr.split(":");
				rang2_1.setText(range2Array[0]);
				rang2_2.setText(range2Array[1]);
				label2.setText(bean.secondeBean.nameLabelRes);
				img2.setImageResource(bean.secondeBean.compareIconRes);
				img2.setVisibility(View.GONE);
				unit2.setVisibility(View.GONE);
				break;
		}

		// Old children are removed first so the selected row holds exactly one graph.
		if (position == selelctIndex) {
			item_draw.setVisibility(View.VISIBLE);
			item_draw.removeAllViews();
			item_draw.addView(createLineGraph(bean, false));
		}
		return convertView2;
	}

	private LineGraphView createLineGraph(GraphBean bean, boolean isReverse) {
		LineGraphView graph = new LineGraphView(context, "", isReverse);

		graph.HorizontalLableShowTop = true;

		GraphViewSeries.GraphViewSeriesStyle style = new GraphViewSeries.GraphViewSeriesStyle(Color.WHITE, 2);
		GraphViewSeries series = new GraphViewSeries("", style, bean.datas);
		graph.addSeries(series);
		// Day mode shows x values 1 to 30. Week mode shows -1 to 8, leaving a slot on each side of
		// the week.
		if (!isWeek) {
			graph.setViewPort(1, 30);
		} else {
			graph.setViewPort(-1, 8);
		}
		graph.setDrawDataPoints(true);
		int dataPosinRadius = DensityUtil.dip2px(context, 3);
		graph.setDataPointsRadius(dataPosinRadius);
		GraphViewStyle graphViewStyle = graph.getGraphViewStyle();

		int dataPoinMargin = DensityUtil.dip2px(context, 12);
		graphViewStyle.setLegendBorder(dataPoinMargin);

		List<String> list = new ArrayList<String>();
		list.clear();
		if (!isWeek) {
			graphViewStyle.setNumHorizontalLabels(7);
		} else {
			// Two blanks are added and the week names are inserted between them at index 1. With
			// seven names, this gives nine labels, matching setNumHorizontalLabels(9).
			list.add("");
			list.add("");
			String[] weekColl = context.getResources().getStringArray(R.array.arr_week);
			list.addAll(1, Arrays.asList(weekColl));
			graph.setHorizontalLabels(list.toArray(new String[list.size()]));
			graphViewStyle.setNumHorizontalLabels(9);
		}

		graphViewStyle.setHorizontalLabelsColor(Color.parseColor("#4D7388"));
		int verIntColor = context.getResources().getColor(R.color.white_50);
		graphViewStyle.setVerticalLabelsColor(verIntColor);
		graphViewStyle.setVerticalLabelsAlign(Paint.Align.CENTER);

		int marWdith = DensityUtil.dip2px(context, 30);
		graphViewStyle.setVerticalLabelsWidth(marWdith);

		int max;
		switch (bean.iconRes) {
			case R.drawable.huxi_whitebg:                //呼吸速率
			case R.drawable.icon_chart_breath:
				graphViewStyle.setNumVerticalLabels(4);
				graph.setMinMaxY(0, 30);
				int value = context.getResources().getColor(R.color.white_15);
				// Shades a band from 10 to 20 in the white_15 color; the heart case shades 50 to
				// 100.
				graph.setRect(10, 20, value);
				break;
			case R.drawable.heart_w2x:                        //心跳
			case R.drawable.icon_chart_heartbeat:
				graphViewStyle.setNumVerticalLabels(4);
				graph.setMinMaxY(0, 150);
				value = context.getResources().getColor(R.color.white_15);
				graph.setRect(50, 100, value);
				break;
			case R.drawable.report_icon_chart_score: // 评分
				graphViewStyle.setNumVerticalLabels(6);
				graph.setMinMaxY(0, 100);
				break;
			case R.drawable.icon_chart_sleeptime:    // 睡眠时间

				graphViewStyle.setNumVerticalLabels(6);
				// The maximum is divided by 60 and one is added, so 450 gives 8. getGraphMaxValue
				// then adjusts it for 5 divisions.
				max = bean.max / 60 + 1;
				max = SleepUtil.getGraphMaxValue(0, max, 5);
				graph.setMinMaxY(0, max);
				// The second bean's data is drawn as another line in graph_right_label_color.
				graph.addSeries(new GraphViewSeries("",
						new GraphViewSeries.GraphViewSeriesStyle(context.getResources().getColor(R.color.graph_right_label_color), 2),
						bean.secondeBean.datas));
				break;
			case R.drawable.icon_chart_getup:        // 平均起床时间
				graphViewStyle.setNumVerticalLabels(5);
				max = SleepUtil.getGraphMaxValue(bean.min, bean.max, 4);
				graph.setMinMaxY(bean.min, max);
				graph.setVerticalLabels(getVerLabels(bean.min, max, 4, true));
				break;
			case R.drawable.icon_chart_bedtime:     // 平均上床时间
				graphViewStyle.setNumVerticalLabels(5);
				max = SleepUtil.getGraphMaxValue(bean.min, bean.max, 4);
				graph.setMinMaxY(bean.min, max);
				graph.setVerticalLabels(getVerLabels(bean.min, max, 4, true));
				break;
			case R.drawable.icon_chart_fallsleep:    // 入睡时间
				graphViewStyle.setNumVerticalLabels(4);
				max = SleepUtil.getGraphMaxValue(bean.min, bean.max, 3);
				graph.setMinMaxY(bean.min, max);
				graph.setVerticalLabels(getVerLabels(bean.min, max, 3, false));
				break;
			default:
				graphViewStyle.setNumVerticalLabels(4);
				max = SleepUtil.getGraphMaxValue(bean.min, bean.max, 3);
				graph.setMinMaxY(bean.min, max);
				graph.setVerticalLabels(getVerLabels(bean.min, max, 3, true));
				break;
		}
		return graph;
	}

	/**
	 * Builds num + 1 labels from max at index 0 down to min. When the span is smaller than num,
	 * min is lowered to max - num so the step is at least 1. In time mode, values wrap at 24, and
	 * values under 10 are zero-padded. For min 22, max 30 and num 4, the step is 2 and the result
	 * is "06", "04", "02", "00", "22".
	 */
	public String[] getVerLabels(int min, int max, int num, boolean isTime) {
		String[] verlabels = new String[num + 1];
		min = max - min < num ? max - num : min;
		int dis = (max - min) / num;
		for (int i = 0; i <= num; i++) {
			int v = min + dis * i;
			if (isTime) {
				v = v % 24;
			}

			if (v < 10) {
				verlabels[num - i] = "0" + v;
			} else {
				verlabels[num - i] = String.valueOf(v);
			}
		}
		return verlabels;
	}

}
