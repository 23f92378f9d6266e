/*
 * Frames and parses the packets of a command protocol whose header is a start byte, a command byte
 * and a two-byte total length, followed by a payload. Subclasses supply the outgoing payload
 * through dataRepresentation and read a received packet through setValuesForData. getMessageData
 * wraps the payload in a header, while responseMessageForData checks an incoming buffer, asks
 * responseMessageForCommandCode for the matching subclass, stores a copy of the bytes and hands
 * them to that subclass. The nested enums carry the numbers used on the wire for boards, commands,
 * statuses and settings, and their lookups scan linearly and return null for numbers they do not
 * list. Static predicates sort BoardType values into families such as TX, RX and ESC boards.
 */
package com.garmevel.traxxaslink.bart.message;

import android.util.Log;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.util.ByteBufferArray;

import java.util.Arrays;

/**
 * Base for the request and response messages: the defaults here send a header-only packet and
 * parse nothing, so a subclass overrides dataRepresentation to send a payload and setValuesForData
 * to read one.
 */
public class GarmevelMessage
{
    // ********************************************************************************************
    //
    // region LocalDevice class
    public static class LocalDevice
    {
        /**
         * Plain holder of public fields with no behaviour; nothing in this class reads or writes
         * them, and guid_array and guid are separate fields, so setting one does not update the
         * other.
         */
        public BoardType devType;
        public int device;
        public int slot;
        public byte[] guid_array;

        public int revMajor;
        public int revMinor;
        public int revInc;
        public String deviceModel;
        public String deviceVersion;
        public String guid;
        public boolean inDownloader;
    }
    // endregion LocalDevice class
    // ********************************************************************************************

    // ********************************************************************************************
    //
    // region RouteData class
    public static class RouteData
    {
        /**
         * Plain holder of public fields for one route entry, with separate major, minor and
         * increment triples for the app_ and dwndld_ groups; nothing in this class fills it in.
         */
        public int i2c_addr;
        public byte[] i2c_id;
        public BoardType i2c_brd;
        public int app_rev_major;
        public int app_rev_minor;
        public int app_rev_inc;
        public int dwndld_rev_major;
        public int dwndld_rev_minor;
        public int dwndld_rev_inc;
    }
    // endregion RouteData class
    // ********************************************************************************************

    // ********************************************************************************************
    //
    // region Enums
    public enum BoardType
    {
        /**
         * The numbers in parentheses are the wire values and are found with fromVal, not by
         * ordinal; they run 0 to 32 and then jump to 254, so ordinal and value already differ for
         * BRD_PENDING_TSM_RX.
         */
        BRD_NONE( 0 ),
        BRD_TX( 1 ),
        BRD_RX( 2 ),
        BRD_EXP( 3 ),
        BRD_STAGE( 4 ),
        BRD_FINISH( 5 ),
        BRD_BLE_TX( 6 ),
        BRD_RX32( 7 ),
        BRD_GARMEVEL_8S_ESC( 8 ),
        BRD_GARMEVEL_6S_ESC( 9 ),
        BRD_CASTLE_SMART_ESC( 10 ),
        BRD_TX_CC2640_RADIO( 11 ),
        BRD_RX_CC2640_RADIO( 12 ),
        BRD_GPS_EXP_2( 13 ),

        BRD_SPS( 14 ),
        BRD_GARMEVEL_4S_HO_ESC( 15 ),        // 4S high output
        BRD_GARMEVEL_4S_ESC( 16 ),        // 4S
        BRD_SPS_V2( 17 ),
        BRD_GARMEVEL_8S_ESC_NZ( 18 ),
        BRD_GARMEVEL_6S_ESC_NZ( 19 ),
        BRD_GARMEVEL_8S_ESC_G3( 20 ),        // 3rd generation 8S ESC
        BRD_GARMEVEL_6S_ESC_G3( 21 ),        // 3rd generation 6S ESC
        BRD_GARMEVEL_4SHO_ESC_G3( 22 ),        // 3rd generation 4S high output ESC
        BRD_GARMEVEL_6S_ESC_G3A( 23 ),
        BRD_BLE_TX_SW21074( 24 ),
        BRD_BLE_TX_SW21085( 25 ),
        BRD_TSM_RX_SW21073( 26 ),
        BRD_TSM_RX_SW21086( 27 ),
        BRD_TSM_RX_SW22008( 28 ),
        BRD_GARMEVEL_4S_ESC_G3( 29 ),        // 3rd generation 4S ESC
        BRD_GARMEVEL_2S_ESC_G3( 30 ),        // 3rd generation 2S ESC
        BRD_GARMEVEL_4SM_ESC_G4( 31 ),        // 4th generation 4S ESC
        BRD_GARMEVEL_4S_ESC_G4( 32 ),        // 4th generation 4S ESC
        /**
         * isTSMRX counts this value, so a board in this state already passes isTSMRX and isRX.
         */
        BRD_PENDING_TSM_RX( 254 ),        // requested TSM RX, but not yet assigned
        ;

        final int val;

        BoardType( int n )
        {
            val = n;
        }

        public int getVal() { return val; }

        /**
         * Scans values() in declaration order and returns the first match, or null for an unlisted
         * number: fromVal(16) gives BRD_GARMEVEL_4S_ESC and fromVal(100) gives null, so callers
         * must handle null.
         */
        static public BoardType fromVal( int val )
        {
            for ( BoardType e : values() )
            {
                if ( e.getVal() == val ) return e;
            }
            return null;
        }

        /**
         * EscModel numbers do not match BoardType numbers, so conversion must go through this
         * switch. EscModel_VXL4S is 3, but it maps to BRD_GARMEVEL_4S_ESC (16), while BoardType 3
         * is BRD_EXP.
         */
        public static BoardType fromEscModel( EscModel model )
        {
            // A switch on a null enum throws NullPointerException, so null is caught here and
            // mapped to BRD_NONE like an unknown model.
            if (model != null)
            {
                switch (model)
                {
                    case EscModel_VXL8S:
                        return BRD_GARMEVEL_8S_ESC;
                    case EscModel_VXL6S:
                        return BRD_GARMEVEL_6S_ESC;
                    case EscModel_VXL4S:
                        return BRD_GARMEVEL_4S_ESC;
                    case EscModel_VXL4S_HO:
                        return BRD_GARMEVEL_4S_HO_ESC;
                    case EscModel_VXL8SNZ:
                        return BRD_GARMEVEL_8S_ESC_NZ;
                    case EscModel_VXL6SNZ:
                        return BRD_GARMEVEL_6S_ESC_NZ;
                    case EscModel_VXL8S_G3:
                        return BRD_GARMEVEL_8S_ESC_G3;
                    case EscModel_VXL6S_G3:
                        return BRD_GARMEVEL_6S_ESC_G3;
                    case EscModel_VXL4S_HO_G3:
                        return BRD_GARMEVEL_4SHO_ESC_G3;
                    case EscModel_VXL6S_G3A:
                        return BRD_GARMEVEL_6S_ESC_G3A;
                    case EscModel_VXL4S_G3:
                        return BRD_GARMEVEL_4S_ESC_G3;
                    case EscModel_VXL2S_G3:
                        return BRD_GARMEVEL_2S_ESC_G3;
                    case EscModel_VXL4SM_G4:
                        return BRD_GARMEVEL_4SM_ESC_G4;
                    case EscModel_VXL4S_G4:
                        return BRD_GARMEVEL_4S_ESC_G4;
                    // EscModel_Unknown and any model without a case above fall back to BRD_NONE,
                    // so a new EscModel constant needs its own case here or it becomes BRD_NONE.
                    case EscModel_Unknown:
                    default:
                        return BRD_NONE;
                }
            }
            else
            {
                return BRD_NONE;
            }
        }
    }

