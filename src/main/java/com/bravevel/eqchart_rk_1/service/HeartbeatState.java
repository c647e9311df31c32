package com.bravevel.eqchart_rk_1.service;

/**
 * Value, two flags and a tick counter shared between threads, each access synchronized.
 */
public final class HeartbeatState
{
	private int value = 0;
	private boolean primaryFlag = false;
	private boolean secondaryFlag = false;
	private int tick = 0;

	public final synchronized int getValue()
	{
		return value;
	}

	public final synchronized void setValue(int value)
	{
		this.value = value;
	}

	public final synchronized void setFlagB(boolean primaryFlag)
	{
		this.primaryFlag = primaryFlag;
	}

	public final synchronized void setFlagC(boolean secondaryFlag)
	{
		this.secondaryFlag = secondaryFlag;
	}

	public final synchronized boolean isFlagB()
	{
		return primaryFlag;
	}

	public final synchronized boolean isFlagC()
	{
		return secondaryFlag;
	}

	/**
	 * Returns true for 59 calls, then false on the 60th, when the tick restarts at 0. For example,
	 * from tick 0, calls 1 to 59 give true and call 60 gives false.
	 */
	public final synchronized boolean advanceCounter()
	{
		boolean flag = false;

		tick++;
		if (tick >= 60)
		{
			tick = 0;
		}
		else
		{
			flag = true;
		}

		return flag;
	}

	public final synchronized void resetCounter()
	{
		tick = 0;
	}
}
