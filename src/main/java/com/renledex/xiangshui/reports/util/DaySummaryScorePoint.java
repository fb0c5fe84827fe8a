/*
 * Animates the list of score deductions for one day's report. The constructor binds views from a
 * parent layout, fills a ListView with PointBean rows and shows the starting score. startAnim
 * fades the list in and posts Handler message 0 with index 0. Each message 0 starts a slide for
 * that row, and the slide's end listener posts message 0 for the next index after 200 ms. Once the
 * index passes the end of the list, the comment panel grows open. The list's tag is shared by the
 * slide chain and the click guard, and setScoreViewGone clears the adapter and hides the views
 * through message 3.
 */
package com.renledex.xiangshui.reports.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.advice.bean.SleepAdviceVo;
import com.renledex.xiangshui.common.server.impl.AnalysisServerImpi;
import com.renledex.xiangshui.reports.bean.DeductScoreItemAndAdvice;
import com.renledex.xiangshui.reports.bean.PointBean;
import com.renledex.xiangshui.reports.view.ViewWrapper;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DaySummaryScorePoint {
	private final static String TAG = DaySummaryScorePoint.class.getSimpleName();
	/**
	 * Static, so every instance shares it: startAnim sets it to true and setScoreViewGone sets it
	 * back to false.
	 */
	public static boolean ScorePointShowing = false;
	private ListView listview;
	private List<PointBean> pointList;
	private Context context;
	private TextView simpleConnText;
	private View simpleComm; //点评
	private ImageButton selfComm;
	private ImageView bg_level;
	private TextView tv_score;
	private int currentScore;
	private int resultScore;
	/**
	 * itemHeight is the natural height of one row; listviewHeight is the summed height of all
	 * rows. Message 0 combines them into slide offsets.
	 */
	private int itemHeight, listviewHeight;
	private DisplayImageOptions options;
	/**
	 * True only while the comment panel's height animation runs; read through isNotCanBack.
	 */
	private boolean notCanBack;
	private MainActivity main;

	public DaySummaryScorePoint(View parentView, Context context, DeductScoreItemAndAdvice advice, int resultScore,MainActivity main) {
		this.main = main;
		bg_level = (ImageView) parentView.findViewById(R.id.img_anysis);
		this.resultScore = resultScore;
		simpleComm = parentView.findViewById(R.id.ll_score_anysis_tips);
		simpleComm.setVisibility(View.GONE);
		simpleConnText = (TextView) parentView.findViewById(R.id.ll_score_anysis_comm);
		listview = (ListView) parentView.findViewById(R.id.list_Points);
		selfComm = (ImageButton) parentView.findViewById(R.id.btn_score_self_comm);
		tv_score = (TextView) parentView.findViewById(R.id.tv_score);

		this.context = context;
		this.pointList = advice.adviceVos;
		LogUtil.log(TAG + " DaySummaryScorePoint commStr:" + advice.commentStr + ",resultScore:" + resultScore);
		// A null or empty comment falls back to the label_no_points string.
		if (TextUtils.isEmpty(advice.commentStr)) {
			simpleConnText.setText(R.string.label_no_points);
		} else {
			simpleConnText.setText(advice.commentStr);
		}

		listview.setAdapter(adapter);
		listview.setOnItemClickListener(onItem);
		// Must run after setAdapter, because the height is computed from the adapter's children.
		setListViewHeight();
		currentScore = resultScore;
		updateUIByScore();
		View item = LayoutInflater.from(context).inflate(R.layout.item_points, null);
		// measure(0, 0) passes an UNSPECIFIED spec, so the measured height is the row's natural
		// height.
		item.measure(0, 0);
		itemHeight = item.getMeasuredHeight();
		// Kept invisible until the fade in anim_Alpha starts.
		listview.setVisibility(View.INVISIBLE);

		//症状 图片加载的选项
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_score_default)
				.showImageForEmptyUri(R.drawable.icon_score_default)
				.showImageOnFail(R.drawable.icon_score_default)
				.cacheInMemory(true).cacheOnDisc(true).build();
		listview.setFocusable(false);

	}

	/**
	 * Detaching the adapter empties the list. The views themselves are hidden by message 3, which
	 * is posted through the handler.
	 */
	public void setScoreViewGone() {
		listview.setAdapter(null);
		listview.invalidate();
		handler.sendEmptyMessageDelayed(3, 0);
		ScorePointShowing = false;
	}

	private class ViewHolder {
		TextView label, score;
		ImageView icon;
		View space;
	}

	/**
	 * getCount returns 0 when pointList is null, so a missing list shows no rows.
	 */
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_points, null);
				vh = new ViewHolder();
				vh.icon = (ImageView) convertView.findViewById(R.id.img_item_point);
				vh.label = (TextView) convertView.findViewById(R.id.tv_item_point_label);
				vh.score = (TextView) convertView.findViewById(R.id.tv_item_point_score);
				vh.space = convertView.findViewById(R.id.item_line);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			PointBean bean = pointList.get(position);
			SleepAdviceVo sleepBean = bean.advice;
			// A bean without advice shows an empty label and gets no icon change.
			String labelname = "";
			String img = null;
			String adviceName = null;
			if (sleepBean != null) {
				labelname = sleepBean.getTitle();
				img = sleepBean.getIconUrl();
				adviceName = sleepBean.getName();
			}
			vh.label.setText(labelname); //文本描述
			// A point of 5 is shown as "-5".
			vh.score.setText("-" + bean.point); //扣分
			// The last row hides its separator line.
			if (position == getCount() - 1) {  //分割线
				vh.space.setVisibility(View.INVISIBLE);
			} else {
				vh.space.setVisibility(View.VISIBLE);
			}
			// A non-empty icon URL is loaded through ImageLoader. Otherwise a local resource is
			// looked up by advice name. With neither, the icon view is left as it was.
			if (!TextUtils.isEmpty(img)) {
				ImageLoader.getInstance().displayImage(img, vh.icon, options);
			} else {
				if (!TextUtils.isEmpty(adviceName)) {
					int res = AnalysisServerImpi.getAdviceResId(adviceName);
					vh.icon.setImageResource(res); //图片
				}
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return pointList == null ? 0 : pointList.size();
		}
	};

	private AdapterView.OnItemClickListener onItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked position is stored as a String in the list's tag. A second click on the
			// same row does nothing until message 1 clears the tag 800 ms later.
			if (parent.getTag() == null || !parent.getTag().toString().equals(String.valueOf(position))) {
				parent.setTag(String.valueOf(position));
				DialogUtil.createCommDialog(context, pointList.get(position).advice, pointList.get(position).map);
				handler.sendEmptyMessageDelayed(1, 800);
			}
		}
	};

	/**
	 * what 0 carries a row index in obj and advances the slide chain, 1 clears the click guard,
	 * and 3 hides every score view.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					int index = (int) msg.obj;
					if (pointList != null && index < pointList.size()) {

						// With 5 rows of 60 px (listviewHeight 300), index 0 slides from -300 to
						// -240 and index 4 slides from -60 to 0. Each step starts where the
						// previous one ended.
						int s = -listviewHeight + itemHeight * index;
						int e = s + itemHeight;
						startTranslateAnim(s, e, index);
					} else {
						simpleComm.setVisibility(View.GONE);
						listview.setEnabled(true);
						// The self-comment button is shown only when main's getFriendReportIndex
						// returns -1.
						if (main.getFriendReportIndex() == -1) {
							selfComm.setVisibility(View.VISIBLE);
						}
						startSimpleCommAnim();
						// With no list, no slide ever ends, so the score display is refreshed here
						// instead.
						if (pointList == null) {
							currentScore = resultScore;
							updateUIByScore();
						}
						// Clearing the tag lets clicks on any row pass the guard in onItem.
						listview.setTag(null);
					}
					break;
				}
				case 1:
					listview.setTag(null);
					break;
				case 3:

					listview.setVisibility(View.GONE);
					bg_level.setVisibility(View.GONE);
					simpleComm.setVisibility(View.GONE);
					selfComm.setVisibility(View.GONE);
					break;
			}
		}
	};

    /*评分点透明度动画*/

	private void anim_Alpha() {
		// Fades the list from transparent to opaque over 1 s, making it visible as the fade
		// starts.
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(1000);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				listview.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		listview.startAnimation(animation);
	}

	/**
	 * Does nothing when false. The index 0 is boxed as the message obj and cast back in case 0.
	 */
	public void startAnim(boolean hasPointList) {
		if (hasPointList) {
			anim_Alpha();
			handler.obtainMessage(0, 0).sendToTarget();
			ScorePointShowing = true;
			if (main.getFriendReportIndex() == -1) {
				selfComm.setVisibility(View.VISIBLE);
			}
		}
	}


	private void startTranslateAnim(float startY, float endY, int i) {
		// Only the Y offset changes. setFillAfter keeps the list at endY between steps.
		TranslateAnimation ta = new TranslateAnimation(0, 0, startY, endY);

		ta.setDuration(300);
		ta.setFillAfter(true);
		ta.setAnimationListener(listAnimLis);
		listview.startAnimation(ta);
		// The tag holds the index as an Integer for the end listener to read.
		listview.setTag(i);
	}

	private Animation.AnimationListener listAnimLis = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation arg0) {
			int old = currentScore;

		}

		@Override
		public void onAnimationRepeat(Animation arg0) {

		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			// The chain continues only while the tag still holds an Integer. A null tag or a
			// String tag from a click stops it.
			if (listview.getTag() instanceof Integer) {
				int i = (Integer) listview.getTag();
				currentScore = resultScore;

				// Posts the next row's slide 200 ms after this one ends.
				Message msg = handler.obtainMessage(0, i + 1);
				handler.sendMessageDelayed(msg, 200);
				updateUIByScore();
			}
		}
	};

	public boolean isNotCanBack() {
		return notCanBack;
	}

	/**
	 * Fixes the list's height to the sum of its rows so that every row is laid out. The same total
	 * is kept for the slide offsets.
	 */
	private void setListViewHeight() {
		int height = ActivityUtil.getListViewHeightBasedOnChildren(listview);
		ViewGroup.LayoutParams params = listview.getLayoutParams();
		params.height = height;
		listview.setLayoutParams(params);
		listviewHeight = height;
		listviewHeight = height;
	}

	private void startSimpleCommAnim() {
		// The panel is collapsed to 0 and then measured for its natural height. Because ofInt is
		// given a single value, the animator runs from the wrapper's current height to that
		// measured height over 1 s.
		ViewGroup.LayoutParams params = simpleComm.getLayoutParams();
		params.height = 0;
		simpleComm.setLayoutParams(params);
		ActivityUtil.measureView(simpleComm);
		ObjectAnimator animator = ObjectAnimator.ofInt(new ViewWrapper(simpleComm), "height", simpleComm.getMeasuredHeight()).setDuration(1000);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				// While the panel grows, isNotCanBack reports true.
				notCanBack = true;
				simpleComm.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				if (main.getFriendReportIndex() == -1) {
					context.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("scoreDetailGuide", true);
				}
				notCanBack = false;
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		animator.start();
	}

	/**
	 * Shows currentScore and picks the background and button images from SleepUtil's level 1 to 4.
	 * Any other level leaves both images unchanged.
	 */
	private void updateUIByScore() {
		tv_score.setText(String.valueOf(currentScore));
		int sleepLevel = SleepUtil.getSleepLevel(currentScore);
		switch (sleepLevel) {
			case 1: //差
				bg_level.setImageResource(R.drawable.bg_score_bad);
				selfComm.setBackgroundResource(R.drawable.btn_evaluate_bad);
				break;
			case 2: //一般
				bg_level.setImageResource(R.drawable.bg_score_average);
				selfComm.setBackgroundResource(R.drawable.btn_evaluate_average);
				break;
			case 3://好
				bg_level.setImageResource(R.drawable.bg_score_good);
				selfComm.setBackgroundResource(R.drawable.btn_evaluate_good);
				break;
			case 4://优秀
				bg_level.setImageResource(R.drawable.bg_score_superb);
				selfComm.setBackgroundResource(R.drawable.btn_evaluate_superb);
				break;
		}
	}

}
