/*
 * Parses a completion reply naming which command finished and its status, both read as signed
 * bytes at indexes 4 and 5; the command byte is mapped through CommandCode.fromCode.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageCompletionResponse extends GarmevelMessage {

    public CommandCode completedCommand;
    public int status;

    public MessageCompletionResponse(){
        this.commandCode = CommandCode.TRX_CMD_COMPLETION.getCode();
    }

    @Override
    public void setValuesForData(byte[] data){
        super.setValuesForData(data);
        int offsetIdx = 4;
        byte completedCmd = data[offsetIdx++];
        byte _status = data[offsetIdx++];
        this.status = _status;
        this.completedCommand = CommandCode.fromCode(completedCmd);

    }
}
