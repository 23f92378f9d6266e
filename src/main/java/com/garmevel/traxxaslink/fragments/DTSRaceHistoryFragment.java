/*
 * Shows stored DTS race results in two collapsible lists, completed and incomplete, which
 * reloadData rebuilds from the database on each resume and after every edit. Tapping a completed
 * row opens the results screen. Tapping an incomplete row either opens results or relaunches the
 * race: provisionDTS sends the stored settings, and a successful provision reply makes
 * handleMessage call startRace. Both steps use busy flags and a shared six-second timeout task.
 * The nav bar action asks the connected Stage board for its latest results, which handleMessage
 * saves and opens. Link handlers and the status observer are added in onStart and removed in
 * onStop, so replies are handled only while the fragment is started.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageDTSGetRaceResultsRequest;
import com.garmevel.traxxaslink.bart.message.MessageDTSGetRaceResultsResponse;
import com.garmevel.traxxaslink.bart.message.MessageDTSProvisionRequest;
import com.garmevel.traxxaslink.bart.message.MessageDTSProvisionResponse;
import com.garmevel.traxxaslink.bart.message.MessageDTSStartRaceCompletion;
import com.garmevel.traxxaslink.bart.message.MessageDTSStartRaceRequest;
import com.garmevel.traxxaslink.bart.message.MessageDTSStartRaceResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.DTSListHeaderView;
import com.garmevel.traxxaslink.customviews.DTSListRaceView;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.handlers.DTSDiagnosticHandler;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings;
import com.garmevel.traxxaslink.traxxasdb.TLDTSRacer;
import com.garmevel.traxxaslink.traxxasdb.TLDTSResults;
import com.garmevel.traxxaslink.traxxasdb.TLDTSTournament;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves three roles: nav bar delegate through handleAction and handleBack, link message handler
 * through handleMessage, and notification observer through handleNotification; the lifecycle
 * methods below wire up each role.
 */
public class DTSRaceHistoryFragment extends GarmevelFragment implements NavBar.NavBarDelegate,GarmevelMessage.GarmevelMessageHandler,NotificationObserver {

    /**
     * Containers that receive one DTSListRaceView per result; reloadData empties and refills them,
     * and the section headers hide or show them.
     */
    private LinearLayout _completedContainerLinearLayout;
    private DTSListHeaderView _completedHeaderView;
    private LinearLayout _incompleteContainerLinearLayout;
    private DTSListHeaderView _incompleteHeaderView;

    /**
     * Snapshots taken in reloadData; the clear buttons iterate these arrays, so they act on the
     * rows as last loaded rather than on a fresh query.
     */
    private TLDTSResults[] _completedRaceResults;
    private TLDTSResults[] _incompleteRaceResults;
    /**
     * Winner choice in the resolve dialog: 0 means none chosen, 1 lane 1 and 2 lane 2. It is reset
     * to 0 each time the dialog opens, so an earlier pick never carries over.
     */
    private int _selectedOption = 0;
    /**
     * Race that provisionDTS, startRace and the resolve dialog act on; set from the tapped or
     * long-pressed incomplete row.
     */
    private TLDTSResults _selectedRaceResults = null;
    /**
     * Busy flags are set only after a request was actually sent and are cleared by the matching
     * reply or by the timeout task. They drop repeated taps and keep the resolve dialog from
     * replacing the selected race mid-launch.
     */
    private boolean _provisioningRace = false;
    private boolean _startingRace = false;
    /**
     * One pending timeout shared by provisioning and starting; any older timer and task are
     * cancelled before a new pair is scheduled.
     */
    private java.util.Timer _startRaceTimer = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; the timeout body is posted
     * through it instead of running on the Timer thread.
     */
    private final Handler _startRaceTimerHandler = new Handler();
    private startRaceTimerTask _startRaceTimerTask = null;

