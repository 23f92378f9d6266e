package com.garmevel.traxxaslink.bart.message;

import android.util.Log;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.util.ByteBufferArray;
import com.garmevel.traxxaslink.util.StringUtil;
import com.garmevel.traxxaslink.util.GarmevelCRC;
import com.garmevel.traxxaslink.util.Version;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Each instance carries exactly one datagram in transparentData. None of the parsers compares the
 * packet id with the one it expects, so the caller must pick the parser that matches
 * getNodeHeader().packetId. A payload read with the wrong parser gives wrong field values rather
 * than an error.
 */
public class MessageNetwork extends GarmevelMessage {
    /**
     * Starting retryLimit for every instance. Factories that never assign retryLimit, such as
     * escDataStoreReadRequest and escDataStoreWriteRequest, keep this 4 and so count as reliable
     * in isReliable.
     */
    public static final int kDefaultRetryLimit = 4;
    /**
     * Size of the datagram header: destination address (2), source address (2), byte count (1) and
     * CRC (1). The byte count the factories write covers only what follows these six bytes.
     */
    public static final int kDatagramHeaderSize = 6;
    /**
     * The four node-header bytes are a little-endian 16-bit packet id, the sequence byte and the
     * transaction id byte. Every payload parser starts reading at this offset, or at 14 when a
     * 0xAA framing prefix is still present.
     */
    public static final int kNodeHeaderSize = 10;      // datagram header + node header
    /**
     * Same value as TRX_NETWORK_MAX_STORE_VALUE_LENGTH; the store write factory clamps with that
     * constant, not this one.
     */
    public static final int kMaxStoreValueSize = 116;
    public static final int kTransparentDataSize = 128;

    // node types
    public static final int TRX_NETWORK_NODE_TYPE_EXP2 = 2;
    /**
     * Node types take 4 bits, the top nibble of a 16-bit address. Factories write type << 4 as the
     * high address byte, so ESC (0xC) goes out as 0xC0 and APP (0xE) as 0xE0. getDatagramHeader
     * recovers the type with >> 12.
     */
    public static final int TRX_NETWORK_NODE_TYPE_RX = 5;
    public static final int TRX_NETWORK_NODE_TYPE_TX = 6;
    public static final int TRX_NETWORK_NODE_TYPE_DTS = 0x9;
    public static final int TRX_NETWORK_NODE_TYPE_SPS = 0xB;
    public static final int TRX_NETWORK_NODE_TYPE_ESC = 0xC;
    public static final int TRX_NETWORK_NODE_TYPE_APP = 0xE;
    public static final int TRX_NETWORK_NODE_TYPE_BCAST = 0xF;
    /**
     * One past the largest value, 0xF, that a 4-bit node type can hold.
     */
    public static final int TRX_NETWORK_NODE_TYPE_MAX = 0x10;

    /**
     * escDataStoreWriteRequest cuts values to this many bytes, which limits its byte count to 116
     * + 8 = 124.
     */
    public static final int TRX_NETWORK_MAX_STORE_VALUE_LENGTH = 116;

    /**
     * Per-node sequence counters shared by every instance and every thread.
     * incrementSequenceNumberForNode pre-increments them and returns them unmasked. Node types
     * without their own counter (APP, BCAST, DTS and any unknown value) all share
     * _sequenceReferenceCommon.
     */
    public static int _sequenceReferenceCommon;
    public static int _sequenceReferenceEsc;
    public static int _sequenceReferenceExp2;
    public static int _sequenceReferenceRx;
    public static int _sequenceReferenceSPS;
    public static int _sequenceReferenceTx;

    /**
     * Per-node transaction counters, moved by incrementTransactionIdForNode and
     * decrementTransactionIdForNode and read by transactionIdForNode. Only their low 8 bits leave
     * those methods, while the ints keep counting; all of these counters are updated without
     * synchronization.
     */
    public static int _transactionIdCommon;
    public static int _transactionIdEsc;
    public static int _transactionIdExp2;
    public static int _transactionIdRx;
    public static int _transactionIdSPS;
    public static int _transactionIdTx;

    // MARK: message handling metrics
    public double lastSendTimeInterval;
    /**
     * Stays 0 for factories that do not wait for a particular reply. Those that do store the reply
     * id here, e.g. 0x02 for escInfoRequest and 0x110 for spsCheckVersionRequest.
     */
    public int responsePacketId; // inspect response messages for corresponding packet ID.
    /**
     * Starts at 0 and is not changed anywhere in this class.
     */
    public int retryCount = 0;
    /**
     * isReliable treats any value above 0 as reliable. Factories set it per request: 10 for
     * smartUpgradeRequest, sps2InfoRequest and exp2InfoRequest; 5 for the ESC, SPS and radio info
     * checks; 3 for the BEC, SPS boot and TSM RX upgrade requests. Most other factories set 0.
     */
    public int retryLimit = kDefaultRetryLimit;
    /**
     * Holds the bare datagram for outgoing messages, or what setValuesForData kept of an incoming
     * buffer. Every parser reads from byte 0 and skips 4 more bytes when that byte is 0xAA, so
     * framed and bare layouts both decode. A null array makes every parser and dataRepresentation
     * throw.
     */
    public byte[] transparentData;

    /**
     * Sets the inherited commandCode to the network message code. transparentData stays null until
     * a factory or setValuesForData fills it.
     */
    public MessageNetwork() {
        commandCode = CommandCode.TRX_CMD_NETWORK_MSG.getCode();
        transparentData = null;
    }

    @Override
    public byte[] dataRepresentation() {
        // Returns a copy, so a caller that changes the result cannot change the stored datagram.
        return Arrays.copyOf(transparentData, transparentData.length);
    }

    @Override
    public void setValuesForData(byte[] cmdBuffer) {
        // The base class gets the buffer unchanged before this method keeps its own copy of the
        // datagram part.
        super.setValuesForData(cmdBuffer);

        // an escape-framed packet carries a 4 byte local header in front of the datagram
        if (cmdBuffer[0] == (byte) 0xAA) {
            // Drops the 0xAA byte and the three bytes after it: a 20-byte framed buffer leaves a
            // 16-byte transparentData starting at the destination address. An empty cmdBuffer
            // throws on the index-0 test above.
            transparentData = Arrays.copyOfRange(cmdBuffer, 4, cmdBuffer.length);
        } else {
            // Any other first byte keeps the whole buffer, so parsers read index 0 as the low byte
            // of the destination address.
            transparentData = Arrays.copyOf(cmdBuffer, cmdBuffer.length);
        }
    }

    // EXP2 packet ids
    public static final int TRX_NETWORK_EXP2_PACKET_ID_INVALID = 0;
    /**
     * Each EXP2 response id is its request id plus one: info 1 and 2, telemetry 3 and 4, firmware
     * upgrade 6 and 7, firmware packet 8 and 9.
     */
    public static final int TRX_NETWORK_EXP2_PACKET_ID_INFO_REQUEST = 1;
    public static final int TRX_NETWORK_EXP2_PACKET_ID_INFO_RESPONSE = 2;
    public static final int TRX_NETWORK_EXP2_PACKET_ID_TELEMETRY_REQUEST = 3;
    public static final int TRX_NETWORK_EXP2_PACKET_ID_TELEMETRY_RESPONSE = 4;
    public static final int TRX_NETWORK_EXP2_PACKET_ID_TELEMETRY_STREAM = 5;
    public static final int TRX_NETWORK_EXP2_PACKET_ID_FIRMWARE_UPGRADE_REQUEST = 6;
    public static final int TRX_NETWORK_EXP2_PACKET_ID_FIRMWARE_UPGRADE_RESPONSE = 7;
    public static final int TRX_NETWORK_EXP2_PACKET_ID_FIRMWARE_PACKET_REQUEST = 8;
    public static final int TRX_NETWORK_EXP2_PACKET_ID_FIRMWARE_PACKET_RESPONSE = 9;
    public static final int TRX_NETWORK_EXP2_PACKET_ID_MAX = 16;

    /**
     * App-node ids set bit 15 of the 16-bit packet id. Both bytes are needed to tell them from
     * node ids with the same low byte: 0x8001 shares 0x01 with the ESC ping.
     */
    public static final int TRX_NETWORK_APP_PACKET_ID_DATALOG_REQUEST = 0x8001;
    public static final int TRX_NETWORK_APP_PACKET_ID_DATALOG_RESPONSE = 0x8002;
    public static final int TRX_NETWORK_APP_PACKET_ID_TEXTLOG_REQUEST = 0x8003;

    // ESC packet ids
    public static final int TRX_NETWORK_ESC_PACKET_ID_PING_REQUEST = 0x1;
    /**
     * ESC responses follow the same plus-one rule: ping 0x01/0x02, telemetry 0x03/0x04, store read
     * 0x05/0x06, store write 0x07/0x08, config set 0x0B/0x0C, BEC read 0x0D/0x0E, BEC write
     * 0x0F/0x10, and firmware 0x13 to 0x16.
     */
    public static final int TRX_NETWORK_ESC_PACKET_ID_PING_RESPONSE = 0x2;
    public static final int TRX_NETWORK_ESC_PACKET_ID_TELEM_REQUEST = 0x3;
    public static final int TRX_NETWORK_ESC_PACKET_ID_TELEM_RESPONSE = 0x4;
    public static final int TRX_NETWORK_ESC_PACKET_ID_STORE_READ_REQUEST = 0x5;
    public static final int TRX_NETWORK_ESC_PACKET_ID_STORE_READ_RESPONSE = 0x6;
    public static final int TRX_NETWORK_ESC_PACKET_ID_STORE_WRITE_REQUEST = 0x7;
    public static final int TRX_NETWORK_ESC_PACKET_ID_STORE_WRITE_RESPONSE = 0x8;
    public static final int TRX_NETWORK_ESC_PACKET_ID_CONFIG_SET_REQUEST = 0xB;
    public static final int TRX_NETWORK_ESC_PACKET_ID_CONFIG_SET_RESPONSE = 0xC;
    public static final int TRX_NETWORK_ESC_PACKET_ID_BEC_SWITCH_REQ = 0xD;
    public static final int TRX_NETWORK_ESC_PACKET_ID_BEC_SWITCH_RSP = 0xE;
    public static final int TRX_NETWORK_ESC_PACKET_ID_BEC_SWITCH_WRITE_REQ = 0xF;
    public static final int TRX_NETWORK_ESC_PACKET_ID_BEC_SWITCH_WRITE_RSP = 0x10;
    public static final int TRX_NETWORK_ESC_PACKET_ID_FW_UPGRADE_REQ = 0x13;
    public static final int TRX_NETWORK_ESC_PACKET_ID_FW_UPGRADE_RSP = 0x14;
    public static final int TRX_NETWORK_ESC_PACKET_ID_FW_WRITE_REQ = 0x15;
    public static final int TRX_NETWORK_ESC_PACKET_ID_FW_WRITE_RSP = 0x16;

    // SPS packet ids
    public static final int TRX_NETWORK_SPS_PACKET_ID_PING_REQUEST = 0x10;
    /**
     * SPS response ids add 0x100 to the request id, e.g. ping 0x10 becomes 0x110 and enter-boot
     * 0x00FA becomes 0x01FA, so a pair differs only in the high byte. The bootloader ids 0xFFFA to
     * 0xFFFE fill both bytes, which is why spsPushFirmwareData and spsBootRequest write both
     * halves of the packet id.
     */
    public static final int TRX_NETWORK_SPS_PACKET_ID_PING_RESPONSE = 0x110;
    public static final int TRX_NETWORK_SPS_PACKET_ID_GET_CONFIG_REQUEST = 0x11;
    public static final int TRX_NETWORK_SPS_PACKET_ID_GET_CONFIG_RESPONSE = 0x111;
    public static final int TRX_NETWORK_SPS_PACKET_ID_SET_CONFIG_REQUEST = 0x12;
    public static final int TRX_NETWORK_SPS_PACKET_ID_SET_CONFIG_RESPONSE = 0x112;
    public static final int TRX_NETWORK_SPS_PACKET_ID_GET_OUT_STATES_REQUEST = 0x13;
    public static final int TRX_NETWORK_SPS_PACKET_ID_GET_OUT_STATES_RESPONSE = 0x113;
    public static final int TRX_NETWORK_SPS_PACKET_ID_SET_OUT_STATES_REQUEST = 0x14;
    public static final int TRX_NETWORK_SPS_PACKET_ID_SET_OUT_STATES_RESPONSE = 0x114;
    public static final int TRX_NETWORK_SPS_PACKET_ID_FW_UPGRADE_RESPONSE = 0xfffa;
    public static final int TRX_NETWORK_SPS_PACKET_ID_ENTER_BOOT_REQUEST = 0x00fa;
    public static final int TRX_NETWORK_SPS_PACKET_ID_ENTER_BOOT_RESPONSE = 0x01fa;
    public static final int TRX_NETWORK_SPS_PACKET_ID_FW_WRITE_REQUEST = 0xfffb;
    public static final int TRX_NETWORK_SPS_PACKET_ID_FW_WRITE_RESPONSE = 0xfffc;
    public static final int TRX_NETWORK_SPS_PACKET_ID_BOOT_PING_REQUEST = 0xfffd;
    public static final int TRX_NETWORK_SPS_PACKET_ID_BOOT_PING_RESPONSE = 0xfffe;

    // SPS2 packet ids
    public static final int TRX_NETWORK_SPS2_PACKET_ID_INVALID = 0x0;
    /**
     * The SPS2 info and firmware ids repeat the EXP2 values. They reach an SPS2 unit because the
     * factories address TRX_NETWORK_NODE_TYPE_SPS, not because the ids differ.
     */
    public static final int TRX_NETWORK_SPS2_PACKET_ID_INFO_REQUEST = 1;
    public static final int TRX_NETWORK_SPS2_PACKET_ID_INFO_RESPONSE = 2;
    public static final int TRX_NETWORK_SPS2_PACKET_ID_FIRMWARE_UPGRADE_REQUEST = 6;
    public static final int TRX_NETWORK_SPS2_PACKET_ID_FIRMWARE_UPGRADE_RESPONSE = 7;
    public static final int TRX_NETWORK_SPS2_PACKET_ID_FIRMWARE_PACKET_REQUEST = 8;
    public static final int TRX_NETWORK_SPS2_PACKET_ID_FIRMWARE_PACKET_RESPONSE = 9;
    public static final int TRX_NETWORK_SPS2_PACKET_ID_MAX = 0x10;
    /**
     * Set-dimming adds 0x100 for the response like the SPS ids (0xA010 becomes 0xA110).
     * sps2SetDimmerLevel sends 0xA010 as the bytes 0x10, 0xA0.
     */
    public static final int TRX_NETWORK_SPS2_PACKET_ID_SET_DIMMING_REQ = 0xA010;
    public static final int TRX_NETWORK_SPS2_PACKET_ID_SET_DIMMING_RSP = 0xA110;

    // RX packet ids
    public static final int TRX_NETWORK_RX_PACKET_ID_ESC_CONNECTED_NOTICE = 0x01;
    /**
     * RX ids mostly pair as n and n + 1: smart upgrade 0x02/0x03, telemetry 0x11/0x12, parameter
     * write 0x1B/0x1C, info 0x19/0x1A and accelerometer telemetry 0x25/0x26. The connected notice,
     * 0x01, has no request id in this list.
     */
    public static final int TRX_NETWORK_RX_PACKET_ID_SMART_UPGRADE_REQUEST = 0x02;
    public static final int TRX_NETWORK_RX_PACKET_ID_SMART_UPGRADE_RESPONSE = 0x03;
    public static final int TRX_NETWORK_RX_PACKET_ID_TELEMETRY_REQUEST = 0x11;
    public static final int TRX_NETWORK_RX_PACKET_ID_TELEMETRY_RESPONSE = 0x12;
    public static final int TRX_NETWORK_RX_PACKET_ID_FW_UPGRADE_REQ = 0x13;
    public static final int TRX_NETWORK_RX_PACKET_ID_FW_UPGRADE_RSP = 0x14;
    public static final int TRX_NETWORK_RX_PACKET_ID_FW_WRITE_REQ = 0x15;
    public static final int TRX_NETWORK_RX_PACKET_ID_FW_WRITE_RSP = 0x16;
    public static final int TRX_NETWORK_RX_PACKET_ID_PARM_WRITE_REQ = 0x1B;
    public static final int TRX_NETWORK_RX_PACKET_ID_PARM_WRITE_RSP = 0x1C;
    public static final int TRX_NETWORK_RX_PACKET_ID_PARM_READ_REQ = 0x1D;
    public static final int TRX_NETWORK_RX_PACKET_ID_PARM_READ_RSP = 0x1E;
    public static final int TRX_NETWORK_RX_PACKET_ID_INFO_REQ = 0x19;
    public static final int TRX_NETWORK_RX_PACKET_ID_INFO_RSP = 0x1a;
    public static final int TRX_NETWORK_RX_PACKET_ID_ACCEL_TELEMETRY_REQUEST = 0x25;
    public static final int TRX_NETWORK_RX_PACKET_ID_ACCEL_TELEMETRY_RESPONSE = 0x26;

    // Indicates if the radio board type is cypress.
    public static boolean isCypressRadio(final int radioType) {
        return radioType == RADIO_BOARD_CYPRESS;
    }

    // Indicates if the radio board type is a TI radio with a v3 RX or TX host.
    public static boolean isTIRadioWithV3Host(final int radioType) {
        // True only for codes 3 and 4. The RX and TX board constants share those codes, so
        // isTIRadioWithV3RX and isTIRadioWithV3TX test the same set, and this method gives the
        // same answer as either one alone.
        return isTIRadioWithV3RX(radioType) || isTIRadioWithV3TX(radioType);
    }

    // Indicates if the radio board type is a radio with v3 RX host: TI custom RX SW21073 or SW21086.
    public static boolean isTIRadioWithV3RX(final int radioType) {
        // Matches 3 and 4. RADIO_BOARD_TI_TSM_RX_SW22008 (5) is not in the set, so it also fails
        // isTIRadio.
        return radioType == MessageNetwork.RADIO_BOARD_TI_TSM_RX_SW21073 || radioType == MessageNetwork.RADIO_BOARD_TI_TSM_RX_SW21086;
    }

