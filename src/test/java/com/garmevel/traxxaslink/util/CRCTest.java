package com.garmevel.traxxaslink.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class CRCTest {
    @Test
    public void x25AccumulatorGivesTheStandardCheckValue() {
        // CRC-16 with the X.25 polynomial, init 0xFFFF and no final xor: check value 0x6F91
        assertEquals(0x6F91, CRC.crc_calculate("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0xFFFF, CRC.crc_calculate(new byte[0]));
    }
}
