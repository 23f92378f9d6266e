/*
 * Drives a screen for the vehicle's stability and steering assist settings over the receiver link.
 * onStart loads stored drive-effect values into the sliders, registers for link messages and
 * notifications, and starts a 100 ms timer whose task runs updateTimeout on the handler's thread.
 * updateTimeout polls the knob value while a knob is assigned. Once more than 1.125 s have passed
 * since the last stage request, it sends the request for the current InitStage. handleMessage
 * advances the stage as replies arrive and picks the DisplayMode that updateUI lays out. User
 * edits send drive-effect or receiver-parameter writes, and onStop stores the slider values and
 * stops observing.
 */
package com.garmevel.traxxaslink.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectSetValueRequest;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectSetValueResponse;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobGetAssignmentRequest;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobGetAssignmentResponse;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobGetValueRequest;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobGetValueResponse;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobSetAssignmentRequest;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobSetAssignmentResponse;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.ValueSliderView;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffectSetting;
import com.garmevel.traxxaslink.util.TimeUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the delegate for its three sliders, as the handler for link replies and as a
 * notification observer. The fragment instance is also the lock the timer task holds while it runs
 * updateTimeout.
 */
public class StabilityControlFragment extends GarmevelFragment implements ValueSliderView.ValueSliderViewDelegate, GarmevelMessage.GarmevelMessageHandler, NotificationObserver {
    /**
     * The sliders work on 0..100 and the receiver's stability scale is 0..127. slider2Stability
     * and stability2Slider map linearly between the two ranges.
     */
    public static final float kSliderRange = 100.0f;
    public static final float kMinSliderValue = 0.0f;
    public static final float kMaxSliderValue = 100.0f;
    public static final float kStabilityRange = 127.0f;
    public static final float kMinStabilityValue = 0.0f;
    public static final float kMaxStabilityValue = 127.0f;

    private ValueSliderView _steeringAngleSlider;
    private ValueSliderView _tsmSlider;
    private LinearLayout _mainControlsContainerView;
    private LinearLayout _waitingOverLayView;
    private LinearLayout _modeSelectContainerView;
    private LinearLayout _spinoutAssistContainerView;
    private LinearLayout _driftcontrolContainerView;
    private ImageView _driftcontrolImageView;
    private ValueSliderView _throttleReflexPercentSlider;
    /**
     * Raised while code sets the throttle reflex slider from a received drift read, so
     * onSliderValueChanged does not send that value back as a write.
     */
    private boolean _ignoreThrottleReflexPercentSliderOnChange = false;
    private CheckBox _driftThrottleAssistCheckbox;
    private boolean _ignoreDriftThrottleAssistCheckboxChange = false;
    private RadioGroup _tsmModeRadioGroup;
    private RadioButton _tsmDriftRadioButton;
    private RadioButton _tsmRadioButton;
    private RadioButton _gyroRadioButton;

    /**
     * Selects which layout updateUI shows: the waiting overlay, the stability slider alone, or the
     * full drift controls with steering angle, mode selector and throttle options. fromVal returns
     * null for a value no constant carries.
     */
    private enum DisplayMode {
        Waiting(0),
        StabilityOnly(1),
        DriftCapable(2);

        private final int val;
        DisplayMode(int v) { val = v; }
        public static DisplayMode fromVal(int val) {
            return Arrays.stream(DisplayMode.values()).filter(v -> v.getVal() == val).findFirst().orElse(null);
        }
        public int getVal() { return val; }
    }
    /**
     * Order of the startup reads: drift parameters, then TSM mode, then knob assignment, then
     * Done. updateTimeout sends the request for the current stage, and handleMessage moves on when
     * the matching reply comes.
     */
    private enum InitStage {
        Start(0),
        FetchDriftInfo(1),
        FetchTSMMode(2),
        FetchMFKAssignment(3),
        Done(4);

        private final int val;
        InitStage(int v) { val = v; }
        public static InitStage fromVal(int val) {
            return Arrays.stream(InitStage.values()).filter(v -> v.getVal() == val).findFirst().orElse(null);
        }

        public int getVal() { return val; }

        /**
         * Steps to the following stage but never past Done. For example, FetchTSMMode (2) gives
         * FetchMFKAssignment (3), and Done (4) stays Done.
         */
        public InitStage next() { return fromVal(Math.min(val + 1, InitStage.Done.getVal())); }
    }

    /**
     * Read by the timer path and written by handleMessage. Start makes updateTimeout clear the
     * cached drift data and begin again at FetchDriftInfo.
     */
    private InitStage _initStage = InitStage.Start;
    private DisplayMode _displayMode = DisplayMode.Waiting;
    private boolean _observing = false;
    /**
     * Last mode read from the receiver. updateUI checks the matching radio button, and
     * updateUIDriftCapable shows the throttle reflex slider and spin-out assist only for TSMDrift.
     */
    private TSMModeParm _currentTSMParmMode = TSMModeParm.TSMDrift;

    /**
     * Set from knob assignment replies. While one is true, the matching slider follows polled knob
     * values and its manual edits are not sent.
     */
    boolean _steeringKnobActive;
    boolean _tsmKnobActive;

    /**
     * Last drift parameter block read from the receiver, null until the first read. Edits change a
     * copy() of it, and only a later read replaces this value. A positive throttle_p_gain marks
     * the receiver as drift capable.
     */
    MessageNetwork.RxParmDrift _currentDrift = null;
    /**
     * Raised while code checks a radio button itself, so the group listener does not send a mode
     * write.
     */
    boolean _ignoreDriftAssistModeSegmentChange = false;

    /**
     * Times in seconds, from TimeUtil.elapsedTimeSeconds, of the last stage request and the last
     * knob poll. updateTimeout compares them with the current time to space out sends.
     */
    double _lastStageTimeInterval = 0;
    double _lastKnobPollTimeInterval = 0;

    // Add a handler to process the updater timer event
    private final Handler _updateTimerHandler = new Handler();

    // Add a timer to schedule the callbacks into the _updateTimerHandler
    private Timer _updateTimer = null;

