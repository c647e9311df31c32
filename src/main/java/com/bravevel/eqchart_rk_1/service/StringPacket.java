package com.bravevel.eqchart_rk_1.service;

import java.io.UnsupportedEncodingException;

/**
 * One track of the DSP's USB stick: its name with a command, length and flag. The length is only what setLength stored and is
 * never derived from the text.
 */
public final class StringPacket
{
	private int command = 0;
	private String text;
	private int length = 0;
	private boolean flag = false;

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

	public final synchronized void setFlag(boolean value)
	{
		flag = value;
	}

	/**
	 * bytes counts bytes from offset 0 and is decoded as UTF-16. If decoding throws, the previous
	 * text is kept.
	 */
	public final synchronized void decodeText(byte[] buffer, int bytes)
	{
		try
		{
			text = new String(buffer, 0, bytes, "Unicode");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	public final synchronized int getLength()
	{
		return length;
	}

	public final synchronized void setLength(int length)
	{
		this.length = length;
	}

	public final synchronized String getText()
	{
		return text;
	}

	public final synchronized boolean isFlag()
	{
		return flag;
	}
}