    /**
     * Non-negative values report success or progress and negative values report errors; the error
     * numbers have gaps, such as -5, -6 and -8, for which fromVal returns null.
     */
    public enum TRXStatus
    {
        TRX_STATUS_SUCCESS( 0 ),
        TRX_STATUS_NEEDS_RESET( 1 ),
        TRX_STATUS_IN_PROGRESS( 2 ),
        TRX_ERROR_BAD_AUTH_BLOCK_SIZE( -1 ),
        TRX_ERROR_SENDING_HEADER( -2 ),
        TRX_ERROR_FAILED_CONFIG_MODE( -3 ),
        TRX_ERROR_BAD_BOARD_TYPE( -4 ),
        TRX_ERROR_TRANSFER_FAILED( -7 ),
        TRX_ERROR_BAD_DOWNLOAD_TYPE( -9 ),
        TRX_ERROR_BAD_CRC( -12 ),
        TRX_ERROR_WRITE_FAILURE( -14 ),
        TRX_ERROR_AUTHORIZATION_FAILED( -16 ),
        /**
         * This shares -1 with TRX_ERROR_BAD_AUTH_BLOCK_SIZE; fromVal returns the first match in
         * declaration order, so fromVal(-1) yields TRX_ERROR_BAD_AUTH_BLOCK_SIZE and not this
         * constant.
         */
        TRX_STATUS_ERROR( -1 ),
        ;

        final int val;

        TRXStatus( int n )
        {
            val = n;
        }

        public int getVal() { return val; }

        /**
         * Same linear scan as BoardType.fromVal; an unlisted number returns null.
         */
        static public TRXStatus fromVal( int val )
        {
            for ( TRXStatus e : values() )
            {
                if ( e.getVal() == val ) return e;
            }

            return null;
        }
    }

    /**
     * No explicit numbers: the only numeric form is the ordinal, 0 for TRX_NOT_CHANNEL_SETUP_MODE
     * and 1 for TRX_CHANNEL_SETUP_MODE, so reordering the constants changes any value taken from
     * ordinal().
     */
    public enum ChannelSetupMode
    {
        TRX_NOT_CHANNEL_SETUP_MODE,
        TRX_CHANNEL_SETUP_MODE
    }

    /**
     * The ordinals 0 and 1 are the only numbers these constants carry.
     */
    public enum TRX_CMD_BIND_CMD
    {
        TRX_BIND_TO_BOARD,
        TRX_LINK_TO_BOARD
    }

    /**
     * Ordinals run from 0 for DTS_NO_LANE up to 3 for DTS_LANE_BOTH.
     */
    public enum DTS_LANE_NUMBER
    {
        DTS_NO_LANE,
        DTS_LANE_1,
        DTS_LANE_2,
        DTS_LANE_BOTH,
    }

    /**
     * Ordinals 0 and 1 match the values listed beside TRX_DTS_TREE_MODE_SETTING in
     * DtsRaceResultsValuePairs; the two stand-alone modes follow as 2 and 3.
     */
    public enum TREE_MODE
    {
        PRO_TREE,
        SPORTSMAN_TREE,
        PRO_STAND_ALONE_TREE,
        SPORTSMAN_STAND_ALONE_TREE,
    }

    /**
     * Ordinals 0 to 3 follow the same order as the values listed beside TRX_DTS_STAGE_SETTING: pro
     * stage, hands free, hand stage, kids mode.
     */
    public enum STAGE_MODE
    {
        NHRA_PRO_STAGE,
        HANDS_FREE_STAGE,
        MANUAL_HAND_STAGE,
        KIDS_MODE_STAGE,
    }

    /**
     * Explicit wire values with a fromVal lookup; the constants from TRX_DRVEFF_TORQUE on lie
     * above TRX_DRVEFF_CNT, so CNT is not an upper bound for every value.
     */
    public enum DriveEffect
    {
        TRX_DRVEFF_STEERING_EXPO( 0 ),
        TRX_DRVEFF_THROTTLE_EXPO( 1 ),
        TRX_DRVEFF_STEERING_PCT( 2 ),
        TRX_DRVEFF_BRAKING_PCT( 3 ),
        TRX_DRVEFF_THROTTLE_TRIM( 4 ),

        /**
         * Value 5 sits between the first five effects and the later ones, so a loop from 0 to CNT
         * - 1 covers only steering expo through throttle trim.
         */
        TRX_DRVEFF_CNT( 5 ),
        TRX_DRVEFF_TORQUE( 6 ),
        TRX_DRVEFF_STABILITY( 7 ),
        TRX_DRVEFF_CRUISE_CONTROL( 8 ),
        /**
         * 255 is 0xFF, the largest value one unsigned byte can hold.
         */
        TRX_DRVEFF_ALL( 255 ),
        ;

        final int val;

        DriveEffect( int n )
        {
            val = n;
        }

        public int getVal() { return val; }

        static public DriveEffect fromVal( int val )
        {
            for ( DriveEffect e : values() )
            {
                if ( e.getVal() == val ) return e;
            }
            return null;
        }
    }

    /**
     * Ordinals 0 to 4 and 6 to 8 equal the DriveEffect values of the same names, while ordinal 5
     * is TRX_MFK_DISABLED where DriveEffect has TRX_DRVEFF_CNT; TRX_MFK_CNT is 9.
     */
    public enum TRX_MFK
    {
        TRX_MFK_STEERING_EXPO,
        TRX_MFK_THROTTLE_EXPO,
        TRX_MFK_STEERING_PCT,
        TRX_MFK_BRAKING_PCT,
        TRX_MFK_THROTTLE_TRIM,
        TRX_MFK_DISABLED,
        TRX_MFK_TORQUE,
        TRX_MFK_STABILITY,
        TRX_MFK_CRUISE_CNTL,
        TRX_MFK_CNT,
    }

