/*
 * Encodes a drive-effect read request whose payload is the entity id of effectId. The no-argument
 * constructor leaves effectId null, and dataRepresentation dereferences it, so it must be set
 * first.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageDriveEffectGetValueRequest extends GarmevelMessage {

    public DriveEffect effectId;

    public MessageDriveEffectGetValueRequest() {
        this.commandCode = CommandCode.TRX_CMD_GET_DRVEFF.getCode();
    }


    public MessageDriveEffectGetValueRequest(DriveEffect entity_id) {
        this();

        this.effectId = entity_id;
    }

    @Override
    public byte[] dataRepresentation() {
        int entityID = this.effectId.getVal();

        ByteBufferArray data = new ByteBufferArray(255);

        data.append(entityID);
        return data.toByteArray();
    }
}
