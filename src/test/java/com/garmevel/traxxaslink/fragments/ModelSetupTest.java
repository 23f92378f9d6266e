/*
 * Checks that changes made on two garage screens reach the user database: a battery picked in
 * model setup and a sensor renamed in telemetry setup. Each test reads the saved value back
 * through UserData.reread, looking the vehicle up again by its unique id, so a value held only by
 * the screen would not pass.
 */
package com.garmevel.traxxaslink.fragments;

import static com.garmevel.traxxaslink.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.testing.DtsDriver;
import com.garmevel.traxxaslink.testing.Harness;
import com.garmevel.traxxaslink.testing.UserData;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelSetupTest {
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        Harness.close(app);
    }

    @Test
    public void batteryChosenFromTheCatalogueIsSavedForTheVehicle() throws Exception {
        // No device is set up, because the battery screen works on the current vehicle without a
        // link.
        app = Harness.launch();
        MainActivity activity = app.get();
        Harness.open(activity, R.id.image_button_garage, GarageFragment.class);
        Harness.open(activity, R.id.image_button_model_setup, ModelSetupFragment.class);
        ListView rows = activity.findViewById(R.id.model_setup_listview);
        // The default battery row is found before the change.
        rowWith(rows, "2S LIPO 5000mAh");
        tapRow(rows, "Battery");

        ListView choices = activity.findViewById(R.id.model_setup_selection_listview);
        tapRow(choices, "3S LIPO 5000mAh");
        // Goes back from the choices to the setup list, then pauses for the list to show.
        activity.onBackPressed();
        Harness.waitFor(() -> false, 0.2);
        // The list is looked up again after going back rather than reusing the earlier reference.
        rowWith((ListView) activity.findViewById(R.id.model_setup_listview), "3S LIPO 5000mAh");

        // saved: a context freshly opened on the user database reads the choice back
        String vehicleId = MainViewModel.i.link.vehicle.get_unique_id();
        assertEquals("3S LIPO 5000mAh", UserData.reread(() ->
                TLVehicle.vehicleWithUniqueIdentifier(vehicleId).get_model().get_battery().get_name()));
    }

    @Test
    public void aSensorRenamedInTelemetrySetupIsSavedForTheVehicle() throws Exception {
        // The returned module is not kept; launchLinked links to the device paired here.
        Harness.pairedDeviceInRange();
        app = Harness.launchLinked();
        MainActivity activity = app.get();
        Harness.open(activity, R.id.image_button_garage, GarageFragment.class);
        Harness.open(activity, R.id.image_button_telemetry_setup, TelemetrySetupFragment.class);
        ListView sensors = activity.findViewById(R.id.sensors_listview);
        rowWith(sensors, "Inclinometer");
        tapRow(sensors, "Receiver Voltage");

        ((EditText) DtsDriver.dialogView()).setText("Pack Voltage");
        // answer taps the positive button and then pauses briefly.
        DtsDriver.answer(DialogInterface.BUTTON_POSITIVE);
        rowWith(sensors, "Pack Voltage");

        String vehicleId = MainViewModel.i.link.vehicle.get_unique_id();
        List<String> saved = UserData.reread(() -> {
            List<String> names = new ArrayList<>();
            for (TLSensorInstance sensor : TLVehicle.vehicleWithUniqueIdentifier(vehicleId).get_model().get_sensorInstances()) {
                names.add(sensor.get_name());
            }
            return names;
        });
        // The saved names serve as the failure message, so a miss shows what was stored.
        assertTrue(saved.toString(), saved.contains("Pack Voltage"));
    }
}
