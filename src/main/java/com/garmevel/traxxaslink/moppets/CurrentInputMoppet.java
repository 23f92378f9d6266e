/*
 * Reports current on each telemetry update and sends it to the target as a float. A negative slot
 * reads the ESC value. Slots 1 to 6 read one of six auxiliary data slots.
 */
package com.garmevel.traxxaslink.moppets;

import com.garmevel.traxxaslink.MainViewModel;

public class CurrentInputMoppet extends InputMoppet {
    public CurrentInputMoppet( int i ) {
        super(i);
        inputKey = "current";
    }

    @Override
    public void inputDataAvailable() {
        // Stays 0 when the receiver is disconnected or the slot is 0 or above 6.
        double currentValue = 0;
        if( MainViewModel.i.link.isRxConnected() ) {
            if (slot < 0)
                currentValue = telemetrySource.escCurrent;
            else if( slot >= 1 && slot <= 6) {
                double[] datas = new double[] {
                        telemetrySource.sd1,
                        telemetrySource.sd2,
                        telemetrySource.sd3,
                        telemetrySource.sd4,
                        telemetrySource.sd5,
                        telemetrySource.sd6
                };
                // Slots are 1-based, so slot 3 reads sd3.
                currentValue = datas[slot - 1];
            }
        }
        if (moppetTarget != null)
            moppetTarget.sourceValueUpdated( (float) currentValue );
    }
}
