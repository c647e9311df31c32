package com.bravevel.eqchart_rk_1.delay;

/**
 * The EQ page's way out: slot writes to the DSP and leaving the page.
 */
public interface EqCommander {
	void sendParam(int slot, int value);

	void closeEq();
}
