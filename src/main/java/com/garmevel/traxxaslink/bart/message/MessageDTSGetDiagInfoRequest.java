/*
 * Builds a request message whose only content set here is the DTS diagnostic-info command code,
 * with no data fields.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageDTSGetDiagInfoRequest extends GarmevelMessage {

    public MessageDTSGetDiagInfoRequest() {
        commandCode = CommandCode.TRX_CMD_DTS_GET_DIAG_INFO.getCode();
    }

    @Override
    public byte[] dataRepresentation() {
        // The buffer is converted without anything written to it, so this message adds no fields
        // to its data.
        ByteBufferArray buffArray = new ByteBufferArray(255);
        return buffArray.toByteArray();
    }
}
