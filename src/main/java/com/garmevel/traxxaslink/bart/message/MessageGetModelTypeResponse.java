/*
 * Decodes the model type reply: bytes 4 to 13 hold the model number and bytes 14 to 23 the
 * version, each cut at the first zero with only printable ASCII kept. It also records whether the
 * version bytes are all 0xFF or all zero, and whether TLVehicleModel knows the version string.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.util.Arrays;

public class MessageGetModelTypeResponse extends GarmevelMessage {
  public final int PARM_MODEL_TYPE_SIZE = 10;

  public String modelNumber;
  public String modelVersion;
  public boolean allFs;
  public boolean allZeroes;
  public boolean hasModel;

  public MessageGetModelTypeResponse() {
    this.commandCode = GarmevelMessage.CommandCode.TRX_CMD_GET_MODEL_TYPE.getCode();
  }

  @Override
  public void setValuesForData(byte[] data) {
    super.setValuesForData(data);

    // copyOfRange pads with zeros past the end of data but needs each start index within it, so
    // data must have at least 14 bytes.
    byte[] numberBytes = Arrays.copyOfRange(data, 4, 14);
    byte[] versionBytes = Arrays.copyOfRange(data, 14, 24);

    this.modelNumber = "";
    for (byte b : numberBytes) {
      if (b == 0)
        break;

      if (b >= 32 && b <= 126) {
        this.modelNumber = String.format("%s%c", modelNumber, b);
      }
    }

    this.modelVersion = "";
    for (byte b : versionBytes) {
      if (b == 0)
        break;

      if (b >= 32 && b <= 126)
        this.modelVersion = String.format("%s%c", modelVersion, b);
    }

    // These flags check all ten raw version bytes, including any after a zero terminator.
    this.allFs = true;
    this.allZeroes = true;
    for (int i = 0; i < PARM_MODEL_TYPE_SIZE; i++) {
      byte b = versionBytes[i];
      if (b != (byte) 0xFF)
        this.allFs = false;
      if (b != 0)
        this.allZeroes = false;
    }

    this.hasModel = com.garmevel.traxxaslink.traxxasdb.TLVehicleModel.modelVersionExists(modelVersion);
  }
};
