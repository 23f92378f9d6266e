/*
 * Builds the payload of the lock command for the speed control by appending, in order, the lock
 * type's ordinal, each key byte and then each guid byte, so the receiver reads the lock type
 * first.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.util.ByteBufferArray;

public class MessageESCLockRequest extends GarmevelMessage {
  public final GarmevelMessage.ESCLockData lockData;
  /**
   * The constructor replaces this default with the guid passed in, so dataRepresentation appends
   * the caller's array as given.
   */
  public byte []guid = new byte[]{0,0,0,0,0,0,0,0,0};
  public MessageESCLockRequest( GarmevelMessage.ESCLockType lock, byte[] key, byte[]guid ) {
    this.commandCode = GarmevelMessage.CommandCode.TRX_CMD_LOCK.getCode();
    this.lockData = new GarmevelMessage.ESCLockData();
    lockData.lock = lock;
    lockData.key = key;
    this.guid = guid;
  }

  @Override
  public byte[] dataRepresentation() {
    ByteBufferArray data = new ByteBufferArray( 255 );
    data.append( lockData.lock.ordinal() );
    for ( byte dat : lockData.key ) {
      data.append( dat );
    }
    for ( byte dat : this.guid ) {
      data.append( dat );
    }
    return data.toByteArray();
  }
};
