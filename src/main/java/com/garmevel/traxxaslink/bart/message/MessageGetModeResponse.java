/*
 * Decodes the current transmitter mode: byte 4 is the mode index and bytes 5 and 6 form a
 * big-endian power limiter value.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageGetModeResponse extends GarmevelMessage {
    public Mode mode = Mode.TRX_MODE_MAIN;
    public int modeIndex;
    public int power_limiter_value;

    public MessageGetModeResponse() {
      this.sop = -86;
      this.commandCode = GarmevelMessage.CommandCode.TRX_CMD_GET_MODE.getCode();
      // A null reply or one shorter than this length leaves every field at its default.
      this.length = 7;
    }

    @Override
    public void setValuesForData( byte[]data ) {
      super.setValuesForData( data );

      if ( data==null || data.length<this.length ) {
        return;
      }

      modeIndex = data[4]&0xFF;

      // An index at or above TRX_MODE_CNT keeps the raw modeIndex but leaves mode and
      // power_limiter_value unchanged.
      if ( modeIndex >= Mode.TRX_MODE_CNT.getVal() ) {
        return;
      }

      this.mode = Mode.values()[this.modeIndex];
      // E.g. bytes 0x01 and 0x2C give 300.
      power_limiter_value = ((data[5]<<8)&0xFF00) | (data[6]&0xFF);
    }
};
