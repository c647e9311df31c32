package com.bravevel.eqchart_rk_1.delay;

/**
 * What the EQ setup strip reports to the EQ page. Values are encoded slot values.
 */
public interface EqController {
	void onEqModeChanged(int mode);

	void onBypassChanged(boolean bypass);

	void onResetClick();

	void onGainChanged(int value);

	void onFrequencyChanged(int value);

	void onQChanged(int value);

	void onLowFilterFreqChanged(int value);

	void onHighFilterFreqChanged(int value);

	void onLimiterThresholdChanged(int value);

	void onLimiterAttackChanged(int value);

	void onLimiterReleaseTimeClick();

	void onBandDeselected();

	void onBandSelected(int band);

	void onFilterSelected(int side);

	void onFilterTypeClick(int side);

	void onFilterRateClick(int side);
}
