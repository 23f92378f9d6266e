package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.bart.message.MessageGetDeviceInfoRequest;
import com.garmevel.traxxaslink.bart.message.MessageGetDeviceInfoResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.firmware.FirmwareDevice;
import com.garmevel.traxxaslink.firmware.FirmwareUpdates;
import com.garmevel.traxxaslink.firmware.FirmwareVersionMonster;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLHWReceiver;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.HashMap;
import java.util.Locale;

/**
 * Screen that runs a firmware update for devicesToUpdate over the link's transport and restores
 * the link afterwards. It receives the FirmwareUpdates progress callbacks and moves each one onto
 * the UI thread before touching views.
 */
public class FirmwarePerformUpdateFragment extends GarmevelFragment implements NotificationObserver, GarmevelMessage.GarmevelMessageHandler, FirmwareUpdates.FirmwareUpdateProtocol {

    // --------------------------------------------------------------------------------------
    // An array of FirmwareDevice objects that specify what devices need to be updated.
    public FirmwareDevice[] devicesToUpdate;

    // --------------------------------------------------------------------------------------
    // Keep track of the current update state for this view in order to know what to display
    // at any given time.
    private enum UpdateState {
        Ready,
        InProgress,
        Failed,
        Completed,
    }
    /**
     * Null until an update ends, when it becomes Completed or Failed. Only Completed changes what
     * the action button does: it becomes a leave-screen button, and any other value lets a press
     * start an update.
     */
    private UpdateState _updateState;

    // --------------------------------------------------------------------------------------
    // A FirmwareUpdates instance that's associated with this view.
    private FirmwareUpdates _firmwareUpdater;

    // --------------------------------------------------------------------------------------
    // An action button that can be used to initiate a firmware update.
    private Button _actionButton;

    // --------------------------------------------------------------------------------------
    // A progress bar to display the overall progress of a firmware update process.
    private ProgressBar _progressView;

    // --------------------------------------------------------------------------------------
    // A label to show the current update action and a label to display a
    // target device description.
    private TextView _phaseDescriptionLabel;
    private TextView _targetDescriptionLabel;

    // --------------------------------------------------------------------------------------
    // Some labels to help explain what's going on while the user waits.
    private TextView _headerInformationLabel;

    // --------------------------------------------------------------------------------------
    // A Boolean flag to track whether the view has started a firmware update process.
    private boolean _updateInProgress;

    // --------------------------------------------------------------------------------------
    // A Boolean flag for the previous idle state of the action button.  This isn't currently used.
    private boolean _previousIdleState;

    // ---------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------

    public FirmwarePerformUpdateFragment() {
        this._titleResourceId = R.string.Title_PerformUpdate;
        this._trackingTitle = "firmware_perform_update";
    } // end of constructor

    // ---------------------------------------------------------------
    // Fragment lifecycle overrides
    // ---------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_firmware_perform_update, container, false);

        this._actionButton = v.findViewById(R.id.firmware_perform_update_button);
        if (this._actionButton != null) {
            this._actionButton.setOnClickListener(v1 -> {
                if (this._activity != null) {
                    // The click already arrives on the UI thread, so runOnUiThread runs
                    // actionButtonTouched immediately rather than queuing it.
                    this._activity.runOnUiThread(this::actionButtonTouched);
                }
            });
        } // end if we have an action button view

        this._progressView = v.findViewById(R.id.firmware_perform_update_progressbar);
        if (this._progressView != null) {
            this._progressView.setVisibility(View.INVISIBLE);
            this._progressView.setProgress(0);
        } // end if we have a progress view

        this._phaseDescriptionLabel = v.findViewById(R.id.firmware_perform_update_phase_textview);
        if (this._phaseDescriptionLabel != null) {
            this._phaseDescriptionLabel.setText("");
        } // end if we have a phase description label

        this._targetDescriptionLabel = v.findViewById(R.id.firmware_perform_update_target_textview);
        if (this._targetDescriptionLabel != null) {
            this._targetDescriptionLabel.setText("");
        } // end if we have a target description label

