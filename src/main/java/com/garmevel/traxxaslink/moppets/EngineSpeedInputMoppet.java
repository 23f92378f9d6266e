/*
 * On each telemetry update, picks the motor RPM for the slot (priority, receiver or ESC), scales
 * it to thousands and passes it to the target as a float.
 */
package com.garmevel.traxxaslink.moppets;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.Link;

public class EngineSpeedInputMoppet extends InputMoppet {
    public EngineSpeedInputMoppet( int i ) {
        super(i);
        inputKey = "engineSpeed";
    }

    @Override
    public void inputDataAvailable() {
        // Zero is sent when the link is absent or disconnected, when the slot is not -1 to -3, or
        // when the reading is not positive.
        float floatRPM = 0;
        Link link = MainViewModel.i.link;
        if ( link != null && link.isRxConnected() ) {
            double doubleRPM = 0;
            if (slot == -1) // priority slot
                doubleRPM = telemetrySource.priorityMotorRPM;
            else if (slot == -2) // RX
                doubleRPM = telemetrySource.rxMotorRPM;
            else if (slot == -3) // ESC
                doubleRPM = telemetrySource.escMotorRPM;

            // For example, 12500 RPM is reported as 12.5.
            if (doubleRPM > 0)
                floatRPM = (float) doubleRPM / 1000.0f;
        }

        if (moppetTarget != null)
            moppetTarget.sourceValueUpdated( floatRPM );
    }
}
