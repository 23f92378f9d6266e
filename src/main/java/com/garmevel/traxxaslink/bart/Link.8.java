package com.garmevel.traxxaslink.bart;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.TLHWReceiver;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.Version;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

public class Link implements Transport.TransportLayerDelegate, GarmevelMessage.GarmevelMessageHandler, NotificationObserver {
    public GarmevelMessage.BoardType escBoardType;
    public long linkTime;
    private ProvisionSynchronizer provisionSynchronizer;
    public GarmevelMessage.BoardType rxBoardType;
    protected final String TAG = getClass().getSimpleName();
    public Version expVersion;
    public Version escVersion;
    private boolean _rxConnected;
    public MessageNetwork.EscInfoResponse escInfoResponse;
    public GarmevelMessage.SystemMode pendingSystemMode;
    public GarmevelMessage.SystemMode lastKnownSystemMode;


    public TLHWReceiver receiver;
    public TLVehicle vehicle;

    private TLVehicle _pendingVehicle;

    public boolean isRxConnected() {
        return _rxConnected;
    }

    /**
     * Returns false for a null or empty version, for a version with no manifest entry, and for an
     * entry lacking either RX blob path.
     */
    private boolean rxModelDataExists(String modelVersion){
        if(modelVersion == null || modelVersion.isEmpty()){
            return false;
        }

        boolean doesModelInfo1FileExist = false;
        boolean doesModelInfo2FileExist = false;
        MainViewModel.ModelInfo modelInfo = MainViewModel.i.modelManifest.get(modelVersion);
        if(modelInfo != null && modelInfo.version != null && !modelInfo.version.isEmpty() &&
            modelInfo.rx_blob_filepath != null && modelInfo.rx2_blob_filepath != null) {
            File file = new File(modelInfo.rx_blob_filepath);
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                // available() > 0 is used as the existence test, so an empty file counts as
                // missing.
                doesModelInfo1FileExist = inputStream.available() > 0;
                inputStream.close();
            } catch (NullPointerException | IOException e) {
                e.printStackTrace();
            }

            // The second blob is only opened when the first has data. Both must be non-empty for
            // this to return true.
            if (doesModelInfo1FileExist) // only test 2nd file if first exists
            {
                file = new File(modelInfo.rx2_blob_filepath);
                try {
                    inputStream = new FileInputStream(file);
                    doesModelInfo2FileExist = inputStream.available() > 0;
                    inputStream.close();
                } catch (NullPointerException | IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return doesModelInfo1FileExist && doesModelInfo2FileExist;
    }

    /**
     * Same rules as rxModelDataExists, but for the single TX config blob.
     */
    private boolean txConfigDataExists(String modelVersion) {
        if (modelVersion == null || modelVersion.isEmpty()) {
            return false;
        }
        boolean txFileExists = false;
        MainViewModel.ModelInfo modelInfo = MainViewModel.i.modelManifest.get(modelVersion);
        if (modelInfo != null && modelInfo.version != null && !modelInfo.version.isEmpty() && modelInfo.tx_blob_filepath != null) {
            File file = new File(modelInfo.tx_blob_filepath);
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                txFileExists = inputStream.available() > 0;
                inputStream.close();
            } catch (NullPointerException | IOException e) {
                e.printStackTrace();
            }
        }
        return txFileExists;
    }


    public void programVehicleWithVehicle( TLVehicle vehicle){
        if(vehicle == null){
            return;
        }
        // The vehicle stays pending until programming moves on to the TX step.
        _pendingVehicle = vehicle;
        programVehicleToRX();
    }

    private void programVehicleToRX() {
        MainViewModel.i.log(Log.INFO, TAG, "¶programVehicleToRX()");
        if(_pendingVehicle == null){
            MainViewModel.i.log(Log.ERROR, "TAG", "¶programVehicleToRX called without _pendingVehicle being set!");
            return;
        }

        String modelVersion = _pendingVehicle.get_model().get_version();
        boolean didLoadModelInfoData = false;
        int didLoadModelInfo2Data = 0;
        int didLoadTXConfigData = 0;

        if(modelVersion != null && !modelVersion.isEmpty() ){
            MainViewModel.ModelInfo modelInfo = null;
            if(rxModelDataExists(modelVersion) && txConfigDataExists(modelVersion)) {
                modelInfo = MainViewModel.i.modelManifest.get(modelVersion);
            }
            if(modelInfo == null)
            {
                // No complete blob set exists for this version, so this falls back to the manifest
                // entry under this fixed key.
                modelInfo =  MainViewModel.i.modelManifest.get("0000100001");
                String logString = String.format(Locale.US, "Missing blob for  %s", modelVersion);
                MainViewModel.i.log(Log.ERROR, TAG, logString);
            }
            // Files are only loaded when the chosen manifest entry's version matches the requested
            // version, ignoring case. If the substitute entry from above has a different version,
            // nothing is loaded and the missing-data path below runs.
            if (modelInfo != null && !modelInfo.version.isEmpty() && modelInfo.version.equalsIgnoreCase(modelVersion)){
                MainViewModel.i.log(Log.INFO, TAG,String.format("¶You selected \"%s\"", modelInfo.name));
                File file = new File(modelInfo.rx_blob_filepath);
                try {
                    InputStream inputStream = new FileInputStream(file);
                    _sendModelInfoData = new byte[inputStream.available()];
                    inputStream.read(_sendModelInfoData);
                    inputStream.close();
                    didLoadModelInfoData = true;
                    MainViewModel.i.log(Log.INFO, TAG,String.format("¶Loaded model info 1 data from file \"%s\"", modelInfo.rx_blob_filename));
                }  catch (NullPointerException | IOException e) {
                    didLoadModelInfoData = false;
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MainViewModel.i.log(Log.WARN, TAG,String.format("¶Model info 1 blob data file missing \"%s\"", modelInfo.rx_blob_filename));
                }

                file = new File(modelInfo.rx2_blob_filepath);
                try {
                    InputStream inputStream = new FileInputStream(file);
                    _sendModelInfo2Data = new byte[inputStream.available()];
                    inputStream.read(_sendModelInfo2Data);
                    inputStream.close();
                    didLoadModelInfo2Data = 1;
                    MainViewModel.i.log(Log.INFO, TAG,String.format("¶Loaded model info data 2 from file \"%s\"", modelInfo.rx2_blob_filename));
                }  catch (NullPointerException | IOException e) {
                    didLoadModelInfo2Data = 0;
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MainViewModel.i.log(Log.WARN, TAG,String.format("¶Model info 2 blob data file missing \"%s\"", modelInfo.rx2_blob_filename));
                }

                file = new File(modelInfo.tx_blob_filepath);
                try {
                    InputStream inputStream = new FileInputStream(file);
                    // The TX config buffer is always at least 100 bytes. A 40-byte file gives a
                    // 100-byte array whose last 60 bytes stay zero, so the length check below
                    // never sees 0 for this buffer.
                    _sendTXConfigData = new byte[Math.max(inputStream.available(),100)];
                    inputStream.read(_sendTXConfigData);
                    inputStream.close();
                    didLoadTXConfigData = 1;
                    MainViewModel.i.log(Log.INFO, TAG,String.format("¶Loaded tx config data from file \"%s\"", modelInfo.tx_blob_filename));
                }  catch (NullPointerException | IOException e) {
                    didLoadTXConfigData = 0;
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MainViewModel.i.log(Log.WARN, TAG,String.format("¶TX config blob data file missing \"%s\"", modelInfo.tx_blob_filename));
                }
            }
        }

        // The flag is tested before the array, so when the load failed the length of an unset or
        // stale buffer is never read. A file that was present but empty also counts as a failure.
        if(didLoadModelInfoData == false || _sendModelInfoData.length == 0){
            MainViewModel.i.log(Log.WARN, TAG,String.format("¶Unable to load model info 1 file for \"%s\"", modelVersion));
            didLoadModelInfoData = false;
        }

        if(didLoadModelInfo2Data == 0 || _sendModelInfo2Data.length == 0){
            MainViewModel.i.log(Log.WARN, TAG,String.format("¶Unable to load model info 2 file for \"%s\"", modelVersion));
            didLoadModelInfo2Data = 0;
        }

        if(didLoadTXConfigData == 0 || _sendTXConfigData.length == 0){
            MainViewModel.i.log(Log.WARN, TAG,String.format("¶Unable to load tx config file for \"%s\"", modelVersion));
            didLoadTXConfigData = 0;
        }

        // If any of the three blobs is missing, programming is dropped and a switch back to run
        // mode starts with a 3 second timeout and a fresh retry count. Otherwise the model info
        // transfer starts from index 0.
        if(didLoadModelInfoData == false || didLoadModelInfo2Data == 0 || didLoadTXConfigData == 0){
            String logString = String.format(Locale.US, "Missing model information for %s", modelVersion);
            MainViewModel.i.log(Log.ERROR, TAG, logString);
            _setSystemModeTimeoutTimeRemaining = 3.0;
            _setSystemModeTimeoutRetries = 0;
            setRunMode();
        } else {
            _sendModelInfoToRXTimeoutRetries = 0;
            _sendModelInfoToRXTimeoutTimeRemaining = 3.0;
            _sendModelInfoCurrentIndex = 0;
            _sendModelInfoNextIndex = 0;
            sendModelInfoToRX();
        }
    }

    private void programVehicleToTX() {
        MainViewModel.i.log(Log.INFO, TAG, "¶programVehicleToTX()");
        // Continues when either a vehicle is pending or a receiver reset is in progress.
        if(_pendingVehicle == null && _resetReceiver == false){
            MainViewModel.i.log(Log.ERROR, TAG, "¶programVehicleToTX called without _pendingVehicle being set!");
            return;
        }
        _sendSetModelTypeToTXTimeoutRetries = 0;
        _sendSetModelTypeToTXTimeoutTimeRemaining = 3.0;
        sendSetModelTypeToTX();
    }

    private void setVehicle(TLVehicle vehicle){
        if (vehicle == null){
            return;
        }

        this.vehicle = vehicle;
        // Drive effects and channel setup are only refreshed in run mode with no mode change
        // pending. Otherwise only the reference is swapped.
        if (pendingSystemMode == null && lastKnownSystemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN){
            // In run mode with no pending mode change, update all data related to the new vehicle.
            updateToActiveModelDriveEffects();
            upgradeChannelSetupStorage();
        }
    }

    //call to switch the active vehicle with the given one
    public void setNewVehicle(TLVehicle vehicle)
    {
        if(vehicle == null) {
            return;
        }

        //if the current vehicle is the same don't do anything
        if(this.vehicle != null) {
            String currentVehicleGuid = this.vehicle.get_unique_id();
            String vehicleGuid = vehicle.get_unique_id();
            // Vehicles with the same unique id are treated as already active: no log save, no
            // persistence and no notification. A null id on either side always goes through as a
            // change.
            if (currentVehicleGuid != null && vehicleGuid != null && currentVehicleGuid.compareTo(vehicleGuid) == 0) {
                MainViewModel.i.log(Log.INFO, TAG, "Vehicle is the same as before, no need for any updates");
                return;
            }
        }

        //save the log for the current vehicle and delete the logger
        if(linkLogger != null)
        {
            // The logger is saved and shut down before the swap, so its log stays with the
            // outgoing vehicle.
            linkLogger.save();
            linkLogger.shutdown();
            linkLogger = null;
        }

        TLVehicleModel vehicleModel = vehicle.get_model();
        String version = null;
        if(vehicleModel != null) {
            version = vehicleModel.get_version();
        }
        String vehicleGUID = vehicle.get_unique_id();
        String vehicleName = vehicle.get_name();
        if(vehicleGUID != null && vehicleName != null && version != null) {
            String logString = String.format(Locale.US, "New vehicle GUID: %s (ver:%s, name:\"%s\")", vehicleGUID, version, vehicleName);
            MainViewModel.i.log(Log.INFO, TAG, logString);
        }

        setVehicle(vehicle);
        
        // Only a non-empty GUID is persisted. The change notification below is still posted
        // without one.
        if (vehicleGUID != null && !vehicleGUID.isEmpty() && MainViewModel.i != null) {
            //persist the active vehicle
            MainViewModel.i.sharedSettings.edit().putString("currentVehicle", vehicleGUID).apply();
        }

        if(MainViewModel.i != null) {
            MainViewModel.i.notificationCenter.postNotificationName("TLActiveVehicleChangedNotification");
        }
        
        refreshSensors();
    }


    private boolean _testingLink;
    private boolean _rxRadioConnected;
    private final HashMap<String,HashMap<Integer, byte[] >> _dataLogDict;

    private boolean _linkAvailable;
    private boolean _expConnected;
    private boolean _dtsConnected;
    private boolean _dtfConnected;
    private boolean _escConnected;
    private boolean _spsConnected;
    private boolean _exp2Connected;
    private String _lastSyncedReceiver;
    private byte[] _sendModelInfoData;
    private int _sendModelInfoCurrentIndex;
    private int _sendModelInfoNextIndex;
    private double _sendModelInfoToRXTimeoutTimeRemaining;
    private int _sendModelInfoToRXTimeoutRetries;
    private byte[] _sendModelInfo2Data;
    private double _sendSetModelTypeToTXTimeoutTimeRemaining;
    private int _sendSetModelTypeToTXTimeoutRetries;


    private byte[] _sendTXConfigData;
    private double _setSystemModeTimeoutTimeRemaining;
    private int _setSystemModeTimeoutRetries;
    private boolean _resetReceiver;


    public LinkLogger linkLogger;

    public boolean isLinkAvailable() {
        return _linkAvailable;
    }


    private void setLinkAvailable(boolean linkAvailable) {

        // Only real transitions pass, so the Crashlytics key, log save and notification happen
        // once per change.
        if (_linkAvailable == linkAvailable) {
            return;
        }

        FirebaseCrashlytics.getInstance().setCustomKey("link_available", linkAvailable);
        _linkAvailable = linkAvailable;

        if (linkAvailable)
        {
            MainViewModel.i.log(Log.INFO, TAG, "TX is now available to be used for general app communications");
            // Wall-clock milliseconds when the link came up; reset to 0 on loss.
            linkTime = System.currentTimeMillis();
            if(!_testingLink){
                MainViewModel.i.log(Log.WARN, TAG, "linkAvailable set called outside of testing state.");
            }
            // The testing state ends on either transition.
            _testingLink = false;
            MainViewModel.i.log(Log.INFO,TAG,"Established communication successfully.");
            MainViewModel.i.sendEventWithCategory("link", "linking", "end link", null);

        } else {
            linkTime = 0L;
            _testingLink = false;

            if(linkLogger != null)
            {
                linkLogger.save();
            }

            // Pending data logs are flushed when the link drops so they are not lost.
            if( !_dataLogDict.isEmpty())
            {
                saveDataLog();
            }

        }
        MainViewModel.i.saveLog();
        MainViewModel.i.notificationCenter.postNotificationName("TLLinkAvailabilityChangedNotification");
    }


    private void setRxBoardType(GarmevelMessage.BoardType boardType){
        if (rxBoardType == boardType) {
            return;
        }
        rxBoardType = boardType;
        // The ESC check only runs once an ESC info response is known and the board is a real RX
        // rather than the pending placeholder.
        if (escInfoResponse != null && rxBoardType != GarmevelMessage.BoardType.BRD_PENDING_TSM_RX && GarmevelMessage.isRX(rxBoardType)) {
            checkEscConnection();
        }

        if (MainViewModel.i.notificationCenter != null) {
            HashMap<String, Object> info = new HashMap<>();
            info.put("connected", _rxConnected);
            MainViewModel.i.notificationCenter.postNotificationName("TLReceiverStatusChangedNotification", info);
        }
    }

    public void setRxConnected(boolean rxConnected) {

        if (_rxConnected == rxConnected) {
            return;
        }

        // The board type is reset on every connect or disconnect before anything else. The
        // notification it posts still carries the old _rxConnected value, because that field is
        // only assigned further down.
        setRxBoardType(GarmevelMessage.BoardType.BRD_NONE);

        if (rxConnected) {
            stageDeviceInfoRequest();
            if(MainViewModel.i != null) {
                if (vehicle != null) {
                    TLVehicleModel model = vehicle.get_model();
                    if (model != null){
                        MainViewModel.i.sendEventWithCategory("link", "receiver connected", model.defaultName(), null);
                    }
                }
                if (MainViewModel.i.notificationCenter != null){
                    MainViewModel.i.notificationCenter.postNotificationName("TLTelemetrySettingsChangedNotification");
                }
            }
        } else {
            // Losing the receiver takes down everything reached through it: telemetry streams,
            // pending device info requests, the sync popup and the EXP, EXP2, SPS and ESC links.
            // Each setter is only called while its flag is set.
            stopRxTelemetryStandardStream();
            stopRxTelemetryExtraStream();
            cancelGrabDeviceInfoRequest();
            provisionSynchronizer.cancelSyncPopup();
            if (_expConnected) {
                setExpConnected(false);
            }
            if (_exp2Connected) {
                setExp2Connected(false);
            }
            if (_spsConnected) {
                setSpsConnected(false);
            }
            if (_escConnected) {
                setEscConnected(false);
            }
            if (_rxRadioConnected) {
                _rxRadioConnected = false;
            }
            resetTelemetryFiles();

            if( !_dataLogDict.isEmpty())
            {
                saveDataLog();
            }

        }

        MainViewModel.i.log(Log.INFO,TAG,String.format(Locale.US,"Receiver status changed to '%s'.",rxConnected ? "connected" : "unconnected"));
        // Assigned after the teardown and before the notification, so observers of the
        // notification read the new state through isRxConnected().
        _rxConnected = rxConnected;
        HashMap<String,Object> userInfo = new HashMap<>();
        userInfo.put("connected",rxConnected);
        MainViewModel.i.notificationCenter.postNotificationName("TLReceiverStatusChangedNotification", userInfo);

        if (rxConnected) {

            if (escInfoResponse == null) {
                // The ESC version is only requested when no response is cached yet.
                requestEscVersion();
            }
            startRxTelemetryStandardStream();
            // This reads rxBoardType after the reset to BRD_NONE above, so it sees BRD_NONE unless
            // something in between has set a new type.
            if (!GarmevelMessage.isLegacyRX(rxBoardType)) {
                requestExp2Version();
                requestSps2Version();
                startRxTelemetryExtraStream();
            }
        }
    }

    public boolean isDtsConnected() {
        return _dtsConnected;
    }
    public void setDtsConnected( boolean status) {
        if ((status == _dtsConnected)) {
            return;
        }
        MainViewModel.i.log(Log.INFO,TAG,String.format(Locale.US, "DTS connection status changed to '%s'.", status ? "connected" : "unconnected"));
        _dtsConnected = status;
        HashMap<String,Object> userInfo = new HashMap<>();
        userInfo.put("connected",status);
        MainViewModel.i.notificationCenter.postNotificationName("TLDTSStatusChangedNotification", userInfo);

        if (status) {
            if(MainViewModel.i != null) {
                MainViewModel.i.sendEventWithCategory("link", "dts connected", null, null);
            }
            // A new DTS link triggers a device info request, and a lost one cancels any pending
            // request.
            stageDeviceInfoRequest();
        } else {
            cancelGrabDeviceInfoRequest();
        }
    }

    public boolean isDtfConnected() {
        return _dtfConnected;
    }
    public void setDtfConnected( boolean status) {
        if ((status == _dtfConnected)) {
            return;
        }
        MainViewModel.i.log(Log.INFO,TAG,String.format(Locale.US, "DTF connection status changed to '%s'.", status ? "connected" : "unconnected"));
        _dtfConnected = status;
        HashMap<String,Object> userInfo = new HashMap<>();
        userInfo.put("connected",status);
        MainViewModel.i.notificationCenter.postNotificationName("TLDTFStatusChangedNotification", userInfo);

        if (status) {
            if(MainViewModel.i != null) {
                MainViewModel.i.sendEventWithCategory("link", "dtf connected", null, null);
            }
            // Same request and cancel pairing as for DTS.
            stageDeviceInfoRequest();
        } else {
            cancelGrabDeviceInfoRequest();
        }
    }

    public boolean isExpConnected() {
        return _expConnected;
    }
    public void setExpConnected( boolean status) {
        if (_expConnected == status) {
            return;
        }

        MainViewModel.i.log(Log.INFO,TAG, String.format(Locale.US,"EXP connection status changed to '%s'.", status ? "connected" : "unconnected"));
        _expConnected = status;
        HashMap<String,Object> userInfo = new HashMap<>();
        userInfo.put("connected",status);
        MainViewModel.i.notificationCenter.postNotificationName("TLExpanderStatusChangedNotification", userInfo);

        if (status) {
            if(receiver != null && receiver.get_guid() != null) {
                //does the receiver have no version for exp? -- sync...
                //have we already attempted to sync this device?
                String expVersion = receiver.get_expVersion();
                if(expVersion != null && !expVersion.isEmpty()){
                    MainViewModel.i.log(Log.INFO, TAG,String.format(Locale.US, "Stored EXP version: %s", receiver.get_expVersion()));
                }
                else {
                    // The sync popup is offered at most once per receiver GUID per session.
                    // _lastSyncedReceiver holds the last GUID offered, compared ignoring case.
                    if (_lastSyncedReceiver != null && !_lastSyncedReceiver.isEmpty() && receiver.get_guid().equalsIgnoreCase(_lastSyncedReceiver)) {
                        // a sync was already attempted this session
                        MainViewModel.i.log(Log.INFO, TAG, "We already attempted a sync with this receiver this session.");
                    } else {
                        MainViewModel.i.log(Log.INFO, TAG, "We do not have a version stored for the connected expander. A sync is likely needed to get this information.");
                        _lastSyncedReceiver = receiver.get_guid();
                        provisionSynchronizer.presentSyncPopup();
                    }
                }

            }
            else {
                MainViewModel.i.log(Log.ERROR, TAG,"Setting an Expander as connected, but there is no receiver reference to work from!");
                if (MainViewModel.i != null) {
                    MainViewModel.i.sendEventWithCategory("link", "expander without receiver reference", null, null);
                }
            }
            if (MainViewModel.i != null) {
                // This expVersion is the Version field, not the String read from the receiver
                // above; that local only exists inside the receiver block.
                if (expVersion != null) {
                    MainViewModel.i.sendEventWithCategory("link", "expander 1.0 connected", expVersion.toString(), null);
                } else {
                    MainViewModel.i.sendEventWithCategory("link", "expander 1.0 connected", null, null);
                }
            }
        } else {
            provisionSynchronizer.cancelSyncPopup();
            cancelGrabDeviceInfoRequest();
        }
    }

    public boolean isEscConnected() {
        return _escConnected;
    }
    private void setEscConnected( boolean status) {
        if (_escConnected == status) {
            return;
        }

        _escConnected = status;
        MainViewModel.i.log(Log.INFO,TAG,String.format(Locale.US, "ESC connection status changed to '%s'.", status ? "connected" : "unconnected"));
        // The payload is built before the branch, and the notification is posted last, after
        // telemetry has started or SPS has been dropped.
        HashMap<String,Object> userInfo = new HashMap<>();
        userInfo.put("connected",status);
        if (status) {
            if (MainViewModel.i != null) {
                if (escVersion != null && escBoardType != null) {
                    MainViewModel.i.sendEventWithCategory("link", "esc connected", escVersion.toString(), Long.valueOf(escBoardType.getVal()));
                } else {
                    // The board type is sent as the event value, with 0 when the version or board
                    // type is still unknown.
                    MainViewModel.i.sendEventWithCategory("link", "esc connected", null, 0L);
                }
            }
            startEscTelemetryStream();
        } else {
            // SPS depends on the ESC, so losing the ESC also marks SPS as disconnected.
            setSpsConnected(false);
        }
        MainViewModel.i.notificationCenter.postNotificationName("TLEscStatusChangedNotification", userInfo);
    }

    
}
