/*
 * Feeds hand-built response bytes to GarmevelMessage.responseMessageForData and to a telemetry
 * message, then checks the parsed fields. Each frame opens with 0xAA and a big-endian total length
 * in its third and fourth bytes: 0x24 is the 36 bytes of the device-info frame, and 0x1A the 26
 * bytes of the status frame. A MainViewModel is built before each test; the status test also gives
 * it a Link, because how that frame's RX battery bytes are read depends on the transmitter's board
 * type.
 */
package com.garmevel.traxxaslink.bart;

import static com.garmevel.traxxaslink.testing.GattModule.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage.BoardType;
import com.garmevel.traxxaslink.bart.message.MessageGetDeviceInfoResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetNewDeviceStatusResponse;
import com.garmevel.traxxaslink.bart.message.MessageTelemetryExp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {
    /**
     * A fresh view model for each test; the status test attaches a Link to it.
     */
    private MainViewModel viewModel;

    @Before
    public void viewModel() {
        viewModel = new MainViewModel(RuntimeEnvironment.getApplication());
    }

    @Test
    public void deviceInfoGivesTheTransmitterAndReceiver() {
        // After the six-byte header come fourteen GUID bytes, then four four-byte entries of
        // version and board type; auxDevice is left null with an all-zero entry among them.
        MessageGetDeviceInfoResponse info = (MessageGetDeviceInfoResponse) GarmevelMessage.responseMessageForData(bytes(
                0xAA, 0x00, 0x00, 0x24, 0x00, 25,
                0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0, 0, 0, 0, 0,
                5, 0, 25, 25,   // TX app 5.0.25 on board 25
                1, 2, 0, 25,    // its downloader
                0, 0, 0, 0,
                8, 1, 2, 28));  // receiver 8.1.2 on board 28
        assertEquals(BoardType.BRD_BLE_TX_SW21085, info.txDevice.deviceType);
        assertEquals("5.0.25", info.txDevice.mainVersion.toString());
        // Only the first nine GUID bytes appear in the hex string; the five zero bytes after them
        // do not.
        assertEquals("010203040506070809", info.txDevice.deviceGUID);
        // Board 28 maps to this receiver type, the same type the status test expects for link
        // value 28.
        assertEquals(BoardType.BRD_TSM_RX_SW22008, info.rxDevice.deviceType);
        assertEquals("8.1.2", info.rxDevice.mainVersion.toString());
        assertNull(info.auxDevice);
    }

    @Test
    public void statusIsReadByKeyWhateverTheOrder() {
        viewModel.link = new Link();
        // Set so the parser treats the RX battery bytes as the comment below describes.
        viewModel.link.txBoardType = BoardType.BRD_BLE_TX_SW21085;
        // Each four-byte entry is a two-byte key and a two-byte value, given out of order (keys
        // 24, 0, 3, 1, 4) to show that fields are matched by key, not position.
        MessageGetNewDeviceStatusResponse status = (MessageGetNewDeviceStatusResponse) GarmevelMessage.responseMessageForData(bytes(
                0xAA, 0x07, 0x00, 0x1A, 0x00, 0x05,
                0x00, 24, 0x12, 0x34,   // session id
                0x00, 0, 0x02, 0xF0,    // TX battery ADC
                0x00, 3, 0x00, 28,      // active link
                0x00, 1, 0xE8, 0x03,    // RX battery ADC, byte-swapped behind this TX
                0x00, 4, 0x00, 28));    // RX connected
        // 0x02 0xF0 read high byte first is 2 × 256 + 240 = 752.
        assertEquals(752, status.txBatteryADC);
        // 0xE8 0x03 read low byte first is 0x03E8 = 1000.
        assertEquals(1000, status.rxBatteryADC);
        assertEquals(BoardType.BRD_TSM_RX_SW22008, status.activeDeviceType);
        assertEquals(BoardType.BRD_TSM_RX_SW22008, status.rxDeviceType);
        // 0x12 0x34 read high byte first gives 0x1234.
        assertEquals(0x1234, status.sessionId);
    }

    @Test
    public void expanderFieldsKeepTheirLowBitsAtAByteBoundary() {
        // The five bytes after the three-byte header hold four 10-bit fields packed high bit
        // first.
        MessageTelemetryExp telemetry = new MessageTelemetryExp();
        // temperature and volts, smart devices 1 and 2: four 10-bit fields of 512, 512, 512, 513
        telemetry.setValuesForData(bytes(0xAA, 0x00, 0x34, 0x80, 0x20, 0x08, 0x02, 0x01));
        // 10000000 00|100000 0000|1000 000000|10 00000001 splits into 512, 512, 512 and 513; sd_1
        // reads 512 and sd_2 the last field's 513, whose low eight bits are exactly the final byte
        // 0x01.
        assertEquals(Integer.valueOf(512), telemetry.numberForKey("sd_1"));
        assertEquals(Integer.valueOf(513), telemetry.numberForKey("sd_2"));
    }
}
