/*
 * One set of arrays is shared with EqChartView by reference: log-spaced sample frequencies, the
 * two filter curves and cutoffs, the sum, and the markers with their per-band curves. Later
 * in-place updates therefore only need needsRedraw set. Band and filter data come from btService
 * through updateBand and updateFilterCurves, and both end by rebuilding the sum. A touch is
 * claimed only if it starts near the selected point or handle; each move snaps to table values,
 * reports changed slots through listener and re-reads the slots, so the chart shows what the
 * service holds after the report.
 */
package com.bravevel.eqchart_rk_1.delay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.service.BTService;
import com.bravevel.eqchart_rk_1.table.BandIdTable;
import com.bravevel.eqchart_rk_1.value.ValueCodec;
import com.bravevel.eqchart_rk_1.view.EqChartView;

/**
 * The EQ page's chart: the curve of each of the 15 bands of one channel, its low- and high-pass
 * filters and their sum, read from the service's slots. Dragging the selected band's point sets
 * its gain (and, in PEQ mode, its frequency); dragging the selected filter's handle sets its
 * cutoff. Drags are reported through listener as slot values.
 */
public final class EqChartFragment extends android.support.v4.app.Fragment {

    /**
     * Defaults until updateBand runs: type 7 is drawn as a peak, since bandCurve treats only 5 and
     * 6 as shelves. curve stays null until computed, and updateTotalCurve skips a null curve.
     */
    public static final class BandMarker {
        public boolean selected;
        public int type = 7;
        public double frequency = 1000.0;
        public double gain;
        public double q = 5.7;
        public double[] curve;
    }

    /**
     * Every curve array has this length, and index k in any of them means the frequency
     * sampleFreqs[k].
     */
    private static final int SAMPLES = 200;

    public BTService btService;
    public EqBandListener listener;
    public int channel;
    public int selectedBand;
    public BandMarker[] bandMarkers = new BandMarker[15];
    public EqChartView chartView;

    private final double[] sampleFreqs = new double[SAMPLES];
    /**
     * Row 0 holds the low-pass curve and row 1 the high-pass curve, both in dB.
     */
    private final double[][] filterCurves = new double[2][SAMPLES];
    private final double[] filterCutoffs = new double[2];
    private final double[] totalCurve = new double[SAMPLES];
    private int dragging = 0; // 0 none, 1 band point, 2 filter handle

