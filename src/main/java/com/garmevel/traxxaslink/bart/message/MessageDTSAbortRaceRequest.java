/*
 * Builds a request message whose only content set here is the DTS abort-race command code, with no
 * data fields.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageDTSAbortRaceRequest extends GarmevelMessage {

    public MessageDTSAbortRaceRequest() {
        commandCode = CommandCode.TRX_CMD_DTS_ABORT_RACE_CMD.getCode();
    }

    @Override
    public byte[] dataRepresentation() {
        // The buffer is converted without anything written to it, so this message adds no fields
        // to its data.
        ByteBufferArray buffArray = new ByteBufferArray(255);
        return buffArray.toByteArray();
    }
}
