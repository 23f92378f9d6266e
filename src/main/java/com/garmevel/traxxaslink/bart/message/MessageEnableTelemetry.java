/*
 * Sends and reads the telemetry mode as one byte holding the TelemetryMode ordinal, so the enum
 * order (disabled 0, slow 1, fast 2) is the encoding on the wire.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageEnableTelemetry extends GarmevelMessage {
    public MessageEnableTelemetry() {
      this.commandCode = GarmevelMessage.CommandCode.TRX_CMD_SET_TELEMETRY_MODE.getCode();
    }

    @Override
    public byte[] dataRepresentation() {
      ByteBufferArray data = new ByteBufferArray(255);
      data.append((byte) mode.ordinal());
      return data.toByteArray();
    }

  public enum TelemetryMode {
    TM_DISABLED,
    TM_SLOW,
    TM_FAST,
  }

  public TelemetryMode mode = TelemetryMode.TM_DISABLED;

  @Override
  public void setValuesForData(byte[] data) {
    super.setValuesForData(data);
    // Precondition: data has at least 5 bytes and byte 4 is 0 to 2, or the array access throws.
    int modeNum = data[4];
    this.mode =  TelemetryMode.values()[modeNum];
  }
};
