package com.garmevel.traxxaslink.bart;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.bart.message.MessageGetDeviceInfoRequest;
import com.garmevel.traxxaslink.bart.message.MessageGetDeviceInfoResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetModeRequest;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.MessageTestLoopbackRequest;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.firmware.FirmwareVersionMonster;
import com.garmevel.traxxaslink.traxxasdb.TLESC;
import com.garmevel.traxxaslink.traxxasdb.TLHWReceiver;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.Version;
import java.util.HashMap;
import java.util.Locale;

// Manages the radio link: holds the link state and handles sensor discovery,
// ESC and receiver checks, and system mode changes.
public class Link implements Transport.TransportLayerDelegate, GarmevelMessage.GarmevelMessageHandler, NotificationObserver {

    protected final String TAG = getClass().getSimpleName();

    public ModelSelectionState modelSelectionState;
    public GarmevelMessage.BoardType rxBoardType;

    private boolean _linkAvailable;
    private boolean _rxConnected;
    private boolean _escConnected;
    private boolean _spsConnected;
    private boolean _exp2Connected;
    private boolean _escInDownloader;

    public Version rxVersion;
    public Version escVersion;
    public Version spsVersion;

    public TLVehicle vehicle;
    public TLHWReceiver receiver;

    public GarmevelMessage.Mode lastKnownMode;
    public boolean overrideTXValues;

    public MessageNetwork.EscInfoResponse escInfoResponse;
    public MessageNetwork.PeerType escPeerType;
    public GarmevelMessage.SystemMode pendingSystemMode;

    private TLVehicle _pendingVehicle;
    private boolean _resetReceiver;
    private boolean _refreshInfoInRunMode;

    private double _setSystemModeTimeoutTimeRemaining;
    private int _setSystemModeTimeoutRetries;
    private double _sendRXRadioInfoTimeoutTimeRemaining;
    private int _sendRXRadioInfoTimeoutRetries;

    /**
     * Filled through double-brace initializers, which create anonymous subclasses. setName,
     * setModel and setVersion stay null unless given.
     */
    static class SensorInfo {
        String version;
        int device;
        int slot;
        String setName;
        String setModel;
        String setVersion;
    }

    public enum ModelSelectionState {
        ModelSelectionNotRequired,
        ModelSelectionRequired,
        ModelSelectionNotified
    }


