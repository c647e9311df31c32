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
    private final FakeDsp dsp = FakeDsp.install(FakeDsp.DEFAULT_ADDRESS, FakeDsp.DEFAULT_NAME);
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** Starts, connects, unlocks the advanced pages and opens one. */
    private Ui open(int pageButton) {
        host = AppHost.start();
        host.connect(dsp);
        Ui ui = new Ui(host);
        ui.unlock("666666");
        ui.tap(pageButton);
        return ui;
    }

    private static void stepUp(View seekBar) {
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void saveRecallAndDeleteModes() {
        Ui ui = open(R.id.btn_page_setting);
        ui.tap(R.id.btn_setup_mode);
        ui.pick(1);
        assertEquals("Mode 2", ui.text(R.id.btn_setup_mode));
        ((EditText) ui.view(R.id.ed_mode_name)).setText("Road");
        ui.tap(R.id.btn_save_mode);
        ui.settle();
        assertEquals("Road", dsp.modeName(2));

        ui.tap(R.id.btn_setup_mode);
        ui.pick(4);
        ui.tap(R.id.btn_recall_mode);
        ui.settle();
        assertEquals(5, dsp.activeMode());
        assertTrue(ui.view(R.id.layout_main).findViewById(R.id.layout_dsp_mode_5).isSelected());

        ui.tap(R.id.btn_setup_mode);
        ui.pick(1);
        assertEquals("Road", ui.text(R.id.btn_setup_mode));
        ui.tap(R.id.btn_delete_mode);
        ui.answer(false);
        assertEquals("Road", dsp.modeName(2));
        ui.tap(R.id.btn_delete_mode);
        ui.answer(true);
        ui.settle();
        assertEquals("", dsp.modeName(2));
        ui.tap(R.id.btn_setup_mode);
        ui.pick(1);
        assertEquals("Mode 2", ui.text(R.id.btn_setup_mode));
    }

    @Test
    public void factoryResetAfterConfirming() {
        dsp.setSlot(BandIdTable.gain[2], 9);
        dsp.setModeName(4, "City");
        Ui ui = open(R.id.btn_page_setting);
        ui.tap(R.id.btn_reset_factory);
        ui.answer(false);
        assertEquals(9, dsp.slot(BandIdTable.gain[2]));
        ui.tap(R.id.btn_reset_factory);
        ui.answer(true);
        ui.settle();
        assertEquals(0, dsp.slot(BandIdTable.gain[2]));
        assertEquals("", dsp.modeName(4));
        SettingsFragment settings = (SettingsFragment) ui.host.activity.getFragmentManager()
                .findFragmentById(R.id.layout_setting);
        assertEquals(0, settings.btService.getSlotValue(BandIdTable.gain[2]));
    }

    @Test
    public void linkFrontCopiesAndSurvivesRestart() {
        dsp.setSlot(BandIdTable.gain[0] + 12, 77);
        Ui ui = open(R.id.btn_page_setting);
        ui.tap(R.id.btn_link_front);
        ui.pick(0);
        ui.host.run(1000);
        assertEquals(77, dsp.slot(BandIdTable.gain[1] + 12));
        assertTrue(((ToggleButton) ui.view(R.id.btn_link_front)).isChecked());
        assertTrue(ui.view(R.id.layout_group_1).isSelected());

        ui.host.stop();
        host = AppHost.start();
        Ui again = new Ui(host);
        assertTrue(again.view(R.id.layout_group_1).isSelected());
        EqFragment eq = (EqFragment) again.host.activity.getFragmentManager().findFragmentById(R.id.layout_eq);
        assertEquals(1, eq.linkCh12);
    }

    @Test
    public void noiseGateAndVolumesReachTheirSlots() {
        Ui ui = open(R.id.btn_page_setting);
        int gate = ValueCodec.toIndex(dsp.slot(1566)) + 1;
        ui.tap(R.id.btn_noise_gate_add);
        assertEquals(ValueCodec.levels[gate], dsp.slot(1566));
        assertEquals(String.valueOf(gate), ui.text(R.id.tv_noise_gate));

        SeekBar usb = (SeekBar) ui.view(R.id.seekbar_vol_usb);
        stepUp(usb);
        SeekBar bt = (SeekBar) ui.view(R.id.seekbar_vol_bt);
        stepUp(bt);
        stepUp(bt);
        ui.host.run(1000);
        assertEquals(ValueCodec.toValue(usb.getProgress()), dsp.slot(1909));
        assertEquals(ValueCodec.toValue(bt.getProgress()), dsp.slot(1901));
        assertEquals(String.valueOf(bt.getProgress()), ui.text(R.id.tv_vol_bt));
    }

    @Test
    public void mixerLevelsEnablesAndLabels() {
        Ui ui = open(R.id.btn_page_mixer);
        View in1 = ui.view(R.id.layout_mixer_in1);
        assertEquals("BT L", ui.text(R.id.tv_mixer_in_label));
        stepUp(in1.findViewById(R.id.seekbar_mixer));
        in1.findViewById(R.id.tv_mixer_in_label).performClick();
        ui.host.run(1000);
        int progress = ((SeekBar) in1.findViewById(R.id.seekbar_mixer)).getProgress();
        assertEquals(1 + progress * 256, dsp.slot(BandIdTable.meterIds[0]));

        ui.tap(R.id.btn_back);
        ui.tap(R.id.tv_input_2);
        ui.host.run(5000);
        ui.tap(R.id.btn_page_mixer);
        assertEquals("IN 1", ui.text(R.id.tv_mixer_in_label));
        assertEquals(View.VISIBLE, ui.view(R.id.layout_mixer_in4).getVisibility());
        ui.tap(R.id.rd_mixer_out2);
        stepUp(ui.view(R.id.layout_mixer_in3).findViewById(R.id.seekbar_mixer));
        ui.host.run(1000);
        assertEquals(5 * 256, dsp.slot(BandIdTable.curveIds[2 + 4]));
    }
}
