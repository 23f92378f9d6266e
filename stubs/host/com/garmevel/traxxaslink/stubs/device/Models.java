/*
 * Stand-in part (see LinkModule): the vehicle models the transmitter and receiver are given.
 * The transmitter's model memory (30 slots of the 96-byte model record, read, written, cleared
 * one by one or all but the active one), the model type it is set to (which it hands on to the
 * linked receiver, and then reports), and the model information objects written into the
 * receiver (model info 1 and 2, the transmitter blob). All answers come from this state.
 */
package com.garmevel.traxxaslink.stubs.device;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class Models {
    public static final int SLOTS = 30;
    /** Record layout: 9 GUID, attrib, 4 assignments, 2 x 10 drive, 3 x 6 aux, 10 number, 10 version, 24 name. */
    public static final int RECORD = 96;
    static final int ATTRIB = 9, CH_REVERSED = 13, DRIVE = 14, AUX = 34, NUMBER = 52, VERSION = 62, NAME = 72;
    static final int LOCKED = 1 << 2;
    static final int IN_PROGRESS = 2;
    /** How long the receiver takes to take a model. */
    static final double RECEIVER_WRITE_SECONDS = 0.2;

    /** The model records of the memory slots; null for an empty slot. */
    public final byte[][] slots = new byte[SLOTS][];
    /** The slot of the model the transmitter drives, or -1. */
    public int activeSlot = -1;
    /** The last model type the transmitter was set to, as it came (part number, version, channels, effects). */
    public byte[] modelType;
    /** What the app wrote into the receiver, by object (0 model info 1, 5 model info 2, 4 transmitter blob). */
    public final Map<Integer, byte[]> receiverObjects = new HashMap<>();

    private final LinkModule module;

    private Models(LinkModule module) {
        this.module = module;
    }

    static Models install(LinkModule m) {
        Models models = new Models(m);
        m.onCommand(0x10, models::read);
        m.onCommand(0x11, models::write);
        m.onCommand(0x15, models::delete);
        m.onCommand(0x16, models::deleteInactive);
        m.onCommand(0x63, models::setModelType);
        m.onDatagram(5, 0x19, models::receiverInfo);
        return models;
    }

    /** Puts a receiver's model into a slot, as binding it to the transmitter does. */
    public byte[] store(int slot, Board receiver, String name) {
        byte[] record = new byte[RECORD];
        System.arraycopy(receiver.guid, 0, record, 0, 9);
        TransmitterCommands.ascii(record, NUMBER, receiver.model);
        TransmitterCommands.ascii(record, VERSION, receiver.modelVersion);
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, record, NAME, Math.min(24, text.length));
        slots[slot] = record;
        return record;
    }

    public boolean isLocked(int slot) {
        return slots[slot] != null && (slots[slot][ATTRIB] & LOCKED) != 0;
    }

    /** [0][0][slot][0] -> [section][status][slot][active] + the record (zeros when empty). */
    private void read(LinkModule m, byte[] payload) {
        int slot = payload[2] & 0xFF;
        byte[] answer = new byte[4 + RECORD];
        answer[2] = (byte) slot;
        if (slot >= SLOTS) {
            answer[1] = -1;
        } else if (slots[slot] != null) {
            answer[3] = (byte) (slot == activeSlot ? 1 : 0);
            System.arraycopy(slots[slot], 0, answer, 4, RECORD);
        }
        m.reply(0x10, answer);
    }

    /** [0][0][slot][0] + the record; answered with the mode and power limiter. */
    private void write(LinkModule m, byte[] payload) {
        int slot = payload[2] & 0xFF;
        if (slot < SLOTS && payload.length >= 4 + RECORD) {
            slots[slot] = Arrays.copyOfRange(payload, 4, 4 + RECORD);
        }
        m.reply(0x11, (byte) m.mode, (byte) (m.powerLimiter >> 8), (byte) m.powerLimiter);
    }

    /** [slot][0] -> [slot][status]: the active and locked slots stay. */
    private void delete(LinkModule m, byte[] payload) {
        int slot = payload[0] & 0xFF;
        boolean clear = slot < SLOTS && slot != activeSlot && !isLocked(slot);
        if (clear) {
            slots[slot] = null;
        }
        m.reply(0x15, (byte) slot, (byte) (clear ? 0 : -1));
    }

    /** Clears every slot but the active one and the locked ones. */
    private void deleteInactive(LinkModule m, byte[] payload) {
        for (int slot = 0; slot < SLOTS; slot++) {
            if (slot != activeSlot && !isLocked(slot)) {
                slots[slot] = null;
            }
        }
        m.reply(0x16, (byte) 0);
    }

    /**
     * 10 part number, 10 version (all 0xFF: factory reset), channel reversals, channels, effects.
     * The transmitter hands the model to the linked receiver, answering "in progress" at once and
     * with a completion once the receiver has it; without a receiver it never completes.
     */
    private void setModelType(LinkModule m, byte[] payload) {
        modelType = payload.clone();
        if (payload.length < 59) {
            m.reply(0x63, (byte) -1);
            return;
        }
        m.reply(0x63, (byte) IN_PROGRESS);
        Board receiver = m.rx;
        if (receiver == null) {
            return;
        }
        m.after(RECEIVER_WRITE_SECONDS, () -> {
            if (m.rx != receiver) {
                return;
            }
            boolean reset = (payload[10] & 0xFF) == 0xFF;
            receiver.model = reset ? "" : text(payload, 0);
            receiver.modelVersion = reset ? "" : text(payload, 10);
            int slot = slotOf(receiver);
            if (reset) {
                slots[slot] = null;
            } else {
                byte[] record = store(slot, receiver, "");
                record[CH_REVERSED] = payload[20];
                System.arraycopy(payload, 21, record, DRIVE, 2 * 10);
                System.arraycopy(payload, 41, record, AUX, 3 * 6);
            }
            activeSlot = reset ? -1 : slot;
            m.reply(0xC2, (byte) 0x63, (byte) 0);
        });
    }

    /** The slot holding the receiver, else the first empty one, else the last. */
    private int slotOf(Board receiver) {
        int empty = -1;
        for (int slot = SLOTS - 1; slot >= 0; slot--) {
            if (slots[slot] != null && Arrays.equals(Arrays.copyOf(slots[slot], 9), receiver.guid)) {
                return slot;
            }
            if (slots[slot] == null) {
                empty = slot;
            }
        }
        return empty >= 0 ? empty : SLOTS - 1;
    }

    /**
     * The receiver's information objects: [command][object][status][packet][length] + data, written
     * in packets of up to 100 bytes (command 2 "continue", then 0 for the last). Each packet is
     * acknowledged with the same header: status 1 "send the next", 0 "done".
     */
    private void receiverInfo(LinkModule m, LinkModule.Datagram d) {
        if (m.rx == null || d.payload.length < 5) {
            return;
        }
        int command = d.payload[0], object = d.payload[1], packet = d.payload[3] & 0xFF, length = d.payload[4] & 0xFF;
        if (command != 0 && command != 2) {
            TesterTools.readReceiverObject(m, d, receiverObjects.get(object));
            return;
        }
        byte[] data = Arrays.copyOfRange(d.payload, 5, Math.min(d.payload.length, 5 + length));
        byte[] sofar = packet == 0 ? new byte[0] : receiverObjects.getOrDefault(object, new byte[0]);
        byte[] joined = Arrays.copyOf(sofar, 100 * packet + data.length);
        System.arraycopy(data, 0, joined, 100 * packet, data.length);
        receiverObjects.put(object, joined);
        m.sendDatagram(5, 0xE, 0x1A, d.transactionId, (byte) command, (byte) object, (byte) (command == 2 ? 1 : 0), (byte) packet, (byte) length);
    }

    private static String text(byte[] bytes, int at) {
        int end = at;
        while (end < at + 10 && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, at, end - at, StandardCharsets.US_ASCII);
    }
}
