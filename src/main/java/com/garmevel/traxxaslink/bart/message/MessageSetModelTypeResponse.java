/*
 * Reads the set-model-type reply, taking byte 4 after the superclass parse as a signed status
 * value.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageSetModelTypeResponse extends GarmevelMessage
{
    public int status;

    public MessageSetModelTypeResponse(){
        commandCode = CommandCode.TRX_CMD_SET_MODEL_TYPE.getCode();
    }

    public void setValuesForData(byte[] data){
        super.setValuesForData(data);
        status = (int) (data[4]);
    }
}
