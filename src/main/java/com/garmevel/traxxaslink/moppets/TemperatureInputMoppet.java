/*
 * Reports a temperature in degrees Fahrenheit on each telemetry update. Negative slots pick
 * ready-made readings from the telemetry source. Slots 1 to 6 read auxiliary data slots whose
 * handling depends on the expansion board type: one board's values pass through directly, and the
 * other's raw ADC counts from a thermistor divider are converted here with a beta-model equation.
 * The result goes to the target as a float, or as 0 when the receiver is disconnected or the board
 * is neither type.
 */
package com.garmevel.traxxaslink.moppets;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;

public class TemperatureInputMoppet extends InputMoppet {
    final double thermistorBetaCoefficient;
    final static double kelvin25C = 273.15 + 25.0;
    final static double kelvin100C = 273.15 + 100.0;
    final static double dividerResistorOhms = 100000.f;
    final static double thermistorSeriesOhms = 6725.f;
    final static double thermistorNominalOhms = 10000.f;
    final static double supplyVoltage = 3.3;
    private static final double kKPHtoMPH = 0.621371192;

    public TemperatureInputMoppet( int i ) {
        super(i);
        inputKey = "temp";

        // beta from the resistances at 25C and 100C
        thermistorBetaCoefficient = Math.log(dividerResistorOhms / thermistorSeriesOhms) / (1 / kelvin25C - 1 / kelvin100C);
    }

    @Override
    public void inputDataAvailable() {
        double temperatureF = 0.;
        Link link = MainViewModel.i.link;
        if( link.isRxConnected() ) {
            if( slot == -1 ) // priority slot
                temperatureF = telemetrySource.priorityTemperatureF;
            else if( slot == -2 ) // RX
                temperatureF = telemetrySource.rxTemperatureF;
            else if( slot == -3 ) // ESC
                temperatureF = telemetrySource.escTemperatureF;
            else if( slot == -6 ) // Therm1
                temperatureF = telemetrySource.escTherm1;
            else if( slot == -7 ) // Therm 2
                temperatureF = telemetrySource.escTherm2;
            else if (telemetrySource.expDeviceType == GarmevelMessage.BoardType.BRD_GPS_EXP_2) {
                // Aux dataslots.  Range is 1-6
                double[] datas = new double[] {
                        telemetrySource.sd1,
                        telemetrySource.sd2,
                        telemetrySource.sd3,
                        telemetrySource.sd4,
                        telemetrySource.sd5,
                        telemetrySource.sd6
                };
                // Slot must be 1 to 6 here; slot 2 reads sd2.
                double tempVal = datas[slot - 1];
                // Values above 655 are reported as 0 rather than passed through.
                if (tempVal > 655.0) {
                    temperatureF = 0.;
                } else
                    temperatureF = tempVal;
            } else if (telemetrySource.expDeviceType == GarmevelMessage.BoardType.BRD_EXP) {
                double[] datas = new double[]{
                        telemetrySource.sd1,
                        telemetrySource.sd2,
                        telemetrySource.sd3,
                        telemetrySource.sd4,
                        telemetrySource.sd5,
                        telemetrySource.sd6
                };
                // Converts 10-bit ADC counts to volts: 3.3 V over 1024 steps, about 3.22 mV per
                // count.
                double inScale = supplyVoltage / 1024.f;
                double Vfb = datas[( (int)slot) - 1] * inScale;
                // Thermistor resistance from the divider, R = 10000 · (3.3 − V) / V; 512 counts
                // gives 1.65 V and therefore 10000 ohms.
                double R_Theta = thermistorNominalOhms * (supplyVoltage - Vfb) / Vfb;
                // For 10000 ohms this is ln(10) ≈ 2.303.
                double logRatio = Math.log(dividerResistorOhms / R_Theta);
                // Beta is about 4004 K: ln(100000 / 6725) ≈ 2.699 divided by (1/298.15 − 1/373.15)
                // ≈ 0.000674.
                double beta = thermistorBetaCoefficient;
                // Equivalent to beta · T25 / (beta − logRatio · T25); with beta ≈ 4004 and
                // logRatio ≈ 2.303 this gives about 359.9 K, or about 188 °F after conversion.
                double TempK = beta * kelvin25C / logRatio / (beta / logRatio - kelvin25C);
                temperatureF = (TempK - 273.15) * 1.8 + 32.;
            }
        }

        if (moppetTarget != null)
            moppetTarget.sourceValueUpdated( (float)temperatureF );
    }
}
