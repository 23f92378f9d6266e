package com.garmevel.traxxaslink.bart;

import static com.garmevel.traxxaslink.testing.GattModule.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.bart.message.MessageGetModeResponse;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkDatagramTest {
    // RX (node 5) to the app (node 0xE), packet 0x12, no payload; byte 9 of the packet is the CRC8
    private static final int[] DATAGRAM = {0xAA, 0xB0, 0x00, 0x0E, 0x00, 0xE0, 0x00, 0x50, 0x04, 0x4F, 0x12, 0x00, 0x01, 0x00};

    @Test
    public void aDatagramWithAWrongChecksumNeverReachesTheHandlers() throws Exception {
        MainViewModel viewModel = new MainViewModel(RuntimeEnvironment.getApplication());
        viewModel.setMainActivity(Robolectric.buildActivity(MainActivity.class).get());
        Link link = viewModel.link = new Link();
        // what initialize() sets up for the link test, which needs the catalogue for the rest
        link.telemetryDemux = new TelemetryDemux();
        link.addHandler(link, MessageGetModeResponse.class);
        link.transportAvailabilityChanged(link.transport, true);
        // a TX in its downloader ends the link test at once; network messages flow from then on
        link.packetsAvailable(packets(bytes(0xAA, 0x02, 0x00, 0x07, 0x01, 0x00, 0x00)));
        waitFor(link::isLinkAvailable);

        List<GarmevelMessage> handled = new CopyOnWriteArrayList<>();
        link.addHandler(handled::add, MessageNetwork.class);
        byte[] bad = bytes(DATAGRAM);
        bad[9]--;
        link.packetsAvailable(packets(bad, bytes(DATAGRAM)));
        waitFor(() -> !handled.isEmpty());
        assertEquals(1, handled.size());
        assertEquals((byte) 0x4F, ((MessageNetwork) handled.get(0)).transparentData[5]);
    }

    private static CopyOnWriteArrayList<byte[]> packets(byte[]... packets) {
        return new CopyOnWriteArrayList<>(packets);
    }

    /** Lets the link's timers run and its handlers (posted to the main thread) be called. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
