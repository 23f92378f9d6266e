/*
 * Checks GarmevelCRC's CRC-8 and CRC-16 routines against the well-known check values for the ASCII
 * digits "123456789".
 */
package com.garmevel.traxxaslink.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class GarmevelCRCTest {
    @Test
    public void bothGiveTheStandardCheckValues() {
        // US-ASCII pins the input to exactly these nine bytes.
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0xF4, GarmevelCRC.Crc8(0, check));                 // CRC-8, poly 0x07
        assertEquals(0x29B1, GarmevelCRC.Crc16_ccitt(0xFFFF, check));   // CRC-16/CCITT-FALSE
    }
}
