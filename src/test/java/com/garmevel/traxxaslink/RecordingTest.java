/*
 * Robolectric tests of dashboard recordings. One test records the battery voltage while the
 * receiver's ADC value changes, plays the recording back from Media and checks the CSV it shares.
 * The other test deletes the sample recording from Media. Both helpers read the current view tree:
 * volts returns the label of the gauge at position 3, or null until the dashboard is shown, and
 * row finds a Media list row by its title, or returns null.
 */
package com.garmevel.traxxaslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevel.traxxaslink.customviews.DashboardLayoutView;
import com.garmevel.traxxaslink.customviews.GaugeView;
import com.garmevel.traxxaslink.stubs.device.LinkModule;
import com.garmevel.traxxaslink.testing.Harness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) {
            Harness.close(app);
        }
    }

    @Test
    public void aRecordingOfTheVehiclesTelemetryPlaysBackTheSameValuesAndSharesThemAsCsv() throws Exception {
        LinkModule module = Harness.pairedDeviceInRange();
        module.rx.batteryAdc = 170;
        Harness.microphone();
        app = Harness.launch();
        MainActivity activity = app.get();
        activity.findViewById(R.id.image_button_dashboard).performClick();
        // ADC 170 must first show as 7.9 on the gauge, so the recording opens with that value.
        assertTrue(Harness.waitFor(() -> "7.9".equals(volts(activity)), 20));

        // Record asks for the microphone first, and records once it is allowed.
        activity.findViewById(R.id.toolbar_dashboard_record_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the microphone permission is requested. The grant and the result are then delivered
        // by hand, because Robolectric shows no permission dialog.
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(Harness.waitFor(() -> MainViewModel.i.link.recordingDashboardTelemetry, 1));
        // The pause lets the first value span several samples before the ADC drops to 120, which
        // shows as 5.6.
        Harness.waitFor(() -> false, 1.5);
        module.rx.batteryAdc = 120;
        assertTrue(Harness.waitFor(() -> "5.6".equals(volts(activity)), 5));
        Harness.waitFor(() -> false, 1.5);
        activity.findViewById(R.id.toolbar_dashboard_stop_button).performClick();
        // the name offered, "Recording 1"
        Harness.dialog(activity.getString(R.string.Dashboard_Alert_RecordingName_Title), 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitFor(() -> false, 0.2);

        activity.onBackPressed();
        Harness.waitFor(() -> false, 0.3);
        activity.findViewById(R.id.image_button_media).performClick();
        Harness.waitFor(() -> false, 0.3);
        Harness.tapRow(activity, R.id.media_listview, row(activity, "Recording 1"));
        // Playback must show the values in the order they were recorded: 7.9 first, then 5.6.
        assertTrue(Harness.waitFor(() -> "7.9".equals(volts(activity)), 3));
        assertTrue(Harness.waitFor(() -> "5.6".equals(volts(activity)), 10));

        activity.findViewById(R.id.navbar_button_action).performClick(); // Email CSV
        // The started activity carries the send intent in EXTRA_INTENT, as a chooser does, and the
        // CSV comes through a content URI from the app's provider.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri csv = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.garmevel.traxxaslink.provider", csv.getAuthority());
        // (left open: closing it needs java.io opened to Robolectric on this JVM)
        InputStream in = activity.getContentResolver().openInputStream(csv);
        String[] rows = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
        // The voltage column is found by its header name, which matches gauge position 3. If the
        // header is missing, indexOf gives -1 and the split below throws.
        int column = Arrays.asList(rows[0].split(",")).indexOf("SensorInstance.Voltage[pos:3]");
        Set<String> recorded = new HashSet<>();
        for (int i = 1; i < rows.length; i++) {
            // The first column counts up in steps of 0.100: row 1 holds 0.000, row 2 holds 0.100
            // and row 11 holds 1.000.
            assertEquals(String.format(Locale.US, "%1.3f", (i - 1) / 10f), rows[i].split(",")[0]);
            recorded.add(rows[i].split(",")[column]);
        }
        // More than 30 rows means a header line and at least 30 samples.
        assertTrue(rows.length > 30);
        // Only the two ADC values may appear, both scaled the same way and printed with US
        // decimals: 170 gives 7.879 and 120 gives 5.562.
        assertEquals(Set.of(String.format(Locale.US, "%1.3f", 170 * 32274 / 696320f), String.format(Locale.US, "%1.3f", 120 * 32274 / 696320f)), recorded);
    }

    @Test
    public void aRecordingDeletedInMediaLeavesTheList() {
        app = Harness.launch();
        MainActivity activity = app.get();
        activity.findViewById(R.id.image_button_media).performClick();
        Harness.waitFor(() -> false, 0.3);
        ListView list = activity.findViewById(R.id.media_listview);
        // Sample Recording must already be listed; a null row here fails when it is unboxed to
        // int.
        int row = row(activity, "Sample Recording");
        // The long click is invoked directly, with the row as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        AlertDialog edit = Harness.dialog("Edit \"Sample Recording\"", 1);
        ((ViewGroup) shadowOf(edit).getView()).getChildAt(1).performClick(); // Delete "Sample Recording"
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitFor(() -> false, 0.2);

        assertNull(row(activity, "Sample Recording"));
        // The recording must also be gone from the store, not only from the list.
        assertNull(com.garmevel.traxxaslink.traxxasdb.TLDashboardRecording.recordingFromName("Sample Recording"));
    }

    /** What the dashboard's voltage gauge shows. */
    private static String volts(MainActivity activity) {
        ViewGroup container = activity.findViewById(R.id.dashboard_layout_container);
        // Returns null until the dashboard has been inflated, which lets waitFor poll before it
        // appears.
        if (container == null || container.getChildCount() == 0) {
            return null;
        }
        for (GaugeView gauge : ((DashboardLayoutView) container.getChildAt(0)).gaugeViews) {
            if (gauge.position == 3) {
                return gauge.digitalDisplayLabel;
            }
        }
        return null;
    }

    /** The row of Media's list that shows the recording of the given name. */
    private static Integer row(MainActivity activity, String name) {
        ListView list = activity.findViewById(R.id.media_listview);
        for (int i = 0; i < list.getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.media_list_title);
            // contentEquals compares the label's characters whatever CharSequence type the label
            // holds.
            if (title != null && name.contentEquals(title.getText())) {
                return i;
            }
        }
        // Returns null when no row matches, which the delete test asserts.
        return null;
    }
}
