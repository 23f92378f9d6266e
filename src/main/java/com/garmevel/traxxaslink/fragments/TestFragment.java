/*
 * Builds a developer testing screen whose controls read and write testing flags in the view
 * model's shared settings, open test sub-screens and trigger actions on the link. onViewCreated
 * wires up the widgets. onStart registers for network messages and two notifications and fills in
 * the unique ids. onResume rebuilds the telemetry file list and calls updateUI, which refreshes
 * the display from settings, the racer table, the comms and XML folders and the ESC connection
 * state. ESC data-store slots 0 to 7 are read and written through request messages, and the
 * replies reach handleMessage, which updates each slot's button and progress bar on the UI thread.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.firmware.FirmwareVersionMonster;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings;
import com.garmevel.traxxaslink.traxxasdb.TLDTSRacer;
import com.garmevel.traxxaslink.traxxasdb.TLDTSResults;
import com.garmevel.traxxaslink.util.FileWebServer;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Receives MessageNetwork traffic and notifications only between onStart and onStop, because that
 * is where the handler and observer are added and removed.
 */
public class TestFragment extends GarmevelFragment implements GarmevelMessage.GarmevelMessageHandler, NotificationObserver
{
	private TextView _uniqueLongNameTextView;
	private TextView _uniqueShortNameTextView;
	private TextView _escFaultCountTextView;
	private CheckBox _skipESCVideoCheckBox;
	private CheckBox _telemetryCaptureCheckbox;
	private CheckBox _telemetryPlaybackCheckbox;
	/**
	 * Set by the capture checkbox, by the playback checkbox when it turns on, and by picking a
	 * file in the list; onStop reads it to decide whether to post
	 * TLTelemetrySettingsChangedNotification.
	 */
	private boolean _telemetrySelectionChanged = false;
	private RadioGroup _languageRadioGroup;
	/**
	 * Kept in a field so updateUI can detach it while it checks a button from code and then
	 * reattach it. Each radio id maps to a two-letter code, and the system button passes null so
	 * the OS locale is used. An id that matches none of the seven buttons changes nothing, but the
	 * toast and updateUI still run.
	 */
	private final RadioGroup.OnCheckedChangeListener languageCheckListener = (radioGroup, checkedId) -> {
		final boolean systemLanguage = (checkedId == R.id.fragment_tester_language_system_radiobutton);
		final boolean englishLanguage = (checkedId == R.id.fragment_tester_language_en_radiobutton);
		final boolean frenchLanguage = (checkedId == R.id.fragment_tester_language_fr_radiobutton);
		final boolean germanLanguage = (checkedId == R.id.fragment_tester_language_de_radiobutton);
		final boolean spanishLanguage = (checkedId == R.id.fragment_tester_language_es_radiobutton);
		final boolean koreanLanguage = (checkedId == R.id.fragment_tester_language_ko_radiobutton);
		final boolean chineseLanguage = (checkedId == R.id.fragment_tester_language_zh_radiobutton);
		if (systemLanguage)
		{
			// Use the locale reported by the OS
			_mainViewModel.setLanguageForApp(null);
		}
		else if (englishLanguage)
		{
			_mainViewModel.setLanguageForApp("en");
		}
		else if (frenchLanguage)
		{
			_mainViewModel.setLanguageForApp("fr");
		}
		else if (germanLanguage)
		{
			_mainViewModel.setLanguageForApp("de");
		}
		else if (spanishLanguage)
		{
			_mainViewModel.setLanguageForApp("es");
		}
		else if (koreanLanguage)
		{
			_mainViewModel.setLanguageForApp("ko");
		}
		else if (chineseLanguage)
		{
			_mainViewModel.setLanguageForApp("zh");
		}
		Toast.makeText(_activity, "Restart app for complete language switchover", Toast.LENGTH_LONG).show();
		// updateUI re-reads the stored locale and re-checks the matching button with this listener
		// detached, so the call does not loop back into this listener.
		updateUI();
	};
	private TextView _telemetrySelectFileTextView;
	/**
	 * Backing list for _listItemAdapter; reloadData clears it and refills it from _telemetryFiles.
	 */
	private final ArrayList<Item> _listItems = new ArrayList<>();
	private ItemAdapter _listItemAdapter = null;
	private LinearLayout _telemetryFilesContainer;
	private Button _xmlEmailFilesButton;
	private Button _xmlSaveFilesButton;
	private Button _createRacersButton;
	private FileWebServer _fileWebServer;
	private Button _fileWebServerButton;
	private TextView _fileWebServerTextView;
	private TextView _logTagTextView;
	private Button _showTextLogButton;
	private LinearLayout _textLogView;
	private TextView _textLogTextView;

	/**
	 * Stays null until loadTelemetryFileList scans a comms folder that exists; after that it keeps
	 * the last scan result.
	 */
	private File _telemetryFiles[] = null;
	private LinearLayout _escDataStoreContainer;
	/**
	 * Both arrays hold eight entries indexed by data-store slot 0 to 7, the same index that is
	 * sent in requests and returned as tagId in responses.
	 */
	private Button _escDataStoreButtons[];
	private ProgressBar _escDataStoreProgressBars[];
	/**
	 * Text of the most recent write request that sent successfully; every write response shows
	 * this text, not data taken from the response.
	 */
	private String _escDataStoreString;
	private Button _analyticsTestButton;
	/**
	 * Six-digit code picked once per fragment instance and shown on the analytics test button.
	 */
	private long _testAnalyticsValue;

	/**
	 * The do/while draws random values until one falls in the six-digit range.
	 */
	public TestFragment()
	{
		_trackingTitle = "tester";
		final Random random = new Random(System.currentTimeMillis());
		do
		{
			// random.nextLong() % 1000000 lies between -999999 and 999999, because the remainder
			// keeps the sign of the dividend. The loop repeats until the value is between 100000
			// and 999999, so "%06d" always prints exactly six digits without a sign.
			_testAnalyticsValue = random.nextLong() % 1000000;
		} while (_testAnalyticsValue < 100000);
	}

