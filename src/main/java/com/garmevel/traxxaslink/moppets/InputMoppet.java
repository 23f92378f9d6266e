/*
 * Base for live telemetry inputs. Constructing one registers it for the telemetry-available
 * notification, and close unregisters it, so each instance must be closed to stop receiving
 * updates. Each notification is passed to the UI thread, where the subclass's inputDataAvailable
 * reads the shared telemetry source and pushes a value to the moppet target. The static factory
 * maps a type name to a subclass and passes through a slot number that subclasses use to choose a
 * source.
 */
package com.garmevel.traxxaslink.moppets;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.bart.TelemetryDemux;

import java.util.HashMap;

public class InputMoppet extends Moppet implements NotificationObserver {
    /**
     * Must be assigned before the first notification arrives, because subclasses read it without a
     * null check.
     */
    public TelemetryDemux telemetrySource;
    public String inputKey;
    /**
     * In the subclasses that read it, negative values pick built-in readings and 1 to 6 pick
     * auxiliary data slots.
     */
    final int slot;

    /**
     * Matching ignores case; an unknown type returns null, and a null type throws.
     */
    static public InputMoppet inputMoppetForInputType( String inputType, int slot ) {
        if( inputType.equalsIgnoreCase("speed") ) {
            return new SpeedInputMoppet(slot);
        }
        else if( inputType.equalsIgnoreCase("rpm") ) {
            return new EngineSpeedInputMoppet(slot);
        }
        else if( inputType.equalsIgnoreCase("temp") ) {
            return new TemperatureInputMoppet(slot);
        }
        else if( inputType.equalsIgnoreCase("volt") ) {
            return new VoltageInputMoppet(slot);
        }
        else if( inputType.equalsIgnoreCase("gps") ) {
            return new GPSSpeedInputMoppet(slot);
        }
        else if( inputType.equalsIgnoreCase("current") ) {
            return new CurrentInputMoppet(slot);
        }
        else if( inputType.equalsIgnoreCase("accel") ) {
            return new AccelInputMoppet(slot);
        }
        else if( inputType.equalsIgnoreCase("angle") ) {
            return new AngleInputMoppet(slot);
        }
        return null;
    }

    public InputMoppet() {
        this(0);
    }

    public InputMoppet( int i ) {
        super();
        slot = i;
        MainViewModel viewModel = MainViewModel.i;
        // Skipped when the view model or notification center is not yet set up; in that case this
        // input never receives updates.
        if( viewModel != null && viewModel.notificationCenter != null )
            viewModel.notificationCenter.addObserver( this, "TLTelemetryAvailableNotification" );

    }

    @Override
    public void close() {
        super.close();
        MainViewModel viewModel = MainViewModel.i;
        if( viewModel != null && viewModel.notificationCenter != null )
            viewModel.notificationCenter.removeObserver( this, "TLTelemetryAvailableNotification" );
    }

    @Override
    public void handleNotification(String name, HashMap<String, Object> info) {
        MainActivity mainActivity = MainViewModel.i.getMainActivity();
        if( name.equals( "TLTelemetryAvailableNotification" ) && mainActivity != null ) {
            // Notifications may arrive off the UI thread, so the subclass work is posted to it;
            // nothing runs while no activity is present.
            mainActivity.runOnUiThread( () -> inputDataAvailable() );
        }
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    public void inputDataAvailable() {
    }
}
