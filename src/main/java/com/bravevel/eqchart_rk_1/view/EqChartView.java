/*
 * Maps frequency to x on a log scale and gain to y linearly, both inside the padding; the inverse
 * methods turn touch positions back into values. Repaints are driven by a 40 ms self-reposting
 * check, posted only while the view is attached, that turns the needsRedraw flag into
 * invalidate(). onDraw paints the grid, then the curves clipped to the plot (filters, unselected
 * bands, selected band, total) and finally the unclipped handles. Every curve is indexed against
 * sampleFreqs, so none may be longer than that array.
 */
package com.bravevel.eqchart_rk_1.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.bravevel.eqchart_rk_1.delay.EqChartFragment;

/**
 * EQ chart: log frequency across (20 Hz to 20 kHz), gain up (-24 to +24 dB). Draws the curves and
 * markers its owner puts into the public fields; the owner sets needsRedraw (or calls redraw())
 * after changing them and the view repaints on its next check.
 */
public class EqChartView extends View
{
    public static final double MIN_DB = -24.0;
    public static final double MAX_DB = 24.0;
    /**
     * Polling period, so a set flag waits at most about 40 ms before the view is invalidated.
     */
    private static final long CHECK_MS = 40;

    /**
     * volatile so a write from another thread is seen by the check running on the UI thread.
     */
    public volatile boolean needsRedraw = true;
    /** 1 = full PEQ, 0 = gain only (a band's point moves up and down only). */
    public int eqMode = 1;

    /** Frequencies the curves are sampled at, ascending, and the axis ends. */
    public double[] sampleFreqs;
    public double minFreq = 20.0;
    public double maxFreq = 20000.0;
    /** The bands: response in dB at sampleFreqs, marker at (frequency, gain), selected flag. */
    public EqChartFragment.BandMarker[] markers;
    /** Low-pass [0] and high-pass [1] response in dB and cutoff in Hz; selectedFilter -1 = none. */
    public double[][] filterCurves = new double[2][];
    public double[] filterCutoffs = new double[2];
    public int selectedFilter = -1;
    public double[] totalCurve;

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;

    /**
     * Clearing the flag before invalidate() means a change made during drawing sets it again and
     * causes one more pass.
     */
    private final Runnable check = new Runnable()
    {
        public void run()
        {
            if (needsRedraw)
            {
                needsRedraw = false;
                invalidate();
            }
            postDelayed(this, CHECK_MS);
        }
    };

    public EqChartView(Context context)
    {
        this(context, null);
    }

