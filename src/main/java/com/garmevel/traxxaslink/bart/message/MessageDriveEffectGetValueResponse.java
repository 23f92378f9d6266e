/*
 * Decodes a drive-effect read reply: byte 4 names the effect assigned to the lever, and byte 5
 * counts the signed 16-bit values that follow. A count of 1 stores one value under the lever's
 * effect. A larger count stores values under fromVal(0), fromVal(1) and so on, in order. A count
 * of 0 or below stores nothing, and reading stops once fewer than two bytes remain.
 */
package com.garmevel.traxxaslink.bart.message;

import java.util.HashMap;

public class MessageDriveEffectGetValueResponse extends GarmevelMessage {
    public DriveEffect mfkAssignment;
    public final HashMap<DriveEffect, Integer> settingsDict;

    public MessageDriveEffectGetValueResponse() {
        this.commandCode = CommandCode.TRX_CMD_GET_DRVEFF.getCode();
        this.settingsDict = new HashMap<>();
    }

    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);
        int idx = 4;

        int mfkLeverType = data[idx++];
        int responseCount = data[idx++];

        mfkAssignment = DriveEffect.fromVal(mfkLeverType);

        if (responseCount == 1 && idx + 2 <= data.length) {
            int value = (int) ((data[idx++] << 8) & 0xFFFFFFFF | (data[idx++]) & 0x000000FF);
            // Shifting left 16 and arithmetically right 16 sign-extends the 16-bit value, so bytes
            // 0xFF 0xFE give -2.
            value = (value << 16) >> 16;

            this.settingsDict.put(mfkAssignment, value);

        } else {

            if (responseCount > 1) {
                DriveEffect entityId;
                int value;
                for (int index = 0; index < responseCount && idx + 2 <= data.length; index++) {

                    // The map key comes from the loop position, not from the payload.
                    entityId = DriveEffect.fromVal(index);

                    value = (int) (data[idx++] << 8 & 0xFFFFFFFF | data[idx++] & 0x000000FF);
                    value = (value << 16) >> 16;

                    this.settingsDict.put(entityId, value);

                }
            }
        }
    }
}
