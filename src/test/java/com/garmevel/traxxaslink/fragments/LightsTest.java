package com.garmevel.traxxaslink.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        LinkModule module = Harness.pairedDeviceInRange();
        Harness.escBehind(module);
        Sps sps = Sps.install(module, false);
        // in its high-beam mode the module lights channel 1 by itself
        sps.mode = 1;
        app = Harness.launchLinked();
        MainActivity activity = app.get();
        assertTrue(Harness.waitFor(MainViewModel.i.link::isSpsConnected, 10));

        activity.pushFragment(R.layout.fragment_dashboard_switch);
        SPSSwitchView[] channel = new SPSSwitchView[1];
        assertTrue(Harness.waitFor(() -> (channel[0] = activity.findViewById(R.id.dashboard_switch_channel_1)) != null && channel[0].getLighted(), 5));
        SPSSwitchView channel2 = activity.findViewById(R.id.dashboard_switch_channel_2);
        assertFalse(channel2.getLighted());

        channel2.switchButton.performClick();
        assertTrue(Harness.waitFor(() -> sps.lightOn(1), 3));
        assertTrue(Harness.waitFor(channel2::getLighted, 3));
        assertTrue(sps.lightOn(0));
    }
}