    // Add a timer task object that will be used in our timer handler
    private updateTimerTask _updateTimerTask = null;


    /**
     * Sets the title resource and tracking name, fields inherited from GarmevelFragment.
     */
    public StabilityControlFragment() {
        _titleResourceId = R.string.Title_StabilityManagement;
        _trackingTitle = "stability_management";
    }

    /**
     * Maps a 0..100 slider value linearly onto 0..127: 50 gives 50 * 127 / 100 = 63.5, and 100
     * gives 127. No clamping happens here; the two setter methods clamp to 0..100 before calling
     * it.
     */
    public static float slider2Stability(float sliderValue) {
        float offsetValue = sliderValue - kMinSliderValue,
                rangeValue = offsetValue * (kStabilityRange / kSliderRange),
                stabilityValue = rangeValue + kMinStabilityValue;

        return stabilityValue;
    }

    /**
     * Inverse of slider2Stability: 63.5 gives 63.5 * 100 / 127 = 50, and 127 gives 100.
     */
    public static float stability2Slider(float stabilityValue) {
        float offsetValue = stabilityValue - kMinStabilityValue,
                rangeValue = offsetValue * (kSliderRange / kStabilityRange),
                sliderValue = rangeValue + kMinSliderValue;

        return sliderValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up each view and sets its starting state. The waiting overlay is shown, while the
        // controls, mode selector, steering and throttle sliders and spin-out assist stay hidden
        // until a DisplayMode is chosen. Each lookup is null-checked, so a layout without that
        // view skips its setup.
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stability_control, container, false);

        _waitingOverLayView = (LinearLayout)view.findViewById(R.id.stability_waiting_view);
        if (_waitingOverLayView != null) {
            _waitingOverLayView.setVisibility(View.VISIBLE);
        }

        _mainControlsContainerView = (LinearLayout)view.findViewById(R.id.stability_main_controls_container_view);
        if (_mainControlsContainerView != null) {
            // Start by hiding the controls
            _mainControlsContainerView.setVisibility(View.INVISIBLE);

            // The drift control image is only looked up when its container exists, as showGradient
            // and hideGradient use both.
            _driftcontrolContainerView = view.findViewById(R.id.stability_driftcontrol_container_view);
            if(_driftcontrolContainerView != null) {
                _driftcontrolImageView = view.findViewById(R.id.stability_driftcontrol_imageview);
            }
        }

