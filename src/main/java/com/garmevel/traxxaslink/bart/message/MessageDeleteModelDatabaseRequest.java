/*
 * Requests deletion of the model database with only a command code; dataRepresentation returns
 * null rather than an empty array.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageDeleteModelDatabaseRequest extends GarmevelMessage {
    public MessageDeleteModelDatabaseRequest() {

        this.commandCode = CommandCode.TRX_CMD_DELETE_MODEL_DB.getCode();
    }

    @Override
    public byte[] dataRepresentation() {

        return null;
    }
}