    // Indicates if the radio board type is a radio with v3 TX host: TI custom TX SW21074 or SW21085.
    public static boolean isTIRadioWithV3TX(final int radioType) {
        // The TX constants reuse 3 and 4, so a board code alone cannot show whether an RX or a TX
        // host reported it. The caller must already know which node answered.
        return radioType == MessageNetwork.RADIO_BOARD_TI_BLE_TX_SW21074 || radioType == MessageNetwork.RADIO_BOARD_TI_BLE_TX_SW21085;
    }

    // Indicates if the radio board type is a TI radio.
    public static boolean isTIRadio(final int radioType) {
        // True for 2, 3 and 4. RADIO_BOARD_CYPRESS (1), code 5 and every other value give false.
        return radioType == RADIO_BOARD_TI || isTIRadioWithV3Host(radioType);
    }

    // radio packet ids
    public static final int TRX_NETWORK_RADIO_INFO_REQUEST = 11;
    /**
     * The radio info and firmware ids go to both TX and RX nodes. The destination node type in the
     * address, not the packet id, decides which radio receives the request.
     */
    public static final int TRX_NETWORK_RADIO_INFO_RESPONSE = 12;
    public static final int TRX_NETWORK_RADIO_FIRMWARE_UPGRADE_REQUEST = 13;
    public static final int TRX_NETWORK_RADIO_FIRMWARE_UPGRADE_RESPONSE = 14;
    public static final int TRX_NETWORK_RADIO_FIRMWARE_WRITE_REQUEST = 15;
    public static final int TRX_NETWORK_RADIO_FIRMWARE_WRITE_RESPONSE = 16;

    // TX packet ids
    public static final int TRX_NETWORK_TX_PACKET_ID_FW_UPGRADE_REQ = TRX_NETWORK_RX_PACKET_ID_FW_UPGRADE_REQ;
    /**
     * The TX firmware ids are the RX values 0x13 to 0x16. A TX firmware reply and an RX firmware
     * reply differ only in the source node type of the datagram header.
     */
    public static final int TRX_NETWORK_TX_PACKET_ID_FW_UPGRADE_RSP = TRX_NETWORK_RX_PACKET_ID_FW_UPGRADE_RSP;
    public static final int TRX_NETWORK_TX_PACKET_ID_FW_WRITE_REQ = TRX_NETWORK_RX_PACKET_ID_FW_WRITE_REQ;
    public static final int TRX_NETWORK_TX_PACKET_ID_FW_WRITE_RSP = TRX_NETWORK_RX_PACKET_ID_FW_WRITE_RSP;

    public static final int RADIO_FW_RC_SUCCESS = 0x01;
    /**
     * Same value (0xF0) as FW_RC_FAILED and SPS_FW_RC_FAILED, and all three success codes are
     * 0x01, so a status byte decodes the same way whichever group it is checked against.
     */
    public static final int RADIO_FW_RC_FAILED = 0xF0;
    public static final int RADIO_BOARD_CYPRESS = 0x01;
    public static final int RADIO_BOARD_TI = 0x02;
    public static final int RADIO_BOARD_TI_TSM_RX_SW21073 = 0x03;
    public static final int RADIO_BOARD_TI_TSM_RX_SW21086 = 0x04;
    public static final int RADIO_BOARD_TI_TSM_RX_SW22008 = 0x05;
    /**
     * These TX board codes equal the TSM RX codes 3 and 4 above.
     */
    public static final int RADIO_BOARD_TI_BLE_TX_SW21074 = 0x03;
    public static final int RADIO_BOARD_TI_BLE_TX_SW21085 = 0x04;

    public static boolean firmwareUpdateOnly;

    public static final int ACC_ERR_BAD_DOWNLOAD_TYPE = -9;

    /**
     * Largest firmware chunk for EXP2 transfers. exp2PushFirmwareData sends whatever payloadLength
     * it is given, so the caller must keep to this size.
     */
    public static final int NETWORK_MESSAGE_MAX_EXP2_FW_PACKET_SIZE = 112;
    /**
     * Caps the first firmware block carried by txRadioFirmwareUpgradeRequest and
     * rxRadioFirmwareUpgradeRequest, so their byte count is at most 115 + 4 = 119.
     */
    public static final int NETWORK_MESSAGE_MAX_RADIO_FW_PACKET_SIZE = 115;

    public static final int MODEL_SERIALNUMBER_LENGTH = 8;

    public static final int TXCONFIG_BLOB_LENGTH = 100;

    /**
     * Minimum input length for RxBlob. Its fields end with crc16 at bytes 110 and 111.
     */
    public static final int RX_BLOB_DATA_SIZE = 112;
    public static final int RX_BLOB1_LENGTH = RX_BLOB_DATA_SIZE;
    /**
     * RxBlob2 requires this many bytes although its reads stop at byte 15.
     */
    public static final int RX_BLOB2_DATA_SIZE = 38;
    public static final int RX_BLOB2_LENGTH = RX_BLOB2_DATA_SIZE;
    public static final int TX_BLOB_DATA_SIZE = 68;
    /**
     * Caps the first block in txFirmwareUpgradeRequest, giving a byte count of at most 121.
     * RX_FIRMWARE_BLOCK_SIZE and ESC_FIRMWARE_BLOCK_SIZE play the same role for the TSM RX and ESC
     * upgrade requests.
     */
    public static final int TX_FIRMWARE_BLOCK_SIZE = 117;
    public static final int RX_FIRMWARE_BLOCK_SIZE = 117;

    /**
     * Length of the zero-padded arrays that the RxParm... toBuffer methods return, whatever fields
     * they hold.
     */
    public static final int NETWORK_MESSAGE_RXPARM_DATA_SIZE = 18;


    public static final int ESC_FIRMWARE_BLOCK_SIZE = 117;
    public static final int NETWORK_MESSAGE_MAX_TSMRX_FW_PACKET_SIZE = 117;
    /**
     * spsPushFirmwareData divides the byte offset by this size to number its blocks. Blocks of any
     * other size break the 1, 2, 3 numbering.
     */
    public static final int NETWORK_MESSAGE_MAX_SPS_FW_PACKET_SIZE = 115;

    public static final int FW_RC_FAILED = 0xF0;
    public static final int FW_RC_SUCCESS = 0x01;
    public static final int FW_RC_BAD_TYPE = 0xFC;

    public static int FWUPDATE_CURRENT_FW_APP = 2;
    public static final int FWUPDATE_CURRENT_FW_DWN = 1;

    public static final int SPS_FW_RC_FAILED = 0xF0;
    public static final int SPS_FW_RC_SUCCESS = 0x01;

    /**
     * Decoded form of the six header bytes, built only by getDatagramHeader. Both Address objects
     * are created here so the parser can assign their fields directly.
     */
    public static class DatagramHeader {
        public final Address destAddress;
        public final Address sourceAddress;
        public int length;
        /**
         * The CRC byte as received; getDatagramHeader copies it without recomputing or checking
         * it.
         */
        public int crc;

        DatagramHeader() {
            destAddress = new Address();
            sourceAddress = new Address();
        }
    }


    /**
     * On the wire an address is a little-endian 16-bit word, with nodeType in bits 12 to 15 and
     * uniqueId in bits 0 to 11. For example, the bytes 0x05 0xC1 form 0xC105, which decodes to
     * nodeType 0xC and uniqueId 0x105.
     */
    public static class Address {
        public int nodeType;     // 4 bits
        public int uniqueId;     // 12 bits
    }

    /**
     * The four bytes after the datagram header, as decoded by getNodeHeader. The factories write
     * the same four bytes in this order.
     */
    public static class NodeHeader {
        public int packetId;                 // uint16_t
        public int sequence;                 // uint8_t
        public int transactionId;            // uint8_t
    }


    /**
     * Filled by getDataLogRequest: the first payload byte becomes bucketId, and every remaining
     * byte of the datagram goes into data.
     */
    public static class DataLogRequest {
        public int bucketId = 0;            // uint8_t
        public byte[] data = null;

        DataLogRequest() {}
    }

    /**
     * Filled by getTextLogRequest with the whole payload decoded as US-ASCII.
     */
    public static class TextLogRequest {
        public String text = null;

        TextLogRequest() {}
    }


    //--------------------------------------------------------------------------
    //  ESC Connected Notice (node -> app)
    public static class EscConnectedNotice {
        /**
         * getEscConnectedNotice copies a GUID of this length but uses the literal 9 rather than
         * this constant.
         */
        static final int GUID_SIZE = 9;

        public int boardRev = 0x00;
        public int boardModel = 0x00;
        public BoardType deviceType = BoardType.BRD_NONE;
        public Version firmwareVer = new Version();
        public PeerType peerType = PeerType.Application; // uint8_t
        public byte[] guid = null;                 // uint8_t[9]

        EscConnectedNotice() {}
    }
    /**
     * Parsers map a peer byte of 0x01 to Application and every other value, 0x00 included, to
     * Downloader.
     */
    public static enum PeerType {
        Downloader,
        Application,
    }

    //--------------------------------------------------------------------------
    //  ESC Info Response
    public static class EscInfoResponse {
        public int boardRev = 0x00;
        public int boardModel = 0x00;
        public BoardType deviceType = BoardType.BRD_NONE;
        public Version firmwareVer = new Version();
        public PeerType peerType = PeerType.Application; // uint8_t
        /**
         * Built by getEscInfoResponse from four little-endian bytes.
         */
        public long faultCount = 0;                      // uint32_t

        EscInfoResponse() {}
    }


    //--------------------------------------------------------------------------
    //  ESC Telemetry Response (node -> app)
    public static class EscTelemResponse {
        /**
         * Filled by getEscTelemResponse. erpm keeps its sign, while temp, voltage, therm1, therm2
         * and current are held as 0 to 65535.
         */
        public int erpm;                            // int32_t
        public int temp;                            // int16_t
        public int voltage;                         // uint16_t
        public int battery_type;                    // uint8_t
        public int battery_percent;                 // uint8_t
        /**
         * tempStage, ampStage, voltStage and motorState come from one byte, two bits each,
         * starting from the lowest pair. lvdEnabled and tripCount split the next byte.
         */
        public int tempStage;                       // uint8_t : 2
        public int ampStage;                        // uint8_t : 2
        public int voltStage;                       // uint8_t : 2
        public int motorState;                      // uint8_t : 2
        public int lvdEnabled;                      // uint8_t : 1
        public int tripCount;                       // uint8_t : 7
        public int therm1;                          // int16_t
        public int therm2;                          // int16_t
        public int current;                         // int16_t
    }


    //--------------------------------------------------------------------------
    //  ESC Store Write Response (node -> app)   0x08
    public static class EscStoreWriteResponse {
        /**
         * Both fields are copied from single bytes without masking, so a byte of 0x80 or above
         * arrives as a negative int.
         */
        public int responseId = 0x00;               //uint8_t
        public int tagId = 0x00;                    //uint8_t

        EscStoreWriteResponse() {}
    }


    //--------------------------------------------------------------------------
    //  ESC Store Read Response (node -> app)    0x06
    public static class EscStoreReadResponse {
        /**
         * Stored as 0 to 65535 from a little-endian byte pair by escGetEscDataStoreReadResponse.
         */
        public int tagId = 0x00;                    //uint16_t
        public int length = 0x00;                   //uint16_t
        public byte[] value = null;                 //uint8_t

        EscStoreReadResponse() {}
    }

    //--------------------------------------------------------------------------
    //  ESC BEC Read Response (node -> app)    0x0E
    public static class EscBECReadResponse {
        /**
         * Starts at BEC_SWITCH_TYPE_DEFAULT, which equals BEC_SWITCH_TYPE_6VOLTS; both are 0.
         */
        public int becSwitchType = BEC_SWITCH_TYPE_DEFAULT;       //uint8_t

        EscBECReadResponse() {}
    }

    public static final int BEC_SWITCH_TYPE_DEFAULT = 0x00;
    /**
     * DEFAULT and 6VOLTS share the value 0, so a freshly built read response looks the same as a
     * 6-volt reply.
     */
    public static final int BEC_SWITCH_TYPE_6VOLTS = 0x00;
    public static final int BEC_SWITCH_TYPE_7VOLTS = 0x01;

    //--------------------------------------------------------------------------
    //  ESC BEC Write Response (node -> app)    0x10
    public static class EscBECWriteResponse {
        /**
         * Filled by getEscBECWriteResponse with the masked byte, 0 to 255.
         */
        public int resultId = 0;               //uint8_t

        EscBECWriteResponse() {}
    }

    //--------------------------------------------------------------------------
    //  SPS actions
    public static final int SPS_ACTION_NONE = 0;
    /**
     * Action codes run from 0 to 12, plus 16. All of them fit the 5-bit channel_action field that
     * the SPS config parsers extract with (byte >> 3) & 0x1F.
     */
    public static final int SPS_ACTION_BRAKE = 1;
    public static final int SPS_ACTION_REVERSE = 2;
    public static final int SPS_ACTION_STOPPED = 3;
    public static final int SPS_ACTION_FORWARD = 4;
    public static final int SPS_ACTION_MOVING = 5;
    public static final int SPS_ACTION_POWER_ON = 6;
    public static final int SPS_ACTION_HOBBY1 = 7;
    public static final int SPS_ACTION_HOBBY2 = 8;
    public static final int SPS_ACTION_HOBBY3 = 9;
    public static final int SPS_ACTION_HOBBY4 = 10;
    public static final int SPS_ACTION_HOBBY5 = 11;
    public static final int SPS_ACTION_HOBBY6 = 12;
    public static final int SPS_ACTION_PANEL_SWITCH = 16;

    //--------------------------------------------------------------------------
    //  SPS Output Response (node -> app)
    public static final int SPS_ACTION_COUNT = 14;
    /**
     * states holds the low 7 bits of each channel byte (0 to 127), and bitfield collects each
     * byte's top bit at the channel's bit position. getSpsOutputResponse fills both.
     */
    public static class SpsOutputResponse {
        public final int[] states = {0, 0, 0, 0, 0, 0, 0, 0}; // int[SPS1_CHANNEL_COUNT]
        public int bitfield;

        SpsOutputResponse() {}
    }

    //--------------------------------------------------------------------------
    //  SPS2.0 Output Response (node -> app)
    public static final int SPS2_CHANNEL_COUNT = 12;

    /**
     * Same layout as SpsOutputResponse widened to 12 channels, so bitfield uses bits 0 to 11.
     */
    public static class Sps2OutputResponse {
        public final int[] states = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // int[SPS2_CHANNEL_COUNT]
        public int bitfield;

        Sps2OutputResponse() {}
    }


    //--------------------------------------------------------------------------
    //  SPS Config Response (node -> app)
    public static final int SPS1_CHANNEL_COUNT = 8;
    /**
     * config keeps each raw byte, channel_mode_selection keeps its low 3 bits and channel_action
     * its upper 5 bits. mode is the byte after the eight channels.
     */
    public static class SpsConfigResponse {
        public final int[] config = {0, 0, 0, 0, 0, 0, 0, 0}; // int[SPS1_CHANNEL_COUNT]
        public final int[] channel_action = {0, 0, 0, 0, 0, 0, 0, 0}; // int[SPS1_CHANNEL_COUNT];
        public final int[] channel_mode_selection = {0, 0, 0, 0, 0, 0, 0, 0}; // int[SPS1_CHANNEL_COUNT];
        public int mode = 0;  // int

        SpsConfigResponse() {}
    }

    //--------------------------------------------------------------------------
    //  SPS2.0 Config Response (node -> app)
    public static class Sps2ConfigResponse {
        /**
         * Entries stay null until getSps2ConfigResponse fills all twelve.
         */
        public final Sps2ConfigState[] config_entries = new Sps2ConfigState[12]; // SPS2_CHANNEL_COUNT
        public int mode1 = 0;  // int
        public int mode2 = 0;  // int
        public int global_dimmer_level = 0;  // int

        Sps2ConfigResponse() {}
    }

    /**
     * One SPS2 channel entry. On the wire, action and mode1 share one byte (see mode1action),
     * followed by one mode2 byte and one dimmer byte.
     */
    public static class Sps2ConfigState {
        public int action;
        public int mode1;
        public int mode2;
        public int dimmer_level;

        /**
         * Copies field by field through setFromConfigState; c must not be null.
         */
        public Sps2ConfigState(Sps2ConfigState c) {
            setFromConfigState(c);
        }

        public Sps2ConfigState(int in_action, int in_mode1, int in_mode2, int level) {
            action = in_action;
            mode1 = in_mode1;
            mode2 = in_mode2;
            dimmer_level = level;
        }

        Sps2ConfigState() {
            this(0, 0, 0, 0);
        }

        /**
         * Overwrites all four fields, so an existing entry takes on another entry's values in
         * place.
         */
        public void setFromConfigState(Sps2ConfigState c) {
            action = c.action;
            mode1 = c.mode1;
            mode2 = c.mode2;
            dimmer_level = c.dimmer_level;
        }

        public int mode1action() {
            // Packs mode1 into bits 0 to 2 and action into bits 3 to 7: action 5 with mode1 3
            // gives 3 | (5 << 3) = 43 (0x2B). Values out of range are cut to their field width, so
            // action 33 goes out as 1. getSps2ConfigResponse splits the byte back the same way.
            return (mode1 & 0x07) | ((action & 0x1f) << 3);
        }
    }

    /**
     * Bit 0 of mode2 is steering and bit 1 is hazard, so 0x03 sets both.
     */
    public static final int SPS2_MODE2_OFF = 0x00;
    public static final int SPS2_MODE2_STEERING_ON = 0x01;
    public static final int SPS2_MODE2_HAZARD_ON = 0x02;
    public static final int SPS2_MODE2_STEERING_ON_HAZARD_ON = 0x03;


    //--------------------------------------------------------------------------
    //  SPS2.0 Global Set Channel Response (node -> app)
    public static class Sps2SetDimmingResponse {
        /**
         * Three bytes in the order status, channel, dimmer level, each read unsigned by
         * getSps2SetDimmingResponse.
         */
        public int status = 0;
        public int channel = 0;
        public int dimmerLevel = 0;

