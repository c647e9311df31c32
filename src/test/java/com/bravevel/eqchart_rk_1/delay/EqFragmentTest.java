/*
 * Robolectric tests that start the app against a FakeDsp, open the EQ page and drive band cells,
 * the plus, minus, up, down and mode buttons, type buttons, filter pickers and chart drags. Each
 * test then waits for the DSP words in BandIdTable to change and checks the on-screen text and the
 * EqChartView's curves. Frequencies are addressed as indexes into ValueCodec.frequencies and
 * turned into slot words by slot. Every test opens its own host and stops it in @After.
 */
package com.bravevel.eqchart_rk_1.delay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.host.AppHost;
import com.bravevel.eqchart_rk_1.host.FakeDsp;
import com.bravevel.eqchart_rk_1.table.BandIdTable;
import com.bravevel.eqchart_rk_1.table.OffsetTable;
import com.bravevel.eqchart_rk_1.value.PrefsHelper;
import com.bravevel.eqchart_rk_1.value.ValueCodec;
import com.bravevel.eqchart_rk_1.view.EqChartView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The EQ page's jobs, from the app's start with the DSP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EqFragmentTest {
    /**
     * Frequency table shared by the tests, the slot helper and nearest. Tests name frequencies by
     * their index here.
     */
    private static final double[] F = ValueCodec.frequencies;
    /**
     * The offset is index 4 times 4. Adding it to a channel's base id in gain, frequency, q or
     * type reaches band 5.
     */
    private static final int B5 = 4 * 4; // band 5's offset from a channel's band base
    /** The DSP starts as from the factory: a flat EQ on every channel. */
    private final FakeDsp dsp = FakeDsp.install(FakeDsp.DEFAULT_ADDRESS, FakeDsp.DEFAULT_NAME);
    private AppHost host;

    /** The app starts, connects and opens the EQ page. */
    private void open() {
        host = AppHost.start(dsp);
        host.tap(R.id.btn_page_eq);
    }

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    private static int slot(int index) {
        // Turns a frequency table index into the word the DSP stores, so expected values are
        // compared in stored form.
        return ValueCodec.encodeFrequency(F[index]);
    }

    private View cell(int container, int id) {
        return host.view(container).findViewById(id);
    }

    private String cellText(int container, int id) {
        return AppHost.text(host.view(container), id);
    }

    private EqChartView chart() {
        return (EqChartView) host.view(R.id.eq_chart_view);
    }

    /** Presses a button, holds it for ms, lets go. */
    private void press(int id, int ms) {
        // The button gets raw down and up events rather than a click, so how long it is held can
        // drive auto-repeat. 10 ms gives one step, 1500 ms gives a run of repeats.
        AppHost.touch(host.view(id), MotionEvent.ACTION_DOWN, 1, 1);
        host.run(ms);
        AppHost.touch(host.view(id), MotionEvent.ACTION_UP, 1, 1);
        // After the release, 300 ms more lets the last step finish before anything is checked.
        host.run(300);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        AppHost.touch(chart(), MotionEvent.ACTION_DOWN, x0, y0);
        // Two MOVE events, one at the midpoint and one at the end, so the chart sees the drag pass
        // through an in-between point.
        AppHost.touch(chart(), MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        AppHost.touch(chart(), MotionEvent.ACTION_MOVE, x1, y1);
        AppHost.touch(chart(), MotionEvent.ACTION_UP, x1, y1);
        host.run(300);
    }

    @Test
    public void plusMinusSetGainFrequencyAndQ() {
        open();
        cell(R.id.layout_track_peq_5, R.id.tv_band_gain).performClick();
        for (int i = 0; i < 3; i++) press(R.id.btn_peq_add, 10);
        // From the flat 200, three steps give 203, and the screen shows "0.3dB": each step is 0.1
        // dB and 200 is 0 dB.
        host.until(() -> dsp.slot(BandIdTable.gain[0] + B5) == 203, 10000);
        assertEquals(203, dsp.slot(BandIdTable.gain[0] + B5));
        assertEquals("0.3dB", host.text(R.id.tv_peq_params));
        assertEquals("EQ-5", host.text(R.id.tv_eq_num));
        // The chart draws band 5's peak at its frequency.
        double[] curve = chart().markers[4].curve;
        // Finds the sample index where band 5's own curve peaks. A boost of 0.3 dB should give its
        // highest point at the band's centre.
        int top = 0;
        for (int k = 0; k < curve.length; k++) {
            if (curve[k] > curve[top]) top = k;
        }
        assertEquals(0.3, curve[top], 0.02);
        // The peak's sample frequency must lie within 5% of band 5's default table frequency.
        assertEquals(F[OffsetTable.tickOffsets[4]], chart().sampleFreqs[top], F[OffsetTable.tickOffsets[4]] * 0.05);
        // Held, it repeats (and speeds up).
        press(R.id.btn_peq_sub, 1500);
        // A 1500 ms hold must take the gain down by more than 15 steps, so held repeats are
        // checked against the 3 steps above.
        host.until(() -> dsp.slot(BandIdTable.gain[0] + B5) < 203 - 15, 10000);
        assertTrue(dsp.slot(BandIdTable.gain[0] + B5) < 203 - 15);
        // Up picks the frequency, down twice from there the Q.
        host.tap(R.id.btn_peq_up);
        // With frequency picked, one plus step moves band 5 one table index above its default.
        press(R.id.btn_peq_add, 10);
        host.until(() -> dsp.slot(BandIdTable.frequency[0] + B5) == slot(OffsetTable.tickOffsets[4] + 1), 10000);
        assertEquals(slot(OffsetTable.tickOffsets[4] + 1), dsp.slot(BandIdTable.frequency[0] + B5));
        host.tap(R.id.btn_peq_down);
        host.tap(R.id.btn_peq_down);
        press(R.id.btn_peq_sub, 10);
        // One minus step on Q moves to the table entry just below 5.7. The stored word and the
        // "%.2f" cell text are both derived from that entry.
        int q = ValueCodec.qToIndex(5.7) - 1;
        host.until(() -> dsp.slot(BandIdTable.q[0] + B5) == ValueCodec.qToSlot(ValueCodec.qValues[q]), 10000);
        assertEquals(ValueCodec.qToSlot(ValueCodec.qValues[q]), dsp.slot(BandIdTable.q[0] + B5));
        assertEquals(String.format("%.2f", ValueCodec.qValues[q]), cellText(R.id.layout_track_peq_5, R.id.tv_band_q));
    }

    @Test
    public void draggingTheBandPointAndGainOnlyMode() {
        open();
        cell(R.id.layout_track_peq_5, R.id.tv_band_gain).performClick();
        EqChartView c = chart();
        // Starts the drag on band 5's point: its default frequency at 0 dB.
        float x = c.frequencyToX(F[OffsetTable.tickOffsets[4]]);
        // Dragged to table frequency 200 at +6 dB. The gain must match exactly, but the frequency
        // only to within 100 of slot(200), because pixels do not map onto the table exactly.
        drag(x, c.decibelToY(0), c.frequencyToX(F[200]), c.decibelToY(6.0));
        host.until(() -> dsp.slot(BandIdTable.gain[0] + B5) == ValueCodec.gainToSlot(6.0)
                && Math.abs(dsp.slot(BandIdTable.frequency[0] + B5) - slot(200)) <= 100, 10000);
        assertEquals(ValueCodec.gainToSlot(6.0), dsp.slot(BandIdTable.gain[0] + B5));
        int freq = dsp.slot(BandIdTable.frequency[0] + B5);
        assertTrue(Math.abs(freq - slot(200)) <= 100); // within a table step
        assertEquals("6.0dB", host.text(R.id.tv_peq_params));
        // Gain only: up/down go, a drag moves the gain but not the frequency.
        host.tap(R.id.btn_peq_mode);
        // In gain-only mode the up button is hidden, so the frequency can no longer be picked for
        // the plus and minus buttons.
        assertEquals(View.INVISIBLE, host.view(R.id.btn_peq_up).getVisibility());
        // The second drag must start at the band's current frequency, read back from the stored
        // word, or it would miss the point.
        x = c.frequencyToX(ValueCodec.slotToFrequency(freq));
        drag(x, c.decibelToY(6.0), c.frequencyToX(F[300]), c.decibelToY(-3.0));
        host.until(() -> dsp.slot(BandIdTable.gain[0] + B5) == ValueCodec.gainToSlot(-3.0), 10000);
        assertEquals(ValueCodec.gainToSlot(-3.0), dsp.slot(BandIdTable.gain[0] + B5));
        // The frequency word still equals the value read before the drag, so a sideways move in
        // this mode leaves it alone.
        assertEquals(freq, dsp.slot(BandIdTable.frequency[0] + B5));
    }

    @Test
    public void typeButtonsSetTheBandType() {
        open();
        cell(R.id.layout_track_peq_5, R.id.tv_band_freq).performClick();
        host.tap(R.id.tv_eq_type_h);
        // Type buttons store H as 5, L as 6 and P as 7. The cell shows the letter and the pressed
        // button turns selected.
        host.until(() -> dsp.slot(BandIdTable.type[0] + B5) == 5, 10000);
        assertEquals(5, dsp.slot(BandIdTable.type[0] + B5));
        assertEquals("H", cellText(R.id.layout_track_peq_5, R.id.tv_band_type));
        assertTrue(host.view(R.id.tv_eq_type_h).isSelected());
        host.tap(R.id.tv_eq_type_l);
        host.until(() -> dsp.slot(BandIdTable.type[0] + B5) == 6, 10000);
        assertEquals(6, dsp.slot(BandIdTable.type[0] + B5));
        host.tap(R.id.tv_eq_type_p);
        host.until(() -> dsp.slot(BandIdTable.type[0] + B5) == 7, 10000);
        assertEquals(7, dsp.slot(BandIdTable.type[0] + B5));
    }

    @Test
    public void highAndLowPassCutoffTypeAndSlope() {
        open();
        cell(R.id.layout_track_filter_h, R.id.tv_filter_freq).performClick();
        // The high-pass cutoff starts at "20.0Hz". One plus step from there stores table index 2.
        assertEquals("20.0Hz", host.text(R.id.tv_peq_params));
        press(R.id.btn_peq_add, 10);
        host.until(() -> dsp.slot(BandIdTable.highFilterFreq[0]) == slot(2), 10000);
        assertEquals(slot(2), dsp.slot(BandIdTable.highFilterFreq[0]));
        cell(R.id.layout_track_filter_h, R.id.tv_filter_type).performClick();
        host.run(300);
        // Filter type and rate are chosen from picker lists in index order. Both picks are written
        // together into one mode word.
        host.pick(2);
        cell(R.id.layout_track_filter_h, R.id.tv_filter_rate).performClick();
        host.run(300);
        host.pick(5);
        // The code index is type × 9 + rate, 9 being the number of rates asserted below. Type 2
        // and rate 5 give 2 × 9 + 5 = 23, which is 18 + 5.
        host.until(() -> dsp.slot(BandIdTable.highFilterMode[0]) == ValueCodec.highFilterCodes[18 + 5], 10000);
        assertEquals(ValueCodec.highFilterCodes[18 + 5], dsp.slot(BandIdTable.highFilterMode[0]));
        String[] types = host.activity.getResources().getStringArray(R.array.filter_type);
        String[] rates = host.activity.getResources().getStringArray(R.array.filter_rate);
        assertEquals(3, types.length);
        assertEquals(9, rates.length);
        assertEquals(types[2], cellText(R.id.layout_track_filter_h, R.id.tv_filter_type));
        assertEquals(rates[5], cellText(R.id.layout_track_filter_h, R.id.tv_filter_rate));
        // The high-pass handle dragged to 100 Hz; the low-pass one from the right end (OFF) to 5 kHz.
        EqChartView c = chart();
        // Drags the high-pass handle from its cutoff at index 2 to 100 Hz, which must be stored as
        // the table entry nearest 100 Hz.
        drag(c.frequencyToX(F[2]), c.decibelToY(0), c.frequencyToX(100), c.decibelToY(0));
        host.until(() -> dsp.slot(BandIdTable.highFilterFreq[0]) == slot(nearest(100)), 10000);
        assertEquals(slot(nearest(100)), dsp.slot(BandIdTable.highFilterFreq[0]));
        cell(R.id.layout_track_filter_l, R.id.tv_filter_freq).performClick();
        press(R.id.btn_peq_add, 10);
        // One plus step takes the low-pass cutoff to the last table index, which the cell shows as
        // "OFF".
        host.until(() -> dsp.slot(BandIdTable.lowFilterFreq[0]) == slot(F.length - 1), 10000);
        assertEquals(slot(F.length - 1), dsp.slot(BandIdTable.lowFilterFreq[0]));
        assertEquals("OFF", cellText(R.id.layout_track_filter_l, R.id.tv_filter_freq));
        // In the OFF state the low-pass handle sits at the chart's right padded edge, so the drag
        // starts there.
        drag(c.getWidth() - c.getPaddingRight(), c.decibelToY(0), c.frequencyToX(5000), c.decibelToY(0));
        host.until(() -> dsp.slot(BandIdTable.lowFilterFreq[0]) == slot(nearest(5000)), 10000);
        assertEquals(slot(nearest(5000)), dsp.slot(BandIdTable.lowFilterFreq[0]));
        // With the low pass at 5 kHz, the summed curve's last sample, at the top of the frequency
        // range, must be cut by more than 10 dB.
        assertTrue(c.totalCurve[c.totalCurve.length - 1] < -10);
    }

    /** The table index nearest to hz. */
    private static int nearest(double hz) {
        // Starts from index 0, and the strict comparison below keeps the earlier index on a tie.
        int best = 0;
        for (int i = 0; i < F.length; i++) {
            // Distance is the absolute log of the ratio, so it is even on a log scale: 90 Hz and
            // 111.1 Hz are equally far from 100 Hz.
            if (Math.abs(Math.log(F[i] / hz)) < Math.abs(Math.log(F[best] / hz))) best = i;
        }
        return best;
    }

    @Test
    public void bypassTurnsTheChannelEqOffAndOn() {
        open();
        host.tap(R.id.btn_eq_pass);
        // Bypass writes 0 to channel 1's EQ enable word and shows a cover over the page. Tapping
        // it again writes 1 and removes the cover from layout.
        host.until(() -> dsp.slot(BandIdTable.eqEnable[0]) == 0, 10000);
        assertEquals(0, dsp.slot(BandIdTable.eqEnable[0]));
        assertEquals(View.VISIBLE, host.view(R.id.tv_bypass_cover).getVisibility());
        host.tap(R.id.btn_eq_pass);
        host.until(() -> dsp.slot(BandIdTable.eqEnable[0]) == 1, 10000);
        assertEquals(1, dsp.slot(BandIdTable.eqEnable[0]));
        assertEquals(View.GONE, host.view(R.id.tv_bypass_cover).getVisibility());
    }

    @Test
    public void resetAfterConfirmingRestoresTheChannelEvenIfAnotherIsPicked() {
        open();
        cell(R.id.layout_track_peq_5, R.id.tv_band_gain).performClick();
        press(R.id.btn_peq_add, 10);
        host.tap(R.id.tv_eq_type_h);
        host.tap(R.id.btn_peq_up);
        press(R.id.btn_peq_add, 10);
        // Band 5 is changed first, in gain to 201, in type to H and in frequency one step up, so
        // the reset has several values to restore.
        host.tap(R.id.btn_eq_reset);
        // Declining the confirmation must leave the DSP untouched, with the gain still at 201.
        host.answer(false);
        assertEquals(201, dsp.slot(BandIdTable.gain[0] + B5));
        host.tap(R.id.btn_eq_reset);
        host.answer(true);
        // Gain is back at 200 first. Frequency, type and Q follow later, which is why the channel
        // is switched before waiting for them.
        host.until(() -> dsp.slot(BandIdTable.gain[0] + B5) == 200, 10000);
        assertEquals(200, dsp.slot(BandIdTable.gain[0] + B5));
        host.tap(R.id.rd_ch2); // before the delayed filter reset
        host.until(() -> dsp.slot(BandIdTable.frequency[0] + B5) == slot(OffsetTable.tickOffsets[4])
                && dsp.slot(BandIdTable.type[0] + B5) == 7 && dsp.slot(BandIdTable.q[0] + B5) == 570, 10000);
        // Channel 1's band 5 must return to its default frequency, type 7 (P) and Q word 570, even
        // though channel 2 is now picked.
        assertEquals(slot(OffsetTable.tickOffsets[4]), dsp.slot(BandIdTable.frequency[0] + B5));
        assertEquals(7, dsp.slot(BandIdTable.type[0] + B5));
        assertEquals(570, dsp.slot(BandIdTable.q[0] + B5));
    }

    @Test
    public void eachChannelShowsItsOwnValuesAndALinkedPartnerFollows() {
        // The stored preference turns on front linking before the app starts, so channels 1 and 2
        // open as a linked pair.
        PrefsHelper.putPref(RuntimeEnvironment.getApplication(), "app_data", "sync_front", 1);
        // gain[2] is channel 3's base, which is band 1. Setting it to −4.5 dB gives channel 3 a
        // value the others lack.
        dsp.setSlot(BandIdTable.gain[2], ValueCodec.gainToSlot(-4.5));
        open();
        host.tap(R.id.rd_ch3);
        assertEquals("-4.5dB", cellText(R.id.layout_track_peq_1, R.id.tv_band_gain));
        assertEquals(-4.5, chart().markers[0].gain, 1e-9);
        // Picking channel 3 must also uncheck channel 1, so only the picked channel's button stays
        // checked.
        assertTrue(!((CompoundButton) host.view(R.id.rd_ch1)).isChecked());
        host.tap(R.id.rd_ch1);
        // With the pair linked, picking channel 1 checks channel 2's button as well.
        assertTrue(((CompoundButton) host.view(R.id.rd_ch2)).isChecked());
        cell(R.id.layout_track_peq_5, R.id.tv_band_gain).performClick();
        press(R.id.btn_peq_add, 10);
        // The step made on channel 1's band 5 must reach channel 2's band 5 word, which goes from
        // 200 to 201.
        host.until(() -> dsp.slot(BandIdTable.gain[1] + B5) == 201, 10000);
        assertEquals(201, dsp.slot(BandIdTable.gain[1] + B5));
        // Channel 3 is outside the linked pair, so its band 5 word stays at the flat 200.
        assertEquals(200, dsp.slot(BandIdTable.gain[2] + B5));
    }
}
