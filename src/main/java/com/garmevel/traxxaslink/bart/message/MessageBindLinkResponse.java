/*
 * Parses a bind/link reply, reading command, device type and status as unsigned bytes after four
 * skipped bytes; a command byte past the enum's range leaves command null.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageBindLinkResponse extends GarmevelMessage {

    public BoardType deviceType;
    public TRX_CMD_BIND_CMD command;
    public int status;

    public MessageBindLinkResponse() {
        commandCode = CommandCode.TRX_CMD_LINKY_BINDY.getCode();
    }

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        // Under 7 bytes the status byte is missing, so a fixed negative status flags it and the
        // other fields stay null.
        if (data.length < 7) {
            status = -0x7c;
            return;
        }

        int curr = 4;
        int _cmdCode = 0xFF & data[curr++];
        int _deviceType = 0xFF & data[curr++];
        status = 0xFF & data[curr++];

        if (TRX_CMD_BIND_CMD.values().length > _cmdCode) {
            command = TRX_CMD_BIND_CMD.values()[_cmdCode];
        }

        deviceType = BoardType.fromVal(_deviceType);
    }
}