    private void refreshSensors() {

        // ensure we have a valid vehicle and model
        if (vehicle == null) {
            return;
        }
        TLVehicleModel vehicleModel = vehicle.get_model();
        if (vehicleModel == null) {
            return;
        }

        TLSensorInstance[] instances = vehicleModel.get_sensorInstances();

        // Legacy receiver will not support Inclinometer
        boolean isLegacyReceiver = GarmevelMessage.isLegacyRX(this.rxBoardType);
        // The live board type can only be corrected from legacy to non-legacy here. The stored
        // board type is read from the vehicle's receiver, falling back to the link's receiver.
        // With neither receiver, the legacy verdict stands.
        if (isLegacyReceiver) {
            TLHWReceiver hwReceiver = vehicle.get_receiver();
            if (hwReceiver == null) {
                hwReceiver = this.receiver;
            }
            if (hwReceiver != null) {
                GarmevelMessage.BoardType przRxBoardType = GarmevelMessage.BoardType.fromVal(hwReceiver.get_rxBoardTypeValue());
                isLegacyReceiver = GarmevelMessage.isLegacyRX(przRxBoardType);
            }
        }

        if (!isLegacyReceiver) {
            // check for Inclinometer sensor instance
            if (!instanceExists(instances, "angle", false, false)) {
                final String sensorTypeKey = "SensorInstance.Inclinometer";
                TLSensorInstance instance = vehicleModel.createSensor(sensorTypeKey, -2, -2, "angle");
                if (instance != null) {
                    vehicleModel.add_sensorInstancesObject(instance);
                }
            }
        }

        // check for RX sensors, falling back to the board type stored with the vehicle's receiver
        boolean rxOK = GarmevelMessage.isRX(this.rxBoardType);
 
        if (!rxOK) {
            // check for rxBoardType in receiver presets
            TLHWReceiver hwReceiver = vehicle.get_receiver();
            if (hwReceiver != null) {
                // fromVal can yield null here, and a null board type leaves rxOK false.
                GarmevelMessage.BoardType brdType = GarmevelMessage.BoardType.fromVal(hwReceiver.get_rxBoardType());
                if (brdType != null)
                    rxOK = GarmevelMessage.isRX(brdType);
            }
        }

        if (rxOK) {
            // The whole RX set is skipped when "rx_temp" already exists, so "rx_temp" stands in
            // for all three RX sensors. "instances" was read before the inclinometer was added, so
            // these checks see only the earlier list.
            if (!instanceExists(instances, "rx_temp", true, false)) {
                SensorInfo[] sensorArr = {
                        new SensorInfo() {{
                            version = "rx_rpm";
                            device = -2;
                            slot = -2;
                        }},
                        new SensorInfo() {{
                            version = "rx_voltage";
                            device = -2;
                            slot = -2;
                        }},
                        new SensorInfo() {{
                            version = "rx_temp";
                            device = -2;
                            slot = -2;
                        }}
                };
                for (SensorInfo sensor : sensorArr) {
                    configureSensorInstance(sensor, vehicleModel);
                }
            }
        }

        // check for ESC sensors
        boolean escOK = false;
        // if the receiver reports an ESC board type, we have an ESC available
        if (this.receiver != null && this.receiver.get_escBoardType() != null) {
            GarmevelMessage.BoardType brdType = GarmevelMessage.BoardType.fromVal(this.receiver.get_escBoardTypeValue());
            escOK = GarmevelMessage.isESC(brdType);
        }
        if (!escOK) {
            // a VXL-8s or VXL-6s ESC on the model also counts as available
            TLESC existingESC = vehicleModel.get_ESC();
            if (existingESC != null) {
                String existingESCName = existingESC.get_name();
                if (existingESCName != null && !existingESCName.isEmpty()) {
                    if (existingESCName.equalsIgnoreCase("VXL-8s") || existingESCName.equalsIgnoreCase("VXL-6s")) {
                        escOK = true;
                    }
                }
            }
        }

        // A connected ESC alone is enough to create the ESC sensors, even when no board type or
        // known ESC name was found.
        if (escOK || _escConnected) {
            // Create the default ESC sensor instances
            if (!instanceExists(instances, "esc_voltage", true, false)) {
                SensorInfo[] sensorArr = {
                        new SensorInfo() {{
                            version = "esc_rpm";
                            device = -3;
                            slot = -3;
                        }},
                        new SensorInfo() {{
                            version = "esc_voltage";
                            device = -3;
                            slot = -3;
                        }},
                        new SensorInfo() {{
                            version = "esc_temp";
                            device = -3;
                            slot = -3;
                        }},
                };
                for (SensorInfo sensor : sensorArr) {
                    configureSensorInstance(sensor, vehicleModel);
                }
            }
            if (!instanceExists(instances, "esc_current", true, false)) {
                SensorInfo[] sensorArr = {
                        new SensorInfo() {{
                            version = "esc_current";
                            device = -3;
                            slot = -3;
                        }},
                };
                for (SensorInfo sensor : sensorArr) {
                    configureSensorInstance(sensor, vehicleModel);
                }
            }

            // in tester mode, add the ESC thermistor sensors for a network ESC
            boolean networkESC = false;
            if (this.escInfoResponse != null) {
                networkESC = GarmevelMessage.isNetworkESC(this.escInfoResponse.deviceType);
            }

            // Thermistor sensors need both tester mode and a network ESC, as reported in the last
            // ESC info response.
            if (MainViewModel.i.testerMode() && networkESC) {
                // Both thermistor entries share version "esc_temp" and slot -6. They differ only
                // in setName, setModel and setVersion, and only "esc_therm_1" is checked before
                // adding both.
                if (!instanceExists(instances, "esc_therm_1", true, false)) {
                    SensorInfo[] sensorArr = {
                            new SensorInfo() {{
                                version = "esc_temp";
                                device = -3;
                                slot = -6;
                                setName = "ESC Therm 1";
                                setModel = "esc_therm_1";
                                setVersion = "esc_therm_1";
                            }},
                            new SensorInfo() {{
                                version = "esc_temp";
                                device = -3;
                                slot = -6;
                                setName = "ESC Therm 2";
                                setModel = "esc_therm_2";
                                setVersion = "esc_therm_2";
                            }},
                    };
                    for (SensorInfo sensor : sensorArr) {
                        configureSensorInstance(sensor, vehicleModel);
                    }
                }
            }
        }


        // check for EXP2 sensors
        if (_exp2Connected) {
            // Create the default EXP2 sensor instances
            String exp2TempVersion = "exp2_temp";
            String exp2Version = "exp2_volt";
            // All six EXP2 sensors hang on whether "exp2_temp" exists. Slots 1 to 3 are
            // temperatures and slots 4 to 6 are voltages, all on device -4. They go through
            // configureNewSensor rather than configureSensorInstance.
            if (!instanceExists(instances, exp2TempVersion, true, true)) {
                SensorInfo[] sensorArr = {
                        new SensorInfo() {{
                            version = exp2TempVersion;
                            device = -4;
                            slot = 1;
                        }},
                        new SensorInfo() {{
                            version = exp2TempVersion;
                            device = -4;
                            slot = 2;
                        }},
                        new SensorInfo() {{
                            version = exp2TempVersion;
                            device = -4;
                            slot = 3;
                        }},
                        new SensorInfo() {{
                            version = exp2Version;
                            device = -4;
                            slot = 4;
                        }},
                        new SensorInfo() {{
                            version = exp2Version;
                            device = -4;
                            slot = 5;
                        }},
                        new SensorInfo() {{
                            version = exp2Version;
                            device = -4;
                            slot = 6;
                        }}
                };
                for (SensorInfo sensor : sensorArr) {
                    configureNewSensor(sensor, vehicleModel);
                }
            }
        }
    }

