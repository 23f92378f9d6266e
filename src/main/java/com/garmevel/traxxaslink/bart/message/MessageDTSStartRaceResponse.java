/*
 * Decodes the start-race reply, storing only the signed status found at offset 8.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageDTSStartRaceResponse extends GarmevelMessage {

    public MessageDTSStartRaceResponse() {

        this.commandCode = CommandCode.TRX_CMD_DTS_START_RACE_CMD.getCode();
    }

    public int status;

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        int raceIdentifier = data[4];
        raceIdentifier = data[5];
        raceIdentifier = data[6];
        raceIdentifier = data[7];

        // The status follows the four bytes at offsets 4–7.
        this.status = data[8];
    }
}
