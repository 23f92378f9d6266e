/*
 * Builds the telemetry-data query, whose payload is the byte array of a fresh ByteBufferArray with
 * nothing appended.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageGetTelemetryRequest extends GarmevelMessage {

    public byte value;

    public MessageGetTelemetryRequest() {
        super();
        commandCode = CommandCode.TRX_CMD_GET_TELEMETRY_DATA.getCode();
    }

    @Override
    public byte[] dataRepresentation()
    {
        ByteBufferArray bufferArray = new ByteBufferArray(255);
        return bufferArray.toByteArray();
    }
}
