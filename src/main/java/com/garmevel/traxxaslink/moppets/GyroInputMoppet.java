/*
 * Copies the three gyro axes from the telemetry source into a new GyroValue on every update and
 * forwards it to the target when one is set.
 */
package com.garmevel.traxxaslink.moppets;

public class GyroInputMoppet extends InputMoppet {
    public GyroInputMoppet( int i ) {
        super(i);
        inputKey = "gyro";
    }

    @Override
    public void inputDataAvailable() {
        GyroValue value = new GyroValue();
        value.gyroX = telemetrySource.gyroX;
        value.gyroY = telemetrySource.gyroY;
        value.gyroZ = telemetrySource.gyroZ;
        if (moppetTarget != null)
            moppetTarget.sourceValueUpdated( value );
    }

    /**
     * Holder for the three gyro axes; CSVDataFile has no case for this type, so gyro samples there
     * become empty cells.
     */
    static public class GyroValue {
        public double gyroX;
        public double gyroY;
        public double gyroZ;
    }
}
