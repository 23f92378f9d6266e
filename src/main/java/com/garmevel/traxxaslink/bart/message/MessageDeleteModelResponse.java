/*
 * Decodes the delete-model reply, with the model number at byte 4 and the status at byte 5. Both
 * are signed bytes, so raw values of 128 or more read as negative.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageDeleteModelResponse extends GarmevelMessage {
    public MessageDeleteModelResponse() {
        this.commandCode = CommandCode.TRX_CMD_PARM_DELETE_MODEL.getCode();
    }

    public int modelNumDeleted = 0;
    public int status = 0;

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        this.modelNumDeleted = data[4];
        this.status = data[5];
    }
}