        this._headerInformationLabel = v.findViewById(R.id.firmware_perform_update_information_textview);
        if (this._headerInformationLabel != null) {
            this._headerInformationLabel.setVisibility(View.VISIBLE);
            this._headerInformationLabel.setText(R.string.PerformUpdate_Label_DisconnectWarning);
        } // end if we have a header info label

        return v;

    } // end of onCreateView method

    @Override
    public void onStart() {
        super.onStart();

        if (this._activity != null) {
            if (this._mainViewModel.notificationCenter != null) {
                // Added in onStart and removed in onStop, so availability changes arrive only
                // while this screen is visible.
                this._mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
            } // end if we have a notification center
            // The screen stays on while this view is started. onStop restores the user's display
            // timeout setting.
            this._activity.keepScreenOn();
        } // end if we have an activity to use

    } // end of onStart method

    @Override
    public void onStop() {
        super.onStop();

        if (this._activity != null) {
            if (this._mainViewModel.notificationCenter != null) {
                this._mainViewModel.notificationCenter.removeObserver(this, "TLLinkAvailabilityChangedNotification");
            } // end if we have a notification center
            this._activity.applyDisplayTimeoutSetting();
        } // end if we have an activity we can use

    } // end of onStop method

    @Override
    public void onResume() {
        super.onResume();

        // Keep the screen on while this view is showing.
        if (this._activity != null) {
            this._activity.keepScreenOn();
        } // end if we have an activity we can use

        if (this._updateState == UpdateState.Ready) {
            this._actionButton.setText(R.string.Button_BeginUpdate);
        } // end if we're ready for an update

        // Every resume restarts the bar at zero. During an update the next download callback moves
        // it forward again.
        setProgress(0.0);

    } // end of onResume method

    // ---------------------------------------------------------------
    // Action Handling
    // ---------------------------------------------------------------

    private void actionButtonTouched() {
        // Any press brings back the disconnect warning that success and failure hide.
        this._headerInformationLabel.setVisibility(View.VISIBLE);
        if (this._updateState == UpdateState.Completed) {

            // Pop every entry off the fragment back stack.
            if (this._activity != null) {
                try {
                    FragmentManager fragmentManager = this._activity.getSupportFragmentManager();
                    int backStackPopCount = fragmentManager.getBackStackEntryCount();
                    if (backStackPopCount > 0) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Popping %d fragments...", backStackPopCount));
                        // Popping to the first entry inclusively empties the whole back stack and
                        // returns to the root screen. Any exception is only logged and reported,
                        // and the device-info request below still goes out.
                        int firstEntryId = fragmentManager.getBackStackEntryAt(0).getId();
                        fragmentManager.popBackStack(firstEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } // end if we have fragments to pop
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(e);
                } // end try/catch
            } // end if we have an activity to use

            // We should be pretty much ready to start communicating with the transmitter again.
            if (this._link != null) {
                // With a BRD_FINISH aux board and a digital transmitter connected, no device-info
                // request is sent. firmwareUpdateProcessCompleted applies the same rule.
                if (!(this._link.auxBoardType == GarmevelMessage.BoardType.BRD_FINISH && this._link.isDtfConnected())) {
                    if (this._link.isRxConnected()) {
                        // The link is registered for the response before the request is sent, so
                        // the reply is not missed. This view's handleMessage ignores everything,
                        // so the link is what processes the response.
                        this._link.addHandler(this._link, MessageGetDeviceInfoResponse.class);
                        MessageGetDeviceInfoRequest request = new MessageGetDeviceInfoRequest();
                        this._link.sendMessage(request,this);
                    } // end if we have a receiver connected
                } // end if there isn't a Digital Transmitter connected
            } // end if we have an active link

        } else if (!this._updateInProgress) {
            // Each attempt gets a fresh updater, because completion, failure and disconnect all
            // close the previous one and drop it. A retry press reaches this branch because
            // _updateInProgress is false again.
            this._firmwareUpdater = new FirmwareUpdates(this._link.transport, this);
            this._firmwareUpdater.initialize();
            FirmwareVersionMonster vm = FirmwareVersionMonster.sharedInstance();

            // Disable the action button and navigation while the process runs.
            this._actionButton.setVisibility(View.GONE);
            this._progressView.setVisibility(View.VISIBLE);
            this.updateUserMessage(StringUtil.loc(R.string.PerformUpdate_PhaseLabel_Attempting));
            this._activity.navBar.setVisibility(View.GONE);

            // Configure the firmware update object.
            this._firmwareUpdater.maxRetries = 20;
            this._firmwareUpdater.retryDelay = 5.0F;
            this._firmwareUpdater.authDelay = 5.0F;
            this._firmwareUpdater.resetFirmwareDelay = 6.0F;
            this._firmwareUpdater.resetHardwareDelay = 6.0F;
            this._firmwareUpdater.postTransferDelay = 6.0F;
            this._firmwareUpdater.completionDelay = 10.0F;
            this._firmwareUpdater.updateDL = true;
            this._firmwareUpdater.updateApp = true;

            // Hook up the link so that we get ONLY messages from the update process.
            this._link.onlyAllowedSender = this;

            // Process our queue of devices that need to be updated.  It's possible that any of these
            // devices could produce errors so we might not see all of them actually get updated as
            // they're processed.
            this._firmwareUpdater.updateDevices(this.devicesToUpdate, this._link.transport);

            // Flag that we're updating and let the application know that we should stick around.
            this._updateInProgress = true;

            if (this._activity != null) {
                // Keeps the user from backing out mid-flash. updateStopped turns this off and
                // shows the back button again.
                this._activity.backDisabled = true;
                if (this._activity.navBar != null) {
                    this._activity.navBar.showBackButton(false);
                } // end if we have a nav bar
            } // end if we have an activity

        } // end if completed or not yet in progress

    } // end of actionButtonTouched method

    // ---------------------------------------------------------------
    // Firmware Update Result Handling
    // ---------------------------------------------------------------

    private void firmwareUpdateProcessCompleted() {

        // Mark our state and update any UI view elements to ensure that we're showing the appropriate
        // state to the user.
        this.updateStopped();
        // Set after updateStopped. From here, the next button press leaves the screen instead of
        // starting another update.
        this._updateState = UpdateState.Completed;
        if (this._firmwareUpdater != null) {
            this._firmwareUpdater.close();
            this._firmwareUpdater = null;
        } // end if we have a firmware updater
        // Without a link the screen stays as updateStopped left it: the button hidden and the
        // attempting message still showing.
        if (this._link == null) return;

        // Request updated SPS versions to keep things up to date after we do a firmware update.
        if (this._link.isSpsConnected()) {
            this._link.requestSpsVersion();
            this._link.requestSps2Version();
        } // end if we have an SPS

        // No firmware update is required any more.
        this._link.firmwareUpdateRequired = false;

        // Update the action button to show that we're all done.
        this._actionButton.setVisibility(View.VISIBLE);
        this._actionButton.setText(R.string.Button_LeaveUpdateScreen);
        this._headerInformationLabel.setVisibility(View.INVISIBLE);
        this.updateUserMessage(StringUtil.loc(R.string.PerformUpdate_PhaseLabel_Success));

        // Mark the fact that the last mass update was successful.
        if (this._activity != null) {
            this._activity.firmwareUpdatesAvailableShown = false;
            this._activity.navBar.setVisibility(View.VISIBLE);
        } // end if we have an activity

        // Log an event to indicate that a firmware update was successful, regardless of what was
        // updated in this process.
        this._mainViewModel.sendEventWithCategory("firmware", "updateSuccessful", null, null);

        TLHWReceiver receiver = null;
        TLVehicleModel vehicleModel = null;
        if (this._link.vehicle != null) {
            receiver = this._link.vehicle.get_receiver();
            vehicleModel = this._link.vehicle.get_model();
        } // end if we have a vehicle

        // Update the vehicle if we can so that we have the latest version stored.
        if (receiver != null) {
            // Records the target version of every requested device, on the basis that completion
            // means all of them were flashed. devicesToUpdate must not be null here.
            for (FirmwareDevice device : this.devicesToUpdate) {
                String oldVersionString;
                if (device.deviceType == GarmevelMessage.BoardType.BRD_EXP) {
                    oldVersionString = receiver.get_expVersion();
                    if (oldVersionString != null) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "After the update, setting the locally stored expander version from %s to %s", oldVersionString, device.getMainVersionString()));
                    } // end if we have a previous version string to log
                    this._link.expVersion = device.mainVersion;
                    receiver.set_expVersion(device.getMainVersionString());
                    ManagedObjectContext.sharedContext.commitChanges();
                } else if (device.deviceType == GarmevelMessage.BoardType.BRD_GARMEVEL_8S_ESC) {
                    oldVersionString = receiver.get_escVersion();
                    if (oldVersionString != null) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "After the update, setting the locally stored 8S ESC version from %s to %s", oldVersionString, device.getMainVersionString()));
                    } // end if we have a previous version string to log
                    // The link and the receiver hold a single ESC version and board type. If
                    // several ESC entries are listed, the last one processed wins.
                    this._link.escVersion = device.mainVersion;
                    this._link.escBoardType = device.deviceType;
                    if (this._link.escInfoResponse != null) {
                        this._link.escInfoResponse.firmwareVer = device.mainVersion;
                    } // end if we have an info response
                    receiver.set_escVersion(device.getMainVersionString());
                    receiver.set_escBoardType(device.deviceType.getVal());
                    ManagedObjectContext.sharedContext.commitChanges();
                } else if (device.deviceType==GarmevelMessage.BoardType.BRD_GARMEVEL_6S_ESC) {
                    oldVersionString = receiver.get_escVersion();
                    if (oldVersionString != null) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "After the update, setting the locally stored 6S ESC version from %s to %s", oldVersionString, device.getMainVersionString()));
                    } // end if we have a previous version string to log
                    this._link.escVersion = device.mainVersion;
                    this._link.escBoardType = device.deviceType;
                    if (this._link.escInfoResponse != null) {
                        this._link.escInfoResponse.firmwareVer = device.mainVersion;
                    } // end if we have an info response
                    receiver.set_escVersion(device.getMainVersionString());
                    receiver.set_escBoardType(device.deviceType.getVal());
                    ManagedObjectContext.sharedContext.commitChanges();
                } else if (device.deviceType==GarmevelMessage.BoardType.BRD_GARMEVEL_4S_HO_ESC) {
                    oldVersionString = receiver.get_escVersion();
                    if (oldVersionString != null) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "After the update, setting the locally stored 4S ESC version from %s to %s", oldVersionString, device.getMainVersionString()));
                    } // end if we have a previous version string to log
                    this._link.escVersion = device.mainVersion;
                    this._link.escBoardType = device.deviceType;
                    if (this._link.escInfoResponse != null) {
                        this._link.escInfoResponse.firmwareVer = device.mainVersion;
                    } // end if we have an info response
                    receiver.set_escVersion(device.getMainVersionString());
                    receiver.set_escBoardType(device.deviceType.getVal());
                    ManagedObjectContext.sharedContext.commitChanges();
                } else if (device.deviceType==GarmevelMessage.BoardType.BRD_GARMEVEL_4S_ESC) {
                    oldVersionString = receiver.get_escVersion();
                    if (oldVersionString != null) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "After the update, setting the locally stored 4S Small Footprint ESC version from %s to %s", oldVersionString, device.getMainVersionString()));
                    } // end if we have a previous version string to log
                    this._link.escVersion = device.mainVersion;
                    this._link.escBoardType = device.deviceType;
                    if (this._link.escInfoResponse != null) {
                        this._link.escInfoResponse.firmwareVer = device.mainVersion;
                    } // end if we have an info response
                    receiver.set_escVersion(device.getMainVersionString());
                    receiver.set_escBoardType(device.deviceType.getVal());
                    ManagedObjectContext.sharedContext.commitChanges();
                } else if (device.deviceType== GarmevelMessage.BoardType.BRD_GARMEVEL_8S_ESC_G3) {
                    oldVersionString = receiver.get_escVersion();
                    if (oldVersionString != null) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "After the update, setting the locally stored 8S ESC G3 version from %s to %s", oldVersionString, device.getMainVersionString()));
                    } // end if we have a previous version string to log
                    this._link.escVersion = device.mainVersion;
                    this._link.escBoardType = device.deviceType;
                    if (this._link.escInfoResponse != null) {
                        this._link.escInfoResponse.firmwareVer = device.mainVersion;
                    } // end if we have an info response
                    receiver.set_escVersion(device.getMainVersionString());
                    receiver.set_escBoardType(device.deviceType.getVal());
                    ManagedObjectContext.sharedContext.commitChanges();
                } else if (device.deviceType== GarmevelMessage.BoardType.BRD_GARMEVEL_2S_ESC_G3) {
                    oldVersionString = receiver.get_escVersion();
                    if (oldVersionString != null) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "After the update, setting the locally stored 2S ESC G3 version from %s to %s", oldVersionString, device.getMainVersionString()));
                    } // end if we have a previous version string to log
                    this._link.escVersion = device.mainVersion;
                    this._link.escBoardType = device.deviceType;
                    if (this._link.escInfoResponse != null) {
                        this._link.escInfoResponse.firmwareVer = device.mainVersion;
                    } // end if we have an info response
                    receiver.set_escVersion(device.getMainVersionString());
                    receiver.set_escBoardType(device.deviceType.getVal());
                    ManagedObjectContext.sharedContext.commitChanges();
                } else if (device.deviceType== GarmevelMessage.BoardType.BRD_GARMEVEL_4SM_ESC_G4) {
                    oldVersionString = receiver.get_escVersion();
                    if (oldVersionString != null) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "After the update, setting the locally stored 4SM ESC G4 version from %s to %s", oldVersionString, device.getMainVersionString()));
                    } // end if we have a previous version string to log
                    this._link.escVersion = device.mainVersion;
                    this._link.escBoardType = device.deviceType;
                    if (this._link.escInfoResponse != null) {
                        this._link.escInfoResponse.firmwareVer = device.mainVersion;
                    } // end if we have an info response
                    receiver.set_escVersion(device.getMainVersionString());
                    receiver.set_escBoardType(device.deviceType.getVal());
                    ManagedObjectContext.sharedContext.commitChanges();
                } else if (device.deviceType== GarmevelMessage.BoardType.BRD_GARMEVEL_4S_ESC_G4) {
                    oldVersionString = receiver.get_escVersion();
                    if (oldVersionString != null) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "After the update, setting the locally stored 4S ESC G4 version from %s to %s", oldVersionString, device.getMainVersionString()));
                    } // end if we have a previous version string to log
                    this._link.escVersion = device.mainVersion;
                    this._link.escBoardType = device.deviceType;
                    if (this._link.escInfoResponse != null) {
                        this._link.escInfoResponse.firmwareVer = device.mainVersion;
                    } // end if we have an info response
                    receiver.set_escVersion(device.getMainVersionString());
                    receiver.set_escBoardType(device.deviceType.getVal());
                    ManagedObjectContext.sharedContext.commitChanges();
                } else if (device.deviceType==GarmevelMessage.BoardType.BRD_SPS) {
                    if (this._link.spsVersion != null) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "After the update, setting the locally stored SPS version from %d.%d.%d to %s", this._link.spsVersion.major, this._link.spsVersion.minor, this._link.spsVersion.inc, device.getMainVersionString()));
                    } // end if we have a previous version string to log
                    // SPS and SPS2 both write the same link field. The fresh version request below
                    // then replaces it with what the device reports.
                    this._link.spsVersion = device.mainVersion;
                    ManagedObjectContext.sharedContext.commitChanges();
                    this._link.requestSpsVersion();
                } else if (device.deviceType==GarmevelMessage.BoardType.BRD_SPS_V2) {
                    if (this._link.spsVersion != null) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "After the update, setting the locally stored SPS2 version from %d.%d.%d to %s", this._link.spsVersion.major, this._link.spsVersion.minor, this._link.spsVersion.inc, device.getMainVersionString()));
                    } // end if we have a previous version string to log
                    this._link.spsVersion = device.mainVersion;
                    ManagedObjectContext.sharedContext.commitChanges();
                    this._link.requestSps2Version();
                } else if (GarmevelMessage.isNetworkESC(device.deviceType)) {
                    oldVersionString = receiver.get_escVersion();
                    if (oldVersionString != null) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "After the update, setting the locally stored esc %s version from %s to %s", device.deviceType.name(), oldVersionString, device.getMainVersionString()));
                    } // end if we have a previous version string to log
                    this._link.escVersion = device.mainVersion;
                    this._link.escBoardType = device.deviceType;
                    if (this._link.escInfoResponse != null) {
                        this._link.escInfoResponse.firmwareVer = device.mainVersion;
                    } // end if we have an info response
                    receiver.set_escVersion(device.getMainVersionString());
                    receiver.set_escBoardType(device.deviceType.getVal());
                    ManagedObjectContext.sharedContext.commitChanges();
                } // end if/else on the device type

                // In the event that we just updated the TQi3 Rx for this vehicle model, the vehicle
                // gets programmed again after a small delay.
                if (vehicleModel != null) {
                    String vehicleModelVersion = vehicleModel.get_version();
                    // Only the one model version matched below triggers reprogramming after a TQi3
                    // receiver update. A separate delayed reprogram is scheduled for each matching
                    // device in the list.
                    if (GarmevelMessage.isTQi3RX(device.deviceType)) {
                        if (vehicleModelVersion.equals("5309100001")) {
                            Handler h = new Handler(Looper.getMainLooper());
                            // Runs 3000 ms later on the main looper. The link is checked again
                            // then, because it may be gone by the time the delay expires.
                            h.postDelayed(() -> {
                                if (this._link != null) {
                                    this._link.silentProgram();
                                } // end if we have a link to use
                            },3000);
                        } // end if this is the matching vehicle model
                    } // end if we just updated the TQi3RX
                } // end if we have a vehicle model to check

            } // end for each device that we updated
        } // end if we have a receiver object

        // The versions of the devices we just updated have changed so we need to make sure that our
        // pending update queue gets refreshed.
        FirmwareVersionMonster vm = FirmwareVersionMonster.sharedInstance();
        // The attached versions are refreshed first. The pending queue is then cleared so stale
        // entries do not survive, and updateVersionInfo rebuilds it from the new versions.
        vm.updateAttachedVersions(this.devicesToUpdate);
        vm.pendingUpdates.clear();
        vm.updateVersionInfo();

        // With a connected digital transmitter we don't try to initiate communications again.
        if (this._link.auxBoardType == GarmevelMessage.BoardType.BRD_FINISH && this._link.isDtfConnected()) {
            return;
        } // end if we had an update with a connected digital transmitter

        // Without a receiver, go through the model selection process if it's needed.  Otherwise
        // go through the normal transmitter connection logic.
        if (!this._link.isRxConnected()) {
            if (this._link.modelSelectionState != Link.ModelSelectionState.ModelSelectionNotRequired) {
                this._link.postModelSelectionNotification();
            } // end if we need the model selection process
        } else {
            this._link.addHandler(this._link, MessageGetDeviceInfoResponse.class);
            MessageGetDeviceInfoRequest request = new MessageGetDeviceInfoRequest();
            // This view is passed as the handler but drops every message. The response is handled
            // by the link registered on the line above.
            this._link.sendMessage(request, this);
        } // end if we have a receiver connected

    } // end of firmwareUpdateProcessCompleted method

    private void firmwareUpdateProcessFailed(String failureMessage, boolean canTryAgain) {
        this.updateStopped();
        this._updateState = UpdateState.Failed;
        if (this._firmwareUpdater != null) {
            this._firmwareUpdater.close();
            this._firmwareUpdater = null;
        } // end if we have a firmware updater
        // A retry button appears only when the updater says another attempt can work. Pressing it
        // starts a new updater from scratch.
        this._actionButton.setVisibility((canTryAgain) ? View.VISIBLE : View.GONE);
        this._actionButton.setText(R.string.Button_RetryUpdate);
        this._headerInformationLabel.setVisibility(View.INVISIBLE);
        this.updateUserMessage(failureMessage);
        if (this._activity != null) {
            if (this._activity.navBar != null) {
                this._activity.navBar.setVisibility(View.VISIBLE);
            } // end if we have a nav bar
        } // end if we have an activity

    } // end of firmwareUpdateProcessFailed method

    /**
     * Shared by the success, failure and disconnect paths, so the updater is already closed and
     * null once this returns. With no link it returns at once, leaving the progress bar, the back
     * button and the in-progress flag untouched.
     */
    private void updateStopped() {
        if (this._link == null) return;

        // Stop listening for any receiver messages now to ensure that we don't get more of them
        // in a laggy network.
        this._link.onlyAllowedSender = null;
        if (this._firmwareUpdater != null) {
            this._firmwareUpdater.close();
            this._firmwareUpdater = null;
        } // end if we have a firmware updater

        // Make sure we're not remembered as someone in the update area.
        this._updateInProgress = false;
        setProgress(0.0);
        this._progressView.setVisibility(View.INVISIBLE);

        // Reset the back button so that the user can leave this view.
        if (this._activity != null) {
            this._activity.backDisabled = false;
            if (this._activity.navBar != null) {
                this._activity.navBar.showBackButton(true);
            } // end if we have a nav bar
        } // end if we have an activity

        // Make sure that the link is correctly configured for our incoming messages.
        this._link.transport.setDelegate(this._link);
        // The link's cached availability can drift from the transport while the link is not the
        // delegate. This pushes the transport's current state into the link only when the two
        // differ.
        if (this._link.isLinkAvailable() != this._link.transport.isTransportAvailable()) {
            this._link.transportAvailabilityChanged(null,this._link.transport.isTransportAvailable());
        } // end if we have a mismatch

    } // end of updateStopped method

    private void setProgress(double value) {
        // Takes a fraction where 0.0 is empty and 1.0 is full; for example, 0.5 gives 1073741823.
        // The bar's maximum must equal Integer.MAX_VALUE for 1.0 to fill it. The int cast
        // saturates, so anything above 1.0 also lands on Integer.MAX_VALUE.
        this._progressView.setProgress((int)(value * Integer.MAX_VALUE));
    } // end of setProgress method

    // ---------------------------------------------------------------
    // Notifications
    // ---------------------------------------------------------------

    private void linkAvailabilityChanged() {
        if (this._link == null) return;
        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,"TX link status changed in the firmware view to %s", (this._link.isLinkAvailable()) ? "ACTIVE" : "INACTIVE"));
        if (this._link.isLinkAvailable()) {
            // The button reappears whenever the link returns, even mid-update. In that case a
            // press does nothing, because _updateInProgress is still true and the state is not
            // Completed.
            this._actionButton.setVisibility(View.VISIBLE);
        } else {
            this._actionButton.setVisibility(View.GONE);
            this._progressView.setVisibility(View.INVISIBLE);
        } // end if we have a link available or not
        this._activity.navBar.setVisibility(View.VISIBLE);
    } // end of linkAvailabilityChanged method

    @Override
    public void updateUserMessage(final String message) {
        if (message == null) return;
        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "User Message -> \"%s\"", message));
        if (this._activity != null) {
            this._activity.runOnUiThread(() -> {
                FirmwarePerformUpdateFragment.this._phaseDescriptionLabel.setText(message);
                // Updater callbacks can arrive off the UI thread, so label changes are posted to
                // it. A null message is ignored, and the label keeps its previous text.
                FirmwarePerformUpdateFragment.this._phaseDescriptionLabel.setVisibility(View.VISIBLE);
            });
        } // end if we have an activity to use
    } // end of updateUserMessage method

    @Override
    public void updateTargetMessage(final String message) {
        if (message == null) return;
        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Description -> \"%s\"", message));
        if (this._activity != null) {
            this._activity.runOnUiThread(() -> {
                FirmwarePerformUpdateFragment.this._targetDescriptionLabel.setVisibility(View.VISIBLE);
                FirmwarePerformUpdateFragment.this._targetDescriptionLabel.setText(message);
            });
        } // end if we have an activity to use
    } // end of updateTargetMessage method

    @Override
    public void updateLogMessage(String message) {
        MainViewModel.i.log(Log.INFO, TAG, message);
    } // end of updateLogMessage method

    @Override
    public void updatePercentComplete(double percent) {
        // Not used by this view.
    } // end of updatePercentComplete method

    @Override
    public void updateDownloadPercentComplete(double percent) {
        if (this._activity != null) {
            // Download progress is expected as a 0.0 to 1.0 fraction, the same scale setProgress
            // uses.
            this._activity.runOnUiThread(() -> setProgress(percent));
        } // end if we have an activity to use
    } // end of updateDownloadPercentComplete method

    @Override
    public void updateMessageReceivedWithStatus(int status) {
        // Not used by this view.
    } // end of updateMessageReceivedWithStatus method

    @Override
    public void updateCompleted() {
        if (this._activity != null) {
            // Completion is handled on the UI thread because it updates views and the navigation
            // bar.
            this._activity.runOnUiThread(this::firmwareUpdateProcessCompleted);
        } // end if we have an activity to use
    } // end of updateCompleted method

    @Override
    public void updateAbortedWithErrorMessage(String errorMessage, boolean canTryAgain) {
        if (this._activity != null) {
            this._activity.runOnUiThread(() -> firmwareUpdateProcessFailed(errorMessage, canTryAgain));
        } // end if we have an activity to use
    } // end of updateAbortedWithErrorMessage method

    @Override
    public void transmitterDisconnected() {
        if (this._activity != null) {
            this._activity.runOnUiThread(() -> {
                // Unlike a plain failure, a disconnect never offers a retry. The user only gets
                // the alert and the restored back button.
                this.updateStopped();
                this._updateState = UpdateState.Failed;
                if (this._firmwareUpdater != null) {
                    this._firmwareUpdater.close();
                    this._firmwareUpdater = null;
                } // end if we have a firmware updater
                this._actionButton.setVisibility(View.GONE);
                AlertDialog.Builder alert = new AlertDialog.Builder(this._activity);
                alert.setTitle(R.string.PerformUpdate_Alert_TransmitterDisconnected_Title);
                alert.setMessage(R.string.PerformUpdate_Alert_TransmitterDisconnected_Message);
                alert.setNegativeButton(R.string.Button_OK, (dialog, which) -> {
                    // Nothing to do here.
                });
                alert.show();
            });
        } // end if we have an activity to use
    } // end of transmitterDisconnected method

    @Override
    public void handleMessage(GarmevelMessage message) {
        // Messages are not handled by this view.
    } // end of handleMessage method

    @Override
    public void handleNotification(final String name, HashMap<String, Object> userInfo) {
        // Only link availability changes are acted on; any other notification name is ignored.
        if (!name.equals("TLLinkAvailabilityChangedNotification")) return;
        if (this._activity != null) {
            this._activity.runOnUiThread(this::linkAvailabilityChanged);
        } // end if we have an activity to use
    } // end of handleNotification method

} // end of FirmwarePerformUpdateFragment class
