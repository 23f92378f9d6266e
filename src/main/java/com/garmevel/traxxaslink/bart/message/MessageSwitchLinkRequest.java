/*
 * Builds the switch-link payload: the target board type's value as one byte, then two four-byte
 * blocks of zeros. The target is fixed at construction.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageSwitchLinkRequest extends GarmevelMessage
{
    private final BoardType _linkDevice;

    public MessageSwitchLinkRequest(BoardType linkDevice) {
        commandCode = CommandCode.TRX_CMD_SWITCH_LINK_CMD.getCode();
        _linkDevice = linkDevice;
    }

    public byte[] dataRepresentation() {
        ByteBufferArray arr = new ByteBufferArray(255);

        // The cast keeps only the low 8 bits of getVal().
        arr.append((byte)_linkDevice.getVal());
        byte[] empty = {0x00, 0x00, 0x00, 0x00};
        arr.append(empty);
        arr.append(empty);
        byte[] data = arr.toByteArray();
        return data;
    }

}
