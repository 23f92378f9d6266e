package com.garmevel.traxxaslink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.stubs.device.Esc;
import com.garmevel.traxxaslink.stubs.device.LinkModule;
import com.garmevel.traxxaslink.testing.Harness;
import com.garmevel.traxxaslink.testing.Screens;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EscTest {
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) {
            Harness.close(app);
        }
    }

    @Test
    public void showsTheEscAndMotorAndSwitchesTheBecVoltage() {
        LinkModule module = Harness.pairedDeviceInRange();
        Esc esc = Harness.escBehind(module);
        app = Harness.launchLinked();
        MainActivity activity = app.get();
        // Waits until the link reports the ESC, so the screen opens with it present.
        assertTrue(Harness.waitFor(MainViewModel.i.link::isEscConnected, 10));
        Harness.open(activity, R.id.image_button_garage, GarageFragment.class);
        Harness.open(activity, R.id.image_button_esc, ESCFragment.class);

        // A one-element array lets the lambda below store the group it found, since locals
        // captured by a lambda must be effectively final.
        RadioGroup[] bec = new RadioGroup[1];
        // The wait repeats the scan until some row carries the radio group.
        assertTrue(Harness.waitFor(() -> (bec[0] = becSwitch(activity)) != null, 5));
        TLVehicleModel model = MainViewModel.i.link.vehicle.get_model();
        ListView list = activity.findViewById(R.id.esc_listview);
        // The rows are looked up by the names of the ESC and motor from the vehicle's catalogue
        // model.
        Screens.rowWith(list, model.get_ESC().get_name());
        Screens.rowWith(list, model.get_motor().get_name());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.esc_esc_imageview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.esc_motor_imageview).getVisibility());
        // Checked-button ids 0 and 1 stand for the first and second option here, and the first is
        // checked at the start.
        assertEquals(0, bec[0].getCheckedRadioButtonId());
        // Clicking the second option does not switch at once: a confirmation dialog opens, and the
        // pause lets it show before its positive button is clicked.
        bec[0].getChildAt(1).performClick();
        Harness.waitFor(() -> false, 0.2);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.waitFor(() -> esc.becSwitchType == 1, 3));
        // A different RadioGroup instance shows the list was rebuilt, and the new group has the
        // second option checked.
        assertTrue(Harness.waitFor(() -> becSwitch(activity) != bec[0] && becSwitch(activity).getCheckedRadioButtonId() == 1, 3));
    }

    /**
     * Returns the first radio group found as the first child of a row's auxiliary layout, or null
     * if the list is missing or no row has one.
     */
    private static RadioGroup becSwitch(MainActivity activity) {
        ListView list = activity.findViewById(R.id.esc_listview);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // getChildAt gives null for a row whose auxiliary layout has no children, and the scan
            // goes on.
            RadioGroup group = (RadioGroup) ((android.view.ViewGroup) list.getChildAt(i).findViewById(R.id.detail_list_auxiliary_layout)).getChildAt(0);
            if (group != null) {
                return group;
            }
        }
        return null;
    }
}
