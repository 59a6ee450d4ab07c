/*
 * Fits the text to the view's inner box by trying sizes from the starting size downward, 1 px at a
 * time, until a StaticLayout at the inner width is no taller than the inner height or the size
 * reaches 8 px. The fit reruns on every text or size change.
 */
package com.velvitia.base.textview;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits the view's height.
 */
public class AutoResizeTextView extends TextView {
    private static final float MIN_TEXT_SIZE_PX = 8;
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The size from the style or XML is the ceiling; each fit starts from it again, so text
        // can grow back after shrinking.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    private void fitText() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // maxTextSize is still 0 while the superclass constructor sets the text, so fitting waits
        // until the field is set and the view has a size.
        if (width <= 0 || height <= 0 || maxTextSize == 0) {
            return;
        }
        float size = maxTextSize;
        getPaint().setTextSize(size);
        while (size > MIN_TEXT_SIZE_PX && new StaticLayout(getText(), getPaint(), width,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true).getHeight() > height) {
            size -= 1;
            getPaint().setTextSize(size);
        }
        // Only the paint has changed so far; this applies the size to the view, in pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
