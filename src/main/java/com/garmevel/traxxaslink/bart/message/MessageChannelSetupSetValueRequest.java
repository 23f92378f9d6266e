/*
 * Builds a request that writes one channel setting, optionally saving it; with the no-argument
 * constructor, channelId and settingId must be set before dataRepresentation.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageChannelSetupSetValueRequest extends GarmevelMessage {

    public ChannelSetupId channelId;
    public ChannelSettingId settingId;
    public int settingValue;
    public boolean save;

    public MessageChannelSetupSetValueRequest() {
        this.commandCode = CommandCode.TRX_CMD_SET_CH_SETTINGS.getCode();
    }

    public MessageChannelSetupSetValueRequest(ChannelSetupId channelId, ChannelSettingId id, int value, boolean save){
        this.commandCode = CommandCode.TRX_CMD_SET_CH_SETTINGS.getCode();
        this.channelId = channelId;
        this.settingId = id;
        this.settingValue = value;
        this.save = save;
    }

    @Override
    public byte[] dataRepresentation() {
        int id = this.channelId.ordinal();
        int valId = this.settingId.getVal();
        int val = this.settingValue;

        ByteBufferArray buffArray = new ByteBufferArray(255);
        // Six bytes are appended: the channel ordinal, the setting value id, the value's high then
        // low byte, 1 or 0 for save, and a trailing 0.
        buffArray.append(id);
        buffArray.append(valId);
        // Only the low 16 bits of the value go out, so -2 is sent as 0xFF 0xFE and 300 as 0x01
        // 0x2C.
        buffArray.append(0xFF & (val >> 8));
        buffArray.append(0xFF & val);
        buffArray.append(save ? 1 : 0);
        buffArray.append(0);

        return buffArray.toByteArray();
    }
}
