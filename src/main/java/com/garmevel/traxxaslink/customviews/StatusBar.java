/*
 * Drives an Android status strip that shows transmitter and active-device link state, battery
 * levels, Bluetooth state, GPS quality, telemetry activity and a recording or playback timer.
 * onSetup binds the child views, subscribes to named notifications and starts a 50 ms Timer whose
 * task posts back to a Handler, so view work runs on the thread that built the view; onShutdown
 * stops the timers and unsubscribes. Notifications and link messages are handed through the main
 * activity's runOnUiThread to private update methods. While polling is on, a device-status request
 * is sent about once per second. Each response updates the icons and the link's connection flags,
 * and the last seen board types are kept in fields so icons change only on transitions.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.bart.LinkLogger;
import com.garmevel.traxxaslink.bart.Transport;
import com.garmevel.traxxaslink.bart.message.MessageGetNewDeviceStatusRequest;
import com.garmevel.traxxaslink.bart.message.MessageGetNewDeviceStatusResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.TLBattery;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.TimeUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives named notifications from the view model's notification center and device status
 * responses from the link. It registers as the link's status-response handler when link
 * availability changes, and removes that registration in onShutdown.
 */
public class StatusBar extends LinearLayout implements NotificationObserver, GarmevelMessage.GarmevelMessageHandler {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Holds the most recently constructed status bar; each constructor call overwrites it.
     */
    public static StatusBar instance;

    private final View _view;
    /**
     * Both Handlers are created while the view is being constructed, so they post to that thread's
     * looper. The Timer tasks below use them so that no view is touched from a Timer thread.
     */
    private final Handler _bluetoothBlinkHandler = new Handler();
    private final Handler _intervalHandler = new Handler();
    /**
     * Read by the interval task on each one-second tick to decide whether to send a status
     * request; link availability switches it through startPolling and stopPolling.
     */
    private boolean _polling = false;
    /**
     * Last state given to lightBluetoothIcon; the pairing blink task inverts it on every tick.
     */
    private boolean _bluetoothLighted = false;

    /**
     * Rolling history of the most recent transmitter battery voltages computed from status
     * responses. It is capped at ten entries, removing the oldest first, and is emptied whenever
     * the transmitter connects or disconnects.
     */
    public final Queue<Float> txBatteryArray = new LinkedList();

    private TextView _txLabel;
    private ImageView _txIcon;
    private ImageView _bluetoothIcon;
    private TextView _activeLinkLabel;
    private ImageView _activeLinkIcon;

    private ImageView _txBatteryIcon;
    private ImageView _activeLinkBatteryIcon;
    private ImageView _rawTelemetryIcon;
    private ImageView _telemetryStatusIcon;
    private ImageView _recordingIcon;
    private TextView _timerDisplayLabel;
    private TextView _extraInfoLabel;

    private ImageView _activeSecondaryIcon;
    private ImageView _inactiveLinkIcon;

    private ImageView _testerModeIcon;
    private ImageView _gpsStatusIcon;
    private ImageView _escStatusIcon;
    private ImageView _spsStatusIcon;
    private ImageView _expStatusIcon;

    /**
     * -1 means no GPS image has been chosen yet, so the first valid quality in the range 0 to 6
     * always sets one.
     */
    private int _lastGPSQuality;

    /**
     * Icon bitmaps for the tester-mode red, yellow and green module boxes, decoded once in onSetup
     * and reused on every one-second tick.
     */
    private Bitmap _spsIconBitmapRed;
    private Bitmap _spsIconBitmapYellow;
    private Bitmap _spsIconBitmapGreen;
    private Bitmap _escIconBitmapRed;
    private Bitmap _escIconBitmapYellow;
    private Bitmap _escIconBitmapGreen;
    private Bitmap _expIconBitmapRed;
    private Bitmap _expIconBitmapYellow;
    private Bitmap _expIconBitmapGreen;

    /**
     * Playback length formatted by stringForSeconds, shown after the slash while in playback mode.
     */
    private String _totalTimeString;
    /**
     * Seconds shown by the timer label. While recording it is counted up once per tick, and it is
     * overwritten by the time carried in recording, playback and scrub notifications.
     */
    private int _timerDisplaySeconds;
    private int _totalSeconds;
    /**
     * True while the record or playback dot should blink and the timer label should refresh on
     * each one-second tick.
     */
    private boolean _showingRecordingIndicator;
    private boolean _isPlayback;

    /**
     * Last finish-unit presence derived from the finish battery reading, so the secondary icon is
     * redrawn only on a change.
     */
    private boolean _lastDTFState;
    /**
     * Session id that last caused a new LinkLogger to be created; a session id of zero is never
     * treated as a new session.
     */
    private int _lastSessionId = 0;
    /**
     * Label text saved by the connect and disconnect helpers. It is restored by vehDisconnected
     * and when tester mode turns off, because tester mode overwrites the label with readings.
     */
    private String _lastActiveLabelString;

    /**
     * Board types from the previous status response; comparisons against them decide when icons
     * change. They are reset to BRD_NONE at setup and on transmitter disconnect, and the first
     * three also on link availability changes.
     */
    private GarmevelMessage.BoardType _lastRxDeviceType;
    private GarmevelMessage.BoardType _lastActiveDeviceType;
    private GarmevelMessage.BoardType _lastAltDeviceType;
    private GarmevelMessage.BoardType _lastBackgroundDeviceType;
    /**
     * Ensures the false DTS detection error is logged at most once per instance.
     */
    private boolean _falseDTSDetectionReported = false;

    /**
     * The blink timer and its task exist only while Bluetooth is pairing; updateBluetoothState and
     * onShutdown cancel them and set them to null.
     */
    private Timer _bluetoothBlinkTimer = null;
    private TimerTask _bluetoothBlinkTimerTask = null;
    /**
     * Elapsed-time deadline after which the telemetry icon is hidden; 0 means no deadline is
     * pending.
     */
    private double _telemetryHideTimeout = 0;
    private Timer _intervalTimer = null;
    private TimerTask _intervalTimerTask = null;
    /**
     * Elapsed time at the last one-second tick run inside the 50 ms interval task.
     */
    private double _lastStandardUpdateTimeInterval;
    private final static double kStandardUpdateTimerInterval = 1;
    private final static double kHighFrequencyUpdateTimerInterval = 0.05;
    /**
     * Number of upcoming status responses whose active and receiver device types are forced to
     * BRD_NONE.
     */
    private int _simulateRXDisconnectCountdown;
    private static int _sStatusCount;

