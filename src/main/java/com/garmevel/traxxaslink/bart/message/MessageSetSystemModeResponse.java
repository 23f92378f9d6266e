/*
 * Parses the set-system-mode reply. Byte 4 is a signed status, and newMode changes from its config
 * default only when that status is non-negative and byte 5 maps to a known SystemMode.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageSetSystemModeResponse extends GarmevelMessage
{
    /**
     * Stays -1 when the frame is shorter than 6 bytes.
     */
    public int status = -1;
    public SystemMode newMode = SystemMode.TRX_SYSTEM_MODE_CONFIG;

    public MessageSetSystemModeResponse(){
        commandCode = CommandCode.TRX_CMD_SET_SYSTEM_MODE.getCode();
    }

    public void setValuesForData(byte[] data){
        super.setValuesForData(data);

        if (data.length < 6){
            return;
        }

        status = (int) (data[4]);

        if (status < 0){
            return;
        }

        byte mode = data[5];
        if (SystemMode.fromMode(mode) != null) {
            newMode = SystemMode.fromMode(mode);
        }
    }
}
