/*
 * Drives an eight-channel switch panel screen: each channel is a switch view, and taps, mode
 * buttons and edits become output, config and mode requests sent over the link. A 250 ms timer
 * polls the panel for its state and resends any request whose confirmation, matched by transaction
 * id, has not yet come back; handleMessage applies panel reports only when no local change is
 * pending. Each channel config packs an action and a three-bit mode mask, see ChConfig, and
 * layoutChannels spreads out only the channels that are marked visible and set to PANEL_SWITCH. An
 * edit overlay with three list adapters works on a copy of the configs plus labels, visibility and
 * mode names, and its back control saves or discards against a snapshot taken when the editor
 * opened. Labels, custom labels, visibility and mode names are kept in shared settings under keys
 * built from the vehicle guid.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.Link;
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

/**
 * Serves as nav-bar delegate, switch-view delegate, link message handler and notification observer
 * at once; onStart registers the message handler and status observer only when the panel is
 * reachable, and onStop removes both, so panel responses and status changes reach this fragment
 * only between those two calls.
 */
public class DashboardSwitchFragment extends GarmevelFragment implements NavBar.NavBarDelegate, SPSSwitchView.SPSSwitchViewDelegate, GarmevelMessage.GarmevelMessageHandler, NotificationObserver {

    /**
     * Nav-bar action: returns to the garage screen when a GarageFragment is registered under its
     * tag; otherwise asks the dashboard to prepare its view before popping back to it, so the
     * dashboard refreshes as it reappears.
     */
    @Override
    public void handleAction() {
        if (_activity == null) {
            return;
        }

        FragmentManager fragmentManager = _activity.getSupportFragmentManager();
        if (underGarage())
            fragmentManager.popBackStack("GarageFragment", 0);
        else {
            notifyDashboard();
            fragmentManager.popBackStack("DashboardFragment", 0);
        }
    }

    /**
     * Restores the activity's back handling, which onResume turned off, and prepares the dashboard
     * for reappearing; when the garage is underneath, both are left alone.
     */
    @Override
    public void handleBack() {
        if (_activity == null)
            return;
        if (!underGarage()) {
            _activity.backDisabled = false;
            notifyDashboard();
        }

    }

