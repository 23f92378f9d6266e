/*
 * Reads the switch-link reply, taking byte 4 after the superclass parse as a signed status value.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageSwitchLinkResponse extends GarmevelMessage
{
    public int status;

    public MessageSwitchLinkResponse(){
        commandCode = CommandCode.TRX_CMD_SWITCH_LINK_CMD.getCode();
    }

    public void setValuesForData(byte[] data){
        super.setValuesForData(data);
        status = (int) (data[4]);
    }
}
