/*
 * Exercises the advanced settings and mixer pages against a FakeDsp: saving, recalling and
 * deleting modes, factory reset, the front link, noise gate and source volumes, and mixer levels.
 * Each test goes through open, which starts the host, unlocks the advanced pages and taps a page
 * button. The test then checks the DSP's slots and mode names, and in some cases the app's own
 * cached values. Slot values that must exist before connect are set on the DSP before open is
 * called.
 */
package com.bravevel.eqchart_rk_1.delay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ToggleButton;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.host.AppHost;
import com.bravevel.eqchart_rk_1.host.FakeDsp;
import com.bravevel.eqchart_rk_1.table.BandIdTable;
import com.bravevel.eqchart_rk_1.value.ValueCodec;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    /**
     * A fresh FakeDsp is created for each test instance.
     */
    private final FakeDsp dsp = FakeDsp.install(FakeDsp.DEFAULT_ADDRESS, FakeDsp.DEFAULT_NAME);
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** Starts, connects, unlocks the advanced pages and opens one. */
    private void open(int pageButton) {
        host = AppHost.start(dsp);
        // 666666 is the password these tests unlock the advanced pages with.
        host.unlock("666666");
        host.tap(pageButton);
    }

    /**
     * Sends a DPAD_RIGHT press straight to the bar; a SeekBar answers it by raising its progress
     * by its key increment and reports the change as coming from the user.
     */
    private static void stepUp(View seekBar) {
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void saveRecallAndDeleteModes() {
        open(R.id.btn_page_setting);
        host.tap(R.id.btn_setup_mode);
        // Picker entry 1 shows "Mode 2" and is mode 2 on the DSP, and entry 4 below is mode 5, so
        // picker indexes run one below mode numbers.
        host.pick(1);
        assertEquals("Mode 2", host.text(R.id.btn_setup_mode));
        ((EditText) host.view(R.id.ed_mode_name)).setText("Road");
        host.tap(R.id.btn_save_mode);
        host.settle();
        host.until(() -> dsp.modeName(2).equals("Road"), 10000);
        assertEquals("Road", dsp.modeName(2));

        host.tap(R.id.btn_setup_mode);
        host.pick(4);
        host.tap(R.id.btn_recall_mode);
        host.settle();
        host.until(() -> dsp.activeMode() == 5
                && host.view(R.id.layout_main).findViewById(R.id.layout_dsp_mode_5).isSelected(), 10000);
        assertEquals(5, dsp.activeMode());
        assertTrue(host.view(R.id.layout_main).findViewById(R.id.layout_dsp_mode_5).isSelected());

        host.tap(R.id.btn_setup_mode);
        host.pick(1);
        assertEquals("Road", host.text(R.id.btn_setup_mode));
        // A cancelled delete keeps the name; a confirmed delete empties it, and the picker then
        // falls back to its "Mode 2" label.
        host.tap(R.id.btn_delete_mode);
        host.answer(false);
        assertEquals("Road", dsp.modeName(2));
        host.tap(R.id.btn_delete_mode);
        host.answer(true);
        host.settle();
        host.until(() -> dsp.modeName(2).isEmpty(), 10000);
        assertEquals("", dsp.modeName(2));
        host.tap(R.id.btn_setup_mode);
        host.pick(1);
        assertEquals("Mode 2", host.text(R.id.btn_setup_mode));
    }

    @Test
    public void factoryResetAfterConfirming() {
        // gain[2] and mode 4's name are set beforehand so that a cancelled reset and a confirmed
        // reset can be told apart; the final wait also checks the app's cache, not only the DSP.
        dsp.setSlot(BandIdTable.gain[2], 9);
        dsp.setModeName(4, "City");
        open(R.id.btn_page_setting);
        host.tap(R.id.btn_reset_factory);
        host.answer(false);
        assertEquals(9, dsp.slot(BandIdTable.gain[2]));
        host.tap(R.id.btn_reset_factory);
        host.answer(true);
        host.settle();
        SettingsFragment settings = host.fragment(SettingsFragment.class);
        host.until(() -> dsp.slot(BandIdTable.gain[2]) == ValueCodec.gainToSlot(0) && dsp.modeName(4).isEmpty()
                && settings.btService.getSlotValue(BandIdTable.gain[2]) == ValueCodec.gainToSlot(0), 10000);
        // back to the factory's flat EQ
        assertEquals(ValueCodec.gainToSlot(0), dsp.slot(BandIdTable.gain[2]));
        assertEquals("", dsp.modeName(4));
        assertEquals(ValueCodec.gainToSlot(0), settings.btService.getSlotValue(BandIdTable.gain[2]));
    }

    @Test
    public void linkFrontCopiesAndSurvivesRestart() {
        // The front link is expected to copy the value at gain[0] + 12 into gain[1] + 12.
        dsp.setSlot(BandIdTable.gain[0] + 12, 77);
        open(R.id.btn_page_setting);
        host.tap(R.id.btn_link_front);
        host.pick(0);
        host.until(() -> dsp.slot(BandIdTable.gain[1] + 12) == 77, 10000);
        assertEquals(77, dsp.slot(BandIdTable.gain[1] + 12));
        assertTrue(((ToggleButton) host.view(R.id.btn_link_front)).isChecked());
        assertTrue(host.view(R.id.layout_group_1).isSelected());

        // The restart has no DSP, so the selected group and linkCh12 == 1 must come from what the
        // app stored itself.
        host.stop();
        host = AppHost.start();
        assertTrue(host.view(R.id.layout_group_1).isSelected());
        EqFragment eq = host.fragment(EqFragment.class);
        assertEquals(1, eq.linkCh12);
    }

    @Test
    public void noiseGateAndVolumesReachTheirSlots() {
        open(R.id.btn_page_setting);
        // gate is one index above the current level: if slot 1566 holds levels[3], gate is 4, and
        // one press must write levels[4] and show "4". This relies on toIndex mapping a slot value
        // back into levels.
        int gate = ValueCodec.toIndex(dsp.slot(1566)) + 1;
        host.tap(R.id.btn_noise_gate_add);
        host.until(() -> dsp.slot(1566) == ValueCodec.levels[gate], 10000);
        assertEquals(ValueCodec.levels[gate], dsp.slot(1566));
        assertEquals(String.valueOf(gate), host.text(R.id.tv_noise_gate));

        // The USB bar is stepped once and the BT bar twice, so the two volumes differ and a write
        // to the wrong slot would fail.
        SeekBar usb = (SeekBar) host.view(R.id.seekbar_vol_usb);
        stepUp(usb);
        SeekBar bt = (SeekBar) host.view(R.id.seekbar_vol_bt);
        stepUp(bt);
        stepUp(bt);
        // The expected values come from the bars' actual progress through volumeToSlot, so the
        // test does not depend on the key increment.
        host.until(() -> dsp.slot(1909) == ValueCodec.volumeToSlot(usb.getProgress())
                && dsp.slot(1901) == ValueCodec.volumeToSlot(bt.getProgress()), 10000);
        assertEquals(ValueCodec.volumeToSlot(usb.getProgress()), dsp.slot(1909));
        assertEquals(ValueCodec.volumeToSlot(bt.getProgress()), dsp.slot(1901));
        assertEquals(String.valueOf(bt.getProgress()), host.text(R.id.tv_vol_bt));
    }

    @Test
    public void mixerLevelsEnablesAndLabels() {
        open(R.id.btn_page_mixer);
        View in1 = host.view(R.id.layout_mixer_in1);
        assertEquals("BT L", host.text(R.id.tv_mixer_in_label));
        stepUp(in1.findViewById(R.id.seekbar_mixer));
        in1.findViewById(R.id.tv_mixer_in_label).performClick();
        // After the label tap, the expected slot is 1 plus progress times 256; for example,
        // progress 3 gives 769.
        host.until(() -> dsp.slot(BandIdTable.mixerBtIds[0])
                == 1 + ((SeekBar) in1.findViewById(R.id.seekbar_mixer)).getProgress() * 256, 10000);
        int progress = ((SeekBar) in1.findViewById(R.id.seekbar_mixer)).getProgress();
        assertEquals(1 + progress * 256, dsp.slot(BandIdTable.mixerBtIds[0]));

        host.tap(R.id.btn_back);
        // Switching to input tile 2 relabels the mixer rows "IN 1" onward and shows the fourth
        // input row; the 5000 ms run lets the source change go through.
        host.tap(R.id.tv_input_2);
        host.run(5000);
        host.tap(R.id.btn_page_mixer);
        host.until(() -> host.text(R.id.tv_mixer_in_label).equals("IN 1")
                && host.view(R.id.layout_mixer_in4).getVisibility() == View.VISIBLE, 10000);
        assertEquals("IN 1", host.text(R.id.tv_mixer_in_label));
        assertEquals(View.VISIBLE, host.view(R.id.layout_mixer_in4).getVisibility());
        host.tap(R.id.rd_mixer_out2);
        stepUp(host.view(R.id.layout_mixer_in3).findViewById(R.id.seekbar_mixer));
        // mixerInIds is read as four entries per output, so output 2 with input 3 is index 4 + 2;
        // this row's label was not tapped, so no 1 is added.
        host.until(() -> dsp.slot(BandIdTable.mixerInIds[2 + 4]) == 5 * 256, 10000);
        assertEquals(5 * 256, dsp.slot(BandIdTable.mixerInIds[2 + 4]));
    }
}
