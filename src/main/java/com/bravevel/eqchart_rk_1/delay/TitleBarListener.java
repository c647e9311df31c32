/*
 * Callback for title bar taps: an action code plus the toggle state.
 */
package com.bravevel.eqchart_rk_1.delay;

public abstract interface TitleBarListener {
	
	abstract void onTitleAction(int itemIndex, boolean checked);
	
}
