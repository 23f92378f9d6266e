/*
 * Reads a reset-model reply: the model number at offset 4 and the status at offset 5, both as
 * signed bytes. Frames shorter than six bytes set status to -1.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageResetModelResponse extends GarmevelMessage {
    public int modelNumReset;
    public int status;

    public MessageResetModelResponse()
    {
        commandCode = CommandCode.TRX_CMD_PARM_RESET_MODEL.getCode();
    }

    @Override
    public void setValuesForData(final byte[] data)
    {
        super.setValuesForData(data);

        if(data.length < 6)
        {
            status = -1;
            return;
        }

        modelNumReset = data[4];
        status = data[5];
    }
}