        Sps2SetDimmingResponse() {}
    }
    //--------------------------------------------------------------------------
    //  SPS Info Response (node -> app)
    public static class SpsInfoResponse {
        /**
         * Four unsigned bytes read in field order by getSpsInfoResponse.
         */
        public int model = 0x00;
        public int major = 0x00;
        public int minor = 0x00;
        public int incremental = 0x00;

        SpsInfoResponse() {}
    }

    /**
     * The primary modes are single bits (1, 2 and 4), so OR combines them into the values below,
     * up to 7 for all three.
     */
    public static final int SPS_MODE_NONE = 0x00;
    public static final int SPS_MODE_1 = 0x01;
    public static final int SPS_MODE_2 = 0x02;
    public static final int SPS_MODE_3 = 0x04;
    // combinations of the three primary mode values
    public static final int SPS_MODE_1_2 = ( SPS_MODE_1 | SPS_MODE_2);   // 1 & 2 : == 003
    public static final int SPS_MODE_1_3 = ( SPS_MODE_1 | SPS_MODE_3);   // 1 & 3 : == 005
    public static final int SPS_MODE_2_3 = ( SPS_MODE_2 | SPS_MODE_3);   // 2 & 3 : == 006
    public static final int SPS_MODE_ALL = ( SPS_MODE_1 | SPS_MODE_2 | SPS_MODE_3);   // 007
    public static final int SPS_MODE_LOW_BEAM = 0;
    public static final int SPS_MODE_HIGH_BEAM = 1;

    public static final int SPS_MODE_DAYLIGHT_ALWAYS_ON = 2;


    //--------------------------------------------------------------------------
    //  SPS Upgrade Response (node -> app)
    public static class SpsUpgradeResponse {
        public int status = 0x00;

        SpsUpgradeResponse() {}
    }

    //--------------------------------------------------------------------------
    //  SPS Update Response (node -> app)
    public static class SpsUpdateResponse {
        public int status = 0x00;

        SpsUpdateResponse() {}
    }

    //--------------------------------------------------------------------------
    //  SPS Boot Response (node -> app)
    public static class SpsBootResponse {
        public int status = 0x00;

        SpsBootResponse() {}
    }


    // EXP2 responses
    //--------------------------------------------------------------------------
    //  Exp2 Info Response (node -> app)
    public static class Exp2InfoResponse {
        /**
         * Six unsigned bytes read in field order by getExp2InfoResponse.
         */
        public int fwMajor = 0;              // uint_8
        public int fwMinor = 0;              // uint_8
        public int fwIncremental = 0;        // uint_8
        public int hwVersion = 0;            // uint_8
        public int boardType = 0;            // uint_8
        public int currentLoad = 0;          // uint_8

        Exp2InfoResponse() {}
    }

    //--------------------------------------------------------------------------
    //  Exp2 Telemetry Response (node -> app)
    public static class Exp2TelemResponse {
        /**
         * getExp2TelemResponse reads the fix-quality byte and then seven unsigned little-endian
         * 16-bit values, 15 bytes in all.
         */
        public int gpsFixQuality = 0;        // uint_8
        public int gpsSpeed = 0;             // uint_16
        public int sensorT1 = 0;             // uint_16
        public int sensorT2 = 0;             // uint_16
        public int sensorT3 = 0;             // uint_16
        public int sensorV1 = 0;             // uint_16
        public int sensorV2 = 0;             // uint_16
        public int sensorV3 = 0;             // uint_16

        Exp2TelemResponse() {}
    }

    //--------------------------------------------------------------------------
    //  Exp2 Upgrade Response (node -> app)
    public static class Exp2UpgradeResponse {
        public int status;       // uint_8

        Exp2UpgradeResponse() {}
    }

    //--------------------------------------------------------------------------
    //  Exp2 Update Response (node -> app)
    public static class Exp2UpdateResponse {
        public int status;       // uint_8  (error codes)

        Exp2UpdateResponse() {}
    }


    // RX Node responses
    //--------------------------------------------------------------------------
    //  Rx Telemetry Response (node -> app)
    public static class RxTelemResponse {
        /**
         * The three booleans are bits 0, 1 and 2 of the first telemetry byte. The 16-bit and
         * 32-bit fields keep their signs.
         */
        public boolean selfRightingOn = false;   // uint8_t : 1
        public boolean cruiseControlOn = false;  // uint8_t : 1
        public boolean tsmOn = false;            // uint8_t : 1
        public int radioRSSI = 0;                // int8_t
        public int angleX = 0;                   // int16_t
        public int angleY = 0;                   // int16_t
        public int accelX = 0;                   // int16_t
        public int accelY = 0;                   // int16_t
        public int accelZ = 0;                   // int16_t
        public int gyroX = 0;                    // int32_t
        public int gyroY = 0;                    // int32_t
        public int gyroZ = 0;                    // int32_t
        public int steeringPct = 0;              // int8_t
        public int throttlePct = 0;              // int8_t

        RxTelemResponse() {}
    }

    /**
     * The constructor creates all ten readings, so getRxAccelTelemResponse can write into them by
     * index without null checks.
     */
    public static class RxAccelTelemResponse {
        public int steeringPct;   // int8_t
        public int throttlePct;   // int8_t
        /**
         * An int32_t on the wire, held in a long. The parser keeps bit 31 as the sign, so negative
         * values stay negative after widening.
         */
        public long t_last;       // int32_t
        public RxAccelTeleReading[] accelTeleReading;       // 10x RxAccelTeleReading (4 bytes each)
        RxAccelTelemResponse() {
            steeringPct = 0;
            throttlePct = 0;
            accelTeleReading = new RxAccelTeleReading[RxAccelTeleReading_Size];
            for (int i =0; i < RxAccelTeleReading_Size; i++)
                accelTeleReading[i] = new RxAccelTeleReading();
        }
    }

    /**
     * Number of four-byte readings in an accelerometer telemetry payload; they take 40 of its 46
     * bytes.
     */
    public static final int RxAccelTeleReading_Size = 10;

    /**
     * Each field holds one signed byte exactly as received, -128 to 127; the parser applies no
     * scaling.
     */
    public static class RxAccelTeleReading {
        public int t_offset; // int8_t
        public int x_x100;   // int8_t
        public int y_x100;   // int8_t
        public int z_x100;   // int8_t
        RxAccelTeleReading() {
            t_offset = 0;
            x_x100 = 0;
            y_x100 = 0;
            z_x100 = 0;
        }
    }

    //--------------------------------------------------------------------------
    //  Radio Info Response (radio -> app)
    public static class RadioInfoResponse {
        /**
         * Eight unsigned bytes read in field order by getRadioInfoResponse.
         */
        public int radioVersionMajor = 0;        // uint_8
        public int radioVersionMinor = 0;        // uint_8
        public int radioVersonIncremental = 0;   // uint_8
        public int boardVariant = 0;             // uint_8
        public int boardType_ = 0;               // uint_8
        public int boardVersionMajor = 0;        // uint_8
        public int boardVersionMinor = 0;        // uint_8
        public int boardVersionIncremental = 0;  // uint_8

        RadioInfoResponse() {}
    }

    //--------------------------------------------------------------------------
    //  Radio Upgrade Response (node -> app)
    public static class RadioUpgradeResponse {
        public int status = 0;      // uint_8

        RadioUpgradeResponse() {}
    }

    //--------------------------------------------------------------------------
    //  Radio Write Response (node -> app)
    public static class RadioWriteResponse {
        public int status = 0;      // uint_8

        RadioWriteResponse() {}
    }
    //--------------------------------------------------------------------------
    //  TX Upgrade Response (node -> app)
    public static class TXUpgradeResponse {
        public int status = 0;      // uint_8 (error codes)

        TXUpgradeResponse() {}
    }

    //--------------------------------------------------------------------------
    //  TX Write Response (node -> app)
    public static class TXWriteResponse {
        public int status = 0;      // uint_8 (error codes)

        TXWriteResponse() {}
    }

    public static class RxNInfo_Buffer_t {
        public int length = 0x00;      //int16_t
        public byte[] buffer = null;
    }
    public static class RxNInfo_Result_t {
        public int complete = 0x00;
        public RxNInfo_Command_t command = null;      // from request
        public RxNInfo_Status_t status = null;
        public RxNInfo_Object_t object = null;        // from request
        public Address from = new Address();
    }
    /**
     * Payload of an RX info exchange: command, object, status, packet_number and packet_length as
     * one byte each, then data. tsmrxV3InfoRequest writes this layout and getRxNInfo_ReqRsp reads
     * it back.
     */
    public static class RxNInfo_ReqRsp_t {
        public RxNInfo_Command_t command = null;
        public RxNInfo_Object_t object = null;
        public RxNInfo_Status_t status;
        public int packet_number = 0x00;        // uint8_t
        /**
         * Sent as given. tsmrxV3InfoRequest computes the byte count from data.length, not from
         * this field, and getRxNInfo_ReqRsp takes data up to the end of the buffer without
         * checking this field.
         */
        public int packet_length = 0x00;        // uint8_t  length field
        public byte[] data = null;  // uint8_t    data field
    }
    /**
     * Wire codes 0 to 3; fromVal maps any other value to null.
     */
    public static enum RxNInfo_Command_t
    {
        RxNInfo_Command_Write(0x00),
        RxNInfo_Command_Read(0x01),
        RxNInfo_Command_Write_Continue(0x02),
        RxNInfo_Command_Read_Continue(0x03);
        private final int val;
        private RxNInfo_Command_t(int value) { val = value;}
        /**
         * All codes fit in a byte. fromVal compares this byte with its int argument, so only
         * inputs from 0 to 127 can ever match.
         */
        public byte getVal() { return (byte)val; }
        /**
         * Scans the few constants in order and returns null instead of throwing when nothing
         * matches, so callers must handle null.
         */
        public static RxNInfo_Command_t fromVal(int value) {
            for (RxNInfo_Command_t type : RxNInfo_Command_t.values()) {
                if (type.getVal() == value) {
                    return type;
                }
            }
            return null;
        }
    }
    /**
     * Codes 0 to 9; a status byte outside that range decodes to null.
     */
    public static enum RxNInfo_Status_t
    {
        RxNInfo_Status_OK(0x00),
        RxNInfo_Status_OK_Continue(0x01),
        RxNInfo_Status_Failed_Busy(0x02),
        RxNInfo_Status_Failed_Validation(0x03),
        RxNInfo_Status_Failed_Continue_Timeout(0x04),
        RxNInfo_Status_Not_Found(0x05),
        RxNInfo_Status_Internal_Error(0x06),
        RxNInfo_Buffer_Overrun_Error(0x07),
        RxNInfo_Status_Protocol_Error(0x08),
        RxNInfo_Status_Max(0x09);
        private final int val;
        private RxNInfo_Status_t(int value) { val = value;}
        public byte getVal() { return (byte)val; }
        public static RxNInfo_Status_t fromVal(int value) {
            for (RxNInfo_Status_t type : RxNInfo_Status_t.values()) {
                if (type.getVal() == value) {
                    return type;
                }
            }
            return null;
        }
    }
    /**
     * Only codes 0, 1, 2, 4 and 5 exist, so fromVal(3) returns null.
     */
    public static enum RxNInfo_Object_t
    {
        RxNInfo_Object_Mdb(0x00),
        RxNInfo_Object_MdbCRC(0x01),
        RxNInfo_Object_Serial(0x02),
        RxNInfo_Object_TXBlob(0x04),
        RxNInfo_Object_Mdb2(0x05);
        private final int val;
        private RxNInfo_Object_t(int value) { val = value;}
        public byte getVal() { return (byte)val; }
        public static RxNInfo_Object_t fromVal(int value) {
            for (RxNInfo_Object_t type : RxNInfo_Object_t.values()) {
                if (type.getVal() == value) {
                    return type;
                }
            }
            return null;
        }
    }
    /**
     * Decodes the 112-byte RX blob as packed little-endian fields read at a running offset. It
     * starts with 11 model bytes, continues with single bytes, unsigned 16-bit values and 32-bit
     * floats, and ends with crc16 at bytes 110 and 111.
     */
    public static class RxBlob {
        public byte[] modelRev;                 // uint8_t[11]
        public int configIdx;                   // uint8_t
        public float Ku;
        public float Pu;
        public float accel_zero_x;
        public float accel_zero_y;
        public float accel_zero_z;
        public int mems;                     // uint8_t : 3
        public int reverseType;
        public int compensator;                 // uint8_t : 1
        public float maxYaw;
        public int controller;                  // uint8_t : 3
        public int self_righting;               // uint8_t : 1
        public int rpm_limit;                   // uint8_t
        public int temp_limit;                  // uint8_t
        public int temp_limit_fail;             // uint16_t
        public int temp_limit_high;             // uint16_t
        public int temp_limit_low;              // uint16_t
        public int throttle_limit;              // uint16_t
        public int cruise_enabled;              // uint8_t : 1
        public int escType;                     // uint8_t
        public int useKuForTsmMfk;              // uint8_t : 1
        public int modelIdx;                    // uint8_t
        public int runDirection;
        public float runPercent;
        public float brakePercent;
        public float brakePercentInc;
        public float kickPercent;
        public float sideRunPercent;
        public int rampUpCycles;                // uint16_t
        public int rampDownCycles;              // uint16_t
        public int maxCycles;                   // uint16_t
        public float sideRollMin;
        public float sidePitchMax;
        public float tsmRollMax;
        public float pitchOffset;
        public float frontTriggerAngle;
        public float rearTriggerAngle;
        public float kickTriggerAngle;
        public int crc16;                       // uint16_t

        /**
         * Stays false when the constructor gets null or fewer than RX_BLOB1_LENGTH bytes; every
         * other field then keeps its default of 0 or null.
         */
        public boolean loaded = false;

        // constructor
        public RxBlob(final byte[] data) {
            if (data != null && data.length >= RX_BLOB1_LENGTH) {
                int offset = 0;

                modelRev = new byte[11];
                for (int idx = 0; idx < 11; idx++, offset++) {
                    modelRev[idx] = data[offset];
                }
                // & 0xff turns the signed Java byte into 0 to 255, so 0xC8 reads as 200 rather
                // than -56.
                configIdx = data[offset++] & 0xff;
                // Each float comes from a fresh little-endian ByteBuffer view over the four bytes
                // at offset. The view does not move offset, so the += 4 after every read is what
                // keeps later fields aligned.
                Ku = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                Pu = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                accel_zero_x = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                accel_zero_y = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                accel_zero_z = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                mems = data[offset++] & 0xff;                       // uint8_t : 3
                reverseType = data[offset++] & 0xff;
                compensator = data[offset++] & 0xff;              // uint8_t : 1
                maxYaw = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                controller = data[offset++] & 0xff;               // uint8_t : 3
                self_righting = data[offset++] & 0xff;            // uint8_t : 1
                rpm_limit = data[offset++] & 0xff;                // uint8_t
                temp_limit = data[offset++] & 0xff;               // uint8_t
                // getShort returns a signed value; masking with 0xffff gives 0 to 65535, so the
                // bytes 0x10 0x27 read as 10000.
                temp_limit_fail = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
                offset += 2;                                      // uint16_t
                temp_limit_high = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
                offset += 2;                                      // uint16_t
                temp_limit_low = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
                offset += 2;                                      // uint16_t
                throttle_limit = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
                offset += 2;                                      // uint16_t
                cruise_enabled = data[offset++] & 0xff;           // uint8_t : 1
                escType = data[offset++] & 0xff;                  // uint8_t
                useKuForTsmMfk = data[offset++] & 0xff;           // uint8_t : 1
                modelIdx = data[offset++] & 0xff;                 // uint8_t
                runDirection = data[offset++] & 0xff;
                runPercent = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                brakePercent = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                brakePercentInc = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                kickPercent = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                sideRunPercent = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                rampUpCycles = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
                offset += 2;                                      // uint16_t
                rampDownCycles = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
                offset += 2;                                      // uint16_t
                maxCycles = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
                offset += 2;                                      // uint16_t
                sideRollMin = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                sidePitchMax = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                tsmRollMax = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                pitchOffset = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                frontTriggerAngle = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                rearTriggerAngle = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                kickTriggerAngle = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                offset += 4;
                // offset is 110 here, so this last read ends exactly at byte 112. Unlike the other
                // 16-bit fields, it is not masked and keeps the sign of the short.
                crc16 = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();

                // Set only after every field has been read.
                loaded = true;
            }
        }
    }

    /**
     * Decodes the second RX blob from bytes 0 to 15: a schema byte, five channel function bytes,
     * two unsigned 16-bit gains each followed by a percent byte, and a little-endian float.
     */
    public static class RxBlob2 {
        public int schema;
        public int ch1Function, ch2Function, ch3Function, ch4Function, ch5Function;
        public int throttle_lc_gain;       // uint16_t
        public int throttle_lc_percent;    // uint8_t
        public int throttle_p_gain;        // uint16_t
        public int throttle_p_percent;     // uint8_t
        public float gyroModeKp;
        public byte[] padding;

        public boolean loaded = false;

        public RxBlob2(final byte[] data) {
            // The check demands RX_BLOB2_LENGTH (38) bytes even though decoding stops at byte 16.
            if (data != null && data.length >= RX_BLOB2_LENGTH) {
                int offset = 0;

                schema = data[offset++] & 0xff;
                ch1Function = data[offset++] & 0xff;
                ch2Function = data[offset++] & 0xff;
                ch3Function = data[offset++] & 0xff;
                ch4Function = data[offset++] & 0xff;
                ch5Function = data[offset++] & 0xff;
                throttle_lc_gain = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
                offset += 2;
                throttle_lc_percent = data[offset++] & 0xff;
                throttle_p_gain = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
                offset += 2;
                throttle_p_percent = data[offset++] & 0xff;
                // offset is 12 here, so the float takes bytes 12 to 15.
                gyroModeKp = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();

                // padding is never filled from data.
                padding = null;
                loaded = true;
            }
        }
    }


    /**
     * Decodes the transmitter blob: a 9-byte header, five 12-byte channel records, one ch3_action
     * byte and a 16-bit menu_mask, 72 bytes in all.
     */
    public static class TxBlob {
        /**
         * One 12-byte channel record: three signed little-endian 16-bit endpoints, two signed trim
         * bytes and four unsigned bytes.
         */
        public static class TxChannel {
            public int high_endpoint; // int16_t
            public int mid_endpoint;  // int16_t
            public int low_endpoint;  // int16_t
            public int subtrim;       // int8_t
            public int trim;          // int8_t
            public int reverse;       // uint8_t
            public int expo;          // uint8_t
            public int percent;       // uint8_t
            public int assignment;    // uint8_t

        }

