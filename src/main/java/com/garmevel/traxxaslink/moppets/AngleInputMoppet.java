/*
 * Copies the two angle readings from the telemetry source into a fresh AngleValue on each
 * telemetry update, and passes it to the target when one is set.
 */
package com.garmevel.traxxaslink.moppets;

public class AngleInputMoppet extends InputMoppet {
    public AngleInputMoppet( int i ) {
        super(i);
        inputKey = "angle";
    }

    @Override
    public void inputDataAvailable() {
        AngleValue value = new AngleValue();
        value.angleX = telemetrySource.angleX;
        value.angleY = telemetrySource.angleY;
        if (moppetTarget != null)
            moppetTarget.sourceValueUpdated( value );
    }
}
