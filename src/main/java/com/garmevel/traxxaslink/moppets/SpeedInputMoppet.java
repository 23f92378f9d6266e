/*
 * Estimates vehicle speed in MPH from motor RPM using the vehicle model's gearing and tire data,
 * and can substitute GPS speed. The constructor reads gear teeth, drive ratios, max speed and tire
 * data from the current vehicle's model and folds them into the constants T, R and N. It also
 * reads two settings that govern GPS substitution. On each telemetry update, the chosen RPM
 * reading runs through the formula picked by the model's equation set. A usable GPS speed may then
 * replace the result before it goes to the target.
 */
package com.garmevel.traxxaslink.moppets;

import android.util.Log;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.traxxasdb.TLTire;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

public class SpeedInputMoppet extends InputMoppet {
    public float driveTireDiameterInches;
    public float tireCorrectionFactor;
    public float maxSpeedMPH;
    public float pinionTeeth;
    public float spurTeeth;
    public float driveRatio1;
    public float driveRatio2;
    private final int _speedSourcePriority;
    public final float T;                  // converts wheel RPM to MPH (tire circumference in inches / 1056)
    public final float R;                  // gear reduction
    public final float N;                  // coeficient used to calculate final speed
    private final boolean _overrideUnifiedGPSSpeed;

    public SpeedInputMoppet( int i ) {
        super(i);
        inputKey = "speed";

        TLVehicle vehicle = MainViewModel.i.link.vehicle;
        if( vehicle != null ) {
            TLVehicleModel model = vehicle.get_model();
            if( model != null ) {
                // Tooth counts and max speed are truncated to whole numbers.
                pinionTeeth = model.get_standardPinion().intValue();
                spurTeeth = model.get_standardSpur().intValue();
                driveRatio1 = model.get_driveRatio1();
                driveRatio2 = model.get_driveRatio2();
                maxSpeedMPH = model.get_maxSpeed().intValue();
                TLTire tireModel = model.get_driveTire();

                if( tireModel != null ) {
                    driveTireDiameterInches = tireModel.get_diameter();
                    tireCorrectionFactor = tireModel.get_correctionFactor();
                } else {
                    driveTireDiameterInches = 4.5f;      // default when the model has no drive tire
                    tireCorrectionFactor = 0;
                    MainViewModel.i.log( Log.ERROR, TAG, String.format( "Missing tire in speed input moppet for model: %s", model.get_version() ) );
                }
            }
        }

        // 5280 / 5 = 1056, so T is the tire circumference in inches over 1056; a 4.5 in tire gives
        // about 14.137 / 1056 ≈ 0.01339.
        T = driveTireDiameterInches * (float)Math.PI / (5280.f / 5f);
        // For example, 54 spur teeth and 18 pinion teeth give R = 3.
        R = (float)spurTeeth / (float)pinionTeeth;
        // N weights the quadratic term as the correction percentage over max speed; 5 % and 50 MPH
        // give 0.001.
        N = (tireCorrectionFactor / 100.f) / (maxSpeedMPH);

        // Both settings are read once here, so changes apply only to moppets created afterwards.
        _overrideUnifiedGPSSpeed = MainViewModel.i.sharedSettings.getBoolean( "kKey_Testing_OverrideUnifiedSpeed", false );
        _speedSourcePriority = MainViewModel.i.sharedSettings.getInt( "kKey_Preferences_SpeedSource", 1 );
    }

    @Override
    public void inputDataAvailable() {
        Link link = MainViewModel.i.link;
        boolean connected = link.isRxConnected();
        double speed = 0;
        float floatSpeed = (float)speed;
        if( connected ) {
            // Requires a vehicle with a model whenever the receiver is connected.
            int eqSet = link.vehicle.get_model().get_equationSet();
            double doubleRPM = 0;

            // Unlike the other RPM inputs, any slot other than -3 or -2 falls back to the priority
            // reading.
            if( slot == -3 ) // ESC
                doubleRPM = telemetrySource.escMotorRPM;
            else if( slot == -2 ) // RX
                doubleRPM = telemetrySource.rxMotorRPM;
            else // priority slot
                doubleRPM = telemetrySource.priorityMotorRPM;

            if( doubleRPM > 0. ) {
                switch( eqSet ) {
                    case 1:
                    case 2:
                        // Motor RPM becomes wheel RPM. For example, 30000 RPM with R = 3 and
                        // driveRatio1 = 2.5 gives 4000. With T ≈ 0.01339 the linear term is about
                        // 53.6 MPH, and the squared term adds about 2.9 at N = 0.001.
                        doubleRPM /= R * driveRatio1;
                        speed = doubleRPM * T + (Math.pow( doubleRPM * T, 2 )) * N;
                        break;

                    case 3:
                    case 4:
                        // Same formula using the second drive ratio.
                        doubleRPM /= R * driveRatio2;
                        speed = doubleRPM * T + (Math.pow( doubleRPM * T, 2 )) * N;
                        break;

                    case 5:
                        // Fixed linear scale: 10000 RPM gives 12 MPH.
                        speed = doubleRPM * 0.0012;
                        break;

                    // Unknown equation sets leave the speed at 0.
                    default:
                        break;
                }
                floatSpeed = (float) speed;
            }

            double gpsSpeed = telemetrySource.gpsSpeedMPH;
            if( gpsSpeed < 1.5 ) // GPS speeds below this are treated as standing still
                gpsSpeed = 0;

            // GPS replaces the RPM estimate only when the speed-source setting is 1 (its default),
            // the testing override is off and gpsQuality is below 6. This holds even when the RPM
            // reading was 0.
            if( gpsSpeed > 0.0 ) {
                if ((_speedSourcePriority == 1) && (! _overrideUnifiedGPSSpeed) && ( telemetrySource.gpsQuality < 6 ))
                    floatSpeed = (float)gpsSpeed;
            }
        }

        if (moppetTarget != null)
            moppetTarget.sourceValueUpdated( floatSpeed );
    }
}
