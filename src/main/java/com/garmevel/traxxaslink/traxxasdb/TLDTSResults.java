/*
 * Manages race-result rows in the shared context, keyed by an int identifier.
 * createResultsWithIdentifier refuses an identifier already in use, then fills in timestamps and a
 * track name taken from shared preferences, falling back to a localized default.
 * generateIdentifier supplies random non-zero candidates for it. The three list queries fetch rows
 * whose cleared field is 0, newest modification first; two of them then split those rows into
 * incomplete and completed sets by winner, lane selection, disqualifications and tournament.
 */
package com.garmevel.traxxaslink.traxxasdb;

import android.content.SharedPreferences;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.traxxasdb.generated._TLDTSResults;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;
import java.util.Random;

public class TLDTSResults extends _TLDTSResults {
    public TLDTSResults(String entityName, ManagedObjectContext context) {
        super(entityName, context);
    }

    /**
     * Returns null both when the identifier is taken and when insertion fails, so the result alone
     * does not say which happened.
     */
    public static TLDTSResults createResultsWithIdentifier(int identifier) {
        TLDTSResults existingResults = findResultsWithIdentifier(identifier);
        if (existingResults != null) {
            /* There's already Results with that identifier. */
            return null;
        }
        TLDTSResults results = (TLDTSResults) ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLDTSResults");
        if (results != null) {
            results.set_identifier(identifier);
            results.set_created(System.currentTimeMillis() / 1000.0F);
            results.set_modified(System.currentTimeMillis() / 1000.0F);
            SharedPreferences defaultValues = MainViewModel.instance.sharedSettings;
            // The stored preference wins; the localized default is used only when the key is
            // absent.
            results.set_trackName(defaultValues.getString("kKey_DTS_Setting_TrackName", StringUtil.loc(R.string.DTS_DefaultTrackName)));
        }
        return results;
    }

    public static TLDTSResults findResultsWithIdentifier(int identifier) {
        Predicate identifierPredicate = new Predicate("identifier", Predicate.Condition.EQUAL, identifier);
        return (TLDTSResults) ManagedObjectContext.sharedContext.fetchEntity("TLDTSResults", new Predicate[]{identifierPredicate});
    }

    public static TLDTSResults[] allResults() {
        // Every uncleared row, whatever its winner or disqualification state, newest modified
        // first.
        Predicate unclearedPredicate = new Predicate("cleared", Predicate.Condition.EQUAL, 0);
        Sort modifiedSort = new Sort("modified", Sort.SortOrder.DESCENDING);
        ManagedObject[] mos = ManagedObjectContext.sharedContext.fetchEntities("TLDTSResults", new Predicate[]{unclearedPredicate}, new Sort[]{modifiedSort});
        ArrayList<TLDTSResults> resultsList = new ArrayList<TLDTSResults>(mos.length);
        for (ManagedObject mo : mos) {
            resultsList.add((TLDTSResults) mo);

        }
        return resultsList.toArray(new TLDTSResults[resultsList.size()]);
    }

    /**
     * Keeps uncleared rows with no winner yet (winner 0) where lane selection is 3, neither lane
     * is disqualified, or a tournament is attached.
     */
    public static TLDTSResults[] allIncompleteResults() {
        Predicate unclearedPredicate = new Predicate("cleared", Predicate.Condition.EQUAL, 0);
        Sort modifiedSort = new Sort("modified", Sort.SortOrder.DESCENDING);
        ManagedObject[] mos = ManagedObjectContext.sharedContext.fetchEntities("TLDTSResults", new Predicate[]{unclearedPredicate}, new Sort[]{modifiedSort});
        ArrayList<TLDTSResults> resultsList = new ArrayList<TLDTSResults>(mos.length);
        for (ManagedObject mo : mos) {
            if (mo instanceof TLDTSResults) {
                TLDTSResults results = (TLDTSResults) mo;
                boolean incomplete = false;
                int resultsWinner = results.get_winner();
                int resultsLaneSelection = results.get_laneSelection();
                TLDTSTournament resultsTournament = results.get_tournament();
                boolean lane1Disqualified = results.get_lane1DisqualifiedValue();
                boolean lane2Disqualified = results.get_lane2DisqualifiedValue();
                boolean anyDisqualifications = lane1Disqualified || lane2Disqualified;
                // Example: winner 0, lane selection 1, lane 1 disqualified and no tournament gives
                // false here, so the row is not incomplete. The same row with a tournament
                // attached is incomplete.
                if (resultsWinner == 0 && (resultsLaneSelection == 3 || !anyDisqualifications || resultsTournament != null)) {
                    incomplete = true;
                }
                if (incomplete) {
                    resultsList.add(results);
                }
            }
        }
        return resultsList.toArray(new TLDTSResults[resultsList.size()]);
    }

    /**
     * Keeps rows with a positive winner, or rows with no winner but a disqualification outside
     * lane selection 3 and outside any tournament.
     */
    public static TLDTSResults[] allCompletedResults() {
        Predicate unclearedPredicate = new Predicate("cleared", Predicate.Condition.EQUAL, 0);
        Sort modifiedSort = new Sort("modified", Sort.SortOrder.DESCENDING);
        ManagedObject[] mos = ManagedObjectContext.sharedContext.fetchEntities("TLDTSResults", new Predicate[]{unclearedPredicate}, new Sort[]{modifiedSort});
        ArrayList<TLDTSResults> resultsList = new ArrayList<TLDTSResults>(mos.length);
        for (ManagedObject mo : mos) {
            if (mo instanceof TLDTSResults) {
                TLDTSResults results = (TLDTSResults) mo;
                boolean completed = false;
                int resultsWinner = results.get_winner();
                int resultsLaneSelection = results.get_laneSelection();
                TLDTSTournament resultsTournament = results.get_tournament();
                boolean lane1Disqualified = results.get_lane1DisqualifiedValue();
                boolean lane2Disqualified = results.get_lane2DisqualifiedValue();
                boolean anyDisqualifications = lane1Disqualified || lane2Disqualified;
                // This mirrors the incomplete test for winner 0 and for positive winners. A
                // negative winner only lands here through the second clause, so such a row can be
                // in neither list.
                if (resultsWinner > 0 || (resultsLaneSelection != 3 && anyDisqualifications && resultsTournament == null)) {
                    completed = true;
                }
                if (completed) {
                    resultsList.add(results);
                }
            }
        }
        return resultsList.toArray(new TLDTSResults[resultsList.size()]);
    }

    /**
     * Draws from the whole int range, negatives included, and redraws only on 0. Uniqueness is not
     * checked here, so a clash shows up as null from createResultsWithIdentifier.
     */
    public static int generateIdentifier() {
        Random randomIdentifier = new Random();
        int newIdentifier = 0;
        while (newIdentifier == 0) {
            newIdentifier = randomIdentifier.nextInt();
        }
        return newIdentifier;
    }
}
