/*
 * Draws its text centred in its rectangle and hit-tests points against it. The per-day report
 * fields are package-private: code in this package fills them and other code reads them through
 * the getters.
 */
package com.renledex.xiangshui.common.views.calendar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 日历中的一个单元格: 日期(或星期名)及该日的睡眠报告信息
 */
public class Cell {
	protected Rect mBound;
	protected String mText;
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

	int score;        // 睡眠等级, 0 表示当天没有报告
	boolean isPause;  // 有呼吸暂停或心跳暂停
	int startTime;    // 报告开始时间(秒)
	int timeZone;     // 报告时区
	int oneStart;     // 报告开始时间(秒)

	public Cell(int dayOfMonth, Rect bound, float textSize) {
		this(String.valueOf(dayOfMonth), bound, textSize, false);
	}

	public Cell(String text, Rect bound, float textSize, boolean bold) {
		mText = text;
		mBound = bound;
		mPaint.setTextSize(textSize);
		mPaint.setColor(Color.WHITE);
		mPaint.setFakeBoldText(bold);
	}

	public void draw(Canvas canvas) {
		// x sits half the measured text width left of the centre. For y, ascent is negative, so
		// subtracting half of ascent plus descent moves the baseline down until the glyphs are
		// vertically centred.
		float x = mBound.centerX() - mPaint.measureText(mText) / 2;
		float y = mBound.centerY() - (mPaint.ascent() + mPaint.descent()) / 2;
		canvas.drawText(mText, x, y, mPaint);
	}

	/**
	 * Rect.contains includes the left and top edges but not the right and bottom, so two touching
	 * cells never both claim a point.
	 */
	public boolean hitTest(int x, int y) {
		return mBound.contains(x, y);
	}

	public Rect getBound() {
		return mBound;
	}

	public int getScore() {
		return score;
	}

	public boolean isPause() {
		return isPause;
	}

	public int getStartTime() {
		return startTime;
	}

	public int getTimeZone() {
		return timeZone;
	}

	public int getOneStart() {
		return oneStart;
	}
}
