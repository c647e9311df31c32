/*
 * Single-method callback that reports an integer level to whoever registers it.
 */
package com.bravevel.eqchart_rk_1.delay;

public interface LevelListener {
	/**
	 * VolumeFragment calls this on each knob turn with the angle converted to a 0 to 60 value.
	 */
	void onValueChanged(int value);
}
