/*
 * Stand-in part (see LinkModule): the modes and receiver settings the stability, launch control
 * and training screens use. System mode get/set (0x31/0x30): a set is answered "in progress",
 * then completed (0xC2) once the mode is reached. Mode set (0x03, e.g. training mode) into
 * LinkModule.mode. The receiver's device table (0x35): the receiver and the first board behind
 * it. The receiver's parameters (datagrams to node 5: write 0x1B, read 0x1D), kept as sent.
 */
package com.garmevel.traxxaslink.stubs.device;

import java.util.Arrays;
import java.util.TreeMap;

public final class VehicleModes {
    static final int RX = 5, APP = 0xE;

    /** Receiver parameter id (1 stability mode, 2 drift, 3 disc brake) -> its 16 value bytes. */
    public final TreeMap<Integer, byte[]> rxParms = new TreeMap<>();
    /** How long a system mode change takes. */
    public double systemModeSeconds = 0.2;

    private VehicleModes() {
        // drift: throttle percent 50, spin-out assist off, both gains 100 (little endian)
        rxParms.put(2, Arrays.copyOf(new byte[] {50, 0, 100, 0, 100, 0}, 16));
    }

    static VehicleModes install(LinkModule m) {
        VehicleModes v = new VehicleModes();
        m.onCommand(0x31, (module, p) -> module.reply(0x31, (byte) module.systemMode, (byte) module.systemMode));
        m.onCommand(0x30, (module, p) -> {
            module.reply(0x30, (byte) 2, p[0]);
            module.after(v.systemModeSeconds, () -> {
                module.systemMode = p[0];
                module.reply(0xC2, (byte) 0x30, (byte) 0);
            });
        });
        m.onCommand(0x03, (module, p) -> {
            int previous = module.mode;
            module.mode = p[16];
            module.reply(0x03, (byte) previous, p[16], (byte) 0);
        });
        m.onCommand(0x35, VehicleModes::rxDeviceTable);
        m.onDatagram(RX, 0x1B, (module, d) -> {
            int id = (d.payload[0] & 0xFF) | (d.payload[1] & 0xFF) << 8;
            v.rxParms.put(id, Arrays.copyOfRange(d.payload, 2, 18));
            module.sendDatagram(RX, APP, 0x1C, d.transactionId, parm(id, v.rxParms.get(id)));
        });
        m.onDatagram(RX, 0x1D, (module, d) -> {
            int id = (d.payload[0] & 0xFF) | (d.payload[1] & 0xFF) << 8;
            module.sendDatagram(RX, APP, 0x1E, d.transactionId, parm(id, v.rxParms.getOrDefault(id, new byte[16])));
        });
        return v;
    }

    private static byte[] parm(int id, byte[] value) {
        byte[] payload = new byte[18];
        payload[0] = (byte) id;
        payload[1] = (byte) (id >> 8);
        System.arraycopy(value, 0, payload, 2, 16);
        return payload;
    }

    /** [status][entry][0][receiver type][count] then two 33-byte entries: id, model, version, app version, type. */
    private static void rxDeviceTable(LinkModule m, byte[] payload) {
        if (m.rx == null) {
            m.reply(0x35, (byte) -1);
            return;
        }
        Board[] boards = {m.rx, m.rx.devices.isEmpty() ? null : m.rx.devices.get(0)};
        byte[] table = new byte[5 + 2 * 33];
        table[1] = payload[0];
        table[3] = (byte) m.rx.type;
        table[4] = (byte) (boards[1] != null ? 2 : 1);
        int at = 5;
        for (Board board : boards) {
            if (board != null) {
                System.arraycopy(board.guid, 0, table, at, 9);
                TransmitterCommands.ascii(table, at + 9, board.model);
                TransmitterCommands.ascii(table, at + 19, board.modelVersion);
                table[at + 29] = (byte) board.version[0];
                table[at + 30] = (byte) board.version[1];
                table[at + 31] = (byte) board.version[2];
                table[at + 32] = (byte) (board.type & 0x7F);
            }
            at += 33;
        }
        m.reply(0x35, table);
    }
}
