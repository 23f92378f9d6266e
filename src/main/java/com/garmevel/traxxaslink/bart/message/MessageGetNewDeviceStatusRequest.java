/*
 * Requests the new device status; the command has no payload, so dataRepresentation returns null.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageGetNewDeviceStatusRequest extends GarmevelMessage {
  public MessageGetNewDeviceStatusRequest() {
    this.commandCode = GarmevelMessage.CommandCode.TRX_CMD_NEW_GET_DEV_STATUS.getCode();
  }

  @Override
  public byte []dataRepresentation() {
    return null;
  }
};
