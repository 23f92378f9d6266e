/*
 * Decodes a drive-effect write reply, leaving every field at its default when fewer than 8 bytes
 * arrive. Otherwise byte 4 is the effect id (unsigned), byte 5 a signed status, and bytes 6–7 a
 * sign-extended 16-bit value. success is true whenever the status is non-negative.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageDriveEffectSetValueResponse extends GarmevelMessage {
    public DriveEffect effectId;
    public int status;
    public int value;
    public boolean success;

    public MessageDriveEffectSetValueResponse() {
        this.commandCode = CommandCode.TRX_CMD_SET_DRVEFF.getCode();
    }

    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        if (data.length < 8) {
            return;
        }

        int idx = 4;

        int effectID = (int) (data[idx++] & 0xFF);
        this.status = data[idx++];

        int value = (int) (data[idx++] << 8 & 0xFFFFFFFF | data[idx++] & 0x000000FF);
        value = (value << 16) >> 16;

        DriveEffect eID = DriveEffect.fromVal(effectID);

        this.effectId = eID;
        this.success = this.status >= 0;
        this.value = value;
    }

}
