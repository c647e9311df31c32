/*
 * Draws a horizontal bar that fills from the left edge in proportion to progress over max, on a
 * track that spans the padded width. Each setter stores its value and calls invalidate, so the
 * next onDraw picks it up.
 */
package com.bravevel.eqchart_rk_1.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bravevel.eqchart_rk_1.R;

/**
 * Horizontal level bar: the filled part is progress / max of the width.
 */
public class ProgressBarView extends View
{
    private int max = 100;
    private int progress = 0;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProgressBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        trackPaint.setColor(getResources().getColor(R.color.color_level_track));
        levelPaint.setColor(getResources().getColor(R.color.color_level));
    }

    public void setMax(int max)
    {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(left, top, right, bottom, trackPaint);
        // When max is zero or negative, only the empty track is drawn, so the division below never
        // runs with a zero divisor.
        if (max > 0)
        {
            // The ratio is clamped to 0..1, so a progress past max fills the bar and a negative
            // one leaves it empty. For example, progress 30 of max 120 on a 200 px padded span
            // fills 0.25 × 200 = 50 px.
            float level = Math.max(0f, Math.min(1f, (float) progress / max));
            canvas.drawRect(left, top, left + (right - left) * level, bottom, levelPaint);
        }
    }
}
