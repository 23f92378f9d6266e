/*
 * Reads the loopback reply, keeping byte 4 in value after the superclass parse.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageTestLoopbackResponse extends GarmevelMessage
{
    public byte value;

    public MessageTestLoopbackResponse(){
        commandCode = CommandCode.TRX_CMD_TEST_LOOPBACK.getCode();
    }

    public void setValuesForData(byte[] data){
        super.setValuesForData(data);
        value = data[4];
    }
}