    /**
     * Ordinals run from 0 for BEAM_UNKNOWN to 3 for BEAM_OK.
     */
    public enum BEAM_STATUS
    {
        BEAM_UNKNOWN,
        BEAM_ERROR,
        BEAM_BRIGHT,
        BEAM_OK,
    }

    // For DTS board commands
    public enum DtsRaceResultsValuePairs
    {
        /**
         * Entries carry only their ordinals, starting at 0 here, so inserting or moving one shifts
         * the ordinal of every entry after it.
         */
        TRX_DTS_LANE1_REACTION_TIME,
        TRX_DTS_LANE2_REACTION_TIME,
        TRX_DTS_LANE1_ELSPSED_TIME,
        TRX_DTS_LANE2_ELSPSED_TIME,
        TRX_DTS_LANE1_DQ,
        TRX_DTS_LANE2_DQ,
        TRX_DTS_WINNER,
        TRX_DTS_RACE_ABORTED,

        TRX_DTS_LANE1_VEHICLE_SPEED,
        TRX_DTS_LANE2_VEHICLE_SPEED,
        TRS_DTS_RACE_LANES,

        TRX_DTS_STAGE_SETTING,          // 0 == Pro stage
        // 1 == Hands Free
        // 2 == Hand Stage
        // 3 == Kids Mode
        TRX_DTS_TREE_MODE_SETTING,      // 0 = pro tree
        // 1 = sportsman tree
        TRX_DTS_START_TIME_SETTING,
        TRX_DTS_PRE_STAGE_TIME_SETTING,
        TRX_DTS_HANDS_FREE_STAGE_TIME_SETTING,
        TRX_DTS_HAND_STAGE_TIME_SETTING,
        TRX_DTS_RACE_TIME_SETTING,
        TRX_DTS_DISPLAY_TIME_SETTING,

        TRX_DTS_LANE1_BRACKET_TIME,
        TRX_DTS_LANE2_BRACKET_TIME,

        /**
         * Its ordinal, 21, equals the number of entries above it; new entries go above this one to
         * keep that true.
         */
        TRX_DTS_RACE_RESULTS_COUNT,
    }

    /**
     * Ordinals only, starting at 0 with the lane 1 pre-stage beam; TRX_DTS_DIAG_RESULTS_COUNT
     * lands at 19, the number of entries above it.
     */
    public enum DtsStatusValuePairs
    {
        TRX_DTS_STAGE_LANE1_PRE_STAGE_BEAM,
        TRX_DTS_STAGE_LANE2_PRE_STAGE_BEAM,
        TRX_DTS_STAGE_LANE1_STAGE_BEAM,
        TRX_DTS_STAGE_LANE2_STAGE_BEAM,

        TRX_DTS_FINISH_LANE1_SPEED_TRAP_BEAM,
        TRX_DTS_FINISH_LANE2_SPEED_TRAP_BEAM,
        TRX_DTS_FINISH_LANE1_FINISH_BEAM,
        TRX_DTS_FINISH_LANE2_FINISH_BEAM,

        TRS_DTS_STAGE_LOW_VOLTAGE_ACTIVE,
        TRS_DTS_STAGE_RACE_IN_PROGRESS,
        TRS_DTS_STAGE_FAN_ON,
        TRS_DTS_STAGE_LASER_OVER_TEMP,

        TRS_DTS_FINISH_LOW_VOLTAGE_ACTIVE,
        TRS_DTS_FINISH_FAN_ON,
        TRS_DTS_FINISH_LASER_OVER_TEMP,

        TRS_DTS_STAGE_VOLTAGE,
        TRS_DTS_STAGE_LASER_TEMP,
        TRS_DTS_FINISH_VOLTAGE,
        TRS_DTS_FINISH_LASER_TEMP,

        // add new items above this line.
        TRX_DTS_DIAG_RESULTS_COUNT,
    }

    /**
     * Ordinals 0 to 4 equal the TRX_ADC values of the matching inputs (steering, steering trim,
     * throttle, knob, count); TRX_ADC_ALL has no counterpart here.
     */
    public enum PRAM_ADC
    {
        PARM_ADC_ST,        // Steering control input ADC
        PARM_ADC_ST_TRIM,   // Steering trim input ADC
        PARM_ADC_TH,        // Throttle control input ADC
        PARM_ADC_MFK,       // Multi function knob input ADC
        PARM_ADC_CNT,
        ;
    }

    /**
     * Explicit values with a byte getter and no reverse lookup.
     */
    public enum TRX_ADC
    {
        TRX_ADC_STEERING( 0 ),
        TRX_ADC_STEERING_TRIM( 1 ),
        TRX_ADC_THROTTLE( 2 ),
        TRX_ADC_MF_KNOB( 3 ),
        TRX_ADC_CNT( 4 ),
        TRX_ADC_ALL( 255 ),
        ;

        private final int val;

        TRX_ADC( int n )
        {
            val = n;
        }

        /**
         * The cast keeps the low eight bits, so TRX_ADC_ALL returns (byte) 255, which is -1 as a
         * Java byte and 0xFF on the wire.
         */
        public byte getVal() { return (byte) val; }
    }

    /**
     * Values 0 to 14 follow declaration order, so ordinal and value coincide here; conversion to
     * BoardType goes through BoardType.fromEscModel.
     */
    public enum EscModel
    {
        EscModel_Unknown( 0 ),
        EscModel_VXL8S( 1 ),
        EscModel_VXL6S( 2 ),
        EscModel_VXL4S( 3 ),
        EscModel_VXL4S_HO( 4 ),
        EscModel_VXL8SNZ( 5 ),
        EscModel_VXL6SNZ( 6 ),
        EscModel_VXL8S_G3( 7 ),
        EscModel_VXL6S_G3( 8 ),
        EscModel_VXL4S_HO_G3( 9 ),
        EscModel_VXL6S_G3A( 10 ),
        EscModel_VXL4S_G3( 11 ),
        EscModel_VXL2S_G3( 12 ),
        EscModel_VXL4SM_G4( 13 ),
        EscModel_VXL4S_G4( 14 ),
        ;

        final int val;

        EscModel( int n )
        {
            val = n;
        }

        public int getVal() { return val; }

