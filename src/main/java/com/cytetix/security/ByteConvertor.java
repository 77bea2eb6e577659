/*
 * Packs ints into little-endian four-byte groups and back, and turns a hex string into bytes.
 */
package com.cytetix.security;

public abstract class ByteConvertor {
	public static int BytesToInt(byte[] buf, int off) {
		// Lowest index is least significant: {0x01,0x02,0x00,0x00} gives 513, and a top byte of
		// 0x80 or more wraps to a negative int, matching IntToBytes.
		return (0xFF & (int)buf[off]) + 0x100 * ((0xFF & (int)buf[off+1]) + 0x100*((0xFF & (int)buf[off+2]) + 0x100*(0xFF & (int)buf[off+3])));
	}
	
	public static void IntToBytes(int i, byte[] buf, int off)
	{
		buf[off] = (byte)(i & 0xff);
		buf[off+1] = (byte)((i >> 8) & 0xff);
		buf[off+2] = (byte)((i >> 16) & 0xff);
		buf[off+3] = (byte)((i >> 24) & 0xff);
	}

	public static byte[] hex2bin(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}
}
