/*
 * Turns the latest telemetry into one voltage reading for the configured slot and pushes it to the
 * moppet target as a float. Negative slots pick a battery voltage. Slots 1 to 6 pick one of the sd
 * values, which are used raw when the GPS expansion board is present and scaled to volts
 * otherwise.
 */
package com.garmevel.traxxaslink.moppets;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;

public class VoltageInputMoppet extends InputMoppet {
    public VoltageInputMoppet(int slot) {
        super(slot);
        inputKey = "voltage";
    }

    @Override
    public void inputDataAvailable() {
        // This stays 0 when the receiver link is down or the slot matches no branch, and that 0 is
        // still sent to the target.
        double value = 0;

        if (MainViewModel.i.link.isRxConnected()) {

            if (slot == -1) {
                value =  this.telemetrySource.priorityBatteryVoltage;
            } else if (slot == -2) {
                value =  this.telemetrySource.rxBatteryVoltage;
            } else if (slot == -3) {
                value =  this.telemetrySource.escBatteryVoltage;
            } else if (telemetrySource.expDeviceType == GarmevelMessage.BoardType.BRD_GPS_EXP_2
                    && slot >= 1 && slot <= 6) {
                // with the GPS expansion the sd value is used unscaled.
                double[] voltageSource = { telemetrySource.sd1,
                        telemetrySource.sd2,
                        telemetrySource.sd3,
                        telemetrySource.sd4,
                        telemetrySource.sd5,
                        telemetrySource.sd6};

                // The slot is 1-based, so slot 1 reads sd1 at index 0.
                value = voltageSource[slot - 1];

                // values above 65 are shown as 0.
                if (value > 65) {
                    value = 0;
                }
            }  else if (slot >= 1 && slot <= 6) {

                // The sd value is scaled by 32274 / (170 * 4096), so a raw 100 becomes about 4.635
                // volts.
                double[] voltageSource = {  telemetrySource.sd1,
                        telemetrySource.sd2,
                        telemetrySource.sd3,
                        telemetrySource.sd4,
                        telemetrySource.sd5,
                        telemetrySource.sd6};

                // scale the raw sd value to volts
                value = ((double)voltageSource[slot-1] * 32274.0) / (170.0 * 4096.0);
            }

        }
        if (moppetTarget != null) {
            moppetTarget.sourceValueUpdated((float)value);
        }
    }

}
