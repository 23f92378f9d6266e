/*
 * Fills one race-day list row from a tournament, showing its creation date, current round, racer
 * count and status. The constructor inflates the row layout into this view and keeps its four text
 * views. `setTournament` stores the tournament and writes all four labels in one pass. It must run
 * before the row shows anything, because nothing else sets the labels.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.traxxasdb.TLDTSRacer;
import com.garmevel.traxxaslink.traxxasdb.TLDTSTournament;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.Locale;

public class DTSListRaceDayView extends LinearLayout
{
    /**
     * Logging TAG
     */
    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Holds the tournament most recently passed to `setTournament`, or null until that first call.
     */
    public TLDTSTournament tournament;

    private final TextView _createdTextView;
    private final TextView _roundTextView;
    private final TextView _statusTextView;
    private final TextView _racersTextView;

    /**
     * The layout is attached to this view before the `findViewById` calls, because those lookups
     * search this view's own children.
     */
    public DTSListRaceDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.list_item_race_day, this, true);
        _createdTextView = findViewById(R.id.list_item_dts_race_day_created);
        _roundTextView = findViewById(R.id.list_item_dts_race_day_round);
        _statusTextView = findViewById(R.id.list_item_dts_race_day_status);
        _racersTextView = findViewById(R.id.list_item_dts_race_day_racers);
    }

    public DTSListRaceDayView(Context context) {
        this(context, null);
    }

    /**
     * Only logs the laid-out width and height at verbose level; layout itself is left entirely to
     * `LinearLayout`.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        String txt = String.format(Locale.US, "Header results width = %d / height = %d", right-left,bottom-top);
        MainViewModel.i.log(Log.VERBOSE, TAG, (txt));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setTournament(TLDTSTournament tournament) {
        this.tournament = tournament;

        // The created value is read as seconds since the epoch, so it is scaled by 1000 into the
        // milliseconds `Date` expects; for example, 2.5 becomes 2500 ms.
        float createdValue = tournament.get_createdValue();
        java.text.DateFormat format = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault());
        java.util.Date date = new java.util.Date((long)(createdValue * 1000));
        String createdDateStr = format.format(date);

        _createdTextView.setText(createdDateStr);

        // Qualifying is the default, and the rounds are tested from the latest back to the
        // earliest, so the most advanced round with any races wins. For example, empty finals but
        // a non-empty semifinals list gives the Semifinals label.
        String str = StringUtil.loc(R.string.Label_Qualifying);
        this.tournament.get_qualifyingValue();
        if (!this.tournament.raceArrayFinals.isEmpty()) {
            str = StringUtil.loc(R.string.Round_Finals);
        }
        else if (!this.tournament.raceArraySemifinals.isEmpty()) {
            str = StringUtil.loc(R.string.Round_Semifinals);
        }
        else if (!this.tournament.raceArrayQuarterfinals.isEmpty()) {
            str = StringUtil.loc(R.string.Round_Quaterfinals);
        }
        else if (!this.tournament.raceArrayRoundOfSixteen.isEmpty()) {
            str = StringUtil.loc(R.string.Round_RoundOfSixteen);
        }
        else if (!this.tournament.raceArrayRoundOfThirtyTwo.isEmpty()) {
            str = StringUtil.loc(R.string.Round_RoundOfThrityTwo);
        }
        _roundTextView.setText(str);

        // A null racer array is shown as a count of 0 rather than being dereferenced.
        TLDTSRacer[] racers = this.tournament.get_racers();
        if (racers != null) {
            _racersTextView.setText(String.format(Locale.getDefault(), "%d", racers.length));
        }
        else {
            _racersTextView.setText("0");
        }

        // Only the completed stage shows Completed; every other stage, including none, shows In
        // progress.
        TLDTSTournament.TournamentStage_e stage = this.tournament.getTournamentStage();
        if (stage == TLDTSTournament.TournamentStage_e.eTournamentStage_Completed) {
            _statusTextView.setText(R.string.Section_Completed);
        }
        else {
            _statusTextView.setText(R.string.RaceDayEvents_Status_InProgress);
        }
    }
}
