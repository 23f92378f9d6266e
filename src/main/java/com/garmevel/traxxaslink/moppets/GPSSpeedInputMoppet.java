/*
 * Reports GPS speed in MPH from the telemetry source on each update, but only while both the
 * receiver and the expansion module are connected. It sends 0 when either link is down or the
 * speed is not positive. The slot number plays no part here.
 */
package com.garmevel.traxxaslink.moppets;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.Link;

public class GPSSpeedInputMoppet extends InputMoppet {
    static final double kKPHtoMPH = 0.621371192;
    static final double kKnotsToMPH = 1.15077945;

    public GPSSpeedInputMoppet( int i ) {
        super(i);
        inputKey = "gps";
    }

    @Override
    public void inputDataAvailable() {
        super.inputDataAvailable();
        float gpsValue = 0;
        Link link = MainViewModel.i.link;
        if( link.isRxConnected() && link.isExpConnected() ) {
            double speed = telemetrySource.gpsSpeedMPH;
            if( speed > 0 )
                gpsValue = (float)speed;
        }

        if (moppetTarget != null)
            moppetTarget.sourceValueUpdated( gpsValue );
    }
}
