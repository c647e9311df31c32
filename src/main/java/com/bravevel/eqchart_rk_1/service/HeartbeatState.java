/*
 * Keeps a shared int value, read and write pending flags, and a tick counter, each access
 * synchronized on the instance.
 */
package com.bravevel.eqchart_rk_1.service;

public final class HeartbeatState
{
	private int value = 0;
	private boolean readPending = false;
	private boolean writePending = false;
	private int tick = 0;

	public final synchronized int getValue()
	{
		return value;
	}

	public final synchronized void setValue(int value)
	{
		this.value = value;
	}

	public final synchronized void setReadPending(boolean readPending)
	{
		this.readPending = readPending;
	}

	public final synchronized void setWritePending(boolean writePending)
	{
		this.writePending = writePending;
	}

	public final synchronized boolean isReadPending()
	{
		return readPending;
	}

	public final synchronized boolean isWritePending()
	{
		return writePending;
	}

	/**
	 * Returns true for ticks 1 to 59; the 60th call after a reset returns false and wraps tick to
	 * 0, so false comes once per 60 calls.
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
