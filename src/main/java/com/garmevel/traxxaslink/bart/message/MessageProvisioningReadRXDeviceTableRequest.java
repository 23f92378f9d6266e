/*
 * Builds the request for the receiver's device table. The payload is two zero bytes followed by
 * the receiver board type, which is read from the shared MainViewModel link and so must be set
 * before dataRepresentation is called.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageProvisioningReadRXDeviceTableRequest extends GarmevelMessage {
    public MessageProvisioningReadRXDeviceTableRequest()
    {
        commandCode = CommandCode.TRX_CMD_READ_RX_DEVICE_TABLE.getCode();
    }

    @Override
    public byte[] dataRepresentation()
    {
        ByteBufferArray bba = new ByteBufferArray((char)0xff);

        bba.append(0);
        bba.append(0);
        bba.append(MainViewModel.i.link.rxBoardType.getVal());

        return bba.toByteArray();
    }
}
