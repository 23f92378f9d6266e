/*
 * Builds the multi-function knob assignment query, where only the command code is set and
 * dataRepresentation returns null.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageMFKnobGetAssignmentRequest extends GarmevelMessage
{

    public MessageMFKnobGetAssignmentRequest() {
        super();
        commandCode = CommandCode.TRX_CMD_GET_MFK.getCode();
    }

    @Override
    public byte[] dataRepresentation()
    {
        return null;
    }
}
