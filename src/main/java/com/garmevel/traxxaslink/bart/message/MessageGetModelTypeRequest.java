/*
 * Requests the model type; the command has no payload, so dataRepresentation returns null.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageGetModelTypeRequest extends GarmevelMessage {
  public MessageGetModelTypeRequest() {
    this.commandCode = GarmevelMessage.CommandCode.TRX_CMD_GET_MODEL_TYPE.getCode();
  }

  @Override
  public byte[] dataRepresentation() {
    return null;
  }
};
