/*
 * Draws one night's sleep as a ring of colored arcs and animates it one segment at a time. Data
 * comes in through setRingData, which turns a detail record into per-stage sweep angles and
 * start/end time labels; setInfos then puts the angles into the -90 to 270 degree range. beginRun
 * and backRun drive a Handler that moves the head angle tempAngle by 30 degrees per message,
 * forward or backward. onDraw repaints an offscreen bitmap up to that head and posts the next step
 * until the ring is complete. Shrinking back past the start switches to a one-color grade ring
 * sweeping a full circle, and clearAll blanks the view.
 */
package com.renledex.xiangshui.reports.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.interfs.OnAnimRingListener;
import com.renledex.xiangshui.common.interfs.OnBackAnimListenr;
import com.renledex.xiangshui.reports.bean.SleepInfo;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.ArrayList;
import java.util.List;

public class DayRingView extends View {

	private Context context;
	/**
	 * Drawing area in pixels; the constructor replaces both with the screen width and 280 dp, and
	 * no other shown code changes them.
	 */
	private int w = 200;
	private int h = 200;
	/**
	 * Main ring stroke width, given in dp and converted to pixels in the constructor, as are
	 * ap_Width and oralWidth.
	 */
	private int ringWidth = 43;
	private int ap_Width = 8;
	/**
	 * Delay in milliseconds before the next animation step posted from the draw methods.
	 */
	private int initTime = 30;
	private String beginStr, endStr;
	private String beginAm, endAm;
	private float textSize = 14;
	private float textHeight = 0;
	private float beginAngle = 0f, endAngle = 0f;
	/**
	 * End angle reached by the last draw. A value of 0 while sleepRun is false makes onDraw draw
	 * the grade ring instead of the segments.
	 */
	private float angle;
	private float diff = 10f;
	int infoIndex = 0;
	public int sleepAllTime = 0;
	private float pmWidth;
	/**
	 * Outer diameter of the ring; the stroke is centered on oval, so oval's diameter is oralWidth
	 * minus ringWidth.
	 */
	private int oralWidth = 235;
	private boolean sleepRun = true;
	/**
	 * Animation head in canvas degrees, 0 at three o'clock and growing clockwise; segments are
	 * drawn only up to it.
	 */
	private float tempAngle = -90;
	private OnAnimRingListener onAnimRingLis;
	private OnBackAnimListenr backAnim;
	/**
	 * Every message, whatever its what, moves the head by diffAngle and repaints; onDraw decides
	 * whether another step is posted.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			tempAngle += diffAngle;
			invalidate();
		}
	};
	/**
	 * Degrees per step; the sign sets direction, positive after beginRun and negative after
	 * backRun.
	 */
	private int diffAngle = 30;
	/**
	 * Set by clearAll so the next onDraw only copies the freshly wiped bitmap.
	 */
	private boolean isClear = false;
	private Paint paint;
	private Paint ApPaint;
	private Paint textPaint;
	private int animChangeIndex = 0;
	/**
	 * Degrees the grade ring grows per frame; gragAngle holds the sweep as a negative number, so
	 * 12 frames reach -360.
	 */
	private int gradTemp = 30;
	private int gragAngle = 0;

	RectF oval, smalOval;

	public void setOnAnimRingListener(OnAnimRingListener onAnimRingLis) {
		this.onAnimRingLis = onAnimRingLis;
	}

	List<Bean> info;
	Resources res;

	/**
	 * Stores the list itself, so clearAll later empties this same list. The list needs at least
	 * one segment, because the first level is read here. That shader call has no effect until
	 * onDraw has sized oval, because setShader returns while the radius is 0.
	 */
	public void setInfos(List<Bean> info, float beginAngle, float endAngle,
			String beginStr, String endStr, String beginAm, String endAm) {
		this.info = info;
		this.beginAngle = disposeAngle(beginAngle);
		this.endAngle = disposeAngle(endAngle);
		this.beginStr = beginStr;
		this.endStr = endStr;
		this.beginAm = beginAm;
		this.endAm = endAm;
		this.angle = 0;
		setShader(info.get(0).level, false);
	}

