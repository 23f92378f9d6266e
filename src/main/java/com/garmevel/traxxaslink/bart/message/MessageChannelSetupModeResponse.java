package com.garmevel.traxxaslink.bart.message;

public class MessageChannelSetupModeResponse extends GarmevelMessage {

    /**
     * Mode value is null if the data is too short or the mode is out of range
     */
    public ChannelSetupMode mode;
    public int status;

    public MessageChannelSetupModeResponse() {
        this.commandCode = CommandCode.TRX_CMD_CHANNEL_SETUP_MODE.getCode();
    }

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        // Mode is read unsigned from byte 4 and status signed from byte 5. Short data gives status
        // -0x29a, which no single signed byte can hold.
        if(data.length >= 6){
            int offsetIdx = 4;
            int mode = 0xFF & data[offsetIdx++];
            if(mode < ChannelSetupMode.values().length){
                this.mode = ChannelSetupMode.values()[mode];
            }
            this.status = data[offsetIdx++];
        } else{
            this.mode = null;
            this.status = -0x29a;
        }
    }
}
