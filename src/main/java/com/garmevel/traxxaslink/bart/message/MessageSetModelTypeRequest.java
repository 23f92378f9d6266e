/*
 * Serializes a vehicle model into the set-model-type request payload. The model's part number and
 * version strings fill two fixed 10-byte fields, and the reset flags can overwrite those fields
 * with 0xFF or 0x00. The version string also selects a default model through
 * TLVehicleModel.defaultModelWithModelVersion. Every channel and drive-effect value after the two
 * fields comes from that default model, not from model itself, and TLChannelSetup and
 * TLDriveEffect convert them to device units. If no default model matches, nothing is appended at
 * all.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.traxxasdb.TLChannelSetup;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffect;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageSetModelTypeRequest extends GarmevelMessage
{
    public static final int  PARM_MODEL_NAME_SIZE = 24;
    /**
     * Width of both the part-number field and the version field; shorter strings are zero-padded
     * to this size.
     */
    public static final int  PARM_MODEL_TYPE_SIZE = 10;

    public TLVehicleModel model;
    /**
     * When true, both 10-byte fields are sent as all 0xFF; it is checked before reset0, so it wins
     * if both are set.
     */
    public boolean resetFF = false;
    public boolean reset0 = false;


    public MessageSetModelTypeRequest(){
        commandCode = CommandCode.TRX_CMD_SET_MODEL_TYPE.getCode();
    }

    /**
     * Returns null when no model is set. The layout is part number, version, one reversal mask,
     * then channel values, then drive-effect values, with 16-bit values sent high byte first.
     */
    public byte[] dataRepresentation() {
        if(model == null){
            return null;
        }

        ByteBufferArray arr = new ByteBufferArray(255);

        // The array starts zeroed, so a 6-byte part number leaves 4 trailing 0x00 bytes; a string
        // longer than 10 bytes makes arraycopy throw IndexOutOfBoundsException. getBytes uses the
        // platform default charset.
        byte[] partNumber = new byte[PARM_MODEL_TYPE_SIZE];
        byte[] partNumberBytes = model.get_partNumber().getBytes();
        System.arraycopy(partNumberBytes, 0, partNumber, 0, partNumberBytes.length);

        byte[] version = new byte[PARM_MODEL_TYPE_SIZE];
        byte[] versionBytes = model.get_version().getBytes();
        System.arraycopy(versionBytes, 0, version, 0, versionBytes.length);

        // The reset variants still pick the default model from model's version string below,
        // because that lookup reads the string, not these overwritten arrays.
        if (resetFF) {
            for (int ii = 0; ii < PARM_MODEL_TYPE_SIZE; ++ii) {
                partNumber[ii] = (byte) 0xFF;
                version[ii] = (byte) 0xFF;
            }
        }

        else if (reset0) {
            for (int ii = 0; ii < PARM_MODEL_TYPE_SIZE; ++ii) {
                partNumber[ii] = (byte) 0x00;
                version[ii] = (byte) 0x00;
            }
        }


        TLVehicleModel defaultModel = TLVehicleModel.defaultModelWithModelVersion(model.get_version());

        // Without a default model the whole body is skipped, so nothing is appended even though
        // model was set.
        if (defaultModel != null) {
            // the channel and drive effect values sent are those of the default model

            // send model part number/type and version
            for (int ii = 0; ii < PARM_MODEL_TYPE_SIZE; ++ii) {
                arr.append(partNumber[ii]);
            }
            for (int ii = 0; ii < PARM_MODEL_TYPE_SIZE; ++ii) {
                arr.append(version[ii]);
            }

            TLVehicleModel.ChannelSetupStore channelSetup = new TLVehicleModel.ChannelSetupStore();

            // send channel reversal flags, one bit per channel
            int reversals = 0x00;

            // Counts ii down from 4 to 0 and sets bit ii when channel ii is reversed, so channels
            // 0 and 2 reversed give 0b00101 = 5. Only the first five ChannelSetupId constants are
            // read.
            for (int ii = 5; --ii >= 0;) {
                defaultModel.fillChannelStore(channelSetup, ChannelSetupId.values()[ii]);
                if (channelSetup.reversed > 0) {
                    reversals |= (1 << ii);
                }
            }
            arr.append(reversals);

            // send channel setup data
            for (int ii = 0; ii < 2; ++ii) {
                defaultModel.fillChannelStore(channelSetup, ChannelSetupId.values()[ii]);

                arr.append((int) TLChannelSetup.convertAndValidateUserValue(channelSetup.trim, ChannelSettingId.TRX_CH_SETTING_LOW_ENDPT_PWM));
                arr.append((int) TLChannelSetup.convertAndValidateUserValue(channelSetup.subtrim, ChannelSettingId.TRX_CH_SETTING_MIDPT_PWM));
                arr.append( 0x00 );
                arr.append( 0x00 );

                int loEndPt = (int) TLChannelSetup.convertAndValidateUserValue(channelSetup.loEndPt, ChannelSettingId.TRX_CH_SETTING_LOW_ENDPT_PWM);
                // An endpoint of 1500 (0x05DC) is sent as 0x05 then 0xDC.
                arr.append(loEndPt >> 8 & 0xFF);
                arr.append(loEndPt & 0xFF);
                int hiEndPt = (int) TLChannelSetup.convertAndValidateUserValue(channelSetup.hiEndPt, ChannelSettingId.TRX_CH_SETTING_HIGH_ENDPT_PWM);
                arr.append(hiEndPt >> 8 & 0xFF);
                arr.append(hiEndPt & 0xFF);
                int midEndPt = (int) TLChannelSetup.convertAndValidateUserValue(channelSetup.midEndPt, ChannelSettingId.TRX_CH_SETTING_MIDPT_PWM);
                arr.append(midEndPt >> 8 & 0xFF);
                arr.append(midEndPt & 0xFF);
            }

            // Channels 2 to 4 send only the three 16-bit endpoints, in the same low, high, mid
            // order.
            for (int ii = 2; ii < 5; ++ii) {
                defaultModel.fillChannelStore(channelSetup, ChannelSetupId.values()[ii]);

                int loEndPt = (int) TLChannelSetup.convertAndValidateUserValue(channelSetup.loEndPt, ChannelSettingId.TRX_CH_SETTING_LOW_ENDPT_PWM);
                arr.append(loEndPt >> 8 & 0xFF);
                arr.append(loEndPt & 0xFF);
                int hiEndPt = (int) TLChannelSetup.convertAndValidateUserValue(channelSetup.hiEndPt, ChannelSettingId.TRX_CH_SETTING_HIGH_ENDPT_PWM);
                arr.append(hiEndPt >> 8 & 0xFF);
                arr.append(hiEndPt & 0xFF);
                int midEndPt = (int) TLChannelSetup.convertAndValidateUserValue(channelSetup.midEndPt, ChannelSettingId.TRX_CH_SETTING_MIDPT_PWM);
                arr.append(midEndPt >> 8 & 0xFF);
                arr.append(midEndPt & 0xFF);
            }

            // drive effect settings

            TLDriveEffect de = TLDriveEffect.driveEffectForId(DriveEffect.TRX_DRVEFF_STEERING_EXPO);
            // Each lookup turns the default model's real value into the raw value of the matching
            // drive-effect setting.
            int steeringExpoVal = de.settingWithRealValue(defaultModel.get_steeringSensitivityValue()).get_rawValueValue();
            de = TLDriveEffect.driveEffectForId(DriveEffect.TRX_DRVEFF_THROTTLE_EXPO);
            int throttleExpoVal = de.settingWithRealValue(defaultModel.get_throttleSensitivityValue()).get_rawValueValue();
            de = TLDriveEffect.driveEffectForId(DriveEffect.TRX_DRVEFF_STEERING_PCT);
            int steeringPctVal = de.settingWithRealValue(defaultModel.get_steeringPercentValue()).get_rawValueValue();
            de = TLDriveEffect.driveEffectForId(DriveEffect.TRX_DRVEFF_BRAKING_PCT);
            int throttlePctVal = de.settingWithRealValue(defaultModel.get_brakingPercentValue()).get_rawValueValue();
            de = TLDriveEffect.driveEffectForId(DriveEffect.TRX_DRVEFF_THROTTLE_TRIM);
            int throttleTrimVal = de.settingWithRealValue(defaultModel.get_throttleTrimValue()).get_rawValueValue();


            // Sent in the order steering expo, throttle expo, steering percent, braking percent,
            // throttle trim, each high byte first.
            arr.append(steeringExpoVal >> 8 & 0xFF);
            arr.append(steeringExpoVal & 0xFF);
            arr.append(throttleExpoVal >> 8 & 0xFF);
            arr.append(throttleExpoVal & 0xFF);
            arr.append(steeringPctVal >> 8 & 0xFF);
            arr.append(steeringPctVal & 0xFF);
            arr.append(throttlePctVal >> 8 & 0xFF);
            arr.append(throttlePctVal & 0xFF);
            arr.append(throttleTrimVal >> 8 & 0xFF);
            arr.append(throttleTrimVal & 0xFF);

        }

        byte[] data = arr.toByteArray();

        return data;
    }

}
