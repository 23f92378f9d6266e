package com.garmevel.traxxaslink.util;

public class CRC {
	private static final int X25_INIT_CRC = 65535;		// 0xFFFF

	/*
	 * @brief Calculates the 16bit X.25 CRC Value for a block of data.
	 * @param data array to generate a crc for.
	 */
	public static int crc_calculate(byte[] data) {
		int crcTmp = X25_INIT_CRC;
		for (byte element : data) crcTmp = crc_accumulate(element, crcTmp);
		return crcTmp;
	}

	/*
	* @brief Accumulates the X.25 CRC by adding one char at a time.
	* The checksum should be initialized to X25_INIT_CRC and is returned after each accumulated byte.
   */
	public static int crc_accumulate(byte data, int crc) {
		int tmp = (data & 0xFF) ^ (crc & 0xFF);
		tmp &= 0xFF;
		tmp ^= (tmp << 4) & 0xFF;
		return tmp = (tmp >> 4 & 0xFFFF) ^ (crc >> 8 & 0xFF) ^ (tmp << 8 & 0xFFFF) ^ (tmp << 3 & 0xFFFF);
	}

}
