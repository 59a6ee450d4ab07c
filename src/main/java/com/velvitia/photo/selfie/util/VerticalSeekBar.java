/*
 * A SeekBar drawn and operated vertically, with its maximum at the top. Measurement and size
 * callbacks swap width and height so the horizontal base class lays out along the long vertical
 * side, and onDraw rotates the canvas to match. Touches are turned into progress by hand and
 * reported to the listener as user changes.
 */
package com.velvitia.photo.selfie.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Kept to report touches as the user's, which setProgress does not. */
	private OnSeekBarChangeListener listener = null;

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Passing height as width makes the base class place its track and thumb along the
		// vertical length.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The base class measured with swapped specs, so the result is swapped back into this
		// view's real orientation.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		// Rotating by -90 degrees turns the horizontal track upright. The translate shifts the
		// rotated drawing back into the visible area.
		c.rotate(-90);
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			// Progress is measured from the bottom. With max 100 and height 200, a touch at y 50
			// gives 100 - 25 = 75. Touches above or below the view give out-of-range values, which
			// setProgress clamps.
			int newProgress = getMax() - (int) (getMax() * event.getY() / getHeight());
			if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
				listener.onStartTrackingTouch(this);
			}
			setProgress(newProgress);
			if (listener != null) {
				listener.onProgressChanged(this, getProgress(), true);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					listener.onStopTrackingTouch(this);
				}
			}
			
			// it doesn't need to refresh all, but just refresh thumb icon
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			break;

		default:
			break;
		}
		// Returns true for every action while enabled, so this view keeps receiving the rest of
		// the gesture.
		return true;
	}

	/**
	 * Repositions the thumb after progress was changed in code, since only the touch path does
	 * this otherwise.
	 */
	public void refresh() {
		if (isEnabled()) {
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
	}
}
