/*
 * Lists pending firmware updates for the devices linked through the transmitter, lets the user
 * switch each one on or off, and passes the enabled ones to FirmwarePerformUpdateFragment. A
 * refresh runs a message exchange in this order: get mode, switch to config mode, optionally reset
 * the receiver's model revision, read the route table and any device tables, then return to run
 * mode. One shared response timer covers each step, and when it fires it either retries a mode
 * change or ends the sync. _syncInProgress gates most incoming messages. _sortedUpdates, rebuilt
 * by reloadData, feeds the list, the update button and the Back lock, while repeating timers check
 * voltage and Back as long as the fragment is resumed.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageCompletionResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetModeRequest;
import com.garmevel.traxxaslink.bart.message.MessageGetModeResponse;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.MessageProvisioningReadDeviceTableRequest;
import com.garmevel.traxxaslink.bart.message.MessageProvisioningReadDeviceTableResponse;
import com.garmevel.traxxaslink.bart.message.MessageProvisioningReadRouteTableRequest;
import com.garmevel.traxxaslink.bart.message.MessageProvisioningReadRouteTableResponse;
import com.garmevel.traxxaslink.bart.message.MessageSetModelTypeRequest;
import com.garmevel.traxxaslink.bart.message.MessageSetModelTypeResponse;
import com.garmevel.traxxaslink.bart.message.MessageSetSystemModeRequest;
import com.garmevel.traxxaslink.bart.message.MessageSetSystemModeResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.firmware.FirmwareDevice;
import com.garmevel.traxxaslink.firmware.FirmwareVersionMonster;
import com.garmevel.traxxaslink.traxxasdb.TLHWReceiver;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This view is used to communicate with the linked vehicle and display the firmware update status.
 */

public class FirmwareUpdatesFragment extends GarmevelFragment implements NavBar.NavBarDelegate, GarmevelMessage.GarmevelMessageHandler, NotificationObserver {
    // Constants
    private static final float kTimeoutInSeconds = 4.0f;
    /**
     * Delay between run mode being confirmed and postSyncTimeout reloading the list and resuming
     * status observation; 0.5 becomes a 500 ms one-shot timer.
     */
    private static final float kPostSyncTimeoutInSeconds = 0.5f;
    /**
     * Response wait after each set-system-mode request. It is half the 4 second wait used for the
     * get-mode, route table, device table and model type steps.
     */
    private static final float kSystemModeDelay = 2.0f;
    /**
     * Limit on resends per mode change. timeout pre-increments the counter before comparing, so
     * expiries one, two and three each resend the request and the fourth expiry gives up and ends
     * the sync.
     */
    private static final int kModeRetryLimit = 3;

    // Instance members
    private final ArrayList<Item> _listItems = new ArrayList<>();
    /**
     * Adapter over _listItems, which holds one Item per entry of _sortedUpdates in the same order,
     * so a tapped list position also indexes the sorted devices.
     */
    private ItemAdapter _listItemAdapter = null;
    /**
     * Set when a network datagram matching the header filter in handleMessage arrives, at any time
     * and not only during a sync. updateUI then shows the power-down notice in place of the
     * upgrade button. onViewCreated clears it for each new view.
     */
    private boolean _userSelectedESCInstalledButton = false;
    /**
     * True once a route table response that requests no device tables, or a device table response,
     * has been handled. It is cleared when a new get-mode request goes out and must be true for
     * the smart upgrade panel to show.
     */
    private boolean _syncCompleted = false;
    /**
     * Guards startObserving and stopObserving so that the three status notifications are added or
     * removed only once per transition, however often either method is called.
     */
    private boolean _observing;

    private LinearLayout _modalContainer;
    private LinearLayout _mainContainer;
    private LinearLayout _overlayNoTXContainer;
    private LinearLayout _overlayScanningContainer;
    private LinearLayout _overlayLowVoltageContainer;
    private Button _mainButton;

    private LinearLayout _escSmartUpgradeContainer;
    private TextView _escSmartUpgradeTextView;
    private Button _escSmartUpgradeButton;

    /**
     * Set in onViewCreated so that only the first onResume after a view is created starts a
     * refresh; later resumes just redisplay the current data.
     */
    private boolean _firstView = false;
    /**
     * Stays false until onViewCreated has run. updateUI and setViewMode return at once while it is
     * false, because the views they touch are bound in onCreateView.
     */
    private boolean _inflated = false;
    /**
     * Set in onStart, and only when tester mode and the stored testing setting are both on. While
     * true, the Back lock is never applied and legacy ESC entries are not masked for receivers
     * that pass isTQi3RX.
     */
    private boolean _ignoreVersions = false;
    /**
     * Copied from the link's rxRevisionFF in onStart. While set, entering config mode first sends
     * a model type request with reset0 before the route table request. The first model type
     * response clears it, so the reset runs at most once per onStart.
     */
    private boolean _setToZeroes = false;
    /**
     * Devices shown in the list, rebuilt by reloadData in display order. It also drives the
     * enabled count, the update hand-off and the Back lock. Starting as an empty array lets those
     * readers run safely before the first reload.
     */
    FirmwareDevice[] _sortedUpdates = new FirmwareDevice[0];

    /**
     * Timeouts counted while waiting for run mode. It is reset to zero before each resumeRunMode
     * that follows a route table or device table response.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int _runModeRetryCount;
    /**
     * Same count for config mode, reset to zero when a get-mode response leads to
     * requestConfigMode.
     */
    private int _configModeRetryCount;
    /**
     * Mode whose confirmation is awaited. timeout uses it to choose a retry, and a successful
     * completion response passes it to handleNewSystemMode. It is null between the mode phases, so
     * a timer expiring during the table or reset steps ends the sync instead of retrying.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private GarmevelMessage.SystemMode _pendingSystemMode;

    /**
     * Main-looper handler used for the delayed status-change reactions in handleNotification;
     * onStop removes every callback still queued on it.
     */
    final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Each timer below pairs a java.util.Timer, whose background thread runs the task, with a
     * Handler made by the no-argument constructor on the thread that constructs the fragment. The
     * task posts its work to that handler so it runs on that looper instead of the timer thread.
     */
    private final Handler _timeoutTimerHandler = new Handler();
    private Timer _timeoutTimer = null;
    private FirmwareUpdatesFragment.timeoutTimerTask _timeoutTimerTask = null;
    private final Handler _voltageCheckTimerHandler = new Handler();
    private Timer _voltageCheckTimer = null;
    private FirmwareUpdatesFragment.voltageCheckTimerTask _voltageCheckTimerTask = null;
    private final Handler _canExitTimerHandler = new Handler();
    private Timer _canExitTimer = null;
    private FirmwareUpdatesFragment.canExitTimerTask _canExitTimerTask = null;
    private final Handler _postSyncDelayTimerHandler = new Handler();
    private Timer _postSyncDelayTimer = null;
    private FirmwareUpdatesFragment.postSyncDelayTimerTask _postSyncDelayTimerTask = null;
    /**
     * True while a refresh exchange runs. refreshUpdates returns early while it is set, and
     * handleMessage ignores every message other than network datagrams while it is clear.
     */
    private boolean _syncInProgress = false;

    /**
     * Sets the title resource and tracking name fields declared by the base fragment class.
     */
    public FirmwareUpdatesFragment() {
        super();
        _titleResourceId = R.string.Title_AvailableUpdates;
        _trackingTitle = "firmware_updates";
    }

    // - Fragment Life Cycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated properly.
        super.onCreateView(inflater, container, savedInstanceState);
        // Each container is null-checked and given its starting visibility: the main container
        // visible, and the modal container and all three overlays gone.
        View rootView = inflater.inflate(R.layout.fragment_firmware_updates, container, false);

        _mainContainer = rootView.findViewById(R.id.firmware_updates_main_container);
        if (_mainContainer != null)
            _mainContainer.setVisibility(View.VISIBLE);

        _modalContainer = rootView.findViewById(R.id.firmware_updates_modal_container);
        if (_modalContainer != null)
            _modalContainer.setVisibility(View.GONE);

        _overlayNoTXContainer = rootView.findViewById(R.id.firmware_updates_no_tx_overlay_container);
        if (_overlayNoTXContainer != null)
            _overlayNoTXContainer.setVisibility(View.GONE);

        _overlayLowVoltageContainer = rootView.findViewById(R.id.firmware_updates_low_voltage_overlay_container);
        if (_overlayLowVoltageContainer != null)
            _overlayLowVoltageContainer.setVisibility(View.GONE);

        _overlayScanningContainer = rootView.findViewById(R.id.firmware_updates_scanning_overlay_container);
        if (_overlayScanningContainer != null)
            _overlayScanningContainer.setVisibility(View.GONE);

