/*
 * Builds a two-byte request asking for one channel setting: the channel's enum ordinal, then the
 * setting's value.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageChannelSetupGetValueRequest extends GarmevelMessage {

    public ChannelSetupId channelSetupId;
    public ChannelSettingId channelSettingId;

    public MessageChannelSetupGetValueRequest() {
        this.commandCode = CommandCode.TRX_CMD_GET_CH_SETTINGS.getCode();
    }

    @Override
    public byte[] dataRepresentation() {
        ByteBufferArray buffArray = new ByteBufferArray(255);

        // Both ids must be set first or this throws; the byte casts keep only the low eight bits.
        byte channelId = (byte) this.channelSetupId.ordinal();
        byte channelSettingVal = (byte) this.channelSettingId.getVal();
        buffArray.append(channelId);
        buffArray.append(channelSettingVal);

        return buffArray.toByteArray();
    }
}
