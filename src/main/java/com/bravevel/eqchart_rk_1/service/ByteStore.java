/*
 * Holds three bytes and one flag, each access synchronized on the instance; an index outside 0 to
 * 2 throws ArrayIndexOutOfBoundsException.
 */
package com.bravevel.eqchart_rk_1.service;

public final class ByteStore
{
	private boolean flag = false;
	private byte[] bytes = new byte[3];

	public final synchronized byte getByte(int index)
	{
		return this.bytes[index];
	}

	public final synchronized void setByte(int index, byte value)
	{
		this.bytes[index] = value;
	}

	public final synchronized void setFlag(boolean flag)
	{
		this.flag = flag;
	}

	public final synchronized boolean isFlag()
	{
		return this.flag;
	}
}
