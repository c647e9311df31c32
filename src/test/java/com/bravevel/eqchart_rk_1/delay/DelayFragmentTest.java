/*
 * Robolectric tests that start the whole app through AppHost against a FakeDsp, open the general
 * page, act on the per-channel rows and dialogs, and then read back the words the DSP holds. Most
 * checks first wait with host.until, because writes reach the DSP only as the host runs, and then
 * assert the same condition again. Each test starts its own host, and the @After method stops it.
 * Rows are addressed by index into ROWS, and the same index picks the channel's id in BandIdTable.
 */
package com.bravevel.eqchart_rk_1.delay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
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
    /**
     * The index into this array is the track number the tests pass to row and rowText, and it
     * pairs with the same index in channelDelayIds, channelGainIds and channelMuteIds.
     */
    private static final int[] ROWS = {R.id.layout_track_fl, R.id.layout_track_fr, R.id.layout_track_rl,
            R.id.layout_track_rr, R.id.layout_track_ml, R.id.layout_track_mr};
    /**
     * JUnit makes a new test instance for each test method, so each test gets a freshly installed
     * FakeDsp. A test can therefore preset slots before it calls generalPage.
     */
    private final FakeDsp dsp = FakeDsp.install(FakeDsp.DEFAULT_ADDRESS, FakeDsp.DEFAULT_NAME);
    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    private void generalPage() {
        host = AppHost.start(dsp);
        host.tap(R.id.btn_page_general);
    }

    /**
     * Looks the id up inside one track's row, because every row reuses the same child ids.
     */
    private View row(int track, int id) {
        return host.view(ROWS[track]).findViewById(id);
    }

    private String rowText(int track, int id) {
        return AppHost.text(host.view(ROWS[track]), id);
    }

    private View dialog() {
        return host.fragment(GainDialog.class).getView();
    }

    /**
     * Looks the dialog up again for each click, so every press goes to the GainDialog that is
     * showing at that moment.
     */
    private void press(int id, int times) {
        for (int i = 0; i < times; i++) dialog().findViewById(id).performClick();
        // A single run of 500 ms follows the whole batch of clicks, so the caller sees the dialog
        // after every press has been handled.
        host.run(500);
    }

    @Test
    public void delayInDialog() {
        generalPage();
        row(0, R.id.layout_track_delay).performClick();
        host.run(300);
        assertEquals("Delay FL", AppHost.text(dialog(), R.id.tv_gain_title));
        press(R.id.btn_gain_plus, 48);
        // Polls the DSP word for up to 10000 ms, and the assertion below then fails with the real
        // value if the wait ran out.
        host.until(() -> dsp.slot(BandIdTable.channelDelayIds[0]) == 1000, 10000);
        // 48 steps at 48 kHz are 1 ms: the delay word holds 1000, the row shows ms and cm.
        assertEquals(1000, dsp.slot(BandIdTable.channelDelayIds[0]));
        assertEquals("1.000MS", rowText(0, R.id.tv_track_ms));
        assertEquals("34.60CM", rowText(0, R.id.tv_track_cm));
        press(R.id.btn_gain_ok, 1);
        assertNull(host.fragment(GainDialog.class));
        // unlinked, FR keeps its own; reopened for FR, the dialog steps from FR's value
        assertEquals(0, dsp.slot(BandIdTable.channelDelayIds[1]));
        // The same dialog is opened for FR. 24 presses are half of the 48 that gave 1 ms, so FR
        // should reach 500 while FL keeps its 1000.
        row(1, R.id.layout_track_delay).performClick();
        host.run(300);
        press(R.id.btn_gain_plus, 24);
        host.until(() -> dsp.slot(BandIdTable.channelDelayIds[1]) == 500, 10000);
        assertEquals(500, dsp.slot(BandIdTable.channelDelayIds[1]));
        assertEquals(1000, dsp.slot(BandIdTable.channelDelayIds[0]));
    }

    private void touch(DelayView view, int action, float x, float y) {
        int[] at = new int[2];
        // Turns view-relative points into window coordinates, because the event is sent to the
        // decor view and not to the DelayView itself.
        view.getLocationInWindow(at);
        // through the window, so a scrolling parent would show up by taking the gesture
        AppHost.touch(host.activity.getWindow().getDecorView(), action, at[0] + x, at[1] + y);
    }

    /** Cabin mm (x right, y up from rear-left) to the marker centre, grid-relative px. */
    private static float[] marker(DelayView view, double x, double y) {
        // The marker's centre can sit no closer than its radius to any grid edge, so the usable
        // area is the grid inset by r on each side.
        float r = view.tracer.radius;
        // The inset edges are truncated to ints before the span is taken. With gridLeft 10,
        // gridRight 310 and r 10, w = 300 − 20 = 280, so x = 1200 mm maps to 1200 × 280 / 1500 +
        // 10 = 234 px.
        float w = (int) (view.gridRight - r) - (int) (view.gridLeft + r);
        float h = (int) (view.gridBottom - r) - (int) (view.gridTop + r);
        // The cabin is taken as 1500 mm wide and 1700 mm deep. y is flipped because pixel y grows
        // downward. With h = 330 and r = 10, y = 300 mm gives 330 − 58.2 + 10 ≈ 281.8 px.
        return new float[] {(float) (x * w / 1500) + r, h - (float) (y * h / 1700) + r};
    }

    @Test
    public void dragListeningPositionAndPlaceItBack() {
        // delays of a listener at (1200, 300), near the rear-right speaker
        int[] stored = {0, 1191, 1754, 4103};
        // Only the first four channels get a delay here. The marker position is solved from these
        // four values when the move view opens.
        for (int i = 0; i < 4; i++) dsp.setSlot(BandIdTable.channelDelayIds[i], stored[i]);
        generalPage();
        DelayView view = (DelayView) host.view(R.id.delay_view);
        host.tap(R.id.tv_delay_move);
        assertTrue(view.isShown());
        float[] solved = marker(view, 1200, 300);
        // A tolerance of 2 px allows for the rounding between the solved cabin position and
        // pixels.
        assertEquals(solved[0], view.tracer.getX(), 2);
        assertEquals(solved[1], view.tracer.getY(), 2);

        // drag toward the front-left corner
        touch(view, MotionEvent.ACTION_DOWN, view.gridLeft + solved[0], view.gridTop + solved[1]);
        touch(view, MotionEvent.ACTION_MOVE, view.gridLeft + 50, view.gridTop + 40);
        touch(view, MotionEvent.ACTION_UP, view.gridLeft + 50, view.gridTop + 40);
        // The wait ends only when every one of the four delays has moved off its stored value and
        // FL holds the largest one. A partly applied update keeps it polling.
        host.until(() -> {
            int[] d = new int[4];
            for (int i = 0; i < 4; i++) {
                d[i] = dsp.slot(BandIdTable.channelDelayIds[i]);
                if (d[i] == stored[i]) return false;
            }
            return d[0] > d[1] && d[0] > d[2] && d[0] > d[3];
        }, 10000);
        int[] now = new int[4];
        for (int i = 0; i < 4; i++) {
            now[i] = dsp.slot(BandIdTable.channelDelayIds[i]);
            assertTrue("delay " + i + " changed", now[i] != stored[i]);
        }
        assertTrue(now[0] > now[1] && now[0] > now[2] && now[0] > now[3]);

        // Switching to the custom view hides the move layout, which sets up the check that
        // reopening restores the marker.
        host.tap(R.id.tv_delay_custom);
        assertEquals(View.INVISIBLE, host.view(R.id.layout_delay_view).getVisibility());
        // The marker is moved to the origin by hand, so the assertions below can only pass if
        // reopening places it again from the stored state.
        view.tracer.setX(0);
        view.tracer.setY(0);
        // Reopening puts the marker back at the point where it was dropped, (50, 40) within 2 px,
        // and not at the origin.
        host.tap(R.id.tv_delay_move);
        assertEquals(50, view.tracer.getX(), 2);
        assertEquals(40, view.tracer.getY(), 2);
    }

    @Test
    public void resetDelays() {
        // Each of the six channels starts with a distinct nonzero delay, 500 to 505, so the reset
        // has something to clear everywhere.
        for (int i = 0; i < 6; i++) dsp.setSlot(BandIdTable.channelDelayIds[i], 500 + i);
        generalPage();
        assertEquals("0.500MS", rowText(5, R.id.tv_track_ms));
        host.tap(R.id.btn_delay_reset);
        // Waits for all six delay words to read 0 before checking that each row shows "0.000MS".
        host.until(() -> {
            for (int i = 0; i < 6; i++) {
                if (dsp.slot(BandIdTable.channelDelayIds[i]) != 0) return false;
            }
            return true;
        }, 10000);
        for (int i = 0; i < 6; i++) {
            assertEquals(0, dsp.slot(BandIdTable.channelDelayIds[i]));
            assertEquals("0.000MS", rowText(i, R.id.tv_track_ms));
        }
    }

    @Test
    public void gainInDialogKeepsInvert() {
        // stored 50 with the invert flag: shown as 10
        dsp.setSlot(BandIdTable.channelGainIds[0], ValueCodec.encodeGain(true, 50));
        dsp.setSlot(BandIdTable.channelGainIds[1], ValueCodec.encodeGain(false, 45));
        generalPage();
        // The shown gain is the stored level less 40 (50 shows 10, 45 shows 5, 70 shows 30), and
        // the invert flag in the gain word does not change it.
        assertEquals("10", rowText(0, R.id.tv_track_gain));
        row(0, R.id.tv_track_gain).performClick();
        host.run(300);
        assertEquals("10", AppHost.text(dialog(), R.id.tv_gain_value));
        // 20 presses raise the shown 10 to 30, which is stored 70. The invert flag set above must
        // stay on in the written word.
        press(R.id.btn_gain_plus, 20);
        host.until(() -> dsp.slot(BandIdTable.channelGainIds[0]) == ValueCodec.encodeGain(true, 70), 10000);
        assertEquals(ValueCodec.encodeGain(true, 70), dsp.slot(BandIdTable.channelGainIds[0]));
        assertEquals("30", rowText(0, R.id.tv_track_gain));
        // reopened for FR (stored 45, shown 5), the dialog steps from FR's value
        press(R.id.btn_gain_ok, 1);
        row(1, R.id.tv_track_gain).performClick();
        host.run(300);
        // The dialog now starts from FR's own value: stored 45 minus 3 steps is 42, with the
        // invert flag still off.
        press(R.id.btn_gain_minus, 3);
        host.until(() -> dsp.slot(BandIdTable.channelGainIds[1]) == ValueCodec.encodeGain(false, 42), 10000);
        assertEquals(ValueCodec.encodeGain(false, 42), dsp.slot(BandIdTable.channelGainIds[1]));
    }

    @Test
    public void invertAndMuteToggles() {
        dsp.setSlot(BandIdTable.channelGainIds[2], ValueCodec.encodeGain(false, 70));
        generalPage();
        // Row index 2 is RL. The invert toggle flips only the flag in its gain word, leaving the
        // level at 70, while the separate mute button writes RL's mute word.
        row(2, R.id.tb_track_invert).performClick();
        host.tap(R.id.btn_spk_mute_rl);
        host.until(() -> dsp.slot(BandIdTable.channelGainIds[2]) == ValueCodec.encodeGain(true, 70)
                && dsp.slot(BandIdTable.channelMuteIds[2]) == ValueCodec.encodeMute(true), 10000);
        assertEquals(ValueCodec.encodeGain(true, 70), dsp.slot(BandIdTable.channelGainIds[2]));
        assertEquals(ValueCodec.encodeMute(true), dsp.slot(BandIdTable.channelMuteIds[2]));
        // The second toggle of both controls must bring each word back to its off encoding, so a
        // toggle that only ever sets is caught.
        row(2, R.id.tb_track_invert).performClick();
        host.tap(R.id.btn_spk_mute_rl);
        host.until(() -> dsp.slot(BandIdTable.channelGainIds[2]) == ValueCodec.encodeGain(false, 70)
                && dsp.slot(BandIdTable.channelMuteIds[2]) == ValueCodec.encodeMute(false), 10000);
        assertEquals(ValueCodec.encodeGain(false, 70), dsp.slot(BandIdTable.channelGainIds[2]));
        assertEquals(ValueCodec.encodeMute(false), dsp.slot(BandIdTable.channelMuteIds[2]));
    }

    @Test
    public void linkedFrontMirrorsGain() {
        dsp.setSlot(BandIdTable.channelGainIds[0], ValueCodec.encodeGain(false, 0));
        dsp.setSlot(BandIdTable.channelGainIds[1], ValueCodec.encodeGain(true, 45));
        host = AppHost.start(dsp);
        host.tap(R.id.btn_page_setting);
        // Front linking is switched on from the settings page: the first option is picked and the
        // test goes back, before the general page opens.
        host.tap(R.id.btn_link_front);
        host.pick(0);
        host.tap(R.id.btn_back);
        host.tap(R.id.btn_page_general);
        row(0, R.id.tv_track_gain).performClick();
        host.run(300);
        // FL goes from stored 0 to 70 in 30 presses. FR, which started at 45 with invert on, must
        // end at 70 with invert still on.
        press(R.id.btn_gain_plus, 30);
        host.until(() -> dsp.slot(BandIdTable.channelGainIds[0]) == ValueCodec.encodeGain(false, 70)
                && dsp.slot(BandIdTable.channelGainIds[1]) == ValueCodec.encodeGain(true, 70), 10000);
        assertEquals(ValueCodec.encodeGain(false, 70), dsp.slot(BandIdTable.channelGainIds[0]));
        // the partner takes the gain and keeps its own invert flag
        assertEquals(ValueCodec.encodeGain(true, 70), dsp.slot(BandIdTable.channelGainIds[1]));
        assertEquals("30", rowText(1, R.id.tv_track_gain));
        // both rows of the pair are lit
        assertTrue(((View) row(1, R.id.tv_track_name).getParent()).isSelected());
        // a delay set in the dialog reaches the partner too
        press(R.id.btn_gain_ok, 1);
        row(0, R.id.layout_track_delay).performClick();
        host.run(300);
        // The same 48 presses that give FL 1 ms must also write 1000 to FR's delay word, because
        // the pair is linked.
        press(R.id.btn_gain_plus, 48);
        host.until(() -> dsp.slot(BandIdTable.channelDelayIds[1]) == 1000, 10000);
        assertEquals(1000, dsp.slot(BandIdTable.channelDelayIds[1]));
        assertEquals("1.000MS", rowText(1, R.id.tv_track_ms));
    }
}
