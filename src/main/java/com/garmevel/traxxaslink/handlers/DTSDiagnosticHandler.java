/*
 * Decodes a raw DTS diagnostics payload into typed fields for beam states, status flags, supply
 * voltages and laser temperatures. The constructor does all the work. It splits the bytes into
 * big-endian key/value pairs and maps each valid key to a DtsStatusValuePairs constant. It then
 * reads each known key from that map and converts its value. A field whose key is absent or whose
 * value is out of range keeps its Java default (null, false or 0.0f), and temperatures come out in
 * degrees Fahrenheit.
 */
package com.garmevel.traxxaslink.handlers;

import android.util.Log;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage.BEAM_STATUS;

import java.util.HashMap;
import java.util.Locale;

import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.DtsStatusValuePairs.*;

public class DTSDiagnosticHandler {

    private static final float Vcc = 3.3f;                                  // The microcontroller is fed with 3.3 Volts onboard
    private static final float beta = 3380f;                                // Beta coefficients of the NTC thermistor
    private static final float referenceTemperatureKelvin = 298.15f;         // 298.15K = 25C, the reference temperature corresponding to the nominalThermistorResistance

    private static final float seriesResistance = 10000.0f;                  // The 10k ohm resistor in series with the thermistor
    private static final float nominalThermistorResistance = 10000.0f;       // Nominal thermistor resistance corresponding to the referenceTemperatureCelsius (10k ohm thermistor at 25C)
    private static final float referenceTemperatureCelsius = 25.0f;          // The name says it all.  The nominalThermistorResistance was value at this temperature
    private static final float ZeroK = 273.15f;                             // Consider the 0C = 273.15K

    /**
     * Each beam field stays null unless its key is present with a value that is a valid
     * BEAM_STATUS ordinal.
     */
    public BEAM_STATUS lane1PreStageBeam;
    public BEAM_STATUS lane2PreStageBeam;
    public BEAM_STATUS lane1StageBeam;
    public BEAM_STATUS lane2StageBeam;
    public BEAM_STATUS lane1SpeedTrapBeam;
    public BEAM_STATUS lane2SpeedTrapBeam;
    public BEAM_STATUS lane1FinishBeam;
    public BEAM_STATUS lane2FinishBeam;

    /**
     * A flag is true for any nonzero value, negative included, and stays false when its key is
     * missing.
     */
    public boolean stageLowVoltage;
    public boolean stageRaceInProgress;
    public boolean stageFanOn;
    public boolean stageLaserOverTemp;

    public boolean finishLowVoltage;
    public boolean finishFanOn;
    public boolean finishLaserOverTemp;

    // range from 0-1
    public float stageVoltage;
    /**
     * In degrees Fahrenheit, as returned by tempFromADCValue; 0.0f when the raw reading is 0 or
     * the key is missing.
     */
    public float stageLaserTemp;

    /**
     * Uses the same 0-1 scale as stageVoltage.
     */
    public float finishVoltage;
    public float finishLaserTemp;

