/*
 * Builds the outgoing bind/link command payload from a board type and a bind command, both fixed
 * at construction; if either is null, the result is null.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageBindLinkRequest extends GarmevelMessage {
    public final TRX_CMD_BIND_CMD command;
    public final BoardType deviceType;

    public MessageBindLinkRequest(GarmevelMessage.BoardType deviceType, TRX_CMD_BIND_CMD command) {
        commandCode = CommandCode.TRX_CMD_LINKY_BINDY.getCode();
        this.deviceType = deviceType;
        this.command = command;
    }

    @Override
    public byte[] dataRepresentation(){
        if(this.deviceType == null || this.command == null){
            return null;
        }
        ByteBufferArray buffArray = new ByteBufferArray(255);
        // The command is sent as its enum ordinal, so reordering TRX_CMD_BIND_CMD changes the
        // bytes; the two zero blocks put eight zero bytes after the device type.
        buffArray.append(this.command.ordinal());
        buffArray.append(this.deviceType.getVal());
        byte[] zeros = {0, 0, 0, 0};
        buffArray.append(zeros);
        buffArray.append(zeros);
        return buffArray.toByteArray();
    }
}
