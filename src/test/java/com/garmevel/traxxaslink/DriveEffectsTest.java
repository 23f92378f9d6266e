/*
 * Exercises the drive effects sliders, the profile list and the steering channel setup against the
 * LinkModule from Harness.pairedDeviceInRange. The module's effects map and arrays hold the
 * transmitter's state. Tests seed them before launch to see what the app reads, and poll them
 * after a UI change to see what the app sent. Each test keeps its controller in app so tearDown
 * can close it.
 */
package com.garmevel.traxxaslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garmevel.traxxaslink.customviews.ValueSliderView;
import com.garmevel.traxxaslink.fragments.ChannelSetupFragment;
import com.garmevel.traxxaslink.fragments.GarageFragment;
import com.garmevel.traxxaslink.stubs.device.LinkModule;
import com.garmevel.traxxaslink.testing.Harness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Drive effects, their profiles and the channel setup, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveEffectsTest {
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) {
            Harness.close(app);
        }
    }

    @Test
    public void showsTheTransmitterValuesSendsASliderMoveAndAssignsTheKnob() {
        LinkModule module = Harness.pairedDeviceInRange();
        // Key 0 of the values map is steering sensitivity, the setting shown by the slider
        // value_slider_knob_view_2.
        module.effects.values.put(0, 40); // steering sensitivity
        Harness.keepTransmitterSettings();
        app = Harness.launchLinked();
        MainActivity activity = app.get();
        // two seconds after the receiver connects the app reads the transmitter's values again;
        // a value read then and answered after a slider move would put the old value back
        Harness.waitFor(() -> false, 3);

        activity.findViewById(R.id.image_button_drive_effects).performClick();
        // A one-element array lets the waitFor lambda store the view it finds, since a lambda may
        // only capture effectively final locals.
        ValueSliderView[] steering = new ValueSliderView[1];
        assertTrue(Harness.waitFor(() -> (steering[0] = activity.findViewById(R.id.value_slider_knob_view_2)) != null, 1));
        assertEquals(40, steering[0].value(), 0);

        // The slider move must reach the module's map within 2 s; module.effects.values is polled
        // directly.
        Harness.slide(steering[0], 70);
        assertTrue(Harness.waitFor(() -> module.effects.values.get(0) == 70, 2));

        // Leaving and reopening the screen rebuilds the slider, so a value of 70 there shows the
        // app kept the new value rather than the seeded 40.
        activity.onBackPressed();
        Harness.waitFor(() -> false, 0.5);
        activity.findViewById(R.id.image_button_drive_effects).performClick();
        Harness.waitFor(() -> false, 0.5);
        steering[0] = activity.findViewById(R.id.value_slider_knob_view_2);
        assertEquals(70, steering[0].value(), 0);
        assertEquals(70, (int) module.effects.values.get(0));

        // Tapping the slider's knob button assigns the transmitter knob to this setting. The state
        // change is awaited because it follows a round trip to the device.
        steering[0].findViewById(R.id.value_slider_knob_imagebutton).performClick();
        assertTrue(Harness.waitFor(() -> steering[0].getState() == ValueSliderView.ValueSliderState.ENABLED_MFK_ASSIGNED, 2));
        assertEquals(0, module.effects.knobAssignment); // TRX_MFK_STEERING_EXPO

        // the knob is turned off at the transmitter: the slider is the user's again
        module.effects.knobAssignment = 5; // TRX_MFK_DISABLED
        // Reopening the screen is what makes the app read the knob assignment again.
        activity.onBackPressed();
        Harness.waitFor(() -> false, 0.5);
        activity.findViewById(R.id.image_button_drive_effects).performClick();
        Harness.waitFor(() -> false, 0.5);
        ValueSliderView again = activity.findViewById(R.id.value_slider_knob_view_2);
        assertTrue(Harness.waitFor(() -> again.getState() == ValueSliderView.ValueSliderState.ENABLED_MANUAL_SLIDER, 2));
        // Back in the manual state, a slider move is sent again and reaches 55.
        Harness.slide(again, 55);
        assertTrue(Harness.waitFor(() -> module.effects.values.get(0) == 55, 2));
    }

    @Test
    public void savesAProfileUnderTheVehicleNameAppliesAndDeletesOne() throws Exception {
        LinkModule module = Harness.pairedDeviceInRange();
        app = Harness.launchLinked();
        MainActivity activity = app.get();

        activity.findViewById(R.id.image_button_profiles).performClick();
        Harness.waitFor(() -> false, 0.5);
        ListView list = activity.findViewById(R.id.profiles_listview);
        // A fresh install lists two profiles before any is saved.
        assertEquals(2, list.getCount()); // the bundled ones

        // an empty name keeps the vehicle's
        activity.findViewById(R.id.navbar_button_action).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("");
        // Confirming an empty name saves the profile under the linked vehicle's name, added as the
        // third row.
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.waitFor(() -> list.getCount() == 3, 1));
        String vehicleName = MainViewModel.i.link.vehicle.get_name();
        assertEquals(vehicleName, title(list, 2));
        // Profiles are saved as JSON text in drive_effect_profiles.dat in the app's files
        // directory; the check looks for the quoted name field.
        File saved = new File(activity.getFilesDir(), "drive_effect_profiles.dat");
        assertTrue(Files.readString(saved.toPath()).contains("\"name\":\"" + vehicleName + "\""));

        // "Smooth": each value reaches the transmitter, then the screen closes
        list.getAdapter().getView(0, null, list).findViewById(R.id.profiles_list_load_button).performClick();
        // The lambda reads the map reference on each poll, so it sees whatever the app has sent so
        // far.
        Map<Integer, Integer> values = module.effects.values;
        // These are Smooth's values for keys 0 to 4 and 7; keys 5 and 6 are not checked.
        assertTrue(Harness.waitFor(() -> values.get(0) == 30 && values.get(1) == 30 && values.get(2) == 80
                && values.get(3) == 70 && values.get(4) == 0 && values.get(7) == 60, 3));
        // An empty back stack means the profile screen closed itself after applying the profile.
        assertTrue(Harness.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0, 3));

        activity.findViewById(R.id.image_button_profiles).performClick();
        Harness.waitFor(() -> false, 0.5);
        ListView again = activity.findViewById(R.id.profiles_listview);
        assertEquals(3, again.getCount());
        // The long click listener is called directly with a null view; only position 0 is used,
        // which is Smooth here.
        again.getOnItemLongClickListener().onItemLongClick(again, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.waitFor(() -> again.getCount() == 2, 1));
        // The file is rewritten on delete, so Smooth's name no longer appears in it.
        assertFalse(Files.readString(saved.toPath()).contains("Smooth"));

        // with the last one deleted too, none comes back
        for (int left = 1; left >= 0; left--) {
            int count = left;
            again.getOnItemLongClickListener().onItemLongClick(again, null, 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(Harness.waitFor(() -> again.getCount() == count, 1));
        }
        activity.onBackPressed();
        Harness.waitFor(() -> false, 0.5);
        activity.findViewById(R.id.image_button_profiles).performClick();
        Harness.waitFor(() -> false, 0.5);
        // Once every profile is deleted, reopening lists none: the two bundled profiles do not
        // come back.
        assertEquals(0, ((ListView) activity.findViewById(R.id.profiles_listview)).getCount());
    }

    @Test
    public void channelEditShowsTheTransmitterSettingAndSendsChanges() {
        LinkModule module = Harness.pairedDeviceInRange();
        // channels[0] is the steering channel's array. Holding the reference lets later polls see
        // what the app writes: index 2 is sub-trim, 0 is reversed and 3 is the left endpoint.
        int[] steering = module.effects.channels[0];
        steering[2] = 20; // sub-trim
        Harness.keepTransmitterSettings();
        app = Harness.launchLinked();
        MainActivity activity = app.get();

        Harness.open(activity, R.id.image_button_garage, GarageFragment.class);
        Harness.open(activity, R.id.image_button_channel_setup, ChannelSetupFragment.class);
        activity.findViewById(R.id.image_button_channel_setup_steering).performClick();
        // Opening the steering channel puts the module into channel setup mode, which is awaited
        // before the slider is read.
        assertTrue(Harness.waitFor(() -> module.effects.channelSetupMode, 2));
        ValueSliderView subtrim = activity.findViewById(R.id.channel_setup_slider_subtrim);
        assertEquals(20, subtrim.value(), 0);

        ((RadioButton) activity.findViewById(R.id.channel_setup_segment_button_reversed)).performClick();
        assertTrue(Harness.waitFor(() -> steering[0] == 1, 2));

        // 120 % of the left endpoint is 449.95 in PWM, under the 450 the setting takes
        Harness.slide(activity.findViewById(R.id.channel_setup_slider_pos_1), 100);
        assertTrue(Harness.waitFor(() -> steering[3] == 450, 2));

        activity.onBackPressed();
        // Backing out of the screen clears channel setup mode on the module.
        assertTrue(Harness.waitFor(() -> !module.effects.channelSetupMode, 2));
    }

    private static String title(ListView list, int position) {
        // A fresh row view is built from the adapter, so the title comes from the adapter's data
        // rather than from a row on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.profiles_list_title)).getText().toString();
    }
}
