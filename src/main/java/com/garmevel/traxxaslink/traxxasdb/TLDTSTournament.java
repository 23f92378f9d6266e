/*
 * Runs a two-lane elimination tournament stored as a persistent entity, keeping a list of race
 * identifiers for each round and building each new round from the winners of the round before it.
 * The round lists are stored as JSON attributes. populateRaceArrays copies them into in-memory
 * lists, advanceTournament changes those lists, and storeRaceArrays writes them back before the
 * shared context commits. The first advance either creates qualifying races, each racer meeting a
 * shuffled opponent, or seeds a bracket straight from fixed lookup tables. Later advances pair
 * winners in race order. Static finders fetch tournaments from the shared context and fill their
 * round lists.
 */
package com.garmevel.traxxaslink.traxxasdb;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.generated._TLDTSTournament;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The guid, timestamps, JSON round attributes, racers, races and settings are read and written
 * through get_ and set_ accessors that this class calls but does not define.
 */
public class TLDTSTournament extends _TLDTSTournament {
    /**
     * These six public lists are in-memory copies of the per-round race identifier lists. They are
     * null until populateRaceArrays or createTournamentWithGUID fills them, and changes reach
     * storage only through storeRaceArrays.
     */
    public ArrayList<Integer> raceArrayFinals;
    public ArrayList<Integer> raceArraySemifinals;
    public ArrayList<Integer> raceArrayQuarterfinals;
    public ArrayList<Integer> raceArrayRoundOfSixteen;
    public ArrayList<Integer> raceArrayRoundOfThirtyTwo;
    public ArrayList<Integer> raceArrayQualifying;

    /**
     * Holds the six round lists indexed by TournamentStage_e ordinal, with finals at 0 and
     * qualifying at 5. advanceTournament and the previous-time lookups fetch a round's list by
     * ordinal, so the add order in populateRaceArrays must match the enum order.
     */
    private ArrayList<ArrayList<Integer>> _raceArrayArray;

    // seed pairings per racer count (row = racer count - 1), two entries per matchup, 0 = bye
    private final int [][] _proSeedLookup = {{1, 0},
            {1, 2},
            {1, 0, 2, 3},
            {1, 4, 2, 3},
            {1, 0, 3, 4, 2, 5, 0, 0},
            {1, 6, 0, 0, 2, 5, 3, 4},
            {1, 0, 4, 5, 2, 7, 3, 6},
            {1, 8, 4, 5, 2, 7, 3, 6},
            {1, 0, 5, 6, 2, 9, 0, 0, 3, 8, 4, 7, 0, 0, 0, 0},
            {1, 10, 0, 0, 3, 8, 4, 7, 2, 9, 5, 6, 0, 0, 0, 0},
            {1, 0, 6, 7, 3, 10, 4, 9, 2, 11, 5, 8, 0, 0, 0, 0},
            {1, 12, 6, 7, 0, 0, 0, 0, 2, 11, 5, 8, 3, 10, 4, 9},
            {1, 0, 7, 8, 4, 11, 5, 10, 2, 13, 0, 0, 3, 12, 6, 9},
            {1, 14, 0, 0, 4, 11, 5, 10, 2, 13, 7, 8, 3, 12, 6, 9},
            {1, 0, 8, 9, 4, 13, 5, 12, 2, 15, 7, 10, 3, 14, 6, 11},
            {1, 16, 8, 9, 4, 13, 5, 12, 2, 15, 7, 10, 3, 14, 6, 11}
    };
    /**
     * This table has 32 rows, one per racer count up to 32, and is used whenever seed mode is not
     * 0 or there are more than 16 racers. Entries are 1-based positions in the racer list.
     * Example: for 4 racers this row {1,3,2,4} pairs 1 with 3 and 2 with 4, while the pro row
     * {1,4,2,3} pairs 1 with 4 and 2 with 3.
     */
    private final int [][] _sportsmanSeedLookup = {{1, 0},
            {1, 2},
            {1, 0, 2, 3},
            {1, 3, 2, 4},
            {1, 0, 3, 5, 2, 4, 0, 0},
            {1, 4, 0, 0, 2, 5, 3, 6},
            {1, 0, 4, 7, 2, 5, 3, 6},
            {1, 5, 4, 8, 2, 6, 3, 7},
            {1, 0, 5, 9, 2, 6, 0, 0, 3, 7, 4, 8, 0, 0, 0, 0},
            {1, 6, 0, 0, 3, 8, 4, 9, 2, 7, 5, 10, 0, 0, 0, 0},
            {1, 0, 6, 11, 3, 8, 4, 9, 2, 7, 5, 10, 0, 0, 0, 0},
            {1, 7, 6, 12, 0, 0, 0, 0, 2, 8, 5, 11, 3, 9, 4, 10},
            {1, 0, 7, 13, 4, 10, 5, 11, 2, 8, 0, 0, 3, 9, 6, 12},
            {1, 8, 0, 0, 4, 11, 5, 12, 2, 9, 7, 14, 3, 10, 6, 13},
            {1, 0, 8, 15, 4, 11, 5, 12, 2, 9, 7, 14, 3, 10, 6, 13},
            {1, 9, 8, 16, 4, 12, 5, 13, 2, 10, 7, 15, 3, 11, 6, 14},
            {1, 0, 6, 14, 4, 12, 8, 16, 0, 0, 0, 0, 0, 0, 0, 0, 2, 10, 0, 0, 5, 13, 9, 17, 3, 11, 7, 15, 0, 0, 0, 0},
            {1, 10, 6, 15, 4, 13, 8, 17, 2, 11, 7, 16, 0, 0, 0, 0, 3, 12, 0, 0, 5, 14, 9, 18, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 0, 6, 15, 4, 13, 9, 18, 2, 11, 7, 16, 0, 0, 0, 0, 3, 12, 8, 17, 5, 14, 10, 19, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 11, 6, 16, 0, 0, 0, 0, 3, 13, 8, 18, 5, 15, 10, 20, 2, 12, 7, 17, 4, 14, 9, 19, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 0, 7, 17, 4, 14, 9, 19, 2, 12, 0, 0, 5, 15, 10, 20, 3, 13, 8, 18, 6, 16, 11, 21, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 12, 0, 0, 4, 15, 9, 20, 3, 14, 8, 19, 6, 17, 11, 22, 2, 13, 7, 18, 5, 16, 10, 21, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 0, 7, 19, 4, 16, 10, 21, 3, 15, 9, 11, 6, 18, 13, 23, 2, 14, 8, 20, 5, 17, 12, 22, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 13, 7, 19, 4, 16, 10, 22, 0, 0, 0, 0, 0, 0, 0, 0, 2, 14, 8, 20, 5, 17, 11, 23, 3, 15, 9, 21, 6, 18, 12, 24},
            {1, 0, 8, 20, 5, 17, 11, 23, 3, 15, 9, 21, 0, 0, 0, 0, 2, 14, 0, 0, 6, 18, 12, 24, 4, 16, 10, 22, 7, 19, 13, 25},
            {1, 14, 0, 0, 5, 18, 11, 24, 3, 16, 9, 22, 6, 19, 12, 25, 2, 15, 8, 21, 0, 0, 0, 0, 4, 17, 10, 23, 7, 20, 13, 26},
            {1, 0, 8, 21, 5, 18, 12, 25, 3, 16, 10, 23, 6, 19, 13, 26, 2, 15, 9, 22, 0, 0, 0, 0, 4, 17, 11, 24, 7, 20, 14, 27},
            {1, 15, 8, 22, 0, 0, 0, 0, 3, 17, 10, 24, 6, 20, 13, 27, 2, 16, 9, 23, 5, 19, 12, 26, 4, 18, 11, 25, 7, 21, 14, 28},
            {1, 0, 9, 23, 5, 19, 13, 27, 3, 17, 11, 25, 7, 21, 14, 28, 2, 16, 10, 24, 6, 20, 0, 0, 4, 18, 12, 26, 8, 22, 15, 29},
            {1, 16, 0, 0, 5, 20, 12, 27, 3, 18, 10, 25, 7, 22, 14, 29, 2, 17, 9, 24, 6, 21, 13, 28, 4, 19, 11, 26, 8, 23, 15, 30},
            {1, 0, 9, 24, 5, 20, 13, 28, 3, 18, 11, 26, 7, 22, 15, 30, 2, 17, 10, 25, 6, 21, 14, 29, 4, 19, 12, 27, 8, 23, 16, 31},
            {1, 17, 9, 25, 5, 21, 13, 29, 3, 19, 11, 27, 7, 23, 15, 31, 2, 18, 10, 26, 6, 22, 14, 30, 4, 20, 12, 28, 8, 24, 16, 32}
    };

