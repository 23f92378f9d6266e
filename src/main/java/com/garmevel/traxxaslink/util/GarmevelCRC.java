package com.garmevel.traxxaslink.util;

/**
 * Checksums of the network datagrams and the firmware images. Both run most significant bit
 * first with no final xor; the seed is the starting register value.
 */
public class GarmevelCRC {
	private static final int CRC8_POLYNOMIAL = 0x07;
	private static final int CRC16_CCITT_POLYNOMIAL = 0x1021;

	/*
	 * @brief CRC-8 (polynomial x^8 + x^2 + x + 1) of a block of data.
	 */
	public static int Crc8(int seed, byte[] data) {
		int crc = seed & 0xFF;
		for (byte element : data) {
			crc ^= element & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ CRC8_POLYNOMIAL) & 0xFF : (crc << 1) & 0xFF;
			}
		}
		return crc;
	}

	/*
	 * @brief CRC-16 CCITT (polynomial x^16 + x^12 + x^5 + 1) of a block of data.
	 */
	public static int Crc16_ccitt(int seed, byte[] data) {
		int crc = seed & 0xFFFF;
		for (byte element : data) {
			crc ^= (element & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ CRC16_CCITT_POLYNOMIAL) & 0xFFFF : (crc << 1) & 0xFFFF;
			}
		}
		return crc;
	}
}
