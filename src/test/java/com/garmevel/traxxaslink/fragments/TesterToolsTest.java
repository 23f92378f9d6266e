package com.garmevel.traxxaslink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.stubs.device.LinkModule;
import com.garmevel.traxxaslink.stubs.device.TesterTools;
import com.garmevel.traxxaslink.stubs.web.TagServer;
import com.garmevel.traxxaslink.testing.Harness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TesterToolsTest {
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) {
            Harness.close(app);
        }
    }

    @Test
    public void aKnockTheReceiverFeelsMakesThePlayerItInTheTagGame() throws Exception {
        TagServer.get();
        LinkModule module = Harness.pairedDeviceInRange();
        Harness.testerMode();
        app = Harness.launchLinked();
        MainActivity activity = app.get();
        Harness.open(activity, R.id.image_button_support, SupportFragment.class);
        Harness.open(activity, R.id.image_button_test, TestFragment.class);
        Harness.open(activity, R.id.test_tag, TestTagFragment.class);
        TextView status = activity.findViewById(R.id.test_tag_connection_status_textview);
        assertTrue(Harness.waitFor(() -> "Connection established".contentEquals(status.getText()), 10));
        assertTrue(TesterTools.of(module).accelInterval > 0);

        activity.findViewById(R.id.test_tag_source_high_frequency_radiobutton).performClick();
        TextView it = activity.findViewById(R.id.test_tag_it_textview);
        Harness.waitFor(() -> false, 1.5);
        assertEquals("", it.getText().toString());
        TesterTools.of(module).accel = new int[] {120, 0, 50};
        assertTrue(Harness.waitFor(() -> it.getText().length() > 0, 5));
        assertEquals(MainViewModel.i.uniqueShortId(), it.getText().toString());
    }
}
