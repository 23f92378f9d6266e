/*
 * Reads a set-mode reply: the previous mode at offset 4, the new mode at 5, and a byte at 6 that
 * means a reset is needed when nonzero.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageSetModeResponse extends GarmevelMessage {

    public Mode prevMode;
    public Mode newMode;
    public boolean needsReset;

    public MessageSetModeResponse()
    {
        commandCode = CommandCode.TRX_CMD_SET_MODE.getCode();
    }

    @Override
    public void setValuesForData(final byte[] data)
    {
        super.setValuesForData(data);

        if(data.length < 7)
        {
            return;
        }

        int lPrevMode = data[4] & 0xff;
        int lNewMode = data[5] & 0xff;
        needsReset = (data[6] != 0);

        // Each mode byte is used as a position in Mode.values() only when it is below the value of
        // TRX_MODE_CNT. Otherwise that field stays null, and for frames under seven bytes every
        // field keeps its default.
        if(lPrevMode < Mode.TRX_MODE_CNT.getVal())
        {
            prevMode = Mode.values()[lPrevMode];
        }
        if(lNewMode < Mode.TRX_MODE_CNT.getVal())
        {
            newMode = Mode.values()[lNewMode];
        }
    }

}
