package com.garmevel.traxxaslink.bart;

import static com.garmevel.traxxaslink.testing.GattModule.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectSetValueRequest;
import com.garmevel.traxxaslink.testing.GattModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    /**
     * Filled by the delegate's packetsAvailable; it starts empty in each test because JUnit builds
     * a new instance per test method.
     */
    private final List<byte[]> received = new ArrayList<>();
    private Transport transport;
    private GattModule module;

    @Before
    public void connect() {
        GattModule.viewModel();
        transport = new Transport(new Transport.TransportLayerDelegate() {
            @Override public void transportAvailabilityChanged(Transport t, boolean available) {}
            // Only delivered packets are recorded; availability changes are ignored.
            @Override public void packetsAvailable(CopyOnWriteArrayList<byte[]> packets) { received.addAll(packets); }
        });
        module = GattModule.connect(transport);
    }

    @Test
    public void packetsAreCutFromTheStreamByTheirBigEndianLength() {
        // a stray byte, an RX GUID reply split over two chunks with the next packet's start, and
        // a module packet (little-endian length) between them
        module.notifyApp(0x00, 0xAA, 0x61, 0x00, 0x0D, 1, 2, 3);
        module.notifyApp(4, 5, 6, 7, 8, 9, 0xBB, 0x11, 0x05, 0x00, 0x00, 0xAA, 0x07);
        module.notifyApp(0x00, 0x06, 0x00, 0x00);
        module.tick(6);
        // Only the two big-endian packets reach the delegate; neither the stray byte nor the
        // little-endian packet does.
        assertEquals(2, received.size());
        assertArrayEquals(bytes(0xAA, 0x61, 0x00, 0x0D, 1, 2, 3, 4, 5, 6, 7, 8, 9), received.get(0));
        assertArrayEquals(bytes(0xAA, 0x07, 0x00, 0x06, 0x00, 0x00), received.get(1));
    }

    @Test
    public void aHeaderWithAnImpossibleLengthIsSkippedSoLaterPacketsStillArrive() {
        // 0xAA 0x61 with length 0 claims fewer bytes than its own four-byte header; the parser
        // moves past it and still finds the 6-byte packet right after.
        module.notifyApp(0xAA, 0x61, 0x00, 0x00, 0xAA, 0x07, 0x00, 0x06, 0x00, 0x00);
        module.tick(6);
        assertEquals(1, received.size());
        assertArrayEquals(bytes(0xAA, 0x07, 0x00, 0x06, 0x00, 0x00), received.get(0));
    }

    @Test
    public void aRequestGoesOutWithItsLengthBigEndian() {
        // A steering expo value of -200, with the boolean argument true.
        GarmevelMessage request = new MessageDriveEffectSetValueRequest(GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO, -200, true);
        transport.sendPacketData(request.getMessageData());   // as Link's outgoing queue does
        module.tick(3);
        // The request is 8 bytes long, written 0x00 0x08 high byte first, and -200 goes out as
        // 0xFF 0x38, its 16-bit two's complement (65536 - 200 = 65336 = 0xFF38).
        assertArrayEquals(bytes(0xAA, 0x43, 0x00, 0x08, GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO.getVal(), 0x01, 0xFF, 0x38), module.written());
    }
}
