/*
 * Builds the transmitter GUID query, where only the command code is set and dataRepresentation
 * returns null instead of payload bytes.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageGetTxGuidRequest extends GarmevelMessage
{
    public MessageGetTxGuidRequest() {
        super();
        commandCode = CommandCode.TRX_CMD_GET_TX_GUID.getCode();
    }

    @Override
    public byte[] dataRepresentation()
    {
        return null;
    }
}
