package com.bravevel.eqchart_rk_1.dialog;

/**
 * Receives GainDialog's edits as they happen and its closing.
 */
public interface GainDialogListener {
    /** The gain as shown, 0..60. */
    void onGainChanged(int gain);

    /** The delay in delay-word units, 1000 per 48 steps (µs). */
    void onDelayPreview(int ticks);

    void onDialogClosed();
}
