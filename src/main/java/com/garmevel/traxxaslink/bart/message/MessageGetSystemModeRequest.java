/*
 * Builds the system-mode query, where only the command code is set and dataRepresentation returns
 * null instead of payload bytes.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageGetSystemModeRequest extends GarmevelMessage {
    public MessageGetSystemModeRequest() {
        super();

        commandCode = CommandCode.TRX_CMD_GET_SYSTEM_MODE.getCode();
    }

    @Override
    public byte[] dataRepresentation()
    {
        return null;
    }
}
