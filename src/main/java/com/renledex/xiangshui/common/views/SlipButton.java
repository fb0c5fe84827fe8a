/*
 * A two-state switch drawn from one of four bitmaps, picked by its checked and enabled flags, and
 * sized to the off bitmap unless given an exact size. Its own OnTouchListener flips the state on
 * each finger lift and reports changes to one optional listener; setChecked changes the state from
 * code and also reports it. While disabled, touches are swallowed without effect and the dimmed
 * bitmaps are drawn.
 */
package com.renledex.xiangshui.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renledex.xiangshui.R;

public class SlipButton extends View implements View.OnTouchListener{

	/**
	 * The checked state, read by onDraw and changed by touch and setChecked.
	 */
	private boolean NowChoose = false;
	private boolean enable;

	private Bitmap bg_on;
	private Bitmap bg_off;
	private Bitmap bg_on_not_enable;
	private Bitmap bg_off_not_enable;

	/**
	 * Last touch x; only the cancel case uses it, to decide which side the switch ends on.
	 */
	private float NowX;
	private OnCheckChangedListener ChgLsn;
	private Paint paint;
	
	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlipButton);
		NowChoose = ta.getBoolean(R.styleable.SlipButton_checked, false);
		enable = ta.getBoolean(R.styleable.SlipButton_enable, true);
		ta.recycle();
		init();
	}
	
	public SlipButton(Context context) {
		super(context);
		init();
	}

	// 加载开关图片并创建画笔
	private void init(){
		bg_on = BitmapFactory.decodeResource(getResources(), R.drawable.btn_switch_100);
		bg_on_not_enable = BitmapFactory.decodeResource(getResources(), R.drawable.btn_switch_30);
		bg_off = BitmapFactory.decodeResource(getResources(), R.drawable.btn_switch_off_100);
		bg_off_not_enable = BitmapFactory.decodeResource(getResources(), R.drawable.btn_switch_off_30);
		
		setOnTouchListener(this);
		paint = new Paint();
	}

	// size follows the switch bitmap unless an exact size is given
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {// 说明是精确值,当我们将控件的宽设置为XXdp或FILL_PARENT时系统进入测量模式为精确值
            result = specSize;
        } else {
            // Wrap-content and unspecified sizes use the off bitmap, capped by the available size:
            // a 100 px bitmap with 60 px available gives 60.
            result = bg_off.getWidth();
            if (specMode == MeasureSpec.AT_MOST) {//说明是中间值,当我们将控件的宽设置为wrap_content时系统进入测量模式为中间值
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {// 说明是精确值,当我们将控件的高设置为XXdp或FILL_PARENT时系统进入测量模式为精确值
            result = specSize;
        } else {
            result = bg_off.getHeight();
            if (specMode == MeasureSpec.AT_MOST) {//说明是中间值,当我们将控件的高设置为wrap_content时系统进入测量模式为中间值
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The bitmap is drawn unscaled at the top-left, so an exact size larger than the bitmap
		// leaves empty space.
		if(enable){
			if(NowChoose){
				canvas.drawBitmap(bg_on, 0, 0, paint);
			}else {
				canvas.drawBitmap(bg_off, 0, 0, paint);
			}
		}else{
			if(NowChoose){
				canvas.drawBitmap(bg_on_not_enable, 0, 0, paint);
			}else {
				canvas.drawBitmap(bg_off_not_enable, 0, 0, paint);
			}
		}
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		// While disabled, the event is consumed with no state change or redraw.
		if(!enable){
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			super.onTouchEvent(event);
			// A press outside the bitmap returns false before invalidate and leaves the state
			// unchanged.
			if(event.getX()>bg_on.getWidth() || event.getY()>bg_on.getHeight())
				return false;
			else {
				NowX = event.getX();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			NowX = event.getX();
			break;
			
		case MotionEvent.ACTION_UP:
			boolean LastChoose = NowChoose;
			// Every lift flips the state, so LastChoose always differs and the listener fires
			// whenever one is set; the else branch passes the lift to the default handling only
			// when there is no listener.
			NowChoose = !NowChoose;
			if (ChgLsn != null && LastChoose != NowChoose) {
				ChgLsn.onCheckChanged(SlipButton.this, NowChoose);
			}else {
				super.onTouchEvent(event);
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
			boolean LastChoose2 = NowChoose;
			// The width is halved with integer division: for a 100 px bitmap, NowX of 50 or more
			// ends checked and anything below 50 ends unchecked.
			if( NowX >= (bg_on.getWidth()/2) ){
				NowChoose = true;
			}else{
				NowChoose = false;
			}
			if (ChgLsn != null && LastChoose2 != NowChoose) {
				ChgLsn.onCheckChanged(SlipButton.this, NowChoose);
			}
			break;
		}
		
		invalidate();
		return true;
	}

	//set listener
	public void SetOnChangedListener(OnCheckChangedListener OnCheckChangedListener) {
		ChgLsn = OnCheckChangedListener;
	}
	
	//listener
	public interface OnCheckChangedListener {
		public abstract void onCheckChanged(SlipButton SlipButton, boolean checkState);
	}

	public void setChecked(boolean checked) {
		// Only a real change notifies the listener and redraws, so calls from code also trigger
		// onCheckChanged.
		if(NowChoose != checked){
			NowChoose = checked;
			if (ChgLsn != null) {
				ChgLsn.onCheckChanged(SlipButton.this, NowChoose);
			}
			invalidate();
		}
	}

	public boolean isChecked() {
		return NowChoose;
	}

	/**
	 * Clickable follows the flag, and the redraw switches to the dimmed bitmaps when the flag is
	 * false.
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
		setClickable(enable);
		invalidate();
	}

	
}
