package com.garmevel.traxxaslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.ValueSliderView;
import com.garmevel.traxxaslink.fragments.GarageFragment;
import com.garmevel.traxxaslink.fragments.LaunchControlFragment;
import com.garmevel.traxxaslink.fragments.StabilityControlFragment;
import com.garmevel.traxxaslink.stubs.device.Board;
import com.garmevel.traxxaslink.stubs.device.LinkModule;
import com.garmevel.traxxaslink.testing.Harness;
import com.garmevel.traxxaslink.util.StringUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Stability control, launch control and training mode, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VehicleModesTest {
    /**
     * Left null by a test that fails before launching, which is why tearDown checks it.
     */
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) {
            Harness.close(app);
        }
    }

    @Test
    public void stabilityControlSetsTheModeAndTheLevel() {
        LinkModule module = Harness.pairedDeviceInRange();
        module.modes.rxParms.get(2)[1] = 30; // the drift throttle assist's level
        // Launched only after the module is set up, so the app sees the preset level when it
        // links.
        app = Harness.launchLinked();
        MainActivity activity = app.get();

        // Garage is opened first, and the stability-control icon is clicked from there.
        Harness.open(activity, R.id.image_button_garage, GarageFragment.class);
        Harness.open(activity, R.id.image_button_stability_control, StabilityControlFragment.class);
        // The mode picker must be shown before the gyro button can be clicked.
        assertTrue(Harness.waitFor(() -> visible(activity, R.id.stability_mode_select_container_view), 5));
        ((RadioButton) activity.findViewById(R.id.stability_drift_mode_gyro_radiobutton)).performClick();
        // The choice reaches the module as parameter set 1 with 2 in its first slot; containsKey
        // guards the get, which would give null before the write.
        assertTrue(Harness.waitFor(() -> module.modes.rxParms.containsKey(1) && module.modes.rxParms.get(1)[0] == 2, 2));

        // Once the mode is set, the main controls show and the level slider can be moved.
        assertTrue(Harness.waitFor(() -> visible(activity, R.id.stability_main_controls_container_view), 5));
        Harness.slide(activity.findViewById(R.id.stability_control_slider), 80);
        // the slider's 80 % is 101 of the receiver's 127
        assertTrue(Harness.waitFor(() -> module.effects.values.get(7) == 101, 2));

        activity.onBackPressed();
        // A condition that is never true makes waitFor a plain half-second pause while the back
        // navigation finishes.
        Harness.waitFor(() -> false, 0.5);
        // Reopening builds the screen again, so the checks below see what it shows on a fresh
        // open.
        Harness.open(activity, R.id.image_button_stability_control, StabilityControlFragment.class);
        assertTrue(Harness.waitFor(() -> visible(activity, R.id.stability_main_controls_container_view), 5));
        assertTrue(((RadioButton) activity.findViewById(R.id.stability_drift_mode_gyro_radiobutton)).isChecked());
        ValueSliderView level = activity.findViewById(R.id.stability_control_slider);
        // The slider shows 80 again with zero tolerance, and its title names gyro gain, matching
        // the mode picked.
        assertEquals(80, level.value(), 0);
        assertEquals(StringUtil.loc(R.string.TSM_GyroGain).toUpperCase(), ((TextView) level.findViewById(R.id.value_slider_title_textview)).getText());
        // showing the assist's state leaves its level as it was
        assertTrue(((CheckBox) activity.findViewById(R.id.stability_throttle_assist_checkbox)).isChecked());
        // Parameter set 2's second slot still holds the 30 written before launch.
        assertEquals(30, module.modes.rxParms.get(2)[1]);
    }

    @Test
    public void launchControlFindsTheESCInConfigModeReturnsToRunAndSetsTheTorque() {
        LinkModule module = Harness.pairedDeviceInRange();
        // An ESC board is added behind the receiver so the launch-control screen has one to find.
        Board esc = new Board(GarmevelMessage.BoardType.BRD_CASTLE_SMART_ESC.getVal(), "0C0D0E0F1011121314", 1, 0, 0);
        module.rx.devices.add(esc);
        module.effects.values.put(6, 32); // torque
        // the catalogue's Drag Car (model versions 6907...), driven by a transmitter that is no
        // TQi3 one: only then does Garage offer launch control
        module.rx.model = "69075";
        module.rx.modelVersion = "6907500001";
        module.tx.type = GarmevelMessage.BoardType.BRD_BLE_TX.getVal();
        app = Harness.launchLinked();
        MainActivity activity = app.get();

        Harness.open(activity, R.id.image_button_garage, GarageFragment.class);
        Harness.open(activity, R.id.image_button_launch_control, LaunchControlFragment.class);
        // Opening the screen first moves the module's system mode to 2; then it must return to 1,
        // with the link also recording run mode.
        assertTrue(Harness.waitFor(() -> module.systemMode == 2, 3));
        assertTrue(Harness.waitFor(() -> module.systemMode == 1
                && MainViewModel.i.link.lastKnownSystemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN, 5));
        // Back navigation is enabled again once the system is in run mode.
        assertFalse(activity.backDisabled);

        // the table showed the ESC; back in run mode the torque is read: 32 of 2 to 63 is 49 %
        ValueSliderView torque = activity.findViewById(R.id.launch_control_slider);
        // Math.round compares whole percents: 32 is 30 steps of the 61 from 2 to 63, about 49.2.
        assertTrue(Harness.waitFor(() -> Math.round(torque.value()) == 49, 6));
        // The blocking view is hidden once the torque has been read.
        assertFalse(visible(activity, R.id.launch_control_blocking_view));
        Harness.slide(torque, 100);
        // Sliding to 100 writes the top of the range, 63, to effect 6.
        assertTrue(Harness.waitFor(() -> module.effects.values.get(6) == 63, 2));
    }

    @Test
    public void trainingModeSetsUpWithTheKnobAndEntersTraining() {
        LinkModule module = Harness.pairedDeviceInRange();
        // The knob reading of 767 is expected to show as 75% during setup.
        module.effects.knob = 767;
        app = Harness.launchLinked();
        MainActivity activity = app.get();

        // Training mode opens straight from the home icon, with no Garage step.
        activity.findViewById(R.id.image_button_training_mode).performClick();
        // The main button may be added after the click, so the helper waits for it to exist.
        Button main = waitForView(activity, R.id.training_mode_main_button);
        assertTrue(Harness.waitFor(() -> main.getVisibility() == View.VISIBLE, 2));
        main.performClick();
        // The first press puts the module into training setup mode; the second press, below, puts
        // it into training mode itself.
        assertTrue(Harness.waitFor(() -> module.mode == GarmevelMessage.Mode.TRX_TRAINING_MODE_SETUP.getVal(), 2));
        TextView percent = activity.findViewById(R.id.training_mode_percentage_textview);
        assertTrue(Harness.waitFor(() -> "75%".contentEquals(percent.getText()), 2));

        main.performClick();
        assertTrue(Harness.waitFor(() -> module.mode == GarmevelMessage.Mode.TRX_TRAINING_MODE.getVal(), 2));
        // The status line then shows the localized training-mode text.
        assertTrue(Harness.waitFor(() -> StringUtil.loc(R.string.TrainingMode_Status_TrainingMode)
                .contentEquals(((TextView) activity.findViewById(R.id.training_mode_status_textview)).getText()), 2));
    }

    @Test
    public void withoutALinkTrainingModeStaysShut() {
        // Bluetooth is on but no paired device is set up, and the plain launch makes no link.
        Harness.bluetoothOn(true);
        app = Harness.launch();
        MainActivity activity = app.get();

        activity.findViewById(R.id.image_button_training_mode).performClick();
        // A half-second pause lets the toast be posted before it is read.
        Harness.waitFor(() -> false, 0.5);
        assertEquals(StringUtil.loc(R.string.Alert_TransmitterLinkRequired_Message), ShadowToast.getTextOfLatestToast());
        // Nothing was pushed on the back stack, so the screen never opened.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * False both when the view is not yet in the hierarchy and when it is hidden.
     */
    private static boolean visible(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * The wait's result is not checked: if the view never appears within a second the return is
     * null, and the generic type comes from the caller's assignment.
     */
    private static <T extends View> T waitForView(MainActivity activity, int id) {
        Harness.waitFor(() -> activity.findViewById(id) != null, 1);
        return activity.findViewById(id);
    }
}
