/*
 * Decodes the 36-byte device-information reply into version records and up to three FirmwareDevice
 * descriptions. setValuesForData walks the frame from byte 4 with a running index: a pad byte, the
 * device type, a 14-byte GUID, then four 4-byte version blocks for application, downloader,
 * transmitter and receiver. The application block becomes txDevice, and the receiver block becomes
 * rxDevice when it names a receiver board or auxDevice for stage and finish boards. Receiver
 * classification also reads shared state from MainViewModel.instance: tester mode, a testing
 * override setting and the current link's receiver board type.
 */
package com.garmevel.traxxaslink.bart.message;

import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.BoardType.BRD_FINISH;
import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.BoardType.BRD_NONE;
import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.BoardType.BRD_PENDING_TSM_RX;
import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.BoardType.BRD_RX32;
import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.BoardType.BRD_STAGE;
import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.BoardType.BRD_TSM_RX_SW21073;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.firmware.FirmwareDevice;
import com.garmevel.traxxaslink.firmware.FirmwareVersionMonster;
import com.garmevel.traxxaslink.util.Version;

import java.util.Locale;

public class MessageGetDeviceInfoResponse extends GarmevelMessage {
  /**
   * Only the first 9 of these bytes reach the transmitter's GUID string.
   */
  private static final int TRX_DEVICE_GUID_SIZE = 14;

  public int status;
  public GarmevelMessage.BoardType dev_type;
  public Version app_ver; // 3 version bytes + board type byte
  public Version dnld_ver; // 3 version bytes + board type byte
  public Version trx_ver; // 3 version bytes + board type byte
  public Version receiver_ver; // 3 version bytes + board type byte
  public FirmwareDevice txDevice = null;
  public FirmwareDevice rxDevice = null;
  public FirmwareDevice auxDevice = null;

  public MessageGetDeviceInfoResponse() {
    this.commandCode = GarmevelMessage.CommandCode.TRX_CMD_GET_DEV_INFO.getCode();
  }

