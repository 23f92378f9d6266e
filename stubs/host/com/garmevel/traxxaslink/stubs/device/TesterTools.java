/*
 * Stand-in part (see LinkModule): what the Test page's tools ask of the vehicle beyond the other
 * parts.
 * - Reads of the receiver's info objects (RX info request 0x19 with command read 1 or read on 3,
 *   [command][object][status][packet number][length]) from what Models keeps of the app's writes:
 *   answered 0x1A with the bytes at packet number x 100, or "not found" (5) with none when the
 *   object was never written or is shorter.
 * - The receiver's accelerometer stream (node 5, 0x25 [endpoint][interval ms LE16], 0 stops it):
 *   every interval a 0x26 with the last ten 20 ms readings of `accel`, the receiver's
 *   acceleration in hundredths of g, counted back from the receiver's clock.
 * - The lighting module's firmware update (node 0xB), once spsFirmware() put it on the network:
 *   0xFA enters its bootloader (0xFFFA [1]); each block 0xFFFB [last][CRC-16 LE of the image so
 *   far][data], numbered from 1 in the transaction byte, is taken in order and answered 0xFFFC [1],
 *   or [0xF0] when out of order, outside the bootloader or not matching its CRC; a block sent
 *   again is answered again, not stored twice. After the last block the module runs the image it
 *   received (`spsImage`) and leaves the bootloader, reporting the version in the image's header
 *   (bytes 2-4, as in the bundled images); in the bootloader it answers the boot ping 0xFFFD.
 */
package com.garmevel.traxxaslink.stubs.device;

import android.os.SystemClock;

import com.garmevel.traxxaslink.util.GarmevelCRC;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public final class TesterTools {
    static final int RX = 5, SPS = 0xB;

    private static final Map<LinkModule, TesterTools> kTools = new WeakHashMap<>();

    /** The receiver's acceleration, x, y, z in hundredths of g. */
    public int[] accel = {0, 0, 0};
    /** The accelerometer stream's interval in ms, 0 while it is off. */
    public int accelInterval;
    /** The image the lighting module runs, as the last update left it; null before any. */
    public byte[] spsImage;
    public boolean spsInBootloader;
    private final ByteArrayOutputStream spsReceived = new ByteArrayOutputStream();
    private int spsBlock;
    private Sps sps;

    private TesterTools() {}

    /** The module's tools state. */
    public static TesterTools of(LinkModule m) {
        return kTools.get(m);
    }

    static void install(LinkModule m) {
        TesterTools tools = new TesterTools();
        kTools.put(m, tools);
        m.onDatagram(RX, 0x25, tools::accelStream);
    }

    /** Puts the lighting module's bootloader on the network. */
    public TesterTools spsFirmware(LinkModule m, Sps sps) {
        this.sps = sps;
        m.onDatagram(SPS, 0xFA, this::spsEnterBoot);
        m.onDatagram(SPS, 0xFFFB, this::spsWrite);
        m.onDatagram(SPS, 0xFFFD, (module, d) -> {
            if (spsInBootloader) {
                module.sendDatagram(SPS, d.sourceNode, 0xFFFE, d.transactionId, (byte) 1);
            }
        });
        return this;
    }

    static void readReceiverObject(LinkModule m, LinkModule.Datagram d, byte[] object) {
        int packet = d.payload[3] & 0xFF, length = d.payload[4] & 0xFF;
        boolean found = object != null && 100 * packet + length <= object.length;
        byte[] reply = new byte[5 + (found ? length : 0)];
        System.arraycopy(d.payload, 0, reply, 0, 5);
        reply[2] = (byte) (found ? 0 : 5);
        reply[4] = (byte) (found ? length : 0);
        if (found) {
            System.arraycopy(object, 100 * packet, reply, 5, length);
        }
        m.sendDatagram(RX, d.sourceNode, 0x1A, d.transactionId, reply);
    }

    private void accelStream(LinkModule m, LinkModule.Datagram d) {
        boolean running = accelInterval > 0;
        accelInterval = (d.payload[1] & 0xFF) | (d.payload[2] & 0xFF) << 8;
        if (!running && accelInterval > 0) {
            accelReadings(m);
        }
    }

    /** [steering][throttle][t_last LE32] then ten [t_offset][x][y][z], t_offset in 20 ms steps. */
    private void accelReadings(LinkModule m) {
        if (accelInterval == 0 || !m.isConnected()) {
            accelInterval = 0;
            return;
        }
        byte[] payload = new byte[46];
        int last = (int) (SystemClock.uptimeMillis() / 20 * 20);
        for (int i = 0; i < 4; i++) {
            payload[2 + i] = (byte) (last >> (8 * i));
        }
        for (int i = 0; i < 10; i++) {
            payload[6 + 4 * i] = (byte) i;
            payload[7 + 4 * i] = (byte) accel[0];
            payload[8 + 4 * i] = (byte) accel[1];
            payload[9 + 4 * i] = (byte) accel[2];
        }
        m.sendDatagram(RX, 0xE, 0x26, 0, payload);
        m.after(accelInterval / 1000.0, () -> accelReadings(m));
    }

    private void spsEnterBoot(LinkModule m, LinkModule.Datagram d) {
        spsInBootloader = true;
        spsReceived.reset();
        spsBlock = 0;
        m.sendDatagram(SPS, d.sourceNode, 0xFFFA, d.transactionId, (byte) 1);
    }

    private void spsWrite(LinkModule m, LinkModule.Datagram d) {
        int block = d.transactionId;
        boolean again = spsInBootloader && block == spsBlock % 255;
        boolean next = spsInBootloader && block == (spsBlock + 1) % 255;
        int status = again ? 1 : 0xF0;
        if (next && d.payload.length > 3) {
            byte[] data = Arrays.copyOfRange(d.payload, 3, d.payload.length);
            byte[] image = Arrays.copyOf(spsReceived.toByteArray(), spsReceived.size() + data.length);
            System.arraycopy(data, 0, image, spsReceived.size(), data.length);
            int crc = (d.payload[1] & 0xFF) | (d.payload[2] & 0xFF) << 8;
            if ((GarmevelCRC.Crc16_ccitt(0xFFFF, image) & 0xFFFF) == crc) {
                spsReceived.write(data, 0, data.length);
                spsBlock++;
                status = 1;
                if (d.payload[0] == 1) {
                    spsImage = spsReceived.toByteArray();
                    spsInBootloader = false;
                    sps.version = new int[] {spsImage[2] & 0xFF, spsImage[3] & 0xFF, spsImage[4] & 0xFF};
                }
            }
        }
        m.sendDatagram(SPS, d.sourceNode, 0xFFFC, block, (byte) status);
    }
}
