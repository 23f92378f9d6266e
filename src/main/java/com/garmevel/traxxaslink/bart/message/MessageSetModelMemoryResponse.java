/*
 * Parses a 7-byte reply. Byte 4 is read as an unsigned mode index and becomes a Mode constant only
 * when it is in range. Bytes 5 and 6 form a big-endian power limiter value, so 0x01 0x2C gives
 * 300. Shorter frames leave all three fields unset.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageSetModelMemoryResponse extends GarmevelMessage
{

    public Mode mode;
    public int power_limiter_value;
    public int modeIndex;

    public MessageSetModelMemoryResponse() {
        sop = (byte)0xAA;
        commandCode = CommandCode.TRX_CMD_GET_MODE.getCode();
        length = 0x07;
    }

    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);
        if (data.length < 7) {
            return;
        }

        modeIndex = (data[4] & 0xFF);
        power_limiter_value = ((data[5] << 8) & 0xFF00) | (data[6] & 0x00FF);

        if (Mode.values().length > modeIndex) {
            mode = Mode.values()[modeIndex];
        }
    }
}