	/**
	 * One ring segment: its sweep in degrees and a sleep level that selects its color in getColor.
	 */
	public static class Bean {
		private float angle;
		private int level;

		public float getAngle() {
			return angle;
		}

		public void setAngle(float angle) {
			this.angle = angle;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

	}

	/**
	 * Turns a canvas angle in degrees into a pixel on a circle around oval's center; round -1
	 * means the ring's outer edge. Example at density 1 on a 360 px view: oval spans 83 to 277, so
	 * -1 gives radius 97 + 21 = 118, and angle -90 lands at (180, 22).
	 */
	private Point getPointByAngle(float angle, float round) {
		float x = 0, y = 0;
		if (round == -1) {
			round = oval.width() / 2 + ringWidth / 2;
		}
		x = (float) Math.cos(angle / 180.0 * Math.PI) * round + oval.centerX();
		y = (float) Math.sin(angle / 180.0 * Math.PI) * round + oval.centerY();
		return new Point((int) x, (int) y);
	}

	private Bitmap sun, moon;

	/**
	 * Places a time and its half-size AM/PM suffix beside point, offset by the quadrant of angle
	 * so the text stays outside the ring. b true is the start label, sized with the moon bitmap;
	 * false is the end label, sized with the sun. The bitmaps only set offsets here. Exactly -90
	 * falls into the last branch for the start label but into the first for the end label.
	 */
	private void drawTime(Point point, boolean b, String time, String am,
			Canvas canvas, float angle) {
		textPaint.setTextSize(textSize);
		int space = DensityUtil.dip2px(getContext(), 3);
		// Full-size text width plus the icon width reserved before the text.
		float timeWid = textPaint.measureText(time) + moon.getWidth();
		float x = point.x;
		float y = point.y;
		if (b) {
			if (angle > -90 && angle < 0) {
				y -= moon.getHeight();

			} else if (angle >= 0 && angle < 90) {
				y -= moon.getHeight();
			} else if (angle >= 90 && angle < 180) {
				// Left half: x moves left by the whole label width so the text ends near the
				// point.
				x -= (space * 3 / 2 + timeWid + pmWidth);
			} else {
				// The 50 px shifts are raw pixels, not dp.
				x = x - (space * 3 / 2 + timeWid + pmWidth) + 50;
				y = y - 50;
			}

			// The baseline sits one icon height below y; the text starts after half a space plus
			// the icon width.
			canvas.drawText(time, x + space / 2 + moon.getWidth(), y
					+ moon.getHeight(), textPaint);
			// The suffix follows the time text and is raised a quarter of the full-size text
			// height.
			textPaint.setTextSize(textSize / 2f);
			canvas.drawText(am, x + timeWid + space, y - textHeight / 4f
					+ moon.getHeight(), textPaint);

		} else {
			if (angle >= -90 && angle < 0) {
				y -= moon.getHeight();

			} else if (angle >= 0 && angle < 90) {
			} else if (angle >= 90 && angle < 180) {
				x -= (space * 3 / 2 + timeWid + pmWidth);
			} else {
				x = x - (space * 3 / 2 + timeWid + pmWidth);
				y -= moon.getHeight();
			}

			canvas.drawText(time, x + space / 2 + sun.getWidth(), y
					+ sun.getHeight(), textPaint);
			textPaint.setTextSize(textSize / 2f);
			canvas.drawText(am, x + timeWid + space, y - textHeight / 4f
					+ sun.getHeight(), textPaint);

		}
	}

	/**
	 * Cancels pending steps and empties the segments, creating a list when none is set so onDraw
	 * gets past its null check. postInvalidate lets this run off the UI thread.
	 */
	public void clearAll() {
		handler.removeMessages(1);
		if (info == null) {
			info = new ArrayList<DayRingView.Bean>();
		}
		info.clear();
		isClear = true;
		postInvalidate();
	}