    /**
     * Get sensor list for the current vehicle
     *
     * @return TLSensorInstance array for the current vehicle
     */
    public TLSensorInstance[] sensorInstances() {
        if (vehicle == null) {
            return null;
        }
        TLVehicleModel vehicleModel = vehicle.get_model();
        if (vehicleModel == null) {
            return null;
        }
        // Refreshing first may add missing sensor instances to the model before the active ones
        // are returned. Returns null when there is no vehicle or model.
        refreshSensors();
        return vehicleModel.activeSensorInstances();
    }

    /** Set when a firmware update is required */
    public boolean firmwareUpdateRequired;

    private void requestDeviceInfoNow() {
        // A running link test counts as enough to ask for device info, even before the link is
        // marked available.
        if (!_linkAvailable && !_testingLink) {
            MainViewModel.i.log(6, TAG, "Can't request device info without an active link!");
            return;
        }

        MainViewModel.i.log(4, TAG, "Requesting device info...");

        // Listen for a response
        addHandler(this, MessageGetDeviceInfoResponse.class);
        // Send a command
        MessageGetDeviceInfoRequest request = new MessageGetDeviceInfoRequest();
        // The handler is registered before sending so the response cannot arrive unheard. Only a
        // successful send cancels the staged request, so a failed send leaves it to fire again.
        if (sendMessage(request)) {
            cancelGrabDeviceInfoRequest();
        }
    }

