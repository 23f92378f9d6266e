package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageCompletionResponse;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectGetValueRequest;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectGetValueResponse;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectSetValueRequest;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectSetValueResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetSystemModeRequest;
import com.garmevel.traxxaslink.bart.message.MessageGetSystemModeResponse;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobGetAssignmentRequest;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobGetAssignmentResponse;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobSetAssignmentRequest;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobSetAssignmentResponse;
import com.garmevel.traxxaslink.bart.message.MessageProvisioningReadRXDeviceTableRequest;
import com.garmevel.traxxaslink.bart.message.MessageProvisioningReadRXDeviceTableResponse;
import com.garmevel.traxxaslink.bart.message.MessageSetSystemModeRequest;
import com.garmevel.traxxaslink.bart.message.MessageSetSystemModeResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.ValueSliderView;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Launch Control View Fragment
 * Provides the user with display and editing of the torque drive effect for the ESC if detected.
 **/
public class LaunchControlFragment extends GarmevelFragment implements
        ValueSliderView.ValueSliderViewDelegate, GarmevelMessage.GarmevelMessageHandler, NotificationObserver {
    // Constants for torque control
    public static final float kMinSliderValue = 0.0f;
    /**
     * kSliderRange and kTorqueRange must equal max minus min of their pairs (100 - 0, and 63 - 2 =
     * 61). The conversion helpers read the ranges, not the min and max values, so changing one
     * without the other skews the mapping.
     */
    public static final float kMaxSliderValue = 100.0f;
    public static final float kSliderRange = 100.0f;
    public static final float kMinTorqueValue = 2.0f;
    public static final float kMaxTorqueValue = 63.0f;
    public static final float kTorqueRange = 61.0f;

    private static final float kSystemModeDelay = 1.0f;
    /**
     * Multiplied by 1000 for the 4000 ms waits after acquireTable and after the config-mode table
     * request. The other waits use a literal 5000 ms.
     */
    private static final float kTimeoutInSeconds = 4.0f;

    // view controls
    private ValueSliderView _sliderView;
    private LinearLayout _blockingView;
    private ImageView _modelImageView;
    private TextView _blockingTextView;

    private boolean _observing = false;

    private boolean _haveESCInfo = false;
    private boolean _isDragsterESC = false;
    private boolean _polling = false;
    private boolean _mfkKnobEnabled = false;
    private GarmevelMessage.ESCRequestMode _currentRequestMode = GarmevelMessage.ESCRequestMode.Inactive;
    private GarmevelMessage.SystemMode _pendingSystemMode;
    private int _tableRetries = 0;

    private boolean _firstValueRequest = true;

    // timeout timer
    private final Handler _timeoutTimerHandler = new Handler();
    /**
     * _timeoutTimer and _timeoutTimerTask are always set and cleared together. Every cancel path
     * relies on the task being non-null whenever the timer is.
     */
    private Timer _timeoutTimer = null;
    private timeoutTimerTask _timeoutTimerTask = null;
    // torque request polling timer handler
    private final Handler _torquePollingTimerHandler = new Handler();
    /**
     * Same pairing as the timeout timer. _polling is true exactly while these two are set.
     */
    private Timer _torquePollingTimer = null;
    private torquePollingTimerTask _torquePollingTimerTask = null;

    /**
     * Like the other two handlers, this one is built without a Looper argument, so it uses the
     * looper of the thread that constructs the fragment. Timer tasks post their work here instead
     * of running it on the Timer thread.
     */
    private final Handler mPostSyncDelayTimerHandler = new Handler();
    private Timer mPostSyncDelayTimer = null;
    private postSyncDelayTimerTask mPostSyncDelayTimerTask = null;

    /***************
    The constructor sets the title and tracking info members used by the base class.
     */
    public LaunchControlFragment() {
        // set the parameters needed by the base class
        _titleResourceId = R.string.Title_LaunchControl;
        _trackingTitle = "launch_control";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Allow the base class to do any setting up
        // needed before the updates to the UI.
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_launch_control, container, false);

        // get the model image view ready
        _modelImageView = view.findViewById(R.id.launch_control_model_imageview);

        // get the slider ready
        _sliderView = view.findViewById(R.id.launch_control_slider);
        // The slider range is fixed at 0..100, and the helpers convert it to torque 2..63. The
        // slider stays disabled until updateControls finds a Dragster ESC.
        if (_sliderView != null) {
            // We are the slider delegate
            _sliderView.delegate = this;
            // Set the range and maximum values
            _sliderView.setMinimumValue(kMinSliderValue);
            _sliderView.setMaximumValue(kMaxSliderValue);

            // start disabled and set the parameter name
            _sliderView.setEnabled(false);
            _sliderView.setParameterName(R.string.Label_TorqueControl);
        }

        // Get blocking elements from the UI
        _blockingView = view.findViewById(R.id.launch_control_blocking_view);
        _blockingTextView = view.findViewById(R.id.launch_control_blocking_textview);

        return view;
    } // onCreateView()

    @Override
    public void onStart() {
        super.onStart();

        startObserving();

        // We are the slider delegate
        if (_sliderView != null) {
            // Re-attached here because onStop clears it, and onCreateView runs only when the view
            // is created.
            _sliderView.delegate = this;
        }
        updateModelImage();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Remove ourselves from the slider delegate role.
        if (_sliderView != null) {
            // Cleared so slider callbacks cannot send messages while the fragment is stopped.
            _sliderView.delegate = null;
        }

        stopObserving();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart has usually registered already. The _observing guard makes this a no-op unless
        // stopObserving ran in between.
        startObserving();

        // make sure we don't think we have ESC info so that we do that check
        // before working with the drag ESC
        _haveESCInfo = false;
        _isDragsterESC = false;
        // set this to the non busy state
        _currentRequestMode = GarmevelMessage.ESCRequestMode.Inactive;

        // If acquireTable sends nothing, the mode stays Inactive and updateControls shows the
        // not-detected text. Otherwise it shows the verifying text.
        acquireTable(); // verify connection and such
        updateControls();   // make sure we track unless we are busy
    } // onResume()

    private void startObserving() {
        // Keeps handlers and observers from being registered twice by onStart and onResume.
        if (_observing) {
            return;
        }

        // add our message handlers
        _link.addHandler(this, MessageGetSystemModeResponse.class);
        _link.addHandler(this, MessageSetSystemModeResponse.class);
        _link.addHandler(this, MessageCompletionResponse.class);
        _link.addHandler(this, MessageProvisioningReadRXDeviceTableResponse.class);
        _link.addHandler(this, MessageMFKnobGetAssignmentResponse.class);
        _link.addHandler(this, MessageMFKnobSetAssignmentResponse.class);
        _link.addHandler(this, MessageDriveEffectGetValueResponse.class);
        _link.addHandler(this, MessageDriveEffectSetValueResponse.class);

        // add ourselves as an observer for activity notifications
        _mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
        _mainViewModel.notificationCenter.addObserver(this, "TLActiveVehicleChangedNotification");
        _mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");

        _observing = true;
    } // startObserving()

    private void stopObserving() {
        // Runs before the guard so polling and pending waits stop even when nothing is registered.
        stopPolling();
        if (_timeoutTimer != null) {
            _timeoutTimer.cancel();
            _timeoutTimerTask.cancel();
            _timeoutTimer = null;
            _timeoutTimerTask = null;
            // the cancelled wait can no longer give the back button back
            if (_activity != null) {
                if (_activity.navBar != null) {
                    _activity.navBar.showBackButton(true);
                }
                _activity.backDisabled = false;
            }
        }
        _timeoutTimerHandler.removeCallbacksAndMessages(null);
        if (mPostSyncDelayTimer != null) {
            mPostSyncDelayTimer.cancel();
            mPostSyncDelayTimerTask.cancel();
            mPostSyncDelayTimer = null;
            mPostSyncDelayTimerTask = null;
        }
        mPostSyncDelayTimerHandler.removeCallbacksAndMessages(null);

        if (!_observing) {
            return;
        }

        // remove our message handlers
        _link.removeHandler(this, MessageGetSystemModeResponse.class);
        _link.removeHandler(this, MessageSetSystemModeResponse.class);
        _link.removeHandler(this, MessageCompletionResponse.class);
        _link.removeHandler(this, MessageProvisioningReadRXDeviceTableResponse.class);
        _link.removeHandler(this, MessageMFKnobGetAssignmentResponse.class);
        _link.removeHandler(this, MessageMFKnobSetAssignmentResponse.class);
        _link.removeHandler(this, MessageDriveEffectGetValueResponse.class);
        _link.removeHandler(this, MessageDriveEffectSetValueResponse.class);

        // remove ourselves as an observer
        _mainViewModel.notificationCenter.removeObserver(this, "TLLinkAvailabilityChangedNotification");
        _mainViewModel.notificationCenter.removeObserver(this, "TLActiveVehicleChangedNotification");
        _mainViewModel.notificationCenter.removeObserver(this, "TLReceiverStatusChangedNotification");

        _observing = false;
    } // stopObserving()

    private void acquireTable() {
        // we are not polling for this request
        stopPolling();

        // until otherwise stated, we don't have MFKnob enabled
        _mfkKnobEnabled = false;

        // Without a receiver, no request goes out, no timer starts, and the request mode is left
        // unchanged.
        if (!_link.isRxConnected()) {
            return;
        }

        // create the system mode request and send it to the link
        MessageGetSystemModeRequest message = new MessageGetSystemModeRequest();
        if (_link.sendMessage(message)) {
            // A fresh sequence starts with a full set of table retries.
            _tableRetries = 0;
            // We will be waiting for a message
            if (_timeoutTimer != null) { // configure the timeout operation
                _timeoutTimer.cancel();
                _timeoutTimerTask.cancel();
                _timeoutTimer = null;
                _timeoutTimerTask = null;
            }
            _timeoutTimerTask = new timeoutTimerTask();
            _timeoutTimer = new Timer(false);
            _timeoutTimer.schedule(_timeoutTimerTask, (long) (kTimeoutInSeconds * 1000));
            // then finish the request mode configuration
            _currentRequestMode = GarmevelMessage.ESCRequestMode.AcquireTable;

            // we are in busy mode, so don't let them click back and exit
            if (_activity != null) {
                // Back stays disabled until resumeRunMode runs, until timeout() runs with a
                // non-config pending mode, or until run mode is confirmed.
                _activity.navBar.showBackButton(false);
                _activity.backDisabled = true;
            }
        }
    } // acquireTable()

    private void updateControls() {
        if (_blockingView == null || _blockingTextView == null) {
            return;
        }

        // The overlay is hidden for a Dragster ESC. Otherwise it is shown and clickable, so taps
        // that reach it are consumed.
        _blockingView.setVisibility(_isDragsterESC ? View.INVISIBLE : View.VISIBLE);
        _blockingView.setClickable(!_isDragsterESC);

        // do we need to change the blocking text?
        if (_currentRequestMode == GarmevelMessage.ESCRequestMode.Inactive) {
            // Other request modes keep whatever text is already shown.
            _blockingTextView.setText(R.string.LaunchControl_BlockingMessage_NotDetected);
        } else if (_currentRequestMode == GarmevelMessage.ESCRequestMode.AcquireTable) {
            _blockingTextView.setText(R.string.LaunchControl_BlockingMessage_Verifying);
        }

        if (_sliderView != null) {
            // update the state of the slider
            _sliderView.setEnabled(_isDragsterESC);
            // The knob state is set even while the slider is disabled.
            if (_mfkKnobEnabled) {
                _sliderView.setState(ValueSliderView.ValueSliderState.ENABLED_MFK_ASSIGNED);
            } else {
                _sliderView.setState(ValueSliderView.ValueSliderState.ENABLED_MANUAL_SLIDER);
            }
        }
    } // updateControls()

    private void updateModelImage() {
        // Any missing step (link, vehicle, model or path) leaves the image view as it is.
        if (_link == null || _link.vehicle == null) {
            return;
        }

        // get the model object, and if not nill, get the image path
        TLVehicleModel model = _link.vehicle.get_model();
        if (model == null) {
            _modelImageView.setVisibility(View.INVISIBLE);
            return;
        }
        String path = model.getVehicleBodyImagePath();
        if (path == null || path.isEmpty()) {
            _modelImageView.setVisibility(View.INVISIBLE);
            return;
        }

        // we only update the image view if we can load the image from disk
        Bitmap bitmap = MainViewModel.i.loadEncryptedBitmap(path);
        if (bitmap != null) {
            _modelImageView.setImageBitmap(bitmap);
            _modelImageView.setVisibility(View.VISIBLE);
        } else {
            _modelImageView.setVisibility(View.INVISIBLE);
        }
    } // updateModelImage()

    private void updateMFKnobAssignment() {
        if (_link == null) {
            return;
        }

        if (!_link.isLinkAvailable()) {
            return;
        }

        // create the message that will read the MFKnob assignment and send it out
        MessageMFKnobGetAssignmentRequest request = new MessageMFKnobGetAssignmentRequest();
        if (_link.sendMessage(request)) {
            // log request
            MainViewModel.i.log(Log.INFO, this.TAG, "Sent request to get the current MFKnob assignment");
        }
    } // updateMFKnobAssignment()

    private void updateTorqueValue() {
        if (_link == null) {
            return;
        }

        if (!_link.isLinkAvailable()) {
            return;
        }

        // request the torque value
        MessageDriveEffectGetValueRequest request = new MessageDriveEffectGetValueRequest(
                GarmevelMessage.DriveEffect.TRX_DRVEFF_TORQUE);
        if (_link.sendMessage(request)) {

            MainViewModel.i.log(Log.VERBOSE, this.TAG, "Sent request for Torque value");
        }
    } // updateTorqueValue()

    private void startPolling() {
        // we don't switch to the polling state unless these conditions are all met
        if (_polling) {
            // Repeat calls do nothing while polling. Polling also requires the knob on torque and
            // an available link.
            return;
        } else if (!_mfkKnobEnabled) {
            return;
        } else if (_link == null) {
            return;
        } else if (!_link.isLinkAvailable()) {
            return;
        }

        if (_torquePollingTimer != null) { // configure the timeout operation
            _torquePollingTimer.cancel();
            _torquePollingTimerTask.cancel();
            _torquePollingTimer = null;
            _torquePollingTimerTask = null;
        }

        _torquePollingTimerTask = new torquePollingTimerTask();
        _torquePollingTimer = new Timer(false);
        // First poll after 250 ms, then every 250 ms, which is about four torque requests per
        // second.
        _torquePollingTimer.schedule(_torquePollingTimerTask, 250, 250);

        _polling = true;
    } // startPolling()

    private void stopPolling() {
        if (!_polling) {
            return;
        }

        // If we have a timer, let's clean it up
        if (_torquePollingTimer != null) {
            _torquePollingTimer.cancel();
            _torquePollingTimerTask.cancel();
            _torquePollingTimer = null;
            _torquePollingTimerTask = null;
        }

        _polling = false;
    } // stopPolling()

    /**
     * Runs on the handler thread when any timeout expires. The request mode decides whether the
     * user gets the retry dialog.
     */
    private void timeout() {
        // Clears its own timer so later cancel checks find no pending wait.
        if (_timeoutTimer != null) { // configure the timeout operation
            _timeoutTimer.cancel();
            _timeoutTimerTask.cancel();
            _timeoutTimer = null;
            _timeoutTimerTask = null;
        }

        // if we were trying to get the RX device table, we need to update the user
        if (_currentRequestMode == GarmevelMessage.ESCRequestMode.AcquireTable) {
            MainViewModel.i.log(Log.WARN, this.TAG,
                    "Timed out attempting to retrieve the RX device table");
            // prompt the user and give them a quick chance to try again
            if (_activity != null) {
                // we inject the code in this runnable that sets up the dialog
                _activity.runOnUiThread(() -> {

                    // get an alert dialog builder ready to go
                    AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                    builder.setTitle(R.string.Android_Alert_VerifyingESCFailed_Title);
                    builder.setMessage(R.string.Android_Alert_VerifyingESCFailed_Message);

                    // add our buttons and the actions they will take
                    builder.setPositiveButton(R.string.Android_Button_Retry,
                            (dialog, which) -> {
                                // retry acquiring the device table from the ESC
                                acquireTable();
                            });
                    builder.setNegativeButton(R.string.Button_Dismiss,
                            (dialog, which) -> {
                                // do nothing but close the dialog
                            });

                    // show the alert dialog
                    builder.show();
                });
            }
        }
        // if we were trying to set the system mode, then we know it timed out
        else {
            MainViewModel.i.log(Log.WARN, this.TAG, String.format(Locale.US,
                    "Timed out attempting to set system config mode to %s", _pendingSystemMode.name()));
        }

        // reset the enums and resume run mode
        _currentRequestMode = GarmevelMessage.ESCRequestMode.Inactive;

        // only resume run mode if we were waiting for config mode
        if (_pendingSystemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
            // When the last saved pending mode is config, run mode is requested again, and
            // resumeRunMode restores the back button. Otherwise the back button is restored
            // directly below.
            resumeRunMode();
        } else {
            // if we fail to set config mode we can at least go back
            if (_activity != null) {
                if (_activity.navBar != null) {
                    _activity.navBar.showBackButton(true);
                }
                _activity.backDisabled = false;
            }
        }

        // update the UI
        updateControls();

    } // timeout()


    private void resumeRunMode() {
        // Stop the current timer
        if (_timeoutTimer != null) {
            // Cancelled first so a timer from the step that led here cannot fire during the
            // run-mode request.
            _timeoutTimer.cancel();
            _timeoutTimerTask.cancel();
            _timeoutTimer = null;
            _timeoutTimerTask = null;
        }

        // bail early is nil link
        if (_link == null) {
            return;
        }

        MainViewModel.i.log(Log.INFO, this.TAG, "Requesting to set the system mode to TRK_SYSTEM_MODE_RUN");

        // construct the system mode message and send it
        MessageSetSystemModeRequest message = new MessageSetSystemModeRequest(
                GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN);
        if (_link.sendMessage(message)) {
            MainViewModel.i.log(Log.VERBOSE, this.TAG,
                    "Successfully send request to return the system to run mode");
            // Since we are directing the system to run mode, we do need to set ourselves to listen for the timeout.
            _timeoutTimerTask = new timeoutTimerTask();
            _timeoutTimer = new Timer(false);
            _timeoutTimer.schedule(_timeoutTimerTask, 5000);
        }

        // update UI
        if (_activity != null) {
            // The back button comes back even when the send failed. A null link returns above
            // before reaching this, so back stays disabled in that case.
            _activity.runOnUiThread(() -> {
                // we are out of busy mode, let them click back and exit
                _activity.navBar.showBackButton(true);
                _activity.backDisabled = false;
            });
        }
    } // resumeRunMode()

    /**
     * Receives the mode now in effect: either directly from a set-mode reply, or the saved pending
     * mode when the completion arrives.
     */
    private void handleNewSystemMode(GarmevelMessage.SystemMode newMode) {
        // If we have no mode, something has happened that we don't want to happen. Check the logs?
        if (newMode == null) {
            MainViewModel.i.log(Log.ERROR, this.TAG, "handleNewSystemMode called with a null mode");
            return;
        }

        MainViewModel.i.log(Log.INFO, this.TAG, String.format(Locale.US,
                "Successfully set the system mode to %s", newMode.name()));

        // Stop the timer as we received our first message for which we were waiting
        if (_timeoutTimer != null) {
            _timeoutTimer.cancel();
            _timeoutTimerTask.cancel();
            _timeoutTimer = null;
            _timeoutTimerTask = null;
        }

        // if we just set the mode to config, then we either acquire the table or resume run mode
        if (newMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
            // we need to make sure that the receiver is still connected. If not, then
            // get back to Run ASAP.
            if ((_link == null) || !_link.isRxConnected()) {
                // send a message to the log
                MainViewModel.i.log(Log.WARN, this.TAG, "Receiver not connected, requesting return to run mode");
                // If the receiver dropped while entering config mode, nothing else is attempted
                // and run mode is requested right away.
                resumeRunMode();
            } else {
                // state required actions based on the mode for which we just asked
                if (_currentRequestMode == GarmevelMessage.ESCRequestMode.AcquireTable) {
                    // we need the table in order to determine what kind of ESC we have
                    MainViewModel.i.log(Log.INFO, this.TAG,
                            "We are now in system config mode. Requesting RX device table...");

                    // we want the device table from the RX, so send the message
                    MessageProvisioningReadRXDeviceTableRequest tableRequest = new MessageProvisioningReadRXDeviceTableRequest();
                    // The timer was cancelled above, so this is the only pending timeout. A failed
                    // send leaves none running.
                    if (_link.sendMessage(tableRequest)) {
                        MainViewModel.i.log(Log.VERBOSE, this.TAG,
                                "Successfully sent the request to read the RX device table");

                        // set up our timeout timer for the table request
                        _timeoutTimerTask = new timeoutTimerTask();
                        _timeoutTimer = new Timer(false);
                        _timeoutTimer.schedule(_timeoutTimerTask, (long) (kTimeoutInSeconds * 1000));
                    }
                } else {
                    // log the problem and resume run
                    MainViewModel.i.log(Log.WARN, this.TAG, String.format(Locale.US,
                            "Unhandled current request mode (%s) in handleNewSystemMode", _currentRequestMode.name()));
                    // Config mode reached without a table request pending is not used, and the
                    // receiver is sent back to run mode.
                    resumeRunMode();
                }
            }
        }
        // OK, we are done resuming run mode, let's update our label, slider, and track the
        // MFKnob assignment
        else if (newMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN) {
            // we are done with the blocking behavior
            if (_activity != null) {
                _activity.backDisabled = false;
            }
            // reset the request mode to "doing nothing"
            _currentRequestMode = GarmevelMessage.ESCRequestMode.Inactive;
            // Reopens the one-shot window so the next torque reply after the return to run mode
            // updates the slider.
            _firstValueRequest = true;

            // without a Dragster ESC we stop listening; otherwise check the MFKnob after a delay
            if (!_isDragsterESC) {
                // Without a Dragster ESC, the fragment drops its message handlers and its
                // notifications, including link changes. They stay dropped until onStart or
                // onResume registers them again.
                if (_observing) {
                    stopObserving();
                }
                // wrap this in the UI thread to avoid issues
                if (_activity != null) {
                    _activity.runOnUiThread(this::updateControls);
                }
            } else {
                // If we have a timer, let's clean it up before we set up the new one
                if (mPostSyncDelayTimer != null) {
                    mPostSyncDelayTimer.cancel();
                    mPostSyncDelayTimerTask.cancel();
                    mPostSyncDelayTimer = null;
                    mPostSyncDelayTimerTask = null;
                }

                // schedule the post sync delay
                mPostSyncDelayTimerTask = new postSyncDelayTimerTask();
                mPostSyncDelayTimer = new Timer(false);
                // Four seconds after run mode is confirmed for a Dragster ESC, the MFKnob
                // assignment is read again. Any earlier delay timer is cancelled first, so only
                // one check is ever pending.
                mPostSyncDelayTimer.schedule(mPostSyncDelayTimerTask, (long) (4 * 1000));
            }
        } else {
            // There is no mode expected except for "run" and "config", so log the problem.
            MainViewModel.i.log(Log.ERROR, this.TAG, "BAD SYSTEM MODE");
        }
    } // handleNewSystemMode(GarmevelMessage.SystemMode newMode)

    // CALLBACK   Override named ValueSliderViewDelegate
    @Override
    public void onSliderKnobSetNewValue(ValueSliderView valueSliderView, float value, boolean save) {
        if (_link == null) {
            return;
        }

        // if the link is not available, do not try this work
        if (!_link.isLinkAvailable()) {
            return;
        }

        // Only send the new value if we do not have the MFKnob enabled
        if (_mfkKnobEnabled) {
            // While the knob is assigned to torque, the slider only mirrors polled values, so
            // moving it sends nothing.
            return;
        }

        // convert the slider position to a torque value
        float torqueValue = slider2Torque(value);
        MessageDriveEffectSetValueRequest request = new MessageDriveEffectSetValueRequest(
                GarmevelMessage.DriveEffect.TRX_DRVEFF_TORQUE, torqueValue, save);

        if (_link.sendMessage(request)) {
            MainViewModel.i.log(Log.VERBOSE, this.TAG, String.format(Locale.US,
                    "Sent torque value: %f / slider value: %f / save: %s", torqueValue, value, save ? "YES" : "NO"));
        }
    } // onSliderKnobSetNewValue(ValueSliderView valueSliderView, float value, boolean save)

    @Override
    public void onSliderKnobEnabled(ValueSliderView valueSliderView, boolean enabled) {
        if (_link == null) {
            return;
        }

        // if the link is not available, do not try this work
        if (!_link.isLinkAvailable()) {
            return;
        }

        // construct an MFKnob assignment message
        MessageMFKnobSetAssignmentRequest request = new MessageMFKnobSetAssignmentRequest();
        // it assigns torque if enabled becomes true
        request.enabled = enabled;
        // mfk_id is always torque. Only enabled varies with the slider's request.
        request.mfk_id = GarmevelMessage.TRX_MFK.TRX_MFK_TORQUE;

        // send it, expecting to be assigned to torque
        if (_link.sendMessage(request)) {
            MainViewModel.i.log(Log.VERBOSE, this.TAG,
                    "Successfully sent request to set the MFKnob assignment to the torque effect");
        }
    } // onSliderKnobEnabled

    /**
     * Sequence: the GetSystemMode reply leads to a config-mode request if needed. That request is
     * confirmed either by an in-progress reply plus a completion, or by an immediate reply. Then
     * comes the table request, and the table reply sets the ESC flags. Run mode follows, and for a
     * Dragster ESC a delayed MFKnob read.
     */
    @Override
    public void handleMessage(GarmevelMessage message) {
        // if we receive a response to set the system mode, we should know what it wants because
        // we set that info
        if (message instanceof MessageCompletionResponse) {
            MessageCompletionResponse completionResponse = (MessageCompletionResponse) message;
            // If this is not a set system mode completion, don't do anything.
            if (completionResponse.completedCommand != GarmevelMessage.CommandCode.TRX_CMD_SET_SYSTEM_MODE) {
                // Completions for other commands are ignored. Only a set-system-mode completion
                // advances the sequence.
                return;
            }

            // We call handleNewSystemMode if success and show a toast message if not
            if (completionResponse.status >= 0) {
                // Success applies the mode saved from the last in-progress reply. If none was ever
                // saved, _pendingSystemMode is null and handleNewSystemMode only logs an error.
                handleNewSystemMode(_pendingSystemMode);
            } else {
                MainViewModel.i.log(Log.WARN, this.TAG, " *** Failed To Set System Mode *** ");

                // Stop the timer as we received our first message for which we were waiting
                if (_timeoutTimer != null) {
                    _timeoutTimer.cancel();
                    _timeoutTimerTask.cancel();
                    _timeoutTimer = null;
                    _timeoutTimerTask = null;
                }
                // A failed mode change sends no run-mode request and does not touch the back
                // button. Only the request mode is reset.
                _currentRequestMode = GarmevelMessage.ESCRequestMode.Inactive; // We did something, but didn't change the state

                if (_activity != null) {
                    _activity.runOnUiThread(()
                            -> Toast.makeText(_activity, R.string.PowerSystem_Alert_SystemModeFailed_Message, Toast.LENGTH_LONG).show()
                    );
                }
            }
        }
        // If we receive a message about the system mode, we have the current mode
        // and we can do something useful with it
        else if (message instanceof MessageGetSystemModeResponse) {
            MessageGetSystemModeResponse sysmodeResponse = (MessageGetSystemModeResponse) message;

            // Stop the timer as we received our first message for which we were waiting
            if (_timeoutTimer != null) {
                _timeoutTimer.cancel();
                _timeoutTimerTask.cancel();
                _timeoutTimer = null;
                _timeoutTimerTask = null;
            }
            // set up our timeout timer to catch this query and (possibly) our request if we set a different mode
            _timeoutTimerTask = new timeoutTimerTask();
            _timeoutTimer = new Timer(false);
            // This 5 s timer replaces the 4 s one from acquireTable. It covers both the table
            // request and the config-mode request sent below. If it fires, timeout() runs with the
            // request mode still AcquireTable.
            _timeoutTimer.schedule(_timeoutTimerTask, 5000);

            // we should immediately request the device table if in config mode
            if (sysmodeResponse.mode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
                // make sure the link is not nil and the RX is still connected or we must bail immediately
                if (_link == null || !_link.isRxConnected()) {
                    // we are not going to work with the ESC, so return to run mode
                    resumeRunMode();
                } else {
                    MessageProvisioningReadRXDeviceTableRequest tableRequest = new MessageProvisioningReadRXDeviceTableRequest();
                    // The send result is not checked. If the request never goes out, the timer
                    // above ends the wait.
                    _link.sendMessage(tableRequest);

                    MainViewModel.i.log(Log.INFO, this.TAG, "Requesting the receiver device table");
                }
            }
            // otherwise we must request config mode first and then wait our turn
            else {
                if (_link != null) { // if no link, do nothing...
                    MainViewModel.i.log(Log.INFO, this.TAG, "Requesting to set the system mode to TRX_SYSTEM_MODE_CONFIG");
                    MessageSetSystemModeRequest request = new MessageSetSystemModeRequest(
                            GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG);
                    _link.sendMessage(request);
                }
            }
        }
        // we can expect this message when setting the system mode, as well. if we have the mode, we update things,
        // and the status is known so there is no big mystery here
        else if (message instanceof MessageSetSystemModeResponse) {
            MessageSetSystemModeResponse systemResponse = (MessageSetSystemModeResponse) message;

            // log this message, with the mode if we have one
            if (systemResponse.newMode != null) {
                MainViewModel.i.log(Log.INFO, this.TAG, String.format(Locale.US,
                        "Response to setting the system mode: %s status: %d", systemResponse.newMode, systemResponse.status));
            } else {
                MainViewModel.i.log(Log.INFO, this.TAG, String.format(Locale.US,
                        "Response to setting the system mode with status: %d", systemResponse.status));
            }

            // if we set the system mode and we failed to do so for any reason, we need to handle that
            if (systemResponse.status < 0) {
                MainViewModel.i.log(Log.WARN, this.TAG, " *** Failed To Set System Mode *** ");

                // Stop the timer as we received our first message for which we were waiting
                if (_timeoutTimer != null) {
                    _timeoutTimer.cancel();
                    _timeoutTimerTask.cancel();
                    _timeoutTimer = null;
                    _timeoutTimerTask = null;
                }
                // As with the completion failure above, only the request mode is reset and no
                // run-mode request follows.
                _currentRequestMode = GarmevelMessage.ESCRequestMode.Inactive; // We did something, but didn't change the state

                if (_activity != null) {
                    _activity.runOnUiThread(()
                            -> Toast.makeText(_activity, R.string.PowerSystem_Alert_SystemModeFailed_Message, Toast.LENGTH_LONG).show()
                    );
                }
            }
            // if the mode change is in progress, log that and wait for a message telling us that it is complete
            else if (systemResponse.status == GarmevelMessage.TRXStatus.TRX_STATUS_IN_PROGRESS.getVal()
                    && systemResponse.newMode != null) {
                // A pending change is finished by a MessageCompletionResponse for
                // TRX_CMD_SET_SYSTEM_MODE, which reads the mode saved below. The field is never
                // cleared, so a later completion reuses the last saved mode.
                MainViewModel.i.log(Log.INFO, this.TAG, String.format(Locale.US,
                        "Pending system mode change to mode: %s", systemResponse.newMode.name()));

                // Save the pending mode so we have it later
                _pendingSystemMode = systemResponse.newMode;
            }
            // otherwise the mode is already set, so handle it immediately
            else if (systemResponse.newMode != null) {
                // Any other non-negative status that carries a mode is treated as already applied.
                // A non-negative status with no mode does nothing and leaves the timeout running.
                handleNewSystemMode(systemResponse.newMode);
            }
        }
        // this one finally tells us what ESC we are working with, so that info is crucial to
        // deciding what we can do for this particular ESC
        else if (message instanceof MessageProvisioningReadRXDeviceTableResponse) {
            MessageProvisioningReadRXDeviceTableResponse tableResponse = (MessageProvisioningReadRXDeviceTableResponse) message;

            if (tableResponse.status >= 0) {
                // Cleared before the scan so a table from an earlier pass cannot leave the flag
                // set.
                _isDragsterESC = false; // until we see otherwise
                MainViewModel.i.log(Log.INFO, this.TAG, "Successfully received RX device table");
                // do stuff with the device table
                int n = 0;
                for (GarmevelMessage.LocalDevice device : tableResponse.device_table) {
                    // Only the entry at index 1 gets the GUID test. _haveESCInfo becomes true only
                    // when the table has at least two entries.
                    if (n == 1) { // we just want to know if there is this guy or not
                        // filter out these values to know if we have that ESC model or not
                        for (int i = 0; i < 9; i++) {
                            // Only the first of the first nine GUID bytes that is neither 0 nor
                            // 0x30 is tested. The break ends the scan at that byte whether or not
                            // the ESC test matched. This entry's guid_array must hold at least
                            // nine bytes.
                            if ((device.guid_array[i] != 0) && (device.guid_array[i] != 0x30)) {
                                if ((device.devType == null) ||
                                        (device.devType == GarmevelMessage.BoardType.BRD_NONE) ||
                                        (GarmevelMessage.isCastleESC(device.devType))) {
                                    // A null devType, BRD_NONE, or a type that isCastleESC accepts
                                    // all count as the Dragster ESC.
                                    _isDragsterESC = true;
                                }
                                break;
                            }
                        }
                        // OK, we have our ESC status regardless of the rest of the table
                        _haveESCInfo = true;
                    }
                    // report on what we found
                    if (device.guid_array != null && device.guid_array.length > 0) {
                        MainViewModel.i.log(Log.INFO, this.TAG,
                                String.format(Locale.US, "model: \"%s\" / vers: \"%s\" / guid: \"%s\" / rev: %d.%d.%d / slot: %d / device : %d", device.deviceModel,
                                        device.deviceVersion, device.guid, device.revMajor, device.revMinor, device.revInc, device.slot, device.device));
                        // a first guid byte of 29 also marks a Dragster ESC
                        if (device.guid_array[0] == 29) {
                            // This test runs for every entry with a non-empty GUID, so any entry
                            // can set the flag. Nothing in this scan clears it again.
                            _isDragsterESC = true;
                        }
                    }

                    n++;
                } // for (LocalDevice device : tableResponse.device_table)

                // we have the table, so return the system to run mode
                resumeRunMode();
            }
            // If we reach here, something was amiss with the call.
            else {
                // _tableRetries is incremented before the check. Failures 1 and 2 re-request the
                // table and the third gives up, so there are two retries in all. acquireTable
                // resets the count.
                MainViewModel.i.log(Log.WARN, this.TAG, String.format(Locale.US,
                        "Received a RX device table message response failure with status %d", tableResponse.status));

                // Request the RX device table again, up to a limited number of retries
                if (++_tableRetries < 3) {
                    // Stop the timer as we received our first message for which we were waiting
                    if (_timeoutTimer != null) {
                        _timeoutTimer.cancel();
                        _timeoutTimerTask.cancel();
                        _timeoutTimer = null;
                        _timeoutTimerTask = null;
                    }

                    // set up our timeout timer, again
                    _timeoutTimerTask = new timeoutTimerTask();
                    _timeoutTimer = new Timer(false);
                    // Restarted at 5 s for the retried request.
                    _timeoutTimer.schedule(_timeoutTimerTask, 5000);

                    // Request the device table again
                    if (_link != null) {
                        MessageProvisioningReadRXDeviceTableRequest tableRequest = new MessageProvisioningReadRXDeviceTableRequest();
                        _link.sendMessage(tableRequest);

                        MainViewModel.i.log(Log.INFO, this.TAG,
                                String.format(Locale.US, "(Re)requesting the receiver device table. Retry #%d", _tableRetries));
                    }
                }
                // No more retries, so just give up and goodbye cruel world
                else {
                    // log the result
                    MainViewModel.i.log(Log.INFO, this.TAG,
                            "Exceeded the number of table request retries. Returning to run mode in shame.");

                    // reset out state and resume running on the reciever
                    _tableRetries = 0;
                    // Reset so a later pass starts with a full set of retries. The ESC flags are
                    // left as they were.
                    resumeRunMode();
                }
            }
        }
        // if we receive this message , it is the response from the request for the current MFKnob state,
        // and it tells us what is currently assigned.
        else if (message instanceof MessageMFKnobGetAssignmentResponse) {
            MessageMFKnobGetAssignmentResponse mfkResponse = (MessageMFKnobGetAssignmentResponse) message;

            // If we have an MFKnob ID for us and it is enabled...
            if (mfkResponse.mfk_id == GarmevelMessage.TRX_MFK.TRX_MFK_TORQUE) {
                // Set before startPolling, which refuses to start unless this flag is true.
                _mfkKnobEnabled = mfkResponse.enabled;
                if (_mfkKnobEnabled) {
                    startPolling();
                }
            }

            // if the value says we're enabled and the MFKnob ID is the Torque effect,
            // then we'll set the control this way. Otherwise, the knob assignment is something
            // other than torque, so we'll set the value to maintain consistency, but disable
            // so that we know this is the case.
            _mfkKnobEnabled = mfkResponse.enabled && (mfkResponse.mfk_id == GarmevelMessage.TRX_MFK.TRX_MFK_TORQUE);

            // If the knob is not assigned to torque, we should update our torque value
            if (!_mfkKnobEnabled) {
                // The flag is recomputed from both fields, so a knob on torque but reported
                // disabled ends as false. Polling that is already running is not stopped here; the
                // polling task's own check keeps it quiet. Without the knob, a single torque read
                // fills the slider.
                updateTorqueValue();
            }

            // Update the controls with the current assignment state
            if (_activity != null) {
                _activity.runOnUiThread(this::updateControls);
            }

        }
        // if we receive this, we are merely being told the success level of our setting of the
        // assigned knob.
        else if (message instanceof MessageMFKnobSetAssignmentResponse) {
            MessageMFKnobSetAssignmentResponse mfkResponse = (MessageMFKnobSetAssignmentResponse) message;

            // log a failed assignment and move on
            if (!mfkResponse.success) {
                MainViewModel.i.log(Log.WARN, this.TAG, "Unable to assign the MFKnob");
            }

            // If the reply names torque, read the assignment back to learn its real state.
            if (mfkResponse.mfk_id == GarmevelMessage.TRX_MFK.TRX_MFK_TORQUE) {
                // This reply does not say whether the knob is on or off, so the get-assignment
                // reply sets the enabled state and starts polling when needed.
                updateMFKnobAssignment();
            } else {
                _mfkKnobEnabled = false;
                stopPolling();
            }

            if (_activity != null) {
                _activity.runOnUiThread(this::updateControls);
            }

        }
        // If we receive this, we apply the torque value to the slider.
        else if (message instanceof MessageDriveEffectGetValueResponse) {
            // Don't do anything unless the MFKnob is enabled or this is the first value request.
            if (_mfkKnobEnabled || _firstValueRequest) {
                // Values are applied only while the knob drives torque, or for the first response
                // after run mode is confirmed. Later manual slider changes are therefore not
                // overwritten by replies.
                MessageDriveEffectGetValueResponse driveEffects = (MessageDriveEffectGetValueResponse) message;

                // Every key is visited, null values are skipped, and only the torque entry is
                // used.
                for (GarmevelMessage.DriveEffect key : driveEffects.settingsDict.keySet()) {
                    Integer value = driveEffects.settingsDict.get(key);
                    if (value == null) {
                        continue;
                    }

                    // We only use the torque value
                    if (key == GarmevelMessage.DriveEffect.TRX_DRVEFF_TORQUE) {
                        // The int becomes a float for the conversion. _firstValueRequest is
                        // cleared only when a torque entry is present, so a reply without one
                        // keeps the first-value window open.
                        final float torqueValue = value; // final so we can pass it to the
                        // runnable below this comment

                        // We want the first request to succeed, but after that, the MFKnob
                        // assignment checks will tell us our status
                        _firstValueRequest = false;

                        // inject into the UI and update it with what will now be a good value
                        if (_activity != null) {
                            _activity.runOnUiThread(()
                                    -> {
                                float sliderValue = torque2Slider(torqueValue);
                                _sliderView.setValue(sliderValue);

                                MainViewModel.i.log(Log.INFO, this.TAG, String.format(Locale.US,
                                        "Received torque value: %f / slider value: %f", torqueValue, sliderValue));
                            });
                        }
                    }

                } // for(key = driveEffects.settingsDict.keySet())
            }
        }
        // If we receive this message, we log the result of setting the torque value.
        else if (message instanceof MessageDriveEffectSetValueResponse) {
            MessageDriveEffectSetValueResponse driveEffects = (MessageDriveEffectSetValueResponse)message;

            if (!driveEffects.success) {
                MainViewModel.i.log(Log.WARN, this.TAG, String.format(Locale.US,
                        "Failed to set torque value (%d)", driveEffects.value));
            } else {
                // driveEffects.value is an int, and torque2Slider converts it for this log line
                // only.
                MainViewModel.i.log(Log.VERBOSE, this.TAG, String.format(Locale.US,
                        "Successfully sent torque value (%d) to the TX / slider value: %f", driveEffects.value, torque2Slider(driveEffects.value)));
            }
        }
    } // handleMessage(message)

    // CALLBACK   Override named ValueSliderViewDelegate
    @Override
    public void onSliderDragged() {
        // We don't want to do anything on this yet.
    }

    // CALLBACK   Override named ValueSliderViewDelegate
    @Override
    public void onSliderValueChanged(ValueSliderView valueSliderView, float newValue) {
        // We don't want to do anything on this yet.
    }

    // CALLBACK   Override named ValueSliderViewDelegate
    @Override
    public void onDecrementButtonPressed(ValueSliderView valueSliderView) {
        // This is not used, so we'll be sure and leave it explicitly non-responsive in that schema.
    }

    // CALLBACK   Override named ValueSliderViewDelegate
    @Override
    public boolean onDecrementButtonTouched(ValueSliderView valueSliderView, MotionEvent event) {
        // This is not used, so we'll be sure and leave it explicitly non-responsive in that schema.
        return false;
    }

    // CALLBACK   Override named ValueSliderViewDelegate
    @Override
    public void onIncrementButtonPressed(ValueSliderView valueSliderView) {
        // This is not used, so we'll be sure and leave it explicitly non-responsive in that schema.
    }

    // CALLBACK   Override named ValueSliderViewDelegate
    @Override
    public boolean onIncrementButtonTouched(ValueSliderView valueSliderView, MotionEvent event) {
        // This is not used, so we'll be sure and leave it explicitly non-responsive in that schema.
        return false;
    }

    // CALLBACK   Override named ValueSliderViewDelegate
    @Override
    public void onSliderTouchStart(ValueSliderView valueSliderView) {
        // This is not used, so we'll be sure and leave it explicitly non-responsive in that schema.
    }

    // CALLBACK   Override named ValueSliderViewDelegate
    @Override
    public void onSliderTouchEnd(ValueSliderView valueSliderView) {
        // This is not used, so we'll be sure and leave it explicitly non-responsive in that schema.
    }

    /**
     * Link loss stops polling, shows a toast and leaves the screen. A vehicle change refreshes the
     * image and leaves the screen when the model version does not begin with 6907.
     */
    @Override
    public void handleNotification(String name, HashMap<String, Object> data) {
        if (name.equals("TLLinkAvailabilityChangedNotification")) {
            // read the MFKnob assignment if the link is up
            if (_link.isLinkAvailable()) {
                MainViewModel.i.log(Log.INFO, this.TAG, "Drive Effects handler object informed of link connection");
                // A restored link re-reads the knob assignment. The reply then starts polling or
                // triggers a single torque read.
                updateMFKnobAssignment();
            } else {
                stopPolling();
                // Cleared after polling stops so updateControls below shows the manual slider
                // state.
                _mfkKnobEnabled = false;

                if (_activity != null) {
                    _activity.runOnUiThread(() -> {
                        updateControls();
                        Toast.makeText(_activity, R.string.Android_Toast_TXRequiredForLaunchControl, Toast.LENGTH_LONG).show();

                        // If there is nothing to do anymore, don't be here
                        try {
                            // Pop this fragment from the back stack.
                            _activity.getSupportFragmentManager().popBackStack();
                        } catch (Exception e) {
                            // An exception from popping the back stack is recorded and swallowed,
                            // so the UI runnable does not throw.
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    });
                }
            }
        }
        else if (name.equals("TLActiveVehicleChangedNotification")) {
            if (_activity != null) {
                _activity.runOnUiThread(() -> {
                    updateModelImage();

                    // once we know that the model has changed...
                    if (_link != null && _link.vehicle != null) {
                        TLVehicleModel model = _link.vehicle.get_model();
                        String vers = (model != null) ? model.get_version() : null;
                        // leave if the model version does not start with "6907"
                        if (vers == null || !vers.startsWith("6907")) {
                            // If there is nothing to do anymore, don't be here
                            try {
                                _activity.getSupportFragmentManager().popBackStack();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                });
            }
        }
    } // handleNotification(name, data)

    /////////////////////////////////
    // Helper functions
    /////////////////////////////////
    public static float slider2Torque(float slider) {
        // minTorque + (slider - minSlider) * torqueRange / sliderRange
        return (slider - kMinSliderValue) * (kTorqueRange / kSliderRange) + kMinTorqueValue;
    }

    /**
     * Inverse of slider2Torque: torque 2 gives slider 0, 32.5 gives 50, and 63 gives 100. Nothing
     * is clamped, so a torque outside 2..63 lands outside the slider range; for example, torque 0
     * gives about -3.28.
     */
    public static float torque2Slider(float torque) {
        // minSlider + (torque - minTorque) * sliderRange / torqueRange
        return (torque - kMinTorqueValue) * (kSliderRange / kTorqueRange) + kMinSliderValue;
    }

    /////////////////////////////////
    // internal task definitions
    /////////////////////////////////
    class torquePollingTimerTask extends TimerTask {
        private final Runnable _runnable = () -> _torquePollingTimerHandler.post(() -> {
            synchronized (LaunchControlFragment.this) {
                // Checked on every tick, so a timer that is still running sends nothing once the
                // knob is no longer assigned to torque.
                if (_mfkKnobEnabled) {
                    updateTorqueValue();
                }
            }
        });

        @Override
        public void run() {
            // Called on the Timer thread, and only posts from here.
            _torquePollingTimerHandler.post(_runnable);
        }
    } // class torquePollingTimerTask extends TimerTask

    class timeoutTimerTask extends TimerTask {
        /**
         * run() on the Timer thread posts _runnable, which posts again. timeout() therefore runs
         * on the handler's looper thread while holding the fragment's monitor. The other two tasks
         * use the same pattern.
         */
        private final Runnable _runnable = () -> _timeoutTimerHandler.post(() -> {
            synchronized (LaunchControlFragment.this) {
                timeout();
            }
        });

        @Override
        public void run() {
            _timeoutTimerHandler.post(_runnable);
        }
    } // class timeoutTimerTask extends TimerTask

    class postSyncDelayTimerTask extends TimerTask {
        private final Runnable _runnable = () -> mPostSyncDelayTimerHandler.post(() -> {
            synchronized (LaunchControlFragment.this) {
                // Skipped when a later table scan has cleared the Dragster flag.
                if (_isDragsterESC) {
                    // check the MFKnob assignment again now that we more than likely are operational
                    updateMFKnobAssignment();

                    // Uses MainViewModel's activity rather than _activity. Nothing runs if there
                    // is none.
                    if (MainViewModel.i.getMainActivity() != null) {
                        MainViewModel.i.getMainActivity().runOnUiThread(() -> updateControls());
                    }
                }
            }
        });

        @Override
        public void run() {
            mPostSyncDelayTimerHandler.post(_runnable);
        }
    } // class postSyncDelayTimerTask extends TimerTask
}
