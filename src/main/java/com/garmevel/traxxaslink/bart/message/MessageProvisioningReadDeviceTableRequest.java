/*
 * Builds the read-device-table request. Its payload is entry number 0, the I2C address, the board
 * type value and the guid bytes, in that order.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageProvisioningReadDeviceTableRequest extends GarmevelMessage {
    private final int _entry;
    private final int _i2c_addr;
    private final int _brd_type;
    private final byte[] _guid; //9 bytes

    public MessageProvisioningReadDeviceTableRequest(int i2c_addr, BoardType brd_type, byte[] guid)
    {
        commandCode = CommandCode.TRX_CMD_READ_DEVICE_TABLE.getCode();

        _entry = 0;  //first entry
        _i2c_addr = i2c_addr;
        _brd_type = brd_type.getVal();
        _guid = guid;
    }

    @Override
    public byte[] dataRepresentation()
    {
        ByteBufferArray bba = new ByteBufferArray((char)0xff);

        bba.append(_entry);
        bba.append(_i2c_addr);
        bba.append(_brd_type);

        // A guid that is not nine bytes only prints a warning. All its bytes are still appended,
        // so the payload length follows the array length.
        if(_guid.length != 9)
        {
            System.out.println("ERROR! guid size mismatch!");
        }

        for(byte b : _guid)
        {
            bba.append(b);
        }

        return bba.toByteArray();
    }
}
