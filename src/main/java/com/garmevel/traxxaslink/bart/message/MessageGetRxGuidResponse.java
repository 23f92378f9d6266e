/*
 * Reads a nine-byte receiver GUID starting at byte 4 and stores it as lowercase hex in guid.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageGetRxGuidResponse extends GarmevelMessage
{
    // Constants
    public final int TRX_GARMEVEL_LINK_CURRENT_MODEL = 255;
    public final int TRX_GARMEVEL_LINK_MAX = 20;
    public final int TRX_GARMEVEL_LINK_GUID_SIZE = 9;

    public String guid;

    public MessageGetRxGuidResponse()
    {
        super();

        sop = -86;
        commandCode = CommandCode.TRX_CMD_GET_RX_GUID.getCode();
        length = 7;
    }

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        // Skip leading zero and '0' bytes; any other byte means a GUID is present
        for(int i = 4; i < TRX_GARMEVEL_LINK_GUID_SIZE + 4; i++)
        {
            // If all nine bytes are 0 or 0x30, guid is never assigned and stays null on a fresh
            // object. The first other byte causes all nine bytes to be formatted, giving 18 hex
            // digits. The inner loop reuses i, and the break ends the outer scan. Data needs at
            // least 13 bytes.
            switch (data[i])
            {
                case 0:
                case 0x30:
                    continue;
            }

            guid = "";

            for(i = 4; i < TRX_GARMEVEL_LINK_GUID_SIZE + 4; i++)
            {
                // %02x on a byte prints its low eight bits, so -1 appears as ff.
                guid = String.format("%s%02x", guid, data[i]);
            }

            break;
        }
    }
}
