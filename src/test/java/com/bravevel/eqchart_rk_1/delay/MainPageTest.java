/*
 * Drives the main page through AppHost against a FakeDsp and checks both what the device receives
 * and what the views show. The scenarios are picking the input source from the tiles and the
 * title-bar list, recalling a stored mode, turning the volume knob on two tabs, and the back and
 * exit flow. Each test starts its own host, and the @After method stops it. Values the app should
 * read on connect are set on the DSP before AppHost.start. Every wait is followed by asserts that
 * repeat its checks one by one, so a failure shows which part is off.
 */
package com.bravevel.eqchart_rk_1.delay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.host.AppHost;
import com.bravevel.eqchart_rk_1.host.FakeDsp;
import com.bravevel.eqchart_rk_1.table.BandIdTable;
import com.bravevel.eqchart_rk_1.value.ValueCodec;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import pro.usura.usuraknob.KnobView;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own FakeDsp with the
     * default address and name.
     */
    private final FakeDsp dsp = FakeDsp.install(FakeDsp.DEFAULT_ADDRESS, FakeDsp.DEFAULT_NAME);
    private AppHost host;

    @After
    public void stop() {
        // host is assigned inside each test, and stopping it here ends the app before the next
        // test starts.
        host.stop();
    }

    @Test
    public void inputFromTilesAndTitleBar() {
        host = AppHost.start(dsp);
        // Tile 3 is expected to set input slot 7 and the "USB" label; further down, entry 1 of the
        // title-bar list maps to slot value 3, the "4CH Input" label and tile 2.
        host.tap(R.id.tv_input_3);
        host.until(() -> dsp.slot(FakeDsp.INPUT) == 7, 10000);
        assertEquals(7, dsp.slot(FakeDsp.INPUT));
        assertEquals("USB", host.text(R.id.btn_input));
        assertTrue(host.view(R.id.tv_input_3).isSelected());

        host.run(4000);
        host.tap(R.id.btn_input);
        host.pick(1);
        host.until(() -> dsp.slot(FakeDsp.INPUT) == 3, 10000);
        assertEquals(3, dsp.slot(FakeDsp.INPUT));
        host.until(() -> host.text(R.id.btn_input).equals("4CH Input") && host.view(R.id.tv_input_2).isSelected(), 10000);
        assertEquals("4CH Input", host.text(R.id.btn_input));
        assertTrue(host.view(R.id.tv_input_2).isSelected());
    }

    @Test
    public void recallModeResyncs() {
        // Setting gain[0] to 5 before start puts 5 in the app's cache on connect, so the later
        // flat value proves the recall replaced it rather than it never being read.
        dsp.setSlot(BandIdTable.gain[0], 5);
        host = AppHost.start(dsp);
        SettingsFragment settings = host.fragment(SettingsFragment.class);
        assertEquals(5, settings.btService.getSlotValue(BandIdTable.gain[0]));
        host.tap(R.id.layout_dsp_mode_3);
        host.settle();
        // The wait covers the DSP's active mode, the app's cached gain and the tile selection
        // together, and it also checks that the old tile is deselected.
        host.until(() -> dsp.activeMode() == 3
                && settings.btService.getSlotValue(BandIdTable.gain[0]) == ValueCodec.gainToSlot(0)
                && host.view(R.id.layout_dsp_mode_3).isSelected() && !host.view(R.id.layout_dsp_mode_1).isSelected(), 20000);
        assertEquals(3, dsp.activeMode());
        // mode 3 holds the factory's flat EQ
        assertEquals(ValueCodec.gainToSlot(0), settings.btService.getSlotValue(BandIdTable.gain[0]));
        assertTrue(host.view(R.id.layout_dsp_mode_3).isSelected());
        assertFalse(host.view(R.id.layout_dsp_mode_1).isSelected());
    }

    /**
     * Touches the knob one third of its size out from the centre, at a bearing measured clockwise
     * from straight up; the y term is subtracted because screen y grows downward. For example,
     * bearing 90 on a 300 by 300 knob gives x = 150 + 100 = 250 and y = 150.
     */
    private static void touch(View knob, float bearing) {
        double r = Math.toRadians(bearing);
        float x = knob.getWidth() / 2f + (float) Math.sin(r) * knob.getWidth() / 3f;
        float y = knob.getHeight() / 2f - (float) Math.cos(r) * knob.getHeight() / 3f;
        AppHost.touch(knob, MotionEvent.ACTION_DOWN, x, y);
        AppHost.touch(knob, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void volumeKnobMainAndOtherTab() {
        host = AppHost.start(dsp);
        KnobView knob = (KnobView) host.view(R.id.knob);
        // Straight up is the middle of the 300-degree sweep: 30 of 60, sent as gain 70.
        touch(knob, 0);
        host.until(() -> {
            // All six main-tab rows must carry the same encoded gain before the condition holds.
            for (int i = 0; i < 6; i++) {
                if (dsp.slot(BandIdTable.sliderRowIds[i]) != ValueCodec.encodeGain(false, 70)) return false;
            }
            return true;
        }, 10000);
        assertEquals("30", host.text(R.id.tv_knob_value));
        for (int i = 0; i < 6; i++) {
            assertEquals(ValueCodec.encodeGain(false, 70), dsp.slot(BandIdTable.sliderRowIds[i]));
        }

        // The second child of the tab strip moves the knob to other rows, and the 300 ms run lets
        // the selection take effect.
        ViewGroup tabs = (ViewGroup) host.view(R.id.tab_view_vol);
        tabs.getChildAt(1).performClick();
        host.run(300);
        assertTrue(tabs.getChildAt(1).isSelected());
        // Right is 240 degrees into the sweep: 48, sent as gain 88 to the two other rows.
        touch(knob, 90);
        host.until(() -> dsp.slot(BandIdTable.gainRowIds[0]) == ValueCodec.encodeGain(false, 88)
                && dsp.slot(BandIdTable.gainRowIds[1]) == ValueCodec.encodeGain(false, 88), 10000);
        assertEquals("48", host.text(R.id.tv_knob_value));
        assertEquals(ValueCodec.encodeGain(false, 88), dsp.slot(BandIdTable.gainRowIds[0]));
        assertEquals(ValueCodec.encodeGain(false, 88), dsp.slot(BandIdTable.gainRowIds[1]));
        // Slider row 0 still holds gain 70, which shows that turning the knob on the second tab
        // leaves the main rows alone.
        assertEquals(ValueCodec.encodeGain(false, 70), dsp.slot(BandIdTable.sliderRowIds[0]));
    }

    @Test
    public void backReturnsToMainPageAndExitAsks() {
        // No DSP is needed here, because only navigation and the exit dialog are tested.
        host = AppHost.start();
        // tab_view_vol inside layout_main stands for the main page; isShown turns false as soon as
        // any ancestor is hidden.
        View mainPage = host.view(R.id.layout_main).findViewById(R.id.tab_view_vol);
        host.tap(R.id.btn_page_musicplayer);
        assertFalse(mainPage.isShown());
        assertEquals(View.GONE, host.view(R.id.btn_input).getVisibility());
        host.tap(R.id.btn_back);
        assertTrue(mainPage.isShown());
        assertEquals(View.VISIBLE, host.view(R.id.btn_input).getVisibility());

        // BACK on the main page opens a confirmation: the negative button keeps the activity
        // running and the positive button finishes it.
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(300);
        assertFalse(host.activity.isFinishing());
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        assertTrue(host.activity.isFinishing());
    }
}
