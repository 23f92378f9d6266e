/*
 * Lets the user set up and launch one DTS race over the link: pick lanes, choose racers from a
 * list, and enter per-lane dial-in times. The start button sends a provision request. A successful
 * provision reply calls startRace, which saves a result record and sends the start request. The
 * start completion reply checks the beam statuses and opens either the waiting screen or the
 * diagnostics screen. One 6-second timer covers both phases and clears the busy state if no reply
 * arrives. Lane choice, dial-ins and racer guids are kept in shared settings, and updateUI reads
 * them back.
 */
package com.garmevel.traxxaslink.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageDTSProvisionRequest;
import com.garmevel.traxxaslink.bart.message.MessageDTSProvisionResponse;
import com.garmevel.traxxaslink.bart.message.MessageDTSStartRaceCompletion;
import com.garmevel.traxxaslink.bart.message.MessageDTSStartRaceRequest;
import com.garmevel.traxxaslink.bart.message.MessageDTSStartRaceResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings;
import com.garmevel.traxxaslink.traxxasdb.TLDTSRacer;
import com.garmevel.traxxaslink.traxxasdb.TLDTSResults;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Acts as the link's message handler, registered only between onStart and onStop. It is also the
 * delegate that the racer edit screen calls back with a created or edited racer.
 */
public class DTSStartRaceFragment extends GarmevelFragment implements GarmevelMessage.GarmevelMessageHandler, DTSRacerEditFragment.DTSRacerEditFragmentDelegate
{
    //region Private Members
    private TLDTSRacer[] _racers;
    private RadioGroup _laneRadioGroup;
    private LinearLayout _racersContainer, _blockingContainer;
    private TextView _racersTitleTextView, _stagingTreeTextView;
    private Button _lane1RacerNameButton, _lane2RacerNameButton;
    private Button _startButton;
    private EditText _lane1RacerNameEditText, _lane2RacerNameEditText;
    private EditText _lane1DialInEditText, _lane2DialInEditText;
    /**
     * Stays 0 until a lane name button is pressed. List picks and racerEdited assign a racer only
     * when the value is 1 or 2.
     */
    private int _selectedLane; // 1 for lane 1, 2 for lane2
    /**
     * When one of these is null, updateUI tries to restore it from the guid saved in shared
     * settings.
     */
    private TLDTSRacer _lane1Racer, _lane2Racer;
    /**
     * createRaceResult sets this and startRace sends it, so the saved result and the request carry
     * the same identifier.
     */
    private int _raceIdentifier;

    /**
     * Stops a second provision request while one is outstanding. The provision reply, the timeout
     * or onStop clears it.
     */
    private boolean _provisioningRace = false;
    /**
     * Set when a start request is sent. Completion, timeout and onStop clear it.
     */
    private boolean _startingRace = false;
    /**
     * Timer and task are always cancelled and nulled together before a new pair is scheduled, so
     * at most one timeout is pending across both phases.
     */
    private Timer _startRaceTimer = null;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the fragment.
     */
    private final Handler _startRaceTimerHandler = new Handler();
    private startRaceTimerTask _startRaceTimerTask = null;
    //endregion

