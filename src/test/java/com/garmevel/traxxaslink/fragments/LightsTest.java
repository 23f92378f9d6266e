package com.garmevel.traxxaslink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.customviews.SPSSwitchView;
import com.garmevel.traxxaslink.stubs.device.LinkModule;
import com.garmevel.traxxaslink.stubs.device.Sps;
import com.garmevel.traxxaslink.testing.Harness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LightsTest {
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) {
            Harness.close(app);
        }
    }

    @Test
    public void aSwitchTurnsItsLightOnAndThePanelReadsTheLightsBack() {
        MainActivity activity = linkedWith(false);
        // A non-V2 module must give the first panel fragment, and Harness.open returns a non-null
        // result for it.
        assertNotNull(Harness.open(activity, R.id.image_button_lights, DashboardSwitchFragment.class));
        // The two panels use different view ids, so each test passes its own channel ids to the
        // shared check.
        switchOnChannel2(activity, R.id.dashboard_switch_channel_1, R.id.dashboard_switch_channel_2);
    }

    @Test
    public void anSpsV2GetsTheSecondPanel() {
        MainActivity activity = linkedWith(true);
        assertNotNull(Harness.open(activity, R.id.image_button_lights, DashboardSwitch2Fragment.class));
        switchOnChannel2(activity, R.id.dashboard_switch2_channel_1, R.id.dashboard_switch2_channel_2);

        // The global dimming panel opens on the module's level and leaves it; - and the slider set it
        activity.findViewById(R.id.dashboard_switch2_global_dimming_toolbar_container).performClick();
        TextView shown = activity.findViewById(R.id.dashboard_switch2_global_dimming_textview);
        assertEquals("100%", shown.getText().toString());
        // assertFalse on the wait means the level stays at 100 for the whole second, so opening
        // the panel changes nothing on the module.
        assertFalse(Harness.waitFor(() -> sps.globalDimmer != 100, 1));
        activity.findViewById(R.id.dashboard_switch2_global_dimming_decrease_imagebutton).performClick();
        // One tap on minus lowers the module's level by one, to 99.
        assertTrue(Harness.waitFor(() -> sps.globalDimmer == 99, 3));
        SeekBar slider = activity.findViewById(R.id.dashboard_switch2_global_dimming_seekbar);
        // Half the bar's maximum is expected to set the module to 52, with the label following.
        slider.setProgress(slider.getMax() / 2);
        assertTrue(Harness.waitFor(() -> sps.globalDimmer == 52, 3));
        assertTrue(Harness.waitFor(() -> "52%".contentEquals(shown.getText()), 3));
    }

    /**
     * Set by linkedWith and read by the lambdas in the tests and helpers.
     */
    private Sps sps;

    /** The app linked to a vehicle with a lighting module (V2 or not) behind its ESC, on the Garage screen. */
    private MainActivity linkedWith(boolean v2) {
        LinkModule module = Harness.pairedDeviceInRange();
        // The second argument picks the V2 module.
        sps = Harness.spsBehind(module, v2);
        // in its high-beam mode the module lights channel 1 by itself
        sps.mode = 1;
        app = Harness.launchLinked();
        MainActivity activity = app.get();
        // Waits up to 10 for the link to report the lighting module before Garage is opened.
        assertTrue(Harness.waitFor(MainViewModel.i.link::isSpsConnected, 10));
        Harness.open(activity, R.id.image_button_garage, GarageFragment.class);
        return activity;
    }

    /** The panel shows channel 1 lit as the module reports it; a tap on channel 2 lights it on the module and the panel. */
    private void switchOnChannel2(MainActivity activity, int channel1Id, int channel2Id) {
        SPSSwitchView channel1 = activity.findViewById(channel1Id);
        SPSSwitchView channel2 = activity.findViewById(channel2Id);
        // Channel 1 is lit only because the module reports it, since the app has sent nothing yet.
        assertTrue(Harness.waitFor(channel1::getLighted, 5));
        assertFalse(channel2.getLighted());

        channel2.switchButton.performClick();
        assertTrue(Harness.waitFor(() -> sps.lightOn(1), 3));
        assertTrue(Harness.waitFor(channel2::getLighted, 3));
        // Lighting channel 2 leaves channel 1 on.
        assertTrue(sps.lightOn(0));
    }
}