    private void checkEscConnection() {
        if (_testingLink) {
            return;
        }
        if (!_rxConnected) {
            return;
        }
        // Nothing is recorded while the RX board type is still pending or is not an RX. It is
        // recorded only once a real RX is known.
        if (rxBoardType == GarmevelMessage.BoardType.BRD_PENDING_TSM_RX || !GarmevelMessage.isRX(rxBoardType)) {
            return;
        }
        escVersion = escInfoResponse.firmwareVer;
        if (escVersion == null) {
            return;
        }
        escVersion.brd_type = escInfoResponse.deviceType;
        // The assignment inside the comparison also stores the peer type in escPeerType.
        _escInDownloader = ((escPeerType = escInfoResponse.peerType) == MessageNetwork.PeerType.Downloader);
        // A flagged update also stops the model selection notification in
        // postModelSelectionNotification.
        if (_escInDownloader) {
            firmwareUpdateRequired = true;
        }
        
        // update preset with version info
        TLHWReceiver receiver = null;
        if (vehicle != null) {
            receiver = vehicle.get_receiver();
        }
        if (receiver != null) {
            receiver.set_escVersion(escVersion.toString());
            receiver.set_escBoardType(escVersion.brd_type.getVal());
        }

        // Don't do any ESC FW bulk checking if tQi3 connected to legacy ESC, just connect
        if (!(GarmevelMessage.isTQi3RX(rxBoardType) && GarmevelMessage.isLegacyESC(escVersion.brd_type))) {
            // Also update FW Monster and queue its device update processing
            MainViewModel mainVM = MainViewModel.i;
            mainVM.firmwareVersionMonster.handleEscInfoResponse(escInfoResponse);
            mainVM.firmwareVersionMonster.queueDeviceUpdateProcessing();
        } else {
            this.firmwareUpdateRequired = false;
        }
        

        setEscConnected(true);
        // SPS is marked connected from the cached version before a fresh version request goes out.
        if (!_spsConnected) {
            if (spsVersion != null) {
                if (GarmevelMessage.isSPS(spsVersion.brd_type)) {
                    setSpsConnected(true);
                }
            }
        }

        // So, let's re-query SPS version now.
        requestSpsVersion();
    }



    public void requestTxRadioInfo() {
        MessageNetwork request = MessageNetwork.txRadioCheckInfoRequest();
        if (sendMessage(request)) {
            MainViewModel.i.log(4, TAG, "NetworkMsg: Sent TX radio info request");
        }
    }

    public void stageRxRadioVersionRequest() {
        // A staged request is never restarted, so repeated calls do not push the timeout back. The
        // retry count resets only when newly staged.
        if (_sendRXRadioInfoTimeoutTimeRemaining > 0) {
            // request already staged
            return;
        }
        _sendRXRadioInfoTimeoutTimeRemaining = 2.0;
        _sendRXRadioInfoTimeoutRetries = 0;
    }

    public void requestRxRadioVersion() {
        // The timer is cleared before sending, so a failed send leaves nothing staged. A
        // successful send re-arms it at 2.0.
        _sendRXRadioInfoTimeoutTimeRemaining = 0.0;
        MessageNetwork request = MessageNetwork.rxRadioInfoRequest();
        if (sendMessage(request)) {
            MainViewModel.i.log(4, TAG, "NetworkMsg: Sent RX radio info request");
            _sendRXRadioInfoTimeoutTimeRemaining = 2.0;
        }
    }

