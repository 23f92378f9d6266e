/*
 * Plain holder for a pair of angle readings; the no-argument constructor yields zeros.
 */
package com.garmevel.traxxaslink.moppets;

public class AngleValue {
    AngleValue( double x, double y ) {
        angleX = x;
        angleY = y;
    }

    AngleValue() {
        angleX = 0;
        angleY = 0;
    }

    public double angleX;
    public double angleY;
}
