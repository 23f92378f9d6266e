/*
 * Robolectric tests that drive the firmware update flow end to end against a simulated link module
 * that Harness sets up. Two tests go through startUpdate, which gives both boards older versions,
 * launches the activity, dismisses the discovery alert and starts the update from the updates
 * screen. The third test launches with the transmitter in its downloader and checks that the
 * update is offered at once. The tests share the app and activity fields, which tearDown closes,
 * and read link state through the shared MainViewModel.i, so startUpdate and openUpdates must run
 * after launch has set activity.
 */
package com.garmevel.traxxaslink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.fragments.FirmwareUpdatesFragment;
import com.garmevel.traxxaslink.fragments.SupportFragment;
import com.garmevel.traxxaslink.stubs.device.LinkModule;
import com.garmevel.traxxaslink.testing.Harness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Set by launch inside each test. It stays null if a test fails before launching, which is why
     * tearDown checks it.
     */
    private ActivityController<MainActivity> app;
    private MainActivity activity;

    @After
    public void tearDown() {
        if (app != null) {
            Harness.close(app);
        }
    }

    @Test
    public void updatesTheLinkedTransmitterAndReceiverToTheBundledFirmware() throws Exception {
        LinkModule module = Harness.pairedDeviceInRange();
        startUpdate(module);

        ProgressBar progress = activity.findViewById(R.id.firmware_perform_update_progressbar);
        // While the update runs, the progress bar must be visible and above zero, back must be
        // blocked and the screen kept on. All three are checked before the done button appears.
        assertTrue(Harness.waitFor(() -> progress.getVisibility() == View.VISIBLE && progress.getProgress() > 0, 40));
        assertTrue(activity.backDisabled);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Button done = activity.findViewById(R.id.firmware_perform_update_button);
        // The done button must show with the leave text once both boards finish, and back must be
        // enabled again by then.
        assertTrue(Harness.waitFor(() -> done.getVisibility() == View.VISIBLE
                && done.getText().toString().equals(activity.getString(R.string.Button_LeaveUpdateScreen)), 60));
        assertFalse(activity.backDisabled);

        // each board took its bundled image and runs the version in its header
        assertArrayEquals(new int[] {5, 2, 0}, module.tx.version);
        assertArrayEquals(new int[] {9, 3, 0}, module.rx.version);
        byte[] sent = Files.readAllBytes(new File(MainViewModel.i.getFirmwareFolderPath(), "tx_24_5_2_0.dwn").toPath());
        byte[] taken = module.tx.firmware.toByteArray();
        // The image body from byte 128 on must match exactly, and so must the first 117 bytes;
        // bytes 117 to 127 are left out of the comparison.
        assertArrayEquals(Arrays.copyOfRange(sent, 128, sent.length), Arrays.copyOfRange(taken, 128, taken.length));
        assertArrayEquals(Arrays.copyOf(sent, 117), Arrays.copyOf(taken, 117));

        done.performClick();
        // After leaving the update screen the app reads the transmitter version again, and 5.2.0
        // here shows that the new firmware is running.
        assertTrue(Harness.waitFor(() -> "5.2.0".equals(String.valueOf(MainViewModel.i.link.txVersion)), 10));
        openUpdates();
        ListView list = activity.findViewById(R.id.firmware_updates_listview);
        Button update = activity.findViewById(R.id.firmware_updates_button);
        // With both boards at the bundled versions, the update list is empty and its button
        // disabled.
        assertTrue(Harness.waitFor(() -> list.getAdapter().getCount() == 0 && !update.isEnabled(), 5));
    }

    @Test
    public void aTransmitterThatStopsAnsweringMidUpdateEndsItWithTheDisconnectAlert() {
        LinkModule module = Harness.pairedDeviceInRange();
        startUpdate(module);

        // The link is cut only once more than 128 bytes have reached the transmitter, so the loss
        // falls in the middle of the transfer and not before it starts.
        assertTrue(Harness.waitFor(() -> module.tx.firmware.size() > 128, 40));
        module.inRange = false;
        module.terminate(8); // the link's supervision timeout
        assertNotNull(Harness.dialog(activity.getString(R.string.PerformUpdate_Alert_TransmitterDisconnected_Title), 15));
        // The failed update must leave back enabled and the done button hidden.
        assertFalse(activity.backDisabled);
        assertEquals(View.GONE, activity.findViewById(R.id.firmware_perform_update_button).getVisibility());
    }

    @Test
    public void aTransmitterInItsDownloaderIsOfferedTheUpdateAtOnce() {
        LinkModule module = Harness.pairedDeviceInRange();
        // The module reports mode 1, a 0.0.0 transmitter and no receiver board. With this setup
        // the required-update alert appears on launch without going through startUpdate.
        module.mode = 1;
        module.tx.version = new int[] {0, 0, 0};
        module.rx = null;
        app = Harness.launch();
        activity = app.get();

        Harness.dialog(activity.getString(R.string.Alert_FirmwareUpdateRequired_Title), 25).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.waitFor(() -> activity.findViewById(R.id.firmware_updates_listview) != null, 3));
        ListView list = activity.findViewById(R.id.firmware_updates_listview);
        assertTrue(Harness.waitFor(() -> list.getAdapter().getCount() == 1, 3));
        // Only the transmitter row is listed, with a yellow icon instead of the green one that
        // startUpdate sees, and back stays blocked while the board waits in its downloader.
        assertEquals("Installed: 0.0.0, New: 5.2.0", text(list, 0, R.id.firmware_update_list_version_textview));
        assertEquals(R.drawable.statusbar_box_yellow_tx, image(list, 0));
        assertTrue(activity.backDisabled);
    }

    /** Home, the linked vehicle with older firmware than the bundled, the update screen with the updates chosen: Begin Update. */
    private void startUpdate(LinkModule module) {
        // Each board is one minor version below the bundled 5.2.0 and 9.3.0, so both boards are
        // listed as needing an update.
        module.tx.version = new int[] {5, 1, 0};
        module.rx.version = new int[] {9, 2, 0};
        app = Harness.launch();
        activity = app.get();
        // the update alert that the link's discovery brings up: not now
        Harness.dialog(null, 25).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The receiver must be connected and report an RX board type before the updates screen
        // opens, because the list is then expected to hold both boards.
        assertTrue(Harness.waitFor(() -> MainViewModel.i.link.isRxConnected() && GarmevelMessage.isRX(MainViewModel.i.link.rxBoardType), 10));

        openUpdates();
        ListView list = activity.findViewById(R.id.firmware_updates_listview);
        assertTrue(Harness.waitFor(() -> list.getAdapter().getCount() == 2, 5));
        assertEquals("TQi Transmitter", text(list, 0, R.id.firmware_update_list_device_textview));
        assertEquals("Installed: 5.1.0, New: 5.2.0", text(list, 0, R.id.firmware_update_list_version_textview));
        assertEquals(R.drawable.statusbar_box_green_tx, image(list, 0));
        assertEquals("Installed: 9.2.0, New: 9.3.0", text(list, 1, R.id.firmware_update_list_version_textview));

        activity.findViewById(R.id.firmware_updates_button).performClick();
        // Begin Update asks for confirmation first. The perform screen appears only after the
        // positive button, and the button on that screen then starts the transfer.
        Harness.dialog(activity.getString(R.string.AvailableUpdates_Alert_Title), 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.waitFor(() -> activity.findViewById(R.id.firmware_perform_update_button) != null, 3));
        activity.findViewById(R.id.firmware_perform_update_button).performClick();
    }

    /** Home -> Support -> Updates. */
    private void openUpdates() {
        // Both steps use activity, so call this only after launch has set it.
        Harness.open(activity, R.id.image_button_support, SupportFragment.class);
        Harness.open(activity, R.id.image_button_updates, FirmwareUpdatesFragment.class);
    }

    private static String text(ListView list, int row, int id) {
        // Builds a fresh row view from the adapter instead of reading the one on screen, so the
        // rows do not need to be laid out.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static int image(ListView list, int row) {
        ImageView view = list.getAdapter().getView(row, null, list).findViewById(R.id.firmware_update_list_device_imageview);
        // Returns the resource id that the row icon's drawable was created from, so tests can
        // compare it with R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