    public void requestRxRadioVersionTimeout() {
        if (!_linkAvailable) {
            return;
        }
        // A pending TSM RX is resolved here once the RX radio info times out. A version of "0.0.0"
        // means none was reported yet, and that falls back to BRD_RX32. This assumes rxVersion is
        // set.
        if (this.rxBoardType == GarmevelMessage.BoardType.BRD_PENDING_TSM_RX) {
            boolean isFirstRxCheck = (rxVersion.compare("0.0.0") == 0);
            if (isFirstRxCheck) {
                setRxBoardType(GarmevelMessage.BoardType.BRD_RX32);
            } else {
                // with a valid RX version, version 8.5.8 and later is treated as the SW22008 board type
                if (this.rxVersion.compare("8.5.8") >= 0) {
                    setRxBoardType(GarmevelMessage.BoardType.BRD_TSM_RX_SW22008);
                } else {
                    setRxBoardType(GarmevelMessage.BoardType.BRD_RX32);
                }
            }
            // The firmware monster is told whether this came from the first check, meaning no RX
            // version was known yet.
            FirmwareVersionMonster.sharedInstance().updatePendingRXBoardType(this.rxBoardType, isFirstRxCheck);

            // send notification that the receiver status changed
            HashMap<String, Object> userInfo = new HashMap<>();
            userInfo.put("connected", _rxConnected);
            MainViewModel.i.notificationCenter.postNotificationName("TLReceiverStatusChangedNotification", userInfo);
        }
    }

    public void requestExp2Version() {
        MessageNetwork request = MessageNetwork.exp2InfoRequest();
        if (sendMessage(request)) {
            MainViewModel.i.log(4, TAG, "NetworkMsg: Sent EXP2 version request");
        }
    }

    public void requestSps2Version() {
        MessageNetwork request = MessageNetwork.sps2InfoRequest();
        if (sendMessage(request)) {
            MainViewModel.i.log(4, TAG, "NetworkMsg: Sent SPS2 version request");
        }
    }

    public void requestSpsVersion() {
        MessageNetwork request = MessageNetwork.spsCheckVersionRequest();
        if (sendMessage(request)) {
            MainViewModel.i.log(4, TAG, "NetworkMsg: Sent SPS version request");
        }
    }

    public void requestSpsBoot() {
        MessageNetwork request = MessageNetwork.spsBootRequest();
        if (sendMessage(request)) {
            MainViewModel.i.log(4, TAG, "NetworkMsg: Sent SPS boot request");
        }
    }

    // Queue a request for device info, sent once the timeout runs out.
    private double _deviceInfoRequestTimeoutTimeRemaining;
    void stageDeviceInfoRequest() {
        // Without a link nothing is staged. A value of zero means no request is pending.
        if (!_linkAvailable) {
            return;
        }
        _deviceInfoRequestTimeoutTimeRemaining = 2.0;
    }

    // stop a staged request
    private void cancelGrabDeviceInfoRequest() {
        _deviceInfoRequestTimeoutTimeRemaining = 0;
    }

    // Which model to use?
    public void postModelSelectionNotification() {

        MainViewModel.i.log(4, TAG, "The user needs to select a model.");

        // The request is always logged, but the notification is held back while a firmware update
        // is required.
        if (!firmwareUpdateRequired) {
            MainViewModel.i.notificationCenter.postNotificationName("TLModelSelectionRequiredNotification");
        }
    }

//region Link Testing

    /**
     * Set while the link test is running
     */
    private boolean _testingLink;

    /**
     * Begin the link test flow
     */
    private void beginLinkTest() {

        // These two resets happen even when a test is already running, because they come before
        // the guard.
        firmwareUpdateRequired = false;
        modelSelectionState = ModelSelectionState.ModelSelectionNotRequired;

        // A repeated call sends no second loopback request.
        if (_testingLink) {
            MainViewModel.i.log(5, TAG, "beginLinkTest called inside of testing state.");
            return;
        }

        // Make sure we remember that we're testing the link
        _testingLink = true;

        MainViewModel.i.log(4, TAG, "Establishing communication with TX...");
        MainViewModel.i.sendEventWithCategory("link", "linking", "begin link", null);

        MessageTestLoopbackRequest request = new MessageTestLoopbackRequest();
        request.value = (byte) 0xAA;
        sendMessage(request);
    }

//endregion

//region Accessory Mode Detection

    private void testAccessoryMode() {
        MainViewModel.i.log(4, TAG, "Sending request for TX mode...");
        MessageGetModeRequest request = new MessageGetModeRequest();
        sendMessage(request);
    }
//endregion

    private double _lastRXActionCheckTime;

