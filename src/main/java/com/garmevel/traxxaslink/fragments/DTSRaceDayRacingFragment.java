/*
 * Runs the race-day racing screen for one tournament: it lists the tournament's races by stage,
 * lets the user start, resolve or inspect a race, and draws a bracket image of the results. The
 * tournament is looked up from the "guid" argument, and each onResume advances it and rebuilds the
 * list. Starting a race takes two exchanges over the link: provisionDTS sends the mode settings, a
 * successful provision response calls startRace, and the completion message then chooses the
 * diagnostics or waiting screen. One shared timer guards both exchanges together with the
 * _provisioningRace and _startingRace flags. The bracket image is drawn only when details are
 * shown and _detailImageNeedsUpdate is set.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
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
import com.garmevel.traxxaslink.customviews.ZoomView;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings;
import com.garmevel.traxxaslink.traxxasdb.TLDTSRacer;
import com.garmevel.traxxaslink.traxxasdb.TLDTSResults;
import com.garmevel.traxxaslink.traxxasdb.TLDTSTournament;
import com.garmevel.traxxaslink.util.StringUtil;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the link message handler, notification observer, nav bar delegate and race row delegate
 * at once. Link handlers and the notification observer are registered in onStart and removed in
 * onStop, so messages reach it only while it is started.
 */
