/*
 * Stand-in part (see LinkModule): the transmitter's answers to the app's discovery and status
 * poll (loopback, mode, device info, receiver GUID, model type, device status) and to bind/link,
 * all read from the module's state.
 */
package com.garmevel.traxxaslink.stubs.device;

import java.nio.charset.StandardCharsets;

final class TransmitterCommands {
    private TransmitterCommands() {}

    static void install(LinkModule m) {
        m.onCommand(0xD0, (module, payload) -> module.reply(0xD0, payload));
        m.onCommand(0x02, (module, payload) -> module.reply(0x02, (byte) module.mode, (byte) (module.powerLimiter >> 8), (byte) module.powerLimiter));
        m.onCommand(0x00, TransmitterCommands::deviceInfo);
        m.onCommand(0x61, (module, payload) -> module.reply(0x61, module.rx != null ? module.rx.guid : new byte[9]));
        m.onCommand(0x62, TransmitterCommands::modelType);
        m.onCommand(0x07, TransmitterCommands::deviceStatus);
        m.onCommand(0x76, (module, payload) -> module.reply(0x76, payload[0], payload[1], (byte) ((payload[1] & 0xFF) == module.tx.type ? 0 : 0xFF)));

        m.status.put(0, () -> m.tx.batteryAdc);
        m.status.put(1, () -> {
            int adc = m.rx != null ? m.rx.batteryAdc : 0;
            // TQi3 transmitters report this one byte-swapped
            return m.tx.type == 24 || m.tx.type == 25 ? ((adc & 0xFF) << 8) | ((adc >> 8) & 0xFF) : adc;
        });
        m.status.put(2, () -> m.gpsFix);
        m.status.put(3, () -> m.rx != null ? m.rx.type : 0);
        m.status.put(4, () -> m.rx != null ? m.rx.type : 0);
        m.status.put(5, () -> {
            Board expander = m.rx != null ? m.rx.find(3, 13) : null;
            return expander != null ? expander.type : 0;
        });
        m.status.put(7, () -> m.mode);
        m.status.put(24, () -> m.sessionId);
    }

    /** [pad][type][14 GUID bytes][app, downloader, radio, receiver: major minor inc type]. */
    private static void deviceInfo(LinkModule m, byte[] payload) {
        byte[] info = new byte[32];
        info[1] = (byte) m.tx.type;
        System.arraycopy(m.tx.guid, 0, info, 2, 9);
        version(info, 16, m.tx.version, m.tx.type);
        version(info, 20, m.tx.downloaderVersion, m.tx.type);
        if (m.rx != null) {
            version(info, 28, m.rx.version, m.rx.type);
        }
        m.reply(0x00, info);
    }

    private static void version(byte[] into, int at, int[] version, int type) {
        into[at] = (byte) version[0];
        into[at + 1] = (byte) version[1];
        into[at + 2] = (byte) version[2];
        into[at + 3] = (byte) type;
    }

    /** 10 ASCII bytes of model number, 10 of model version: the receiver's vehicle model. */
    private static void modelType(LinkModule m, byte[] payload) {
        byte[] type = new byte[20];
        if (m.rx != null) {
            ascii(type, 0, m.rx.model);
            ascii(type, 10, m.rx.modelVersion);
        }
        m.reply(0x62, type);
    }

    static void ascii(byte[] into, int at, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, into, at, Math.min(10, bytes.length));
    }

    /** [count BE16] then count x [key BE16][value BE16]. */
    private static void deviceStatus(LinkModule m, byte[] payload) {
        byte[] status = new byte[2 + 4 * m.status.size()];
        status[0] = (byte) (m.status.size() >> 8);
        status[1] = (byte) m.status.size();
        int at = 2;
        for (Integer key : m.status.keySet()) {
            int value = m.status.get(key).getAsInt();
            status[at++] = (byte) (key >> 8);
            status[at++] = (byte) (int) key;
            status[at++] = (byte) (value >> 8);
            status[at++] = (byte) value;
        }
        m.reply(0x07, status);
    }
}
