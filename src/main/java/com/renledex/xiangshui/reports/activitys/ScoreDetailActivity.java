/*
 * Shows the breakdown of one night's sleep score. The score, start time and a serializable bundle
 * of deductions come from the launching Intent; the list shows one row per deduction, and the
 * header art follows the score level. Tapping a row opens that deduction's advice dialog. When the
 * report belongs to the logged-in user, the edit button opens RemarkActivity with the start time,
 * and on resume a two-step first-run guide is shown, with its shown flags kept in shared
 * preferences. A file copy helper and an AsyncTask copy the app's database file to external
 * storage and report the outcome in a toast.
 */
package com.renledex.xiangshui.reports.activitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.advice.bean.SleepAdviceVo;
import com.renledex.xiangshui.common.server.impl.AnalysisServerImpi;
import com.renledex.xiangshui.reports.bean.DeductScoreItemAndAdvice;
import com.renledex.xiangshui.reports.bean.PointBean;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.GuideDialogUtils;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public class ScoreDetailActivity extends BaseActivity {

	private ImageView bg_level;
	private TextView simpleConnText;
	private TextView tv_score;
	private ImageButton ibEdit;
	private ImageButton selfComm;
	private ListView listview;
	/**
	 * Defaults to 0 when the extra is absent; onClick forwards it to RemarkActivity under the key
	 * "StartTime", with a capital S.
	 */
	private int startTime = 0;
	private int sleepScore = 0;//每次进入时扣分项传过来的评分
	private DeductScoreItemAndAdvice comm;
	/**
	 * Same list object as comm.adviceVos; the adapter and the row click listener both index it, so
	 * a list position is directly an index into it.
	 */
	private List<PointBean> pointList;
	private DisplayImageOptions options;
	
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_score_detail);
		ButterKnife.inject(this);
		
		Intent data = getIntent();
		startTime = data.getIntExtra("startTime", 0);
		sleepScore = data.getIntExtra("sleepScore", 0);
		// The Intent must carry "scoreDetail": without it comm is null and the next line throws a
		// NullPointerException.
		comm = (DeductScoreItemAndAdvice) data.getSerializableExtra("scoreDetail");
		pointList = comm.adviceVos;
				
		bg_level = (ImageView) findViewById(R.id.img_anysis);
		ibEdit = (ImageButton) findViewById(R.id.btn_score_self_comm);
		simpleConnText = (TextView)findViewById(R.id.ll_score_anysis_comm);
		listview = (ListView) findViewById(R.id.list_Points);
		selfComm = (ImageButton)findViewById(R.id.btn_score_self_comm);
		tv_score = (TextView) findViewById(R.id.tv_score);
		
		mHeaderView.setRightImgVisible(false);
		
		ibEdit.setOnClickListener(this);
		
		// The edit button is visible only when the current member id equals the logged-in user's
		// id; the same test gates the guide in onResume.
		if(SleepaceApplication.getInstance().getCurrentUserMemberID() == GlobalInfo.user.getUserId()) {
			ibEdit.setVisibility(View.VISIBLE);
		} else {  //查看家庭成员报告时，不能备注自己夜间情况 
			ibEdit.setVisibility(View.GONE);
		}
		
		LogUtil.log(TAG+" commStr:"+comm.commentStr+",sleepScore:"+sleepScore);
		if (TextUtils.isEmpty(comm.commentStr)) {
			simpleConnText.setText(R.string.label_no_points);
		} else {
			simpleConnText.setText(comm.commentStr);
		}
		
		// The default score icon is shown while loading, for an empty URI and on failure; memory
		// and disc caching let recycled rows redisplay icons without downloading them again.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.icon_score_default)
		.showImageForEmptyUri(R.drawable.icon_score_default)
		.showImageOnFail(R.drawable.icon_score_default)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();

		MyAdapter adapter = new MyAdapter(this);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(onItem);
		 
		// Runs last because it writes into tv_score, bg_level and selfComm, which are looked up
		// above.
		updateUIByScore();
		
	}
	
	private AdapterView.OnItemClickListener onItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes pointList directly, and the dialog gets that row's advice and
			// map.
			if(pointList != null && pointList.size()>0){
				DialogUtil.createCommDialog(ScoreDetailActivity.this, pointList.get(position).advice, pointList.get(position).map);
			}
			
		}
	};
	
	class ViewHolder {
		ImageView icon;
		TextView label;
		TextView score;
		View space;
	}

	/**
	 * A null pointList gives zero rows, so getView is never asked for a position that is out of
	 * range.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ImageLoader imageLoader;

		MyAdapter(Context context) {
			inflater = LayoutInflater.from(ScoreDetailActivity.this);
			 imageLoader = ImageLoader.getInstance();
			   imageLoader.init(ImageLoaderConfiguration.createDefault(ScoreDetailActivity.this));
		}

		@Override
		public int getCount() {
			return pointList == null ? 0 : pointList.size();
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is offered; the child views are cached in
			// the tag so later rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_points, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.img_item_point);
				holder.label = (TextView) convertView
						.findViewById(R.id.tv_item_point_label);
				holder.score = (TextView) convertView
						.findViewById(R.id.tv_item_point_score);
				holder.space = convertView.findViewById(R.id.item_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// When a row's advice is null, its title stays empty and neither icon branch below
			// runs.
			String url = null;
			String iconName = null;
			String title = "";
			int iconResId = -1;
			PointBean temp = pointList.get(position);
			SleepAdviceVo vo = temp.advice;
			if(vo != null) {
				title = vo.getTitle();
				url = vo.getIconUrl();
				iconName = vo.getName();
			}
			
			holder.label.setText(title);
			// Shows the deduction with a minus prefix; for example, a point of 5 is shown as "-5".
			holder.score.setText("-" + temp.point);
			// Only the last row hides its divider; with three items, position 2 hides it.
			// INVISIBLE keeps the divider's space, so all rows keep the same height.
			if (position == getCount() - 1) {
				holder.space.setVisibility(View.INVISIBLE);
			} else {
				holder.space.setVisibility(View.VISIBLE);
			}
			/** 1、不为空，显示网络下载链接图标
			 *  2、为空时,显示本地图标
			 */
			if( !TextUtils.isEmpty(url)) {
				imageLoader.displayImage(url, holder.icon,options);
			} else if(!TextUtils.isEmpty(iconName)) {
				// Used only when there is no URL: the local icon resource is looked up by the
				// advice name, so a URL always wins over the name.
				iconResId = AnalysisServerImpi.getAdviceResId(iconName);
				holder.icon.setImageResource(iconResId);
			}
			return convertView;
		}
	}

	/**更新界面的数据*/
	private void updateUIByScore() {
		tv_score.setText(String.valueOf(sleepScore));
		// Levels 1 to 4 pick matching header and button art; for any other level, both keep
		// whatever the layout gave them.
		int level = SleepUtil.getSleepLevel(sleepScore);
		switch(level) {
		case 1:
			bg_level.setImageResource(R.drawable.bg_score_bad);
			selfComm.setBackgroundResource(R.drawable.btn_evaluate_bad);
			break;
		case 2:
			bg_level.setImageResource(R.drawable.bg_score_average);
			selfComm.setBackgroundResource(R.drawable.btn_evaluate_average);
			break;
		case 3:
			bg_level.setImageResource(R.drawable.bg_score_good);
			selfComm.setBackgroundResource(R.drawable.btn_evaluate_good);
			break;
		case 4:
			bg_level.setImageResource(R.drawable.bg_score_superb);
			selfComm.setBackgroundResource(R.drawable.btn_evaluate_superb);
			break;
		}
		
		
	}

	@Override
	public void onClick(View v) {
		// Only the edit button is handled; the remark screen gets this report's start time.
		if(v == ibEdit){
			Intent mIntent = new Intent(ScoreDetailActivity.this,RemarkActivity.class);
			mIntent.putExtra("StartTime", startTime);
			startActivity4I(mIntent);
		}
	}
	
	/**
	 * Sets the list's height to the total that ActivityUtil computes from its children, so the
	 * whole list can be laid out at full height.
	 */
	private void setListViewHeight() {
		int totalHeight = ActivityUtil.getListViewHeightBasedOnChildren(listview); 
		ViewGroup.LayoutParams mLayoutParam = listview.getLayoutParams(); 
		mLayoutParam.height = totalHeight ; 
		listview.setLayoutParams(mLayoutParam);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The guide is shown only on the user's own report, for the same reason the edit button is
		// hidden otherwise.
		if(SleepaceApplication.getInstance().getCurrentUserMemberID() == GlobalInfo.user.getUserId()) {
			showGuideDialog();
		}
	}
	
	/**夜间评价指引*/
	private void showGuideDialog() {
		// Defaults to true, so the guide appears on the first visit, before the key has ever been
		// written.
		boolean isFirstInScore = mSp.getBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_SCORE_SLEEP_FEELING, true);
		if(isFirstInScore){
			GuideDialogUtils guideFeeling = new GuideDialogUtils(mContext, new GuideDialogUtils.Callback() {
				@Override
				public void OnTouchCallback() {
					SharedPreferences.Editor editor = mSp.edit();
					editor.putBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_SCORE_SLEEP_FEELING, false);
					editor.commit();
					//显示扣分详情的指引弹框
					boolean isFirstInsub = mSp.getBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_SUBTRACT_SCORE, true);
					if(isFirstInsub){
						GuideDialogUtils subtractScore = new GuideDialogUtils(mContext, new GuideDialogUtils.Callback() {
							@Override
							public void OnTouchCallback() {
								mSp.edit().putBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_SUBTRACT_SCORE, false).commit();
							}
						});
						// The flag is cleared before the dialog is shown, so leaving without
						// touching still stops this guide from returning.
						mSp.edit().putBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_SUBTRACT_SCORE, false).commit();
						// Placed at a third of the screen width and a third of its height, below
						// the first guide, which sits at width/3 and y 0.
						subtractScore.showDialog(mContext, mContext.getWindowManager().getDefaultDisplay().getWidth() / 3, 
								mContext.getWindowManager().getDefaultDisplay().getHeight() / 3,getResources()
								.getString(R.string.guide_app_8),R.drawable.device_pic_guideline_up, 2);
					}
				}
			});
			// The flag is written false before the dialog is shown, so the next onResume will not
			// open a second copy of the guide.
			mSp.edit().putBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_SCORE_SLEEP_FEELING, false).commit();
			guideFeeling.showDialog(mContext,mContext.getWindowManager().getDefaultDisplay().getWidth() / 3, 0,getResources()
					.getString(R.string.guide_app_7),R.drawable.device_pic_guideline_up, 2);
		}
	}
	
	
	/**
	 * Copies the whole of src into dst in one transferTo call, from offset 0 for src's full size.
	 * Opening dst with FileOutputStream truncates any earlier content, and a missing src throws
	 * IOException.
	 */
	public static void copyFile(File src, File dst) throws IOException {
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = new FileOutputStream(dst).getChannel();
	    try
	    {
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
	    finally
	    {
	        if (inChannel != null)
	            inChannel.close();
	        if (outChannel != null)
	            outChannel.close();
	    }
	}

	class ExportDatabaseTask extends AsyncTask<Void, Void, String> {
	    /**
	     * Built when the task is constructed, so it uses the activity context that is current at
	     * that time.
	     */
	    private final ProgressDialog dialog = new ProgressDialog(ScoreDetailActivity.this.mContext);

	    // can use UI thread here
	    protected void onPreExecute() {
	        this.dialog.setMessage("正在导出数据库文件至SD卡，请稍候...");
	        this.dialog.show();
	    }

	    // automatically done on worker thread (separate from UI thread)
	    protected String doInBackground(final Void... args) {

	        // The path is the data directory, then the package's databases folder, then the DBName
	        // prefix followed by "sleep2.db".
	        File dbFile =new File(Environment.getDataDirectory()+ "/data/com.renledex.xiangshui/databases/"+SleepaceApplication.getInstance().DBName 
	        		+"sleep2.db");
	        File exportDir = new File(Environment.getExternalStorageDirectory(), "");
	        
	        // Copies only when external storage is mounted; otherwise the task returns the "SD
	        // card not found" message.
	        if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState())) {
		        File file = new File(exportDir, "sleep2bak.db");
		        LogUtil.eThrowable(TAG, "xxxxxxxxxxxx file.path:"+file.getAbsolutePath());
		        try {
		            // createNewFile returns false if the backup already exists; the copy still
		            // overwrites it, because the output stream truncates.
		            file.createNewFile();
		            copyFile(dbFile, file);
		            return "成功导出数据库文件至SD卡!";
		        } catch (IOException e) {  
		            e.printStackTrace(); 
		            return "导出失败!";
		        } 
	        } else {
	        	return "未找到SD卡";
	        }
	    }

	    // can use UI thread here
	    protected void onPostExecute(String result) {
	        // Dismisses the dialog only if it is still showing, which avoids dismissing a dialog
	        // that is already closed.
	        if (this.dialog.isShowing()) {
	            this.dialog.dismiss();
	        }
	        // Shows whichever of the three messages doInBackground returned: success, failure or
	        // no SD card.
	        Toast.makeText(ScoreDetailActivity.this.mContext, result, Toast.LENGTH_SHORT).show();
	    }

	}
	
}
