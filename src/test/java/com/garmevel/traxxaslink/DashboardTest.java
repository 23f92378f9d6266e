/*
 * Drives the dashboard through MainActivity under Robolectric and checks what its gauges show.
 * Each test starts the app with launchDashboard, which keeps the controller in app so tearDown can
 * close it. Gauges are then found by socket position in the DashboardLayoutView. assertShows polls
 * a gauge's digital label until it matches a value the test works out from the raw readings set on
 * the paired module. pings reads the static SoundPool of SoundPlayer to count warning sounds, and
 * tagged searches the view tree for a socket's edit button.
 */
package com.garmevel.traxxaslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmevel.traxxaslink.customviews.DashboardLayoutView;
import com.garmevel.traxxaslink.customviews.GaugeView;
import com.garmevel.traxxaslink.customviews.GridGaugeView;
import com.garmevel.traxxaslink.stubs.device.Board;
import com.garmevel.traxxaslink.stubs.device.LinkModule;
import com.garmevel.traxxaslink.testing.Harness;
import com.garmevel.traxxaslink.util.SoundPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        // app stays null if a test fails before launching, so only a launched app is closed.
        if (app != null) {
            Harness.close(app);
        }
    }

    @Test
    public void gaugesShowWhatTheAppComputesFromTheVehiclesRawReadings() {
        LinkModule module = Harness.pairedDeviceInRange();
        module.rx.devices.add(new Board(13, "DD0000000000000001", 1, 3, 0)); // a GPS expander 2
        module.rx.batteryAdc = 170;
        module.telemetry.tempAdc = 512;
        module.telemetry.motorPeriodUs = 10000;
        module.telemetry.gpsSpeed = 500; // 1/10 km/h
        module.telemetry.gpsQuality = 3;
        // The speed unit preference is written before launch so the dashboard reads it when it
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("GarmevelPrefsFile", Context.MODE_PRIVATE).edit()
                .putInt("kKey_Preferences_Units_Speed", 1).commit();
        MainActivity activity = launchDashboard();

        // the default model: equation set 1, 86 tooth spur, 17 tooth pinion; RPM in thousands
        assertShows(activity, 0, String.format(Locale.US, "%.1f", 60e6 / 10000 * 86 / 17 / 1000));
        // thermistor 10 kOhm against the 10 kOhm divider, beta from 100 kOhm at 25 C, 6725 Ohm at 100 C
        double beta = Math.log(100000 / 6725.0) / (1 / 298.15 - 1 / 373.15);
        // 512 of 1024 counts on a 3.3 V reference is 1.65 V, half the supply.
        double volts = 512 * 3.3 / 1024;
        // At 1.65 V the thermistor equals the 10 kOhm divider, so the log term is ln(0.1), about
        // -2.303. With beta near 4004, 1/T comes to about 0.002779, so T is about 359.8 K, 86.7 C,
        // and the label reads "188".
        double kelvin = 1 / (1 / 298.15 + Math.log((3.3 - volts) * 10000 / volts / 100000) / beta);
        assertShows(activity, 1, String.format(Locale.US, "%.0f", (kelvin - 273.15) * 1.8 + 32));
        // 500 tenths of a km/h make 50, the label expected with the speed unit preference at 1.
        assertShows(activity, 2, "50");
        // 170 × 32274 / 696320 is about 7.879 V, so the label reads "7.9".
        assertShows(activity, 3, String.format(Locale.US, "%.1f", 170 * 32274 / 696320.0));
    }

    @Test
    public void aReadingPastTheWarningLevelFlagsTheGaugeAndPings() {
        LinkModule module = Harness.pairedDeviceInRange();
        module.rx.batteryAdc = 170; // 7.88 V, above the voltage gauge's 6.6 V warning level
        int before = pings(); // the sound player outlives the app
        MainActivity activity = launchDashboard();
        // assertShows returns the gauge so its warning fields can be read again after the reading
        // changes.
        GaugeView volts = assertShows(activity, 3, "7.9");
        // A condition that never holds turns waitFor into a plain 2.5 s pause, long enough for a
        // wrongly raised warning to have pinged.
        Harness.waitFor(() -> false, 2.5);
        assertFalse(volts.warningStateEnabled);
        assertEquals(Color.WHITE, volts.digitalDisplayColor);
        assertEquals(before, pings());

        // 120 × 32274 / 696320 is about 5.562, under the 6.6 V level, so the label becomes "5.6".
        module.rx.batteryAdc = 120; // 5.56 V
        assertShows(activity, 3, "5.6");
        assertTrue(volts.warningStateEnabled);
        assertEquals(Color.RED, volts.digitalDisplayColor);
        // The ping may follow the label change, so up to 3 s is allowed for the count to rise past
        // the one taken before launch.
        assertTrue(Harness.waitFor(() -> pings() > before, 3));
    }

    @Test
    public void aGaugeAddedToAnEmptySocketIsKeptAcrossARestart() {
        MainActivity activity = launchDashboard();
        activity.findViewById(R.id.navbar_button_action).performClick();
        Harness.waitFor(() -> false, 0.3);
        Harness.tapRow(activity, R.id.dashboard_select_dashboard_listview, 1); // Grid Dashboard

        showControls(activity);
        // Socket 4 is empty on the grid dashboard, so its edit button is the view tagged with
        // position 4 under the tag_edit_button key.
        View add = tagged(layout(activity), R.string.tag_edit_button, 4);
        add.performClick();
        Harness.waitFor(() -> false, 0.3);
        Harness.tapRow(activity, R.id.sensors_listview, 2); // Speed
        // The gauge picker fills its container after the tap; one child there means the speed face
        // has been built.
        assertTrue(Harness.waitFor(() -> ((ViewGroup) activity.findViewById(R.id.dashboard_select_gauge_scrollview_content_container)).getChildCount() == 1, 2));
        ViewGroup face = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.dashboard_select_gauge_scrollview_content_container)).getChildAt(0);
        // The face's second child is tapped to open the gauge's edit list.
        face.getChildAt(1).performClick();
        Harness.waitFor(() -> false, 0.3);
        Harness.tapRow(activity, R.id.editgauge_listview, 0); // Warning Level
        activity.findViewById(R.id.warning_threshold_enabled_radiobutton).performClick();
        activity.findViewById(R.id.warning_threshold_value_button).performClick();
        AlertDialog value = Harness.dialog(activity.getString(R.string.Android_Alert_SetThresholdValue_Title), 1);
        ((EditText) shadowOf(value).getView()).setText("42");
        value.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitFor(() -> false, 0.2);
        activity.findViewById(R.id.navbar_button_action).performClick(); // Accept
        Harness.waitFor(() -> false, 0.3);
        activity.findViewById(R.id.navbar_button_action).performClick(); // Done
        Harness.waitFor(() -> false, 0.3);
        // The app is closed before it is launched again, so the added gauge can only come from
        // saved state, not from the live layout.
        Harness.close(app);

        // launchDashboard replaces app with the new controller, so tearDown closes the second
        // launch.
        GaugeView added = gauge(launchDashboard(), 4);
        assertTrue(added instanceof GridGaugeView);
        assertEquals("speed", added.gauge.get_typeName());
        assertTrue(added.thresholdEnabled);
        assertEquals(42f, added._thresholdValue, 0.01f);
    }

    private MainActivity launchDashboard() {
        app = Harness.launch();
        MainActivity activity = app.get();
        activity.findViewById(R.id.image_button_dashboard).performClick();
        // The layout is attached some time after the tap, so the test waits up to 2 s for it
        // before looking up any gauge.
        assertTrue(Harness.waitFor(() -> layout(activity) != null, 2));
        return activity;
    }

    private static DashboardLayoutView layout(MainActivity activity) {
        ViewGroup container = activity.findViewById(R.id.dashboard_layout_container);
        // Returning null while the container is empty lets callers use this as a wait condition.
        return container != null && container.getChildCount() > 0 ? (DashboardLayoutView) container.getChildAt(0) : null;
    }

    private static GaugeView gauge(MainActivity activity, int position) {
        // A linear scan by socket position; it gives null when no gauge sits there, which
        // assertShows turns into a failure.
        for (GaugeView gauge : layout(activity).gaugeViews) {
            if (gauge.position == position) {
                return gauge;
            }
        }
        return null;
    }

    private static GaugeView assertShows(MainActivity activity, int position, String label) {
        GaugeView gauge = gauge(activity, position);
        assertNotNull(gauge);
        // Readings arrive over the link, so the label is polled for up to 20 s. The boolean result
        // is ignored because the assertEquals below reports the last label if it never matched.
        Harness.waitFor(() -> label.equals(gauge.digitalDisplayLabel), 20);
        assertEquals(label, gauge.digitalDisplayLabel);
        return gauge;
    }

    /** A tap on the dashboard (its full-size button over the gauges) shows the bars and edit buttons. */
    private static void showControls(MainActivity activity) {
        layout(activity).getChildAt(1).performClick();
        Harness.waitFor(() -> false, 0.3);
    }

    private static View tagged(View view, int key, int position) {
        // Tags are Objects, so the position is boxed and compared with equals; a view with no tag
        // under that key does not match.
        if (Integer.valueOf(position).equals(view.getTag(key))) {
            return view;
        }
        // The search is depth-first with children in order, so the first match wins; a view that
        // is not a ViewGroup ends the descent.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = tagged(((ViewGroup) view).getChildAt(i), key, position);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int pings() {
        // The pool is a private static of SoundPlayer, read by reflection. It is null until a
        // sound is first loaded, which counts as no pings.
        SoundPool pool = ReflectionHelpers.getStaticField(SoundPlayer.class, "_soundPool");
        return pool != null ? shadowOf(pool).getResourcePlaybacks(R.raw.ping).size() : 0;
    }
}
