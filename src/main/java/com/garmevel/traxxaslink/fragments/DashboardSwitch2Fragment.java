/*
 * Drives an eight-channel lighting panel screen: it mirrors the panel's channel outputs,
 * per-channel configuration, mode and hazard state, and lets the user toggle channels, switch
 * modes, dim globally and edit each channel's action, mode membership, label and visibility. A
 * Timer started by spsStatusChanged ticks every 100 ms and hops to the UI thread to run
 * updateTimeout, which either re-sends an unconfirmed push or polls the panel for output and
 * config states. Each push sets a waiting flag and remembers the message's transaction id;
 * handleMessage clears the flag when a reply with that id arrives, and it ignores incoming state
 * of that kind while the push is pending. Editing works on _editConfigStates plus snapshots taken
 * when the edit button is tapped, so Save copies the edits into the live states and Discard sends
 * the snapshot back. Labels, mode names and visibility persist in shared settings under keys built
 * from the vehicle guid and the board type.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.customviews.SPSSwitchView;
import com.garmevel.traxxaslink.firmware.FirmwareVersionMonster;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;
import com.garmevel.traxxaslink.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class DashboardSwitch2Fragment extends GarmevelFragment implements NavBar.NavBarDelegate, SPSSwitchView.SPSSwitchViewDelegate, GarmevelMessage.GarmevelMessageHandler, NotificationObserver {

    /**
     * Zero-based channel indexes into _outputStates; of these, only CH_1 to CH_4 are read, by the
     * test button in EditItemAdapter, so that a paired low channel lights together with the high
     * one being tested.
     */
    private final int CH_1_HEADLIGHTS_LOW = 0;
    private final int CH_2_HEADLIGHTS_HIGH = 1;
    private final int CH_3_AUX_LIGHT_LOW = 2;
    private final int CH_4_AUX_LIGHT_HIGH = 3;
    private final int CH_5_PARKING_LIGHTS = 4;
    private final int CH_6_BRAKE_LIGHTS = 5;
    private final int CH_7_DAYTIME_RUNNING = 6;
    private final int CH_8_REVERSE_LIGHTS = 7;

    /**
     * Range the global dimmer works in: percentage2slider maps BRIGHTNESS_MIN to slider 0, and the
     * increment and decrement buttons stop at these two bounds.
     */
    private final int BRIGHTNESS_MAX = 100;
    private final int BRIGHTNESS_MIN = 5;

    /**
     * Actions offered in the per-channel action picker, in this order; reloadActionTable builds
     * one row per entry, so a picker position maps straight back to an entry here.
     */
    private final static Action kActionMainList[] = {
        Action.NONE,
        Action.PANEL_SWITCH,
        Action.BRAKE,
        Action.REVERSE
    };
    /**
     * Factory default visibility for the twelve channel slots, with the first four shown and the
     * rest hidden; the factory defaults button clones it into _visibilityState.
     */
    private final static boolean kVisibilityDefault[] = { true,true,true,true,false,false,false,false,false,false,false,false };
    /**
     * Default configuration for all twelve slots, one entry each. onViewCreated copies every entry
     * into the live, snapshot and edit arrays, and the factory defaults button copies the first
     * eight back into _editConfigStates. A channel whose action is not PANEL_SWITCH is never drawn
     * as a switch by layoutChannels.
     */
    private final MessageNetwork.Sps2ConfigState ConfigDefault[] = {
            new MessageNetwork.Sps2ConfigState(Action.PANEL_SWITCH.getVal(), 6, 0, 100),  //CH1
            new MessageNetwork.Sps2ConfigState(Action.PANEL_SWITCH.getVal(), 4, 0, 100),  //CH2
            new MessageNetwork.Sps2ConfigState(Action.PANEL_SWITCH.getVal(), 6, 0, 100),  //CH3
            new MessageNetwork.Sps2ConfigState(Action.PANEL_SWITCH.getVal(), 4, 0, 100),  //CH4
            new MessageNetwork.Sps2ConfigState(Action.NONE.getVal(), 6, 0, 100),          //CH5
            new MessageNetwork.Sps2ConfigState(Action.BRAKE.getVal(), 0, 0, 100),         //CH6
            new MessageNetwork.Sps2ConfigState(Action.NONE.getVal(), 7, 0, 100),          //CH7
            new MessageNetwork.Sps2ConfigState(Action.REVERSE.getVal(), 0, 0, 100),       //CH8
            new MessageNetwork.Sps2ConfigState(Action.NONE.getVal(), 0, 0, 100),          //CH9
            new MessageNetwork.Sps2ConfigState(Action.NONE.getVal(), 0, 0, 100),          //CH10
            new MessageNetwork.Sps2ConfigState(Action.NONE.getVal(), 0, 0, 100),          //CH11
            new MessageNetwork.Sps2ConfigState(Action.NONE.getVal(), 0, 0, 100)           //CH12
    };

    /**
     * Display names for the three modes, loaded from shared settings or taken from
     * _defaultModeNames; index 2 is shown in the first mode slot, index 0 in the second and index
     * 1 in the third.
     */
    private String[] _modeNames;
    /**
     * Bitfield sent with every output push. spsSwitchChannelDidSelectSwitchButton rebuilds it from
     * the channel actions, the edit flow and the test button set it to 255, and output responses
     * overwrite it with the panel's value.
     */
    int _outputBitfield;
    /**
     * Each kind of push has a pending flag, the transaction id of the sent message and the time it
     * was sent; updateTimeout resends after 0.5 s without a matching reply, and handleMessage
     * clears the flag when the reply carries the stored id.
     */
    boolean _waitingForModeConfirm;
    int _waitingForModeConfirmTransactionId;
    boolean _waitingForConfigConfirm;
    int _waitingForConfigConfirmTransactionId;
    boolean _waitingForOutputConfirm;
    int _waitingForOutputConfirmTransactionId;
    double _lastConfigPushTime;
    double _lastOutputPushTime;
    double _lastModePushTime;
    /**
     * Mode values sent by pushModeState: _mode1State picks the active mode (2 lights the first
     * slot, 0 the second, 1 the third), and _mode2State holds the hazard state, where 2 or 3 shows
     * hazards on.
     */
    int _mode1State;
    int _mode2State;

    /**
     * Puts back the visibility, config and output states captured when the edit button was tapped,
     * then pushes config and outputs so the panel returns to its pre-edit state. The first eight
     * slots are copied, the same eight that the edit button filled.
     */
    private void restoreSnapshot() {
        for(int i=0; i<8; i++) {
            _visibilityState[i] = _visibilitySnapshot[i];
            _configStates[i].setFromConfigState(_configStatesSnapshot[i]);
            _outputStates[i] = _outputStatesSnapshot[i];
        }
        // Config is pushed before the bitfield is restored and outputs are pushed; each push
        // records its own transaction id, so both confirmations can be awaited at the same time.
        pushConfigStates();
        _outputBitfield = _outputBitfieldSnapshot;
        pushOutputStates();
    }

    /**
     * Board type used in the shared-settings keys; it stays BRD_SPS_V2 unless the link reports a
     * board type when onViewCreated runs.
     */
    GarmevelMessage.BoardType _spsDeviceType = GarmevelMessage.BoardType.BRD_SPS_V2;

    private RelativeLayout _switchContainer;
    /**
     * Guards _switchViews across the global-layout listener, layoutChannels, updateUI and the
     * label and save handlers; each user locks and unlocks around its own loop over the views.
     */
    private final ReentrantLock _switchViewsLock = new ReentrantLock();
    private SPSSwitchView[] _switchViews;
    private LinearLayout _labelContainer;
    /**
     * Backing lists for the label, action and edit adapters, which are constructed with these
     * lists; the reload methods clear and refill them in place.
     */
    private final ArrayList<LabelItem> _labelListItems = new ArrayList<>();
    private final ArrayList<ActionItem> _actionListItems = new ArrayList<>();
    private final ArrayList<EditItem> _editListItems = new ArrayList<>();
    private LabelItemAdapter _labelItemAdapter = null;
    private ActionItemAdapter _actionItemAdapter = null;
    private EditItemAdapter _editItemAdapter = null;
    /**
     * _defaultLabels and _defaultModeNames are built once in onViewCreated from localized strings;
     * _namedLabels holds the current label of each channel and _customLabelSet the labels the user
     * created, each persisted under its own key.
     */
    private String[] _defaultLabels = null;
    private String[] _namedLabels = null;
    private Set<String> _customLabelSet = null;
    private String _namedLabelsKey;
    private String _customLabelsKey;
    private String[] _defaultModeNames = null;
    private String _modeNamesKey;
    private RelativeLayout _blockingView;
    private RelativeLayout _editContainer;
    private RelativeLayout _editFlashLayout;
    private TextView _editHeaderMode1TextView;
    private TextView _editHeaderMode2TextView;
    private TextView _editHeaderMode3TextView;
    private LinearLayout _actionContainer;
    private ImageView _modeImageView1;
    private TextView _modeTextView1;
    private ImageView _modeImageView2;
    private TextView _modeTextView2;
    private ImageView _modeImageView3;
    private TextView _modeTextView3;
    private ImageView _signalHazardToolbarImageView;
    private RelativeLayout _adjustBrightnessContainer;
    private TextView _adjustBrightnessTextView;
    private SeekBar _adjustBrightnessSlider;
    /**
     * Last global dimmer level reported by a config response or by a dimming response for the
     * global selection; updateTimeout sends the slider's level whenever it differs from this
     * value.
     */
    private int _globalDimmerLevel;
    private int _lastBrightnessSent;
    private boolean _adjustBrightnessShowing;
    private boolean _adjustBrightnessIsSliding;

    /**
     * Seconds left to show the flash overlay; updateTimeout subtracts 0.25 per call, so the 0.5
     * set by the factory defaults button lasts two ticks.
     */
    private double _flashTimeRemaining;
    /**
     * Time of the last poll that sent at least one request; polls are spaced at least 0.25 s
     * apart.
     */
    double _lastUpdateRequestTime = 0;
    /**
     * Size of the switch container measured on its first completed layout; layoutChannels divides
     * _width into eight equal segments.
     */
    private int _height;
    private int _width;
    private int _listWidth;

    /**
     * Which overlay is up. While _showingPreferences is true, layoutChannels does nothing and
     * config and output responses are ignored, so incoming panel state does not overwrite the edit
     * screen.
     */
    boolean _showingActionTable;
    boolean _showingLabelTable;
    boolean _showingPreferences;
    /**
     * Both must be true before updateUI draws anything; the first response of each kind triggers
     * layoutChannels once the other kind has also arrived.
     */
    boolean _receivedConfigState;
    boolean _receivedOutputState;
    boolean _modified;

    /**
     * Channel row that the action picker, the label picker or a dimming response applies to; 255
     * selects the global dimmer, and in the dimming response any value of 12 or more is treated as
     * the global selection.
     */
    int _activeChannelIndex;

    /**
     * Per-slot visibility of the switch views; a channel is drawn only if its entry is true and
     * its action is PANEL_SWITCH. The first eight entries are loaded from settings, and all twelve
     * are saved in onStop.
     */
    boolean[] _visibilityState = new boolean[] { true,true,true,true,false,false,false,false,false,false,false,false };
    /**
     * Snapshot arrays filled by the edit button and read by restoreSnapshot; they are final, so
     * they are updated element by element rather than reassigned.
     */
    final boolean[] _visibilitySnapshot = _visibilityState.clone();
    private String _visibilityKey;
    /**
     * Per-channel output values sent to the panel; a value above zero lights the switch view. Each
     * accepted output response replaces the whole array with a clone of the reply's states.
     */
    int[] _outputStates = new int[] { 0,0,0,0,0,0,0,0,0,0,0,0 };
    final int[] _outputStatesSnapshot = _outputStates.clone();
    int _outputBitfieldSnapshot;
    /**
     * Three parallel arrays of twelve config entries: the live state mirrored from the panel, the
     * snapshot from edit entry, and the working copy changed in preferences. They hold null until
     * onViewCreated fills them, and later updates go through setFromConfigState, so the same entry
     * objects are reused.
     */
    final MessageNetwork.Sps2ConfigState[] _configStates = new MessageNetwork.Sps2ConfigState[12];
    final MessageNetwork.Sps2ConfigState[] _configStatesSnapshot = new MessageNetwork.Sps2ConfigState[12];
    final MessageNetwork.Sps2ConfigState[] _editConfigStates = new MessageNetwork.Sps2ConfigState[12];

    /**
     * Handler that the timer task posts to; it is created with the fragment, so posted work runs
     * on the looper of the thread that constructed the fragment.
     */
    final private Handler _updateHandler = new Handler();
    /**
     * Polling timer and its task; both are set by startPolling and both are cleared by
     * stopPolling.
     */
    private Timer _updateTimer = null;
    private TimerTask _updateTimerTask = null;
    /**
     * When _shouldShowPreferences is set, a confirmed set-config reply opens the edit screen, and
     * incoming config and output state is ignored in the meantime. _appControl is true when the
     * last output response carried a non-zero bitfield.
     */
    boolean _shouldShowPreferences;
    boolean _appControl;

    /**
     * Maps a percentage in 5..100 onto the slider scale by multiplying its offset from
     * BRIGHTNESS_MIN by Integer.MAX_VALUE / 95, which is 22605091. For 50%: (50 - 5) * 22605091 =
     * 1017229095; 100% gives 2147483645, which still fits in an int.
     */
    private int percentage2slider(int percentage) {
        return (percentage - BRIGHTNESS_MIN) * (Integer.MAX_VALUE / (BRIGHTNESS_MAX - BRIGHTNESS_MIN));
    }

    /**
     * Inverse of percentage2slider using integer division, so a slider value between two steps
     * rounds down. 1017229095 / 22605091 = 45, plus 5 gives 50%; slider 0 gives 5%.
     */
    private int slider2percentage(int slider) {
        return (int) (slider / (Integer.MAX_VALUE / (BRIGHTNESS_MAX - BRIGHTNESS_MIN))) + BRIGHTNESS_MIN;
    }

    /**
     * Localized display name for an action; a null action, which Action.fromVal returns for an
     * unknown code, keeps the literal Undefined.
     */
    private String nameForAction(Action action) {
        String actionName = "Undefined";
        if(action != null) {
            switch (action) {
                case NONE:
                    actionName = StringUtil.loc(R.string.SPS_Action_None);
                    break;
                case BRAKE:
                    actionName = StringUtil.loc(R.string.SPS_Action_Brake);
                    break;
                case REVERSE:
                    actionName = StringUtil.loc(R.string.SPS_Action_Reverse);
                    break;
                case STOPPED:
                    actionName = StringUtil.loc(R.string.SPS_Action_Stopped);
                    break;
                case FORWARD:
                    actionName = StringUtil.loc(R.string.SPS_Action_Forward);
                    break;
                case MOVING:
                    actionName = StringUtil.loc(R.string.SPS_Action_Moving);
                    break;
                case POWER_ON:
                    actionName = StringUtil.loc(R.string.SPS_Action_PowerOn);
                    break;
                case PANEL_SWITCH:
                    actionName = StringUtil.loc(R.string.SPS_Action_Switch);
                    break;
            }
        }
        return actionName;
    }

    /**
     * Positions the eight switch views horizontally: hidden channels are parked past the right
     * edge with alpha 0, and visible ones are spread with equal gaps. It is skipped while
     * preferences are showing and ends with updateUI once the lock is released.
     */
    private void layoutChannels() {
        if(_showingPreferences)
            return;

        _switchViewsLock.lock();

        // The first pass decides visibility per channel and parks the hidden ones, counting the
        // visible ones for the spacing in the second pass.
        boolean[] switchVisibility = new boolean[8];
        int numVisibleElements = 0;
        int i = 0;
        for(SPSSwitchView switchView : _switchViews) {
            boolean isVisibleChannel = (_visibilityState[i] && (_configStates[i].action == Action.PANEL_SWITCH.getVal()));
            if(!isVisibleChannel) {
                // A left margin equal to the container width places the view just outside the
                // right edge.
                int segmentWidth = _width / 8;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) switchView.getLayoutParams();
                lp.leftMargin = _width;
                lp.rightMargin = _width + segmentWidth;
                lp.topMargin = 0;
                lp.bottomMargin = 0;
                lp.setMarginStart(lp.leftMargin);
                lp.setMarginEnd(lp.rightMargin);
                switchView.setLayoutParams(lp);
                switchView.setAlpha(0);
            }
            else {
                numVisibleElements++;
            }
            switchVisibility[i] = isVisibleChannel;
            i++;
        }

        // Each visible switch takes one eighth of the width, and the leftover width is split into
        // numVisibleElements + 1 equal gaps. With width 800 and four visible switches: segment
        // 100, gap (800 - 400) / 5 = 80, so the left margins are 80, 260, 440 and 620.
        if(numVisibleElements > 0) {
            int segmentWidth = _width / 8;
            int margin = (_width - (numVisibleElements * segmentWidth)) / (numVisibleElements+1);
            i = 0;
            int a = 0;
            for(SPSSwitchView switchView : _switchViews) {
                if(switchVisibility[i]) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) switchView.getLayoutParams();
                    lp.leftMargin = (margin + segmentWidth) * a + margin;
                    // The right margin is whatever width remains after the view, so left margin
                    // plus segment plus right margin equals _width; in the example the last view
                    // gets 800 - 720 = 80.
                    lp.rightMargin = _width - (lp.leftMargin + segmentWidth);
                    lp.topMargin = 0;
                    lp.bottomMargin = 0;
                    lp.setMarginStart(lp.leftMargin);
                    lp.setMarginEnd(lp.rightMargin);
                    switchView.setLayoutParams(lp);
                    switchView.setAlpha(1);
                    a++;
                }
                i++;
            }
        }

        // Released before updateUI, which takes the lock again for its own loop.
        _switchViewsLock.unlock();
        updateUI();
    }

    /**
     * Refreshes either the edit screen or the dashboard from the current state, and does nothing
     * until both a config response and an output response have been received.
     */
    private void updateUI() {
        if((!_receivedConfigState) || (!_receivedOutputState))
            return;

        // In preferences, the edit rows are rebuilt and the three header names follow the same 2,
        // 0, 1 index order as the dashboard mode slots.
        if(_showingPreferences) {
            reloadEditTable();
            _editHeaderMode1TextView.setText(_modeNames[2]);
            _editHeaderMode2TextView.setText(_modeNames[0]);
            _editHeaderMode3TextView.setText(_modeNames[1]);
        }
        else {
            _modeTextView1.setText(_modeNames[2]);
            _modeTextView2.setText(_modeNames[0]);
            _modeTextView3.setText(_modeNames[1]);

            _switchViewsLock.lock();
            int i = 0;
            // Switch lights are left as drawn while an output push awaits confirmation, so a
            // tapped switch changes its look on the first updateUI after the panel confirms.
            for(SPSSwitchView switchView : _switchViews) {
                if(!_waitingForOutputConfirm)
                    switchView.setLighted(_outputStates[i] > 0);
                i++;
            }
            _switchViewsLock.unlock();

            _modeTextView1.setTextColor(0xFF7F7F7F);
            _modeTextView2.setTextColor(0xFF7F7F7F);
            _modeTextView3.setTextColor(0xFF7F7F7F);
            _modeImageView1.setImageResource(R.drawable.sps_sps_toggle_led_off);
            _modeImageView2.setImageResource(R.drawable.sps_sps_toggle_led_off);
            _modeImageView3.setImageResource(R.drawable.sps_sps_toggle_led_off);

            // make an LED lighted only if app control is inactive
            if(!_appControl) {
                // _mode1State values 0, 1 and 2 light the second, third and first slot; any other
                // value, such as the 0x80 sent by pushHardwareReset, leaves all three off.
                switch (_mode1State) {
                    case 0: //Mode2
                        _modeTextView2.setTextColor(Color.WHITE);
                        _modeImageView2.setImageResource(R.drawable.sps_sps_toggle_led_on);
                        break;
                    case 1: //Mode3
                        _modeTextView3.setTextColor(Color.WHITE);
                        _modeImageView3.setImageResource(R.drawable.sps_sps_toggle_led_on);
                        break;
                    case 2: //Mode1
                        _modeTextView1.setTextColor(Color.WHITE);
                        _modeImageView1.setImageResource(R.drawable.sps_sps_toggle_led_on);
                        break;
                }
            }

            // check the hazards status and update the UI if needed
            if((_mode2State == 2) || (_mode2State == 3)) {
                _signalHazardToolbarImageView.setImageResource(R.drawable.sps_sps_hazards_on);
            }
            else {
                _signalHazardToolbarImageView.setImageResource(R.drawable.sps_sps_hazards_off);
            }
        }
    }

    /**
     * Timer task run on the Timer's own thread every 100 ms. It posts to _updateHandler, which
     * asks the activity to run updateTimeout on the UI thread, so the view access inside
     * updateTimeout happens on the UI thread.
     */
    public class updateTimerTask extends TimerTask {

        private final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // hands the call to updateTimeout() through the handler on to the UI thread
                _updateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is read while holding the fragment's monitor; if the
                        // fragment has no activity the tick is dropped.
                        synchronized (DashboardSwitch2Fragment.this) {
                            if(_activity != null) {
                                _activity.runOnUiThread(() -> updateTimeout());
                            }
                        }
                    }
                });
            }
        };

        @Override
        public void run() {
            _updateHandler.post(runnable);
        }
    }

    /**
     * One polling tick. It returns unless the panel is connected and not offline-only, advances
     * the flash overlay, then does at most one of these: resend an unconfirmed config, output or
     * mode push after 0.5 s, poll outputs and config every 0.25 s, or send the global dimmer
     * level.
     */
    private void updateTimeout() {
        if(_link == null)
            return;

        if(!_link.isSpsConnected() || _link.spsPanelAvailableOffline) {
            return;
        }

        double now = TimeUtil.elapsedTimeSeconds();

        boolean updated = false;

        // The flash overlay is shown and cleared only from here, so it appears only while polling
        // runs.
        if(_flashTimeRemaining > 0) {
            _editFlashLayout.setVisibility(View.VISIBLE);
            _flashTimeRemaining = Math.max(0, _flashTimeRemaining - 0.25);
            if(_flashTimeRemaining == 0) {
                _editFlashLayout.setVisibility(View.INVISIBLE);
            }
        }
        // The else-if order sets priority: a stale config push is retried before a stale output
        // push, which is retried before a stale mode push, and polling or dimming run only on
        // ticks where no retry is due.
        if(_waitingForConfigConfirm && now - _lastConfigPushTime >= 0.5) {
            pushConfigStates();
        }
        else if(_waitingForOutputConfirm && now - _lastOutputPushTime >= 0.5) {
            pushOutputStates();
        }
        else if(_waitingForModeConfirm && now - _lastModePushTime >= 0.5) {
            pushModeState();
        }
        else if(now - _lastUpdateRequestTime >= 0.25) {
            // Each request is skipped while its own push is unconfirmed, so a poll reply cannot
            // overwrite pending local state; the config poll also waits for mode confirmation
            // because config responses carry the mode values.
            if(!_waitingForOutputConfirm && _link.sendMessage(MessageNetwork.spsGetOutputRequest())) {
                MainViewModel.i.log(Log.DEBUG, TAG, "Requested sps output states");
                updated = true;
            }
            if(!_waitingForConfigConfirm && !_waitingForModeConfirm && _link.sendMessage(MessageNetwork.spsGetConfigRequest())) {
                MainViewModel.i.log(Log.DEBUG, TAG, "Requested sps config states");
                updated = true;
            }
            // The poll time advances only if at least one request was sent, so a failed send is
            // tried again on the next tick.
            if(updated)
                _lastUpdateRequestTime = now;
        }
        else if(_adjustBrightnessShowing) {
            // Reached only on ticks within 0.25 s of the last poll with no retry due. The level
            // goes out whenever it differs from the last reported global level, tagged with 255,
            // the same value the dimming toolbar stores in _activeChannelIndex and that the
            // dimming response is matched against.
            int level = slider2percentage(_adjustBrightnessSlider.getProgress());
            if(_globalDimmerLevel != level) {
                _link.sendMessage(MessageNetwork.sps2SetDimmerLevel(level, 255));
            }
        }
    }

    /**
     * Sends _outputStates with _outputBitfield unless the panel is offline-only and disconnected.
     * Only a successful send starts the wait for confirmation; a failed send leaves the flags and
     * times as they were.
     */
    private void pushOutputStates() {
        if (_link.spsPanelAvailableOffline && !_link.isSpsConnected()) {
            return;
        }
        MessageNetwork msg = MessageNetwork.sps2SetOutputRequest(_outputStates, _outputBitfield);
        if(_link.sendMessage(msg)) {
            MainViewModel.i.log(Log.DEBUG, TAG, "Setting output states");
            _lastOutputPushTime = TimeUtil.elapsedTimeSeconds();
            _waitingForOutputConfirm = true;
            _waitingForOutputConfirmTransactionId = msg.getTransactionId();
        }
    }

    /**
     * Sends all twelve config entries and, if the send succeeds, starts the wait for the
     * set-config confirmation.
     */
    private void pushConfigStates() {
        if (_link.spsPanelAvailableOffline && !_link.isSpsConnected()) {
            return;
        }
        // The level is written into the live _configStates entries themselves, so they also read
        // 100 after the push.
        for(MessageNetwork.Sps2ConfigState configState : _configStates) {
            // reset the brightness level to 100 before sending
            configState.dimmer_level = 100;
        }

        MessageNetwork msg = MessageNetwork.sps2SetConfigRequest(_configStates);
        if(_link.sendMessage(msg)) {
            MainViewModel.i.log(Log.DEBUG, TAG, "Setting config states");
            _lastConfigPushTime = TimeUtil.elapsedTimeSeconds();
            _waitingForConfigConfirm = true;
            _waitingForConfigConfirmTransactionId = msg.getTransactionId();
        }
    }

    /**
     * Sends the current mode pair; its confirmation arrives as a set-config reply and is matched
     * against _waitingForModeConfirmTransactionId in handleMessage.
     */
    private void pushModeState() {
        if (_link.spsPanelAvailableOffline && !_link.isSpsConnected()) {
            return;
        }
        MessageNetwork msg = MessageNetwork.sps2SetModeRequest(_mode1State, _mode2State);
        if(_link.sendMessage(msg)) {
            _lastModePushTime = TimeUtil.elapsedTimeSeconds();
            _waitingForModeConfirm = true;
            _waitingForModeConfirmTransactionId = msg.getTransactionId();
        }
    }

    /**
     * Sends 0x80 and 0xFF as the mode pair and shows a toast; both values stay in the fields until
     * a config response replaces them, and while _mode2State is 0xFF the hazard toolbar ignores
     * taps.
     */
    private void pushHardwareReset() {
        _mode1State = 0x80;
        _mode2State = 0xFF;
        pushModeState();
        Toast.makeText(_activity, "Telling the SPS to factory reset itself", Toast.LENGTH_LONG).show();
    }

    /**
     * Inflates the layout, collects the eight switch views and wires every button, list and
     * dialog; setup that needs the link and the loaded settings happens later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard_switch2, group, false);

        if(view == null) {
            return null;
        }

        _switchContainer = (RelativeLayout) view.findViewById(R.id.dashboard_switch2_container);
        if(_switchContainer != null) {
            // Runs on layout passes until the eight switch views exist, then records the container
            // size once, parks every switch offscreen and lays the channels out; later passes
            // return at once because _runOnce is set.
            _switchContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean _runOnce = false;
                @Override
                public void onGlobalLayout() {
                    if(_runOnce) {
                        return;
                    }
                    // set the x value for each channel view to offscreen on first layout
                    _switchViewsLock.lock();
                    if(_switchViews != null && _switchViews.length == 8) {
                        _runOnce = true;
                        // channels container
                        _width = _switchContainer.getWidth();
                        _height = _switchContainer.getHeight();
                        int segmentWidth = _width / 8;
                        // layout each switch offscreen
                        for (SPSSwitchView switchView : _switchViews) {
                            // this is a MarginLayoutParams (parent is RelativeLayout)
                            switchView.setAlpha(0f);
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) switchView.getLayoutParams();
                            lp.leftMargin = _width;
                            lp.rightMargin = _width + segmentWidth;
                            lp.topMargin = 0;
                            lp.bottomMargin = 0;
                            lp.setMarginStart(lp.leftMargin);
                            lp.setMarginEnd(lp.rightMargin);
                            switchView.setLayoutParams(lp);
                        }
                    }
                    _switchViewsLock.unlock();

                    layoutChannels();
                }
            });
        }

        SPSSwitchView channelView1 = (SPSSwitchView) view.findViewById(R.id.dashboard_switch2_channel_1);
        SPSSwitchView channelView2 = (SPSSwitchView) view.findViewById(R.id.dashboard_switch2_channel_2);
        SPSSwitchView channelView3 = (SPSSwitchView) view.findViewById(R.id.dashboard_switch2_channel_3);
        SPSSwitchView channelView4 = (SPSSwitchView) view.findViewById(R.id.dashboard_switch2_channel_4);
        SPSSwitchView channelView5 = (SPSSwitchView) view.findViewById(R.id.dashboard_switch2_channel_5);
        SPSSwitchView channelView6 = (SPSSwitchView) view.findViewById(R.id.dashboard_switch2_channel_6);
        SPSSwitchView channelView7 = (SPSSwitchView) view.findViewById(R.id.dashboard_switch2_channel_7);
        SPSSwitchView channelView8 = (SPSSwitchView) view.findViewById(R.id.dashboard_switch2_channel_8);

        _switchViewsLock.lock();
        // The order here fixes the channel indexes: view n handles slot n - 1 in every state
        // array.
        _switchViews = new SPSSwitchView[] {
                channelView1,
                channelView2,
                channelView3,
                channelView4,
                channelView5,
                channelView6,
                channelView7,
                channelView8,
        };
        _switchViewsLock.unlock();

        // assign SPSSwitchViewDelegate and reference number for each channel for callbacks
        _switchViewsLock.lock();
        int i = 0;
        for(SPSSwitchView switchView : _switchViews) {
            // The delegate receives switch taps, and channelReference tells it which slot in
            // _outputStates to flip.
            switchView.delegate = this;
            switchView.channelReference = i;
            i++;
        }
        _switchViewsLock.unlock();

        ImageView imageView = (ImageView) view.findViewById(R.id.dashboard_switch2_background_imageview);

        _labelContainer = (LinearLayout) view.findViewById(R.id.dashboard_switch2_label_container);
        if(_labelContainer != null) {
            // Closes the label picker without changing any label.
            Button backButton = (Button) view.findViewById(R.id.dashboard_switch2_label_back_button);
            if(backButton != null) {
                backButton.setOnClickListener(v -> {
                    _showingLabelTable = false;
                    _labelContainer.setVisibility(View.GONE);
                });
            }

            ListView listView = (ListView) view.findViewById(R.id.dashboard_switch2_label_listview);
            if(listView != null) {
                _labelItemAdapter = new LabelItemAdapter(getContext(), _labelListItems);
                listView.setAdapter(_labelItemAdapter);
                // Rows follow the order reloadLabelTable builds: NEW LABEL >, the default labels,
                // then the custom labels sorted case-insensitively; the clicked position is mapped
                // back by that order.
                listView.setOnItemClickListener((adapterView, itemView, position, id) -> {
                    LabelItem item = _labelListItems.get(position);

                    _labelContainer.setVisibility(View.GONE);

                    // Clicks act only while the picker was opened from an edit row, and the flag
                    // is cleared after every click.
                    if(_showingLabelTable) {
                        if(item.title.equalsIgnoreCase("NEW LABEL >")) {
                            // collect a new label from the user and then assign to channel
                            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                            EditText titleBox = new EditText(_activity);

                            titleBox.setInputType(InputType.TYPE_CLASS_TEXT);
                            // Input is forced to upper case and limited to 26 characters.
                            InputFilter filters[] = new InputFilter[2];
                            filters[0] = new InputFilter.AllCaps();
                            filters[1] = new InputFilter.LengthFilter(26);
                            titleBox.setFilters(filters);

                            builder.setTitle(R.string.Alert_EditNewLabelName_Title);
                            builder.setView(titleBox);

                            builder.setPositiveButton(R.string.Button_Accept, (dialogInterface, which) -> {
                                Editable name = titleBox.getText();
                                if (name != null) {
                                    String newLabel = name.toString().toUpperCase();

                                    // check if new label is already a default or custom label
                                    boolean found = false;
                                    // The comparison ignores case, so a label that differs from an
                                    // existing one only in case counts as already present.
                                    for (String defaultLabel : _defaultLabels) {
                                        if (defaultLabel.equalsIgnoreCase(newLabel)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found && _customLabelSet != null) {
                                        for (String customLabel : _customLabelSet) {
                                            if (customLabel.equalsIgnoreCase(newLabel)) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    // A new label is added to the custom set and persisted at
                                    // once; for a label that already exists this block is skipped
                                    // and only the assignment below runs.
                                    if (!found && _customLabelSet != null) {
                                        // we have a new label, add to our custom label set and persist to disk
                                        _customLabelSet.add(newLabel);
                                        _mainViewModel.sharedSettings.edit().putStringSet(_customLabelsKey, _customLabelSet).apply();

                                        // update the label text in this switch view immediately, full table
                                        // and assignment will occur when preferences are saved
                                        _switchViewsLock.lock();
                                        // The index is checked against the switch array before the
                                        // matching view's label is changed.
                                        if (_switchViews != null && _switchViews.length > _activeChannelIndex) {
                                            SPSSwitchView switchView = _switchViews[_activeChannelIndex];
                                            if (switchView != null && !newLabel.isEmpty()) {
                                                // ';' is the storage delimiter, so replace it with a space
                                                String sanitizedNewLabel = newLabel.replace(";", " ");
                                                switchView.labelTextView.setText(sanitizedNewLabel);
                                                _namedLabels[_activeChannelIndex] = sanitizedNewLabel;
                                                String namedLabelsString = TextUtils.join(";", _namedLabels);
                                                _mainViewModel.sharedSettings.edit().putString(_namedLabelsKey, namedLabelsString).apply();
                                            }
                                        }
                                        _switchViewsLock.unlock();
                                    }
                                    // For any non-empty input, new or existing, the active
                                    // channel's label is set on the UI thread and the edit rows
                                    // are rebuilt; marking the change makes leaving preferences
                                    // ask whether to save.
                                    if(!newLabel.isEmpty()) {
                                        _activity.runOnUiThread(() -> {
                                            _namedLabels[_activeChannelIndex] = newLabel.replace(";", " ");
                                            _modified = true;
                                            reloadEditTable();
                                        });
                                    }
                                }
                            });
                            // Cancel assigns nothing and only re-runs the channel layout.
                            builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {
                                if(_activity != null) {
                                    _activity.runOnUiThread(() -> layoutChannels());
                                }
                            });
                            builder.show();
                        }
                        else {
                            // With twelve default labels, positions 1 to 12 pick
                            // _defaultLabels[position - 1], and position 13 picks the first sorted
                            // custom label, index 13 - 12 - 1 = 0. Sorting here repeats
                            // reloadLabelTable's order so the index lines up.
                            if(position > _defaultLabels.length) {
                                // we have a custom label
                                // NOTE: index is offset by the number of default labels
                                // plus 1 for the new label item
                                String[] customLabelsArray = new String[_customLabelSet.size()];
                                customLabelsArray = _customLabelSet.toArray(customLabelsArray);
                                Arrays.sort(customLabelsArray, String.CASE_INSENSITIVE_ORDER);
                                _namedLabels[_activeChannelIndex] = customLabelsArray[position-_defaultLabels.length-1];
                            }
                            else {
                                _namedLabels[_activeChannelIndex] = _defaultLabels[position-1];
                            }
                            _modified = true;
                            reloadEditTable();
                        }
                    }

                    _showingLabelTable = false;
                });
            }
        }

        _actionContainer = (LinearLayout) view.findViewById(R.id.dashboard_switch2_action_container);
        if(_actionContainer != null) {
            _actionContainer.setVisibility(View.GONE);
            Button backButton = (Button) view.findViewById(R.id.dashboard_switch2_action_back_button);
            if(backButton != null) {
                backButton.setOnClickListener(v -> {
                    _showingActionTable = false;
                    _actionContainer.setVisibility(View.GONE);
                });
            }

            ListView listView = (ListView) view.findViewById(R.id.dashboard_switch2_action_listview);
            if(listView != null) {
                _actionItemAdapter = new ActionItemAdapter(getContext(), _actionListItems);
                listView.setAdapter(_actionItemAdapter);
                listView.setOnItemClickListener((adapterView, itemView, position, id) -> {
                    ActionItem item = _actionListItems.get(position);

                    _actionContainer.setVisibility(View.GONE);
                    _showingActionTable = false;

                    // Mode bits are kept only when the new action is NONE or PANEL_SWITCH, the
                    // actions whose edit rows show mode checkboxes; any other action clears them,
                    // so a channel with mode1 6 switched to BRAKE ends with 0.
                    int mode1 = 0;
                    if((item.action == Action.NONE) || (item.action == Action.PANEL_SWITCH))
                        mode1 = _editConfigStates[_activeChannelIndex].mode1;
                    // Only the working copy changes; the live config takes it over on Save.
                    _editConfigStates[_activeChannelIndex].action = item.action.getVal();
                    _editConfigStates[_activeChannelIndex].mode1 = mode1;

                    _modified = true;
                    reloadEditTable();
                });
            }
        }


        ListView listView = (ListView) view.findViewById(R.id.dashboard_switch2_edit_listview);
        if(listView != null) {
            _editItemAdapter = new EditItemAdapter(getContext(), _editListItems);
            listView.setAdapter(_editItemAdapter);
            // no item clicks for edit table as all handled via custom views/click handlers
        }

        // Back control: returns to the garage screen if a GarageFragment exists, otherwise tells
        // the dashboard it is reappearing and pops back to it. popBackStack with flag 0 pops the
        // entries above the named one and leaves it in place.
        LinearLayout container = (LinearLayout) view.findViewById(R.id.dashboard_switch2_back_container);
        if (container != null) {
            container.setVisibility(View.VISIBLE);
            container.setOnClickListener(v -> {
                FragmentManager fragmentManager = _activity.getSupportFragmentManager();
                if(!underGarage()) {
                    notifyDashboard();
                    fragmentManager.popBackStack("DashboardFragment", 0);
                } else {
                    fragmentManager.popBackStack("GarageFragment", 0);
                }
            });
        }

        _editContainer = (RelativeLayout) view.findViewById(R.id.dashboard_switch2_edit_container);
        if(_editContainer != null) {
            _editContainer.setVisibility(View.GONE);

            _editFlashLayout = (RelativeLayout) view.findViewById(R.id.dashboard_switch2_flash_layout);
            if(_editFlashLayout != null) {
                _editFlashLayout.setVisibility(View.INVISIBLE);
            }

            // Leaving preferences: with changes pending, a dialog offers Save or Discard; without
            // changes the snapshot is restored directly, which also sends back the outputs that
            // were zeroed when editing began.
            container = (LinearLayout) view.findViewById(R.id.dashboard_switch2_edit_back_container);
            if (container != null) {
                container.setOnClickListener(v -> {
                    if(_modified) {
                        AlertDialog.Builder saveDiscardConfirmBuilder = new AlertDialog.Builder(_activity);
                        saveDiscardConfirmBuilder.setTitle(R.string.DashboardSwitchView_Alert_FactoryReset_Title);
                        saveDiscardConfirmBuilder.setPositiveButton(R.string.Button_Save, (dialog, id) -> {
                            // save new configuration state
                            for(int k=0; k<8; k++) {
                                // Save copies the first eight working entries into the live state,
                                // then pushes config and mode.
                                _configStates[k].setFromConfigState(_editConfigStates[k]);
                            }
                            pushConfigStates();
                            pushModeState();

                            // update the label text in the switchViews
                            // done each save to accurately match labels
                            _switchViewsLock.lock();
                            // Labels are written to every switch view and persisted as one
                            // ';'-joined string, the format that onViewCreated splits.
                            int j = 0;
                            for(SPSSwitchView switchView : _switchViews) {
                                switchView.labelTextView.setText(_namedLabels[j]);
                                j++;
                            }
                            _switchViewsLock.unlock();
                            _mainViewModel.sharedSettings.edit().putString(_namedLabelsKey, TextUtils.join(";", _namedLabels)).apply();

                            dismissPreferences();
                            _activity.runOnUiThread(this::layoutChannels);
                        });
                        // Discard sends the snapshot back to the panel; restoreSnapshot covers
                        // visibility, config and output states.
                        saveDiscardConfirmBuilder.setNegativeButton(R.string.Button_Discard, (dialog, id) -> {
                            restoreSnapshot();
                            dismissPreferences();
                            _activity.runOnUiThread(this::updateUI);
                        });
                        saveDiscardConfirmBuilder.show();
                    }
                    else {
                        restoreSnapshot();
                        dismissPreferences();
                    }
                });
            }

            // Each header opens the mode name editor for the index it displays: the first header
            // index 2, the second 0, the third 1.
            LinearLayout editHeaderContainer1 = (LinearLayout) view.findViewById(R.id.dashboard_switch2_edit_header_mode_1_container);
            if(editHeaderContainer1 != null) {
                _editHeaderMode1TextView = (TextView) view.findViewById(R.id.dashboard_switch2_edit_header_mode_1_textview);
                editHeaderContainer1.setOnClickListener(v -> {
                    editModeName(2);
                });
            }

            LinearLayout editHeaderContainer2 = (LinearLayout) view.findViewById(R.id.dashboard_switch2_edit_header_mode_2_container);
            if(editHeaderContainer2 != null) {
                _editHeaderMode2TextView = (TextView) view.findViewById(R.id.dashboard_switch2_edit_header_mode_2_textview);
                editHeaderContainer2.setOnClickListener(v -> {
                    editModeName(0);
                });
            }

            LinearLayout editHeaderContainer3 = (LinearLayout) view.findViewById(R.id.dashboard_switch2_edit_header_mode_3_container);
            if(editHeaderContainer3 != null) {
                _editHeaderMode3TextView = (TextView) view.findViewById(R.id.dashboard_switch2_edit_header_mode_3_textview);
                editHeaderContainer3.setOnClickListener(v -> {
                    editModeName(1);
                });
            }

            Button factoryDefaultsButton = (Button) view.findViewById(R.id.dashboard_switch2_edit_factory_defaults_button);
            if(factoryDefaultsButton != null) {
                // Acts on ACTION_DOWN and returns true for every event, so the button never
                // receives a normal click. Mode names, labels and visibility are reset and
                // persisted immediately, while channel configs are reset only in the working copy
                // and reach the panel on Save.
                factoryDefaultsButton.setOnTouchListener((v, event) -> {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        _flashTimeRemaining = 0.5;
                        // set mode names, labels and visibility back to their defaults
                        _modeNames = _defaultModeNames.clone();
                        _namedLabels = _defaultLabels.clone();
                        _visibilityState = kVisibilityDefault.clone();

                        // write the default mode names, named labels and visibility state to disk
                        String namedLabelsString = TextUtils.join(";", _modeNames);
                        _mainViewModel.sharedSettings.edit().putString(_modeNamesKey, namedLabelsString).apply();
                        namedLabelsString = TextUtils.join(";", _namedLabels);
                        _mainViewModel.sharedSettings.edit().putString(_namedLabelsKey, namedLabelsString).apply();

                        // Visibility is stored as twelve comma-separated 0/1 digits; the defaults
                        // give 1,1,1,1,0,0,0,0,0,0,0,0.
                        String visState = String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                                _visibilityState[0]?1:0,
                                _visibilityState[1]?1:0,
                                _visibilityState[2]?1:0,
                                _visibilityState[3]?1:0,
                                _visibilityState[4]?1:0,
                                _visibilityState[5]?1:0,
                                _visibilityState[6]?1:0,
                                _visibilityState[7]?1:0,
                                _visibilityState[8]?1:0,
                                _visibilityState[9]?1:0,
                                _visibilityState[10]?1:0,
                                _visibilityState[11]?1:0
                        );
                        _mainViewModel.sharedSettings.edit().putString(_visibilityKey, visState).apply();

                        for(int k=0; k<8; k++) {
                            _editConfigStates[k].setFromConfigState(ConfigDefault[k]);
                        }
                        _modified = true;
                        _activity.runOnUiThread(() -> {
                            reloadEditTable();
                            updateUI();
                        });
                    }
                    return true;
                });
            }
        }

        Button editButton = (Button) view.findViewById(R.id.dashboard_switch2_edit_button);
        if(editButton != null) {
            // Opens preferences. When the panel is offline-only and disconnected, no snapshot is
            // taken and no outputs are sent; preferences open in either case.
            editButton.setOnClickListener(v -> {
                if(_showingPreferences)
                    return;
                if(!(_link.spsPanelAvailableOffline && !_link.isSpsConnected())) {
                    // snapshot the current state, then send zero channel states
                    // with a bitfield of 255 to turn all 8 channels off
                    for (int k = 0; k < 8; k++) {
                        _visibilitySnapshot[k] = _visibilityState[k];
                        _outputStatesSnapshot[k] = _outputStates[k];
                        _configStatesSnapshot[k].setFromConfigState(_configStates[k]);
                        // Seeding the working copy from the live state makes the edit rows start
                        // from what the panel last reported.
                        _editConfigStates[k].setFromConfigState(_configStates[k]);
                        _outputStates[k] = 0;
                    }
                    _outputBitfieldSnapshot = _outputBitfield;
                    _outputBitfield = 255;
                    pushOutputStates();
                }
                presentPreferences();
            });
        }

        // Overlay whose visibility spsStatusChanged sets from the connection state; its text names
        // the board through FirmwareVersionMonster.
        _blockingView = (RelativeLayout) view.findViewById(R.id.dashboard_switch2_blocking_view);
        if(_blockingView != null) {
            TextView title = (TextView) view.findViewById(R.id.dashboard_switch2_blocking_textview);
            if(title != null) {
                title.setText(String.format(StringUtil.loc(R.string.SPS_Notice_NotDetected), FirmwareVersionMonster.nameForDeviceType(GarmevelMessage.BoardType.BRD_SPS_V2)));
            }
        }

        // Each mode slot stores the value that updateUI lights for that slot and pushes it; the
        // slot lights on the next updateUI run.
        LinearLayout modeContainer = (LinearLayout) view.findViewById(R.id.dashboard_switch2_mode_container_1);
        if(modeContainer != null) {
            _modeImageView1 = (ImageView) view.findViewById(R.id.dashboard_switch2_mode_imageview_1);
            _modeTextView1 = (TextView) view.findViewById(R.id.dashboard_switch2_mode_textview_1);
            modeContainer.setOnClickListener ( v -> {
                _mode1State = 2; //MODE1
                pushModeState();
            });
        }

        modeContainer = (LinearLayout) view.findViewById(R.id.dashboard_switch2_mode_container_2);
        if(modeContainer != null) {
            _modeImageView2 = (ImageView) view.findViewById(R.id.dashboard_switch2_mode_imageview_2);
            _modeTextView2 = (TextView) view.findViewById(R.id.dashboard_switch2_mode_textview_2);
            modeContainer.setOnClickListener ( v -> {
                _mode1State = 0; //MODE2
                pushModeState();
            });
        }

        modeContainer = (LinearLayout) view.findViewById(R.id.dashboard_switch2_mode_container_3);
        if(modeContainer != null) {
            _modeImageView3 = (ImageView) view.findViewById(R.id.dashboard_switch2_mode_imageview_3);
            _modeTextView3 = (TextView) view.findViewById(R.id.dashboard_switch2_mode_textview_3);
            modeContainer.setOnClickListener ( v -> {
                _mode1State = 1; //MODE3
                pushModeState();
            });
        }

        // The reset and hazard toolbars are visible only in tester mode.
        LinearLayout resetToolbar = (LinearLayout) view.findViewById(R.id.dashboard_switch2_hardware_reset_toolbar_container);
        if(resetToolbar != null) {
            if(MainViewModel.i.testerMode()) {
                resetToolbar.setVisibility(View.VISIBLE);
            }
            else {
                resetToolbar.setVisibility(View.GONE);
            }
            resetToolbar.setOnClickListener(v -> {
                pushHardwareReset();
            });
        }

        LinearLayout hazardToolbar = (LinearLayout) view.findViewById(R.id.dashboard_switch2_global_hazard_toolbar_container);
        if(hazardToolbar != null) {
            _signalHazardToolbarImageView = (ImageView) view.findViewById(R.id.dashboard_switch2_global_hazard_toolbar_imageview);
            if(MainViewModel.i.testerMode()) {
                hazardToolbar.setVisibility(View.VISIBLE);
            }
            else {
                hazardToolbar.setVisibility(View.GONE);
            }
            // Each tap flips the bit worth 2: 0 and 2 swap, 1 and 3 swap, and updateUI shows
            // hazards on for 2 and 3. Any value outside 0..3 returns without a change and without
            // sending.
            hazardToolbar.setOnClickListener(v -> {
                // advance through hazard states
                switch(_mode2State) {
                    case 0:
                        _mode2State = 2;
                        break;
                    case 1:
                        _mode2State = 3;
                        break;
                    case 2:
                        _mode2State = 0;
                        break;
                    case 3:
                        _mode2State = 1;
                        break;
                    default:
                        return;
                }
                pushModeState();
            });
        }

        LinearLayout globalDimmingToolbar = (LinearLayout) view.findViewById(R.id.dashboard_switch2_global_dimming_toolbar_container);
        if(globalDimmingToolbar != null) {
            // Opens the dimmer panel for the global selection, showing the last reported level;
            // from then on updateTimeout sends slider changes.
            globalDimmingToolbar.setOnClickListener(v -> {
                _activeChannelIndex = 255; // selects the global dimmer
                _adjustBrightnessTextView.setText(String.format(Locale.US, "%d%%", _globalDimmerLevel));
                _adjustBrightnessSlider.setProgress(percentage2slider(_globalDimmerLevel));
                _adjustBrightnessTextView.setTextColor(Color.WHITE);
                _adjustBrightnessShowing = true;
                _adjustBrightnessContainer.setVisibility(View.VISIBLE);
            });
        }
        // Dimmer panel, hidden at start and opened only by the global dimming toolbar.
        _adjustBrightnessContainer = (RelativeLayout) view.findViewById(R.id.dashboard_switch2_global_dimming_container);
        if(_adjustBrightnessContainer != null) {
            _adjustBrightnessContainer.setVisibility(View.GONE);

            Button backButton = (Button) view.findViewById(R.id.dashboard_switch2_global_dimming_back_button);
            if(backButton != null) {
                backButton.setOnClickListener(v -> {
                    _adjustBrightnessShowing = false;
                    _adjustBrightnessContainer.setVisibility(View.GONE);
                });
            }

            _adjustBrightnessTextView = (TextView) view.findViewById(R.id.dashboard_switch2_global_dimming_textview);

            ImageButton decrementButton = (ImageButton) view.findViewById(R.id.dashboard_switch2_global_dimming_decrease_imagebutton);
            if(decrementButton != null) {
                decrementButton.setOnClickListener ( v -> {
                    // Steps one percent on the slider's scale: the current slider value is
                    // converted to a percentage, kept within 5 and 100, and converted back.
                    int currentPercentage = slider2percentage(_adjustBrightnessSlider.getProgress());
                    if(currentPercentage > BRIGHTNESS_MIN) {
                        currentPercentage--;
                        _adjustBrightnessSlider.setProgress(percentage2slider(currentPercentage));
                    }
                });
            }
            ImageButton incrementButton = (ImageButton) view.findViewById(R.id.dashboard_switch2_global_dimming_increase_imagebutton);
            if(incrementButton != null) {
                incrementButton.setOnClickListener ( v -> {
                    int currentPercentage = slider2percentage(_adjustBrightnessSlider.getProgress());
                    if(currentPercentage < BRIGHTNESS_MAX) {
                        currentPercentage++;
                        _adjustBrightnessSlider.setProgress(percentage2slider(currentPercentage));
                    }
                });
            }

            _adjustBrightnessSlider = (SeekBar) view.findViewById(R.id.dashboard_switch2_global_dimming_seekbar);
            if(_adjustBrightnessSlider != null) {
                _adjustBrightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Dragging only updates the text, in grey; updateTimeout sends the level, and
                    // a matching dimming response turns the text white again unless the user is
                    // still sliding.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        _adjustBrightnessTextView.setTextColor(0xFFCCCCCC);
                        _adjustBrightnessTextView.setText(String.format(Locale.US, "%d%%", slider2percentage(progress)));
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        _adjustBrightnessIsSliding = true;
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        _adjustBrightnessIsSliding = false;
                    }
                });
            }
        }

        return view;
    }

    /**
     * Finishes setup that needs the link: with no link the screen is left at once; otherwise
     * defaults are built, labels, custom labels, visibility and mode names are loaded from shared
     * settings, and each switch gets its label.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (_link == null) {
            FragmentManager fragmentManager = _activity.getSupportFragmentManager();
            if(!underGarage()) {
                notifyDashboard();
                fragmentManager.popBackStack("DashboardFragment", 0);
            }
            else {
                fragmentManager.popBackStack("GarageFragment", 0);
            }
        }
        else {
            if(_defaultLabels == null) {
                _defaultLabels = new String[]{
                        StringUtil.loc(R.string.SPS_Label_HeadlightsLow),
                        StringUtil.loc(R.string.SPS_Label_HeadlightsHigh),
                        StringUtil.loc(R.string.SPS_Label_AuxLightLow),
                        StringUtil.loc(R.string.SPS_Label_AuxLightHigh),
                        StringUtil.loc(R.string.SPS_Label_ParkingLights),
                        StringUtil.loc(R.string.SPS_Label_BrakeLights),
                        StringUtil.loc(R.string.SPS_Label_DaytimeRunningDRL),
                        StringUtil.loc(R.string.SPS_Label_ReverseLights),
                        "Undefined",
                        "Undefined",
                        "Undefined",
                        "Undefined"
                };
            }

            if(_defaultModeNames == null) {
                _defaultModeNames = new String[]{
                        StringUtil.loc(R.string.SPS_Mode_Low),
                        StringUtil.loc(R.string.SPS_Mode_High),
                        StringUtil.loc(R.string.SPS_Mode_AlwaysOn)
                };
            }

            if(_blockingView != null) {
                // Initial visibility only; spsStatusChanged, called from onResume, sets it from
                // the full connection state.
                boolean shouldBlock = _link.isSpsConnected() || _link.spsPanelAvailableOffline;
                _blockingView.setVisibility(shouldBlock ? View.VISIBLE : View.GONE);

                // The overlay consumes every touch; a release inside the top-left 100 by 44 dp
                // area performs the same navigation as the back control.
                _blockingView.setOnTouchListener(new View.OnTouchListener() {
                    float getDp(int pixels) {
                        DisplayMetrics metrics = _activity.getResources().getDisplayMetrics();
                        // Converts pixels to dp with 160 dpi as the baseline: at densityDpi 320,
                        // 200 px is 100 dp.
                        float dp = pixels / (metrics.densityDpi / 160f);
                        return dp;
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        float xdp = getDp(x);
                        float ydp = getDp(y);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // dp coordinates in local coordinate space (top left corner)
                            if ((xdp < 100) && (ydp < 44)) {
                                // within the popBackstack(...) region
                                // does the same thing as the header/nav bar back button
                                FragmentManager fragmentManager = _activity.getSupportFragmentManager();
                                if(!underGarage()) {
                                    notifyDashboard();
                                    fragmentManager.popBackStack("DashboardFragment", 0);
                                }
                                else {
                                    fragmentManager.popBackStack("GarageFragment", 0);
                                }
                            }
                        }
                        return true; // touch events are completely consumed by this block
                    }
                });
            }

            // The default board type is kept when the link has no version or no board type.
            if(_link.spsVersion != null) {
                if(_link.spsVersion.brd_type != null) {
                    _spsDeviceType = _link.spsVersion.brd_type;
                }
            }

            // initialize the configuration states with the defaults
            for(int i=0; i<12; i++) {
                // Fresh entries are created for all three arrays, so they do not share objects;
                // later updates copy values in with setFromConfigState.
                _configStates[i] = new MessageNetwork.Sps2ConfigState(ConfigDefault[i]);
                _configStatesSnapshot[i] = new MessageNetwork.Sps2ConfigState(ConfigDefault[i]);
                _editConfigStates[i] = new MessageNetwork.Sps2ConfigState(ConfigDefault[i]);
            }

            // **** load lists and preferences from the shared settings
            _namedLabelsKey = String.format(Locale.US, "%s_%s_%d", _link.vehicle.get_guid(), "kKey_SPS_NamedLabels", _spsDeviceType.getVal());
            String namedLabelsString = _mainViewModel.sharedSettings.getString(_namedLabelsKey, null);
            if (namedLabelsString != null) {
                // Labels are stored as one ';'-joined string, and splitting returns them in
                // channel order; the array is sized to the split entries.
                List<String> labels = new ArrayList<>(Arrays.asList(namedLabelsString.split(";")));
                _namedLabels = labels.toArray(_namedLabels = new String[labels.size()]);
            } else {
                // populate _namedLabels with defaults if nothing is on disk
                _namedLabels = Arrays.copyOf(_defaultLabels, _defaultLabels.length);
            }

            // populate _customLabelSet with custom labels
            _customLabelsKey = String.format(Locale.US, "%s_%s_%d", _link.vehicle.get_guid(), "kKey_SPS_CustomLabels", _spsDeviceType.getVal());
            // When nothing is stored, a fresh empty set is returned; a copy of the result is used as _customLabelSet.
            _customLabelSet = new HashSet<>(_mainViewModel.sharedSettings.getStringSet(_customLabelsKey, new HashSet<>()));

            // populate _visibilityState with visibility states
            _visibilityKey = String.format(Locale.US, "%s_%s_%d", _link.vehicle.get_guid(), "kKey_SPS_Visibility", _spsDeviceType.getVal());
            String visState = _mainViewModel.sharedSettings.getString(_visibilityKey, "1,1,1,1,0,0,0,0,0,0,0,0");
            if (!visState.isEmpty()) {
                // The regex tolerates spaces around commas; only the first eight values are read,
                // each must parse as an integer, and any value above 0 means visible.
                String[] values = visState.split("\\s*,\\s*");
                int i = 0;
                for (String value : values) {
                    int state = Integer.parseInt(value);
                    _visibilityState[i] = (state > 0);
                    i++;
                    if (i >= 8) {
                        break;
                    }
                }
            }

            // populate _modeNames with mode names
            _modeNamesKey = String.format(Locale.US, "%s_%s_%d", _link.vehicle.get_guid(), "kKey_SPS_ModeNames", _spsDeviceType.getVal());
            // Mode names use the same ';'-joined format as the labels, with the localized defaults
            // when nothing is stored.
            namedLabelsString = _mainViewModel.sharedSettings.getString(_modeNamesKey, null);
            if(namedLabelsString != null) {
                List<String> labels = new ArrayList<>(Arrays.asList(namedLabelsString.split(";")));
                _modeNames = labels.toArray(_modeNames = new String[labels.size()]);
            }
            else {
                // populate _modeNames with defaults if nothing is on disk
                _modeNames = Arrays.copyOf(_defaultModeNames, _defaultModeNames.length);
            }

            // set the foreground labels for all switch views
            _switchViewsLock.lock();
            // Shows the loaded labels on the switch views right away, before any panel data
            // arrives.
            int i = 0;
            for(SPSSwitchView switchView : _switchViews) {
                switchView.labelTextView.setText(_namedLabels[i]);
                i++;
            }
            _switchViewsLock.unlock();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * _trackingTitle is also the screen-view name sent by dismissPreferences.
     */
    public DashboardSwitch2Fragment() {
        super();
        _titleResourceId = R.string.Title_SwitchView;
        _trackingTitle = "lighting_panel_2";
    }

    /**
     * Makes this fragment the nav bar delegate and blocks the activity's back handling, then lets
     * spsStatusChanged start polling or show the overlay before drawing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(_link == null)
            return;
        _activity.navBar.setDelegate(this);

        _activity.backDisabled = true;

        spsStatusChanged();

        updateUI();
    }

    /**
     * Listeners are registered only when the SPS can actually be reached. onStop removes them in
     * every case.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(_link == null)
            return;

        // add message handler and notification observer unless the panel is offline-only and not connected
        if(!_link.spsPanelAvailableOffline || _link.isSpsConnected()) {
            _link.addHandler(this, MessageNetwork.class);
            _mainViewModel.notificationCenter.addObserver(this, "TLSpsStatusChangedNotification");
        }

        _link.switchViewShowing = true;
    }

    /**
     * Polling stops whenever the fragment pauses and restarts through spsStatusChanged on resume.
     */
    @Override
    public void onPause() {
        super.onPause();

        stopPolling();
    }

    /**
     * Unregisters the handler and observer, re-enables back handling, and saves all twelve
     * visibility flags in the comma format.
     */
    @Override
    public void onStop() {
        if(_link == null) {
            super.onStop();
            return;
        }
        _link.switchViewShowing = false;
        super.onStop();

        // remove message handler and notification observer
        _link.removeHandler(this);
        _mainViewModel.notificationCenter.removeObserver(this);

        _activity.backDisabled = false;

        // update default preferences from new states on exit
        String visState = String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                _visibilityState[0]?1:0,
                _visibilityState[1]?1:0,
                _visibilityState[2]?1:0,
                _visibilityState[3]?1:0,
                _visibilityState[4]?1:0,
                _visibilityState[5]?1:0,
                _visibilityState[6]?1:0,
                _visibilityState[7]?1:0,
                _visibilityState[8]?1:0,
                _visibilityState[9]?1:0,
                _visibilityState[10]?1:0,
                _visibilityState[11]?1:0
        );
        _mainViewModel.sharedSettings.edit().putString(_visibilityKey, visState).apply();
    }

    /**
     * True only when the activity holds a fragment tagged GarageFragment of that type; used to
     * choose which back-stack entry to return to.
     */
    private boolean underGarage() {
        if(_activity == null)
            return false;
        Fragment fragment = _activity.getSupportFragmentManager().findFragmentByTag("GarageFragment");
        return (fragment instanceof GarageFragment);
    }

    /**
     * If the dashboard fragment is present, asks it on the UI thread to prepare for reappearing,
     * ahead of popping back to it.
     */
    private void notifyDashboard() {
        if(_activity == null)
            return;
        FragmentManager fragmentManager = _activity.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("DashboardFragment");
        if(fragment instanceof DashboardFragment) {
            _activity.runOnUiThread(() -> {
                ((DashboardFragment) fragment).prepareForViewAppearing();
            });
        }
    }

    /**
     * Shows the edit screen: the rows are rebuilt before the flag is set, and updateUI then fills
     * the headers. A screen-view event is sent only when analytics is available.
     */
    private void presentPreferences() {

        if(_showingPreferences)
            return;

        reloadEditTable();
        _showingPreferences = true;
        _editContainer.setVisibility(View.VISIBLE);
        updateUI();
        if(_mainViewModel.firebaseAnalytics != null) {
            _mainViewModel.sendEventWithCategory("screen view", "lighting_panel_2_edit", "lighting_panel_2_edit", null);
        }
    }

    /**
     * Hides the edit screen, clears _modified and re-lays out the channels on the UI thread, since
     * layoutChannels does nothing while preferences show.
     */
    private void dismissPreferences() {
        if(!_showingPreferences) {
            return;
        }
        _showingPreferences = false;
        _modified = false;
        _editContainer.setVisibility(View.GONE);
        _activity.runOnUiThread(this::layoutChannels);
        if(_mainViewModel.firebaseAnalytics != null) {
            _mainViewModel.sendEventWithCategory("screen view", _trackingTitle, _trackingTitle, null);
        }
    }

    /**
     * Nav bar action: the same navigation as the back control.
     */
    @Override
    public void handleAction() {
        if(_activity == null)
            return;

        FragmentManager fragmentManager = _activity.getSupportFragmentManager();
        if(!underGarage()) {
            notifyDashboard();
            fragmentManager.popBackStack("DashboardFragment", 0);
        } else {
            fragmentManager.popBackStack("GarageFragment", 0);
        }
    }

    /**
     * Does not navigate itself; outside the garage it re-enables back handling and notifies the
     * dashboard.
     */
    @Override
    public void handleBack() {
        if(_activity == null) {
            return;
        }
        if(!underGarage()) {
            _activity.backDisabled = false;
            notifyDashboard();
        }
    }

    /**
     * Base row model that carries the context for the adapters.
     */
    public static class Item {
        protected final Context context;
        public Item(Context context)
        {
            this.context = context;
        }
    }

    /**
     * Label picker row; custom rows are shown in italics with a delete button.
     */
    public static class LabelItem extends Item {
        protected final String title;
        protected final boolean showDisclosure;
        protected final boolean isCustom;

        public LabelItem(Context context, String title, boolean showDisclosure, boolean isCustom) {
            super(context);
            this.title = title;
            this.showDisclosure = showDisclosure;
            this.isCustom = isCustom;
        }
    }

    /**
     * Action picker row holding one entry of kActionMainList.
     */
    public static class ActionItem extends Item {
        protected final Action action;

        public ActionItem(Context context, Action action) {
            super(context);
            this.action = action;
        }
    }

    /**
     * Edit row for one channel; channelReference indexes the working config, the labels and the
     * visibility flags.
     */
    public static class EditItem extends Item {

        protected final int channelReference;

        public EditItem(Context context, int channelReference) {
            super(context);
            this.channelReference = channelReference;
        }
    }

    /**
     * Switch tap: flips the tapped channel's output value and sends all outputs. The bitfield gets
     * bit i for each of the first eight channels whose action is PANEL_SWITCH or NONE; with the
     * default configs (CH1 to CH4 PANEL_SWITCH, CH5 and CH7 NONE) that is bits 0 to 4 and 6, which
     * is 95.
     */
    @Override
    public void spsSwitchChannelDidSelectSwitchButton(SPSSwitchView switchView) {
	    // The new value is the opposite of what the view shows: 0 if it is lit, 1 otherwise.
	    _outputStates[switchView.channelReference] = switchView.getLighted() ? 0 : 1;

        // update the output bitfield based on channels with an action of PANEL_SWITCH or NONE
        int outputBitfield = 0;
        for (int i=0; i<8; i++) {
            Action action = Action.fromVal(_configStates[i].action);
            if ((action == Action.PANEL_SWITCH) || (action == Action.NONE)) {
                outputBitfield |= (1 << i);
            }
        }
        _outputBitfield = outputBitfield;

        pushOutputStates();

        // When the panel is offline-only and disconnected, pushOutputStates sends nothing and no
        // reply comes, so the UI is redrawn from the local change.
        if (_link.spsPanelAvailableOffline && !_link.isSpsConnected()) {
            _activity.runOnUiThread(this::updateUI);
        }
    }


    /**
     * Builds a fresh row view for every position rather than reusing the one passed in.
     */
    public class LabelItemAdapter extends ItemArrayWrapper<LabelItem> {
        public LabelItemAdapter(Context context, ArrayList<LabelItem> itemList) {
            super(context, itemList);
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            LabelItem labelItem = items.get(position);
            if(labelItem != null) {
                view = inflater.inflate(R.layout.list_item, group, false);
                if(view != null) {

                    TextView titleTextView = (TextView) view.findViewById(R.id.list_item_title);
                    if(titleTextView != null) {
                        titleTextView.setText(labelItem.title);
                        titleTextView.setTextColor(Color.WHITE);
                        titleTextView.setTypeface(null, labelItem.isCustom ? Typeface.ITALIC : Typeface.NORMAL);
                    }

                    LinearLayout accessoryLayout = (LinearLayout) view.findViewById(R.id.list_item_accessory);
                    if(accessoryLayout != null) {
                        if(labelItem.isCustom) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(44, 44);
                            ImageButton deleteButton = new ImageButton(context, null);
                            deleteButton.setLayoutParams(params);
                            deleteButton.setBackgroundResource(R.drawable.sps_sps_delete);
                            deleteButton.setSoundEffectsEnabled(true);
                            deleteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // Deleting removes the exact title from the set, persists the set and
                            // rebuilds the picker rows; labels already assigned to channels keep
                            // their text.
                            deleteButton.setOnClickListener(view1 -> {
                                if(_customLabelSet != null) {
                                    _customLabelSet.remove(labelItem.title);
                                    _mainViewModel.sharedSettings.edit().putStringSet(_customLabelsKey, _customLabelSet).apply();
                                    _activity.runOnUiThread(DashboardSwitch2Fragment.this::reloadLabelTable);
                                }
                            });
                            deleteButton.setEnabled(true);
                            deleteButton.setVisibility(View.VISIBLE);
                            accessoryLayout.addView(deleteButton);
                            accessoryLayout.setVisibility(View.VISIBLE);
                        }
                        else {
                            if(labelItem.showDisclosure) {
                                accessoryLayout.setVisibility(View.INVISIBLE);
                            }
                            else {
                                accessoryLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }
            return view;
        }
    }

    /**
     * Action picker rows show the localized name of each action.
     */
    public class ActionItemAdapter extends ItemArrayWrapper<ActionItem> {

        public ActionItemAdapter(Context context, ArrayList<ActionItem> itemsList) {
            super(context, itemsList);
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            ActionItem actionItem = items.get(position);
            if(actionItem != null) {
                view = inflater.inflate(R.layout.list_item, group, false);
                if(view != null) {

                    TextView titleTextView = (TextView) view.findViewById(R.id.list_item_title);
                    if (titleTextView != null) {
                        titleTextView.setText(nameForAction(actionItem.action));
                        titleTextView.setTextColor(Color.WHITE);
                    }
                }
            }
            return view;
        }
    }

    public class EditItemAdapter extends ItemArrayWrapper<EditItem> {

        public EditItemAdapter(Context context, ArrayList<EditItem> itemsList) {
            super(context, itemsList);
        }

        /**
         * Each row reads its channel's working config to show the action, the mode boxes, the
         * label and the visibility box, and writes changes straight back into _editConfigStates or
         * _visibilityState.
         */
        @Override
        public View getView(int position, View view, ViewGroup group) {

            EditItem editItem = items.get(position);
            if(editItem != null) {
                view = inflater.inflate(R.layout.list_item_sps2_edit, group, false);
                if(view != null) {

                    Action action = Action.fromVal(_editConfigStates[editItem.channelReference].action);
                    int mode1 = _editConfigStates[editItem.channelReference].mode1;

                    Button button = (Button) view.findViewById(R.id.list_item_sps2_edit_test_button);
                    if(button != null) {
                        // Holding the test button lights the channel, testing CH2 or CH4 also
                        // lights CH1 or CH3, and releasing or cancelling turns them off. Each of
                        // these events pushes outputs with bitfield 255, and returning true keeps
                        // the touch from becoming a click.
                        button.setOnTouchListener((view1, event) -> {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    MainViewModel.i.log(Log.DEBUG, TAG, "TEST: ACTION_DOWN");
                                    // test selected channel
                                    _outputStates[editItem.channelReference] = 1;
                                    // testing CH2 also turns on CH1
                                    if (editItem.channelReference == CH_2_HEADLIGHTS_HIGH) {
                                        _outputStates[CH_1_HEADLIGHTS_LOW] = 1;
                                    }

                                    // testing CH4 also turns on CH3
                                    if (editItem.channelReference == CH_4_AUX_LIGHT_HIGH) {
                                        _outputStates[CH_3_AUX_LIGHT_LOW] = 1;
                                    }
                                    _outputBitfield = 255;
                                    pushOutputStates();
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    MainViewModel.i.log(Log.DEBUG, TAG, "TEST: ACTION_UP/ACTION_CANCEL");
                                    // untest selected channel
                                    _outputStates[editItem.channelReference] = 0;
                                    // releasing CH2 also turns off CH1
                                    if (editItem.channelReference == CH_2_HEADLIGHTS_HIGH) {
                                        _outputStates[CH_1_HEADLIGHTS_LOW] = 0;
                                    }

                                    // releasing CH4 also turns off CH3
                                    if (editItem.channelReference == CH_4_AUX_LIGHT_HIGH) {
                                        _outputStates[CH_3_AUX_LIGHT_LOW] = 0;
                                    }
                                    _outputBitfield = 255;
                                    pushOutputStates();
                                    break;
                                default:
                                    MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "TEST: %d", event.getAction()));
                                    break;
                            }
                            return true;
                        });
                    }

                    CheckBox modeCheckBox = (CheckBox) view.findViewById(R.id.list_item_sps2_edit_mode_1_checkbox);
                    // Mode checkboxes appear only for NONE and PANEL_SWITCH actions. Boxes one to
                    // three map to bits 0x01, 0x02 and 0x04 of mode1, so a mode1 of 6 checks the
                    // second and third boxes.
                    int visibility = View.INVISIBLE;
                    if ((action == Action.NONE) || (action == Action.PANEL_SWITCH)) {
                        visibility = View.VISIBLE;
                    }
                    if (modeCheckBox != null) {
                        modeCheckBox.setVisibility(visibility);
                        modeCheckBox.setChecked((mode1 & 0x01) > 0);
                        // The listener reads mode1 afresh on each change, so toggling one box
                        // keeps the other bits as they are.
                        modeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            _modified = true;
                            int mode = _editConfigStates[editItem.channelReference].mode1;
                            mode = isChecked ? mode | 0x01 : mode & ~0x01;
                            _editConfigStates[editItem.channelReference].mode1 = mode;
                        });
                    }

                    modeCheckBox = (CheckBox) view.findViewById(R.id.list_item_sps2_edit_mode_2_checkbox);
                    if (modeCheckBox != null) {
                        modeCheckBox.setVisibility(visibility);
                        modeCheckBox.setChecked((mode1 & 0x02) > 0);
                        modeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            _modified = true;
                            int mode = _editConfigStates[editItem.channelReference].mode1;
                            mode = isChecked ? mode | 0x02 : mode & ~0x02;
                            _editConfigStates[editItem.channelReference].mode1 = mode;
                        });
                    }

                    modeCheckBox = (CheckBox) view.findViewById(R.id.list_item_sps2_edit_mode_3_checkbox);
                    if (modeCheckBox != null) {
                        modeCheckBox.setVisibility(visibility);
                        modeCheckBox.setChecked((mode1 & 0x04) > 0);
                        modeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            _modified = true;
                            int mode = _editConfigStates[editItem.channelReference].mode1;
                            mode = isChecked ? mode | 0x04 : mode & ~0x04;
                            _editConfigStates[editItem.channelReference].mode1 = mode;
                        });
                    }

                    LinearLayout container = (LinearLayout) view.findViewById(R.id.list_item_sps2_edit_action_container);
                    if (container != null) {
                        // Opens the action picker for this row's channel.
                        container.setOnClickListener(v -> {
                            _activeChannelIndex = editItem.channelReference;
                            reloadActionTable();
                            _showingActionTable = true;
                            _actionContainer.setVisibility(View.VISIBLE);
                        });
                    }

                    TextView textView = (TextView) view.findViewById(R.id.list_item_sps2_edit_action_textview);
                    if (textView != null) {
                        textView.setText(nameForAction(action));
                    }

                    container = (LinearLayout) view.findViewById(R.id.list_item_sps2_edit_label_container);
                    if (container != null) {
                        container.setOnClickListener(v -> {
                            _activeChannelIndex = editItem.channelReference;
                            reloadLabelTable();
                            _showingLabelTable = true;
                            _labelContainer.setVisibility(View.VISIBLE);
                        });
                    }

                    textView = (TextView) view.findViewById(R.id.list_item_sps2_edit_label_textview);
                    if (textView != null) {
                        textView.setText(_namedLabels[editItem.channelReference]);
                    }

                    // Visibility is offered only for PANEL_SWITCH channels, the same rule
                    // layoutChannels uses to draw a switch; a change takes effect in
                    // _visibilityState at once, not on Save.
                    CheckBox visibilityCheckBox = (CheckBox) view.findViewById(R.id.list_item_sps2_edit_visibility_checkbox);
                    if(visibilityCheckBox != null) {
                        visibility = View.INVISIBLE;
                        if(action == Action.PANEL_SWITCH) {
                            visibility = View.VISIBLE;
                        }
                        visibilityCheckBox.setVisibility(visibility);
                        visibilityCheckBox.setChecked(_visibilityState[editItem.channelReference]);
                        visibilityCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            _modified = true;
                            _visibilityState[editItem.channelReference] = isChecked;
                        });
                    }

                    textView = (TextView) view.findViewById(R.id.list_item_sps2_edit_channel_label_number_textview);
                    if(textView != null) {
                        // Shows the one-based channel number.
                        textView.setText(String.format(Locale.US, "%d", editItem.channelReference+1));
                    }
                }
            }
            return view;
        }
    }

    /**
     * Rebuilds the label picker with NEW LABEL > first, then the defaults, then the custom labels
     * sorted case-insensitively; the picker's click handler depends on this order.
     */
    private void reloadLabelTable() {
        if(_labelItemAdapter != null) {
            ((LabelItemAdapter) _labelItemAdapter).clear();
        }
        _labelListItems.clear();
        _labelListItems.add(new LabelItem(_activity, "NEW LABEL >",true, false));
        for (String defaultLabel : _defaultLabels) {
            _labelListItems.add(new LabelItem(_activity, defaultLabel, false, false));
        }
        if(_customLabelSet != null) {
            String[] customLabelsArray = new String[_customLabelSet.size()];
            customLabelsArray = _customLabelSet.toArray(customLabelsArray);
            Arrays.sort(customLabelsArray, String.CASE_INSENSITIVE_ORDER);
            for(String customLabel : customLabelsArray) {
                _labelListItems.add(new LabelItem(_activity, customLabel, false, true));
            }
        }
    }

    /**
     * Rebuilds the action picker from kActionMainList.
     */
    private void reloadActionTable() {
        if(_actionItemAdapter != null) {
            ((ActionItemAdapter) _actionItemAdapter).clear();
        }
        _actionListItems.clear();
        for (Action action : kActionMainList) {
            _actionListItems.add(new ActionItem(_activity, action));
        }
    }

    /**
     * One edit row per switch channel, eight in all.
     */
    private void reloadEditTable() {
        if(_editItemAdapter != null) {
            ((EditItemAdapter) _editItemAdapter).clear();
        }
        _editListItems.clear();
        for(int i=0; i<8; i++) {
            _editListItems.add(new EditItem(_activity, i));
        }
    }

    /**
     * Handles panel replies. Messages that are not MessageNetwork, are too short for a node
     * header, or are not from node type 11 to node type 14 are dropped; the rest dispatch on the
     * packet id.
     */
    @Override
    public void handleMessage(GarmevelMessage message) {

        if(!(message instanceof MessageNetwork))  {
            return;
        }

        MessageNetwork datagram = (MessageNetwork)message;

        if ((datagram.transparentData == null) || (datagram.transparentData.length < 10)) {
            // cannot contain a node header
            return;
        }

        MessageNetwork.DatagramHeader datagramHeader = datagram.getDatagramHeader();
        if(datagramHeader == null || (datagramHeader.destAddress.nodeType != 14) || (datagramHeader.sourceAddress.nodeType != 11)){
            return;
        }

        MessageNetwork.NodeHeader nodeHeader = datagram.getNodeHeader();
        if(nodeHeader == null){
            return;
        }

        switch(nodeHeader.packetId){
            case 273: // config response
            {
                // Ignored while editing. The global dimmer level is taken from every accepted
                // reply, but channel configs are replaced only when no config push is pending, and
                // the mode pair only when no mode push is pending, so an unconfirmed local change
                // is not reverted by an earlier reading.
                if(!_showingPreferences && !_shouldShowPreferences) {
                    boolean isEssentialChange = false;
                    MessageNetwork.Sps2ConfigResponse configResponse = datagram.getSps2ConfigResponse();
                    if (configResponse != null) {
                        _globalDimmerLevel = configResponse.global_dimmer_level;
                        if(!_waitingForConfigConfirm) {
                            for (int i = 0; i < 12; i++) {
                                _configStates[i].setFromConfigState(configResponse.config_entries[i]);
                            }
                            isEssentialChange = true;
                            // First config reply: the channels are laid out now if outputs have
                            // already arrived; otherwise the output reply does it.
                            if (!_receivedConfigState) {
                                _receivedConfigState = true;
                                if(!_showingPreferences && _receivedOutputState) {
                                    layoutChannels();
                                }
                            }
                        }
                        if(!_waitingForModeConfirm) {
                            isEssentialChange = true;
                            _mode1State = configResponse.mode1;
                            _mode2State = configResponse.mode2;
                        }
                        if (isEssentialChange) {
                            _activity.runOnUiThread(this::updateUI);
                        }
                    }
                }
            }
            break;
            // Set-config replies confirm both config and mode pushes, each matched against its own
            // transaction id; a mismatched id leaves the wait in place, so updateTimeout keeps
            // retrying.
            case 274: // set config response
            {
                MainViewModel.i.log(Log.DEBUG, TAG, "Received set config states response");
                if(_waitingForConfigConfirm) {
                    if(datagram.getTransactionId() == _waitingForConfigConfirmTransactionId){
                        MainViewModel.i.log(Log.DEBUG, TAG, "Received set config states response - matching confirm transaction id");
                        _waitingForConfigConfirm = false;
                        // A pending request to open the edit screen is carried out once the config
                        // push is confirmed.
                        if(_shouldShowPreferences) {
                            _shouldShowPreferences = false;
                            presentPreferences();
                        }
                    }
                    else {
                        MainViewModel.i.log(Log.DEBUG, TAG, "Received set config states response - non-matching confirm transaction id");
                    }
                }
                if(_waitingForModeConfirm) {
                    if(datagram.getTransactionId() == _waitingForModeConfirmTransactionId){
                        _waitingForModeConfirm = false;
                    }
                }
            }
            break;
            case 275: // output response
            {
                // Ignored while editing or while an output or config push is pending. The reply
                // replaces the bitfield and a clone of the states, and any non-zero bitfield
                // counts as app control, which leaves the mode LEDs off.
                if(!_showingPreferences && !_shouldShowPreferences) {
                    if(!_waitingForOutputConfirm && !_waitingForConfigConfirm) {
                        MessageNetwork.Sps2OutputResponse outputResponse = datagram.getSps2OutputResponse();
                        if (outputResponse != null) {
                            _outputBitfield = outputResponse.bitfield;
                            _outputStates = outputResponse.states.clone();
                            // assume app control if the bitfield is greater than zero
                            _appControl = (_outputBitfield > 0);
                            if (!_receivedOutputState)  {
                                _receivedOutputState = true;
                                if(!_shouldShowPreferences && _receivedConfigState) {
                                    layoutChannels();
                                }
                            }
                            _activity.runOnUiThread(this::updateUI);
                        }
                    }
                }
            }
            break;
            case 276: // set output response
            {
                // Output confirmations are matched only while no config push is pending; otherwise
                // the reply is skipped and the output wait stays set.
                if(!_waitingForConfigConfirm) {
                    if(datagram.getTransactionId() == _waitingForOutputConfirmTransactionId){
                        MainViewModel.i.log(Log.DEBUG, TAG, "Received set output states response - matching confirm transaction id");
                        _waitingForOutputConfirm = false;
                    }
                    else {
                        MainViewModel.i.log(Log.DEBUG, TAG, "Received set output states response - non-matching confirm transaction id");
                    }
                }
            }
            break;
            // Applied only on success, for the selected channel and while the dimmer panel shows.
            // A channel below 12 updates its working config and marks the edit modified; the
            // global selection updates _globalDimmerLevel, after which updateTimeout stops
            // resending that level.
            case 41232: // set dimming response
            {
                MainViewModel.i.log(Log.DEBUG, TAG, "Received set dimming response");
                MessageNetwork.Sps2SetDimmingResponse dimmingResponse = datagram.getSps2SetDimmingResponse();
                if((dimmingResponse != null) && (dimmingResponse.status == 0)) {
                    if(_activeChannelIndex == dimmingResponse.channel) {
                        if(_adjustBrightnessShowing) {
                            if (!_adjustBrightnessIsSliding) {
                                _adjustBrightnessTextView.setText(String.format(Locale.getDefault(), "%d%%", dimmingResponse.dimmerLevel));
                                _adjustBrightnessTextView.setTextColor(Color.WHITE);
                            }
                            if (_activeChannelIndex < 12) {
                                if (_editConfigStates[_activeChannelIndex].dimmer_level != dimmingResponse.dimmerLevel) {
                                    _editConfigStates[_activeChannelIndex].dimmer_level = dimmingResponse.dimmerLevel;
                                    _modified = true;
                                }
                            }
                            else {
                                _globalDimmerLevel = dimmingResponse.dimmerLevel;
                            }
                        }
                    }
                }
            }
            break;
        }

    }

    /**
     * Starts the 100 ms polling timer on a non-daemon thread after stopping any previous one, so
     * at most one timer runs; nothing starts while the panel is disconnected.
     */
    private void startPolling() {
        stopPolling();

        // only poll while the SPS is connected
        if(!_link.isSpsConnected()) {
            return;
        }

        _updateTimerTask = new updateTimerTask();
        _updateTimer = new Timer(false);
        _updateTimer.schedule(_updateTimerTask, 100, 100/*ms*/);

    }

    /**
     * Cancels both the timer and its task and clears them; does nothing when polling is not
     * running.
     */
    private void stopPolling() {

        if(_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            _updateTimer = null;
            _updateTimerTask = null;
        }
    }

    /**
     * Reacts to the connection state. A connected panel that is not offline-only starts polling
     * and hides the overlay if its board is a V2 or its version is unknown, and any other board
     * type leaves the screen; otherwise polling stops and the overlay shows unless the panel is
     * offline-only.
     */
    private void spsStatusChanged() {
        if(!_link.spsPanelAvailableOffline && _link.isSpsConnected()) {
            // SPS connected, check device type
            if((_link.spsVersion == null) || (_link.spsVersion.brd_type == GarmevelMessage.BoardType.BRD_SPS_V2)) {
                startPolling();
                _blockingView.setVisibility(View.GONE);
            }
            else {
                if (_activity != null) {
                    // SPS device is not a V2, remove this fragment
                    FragmentManager fragmentManager = _activity.getSupportFragmentManager();
                    if (!underGarage()) {
                        notifyDashboard();
                        fragmentManager.popBackStack("DashboardFragment", 0);
                    } else {
                        fragmentManager.popBackStack("GarageFragment", 0);
                    }
                }
            }
        }
        else {
            // SPS disconnected
            stopPolling();
            _blockingView.setVisibility(_link.spsPanelAvailableOffline ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * spsStatusChanged changes views, so it is run on the UI thread.
     */
    @Override
    public void handleNotification(String name, HashMap<String, Object> data) {
        if("TLSpsStatusChangedNotification".equals(name)) {
            _activity.runOnUiThread(this::spsStatusChanged);
        }
    }

    /**
     * Dialog for renaming one mode: up to 16 characters, with the current name as hint, and an
     * empty entry changes nothing. A saved name is persisted at once and marks the edit modified.
     */
    private void editModeName(int modeNameIndex) {
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        EditText titleBox = new EditText(_activity);

        titleBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        InputFilter filters[] = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(16);
        titleBox.setFilters(filters);
        String defaultHint = _modeNames[modeNameIndex];
        titleBox.setHint(defaultHint);

        builder.setTitle(R.string.Alert_EditModeName_Title);
        builder.setView(titleBox);

        builder.setPositiveButton(R.string.Button_Save, (dialogInterface, i) -> {
            Editable name = titleBox.getText();
            if (name != null) {
                String modeName = name.toString();

                if(!modeName.isEmpty()) {
                    // ';' is the storage delimiter, so replace it with a space
                    String sanitizedModeName = modeName.replace(";", " ");
                    _modeNames[modeNameIndex] = sanitizedModeName;
                    String namedLabelsString = TextUtils.join(";", _modeNames);
                    _mainViewModel.sharedSettings.edit().putString(_modeNamesKey, namedLabelsString).apply();
                    _modified = true;
                    _activity.runOnUiThread(this::updateUI);
                }
            }
        });
        builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {});
        builder.show();
    }

    /**
     * Action codes carried in Sps2ConfigState.action; getVal gives the code and fromVal maps it
     * back by linear search, returning null for a code without a constant, for example 7.
     */
    private enum Action {
        NONE(0),
        BRAKE(1),
        REVERSE(2),
        STOPPED(3),
        FORWARD(4),
        MOVING(5),
        POWER_ON(6),
        PANEL_SWITCH(16);

        private final int val;

        Action(int val) {
            this.val = val;
        }

        public static Action fromVal(int i) {
            for (Action action : values()) {
                if (action.getVal() == i) {
                    return action;
                }
            }
            return null;
        }

        public int getVal() {
            return val;
        }
    }

}
