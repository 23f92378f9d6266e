/*
 * Stand-in part (see LinkModule): the ESC behind the receiver (node 0xC). It answers the app's
 * info request and BEC switch read and write datagrams from its fields, is listed with the
 * receiver in the receiver's device table, and takes the transmitter's lock command (0x17):
 * a status check is answered at once; a lock or unlock, in config mode only, is acknowledged
 * IN_PROGRESS, then done and reported by a completion (0xC2). It keeps every lock request it is
 * sent in lockRequests.
 */
package com.garmevel.traxxaslink.stubs.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Esc {
    static final int NODE = 0xC;
    static final int LOCK = 0x17;
    public static final int MAIN_UNLOCK = 0, MAIN_LOCK = 1, ALT_UNLOCK = 2, ALT_LOCK = 3, LOCK_STATUS = 4;
    static final byte IN_PROGRESS = 2, NOT_CONFIG_MODE = -1, NO_COMMUNICATION = -3, AUTHORIZATION_FAILED = -16;

    /** The ESC as a board (type, GUID, firmware) and its model number (GarmevelMessage.EscModel). */
    public final Board board;
    public int escModel;
    public int boardRev = 1;
    public long faultCount;
    /** 0 for 6 V, 1 for 7.4 V. */
    public int becSwitchType;
    public boolean mainLocked;
    public boolean altLocked;
    /** The lock commands the ESC was sent: [lock type][4-byte key][9-byte GUID]. */
    public final List<byte[]> lockRequests = new ArrayList<>();

    private Esc(Board board, int escModel) {
        this.board = board;
        this.escModel = escModel;
    }

    /** The ESC (its board, and its GarmevelMessage.EscModel value) behind the link module's receiver. */
    public static Esc install(LinkModule m, Board board, int escModel) {
        Esc esc = new Esc(board, escModel);
        esc.listen(m);
        return esc;
    }

    private void listen(LinkModule m) {
        m.onDatagram(NODE, 0x01, (module, d) -> module.sendDatagram(NODE, d.sourceNode, 0x02, d.transactionId, info()));
        m.onDatagram(NODE, 0x0D, (module, d) -> module.sendDatagram(NODE, d.sourceNode, 0x0E, d.transactionId, (byte) becSwitchType));
        m.onDatagram(NODE, 0x0F, (module, d) -> {
            becSwitchType = d.payload[0] & 0xFF;
            module.sendDatagram(NODE, d.sourceNode, 0x10, d.transactionId, (byte) 0);
        });
        m.onCommand(0x35, this::deviceTable);
        m.onCommand(LOCK, this::lock);
    }

    /** [board rev LE16][board model LE16][major][minor][inc][peer: 1 application][fault count LE32]. */
    private byte[] info() {
        return new byte[] {(byte) boardRev, (byte) (boardRev >> 8), (byte) escModel, (byte) (escModel >> 8),
                (byte) board.version[0], (byte) board.version[1], (byte) board.version[2], 1,
                (byte) faultCount, (byte) (faultCount >> 8), (byte) (faultCount >> 16), (byte) (faultCount >> 24)};
    }

    /** [status][entry][0][receiver type][2] then 33 bytes a device: the receiver, then this ESC. */
    private void deviceTable(LinkModule m, byte[] payload) {
        byte[] table = new byte[5 + 2 * 33];
        table[1] = payload.length > 0 ? payload[0] : 0;
        table[3] = (byte) (m.rx != null ? m.rx.type : 0);
        table[4] = 2;
        Board[] devices = {m.rx, m.rx != null ? board : null};
        for (int i = 0; i < 2; i++) {
            Board device = devices[i];
            if (device != null) {
                int at = 5 + 33 * i;
                System.arraycopy(device.guid, 0, table, at, 9);
                TransmitterCommands.ascii(table, at + 9, device.model);
                TransmitterCommands.ascii(table, at + 19, device.modelVersion);
                table[at + 29] = (byte) device.version[0];
                table[at + 30] = (byte) device.version[1];
                table[at + 31] = (byte) device.version[2];
                table[at + 32] = (byte) (device.type & 0x7F);
            }
        }
        m.reply(0x35, table);
    }

    /** [lock type][4-byte key][9-byte GUID]; answered [status][main locked][alt locked][lock type]. */
    private void lock(LinkModule m, byte[] payload) {
        lockRequests.add(payload.clone());
        int type = payload[0] & 0xFF;
        if (m.rx == null || payload.length < 14 || !Arrays.equals(Arrays.copyOfRange(payload, 5, 14), board.guid)) {
            lockReply(m, NO_COMMUNICATION, type);
            return;
        }
        if (type == LOCK_STATUS) {
            lockReply(m, (byte) 0, type);
            return;
        }
        if (m.systemMode != 2) {
            lockReply(m, NOT_CONFIG_MODE, type);
            return;
        }
        lockReply(m, IN_PROGRESS, type);
        byte[] g = board.guid;
        byte[] mainKey = {(byte) (0x23 ^ g[6]), (byte) (0x3F ^ g[8]), (byte) (0x1A ^ g[5]), (byte) (0x10 ^ g[7])};
        byte status = 0;
        if (type == MAIN_LOCK) {
            mainLocked = true;
            altLocked = true;
        } else if (type == MAIN_UNLOCK && Arrays.equals(Arrays.copyOfRange(payload, 1, 5), mainKey)) {
            mainLocked = false;
            altLocked = false;
        } else if (type == ALT_LOCK) {
            altLocked = true;
        } else if (type == ALT_UNLOCK && !mainLocked) {
            altLocked = false;
        } else {
            status = AUTHORIZATION_FAILED;
        }
        byte done = status;
        m.after(0.2, () -> m.reply(0xC2, (byte) LOCK, done));
    }

    private void lockReply(LinkModule m, byte status, int type) {
        m.reply(LOCK, status, (byte) (mainLocked ? 1 : 0), (byte) (altLocked ? 1 : 0), (byte) type);
    }
}
