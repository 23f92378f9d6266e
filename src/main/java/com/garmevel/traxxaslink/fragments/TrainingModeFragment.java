/*
 * Screen that shows and switches the BLE transmitter between main mode, training setup and
 * training mode. On resume with an available link it sends a get-mode request and shows the
 * detecting state. Mode replies and set-mode replies from the link are mapped to LittleJohnnyState
 * on the UI thread, and then updateViews redraws. The main button sends the set-mode request that
 * fits the current state, and the reply, not the click, changes the state. While in setup, a timer
 * ticks every 100 ms and asks for the knob value, and knob replies fill the percentage text and
 * progress bar. Message handlers and the link-availability observer are added in onStart and
 * removed in onStop.
 */
package com.garmevel.traxxaslink.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageGetModeRequest;
import com.garmevel.traxxaslink.bart.message.MessageGetModeResponse;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobGetValueRequest;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobGetValueResponse;
import com.garmevel.traxxaslink.bart.message.MessageSetModeRequest;
import com.garmevel.traxxaslink.bart.message.MessageSetModeResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.NavBar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TrainingModeFragment extends GarmevelFragment implements GarmevelMessage.GarmevelMessageHandler, NotificationObserver, NavBar.NavBarDelegate {

    /**
     * Used for both the first delay and the period of the poll timer: the first knob request goes
     * out 100 ms after startPolling, then one every 100 ms, about ten a second.
     */
    private static final long kPollTimeoutInterval = 100; // Milliseconds

    /**
     * DETECTING means a get-mode reply is awaited, and DETECT_FAILED means the get-mode request
     * could not be sent. NORMAL, SETUP and TRAINING mirror TRX_MODE_MAIN, TRX_TRAINING_MODE_SETUP
     * and TRX_TRAINING_MODE as reported by the transmitter.
     */
    private enum LittleJohnnyState {
        LJM_DETECTING,
        LJM_NORMAL,
        LJM_SETUP,
        LJM_TRAINING,
        LJM_DETECT_FAILED
    }

    private LittleJohnnyState _currentState;
    /**
     * Set when the enter-training request is sent from setup and cleared on any link-availability
     * change; it decides whether the knob value stays visible in the training state.
     */
    private boolean _wasInSetupMode;
    /**
     * Lets startPolling and stopPolling return at once when repeated, so only one timer runs at a
     * time.
     */
    private boolean _isPolling;

    private Button _mainButton;
    private TextView _statusTextView;
    private TextView _percentageTextView;
    private ProgressBar _progressBar;
    private LinearLayout _containerLinearLayout;

    private Timer _pollTimeoutTimer;
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructs
     * the screen; the timer task goes through it so that pollKnob does not run on the Timer's own
     * thread.
     */
    private final Handler _pollTimeoutTimerHandler = new Handler();
    private pollTimeoutTimerTask _pollTimeoutTimerTask;

    public TrainingModeFragment() {
        _currentState = LittleJohnnyState.LJM_DETECTING;
        _wasInSetupMode = false;

        _titleResourceId = R.string.Title_TrainingMode;
        _trackingTitle = "training_mode";

        _pollTimeoutTimer = null;
        _pollTimeoutTimerTask = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_training_mode, container, false);

        _mainButton = rootView.findViewById(R.id.training_mode_main_button);
        if (_mainButton != null) {
            // Clicks arrive on the UI thread, so runOnUiThread runs mainButtonTouched at once; a
            // click does nothing when there is no activity.
            _mainButton.setOnClickListener((View v) -> {
                if (_activity != null) {
                    _activity.runOnUiThread(this::mainButtonTouched);
                }
            });
        }

        _statusTextView = rootView.findViewById(R.id.training_mode_status_textview);
        TextView labelTextView = rootView.findViewById(R.id.training_mode_label_textview);
        _percentageTextView = rootView.findViewById(R.id.training_mode_percentage_textview);
        _progressBar = rootView.findViewById(R.id.training_mode_progressbar);

        _containerLinearLayout = rootView.findViewById(R.id.training_mode_container_linearlayout);
        // Starts hidden; only the setup state, and the training state right after setup, make the
        // knob value container visible.
        if (_containerLinearLayout != null) {
            _containerLinearLayout.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (_activity == null) {
            _activity = MainViewModel.i.getMainActivity();
        }

        // load background
        boolean showBg = _activity != null;
        if (showBg) {
            _activity.loadBackground(R.drawable.backgrounds_bart_blank_background_dark_2x);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (_activity != null) {
            if (_activity.navBar != null) {
                _activity.navBar.setVisibility(View.VISIBLE);
            }

            // Register to get notifications
            if (_mainViewModel.notificationCenter != null) {
                // Paired with removeObserver in onStop, so link-availability changes are handled
                // only while the screen is started.
                _mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
            }
        }

        // Register to get messages from the hardware
        if (_link != null) {
            // Replies are received only between onStart and onStop, and handleMessage moves each
            // one to the UI thread before it touches state or views.
            _link.addHandler(this, MessageGetModeResponse.class);
            _link.addHandler(this, MessageSetModeResponse.class);
            _link.addHandler(this, MessageMFKnobGetValueResponse.class);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (_link != null) {
            _link.removeHandler(this, MessageGetModeResponse.class);
            _link.removeHandler(this, MessageSetModeResponse.class);
            _link.removeHandler(this, MessageMFKnobGetValueResponse.class);
        }

        // Unregister to get notifications
        if (_activity != null && _mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.removeObserver(this, "TLLinkAvailabilityChangedNotification");
        }

        // Cancels the knob timer, which has its own thread and would otherwise keep ticking after
        // the screen stops.
        stopPolling();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_activity != null && _activity.navBar != null) {
            _activity.navBar.setVisibility(View.VISIBLE);
            // Set after super.onResume, which has just cleared the delegate.
            _activity.navBar.setDelegate(this);
        }

        // Without an available link the state is left as is, and updateViews shows the
        // disconnected text.
        if (_link != null) {
            if(_link.isLinkAvailable()) {
                detectMode();
            }
        }

        updateViews();
    }

    @Override
    public void onPause() {
        super.onPause();

        // When leaving while in setup mode, switch the TX into training mode
        if (_currentState == LittleJohnnyState.LJM_SETUP) {
            MainViewModel.i.log(Log.INFO, TAG, "Sending a message to go into training mode");

            MessageSetModeRequest request = new MessageSetModeRequest();
            request.mode = GarmevelMessage.Mode.TRX_TRAINING_MODE;
            request.deviceType = GarmevelMessage.BoardType.BRD_BLE_TX;
            _link.sendMessage(request);

            stopPolling();
        }
    }

    /**
     * On a successful send, enters DETECTING and hides the controls; if sendMessage returns false,
     * the state becomes DETECT_FAILED. Callers must run updateViews to show the result. With no
     * link, or a link that is not available, it returns and leaves the state unchanged.
     */
    private void detectMode() {
        if (_link == null) {
            return;
        }

        if (!_link.isLinkAvailable()) {
            MainViewModel.i.log(Log.WARN, TAG, "We can't detect the current mode now");
            return;
        }

        if (_link.sendMessage(new MessageGetModeRequest())) {
            MainViewModel.i.log(Log.INFO, TAG, "Requesting the current training mode from the TX...");
            _currentState = LittleJohnnyState.LJM_DETECTING;
            _mainButton.setVisibility(View.INVISIBLE);
            _containerLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            _currentState = LittleJohnnyState.LJM_DETECT_FAILED;
        }
    }

    /**
     * Back is re-enabled on every call before the state branches, so only the setup branch leaves
     * it disabled. In LJM_DETECT_FAILED the main button is shown so detection can be retried.
     */
    private void updateViews() {
        if (_activity != null) {
            if (_activity.navBar != null) {
                _activity.navBar.showBackButton(true);
            }
            _activity.backDisabled = false;
        }

        // With no available link, the disconnected view is shown whatever _currentState holds; the
        // state itself is kept.
        if (_link != null && _link.isLinkAvailable()) {
            // If we are in the process of detecting the current mode: Disable controls and display "Detecting Mode"
            if (_currentState == LittleJohnnyState.LJM_DETECTING) {
                _statusTextView.setText(R.string.TrainingMode_Status_DetectingMode);
                _containerLinearLayout.setVisibility(View.INVISIBLE);
                _mainButton.setVisibility(View.INVISIBLE);
            }

            // If we are in normal mode: Display a button to enter training mode "Set Up Training Mode"
            else if (_currentState == LittleJohnnyState.LJM_NORMAL) {
                _statusTextView.setText(R.string.TrainingMode_Status_NormalMode);

                _containerLinearLayout.setVisibility(View.INVISIBLE);

                _mainButton.setVisibility(View.VISIBLE);
                _mainButton.setText(R.string.Button_SetupTrainingMode);
            }

            // If we are in little Johnny setup mode: Display "Setup Mode" and a value which changes based on the knob as well a button to enter training mode "Enter Training Mode".
            else if (_currentState == LittleJohnnyState.LJM_SETUP) {
                // Back is blocked in setup, so the usual way out is Enter Training Mode; leaving
                // the screen another way still sends the training request from onPause.
                _activity.backDisabled = true;
                _activity.navBar.showBackButton(false);

                _statusTextView.setText(R.string.TrainingMode_Status_SetupMode);
                _containerLinearLayout.setVisibility(View.VISIBLE);

                _mainButton.setVisibility(View.VISIBLE);
                _mainButton.setText(R.string.Button_EnterTrainingMode);
            }

            // If we are in training mode: Display "Training Mode"; the knob value stays visible only if we just came out of setup mode.  Also display a button to exit training mode "Disable Training Mode".
            else if (_currentState == LittleJohnnyState.LJM_TRAINING) {
                _statusTextView.setText(R.string.TrainingMode_Status_TrainingMode);
                // For example, coming from setup via the main button leaves the knob value on
                // screen, while a training mode found by detection hides it.
                _containerLinearLayout.setVisibility((_wasInSetupMode ? View.VISIBLE : View.INVISIBLE));

                _mainButton.setVisibility(View.VISIBLE);
                _mainButton.setText(R.string.Button_DisableTrainingMode);
            }

            // If detection failed: Keep the main button visible so the user can retry detection.
            else if (_currentState == LittleJohnnyState.LJM_DETECT_FAILED) {
                _statusTextView.setText(R.string.Android_Toast_VerifyTXConnectionAndTryAgain);
                _containerLinearLayout.setVisibility(View.INVISIBLE);
                _mainButton.setVisibility(View.VISIBLE);
                _mainButton.setText(R.string.Android_Button_Retry);
            }
        }
        else {
            _statusTextView.setText(R.string.TrainingMode_Status_TransmitterDisconnected);
            _containerLinearLayout.setVisibility(View.INVISIBLE);
            _mainButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancels any leftover timer and task before making new ones. Timer(false) runs on its own
     * non-daemon thread, so only stopPolling or a later startPolling ends it.
     */
    private void startPolling() {
        if (_isPolling) {
            return;
        }

        _isPolling = true;

        if (_pollTimeoutTimer != null) {
            _pollTimeoutTimer.cancel();
            _pollTimeoutTimerTask.cancel();
        }

        _pollTimeoutTimerTask = new pollTimeoutTimerTask();
        _pollTimeoutTimer = new Timer(false);
        _pollTimeoutTimer.schedule(_pollTimeoutTimerTask, kPollTimeoutInterval, kPollTimeoutInterval);
    }

    /**
     * Nulls both references so a later startPolling has nothing to cancel and simply creates a
     * fresh timer.
     */
    private void stopPolling() {
        if (!_isPolling) {
            return;
        }

        _isPolling = false;

        if (_pollTimeoutTimer != null) {
            _pollTimeoutTimer.cancel();
            _pollTimeoutTimerTask.cancel();

            _pollTimeoutTimer = null;
            _pollTimeoutTimerTask = null;
        }
    }

    /**
     * Sends a knob request only in setup, with an available link and polling on; the reply comes
     * back through the knob branch of handleMessage.
     */
    private void pollKnob() {
        if (_currentState != LittleJohnnyState.LJM_SETUP) {
            return;
        }

        if (_link == null || !_link.isLinkAvailable() || !_isPolling) {
            return;
        }
        MessageMFKnobGetValueRequest request = new MessageMFKnobGetValueRequest();
        _link.sendMessage(request);
    }

    /**
     * The state advances in a fixed cycle: NORMAL asks for setup, SETUP asks for training,
     * TRAINING asks for main mode, and DETECT_FAILED retries detection. None of these branches
     * changes _currentState; the set-mode reply does that in handleMessage.
     */
    private void mainButtonTouched() {
        if (_link == null) {
            return;
        }
        if (!_link.isLinkAvailable()) {
            MainViewModel.i.log(Log.ERROR, TAG, "Error: The user shouldn't be able to take a LJM action when there is no TX connection");
            Toast.makeText(_activity, R.string.Android_Toast_VerifyTXConnectionAndTryAgain, Toast.LENGTH_LONG).show();
            return;
        }

        // If we are in the process of detecting the current mode: This shouldn't happen
        if (_currentState == LittleJohnnyState.LJM_DETECTING) {
            MainViewModel.i.log(Log.WARN, TAG, "You shouldn't be able to press a button while we are detecting the current mode");
            // In DETECTING, no message is sent; only the button text changes.
            _mainButton.setText(R.string.Button_Disable);
        }

        // If we are in little Johnny setup mode: send a message to the TX to go into training mode.
        else if (_currentState == LittleJohnnyState.LJM_SETUP) {
            MainViewModel.i.log(Log.INFO, TAG, "Sending a message to go into training mode");

            MessageSetModeRequest request = new MessageSetModeRequest();
            request.mode = GarmevelMessage.Mode.TRX_TRAINING_MODE;
            request.deviceType = GarmevelMessage.BoardType.BRD_BLE_TX;
            if (_link.sendMessage(request)) {
                MainViewModel.i.log(Log.INFO, TAG, "Successfully sent request to set the TX to Training Mode");
                _wasInSetupMode = true;

                // Polling stops once the request has gone out, so no knob requests follow while
                // waiting for the reply.
                stopPolling();
            }
        }

        // If we are in normal mode: send a message to the TX to go into training mode setup.
        else if (_currentState == LittleJohnnyState.LJM_NORMAL) {
            MainViewModel.i.log(Log.INFO, TAG, "Sending a message to go into normal mode");

            MessageSetModeRequest request = new MessageSetModeRequest();
            request.mode = GarmevelMessage.Mode.TRX_TRAINING_MODE_SETUP;
            request.deviceType = GarmevelMessage.BoardType.BRD_BLE_TX;
            if (_link.sendMessage(request)) {
                MainViewModel.i.log(Log.INFO, TAG, "Successfully sent request to set the TX to Setup Mode");
            }
        }

        // If we are in training mode: send a message to the TX to go into normal mode.
        else if (_currentState == LittleJohnnyState.LJM_TRAINING) {
            MainViewModel.i.log(Log.INFO, TAG, "Sending a message to go into normal mode");

            MessageSetModeRequest request = new MessageSetModeRequest();
            request.mode = GarmevelMessage.Mode.TRX_MODE_MAIN;
            request.deviceType = GarmevelMessage.BoardType.BRD_BLE_TX;
            if (_link.sendMessage(request)) {
                MainViewModel.i.log(Log.INFO, TAG, "Successfully sent request to set the TX to Normal Mode");
            }
        }

        // If we are detecting mode and detection failed: Attempt to detect the mode on the TX again.
        else if (_currentState == LittleJohnnyState.LJM_DETECT_FAILED) {
            MainViewModel.i.log(Log.INFO, TAG, "Trying to detect training mode on the TX again");
            // updateViews runs even without an available link, because detectMode itself never
            // redraws the status text.
            if (_link.isLinkAvailable()) {
                detectMode();
            }
            updateViews();
        }

        // Unhandled state.
        else {
            MainViewModel.i.log(Log.ERROR, TAG, "Unhandled training mode state");
        }
    }

    //---------------------------------------------------------------------------------------------------------------------
    //                                                  NotificationCenter
    //---------------------------------------------------------------------------------------------------------------------

    @Override
    public void handleNotification(String notificationName, HashMap<String, Object> userInfo) {
        // Only the availability notification is handled; any other name falls through and is
        // ignored.
        switch (notificationName) {
            case "TLLinkAvailabilityChangedNotification":
                MainViewModel.i.log(Log.INFO, TAG, "Link Availability Changed");
                _wasInSetupMode = false;
                if (_activity != null) {
                    _activity.runOnUiThread(() -> {
                        // On the UI thread, an available link triggers a new detection and a lost
                        // link stops polling; updateViews then shows the detecting or disconnected
                        // view.
                        if (_link.isLinkAvailable()) {
                            detectMode();
                        } else {
                            stopPolling();
                        }
                        updateViews();
                    });
                }
                break;
        }
    }

    //---------------------------------------------------------------------------------------------------------------------
    //                                                  MessageCenter
    //---------------------------------------------------------------------------------------------------------------------

    @Override
    public void handleMessage(GarmevelMessage message) {
        if (message instanceof MessageGetModeResponse) {
            MessageGetModeResponse modeMessage = (MessageGetModeResponse)message;
            if (_activity != null) {
                _activity.runOnUiThread(() -> {
                    // Stopping first means every mode except setup leaves the timer off. Setup
                    // restarts it, and since stopPolling has just cleared _isPolling, startPolling
                    // builds a fresh timer.
                    stopPolling();

                    switch (modeMessage.mode) {
                        case TRX_TRAINING_MODE:
                            MainViewModel.i.log(Log.INFO, TAG, "The current mode is TRX_TRAINING_MODE");
                            _currentState = LittleJohnnyState.LJM_TRAINING;
                            break;

                        case TRX_TRAINING_MODE_SETUP:
                            MainViewModel.i.log(Log.INFO, TAG, "The current mode is TRX_TRAINING_MODE_SETUP");
                            _currentState = LittleJohnnyState.LJM_SETUP;
                            startPolling();
                            break;

                        case TRX_MODE_MAIN:
                            MainViewModel.i.log(Log.INFO, TAG, "The current mode is TRX_MODE_MAIN");
                            _currentState = LittleJohnnyState.LJM_NORMAL;
                            break;

                        // For any other mode, the transmitter is asked to return to main mode and
                        // the state becomes DETECTING until the set-mode reply arrives; if the
                        // send fails, the state stays as it was.
                        default:
                            // If the UI believes we are connected and we are in any mode other than TRX_MODE_MAIN
                            // we should go back to TRX_MODE_MAIN.
                            MessageSetModeRequest request = new MessageSetModeRequest();
                            request.deviceType = GarmevelMessage.BoardType.BRD_BLE_TX;
                            request.mode = GarmevelMessage.Mode.TRX_MODE_MAIN;
                            if (_link.sendMessage(request)) {
                                MainViewModel.i.log(Log.INFO, TAG, String.format(java.util.Locale.US, "We found ourselves in mode %s. Requesting to set it back to TRX_MODE_MAIN", modeMessage.mode.name()));
                                _currentState = LittleJohnnyState.LJM_DETECTING;
                            }
                            break;
                    }
                    updateViews();
                });
            }
        }

        else if (message instanceof MessageSetModeResponse) {
            MessageSetModeResponse modeMessage = (MessageSetModeResponse)message;
            // Logged before the hop to the UI thread, from the reply's newMode field.
            MainViewModel.i.log(Log.INFO, TAG, String.format(java.util.Locale.US, "We successfully set the mode to %s", modeMessage.newMode.name()));
            if (_activity != null) {
                _activity.runOnUiThread(() -> {
                    stopPolling();

                    // Same mapping as the get-mode branch above, driven by the mode the
                    // transmitter reports after the change.
                    switch (modeMessage.newMode) {
                        case TRX_TRAINING_MODE:
                            MainViewModel.i.log(Log.INFO, TAG, "The current mode is TRX_TRAINING_MODE");
                            _currentState = LittleJohnnyState.LJM_TRAINING;
                            break;

                        case TRX_TRAINING_MODE_SETUP:
                            MainViewModel.i.log(Log.INFO, TAG, "The current mode is TRX_TRAINING_MODE_SETUP");
                            _currentState = LittleJohnnyState.LJM_SETUP;
                            startPolling();
                            break;

                        case TRX_MODE_MAIN:
                            MainViewModel.i.log(Log.INFO, TAG, "The current mode is TRX_MODE_MAIN");
                            _currentState = LittleJohnnyState.LJM_NORMAL;
                            break;

                        default:
                            // If the UI believes we are connected and we are in any mode other than TRX_MODE_MAIN
                            // we should go back to TRX_MODE_MAIN.
                            MessageSetModeRequest request = new MessageSetModeRequest();
                            request.deviceType = GarmevelMessage.BoardType.BRD_BLE_TX;
                            request.mode = GarmevelMessage.Mode.TRX_MODE_MAIN;
                            if (_link.sendMessage(request)) {
                                MainViewModel.i.log(Log.INFO, TAG, String.format(java.util.Locale.US, "We found ourselves in mode %s. Requesting to set it back to TRX_MODE_MAIN", modeMessage.newMode.name()));
                                _currentState = LittleJohnnyState.LJM_DETECTING;
                            }
                            break;
                    }
                    updateViews();
                });
            }
        }

        else if (message instanceof MessageMFKnobGetValueResponse) {
            MessageMFKnobGetValueResponse response = (MessageMFKnobGetValueResponse)message;
            if (_activity != null) {
                _activity.runOnUiThread(() -> {
                    // Update the progress bar
                    float value = response.knobValue;
                    _percentageTextView.setText(String.format(java.util.Locale.US, "%1.0f%%", value*100.0f));
                    _progressBar.setProgress((int)(value*1000.0f));
                });
            }
        }
    }

    @Override
    public void handleAction() {

    }

    @Override
    public void handleBack() {

    }

    //---------------------------------------------------------------------------------------------------------------------
    //                                                  Timer Classes
    //---------------------------------------------------------------------------------------------------------------------

    class pollTimeoutTimerTask extends TimerTask {
        /**
         * Each tick makes two hops through the handler: run posts _runnable, which posts this
         * block. The block checks the state while holding the screen's lock, and pollKnob checks
         * it again together with the link and the polling flag.
         */
        private final Runnable _runnable = () -> _pollTimeoutTimerHandler.post(() -> {
            synchronized (TrainingModeFragment.this) {
                if (_currentState == LittleJohnnyState.LJM_SETUP) {
                    pollKnob();
                }
            }
        });

        @Override
        public void run() {
            // Runs on the Timer thread, so it only posts; all state reads happen on the handler's
            // thread.
            _pollTimeoutTimerHandler.post(_runnable);
        }
    }
}
