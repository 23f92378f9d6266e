/*
 * Stand-in part (see LinkModule): the vehicle's telemetry, as the dashboard polls and streams it.
 * The telemetry poll (TRX 0x28) gets the receiver's basic telemetry (type 1: its thermistor and
 * battery ADC readings and the motor's revolution period) or, with an expander (board type 3)
 * behind the receiver, the expander's bit-packed telemetry (type 2). Behind a receiver that is
 * not a legacy one the app asks for network streams, sent at the interval it asks for until it
 * asks for 0: the receiver's TSM readings (node 5, packet 0x12), the ESC's (info 0x02, telemetry
 * 0x04; an ESC board behind the receiver, its model number in Board.model) and the GPS expander
 * 2's (info 0x02, telemetry 0x05; board type 13 behind the receiver). Every value sent is packed
 * from the raw readings below and the boards' own fields; a test changes them as the car drives.
 */
package com.garmevel.traxxaslink.stubs.device;

import java.util.Arrays;
import java.util.List;

public class Telemetry {
    /** The receiver's thermistor ADC, 0-1023 (its battery ADC is the receiver Board's batteryAdc). */
    public int tempAdc;
    /** The time of one motor revolution in microseconds; 0 while the motor stands. */
    public long motorPeriodUs;
    /** GPS speed in 1/10 km/h and fix quality, from the expander or the GPS expander 2. */
    public int gpsSpeed, gpsQuality;
    /** The expanders' sensor slots 1-6 as measured (ADC counts, or 1/100 units on an EXP2); -1 empty. */
    public final int[] slots = {-1, -1, -1, -1, -1, -1};
    /** The TSM receiver's readings in 1/10000: angles (radians), accelerations (g) and rotation rates. */
    public int angleX, angleY, accelX, accelY, accelZ = 10000, gyroX, gyroY, gyroZ;
    public int rssi = -40, steeringPct, throttlePct;
    public boolean tsmOn, selfRightingOn, cruiseControlOn;
    /** The ESC's readings: electrical RPM, temperatures in 1/100 F, battery in 1/100 V, current in 1/100 A. */
    public int escErpm, escTemp, escVoltage, escCurrent, escBatteryPercent, escTherm1, escTherm2;

    private static final List<Integer> ESC_TYPES = Arrays.asList(8, 9, 10, 15, 16, 18, 19, 20, 21, 22, 23, 29, 30, 31, 32);
    private static final int TSM = 0, ESC = 1, EXP2 = 2;
    private final int[] streams = new int[3];
    private int transaction;