    public StatusBar(Context context) {
        this(context, null);
    }

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the layout with this view as the attached root, so child lookups through _view
        // find the inflated children. The child view fields stay null until onSetup runs.
        _view = LayoutInflater.from(context).inflate(R.layout.statusbar_view, this, true);
        instance = this;
    }

    /**
     * Must run after construction and before notifications or timer ticks are expected, because
     * the other methods use the view references bound here. Calling it again cancels and replaces
     * the interval timer.
     */
    public void onSetup() {
        if (_view == null) {
            return;
        }
        _txLabel = _view.findViewById(R.id.statusbar_text_tx);
        _txIcon = _view.findViewById(R.id.statusbar_image_tx_icon);
        _txBatteryIcon = _view.findViewById(R.id.statusbar_image_tx_battery);

        // Every element except the TX label and icon and the active-link label and icon starts
        // hidden; later status responses and notifications reveal what applies.
        _txBatteryIcon.setVisibility(INVISIBLE);
        _activeLinkLabel = _view.findViewById(R.id.statusbar_text_activelink);
        if (_activeLinkLabel != null) {
            _lastActiveLabelString = _activeLinkLabel.getText().toString();
        }
        _activeLinkIcon = _view.findViewById(R.id.statusbar_image_activelink_icon);
        _activeLinkBatteryIcon = _view.findViewById(R.id.statusbar_image_activelink_battery);
        _activeLinkBatteryIcon.setVisibility(INVISIBLE);
        _activeSecondaryIcon = _view.findViewById(R.id.statusbar_image_active_secondarylink_icon);
        _activeSecondaryIcon.setVisibility(INVISIBLE);
        _inactiveLinkIcon = _view.findViewById(R.id.statusbar_image_inactive_secondarylink_icon);
        _inactiveLinkIcon.setVisibility(INVISIBLE);

        _gpsStatusIcon = _view.findViewById(R.id.statusbar_image_gps_icon);
        _gpsStatusIcon.setVisibility(INVISIBLE);
        _escStatusIcon = _view.findViewById(R.id.statusbar_image_esc_icon);
        _escStatusIcon.setVisibility(INVISIBLE);
        _spsStatusIcon = _view.findViewById(R.id.statusbar_image_sps_icon);
        _spsStatusIcon.setVisibility(INVISIBLE);
        _expStatusIcon = _view.findViewById(R.id.statusbar_image_exp_icon);
        _expStatusIcon.setVisibility(INVISIBLE);
        _rawTelemetryIcon = _view.findViewById(R.id.statusbar_image_raw_telemetry_icon);
        _rawTelemetryIcon.setVisibility(INVISIBLE);
        _telemetryStatusIcon = _view.findViewById(R.id.statusbar_image_dashboard_telemetry_icon);
        _telemetryStatusIcon.setVisibility(INVISIBLE);

        _testerModeIcon = _view.findViewById(R.id.statusbar_image_tester_mode_icon);
        // Tester-mode icon visibility is read once here; the tester-mode notification keeps it
        // current afterwards.
        _testerModeIcon.setVisibility(MainViewModel.instance.testerMode() ? VISIBLE : INVISIBLE);
        _bluetoothIcon = _view.findViewById(R.id.statusbar_image_bluetooth_icon);
        _bluetoothIcon.setVisibility(INVISIBLE);

        _timerDisplayLabel = _view.findViewById(R.id.statusbar_text_recording_label);
        _timerDisplayLabel.setVisibility(INVISIBLE);
        _extraInfoLabel = _view.findViewById(R.id.statusbar_text_extra_info_label);
        _extraInfoLabel.setVisibility(INVISIBLE);
        _recordingIcon = _view.findViewById(R.id.statusbar_image_recording_icon);
        _recordingIcon.setVisibility(INVISIBLE);

        // Subscribes to the named notifications. handleNotification switches on the name and does
        // nothing for a name it has no case for.
        if (MainViewModel.instance != null) {
            MainViewModel.instance.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLBluetoothStateChangedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLEscStatusChangedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLSpsStatusChangedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLExpanderStatusChangedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLExpander2StatusChangedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLRecordingStartedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLRecordingEndedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLRecordingUpdatedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLPlaybackStartedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLPlaybackEndedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLPlaybackPausedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLPlaybackResumedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLPlaybackScrubbedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLPlaybackUpdatedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLTelemetrySettingsChangedNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLTelemetryAvailableNotification");
            MainViewModel.instance.notificationCenter.addObserver(this, "TLTesterModeChangedNotification");
        }

        // Starting with no known devices makes the first status response count as a change for
        // each board type.
        _lastActiveDeviceType = GarmevelMessage.BoardType.BRD_NONE;
        _lastRxDeviceType = GarmevelMessage.BoardType.BRD_NONE;
        _lastAltDeviceType = GarmevelMessage.BoardType.BRD_NONE;
        _lastBackgroundDeviceType = GarmevelMessage.BoardType.BRD_NONE;
        _lastDTFState = false;
        _lastGPSQuality = -1;

        _spsIconBitmapRed = BitmapFactory.decodeResource(getResources(), R.drawable.statusbar_box_red_sps);
        _spsIconBitmapYellow = BitmapFactory.decodeResource(getResources(), R.drawable.statusbar_box_yellow_sps);
        _spsIconBitmapGreen = BitmapFactory.decodeResource(getResources(), R.drawable.statusbar_box_green_sps);
        _escIconBitmapRed = BitmapFactory.decodeResource(getResources(), R.drawable.statusbar_box_red_esc);
        _escIconBitmapYellow = BitmapFactory.decodeResource(getResources(), R.drawable.statusbar_box_yellow_esc);
        _escIconBitmapGreen = BitmapFactory.decodeResource(getResources(), R.drawable.statusbar_box_green_esc);
        _expIconBitmapRed = BitmapFactory.decodeResource(getResources(), R.drawable.statusbar_box_red_exp);
        _expIconBitmapYellow = BitmapFactory.decodeResource(getResources(), R.drawable.statusbar_box_yellow_exp);
        _expIconBitmapGreen = BitmapFactory.decodeResource(getResources(), R.drawable.statusbar_box_green_exp);

        // Cancels any earlier timer so that repeated setup does not leave two tick loops running.
        if (_intervalTimer != null) {
            _intervalTimer.cancel();
            _intervalTimerTask.cancel();
        }
        _intervalTimerTask = new intervalTimerTask();
        // A non-daemon Timer that fires every 50 ms after a 50 ms delay. Its task only posts to
        // _intervalHandler; the slower work is gated to about once per second inside the runnable.
        _intervalTimer = new Timer(false);
        _intervalTimer.schedule(_intervalTimerTask, 50, 50);
        _simulateRXDisconnectCountdown = 0;

        // Sets the Bluetooth icon from the transport's current state, since state-change
        // notifications only report later transitions.
        updateBluetoothState();

        LinearLayout statusBar = _view.findViewById(R.id.statusbar);
        if (statusBar != null) {
            statusBar.setVisibility(VISIBLE);
        }
    }

    /**
     * Cancelling each Timer ends its thread. The view also detaches from the link's status
     * responses and from the notification center so that no further updates arrive.
     */
    public void onShutdown() {
        if (_intervalTimer != null) {
            _intervalTimer.cancel();
            _intervalTimerTask.cancel();
            _intervalTimer = null;
            _intervalTimerTask = null;
        }

        if (_bluetoothBlinkTimer != null) {
            _bluetoothBlinkTimer.cancel();
            _bluetoothBlinkTimerTask.cancel();
            _bluetoothBlinkTimer = null;
            _bluetoothBlinkTimerTask = null;
        }

        if (MainViewModel.instance != null) {
            if (MainViewModel.instance.link != null) {
                MainViewModel.instance.link.removeHandler(this, MessageGetNewDeviceStatusResponse.class);
            }
            MainViewModel.instance.notificationCenter.removeObserver(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Runs on the Timer thread and only posts its runnable, so every view update in the runnable
     * happens on the handler's thread.
     */
    public class intervalTimerTask extends TimerTask {

        private final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                double newTime = TimeUtil.elapsedTimeSeconds();
                // Hides the telemetry icon once its 2 second deadline passes. Each telemetry
                // notification moves the deadline forward, so the icon stays visible while
                // telemetry keeps arriving.
                if (_telemetryHideTimeout != 0 && newTime > _telemetryHideTimeout) {
                    hideTelemetryStatusIcon();
                }

                // With 50 ms ticks and a strict greater-than test, this block runs on the first
                // tick more than one second after the previous run. With exact ticks that is every
                // 1.05 s.
                if (newTime - _lastStandardUpdateTimeInterval > kStandardUpdateTimerInterval) {
                    _lastStandardUpdateTimeInterval = newTime;

                    // updateTimerDisplay both advances the recording clock and toggles the dot,
                    // which makes the dot blink at this one-second pace.
                    if (_showingRecordingIndicator) {
                        updateTimerDisplay();
                    }

                    if (_polling) {
                        pollDeviceStatus();
                    }

                    Link link = null;
                    if (MainViewModel.instance != null) {
                        link = MainViewModel.instance.link;

                        // In tester mode each module box is recoloured every second. It is red
                        // when the module is absent, yellow when the module reports being in its
                        // downloader or bootloader, and green otherwise. The expander box is green
                        // if either expander is connected, and yellow only when the second
                        // expander is in its downloader.
                        if (MainViewModel.instance.testerMode()) {
                            if (link.isExpConnected() || link.isExp2Connected()) {
                                if (link.isExp2Connected() && link.exp2InDownloader) {
                                    _expStatusIcon.setImageBitmap(_expIconBitmapYellow);
                                } else {
                                    _expStatusIcon.setImageBitmap(_expIconBitmapGreen);
                                }
                            } else {
                                _expStatusIcon.setImageBitmap(_expIconBitmapRed);
                            }
                            if (link.isEscConnected()) {
                                _escStatusIcon.setImageBitmap((link.isEscInDownloader() ? _escIconBitmapYellow : _escIconBitmapGreen));
                            } else {
                                _escStatusIcon.setImageBitmap(_escIconBitmapRed);
                            }
                            if (link.isSpsConnected()) {
                                _spsStatusIcon.setImageBitmap((link.isSpsInBootloader() ? _spsIconBitmapYellow : _spsIconBitmapGreen));
                            } else {
                                _spsStatusIcon.setImageBitmap(_spsIconBitmapRed);
                            }
                            _expStatusIcon.setVisibility(VISIBLE);
                            _escStatusIcon.setVisibility(VISIBLE);
                            _spsStatusIcon.setVisibility(VISIBLE);

                            // The extra-info label, whose text telemetryUpdated fills, is shown
                            // only for TSM receivers and only when the testing setting is enabled.
                            if (GarmevelMessage.isTSMRX(MainViewModel.instance.link.rxBoardType) && MainViewModel.instance.sharedSettings.getBoolean("kKey_Testing_EnableExtraInfoDisplay", false)) {
                                _extraInfoLabel.setVisibility(VISIBLE);
                            } else {
                                _extraInfoLabel.setVisibility(INVISIBLE);
                            }
                        } else {
                            _expStatusIcon.setVisibility(INVISIBLE);
                            _escStatusIcon.setVisibility(INVISIBLE);
                            _spsStatusIcon.setVisibility(INVISIBLE);
                            _extraInfoLabel.setVisibility(INVISIBLE);
                        }
                    }
                    // Raw telemetry playback takes precedence over capture. The good or bad icon
                    // variant follows whether the receiver is connected right now. GONE removes
                    // the icon from the layout when neither playback nor capture is active.
                    if (link != null && link.playingRawTelemetry) {
                        if (link.isRxConnected()) {
                            _rawTelemetryIcon.setImageResource(R.drawable.telemetry_telem_icon_playback_good);
                        } else {
                            _rawTelemetryIcon.setImageResource(R.drawable.telemetry_telem_icon_playback_bad);
                        }

                        _rawTelemetryIcon.setVisibility(VISIBLE);
                    } else {
                        if (link != null && link.capturingRawTelemetry) {
                            if (link.isRxConnected()) {
                                _rawTelemetryIcon.setImageResource(R.drawable.telemetry_telem_icon_capture_good);
                            } else {
                                _rawTelemetryIcon.setImageResource(R.drawable.telemetry_telem_icon_capture_bad);
                            }

                            _rawTelemetryIcon.setVisibility(VISIBLE);
                        } else {
                            _rawTelemetryIcon.setVisibility(GONE);
                        }
                    }
                }
            }
        };

        @Override
        public void run() {
            // Timer threads must not touch views, so the work is handed to _intervalHandler.
            _intervalHandler.post(runnable);
        }
    }

    /**
     * Shows the telemetry icon and sets its hide deadline 2 seconds past now, so a steady stream
     * of telemetry notifications keeps it visible. In tester mode with a TSM receiver, it also
     * writes the steering and throttle percentages truncated to int (12.7 becomes 12) and a mark
     * for each of the three flags.
     */
    private void telemetryUpdated() {
        _telemetryStatusIcon.setVisibility(VISIBLE);
        _telemetryHideTimeout = TimeUtil.elapsedTimeSeconds() + 2.0;
        if (MainViewModel.instance.testerMode()) {
            Link link = MainViewModel.instance.link;
            if (link != null && link.telemetryDemux != null) {
                if (GarmevelMessage.isTSMRX(MainViewModel.instance.link.rxBoardType)) {
                    _extraInfoLabel.setText(String.format(Locale.US, "S:%d%% T:%d%% TSM:%s SR:%s CC:%s",
                            (int) link.telemetryDemux.steeringPct, (int) link.telemetryDemux.throttlePct,
                            (link.telemetryDemux.tsmOn ? "\u2714" : "\u2718"), (link.telemetryDemux.selfRightingOn ? "\u2714" : "\u2718"),
                            (link.telemetryDemux.cruiseControlOn ? "\u2714" : "\u2718")));
                }
            }
        }
    }

    /**
     * Clearing the deadline stops the interval task from hiding the icon again until new telemetry
     * arrives.
     */
    private void hideTelemetryStatusIcon() {
        _telemetryHideTimeout = 0;
        _telemetryStatusIcon.setVisibility(INVISIBLE);
    }

    /**
     * A fresh connection starts a new voltage history, so readings from an earlier connection are
     * not mixed in.
     */
    private void txConnected() {
        _txIcon.setImageResource(R.drawable.statusbar_box_green_tx);
        txBatteryArray.clear();
    }

    /**
     * Resets the bar to a no-transmitter state and hides the battery, secondary, inactive-link,
     * GPS and telemetry icons. It runs the disconnect helper for the link's last active board
     * type, checking the type first and then the connected flags. It then clears the board types
     * on both the link and this view, so the next status response is compared against no device.
     */
    private void txDisconnected() {
        txBatteryArray.clear();
        _txIcon.setImageResource(R.drawable.statusbar_box_red_tx);
        _txBatteryIcon.setVisibility(INVISIBLE);
        _activeLinkBatteryIcon.setVisibility(INVISIBLE);
        _activeSecondaryIcon.setVisibility(INVISIBLE);
        _inactiveLinkIcon.setVisibility(INVISIBLE);
        _gpsStatusIcon.setVisibility(INVISIBLE);
        hideTelemetryStatusIcon();

        if (MainViewModel.instance != null) {
            Link link = MainViewModel.instance.link;
            if (link != null) {
                if (link.activeBoardType != null) {
                    if (GarmevelMessage.isRX(link.activeBoardType) || link.isRxConnected()) {
                        vehDisconnected();
                    } else if (link.activeBoardType == GarmevelMessage.BoardType.BRD_STAGE || link.isDtsConnected()) {
                        dtsDisconnected();
                    } else if (link.activeBoardType == GarmevelMessage.BoardType.BRD_FINISH || link.isDtfConnected()) {
                        dtfDisconnected();
                    }
                }
                // Cleared only after the helper call, because the choice of helper above reads
                // activeBoardType.
                link.activeBoardType = GarmevelMessage.BoardType.BRD_NONE;
                link.auxBoardType = GarmevelMessage.BoardType.BRD_NONE;
            }
        }
        _lastActiveDeviceType = GarmevelMessage.BoardType.BRD_NONE;
        _lastRxDeviceType = GarmevelMessage.BoardType.BRD_NONE;
        _lastAltDeviceType = GarmevelMessage.BoardType.BRD_NONE;
        _lastBackgroundDeviceType = GarmevelMessage.BoardType.BRD_NONE;

        _txLabel.setText("TX");
    }

    /**
     * Turns the active-link slot green for a vehicle receiver and sets the link's receiver flag.
     * The next status response compares that flag in its forceDisconnected test.
     */
    private void vehConnected() {
        _activeLinkLabel.setText("Veh");
        _activeLinkIcon.setImageResource(R.drawable.statusbar_box_green_veh);
        if (MainViewModel.instance != null) {
            MainViewModel.instance.link.setRxConnected(true);
        }

        // Saved so it can be restored after tester mode has replaced the label with a voltage or
        // percentage.
        _lastActiveLabelString = _activeLinkLabel.getText().toString();
    }

    /**
     * Marks the receiver and expander as disconnected and GPS as inactive on the link, turns the
     * icon red and hides the telemetry icon. The label ends as _lastActiveLabelString, or Veh when
     * nothing has been saved.
     */
    private void vehDisconnected() {
        MainViewModel viewModel = MainViewModel.instance;
        _activeLinkLabel.setText("Veh");
        _activeLinkIcon.setImageResource(R.drawable.statusbar_box_red_veh);
        if (viewModel != null) {
            Link link = viewModel.link;
            if (link != null) {
                link.setRxConnected(false);
                link.setExpConnected(false);
                link.gpsActive = false;
            }
        }

        hideTelemetryStatusIcon();

        _activeLinkLabel.setText((_lastActiveLabelString != null ? _lastActiveLabelString : "Veh"));
    }

    /**
     * The DTS and DTF helpers mirror the vehicle pair, with their own icons and link flags; each
     * one also saves the label it wrote.
     */
    private void dtsConnected() {
        _activeLinkLabel.setText("DTS");
        _activeLinkIcon.setImageResource(R.drawable.statusbar_statusbar_stage_green);
        if (MainViewModel.instance != null) {
            MainViewModel.instance.link.setDtsConnected(true);
        }
        _lastActiveLabelString = _activeLinkLabel.getText().toString();
    }

    private void dtsDisconnected() {
        _activeLinkLabel.setText("DTS");
        _activeLinkIcon.setImageResource(R.drawable.statusbar_statusbar_stage_red);
        if (MainViewModel.instance != null) {
            MainViewModel.instance.link.setDtsConnected(false);
        }

        // The secondary slot shows the finish unit reached through the stage unit, so it is hidden
        // when the stage unit goes away.
        _activeSecondaryIcon.setVisibility(INVISIBLE);
        _lastActiveLabelString = _activeLinkLabel.getText().toString();
    }

    private void dtfConnected() {
        _activeLinkLabel.setText("DTF");
        _activeLinkIcon.setImageResource(R.drawable.statusbar_statusbar_finish_green);
        if (MainViewModel.instance != null) {
            MainViewModel.instance.link.setDtfConnected(true);
        }

        _lastActiveLabelString = _activeLinkLabel.getText().toString();
    }

    private void dtfDisconnected() {
        _activeLinkLabel.setText("DTF");
        _activeLinkIcon.setImageResource(R.drawable.statusbar_statusbar_finish_red);
        if (MainViewModel.instance != null) {
            MainViewModel.instance.link.setDtfConnected(false);
        }
        _lastActiveLabelString = _activeLinkLabel.getText().toString();
    }

    /**
     * Sends a device-status request only while the link reports main or training mode. In those
     * modes it logs and skips the request when a system mode change is pending or the system is in
     * config mode; in any other mode it does nothing. Responses come back through handleMessage.
     */
    private void pollDeviceStatus() {
        if (MainViewModel.instance == null) {
            return;
        }
        Link link = MainViewModel.instance.link;
        if (link == null) {
            return;
        }
        if (link.lastKnownMode == GarmevelMessage.Mode.TRX_MODE_MAIN || link.lastKnownMode == GarmevelMessage.Mode.TRX_TRAINING_MODE) {
            if (link.pendingSystemMode == null && link.lastKnownSystemMode != GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
                MessageGetNewDeviceStatusRequest message = new MessageGetNewDeviceStatusRequest();
                link.sendMessage(message);
            } else {
                MainViewModel.instance.log(Log.INFO, TAG, "Skipping device status request due to pending system mode change");
            }
        }
    }

    /**
     * Maps a charge fraction to four icon levels using strict greater-than tests. 0.80 and 1.3
     * give battery4, 0.625 gives battery3, exactly 0.50 gives battery2 and 0.10 gives battery1. A
     * value of zero or below, including the 0 passed when no battery model is known, hides the
     * icon.
     */
    private void updateRXBatteryIconWithValue(double value) {
        if (value <= 0) {
            if (_activeLinkBatteryIcon.getVisibility() != INVISIBLE) {
                _activeLinkBatteryIcon.setVisibility(INVISIBLE);
            }
            return;
        } else {
            _activeLinkBatteryIcon.setVisibility(VISIBLE);
        }

        if (value > 0.75) {
            _activeLinkBatteryIcon.setImageResource(R.drawable.statusbar_status_battery4);
        } else if (value > 0.50) {
            _activeLinkBatteryIcon.setImageResource(R.drawable.statusbar_status_battery3);
        } else if (value > 0.25) {
            _activeLinkBatteryIcon.setImageResource(R.drawable.statusbar_status_battery2);
        } else {
            _activeLinkBatteryIcon.setImageResource(R.drawable.statusbar_status_battery1);
        }
    }

    /**
     * Uses the same icon slot as the receiver battery but applies fixed inclusive thresholds to
     * the alternate unit's voltage. A value exactly on a threshold takes the higher level, and
     * zero or below hides the icon.
     */
    private void updateAltBatteryIconWithValue(float value) {
        if (value <= 0.0F) {
            if (_activeLinkBatteryIcon.getVisibility() != INVISIBLE) {
                _activeLinkBatteryIcon.setVisibility(INVISIBLE);
            }
            return;
        } else {
            _activeLinkBatteryIcon.setVisibility(VISIBLE);
        }

        if (value >= 0.844575) {
            _activeLinkBatteryIcon.setImageResource(R.drawable.statusbar_status_battery4);
        } else if (value >= 0.6899656) {
            _activeLinkBatteryIcon.setImageResource(R.drawable.statusbar_status_battery3);
        } else if (value >= 0.5351562) {
            _activeLinkBatteryIcon.setImageResource(R.drawable.statusbar_status_battery2);
        } else {
            _activeLinkBatteryIcon.setImageResource(R.drawable.statusbar_status_battery1);
        }
    }

    // Status Bar

    private void lightBluetoothIcon(boolean lighted) {
        // Swaps the image only on an actual change, but always records the state and posts
        // TLStatusBarBluetoothIconChanged with bluetoothLighted. Listeners are therefore told even
        // when the image was already correct.
        if (lighted != _bluetoothLighted) {
            if (lighted) {
                _bluetoothIcon.setImageResource(R.drawable.statusbar_statusbar_bluetooth_connected);
            } else {
                _bluetoothIcon.setImageResource(R.drawable.statusbar_statusbar_bluetooth_unconnected);
            }
        }

        _bluetoothLighted = lighted;

        HashMap<String, Object> namedParameters = new HashMap();
        namedParameters.put("bluetoothLighted", _bluetoothLighted);
        if (MainViewModel.instance.notificationCenter != null) {
            MainViewModel.instance.notificationCenter.postNotificationName("TLStatusBarBluetoothIconChanged", namedParameters);
        }
    }

    /**
     * Blink task for the pairing state; like the interval task, it posts to a Handler instead of
     * touching views from the Timer thread.
     */
    public class bluetoothBlinkTimerTask extends TimerTask {
        private final Runnable runnable = () -> {
            MainViewModel mainViewModel = MainViewModel.instance;
            Link link = null;
            if (mainViewModel != null) {
                link = mainViewModel.link;
            }
            // Toggles only while the transport still reports Pairing, so a tick that lands after
            // pairing has ended leaves the icon as updateBluetoothState set it.
            if (link != null && link.transport != null && link.transport.getBluetoothState() == Transport.BluetoothState.Pairing) {
                lightBluetoothIcon(!_bluetoothLighted);
            }
        };

        @Override
        public void run() {
            _bluetoothBlinkHandler.post(runnable);
        }
    }

    /**
     * Cancels any existing blink timer first, so each state change leaves one blink timer or none.
     * NoBluetooth hides the icon, Off and Ready show it unlit and Connected shows it lit. Pairing
     * shows it lit and starts a 500 ms toggle, which gives one on-off cycle per second.
     */
    private void updateBluetoothState() {
        if (_bluetoothBlinkTimer != null) {
            _bluetoothBlinkTimer.cancel();
            _bluetoothBlinkTimerTask.cancel();
            _bluetoothBlinkTimer = null;
            _bluetoothBlinkTimerTask = null;
        }

        if (MainViewModel.instance == null) {
            return;
        }
        Link link = MainViewModel.instance.link;
        if (link == null || link.transport == null) {
            return;
        }

        Transport.BluetoothState state = link.transport.getBluetoothState();

        if (state == Transport.BluetoothState.NoBluetooth) {
            _bluetoothIcon.setVisibility(INVISIBLE);
        } else if (state == Transport.BluetoothState.Off) {
            _bluetoothIcon.setVisibility(VISIBLE);
            lightBluetoothIcon(false);
        } else if (state == Transport.BluetoothState.Ready) {
            _bluetoothIcon.setVisibility(VISIBLE);
            lightBluetoothIcon(false);
        } else if (state == Transport.BluetoothState.Pairing) {
            _bluetoothIcon.setVisibility(VISIBLE);
            lightBluetoothIcon(true);
            _bluetoothBlinkTimerTask = new bluetoothBlinkTimerTask();
            _bluetoothBlinkTimer = new Timer(false);
            _bluetoothBlinkTimer.schedule(_bluetoothBlinkTimerTask, 500, 500);
        } else if (state == Transport.BluetoothState.Connected) {
            _bluetoothIcon.setVisibility(VISIBLE);
            lightBluetoothIcon(true);
        }
    }

    /**
     * These only flip the flag; the interval task reads it once per second.
     */
    public void startPolling() {
        _polling = true;
    }

    public void stopPolling() {
        _polling = false;
    }

    // Recording

    private void recordingStarted() {
        // Recording uses red text and the red dot, and counts its seconds up from zero on its own.
        _isPlayback = false;
        _timerDisplayLabel.setTextColor(Color.RED);
        _recordingIcon.setImageResource(R.drawable.thresholdsetting_dot);
        startRecordOrPlaybackIndicator();
    }

    private void recordingEnded() {
        endRecordOrPlaybackIndicator();
    }

    // Playback

    private void startRecordOrPlaybackIndicator() {
        // -1 pairs with the increment in updateTimerDisplay, so recording starts at 0:00. For
        // playback the increment is skipped and stringForSeconds clamps -1 to 0, giving for
        // example 0:00 / 2:05.
        _timerDisplaySeconds = -1;
        updateTimerDisplay();
        startBlinkingRecordingIcon();
    }

    /**
     * Stops the per-second refresh before hiding, so the next tick cannot make the label visible
     * again.
     */
    private void endRecordOrPlaybackIndicator() {
        stopBlinkingRecordingIcon();
        _timerDisplaySeconds = 0;
        _recordingIcon.setVisibility(INVISIBLE);
        _timerDisplayLabel.setVisibility(INVISIBLE);
    }

    /**
     * Formats seconds as minutes and two-digit seconds with unpadded minutes; negative input
     * becomes 0. For 125, seconds is 125 % 60 = 5 and minutes is (125 - 5) / 60 = 2, giving 2:05.
     * 59 gives 0:59 and 3600 gives 60:00.
     */
    private String stringForSeconds(int secs) {
        secs = Math.max(0, secs);
        int seconds = secs;
        int minutes = 0;
        if (seconds >= 60) {
            seconds %= 60;
            minutes = (secs - seconds) / 60;
        }
        return String.format(Locale.US,"%01d:%02d", minutes, seconds);
    }

    /**
     * Blinking consists only of this flag; the interval task does the toggling through
     * updateTimerDisplay.
     */
    private void startBlinkingRecordingIcon() {
        _showingRecordingIndicator = true;
    }

    private void stopBlinkingRecordingIcon() {
        _showingRecordingIndicator = false;
    }

    /**
     * Called once at start and then once per second by the interval task. While recording it adds
     * a second, so 0:00 becomes 0:01. In playback it only redraws the position set by playback
     * notifications beside the total. Each call flips the dot's visibility, which produces the
     * blink.
     */
    private void updateTimerDisplay() {
        if (!_isPlayback) {
            _timerDisplaySeconds++;
        }
        String string;
        if (_isPlayback) {
            string = String.format("%s / %s", stringForSeconds(_timerDisplaySeconds), _totalTimeString);
        } else {
            string = stringForSeconds(_timerDisplaySeconds);
        }
        _timerDisplayLabel.setText(string);
        _timerDisplayLabel.setVisibility(VISIBLE);
        _recordingIcon.setVisibility(_recordingIcon.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
    }

    /**
     * Stores the length truncated to whole seconds (125.9 becomes 125, shown as 2:05) and switches
     * to green text and a green dot.
     */
    private void playbackStarted(float length) {
        _totalSeconds = (int) length;
        _totalTimeString = stringForSeconds(_totalSeconds);
        _isPlayback = true;
        _timerDisplayLabel.setTextColor(Color.GREEN);
        _recordingIcon.setImageResource(R.drawable.thresholdsetting_dot_green);
        startRecordOrPlaybackIndicator();
    }

    private void playbackEnded(float length) {
        _totalSeconds = (int) length;
        _totalTimeString = stringForSeconds(_totalSeconds);
        _isPlayback = false;
        endRecordOrPlaybackIndicator();
    }

    /**
     * Shows the dot steadily and stops the per-second redraw; playback update notifications can
     * still change the label text.
     */
    private void playbackPaused(float length) {
        _totalSeconds = (int) length;
        _totalTimeString = stringForSeconds(_totalSeconds);
        _recordingIcon.setVisibility(VISIBLE);
        stopBlinkingRecordingIcon();
    }

    private void playbackResumed() {
        startBlinkingRecordingIcon();
    }

    /**
     * Scrub and update both take the stream position, truncated to seconds, as the new display
     * time. The label text changes only in playback mode.
     */
    private void playbackScrubbed(float currentTime) {
        _timerDisplaySeconds = (int) currentTime;
        if (_isPlayback) {
            _timerDisplayLabel.setText(String.format("%s / %s", stringForSeconds(_timerDisplaySeconds), _totalTimeString));
        }
    }

    private void playbackUpdated(float currentTime) {
        _timerDisplaySeconds = (int) currentTime;
        if (_isPlayback) {
            _timerDisplayLabel.setText(String.format("%s / %s", stringForSeconds(_timerDisplaySeconds), _totalTimeString));
        }
    }

    /**
     * Replaces the locally counted seconds with the recorder's own time, so any drift in the tick
     * count is corrected; the label is left alone during playback.
     */
    private void recordingUpdated(float currentTime) {
        _timerDisplaySeconds = (int) currentTime;
        if (!_isPlayback) {
            _timerDisplayLabel.setText(String.format("%s", stringForSeconds(_timerDisplaySeconds)));
        }
    }

    /**
     * Cases read their parameters on the calling thread and hand the view work to the main
     * activity's runOnUiThread. Values are copied into fresh locals because a lambda can capture
     * only effectively final variables. A missing length or time parameter counts as 0, and a
     * missing flag as false.
     */
    @Override
    public void handleNotification(String name, HashMap<String, Object> namedParameters) {
        boolean val;
        float currentTime;
        switch (name) {
            case "TLLinkAvailabilityChangedNotification": {
                // Registers for device status responses, so status handling begins once link
                // availability is announced. The board types are reset so the next response
                // triggers icon updates. Availability then either starts polling with a green
                // transmitter icon, or stops polling and clears the bar.
                MainViewModel.instance.link.addHandler(this, MessageGetNewDeviceStatusResponse.class);
                _lastActiveDeviceType = GarmevelMessage.BoardType.BRD_NONE;
                _lastRxDeviceType = GarmevelMessage.BoardType.BRD_NONE;
                _lastAltDeviceType = GarmevelMessage.BoardType.BRD_NONE;
                if (MainViewModel.instance != null && MainViewModel.instance.link != null) {
                    if (MainViewModel.instance.link.isLinkAvailable()) {
                        if (MainViewModel.instance.getMainActivity() != null) {
                            MainViewModel.instance.getMainActivity().runOnUiThread(() -> {
                                txConnected();
                                startPolling();
                            });
                        }
                    } else {
                        if (MainViewModel.instance.getMainActivity() != null) {
                            MainViewModel.instance.getMainActivity().runOnUiThread(() -> {
                                txDisconnected();
                                stopPolling();
                            });
                        }
                    }
                }
                break;
            }
            case "TLBluetoothStateChangedNotification":
                if (MainViewModel.instance != null) {
                    if (MainViewModel.instance.link != null && MainViewModel.instance.link.transport != null) {
                        MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "Bluetooth state changed to %s", MainViewModel.instance.link.transport.getBluetoothState().toString()));
                    }
                    if (MainViewModel.instance.getMainActivity() != null) {
                        MainViewModel.instance.getMainActivity().runOnUiThread(this::updateBluetoothState);
                    }
                }
                break;
            case "TLRecordingStartedNotification": {
                if (MainViewModel.instance.getMainActivity() != null) {
                    MainViewModel.instance.getMainActivity().runOnUiThread(this::recordingStarted);
                }
                break;
            }
            case "TLRecordingEndedNotification": {
                if (MainViewModel.instance.getMainActivity() != null) {
                    MainViewModel.instance.getMainActivity().runOnUiThread(this::recordingEnded);
                }
                break;
            }
            case "TLPlaybackStartedNotification": {
                // The length arrives as a Float; when it is absent it is 0, which formats as 0:00.
                float lengthValue = 0.0f;
                Float lengthParam = (Float) namedParameters.get("length");
                if (lengthParam != null) {
                    lengthValue = lengthParam;
                }
                if (MainViewModel.instance.getMainActivity() != null) {
                    float length = lengthValue;
                    MainViewModel.instance.getMainActivity().runOnUiThread(() -> playbackStarted(length));
                }
                break;
            }
            case "TLPlaybackEndedNotification": {
                float lengthValue = 0.0f;
                Float lengthParam = (Float) namedParameters.get("length");
                if (lengthParam != null) {
                    lengthValue = lengthParam;
                }
                if (MainViewModel.instance.getMainActivity() != null) {
                    float length = lengthValue;
                    MainViewModel.instance.getMainActivity().runOnUiThread(() -> playbackEnded(length));
                }
                break;
            }
            case "TLPlaybackPausedNotification": {
                float lengthValue = 0.0f;
                Float lengthParam = (Float) namedParameters.get("length");
                if (lengthParam != null) {
                    lengthValue = lengthParam;
                }
                if (MainViewModel.instance.getMainActivity() != null) {
                    float length = lengthValue;
                    MainViewModel.instance.getMainActivity().runOnUiThread(() -> playbackPaused(length));
                }
                break;
            }
            case "TLPlaybackResumedNotification": {
                if (MainViewModel.instance.getMainActivity() != null) {
                    MainViewModel.instance.getMainActivity().runOnUiThread(this::playbackResumed);
                }
                break;
            }
            case "TLPlaybackScrubbedNotification": {
                float currentTimeValue = 0.0f;
                Float currentTimeParam = (Float) namedParameters.get("currentTime");
                if (currentTimeParam != null) {
                    currentTimeValue = currentTimeParam;
                }
                float streamTime = currentTimeValue;
                MainViewModel.instance.getMainActivity().runOnUiThread(() -> playbackScrubbed(streamTime));
                break;
            }
            case "TLPlaybackUpdatedNotification": {
                float currentTimeValue = 0.0f;
                Float currentTimeParam = (Float) namedParameters.get("currentTime");
                if (currentTimeParam != null) {
                    currentTimeValue = currentTimeParam;
                }
                if (MainViewModel.instance.getMainActivity() != null) {
                    float streamTime = currentTimeValue;
                    MainViewModel.instance.getMainActivity().runOnUiThread(() -> playbackUpdated(streamTime));
                }
                break;
            }
            case "TLRecordingUpdatedNotification":
                if (namedParameters != null) {
                    Float currentTimeParam = (Float) namedParameters.get("currentTime");
                    currentTime = 0.0F;
                    if (currentTimeParam != null) {
                        currentTime = currentTimeParam;
                    }
                    if (MainViewModel.instance.getMainActivity() != null) {
                        float streamTime = currentTime;
                        MainViewModel.instance.getMainActivity().runOnUiThread(() -> recordingUpdated(streamTime));
                    }
                }
                break;
            case "TLSimulateTempRXDisconnectNotification": {
                // The next five status responses are treated as reporting no active or receiver
                // device.
                _simulateRXDisconnectCountdown = 5;
                break;
            }
            case "TLTesterModeChangedNotification": {
                // Returns instead of breaking on null parameters; since nothing runs after the
                // switch, the effect is the same.
                if (namedParameters == null) {
                    return;
                }
                boolean testerModeValue = false;
                Boolean testerModeParam = (Boolean) namedParameters.get("testerMode");
                if (testerModeParam != null) {
                    testerModeValue = testerModeParam;
                }
                if (MainViewModel.instance.getMainActivity() != null) {
                    boolean testerMode = testerModeValue;
                    MainViewModel.instance.getMainActivity().runOnUiThread(() -> {
                        _testerModeIcon.setVisibility((testerMode ? VISIBLE : INVISIBLE));
                        // Leaving tester mode restores the plain TX label and the saved
                        // active-link label, both of which tester mode had replaced with readings.
                        if (!testerMode) {
                            _txLabel.setText("TX");
                            _activeLinkLabel.setText((_lastActiveLabelString != null ? _lastActiveLabelString : "Veh"));
                        }
                    });
                }
                break;
            }
            case "TLTelemetryAvailableNotification": {
                if (MainViewModel.instance.getMainActivity() != null) {
                    MainViewModel.instance.getMainActivity().runOnUiThread(this::telemetryUpdated);
                }
                break;
            }
            case "TLExpanderStatusChangedNotification": {
                if (namedParameters == null) {
                    return;
                }
                Boolean connectedParam = (Boolean) namedParameters.get("connected");
                val = false;
                if (connectedParam != null) {
                    val = connectedParam;
                }
                if (MainViewModel.instance.getMainActivity() != null) {
                    boolean connected = val;
                    MainViewModel.instance.getMainActivity().runOnUiThread(() -> {
                        if (connected) {
                            expConnected();
                        } else {
                            expDisconnected();
                        }
                    });
                }
            }
            // fall through
            case "TLExpander2StatusChangedNotification": {
                if (namedParameters == null) {
                    return;
                }
                Boolean connectedParam = (Boolean) namedParameters.get("connected");
                val = false;
                if (connectedParam != null) {
                    val = connectedParam;
                }
                if (MainViewModel.instance.getMainActivity() != null) {
                    boolean connected = val;
                    MainViewModel.instance.getMainActivity().runOnUiThread(() -> {
                        if (connected) {
                            expConnected();
                        } else {
                            expDisconnected();
                        }
                    });
                }
            }
            // fall through
            case "TLEscStatusChangedNotification": {
                if (namedParameters == null) {
                    return;
                }
                Boolean connectedParam = (Boolean) namedParameters.get("connected");
                val = false;
                if (connectedParam != null) {
                    val = connectedParam;
                }
                if (MainViewModel.instance.getMainActivity() != null) {
                    boolean connected = val;
                    MainViewModel.instance.getMainActivity().runOnUiThread(() -> {
                        if (connected) {
                            escConnected();
                        } else {
                            escDisconnected();
                        }
                    });
                }
                break;
            }
            case "TLSpsStatusChangedNotification": {
                if (namedParameters == null) {
                    return;
                }
                Boolean connectedParam = (Boolean) namedParameters.get("connected");
                val = false;
                if (connectedParam != null) {
                    val = connectedParam;
                }
                if (MainViewModel.instance.getMainActivity() != null) {
                    boolean connected = val;
                    MainViewModel.instance.getMainActivity().runOnUiThread(() -> {
                        if (connected) {
                            spsConnected();
                        } else {
                            spsDisconnected();
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles only MessageGetNewDeviceStatusResponse; the response object is passed to the UI
     * thread unchanged and processed there.
     */
    @Override
    public void handleMessage(GarmevelMessage message) {
        if (message == null) {
            return;
        }

        if (message instanceof MessageGetNewDeviceStatusResponse) {
            MessageGetNewDeviceStatusResponse newmsg = (MessageGetNewDeviceStatusResponse) message;
            if (MainViewModel.instance.getMainActivity() != null) {
                MainViewModel.instance.getMainActivity().runOnUiThread(() -> handleMessageGetNewDeviceStatusResponse(newmsg));
            }
        }
    }

    private void escConnected() {
    }

    private void escDisconnected() {
    }

    private void spsConnected() {
    }

    private void spsDisconnected() {
    }

    private void expConnected() {
    }

    private void expDisconnected() {
    }

    /**
     * Processes one status response on the UI thread. It handles the transmitter battery first,
     * then, outside config mode, the link flags, active-device icons and session logging. It then
     * handles the background and secondary icons, the active-link battery and GPS. The remembered
     * board types are updated last, because every comparison above reads the previous values.
     */
    private void handleMessageGetNewDeviceStatusResponse(MessageGetNewDeviceStatusResponse responseMessage) {
        if (responseMessage == null) {
            return;
        }

        // The same type in the active and alternate slots is only logged, and processing
        // continues.
        if (responseMessage.activeDeviceType != null && responseMessage.activeDeviceType != GarmevelMessage.BoardType.BRD_NONE && responseMessage.altDeviceType == responseMessage.activeDeviceType) {
            String errorMessage = String.format(Locale.US, "Active device type matches the alt device type: %d", responseMessage.activeDeviceType.getVal());
            MainViewModel.instance.log(Log.ERROR, TAG, errorMessage);
        }

        // Converts the raw reading linearly: 800 gives 800 / 1023 * 6.6 ≈ 5.16, which falls in
        // battery3. With the extra factor below for TQi3 transmitters it becomes ≈ 5.24, which is
        // battery4. A reading of 0 gives 0 and hides the icon.
        float voltage = ((float) responseMessage.txBatteryADC / 1023.0f) * 6.6f;
        if (GarmevelMessage.isTQi3TX(MainViewModel.instance.link.rxBoardType)) {
            voltage *= 1.0157125f;
        }

        if (voltage <= 0) {
            _txBatteryIcon.setVisibility(INVISIBLE);
        } else {
            _txBatteryIcon.setVisibility(VISIBLE);

            if (voltage > 0) {
                // Thresholds are inclusive, so exactly 4.6 gives battery2, and any value above
                // zero but below 4.4 shows battery0.
                if (voltage >= (5.2f)) {
                    _txBatteryIcon.setImageResource(R.drawable.statusbar_status_battery4);
                } else if (voltage >= (4.8f)) {
                    _txBatteryIcon.setImageResource(R.drawable.statusbar_status_battery3);
                } else if (voltage >= (4.6f)) {
                    _txBatteryIcon.setImageResource(R.drawable.statusbar_status_battery2);
                } else if (voltage >= (4.4f)) {
                    _txBatteryIcon.setImageResource(R.drawable.statusbar_status_battery1);
                } else {
                    _txBatteryIcon.setImageResource(R.drawable.statusbar_status_battery0);
                }
                if (MainViewModel.instance != null) {
                    if (MainViewModel.instance.testerMode()) {
                        // In tester mode the TX label shows the voltage with one decimal place in
                        // the device locale, for example 5.2.
                        _txLabel.setText(String.format(Locale.getDefault(), "%1.1f", voltage));
                    }
                }

                // Keeps at most ten readings: the eleventh add raises the size to 11 and the
                // oldest reading is dropped.
                txBatteryArray.add(voltage);
                if (txBatteryArray.size() > 10) txBatteryArray.remove();
            }
        }

        Link link = null;
        if (MainViewModel.instance != null) {
            link = MainViewModel.instance.link;
        }
        // In config mode the link flags, the active-slot connect and disconnect icons and session
        // logging are skipped, while the remaining steps below still run.
        if (link != null && link.lastKnownSystemMode != GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
            // The simulation rewrites the response itself, so everything later in this method,
            // including the remembered types, sees no active or receiver device.
            if (_simulateRXDisconnectCountdown > 0) {
                responseMessage.activeDeviceType = GarmevelMessage.BoardType.BRD_NONE;
                responseMessage.rxDeviceType = GarmevelMessage.BoardType.BRD_NONE;
                _simulateRXDisconnectCountdown--;
            }

            // Expander presence is taken directly from each response.
            link.setExpConnected(responseMessage.expDeviceType != GarmevelMessage.BoardType.BRD_NONE);

            link.activeBoardType = responseMessage.activeDeviceType;
            link.auxBoardType = responseMessage.altDeviceType;

            // if there's an RX in the background and it's not active, switch to it
            if ((!GarmevelMessage.isRX(responseMessage.activeDeviceType)) && GarmevelMessage.isRX(responseMessage.backgroundDeviceType)) {
                // The switch request is the only action taken for the active slot on this
                // response; connect and disconnect icons wait for a later response that reports
                // the receiver as active.
                link.switchTXToVehicle();
            } else {
                // Catches the link flags disagreeing with the reported active type even when the
                // type itself has not changed. This happens, for example, after txDisconnected or
                // vehDisconnected has cleared a flag, or when the simulation forces BRD_NONE while
                // the receiver flag is still set.
                boolean forceDisconnected = (GarmevelMessage.isRX(responseMessage.activeDeviceType) && (!link.isRxConnected())) ||
                        (responseMessage.activeDeviceType == GarmevelMessage.BoardType.BRD_STAGE && (!link.isDtsConnected())) ||
                        (responseMessage.activeDeviceType == GarmevelMessage.BoardType.BRD_FINISH && (!link.isDtfConnected())) ||
                        (responseMessage.activeDeviceType == GarmevelMessage.BoardType.BRD_NONE && (link.isRxConnected() || link.isDtsConnected() || link.isDtfConnected()));

                // First clears the icon and flag for the previously active type, then sets them
                // for the new one. For example, going from STAGE to a receiver type runs
                // dtsDisconnected and then vehConnected. Going from a receiver type to BRD_NONE
                // runs vehDisconnected only.
                if ((responseMessage.activeDeviceType != _lastActiveDeviceType) || forceDisconnected) {

                    if (GarmevelMessage.isRX(_lastActiveDeviceType)) {
                        vehDisconnected();
                    } else if (_lastActiveDeviceType == GarmevelMessage.BoardType.BRD_STAGE) {
                        dtsDisconnected();
                    } else if (_lastActiveDeviceType == GarmevelMessage.BoardType.BRD_FINISH) {
                        dtfDisconnected();
                    }

                    if (GarmevelMessage.isRX(responseMessage.activeDeviceType) && link.activeBoardType == responseMessage.activeDeviceType) {
                        vehConnected();
                    } else if (responseMessage.activeDeviceType == GarmevelMessage.BoardType.BRD_STAGE) {
                        dtsConnected();
                    } else if (responseMessage.activeDeviceType == GarmevelMessage.BoardType.BRD_FINISH) {
                        dtfConnected();
                    }
                }
            }

            // Logged once: an alternate stage unit that reports its result channel as disabled.
            if (!_falseDTSDetectionReported) {
                if (responseMessage.altDeviceType == GarmevelMessage.BoardType.BRD_STAGE) {
                    if (!responseMessage.dtsResultChannelEnabled) {
                        _falseDTSDetectionReported = true;
                        MainViewModel.instance.log(Log.ERROR, TAG, "False DTS-1 detection from status message");
                    }
                }
            }

            // A new nonzero session id with a receiver present saves and shuts down the current
            // LinkLogger, then starts a new one tagged with that id. _lastSessionId changes only
            // here, so a new id seen without a receiver is checked again on later responses.
            if (responseMessage.sessionId != 0 && responseMessage.sessionId != _lastSessionId) {

                if (GarmevelMessage.isRX(responseMessage.rxDeviceType)) {

                    MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "TEST: session id: %d / last session id: %d / rx device type: %s", responseMessage.sessionId, _lastSessionId, responseMessage.rxDeviceType));

                    if (link.linkLogger != null) {
                        link.linkLogger.save();
                        link.linkLogger.shutdown();
                    }
                    link.linkLogger = new LinkLogger();
                    link.linkLogger.lastSessionId = _lastSessionId = responseMessage.sessionId;
                }
            }
        }

        // A background stage or finish unit shows a green icon in the inactive slot, and any other
        // background type hides it. The slot is redrawn only when the type differs from the
        // previous response.
        if (responseMessage.backgroundDeviceType != _lastBackgroundDeviceType) {
            if (responseMessage.backgroundDeviceType == GarmevelMessage.BoardType.BRD_STAGE) {
                _inactiveLinkIcon.setImageResource(R.drawable.statusbar_statusbar_stage_green);
                _inactiveLinkIcon.setVisibility(VISIBLE);
            } else if (responseMessage.backgroundDeviceType == GarmevelMessage.BoardType.BRD_FINISH) {
                _inactiveLinkIcon.setImageResource(R.drawable.statusbar_statusbar_finish_green);
                _inactiveLinkIcon.setVisibility(VISIBLE);
            } else {
                _inactiveLinkIcon.setVisibility(INVISIBLE);
            }
        }

        // While a stage unit is active, a finish unit counts as attached through it when its
        // battery reading is above zero. The icon is swapped only when that presence changes.
        if (responseMessage.activeDeviceType == GarmevelMessage.BoardType.BRD_STAGE) {
            boolean dtfIsConnected = responseMessage.dtsFinishBatteryADC > 0;

            if (_lastDTFState != dtfIsConnected) {

                if (dtfIsConnected) {
                    _activeSecondaryIcon.setImageResource(R.drawable.statusbar_statusbar_finish_green);
                    MainViewModel.instance.log(Log.INFO, TAG, "Asking for the firmware version of the DTS-1 Finish that is connected through the DTS-1 Start Unit link");
                } else {
                    _activeSecondaryIcon.setImageResource(R.drawable.statusbar_statusbar_finish_red);
                }
                _lastDTFState = dtfIsConnected;
            }
        }

        // Runs in config mode too; the battery and GPS steps use whatever connection flags are
        // already set on the link.
        if (link != null) {

            link.dtsResultsBroadcastEnabled = responseMessage.dtsResultChannelEnabled;

            if (link.isRxConnected()) {
                // The ESC battery percentage is a fraction: 0.62 selects battery3, and in tester
                // mode the label reads 62%.
                if (link.isEscConnected() && (link.telemetryDemux.escBatteryPercentage > 0)) {
                    updateRXBatteryIconWithValue((float) link.telemetryDemux.escBatteryPercentage);
                    if (MainViewModel.instance != null) {
                        if (MainViewModel.instance.testerMode()) {
                            _activeLinkLabel.setText(String.format(Locale.getDefault(), "%1.0f%%", link.telemetryDemux.escBatteryPercentage * 100.0));
                        }
                    }
                } else {
                    // Otherwise the receiver voltage is placed between the vehicle battery's empty
                    // and full voltages. With empty 6.0, full 8.4 and 7.5 volts, (7.5 - 6.0) /
                    // (8.4 - 6.0) = 0.625, which is battery3. A voltage below empty gives a
                    // negative fraction and hides the icon.
                    double rxVoltage = responseMessage.rxBatteryVoltage;
                    if (MainViewModel.instance != null) {
                        if (MainViewModel.instance.testerMode()) {
                            if (rxVoltage > 0) {
                                _activeLinkLabel.setText(String.format(Locale.getDefault(), "%1.1f", rxVoltage));
                            } else {
                                _activeLinkLabel.setText("Veh");
                            }
                        }
                    }

                    // With no vehicle or no model the icon is left as it was; with no battery it
                    // is hidden by passing 0.
                    if (link.vehicle != null) {
                        TLVehicleModel vehicleModel = link.vehicle.get_model();

                        if (vehicleModel != null) {
                            TLBattery battery = vehicleModel.get_battery();
                            if (battery != null) {
                                double lower = battery.get_emptyVoltsValue();
                                double upper = battery.get_fullVoltsValue();
                                updateRXBatteryIconWithValue((rxVoltage - lower) / (upper - lower));
                            } else {
                                updateRXBatteryIconWithValue(0);
                            }
                        }
                    }
                }
            } else if (link.isDtsConnected() || link.isDtfConnected()) {
                // Timing units report their own voltage, which is checked against the alternate
                // thresholds.
                updateAltBatteryIconWithValue(responseMessage.altBatteryVoltage);
            } else {
                _activeLinkBatteryIcon.setVisibility(INVISIBLE);
            }

            // The GPS icon applies only when an expander is present. A second expander supplies
            // the quality from telemetry; otherwise the response's receiver GPS fix is used.
            if ((responseMessage.expDeviceType == GarmevelMessage.BoardType.BRD_NONE) && (!link.isExp2Connected())) {
                _gpsStatusIcon.setVisibility(INVISIBLE);
            } else {
                int gpsQuality;

                if (link.isExp2Connected()) {
                    gpsQuality = link.telemetryDemux.gpsQuality;
                } else {
                    gpsQuality = responseMessage.rxGPSFix;
                }

                // Qualities 0 to 5 mark GPS as active. Quality 6 still shows its icon but leaves
                // GPS inactive, and any value outside 0 to 6 hides the icon with GPS inactive.
                link.gpsActive = false;
                if (gpsQuality >= 0 && gpsQuality < 7) {
                    _gpsStatusIcon.setVisibility(VISIBLE);
                    link.gpsActive = (gpsQuality < 6);

                    // The image and log entry change only when the quality differs from the last
                    // one shown. Hiding does not reset _lastGPSQuality, so returning to the same
                    // value keeps the earlier image.
                    if (_lastGPSQuality != gpsQuality) {
                        MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "changing gps icon to %d", gpsQuality));
                        switch (gpsQuality) {
                            case 0:
                                _gpsStatusIcon.setImageResource(R.drawable.statusbar_gps0);
                                break;
                            case 1:
                                _gpsStatusIcon.setImageResource(R.drawable.statusbar_gps1);
                                break;
                            case 2:
                                _gpsStatusIcon.setImageResource(R.drawable.statusbar_gps2);
                                break;
                            case 3:
                                _gpsStatusIcon.setImageResource(R.drawable.statusbar_gps3);
                                break;
                            case 4:
                                _gpsStatusIcon.setImageResource(R.drawable.statusbar_gps4);
                                break;
                            case 5:
                                _gpsStatusIcon.setImageResource(R.drawable.statusbar_gps5);
                                break;
                            case 6:
                                _gpsStatusIcon.setImageResource(R.drawable.statusbar_gps6);
                                break;
                        }
                        _lastGPSQuality = gpsQuality;
                    }
                } else {
                    _gpsStatusIcon.setVisibility(INVISIBLE);
                }
            }
        } // if link != null

        // Stored after all the comparisons above, so each response is compared with the one before
        // it.
        _lastRxDeviceType = responseMessage.rxDeviceType;
        _lastActiveDeviceType = responseMessage.activeDeviceType;
        _lastAltDeviceType = responseMessage.altDeviceType;
        _lastBackgroundDeviceType = responseMessage.backgroundDeviceType;

        // Static count of processed responses, shared by all instances.
        ++_sStatusCount;
    }
}
