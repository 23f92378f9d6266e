/*
 * Encodes a delete-model request as the model number passed to the constructor, followed by one
 * zero byte.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageDeleteModelRequest extends GarmevelMessage {

    private int _modelNumToDelete = 0;

    public MessageDeleteModelRequest(int modelNumToDelete) {
        this.commandCode = CommandCode.TRX_CMD_PARM_DELETE_MODEL.getCode();
        this._modelNumToDelete = modelNumToDelete;
    }

    @Override
    public byte[] dataRepresentation() {

        ByteBufferArray data = new ByteBufferArray(255);

        data.append(_modelNumToDelete);
        data.append(0x00);

        return data.toByteArray();
    }
}
