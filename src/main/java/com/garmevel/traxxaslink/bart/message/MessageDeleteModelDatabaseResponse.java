/*
 * Decodes the delete-model-database reply, keeping byte 4 as a signed status in a package-private
 * field.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageDeleteModelDatabaseResponse extends GarmevelMessage {
    public MessageDeleteModelDatabaseResponse() {
        this.commandCode = CommandCode.TRX_CMD_DELETE_MODEL_DB.getCode();
    }

    int status;

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        this.status = data[4];
    }
}