    /**
     * Only forwards to the base, so the round lists stay null here; code that reads them needs
     * populateRaceArrays first.
     */
    public TLDTSTournament(String entityName, ManagedObjectContext context) {
        super(entityName, context);
    }

    /**
     * Returns null for a null or empty guid, or when a tournament with that guid already exists.
     * Timestamps are seconds since the epoch as a float. The lists start empty, but _populated
     * stays false, so storeRaceArrays does nothing and the first advanceTournament rereads the
     * lists from the stored attributes.
     */
    public static TLDTSTournament createTournamentWithGUID(String tGUID) {
        if (tGUID == null || tGUID.isEmpty() || findTournamentWithGUID(tGUID) != null) {
            return null;
        }

        // The cast assumes the shared context builds this subclass for the entity name. A null
        // insert result is returned as is.
        TLDTSTournament newTournament = (TLDTSTournament) ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLDTSTournament");
        if (newTournament != null) {
            newTournament.set_guid(tGUID);
            newTournament.set_created(System.currentTimeMillis() / 1000.0f);
            newTournament.set_modified(System.currentTimeMillis() / 1000.0f);

            newTournament.raceArrayFinals = new ArrayList<Integer>();
            newTournament.raceArraySemifinals = new ArrayList<Integer>();
            newTournament.raceArrayQuarterfinals = new ArrayList<Integer>();
            newTournament.raceArrayRoundOfSixteen = new ArrayList<Integer>();
            newTournament.raceArrayRoundOfThirtyTwo = new ArrayList<Integer>();
            newTournament.raceArrayQualifying = new ArrayList<Integer>();
        }

        return newTournament;
    }

    /**
     * Fetches the tournament whose guid matches, then fills its round lists from the stored JSON
     * so that stage and advance logic can use them at once.
     */
    public static TLDTSTournament findTournamentWithGUID(String tGUID) {
        if (tGUID == null || tGUID.isEmpty()) {
            return null;
        }

        Predicate pred = new Predicate("guid", Predicate.Condition.EQUAL, tGUID);
        TLDTSTournament result = (TLDTSTournament) ManagedObjectContext.sharedContext.fetchEntity("TLDTSTournament", new Predicate[]{pred});
        if (result != null)
            result.populateRaceArrays();

        return result;
    }

    //sort by modified, descending
    public static TLDTSTournament[] allTournaments() {
        // Newest-modified comes first. Unlike the two filtered lists below, this does not call
        // populateRaceArrays on the results.
        Sort sorter = new Sort("modified", Sort.SortOrder.DESCENDING);
        ManagedObject[] objects = ManagedObjectContext.sharedContext.fetchEntities("TLDTSTournament", new Sort[]{sorter});
        ArrayList<TLDTSTournament> dtsTournaments = new ArrayList<TLDTSTournament>(objects.length);

        for (ManagedObject object : objects) {
            dtsTournaments.add((TLDTSTournament) object);
        }

        TLDTSTournament[] returnArray = new TLDTSTournament[dtsTournaments.size()];
        return dtsTournaments.toArray(returnArray);
    }

