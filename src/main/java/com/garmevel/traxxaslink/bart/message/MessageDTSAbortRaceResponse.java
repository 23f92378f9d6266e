/*
 * Parses the abort-race reply, whose only content is one signed status byte read just after the
 * four skipped leading bytes.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageDTSAbortRaceResponse extends GarmevelMessage {

    public int status;

    public MessageDTSAbortRaceResponse() {
        this.commandCode = CommandCode.TRX_CMD_DTS_ABORT_RACE_CMD.getCode();
    }

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        int curr = 0;
        curr += 4;
        this.status = data[curr++];
    }
}
