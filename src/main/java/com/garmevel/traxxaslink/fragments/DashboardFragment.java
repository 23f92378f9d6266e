/*
 * Shows a vehicle's telemetry dashboard in one of two modes, chosen by whether a recording id
 * arrives in the fragment arguments. In live mode each gauge view is fed by a chain of telemetry
 * demux, then InputMoppet, then RecordMoppet, then GaugeView. The record/stop and instant-replay
 * buttons turn the samples buffered in the record moppets into a saved recording, a CSV file and,
 * when enabled, a PCM audio file. In playback mode PlaybackMoppets read the saved tracks, and a
 * 100 ms timer advances one shared clock that drives the moppets, the seek bar and the audio
 * player. The DashboardLayoutView pulls gauges, sockets, images and gauge views through the
 * data-source methods here. Tapping the screen shows the nav bar, toolbar and gauge labels, and a
 * 3-second timer hides them again.
 */
package com.garmevel.traxxaslink.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.AnalogColorGaugeView;
import com.garmevel.traxxaslink.customviews.AnalogGaugeView;
import com.garmevel.traxxaslink.customviews.DashboardLayoutView;
import com.garmevel.traxxaslink.customviews.DigitalGaugeView;
import com.garmevel.traxxaslink.customviews.GForceGaugeView;
import com.garmevel.traxxaslink.customviews.GaugeView;
import com.garmevel.traxxaslink.customviews.GridGaugeView;
import com.garmevel.traxxaslink.customviews.InclinometerGaugeView;
import com.garmevel.traxxaslink.customviews.LargeGaugeView;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.moppets.CSVDataFile;
import com.garmevel.traxxaslink.moppets.InputMoppet;
import com.garmevel.traxxaslink.moppets.Moppet;
import com.garmevel.traxxaslink.moppets.PlaybackMoppet;
import com.garmevel.traxxaslink.moppets.RecordMoppet;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLAnalogColorGauge;
import com.garmevel.traxxaslink.traxxasdb.TLAnalogGauge;
import com.garmevel.traxxaslink.traxxasdb.TLDashboard;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardLayout;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardRecording;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardSocket;
import com.garmevel.traxxaslink.traxxasdb.TLDigitalGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGForceGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;
import com.garmevel.traxxaslink.traxxasdb.TLGridGauge;
import com.garmevel.traxxaslink.traxxasdb.TLInclinometerGauge;
import com.garmevel.traxxaslink.traxxasdb.TLLargeGauge;
import com.garmevel.traxxaslink.traxxasdb.TLSensor;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;
import com.garmevel.traxxaslink.traxxasdb.TLTelemetryRecordingTrack;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.traxxasdb.TLWarningThresholdSetting;
import com.garmevel.traxxaslink.util.AudioPlayer;
import com.garmevel.traxxaslink.util.AudioRecorder;
import com.garmevel.traxxaslink.util.StringUtil;
import com.garmevel.traxxaslink.util.TimeUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as both delegate and data source for the layout view. It also receives results from the
 * dashboard-select, gauge-edit and threshold fragments it opens in the modal container. As a
 * moppet target it lets a speed source reach the layout's speed readout through
 * sourceValueUpdated.
 */
