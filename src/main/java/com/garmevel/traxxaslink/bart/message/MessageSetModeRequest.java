/*
 * Builds the set-mode request: an 18-byte payload of zeros that carries the device type at offset
 * 12 and the run mode at offset 16.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageSetModeRequest extends GarmevelMessage {

    public Mode mode;
    public BoardType deviceType;

    public MessageSetModeRequest()
    {
        commandCode = CommandCode.TRX_CMD_SET_MODE.getCode();
        // Device type defaults to BRD_BLE_TX. Mode has no default and must be set before
        // dataRepresentation, which otherwise throws NullPointerException.
        deviceType = BoardType.BRD_BLE_TX;
    }

    @Override
    public byte[] dataRepresentation()
    {
        ByteBufferArray bba = new ByteBufferArray((char)0xff);

        int device_type = deviceType.getVal();
        byte mode = (byte)this.mode.getVal();

        for(int j = 0; j < 9; j++)
        {
            bba.append(0);  //always zero
        }

        bba.append(0);  //always zero
        bba.append(0);  //reserved
        bba.append(0);
        bba.append(device_type); //device type
        bba.append(0);  //reserved
        bba.append(0);  //reserved
        bba.append(0);  //reserved
        bba.append(mode);        //run mode
        bba.append(0);  //always zero

        return bba.toByteArray();
    }
}
