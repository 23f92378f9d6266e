/*
 * Parses a diagnostic-info reply: a signed status at index 4, two further bytes, then diagnostic
 * data from index 7 onward.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.handlers.DTSDiagnosticHandler;

import java.util.Arrays;

public class MessageDTSGetDiagInfoResponse extends GarmevelMessage {
    public int status;
    public DTSDiagnosticHandler handler;

    public MessageDTSGetDiagInfoResponse() {
        commandCode = CommandCode.TRX_CMD_DTS_GET_DIAG_INFO.getCode();
    }

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        int curr = 4;
        this.status = data[curr++];
        byte messageLen = data[curr++];
        byte messageIndex = data[curr++];

        // Only a non-negative status hands a copy of the remaining bytes to a new
        // DTSDiagnosticHandler; otherwise handler stays null.
        if (this.status >= 0) {
            byte[] messageData = Arrays.copyOfRange(data, curr, data.length);
            this.handler = new DTSDiagnosticHandler(messageData);
        }
    }
}
