/*
 * Builds the set-system-mode payload: the mode's value followed by one zero byte. The mode passed
 * to the constructor replaces the run-mode field default.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageSetSystemModeRequest extends GarmevelMessage
{
    public SystemMode systemMode = SystemMode.TRX_SYSTEM_MODE_RUN;

    public MessageSetSystemModeRequest(SystemMode mode) {
        commandCode = CommandCode.TRX_CMD_SET_SYSTEM_MODE.getCode();
        systemMode = mode;
    }



    public byte[] dataRepresentation() {
        ByteBufferArray arr = new ByteBufferArray(255);

        arr.append(systemMode.getVal());
        arr.append( 0x00 );


        byte[] data = arr.toByteArray();

        return data;
    }

}
