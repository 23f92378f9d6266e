/*
 * Runs the provisioning sync with the vehicle's receiver over the Link and keeps the vehicle
 * model's sensor instances in step with what the receiver reports. A sync request arrives as
 * TLProvisionSyncRequestNotification, for example from the popup's Proceed button, and calls
 * sync(). sync() asks for CONFIG mode, shows the sync overlay, registers for four response types
 * and arms an 8-second timeout. Once CONFIG is reported, the route table is read; when it lists
 * both a receiver and an expander, the expander's device table is read and merged into the sensor
 * instances, and every one of these paths ends by requesting RUN mode. Reaching RUN while syncing
 * posts TLProvisioningSyncedNotification, which this object also observes and which ends the sync
 * in synced(); a failure or timeout instead ends it at once and asks for RUN. The _syncing flag
 * gates every incoming response, while the timer, observing and popup fields are shared across
 * these paths.
 */
package com.garmevel.traxxaslink.bart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageCompletionResponse;
import com.garmevel.traxxaslink.bart.message.MessageProvisioningReadDeviceTableRequest;
import com.garmevel.traxxaslink.bart.message.MessageProvisioningReadDeviceTableResponse;
import com.garmevel.traxxaslink.bart.message.MessageProvisioningReadRouteTableRequest;
import com.garmevel.traxxaslink.bart.message.MessageProvisioningReadRouteTableResponse;
import com.garmevel.traxxaslink.bart.message.MessageSetSystemModeRequest;
import com.garmevel.traxxaslink.bart.message.MessageSetSystemModeResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboard;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;
import com.garmevel.traxxaslink.traxxasdb.TLHWReceiver;
import com.garmevel.traxxaslink.traxxasdb.TLSensor;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ProvisionSynchronizer implements GarmevelMessage.GarmevelMessageHandler, NotificationObserver {
    /**
     * Built from the runtime class, so a subclass would log under its own simple name.
     */
    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Used as (long)kSyncTimeoutInterval * 1000, where the cast happens first: 8f becomes 8 and
     * the delay is 8000 ms, and a fractional value would be truncated before the multiplication.
     */
    private final static float kSyncTimeoutInterval = 8; // seconds
    /**
     * Loaded in initialize() and shown by every failure toast, so initialize() has to run before a
     * sync can report failure.
     */
    private String _syncFailedString;

    private final Link _link;
    /**
     * Made with the no-arg Handler constructor, so it posts to the Looper of the thread that
     * constructs this object, and that thread must have a Looper; timeout work reaches
     * syncTimeout() through it rather than running on the Timer's thread.
     */
    private final Handler _syncTimeoutTimerHandler = new Handler();
    /**
     * Mode named by the last IN_PROGRESS SetSystemMode response, either CONFIG or RUN; a later
     * successful completion applies it, and a failed completion checks it to decide whether to ask
     * for RUN.
     */
    private GarmevelMessage.SystemMode _pendingRunMode;
    /**
     * True from a successfully sent CONFIG request until synced(), a timeout or a failure path
     * clears it; while false, handleMessage drops every message and sync() may start a new
     * attempt.
     */
    private boolean _syncing = false;
    private boolean _observing = false;
    /**
     * A new Timer is made for each sync, and every end path cancels it and nulls it together with
     * its task, so code checks only this field for null before touching _syncTimeoutTimerTask.
     */
    private Timer _syncTimeoutTimer = null;
    private syncTimeoutTimerTask _syncTimeoutTimerTask = null;
    /**
     * Set when the popup is shown and cleared by Proceed or cancelSyncPopup(), so at most one sync
     * popup is up at a time.
     */
    private boolean _presentingSyncPopup = false;
    private AlertDialog.Builder _syncAlertBuilder = null;
    private AlertDialog _syncAlert = null;

    /**
     * Only stores the link; notification registration waits for initialize() and link handlers
     * wait for sync().
     */
    ProvisionSynchronizer(Link link) {
        _link = link;
    }

    /**
     * Registers for both sync notifications and returns true in every case, including when no view
     * model or notification center exists and nothing gets registered.
     */
    public boolean initialize() {
        MainViewModel viewModel = MainViewModel.i;
        if (null != viewModel) {
            if (null != viewModel.notificationCenter) {
                viewModel.notificationCenter.addObserver(this, "TLProvisioningSyncedNotification");
                viewModel.notificationCenter.addObserver(this, "TLProvisionSyncRequestNotification");
            }
        }

        _syncFailedString = StringUtil.loc(R.string.SyncActivity_Status_SyncFailed);

        return true;
    }

    /**
     * Undoes only the registrations made by initialize(); link handlers and any running timeout
     * are left as they are.
     */
    public void close() {
        MainViewModel viewModel = MainViewModel.i;
        if (null != viewModel) {
            if (null != viewModel.notificationCenter) {
                viewModel.notificationCenter.removeObserver(this, "TLProvisioningSyncedNotification");
                viewModel.notificationCenter.removeObserver(this, "TLProvisionSyncRequestNotification");
            }
        }
    }

    /**
     * The _observing flag makes repeated calls register each of the four response handlers only
     * once.
     */
    private void startObserving() {
        if (_observing) {
            return;
        }

        _link.addHandler(this, MessageCompletionResponse.class);
        _link.addHandler(this, MessageSetSystemModeResponse.class);
        _link.addHandler(this, MessageProvisioningReadRouteTableResponse.class);
        _link.addHandler(this, MessageProvisioningReadDeviceTableResponse.class);

        _observing = true;
    }

    /**
     * Guarded by the same flag, so the several end paths can all call this without removing
     * handlers twice.
     */
    private void stopObserving() {
        if (!_observing) {
            return;
        }

        _link.removeHandler(this, MessageCompletionResponse.class);
        _link.removeHandler(this, MessageSetSystemModeResponse.class);
        _link.removeHandler(this, MessageProvisioningReadRouteTableResponse.class);
        _link.removeHandler(this, MessageProvisioningReadDeviceTableResponse.class);

        _observing = false;
    }

    /**
     * Starts a sync unless one is running, the receiver isn't connected or the vehicle is legacy,
     * the last two cases showing the failure toast. _syncing becomes true only after the CONFIG
     * request is handed to the link, so a failed send leaves all state unchanged.
     */
    public void sync() {
        if (_syncing) {
            return;
        }

        if (!_link.isRxConnected() || _link.vehicle.get_legacyValue()) {
            Toast.makeText(MainViewModel.i.getMainActivity(), _syncFailedString, Toast.LENGTH_SHORT).show();
            return;
        }

        // Clean up the sync timer of any earlier sync attempt
        if (_syncTimeoutTimer != null) {
            _syncTimeoutTimer.cancel();
            _syncTimeoutTimerTask.cancel();
            _syncTimeoutTimer = null;
            _syncTimeoutTimerTask = null;
        }

        logSensorInfo();

        MainViewModel.i.log( (int)Log.DEBUG, TAG, "Requesting to set the system mode to TRX_SYSTEM_MODE_CONFIG");

        MessageSetSystemModeRequest message = new MessageSetSystemModeRequest(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG);
        if (_link.sendMessage(message)) {
            // Posted to the UI thread, so the overlay appears whichever thread called sync().
            MainViewModel.i.getMainActivity().runOnUiThread(() -> MainViewModel.i.getMainActivity().showSyncOverlay(true));

            // Handlers are registered before the timer and the flag are set, so the link starts
            // delivering the four response types from this point.
            startObserving();

            _syncTimeoutTimerTask = new syncTimeoutTimerTask();
            // A non-daemon Timer thread, scheduled once for 8000 ms; handleNewSystemMode may
            // reschedule it on CONFIG.
            _syncTimeoutTimer = new Timer(false);
            _syncTimeoutTimer.schedule(_syncTimeoutTimerTask, (long)kSyncTimeoutInterval * 1000);

            _syncing = true;

            MainViewModel.i.log( (int)Log.DEBUG, TAG, "Successfully send request to set the system mode to TRX_SYSTEM_MODE_CONFIG");
        }
        else {
            Toast.makeText(MainViewModel.i.getMainActivity(), _syncFailedString, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends a successful sync when TLProvisioningSyncedNotification arrives. It does nothing if not
     * syncing, so a repeated notification or one that comes after a timeout has no effect.
     * Otherwise it stops the timer, removes the handlers, hides the overlay and finally calls
     * stageDeviceInfoRequest on the link.
     */
    private void synced() {
        if (!_syncing) {
            return;
        }

        if (_syncTimeoutTimer != null) {
            _syncTimeoutTimer.cancel();
            _syncTimeoutTimerTask.cancel();
            _syncTimeoutTimer = null;
            _syncTimeoutTimerTask = null;
        }

        _syncing = false;

        stopObserving();

        MainViewModel.i.getMainActivity().runOnUiThread(() -> MainViewModel.i.getMainActivity().showSyncOverlay(false));

        _link.stageDeviceInfoRequest();
    }

    /**
     * Runs on the handler's thread under the synchronizer's lock. It ends the sync like the
     * failure paths and then asks for RUN; because _syncing is already false and the handlers are
     * removed, the reply to that RUN request is not processed here.
     */
    private void syncTimeout() {
        MainViewModel.i.log( (int)Log.INFO, TAG, "Timed out while setting to config mode. Attempting to set system mode to TRK_SYSTEM_MODE_RUN");

        if (null != _syncTimeoutTimer) {
            _syncTimeoutTimer.cancel();
            _syncTimeoutTimerTask.cancel();
            _syncTimeoutTimer = null;
            _syncTimeoutTimerTask = null;
        }

        _syncing = false;

        stopObserving();

        MainViewModel.i.getMainActivity().runOnUiThread(() -> MainViewModel.i.getMainActivity().showSyncOverlay(false));
        Toast.makeText(MainViewModel.i.getMainActivity(), _syncFailedString, Toast.LENGTH_SHORT).show();

        MessageSetSystemModeRequest message = new MessageSetSystemModeRequest(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN);
        _link.sendMessage(message);
    }

    /**
     * Writes the vehicle model's sensor instances and the sensors bound to gauges to the log,
     * returning silently when there is no vehicle or model. sync() calls it at the start and
     * handleNewSystemMode calls it again on reaching RUN, so the log shows the setup before and
     * after a sync.
     */
    private void logSensorInfo() {
        TLVehicleModel activeVehicleModel;

        if (_link.vehicle == null) {
            return;
        }
        activeVehicleModel = _link.vehicle.get_model();
        if (activeVehicleModel == null) {
            return;
        }

        MainViewModel.i.log( (int)Log.INFO, TAG, "===============[Sensor Setup]==================");

        // Log info on all known sensors
        for (TLSensorInstance sensorInstance : activeVehicleModel.get_sensorInstances()) {
            // For example, an active instance named Temp on device 1, slot 2 logs as name:"Temp"
            // device:"1" slot:"2" active:"YES".
            MainViewModel.i.log( (int)Log.INFO, TAG, String.format(Locale.US, "name:\"%s\" device:\"%d\" slot:\"%d\" active:\"%s\"",
                    sensorInstance.get_name(),
                    sensorInstance.get_deviceValue(),
                    sensorInstance.get_slotValue(),
                    sensorInstance.get_activeValue() ? "YES" : "NO"));
        }

        MainViewModel.i.log( (int)Log.INFO, TAG, "===============[Gauge Setup]===================");

        // Build a full list of gauge instances so we can loop through it easily
        ArrayList<TLGaugeInstance> allGauges = new ArrayList<>();
        // Dashboards whose gauge array is null are skipped; the combined list keeps dashboard
        // order, then gauge order within each dashboard.
        for (TLDashboard dash : activeVehicleModel.get_dashboards()) {
            TLGaugeInstance[] dashGauges = dash.get_gauges();
            if (null != dashGauges) {
                Collections.addAll(allGauges, dashGauges);
            }
        }

        // Log info on all gauges that have a sensor at their dashboard positions
        for (TLGaugeInstance gauge : allGauges) {
            TLSensorInstance sensorInstance = gauge.get_sensorInstance();
            if (sensorInstance != null) {
                // %02d pads the position, so a gauge at position 3 logs as "(03)"; gauges with no
                // sensor instance are not logged.
                MainViewModel.i.log( (int)Log.INFO, TAG, String.format(Locale.US, "%s (%02d) [sensor:\"%s\" slot:\"%d\" device:\"%d\" active:\"%s\"]", gauge.getClass().getSimpleName(),
                        gauge.get_position(),
                        sensorInstance.get_name(),
                        sensorInstance.get_slotValue(),
                        sensorInstance.get_deviceValue(),
                        sensorInstance.get_activeValue() ? "YES" : "NO"));
            }
        }

        MainViewModel.i.log( (int)Log.INFO, TAG, "===============================================");
    }

    /**
     * Show the popup to the user to perform a sync.
     */
    void presentSyncPopup() {
        // A second call while a popup is up returns without building another dialog.
        if (_presentingSyncPopup) {
            return;
        }

        MainActivity mainActivity = MainViewModel.i.getMainActivity();
        // Grab the top fragment and check to ensure it is not the firmware update screen, if it is do not present
        // the sync popup
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // Only the top back stack entry is checked; with an empty back stack or an unnamed top
        // entry, the popup is shown.
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            String top = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
            if (null != top) {
                if (top.contains("firmware")) {
                    MainViewModel.i.log((int) Log.INFO, TAG, "We are in the firmware screen, we can't present the sync popup now.");
                    return;
                }
            }
        }

        _syncAlertBuilder = new AlertDialog.Builder(mainActivity);
        // Proceed posts the request notification, which handleNotification turns into sync();
        // clearing the popup fields lets a later popup be shown.
        _syncAlertBuilder.setPositiveButton(R.string.Button_Proceed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                synchronized (this) {
                    MainViewModel.i.notificationCenter.postNotificationName("TLProvisionSyncRequestNotification");
                    _presentingSyncPopup = false;
                    _syncAlert = null;
                    _syncAlertBuilder = null;
                }
            }
        });

        _syncAlert = _syncAlertBuilder.create();

        // Not cancelable, so the back button and taps outside don't close it; only Proceed or
        // cancelSyncPopup() remove it.
        _syncAlert.setCancelable(false);
        _syncAlert.setTitle(R.string.Alert_VehicleSyncNeeded_Title);
        _syncAlert.setMessage("A sync with the vehicle needs to be performed. This sync will cause a " +
                "loss of connection with the vehicle for a couple of seconds. Please ensure the transmitter and vehicle are in close proximity, then touch 'Proceed' " +
                "to begin.");

        _presentingSyncPopup = true;
        _syncAlert.show();
    }

    /**
     * Dismiss the alert only if currently presented, otherwise we do nothing. When we programmatically
     * dismiss this alert we will remove all pending references
     */
    void cancelSyncPopup() {
        // Either the flag or a live dialog triggers dismissal; afterwards all three popup fields
        // are cleared and the sync overlay is hidden.
        if (_presentingSyncPopup || (_syncAlert != null)) {
            _syncAlert.dismiss();
            _presentingSyncPopup = false;
            _syncAlert = null;
            _syncAlertBuilder = null;

            // Now that the alert is gone, remove the sync overlay
            MainViewModel.i.getMainActivity().showSyncOverlay(false);
        }
    }

    /**
     * Runs on the Timer's thread and only hands work on: run() posts _runnable to the handler, and
     * _runnable posts a second task that calls syncTimeout() while holding the synchronizer's
     * lock, the same lock handleNotification takes for sync() and synced(). Cancelling the
     * TimerTask stops runs the Timer has not started; work already posted to the handler is not
     * withdrawn by that cancel.
     */
    class syncTimeoutTimerTask extends TimerTask {
        private final Runnable _runnable = new Runnable() {
            public void run() {
                _syncTimeoutTimerHandler.post(() -> {
                    synchronized (ProvisionSynchronizer.this) {
                        syncTimeout();
                    }
                });
            }
        };

        @Override
        public void run() {
            _syncTimeoutTimerHandler.post(_runnable);
        }
    }

    @Override
    public void handleNotification(String name, HashMap<String, Object> userInfo) {
        // Both known names are handled under the lock on this object, which serializes them with
        // the timeout; any other name is only logged.
        MainViewModel.i.log( (int)Log.INFO, TAG, String.format(Locale.US, "Link received notification: \"%s\"", name));

        if (name.equals("TLProvisionSyncRequestNotification")) {
            synchronized (this) {
                sync();
            }
        }
        else if (name.equals("TLProvisioningSyncedNotification")) {
            synchronized (this) {
                synced();
            }
        }
    }

    /**
     * Acts only while syncing. CONFIG restarts the timeout and requests the route table, and RUN
     * finishes the sync. A null mode, which arrives when a completion comes without a prior
     * IN_PROGRESS response, is logged and ignored.
     */
    private void handleNewSystemMode(GarmevelMessage.SystemMode newMode) {
        if (newMode == null) {
            MainViewModel.i.log( (int)Log.ERROR, TAG, "handleNewSystemMode called with a null mode");
            return;
        }

        MainViewModel.i.log( (int)Log.INFO, TAG, String.format(Locale.US, "We are now in system mode %s", newMode.name()));

        if (newMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
            if (_syncing) {
                // If there is a scheduled timer task, restart it
                if (_syncTimeoutTimer != null) {
                    // Only the task is replaced and the same Timer is reused, so the full 8000 ms
                    // countdown starts again from the CONFIG confirmation and covers the route and
                    // device table reads.
                    _syncTimeoutTimerTask.cancel();
                    _syncTimeoutTimerTask = new syncTimeoutTimerTask();
                    _syncTimeoutTimer.schedule(_syncTimeoutTimerTask, (long)kSyncTimeoutInterval * 1000);
                }

                MainViewModel.i.log( (int)Log.INFO, TAG, "Requesting the provisioning route table");

                MessageProvisioningReadRouteTableRequest message = new MessageProvisioningReadRouteTableRequest();
                _link.sendMessage(message);
            }
        }
        else if (newMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN) {
            if (_syncing) {
                if (_syncTimeoutTimer != null) {
                    _syncTimeoutTimer.cancel();
                    _syncTimeoutTimerTask.cancel();
                    _syncTimeoutTimer = null;
                    _syncTimeoutTimerTask = null;
                }

                // Send notification that we have successfully synced
                MainViewModel.i.notificationCenter.postNotificationName("TLProvisioningSyncedNotification", null);

                logSensorInfo();

                MainViewModel.i.log( (int)Log.INFO, TAG, "Provisioning syncing is over");

                // Force save the database immediately
                ManagedObjectContext.sharedContext.commitChanges();
            }
        }
        else {
            MainViewModel.i.log( (int)Log.ERROR, TAG, "BAD SYSTEM MODE");
        }
    }

    @Override
    public void handleMessage(GarmevelMessage message) {
        if (!_syncing) {
            // We are no longer syncing, ignore it
            return;
        }

        if (message instanceof MessageCompletionResponse) {
            MessageCompletionResponse completionResponse = (MessageCompletionResponse)message;
            // Completions for other commands are ignored; a status of 0 or more applies the mode
            // held in _pendingRunMode.
            if (completionResponse.completedCommand == GarmevelMessage.CommandCode.TRX_CMD_SET_SYSTEM_MODE) {
                if (completionResponse.status >= 0) {
                    handleNewSystemMode(_pendingRunMode);
                }
                else {
                    // A failed mode change cancels the timeout and ends the sync. Only a failed
                    // switch into CONFIG sends a RUN request here.
                    MainViewModel.i.log( (int)Log.INFO, TAG, "*** Failed To Set System Mode ***");
                    // If there is scheduled timer task, cancel it
                    if (_syncTimeoutTimer != null) {
                        _syncTimeoutTimer.cancel();
                        _syncTimeoutTimerTask.cancel();
                        _syncTimeoutTimer = null;
                        _syncTimeoutTimerTask = null;
                    }
                    MainViewModel.i.getMainActivity().runOnUiThread(() -> {
                        Toast.makeText(MainViewModel.i.getMainActivity(), _syncFailedString, Toast.LENGTH_LONG).show();
                    });
                    _syncing = false;
                    stopObserving();
                    MainViewModel.i.getMainActivity().runOnUiThread(() -> MainViewModel.i.getMainActivity().showSyncOverlay(false));
                    // If entering config mode failed, try to go back to run mode
                    if (_pendingRunMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
                        MainViewModel.i.log((int) Log.WARN, TAG, "Failed to set to config mode. Attempting to set system mode to TRK_SYSTEM_MODE_RUN");
                        MessageSetSystemModeRequest setSystemModeRequest = new MessageSetSystemModeRequest(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN);
                        _link.sendMessage(setSystemModeRequest);
                    }
                }
            }
        }
        else if (message instanceof MessageSetSystemModeResponse) {
            MessageSetSystemModeResponse systemModeResponse = (MessageSetSystemModeResponse)message;

            // newMode may be null, so the log line leaves it out in that case.
            if (systemModeResponse.newMode != null) {
                MainViewModel.i.log( (int)Log.INFO, TAG, String.format(Locale.US, "Response to setting the system mode: %s status: %d",
                        systemModeResponse.newMode, systemModeResponse.status));
            }
            else {
                MainViewModel.i.log((int) Log.INFO, TAG, String.format(Locale.US, "Response to setting the system mode with status: %d",
                        systemModeResponse.status));
            }

            // A negative status cancels the timeout, shows the toast and ends the sync, then a
            // RUN request is sent whose reply is not handled here.
            if (systemModeResponse.status < 0) {
                MainViewModel.i.log( (int)Log.WARN, TAG, "*** Failed To Set System Mode ***");
                // If there is scheduled timer task, cancel it
                if (_syncTimeoutTimer != null) {
                    _syncTimeoutTimer.cancel();
                    _syncTimeoutTimerTask.cancel();
                    _syncTimeoutTimer = null;
                    _syncTimeoutTimerTask = null;
                }
                MainViewModel.i.getMainActivity().runOnUiThread(() -> {
                    Toast.makeText(MainViewModel.i.getMainActivity(), _syncFailedString, Toast.LENGTH_LONG).show();
                });
                _syncing = false;
                stopObserving();
                MainViewModel.i.getMainActivity().runOnUiThread(() -> MainViewModel.i.getMainActivity().showSyncOverlay(false));
                MessageSetSystemModeRequest setSystemModeRequest = new MessageSetSystemModeRequest(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN);
                _link.sendMessage(setSystemModeRequest);
            }
            else if (GarmevelMessage.TRXStatus.fromVal(systemModeResponse.status) == GarmevelMessage.TRXStatus.TRX_STATUS_IN_PROGRESS &&
                    systemModeResponse.newMode != null) {
                MainViewModel.i.log( (int)Log.INFO, TAG, String.format(Locale.US, "Pending system mode change to mode: %s", systemModeResponse.newMode.name()));

                _pendingRunMode = systemModeResponse.newMode;
            }
            else if (systemModeResponse.newMode != null) {
                handleNewSystemMode(systemModeResponse.newMode);
            }
        }
        else if (message instanceof MessageProvisioningReadDeviceTableResponse) {
            MessageProvisioningReadDeviceTableResponse deviceTableResponse = (MessageProvisioningReadDeviceTableResponse)message;

            MainViewModel.i.log( (int)Log.INFO, TAG, String.format(Locale.US, "Device table response - status: %d", deviceTableResponse.status));

            // A failure logs the error and sends an analytics event, but control still reaches the
            // RUN request below, so the sync ends through the RUN reply.
            if (deviceTableResponse.status < 0) {
                MainViewModel.i.log( (int)Log.ERROR, TAG, "Refresh Failed - Failed to retrieve a list of connected devices");

                MainViewModel.i.sendEventWithCategory("sync", "refresh failed", null, null);
            }
            else {
                TLVehicleModel activeVehicleModel = null;

                // Clear all slots from existing and absent sensors
                TLSensorInstance[] instances = null;
                if (_link != null && _link.vehicle != null) {
                    activeVehicleModel = _link.vehicle.get_model();
                }

                if (null != activeVehicleModel) {
                    instances = activeVehicleModel.get_sensorInstances();
                    if (null != instances) {
                        for (TLSensorInstance sensor : instances) {
                            // Instances with a slot of 0 or more whose device value is not -4 are
                            // marked inactive first; the loop below re-activates those the
                            // receiver reports, so unreported ones stay inactive. Instances
                            // outside that rule are not touched.
                            if (sensor.get_slot() > -1 && sensor.get_deviceValue() != -4) {
                                sensor.set_active(false);
                            }
                        }
                    }
                }

                MainViewModel.i.log( (int)Log.INFO, TAG, "Successfully retrieved the device table from the receiver.");

                // Extract information for all devices we are seeing
                for (GarmevelMessage.LocalDevice localDevice : deviceTableResponse.device_table) {
                    if (localDevice == null) {
                        continue;
                    }

                    // Defaults are applied only to device 1 in slot 0 with a guid that passes this
                    // check; other devices keep what they reported.
                    if (localDevice.device == 1 && localDevice.slot == 0 && localDevice.guid != null && !localDevice.guid.equals("000000000000000000")) {
                        // Fill in a default model and version when the device reports none
                        if (localDevice.deviceModel == null || localDevice.deviceModel.isEmpty()) {
                            localDevice.deviceModel = "SA11125";
                        }
                        if (localDevice.deviceVersion == null || localDevice.deviceVersion.isEmpty()) {
                            localDevice.deviceVersion = "1112500001";
                        }
                    }

                    MainViewModel.i.log( (int)Log.INFO, TAG, String.format(Locale.US, "model:\"%s\" vers:\"%s\" guid:\"%s\" rev:\"%d.%d.%d\" slot:\"%d\" dev:\"%d\"",
                            localDevice.deviceModel,
                            localDevice.deviceVersion,
                            localDevice.guid,
                            localDevice.revMajor,
                            localDevice.revMinor,
                            localDevice.revInc,
                            localDevice.slot,
                            localDevice.device));

                    if (localDevice.deviceModel.isEmpty() || localDevice.deviceVersion.isEmpty()) {
                        // Not enough to identify the device
                        continue;
                    }

                    // Matching runs in three steps: guid first, where the instance moves to the
                    // reported slot and device (an instance with that guid on slot 1 moves to slot
                    // 3 if the device is now reported there); then slot, device, model and
                    // version, where the instance takes the reported guid; and otherwise a new
                    // instance is made.
                    boolean found = false;

                    // First, try to find a sensor instance with a matching guid
                    if (null != instances) {
                        for (TLSensorInstance sensor : instances) {
                            TLSensor model = sensor.get_sensor();
                            String guid = sensor.get_guid();
                            if ((guid != null) && (guid.equals(localDevice.guid))) {
                                // Found one
                                found = true;
                                sensor.set_slot(localDevice.slot);
                                sensor.set_device(localDevice.device);
                                sensor.set_active(true);

                                // A model or version mismatch is only logged; the instance keeps
                                // its existing sensor object.
                                if (!model.get_model().equals(localDevice.deviceModel) ||
                                        !model.get_version().equals(localDevice.deviceVersion)) {
                                    MainViewModel.i.log( (int)Log.WARN, TAG, "Out gauge instance now references a completely new sensor");
                                }

                                break;
                            }
                        }
                    }

                    // This loop has no break, so every instance that matches on slot, device,
                    // model and version takes the guid and is set active.
                    if (!found  && (null != instances)) {
                        // Try to find sensor instance with the same slot and device values
                        for (TLSensorInstance sensor : instances) {
                            TLSensor model = sensor.get_sensor();
                            if ((sensor.get_slot() == localDevice.slot) && (sensor.get_device() == localDevice.device) &&
                                    (model.get_model().equals(localDevice.deviceModel)) &&
                                    (model.get_version().equals(localDevice.deviceVersion))) {
                                // Found one
                                found = true;
                                sensor.set_guid(localDevice.guid);
                                sensor.set_active(true);
                            }
                        }
                    }

                    if (!found) {
                        // Add the sensor
                        TLSensor sensor = TLSensor.defaultSensorWithModel(localDevice.deviceModel, localDevice.deviceVersion);
                        // When defaultSensorWithModel returns null for the reported model and
                        // version, no instance is created for this device.
                        if (null != sensor) {
                            String sensorName = sensor.get_name();
                            if (TextUtils.isEmpty(sensorName)) {
                                MainViewModel.i.log( (int)Log.ERROR, TAG, "Empty sensor name passed to configureSensor:TLVehicleModel activeVehicleModel");
                                sensorName = StringUtil.loc(R.string.Label_Name);
                            }
                            TLSensorInstance sensorInstance = TLSensorInstance.sensorInstance();

                            if (null != sensorInstance) {
                                sensorInstance.set_device(localDevice.device);
                                sensorInstance.set_slot(localDevice.slot);
                                sensorInstance.set_active(true);
                                sensorInstance.set_sensorObject(sensor);
                                sensorInstance.set_name(sensorName);
                                sensorInstance.set_guid(localDevice.guid);

                                // Without an active vehicle model the instance is built but not
                                // attached to any model.
                                if (activeVehicleModel != null) {
                                    activeVehicleModel.add_sensorInstancesObject(sensorInstance);
                                }
                            }
                        }
                    }
                }
            }

            MainViewModel.i.log( (int)Log.INFO, TAG, "Requesting to set system mode to TRX_SYSTEM_MODE_RUN");

            // Reached after both a successful and a failed device table read; the RUN reply then
            // completes the sync in handleNewSystemMode.
            MessageSetSystemModeRequest setSystemModeRequest = new MessageSetSystemModeRequest(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN);
            if (null != _link) {
                _link.sendMessage(setSystemModeRequest);
            }
        }
        else if (message instanceof MessageProvisioningReadRouteTableResponse) {
            MessageProvisioningReadRouteTableResponse routeTableResponse = (MessageProvisioningReadRouteTableResponse)message;

            MainViewModel.i.log( (int)Log.INFO, TAG, String.format(Locale.US, "Response for provisioning route table status: %d",
                    routeTableResponse.status));

            // The sync is not ended here: _syncing stays true and the handlers stay registered, so
            // the RUN reply still goes through handleNewSystemMode and posts the synced
            // notification.
            if (routeTableResponse.status < 0) {
                // Attempt to set the system back to run mode
                MainViewModel.i.log((int) Log.WARN, TAG, "Unable to retrieve routing table. Requesting to set provision mode back to TRX_SYSTEM_MODE_RUN");
                MessageSetSystemModeRequest setSystemModeRequest = new MessageSetSystemModeRequest(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN);
                _link.sendMessage(setSystemModeRequest);
            }
            else {
                // Default to no board type
                GarmevelMessage.BoardType boardType = GarmevelMessage.BoardType.BRD_NONE;

                MainViewModel.i.log( (int)Log.INFO, TAG, "Successfully retrieved the route table from the RX");

                // If there is an expander on the route table, we will want to get the device
                // table of devices that lie on the expander
                boolean expanderFound = false;
                boolean rxFound = false;

                byte[] boardID = null;
                int boardAddr = 0;

                for (GarmevelMessage.RouteData routeData : routeTableResponse.route_table) {
                    StringBuilder s = new StringBuilder();
                    // Hex form of the id for logging: bytes 0x0A and 0xFF give "0aff", and
                    // negative bytes still print as two digits.
                    for (byte b : routeData.i2c_id) {
                        s.append(String.format("%02x", b));
                    }

                    if (routeData.i2c_brd == GarmevelMessage.BoardType.BRD_EXP) {
                        // With several expanders in the table, the last one's address, type and id
                        // are kept for the device table request.
                        boardAddr = routeData.i2c_addr;
                        boardType = routeData.i2c_brd;
                        boardID = Arrays.copyOf(routeData.i2c_id, routeData.i2c_id.length);
                        expanderFound = true;

                        // Save the expander version to the receiver database entry
                        String versionNumber = String.format(Locale.US, "%d.%d.%d", routeData.app_rev_major, routeData.app_rev_minor, routeData.app_rev_inc);
                        MainViewModel.i.log((int) Log.INFO, TAG, String.format(Locale.US, "Saving detected expander version %s to the receiver database entry.", versionNumber));
                        TLHWReceiver deviceToUpdate = _link.vehicle.get_receiver();
                        if (null == deviceToUpdate) {
                            // Fall back to the link's receiver when the vehicle has none
                            deviceToUpdate = _link.receiver;
                        }
                        if (null != deviceToUpdate) {
                            // No commit is made here; the expander version is saved by a later
                            // commit, such as the one on reaching RUN.
                            deviceToUpdate.set_expVersion(versionNumber);
                        }
                    }
                    else if (GarmevelMessage.isESC(routeData.i2c_brd)) {
                        // Set esc version
                        String versionNumber = String.format(Locale.US, "%d.%d.%d", routeData.app_rev_major, routeData.app_rev_minor, routeData.app_rev_inc);
                        MainViewModel.i.log((int) Log.INFO, TAG, String.format(Locale.US, "Saving detected esc version %s to the receiver database entry.", versionNumber));
                        TLHWReceiver deviceToUpdate = _link.vehicle.get_receiver();
                        if (null == deviceToUpdate) {
                            // Fall back to the link's receiver when the vehicle has none
                            deviceToUpdate = _link.receiver;
                        }
                        if (null != deviceToUpdate) {
                            deviceToUpdate.set_escVersion(versionNumber);
                            // Also save the board type
                            deviceToUpdate.set_escBoardType(routeData.i2c_brd.getVal());

                            // Commit immediately
                            ManagedObjectContext.sharedContext.commitChanges();
                        }
                    }
                    else if (GarmevelMessage.isRX(routeData.i2c_brd)) {
                        rxFound = true;
                    }

                    // Rows with a null board type are logged with "(null)" in place of the name.
                    if (routeData.i2c_brd != null) {
                        MainViewModel.i.log( (int)Log.INFO, TAG, String.format(Locale.US, "i2c_addr \"%02d\" i2c_brd \"%s\" i2c_id \"%s\" app_rev \"%d.%d.%d\" dwn_rev \"%d.%d.%d\"",
                                routeData.i2c_addr,
                                routeData.i2c_brd.name(),
                                s,
                                routeData.app_rev_major,
                                routeData.app_rev_minor,
                                routeData.app_rev_inc,
                                routeData.dwndld_rev_major,
                                routeData.dwndld_rev_minor,
                                routeData.dwndld_rev_inc));
                    } else {
                        MainViewModel.i.log( (int)Log.INFO, TAG, String.format(Locale.US, "i2c_addr \"%02d\" i2c_brd \"(null)\" i2c_id \"%s\" app_rev \"%d.%d.%d\" dwn_rev \"%d.%d.%d\"",
                                routeData.i2c_addr,
                                s,
                                routeData.app_rev_major,
                                routeData.app_rev_minor,
                                routeData.app_rev_inc,
                                routeData.dwndld_rev_major,
                                routeData.dwndld_rev_minor,
                                routeData.dwndld_rev_inc));
                    }
                }

                // The device table is requested only when the route table lists both a receiver
                // and an expander; otherwise slotted sensors are deactivated by the same rule as
                // the device table path, and the sync goes straight to RUN.
                if (!rxFound || !expanderFound) {
                    MainViewModel.i.log( (int)Log.INFO, TAG, "We were unable to find a receiver with a connected expander, so there is no need to request a device table.");

                    TLVehicleModel activeVehicleModel = null;
                    TLSensorInstance[] instances = null;
                    if (_link.vehicle != null) {
                        activeVehicleModel = _link.vehicle.get_model();
                    }

                    if (null != activeVehicleModel) {
                        instances = activeVehicleModel.get_sensorInstances();
                    }

                    if (null != instances) {
                        for (TLSensorInstance sensor : instances) {
                            if (sensor.get_slot() > -1 && sensor.get_deviceValue() != -4) {
                                sensor.set_active(false);
                            }
                        }
                    }

                    MessageSetSystemModeRequest setSystemModeRequest = new MessageSetSystemModeRequest(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN);
                    _link.sendMessage(setSystemModeRequest);

                    MainViewModel.i.log( (int)Log.INFO, TAG, "Requesting to set system mode to TRX_SYSTEM_MODE_RUN");
                } else {
                    // Targets the last expander found, using its address, board type and a copy of
                    // its id.
                    MessageProvisioningReadDeviceTableRequest readDeviceTableRequest = new MessageProvisioningReadDeviceTableRequest(boardAddr, boardType, boardID);
                    _link.sendMessage(readDeviceTableRequest);

                    MainViewModel.i.log( (int)Log.INFO, TAG, "Requesting the expander's device table");
                }
            }
        }
    }
}
