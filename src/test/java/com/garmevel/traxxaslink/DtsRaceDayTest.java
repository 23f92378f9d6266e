/*
 * Runs DTS race day events through MainActivity. Racers are added on the management screen, an
 * event is created, its races are raced on a DtsTree, and the results are read back from the
 * TLDTSResults and TLDTSTournament records. Static helpers from DtsDriver do the taps, dialog
 * answers and screen waits, and runTheRace feeds each lane's run to the tree. The bracket layout
 * is checked through populateRaceArrays, which must run before the tournament's per-round race id
 * lists are read.
 */
package com.garmevel.traxxaslink;

import static com.garmevel.traxxaslink.testing.DtsDriver.answer;
import static com.garmevel.traxxaslink.testing.DtsDriver.back;
import static com.garmevel.traxxaslink.testing.DtsDriver.dialogView;
import static com.garmevel.traxxaslink.testing.DtsDriver.raceRows;
import static com.garmevel.traxxaslink.testing.DtsDriver.tap;
import static com.garmevel.traxxaslink.testing.DtsDriver.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.garmevel.traxxaslink.customviews.DTSListRaceView;
import com.garmevel.traxxaslink.fragments.DTSRaceDayManagementFragment;
import com.garmevel.traxxaslink.fragments.DTSRaceDayRacingFragment;
import com.garmevel.traxxaslink.fragments.DTSWaitingFragment;
import com.garmevel.traxxaslink.stubs.device.DtsTree;
import com.garmevel.traxxaslink.testing.DtsDriver;
import com.garmevel.traxxaslink.testing.Harness;
import com.garmevel.traxxaslink.traxxasdb.TLDTSResults;
import com.garmevel.traxxaslink.traxxasdb.TLDTSTournament;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** DTS race day from the DTS menu: an event, its brackets raced on the tree, its history. */
@RunWith(RobolectricTestRunner.class)
public class DtsRaceDayTest {
    private ActivityController<MainActivity> app;
    /**
     * The default locale is captured when the test instance is made, so tearDown can undo the
     * German locale set by the dial-in test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        if (app != null) {
            Harness.close(app);
        }
        // The locale is restored after every test, since Locale.setDefault changes the whole JVM
        // and would leak into later tests.
        Locale.setDefault(locale);
    }

    @Test
    public void anEventIsRacedToItsWinnerAndReopenedFromHistory() {
        DtsTree tree = DtsDriver.treeNotYetInRange();
        app = Harness.launch();
        // The tree starts out of range and is linked once the DTS menu is open.
        MainActivity activity = DtsDriver.openDtsThenLinkTo(app, tree);
        tap(activity, R.id.image_button_dts_race_day_management);
        addRacers(activity, "Ana", "Ben", "Cy");
        tap(activity, R.id.race_day_management_create_button);
        waitForScreen(activity, DTSRaceDayRacingFragment.class);

        // Three racers: two semifinals, the first seed against a bye and the others head to head
        List<DTSListRaceView> semifinals = raceRows(activity.findViewById(R.id.dts_race_day_racing_list_container));
        // With three racers the semifinal round has two rows.
        assertEquals(2, semifinals.size());
        // Either row may be the bye, so the head-to-head race is picked by isByeRace.
        DTSListRaceView duel = semifinals.get(0).isByeRace ? semifinals.get(1) : semifinals.get(0);
        // The identifier lets the stored result be found after the race screen has gone.
        int duelId = duel.getRaceResults().get_identifierValue();
        tap(duel);
        // pro tree: 0.5 + 2.6 s against 0.6 + 2.3 s
        DtsDriver.runTheRace(activity, tree, new DtsTree.Run(0.1, 2.6), new DtsTree.Run(0.2, 2.3));
        TLDTSResults duelRace = TLDTSResults.findResultsWithIdentifier(duelId);
        // Lane 2 wins because 0.6 + 2.3 = 2.9 s beats 0.5 + 2.6 = 3.1 s.
        assertEquals(2, duelRace.get_winnerValue());
        back(activity);
        waitForScreen(activity, DTSRaceDayRacingFragment.class);

        // The bye is resolved by hand: its racer won; the final is made of the two winners
        DTSListRaceView bye = byeRow(activity);
        // A bye has no run on the tree, so its winner is set by long press, choosing the first
        // option in the dialog's radio group.
        DtsDriver.longPress(bye);
        tap(((RadioGroup) dialogView()).getChildAt(0));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, bye.getRaceResults().get_winnerValue());
        TLDTSTournament event = TLDTSTournament.allTournaments()[0];
        // The race id lists are filled on demand, so populateRaceArrays must run before
        // raceArrayFinals is read.
        event.populateRaceArrays();
        TLDTSResults finalRace = event.raceFromIdentifier(event.raceArrayFinals.get(0));
        // The bye's lane 1 racer moves into lane 1 of the final, and the duel's lane 2 racer, its
        // winner, moves into lane 2.
        assertEquals(bye.getRaceResults().get_lane1RacerGuid(), finalRace.get_lane1RacerGuid());
        assertEquals(duelRace.get_lane2RacerGuid(), finalRace.get_lane2RacerGuid());

        // The final on the tree: 0.55 + 2.50 s against 0.50 + 2.45 s
        DTSListRaceView finalRow = raceRows(activity.findViewById(R.id.dts_race_day_racing_list_container)).get(0);
        tap(finalRow);
        // Lane 2 finishes in 2.95 s against lane 1's 3.05 s, so lane 2 takes the final.
        DtsDriver.runTheRace(activity, tree, new DtsTree.Run(0.15, 2.50), new DtsTree.Run(0.10, 2.45));
        back(activity);
        waitForScreen(activity, DTSRaceDayRacingFragment.class);
        // Winning the final marks the event as completed.
        assertEquals(1, TLDTSTournament.allCompletedTournaments().length);
        assertEquals(2, TLDTSResults.findResultsWithIdentifier(finalRace.get_identifierValue()).get_winnerValue());

        // History lists the completed event and reopens it
        back(activity);
        waitForScreen(activity, DTSRaceDayManagementFragment.class);
        tap(activity, R.id.race_day_management_history_imagebutton);
        LinearLayout completed = activity.findViewById(R.id.dts_race_day_history_completed_container);
        assertEquals(1, completed.getChildCount());
        tap(completed.getChildAt(0));
        waitForScreen(activity, DTSRaceDayRacingFragment.class);
        // The reopened event shows all three races: both semifinals and the final.
        assertEquals(3, raceRows(activity.findViewById(R.id.dts_race_day_racing_list_container)).size());
    }

    @Test
    public void aBracketRaceStartsWithTheDialInsWrittenInTheDevicesLocale() {
        Locale.setDefault(Locale.GERMANY);   // dial-ins show as "0,000"
        DtsTree tree = DtsDriver.treeNotYetInRange();
        app = Harness.launch();
        MainActivity activity = DtsDriver.openDtsThenLinkTo(app, tree);
        tap(activity, R.id.image_button_dts_setup);
        // Bracket racing is turned on in setup, so the race screen offers a dial-in start.
        tap(activity, R.id.dts_setup_enable_bracket_checkbox);
        back(activity);
        tap(activity, R.id.image_button_dts_race_day_management);
        addRacers(activity, "Ana", "Ben", "Cy");
        tap(activity, R.id.race_day_management_create_button);
        waitForScreen(activity, DTSRaceDayRacingFragment.class);

        List<DTSListRaceView> semifinals = raceRows(activity.findViewById(R.id.dts_race_day_racing_list_container));
        tap(semifinals.get(0).isByeRace ? semifinals.get(1) : semifinals.get(0));
        // Reaching the waiting screen is the whole check: the start must succeed with dial-ins
        // written with a decimal comma.
        tap(activity, R.id.dts_race_day_racing_dial_in_start_button);
        waitForScreen(activity, DTSWaitingFragment.class);
    }

    @Test
    public void anEventOfTwoRacersIsRefused() {
        // No tree is used here; Bluetooth is only switched on so the DTS menu opens.
        Harness.bluetoothOn(true);
        app = Harness.launch();
        MainActivity activity = DtsDriver.openDts(app);
        tap(activity, R.id.image_button_dts_race_day_management);
        addRacers(activity, "Ana", "Ben");

        // Two racers are too few, so the create button stays disabled while the label still counts
        // both.
        assertFalse(activity.findViewById(R.id.race_day_management_create_button).isEnabled());
        assertEquals(activity.getString(R.string.RaceDayManagment_RacersLabel_NumberOfRacersSelected, 2),
                ((android.widget.TextView) activity.findViewById(R.id.race_day_management_list_label_textview)).getText().toString());
        // No event is stored, and the screen does not change.
        assertEquals(0, TLDTSTournament.allTournaments().length);
        assertTrue(DtsDriver.screen(activity) instanceof DTSRaceDayManagementFragment);
    }

    @Test
    public void aFirstRoundOfTwentyThreeRacersSeatsEachRacerOnce() {
        Harness.bluetoothOn(true);
        app = Harness.launch();
        MainActivity activity = DtsDriver.openDts(app);
        tap(activity, R.id.image_button_dts_race_day_management);
        // Twenty-three racers only partly fill a round of thirty-two, so some lanes are left
        // empty.
        String[] names = new String[23];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Racer " + (i + 1);
        }
        addRacers(activity, names);
        tap(activity, R.id.race_day_management_create_button);
        waitForScreen(activity, DTSRaceDayRacingFragment.class);

        TLDTSTournament event = TLDTSTournament.allTournaments()[0];
        event.populateRaceArrays();
        List<String> seated = new ArrayList<>();
        // Every first-round race is checked lane by lane; null or empty lanes are byes and are
        // skipped.
        for (int race : event.raceArrayRoundOfThirtyTwo) {
            TLDTSResults results = event.raceFromIdentifier(race);
            for (String guid : new String[] {results.get_lane1RacerGuid(), results.get_lane2RacerGuid()}) {
                if (guid != null && !guid.isEmpty()) {
                    // A racer seated twice fails the test, with its guid in the message.
                    assertFalse(guid + " twice", seated.contains(guid));
                    seated.add(guid);
                }
            }
        }
        // All 23 racers appear, each exactly once.
        assertEquals(23, seated.size());
    }

    /** Adds racers from the management screen; each new racer is selected for the event. */
    private static void addRacers(MainActivity activity, String... names) {
        for (String name : names) {
            // Each tap opens the add racer dialog; its EditText gets the name, and the positive
            // answer saves the racer.
            tap(activity, R.id.race_day_management_add_racer_button);
            ((EditText) dialogView()).setText(name);
            answer(AlertDialog.BUTTON_POSITIVE);
        }
    }

    private static DTSListRaceView byeRow(MainActivity activity) {
        // Returns the first bye row in list order, or raises an AssertionError if the round has
        // none.
        for (DTSListRaceView row : raceRows(activity.findViewById(R.id.dts_race_day_racing_list_container))) {
            if (row.isByeRace) {
                return row;
            }
        }
        throw new AssertionError("no bye race");
    }
}