        // ESC Smart Upgrade/Installed Button stuff
        _escSmartUpgradeContainer = rootView.findViewById(R.id.firmware_updates_smart_esc_upgrade_container);
        if (_escSmartUpgradeContainer != null) {
            _escSmartUpgradeTextView = rootView.findViewById(R.id.firmware_updates_smart_esc_upgrade_textview);
            _escSmartUpgradeButton = rootView.findViewById(R.id.firmware_updates_smart_esc_upgrade_button);
            if (_escSmartUpgradeButton != null) {
                _escSmartUpgradeButton.setOnClickListener((View view) -> {
                    // Sends the smart upgrade network request. The button hides only when
                    // sendMessage reports success, so a failed send leaves it visible and tappable
                    // again.
                    MessageNetwork message = MessageNetwork.smartUpgradeRequest();
                    if (_link.sendMessage(message))
                    {
                        // Hide the button once the request has been sent.
                        _escSmartUpgradeButton.setVisibility(View.GONE);
                    }
                });
            }
        }



        ListView listView = rootView.findViewById(R.id.firmware_updates_listview);
        if (listView != null) {
            _listItemAdapter = new ItemAdapter(getContext(), _listItems);
            listView.setAdapter(_listItemAdapter);

            // Tapping a row flips the enabled flag on the FirmwareDevice object itself. That is
            // the same instance held in the version monster's pending update map, so the choice
            // survives later reloadData calls.
            listView.setOnItemClickListener((AdapterView<?> parentView, View selectedItemView, int position, long id) -> {

                Item item = _listItems.get(position);
                item.firmwareDevice.enabled = !item.firmwareDevice.enabled;
                if (_activity != null) {
                    FirmwareUpdatesFragment.this._activity.runOnUiThread(() -> {
                        Toast.makeText(_activity, String.format(Locale.US, "%s %s", item.firmwareDevice.deviceName, item.firmwareDevice.enabled ? "enabled" : "disabled"), Toast.LENGTH_SHORT).show();
                        // Reloading rebuilds the rows so the icon and text colors reflect the new
                        // flag, and setViewMode recomputes the main button from the new enabled
                        // count.
                        reloadData();
                        setViewMode(ViewMode.Main);
                    });
                }
            });
        }