    /**
     * The integer division ignores any bytes after the last full 8-byte group, so a payload
     * shorter than 8 bytes leaves every field at its default.
     */
    public DTSDiagnosticHandler(byte[] data) {
        // Data is raw at this point.  Convert to integers
        // Each item is 8 bytes: a 4-byte key followed by a 4-byte value
        int count = data.length / 8;
        int idx = 0;

        if (count > 0) {
            HashMap<GarmevelMessage.DtsStatusValuePairs,Integer> dataMap = new HashMap<>(count);

            // Both key and value are big-endian: bytes 00 00 00 05 give 5. Masking after each
            // shift drops the sign extension Java applies to negative bytes, so a byte of 0xFF
            // adds 255 rather than -1.
            while (count-- != 0) {
                // Combine 4 bytes to form the key index and then find the matching constant
                int key = ((data[idx++] << 24) & 0xFF000000) |
                        ((data[idx++] << 16) & 0x00FF0000) |
                        ((data[idx++] << 8) & 0x0000FF00) |
                        (data[idx++] & 0x000000FF);

                // Combine next 4 bytes to form the corresponding value as an integer
                int value = ((data[idx++] << 24) & 0xFF000000) |
                        ((data[idx++] << 16) & 0x00FF0000) |
                        ((data[idx++] << 8) & 0x0000FF00) |
                        (data[idx++] & 0x000000FF);

                // Negative keys (top byte 0x80 or higher) and keys past the enum's size are logged
                // and skipped. A repeated key overwrites the earlier value in the map.
                if (key >= 0 && key < GarmevelMessage.DtsStatusValuePairs.values().length)
                    dataMap.put(GarmevelMessage.DtsStatusValuePairs.values()[key], value);
                else {
                    MainViewModel.i.log(
                            Log.ERROR,
                            "DTSDiagnosticHandler",
                            String.format(Locale.US, "Found an invalid key in the DTS diagnostics data [key: %d]", key));
                }
            }

            // Each block below converts a value only if its key was present; keys map to constants
            // by their ordinal position in DtsStatusValuePairs.
            Integer val;
            val = dataMap.get(TRX_DTS_STAGE_LANE1_PRE_STAGE_BEAM);
            if (val != null) {
                if (val >= 0 && val < BEAM_STATUS.values().length)
                    lane1PreStageBeam = GarmevelMessage.BEAM_STATUS.values()[val];
            }

            val = dataMap.get(TRX_DTS_STAGE_LANE2_PRE_STAGE_BEAM);
            if (val != null) {
                if (val >= 0 && val < BEAM_STATUS.values().length)
                    lane2PreStageBeam = GarmevelMessage.BEAM_STATUS.values()[val];
            }

            val = dataMap.get(TRX_DTS_STAGE_LANE1_STAGE_BEAM);
            if (val != null) {
                if (val >= 0 && val < BEAM_STATUS.values().length)
                    lane1StageBeam = GarmevelMessage.BEAM_STATUS.values()[val];
            }

            val = dataMap.get(TRX_DTS_STAGE_LANE2_STAGE_BEAM);
            if (val != null) {
                if (val >= 0 && val < BEAM_STATUS.values().length)
                    lane2StageBeam = GarmevelMessage.BEAM_STATUS.values()[val];
            }

            val = dataMap.get(TRX_DTS_FINISH_LANE1_SPEED_TRAP_BEAM);
            if (val != null) {
                if (val >= 0 && val < BEAM_STATUS.values().length)
                    lane1SpeedTrapBeam = GarmevelMessage.BEAM_STATUS.values()[val];
            }

            val = dataMap.get(TRX_DTS_FINISH_LANE2_SPEED_TRAP_BEAM);
            if (val != null) {
                if (val >= 0 && val < BEAM_STATUS.values().length)
                    lane2SpeedTrapBeam = GarmevelMessage.BEAM_STATUS.values()[val];
            }

            val = dataMap.get(TRX_DTS_FINISH_LANE1_FINISH_BEAM);
            if (val != null) {
                if (val >= 0 && val < BEAM_STATUS.values().length)
                    lane1FinishBeam = GarmevelMessage.BEAM_STATUS.values()[val];
            }

            val = dataMap.get(TRX_DTS_FINISH_LANE2_FINISH_BEAM);
            if (val != null) {
                if (val >= 0 && val < BEAM_STATUS.values().length)
                    lane2FinishBeam = GarmevelMessage.BEAM_STATUS.values()[val];
            }

            val = dataMap.get(TRS_DTS_STAGE_LOW_VOLTAGE_ACTIVE);
            if (val != null) {
                stageLowVoltage = (val != 0);
            }

            val = dataMap.get(TRS_DTS_STAGE_RACE_IN_PROGRESS);
            if (val != null) {
                stageRaceInProgress = (val != 0);
            }

            val = dataMap.get(TRS_DTS_STAGE_FAN_ON);
            if (val != null) {
                stageFanOn = (val != 0);
            }

            val = dataMap.get(TRS_DTS_STAGE_LASER_OVER_TEMP);
            if (val != null) {
                stageLaserOverTemp = (val != 0);
            }

            val = dataMap.get(TRS_DTS_FINISH_LOW_VOLTAGE_ACTIVE);
            if (val != null) {
                finishLowVoltage = (val != 0);
            }

            val = dataMap.get(TRS_DTS_FINISH_FAN_ON);
            if (val != null) {
                finishFanOn = (val != 0);
            }

            val = dataMap.get(TRS_DTS_FINISH_LASER_OVER_TEMP);
            if (val != null) {
                finishLaserOverTemp = (val != 0);
            }

            //TODO: Use constant from model rather than magic number for range
            val = dataMap.get(TRS_DTS_STAGE_VOLTAGE);
            // Divides by 1023, so a raw 1023 gives 1.0 and 512 gives about 0.5. Zero or negative
            // readings become 0, and readings above 1023 are not clamped, so they give more than
            // 1.
            if (val != null) {
                stageVoltage = val > 0 ? (float)val/1023f : 0.0f;
            }

            val = dataMap.get(TRS_DTS_STAGE_LASER_TEMP);
            if (val != null) {
                // A raw 0 gives 0.0f here, because tempFromADCValue returns early for it.
                stageLaserTemp = tempFromADCValue(val);
            }

            val = dataMap.get(TRS_DTS_FINISH_VOLTAGE);
            if (val != null) {
                finishVoltage = val > 0 ? (float)val/1023f : 0.0f;
            }

            val = dataMap.get(TRS_DTS_FINISH_LASER_TEMP);
            if (val != null) {
                finishLaserTemp = tempFromADCValue(val);
            }



        }
    }

    /**
     * Converts a raw reading to degrees Fahrenheit with the beta form of the Steinhart-Hart
     * equation. Example: v = 128 gives 1.65 V and a resistance of 10000 ohms. ln(1) = 0, so 1/T =
     * 1/298.15, T = 25 C, and the method returns 77 F.
     */
    private float tempFromADCValue(int v) {
        // A zero reading is treated as no data and returns 0.0f; the formula would otherwise take
        // the logarithm of zero.
        if (v == 0)
            return 0.0f;

        // Convert raw ADC value to voltage
        float voltage = (v * Vcc)/256.0f;
        // Solves the voltage divider for the thermistor resistance: a voltage of half of Vcc means
        // the thermistor equals the 10k nominal value.
        float resistance = (voltage * nominalThermistorResistance)/(Vcc-voltage);

        // Compute the temperature corresponding to the thermistor resistance
        float steinhart = (float) Math.log(resistance/nominalThermistorResistance)/ beta + 1/referenceTemperatureKelvin;
        // Inverts 1/T to get Kelvin, then subtracts ZeroK to get Celsius.
        steinhart = (1/steinhart) - ZeroK;

        // Beta form of the Steinhart-Hart equation for NTC thermistor: 1/T = 1/beta*ln(R/Ro) + 1/To

        // Report the temperature in Fahrenheit
        return (1.8f * steinhart + 32);
    }
}