    public EqChartView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        gridPaint.setColor(0xFF3A4350);
        gridPaint.setStrokeWidth(density);
        textPaint.setColor(0xFFA8B4C0);
        textPaint.setTextSize(10 * density);
        curvePaint.setStyle(Paint.Style.STROKE);
        setBackgroundColor(0xFF1C2128);
    }

    public void setEQMode(int mode)
    {
        eqMode = mode;
        needsRedraw = true;
    }

    /**
     * Invalidates at once and clears the flag so the next check does not repaint a second time;
     * invalidate() belongs on the UI thread.
     */
    public void redraw()
    {
        needsRedraw = false;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Polling starts on attach and stops on detach, so a detached view never repaints from the
        // flag.
        post(check);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        removeCallbacks(check);
        super.onDetachedFromWindow();
    }

    public float frequencyToX(double hz)
    {
        // With no padding and a width of 1000, 200 Hz gives t = log(10)/log(1000) = 1/3, so x ≈
        // 333. Frequencies below minFreq land left of the plot.
        double t = Math.log(hz / minFreq) / Math.log(maxFreq / minFreq);
        return (float) (getPaddingLeft() + t * (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    public double xToFrequency(float x)
    {
        double t = (x - getPaddingLeft()) / (double) (getWidth() - getPaddingLeft() - getPaddingRight());
        return minFreq * Math.pow(maxFreq / minFreq, t);
    }

    public float decibelToY(double dB)
    {
        // With no padding and a height of 480, +12 dB gives t = 12/48 = 0.25, so y = 120, while 0
        // dB sits at 240.
        double t = (MAX_DB - dB) / (MAX_DB - MIN_DB);
        return (float) (getPaddingTop() + t * (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    public double yToDecibel(float y)
    {
        double t = (y - getPaddingTop()) / (double) (getHeight() - getPaddingTop() - getPaddingBottom());
        return MAX_DB - t * (MAX_DB - MIN_DB);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (getWidth() == 0 || getHeight() == 0) return;
        float top = getPaddingTop(), bottom = getHeight() - getPaddingBottom();
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();

        int[] ticks = { 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000 };
        for (int f : ticks)
        {
            float x = frequencyToX(f);
            canvas.drawLine(x, top, x, bottom, gridPaint);
            // Integer division labels 2000 as "2k" and 20000 as "20k".
            canvas.drawText(f >= 1000 ? (f / 1000) + "k" : String.valueOf(f), x + 2 * density, bottom - 2 * density, textPaint);
        }
        // Lines every 10 dB from -20 to +20, so the ±24 dB edges get no label.
        for (int dB = -20; dB <= 20; dB += 10)
        {
            float y = decibelToY(dB);
            canvas.drawLine(left, y, right, y, gridPaint);
            canvas.drawText((dB > 0 ? "+" : "") + dB + "dB", left + 2 * density, y - 2 * density, textPaint);
        }
        // Without sample frequencies only the grid is drawn, and the filter handles and band
        // markers are skipped as well.
        if (sampleFreqs == null) return;

        int selectedBand = -1;
        if (markers != null)
        {
            for (int i = 0; i < markers.length; i++)
            {
                // If several markers are flagged, the last one wins.
                if (markers[i].selected) selectedBand = i;
            }
        }
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int side = 0; side < 2; side++)
        {
            // A selected band dims both filters even while selectedFilter names one.
            boolean selected = selectedFilter == side && selectedBand < 0;
            drawCurve(canvas, filterCurves[side], selected ? 0xFF64B5F6 : 0x8864B5F6, 1.5f);
        }
        if (markers != null)
        {
            for (int i = 0; i < markers.length; i++)
            {
                if (i != selectedBand) drawCurve(canvas, markers[i].curve, 0x6680CBC4, 1f);
            }
            if (selectedBand >= 0) drawCurve(canvas, markers[selectedBand].curve, 0xFFFFC107, 1.5f);
        }
        drawCurve(canvas, totalCurve, Color.WHITE, 2.5f);
        canvas.restore();

        // Filter cutoff handles sit on the 0 dB line, band markers on their gain.
        for (int side = 0; side < 2; side++)
        {
            boolean selected = selectedFilter == side && selectedBand < 0;
            markerPaint.setColor(selected ? 0xFF64B5F6 : 0x8864B5F6);
            // A cutoff outside minFreq..maxFreq is pinned to the plot edge instead of vanishing.
            float x = Math.max(left, Math.min(right, frequencyToX(filterCutoffs[side])));
            float y = decibelToY(0);
            float r = (selected ? 7 : 5) * density;
            canvas.drawRect(x - r, y - r, x + r, y + r, markerPaint);
        }
        if (markers != null)
        {
            for (int i = 0; i < markers.length; i++)
            {
                boolean selected = i == selectedBand;
                markerPaint.setColor(selected ? 0xFFFFC107 : 0xFF80CBC4);
                canvas.drawCircle(frequencyToX(markers[i].frequency), decibelToY(markers[i].gain), (selected ? 8 : 5) * density, markerPaint);
            }
        }
    }

    private void drawCurve(Canvas canvas, double[] curve, int color, float width)
    {
        // A null curve is skipped; a curve longer than sampleFreqs throws on sampleFreqs[i].
        if (curve == null) return;
        path.reset();
        for (int i = 0; i < curve.length; i++)
        {
            float x = frequencyToX(sampleFreqs[i]);
            // Values are clamped to one dB beyond the axis, so a deep cut such as -60 dB is drawn
            // just past the clip edge rather than at far-off coordinates.
            float y = decibelToY(Math.max(MIN_DB - 1, Math.min(MAX_DB + 1, curve[i])));
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        curvePaint.setColor(color);
        curvePaint.setStrokeWidth(width * density);
        canvas.drawPath(path, curvePaint);
    }
}