	/**
	 * Restarts forward from beginAngle with a positive step. Pending steps are dropped, and the
	 * delayed first step adds 30 degrees to the reset head.
	 */
	public void beginRun() {
		if (diffAngle < 0) {
			diffAngle = -diffAngle;
		}
		handler.removeMessages(1);
		sleepRun = true;
		handler.sendEmptyMessageDelayed(1, 30);
		tempAngle = beginAngle;
		angle = tempAngle;
		animChangeIndex = 0;
		if (onAnimRingLis != null) {
			onAnimRingLis.onStart();
		}
	}

	/**
	 * Reverses without cancelling pending steps. Each step now subtracts 30 degrees and
	 * createDaySleep draws less of the ring. Once the head drops below beginAngle, angle becomes
	 * 0, which with sleepRun false hands onDraw to createGradeSleep.
	 */
	public void backRun() {
		sleepRun = false;
		if (diffAngle > 0) {
			diffAngle = -diffAngle;

		}
		handler.sendEmptyMessageDelayed(1, 30);
	}

	public DayRingView(Context context) {
		this(context, null);
	}

	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Paint mBitmapPaint;

	/**
	 * Sizes are fixed here: w is the screen width and h is 280 dp, whatever size the layout gives
	 * the view.
	 */
	public DayRingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		ringWidth = DensityUtil.dip2px(context, ringWidth);
		ap_Width = DensityUtil.dip2px(context, ap_Width);
		oralWidth = DensityUtil.dip2px(context, oralWidth);
		w = ActivityUtil.getScreenWidth(getContext());
		h = DensityUtil.dip2px(context, 280);
		diff = DensityUtil.dip2px(context, diff);

		res = context.getResources();
		oval = new RectF();
		smalOval = new RectF();
		paint = setPaint(ringWidth, false);
		ApPaint = setPaint(ap_Width, true);
		textSize = DensityUtil.dip2px(context, textSize);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setColor(0xffffffff);

		textPaint.setTextSize(textSize / 2f);
		pmWidth = textPaint.measureText("PM");
		textPaint.setTextSize(textSize);

		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Full-size line height rounded up plus 2 px, used to raise the suffix.
		textHeight = (float) (Math.ceil(fm.descent - fm.ascent) + 2);

		// Offscreen surface repainted each frame and then copied to the view.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		mCanvas = new Canvas(mBitmap);

		sun = BitmapFactory.decodeResource(getResources(), R.drawable.sun_icon);
		moon = BitmapFactory
				.decodeResource(getResources(), R.drawable.moon_icon);

		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setDither(true);

		// This paint draws the 2 px tick lines and also copies the bitmap.
		mBitmapPaint.setColor(getResources().getColor(R.color.ring_color));
		mBitmapPaint.setStrokeWidth(2f);

	}

	/**
	 * Only delegates; drawing keeps the constructor's w and h.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Maps a sleep level to a stage color; any unlisted level gives transparent, so its segment
	 * shows nothing.
	 */
	private int getColor(int level) {
		int color;
		switch (level) {
		case -2:// 空白
			color = res.getColor(R.color.white);
			break;
		case 0:// 清醒
			color = res.getColor(R.color.wake_50);
			break;
		case 1:// 浅睡
			color = res.getColor(R.color.light_sleep_50);
			break;
		case 2:// REM Sleep
			color = res.getColor(R.color.rem_sleep_50);
			break;
		case 3:// Deep Sleep
			color = res.getColor(R.color.deep_sleep_50);
			break;
		default:
			color = res.getColor(R.color.transparent);
			break;
		}
		return color;
	}

