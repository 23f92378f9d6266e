/*
 * Parses the reply to a setting write, reading the status at index 7 and, when it is not negative,
 * the channel, setting and signed 16-bit value it reports.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageChannelSetupSetValueResponse extends GarmevelMessage {

    public ChannelSetupId channelId;
    public ChannelSettingId settingId;
    public int status = -1;
    public int settingValue;

    public MessageChannelSetupSetValueResponse() {
        this.commandCode = CommandCode.TRX_CMD_SET_CH_SETTINGS.getCode();
        this.settingValue = 0;
    }

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        byte id = data[4];
        byte valId = data[5];
        byte save = data[6];
        byte status = data[7];
        this.status = status;

        // A negative status leaves channelId and settingId null and settingValue at 0.
        if(status < 0){
            return;
        }

        int settingVal = (data[8] << 8) | (0xFF & data[9]);
        settingVal = settingVal << 16 >> 16; // make sure the value is handled as a signed value

        // A channel byte outside the enum's ordinal range gives null instead of throwing.
        this.channelId = id >= 0 && id < ChannelSetupId.values().length ? ChannelSetupId.values()[id] : null;
        this.settingId = ChannelSettingId.fromVal(valId);
        this.settingValue = settingVal;
    }
}
