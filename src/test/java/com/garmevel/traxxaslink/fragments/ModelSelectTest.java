/*
 * Programs a catalogue model into a linked stub vehicle through the Select model screens and
 * checks both outcomes. choose walks Home, category, model tile and naming dialog, then returns
 * the confirmation dialog unconfirmed, so each test can decide what the vehicle does before
 * pressing OK. The success test compares what the stub module received with the app's bundled
 * asset files byte for byte. The timeout test drops the receiver first and expects an alert, with
 * the vehicle left unchanged.
 */
package com.garmevel.traxxaslink.fragments;

import static com.garmevel.traxxaslink.testing.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.stubs.device.LinkModule;
import com.garmevel.traxxaslink.testing.Harness;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ModelSelectTest {
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private LinkModule module;
    private Link link;

    @Before
    public void linkedToTheVehicle() {
        module = Harness.deviceInRange();
        app = Harness.launchLinkedTo(module);
        activity = app.get();
        // The link is read from the shared view model after launch, once it is bound to the stub
        // module.
        link = MainViewModel.i.link;
    }

    @After
    public void tearDown() {
        Harness.close(app);
    }

    @Test
    public void aModelChosenFromTheCatalogueIsProgrammedIntoTransmitterAndReceiver() throws Exception {
        choose("On-Road", "Speed Car", "Weekend Racer").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The vehicle's name changes only once programming has finished, so this waits up to 20
        // for the write to complete.
        assertTrue(Harness.waitFor(() -> "Weekend Racer".equals(link.vehicle.get_name()), 20));
        assertEquals("6407100001", link.vehicle.get_model().get_version());
        // The name bar shows the chosen name in upper case.
        assertEquals("WEEKEND RACER", ((TextView) activity.findViewById(R.id.vehicle_name_textview)).getText().toString());
        // the receiver took the model's blobs, the transmitter the model type, and both report it
        assertArrayEquals(asset("blobs/000_6407100001.blob"), module.models.receiverObjects.get(0));
        assertArrayEquals(asset("rx2_blobs/rx2_000_6407100001.blob"), module.models.receiverObjects.get(5));
        assertArrayEquals(asset("tx_blobs/tx_000_6407100001.blob"), module.models.receiverObjects.get(4));
        // copyOfRange excludes index 20, so bytes 10 to 19 of the model type are the ten ASCII
        // characters of the model version.
        assertEquals("6407100001", new String(Arrays.copyOfRange(module.models.modelType, 10, 20), StandardCharsets.US_ASCII));
        assertEquals("6407100001", module.rx.modelVersion);
    }

    @Test
    public void programmingThatTimesOutShowsTheAlert() {
        String before = link.vehicle.get_unique_id();
        AlertDialog program = choose("On-Road", "Speed Car", "Weekend Racer");
        module.rx = null; // the vehicle is switched off as the model is confirmed
        program.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits up to 30 for the timeout alert; dialogTitled stays false until that dialog is
        // showing.
        assertTrue(Harness.waitFor(() -> dialogTitled(R.string.Alert_TimeoutWritingModel_Title), 30));
        // The failed write leaves the app's current vehicle as it was.
        assertEquals(before, link.vehicle.get_unique_id());
    }

    /** Home -> Select model -> category -> model, names the vehicle: the app asks to program it. */
    private AlertDialog choose(String category, String model, String name) {
        Harness.open(activity, R.id.image_button_select_model, ModelSelectFragment.class);
        tapRow(activity.findViewById(R.id.model_select_listview), category);
        ViewGroup tiles = activity.findViewById(R.id.model_select_subtype_vehicle_container);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // Each tile that shows the model name gets a click on its first child.
            if (shows(tiles.getChildAt(i), model)) {
                ((ViewGroup) tiles.getChildAt(i)).getChildAt(0).performClick();
            }
        }
        // The latest dialog after the tile tap is the naming dialog, and the view it was given is
        // the text field.
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(naming).getView()).setText(name);
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This call works only as a pause: the condition never holds, so the whole interval passes
        // and the next dialog can appear.
        Harness.waitFor(() -> false, 0.2);
        AlertDialog program = ShadowAlertDialog.getLatestAlertDialog();
        // The message check makes sure the dialog returned is the program prompt and not the
        // naming dialog still showing.
        assertEquals(activity.getString(R.string.Alert_ProgramVehicleModel_Message), shadowOf(program).getMessage().toString());
        return program;
    }

    private boolean dialogTitled(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns false while no dialog has shown yet or once it is dismissed; contentEquals
        // compares the title string with the dialog's CharSequence title.
        return dialog != null && dialog.isShowing() && activity.getString(title).contentEquals(shadowOf(dialog).getTitle());
    }

    private static byte[] asset(String path) throws Exception {
        // try-with-resources closes the asset stream once it has been read.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return in.readAllBytes();
        }
    }
}