    //region Initialization
    public DTSStartRaceFragment()
    {
        // The base fragment uses the screen title and the analytics name.
        this._titleResourceId = R.string.Title_StartRace;
        this._trackingTitle = "dts_start_race";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // updateUI, the timeout and the message handler use these views without null checks, so
        // the layout is expected to provide all of them.
        View view = inflater.inflate(R.layout.fragment_dts_start_race, container, false);
        this._racersContainer = view.findViewById(R.id.dts_start_race_racers_container);
        this._racersTitleTextView = view.findViewById(R.id.dts_start_race_racers_title_textview);
        this._blockingContainer = view.findViewById(R.id.dts_start_race_blocking_container);

        this._laneRadioGroup = view.findViewById(R.id.dts_start_race_lane_radiogroup);
        if (this._laneRadioGroup != null)
        {
            // The stored value is 0 for lane 1, 1 for both lanes and 2 for lane 2, the same
            // encoding updateUI reads back. For example, checking the lane 2 button stores 2, and
            // updateUI then hides lane 1's name field, name button and dial-in.
            this._laneRadioGroup.setOnCheckedChangeListener((group, checkedId) ->
            {
                int laneNumber =
                        this._laneRadioGroup.getCheckedRadioButtonId() == R.id.dts_start_race_lane1_radiobutton ? 0 :
                        this._laneRadioGroup.getCheckedRadioButtonId() == R.id.dts_start_race_lane2_radiobutton ? 2 : 1;
                this._mainViewModel.sharedSettings
                    .edit()
                    .putInt("kKey_DTS_Setting_LaneChoice", laneNumber)
                    .apply();

                updateUI();
            });
        }

        this._stagingTreeTextView = view.findViewById(R.id.dts_start_race_staging_tree_textview);

        ImageButton setupImageButton = view.findViewById(R.id.dts_start_race_setup_imagebutton);
        if (setupImageButton != null)
        {
            // Opens the DTS setup screen, where the active mode settings used by this screen are
            // edited.
            setupImageButton.setOnClickListener((button) ->
            {
                this._activity.pushFragment(R.layout.fragment_dts_setup);
            });
        }

        this._startButton = view.findViewById(R.id.dts_start_race_start_button);
        if (this._startButton != null)
        {
            this._startButton.setOnClickListener((b) ->
            {
                // A race may start only when the link is available and its auxiliary board reports
                // BRD_STAGE. provisionDTS repeats this check with its own message.
                if (!this._link.isLinkAvailable() || (this._link.auxBoardType != GarmevelMessage.BoardType.BRD_STAGE))
                {
                    Toast.makeText(this._activity, R.string.Alert_DTSStartLinkRequired_Message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    this.provisionDTS();
                }
            });
        }

        this._lane1RacerNameButton = view.findViewById(R.id.dts_start_race_lane1_racer_button);
        if (this._lane1RacerNameButton != null)
        {
            this._lane1RacerNameButton.setOnClickListener((button) ->
            {
                // Reloading first makes the picker show the current racers. _selectedLane then
                // tells the list click handler which lane gets the pick.
                this.reloadData();
                this._selectedLane = 1;
                this._racersTitleTextView.setText(R.string.StartRace_Alert_SelectLane1Racer_Title);
                this._racersContainer.setVisibility(View.VISIBLE);

                // The analytics event is sent only when the view model has an analytics instance.
                if (this._mainViewModel.firebaseAnalytics != null)
                {
                    this._mainViewModel.sendEventWithCategory("screen view", "dts_racer_select", "dts_racer_select", null);
                }
            });
        }
        this._lane1RacerNameEditText = view.findViewById(R.id.dts_start_race_lane1_racer_edittext);

        this._lane2RacerNameButton = view.findViewById(R.id.dts_start_race_lane2_racer_button);
        if (this._lane2RacerNameButton != null)
        {
            // Same flow as lane 1, with picks going to lane 2.
            this._lane2RacerNameButton.setOnClickListener((button) ->
            {
                this.reloadData();
                this._selectedLane = 2;
                this._racersTitleTextView.setText(R.string.StartRace_Alert_SelectLane2Racer_Title);
                this._racersContainer.setVisibility(View.VISIBLE);

                if (this._mainViewModel.firebaseAnalytics != null)
                {
                    this._mainViewModel.sendEventWithCategory("screen view", "dts_racer_select", "dts_racer_select", null);
                }
            });
        }
        this._lane2RacerNameEditText = view.findViewById(R.id.dts_start_race_lane2_racer_edittext);

        this._lane1DialInEditText = view.findViewById(R.id.dts_start_race_lane1_dialin_edittext);
        if (this._lane1DialInEditText != null)
        {
            // Parses the field when an editor action fires, and returns false so the default
            // action still runs. Text containing a dot is parsed as English, otherwise with the
            // default locale. So "4.250" gives 4.25, and so does "4,250" in a locale that uses a
            // comma as the decimal mark.
            this._lane1DialInEditText.setOnEditorActionListener((v, actionId, event) ->
            {
                String text = v.getText().toString();

                if (!text.isEmpty())
                {
                    try
                    {
                        NumberFormat format = NumberFormat.getInstance();

                        if (text.contains("."))
                        {
                            format = NumberFormat.getInstance(Locale.ENGLISH);
                        }

                        // NumberFormat.parse reads the longest valid prefix, so "4.25s" gives
                        // 4.25. Text with no leading number throws, and the stored value stays
                        // unchanged.
                        Number number = format.parse(text);
                        if (number != null)
                        {
                            float dialIn = number.floatValue();

                            // updateUI shows this stored value when no lane 1 racer is set.
                            this._mainViewModel.sharedSettings.edit()
                                    .putFloat("kKey_DTS_Setting_Lane1Time", dialIn).apply();

                            if (this._lane1Racer != null)
                            {
                                // The chosen racer takes the same time, and updateUI later shows
                                // the racer's time in place of the stored one.
                                this._lane1Racer.set_dialInTime(dialIn);
                            }
                        }
                    }
                    catch (ParseException exception)
                    {
                        exception.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }

                return false;
            });
        }

        this._lane2DialInEditText = view.findViewById(R.id.dts_start_race_lane2_dialin_edittext);
        if (this._lane2DialInEditText != null)
        {
            // Works the same way as the lane 1 listener, but stores under the lane 2 key and
            // updates the lane 2 racer.
            this._lane2DialInEditText.setOnEditorActionListener((v, actionId, event) ->
            {
                String text = v.getText().toString();

                if (!text.isEmpty())
                {
                    try
                    {
                        NumberFormat format = NumberFormat.getInstance();

                        if (text.contains("."))
                        {
                            format = NumberFormat.getInstance(Locale.ENGLISH);
                        }

                        Number number = format.parse(text);
                        if (number != null)
                        {
                            float dialIn = number.floatValue();

                            this._mainViewModel.sharedSettings.edit()
                                    .putFloat("kKey_DTS_Setting_Lane2Time", dialIn).apply();

                            if (this._lane2Racer != null)
                            {
                                this._lane2Racer.set_dialInTime(dialIn);
                            }
                        }
                    }
                    catch (ParseException exception)
                    {
                        exception.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }

                return false;
            });
        }

        Button racersDismissButton = view.findViewById(R.id.dts_start_race_racers_dismiss_button);
        if (racersDismissButton != null)
        {
            // Hides the picker without changing any lane's racer.
            racersDismissButton.setOnClickListener((b) ->
            {
                this._racersContainer.setVisibility(View.GONE);
            });
        }

        Button racersCreateButton = view.findViewById(R.id.dts_start_race_racers_create_button);
        if (racersCreateButton != null)
        {
            // Opens the racer edit screen with no racer and this fragment as the delegate.
            // racerEdited receives the result and assigns it to the lane in _selectedLane.
            racersCreateButton.setOnClickListener((b) ->
            {
                if (this._activity != null)
                {
                    this._activity.runOnUiThread(() ->
                    {
                        DTSRacerEditFragment fragment = new DTSRacerEditFragment();
                        fragment.delegate = this;
                        fragment.racer = null;
                        fragment.backTitle = this.getLocalizedTitle();

                        FragmentManager fm = this._activity.getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        String fragmentTag = fragment.getClass().getSimpleName();
                        // Replaces the shared fragment container and adds a back stack entry
                        // tagged with the class name. Back therefore returns here, and onStart
                        // registers the message handlers again.
                        ft.replace(R.id.layout_fragment, fragment, fragmentTag);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.addToBackStack(fragmentTag);
                        ft.commit();
                    });
                }
            });
        }

        ListView listView = view.findViewById(R.id.dts_start_race_racers_listview);
        if (listView != null)
        {
            // The adapter is built over _listItems itself, so reloadData changes that list and
            // then notifies the adapter.
            ItemAdapter adapter = new ItemAdapter(this.getContext(), this._listItems);
            this._itemAdapter = adapter;

            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, v, position, id) ->
            {
                Item item = _listItems.get(position);
                // The position indexes _racers directly, which relies on reloadData building
                // _racers and _listItems in the same order.
                TLDTSRacer racer = this._racers[position];

                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Selected %s", racer.get_name()));

                if (this._selectedLane == 1)
                {
                    this._lane1Racer = racer;
                    this._lane1RacerNameEditText.setText(racer.get_name());

                    // The guid is saved only when it is non-empty. A racer without one stays
                    // selected for this session but is not restored by updateUI later.
                    String guid = racer.get_guid();
                    if (guid != null && !guid.isEmpty())
                    {
                        this._mainViewModel.sharedSettings.edit()
                                .putString("kKey_DTS_Setting_Lane1RacerGuid", guid)
                                .apply();
                    }
                }
                else if (this._selectedLane == 2)
                {
                    this._lane2Racer = racer;
                    this._lane2RacerNameEditText.setText(racer.get_name());

                    String guid = racer.get_guid();
                    if (guid != null && !guid.isEmpty())
                    {
                        this._mainViewModel.sharedSettings.edit()
                                .putString("kKey_DTS_Setting_Lane2RacerGuid", guid)
                                .apply();
                    }
                }

                // Hides the picker, then refreshes the name and dial-in fields for the new pick.
                this._racersContainer.setVisibility(View.GONE);
                this._activity.runOnUiThread(this::updateUI);
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (this._lane1DialInEditText != null)
        {
            // Dial-ins are shown with three decimals in the default locale. For example, 4.25
            // shows as "4.250", or as "4,250" where the comma is the decimal mark, and the editor
            // listeners parse that back.
            float dialIn = this._mainViewModel.sharedSettings.getFloat("kKey_DTS_Setting_Lane1Time", 0.0f);
            this._lane1DialInEditText.setText(String.format(Locale.getDefault(), "%1.3f", dialIn));
        }

        if (this._lane2DialInEditText != null)
        {
            float dialIn = this._mainViewModel.sharedSettings.getFloat("kKey_DTS_Setting_Lane2Time", 0.0f);
            this._lane2DialInEditText.setText(String.format(Locale.getDefault(), "%1.3f", dialIn));
        }

        // Set the visibility of the dial-in fields, according to DTS mode.
        // If the DTS is in Bracket mode, we'll set VISIBLE, otherwise
        // we'll set INVISIBLE.
        if (this._lane1DialInEditText != null)
        {
            // Dial-in fields are usable only in bracket mode. INVISIBLE keeps their space in the
            // layout so the other fields do not move.
            if (this._link.activeDTSSettings.get_bracketValue())
            {
                this._lane1DialInEditText.setVisibility(View.VISIBLE);
            }
            else
            {
                this._lane1DialInEditText.setVisibility(View.INVISIBLE);
            }
        }

        if (this._lane2DialInEditText != null)
        {
            if (this._link.activeDTSSettings.get_bracketValue())
            {
                this._lane2DialInEditText.setVisibility(View.VISIBLE);
            }
            else
            {
                this._lane2DialInEditText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (this._link != null)
        {
            // Registration is per message class. onStop removes the same three classes, so replies
            // that arrive while the fragment is stopped are not handled here.
            this._link.addHandler(this, MessageDTSStartRaceResponse.class);
            this._link.addHandler(this, MessageDTSStartRaceCompletion.class);
            this._link.addHandler(this, MessageDTSProvisionResponse.class);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // A pending timeout is dropped on stop so its task does not post after the fragment is
        // hidden. Its reset is applied here instead, since replies are not seen while stopped.
        if (this._startRaceTimer != null)
        {
            this._startRaceTimer.cancel();
            this._startRaceTimerTask.cancel();

            this._startRaceTimer = null;
            this._startRaceTimerTask = null;

            this._startingRace = false;
            this._provisioningRace = false;
            // Restores the button and overlay the same way the timeout would have.
            this._startButton.setEnabled(true);
            this._blockingContainer.setVisibility(View.GONE);
        }

        if (this._link != null)
        {
            this._link.removeHandler(this, MessageDTSStartRaceResponse.class);
            this._link.removeHandler(this, MessageDTSStartRaceCompletion.class);
            this._link.removeHandler(this, MessageDTSProvisionResponse.class);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Hides the picker on every resume, then refreshes the fields from shared settings and the
        // active mode settings.
        this._racersContainer.setVisibility(View.GONE);
        this.updateUI();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    //endregion

    //region Private helper functions
    private TLDTSResults createRaceResult()
    {
        TLDTSResults results;

        // The new identifier is kept in _raceIdentifier so startRace can put it in the request.
        this._raceIdentifier = TLDTSResults.generateIdentifier();
        results = TLDTSResults.createResultsWithIdentifier(this._raceIdentifier);

        if (results != null)
        {
            // Defaults to both lanes when neither single-lane button is checked. The ordinal is
            // stored on the result, and startRace turns it back into the enum.
            GarmevelMessage.DTS_LANE_NUMBER laneNumber = GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_BOTH;

            if (this._laneRadioGroup.getCheckedRadioButtonId() == R.id.dts_start_race_lane1_radiobutton)
            {
                laneNumber = GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1;
            }
            else if (this._laneRadioGroup.getCheckedRadioButtonId() == R.id.dts_start_race_lane2_radiobutton)
            {
                laneNumber = GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2;
            }

            results.set_laneSelection(laneNumber.ordinal());

            // A racer guid is written only for lanes in the selection. For example, with lane 1
            // alone, a chosen lane 2 racer is left out of the result.
            if (this._lane1Racer != null && this._lane1Racer.get_guid() != null)
            {
                if (laneNumber == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1 || laneNumber == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_BOTH)
                {
                    results.set_lane1RacerGuid(this._lane1Racer.get_guid());
                }
            }

            if (this._lane2Racer != null && this._lane2Racer.get_guid() != null)
            {
                if (laneNumber == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2 || laneNumber == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_BOTH)
                {
                    results.set_lane2RacerGuid(this._lane2Racer.get_guid());
                }
            }

            // Falls back to the localized default track name when none has been saved.
            results.set_trackName(this._mainViewModel.sharedSettings.getString("kKey_DTS_Setting_TrackName", StringUtil.loc(R.string.DTS_DefaultTrackName)));

            // Clone the mode settings so we can store them with the race result
            TLDTSModeSettings clone = ((TLDTSModeSettings)ManagedObjectContext.sharedContext.cloneSingleObjectAttributes(this._link.activeDTSSettings));
            // A fresh guid keeps the stored copy separate from the active settings object it was
            // cloned from.
            String guid = UUID.randomUUID().toString();
            clone.set_guid(guid);
            results.set_modeSettingsObject(clone);

            // Persists the new result together with its cloned settings.
            ManagedObjectContext.sharedContext.commitChanges();
        }

        return results;
    }

    private void provisionDTS()
    {
        boolean provisionInitiated = false;

        // Ignores repeat presses while a provision request is outstanding.
        if (this._provisioningRace)
        {
            return;
        }

        if (!this._link.isLinkAvailable() || (this._link.auxBoardType != GarmevelMessage.BoardType.BRD_STAGE))
        {
            // Uses a different message from the start button's own check, for calls made after
            // that check.
            Toast.makeText(this._activity, R.string.Android_Toast_DTSStartMustBeOnConnected, Toast.LENGTH_LONG).show();
            return;
        }

        TLDTSModeSettings settings = this._link.activeDTSSettings;

        if (settings == null)
        {
            // Returns without any message when no mode settings are active.
            return;
        }

        // Construct the Provision message and send it
        MessageDTSProvisionRequest message = new MessageDTSProvisionRequest(settings);
        // Only a successful send sets the flag and arms the timeout. The provision reply handler
        // then continues with startRace.
        if (this._link.sendMessage(message))
        {
            MainViewModel.i.log(Log.INFO, TAG, "Provisioning DTS with stored race day settings...");
            provisionInitiated = true;
            this._provisioningRace = true;

            // Cancels any earlier pending timer first so that only the new one can fire.
            if (this._startRaceTimer != null)
            {
                this._startRaceTimer.cancel();
                this._startRaceTimerTask.cancel();

                this._startRaceTimer = null;
                this._startRaceTimerTask = null;
            }

            this._startRaceTimerTask = new startRaceTimerTask();
            // Timer(false) runs on a non-daemon thread. The task fires once after 6000 ms unless
            // it is cancelled first.
            this._startRaceTimer = new Timer(false);
            this._startRaceTimer.schedule(this._startRaceTimerTask, 6000);
        }

        if (!provisionInitiated)
        {
            // Shown only when the provision message could not be sent.
            Toast.makeText(this._activity, R.string.RaceDayRacing_Alert_RaceLaunchFailed_Message, Toast.LENGTH_LONG).show();
        }
    }

    private void startRace()
    {
        // Called from the provision reply, so it checks the link, board type and settings again
        // and returns silently if any has changed.
        if (!this._link.isLinkAvailable())
        {
            return;
        }

        if (this._link.auxBoardType != GarmevelMessage.BoardType.BRD_STAGE)
        {
            return;
        }

        TLDTSModeSettings settings = this._link.activeDTSSettings;
        if (settings == null)
        {
            return;
        }

        TLDTSResults results = this.createRaceResult();

        // Rebuilds the lane enum from the ordinal that createRaceResult stored, so the request
        // matches the saved result.
        GarmevelMessage.DTS_LANE_NUMBER laneNumber = GarmevelMessage.DTS_LANE_NUMBER.values()[results.get_laneSelectionValue()];
        MessageDTSStartRaceRequest request = new MessageDTSStartRaceRequest(this._raceIdentifier, settings.get_practiceValue(), laneNumber);
        // Bracket times default to 0 and are read from the fields only in bracket mode.
        request.lane1BracketTime = 0.0f;
        request.lane2BracketTime = 0.0f;

        if (this._link.activeDTSSettings.get_bracketValue())
        {
            // Reads the field text rather than shared settings, so a value typed without pressing
            // the editor action is still sent.
            Editable lane1BracketTime = this._lane1DialInEditText.getText();
            Editable lane2BracketTime = this._lane2DialInEditText.getText();

            if (lane1BracketTime != null && lane1BracketTime.length() > 0)
            {
                String text = lane1BracketTime.toString();

                if (!text.isEmpty())
                {
                    // Uses the same dot-or-locale parsing as the editor listeners. A parse failure
                    // leaves this lane's bracket time at 0.
                    try
                    {
                        NumberFormat format = NumberFormat.getInstance();
                        if (text.contains("."))
                        {
                            format = NumberFormat.getInstance(Locale.ENGLISH);
                        }

                        Number number = format.parse(text);
                        if (number != null)
                        {
                            request.lane1BracketTime = number.floatValue();
                        }
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            if (lane2BracketTime != null && lane2BracketTime.length() > 0)
            {
                String text = lane2BracketTime.toString();

                if (!text.isEmpty())
                {
                    try
                    {
                        NumberFormat format = NumberFormat.getInstance();
                        if (text.contains("."))
                        {
                            format = NumberFormat.getInstance(Locale.ENGLISH);
                        }

                        Number number = format.parse(text);
                        if (number != null)
                        {
                            request.lane2BracketTime = number.floatValue();
                        }
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }

        if (this._link.sendMessage(request))
        {
            // Re-arms the timeout for the start phase, replacing whatever timer the provisioning
            // phase left.
            this._startingRace = true;

            if (this._startRaceTimer != null)
            {
                this._startRaceTimer.cancel();
                this._startRaceTimerTask.cancel();

                this._startRaceTimer = null;
                this._startRaceTimerTask = null;
            }

            this._startRaceTimerTask = new startRaceTimerTask();
            this._startRaceTimer = new Timer(false);
            this._startRaceTimer.schedule(this._startRaceTimerTask, 6000);

            // The button stays disabled and the blocking overlay stays visible until a failed
            // pending response, the completion or the timeout restores them.
            this._activity.runOnUiThread(() ->
            {
                this._startButton.setEnabled(false);
                this._blockingContainer.setVisibility(View.VISIBLE);
            });
        }
        else
        {
            Toast.makeText(this._activity, R.string.RaceDayRacing_Alert_RaceLaunchFailed_Message, Toast.LENGTH_LONG).show();
        }
    }

    private void updateUI()
    {
        // Returns early when the fragment is not attached or has no link.
        if (this._activity == null || this._link == null)
        {
            return;
        }

        TLDTSModeSettings settings = this._link.activeDTSSettings;
        if (settings != null)
        {
            // Sets both dial-ins from bracket mode first. The lane choice step below may then hide
            // one of them.
            if (settings.get_bracketValue())
            {
                this._lane1DialInEditText.setVisibility(View.VISIBLE);
                this._lane2DialInEditText.setVisibility(View.VISIBLE);
            }
            else
            {
                this._lane1DialInEditText.setVisibility(View.INVISIBLE);
                this._lane2DialInEditText.setVisibility(View.INVISIBLE);
            }

            // The enums are indexed by stored ordinals, so these lookups depend on the stored
            // values being in range.
            GarmevelMessage.STAGE_MODE stagingMode = GarmevelMessage.STAGE_MODE.values()[settings.get_stagingModeValue()];
            GarmevelMessage.TREE_MODE treeConfiguration = GarmevelMessage.TREE_MODE.values()[settings.get_treeConfigurationValue()];

            // Update the staging mode / tree configuration text
            String stagingMethod;
            // Pro staging and hands-free (EZ) staging have their own labels. Every other staging
            // mode is labelled as hand staging.
            if (stagingMode == GarmevelMessage.STAGE_MODE.NHRA_PRO_STAGE)
            {
                stagingMethod = StringUtil.loc(R.string.StagingMode_ProStaging);
            }
            else if (stagingMode == GarmevelMessage.STAGE_MODE.HANDS_FREE_STAGE)
            {
                stagingMethod = StringUtil.loc(R.string.StagingMode_EZStaging);
            }
            else
            {
                stagingMethod = StringUtil.loc(R.string.StagingMode_HandStaging);
            }

            String treeConfigurationLabel;
            // Every tree mode except PRO_TREE is labelled Sportsman.
            if (treeConfiguration == GarmevelMessage.TREE_MODE.PRO_TREE)
            {
                treeConfigurationLabel = StringUtil.loc(R.string.TreeConfiguration_Pro);
            }
            else
            {
                treeConfigurationLabel = StringUtil.loc(R.string.TreeConfiguration_Sportsman);
            }

            // The text reads "staging / tree", with the bracketed practice tag added only in
            // practice mode. Otherwise the string ends with a space.
            String practice = String.format("[%s]", StringUtil.loc(R.string.Label_Practice));
            String practiceLabel = settings.get_practiceValue() ? practice : "";
            this._stagingTreeTextView.setText(String.format("%s / %s %s", stagingMethod, treeConfigurationLabel, practiceLabel));
        }

        // The default of 1 means both lanes on first use. This runs after the bracket step, so a
        // single-lane choice hides the other lane's dial-in even in bracket mode, while both lanes
        // keep the bracket setting.
        int laneChoice = this._mainViewModel.sharedSettings.getInt("kKey_DTS_Setting_LaneChoice", 1);

        if (laneChoice == 0)
        {
            // If check() selects a different button, the group listener fires, stores the same
            // value and calls updateUI again. On that second pass the button is already checked,
            // so check() does nothing and the calls stop.
            this._laneRadioGroup.check(R.id.dts_start_race_lane1_radiobutton);
            this._lane1RacerNameEditText.setVisibility(View.VISIBLE);
            this._lane1RacerNameButton.setVisibility(View.VISIBLE);
            this._lane2RacerNameEditText.setVisibility(View.INVISIBLE);
            this._lane2RacerNameButton.setVisibility(View.INVISIBLE);
            this._lane2DialInEditText.setVisibility(View.INVISIBLE);
        }
        else if (laneChoice == 1)
        {
            this._laneRadioGroup.check(R.id.dts_start_race_both_lanes_radiobutton);
            this._lane1RacerNameEditText.setVisibility(View.VISIBLE);
            this._lane1RacerNameButton.setVisibility(View.VISIBLE);
            this._lane2RacerNameEditText.setVisibility(View.VISIBLE);
            this._lane2RacerNameButton.setVisibility(View.VISIBLE);
        }
        else if (laneChoice == 2)
        {
            this._laneRadioGroup.check(R.id.dts_start_race_lane2_radiobutton);
            this._lane1RacerNameEditText.setVisibility(View.INVISIBLE);
            this._lane1RacerNameButton.setVisibility(View.INVISIBLE);
            this._lane2RacerNameEditText.setVisibility(View.VISIBLE);
            this._lane2RacerNameButton.setVisibility(View.VISIBLE);
            this._lane1DialInEditText.setVisibility(View.INVISIBLE);
        }

        // Shows the stored dial-ins first. A chosen racer's own time replaces them further down.
        float lane1DialIn = this._mainViewModel.sharedSettings.getFloat("kKey_DTS_Setting_Lane1Time", 0.0f);
        float lane2DialIn = this._mainViewModel.sharedSettings.getFloat("kKey_DTS_Setting_Lane2Time", 0.0f);
        this._lane1DialInEditText.setText(String.format(Locale.getDefault(), "%1.3f", lane1DialIn));
        this._lane2DialInEditText.setText(String.format(Locale.getDefault(), "%1.3f", lane2DialIn));

        // Restores a racer from the saved guid only while none is chosen this session, so a newer
        // in-memory pick is never overwritten.
        if (this._lane1Racer == null)
        {
            String guid = this._mainViewModel.sharedSettings.getString("kKey_DTS_Setting_Lane1RacerGuid", null);
            if (guid != null && !guid.isEmpty())
            {
                this._lane1Racer = TLDTSRacer.findRacerWithGuid(guid);
            }
        }

        if (this._lane2Racer == null)
        {
            String guid = this._mainViewModel.sharedSettings.getString("kKey_DTS_Setting_Lane2RacerGuid", null);
            if (guid != null && !guid.isEmpty())
            {
                this._lane2Racer = TLDTSRacer.findRacerWithGuid(guid);
            }
        }

        // A chosen racer's name and dial-in time take priority over the stored lane time.
        if (this._lane1Racer != null)
        {
            this._lane1RacerNameEditText.setText(this._lane1Racer.get_name());
            this._lane1DialInEditText.setText(String.format(Locale.getDefault(), "%1.3f", this._lane1Racer.get_dialInTimeValue()));
        }

        if (this._lane2Racer != null)
        {
            this._lane2RacerNameEditText.setText(this._lane2Racer.get_name());
            this._lane2DialInEditText.setText(String.format(Locale.getDefault(), "%1.3f", this._lane2Racer.get_dialInTimeValue()));
        }
    }
    //endregion

    //region Racer list helper functions
    private void reloadData()
    {
        // Rebuilds _racers and the list items together so their positions match, and ends by
        // refreshing the fields with updateUI.
        this._racers = TLDTSRacer.allRacers();

        if (this._itemAdapter != null)
        {
            this._itemAdapter.clear();
        }

        this._listItems.clear();

        for (TLDTSRacer value : this._racers)
        {
            String name = value.get_name();
            String email = value.get_email();

            byte[] imageData = value.get_image();
            String hex = "";

            // Each image byte becomes two lowercase hex digits, with a negative byte shown as its
            // unsigned value. For example, bytes 0x0A and 0xFF give "0aff". This string names the
            // avatar file that Item loads.
            for (byte b : imageData)
            {
                hex = String.format("%s%02x", hex, b);
            }

            // Item looks up or decodes the avatar bitmap as it is constructed, on this thread.
            Item racerItem = new Item(this._activity, name, email, hex);
            this._listItems.add(racerItem);
        }

        if (this._itemAdapter != null)
        {
            this._itemAdapter.notifyDataSetChanged();
        }

        this.updateUI();
    }
    //endregion

    //region Racer list members
    final ArrayList<Item> _listItems = new ArrayList<>();
    private ItemAdapter _itemAdapter = null;
    /**
     * Cache of avatar bitmaps keyed by the image hex string. It lives as long as the fragment and
     * holds only bitmaps that decoded successfully.
     */
    private final HashMap<String, Bitmap> bitmapLookup =  new HashMap<>();
    //endregion

    //region GarmevelMessageHandler override
    @Override
    public void handleMessage(GarmevelMessage message)
    {
        if (message instanceof MessageDTSStartRaceResponse)
        {
            MessageDTSStartRaceResponse response = (MessageDTSStartRaceResponse)message;
            // A non-negative pending response pauses status bar polling until the completion
            // message restarts it, and leaves the timeout armed. A negative one restores the
            // button and overlay, leaving the flags for the timer to clear.
            if (response.status >= 0)
            {
                MainViewModel.i.log(Log.INFO, TAG, "Received a start race pending response message");
                this._activity.statusBar.stopPolling();
            }
            else
            {
                MainViewModel.i.log(Log.WARN, TAG, "Received a failed start race pending response message");

                this._activity.runOnUiThread(() ->
                {
                    this._startButton.setEnabled(true);
                    this._blockingContainer.setVisibility(View.GONE);
                });
            }
        }
        else if (message instanceof MessageDTSStartRaceCompletion)
        {
            MessageDTSStartRaceCompletion completionMessage = (MessageDTSStartRaceCompletion)message;

            MainViewModel.i.log(Log.INFO, TAG, "Received a start race completion message");
            // Polling resumes on every completion, whatever its status.
            this._activity.statusBar.startPolling();

            // The completion ends the start phase, so the pending timeout is dropped here.
            if (this._startRaceTimer != null)
            {
                this._startRaceTimer.cancel();
                this._startRaceTimerTask.cancel();

                this._startRaceTimer = null;
                this._startRaceTimerTask = null;
            }

            if (completionMessage.status >= 0)
            {
                // A beam counts only when it is BEAM_OK. A lane counts as staged when both its
                // stage and pre-stage beams are OK, and its speed trap counts only together with
                // its finish beam.
                boolean lane1Staged = completionMessage.handler.lane1StageBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;
                boolean lane2Staged = completionMessage.handler.lane2StageBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;
                boolean lane1Prestaged = completionMessage.handler.lane1PreStageBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;
                boolean lane2Prestaged =  completionMessage.handler.lane2PreStageBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;
                boolean lane1SpeedTrap = completionMessage.handler.lane1SpeedTrapBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;
                boolean lane2SpeedTrap = completionMessage.handler.lane2SpeedTrapBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;
                boolean lane1Finish = completionMessage.handler.lane1FinishBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;
                boolean lane2Finish = completionMessage.handler.lane2FinishBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK;

                lane1Staged = lane1Staged && lane1Prestaged;
                lane2Staged = lane2Staged && lane2Prestaged;

                lane1SpeedTrap = lane1SpeedTrap && lane1Finish;
                lane2SpeedTrap = lane2SpeedTrap && lane2Finish;

                boolean started = false;

                // Practice mode needs only both lanes staged. Otherwise all eight beams must be
                // OK. For example, outside practice a lane 2 finish beam that is not OK makes
                // started false, and the diagnostics screen opens.
                if (this._link.activeDTSSettings.get_practiceValue())
                {
                    started = lane1Staged && lane2Staged;
                }
                else
                {
                    started = lane1Staged && lane1SpeedTrap && lane2Staged && lane2SpeedTrap;
                }

                this._activity.runOnUiThread(() ->
                {
                    this._startButton.setEnabled(true);
                    this._blockingContainer.setVisibility(View.GONE);
                });

                if (started)
                {
                    this._mainViewModel.sendEventWithCategory("dts", "race started", "single race", null);

                    this._activity.runOnUiThread(() ->
                    {
                        this._activity.pushFragment(R.layout.fragment_dts_waiting);
                    });
                }
                else
                {
                    this._activity.runOnUiThread(() ->
                    {
                        // Hands the beam data to the diagnostics screen through the activity
                        // before pushing that screen.
                        this._activity.passOffDTSDiagnosticHandler = completionMessage.handler;
                        this._activity.pushFragment(R.layout.fragment_dts_diagnostics);
                    });
                }
            }
            else
            {
                MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.US, "An error occurred while attempting to launch the race. Error code: %d", completionMessage.status));

                // Codes -3 and -9 get their own messages. Any other negative code is inserted into
                // the formatted error text.
                switch (completionMessage.status)
                {
                    case -3:
                        this._activity.runOnUiThread(() ->
                        {
                            Toast.makeText(this._activity, R.string.Alert_NoResponseFromDTS_Message, Toast.LENGTH_LONG).show();
                        });

                        break;
                    case -9:
                        this._activity.runOnUiThread(() ->
                        {
                            Toast.makeText(this._activity, R.string.Alert_DTSNotLinked_Message, Toast.LENGTH_LONG).show();
                        });

                        break;
                    default:
                        this._activity.runOnUiThread(() -> Toast.makeText(this._activity, String.format(Locale.US, StringUtil.loc(R.string.StartRace_Alert_ErrorResulted_Message), completionMessage.status), Toast.LENGTH_LONG)
                                .show());

                        break;
                }

                // If the board is still reported as the stage board, the user goes to the waiting
                // screen even after an error.
                if (this._link.auxBoardType == GarmevelMessage.BoardType.BRD_STAGE)
                {
                    this._activity.runOnUiThread(() ->
                    {
                        this._startButton.setEnabled(true);
                        this._blockingContainer.setVisibility(View.GONE);
                        this._activity.pushFragment(R.layout.fragment_dts_waiting);
                    });
                }
            }

            // Clears the start flag and re-enables the button on every completion, success or
            // error.
            this._startingRace = false;
            this._activity.runOnUiThread(() ->
            {
                this._startButton.setEnabled(true);
            });
        }
        else if (message instanceof MessageDTSProvisionResponse)
        {
            MessageDTSProvisionResponse response = (MessageDTSProvisionResponse) message;
            // On success the flow goes straight into startRace. On failure only an analytics event
            // with the code is sent. Either way the provision flag clears, but the timer stays
            // armed until startRace replaces it or it fires.
            if (response.status >= 0)
            {
                this.startRace();
            }
            else
            {
                this._mainViewModel.sendEventWithCategory("dts", "provision failed", String.format(Locale.US, "%d", response.status), null);
            }

            this._provisioningRace = false;
        }
    }

    /**
     * Runs on the Timer's thread, so it posts work to the handler. The posted runnable posts once
     * more, then clears both busy flags while holding the fragment's monitor and restores the
     * button and overlay on the UI thread.
     */
    class startRaceTimerTask extends TimerTask
    {
        private final Runnable _runnable = new Runnable()
        {
            @Override
            public void run()
            {
                _startRaceTimerHandler.post(() ->
                {
                    synchronized(DTSStartRaceFragment.this)
                    {
                        MainViewModel.i.log(Log.WARN, TAG, "Start Race Timed Out");

                        _startingRace = false;
                        _provisioningRace = false;
                        if (_activity != null)
                        {
                            _activity.runOnUiThread(() ->
                            {
                                _startButton.setEnabled(true);
                                _blockingContainer.setVisibility(View.GONE);
                            });
                        }
                    }
                });
            }
        };

        @Override
        public void run()
        {
            _startRaceTimerHandler.post(_runnable);
        }
    }
    //endregion

    //region DTSRacerEditFragmentDelegate method
    @Override
    public void racerEdited(TLDTSRacer racer)
    {
        // Called by the racer edit screen; does nothing once the fragment has no activity.
        if (this._activity == null)
        {
            return;
        }

        if (racer != null)
        {
            // The new or edited racer goes to the lane last chosen with a name button, and its
            // guid is saved only when non-empty. A null racer or a lane of 0 changes nothing
            // except hiding the picker.
            if (this._selectedLane == 1)
            {
                this._lane1Racer = racer;
                String guid = racer.get_guid();
                if (guid != null && !guid.isEmpty())
                {
                    this._mainViewModel.sharedSettings.edit()
                            .putString("kKey_DTS_Setting_Lane1RacerGuid", guid)
                            .apply();
                }
            }
            else if (this._selectedLane == 2)
            {
                this._lane2Racer = racer;
                String guid = racer.get_guid();
                if (guid != null && !guid.isEmpty())
                {
                    this._mainViewModel.sharedSettings.edit()
                            .putString("kKey_DTS_Setting_Lane2RacerGuid", guid)
                            .apply();
                }
            }
        }

        // Hides the picker and refreshes the fields on the UI thread.
        this._activity.runOnUiThread(() ->
        {
            this._racersContainer.setVisibility(View.GONE);
            this.updateUI();
        });
    }
    //endregion

    //region Item and ItemAdapter classes
    public class Item
    {
        /**
         * Row data for the racer picker. The avatar comes from the cache if present, otherwise
         * from the file named by the hex string plus ".avatar" in the app's files directory.
         */
        protected final Context context;
        protected final String hex;
        protected final String name;
        protected final String email;
        protected final android.graphics.Bitmap bitmap;

        public Item(Context context, String name, String email, String bitmapHexData)
        {
            this.context = context;
            this.name = name;
            this.email = email;
            this.hex = bitmapHexData;

            // A cached bitmap is reused, so each distinct image is decoded only once per fragment.
            android.graphics.Bitmap bmp = bitmapLookup.get(bitmapHexData);

            if (bmp == null)
            {
                String filename = bitmapHexData + ".avatar";
                String fullPath = _activity.getFilesDir().getAbsolutePath() + "/" + filename;
                bmp = android.graphics.BitmapFactory.decodeFile(fullPath);

                // Only bitmaps that decode are cached. A missing or unreadable file is tried again
                // for each new Item and leaves the bitmap null.
                if (bmp != null )
                {
                    bitmapLookup.put(bitmapHexData, bmp);
                }
            }

            this.bitmap = bmp;
        }
    }

    /**
     * Adapter for the racer list, built over _listItems.
     */
    public class ItemAdapter extends ItemArrayWrapper<Item>
    {
        public ItemAdapter(Context context, ArrayList<Item> objects)
        {
            super(context, objects);
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            // Inflates a new row for every non-null entry. For a null entry it returns convertView
            // as passed in.
            View view = convertView;

            Item entry = this.items.get(i);

            if (entry != null)
            {
                view = inflater.inflate(R.layout.list_item_racer, viewGroup, false);
                TextView nameTextView = view.findViewById(R.id.list_item_racer_name_textview);
                if (nameTextView != null)
                {
                    nameTextView.setText(entry.name);
                }

                TextView emailTextView = view.findViewById(R.id.list_item_racer_email_textview);
                if (emailTextView != null)
                {
                    emailTextView.setText(entry.email);
                }

                ImageView avatarImageView = view.findViewById(R.id.list_item_racer_avatar_imageview);
                if (avatarImageView != null)
                {
                    // A null bitmap clears the avatar image.
                    avatarImageView.setImageBitmap(entry.bitmap);
                }
            }

            return view;
        }
    }
    //endregion
}
