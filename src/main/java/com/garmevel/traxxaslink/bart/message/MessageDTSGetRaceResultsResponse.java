/*
 * Decodes a race-results reply into public fields. Byte 4 is the status. When the status is
 * non-negative and at least 11 bytes are present, bytes 5–8 hold a big-endian race identifier,
 * bytes 9–10 an entry count, and from byte 11 come 8-byte identifier/value pairs. The pairs are
 * first gathered into a map keyed by the DtsRaceResultsValuePairs constant at each identifier's
 * ordinal. Each field is then set only if its key arrived, so a missing key leaves the default
 * declared on the field. Times are rescaled by fixed divisors and speeds come from dividing a
 * constant by the raw count.
 */
package com.garmevel.traxxaslink.bart.message;

import java.util.HashMap;

public class MessageDTSGetRaceResultsResponse extends GarmevelMessage {

    /**
     * Divisor for reaction and elapsed times: a raw value of 1,250,000 becomes 1.25.
     */
    private static final double kMicroSecond = 1000000;
    /**
     * Numerator for vehicle speed, so speed falls as the raw count rises: a raw 56,818 gives about
     * 10.0.
     */
    private static final double kCalcFactor = 568181.818181818;
    /**
     * Divisor for setting times and bracket (dial-in) times: a raw 2,500 becomes 2.5.
     */
    private static final double kMiliSecond = 1000;

    public MessageDTSGetRaceResultsResponse() {
        this.commandCode = CommandCode.TRX_CMD_DTS_GET_RACE_RESULTS.getCode();
    }

    /**
     * Stays -1 until a reply is parsed, and a negative status means no pairs are decoded.
     */
    public int status = -1;

    public int raceIdentifier = 0;

    public double lane1ReactionTime = 0;
    public double lane2ReactionTime = 0;

    public double lane1ElapsedTime = 0;
    public double lane2ElapsedTime = 0;

    /**
     * Starts true, so a lane reads as disqualified unless the reply carries its DQ key with a
     * value of zero.
     */
    public boolean lane1Disqualified = true;
    public boolean lane2Disqualified = true;

    public double lane1VehicleSpeed = 0;
    public double lane2VehicleSpeed = 0;

    public DTS_LANE_NUMBER winner = DTS_LANE_NUMBER.DTS_NO_LANE;

    public double lane1DialInTime = 0;
    public double lane2DialInTime = 0;

    public DTS_LANE_NUMBER laneSelection = DTS_LANE_NUMBER.DTS_NO_LANE;

    public int dtsStageMode = 0;
    public int dtsTreeConfiguration = 0;

    public double dtsStartTime = 0;
    public double dtsPreStageTime = 0;
    public double dtsHandsFreeStageTime = 0;
    public double dtsHandStageTime = 0;
    public double dtsRaceTime = 0;
    public double dtsDisplayTime = 0;

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        // data[4] is a signed byte, so raw 0x80–0xFF read as -128..-1 and fail the status check
        // below.
        this.status = data[4];