        _mainButton = rootView.findViewById(R.id.firmware_updates_button);
        if (_mainButton != null) {
            _mainButton.setVisibility(View.VISIBLE);
            // The button handler hops to the UI thread before updateTouched, which may build a
            // dialog.
            _mainButton.setOnClickListener((View v) -> {
                if (FirmwareUpdatesFragment.this._activity != null)
                    FirmwareUpdatesFragment.this._activity.runOnUiThread(FirmwareUpdatesFragment.this::updateTouched);
            });
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity can be null at the time onCreateView is called. We ensure it is set now.
        if (_activity == null)
            _activity = MainViewModel.i.getMainActivity();

        if (_activity != null)
            _activity.loadBackground(R.drawable.backgrounds_bart_blank_background_dark_2x);

        // Marks the view as usable and arms a refresh for the next onResume; any ESC-installed
        // notice from an earlier view is cleared.
        _firstView = true;
        _userSelectedESCInstalledButton = false;
        _inflated = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A previous voltage timer is cancelled before a new one starts, so repeated resumes never
        // stack timers. The check first runs after 1 second and then repeats every second.
        if (_voltageCheckTimer != null) {
            _voltageCheckTimer.cancel();
            _voltageCheckTimerTask.cancel();

            _voltageCheckTimer = null;
            _voltageCheckTimerTask = null;
        }
        _voltageCheckTimerTask = new FirmwareUpdatesFragment.voltageCheckTimerTask();
        _voltageCheckTimer = new Timer(false);
        _voltageCheckTimer.schedule(_voltageCheckTimerTask, 1000, 1000);

        // The Back lock check is rebuilt the same way and repeats every 500 ms, starting after 500
        // ms.
        if (_canExitTimer != null) {
            _canExitTimer.cancel();
            _canExitTimerTask.cancel();

            _canExitTimer = null;
            _canExitTimerTask = null;
        }
        _canExitTimerTask = new FirmwareUpdatesFragment.canExitTimerTask();
        _canExitTimer = new Timer(false);
        _canExitTimer.schedule(_canExitTimerTask, 500, 500);

        // Observation and a data reload come before the view mode is chosen, so the main button
        // reflects the current updates.
        startObserving();
        reloadData();

        if (_link.isLinkAvailable()) {
            setViewMode(ViewMode.Main);
        } else {
            setViewMode(ViewMode.NoTX);
        }
        if (_firstView) {
            _firstView = false;
            refreshUpdates();
        }
        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only allowed to do this in tester mode. Load from the shared settings.
        if (_mainViewModel.sharedSettings != null) {
            _ignoreVersions = _mainViewModel.testerMode() && _mainViewModel.sharedSettings.getBoolean("kKey_Testing_DisableFirmwareCheck", false);
        }

        if (_activity.navBar != null) {
            _activity.navBar.setVisibility(View.VISIBLE);
        }

        if (_mainViewModel.notificationCenter != null) {
            // These four notifications stay registered from onStart until onStop, unlike the three
            // status notifications that startObserving and stopObserving toggle around a sync.
            _mainViewModel.notificationCenter.addObserver(this, "TLAccessoryFirmwareUpdatesAvailableNotification");
            _mainViewModel.notificationCenter.addObserver(this, "TLAccessoryFirmwareUpdatesNotNeededNotification");
            _mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
            _mainViewModel.notificationCenter.addObserver(this, "TLAccessoryAttachedDevicesChangedNotification");
        }

        // Response classes routed to handleMessage. MessageSetModelTypeResponse is not in this
        // list; it is added only when the reset request is actually sent.
        _link.addHandler(this, MessageSetSystemModeResponse.class);
        _link.addHandler(this, MessageProvisioningReadRouteTableResponse.class);
        _link.addHandler(this, MessageProvisioningReadDeviceTableResponse.class);
        _link.addHandler(this, MessageCompletionResponse.class);
        _link.addHandler(this, MessageGetModeResponse.class);
        _link.addHandler(this, MessageNetwork.class);

        // Read on every start, so a revision change reported by the link re-arms the model
        // revision reset for the next sync.
        _setToZeroes = _link.rxRevisionFF;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Cancels both one-shot timers and status observation before the repeating timers and
        // message handlers, so no further retries or post-sync steps are scheduled from the timers
        // after stop.
        cancelPostSyncTimeout();
        stopObserving();
        cancelTimeout();

        if (_voltageCheckTimer != null) {
            _voltageCheckTimer.cancel();
            _voltageCheckTimerTask.cancel();

            _voltageCheckTimer = null;
            _voltageCheckTimerTask = null;
        }

        if (_canExitTimer != null) {
            _canExitTimer.cancel();
            _canExitTimerTask.cancel();

            _canExitTimer = null;
            _canExitTimerTask = null;
        }

        if (_mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.removeObserver(this, "TLAccessoryFirmwareUpdatesAvailableNotification");
            _mainViewModel.notificationCenter.removeObserver(this, "TLAccessoryFirmwareUpdatesNotNeededNotification");
            _mainViewModel.notificationCenter.removeObserver(this, "TLLinkAvailabilityChangedNotification");
            _mainViewModel.notificationCenter.removeObserver(this, "TLAccessoryAttachedDevicesChangedNotification");
        }
        _link.removeHandler(this, MessageSetSystemModeResponse.class);
        _link.removeHandler(this, MessageProvisioningReadRouteTableResponse.class);
        _link.removeHandler(this, MessageProvisioningReadDeviceTableResponse.class);
        _link.removeHandler(this, MessageCompletionResponse.class);
        _link.removeHandler(this, MessageGetModeResponse.class);
        _link.removeHandler(this, MessageNetwork.class);

        // Drops the delayed status-change reactions still queued on _handler so that they do not
        // run on a stopped fragment.
        _handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    // - Private
    private void updateUI() {
        // Called from reloadData, onResume and the status reactions; the guard covers calls made
        // before the panel views are bound.
        if (!_inflated ) {
            return;
        }

        // Determine if we have a cc2640 receiver attached.
        boolean hasCC2640 = (_link.isRxConnected() && GarmevelMessage.isTSMRX(_link.rxBoardType) && (_link.rxVersion != null) && (_link.rxVersion.major >= 4));

        // Determine if we have a vehicle that likely has an ESC needing upgrades.
        List<String> validModels = Arrays.asList("7708100001", "7707100001", "7708100002");
        // The vehicle's model version must exactly equal one entry of validModels. A missing
        // vehicle or model leaves mVersion null, which keeps the panel hidden.
        String mVersion = null;
        if (_link.vehicle != null) {
            TLVehicleModel m = _link.vehicle.get_model();
            if (m != null)
                mVersion = m.get_version();
        }

        boolean isEscSmartCapableVehicle = ((mVersion != null) && (!mVersion.isEmpty())
                && (validModels.contains(mVersion))
                && _link.isRxConnected() && GarmevelMessage.isTSMRX(_link.rxBoardType));


        // Select the appropriate UI
        if (_userSelectedESCInstalledButton) {
            // After the installed confirmation arrives, the text switches to the power-down notice
            // and the button hides; otherwise the button shows and the notice text stays hidden.
            _escSmartUpgradeTextView.setText(R.string.Label_PowerDownToProceed);
            _escSmartUpgradeTextView.setVisibility(View.VISIBLE);
            _escSmartUpgradeButton.setVisibility(View.GONE);
        } else {
            _escSmartUpgradeTextView.setText(R.string.AvailableUpdates_Notice_ESCUpgradeMayBeNeeded);
            _escSmartUpgradeTextView.setVisibility(View.GONE);
            _escSmartUpgradeButton.setVisibility(View.VISIBLE);
        }

        // Check for an existing esc
        boolean foundESC = false;
        // Scans the version monster's attached devices; finding any ESC among them hides the
        // panel.
        for (FirmwareDevice device : FirmwareVersionMonster.sharedInstance().attachedDevices.values()) {
            if (GarmevelMessage.isESC(device.deviceType)) {
                foundESC = true;
                break;
            }
        }

        // All four conditions are required: a connected receiver passing isTSMRX with major
        // version 4 or above, a listed vehicle model, no attached ESC and a finished sync. Before
        // the first sync of this view completes, the panel stays hidden.
        if (hasCC2640 && isEscSmartCapableVehicle && (!foundESC) && _syncCompleted) {
            _escSmartUpgradeContainer.setVisibility(View.VISIBLE);
        } else {
            _escSmartUpgradeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The array order sets the display order: transmitters, receivers, ESCs, the later ESC boards,
     * accessories, then the two board types at the end. A pending device whose type is not in the
     * array is never shown.
     */
    private void reloadData() {
        GarmevelMessage.BoardType validDeviceOrder[] = {

                // Transmitters
                GarmevelMessage.BoardType.BRD_BLE_TX,
                GarmevelMessage.BoardType.BRD_BLE_TX_SW21074,
                GarmevelMessage.BoardType.BRD_BLE_TX_SW21085,
                GarmevelMessage.BoardType.BRD_TX_CC2640_RADIO,

                // Receivers
                GarmevelMessage.BoardType.BRD_RX,
                GarmevelMessage.BoardType.BRD_RX32,
                GarmevelMessage.BoardType.BRD_TSM_RX_SW22008,
                GarmevelMessage.BoardType.BRD_TSM_RX_SW21073,
                GarmevelMessage.BoardType.BRD_TSM_RX_SW21086,
                GarmevelMessage.BoardType.BRD_RX_CC2640_RADIO,

                // ESCS
                GarmevelMessage.BoardType.BRD_GARMEVEL_8S_ESC,
                GarmevelMessage.BoardType.BRD_GARMEVEL_6S_ESC,
                GarmevelMessage.BoardType.BRD_GARMEVEL_4S_HO_ESC,
                GarmevelMessage.BoardType.BRD_GARMEVEL_4S_ESC,
                GarmevelMessage.BoardType.BRD_GARMEVEL_8S_ESC_NZ,
                GarmevelMessage.BoardType.BRD_GARMEVEL_6S_ESC_NZ,
                GarmevelMessage.BoardType.BRD_GARMEVEL_8S_ESC_G3,
                GarmevelMessage.BoardType.BRD_GARMEVEL_6S_ESC_G3,
                GarmevelMessage.BoardType.BRD_GARMEVEL_4SHO_ESC_G3,
                GarmevelMessage.BoardType.BRD_GARMEVEL_6S_ESC_G3A,

                // Special
                GarmevelMessage.BoardType.BRD_GARMEVEL_4S_ESC_G3,
                GarmevelMessage.BoardType.BRD_GARMEVEL_2S_ESC_G3,
                GarmevelMessage.BoardType.BRD_GARMEVEL_4SM_ESC_G4,
                GarmevelMessage.BoardType.BRD_GARMEVEL_4S_ESC_G4,

                // Accessories
                GarmevelMessage.BoardType.BRD_EXP,
                GarmevelMessage.BoardType.BRD_GPS_EXP_2,
                GarmevelMessage.BoardType.BRD_SPS,
                GarmevelMessage.BoardType.BRD_SPS_V2,

                // DTS Boards
                GarmevelMessage.BoardType.BRD_FINISH,
                GarmevelMessage.BoardType.BRD_STAGE,
        };

        ArrayList<FirmwareDevice> workingDevices = new ArrayList<>();
        HashMap<GarmevelMessage.BoardType, FirmwareDevice> devices = _mainViewModel.firmwareVersionMonster.pendingUpdates;
        boolean found_tqi3 = false;
        // The outer loop walks board types and the inner loop collects every pending device of
        // that type. Example: a pending ESC and a pending transmitter come out transmitter first,
        // whatever order the map yields them in.
        for(GarmevelMessage.BoardType b : validDeviceOrder) {
            for(FirmwareDevice d : devices.values()) {
                if (d.deviceType == b) {
                    workingDevices.add(d);
                    GarmevelMessage.isTQi3TX(d.deviceType);
                    // Sets found_tqi3 when any listed device is a receiver that passes isTQi3RX;
                    // that flag drives the legacy ESC masking below.
                    if (GarmevelMessage.isTQi3RX(d.deviceType)) {
                        found_tqi3 = true;
                    }
                }
            }
        }

        // Unless _ignoreVersions is set, if this is a tqi3 vehicle we mask off all legacy esc devices.
        if ((!_ignoreVersions) && found_tqi3) {
            // An explicit iterator allows entries to be removed while scanning the list.
            Iterator<FirmwareDevice> iterator = workingDevices.iterator();
            while (iterator.hasNext()) {
                FirmwareDevice device = iterator.next();
                if (GarmevelMessage.isLegacyESC(device.deviceType)) {
                    iterator.remove();
                }
            }
        }

        // The array is sized exactly to the list, so toArray fills that array in place and its
        // length equals the number of listed devices.
        _sortedUpdates = (workingDevices.toArray(_sortedUpdates = new FirmwareDevice[workingDevices.size()]));

        // Update the list view
        if ( _listItemAdapter != null ) {
            // Both the adapter and the backing list are cleared before one row per sorted device
            // is added in order, then the adapter is told the data changed.
            _listItemAdapter.clear();
        }
        _listItems.clear();
        for(FirmwareDevice d : _sortedUpdates) {
            _listItems.add(new Item(_activity, d));
        }
        if ( _listItemAdapter != null ) {
            _listItemAdapter.notifyDataSetChanged();
        }

        // Block back if not ignoring updates and we are connected with an available update.
        if (_link.firmwareUpdateRequired && _sortedUpdates.length > 0 && _link.isLinkAvailable() && ( !_ignoreVersions)) {
            _activity.backDisabled = true;
            _activity.navBar.showBackButton(false);
        } else {
            // Unlike updateBackButtonLock, this branch re-enables Back even while a response timer is
            // running.
            _activity.backDisabled = false;
            _activity.navBar.showBackButton(true);
        }

        // Ends by refreshing the smart upgrade panel, so every reload also re-evaluates it.
        updateUI();
    }

    /**
     * Acts only with a link and at least one enabled update. It clears each sorted device's
     * updated flag before the hand-off. With a receiver present the user must confirm in a dialog,
     * where Cancel does nothing; without one the update screen opens directly.
     */
    private void updateTouched() {
        if (_link.isLinkAvailable() && numberOfEnabledUpdates() > 0) {
            for (FirmwareDevice d : _sortedUpdates) {
                d.updated = false;
            }

            if (GarmevelMessage.isRX(_link.rxBoardType)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
                alert.setTitle(R.string.AvailableUpdates_Alert_Title);
                alert.setMessage(R.string.AvailableUpdates_Alert_Message);
                alert.setPositiveButton(R.string.Button_Proceed, (DialogInterface dialog, int which) -> {
                    if (_activity != null) {
                        FirmwareUpdatesFragment.this._activity.runOnUiThread(() -> {
                            cancelTimeout();
                            launchUpdateScreen();
                        });
                    }
                });
                alert.setNegativeButton(R.string.Button_Cancel, (DialogInterface dialog, int which) -> {
                });
                alert.show();
            } else {
                // The response timer is cancelled before leaving so that a pending sync step does
                // not fire its timeout after this screen is replaced.
                cancelTimeout();
                this.launchUpdateScreen();
            }
        }
    }

    private void setViewMode(ViewMode mode) {
        if ( !_inflated ) {
            return;
        }

        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Setting view mode to %s", mode.name()));

        // Any request other than NoTX made without a link is forced to NoTX, so callers may pass
        // Main without checking the link first.
        if (!_link.isLinkAvailable() && mode != ViewMode.NoTX) {
            MainViewModel.i.log(Log.WARN, TAG, "Warning! Set view mode called with something other than NoTX when there is no TX connection!");
            mode = ViewMode.NoTX;
        }

        // The main container becomes INVISIBLE rather than GONE, keeping its space in the layout.
        // The modal container shows for every mode except Main, and exactly one overlay matches
        // the mode, with none for Main.
        _mainContainer.setVisibility(mode == ViewMode.Main ? View.VISIBLE : View.INVISIBLE);
        _modalContainer.setVisibility(mode != ViewMode.Main ? View.VISIBLE : View.GONE);
        _overlayNoTXContainer.setVisibility(mode == ViewMode.NoTX ? View.VISIBLE : View.GONE);
        _overlayScanningContainer.setVisibility(mode == ViewMode.Scanning ? View.VISIBLE : View.GONE);
        _overlayLowVoltageContainer.setVisibility(mode == ViewMode.LowVoltage ? View.VISIBLE : View.GONE);

        // The nav bar action is cleared first and restored only for Main with a link. The Refresh
        // action, which leads to handleAction and then refreshUpdates, is therefore offered only
        // then.
        _activity.navBar.setDelegate(null);
        _activity.navBar.setActionText("");
        if (mode == ViewMode.Main) {
            if (_link.isLinkAvailable()) {
                _activity.navBar.setDelegate(this);
                _activity.navBar.setActionText(R.string.Button_Refresh);
            }

            // Set the buttons properly
            if (numberOfEnabledUpdates() > 0 && _link.isLinkAvailable()) {
                _mainButton.setVisibility(View.VISIBLE);
                _mainButton.setText(R.string.AvailableUpdates_UpdateButton_Ready);
                _mainButton.setBackgroundResource(R.drawable.button_blue_selector);
                _mainButton.setEnabled(true);
            } else {
                _mainButton.setVisibility(View.VISIBLE);
                _mainButton.setText(R.string.AvailableUpdates_UpdateButton_NoUpdates);
                _mainButton.setEnabled(false);
                _mainButton.setBackgroundResource(R.drawable.button);
            }
        }
    }

    /**
     * Counts the enabled devices among _sortedUpdates; an empty array gives zero, which disables
     * updating.
     */
    private int numberOfEnabledUpdates() {
        int count = 0;

        for ( FirmwareDevice d  : _sortedUpdates) {
            if (d.enabled) {
                count++;
            }
        }

        return(count);
    }

    /**
     * Rechecks the link and the enabled count because the dialog may be confirmed after either has
     * changed.
     */
    private void launchUpdateScreen() {
        if(_link.isLinkAvailable() && numberOfEnabledUpdates() > 0 ) {
            // If we are updating a TQi3 vehicle, we do NOT update the ESC.
            boolean update_tqi3 = false;
            // The first pass sets update_tqi3 when any enabled device is a receiver passing
            // isTQi3RX; the second pass then drops every ESC. Example: an enabled matching
            // receiver, an ESC and an expander hand off only the receiver and the expander.
            for ( FirmwareDevice d : _sortedUpdates ) {
                if (d.enabled) {
                    GarmevelMessage.isTQi3TX(d.deviceType);
                    if (GarmevelMessage.isTQi3RX(d.deviceType)) {
                        update_tqi3 = true;
                    }
                }
            }

            ArrayList<FirmwareDevice> availableUpdates = new ArrayList<>();

            for (FirmwareDevice d : _sortedUpdates) {
                if (d.enabled && (!update_tqi3 || !GarmevelMessage.isESC(d.deviceType))) {
                    availableUpdates.add(d);
                }
            }

            // If filtering leaves no devices, no screen is opened and nothing else changes.
            if (!availableUpdates.isEmpty()) {
                FirmwarePerformUpdateFragment updateFrag = new FirmwarePerformUpdateFragment();

                updateFrag.devicesToUpdate = availableUpdates.toArray(new FirmwareDevice[availableUpdates.size()]);

                // The update screen receives this screen's localized title for its back label.
                updateFrag.backTitle = getLocalizedTitle();

                FragmentManager fragmentManager = _activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // The simple class name serves as both the fragment tag and the back stack entry
                // name; replace swaps this screen out, and Back returns to it.
                String tag = updateFrag.getClass().getSimpleName();
                fragmentTransaction.replace(R.id.layout_fragment, updateFrag,tag);

                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(tag);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Only one response timer exists, and any call cancels the previous one. A value of zero or
     * less just cancels. Seconds become milliseconds by truncation: 0.5 gives 500 and 2.0 gives
     * 2000. updateBackButtonLock treats a non-null _timeoutTimer as a sync step in progress.
     */
    private void resetTimeout(float seconds) {
        // Kill old timer
        if ( _timeoutTimer != null ) {
            _timeoutTimer.cancel();
            _timeoutTimerTask.cancel();

            _timeoutTimer = null;
            _timeoutTimerTask = null;
        }

        // A value of zero or below leaves no timer, which updateBackButtonLock reads as no sync
        // step pending.
        if  ( seconds > 0.0F) {
            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Resetting timeout to %1.1f seconds", seconds));

            _timeoutTimerTask = new timeoutTimerTask();
            _timeoutTimer = new Timer(false);
            _timeoutTimer.schedule(_timeoutTimerTask, (long) (seconds * 1000.0F));
        } else {
            MainViewModel.i.log(Log.INFO, TAG, "Disabling timeout");
        }
    }

    private void cancelTimeout() {
        resetTimeout(0.0F);
    }

    /**
     * Works like resetTimeout for the post-sync timer: it cancels any previous timer, only cancels
     * for a non-positive value, and truncates seconds to milliseconds, so 0.5 gives 500 ms. This
     * timer does not affect the Back lock.
     */
    private void resetPostSyncTimeout(float seconds) {
        // Kill old timer
        if ( _postSyncDelayTimer != null ) {
            _postSyncDelayTimer.cancel();
            _postSyncDelayTimerTask.cancel();

            _postSyncDelayTimer = null;
            _postSyncDelayTimerTask = null;
        }

        if  ( seconds > 0.0F) {
            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Resetting post sync timeout to %1.1f seconds", seconds));

            _postSyncDelayTimerTask = new FirmwareUpdatesFragment.postSyncDelayTimerTask();
            _postSyncDelayTimer = new Timer(false);
            _postSyncDelayTimer.schedule(_postSyncDelayTimerTask, (long) (seconds * 1000.0F));
        } else {
            MainViewModel.i.log(Log.INFO, TAG, "Disabling post sync timeout");
        }
    }

    private void cancelPostSyncTimeout() {
        resetPostSyncTimeout(0.0F);
    }

    /**
     * Runs when the response timer fires. With pending RUN or CONFIG and the counter still within
     * the limit, the same mode request is resent. Any other case, including a null pending mode
     * during the table steps, ends the sync and redisplays the list on the UI thread.
     */
    private void timeout() {
        MainViewModel.i.log(Log.INFO, TAG, "Firmware update timeout called");
        cancelTimeout();

        if (_pendingSystemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN && ++_runModeRetryCount <= kModeRetryLimit) {
            MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Timed out while attempting to resume run mode -  Retry #%d", _runModeRetryCount));
            resumeRunMode();
        } else if (_pendingSystemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG && ++_configModeRetryCount <= kModeRetryLimit) {
            MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Timed out while attempting to set config mode -  Retry #%d", _configModeRetryCount));
            requestConfigMode();
        } else {
            _syncInProgress = false;
            if (_activity != null) {
                FirmwareUpdatesFragment.this._activity.runOnUiThread(() -> {
                    setViewMode(ViewMode.Main);
                    reloadData();
                });
            }
        }
    }

    /**
     * Runs every second on the voltage timer's handler. The low voltage overlay is hidden first
     * and shown again through setViewMode only if the average of the status bar's transmitter
     * battery readings is below 4.5. Example: readings 4.2, 4.6 and 4.4 sum to 13.2, which
     * averages 4.4, so LowVoltage is set. An empty array or no link leaves the overlay hidden.
     */
    private void voltageCheckTimeout()
    {
        _overlayLowVoltageContainer.setVisibility(View.GONE);

        if (_link != null && _link.isLinkAvailable() && _activity != null && _activity.statusBar != null) {
            float voltage = 0.0F;
            int size = _activity.statusBar.txBatteryArray.size();

            if (size > 0) {
                float sum = 0.0F;
                for(float v : _activity.statusBar.txBatteryArray) {
                    sum += v;
                }

                voltage = sum / size;

                if(voltage < 4.5F) {
                    _activity.runOnUiThread(() -> setViewMode(ViewMode.LowVoltage));
                }
            }
        }
    }

    /**
     * Final step of a sync, run 0.5 seconds after run mode is confirmed: it reloads the list,
     * resumes the status notifications that requestConfigMode stopped, and returns to Main.
     */
    private void postSyncTimeout() {
        cancelPostSyncTimeout();
        reloadData();

        startObserving();

        setViewMode(ViewMode.Main);
    }

    /**
     * Runs every 500 ms. It locks Back when a required update is listed, the link is up and
     * versions are not ignored. It unlocks only when no response timer is pending, so Back stays
     * locked through each sync step. The backDisabled checks avoid repeating nav bar calls on
     * every tick.
     */
    private void updateBackButtonLock() {
        // Not valid if we don't have an activity or a link.
        if (_activity == null) {
            return;
        }

        if (_link == null) {
            return;
        }

        // Block back if not ignoring updates and we are connected with an available update.
        if (!_ignoreVersions && _link.firmwareUpdateRequired && _sortedUpdates.length > 0 && _link.isLinkAvailable()) {
            if (!_activity.backDisabled) {
                _activity.backDisabled = true;
                _activity.navBar.showBackButton(false);
            }
        }

        else if (_timeoutTimer == null && _activity.backDisabled ) {
            _activity.backDisabled = false;
            _activity.navBar.showBackButton(true);
        }
    }

    /**
     * Starts a sync unless one is already running. It needs a link, an active board and a
     * connected receiver, and then always calls requestSpsBoot. Receivers passing isTQi3RX get no
     * get-mode request; in that case, on a failed send, or when a precondition fails, it only
     * reloads the list.
     */
    private void refreshUpdates() {
        if (_syncInProgress) {
            return;
        }

        // Clears any stale pending mode so that expiry of the 4 second get-mode wait ends the sync
        // instead of retrying a mode change.
        _pendingSystemMode = null;
        if (_link.isLinkAvailable() && _link.activeBoardType != GarmevelMessage.BoardType.BRD_NONE && _link.isRxConnected() && GarmevelMessage.isRX(_link.rxBoardType)) {
            _link.requestSpsBoot();
            if (!GarmevelMessage.isTQi3RX(_link.rxBoardType)) {
                MessageGetModeRequest message = new MessageGetModeRequest();
                if (_link.sendMessage(message)) {
                    MainViewModel.i.log(Log.INFO, TAG, "Requesting Mode...");
                    // The panel flag clears here so the smart upgrade panel hides until this sync
                    // finishes.
                    _syncCompleted = false;
                    _syncInProgress = true;
                    setViewMode(ViewMode.Scanning);
                    resetTimeout(kTimeoutInSeconds);
                    return;
                }
            }
        }

        reloadData();
    }

    /**
     * Adds the three status notifications that requestConfigMode removes during a sync;
     * postSyncTimeout and onResume call it again afterwards.
     */
    private void startObserving() {
        if (_observing) {
            return;
        }

        MainViewModel.i.log(Log.INFO, TAG, "Starting observation of transmitter & receiver status in Firmware Update View");

        if (_mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
            _mainViewModel.notificationCenter.addObserver(this, "TLEscStatusChangedNotification");
            _mainViewModel.notificationCenter.addObserver(this, "TLSpsStatusChangedNotification");
        }

        _observing = true;
    }

    /**
     * Removes the three status notifications; onStop and requestConfigMode call it.
     */
    private void stopObserving() {
        if (!_observing) {
            return;
        }

        MainViewModel.i.log(Log.INFO, TAG, "Stopping observation of transmitter & receiver status in Firmware Update View");

        if (_mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.removeObserver(this, "TLReceiverStatusChangedNotification");
            _mainViewModel.notificationCenter.removeObserver(this, "TLEscStatusChangedNotification");
            _mainViewModel.notificationCenter.removeObserver(this, "TLSpsStatusChangedNotification");
        }

        _observing = false;
    }

    /**
     * Abandons any running sync and its timer, reloads, then shows Main or NoTX according to the
     * link.
     */
    private void linkAvailabilityChanged() {
        _syncInProgress = false;
        cancelTimeout();
        reloadData();

        if (_link.isLinkAvailable()) {
            setViewMode(ViewMode.Main);
        } else {
            setViewMode(ViewMode.NoTX);
        }
    }

    /**
     * Runs 1 second after the receiver notification. It ends the current sync and its timer, then
     * starts a new refresh. Because _syncInProgress was just cleared, the final test on that flag
     * always passes here.
     */
    private void receiverStatusChanged() {
        _syncInProgress = false;
        cancelTimeout();
        setViewMode(ViewMode.Main);
        reloadData();

        // Might as well auto refresh updates for them
        if (_link.isLinkAvailable() && (_link.activeBoardType != GarmevelMessage.BoardType.BRD_NONE) && !_syncInProgress) {
            refreshUpdates();
        }
    }

    /**
     * Same as receiverStatusChanged but runs 3 seconds after the notification and also calls
     * updateUI, which reloadData has already called.
     */
    private void escStatusChanged() {
        _syncInProgress = false;
        cancelTimeout();
        setViewMode(ViewMode.Main);
        reloadData();
        updateUI();

        // Might as well auto refresh updates for them
        if (_link.isLinkAvailable() && (_link.activeBoardType != GarmevelMessage.BoardType.BRD_NONE) && !_syncInProgress) {
            refreshUpdates();
        }
    }

    /**
     * Same as the ESC reaction but runs 1 second after the notification.
     */
    private void spsStatusChanged() {
        _syncInProgress = false;
        cancelTimeout();
        setViewMode(ViewMode.Main);
        reloadData();
        updateUI();

        // Might as well auto refresh updates for them
        if (_link.isLinkAvailable() && (_link.activeBoardType != GarmevelMessage.BoardType.BRD_NONE) && !_syncInProgress) {
            refreshUpdates();
        }
    }

    /**
     * Reloads, then sets the main button the same way setViewMode does for Main, without touching
     * the overlays or the nav bar.
     */
    private void firmwareUpdateAvailable() {
        reloadData();

        if (numberOfEnabledUpdates() > 0 && _link.isLinkAvailable()) {
            _mainButton.setVisibility(View.VISIBLE);
            _mainButton.setText(R.string.AvailableUpdates_UpdateButton_Ready);
            _mainButton.setBackgroundResource(R.drawable.button_blue_selector);
            _mainButton.setEnabled(true);
        } else {
            _mainButton.setVisibility(View.VISIBLE);
            _mainButton.setText(R.string.AvailableUpdates_UpdateButton_NoUpdates);
            _mainButton.setEnabled(false);
            _mainButton.setBackgroundResource(R.drawable.button);
        }
    }

    /**
     * The 4 second wait is armed only when the send succeeds; when the send fails, no timer is
     * armed for this step.
     */
    private void sendRequestForRouteTable() {
        MessageProvisioningReadRouteTableRequest message = new MessageProvisioningReadRouteTableRequest();
        if (_link.sendMessage(message)) {
            MainViewModel.i.log(Log.INFO, TAG, "Requesting to read the route table...");
            resetTimeout(kTimeoutInSeconds);
        }
    }

    /**
     * Stops status observation first, so notifications raised while the vehicle changes mode do
     * not queue a new refresh; postSyncTimeout resumes it. A successful send records CONFIG as
     * pending and arms the 2 second wait; a failed send shows NoTX.
     */
    private void requestConfigMode() {
        cancelTimeout();
        stopObserving();
        MessageSetSystemModeRequest message = new MessageSetSystemModeRequest(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG);
        if (_link.sendMessage(message)) {
            _pendingSystemMode = message.systemMode;
            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Requesting to set the system mode to %s...", _pendingSystemMode.name()));
            resetTimeout(kSystemModeDelay);
        } else {
            setViewMode(ViewMode.NoTX);
        }
    }

    /**
     * Mirrors requestConfigMode for RUN, but leaves observation stopped; postSyncTimeout restores
     * it once run mode is confirmed.
     */
    private void resumeRunMode() {
        cancelTimeout();
        MessageSetSystemModeRequest message = new MessageSetSystemModeRequest(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN);
        if (_link.sendMessage(message)) {
            _pendingSystemMode = message.systemMode;
            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Requesting to return the system mode to %s...", _pendingSystemMode.name()));
            resetTimeout(kSystemModeDelay);
        } else {
            setViewMode(ViewMode.NoTX);
        }
    }

    /**
     * Receives a confirmed mode, either the recorded pending mode or the mode in a set-system-mode
     * response. CONFIG clears the pending mode and moves to the reset or the route table. RUN ends
     * the sync and arms the 0.5 second post-sync step. Any other mode shows NoTX.
     */
    private void handleNewSystemMode(GarmevelMessage.SystemMode newMode) {
        if (newMode == null) {
            MainViewModel.i.log(Log.ERROR, TAG, "handleNewSystemMode called with a null mode");
            return;
        }

        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Handling the new system mode %s", newMode.name()));
        cancelTimeout();

        // Switch on the mode.
        if ( newMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
            _pendingSystemMode = null;
            if(_setToZeroes) {
                MainViewModel.i.log(Log.INFO, TAG, "Resetting linked receiver's model revision number all zeros...");
                MessageSetModelTypeRequest message = new MessageSetModelTypeRequest();
                message.reset0 = true;
                if(_link.sendMessage(message)) {
                    // The model type handler is added only after a successful send and is removed
                    // again when its response arrives.
                    _link.addHandler(this, MessageSetModelTypeResponse.class);
                }
                // The 4 second wait is armed even if the send failed. Its expiry then ends the
                // sync, because the pending mode is null.
                resetTimeout(kTimeoutInSeconds);
            } else {
                MainViewModel.i.log(Log.INFO, TAG, "We are now in system config mode. Requesting the provisioning route table...");
                sendRequestForRouteTable();
            }
        } else if ( newMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN) {
            _pendingSystemMode = null;
            _syncInProgress = false;
            resetPostSyncTimeout(kPostSyncTimeoutInSeconds);
        } else {
            MainViewModel.i.log(Log.ERROR, TAG, "BAD SYSTEM MODE");
            setViewMode(ViewMode.NoTX);
        }
    }


    // - NavBarDelegate
    @Override
    public void handleAction() {
        // Runs refreshUpdates on the UI thread; it is reached through the nav bar's Refresh
        // action, which setViewMode offers only in Main with a link.
        if ( _activity == null ) {
            return;
        }

        _activity.runOnUiThread(this::refreshUpdates);
    }


    /**
     * Does nothing; leaving the screen is governed by the backDisabled flag that reloadData and
     * updateBackButtonLock maintain.
     */
    @Override
    public void handleBack() {
        // Do Nothing
    }

    // - GarmevelMessageHandler
    @Override
    public void handleMessage(GarmevelMessage baseMessage) {
        // Network datagrams are checked before the sync gate, so the ESC-installed notice can
        // arrive at any time. Reading the datagram header needs at least 6 bytes of transparent
        // data and the node header needs at least 10; only the node types and packet id compared
        // here set the flag.
        if (baseMessage instanceof MessageNetwork) {
            MessageNetwork message = (MessageNetwork) baseMessage;
            if (message.transparentData.length >= 6) {
                MessageNetwork.DatagramHeader dh = message.getDatagramHeader();
                if (dh != null
                        && (dh.destAddress.nodeType == 14)
                        && (dh.sourceAddress.nodeType == 5)
                        && (message.transparentData.length >= 10)) {

                    MessageNetwork.NodeHeader nh = message.getNodeHeader();
                    if (nh != null && nh.packetId == 3) {
                        _userSelectedESCInstalledButton = true;
                        if (_activity != null) {
                            _activity.runOnUiThread(this::updateUI);
                        }
                    }
                }
            }
        }

        if ( !_syncInProgress ) {
            return;
        }

        // This response clears _setToZeroes and moves on to the route table, so the reset is sent
        // at most once per onStart.
        if(baseMessage instanceof MessageSetModelTypeResponse) {
            // Remove the handler from the link. We no longer need to be updated with these messages.
            _link.removeHandler(this, MessageSetModelTypeResponse.class);

            if (_setToZeroes) {
                _setToZeroes = false;
                sendRequestForRouteTable();
            }
        }

        else if (baseMessage instanceof MessageGetModeResponse) {
            MessageGetModeResponse message = (MessageGetModeResponse) baseMessage;
            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Get mode response received with mode: %s", message.mode.toString()));

            // Any mode other than downloader mode leads to config mode with a fresh retry count. A
            // device already in downloader mode ends the sync and shows Main without reading any
            // tables.
            if ( message.mode != GarmevelMessage.Mode.TRX_MODE_DNLD) {
                // Try to set us to config mode now.
                _configModeRetryCount = 0;
                requestConfigMode();
            } else {
                _syncInProgress = false;
                setViewMode(ViewMode.Main);
            }
        }

        // This if starts a second chain, separate from the one above. A message is an instance of
        // only one of these classes, so at most one branch runs.
        if (baseMessage instanceof MessageCompletionResponse) {
            MessageCompletionResponse message = (MessageCompletionResponse) baseMessage;
            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Response to completion command: %s status: %d", message.completedCommand.toString(), message.status));

            if (message.completedCommand == GarmevelMessage.CommandCode.TRX_CMD_SET_SYSTEM_MODE) {
                // A non-negative status confirms the pending mode. If the pending mode is already
                // null, handleNewSystemMode logs and returns without changing anything.
                if (message.status >= 0) {
                    // Handle the new system mode.
                    handleNewSystemMode(_pendingSystemMode);
                } else {
                    MainViewModel.i.log(Log.WARN, TAG, " *** Failed To Set System Mode *** ");

                    cancelTimeout();
                    _syncInProgress = false;

                    if (_activity != null) {
                        FirmwareUpdatesFragment.this._activity.runOnUiThread(() -> {
                            setViewMode(ViewMode.Main);
                            reloadData();
                        });
                    }
                }
            }
        } else if (baseMessage instanceof MessageSetSystemModeResponse) {
            MessageSetSystemModeResponse message = (MessageSetSystemModeResponse) baseMessage;

            if (message.newMode != null) {
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Response to setting the system mode: %s status: %d", message.newMode, message.status));
            } else {
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Response to setting the system mode with status: %d", message.status));
            }

            if (message.status < 0) {
                MainViewModel.i.log(Log.WARN, TAG, " *** Failed To Set System Mode *** ");

                cancelTimeout();
                _syncInProgress = false;

                if (_activity != null) {
                    FirmwareUpdatesFragment.this._activity.runOnUiThread(() -> {
                        setViewMode(ViewMode.Main);
                        reloadData();
                    });
                }
            } else if (message.status == GarmevelMessage.TRXStatus.TRX_STATUS_IN_PROGRESS.getVal() && message.newMode != null) {
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Pending system mode change to mode: %s", message.newMode.name()));
                _pendingSystemMode = message.newMode;
            } else {
                if (message.newMode != null) {
                    handleNewSystemMode(message.newMode);
                }
            }
        } else if (baseMessage instanceof MessageProvisioningReadRouteTableResponse) {
            MessageProvisioningReadRouteTableResponse message = (MessageProvisioningReadRouteTableResponse) baseMessage;
            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Response for provisioning route table status: %d", message.status));

            boolean deviceTableRequested = false;
            // A successful response re-arms the 4 second wait, which also covers any device table
            // requests sent below.
            if ( message.status >= 0 ) {
                resetTimeout(kTimeoutInSeconds);
                MainViewModel.i.log(Log.INFO, TAG, "Successfully retrieved the route table from the RX");

                for(GarmevelMessage.RouteData rd : message.route_table) {
                    if (rd.i2c_brd != null) {
                        // The expander version is stored as major.minor.inc; for example,
                        // revisions 2, 1 and 7 give 2.1.7.
                        if (rd.i2c_brd == GarmevelMessage.BoardType.BRD_EXP) {
                            String version = String.format(Locale.US, "%d.%d.%d",
                                    rd.app_rev_major,
                                    rd.app_rev_minor,
                                    rd.app_rev_inc);
                            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Saving detected expander version %s to the receiver database entry.", version));

                            // Shouldn't be null, but check anyways.
                            TLHWReceiver rx = _link.vehicle.get_receiver();
                            if (rx != null) {
                                rx.set_expVersion(version);
                            }
                        } else if (GarmevelMessage.isTSMRX(rd.i2c_brd) ) {
                            // One device table request goes out for each receiver entry passing
                            // isTSMRX, and each successful send marks a device table response as
                            // still expected.
                            MessageProvisioningReadDeviceTableRequest dtr = new MessageProvisioningReadDeviceTableRequest(rd.i2c_addr, rd.i2c_brd, rd.i2c_id);
                            if (_link.sendMessage(dtr)) {
                                deviceTableRequested = true;
                            }
                        }

                        // Log the route entry.
                        StringBuilder r = new StringBuilder();
                        if (rd.i2c_id != null) {
                        for(byte b : rd.i2c_id) {
                            r.append(String.format("%02x", b));
                            }
                        }
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,
                                "i2c_addr \"%02d\" i2c_brd \"%s\" i2c_id \"%s\" app_rev \"%d.%d.%d\" dwn_rev \"%d.%d.%d\"",
                                rd.i2c_addr, rd.i2c_brd.name(), r,
                                rd.app_rev_major,
                                rd.app_rev_minor,
                                rd.app_rev_inc,
                                rd.dwndld_rev_major,
                                rd.dwndld_rev_minor,
                                rd.dwndld_rev_inc));

                        // In effect only BRD_EXP entries reach handleNewRoute, as long as the
                        // helpers class BRD_EXP as neither TX nor RX: TX and RX boards fail the
                        // middle tests, and every other board fails the last one.
                        boolean ignore = (rd.i2c_brd == null || rd.i2c_brd == GarmevelMessage.BoardType.BRD_NONE)
                                || (GarmevelMessage.isTX(rd.i2c_brd))
                                || (GarmevelMessage.isRX(rd.i2c_brd))
                                || ((!GarmevelMessage.isRX(rd.i2c_brd)) && (rd.i2c_brd != GarmevelMessage.BoardType.BRD_EXP));


                        if (!ignore) {
                            _mainViewModel.firmwareVersionMonster.handleNewRoute(rd);
                        }
                    } else {
                        MainViewModel.i.log(Log.ERROR, TAG, "Invalid routing table entry");
                    }
                }
            }

            // Resume run mode now unless a device table response is still expected.
            if (!deviceTableRequested) {
                // Runs for a failed status as well as for a successful one without device tables,
                // so a route table response always ends the reading phase unless a device table
                // was requested.
                _syncCompleted = true;
                if (_activity != null) {
                    FirmwareUpdatesFragment.this._activity.runOnUiThread(this::reloadData);
                }

                // The run-mode retry count restarts before each resume request.
                _runModeRetryCount = 0;
                resumeRunMode();
            }
        } else if (baseMessage instanceof MessageProvisioningReadDeviceTableResponse) {
            MessageProvisioningReadDeviceTableResponse message = (MessageProvisioningReadDeviceTableResponse) baseMessage;
            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,"Device table response - status: %d", message.status));

            if ( message.status >= 0 ) {
                MainViewModel.i.log(Log.INFO, TAG, "Successfully retrieved the device table from the receiver.");

                int count = 0;
                // count tracks position so that the first entry is skipped; null entries, entries
                // without a type and non-ESC devices are passed over.
                for (GarmevelMessage.LocalDevice ld : message.device_table ) {
                    // Skip the first entry.
                    if (count != 0) {
                        if ( ld != null && ld.devType != null && GarmevelMessage.isESC(ld.devType)) {
                            String sv = String.format(Locale.US, "%d.%d.%d", ld.revMajor, ld.revMinor, ld.revInc);
                            // The ESC version is saved to the receiver record only when the device
                            // is not in its downloader.
                            if(!ld.inDownloader && !sv.isEmpty()) {
                                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Saving detected ESC version %s to the receiver database entry", sv));
                                TLHWReceiver rx = _link.receiver;

                                if (rx != null) {
                                    rx.set_escVersion(sv);
                                    rx.set_escBoardType(ld.devType.getVal());
                                }
                            }

                            // For device 1 in slot 0 with a guid different from the literal
                            // compared here, an empty or null model and version get the default
                            // strings, before the entry is logged and passed on.
                            if (ld.device == 1 && ld.slot == 0 && (!ld.guid.equals("000000000000000000"))) {
                                if (ld.deviceModel == null || (ld.deviceModel != null && ld.deviceModel.isEmpty())) {
                                    ld.deviceModel = "SA11125";
                                }

                                if(ld.deviceVersion == null || (ld.deviceVersion != null && ld.deviceVersion.isEmpty())) {
                                    ld.deviceVersion = "1112500001";
                                }
                            }

                            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,"model:\"%s\" vers:\"%s\" guid:\"%s\" rev:\"%d.%d.%d\" slot:\"%d\" dev:\"%d\"", ld.deviceModel, ld.deviceVersion,  ld.guid, ld.revMajor, ld.revMinor, ld.revInc, ld.slot, ld.device));

                            // Each ESC entry is handed to the version monster, and another boot
                            // request goes out through requestSpsBoot.
                            _mainViewModel.firmwareVersionMonster.handleNewDevice(ld);
                            _link.requestSpsBoot();
                        }
                    }
                    count++;
                }
            }

            // Runs even for a failed status, so every device table response finishes the sync with
            // a run-mode request. When several device tables were requested, each response
            // triggers this step.
            _syncCompleted = true;
            if (_activity != null) {
                _activity.runOnUiThread(this::reloadData);
            }

            _runModeRetryCount = 0;
            resumeRunMode();
        }
    }

