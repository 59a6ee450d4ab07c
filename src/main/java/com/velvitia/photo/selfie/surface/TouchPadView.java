/*
 * Draws a black pad with a white stroked border and a small cross at its centre, and turns
 * single-finger drags into offset reports to a registered ViewCallback. A press records the start
 * point and enters the drag state; each move reports the offset from that start point, and lifting
 * the finger calls onDismiss. Once a second finger goes down, the drag is dropped, so neither
 * moves nor the final lift reach the callback until the next fresh press.
 */
package com.velvitia.photo.selfie.surface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.velvitia.photo.selfie.callbacks.ViewCallback;

public class TouchPadView extends View {

	/**
	 * 基本のPaint
	 */
	Paint paint = null;

	/**
	 * ドラッグ通知ヘルパ
	 */
	ViewCallback dragCallback = null;

	/**
	 * Set only on ACTION_DOWN, so every reported move is the total offset from the press, not the
	 * step since the previous move.
	 */
	PointF lastPoint = new PointF();

	static final int STATE_IDLE = 0;
	static final int STATE_DRAG = 1;
	static final int STATE_MULTI = 2;
	int touchState = STATE_IDLE;

	public TouchPadView(Context context) {
		super(context);
	}

	public TouchPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchPadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * ドラッグ通知ヘルパの登録
	 *
	 * @param helper
	 */
	public void setCallbackOnDrag(final ViewCallback helper){
		dragCallback = helper;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// The Paint is built lazily on the first draw; it is then used as the lock below.
		if (paint == null) {
			initPaint();
		}

		synchronized (paint) {
			canvas.drawColor(Color.BLACK);

			//外枠
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

			//中心の十字線
			Path axisPath = new Path();
			// Each arm reaches 3% of the width either side of centre: for a width of 1000 the
			// horizontal stroke runs from x=470 to x=530. The vertical arm uses 5% of the height.
			axisPath.moveTo(getWidth() / 2 - getWidth() * 0.03f, getHeight()/2);
			axisPath.lineTo(getWidth() / 2 + getWidth() * 0.03f, getHeight()/2);

			axisPath.moveTo(getWidth()/2, getHeight()/2 - getHeight() * 0.05f);
			axisPath.lineTo(getWidth()/2, getHeight()/2 + getHeight() * 0.05f);
			canvas.drawPath(axisPath, paint);
		}
	}
	private void initPaint() {
		paint = new Paint();
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3.0f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index so that secondary-finger events match
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastPoint.set(event.getX(), event.getY());
			touchState = STATE_DRAG;
			break;
		case MotionEvent.ACTION_MOVE:{
			if(touchState==STATE_DRAG && dragCallback!=null){
				// Example: a press at (100,100) and a move to (130,90) report (30,-10).
				dragCallback.onPointMoved(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			if(touchState==STATE_DRAG && dragCallback!=null){
				// onDismiss fires only if no second finger interrupted the drag.
				dragCallback.onDismiss();
			}
			touchState = STATE_IDLE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one of several fingers does not bring back the drag state, so the finger
			// that is left stays silent.
			touchState = STATE_IDLE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:{
			touchState = STATE_MULTI;
			break;
		}
		}
		return super.onTouchEvent(event);
	}

}