        /**
         * A value outside 0 to 14 returns null, not EscModel_Unknown, so a caller that wants
         * Unknown maps null itself; fromEscModel does accept null and returns BRD_NONE.
         */
        static public EscModel fromVal( int val )
        {
            for ( EscModel e : values() )
            {
                if ( e.getVal() == val ) return e;
            }
            return null;
        }
    }

    /**
     * Ordinals only, from 0 for ESC_MAIN_UNLOCK to 4 for ESC_LOCK_STATUS.
     */
    public enum ESCLockType
    {
        ESC_MAIN_UNLOCK,
        ESC_MAIN_LOCK,
        ESC_ALT_UNLOCK,
        ESC_ALT_LOCK,
        ESC_LOCK_STATUS
    }

    /**
     * Ordinals run from 0 for steering to 4 for channel 5.
     */
    public enum ChannelSetupId
    {
        eChannel_Steering,
        eChannel_Throttle,
        eChannel_Channel3,
        eChannel_Channel4,
        eChannel_Channel5,
    }

    /**
     * Explicit values 0 to 7 plus 0xff; TRX_CH_SETTING_TORQUE, 7, lies above TRX_CH_SETTING_CNT,
     * 6.
     */
    public enum ChannelSettingId
    {
        TRX_CH_SETTING_REVERSED( 0 ),
        TRX_CH_SETTING_TRIM_PWM( 1 ),
        TRX_CH_SETTING_SUBTRIM_PWM( 2 ),
        TRX_CH_SETTING_LOW_ENDPT_PWM( 3 ),
        TRX_CH_SETTING_HIGH_ENDPT_PWM( 4 ),
        TRX_CH_SETTING_MIDPT_PWM( 5 ),
        TRX_CH_SETTING_CNT( 6 ),
        TRX_CH_SETTING_TORQUE( 7 ),

        /**
         * Held as the int 255, so fromVal(255) finds it, whereas a byte 0xFF widened to int is -1
         * and finds nothing.
         */
        TRX_CH_SETTING_ALL( 0xff ),
        ;

        final int val;

        ChannelSettingId( int n )
        {
            val = n;
        }

        public int getVal() { return val; }

        /**
         * Compares int to int, so pass an unsigned value in 0 to 255; an unlisted number returns
         * null.
         */
        static public ChannelSettingId fromVal( int val )
        {
            for ( ChannelSettingId e : values() )
            {
                if ( e.getVal() == val ) return e;
            }
            return null;
        }
    }

    /**
     * Values start at 1, so each ordinal is one less than its value.
     */
    public enum SystemMode
    {
        TRX_SYSTEM_MODE_RUN( 1 ),
        TRX_SYSTEM_MODE_CONFIG( 2 ),
        ;

        private final int val;

        SystemMode( int n )
        {
            val = n;
        }

        /**
         * getVal returns a byte that is widened for the comparison; both values are below 128, so
         * the match works, and 0 or any other number gives null.
         */
        static public SystemMode fromMode( int val )
        {
            for ( SystemMode e : values() )
            {
                if ( e.getVal() == val ) return e;
            }
            return null;
        }

        public byte getVal() { return (byte) val; }
    }

    /**
     * The fields have package access, so only code in this package can set lo, mid and hi.
     */
    public static class ParmChSetPts
    {
        int lo;
        int mid;
        int hi;
    }

    /**
     * Numeric fields start at zero and endpts_pwm at null; nothing here allocates the nested
     * holder.
     */
    public static class ParmDriveChSettings
    {
        public int trim_pwm;
        public int subtrim_pwn;
        public int expo_pct;
        public int scale_pct;
        public ParmChSetPts endpts_pwm;
    }

    public static class ParmTrxModelType
    {
        public String model_num;
        public String revision;
    }

    /**
     * drive_ch, aux_ch and model_type start as null, and nothing in this class fixes the array
     * lengths.
     */
    public static class ModelData
    {
        public String name;
        public int mfk_asgn;
        public ParmDriveChSettings drive_ch[];
        public ParmChSetPts aux_ch[];
        public int strim_asgn;
        public int pwr_limiter_pct; // power limiter percent
        public int ch_reversed;
        public int attrib;
        public ParmTrxModelType model_type;
        public String guid;
    }
    // endregion
    // ********************************************************************************************

    // ********************************************************************************************
    //
    // region static variables
    protected final String TAG = getClass().getSimpleName();

    /**
     * responseMessageForData accepts a packet only when byte 0 equals TRX_SOP_BYTE; a buffer
     * starting with BLE_SOP_BYTE is rejected there with null.
     */
    public static final byte TRX_SOP_BYTE = (byte) 0xAA;
    public static final byte BLE_SOP_BYTE = (byte) 0xBB;

    /**
     * Offsets into a packet; responseMessageForData reads byte 2 as the high half and byte 3 as
     * the low half of the length.
     */
    public static final int TRX_SOP_INDEX = 0;
    public static final int TRX_CMD_INDEX = 1;
    public static final int TRX_LENGTH_HIGH_INDEX = 2;
    public static final int TRX_LENGTH_LOW_INDEX = 3;

    /**
     * A packet is at least this long, and getMessageData counts these bytes into the length it
     * writes, so an n-byte payload gives length n + 4.
     */
    public static final int TRX_HEADER_LENGTH = 4;

    public static final int TRX_GARMEVEL_LINK_MAX = 20;
    public static final int TRX_GARMEVEL_LINK_CURRENT_MODEL = 0xFF;
    public static final int TRX_GARMEVEL_LINK_GUID_SIZE = 9;

    public static final int TRX_AUTH_SN_SIZE = 9;
    public static final int PARM_GUID_SIZE = 9;

    public static final int ESC_LOCK_KEY_SIZE = 4;
    // endregion

    public enum ESCRequestMode
    {
        /**
         * Ordinals only, from 0 for Inactive to 6 for StatusCheck.
         */
        Inactive,
        AcquireTable,
        MainLock,
        MainUnlock,
        AltLock,
        AltUnlock,
        StatusCheck
    }

    /**
     * Pairs a lock operation with its key bytes; key starts as null.
     */
    public static class ESCLockData
    {
        public ESCLockType lock;
        public byte key[];
    }

    public enum Mode
    {
        /**
         * Explicit values 0 to 3 plus the count 4, returned as bytes by getVal, with no reverse
         * lookup.
         */
        TRX_MODE_MAIN( 0 ),
        TRX_MODE_DNLD( 1 ),
        TRX_TRAINING_MODE_SETUP( 2 ),
        TRX_TRAINING_MODE( 3 ),
        TRX_MODE_CNT( 4 ),
        ;

        private final int val;

        Mode( int n )
        {
            val = n;
        }

        public byte getVal() { return (byte) val; }
    }

