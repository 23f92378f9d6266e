/*
 * Covers the single-race DTS flow from MainActivity: a setup saved and loaded, a race started on a
 * DtsTree, its results screen and shared timeslip, an abort, diagnostics and racer editing. The
 * tree object records what the app sent (tree mode, staging mode, race time and whether it is
 * racing) and receives lane runs through DtsDriver.runTheRace. Results are then checked in the
 * TLDTSResults record and in the DTSLaneResultView fields. Screens are reached with DtsDriver taps
 * and confirmed with waitForScreen or by the type of the current fragment.
 */
package com.garmevel.traxxaslink;

import static com.garmevel.traxxaslink.testing.DtsDriver.answer;
import static com.garmevel.traxxaslink.testing.DtsDriver.back;
import static com.garmevel.traxxaslink.testing.DtsDriver.dialogView;
import static com.garmevel.traxxaslink.testing.DtsDriver.longPressRow;
import static com.garmevel.traxxaslink.testing.DtsDriver.tap;
import static com.garmevel.traxxaslink.testing.DtsDriver.tapNavAction;
import static com.garmevel.traxxaslink.testing.DtsDriver.tapRow;
import static com.garmevel.traxxaslink.testing.DtsDriver.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmevel.traxxaslink.customviews.DTSDiagnosticsView;
import com.garmevel.traxxaslink.customviews.DTSLaneResultView;
import com.garmevel.traxxaslink.fragments.DTSDiagnosticsFragment;
import com.garmevel.traxxaslink.fragments.DTSFragment;
import com.garmevel.traxxaslink.fragments.DTSResultsFragment;
import com.garmevel.traxxaslink.fragments.DTSStartRaceFragment;
import com.garmevel.traxxaslink.fragments.DTSWaitingFragment;
import com.garmevel.traxxaslink.stubs.device.DtsTree;
import com.garmevel.traxxaslink.testing.DtsDriver;
import com.garmevel.traxxaslink.testing.Harness;
import com.garmevel.traxxaslink.testing.Screens;
import com.garmevel.traxxaslink.traxxasdb.TLDTSRacer;
import com.garmevel.traxxaslink.traxxasdb.TLDTSResults;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** DTS drag racing from the DTS menu: setup, racers, a race and its results, abort, diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class DtsRaceTest {
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) {
            Harness.close(app);
        }
    }

    @Test
    public void aRaceIsSetUpRunTimedAndItsTimeslipShared() throws Exception {
        DtsTree tree = DtsDriver.treeNotYetInRange();
        app = Harness.launch();
        MainActivity activity = DtsDriver.openDtsThenLinkTo(app, tree);
        // The link to the tree comes up asynchronously, so the test waits up to 5 s before opening
        // setup.
        assertTrue(Harness.waitFor(() -> MainViewModel.i.link.isDtsConnected(), 5));

        // Setup: sportsman tree, EZ staging and a 7.5 s race time, saved under a name; then the pro
        // tree, and the saved setup loaded again
        tap(activity, R.id.image_button_dts_setup);
        tap(activity, R.id.dts_setup_tree_mode_sportsman_radiobutton);
        tap(activity, R.id.dts_setup_staging_mode_ez_radiobutton);
        // The race time row is found by its label text, not by its position.
        Screens.tapRow(activity.findViewById(R.id.dts_setup_detail_listview), activity.getString(R.string.Label_RaceTime));
        ((EditText) dialogView()).setText("7.5");
        answer(AlertDialog.BUTTON_POSITIVE);
        // a number that doesn't parse leaves the race time as it was
        Screens.tapRow(activity.findViewById(R.id.dts_setup_detail_listview), activity.getString(R.string.Label_RaceTime));
        ((EditText) dialogView()).setText(".");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Saving happens on the load/save screen, whose nav action asks for a name, here "Club
        // Night".
        tap(activity, R.id.dts_setup_load_save_imagebutton);
        tapNavAction(activity);
        ((EditText) dialogView()).setText("Club Night");
        answer(AlertDialog.BUTTON_POSITIVE);
        back(activity);
        // The tree mode is switched to pro before loading, so the radio group check shows that the
        // load restored sportsman.
        tap(activity, R.id.dts_setup_tree_mode_pro_radiobutton);
        tap(activity, R.id.dts_setup_load_save_imagebutton);
        tapRow(activity.findViewById(R.id.dts_setup_configuration_listview), 0);
        // Loading a saved setup asks for confirmation first.
        answer(AlertDialog.BUTTON_POSITIVE);
        RadioGroup treeMode = activity.findViewById(R.id.dts_setup_tree_mode_radiogroup);
        assertEquals(R.id.dts_setup_tree_mode_sportsman_radiobutton, treeMode.getCheckedRadioButtonId());
        back(activity);

        // Start race: the local racer in lane 1, both lanes
        tap(activity, R.id.image_button_dts_start_race);
        tap(activity, R.id.dts_start_race_lane1_racer_button);
        // Row 0 of the racers list is the local racer, shown on the results screen as "You".
        tapRow(activity.findViewById(R.id.dts_start_race_racers_listview), 0);
        tap(activity, R.id.dts_start_race_start_button);
        waitForScreen(activity, DTSWaitingFragment.class);
        // The setup reaches the tree on start; 7500 ms is the 7.5 s entered, left unchanged by the
        // "." entry.
        assertEquals("the tree keeps the setup it was sent", 1, tree.treeMode);
        assertEquals(1, tree.stageMode);
        assertEquals(7500, tree.raceMs);

        // Lane 1 is quicker down the track, lane 2 off the line: on a sportsman tree (green 0.5 s
        // after the last amber) 0.62 + 2.50 s against 0.58 + 2.52 s, so lane 2 wins
        DtsDriver.runTheRace(activity, tree, new DtsTree.Run(0.12, 2.50), new DtsTree.Run(0.08, 2.52));
        TLDTSResults stored = TLDTSResults.findResultsWithIdentifier(tree.raceId);
        // The stored reaction time includes the 0.5 s delay: 0.12 + 0.5 = 0.62.
        assertEquals(0.62f, stored.get_lane1ReactionTimeValue(), 1e-6);
        assertEquals(2.52f, stored.get_lane2ElapsedTimeValue(), 1e-6);
        assertEquals(2, stored.get_winnerValue());
        // Even acceleration over 66 ft in 2.5 s ends near 36 mph; the trap times the last 10 in
        assertEquals(35.89f, stored.get_lane1VehicleSpeedValue(), 0.01f);
        DTSLaneResultView lane1 = activity.findViewById(R.id.dts_results_lane_1_dtslaneresultsview);
        DTSLaneResultView lane2 = activity.findViewById(R.id.dts_results_lane_2_dtslaneresultsview);
        assertEquals("You", lane1.racerNameTextView.getText().toString());
        // Elapsed time is shown with three decimals.
        assertEquals("2.500", lane1.elapsedTimeTextView.getText().toString());
        assertEquals("35.89", lane1.speedTextView.getText().toString());
        // The loser's winner badge is INVISIBLE rather than GONE, so the layout keeps its space.
        assertEquals(View.VISIBLE, lane2.outcomeWinnerContainer.getVisibility());
        assertEquals(View.INVISIBLE, lane1.outcomeWinnerContainer.getVisibility());

        // The timeslip is shared as a JPEG through the app's file provider
        tap(activity, R.id.toolbar_race_results_share_button);
        // The share goes through a chooser, so the share intent itself is the started intent's
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        Uri slip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must carry the app's provider authority so the receiving app can read the
        // JPEG.
        assertEquals("com.garmevel.traxxaslink.provider", slip.getAuthority());

        // Race history lists the race and opens its results
        activity.getSupportFragmentManager().popBackStack(DTSFragment.class.getSimpleName(), 0);
        waitForScreen(activity, DTSFragment.class);
        tap(activity, R.id.image_button_dts_race_history);
        LinearLayout completed = activity.findViewById(R.id.dts_race_history_completed_container);
        // One completed race is listed; tapping it opens its results.
        assertEquals(1, completed.getChildCount());
        tap(completed.getChildAt(0));
        waitForScreen(activity, DTSResultsFragment.class);
    }

    @Test
    public void aRaceIsAbortedWhileWaiting() {
        DtsTree tree = DtsDriver.treeNotYetInRange();
        app = Harness.launch();
        MainActivity activity = DtsDriver.openDtsThenLinkTo(app, tree);
        tap(activity, R.id.image_button_dts_start_race);
        tap(activity, R.id.dts_start_race_start_button);
        waitForScreen(activity, DTSWaitingFragment.class);
        // Starting the race sets the tree racing while the waiting screen shows.
        assertTrue(tree.racing);

        tap(activity, R.id.dts_waiting_abort_race_button);
        waitForScreen(activity, DTSStartRaceFragment.class);
        // Abort stops the tree, returns to the start screen and shows the success toast.
        assertFalse(tree.racing);
        assertEquals(activity.getString(R.string.RaceInProgress_Alert_AbortSuccessful_Message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLaunchWithTheFinishUnitOffOpensDiagnostics() {
        DtsTree tree = DtsDriver.treeNotYetInRange();
        // With the finish unit off, the tree reports its beams as unknown.
        tree.finishUnitOn = false;
        app = Harness.launch();
        MainActivity activity = DtsDriver.openDtsThenLinkTo(app, tree);
        tap(activity, R.id.image_button_dts_start_race);
        tap(activity, R.id.dts_start_race_start_button);

        // The completion's beams: the finish unit's are unknown, so the race is not started
        waitForScreen(activity, DTSDiagnosticsFragment.class);
        DTSDiagnosticsView diagnostics = activity.findViewById(R.id.dts_diagnostics_view);
        // The stage unit's readings come through, while the finish unit's fields stay false.
        assertTrue(diagnostics.stageConnected);
        assertFalse(diagnostics.finishConnected);
        assertTrue(diagnostics.stageLane2StageBeamOn);
        assertFalse(diagnostics.finishLane2FinishBeamOn);
        // Stage battery ADC 900 of 1023; a 30 °C laser reads 86 °F
        assertEquals(4, diagnostics.stageBatteryLevel);
        assertEquals(86f, diagnostics.stageLaserTemp, 0.5f);

        // With the finish unit on, the menu's Diagnostics asks the tree again
        tree.finishUnitOn = true;
        activity.getSupportFragmentManager().popBackStack(DTSFragment.class.getSimpleName(), 0);
        waitForScreen(activity, DTSFragment.class);
        tap(activity, R.id.image_button_dts_diagnostics);
        waitForScreen(activity, DTSDiagnosticsFragment.class);
        DTSDiagnosticsView checked = activity.findViewById(R.id.dts_diagnostics_view);
        // The view stays hidden until the tree answers, so the test waits for it to become
        // visible.
        assertTrue(Harness.waitFor(() -> checked.getVisibility() == View.VISIBLE, 3));
        assertTrue(checked.finishConnected);
        assertTrue(checked.finishLane2FinishBeamOn);
    }

    @Test
    public void aRacerIsAddedWithALibraryPhotoAndDeleted() throws Exception {
        // The system photo picker is there (SDK extension R 2)
        ShadowSystemProperties.override("build.version.extensions.r", "2");
        app = Harness.launch();
        MainActivity activity = DtsDriver.openDts(app);
        tap(activity, R.id.image_button_dts_all_racers);
        tapNavAction(activity);
        EditText name = activity.findViewById(R.id.edit_racer_name_edittext);
        name.setText("Dana");
        // The Done action commits the name before the avatar is chosen.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);

        tap(activity, R.id.edit_racer_avatar_imagebutton);
        RadioGroup sources = (RadioGroup) dialogView();
        for (int i = 0; i < sources.getChildCount(); i++) {
            // The photo library choice is found by its tag, not by its position in the group.
            if ("photolibrary".equals(sources.getChildAt(i).getTag())) {
                tap(sources.getChildAt(i));
            }
        }
        // Confirming launches the picker for a result; the photo file only has to exist before
        // that result is delivered below.
        answer(AlertDialog.BUTTON_POSITIVE);
        File photo = new File(activity.getCacheDir(), "photo.png");
        // A solid 300 × 200 image is written as a PNG to the cache directory and returned as the
        // picked photo.
        Bitmap green = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF2E9E4F);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker's own intent is answered with RESULT_OK and the file URI as data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // A short pause lets the result be handled before the racer is saved.
        Harness.waitFor(() -> false, 0.05);
        tapNavAction(activity);

        TLDTSRacer dana = TLDTSRacer.findRacerWithName("Dana");
        // The racer's image bytes, as lowercase hex, name the avatar file: digest + ".avatar" in
        // the files directory.
        StringBuilder digest = new StringBuilder();
        for (byte b : dana.get_image()) {
            digest.append(String.format("%02x", b));
        }
        Bitmap avatar = BitmapFactory.decodeFile(new File(activity.getFilesDir(), digest + ".avatar").getPath());
        // The 300 px wide photo is scaled down to 128 px.
        assertEquals("the picked photo, scaled for an avatar", 128, avatar.getWidth());
        ListView racers = activity.findViewById(R.id.racers_listview);
        // Dana is row 0 of two racers.
        assertEquals(2, racers.getAdapter().getCount());
        assertEquals("Dana", ((TextView) racers.getAdapter().getView(0, null, racers).findViewById(R.id.list_item_racer_name_textview)).getText().toString());

        // Confirming the delete leaves one row and one stored racer.
        longPressRow(racers, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, racers.getAdapter().getCount());
        assertEquals(1, TLDTSRacer.allRacers().length);
    }

    @Test
    public void withoutTheTreeTheScreensAskForIt() {
        // Bluetooth is on, but no tree has been linked.
        Harness.bluetoothOn(true);
        app = Harness.launch();
        MainActivity activity = DtsDriver.openDts(app);
        String linkRequired = activity.getString(R.string.Alert_DTSStartLinkRequired_Message);

        // Diagnostics refuses with the link-required toast, and the menu stays on screen.
        tap(activity, R.id.image_button_dts_diagnostics);
        assertEquals(linkRequired, ShadowToast.getTextOfLatestToast());
        assertTrue(DtsDriver.screen(activity) instanceof DTSFragment);

        // The start race screen opens, but starting shows the same toast and stays on that screen.
        tap(activity, R.id.image_button_dts_start_race);
        tap(activity, R.id.dts_start_race_start_button);
        assertEquals(linkRequired, ShadowToast.getTextOfLatestToast());
        assertTrue(DtsDriver.screen(activity) instanceof DTSStartRaceFragment);
    }
}
