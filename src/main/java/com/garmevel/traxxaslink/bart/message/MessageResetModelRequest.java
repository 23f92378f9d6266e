/*
 * Builds the request that resets a model's stored parameters. The payload is the model number
 * followed by one zero byte, and the number is passed through as given, with no range check.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageResetModelRequest extends GarmevelMessage {
    private final int _modelNumToReset;

    public MessageResetModelRequest(final int modelNumToReset)
    {
        commandCode = CommandCode.TRX_CMD_PARM_RESET_MODEL.getCode();
        _modelNumToReset = modelNumToReset;
    }

    @Override
    public byte[] dataRepresentation()
    {
        ByteBufferArray bba = new ByteBufferArray((char)0xff);

        bba.append(_modelNumToReset);
        bba.append(0);
        return bba.toByteArray();
    }
}