    /**
     * Each value is the command byte at offset 1 of a packet; the values are not contiguous, and
     * those from 128 up do not fit a signed byte, which is why getCode casts.
     */
    public enum CommandCode
    {
        TRX_CMD_GET_DEV_INFO( 0 ),                             //  Get All This Device info
        TRX_CMD_RESET_DEV( 1 ),                             //  Reset This Device
        TRX_CMD_GET_MODE( 2 ),                             //  Get Operating Mode
        TRX_CMD_SET_MODE( 3 ),                             //  Set Operating Mode
        TRX_CMD_GET_DEV_STATUS( 4 ),                             //  Get Device Status
        TRX_CMD_CHANNEL_SETUP_MODE( 5 ),
        TRX_CMD_SET_CHARGING_MODE( 6 ),
        TRX_CMD_NEW_GET_DEV_STATUS( 7 ),

        TRX_CMD_PARM_READ( 16 ),                            //  Parameters Command (Read)
        TRX_CMD_PARM_WRITE( 17 ),                            //  Parameters Command (Write)
        TRX_CMD_PARM_RESET_MODEL( 18 ),                            //  Parameters Command (Reset Model Parameters)
        TRX_CMD_PARM_MASTER_RESET( 19 ),
        TRX_CMD_PARM_DELETE_MODEL( 21 ),
        TRX_CMD_DELETE_MODEL_DB( 22 ),
        TRX_CMD_LOCK( 23 ),
        TRX_CMD_SET_TELEMETRY_MODE( 34 ),
        TRX_CMD_GET_TELEMETRY_MODE( 35 ),

        TRX_CMD_TELEMETRY_V2( 37 ),
        TRX_CMD_SEND_EXP_CMD( 38 ),
        TRX_CMD_TELEMETRY_EXP( 39 ),
        TRX_CMD_GET_TELEMETRY_DATA( 40 ),                // Get Multiple Telemetry Data
        TRX_CMD_GET_STATUS_BAR_DATA( 41 ),

        TRX_CMD_SET_SYSTEM_MODE( 48 ),
        TRX_CMD_GET_SYSTEM_MODE( 49 ),      //  get system mode

        TRX_CMD_READ_RECEIVE_ROUTE( 50 ),
        TRX_CMD_READ_DEVICE_TABLE( 52 ),
        TRX_CMD_READ_RX_DEVICE_TABLE( 53 ),    // Get contents of device tables from RX
        TRX_CMD_PROVISION_DEVICE( 54 ),
        TRX_CMD_READ_PROVISION_DEVICE( 55 ),
        TRX_CMD_PROVISION_TELEMETRY( 56 ),
        TRX_CMD_READ_ESC_CONFIG_DATA( 57 ),
        TRX_CMD_WRITE_ESC_CONFIG_REG( 58 ),
        TRX_CMD_GET_MFK( 64 ),
        TRX_CMD_SET_MFK( 65 ),
        TRX_CMD_GET_DRVEFF( 66 ),
        TRX_CMD_SET_DRVEFF( 67 ),
        TRX_CMD_GET_CH_SETTINGS( 68 ),
        TRX_CMD_SET_CH_SETTINGS( 69 ),

        TRX_CMD_GET_TX_GUID( 96 ),
        TRX_CMD_GET_RX_GUID( 97 ),
        TRX_CMD_GET_MODEL_TYPE( 98 ),
        TRX_CMD_SET_MODEL_TYPE( 99 ),

        TRX_CMD_TEST_CMD( 105 ),

        TRX_CMD_DTS_START_RACE_CMD( 112 ),   // Start a race
        TRX_CMD_DTS_ABORT_RACE_CMD( 113 ),
        TRX_CMD_DTS_GET_RACE_RESULTS( 114 ),
        TRX_CMD_DTS_GET_DIAG_INFO( 115 ),

        TRX_CMD_SWITCH_LINK_CMD( 116 ),
        TRX_CMD_GET_LINKED_VERSIONS( 117 ),

        TRX_CMD_LINKY_BINDY( 118 ),
        TRX_CMD_HOST_OR_JOIN( 119 ),
        TRX_CMD_BROADCAST_RESULTS_AGAIN( 120 ),


        TRX_CMD_GET_ADC_ATTRIB( 128 ),
        TRX_CMD_GET_ADC_VAL( 129 ),

        TRX_CMD_RUMBLE( 130 ),

        // Firmware Upload Pending Messages
        TRX_CMD_FUP_BEGIN_DNLD( 164 ),
        TRX_CMD_FUP_DNLD_BLOCK( 165 ),

        TRX_CMD_NETWORK_MSG( 176 ),

        // Group Control Message.
        TRX_CMD_GROUP_MASK( 240 ),

        // Unsolicited Message GROUP.
        TRX_CMD_UNSOLICITED_GROUP( 192 ),

        TRX_CMD_NEW_MODEL_LINKED( 193 ), // TX message to let the app know that a new model has been linked
        TRX_CMD_COMPLETION( 194 ),
        TRX_RACE_CMD_COMPLETION( 195 ),

        TRX_CMD_TEST_LOOPBACK( 208 ),

        /**
         * 250 is 0xFA, the byte that responseMessageForData treats as the not-supported marker in
         * a five-byte reply and the default commandCode of a new message.
         */
        TRX_CMD_ERR_NOT_SUPPORTED( 250 ),
        ;

        private final int val;

        CommandCode( int n )
        {
            val = n;
        }

        /**
         * Compares getCode(), a signed byte widened to int, with val, so pass the raw byte: 0xC2
         * read as a byte is -62 and matches TRX_CMD_COMPLETION, but the int 194 matches nothing
         * and returns null.
         */
        public static CommandCode fromCode( int val )
        {
            for ( CommandCode e : values() )
            {
                if ( e.getCode() == val ) return e;
            }
            return null;
        }

        /**
         * The cast keeps the low eight bits; codes of 128 and up come out negative, e.g. 194
         * becomes -62, which is still 0xC2 on the wire.
         */
        public byte getCode() { return (byte) val; }
    }

    /**
     * Only the forward getCode exists; no method here turns a byte back into one of these
     * constants.
     */
    public enum BLECommandCode
    {
        BLE_CMD_LINK( 16 ),
        BLE_CMD_LINK_STATE( 17 ),
        BLE_CMD_LINK_ACK( 19 ),
        ;

        private final int val;

        BLECommandCode( int n )
        {
            val = n;
        }

        public byte getCode() { return (byte) val; }
    }

