/*
 * Builds the loopback request payload from the single byte held in value, which is 0 until set.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageTestLoopbackRequest extends GarmevelMessage
{
    public byte value;

    public MessageTestLoopbackRequest() {
        commandCode = CommandCode.TRX_CMD_TEST_LOOPBACK.getCode();
    }

    public byte[] dataRepresentation() {
        ByteBufferArray arr = new ByteBufferArray(255);

        arr.append(value);

        return arr.toByteArray();
    }
}