    /**
     * Channel actions as stored in bits 3-7 of a packed channel config; the values 7 to 15 and 17
     * to 31 fit in those bits but have no constant.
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

        Action(int i) {
            val = i;
        }

        /**
         * Linear search over the constants; any value without a constant, e.g. 8, returns null,
         * which nameForAction renders as "Undefined" and the layout treats as not a panel switch.
         */
        public static Action fromVal(int i) {
            for (Action action : Action.values()) {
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

    /**
     * Localized display name for an action, used by both the action picker rows and the edit rows;
     * a null action, from an unmatched fromVal, falls through to the literal "Undefined".
     */
    private String nameForAction(Action action) {
        if (action != null) {
            switch (action) {
                case NONE:
                    return StringUtil.loc(R.string.SPS_Action_None);
                case POWER_ON:
                    return StringUtil.loc(R.string.SPS_Action_PowerOn);
                case BRAKE:
                    return StringUtil.loc(R.string.SPS_Action_Brake);
                case REVERSE:
                    return StringUtil.loc(R.string.SPS_Action_Reverse);
                case STOPPED:
                    return StringUtil.loc(R.string.SPS_Action_Stopped);
                case MOVING:
                    return StringUtil.loc(R.string.SPS_Action_Moving);
                case FORWARD:
                    return StringUtil.loc(R.string.SPS_Action_Forward);
                case PANEL_SWITCH:
                    return StringUtil.loc(R.string.SPS_Action_Switch);
                default:
                    break;
            }
        }
        return "Undefined";
    }

    /**
     * Matches the "1,1,1,1,0,0,0,0" fallback string read in onViewCreated: the first four channels
     * visible and the last four hidden; the factory reset copies it.
     */
    private static final boolean[] kVisibilityDefault = {true, true, true, true, false, false, false, false};

    /**
     * The only actions offered in the action picker, in this order; STOPPED, FORWARD, MOVING and
     * POWER_ON are still named if the panel reports them but cannot be chosen here.
     */
    private static final Action[] kActionMainList = {
            Action.NONE,
            Action.PANEL_SWITCH,
            Action.BRAKE,
            Action.REVERSE};

    private RelativeLayout _switchContainer;
    private LinearLayout _labelContainer;
    private LinearLayout _actionContainer;
    private RelativeLayout _editContainer;
    private RelativeLayout _editFlashLayout;
    /**
     * Seconds left on the factory-reset flash overlay; the reset sets 0.5 and each 250 ms timer
     * tick removes 0.25, so the overlay stays for two ticks, and only while the timer runs.
     */
    private double _flashTimeRemaining;

    /**
     * Switch container size captured on the first global layout once the views exist;
     * layoutChannels divides _width into eight equal channel slots.
     */
    private int _width;
    private int _height;
    private int _listWidth;

    /**
     * The eight switch views in channel order, indexed by channelReference 0-7; every read and
     * write of the array goes through _switchViewsLock.
     */
    private SPSSwitchView[] _switchViews;
    private final ReentrantLock _switchViewsLock = new ReentrantLock();

    /**
     * Backing lists for the label, action and edit list views; each reload method clears and
     * refills one of them in place, and the click handlers index them by list position.
     */
    private final ArrayList<LabelItem> _labelListItems = new ArrayList<LabelItem>();
    private final ArrayList<ActionItem> _actionListItems = new ArrayList<ActionItem>();
    private final ArrayList<EditItem> _editListItems = new ArrayList<EditItem>();

    private LabelItemAdapter _labelItemAdapter = null;
    private ActionItemAdapter _actionItemAdapter = null;
    private EditItemAdapter _editItemAdapter = null;

    /**
     * Channel being edited by the label or action picker; set when an edit row's label or action
     * area is tapped and read by the picker's click handler.
     */
    int _activeChannelIndex;

    /**
     * Editor flags: _showingPreferences makes layoutChannels return early and makes handleMessage
     * ignore config and output reports; _modified decides whether leaving the editor asks to save.
     */
    boolean _shouldShowPreferences;
    boolean _showingPreferences;
    boolean _showingLabelTable;
    boolean _showingActionTable;
    /**
     * updateUI does nothing until both a config report and an output report have been received,
     * and the first time both are in, layoutChannels runs.
     */
    boolean _receivedConfigState;
    boolean _receivedOutputState;
    boolean _modified;

    /**
     * Per-channel visibility; a channel is laid out only when its flag is set and its action is
     * PANEL_SWITCH. Edits from the editor write here directly.
     */
    boolean[] _visibilityState = new boolean[]{false, false, false, false, false, false, false, false};
    /**
     * Snapshots taken when the editor opens; restoreSnapshot copies them back and re-sends them
     * when edits are discarded or nothing was modified.
     */
    boolean[] _visibilitySnapshot = _visibilityState.clone();
    /**
     * Per-channel output values as last reported by the panel or set by a tap; a value above zero
     * lights the channel's switch view.
     */
    int[] _outputStates = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Packed channel configs as applied on the panel; bits 0-2 hold the mode mask and bits 3-7 the
     * action.
     */
    int[] _configStates = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    int[] _outputStatesSnapshot = _outputStates.clone();
    int[] _configStatesSnapshot = _configStates.clone();
    /**
     * Working copy changed by the editor's pickers, checkboxes and reset; it replaces
     * _configStates only when the user saves.
     */
    int[] _editConfigStates = _configStates.clone();

    /**
     * Factory channel configs applied by the reset button; e.g. the first entry packs to 2 | 16 <<
     * 3 = 130.
     */
    private final ChConfig[] ConfigDefault = new ChConfig[]{
            new ChConfig(2, Action.PANEL_SWITCH),
            new ChConfig(4, Action.PANEL_SWITCH),
            new ChConfig(2, Action.PANEL_SWITCH),
            new ChConfig(4, Action.PANEL_SWITCH),
            new ChConfig(6, Action.NONE),
            new ChConfig(0, Action.BRAKE),
            new ChConfig(7, Action.NONE),
            new ChConfig(0, Action.REVERSE)};

    // A channel config is packed as the action value in bits 3-7 and the mode mask in bits 0-2.
    private static class ChConfig {
        public final int mode;
        public final Action action;

        ChConfig(int m, Action a) {
            mode = m;
            action = a;
        }

        /**
         * Decodes a packed value: 130 gives mode 130 & 7 = 2 and action (130 >> 3) & 31 = 16,
         * PANEL_SWITCH; an action value with no constant leaves action null.
         */
        ChConfig(int combined) {
            mode = combined & 7;
            action = Action.fromVal((combined >> 3) & 31);
        }

        /**
         * Inverse of the decoding constructor; a null action packs as 0, the same as NONE, and
         * both fields are masked to their widths so they cannot spill into each other.
         */
        int combined() {
            return (mode & 7) | ((action != null ? action.getVal() : 0) & 31) << 3;
        }
    }

    /**
     * Preference keys, each built in onViewCreated as the vehicle guid plus a fixed suffix, so
     * every vehicle keeps its own labels, custom labels, visibility and mode names.
     */
    private String _namedLabelsKey;
    private String _modeNamesKey;
    private String _visibilityKey;
    private String _customLabelsKey;

    private String[] _defaultLabels = null;
    /**
     * Per-channel labels, stored joined with ";" and split on ";" when loaded, which is why every
     * label input replaces ";" with a space before it is kept.
     */
    private String[] _namedLabels = null;
    /**
     * User-made labels; loaded as a mutable copy of the stored set and written back as a whole
     * after each addition or deletion.
     */
    private Set<String> _customLabelSet = null;

    private String[] _defaultModeNames = null;
    /**
     * Mode names indexed by mode number; both the main mode controls and the editor headers show
     * indices 2, 0 and 1 from first to third.
     */
    private String[] _modeNames;

    /**
     * One bit per channel sent with every output request: 255 covers all eight, and a switch tap
     * builds it from channel actions. A panel output report replaces it and sets _appControl when
     * it is above zero.
     */
    int _outputBitfield;
    int _outputBitfieldSnapshot;

    /**
     * Elapsed-time stamps in seconds; updateTimeout compares them with now to resend unconfirmed
     * pushes after 0.5 s and to poll after 0.25 s.
     */
    double _lastConfigPushTime;
    double _lastUpdateRequestTime = 0.0;
    double _lastModePushTime;
    double _lastOutputPushTime;

    /**
     * Each push sets its waiting flag and records the request's transaction id; only a
     * confirmation with that id clears the flag, and until then updateTimeout resends the push and
     * handleMessage holds back reports that would overwrite the pending values.
     */
    boolean _waitingForConfigConfirm;
    int _waitingForConfigConfirmTransactionId;
    boolean _waitingForOutputConfirm;
    int _waitingForOutputConfirmTransactionId;
    boolean _waitingForModeConfirm;
    int _waitingForModeConfirmTransactionId;

    /**
     * Set when the panel's output report carries a nonzero bitfield; while it is set, updateUI
     * leaves all three mode indicators dimmed and off.
     */
    boolean _appControl;
    /**
     * Overlay shown when the panel is not available; its touch listener consumes every touch and
     * treats a tap in the top-left corner as back navigation.
     */
    private RelativeLayout _blockingView;

    private TextView _editHeaderMode1TextView;
    private TextView _editHeaderMode2TextView;
    private TextView _editHeaderMode3TextView;

    private ImageView _modeImageView1;
    private ImageView _modeImageView2;
    private ImageView _modeImageView3;
    private TextView _modeTextView1;
    private TextView _modeTextView2;
    private TextView _modeTextView3;
    /**
     * Current mode number, 0, 1 or 2, set by the mode buttons before a push or taken from config
     * reports when no mode push is pending.
     */
    int _modeState;

    /**
     * Sets the title resource and tracking name the base fragment uses; dismissPreferences sends
     * the tracking name as the screen name when returning from the editor.
     */
    public DashboardSwitchFragment() {
        _titleResourceId = R.string.Title_SwitchView;
        _trackingTitle = "lighting_panel_1";
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; the timer task posts through
     * it so updateTimeout never runs on the Timer thread.
     */
    private final Handler _updateHandler = new Handler();
    private Timer _updateTimer = null;
    private TimerTask _updateTimerTask = null;

    /**
     * Runs on the Timer thread every 250 ms; run posts the runnable to the handler, which posts
     * once more and then, holding the fragment's monitor and only while an activity is attached,
     * runs updateTimeout on the UI thread.
     */
    public class updateTimerTask extends TimerTask {
        private final Runnable runnable = () -> _updateHandler.post(() -> {
            synchronized (DashboardSwitchFragment.this) {
                if (_activity != null) {
                    _activity.runOnUiThread(DashboardSwitchFragment.this::updateTimeout);
                }
            }
        });

        public void run() {
            _updateHandler.post(runnable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, collects the eight switch views and wires every list, dialog and
     * button; setup that needs the link and stored settings waits for onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View parent = inflater.inflate(R.layout.fragment_dashboard_switch, container, false);

        _switchContainer = (RelativeLayout) parent.findViewById(R.id.dashboard_switch_container);
        if (_switchContainer != null) {
            // Listens for layout passes of the switch container; the first pass after all eight
            // views exist records the size and parks every view off screen, and layoutChannels
            // then places the visible ones.
            _switchContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean runOnce = false;

                public void onGlobalLayout() {
                    // runOnce only turns true once the eight views exist, so earlier passes skip
                    // the measuring but still call layoutChannels; after that the listener returns
                    // before doing anything.
                    if (runOnce) {
                        return;
                    }
                    _switchViewsLock.lock();
                    if (_switchViews != null && _switchViews.length == 8) {
                        runOnce = true;

                        _width = _switchContainer.getWidth();
                        _height = _switchContainer.getHeight();
                        int channelWidth = _width / 8;

                        for (SPSSwitchView view : _switchViews) {

                            // Parks the view fully transparent, one slot beyond the right edge, so
                            // a channel is never seen in its inflated position before
                            // layoutChannels places it.
                            view.setAlpha(0f);
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            lp.leftMargin = _width;
                            lp.rightMargin = _width + channelWidth;
                            lp.topMargin = 0;
                            lp.bottomMargin = 0;
                            lp.setMarginStart(lp.leftMargin);
                            lp.setMarginEnd(lp.rightMargin);
                            view.setLayoutParams(lp);
                        }
                    }
                    _switchViewsLock.unlock();
                    layoutChannels();
                }
            });
        }

        SPSSwitchView switchView_1 = (SPSSwitchView) parent.findViewById(R.id.dashboard_switch_channel_1);
        SPSSwitchView switchView_2 = (SPSSwitchView) parent.findViewById(R.id.dashboard_switch_channel_2);
        SPSSwitchView switchView_3 = (SPSSwitchView) parent.findViewById(R.id.dashboard_switch_channel_3);
        SPSSwitchView switchView_4 = (SPSSwitchView) parent.findViewById(R.id.dashboard_switch_channel_4);
        SPSSwitchView switchView_5 = (SPSSwitchView) parent.findViewById(R.id.dashboard_switch_channel_5);
        SPSSwitchView switchView_6 = (SPSSwitchView) parent.findViewById(R.id.dashboard_switch_channel_6);
        SPSSwitchView switchView_7 = (SPSSwitchView) parent.findViewById(R.id.dashboard_switch_channel_7);
        SPSSwitchView switchView_8 = (SPSSwitchView) parent.findViewById(R.id.dashboard_switch_channel_8);

        // The array is replaced under the lock because the layout listener and other paths read it
        // under the same lock.
        _switchViewsLock.lock();
        _switchViews = new SPSSwitchView[]{switchView_1, switchView_2, switchView_3, switchView_4, switchView_5, switchView_6, switchView_7, switchView_8};
        _switchViewsLock.unlock();

        _switchViewsLock.lock();
        int i = 0;
        // Each view reports taps back to this fragment and carries its index 0-7 as
        // channelReference, which indexes every per-channel array.
        for (SPSSwitchView view : _switchViews) {
            view.delegate = this;
            view.channelReference = i++;
        }
        _switchViewsLock.unlock();

        ImageView background = (ImageView) parent.findViewById(R.id.dashboard_switch_background_imageview);

        _labelContainer = (LinearLayout) parent.findViewById(R.id.dashboard_switch_label_container);
        if (_labelContainer != null) {
            // Closing the label picker by its back button leaves the channel's label unchanged.
            Button back = (Button) parent.findViewById(R.id.dashboard_switch_label_back_button);
            if (back != null) {
                back.setOnClickListener(view -> {
                    _showingLabelTable = false;
                    _labelContainer.setVisibility(View.GONE);
                });
            }
            ListView list = (ListView) parent.findViewById(R.id.dashboard_switch_label_listview);

            if (list != null) {

                _labelItemAdapter = new LabelItemAdapter(getContext(), _labelListItems);

                list.setAdapter(_labelItemAdapter);

                // Row 0 is "NEW LABEL >", rows 1 to n are the default labels and later rows the
                // custom labels sorted case-insensitively, the order reloadLabelTable builds, so a
                // position maps straight back to a label.
                list.setOnItemClickListener((adapterView, view, position, l) -> {
                    LabelItem item = _labelListItems.get(position);
                    _labelContainer.setVisibility(View.GONE);

                    // Clicks only take effect while the picker was opened from an edit row; the
                    // flag is cleared after every click.
                    if (_showingLabelTable) {
                        if (item.title.equalsIgnoreCase("NEW LABEL >")) {

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
                            EditText editText = new EditText(_activity);
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            // Entry is forced to upper case and capped at 26 characters; the value
                            // is upper-cased again on accept.
                            editText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(26)});
                            dialogBuilder.setTitle(R.string.Alert_EditNewLabelName_Title);
                            dialogBuilder.setView(editText);
                            dialogBuilder.setPositiveButton(R.string.Button_Accept, (dialogInterface, which) -> {
                                Editable value = editText.getText();
                                if (null != value) {
                                    String newValue = value.toString().toUpperCase();

                                    // A new name counts as a duplicate when it matches a default
                                    // label or an existing custom label, ignoring case; defaults
                                    // are checked first.
                                    boolean isDuplicate = false;
                                    for (String oldValue : _defaultLabels) {
                                        if (oldValue.equalsIgnoreCase(newValue)) {
                                            isDuplicate = true;
                                            break;
                                        }
                                    }
                                    // A new name is added to the custom set and the set is
                                    // persisted; it is also written straight to the active
                                    // channel's switch view and the stored labels, without waiting
                                    // for the editor's save.
                                    if (!isDuplicate && _customLabelSet != null) {
                                        for (String oldValue : _customLabelSet) {
                                            if (oldValue.equalsIgnoreCase(newValue)) {
                                                isDuplicate = true;
                                                break;
                                            }
                                        }
                                        if (!isDuplicate) {
                                            _customLabelSet.add(newValue);

                                            _mainViewModel.sharedSettings.edit().putStringSet(_customLabelsKey, _customLabelSet).apply();

                                            _switchViewsLock.lock();
                                            if (_switchViews != null && _switchViews.length > _activeChannelIndex) {
                                                SPSSwitchView switchView = _switchViews[_activeChannelIndex];
                                                if (switchView != null && !newValue.isEmpty()) {
                                                    String sanitizedValue = newValue.replace(";", " ");
                                                    switchView.labelTextView.setText(sanitizedValue);
                                                    _namedLabels[_activeChannelIndex] = sanitizedValue;
                                                    String labelString = TextUtils.join(";", _namedLabels);
                                                    _mainViewModel.sharedSettings.edit().putString(_namedLabelsKey, labelString).apply();
                                                }
                                            }
                                            _switchViewsLock.unlock();
                                        }
                                    }

                                    // Any non-empty entry, duplicate or not, becomes the active
                                    // channel's label in the working list and marks the editor
                                    // modified; an empty entry changes nothing here.
                                    if (!newValue.isEmpty()) {
                                        _activity.runOnUiThread(() -> {
                                            _namedLabels[_activeChannelIndex] = newValue.replace(";", " ");
                                            _modified = true;

                                            reloadEditTable();
                                        });
                                    }
                                }
                            });
                            // Cancel only re-runs the channel layout; the label stays as it was.
                            dialogBuilder.setNegativeButton(R.string.Button_Cancel, (dialogInterface, which) -> {
                                if (_activity != null) {
                                    _activity.runOnUiThread(this::layoutChannels);
                                }
                            });
                            dialogBuilder.show();
                        }
                        else if (position > _defaultLabels.length) {
                            String[] sorted = new String[_customLabelSet.size()];
                            sorted = _customLabelSet.toArray(sorted);
                            Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
                            _namedLabels[_activeChannelIndex] = sorted[position - _defaultLabels.length - 1];
                            _modified = true;

                            reloadEditTable();
                        }
                        else {
                            // Default rows: position 3 maps to _defaultLabels[2], one less because
                            // row 0 is the new-label row.
                            _namedLabels[_activeChannelIndex] = _defaultLabels[position - 1];
                            _modified = true;

                            reloadEditTable();
                        }
                    }
                    _showingLabelTable = false;
                });
            }
        }

        _actionContainer = (LinearLayout) parent.findViewById(R.id.dashboard_switch_action_container);
        if (_actionContainer != null) {
            _actionContainer.setVisibility(View.GONE);
            Button back = (Button) parent.findViewById(R.id.dashboard_switch_action_back_button);
            if (back != null) {
                back.setOnClickListener(view -> {
                    _showingActionTable = false;
                    _actionContainer.setVisibility(View.GONE);

                });
            }
            ListView list = (ListView) parent.findViewById(R.id.dashboard_switch_action_listview);

            if (list != null) {

                _actionItemAdapter = new ActionItemAdapter(getContext(), _actionListItems);

                list.setAdapter(_actionItemAdapter);

                // NONE and PANEL_SWITCH keep the channel's three mode bits; every other action
                // clears them. Example: config 130, mode 2 with PANEL_SWITCH, becomes 0 | 1 << 3 =
                // 8 when BRAKE is chosen, and 2 | 0 << 3 = 2 when NONE is chosen.
                list.setOnItemClickListener((adapterView, view, position, l) -> {
                    ActionItem item = _actionListItems.get(position);
                    _actionContainer.setVisibility(View.GONE);
                    _showingActionTable = false;

                    int val = 0;
                    if (item.action == Action.NONE || item.action == Action.PANEL_SWITCH) {
                        val = _editConfigStates[_activeChannelIndex] & 7;
                    }
                    _editConfigStates[_activeChannelIndex] = val | item.action.getVal() << 3;
                    _modified = true;
                    reloadEditTable();
                });
            }
        }

        // Edit list of eight channel rows; rows are rebuilt by reloadEditTable whenever a picker,
        // reset or updateUI changes what they show.
        ListView list = (ListView) parent.findViewById(R.id.dashboard_switch_edit_listview);

        if (list != null) {

            _editItemAdapter = new EditItemAdapter(getContext(), _editListItems);

            list.setAdapter(_editItemAdapter);
        }

        // Main screen back control, with the same garage or dashboard choice as handleAction.
        LinearLayout back = (LinearLayout) parent.findViewById(R.id.dashboard_switch_back_container);
        if (back != null) {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(view -> {
                FragmentManager fragmentManager = _activity.getSupportFragmentManager();
                if (!underGarage()) {
                    notifyDashboard();
                    fragmentManager.popBackStack("DashboardFragment", 0);
                }
                else {
                    fragmentManager.popBackStack("GarageFragment", 0);
                }
            });

        }

        _editContainer = (RelativeLayout) parent.findViewById(R.id.dashboard_switch_edit_container);
        if (_editContainer != null) {
            _editContainer.setVisibility(View.GONE);

            _editFlashLayout = (RelativeLayout) parent.findViewById(R.id.dashboard_switch_flash_layout);
            if (_editFlashLayout != null) {
                _editFlashLayout.setVisibility(View.INVISIBLE);
            }

            LinearLayout backEditContainer = (LinearLayout) parent.findViewById(R.id.dashboard_switch_edit_back_container);
            if (backEditContainer != null) {
                backEditContainer.setOnClickListener(view -> {
                    // With changes, asks whether to save or discard; without changes,
                    // restoreSnapshot still runs, so the snapshot's configs and outputs are
                    // re-sent and the outputs the editor switched off come back.
                    if (_modified) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);

                        dialogBuilder.setTitle(R.string.DashboardSwitchView_Alert_FactoryReset_Title);
                        dialogBuilder.setPositiveButton(R.string.Button_Save, (dialogInterface, which) -> {
                            // Save: the working configs become the applied configs, and configs
                            // and the current mode are pushed before labels are applied to the
                            // switch views and persisted.
                            _configStates = _editConfigStates.clone();
                            pushConfigStates();
                            pushModeState();

                            int labelIndex = 0;
                            _switchViewsLock.lock();
                            for (SPSSwitchView switchView : _switchViews) {
                                switchView.labelTextView.setText(_namedLabels[labelIndex++]);
                            }
                            _switchViewsLock.unlock();
                            _mainViewModel.sharedSettings.edit().putString(_namedLabelsKey, TextUtils.join(";", _namedLabels)).apply();

                            dismissPreferences();
                            _activity.runOnUiThread(this::layoutChannels);
                        });
                        dialogBuilder.setNegativeButton(R.string.Button_Discard, (dialogInterface, which) -> {
                            // Discard reverts visibility, configs and outputs and re-sends them;
                            // label and mode-name changes are not part of the snapshot.
                            restoreSnapshot();
                            dismissPreferences();

                            _activity.runOnUiThread(this::updateUI);
                        });
                        dialogBuilder.show();
                    }
                    else {
                        restoreSnapshot();
                        dismissPreferences();
                    }
                });
            }

            LinearLayout modeNameContainer1 = (LinearLayout) parent.findViewById(R.id.dashboard_switch_edit_header_mode_1_container);
            if (modeNameContainer1 != null) {
                _editHeaderMode1TextView = (TextView) parent.findViewById(R.id.dashboard_switch_edit_header_mode_1_textview);
                // The three header containers rename modes 2, 0 and 1, the same order the main
                // mode controls use.
                modeNameContainer1.setOnClickListener(view -> editModeName(2));
            }

            LinearLayout modeNameContainer2 = (LinearLayout) parent.findViewById(R.id.dashboard_switch_edit_header_mode_2_container);
            if (modeNameContainer2 != null) {
                _editHeaderMode2TextView = (TextView) parent.findViewById(R.id.dashboard_switch_edit_header_mode_2_textview);
                modeNameContainer2.setOnClickListener(view -> editModeName(0));
            }

            LinearLayout modeNameContainer3 = (LinearLayout) parent.findViewById(R.id.dashboard_switch_edit_header_mode_3_container);
            if (modeNameContainer3 != null) {
                _editHeaderMode3TextView = (TextView) parent.findViewById(R.id.dashboard_switch_edit_header_mode_3_textview);
                modeNameContainer3.setOnClickListener(view -> editModeName(1));
            }

            Button factoryDefaultsButton = (Button) parent.findViewById(R.id.dashboard_switch_edit_factory_defaults_button);
            if (factoryDefaultsButton != null) {
                // Reset acts on touch-down, and the listener returns true for every event so the
                // button consumes the whole gesture. Mode names, labels and visibility are reset
                // and persisted at once, while channel configs are reset only in the working copy,
                // reaching the panel only if the user saves.
                factoryDefaultsButton.setOnTouchListener((view, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        _flashTimeRemaining = 0.5;
                        _modeNames = _defaultModeNames.clone();
                        _namedLabels = _defaultLabels.clone();
                        _visibilityState = kVisibilityDefault.clone();

                        String modeNameString = TextUtils.join(";", _modeNames);
                        _mainViewModel.sharedSettings.edit().putString(_modeNamesKey, modeNameString).apply();

                        String labelString = TextUtils.join(";", _namedLabels);
                        _mainViewModel.sharedSettings.edit().putString(_namedLabelsKey, labelString).apply();

                        // Visibility is stored as eight comma-separated 0/1 digits, the format
                        // onViewCreated parses and onStop writes.
                        String visibilityString = String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d", _visibilityState[0] ? 1 : 0, _visibilityState[1] ? 1 : 0, _visibilityState[2] ? 1 : 0,
                                _visibilityState[3] ? 1 : 0, _visibilityState[4] ? 1 : 0, _visibilityState[5] ? 1 : 0, _visibilityState[6] ? 1 : 0, _visibilityState[7] ? 1 : 0);
                        _mainViewModel.sharedSettings.edit().putString(_visibilityKey, visibilityString).apply();

                        // Every channel's working config is replaced by its packed default, e.g.
                        // channel 5 becomes 0 | 1 << 3 = 8, BRAKE with no mode bits.
                        for (int channel = 0; channel < 8; ++channel) {
                            _editConfigStates[channel] = ConfigDefault[channel].combined();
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

        Button preferencesButton = (Button) parent.findViewById(R.id.dashboard_switch_edit_button);
        if (preferencesButton != null) {
            // Opening the editor: when the panel is reachable, current state is snapshotted, all
            // eight outputs are set to 0 with a full 255 bitfield and pushed, so channels start
            // dark for testing. The editor opens even when the panel is only available offline.
            preferencesButton.setOnClickListener(view -> {
                if (_showingPreferences) {
                    return;
                }

                if (!_link.spsPanelAvailableOffline || _link.isSpsConnected()) {

                    _visibilitySnapshot = _visibilityState.clone();
                    _outputStatesSnapshot = _outputStates.clone();
                    _configStatesSnapshot = _configStates.clone();
                    _editConfigStates = _configStates.clone();
                    _outputBitfieldSnapshot = _outputBitfield;

                    for (int channel = 0; channel < 8; ++channel) {
                        _outputStates[channel] = 0;
                    }
                    _outputBitfield = 255;
                    pushOutputStates();
                }

                presentPreferences();
            });
        }

        // Blocking overlay text: the localized notice is formatted with the device name for the
        // switch panel board type.
        _blockingView = (RelativeLayout) parent.findViewById(R.id.dashboard_switch_blocking_view);
        if (_blockingView != null) {
            TextView textView = (TextView) parent.findViewById(R.id.dashboard_switch_blocking_textview);
            if (textView != null) {
                Link link = MainViewModel.i.link;
                textView.setText(String.format(Locale.US, StringUtil.loc(R.string.SPS_Notice_NotDetected), FirmwareVersionMonster.nameForDeviceType(GarmevelMessage.BoardType.BRD_SPS)));
            }
        }

        // The three mode controls set modes 2, 0 and 1 and push at once; updateUI then highlights
        // the control matching _modeState.
        LinearLayout modeContainer1 = (LinearLayout) parent.findViewById(R.id.dashboard_switch_mode_container_1);
        if (modeContainer1 != null) {
            _modeImageView1 = (ImageView) parent.findViewById(R.id.dashboard_switch_mode_imageview_1);
            _modeTextView1 = (TextView) parent.findViewById(R.id.dashboard_switch_mode_textview_1);

            modeContainer1.setOnClickListener(view -> {
                _modeState = 2;
                pushModeState();
            });
        }

        LinearLayout modeContainer2 = (LinearLayout) parent.findViewById(R.id.dashboard_switch_mode_container_2);
        if (modeContainer2 != null) {
            _modeImageView2 = (ImageView) parent.findViewById(R.id.dashboard_switch_mode_imageview_2);
            _modeTextView2 = (TextView) parent.findViewById(R.id.dashboard_switch_mode_textview_2);

            modeContainer2.setOnClickListener(view -> {
                _modeState = 0;
                pushModeState();
            });
        }

        LinearLayout modeContainer3 = (LinearLayout) parent.findViewById(R.id.dashboard_switch_mode_container_3);
        if (modeContainer3 != null) {
            _modeImageView3 = (ImageView) parent.findViewById(R.id.dashboard_switch_mode_imageview_3);
            _modeTextView3 = (TextView) parent.findViewById(R.id.dashboard_switch_mode_textview_3);

            modeContainer3.setOnClickListener(view -> {
                _modeState = 1;
                pushModeState();
            });
        }


        return parent;
    }

    /**
     * True only when a GarageFragment is registered under the "GarageFragment" tag; every back
     * path uses it to choose between the garage and the dashboard.
     */
    private boolean underGarage() {
        if (_activity == null) {
            return false;
        }

        Fragment fragment = _activity.getSupportFragmentManager().findFragmentByTag("GarageFragment");
        return fragment instanceof GarageFragment;
    }

    /**
     * Asks the dashboard, if one is registered under its tag, to prepare for reappearing, posted
     * to the UI thread; callers run this before popping back to it.
     */
    private void notifyDashboard() {
        if (_activity == null) {
            return;
        }

        FragmentManager fragmentManager = _activity.getSupportFragmentManager();

        Fragment dashboard = fragmentManager.findFragmentByTag("DashboardFragment");

        if (dashboard instanceof DashboardFragment) {
            _activity.runOnUiThread(() ->((DashboardFragment) dashboard).prepareForViewAppearing());
        }
    }

    /**
     * Without a link the screen leaves at once by popping back. Otherwise builds the default
     * labels and mode names once, wires the blocking overlay and loads this vehicle's stored
     * labels, custom labels, visibility and mode names before applying labels to the switch views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (_link == null) {
            FragmentManager fragmentManager = _activity.getSupportFragmentManager();
            if (underGarage())
                fragmentManager.popBackStack("GarageFragment", 0);
            else {
                notifyDashboard();
                fragmentManager.popBackStack("DashboardFragment", 0);
            }

            return;
        }

        if (_defaultLabels == null) {
            _defaultLabels = new String[]{
                    StringUtil.loc(R.string.SPS_Label_GrillLowBeam),
                    StringUtil.loc(R.string.SPS_Label_GrillHighBeam),
                    StringUtil.loc(R.string.SPS_Label_WindshieldLowBeam),
                    StringUtil.loc(R.string.SPS_Label_WindshieldHighBeam),
                    StringUtil.loc(R.string.SPS_Label_TailLights),
                    StringUtil.loc(R.string.SPS_Label_BrakeLights),
                    StringUtil.loc(R.string.SPS_Label_ClassLightsDRL),
                    StringUtil.loc(R.string.SPS_Label_ReverseLights)};
        }

        if (_defaultModeNames == null) {
            // The third default mode name is a fixed literal rather than a localized string.
            _defaultModeNames = new String[]{
                    StringUtil.loc(R.string.SPS_Mode_Low),
                    StringUtil.loc(R.string.SPS_Mode_High),
            "Always On"
            };
        }

        if (_blockingView != null) {
            // Visibility set here is only the starting state; spsStatusChanged, which onResume
            // calls, sets it again from the link's current status.
            boolean notDetected = !_link.isSpsConnected() && !_link.spsPanelAvailableOffline;
            _blockingView.setVisibility(notDetected ? View.GONE : View.VISIBLE);
            _blockingView.setOnTouchListener(new View.OnTouchListener() {
                // Converts pixels to dp by dividing by densityDpi / 160; at 480 dpi the factor is
                // 3, so 240 px is 80 dp.
                float getDp(int pixel) {
                    return pixel / ((float)_activity.getResources().getDisplayMetrics().densityDpi / 160);
                }

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int eventX = (int) event.getX();
                    int eventY = (int) event.getY();

                    final float dp_x = getDp(eventX);
                    final float dp_y = getDp(eventY);

                    // Touches in the top-left corner act as the back button.
                    final float MaxX = 100f;
                    final float MaxY = 44f;

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Only a release inside the 100 x 44 dp top-left area navigates back;
                        // presses and releases elsewhere do nothing.
                        if (dp_x < MaxX && dp_y < MaxY) {
                            FragmentManager fragmentManager = _activity.getSupportFragmentManager();
                            if (!underGarage()) {
                                notifyDashboard();
                                fragmentManager.popBackStack("DashboardFragment", 0);
                            }
                            else {
                                fragmentManager.popBackStack("GarageFragment", 0);
                            }

                        }
                    }
                    // Returns true for every touch, so controls under the overlay receive none
                    // while it is visible.
                    return true;
                }
            });
        }

        _namedLabelsKey = String.format("%s_%s", _link.vehicle.get_guid(), "kKey_SPS_NamedLabels");
        // A stored string is split on ";" into labels; without one, each channel takes its default
        // label.
        String labelString = _mainViewModel.sharedSettings.getString(_namedLabelsKey, null);
        if (labelString != null) {
            List<String> items = new ArrayList<>(Arrays.asList(labelString.split(";")));
            _namedLabels = items.toArray(new String[items.size()]);
        } else {
            _namedLabels = Arrays.copyOf(_defaultLabels, _defaultLabels.length);
        }

        _customLabelsKey = String.format("%s_%s", _link.vehicle.get_guid(), "kKey_SPS_CustomLabels");
        // Copied into a new HashSet so additions and deletions change this fragment's own set
        // rather than the set object returned by the settings.
        _customLabelSet = new HashSet<>(_mainViewModel.sharedSettings.getStringSet(_customLabelsKey, new HashSet<String>()));

        _visibilityKey = String.format("%s_%s", _link.vehicle.get_guid(), "kKey_SPS_Visibility");
        // Parses up to eight comma-separated integers with optional spaces; a value above zero
        // means visible. Integer.parseInt throws NumberFormatException on a non-numeric entry, and
        // an empty stored string leaves every channel hidden.
        String visibilityString = _mainViewModel.sharedSettings.getString(_visibilityKey, "1,1,1,1,0,0,0,0");
        if (!visibilityString.isEmpty()) {
            String[] items = visibilityString.split("\\s*,\\s*");
            int i = 0;
            for (String item : items) {
                int value = Integer.parseInt(item);
                _visibilityState[i] = value > 0;
                ++i;
                if (i >= 8) {
                    break;
                }
            }
        }

        _modeNamesKey = String.format("%s_%s", _link.vehicle.get_guid(), "kKey_SPS_ModeNames");
        // Mode names use the same ";" format as labels, and editModeName replaces ";" in new names
        // for the same reason.
        String modeNameString = _mainViewModel.sharedSettings.getString(_modeNamesKey, null);
        if (modeNameString != null) {
            List<String> items = new ArrayList<>(Arrays.asList(modeNameString.split(";")));
            _modeNames = items.toArray(new String[items.size()]);
        } else {
            _modeNames = Arrays.copyOf(_defaultModeNames, _defaultModeNames.length);
        }

        int i = 0;
        // Labels are applied to the switch views by channel index, so the split labels must supply
        // one entry per view.
        _switchViewsLock.lock();
        for (SPSSwitchView switchView : _switchViews) {
            switchView.labelTextView.setText(_namedLabels[i++]);
        }
        _switchViewsLock.unlock();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Takes over the nav bar, disables the activity's back handling until handleBack or onStop
     * restores it, and lets spsStatusChanged start polling when the panel is connected.
     */
    @Override
    public void onResume() {
        super.onResume();

        _activity.navBar.setDelegate(this);

        _activity.backDisabled = true;

        spsStatusChanged();
        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The handler and observer are only registered when the panel is reachable. onStop
        // removes them whenever they were registered.
        if (!_link.spsPanelAvailableOffline || _link.isSpsConnected()) {
            _link.addHandler(this, MessageNetwork.class);
            _mainViewModel.notificationCenter.addObserver(this, "TLSpsStatusChangedNotification");
        }
        _link.switchViewShowing = true;
    }

    /**
     * Polling stops whenever the fragment leaves the foreground; onResume restarts it through
     * spsStatusChanged.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPolling();
    }

    /**
     * Clears the showing flag before the base class stops, unregisters the handler and observer,
     * and persists current visibility in the same format the reset and onViewCreated use.
     */
    @Override
    public void onStop() {
        _link.switchViewShowing = false;
        super.onStop();

        _link.removeHandler(this);
        _mainViewModel.notificationCenter.removeObserver(this);
        _activity.backDisabled = false;

        String visibilityString = String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d", _visibilityState[0] ? 1 : 0, _visibilityState[1] ? 1 : 0, _visibilityState[2] ? 1 : 0,
                _visibilityState[3] ? 1 : 0, _visibilityState[4] ? 1 : 0, _visibilityState[5] ? 1 : 0, _visibilityState[6] ? 1 : 0, _visibilityState[7] ? 1 : 0);
        _mainViewModel.sharedSettings.edit().putString(_visibilityKey, visibilityString).apply();
    }

    /**
     * Sends outputs with the current bitfield; nothing is sent when the panel is only available
     * offline and not connected. Only a sent message records the time and transaction id that arm
     * the retry in updateTimeout and the match in handleMessage.
     */
    private void pushOutputStates() {
        if (_link.spsPanelAvailableOffline && !_link.isSpsConnected()) {
            return;
        }
        MessageNetwork message = MessageNetwork.spsSetOutputRequest(_outputStates, _outputBitfield);

        boolean sent = _link.sendMessage(message);
        if (sent) {
            MainViewModel.i.log(Log.DEBUG, TAG, "Setting output states");
            _lastOutputPushTime = TimeUtil.elapsedTimeSeconds();
            _waitingForOutputConfirm = true;
            _waitingForOutputConfirmTransactionId = message.getTransactionId();
        }
    }

    /**
     * Same pattern for the packed configs: skipped when only offline-available, and a successful
     * send arms the config retry and confirmation.
     */
    private void pushConfigStates() {
        if (_link.spsPanelAvailableOffline && !_link.isSpsConnected()) {
            return;
        }
        MessageNetwork message = MessageNetwork.spsSetConfigRequest(_configStates);

        boolean sent = _link.sendMessage(message);
        if (sent) {
            MainViewModel.i.log(Log.DEBUG, TAG, "Setting config states");
            _lastConfigPushTime = TimeUtil.elapsedTimeSeconds();
            _waitingForConfigConfirm = true;
            _waitingForConfigConfirmTransactionId = message.getTransactionId();
        }
    }

    /**
     * Same pattern for the mode number; a mode confirmation arrives as a set-config response and
     * is matched there by this transaction id.
     */
    private void pushModeState() {
        if (_link.spsPanelAvailableOffline && !_link.isSpsConnected()) {
            return;
        }
        MessageNetwork message = MessageNetwork.spsSetModeRequest(_modeState);

        boolean sent = _link.sendMessage(message);
        if (sent) {
            _lastModePushTime = TimeUtil.elapsedTimeSeconds();
            _waitingForModeConfirm = true;
            _waitingForModeConfirmTransactionId = message.getTransactionId();
        }
    }

    /**
     * Runs every 250 ms on the UI thread while polling; does nothing unless the panel is connected
     * and not in offline-available mode, which also stops the flash countdown.
     */
    private void updateTimeout() {
        if (_link == null) {
            return;
        }

        if (!_link.isSpsConnected() || _link.spsPanelAvailableOffline) {
            return;
        }

        double now = TimeUtil.elapsedTimeSeconds();

        // Example: after a reset, 0.5 becomes 0.25 on the first tick and 0.0 on the second, which
        // hides the overlay again.
        if (_flashTimeRemaining > 0.0) {
            _editFlashLayout.setVisibility(View.VISIBLE);
            _flashTimeRemaining = Math.max(0.0, _flashTimeRemaining - 0.25);
            if (_flashTimeRemaining == 0.0) {
                _editFlashLayout.setVisibility(View.INVISIBLE);
            }
        }

        // Resend unconfirmed requests first, otherwise poll the panel state.
        if (_waitingForConfigConfirm && now - _lastConfigPushTime >= 0.5) {
            pushConfigStates();
        } else if (_waitingForOutputConfirm && now - _lastOutputPushTime >= 0.5) {
            pushOutputStates();
        } else if (_waitingForModeConfirm && now - _lastModePushTime >= 0.5) {
            pushModeState();
        } else if (now - _lastUpdateRequestTime >= 0.25) {
            // The output request is skipped while an output push is unconfirmed, and the config
            // request while a config or mode push is unconfirmed, so a poll cannot bring back
            // values about to change; the poll time only advances when something was sent, so a
            // failed send retries on the next tick.
            boolean sent = false;
            if (!_waitingForOutputConfirm) {
                if (_link.sendMessage(MessageNetwork.spsGetOutputRequest())) {
                    MainViewModel.i.log(Log.DEBUG, TAG, "Requested sps output states");
                    sent = true;
                }
            }
            if (!_waitingForConfigConfirm && !_waitingForModeConfirm) {
                if (_link.sendMessage(MessageNetwork.spsGetConfigRequest())) {
                    MainViewModel.i.log(Log.DEBUG, TAG, "Requested sps config states");
                    sent = true;
                }
            }
            if (sent) {
                _lastUpdateRequestTime = now;
            }
        }
    }

    /**
     * Rebuilds the label rows in the order the label click handler decodes: the new-label row, the
     * default labels, then custom labels sorted case-insensitively and marked custom so they show
     * a delete button.
     */
    private void reloadLabelTable() {
        if (_labelItemAdapter != null) {
            _labelItemAdapter.clear();
        }

        _labelListItems.clear();
        _labelListItems.add(new LabelItem(_activity, "NEW LABEL >", true, false));
        for (String label : _defaultLabels) {
            LabelItem item = new LabelItem(_activity, label, false, false);
            _labelListItems.add(item);
        }

        if (_customLabelSet != null) {
            String[] sorted = new String[_customLabelSet.size()];
            sorted = _customLabelSet.toArray(sorted);
            Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
            for (String customLabel : sorted) {
                LabelItem item = new LabelItem(_activity, customLabel, false, true);
                _labelListItems.add(item);
            }
        }
    }

    /**
     * Rebuilds the action rows from kActionMainList; the action click handler reads the chosen
     * row's action by position.
     */
    private void reloadActionTable() {
        if (_actionItemAdapter != null) {
            _actionItemAdapter.clear();
        }

        _actionListItems.clear();

        for (Action action : kActionMainList) {
            ActionItem item = new ActionItem(_activity, action);
            _actionListItems.add(item);
        }
    }

    /**
     * One row per channel 0-7; rows hold only the channel index and read labels, configs and
     * visibility from the fragment's arrays each time they are drawn.
     */
    private void reloadEditTable() {
        if (_editItemAdapter != null) {
            _editItemAdapter.clear();
        }

        _editListItems.clear();

        for (int i = 0; i < 8; ++i) {
            EditItem item = new EditItem(_activity, i);
            _editListItems.add(item);
        }
    }

    /**
     * Base row type holding the Context; the delete button in custom label rows is created from
     * it.
     */
    public static class Item {
        protected final Context context;

        public Item(Context ctx) {
            context = ctx;
        }
    }

    /**
     * Label row: showDisclosure marks the new-label row and isCustom marks labels from the custom
     * set, which are drawn in italics with a delete button.
     */
    public static class LabelItem extends Item {
        protected final String title;
        protected final boolean showDisclosure;
        protected final boolean isCustom;

        public LabelItem(Context ctx, String title, boolean showDisclosure, boolean isCustom) {
            super(ctx);
            this.title = title;
            this.showDisclosure = showDisclosure;
            this.isCustom = isCustom;
        }
    }

    public class LabelItemAdapter extends ItemArrayWrapper<LabelItem> {
        public LabelItemAdapter(Context ctx, ArrayList<LabelItem> arr) {
            super(ctx, arr);
        }

        /**
         * Inflates a fresh row on every call instead of reusing convertView, so the delete button
         * added below is never stacked onto a recycled row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LabelItem item = items.get(position);

            if (item == null) {
                return convertView;
            }

            convertView = inflater.inflate(R.layout.list_item, parent, false);

            if (convertView == null) {
                return null;
            }

            TextView title = (TextView) convertView.findViewById(R.id.list_item_title);

            if (title != null) {
                title.setText(item.title);
                title.setTextColor(0xFFFFFFFF);
                title.setTypeface(null, item.isCustom ? Typeface.ITALIC : Typeface.NORMAL);
            }

            LinearLayout accessory = (LinearLayout) convertView.findViewById(R.id.list_item_accessory);
            if (accessory != null) {
                // Custom labels get a 44 x 44 delete button that removes the label from the set,
                // persists the set and rebuilds the rows on the UI thread; a channel already using
                // that label keeps its text.
                if (item.isCustom) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(44, 44);
                    ImageButton button = new ImageButton(context, null);
                    button.setLayoutParams(params);
                    button.setBackgroundResource(R.drawable.sps_sps_delete);
                    button.setSoundEffectsEnabled(true);
                    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    button.setOnClickListener(view -> {
                        if (_customLabelSet != null) {
                            _customLabelSet.remove(item.title);
                            _mainViewModel.sharedSettings.edit().putStringSet(_customLabelsKey, _customLabelSet).apply();
                            _activity.runOnUiThread(DashboardSwitchFragment.this::reloadLabelTable);
                        }
                    });
                    button.setEnabled(true);
                    button.setVisibility(View.VISIBLE);
                    accessory.addView(button);
                    accessory.setVisibility(View.VISIBLE);
                } else {
                    if (item.showDisclosure) {
                        accessory.setVisibility(View.INVISIBLE);
                    } else {
                        accessory.setVisibility(View.INVISIBLE);
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Action row: holds one action from kActionMainList, shown by its localized name.
     */
    public static class ActionItem extends Item {
        protected final Action action;

        public ActionItem(Context ctx, Action action) {
            super(ctx);
            this.action = action;
        }
    }

    public class ActionItemAdapter extends ItemArrayWrapper<ActionItem> {
        public ActionItemAdapter(Context ctx, ArrayList<ActionItem> arr) {
            super(ctx, arr);
        }

        /**
         * Inflates a fresh row for each call and shows the row's action through nameForAction.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ActionItem item = items.get(position);

            if (item == null) {
                return convertView;
            }

            convertView = inflater.inflate(R.layout.list_item, parent, false);

            if (convertView == null) {
                return null;
            }

            TextView title = (TextView) convertView.findViewById(R.id.list_item_title);

            if (title != null) {
                title.setText(nameForAction(item.action));
                title.setTextColor(0xFFFFFFFF);
            }
            return convertView;
        }
    }


    /**
     * Edit row: holds only the channel index 0-7 that the adapter uses to read and change
     * per-channel state.
     */
    public static class EditItem extends Item {
        protected final int channelReference;

        public EditItem(Context ctx, int channelReference) {
            super(ctx);
            this.channelReference = channelReference;
        }
    }

    public class EditItemAdapter extends ItemArrayWrapper<EditItem> {
        public EditItemAdapter(Context ctx, ArrayList<EditItem> arr) {
            super(ctx, arr);
        }

        /**
         * Builds one channel's edit row from _editConfigStates, _namedLabels and _visibilityState;
         * every control writes back into those arrays, and changes reach the panel only on save,
         * except the test button, which pushes at once.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            EditItem item = items.get(position);

            if (item == null) {
                return convertView;
            }

            convertView = inflater.inflate(R.layout.list_item_sps_edit, parent, false);

            if (convertView == null) {
                return null;
            }

            // The action is decoded from bits 3-7 of the working config, and the raw value
            // supplies the three mode bits for the checkboxes.
            Action action = Action.fromVal((_editConfigStates[item.channelReference] >> 3) & 31);
            int current = _editConfigStates[item.channelReference];

            Button test = (Button) convertView.findViewById(R.id.list_item_sps_edit_test_button);
            if (test != null) {
                // The test button holds the channel's output at 1 while pressed and sets it back
                // to 0 on release or cancel, each time with bitfield 255 and an immediate push;
                // returning true makes the button consume the whole gesture.
                test.setOnTouchListener((view, event) -> {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            MainViewModel.i.log(Log.DEBUG, DashboardSwitchFragment.this.TAG, "TEST: ACTION_DOWN");

                            _outputStates[item.channelReference] = 1;
                            _outputBitfield = 255;
                            pushOutputStates();

                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            MainViewModel.i.log(Log.DEBUG, DashboardSwitchFragment.this.TAG, "TEST: ACTION_UP/ACTION_CANCEL");

                            _outputStates[item.channelReference] = 0;
                            _outputBitfield = 255;
                            pushOutputStates();
                            break;
                        default:
                            MainViewModel.i.log(Log.DEBUG, DashboardSwitchFragment.this.TAG, String.format(Locale.US, "TEST: %d", event.getAction()));
                            break;
                    }
                    return true;
                });
            }

            CheckBox checkBox_1 = (CheckBox) convertView.findViewById(R.id.list_item_sps_edit_mode_1_checkbox);
            // Mode checkboxes are shown only for NONE and PANEL_SWITCH, the actions whose mode
            // bits the action picker keeps.
            int modeVisibility = action == Action.NONE || action == Action.PANEL_SWITCH ? View.VISIBLE : View.INVISIBLE;
            if (checkBox_1 != null) {
                checkBox_1.setVisibility(modeVisibility);
                // The checked state is set before the listener is attached, and the row is freshly
                // inflated, so setting up the row never marks the editor modified.
                checkBox_1.setChecked((current & 1) > 0);
                checkBox_1.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    _modified = true;

                    int actionBits = (_editConfigStates[item.channelReference] >> 3 & 31);
                    int mode = _editConfigStates[item.channelReference];
                    if (isChecked) {
                        // Mode box 1 sets or clears bit 0 while keeping the other two mode bits
                        // and the action bits: config 131, mode 3 with PANEL_SWITCH, unchecked
                        // gives (131 & 6) | 16 << 3 = 2 | 128 = 130.
                        mode = mode & 7 | 1;
                    } else {
                        mode = mode & 6;
                    }

                    _editConfigStates[item.channelReference] = mode | actionBits << 3;
                });
            }

            CheckBox checkBox_2 = (CheckBox) convertView.findViewById(R.id.list_item_sps_edit_mode_2_checkbox);
            if (checkBox_2 != null) {
                checkBox_2.setVisibility(modeVisibility);
                checkBox_2.setChecked((current & 2) > 0);
                checkBox_2.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    _modified = true;

                    int actionBits = (_editConfigStates[item.channelReference] >> 3 & 31);
                    int mode = _editConfigStates[item.channelReference];
                    if (isChecked) {
                        // Mode box 2 works on bit 1, clearing it with mask 5, e.g. 130 unchecked
                        // gives (130 & 5) | 128 = 0 | 128 = 128.
                        mode = mode & 7 | 2;
                    } else {
                        mode = mode & 5;
                    }

                    _editConfigStates[item.channelReference] = mode | actionBits << 3;
                });
            }

            CheckBox checkBox_3 = (CheckBox) convertView.findViewById(R.id.list_item_sps_edit_mode_3_checkbox);
            if (checkBox_3 != null) {
                checkBox_3.setVisibility(modeVisibility);
                checkBox_3.setChecked((current & 4) > 0);
                checkBox_3.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    _modified = true;

                    int actionBits = (_editConfigStates[item.channelReference] >> 3 & 31);
                    int mode = _editConfigStates[item.channelReference];
                    // Mode box 3 works on bit 2, clearing it with mask 3, e.g. 128 checked gives
                    // (128 & 7 | 4) | 128 = 132.
                    if (isChecked) {
                        mode = mode & 7 | 4;
                    } else {
                        mode = mode & 3;
                    }

                    _editConfigStates[item.channelReference] = mode | actionBits << 3;
                });
            }

            LinearLayout actionContainer = (LinearLayout) convertView.findViewById(R.id.list_item_sps_edit_action_container);
            if (actionContainer != null) {
                // Opens the action picker for this row's channel; the picker's choice rewrites
                // that channel's working config.
                actionContainer.setOnClickListener(view -> {
                    _activeChannelIndex = item.channelReference;
                    reloadActionTable();
                    _showingActionTable = true;
                    _actionContainer.setVisibility(View.VISIBLE);
                });
            }

            TextView actionTextView = (TextView) convertView.findViewById(R.id.list_item_sps_edit_action_textview);
            if (actionTextView != null) {

                actionTextView.setText(nameForAction(action));
            }

            LinearLayout labelContainer = (LinearLayout) convertView.findViewById(R.id.list_item_sps_edit_label_container);
            if (labelContainer != null) {
                // Opens the label picker for this row's channel; the picker's choice replaces that
                // channel's entry in _namedLabels.
                labelContainer.setOnClickListener(view -> {
                    _activeChannelIndex = item.channelReference;
                    reloadLabelTable();
                    _showingLabelTable = true;
                    _labelContainer.setVisibility(View.VISIBLE);
                });
            }

            TextView labelTextView = (TextView) convertView.findViewById(R.id.list_item_sps_edit_label_textview);
            if (labelTextView != null) {
                labelTextView.setText(_namedLabels[item.channelReference]);
            }

            CheckBox visibilityCheckbox = (CheckBox) convertView.findViewById(R.id.list_item_sps_edit_visibility_checkbox);
            if (visibilityCheckbox != null) {
                // The visibility checkbox is shown only for PANEL_SWITCH, the only action
                // layoutChannels displays; changes go straight into _visibilityState, which
                // restoreSnapshot can revert.
                visibilityCheckbox.setVisibility(action == Action.PANEL_SWITCH ? View.VISIBLE : View.INVISIBLE);
                visibilityCheckbox.setChecked(_visibilityState[item.channelReference]);
                visibilityCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    _modified = true;
                    _visibilityState[item.channelReference] = isChecked;
                });
            }

            LinearLayout channelLabelContainer = (LinearLayout) convertView.findViewById(R.id.list_item_sps_edit_channel_label_container);
            if (channelLabelContainer != null) {
                // Channels are grouped in pairs, 0-1, 2-3, 4-5 and 6-7, each pair with its own
                // background color.
                if (item.channelReference < 2) {
                    channelLabelContainer.setBackgroundColor(0xFFFFFFFE);
                } else if (item.channelReference < 4) {
                    channelLabelContainer.setBackgroundColor(0xFFFFDA1B);
                } else if (item.channelReference < 6) {
                    channelLabelContainer.setBackgroundColor(0xFFD8232A);
                } else {
                    channelLabelContainer.setBackgroundColor(0xFF005698);
                }
            }

            TextView channelReferenceLetter = (TextView) convertView.findViewById(R.id.list_item_sps_edit_channel_label_letter_textview);
            if (channelReferenceLetter != null) {
                // Letters A to D name the pair and are offset down for even channels and up for
                // odd ones; the number beside them is the channel index plus one, so channel 5
                // shows C and 6.
                channelReferenceLetter.setTranslationY(item.channelReference % 2 == 0 ? getPx(27) : -getPx(33));

                if (item.channelReference < 2) {
                    channelReferenceLetter.setText("A");
                    channelReferenceLetter.setTextColor(0xFF000000);
                } else if (item.channelReference < 4) {
                    channelReferenceLetter.setText("B");
                    channelReferenceLetter.setTextColor(0xFF000000);
                } else if (item.channelReference < 6) {
                    channelReferenceLetter.setText("C");
                    channelReferenceLetter.setTextColor(0xFFFFFFFF);
                } else {
                    channelReferenceLetter.setText("D");
                    channelReferenceLetter.setTextColor(0xFFFFFFFF);
                }
            }

            TextView channelReferenceNumber = (TextView) convertView.findViewById(R.id.list_item_sps_edit_channel_label_number_textview);
            if (channelReferenceNumber != null) {
                channelReferenceNumber.setText(String.format(Locale.US, "%d", item.channelReference + 1));
                if (item.channelReference < 2) {
                    channelReferenceNumber.setTextColor(0xFF000000);
                } else if (item.channelReference < 4) {
                    channelReferenceNumber.setTextColor(0xFF000000);
                } else if (item.channelReference < 6) {
                    channelReferenceNumber.setTextColor(0xFFFFFFFF);
                } else {
                    channelReferenceNumber.setTextColor(0xFFFFFFFF);
                }
            }

            return convertView;
        }
    }

    /**
     * Rebuilds the edit rows, shows the editor and refreshes the header mode names through
     * updateUI; a screen event is sent only when analytics is configured.
     */
    private void presentPreferences() {
        if (_showingPreferences)
            return;

        reloadEditTable();
        _showingPreferences = true;
        _editContainer.setVisibility(View.VISIBLE);
        updateUI();

        if (_mainViewModel.firebaseAnalytics != null) {
            _mainViewModel.sendEventWithCategory("screen view", "lighting_panel_1_edit", "lighting_panel_1_edit", null);
        }
    }

    /**
     * Clears the modified flag and hides the editor, then re-runs layoutChannels, since visibility
     * and actions may have changed; layoutChannels returns early unless _showingPreferences is
     * already false, which is why the flag is cleared first.
     */
    private void dismissPreferences() {
        if (!_showingPreferences) {
            return;
        }

        _showingPreferences = false;
        _modified = false;
        _editContainer.setVisibility(View.GONE);
        _activity.runOnUiThread(this::layoutChannels);

        if (_mainViewModel.firebaseAnalytics != null) {
            _mainViewModel.sendEventWithCategory("screen view", _trackingTitle, _trackingTitle, null);
        }
    }

    /**
     * Restores visibility, configs, outputs and bitfield from the snapshot taken when the editor
     * opened, pushing configs before outputs; both pushes are skipped when the panel is only
     * available offline.
     */
    private void restoreSnapshot() {
        _visibilityState = _visibilitySnapshot.clone();
        _configStates = _configStatesSnapshot.clone();
        pushConfigStates();
        _outputStates = _outputStatesSnapshot.clone();
        _outputBitfield = _outputBitfieldSnapshot;
        pushOutputStates();
    }

    /**
     * Two passes under the lock: the first parks hidden channels off screen and counts the visible
     * ones, and the second spreads the visible ones evenly across the width. Does nothing while
     * the editor is showing.
     */
    private void layoutChannels() {
        if (_showingPreferences) {
            return;
        }

        _switchViewsLock.lock();
        int i = 0;
        int show = 0;
        boolean[] shown = new boolean[8];
        int j = 0;
        for (SPSSwitchView view : _switchViews) {
            // A channel shows only when its visibility flag is set and its applied action is
            // PANEL_SWITCH; the working copy is not consulted.
            boolean visible = _visibilityState[i] && Action.fromVal((_configStates[i] >> 3) & 31) == Action.PANEL_SWITCH;
            if (!visible) {
                // Move hidden channels off the right edge.
                int channelWidth = _width / 8;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.leftMargin = _width;
                lp.rightMargin = _width + channelWidth;
                lp.topMargin = 0;
                lp.bottomMargin = 0;
                lp.setMarginStart(lp.leftMargin);
                lp.setMarginEnd(lp.rightMargin);
                view.setLayoutParams(lp);
                view.setAlpha(0f);
            } else {
                ++show;
            }
            shown[i] = visible;
            ++i;
        }
        if (show > 0) {
            // Spread the visible channels evenly across the width.
            int channelWidth = _width / 8;
            // Example: _width 800 with three visible channels gives channelWidth 100, space 500
            // and margin 125, so the left margins are 125, 350 and 575 and the last right margin
            // is 800 - 675 = 125.
            int space = _width - (show * channelWidth);
            int margin = space / (show + 1);
            int x = 0;

            for (SPSSwitchView view : _switchViews) {
                boolean visible = shown[j];
                if (visible) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    lp.leftMargin = margin + (channelWidth + margin) * x;
                    lp.rightMargin = _width - (lp.leftMargin + channelWidth);
                    lp.topMargin = 0;
                    lp.bottomMargin = 0;
                    lp.setMarginStart(lp.leftMargin);
                    lp.setMarginEnd(lp.rightMargin);
                    view.setLayoutParams(lp);
                    view.setAlpha(1f);
                    ++x;
                }
                ++j;
            }
        }
        _switchViewsLock.unlock();

        // Refreshes labels, lights and mode indicators after every layout.
        updateUI();
    }

    /**
     * Does nothing until both a config and an output report have arrived. In the editor it
     * rebuilds the rows and header names; otherwise it sets the mode names, switch lights and mode
     * indicators.
     */
    private void updateUI() {
        if (!_receivedConfigState || !_receivedOutputState) {
            return;
        }

        if (_showingPreferences) {
            reloadEditTable();
            _editHeaderMode1TextView.setText(_modeNames[2]);
            _editHeaderMode2TextView.setText(_modeNames[0]);
            _editHeaderMode3TextView.setText(_modeNames[1]);
        }
        else {
            _modeTextView1.setText(_modeNames[2]);
            _modeTextView2.setText(_modeNames[0]);
            _modeTextView3.setText(_modeNames[1]);

            int i = 0;
            _switchViewsLock.lock();
            for (SPSSwitchView view : _switchViews) {
                // Switch lights only follow _outputStates once no output push awaits confirmation.
                if (!_waitingForOutputConfirm) {
                    view.setLighted(_outputStates[i] > 0);
                }
                ++i;
            }
            _switchViewsLock.unlock();

            // All three mode controls are reset to dim and off first, so at most one is
            // highlighted afterwards.
            _modeTextView1.setTextColor(0xFF7F7F7F);
            _modeTextView2.setTextColor(0xFF7F7F7F);
            _modeTextView3.setTextColor(0xFF7F7F7F);

            _modeImageView1.setImageResource(R.drawable.sps_sps_toggle_led_off);
            _modeImageView2.setImageResource(R.drawable.sps_sps_toggle_led_off);
            _modeImageView3.setImageResource(R.drawable.sps_sps_toggle_led_off);

            // The highlight follows the same mapping as the mode controls: mode 0 lights the
            // second control, 1 the third and 2 the first; with _appControl set, none is lit.
            if (!_appControl) {
                switch (_modeState) {
                    case 0:
                        _modeTextView2.setTextColor(0xFFffffff);
                        _modeImageView2.setImageResource(R.drawable.sps_sps_toggle_led_on);
                        break;
                    case 1:
                        _modeTextView3.setTextColor(0xFFffffff);
                        _modeImageView3.setImageResource(R.drawable.sps_sps_toggle_led_on);
                        break;
                    case 2:
                        _modeTextView1.setTextColor(0xFFffffff);
                        _modeImageView1.setImageResource(R.drawable.sps_sps_toggle_led_on);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Cancels any running timer first, so at most one polls; starts only when connected, firing
     * after 250 ms and then every 250 ms on a non-daemon Timer.
     */
    private void startPolling() {
        stopPolling();
        if (!_link.isSpsConnected()) {
            return;
        }

        _updateTimerTask = new updateTimerTask();

        _updateTimer = new Timer(false);
        _updateTimer.schedule(_updateTimerTask, 250, 250);
    }

    /**
     * Cancels both timer and task and drops the references, so a later startPolling creates fresh
     * ones.
     */
    private void stopPolling() {
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            _updateTimer = null;
            _updateTimerTask = null;
        }
    }

    /**
     * With the panel offline-available or disconnected, polling stops and the blocking overlay
     * shows unless offline-available. When connected but the reported board type is not the switch
     * panel, the screen pops back; otherwise polling starts and the overlay hides.
     */
    private void spsStatusChanged() {
        if (_link.spsPanelAvailableOffline || !_link.isSpsConnected()) {
            stopPolling();
            _blockingView.setVisibility(_link.spsPanelAvailableOffline ? View.GONE : View.VISIBLE);
        } else {
            if (_link.spsVersion != null && _link.spsVersion.brd_type != GarmevelMessage.BoardType.BRD_SPS) {
                if (_activity == null) {
                    return;
                }

                FragmentManager fragmentManager = _activity.getSupportFragmentManager();

                if (underGarage())
                    fragmentManager.popBackStack("GarageFragment", 0);
                else {
                    notifyDashboard();
                    fragmentManager.popBackStack("DashboardFragment", 0);
                }
            } else {
                startPolling();
                _blockingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void spsSwitchChannelDidSelectSwitchButton(SPSSwitchView toggle) {
        // The requested state is the opposite of what the view currently shows, so an unlit switch
        // asks for 1 and a lit one for 0.
        int ch = toggle.channelReference;
        _outputStates[ch] = toggle.getLighted() ? 0 : 1;

        _outputBitfield = 0;
        // The bitfield marks channels whose action is PANEL_SWITCH or NONE; with the default
        // configs, channels 0-4 and 6 give 1 + 2 + 4 + 8 + 16 + 64 = 95.
        for (int i = 0; i < 8; ++i) {
            Action action = Action.fromVal((_configStates[i] >> 3) & 31);
            if (action == Action.PANEL_SWITCH || action == Action.NONE) {
                int bit = 1 << i;
                _outputBitfield |= bit;
            }
        }

        pushOutputStates();
        // When only offline-available, the push above sends nothing, so the view is refreshed
        // straight from local state.
        if (_link.spsPanelAvailableOffline && !_link.isSpsConnected()) {
            _activity.runOnUiThread(this::updateUI);
        }
    }

    /**
     * Handles panel messages from the link; UI refreshes are posted with runOnUiThread, while
     * first-time layoutChannels calls run in place.
     */
    @Override
    public void handleMessage(GarmevelMessage message) {
        if (message instanceof MessageNetwork) {
            MessageNetwork net = (MessageNetwork) message;

            byte[] transparentData = net.transparentData;
            // Ignores messages with fewer than 10 bytes of transparent data, a missing datagram or
            // node header, or datagram node types other than 0xE for the destination and 0xB for
            // the source.
            if (transparentData == null || transparentData.length < 10) {
                return;
            }

            MessageNetwork.DatagramHeader datagramHeader = net.getDatagramHeader();
            if (datagramHeader == null || datagramHeader.destAddress.nodeType != 0xE || datagramHeader.sourceAddress.nodeType != 0xB) {
                return;
            }

            MessageNetwork.NodeHeader nodeHeader = net.getNodeHeader();
            if (nodeHeader == null) {
                return;
            }

            // Dispatches on packet id: 0x111 carries a config report, 0x112 a set-config response,
            // 0x113 an output report and 0x114 a set-output response; other ids are ignored.
            switch (nodeHeader.packetId) {
                case 0x111:
                    // Config reports are ignored while the editor is showing or pending, so they
                    // cannot change state the editor has snapshotted.
                    if (!_showingPreferences && !_shouldShowPreferences) {
                        MessageNetwork.SpsConfigResponse configResponse = net.getSpsConfigResponse();
                        if (configResponse != null) {
                            boolean update = false;
                            // Configs are copied only when no config push awaits confirmation, and
                            // the mode only when no mode push does, so a pending change is not
                            // overwritten by the panel's current values.
                            if (!_waitingForConfigConfirm) {
                                System.arraycopy(configResponse.config, 0, _configStates, 0, 8);
                                update = true;
                                // The first config report triggers the first layout if an output
                                // report has already arrived; the 0x113 branch covers the opposite
                                // order.
                                if (!_receivedConfigState) {
                                    _receivedConfigState = true;
                                    if (!_showingPreferences && _receivedOutputState) {
                                        layoutChannels();
                                    }
                                }
                            }
                            if (!_waitingForModeConfirm) {
                                _modeState = configResponse.mode;
                                update = true;
                            }

                            if (update) {
                                _activity.runOnUiThread(this::updateUI);
                            }
                        }
                    }
                    break;
                case 0x112:
                    MainViewModel.i.log(Log.DEBUG, TAG, "Received set config states response");

                    // A matching transaction id ends the config wait; if opening the editor was
                    // deferred, it opens now.
                    if (_waitingForConfigConfirm) {
                        if (net.getTransactionId() == _waitingForConfigConfirmTransactionId) {
                            MainViewModel.i.log(Log.DEBUG, TAG, "Received set config states response - matching confirm transaction id");
                            _waitingForConfigConfirm = false;

                            if (_shouldShowPreferences) {
                                _shouldShowPreferences = false;
                                presentPreferences();
                            }
                        } else {
                            MainViewModel.i.log(Log.DEBUG, TAG, "Received set config states response - non-matching confirm transaction id");
                        }
                    }
                    // Mode pushes are confirmed through the same response, by matching the mode
                    // transaction id instead.
                    if (_waitingForModeConfirm) {
                        if (net.getTransactionId() == _waitingForModeConfirmTransactionId) {
                            _waitingForModeConfirm = false;
                        }
                    }
                    break;
                case 0x113:
                    // Output reports are ignored while the editor is showing or pending, or while
                    // any output or config push awaits confirmation.
                    if (!_showingPreferences && !_shouldShowPreferences && !_waitingForOutputConfirm && !_waitingForConfigConfirm) {
                        MessageNetwork.SpsOutputResponse outputResponse = net.getSpsOutputResponse();
                        if (outputResponse != null) {
                            _outputBitfield = outputResponse.bitfield;
                            _outputStates = outputResponse.states.clone();
                            // A nonzero reported bitfield marks app control, which turns off the
                            // mode highlights in updateUI.
                            _appControl = _outputBitfield > 0 ? true : false;

                            if (!_receivedOutputState) {
                                _receivedOutputState = true;
                                if (!_shouldShowPreferences && _receivedConfigState) {
                                    layoutChannels();
                                }
                            }
                            _activity.runOnUiThread(this::updateUI);
                        }
                    }
                    break;
                case 0x114:
                    // The output wait is only matched against this response while no config push
                    // is pending.
                    if (!_waitingForConfigConfirm) {
                        if (net.getTransactionId() == _waitingForOutputConfirmTransactionId) {
                            MainViewModel.i.log(Log.DEBUG, TAG, "Received set output states response - matching confirm transaction id");
                            _waitingForOutputConfirm = false;
                        } else {
                            MainViewModel.i.log(Log.DEBUG, TAG, "Received set output states response - non-matching confirm transaction id");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the status-change notification is handled, and spsStatusChanged runs on the UI thread
     * because it changes overlay visibility and the timer.
     */
    @Override
    public void handleNotification(String name, HashMap<String, Object> dict) {
        if ("TLSpsStatusChangedNotification".equals(name)) {
            _activity.runOnUiThread(this::spsStatusChanged);
        }
    }

    /**
     * Renames one mode by its index in _modeNames; input capitalizes words and is capped at 16
     * characters, with the current name as hint. A non-empty name has ";" replaced by a space, is
     * persisted at once, marks the editor modified and refreshes the view; empty input and cancel
     * change nothing.
     */
    private void editModeName(int mode) {
        if (_activity == null) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
        EditText editText = new EditText(_activity);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        editText.setHint(_modeNames[mode]);
        dialogBuilder.setTitle(R.string.Alert_EditModeName_Title);
        dialogBuilder.setView(editText);
        dialogBuilder.setPositiveButton(R.string.Button_Save, (dialogInterface, which) -> {
            Editable value = editText.getText();
            if (null != value) {
                String newValue = value.toString();

                if (!newValue.isEmpty()) {
                    newValue = newValue.replace(";", " ");
                    _modeNames[mode] = newValue;
                    String modeNameString = TextUtils.join(";", _modeNames);
                    _mainViewModel.sharedSettings.edit().putString(_modeNamesKey, modeNameString).apply();
                    _modified = true;

                    _activity.runOnUiThread(this::updateUI);
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.Button_Cancel, (dialogInterface, which) -> {});
        dialogBuilder.show();
    }
}
