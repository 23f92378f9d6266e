/*
 * Runs two tester-mode tools against stub hardware. The tag game test links to a stub module while
 * a stub tag server runs, pauses and resumes the screen, and expects this player to become it once
 * the module reports an acceleration on the high-frequency source. The SPS update test starts with
 * an SPS on version 0.9.0 and waits for the app to queue an SPS update. It then makes the update
 * screen's two taps and checks the image the module received, the new version and the emptied
 * pending list.
 */
package com.garmevel.traxxaslink.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.firmware.FirmwareVersionMonster;
import com.garmevel.traxxaslink.stubs.device.LinkModule;
import com.garmevel.traxxaslink.stubs.device.Sps;
import com.garmevel.traxxaslink.stubs.device.TesterTools;
import com.garmevel.traxxaslink.stubs.web.TagServer;
import com.garmevel.traxxaslink.testing.Harness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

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
        // The stub tag server is obtained before launch, so it is there when the tag screen
        // connects.
        TagServer.get();
        LinkModule module = Harness.pairedDeviceInRange();
        // Tester mode is set before launch, so the Support screen offers the test page.
        Harness.testerMode();
        app = Harness.launchLinked();
        MainActivity activity = app.get();
        Harness.open(activity, R.id.image_button_support, SupportFragment.class);
        Harness.open(activity, R.id.image_button_test, TestFragment.class);
        Harness.open(activity, R.id.test_tag, TestTagFragment.class);
        TextView status = activity.findViewById(R.id.test_tag_connection_status_textview);
        assertTrue(Harness.waitFor(() -> "Connection established".contentEquals(status.getText()), 10));
        // Once connected, the module has been given a positive accelerometer interval.
        assertTrue(TesterTools.of(module).accelInterval > 0);
        // the screen is left for a moment and comes back: the game goes on
        app.pause().stop();
        // The screen is stopped and started again, and the game is expected to keep going
        // afterwards.
        app.start().resume();

        activity.findViewById(R.id.test_tag_source_high_frequency_radiobutton).performClick();
        TextView it = activity.findViewById(R.id.test_tag_it_textview);
        // With no acceleration reported yet, the it field stays empty through the 1.5 wait.
        Harness.waitFor(() -> false, 1.5);
        assertEquals("", it.getText().toString());
        TesterTools.of(module).accel = new int[] {120, 0, 50};
        assertTrue(Harness.waitFor(() -> it.getText().length() > 0, 5));
        // The it field shows the app's short unique id, which marks this player as it.
        assertEquals(MainViewModel.i.uniqueShortId(), it.getText().toString());
    }

    @Test
    public void theSpsUpdateSendsTheBundledImageAndTheModuleThenRunsItsVersion() throws Exception {
        LinkModule module = Harness.pairedDeviceInRange();
        Sps sps = Harness.spsBehind(module, false);
        // The SPS starts below the bundled 1.0.0 image, so an update is due.
        sps.version = new int[] {0, 9, 0};
        TesterTools.of(module).spsFirmware(module, sps);
        Harness.testerMode();
        app = Harness.launchLinked();
        MainActivity activity = app.get();
        Link link = MainViewModel.i.link;
        FirmwareVersionMonster monster = FirmwareVersionMonster.sharedInstance();
        // The update monitor must have queued an SPS update before the test screen opens.
        assertTrue(Harness.waitFor(() -> monster.pendingUpdates.containsKey(GarmevelMessage.BoardType.BRD_SPS), 15));
        Harness.open(activity, R.id.image_button_support, SupportFragment.class);
        Harness.open(activity, R.id.image_button_test, TestFragment.class);
        Harness.open(activity, R.id.test_launch_sps_firmware_update_button, TestSPSFirmwareUpdateFragment.class);
        Button action = activity.findViewById(R.id.test_sps_firmware_update_action_button);
        TextView status = activity.findViewById(R.id.test_sp_firmware_update_status_testview);
        // the screen reads its clock at its first tick, 500 ms after it shows; a user taps later
        Harness.waitFor(() -> false, 1);

        action.performClick();
        // After the first tap the button reads Begin Update; the second tap starts the transfer.
        assertTrue(Harness.waitFor(() -> "Begin Update".contentEquals(action.getText()), 5));
        action.performClick();
        assertTrue(Harness.waitFor(() -> "The update is completed!".contentEquals(status.getText()), 20));
        // The image the module received must match the bundled sps_1_0_0.bin byte for byte.
        byte[] bundled = Files.readAllBytes(new File(MainViewModel.i.getFirmwareFolderPath(), "sps_1_0_0.bin").toPath());
        assertArrayEquals(bundled, TesterTools.of(module).spsImage);
        // After the update the SPS links again and reports version 1.0.0.
        assertTrue(Harness.waitFor(() -> link.isSpsConnected() && "1.0.0".equals(String.valueOf(link.spsVersion)), 10));
        // The finished update also clears the monitor's pending list.
        assertTrue(Harness.waitFor(() -> monster.pendingUpdates.isEmpty(), 5));
    }
}
