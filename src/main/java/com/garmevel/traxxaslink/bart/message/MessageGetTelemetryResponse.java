/*
 * Unwraps a telemetry reply into a nested telemetry message and passes it to the link.
 * setValuesForData checks length and status, then slices out the inner payload. It picks
 * MessageBasicTelemetryV2 or MessageTelemetryExp by the type byte, parses the slice into it and
 * hands it to processIncomingMessage.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.util.ByteBufferArray;

import java.util.Arrays;

public class MessageGetTelemetryResponse extends GarmevelMessage {

    public int    telemetry_type;
    public int    status;

    public MessageGetTelemetryResponse() {
        super();
        commandCode = CommandCode.TRX_CMD_GET_TELEMETRY_DATA.getCode();
    }

    @Override
    public void setValuesForData(byte[] data)
    {
        // Arrays under 24 bytes are dropped before the base class parses them, which leaves every
        // field unchanged.
        if(data == null || data.length < 24)
            return;

        super.setValuesForData(data);

        telemetry_type = data[4] & 0xFF;
        status = data[5];
        // Any nonzero status stops here, including negative values from the signed byte, so no
        // nested message is built.
        if (status != 0) return;

        ByteBufferArray bfa = new ByteBufferArray(255);
        // Drops six bytes at each end: a 30-byte array yields indices 6 to 23, which are 18 bytes.
        // These become the whole data and length of the nested message.
        bfa.append(Arrays.copyOfRange(data, 6, data.length - 6 ));

        byte[] remainingData = bfa.toByteArray();

        GarmevelMessage newTelem = null;
        if (telemetry_type == 1)
        {
            newTelem = new MessageBasicTelemetryV2();
            newTelem.commandCode = CommandCode.TRX_CMD_TELEMETRY_V2.getCode();
        } else if (telemetry_type == 2) {
            newTelem = new MessageTelemetryExp();
            newTelem.commandCode = CommandCode.TRX_CMD_TELEMETRY_EXP.getCode();
        }

        // Types other than 1 or 2 leave newTelem null, so nothing is parsed or forwarded.
        if (newTelem != null)
        {
            newTelem.sop = -86;
            newTelem.length = (short) remainingData.length;
            newTelem.setValuesForData(remainingData);

            // Forward only when the link exists
            MainViewModel vm = MainViewModel.instance;
            if(vm != null && vm.link != null)
                vm.link.processIncomingMessage(newTelem);
        }

    }
}
