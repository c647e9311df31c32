package com.bravevel.eqchart_rk_1.delay;

/**
 * Receives the settings screen's actions. Source arguments use 0 for unlinked, otherwise a
 * group-offset source number.
 */
public abstract interface DeviceController {
	
	abstract void onPasswordSetup(boolean valid);
	
	abstract void resetFactory();
	
	/**
	 * The address is a slot number such as 1566, the value its encoded value.
	 */
	abstract void setParam(int address, int value);
	
	
	abstract void onLinkAllActive();
	
	
	abstract void setFrontSource(int link);
	
	abstract void setRearSource(int link);
	
	abstract void setSwSource(int link);
	
	abstract void setBSource(int link);
	
	abstract void setAllSource(int link);
	
	abstract void recallMode(int position);
	
	abstract void deleteMode(int position);
	
	
	abstract void saveMode(int position, byte[] name);
	
}
