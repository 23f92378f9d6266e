/*
 * Covers three behaviours reached from Support: the display timeout preference's window flag, the
 * help toggle that loads a bundled page into a web view, and the speed unit preference carried
 * into drag-race results. preferences opens Support and then Preferences, launching the app only
 * on its first call, so a test can arrange stub devices before launch. segmented finds a
 * preference row and builds its view, so the returned item's radio group can be clicked.
 */
package com.garmevel.traxxaslink.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.customviews.DTSLaneResultView;
import com.garmevel.traxxaslink.stubs.device.DtsTree;
import com.garmevel.traxxaslink.testing.DtsDriver;
import com.garmevel.traxxaslink.testing.Harness;
import com.garmevel.traxxaslink.traxxasdb.TLDTSResults;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest {
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        // app stays null if a test fails before preferences launches it.
        if (app != null) {
            Harness.close(app);
        }
    }

    private MainActivity preferences() {
        // Launch is put off until here, so devices arranged earlier in a test are in place when
        // the app starts.
        if (app == null) {
            app = Harness.launch();
        }
        Harness.open(app.get(), R.id.image_button_support, SupportFragment.class);
        Harness.open(app.get(), R.id.image_button_preferences, PreferencesFragment.class);
        return app.get();
    }

    /** The row of the given preference, with its controls built as the list shows them. */
    private static PreferencesFragment.SegmentedItem segmented(MainActivity activity, String preference) {
        ListView list = activity.findViewById(R.id.preferences_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof PreferencesFragment.SegmentedItem && ((PreferencesFragment.SegmentedItem) item).preference.equals(preference)) {
                // The item's controls, such as its radio group, are set only when the adapter
                // builds the row's view.
                list.getAdapter().getView(i, null, list);
                return (PreferencesFragment.SegmentedItem) item;
            }
        }
        // Fails the test when no segmented row carries that preference key.
        throw new AssertionError("no row " + preference);
    }

    @Test
    public void displayTimeoutKeepsTheScreenOnOnlyWhenSetOff() {
        MainActivity activity = preferences();
        PreferencesFragment.SegmentedItem timeout = segmented(activity, "displayTimeout");
        boolean[] keptOn = new boolean[3];
        // Clicks each of the three choices in turn and reads the keep-screen-on bit straight after
        // each click.
        for (int i = 0; i < 3; i++) {
            timeout.radioGroup.getChildAt(i).performClick();
            keptOn[i] = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        }
        // 0 the screen times out, 1 it stays on, 2 it stays on only on the dashboard
        assertArrayEquals(new boolean[] { false, true, false }, keptOn);
    }

    @Test
    public void helpButtonOpensTheScreensPageAndClosesIt() throws Exception {
        MainActivity activity = preferences();
        activity.findViewById(R.id.navbar_button_help).performClick();
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment).getView();
        // The web view is the first child of the container tagged helpTag inside the current
        // fragment's view.
        WebView page = (WebView) ((ViewGroup) screen.findViewWithTag("helpTag")).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url.endsWith("/TLPreferencesViewController.html"));
        // The loaded URL is a file URI, so the page is read straight from disk.
        String html = Files.readString(new File(URI.create(url)).toPath());
        assertTrue(html.contains("style_dark.css") && html.contains("<h1>Preferences</h1>"));

        activity.findViewById(R.id.navbar_button_help).performClick();
        // A second click removes the help container and clears the nav bar's help state.
        assertNull(screen.findViewWithTag("helpTag"));
        assertFalse(activity.navBar.showingHelp);
    }

    @Test
    public void speedUnitChosenInPreferencesShowsInTheRaceResults() {
        DtsTree tree = DtsDriver.treeNotYetInRange();
        MainActivity activity = preferences();
        segmented(activity, "kKey_Preferences_Units_Speed").radioGroup.getChildAt(1).performClick(); // km/h

        // Two backs return from Preferences through Support to Home, where openDts starts.
        DtsDriver.back(activity);
        DtsDriver.back(activity);
        DtsDriver.openDtsThenLinkTo(app, tree);
        DtsDriver.tap(activity, R.id.image_button_dts_start_race);
        DtsDriver.tap(activity, R.id.dts_start_race_lane1_racer_button);
        DtsDriver.tapRow(activity.findViewById(R.id.dts_start_race_racers_listview), 0);
        DtsDriver.tap(activity, R.id.dts_start_race_start_button);
        DtsDriver.runTheRace(activity, tree, new DtsTree.Run(0.12, 2.50), new DtsTree.Run(0.08, 2.52));

        // The saved result is in mph, and the label is expected to show it times 1.60934 to two
        // places: 10 mph would read "16.09".
        float mph = TLDTSResults.findResultsWithIdentifier(tree.raceId).get_lane1VehicleSpeedValue();
        DTSLaneResultView lane1 = activity.findViewById(R.id.dts_results_lane_1_dtslaneresultsview);
        assertEquals(String.format(Locale.getDefault(), "%1.2f", mph * 1.60934f), lane1.speedTextView.getText().toString());
        assertEquals("km/h", ((TextView) activity.findViewById(R.id.dts_results_speed_label_textview)).getText().toString());
    }
}
