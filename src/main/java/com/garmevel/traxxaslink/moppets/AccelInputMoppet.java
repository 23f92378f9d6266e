/*
 * Turns each telemetry update into an AccelValue holding the three accelerometer axes copied from
 * the shared telemetry source, and hands it to the target when one is set.
 */
package com.garmevel.traxxaslink.moppets;

public class AccelInputMoppet extends InputMoppet {
    public AccelInputMoppet( int i ) {
        super(i);
        inputKey = "accel";
    }

    @Override
    public void inputDataAvailable() {
        AccelValue value = new AccelValue();
        value.accelX = telemetrySource.accelX;
        value.accelY = telemetrySource.accelY;
        value.accelZ = telemetrySource.accelZ;
        if (moppetTarget != null)
            moppetTarget.sourceValueUpdated( value );
    }
}
