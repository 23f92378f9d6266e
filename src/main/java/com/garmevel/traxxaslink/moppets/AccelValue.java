package com.garmevel.traxxaslink.moppets;

/**
 * Three-axis acceleration. CSVDataFile writes it as (x/y/z) with three decimals.
 */
public class AccelValue {
    AccelValue( double x, double y, double z ) {
        accelX = x;
        accelY = y;
        accelZ = z;
    }

    AccelValue() {
        accelX = 0;
        accelY = 0;
        accelZ = 0;
    }

    public double accelX;
    public double accelY;
    public double accelZ;
}
