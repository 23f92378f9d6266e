/*
 * Decodes a race-completion message: a big-endian race identifier in bytes 4–7 and a signed status
 * in byte 8. When the status is non-negative, every byte from offset 11 on is copied and handed to
 * a DTSDiagnosticHandler.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.handlers.DTSDiagnosticHandler;

import java.util.Arrays;

public class MessageDTSStartRaceCompletion extends GarmevelMessage {
    public int raceIdentifier;
    public int status;

   /**
    * Stays null when the status is negative.
    */
   public DTSDiagnosticHandler handler;

    public MessageDTSStartRaceCompletion(){
        this.commandCode = CommandCode.TRX_RACE_CMD_COMPLETION.getCode();
    }

    @Override
    public void setValuesForData(byte[] data) {
        super.setValuesForData(data);

        // Masks strip the sign extension of each byte, so bytes 00 00 01 00 give 256.
        raceIdentifier = (int)(data[4] << 24 & 0xFF000000) | (int)(data[5] << 16 & 0x00FF0000) | (int)(data[6] << 8 & 0x0000FF00) | (int)(data[7] & 0x000000FF);

        this.status = data[8];

        byte dtsGeneralLEDs = data[9];
        byte dQgeneralLEDs = data[10];

        if(this.status >= 0) {
            byte[] diagnosticRaw = Arrays.copyOfRange(data, 11, data.length);
            this.handler = new DTSDiagnosticHandler(diagnosticRaw);
        }
    }
}
