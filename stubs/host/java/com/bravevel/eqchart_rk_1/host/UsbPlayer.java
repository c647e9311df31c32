// Part of the DSP stand-in (compiled with the tests and the start only): the hook through which
// FakeDsp hands the app's USB-player commands (cmd 0x72) to a USB-player stand-in.
package com.bravevel.eqchart_rk_1.host;

public interface UsbPlayer {
    /**
     * One (lo, hi, op) triple of a 0x72 frame, in frame order, on the main thread. op is the
     * opcode byte (0xA0 play, 0xA1 pause, 0xA4 previous, 0xA6 next, 0xAA repeat, 0xD0..0xD2 list
     * and track selection, see notes/service.md section 4), lo and hi its two value bytes (0..255).
     * Answers go back through FakeDsp.sendFrame(0x71, payload).
     */
    void onCommand(int lo, int hi, int op);
}
