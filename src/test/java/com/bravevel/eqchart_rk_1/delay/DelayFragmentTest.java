package com.bravevel.eqchart_rk_1.delay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.dialog.GainDialog;
import com.bravevel.eqchart_rk_1.host.AppHost;
import com.bravevel.eqchart_rk_1.host.FakeDsp;
import com.bravevel.eqchart_rk_1.table.BandIdTable;
import com.bravevel.eqchart_rk_1.value.ValueCodec;
import com.bravevel.eqchart_rk_1.view.DelayView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The general page's jobs, from the app's start against the DSP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DelayFragmentTest {
    private static final int[] ROWS = {R.id.layout_track_fl, R.id.layout_track_fr, R.id.layout_track_rl,
            R.id.layout_track_rr, R.id.layout_track_ml, R.id.layout_track_mr};
    private final FakeDsp dsp = FakeDsp.install(FakeDsp.DEFAULT_ADDRESS, FakeDsp.DEFAULT_NAME);
    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    private Ui connected() {
        host = AppHost.start();
        host.connect(dsp);
        return new Ui(host);
    }

    private Ui generalPage() {
        Ui ui = connected();
        ui.tap(R.id.btn_page_general);
        return ui;
    }

    private static View row(Ui ui, int track, int id) {
        return ui.view(ROWS[track]).findViewById(id);
    }

    private static String rowText(Ui ui, int track, int id) {
        return ((TextView) row(ui, track, id)).getText().toString();
    }

    private static View dialog(Ui ui, int id) {
        return ui.host.dialog(GainDialog.class).getView().findViewById(id);
    }

    private static void press(Ui ui, int id, int times) {
        for (int i = 0; i < times; i++) dialog(ui, id).performClick();
        ui.host.run(500);
    }

    @Test
    public void delayInDialog() {
        Ui ui = generalPage();
        row(ui, 0, R.id.layout_track_delay).performClick();
        ui.host.run(300);
        assertEquals("Delay FL", ((TextView) dialog(ui, R.id.tv_gain_title)).getText().toString());
        press(ui, R.id.btn_gain_plus, 48);
        // 48 steps at 48 kHz are 1 ms: the delay word holds 1000, the row shows ms and cm.
        assertEquals(1000, dsp.slot(BandIdTable.typeRowIds[0]));
        assertEquals("1.000MS", rowText(ui, 0, R.id.tv_track_ms));
        assertEquals("34.60CM", rowText(ui, 0, R.id.tv_track_cm));
        press(ui, R.id.btn_gain_ok, 1);
        assertNull(ui.host.dialog(GainDialog.class));
    }

    private static void touch(Ui ui, DelayView view, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // through the window, so a scrolling parent would show up by taking the gesture
        ui.host.activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0));
    }

    /** Cabin mm (x right, y up from rear-left) to the marker centre, grid-relative px. */
    private static float[] marker(DelayView view, double x, double y) {
        float r = view.tracer.radius;
        float w = (int) (view.gridRight - r) - (int) (view.gridLeft + r);
        float h = (int) (view.gridBottom - r) - (int) (view.gridTop + r);
        return new float[] {(float) (x * w / 1500) + r, h - (float) (y * h / 1700) + r};
    }

    @Test
    public void dragListeningPositionAndPlaceItBack() {
        // delays of a listener at (1200, 300), near the rear-right speaker
        int[] stored = {0, 1191, 1754, 4103};
        for (int i = 0; i < 4; i++) dsp.setSlot(BandIdTable.typeRowIds[i], stored[i]);
        Ui ui = generalPage();
        DelayView view = (DelayView) ui.view(R.id.delay_view);
        ui.tap(R.id.tv_delay_move);
        assertTrue(view.isShown());
        float[] solved = marker(view, 1200, 300);
        assertEquals(solved[0], view.tracer.getX(), 2);
        assertEquals(solved[1], view.tracer.getY(), 2);

        // drag toward the front-left corner
        touch(ui, view, MotionEvent.ACTION_DOWN, view.gridLeft + solved[0], view.gridTop + solved[1]);
        touch(ui, view, MotionEvent.ACTION_MOVE, view.gridLeft + 50, view.gridTop + 40);
        touch(ui, view, MotionEvent.ACTION_UP, view.gridLeft + 50, view.gridTop + 40);
        ui.host.run(500);
        int[] now = new int[4];
        for (int i = 0; i < 4; i++) {
            now[i] = dsp.slot(BandIdTable.typeRowIds[i]);
            assertTrue("delay " + i + " changed", now[i] != stored[i]);
        }
        assertTrue(now[0] > now[1] && now[0] > now[2] && now[0] > now[3]);

        ui.tap(R.id.tv_delay_custom);
        assertEquals(View.INVISIBLE, ui.view(R.id.layout_delay_view).getVisibility());
        view.tracer.setX(0);
        view.tracer.setY(0);
        ui.tap(R.id.tv_delay_move);
        assertEquals(50, view.tracer.getX(), 2);
        assertEquals(40, view.tracer.getY(), 2);
    }

    @Test
    public void resetDelays() {
        for (int i = 0; i < 6; i++) dsp.setSlot(BandIdTable.typeRowIds[i], 500 + i);
        Ui ui = generalPage();
        assertEquals("0.500MS", rowText(ui, 5, R.id.tv_track_ms));
        ui.tap(R.id.btn_delay_reset);
        for (int i = 0; i < 6; i++) {
            assertEquals(0, dsp.slot(BandIdTable.typeRowIds[i]));
            assertEquals("0.000MS", rowText(ui, i, R.id.tv_track_ms));
        }
    }

    @Test
    public void gainInDialogKeepsInvert() {
        // stored 50 with the invert flag: shown as 10
        dsp.setSlot(BandIdTable.freqRowIds[0], ValueCodec.encodeGain(true, 50));
        Ui ui = generalPage();
        assertEquals("10", rowText(ui, 0, R.id.tv_track_gain));
        row(ui, 0, R.id.tv_track_gain).performClick();
        ui.host.run(300);
        assertEquals("10", ((TextView) dialog(ui, R.id.tv_gain_value)).getText().toString());
        press(ui, R.id.btn_gain_plus, 20);
        assertEquals(ValueCodec.encodeGain(true, 70), dsp.slot(BandIdTable.freqRowIds[0]));
        assertEquals("30", rowText(ui, 0, R.id.tv_track_gain));
    }

    @Test
    public void invertAndMuteToggles() {
        dsp.setSlot(BandIdTable.freqRowIds[2], ValueCodec.encodeGain(false, 70));
        Ui ui = generalPage();
        row(ui, 2, R.id.tb_track_invert).performClick();
        ui.tap(R.id.btn_spk_mute_rl);
        assertEquals(ValueCodec.encodeGain(true, 70), dsp.slot(BandIdTable.freqRowIds[2]));
        assertEquals(ValueCodec.encodeMute(true), dsp.slot(BandIdTable.qRowIds[2]));
        row(ui, 2, R.id.tb_track_invert).performClick();
        ui.tap(R.id.btn_spk_mute_rl);
        assertEquals(ValueCodec.encodeGain(false, 70), dsp.slot(BandIdTable.freqRowIds[2]));
        assertEquals(ValueCodec.encodeMute(false), dsp.slot(BandIdTable.qRowIds[2]));
    }

    @Test
    public void linkedFrontMirrorsGain() {
        dsp.setSlot(BandIdTable.freqRowIds[1], ValueCodec.encodeGain(true, 45));
        Ui ui = connected();
        ui.tap(R.id.btn_page_setting);
        ui.tap(R.id.btn_link_front);
        ui.pick(0);
        ui.tap(R.id.btn_back);
        ui.tap(R.id.btn_page_general);
        row(ui, 0, R.id.tv_track_gain).performClick();
        ui.host.run(300);
        press(ui, R.id.btn_gain_plus, 30);
        assertEquals(ValueCodec.encodeGain(false, 70), dsp.slot(BandIdTable.freqRowIds[0]));
        // the partner takes the gain and keeps its own invert flag
        assertEquals(ValueCodec.encodeGain(true, 70), dsp.slot(BandIdTable.freqRowIds[1]));
        assertEquals("30", rowText(ui, 1, R.id.tv_track_gain));
        // both rows of the pair are lit
        assertTrue(((View) row(ui, 1, R.id.tv_track_name).getParent()).isSelected());
    }
}