    /**
     * Triggers silent model programming on the RX
     */
    public void silentProgram() {
        MainViewModel.i.log(4, TAG, "\u00b6* call to trigger silent programming *");

        // This assumes a vehicle is set. Without a receiver on it, nothing is marked for
        // programming.
        TLHWReceiver receiver = this.vehicle.get_receiver();
        if (receiver != null) {
            receiver.set_expVersion("action:program");
            _lastRXActionCheckTime = 0;
        }
    }

    public GarmevelMessage.SystemMode lastKnownSystemMode;

    private void handleNewSystemMode(GarmevelMessage.SystemMode systemMode) {
        if (systemMode == null) {
            MainViewModel.i.log(6, TAG, "handleNewSystemMode called with a null mode");
            return;
        }
        // Locale.US keeps the log text independent of the device locale.
        MainViewModel.i.log(4, TAG, String.format(Locale.US, "\u00b6We are now in system mode: %s", systemMode.name()));
        lastKnownSystemMode = systemMode;
        // Clearing the pending mode and stopping the timeout keeps the timeout from retrying a
        // mode change that has already happened.
        pendingSystemMode = null;

        // stop the setSystemModeTimeout timer
        _setSystemModeTimeoutTimeRemaining = 0.0;
        _setSystemModeTimeoutRetries = 0;

        if (systemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
            // A pending reset wins over a pending vehicle. The vehicle is dropped and the reset is
            // programmed through the TX.
            if (_resetReceiver) {
                // reset programming settings
                _pendingVehicle = null;
                programVehicleToTX();
            } else if (_pendingVehicle != null) {
                // Make sure we refresh the info once we're back in run mode
                _refreshInfoInRunMode = true;

                // Program the RX directly when its model and TX config data exist, else program the TX
                TLVehicleModel pendingVehicleModel = _pendingVehicle.get_model();
                String pendingModelVersion = null;
                if (pendingVehicleModel != null) {
                    pendingModelVersion = pendingVehicleModel.get_version();
                }
                // The RX is programmed directly only for a tQi3 or pending TSM RX, and only when
                // both RX model data and TX config data exist for the model version. A null
                // version goes through the same checks.
                if (GarmevelMessage.isTQi3RX(this.rxBoardType) || this.rxBoardType == GarmevelMessage.BoardType.BRD_PENDING_TSM_RX) {
                    if (rxModelDataExists(pendingModelVersion) && txConfigDataExists(pendingModelVersion)) {
                        programVehicleToRX();
                    } else {
                        // model version data not available
                        programVehicleToTX();
                    }
                } else {
                    programVehicleToTX();
                }
            }
        } else if (systemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN) {

            // If we were waiting for the completion of the reset,
            // this means that it's finished and model selection is required
            if (_resetReceiver) {
                // Returning to run mode with a reset pending means the factory reset finished.
                _resetReceiver = false;
                MainViewModel.i.log(4, TAG, "\u00b6We are back in run mode after setting the RX to factory defaults");

                // Make sure we know a model needs to be selected
                modelSelectionState = ModelSelectionState.ModelSelectionRequired;
            }

            // check if we need to push or read the TX's channel/effect info
            if (_refreshInfoInRunMode) {
                _refreshInfoInRunMode = false;
                // overrideTXValues picks the direction: push the app's values to the TX, or read
                // the TX's values back.
                if (this.overrideTXValues) {
                    propagateDriveEffectAndChannelSetup();
                } else {
                    fetchDriveEffectAndChannelSetup();
                }
            }

            // After a vehicle is programmed, the device list is fetched again through a staged
            // request rather than at once.
            if (_pendingVehicle != null) {
                _pendingVehicle = null;

                // Retrieve device list
                stageDeviceInfoRequest();
            }

            lastKnownMode = GarmevelMessage.Mode.TRX_MODE_MAIN;
        } else {
            MainViewModel.i.log(6, TAG, "\u00b6BAD SYSTEM MODE");
        }
    }
}
