/*
 * Holds one channel's setup values (reverse flag, trim, sub-trim, and low, mid and high endpoint
 * PWM) and converts each between the user scale and BART PWM units. User values map linearly
 * around a per-setting base. BART values are clamped to per-setting limits on writes and on
 * bartValueForSettingId reads, so setUserValue runs convert, clamp, clamp again, then store. The
 * class also handles set-value responses from the link, counting down pending requests and
 * unregistering itself when they run out.
 */
package com.garmevel.traxxaslink.traxxasdb;

import android.util.Log;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.bart.message.MessageChannelSetupSetValueResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.generated._TLChannelSetup;

import java.util.Locale;

import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_HIGH_ENDPT_PWM;
import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_LOW_ENDPT_PWM;
import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_MIDPT_PWM;
import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_REVERSED;
import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_SUBTRIM_PWM;
import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_TRIM_PWM;

public class TLChannelSetup extends _TLChannelSetup implements GarmevelMessage.GarmevelMessageHandler
{
    /**
     * Trim: user ±10 maps to PWM ±60 around 0, a factor of 6, clamped to -60..60.
     */
    public static final int Trim_Min = -60;
    public static final int Trim_Max = 60;
    public static final int Trim_Range = 60;
    public static final int Trim_Base = 0;
    public static final int Trim_UserABSRange = 10;

    /**
     * Sub-trim: user ±50 maps one to one onto PWM ±50 around 0.
     */
    public static final int SubTrim_Min = -50;
    public static final int SubTrim_Max = 50;
    public static final int SubTrim_Range = 50;
    public static final int SubTrim_Base = 0;
    public static final int SubTrim_UserABSRange = 50;

    /**
     * Low endpoint: user 0..120 maps onto PWM 750 down to 450, a factor of -2.5; validateBARTValue
     * clamps the result to 450..750.
     */
    public static final int LoEndPt_Min = 450;
    public static final int LoEndPt_Max = 750;
    public static final int LoEndPt_Range = LoEndPt_Min - LoEndPt_Max; // Intended Negative, because BART PWM Values start at Max, and go Down to Min, instead of starting at Min, and going Up to Max.
    public static final int LoEndPt_Base = 750;
    public static final int LoEndPt_UserABSRange = 120;

    /**
     * High endpoint: user 0..120 maps onto PWM 750 up to 1050, a factor of 2.5, clamped to
     * 750..1050.
     */
    public static final int HiEndPt_Min = 750;
    public static final int HiEndPt_Max = 1050;
    public static final int HiEndPt_Range = HiEndPt_Max - HiEndPt_Min;
    public static final int HiEndPt_Base = 750;
    public static final int HiEndPt_UserABSRange = 120;

    /**
     * Mid-point min and max are both 750, so validateBARTValue turns any mid-point input into 750.
     */
    public static final int MidEndPt_Min = 750;
    public static final int MidEndPt_Max = 750;
    public static final int MidEndPt_Base = 750;
    public static final int MidEndPt_UserABSRange = 120; // This may need to change.

    public TLChannelSetup(String id, ManagedObjectContext moc) {
        super(id, moc);
    }

    public static TLChannelSetup[] channelSetupCache;

    /**
     * Clamps a BART value to the setting's limits; reverse becomes 1 for any nonzero value and 0
     * otherwise, and an unknown setting id yields 0. Examples: trim 75 gives 60, and low endpoint
     * 400 gives 450.
     */
    public static float validateBARTValue(float value, GarmevelMessage.ChannelSettingId channelSettingId) {
        float rValue = 0;
        if (channelSettingId == TRX_CH_SETTING_REVERSED) {
            rValue = 0 != value ? 1 : 0;
        } else if (channelSettingId == TRX_CH_SETTING_TRIM_PWM) {
            if (value > Trim_Max) rValue = Trim_Max;
            else rValue = Math.max(value, Trim_Min);
        } else if (channelSettingId == TRX_CH_SETTING_SUBTRIM_PWM) {
            if (value > SubTrim_Max) rValue = SubTrim_Max;
            else rValue = Math.max(value, SubTrim_Min);
        } else if (channelSettingId == TRX_CH_SETTING_LOW_ENDPT_PWM) {
            // LoEndPt_Base equals LoEndPt_Max (750), so this is the upper clamp.
            if (value > LoEndPt_Base) rValue = LoEndPt_Base; // Max
            else rValue = Math.max(value, LoEndPt_Min);
        } else if (channelSettingId == TRX_CH_SETTING_HIGH_ENDPT_PWM) {
            if (value > HiEndPt_Max) rValue = HiEndPt_Max;
            else rValue = Math.max(value, HiEndPt_Min);
        } else if (channelSettingId == TRX_CH_SETTING_MIDPT_PWM) {
            if (value > MidEndPt_Base) rValue = MidEndPt_Base; // Max
            else rValue = Math.max(value, MidEndPt_Min);
        }
        return rValue;
    }