	/**
	 * Grade colors: levels 3 and 4 share one color, 2 has its own, and every other level gets the
	 * bad color. is100 picks the plain resource, otherwise the _50 one.
	 */
	private int getLevelColor(int level, boolean is100) {
		int color;

		if (is100) {
			switch (level) {
			case 2:
				color = res.getColor(R.color.monthring_general);
				break;
			case 3:
				color = res.getColor(R.color.monthring_super);
				break;
			case 4:
				color = res.getColor(R.color.monthring_super);
				break;
			default:
				color = res.getColor(R.color.monthring_bad);
				break;
			}

		} else {
			switch (level) {
			case 2:
				color = res.getColor(R.color.monthring_general_50);
				break;
			case 3:
				color = res.getColor(R.color.monthring_super_50);
				break;
			case 4:
				color = res.getColor(R.color.monthring_super_50);
				break;
			default:
				color = res.getColor(R.color.monthring_bad_50);
				break;
			}

		}
		return color;
	}

	/**
	 * Gives the ring paint a radial gradient from the level color to transparent over ringWidth
	 * px, repeated outward from the center. At density 1 the stroke covers 75.5 to 118.5 px,
	 * crossing one restart at 86 px where full color begins again. Returns before touching the
	 * paint while oval has no size.
	 */
	private void setShader(int level, boolean all) {
		int color;
		if (all) {
			color = getLevelColor(level, false);
		} else {
			color = getColor(level);
		}
		float r = oval.width() / 2;
		if (r <= 0)
			return;
		Shader mShader1 = new RadialGradient(oval.centerX(), oval.centerY(),
				ringWidth, new int[] { color, 0x00000000 }, null,
				Shader.TileMode.REPEAT);
		paint.setShader(mShader1);

	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (info == null) {
			return;
		}
		// Example at density 1, w 360 and h 280: left 62 + 21 = 83, right 277, top 22 + 21 = 43,
		// bottom 237.
		oval.left = (w - oralWidth) / 2 + ringWidth / 2;
		oval.top = (h - oralWidth) / 2 + ringWidth / 2;
		oval.right = w - oval.left;
		oval.bottom = h - oval.top;
		// Inset for the inner accent arc: 21 - 12 = 9 px at density 1.
		int d = (ringWidth / 2 - ap_Width * 3 / 2);
		smalOval.left = oval.left + d;
		smalOval.top = oval.top + d;
		smalOval.right = oval.right - d;
		smalOval.bottom = oval.bottom - d;

		// Wiping every frame lets each draw stop at the current head; otherwise arcs drawn earlier
		// would stay while shrinking.
		mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		if (isClear) {
			canvas.save();
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			canvas.restore();
			isClear = false;
		} else {

			if (angle == 0 && !sleepRun) {
				this.createGradeSleep(4);
			} else {
				this.createDaySleep();
			}
			canvas.save();
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			canvas.restore();
		}

	}

	/**
	 * Grows a one-color ring counter-clockwise from beginAngle by 30 degrees per frame, posting a
	 * step each time until a full circle. The sweep lives in gragAngle because the bitmap is wiped
	 * every frame.
	 */
	private void createGradeSleep(int level) {
		// onStart fires only on the first frame, while the sweep is still 0.
		if (gragAngle == 0) {
			if (backAnim != null) {
				backAnim.onStart();
			}
		}
		if (gragAngle > 0) {
			return;
		}

		gragAngle -= gradTemp;
		int color = getLevelColor(level, true);
		ApPaint.setColor(color);

		// Negative sweep draws counter-clockwise: first the sharp inner arc in full grade color,
		// then the blurred main ring with the faded grade color.
		mCanvas.drawArc(smalOval, beginAngle, gragAngle, false, ApPaint);

		setShader(level, true);

		mCanvas.drawArc(oval, beginAngle, gragAngle, false, paint);
		// Steps of 30 land exactly on -360 after 12 frames; the clamp keeps later frames at a full
		// circle.
		if (gragAngle < -360) {
			gragAngle = -360;
		}
		if (gragAngle == -360) {
			if (backAnim != null) {
				backAnim.onOver();
				handler.removeMessages(1);
			}

		} else {
			handler.sendEmptyMessageDelayed(1, initTime);
		}

	}

