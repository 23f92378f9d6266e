/*
 * Requests the current transmitter mode; the command has no payload, so dataRepresentation returns
 * null.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageGetModeRequest extends GarmevelMessage {
  public MessageGetModeRequest() {
    this.commandCode = GarmevelMessage.CommandCode.TRX_CMD_GET_MODE.getCode();
  }

  @Override
  public byte[] dataRepresentation() {
    return null;
  }
}