	/**
	 * Inflates fragment_test without attaching it; the widgets are wired up later in
	 * onViewCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_test, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		_uniqueShortNameTextView = view.findViewById(R.id.test_unique_short_name_textview);
		if (_uniqueShortNameTextView != null)
		{
			_uniqueShortNameTextView.setOnClickListener(v -> {
				// The current id is only tested for null here; the hint is taken from the text
				// view, which onStart filled in.
				String unshn = _mainViewModel.uniqueShortId();
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

				final EditText input = new EditText(_activity);
				if (unshn != null)
				{
					input.setHint(_uniqueShortNameTextView.getText());
				}
				builder.setTitle("Enter Short Unique Name");
				// Capital letters with no suggestions; the visible-password variation keeps the
				// keyboard from offering autocorrect text.
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				// Filters run in array order, so the 16-character limit applies first and the
				// custom filter then rewrites each insertion.
				input.setFilters(
					new InputFilter[]{
						new InputFilter.LengthFilter(16),
						new InputFilter()
						{
							// Last character of the field as it was before the most recent
							// insertion at its end; used to replace an inserted ". ".
							private char prevLastChar;

							@Override
							public CharSequence filter(
								CharSequence source, int start, int end, Spanned dest, int dstart, int dend
							)
							{
								final boolean isDotSpace = source.toString().equalsIgnoreCase(". ");
								// Records the character only for a non-". " insertion (dstart ==
								// dend) at the very end of a non-empty field. For example, typing
								// "B" after "A" stores 'A'.
								if (!isDotSpace && dstart == dend && dend == dest.length() && dest.length() > 0)
								{
									prevLastChar = dest.charAt(dest.length() - 1);
								}
								// An insertion of exactly ". " at the end is replaced by the
								// remembered character, keeping the same CharSequence kind as the
								// source.
								if (isDotSpace && dstart == dend && dend == dest.length())
								{
									if (source instanceof SpannableStringBuilder)
									{
										return SpannableStringBuilder.valueOf(Character.toString(prevLastChar));
									}
									else
									{
										return Character.toString(prevLastChar);
									}
								}
								// A lone space becomes "_".
								if (source.toString().equalsIgnoreCase(" "))
								{
									return "_";
								}
								final String str = source.toString();
								// Only the last character of a non-empty source is kept. It is
								// uppercased, and anything other than A–Z or 0–9 becomes "_", so
								// pasting "ab-" inserts just "_".
								if (end - start > 0 && !(str.isEmpty()))
								{
									return str.substring(str.length() - 1).toUpperCase().replaceAll("[^A-Za-z0-9]", "_");
								}
								// Returning null accepts the source unchanged, which covers
								// deletions where the source is empty.
								return null;
							}
						}
					}
				);
				input.setAllCaps(true);
				builder.setView(input);
				// An empty entry is ignored and the stored short id is kept; otherwise the new id
				// is stored and the text turns black.
				builder.setPositiveButton("Save", (dialog, which) -> {
					String user_input = input.getText().toString();
					if (!(user_input.isEmpty()))
					{
						_mainViewModel.setUniqueShortId(user_input);
						_uniqueShortNameTextView.setText(user_input);
						_uniqueShortNameTextView.setTextColor(Color.BLACK);
					}
				});
				builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {
				});
				builder.show();
			});
		}

		_uniqueLongNameTextView = view.findViewById(R.id.test_unique_long_name_textview);
		if (_uniqueLongNameTextView != null)
		{
			_uniqueLongNameTextView.setOnClickListener(v -> {
				String unl = _mainViewModel.uniqueLongId();
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

				final EditText input = new EditText(_activity);
				if (unl != null)
				{
					input.setHint(_uniqueLongNameTextView.getText());
				}
				builder.setTitle("Enter Unique Device Name");
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				builder.setView(input);

				// An empty entry keeps the existing long id; this dialog has no character filter,
				// only word capitalisation.
				builder.setPositiveButton("Save", (dialog, which) -> {
					String user_input = input.getText().toString();
					if (!(user_input.isEmpty()))
					{
						_mainViewModel.setUniqueLongId(user_input);
						_uniqueLongNameTextView.setText(user_input);
						_uniqueLongNameTextView.setTextColor(Color.BLACK);
					}
				});
				builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {
				});
				builder.show();
			});
		}

		// Found but not used further in this method.
		final TextView installHashTextView = view.findViewById(R.id.test_install_hash_textview);

		final CheckBox ignoreFirmwareVersionsCheckbox = view.findViewById(R.id.test_ignore_firmware_versions_checkbox);
		if (ignoreFirmwareVersionsCheckbox != null)
		{
			ignoreFirmwareVersionsCheckbox.setChecked(_mainViewModel.sharedSettings.getBoolean("kKey_Testing_DisableFirmwareCheck", false));
			// Turning the flag on also queues device update processing right away; turning it off
			// only stores false.
			ignoreFirmwareVersionsCheckbox.setOnCheckedChangeListener((buttonView, checked) -> {
				_mainViewModel.sharedSettings.edit().putBoolean("kKey_Testing_DisableFirmwareCheck", checked).apply();
				if (checked)
				{
					FirmwareVersionMonster.sharedInstance().queueDeviceUpdateProcessing();
				}
			});
		}

		final CheckBox enableExtraInfoCheckbox = view.findViewById(R.id.test_extra_info_checkbox);
		if (enableExtraInfoCheckbox != null)
		{
			enableExtraInfoCheckbox.setChecked(_mainViewModel.sharedSettings.getBoolean("kKey_Testing_EnableExtraInfoDisplay", false));
			enableExtraInfoCheckbox.setOnCheckedChangeListener((buttonView, checked) -> _mainViewModel.sharedSettings.edit().putBoolean("kKey_Testing_EnableExtraInfoDisplay", checked).apply());
		}

		final RadioGroup overrideRXDetectionRadioGroup = view.findViewById(R.id.test_override_rx_detection_radiogroup);
		if (overrideRXDetectionRadioGroup != null)
		{
			// Stored value 0 checks the normal button and 1 checks the other button; any other
			// stored value leaves the group with nothing checked.
			int overrideValue = _mainViewModel.sharedSettings.getInt("kKey_Testing_OverrideRXDetected", 0);
			if (overrideValue == 0)
				overrideRXDetectionRadioGroup.check(R.id.test_override_rx_detection_normal_radiobutton);
			else if (overrideValue == 1)
				overrideRXDetectionRadioGroup.check(R.id.test_override_rx_detection_sw21073_radiobutton);
			// Checking either button stores its matching integer, 0 or 1, under the same key.
			overrideRXDetectionRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {

				if (checkedId == R.id.test_override_rx_detection_normal_radiobutton)
					_mainViewModel.sharedSettings.edit().putInt("kKey_Testing_OverrideRXDetected", 0).apply();
				else if (checkedId == R.id.test_override_rx_detection_sw21073_radiobutton)
					_mainViewModel.sharedSettings.edit().putInt("kKey_Testing_OverrideRXDetected", 1).apply();
			});
		}

		final Button txConfigProgrammingButton = view.findViewById(R.id.test_txconfig_programming);
		if (txConfigProgrammingButton != null)
		{
			// pushFragment is given a layout id, and the activity opens the matching test
			// sub-screen.
			txConfigProgrammingButton.setOnClickListener(v -> _activity.pushFragment(R.layout.fragment_test_txconfig_programming));
		}

		final Button modelInfo1ProgrammingButton = view.findViewById(R.id.test_modelinfo_1_programming);
		if (modelInfo1ProgrammingButton != null)
		{
			modelInfo1ProgrammingButton.setOnClickListener(v -> _activity.pushFragment(R.layout.fragment_test_modelinfo_1_programming));
		}

		final Button modelInfo2ProgrammingButton = view.findViewById(R.id.test_modelinfo_2_programming);
		if (modelInfo2ProgrammingButton != null)
		{
			modelInfo2ProgrammingButton.setOnClickListener(v -> _activity.pushFragment(R.layout.fragment_test_modelinfo_2_programming));
		}

		final Button serialProgrammingButton = view.findViewById(R.id.test_serial_programming);
		if (serialProgrammingButton != null)
		{
			serialProgrammingButton.setOnClickListener(v -> _activity.pushFragment(R.layout.fragment_test_serial_programming));
		}

		final Button tagButton = view.findViewById(R.id.test_tag);
		if (tagButton != null)
		{
			tagButton.setOnClickListener(v -> _activity.pushFragment(R.layout.fragment_test_tag));
		}

		final Button hapticButton = view.findViewById(R.id.test_haptic);
		if (hapticButton != null)
		{
			hapticButton.setOnClickListener(v -> _activity.pushFragment(R.layout.fragment_test_haptic));
		}

		final Button silentProgramButton = view.findViewById(R.id.test_silent_program);
		if (silentProgramButton != null)
		{
			// Hands off directly to the link, with no connection check in this fragment.
			silentProgramButton.setOnClickListener(v -> _link.silentProgram());
		}

		final CheckBox unblockScreensCheckbox = view.findViewById(R.id.test_unblock_screens_checkbox);
		if (unblockScreensCheckbox != null)
		{
			unblockScreensCheckbox.setChecked(_mainViewModel.sharedSettings.getBoolean("kKey_Testing_UnblockScreens", false));
			unblockScreensCheckbox.setOnCheckedChangeListener((buttonView, checked) -> _mainViewModel.sharedSettings.edit().putBoolean("kKey_Testing_UnblockScreens", checked).apply());
		}

		final CheckBox skipStabilityDetectCheckbox = view.findViewById(R.id.test_skip_stability_detect_checkbox);
		if (skipStabilityDetectCheckbox != null)
		{
			skipStabilityDetectCheckbox.setChecked(_mainViewModel.sharedSettings.getBoolean("kKey_Testing_SkipStabilityDetect", false));
			skipStabilityDetectCheckbox.setOnCheckedChangeListener((buttonView, checked) -> _mainViewModel.sharedSettings.edit().putBoolean("kKey_Testing_SkipStabilityDetect", checked).apply());
		}

		final CheckBox enableRaceDayCheckbox = view.findViewById(R.id.test_race_day_testing_checkbox);
		if (enableRaceDayCheckbox != null)
		{
			enableRaceDayCheckbox.setChecked(_mainViewModel.sharedSettings.getBoolean("kKey_Testing_EnableGetResultsTesting", false));
			enableRaceDayCheckbox.setOnCheckedChangeListener((buttonView, checked) -> _mainViewModel.sharedSettings.edit().putBoolean("kKey_Testing_EnableGetResultsTesting", checked).apply());
		}

		final CheckBox overrideUnifiedSpeedCheckbox = view.findViewById(R.id.test_override_unified_speed_checkbox);
		if (overrideUnifiedSpeedCheckbox != null)
		{
			overrideUnifiedSpeedCheckbox.setChecked(_mainViewModel.sharedSettings.getBoolean("kKey_Testing_OverrideUnifiedSpeed", false));
			overrideUnifiedSpeedCheckbox.setOnCheckedChangeListener((buttonView, checked) -> _mainViewModel.sharedSettings.edit().putBoolean("kKey_Testing_OverrideUnifiedSpeed", checked).apply());
		}

		final CheckBox enableExpandedGridGaugeCheckbox = view.findViewById(R.id.test_override_grid_gauges_expanded_detail_checkbox);
		if (enableExpandedGridGaugeCheckbox != null)
		{
			enableExpandedGridGaugeCheckbox.setChecked(_mainViewModel.sharedSettings.getBoolean("kKey_Testing_GridGaugesExpandedDetail", false));
			enableExpandedGridGaugeCheckbox.setOnCheckedChangeListener((buttonView, checked) -> _mainViewModel.sharedSettings.edit().putBoolean("kKey_Testing_GridGaugesExpandedDetail", checked).apply());
		}

		final CheckBox enableEarlyAccessCheckbox = view.findViewById(R.id.test_early_access_checkbox);
		if (enableEarlyAccessCheckbox != null)
		{
			enableEarlyAccessCheckbox.setChecked(_mainViewModel.sharedSettings.getBoolean("KKey_Setting_EarlyAccess", false));
			// The flag is written to settings and also copied into the view model field, so the
			// setting takes effect without reloading it.
			enableEarlyAccessCheckbox.setOnCheckedChangeListener((buttonView, checked) -> {
				_mainViewModel.sharedSettings.edit().putBoolean("KKey_Setting_EarlyAccess", checked).apply();
				_mainViewModel.earlyAccess = checked;
			});
		}

		final Button forgetTxButton = view.findViewById(R.id.test_forget_tx);
		if (forgetTxButton != null)
		{
			forgetTxButton.setOnClickListener(v -> {
				// A new paired module id is generated before the transport disconnects.
				_mainViewModel.generatePairedWirelessModuleId();
				_link.transport.disconnect();
			});
		}

		final Button createRaceResultsButton = view.findViewById(R.id.test_create_race_results_button);
		if (createRaceResultsButton != null)
		{
			createRaceResultsButton.setOnClickListener(v -> {
				// create a race result
				TLDTSResults resultObject = TLDTSResults.createResultsWithIdentifier(TLDTSResults.generateIdentifier());
				if (resultObject != null)
				{
					// With no active DTS settings, the result is saved without a mode settings
					// object.
					if (_link.activeDTSSettings != null)
					{
						// Clone the current active DTS settings
						TLDTSModeSettings clonedSettings = (TLDTSModeSettings) ManagedObjectContext.sharedContext.cloneSingleObjectAttributes(_link.activeDTSSettings);
						if (clonedSettings != null)
						{
							resultObject.set_modeSettingsObject(clonedSettings);
						}
					}
					// Uses the localized default track name when none is stored; an empty stored
					// name leaves the result's track name unset.
					String trackName = _mainViewModel.sharedSettings.getString("kKey_DTS_Setting_TrackName", StringUtil.loc(R.string.DTS_DefaultTrackName));
					if (!trackName.isEmpty())
					{
						resultObject.set_trackName(trackName);
					}
					// Commits both the new result and the cloned settings to the shared context in
					// one call.
					ManagedObjectContext.sharedContext.commitChanges();
					Toast.makeText(_activity, "Successfully created race result for testing", Toast.LENGTH_LONG).show();
				}
			});
		}

		final Button forceCrashButton = view.findViewById(R.id.test_force_app_crash_button);
		if (forceCrashButton != null)
		{
			// Setup the onclick handler to do crash on button press
			forceCrashButton.setOnClickListener(v -> {
				// Thrown on purpose from the click handler to test crash reporting.
				throw new RuntimeException("This is a crash");
			});
		}

		final Button forceLogNonFatalEventButton = view.findViewById(R.id.test_force_nonfatal_event_button);
		if (forceLogNonFatalEventButton != null)
		{
			// Setup the onclick handler to do a non fatal logging event
			forceLogNonFatalEventButton.setOnClickListener(v -> {
				MainViewModel.instance.log(Log.ERROR, TAG, "Non-fatal test");
				Toast.makeText(_activity, "Non-fatal event triggered", Toast.LENGTH_LONG).show();
			});
		}

		_createRacersButton = view.findViewById(R.id.test_create_racers_button);
		if (_createRacersButton != null)
		{
			// Setup the onclick handler to create a default table of race racerObjects
			_createRacersButton.setOnClickListener(v -> {
				// The racer count before and after createTestRacers decides the toast, so no toast
				// appears when nothing was added, for example when the racers already exist.
				TLDTSRacer[] startCount = TLDTSRacer.allRacers();
				TLDTSRacer.createTestRacers();
				TLDTSRacer[] endCount = TLDTSRacer.allRacers();
				if (endCount.length > startCount.length)
				{
					Toast.makeText(_activity, "Test racers created", Toast.LENGTH_SHORT).show();
				}
				// updateUI disables this button once 32 or more racers exist.
				updateUI();
			});
		}

		final Button resetReceiverButton = view.findViewById(R.id.test_reset_receiver_button);
		if (resetReceiverButton != null)
		{
			resetReceiverButton.setOnClickListener(v -> _link.factoryResetReceiver());
		}

		_logTagTextView = view.findViewById(R.id.test_log_tag_textview);
		if (_logTagTextView != null)
		{
			// An unset tag shows as Log tag:"".
			String str = _mainViewModel.sharedSettings.getString("kKey_Testing_LogTag", "");
			_logTagTextView.setText(String.format("Log tag:\"%s\"", str));
		}

		final Button editLogTagButton = view.findViewById(R.id.test_log_tag_button);
		if (editLogTagButton != null)
		{
			editLogTagButton.setOnClickListener(v -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

				final EditText editText = new EditText(_activity);
				builder.setTitle("Edit Log Tag");
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				builder.setView(editText);

				// Any text, including an empty string, is stored as the log tag and shown in the
				// label.
				builder.setPositiveButton("Set Tag", (dialog, which) -> {
					final Editable editable = editText.getText();
					if (editable != null)
					{
						final String str = editable.toString();
						_mainViewModel.sharedSettings.edit().putString("kKey_Testing_LogTag", str).apply();
						_logTagTextView.setText(String.format("Log tag:\"%s\"", str));
					}
				});
				builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {
				});
				builder.show();
			});
		}


		_fileWebServerButton = view.findViewById(R.id.test_file_webserver_button);
		if (_fileWebServerButton != null)
		{
			// Toggles the server: a null field means start a new one, and a non-null field means
			// stop it and drop the reference.
			_fileWebServerButton.setOnClickListener(v -> {
				if (_fileWebServer == null)
				{
					// Serves the app's private files directory on port 8080.
					String standAloneLogStorageDir = _activity.getFilesDir().getAbsolutePath() + "/";
					File path = new File(standAloneLogStorageDir);
					_fileWebServer = new FileWebServer(8080, path);
					try
					{
						_fileWebServer.setTitle("Garmevel Link File Web Server");
						// start can throw IOException, for example if the port is already taken;
						// the catch below records it and the field keeps the server object.
						_fileWebServer.start();
						if (_fileWebServer.isAlive())
						{
							MainViewModel.instance.log(Log.DEBUG, TAG, "File web server is active");
							_fileWebServerButton.setText("Stop File Web Server");

							String ret = null;
							try
							{
								// get blocks the click handler until the background interface scan
								// finishes.
								ret = new NetTask().execute().get();
							}
							catch (InterruptedException | ExecutionException e)
							{
								e.printStackTrace();
								FirebaseCrashlytics.getInstance().recordException(e);
							}

							// The wlan-only scan in NetTask comes first; if it finds nothing,
							// getIPAddress takes the first non-loopback IPv4 address from any
							// interface.
							if (ret == null)
								ret = getIPAddress();

							if (ret != null)
							{
								String port = String.format(Locale.US, "http://%s:%d", ret, _fileWebServer.getListeningPort());
								// If neither lookup found an address, the status text is left
								// unchanged.
								_fileWebServerTextView.setText(String.format("Visit %s in your PC's web browser. Restart the app for any uploaded files to take effect.", port));
							}
						}
						else
						{
							MainViewModel.instance.log(Log.DEBUG, TAG, "File web server is not active");
						}
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace();
						FirebaseCrashlytics.getInstance().recordException(ioe);
					}
				}
				else
				{
					// Stopping happens only if the server is still running, but the reference is
					// always cleared so the next click starts a fresh server.
					if (_fileWebServer.isAlive())
						_fileWebServer.stop();
					_fileWebServer = null;
					_fileWebServerButton.setText("Start File Web Server");
					_fileWebServerTextView.setText("The file web server is now down.");
				}
			});
		}

		// Assigned after the web server button listener is set, which works because that listener
		// only runs on a click, after this method has returned.
		_fileWebServerTextView = view.findViewById(R.id.test_file_webserver_textview);
		if (_fileWebServerTextView != null)
		{
			_fileWebServerTextView.setText("The file web server is now down.");
		}

		_xmlEmailFilesButton = view.findViewById(R.id.test_xml_email_button);
		if (_xmlEmailFilesButton != null)
		{
			_xmlEmailFilesButton.setOnClickListener(v -> {
				emailXMLFiles();
			});
		}

		_xmlSaveFilesButton = view.findViewById(R.id.test_xml_save_button);
		if (_xmlSaveFilesButton != null)
		{
			_xmlSaveFilesButton.setOnClickListener(v -> {
				saveXMLFiles();
			});
		}

		_telemetryFilesContainer = view.findViewById(R.id.test_telemetry_files_container);
		if (_telemetryFilesContainer != null)
		{
			// The file list stays hidden until the select-file button finds at least one telemetry
			// file.
			_telemetryFilesContainer.setVisibility(View.GONE);
		}
		final ListView listView = view.findViewById(R.id.test_telemetry_files_listview);
		if (listView != null)
		{
			_listItemAdapter = new ItemAdapter(_activity, _listItems);
			listView.setAdapter(_listItemAdapter);
			// Only the file name is stored; updateUI and the playback checkbox join it onto the
			// comms folder path when they need the file.
			listView.setOnItemClickListener((parent, view1, position, id) -> {
				MainViewModel.instance.log(Log.INFO, TAG, "Item Clicked");
				_telemetrySelectionChanged = true;
				Item item = (Item) parent.getItemAtPosition(position);
				if (item != null)
				{
					_mainViewModel.sharedSettings.edit().putString("kKey_Testing_TelemetryFileName", item.filename).apply();
				}
				// Hides the list and refreshes the selected-file label.
				_activity.runOnUiThread(() -> {
					_telemetryFilesContainer.setVisibility(View.GONE);
					updateUI();
				});
			});
		}

		_telemetryCaptureCheckbox = view.findViewById(R.id.test_telemetry_capture_checkbox);
		if (_telemetryCaptureCheckbox != null)
		{
			_telemetryCaptureCheckbox.setChecked(_mainViewModel.sharedSettings.getBoolean("kKey_Testing_CaptureTelemetry", false));
			// Capture and playback exclude each other. Checking capture unchecks playback, and
			// that fires the playback listener with false, which stores false and stops playback
			// on the link.
			_telemetryCaptureCheckbox.setOnCheckedChangeListener((buttonView, checked) -> {
				_telemetrySelectionChanged = true;
				if (checked)
					_telemetryPlaybackCheckbox.setChecked(false);
				_mainViewModel.sharedSettings.edit().putBoolean("kKey_Testing_CaptureTelemetry", checked).apply();
				_link.capturingRawTelemetry = checked;
			});
		}

		_telemetryPlaybackCheckbox = view.findViewById(R.id.test_telemetry_playback_checkbox);
		if (_telemetryPlaybackCheckbox != null)
		{
			_telemetryPlaybackCheckbox.setChecked(_mainViewModel.sharedSettings.getBoolean("kKey_Testing_PlaybackTelemetry", false));
			// Playback can be turned on only when the stored file name points to an existing file
			// in the comms folder.
			_telemetryPlaybackCheckbox.setOnCheckedChangeListener((buttonView, checked) -> {
				if (checked)
				{
					_telemetrySelectionChanged = true;
					String telemetryFileName = _mainViewModel.sharedSettings.getString("kKey_Testing_TelemetryFileName", null);
					String telemetryFilePath = null;
					if (telemetryFileName != null && !telemetryFileName.isEmpty())
					{
						telemetryFilePath = _mainViewModel.getCommsFolderPath() + "/" + telemetryFileName;
					}
					File file = null;
					if (telemetryFilePath != null)
						file = new File(telemetryFilePath);
					if (file == null || !(file.exists()))
					{
						// Unchecking from inside the listener fires it again with checked false;
						// that second call stores false and clears the link flag, and this call
						// then returns without writing anything.
						_telemetryPlaybackCheckbox.setChecked(false);
						return;
					}
					// Turning playback on clears capture through the capture listener, which
					// stores false for capture.
					_telemetryCaptureCheckbox.setChecked(false);
				}
				_mainViewModel.sharedSettings.edit().putBoolean("kKey_Testing_PlaybackTelemetry", checked).apply();
				// Reached for a valid playback-on and for any uncheck; both the stored setting and
				// the link flag are updated.
				_link.playingRawTelemetry = checked;
			});
		}

		final Button selectTelemetryFileButton = view.findViewById(R.id.test_telemetry_select_file_button);
		if (selectTelemetryFileButton != null)
		{
			selectTelemetryFileButton.setOnClickListener(v -> {
				// Rescans the comms folder for .telem files and rebuilds the list before deciding
				// whether to show it.
				loadTelemetryFileList();
				if (_telemetryFiles != null && _telemetryFiles.length > 0)
				{
					_telemetryFilesContainer.setVisibility(View.VISIBLE);
				}
			});
		}

		_telemetrySelectFileTextView = view.findViewById(R.id.test_telemetry_select_file_textview);

		CheckBox enableCommunicationsLoggingCheckbox = view.findViewById(R.id.test_enable_communications_logging_checkbox);
		if (enableCommunicationsLoggingCheckbox != null)
		{
			enableCommunicationsLoggingCheckbox.setChecked(_mainViewModel.sharedSettings.getBoolean("kKey_Testing_SaveCommData", false));
			enableCommunicationsLoggingCheckbox.setOnCheckedChangeListener((buttonView, checked) -> _mainViewModel.sharedSettings.edit().putBoolean("kKey_Testing_SaveCommData", checked).apply());
		}

		CheckBox unhideVehiclesCheckbox = view.findViewById(R.id.test_unhide_vehicles_checkbox);
		if (unhideVehiclesCheckbox != null)
		{
			// Reads and writes through view model accessors rather than a settings key in this
			// fragment.
			unhideVehiclesCheckbox.setChecked(_mainViewModel.unhideVehicles());
			unhideVehiclesCheckbox.setOnCheckedChangeListener((buttonView, checked) -> _mainViewModel.setUnhideVehicles(checked));
		}

		final CheckBox uninhibitSnapOnCheckbox = view.findViewById(R.id.test_uninhibit_snapon_checkbox);
		if (uninhibitSnapOnCheckbox != null)
		{
			uninhibitSnapOnCheckbox.setChecked(_mainViewModel.sharedSettings.getBoolean("kKey_Testing_UninhibitSnapOn", false));
			uninhibitSnapOnCheckbox.setOnCheckedChangeListener((buttonView, checked) -> _mainViewModel.sharedSettings.edit().putBoolean("kKey_Testing_UninhibitSnapOn", checked).apply());
		}

		_escFaultCountTextView = view.findViewById(R.id.test_esc_fault_count_textview);

		final TextView countryCodeTextView = view.findViewById(R.id.test_country_code_textview);
		if (countryCodeTextView != null)
		{
			// Shows the configuration locale next to the JVM default locale, for example "us/us",
			// with "--" when the configuration locale is null.
			final Locale configurationLocale = getResources().getConfiguration().locale;
			String displayCountry = "--";
			if (configurationLocale != null)
			{
				displayCountry = configurationLocale.getCountry();
			}
			countryCodeTextView.setText(String.format("%s/%s", displayCountry, Locale.getDefault().getCountry()).toLowerCase());
		}

		final TextView languageCodeTextView = view.findViewById(R.id.test_language_code_textview);
		if (languageCodeTextView != null)
		{
			final Locale configurationLocale = getResources().getConfiguration().locale;
			String displayLanguage = "--";
			if (configurationLocale != null)
			{
				displayLanguage = configurationLocale.getLanguage();
			}
			languageCodeTextView.setText(String.format("%s/%s", displayLanguage, Locale.getDefault().getLanguage()).toLowerCase());
		}

		final Button launchSPSUpdateButton = view.findViewById(R.id.test_launch_sps_firmware_update_button);
		if (launchSPSUpdateButton != null)
		{
			launchSPSUpdateButton.setOnClickListener(v -> {
				// The firmware update screen opens only while the link reports it is available;
				// otherwise the tap does nothing.
				if (!_link.isLinkAvailable())
				{
					return;
				}
				_activity.pushFragment(R.layout.fragment_test_sps_firmware_update);
			});
		}

		final Button simulateRxDisconnectButton = view.findViewById(R.id.test_simulate_temp_rx_disconnect_button);
		if (simulateRxDisconnectButton != null)
		{
			// Posts a notification with no user info; whatever observes that name carries out the
			// simulated disconnect.
			simulateRxDisconnectButton.setOnClickListener(v -> _mainViewModel.notificationCenter.postNotificationName("TLSimulateTempRXDisconnectNotification"));
		}

		final CheckBox enableSPSOfflineCheckbox = view.findViewById(R.id.test_sps_offline_checkbox);
		if (enableSPSOfflineCheckbox != null)
		{
			enableSPSOfflineCheckbox.setChecked(_mainViewModel.sharedSettings.getBoolean("kKey_Testing_EnableSPSOffline", false));
			// Stores the flag and also copies it to the link so it applies at once.
			enableSPSOfflineCheckbox.setOnCheckedChangeListener((buttonView, checked) -> {
				_mainViewModel.sharedSettings.edit().putBoolean("kKey_Testing_EnableSPSOffline", checked).apply();
				_link.spsPanelAvailableOffline = checked;
			});
		}
		_analyticsTestButton = view.findViewById(R.id.test_analytics_test_button);
		if (_analyticsTestButton != null)
		{
			_analyticsTestButton.setText(String.format(Locale.US, "Send %06d to Analytics", _testAnalyticsValue));
			// Sends the same zero-padded code that the button shows, then changes the label to
			// confirm which value was sent.
			_analyticsTestButton.setOnClickListener(v -> {
				String strCode = String.format(Locale.US, "%06d", _testAnalyticsValue);
				_mainViewModel.sendEventWithCategory("general", "analytics_test", strCode, null);
				_analyticsTestButton.setText(String.format(Locale.US, "Event triggered / value %s", strCode));
			});
		}

		_escDataStoreContainer = view.findViewById(R.id.test_esc_data_store_container);
		// Everything from here to the end of this block, including the language group and the
		// text-log views, is set up only when the ESC data-store container exists.
		if (_escDataStoreContainer != null)
		{
			Button refreshAllButton = view.findViewById(R.id.test_esc_data_store_refresh_button);
			if (refreshAllButton != null)
			{
				refreshAllButton.setOnClickListener(v -> {
					if (!_link.isEscConnected())
					{
						return;
					}
					MainViewModel.instance.log(Log.DEBUG, TAG, "Refresh all data store button touched");
					// Sends one read request for each of the eight slots; requestESCData checks
					// the connection again for each one.
					for (int i = 0; i < 8; i++)
					{
						requestESCData(i);
					}
				});
			}

			Button refreshButtons[] = new Button[]{
				view.findViewById(R.id.test_esc_data_store_refresh_button_1),
				view.findViewById(R.id.test_esc_data_store_refresh_button_2),
				view.findViewById(R.id.test_esc_data_store_refresh_button_3),
				view.findViewById(R.id.test_esc_data_store_refresh_button_4),
				view.findViewById(R.id.test_esc_data_store_refresh_button_5),
				view.findViewById(R.id.test_esc_data_store_refresh_button_6),
				view.findViewById(R.id.test_esc_data_store_refresh_button_7),
				view.findViewById(R.id.test_esc_data_store_refresh_button_8),
			};
			{
				int buttonIndex = 0;
				for (Button button : refreshButtons)
				{
					// Each refresh button carries its slot index, 0 to 7 in array order, as a tag,
					// so one shared listener knows which slot to read.
					button.setTag(Integer.valueOf(buttonIndex++));
					button.setOnClickListener(v -> {
						if (!_link.isEscConnected())
						{
							return;
						}
						final Integer localButtonIndex = (Integer) v.getTag();
						MainViewModel.instance.log(Log.DEBUG, TAG, String.format(Locale.US, "Refresh data store button %d touched", localButtonIndex));
						requestESCData(localButtonIndex);
					});
				}
			}

			_escDataStoreButtons = new Button[]{
				view.findViewById(R.id.test_esc_data_store_button_1),
				view.findViewById(R.id.test_esc_data_store_button_2),
				view.findViewById(R.id.test_esc_data_store_button_3),
				view.findViewById(R.id.test_esc_data_store_button_4),
				view.findViewById(R.id.test_esc_data_store_button_5),
				view.findViewById(R.id.test_esc_data_store_button_6),
				view.findViewById(R.id.test_esc_data_store_button_7),
				view.findViewById(R.id.test_esc_data_store_button_8),
			};
			{
				int buttonIndex = 0;
				for (Button button : _escDataStoreButtons)
				{
					// The edit buttons use the same tag scheme, so the tag picks the slot index
					// for the write request.
					button.setTag(Integer.valueOf(buttonIndex++));
					button.setOnClickListener(v -> {
						if (!_link.isEscConnected())
						{
							return;
						}
						final Integer localButtonIndex = (Integer) v.getTag();
						MainViewModel.instance.log(Log.DEBUG, TAG, String.format(Locale.US, "Edit data store button %d touched", localButtonIndex));

						AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

						final EditText editText = new EditText(_activity);
						builder.setTitle(String.format(Locale.US, "Enter store text for %d", localButtonIndex));
						editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

						// The limit counts characters, so text with multi-byte characters can
						// encode to more than 16 bytes in UTF-8.
						editText.setFilters(new InputFilter[]{
							new InputFilter.LengthFilter(16)
						});

						builder.setView(editText);

						builder.setPositiveButton(R.string.Button_Save, (dialog, which) -> {
							final Editable editable = editText.getText();
							if (editable != null)
							{
								final String str = editable.toString();
								final byte buffer[] = str.getBytes(StandardCharsets.UTF_8);
								MessageNetwork outgoingMessage = MessageNetwork.escDataStoreWriteRequest(localButtonIndex, buffer);
								// UI feedback happens only after the link accepts the message; the
								// real value shows when the write response arrives.
								if (_link.sendMessage(outgoingMessage))
								{
									MainViewModel.instance.log(Log.DEBUG, TAG, String.format(Locale.US, "Setting data store index %d to \"%s\"", localButtonIndex, str));
									_escDataStoreString = str;
									// _escDataStoreProgressBars is assigned further down in this
									// method, before any click can reach this line.
									final ProgressBar progressBar = _escDataStoreProgressBars[localButtonIndex];
									final Button storeButton = _escDataStoreButtons[localButtonIndex];
									progressBar.setVisibility(View.VISIBLE);
									storeButton.setText("Hit Refresh");
								}
							}
						});

						builder.setNegativeButton(R.string.Button_Cancel, (dialog, id) -> {
						});
						builder.show();
					});
				}
			}
			// Progress bars start invisible and become visible while a read or write for their
			// slot is pending.
			_escDataStoreProgressBars = new ProgressBar[]{
				view.findViewById(R.id.test_esc_data_store_progressbar_1),
				view.findViewById(R.id.test_esc_data_store_progressbar_2),
				view.findViewById(R.id.test_esc_data_store_progressbar_3),
				view.findViewById(R.id.test_esc_data_store_progressbar_4),
				view.findViewById(R.id.test_esc_data_store_progressbar_5),
				view.findViewById(R.id.test_esc_data_store_progressbar_6),
				view.findViewById(R.id.test_esc_data_store_progressbar_7),
				view.findViewById(R.id.test_esc_data_store_progressbar_8),
			};
			{
				int progressBarIndex = 0;
				for (ProgressBar progressBar : _escDataStoreProgressBars)
				{
					progressBar.setTag(Integer.valueOf(progressBarIndex++));
					progressBar.setVisibility(View.INVISIBLE);
				}
			}

			final TextView selectLanguageTextView = view.findViewById(R.id.fragment_tester_select_language_textview);
			final TextView selectLanguageSubtextTextView = view.findViewById(R.id.fragment_tester_select_language_subtext_textview);

			// updateUI dereferences this group, and the listener is attached there instead of
			// here.
			_languageRadioGroup = view.findViewById((R.id.fragment_tester_language_radiogroup));
			if (_languageRadioGroup != null)
			{
				final RadioButton systemLanguageRadioButton = view.findViewById(R.id.fragment_tester_language_system_radiobutton);
				final RadioButton englishRadioButton = view.findViewById(R.id.fragment_tester_language_en_radiobutton);
				final RadioButton frenchRadioButton = view.findViewById(R.id.fragment_tester_language_fr_radiobutton);
				final RadioButton germanRadioButton = view.findViewById(R.id.fragment_tester_language_de_radiobutton);
				final RadioButton spanishRadioButton = view.findViewById(R.id.fragment_tester_language_es_radiobutton);
				final RadioButton koreanRadioButton = view.findViewById(R.id.fragment_tester_language_ko_radiobutton);
				final RadioButton chineseRadioButton = view.findViewById(R.id.fragment_tester_language_zh_radiobutton);
			}
			_showTextLogButton = view.findViewById(R.id.test_textlog_show_button);
			if (_showTextLogButton != null)
			{
				// The label shows how many text log lines the link holds when the view is created;
				// handleNotification updates it as new lines arrive.
				_showTextLogButton.setText(String.format(Locale.US, "Show %d text logs", _link.textLogArray.size()));
				_showTextLogButton.setOnClickListener(v -> {
					// Fill the text view
					final String str = TextUtils.join("\n", _link.textLogArray);
					_textLogTextView.setText(str);
					_textLogTextView.append("\n");
					final Layout layout = _textLogTextView.getLayout();
					if (layout != null)
					{
						// getLineTop(lineCount) is the pixel bottom of the text, so subtracting
						// the view height scrolls the last line into view. For example, 40 lines
						// at 20 px each give 800, and in a 300 px view the scroll is 500. The
						// value is clamped at 0 when the text fits.
						int scrollY = layout.getLineTop(_textLogTextView.getLineCount()) - _textLogTextView.getHeight();
						_textLogTextView.scrollTo(0, Math.max(scrollY, 0));
					}
					_textLogView.setVisibility(View.VISIBLE);
				});
			}
			// The show button's listener uses _textLogView and _textLogTextView, which are
			// assigned here, after that listener was set.
			_textLogView = view.findViewById(R.id.test_textlog_container);
			if (_textLogView != null)
			{
				Button textLogHideButton = view.findViewById(R.id.test_textlog_hide_button);
				if (textLogHideButton != null)
				{
					textLogHideButton.setOnClickListener(v -> _textLogView.setVisibility(View.GONE));
				}
				_textLogTextView = view.findViewById(R.id.test_textlog_textview);
				if (_textLogTextView != null)
				{
					// Lets the text view scroll on its own, which the scrollTo calls rely on.
					_textLogTextView.setMovementMethod(new ScrollingMovementMethod());
				}
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Registers for link messages; onStop removes this registration.
		_link.addHandler(this, MessageNetwork.class);
		_mainViewModel.notificationCenter.addObserver(this, "TLEscStatusChangedNotification");
		_mainViewModel.notificationCenter.addObserver(this, "TLTextLogReceivedNotification");

		// generate the unique long ID if it isn't already there
		String unl = _mainViewModel.uniqueLongId();
		String unshn = _mainViewModel.uniqueShortId();

		// A missing or empty long id is replaced by a random UUID and stored.
		if (unl == null || unl.isEmpty())
		{
			unl = UUID.randomUUID().toString();
			_mainViewModel.setUniqueLongId(unl);
		}
		if (_uniqueLongNameTextView != null)
		{
			_uniqueLongNameTextView.setText(unl);
		}

		// The short id is derived by hashing the long id, so the long id has to be settled first;
		// an existing short id is kept even if it no longer matches.
		if (unshn == null || unshn.isEmpty())
		{
			unshn = StringUtil.stringToHash(unl);
			_mainViewModel.setUniqueShortId(unshn);
		}
		if (_uniqueShortNameTextView != null)
		{
			_uniqueShortNameTextView.setText(unshn);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Removes every notification registration for this fragment in one call.
		_link.removeHandler(this, MessageNetwork.class);
		_mainViewModel.notificationCenter.removeObserver(this);

		// Stops the web server when leaving the screen, so it does not keep serving files in the
		// background.
		if (_fileWebServer != null)
		{
			if (_fileWebServer.isAlive())
				_fileWebServer.stop();
			_fileWebServer = null;
		}

		// The flag is never reset here, so each later stop posts the notification again.
		if (_telemetrySelectionChanged)
		{
			_mainViewModel.notificationCenter.postNotificationName("TLTelemetrySettingsChangedNotification");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The list is rebuilt from the last scan before updateUI, so returning to the screen shows
		// the previous telemetry file set.
		reloadData();
		updateUI();
	}

	/**
	 * Copies every file in the XML folder into the public Downloads directory. When saveToEmail is
	 * true it also offers the copies as content URIs in a multi-file send chooser; otherwise it
	 * opens the downloads view.
	 */
	void shareXMLFiles(boolean saveToEmail)
	{
		String xmlFolderPath = _mainViewModel.getXMLFolderPath();
		File xmlFolderFile = new File(xmlFolderPath);
		// listFiles returns null when the folder is missing or unreadable, and that is treated
		// like an empty folder.
		File[] fileList = xmlFolderFile.listFiles();
		int xmlFileCount = 0;
		if (fileList != null)
		{
			xmlFileCount = fileList.length;
		}
		if (xmlFileCount > 0)
		{
			try
			{
				Intent intent = null;
				if (saveToEmail)
				{
					intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					String subject = "Garmevel XML Log Files";
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, "Attached are XML recordings file(s)");
					String to = "";
					intent.putExtra(Intent.EXTRA_EMAIL, to);
				}
				ArrayList<Uri> uris = new ArrayList<>();
				// A failure on one file is logged and recorded, and the loop goes on with the
				// rest; that file's URI is left out of the email.
				for (File file : fileList)
				{
					try
					{
						// The copy keeps the source file name and overwrites any file of that name
						// already in Downloads.
						String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + file.getName();
						File outputFile = new File(downloadPath);
						try (InputStream input = new BufferedInputStream(new FileInputStream(file));
							OutputStream output = new FileOutputStream(outputFile))
						{
							// Copies in 1 KB chunks until read returns -1 at the end of the
							// stream.
							byte data[] = new byte[1024];
							int count;
							while ((count = input.read(data)) > 0)
							{
								output.write(data, 0, count);
							}

							// flushing the outputfile; both streams close when the try block exits
							output.flush();
						}
						if (saveToEmail)
						{
							// The authority is the package name plus ".provider", which has to
							// match a provider declared for the app.
							Uri uri = FileProvider.getUriForFile(_activity, _activity.getApplicationContext().getPackageName() + ".provider", outputFile);
							uris.add(uri);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
				if (saveToEmail)
				{
					// Attaches the URIs that succeeded, which may be fewer than the files found.
					intent.putExtra(Intent.EXTRA_STREAM, uris);
				}
				if (saveToEmail)
				{
					intent.setType("vnd.android.cursor.dir/email");
					_activity.startActivity(Intent.createChooser(intent, "Select XML file target..."));
				}
				else
				{
					// Reports the Downloads path and opens the system downloads view.
					String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
					Toast.makeText(_activity, "Saved files to " + path, Toast.LENGTH_LONG).show();
					Intent intent2 = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
					startActivity(intent2);
				}

				MainViewModel.instance.log(Log.INFO, TAG, "Presented CSV export activity");
			}
			catch (Throwable throwable)
			{
				MainViewModel.instance.log(Log.ERROR, TAG, "XML file share throw: " + throwable);
				Toast.makeText(_activity, "Unable to share XML files", Toast.LENGTH_LONG).show();
				FirebaseCrashlytics.getInstance().recordException(throwable);
			}
		}
		else
		{
			Toast.makeText(_activity, "Unable to find XML files to share", Toast.LENGTH_LONG).show();
		}
	}

	void emailXMLFiles()
	{
		// Shares the XML files through the email chooser.
		shareXMLFiles(true);
	}

	void saveXMLFiles()
	{
		// Copies the XML files to Downloads without opening a share target.
		shareXMLFiles(false);
	}

	/**
	 * Refreshes the screen from current state; called from onResume, the language listener, the
	 * racer and file-list handlers, and the ESC status notification.
	 */
	void updateUI()
	{
		// RadioGroup.check fires the change listener, so the listener is removed first; otherwise
		// updating the selection from code would change the app language and call updateUI again.
		_languageRadioGroup.setOnCheckedChangeListener(null);
		String lang = _mainViewModel.sharedSettings.getString("kKey_Testing_Locale", null);
		if (lang == null)
		{
			_languageRadioGroup.check(R.id.fragment_tester_language_system_radiobutton);
		}
		else
		{
			// A stored code outside the six listed leaves the current selection as it is.
			switch (lang)
			{
				case "en":
					_languageRadioGroup.check(R.id.fragment_tester_language_en_radiobutton);
					break;
				case "fr":
					_languageRadioGroup.check(R.id.fragment_tester_language_fr_radiobutton);
					break;
				case "de":
					_languageRadioGroup.check(R.id.fragment_tester_language_de_radiobutton);
					break;
				case "es":
					_languageRadioGroup.check(R.id.fragment_tester_language_es_radiobutton);
					break;
				case "ko":
					_languageRadioGroup.check(R.id.fragment_tester_language_ko_radiobutton);
					break;
				case "zh":
					_languageRadioGroup.check(R.id.fragment_tester_language_zh_radiobutton);
					break;
			}
		}
		_languageRadioGroup.setOnCheckedChangeListener(languageCheckListener);

		// Creating more test racers is blocked at 32 or more racers and the button is dimmed to
		// half opacity.
		if (TLDTSRacer.allRacers().length >= 32)
		{
			_createRacersButton.setEnabled(false);
			_createRacersButton.setAlpha(0.50f);
		}
		else
		{
			_createRacersButton.setEnabled(true);
			_createRacersButton.setAlpha(1.0f);
		}

		String telemetryFileName = _mainViewModel.sharedSettings.getString("kKey_Testing_TelemetryFileName", null);
		String telemetryFilePath = null;
		if (telemetryFileName != null && !telemetryFileName.isEmpty())
		{
			telemetryFilePath = _mainViewModel.getCommsFolderPath() + "/" + telemetryFileName;
		}
		File file = null;
		if (telemetryFilePath != null)
			file = new File(telemetryFilePath);
		// The label shows the stored file name only while that file still exists in the comms
		// folder.
		if (file != null && file.exists())
		{
			_telemetrySelectFileTextView.setText(telemetryFileName);
		}
		else
		{
			_telemetrySelectFileTextView.setText("No telemetry file selected");
		}

		// The fault count and the data-store slots appear only while the link reports an ESC.
		if (_link.isEscConnected())
		{
			_escFaultCountTextView.setText(String.format(Locale.US, "%d", _link.escFaultCount));
			_escDataStoreContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			_escFaultCountTextView.setText("ESC Not Detected");
			_escDataStoreContainer.setVisibility(View.GONE);
		}

		String xmlDir = _mainViewModel.getXMLFolderPath();
		File fileDir = new File(xmlDir);
		File[] fileArray = fileDir.listFiles();
		int countXML = 0;
		if (fileArray != null)
		{
			for (File file2 : fileArray)
			{
				// Counts names ending in .xml or .xml.gz, ignoring case; shareXMLFiles itself
				// copies every file in the folder.
				if (file2.getName().toLowerCase().endsWith(".xml.gz") || file2.getName().toLowerCase().endsWith(".xml"))
				{
					countXML++;
				}
			}
		}

		// Both XML buttons are hidden when the count is 0 and labelled with the count otherwise.
		_xmlSaveFilesButton.setVisibility(countXML == 0 ? View.GONE : View.VISIBLE);
		_xmlEmailFilesButton.setVisibility(countXML == 0 ? View.GONE : View.VISIBLE);
		_xmlSaveFilesButton.setText(String.format(Locale.US, "Save %d XML Files to Storage", countXML));
		_xmlEmailFilesButton.setText(String.format(Locale.US, "Email %d XML Files", countXML));
	}

	/**
	 * Rebuilds the adapter's items from _telemetryFiles; with no scan yet the list is just
	 * emptied.
	 */
	void reloadData()
	{
		if (_listItemAdapter != null)
			_listItemAdapter.clear();
		_listItems.clear();
		if (_telemetryFiles != null)
		{
			for (File file : _telemetryFiles)
			{
				// Captures each file's name and current size, which ItemAdapter formats for
				// display.
				_listItems.add(new Item(_activity, file.getName(), file.length()));
			}
		}
		if (_listItemAdapter != null)
			_listItemAdapter.notifyDataSetChanged();
	}

	/**
	 * When the comms folder is not a directory, _telemetryFiles keeps its earlier value and the
	 * list is rebuilt from that.
	 */
	void loadTelemetryFileList()
	{
		File commsFolder = new File(_mainViewModel.getCommsFolderPath());
		if (commsFolder.isDirectory())
		{
			// Keeps only names ending in ".telem", ignoring case.
			_telemetryFiles = commsFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".telem"));
		}
		reloadData();
	}

