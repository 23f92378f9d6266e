/*
 * Decodes the reply to the lock command: after the base class parses the frame, bytes 4 to 7 give
 * status, main lock flag, alternate lock flag and lock type.
 */
package com.garmevel.traxxaslink.bart.message;

public class MessageESCLockResponse extends GarmevelMessage {
  public boolean altLocked;
  public boolean mainLocked;
  public GarmevelMessage.ESCLockType lockType;
  public int status;

  public MessageESCLockResponse( ) {
    this.commandCode = GarmevelMessage.CommandCode.TRX_CMD_LOCK.getCode();
  }

  @Override
  public void setValuesForData( byte []data ) {
    super.setValuesForData( data );

    // A reply shorter than 8 bytes leaves every field at its default: false, null and 0.
    if ( data.length < 8 ) {
      return;
    }
    int stat = data[4];
    int mainlock = data[5];
    int altLock = data[6];
    int lockType = data[7]&0xFF; 

    // A lock-type index past the enum's range leaves lockType unchanged instead of throwing;
    // masking with 0xFF keeps the index from going negative.
    if ( GarmevelMessage.ESCLockType.values().length > lockType )
      this.lockType = GarmevelMessage.ESCLockType.values()[lockType];

    // Only a byte of exactly 1 counts as locked.
    this.altLocked = (altLock == 0x01);
    this.mainLocked = (mainlock == 0x01);
    this.status = stat;
  }
};
