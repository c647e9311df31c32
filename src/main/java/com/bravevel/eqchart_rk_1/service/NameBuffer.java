/*
 * Stores a fixed 14-byte name with pending flags under the instance lock. setName writes the name,
 * getNameLength measures it without trailing padding, and advanceCounter counts up to 20 before
 * wrapping.
 */
package com.bravevel.eqchart_rk_1.service;

/**
 * One stored DSP mode (preset): its 14-byte name, whether a recall, a name read or a save of it is
 * pending, and a tick counter, each access synchronized.
 */
public final class NameBuffer
{
	private boolean recallPending = false;
	private boolean nameReadPending = false;
	private boolean savePending = false;
	private int counter = 0;
	private byte[] name = new byte[14];

	public final synchronized void setRecallPending(boolean recallPending)
	{
		this.recallPending = recallPending;
	}

	/**
	 * Pads all 14 bytes with spaces first, so a shorter name leaves no bytes of the previous one;
	 * longer input is cut at 14 bytes.
	 */
	public final synchronized void setName(byte[] bytes)
	{
		for (int i = 0; i < 14; i++)
		{
			name[i] = ' ';
		}

		if (bytes.length < 14)
		{
			System.arraycopy(bytes, 0, name, 0, bytes.length);
		}
		else
		{
			System.arraycopy(bytes, 0, name, 0, 14);
		}
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public final synchronized byte[] getName()
	{
		return name;
	}

	/**
	 * Scans backward for the last byte that is not 0, space or -1; e.g. "ABC" followed by spaces
	 * gives 3, and a name of only padding gives 0.
	 */
	public final synchronized int getNameLength()
	{
		int length = 0;

		for (int i = 0; i < 14; i++)
		{
			if (name[14 - i - 1] != 0 && name[14 - i - 1] != ' ' && name[14 - i - 1] != -1)
			{
				length = 14 - i;
				break;
			}
		}

		return length;
	}

	public final synchronized void setNameReadPending(boolean nameReadPending)
	{
		this.nameReadPending = nameReadPending;
	}

	public final synchronized void setSavePending(boolean savePending)
	{
		this.savePending = savePending;
	}

	public final synchronized boolean isRecallPending()
	{
		return recallPending;
	}

	public final synchronized boolean isNameReadPending()
	{
		return nameReadPending;
	}

	public final synchronized boolean isSavePending()
	{
		return savePending;
	}

	/**
	 * True for counts 1 to 19; the 20th call returns false and wraps the counter to 0.
	 */
	public final synchronized boolean advanceCounter()
	{
		boolean flag = false;

		counter++;
		if (counter >= 20)
		{
			counter = 0;
		}
		else
		{
			flag = true;
		}

		return flag;
	}

	public final synchronized void resetCounter()
	{
		counter = 0;
	}
}
