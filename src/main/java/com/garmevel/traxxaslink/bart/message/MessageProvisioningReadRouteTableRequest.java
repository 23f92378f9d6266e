/*
 * Asks for the receive route table. The request has no payload, so dataRepresentation returns
 * null.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageProvisioningReadRouteTableRequest extends GarmevelMessage {
    public MessageProvisioningReadRouteTableRequest()
    {
        commandCode = CommandCode.TRX_CMD_READ_RECEIVE_ROUTE.getCode();
    }

    @Override
    public byte[] dataRepresentation()
    {
        return null;
    }
}