    // - NotificationObserver
    @Override
    public void handleNotification(@NonNull String name, HashMap<String, Object> userData) {
        // Link and update notifications run on the UI thread at once. Status changes are delayed
        // on _handler, 3 seconds for ESC and 1 second for the others, and onStop drops any still
        // queued. Unmatched names do nothing.
        switch (name) {
            case "TLLinkAvailabilityChangedNotification":
                if ( _activity != null ) {
                    FirmwareUpdatesFragment.this._activity.runOnUiThread(this::linkAvailabilityChanged);
                }
                break;

            case "TLReceiverStatusChangedNotification":
                _handler.postDelayed(this::receiverStatusChanged, 1000);
                break;

            case "TLEscStatusChangedNotification":
                _handler.postDelayed(this::escStatusChanged, 3000);
                break;

            case "TLSpsStatusChangedNotification":
                _handler.postDelayed(this::spsStatusChanged, 1000);
                break;

            case "TLAccessoryFirmwareUpdatesAvailableNotification":
                if ( _activity != null ) {
                    FirmwareUpdatesFragment.this._activity.runOnUiThread(this::firmwareUpdateAvailable);
                }
                break;

            case "TLAccessoryFirmwareUpdatesNotNeededNotification":
            case "TLAccessoryAttachedDevicesChangedNotification":
                if ( _activity != null ) {
                    FirmwareUpdatesFragment.this._activity.runOnUiThread(this::reloadData);
                }
                break;

            case "TLReceiverPendingStatusChangedNotification":
                _handler.postDelayed(this::reloadData, 1000);
                break;
        }
    }