    /**
     * BLE_LINK_RSP_OTHER_ERROR is 255, which getCode returns as (byte) -1.
     */
    public enum BLELinkResponseCode
    {
        BLE_LINK_RSP_VALID( 0 ),
        BLE_LINK_RSP_ADDR_NOT_VALID_WHILE_BINDING( 1 ),
        BLE_LINK_RSP_ADDR_NOT_BOUND_WHILE_LINKING( 2 ),
        BLE_LINK_RSP_LINK_TIMEOUT_NO_ACTIVITY( 3 ),
        BLE_LINK_RSP_LINK_TERMINATED_NO_ERR( 4 ),
        BLE_LINK_RSP_OTHER_ERROR( 255 ),
        ;

        private final int val;

        BLELinkResponseCode( int n )
        {
            val = n;
        }

        public byte getCode() { return (byte) val; }
    }

    /**
     * Callback that receives a parsed message; nothing in this class calls it.
     */
    public interface GarmevelMessageHandler
    {
        void handleMessage( GarmevelMessage message );
    }

    // region fields

    //
// Header fields
//
    public byte sop = TRX_SOP_BYTE;
    /**
     * Starts as the not-supported code 250, (byte) 0xFA, until a subclass or caller sets the real
     * command.
     */
    public byte commandCode = CommandCode.TRX_CMD_ERR_NOT_SUPPORTED.getCode();
    /**
     * Shared by getMessageData, dataRepresentation and getLength: it holds 4 until getMessageData
     * runs, then 4 plus the payload size.
     */
    protected short length = TRX_HEADER_LENGTH;

    // the packet this message is based on
    public byte[] packet = null;

    // endregion fields

    // ********************************************************************************************
    //
    // region Methods
    public byte[] getMessageData()
    {
        // Bytes are appended in wire order: start byte, command, two length bytes, then the
        // payload.
        ByteBufferArray messageBuffer = new ByteBufferArray( 255 );

        messageBuffer.append( this.sop );                       //  Start Of Packet
        messageBuffer.append( this.commandCode );               //  Command

        // Reset the length as the function call to dataRepresentation() tampers with the length attribute
        this.length = 4;            //  message Header Len
        // Called on every getMessageData, so a subclass that builds its payload from its own
        // fields sends their current values each time.
        byte[] messageAsData = this.dataRepresentation();
        // Resetting again after the call discards whatever dataRepresentation left in length, so
        // the value written is exactly 4 plus the payload size; a 3-byte payload gives 7, sent as
        // 0x07 then 0x00.
        this.length = 4;
        // A null payload leaves length at 4, and the packet is header only.
        if( messageAsData != null )
            this.length += messageAsData.length;

        //  Append the block length in Little Endian
        messageBuffer.append( this.length & 0xFF );    //  Low

        // Masking with 0xFF00 before the shift keeps bits 8 to 15, so length 300 (0x012C) goes out
        // as 0x2C then 0x01.
        messageBuffer.append( ( this.length & 0xFF00 ) >> 8 );     //  High
        // Both null and an empty array skip the payload append.
        if( messageAsData != null && messageAsData.length > 0 )
            messageBuffer.append( messageAsData );

        return messageBuffer.toByteArray();
    }

    /**
     * Receives the whole packet, header included, from responseMessageForData after packet has
     * been set; this base version leaves the message unchanged.
     */
    public void setValuesForData( byte[] md )
    {
        // override in subclass
    }

    /**
     * Masking each byte with 0xff stops sign extension: hi 0x01 and lo 0xFF give 0x01FF, 511,
     * while an unmasked lo would widen to -1 and turn the whole OR into -1.
     */
    public int make16( byte hi, byte lo )
    {
        return ( ( (int) hi & 0x00ff ) << 8 ) | ( (int) lo & 0x00ff );
    }

    /**
     * Moves the low byte up and the high byte down, so 0x1234 becomes 0x3412; the shifted-up half
     * has a zero low byte, so adding the shifted-down half equals ORing it in.
     */
    public static short swap( final short x )
    {
        final short swapped = (short) ( ( 0xFF & x ) << 8 );
        return (short) ( swapped + ( ( 0xFF00 & x ) >> 8 ) );
    }

    /**
     * Returning null here means no payload to getMessageData; a subclass may also change length in
     * this method, since getMessageData resets it afterwards.
     */
    public byte[] dataRepresentation()
    {
        // override in subclass
        return null;
    }

    /**
     * Returns the value left by the last getMessageData call, or the header length 4 before the
     * first call unless a subclass has set it.
     */
    public short getLength()
    {
        return this.length;
    }
    // endregion Methods

    // ********************************************************************************************
    //
    // region Static Methods
    public static GarmevelMessage responseMessageForData( byte[] data )
    {
        // Null is returned when data is null, shorter than 4 bytes, starts with any byte but 0xAA,
        // or is shorter than its declared length.
        GarmevelMessage msg = null;

        // is there enough there to read the message length?
        if( data != null && data.length >= GarmevelMessage.TRX_HEADER_LENGTH )
        {
            boolean ok;
            // is there a SOP byte
            byte b = data[TRX_SOP_INDEX];
            if( b != TRX_SOP_BYTE  )
            {
                return null;
            }

            // are there enough bytes in the packet to read this message?
            b = data[TRX_CMD_INDEX];
            // Byte 2 is the high half and byte 3 the low half, each masked so the result is 0 to
            // 65535; bytes 0x01 0x02 give 258.
            int len = ( (int) data[TRX_LENGTH_HIGH_INDEX] << 8 ) & 0xff00;
            len = len | ( (int) data[TRX_LENGTH_LOW_INDEX] & 0xff );
            // Only a short buffer is rejected; a longer one is accepted, and its extra bytes stay
            // in data and reach packet and setValuesForData.
            if( data.length < len )
            {
                return null;
            }

            // this is a special case, where the board gives back a "0xAA 0xFE 0x00 0x05" message
            // since the board was received a message is was not able to handle, and instead of sending
            // back an "NOT SUPPORTED" or other error, they just send this. need to update the data.
            // to be "0xAA cc 0x00 0x05 0xFA", where cc is the command code
            if( b == (byte) 0xFE && len == 5 )
            {
                // The rewrite works on a copy of the same length, so the caller's array keeps its
                // original bytes.
                data = Arrays.copyOf( data, data.length );
                // Trace: 0xAA 0xFE 0x00 0x05 0x10 becomes 0xAA 0x10 0x00 0x05 0xFA, so the lookup
                // below picks the handler for 0x10, TRX_CMD_PARM_READ, and the 0xFA check that
                // follows marks it as not supported.
                b = data[4];
                data[1] = b;
                data[4] = (byte) 0xFA;
            }

            // A command byte with no handler, including 0xFE when the length is not 5, yields null
            // here, and null is returned.
            msg = GarmevelMessage.responseMessageForCommandCode( b );
            ok = ( msg != null );

            // a length of 5 ending with 0xFA means the board did not support the message,
            // so the message values are not filled in from the data
            if( data.length == 5 && data[4] == (byte) 0xFA )
            {
                // Reached only when the buffer is exactly five bytes and ends in 0xFA, whether or
                // not it was rewritten above; %02x prints a negative byte as its unsigned value,
                // e.g. c2.
                MainViewModel.instance.log( Log.WARN, "GarmevelMessage", String.format("The TX doesn't support the message for cmd: 0x%02x", data[1]));
                // With ok false the message object is still returned, but packet stays null and
                // setValuesForData is not called, so its fields keep their defaults.
                ok = false;
            }

            if( ok )
            {
                // packet holds its own copy, so later writes to data or to the caller's buffer do
                // not change it.
                msg.packet = data.clone();
                // The subclass parses the same bytes, header included, after packet is set.
                msg.setValuesForData( data );
            }
        }
        return msg;
    }

