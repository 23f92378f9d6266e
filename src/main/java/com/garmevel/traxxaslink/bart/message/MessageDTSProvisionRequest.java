/*
 * Builds the provisioning payload for a staging board from TLDTSModeSettings, reading the settings
 * when dataRepresentation is called. The layout is nine zero bytes, the board type at offset 9,
 * and four more zero bytes. Then come one byte each for stage mode and tree mode, followed by six
 * big-endian 16-bit times, 28 bytes in all. Each time is the setting times 1000, clamped to
 * 0–65535, then split into high and low bytes.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings;
import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageDTSProvisionRequest extends GarmevelMessage {
    private final TLDTSModeSettings _settings;

    public MessageDTSProvisionRequest(TLDTSModeSettings settings) {
        this._settings = settings;
        this.commandCode = CommandCode.TRX_CMD_PROVISION_DEVICE.getCode();
    }

    @Override
    public byte[] dataRepresentation() {
        ByteBufferArray data = new ByteBufferArray(255);

        //0 to 8 = zero
        data.append(0x00);
        data.append(0x00);
        data.append(0x00);
        data.append(0x00);
        data.append(0x00);
        data.append(0x00);
        data.append(0x00);
        data.append(0x00);
        data.append(0x00);

        //9 = Board type
        data.append((byte) BoardType.BRD_STAGE.getVal());

        //10 to 13 = zero
        data.append(0x00);
        data.append(0x00);
        data.append(0x00);
        data.append(0x00);

        //14 stage mode
        STAGE_MODE stage;

        // Values 0 and 1 select named modes, and any other value, negatives included, selects
        // MANUAL_HAND_STAGE. The byte sent is the enum ordinal, so reordering STAGE_MODE changes
        // what goes on the wire.
        if (_settings.get_stagingModeValue() == 0) {
            stage = STAGE_MODE.NHRA_PRO_STAGE;
        } else if (_settings.get_stagingModeValue() == 1) {
            stage = STAGE_MODE.HANDS_FREE_STAGE;
        } else {
            stage = STAGE_MODE.MANUAL_HAND_STAGE;
        }

        data.append((byte) stage.ordinal());

        //15 tree mode index
        TREE_MODE treeIndex;

        // Only 0 selects PRO_TREE; every other value sends SPORTSMAN_TREE's ordinal.
        if (_settings.get_treeConfigurationValue() == 0) {
            treeIndex = TREE_MODE.PRO_TREE;
        } else {
            treeIndex = TREE_MODE.SPORTSMAN_TREE;
        }

        data.append((byte) treeIndex.ordinal());

        //16 and 17 start time
        int scaledValue = (int) Math.min(65535, Math.max(0.0f, _settings.get_startTimeValue() * 1000f));
        data.append(((scaledValue >> 8) & 0xFF));
        data.append((scaledValue & 0xFF));

        //18 and 19 Time to Pro Stage
        scaledValue = (int) Math.min(65535, Math.max(0.0f, _settings.get_preStageTimeValue() * 1000f));
        data.append(((scaledValue >> 8) & 0xFF));
        data.append((scaledValue & 0xFF));

        //20 and 21 Time to Stage
        scaledValue = (int) Math.min(65535, Math.max(0.0f, _settings.get_handsFreeStageTimeValue() * 1000f));
        data.append(((scaledValue >> 8) & 0xFF));
        data.append((scaledValue & 0xFF));

        //22 and 23 Time to Stage
        scaledValue = (int) Math.min(65535, Math.max(0.0f, _settings.get_handStageTimeValue() * 1000f));
        data.append(((scaledValue >> 8) & 0xFF));
        data.append((scaledValue & 0xFF));

        //24 and 25 Time to Race
        scaledValue = (int) Math.min(65535, Math.max(0.0f, _settings.get_raceTimeValue() * 1000f));
        data.append(((scaledValue >> 8) & 0xFF));
        data.append((scaledValue & 0xFF));

        //26 and 27 Time to Display Results
        scaledValue = (int) Math.min(65535, Math.max(0.0f, _settings.get_displayTimeValue() * 1000f));
        data.append(((scaledValue >> 8) & 0xFF));
        data.append((scaledValue & 0xFF));

        return data.toByteArray();
    }
}