public class DashboardFragment extends GarmevelFragment implements DashboardLayoutView.DashboardLayoutDelegate,
                DashboardLayoutView.DashboardLayoutDataSource, NotificationObserver,
                DashboardSelectDashboardFragment.TLDashboardSelectViewControllerDelegate,
                DashboardEditGaugeFragment.TLChangeWidgetViewControllerDelegate,
                DashboardWarningThresholdFragment.TLWarningThresholdViewControllerDelegate,
                NavBar.NavBarDelegate,
                PlaybackMoppet.PlaybackMoppetDelegate,
                Moppet.MoppetTarget
{
    /**
     * True while gauge labels and edit controls are showing. screenTapped uses it to choose
     * between showing and hiding, and hideEditControls clears it, including when the timeout task
     * fires.
     */
    private boolean _editMode;
    /**
     * True between startRecording and stopRecording. While set it swaps the record and stop
     * buttons, blocks dashboard selection, and keeps reloadData from rebuilding the gauge views,
     * whose record moppets are collecting the samples.
     */
    private boolean _recordingMode;
    /**
     * Lets refreshDashboard skip updateLayout on the first build. It is cleared by the first
     * refresh that has a layout view.
     */
    private boolean _firstShowing = true;

    /**
     * Seconds before the edit controls hide themselves; it is scheduled as kShowHideTimeout * 1000
     * = 3000 ms.
     */
    private static final float kShowHideTimeout = 3.0f;

    /**
     * Dashboard whose gauges and layout every data-source method reads. reloadData and
     * dashboardSelected set it, and most methods return null or 0 while it is null.
     */
    private TLDashboard activeDashboard;
    private DashboardLayoutView _layoutView;
    private LinearLayout _layoutContainer;
    private LinearLayout _modalContainer;
    private LinearLayout _playbackOverlayContainer;
    private SeekBar _playbackSeekBar;

    private Button _themeButton;
    private Button _lightsButton;
    private Button _recordButton;
    private Button _stopButton;
    private Button _instantReplayButton;

    /**
     * Socket position whose edit button was last touched. gaugeSelected and gaugeRemoved act on
     * this position, so it must be set before the edit fragments report back.
     */
    private int _gaugePositionEditing;

    /**
     * Theme suffix read from the "kKey_Dashboard_Theme" setting, defaulting to "dark". It is
     * appended to gauge image names and selects the onyx background variant.
     */
    private String _dashboardTheme = "dark";

    /**
     * Cache of gauge views built by gaugeViewForPosition, matched by gauge object and position.
     * refreshDashboard clears it so the next layout reload builds fresh views with fresh moppets.
     */
    private final ArrayList<GaugeView> _activeGaugeViewList = new ArrayList<>();
    /**
     * Input moppets this fragment created and owns. Each is closed and the list cleared both
     * before a dashboard rebuild and when the view is destroyed.
     */
    private final ArrayList<InputMoppet> _inputMoppetList = new ArrayList<>();

    /**
     * The edit-mode timeout uses a java.util.Timer whose task runs on a background thread, so the
     * task only posts to the handler below. The timer and its task are cancelled and replaced as a
     * pair.
     */
    private Timer _editModeTimeoutTimer = null;
    private final Handler _editModeTimeoutTimerHandler = new Handler();
    private editModeTimeoutTimerTask _editModeTimeoutTimerTask = null;
    /**
     * Recording length in seconds. stopRecording computes it from wall-clock time and sample
     * counts, and it is reset to 0 around each recording.
     */
    private float _recordedSeconds = 0;

    /**
     * Static cache from drawable name to resource id, shared by every instance of the fragment.
     * Only non-zero ids found by name lookup are stored.
     */
    private static final Map<String, Integer> resourceMap = new HashMap<>();

    /**
     * Value of TimeUtil.elapsedTimeSeconds() when recording began. A value of 0 means no start
     * time, and stopRecording then keeps only the sample-count estimate.
     */
    private float _recordingStartTime;
    /**
     * True while the user drags the seek bar. The playback tick then takes the time from the bar
     * instead of advancing the clock, pausePlayback skips the paused overlay, and hideEditControls
     * leaves the bars alone.
     */
    private boolean _updatingTimeSlider = false;

    /**
     * Recording being played back. When it is non-null the fragment is in playback mode for its
     * whole life, and when it is null it is in live mode.
     */
    private TLDashboardRecording _dashboardRecording;
    /**
     * Recording just made by stop or instant replay. It is kept so the naming dialog can rename it
     * on Save or delete it on Cancel.
     */
    private TLDashboardRecording _previousDashboardRecording;

    /**
     * One playback moppet per gauge view built in playback mode, plus the extra speed moppet. All
     * of them are driven from the shared clock in _currentPlaybackTime.
     */
    private final ArrayList<PlaybackMoppet> _playbackMoppets = new ArrayList<>();
    /**
     * Longest known length in seconds. startPlayback sets it from the stored length and each
     * moppet's actual length, and stopPlayback recomputes it from the moppets alone.
     */
    private float _recordingLength = 0;
    /**
     * Playback clock in seconds. It advances by 0.1 s per timer tick while playing, or follows the
     * seek bar while scrubbing.
     */
    private float _currentPlaybackTime = 0;
    /**
     * Set by stopPlayback and cleared by startPlayback. When it is set, resumePlayback stops
     * playback instead of resuming it.
     */
    private boolean _playbackEnded = true;

    private TextView _playbackOverlayTextView;
    private ImageButton _playPauseImageButton;

    /**
     * Stopped moves to Playing through startPlayback. Playing and Paused switch through
     * pausePlayback and resumePlayback, and stopPlayback returns any state to Stopped.
     */
    private enum PlaybackState {
        Playing, Paused, Stopped
    };
    private PlaybackState _playbackState = PlaybackState.Stopped;
    /**
     * State saved when a seek drag begins, so releasing the bar resumes only if playback was
     * running before the drag.
     */
    private PlaybackState _previousPlaybackState = null;

    /**
     * Non-null only while recording with audio enabled. It writes recordings_temp.pcm, which
     * stopRecording renames after the recording's guid.
     */
    private AudioRecorder _audioRecorder = null;
    /**
     * Plays recordings_<guid>.pcm when that file exists and is null when it does not. stopPlayback
     * stops and releases it.
     */
    private AudioPlayer _audioPlayer = null;

    private final Handler _recordingHandler = new Handler();

    private final Handler _playbackTimerHandler = new Handler();
    /**
     * Repeating 100 ms playback tick. Its task posts onto _playbackTimerHandler so the moppets and
     * views are touched on that handler's thread.
     */
    private Timer _playbackTimer = null;
    private playbackTimerTask _playbackTimerTask = null;

    /**
     * Extra moppet on the first speed gauge's track whose target is this fragment. Played-back
     * speed therefore reaches sourceValueUpdated and the layout's speed readout as well as the
     * gauge itself.
     */
    private PlaybackMoppet _speedPlaybackMoppet = null;

    /**
     * Sets the title and the analytics tracking name. onViewCreated switches the tracking name to
     * "recorded_dashboard" in playback mode.
     */
    public DashboardFragment() {
        super();

        _titleResourceId = R.string.Title_Dashboard;
        _trackingTitle = "dashboard";
    }

    /**
     * Returns the larger of the stored recording length and every playback moppet's actual track
     * length. For example, a stored 30.0 s with tracks of 29.8 s and 31.2 s gives 31.2 s. It reads
     * _dashboardRecording without a check, so callers reach it only in playback mode.
     */
    private float totalRecordingTime() {
        float recordingLength = _dashboardRecording.get_lengthValue();

        if (!_playbackMoppets.isEmpty()) {
            for (PlaybackMoppet moppet : _playbackMoppets) {
                if (moppet.actualRecordingLength > recordingLength) {
                    recordingLength = moppet.actualRecordingLength;
                }
            }
        }
        return recordingLength;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Finds the three containers and hides the modal and playback-overlay containers until
        // they are used. The layout view itself is added later, in onResume.
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        _layoutContainer = rootView.findViewById(R.id.dashboard_layout_container);
        if (_layoutContainer != null) {
            ViewTreeObserver viewTreeObserver = _layoutContainer.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // One-shot listener that removes itself on the first global layout pass and does
                // nothing else.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver viewTreeObserver = _layoutContainer.getViewTreeObserver();
                        viewTreeObserver.removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }

        _modalContainer = rootView.findViewById(R.id.dashboard_modal_container);
        if (_modalContainer != null) {
            _modalContainer.setVisibility(View.GONE);
        }

        _playbackOverlayContainer = rootView.findViewById(R.id.dashboard_playback_overlay_container);
        if (_playbackOverlayContainer != null) {
            _playbackOverlayContainer.setVisibility(View.GONE);
        }

        _playbackOverlayTextView = rootView.findViewById(R.id.dashboard_playback_textview);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A "recording" argument holds the id of a managed recording object. Loading it here,
        // before onResume, is what puts the fragment into playback mode.
        Bundle args = getArguments();
        if (args != null) {
            String recordingID = args.getString("recording");
            if (recordingID != null) {
                _trackingTitle = "recorded_dashboard";
                _dashboardRecording = ((TLDashboardRecording) (ManagedObjectContext.sharedContext
                        .getManagedObjectWithId(recordingID)));
            }
        }
        // Sets the grid background as the default; backgroundForLayout later gives the layout view
        // the image for the chosen layout.
        _activity.loadBackground(R.drawable.dashboard_grid_grid_background_dark);
    }

    @Override
    public void onStart() {
        super.onStart();

        MainViewModel.i.log(Log.INFO, TAG, "Dashboard onStart");

        // Registers seven notification names. onStop removes the same seven, so the two lists must
        // be kept in step, and handleNotification acts on only three of them.
        if (_activity != null && _mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
            _mainViewModel.notificationCenter.addObserver(this, "TLActiveVehicleChangedNotification");
            _mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
            _mainViewModel.notificationCenter.addObserver(this, "TLEscStatusChangedNotification");
            _mainViewModel.notificationCenter.addObserver(this, "TLSpsStatusChangedNotification");
            _mainViewModel.notificationCenter.addObserver(this, "kKey_HelpShowChange");
            _mainViewModel.notificationCenter.addObserver(this, "TLAudioRecordingPermissionGrantedNotification");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (_activity != null && _mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.removeObserver(this,
                    "TLLinkAvailabilityChangedNotification");
            _mainViewModel.notificationCenter.removeObserver(this,
                    "TLActiveVehicleChangedNotification");
            _mainViewModel.notificationCenter.removeObserver(this,
                    "TLReceiverStatusChangedNotification");
            _mainViewModel.notificationCenter.removeObserver(this,
                    "TLEscStatusChangedNotification");
            _mainViewModel.notificationCenter.removeObserver(this,
                    "TLSpsStatusChangedNotification");
            _mainViewModel.notificationCenter.removeObserver(this,
                    "kKey_HelpShowChange");
            _mainViewModel.notificationCenter.removeObserver(this,
                    "TLAudioRecordingPermissionGrantedNotification");
        }

        // stopPlayback returns at once when already Stopped, which is always the case in live
        // mode. The edit timeout is cancelled here so it cannot fire after the fragment stops.
        stopPlayback();

        if (_editModeTimeoutTimer != null) {
            _editModeTimeoutTimer.cancel();
            _editModeTimeoutTimerTask.cancel();
            _editModeTimeoutTimer = null;
            _editModeTimeoutTimerTask = null;
        }
    }

    /**
     * Playback mode is defined purely by whether a recording was loaded from the arguments.
     */
    public boolean isPlaybackMode() {
        return _dashboardRecording != null;
    }

    @Override
    public void onResume() {
        MainViewModel.i.log(Log.INFO, TAG, "Dashboard onResume");

        super.onResume();

        _activity.navBar.setDelegate(this);

        // The layout view is built once per fragment instance and reused on later resumes. The
        // second constructor argument tells it whether it is in playback mode, and it is wired to
        // this fragment as both delegate and data source.
        if (_layoutView == null) {
            _layoutView = new DashboardLayoutView(_layoutContainer.getContext(), (_dashboardRecording != null));
            _layoutView.dashboard = activeDashboard;
            _layoutView.delegate = this;
            _layoutView.dataSource = this;
            _layoutContainer.addView(_layoutView);
        }

        // The email-CSV action is offered only when <guid>.csv exists in the app's files directory
        // and is not empty. handleAction checks the file again before sharing it.
        if (_dashboardRecording != null) {
            String fname = _activity.getFilesDir().getAbsolutePath() + "/"
                    + _dashboardRecording.get_guid() + ".csv";
            File checkFile = new File(fname);
            if (checkFile.exists() && checkFile.length() > 0) {
                _activity.navBar.setActionText(StringUtil.loc(R.string.Button_EmailCSVData));
            } else {
                _activity.navBar.setActionText("");
            }

            // Create playback controls
            View layoutView = _activity.toolBar.setLayout(R.layout.toolbar_recording_layout);
            if (layoutView != null) {
                _playPauseImageButton = (ImageButton) layoutView.findViewById(R.id.toolbar_recording_playpause_imagebutton);
                if (_playPauseImageButton != null) {
                    _playPauseImageButton
                            .setOnClickListener((View view) -> {
                                // Each play/pause tap restarts the 3-second hide timer, so the
                                // controls stay visible while the user is using them.
                                if (_editModeTimeoutTimer != null) {
                                    _editModeTimeoutTimer.cancel();
                                    _editModeTimeoutTimerTask.cancel();
                                }

                                _editModeTimeoutTimerTask = new editModeTimeoutTimerTask();
                                _editModeTimeoutTimer = new Timer(false);
                                _editModeTimeoutTimer.schedule(_editModeTimeoutTimerTask, (long) (kShowHideTimeout * 1000));

                                // A tap from Stopped starts playback from the beginning, while
                                // from Playing or Paused it toggles between pausing and resuming.
                                switch (_playbackState) {
                                    case Stopped:
                                        startPlayback();
                                        break;
                                    case Playing:
                                        pausePlayback();
                                        break;
                                    case Paused:
                                        resumePlayback();
                                        break;
                                }
                            });
                }

                _playbackSeekBar = (SeekBar) layoutView.findViewById(R.id.toolbar_recording_seekbar);
                if (_playbackSeekBar != null) {
                    _playbackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Starting a drag saves the state, starts playback if it was stopped
                            // so the moppets are loaded, then pauses. A drag from Stopped
                            // therefore ends Paused at the chosen point.
                            _previousPlaybackState = _playbackState;
                            if (_playbackState == PlaybackState.Stopped) {
                                startPlayback();
                            }

                            // The flag is set before pausePlayback so the paused overlay is not
                            // shown while scrubbing. The playback tick then reads the time from
                            // the bar.
                            _updatingTimeSlider = true;
                            pausePlayback();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            _updatingTimeSlider = false;

                            // Only a drag that began while Playing resumes on release; a drag from
                            // Paused or Stopped stays paused.
                            if (_previousPlaybackState == PlaybackState.Playing) {
                                resumePlayback();
                            }

                            // Restarts the hide timer once the drag ends, since hideEditControls
                            // leaves the bars up while dragging.
                            showEditControls();
                        }
                    });
                }
            }
        } else {

            // Live mode: the nav action opens dashboard selection and the toolbar holds theme,
            // lights, record, stop and instant-replay buttons.
            _activity.navBar.setActionText(R.string.Title_SelectDashboard);

            View layoutView = _activity.toolBar.setLayout(R.layout.toolbar_dashboard_layout);
            if (layoutView != null) {
                _themeButton = (Button) layoutView.findViewById(R.id.toolbar_dashboard_theme_button);
                if (_themeButton != null) {
                    _themeButton.setOnClickListener((View view) -> chooseThemeSelected());
                }

                _lightsButton = (Button) layoutView.findViewById(R.id.toolbar_dashboard_lights_button);
                if (_lightsButton != null) {
                    _lightsButton.setOnClickListener((View view) -> lightsButtonTouched());
                }

                _recordButton = (Button) layoutView.findViewById(R.id.toolbar_dashboard_record_button);
                if (_recordButton != null) {
                    _recordButton.setOnClickListener((View view) -> {
                        // The recording-mode checks make a repeated record tap, or a stop tap
                        // while idle, do nothing.
                        if (!_recordingMode) {
                            startRecording();
                        }
                    });
                }

                _stopButton = (Button) layoutView.findViewById(R.id.toolbar_dashboard_stop_button);
                if (_stopButton != null) {
                    _stopButton.setOnClickListener((View view) -> {
                        if (_recordingMode) {
                            stopRecording();
                        }
                    });
                }

                _instantReplayButton = (Button) layoutView.findViewById(R.id.toolbar_dashboard_instant_replay_button);
                if (_instantReplayButton != null) {
                    _instantReplayButton.setOnClickListener(view->
                    {
                        // Instant replay snapshots up to the last 60 s held by each gauge's record
                        // moppet without stopping them. It builds a recording and a CSV file from
                        // that data, then asks the user for a name.
                        if (activeDashboard == null) {
                            return;
                        }

                        TLDashboardRecording dashboardRecording = TLDashboardRecording
                                .dashboardRecordingInstantReplayFromDashboard(activeDashboard);

                        _previousDashboardRecording = dashboardRecording;

                        TLGaugeInstance[] gauges = activeDashboard.get_gauges();

                        final CSVDataFile csvData = new CSVDataFile();

                        for (GaugeView gaugeView : _layoutView.gaugeViews) {
                            RecordMoppet recordMoppet = gaugeView.recordMoppet;
                            if (recordMoppet != null) {
                                // The gauge instance is looked up by the view's position. The
                                // column name takes the form "<sensor name>[pos:<position>]", for
                                // example "Voltage[pos:3]", and is used only when a sensor is
                                // attached.
                                TLGaugeInstance gaugeInstance = TLGaugeInstance.gaugeInstanceForPosition(gaugeView.position, gauges);
                                TLSensorInstance sensorInstance = null;
                                if (gaugeInstance != null) {
                                    sensorInstance = gaugeInstance.get_sensorInstance();
                                }
                                if (sensorInstance != null) {
                                    recordMoppet.name = String.format(Locale.US, "%s[pos:%d]", sensorInstance.get_name(), gaugeView.position);
                                }

                                // Each gauge gets its own track whose file name combines guid,
                                // gauge type and position, for example
                                // "recordings_<guid>_speed_2.track".
                                TLTelemetryRecordingTrack recordingTrack = TLTelemetryRecordingTrack.createRecordingTrack();
                                recordMoppet.guid = dashboardRecording.get_guid();
                                recordMoppet.position = gaugeView.position;
                                recordMoppet.recordingTrack = recordingTrack;
                                recordMoppet.type = gaugeView.gauge.get_typeName();

                                dashboardRecording.add_tracksObject(recordingTrack);

                                recordingTrack.set_position(gaugeView.position);
                                recordingTrack.set_timeSeriesPath(String.format(Locale.US,
                                        "recordings_%s_%s_%d.track",
                                        recordMoppet.guid, recordMoppet.type, recordMoppet.position));

                                // Each gauge overwrites the recording length, so the last gauge
                                // visited sets it. The value is capped at 60 s, so a moppet
                                // holding 75 s gives 60.
                                final float maxRecordLength = 60.0f;
                                dashboardRecording.set_length(Math.min(maxRecordLength, recordMoppet.recordingLength()));

                                // save returns the samples it kept, and CSV columns are added only
                                // when it returns samples and the position has a gauge instance.
                                Object[] av = recordMoppet.save(maxRecordLength);
                                if (av != null && gaugeInstance != null) {
                                    String gaugeType = gaugeInstance.get_gauge().get_typeName();
                                    // Speed and GPS gauges produce two columns, raw mph and km/h,
                                    // for example 60 mph becomes 96.56 km/h. Non-numeric samples
                                    // are left out of the km/h column only, so it can be shorter
                                    // than the mph column.
                                    boolean isSpeed = gaugeType.equals("speed") || gaugeType.equals("gps");
                                    boolean isTemp = gaugeType.equals("temp");
                                    if (isSpeed) {
                                        ArrayList<Float> kmValues = new ArrayList<>(av.length);
                                        for (Object val : av) {
                                            if (val instanceof Number) {
                                                float convertedVal = ((Number) val).floatValue() * 1.60934f;
                                                kmValues.add(convertedVal);
                                            }
                                        }

                                        // Convert arraylist to array
                                        Float[] kmArray = new Float[kmValues.size()];
                                        kmValues.toArray(kmArray);

                                        csvData.addSample(av, String.format("%s(mph)", recordMoppet.name));
                                        csvData.addSample(kmArray, String.format("%s(km/h)", recordMoppet.name));
                                    } else if (isTemp) {
                                        ArrayList<Float> cValues = new ArrayList<>(av.length);
                                        for (Object val : av) {
                                            if (val instanceof Number) {
                                                float fTemp = ((Number) val).floatValue();
                                                // Only readings above zero are converted from
                                                // Fahrenheit, for example 212 becomes 100 and 50
                                                // becomes 10. Zero and negative readings are copied
                                                // unchanged, so -4 stays -4 in the celsius column.
                                                if (fTemp > 0) {
                                                    // Convert fahrenheit to celsius
                                                    float convertedVal = (fTemp - 32) / 1.8f;
                                                    cValues.add(convertedVal);
                                                } else {
                                                    cValues.add(fTemp);
                                                }
                                            }
                                        }

                                        // Convert arraylist to array
                                        Float[] cArray = new Float[cValues.size()];
                                        cValues.toArray(cArray);

                                        csvData.addSample(av, String.format("%s(fahrenheit)", recordMoppet.name));
                                        csvData.addSample(cArray, String.format("%s(celsius)", recordMoppet.name));
                                    } else {
                                        // Other gauge types are written unconverted
                                        csvData.addSample(av, recordMoppet.name);
                                    }
                                }
                            }
                        }

                        // The CSV is written as <guid>.csv and skipped when the guid is null or
                        // empty. A write failure is logged and reported, and the naming dialog is
                        // still shown.
                        try {
                            MainViewModel.i.log(Log.DEBUG, TAG, "Saving CSV recordings data...");
                            String guid = dashboardRecording.get_guid();
                            if (guid != null && !guid.isEmpty()) {
                                csvData.writeWithFilepath(guid + ".csv");
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        showNamingAlert();
                    });
                }

                if (_recordingMode) {
                    _recordButton.setVisibility(View.GONE);
                    _stopButton.setVisibility(View.VISIBLE);
                    _instantReplayButton.setVisibility(View.GONE);

                    _activity.backDisabled = true;
                    _activity.navBar.showBackButton(false);
                } else {
                    _recordButton.setVisibility(View.VISIBLE);
                    _stopButton.setVisibility(View.GONE);
                    _instantReplayButton.setVisibility(View.VISIBLE);

                    _activity.backDisabled = false;
                    _activity.navBar.showBackButton(true);
                }
            }
        }

        reloadData();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (_dashboardRecording != null) {
            _activity.toolBar.setVisibility(View.GONE);
            stopPlayback();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        for (InputMoppet moppet : _inputMoppetList) {
            moppet.close();
        }
        _inputMoppetList.clear();
    }

    /**
     * Asks for a name for _previousDashboardRecording. The dialog cannot be dismissed except by
     * its Save or Cancel button.
     */
    private void showNamingAlert() {
        if (_activity == null) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(_activity);
        final EditText input = new EditText(_activity);

        alertDialog.setTitle(R.string.Dashboard_Alert_RecordingName_Title);

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Limits names to 32 characters. The hint shows the recording's current name, which Save
        // falls back to when the field is left empty.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});

        if (_previousDashboardRecording != null) {
            input.setHint(_previousDashboardRecording.get_recordingName());
        }

        alertDialog.setView(input);

        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.Button_Save, (dialog, which) -> {
            Editable text = input.getText();
            if (text != null) {
                String name = text.toString();
                // An empty entry keeps the recording's existing name.
                if (name.isEmpty() && _previousDashboardRecording != null) {
                    name = _previousDashboardRecording.get_recordingName();
                }
                final String testName = name;
                // check uniqueness
                String recordingName = String.format("%s", testName);
                // A uniqueness check runs only when the name differs from the hint. It appends a
                // counter to the base name, so if "Run" is taken it tries "Run(1)", then "Run(2)".
                // testName keeps the base, so suffixes never stack into "Run(1)(2)".
                if (!recordingName.equals(input.getHint().toString())) {
                    int ii = 1;

                    while (TLDashboardRecording.recordingFromName(name) != null) {
                        name = String.format(Locale.US, "%s(%d)", testName, ii);
                        ii++;
                    }
                }
                if (_previousDashboardRecording != null) {
                    _previousDashboardRecording.set_recordingName(name);
                }
                // Commits the rename together with the tracks added while building the recording,
                // then reloads on the UI thread so the title reflects the change.
                ManagedObjectContext.sharedContext.commitChanges();

                if (_activity != null) {
                    _activity.runOnUiThread(this::reloadData);
                }
            }

            // Both buttons restore the idle toolbar: record and instant replay are shown and stop
            // is hidden.
            _recordButton.setVisibility(View.VISIBLE);
            _instantReplayButton.setVisibility(View.VISIBLE);
            _stopButton.setVisibility(View.GONE);
        });

        alertDialog.setNegativeButton(R.string.Button_Cancel,  (dialog, which) -> {
            if (_previousDashboardRecording != null) {
                // Cancel deletes the recording object and commits. The CSV and audio files already
                // written are not touched here.
                ManagedObjectContext.sharedContext.deleteObject(_previousDashboardRecording);
                _previousDashboardRecording = null;

                ManagedObjectContext.sharedContext.commitChanges();
            }

            _recordButton.setVisibility(View.VISIBLE);
            _instantReplayButton.setVisibility(View.VISIBLE);
            _stopButton.setVisibility(View.GONE);
        });

        alertDialog.show();
    }

    /**
     * Picks the active dashboard, stores its name, sets the title, rebuilds the gauges, hides the
     * controls and, in playback mode, starts playback.
     */
    private void reloadData() {

        _dashboardTheme = _mainViewModel.sharedSettings.getString("kKey_Dashboard_Theme", "dark");

        String selectedDashboardName = _mainViewModel.sharedSettings.getString("selectedDashboardName", null);
        TLVehicle vehicle = _link.vehicle;
        // The vehicle's selected dashboard comes first, and in playback mode the recording's own
        // dashboard replaces it.
        TLDashboard selectedDashboard = vehicle.get_selectedDashboard();
        if (_dashboardRecording != null) {
            selectedDashboard = _dashboardRecording.get_dashboard();
        }

        if (selectedDashboard != null) {
            // If we have a selectedDashboard, use it unconditionally
            activeDashboard = selectedDashboard;

        } else {
            TLVehicleModel model = vehicle.get_model();
            TLDashboard[] dashboardList = null;

            if (model != null) {
                dashboardList = model.get_dashboards();
            }
            // Without a selection, the fallback is the model's first dashboard, unless one matches
            // the name saved by an earlier run.
            if (dashboardList != null && dashboardList.length > 0) {
                // Pick the first dashboard in the list as default, unless a
                // dashboard with the saved name is found below
                activeDashboard = dashboardList[0];

                // Try to set the selected dashboard from PREVIOUS runs
                for (TLDashboard dashboard : dashboardList) {
                    // The comparison ignores case. A missing saved name is passed as null, which
                    // never matches, so the first dashboard stays selected.
                    if (dashboard.get_name().equalsIgnoreCase(selectedDashboardName)) {
                        activeDashboard = dashboard;
                        vehicle.set_selectedDashboardObject(dashboard);
                        break;
                    }
                }
            }
        }
        if (activeDashboard == null) {
            // We can't do much without an active dashboard
            return;
        }
        // Saves the chosen name so that a later run's fallback can find it again.
        _mainViewModel.sharedSettings
                .edit()
                .putString("selectedDashboardName", activeDashboard.get_name())
                .apply();

        if (_dashboardRecording == null) {
            String dashName = activeDashboard.get_name();
            // Dashboards whose name contains "Cluster" share one localized title; others localize
            // their own name. In playback mode the recording's name is shown instead, when it has
            // one.
            if (dashName.contains("Cluster")) {
                _activity.navBar.setTitle(StringUtil.loc(R.string.Dashboard_GaugeClusterDashboard));
            } else {
                _activity.navBar.setTitle(StringUtil.loc(activeDashboard.get_name()));
            }
        } else {
            String recordingName = _dashboardRecording.get_recordingName();
            if (recordingName != null && !recordingName.isEmpty()) {
                _activity.navBar.setTitle(_dashboardRecording.get_recordingName());
            }
        }

        // Gauge views are not rebuilt while recording, since that would close the input moppets
        // feeding the recording.
        if (!_recordingMode) {
            refreshDashboard();
        }

        hideEditControls();

        // In playback mode, each reload starts playback automatically; startPlayback returns early
        // when already playing.
        if (_dashboardRecording != null) {
            startPlayback();
        }
    }

    /**
     * Input moppets from the previous build are closed, and the gauge-view cache is cleared so
     * layout reload asks gaugeViewForPosition for new views.
     */
    private void refreshDashboard() {
        // Input moppets from the previous build are closed, since fresh ones are created below.
        for (InputMoppet moppet : _inputMoppetList) {
            moppet.close();
        }
        _inputMoppetList.clear();

        _activeGaugeViewList.clear();

        _dashboardTheme = _mainViewModel.sharedSettings.getString("kKey_Dashboard_Theme", "dark");

        int numberOfSockets = 0;
        if (activeDashboard != null) {

            // Sends a "dashboard"/"refresh" analytics event labelled with the dashboard name and a
            // value of 0.
            if (MainViewModel.i != null) {
                String dashboardName = activeDashboard.get_name();
                long length = 0;

                MainViewModel.i.sendEventWithCategory("dashboard",
                        "refresh",
                        dashboardName,
                        length);
            }

            TLDashboardLayout layout = activeDashboard.get_layout();

            if (layout != null) {
                numberOfSockets = layout.get_socketsCount();
            }
        }

        // Layouts with exactly 1 or 9 sockets show the lights button in place of the theme button.
        // For example, 9 sockets shows lights and hides theme, while 4 sockets does the opposite.
        boolean showsLightsButton = (numberOfSockets == 1 || numberOfSockets == 9);

        if (_layoutView != null) {
            _layoutView.dashboard = activeDashboard;
            _layoutView.reloadData();

            // updateLayout runs only on refreshes after the first; both branches end with
            // _firstShowing false.
            if (!_firstShowing) {
                _layoutView.updateLayout();
                _firstShowing = false;
            }
            _firstShowing = false;
        }

        if (_dashboardRecording == null) {
            // In live mode, a slot-0 speed input moppet reports to this fragment, so
            // sourceValueUpdated can update the layout's speed readout. This is separate from the
            // per-gauge input moppets.
            InputMoppet speedMoppet = InputMoppet.inputMoppetForInputType("speed", 0);
            if (speedMoppet != null) {
                _inputMoppetList.add(speedMoppet);

                speedMoppet.telemetrySource = _link.telemetryDemux;
                speedMoppet.moppetTarget = this;
            }
        }

        if (_dashboardRecording == null) {
            if (!showsLightsButton) {
                if (_lightsButton != null) {
                    _lightsButton.setVisibility(View.GONE);
                    _lightsButton.setClickable(false);
                }
                if (_themeButton != null) {
                    _themeButton.setVisibility(View.VISIBLE);
                    _themeButton.setClickable(true);
                }
            } else {
                if (_lightsButton != null) {
                    _lightsButton.setVisibility(View.VISIBLE);
                    _lightsButton.setClickable(true);
                }
                if (_themeButton != null) {
                    _themeButton.setVisibility(View.GONE);
                    _themeButton.setClickable(false);
                }
            }
        }
    }

    /**
     * Returns the screen to its plain dashboard state after a modal fragment: the modal container
     * is hidden, the nav bar texts and delegate are reset, the bars are hidden and the gauges are
     * rebuilt.
     */
    void prepareForViewAppearing() {
        if (_activity == null || _activity.navBar == null) {
            return;
        }

        MainViewModel.i.log(Log.INFO, TAG,"Preparing for view appearing...");

        _modalContainer.setVisibility(View.GONE);

        if (backTitle != null && !backTitle.isEmpty()) {
            _activity.navBar.setBackText(backTitle);
        } else {
            _activity.navBar.setBackText(R.string.Title_Back);
        }

        _activity.navBar.setTitle(getLocalizedTitle());

        // The action text matches onResume: email CSV in playback mode, dashboard selection in
        // live mode.
        if (_dashboardRecording != null) {
            _activity.navBar.setActionText(R.string.Button_EmailCSVData);
        } else {
            _activity.navBar.setActionText(R.string.Title_SelectDashboard);
        }
        _activity.navBar.setDelegate(this);
        _activity.navBar.setHelpFragment(TAG);
        hideNavBar();
        refreshDashboard();
    }

    @Override
    public TLGaugeInstance gaugeInstanceForPosition(int position) {
        if (activeDashboard == null) {
            return null;
        }

        TLGaugeInstance[] gauges = activeDashboard.get_gauges();

        return TLGaugeInstance.gaugeInstanceForPosition(position, gauges);
    }

    /**
     * Toggles edit mode and pushes the new state and label visibility to the layout view before
     * reloading it.
     */
    private void editButtonTouched() {
        _editMode = !_editMode;

        if (_layoutView != null) {
            _layoutView.setEditMode(_editMode);
            _layoutView.showGaugeLabels(_editMode);
            _layoutView.reloadData();
        }
    }

    private void resetButtonTouched()
    {

    }

    /**
     * True only when the activity and its nav bar exist and the nav bar is visible.
     */
    public boolean showingNavBar() {
        return _activity != null &&
                _activity.navBar != null &&
                _activity.navBar.getVisibility() == View.VISIBLE;
    }

    public boolean showingToolBar() {
        return _activity != null &&
                _activity.navBar != null &&
                _activity.toolBar.getVisibility() == View.VISIBLE;
    }

    /**
     * The show and hide helpers check the current visibility first, so repeated calls change
     * nothing.
     */
    public void showNavBar() {
        if (_activity != null &&
                _activity.navBar != null &&
                _activity.toolBar != null) {

            if (!showingNavBar()) {
                _activity.navBar.setClickable(true);
                _activity.navBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hiding the nav bar hides the toolbar with it; showToolbar must be called separately to bring
     * the toolbar back.
     */
    public void hideNavBar() {
        if (_activity != null &&
                _activity.navBar != null &&
                _activity.toolBar != null) {

            if (showingNavBar()) {
                _activity.navBar.setClickable(false);
                _activity.navBar.setVisibility(View.GONE);
                _activity.toolBar.setVisibility(View.GONE);
            }
        }
    }

    public void showToolbar() {
        if (_activity != null &&
                _activity.navBar != null &&
                _activity.toolBar != null) {

            if (!showingToolBar()) {
                _activity.toolBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideToolBar() {
        if (_activity != null &&
                _activity.navBar != null &&
                _activity.toolBar != null) {

            if (showingToolBar()) {
                _activity.toolBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows labels, bars and edit buttons, and restarts the 3 s timer whose task calls
     * hideEditControls. Each call pushes the hide back by a full 3 s.
     */
    public void showEditControls() {
        if (_layoutView != null) {
            _layoutView.showGaugeLabels(true);
        }

        // Cancel any timers to determine if showing/hiding is needed
        if (_editModeTimeoutTimer != null) {
            _editModeTimeoutTimer.cancel();
            _editModeTimeoutTimerTask.cancel();
        }

        // Set a new timer to determine if showing/hiding
        _editModeTimeoutTimerTask = new editModeTimeoutTimerTask();
        _editModeTimeoutTimer = new Timer(false);
        _editModeTimeoutTimer.schedule(_editModeTimeoutTimerTask, (long) (kShowHideTimeout * 1000));

        if (!_editMode) {
            _editMode = true;
        }

        if (_layoutView != null) {
            _layoutView.setEditMode(true);
        }

        showNavBar();
        showToolbar();
    }

    /**
     * Cancels the timer, leaves edit mode and hides the labels. The nav bar stays up while help is
     * showing or a modal fragment is visible. Nothing is hidden while the seek bar is being
     * dragged.
     */
    public void hideEditControls() {
        if (_activity == null || _activity.navBar == null) {
            return;
        }

        // Cancel any timers to determine if showing/hiding is needed
        if (_editModeTimeoutTimer != null) {
            _editModeTimeoutTimer.cancel();
            _editModeTimeoutTimerTask.cancel();
            _editModeTimeoutTimer = null;
            _editModeTimeoutTimerTask = null;
        }

        if (_editMode) {
            _editMode = false;
        }

        if (_layoutView != null) {
            _layoutView.showGaugeLabels(false);
            _layoutView.setEditMode(false);
        }

        if (!_updatingTimeSlider) {
            if (!_activity.navBar.showingHelp && _modalContainer.getVisibility() != View.VISIBLE) {
                hideNavBar();
            }
            hideToolBar();
        }
    }

    /**
     * A tap toggles the controls: the first tap shows them and the next tap, or the timeout, hides
     * them.
     */
    public void screenTapped() {
        if (!_editMode) {
            showEditControls();
        } else {
            hideEditControls();
        }
    }

    /**
     * Picks the background by the layout's background path. Paths starting with "grid" or
     * "largegauge" get their own images, and "background_with_logo" gets the onyx image only with
     * the onyx theme. Every other case, including no dashboard or layout, gets the dark logo
     * background.
     */
    @Override
    public int backgroundForLayout() {
        if (activeDashboard != null) {
            TLDashboardLayout layout = activeDashboard.get_layout();
            if (layout != null) {
                String backgroundImageName = layout.get_layoutBackgroundPath();
                if (backgroundImageName != null && !backgroundImageName.isEmpty()) {
                    if (backgroundImageName.startsWith("grid")) {
                        return R.drawable.dashboard_grid_grid_background_dark;
                    } else if (backgroundImageName.startsWith("largegauge")) {
                        return R.drawable.dashboard_largegauge_largegauge_background;
                    } else if (backgroundImageName.contains("background_with_logo")) {
                        if (_dashboardTheme.equals("onyx")) {
                            return R.drawable.dashboard3_background_with_logo_onyx;
                        }
                    }
                }
            }
        }
        return R.drawable.dashboard3_background_with_logo_dark;
    }

    /**
     * Resolves the socket's background image to a drawable id, returning 0 when there is no
     * activity, no socket or no drawable of that name. It reads activeDashboard and its layout
     * without checks, so both must be set.
     */
    @Override
    public int socketImageForPosition(int position) {
        int resId = 0;
        if (_activity != null) {
            Context context = _activity.getBaseContext();
            TLDashboardSocket socket = TLDashboardSocket.socketForPosition(
                    position,
                    activeDashboard.get_layout().get_sockets());
            if (socket != null) {
                String resName =
                        StringUtil.resConvert(socket.get_socketBackgroundPath());
                // The cache is read only on API 24 and later; older devices look the name up each
                // time, although found ids are still stored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Integer resourceId = resourceMap.get(resName);
                    if (resourceId != null) {
                        resId = resourceId;
                    }
                }
                if (resId == 0) {
                    resId = context.getResources().getIdentifier(
                            "drawable/" + resName, null, context.getPackageName());
                    if (resId != 0) {
                        resourceMap.put(resName, resId);
                    }
                }
            }
        }
        return resId;
    }

    /**
     * Builds the drawable name as "dashboard_grid_" plus the converted background path plus "_"
     * plus the theme. For example, a converted path "speedo_bg" with the onyx theme gives
     * "dashboard_grid_speedo_bg_onyx". It returns 0 when the position has no gauge or no drawable
     * matches.
     */
    @Override
    public int gaugeBackgroundImageForPosition(int position) {
        Context context = _activity.getBaseContext();

        TLGaugeInstance gaugeInstance = null;
        if (activeDashboard != null) {
            gaugeInstance = TLGaugeInstance.gaugeInstanceForPosition(position, activeDashboard.get_gauges());
        }

        if (gaugeInstance == null) {
            return 0;
        }

        TLGauge gauge = gaugeInstance.get_gauge();
        if (gauge == null) {
            return 0;
        }

        int rv = 0;
        String resName = String.format("dashboard_grid_%s_%s",
                StringUtil.resConvert(gauge.get_backgroundImagePath()),
                _dashboardTheme);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Integer resourceId = resourceMap.get(resName);
            if (resourceId != null) {
                rv = resourceId;
            }
        }
        if (rv == 0) {
            rv = context.getResources().getIdentifier(
                    "drawable/" + resName,
                    null, context.getPackageName());
            if (rv != 0) {
                resourceMap.put(resName, rv);
            }
        }
        return rv;
    }

    /**
     * Builds the face image name in the same way as the background. A found id is not stored in
     * resourceMap here, so the cache only helps names stored by the other lookups.
     */
    @Override
    public int gaugeForegroundImageForPosition(int position) {
        Context context = _activity.getBaseContext();

        TLGaugeInstance gaugeInstance = null;
        if (activeDashboard != null) {
            gaugeInstance = TLGaugeInstance.gaugeInstanceForPosition(position, activeDashboard.get_gauges());
        }

        if (gaugeInstance == null) {
            return 0;
        }

        TLGauge gauge = gaugeInstance.get_gauge();
        if (gauge == null) {
            return 0;
        }
        int rv = 0;

        String resName = String.format("dashboard_grid_%s_%s",
                StringUtil.resConvert(gauge.get_faceImagePath()),
                _dashboardTheme);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Integer resourceId = resourceMap.get(resName);
            if (resourceId != null) {
                rv = resourceId;
            }
        }
        if (rv == 0) {
            rv = context.getResources().getIdentifier("drawable/" + resName, null, context.getPackageName());
        }
        return rv;
    }

    /**
     * An existing gauge gets a wrench button and an empty socket gets a plus button. The position
     * is kept in the view tag so the layout can report which socket was touched.
     */
    @Override
    public ImageButton editButtonForPosition(int position) {
        Context context = _activity.getBaseContext();

        TLGaugeInstance gaugeInstance = activeDashboard != null ?
                TLGaugeInstance.gaugeInstanceForPosition(position, activeDashboard.get_gauges()) :
                null;

        ImageButton button = new ImageButton(context);
        button.setBackgroundColor(Color.TRANSPARENT);
        if (gaugeInstance != null) {
            button.setImageResource(R.drawable.dashboard_common_button_wrench_selector);
        } else {
            button.setImageResource(R.drawable.dashboard_common_plus_selector);
        }
        button.setTag(R.string.tag_edit_button, position);

        return button;
    }

    /**
     * Only grid gauges get a reset button; every other position returns null.
     */
    @Override
    public ImageButton resetButtonForPosition(int position) {
        Context context = _activity.getBaseContext();

        TLGaugeInstance gaugeInstance = activeDashboard != null ?
                TLGaugeInstance.gaugeInstanceForPosition(position, activeDashboard.get_gauges()) :
                null;

        if (gaugeInstance == null) {
            return null;
        }

        TLGauge gauge = gaugeInstance.get_gauge();

        ImageButton button = null;

        if (gauge instanceof TLGridGauge) {
            button = new ImageButton(context);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setImageResource(R.drawable.dashboard_common_button_refresh_selector);
            button.setTag(R.string.tag_reset_button, position);
        }

        return button;
    }

    /**
     * Grid and large gauges carry no name label. Other gauges get a centred white 18 dip label
     * with the localized sensor name, or an empty label when no sensor is attached.
     */
    @Override
    public TextView nameLabelForPosition(int position) {
        TLGaugeInstance gaugeInstance = activeDashboard != null ?
                TLGaugeInstance.gaugeInstanceForPosition(position, activeDashboard.get_gauges()) :
                null;

        if (gaugeInstance == null) {
            return null;
        }

        TLGauge gauge = gaugeInstance.get_gauge();
        if (gauge == null || gauge instanceof TLGridGauge || gauge instanceof TLLargeGauge) {
            return null;
        }

        TLSensorInstance sensorInstance = gaugeInstance.get_sensorInstance();

        TextView label = new TextView(_activity);

        label.setBackgroundColor(Color.TRANSPARENT);
        if (sensorInstance != null) {
            String name = sensorInstance.get_name();
            label.setText(StringUtil.loc(name));
        } else {
            label.setText("");
        }
        label.setTextColor(Color.WHITE);

        float pixels = 18f;
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, pixels);
        label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        label.setTag(R.string.tag_gauge_label, position);
        return label;
    }

    @Override
    public TLGaugeInstance[] gauges() {
        if (activeDashboard == null) {
            return null;
        }
        return activeDashboard.get_gauges();
    }

    @Override
    public TLDashboardSocket[] sockets() {
        if (activeDashboard == null) {
            return null;
        }

        TLDashboardLayout layout = activeDashboard.get_layout();
        if (layout == null) {
            return null;
        }

        TLDashboardSocket[] sockets = layout.get_sockets();
        if (sockets == null) {
            return null;
        }

        return sockets;
    }

    @Override
    public int numberOfGauges() {
        if (activeDashboard == null) {
            return 0;
        }

        TLGaugeInstance[] gauges = activeDashboard.get_gauges();
        if (gauges == null) {
            return 0;
        }

        return gauges.length;
    }

    @Override
    public int numberOfSockets() {
        if (activeDashboard == null) {
            return 0;
        }

        TLDashboardLayout layout = activeDashboard.get_layout();
        if (layout == null) {
            return 0;
        }

        TLDashboardSocket[] sockets = layout.get_sockets();
        if (sockets == null) {
            return 0;
        }

        return sockets.length;
    }

    /**
     * Returns the gauge definition at a position, or null if there is no dashboard or no gauge
     * there.
     */
    @Override
    public TLGauge gaugeForPosition(int position) {
        if (activeDashboard == null) {
            return null;
        }

        TLGaugeInstance gaugeInstance = TLGaugeInstance
                .gaugeInstanceForPosition(position, activeDashboard.get_gauges());
        if (gaugeInstance == null) {
            return null;
        }

        return gaugeInstance.get_gauge();
    }

    /**
     * Builds or reuses the gauge view for a position and wires its data path. It returns null when
     * there is no context, no dashboard, no gauge instance or no gauge, and returns the cached
     * view when one exists for the same gauge and position.
     */
    @Override
    public GaugeView gaugeViewForPosition(int position) {
        if (_activity == null) {
            return null;
        }

        Context context = _activity.getBaseContext();
        if (context == null) {
            return null;
        }

        if (activeDashboard == null) {
            return null;
        }

        TLGaugeInstance gaugeInstance = TLGaugeInstance.gaugeInstanceForPosition(position,
                activeDashboard.get_gauges());
        if (gaugeInstance == null) {
            return null;
        }

        TLGauge gauge = gaugeInstance.get_gauge();
        if (gauge == null) {
            return null;
        }

        // Check to see if we've already created a GaugeView for this gauge/position combo
        for (GaugeView existingGaugeView : _activeGaugeViewList) {
            if (existingGaugeView.gauge == gauge &&
                    existingGaugeView.position == position) {
                return existingGaugeView;
            }
        }

        GaugeView gaugeView = null;
        // TLAnalogColorGauge is tested before TLAnalogGauge, so if it is a subtype it gets the
        // colour view. A gauge matching none of the types leaves gaugeView null.
        if (gauge instanceof TLAnalogColorGauge) {
            gaugeView = new AnalogColorGaugeView(context, gauge);
        } else if (gauge instanceof TLAnalogGauge) {
            gaugeView = new AnalogGaugeView(context, gauge);
        } else if (gauge instanceof TLDigitalGauge) {
            gaugeView = new DigitalGaugeView(context, gauge);
        } else if (gauge instanceof TLGridGauge) {
            gaugeView = new GridGaugeView(context, gauge);
        } else if (gauge instanceof TLLargeGauge) {
            gaugeView = new LargeGaugeView(context, gauge);
        } else if (gauge instanceof TLGForceGauge) {
            gaugeView = new GForceGaugeView(context, gauge);
        } else if (gauge instanceof TLInclinometerGauge) {
            gaugeView = new InclinometerGaugeView(context, gauge);
        }
        if (gaugeView != null) {
            TLDashboardSocket socket = TLDashboardSocket.socketForPosition(position,
                    activeDashboard.get_layout().get_sockets());
            // Thresholds, frame, position and moppets are applied only when the layout has a
            // socket at this position.
            if (socket != null) {
                final TLWarningThresholdSetting warningThresholdSetting =
                        gaugeInstance.get_userWarningThreshold();

                // The user's warning threshold is copied onto the view, and refreshDashboard is
                // the way to reapply it after a change.
                if (warningThresholdSetting != null) {
                    gaugeView.thresholdEnabled = warningThresholdSetting.get_enabledValue();
                    gaugeView.setThresholdValue(warningThresholdSetting.get_thresholdValueValue());
                }

                // The socket frame is converted from origin and size to edges. For example, x 10,
                // y 20, width 100 and height 50 give the rect (10, 20, 110, 70).
                RectF frame = new RectF(socket.get_x().floatValue(),
                        socket.get_y().floatValue(),
                        socket.get_x().floatValue() + socket.get_width().floatValue(),
                        socket.get_y().floatValue() + socket.get_height().floatValue());
                gaugeView.setFrame(frame);
                gaugeView.layout((int) frame.left, (int) frame.top, (int) frame.right, (int) frame.bottom);
                gaugeView.position = position;

                // In live mode, a record moppet keeps a rolling 60 s of samples and forwards them
                // to the view. An input moppet for the sensor's type and slot, fed by the
                // telemetry demux, is the record moppet's source.
                if (_dashboardRecording == null) {
                    RecordMoppet recordMoppet = new RecordMoppet();
                    recordMoppet.setMaxRecordingLength(60.0f);
                    recordMoppet.moppetTarget = gaugeView;
                    recordMoppet.type = gauge.get_typeName();
                    recordMoppet.start();

                    gaugeView.recordMoppet = recordMoppet;

                    TLSensorInstance sensorInstance = gaugeInstance.get_sensorInstance();
                    if (sensorInstance != null) {
                        TLSensor sensor = sensorInstance.get_sensor();
                        if (sensor != null) {
                            String inputType = sensor.get_typeName();
                            int slot = sensorInstance.get_slot();
                            InputMoppet inputMoppet = InputMoppet.inputMoppetForInputType(inputType, slot);
                            if (inputMoppet != null) {
                                _inputMoppetList.add(inputMoppet);

                                inputMoppet.telemetrySource = _link.telemetryDemux;
                                inputMoppet.moppetTarget = recordMoppet;
                            }
                        }
                    }
                } else {
                    // In playback mode, a playback moppet reads this position's track from the
                    // recording and drives the view. It is registered so the playback timer sets
                    // its time and updates it.
                    String type = gauge.get_typeName();

                    PlaybackMoppet moppet = new PlaybackMoppet();
                    moppet.moppetTarget = gaugeView;
                    moppet.guid = _dashboardRecording.get_guid();
                    moppet.type = type;
                    moppet.position = position;
                    moppet.recordingTrack = TLTelemetryRecordingTrack.recordingTrackForPosition(position,
                            _dashboardRecording.get_tracks());
                    moppet.playbackDelegate = this;

                    _playbackMoppets.add(moppet);

                    // Only the first speed gauge gets the extra moppet, since _speedPlaybackMoppet
                    // is created only while it is null.
                    if ((moppet.type.compareTo("speed") == 0) && _speedPlaybackMoppet == null) {
                        _speedPlaybackMoppet = new PlaybackMoppet();
                        _speedPlaybackMoppet.moppetTarget = this;
                        _speedPlaybackMoppet.type = type;
                        _speedPlaybackMoppet.position = position;
                        _speedPlaybackMoppet.guid = _dashboardRecording.get_guid();
                        _speedPlaybackMoppet.recordingTrack = TLTelemetryRecordingTrack.recordingTrackForPosition(position,
                                _dashboardRecording.get_tracks());
                        _speedPlaybackMoppet.playbackDelegate = this;
                        _playbackMoppets.add(_speedPlaybackMoppet);
                    }
                }
            }
        }
        // Cached so later calls for the same gauge and position return this view.
        _activeGaugeViewList.add(gaugeView);
        return gaugeView;
    }

    /**
     * Opens the light-switch screen in the modal container. It uses the second screen version when
     * the SPS board reports type BRD_SPS_V2 and the first one otherwise.
     */
    @Override
    public void lightsButtonTouched() {

        if (_activity == null) {
            return;
        }

        FragmentManager fragmentManager = _activity.getSupportFragmentManager();
        // Proceeds only when the top back-stack entry is this dashboard's, so a second modal is
        // not opened over one already showing.
        FragmentManager.BackStackEntry entry = fragmentManager
                .getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
        if (entry.getName() == null || !entry.getName().equals(TAG)) {
            return;
        }

        if (_editModeTimeoutTimer != null) {
            _editModeTimeoutTimer.cancel();
            _editModeTimeoutTimerTask.cancel();
            _editModeTimeoutTimer = null;
            _editModeTimeoutTimerTask = null;
        }

        GarmevelFragment switchFragment = null;

        if (_link != null && _link.spsVersion != null &&
                _link.spsVersion.brd_type == GarmevelMessage.BoardType.BRD_SPS_V2) {
            switchFragment = new DashboardSwitch2Fragment();
        }
        if (switchFragment == null) {
            switchFragment = new DashboardSwitchFragment();
        }
        switchFragment.backTitle = getLocalizedTitle();

        // Show the switch fragment in the modal container
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String className = switchFragment.getClass().getSimpleName();
        transaction.replace(R.id.dashboard_modal_container, switchFragment, className);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(className);
        transaction.commitAllowingStateLoss();

        _modalContainer.setVisibility(View.VISIBLE);

        hideEditControls();
    }

    /**
     * Editing is allowed only with a link that is not recording telemetry, and never in playback
     * mode.
     */
    @Override
    public boolean canEdit() {
        return _link != null && !_link.recordingDashboardTelemetry && _dashboardRecording == null;
    }

    /**
     * Remembers the position, collects the socket's sensor filters and opens either sensor
     * selection for an empty socket or gauge editing for an existing gauge.
     */
    @Override
    public void editButtonTouchedForPosition(int position) {
        if (_activity == null) {
            return;
        }

        FragmentManager fragmentManager = _activity.getSupportFragmentManager();
        FragmentManager.BackStackEntry entry = fragmentManager
                .getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
        if (entry.getName() == null || !entry.getName().equals(TAG)) {
            return;
        }

        _gaugePositionEditing = position;

        if (activeDashboard == null) {
            return;
        }

        TLGaugeInstance gaugeInstance = TLGaugeInstance.gaugeInstanceForPosition(position, activeDashboard.get_gauges());

        TLDashboardSocket socket = null;
        String[] socketFilters = null;

        // If several sockets share the position, the last one in the array is used.
        for (TLDashboardSocket currentSocket : activeDashboard.get_layout().get_sockets()) {
            if (currentSocket.get_position().intValue() == position) {
                socket = currentSocket;
            }
        }

        if (socket != null) {
            JSONArray filters = socket.get_filter();
            int filterListSize = filters.length();

            // The socket's JSON filter array becomes a String array for the next fragment. Entries
            // that fail to read are reported and skipped, and an empty array leaves socketFilters
            // null.
            if (filterListSize > 0) {
                // Convert JSONArray into string array
                ArrayList<String> filterList = new ArrayList<>();
                for (int ii = 0; ii < filterListSize; ii++) {
                    try {
                        String filterStr = filters.getString(ii);
                        if (filterStr != null) {
                            filterList.add(filterStr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                socketFilters = filterList.toArray(new String[0]);
            }
        }

        if (_editModeTimeoutTimer != null) {
            _editModeTimeoutTimer.cancel();
            _editModeTimeoutTimerTask.cancel();
            _editModeTimeoutTimer = null;
            _editModeTimeoutTimerTask = null;
        }

        GarmevelFragment fragmentToSwitchTo;
        // An empty socket goes to sensor selection, while an existing gauge opens the edit screen
        // in its gauge-exists mode. Both screens report back through this fragment's delegates.
        if (gaugeInstance == null) {
            DashboardSelectSensorFragment selectSensorFragment = new DashboardSelectSensorFragment();
            selectSensorFragment.changeWidgetViewControllerDelegate = this;
            selectSensorFragment.warningThresholdViewControllerDelegate = this;
            selectSensorFragment.gaugePosition = position;
            selectSensorFragment.gaugeInstance = null;
            selectSensorFragment.socketFilters = socketFilters;

            fragmentToSwitchTo = selectSensorFragment;
        } else {
            DashboardEditGaugeFragment editGaugeFragment = new DashboardEditGaugeFragment();
            editGaugeFragment.changeWidgetViewControllerDelegate = this;
            editGaugeFragment.warningThresholdViewControllerDelegate = this;
            editGaugeFragment.gaugePosition = position;
            editGaugeFragment.gaugeInstance = gaugeInstance;
            editGaugeFragment.socketFilters = socketFilters;
            editGaugeFragment.mode = DashboardEditGaugeFragment.EditGaugeMode_e.EditGaugeMode_GaugeExists;

            fragmentToSwitchTo = editGaugeFragment;
        }
        fragmentToSwitchTo.backTitle = getLocalizedTitle();

        // Show the gauge fragment in the modal container
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String className = fragmentToSwitchTo.getClass().getSimpleName();
        transaction.replace(R.id.dashboard_modal_container, fragmentToSwitchTo, className);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(className);
        transaction.commitAllowingStateLoss();

        // The modal container is made visible before hideEditControls, so the nav bar stays up
        // while the modal screen shows.
        _modalContainer.setVisibility(View.VISIBLE);

        hideEditControls();
    }

    /**
     * Hides the controls, then resets the stored values of a grid or large gauge; other gauge
     * types are ignored.
     */
    @Override
    public void resetButtonTouchedForPosition(int position) {
        hideEditControls();

        TLGauge gauge = gaugeForPosition(position);
        if (gauge instanceof TLGridGauge) {
            ((TLGridGauge) gauge).resetValues();
        } else if (gauge instanceof TLLargeGauge) {
            ((TLLargeGauge) gauge).resetValues();
        }
    }

    /**
     * Opens the theme chooser only when editing is allowed, the back stack is not empty and this
     * dashboard is its top entry.
     */
    @Override
    public void chooseThemeSelected() {
        if (!canEdit()) {
            return;
        }

        FragmentManager fragmentManager = _activity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() <= 0) {
            return;
        }

        FragmentManager.BackStackEntry entry = fragmentManager
                .getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
        if (entry.getName() == null || !entry.getName().equals(TAG)) {
            return;
        }

        if (_editModeTimeoutTimer != null) {
            _editModeTimeoutTimer.cancel();
            _editModeTimeoutTimerTask.cancel();
            _editModeTimeoutTimer = null;
            _editModeTimeoutTimerTask = null;
        }

        DashboardChooseThemeFragment chooseThemeFragment = new DashboardChooseThemeFragment();
        chooseThemeFragment.backTitle = getLocalizedTitle();

        // Show the theme fragment in the modal container
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        String className = chooseThemeFragment.getClass().getSimpleName();
        transaction.replace(R.id.dashboard_modal_container, chooseThemeFragment, className);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(className);
        transaction.commitAllowingStateLoss();

        _modalContainer.setVisibility(View.VISIBLE);

        hideEditControls();
    }

    /**
     * Replaces whatever gauge sits at the position being edited with the chosen instance, commits,
     * and reloads the layout so the new gauge appears.
     */
    @Override
    public void gaugeSelected(TLGaugeInstance gaugeInstance) {
        if (activeDashboard == null) {
            return;
        }

        TLGaugeInstance existingGaugeInstance = TLGaugeInstance
                .gaugeInstanceForPosition(_gaugePositionEditing,
                        activeDashboard.get_gauges());
        if (existingGaugeInstance != null) {
            activeDashboard.remove_gaugesObject(existingGaugeInstance);
        }

        gaugeInstance.set_position(_gaugePositionEditing);
        activeDashboard.add_gaugesObject(gaugeInstance);

        gaugeInstance.getManagedObjectContext().commitChanges();

        _layoutView.reloadData();
    }

    /**
     * Removes the gauge at the edited position, rebuilds the dashboard, and pops the modal screen
     * off the back stack. No commit is made here.
     */
    @Override
    public void gaugeRemoved() {
        if (activeDashboard == null) {
            return;
        }

        TLGaugeInstance existingGaugeInstance = TLGaugeInstance
                .gaugeInstanceForPosition(_gaugePositionEditing,
                        activeDashboard.get_gauges());
        if (existingGaugeInstance != null) {
            activeDashboard.remove_gaugesObject(existingGaugeInstance);
        }
        prepareForViewAppearing();

        if (_activity != null) {
            _activity.getSupportFragmentManager().popBackStack();
        }

        _layoutView.reloadData();
    }

    /**
     * Rebuilding the gauge views reapplies the user's thresholds, since they are copied only when
     * a view is created.
     */
    @Override
    public void thresholdSettingCompleted() {
        refreshDashboard();
    }

    /**
     * Switches the layout to the chosen dashboard and records it as the vehicle's selection.
     * Choosing the current dashboard again only reloads the layout.
     */
    @Override
    public void dashboardSelected(TLDashboard selectedDashboard) {
        if (activeDashboard != selectedDashboard) {
            _layoutView.dashboard = selectedDashboard;
            activeDashboard = selectedDashboard;
            if (_link != null) {
                TLVehicle vehicle = _link.vehicle;
                vehicle.set_selectedDashboardObject(selectedDashboard);
            }
        }
        _layoutView.reloadData();
    }

    /**
     * Shows the nav bar for help but hides the toolbar. The timer is cancelled afterwards, so the
     * controls stay until help is dismissed.
     */
    @Override
    public void onShowHelp() {
        super.onShowHelp();

        showEditControls();
        hideToolBar();
        if (_editModeTimeoutTimer != null) {
            _editModeTimeoutTimer.cancel();
            _editModeTimeoutTimerTask.cancel();
            _editModeTimeoutTimer = null;
            _editModeTimeoutTimerTask = null;
        }
    }

    @Override
    public void onHideHelp() {
        super.onHideHelp();
    }

    /**
     * The nav action shares the recording's CSV in playback mode and opens dashboard selection in
     * live mode.
     */
    @Override
    public void handleAction() {
        if (_activity == null) {
            return;
        }

        if (_dashboardRecording != null) {
            // Playback is stopped first so the share screen does not open over a running
            // recording.
            if (_playbackState == PlaybackState.Playing) {
                stopPlayback();
            }

            // Post email CSV data
            String fname = _activity.getFilesDir().getAbsolutePath() + "/"
                    + _dashboardRecording.get_guid() + ".csv";

            File file = new File(fname);
            if (file.exists() && file.isFile() && file.length() > 0) {
                String recordingName = _dashboardRecording.get_recordingName();

                // The share copy is named after the recording with every run of non-word
                // characters removed, for example "Run #2 (Dirt)" becomes "Run2Dirt.csv".
                String newFname = recordingName.replaceAll("\\W+", "");

                fname = _activity.getFilesDir() + "/" + newFname + ".csv";
                File newFile = new File(fname);

                try {
                    String msg = String.format("Attached is the recording data file for my \"%s\" dashboard recording.", recordingName);
                    String subject = "Speedhub CSV Recording Data";

                    final Intent emailIntent = new Intent(Intent.ACTION_SEND);

                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, "");

                    // Copy the CSV file to a file named after the recording
                    // open the CSV file as an input stream and the copy as an output stream
                    try (InputStream in = new BufferedInputStream(new FileInputStream(file));
                         OutputStream out = new FileOutputStream(newFile)) {

                        // Copies in 1 KB chunks until read returns no more bytes. A copy failure
                        // is reported, but the share is still attempted.
                        byte[] buffer = new byte[1024];
                        int length;

                        while ((length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }

                        out.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // The content URI comes from a FileProvider whose authority is the package
                    // name plus ".provider", so the receiving app can read the file without
                    // file-system access.
                    Uri fileURI = FileProvider.getUriForFile(_activity,
                            _activity.getApplicationContext().getPackageName() +
                                    ".provider", newFile);

                    emailIntent.setDataAndType(fileURI, "text/comma-separated-values");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
                    emailIntent.setType("vnd.android.cursor.dir/email");
                    String title = "Select CSV data target...";
                    _activity.startActivity(Intent.createChooser(emailIntent, title));

                    MainViewModel.i.log(Log.INFO, TAG, "Presented CSV export activity");
                    MainViewModel.i.sendEventWithCategory("share", "csv email", "sent",  null);

                } catch (Throwable t) {
                    // Any failure while building or launching the share is logged, reported and
                    // shown to the user as a toast.
                    MainViewModel.i.log(Log.ERROR, TAG, "CSV share throw: " + t);
                    Toast.makeText(_activity, R.string.Android_Toast_UnableToShareCSV, Toast.LENGTH_LONG).show();
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
            } else {
                Toast.makeText(_activity, R.string.Android_Toast_UnableToFindCSV, Toast.LENGTH_LONG).show();
            }
        } else {
            // Dashboard selection is refused while recording and whenever canEdit is false.
            if (_recordingMode) {
                Toast.makeText(_activity, R.string.Android_Toast_UnableToSelectDashboardDuringRecording, Toast.LENGTH_SHORT).show();
                return;
            }

            if (!canEdit()) {
                return;
            }

            DashboardSelectDashboardFragment selectDashboardFragment = new DashboardSelectDashboardFragment();
            selectDashboardFragment.selectViewControllerDelegate = this;
            selectDashboardFragment.backTitle = getLocalizedTitle();

            // Show the dashboard selection fragment in the modal container
            FragmentManager fragmentManager = _activity.getSupportFragmentManager();

            // Shows the nav bar, hides the toolbar and cancels the timer, so only the nav bar
            // stays up while selecting.
            showEditControls();
            hideToolBar();

            if (_editModeTimeoutTimer != null) {
                _editModeTimeoutTimer.cancel();
                _editModeTimeoutTimerTask.cancel();
                _editModeTimeoutTimer = null;
                _editModeTimeoutTimerTask = null;
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            String className = selectDashboardFragment.getClass().getSimpleName();
            transaction.replace(R.id.dashboard_modal_container, selectDashboardFragment, className);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.addToBackStack(className);
            // This transaction uses commit, while the other modal screens use
            // commitAllowingStateLoss.
            transaction.commit();

            // Setting the modal visible first makes hideEditControls keep the nav bar showing.
            _modalContainer.setVisibility(View.VISIBLE);

            hideEditControls();
        }
    }

    @Override
    public void handleBack() {
    }

    /**
     * Notifications can arrive off the UI thread, so every handled case runs its UI work through
     * runOnUiThread.
     */
    @Override
    public void handleNotification(String name, HashMap<String, Object> userInfo) {
        // Help changes, active-vehicle changes and the audio permission grant are acted on; the
        // other names registered in onStart reach here and are ignored.
        switch (name) {
            case "kKey_HelpShowChange":
                Object obj = userInfo.get("showing");
                if (obj instanceof Boolean) {
                    boolean showing = (boolean) obj;
                    if (_activity != null) {
                        _activity.runOnUiThread(()->
                        {
                            // When help opens during playback, a running playback is paused. The
                            // controls are hidden unless a modal screen is showing.
                            if (showing) {
                                if (isPlaybackMode()) {
                                    if (_playbackState == PlaybackState.Playing) {
                                        pausePlayback();
                                    }
                                }
                            }

                            if (_modalContainer.getVisibility() != View.VISIBLE) {
                                hideEditControls();
                            }
                        });
                    }
                }
                break;
            // A vehicle change reselects the dashboard and rebuilds the gauges.
            case "TLActiveVehicleChangedNotification":
                if (_activity != null) {
                    _activity.runOnUiThread(this::reloadData);
                }
                break;
            case "TLAudioRecordingPermissionGrantedNotification":
                // The record button asked for the permission instead of recording; now it can.
                if (_activity != null && !_recordingMode) {
                    _activity.runOnUiThread(this::startRecording);
                }
                break;
        }
    }

    @Override
    public void playbackReachedEndOfFile(PlaybackMoppet moppet) {

    }

    /**
     * Playback tick: run posts a runnable to the handler, and that runnable posts the real work
     * again. The work therefore runs on the handler's thread, two posts after the timer fires.
     */
    class playbackTimerTask extends TimerTask {
        public void run() {
            _playbackTimerHandler.post(_runnable);
        }

        private final Runnable _runnable = new Runnable() {
            public void run() {
                _playbackTimerHandler.post(() -> {

                    // Each tick does nothing without a recording, and a stopped state only resets
                    // the clock to 0.
                    if (_dashboardRecording == null) {
                        return;
                    }

                    if (_playbackState == PlaybackState.Stopped) {
                        _currentPlaybackTime = 0.0f;

                        return;
                    }
                    float recordingLength = totalRecordingTime();

                    if (_playbackState == PlaybackState.Playing) {
                        // Each tick adds 0.1 s, matching the 100 ms timer period, so a 30 s
                        // recording takes about 300 ticks.
                        _currentPlaybackTime += 0.1f;

                        // Passing the end resets the clock and stops playback. The moppets are
                        // still set to time 0 in this tick, but the stopped state skips the
                        // progress update below.
                        if (_currentPlaybackTime > recordingLength) {
                            _currentPlaybackTime = 0.0f;
                            stopPlayback();
                        }

                        for (PlaybackMoppet moppet : _playbackMoppets) {
                            moppet.setTime(_currentPlaybackTime);
                        }
                    }

                    if (_playbackState == PlaybackState.Paused) {
                        // While scrubbing, the clock follows the bar. For example, progress 250 of
                        // a maximum of 1000 on a 40 s recording gives 10 s. Only moppets with
                        // loaded time series are moved, and a "scrubbed" notification reports the
                        // new time.
                        if (_updatingTimeSlider) {
                            float fProgress = (float) _playbackSeekBar.getProgress() / (float) _playbackSeekBar.getMax();

                            _currentPlaybackTime = fProgress * recordingLength;

                            for (PlaybackMoppet moppet : _playbackMoppets) {
                                if (moppet.timeSeries != null) {
                                    moppet.setTime(_currentPlaybackTime);
                                }
                            }
                            HashMap<String, Object> userInfo = new HashMap<>();

                            userInfo.put("currentTime", (totalRecordingTime() * fProgress));
                            _mainViewModel.notificationCenter.postNotificationName("TLPlaybackScrubbedNotification", userInfo);
                        }
                    }

                    // Every moppet is updated on every tick, whatever the playback state.
                    for (PlaybackMoppet moppet : _playbackMoppets) {
                        moppet.update();
                    }

                    // Converts the clock back to bar units, for example 12 s of 40 s with a
                    // maximum of 1000 gives 300. The bar moves only while playing, so a drag is
                    // not overridden.
                    float fProgress = _currentPlaybackTime / recordingLength;
                    int progress = (int) (_playbackSeekBar.getMax() * fProgress);

                    if (_playbackState == PlaybackState.Playing) {
                        _playbackSeekBar.setProgress(progress);

                        HashMap<String, Object> userInfo = new HashMap<>();
                        userInfo.put("currentTime", _currentPlaybackTime);
                        userInfo.put("length", recordingLength);

                        _mainViewModel.notificationCenter.postNotificationName("TLPlaybackUpdatedNotification", userInfo);
                    }
                });
            }
        };
    }

    /**
     * Starts playback from time 0. It does nothing outside playback mode or when already playing,
     * and replaces any old tick timer before creating a new one.
     */
    private void startPlayback() {
        if (_dashboardRecording == null) {
            return;
        }

        if (_playbackState == PlaybackState.Playing) {
            return;
        }

        _playbackState = PlaybackState.Playing;

        if (_playbackTimer != null) {
            _playbackTimer.cancel();
            _playbackTimerTask.cancel();
            _playbackTimer = null;
            _playbackTimerTask = null;
        }

        // The audio file recordings_<guid>.pcm in the app's files directory is the name
        // stopRecording renames the recorded audio to.
        String guid = _dashboardRecording.get_guid();

        String audioFilename = _activity.getFilesDir() + File.separator + "recordings_" + guid + ".pcm";
        if (audioFilename.contains("2e6fc25362064e319128777c9325b099") == true)
            audioFilename = _activity.getFilesDir() + File.separator + "recordings_" + guid + ".pcm";

        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Attempting to load audio file: %s", audioFilename));

        File audioFile = new File(audioFilename);

        // Audio starts only when the file exists; otherwise _audioPlayer stays null and every
        // later audio step is skipped.
        if (audioFile.exists()) {
            _audioPlayer = new AudioPlayer();
            _audioPlayer.setDataSource(audioFile);
            _audioPlayer.prepare();
            _audioPlayer.start();
            _audioPlayer.seekTo(0);
        } else {
            _audioPlayer = null;
        }

        // The length is the larger of the stored length and each moppet's actual length, read
        // after the moppet is loaded.
        _recordingLength = _dashboardRecording.get_lengthValue();

        for (PlaybackMoppet moppet : _playbackMoppets) {

            moppet.load();

            if (moppet.actualRecordingLength > _recordingLength) {
                _recordingLength = moppet.actualRecordingLength;
            }

            moppet.play();
        }

        _playbackTimerTask = new playbackTimerTask();
        _playbackTimer = new Timer(false);
        // The first tick comes after 100 ms and then one every 100 ms; the timer is created
        // non-daemon.
        _playbackTimer.schedule(_playbackTimerTask, 100, 100);

        HashMap<String, Object> userInfo = new HashMap<>();

        userInfo.put("length", _recordingLength);

        // Listeners receive the length in seconds under "length".
        _mainViewModel.notificationCenter.postNotificationName("TLPlaybackStartedNotification", userInfo);


        _playbackOverlayContainer.setVisibility(View.GONE);
        _playbackEnded = false;

        _playbackSeekBar.setProgress(0);
        _playbackSeekBar.setEnabled(true);

        _playPauseImageButton.setImageResource(R.drawable.button_pause);
    }

    /**
     * Stops the tick timer, reloads the moppets to recompute the length, shows the "ended"
     * overlay, rewinds the bar and releases the audio player. It does nothing when already
     * stopped.
     */
    private void stopPlayback() {
        if (_playbackState == PlaybackState.Stopped) {
            return;
        }

        _playbackState = PlaybackState.Stopped;

        if (_playbackTimer != null) {
            _playbackTimer.cancel();
            _playbackTimerTask.cancel();
            _playbackTimer = null;
            _playbackTimerTask = null;
        }

        _recordingLength = 0.0f;
        for (PlaybackMoppet moppet : _playbackMoppets) {
            moppet.load();

            if (moppet.actualRecordingLength > _recordingLength) {
                _recordingLength = moppet.actualRecordingLength;
            }
        }

        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("length", _recordingLength);

        _mainViewModel.notificationCenter.postNotificationName("TLPlaybackEndedNotification", userInfo);


        _playPauseImageButton.setImageResource(R.drawable.button_play);

        _playbackOverlayTextView.setText(R.string.Playback_State_PlaybackEnded);
        _playbackOverlayContainer.setVisibility(View.VISIBLE);

        _playbackSeekBar.setProgress(0);

        _playbackEnded = true;

        if (_audioPlayer != null) {
            _audioPlayer.stop();
            _audioPlayer.release();
            _audioPlayer = null;
        }
    }

    /**
     * Pauses the state, the button image and the audio. The paused overlay is shown unless the
     * seek bar is being dragged. It does nothing when already paused.
     */
    private void pausePlayback() {
        if (_playbackState == PlaybackState.Paused) {
            return;
        }

        _playbackState = PlaybackState.Paused;


        HashMap<String, Object> userInfo = new HashMap<>();

        userInfo.put("length", totalRecordingTime());

        _mainViewModel.notificationCenter.postNotificationName("TLPlaybackPausedNotification", userInfo);

        _playPauseImageButton.setImageResource(R.drawable.button_play);

        if (!_updatingTimeSlider) {
            _playbackOverlayTextView.setText(R.string.Playback_State_RecordingPaused);
            _playbackOverlayContainer.setVisibility(View.VISIBLE);
        }

        if (_audioPlayer != null) {
            _audioPlayer.pause();
        }
    }

    /**
     * Brings audio back in line with the seek bar when they differ by 200 ms or more. For example,
     * with a duration of 40000 ms and the bar at half, the target is 20000 ms, so a position of
     * 19850 ms is left alone but 19700 ms is moved.
     */
    private void syncAudio() {
        float timeRatio = (float)_playbackSeekBar.getProgress() / (float)_playbackSeekBar.getMax();
        if (_audioPlayer != null) {
            final int ALLOWED_DESYNC = 200;
            int duration = _audioPlayer.getDuration();
            int curPos = _audioPlayer.getCurrentPosition();
            int newPos = (int)(timeRatio * duration);
            int desyncTime = Math.abs(curPos - newPos);

            if (desyncTime >= ALLOWED_DESYNC) {
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Audio is out of sync by %dms. Seeking to %dms", desyncTime, newPos));
                _audioPlayer.seekTo(newPos);
            }
        }
    }

    /**
     * Resumes only from Paused. After the end it stops instead, and otherwise it moves the audio
     * to the bar's position before restarting it. For example, a bar at 500 of 1000 with 40000 ms
     * of audio seeks to 20000 ms.
     */
    private void resumePlayback() {
        if (_playbackState != PlaybackState.Paused) {
            return;
        }

        if (_playbackEnded) {
            stopPlayback();
        } else {
            _playbackState = PlaybackState.Playing;

            _mainViewModel.notificationCenter.postNotificationName("TLPlaybackResumedNotification");

            _playPauseImageButton.setImageResource(R.drawable.button_pause);

            if (_audioPlayer != null) {
                float timeRatio = (float)_playbackSeekBar.getProgress() / (float)_playbackSeekBar.getMax();
                int curPos = _audioPlayer.getCurrentPosition();
                int duration = _audioPlayer.getDuration();
                int newPos = (int)(timeRatio * duration);
                _audioPlayer.seekTo(newPos);
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Setting seekbar to %d / current pos = %d", newPos, curPos));
                _audioPlayer.start();
            }
            _playbackOverlayContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Starts recording: optionally audio, then every gauge's record moppet, the toolbar and
     * back-button changes, the start time and the link's recording flag.
     */
    private void startRecording() {
        // Audio recording is on unless the "kKey_Preferences_RecordAudio" setting is false.
        if (_mainViewModel.sharedSettings.getBoolean("kKey_Preferences_RecordAudio", true)) {
            // Whenever needsAudioRecordPermission reports true, this method returns without
            // recording. It either shows a toast or requests the permission. A grant then triggers
            // the permission notification, which calls this method again.
            if (_mainViewModel.needsAudioRecordPermission()) {
                if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(_activity, Manifest.permission.RECORD_AUDIO)) {
                        // Show an explanation to the user
                        Toast.makeText(_activity, "Record audio permissions are needed based on app settings. " +
                                "Please allow audio permissions for Speedhub in device settings.", Toast.LENGTH_LONG).show();
                    } else {
                        // Request code 6544 identifies this permission request in the activity's
                        // result callback.
                        ActivityCompat.requestPermissions(_activity,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                6544);

                        return;
                    }
                }
                return;
            }
            // Audio goes to a fixed temporary file, which stopRecording renames after the new
            // recording's guid.
            AudioRecorder audioRecorder = new AudioRecorder();
            String recordingsPath = _activity.getFilesDir().getAbsolutePath();
            String filename = recordingsPath + "/recordings_temp.pcm";

            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Attempting to save audio file: %s", filename));

            audioRecorder.setOutputFile(filename);
            audioRecorder.start();

            _audioRecorder = audioRecorder;
        } else {
            _audioRecorder = null;
        }

        // Each record moppet's maximum length is set to 0.0 before it is restarted for the
        // recording.
        for (GaugeView gaugeView : _layoutView.gaugeViews) {

            RecordMoppet recordMoppet = gaugeView.recordMoppet;
            if (recordMoppet != null) {
                recordMoppet.setMaxRecordingLength(0.0f);
                recordMoppet.start();
            }
        }

        _recordButton.setVisibility(View.GONE);
        _stopButton.setVisibility(View.VISIBLE);
        _instantReplayButton.setVisibility(View.GONE);

        _recordingStartTime = (float) TimeUtil.elapsedTimeSeconds();
        _recordedSeconds = 0.0f;

        _recordingMode = true;
        // Setting the link's flag makes canEdit false until stopRecording clears it.
        _link.recordingDashboardTelemetry = true;

        _activity.backDisabled = true;
        _activity.navBar.showBackButton(false);


        _mainViewModel.notificationCenter.postNotificationName("TLRecordingStartedNotification");
    }

    /**
     * Builds a recording from the active dashboard, saves every gauge's samples as a track and CSV
     * columns, stores the audio, and leaves recording mode. It returns early if no recording can
     * be created.
     */
    private void stopRecording() {
        ManagedObjectContext.sharedContext.commitChanges();

        TLDashboardRecording dashboardRecording =
                TLDashboardRecording.dashboardRecordingFromDashboard(activeDashboard);
        _previousDashboardRecording = dashboardRecording;
        if (dashboardRecording == null) {
            return;
        }

        // The dialog does not block, so the rest of this method runs before the user names or
        // cancels the recording.
        showNamingAlert();

        final CSVDataFile csvData = new CSVDataFile();

        // The length starts as wall-clock time since the start, and stays 0 when no start time was
        // stored.
        _recordedSeconds = 0;
        float currentTime = (float) TimeUtil.elapsedTimeSeconds();
        if (_recordingStartTime > 0) {
            _recordedSeconds = currentTime - _recordingStartTime;
        }
        _recordingStartTime = 0.0f;

        TLGaugeInstance gaugeInstance;

        TLGaugeInstance[] gauges;
        for (GaugeView gaugeView : _layoutView.gaugeViews) {
            String gaugeType = null;
            String gaugeDisplayName = null;

	        gauges = activeDashboard.get_gauges();
	        gaugeInstance = TLGaugeInstance.gaugeInstanceForPosition(gaugeView.position, gauges);

	        if (gaugeInstance != null) {
                gaugeType = (gaugeInstance.get_gauge() != null) ? gaugeInstance.get_gauge().get_typeName() : null;
	            if (gaugeInstance.get_sensorInstance() != null) {
	                gaugeDisplayName = String.format(Locale.US, "%s[pos:%d]",
	                        gaugeInstance.get_sensorInstance().get_name(),
	                        gaugeView.position);
	            }
	        }

            // Gauges without a type or without a sensor name add no track and no CSV column.
            if (gaugeType == null || gaugeDisplayName == null) {
                continue;
            }

            RecordMoppet recordMoppet = gaugeView.recordMoppet;
            if (recordMoppet != null) {
                recordMoppet.name = gaugeDisplayName;

                TLTelemetryRecordingTrack recordingTrack = TLTelemetryRecordingTrack.createRecordingTrack();
                recordingTrack.set_timeSeriesPath(String.format(Locale.US,
                        "recordings_%s_%s_%d.track",
                        dashboardRecording.get_guid(),
                        gaugeType,
                        gaugeView.position));

                recordMoppet.guid = dashboardRecording.get_guid();
                recordMoppet.type = gaugeType;
                recordMoppet.position = gaugeView.position;
                recordMoppet.recordingTrack = recordingTrack;

                recordingTrack.set_position(gaugeView.position);

                dashboardRecording.add_tracksObject(recordingTrack);

                // No cap here: save keeps every sample collected since startRecording.
                final float maxRecordLength = Float.MAX_VALUE;
                Object[] av = recordMoppet.save(maxRecordLength);
                if (av != null) {
                    boolean isSpeed = gaugeType.equals("speed") || gaugeType.equals("gps");
                    boolean isTemp = gaugeType.equals("temp");
                    if (isSpeed) {
                        ArrayList<Float> kmValues = new ArrayList<>(av.length);
                        for (Object val : av) {
                            if (val instanceof Number) {
                                float convertedVal = ((Number) val).floatValue() * 1.60934f;
                                kmValues.add(convertedVal);
                            }
                        }

                        // Convert arraylist to array
                        Float[] kmArray = new Float[kmValues.size()];
                        kmValues.toArray(kmArray);

                        csvData.addSample(av, String.format("%s(mph)", recordMoppet.name));
                        csvData.addSample(kmArray, String.format("%s(km/h)", recordMoppet.name));
                    } else if (isTemp) {
                        ArrayList<Float> cValues = new ArrayList<>(av.length);
                        for (Object val : av) {
                            if (val instanceof Number) {
                                float fTemp = ((Number) val).floatValue();
                                if (fTemp > 0) {
                                    // Convert fahrenheit to celsius
                                    float convertedVal = (fTemp - 32) / 1.8f;
                                    cValues.add(convertedVal);
                                } else {
                                    cValues.add(fTemp);
                                }
                            }
                        }

                        // Convert arraylist to array
                        Float[] cArray = new Float[cValues.size()];
                        cValues.toArray(cArray);

                        csvData.addSample(av, String.format("%s(fahrenheit)", recordMoppet.name));
                        csvData.addSample(cArray, String.format("%s(celsius)", recordMoppet.name));
                    } else {
                        // Other gauge types are written unconverted
                        csvData.addSample(av, recordMoppet.name);
                    }
                    // Samples are counted as tenths of a second, and the larger estimate wins. For
                    // example, 450 samples gives 45.0 s, which replaces a wall-clock 42.3 s.
                    if (av.length / 10.0f > _recordedSeconds) {
                        _recordedSeconds = av.length / 10.0f;
                    }
                }
            }
        }

        // The CSV is named <guid>.csv, the name onResume and handleAction look for. Failures are
        // reported and do not stop the method.
        try {
            csvData.writeWithFilepath(String
                    .format("%s.csv", dashboardRecording.get_guid()));
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The recorder is stopped and released before renaming, so the temporary file is complete.
        // A failed rename is logged, and playback then finds no audio.
        if (_audioRecorder != null) {
            _audioRecorder.stop();
            _audioRecorder.release();
            _audioRecorder = null;

            File internalDirectory = _activity.getFilesDir();
            if (internalDirectory.exists()) {
                File sourceFile = new File(internalDirectory, "recordings_temp.pcm");
                File destFile = new File(internalDirectory, "recordings_" + dashboardRecording.get_guid() + ".pcm");

                boolean tempExists = sourceFile.exists();

                if (tempExists) {
                    if (!sourceFile.renameTo(destFile)) {
                        MainViewModel.i.log(Log.ERROR, TAG, "Unable to rename audio file to " + destFile.getName());
                    }
                }
            }
        }

        // Track the stop recording event
        if (_link != null) {
            // The analytics event carries the model name and the length truncated to whole
            // seconds, for example 45.7 s gives 45.
            TLVehicle vehicle = _link.vehicle;
            if (vehicle != null) {
                TLVehicleModel model = vehicle.get_model();
                if (model != null && !model.get_name().isEmpty()) {
                    _mainViewModel
                            .sendEventWithCategory("dashboard",
                            "stop recording",
                            model.get_name(),
                            (long) _recordedSeconds);
                }
            }
        }

        // Stores the final length on the new recording; the naming dialog's Save or Cancel commits
        // or deletes it later.
        _previousDashboardRecording.set_length(_recordedSeconds);
        _recordedSeconds = 0.0f;

        _recordingMode = false;
        _link.recordingDashboardTelemetry = false;

        _activity.backDisabled = false;
        _activity.navBar.showBackButton(true);

        _mainViewModel.notificationCenter.postNotificationName("TLRecordingEndedNotification");
    }

    /**
     * Speed from the slot-0 input moppet or the speed playback moppet. Readings of 200 or more are
     * ignored, and km/h locales multiply by 1.60934, so 50 becomes 80.47.
     */
    @Override
    public void sourceValueUpdated(Object value) {
        if (_layoutView != null) {
            if (value instanceof Number) {
                float newValue = ((Number) value).floatValue();
                if (newValue < 200.0f) {
                    if (_mainViewModel != null && _mainViewModel.isLocaleKM) {
                        newValue *= 1.60934f;
                    }

                    _layoutView.updateSpeed(newValue);
                }
            }
        }
    }

    @Override
    public void resetFeedbackHandler() {

    }

    /**
     * Hide-timeout task: run posts a runnable that posts again, so hideEditControls runs on the
     * handler's thread two posts later. It runs while synchronized on the fragment.
     */
    private class editModeTimeoutTimerTask extends TimerTask {
        public void run() {
            _editModeTimeoutTimerHandler.post(_runnable);
        }

        private final Runnable _runnable = () -> _editModeTimeoutTimerHandler.post(() -> {
            synchronized (DashboardFragment.this) {
                // Log
                MainViewModel.i.log(Log.WARN, TAG, "Edit mode timed out");

                // Hide the gauge labels, remove the active timer & task
                hideEditControls();
            }
        });
    }
}