public class DTSRaceDayRacingFragment extends GarmevelFragment
	implements GarmevelMessage.GarmevelMessageHandler, NotificationObserver, NavBar.NavBarDelegate, DTSListRaceView.DTSListRaceViewDelegate
	{
	/**
	 * Tournament being raced, resolved from the "guid" argument in onViewCreated; it stays null
	 * when the argument is missing or empty, and reloadData and generateDetails then return
	 * without doing anything.
	 */
	private TLDTSTournament _tournament;
	/**
	 * Holds a header and a race container for each non-empty stage; reloadData clears it and fills
	 * it again.
	 */
	private LinearLayout _listContainer;

	/**
	 * Toolbar button that shows or hides the details view; it is looked up again on every onResume
	 * because the toolbar layout is set again there.
	 */
	private Button _showDetailsButton;

	/**
	 * Wraps the bracket image; it starts hidden and is toggled by the show details button.
	 */
	private ZoomView _detailsZoomView;
	private ImageView _detailsImageView;

	/**
	 * Panel for entering lane dial-in times before a bracket race; shown when a bracket race
	 * without a winner is tapped, while the toolbar is hidden.
	 */
	private LinearLayout _dialInContainer;
	private TextView _dialInLane1NameTextView;
	private TextView _dialInLane2NameTextView;
	private EditText _dialInLane1EditText;
	private EditText _dialInLane2EditText;

	/**
	 * Race that provisioning, starting and resolving act on; set by tapping a row or by
	 * resolveRace, and never cleared here.
	 */
	private TLDTSResults _selectedRaceResults = null;
	/**
	 * Racers for the tapped bracket race, looked up from the race's lane GUIDs; the dial-in
	 * listeners store typed times on them when they are not null.
	 */
	private TLDTSRacer _lane1Racer = null;
	private TLDTSRacer _lane2Racer = null;
	/**
	 * True when the bracket image is out of date; generateDetails clears it, and resuming,
	 * resolving or receiving results sets it again.
	 */
	private boolean _detailImageNeedsUpdate = true;
	/**
	 * Set once a provision request is sent; cleared by the provision response or by the timeout
	 * task, and blocks a second provision and the resolve dialog meanwhile.
	 */
	private boolean _provisioningRace = false;
	/**
	 * Set once a start request is sent; cleared by the completion message or by the timeout task.
	 */
	private boolean _startingRace = false;

	/**
	 * Single timeout timer shared by provisioning and starting; each send cancels any running
	 * timer before scheduling a new six-second one.
	 */
	private Timer _startRaceTimer = null;
	/**
	 * Handler the timeout task posts to, so the timeout work leaves the Timer thread.
	 */
	private final Handler _startRaceTimerHandler = new Handler();
	private startRaceTimerTask _startRaceTimerTask = null;

	/**
	 * Choice made in the resolve dialog: 0 none, 1 lane 1 won, 2 lane 2 won, 3 restart, 4 view
	 * results; reset to 0 each time the dialog opens.
	 */
	private	int _selectedOption = 0;

	/*	overall scaling */
	static final float[] kRoundOf32Scale     = {1.000f, 1.000f};
	/**
	 * X and Y multipliers applied to every bracket coordinate for the image matching the racer
	 * count; the round-of-32 pair is 1, so all coordinates below are given in that image's space.
	 */
	static final float[] kRoundOf16Scale     = {1.210f, 1.132f};
	static final float[] kRoundOf8Scale      = {1.400f, 1.325f};
	static final float[] kRoundOf4Scale      = {1.800f, 1.700f};
	/*	overall offset */
	static final float[] kRoundOf32Offset    = {0.0f, 0.0f};
	/**
	 * The first value is subtracted from every scaled X coordinate when drawing text; the second
	 * value is 0 in every row.
	 */
	static final float[] kRoundOf16Offset    = {170.0f, 0.0f};
	static final float[] kRoundOf8Offset     = {360.0f, 0.0f};
	static final float[] kRoundOf4Offset     = {670.0f, 0.0f};

	/*	(X, Y) position for all round of 32 matches */
	static final float[][][] roundOf32Positions = {
		{{46.0f, 42.0f}, {46.0f, 84.33f}},  {{46.0f, 126.66f}, {46.0f, 169.0f}},    {{46.0f, 211.33f}, {46.0f, 253.66f}},
		{{46.0f, 296.0f}, {46.0f, 338.33f}},  {{46.0f, 380.66f}, {46.0f, 423.0f}},  {{46.0f, 465.33f}, {46.0f, 507.66f}},
		{{46.0f, 550.0f}, {46.0f, 592.33f}},  {{46.0f, 634.66f}, {46.0f, 677.0f}},
		{{1139.0f, 42.0f}, {1139.0f, 84.33f}},  {{1139.0f, 126.66f}, {1139.0f, 169.0f}},    {{1139.0f, 211.33f}, {1139.0f, 253.66f}},
		{{1139.0f, 296.0f}, {1139.0f, 338.33f}},  {{1139.0f, 380.66f}, {1139.0f, 423.0f}},  {{1139.0f, 465.33f}, {1139.0f, 507.66f}},
		{{1139.0f, 550.0f}, {1139.0f, 592.33f}},  {{1139.0f, 634.66f}, {1139.0f, 677.0f}},
	};

	/*	(X, Y) position for all round of 16 matches */
	static final float[][][] roundOf16Positions = {
		{{167.0f, 64.0f}, {167.0f, 148.714f}},  {{167.0f, 233.428f}, {167.0f, 318.142f}},    {{167.0f, 402.857f}, {167.0f, 487.571f}},
		{{167.0f, 572.285f}, {167.0f, 657.0f}},
		{{1019.0f, 64.0f}, {1019.0f, 148.714f}},  {{1019.0f, 233.428f}, {1019.0f, 318.142f}},    {{1019.0f, 402.857f}, {1019.0f, 487.571f}},
		{{1019.0f, 572.285f}, {1019.0f, 657.0f}},
	};

	/*	(X, Y) position for all round of 8 matches */
	static final float[][][] roundOf8Positions = {
		{{288.0f, 106.0f}, {288.0f, 275.0f}},{{288.0f, 444.0f}, {288.0f, 613.0f}},
		{{900.0f, 106.0f}, {900.0f, 275.0f}},{{900.0f, 444.0f}, {900.0f, 613.0f}},
	};

	/*	(X, Y) position for all round of 4 matches */
	static final float[][][] roundOf4Positions = {
		{{408.0f, 190.0f}, {408.0f, 529.0f}},
		{{780.0f, 190.0f}, {780.0f, 529.0f}},
	};

	/*	(X, Y) position for final match */
	static final float[][] roundOf2Positions = {
		{529.0f, 359.0f}, {660.0f, 359.0f},
	};

	/*	(X, Y) position for winner */
	static final float[] winnerPosition = {595.0f, 528.0f};

	/*	(X, Y) position for info */
	static final float[] infoPosition = {532.0f, 103.0f};

	/**
	 * Sets the title resource and the tracking name that the base fragment uses for this screen.
	 */
	public DTSRaceDayRacingFragment()
		{
		_titleResourceId = R.string.Title_RaceDayRacing;
		_trackingTitle = "dts_race_day_racing";
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		}

	/**
	 * Inflates the layout, hides the details and dial-in views until they are asked for, and wires
	 * the dial-in text fields and the start and cancel buttons.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		View view;

		//	call through to super
		super.onCreateView(inflater, container, savedInstanceState);

		//	inflate our layout
		view = inflater.inflate(R.layout.fragment_dts_race_day_racing, container, false);

		//	find our controls and set them up
		ScrollView scrollView = view.findViewById(R.id.dts_race_day_racing_scrollview);
		_listContainer = view.findViewById(R.id.dts_race_day_racing_list_container);
		_detailsImageView = view.findViewById(R.id.dts_race_day_racing_details_imageview);
		_detailsZoomView = view.findViewById(R.id.dts_race_day_racing_details_zoomview);
		// Kept hidden until the show details button is touched, so the bracket image is not drawn
		// at start.
		if (_detailsZoomView != null)
			_detailsZoomView.setVisibility(View.GONE);
		_dialInContainer = view.findViewById(R.id.dts_race_day_racing_dial_in_container);
		if (_dialInContainer != null)
			_dialInContainer.setVisibility(View.GONE);
		_dialInLane1NameTextView = view.findViewById(R.id.dts_race_day_racing_dial_in_lane_1_name_textview);
		_dialInLane2NameTextView = view.findViewById(R.id.dts_race_day_racing_dial_in_lane_2_name_textview);
		_dialInLane1EditText = view.findViewById(R.id.dts_race_day_racing_dial_in_lane_1_edittext);
		if (_dialInLane1EditText != null)
			{
			// On an editor action, parses the lane 1 time, saves it to shared settings and to the
			// lane 1 racer; it returns false so the field's default action still runs afterwards.
			_dialInLane1EditText.setOnEditorActionListener((v, actionId, event) ->
				{
				String enteredText = v.getText().toString();

				//	save away the value that was entered
				if (!enteredText.isEmpty())
					{
					try
						{
						NumberFormat format;
						Number number;
						float seconds;

						format = NumberFormat.getInstance();
						// Text without a dot is parsed with the device locale, so "4,512" reads as
						// 4.512 in a locale that uses a comma for decimals; text with a dot always
						// uses English rules, so "4.512" reads as 4.512 everywhere.
						if (enteredText.contains("."))	//a decimal point means the value is parsed as English
							format = NumberFormat.getInstance(Locale.ENGLISH);
						number = format.parse(enteredText);
						if (number != null)
							{
							seconds = number.floatValue();
							// Stores the time under a per-lane key, so it outlasts this screen
							// even when no racer is set.
							_mainViewModel.sharedSettings.edit().putFloat("kKey_DTS_Setting_Lane1Time", seconds).apply();
							// The racer is null until a bracket race has been tapped; the value
							// then lives only in shared settings.
							if (_lane1Racer != null)
								_lane1Racer.set_dialInTime(seconds);
							}
						}
					catch (ParseException e)
						{
						// Text that will not parse is logged and reported, and neither the
						// settings nor the racer change.
						e.printStackTrace();
						FirebaseCrashlytics.getInstance().recordException(e);
						}
					}

				return false;
				});
			}
		_dialInLane2EditText = view.findViewById(R.id.dts_race_day_racing_dial_in_lane_2_edittext);
		if (_dialInLane2EditText != null)
			{
			// Same parse-and-store steps as lane 1, writing the lane 2 settings key and the lane 2
			// racer.
			_dialInLane2EditText.setOnEditorActionListener((v, actionId, event) ->
				{
				String enteredText = v.getText().toString();

				//	save away the value that was entered
				if (!enteredText.isEmpty())
					{
					try
						{
						NumberFormat format;
						Number number;
						float seconds;

						format = NumberFormat.getInstance();
						if (enteredText.contains("."))
							format = NumberFormat.getInstance(Locale.ENGLISH);
						number = format.parse(enteredText);
						if (number != null)
							{
							seconds = number.floatValue();
							_mainViewModel.sharedSettings.edit().putFloat("kKey_DTS_Setting_Lane2Time", seconds).apply();
							if (_lane2Racer != null)
								_lane2Racer.set_dialInTime(seconds);
							}
						}
					catch (ParseException e)
						{
						e.printStackTrace();
						FirebaseCrashlytics.getInstance().recordException(e);
						}
					}

				return false;
				});
			}
		// Start provisions the selected race; without a selection it only logs an error. The panel
		// is not hidden here, it remains until another screen is pushed or cancel is touched.
		Button button = view.findViewById(R.id.dts_race_day_racing_dial_in_start_button);
		if (button != null)
			button.setOnClickListener(v ->
				{
				_activity.runOnUiThread(() ->
					{
					if (_selectedRaceResults != null)
						provisionDTS();
					else
						{
						String message = "Attempt to start a race without a selected race results.";

						MainViewModel.i.log(Log.ERROR, TAG, message);
						}
					});
				});
		// Cancel hides the dial-in panel and brings back the toolbar that was hidden when the
		// panel opened.
		button = view.findViewById(R.id.dts_race_day_racing_dial_in_cancel_button);
		if (button != null)
			button.setOnClickListener(v ->
				{
				_activity.runOnUiThread(() ->
					{
					_dialInContainer.setVisibility(View.GONE);
					_activity.toolBar.setVisibility(View.VISIBLE);
					});
				});

		return(view);
		}

	/**
	 * Resolves the tournament from the "guid" argument; an empty or missing GUID leaves
	 * _tournament as null.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
		{
		super.onViewCreated(view, savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null)
			{
			String identifierGUID;

			identifierGUID = bundle.getString("guid");
			if (identifierGUID != null && !identifierGUID.isEmpty())
				_tournament = TLDTSTournament.findTournamentWithGUID(identifierGUID);
			}
		}

	/**
	 * Registers for the status notification and the four link responses this screen reacts to;
	 * onStop must remove the same set.
	 */
	@Override
	public void onStart()
		{
		super.onStart();

		//	add observer(s)
		_mainViewModel.notificationCenter.addObserver(this, "TLDTSStatusChangedNotification");

		//	add us as a garmevel message handler
		_link.addHandler(this, MessageDTSProvisionResponse.class);
		_link.addHandler(this, MessageDTSStartRaceResponse.class);
		_link.addHandler(this, MessageDTSStartRaceCompletion.class);
		_link.addHandler(this, MessageDTSGetRaceResultsResponse.class);
		}

	/**
	 * Undoes every registration made in onStart, closes the soft keyboard and saves the
	 * tournament's race arrays.
	 */
	@Override
	public void onStop()
		{
		//	remove them just like we added them
		super.onStop();

		//	remove observer
		_mainViewModel.notificationCenter.removeObserver(this, "TLDTSStatusChangedNotification");

		//	remove us as a garmevel message handler
		_link.removeHandler(this, MessageDTSProvisionResponse.class);
		_link.removeHandler(this, MessageDTSStartRaceResponse.class);
		_link.removeHandler(this, MessageDTSStartRaceCompletion.class);
		_link.removeHandler(this, MessageDTSGetRaceResultsResponse.class);

		//	hide the soft keyboard (if one is present)
		_dialInLane1EditText.clearFocus();
		_dialInLane2EditText.clearFocus();
		InputMethodManager inputMethodManager = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null)
			{
			inputMethodManager.hideSoftInputFromWindow(_dialInLane1EditText.getWindowToken(), 0);
			inputMethodManager.hideSoftInputFromWindow(_dialInLane2EditText.getWindowToken(), 0);
			}

		//	write these out to the session tournament
		if (_tournament != null)
			_tournament.storeRaceArrays();
		}

	/**
	 * Points the nav bar at this fragment so its action button requests race results through
	 * handleAction, installs the toolbar, advances the tournament and rebuilds the list.
	 */
	@Override
	public void onResume()
		{
		super.onResume();

		//	do setup
		_activity.navBar.setBackText(R.string.Title_RaceDayMgmt);
		_activity.navBar.setActionText(R.string.Button_GetResults);
		_activity.navBar.setDelegate(this);
		// The toolbar layout is replaced on every resume, so the show details button and its
		// listener are set up again each time.
		View toolbar = _activity.toolBar.setLayout(R.layout.toolbar_race_day_racing_layout);
		if (toolbar != null)
			{
			_showDetailsButton = toolbar.findViewById(R.id.toolbar_race_day_racing_show_details_button);
			if (_showDetailsButton != null)
				{
				_showDetailsButton.setText(R.string.Button_ShowDetails);
				_showDetailsButton.setOnClickListener(v ->
					{
					MainViewModel.i.log(Log.VERBOSE, TAG,"Show Details Button Touched");

					// Showing draws the image first only when it is out of date; hiding only hides
					// the view and keeps the drawn bitmap.
					if (_detailsZoomView.getVisibility() == View.GONE)
						{
						//	populate the details view
						_activity.runOnUiThread(() ->
							{
							if (_detailImageNeedsUpdate)
								generateDetails();
							});

						_detailsZoomView.setVisibility(View.VISIBLE);
						_showDetailsButton.setText(R.string.Button_HideDetails);
						}
					else
						{
						_detailsZoomView.setVisibility(View.GONE);
						_showDetailsButton.setText(R.string.Button_ShowDetails);
						}
					});
				}
			}
		_activity.toolBar.setVisibility(View.VISIBLE);

		//	other
		if (_tournament != null)
			_tournament.advanceTournament();
		reloadData();
		// Set after the reload so the next show details draws a fresh image.
		_detailImageNeedsUpdate = true;
		}

	@Override
	public void onPause()
		{
		super.onPause();
		// Hides the toolbar that onResume made visible.
		_activity.toolBar.setVisibility(View.GONE);
		}

	/**
	 * Stops any pending timeout so its task does not run after the fragment is gone.
	 */
	@Override
	public void onDestroy()
		{
		//	release the timeout timer
		if (_startRaceTimer != null)
			{
			_startRaceTimer.cancel();
			_startRaceTimerTask.cancel();
			_startRaceTimer = null;
			_startRaceTimerTask = null;
			}
		super.onDestroy();
		}

	/*	Add a header for the given tournament stage.	*/
	private void populateList(TLDTSTournament.TournamentStage_e stage)
		{
		final DTSListHeaderView headerView;
		final LinearLayout expanded;
		ArrayList<Integer> races;
		String title;

		//	see what we're dealing with
		races = null;
		title = null;
		if (stage == TLDTSTournament.TournamentStage_e.eTournamentStage_Finals)
			{
			title = StringUtil.loc(R.string.Round_Finals);
			races = _tournament.raceArrayFinals;
			}
		else if (stage == TLDTSTournament.TournamentStage_e.eTournamentStage_SemiFinals)
			{
			title = StringUtil.loc(R.string.Round_Semifinals);
			races = _tournament.raceArraySemifinals;
			}
		else if (stage == TLDTSTournament.TournamentStage_e.eTournamentStage_QuarterFinals)
			{
			title = StringUtil.loc(R.string.Round_Quaterfinals);
			races = _tournament.raceArrayQuarterfinals;
			}
		else if (stage == TLDTSTournament.TournamentStage_e.eTournamentStage_RoundOfSixteen)
			{
			title = StringUtil.loc(R.string.Round_RoundOfSixteen);
			races = _tournament.raceArrayRoundOfSixteen;
			}
		else if (stage == TLDTSTournament.TournamentStage_e.eTournamentStage_RoundOfThirtyTwo)
			{
			title = StringUtil.loc(R.string.Round_RoundOfThrityTwo);
			races = _tournament.raceArrayRoundOfThirtyTwo;
			}
		else if (stage == TLDTSTournament.TournamentStage_e.eTournamentStage_QualifyingRound)
			{
			title = StringUtil.loc(R.string.Round_Qualifying);
			races = _tournament.raceArrayQualifying;
			}
		// A missing title or a null or empty list means the stage has no header at all.
		if (title == null || races == null || races.isEmpty())
			return;

		//	create and add a list header view
		headerView = new DTSListHeaderView(_activity);
		headerView.titleTextView.setText(title);
		headerView.clearButton.setVisibility(View.INVISIBLE);
		_listContainer.addView(headerView);

		//	create and add the race container
		expanded = new LinearLayout(_activity);
		expanded.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		expanded.setOrientation(LinearLayout.VERTICAL);
		_listContainer.addView(expanded);

		headerView.raceContainer = expanded;

		//	add touch handlers
		headerView.setOnClickListener(v ->
			{
			if (headerView.raceContainer.getVisibility() == View.VISIBLE)
				{
				headerView.raceContainer.setVisibility(View.GONE);
				headerView.setExpanded(false);
				}
			else
				{
				headerView.raceContainer.setVisibility(View.VISIBLE);
				headerView.setExpanded(true);
				}
			});

		//	add all the races
		for (int raceIdentifier : races)
			{
			TLDTSResults results;

			//	grab the race from the tournament
			results = _tournament.raceFromIdentifier(raceIdentifier);
			if (results != null)
				{
				String racerGUID1, racerGUID2;

				//	get lane1 and lane2 racer guids from results
				racerGUID1 = results.get_lane1RacerGuid();
				racerGUID2 = results.get_lane2RacerGuid();

				//	if either racer guid is set, or results is not a tournament race
				if ((racerGUID1 != null && !racerGUID1.isEmpty()) || (racerGUID2 != null && !racerGUID2.isEmpty()) || !results.get_isTournamentRaceValue())
					{
					final DTSListRaceView raceView = new DTSListRaceView(_activity);

					raceView.setDelegate(this);
					raceView.setRaceResults(results);
					expanded.addView(raceView);

					// Tapping a row selects the race; a race with a winner opens its results, a
					// bracket race opens the dial-in panel, and any other race is provisioned
					// directly.
					raceView.setOnClickListener(v ->
						{
						_activity.runOnUiThread(() ->
							{
							TLDTSResults raceResults = raceView.getRaceResults();

							//	set the selected race results
							_selectedRaceResults = raceResults;

							//	if winner, push the results view controller
							if (raceResults.get_winnerValue() > 0)
								{
								Bundle bundle = new Bundle();

								//	construct the extras for the fragment
								bundle.putInt("identifier", raceResults.get_identifierValue());

								//	push the fragment
								_activity.pushFragment(R.layout.fragment_dts_results, bundle);
								}
							else
								{
								TLDTSModeSettings modeSettings;

								//	get mode settings
								modeSettings = _tournament.get_settings();
								// Bracket racing needs dial-in times, so the panel is shown first
								// and the start button provisions later.
								if (modeSettings != null && modeSettings.get_bracketValue())
									{
									String lane1RacerGUID, lane2RacerGUID;
									TLDTSRacer racer;

									//	reset racer variables
									_lane1Racer = null;
									_lane2Racer = null;

									//	update the lane guid's
									lane1RacerGUID = raceResults.get_lane1RacerGuid();
									lane2RacerGUID = raceResults.get_lane2RacerGuid();

									//	assign racers
									if (lane1RacerGUID != null)
										_lane1Racer = TLDTSRacer.findRacerWithGuid(lane1RacerGUID);
									if (lane2RacerGUID != null)
										_lane2Racer = TLDTSRacer.findRacerWithGuid(lane2RacerGUID);

									//	populate lane details
									racer = _lane1Racer;
									if (racer != null)
										{
										_dialInLane1NameTextView.setText(racer.get_name());
										// Shown with three decimals in the device locale, for
										// example 4.5 as "4.500", or "4,500" where a comma is the
										// decimal mark; the listeners read either form back.
										_dialInLane1EditText.setText(String.format(Locale.getDefault(), "%1.3f", _lane1Racer.get_dialInTimeValue()));
										_dialInLane1NameTextView.setVisibility(View.VISIBLE);
										_dialInLane1EditText.setVisibility(View.VISIBLE);
										}
									else
										{
										// A lane with no racer hides its name and field; they stay
										// in the layout so the other lane does not move.
										_dialInLane1NameTextView.setVisibility(View.INVISIBLE);
										_dialInLane1EditText.setVisibility(View.INVISIBLE);
										}
									racer = _lane2Racer;
									if (racer != null)
										{
										_dialInLane2NameTextView.setText(racer.get_name());
										_dialInLane2EditText.setText(String.format(Locale.getDefault(), "%1.3f", _lane2Racer.get_dialInTimeValue()));
										_dialInLane2NameTextView.setVisibility(View.VISIBLE);
										_dialInLane2EditText.setVisibility(View.VISIBLE);
										}
									else
										{
										_dialInLane2NameTextView.setVisibility(View.INVISIBLE);
										_dialInLane2EditText.setVisibility(View.INVISIBLE);
										}

									//	display the controls
									_activity.toolBar.setVisibility(View.GONE);
									_dialInContainer.setVisibility(View.VISIBLE);
									}
								else
									provisionDTS();
								}
							});
						});

					// A long press opens the resolve dialog only when this row's stage is the
					// tournament's current stage, so races of earlier stages cannot be changed. It
					// returns true so the tap handler does not run too.
					raceView.setOnLongClickListener(v ->
						{
						//	only resolve if the race belongs to the current tournament stage
						if (_tournament.getTournamentStage().ordinal() == stage.ordinal())
							_activity.runOnUiThread(() -> resolveRace(raceView.getRaceResults()));

						return true;
						});
					}
				}
			}
		}

	/*	Reload the data displayed in the view.	*/
	private void reloadData()
		{
		if (_tournament == null)
			return;	//nothing to do here

		//	clear out existing rows in list
		_listContainer.removeAllViews();

		populateList(TLDTSTournament.TournamentStage_e.eTournamentStage_Finals);
		populateList(TLDTSTournament.TournamentStage_e.eTournamentStage_SemiFinals);
		populateList(TLDTSTournament.TournamentStage_e.eTournamentStage_QuarterFinals);
		populateList(TLDTSTournament.TournamentStage_e.eTournamentStage_RoundOfSixteen);
		populateList(TLDTSTournament.TournamentStage_e.eTournamentStage_RoundOfThirtyTwo);
		populateList(TLDTSTournament.TournamentStage_e.eTournamentStage_QualifyingRound);
		}

	/**
	 * Generate and send a provision message to DTS.
	 */
	private void provisionDTS()
		{
		if (_selectedRaceResults == null)
			return;	//nothing to do here

		//	if we're already working on it, bail
		if (_provisioningRace)
			return;

		//	make sure we can send a command
		if (!_link.isLinkAvailable() || _link.auxBoardType != GarmevelMessage.BoardType.BRD_STAGE)
			{
			Toast.makeText(_activity, R.string.Android_Toast_DTSStartMustBeOnResolve, Toast.LENGTH_LONG).show();
			return;
			}

		//	create a message to send to the device
		TLDTSModeSettings modeSetting = _selectedRaceResults.get_modeSettings();
		// With no mode settings nothing is sent and nothing is shown.
		if (modeSetting != null)
			{
			MessageDTSProvisionRequest message = new MessageDTSProvisionRequest(modeSetting);

			if (_link.sendMessage(message))
				{
				MainViewModel.i.log(Log.INFO, TAG,"Provisioning DTS with stored race day settings...");
				// The flag is set only after a successful send, so a failed send leaves nothing
				// blocked.
				_provisioningRace = true;

				//	setup startRaceTimer
				if (_startRaceTimer != null)
					{
					//	cancel the timer
					_startRaceTimer.cancel();
					_startRaceTimerTask.cancel();
					_startRaceTimer = null;
					_startRaceTimerTask = null;
					}
				_startRaceTimerTask = new startRaceTimerTask();
				_startRaceTimer = new Timer(false);
				// Six seconds without a response runs the timeout task, which clears both flags
				// and shows a toast.
				_startRaceTimer.schedule(_startRaceTimerTask, 6000);
				}
			else
				{
				//	show error dialog (type of error doesn't matter)
				Toast.makeText(_activity, StringUtil.loc(R.string.RaceDayRacing_Alert_RaceLaunchFailed_Message), Toast.LENGTH_LONG).show();
				}
			}
		}

	/**
	 * Generate and send a start race message to DTS.
	 */
	private void startRace()
		{
		String racer1GUID, racer2GUID;
		boolean hasRacer1, hasRacer2;
		GarmevelMessage.DTS_LANE_NUMBER lane;
		MessageDTSStartRaceRequest message;

		if (_selectedRaceResults == null)
			return;	//nothing to do here

		//	if we're already working on it, bail
		if (_startingRace)
			return;

		//	make sure we can send a command
		if (!_link.isLinkAvailable() || _link.auxBoardType != GarmevelMessage.BoardType.BRD_STAGE)
			{
			Toast.makeText(_activity, R.string.Android_Toast_DTSStartMustBeOnResolve, Toast.LENGTH_LONG).show();
			return;
			}

		//	determine the lanes being raced
		racer1GUID = _selectedRaceResults.get_lane1RacerGuid();
		racer2GUID = _selectedRaceResults.get_lane2RacerGuid();
		hasRacer1 = (racer1GUID != null && !racer1GUID.isEmpty());
		hasRacer2 = (racer2GUID != null && !racer2GUID.isEmpty());
		// Lanes follow the GUIDs: both set gives both lanes, one set gives that lane alone, and
		// none set returns with nothing sent.
		if (hasRacer1 && hasRacer2)
			lane = GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_BOTH;
		else if (hasRacer1)
			lane = GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1;
		else if (hasRacer2)
			lane = GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2;
		else
			return;	//no racer in either lane

		//	generate the message
		TLDTSModeSettings modeSetting = _selectedRaceResults.get_modeSettings();
		message = null;
		if (modeSetting != null)
			{
			//	create the start message
			message = new MessageDTSStartRaceRequest(_selectedRaceResults.get_identifierValue(), modeSetting.get_practiceValue(), lane);
			// Times default to 0 and are filled in only for bracket racing.
			message.lane1BracketTime = 0.0f;
			message.lane2BracketTime = 0.0f;
			//	if bracket racing
			if (modeSetting.get_bracketValue())
				{
				Editable editable;

				//	get editable from lane 1 control
				editable = _dialInLane1EditText.getText();
				if (editable != null && editable.length() > 0)
					message.lane1BracketTime = parseDialInTime(editable.toString());

				//	get editable from lane 2 control
				editable = _dialInLane2EditText.getText();
				if (editable != null && editable.length() > 0)
					message.lane2BracketTime = parseDialInTime(editable.toString());
				}
			}

		//	if a message was constructed and sent
		if (message != null && _link.sendMessage(message))
			{
			MainViewModel.i.log(Log.INFO, TAG,"Starting race...");
			// The timer set by provisionDTS is replaced by a fresh six-second one that now covers
			// the start exchange.
			_startingRace = true;

			//	setup startRaceTimer
			if (_startRaceTimer != null)
				{
				//	cancel the timer
				_startRaceTimer.cancel();
				_startRaceTimerTask.cancel();
				_startRaceTimer = null;
				_startRaceTimerTask = null;
				}
			_startRaceTimerTask = new startRaceTimerTask();
			_startRaceTimer = new Timer(false);
			_startRaceTimer.schedule(_startRaceTimerTask, 6000);
			}
		else
			{
			//	show error dialog
			Toast.makeText(_activity, StringUtil.loc(R.string.StartRace_Alert_LaunchFailed_Message), Toast.LENGTH_LONG).show();
			}
		}

	/*	Parse a dial-in time entered in a lane field; 0 when it cannot be parsed.	*/
	private static float parseDialInTime(String text)
		{
		try
			{
			NumberFormat format = NumberFormat.getInstance();
			if (text.contains("."))
				format = NumberFormat.getInstance(Locale.ENGLISH);
			Number number = format.parse(text);
			if (number != null)
				return number.floatValue();
			}
		catch (ParseException e)
			{
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
			}
		return 0.0f;
		}

	/**
	 * Show the resolve race dialog box.
	 *
	 * @param results The tournament results object for the race being resolved.
	 */
	private void resolveRace(TLDTSResults results)
		{
		String lane1Title, lane2Title;
		String lane1RacerGUID, lane2RacerGUID;
		TLDTSRacer lane1Racer, lane2Racer;
		AlertDialog.Builder builder;
		RadioGroup radioGroup;
		RadioButton lane1RadioButton, lane2RadioButton, restartRadioButton, viewResultsButton;

		if (results == null)
			return;	//nothing to do here

		//	if we're starting a race, or provisioning, bail
		if (_provisioningRace || _startingRace)
			return;

		//	update current selected and selected race results
		_selectedOption = 0;
		_selectedRaceResults = results;

		//	create the builder
		builder = new AlertDialog.Builder(_activity);

		//	create the race group
		radioGroup = new RadioGroup(_activity);

		//	create the race controls
		lane1RadioButton = new RadioButton(_activity);
		lane2RadioButton = new RadioButton(_activity);
		restartRadioButton = new RadioButton(_activity);
		viewResultsButton = new RadioButton(_activity);

		//	initialize controls
		lane1RadioButton.setChecked(false);
		lane2RadioButton.setChecked(false);
		restartRadioButton.setChecked(false);
		viewResultsButton.setChecked(false);

		//	get lane1 and lane2 racer guid from results
		lane1RacerGUID = results.get_lane1RacerGuid();
		lane2RacerGUID = results.get_lane2RacerGuid();

		//	if racer guid is avail, use that as a title
		lane1Racer = null;
		lane2Racer = null;
		// Lane titles use the racer's name and fall back to a generic lane label when the racer or
		// its name is missing or empty.
		if (lane1RacerGUID != null)
			lane1Racer = TLDTSRacer.findRacerWithGuid(lane1RacerGUID);
		if (lane2RacerGUID != null)
			lane2Racer = TLDTSRacer.findRacerWithGuid(lane2RacerGUID);
		lane1Title = null;
		if (lane1Racer != null)
			lane1Title = lane1Racer.get_name();
		if (lane1Title == null || lane1Title.isEmpty())
			lane1Title = StringUtil.loc(R.string.Label_Lane1Racer);
		lane2Title = null;
		if (lane2Racer != null)
			lane2Title = lane2Racer.get_name();
		if (lane2Title == null || lane2Title.isEmpty())
			lane2Title = StringUtil.loc(R.string.Label_Lane2Racer);

		//	setup the lane buttons
		lane1RadioButton.setText(String.format(StringUtil.loc(R.string.Button_RacerWon), lane1Title));
		lane2RadioButton.setText(String.format(StringUtil.loc(R.string.Button_RacerWon), lane2Title));

		//	add buttons to the group
		if (results.get_laneSelectionValue() == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_BOTH.ordinal())
			{
			radioGroup.addView(lane1RadioButton);
			radioGroup.addView(lane2RadioButton);
			}
		else if (results.get_laneSelectionValue() == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal())
			radioGroup.addView(lane1RadioButton);
		else if (results.get_laneSelectionValue() == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2.ordinal())
			radioGroup.addView(lane2RadioButton);

		//	if a race winner exists
		if (results.get_winnerValue() > 0)
			{
			restartRadioButton.setText(R.string.Button_RestartRace);
			radioGroup.addView(restartRadioButton);
			}

		//	wire up button actions
		lane1RadioButton.setOnClickListener(v ->
			{
			lane2RadioButton.setChecked(false);
			_selectedOption = 1;
			});
		lane2RadioButton.setOnClickListener(v ->
			{
			lane1RadioButton.setChecked(false);
			_selectedOption = 2;
			});
		restartRadioButton.setOnClickListener(v ->
			{
			lane1RadioButton.setChecked(false);
			_selectedOption = 3;
			});
		viewResultsButton.setOnClickListener(v ->
			{
			lane1RadioButton.setChecked(false);
			_selectedOption = 4;
			});

		//	setup the alert title and message
		builder.setTitle(R.string.Android_Alert_Title_ResolveRace);
		builder.setMessage(R.string.RaceDayRacing_ActionSheet_Title);
		builder.setView(radioGroup);

		//	setup the buttons
		builder.setPositiveButton(R.string.Android_Button_Resolve, (dialog, which) ->
			{
			if (_selectedRaceResults != null)
				{
				int option;

				//	update the race results
				option = _selectedOption;
				if (option == 1)
					{
					_selectedRaceResults.set_winner(1);
					}
				else if (option == 2)
					{
					_selectedRaceResults.set_winner(2);
					}
				else if (option == 3)
					{
					//	restart the race
					_activity.runOnUiThread(this::provisionDTS);
					}
				else if (option == 4)
					{
					_activity.runOnUiThread(() ->
						{
						Bundle bundle = new Bundle();

						//	construct the extras for the fragment
						bundle.putInt("identifier", _selectedRaceResults.get_identifierValue());

						//	push the fragment
						_activity.pushFragment(R.layout.fragment_dts_results, bundle);
						});
					}
				else
					{
					//	inform user that the race was unchanged
					_activity.runOnUiThread(() -> Toast.makeText(_activity, R.string.Android_Toast_RaceUnchanged, Toast.LENGTH_LONG).show());
					}

				//	update the result race object with the new value
				_selectedRaceResults.set_modified(System.currentTimeMillis() / 1000.0f);
				// Store the updated resolve status at the Database.
				ManagedObjectContext.sharedContext.commitChanges();

				// Advance the tournament to see if it is done.
				_tournament.advanceTournament();
				ManagedObjectContext.sharedContext.commitChanges();

				// Sign that the visualization needs to be updated.
				_detailImageNeedsUpdate = true;

				_activity.runOnUiThread(this::reloadData);
				}
			});
		builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) ->
			{
			//	cancel, dismiss
			});

		//	show alert
		builder.show();
		}

	/**
	 * Generate the tournament details pre-rendered image.
	 */
	private void generateDetails()
		{
		float seconds;
		String dateTime, defaultTrack, trackName, trackLength, mode, configuration, seeding, racers;
		TLDTSResults[] races;
		TLDTSModeSettings modeSettings;

		//	make sure there's a tournament
		if (_tournament == null)
			return;

		//	get the mode settings
		modeSettings = _tournament.get_settings();
		if (modeSettings == null)
			return;	//nothing to do here

		//	update flags
		_detailImageNeedsUpdate = false;
		MainViewModel.i.log(Log.INFO, TAG,"Generating Race Day bracket image...");

		//	creation date of the tournament
		seconds = _tournament.get_createdValue();	//assume seconds
		// The created value is taken as seconds and multiplied by 1000 to get milliseconds; for
		// example 1.5 becomes a Date 1500 ms after the epoch.
		dateTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(new Date((long)(seconds*1000.0)));

		//	construct tournament info strings
		defaultTrack = StringUtil.loc(R.string.DTS_DefaultTrackName);
		races = _tournament.get_races();
		// The first race's track name replaces the default name when the tournament has races.
		if (races.length > 0)
			defaultTrack = races[0].get_trackName();
		trackName = String.format("%s: %s", StringUtil.loc(R.string.Label_TrackName), defaultTrack);
		// The distance is in feet and split into feet and inches: 12.5 gives 12 feet and a
		// remainder of 0.5, so 6 inches, and 12.5 × 0.3048 gives 3.81 m, printed as 12'6" / 3.81m.
		BigDecimal trackBigDecimal = BigDecimal.valueOf(modeSettings.get_distanceValue());
		int ft = (int)Math.floor(trackBigDecimal.floatValue());
		BigDecimal[] mainFraction = trackBigDecimal.divideAndRemainder(BigDecimal.ONE);
		int in = (int)(mainFraction[1].floatValue() * 12);
		trackLength = String.format(Locale.getDefault(), "%s: %d'%d\" / %1.2fm", StringUtil.loc(R.string.Label_TrackLength), ft, in, modeSettings.get_distanceValue()*.3048f);
		// Stored integers are turned into enums by ordinal; a value outside the enum's range
		// throws.
		int i = modeSettings.get_stagingModeValue();
		GarmevelMessage.STAGE_MODE stageMode = GarmevelMessage.STAGE_MODE.values()[i];
		i = modeSettings.get_treeConfigurationValue();
		GarmevelMessage.TREE_MODE treeMode = GarmevelMessage.TREE_MODE.values()[i];
		// "?" is kept when the enum value has no matching label.
		mode = "?";
		if (stageMode == GarmevelMessage.STAGE_MODE.NHRA_PRO_STAGE)
			mode = StringUtil.loc(R.string.StagingMode_ProStaging);
		else if (stageMode == GarmevelMessage.STAGE_MODE.HANDS_FREE_STAGE)
			mode = StringUtil.loc(R.string.StagingMode_EZStaging);
		else if (stageMode == GarmevelMessage.STAGE_MODE.MANUAL_HAND_STAGE)
			mode = StringUtil.loc(R.string.StagingMode_HandStaging);
		configuration = "?";
		if (treeMode == GarmevelMessage.TREE_MODE.PRO_TREE)
			configuration = StringUtil.loc(R.string.TreeConfiguration_Pro);
		else if (treeMode == GarmevelMessage.TREE_MODE.SPORTSMAN_TREE)
			configuration = StringUtil.loc(R.string.TreeConfiguration_Sportsman);
		configuration = String.format("%s / %s", mode, configuration);
		// Seed mode 0 prints the pro seeding label; any other value prints the sportsman label.
		if (_tournament.get_seedModeValue() == 0)
			seeding = StringUtil.loc(R.string.Label_ProSeeding);
		else
			seeding = StringUtil.loc(R.string.Label_SportsmanSeeding);
		i = _tournament.get_racers().length;
		// With seed mode 0 the count is capped at 16, so 20 racers choose the 16-racer template,
		// while the same 20 racers with another seed mode choose the 32-racer one.
		if (i > 16 && _tournament.get_seedModeValue() == 0)
			i = 16;

		//	choose appropriate bracket image
		int image;
		float xOffset, yOffset, xScale, yScale, fontSize;
		// Up to 4 racers use the 4 template, up to 8 the 8 template, up to 16 the 16 template, and
		// more the 32 template; for example 12 racers use the 16 template with scales 1.21 and
		// 1.132 and an X offset of 170.
		if (i <= 4)
			{
			image = R.drawable.dts_raceday_04;
			xScale = kRoundOf4Scale[0];
			yScale = kRoundOf4Scale[1];
			xOffset = kRoundOf4Offset[0];
			yOffset = kRoundOf4Offset[1];
			}
		else if (i <= 8)
			{
			image = R.drawable.dts_raceday_08;
			xScale = kRoundOf8Scale[0];
			yScale = kRoundOf8Scale[1];
			xOffset = kRoundOf8Offset[0];
			yOffset = kRoundOf8Offset[1];
			}
		else if (i <= 16)
			{
			image = R.drawable.dts_raceday_16;
			xScale = kRoundOf16Scale[0];
			yScale = kRoundOf16Scale[1];
			xOffset = kRoundOf16Offset[0];
			yOffset = kRoundOf16Offset[1];
			}
		else
			{
			image = R.drawable.dts_raceday_32;
			xScale = kRoundOf32Scale[0];
			yScale = kRoundOf32Scale[1];
			xOffset = kRoundOf32Offset[0];
			yOffset = kRoundOf32Offset[1];
			}

		//	font size based on yScale
		fontSize = yScale * 14.0f;

		//	create bracket bitmap
		Bitmap icon = BitmapFactory.decodeResource(getResources(), image);
		Bitmap.Config bitmapConfig = icon.getConfig();
		if (bitmapConfig == null)
			bitmapConfig = Bitmap.Config.ARGB_8888;
		Bitmap mutableBitmap = icon.copy(bitmapConfig, true);
		Canvas canvas = new Canvas(mutableBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
		paint.setTextSize(fontSize);
		int imageWidth = mutableBitmap.getWidth();
		int imageHeight = mutableBitmap.getHeight();

		//	add the tournament info, one line per entry
		float infoX = infoPosition[0] * xScale - xOffset;
		float infoY = infoPosition[1] * yScale + fontSize;
		canvas.drawText(trackName, infoX, infoY, paint);
		infoY += fontSize;
		canvas.drawText(dateTime, infoX, infoY, paint);
		if (!trackLength.isEmpty())
			{
			infoY += fontSize;
			canvas.drawText(trackLength, infoX, infoY, paint);
			}
		// The racer count line is used whenever there are racers; the qualifying count line
		// appears only when there are none and qualifying is on.
		if (i > 0)
			{
			racers = String.format(Locale.getDefault(), "%s %d", StringUtil.loc(R.string.RaceDayEvent_Label_Racers), i);
			infoY += fontSize;
			canvas.drawText(racers, infoX, infoY, paint);
			}
		else if (_tournament.get_qualifyingValue())
			{
			racers = String.format(Locale.getDefault(), StringUtil.loc(R.string.RaceDayEvent_Label_QualifyingRacers), _tournament.get_racesQualifying().length());
			infoY += fontSize;
			canvas.drawText(racers, infoX, infoY, paint);
			}
		//	leave an empty line
		infoY += fontSize;
		if (!configuration.isEmpty())
			{
			infoY += fontSize;
			canvas.drawText(configuration, infoX, infoY, paint);
			}
		if (!seeding.isEmpty())
			{
			infoY += fontSize;
			canvas.drawText(seeding, infoX, infoY, paint);
			}
		if (modeSettings.get_bracketValue()) {
			String bracketRacingNote;
			bracketRacingNote = StringUtil.loc(R.string.Label_BracketRacing);
			// The bracket note goes one line below the last line without moving infoY, so it is
			// always the last line of the block.
			canvas.drawText(
				bracketRacingNote,
				infoX,
				infoY + fontSize,
				paint
			);
		}
		float adjustment = 0;
		// Subtracted from every shown reaction time: 0.4 when the tree configuration is 0 and 0.5
		// otherwise, so a stored 0.512 shows as 0.112 with configuration 0.
		if (modeSettings.get_treeConfigurationValue() == 0)
			adjustment = 0.4f;
		else
			adjustment = 0.5f;
		JSONArray races32 = _tournament.get_racesRoundOfThirtyTwo();
		JSONArray races16 = _tournament.get_racesRoundOfSixteen();
		JSONArray races8 = _tournament.get_racesQuarterfinals();
		JSONArray races4 = _tournament.get_racesSemifinals();
		JSONArray races2 = _tournament.get_racesFinals();
		int count32, count16, count8, count4, count2;
		// A missing round array counts as 0, which skips that round's loop and lets the next round
		// draw its own names.
		count32 = races32 != null ? races32.length() : 0;
		count16 = races16 != null ? races16.length() : 0;
		count8 = races8 != null ? races8.length() : 0;
		count4 = races4 != null ? races4.length() : 0;
		count2 = races2 != null ? races2.length() : 0;
		// Round of 32 loop: each race's two lane names go to its slot, and the winner's name is
		// copied into the round of 16 slot it advances to.
		if (count32 > 0) {
			for (int p = 0; p < count32; p++) {
				//	grab race at index
				int raceIdentifier = 0;
				try {
					// An identifier that cannot be read is reported and left as 0, and is then
					// looked up like any other identifier.
					raceIdentifier = races32.getInt(p);
				} catch (JSONException e) {
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
				}
				//	get position
				float[][] positions = roundOf32Positions[p];
				float lane1X = positions[0][0] * xScale;
				float lane1Y = positions[0][1] * yScale;
				float lane2X = positions[1][0] * xScale;
				float lane2Y = positions[1][1] * yScale;
				//	generate results from raceIdentifier
				TLDTSResults results = _tournament.raceFromIdentifier(raceIdentifier);
				if (results != null) {
					String lane1RacerGUID = results.get_lane1RacerGuid();
					String lane2RacerGUID = results.get_lane2RacerGuid();
					TLDTSRacer lane1Racer = null;
					TLDTSRacer lane2Racer = null;
					// A null or empty GUID leaves the racer null, and the slot then shows the bye
					// label.
					if (lane1RacerGUID != null && !lane1RacerGUID.isEmpty())
						lane1Racer = TLDTSRacer.findRacerWithGuid(lane1RacerGUID);
					if (lane2RacerGUID != null && !lane2RacerGUID.isEmpty())
						lane2Racer = TLDTSRacer.findRacerWithGuid(lane2RacerGUID);
					int winner = results.get_winnerValue();
					//	if there is a lane1 racer
					String lane1DisplayName;
					if (lane1Racer != null) {
						//	get the lane1 racer name
						lane1DisplayName = lane1Racer.get_name();
						if (lane1DisplayName == null)
							lane1DisplayName = StringUtil.loc(R.string.Label_Lane1Racer);
						//	if there is a winner, include results also
						if (winner > 0) {
							float reactionTime = results.get_lane1ReactionTimeValue() - adjustment;
							float elapsedTime = results.get_lane1ElapsedTimeValue();
							float speed = results.get_lane1VehicleSpeedValue();
							// With kilometre display the speed is multiplied by the
							// miles-to-kilometres factor, so 20 becomes 32.187.
							if (_mainViewModel.isLocaleKM)
								speed = speed * 1.60934f;
							String details = String.format(Locale.getDefault(), "(%1.3f)%1.3f-%1.3f", reactionTime, elapsedTime, speed);
							paint.setTextSize(fontSize*0.6f);
							canvas.drawText(details, lane1X - xOffset, lane1Y + fontSize, paint);
							paint.setTextSize(fontSize);
						}
					} else {
						//	use bye text
						lane1DisplayName = StringUtil.loc(R.string.Android_Label_RaceDayBye);
					}
					if (!lane1DisplayName.isEmpty())
						canvas.drawText(lane1DisplayName, lane1X - xOffset, lane1Y, paint);
					//	if they advanced, draw their name in the next round
					if (winner == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal()) {
						int nextRace = (int) Math.floor((float) p / 2.0f);
						float[][] newPositions = roundOf16Positions[nextRace];
						float[] finalPosition;
						if (p % 2 == 0)
							finalPosition = newPositions[0];
						else
							finalPosition = newPositions[1];
						canvas.drawText(lane1DisplayName, finalPosition[0] * xScale - xOffset, finalPosition[1] * yScale, paint);
					}
					//	if there is a lane2 racer
					String lane2DisplayName;
					if (lane2Racer != null) {
						//	get the lane2 racer name
						lane2DisplayName = lane2Racer.get_name();
						if (lane2DisplayName == null)
							lane2DisplayName = StringUtil.loc(R.string.Label_Lane2Racer);
						//	if there is a winner, include results also
						if (winner > 0) {
							float reactionTime = results.get_lane2ReactionTimeValue() - adjustment;
							float elapsedTime = results.get_lane2ElapsedTimeValue();
							float speed = results.get_lane2VehicleSpeedValue();
							if (_mainViewModel.isLocaleKM)
								speed = speed * 1.60934f;
							String details = String.format(Locale.getDefault(), "(%1.3f)%1.3f-%1.3f", reactionTime, elapsedTime, speed);
							paint.setTextSize(fontSize*0.6f);
							canvas.drawText(details, lane2X - xOffset, lane2Y + fontSize, paint);
							paint.setTextSize(fontSize);
						}
					} else {
						//	use bye text
						lane2DisplayName = StringUtil.loc(R.string.Android_Label_RaceDayBye);
					}
					if (!lane2DisplayName.isEmpty())
						canvas.drawText(lane2DisplayName, lane2X - xOffset, lane2Y, paint);
					//	if they advanced, draw their name in the next round
					if (winner == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2.ordinal()) {
						int nextRace = (int) Math.floor((float) p / 2.0f);
						float[][] newPositions = roundOf16Positions[nextRace];
						float[] finalPosition;
						if (p % 2 == 0)
							finalPosition = newPositions[0];
						else
							finalPosition = newPositions[1];
						canvas.drawText(lane2DisplayName, finalPosition[0] * xScale - xOffset, finalPosition[1] * yScale, paint);
					}
				}
			}
		}
		// Round of 16 loop: same drawing as the round of 32, advancing winners into the
		// quarterfinal slots.
		if (count16 > 0) {
			for (int p = 0; p < count16; p++) {
				//	grab race at index
				int raceIdentifier;
				try {
					raceIdentifier = races16.getInt(p);
				} catch (JSONException e) {
					raceIdentifier = 0;
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
				}
				//	get position
				float[][] positions = roundOf16Positions[p];
				float lane1X = positions[0][0] * xScale;
				float lane1Y = positions[0][1] * yScale;
				float lane2X = positions[1][0] * xScale;
				float lane2Y = positions[1][1] * yScale;
				//	generate results from raceIdentifier
				TLDTSResults results = _tournament.raceFromIdentifier(raceIdentifier);
				if (results != null) {
					String lane1RacerGUID = results.get_lane1RacerGuid();
					String lane2RacerGUID = results.get_lane2RacerGuid();
					TLDTSRacer lane1Racer = null;
					TLDTSRacer lane2Racer = null;
					if (lane1RacerGUID != null && !lane1RacerGUID.isEmpty())
						lane1Racer = TLDTSRacer.findRacerWithGuid(lane1RacerGUID);
					if (lane2RacerGUID != null && !lane2RacerGUID.isEmpty())
						lane2Racer = TLDTSRacer.findRacerWithGuid(lane2RacerGUID);
					int winner = results.get_winnerValue();
					//	if there is a lane1 racer
					String lane1DisplayName;
					if (lane1Racer != null) {
						//	get the lane1 racer name
						lane1DisplayName = lane1Racer.get_name();
						if (lane1DisplayName == null)
							lane1DisplayName = StringUtil.loc(R.string.Label_Lane1Racer);
						//	if there is a winner, include results also
						if (winner > 0) {
							float reactionTime = results.get_lane1ReactionTimeValue() - adjustment;
							float elapsedTime = results.get_lane1ElapsedTimeValue();
							float speed = results.get_lane1VehicleSpeedValue();
							if (_mainViewModel.isLocaleKM)
								speed = speed * 1.60934f;
							String details = String.format(Locale.getDefault(), "(%1.3f)%1.3f-%1.3f", reactionTime, elapsedTime, speed);
							paint.setTextSize(fontSize*0.6f);
							canvas.drawText(details, lane1X - xOffset, lane1Y + fontSize, paint);
							paint.setTextSize(fontSize);
						}
					} else {
						//	use bye text
						lane1DisplayName = StringUtil.loc(R.string.Android_Label_RaceDayBye);
					}
					if (!lane1DisplayName.isEmpty()) {
						// Names are drawn at their own slots only when there was no round of 32,
						// because that round's winners were already written into these slots.
						if (count32 == 0)
							canvas.drawText(lane1DisplayName, lane1X - xOffset, lane1Y, paint);
					}
					//	if they advanced, draw their name in the next round
					if (winner == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal()) {
						int nextRace = (int) Math.floor((float) p / 2.0f);
						float[][] newPositions = roundOf8Positions[nextRace].clone();
						float[] finalPosition;
						if (p % 2 == 0)
							finalPosition = newPositions[0];
						else
							finalPosition = newPositions[1];
						canvas.drawText(lane1DisplayName, finalPosition[0] * xScale - xOffset, finalPosition[1] * yScale, paint);
					}
					//	if there is a lane2 racer
					String lane2DisplayName;
					if (lane2Racer != null) {
						//	get the lane2 racer name
						lane2DisplayName = lane2Racer.get_name();
						if (lane2DisplayName == null)
							lane2DisplayName = StringUtil.loc(R.string.Label_Lane2Racer);
						//	if there is a winner, include results also
						if (winner > 0) {
							float reactionTime = results.get_lane2ReactionTimeValue() - adjustment;
							float elapsedTime = results.get_lane2ElapsedTimeValue();
							float speed = results.get_lane2VehicleSpeedValue();
							if (_mainViewModel.isLocaleKM)
								speed = speed * 1.60934f;
							String details = String.format(Locale.getDefault(), "(%1.3f)%1.3f-%1.3f", reactionTime, elapsedTime, speed);
							paint.setTextSize(fontSize*0.6f);
							canvas.drawText(details, lane2X - xOffset, lane2Y + fontSize, paint);
							paint.setTextSize(fontSize);
						}
					} else {
						//	use bye text
						lane2DisplayName = StringUtil.loc(R.string.Android_Label_RaceDayBye);
					}
					if (!lane2DisplayName.isEmpty()) {
						if (count32 == 0)
							canvas.drawText(lane2DisplayName, lane2X - xOffset, lane2Y, paint);
					}
					//	if they advanced, draw their name in the next round
					if (winner == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2.ordinal()) {
						int nextRace = (int) Math.floor((float) p / 2.0f);
						float[][] newPositions = roundOf8Positions[nextRace];
						float[] finalPosition;
						if (p % 2 == 0)
							finalPosition = newPositions[0];
						else
							finalPosition = newPositions[1];
						canvas.drawText(lane2DisplayName, finalPosition[0] * xScale - xOffset, finalPosition[1] * yScale, paint);
					}
				}
			}
		}
		// Quarterfinal loop: names are drawn at their slots only without a round of 16, and
		// winners go into the semifinal slots.
		if (count8 > 0) {
			for (int p = 0; p < count8; p++) {
				//	grab race at index
				int raceIdentifier;
				try {
					raceIdentifier = races8.getInt(p);
				} catch (JSONException e) {
					raceIdentifier = 0;
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
				}
				//	get position
				float[][] positions = roundOf8Positions[p];
				float lane1X = positions[0][0] * xScale;
				float lane1Y = positions[0][1] * yScale;
				float lane2X = positions[1][0] * xScale;
				float lane2Y = positions[1][1] * yScale;
				//	generate results from raceIdentifier
				TLDTSResults results = _tournament.raceFromIdentifier(raceIdentifier);
				if (results != null) {
					String lane1RacerGUID = results.get_lane1RacerGuid();
					String lane2RacerGUID = results.get_lane2RacerGuid();
					TLDTSRacer lane1Racer = null;
					TLDTSRacer lane2Racer = null;
					if (lane1RacerGUID != null && !lane1RacerGUID.isEmpty())
						lane1Racer = TLDTSRacer.findRacerWithGuid(lane1RacerGUID);
					if (lane2RacerGUID != null && !lane2RacerGUID.isEmpty())
						lane2Racer = TLDTSRacer.findRacerWithGuid(lane2RacerGUID);
					int winner = results.get_winnerValue();
					//	if there is a lane1 racer
					String lane1DisplayName;
					if (lane1Racer != null) {
						//	get the lane1 racer name
						lane1DisplayName = lane1Racer.get_name();
						if (lane1DisplayName == null)
							lane1DisplayName = StringUtil.loc(R.string.Label_Lane1Racer);
						//	if there is a winner, include results also
						if (winner > 0) {
							float reactionTime = results.get_lane1ReactionTimeValue() - adjustment;
							float elapsedTime = results.get_lane1ElapsedTimeValue();
							float speed = results.get_lane1VehicleSpeedValue();
							if (_mainViewModel.isLocaleKM)
								speed = speed * 1.60934f;
							String details = String.format(Locale.getDefault(), "(%1.3f)%1.3f-%1.3f", reactionTime, elapsedTime, speed);
							paint.setTextSize(fontSize*0.6f);
							canvas.drawText(details, lane1X - xOffset, lane1Y + fontSize, paint);
							paint.setTextSize(fontSize);
						}
					} else {
						//	use bye text
						lane1DisplayName = StringUtil.loc(R.string.Android_Label_RaceDayBye);
					}
					if (!lane1DisplayName.isEmpty()) {
						if (count16 == 0)
							canvas.drawText(lane1DisplayName, lane1X - xOffset, lane1Y, paint);
					}
					//	if they advanced, draw their name in the next round
					if (winner == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal()) {
						int nextRace = (int) Math.floor((float) p / 2.0f);
						float[][] newPositions = roundOf4Positions[nextRace];
						float[] finalPosition;
						if (p % 2 == 0)
							finalPosition = newPositions[0];
						else
							finalPosition = newPositions[1];
						canvas.drawText(lane1DisplayName, finalPosition[0] * xScale - xOffset, finalPosition[1] * yScale, paint);
					}
					//	if there is a lane2 racer
					String lane2DisplayName;
					if (lane2Racer != null) {
						//	get the lane2 racer name
						lane2DisplayName = lane2Racer.get_name();
						if (lane2DisplayName == null)
							lane2DisplayName = StringUtil.loc(R.string.Label_Lane2Racer);
						//	if there is a winner, include results also
						if (winner > 0) {
							float reactionTime = results.get_lane2ReactionTimeValue() - adjustment;
							float elapsedTime = results.get_lane2ElapsedTimeValue();
							float speed = results.get_lane2VehicleSpeedValue();
							if (_mainViewModel.isLocaleKM)
								speed = speed * 1.60934f;
							String details = String.format(Locale.getDefault(), "(%1.3f)%1.3f-%1.3f", reactionTime, elapsedTime, speed);
							paint.setTextSize(fontSize*0.6f);
							canvas.drawText(details, lane2X - xOffset, lane2Y + fontSize, paint);
							paint.setTextSize(fontSize);
						}
					} else {
						//	use bye text
						lane2DisplayName = StringUtil.loc(R.string.Android_Label_RaceDayBye);
					}
					if (!lane2DisplayName.isEmpty()) {
						if (count16 == 0)
							canvas.drawText(lane2DisplayName, lane2X - xOffset, lane2Y, paint);
					}
					//	if they advanced, draw their name in the next round
					if (winner == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2.ordinal()) {
						int nextRace = (int) Math.floor((float) p / 2.0f);
						float[][] newPositions = roundOf4Positions[nextRace];
						float[] finalPosition;
						if (p % 2 == 0)
							finalPosition = newPositions[0];
						else
							finalPosition = newPositions[1];
						canvas.drawText(lane2DisplayName, finalPosition[0] * xScale - xOffset, finalPosition[1] * yScale, paint);
					}
				}
			}
		}
		// Semifinal loop: winners of an even-index race go to the lane 1 final slot and winners of
		// an odd-index race to the lane 2 final slot.
		if (count4 > 0) {
			for (int p = 0; p < count4; p++) {
				//	grab race at index
				int raceIdentifier;
				try {
					raceIdentifier = races4.getInt(p);
				} catch (JSONException e) {
					raceIdentifier = 0;
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
				}
				//	get position
				float[][] positions = roundOf4Positions[p];
				float lane1X = positions[0][0] * xScale;
				float lane1Y = positions[0][1] * yScale;
				float lane2X = positions[1][0] * xScale;
				float lane2Y = positions[1][1] * yScale;
				//	generate results from raceIdentifier
				TLDTSResults results = _tournament.raceFromIdentifier(raceIdentifier);
				if (results != null) {
					String lane1RacerGUID = results.get_lane1RacerGuid();
					String lane2RacerGUID = results.get_lane2RacerGuid();
					TLDTSRacer lane1Racer = null;
					TLDTSRacer lane2Racer = null;
					if (lane1RacerGUID != null && !lane1RacerGUID.isEmpty())
						lane1Racer = TLDTSRacer.findRacerWithGuid(lane1RacerGUID);
					if (lane2RacerGUID != null && !lane2RacerGUID.isEmpty())
						lane2Racer = TLDTSRacer.findRacerWithGuid(lane2RacerGUID);
					int winner = results.get_winnerValue();
					//	if there is a lane1 racer
					String lane1DisplayName;
					if (lane1Racer != null) {
						//	get the lane1 racer name
						lane1DisplayName = lane1Racer.get_name();
						if (lane1DisplayName == null)
							lane1DisplayName = StringUtil.loc(R.string.Label_Lane1Racer);
						//	if there is a winner, include results also
						if (winner > 0) {
							float reactionTime = results.get_lane1ReactionTimeValue() - adjustment;
							float elapsedTime = results.get_lane1ElapsedTimeValue();
							float speed = results.get_lane1VehicleSpeedValue();
							if (_mainViewModel.isLocaleKM)
								speed = speed * 1.60934f;
							String details = String.format(Locale.getDefault(), "(%1.3f)%1.3f-%1.3f", reactionTime, elapsedTime, speed);
							paint.setTextSize(fontSize*0.6f);
							canvas.drawText(details, lane1X - xOffset, lane1Y + fontSize, paint);
							paint.setTextSize(fontSize);
						}
					} else {
						//	use bye text
						lane1DisplayName = StringUtil.loc(R.string.Android_Label_RaceDayBye);
					}
					if (!lane1DisplayName.isEmpty()) {
						if (count8 == 0)
							canvas.drawText(lane1DisplayName, lane1X - xOffset, lane1Y, paint);
					}
					//	if they advanced, draw their name in the final
					if (winner == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal()) {
						float[] finalPosition;
						if (p % 2 == 0)
							finalPosition = roundOf2Positions[0];
						else
							finalPosition = roundOf2Positions[1];
						canvas.drawText(lane1DisplayName, finalPosition[0] * xScale - xOffset, finalPosition[1] * yScale, paint);
					}
					//	if there is a lane2 racer
					String lane2DisplayName;
					if (lane2Racer != null) {
						//	get the lane2 racer name
						lane2DisplayName = lane2Racer.get_name();
						if (lane2DisplayName == null)
							lane2DisplayName = StringUtil.loc(R.string.Label_Lane2Racer);
						//	if there is a winner, include results also
						if (winner > 0) {
							float reactionTime = results.get_lane2ReactionTimeValue() - adjustment;
							float elapsedTime = results.get_lane2ElapsedTimeValue();
							float speed = results.get_lane2VehicleSpeedValue();
							if (_mainViewModel.isLocaleKM)
								speed = speed * 1.60934f;
							String details = String.format(Locale.getDefault(), "(%1.3f)%1.3f-%1.3f", reactionTime, elapsedTime, speed);
							paint.setTextSize(fontSize*0.6f);
							canvas.drawText(details, lane2X - xOffset, lane2Y + fontSize, paint);
							paint.setTextSize(fontSize);
						}
					} else {
						//	use bye text
						lane2DisplayName = StringUtil.loc(R.string.Android_Label_RaceDayBye);
					}
					if (!lane2DisplayName.isEmpty()) {
						if (count8 == 0)
							canvas.drawText(lane2DisplayName, lane2X - xOffset, lane2Y, paint);
					}
					//	if they advanced, draw their name in the final
					if (winner == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2.ordinal()) {
						float[] finalPosition;
						if (p % 2 == 0)
							finalPosition = roundOf2Positions[0];
						else
							finalPosition = roundOf2Positions[1];
						canvas.drawText(lane2DisplayName, finalPosition[0] * xScale - xOffset, finalPosition[1] * yScale, paint);
					}
				}
			}
		}
		// Final loop: the two finalists use the fixed final slots, and the winner's name is also
		// written at the winner position.
		if (count2 > 0) {
			for (int p = 0; p < count2; p++) {
				//	grab race at index
				int raceIdentifier;
				try {
					raceIdentifier = races2.getInt(p);
				} catch (JSONException e) {
					raceIdentifier = 0;
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
				}
				//	get position
				float[][] positions = roundOf2Positions;
				float lane1X = positions[0][0] * xScale;
				float lane1Y = positions[0][1] * yScale;
				float lane2X = positions[1][0] * xScale;
				float lane2Y = positions[1][1] * yScale;
				// The winner position is scaled like the other slots, and the X offset is
				// subtracted when it is drawn.
				float winnerX = winnerPosition[0] * xScale;
				float winnerY = winnerPosition[1] * yScale;
				//	generate results from raceIdentifier
				TLDTSResults results = _tournament.raceFromIdentifier(raceIdentifier);
				if (results != null) {
					String lane1RacerGUID = results.get_lane1RacerGuid();
					String lane2RacerGUID = results.get_lane2RacerGuid();
					TLDTSRacer lane1Racer = null;
					TLDTSRacer lane2Racer = null;
					if (lane1RacerGUID != null && !lane1RacerGUID.isEmpty())
						lane1Racer = TLDTSRacer.findRacerWithGuid(lane1RacerGUID);
					if (lane2RacerGUID != null && !lane2RacerGUID.isEmpty())
						lane2Racer = TLDTSRacer.findRacerWithGuid(lane2RacerGUID);
					int winner = results.get_winnerValue();
					//	if there is a lane1 racer
					String lane1DisplayName;
					if (lane1Racer != null) {
						//	get the lane1 racer name
						lane1DisplayName = lane1Racer.get_name();
						if (lane1DisplayName == null)
							lane1DisplayName = StringUtil.loc(R.string.Label_Lane1Racer);
						//	if there is a winner, include results also
						if (winner > 0) {
							float reactionTime = results.get_lane1ReactionTimeValue() - adjustment;
							float elapsedTime = results.get_lane1ElapsedTimeValue();
							float speed = results.get_lane1VehicleSpeedValue();
							if (_mainViewModel.isLocaleKM)
								speed = speed * 1.60934f;
							String details = String.format(Locale.getDefault(), "(%1.3f)%1.3f-%1.3f", reactionTime, elapsedTime, speed);
							paint.setTextSize(fontSize*0.6f);
							canvas.drawText(details, lane1X - xOffset, lane1Y + fontSize, paint);
							paint.setTextSize(fontSize);
						}
					} else {
						//	use bye text
						lane1DisplayName = StringUtil.loc(R.string.Android_Label_RaceDayBye);
					}
					if (!lane1DisplayName.isEmpty()) {
						// The finalists' names are drawn here only without semifinals, since
						// semifinal winners were already written to these slots.
						if (count4 == 0)
							canvas.drawText(lane1DisplayName, lane1X - xOffset, lane1Y, paint);
					}
					//	if they won, draw their name at the winner position
					if (winner == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1.ordinal()) {
						canvas.drawText(lane1DisplayName, winnerX - xOffset, winnerY, paint);
					}
					//	if there is a lane2 racer
					String lane2DisplayName;
					if (lane2Racer != null) {
						//	get the lane2 racer name
						lane2DisplayName = lane2Racer.get_name();
						if (lane2DisplayName == null)
							lane2DisplayName = StringUtil.loc(R.string.Label_Lane2Racer);
						//	if there is a winner, include results also
						if (winner > 0) {
							float reactionTime = results.get_lane2ReactionTimeValue() - adjustment;
							float elapsedTime = results.get_lane2ElapsedTimeValue();
							float speed = results.get_lane2VehicleSpeedValue();
							if (_mainViewModel.isLocaleKM)
								speed = speed * 1.60934f;
							String details = String.format(Locale.getDefault(), "(%1.3f)%1.3f-%1.3f", reactionTime, elapsedTime, speed);
							paint.setTextSize(fontSize*0.6f);
							canvas.drawText(details, lane2X - xOffset, lane2Y + fontSize, paint);
							paint.setTextSize(fontSize);
						}
					} else {
						//	use bye text
						lane2DisplayName = StringUtil.loc(R.string.Android_Label_RaceDayBye);
					}
					if (!lane2DisplayName.isEmpty()) {
						if (count4 == 0)
							canvas.drawText(lane2DisplayName, lane2X - xOffset, lane2Y, paint);
					}
					//	if they won, draw their name at the winner position
					if (winner == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2.ordinal()) {
						canvas.drawText(lane2DisplayName, winnerX - xOffset, winnerY, paint);
					}
				}
			}
		}

		//	set the image
		if (_detailsImageView != null)
			_detailsImageView.setImageBitmap(mutableBitmap);
	}

	/*	Handle message from base class.	*/
	@Override
	public void handleMessage(GarmevelMessage message)
		{
		if (message instanceof MessageDTSStartRaceResponse)
			{
			MessageDTSStartRaceResponse startRaceResponse = (MessageDTSStartRaceResponse)message;

			// A non-negative status means the device accepted the start; status bar polling stops
			// until the completion message restarts it.
			if (startRaceResponse.status >= 0)
				{
				//	just do normal processing
				MainViewModel.i.log(Log.INFO, TAG,"Received a start race pending response message");

				//	put the status bar into "waiting" mode
				_activity.statusBar.stopPolling();
				}
			else
				{
				MainViewModel.i.log(Log.WARN, TAG,"Received a failed start race pending response message");
				}
			}
		else if (message instanceof MessageDTSStartRaceCompletion)
			{
			// Final answer to a start request: polling resumes, the timeout is cancelled, and the
			// beam states or the error code choose the next screen.
			MessageDTSStartRaceCompletion completion = (MessageDTSStartRaceCompletion) message;
			MainViewModel.i.log(Log.INFO, TAG,"Received a start race completion message");

			//	put status bar back into polling mode
			_activity.statusBar.startPolling();

			//	cancel launch timer
			if (_startRaceTimer != null)
				{
				//	cancel the timer
				_startRaceTimer.cancel();
				_startRaceTimerTask.cancel();
				_startRaceTimer = null;
				_startRaceTimerTask = null;
				}

			if (completion.status >= 0)
				{
				boolean lane1StageBeamOK, lane2StageBeamOK, lane1PreStageBeamOK, lane2PreStageBeamOK;
				boolean lane1SpeedTrapBeamOK, lane2SpeedTrapBeamOK, lane1FinishBeamOK, lane2FinishBeamOK;
				boolean lane1Ready, lane2Ready, lane1Run, lane2Run;

				//	test DTS for correctness. (stage bulbs and beams.)
				lane1StageBeamOK = (completion.handler.lane1StageBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK);
				lane2StageBeamOK = (completion.handler.lane2StageBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK);
				lane1PreStageBeamOK = (completion.handler.lane1PreStageBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK);
				lane2PreStageBeamOK = (completion.handler.lane2PreStageBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK);
				lane1SpeedTrapBeamOK = (completion.handler.lane1SpeedTrapBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK);
				lane2SpeedTrapBeamOK = (completion.handler.lane2SpeedTrapBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK);
				lane1FinishBeamOK = (completion.handler.lane1FinishBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK);
				lane2FinishBeamOK = (completion.handler.lane2FinishBeam == GarmevelMessage.BEAM_STATUS.BEAM_OK);
				// A lane is ready when its stage and pre-stage beams are OK and can run when its
				// speed trap and finish beams are OK.
				lane1Ready = lane1StageBeamOK && lane1PreStageBeamOK;
				lane2Ready = lane2StageBeamOK && lane2PreStageBeamOK;
				lane1Run = lane1SpeedTrapBeamOK && lane1FinishBeamOK;
				lane2Run = lane2SpeedTrapBeamOK && lane2FinishBeamOK;

				//	goto DTS waiting view controller if ready
				if ((_link.activeDTSSettings.get_practiceValue() && !(lane1Ready && lane2Ready)) || (!_link.activeDTSSettings.get_practiceValue() && !(lane1Ready && lane1Run && lane2Ready && lane2Run)))
					{
					//	launch fail, present diagnostics
					_activity.runOnUiThread(() ->
						{
						//	push to the diagnostics control
						_activity.passOffDTSDiagnosticHandler = completion.handler;
						_activity.pushFragment(R.layout.fragment_dts_diagnostics);
						});
					}
				else
					{
					_mainViewModel.sendEventWithCategory("dts","race started","tournament race",null);
					//	push to the waiting controller
					_activity.runOnUiThread(() ->
						{
						_activity.pushFragment(R.layout.fragment_dts_waiting);
						});
					}
				}
			else
				{
				MainViewModel.i.log(Log.ERROR, TAG,String.format(Locale.US, "An error occurred while attempting to launch the race. Error code: %d", completion.status));
				// -3 and -9 have their own messages; any other negative code is put into a generic
				// error message.
				switch (completion.status)
					{
					case -3:		//	no response
						//	show alert
						_activity.runOnUiThread(() -> Toast.makeText(_activity, StringUtil.loc(R.string.Alert_NoResponseFromDTS_Message), Toast.LENGTH_LONG).show());
						break;

					case -9:		//	not linked
						//	show alert
						_activity.runOnUiThread(() -> Toast.makeText(_activity, StringUtil.loc(R.string.Alert_DTSNotLinked_Message), Toast.LENGTH_LONG).show());
						break;

					default:
						_activity.runOnUiThread(() -> Toast.makeText(_activity, String.format(StringUtil.loc(R.string.RaceDayRacing_Alert_ErrorResulted_Message), completion.status), Toast.LENGTH_LONG).show());
						break;
					}
				// Even after an error the waiting screen is pushed while the stage board is still
				// the auxiliary board.
				if (_link.auxBoardType == GarmevelMessage.BoardType.BRD_STAGE)
					_activity.runOnUiThread(() -> _activity.pushFragment(R.layout.fragment_dts_waiting));
				}

			//	done launching now
			_startingRace = false;
			}
		else if (message instanceof MessageDTSProvisionResponse)
			{
			MessageDTSProvisionResponse provisionResponse = (MessageDTSProvisionResponse)message;
			// A successful provision goes straight on to startRace, which sends the start request
			// and restarts the timeout.
			if (provisionResponse.status >= 0)
				startRace();
			else
				{
				// On failure the code is sent as an analytics event and the timeout is cancelled
				// before the failure toast.
				_mainViewModel.sendEventWithCategory("dts","provision failed", String.format(Locale.US, "%d", provisionResponse.status), null);
				if (_startRaceTimer != null)
					{
					//	cancel the timer
					_startRaceTimer.cancel();
					_startRaceTimerTask.cancel();
					_startRaceTimer = null;
					_startRaceTimerTask = null;
					}
				_activity.runOnUiThread(() -> Toast.makeText(_activity, StringUtil.loc(R.string.RaceDayRacing_Alert_RaceLaunchFailed_Message), Toast.LENGTH_LONG).show());
				}

			//	done provisioning now
			_provisioningRace = false;
			}
		else if (message instanceof MessageDTSGetRaceResultsResponse)
			{
			MessageDTSGetRaceResultsResponse getRaceResultsResponse = (MessageDTSGetRaceResultsResponse)message;
			if (getRaceResultsResponse.status >= 0)
				{
				TLDTSResults results;

				//	find race with this race ID, if that's a failure, create one
				results = TLDTSResults.findResultsWithIdentifier(getRaceResultsResponse.raceIdentifier);
				if (results == null)
					results = TLDTSResults.createResultsWithIdentifier(getRaceResultsResponse.raceIdentifier);
				if (results != null)
					{
					//	update race with response values
					results.set_lane1ElapsedTime((float)getRaceResultsResponse.lane1ElapsedTime);
					results.set_lane2ElapsedTime((float)getRaceResultsResponse.lane2ElapsedTime);
					results.set_lane1VehicleSpeed((float)getRaceResultsResponse.lane1VehicleSpeed);
					results.set_lane2VehicleSpeed((float)getRaceResultsResponse.lane2VehicleSpeed);
					results.set_lane1Disqualified(getRaceResultsResponse.lane1Disqualified);
					results.set_lane2Disqualified(getRaceResultsResponse.lane2Disqualified);
					results.set_lane1ReactionTime((float)getRaceResultsResponse.lane1ReactionTime);
					results.set_lane2ReactionTime((float)getRaceResultsResponse.lane2ReactionTime);
					results.set_lane1DialInTime((float)getRaceResultsResponse.lane1DialInTime);
					results.set_lane2DialInTime((float)getRaceResultsResponse.lane2DialInTime);

					//	update the lane selection and winner
					results.set_laneSelection(getRaceResultsResponse.laneSelection.ordinal());
					results.set_winner(getRaceResultsResponse.winner.ordinal());

					//	if results has a tournament, advance tournament
					if (results.get_isTournamentRaceValue())
						{
						TLDTSTournament tournament;

						//	grab tournament from results
						tournament = results.get_tournament();

						//	if tournament is not nil
						if (tournament != null)
							{
							//	advance the tournament
							tournament.advanceTournament();
							//	commit the changes to the database
							ManagedObjectContext.sharedContext.commitChanges();
							}
						}

					// The image is marked out of date so the next show details includes the new
					// result.
					_detailImageNeedsUpdate = true;

					//	show results view controller
					_activity.runOnUiThread(() ->
						{
						Bundle bundle = new Bundle();

						//	construct the extras for the fragment
						bundle.putInt("identifier", getRaceResultsResponse.raceIdentifier);

						_activity.pushFragment(R.layout.fragment_dts_results, bundle);
						});
					}
				}
			else
				{
				// Status -6 gets the results not available message; every other negative status
				// gets the generic failure message.
				if (getRaceResultsResponse.status == -6)
					//	results not available
					_activity.runOnUiThread(() -> Toast.makeText(_activity, StringUtil.loc(R.string.Alert_ResultsNotAvailable_Message), Toast.LENGTH_LONG).show());
				else
					//	unable to get results
					_activity.runOnUiThread(() -> Toast.makeText(_activity, StringUtil.loc(R.string.Alert_UnableToGetResults_Message), Toast.LENGTH_LONG).show());
				}
			}
		}

	/*	Handle messages sent out by notification center.	*/
	@Override
	public void handleNotification(String name, HashMap<String, Object> userInfo)
		{
		//	nothing to do for TLDTSStatusChangedNotification
		}

	/*	Implement DTSListRaceViewDelegate interface methods.	*/
	@Override	public void laneChanged() { generateDetails(); }

	//	handle action (delegate from nav bar)
	@Override
	public void handleAction()
		{
		//	make sure we can send a request
		if (_activity != null && _link != null)
			{
			// Needs the link and the stage board, as provisioning does; otherwise a link-required
			// toast is shown.
			if (_link.isLinkAvailable() && _link.auxBoardType == GarmevelMessage.BoardType.BRD_STAGE)
				{
				MessageDTSGetRaceResultsRequest message;

				message = new MessageDTSGetRaceResultsRequest();
				if (!_link.sendMessage(message))
					_activity.runOnUiThread(() -> Toast.makeText(_activity, StringUtil.loc(R.string.Alert_DTSRequestFailed_Message), Toast.LENGTH_LONG).show());
				}
			else
				_activity.runOnUiThread(() -> Toast.makeText(_activity, StringUtil.loc(R.string.Alert_DTSStartLinkRequired_Message), Toast.LENGTH_LONG).show());
			}
		}

	//	handle back (delegate from nav bar)
	@Override
	public void handleBack()
		{
		}

	/*	Timer task handling a start race or provisioning timeout.	*/
	class startRaceTimerTask extends TimerTask
		{
		/**
		 * The timeout work, built once per task in the instance initializer.
		 */
		private final Runnable runnable;

		{
		// Posts to the handler again, logs under the fragment's lock, then clears the flags and
		// shows the toast on the UI thread, where the other handlers change them.
		runnable = () -> _startRaceTimerHandler.post(() ->
			{
			synchronized (DTSRaceDayRacingFragment.this)
				{
				MainViewModel.i.log(Log.WARN, TAG,"Start Race Timed Out");

				_activity.runOnUiThread(() ->
					{
					Toast.makeText(_activity, StringUtil.loc(R.string.Toast_DTS_NoResponseFromDTSStart), Toast.LENGTH_LONG).show();

					//	not provisioning, or starting, anymore
					_provisioningRace = false;
					_startingRace = false;
					});
				}
			});
		}

		/**
		 * Runs on the Timer thread, so it only posts the runnable to the handler and does no work
		 * itself.
		 */
		@Override
		public void run()
			{
			_startRaceTimerHandler.post(runnable);
			}
		}
	}