        public boolean loaded;
        public int blobVersion;                   // uint16_t
        public int schemaVersion;                 // uint8_t
        public int throttle_scale;                // int16_t
        public int tsm_stability;                 // uint8_t
        public int mfk_default;                   // uint8_t
        public int reset_profile;                 // uint8_t
        public int nitro;                         // uint8_t
        public TxChannel channel_1;
        public TxChannel channel_2;
        public TxChannel channel_3;
        public TxChannel channel_4;
        public TxChannel channel_5;
        public int ch3_action;                    // uint8_t
        public int menu_mask;                     // uint16_t

        public TxBlob(final byte[] data) {
            // The five channels are created before the length check, so they are never null, even
            // when loaded stays false and they hold zeros.
            loaded = false;
            channel_1 = new TxChannel();
            channel_2 = new TxChannel();
            channel_3 = new TxChannel();
            channel_4 = new TxChannel();
            channel_5 = new TxChannel();
            // 9 header bytes + 5 channels of 12 bytes + ch3_action + 2-byte menu_mask.
            if (data != null && data.length >= 9 + 5 * 12 + 1 + 2) {
                // Once the length check has passed, every read below stays inside data. So setting
                // loaded before the reads cannot leave a half-filled blob marked as loaded.
                loaded = true;
                int offset = 0;
                blobVersion = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
                offset += 2;
                schemaVersion = data[offset++] & 0xff;
                // Left unmasked, so this 16-bit value keeps its sign: the bytes 0x9C 0xFF give
                // -100.
                throttle_scale = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
                offset += 2;
                tsm_stability = data[offset++] & 0xff;
                mfk_default = data[offset++] & 0xff;
                reset_profile = data[offset++] & 0xff;
                nitro = data[offset++] & 0xff;

                // 5 instances of TX Channel
                TxChannel[] pChannelArray = { channel_1, channel_2, channel_3, channel_4, channel_5 };
                // Walks the existing channel objects in order, filling channel_1 to channel_5 from
                // consecutive records that start at byte 9.
                for ( TxChannel pChannel : pChannelArray ) {
                    pChannel.high_endpoint = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort(); offset += 2;
                    pChannel.mid_endpoint = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort(); offset += 2;
                    pChannel.low_endpoint = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort(); offset += 2;
                    // Unmasked, so trims keep their sign: a byte of 0xFE gives -2.
                    pChannel.subtrim = data[offset++]; // int8_t
                    pChannel.trim = data[offset++]; // int8_t
                    pChannel.reverse = data[offset++] & 0xff; // uint8_t
                    pChannel.expo = data[offset++] & 0xff; // uint8_t
                    pChannel.percent = data[offset++] & 0xff; // uint8_t
                    pChannel.assignment = data[offset++] & 0xff; // uint8_t
                }
                // offset is 69 here; menu_mask follows at bytes 70 and 71.
                ch3_action = data[offset++] & 0xff; // uint8_t
                // Read without a 0xffff mask, so a mask with bit 15 set is stored as a negative
                // int.
                menu_mask = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
            }
        }
    }

    /**
     * A one-byte RX parameter, converted to and from the fixed 18-byte parameter buffer.
     */
    public static class RxParmMode {
        public RxParmMode(byte[] buffer) {
            setWithBuffer(buffer);
        }
        /**
         * Copies another instance by serializing it with toBuffer and parsing the result.
         */
        public RxParmMode(RxParmMode other) {
            setWithBuffer(other.toBuffer());
        }
        public RxParmMode() {
            mode = 0;
        }
        public int mode;       // uint8_t
        /**
         * Reads only byte 0; buffer must hold at least one byte.
         */
        public void setWithBuffer(final byte[] buffer) {
            int offset = 0;
            mode = buffer[offset] & 0xff;
        }
        /**
         * Writes the fields into a scratch ByteBufferArray, then copies what it holds into the
         * front of a zeroed NETWORK_MESSAGE_RXPARM_DATA_SIZE array, so the tail is always zero.
         */
        public byte[] toBuffer() {
            ByteBufferArray bufferArray = new ByteBufferArray(255);
            bufferArray.append(mode);
            byte[] buffer = new byte[NETWORK_MESSAGE_RXPARM_DATA_SIZE];
            System.arraycopy(bufferArray.toByteArray(),0, buffer, 0, bufferArray.length());
            return buffer;
        }

        /**
         * Makes the copy by round-tripping through toBuffer and the byte[] constructor, so it
         * never shares state with the original.
         */
        public RxParmMode copy() {
            byte[] buffer = this.toBuffer();
            return new RxParmMode(buffer);
        }
    }

    /**
     * Same one-byte layout as RxParmMode, holding brake_pct instead of mode.
     */
    public static class RxParmBrakePct {
        public RxParmBrakePct(byte[] buffer) {
            setWithBuffer(buffer);
        }
        /**
         * Takes byte 0 of the other object's buffer, its mode value, as brake_pct.
         */
        public RxParmBrakePct(RxParmMode other) {
            setWithBuffer(other.toBuffer());
        }
        public RxParmBrakePct() {
            brake_pct = 0;
        }
        public int brake_pct;       // uint8_t
        public void setWithBuffer(final byte[] buffer) {
            int offset = 0;
            brake_pct = buffer[offset] & 0xff;
        }
        public byte[] toBuffer() {
            ByteBufferArray bufferArray = new ByteBufferArray(255);
            bufferArray.append(brake_pct);
            byte[] buffer = new byte[NETWORK_MESSAGE_RXPARM_DATA_SIZE];
            System.arraycopy(bufferArray.toByteArray(),0, buffer, 0, bufferArray.length());
            return buffer;
        }

        public RxParmBrakePct copy() {
            byte[] buffer = this.toBuffer();
            return new RxParmBrakePct(buffer);
        }
    }