        if (status >= 0 && data.length >= 11) {
            // Masking after each shift removes the sign extension of the byte before the parts are
            // OR-ed together, e.g. bytes 00 00 01 02 give 258.
            this.raceIdentifier = (int) (data[5] << 24 & 0xFF000000) | (int) (data[6] << 16 & 0x00FF0000) | (int) (data[7] << 8 & 0x0000FF00) | (int) (data[8] & 0x000000FF);

            // The count is unsigned 16-bit (0–65535) and also sets the map's initial capacity.
            int numberOfEntries = (int) (data[9] << 8 & 0x0000FF00) | (int) (data[10] & 0x000000FF);
            DtsRaceResultsValuePairs identifier;
            int identifierIndex;
            int value;
            DtsRaceResultsValuePairs[] identifiers = DtsRaceResultsValuePairs.values();

            HashMap<DtsRaceResultsValuePairs, Integer> valuePairMap = new HashMap<>(numberOfEntries);
            // The loop stops after the announced count or when fewer than 8 bytes remain, so a
            // short payload yields only whole pairs, and a count of 0 reads nothing.
            int pos = 11;

            // Each entry is a 32-bit identifier followed by a 32-bit value
            while (numberOfEntries-- != 0 && pos + 8 <= data.length) {
                identifierIndex = (int) (data[pos] << 24 & 0xFF000000) | (int) (data[pos + 1] << 16 & 0x00FF0000) | (int) (data[pos + 2] << 8 & 0x0000FF00) | (int) (data[pos + 3] & 0x000000FF);
                value = (int) (data[pos + 4] << 24 & 0xFF000000) | (int) (data[pos + 5] << 16 & 0x00FF0000) | (int) (data[pos + 6] << 8 & 0x0000FF00) | (int) (data[pos + 7] & 0x000000FF);
                // Identifiers outside the enum's ordinal range are dropped, and a repeated
                // identifier keeps its last value because put overwrites.
                if (identifierIndex >= 0 && identifierIndex < identifiers.length) {
                    identifier = identifiers[identifierIndex];
                    valuePairMap.put(identifier, value);
                }
                pos = pos + 8;
            }

            // Each block below touches its field only when its key is present; a raw zero sets the
            // field to 0 explicitly.
            Integer tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_LANE1_REACTION_TIME);
            if (tempValue != null) {

                this.lane1ReactionTime = 0;
                if (tempValue != 0) {
                    double reactionTime = tempValue / kMicroSecond;
                    this.lane1ReactionTime = reactionTime;
                }

            }

            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_LANE2_REACTION_TIME);
            if (tempValue != null) {

                this.lane2ReactionTime = 0;
                if (tempValue != 0) {
                    double timeSlip = tempValue / kMicroSecond;
                    this.lane2ReactionTime = timeSlip;
                }

            }

            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_LANE1_ELSPSED_TIME);
            if (tempValue != null) {

                this.lane1ElapsedTime = 0;
                if (tempValue != 0) {
                    double elapsedTime = tempValue / kMicroSecond;
                    this.lane1ElapsedTime = elapsedTime;
                }

            }

            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_LANE2_ELSPSED_TIME);
            if (tempValue != null) {

                this.lane2ElapsedTime = 0;
                if (tempValue != 0) {
                    double elapsedTime = tempValue / kMicroSecond;
                    this.lane2ElapsedTime = elapsedTime;
                }

            }

            // Any nonzero raw value marks the lane disqualified, and zero clears the flag.
            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_LANE1_DQ);
            if (tempValue != null) {

                this.lane1Disqualified = false;
                if (tempValue != 0) {
                    this.lane1Disqualified = true;
                }

            }

            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_LANE2_DQ);
            if (tempValue != null) {

                this.lane2Disqualified = false;
                if (tempValue != 0) {
                    this.lane2Disqualified = true;
                }

            }

            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_WINNER);
            if (tempValue != null) {

                // The raw value picks the DTS_LANE_NUMBER by ordinal, e.g. 2 selects the constant
                // at ordinal 2; anything below 0, above 3 or past the enum's size falls back to
                // DTS_NO_LANE.
                if (tempValue < 0 || tempValue > 3 || tempValue >= DTS_LANE_NUMBER.values().length) {
                    this.winner = DTS_LANE_NUMBER.DTS_NO_LANE;
                } else {
                    this.winner = DTS_LANE_NUMBER.values()[tempValue];
                }

            }

            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_LANE1_VEHICLE_SPEED);
            if (tempValue != null) {
                this.lane1VehicleSpeed = 0;
                if (tempValue != 0) {
                    // The zero check above matters here because dividing a double by 0 would store
                    // Infinity.
                    this.lane1VehicleSpeed = kCalcFactor / tempValue;
                }
            }

            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_LANE2_VEHICLE_SPEED);
            if (tempValue != null) {
                this.lane2VehicleSpeed = 0;
                if (tempValue != 0) {
                    this.lane2VehicleSpeed = kCalcFactor / tempValue;
                }
            }

            // Lane selection uses the same ordinal mapping and fallback as the winner.
            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRS_DTS_RACE_LANES);

            if (tempValue != null) {
                if (tempValue < 0 || tempValue > 3 || tempValue >= DTS_LANE_NUMBER.values().length) {
                    this.laneSelection = DTS_LANE_NUMBER.DTS_NO_LANE;
                } else {
                    this.laneSelection = DTS_LANE_NUMBER.values()[tempValue];
                }
            }


            // Stage and tree settings are copied as raw integers with no scaling.
            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_STAGE_SETTING);

            if (tempValue != null) {
                this.dtsStageMode = tempValue;
            }

            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_TREE_MODE_SETTING);

            if (tempValue != null) {
                this.dtsTreeConfiguration = tempValue;
            }

            // Setting times are divided by 1000: a raw 1500 becomes 1.5.
            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_START_TIME_SETTING);

            if (tempValue != null) {
                this.dtsStartTime = 0;
                if (tempValue != 0) {
                    this.dtsStartTime = (tempValue) / kMiliSecond;
                }
            }

            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_PRE_STAGE_TIME_SETTING);

            if (tempValue != null) {
                this.dtsPreStageTime = 0;
                if (tempValue != 0) {
                    this.dtsPreStageTime = (tempValue) / kMiliSecond;
                }
            }

            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_HANDS_FREE_STAGE_TIME_SETTING);
            if (tempValue != null) {
                this.dtsHandsFreeStageTime = 0;
                if (tempValue != 0) {
                    this.dtsHandsFreeStageTime = (tempValue) / kMiliSecond;
                }
            }

            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_HAND_STAGE_TIME_SETTING);
            if (tempValue != null) {
                this.dtsHandStageTime = 0;
                if (tempValue != 0) {
                    this.dtsHandStageTime = (tempValue) / kMiliSecond;
                }
            }

            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_RACE_TIME_SETTING);
            if (tempValue != null) {
                this.dtsRaceTime = 0;
                if (tempValue != 0) {
                    this.dtsRaceTime = (tempValue) / kMiliSecond;
                }
            }

            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_DISPLAY_TIME_SETTING);
            if (tempValue != null) {
                this.dtsDisplayTime = 0;
                if (tempValue != 0) {
                    this.dtsDisplayTime = (tempValue) / kMiliSecond;
                }
            }

            // Bracket times become dial-in times. This mirrors the start-race request, which
            // multiplies bracket times by 1000 before sending.
            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_LANE1_BRACKET_TIME);

            if (tempValue != null) {
                this.lane1DialInTime = 0;
                if (tempValue != 0) {
                    this.lane1DialInTime = (tempValue) / kMiliSecond;
                }
            }

            tempValue = valuePairMap.get(DtsRaceResultsValuePairs.TRX_DTS_LANE2_BRACKET_TIME);

            if (tempValue != null) {
                this.lane2DialInTime = 0;
                if (tempValue != 0) {
                    this.lane2DialInTime = (tempValue) / kMiliSecond;
                }
            }

        }
    }
}
