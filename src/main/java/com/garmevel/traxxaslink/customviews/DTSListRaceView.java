/*
 * Shows one drag race as a two-lane list row: racer names, bye markers, timing stats, the winner
 * or next action, and a lane-choice hint. `setRaceResults` redraws every part of the row from a
 * `TLDTSResults`, with separate paths for tournament races and normal races. The flip button swaps
 * the two racer GUIDs directly on that same results object, then redraws the row and tells the
 * delegate. A tournament race is treated as a bye when a lane has no racer, and `isByeRace` and
 * `isAllByeRace` expose that to callers. Reaction times are shown after subtracting the tree start
 * delay, and speeds are converted to km when the locale calls for it.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings;
import com.garmevel.traxxaslink.traxxasdb.TLDTSRacer;
import com.garmevel.traxxaslink.traxxasdb.TLDTSResults;
import com.garmevel.traxxaslink.traxxasdb.TLDTSTournament;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.Locale;

public class DTSListRaceView extends LinearLayout {

    /**
     * Callback fired after the flip button has swapped the racers between the lanes.
     */
    public interface DTSListRaceViewDelegate {
        void laneChanged();
    }
    private DTSListRaceViewDelegate _delegate;

    /**
     * Only the tournament branch of `setRaceResults` updates these flags; a normal race leaves
     * whatever value an earlier call set.
     */
    public boolean isByeRace = false;
    public boolean isAllByeRace = false;


    /**
     * Logging TAG
     */
    protected final String TAG = this.getClass().getSimpleName();

    /**
     * The results currently shown. The flip button mutates this same object, so anyone else
     * holding it sees the swapped lanes.
     */
    private TLDTSResults _results;

    private final TextView _lane1TextView;
    private final TextView _lane2TextView;
    private final ImageView _greenBackgroundImageView;
    private final TextView _createdDateTextView;
    private final TextView _actionTextView;
    private final TextView _lane1DetailTextView;
    private final TextView _lane2DetailTextView;
    private final ImageButton _flipImageButton;
    private final ImageView _detailsIconImageView;
    private final ImageView _lane1ByeImageView;
    private final ImageView _lane2ByeImageView;
    private final ImageView _winnerByeImageView;
    private final ImageView _lane1LaneChoiceImageView;
    private final ImageView _lane2LaneChoiceImageView;

    public DTSListRaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.list_item_race_result, this, true);
        _lane1TextView = findViewById(R.id.list_item_race_result_name_1_textview);
        _lane2TextView = findViewById(R.id.list_item_race_result_name_2_textview);
        _greenBackgroundImageView = findViewById(R.id.list_item_race_result_green_background_imageview);
        _createdDateTextView = findViewById(R.id.list_item_race_result_created_date_textview);
        _actionTextView = findViewById(R.id.list_item_race_result_action_textview);
        _lane1DetailTextView = findViewById(R.id.list_item_race_result_time_1_textview);
        _lane2DetailTextView = findViewById(R.id.list_item_race_result_time_2_textview);
        _flipImageButton = findViewById(R.id.list_item_race_result_flip_imagebutton);

        // The flip handler swaps the lane GUIDs, then redraws the row, because names, bye markers
        // and lane hints all come from those GUIDs. The delegate is told only after the redraw.
        // The swap happens only when results are present.
        if (_flipImageButton != null) {
            _flipImageButton.setOnClickListener(view -> {
                if (_results != null) {
                    // Swap the racers between the lanes
                    String guid1 = _results.get_lane1RacerGuid ();
                    String guid2 = _results.get_lane2RacerGuid ();
                    _results.set_lane1RacerGuid (guid2);
                    _results.set_lane2RacerGuid (guid1);

                    MainViewModel.i.getMainActivity().runOnUiThread(() -> {
                        setRaceResults(_results);
                        if (_delegate != null) {
                            _delegate.laneChanged();
                        }
                    });
                }
            });
        }

        _detailsIconImageView = findViewById(R.id.list_item_race_result_details_icon_imageview);

        _lane1ByeImageView = findViewById(R.id.list_item_race_results_bye_1_imageview);
        _lane2ByeImageView = findViewById(R.id.list_item_race_results_bye_2_imageview);
        _winnerByeImageView = findViewById(R.id.list_item_race_results_bye_imageview);

        _lane1LaneChoiceImageView = findViewById(R.id.list_item_race_result_lane_choice_1_imageview);
        _lane2LaneChoiceImageView = findViewById(R.id.list_item_race_result_lane_choice_2_imageview);
    }

    public void setDelegate(DTSListRaceViewDelegate delegate) {
        _delegate = delegate;
    }

    public DTSListRaceView(Context context) {
        this(context, null);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        String txt = String.format(Locale.US, "Header results width = %d / height = %d", right-left,bottom-top);
        MainViewModel.i.log(Log.VERBOSE, TAG, (txt));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Returns false when there are no results or no winner yet (winner value 0). Outside tester
     * mode, it also returns false when neither lane has a positive reaction time. For example,
     * winner 1 with both reaction times at 0 gives false unless tester mode is on.
     */
    public boolean canShowResults() {
        if (_results == null) return false;

        if (_results.get_winnerValue() == 0) {
            return false;
        }

        if (!MainViewModel.i.testerMode() && _results.get_lane1ReactionTimeValue() <= 0 && _results.get_lane2ReactionTimeValue() <= 0) {
            return false;
        }

        return true;
    }

    public TLDTSResults getRaceResults() {
        return _results;
    }

    /**
     * Null input is ignored and the previous results stay shown. The bye, lane-choice, action and
     * details views are reset first, so state from an earlier call does not carry over into this
     * one.
     */
    public void setRaceResults(TLDTSResults results) {
        if (results == null) return;

        _results = results;

        int winner = results.get_winnerValue();

        _lane1ByeImageView.setVisibility(INVISIBLE);
        _lane2ByeImageView.setVisibility(INVISIBLE);
        _winnerByeImageView.setVisibility(INVISIBLE);

        _actionTextView.setVisibility(VISIBLE);
        _detailsIconImageView.setVisibility(canShowResults() ? VISIBLE : INVISIBLE);

        _lane1LaneChoiceImageView.setVisibility(INVISIBLE);
        _lane2LaneChoiceImageView.setVisibility(INVISIBLE);

        // The created value is read as seconds and multiplied by 1000 into milliseconds for
        // `Date`.
        double createdValue = _results.get_createdValue();
        java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, Locale.getDefault());
        java.util.Date date = new java.util.Date((long)(createdValue * 1000));

        _createdDateTextView.setText(format.format(date));

        TLDTSModeSettings settings = null;

        TLDTSRacer lane1Racer;
        TLDTSRacer lane2Racer;

        if (_results.get_isTournamentRaceValue()) {

            TLDTSTournament tournament = _results.get_tournament();
            TLDTSTournament.TournamentStage_e stage = TLDTSTournament.TournamentStage_e.eTournamentStage_None;
            if (tournament != null) {
                stage = tournament.getTournamentStage();
            }

            // Tournament rows hide the created date; only the normal-race branch shows it.
            _createdDateTextView.setVisibility(INVISIBLE);

            String guid1 = _results.get_lane1RacerGuid();
            lane1Racer = null;
            String lane1Name = null;
            if (guid1 != null && !guid1.isEmpty()) {
                lane1Racer = TLDTSRacer.findRacerWithGuid(guid1);
            }
            if (lane1Racer != null) {
                lane1Name = lane1Racer.get_name();
            }
            // A lane whose racer is missing or has an empty name is shown as a bye. Its name
            // becomes "" so the later `isEmpty()` checks never meet null.
            if (lane1Name == null || lane1Name.isEmpty()) {
                // Lane 1 is a bye
                lane1Name = "";
                _lane1ByeImageView.setVisibility(VISIBLE);
            }

            String guid2 = _results.get_lane2RacerGuid();
            lane2Racer = null;
            String lane2Name = null;
            if (guid2 != null && !guid2.isEmpty()) {
                lane2Racer = TLDTSRacer.findRacerWithGuid(guid2);
            }
            if (lane2Racer != null) {
                lane2Name = lane2Racer.get_name();
            }
            if (lane2Name == null || lane2Name.isEmpty()) {
                // Lane 2 is a bye
                lane2Name = "";
                _lane2ByeImageView.setVisibility(VISIBLE);
            }

            // These bye flags depend on whether the racer objects were found, not on the names.
            // `isByeRace` is set when either lane has no racer, and `isAllByeRace` only when both
            // lanes have none.
            isByeRace = (lane1Racer == null || lane2Racer == null);
            isAllByeRace = (lane1Racer == null && lane2Racer == null);

            if (isByeRace) {
                _detailsIconImageView.setVisibility(INVISIBLE);
            }

            _lane1TextView.setText(lane1Name);
            _lane2TextView.setText(lane2Name);

            _lane1DetailTextView.setText("");
            _lane2DetailTextView.setText("");

            // The tournament's settings take priority over the race's own mode settings. A 100 ms
            // bracket delay applies only when settings exist and the tree is not the pro tree.
            int bracketDelay = 0;
            if (tournament != null) {
                settings = tournament.get_settings();
            } else {
                settings = _results.get_modeSettings();
            }
            if (!isByeRace) {
                bracketDelay = 0;
                if (settings != null && settings.get_treeConfigurationValue() != GarmevelMessage.TREE_MODE.PRO_TREE.ordinal()) {
                    bracketDelay = 100;
                }

                // The displayed reaction time is the raw value minus 0.400 s plus the bracket
                // delay in seconds. For example, a raw 0.523 gives 0.023 on a non-pro tree and
                // 0.123 on the pro tree.
                float lane1ReactionTime = (float) _results.get_lane1ReactionTimeValue() - (0.400f + bracketDelay / 1000.0f);
                float lane1VehicleSpeed = (float) _results.get_lane1VehicleSpeedValue();
                float lane2VehicleSpeed = (float) _results.get_lane2VehicleSpeedValue();

                // 1.60934 km per mile converts the stored speeds when the locale is set to km.
                if (MainViewModel.i.isLocaleKM) {
                    lane1VehicleSpeed *= 1.60934f;
                    lane2VehicleSpeed *= 1.60934f;
                }

                // Builds a stats line of the form "(RT) ET-speed", such as "(0.023) 4.512-35.400".
                // The decimal separator follows the default locale.
                String lane1Stats = String.format(Locale.getDefault(), "(%1.3f) %1.3f-%1.3f", lane1ReactionTime, (float) _results.get_lane1ElapsedTimeValue(), lane1VehicleSpeed);
                float lane2ReactionTime = (float) _results.get_lane2ReactionTimeValue() - (0.400f + bracketDelay / 1000.0f);
                String lane2Stats = String.format(Locale.getDefault(), "(%1.3f) %1.3f-%1.3f", lane2ReactionTime, (float) _results.get_lane2ElapsedTimeValue(), lane2VehicleSpeed);
                // A lane's stats are written only when that lane has a racer and a positive raw
                // reaction time; otherwise the "" set above remains.
                if (lane1Racer != null && _results.get_lane1ReactionTimeValue() > 0) {
                    _lane1DetailTextView.setText(lane1Stats);
                }
                if (lane2Racer != null && _results.get_lane2ReactionTimeValue() > 0) {
                    _lane2DetailTextView.setText(lane2Stats);
                }
            }

            // A finished race shows the stats, hides the flip button and green highlight, and
            // shows the winner's name as the action text. When the winning lane is an empty bye
            // lane, the bye icon replaces the action text.
            if (winner > 0) {
                _lane1DetailTextView.setVisibility(VISIBLE);
                _lane2DetailTextView.setVisibility(VISIBLE);

                _flipImageButton.setVisibility(INVISIBLE);
                _greenBackgroundImageView.setVisibility(INVISIBLE);

                if (winner == 1) {
                    if (!lane1Name.isEmpty()) {
                        _actionTextView.setText(lane1Name);
                    } else if (isByeRace) {
                        _winnerByeImageView.setVisibility(VISIBLE);
                        _actionTextView.setVisibility(INVISIBLE);
                    }
                } else if (winner == 2) {
                    if (!lane2Name.isEmpty()) {
                        _actionTextView.setText(lane2Name);
                    } else if (isByeRace) {
                        _winnerByeImageView.setVisibility(VISIBLE);
                        _actionTextView.setVisibility(INVISIBLE);
                    }
                }
            } else {
                _lane1DetailTextView.setVisibility(INVISIBLE);
                _lane2DetailTextView.setVisibility(INVISIBLE);

                // An unraced row hides the flip button during the qualifying round and shows it in
                // every other stage. The action text offers to start the race.
                _flipImageButton.setVisibility(stage == TLDTSTournament.TournamentStage_e.eTournamentStage_QualifyingRound ? View.INVISIBLE : View.VISIBLE);
                _greenBackgroundImageView.setVisibility(VISIBLE);

                _actionTextView.setText(R.string.Button_StartRace);

                // The lane-choice marker goes to the racer with the lower previous time. Reaction
                // time is compared when the bracket setting is on, and elapsed time otherwise.
                // Equal times mark neither lane.
                if (guid1 != null && guid2 != null && tournament != null && settings != null) {
                    if (settings.get_bracketValue()) {
                        float lane1BestRT = tournament.previousRTForRacer(guid1);
                        float lane2BestRT = tournament.previousRTForRacer(guid2);
                        if (lane1BestRT < lane2BestRT) {
                            _lane1LaneChoiceImageView.setVisibility(VISIBLE);
                        } else if (lane2BestRT < lane1BestRT) {
                            _lane2LaneChoiceImageView.setVisibility(VISIBLE);
                        }
                    }
                    else {
                        float lane1BestET = tournament.previousETForRacer(guid1);
                        float lane2BestET = tournament.previousETForRacer(guid2);
                        if (lane1BestET < lane2BestET) {
                            _lane1LaneChoiceImageView.setVisibility(VISIBLE);
                        } else if (lane2BestET < lane1BestET) {
                            _lane2LaneChoiceImageView.setVisibility(VISIBLE);
                        }
                    }
                }

            }
        }
        else {
            // Normal race
            _createdDateTextView.setVisibility(VISIBLE);

            // Normal race: names fall back to lane placeholder labels rather than bye markers.
            String guid1 = _results.get_lane1RacerGuid();
            String guid2 = _results.get_lane2RacerGuid();

            lane1Racer = null;
            lane2Racer = null;
            String lane1Name = null;
            String lane2Name = null;
            if (guid1 != null && !guid1.isEmpty()) {
                lane1Racer = TLDTSRacer.findRacerWithGuid(guid1);
            }
            if (guid2 != null && !guid2.isEmpty()) {
                lane2Racer = TLDTSRacer.findRacerWithGuid(guid2);
            }
            // A missing lane-1 racer gets the "Lane 1 racer" label unless the lane selection is
            // lane 2 only, in which case the name is left blank. Lane 2 mirrors this.
            if (lane1Racer != null) {
                lane1Name = lane1Racer.get_name();
            } else  {
                if (_results.get_laneSelectionValue() != GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2.ordinal()) {
                    lane1Name = StringUtil.loc(R.string.Label_Lane1Racer);
                } else {
                    lane1Name = "";
                }
            }
            if (lane2Racer != null) {
                lane2Name = lane2Racer.get_name();
            } else {
                if (_results.get_laneSelectionValue() != GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal()) {
                    lane2Name = StringUtil.loc(R.string.Label_Lane2Racer);
                } else {
                    lane2Name = "";
                }

            }
            _lane1TextView.setText(lane1Name);
            _lane2TextView.setText(lane2Name);

            // When the results carry no mode settings, the link's active DTS settings are used for
            // the tree type.
            settings = _results.get_modeSettings();
            if (settings == null) {
                // Fall back to the link's current values
                settings = MainViewModel.i.link.activeDTSSettings;
            }

            // Unlike the tournament branch, the pro tree explicitly sets a delay of 0, and so do
            // missing settings. Any other tree adds 100 ms.
            int bracketDelay = 0;
            if (settings != null) {
                if (settings.get_treeConfigurationValue() == GarmevelMessage.TREE_MODE.PRO_TREE.ordinal()) {
                    bracketDelay = 0;
                } else {
                    bracketDelay = 100;
                }
            }

            // The stats are built and written even when no racer was found for a lane; visibility
            // below decides which lanes show them.
            float lane1ReactionTime = _results.get_lane1ReactionTimeValue() - (0.400f + (bracketDelay / 1000.0f));
            float lane1VehicleSpeed = _results.get_lane1VehicleSpeedValue();
            float lane2VehicleSpeed = _results.get_lane2VehicleSpeedValue();

            if (MainViewModel.i.isLocaleKM) {
                lane1VehicleSpeed *= 1.60934f;
                lane2VehicleSpeed *= 1.60934f;
            }

            String lane1Stats = String.format(Locale.getDefault(), "(%1.3f) %1.3f-%1.3f", lane1ReactionTime, (float) _results.get_lane1ElapsedTimeValue(), lane1VehicleSpeed);
            float lane2ReactionTime = _results.get_lane2ReactionTimeValue() - (0.400f + (bracketDelay / 1000.0f));
            String lane2Stats = String.format(Locale.getDefault(), "(%1.3f) %1.3f-%1.3f", lane2ReactionTime, (float) _results.get_lane2ElapsedTimeValue(), lane2VehicleSpeed);

            _lane1DetailTextView.setText(lane1Stats);
            _lane2DetailTextView.setText(lane2Stats);

            // Lane 1 stats are hidden only when the selection is lane 2 alone, and lane 2 stats
            // only when the selection is lane 1 alone.
            _lane1DetailTextView.setVisibility(_results.get_laneSelectionValue() != GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2.ordinal() ? VISIBLE : INVISIBLE);
            _lane2DetailTextView.setVisibility(_results.get_laneSelectionValue() != GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal() ? VISIBLE : INVISIBLE);

            boolean hasFailure = _results.get_lane1DisqualifiedValue() || _results.get_lane2DisqualifiedValue();

            // The row counts as finished when there is a winner, or when a lane was disqualified
            // and the lane-selection value is anything other than 3. A finished row shows the
            // details icon and hides the flip button.
            if (winner > 0 || (_results.get_laneSelectionValue() != 3 && hasFailure != false)) {
                _flipImageButton.setVisibility(INVISIBLE);
                _greenBackgroundImageView.setVisibility(INVISIBLE);
                _detailsIconImageView.setVisibility(VISIBLE);

                // The winner's name replaces the action text only when that name is non-empty.
                if (winner == 1) {
                    if (lane1Name != null && !lane1Name.isEmpty()) {
                        _actionTextView.setText(lane1Name);
                    }
                } else if (winner == 2) {
                    if (lane2Name != null && !lane2Name.isEmpty()) {
                        _actionTextView.setText(lane2Name);
                    }
                }
            }
            else {
                // An unfinished normal race offers the flip button, the green highlight and a
                // Resolve action.
                _flipImageButton.setVisibility(VISIBLE);
                _greenBackgroundImageView.setVisibility(VISIBLE);

                // Resolve
                _actionTextView.setText(R.string.Android_Button_Resolve);

            }
        }
    }
}