    static Telemetry install(LinkModule m) {
        Telemetry t = new Telemetry();
        m.onCommand(0x28, (module, payload) -> t.poll(module));
        m.onDatagram(5, 0x11, (module, d) -> t.stream(module, TSM, d, (d.payload[1] & 0xFF) | (d.payload[2] & 0xFF) << 8));
        m.onDatagram(0xC, 0x01, (module, d) -> {
            Board esc = t.esc(module);
            if (esc != null) {
                int model = esc.model.isEmpty() ? 0 : Integer.parseInt(esc.model);
                module.sendDatagram(0xC, d.sourceNode, 0x02, d.transactionId, (byte) 1, (byte) 0, (byte) model, (byte) (model >> 8),
                        (byte) esc.version[0], (byte) esc.version[1], (byte) esc.version[2], (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            }
        });
        m.onDatagram(0xC, 0x03, (module, d) -> {
            // flags: bit 0 start, bit 1 a whole number of seconds instead of milliseconds
            int flags = d.payload[0], value = d.payload[1] & 0xFF;
            t.stream(module, ESC, d, (flags & 1) == 0 ? 0 : (flags & 2) != 0 ? value * 1000 : value);
        });
        m.onDatagram(2, 0x01, (module, d) -> {
            Board exp2 = module.rx != null ? module.rx.find(13) : null;
            if (exp2 != null) {
                module.sendDatagram(2, d.sourceNode, 0x02, d.transactionId, (byte) exp2.version[0], (byte) exp2.version[1],
                        (byte) exp2.version[2], (byte) 1, (byte) 13, (byte) 0);
            }
        });
        m.onDatagram(2, 0x03, (module, d) -> t.stream(module, EXP2, d, (d.payload[0] & 0xFF) | (d.payload[1] & 0xFF) << 8));
        return t;
    }

    private Board esc(LinkModule m) {
        for (Board board : m.rx != null ? m.rx.devices : List.<Board>of()) {
            if (ESC_TYPES.contains(board.type)) {
                return board;
            }
        }
        return null;
    }

    /** [type][status 0][telemetry][6 bytes], at least 24 bytes with the TRX header. */
    private void poll(LinkModule m) {
        Board rx = m.rx;
        if (rx == null) {
            m.reply(0x28, (byte) 1, (byte) 1);
            return;
        }
        byte[] reply = new byte[24];
        if (rx.find(3) == null) {
            reply[0] = 1;
            put(reply, 2, tempAdc, 2);
            put(reply, 4, rx.batteryAdc, 2);
            put(reply, 6, motorPeriodUs, 4);
        } else {
            // The expander measures the motor's RPM itself; fields follow their mask bits in order.
            reply[0] = 2;
            Bits bits = new Bits(reply, 5);
            int mask = 0x6;
            bits.add(motorPeriodUs > 0 ? 60_000_000L / motorPeriodUs : 0, 16);
            bits.add(tempAdc, 10);
            bits.add(rx.batteryAdc, 10);
            if (gpsQuality > 0) {
                mask |= 0x8;
                bits.add(gpsSpeed, 11);
                bits.add(gpsQuality, 3);
            }
            for (int i = 0; i < 6; i++) {
                if (slots[i] >= 0) {
                    mask |= 0x10 << i;
                    bits.add(slots[i], 10);
                }
            }
            put(reply, 3, mask, 2);
        }
        m.reply(0x28, reply);
    }

    /** Sends the stream's packet now and then every interval, until another request replaces it. */
    private synchronized void stream(LinkModule m, int which, LinkModule.Datagram request, int intervalMs) {
        int generation = ++streams[which];
        if (intervalMs > 0) {
            tick(m, which, generation, request.sourceNode, intervalMs);
        }
    }

    private void tick(LinkModule m, int which, int generation, int toNode, int intervalMs) {
        synchronized (this) {
            if (streams[which] != generation || !m.isConnected() || m.rx == null) {
                return;
            }
            byte[] packet;
            if (which == TSM) {
                packet = new byte[26];
                packet[0] = (byte) ((selfRightingOn ? 1 : 0) | (cruiseControlOn ? 2 : 0) | (tsmOn ? 4 : 0));
                packet[1] = (byte) rssi;
                int[] values = {angleX, angleY, accelX, accelY, accelZ};
                for (int i = 0; i < 5; i++) {
                    little(packet, 2 + 2 * i, values[i], 2);
                }
                little(packet, 12, gyroX, 4);
                little(packet, 16, gyroY, 4);
                little(packet, 20, gyroZ, 4);
                packet[24] = (byte) steeringPct;
                packet[25] = (byte) throttlePct;
                m.sendDatagram(5, toNode, 0x12, ++transaction, packet);
            } else if (which == ESC && esc(m) != null) {
                packet = new byte[18];
                little(packet, 0, escErpm, 4);
                little(packet, 4, escTemp, 2);
                little(packet, 6, escVoltage, 2);
                packet[9] = (byte) escBatteryPercent;
                little(packet, 12, escTherm1, 2);
                little(packet, 14, escTherm2, 2);
                little(packet, 16, escCurrent, 2);
                m.sendDatagram(0xC, toNode, 0x04, ++transaction, packet);
            } else if (which == EXP2 && m.rx.find(13) != null) {
                packet = new byte[15];
                packet[0] = (byte) gpsQuality;
                little(packet, 1, gpsSpeed, 2);
                for (int i = 0; i < 6; i++) {
                    little(packet, 3 + 2 * i, slots[i] >= 0 ? slots[i] : 0xFFFF, 2);
                }
                m.sendDatagram(2, toNode, 0x05, ++transaction, packet);
            }
        }
        m.after(intervalMs / 1000.0, () -> tick(m, which, generation, toNode, intervalMs));
    }

    private static void put(byte[] data, int at, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            data[at + i] = (byte) (value >> (8 * (bytes - 1 - i)));
        }
    }

    private static void little(byte[] data, int at, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            data[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** Packs values most significant bit first, as the expander does; what passes its 13 bytes is lost. */
    private static class Bits {
        private final byte[] data;
        private int bit;

        Bits(byte[] data, int start) {
            this.data = data;
            this.bit = start * 8;
        }

        void add(long value, int width) {
            for (int i = width - 1; i >= 0; i--, bit++) {
                if (bit < (5 + 13) * 8 && ((value >> i) & 1) != 0) {
                    data[bit / 8] |= (byte) (0x80 >> (bit % 8));
                }
            }
        }
    }
}