    // - Subclasses
    private class timeoutTimerTask extends TimerTask {
        /**
         * The timer thread posts _runnable, which posts the real work again to the same handler.
         * timeout therefore runs on that handler's looper inside a block synchronized on the
         * fragment, the lock that the other three timer tasks also take.
         */
        private final Runnable _runnable = () -> FirmwareUpdatesFragment.this._timeoutTimerHandler.post(() -> {
            synchronized (FirmwareUpdatesFragment.this) {
                FirmwareUpdatesFragment.this.timeout();
            }
        });

        @Override
        public void run() {
            FirmwareUpdatesFragment.this._timeoutTimerHandler.post(_runnable);
        }
    }

    /**
     * Same two-step posting as timeoutTimerTask, driving voltageCheckTimeout each second while
     * resumed.
     */
    private class voltageCheckTimerTask extends TimerTask {
        private final Runnable _runnable = () -> FirmwareUpdatesFragment.this._voltageCheckTimerHandler.post(() -> {
            synchronized (FirmwareUpdatesFragment.this) {
                FirmwareUpdatesFragment.this.voltageCheckTimeout();
            }
        });

        @Override
        public void run() {
            FirmwareUpdatesFragment.this._voltageCheckTimerHandler.post(_runnable);
        }
    }

    /**
     * Same two-step posting, driving postSyncTimeout once after run mode is confirmed.
     */
    private class postSyncDelayTimerTask extends TimerTask {
        private final Runnable _runnable = () -> FirmwareUpdatesFragment.this._postSyncDelayTimerHandler.post(() -> {
            synchronized (FirmwareUpdatesFragment.this) {
                FirmwareUpdatesFragment.this.postSyncTimeout();
            }
        });