	/**
	 * Walks the segments from beginAngle, drawing each whole one until the first that ends past
	 * the head. That one is cut at the head, a next step is posted and the walk ends. Labels and
	 * ticks mark both ends.
	 */
	private void createDaySleep() {

		float currentBegin = beginAngle;

		for (int i = 0; i < info.size(); i++) {
			if (i == 0) {
				// Start tick runs from 10 dp inside the center line out to the outer edge.
				Point point = getPointByAngle(currentBegin, -1);
				drawTime(point, true, beginStr, beginAm, mCanvas, beginAngle);

				Point point1 = getPointByAngle(currentBegin, oval.width() / 2
						- DensityUtil.dip2px(getContext(), 10));

				mCanvas.drawLine(point1.x, point1.y, point.x, point.y,
						mBitmapPaint);

			}
			Bean b = info.get(i);
			setShader(b.level, false);

			// Example: beginAngle -60, sweeps 50 and 80, head -20. The first segment ends at -10,
			// past the head, so a 40-degree arc is drawn and the walk stops.
			if (b.getAngle() + currentBegin > tempAngle) {
				float s = tempAngle - currentBegin;
				// True only when the head is below beginAngle, i.e. while shrinking. Reached at
				// the first segment, s is 0; angle 0 then switches onDraw to the grade ring.
				if (s + currentBegin < beginAngle) {

					s = beginAngle - currentBegin;
					angle = 0;
					mCanvas.drawArc(oval, currentBegin, s, false, paint);
					handler.sendEmptyMessageDelayed(1, initTime);

				} else {

					mCanvas.drawArc(oval, currentBegin, s, false, paint);
					angle = tempAngle;
					handler.sendEmptyMessageDelayed(1, initTime);

					if (onAnimRingLis != null) {
						// Reports each partial frame with an increasing index.
						onAnimRingLis.onChange(animChangeIndex++);
					}
				}
				break;
			}

			if (i == info.size() - 1) {
				mCanvas.drawArc(oval, currentBegin, b.getAngle(), false, paint);
			} else {
				mCanvas.drawArc(oval, currentBegin, b.getAngle(), false, paint);
			}
			currentBegin += b.getAngle();

			angle = currentBegin;

			// All segments fit under the head: the end tick and label are drawn and onOver fires.
			// No step is posted, so the animation stops, though any later redraw fires onOver
			// again.
			if (i == info.size() - 1) {
				Point point = getPointByAngle(angle, -1);
				Point point1 = getPointByAngle(angle, oval.width() / 2
						- DensityUtil.dip2px(getContext(), 10));
				mCanvas.drawLine(point1.x, point1.y, point.x, point.y,
						mBitmapPaint);
				drawTime(point, false, endStr, endAm, mCanvas, endAngle);
				if (onAnimRingLis != null) {
					onAnimRingLis.onOver();
				}

			}

		}
	}

	/**
	 * Same walk as createDaySleep, but the next step waits 1000 ms and there is no branch for a
	 * head below beginAngle.
	 */
	private void createDaySleep1() {

		float currentBegin = beginAngle;

		for (int i = 0; i < info.size(); i++) {
			if (i == 0) {
				Point point = getPointByAngle(currentBegin, -1);
				drawTime(point, true, beginStr, beginAm, mCanvas, beginAngle);

				Point point1 = getPointByAngle(currentBegin, oval.width() / 2
						- DensityUtil.dip2px(getContext(), 10));
				if (mBitmapPaint == null) {
					return;
				}
				mCanvas.drawLine(point1.x, point1.y, point.x, point.y,
						mBitmapPaint);
			}
			Bean b = info.get(i);
			setShader(b.level, false);

			if (b.getAngle() + currentBegin > tempAngle) {
				float s = tempAngle - currentBegin;
				angle = tempAngle;
				if (onAnimRingLis != null) {
					onAnimRingLis.onChange(animChangeIndex++);
				}
				mCanvas.drawArc(oval, angle, s, false, paint);
				handler.sendEmptyMessageDelayed(1, 1000);
				break;
			}
			if (i == info.size() - 1) {
				mCanvas.drawArc(oval, currentBegin, b.getAngle(), false, paint);

			} else {
				mCanvas.drawArc(oval, currentBegin, b.getAngle(), false, paint);
			}
			currentBegin += b.getAngle();

			angle = currentBegin;

			if (i == info.size() - 1) {
				Point point = getPointByAngle(angle, -1);
				Point point1 = getPointByAngle(angle, oval.width() / 2
						- DensityUtil.dip2px(getContext(), 10));
				mCanvas.drawLine(point1.x, point1.y, point.x, point.y,
						mBitmapPaint);
				drawTime(point, false, endStr, endAm, mCanvas, endAngle);
				if (onAnimRingLis != null) {
					onAnimRingLis.onOver();
				}

			}

		}
	}

