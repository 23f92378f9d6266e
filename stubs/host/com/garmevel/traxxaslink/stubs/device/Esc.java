/*
 * Stand-in part (see LinkModule): the ESC behind the receiver (node 0xC), as the first board in
 * rx.devices, so that Telemetry answers its info request and VehicleModes lists it in the
 * receiver's device table. Here: its BEC switch (read and write datagrams) and its locks, set
 * by the transmitter's lock command (0x17): a status check is answered at once; a lock or unlock,
 * in config mode only, is acknowledged IN_PROGRESS, then done and reported by a completion
 * (0xC2). The main unlock takes the key made from the ESC's GUID. It keeps every lock request it
 * is sent in lockRequests.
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
    /** How long a lock or unlock takes. */
    static final double LOCK_SECONDS = 0.2;

    /** The ESC as a board: its type, GUID, firmware and (in model) its GarmevelMessage.EscModel value. */
    public final Board board;
    /** 0 for 6 V, 1 for 7.4 V. */
    public int becSwitchType;
    public boolean mainLocked;
    public boolean altLocked;
    /** The lock commands the ESC was sent: [lock type][4-byte key][9-byte GUID]. */
    public final List<byte[]> lockRequests = new ArrayList<>();

    private Esc(Board board) {
        this.board = board;
    }

    /** Puts the ESC behind the link module's receiver. */
    public static Esc install(LinkModule m, Board board) {
        Esc esc = new Esc(board);
        m.rx.devices.add(0, board);
        m.onDatagram(NODE, 0x0D, (module, d) -> module.sendDatagram(NODE, d.sourceNode, 0x0E, d.transactionId, (byte) esc.becSwitchType));
        m.onDatagram(NODE, 0x0F, (module, d) -> {
            esc.becSwitchType = d.payload[0] & 0xFF;
            module.sendDatagram(NODE, d.sourceNode, 0x10, d.transactionId, (byte) 0);
        });
        m.onCommand(LOCK, esc::lock);
        return esc;
    }

    /** [lock type][4-byte key][9-byte GUID]; answered [status][main locked][alt locked][lock type]. */
    private void lock(LinkModule m, byte[] payload) {
        lockRequests.add(payload.clone());
        int type = payload[0] & 0xFF;
        if (m.rx == null || !m.rx.devices.contains(board) || payload.length < 14
                || !Arrays.equals(Arrays.copyOfRange(payload, 5, 14), board.guid)) {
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
        byte[] key = Arrays.copyOfRange(payload, 1, 5);
        m.after(LOCK_SECONDS, () -> {
            byte status = 0;
            if (type == MAIN_LOCK) {
                mainLocked = true;
                altLocked = true;
            } else if (type == MAIN_UNLOCK && Arrays.equals(key, mainKey)) {
                mainLocked = false;
                altLocked = false;
            } else if (type == ALT_LOCK) {
                altLocked = true;
            } else if (type == ALT_UNLOCK && !mainLocked) {
                altLocked = false;
            } else {
                status = AUTHORIZATION_FAILED;
            }
            m.reply(0xC2, (byte) LOCK, status);
        });
    }

    private void lockReply(LinkModule m, byte status, int type) {
        m.reply(LOCK, status, (byte) (mainLocked ? 1 : 0), (byte) (altLocked ? 1 : 0), (byte) type);
    }
}