    /**
     * Maps a user value to BART units through u2b; reverse passes through unchanged, mid-point
     * always gives 750, and an unknown id gives -1.
     */
    public static float convertUserValue(float value, GarmevelMessage.ChannelSettingId channelSettingId) {
        float rValue = -1;
        if (channelSettingId == TRX_CH_SETTING_REVERSED) {
            rValue = value;
        } else if (channelSettingId == TRX_CH_SETTING_TRIM_PWM) {
            rValue = u2b(value, Trim_Base, Trim_Range, Trim_UserABSRange);
        } else if (channelSettingId == TRX_CH_SETTING_SUBTRIM_PWM) {
            rValue = u2b(value, SubTrim_Base, SubTrim_Range, SubTrim_UserABSRange);
        } else if (channelSettingId == TRX_CH_SETTING_LOW_ENDPT_PWM) {
            rValue = u2b(value, LoEndPt_Base, LoEndPt_Range, LoEndPt_UserABSRange);
        } else if (channelSettingId == TRX_CH_SETTING_HIGH_ENDPT_PWM) {
            rValue = u2b(value, HiEndPt_Base, HiEndPt_Range, HiEndPt_UserABSRange);
        } else if (channelSettingId == TRX_CH_SETTING_MIDPT_PWM) {
            rValue = MidEndPt_Base;
        }
        return rValue;
    }

    /**
     * Inverse of convertUserValue through b2u; for the mid-point it returns MidEndPt_UserABSRange
     * (120) whatever the input, and 0 for an unknown id.
     */
    public static float convertBARTValue(float value, GarmevelMessage.ChannelSettingId channelSettingId) {
        float rValue = 0;
        if (channelSettingId == TRX_CH_SETTING_REVERSED) {
            rValue = value;
        } else if (channelSettingId == TRX_CH_SETTING_TRIM_PWM) {
            rValue = b2u(value, Trim_Base, Trim_Range, Trim_UserABSRange);
        } else if (channelSettingId == TRX_CH_SETTING_SUBTRIM_PWM) {
            rValue = b2u(value, SubTrim_Base, SubTrim_Range, SubTrim_UserABSRange);
        } else if (channelSettingId == TRX_CH_SETTING_LOW_ENDPT_PWM) {
            rValue = b2u(value, LoEndPt_Base, LoEndPt_Range, LoEndPt_UserABSRange);
        } else if (channelSettingId == TRX_CH_SETTING_HIGH_ENDPT_PWM) {
            rValue = b2u(value, HiEndPt_Base, HiEndPt_Range, HiEndPt_UserABSRange);
        } else if (channelSettingId == TRX_CH_SETTING_MIDPT_PWM) {
            rValue = MidEndPt_UserABSRange;
        }
        return rValue;
    }

    public static float convertAndValidateUserValue(float value, GarmevelMessage.ChannelSettingId channelSettingId) {
        // Example: low endpoint user 120 converts to 449.95, which the clamp raises to 450.
        return validateBARTValue(convertUserValue(value, channelSettingId), channelSettingId);
    }


    /**
     * Converts a user value to a BART PWM value.
     *
     * @param absRange (Halfrange)
     */
    public static float u2b(float val, float base, float range, float absRange) {
        // A zero range returns the base untouched.
        if (0 == range) {
            return base;
        }
        // Scales by range/absRange, e.g. trim 5 * (60/10) = 30.
        val = val * (range / absRange);

        float offset;
        // The 0.05 offset pushes the result further from base in the direction of its sign, so
        // trim 5 gives 30.05 and trim -5 gives -30.05; a zero user value gets +0.05.
        if (0 > val) {
            offset = -.05f;
        } else {
            offset = .05f;
        }

        val = base + val + offset;
        return val;
    }

    /**
     * Converts a BART PWM value to a user value.
     *
     * @param absRange (Halfrange)
     */
    public static float b2u(float val, float base, float range, float absRange) {
        // With a zero range the half-range itself is returned instead of a scaled value.
        if (0 == range) {
            return absRange;
        }
        // Subtracts base, then divides by the scale factor, e.g. high endpoint 850: (850-750)/2.5
        // = 40. The 0.05 added by u2b is not removed, so user 40 round-trips as 850.05 and reads
        // back as 40.02.
        val = val - base;
        val = val / (range / absRange);
        return val;
    }

