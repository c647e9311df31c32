package com.bravevel.eqchart_rk_1.delay;

/**
 * Drags on the EQ chart, as encoded slot values: the selected band's gain and frequency, and the
 * selected filter's cutoff.
 */
public interface EqBandListener {
	void onGainChanged(int value);

	void onFrequencyChanged(int value);

	void onFilterFreqChanged(int value);
}
