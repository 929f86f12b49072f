/*
 * Extends the app-compat seek bar with a centred number drawn over the track. The text color and
 * size come from the SeekBarWithValue styled attributes, which only the two- and four-argument
 * constructors read before init copies them into the paint; the other constructors leave both at
 * 0. onDraw runs the normal seek bar drawing first, then places the number in proportion to
 * progress over max.
 */
package com.bravomex.o3control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * SeekBar that can draw its current progress as text above the track. The text stays hidden until
 * SeekBarValueTextVisibility(true) is called.
 */
public class SeekBarWithValue extends AppCompatSeekBar {
    private Paint seekBarHintPaint;
    private boolean bTextVisible;
    private int hintTextColor;
    private float hintTextSize;

    public SeekBarWithValue(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SeekBarWithValue,
                0, 0);

        try {
            // A missing attribute gives 0.
            hintTextColor = a.getColor(R.styleable.SeekBarWithValue_seekBarValueTextColor, 0);
            hintTextSize = a.getDimension(R.styleable.SeekBarWithValue_seekBarValueTextSize, 0);
        } finally {
            a.recycle();
        }
        init();
    }

    public SeekBarWithValue(Context context) {
        super(context);
        init();
    }

    public SeekBarWithValue(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // No attributes are read here, so the text has size 0 and a transparent color until
        // ChangeSeekBarValueColor is called; no method here changes the size.
        init();
    }

    public SeekBarWithValue(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle);
        // The attribute lookup passes 0 for the default style attribute and resource, so defStyle
        // and defStyleRes supply neither the text color nor the size.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SeekBarWithValue,
                0, 0);

        try {
            hintTextColor = a.getColor(R.styleable.SeekBarWithValue_seekBarValueTextColor, 0);
            hintTextSize = a.getDimension(R.styleable.SeekBarWithValue_seekBarValueTextSize, 0);
        } finally {
            a.recycle();
        }
        init();
    }

    public void ChangeSeekBarValueColor(int color)
    {
        // Changes the paint in place; the new color shows at the next redraw.
        seekBarHintPaint.setColor(color);
    }

    public void SeekBarValueTextVisibility(boolean state)
    {
        bTextVisible = state;
    }

    private void init() {
        // Must run after the attributes are read, because it copies hintTextColor and hintTextSize
        // into the paint.
        seekBarHintPaint = new TextPaint();
        seekBarHintPaint.setColor(hintTextColor);
        seekBarHintPaint.setTextAlign(Paint.Align.CENTER);
        seekBarHintPaint.setTextSize(hintTextSize);
        bTextVisible = false;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The baseline sits 30 px above the vertical middle.
        int textHeightY = (getHeight() / 2) - 30;

        getProgress();
        // 85 px is kept free on each side. Example: a width of 570 gives 400, so progress 25 of
        // max 100 yields 100, and the text is centred at x 185.
        final float textWidth = getWidth() - (2 * 85);
        final double textPosX = ( (double) getProgress()/getMax()) * textWidth;

        if(bTextVisible) {
            canvas.drawText(String.valueOf(getProgress()), (int) (textPosX + 85), textHeightY, seekBarHintPaint);
        }
    }

}