  @Override
  public void setValuesForData(byte[] data) {
    super.setValuesForData(data);
    // The layout is 4 header bytes plus 1 + 1 + 14 + 4 × 4 = 36, so any other length is logged,
    // status is set to -1 and no other field is set.
    if ( data.length != 36 ) {
      MainViewModel.instance.log(5, TAG, String.format(Locale.US, "Unhandled TRX_CMD_GET_DEV_INFO response length of %d bytes", data.length ) );
      this.status = -1;
      return;
    }
    this.status = 0;
    int index = 4;
    // Read only to move the index past byte 4.
    int pad = data[index++];
    // Byte 5 sets dev_type, which the receiver handling below may overwrite.
    this.dev_type = GarmevelMessage.BoardType.fromVal( data[index++] );
    int guid[] = new int[ TRX_DEVICE_GUID_SIZE ];
    for ( int i = 0; i < TRX_DEVICE_GUID_SIZE; i++ ) {
      guid[i] = data[index++]&0xFF;
    }
    // Each version block is major, minor, inc, board type; masking keeps bytes 0x80 to 0xFF as 128
    // to 255 instead of negative values.
    int major = data[index++]&0xFF;
    int minor = data[index++]&0xFF;
    int inc = data[index++]&0xFF;
    int brdType = data[index++]&0xFF;
    app_ver = new Version( major, minor, inc );
    app_ver.brd_type = GarmevelMessage.BoardType.fromVal( brdType );
    // When fromVal gives null for an unrecognized code, BRD_NONE is stored so the later
    // comparisons against BRD_NONE hold.
    if ( app_ver.brd_type == null ) {
      app_ver.brd_type = BRD_NONE;
    }

    major = data[index++]&0xFF;
    minor = data[index++]&0xFF;
    inc = data[index++]&0xFF;
    brdType = data[index++]&0xFF;
    dnld_ver = new Version( major, minor, inc );
    dnld_ver.brd_type = GarmevelMessage.BoardType.fromVal( brdType );
    if ( dnld_ver.brd_type == null ) {
      dnld_ver.brd_type = BRD_NONE;
    }

    // When the application block has no board type but the downloader block does, the transmitter
    // takes the downloader's type.
    if ( app_ver.brd_type == BRD_NONE && dnld_ver.brd_type != BRD_NONE ) {
      app_ver.brd_type = dnld_ver.brd_type;
    }

    major = data[index++]&0xFF;
    minor = data[index++]&0xFF;
    inc = data[index++]&0xFF;
    brdType = data[index++]&0xFF;
    trx_ver = new Version( major, minor, inc );
    // Unlike the other blocks, no BRD_NONE default is applied here, and trx_ver is not read again
    // below.
    trx_ver.brd_type = GarmevelMessage.BoardType.fromVal( brdType );

    major = data[index++]&0xFF;
    minor = data[index++]&0xFF;
    inc = data[index++]&0xFF;
    brdType = data[index++]&0xFF;
    receiver_ver = new Version( major, minor, inc );
    receiver_ver.brd_type = GarmevelMessage.BoardType.fromVal( brdType );

    if ( receiver_ver.brd_type == null ) {
      receiver_ver.brd_type = BRD_NONE;
    }

    this.txDevice = new FirmwareDevice();
    this.txDevice.mainVersion = app_ver;
    this.txDevice.downloaderVersion = dnld_ver;
    this.txDevice.deviceType = app_ver.brd_type;
    this.txDevice.deviceName = FirmwareVersionMonster.nameForDeviceType( app_ver.brd_type );
    // A 0.0.0 application version marks the transmitter as in its downloader, and detectedVersion
    // then reports the downloader version; e.g. app 0.0.0 with downloader 1.2.3 gives
    // detectedVersion 1.2.3.
    this.txDevice.inDownloader = ( app_ver.major == 0 && app_ver.minor == 0 && app_ver.inc == 0 );
    if ( this.txDevice.inDownloader ) {
      this.txDevice.detectedVersion = dnld_ver;
    } else {
      this.txDevice.detectedVersion = app_ver;
    }

    // Only transmitter board types get a GUID, formatted as 18 uppercase hex digits from the first
    // 9 GUID bytes.
    if ( GarmevelMessage.isTX( app_ver.brd_type ) ) {
      this.txDevice.deviceGUID = String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X", guid[0],guid[1],guid[2],guid[3],guid[4],guid[5],guid[6],guid[7],guid[8] );
    }

    if ( receiver_ver.brd_type != BRD_NONE ) {
      // A legacy receiver reported alongside a TQi3 transmitter has its type cleared to BRD_NONE
      // before the classification below.
      if ( GarmevelMessage.isTQi3TX( this.txDevice.deviceType ) && GarmevelMessage.isLegacyRX( receiver_ver.brd_type ) ) {
        receiver_ver.brd_type = BRD_NONE;
      }

      if ( GarmevelMessage.isRX( receiver_ver.brd_type ) ) {
        boolean testerMode = MainViewModel.instance.testerMode();
        int overrideRxDetected = MainViewModel.instance.sharedSettings.getInt( "kKey_Testing_OverrideRXDetected", 0 );
        // fresh means version 0.0.0; rx32AtLeast858 needs both an RX32 board and version 8.5.8 or
        // later.
        boolean fresh = (receiver_ver.compare( "0.0.0" )==0);
        boolean rx32AtLeast858 = (receiver_ver.compare( "8.5.8" )>=0) && (receiver_ver.brd_type==BRD_RX32);
        boolean tsmx = GarmevelMessage.isTSMRX( receiver_ver.brd_type );

        // Branch order matters: the tester override wins first, then a TSM receiver that is fresh
        // or RX32 at 8.5.8 or later takes the link's receiver type when that is a receiver, else
        // BRD_PENDING_TSM_RX; any other receiver keeps its reported type.
        if ( testerMode && 1==overrideRxDetected ) {
          // Only dev_type changes here; receiver_ver.brd_type keeps the reported value, while
          // rxDevice below takes its type and name from dev_type.
          this.dev_type = BRD_TSM_RX_SW21073;
        } else if ( tsmx && fresh ) {
          if ( ( MainViewModel.instance.link!=null) && GarmevelMessage.isRX( MainViewModel.instance.link.rxBoardType ) ) {
            this.dev_type = receiver_ver.brd_type = MainViewModel.instance.link.rxBoardType;
          } else {
            this.dev_type = receiver_ver.brd_type = BRD_PENDING_TSM_RX;
          }
        } else if ( tsmx && rx32AtLeast858 ) {
          if ( ( MainViewModel.instance.link!=null) && GarmevelMessage.isRX( MainViewModel.instance.link.rxBoardType ) ) {
            this.dev_type = receiver_ver.brd_type = MainViewModel.instance.link.rxBoardType;
          } else {
            this.dev_type = receiver_ver.brd_type = BRD_PENDING_TSM_RX;
          }
        } else {
          this.dev_type = receiver_ver.brd_type;
        }

        // rxDevice uses the receiver block as its main, downloader and detected version, and
        // counts as in its downloader when that version is 0.0.0.
        this.rxDevice = new FirmwareDevice();
        this.rxDevice.mainVersion = receiver_ver;
        this.rxDevice.downloaderVersion = receiver_ver;
        this.rxDevice.deviceType = this.dev_type;
        this.rxDevice.deviceName = FirmwareVersionMonster.nameForDeviceType( this.dev_type );
        this.rxDevice.inDownloader = ( receiver_ver.major == 0 && receiver_ver.minor == 0 && receiver_ver.inc == 0 );
        this.rxDevice.detectedVersion = receiver_ver;
      } else if ( receiver_ver.brd_type == BRD_STAGE || receiver_ver.brd_type == BRD_FINISH ) {
        this.dev_type = receiver_ver.brd_type;
        this.auxDevice = new FirmwareDevice();
        this.auxDevice.mainVersion = receiver_ver;
        this.auxDevice.downloaderVersion = receiver_ver;
        this.auxDevice.deviceType = this.dev_type;
        this.auxDevice.deviceName = FirmwareVersionMonster.nameForDeviceType( this.dev_type );
        this.auxDevice.inDownloader = ( receiver_ver.major == 0 && receiver_ver.minor == 0 && receiver_ver.inc == 0 );
        this.auxDevice.detectedVersion = receiver_ver;
      }
    }
  }
};