    /**
     * Sets the title resource and tracking name fields inherited from GarmevelFragment.
     */
    public DTSRaceHistoryFragment() {
        super();
        _titleResourceId = R.string.Title_RaceHistory;
        _trackingTitle = "dts_race_history";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the returned view is attached by the fragment machinery,
        // not by this inflate call.
        View view = inflater.inflate(R.layout.fragment_dts_race_history, container, false);
        ScrollView scrollView = view.findViewById(R.id.dts_race_history_scrollview);
        _completedContainerLinearLayout = view.findViewById(R.id.dts_race_history_completed_container);
        _incompleteContainerLinearLayout = view.findViewById(R.id.dts_race_history_incomplete_container);
        _completedHeaderView = view.findViewById(R.id.dts_race_history_completed_header_view);
        // Either header may be missing from the layout; when it is, neither its toggle nor its
        // clear button is wired.
        if (_completedHeaderView != null) {
            _completedHeaderView.setExpanded(true);
            _completedHeaderView.titleTextView.setText(R.string.Section_Completed);
            // Tapping the header toggles the section: a visible container becomes GONE and the
            // header is marked collapsed, otherwise both are restored.
            _completedHeaderView.setOnClickListener(view1 -> {
                if (_completedContainerLinearLayout.getVisibility() != View.GONE) {
                    _completedContainerLinearLayout.setVisibility(View.GONE);
                    _completedHeaderView.setExpanded(false);
                } else {
                    _completedContainerLinearLayout.setVisibility(View.VISIBLE);
                    _completedHeaderView.setExpanded(true);
                }
            });
            // The clear button asks for confirmation only when the section has rows; with an empty
            // list it does nothing.
            _completedHeaderView.clearButton.setOnClickListener(view1 -> {
                if (_completedRaceResults.length > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                    builder.setTitle(R.string.Alert_ClearResults_Title);
                    builder.setMessage(R.string.RaceResults_ClearResults_Message);
                    builder.setPositiveButton(R.string.Button_ClearNow, (dialogInterface, i) -> {
                        // Tournament races are flagged as cleared instead of deleted, while other
                        // races are removed outright; one commit then persists the whole batch.
                        for (TLDTSResults rr : _completedRaceResults) {
                            if (rr.get_isTournamentRaceValue()) {
                                rr.set_cleared(true);
                            } else {
                                ManagedObjectContext.sharedContext.deleteObject(rr);
                            }
                        }
                        ManagedObjectContext.sharedContext.commitChanges();
                        // The lists are rebuilt afterwards so the screen matches the database,
                        // including the removed rows.
                        if (_activity != null) {
                            _activity.runOnUiThread(this::reloadData);
                        }
                    });
                    // The empty listener just lets the dialog dismiss without changes.
                    builder.setNegativeButton(R.string.Button_Cancel, (dialogInterface, i) -> {

                    });
                    builder.show();
                }
            });
        }
        _incompleteHeaderView = view.findViewById(R.id.dts_race_history_incomplete_header_view);
        if (_incompleteHeaderView != null) {
            _incompleteHeaderView.setExpanded(true);
            _incompleteHeaderView.titleTextView.setText(R.string.RaceDayEvents_Section_Incomplete);
            // Same toggle and clear behaviour as the completed section, applied to the incomplete
            // container and array.
            _incompleteHeaderView.setOnClickListener(view1 -> {
                if (_incompleteContainerLinearLayout.getVisibility() != View.GONE) {
                    _incompleteContainerLinearLayout.setVisibility(View.GONE);
                    _incompleteHeaderView.setExpanded(false);
                } else {
                    _incompleteContainerLinearLayout.setVisibility(View.VISIBLE);
                    _incompleteHeaderView.setExpanded(true);
                }
            });
            _incompleteHeaderView.clearButton.setOnClickListener(view1 -> {
                if (_incompleteRaceResults.length > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                    builder.setTitle(R.string.Alert_ClearResults_Title);
                    builder.setMessage(R.string.RaceResults_ClearResults_Message);
                    builder.setPositiveButton(R.string.Button_ClearNow, (dialogInterface, i) -> {
                        for (TLDTSResults rr : _incompleteRaceResults) {
                            if (rr.get_isTournamentRaceValue()) {
                                rr.set_cleared(true);
                            } else {
                                ManagedObjectContext.sharedContext.deleteObject(rr);
                            }
                        }
                        ManagedObjectContext.sharedContext.commitChanges();
                        if (_activity != null) {
                            _activity.runOnUiThread(this::reloadData);
                        }
                    });
                    builder.setNegativeButton(R.string.Button_Cancel, (dialogInterface, i) -> {

                    });
                    builder.show();
                }
            });
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers for the four reply types handleMessage understands and for DTS status changes;
        // onStop removes exactly the same set, so the two lists must stay in step.
        _link.addHandler(this, MessageDTSGetRaceResultsResponse.class);
        _link.addHandler(this, MessageDTSStartRaceResponse.class);
        _link.addHandler(this, MessageDTSStartRaceCompletion.class);
        _link.addHandler(this, MessageDTSProvisionResponse.class);
        _mainViewModel.notificationCenter.addObserver(this, "TLDTSStatusChangedNotification");
    }

    @Override
    public void onStop() {
        super.onStop();
        _link.removeHandler(this, MessageDTSGetRaceResultsResponse.class);
        _link.removeHandler(this, MessageDTSStartRaceResponse.class);
        _link.removeHandler(this, MessageDTSStartRaceCompletion.class);
        _link.removeHandler(this, MessageDTSProvisionResponse.class);
        _mainViewModel.notificationCenter.removeObserver(this, "TLDTSStatusChangedNotification");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Get Results button is shown only when the link is up and the auxiliary board is a
        // Stage; handleNotification repeats this same test whenever the status changes.
        boolean dtsAvailable = _link.auxBoardType == GarmevelMessage.BoardType.BRD_STAGE &&
                _link.isLinkAvailable();

        if (_activity != null) {
            _activity.navBar.setActionText("Get Results");
            _activity.navBar.setDelegate(this);
            _activity.navBar.showActionButton(dtsAvailable);
        }

        // Rebuilding on every resume picks up results that were written while another screen was
        // in front.
        reloadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling both the timer and its task keeps a pending timeout from posting its toast
        // after the fragment is destroyed.
        if (_startRaceTimer != null) {
            _startRaceTimer.cancel();
            _startRaceTimerTask.cancel();
            _startRaceTimer = null;
            _startRaceTimerTask = null;
        }
    }

    /**
     * Clears both containers and refills them from fresh database queries; every caller runs it on
     * the UI thread because it touches views.
     */
    private void reloadData() {
        _completedContainerLinearLayout.removeAllViews();
        _incompleteContainerLinearLayout.removeAllViews();

        _completedRaceResults = TLDTSResults.allCompletedResults();
        _incompleteRaceResults = TLDTSResults.allIncompleteResults();


        // Completed tournament races with no racer in either lane are skipped, so empty bracket
        // slots never appear; a non-tournament race is listed even with both lanes empty.
        for (TLDTSResults rr : _completedRaceResults) {
            String lane1RacerGuid = rr.get_lane1RacerGuid();
            String lane2RacerGuid = rr.get_lane2RacerGuid();
            if ((lane1RacerGuid == null || lane1RacerGuid.isEmpty()) &&
                    (lane2RacerGuid == null || lane2RacerGuid.isEmpty()) &&
                    rr.get_isTournamentRaceValue()) {
                continue;
            }
            final DTSListRaceView dlrv = new DTSListRaceView(_activity);
            dlrv.setRaceResults(rr);
            // Tapping opens the results screen, passing this race's identifier under the key
            // "identifier".
            dlrv.setOnClickListener(view -> {
                if (view instanceof DTSListRaceView) {
                    Bundle args = new Bundle();
                    args.putInt("identifier", rr.get_identifier());

                    if (_activity != null) {
                        _activity.pushFragment(R.layout.fragment_dts_results, args);
                    }
                }
            });
            // Long-press confirms, then clears or deletes only this race using the same tournament
            // rule as the clear buttons; returning true consumes the event so no click follows.
            dlrv.setOnLongClickListener(view -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                builder.setTitle(R.string.Android_Alert_Title_DeleteRaceResult);
                builder.setMessage(R.string.Android_Alert_Message_DeleteRace);
                builder.setPositiveButton(R.string.Button_Delete, (dialogInterface, i) -> {
                    if (rr.get_isTournamentRaceValue()) {
                        rr.set_cleared(true);
                    } else {
                        ManagedObjectContext.sharedContext.deleteObject(rr);
                    }
                    ManagedObjectContext.sharedContext.commitChanges();
                    if (_activity != null) {
                        _activity.runOnUiThread(this::reloadData);
                    }
                });
                builder.setNegativeButton(R.string.Button_Cancel, (dialogInterface, i) -> {

                });
                builder.show();
                return true;
            });

            _completedContainerLinearLayout.addView(dlrv);
        }

        // Incomplete rows are never filtered, unlike the completed loop above.
        for (TLDTSResults rr : _incompleteRaceResults) {
            final DTSListRaceView dlrv = new DTSListRaceView(_activity);
            dlrv.setRaceResults(rr);
            _incompleteContainerLinearLayout.addView(dlrv);
            // A tap opens results when the row reports it can show them; otherwise it selects this
            // race and begins the relaunch sequence, provisionDTS now and startRace once the
            // provision reply succeeds.
            dlrv.setOnClickListener(view -> {
                if (_activity != null) {
                    _activity.runOnUiThread(() -> {
                        if (dlrv.canShowResults()) {
                            Bundle args = new Bundle();
                            args.putInt("identifier", rr.get_identifierValue());
                            _activity.pushFragment(R.layout.fragment_dts_results, args);
                        } else {
                            _selectedRaceResults = rr;
                            provisionDTS();
                        }
                    });
                }
            });
            // Long-press opens the resolve dialog, where a winner can be set by hand or the race
            // deleted.
            dlrv.setOnLongClickListener(view -> {
                if (_activity != null) {
                    _activity.runOnUiThread(() -> resolveRace(rr));
                }
                return true;
            });
        }
    }