    /**
     * Reads the stored value for a setting and converts it to the user scale without clamping it
     * first, unlike bartValueForSettingId; the mid-point always reads as 120.
     */
    public float userValueForSettingId(GarmevelMessage.ChannelSettingId channelSettingId) {
        float rValue = 0;
        if (channelSettingId == TRX_CH_SETTING_REVERSED) {
            rValue = get_settingReversed() ? 1 : 0;
        } else if (channelSettingId == TRX_CH_SETTING_TRIM_PWM) {
            rValue = b2u(get_settingTrimPWM(), Trim_Base, Trim_Range, Trim_UserABSRange);
        } else if (channelSettingId == TRX_CH_SETTING_SUBTRIM_PWM) {
            rValue = b2u(get_settingSubTrimPWM(), SubTrim_Base, SubTrim_Range, SubTrim_UserABSRange);
        } else if (channelSettingId == TRX_CH_SETTING_LOW_ENDPT_PWM) {
            rValue = b2u(get_settingLowEndPtPWM(), LoEndPt_Base, LoEndPt_Range, LoEndPt_UserABSRange);
        } else if (channelSettingId == TRX_CH_SETTING_HIGH_ENDPT_PWM) {
            rValue = b2u(get_settingHighEndPtPWM(), HiEndPt_Base, HiEndPt_Range, HiEndPt_UserABSRange);
        } else if (channelSettingId == TRX_CH_SETTING_MIDPT_PWM) {
            rValue = MidEndPt_UserABSRange;
        }
        return rValue;
    }

    public void setUserValue(float value, GarmevelMessage.ChannelSettingId channelSettingId) {
        // setBARTValue clamps again, which leaves an already-clamped value unchanged.
        value = convertAndValidateUserValue(value, channelSettingId);
        setBARTValue(value, channelSettingId);
    }

    /**
     * Clamps on read, so an out-of-range stored value is reported within limits but stays as
     * stored.
     */
    public float bartValueForSettingId(GarmevelMessage.ChannelSettingId channelSettingId) {
        float rValue = 0;
        if (channelSettingId == TRX_CH_SETTING_REVERSED) {
            rValue = get_settingReversed() ? 1 : 0;
        } else if (channelSettingId == TRX_CH_SETTING_TRIM_PWM) {
            rValue = get_settingTrimPWM();
        } else if (channelSettingId == TRX_CH_SETTING_SUBTRIM_PWM) {
            rValue = get_settingSubTrimPWM();
        } else if (channelSettingId == TRX_CH_SETTING_LOW_ENDPT_PWM) {
            rValue = get_settingLowEndPtPWM();
        } else if (channelSettingId == TRX_CH_SETTING_HIGH_ENDPT_PWM) {
            rValue = get_settingHighEndPtPWM();
        } else if (channelSettingId == TRX_CH_SETTING_MIDPT_PWM) {
            rValue = get_settingMidPtPWM();
        }
        return validateBARTValue(rValue, channelSettingId);
    }

    public void setBARTValue(float value, GarmevelMessage.ChannelSettingId channelSettingId) {
        // After clamping, reverse is exactly 0 or 1, so any nonzero input stores true; an unknown
        // id clamps to 0 and stores nothing.
        value = validateBARTValue(value, channelSettingId);
        if (channelSettingId == TRX_CH_SETTING_REVERSED) {
            set_settingReversed(value == 1);
        } else if (channelSettingId == TRX_CH_SETTING_TRIM_PWM) {
            set_settingTrimPWM(value);
        } else if (channelSettingId == TRX_CH_SETTING_SUBTRIM_PWM) {
            set_settingSubTrimPWM(value);
        } else if (channelSettingId == TRX_CH_SETTING_LOW_ENDPT_PWM) {
            set_settingLowEndPtPWM(value);
        } else if (channelSettingId == TRX_CH_SETTING_HIGH_ENDPT_PWM) {
            set_settingHighEndPtPWM(value);
        } else if (channelSettingId == TRX_CH_SETTING_MIDPT_PWM) {
            set_settingMidPtPWM(value);
        }
    }

    /**
     * Pending set-value responses; handleMessage decrements it once per response and resets it to
     * 0 when it unregisters.
     */
    private int _requestCount = 0;

    @Override
    public void handleMessage(GarmevelMessage message) {
        // The link comes from the shared MainViewModel instance; only
        // MessageChannelSetupSetValueResponse messages are acted on.
        Link link = MainViewModel.i.link;
        if (message instanceof MessageChannelSetupSetValueResponse) {
            MessageChannelSetupSetValueResponse zMessage = (MessageChannelSetupSetValueResponse) message;

            // The handler unregisters itself once the counter is 1 or less.
            if (1 >= _requestCount) {
                link.removeHandler(this, MessageChannelSetupSetValueResponse.class);
                // A count of 0 also unregisters, so the first response that arrives with no
                // counted requests removes the handler.
                _requestCount = 0;
            } else {
                _requestCount--;
            }

            if (zMessage.status < 0) // SUCCESS if >= 0
            {
                MainViewModel.i.log(Log.WARN, TAG,
                        String.format(Locale.US, "Setting a value for channel setup failed with error status = %d", zMessage.status));
            }

            // The info line is logged for every response, failed or not, with the channel id given
            // as its enum ordinal.
            MainViewModel.i.log(Log.INFO, TAG,
                    String.format(Locale.US, "received set value response: id(%d) value(%d) status(%d)", zMessage.channelId.ordinal(), zMessage.settingValue, zMessage.status));
        }
    }
}