    public static GarmevelMessage responseMessageForCommandCode( byte bcc )
    {
        // Each call builds a fresh instance; null is returned both for a byte missing from
        // CommandCode and for a listed code with no branch below.
        GarmevelMessage garmevelMessage = null;
        // bcc widens to a sign-extended int, which is what fromCode compares against, so codes of
        // 128 and up are found.
        final CommandCode commandCode = CommandCode.fromCode( bcc );

        if( commandCode == null )
        {
            // Both null paths log at ERROR with a literal tag, because TAG is an instance field
            // and this method is static.
            MainViewModel.instance.log( Log.ERROR, "GarmevelMessage", String.format( "Invalid command code value: 0x%02X", bcc ));
        }
        else if( commandCode == CommandCode.TRX_CMD_TEST_LOOPBACK )
        {
            garmevelMessage = new MessageTestLoopbackResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_GET_MODE )
        {
            garmevelMessage = new MessageGetModeResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_GET_DEV_INFO )
        {
            garmevelMessage = new MessageGetDeviceInfoResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_GET_TX_GUID )
        {
            garmevelMessage = new MessageGetTxGuidResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_GET_RX_GUID )
        {
            garmevelMessage = new MessageGetRxGuidResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_GET_MODEL_TYPE )
        {
            garmevelMessage = new MessageGetModelTypeResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_NEW_GET_DEV_STATUS )
        {
            garmevelMessage = new MessageGetNewDeviceStatusResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_SET_DRVEFF )
        {
            garmevelMessage = new MessageDriveEffectSetValueResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_SET_CH_SETTINGS )
        {
            garmevelMessage = new MessageChannelSetupSetValueResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_GET_ADC_VAL )
        {
            garmevelMessage = new MessageMFKnobGetValueResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_GET_MFK )
        {
            garmevelMessage = new MessageMFKnobGetAssignmentResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_SET_MFK )
        {
            garmevelMessage = new MessageMFKnobSetAssignmentResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_GET_DRVEFF )
        {
            garmevelMessage = new MessageDriveEffectGetValueResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_GET_CH_SETTINGS )
        {
            garmevelMessage = new MessageChannelSetupGetValueResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_CHANNEL_SETUP_MODE )
        {
            garmevelMessage = new MessageChannelSetupModeResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_GET_TELEMETRY_DATA )
        {
            garmevelMessage = new MessageGetTelemetryResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_COMPLETION )
        {
            garmevelMessage = new MessageCompletionResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_SET_SYSTEM_MODE )
        {
            garmevelMessage = new MessageSetSystemModeResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_READ_RECEIVE_ROUTE )
        {
            garmevelMessage = new MessageProvisioningReadRouteTableResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_READ_DEVICE_TABLE )
        {
            garmevelMessage = new MessageProvisioningReadDeviceTableResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_NEW_MODEL_LINKED )
        {
            garmevelMessage = new MessageNewModelLinked();
        }
        else if( commandCode == CommandCode.TRX_CMD_SWITCH_LINK_CMD )
        {
            garmevelMessage = new MessageSwitchLinkResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_GET_SYSTEM_MODE )
        {
            garmevelMessage = new MessageGetSystemModeResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_LOCK )
        {
            garmevelMessage = new MessageESCLockResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_READ_RX_DEVICE_TABLE )
        {
            garmevelMessage = new MessageProvisioningReadRXDeviceTableResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_DTS_GET_DIAG_INFO )
        {
            garmevelMessage = new MessageDTSGetDiagInfoResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_DTS_START_RACE_CMD )
        {
            garmevelMessage = new MessageDTSStartRaceResponse();
        }
        else if( commandCode == CommandCode.TRX_RACE_CMD_COMPLETION )
        {
            garmevelMessage = new MessageDTSStartRaceCompletion();
        }
        else if( commandCode == CommandCode.TRX_CMD_PROVISION_DEVICE )
        {
            garmevelMessage = new MessageDTSProvisionResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_SET_MODE )
        {
            garmevelMessage = new MessageSetModeResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_LINKY_BINDY )
        {
            garmevelMessage = new MessageBindLinkResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_DTS_GET_RACE_RESULTS )
        {
            garmevelMessage = new MessageDTSGetRaceResultsResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_DTS_ABORT_RACE_CMD )
        {
            garmevelMessage = new MessageDTSAbortRaceResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_SET_TELEMETRY_MODE )
        {
            garmevelMessage = new MessageEnableTelemetry();
        }
        else if( commandCode == CommandCode.TRX_CMD_SET_MODEL_TYPE )
        {
            garmevelMessage = new MessageSetModelTypeResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_DELETE_MODEL_DB )
        {
            garmevelMessage = new MessageDeleteModelDatabaseResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_PARM_RESET_MODEL )
        {
            garmevelMessage = new MessageResetModelResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_PARM_DELETE_MODEL )
        {
            garmevelMessage = new MessageDeleteModelResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_PARM_WRITE )
        {
            garmevelMessage = new MessageSetModelMemoryResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_PARM_READ )
        {
            garmevelMessage = new MessageGetModelMemoryResponse();
        }
        else if( commandCode == CommandCode.TRX_CMD_NETWORK_MSG )
        {
            garmevelMessage = new MessageNetwork();
        }
        else
        {
            // Reached for codes that CommandCode lists but no branch above handles, such as
            // TRX_CMD_RESET_DEV; %02X prints the signed byte from getCode as two unsigned hex
            // digits.
            MainViewModel.instance.log( Log.ERROR, "GarmevelMessage", String.format("Unhandled command: 0x%02X", commandCode.getCode()));
        }

        return garmevelMessage;
    }