    /**
     * A tournament counts as incomplete when its finals list is empty, its first finals id is
     * null, that id matches none of its races, or that race has no winner above zero. Each
     * tournament's lists are reloaded from storage as a side effect.
     */
    public static TLDTSTournament[] allIncompleteTournaments() {
        Sort sorter = new Sort("modified", Sort.SortOrder.DESCENDING);
        ManagedObject[] objects = ManagedObjectContext.sharedContext.fetchEntities("TLDTSTournament", new Sort[]{sorter});
        ArrayList<TLDTSTournament> dtsTournaments = new ArrayList<TLDTSTournament>(objects.length);

        for (ManagedObject object : objects) {
            TLDTSTournament tournament = (TLDTSTournament) object;
            tournament.populateRaceArrays();

            boolean incomplete = false;

            if (tournament.raceArrayFinals.isEmpty()) {
                incomplete = true;
            } else {
                Integer aRaceId = tournament.raceArrayFinals.get(0);
                if (aRaceId == null) {
                    incomplete = true;
                } else {
                    TLDTSResults aRace = tournament.raceFromIdentifier(aRaceId.intValue());
                    if (aRace == null || aRace.get_winnerValue() <= 0) {
                        incomplete = true;
                    }
                }
            }

            if (incomplete)
                dtsTournaments.add(tournament);
        }

        TLDTSTournament[] returnArray = new TLDTSTournament[dtsTournaments.size()];
        return dtsTournaments.toArray(returnArray);
    }

    /**
     * Keeps the exact opposite of allIncompleteTournaments: a tournament is kept only when its
     * first finals race exists and has a winner value above zero. The ordering and the
     * list-reloading side effect are the same.
     */
    public static TLDTSTournament[] allCompletedTournaments() {
        Sort sorter = new Sort("modified", Sort.SortOrder.DESCENDING);
        ManagedObject[] objects = ManagedObjectContext.sharedContext.fetchEntities("TLDTSTournament", new Sort[]{sorter});
        ArrayList<TLDTSTournament> dtsTournaments = new ArrayList<TLDTSTournament>(objects.length);

        for (ManagedObject object : objects) {
            TLDTSTournament tournament = (TLDTSTournament) object;
            tournament.populateRaceArrays();

            if (tournament.raceArrayFinals.isEmpty()) {
                continue;
            }

            Integer aRaceId = tournament.raceArrayFinals.get(0);
            if (aRaceId != null) {
                TLDTSResults aRace = tournament.raceFromIdentifier(aRaceId.intValue());
                if (aRace != null && aRace.get_winnerValue() > 0) {
                    dtsTournaments.add(tournament);
                }
            }
        }

        TLDTSTournament[] returnArray = new TLDTSTournament[dtsTournaments.size()];
        return dtsTournaments.toArray(returnArray);
    }

    /**
     * The rounds are declared from the last round back to qualifying, so ordinal + 1 is the round
     * played before. Ordinals 0 to 5 also index _raceArrayArray, and Completed and None have no
     * round list.
     */
    public enum TournamentStage_e {
        eTournamentStage_Finals,
        eTournamentStage_SemiFinals,
        eTournamentStage_QuarterFinals,
        eTournamentStage_RoundOfSixteen,
        eTournamentStage_RoundOfThirtyTwo,
        eTournamentStage_QualifyingRound,
        eTournamentStage_Completed,
        eTournamentStage_None,
    }

    /**
     * Returns the most advanced round that has races. A non-empty finals list gives Completed when
     * its first race has a winner above zero, and Finals otherwise. Failing that, the first
     * non-empty list from semifinals down decides the stage. If the finals id is null or matches
     * no race, the result is None rather than a lower round, because the first branch was already
     * taken. Null lists count as empty.
     */
    public TournamentStage_e getTournamentStage() {
        if (raceArrayFinals != null && !raceArrayFinals.isEmpty()) {
            Integer aRaceId = raceArrayFinals.get(0);
            if (aRaceId != null) {
                TLDTSResults aRace = this.raceFromIdentifier(aRaceId.intValue());
                if (aRace != null) {
                    if (aRace.get_winnerValue() > 0)
                        return TournamentStage_e.eTournamentStage_Completed;
                    else
                        return TournamentStage_e.eTournamentStage_Finals;
                }
            }
        } else if (raceArraySemifinals != null && !raceArraySemifinals.isEmpty()) {
            return TournamentStage_e.eTournamentStage_SemiFinals;
        } else if (raceArrayQuarterfinals != null && !raceArrayQuarterfinals.isEmpty()) {
            return TournamentStage_e.eTournamentStage_QuarterFinals;
        } else if (raceArrayRoundOfSixteen != null && !raceArrayRoundOfSixteen.isEmpty()) {
            return TournamentStage_e.eTournamentStage_RoundOfSixteen;
        } else if (raceArrayRoundOfThirtyTwo != null && !raceArrayRoundOfThirtyTwo.isEmpty()) {
            return TournamentStage_e.eTournamentStage_RoundOfThirtyTwo;
        } else if (raceArrayQualifying != null && !raceArrayQualifying.isEmpty()) {
            return TournamentStage_e.eTournamentStage_QualifyingRound;
        }

        return TournamentStage_e.eTournamentStage_None;
    }