        _modeSelectContainerView = (LinearLayout)view.findViewById(R.id.stability_mode_select_container_view);
        if (_modeSelectContainerView != null) {
            _modeSelectContainerView.setVisibility(View.INVISIBLE);
            _tsmModeRadioGroup = (RadioGroup)view.findViewById(R.id.stability_drift_mode_radiogroup);
            if (_tsmModeRadioGroup != null) {
                _tsmDriftRadioButton = (RadioButton) view.findViewById(R.id.stability_drift_mode_tsm_drift_radiobutton);
                _tsmRadioButton = (RadioButton) view.findViewById(R.id.stability_drift_mode_tsm_radiobutton);
                _gyroRadioButton = (RadioButton) view.findViewById(R.id.stability_drift_mode_gyro_radiobutton);

                _tsmDriftRadioButton.setTypeface(Typeface.createFromAsset(_activity.getAssets(), "fonts/Oswald-BoldItalic.ttf"));
                _tsmRadioButton.setTypeface(Typeface.createFromAsset(_activity.getAssets(), "fonts/Oswald-BoldItalic.ttf"));
                _gyroRadioButton.setTypeface(Typeface.createFromAsset(_activity.getAssets(), "fonts/Oswald-BoldItalic.ttf"));

                // Fires for user and code checks alike; the ignore flag filters out the
                // code-driven ones. The radio ids map to receiver mode 1 for TSM drift, 0 for TSM
                // and 2 for gyro, the same numbers TSMModeParm carries.
                _tsmModeRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
                    if (!_ignoreDriftAssistModeSegmentChange) {
                        MessageNetwork.RxParmMode mode = new MessageNetwork.RxParmMode();
                        if (checkedId == R.id.stability_drift_mode_tsm_drift_radiobutton) {
                            mode.mode = 1;
                        } else if (checkedId == R.id.stability_drift_mode_tsm_radiobutton) {
                            mode.mode = 0;
                        } else if (checkedId == R.id.stability_drift_mode_gyro_radiobutton) {
                            mode.mode = 2;
                        }

                        MessageNetwork.RxParm param = new MessageNetwork.RxParm();
                        param.parmId = 1; // set TSM mode
                        param.parmVal = mode.toBuffer();
                        // Sends only while the receiver is connected. After a successful send the
                        // waiting overlay covers the controls. The write reply sets the stage to
                        // FetchTSMMode, the mode is read back, the knob assignment read follows,
                        // and its reply sets the display mode that updateUI then shows.
                        if (_link.isRxConnected()) {
                            MessageNetwork msg = MessageNetwork.tsmrxParmWriteRequest(param);
                            if (_link.sendMessage(msg)) {
                                MainViewModel.i.log(Log.INFO, TAG, "Send TSM mode change request");
                                _waitingOverLayView.setVisibility(View.VISIBLE);
                                _mainControlsContainerView.setVisibility(View.INVISIBLE);
                                TSMModeParm modeParm;
                                switch (mode.mode) {
                                    case 2:
                                        modeParm = TSMModeParm.Gyro;
                                        break;
                                    case 1:
                                        modeParm = TSMModeParm.TSMDrift;
                                        break;
                                    default:
                                        modeParm = TSMModeParm.TSM;
                                        break;
                                }
                                // Recolours the buttons straight away for the requested mode;
                                // _currentTSMParmMode only changes once the mode is read back.
                                updateModelSelectionControls(modeParm);
                            }
                        }
                    }
                });
            }
        }

        // Starts hidden and disabled. updateUIDriftCapable shows it, and enables it unless the
        // steering knob is assigned.
        _steeringAngleSlider = (ValueSliderView)view.findViewById(R.id.stability_steering_angle_slider);
        if (_steeringAngleSlider != null) {
            _steeringAngleSlider.setVisibility(View.INVISIBLE);
            _steeringAngleSlider.delegate = this;
            _steeringAngleSlider.setMinimumValue(kMinSliderValue);
            _steeringAngleSlider.setMaximumValue(kMaxSliderValue);
            _steeringAngleSlider.setEnabled(false);
            _steeringAngleSlider.setParameterName(R.string.TSM_SteeringAngle);
        }

        // Stays disabled until updateUI enables it or marks it as knob-assigned.
        _tsmSlider = (ValueSliderView)view.findViewById(R.id.stability_control_slider);
        if (_tsmSlider != null) {
            _tsmSlider.delegate = this;
            _tsmSlider.setMinimumValue(kMinSliderValue);
            _tsmSlider.setMaximumValue(kMaxSliderValue);
            _tsmSlider.setEnabled(false);
            _tsmSlider.setParameterName(R.string.TSM_SteeringReflexPercent);
        }

        // Values from this slider go into throttle_p_pct of the drift block, not through a drive
        // effect.
        _throttleReflexPercentSlider = (ValueSliderView)view.findViewById(R.id.stability_throttle_percent_slider);
        if (_throttleReflexPercentSlider != null) {
            _throttleReflexPercentSlider.setVisibility(View.INVISIBLE);
            _throttleReflexPercentSlider.delegate = this;
            _throttleReflexPercentSlider.setMinimumValue(kMinSliderValue);
            _throttleReflexPercentSlider.setMaximumValue(kMaxSliderValue);
            _throttleReflexPercentSlider.setParameterName(R.string.TSM_ThrottleReflexPercent);
        }

        _spinoutAssistContainerView = (LinearLayout)view.findViewById(R.id.stability_spinout_assist_container_view);
        if (_spinoutAssistContainerView != null) {
            _spinoutAssistContainerView.setVisibility(View.INVISIBLE);
            TextView throttleAssistLabel = (TextView) view.findViewById(R.id.stability_throttle_assist_textview);
            if (throttleAssistLabel != null) {
                throttleAssistLabel.setText(R.string.TSM_SpinOutAssist);
            }
            _driftThrottleAssistCheckbox = (CheckBox)view.findViewById(R.id.stability_throttle_assist_checkbox);
            if (_driftThrottleAssistCheckbox != null) {
                // Writes the drift block with throttle_lc_pct set to 50 when checked and 0 when
                // cleared, keeping the other fields from the cached read. The write reply moves
                // the stage back to FetchDriftInfo so the block is read again.
                _driftThrottleAssistCheckbox.setOnCheckedChangeListener((checkBox, checked) ->{
                    if (_ignoreDriftThrottleAssistCheckboxChange) {
                        return;
                    }
                    MessageNetwork.RxParm param = new MessageNetwork.RxParm();

                    MessageNetwork.RxParmDrift currentValues = _currentDrift.copy();

                    currentValues.throttle_lc_pct = checked ? 50 : 0;
                    param.parmId = 2; // drift parms
                    param.parmVal = currentValues.toBuffer();

                    MessageNetwork msg = MessageNetwork.tsmrxParmWriteRequest(param);
                    if(_link.sendMessage(msg)) {
                        logParm(currentValues);
                    }
                });
            }
        }

        return view;
    }

    /**
     * Logs the four throttle fields of a drift block, for each drift read and each drift write
     * this screen sends.
     */
    private void logParm(MessageNetwork.RxParmDrift currentValues) {
        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "parm:throttle_p_pct:%d/throttle_lc_pct:%d/throttle_lc_gain:%d/throttle_p_gain:%d", currentValues.throttle_p_pct, currentValues.throttle_lc_pct, currentValues.throttle_lc_gain, currentValues.throttle_p_gain));
    }

    @Override
    public void onStart() {
        super.onStart();
        startObserving();
        // Receivers that fail supportsDriftParm skip the drift and mode reads and start at the
        // knob assignment read. Its reply picks StabilityOnly unless a drift block with positive
        // gain is still cached from earlier.
        if (!supportsDriftParm()) {
            _initStage = InitStage.FetchMFKAssignment;
        }
        // Grab the setting values for this vehicle:
        TLDriveEffectSetting settingObject = _link.driveEffectsHandler.settingForDriveEffectId(GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY);
        // Stored values are in slider units 0..100, since onStop saves slider positions.
        // setTSMSliderValue clamps the value and, if the knob is free and the link is up, sends it
        // to the receiver with the save flag.
        if (settingObject != null) {
            float effectSettingValue = settingObject.get_realValueValue();
            setTSMSliderValue(effectSettingValue);

            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Initial setting from stability value of %f", effectSettingValue));
        }

        TLDriveEffectSetting steeringSettingObject = _link.driveEffectsHandler.settingForDriveEffectId(GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT);
        if (steeringSettingObject != null) {
            float effectSettingValue = steeringSettingObject.get_realValueValue();
            setSteeringSliderValue(effectSettingValue);

            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Initial setting from steering value of %f", effectSettingValue));
        }

        // If there's an update timer - stop it:
        if (_updateTimer != null) {
            // Cancelling both the old timer and its task keeps two timers from driving
            // updateTimeout at once.
            _updateTimer.cancel();
            _updateTimerTask.cancel();

            _updateTimer = null;
            _updateTimerTask = null;
        }

        // Create a new update timer task object. This will help us keep the UI up to date with the observed state of the vehicle
        _updateTimerTask = new updateTimerTask();
        // Create a new update timer object
        _updateTimer = new Timer(false);
        // First run after 100 ms, then every 100 ms on the timer's own thread; the task itself
        // only posts work to the handler.
        _updateTimer.schedule(_updateTimerTask, 100, 100);

        // Delegates are set again here because onStop clears them.
        if (_tsmSlider != null) {
            _tsmSlider.delegate = this;
        }

        if (_steeringAngleSlider != null) {
            _steeringAngleSlider.delegate = this;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing the delegates first stops slider callbacks from sending values while the screen
        // is stopping.
        if (_tsmSlider != null) {
            _tsmSlider.delegate = null;
        }

        if (_steeringAngleSlider != null) {
            _steeringAngleSlider.delegate = null;
        }

        // If there's an update timer - stop it:
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();

            _updateTimer = null;
            _updateTimerTask = null;
        }

        TLDriveEffectSetting settingObject = _link.driveEffectsHandler.settingForDriveEffectId(GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY);
        if (settingObject != null) {
            // Saves the slider's 0..100 position rather than the 0..127 receiver value, which is
            // the unit onStart reads back.
            float effectSettingValue = _tsmSlider.value();
            settingObject.set_realValue(effectSettingValue);

            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Storing stability value of %f", effectSettingValue));
        }
        TLDriveEffectSetting steeringSettingObject = _link.driveEffectsHandler.settingForDriveEffectId(GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT);
        if (steeringSettingObject != null) {
            float effectSettingValue = _steeringAngleSlider.value();
            steeringSettingObject.set_realValue(effectSettingValue);

            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Storing steering value of %f", effectSettingValue));
        }
        // Handlers and observers are removed only after the timer is stopped and the values are
        // stored.
        stopObserving();
    }

    @Override
    public void onResume() {
        super.onResume();
        // startObserving returns early when already registered, so onStart followed by onResume
        // registers only once.
        startObserving();
        rxStatusChanged();
    }

    /**
     * Registers for the five reply types handleMessage handles and the three notifications
     * handleNotification switches on. _observing guards against registering twice.
     */
    private void startObserving() {
        if (_observing) {
            return;
        }

        if (_link != null) {
            _link.addHandler(this, MessageMFKnobGetAssignmentResponse.class);
            _link.addHandler(this, MessageMFKnobSetAssignmentResponse.class);
            _link.addHandler(this, MessageMFKnobGetValueResponse.class);
            _link.addHandler(this, MessageDriveEffectSetValueResponse.class);
            _link.addHandler(this, MessageNetwork.class);
        }

        // Add this view controller to the notification observer list to observe RX connection notifications
        if (_mainViewModel != null && _mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
            _mainViewModel.notificationCenter.addObserver(this, "TLActiveVehicleChangedNotification");
            _mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
        }

        _observing = true;
    }

    private void stopObserving() {
        if (!_observing) {
            return;
        }

        if (_link != null) {
            _link.removeHandler(this);
        }

        // Remove this view controller from the notification observer list
        if (_mainViewModel != null && _mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.removeObserver(this);
        }

        _observing = false;
    }

    // Called periodically by the update timer: polls the knob value while a knob is assigned
    // and sends the request for the current initialization stage.
    private void updateTimeout() {
        if (_link == null || !_link.isLinkAvailable()) {
            return;
        }

        double timeInterval = TimeUtil.elapsedTimeSeconds();

        // The poll time only advances when the send succeeds, so a failed poll is tried again on
        // the next 100 ms tick. No poll goes out while neither knob is assigned.
        if (timeInterval - _lastKnobPollTimeInterval > 0.1) {
            if (_tsmKnobActive || _steeringKnobActive) {

                MessageMFKnobGetValueRequest getKnobValueMsg = new MessageMFKnobGetValueRequest(); // get knob value msg

                if (_link.sendMessage(getKnobValueMsg)) {
                    _lastKnobPollTimeInterval = timeInterval;
                }
            }
        }

        // A stage request repeats each time more than 1.125 s have passed, until its reply
        // advances the stage, so a lost reply is simply asked for again. For example, after a
        // request at 10.0 s, a tick at 11.1 s sends nothing and one at 11.2 s sends. Done has no
        // case and sends nothing.
        if (timeInterval - _lastStageTimeInterval > 1.125) {
            switch (_initStage) {
                case FetchMFKAssignment:
                    fetchMFKnobAssignment();
                    break;
                case FetchTSMMode:
                    fetchTSMMode();
                    break;
                case FetchDriftInfo:
                    fetchDriftInfo();
                    break;
                // Nothing is sent on this tick; the drift read goes out one interval later.
                case Start:
                    // reset and try again..
                    _currentDrift = null;
                    _initStage = InitStage.FetchDriftInfo;
                    _displayMode = DisplayMode.Waiting;
                    break;
            }

            // Advances whether or not the stage request was sent.
            _lastStageTimeInterval = timeInterval;
        }
    }

    /**
     * Shows only the waiting overlay, used until the init reads decide a display mode.
     */
    private void updateUIWaiting() {
        _waitingOverLayView.setVisibility(View.VISIBLE);
        _mainControlsContainerView.setVisibility(View.INVISIBLE);
        _modeSelectContainerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Layout for receivers without drift parameters: only the TSM slider, relabelled as assistance
     * percent, with the drift gradient removed.
     */
    private void updateUIStabilityOnly() {
        _modeSelectContainerView.setVisibility(View.INVISIBLE);
        _spinoutAssistContainerView.setVisibility(View.INVISIBLE);
        _steeringAngleSlider.setVisibility(View.INVISIBLE);
        _throttleReflexPercentSlider.setVisibility(View.INVISIBLE);
        hideGradient();
        _tsmSlider.setParameterName(R.string.DriveEffect_TSMAssistancePercent);
        _tsmSlider.setVisibility(View.VISIBLE);
        _waitingOverLayView.setVisibility(View.INVISIBLE);
        _mainControlsContainerView.setVisibility(View.VISIBLE);
    }

    /**
     * Full layout when the drift block reports a positive throttle gain. The steering slider
     * becomes knob-driven or manual from _steeringKnobActive, and the TSM slider reads gyro gain
     * in Gyro mode. Throttle reflex and spin-out assist appear only in TSMDrift.
     */
    private void updateUIDriftCapable() {
        if (_steeringKnobActive) {
            _steeringAngleSlider.setEnabled(false);
            _steeringAngleSlider.setState(ValueSliderView.ValueSliderState.ENABLED_MFK_ASSIGNED);
        } else {
            _steeringAngleSlider.setEnabled(true);
            _steeringAngleSlider.setState(ValueSliderView.ValueSliderState.ENABLED_MANUAL_SLIDER);
        }

        if (_currentTSMParmMode == TSMModeParm.Gyro) {
            _tsmSlider.setParameterName(R.string.TSM_GyroGain);
        } else {
            _tsmSlider.setParameterName(R.string.TSM_SteeringReflexPercent);
        }
        _steeringAngleSlider.setVisibility(View.VISIBLE);
        _tsmSlider.setVisibility(View.VISIBLE);
        showGradient();

        _throttleReflexPercentSlider.setVisibility(_currentTSMParmMode == TSMModeParm.TSMDrift ? View.VISIBLE : View.INVISIBLE);
        _spinoutAssistContainerView.setVisibility(_currentTSMParmMode == TSMModeParm.TSMDrift ? View.VISIBLE : View.INVISIBLE);

        updateModelSelectionControls(_currentTSMParmMode);
        _modeSelectContainerView.setVisibility(View.VISIBLE);

        _waitingOverLayView.setVisibility(View.INVISIBLE);
        _mainControlsContainerView.setVisibility(View.VISIBLE);

        _tsmModeRadioGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the TSM slider to manual or knob state and lays out the current DisplayMode. It then
     * checks the radio button for _currentTSMParmMode with the ignore flag raised, so the listener
     * sends no mode write. handleMessage posts it with runOnUiThread.
     */
    private void updateUI() {
        if (_tsmKnobActive) {
            _tsmSlider.setEnabled(false);
            _tsmSlider.setState(ValueSliderView.ValueSliderState.ENABLED_MFK_ASSIGNED);
        } else {
            _tsmSlider.setEnabled(true);
            _tsmSlider.setState(ValueSliderView.ValueSliderState.ENABLED_MANUAL_SLIDER);
        }

        switch (_displayMode) {
            case Waiting:
                updateUIWaiting();
                break;
            case DriftCapable:
                updateUIDriftCapable();
                break;
            case StabilityOnly:
                updateUIStabilityOnly();
                break;
        }
        _ignoreDriftAssistModeSegmentChange = true;
        switch (_currentTSMParmMode) {
            case TSMDrift:
                _tsmModeRadioGroup.check(R.id.stability_drift_mode_tsm_drift_radiobutton);
                break;
            case TSM:
                _tsmModeRadioGroup.check(R.id.stability_drift_mode_tsm_radiobutton);
                break;
            case Gyro:
                _tsmModeRadioGroup.check(R.id.stability_drift_mode_gyro_radiobutton);
                break;
        }
        _ignoreDriftAssistModeSegmentChange = false;
    }

    /**
     * Marks the selected mode with black text on white and the others with white text on black.
     * For example, Gyro gives the gyro button a white background and both TSM buttons a black one.
     */
    private void updateModelSelectionControls(TSMModeParm mode) {
        _tsmDriftRadioButton.setTextColor(mode == TSMModeParm.TSMDrift ? Color.BLACK : Color.WHITE);
        _tsmRadioButton.setTextColor(mode == TSMModeParm.TSM ? Color.BLACK : Color.WHITE);
        _gyroRadioButton.setTextColor(mode == TSMModeParm.Gyro ? Color.BLACK : Color.WHITE);

        _tsmDriftRadioButton.setBackgroundColor(mode == TSMModeParm.TSMDrift ? Color.WHITE : Color.BLACK);
        _tsmRadioButton.setBackgroundColor(mode == TSMModeParm.TSM ? Color.WHITE : Color.BLACK);
        _gyroRadioButton.setBackgroundColor(mode == TSMModeParm.Gyro ? Color.WHITE : Color.BLACK);
    }

    /**
     * Drift layouts show the gradient background and image; the stability-only layout clears both
     * through hideGradient.
     */
    private void showGradient(){
        _driftcontrolContainerView.setBackgroundResource(R.drawable.gradient_tsm);
        _driftcontrolImageView.setVisibility(View.VISIBLE);
    }

    private void hideGradient(){
        _driftcontrolContainerView.setBackground(null);
        _driftcontrolImageView.setVisibility(View.INVISIBLE);
    }

    private enum TSMModeParm {
        TSM(0),
        TSMDrift(1),
        Gyro(2);
        private final int val;
        TSMModeParm(int v) { val = v; }

        public int getVal() {
            return val;
        }
        public static TSMModeParm fromVal(int val) {
            return Arrays.stream(TSMModeParm.values()).filter(v -> v.getVal() == val).findFirst().orElse(null);
        }
    }
    /**
     * True only when the link is available, the receiver is connected and its board type passes
     * isTQi3RX. onStart uses it to decide whether the drift and mode reads run.
     */
    boolean supportsDriftParm() { return _link != null && _link.isLinkAvailable() && _link.isRxConnected() && GarmevelMessage.isTQi3RX(_link.rxBoardType); }

    /**
     * Requests the current knob assignment. The reply sets the knob flags and, during
     * FetchMFKAssignment, finishes the init sequence.
     */
    private void fetchMFKnobAssignment() {
        if (_link == null || !_link.isLinkAvailable()) {
            return;
        }

        MessageMFKnobGetAssignmentRequest msg = new MessageMFKnobGetAssignmentRequest();

        if (_link.sendMessage(msg)) {
            MainViewModel.i.log(Log.INFO, TAG, "Sent request to get the current MFKnob assignment");
        }
    }

    /**
     * Reads receiver parameter 1, the TSM mode. Nothing is sent while the receiver is not
     * connected, and the timer asks again later.
     */
    private void fetchTSMMode() {
        if (!_link.isRxConnected()) {
            return;
        }

        MessageNetwork msg = MessageNetwork.tsmrxParmReadRequest(1);

        if (_link.sendMessage(msg)) {
            MainViewModel.i.log(Log.INFO, TAG, "Fetching TSM mode");
        }
    }

    /**
     * Reads receiver parameter 2, the drift block, whose throttle gain decides between the drift
     * and stability-only layouts.
     */
    private void fetchDriftInfo() {
        if (!_link.isRxConnected()) {
            return;
        }

        MessageNetwork msg = MessageNetwork.tsmrxParmReadRequest(2);

        if (_link.sendMessage(msg)) {
            MainViewModel.i.log(Log.INFO, TAG, "Fetching drift info");
        }
    }

    // begin delegate methods -------------------------------------------------------------------------------------------------------
    // Called by the slider view when the increment button is pressed
    @Override
    public void onIncrementButtonPressed(ValueSliderView view) {

    }
    @Override
    public boolean onIncrementButtonTouched(ValueSliderView view, MotionEvent event) { return false; }

    // Called by the slider view when the decrement button is pressed
    @Override
    public void onDecrementButtonPressed(ValueSliderView view) {

    }
    @Override
    public boolean onDecrementButtonTouched(ValueSliderView view, MotionEvent event) { return false; }

    // Called by the slider view when a new value is set
    @Override
    public void onSliderKnobSetNewValue(ValueSliderView view, float value, boolean save) {
        // Sends the new slider value as a drive effect in receiver units; for example, slider 75
        // gives 75 * 1.27 = 95.25 for either stability or steering. A slider driven by an assigned
        // knob sends nothing, and the throttle reflex slider is not handled here.
        if (_link == null || !_link.isLinkAvailable()) {
            return;
        }

        if (view == _tsmSlider) {
            if (!_tsmKnobActive) {
                float stabilityValue = slider2Stability(value);

                // Send the stability value!
                MessageDriveEffectSetValueRequest setDriveEffectValueMsg = new MessageDriveEffectSetValueRequest(GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY, stabilityValue, save);

                if (_link.sendMessage(setDriveEffectValueMsg)) {
                    MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Sent stability value: %f / slider value: %f / save: %s", stabilityValue, value, save ? "YES" : "NO"));
                }
            }
        } else if (view == _steeringAngleSlider) {
            if (!_steeringKnobActive) {
                float stabilityValue = slider2Stability(value);   //   0..127
                // Send the stability value!
                MessageDriveEffectSetValueRequest setDriveEffectValueMsg = new MessageDriveEffectSetValueRequest(GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT, stabilityValue, save);

                if (_link.sendMessage(setDriveEffectValueMsg)) {
                    MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Sent steering value: %f / slider value: %f / save: %s", stabilityValue, value, save ? "YES" : "NO"));
                }
            }
        }
    }

    @Override
    public void onSliderKnobEnabled(ValueSliderView view, boolean enabled) {
        // Asks the receiver to assign or release the knob for the slider's effect. The reply
        // updates the knob flags and calls updateUI.
        if (_link == null || !_link.isLinkAvailable()) {
            return;
        }

        // Send the assign knob request:
        MessageMFKnobSetAssignmentRequest msg = new MessageMFKnobSetAssignmentRequest();
        msg.enabled = enabled;

        if (view == _tsmSlider) {
            msg.mfk_id = GarmevelMessage.TRX_MFK.TRX_MFK_STABILITY;
        } else if (view == _steeringAngleSlider) {
            msg.mfk_id = GarmevelMessage.TRX_MFK.TRX_MFK_STEERING_PCT;
        }

        if (_link.sendMessage(msg)) {
            MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Successfully sent request to set the MFKnob assignment to the %s effect", msg.mfk_id.name()));
        }
    }

    @Override
    public void onSliderTouchStart(ValueSliderView view) {

    }

    // Called by the slider view when the slider value changes. Only the throttle reflex slider is handled here.
    @Override
    public void onSliderValueChanged(ValueSliderView view, float sliderValue) {
        if (_link == null) return;
        if (_link.vehicle == null) return;

        if (view == _tsmSlider || view == _steeringAngleSlider) {

        } else if (view == _throttleReflexPercentSlider && !_ignoreThrottleReflexPercentSliderOnChange) {
            // Copies the cached drift block, sets throttle_p_pct to the truncated slider value
            // (42.7 becomes 42) and writes it as parameter 2. The ignore flag skips this while a
            // drift read is being shown.
            float value = _throttleReflexPercentSlider.value();

            MessageNetwork.RxParmDrift drift = _currentDrift.copy();
            drift.throttle_p_pct = (int)value;
            MessageNetwork.RxParm param = new MessageNetwork.RxParm();
            param.parmId = 2; // drift parms
            param.parmVal = drift.toBuffer();

            MessageNetwork msg = MessageNetwork.tsmrxParmWriteRequest(param);
            if(_link.sendMessage(msg)) {
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Setting aux 1 slider value to %f", value));
                logParm(drift);
            }

        }
    }

    // Called by the slider view when the full complement of touches have been lifted
    @Override
    public void onSliderTouchEnd(ValueSliderView view) {
        if (_link == null) return;
        if (_link.vehicle == null) return;
        if (view == _tsmSlider || view == _steeringAngleSlider) {

        } else if (view == _throttleReflexPercentSlider) {
            // Sends the throttle reflex value once more when the touch ends, built the same way as
            // in onSliderValueChanged but without checking the ignore flag.
            float value = _throttleReflexPercentSlider.value();
            MessageNetwork.RxParmDrift drift = _currentDrift.copy();
            drift.throttle_p_pct = (int)value;

            MessageNetwork.RxParm param = new MessageNetwork.RxParm();
            param.parmId = 2; // drift parms
            param.parmVal = drift.toBuffer();
            MessageNetwork msg = MessageNetwork.tsmrxParmWriteRequest(param);
            if (_link.sendMessage(msg)) {
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Setting aux 1 value to %f", value));
                logParm(drift);
            }
        }
    }

    // Called by the slider view when the thumb slider is dragged
    @Override
    public void onSliderDragged() {
    }

    // end delegate methods ---------------------------------------------------------------------------------------------------------
    class updateTimerTask extends TimerTask {
        /**
         * The timer thread posts _runnable, which in turn posts the call. updateTimeout therefore
         * runs on the handler's thread while holding the fragment's lock.
         */
        private final Runnable _runnable = () -> _updateTimerHandler.
                post(() -> {
                    // Runs updateTimeout() on the handler's thread
                    synchronized (StabilityControlFragment.this) {
                        updateTimeout();
                    }
                });

        @Override
        public void run() {
            // Post the runnable to the _updateTimerHandler
            _updateTimerHandler.post(_runnable);
        }
    }

    private void setTSMSliderValue(float effectSettingValue) {
        // Clamps to 0..100 before showing it, so 130 shows as 100. When the stability knob is not
        // assigned and the link is up, the clamped value is also sent, scaled to 0..127, with the
        // save flag. Knob-driven calls from handleMessage only move the slider.
        effectSettingValue = Math.max(kMinSliderValue, Math.min(kMaxSliderValue, effectSettingValue));
        _tsmSlider.setValue(effectSettingValue);

        if (!_tsmKnobActive && _link.isLinkAvailable()) {
            // Send the TSM value!
            float stabilityValue = slider2Stability(effectSettingValue);   //   0..127
            MessageDriveEffectSetValueRequest setDrvEffectValueMsg = new MessageDriveEffectSetValueRequest();
            setDrvEffectValueMsg.value = stabilityValue;
            setDrvEffectValueMsg.effectId = GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY;
            setDrvEffectValueMsg.saveFlag = true;

            _link.sendMessage(setDrvEffectValueMsg);
        }
    }

    private void setSteeringSliderValue(float effectSettingValue) {
        // Same steps as setTSMSliderValue, for the steering slider and the steering drive effect.
        effectSettingValue = Math.max(kMinSliderValue, Math.min(kMaxSliderValue, effectSettingValue));
        _steeringAngleSlider.setValue(effectSettingValue);

        if (!_steeringKnobActive && _link.isLinkAvailable()) {
            // Send the steering value!
            float stabilityValue = slider2Stability(effectSettingValue);   //   0..127
            MessageDriveEffectSetValueRequest setDrvEffectValueMsg = new MessageDriveEffectSetValueRequest();
            setDrvEffectValueMsg.value = stabilityValue;
            setDrvEffectValueMsg.effectId = GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT;
            setDrvEffectValueMsg.saveFlag = true;

            _link.sendMessage(setDrvEffectValueMsg);
        }
    }

    // GarmevelMessageHandler method...
    @Override
    public void handleMessage(GarmevelMessage msg) {
        // Called for each registered reply type. Fields such as _initStage and the knob flags
        // change on the calling thread, while view changes go through runOnUiThread.
        if (msg instanceof MessageMFKnobGetAssignmentResponse) {
            MessageMFKnobGetAssignmentResponse mfkGetAssignmentResponse = (MessageMFKnobGetAssignmentResponse)msg;

            MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Read MFK assignment (enabled: %s, mfk id: %s)", mfkGetAssignmentResponse.enabled ? "true" : "false", mfkGetAssignmentResponse.mfk_id.name()));

            // Both flags test the same mfk_id, so at most one is true, and a disabled assignment
            // clears both.
            _tsmKnobActive = mfkGetAssignmentResponse.enabled && mfkGetAssignmentResponse.mfk_id == GarmevelMessage.TRX_MFK.TRX_MFK_STABILITY;
            _steeringKnobActive = mfkGetAssignmentResponse.enabled && mfkGetAssignmentResponse.mfk_id == GarmevelMessage.TRX_MFK.TRX_MFK_STEERING_PCT;

            // Reaching this reply during FetchMFKAssignment finishes the init sequence. The stage
            // becomes Done, and a cached drift block with positive throttle gain selects
            // DriftCapable, otherwise StabilityOnly.
            if (_initStage == InitStage.FetchMFKAssignment) {
                _initStage = _initStage.next();
                if (_currentDrift != null && _currentDrift.throttle_p_gain > 0) {
                    _displayMode = DisplayMode.DriftCapable;
                } else {
                    _displayMode = DisplayMode.StabilityOnly;
                }
            }

            _activity.runOnUiThread(this::updateUI);
        } else if (msg instanceof MessageMFKnobSetAssignmentResponse) {
            MessageMFKnobSetAssignmentResponse mfkSetAssignmentResponse = (MessageMFKnobSetAssignmentResponse)msg;
            if (!mfkSetAssignmentResponse.success) {
                MainViewModel.i.log(Log.WARN, TAG, "Unable to assign the MFKnob");
            }
            // The flags follow the reply's mfk_id even when success is false.
            _tsmKnobActive = mfkSetAssignmentResponse.mfk_id == GarmevelMessage.TRX_MFK.TRX_MFK_STABILITY;
            _steeringKnobActive = mfkSetAssignmentResponse.mfk_id == GarmevelMessage.TRX_MFK.TRX_MFK_STEERING_PCT;

            _activity.runOnUiThread(this::updateUI);
        } else if (msg instanceof MessageMFKnobGetValueResponse) {
            MessageMFKnobGetValueResponse mfkGetValueResponse = (MessageMFKnobGetValueResponse)msg;
            // Scales the knob reading by 100 into slider units, so 0.35 becomes 35, then moves
            // whichever slider holds the knob.
            float percentage = mfkGetValueResponse.knobValue * 100.f;
            _activity.runOnUiThread(() -> {
                if (_tsmKnobActive) {
                    setTSMSliderValue(percentage);
                } else if (_steeringKnobActive) {
                    setSteeringSliderValue(percentage);
                }
            });
        } else if (msg instanceof MessageDriveEffectSetValueResponse) {
            MessageDriveEffectSetValueResponse setDriveEffectValueMsg = (MessageDriveEffectSetValueResponse)msg;

            if (!setDriveEffectValueMsg.success) {
                MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Failed to set stability value (%d)", setDriveEffectValueMsg.value));
            } else {
                if (setDriveEffectValueMsg.effectId == GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY || setDriveEffectValueMsg.effectId == GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT) {

                }
            }
        } else if (msg instanceof MessageNetwork) {
            MessageNetwork networkMessage = (MessageNetwork)msg;
            MessageNetwork.DatagramHeader datagramHeader = networkMessage.getDatagramHeader();
            // Only datagrams with destination node type 14 and source node type 5 are handled; any
            // other network message is dropped.
            if (datagramHeader == null || datagramHeader.destAddress.nodeType != 14 || datagramHeader.sourceAddress.nodeType != 5) {
                return;
            }
            MessageNetwork.NodeHeader nodeHeader = networkMessage.getNodeHeader();
            if (nodeHeader == null) {
                return;
            }
            switch (nodeHeader.packetId) {
                case 28: // Write params
                    MessageNetwork.RxParm rxParmResponse = networkMessage.getRxParmResponse();
                    if (rxParmResponse == null) {
                        break;
                    }
                    // A write acknowledgement resets the stage, so the written parameter is read
                    // back on a later stage tick even if init had already reached Done.
                    switch (rxParmResponse.parmId) {
                        case 1: // TSM MODE PARAM
                            MainViewModel.i.log(Log.INFO, TAG, "wrote TSM mode");
                            _initStage = InitStage.FetchTSMMode;
                            break;
                        case 2: // Drift parms
                            MainViewModel.i.log(Log.INFO, TAG, "wrote drift info");
                            _initStage = InitStage.FetchDriftInfo;
                            break;
                    }
                    break;
                case 30: // Read Params
                    rxParmResponse = networkMessage.getRxParmResponse();

                    if (rxParmResponse == null) {
                        break;
                    }

                    switch (rxParmResponse.parmId) {
                        case 1: // tsm mode param
                            // Mode values 1 and 2 map to TSMDrift and Gyro; 0 and any other value
                            // fall back to TSM.
                            MessageNetwork.RxParmMode rxParmMode = new MessageNetwork.RxParmMode(rxParmResponse.parmVal);
                            switch (rxParmMode.mode) {
                                case 1:
                                    _currentTSMParmMode = TSMModeParm.TSMDrift;
                                    break;
                                case 2:
                                    _currentTSMParmMode = TSMModeParm.Gyro;
                                    break;
                                case 0:
                                default:
                                    _currentTSMParmMode = TSMModeParm.TSM;
                                    break;
                            }
                            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "read TSM mode: %s", _currentTSMParmMode.name()));

                            // The stage only advances when this read was the one expected, so
                            // extra replies do not skip steps.
                            if (_initStage == InitStage.FetchTSMMode) {
                                _initStage = _initStage.next();
                            }
                            break;
                        case 2: // Drift parms
                            MainViewModel.i.log(Log.INFO, TAG, "read drift info");
                            // Each drift read replaces the cached block. A positive
                            // throttle_p_gain moves on to the TSM mode read; otherwise the mode
                            // read is skipped and the knob assignment read comes next.
                            _currentDrift = new MessageNetwork.RxParmDrift(rxParmResponse.parmVal);
                            logParm(_currentDrift);

                            if (_currentDrift.throttle_p_gain > 0) {
                                if (_initStage == InitStage.FetchDriftInfo) {
                                    _initStage = _initStage.next();
                                }
                                // Shows the drift controls from the fresh block with each ignore
                                // flag raised, so setting the radio group, slider and checkbox
                                // writes nothing back. Here throttle reflex and spin-out assist
                                // are hidden only in TSM mode.
                                _activity.runOnUiThread(() -> {
                                    _steeringAngleSlider.setVisibility(View.VISIBLE);

                                    int checkedId = -1;
                                    switch (_currentTSMParmMode) {
                                        case TSMDrift:
                                            checkedId = R.id.stability_drift_mode_tsm_drift_radiobutton;
                                            break;
                                        case TSM:
                                            checkedId = R.id.stability_drift_mode_tsm_radiobutton;
                                            break;
                                        case Gyro:
                                            checkedId = R.id.stability_drift_mode_gyro_radiobutton;
                                            break;
                                    }
                                    if (checkedId != -1) {
                                        _ignoreDriftAssistModeSegmentChange = true;
                                        _tsmModeRadioGroup.check(checkedId);
                                        _ignoreDriftAssistModeSegmentChange = false;
                                    }
                                    _modeSelectContainerView.setVisibility(View.VISIBLE);

                                    _ignoreThrottleReflexPercentSliderOnChange = true;
                                    _throttleReflexPercentSlider.setValue(_currentDrift.throttle_p_pct);
                                    _ignoreThrottleReflexPercentSliderOnChange = false;
                                    _throttleReflexPercentSlider.setVisibility(_currentTSMParmMode == TSMModeParm.TSM ? View.INVISIBLE : View.VISIBLE);
                                    _spinoutAssistContainerView.setVisibility(_currentTSMParmMode == TSMModeParm.TSM ? View.INVISIBLE : View.VISIBLE);

                                    // Raised so that showing the received state does not write
                                    // the drift parameters back through the checkbox listener.
                                    _ignoreDriftThrottleAssistCheckboxChange = true;
                                    // A throttle_lc_pct of 50 checks the box; 0 or below clears
                                    // it.
                                    _driftThrottleAssistCheckbox.setChecked(_currentDrift.throttle_lc_pct <= 0 ? false : true);
                                    _ignoreDriftThrottleAssistCheckboxChange = false;
                                });
                            } else {
                                if (_initStage == InitStage.FetchDriftInfo) {
                                    _initStage = InitStage.FetchMFKAssignment;
                                }
                            }
                            // Queued after the lambda above, so updateUI's layout for the current
                            // DisplayMode is applied last.
                            _activity.runOnUiThread(this::updateUI);
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void handleNotification(String name, HashMap<String, Object> userInfo) {
        // Handle notification calls to this view controller. Here we watch for disconnect events and
        // have the view controller hide itself to prevent the user from acting outside the context of a live RX link
        switch (name) {
            case "TLLinkAvailabilityChangedNotification":
                if (_link.isLinkAvailable()) {
                    fetchMFKnobAssignment();
                } else {
                    _activity.runOnUiThread(() -> {
                        updateUI();
                        Toast.makeText(_activity, R.string.StabilityControl_Toast_TransmitterNotConnected, Toast.LENGTH_LONG).show();
                        try {
                            _activity.getSupportFragmentManager().popBackStack();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    });
                }
                break;
            case "TLActiveVehicleChangedNotification":
            case "TLReceiverStatusChangedNotification":
                // Vehicle and receiver status changes call rxStatusChanged on the UI thread, as
                // onResume does.
                _activity.runOnUiThread(this::rxStatusChanged);
                break;
        }
    }

    private void rxStatusChanged() {

    }
}
