/*
 * Reads the system mode from a reply. The mode comes from byte 4 via SystemMode.fromMode, and data
 * needs at least six bytes because byte 5 is read too.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageGetSystemModeResponse extends GarmevelMessage {

    public SystemMode mode;

    public MessageGetSystemModeResponse() {
        super();

        commandCode = CommandCode.TRX_CMD_GET_SYSTEM_MODE.getCode();
    }

    @Override
    public void setValuesForData(byte[] data) {

        super.setValuesForData(data);

        byte priorMode = data[4];
        byte newMode = data[5];

        mode = SystemMode.fromMode(priorMode);
    }
}