	/**
	 * Stroke paint of width aw; unless is is true, a 4 dp normal blur softens its edges, which the
	 * main ring uses and ApPaint does not.
	 */
	private Paint setPaint(int aw, boolean is) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);// 描边
		paint.setStrokeWidth(aw);
		if (!is) {
			BlurMaskFilter blur = new BlurMaskFilter(
					DensityUtil.dip2px(getContext(), 4), BlurMaskFilter.Blur.NORMAL);
			paint.setMaskFilter(blur);
		}
		return paint;
	}

	/**
	 * The time zone and daylight offset go to the conversion into per-stage records.
	 */
	public void setRingData(Detail detail, int timeZone, int dstTime,
			boolean isSnore, float score) {
		List<SleepInfo> list = SleepInfo.his2SleepInfos(detail, timeZone,
				dstTime);
		setListInfos(list, isSnore, score);
	}

	/**
	 * The first record supplies the start angle and time text, the last one the end, and a single
	 * record supplies both. Null or empty input leaves the current segments as they are.
	 */
	private void setListInfos(List<SleepInfo> list, boolean isSnore, float score) {
		List<Bean> infos = new ArrayList<Bean>();
		String beginStr = "", endStr = "", beginAm = "", endAm = "";
		float beginAngle = 0, endAngle = 0;
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				SleepInfo sleepInfo = list.get(i);
				sleepInfo.dispose(isSnore, score, 0);
				if (i == 0) {
					beginAngle = sleepInfo.getBeginAngle();
					String[] thh = TimeUtill.GetTimeStrByMill(TimeUtill
							.second2Millis(sleepInfo.getStartTime()), score, 0);
					beginStr = thh[0];
					beginAm = thh[1];
				}
				if (i == list.size() - 1) {
					endAngle = sleepInfo.getEndAngle();
					String[] thh = TimeUtill.GetTimeStrByMill(TimeUtill
							.second2Millis(sleepInfo.getEndTime()), score, 0);
					endStr = thh[0];
					endAm = thh[1];
				}

				Bean b = new Bean();
				b.setLevel(sleepInfo.getLevel());
				b.setAngle(sleepInfo.getAngle());
				infos.add(b);
			}
		}
		if (infos != null && infos.size() > 0) {
			setInfos(infos, beginAngle, endAngle, beginStr, endStr, beginAm,
					endAm);
		}
	}

	/**
	 * Use only once the view will draw no more, since onDraw still copies mBitmap.
	 */
	public void releaseResource() {
		mBitmap.recycle();
		mBitmap = null;
	}

	public void setBackAnimListener(OnBackAnimListenr backAnim) {
		this.backAnim = backAnim;
	}

	/**
	 * Folds any angle into [-90, 270), the range drawTime's quadrant checks assume. Java's
	 * remainder keeps the sign: 300 gives -60, -120 gives 240, 630 gives -90.
	 */
	private float disposeAngle(float angle) {
		float s = angle % 360;
		if (s >= 270) {
			s = s - 360;
		} else if (s < -90) {
			s = s + 360;
		}
		return s;
	}

}
