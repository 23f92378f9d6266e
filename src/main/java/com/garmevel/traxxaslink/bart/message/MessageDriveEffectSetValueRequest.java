/*
 * Encodes a drive-effect write request as four bytes: the effect id, a save flag, and a big-endian
 * 16-bit value. It can be built from an effect and float value or from a TLDriveEffectSetting.
 * When a setting is present, its effect id and raw value override the other fields.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.traxxasdb.TLDriveEffectSetting;
import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageDriveEffectSetValueRequest extends GarmevelMessage {
    public DriveEffect effectId;
    public float value;
    public boolean saveFlag;
    public TLDriveEffectSetting effectSetting;

    public MessageDriveEffectSetValueRequest() {
        this.commandCode = CommandCode.TRX_CMD_SET_DRVEFF.getCode();
    }

    public MessageDriveEffectSetValueRequest(DriveEffect driveEffect, float value, boolean saveToEEPROM) {
        this();

        this.effectId = driveEffect;
        this.value = value;
        this.saveFlag = saveToEEPROM;
    }

    public MessageDriveEffectSetValueRequest(TLDriveEffectSetting setting, boolean saveToEEPROM) {
        this();

        this.effectSetting = setting;
        this.saveFlag = saveToEEPROM;
    }

    @Override
    public byte[] dataRepresentation() {
        // When neither effectId nor effectSetting is set, effect id 0 is sent.
        int driveEffect = 0x00;
        // The float is truncated toward zero, so 12.9 sends 12 and -3.7 sends -3. That -3 goes out
        // as the low 16 bits, 0xFF 0xFD.
        int sendValue = (int) value;

        if (null != effectId) {
            driveEffect = effectId.getVal();
        }

        if (null != effectSetting) {
            driveEffect = effectSetting.get_driveEffect().get_entityId();
            sendValue = effectSetting.get_rawValue();
        }

        ByteBufferArray data = new ByteBufferArray(255);

        data.append(driveEffect);
        data.append(saveFlag ? 1 : 0);
        data.append((sendValue >> 8) & 0xFF);
        data.append(sendValue & 0xFF);

        return data.toByteArray();
    }

}
