package com.bravevel.eqchart_rk_1.delay;

/**
 * Receives the settings screen's actions. Source arguments use 0 for unlinked, otherwise a
 * group-offset source number.
 */
public abstract interface DeviceController {
	
	abstract void onPasswordSetup(boolean valid);
	
	abstract void resetFactory();
	
	/**
	 * First argument is a slot number such as 1566, second the encoded value.
	 */
	abstract void setParam(int value1, int value2);
	
	
	abstract void onLinkAllActive();
	
	
	abstract void setFrontSource(int mask);
	
	abstract void setRearSource(int mask);
	
	abstract void setSwSource(int mask);
	
	abstract void setBSource(int mask);
	
	abstract void setAllSource(int mask);
	
	abstract void recallMode(int position);
	
	abstract void deleteMode(int position);
	
	
	abstract void saveMode(int position, byte[] name);
	
}
