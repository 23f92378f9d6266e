/*
 * Requests the stored parameters of one model slot, with a payload of four appended values: 0, 0,
 * the model index and 0.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageGetModelMemoryRequest extends GarmevelMessage {
  /**
   * The slot index goes third in the payload.
   */
  private final int _modelIndex;

  public MessageGetModelMemoryRequest(int modelIndex) {
    this.commandCode = GarmevelMessage.CommandCode.TRX_CMD_PARM_READ.getCode();
    _modelIndex = modelIndex;
  }

  @Override
  public byte[] dataRepresentation() {
    ByteBufferArray data = new ByteBufferArray(255);
    data.append(0);
    data.append(0);
    data.append(_modelIndex);
    data.append(0);
    return data.toByteArray();
  }
}
