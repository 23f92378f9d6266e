/*
 * Builds the receiver GUID query, where only the command code is set and dataRepresentation
 * returns null instead of payload bytes.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageGetRxGuidRequest extends GarmevelMessage
{
    public MessageGetRxGuidRequest() {
        super();
        commandCode = CommandCode.TRX_CMD_GET_RX_GUID.getCode();
    }

    @Override
    public byte[] dataRepresentation()
    {
        return null;
    }
}
