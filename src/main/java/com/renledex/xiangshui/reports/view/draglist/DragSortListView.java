/*
 * ListView that lets a row be dragged by its handle child. A down inside the handle's bounds, seen
 * in onInterceptTouchEvent or onTouchEvent, starts a drag: the row is snapshotted into a bitmap
 * and hidden, and the bitmap is drawn over the list following the finger. Moves update the bitmap
 * offset and the target position, and dispatchDraw paints a line at the drop point. On up, the row
 * is removed if it was dragged sideways past half the width; otherwise a changed position is
 * reported as a move. Cancel only restores the row.
 */
package com.renledex.xiangshui.reports.view.draglist;

import com.renledex.xiangshui.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

/**
 * 可拖动排序的列表：按住列表项里的拖动把手（id 为 drag_handle 的子 View）上下拖动，
 * 松开时把原位置和新位置交给 DropListener；横向拖出半个列表宽度再松开则交给 RemoveListener 移除
 */
public class DragSortListView extends ListView {

	/** 拖动结束：from 位置的项移到 to 位置 */
	public interface DropListener {
		void drop(int from, int to);
	}

	/** 拖出列表：移除 which 位置的项 */
	public interface RemoveListener {
		void remove(int which);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int dragHandleId;
	private DropListener dropListener;
	private RemoveListener removeListener;
	private boolean dragEnabled = true;

	/**
	 * Both are INVALID_POSITION when idle; a valid dragFrom is the flag that a drag is in
	 * progress.
	 */
	private int dragFrom = INVALID_POSITION;
	private int dragTo = INVALID_POSITION;
	private Bitmap floatBitmap;
	private View draggedChild;
	private float downX;
	/**
	 * touchOffsetY keeps the grab point within the row, so the bitmap does not jump to put its top
	 * under the finger.
	 */
	private float touchOffsetY;
	private float floatLeft;
	private float floatTop;

	public DragSortListView(Context context) {
		this(context, null);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		dragHandleId = R.id.drag_handle;
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	public void setRemoveListener(RemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	public void setDragEnabled(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting the down lets a drag start even when a child row would otherwise take the
		// touch.
		if (dragEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While idle, a down on a handle starts a drag here too; any other event gets normal
		// ListView handling.
		if (dragFrom == INVALID_POSITION) {
			if (dragEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
				return true;
			}
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				floatLeft = ev.getX() - downX;
				floatTop = ev.getY() - touchOffsetY;
				dragTo = positionAt(ev.getY());
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				finishDrag(true);
				break;
			case MotionEvent.ACTION_CANCEL:
				finishDrag(false);
				break;
		}
		// Every event during a drag is consumed, so the list does not scroll while a row is
		// dragged.
		return true;
	}

	/** 按在某项的拖动把手上时开始拖动 */
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION || dragHandleId == 0) {
			return false;
		}
		// getChildAt takes an index among the visible children, hence the subtraction of the first
		// visible position.
		View child = getChildAt(position - getFirstVisiblePosition());
		View handle = child == null ? null : child.findViewById(dragHandleId);
		if (handle == null || handle.getVisibility() != VISIBLE || child.getWidth() <= 0 || child.getHeight() <= 0) {
			return false;
		}
		Rect handleRect = new Rect();
		handle.getDrawingRect(handleRect);
		// The handle's rect is moved into this list's coordinates so it can be compared with the
		// touch point.
		offsetDescendantRectToMyCoords(handle, handleRect);
		if (!handleRect.contains(x, y)) {
			return false;
		}
		floatBitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
		// The snapshot is taken before the row is hidden, so it shows the row as currently drawn.
		child.draw(new Canvas(floatBitmap));
		draggedChild = child;
		child.setVisibility(INVISIBLE);
		dragFrom = position;
		dragTo = position;
		downX = x;
		// E.g. a touch at y 250 on a row whose top is 200 gives offset 50, and a later move to y
		// 400 puts the bitmap top at 350.
		touchOffsetY = y - child.getTop();
		floatLeft = 0;
		floatTop = child.getTop();
		ViewParent parent = getParent();
		if (parent != null) {
			// Keeps scrolling parents from taking over the gesture while dragging.
			parent.requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
		return true;
	}

	/** 纵坐标 y 处的列表位置，超出时取首尾可见项 */
	private int positionAt(float y) {
		// Hit-tests at the horizontal middle so a sideways drag still finds the row at the
		// finger's y.
		int position = pointToPosition(getWidth() / 2, (int) y);
		if (position == INVALID_POSITION) {
			View first = getChildAt(0);
			// A point above the first child maps to the first visible position; any other miss
			// maps to the last visible one.
			position = first != null && y < first.getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		return Math.max(0, Math.min(getCount() - 1, position));
	}

	private void finishDrag(boolean commit) {
		int from = dragFrom;
		int to = dragTo;
		// Removal is decided from the last horizontal offset before the state is reset; e.g. on a
		// list 1080 wide, more than 540 pixels either way.
		boolean remove = Math.abs(floatLeft) > getWidth() / 2f;
		dragFrom = INVALID_POSITION;
		dragTo = INVALID_POSITION;
		if (draggedChild != null) {
			// The row is shown again and the bitmap recycled on both up and cancel, before any
			// listener runs.
			draggedChild.setVisibility(VISIBLE);
			draggedChild = null;
		}
		if (floatBitmap != null) {
			floatBitmap.recycle();
			floatBitmap = null;
		}
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(false);
		}
		invalidate();
		if (!commit) {
			return;
		}
		if (remove) {
			if (removeListener != null) {
				removeListener.remove(from);
			}
		} else if (from != to && dropListener != null) {
			dropListener.drop(from, to);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragFrom == INVALID_POSITION || floatBitmap == null) {
			return;
		}
		// 放下的位置
		View target = getChildAt(dragTo - getFirstVisiblePosition());
		if (dragTo != dragFrom && target != null) {
			float y = dragTo > dragFrom ? target.getBottom() : target.getTop();
			paint.setAlpha(255);
			paint.setColor(0x80FFFFFF);
			paint.setStrokeWidth(Math.max(2, getResources().getDisplayMetrics().density * 2));
			canvas.drawLine(0, y, getWidth(), y, paint);
		}
		// 跟随手指的项，横向拖得越远越透明
		float out = Math.min(1f, Math.abs(floatLeft) / Math.max(1, getWidth()));
		paint.setColor(0xFFFFFFFF);
		paint.setAlpha((int) (255 * (1 - out * 0.7f)));
		canvas.drawBitmap(floatBitmap, floatLeft, floatTop, paint);
	}
}
