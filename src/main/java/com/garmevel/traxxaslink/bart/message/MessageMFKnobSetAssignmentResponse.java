/*
 * Parses the reply to a knob assignment, taking the TRX_MFK value from byte 4 and a status from
 * byte 5. Arrays under six bytes leave every field unchanged.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageMFKnobSetAssignmentResponse extends GarmevelMessage
{
    // Members
    public TRX_MFK mfk_id;
    public boolean success;
    public int     status;

    public MessageMFKnobSetAssignmentResponse() {
        super();

        commandCode = CommandCode.TRX_CMD_SET_MFK.getCode();
    }

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        if(data.length < 6)
            return;

        // Read unsigned. An index at or past TRX_MFK_CNT leaves mfk_id unchanged, which is null on
        // a fresh object.
        int index = data[4] & 0xFF;

        if(TRX_MFK.TRX_MFK_CNT.ordinal() > index)
        {
            mfk_id = TRX_MFK.values()[index];
        }

        status = data[5];
        // The status is a signed byte, so bytes 0x80 to 0xFF are negative and mark failure, while
        // zero and positive values count as success.
        success = status >= 0;
    }
}
