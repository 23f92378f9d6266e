/*
 * Builds the payload that selects a channel setup mode: a constant leading 1, then the mode's enum
 * ordinal.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageChannelSetupModeRequest extends GarmevelMessage {

    public ChannelSetupMode mode;

    public MessageChannelSetupModeRequest() {
        this.commandCode = CommandCode.TRX_CMD_CHANNEL_SETUP_MODE.getCode();
    }

    @Override
    public byte[] dataRepresentation() {
        ByteBufferArray buffArray = new ByteBufferArray(255);

        // mode must be set before this is called, and reordering ChannelSetupMode changes the byte
        // sent.
        byte whichMode = (byte) this.mode.ordinal();
        buffArray.append(1);
        buffArray.append(whichMode);

        return buffArray.toByteArray();
    }
}
