/*
 * Static helpers that turn ints and floats into four-byte big-endian arrays, turn four bytes back
 * into an int, and read a file's bytes into an array.
 */
package com.jalletia.assistant;

import java.io.FileInputStream;
import java.nio.ByteBuffer;

class Transfer {
	public static byte[] intToBytes(int value) {
		byte[] arr = new byte[4];
		for (int i = 0; i < arr.length; i++) {
			// Shifts of 24, 16, 8 and 0 put the most significant byte first, so 0x01020304 gives
			// {1, 2, 3, 4}.
			arr[i] = (byte) (value >> (24 - i * 8));
		}
		return arr;
	}

	public static int bytesToInt(byte[] arr) throws Exception {
		if (arr.length != 4) {
			throw new Exception("argument not 4 bytes");
		}

		int num = 0;
		for (int i = 0; i < arr.length; i++) {
			num <<= 8;
			num |= (arr[i] & 0xff);
		}
		return num;
	}

	public static byte[] floatToBytes(float value) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.putFloat(value);
		return buf.array();
	}
	public static byte[] stringToByte(String fileName) throws Exception {

		FileInputStream stream = new FileInputStream(fileName);
		int length = stream.available();
		byte[] arrData = new byte[length];
		stream.read(arrData);
		stream.close();
		return arrData;

	}
}