    /**
     * First relaunch step: sends the selected race's stored mode settings to the Stage. It returns
     * quietly when no race is selected, a provision is already pending, or the race has no
     * settings, and shows a toast when the Stage link is missing or the send fails.
     */
    private void provisionDTS() {
        if (_selectedRaceResults == null) {
            return;
        }

        if (_provisioningRace) return;
        if (!_link.isLinkAvailable() || _link.auxBoardType != GarmevelMessage.BoardType.BRD_STAGE) {
            if (_activity != null) {
                Toast.makeText(_activity, R.string.Android_Toast_DTSStartMustBeOnResolve, Toast.LENGTH_LONG).show();
            }
            return;
        }
        TLDTSModeSettings modeSettings = _selectedRaceResults.get_modeSettings();
        if (modeSettings == null) {
            return;
        }
        MessageDTSProvisionRequest message = new MessageDTSProvisionRequest(modeSettings);
        boolean result = _link.sendMessage(message);
        if (result) {
            MainViewModel.i.log(android.util.Log.INFO, TAG, "Provisioning DTS with stored race day settings...");
            // The flag is set only after a successful send; handleMessage clears it when the
            // provision response arrives, and the timeout task clears it if none does.
            _provisioningRace = true;

            // Replaces any earlier timeout so that only the newest task can report a timeout.
            if (_startRaceTimer != null) {
                _startRaceTimer.cancel();
                _startRaceTimerTask.cancel();
                _startRaceTimer = null;
                _startRaceTimerTask = null;
            }

            // Time out if the start race completion does not arrive in time
            _startRaceTimerTask = new startRaceTimerTask();
            _startRaceTimer = new Timer(false);
            // One-shot after 6000 ms on a non-daemon timer thread. The same timeout spans both
            // steps: startRace replaces it with a fresh one, and only the start completion message
            // cancels it.
            _startRaceTimer.schedule(_startRaceTimerTask, 6000);
        } else {
            if (_activity != null) {
                Toast.makeText(_activity, StringUtil.loc(R.string.RaceDayRacing_Alert_RaceLaunchFailed_Message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Second relaunch step, called from the provision reply: builds a start request for the
     * selected race and sends it. Lane selection follows the stored racer GUIDs: both set gives
     * DTS_LANE_BOTH, one set gives that lane alone, neither set aborts without a message.
     */
    private void startRace() {

        if (_selectedRaceResults == null) {
            return;
        }

        if (_startingRace) return;
        if (!_link.isLinkAvailable() || _link.auxBoardType != GarmevelMessage.BoardType.BRD_STAGE) {
            if (_activity != null) {
                Toast.makeText(_activity, R.string.Android_Toast_DTSStartMustBeOnResolve, Toast.LENGTH_LONG).show();
            }
            return;
        }

        String lane1RacerGuid = _selectedRaceResults.get_lane1RacerGuid();
        String lane2RacerGuid = _selectedRaceResults.get_lane2RacerGuid();
        // A GUID counts only when non-null and non-empty; for example lane 1 "abc" with lane 2 ""
        // yields DTS_LANE_1.
        boolean lane1Available = lane1RacerGuid != null && !lane1RacerGuid.isEmpty();
        boolean lane2Available = lane2RacerGuid != null && !lane2RacerGuid.isEmpty();
        if (!lane1Available && !lane2Available) {
            return;
        }

        GarmevelMessage.DTS_LANE_NUMBER laneSelection;

        if (lane1Available && lane2Available) {
            laneSelection = GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_BOTH;
        } else if (lane1Available) {
            laneSelection = GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1;
        } else if (lane2Available) {
            laneSelection = GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2;
        } else {
            return;
        }

        // Without mode settings no message is built, so result stays false and the launch-failed
        // toast is shown.
        TLDTSModeSettings modeSettings = _selectedRaceResults.get_modeSettings();
        GarmevelMessage message = null;
        if (modeSettings != null) {
            message = new MessageDTSStartRaceRequest(_selectedRaceResults.get_identifierValue(),
                    modeSettings.get_practiceValue(),
                    laneSelection);

            ((MessageDTSStartRaceRequest) message).lane1BracketTime = 0;
            ((MessageDTSStartRaceRequest) message).lane2BracketTime = 0;

            // Both bracket times were zeroed just above; in bracket mode they take the race's
            // stored dial-in times for each lane instead.
            if (modeSettings.get_bracketValue()) {
                ((MessageDTSStartRaceRequest) message).lane1BracketTime = _selectedRaceResults.get_lane1DialInTimeValue();
                ((MessageDTSStartRaceRequest) message).lane2BracketTime = _selectedRaceResults.get_lane2DialInTimeValue();
            }
        }
        boolean result = false;
        if (message != null) {
            result = _link.sendMessage(message);
        }
        if (result) {
            MainViewModel.i.log(android.util.Log.INFO, TAG, "Starting race...");
            // Cleared by the start completion message or by the timeout task.
            _startingRace = true;

            if (_startRaceTimer != null) {
                _startRaceTimer.cancel();
                _startRaceTimerTask.cancel();
                _startRaceTimer = null;
                _startRaceTimerTask = null;
            }

            // Time out if the start race completion does not arrive in time
            _startRaceTimerTask = new startRaceTimerTask();
            _startRaceTimer = new java.util.Timer(false);
            // 6000 ms one-shot; if no completion arrives first, the task posts the unable-to-start
            // toast and resets both busy flags.
            _startRaceTimer.schedule(_startRaceTimerTask, 6000);
        } else {
            if (_activity != null) {
                Toast.makeText(_activity, StringUtil.loc(R.string.RaceDayRacing_Alert_RaceLaunchFailed_Message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Timeout task created on the Timer thread. run posts _runnable to _startRaceTimerHandler, and
     * _runnable posts the timeout body again, so the body executes on the handler's thread after
     * two trips through its queue.
     */
    class startRaceTimerTask extends TimerTask {
        private final Runnable _runnable = () -> _startRaceTimerHandler.post(() -> {
            // The timeout body runs while holding the fragment's monitor.
            synchronized (DTSRaceHistoryFragment.this) {
                MainViewModel.i.log(android.util.Log.WARN, TAG, "Start Race Timed Out");
                // Only the task that is still current clears the shared timer fields, so a stale
                // task firing after it was replaced cannot null out the newer timer.
                if (_startRaceTimer != null && _startRaceTimerTask == startRaceTimerTask.this) {
                    _startRaceTimer.cancel();
                    _startRaceTimer = null;
                    _startRaceTimerTask = null;
                }
                // The toast and the reset of both busy flags run on the UI thread; once reset, a
                // new provision, start or resolve attempt can proceed.
                if (_activity != null) {
                    _activity.runOnUiThread(() -> {
                        Toast.makeText(_activity, StringUtil.loc(R.string.Alert_UnableToStartRace_Message), Toast.LENGTH_LONG).show();
                        _provisioningRace = false;
                        _startingRace = false;
                    });
                }
            }
        });

        @Override
        public void run() {
            _startRaceTimerHandler.post(_runnable);
        }
    }

    /**
     * Manual outcome dialog for an incomplete race, with a radio choice of winner plus Resolve,
     * Delete and Cancel buttons. It is ignored while a provision or start is pending, since all
     * three share _selectedRaceResults.
     */
    public void resolveRace(TLDTSResults rr) {
        if (rr == null) {
            return;
        }

        if (_provisioningRace || _startingRace) {
            return;
        }

        _selectedOption = 0;
        _selectedRaceResults = rr;

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

        RadioGroup rg = new RadioGroup(_activity);
        RadioButton rb1 = new RadioButton(_activity);
        RadioButton rb2 = new RadioButton(_activity);

        // Both options start unchecked, matching _selectedOption 0.
        rb1.setChecked(false);
        rb2.setChecked(false);

        String lane1RacerGuid = rr.get_lane1RacerGuid();
        String lane2RacerGuid = rr.get_lane2RacerGuid();
        // Racer lookups happen only for non-null GUIDs; an empty GUID is still passed to the
        // lookup.
        TLDTSRacer lane1Racer = null;
        TLDTSRacer lane2Racer = null;
        if (lane1RacerGuid != null) {
            lane1Racer = TLDTSRacer.findRacerWithGuid(lane1RacerGuid);
        }
        if (lane2RacerGuid != null) {
            lane2Racer = TLDTSRacer.findRacerWithGuid(lane2RacerGuid);
        }

        // Falls back to generic lane labels when a racer is missing or unnamed; for example an
        // unknown lane 2 GUID puts the Lane 2 racer label into the "won" text.
        String lane1RacerName = lane1Racer != null ? lane1Racer.get_name() : null;
        if (lane1RacerName == null || lane1RacerName.isEmpty()) {
            lane1RacerName = StringUtil.loc(R.string.Label_Lane1Racer);
        }

        String lane2RacerName = lane2Racer != null ? lane2Racer.get_name() : null;
        if (lane2RacerName == null || lane2RacerName.isEmpty()) {
            lane2RacerName = StringUtil.loc(R.string.Label_Lane2Racer);
        }

        // Both buttons use the same "won" template, differing only in the inserted racer name.
        rb1.setText(String.format(StringUtil.loc(R.string.Button_RacerWon), lane1RacerName));
        rb2.setText(String.format(StringUtil.loc(R.string.Button_RacerWon), lane2RacerName));
        rg.addView(rb1);
        rg.addView(rb2);

        // The listeners record the choice as 1 or 2 and uncheck the other button explicitly.
        rb1.setOnClickListener(view -> {
            rb2.setChecked(false);
            _selectedOption = 1;
        });

        rb2.setOnClickListener(view -> {
            rb1.setChecked(false);
            _selectedOption = 2;
        });

        builder.setTitle(R.string.Android_Alert_Title_ResolveRace);
        builder.setMessage(R.string.RaceDayRacing_ActionSheet_Title);
        builder.setView(rg);

        // Resolve stores winner 1 or 2. With no choice made it shows a race-unchanged toast and
        // returns before anything is saved.
        builder.setPositiveButton(R.string.Android_Button_Resolve, (dialogInterface, i) -> {
            if (_selectedRaceResults != null) {
                if (_selectedOption == 1) {
                    _selectedRaceResults.set_winner(1);
                } else if (_selectedOption == 2) {
                    _selectedRaceResults.set_winner(2);
                } else {
                    if (_activity != null) {
                        _activity.runOnUiThread(() -> Toast.makeText(_activity, R.string.Android_Toast_RaceUnchanged, Toast.LENGTH_LONG).show());
                    }
                    return;
                }
                // Epoch milliseconds divided by 1000.0f give seconds as a float; for example
                // 1,700,000,000,000 ms becomes about 1.7e9.
                _selectedRaceResults.set_modified(System.currentTimeMillis() / 1000.0f);
                // Resolving a tournament race advances its tournament before the single commit
                // that saves both.
                if (_selectedRaceResults.get_isTournamentRaceValue()) {
                    TLDTSTournament tournament = _selectedRaceResults.get_tournament();
                    if (tournament != null) {
                        tournament.advanceTournament();
                    }
                }
                ManagedObjectContext.sharedContext.commitChanges();
                if (_activity != null) {
                    _activity.runOnUiThread(this::reloadData);
                }
            }
        });

        // Delete follows the rule used elsewhere: tournament races are flagged cleared, other
        // races are deleted.
        builder.setNeutralButton(R.string.Button_Delete, (dialogInterface, i) -> {
            if (_selectedRaceResults.get_isTournamentRaceValue()) {
                _selectedRaceResults.set_cleared(true);
            } else {
                ManagedObjectContext.sharedContext.deleteObject(_selectedRaceResults);
            }
            ManagedObjectContext.sharedContext.commitChanges();
            if (_activity != null) {
                _activity.runOnUiThread(() -> reloadData());
            }
        });

        builder.setNegativeButton(R.string.Button_Cancel, (dialogInterface, i) -> {

        });
        builder.show();

    }

    /**
     * Nav bar action "Get Results": asks the Stage for its latest race results, and the reply is
     * handled in handleMessage. Without a Stage link it only shows a toast saying a link is
     * required.
     */
    @Override
    public void handleAction() {

        if (_activity == null) {
            return;
        }
        if (_link == null) {
            return;
        }

        if (!_link.isLinkAvailable() || _link.auxBoardType != GarmevelMessage.BoardType.BRD_STAGE) {
            // Post a message to start a link with the Stage
            _activity.runOnUiThread(() -> Toast.makeText(_activity, StringUtil.loc(R.string.Alert_DTSStartLinkRequired_Message), Toast.LENGTH_LONG).show());
        } else {
            // Attempt to get the results from the Stage
            GarmevelMessage requestMessage = new MessageDTSGetRaceResultsRequest();
            boolean result = _link.sendMessage(requestMessage);
            // A false return from sendMessage is reported as a failed request.
            if (!result) {
                _activity.runOnUiThread(() -> {
                    Toast.makeText(_activity, StringUtil.loc(R.string.Alert_DTSRequestFailed_Message), Toast.LENGTH_LONG).show();
                });
            }
        }

    }

    /**
     * The nav bar update is posted to the UI thread, so it works whichever thread delivers the
     * notification; other notification names are ignored.
     */
    @Override
    public void handleNotification(String name, HashMap<String, Object> attributes) {
        if (name.equals("TLDTSStatusChangedNotification")) {
            if (_activity == null) {
                return;
            }
            _activity.runOnUiThread(() -> {
                boolean dtsAvailable = _link.auxBoardType == GarmevelMessage.BoardType.BRD_STAGE &&
                        _link.isLinkAvailable();
                _activity.navBar.showActionButton(dtsAvailable);
            });
        }
    }

    @Override
    public void handleBack() {

    }

    /**
     * Dispatches the four registered reply types by class. The results reply saves and opens
     * results, the start response pauses status polling, the start completion resumes polling and
     * routes to the waiting or diagnostics screen, and the provision response continues with
     * startRace.
     */
    @Override
    public void handleMessage(GarmevelMessage msg) {
        if (msg instanceof MessageDTSGetRaceResultsResponse) {
            MessageDTSGetRaceResultsResponse message = (MessageDTSGetRaceResultsResponse) msg;

            // Needs a non-negative status and a nonzero identifier; identifier 0 is treated as
            // having no result.
            if (message.status >= 0 && message.raceIdentifier != 0) {
                // See if we already have stored results for this identifier
                TLDTSResults rr = TLDTSResults.findResultsWithIdentifier(message.raceIdentifier);
                // scanned becomes true when there is a row to fill, either an existing uncleared
                // row or a newly created one. An existing row that was cleared is left untouched
                // with a toast, so cleared races are never revived.
                boolean scanned = false;
                if (rr != null) {
                    if (rr.get_clearedValue()) {
                        if (_activity != null) {
                            _activity.runOnUiThread(() -> Toast.makeText(_activity, R.string.Alert_UnableToGetResults_Message, Toast.LENGTH_SHORT).show());
                        }
                    } else {
                        scanned = true;
                    }
                } else {
                    rr = TLDTSResults.createResultsWithIdentifier(message.raceIdentifier);
                    scanned = rr != null;
                }

                if (scanned) {
                    // Numeric reply values are stored as floats, while lane selection and winner
                    // are stored by enum ordinal, so reordering those enums would change the
                    // meaning of saved data.
                    rr.set_lane1ElapsedTime((float) message.lane1ElapsedTime);
                    rr.set_lane2ElapsedTime((float) message.lane2ElapsedTime);
                    rr.set_lane1VehicleSpeed((float) message.lane1VehicleSpeed);
                    rr.set_lane2VehicleSpeed((float) message.lane2VehicleSpeed);
                    rr.set_lane1Disqualified(message.lane1Disqualified);
                    rr.set_lane2Disqualified(message.lane2Disqualified);
                    rr.set_lane1ReactionTime((float) message.lane1ReactionTime);
                    rr.set_lane2ReactionTime((float) message.lane2ReactionTime);
                    rr.set_lane1DialInTime((float) message.lane1DialInTime);
                    rr.set_lane2DialInTime((float) message.lane2DialInTime);
                    rr.set_laneSelection(message.laneSelection.ordinal());
                    rr.set_winner(message.winner.ordinal());

                    // A tournament race advances its tournament before the commit, so both are
                    // saved together.
                    if (rr.get_isTournamentRaceValue()) {
                        TLDTSTournament tournament = rr.get_tournament();
                        if (tournament != null) {
                            tournament.advanceTournament();
                        }
                    }
                    ManagedObjectContext.sharedContext.commitChanges();

                    // Opens the results screen for the race just saved.
                    if (_activity != null) {
                        _activity.runOnUiThread(() -> {
                            Bundle args = new Bundle();
                            args.putInt("identifier", message.raceIdentifier);
                            _activity.pushFragment(R.layout.fragment_dts_results, args);
                        });
                    }
                }
            } else {
                // Status -6 gets its own "not available" message; any other failure, including a
                // non-negative status with identifier 0, shows the generic one.
                if (message.status == -6) { // Results are not available
                    if (_activity != null) {
                        _activity.runOnUiThread(() -> Toast.makeText(_activity, StringUtil.loc(R.string.Alert_ResultsNotAvailable_Message), Toast.LENGTH_LONG).show());
                    }
                } else {
                    if (_activity != null) {
                        _activity.runOnUiThread(() -> Toast.makeText(_activity, StringUtil.loc(R.string.Alert_UnableToGetResults_Message), Toast.LENGTH_LONG).show());
                    }
                }
            }
        } else if (msg instanceof MessageDTSStartRaceResponse) {
            MessageDTSStartRaceResponse response = (MessageDTSStartRaceResponse) msg;

            // A non-negative pending response pauses status-bar polling until the completion
            // message turns it back on.
            if (response.status >= 0) {
                MainViewModel.i.log(android.util.Log.INFO, TAG, "Received a start race pending response message");
                if (_activity != null) {
                    // Stop polling over the link
                    _activity.statusBar.stopPolling();
                }
            } else {
                MainViewModel.i.log(android.util.Log.WARN, TAG, "Received a failed start race pending response message");
            }
        } else if (msg instanceof MessageDTSStartRaceCompletion) {
            MessageDTSStartRaceCompletion message = (MessageDTSStartRaceCompletion) msg;

            MainViewModel.i.log(android.util.Log.INFO, TAG, "Received a start race completion message");

            // Polling resumes on every completion, whatever its status.
            if (_activity != null) {
                // Start polling over the link
                _activity.statusBar.startPolling();
            }

            // Completion ends the start phase: the flag drops and the pending timeout is
            // cancelled, so no timeout toast follows.
            _startingRace = false;
            if (_startRaceTimer != null) {
                _startRaceTimer.cancel();
                _startRaceTimerTask.cancel();
                _startRaceTimer = null;
                _startRaceTimerTask = null;
            }

            if (message.status >= 0) {
                // Check that all the beams are functional
                DTSDiagnosticHandler handler = message.handler;

                // Each beam counts as working only when its status is BEAM_OK.
                boolean lane1StageBeamOk = handler.lane1StageBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;
                boolean lane2StageBeamOk = handler.lane2StageBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;
                boolean lane1PreStageBeamOk = handler.lane1PreStageBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;
                boolean lane2PreStageBeamOk = handler.lane2PreStageBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;
                boolean lane1SpeedBeamOk = handler.lane1SpeedTrapBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;
                boolean lane2SpeedBeamOk = handler.lane2SpeedTrapBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;
                boolean lane1FinishBeamOk = handler.lane1FinishBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;
                boolean lane2FinishBeamOk = handler.lane2FinishBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;

                // Beams are grouped per lane: staging needs stage and pre-stage beams, finishing
                // needs speed-trap and finish beams.
                boolean lane1StageOk = lane1StageBeamOk && lane1PreStageBeamOk;
                boolean lane2StageOk = lane2StageBeamOk && lane2PreStageBeamOk;
                boolean lane1FinishOk = lane1SpeedBeamOk && lane1FinishBeamOk;
                boolean lane2FinishOk = lane2SpeedBeamOk && lane2FinishBeamOk;

                // Practice mode needs only staging on both lanes; otherwise staging and finishing
                // must both pass. For example, a failed lane 2 finish beam still lets a practice
                // launch reach the waiting screen, but sends a normal race to diagnostics.
                if (_link.activeDTSSettings.get_practiceValue() ?
                        (lane1StageOk && lane2StageOk) :
                        (lane1StageOk && lane1FinishOk && lane2StageOk && lane2FinishOk)) {
                    // The DTS is able to complete a race.
                    _mainViewModel.sendEventWithCategory("dts", "race started", "single race", null);

                    // Logs an analytics event, then shows the waiting screen.
                    if (_activity != null) {
                        _activity.pushFragment(R.layout.fragment_dts_waiting);
                    }
                } else {
                    // The DTS cannot complete a race. Push the user to go to the diagnostics page.
                    if (_activity != null) {
                        // The diagnostic handler is handed over through an activity field that is
                        // set just before the diagnostics screen is pushed, both on the UI thread.
                        _activity.runOnUiThread(() -> {
                            _activity.passOffDTSDiagnosticHandler = handler;
                            _activity.pushFragment(R.layout.fragment_dts_diagnostics);
                        });
                    }
                    return;
                }
            } else {
                // Codes -9 and -3 have dedicated messages; any other code is formatted into a
                // generic message, so -4, for example, appears as the number in the text.
                MainViewModel.i.log(android.util.Log.ERROR, TAG, String.format(Locale.US, "An error occurred while attempting to launch the race. Error code: %d", message.status));
                switch (message.status) {
                    case -9:
                        if (_activity != null) {
                            _activity.runOnUiThread(() -> Toast.makeText(_activity, StringUtil.loc(R.string.Alert_DTSNotLinked_Message), Toast.LENGTH_LONG).show());
                        }
                        break;
                    case -3:
                        if (_activity != null) {
                            _activity.runOnUiThread(() -> Toast.makeText(_activity, StringUtil.loc(R.string.Alert_NoResponseFromDTS_Message), Toast.LENGTH_LONG).show());
                        }
                        break;
                    default:
                        if (_activity != null) {
                            _activity.runOnUiThread(() -> Toast.makeText(_activity, String.format(StringUtil.loc(R.string.RaceDayRacing_Alert_ErrorResulted_Message), message.status), Toast.LENGTH_LONG).show());
                        }
                        break;
                }

                // Even after a failed launch, the waiting screen is pushed when the auxiliary
                // board is a Stage.
                if (_link.auxBoardType == GarmevelMessage.BoardType.BRD_STAGE) {
                    if (_activity != null) {
                        _activity.runOnUiThread(() -> _activity.pushFragment(R.layout.fragment_dts_waiting));
                    }
                }

            }
        } else if (msg instanceof MessageDTSProvisionResponse) {
            MessageDTSProvisionResponse response = (MessageDTSProvisionResponse) msg;

            // Success continues with startRace for the same selected race; failure only logs an
            // analytics event carrying the status as text, such as "-2".
            if (response.status >= 0) {
                startRace();
            } else {
                // Log analytics
                _mainViewModel.sendEventWithCategory("dts", "provision failed", String.format(Locale.US, "%d", response.status), null);
            }

            // The provisioning flag drops on either outcome, after startRace has already set its
            // own flag on success, so the resolve dialog stays blocked with no gap between the two
            // steps.
            _provisioningRace = false;
        }
    }
}
