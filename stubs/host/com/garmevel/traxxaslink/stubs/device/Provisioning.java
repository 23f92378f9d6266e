/*
 * Stand-in part (see LinkModule): the provisioning sync's commands, answered from the module's
 * state: system mode (run/config), the receiver's route table (the receiver and the boards in
 * rx.devices) and an expander's device table (the sensors in its devices).
 */
package com.garmevel.traxxaslink.stubs.device;

import java.util.ArrayList;
import java.util.List;

final class Provisioning {
    private Provisioning() {}

    static void install(LinkModule m) {
        m.onCommand(0x30, (module, payload) -> {
            module.systemMode = payload[0];
            module.reply(0x30, (byte) 0, payload[0]);
        });
        m.onCommand(0x32, Provisioning::routeTable);
        m.onCommand(0x34, Provisioning::deviceTable);
    }

    /** [status][count] then 10 entries of [address][type][9-byte id][app major minor inc][downloader major minor inc]. */
    private static void routeTable(LinkModule m, byte[] payload) {
        List<Board> routed = new ArrayList<>();
        if (m.rx != null) {
            routed.add(m.rx);
            routed.addAll(m.rx.devices);
        }
        byte[] table = new byte[2 + 10 * 17];
        table[1] = (byte) Math.min(10, routed.size());
        int at = 2;
        for (Board board : routed.subList(0, table[1])) {
            table[at++] = (byte) board.i2cAddress;
            table[at++] = (byte) board.type;
            System.arraycopy(board.guid, 0, table, at, 9);
            at += 9;
            for (int i = 0; i < 3; i++) {
                table[at + i] = (byte) board.version[i];
                table[at + 3 + i] = (byte) board.downloaderVersion[i];
            }
            at += 6;
        }
        m.reply(0x32, table);
    }

    /** Asked for by [entry][address][type][9-byte id]; answers [status][entry][count] then 33 bytes a device. */
    private static void deviceTable(LinkModule m, byte[] payload) {
        Board expander = null;
        if (m.rx != null) {
            for (Board board : m.rx.devices) {
                if (board.i2cAddress == (payload[1] & 0xFF) && board.type == (payload[2] & 0xFF)) {
                    expander = board;
                }
            }
        }
        if (expander == null) {
            m.reply(0x34, (byte) -1);
            return;
        }
        int count = Math.min(8, expander.devices.size());
        byte[] table = new byte[3 + 33 * count];
        table[1] = payload[0];
        table[2] = (byte) count;
        int at = 3;
        for (Board sensor : expander.devices.subList(0, count)) {
            System.arraycopy(sensor.guid, 0, table, at, 9);
            TransmitterCommands.ascii(table, at + 9, sensor.model);
            TransmitterCommands.ascii(table, at + 19, sensor.modelVersion);
            table[at + 29] = (byte) sensor.version[0];
            table[at + 30] = (byte) sensor.version[1];
            table[at + 31] = (byte) sensor.version[2];
            table[at + 32] = (byte) ((sensor.device << 4) | (sensor.slot & 0xF));
            at += 33;
        }
        m.reply(0x34, table);
    }
}
