package com.bravevel.eqchart_rk_1.delay;

/**
 * Clicks on a band cell's gain, frequency or Q, with the band index.
 */
public interface BandListener {
    void onGainClick(int index);

    void onFrequencyClick(int index);

    void onQClick(int index);
}
