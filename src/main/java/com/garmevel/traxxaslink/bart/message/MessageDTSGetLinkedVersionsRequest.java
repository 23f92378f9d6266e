/*
 * Builds a request for linked versions whose payload is empty, so the command code set in the
 * constructor is all it carries.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageDTSGetLinkedVersionsRequest extends GarmevelMessage {

    public MessageDTSGetLinkedVersionsRequest() {
        commandCode = CommandCode.TRX_CMD_GET_LINKED_VERSIONS.getCode();
    }

    @Override
    public byte[] dataRepresentation() {
        ByteBufferArray buffArray = new ByteBufferArray(255);
        return buffArray.toByteArray();
    }
}
