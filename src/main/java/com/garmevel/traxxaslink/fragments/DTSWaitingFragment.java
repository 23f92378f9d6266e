/*
 * Shown while a DTS race is running. It lets the user abort the race or request its results. Each
 * button sends a request over _link and disables itself until handleMessage receives the matching
 * response. The response handlers are registered in onStart and removed in onStop, so responses
 * are handled only while the fragment is started. A successful results response creates or updates
 * a TLDTSResults record keyed by race identifier, advances any linked tournament, and replaces
 * this screen with the results screen. A successful abort pops back; onResume may also push the
 * dashboard once, depending on a preference and on receiver connection.
 */
package com.garmevel.traxxaslink.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageDTSAbortRaceRequest;
import com.garmevel.traxxaslink.bart.message.MessageDTSAbortRaceResponse;
import com.garmevel.traxxaslink.bart.message.MessageDTSGetRaceResultsRequest;
import com.garmevel.traxxaslink.bart.message.MessageDTSGetRaceResultsResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDTSResults;
import com.garmevel.traxxaslink.traxxasdb.TLDTSTournament;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.Locale;

public class DTSWaitingFragment
    extends GarmevelFragment
    implements NavBar.NavBarDelegate, GarmevelMessage.GarmevelMessageHandler {

    // MARK: DTS Waiting Properties

    private Button _abortRaceButton;
    private Button _getResultsButton;

    /**
     * Ensures the dashboard is pushed at most once per fragment instance, so coming back from the
     * dashboard does not push it again.
     */
    private boolean _launchedDashboard = false;
    /**
     * Preference value read in onViewCreated; it defaults to true when the preference is unset.
     */
    private boolean _launchToDashboard = true;

    // MARK: - DTS Waiting Constructor

    public DTSWaitingFragment() {

        super();

        _titleResourceId = R.string.Title_RaceInProgress;
        _trackingTitle = "dts_race_in_progress";

    }

    // MARK: - Fragment Lifecycle Methods

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_dts_waiting, container, false);

        TextView descriptionTextView = view.findViewById(R.id.dts_waiting_description_textview);

        _abortRaceButton = view.findViewById(R.id.dts_waiting_abort_race_button);
        if (_abortRaceButton != null) {
            _abortRaceButton.setOnClickListener(view1 -> {
                MessageDTSAbortRaceRequest messageDTSAbortRaceRequest = new MessageDTSAbortRaceRequest();
                // If sendMessage returns false, nothing was sent: the button stays enabled and a
                // toast explains. On success, the button stays disabled until the abort response
                // handler re-enables it.
                if (_link.sendMessage(messageDTSAbortRaceRequest)) {
                    _abortRaceButton.setEnabled(false);
                }
                else {
                    Toast.makeText(_activity, R.string.RaceInProgress_Alert_SendAbortFailed_Message, Toast.LENGTH_LONG).show();
                }
            });
        }

        _getResultsButton = view.findViewById(R.id.dts_waiting_request_results_button);
        if (_getResultsButton != null) {
            _getResultsButton.setOnClickListener(view15 -> {
                MessageDTSGetRaceResultsRequest messageDTSGetRaceResultsRequest = new MessageDTSGetRaceResultsRequest();
                // Same pattern as abort: the button is re-enabled only when a results response
                // arrives.
                if (_link.sendMessage(messageDTSGetRaceResultsRequest)) {
                    _getResultsButton.setEnabled(false);
                }
                else {
                    Toast.makeText(_activity, R.string.RaceInProgress_Alert_SendResultsFailed_Message, Toast.LENGTH_LONG).show();
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _launchToDashboard = _mainViewModel.sharedSettings.getBoolean("kKey_Preferences_DTSLaunchToDashboard", true);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the removals in onStop. Without them, this fragment would keep receiving
        // messages after it stopped.
        _link.addHandler(this, MessageDTSGetRaceResultsResponse.class);
        _link.addHandler(this, MessageDTSAbortRaceResponse.class);
    }

    @Override
    public void onStop() {
        super.onStop();

        _link.removeHandler(this, MessageDTSGetRaceResultsResponse.class);
        _link.removeHandler(this, MessageDTSAbortRaceResponse.class);
    }

    @Override
    public void onResume() {
        super.onResume();

        _activity.navBar.setDelegate(this);

        //
        // Launch to dashboard if configured in preferences
        //
        if (!_launchedDashboard) {
            // Check whether a receiver is connected
            boolean isBoardConnected = GarmevelMessage.isRX(_link.activeBoardType) || GarmevelMessage.isRX(_link.rxBoardType) || _link.isRxConnected();
            // The dashboard is pushed only if the preference allows it and the active board, the
            // receiver board or the link reports a receiver connection.
            if (_launchToDashboard && isBoardConnected) {
                _activity.pushFragment(R.layout.fragment_dashboard);
                _launchedDashboard = true;
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void handleMessage(GarmevelMessage message) {

        if (message instanceof  MessageDTSGetRaceResultsResponse) {
            // Enable button...

            MessageDTSGetRaceResultsResponse response = (MessageDTSGetRaceResultsResponse)message;

            if (_activity != null) {
                // Re-enables the results button for every results response, whether it succeeds or
                // fails. The UI change is posted to the UI thread.
                _activity.runOnUiThread(() -> _getResultsButton.setEnabled(true));
            }

            // Success requires a non-negative status and a non-zero race identifier. A status of
            // -6 shows the results-not-available toast; any other failure shows the generic
            // unable-to-get-results toast.
            if (response.status >= 0 && response.raceIdentifier != 0) {

                // Check to see if we already have this result
                TLDTSResults dtsResult = TLDTSResults.findResultsWithIdentifier(response.raceIdentifier);
                // Looks up an existing record by identifier before creating one, so requesting the
                // same race twice updates a single record.
                if (dtsResult == null)
                {
                    dtsResult = TLDTSResults.createResultsWithIdentifier(response.raceIdentifier);
                }

                if (dtsResult != null) {
                    // Response values are stored as floats.
                    dtsResult.set_lane1ElapsedTime((float) response.lane1ElapsedTime);
                    dtsResult.set_lane2ElapsedTime((float) response.lane2ElapsedTime);
                    dtsResult.set_lane1VehicleSpeed((float) response.lane1VehicleSpeed);
                    dtsResult.set_lane2VehicleSpeed((float) response.lane2VehicleSpeed);
                    dtsResult.set_lane1Disqualified(response.lane1Disqualified);
                    dtsResult.set_lane2Disqualified(response.lane2Disqualified);

                    dtsResult.set_lane1ReactionTime((float) response.lane1ReactionTime);
                    dtsResult.set_lane2ReactionTime((float) response.lane2ReactionTime);
                    dtsResult.set_lane1DialInTime((float) response.lane1DialInTime);
                    dtsResult.set_lane2DialInTime((float) response.lane2DialInTime);

                    // Lane selection and winner are stored as enum ordinals, so the order of those
                    // enum constants determines the stored values.
                    dtsResult.set_laneSelection(response.laneSelection.ordinal());
                    dtsResult.set_winner(response.winner.ordinal());

                    // If we're in a tournament then make sure we update that...
                    if (dtsResult.get_isTournamentRaceValue()) {
                        TLDTSTournament tournament = dtsResult.get_tournament();
                        if (tournament != null) {
                            tournament.advanceTournament(); // Advance the round...
                            // The commit here happens after the tournament is advanced to its next
                            // round.
                            ManagedObjectContext.sharedContext.commitChanges();
                        }
                    }

                    if (_activity != null) {
                        // The race was successful, proceed to the Results page
                        _activity.runOnUiThread(() -> {
                            // Passes the race identifier and a race-in-progress flag to the
                            // results screen.
                            Bundle bundle = new Bundle();
                            bundle.putInt("identifier", response.raceIdentifier);
                            bundle.putBoolean("raceinprogress", true);

                            // Pop the race in progress fragment
                            try {
                                // Pops this screen before pushing results, so back from the
                                // results screen does not return to the race-in-progress view.
                                _activity.getSupportFragmentManager().popBackStack();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            _activity.pushFragment(R.layout.fragment_dts_results, bundle);
                        });
                    }
                }
            }
            else if (response.status == -6) {
                if (_activity != null) {
                    _activity.runOnUiThread(() -> Toast.makeText(_activity, R.string.Alert_ResultsNotAvailable_Message, Toast.LENGTH_LONG).show());
                }
            }
            else {
                if (_activity != null) {
                    _activity.runOnUiThread(() -> Toast.makeText(_activity, R.string.Alert_UnableToGetResults_Message, Toast.LENGTH_LONG).show());
                }
            }

        }
        else if (message instanceof MessageDTSAbortRaceResponse) {

            MessageDTSAbortRaceResponse response = (MessageDTSAbortRaceResponse)message;
            if (_activity != null) {
                _activity.runOnUiThread(() -> {
                    _abortRaceButton.setEnabled(true);
                    // Re-enables the abort button, then pops back on success or shows a toast with
                    // the status code. Locale.US keeps the formatted number's digits consistent
                    // across device locales.
                    if (response.status >= 0) {

                        Toast.makeText(_activity, R.string.RaceInProgress_Alert_AbortSuccessful_Message, Toast.LENGTH_LONG).show();

                        // Pop the race in progress fragment
                        try {
                            _activity.getSupportFragmentManager().popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    else {
                        Toast.makeText(_activity, String.format(Locale.US, StringUtil.loc(R.string.RaceInProgress_Alert_AbortFailed_Message), response.status), Toast.LENGTH_LONG).show();
                    }
                });
            }

        }

    }

    // MARK: - NavBarDelegate Methods

    @Override
    public void handleAction() {
    }

    /**
     * No-op; the race screen takes no extra back handling.
     */
    @Override
    public void handleBack() {
        // Back action
    }

}