    /**
     * Drift parameters: two percent bytes and two unsigned 16-bit gains in a 6-byte layout.
     */
    public static class RxParmDrift {
        public RxParmDrift(byte[] buffer) {
            setWithBuffer(buffer);
        }
        public RxParmDrift(RxParmDrift other) {
            setWithBuffer(other.toBuffer());
        }
        public int throttle_p_pct;               // uint8_t
        public int throttle_lc_pct;            // uint8_t
        public int throttle_lc_gain;             // uint16_t
        public int throttle_p_gain;             // uint16_t
        /**
         * Layout: throttle_p_pct at byte 0, throttle_lc_pct at 1, throttle_lc_gain at 2 and 3,
         * throttle_p_gain at 4 and 5, with both gains little-endian and unsigned; buffer needs at
         * least 6 bytes. toBuffer writes the same order, so the round trip in copy keeps all four
         * fields.
         */
        public void setWithBuffer(final byte[] buffer) {
            int offset = 0;
            throttle_p_pct = buffer[offset++] & 0xff;
            throttle_lc_pct = buffer[offset++] & 0xff;
            throttle_lc_gain = ByteBuffer.wrap(buffer, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
            offset += 2;
            throttle_p_gain = ByteBuffer.wrap(buffer, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
        }
        public byte[] toBuffer() {
            ByteBufferArray bufferArray = new ByteBufferArray(255);
            bufferArray.append(throttle_p_pct);
            bufferArray.append(throttle_lc_pct);
            // Each gain goes low byte first to match setWithBuffer: 400 (0x0190) is written as
            // 0x90 then 0x01.
            bufferArray.append((byte) (throttle_lc_gain & 0xFF));
            bufferArray.append((byte) ((throttle_lc_gain >> 8) & 0xFF));
            bufferArray.append((byte) (throttle_p_gain & 0xFF));
            bufferArray.append((byte) ((throttle_p_gain >> 8) & 0xFF));

            byte[] buffer = new byte[NETWORK_MESSAGE_RXPARM_DATA_SIZE];
            System.arraycopy(bufferArray.toByteArray(),0, buffer, 0, bufferArray.length());
            return buffer;
        }

        public RxParmDrift copy() {
            byte[] buffer = this.toBuffer();
            return new RxParmDrift(buffer);
        }
    }

    /**
     * A parameter id plus a 16-byte value. tsmrxParmWriteRequest and tsmrxParmReadRequest send the
     * id little-endian followed by all of parmVal, and getRxParmResponse reads the same 18 bytes
     * back.
     */
    public static class RxParm {
        public int parmId;               // uint16_t
        public byte[] parmVal;           // uint8_t[16]
        /**
         * Starts as RXPARM_ID_INVALID with a zero-filled RX_PARM_VAL_MAX_SIZE array.
         */
        public RxParm() {
            parmId = RXPARM_ID_INVALID;
            parmVal = new byte[RX_PARM_VAL_MAX_SIZE];
        }
    }

    public static final int RXPARM_ID_INVALID = 0;
    public static final int RXPARM_ID_TSM_MODE = 1;
    public static final int RXPARM_ID_DRIFT = 2;
    public static final int RXPARM_ID_BRAKE_PCT = 3;

    public static final int RX_PARM_VAL_MAX_SIZE = 16;

    // RxNInfo protocol limits.
    public static final int RXN_INFO_MAX_SIZE = 300;
    public static final int RXN_INFO_MAX_SEGMENT_SIZE = 100;

    public static class ESCUpgradeResponse {
        public int status = 0x00;

        ESCUpgradeResponse() {}
    }

    public static class ESCWriteResponse {
        public int status = 0x00;

        ESCWriteResponse() {}
    }

    public static class TSMRXUpgradeResponse {
        public int status = 0x00;

        TSMRXUpgradeResponse() {}
    }

    public static class TSMRXWriteResponse {
        public int status = 0x00;

        TSMRXWriteResponse() {}
    }

    /**
     * Reads the transaction id byte. In a framed buffer (first byte 0xAA) it sits at index 13;
     * otherwise the method reads index 13 of the array returned by the inherited getMessageData.
     * Returns 0 when that array is null or has 13 bytes or fewer; transparentData itself must be
     * non-empty.
     */
    public int getTransactionId() {
        byte[] data = transparentData;
        // A buffer that does not start with 0xAA is not read here; the lookup goes to
        // getMessageData instead.
        if ((data[0] & 0xff) != 0xAA) {
            data = getMessageData();
        }
        // transaction id sits at index 13 of an escape-framed packet
        if (data != null && data.length > 13) {
            // 13 = 4 framing bytes + 6 datagram-header bytes + 2 packet-id bytes + 1 sequence
            // byte.
            return data[13] & 0xff;
        } else {
            return 0;
        }
    }

    // MARK method: escInfoRequest
    public static MessageNetwork escInfoRequest() {
        // Every request factory below follows this order: datagram header with a 0 CRC byte, node
        // header, payload, snapshot to an array, CRC patched into byte 5, then the retry and reply
        // settings.
        MessageNetwork messageNetwork = new MessageNetwork();
        ByteBufferArray buffer = new ByteBufferArray(255);
        // Addresses are little-endian 16-bit words, so the unique id byte comes first, and the
        // next byte carries the node type in its top nibble.
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_ESC << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // The count covers everything after the 6-byte datagram header; here that is only the
        // 4-byte node header, for a 10-byte packet.
        buffer.append(4);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_ESC_PACKET_ID_PING_REQUEST);               // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        // The ESC sequence and transaction counters advance as soon as the message is built,
        // whether or not it is ever sent.
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_ESC));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_ESC));

        // buffer is not used after this snapshot. The CRC is taken over this array while byte 5 is
        // still 0, so nothing may be appended once the snapshot is taken.
        byte[] data = buffer.toByteArray();
        // transparentData and data are the same array, so the CRC patched into data below also
        // lands in the stored message.
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("ESC info request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        // The info query goes out as ESC packet 0x01 and waits for 0x02.
        messageNetwork.responsePacketId = TRX_NETWORK_ESC_PACKET_ID_PING_RESPONSE;
        // Five retries, one more than the default of 4.
        messageNetwork.retryLimit = 5;
        return messageNetwork;
    }

    // MARK method: escTelemRequest
    // intervals above 0.2 are flagged and sent clamped to 1, smaller ones are sent in milliseconds
    private static MessageNetwork escTelemRequest(final boolean start, final double interval) {
        // Builds both the start and the stop command. Stop passes start false and interval 0, so
        // both its flags byte and its interval byte are 0.
        MessageNetwork messageNetwork = new MessageNetwork();
        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_ESC << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // Node header plus one flags byte and one interval byte.
        buffer.append(6);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_ESC_PACKET_ID_TELEM_REQUEST);              // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_ESC));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_ESC));
        // Worked values: 0.1 gives flags 0x01 and byte 100 (milliseconds); 2.0 gives flags 0x03
        // and byte 1; 0.5 gives flags 0x03 and byte 0, because Math.min leaves 0.5 and the int
        // cast truncates it. 0.2 itself is not above the threshold and goes out as 200.
        boolean longInterval = interval > 0.2;
        int cInterval = (int) (longInterval ? Math.min(1.0, interval) : interval * 1000.0);
        // Bit 0 carries start, bit 1 the long-interval flag.
        buffer.append((start ? 1 : 0) | (longInterval ? 2 : 0));
        // Only the low byte is sent; the largest short-range value is 200, so it always fits.
        buffer.append(cInterval & 0xFF);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        // With 0, isReliable reports false for both telemetry commands.
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    /**
     * Interval is in seconds; escTelemRequest decides the encoding.
     */
    public static MessageNetwork escTelemStartRequest(final double interval) {
        return escTelemRequest(true, interval);
    }

    /**
     * Same packet as a start request, with the flags and interval bytes both 0.
     */
    public static MessageNetwork escTelemStopRequest() {
        return escTelemRequest(false, 0.0);
    }

    // MARK method: smartUpgradeRequest
    public static MessageNetwork smartUpgradeRequest() {
        // Asks the RX node for a smart upgrade, waiting for RX packet 0x03 with up to 10 retries.
        MessageNetwork messageNetwork = new MessageNetwork();
        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_RX << 4));               // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(4);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_RX_PACKET_ID_SMART_UPGRADE_REQUEST);       // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_RX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_RX));

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("smart upgrade request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        messageNetwork.responsePacketId = TRX_NETWORK_RX_PACKET_ID_SMART_UPGRADE_RESPONSE;
        messageNetwork.retryLimit = 10;
        return messageNetwork;
    }

    // MARK method: exp2TelemRequest
    private static MessageNetwork exp2TelemRequest(final double interval) {
        // Shared by start and stop: the payload is only the interval, so a stop request is simply
        // interval 0.
        MessageNetwork messageNetwork = new MessageNetwork();
        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_EXP2 << 4));             // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // Node header plus a 16-bit interval.
        buffer.append(6);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_EXP2_PACKET_ID_TELEMETRY_REQUEST);         // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_EXP2));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_EXP2));
        // 0.25 s becomes 250 and is sent as 0xFA 0x00. Only the low 16 bits are written, so
        // intervals over 65.535 s wrap.
        int cInterval = (int)(interval*1000);                                               // cInterval in milliseconds.
        buffer.append(cInterval & 0xFF);
        buffer.append(cInterval >> 8 & 0xFF);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK method: exp2TelemStartRequest:
    public static MessageNetwork exp2TelemStartRequest(final double interval) {
        // Passes the interval, in seconds, straight to exp2TelemRequest.
        return exp2TelemRequest(interval);
    }

    // MARK method: exp2TelemStopRequest
    public static MessageNetwork exp2TelemStopRequest() {
        // Interval 0 is the only difference from a start request.
        return exp2TelemRequest(0.0);
    }

    // ESC Methods
    // MARK method: getEscInfoResponse (0x02)
    public EscInfoResponse getEscInfoResponse() {
        // Decodes the ESC info reply. Its fields match the first eight bytes of the connected
        // notice, with a fault count in place of the GUID.
        EscInfoResponse returnValue = new EscInfoResponse();
        byte[] data = transparentData;
        int offset = 0;
        // Every parser starts this way: skip the 4-byte framing prefix when byte 0 is 0xAA, then
        // the 10 header bytes. A null or empty transparentData throws on this test.
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        // Needs 12 payload bytes: revision 2, model 2, version 3, peer 1, fault count 4. A shorter
        // payload returns null rather than a partial result.
        if (offset + 12 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.boardRev = (data[offset++] & 0xff) | ((data[offset++] << 8) & 0xFF00);
        // Low byte first. Masking the shifted byte with 0xFF00 removes the sign extension Java
        // applies to bytes, so 0x34 0x92 gives 0x9234 rather than a negative number; boardRev
        // above is built the same way.
        returnValue.boardModel = (data[offset++] & 0xff) | ((data[offset++] << 8) & 0xFF00);
        // An unknown model maps to BRD_NONE; the method then logs an error through
        // MainViewModel.instance but still returns the parsed fields.
        returnValue.deviceType = BoardType.fromEscModel(EscModel.fromVal(returnValue.boardModel));
        if (returnValue.deviceType == BoardType.BRD_NONE) {
            String format = "ESC connection notice references an unknown board model: brd_model: %d / brd_rev: %d";
            String message = String.format(Locale.US, format, returnValue.boardModel, returnValue.boardRev);
            MainViewModel.instance.log(Log.ERROR, TAG, message);
        }
        // The version is tagged with the board type from the lookup above, so this line must come
        // after that lookup.
        returnValue.firmwareVer.brd_type = returnValue.deviceType;
        returnValue.firmwareVer.major = data[offset++] & 0xff;
        returnValue.firmwareVer.minor = data[offset++] & 0xff;
        returnValue.firmwareVer.inc = data[offset++] & 0xff;
        returnValue.peerType = (data[offset++] & 0xff) == 0x01 ? PeerType.Application : PeerType.Downloader;
        // The fault count is four little-endian bytes: 0x01 0x02 0x00 0x00 gives 513.
        int fc0 = (data[offset++] & 0xff);
        int fc1 = ((data[offset++] << 8) & 0xFF00);
        int fc2 = ((data[offset++] << 16) & 0xFF0000);
        int fc3 = ((data[offset++] << 24) & 0xFF000000);
        returnValue.faultCount = fc3|fc2|fc1|fc0;
        return returnValue;
    }

    // MARK method: getEscConnectedNotice (0x01)
    public EscConnectedNotice getEscConnectedNotice(){
        // Decodes the ESC connected notice: the same first eight bytes as the info reply, then a
        // 9-byte GUID.
        EscConnectedNotice returnValue = new EscConnectedNotice();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        // The reads need 17 payload bytes (board 4, version 3, peer 1, GUID 9), and no length
        // comparison comes first. A shorter buffer therefore throws ArrayIndexOutOfBoundsException
        // instead of returning null.
        offset +=  kNodeHeaderSize;
        // data fields extraction
        returnValue.boardRev = (data[offset++] & 0xff) | ((data[offset++] << 8) & 0xFF00);
        returnValue.boardModel = (data[offset++] & 0xff) | ((data[offset++] << 8) & 0xFF00);

        // Same board lookup and error logging as getEscInfoResponse, with the same message text.
        returnValue.deviceType = BoardType.fromEscModel(EscModel.fromVal(returnValue.boardModel));
        if (returnValue.deviceType == BoardType.BRD_NONE) {
            String format = "ESC connection notice references an unknown board model: brd_model: %d / brd_rev: %d";
            String message = String.format(Locale.US, format, returnValue.boardModel, returnValue.boardRev);
            MainViewModel.instance.log(Log.ERROR, TAG, message);
        }
        returnValue.firmwareVer.brd_type = returnValue.deviceType;
        returnValue.firmwareVer.major = data[offset++] & 0xff;
        returnValue.firmwareVer.minor = data[offset++] & 0xff;
        returnValue.firmwareVer.inc = data[offset++] & 0xff;
        returnValue.peerType = (data[offset++] & 0xff) == 0x01 ? PeerType.Application : PeerType.Downloader;
        // Copies the GUID byte for byte; & 0xff and the cast back to byte leave each value
        // unchanged.
        returnValue.guid = new byte[9];
        for (int index = 0; index < 9; index++) {
            returnValue.guid[index] = (byte) (data[offset++] & 0xff);
        }
        return returnValue;
    }


    // MARK method: getEscTelemResponse.
    public EscTelemResponse getEscTelemResponse() {
        // Decodes one ESC telemetry frame into signed erpm, unsigned 16-bit readings and packed
        // stage bits.
        EscTelemResponse returnValue = new EscTelemResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        // Needs 18 payload bytes: erpm 4, temp 2, voltage 2, battery type 1, battery percent 1,
        // stage byte 1, LVD/trip byte 1, two thermistors at 2 each, and current 2.
        if (offset + 18 > data.length) {
            return null;
        }
        // data fields extraction
        int byte0 = (data[offset++] & 0xff);
        int byte1 = ((data[offset++] << 8) & 0xFF00);
        int byte2 = ((data[offset++] << 16) & 0xFF0000);
        int byte3 = ((data[offset++] << 24) & 0xFF000000);      // int signed
        // The top byte is masked with 0xFF000000 rather than cleared, so bit 31 survives and erpm
        // is a signed 32-bit value: FF FF FF FF gives -1.
        returnValue.erpm = byte0 | byte1 | byte2| byte3;       // int32_t erpm
        byte0 = (data[offset++] & 0xff);
        byte1 = ((data[offset++] << 8) & 0xFF00);
        // Two masked bytes give 0 to 65535. No 16-bit sign extension happens here, so 0xFF 0xFF
        // reads as 65535.
        returnValue.temp = byte0 | byte1;                       // int16_t temp
        byte0 = (data[offset++] & 0xff);
        byte1 = ((data[offset++] << 8) & 0xFF00);
        returnValue.voltage = byte0 | byte1;                    // uint16_t voltage
        // Both battery bytes are copied unmasked, so values from 0x80 up arrive negative.
        returnValue.battery_type = data[offset++];              // battery_type
        returnValue.battery_percent = data[offset++];           // battery_percent
        // For example, the stage byte 0xE4 (1110 0100) gives tempStage 0, ampStage 1, voltStage 2
        // and motorState 3. The arithmetic shift of a signed byte does no harm because each result
        // is masked to two bits.
        returnValue.tempStage = data[offset] & 0x03;            // uint8_t tempStage
        returnValue.ampStage = (data[offset] >> 2) & 0x03;      // uint8_t ampStage
        returnValue.voltStage = (data[offset] >> 4) & 0x03;     // uint8_t voltStage
        returnValue.motorState = (data[offset++] >> 6) & 0x03;  // uint8_t motorState
        // For example, 0x0B gives lvdEnabled 1 and tripCount 5.
        returnValue.lvdEnabled = (data[offset]) & 0x01;         // uint8_t lvdEnabled
        returnValue.tripCount = (data[offset++] >> 1) & 0x7F;   // uint8_t tripCount
        // int16_t therm1, therm2, current
        byte0 = (data[offset++] & 0xFF);
        byte1 = (data[offset++] & 0xFF);
        byte2 = (data[offset++] & 0xFF);
        byte3 = (data[offset++] & 0xFF);
        // All four thermistor bytes are read before they are paired low and high: 0x2C 0x01 0x90
        // 0x01 give therm1 300 and therm2 400.
        returnValue.therm1 = ((byte1 << 8) & 0xFF00) | byte0;
        returnValue.therm2 = ((byte3 << 8) & 0xFF00) | byte2;
        // Current
        byte0 = (data[offset++] & 0xFF);
        byte1 = ((data[offset++] << 8) & 0xFF00);
        // Current uses the same unsigned little-endian pairing, so 0xFF 0xFF arrives as 65535.
        returnValue.current = byte0 | byte1;
        return returnValue;
    }

    // MARK method: escDataStoreReadRequest.
    public static MessageNetwork escDataStoreReadRequest (int tagId) {
        // Reads one tag from the ESC data store. retryLimit is not assigned, so the request keeps
        // the default of 4.
        MessageNetwork messageNetwork = new MessageNetwork();
        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_ESC << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // Node header plus a 2-byte tag id.
        buffer.append(6);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_ESC_PACKET_ID_STORE_READ_REQUEST);         // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_ESC));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_ESC));
        // Tag ids go little-endian: 0x0123 is sent as 0x23 0x01.
        buffer.append((byte) (tagId & 0xFF));
        buffer.append((byte) (tagId >> 8 & 0xFF));

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("data store read request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        messageNetwork.responsePacketId = TRX_NETWORK_ESC_PACKET_ID_STORE_READ_RESPONSE;
        return messageNetwork;
    }

    // MARK method: escDataStoreWriteRequest.
    public static MessageNetwork escDataStoreWriteRequest (int tagId, byte[] value) {
        // value must be non-null. A 3-byte value gives length 3, byte count 11 and a 17-byte
        // packet; a 200-byte value is cut to 116, giving byte count 124.
        int length = Math.min(TRX_NETWORK_MAX_STORE_VALUE_LENGTH, value.length);
        MessageNetwork messageNetwork = new MessageNetwork();
        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_ESC << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // Node header 4 + tag 2 + length 2 + value.
        buffer.append(length + 8);                                           // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_ESC_PACKET_ID_STORE_WRITE_REQUEST);        // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_ESC));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_ESC));
        buffer.append((byte) (tagId & 0xFF));
        buffer.append((byte) (tagId >> 8 & 0xFF));
        // The length field takes two bytes even though the clamp keeps its high byte at 0.
        buffer.append((byte) (length & 0xFF));
        buffer.append((byte) (length >> 8 & 0xFF));

        // append the value
        byte[] trimmedValue = Arrays.copyOfRange(value, 0, length);
        // Only the first length bytes of value are sent.
        buffer.append(trimmedValue);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("data store write request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        // Like the read request, this keeps the default retry limit of 4.
        messageNetwork.responsePacketId = TRX_NETWORK_ESC_PACKET_ID_STORE_WRITE_RESPONSE;
        return messageNetwork;
    }

    // MARK method: escGetEscDataStoreReadResponse.
    public EscStoreReadResponse escGetEscDataStoreReadResponse () {
        // Decodes a data store read reply: the tag, a length, then that many value bytes.
        EscStoreReadResponse returnValue = new EscStoreReadResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        // This first check covers only the tag and length fields; the value is checked once its
        // length is known.
        if (offset + 4 > data.length) {
            return null;            // return if insufficient data.
        }
        // data fields extraction
        int tByte0 = (data[offset++] & 0xFF);
        int tByte1 = ((data[offset++] << 8) & 0xFF00);
        int len0 = (data[offset++] & 0xFF);
        int len1 = ((data[offset++] << 8) & 0xFF00);
        // Both halves are masked, so length is 0 to 65535.
        int length = len1 | len0;

        // For example, the payload 10 00 03 00 A B C gives tag 0x0010, length 3 and value {A, B,
        // C}. A payload that claims more bytes than remain returns null.
        if (offset + length > data.length) {
            return null;            // return if insufficient data.
        }
        // The value is copied, so it stays valid if transparentData is later replaced.
        returnValue.value = Arrays.copyOfRange(data, offset, offset + length);
        returnValue.tagId = (tByte1|tByte0) & 0x0FFFF;
        returnValue.length = length & 0x0FFFF;
        return returnValue;
    }

    // MARK method: escGetEscDataStoreWriteResponse.
    public EscStoreWriteResponse escGetEscDataStoreWriteResponse () {
        // Decodes a data store write reply of two single bytes.
        EscStoreWriteResponse returnValue = new EscStoreWriteResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 2 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.responseId  = data[offset++];
        // tagId is one byte here, unlike the 16-bit tag in the requests and in read replies.
        returnValue.tagId = data[offset++];
        return returnValue;
    }

    // MARK method: escBECReadRequest.
    public static MessageNetwork escBECReadRequest() {
        // Reads the ESC's BEC switch setting, waiting for reply 0x0E with up to 3 retries.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_ESC << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // Node header only.
        buffer.append(4);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_ESC_PACKET_ID_BEC_SWITCH_REQ);             // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_ESC));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_ESC));

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("esc bec read request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        messageNetwork.responsePacketId = TRX_NETWORK_ESC_PACKET_ID_BEC_SWITCH_RSP;
        messageNetwork.retryLimit = 3;  // enable retry logic
        return messageNetwork;
    }
    // MARK method: getEscBECReadResponse.
    public EscBECReadResponse getEscBECReadResponse() {
        // Decodes a BEC read reply of one unsigned byte, compared against the BEC_SWITCH_TYPE_*
        // values.
        EscBECReadResponse returnValue = new EscBECReadResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 1 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.becSwitchType = (int)(data[offset++] & 0xFF);    // unsigned bitwise operation 0xFF
        return returnValue;
    }
    // MARK method: escBECWriteRequest.
    public static MessageNetwork escBECWriteRequest(int becType) {
        // Sends becType as the only payload byte. BEC_SWITCH_TYPE_6VOLTS (0) and
        // BEC_SWITCH_TYPE_7VOLTS (1) are the values defined here.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_ESC << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // Node header plus the becType byte.
        buffer.append(5);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_ESC_PACKET_ID_BEC_SWITCH_WRITE_REQ);       // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_ESC));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_ESC));

        // Append becType
        buffer.append(becType);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("esc bec read request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        // Waits for the BEC write reply 0x10.
        messageNetwork.responsePacketId = TRX_NETWORK_ESC_PACKET_ID_BEC_SWITCH_WRITE_RSP;
        messageNetwork.retryLimit = 3;  // enable retry logic
        return messageNetwork;
    }
    // MARK method: getEscBECWriteResponse.
    public EscBECWriteResponse getEscBECWriteResponse() {
        // Decodes a BEC write reply of one unsigned result byte.
        EscBECWriteResponse returnValue = new EscBECWriteResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 1 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.resultId = (int)(data[offset++] & 0xFF);    // unsigned bitwise operation 0xFF
        return returnValue;
    }
    // MARK method: spsGetOutputRequest:
    public static MessageNetwork spsGetOutputRequest() {
        // Polls the SPS output states with retryLimit 0 and no reply id.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(4);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_SPS_PACKET_ID_GET_OUT_STATES_REQUEST);     // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_SPS));

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));

        Log.d(messageNetwork.TAG, String.format("sps state request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        // responsePacketId stays 0.
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }


    // MARK getSpsInfoResponse
    public SpsInfoResponse getSpsInfoResponse() {
        // Decodes four unsigned bytes: model, major, minor, incremental.
        SpsInfoResponse returnValue = new SpsInfoResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        // Fewer than 4 payload bytes returns null.
        if (offset + 4 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.model = (data[offset++] & 0xff);
        returnValue.major = (data[offset++] & 0xff);
        returnValue.minor = (data[offset++] & 0xff);
        returnValue.incremental = (data[offset++] & 0xff);

        return returnValue;
    }

    // MARK method: getSpsOutputResponse
    public SpsOutputResponse getSpsOutputResponse () {
        // Decodes the eight SPS1 channel bytes.
        SpsOutputResponse returnValue = new SpsOutputResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        // Needs one byte per channel.
        if (offset + SPS1_CHANNEL_COUNT > data.length) {
            return null;
        }
        // data fields extraction
        // iterate 8 switches: low 7 bits are the state, the top bit goes into the bitfield
        returnValue.bitfield = 0;
        for (int sIdx = 0; sIdx < SPS1_CHANNEL_COUNT; sIdx++) {
            byte sVal = data[offset++];
            returnValue.states[sIdx] = (int) (sVal & 0x7F); // 0 - 127
            // For example, bytes 0x81, 0x00, 0x05 give states 1, 0 and 5, with only bit 0 of
            // bitfield set. The top bit comes from the unsigned value, so a negative byte still
            // adds exactly 1.
            returnValue.bitfield |= ((((sVal & 0xFF) >> 7) & 0x01) << sIdx);
        }
        return returnValue;
    }

    // MARK method: getSps2OutputResponse.
    public Sps2OutputResponse getSps2OutputResponse() {
        // Same scheme as getSpsOutputResponse over 12 channels.
        Sps2OutputResponse returnValue = new Sps2OutputResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + SPS2_CHANNEL_COUNT > data.length) {
            return null;
        }
        // data fields extraction
        // iterate 12 switches: low 7 bits are the state, the top bit goes into the bitfield
        returnValue.bitfield = 0;
        for (int sIdx = 0; sIdx < SPS2_CHANNEL_COUNT; sIdx++) {
            byte sVal = data[offset++];
            returnValue.states[sIdx] = (int) (sVal & 0x7F); // 0 - 127
            // Twelve set top bits give a bitfield of 0xFFF.
            returnValue.bitfield |= ((((sVal & 0xFF) >> 7) & 0x01) << sIdx);
        }
        return returnValue;
    }

    // MARK method: spsSetOutputRequest:
    public static MessageNetwork spsSetOutputRequest(final int[] levels, final int highMask) {
        // Sets the SPS1 outputs. levels needs at least 8 entries; the byte count uses
        // levels.length, so it matches the 8 bytes written only when levels has exactly 8.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(levels.length + 4);                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_SPS_PACKET_ID_SET_OUT_STATES_REQUEST);     // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_SPS));

        for (int idx = 0; idx < SPS1_CHANNEL_COUNT; idx++) {
            // Bit 7 of each byte is bit idx of highMask, and bit 0 is the low bit of levels[idx].
            // For example, highMask 0b101 with levels {1, 0, 1, ...} sends 0x81, 0x00, 0x81.
            int byteVal = (((highMask >> idx) & 0x01) << 7);
            byteVal |= (levels[idx] & 0x01);                   //truncate to a 0 or 1 for binary switches
            buffer.append(byteVal);
        }

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK method: sps2SetOutputRequest:
    public static MessageNetwork sps2SetOutputRequest(final int[] levels, final int highMask) {
        // Same layout as spsSetOutputRequest with 12 channel bytes, under the same SPS
        // set-output-states id 0x14. levels needs at least 12 entries.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // Matches the 12 bytes written only when levels has exactly 12 entries.
        buffer.append(levels.length + 4);                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_SPS_PACKET_ID_SET_OUT_STATES_REQUEST);     // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_SPS));

        for (int idx = 0; idx < SPS2_CHANNEL_COUNT; idx++) {
            int byteVal = (((highMask >> idx) & 0x01) << 7);
            byteVal |= (levels[idx] & 0x01);                   //truncate to a 0 or 1 for binary switches
            buffer.append(byteVal);
        }

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK method: spsGetConfigRequest
    public static MessageNetwork spsGetConfigRequest() {
        // Asks the SPS for its configuration, with retryLimit 0 and no reply id.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(4);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_SPS_PACKET_ID_GET_CONFIG_REQUEST);         // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_SPS));

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK method: sps2SetModeRequest
    public static MessageNetwork sps2SetModeRequest(final int mode1, final int mode2) {
        // Changes only the SPS2 global modes. Every channel byte and the global dimmer byte are
        // 0xFF, which leaves those values unchanged.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // 0x2B = 43: node header 4 + 12 channels × 3 bytes + mode1, mode2 and global dimmer.
        buffer.append(0x2B);                                                 // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_SPS_PACKET_ID_SET_CONFIG_REQUEST);         // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_SPS));

        for (int idx = 0; idx < SPS2_CHANNEL_COUNT; idx++) {
            buffer.append(0xFF); // Action/mode1 unchanged
            buffer.append(0xFF); // Mode2 unchanged
            buffer.append(0xFF); // Dimmer unchanged
        }
        // mode1 and mode2 follow the 36 channel bytes; the SPS2_MODE2_* values are the defined
        // mode2 bits.
        buffer.append(mode1);
        buffer.append(mode2);
        buffer.append(0xFF); // Global dimmer unchanged

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK method: sps2SetConfigRequest
    public static MessageNetwork sps2SetConfigRequest(final Sps2ConfigState[] states) {
        // Sends a full SPS2 channel configuration, with the global modes and dimmer left at 0xFF
        // (unchanged).
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // Fixed at 0x2B, which matches the bytes written only when states holds exactly 12
        // entries; every entry must be non-null.
        buffer.append(0x2B);                                                 // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_SPS_PACKET_ID_SET_CONFIG_REQUEST);         // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_SPS));

        for (Sps2ConfigState state : states) {
            // mode1action packs action and mode1 into one byte; mode2 and dimmer_level follow as
            // separate bytes.
            buffer.append(state.mode1action());
            buffer.append(state.mode2);
            buffer.append(state.dimmer_level);
        }
        // leave the mode values unchanged
        buffer.append(0xFF);
        buffer.append(0xFF);
        buffer.append(0xFF);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK: getSpsConfigResponse
    public SpsConfigResponse getSpsConfigResponse () {
        // Decodes the SPS1 configuration: one byte per channel, then the mode byte.
        SpsConfigResponse returnValue = new SpsConfigResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        // 8 channel bytes plus the mode byte.
        if (offset + SPS1_CHANNEL_COUNT + 1 > data.length) {
            return null;
        }
        // data fields extraction
        // iterate 8 configs and extract config and field
        for (int cIdx = 0; cIdx < SPS1_CHANNEL_COUNT; cIdx++, offset++) {
            int config = (data[offset] & 0xFF);
            returnValue.config[cIdx] = config;         // uint8_t
            // For example, the config byte 0x2B gives mode selection 3 and action 5.
            returnValue.channel_mode_selection[cIdx] = config & 0x07;
            returnValue.channel_action[cIdx] = (config >> 3) & 0x1F;
        }
        returnValue.mode = (data[offset++] & 0xFF);   // uint8_t mode

        return returnValue;
    }

    // MARK: getSps2ConfigResponse
    public Sps2ConfigResponse getSps2ConfigResponse () {
        // Decodes the SPS2 configuration: 12 three-byte channel entries, then mode1, mode2 and the
        // global dimmer level.
        Sps2ConfigResponse returnValue = new Sps2ConfigResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        // 36 entry bytes plus 3 global bytes, 39 in all.
        if (offset + 3 * SPS2_CHANNEL_COUNT + 3 > data.length) {
            return null;
        }
        // data fields extraction
        // iterate 12 configs of 3 bytes each: action/mode1, mode2, dimmer level
        for (int cIdx = 0; cIdx < SPS2_CHANNEL_COUNT; cIdx++) {
            byte mode1Action = data[offset++];
            byte mode2 = data[offset++];
            byte dimmerLevel = data[offset++];
            // The action shift runs on the masked value, so 0xFB (251) gives action 31 and mode1
            // 3. mode2 and dimmerLevel are passed on as the raw signed bytes.
            returnValue.config_entries[cIdx] = new Sps2ConfigState(((mode1Action & 0xFF) >> 3) & 0x1F, mode1Action & 0x07, mode2, dimmerLevel);
        }
        // The three global bytes after the 36 entry bytes.
        returnValue.mode1 = (data[offset++] & 0xFF);   // uint8_t mode
        returnValue.mode2 = (data[offset++] & 0xFF);   // uint8_t mode
        returnValue.global_dimmer_level = (data[offset++] & 0xFF);

        return returnValue;
    }

    // MARK: getSps2SetDimmingResponse
    public Sps2SetDimmingResponse getSps2SetDimmingResponse() {
        // Decodes the dimming reply: status, channel and level.
        Sps2SetDimmingResponse returnValue = new Sps2SetDimmingResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) offset = 4;
        offset +=  kNodeHeaderSize;

        // Needs 3 payload bytes.
        if (offset + 3 > data.length) return null;

        returnValue.status = (data[offset++] & 0xFF);   // uint8_t status
        returnValue.channel = (data[offset++] & 0xFF);  // uint8_t channel
        returnValue.dimmerLevel = (data[offset++] & 0xFF);

        return returnValue;
    }

    // MARK method: spsSetConfigRequest:
    public static MessageNetwork spsSetConfigRequest(final int[] config) {
        // Sends the SPS1 per-channel config bytes, leaving the mode at 0xFF (unchanged).
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // 4 + 8 + 1 = 13.
        buffer.append(4 + SPS1_CHANNEL_COUNT + 1);                           // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_SPS_PACKET_ID_SET_CONFIG_REQUEST);         // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_SPS));

        // Every entry of config is appended while the count above stays 13, so the two agree only
        // for an 8-entry array. Each entry is a packed byte, the layout getSpsConfigResponse
        // decodes.
        for (int cfg : config) {
            buffer.append(cfg);
        }
        buffer.append(0xFF); // mode left unchanged

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK method: spsSetModeRequest:
    public static MessageNetwork spsSetModeRequest(final int mode) {
        // Changes only the SPS1 mode; the eight channel bytes are 0xFF (unchanged).
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(4 + SPS1_CHANNEL_COUNT + 1);                           // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_SPS_PACKET_ID_SET_CONFIG_REQUEST);         // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_SPS));

        // all channel configs set to 0xFF (unchanged), then the mode
        int i;
        for (i = 0; i < SPS1_CHANNEL_COUNT; i++) {
            buffer.append(0xFF);
        }
        // The SPS_MODE_* values are bit flags, so SPS_MODE_1_3 sends 5.
        buffer.append(mode);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }


    // MARK method: spsCheckVersionRequest
    public static MessageNetwork spsCheckVersionRequest() {
        // Pings the SPS node (packet 0x10) with 5 retries.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(4);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_SPS_PACKET_ID_PING_REQUEST);               // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_SPS));

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        messageNetwork.retryLimit = 5;
        // 0x110 is the ping id 0x10 plus 0x100.
        messageNetwork.responsePacketId = TRX_NETWORK_SPS_PACKET_ID_PING_RESPONSE;
        return messageNetwork;
    }

    // MARK method: spsFirmwareUpgradeRequest
    public static MessageNetwork spsFirmwareUpgradeRequest() {
        // Sends the enter-boot request 0x00FA with no retries and no reply id.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(4);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        // 0x00FA fits in the low byte, so the MSB slot holds 0.
        buffer.append(TRX_NETWORK_SPS_PACKET_ID_ENTER_BOOT_REQUEST);         // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        // A literal 0 takes the transaction slot and the SPS transaction counter does not advance;
        // only the sequence counter moves.
        buffer.append(0);                                                    // new transaction sequence begin
        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("sps upgrade request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK method: spsPushFirmwareData
    public static MessageNetwork spsPushFirmwareData(final byte[] firmwareData, final int offset, final int length) {
        // Sends one SPS bootloader block. The packet holds id 0xFFFB, a block number in the
        // transaction slot, a last-block flag, a CRC-16 of all bytes sent so far, and the block
        // data.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // 2 packet-id bytes + sequence + block number + flag + 2 CRC bytes = 7, plus the block.
        buffer.append(length + 7);                                           // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_SPS_PACKET_ID_FW_WRITE_REQUEST & 0xFF);    // packet id LSB
        buffer.append(TRX_NETWORK_SPS_PACKET_ID_FW_WRITE_REQUEST >> 8 & 0xFF); // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        // Block numbers assume 115-byte blocks: offset 0 gives 1, 115 gives 2 and 230 gives 3. At
        // offset 29210 (254 blocks in), the % 255 wraps the number to 0.
        buffer.append((offset / NETWORK_MESSAGE_MAX_SPS_FW_PACKET_SIZE + 1) % 255 & 0xFF);    // 1-based block number
        // Set once this block reaches the end of the image: a 300-byte image sent from offset 230
        // with length 70 gives 230 + 70 >= 300, so the flag is 1.
        buffer.append((offset+length >= firmwareData.length) ? 0x01 : 0x00);                  // last block flag
        // On every call, Crc16_ccitt, seeded with 0xFFFF, runs over bytes 0 to offset + length -
        // 1. Each block repeats the work for all earlier bytes, and the last block carries the CRC
        // of the whole image.
        int crc16 = GarmevelCRC.Crc16_ccitt(0xFFFF, Arrays.copyOfRange(firmwareData,0, offset + length));
        // The CRC goes low byte first.
        buffer.append(crc16 & 0Xff);                                   // crc from beginning
        buffer.append((crc16 >> 8) & 0Xff);                            // crc from beginning
        // copyOfRange pads with zeros when offset + length runs past the image, and the CRC input
        // above is padded the same way.
        byte[] trimmedFirmwareData = Arrays.copyOfRange(firmwareData, offset, offset + length);
        buffer.append(trimmedFirmwareData);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("sps push fw: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));

        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK method: spsBootRequest
    public static MessageNetwork spsBootRequest() {
        // Pings the SPS bootloader (0xFFFD) with 3 retries.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(4);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        // 0xFFFD goes out as 0xFD then 0xFF.
        buffer.append(TRX_NETWORK_SPS_PACKET_ID_BOOT_PING_REQUEST & 0xFF);   // packet id LSB
        buffer.append(TRX_NETWORK_SPS_PACKET_ID_BOOT_PING_REQUEST >> 8 & 0xFF); // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_SPS));
        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        messageNetwork.retryLimit = 3;  // enable retry logic
        // Waits for FW_UPGRADE_RESPONSE 0xFFFA rather than the boot ping response 0xFFFE.
        messageNetwork.responsePacketId = TRX_NETWORK_SPS_PACKET_ID_FW_UPGRADE_RESPONSE;
        return messageNetwork;
    }

    // MARK method: getSpsUpgradeResponse
    public SpsUpgradeResponse getSpsUpgradeResponse () {
        // Decodes the SPS upgrade reply: one status byte, stored as received without masking.
        SpsUpgradeResponse returnValue = new SpsUpgradeResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 1 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.status = data[offset++];
        return returnValue;
    }

    // MARK method: getSpsUpdateResponse
    public SpsUpdateResponse getSpsUpdateResponse() {
        // Same one-byte layout as getSpsUpgradeResponse.
        SpsUpdateResponse returnValue = new SpsUpdateResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 1 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.status = data[offset++];
        return returnValue;
    }

    // MARK method: getSpsBootResponse
    public SpsBootResponse getSpsBootResponse () {
        // Same one-byte layout as getSpsUpgradeResponse.
        SpsBootResponse returnValue = new SpsBootResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 1 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.status = data[offset++];
        return returnValue;
    }

    // SPS2 node methods
    // MARK method: sps2InfoRequest.
    public static MessageNetwork sps2InfoRequest() {
        // Queries an SPS2 unit. It is addressed as node type SPS, so it shares the SPS sequence
        // and transaction counters; the reply id is 2, with up to 10 retries.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(4);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_SPS2_PACKET_ID_INFO_REQUEST);              // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_SPS));
        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;
        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        // register response to expect
        messageNetwork.responsePacketId = TRX_NETWORK_SPS2_PACKET_ID_INFO_RESPONSE;
        messageNetwork.retryLimit = 10; // 10 retries
        return messageNetwork;
    }

    // MARK method: sps2SetDimmerLevel.
    public static MessageNetwork sps2SetDimmerLevel(final int level, final int channel) {
        // Sets one SPS2 channel's dimmer, with no retries and no reply id.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(6);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        // 0xA010 goes out as 0x10 then 0xA0.
        buffer.append(TRX_NETWORK_SPS2_PACKET_ID_SET_DIMMING_REQ & 0xFF);    // packet id LSB
        buffer.append(TRX_NETWORK_SPS2_PACKET_ID_SET_DIMMING_REQ >> 8 & 0xFF); // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_SPS));
        // On the wire, channel comes before level, the reverse of the parameter order.
        buffer.append(channel);
        buffer.append(level);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK method: sps2FirmwareUpgradeRequest.
    public static MessageNetwork sps2FirmwareUpgradeRequest(final byte[] firmwareData) {
        // Starts an SPS2 firmware upgrade by sending the first two bytes of the image.
        // firmwareData needs at least two bytes, or the indexing throws.
        MessageNetwork messageNetwork = new MessageNetwork();
        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(6);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_SPS2_PACKET_ID_FIRMWARE_UPGRADE_REQUEST);  // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_SPS));

        // These two bytes are the whole payload, matching the byte count of 6.
        buffer.append(firmwareData[0]);
        buffer.append(firmwareData[1]);
        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;
        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("sps2 upgrade request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK method: sps2PushFirmwareData
    public static MessageNetwork sps2PushFirmwareData(final byte[] firmwareData, final int offset, final int payloadLength) {
        // Sends one SPS2 firmware packet: a 16-bit offset, then the block.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_SPS << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // Node header plus the 2-byte offset.
        buffer.append(payloadLength + 6);                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_SPS2_PACKET_ID_FIRMWARE_PACKET_REQUEST);   // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_SPS));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_SPS));
        // offset indexes the whole image, header included: offset 128 is sent as 0, and offset 240
        // as 112 (0x70 0x00).
        int payloadOffset = offset - 128;       // offset relative to the 128 byte header
        buffer.append(payloadOffset & 0xFF);          // offset LSB
        buffer.append(payloadOffset >> 8 & 0xFF);     // offset MSB

        // append the firmware
        byte[] trimmedFirmwareData = Arrays.copyOfRange(firmwareData, offset, offset + payloadLength);
        // As in the SPS1 push, copyOfRange pads with zeros when offset + payloadLength runs past
        // the image.
        buffer.append(trimmedFirmwareData);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("exp2 push fw: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));

        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // EXP2 node methods
    // MARK method: exp2InfoRequest.
    public static MessageNetwork exp2InfoRequest() {
        // Queries the EXP2 node; the reply id is 2, with up to 10 retries.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_EXP2 << 4));             // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(4);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_EXP2_PACKET_ID_INFO_REQUEST);              // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_EXP2));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_EXP2));
        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;
        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        // register response to expect
        messageNetwork.responsePacketId = TRX_NETWORK_EXP2_PACKET_ID_INFO_RESPONSE;
        messageNetwork.retryLimit = 10; // 10 retries
        return messageNetwork;
    }


    // EXP2 response methods
    // MARK getExp2InfoResponse
    public Exp2InfoResponse getExp2InfoResponse() {
        // Decodes six unsigned bytes in the order of Exp2InfoResponse's fields.
        Exp2InfoResponse returnValue = new Exp2InfoResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        // Fewer than 6 payload bytes returns null.
        if (offset + 6 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.fwMajor = data[offset++] & 0xFF;
        returnValue.fwMinor = data[offset++] & 0xFF;
        returnValue.fwIncremental = data[offset++] & 0xFF;
        returnValue.hwVersion = data[offset++] & 0xFF;
        returnValue.boardType = data[offset++] & 0xFF;
        returnValue.currentLoad = data[offset++] & 0xFF;

        return returnValue;
    }

    // MARK getExp2TelemResponse
    public Exp2TelemResponse getExp2TelemResponse() {
        // Decodes EXP2 GPS and sensor telemetry.
        Exp2TelemResponse returnValue = new Exp2TelemResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        // 1 fix-quality byte plus seven 16-bit values = 15.
        if (offset + 15 > data.length) {
            return null;
        }
        // data fields extraction, 16 bit values are little endian
        returnValue.gpsFixQuality = data[offset++] & 0xFF;
        int byte0 = data[offset++] & 0xFF;
        // Low byte first, both masked: 0x2C 0x01 gives a gpsSpeed of 300.
        returnValue.gpsSpeed = ((data[offset++] & 0xFF) << 8) | byte0;
        byte0 = data[offset++] & 0xFF;
        returnValue.sensorT1 = ((data[offset++] & 0xFF) << 8) | byte0;
        byte0 = data[offset++] & 0xFF;
        returnValue.sensorT2 = ((data[offset++] & 0xFF) << 8) | byte0;
        byte0 = data[offset++] & 0xFF;
        returnValue.sensorT3 = ((data[offset++] & 0xFF) << 8) | byte0;
        byte0 = data[offset++] & 0xFF;
        returnValue.sensorV1 = ((data[offset++] & 0xFF) << 8) | byte0;
        byte0 = data[offset++] & 0xFF;
        returnValue.sensorV2 = ((data[offset++] & 0xFF) << 8) | byte0;
        byte0 = data[offset++] & 0xFF;
        returnValue.sensorV3 = ((data[offset++] & 0xFF) << 8) | byte0;

        return returnValue;
    }

    // RX Node methods
    // MARK method: rxTelemRequest:
    private static MessageNetwork rxTelemRequest(final boolean start, final double interval) {
        // Shared by RX telemetry start and stop; a stop request sends an interval of 0.
        MessageNetwork messageNetwork = new MessageNetwork();
        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_RX << 4));               // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // Node header plus one endpoint byte and a 16-bit interval.
        buffer.append(7);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_RX_PACKET_ID_TELEMETRY_REQUEST);           // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_RX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_RX));

        buffer.append(0xFFFF);                                               // endpoint id
        // 0.05 s becomes 50 and is sent as 0x32 0x00. Intervals beyond 65.535 s wrap to their low
        // 16 bits.
        int cInterval = (int)(interval*1000);                                               // cInterval in milliseconds.
        buffer.append((byte) (cInterval & 0xFF));
        buffer.append((byte) (cInterval >> 8 & 0xFF));
        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;
        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    /**
     * Same layout as rxTelemRequest, under the accelerometer telemetry id 0x25.
     */
    private static MessageNetwork rxAccelTelemRequest(final boolean start, final double interval) {
        MessageNetwork messageNetwork = new MessageNetwork();
        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_RX << 4));               // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(7);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_RX_PACKET_ID_ACCEL_TELEMETRY_REQUEST);     // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_RX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_RX));

        buffer.append(0xFFFF);                                               // endpoint id
        int cInterval = (int)(interval*1000);                                               // cInterval in milliseconds.
        buffer.append((byte) (cInterval & 0xFF));
        buffer.append((byte) (cInterval >> 8 & 0xFF));
        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;
        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK method: rxTelemStartRequest:
    public static MessageNetwork rxTelemStartRequest(final double interval) {
        // Interval in seconds; rxTelemRequest converts it to milliseconds.
        return rxTelemRequest(true, interval);
    }

    // MARK method: rxTelemStopRequest
    public static MessageNetwork rxTelemStopRequest() {
        // Sends interval 0.
        return rxTelemRequest(false, 0.0) ;
    }

    /**
     * Interval in seconds for the accelerometer stream.
     */
    public static MessageNetwork rxAccelTelemStartRequest(final double interval) {
        return rxAccelTelemRequest(true, interval);
    }

    // MARK method: rxAccelTelemStopRequest
    public static MessageNetwork rxAccelTelemStopRequest() {
        // Sends interval 0.
        return rxAccelTelemRequest(false, 0.0) ;
    }

    // RX response methods
    // MARK getRxTelemResponse
    public RxTelemResponse getRxTelemResponse() {
        // Decodes RX telemetry: flags, RSSI, angles, accelerations, gyro rates and control
        // percentages.
        RxTelemResponse returnValue = new RxTelemResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        // 26 payload bytes: flags 1, RSSI 1, five 16-bit values (10), three 32-bit gyro values
        // (12), steering 1, throttle 1.
        if (offset + 26 > data.length) {
            return null;
        }
        // data fields extraction
        int byte0 = data[offset++] & 0xFF;
        // bitfields
        returnValue.selfRightingOn  = ((byte0 & 0x01) > 0);
        // For example, the flags byte 0x05 sets selfRightingOn and tsmOn and leaves
        // cruiseControlOn false.
        returnValue.cruiseControlOn = ((byte0 >> 1 & 0x01) > 0);
        returnValue.tsmOn = ((byte0 >> 2 & 0x01) > 0);
        // Left unmasked so the RSSI keeps its sign: 0xB0 gives -80.
        int byte1 = data[offset++];                                 // signed char
        returnValue.radioRSSI = byte1;                              // int8_t
        int byte2 = data[offset++] & 0xFF;                          // uint 8_t
        int byte3 = data[offset++];                                 // signed char
        // The high byte stays signed and the short cast trims the result to 16 bits, so 0x38 0xFF
        // gives -200.
        returnValue.angleX = (short) ((byte3 << 8) | byte2);
        byte2 = data[offset++] & 0xFF;
        byte3 = data[offset++];                                     // signed integer
        returnValue.angleY = (short) ((byte3 << 8) | byte2);
        byte2 = data[offset++] & 0xFF;
        byte3 = data[offset++];                                     // signed integer
        returnValue.accelX = (short) ((byte3 << 8) | byte2);
        byte2 = data[offset++] & 0xFF;
        byte3 = data[offset++];                                     // signed integer
        returnValue.accelY = (short) ((byte3 << 8) | byte2);
        byte2 = data[offset++] & 0xFF;
        byte3 = data[offset++];
        returnValue.accelZ = (short) ((byte3 << 8) | byte2);
        byte0 = data[offset++] & 0xFF;
        byte1 = data[offset++] & 0xFF;
        byte2 = data[offset++] & 0xFF;
        byte3 = data[offset++];                                     // signed integer
        // Only the top byte is signed, so the int is a signed 32-bit value: 0x00 0x00 0x01 0x00
        // gives 65536, and FF FF FF FF gives -1.
        returnValue.gyroX = (int) ((byte3 << 24) | (byte2 << 16) | (byte1 << 8) | byte0);
        byte0 = data[offset++] & 0xFF;
        byte1 = data[offset++] & 0xFF;
        byte2 = data[offset++] & 0xFF;
        byte3 = data[offset++];                                     // signed integer
        returnValue.gyroY = (int) ((byte3 << 24) | (byte2 << 16) | (byte1 << 8) | byte0);
        byte0 = data[offset++] & 0xFF;
        byte1 = data[offset++] & 0xFF;
        byte2 = data[offset++] & 0xFF;
        byte3 = data[offset++];                                     // signed integer
        returnValue.gyroZ = (int) ((byte3 << 24) | (byte2 << 16) | (byte1 << 8) | byte0);
        // Both percentages are signed bytes, -128 to 127.
        returnValue.steeringPct = data[offset++];                              // int8_t
        returnValue.throttlePct = data[offset++];                              // int8_t
        return returnValue;
    }

    // MARK getRxAccelTelemResponse
    public RxAccelTelemResponse getRxAccelTelemResponse() {
        // Decodes an RX accelerometer frame of ten timed readings.
        RxAccelTelemResponse returnValue = new RxAccelTelemResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        // 46 = steering 1 + throttle 1 + t_last 4 + ten readings of 4 bytes.
        if (offset + 46 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.steeringPct = data[offset++];                               // int8_t
        returnValue.throttlePct = data[offset++];

        int byte0 = (data[offset++] & 0xFF);
        int byte1 = ((data[offset++]) << 8) & 0xFF00;
        int byte2 = ((data[offset++]) << 16) & 0xFF0000;
        int byte3 = ((data[offset++] & 0xFF) << 24);
        // byte3 keeps bit 31, so the int is signed before it widens to long.
        returnValue.t_last = byte0 | byte1 | byte2 | byte3;                     // int32_t
        // Each reading is t_offset, x, y and z as signed bytes, written into the objects the
        // constructor already created.
        for (int mIdx = 0; mIdx < RxAccelTeleReading_Size; mIdx++) {
            returnValue.accelTeleReading[mIdx].t_offset = data[offset++];
            returnValue.accelTeleReading[mIdx].x_x100 = data[offset++];
            returnValue.accelTeleReading[mIdx].y_x100 = data[offset++];
            returnValue.accelTeleReading[mIdx].z_x100 = data[offset++];
        }

        return returnValue;
    }

    // MARK method: txRadioCheckInfoRequest (sent to TX radio)
    public static MessageNetwork txRadioCheckInfoRequest() {
        // Asks the TX radio for its info with 5 retries, waiting for radio packet 12.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_TX << 4));               // target TX node
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(4);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        // Radio packet id 11 is shared with rxRadioInfoRequest; only the destination node type
        // differs, and this request advances the TX counters.
        buffer.append(TRX_NETWORK_RADIO_INFO_REQUEST);                       // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_TX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_TX));
        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;
        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        // register response to expect
        messageNetwork.responsePacketId = TRX_NETWORK_RADIO_INFO_RESPONSE;
        messageNetwork.retryLimit = 5; // 5 retries
        return messageNetwork;
    }


    // MARK method: rxRadioInfoRequest (sent to RX radio)
    public static MessageNetwork rxRadioInfoRequest() {
        // RX counterpart of txRadioCheckInfoRequest; it advances the RX counters.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_RX << 4));               // target RX node
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(4);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_RADIO_INFO_REQUEST);                       // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_RX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_RX));
        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;
        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        // register response to expect
        messageNetwork.responsePacketId = TRX_NETWORK_RADIO_INFO_RESPONSE;
        messageNetwork.retryLimit = 5; // 5 retries
        return messageNetwork;
    }

    // MARK getRadioInfoResponse
    public RadioInfoResponse getRadioInfoResponse() {
        // Decodes the info bytes of either radio; the source address from getDatagramHeader shows
        // which one replied.
        RadioInfoResponse returnValue = new RadioInfoResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        // Requires 10 payload bytes, although only the first 8 are read.
        if (offset + 10 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.radioVersionMajor       = data[offset++] & 0xFF;
        returnValue.radioVersionMinor       = data[offset++] & 0xFF;
        returnValue.radioVersonIncremental  = data[offset++] & 0xFF;
        returnValue.boardVariant            = data[offset++] & 0xFF;
        returnValue.boardType_              = data[offset++] & 0xFF;
        returnValue.boardVersionMajor       = data[offset++] & 0xFF;
        returnValue.boardVersionMinor       = data[offset++] & 0xFF;
        returnValue.boardVersionIncremental = data[offset++] & 0xFF;
        return returnValue;
    }

    // MARK method: txRadioFirmwareUpgradeRequest
    public static MessageNetwork txRadioFirmwareUpgradeRequest(final byte[] firmwareData) {
        // Starts a TX radio upgrade carrying a first block of at most 115 bytes. A 2000-byte image
        // sends 115 bytes with a byte count of 119; a 50-byte image sends all 50 with a count of
        // 54.
        final int firmwareSize = Math.min(firmwareData.length, NETWORK_MESSAGE_MAX_RADIO_FW_PACKET_SIZE);
        MessageNetwork messageNetwork = new MessageNetwork();
        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_TX << 4));               // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(firmwareSize + 4);                                     // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_RADIO_FIRMWARE_UPGRADE_REQUEST);           // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_TX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_TX));

        // append the firmware
        byte[] trimmedFirmwareData = Arrays.copyOfRange(firmwareData, 0, firmwareSize);
        buffer.append(trimmedFirmwareData);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("tx radio upgrade request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }


    // MARK method: txRadioPushFirmwareData
    public static MessageNetwork txRadioPushFirmwareData(final byte[] firmwareData, final int offset, final int payloadLength) {
        // Sends one TX radio firmware block, with a last-block flag before the data.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_TX << 4));               // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // Node header plus the flag byte.
        buffer.append(payloadLength + 5);                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_RADIO_FIRMWARE_WRITE_REQUEST);             // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_TX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_TX));
        // A 300-byte image sent from offset 230 with payloadLength 70 reaches 300, so the flag is
        // 1; offset 115 with 115 bytes gives 0.
        buffer.append((offset + payloadLength >= firmwareData.length) ? 0x01 : 0x00);   // last block flag

        // append the firmware
        byte[] trimmedFirmwareData = Arrays.copyOfRange(firmwareData, offset, offset + payloadLength);
        buffer.append(trimmedFirmwareData);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("tx radio push fw: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));

        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK method: getRadioUpgradeResponse
    public RadioUpgradeResponse getRadioUpgradeResponse() {
        // Decodes one unsigned status byte; RADIO_FW_RC_SUCCESS (0x01) and RADIO_FW_RC_FAILED
        // (0xF0) are the defined values.
        RadioUpgradeResponse returnValue = new RadioUpgradeResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 1 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.status = data[offset++] & 0xFF;
        return returnValue;
    }

    // MARK method: getRadioWriteResponse
    public RadioWriteResponse getRadioWriteResponse() {
        // Same single status byte as getRadioUpgradeResponse.
        RadioWriteResponse returnValue = new RadioWriteResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 1 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.status = data[offset++] & 0xFF;
        return returnValue;
    }

    // MARK method: rxRadioFirmwareUpgradeRequest
    public static MessageNetwork rxRadioFirmwareUpgradeRequest(final byte[] firmwareData) {
        // RX counterpart of txRadioFirmwareUpgradeRequest, with the same 115-byte cap.
        final int firmwareSize = Math.min(firmwareData.length, NETWORK_MESSAGE_MAX_RADIO_FW_PACKET_SIZE);
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_RX << 4));               // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(firmwareSize + 4);                                     // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_RADIO_FIRMWARE_UPGRADE_REQUEST);           // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_RX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_RX));

        // append the firmware
        byte[] trimmedFirmwareData = Arrays.copyOfRange(firmwareData, 0, firmwareSize);
        buffer.append(trimmedFirmwareData);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("rx radio upgrade request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK method: rxRadioPushFirmwareData
    public static MessageNetwork rxRadioPushFirmwareData(final byte[] firmwareData, final int offset, final int payloadLength) {
        // RX counterpart of txRadioPushFirmwareData.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_RX << 4));               // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(payloadLength + 5);                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_RADIO_FIRMWARE_WRITE_REQUEST);             // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_RX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_RX));
        buffer.append((offset + payloadLength >= firmwareData.length) ? 0x01 : 0x00);   // last block flag

        // append the firmware
        byte[] trimmedFirmwareData = Arrays.copyOfRange(firmwareData, offset, offset + payloadLength);
        buffer.append(trimmedFirmwareData);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("rx radio push fw: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));

        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }


    // TX upgrade fw methods
    // MARK method: txFirmwareUpgradeRequest
    public static MessageNetwork txFirmwareUpgradeRequest(final byte[] firmwareData) {
        // Starts a TX firmware upgrade with a first block of at most 117 bytes (byte count up to
        // 121). The packet id is the RX firmware upgrade id; the destination node type routes it
        // to the TX.
        final int firmwareSize = Math.min(firmwareData.length, TX_FIRMWARE_BLOCK_SIZE);
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_TX << 4));               // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(firmwareSize + 4);                                     // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_TX_PACKET_ID_FW_UPGRADE_REQ);              // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_TX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_TX));

        // append the firmware
        byte[] trimmedFirmwareData = Arrays.copyOfRange(firmwareData, 0, firmwareSize);
        buffer.append(trimmedFirmwareData);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("tx upgrade request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }


    // MARK method: txPushFirmwareData
    // Note: offset is the size of all blocks sent so far
    public static MessageNetwork txPushFirmwareData(final byte[] firmwareData, final int offset, final int payloadLength) {
        // Sends one TX firmware block. offset is the sum of all earlier block sizes, and the
        // last-block test compares it with the image length.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_TX << 4));               // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // Node header plus the flag byte.
        buffer.append(payloadLength + 5);                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_TX_PACKET_ID_FW_WRITE_REQ);                // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_TX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_TX));
        // A 300-byte image sent as 117, 117 and 66 bytes: the third call has offset 234, and 234 +
        // 66 = 300 sets the flag.
        buffer.append((offset + payloadLength >= firmwareData.length) ? 0x01 : 0x00);   // last block flag

        // append the firmware
        byte[] trimmedFirmwareData = Arrays.copyOfRange(firmwareData, offset, offset + payloadLength);
        buffer.append(trimmedFirmwareData);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("tsmrx push fw: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));

        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK method: getTXUpgradeResponse
    public TXUpgradeResponse getTXUpgradeResponse() {
        // Decodes one unsigned status byte.
        TXUpgradeResponse returnValue = new TXUpgradeResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 1 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.status = data[offset++] & 0xFF;
        return returnValue;
    }

    // MARK method: getTXWriteResponse
    public TXWriteResponse getTXWriteResponse() {
        // Decodes one unsigned status byte.
        TXWriteResponse returnValue = new TXWriteResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 1 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.status = data[offset++] & 0xFF;
        return returnValue;
    }

    // RXn fw upgrade
    // MARK method: tsmrxFirmwareUpgradeRequest.
    public static MessageNetwork tsmrxFirmwareUpgradeRequest(final byte[] firmwareData) {
        // Starts a TSM RX firmware upgrade with a first block of at most 117 bytes. Of the
        // firmware upgrade factories here, it alone registers a reply id (0x14) and retries (3).
        final int firmwareSize = Math.min(firmwareData.length, RX_FIRMWARE_BLOCK_SIZE);
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_RX << 4));               // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(firmwareSize + 4);                                     // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_RX_PACKET_ID_FW_UPGRADE_REQ);              // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_RX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_RX));

        // append the firmware
        byte[] trimmedFirmwareData = Arrays.copyOfRange(firmwareData, 0, firmwareSize);
        buffer.append(trimmedFirmwareData);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("tsmrx upgrade request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));

        messageNetwork.responsePacketId = TRX_NETWORK_RX_PACKET_ID_FW_UPGRADE_RSP;
        messageNetwork.retryLimit = 3;

        return messageNetwork;
    }

    // MARK method: tsmrxPushFirmwareData.
    // Note: offset is the size of all blocks sent so far
    public static MessageNetwork tsmrxPushFirmwareData(final byte[] firmwareData, final int offset, final int payloadLength) {
        // Sends one TSM RX firmware block, with the same layout as txPushFirmwareData but
        // addressed to the RX node.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_RX << 4));               // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(payloadLength + 5);                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_RX_PACKET_ID_FW_WRITE_REQ);                // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_RX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_RX));
        // Set when offset + payloadLength reaches firmwareData.length.
        buffer.append((offset + payloadLength >= firmwareData.length) ? 0x01 : 0x00);   // last block flag

        // append the firmware
        byte[] trimmedFirmwareData = Arrays.copyOfRange(firmwareData, offset, offset + payloadLength);
        buffer.append(trimmedFirmwareData);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("tsmrx push fw: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));

        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    // MARK method: getTSMRXUpgradeResponse
    public TSMRXUpgradeResponse getTSMRXUpgradeResponse() {
        // Decodes one unsigned status byte.
        TSMRXUpgradeResponse returnValue = new TSMRXUpgradeResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 1 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.status = data[offset++] & 0xFF;
        return returnValue;
    }

    // MARK method: getTSMRXWriteResponse
    public TSMRXWriteResponse getTSMRXWriteResponse() {
        // Decodes one unsigned status byte.
        TSMRXWriteResponse returnValue = new TSMRXWriteResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 1 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.status = data[offset++] & 0xFF;
        return returnValue;
    }

    // MARK method: tsmrxV3InfoRequest
    public static MessageNetwork tsmrxV3InfoRequest(final RxNInfo_ReqRsp_t request) {
        // Sends an RX info command built from request, in the layout getRxNInfo_ReqRsp decodes.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_RX << 4));               // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // A null data array counts as zero bytes.
        int dataLength = (request.data != null) ? request.data.length : 0;
        // Node header plus the five fixed request bytes and the data.
        buffer.append(dataLength + 9);                                       // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_RX_PACKET_ID_INFO_REQ);                    // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_RX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_RX));
        // command, object and status must all be set; a null enum throws here.
        buffer.append(request.command.getVal());
        buffer.append(request.object.getVal());
        buffer.append(request.status.getVal());
        buffer.append(request.packet_number);
        // packet_length is written as given and does not depend on the byte count above.
        buffer.append(request.packet_length);
        // An empty data array adds nothing, the same as null.
        if (request.data != null && request.data.length > 0) {
            buffer.append(request.data);
        }

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("tsmrx rx info request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        messageNetwork.retryLimit = 0;
        // Waits for RX info response 0x1A, but with no retries.
        messageNetwork.responsePacketId = TRX_NETWORK_RX_PACKET_ID_INFO_RSP;
        return messageNetwork;
    }

    // MARK method: getRxParmResponse
    public RxParm getRxParmResponse() {
        // Decodes an RX parameter reply: a 16-bit id, then a 16-byte value.
        RxParm returnValue = new RxParm();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        // 2 id bytes + 16 value bytes.
        if (offset + 2 + RX_PARM_VAL_MAX_SIZE > data.length) {
            return null;
        }
        // For example, 0x02 0x00 gives parmId 2 (RXPARM_ID_DRIFT).
        returnValue.parmId = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
        offset += 2;
        // The value is copied into a new 16-byte array that replaces the one the constructor made.
        returnValue.parmVal = Arrays.copyOfRange(data, offset, offset + RX_PARM_VAL_MAX_SIZE);
        return returnValue;
    }

    // MARK method: tsmrxParmWriteRequest
    public static MessageNetwork tsmrxParmWriteRequest(final RxParm parm) {
        // Writes one RX parameter, with no retries and reply id 0x1C.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_RX << 4));               // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // 22 = node header 4 + id 2 + 16 value bytes, so the count matches only when parm.parmVal
        // holds exactly 16 bytes.
        buffer.append(22);                                                   // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_RX_PACKET_ID_PARM_WRITE_REQ);              // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_RX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_RX));
        // The id goes low byte first: RXPARM_ID_BRAKE_PCT (3) is sent as 0x03 0x00.
        buffer.append(parm.parmId & 0xFF);
        buffer.append(parm.parmId >> 8 & 0xFF);
        buffer.append(parm.parmVal);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("tsmrx rx parm write request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        messageNetwork.retryLimit = 0;
        messageNetwork.responsePacketId = TRX_NETWORK_RX_PACKET_ID_PARM_WRITE_RSP;
        return messageNetwork;
    }

    // MARK method: tsmrxParmReadRequest
    public static MessageNetwork tsmrxParmReadRequest(final int parmId) {
        // Reads one RX parameter, using the same 22-byte layout as the write request and waiting
        // for reply 0x1E.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_RX << 4));               // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(22);                                                   // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_RX_PACKET_ID_PARM_READ_REQ);               // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_RX));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_RX));
        // A fresh RxParm supplies a zero-filled 16-byte value, so the request carries the id
        // followed by 16 zero bytes.
        RxParm parm = new RxParm();
        parm.parmId = parmId;
        buffer.append(parm.parmId & 0xFF);
        buffer.append(parm.parmId >> 8 & 0xFF);
        buffer.append(parm.parmVal);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("tsmrx rx parm write request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        messageNetwork.retryLimit = 0;
        messageNetwork.responsePacketId = TRX_NETWORK_RX_PACKET_ID_PARM_READ_RSP;
        return messageNetwork;
    }


    // MARK: ESC firmware upgrade methods
    public static MessageNetwork escFirmwareUpgradeRequest(final byte[] firmwareData) {
        // Starts an ESC firmware upgrade with a first block of at most 117 bytes, with no retries
        // and no reply id.
        final int firmwareSize = Math.min(firmwareData.length, ESC_FIRMWARE_BLOCK_SIZE);
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_ESC << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(firmwareSize + 4);                                     // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_ESC_PACKET_ID_FW_UPGRADE_REQ);             // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_ESC));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_ESC));

        // append the firmware
        byte[] trimmedFirmwareData = Arrays.copyOfRange(firmwareData, 0, firmwareSize);
        buffer.append(trimmedFirmwareData);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("esc upgrade request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    public static MessageNetwork escPushFirmwareData(final byte[] firmwareData, final int offset, final int payloadLength) {
        // Sends one ESC firmware block, with the same flag-then-data layout as the other push
        // factories.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_ESC << 4));              // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(payloadLength + 5);                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_ESC_PACKET_ID_FW_WRITE_REQ);               // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_ESC));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_ESC));
        // Set when offset + payloadLength reaches firmwareData.length.
        buffer.append((offset + payloadLength >= firmwareData.length) ? 0x01 : 0x00);   // last block flag

        // append the firmware
        byte[] trimmedFirmwareData = Arrays.copyOfRange(firmwareData, offset, offset + payloadLength);
        buffer.append(trimmedFirmwareData);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("esc push fw: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));

        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }

    /**
     * Decodes one unsigned status byte.
     */
    public ESCUpgradeResponse getESCUpgradeResponse() {
        ESCUpgradeResponse returnValue = new ESCUpgradeResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 1 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.status = data[offset++] & 0xFF;
        return returnValue;
    }

    // MARK method: exp2FirmwareUpgradeRequestOld.
    public static MessageNetwork exp2FirmwareUpgradeRequestOld() {
        // EXP2 firmware upgrade request with no payload, unlike exp2FirmwareUpgradeRequest, which
        // adds two image bytes.
        MessageNetwork messageNetwork = new MessageNetwork();
        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_EXP2 << 4));             // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        // Node header only.
        buffer.append(4);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_EXP2_PACKET_ID_FIRMWARE_UPGRADE_REQUEST);  // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_EXP2));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_EXP2));
        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;
        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("exp2 old upgrade request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }


    // MARK method: exp2FirmwareUpgradeRequest.
    public static MessageNetwork exp2FirmwareUpgradeRequest(final byte[] firmwareData) {
        // Starts an EXP2 upgrade with the first two bytes of the image; firmwareData needs at
        // least two bytes.
        MessageNetwork messageNetwork = new MessageNetwork();
        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_EXP2 << 4));             // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(6);                                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_EXP2_PACKET_ID_FIRMWARE_UPGRADE_REQUEST);  // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_EXP2));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_EXP2));

        // These two bytes are the whole payload, matching the byte count of 6.
        buffer.append(firmwareData[0]);
        buffer.append(firmwareData[1]);
        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;
        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("exp2 upgrade request: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));
        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }



    // MARK method: exp2PushFirmwareData
    public static MessageNetwork exp2PushFirmwareData(final byte[] firmwareData, final int offset, final int payloadLength) {
        // Sends one EXP2 firmware packet, with the same offset scheme as sps2PushFirmwareData.
        MessageNetwork messageNetwork = new MessageNetwork();

        ByteBufferArray buffer = new ByteBufferArray(255);
        buffer.append((byte) 0x00);                                          // destination unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_EXP2 << 4));             // destination node type
        buffer.append((byte) 0x00);                                          // source unique id
        buffer.append((byte) (TRX_NETWORK_NODE_TYPE_APP << 4));              // source node type
        buffer.append(payloadLength + 6);                                    // byte count of the datagram.
        buffer.append(0);                                                    // header CRC, filled in below
        buffer.append(TRX_NETWORK_EXP2_PACKET_ID_FIRMWARE_PACKET_REQUEST);   // packet id LSB
        buffer.append(0);                                                    // packet id MSB
        buffer.append(incrementSequenceNumberForNode(TRX_NETWORK_NODE_TYPE_EXP2));
        buffer.append(incrementTransactionIdForNode(TRX_NETWORK_NODE_TYPE_EXP2));
        // offset 128 is sent as 0 and offset 240 as 112.
        int payloadOffset = offset - 128;       // offset relative to the 128 byte header
        buffer.append(payloadOffset & 0xFF);          // offset LSB
        buffer.append(payloadOffset >> 8 & 0xFF);     // offset MSB

        // append the firmware
        byte[] trimmedFirmwareData = Arrays.copyOfRange(firmwareData, offset, offset + payloadLength);
        buffer.append(trimmedFirmwareData);

        byte[] data = buffer.toByteArray();
        messageNetwork.transparentData = data;

        // update the CRC byte.
        data[5] = (byte) ((GarmevelCRC.Crc8(0, data) & 0XFF));
        Log.d(messageNetwork.TAG, String.format("exp2 push fw: %s", StringUtil.bytesToHexString(messageNetwork.transparentData)));

        messageNetwork.retryLimit = 0;
        return messageNetwork;
    }



    // MARK getExp2UpgradeResponse
    public Exp2UpgradeResponse getExp2UpgradeResponse() {
        // Decodes one status byte, stored without masking.
        Exp2UpgradeResponse returnValue = new Exp2UpgradeResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 1 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.status = data[offset++];
        return returnValue;
    }

    /**
     * Decodes one unsigned status byte.
     */
    public ESCWriteResponse getESCWriteResponse() {
        ESCWriteResponse returnValue = new ESCWriteResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 1 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.status = data[offset++] & 0xFF;
        return returnValue;
    }

    // MARK getExp2UpdateResponse
    public Exp2UpdateResponse getExp2UpdateResponse() {
        // Decodes one status byte, stored without masking.
        Exp2UpdateResponse returnValue = new Exp2UpdateResponse();
        byte[] data = transparentData;
        int offset = 0;
        if (data[0] == (byte) 0xAA) {
            offset = 4;
        }
        offset +=  kNodeHeaderSize;

        if (offset + 1 > data.length) {
            return null;
        }
        // data fields extraction
        returnValue.status = data[offset++];
        return returnValue;
    }

    /**
     * Decodes the six datagram-header bytes into addresses, byte count and CRC.
     */
    public DatagramHeader getDatagramHeader() {
        byte[] data = transparentData;
        int offset = (data[0] == (byte) 0xAA) ? 4 : 0;
        // Returns null when fewer than 6 bytes follow any framing prefix.
        if ((offset + kDatagramHeaderSize) > data.length) { return null; }

        // Create Datagram with all the fields parsed
        DatagramHeader datagramHeader = new DatagramHeader();
        // Parse destination address
        int  cByte0 = data[offset++] & 0XFF;
        int  cByte1 = (data[offset++]) << 8 & 0xFF00;
        int  dstAddr = cByte0 | cByte1;
        // For example, 0x00 0xC0 gives dstAddr 0xC000, which is nodeType 0xC (ESC) and uniqueId 0.
        datagramHeader.destAddress.nodeType = (dstAddr >>12) & 0x000f;
        datagramHeader.destAddress.uniqueId = dstAddr & 0x0fff;

        int  cByte2 = data[offset++] & 0XFF;
        int  cByte3 = (data[offset++]) << 8 & 0xFF00;
        int  srcAddr = cByte2 | cByte3;
        // Decoded the same way as the destination: 0x00 0xE0 gives APP.
        datagramHeader.sourceAddress.nodeType = (srcAddr >> 12) & 0xF;
        datagramHeader.sourceAddress.uniqueId = srcAddr & 0xFFF;
        // The count of bytes after the header, 0 to 255.
        datagramHeader.length = data[offset++] & 0XFF;
        // The stored CRC byte; it is not recomputed here.
        datagramHeader.crc = data[offset] & 0XFF;
        return datagramHeader;
    }


    /**
     * Decodes the four node-header bytes.
     */
    public NodeHeader getNodeHeader() {
        byte[] data = transparentData;
        int offset = (data[0] == (byte) 0xAA) ? 4 : 0;
        // Needs the full 10 header bytes after any framing prefix.
        if ((offset + kNodeHeaderSize) > data.length)
            return null;
        // Skips the datagram header to reach the packet id.
        offset += kDatagramHeaderSize;

        // Create NodeHeader with all the fields parsed

        NodeHeader nodeHeader = new NodeHeader();
        int byte0 = data[offset++] & 0XFF;
        int byte1 = (data[offset++]) << 8 & 0xFF00;
        // For example, 0xFB 0xFF gives packetId 0xFFFB, the SPS firmware write id.
        nodeHeader.packetId = byte0 | byte1;
        // Sequence and transaction id sit at header bytes 8 and 9, masked to 0 to 255.
        nodeHeader.sequence = data[offset++] & 0XFF;
        nodeHeader.transactionId = data[offset] & 0XFF;
        return nodeHeader;
    }

    // Data log request
    public DataLogRequest getDataLogRequest() {
        // Decodes a data log request: a bucket byte followed by the log data.
        DataLogRequest returnValue = new DataLogRequest();
        byte[] data = transparentData;
        int offset = (data[0] == (byte) 0xAA) ? 4 : 0;
        offset += kNodeHeaderSize;
        // No length comparison comes before these reads. A datagram that ends at the header throws
        // here; one with only the bucket byte gives an empty data array.
        returnValue.bucketId = data[offset++] & 0XFF;
        // data is a copy of everything after the bucket byte.
        returnValue.data = Arrays.copyOfRange(data, offset, data.length);
        return returnValue;
    }

    // Text log request
    public TextLogRequest getTextLogRequest() {
        // Decodes a text log request from the payload bytes.
        TextLogRequest returnValue = new TextLogRequest();
        byte[] data = transparentData;
        int offset = (data[0] == (byte) 0xAA) ? 4 : 0;
        offset += kNodeHeaderSize;
        // Every byte after the header is decoded as US-ASCII; a datagram that ends exactly at the
        // header gives an empty string.
        returnValue.text = new String(Arrays.copyOfRange(data, offset, data.length), StandardCharsets.US_ASCII);
        return returnValue;
    }

    /**
     * Decodes the RX info layout that tsmrxV3InfoRequest writes.
     */
    public RxNInfo_ReqRsp_t getRxNInfo_ReqRsp() {
        RxNInfo_ReqRsp_t returnValue = new RxNInfo_ReqRsp_t();
        byte[] data = transparentData;
        int offset = (data[0] == (byte) 0xAA) ? 4 : 0;
        offset += kNodeHeaderSize;

        // Unknown codes decode to null rather than throwing, so command, object and status may
        // each be null.
        returnValue.command = RxNInfo_Command_t.fromVal(data[offset++] & 0XFF);
        returnValue.object = RxNInfo_Object_t.fromVal(data[offset++] & 0XFF);
        returnValue.status = RxNInfo_Status_t.fromVal(data[offset++] & 0XFF);
        returnValue.packet_number = data[offset++] & 0XFF;
        returnValue.packet_length = data[offset++] & 0XFF;
        // data runs to the end of the buffer whatever packet_length says. Five bytes must follow
        // the header, or the reads above throw.
        returnValue.data = Arrays.copyOfRange(data, offset, data.length);
        return returnValue;
    }

    /**
     * 0 or any negative value means not reliable; the default of 4 counts as reliable.
     */
    public boolean isReliable() {
        return (retryLimit > 0);
    }

    /**
     * Reads a node's current transaction id without advancing it; unknown node types read the
     * shared Common counter.
     */
    public static int transactionIdForNode(int nodeType) {
        int transactionId;
        switch (nodeType) {
            case TRX_NETWORK_NODE_TYPE_ESC:
                transactionId = _transactionIdEsc;
                break;
            case TRX_NETWORK_NODE_TYPE_SPS:
                transactionId = _transactionIdSPS;
                break;
            case TRX_NETWORK_NODE_TYPE_EXP2:
                transactionId = _transactionIdExp2;
                break;
            case TRX_NETWORK_NODE_TYPE_RX:
                transactionId = _transactionIdRx;
                break;
            case TRX_NETWORK_NODE_TYPE_TX:
                transactionId = _transactionIdTx;
                break;
            default:
                transactionId = _transactionIdCommon;
                break;
        }

        // Masked to 0 to 255, the same value a request carries in its transaction byte.
        return (transactionId & 0xFF);
    }

    /**
     * Advances a node's transaction counter before reading it, so the first id after start-up is
     * 1.
     */
    public static int incrementTransactionIdForNode(int nodeType) {
        int transactionId;
        switch (nodeType) {
            case TRX_NETWORK_NODE_TYPE_ESC:
                transactionId = ++_transactionIdEsc;
                break;
            case TRX_NETWORK_NODE_TYPE_SPS:
                transactionId = ++_transactionIdSPS;
                break;
            case TRX_NETWORK_NODE_TYPE_EXP2:
                transactionId = ++_transactionIdExp2;
                break;
            case TRX_NETWORK_NODE_TYPE_TX:
                transactionId = ++_transactionIdTx;
                break;
            case TRX_NETWORK_NODE_TYPE_RX:
                transactionId = ++_transactionIdRx;
                break;
            default:
                transactionId = ++_transactionIdCommon;
                break;
        }
        // For example, counter 255 becomes 256 and 0 is returned, then 1. The mask keeps results
        // in 0 to 255 even after the int overflows.
        return (transactionId & 0xFF);
    }

    /**
     * Steps a node's transaction counter back by one, using the same node-to-counter mapping as
     * incrementTransactionIdForNode. The counter can drop below 0, and masked reads then wrap to
     * 255.
     */
    public static void decrementTransactionIdForNode(int nodeType) {
        switch (nodeType) {
            case TRX_NETWORK_NODE_TYPE_ESC:
                _transactionIdEsc--;
                break;
            case TRX_NETWORK_NODE_TYPE_SPS:
                _transactionIdSPS--;
                break;
            case TRX_NETWORK_NODE_TYPE_EXP2:
                _transactionIdExp2--;
                break;
            case TRX_NETWORK_NODE_TYPE_TX:
                _transactionIdTx--;
                break;
            case TRX_NETWORK_NODE_TYPE_RX:
                _transactionIdRx--;
                break;
            default:
                _transactionIdCommon--;
                break;
        }
    }

    /**
     * Advances and returns a node's sequence counter; the first value is 1. Unlike the transaction
     * id it is returned unmasked, so values above 255 reach ByteBufferArray.append as they are.
     */
    public static int incrementSequenceNumberForNode(int nodeType) {
        switch (nodeType) {
            case TRX_NETWORK_NODE_TYPE_ESC:
                _sequenceReferenceEsc++;
                return _sequenceReferenceEsc;
            case TRX_NETWORK_NODE_TYPE_SPS:
                _sequenceReferenceSPS++;
                return _sequenceReferenceSPS;
            case TRX_NETWORK_NODE_TYPE_EXP2:
                _sequenceReferenceExp2++;
                return _sequenceReferenceExp2;
            case TRX_NETWORK_NODE_TYPE_TX:
                _sequenceReferenceTx++;
                return _sequenceReferenceTx;
            case TRX_NETWORK_NODE_TYPE_RX:
                _sequenceReferenceRx++;
                return _sequenceReferenceRx;
            // APP, BCAST, DTS and any unknown type share the Common counter.
            default:
                _sequenceReferenceCommon++;
                return _sequenceReferenceCommon;
        }
    }

    /**
     * Maps a node type to a short display name.
     */
    public static String nameForNode(int nodeType) {
        String name;
        switch (nodeType) {
            case TRX_NETWORK_NODE_TYPE_ESC:
                name = "ESC";
                break;
            case TRX_NETWORK_NODE_TYPE_SPS:
                name = "SPS";
                break;
            case TRX_NETWORK_NODE_TYPE_EXP2:
                name = "EXP";
                break;
            case TRX_NETWORK_NODE_TYPE_TX:
                name = "TX";
                break;
            case TRX_NETWORK_NODE_TYPE_RX:
                name = "RX";
                break;
            case TRX_NETWORK_NODE_TYPE_APP:
                name = "APP";
                break;
            case TRX_NETWORK_NODE_TYPE_BCAST:
                name = "BROADCAST";
                break;
            // DTS (0x9) and every unlisted type fall through to "<undefined>".
            default:
                name = "<undefined>";
                break;
        }
        return name;
    }

}