	/**
	 * Sends a read request for one slot; the value arrives later in handleMessage as packet 6.
	 */
	void requestESCData(int index)
	{
		if (!_link.isEscConnected())
		{
			return;
		}
		MessageNetwork outgoingMessage = MessageNetwork.escDataStoreReadRequest(index);
		if (_link.sendMessage(outgoingMessage))
		{
			MainViewModel.instance.log(Log.DEBUG, TAG, String.format(Locale.US, "Sent request for data store at index %d", index));
			// The index must be 0 to 7, because it indexes the eight-entry progress bar array.
			ProgressBar progressBar = _escDataStoreProgressBars[index];
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the first non-loopback IPv4 address across all interfaces, or null when none is
	 * found or the lookup throws.
	 */
	private String getIPAddress()
	{
		try
		{
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces)
			{
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs)
				{
					if (!addr.isLoopbackAddress())
					{
						String sAddr = addr.getHostAddress();
						// An address containing ':' is IPv6 and is skipped.
						if (sAddr.indexOf(':') < 0)
						{
							MainViewModel.instance.log(Log.DEBUG, TAG, String.format(Locale.US, "Found local ip address of %s", sAddr));
							return sAddr;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
		return null;
	}


	/**
	 * Runs on whatever thread the link delivers messages on; UI changes are posted to the UI
	 * thread.
	 */
	@Override
	public void handleMessage(GarmevelMessage message)
	{
		if (message instanceof MessageNetwork)
		{
			final MessageNetwork incomingMessage = (MessageNetwork) message;
			// Messages with under 10 bytes of transparent data are dropped before any header is
			// parsed.
			if (incomingMessage.transparentData.length < 10)
			{
				return;
			}

			// Only handle messages coming from the ESC node
			MessageNetwork.DatagramHeader datagramHeader = incomingMessage.getDatagramHeader();
			// Only datagrams whose source node type is 12 get past this point.
			if (datagramHeader == null || datagramHeader.sourceAddress.nodeType != 12)
			{
				return;
			}

			MessageNetwork.NodeHeader nodeHeader = incomingMessage.getNodeHeader();
			if (nodeHeader == null)
			{
				return;
			}

			// Packet ids other than 8 and 6 are ignored.
			switch (nodeHeader.packetId)
			{
				// data store write response
				case 8:
				{
					final MessageNetwork.EscStoreWriteResponse response = incomingMessage.escGetEscDataStoreWriteResponse();
					// The tag range 0 to 7 guards the array lookups on the UI thread.
					if (response.tagId >= 0 && response.tagId <= 7)
					{
						_activity.runOnUiThread(() -> {
							ProgressBar progressBar = _escDataStoreProgressBars[response.tagId];
							Button button = _escDataStoreButtons[response.tagId];
							progressBar.setVisibility(View.INVISIBLE);
							// The slot shows the text saved when the write was sent and its
							// progress bar is hidden.
							button.setText(_escDataStoreString);
							MainViewModel.instance.log(Log.DEBUG, TAG, String.format(Locale.US, "Received data store write response for index %d ", response.tagId));
						});
					}
				}
				break;
				// data store read response
				case 6:
				{
					final MessageNetwork.EscStoreReadResponse response = incomingMessage.escGetEscDataStoreReadResponse();
					if (response.tagId >= 0 && response.tagId <= 7)
					{
						_activity.runOnUiThread(() -> {
							String str;
							Button button = _escDataStoreButtons[response.tagId];
							ProgressBar progressBar = _escDataStoreProgressBars[response.tagId];
							progressBar.setVisibility(View.INVISIBLE);
							// A zero length shows an empty label; otherwise the whole value array
							// is decoded as UTF-8.
							if (response.length > 0)
							{
								str = new String(response.value, StandardCharsets.UTF_8);
							}
							else
							{
								str = "";
							}
							button.setText(str);
							MainViewModel.instance.log(Log.DEBUG, TAG, String.format(Locale.US, "Received data store read for index %d with string \"%s\"", response.tagId, str));
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Handles the two notification names registered in onStart.
	 */
	@Override
	public void handleNotification(String name, HashMap<String, Object> userInfo)
	{
		if ("TLEscStatusChangedNotification".equals(name))
		{
			// updateUI touches views, so it is posted to the UI thread.
			_activity.runOnUiThread(this::updateUI);
		}
		else if ("TLTextLogReceivedNotification".equals(name))
		{
			// Appends only the new line rather than rebuilding the whole log, then updates the
			// count and scrolls to the bottom the same way the show button does.
			_textLogTextView.append(userInfo.get("text") + "\n");
			_showTextLogButton.setText(String.format(Locale.US, "Show %d text logs", _link.textLogArray.size()));
			final Layout layout = _textLogTextView.getLayout();
			if (layout != null)
			{
				int scrollY = layout.getLineTop(_textLogTextView.getLineCount()) - _textLogTextView.getHeight();
				_textLogTextView.scrollTo(0, Math.max(scrollY, 0));
			}
		}
	}

	/**
	 * One row of the telemetry file list: a file name and the size in bytes captured when the list
	 * was rebuilt.
	 */
	public static class Item
	{

		protected final String filename;
		protected final long size;
		protected final Context context;

		public Item(Context context, String filename, long size)
		{
			this.context = context;
			this.filename = filename;
			this.size = size;
		}
	}

	/**
	 * Adapter for the telemetry file list, built on ItemArrayWrapper's items and inflater.
	 */
	public static class ItemAdapter extends ItemArrayWrapper<Item>
	{

		public ItemAdapter(Context context, ArrayList<Item> items)
		{
			super(context, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Item item = items.get(position);
			if (item != null)
			{
				// A new row view is inflated on every call instead of reusing convertView; a null
				// item returns convertView unchanged.
				convertView = inflater.inflate(R.layout.item_detail_list_item, parent, false);
				if (convertView != null)
				{
					TextView titleTextView = convertView.findViewById(R.id.detail_list_title);
					if (titleTextView != null)
					{
						titleTextView.setText(item.filename);
					}
					TextView detailTextView = convertView.findViewById(R.id.detail_list_detail);
					if (detailTextView != null)
					{
						// Sizes use decimal units. Under 1000 bytes the count is shown as is;
						// under 1,000,000 it is shown in kB, so 1536 becomes "1.54 kB"; larger
						// sizes are shown in MB, so 2,500,000 becomes "2.50 MB".
						detailTextView.setText((item.size < 1000) ? String.format(Locale.US, "%d bytes", item.size) : (item.size < Math.pow(1000.0, 2)) ? String.format(Locale.US, "%1.2f kB", ((double) item.size) / 1000.0) : String.format(Locale.US, "%1.2f MB", ((double) item.size) / Math.pow(1000.0, 2)));
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * Scans network interfaces off the UI thread; the web server button waits for its result with
	 * get.
	 */
	public class NetTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... strings)
		{
			String IP = null;
			try
			{
				// Logs each interface name and each of its addresses while scanning.
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
				{
					NetworkInterface intf = en.nextElement();
					String name = intf.getDisplayName();
					MainViewModel.instance.log(Log.DEBUG, TAG, name);

					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
					{
						InetAddress inetAddress = enumIpAddr.nextElement();
						String hostAddress = inetAddress.getHostAddress();
						MainViewModel.instance.log(Log.DEBUG, TAG, "address: " + hostAddress);
						if (hostAddress == null)
							hostAddress = "";
						// Only interfaces whose display name contains "wlan", ignoring case, are
						// considered. An address with a dot and no colon is IPv4, and a later
						// match overwrites an earlier one.
						if (name.toLowerCase().contains("wlan"))
						{
							// keep the last IPv4 address found on a wlan interface
							if (hostAddress.contains(".") && !hostAddress.contains(":"))
							{
								IP = hostAddress;
							}
						}
					}
				}
			}
			catch (SocketException ex)
			{
				ex.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(ex);
			}
			// Null when no wlan IPv4 address was found or the scan threw SocketException; the
			// caller then falls back to getIPAddress.
			return IP;
		}
	}
}
