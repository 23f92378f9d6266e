package com.garmevel.traxxaslink.bart;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageGetTelemetryRequest;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.MessageSetModelTypeRequest;
import com.garmevel.traxxaslink.bart.message.MessageSetModelTypeResponse;
import com.garmevel.traxxaslink.bart.message.MessageSetSystemModeRequest;
import com.garmevel.traxxaslink.bart.message.MessageSwitchLinkRequest;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLSensor;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.StringUtil;
import com.garmevel.traxxaslink.util.TimeUtil;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Link implements Transport.TransportLayerDelegate, GarmevelMessage.GarmevelMessageHandler, NotificationObserver {

    public GarmevelMessage.BoardType activeBoardType;
    public GarmevelMessage.BoardType rxBoardType;
    public GarmevelMessage.BoardType txBoardType;
    protected final String TAG = this.getClass().getSimpleName();
    public TLVehicle vehicle;
    private boolean _linkAvailable;
    public boolean switchViewShowing;
    private boolean _rxConnected;
    public GarmevelMessage.SystemMode pendingSystemMode;
    private TLVehicle _pendingVehicle;
    private boolean _resetReceiver;
    /**
     * Elapsed time of the last successful standard telemetry request, from
     * TimeUtil.elapsedTimeSeconds.
     */
    private double _lastRxStandardTelemetryRequestTime;
    private Timer _rxTelemetryStandardRequestTimer;
    /**
     * Remaining seconds for each pending request's timeout, set to 3.0 when the request is sent.
     */
    private double _sendSetModelTypeToTXTimeoutTimeRemaining;
    private int _sendTXConfigCurrentIndex;
    private int _sendTXConfigNextIndex;
    private byte[] _sendTXConfigData;
    private double _sendTXConfigToRXTimeoutTimeRemaining;
    private double _setSystemModeTimeoutTimeRemaining;
    private int _setSystemModeTimeoutRetries;
    public final Transport transport;

    /**
     * Sensor data as reported for one device slot. Non-empty set* fields override the default
     * sensor's name, model and version.
     */
    static class SensorInfo
    {
        int device;
        int slot;
        String version;
        String setName;
        String setModel;
        String setVersion;
    }

    private void sendSetModelTypeToTX()
    {
        // Programs the TX only for a pending vehicle or a factory reset. Otherwise the system is
        // sent back to run mode.
        if(_pendingVehicle != null || _resetReceiver)
        {
            TLVehicleModel vehicleModel;

            if(_pendingVehicle != null)
            {
                vehicleModel = _pendingVehicle.get_model();
                MainViewModel.i.log(4, TAG, String.format(Locale.US, "¶Updating TX with RX model version: %s", vehicleModel.get_version()));
            }
            else
            {
                vehicleModel = vehicle.get_model();
                MainViewModel.i.log(4, TAG, "¶Updating TX to factory reset");
            }

            // A TQi3 transmitter paired with a non-TQi3 receiver cannot take this model version,
            // so the version named in the log message is programmed in its place.
            if (vehicleModel.get_version().equals("9205100001")
                    && GarmevelMessage.isTQi3TX(txBoardType)
                    && !GarmevelMessage.isTQi3RX(rxBoardType))
            {
                final String msg = "Detected programming older receiver with new K10 model version (9205100001). We must use the TRX-4 Chasis Kit version instead (8202100001).";
                MainViewModel.i.log(Log.INFO, TAG, msg);

                // Clone first so the version change stays on this copy and never alters the
                // vehicle's own model object.
                vehicleModel = (TLVehicleModel) ManagedObjectContext.cloneAsSharedObject(vehicleModel);
                vehicleModel.set_version("8202100001");
            }

            // Report the model version being programmed
            MainViewModel.i.sendEventWithCategory("link", "program model",
                    vehicleModel.get_version(), null);

            // Create setModel message using the selected vehicle model information
            MessageSetModelTypeRequest smReq = new MessageSetModelTypeRequest();
            smReq.model = vehicleModel;

            if(_resetReceiver)
            {
                MainViewModel.i.log(4, TAG, "¶Resetting linked receiver to factory defaults...");
                smReq.resetFF = true;
            }

            boolean result = sendMessage(smReq);

            // The 3-second timeout and the response handler are armed only when the request was
            // actually sent.
            if(result)
            {
                _sendSetModelTypeToTXTimeoutTimeRemaining = 3.0;
                addHandler(this, MessageSetModelTypeResponse.class);
            }
        }
        else
        {
            // Make sure we leave run mode running
            _setSystemModeTimeoutRetries = 0;
            _setSystemModeTimeoutTimeRemaining = 3.0;
            setRunMode();
        }
    }

    private void sendTXConfigToRX()
    {
        // Nothing to do when there is no blob or every byte has already been sent.
        if(_sendTXConfigData == null || _sendTXConfigCurrentIndex >= _sendTXConfigData.length)
        {
            return;
        }

        int bytesRemaining = _sendTXConfigData.length - _sendTXConfigCurrentIndex;
        // The blob goes out in fixed 100-byte packets. For example, 250 bytes become packets 0, 1
        // and 2 carrying 100, 100 and 50 bytes.
        int bytesToSend = Math.min(100, bytesRemaining);
        byte[] rawPayloadData = Arrays.copyOfRange(_sendTXConfigData, _sendTXConfigCurrentIndex, _sendTXConfigCurrentIndex + bytesToSend);
        // The send buffer is always 100 bytes, so a short last chunk is padded with zeros.
        // packet_length stays 100 even then.
        byte[] sendData = new byte[100];
        System.arraycopy(rawPayloadData, 0, sendData, 0, bytesToSend);
        int curPacket = _sendTXConfigCurrentIndex / 100;

        MessageNetwork.RxNInfo_ReqRsp_t reqRsp = new MessageNetwork.RxNInfo_ReqRsp_t();
        // Every packet except the last is sent as Write_Continue. The last one, with nothing left
        // after it, is sent as Write.
        reqRsp.command = (bytesRemaining > bytesToSend) ? MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue : MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write;
        reqRsp.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        reqRsp.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_TXBlob;
        reqRsp.packet_number = curPacket;
        reqRsp.packet_length = 100;
        reqRsp.data = sendData;

        if (sendMessage(MessageNetwork.tsmrxV3InfoRequest(reqRsp)))
        {
            _sendTXConfigToRXTimeoutTimeRemaining = 3;
            // The current index is not advanced here. Only the next index records where the
            // following chunk starts.
            _sendTXConfigNextIndex = _sendTXConfigCurrentIndex + bytesToSend;
            // Round up so a partial last chunk counts as a packet, e.g. (250 + 99) / 100 = 3.
            int totalPackets = (_sendTXConfigData.length + 99) / 100;
            String msg = String.format(Locale.US,"¶* Sent tx config data segment %d of %d (%d bytes)", curPacket+1, totalPackets, bytesToSend);
            MainViewModel.i.log(Log.INFO, TAG, msg);
        }
        else
        {
            MainViewModel.i.log(Log.WARN, TAG, "¶* Unable to send tx config. Network unavailable?");
        }
    }

    private void setConfigMode()
    {
        MainViewModel.i.log(Log.INFO, TAG, "¶Requesting to set the system mode to TRX_SYSTEM_MODE_CONFIG");
        MessageSetSystemModeRequest sysMRequest = new MessageSetSystemModeRequest(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG);
        boolean result = sendMessage(sysMRequest);

        // The 3-second timeout and the pending mode are recorded only if the request went out.
        if(result)
        {
            _setSystemModeTimeoutTimeRemaining = 3.0;
            pendingSystemMode = GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG;
        }
    }

    private void setRunMode()
    {
        MainViewModel.i.log(Log.INFO, TAG, "¶Requesting to set the system mode to TRX_SYSTEM_MODE_RUN");
        MessageSetSystemModeRequest sysMRequest = new MessageSetSystemModeRequest(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN);
        boolean result = sendMessage(sysMRequest);
        if(result)
        {
            _setSystemModeTimeoutTimeRemaining = 3.0;
            pendingSystemMode = GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN;
        }
    }

    /**
     * Case-insensitive substring match of any feature against back stack entry names. Returns
     * false when there is no main activity or no named entries.
     */
    private boolean isScreenPresent(String ... features)
    {
        // Just make sure to use lowercase check
        MainActivity mainActivity;
        if (null != (mainActivity = MainViewModel.i.getMainActivity()))
        {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            String possibleScreenName;
            int backStackCount = fragmentManager.getBackStackEntryCount();
            for (int i = 0; i < backStackCount; i++) {
                try {
                    possibleScreenName = fragmentManager.getBackStackEntryAt(i).getName();
                    if (possibleScreenName != null && !possibleScreenName.isEmpty()) {
                        possibleScreenName = possibleScreenName.toLowerCase();
                        for (String feature : features) {
                            if (possibleScreenName.contains(feature.toLowerCase())) {
                                return true;
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    logException("isScreenPresent", e);
                    break;
                }
            }
        }

        return false;
    }

    private void logException(String sender, Exception e) {
        MainViewModel.i.log(Log.ERROR, "Link", String.format("Exception in %s", sender), e);
    }

    public boolean onHighSpeedTelemetryScreen()
    {
        return isScreenPresent("dashboard", "testtag", "testhaptic");
    }

    public boolean notOnFirmwareScreen()
    {
        return (!isScreenPresent("firmware"));
    }

    public void registerAndSetNewVehicle(TLVehicle vehicle) {
        // Cleared first, so a cancelled dialog leaves no stale vehicle for sendSetModelTypeToTX.
        _pendingVehicle = null;

        if(_linkAvailable) {
            final MainActivity mainActivity = MainViewModel.i.getMainActivity();
            if(mainActivity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setMessage(R.string.Alert_ProgramVehicleModel_Message);
                // The vehicle becomes pending only after the user confirms. Entering config mode
                // is what leads to it being programmed.
                builder.setPositiveButton(R.string.Button_Proceed, (dialog, which) -> {
                    _pendingVehicle = vehicle;
                    setConfigMode();
                });

                builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> { /* do nothing */ });
                AlertDialog dlg = builder.create();
                dlg.show();
            }
        }
        else {
            // With the link down the vehicle is only set locally and the TX is not updated.
            MainViewModel.i.log(Log.INFO, TAG, "¶LINK DOWN (unable to update TX)");
            setNewVehicle(vehicle);
        }
    }

    private void alertModelTypeFailed() {
        final MainActivity mainActivity = MainViewModel.i.getMainActivity();
        if(mainActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle("Set Model Failed");
            builder.setMessage("Writing the model information to the vehicle failed. Please make sure the vehicle is connected and operational, then try again.");
            builder.setNegativeButton(R.string.Button_Dismiss, (dialog, which) -> {});
            builder.show();
        }
    }

    /**
     * After a timeout the user is alerted, and run mode is requested again with a fresh retry
     * count.
     */
    private void programModelHandleTimeout() {
        // Timeout!
        final MainActivity mainActivity = MainViewModel.i.getMainActivity();
        if(mainActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(R.string.Alert_TimeoutWritingModel_Title);
            builder.setMessage(R.string.Alert_TimeoutWritingModel_Message);
            builder.setNegativeButton(R.string.Button_Dismiss, (dialog, which) -> {});
            builder.show();
        }

        // Make sure we leave run mode running
        _setSystemModeTimeoutTimeRemaining = 3.0;
        _setSystemModeTimeoutRetries = 0;
        setRunMode();
    }

    public void switchTXToVehicle()
    {
        // Only sent when the active board is not a receiver and no link is up yet.
        if(!GarmevelMessage.isRX(activeBoardType) && !_linkAvailable)
        {
            GarmevelMessage.BoardType vehicle = rxBoardType;
            MessageSwitchLinkRequest switchLink = new MessageSwitchLinkRequest(vehicle);
            boolean msgSent = sendMessage(switchLink);

            if(msgSent)
            {
                MainViewModel.i.log(Log.INFO, TAG, "Sent message to switch to the vehicle");
            }
        }
    }

    public void startRxTelemetryStandardStream()
    {
        // Any running timer is closed first, so repeated calls never leave two streams running.
        closeTimer(_rxTelemetryStandardRequestTimer);

        if(!_linkAvailable)
        {
            return;
        }

        final TimerTask task = new TimerTask() {
            public void run() {
                // Locks on the Link instance because the task runs on the timer's own thread, not
                // the UI thread.
                synchronized (Link.this) {
                    boolean linkReady = linkReadyForDevice(_rxConnected);

                    if (!linkReady) {
                        return;
                    }

                    if (transport != null && transport.isDelegate(Link.this)) {
                        // No telemetry is requested while a firmware screen is on the back stack.
                        if (!notOnFirmwareScreen()) {
                            return;
                        }

                        double elapsedTime = TimeUtil.elapsedTimeSeconds();
                        double timeSinceLastRequest = elapsedTime - _lastRxStandardTelemetryRequestTime;
                        // The timer ticks every 100 ms. On a high-speed screen or the switch view,
                        // every tick sends a request, about 10 per second. Otherwise a request
                        // goes out only once more than 2 s have passed.
                        if (onHighSpeedTelemetryScreen() || switchViewShowing || timeSinceLastRequest > 2.0) {
                            if (sendMessage(new MessageGetTelemetryRequest())) {
                                // The time is stored only on a successful send, so a failed send
                                // is retried on the next tick.
                                _lastRxStandardTelemetryRequestTime = elapsedTime;
                            }
                            else {
                                // Listeners are still told when the request cannot be sent.
                                MainViewModel.i.notificationCenter.postNotificationName("TLTelemetryAvailableNotification", null);
                            }
                        }
                    }
                }
            }
        };

        // A non-daemon timer; it keeps running until closed through stopRxTelemetryStandardStream
        // or a restart.
        _rxTelemetryStandardRequestTimer = new Timer(false);
        _rxTelemetryStandardRequestTimer.schedule(task, 1L, 100L);

        LinkLogger.logbookWrite("Starting RX standard telemetry stream");
    }

    public void stopRxTelemetryStandardStream()
    {
        LinkLogger.logbookWrite("Stopping RX standard telemetry stream");

        closeTimer(_rxTelemetryStandardRequestTimer);
    }

    /**
     * Each argument is required; a null one is logged and nothing is created. An empty sensor name
     * falls back to the localized name label.
     */
    public static void configureSensor(SensorInfo sensor, TLSensor tlSensor, TLVehicleModel activeVehicleModel) {
        if (sensor == null) {
            MainViewModel.i.log(Log.ERROR, "Link", "Invalid arguments passed to configureSensor: SensorInfo sensor");
            return;
        }

        if (tlSensor == null) {
            MainViewModel.i.log(Log.ERROR, "Link", "Invalid arguments passed to configureSensor: TLSensor tlSensor");
            return;
        }

        if(activeVehicleModel == null) {
            MainViewModel.i.log(Log.ERROR, "Link","Invalid arguments passed to configureSensor:TLVehicleModel activeVehicleModel");
            return;
        }

        String sensorName = tlSensor.get_name();
        if (TextUtils.isEmpty(sensorName)) {
            MainViewModel.i.log(Log.ERROR, "Link","Empty sensor name passed to configureSensor:TLVehicleModel activeVehicleModel");
            sensorName = StringUtil.loc(R.string.Label_Name);
        }

        TLSensorInstance sensorInstance = TLSensorInstance.sensorInstance();
        if (sensorInstance != null) {
            sensorInstance.set_device(sensor.device);
            sensorInstance.set_slot(sensor.slot);
            sensorInstance.set_active(true);
            sensorInstance.set_sensorObject(tlSensor);
            sensorInstance.set_name(sensorName);
            // The instance and the model are linked in both directions.
            sensorInstance.add_modelsObject(activeVehicleModel);

            activeVehicleModel.add_sensorInstancesObject(sensorInstance);
        }
    }

    /**
     * Starts from the default sensor for the reported version, cloned as a shared object. Only
     * non-empty overrides are applied to the clone.
     */
    public static void configureSensorInstance(SensorInfo sensor, TLVehicleModel activeVehicleModel) {
        if (sensor == null || activeVehicleModel == null) {
            MainViewModel.i.log(Log.ERROR, "Link", "configureSensorInstance called with null sensor or activeVehicleModel");
            return;
        }

        TLSensor defaultTLSensor = TLSensor.defaultSensorWithVersion(sensor.version);
        TLSensor modifiedTLSensor = (TLSensor) ManagedObjectContext.cloneAsSharedObject(defaultTLSensor);

        if (modifiedTLSensor != null) {
            String name = sensor.setName;
            String model = sensor.setModel;
            String version = sensor.setVersion;

            if (!TextUtils.isEmpty(name))
            {
                modifiedTLSensor.set_name(name);
            }

            if (!TextUtils.isEmpty(model))
            {
                modifiedTLSensor.set_model(model);
            }

            if (!TextUtils.isEmpty(version))
            {
                modifiedTLSensor.set_version(version);
            }

            configureSensor(sensor, modifiedTLSensor, activeVehicleModel);
        }
        else {
            MainViewModel.i.log(Log.ERROR, "Link","configureSensorInstance cloning of sensor instance failed");
        }
    }

    /**
     * Unlike configureSensorInstance, no overrides are applied. If no default exists for the
     * version, it returns without logging.
     */
    public static void configureNewSensor(SensorInfo sensor, TLVehicleModel activeVehicleModel) {
        if (sensor == null || activeVehicleModel == null) {
            MainViewModel.i.log(Log.ERROR, "Link", "configureNewSensor called with null sensor or activeVehicleModel");
            return;
        }

        TLSensor defaultTLSensor = TLSensor.defaultSensorWithVersion(sensor.version);
        if(defaultTLSensor == null) return;
        TLSensor tlSensor = (TLSensor) ManagedObjectContext.sharedContext.cloneObject(defaultTLSensor);

        if (tlSensor != null) {
            configureSensor(sensor, tlSensor, activeVehicleModel);
        } else {
            MainViewModel.i.log(Log.ERROR, "Link", "configureNewSensor cloning of sensor instance failed");
        }
    }

    /**
     * Matches sensor version or type name, case-insensitively. Instances without a sensor or with
     * an empty value are skipped. Logging comes before the empty check, so every sensor with a
     * sensor object is logged.
     */
    private boolean instanceExists(TLSensorInstance[] instances, String comparisonString, boolean isVersionNumber, boolean logInfo) {
        for(TLSensorInstance instance : instances) {
            TLSensor sensor = instance.get_sensor();
            if(sensor == null) continue;

            String sensorVersionOrType = isVersionNumber ? sensor.get_version() : sensor.get_typeName();

            if(logInfo) {
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "sensor = name:%s / model:%s / type:%s / version:%s",
                    sensor.get_name(), sensor.get_model(), sensor.get_typeName(), sensor.get_version()));
            }

            if(sensorVersionOrType == null || sensorVersionOrType.isEmpty()) continue;
            if(sensorVersionOrType.equalsIgnoreCase(comparisonString)) {
                return true;
            }
        }

        return false;
    }
}
