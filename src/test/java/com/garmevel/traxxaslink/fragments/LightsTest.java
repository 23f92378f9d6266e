package com.garmevel.traxxaslink.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.customviews.SPSSwitchView;
import com.garmevel.traxxaslink.stubs.device.Board;
import com.garmevel.traxxaslink.stubs.device.Esc;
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
    public void aSwitchTurnsItsLightOnAndTheSwitchReadsItBack() {
        LinkModule module = Harness.deviceInRange();
        new Esc(new Board(20, "EC0000000000000001", 1, 3, 0), 7).install(module);
        Sps sps = new Sps(false).install(module);
        app = Harness.launchLinked(module);
        MainActivity activity = app.get();
        assertTrue(Harness.waitFor(MainViewModel.i.link::isSpsConnected, 10));

        activity.pushFragment(R.layout.fragment_dashboard_switch);
        SPSSwitchView[] channel = new SPSSwitchView[1];
        assertTrue(Harness.waitFor(() -> (channel[0] = activity.findViewById(R.id.dashboard_switch_channel_2)) != null && channel[0].getAlpha() == 1f, 5));
        assertFalse(sps.lightOn(1));
        channel[0].switchButton.performClick();
        assertTrue(Harness.waitFor(() -> sps.lightOn(1), 3));
        assertTrue(Harness.waitFor(channel[0]::getLighted, 3));
    }
}
