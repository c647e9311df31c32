/*
 * Computes a bitwise 16-bit CRC over the first count bytes, returned in the low 16 bits of an int
 * with no final XOR.
 */
package com.bravevel.eqchart_rk_1.service;

public final class Crc16
{
	// CRC-16 with reflected polynomial 0xA001 and initial value 0xFFFF
	public static int computeCrc16(byte[] bytes, int count)
	{
		int crc = 65535;

		for (int i = 0; i < count; i++)
		{
			int value = bytes[i];
			// Sign-extended bytes such as -1 become 255 before mixing.
			if (value < 0)
			{
				value += 256;
			}

			crc ^= value & 0xFF;
			for (int j = 0; j < 8; j++)
			{
				byte carry = (byte)(crc & 1);

				crc >>= 1;
				if (carry == 1)
				{
					crc ^= 0xA001;
				}
			}
		}

		return crc;
	}
}