    public EqChartFragment() {
        double lo = ValueCodec.frequencies[0], hi = ValueCodec.frequencies[ValueCodec.frequencies.length - 1];
        for (int i = 0; i < SAMPLES; i++) {
            // Sample i is lo * (hi/lo)^(i/199): sample 0 is lo, sample 199 is hi, and neighbours
            // share one ratio, so the samples lie evenly on a log frequency axis.
            sampleFreqs[i] = lo * Math.pow(hi / lo, i / (SAMPLES - 1.0));
        }
        for (int i = 0; i < bandMarkers.length; i++) {
            bandMarkers[i] = new BandMarker();
        }
        // Each cutoff starts at its far end, low-pass at the top and high-pass at the bottom,
        // until updateFilterCurves reads the real slots.
        filterCutoffs[0] = hi;
        filterCutoffs[1] = lo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_eqchart, container, false);
        chartView = (EqChartView) root.findViewById(R.id.eq_chart_view);
        // The chart receives these arrays themselves; they are final and only ever filled in
        // place, so the chart keeps seeing current data.
        chartView.minFreq = sampleFreqs[0];
        chartView.maxFreq = sampleFreqs[SAMPLES - 1];
        chartView.sampleFreqs = sampleFreqs;
        chartView.filterCurves = filterCurves;
        chartView.filterCutoffs = filterCutoffs;
        chartView.totalCurve = totalCurve;
        chartView.markers = bandMarkers;
        chartView.setOnTouchListener(touchListener);
        // Curves are first computed from the markers' default values; updateBand replaces them
        // with slot data.
        for (int i = 0; i < bandMarkers.length; i++) {
            bandMarkers[i].curve = bandCurve(bandMarkers[i]);
        }
        updateTotalCurve();
        updateBandMarkers();
        return root;
    }

    /** Lays the chart out again, e.g. after the screen turned. */
    public void setupChart() {
        chartView.requestLayout();
        chartView.needsRedraw = true;
    }

    /** Re-reads band i of the channel from the slots and recomputes its curve. */
    public void updateBand(int i) {
        BandMarker m = bandMarkers[i];
        // Each band field has a base address per channel and bands sit 4 addresses apart, so band
        // 2's gain lives at gain[channel] + 8.
        m.type = btService.getSlotValue(BandIdTable.type[channel] + i * 4);
        m.frequency = ValueCodec.slotToFrequency(btService.getSlotValue(BandIdTable.frequency[channel] + i * 4));
        m.gain = ValueCodec.slotToDecibel(btService.getSlotValue(BandIdTable.gain[channel] + i * 4));
        // The raw Q slot is scaled by qScale and truncated to int before slotToQ decodes it.
        m.q = ValueCodec.slotToQ((int) (ValueCodec.qScale * btService.getSlotValue(BandIdTable.q[channel] + i * 4)));
        m.curve = bandCurve(m);
        updateBandMarkers();
    }

    /** Shows the markers' current places and selection. */
    public void updateBandMarkers() {
        if (chartView != null) chartView.needsRedraw = true;
    }

    /** Re-reads the selected band and redraws the sum. */
    public void updateEqCurve() {
        updateBand(selectedBand);
        updateTotalCurve();
    }

    /** Re-reads both filters' cutoff, type and slope and redraws the sum. */
    public void updateFilterCurves() {
        for (int side = 0; side < 2; side++) {
            int[] codes = side == 0 ? ValueCodec.lowFilterCodes : ValueCodec.highFilterCodes;
            int mode = btService.getSlotValue(side == 0 ? BandIdTable.lowFilterMode[channel] : BandIdTable.highFilterMode[channel]);
            int index = 0;
            // The mode code is looked up by position in the side's code table; if several entries
            // match, the last one wins, and no match leaves index 0.
            for (int i = 0; i < codes.length; i++) {
                if (codes[i] == mode) index = i;
            }
            // Entries come in blocks of nine orders per type: index 10 gives type 1 and order 2.
            int type = index / 9;
            int order = index % 9 + 1;
            double fc = ValueCodec.slotToFrequency(btService.getSlotValue(side == 0 ? BandIdTable.lowFilterFreq[channel] : BandIdTable.highFilterFreq[channel]));
            filterCutoffs[side] = fc;
            boolean off = FilterView.isOff(side, fc);
            for (int k = 0; k < SAMPLES; k++) {
                // The high-pass reuses the low-pass prototype by mirroring the ratio as fc / f.
                double x = side == 0 ? sampleFreqs[k] / fc : fc / sampleFreqs[k];
                // An off filter contributes a flat 0 dB to the sum.
                filterCurves[side][k] = off ? 0.0 : 20.0 * Math.log10(filterMagnitude(type, order, x));
            }
        }
        updateTotalCurve();
    }

    public void updateTotalCurve() {
        for (int k = 0; k < SAMPLES; k++) {
            // Adding dB values multiplies the magnitudes, which is how cascaded stages combine.
            double sum = filterCurves[0][k] + filterCurves[1][k];
            for (BandMarker m : bandMarkers) {
                if (m.curve != null) sum += m.curve[k];
            }
            totalCurve[k] = sum;
        }
        if (chartView != null) chartView.needsRedraw = true;
    }

    /** Marks filter side (0 low-pass, 1 high-pass) as the one a drag moves. */
    public void selectFilter(int side) {
        chartView.selectedFilter = side;
        updateBandMarkers();
    }

    public void clearSelection() {
        for (BandMarker m : bandMarkers) {
            m.selected = false;
        }
        // -1 means no filter; with no marker selected either, ACTION_DOWN claims nothing.
        chartView.selectedFilter = -1;
        updateBandMarkers();
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // band is the last marker flagged selected, or -1 if none is.
            int band = -1;
            for (int i = 0; i < bandMarkers.length; i++) {
                if (bandMarkers[i].selected) band = i;
            }
            // 32 dp converted to pixels, so the hit radius has the same physical size on any
            // screen density.
            float reach = 32 * v.getResources().getDisplayMetrics().density;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = 0;
                    // A selected band takes precedence: the filter handle is tested only while no
                    // marker is selected and a filter is selected.
                    if (band >= 0) {
                        BandMarker m = bandMarkers[band];
                        if (Math.hypot(event.getX() - chartView.frequencyToX(m.frequency),
                                event.getY() - chartView.decibelToY(m.gain)) < reach) dragging = 1;
                    } else if (chartView.selectedFilter >= 0) {
                        // The handle sits on the 0 dB line, clamped into the view's width so a
                        // cutoff beyond the drawn range can still be grabbed at the edge.
                        float x = Math.max(0, Math.min(v.getWidth(), chartView.frequencyToX(filterCutoffs[chartView.selectedFilter])));
                        if (Math.hypot(event.getX() - x, event.getY() - chartView.decibelToY(0)) < reach) dragging = 2;
                    }
                    // Returning false leaves the gesture unclaimed, so no move events follow; true
                    // makes this view receive the rest of it.
                    return dragging != 0;
                case MotionEvent.ACTION_MOVE:
                    if (dragging == 1 && band >= 0) dragBand(band, event.getX(), event.getY());
                    else if (dragging == 2 && chartView.selectedFilter >= 0) dragFilter(event.getX());
                    return dragging != 0;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Up or cancel ends any drag and reports whether one was in progress.
                    boolean was = dragging != 0;
                    dragging = 0;
                    return was;
            }
            return false;
        }
    };

    private void dragBand(int band, float x, float y) {
        // The gain is rounded to 0.1 dB, then clamped: a y that reads 3.46 dB gives 3.5, and one
        // that reads 27 dB gives 20.
        double dB = Math.round(chartView.yToDecibel(y) * 10.0) / 10.0;
        dB = Math.max(-20.0, Math.min(20.0, dB));
        int gainSlot = ValueCodec.gainToSlot(dB);
        // Only a slot that differs from the service's value is reported, so moves within one step
        // send nothing.
        if (gainSlot != btService.getSlotValue(BandIdTable.gain[channel] + band * 4)) {
            listener.onGainChanged(gainSlot);
        }
        // Gain-only mode keeps the band's frequency.
        if (chartView.eqMode != 0) {
            // x is snapped to a table index that excludes the first and last entries, and that
            // entry of frequencies is encoded.
            int index = nearestIndex(chartView.xToFrequency(x), 1, ValueCodec.frequencies.length - 2);
            int freqSlot = ValueCodec.encodeFrequency(ValueCodec.frequencies[index]);
            if (freqSlot != btService.getSlotValue(BandIdTable.frequency[channel] + band * 4)) {
                listener.onFrequencyChanged(freqSlot);
            }
        }
        // The band is re-read from the service after reporting, so the marker shows the stored
        // value.
        updateBand(band);
        updateTotalCurve();
    }

    private void dragFilter(float x) {
        // The same ranges as the +/- sweep: low-pass 1..last (last = OFF), high-pass 0..last-1.
        int last = ValueCodec.filterFrequencies.length - 1;
        int index = chartView.selectedFilter == 0
                ? nearestIndex(chartView.xToFrequency(x), 1, last)
                : nearestIndex(chartView.xToFrequency(x), 0, last - 1);
        int slot = ValueCodec.encodeFrequency(ValueCodec.filterFrequencies[index]);
        int address = chartView.selectedFilter == 0 ? BandIdTable.lowFilterFreq[channel] : BandIdTable.highFilterFreq[channel];
        // As with the band, only a changed cutoff is reported; both filters are then re-read.
        if (slot != btService.getSlotValue(address)) {
            listener.onFilterFreqChanged(slot);
        }
        updateFilterCurves();
    }

    private static int nearestIndex(double hz, int from, int to) {
        double[] f = ValueCodec.filterFrequencies;
        int best = from;
        for (int i = from; i <= to; i++) {
            // Distance is measured on a log axis: with neighbours 100 and 200, 150 Hz picks 200,
            // since ln(4/3)=0.29 is less than ln(1.5)=0.41. The strict < keeps the lower index on
            // a tie.
            if (Math.abs(Math.log(f[i] / hz)) < Math.abs(Math.log(f[best] / hz))) best = i;
        }
        return best;
    }

    /**
     * Band response in dB (analog peaking / shelving prototypes): type 5 high shelf, 6 low shelf,
     * anything else peak.
     */
    private double[] bandCurve(BandMarker m) {
        double[] curve = new double[SAMPLES];
        // a = 10^(gain/40), so a^4 is the gain's power ratio. At w = 1 the peak branch gives
        // (a/q)^2 / (1/(aq))^2 = a^4, so the curve reaches exactly the band's gain at its
        // frequency.
        double a = Math.pow(10.0, m.gain / 40.0);
        // A Q of zero or below is replaced by 0.1 to keep the divisions by q finite.
        double q = m.q > 0 ? m.q : 0.1;
        for (int k = 0; k < SAMPLES; k++) {
            double w = sampleFreqs[k] / m.frequency;
            double w2 = w * w;
            double nr, ni, dr, di;
            // For type 5 the ratio is 1 (0 dB) at w = 0 and tends to a^4 as w grows, so the gain
            // applies above the frequency; type 6 is the reverse.
            if (m.type == 5) {
                nr = a * (1 - a * w2); ni = a * Math.sqrt(a) / q * w;
                dr = a - w2; di = Math.sqrt(a) / q * w;
            } else if (m.type == 6) {
                nr = a * (a - w2); ni = a * Math.sqrt(a) / q * w;
                dr = 1 - a * w2; di = Math.sqrt(a) / q * w;
            } else {
                nr = 1 - w2; ni = a / q * w;
                dr = 1 - w2; di = w / (a * q);
            }
            // 10 * log10 of the squared-magnitude ratio equals 20 * log10 of the magnitude ratio.
            curve[k] = 10.0 * Math.log10((nr * nr + ni * ni) / (dr * dr + di * di));
        }
        return curve;
    }

    /**
     * Low-pass magnitude at x = f / fc (a high-pass uses fc / f): type 0 Linkwitz-Riley (-6 dB at
     * the cutoff), 1 Butterworth and 2 Bessel (-3 dB at the cutoff), order 1..9.
     */
    static double filterMagnitude(int type, int order, double x) {
        // At x = 1 type 0 gives 1/2 (-6.02 dB) and type 1 gives 1/sqrt(2). Butterworth order 2 at
        // x = 2 gives 1/sqrt(17), about -12.3 dB. Any type other than 0 or 1 is drawn as Bessel.
        if (type == 0) return 1.0 / (1.0 + Math.pow(x, order));
        if (type == 1) return 1.0 / Math.sqrt(1.0 + Math.pow(x, 2 * order));
        // Scaling x by the table entry puts the Bessel -3 dB point at x = 1, like the Butterworth.
        return bessel(order, x * BESSEL_CUTOFF[order]);
    }

    /** Per order 1..9, the w at which the Bessel low-pass is 3 dB down, found once by bisection. */
    private static final double[] BESSEL_CUTOFF = new double[10];

    static {
        // The static block runs after the array's declaration, in textual order. It bisects on the
        // geometric midpoint between 0.1 and 10, assuming the magnitude falls as w rises. Order 1
        // has |H| = 1/sqrt(1+w^2), giving 1.0; index 0 stays unused.
        for (int order = 1; order < BESSEL_CUTOFF.length; order++) {
            double lo = 0.1, hi = 10.0;
            for (int i = 0; i < 50; i++) {
                double mid = Math.sqrt(lo * hi);
                if (bessel(order, mid) > Math.sqrt(0.5)) lo = mid;
                else hi = mid;
            }
            BESSEL_CUTOFF[order] = lo;
        }
    }

    /** |H(jw)| of the order-n Bessel low-pass, H(s) = a0 / sum(a_k s^k). */
    private static double bessel(int n, double w) {
        double re = 0, im = 0, a0 = 0;
        for (int k = 0; k <= n; k++) {
            // Reverse Bessel polynomial coefficients; for n = 2 they are 3, 3 and 1.
            double ak = factorial(2 * n - k) / (Math.pow(2, n - k) * factorial(k) * factorial(n - k));
            if (k == 0) a0 = ak;
            double p = ak * Math.pow(w, k);
            // Evaluating at s = jw: powers of j cycle 1, j, -1, -j, so terms alternate between the
            // real and imaginary parts with these signs.
            switch (k % 4) {
                case 0: re += p; break;
                case 1: im += p; break;
                case 2: re -= p; break;
                default: im -= p; break;
            }
        }
        // Dividing a0 by the denominator's modulus makes |H| equal 1 at w = 0.
        return a0 / Math.hypot(re, im);
    }

    private static double factorial(int n) {
        double r = 1;
        // For n below 2 the loop never runs and 1 is returned, so 0! = 1 as the coefficients need.
        for (int i = 2; i <= n; i++) r *= i;
        return r;
    }
}
