/*
 * Turns the assignment byte at index 4 into a TRX_MFK value, a display label and an enabled flag.
 * Arrays under five bytes return early and leave all three as they were.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.MainViewModel;

import java.util.Locale;

public class MessageMFKnobGetAssignmentResponse extends GarmevelMessage
{

    // Members
    public TRX_MFK  mfk_id = null;
    public String   knobAssignment = null;
    public boolean    enabled;

    public MessageMFKnobGetAssignmentResponse() {
        super();

        commandCode = CommandCode.TRX_CMD_GET_MFK.getCode();
    }

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        if(data.length < 5)
            return;

        // Every full parse sets enabled to true, and only TRX_MFK_DISABLED clears it. An
        // out-of-range index therefore leaves it true.
        enabled = true;

        // Masking reads the byte unsigned, so 0xFF gives 255 rather than -1. Such a value fails
        // the range check instead of being used as a negative array index.
        int index = data[4] & 0xFF;

        if(TRX_MFK.TRX_MFK_CNT.ordinal() > index)
        {
            mfk_id = TRX_MFK.values()[data[4]];
            // A constant without a case here leaves knobAssignment as it was, which is null on a
            // fresh object.
            switch(mfk_id)
            {
                case TRX_MFK_DISABLED:
                    knobAssignment = "Disabled";
                    enabled = false;
                    break;

                case TRX_MFK_BRAKING_PCT:
                    knobAssignment = "Braking %";
                    break;

                case TRX_MFK_STEERING_PCT:
                    knobAssignment = "Steering %";
                    break;

                case TRX_MFK_STEERING_EXPO:
                    knobAssignment = "Steering Sensitivity";
                    break;

                case TRX_MFK_THROTTLE_EXPO:
                    knobAssignment = "Throttle Sensitivity";
                    break;

                case TRX_MFK_THROTTLE_TRIM:
                    knobAssignment = "Throttle Trim";
                    break;

                case TRX_MFK_TORQUE:
                    knobAssignment = "Torque Control";
                    break;
            }
        }
        else
        {
            // Out-of-range indices are only logged, so mfk_id and knobAssignment keep their prior
            // values. MainViewModel.instance must be non-null here.
            MainViewModel.instance.log(android.util.Log.ERROR, TAG, String.format(Locale.US,"Received MFK index of %d is out of range", index));
        }
    }
}
