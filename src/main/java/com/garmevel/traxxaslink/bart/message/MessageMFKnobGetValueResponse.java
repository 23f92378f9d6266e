/*
 * Converts the knob's ADC reading into a fraction from 0 to 1 in knobValue.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageMFKnobGetValueResponse extends GarmevelMessage
{
    // Members
    public float    knobValue;

    public MessageMFKnobGetValueResponse()
    {
        super();

        commandCode = CommandCode.TRX_CMD_GET_ADC_VAL.getCode();
    }

    @Override
    public void setValuesForData(byte[] data)
    {
        super.setValuesForData(data);

        // Reset first, so a failed read or a reply for another ADC yields 0 rather than an old
        // value.
        knobValue = 0.0f;

        int adc = data[4];
        int succ = data[5];

        if (succ == 1 && adc == TRX_ADC.TRX_ADC_MF_KNOB.getVal())
        {
            // Reads a big-endian 16-bit value, divides it by 1022 and clamps the result. 511 gives
            // 0.5, and 1023 gives about 1.001, which is clamped to 1.0.
            int value = ((data[6] << 8) & 0xFF00) | (data[7] & 0xFF);
            knobValue = (float)value / 1022.0f;

            if (knobValue < 0.0f)
                knobValue = 0.0f;
            else if (knobValue > 1.0f)
                knobValue = 1.0f;
        }
    }
}