    /**
     * Every predicate below compares with ==, so a null board type gives false rather than an
     * exception; isTX accepts BRD_TX and the three BLE TX types, the same set as isLegacyTX or
     * isBLETX.
     */
    public static boolean isTX( BoardType brdType )
    {
        return brdType == BoardType.BRD_TX || brdType == BoardType.BRD_BLE_TX ||
                brdType == BoardType.BRD_BLE_TX_SW21074 || brdType == BoardType.BRD_BLE_TX_SW21085;
    }

    public static boolean isLegacyTX( BoardType brdType )
    {
        return brdType == BoardType.BRD_TX;
    }

    public static boolean isBLETX( BoardType brdType )
    {
        return brdType == BoardType.BRD_BLE_TX || brdType == BoardType.BRD_BLE_TX_SW21074 || brdType == BoardType.BRD_BLE_TX_SW21085;
    }

    /**
     * isNetworkTX and isTQi3TX accept the same two types, BRD_BLE_TX_SW21074 and
     * BRD_BLE_TX_SW21085.
     */
    public static boolean isNetworkTX( BoardType brdType )
    {
        return brdType == BoardType.BRD_BLE_TX_SW21074 || brdType == BoardType.BRD_BLE_TX_SW21085;
    }

    public static boolean isTQi3TX( BoardType brdType )
    {
        return brdType == BoardType.BRD_BLE_TX_SW21074 || brdType == BoardType.BRD_BLE_TX_SW21085;
    }

    public static boolean isLegacyRX( BoardType brdType )
    {
        return brdType == BoardType.BRD_RX;
    }

    public static boolean isTQi3RX( BoardType brdType )
    {
        return brdType == BoardType.BRD_TSM_RX_SW21073 || brdType == BoardType.BRD_TSM_RX_SW21086;
    }

    /**
     * Three types listed directly plus the two from isTQi3RX; BRD_PENDING_TSM_RX is among them, so
     * a board still awaiting assignment already passes isTSMRX and isRX.
     */
    public static boolean isTSMRX( BoardType brdType )
    {
        // the RX32 counts as a TSM RX
        return brdType == BoardType.BRD_RX32 || brdType == BoardType.BRD_TSM_RX_SW22008 ||  brdType == BoardType.BRD_PENDING_TSM_RX || isTQi3RX( brdType );
    }

    /**
     * Same set as isTQi3RX.
     */
    public static boolean isNetworkRX( BoardType brdType )
    {
        return isTQi3RX( brdType );
    }

    /**
     * BRD_RX together with the isTSMRX set; the CC2640 radio boards are not included here and are
     * matched by isRadio.
     */
    public static boolean isRX( BoardType brdType )
    {
        return isLegacyRX( brdType ) || isTSMRX( brdType );
    }

    public static boolean isRadio( BoardType brdType )
    {
        return brdType == BoardType.BRD_TX_CC2640_RADIO || brdType == BoardType.BRD_RX_CC2640_RADIO;
    }

    /**
     * True when either side is a TQi3 board; each argument is checked only against its own family,
     * so a receiver type passed as brdTXType gives false for that side.
     */
    public static boolean isTQi3Any( BoardType brdTXType, BoardType brdRXType )
    {
        return isTQi3TX(brdTXType) || isTQi3RX(brdRXType);
    }

    public static boolean isEXP( BoardType brdType )
    {
        return brdType == BoardType.BRD_EXP || brdType == BoardType.BRD_GPS_EXP_2;
    }

    /**
     * The twelve types are exactly those of isLegacyESC and isNetworkESC combined;
     * BRD_CASTLE_SMART_ESC and the two _NZ types are outside this set, and isCastleESC matches the
     * former.
     */
    public static boolean isESC( BoardType brdType )
    {
        return brdType == BoardType.BRD_GARMEVEL_6S_ESC || brdType == BoardType.BRD_GARMEVEL_8S_ESC ||
                brdType == BoardType.BRD_GARMEVEL_4S_HO_ESC || brdType == BoardType.BRD_GARMEVEL_4S_ESC ||
                brdType == BoardType.BRD_GARMEVEL_8S_ESC_G3 || brdType == BoardType.BRD_GARMEVEL_6S_ESC_G3 ||
                brdType == BoardType.BRD_GARMEVEL_4SHO_ESC_G3 || brdType == BoardType.BRD_GARMEVEL_6S_ESC_G3A ||
                brdType == BoardType.BRD_GARMEVEL_4S_ESC_G3 || brdType == BoardType.BRD_GARMEVEL_2S_ESC_G3 ||
                brdType == BoardType.BRD_GARMEVEL_4SM_ESC_G4 || brdType == BoardType.BRD_GARMEVEL_4S_ESC_G4;
    }

    public static boolean isCastleESC( BoardType brdType )
    {
        return brdType == BoardType.BRD_CASTLE_SMART_ESC;
    }

    public static boolean isLegacyESC( BoardType brdType )
    {
        return brdType == BoardType.BRD_GARMEVEL_8S_ESC || brdType == BoardType.BRD_GARMEVEL_6S_ESC ||
                brdType == BoardType.BRD_GARMEVEL_4S_HO_ESC || brdType == BoardType.BRD_GARMEVEL_4S_ESC;
    }

    /**
     * The eight G3 and G4 types, which are also all in isESC and none in isLegacyESC.
     */
    public static boolean isNetworkESC( BoardType brdType )
    {
        return brdType == BoardType.BRD_GARMEVEL_8S_ESC_G3 || brdType == BoardType.BRD_GARMEVEL_6S_ESC_G3 ||
                brdType == BoardType.BRD_GARMEVEL_4SHO_ESC_G3 || brdType == BoardType.BRD_GARMEVEL_6S_ESC_G3A ||
                brdType == BoardType.BRD_GARMEVEL_4S_ESC_G3 || brdType == BoardType.BRD_GARMEVEL_2S_ESC_G3 ||
                brdType == BoardType.BRD_GARMEVEL_4SM_ESC_G4 || brdType == BoardType.BRD_GARMEVEL_4S_ESC_G4;
    }

    public static boolean isDTS( BoardType brdType )
    {
        return brdType == BoardType.BRD_STAGE || brdType == BoardType.BRD_FINISH;
    }

    public static boolean isSPS( BoardType brdType )
    {
        return brdType == BoardType.BRD_SPS || brdType == BoardType.BRD_SPS_V2;
    }

    // endregion Static Methods
    // ********************************************************************************************

    public void notSupported()
    {
        // override in subclass
    }
}
