/*
 * Encodes a start-race command as 18 bytes. These are a big-endian 4-byte identifier, the lane
 * ordinal, a practice flag, two 16-bit bracket times in thousandths, and eight zero bytes. The
 * bracket times are public fields read at encode time, so they must be set before
 * dataRepresentation is called.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageDTSStartRaceRequest extends GarmevelMessage {
    private final int _uniqueIdentifier;
    private final boolean _practice;
    final DTS_LANE_NUMBER _lanes;

    public float lane1BracketTime;
    public float lane2BracketTime;

    public MessageDTSStartRaceRequest(int uniqueIdentifier, boolean practice, DTS_LANE_NUMBER lane){
        this._uniqueIdentifier = uniqueIdentifier;
        this._practice = practice;
        this._lanes = lane;
        this.commandCode = CommandCode.TRX_CMD_DTS_START_RACE_CMD.getCode();
    }

    @Override
    public byte[] dataRepresentation() {
        ByteBufferArray data = new ByteBufferArray(255);

        data.append((_uniqueIdentifier >> 24) & 0xFF);
        data.append((_uniqueIdentifier >> 16) & 0xFF);
        data.append((_uniqueIdentifier >> 8) & 0xFF);
        data.append(_uniqueIdentifier & 0xFF);
        // The lane is sent as its DTS_LANE_NUMBER ordinal, the same ordinal the results reply maps
        // back to a lane.
        data.append(_lanes.ordinal());
        data.append(_practice ? 0x01 : 0x00);

        // The cast truncates after scaling, e.g. 7.25 becomes 7250, sent as 0x1C 0x52. Only the
        // low 16 bits are written.
        int lane1Bracket = (int) (lane1BracketTime * 1000f);
        int lane2Bracket = (int) (lane2BracketTime * 1000f);

        data.append((lane1Bracket >> 8) & 0xFF);
        data.append(lane1Bracket & 0xFF);
        data.append((lane2Bracket >> 8) & 0xFF);
        data.append(lane2Bracket & 0xFF);

        data.append(0x00);
        data.append(0x00);
        data.append(0x00);
        data.append(0x00);
        data.append(0x00);
        data.append(0x00);
        data.append(0x00);
        data.append(0x00);

        return data.toByteArray();
    }
}
