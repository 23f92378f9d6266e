/*
 * Requests device information; the command has no payload, so dataRepresentation returns null.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageGetDeviceInfoRequest extends GarmevelMessage {
  public MessageGetDeviceInfoRequest() {
    this.commandCode = GarmevelMessage.CommandCode.TRX_CMD_GET_DEV_INFO.getCode();
  }

  @Override
  public byte[] dataRepresentation() {
    return null;
  }
}
