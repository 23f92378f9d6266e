/*
 * Concrete calibration-points entity; its constructor only forwards the id and context to
 * _TLCalibrationPoints.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLCalibrationPoints;

public class TLCalibrationPoints extends _TLCalibrationPoints {

    public TLCalibrationPoints(String id, ManagedObjectContext moc) {
        super(id, moc);
    }
}
