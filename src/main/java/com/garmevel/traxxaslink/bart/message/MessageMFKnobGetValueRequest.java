/*
 * Builds the knob ADC read, whose payload is the value TRX_ADC.TRX_ADC_MF_KNOB.getVal().
 * MessageMFKnobGetValueResponse compares that value with byte 4 of the reply.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageMFKnobGetValueRequest extends GarmevelMessage
{
    public MessageMFKnobGetValueRequest() {
        super();
        commandCode = CommandCode.TRX_CMD_GET_ADC_VAL.getCode();
    }

    @Override
    public byte[] dataRepresentation()
    {
        ByteBufferArray bufferArray = new ByteBufferArray(255);
        bufferArray.append(TRX_ADC.TRX_ADC_MF_KNOB.getVal());
        return bufferArray.toByteArray();
    }
}
