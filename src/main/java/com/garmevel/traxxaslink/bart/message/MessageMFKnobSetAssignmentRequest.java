/*
 * Builds the request that assigns a function to the multi-function knob, with one TRX_MFK ordinal
 * as its payload.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageMFKnobSetAssignmentRequest extends GarmevelMessage
{
    // Members
    public TRX_MFK  mfk_id;
    public boolean      enabled;

    public MessageMFKnobSetAssignmentRequest() {
        super();

        // With these defaults the request sends the disabled assignment. Setting mfk_id alone is
        // not enough, because enabled must also be true for that assignment to be sent.
        enabled = false;
        mfk_id = TRX_MFK.TRX_MFK_DISABLED;

        commandCode = CommandCode.TRX_CMD_SET_MFK.getCode();
    }

    @Override
    public byte[] dataRepresentation()
    {
        ByteBufferArray bufferArray = new ByteBufferArray(255);

        if(enabled)
            bufferArray.append(mfk_id.ordinal());
        else
            bufferArray.append(TRX_MFK.TRX_MFK_DISABLED.ordinal());
        return bufferArray.toByteArray();
    }
}