        @Override
        public void run() {
            FirmwareUpdatesFragment.this._postSyncDelayTimerHandler.post(_runnable);
        }
    }

    /**
     * Same two-step posting, driving updateBackButtonLock every 500 ms while resumed.
     */
    private class canExitTimerTask extends TimerTask {
        private final Runnable _runnable = () -> FirmwareUpdatesFragment.this._canExitTimerHandler.post(() -> {
            synchronized (FirmwareUpdatesFragment.this) {
                FirmwareUpdatesFragment.this.updateBackButtonLock();
            }
        });

        @Override
        public void run() {
            FirmwareUpdatesFragment.this._canExitTimerHandler.post(_runnable);
        }
    }

    /**
     * Row model pairing a context with the FirmwareDevice it shows. The device object is the
     * shared instance, so changes to its flags appear on the next redraw.
     */
    public static  class Item {
        final Context context;
        final FirmwareDevice firmwareDevice;

        public Item(Context ctx, FirmwareDevice d) {
            context = ctx;
            firmwareDevice = d;
        }
    }

    /**
     * Main shows the list; the other three keep the list invisible and show the modal container
     * with their own overlay.
     */
    private enum ViewMode {
        Main,
        NoTX,
        LowVoltage,
        Scanning
    }

    public class ItemAdapter extends ItemArrayWrapper<Item> {
        public ItemAdapter(@NonNull Context context, @NonNull ArrayList<Item> objects) {
            super(context, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A fresh row is inflated whenever the item is non-null, so convertView is returned
            // unchanged only when the item is null.
            Item item = items.get(position);

            View view = convertView;
            if ( item != null) {
                view = this.inflater.inflate(R.layout.item_firmware_update_list_item, parent, false);

                if (view != null ) {
                    ImageView imageView = view.findViewById(R.id.firmware_update_list_device_imageview);
                    if ( imageView != null ) {
                        // Every case follows the same rule: red when disabled, yellow when enabled
                        // and in the downloader, green otherwise. The disabled check comes first,
                        // so it wins over the downloader state.
                        switch(item.firmwareDevice.deviceType) {

                            // Transmitters
                            case BRD_BLE_TX:
                            case BRD_BLE_TX_SW21074:
                            case BRD_BLE_TX_SW21085:
                            case BRD_TX_CC2640_RADIO:
                                if (!item.firmwareDevice.enabled) {
                                    imageView.setImageResource(R.drawable.statusbar_box_red_tx);
                                } else if (item.firmwareDevice.inDownloader) {
                                    imageView.setImageResource(R.drawable.statusbar_box_yellow_tx);
                                } else {
                                    imageView.setImageResource(R.drawable.statusbar_box_green_tx);
                                }
                                break;

                            // DTS Direct Fan Spool
                            case BRD_STAGE:
                                if (!item.firmwareDevice.enabled) {
                                    imageView.setImageResource(R.drawable.statusbar_box_red_dts);
                                } else if (item.firmwareDevice.inDownloader) {
                                    imageView.setImageResource(R.drawable.statusbar_box_yellow_dts);
                                } else {
                                    imageView.setImageResource(R.drawable.statusbar_box_green_dts);
                                }
                                break;

                            // DTS Finishing Interface Unit
                            case BRD_FINISH:
                                if (!item.firmwareDevice.enabled) {
                                    imageView.setImageResource(R.drawable.statusbar_box_red_dtf);
                                } else if (item.firmwareDevice.inDownloader) {
                                    imageView.setImageResource(R.drawable.statusbar_box_yellow_dtf);
                                } else {
                                    imageView.setImageResource(R.drawable.statusbar_box_green_dtf);
                                }
                                break;

                            // RXs
                            case BRD_RX:
                            case BRD_RX32:
                            case BRD_TSM_RX_SW21073:
                            case BRD_TSM_RX_SW21086:
                            case BRD_TSM_RX_SW22008:
                            case BRD_RX_CC2640_RADIO:
                                if (!item.firmwareDevice.enabled) {
                                    imageView.setImageResource(R.drawable.statusbar_box_red_veh);
                                } else if (item.firmwareDevice.inDownloader) {
                                    imageView.setImageResource(R.drawable.statusbar_box_yellow_veh);
                                } else {
                                    imageView.setImageResource(R.drawable.statusbar_box_green_veh);
                                }
                                break;

                            // EXPs
                            case BRD_EXP:
                            case BRD_GPS_EXP_2:
                                if (!item.firmwareDevice.enabled) {
                                    imageView.setImageResource(R.drawable.statusbar_box_red_exp);
                                } else if (item.firmwareDevice.inDownloader) {
                                    imageView.setImageResource(R.drawable.statusbar_box_yellow_exp);
                                } else {
                                    imageView.setImageResource(R.drawable.statusbar_box_green_exp);
                                }
                                break;

                            // SPSs
                            case BRD_SPS:
                            case BRD_SPS_V2:
                                if (!item.firmwareDevice.enabled) {
                                    imageView.setImageResource(R.drawable.statusbar_box_red_sps);
                                } else if (item.firmwareDevice.inDownloader) {
                                    imageView.setImageResource(R.drawable.statusbar_box_yellow_sps);
                                } else {
                                    imageView.setImageResource(R.drawable.statusbar_box_green_sps);
                                }
                                break;

                            // ESCs
                            case BRD_GARMEVEL_8S_ESC:
                            case BRD_GARMEVEL_6S_ESC:
                            case BRD_GARMEVEL_4S_HO_ESC:
                            case BRD_GARMEVEL_4S_ESC:
                            case BRD_GARMEVEL_8S_ESC_G3:
                            case BRD_GARMEVEL_6S_ESC_G3:
                            case BRD_GARMEVEL_4SHO_ESC_G3:
                            case BRD_GARMEVEL_6S_ESC_G3A:
                            case BRD_CASTLE_SMART_ESC:
                            case BRD_GARMEVEL_4S_ESC_G3:
                            case BRD_GARMEVEL_2S_ESC_G3:
                            case BRD_GARMEVEL_4SM_ESC_G4:
                            case BRD_GARMEVEL_4S_ESC_G4:
                                if (!item.firmwareDevice.enabled) {
                                    imageView.setImageResource(R.drawable.statusbar_box_red_esc);
                                } else if (item.firmwareDevice.inDownloader) {
                                    imageView.setImageResource(R.drawable.statusbar_box_yellow_esc);
                                } else {
                                    imageView.setImageResource(R.drawable.statusbar_box_green_esc);
                                }
                                break;

                            // All Others
                            default:
                                if (!item.firmwareDevice.enabled) {
                                    imageView.setImageResource(R.drawable.statusbar_box_red);
                                } else if (item.firmwareDevice.inDownloader) {
                                    imageView.setImageResource(R.drawable.statusbar_box_yellow);
                                } else {
                                    imageView.setImageResource(R.drawable.statusbar_box_green);
                                }
                                break;
                        }
                    }

                    TextView textView = view.findViewById(R.id.firmware_update_list_device_textview);
                    if ( textView != null ) {
                        String name;
                        // In tester mode the name carries the board type's numeric value in
                        // parentheses.
                        if (FirmwareUpdatesFragment.this._mainViewModel.testerMode()) {
                            name = String.format(Locale.US, "%s (%d)", item.firmwareDevice.deviceName, item.firmwareDevice.deviceType.getVal());
                        } else {
                            name = item.firmwareDevice.deviceName;
                        }

                        if (item.firmwareDevice.enabled) {
                            textView.setText(name);
                            textView.setTextColor(Color.WHITE);
                        } else {
                            // Disabled devices show their name through the localized update-item
                            // format and in grey text.
                            textView.setText(String.format(StringUtil.loc(R.string.AvailableUpdates_UpdateItem), name));
                            textView.setTextColor(0xFF7F7F7F);
                        }
                    }

                    textView = view.findViewById(R.id.firmware_update_list_version_textview );
                    if( textView != null ) {
                        String updaterVersion = item.firmwareDevice.getMainVersionString();

                        String monsterVersion = "?.?.?";

                        // The second list from firmwareVersions is searched for an entry whose
                        // name equals the device name, and the first match supplies the version.
                        // Example: with no match, the detail shows ?.?.? as the first argument and
                        // the device's main version string as the second.
                        ArrayList<FirmwareVersionMonster.VersionPair> vpl = FirmwareUpdatesFragment.this._mainViewModel.firmwareVersionMonster.firmwareVersions().get(1);
                        for (FirmwareVersionMonster.VersionPair vp : vpl) {
                            if (vp.name.equals(item.firmwareDevice.deviceName)) {
                                monsterVersion = vp.version;
                                MainViewModel.i.log(Log.INFO, FirmwareUpdatesFragment.this.TAG, String.format(Locale.US, "vpname: %s (%s) / fdname: %s (%s)", vp.name, vp.version, item.firmwareDevice.deviceName, updaterVersion));
                                break;
                            }
                        }

                        String fmt = StringUtil.loc(R.string.AvailableUpdates_UpdateDetail);

                        textView.setText(String.format(fmt, monsterVersion, updaterVersion));
                        // The version line uses the same white or grey coloring as the name, so a
                        // disabled row reads as greyed throughout.
                        if (item.firmwareDevice.enabled) {
                            textView.setTextColor(Color.WHITE);
                        } else {
                            textView.setTextColor(0xFF7F7F7F);
                        }
                    }
                }
            }

            return view;
        }
    }
}
