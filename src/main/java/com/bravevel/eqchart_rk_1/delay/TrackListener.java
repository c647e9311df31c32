package com.bravevel.eqchart_rk_1.delay;

/**
 * Receives the taps on a TrackView row; every call carries the row's track number.
 */
public interface TrackListener {
    void onGainClick(int track);

    /** The phase toggle of the row, with its new checked state. */
    void onInvertToggle(int track, boolean inverted);

    void onDelayClick(int track);
}