    /**
     * Rebuilds all six lists from the JSON attributes, discarding any unsaved in-memory changes.
     * An entry that can't be read as an int is printed, reported to Crashlytics and skipped, so a
     * list can be shorter than its stored array.
     */
    public void populateRaceArrays() {
        this.raceArrayFinals = new ArrayList<Integer>();
        JSONArray races = this.get_racesFinals();
        if (races != null) {
            for (int i = 0; i < races.length(); i++) {
                try {
                    int id = races.getInt(i);
                    this.raceArrayFinals.add(Integer.valueOf(id));
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        this.raceArraySemifinals = new ArrayList<Integer>();
        races = this.get_racesSemifinals();
        if (races != null) {
            for (int i = 0; i < races.length(); i++) {
                try {
                    int id = races.getInt(i);
                    this.raceArraySemifinals.add(Integer.valueOf(id));
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        this.raceArrayQuarterfinals = new ArrayList<Integer>();
        races = this.get_racesQuarterfinals();
        if (races != null) {
            for (int i = 0; i < races.length(); i++) {
                try {
                    int id = races.getInt(i);
                    this.raceArrayQuarterfinals.add(Integer.valueOf(id));
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        this.raceArrayRoundOfSixteen = new ArrayList<Integer>();
        races = this.get_racesRoundOfSixteen();
        if (races != null) {
            for (int i = 0; i < races.length(); i++) {
                try {
                    int id = races.getInt(i);
                    this.raceArrayRoundOfSixteen.add(Integer.valueOf(id));
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        this.raceArrayRoundOfThirtyTwo = new ArrayList<Integer>();
        races = this.get_racesRoundOfThirtyTwo();
        if (races != null) {
            for (int i = 0; i < races.length(); i++) {
                try {
                    int id = races.getInt(i);
                    this.raceArrayRoundOfThirtyTwo.add(Integer.valueOf(id));
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        this.raceArrayQualifying = new ArrayList<Integer>();
        races = this.get_racesQualifying();
        if (races != null) {
            for (int i = 0; i < races.length(); i++) {
                try {
                    int id = races.getInt(i);
                    this.raceArrayQualifying.add(Integer.valueOf(id));
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        // This list is rebuilt on every call, so it refers to the list objects just created above
        // rather than ones they replaced.
        _raceArrayArray = new ArrayList<ArrayList<Integer>>(6);
        _raceArrayArray.add(raceArrayFinals);
        _raceArrayArray.add(raceArraySemifinals);
        _raceArrayArray.add(raceArrayQuarterfinals);
        _raceArrayArray.add(raceArrayRoundOfSixteen);
        _raceArrayArray.add(raceArrayRoundOfThirtyTwo);
        _raceArrayArray.add(raceArrayQualifying);

        // Marks the lists as loaded, which lets storeRaceArrays write and stops advanceTournament
        // from reloading them.
        _populated = true;
    }

    /**
     * Replaces each stored JSON array with the contents of its non-null list. Before
     * populateRaceArrays has run it does nothing at all. It does not commit; advanceTournament
     * commits right after calling it.
     */
    public void storeRaceArrays() {
        if (!_populated)
            return;

        if (raceArrayFinals != null) {
            JSONArray raceArray = new JSONArray();
            for (Integer race : raceArrayFinals) {
                raceArray.put(race.intValue());
            }

            this.set_racesFinals(raceArray);
        }

        if (raceArraySemifinals != null) {
            JSONArray raceArray = new JSONArray();

            for (Integer race : raceArraySemifinals) {
                raceArray.put(race.intValue());
            }

            this.set_racesSemifinals(raceArray);
        }

        if (raceArrayQuarterfinals != null) {
            JSONArray raceArray = new JSONArray();

            for (Integer race : raceArrayQuarterfinals) {
                raceArray.put(race.intValue());
            }

            this.set_racesQuarterfinals(raceArray);
        }

        if(raceArrayRoundOfSixteen != null) {
            JSONArray raceArray = new JSONArray();

            for (Integer race : raceArrayRoundOfSixteen) {
                raceArray.put(race.intValue());
            }

            this.set_racesRoundOfSixteen(raceArray);
        }

        if(raceArrayRoundOfThirtyTwo != null) {
            JSONArray raceArray = new JSONArray();

            for (Integer race : raceArrayRoundOfThirtyTwo) {
                raceArray.put(race.intValue());
            }

            this.set_racesRoundOfThirtyTwo(raceArray);
        }

        if(raceArrayQualifying != null) {
            JSONArray raceArray = new JSONArray();

            for (Integer race : raceArrayQualifying) {
                raceArray.put(race.intValue());
            }

            this.set_racesQualifying(raceArray);
        }
    }

    /**
     * Set by advanceTournament: it is reset to false at the start of each advance and becomes true
     * only when the first finals race has a winner above zero. It is not stored.
     */
    public boolean completed = false;
    /**
     * Does a linear search of this tournament's races for the first one whose identifier matches,
     * and returns null when none matches or there are no races. The round lists hold only
     * identifiers, so every stage check resolves races through here.
     */
    public TLDTSResults raceFromIdentifier(int identifier) {
        TLDTSResults result = null;

        TLDTSResults[] races = get_races();

        if (races != null) {
            for (TLDTSResults race : races) {
                if (race.get_identifierValue() == identifier) {
                    result = race;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Advances the tournament when the updated results share an identifier with one of its races;
     * results with no match are ignored. advanceTournament runs once for each matching race in the
     * list.
     */
    public void raceResultsUpdated(TLDTSResults dtsResults) {
        if (dtsResults == null)
            return;

        TLDTSResults[] races = get_races();
        for (TLDTSResults race : races) {
            if (race.get_identifierValue() == dtsResults.get_identifierValue()) {
                advanceTournament();
            }
        }
    }

    /**
     * Takes the track name of the first race in the races list and falls back to the localized
     * default only when there are no races or the first one is null. Later rounds use it so that
     * new races carry the track of the existing ones.
     */
    String getTrackName() {
        String trackName = StringUtil.loc(R.string.DTS_DefaultTrackName);

        TLDTSResults[] races = get_races();
        if (races != null && races.length > 0) {
            TLDTSResults aRace = races[0];
            if (aRace != null)
                trackName = aRace.get_trackName();
        }

        return trackName;
    }

    private boolean _populated = false;
    /**
     * Finds the most advanced non-empty round, checking from finals down, and builds the round
     * after it. Branches that need winners fill raceRacerArray, matchupsToCreate and a target
     * list, and the block after the chain creates those races. The qualifying and first-time
     * branches create their races directly. Every path ends by storing the lists and committing.
     */
    public void advanceTournament() {
        if (!_populated)
            populateRaceArrays();

        ArrayList<TLDTSRacer> raceRacerArray = null;
        int matchupsToCreate = 0;
        ArrayList<Integer> raceArrayToAddTo = null;
        completed = false;

        // A break to this label jumps past the whole if-else chain to the common tail. Where
        // raceRacerArray was set it is nulled first, so no matchups are built, but the store and
        // commit still run.
        stages:
        if (!raceArrayFinals.isEmpty()) {
            Integer aRaceId = raceArrayFinals.get(0);
            if (aRaceId != null) {
                TLDTSResults aRace = this.raceFromIdentifier(aRaceId.intValue());
                if (aRace != null && aRace.get_winnerValue() > 0) {
                    completed = true;
                }
            }
        } else if (!raceArraySemifinals.isEmpty()) {
            // Two semifinal winners make one final. Winners are collected in race order, so the
            // winner of the first semifinal takes lane 1 and the winner of the second takes lane
            // 2.
            matchupsToCreate = 1;
            raceRacerArray = new ArrayList<TLDTSRacer>();
            raceArrayToAddTo = raceArrayFinals;

            //iterate through the previous races, get the winner info, construct the racer array
            for (Integer aRaceId : raceArraySemifinals) {
                // An id with no matching race is skipped without stopping the advance, so the
                // winner list can end up shorter than twice matchupsToCreate.
                TLDTSResults aRace = this.raceFromIdentifier(aRaceId.intValue());
                if (aRace != null) {
                    // The winner value holds a lane ordinal, and the racer in that lane won. A
                    // winner whose guid is empty or not found adds nothing, which moves later
                    // winners one slot earlier in the pairing.
                    if (aRace.get_winnerValue() == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal()) {
                        String guid = aRace.get_lane1RacerGuid();
                        if (guid != null && !guid.isEmpty()) {
                            TLDTSRacer aRacer = TLDTSRacer.findRacerWithGuid(guid);
                            if (aRacer != null)
                                raceRacerArray.add(aRacer);
                        }
                    } else if (aRace.get_winnerValue() == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2.ordinal()) {
                        String guid = aRace.get_lane2RacerGuid();
                        if (guid != null && !guid.isEmpty()) {
                            TLDTSRacer aRacer = TLDTSRacer.findRacerWithGuid(guid);
                            if (aRacer != null)
                                raceRacerArray.add(aRacer);
                        }
                    } else {
                        //the previous race has no winner yet, we can't advance from here
                        raceRacerArray = null;
                        // Leaves the chain with raceRacerArray null, so a partly finished round
                        // creates nothing and a later call retries once every race has a winner.
                        break stages;
                    }
                }
            } //ok, we've made the racer array from the previous race
        } else if (!raceArrayQuarterfinals.isEmpty()) {
            // Four quarterfinal winners become two semifinals, pairing first with second and third
            // with fourth. The collection rules are the same as in the semifinal branch, here and
            // in the two branches below.
            matchupsToCreate = 2;
            raceRacerArray = new ArrayList<TLDTSRacer>();
            raceArrayToAddTo = raceArraySemifinals;

            for (Integer aRaceId : raceArrayQuarterfinals) {
                TLDTSResults aRace = this.raceFromIdentifier(aRaceId.intValue());
                if (aRace != null) {
                    if (aRace.get_winnerValue() == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal()) {
                        String guid = aRace.get_lane1RacerGuid();
                        if (guid != null && !guid.isEmpty()) {
                            TLDTSRacer aRacer = TLDTSRacer.findRacerWithGuid(guid);
                            if (aRacer != null)
                                raceRacerArray.add(aRacer);
                        }
                    } else if (aRace.get_winnerValue() == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2.ordinal()) {
                        String guid = aRace.get_lane2RacerGuid();
                        if (guid != null && !guid.isEmpty()) {
                            TLDTSRacer aRacer = TLDTSRacer.findRacerWithGuid(guid);
                            if (aRacer != null)
                                raceRacerArray.add(aRacer);
                        }
                    } else {
                        raceRacerArray = null;
                        break stages;
                    }
                }
            }
        } else if (!raceArrayRoundOfSixteen.isEmpty()) {
            // Eight round-of-sixteen winners feed four quarterfinals.
            matchupsToCreate = 4;
            raceRacerArray = new ArrayList<TLDTSRacer>();
            raceArrayToAddTo = raceArrayQuarterfinals;

            for (Integer aRaceId : raceArrayRoundOfSixteen) {
                TLDTSResults aRace = this.raceFromIdentifier(aRaceId.intValue());
                if (aRace != null) {
                    if (aRace.get_winnerValue() == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal()) {
                        String guid = aRace.get_lane1RacerGuid();
                        if (guid != null && !guid.isEmpty()) {
                            TLDTSRacer aRacer = TLDTSRacer.findRacerWithGuid(guid);
                            if (aRacer != null)
                                raceRacerArray.add(aRacer);
                        }
                    } else if (aRace.get_winnerValue() == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2.ordinal()) {
                        String guid = aRace.get_lane2RacerGuid();
                        if (guid != null && !guid.isEmpty()) {
                            TLDTSRacer aRacer = TLDTSRacer.findRacerWithGuid(guid);
                            if (aRacer != null)
                                raceRacerArray.add(aRacer);
                        }
                    } else {
                        raceRacerArray = null;
                        break stages;
                    }
                }
            }
        } else if (!raceArrayRoundOfThirtyTwo.isEmpty()) {
            // Sixteen round-of-thirty-two winners feed eight round-of-sixteen races.
            matchupsToCreate = 8;
            raceRacerArray = new ArrayList<TLDTSRacer>();
            raceArrayToAddTo = raceArrayRoundOfSixteen;

            for (Integer aRaceId : raceArrayRoundOfThirtyTwo) {
                TLDTSResults aRace = this.raceFromIdentifier(aRaceId.intValue());
                if (aRace != null) {
                    if (aRace.get_winnerValue() == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal()) {
                        String guid = aRace.get_lane1RacerGuid();
                        if (guid != null && !guid.isEmpty()) {
                            TLDTSRacer aRacer = TLDTSRacer.findRacerWithGuid(guid);
                            if (aRacer != null)
                                raceRacerArray.add(aRacer);
                        }
                    } else if (aRace.get_winnerValue() == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2.ordinal()) {
                        String guid = aRace.get_lane2RacerGuid();
                        if (guid != null && !guid.isEmpty()) {
                            TLDTSRacer aRacer = TLDTSRacer.findRacerWithGuid(guid);
                            if (aRacer != null)
                                raceRacerArray.add(aRacer);
                        }
                    } else {
                        raceRacerArray = null;
                        break stages;
                    }
                }
            }

        } else if(!raceArrayQualifying.isEmpty()) {
            // Any qualifying race whose winner is 0 stops the advance. Ids that match no race do
            // not block it.
            for (Integer aRaceId : raceArrayQualifying) {
                TLDTSResults aRace = this.raceFromIdentifier(aRaceId.intValue());
                if (aRace != null && aRace.get_winnerValue() == 0) {
                    break stages; //all qualifying races aren't done yet
                }
            }

            //all qualifying races are done, populate the next round with the racers
            TLDTSRacer[] tournamentRacers = this.get_racers();
            int numRacers = tournamentRacers.length;

            //pro seeding only covers up to 16 racers
            if (this.get_qualifyingValue() && this.get_seedModeValue() == 0 && numRacers > 16)
                numRacers = 16;

            // Keeps the first numRacers racers in get_racers() order, so with the cap applied,
            // racers after the sixteenth are left out of the bracket. Seed n in the tables means
            // the racer at index n - 1 of this list.
            ArrayList<TLDTSRacer> filteredRacers = new ArrayList<TLDTSRacer>(numRacers);
            filteredRacers.addAll(Arrays.asList(tournamentRacers).subList(0, numRacers));

            int aRoundOrdinal = 0;
            int arrayIndex = 0;
            // Picks the smallest bracket that fits: arrayIndex is that round's race count and
            // aRoundOrdinal selects its list. Example: 11 racers are more than 8, so 8
            // round-of-sixteen races are created. With fewer than two racers arrayIndex stays 0
            // and no race is made.
            if (numRacers > 16) {
                aRoundOrdinal = TournamentStage_e.eTournamentStage_RoundOfThirtyTwo.ordinal();
                arrayIndex = 16;
            } else if (numRacers > 8) {
                aRoundOrdinal = TournamentStage_e.eTournamentStage_RoundOfSixteen.ordinal();
                arrayIndex = 8;
            } else if (numRacers > 4) {
                aRoundOrdinal = TournamentStage_e.eTournamentStage_QuarterFinals.ordinal();
                arrayIndex = 4;
            } else if (numRacers > 2) {
                aRoundOrdinal = TournamentStage_e.eTournamentStage_SemiFinals.ordinal();
                arrayIndex = 2;
            } else if (numRacers > 1) {
                aRoundOrdinal = TournamentStage_e.eTournamentStage_Finals.ordinal();
                arrayIndex = 1;
            }

            // Fetched by ordinal through _raceArrayArray, so the races are appended to the same
            // list object that storeRaceArrays later writes.
            ArrayList<Integer> tNewRaceArray = this._raceArrayArray.get(aRoundOrdinal);

            for (int i = 0; i < arrayIndex; i++) {
                TLDTSResults aRace = TLDTSResults.createResultsWithIdentifier(TLDTSResults.generateIdentifier());
                if (aRace != null) {
                    // Takes the track name from existing races, which here are the qualifying
                    // races.
                    aRace.set_trackName(this.getTrackName());
                    aRace.set_modeSettingsObject(this.get_settings());
                    aRace.set_isTournamentRace(true);
                    aRace.set_tournamentObject(this);

                    TLDTSRacer lane1Racer = null;

                    int index = 0;

                    // The pro table applies for up to 16 racers in seed mode 0; otherwise the
                    // sportsman table is used, which also covers 17 to 32 racers. Column i * 2
                    // holds lane 1 of race i. Example: 5 racers in pro mode use row 4
                    // {1,0,3,4,2,5,0,0}, so race 0 is seed 1 against a bye, race 1 is 3 against 4,
                    // race 2 is 2 against 5, and race 3 is empty.
                    if (filteredRacers.size() <= 16 && this.get_seedModeValue() == 0)
                        index = _proSeedLookup[filteredRacers.size() - 1 ][i * 2];
                    else
                        index = _sportsmanSeedLookup[filteredRacers.size() - 1 ][i * 2];

                    if (index > 0) {
                        // Table seeds are 1-based and 0 means an empty lane, which is why the
                        // check and the decrement are needed.
                        index--;
                        lane1Racer = filteredRacers.get(index);
                        aRace.set_lane1RacerGuid(lane1Racer.get_guid());
                    }

                    TLDTSRacer lane2Racer = null;

                    if (filteredRacers.size() <= 16 && this.get_seedModeValue() == 0)
                        index = _proSeedLookup[filteredRacers.size() - 1 ][i * 2 + 1];
                    else
                        index = _sportsmanSeedLookup[filteredRacers.size() - 1 ][i * 2 + 1];

                    if (index > 0) {
                        index--;
                        lane2Racer = filteredRacers.get(index);
                        aRace.set_lane2RacerGuid(lane2Racer.get_guid());
                    }

                    // A race with both lanes empty is given lane 1 as its winner, so it counts as
                    // finished and does not block the next advance. A race with one racer gets
                    // that lane as its lane selection, and a full race gets both lanes.
                    if (lane1Racer == null && lane2Racer == null) {
                        aRace.set_winner(GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal());
                    } else if (lane1Racer != null && lane2Racer != null) {
                        aRace.set_laneSelection(GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_BOTH.ordinal());
                    } else if (lane1Racer != null) {
                        aRace.set_laneSelection(GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal());
                    } else {
                        aRace.set_laneSelection(GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2.ordinal());
                    }

                    // The identifier goes into the round list and the race joins the tournament's
                    // races; both steps are needed because stage checks resolve ids through
                    // raceFromIdentifier.
                    tNewRaceArray.add(Integer.valueOf(aRace.get_identifierValue()));
                    this.add_racesObject(aRace);
                }
            }
        } else {
            // No round has races yet, so this is the first advance. The track name comes from the
            // shared settings, with the localized default when the setting is missing.
            String trackName = MainViewModel.instance.sharedSettings.getString("kKey_DTS_Setting_TrackName", StringUtil.loc(R.string.DTS_DefaultTrackName));
            TLDTSRacer[] tournamentRacers = this.get_racers();
            int numRacers = tournamentRacers.length;
            if (this.get_qualifyingValue()) {
                MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "qualifying race count %d", numRacers));

                // source[i] is racer i in lane 1 and target[i] is its lane 2 opponent. Because
                // target stays a permutation, each racer runs once in each lane, which gives
                // numRacers qualifying races.
                int[] source = new int[numRacers];
                int[] target = new int[numRacers];

                //initialize source and target arrays
                for(int i = 0; i < numRacers; ++i) {
                    source[i] = target[i] = i;
                }

                // Seeded from the clock, so the pairings differ from run to run.
                Random rand1 = new Random(System.currentTimeMillis());

                //shuffle the elements in target until no racer is paired with themselves
                boolean shuffled = false;
                // Swaps the first racer paired with itself with a random other slot, then rescans
                // from the start, until no one is paired with themselves; with fewer than two
                // racers this is skipped. Example with 3 racers: target {0,1,2} becomes {2,1,0}
                // when slot 0 swaps with 2, then {1,2,0} when slot 1 swaps with 0, giving races
                // 0-1, 1-2 and 2-0.
                while(!shuffled && numRacers > 1) {
                    shuffled = true;
                    for(int i = 0; i < numRacers; ++i) {
                        if (target[i] == source[i]) {
                            int shuffleIndex = 0;
                            do {
                                // Drawing again until the index differs from i keeps the swap from
                                // leaving the slot unchanged.
                                shuffleIndex = rand1.nextInt(numRacers);
                            } while (shuffleIndex == i);

                            int temp = target[i];
                            target[i] = target[shuffleIndex];
                            target[shuffleIndex] = temp;

                            shuffled = false;
                            break;
                        }
                    }
                }

                //build our races with the source and target racers
                for (int i = 0; i < numRacers; i++) {
                    TLDTSResults aRace = TLDTSResults.createResultsWithIdentifier(TLDTSResults.generateIdentifier());
                    if (aRace != null) {
                        aRace.set_trackName(trackName);
                        aRace.set_modeSettingsObject(this.get_settings());
                        aRace.set_isTournamentRace(true);
                        aRace.set_tournamentObject(this);

                        TLDTSRacer lane1Racer = tournamentRacers[source[i]];
                        TLDTSRacer lane2Racer = tournamentRacers[target[i]];
                        aRace.set_lane1RacerGuid(lane1Racer.get_guid());
                        aRace.set_lane2RacerGuid(lane2Racer.get_guid());

                        this.raceArrayQualifying.add(Integer.valueOf(aRace.get_identifierValue()));
                        this.add_racesObject(aRace);
                    }
                }
            } else {
                //this is a one-and-done bracket tournament
                tournamentRacers = this.get_racers();
                numRacers = tournamentRacers.length;
                // There is no 16-racer cap here, so more than 16 racers, or any seed mode other
                // than 0, uses the sportsman table.
                ArrayList<TLDTSRacer> filteredRacers = new ArrayList<TLDTSRacer>(numRacers);
                filteredRacers.addAll(Arrays.asList(tournamentRacers).subList(0, numRacers));


                int arrayIndex = 0;
                // Uses the same round choice as after qualifying, except that one or zero racers
                // still get a single final. One racer meets a bye from row 0 {1,0}, and with zero
                // racers both lanes stay empty so the final is won automatically.
                if (numRacers > 16) {
                    raceArrayToAddTo = this.raceArrayRoundOfThirtyTwo;
                    arrayIndex = 16;
                } else if (numRacers > 8) {
                    raceArrayToAddTo = raceArrayRoundOfSixteen;
                    arrayIndex = 8;
                } else if (numRacers > 4) {
                    raceArrayToAddTo = raceArrayQuarterfinals;
                    arrayIndex = 4;
                } else if (numRacers > 2) {
                    raceArrayToAddTo = raceArraySemifinals;
                    arrayIndex = 2;
                } else {
                    raceArrayToAddTo = raceArrayFinals;
                    arrayIndex = 1;
                }

                for (int i = 0; i < arrayIndex; i++) {
                    TLDTSResults aRace = TLDTSResults.createResultsWithIdentifier(TLDTSResults.generateIdentifier());
                    if (aRace != null) {
                        aRace.set_trackName(trackName);
                        aRace.set_modeSettingsObject(this.get_settings());
                        aRace.set_isTournamentRace(true);
                        aRace.set_tournamentObject(this);

                        TLDTSRacer lane1Racer = null;
                        TLDTSRacer lane2Racer = null;

                        int index = 0;

                        // This guard keeps the row index size - 1 from going negative when there
                        // are no racers.
                        if (numRacers > 0) {
                            if (filteredRacers.size() <= 16 && this.get_seedModeValue() == 0)
                                index = _proSeedLookup[filteredRacers.size() - 1 ][i * 2];
                            else
                                index = _sportsmanSeedLookup[filteredRacers.size() - 1 ][i * 2];

                            if (index > 0) {
                                index--;
                                lane1Racer = filteredRacers.get(index);
                                aRace.set_lane1RacerGuid(lane1Racer.get_guid());
                            }
                        }

                        if (numRacers > 0) {
                            if (filteredRacers.size() <= 16 && this.get_seedModeValue() == 0)
                                index = _proSeedLookup[filteredRacers.size() - 1 ][i * 2 + 1];
                            else
                                index = _sportsmanSeedLookup[filteredRacers.size() - 1 ][i * 2 + 1];

                            if (index > 0) {
                                index--;
                                lane2Racer = filteredRacers.get(index);
                                aRace.set_lane2RacerGuid(lane2Racer.get_guid());
                            }
                        }

                        if (lane1Racer == null && lane2Racer == null) {
                            aRace.set_winner(GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal());
                        } else if (lane1Racer != null && lane2Racer != null) {
                            aRace.set_laneSelection(GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_BOTH.ordinal());
                        } else if (lane1Racer != null) {
                            aRace.set_laneSelection(GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal());
                        } else {
                            aRace.set_laneSelection(GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2.ordinal());
                        }

                        raceArrayToAddTo.add(Integer.valueOf(aRace.get_identifierValue()));
                        this.add_racesObject(aRace);
                    }

                }
            }
        }

        // Pairs the collected winners in order: race i takes winners 2i and 2i+1. When fewer
        // winners than lanes were collected, the trailing lanes stay empty and get the same bye
        // handling as seeded rounds. Example: quarterfinal winners A, B, C and D give semifinals A
        // against B and C against D.
        if (raceRacerArray != null) {
            int numRacers = raceRacerArray.size();
            int racerIndex = 0;

            for (int i = 0; i < matchupsToCreate; i++) {
                TLDTSResults aRace = TLDTSResults.createResultsWithIdentifier(TLDTSResults.generateIdentifier());
                if (aRace != null) {
                    aRace.set_trackName(this.getTrackName());
                    aRace.set_modeSettingsObject(this.get_settings());
                    aRace.set_isTournamentRace(true);
                    aRace.set_tournamentObject(this);

                    TLDTSRacer lane1Racer = null;
                    TLDTSRacer lane2Racer = null;

                    if (racerIndex < numRacers) {
                        lane1Racer = raceRacerArray.get(racerIndex++);
                        if (lane1Racer != null)
                            aRace.set_lane1RacerGuid(lane1Racer.get_guid());
                    }

                    if (racerIndex < numRacers) {
                        lane2Racer = raceRacerArray.get(racerIndex++);
                        if (lane2Racer != null)
                            aRace.set_lane2RacerGuid(lane2Racer.get_guid());
                    }

                    if (lane1Racer == null && lane2Racer == null) {
                        aRace.set_winner(GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal());
                    } else if (lane1Racer != null && lane2Racer != null) {
                        aRace.set_laneSelection(GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_BOTH.ordinal());
                    } else if (lane1Racer != null) {
                        aRace.set_laneSelection(GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal());
                    } else {
                        aRace.set_laneSelection(GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2.ordinal());
                    }

                    raceArrayToAddTo.add(Integer.valueOf(aRace.get_identifierValue()));
                    this.add_racesObject(aRace);
                }
            }
        }

        //update our arrays to our attributes in the db
        storeRaceArrays();
        // Saves the new races and the rewritten round attributes. This runs even when nothing was
        // created.
        ManagedObjectContext.sharedContext.commitChanges();
    }

    /**
     * Returns the racer's lowest lane elapsed time in the round before the current one. It returns
     * 9999 when the stage is Completed, None or qualifying, or when the racer ran no race in that
     * round. Example: during the semifinals, ordinal 1 plus 1 selects the quarterfinals list. It
     * reads _raceArrayArray, so populateRaceArrays must have run first.
     */
    public float previousETForRacer(String racerGuid) {
        float previousET = 9999.0f;

        TournamentStage_e stage = this.getTournamentStage();
        if (stage != TournamentStage_e.eTournamentStage_Completed &&
                stage != TournamentStage_e.eTournamentStage_None &&
                stage != TournamentStage_e.eTournamentStage_QualifyingRound) {
            TournamentStage_e previousStage = TournamentStage_e.values()[stage.ordinal() + 1]; //intentionally going to the next one, since they are already ordered

            ArrayList<Integer> previousBracket = _raceArrayArray.get(previousStage.ordinal());

            for (Integer aRaceId : previousBracket) {
                TLDTSResults aRace = this.raceFromIdentifier(aRaceId.intValue());
                if (aRace != null) {
                    String lane1GUID = aRace.get_lane1RacerGuid();
                    String lane2GUID = aRace.get_lane2RacerGuid();

                    // A racer found in both lanes of one race, as can happen in qualifying
                    // pairings, has both times compared.
                    if (null != lane1GUID && lane1GUID.equals(racerGuid)) {
                        if (aRace.get_lane1ElapsedTimeValue() < previousET) {
                            previousET = aRace.get_lane1ElapsedTimeValue();
                        }
                    }

                    if (null != lane2GUID && lane2GUID.equals(racerGuid)) {
                        if (aRace.get_lane2ElapsedTimeValue() < previousET) {
                            previousET = aRace.get_lane2ElapsedTimeValue();
                        }
                    }
                }
            }
        }

        return previousET;
    }

    /**
     * Does the same lookup as previousETForRacer but over lane reaction times, keeping the lowest.
     * It returns 9999 under the same conditions and also relies on _raceArrayArray being filled.
     */
    public float previousRTForRacer(String racerGuid) {
        float previousRT = 9999.0f;

        TournamentStage_e stage = this.getTournamentStage();
        if (stage != TournamentStage_e.eTournamentStage_Completed &&
                stage != TournamentStage_e.eTournamentStage_None &&
                stage != TournamentStage_e.eTournamentStage_QualifyingRound) {
            TournamentStage_e previousStage = TournamentStage_e.values()[stage.ordinal() + 1]; //intentionally going to the next one, since they are already ordered

            ArrayList<Integer> previousBracket = _raceArrayArray.get(previousStage.ordinal());

            for (Integer aRaceId : previousBracket) {
                TLDTSResults aRace = this.raceFromIdentifier(aRaceId.intValue());
                if (aRace != null) {
                    String lane1GUID = aRace.get_lane1RacerGuid();
                    String lane2GUID = aRace.get_lane2RacerGuid();

                    if (null != lane1GUID && lane1GUID.equals(racerGuid)) {
                        if (aRace.get_lane1ReactionTimeValue() < previousRT) {
                            previousRT = aRace.get_lane1ReactionTimeValue();
                        }
                    }

                    if (null != lane2GUID && lane2GUID.equals(racerGuid)) {
                        if (aRace.get_lane2ReactionTimeValue() < previousRT) {
                            previousRT = aRace.get_lane2ReactionTimeValue();
                        }
                    }
                }
            }
        }

        return previousRT;
    }
}
