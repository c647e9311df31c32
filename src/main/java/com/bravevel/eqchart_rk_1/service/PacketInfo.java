/*
 * Stores text and integer fields set one by one under the instance lock. decodeText fills the text
 * from raw bytes, while the other setters store their values unchanged.
 */
package com.bravevel.eqchart_rk_1.service;

import java.io.UnsupportedEncodingException;

/**
 * One folder of the DSP's USB stick (its command, name, three parameters, two flags), each access
 * synchronized across threads.
 */
public final class PacketInfo
{
	private int command = 0;
	/**
	 * Null until setText or a successful decodeText.
	 */
	private String text;
	private int param1 = 0;
	private int param2 = 0;
	private int param3 = 0;
	private boolean primaryFlag = false;
	private boolean secondaryFlag = false;

	public final synchronized int getCommand()
	{
		return command;
	}

	public final synchronized void setCommand(int command)
	{
		this.command = command;
	}

	public final synchronized void setText(String text)
	{
		this.text = text;
	}

	public final synchronized void setFlagF(boolean primaryFlag)
	{
		this.primaryFlag = primaryFlag;
	}

	public final synchronized void decodeText(byte[] bytes, int length)
	{
		try
		{
			// Java's charset name Unicode is UTF-16: a leading byte order mark picks the byte
			// order, otherwise big-endian, so length counts bytes and 10 bytes without a mark give
			// 5 characters.
			text = new String(bytes, 0, length, "Unicode");
		}
		catch (UnsupportedEncodingException e)
		{
			// On failure the earlier text is kept.
			e.printStackTrace();
		}
	}

	public final synchronized int getParam1()
	{
		return param1;
	}

	public final synchronized void setParam1(int param1)
	{
		this.param1 = param1;
	}

	public final synchronized void setFlagG(boolean secondaryFlag)
	{
		this.secondaryFlag = secondaryFlag;
	}

	public final synchronized int getParam2()
	{
		return param2;
	}

	public final synchronized void setParam2(int param2)
	{
		this.param2 = param2;
	}

	public final synchronized int getParam3()
	{
		return param3;
	}

	public final synchronized void setParam3(int param3)
	{
		this.param3 = param3;
	}

	public final synchronized String getText()
	{
		return text;
	}

	public final synchronized boolean isFlagF()
	{
		return primaryFlag;
	}

	/**
	 * Reports the flag stored by setFlagG.
	 */
	public final synchronized boolean isListed()
	{
		return secondaryFlag;
	}
}
