/*
 * Stand-in part (see LinkModule): one board of the vehicle's network as plain state, e.g. the
 * transmitter, the receiver, an expander, an ESC or a sensor. The stand-in answers from these
 * fields; tests and later features set or extend them.
 */
package com.garmevel.traxxaslink.stubs.device;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Board {
    /** A GarmevelMessage.BoardType value. */
    public int type;
    /** 9 bytes. */
    public byte[] guid = new byte[9];
    /** Application firmware major, minor, incremental. */
    public int[] version = {0, 0, 0};
    public int[] downloaderVersion = {0, 0, 0};
    public int i2cAddress;
    public int batteryAdc;
    /** Model number and model version (the vehicle model for a receiver, its own for a sensor). */
    public String model = "";
    public String modelVersion = "";
    /** Where a sensor sits on its expander. */
    public int slot;
    public int device;
    /** The last firmware image sent to this board, as it stored it (see Firmware). */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    /** The boards behind this one: the receiver's expander and ESC, the expander's sensors. */
    public final List<Board> devices = new ArrayList<>();

    public Board(int type, String guidHex, int... version) {
        this.type = type;
        for (int i = 0; i < 9 && 2 * i + 2 <= guidHex.length(); i++) {
            guid[i] = (byte) Integer.parseInt(guidHex.substring(2 * i, 2 * i + 2), 16);
        }
        if (version.length == 3) {
            this.version = version;
        }
    }

    /** The first board behind this one of one of the given types, or null. */
    public Board find(int... types) {
        for (Board board : devices) {
            for (int t : types) {
                if (board.type == t) {
                    return board;
                }
            }
        }
        return null;
    }
}
