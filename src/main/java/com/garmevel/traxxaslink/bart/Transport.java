/*
 * Moves framed packets between the app and a BLE module over a GATT connection, and runs the
 * connect, pairing and scan life cycle around that link. A main-looper timer calls updateTimeout
 * every 25 ms. Each tick advances the ConnectStage state machine, parses at most one packet out of
 * the circular in buffer, and sends the circular out buffer to the send characteristic in chunks
 * of at most 20 bytes. GATT and scan callbacks feed that loop by appending notified bytes under
 * _inBufferLock and by moving _connectStage forward once the request they wait on completes.
 * Outgoing packets queue in sendPacketData, enter the out buffer one at a time in
 * processOutPackets, and are held back while a TRX command waits for its reply in
 * _waitingForCommand.
 */
package com.garmevel.traxxaslink.bart;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.util.ByteBufferArray;
import com.garmevel.traxxaslink.util.StringUtil;
import com.garmevel.traxxaslink.util.TimeUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A transport layer that exchanges packets with a BLE TQi module.
 */
@SuppressLint("MissingPermission")
public class Transport {
    /**
     * Log tag taken from the runtime class, so a subclass logs under its own simple name.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Receives the incoming packets and changes of the transport availability.
     */
    public interface TransportLayerDelegate {
        /**
         * The list handed over is this transport's own incoming TRX list, and processInBuffer
         * clears it as soon as the call returns, so an implementation must take what it needs from
         * it during the call.
         */
        void packetsAvailable(CopyOnWriteArrayList<byte[]> packets);
        /**
         * Called with false from disconnectBART and with true when the system id read finishes the
         * connect sequence. It is also called with true each time connectBART runs while already
         * connected and available, so the same value can arrive repeatedly.
         */
        void transportAvailabilityChanged(Transport transport, boolean available);
    }

    public enum BluetoothState {
        NoBluetooth, // Device does not support Bluetooth
        Off,         // Bluetooth is turned off
        Ready,       // Bluetooth turned on and ready
        Pairing,     // In pairing mode
        Connected,   // Connected to a peripheral
    }

    /**
     * Full 128-bit service UUID that onServicesDiscovered requires before it looks up the send and
     * receive characteristics and starts the paired-identity step.
     */
    public static final String TRX_TQI_BLE_SERVICE_UUID = "4CD92EEC-CA70-45C2-915F-B1DCC6FAAE75";
    /**
     * Advertised service UUID used both as the scan filter in scanUpdate and as the match in
     * handleScanResult while pairing.
     */
    public static final String TRX_TQI_BLE_SERVICE_UUID_PAIRMODE = "4CD92EEC-CA70-45C2-915F-000000000000";
    public static final String TRX_TQI_BLE_SERVICE_UUID_PREFIX = "4CD92EEC-CA70-45C2-915F";
    /**
     * These short ids are compared with the first four hex digits of a characteristic's most
     * significant UUID bits, as derived in onServicesDiscovered and the read and change callbacks.
     */
    public static final String TRX_TQI_BLE_MESSAGE_RECV_CHAR_UUID = "FFC6";
    public static final String TRX_TQI_BLE_MESSAGE_SEND_CHAR_UUID = "FFC5";

    /**
     * Capacity of each circular buffer. Byte positions are the stored index modulo this size, and
     * the index fields themselves keep growing until a disconnect resets them to zero.
     */
    private static final int CIRCULAR_BUFFER_SIZE = 32768;
    private final byte[] _inBuffer = new byte[CIRCULAR_BUFFER_SIZE];
    private final byte[] _outBuffer = new byte[CIRCULAR_BUFFER_SIZE];

    /**
     * Guards _inBufferIndex and _inBufferLength. onCharacteristicChanged appends from the GATT
     * callback while processInBuffer consumes from the timer, and disconnectBART resets both under
     * the same lock.
     */
    final ReentrantLock _inBufferLock = new ReentrantLock();
    /**
     * Position (before the modulo) of the oldest unparsed byte in _inBuffer.
     */
    int _inBufferIndex;
    /**
     * Count of unparsed bytes in _inBuffer. Appends stop once it reaches the buffer capacity.
     */
    int _inBufferLength;
    /**
     * High-water mark of _inBufferLength, reported as a crash-reporting custom key whenever it
     * rises and zeroed by disconnectBART.
     */
    private int _maxInBufferLength = 0;

    /**
     * Position (before the modulo) of the next out-buffer byte to transmit. processOutBuffer
     * advances it only after a write is accepted.
     */
    int _outBufferIndex;
    /**
     * Bytes written to _outBuffer by processOutPackets that processOutBuffer has not yet handed to
     * the send characteristic.
     */
    int _outBufferLength;
    private int _maxOutBufferLength = 0;

    /**
     * Upper bound on the bytes placed in one send-characteristic write. A packet longer than this
     * leaves over several ticks.
     */
    private final int kMaxBLEPacketLength = 20;

    /**
     * Compared against _responseWaitTime, which grows by one tick interval per timer run, so the
     * limit counts timer ticks rather than measured wall-clock time.
     */
    private final double kResponseWaitTimeoutInterval = 1.0;
    private double _responseWaitTime; // The time we've waited thus far for a response to a command. After this reaches the timeout, we'll no longer wait.

    /**
     * Time of the last chunk write attempt. While _waitingForWriteConfirm is set, processOutBuffer
     * waits 0.05 s from this point before writing again, unless onCharacteristicWrite clears the
     * flag first.
     */
    private double _lastWriteAttemptTime;
    private boolean _waitingForWriteConfirm;

    /**
     * 1/40 s is 0.025 s. The runnable and startUpdateTimer pass (long)(0.025 * 1000) = 25 ms to
     * postDelayed.
     */
    private final double kUpdateTimerInterval = (1.0 / 40.0);
    /**
     * Refreshed by every received chunk, every parsed BLE packet, and each connect or reconnect
     * step, so the inactivity check in updateTimeout starts counting from the latest of these.
     */
    private double _lastReceivedMessageTime = 0;
    /**
     * Inactivity beyond this only logs. The connection is bounced only after a separate 10-second
     * threshold in updateTimeout.
     */
    private static final double kReceivedMessageTimeoutTimeInterval = 4.0;
    /**
     * Pairing mode ends this many seconds after startPairing stamped _pairingStartTime;
     * updateTimeout then calls stopPairing.
     */
    private static final double kPairingTimeoutInterval = 10.0;

    /**
     * While idle and scanning, a scan that reports no match for this long is stopped by
     * updateTimeout.
     */
    private static final double kNoScanResultTimeoutInterval = 10.0;

    /**
     * Set by the host. While true, startScan and scanUpdate refuse to start a scan and
     * handleScanResult ignores results.
     */
    public boolean applicationInBackground;

    /**
     * Set whenever the stage changes. updateTimeout resets any non-Idle stage that has not changed
     * for 10 seconds.
     */
    private double _lastConnectStageTime;
    /**
     * Refreshed when a scan starts and on each result seen while idle and scanning. It drives the
     * no-result timeout.
     */
    private double _lastScanResultTime;

    /**
     * Commands whose solicited reply may report TRX_STATUS_IN_PROGRESS in byte 4. For these the
     * wait stays open until an unsolicited completion message names the command in its byte 4.
     */
    private static final GarmevelMessage.CommandCode[] sCompletionCmdList = {
            GarmevelMessage.CommandCode.TRX_CMD_SET_SYSTEM_MODE,
            GarmevelMessage.CommandCode.TRX_CMD_FUP_BEGIN_DNLD,
            GarmevelMessage.CommandCode.TRX_CMD_FUP_DNLD_BLOCK,
            GarmevelMessage.CommandCode.TRX_CMD_LOCK,
    };

    /**
     * Obtained in the constructor only when the device reports BLE support. Otherwise
     * _bluetoothAdapter stays null, and connectBART then reports NoBluetooth.
     */
    private BluetoothManager _bluetoothManager;
    private BluetoothAdapter _bluetoothAdapter;
    /**
     * The single current GATT client. Every callback compares its gatt argument with this field,
     * and disconnects and closes any other instance it receives.
     */
    private BluetoothGatt _bluetoothGatt;

    private TransportLayerDelegate _delegate;

    // The command we are waiting on a response for
    private GarmevelMessage.CommandCode _waitingForCommand;
    /**
     * Advertising data type values for 128-bit service UUIDs, kept beside the scan code.
     */
    private final byte AD_TYPE_UUID_128BIT = 0x06;
    private final byte AD_TYPE_UUID_128BIT_LIST = 0x07;

    /**
     * Normal order after a GATT connect: EstablishingConnection while services are discovered,
     * then SendPairedIdentity, SetReceiveNotify(Wait), and the four device-info reads each with a
     * Wait stage, ending in Idle with the transport available. Reset bounces the connection and
     * may be entered from any stage.
     */
    private enum ConnectStage {
        Idle,

        AttemptingConnection, // Attempting to connect to the peripheral

        EstablishingConnection, // Connected to the peripheral. Attempting to discover services

        SetReceiveNotify,      // Attempt to set receive callback from peripheral
        SetReceiveNotifyWait,  // Wait for receive callback to be set

        SendPairedIdentity,    // Attempt to send our paired identity to the peripheral
        SendPairedIdentityWait,// Wait for the paired identity to be written

        RequestModuleModelNumber, // Attempt to read the BLE module model number
        RequestModuleModelNumberWait,

        RequestModuleFirmwareVersion,
        RequestModuleFirmwareVersionWait,

        RequestModuleManufacturer,
        RequestModuleManufacturerWait,

        RequestModuleSystemId,
        RequestModuleSystemIdWait,

        Reset,
    }

    /**
     * The stage being executed by updateTimeout.
     */
    private ConnectStage _connectStage;
    /**
     * The stage updateTimeout last saw. A difference means the stage was assigned directly, as the
     * timeout does, so updateTimeout restamps _lastConnectStageTime and logs the change.
     */
    private ConnectStage _lastConnectStage;

    /**
     * True between startPairing and either stopPairing or a successful GATT connect. While true,
     * scan results are matched against the pairing service UUID.
     */
    private boolean _pairing;
    private double _pairingStartTime;
    /**
     * Set true only after the system id read completes the connect sequence, and false in
     * disconnectBART. TRX packets reach the delegate only while it is true.
     */
    private boolean _transportAvailable;

    /**
     * Parsed 0xAA packets waiting for delivery to the delegate. They build up across ticks until
     * the connection is idle, available and connected.
     */
    private final CopyOnWriteArrayList<byte[]> _incomingTRXPackets;
    /**
     * Parsed 0xBB packets from the module. processInBuffer handles them and clears the list within
     * the same call.
     */
    private final CopyOnWriteArrayList<byte[]> _incomingBLEPackets;

    // Outgoing packets waiting to be written to the out buffer
    private final CopyOnWriteArrayList<byte[]> _outgoingPackets;

    /**
     * Starts as Off. The constructor changes it only for missing BLE support or an adapter that is
     * already off, so an adapter that is on still reads Off until connectBART sets Ready.
     */
    private BluetoothState _bluetoothState;

    /**
     * Bound to the main looper, so the update loop, delayed connects and immediate ACK writes all
     * run on the main thread.
     */
    private final Handler mUpdateHandler;
    /**
     * Reschedules itself after each run, which keeps the loop going until close removes the
     * callback.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Run the queues
            updateTimeout();

            // Pump these calls again
            mUpdateHandler.postDelayed(this, (long) (kUpdateTimerInterval * 1000));
        }
    };

    /**
     * The module's send and receive characteristics and the four device-information
     * characteristics. Each is assigned during service discovery when found and keeps its value
     * until a later discovery replaces it.
     */
    BluetoothGattCharacteristic _sendCharacteristic;
    BluetoothGattCharacteristic _recvCharacteristic;
    BluetoothGattCharacteristic _moduleModuleNumberCharacteristic;
    BluetoothGattCharacteristic _moduleVersionCharacteristic;
    BluetoothGattCharacteristic _moduleSystemIdCharacteristic;
    BluetoothGattCharacteristic _moduleManufacturerCharacteristic;
    /**
     * Text decoded as UTF-8 from the device-information reads. The system id string is instead
     * built as hex from exactly eight bytes.
     */
    public String bleModuleModelString;
    public String bleModuleVersionString;
    public String bleModuleSystemIdString;
    public String bleModuleManufacturerString;

    /**
     * Tracks whether this object started a scan. stopScan checks it, so repeated stop calls are
     * harmless.
     */
    private boolean _scanning = false;
    /**
     * Cached scan callback. The same instance must be passed to stopScan that was given to
     * startScan, or the platform cannot find the scan to stop.
     */
    private ScanCallback _scanCallbackNew = null;
    private BluetoothLeScanner _scanner = null;
    /**
     * Set by resetBluetooth across an adapter off/on cycle. It blocks new scans and tells the
     * state receiver to turn the adapter back on and then reconnect.
     */
    private boolean _resettingBluetooth = false;

    /**
     * GATT disconnect status codes matched in handleDisconnectedState. Statuses outside that
     * method's list, BLE_STATUS_BOND_ISSUE among them, are only logged and reported.
     */
    private static final int BLE_STATUS_OUT_OF_RANGE = 8;
    private static final int BLE_STATUS_NOT_FOUND = 133;
    private static final int BLE_STATUS_DISCONNECTED_BY_DEVICE = 19;
    private static final int BLE_STATUS_BOND_ISSUE = 22;
    private static final int BLE_STATUS_CONNECTION_TIMEOUT = 147;

    /**
     * Short ids matched against the first four hex digits of the discovered device-information
     * service and its characteristics.
     */
    private static final String BLE_DEVICE_INFO_SERVICE_UUID = "180A";

    private static final String BLE_DEVICE_INFO_MODEL_NO_CHAR_UUID = "2A24";
    private static final String BLE_DEVICE_INFO_FIRMWARE_VERS_UUID = "2A26";
    private static final String BLE_DEVICE_INFO_SYSTEM_ID_UUID = "2A23";
    private static final String BLE_DEVICE_INFO_MANUFACTURER_NAME_UUID = "2A29";

    /**
     * Elapsed-time point before which updateTimeout does not service the out buffer. An
     * unsolicited TRX message sets it 5 ms ahead.
     */
    private double _outgoingGateTimeInterval;

    /**
     * Guards _outgoingPackets across sendPacketData, processOutPackets, connectBART and
     * disconnectBART. ReentrantLock lets sendPacketData call processOutPackets after releasing its
     * own hold.
     */
    private final ReentrantLock _processOutPacketsLock = new ReentrantLock();

    /**
     * Needs MainViewModel.i to be set already, because it reads the application through it to
     * register the receiver and to look up the package manager and Bluetooth service.
     */
    public Transport() {
        this._lastReceivedMessageTime = 0;

        this._connectStage = ConnectStage.Idle;
        this._lastConnectStage = null;

        this._transportAvailable = false;

        this._incomingTRXPackets = new CopyOnWriteArrayList<byte[]>();
        this._incomingBLEPackets = new CopyOnWriteArrayList<byte[]>();
        this._outgoingPackets = new CopyOnWriteArrayList<byte[]>();

        this._bluetoothState = BluetoothState.Off;
        this.applicationInBackground = false;

        this.mUpdateHandler = new Handler(Looper.getMainLooper());

        this._scanning = false;

        this._resettingBluetooth = false;

        // Register to receive events
        MainViewModel view = MainViewModel.i;
        // Only adapter on/off changes are registered here. The receiver's other action branches
        // react only if those intents are delivered to it in some other way.
        IntentFilter intent = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        view.getApplication().registerReceiver(this._receiver, intent);

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        PackageManager pm = view.getApplication().getPackageManager();
        // Without BLE support the adapter is never looked up, so every later call that checks
        // _bluetoothAdapter for null returns early.
        if (pm == null || !pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            MainViewModel.i.log(Log.INFO, TAG, "This device does not support bluetooth low energy (BLE)");
            this.setBluetoothState(BluetoothState.NoBluetooth);
        } else {
            MainViewModel.i.log(Log.INFO, TAG, "The running device supports bluetooth low energy (BLE)");

            // Get a reference to the BluetoothAdapter through the BluetoothManager.
            this._bluetoothManager = (BluetoothManager) view.getApplication().getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (this._bluetoothManager != null) {
                this._bluetoothAdapter = this._bluetoothManager.getAdapter();
                if (this._bluetoothAdapter != null) {
                    // Only an adapter that is already off is recorded here. The Ready state comes
                    // later, from connectBART or the STATE_ON broadcast.
                    if (this._bluetoothAdapter.getState() ==
                            BluetoothAdapter.STATE_OFF) {
                        this.setBluetoothState(BluetoothState.Off);
                    }
                }
            } else {
                MainViewModel.i.log(Log.ERROR, TAG, "Unable to initialize BluetoothManager");
            }
        }

        // Start running the update timer
        this.stopUpdateTimer();
        // The first tick runs 25 ms after construction, and the chain continues until close.
        this.startUpdateTimer();
    }

    public Transport(TransportLayerDelegate delegate) {
        this();
        this.setDelegate(delegate);
    }

    /**
     * Drops the connection and clears queues through disconnectBART, but leaves the receiver
     * registered and the update timer running; close does both of those.
     */
    public void cleanup() {
        MainViewModel.i.log(Log.INFO, TAG, "Cleaning up Transport resources");
        this.disconnectBART();
    }

    /**
     * Removing first means a repeated call restarts the chain instead of adding a second one.
     */
    private void startUpdateTimer() {
        this.mUpdateHandler.removeCallbacks(this.mUpdateRunnable);
        this.mUpdateHandler.postDelayed(this.mUpdateRunnable, (long) (this.kUpdateTimerInterval * 1000));
    }

    private void stopUpdateTimer() {
        this.mUpdateHandler.removeCallbacks(this.mUpdateRunnable);
    }

    /** Manages all of our message queues and checks for timeouts
     *
     */
    private void updateTimeout() {
        // Step order per tick: pairing timeout, response-wait timeout, inactivity and stage
        // timeouts, the stage action, parsing one inbound packet, then sending outbound data. The
        // stage action runs before parsing, so a stage changed by a callback takes effect on the
        // next tick.
        double currentTime = TimeUtil.elapsedTimeSeconds();

        // Check to see if we timed out pairing. It automatically times out after kPairingTimeoutInterval seconds
        if (this._pairing && (currentTime - this._pairingStartTime) >= kPairingTimeoutInterval) {
            // Timed out
            this.stopPairing();
        }

        // Count how long we have been waiting for a response to the last command
        if (this._waitingForCommand != null) {
            // The wait grows by a fixed 0.025 per tick, so one second is reached after roughly
            // forty ticks, even when ticks are delayed by a busy main thread.
            this._responseWaitTime += this.kUpdateTimerInterval;

            // Example: a command written at tick 0 with no reply exceeds 1.0 after about 41 ticks.
            // The wait is then abandoned, and processOutPackets may release the next queued TRX
            // packet.
            if (this._responseWaitTime > this.kResponseWaitTimeoutInterval) {
                // We timed out waiting for a response. Give up and don't wait for a response anymore.
                MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Timed out after %1.1f seconds waiting for a response message 0x%02x", this._responseWaitTime, this._waitingForCommand.getCode()));

                this._waitingForCommand = null;
            }
        }

        // Keeps the counter at zero whenever nothing is awaited, so the next command always starts
        // counting from zero.
        if (this._waitingForCommand == null) {
            // Reset, regardless of anything, as soon as this is null
            this._responseWaitTime = 0.0;
        }

        // Only a connected, idle link is checked. During the connect sequence the stage timeout
        // below covers stalls instead.
        double timeSinceLastMessage = currentTime - this._lastReceivedMessageTime;
        if ((timeSinceLastMessage >= kReceivedMessageTimeoutTimeInterval)
                && this._bluetoothState == BluetoothState.Connected
                && this._connectStage == ConnectStage.Idle) {
            MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Timed out waiting for a any message for %1.1f seconds", timeSinceLastMessage));

            // After 10 seconds of inactivity, things are really in a bad state; bounce the comm stack
            if (timeSinceLastMessage > 10.0) {
                // Between 4 and 10 seconds of silence each tick only logs. Beyond 10 seconds the
                // next stage pass disconnects and reconnects.
                this.setConnectStage(ConnectStage.Reset);
            }
        }

        // Manage connection states
        if (this._connectStage != null) {
            // Sanity check that everything hasn't taken too long
            if (this._connectStage != ConnectStage.Idle) {
                // Any non-Idle stage, including Wait stages whose response never arrives (for
                // example a device-information characteristic that was not found), ends here after
                // 10 seconds.
                double timeSinceLastConnectStageChange = currentTime - this._lastConnectStageTime;
                if (timeSinceLastConnectStageChange >= 10.0) {
                    // We are waiting way too long for something to happen. Reset
                    MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Timed out in connect stage %s", this._connectStage.name()));
                    // Assigned directly instead of through setConnectStage, so the change check
                    // just below is what restamps the time.
                    this._connectStage = ConnectStage.Reset;
                }
            }

            // Restamping here also keeps a directly assigned Reset from tripping the 10-second
            // check again before it runs.
            if (this._connectStage != this._lastConnectStage) {
                this._lastConnectStage = this._connectStage;
                this._lastConnectStageTime = currentTime;
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "->>> [Connect stage set to \"%s\"] <<<-", this._connectStage.name()));
            }

            // Based on our curent connect state and local state, perform an action that moves
            // us to the next state
            switch (this._connectStage) {
                // Idle is also the stage while pairing scans, so a scan with no match for 10
                // seconds is stopped here. The pairing flag itself stays set until its own
                // timeout.
                case Idle:
                    if (this._scanning &&
                    (currentTime - this._lastScanResultTime) >= kNoScanResultTimeoutInterval) {
                        // We have been waiting a bit for a scan result. It didn't happen
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "We haven't received a scan result in over %1.1f seconds.", kNoScanResultTimeoutInterval));
                        this.stopScan();
                    }
                    break;
                // The stage moves to the Wait stage before the request is issued, so the next tick
                // does not repeat it. The first notification that arrives in
                // onCharacteristicChanged moves it on to the module reads.
                case SetReceiveNotify:
                    // Attempt to set up the receive BLE characteristic
                    if (this._bluetoothGatt != null) {
                        this.setConnectStage(ConnectStage.SetReceiveNotifyWait);

                        if (this._recvCharacteristic != null) {
                            MainViewModel.i.log(Log.DEBUG, TAG, "Requesting read characteristic notifications...");

                            // Receive data on callback
                            if ((this._recvCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                this._bluetoothGatt.setCharacteristicNotification(this._recvCharacteristic, true);
                            } else {
                                MainViewModel.i.log(Log.ERROR, TAG, "Characteristic does not support notifications");
                            }

                            // Writing 0x01 00 to CCC descriptor which contains 0x2902:
                            UUID descriptorId = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                            BluetoothGattDescriptor descriptor = this._recvCharacteristic.getDescriptor(descriptorId);
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                this._bluetoothGatt.writeDescriptor(descriptor);
                            }
                        }
                    }
                    break;
                // This stage jumps straight to SetReceiveNotify rather than to its Wait stage, so
                // receive notifications are set up on the next tick without waiting for the
                // identity write to be confirmed.
                case SendPairedIdentity:
                    // Send our paired identity to the BART
                    if (this._bluetoothGatt != null) {
                        this.setConnectStage(ConnectStage.SetReceiveNotify);

                        // Send the paired identity command
                        // 0xbb 0x10 0x0a 0x00 [6-byte paired id]
                        if (this._sendCharacteristic != null) {
                            MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Sending our paired wireless module id (\"%s\") to the BLE module...", MainViewModel.i.pairedWirelessModuleId));

                            // Frame layout: start byte 0xBB, command 0x10, then the little-endian
                            // total length 10 (0x0A 0x00), then six id bytes. The length bytes
                            // therefore match the 4 + 6 bytes that processInBuffer would expect
                            // for this frame.
                            ByteBufferArray identity = new ByteBufferArray(255);
                            identity.append(0xBB);
                            identity.append(0x10);
                            identity.append(10);
                            identity.append(0);

                            // Build the 6 bytes as hex data
                            for (int i = 0; i < 6; i++) {
                                // Each byte comes from two hex characters of the stored id. For
                                // example "0A1B2C3D4E5F" yields 0A 1B 2C 3D 4E 5F. The id must
                                // hold at least 12 hex characters, or substring or parseLong
                                // throws.
                                String hexString = MainViewModel.i.pairedWirelessModuleId.substring(i * 2, (2 + (i * 2)));
                                long value = Long.parseLong(hexString, 16);

                                identity.append((byte) value);
                            }

                            // A mismatch here means the length byte in the header no longer
                            // describes the frame, so it is logged.
                            if (identity.length() != 10) {
                                MainViewModel.i.log(Log.WARN, TAG, "Length mismatch: " + identity.length() + " / 10");
                            }
                            byte[] bytes = identity.toByteArray();

                            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "app identifier data = %s", StringUtil.bytesToHexString(bytes)));

                            this._sendCharacteristic.setValue(bytes);
                            this._bluetoothGatt.writeCharacteristic(this._sendCharacteristic);
                        } else {
                            MainViewModel.i.log(Log.ERROR, TAG, "Attempted to send the paired identifier, but there was no send characteristic available!");
                        }
                    }
                    break;
                // Each read step sets its Wait stage before issuing the read, so it is sent once.
                // onCharacteristicRead then selects the next step from the characteristic that
                // answered.
                case RequestModuleModelNumber:
                    // Read the model number
                    if (this._bluetoothGatt != null) {
                        this.setConnectStage(ConnectStage.RequestModuleModelNumberWait);

                        if (this._moduleModuleNumberCharacteristic != null) {
                            MainViewModel.i.log(Log.INFO, TAG, "Requesting BLE module number...");
                            this._bluetoothGatt.readCharacteristic(this._moduleModuleNumberCharacteristic);
                        }
                    }
                    break;
                case RequestModuleFirmwareVersion:
                    // Read the firmware version
                    if (this._bluetoothGatt != null) {
                        this.setConnectStage(ConnectStage.RequestModuleFirmwareVersionWait);

                        if (this._moduleVersionCharacteristic != null) {
                            MainViewModel.i.log(Log.INFO, TAG, "Requesting BLE module version...");
                            this._bluetoothGatt.readCharacteristic(this._moduleVersionCharacteristic);
                        }
                    }
                    break;
                case RequestModuleManufacturer:
                    // Read the manufacturer name
                    if (this._bluetoothGatt != null) {
                        this.setConnectStage(ConnectStage.RequestModuleManufacturerWait);

                        if (this._moduleManufacturerCharacteristic != null) {
                            MainViewModel.i.log(Log.INFO, TAG, "Requesting BLE module manufacturer...");
                            this._bluetoothGatt.readCharacteristic(this._moduleManufacturerCharacteristic);
                        }
                    }
                    break;
                case RequestModuleSystemId:
                    // Read the system id
                    if (this._bluetoothGatt != null) {
                        this.setConnectStage(ConnectStage.RequestModuleSystemIdWait);

                        if (this._moduleSystemIdCharacteristic != null && this._bluetoothGatt != null) {
                            MainViewModel.i.log(Log.INFO, TAG, "Requesting BLE module system id...");
                            this._bluetoothGatt.readCharacteristic(this._moduleSystemIdCharacteristic);
                        }
                    }
                    break;
                // disconnectBART leaves the stage Idle and closes the client. connectBART then
                // reconnects directly, but only if a device address was stored by an earlier
                // successful connect.
                case Reset:
                    // Close the GATT client connection and connect again
                    this.disconnectBART();
                    this.connectBART();
                    break;
            }
        }

        // Runs every tick, even with no GATT client, so leftover bytes can still be parsed after a
        // disconnect.
        this.processInBuffer();

        // If connected and it's time to send data then write it out.
        if (this._bluetoothGatt != null) {
            // Before the gate time passes, both refilling and sending are skipped for this tick.
            if (currentTime > this._outgoingGateTimeInterval) {
                // We are able to process the out buffer. First make sure we have data to push to it
                if (this._outBufferLength < 4) { this.processOutPackets(); }

                this.processOutBuffer();
            }
        }
    }

    public void setDelegate(TransportLayerDelegate delegate) {
        this._delegate = delegate;
    }

    public TransportLayerDelegate getDelegate() {
        return this._delegate;
    }

    /**
     * Compares identity, so an equal but different delegate object does not match.
     */
    public boolean isDelegate(TransportLayerDelegate delegate) {
        return this._delegate == delegate;
    }

    public BluetoothState getBluetoothState() {
        return this._bluetoothState;
    }
    
    /**
     * The notification is posted even when the state is unchanged. Only the log line depends on a
     * change.
     */
    private void setBluetoothState(BluetoothState state) {
        if (state != this._bluetoothState) {
            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Changing bluetooth state to \"%s\"", state.toString()));
        }
        this._bluetoothState = state;

        // Only notify once the main view model and its notification center are set up
        if (MainViewModel.i != null) {
            if (MainViewModel.i.notificationCenter != null) {
                // Send out a notification that the BLE state has changed
                MainViewModel.i.notificationCenter.postNotificationName("TLBluetoothStateChangedNotification");
            }
        }
    }

    /**
     * Direct assignments to _connectStage elsewhere skip the timestamp here, and updateTimeout's
     * change check supplies it instead.
     */
    private void setConnectStage(ConnectStage stage) {
        // Sets the connection stage and manages timestamps
        if (stage != this._connectStage) {
            MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Setting the connect stage to \"%s\"", stage.name()));
            this._connectStage = stage;
            this._lastConnectStageTime = TimeUtil.elapsedTimeSeconds();
        }
    }

    /**
     * Full teardown: the GATT client, the scan, discovery, the state receiver and the update
     * timer. After this the object does no further work unless the timer is started again.
     */
    public void close() {
        if (this._bluetoothGatt != null) {
            try {
                this._bluetoothGatt.disconnect();
                this._bluetoothGatt.close();
            } catch (Exception exc) {
                MainViewModel.i.log(Log.WARN, TAG, "ignoring disconnect: " + exc);
                FirebaseCrashlytics.getInstance().recordException(exc);
            } finally {
                this._bluetoothGatt = null;
            }
        }

        this.stopScan();

        if (this._bluetoothAdapter != null) {
            this._bluetoothAdapter.cancelDiscovery();
        }

        MainViewModel mainViewModel = MainViewModel.i;

        try {
            mainViewModel.getApplication().unregisterReceiver(this._receiver);
        } catch (IllegalArgumentException ignore) {}

        try {
            mainViewModel.getApplication().unregisterReceiver(this._receiver);
        } catch (IllegalArgumentException e) {
            MainViewModel.i.log(Log.WARN, TAG,  "Receiver already unregistered.");
        }

        // Close our update timer
        this.mUpdateHandler.removeCallbacks(this.mUpdateRunnable);
    }

    /**
     * Process in buffer
     * Parse out messages from bytes in the buffer
     */
    private void processInBuffer() {
        // The lock covers only the byte buffer. Delivery to the delegate happens after it is
        // released, so a slow delegate does not hold up incoming notifications.
        this._inBufferLock.lock();
        try {
            // We need at least a full header to parse a packet
            if (this._inBufferLength >= 4) {
                byte[] header = new byte[4];

                // Drop bytes until the buffer starts with a valid start-of-packet byte
                while (this._inBufferLength >= header.length) {
                    boolean foundValidHeader = false;

                    for (int i = 0; i < header.length; i++) {
                        header[i] = this._inBuffer[(this._inBufferIndex + i) % CIRCULAR_BUFFER_SIZE];
                    }

                    if (header[0] == (byte) 0xBB
                    || header[0] == (byte) 0xAA) {
                        foundValidHeader = true;
                    }

                    if (foundValidHeader) {
                        break;
                    } else {
                        // We didn't find a valid header.
                        // Remove a byte and try again.
                        this._inBufferIndex++;
                        this._inBufferLength--;
                    }
                }

                // Recheck to make sure we are still able to process a packet
                if (this._inBufferLength >= header.length) {
                    // Header layout: {sop} {command} {2 length bytes}, the length covers the whole packet
                    byte sop = header[0];
                    byte command = header[1];
                    int packetLength = 0;

                    // Example: 0xAA header bytes 00 0C give (0x00 << 8) | 0x0C = 12, big endian. A
                    // 0xBB header with 0A 00 gives 10, little endian. The 0xFF masks undo sign
                    // extension of the byte values.
                    if (sop == (byte) 0xAA) {
                        // big endian 16-bit value
                        packetLength =  0xFF00 & (header[2] << 8) | (0xFF & header[3]);
                    } else {
                        // little endian 16-bit value
                        packetLength =  0xFF00 & (header[3] << 8) | (0xFF & header[2]);
                    }

                    // Make sure we have a valid packet length that won't crash the app
                    if (packetLength > 0
                            && packetLength <= this._inBufferLength) {
                        // Pull this packet out of the queue
                        byte[] packet = new byte[packetLength];

                        // Exactly one packet is removed per call, so a burst of packets is drained
                        // at one per 25 ms tick.
                        for (int i = 0; i < packetLength; i++) {
                            // Pull this byte off the queue
                            packet[i] = this._inBuffer[(this._inBufferIndex++) % CIRCULAR_BUFFER_SIZE];
                            this._inBufferLength--;
                        }

                        if (sop == (byte) 0xAA) {
                            // TRX app message
                            // Handle the kind of message this was
                            boolean unsolicited = false;

                            // Command 0xB0, or any command whose group bits match the unsolicited
                            // group, counts as unsolicited and never satisfies a solicited wait.
                            if (command  == (byte) 0xB0
                            || (command & GarmevelMessage.CommandCode.TRX_CMD_GROUP_MASK.getCode()) == GarmevelMessage.CommandCode.TRX_CMD_UNSOLICITED_GROUP.getCode()) {
                                unsolicited = true;
                            }

                            if (unsolicited) {
                                // This is an unsolicited message
                                MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Got an unsolicited message. cmd: %d (0x%02x)", command & 0xFF, command));
                            }

                            this._incomingTRXPackets.add(packet);

                            // A completion whose byte 4 names the awaited command ends the wait.
                            // Any other unsolicited message ends it too, but only after the wait
                            // has lasted at least 0.2 s, so early unrelated traffic does not
                            // cancel a fresh command.
                            if (unsolicited) {
                                if (command == GarmevelMessage.CommandCode.TRX_CMD_COMPLETION.getCode()
                                && this._waitingForCommand != null
                                && packetLength > 4 && this._waitingForCommand.getCode() == packet[4]) {
                                    // This is the completion message we were waiting for. Clear out the wait timeout.
                                    MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Received the completion message we were waiting for. cmd = %d (0x%02x)", packet[4] & 0xFF, packet[4]));
                                    this._waitingForCommand = null;
                                    this._responseWaitTime = 0.0;
                                }
                                else if (this._waitingForCommand != null && this._responseWaitTime >= 0.2) {
                                    // This isn't a response to the message we were waiting for. Don't wait for a response anymore.
                                    MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Received an unsolicited message 0x%02x so we will no longer wait for cmd 0x%02x.", command, this._waitingForCommand.getCode()));
                                    this._waitingForCommand = null;
                                    this._responseWaitTime = 0.0;
                                }
                                // Allow the ESC to process this unsolicited before sending the next command
                                this._outgoingGateTimeInterval = TimeUtil.elapsedTimeSeconds() + 0.005;
                            } else {
                                // This is a solicited message
                                // Check what is in our processing queue. If it is this command code, we were waiting for this.
                                // It may be a completion instead.
                                boolean expectingCompletion = false;
                                // Example: a TRX_CMD_LOCK reply with byte 4 equal to IN_PROGRESS
                                // keeps _waitingForCommand set. Its later completion message then
                                // clears it in the unsolicited branch above.
                                if (this.completionNeeded(command) && packetLength > 4) {
                                    expectingCompletion = packet[4] == GarmevelMessage.TRXStatus.TRX_STATUS_IN_PROGRESS.getVal();
                                }

                                // A solicited reply is queued for the delegate even when it is
                                // unexpected or does not match; these checks only affect the wait
                                // state and the log.
                                if (this._waitingForCommand == null) {
                                    MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.US, "Processing incoming solicited message that we aren't waiting for! Got: 0x%02x", command));
                                } else if (this._waitingForCommand.getCode() != command) {
                                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "The received solicited message is not what were are waiting for. Expected: 0x%02x / Got: 0x%02x", this._waitingForCommand.getCode(), command));
                                } else {
                                    // We were waiting for this command. Don't wait for any further messages.
                                    if (!expectingCompletion) {
                                        this._waitingForCommand = null;
                                        this._responseWaitTime = 0.0;
                                    }
                                }
                            }
                        } else {
                            // BLE module message
                            this._incomingBLEPackets.add(packet);
                        }
                    } else if (packetLength == 0 || packetLength > CIRCULAR_BUFFER_SIZE) {
                        // This header can never yield a packet. Drop its start byte and resync.
                        this._inBufferIndex++;
                        this._inBufferLength--;
                    }
                }
            }
        } finally {
            this._inBufferLock.unlock();
        }

        // Parse any packets in our incoming packet buffer and handle them appropriately
        if (!this._incomingBLEPackets.isEmpty()) {
            this.blePacketsAvailable(this._incomingBLEPackets);
            this._incomingBLEPackets.clear();
        } else if (this._connectStage == ConnectStage.Idle
        && this._transportAvailable
        && this._bluetoothState == BluetoothState.Connected) {
            // We are connected to the BART. Send messages along!
            if (!this._incomingTRXPackets.isEmpty()) {
                if (this.getDelegate() != null) {
                    this.getDelegate().packetsAvailable(this._incomingTRXPackets);
                }
                this._incomingTRXPackets.clear();
            }
        }
    }

    /**
     * Overload that accepts the enum and compares its code byte against the list.
     */
    private boolean completionNeeded(GarmevelMessage.CommandCode code) {
        return this.completionNeeded(code.getCode());
    }

    /**
     * Linear scan of sCompletionCmdList. Returns true only for the listed command codes.
     */
    private boolean completionNeeded(byte code) {
        for (GarmevelMessage.CommandCode commandCode : sCompletionCmdList) {
            if (commandCode.getCode() == code) { return true; }
        }

        return false;
    }

    /**
     * Handles replies from the module itself: link responses that confirm or reject the paired
     * identity, and ACK requests, which are echoed back as queued packets.
     */
    private void blePacketsAvailable(CopyOnWriteArrayList<byte[]> packets) {
        // Iterate over every BLE packet available and handle it
        for (byte[] packet : packets) {
            // Mark that we received a message
            this._lastReceivedMessageTime = TimeUtil.elapsedTimeSeconds();

            // Parse this packet and handle it
            if (packet != null && packet.length >= 4) {
                byte sop = packet[0];
                byte cmd = packet[1];
                // Little-endian length from bytes 2 and 3. For example BB xx 05 00 gives 5. For
                // lengths below 0x8000 this equals the value processInBuffer used to cut the
                // packet, so the equality check passes for frames that parsed correctly.
                int length = (packet[3] << 8) + (0xFF & packet[2]);

                // Handle this message
                if (sop == (byte) 0xBB && length == packet.length) {
                    if (cmd == GarmevelMessage.BLECommandCode.BLE_CMD_LINK.getCode()
                    || cmd == GarmevelMessage.BLECommandCode.BLE_CMD_LINK_STATE.getCode()) {
                        // Paired identity response
                        byte response = packet[4];

                        if (response == GarmevelMessage.BLELinkResponseCode.BLE_LINK_RSP_VALID.getCode()) {
                            // We are good to go
                            MainViewModel.i.log(Log.INFO, TAG, "The BLE TQi says we are VALID.");

                            this._waitingForCommand = null;
                            this._responseWaitTime = 0.0;
                        } else if (response == GarmevelMessage.BLELinkResponseCode.BLE_LINK_RSP_ADDR_NOT_BOUND_WHILE_LINKING.getCode()) {
                            // BLE TQi says the bound address is different from one we set
                            MainViewModel.i.log(Log.WARN, TAG, "The BLE TQi kicked us off and says we are not paired to it.");

                            // The module rejected this app's paired identity, so the connection is
                            // dropped without a reset. Nothing reconnects automatically from here.
                            this.disconnectBART();
                        } else {
                            MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Unhandled BLE_CMD_LINK response: 0x%02X", response));

                            // Any other link response bounces the connection through the Reset
                            // stage on the next tick.
                            synchronized (this) {
                                // Reset the connection
                                this.setConnectStage(ConnectStage.Reset);
                            }
                        }
                    } else if (cmd == GarmevelMessage.BLECommandCode.BLE_CMD_LINK_ACK.getCode()) {
                        // ACK Request
                        // There is no response data to be able to parse. Just ack back immediately.
                        MainViewModel.i.log(Log.INFO, TAG, "Received ACK request from peripheral. Sending ACK response...");
                        // The received ACK-request frame is sent back unchanged as the reply,
                        // through the normal outgoing queue.
                        this.sendPacketData(packet);
                    } else {
                        MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Unhandled BLE command: 0x%02X", cmd));
                    }
                } else {
                    // Wrong start byte or length mismatch
                    MainViewModel.i.log(Log.WARN, TAG, "Unaccepted BLE message");
                }
            }
        }
    }

    /**
     * Moves at most one packet from _outgoingPackets into the out buffer, and only when a client
     * exists, the connect sequence is idle and no TRX reply is pending. This enforces one
     * outstanding TRX request at a time.
     */
    private void processOutPackets() {
        // Check to see if we have packets available to queue up to the out buffer
        if (this._bluetoothGatt == null) {
            MainViewModel.i.log(Log.INFO, TAG, "Attempting to send queued data message with no peripheral connected");
            return;
        }

        if (this._connectStage != ConnectStage.Idle) {
            // We are still connecting to the peripheral. Don't send packets yet.
            return;
        }

        if (this._waitingForCommand != null) {
            // We are still waiting for a response to a command. Don't send additional packets yet.
            return;
        }

        this._processOutPacketsLock.lock();
        // Send any packets that are available in the BLE out queue
        if (!this._outgoingPackets.isEmpty()) {
            byte[] packet = null;
            int packetIndex = 0;

            // First check to see if there is an BLE packet in the queue and if so, use it
            for (byte[] candidate : this._outgoingPackets) {
                if (candidate[0] == (byte) 0xBB) {
                    // Found BLE packet
                    packet = candidate.clone();
                    break;
                }

                packetIndex++;
            }

            if (packet != null) {
                this._outgoingPackets.remove(packetIndex);
            } else {
                // Now check to see if there is an appropriate TRX packet in the queue
                packetIndex = 0;
                for (byte[] candidate : this._outgoingPackets) {
                    if (candidate[0] == (byte) 0xAA) {
                        // Found TRX packet
                        packet = candidate.clone();
                        break;
                    }

                    packetIndex++;
                }

                if (packet != null) {
                    this._outgoingPackets.remove(packetIndex);
                }
            }

            if (packet != null) {
                if (packet.length < 4) {
                    MainViewModel.i.log(Log.ERROR, TAG, "Unable to find a valid packet in the outgoing packet array");
                } else {
                    // We do have a valid packet. Make sure there is room for this packet now
                    // Add bytes to our outgoing buffer to be sent to TQi
                    if (packet.length > CIRCULAR_BUFFER_SIZE - this._outBufferLength) {
                        // Not enough room for this packet in the out buffer.
                        // We'll just have to try again later
                    } else {
                        byte sop = packet[0];
                        byte cmd = packet[1];

                        // Bytes 2 and 3 hold the data length 16-bit value
                        if (sop == (byte) 0xAA) {
                            // TRX packets carry the length in big endian format
                            byte temp = packet[2];
                            // Callers supply the length little endian, and TRX frames go out big
                            // endian. For example AA 20 06 00 is written as AA 20 00 06.
                            packet[2] = packet[3];
                            packet[3] = temp;
                        }

                        // Write to the out buffer
                        for (byte byteToWrite : packet) {
                            // Bytes are appended after the current unsent data, at index + length
                            // modulo the capacity, which wraps around the end of the array.
                            this._outBuffer[(this._outBufferIndex + this._outBufferLength++) % CIRCULAR_BUFFER_SIZE] = byteToWrite;
                        }

                        // Records a new high-water mark of the out buffer as a crash-reporting
                        // custom key.
                        if (this._outBufferLength > this._maxOutBufferLength) {
                            this._maxOutBufferLength = this._outBufferLength;
                            FirebaseCrashlytics.getInstance().setCustomKey("max_out_buffer_length", this._maxOutBufferLength);
                        }

                        MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Wrote packet sop: 0x%02x / cmd: 0x%02x to out buffer (%d bytes) data: %s", sop, cmd, packet.length, StringUtil.bytesToHexString(packet)));

                        // Every written TRX command except 0xB0 starts a reply wait. That blocks
                        // further packets here until a reply, a completion or the timeout clears
                        // _waitingForCommand.
                        if (sop == (byte) 0xAA
                                && cmd != (byte) 0xB0) {
                            // We just wrote a TRX command that expects a response. Wait for it
                            MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Now waiting for a response to cmd %d (0x%02x)", cmd & 0xFF, cmd));
                            this._waitingForCommand = GarmevelMessage.CommandCode.fromCode(cmd);
                            this._responseWaitTime = 0.0;
                        }
                    }
                }
            }
        }
        this._processOutPacketsLock.unlock();
    }

    /**
     * Sends up to 20 buffered bytes in one characteristic write, regardless of packet boundaries.
     * Because the index advances only after the platform accepts the write, a refused write leaves
     * the same bytes to be retried on the next tick.
     */
    private void processOutBuffer() {
        if (this._bluetoothGatt == null) {
            MainViewModel.i.log(Log.WARN, TAG, "Attempting to process out buffer with no peripheral connected");
            return;
        }

        // Attempt to send the buffered data to the peripheral
        int length = this._outBufferLength;
        if (length <= 0) {
            // Nothing to send
            return;
        }

        if (this._sendCharacteristic == null) {
            return;
        }

        double currentTime = TimeUtil.elapsedTimeSeconds();
        // While a write is unconfirmed, new writes wait 0.05 s, two ticks. onCharacteristicWrite
        // clearing the flag lets the next chunk go on the following tick.
        if (this._waitingForWriteConfirm) {
            if ((currentTime - this._lastWriteAttemptTime) < 0.05) {
                // We are still waiting for a confirmation of write. Don't write out any new chunks
                return;
            }
        }
        this._lastWriteAttemptTime = currentTime;

        // Example: 45 buffered bytes go out as writes of 20, 20 and 5 on successive permitted
        // ticks.
        int writeSize = Math.min(this.kMaxBLEPacketLength, length);

        byte[] writeBuffer = new byte[writeSize];

        int readIndex = this._outBufferIndex;
        int remainingLength = this._outBufferLength;

        for (int i = 0; i < writeSize; i++) {
            writeBuffer[i] = this._outBuffer[readIndex % CIRCULAR_BUFFER_SIZE];
            remainingLength--;
            readIndex++;
        }

        // Set before the write so that a confirmation arriving quickly is not overwritten
        // afterwards.
        this._waitingForWriteConfirm = true;
        boolean success = this._sendCharacteristic.setValue(writeBuffer);
        if (success) {
            success = this._bluetoothGatt.writeCharacteristic(this._sendCharacteristic);
        }

        if (success) {
            // move the index
            MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Wrote buffer of %d bytes: %s", writeSize, StringUtil.bytesToHexString(writeBuffer)));

            // Remove data from out buffer.
            this._outBufferIndex = readIndex;

            this._outBufferLength = remainingLength;
        } else {
            MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Failed to write buffer of %d bytes: %s", writeSize, StringUtil.bytesToHexString(writeBuffer)));
            // Clearing the flag lets the next tick retry at once instead of waiting out the 0.05 s
            // pause.
            this._waitingForWriteConfirm = false;
        }
    }

    // Send packet data
    public void sendPacketData(byte[] data)  {
        // Expects a framed packet: byte 0 the start byte, byte 1 the command, bytes 2 and 3 the
        // little-endian length. The packet is still queued with no GATT client; connectBART clears
        // the queue when it runs, and processOutPackets only logs and returns until a client
        // exists.
        if (data == null || data.length == 0) {
            MainViewModel.i.log(Log.ERROR, TAG, "Attempting to send packet data that is either empty or null");
            return;
        }

        if (this._bluetoothGatt == null) {
            MainViewModel.i.log(Log.ERROR, TAG, "Attempting to send packet data when the peripheral is not connected!");
        }

        // Add this data to the outgoing packets array
        this._processOutPacketsLock.lock();
        try {
            byte sop = data[0];
            byte command = data[1];

            boolean addPacketToBLEQueue = false;

            if (sop == (byte) 0xAA
            && (command == GarmevelMessage.CommandCode.TRX_CMD_NEW_GET_DEV_STATUS.getCode()
            || command == GarmevelMessage.CommandCode.TRX_CMD_GET_DEV_STATUS.getCode()
            || command == GarmevelMessage.CommandCode.TRX_CMD_GET_TELEMETRY_DATA.getCode()
            || command == GarmevelMessage.CommandCode.TRX_CMD_GET_ADC_VAL.getCode())
            ) {
                // Only these four polling requests are deduplicated. Every other packet is queued
                // even if identical ones are waiting.
                addPacketToBLEQueue = true;
            }

            // Example: two telemetry requests issued before either is sent leave one in the queue.
            // A third issued while its reply is awaited is also skipped.
            boolean alreadyExists = false;
            int countFound = 0;

            if (addPacketToBLEQueue) {
                // Status and telemetry requests are only queued once at a time
                if (this._waitingForCommand != null
                        && command == this._waitingForCommand.getCode()) {
                    // We are waiting for this exact packet to come through. Don't readd a packet to the queue
                    alreadyExists = true;
                }

                if (!alreadyExists) {
                    // Make sure there isn't some identical packet already in the queue
                    for (byte[] packet : this._outgoingPackets) {
                        // The command is all we need to check to be able to say its a match
                        if (packet[1] == command) {
                            alreadyExists = true;
                            countFound++;
                        }
                    }
                }
            }

            if (!alreadyExists) {
                MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Queuing outgoing packet sop: 0x%02x / cmd: 0x%02x (%d bytes): %s", sop, command, data.length, StringUtil.bytesToHexString(data)));

                this._outgoingPackets.add(data);
            } else {
                MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Skipping outgoing packet sop: 0x%02X / cmd: 0x%02X - %d already exist.", sop, command, countFound));
            }
        } catch (Exception exc) {
            FirebaseCrashlytics.getInstance().recordException(exc);
        }

        // The size is read while the lock is still held, so the decision to push reflects this
        // call's insert.
        int packetCount = this._outgoingPackets.size();
        this._processOutPacketsLock.unlock();

        if (packetCount > 0) {
            // Pushes right away rather than waiting for a tick. processOutPackets applies its own
            // idle and reply-wait checks.
            this.processOutPackets();
        }
    }

    public boolean isTransportAvailable() {
        return this._transportAvailable;
    }

    /**
     * Does nothing while the transport is already available. Otherwise it starts a direct
     * reconnect through connectBART.
     */
    public void connect() {
        synchronized (this) {
            if (!this._transportAvailable) {
                this.installNotifications();
                this.connectBART();
            }
        }
    }

    /**
     * Unlike close, this keeps the state receiver and the update timer, so connect can be called
     * again later.
     */
    public void disconnect() {
        synchronized (this) {
            this.disconnectBART();
            this.removeNotifications();
        }
    }

    /**
     * Restarts a connection from scratch: clears queued output and the reply wait, restamps the
     * inactivity clock so the idle timeout does not fire at once, and connects directly to the
     * stored address when one exists. Without a stored address it stops after setting Ready, and
     * pairing must find the device.
     */
    private synchronized void connectBART() {
        MainViewModel.i.log(Log.INFO, TAG, "connectBART");

        // don't attempt to reconnect if we're already connected
        if ((this._bluetoothState == BluetoothState.Connected) && this._transportAvailable) {
            // Already connected and available: the delegate is told true again and nothing is
            // reset.
            if (this.getDelegate() != null) {
                this.getDelegate().transportAvailabilityChanged(this, true);
            }
            return;
        }

        this._processOutPacketsLock.lock();
        try {
            // remove any messages queued up
            this._outgoingPackets.clear();
        } finally {
            this._processOutPacketsLock.unlock();
        }

        this._waitingForCommand = null;
        this._responseWaitTime = 0.0;
        this._lastReceivedMessageTime = TimeUtil.elapsedTimeSeconds();

        this.setConnectStage(ConnectStage.Idle);

        // A disabled adapter is reported as NoBluetooth here, not Off.
        if (this._bluetoothAdapter == null || !this._bluetoothAdapter.isEnabled()) {
            this.setBluetoothState(BluetoothState.NoBluetooth);
            return;
        }

        this.setBluetoothState(BluetoothState.Ready);

        String deviceAddress = MainViewModel.i.loadTargetDeviceAddress();
        if (deviceAddress != null) {
            // Previously paired. Connect to this device directly.
            MainViewModel.i.log(Log.INFO, TAG, "Connecting directly using stored MAC: " + deviceAddress);
            // Any earlier client is closed first, because the GATT callbacks reject events from a
            // client that is not the current one.
            try {
                if (this._bluetoothGatt != null) {
                    MainViewModel.i.log(Log.WARN, TAG, "Previous GATT instance was not properly closed. Closing...");
                    this._bluetoothGatt.disconnect();
                    this._bluetoothGatt.close();
                    this._bluetoothGatt = null;
                }
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // the catch below logs; the stored address is kept.
                BluetoothDevice device = this._bluetoothAdapter.getRemoteDevice(deviceAddress);
                this._bluetoothGatt = device.connectGatt(MainViewModel.i.getApplication(), false, this.newGattCallback());
            } catch (IllegalArgumentException exception) {
                // Not a valid device address stored
                MainViewModel.i.log(Log.WARN, TAG, "Stored device address invalid");
            }
        } else {
            // There is no stored device address. Pairing is required.
            MainViewModel.i.log(Log.INFO, TAG,"No stored device address; pairing is required to proceed.");
        }
    }

    /**
     * The delegate is locked while it is notified, so it is not notified at the same time as other
     * code that synchronizes on it.
     */
    private void setTransportAvailable(boolean availability) {
        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Setting transport available to %s", availability ? "true" : "false"));

        this._transportAvailable = availability;
        TransportLayerDelegate delegate = this.getDelegate();
        if (delegate != null) {
            synchronized (delegate) {
                this.getDelegate().transportAvailabilityChanged(this, this._transportAvailable);
            }
        }
    }

    /**
     * Leaves the stage Idle and closes the client. Buffers, queues and the reply wait are cleared
     * only if the transport had been available; otherwise data left from an unfinished connect
     * sequence stays.
     */
    private void disconnectBART() {
        MainViewModel.i.log(Log.INFO, TAG, "disconnectBART called");
        this._maxInBufferLength = 0;
        this._maxOutBufferLength = 0;

        if (this._scanning) {
            this.stopScan();
        }
        this.setConnectStage(ConnectStage.Idle);

        if (this._bluetoothGatt != null) {
            try {
                this._bluetoothGatt.disconnect();
                this._bluetoothGatt.close();
            } catch (Exception exc) {
                MainViewModel.i.log(Log.WARN, TAG, "ignoring disconnect: " + exc);
                FirebaseCrashlytics.getInstance().recordException(exc);
            }

            this._bluetoothGatt = null;
        }

        if (this._transportAvailable) {
            this.setTransportAvailable(false);

            this._waitingForCommand = null;
            this._responseWaitTime = 0.0;

            // remove any data queued up
            this._inBufferLock.lock();
            try {
                this._inBufferLength = 0;
                this._inBufferIndex = 0;
            } finally {
                this._inBufferLock.unlock();
            }
            this._outBufferLength = 0;
            this._outBufferIndex = 0;

            this._incomingTRXPackets.clear();
            this._incomingBLEPackets.clear();

            this._processOutPacketsLock.lock();
            try {
                this._outgoingPackets.clear();
            } finally {
                this._processOutPacketsLock.unlock();
            }
        }
    }

    private void installNotifications() {
    }

    private void removeNotifications() {
    }

    /**
     * Reconnects only if the adapter now reports enabled. Otherwise the STATE_ON broadcast later
     * calls connectBART.
     */
    public void userEnabledBluetooth() {
        if (this._bluetoothAdapter != null
        && this._bluetoothAdapter.isEnabled()) {
            this.connect();
        }
    }

    /**
     * Starts an off/on cycle. The receiver sees STATE_OFF with _resettingBluetooth set and turns
     * the adapter back on, then on STATE_ON clears the flag and reconnects. The adapter must exist
     * here, because it is used without a null check.
     */
    public void resetBluetooth() {
        this.stopScan();
        this._resettingBluetooth = true;
        this._bluetoothAdapter.disable();
    }

    /**
     * Pairing itself starts only when the adapter is already enabled and turnOffBluetooth is
     * false. The other branches just change the adapter power state, and what follows depends on
     * the state broadcasts.
     */
    public void pair(boolean turnOffBluetooth) {
        synchronized (this) {
            if (this._pairing) {
                // Already pairing
                return;
            }

            if ((this._bluetoothAdapter == null)) {
                return;
            }

            if (!this._bluetoothAdapter.isEnabled()) {
                this.enableBluetooth();
            } else {
                if (turnOffBluetooth) {
                    this._bluetoothAdapter.disable();
                } else {
                    this.startPairing();
                }
            }
        }
    }

    public void enableBluetooth() {
        if ((this._bluetoothAdapter != null)
        && !this._bluetoothAdapter.isEnabled()) {
            this._bluetoothAdapter.enable();
        }
    }

    /**
     * Stamps the start time that the 10-second pairing timeout in updateTimeout measures from,
     * then scans for a module advertising the pairing service.
     */
    private void startPairing() {
        if (this._pairing) {
            // Already pairing
            return;
        }

        this._pairingStartTime = TimeUtil.elapsedTimeSeconds();

        MainViewModel.i.log(Log.INFO, TAG, "Starting pairing mode...");

        this._pairing = true;

        this.setBluetoothState(BluetoothState.Pairing);

        // Start a scan to locate a BLE TQi in pairing mode
        this.startScan();
    }

    /**
     * Each guard returns early without a scan. When Off the method only logs and goes on, and
     * scanUpdate's own state check then decides.
     */
    private void startScan() {
        // Scan for BLE devices
        MainViewModel.i.log(Log.INFO, TAG, "startScan() called");


        if (!this._pairing) {
            MainViewModel.i.log(Log.WARN, TAG, "Not in pairing mode. Scan will not be started.");
            return;
        }

        MainViewModel main = MainViewModel.i;
        if ((main == null)) {
            return;
        }

        if (main.needsLocationPermission()
                || main.needsBluetoothConnectPermission() || main.needsBluetoothScanPermission()) {
            MainViewModel.i.log(Log.INFO, TAG, "Can't start BLE scan while the app needs location or bluetooth permission.");
            return;
        }

        if (this._bluetoothAdapter == null || !this._bluetoothAdapter.isEnabled()) {
            return;
        }

        if (this._scanning) {
            MainViewModel.i.log(Log.DEBUG, TAG, "Stopping previous scan before starting a new one.");
            this.stopScan();
        }

        if (this.applicationInBackground) {
            // We can't start the scan because we would not be able to locate the device.
            MainViewModel.i.log(Log.INFO, TAG, "Can't start BLE scan while the app is in the background.");
            return;
        }

        if (this._bluetoothState == BluetoothState.Connected) {
            // Can't scan while we are connected
            MainViewModel.i.log(Log.WARN, TAG, "Can't start BLE scan while we are already connected.");
            return;
        }

        if (this._bluetoothState == BluetoothState.NoBluetooth) {
            MainViewModel.i.log(Log.WARN, TAG, "Can't start BLE scan while bluetooth is not available.");
            return;
        }

        if (this._bluetoothState == BluetoothState.Off) {
            MainViewModel.i.log(Log.WARN, TAG, "Can't start BLE scan while bluetooth state is off");
        }

        String uuid = TRX_TQI_BLE_SERVICE_UUID_PAIRMODE;

        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Will begin scanning for BLE TQi TX \"%s\"", uuid));

        // Scan for UUIDs
        this.scanUpdate();
    }

    /**
     * Restarts any running scan, and starts a new one only in the foreground, in the Ready or
     * Pairing state, and outside a Bluetooth reset. _lastScanResultTime is stamped here so the
     * no-result timeout counts from the start of the scan.
     */
    private void scanUpdate() {
        if (this._bluetoothAdapter == null) {
            return;
        }

        if (this._scanning) {
            this.stopScan();
        }

        if (!this.applicationInBackground
                && (this._bluetoothState == BluetoothState.Ready || this._bluetoothState == BluetoothState.Pairing)
                && !this._resettingBluetooth) {
            MainViewModel.i.log(Log.DEBUG, TAG, "Attempting to start scan...");
            this._lastScanResultTime = TimeUtil.elapsedTimeSeconds();

            // Only report devices advertising the pairing service
            ScanSettings scanSettings = getScanSettings();
            // Filtering on the pairing service keeps other BLE devices out of the results before
            // handleScanResult checks them again.
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(TRX_TQI_BLE_SERVICE_UUID_PAIRMODE)).build();
            this.getScanner().startScan(Collections.singletonList(filter), scanSettings, this.newScanCallback());
            MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Requested scan start for %s", TRX_TQI_BLE_SERVICE_UUID_PAIRMODE));
            this._scanning = true;
        }
    }

    /**
     * From Android M the callback type is set to report every matching advertisement; earlier
     * versions use the builder's default callback type.
     */
    private static ScanSettings getScanSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build()
                : new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    }

    /**
     * Returns the state to Ready and stops the scan. A GATT connection that is already open is
     * left alone.
     */
    private void stopPairing() {
        if (!this._pairing) {
            // Not pairing, so don't stop pairing
            return;
        }

        MainViewModel.i.log(Log.INFO, TAG, "Stopping pairing mode...");
        this._pairing = false;

        this.setBluetoothState(BluetoothState.Ready);

        this.stopScan();
    }

    /**
     * The scanner is looked up once and cached. The adapter must be non-null when this first runs.
     */
    private BluetoothLeScanner getScanner() {
        if (this._scanner == null) {
            this._scanner = this._bluetoothAdapter.getBluetoothLeScanner();
        }
        return this._scanner;
    }

    private ScanCallback newScanCallback() {
        if (this._scanCallbackNew == null) {
            this._scanCallbackNew = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    // Hand the advertised services over to the main thread
                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord != null) {
                        List<ParcelUuid> serviceList = scanRecord.getServiceUuids();

                        // Results are moved to the main looper, so handleScanResult sees the same
                        // thread as the update loop that reads _scanning and _connectStage.
                        Handler handler =  new Handler(Looper.getMainLooper());
                        handler.post(() -> handleScanResult(result.getDevice(), serviceList));
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);

                    String errString = String.format(Locale.US, "onScanFailed(%d)", errorCode);
                    MainViewModel.i.log(Log.DEBUG, TAG, errString);
                }
            };
        }
        return this._scanCallbackNew;
    }

    /**
     * Clears _scanning first, so a later start does not stop twice. The platform stop is skipped
     * when the adapter is off, and any exception it throws is recorded rather than raised.
     */
    private void stopScan() {
        MainViewModel.i.log(Log.INFO, TAG, "stopScan() called");
        if (!this._scanning) {
            return;
        }

        MainViewModel.i.log(Log.DEBUG, TAG, "Stopped scanning for BLE TQi TX");

        this._scanning = false;

        // Stops scanning devices
        if (this._bluetoothAdapter != null && this._bluetoothAdapter.isEnabled()) {
            synchronized (this) {
                try {
                    this.getScanner().stopScan(this.newScanCallback());
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Creates the callback that handles the events of a GATT connection.
     */
    private BluetoothGattCallback newGattCallback() {
        // A fresh callback is made for each connectGatt call. Each handler first checks that its
        // gatt is still the current _bluetoothGatt, so events from a replaced client close that
        // client and change no state.
        return new BluetoothGattCallback() {
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);

                if (gatt != _bluetoothGatt) {
                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "onMtuChanged called with invalid gatt: %s / expected: %s", gatt, _bluetoothGatt));
                    try {
                        gatt.disconnect();
                        gatt.close();
                    } catch (Exception exc) {
                        MainViewModel.i.log(Log.WARN, TAG, "ignoring disconnect: " + exc);
                        FirebaseCrashlytics.getInstance().recordException(exc);
                    }
                    return;
                }

                MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "onMtuChanged called with mtu of %d and status of %d", mtu, status));
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                if (gatt != _bluetoothGatt) {
                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "onConnectionStateChange called with invalid gatt: %s / expected: %s", gatt,_bluetoothGatt));
                    try {
                        gatt.disconnect();
                        gatt.close();
                    } catch (Exception exc) {
                        MainViewModel.i.log(Log.WARN, TAG, "ignoring disconnect: " + exc);
                        FirebaseCrashlytics.getInstance().recordException(exc);
                    }
                    return;
                }

                MainViewModel.i.log(Log.DEBUG, TAG, "onConnectionStateChange - state: " + newState + " / status: " + status);

                // Connected leads to service discovery, disconnected to cleanup and Reset. Any
                // other reported state also bounces the link through Reset.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    this.handleConnectedState(status, gatt);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    this.handleDisconnectedState(status, gatt);
                } else {
                    // Something went wrong while connecting
                    MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.US, "unhandled connection state change - status: %d / newState: %d", status, newState));

                    MainViewModel.i.sendEventWithCategory("bluetooth", "connection state change - unhandled", String.format(Locale.US, "%d/%d", newState, status), null);

                    synchronized (Transport.this) {
                        // Bounce back to the reset state and let the BLE stack start talking to the peripheral again.
                        setConnectStage(ConnectStage.Reset);
                    }
                }
            }

            // After a successful connect, discovery is started and the stage becomes
            // EstablishingConnection. If discovery does not finish, the 10-second stage timeout
            // resets the link.
            private void handleConnectedState(int status, BluetoothGatt gatt) { // STATE_CONNECTED
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    MainViewModel.i.log(Log.DEBUG, TAG, "Connection Accepted! Attempting to discover services...");
                    if (gatt.discoverServices()) {
                        synchronized (Transport.this) {
                            // Service discovery has started; the _connectStage timer
                            // takes care of it taking too long
                            if (_scanning) {
                                stopScan();
                            }

                            setConnectStage(ConnectStage.EstablishingConnection);

                            // A pairing connection ends pairing here and makes a fresh id.
                            // SendPairedIdentity later writes that id to the module.
                            if (_pairing) {
                                // Leave pairing mode now that we are connected
                                _pairing = false;

                                // Generate and store identifier
                                MainViewModel.i.generatePairedWirelessModuleId();

                                MainViewModel.i.log(Log.DEBUG, TAG, "Generated a new paired wireless module ID: " + MainViewModel.i.pairedWirelessModuleId);
                            }

                            // Restamped so the inactivity check starts from the moment of
                            // connecting.
                            _lastReceivedMessageTime = TimeUtil.elapsedTimeSeconds();

                            setBluetoothState(BluetoothState.Connected);
                        }
                    } else {
                        // Could not locate services
                        MainViewModel.i.log(Log.WARN, TAG, "Unable to discover services");
                    }
                } else {
                    // Attempted to connect and failed
                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "unhandled connected state change - status: %d", status));

                    MainViewModel.i.sendEventWithCategory("bluetooth", "connected state change - unknown connect", String.format(Locale.US, "%d", status), null);
                }
            }

            // Known statuses close the client and schedule Reset, which reconnects using the
            // stored address. Unknown statuses leave the client and stage as they are, and are
            // only logged and reported.
            private void handleDisconnectedState(int status, BluetoothGatt gatt) {
                int[] knownDisconnectedMessages = {BluetoothGatt.GATT_SUCCESS,
                        BLE_STATUS_OUT_OF_RANGE,
                        BLE_STATUS_NOT_FOUND,
                        BLE_STATUS_DISCONNECTED_BY_DEVICE,
                        BLE_STATUS_CONNECTION_TIMEOUT,
                        BluetoothGatt.GATT_FAILURE,
                };

                boolean handled = false;

                // Close the connection and reset for any known disconnect status
                for (int statusToCheck : knownDisconnectedMessages) {
                    if (statusToCheck == status) {
                        handled = true;
                        MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "disconnected - status: %d", status));

                        if (gatt != null) {
                            try {
                                gatt.close();
                            } catch (Exception exc) {
                                MainViewModel.i.log(Log.WARN, TAG, "ignoring close:" + exc);
                                FirebaseCrashlytics.getInstance().recordException(exc);
                            }

                            // Only the current client is forgotten. A stale client is closed but
                            // leaves _bluetoothGatt untouched.
                            if (gatt == _bluetoothGatt) {
                                _bluetoothGatt = null;

                                // If we were disconnected by the device, then that device is no longer paired with us
                                if (status == BLE_STATUS_DISCONNECTED_BY_DEVICE) {
                                    MainViewModel.i.log(Log.DEBUG, TAG, "We attempted to connect to a TX that is no longer paired to us");

                                    // Don't remember this device address
                                    MainViewModel.i.clearTargetDeviceAddress();
                                }
                            }
                        }

                        synchronized (Transport.this) {
                            setConnectStage(ConnectStage.Reset);
                        }
                    }
                }

                if (!handled) {
                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "unhandled disconnected state change - status: %d", status));
                    MainViewModel.i.sendEventWithCategory("bluetooth", "disconnected state change - unknown disconnect", String.format(Locale.US, "%d", status), null);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);

                if (gatt != _bluetoothGatt) {
                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "onServicesDiscovered called with invalid gatt: %s / expected: %s", gatt, _bluetoothGatt));
                    try {
                        gatt.disconnect();
                        gatt.close();
                    } catch (Exception exc) {
                        MainViewModel.i.log(Log.WARN, TAG, "ignoring disconnect: " + exc);
                        FirebaseCrashlytics.getInstance().recordException(exc);
                    }
                    return;
                }

                // Failed discovery bounces the link through Reset.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Service discovery failed: 0x%X(%d)", status, status));
                    MainViewModel.i.sendEventWithCategory("bluetooth", "service discovery failed", String.format(Locale.US, "%d", status), null);

                    setConnectStage(ConnectStage.Reset);
                    return;
                }

                BluetoothGattService messageService = null;
                BluetoothGattService deviceService = null;

                // Confirm that all of these services exist
                // Go ahead and set the references to them
                List<BluetoothGattService> gattServices = gatt.getServices();
                for (BluetoothGattService gattService : gattServices) {
                    // "%04X" prints all of the 64 most significant bits without leading zeros. For
                    // example 0000180A-0000-1000-... gives "180A00001000", and its first four
                    // characters "180A" are the short id.
                    String service128Bit = String.format("%04X", gattService.getUuid().getMostSignificantBits());
                    service128Bit = service128Bit.substring(0, 4);

                    // Only the message service starts the connect sequence. If it is missing, the
                    // stage stays EstablishingConnection until the 10-second timeout resets the
                    // link.
                    if (gattService.getUuid().compareTo(UUID.fromString(TRX_TQI_BLE_SERVICE_UUID)) == 0) {
                        messageService = gattService;
                    } else if (service128Bit.compareTo(BLE_DEVICE_INFO_SERVICE_UUID) == 0) {
                        // Device info service
                        deviceService = gattService;
                    }
                }

                if (messageService != null) {
                    MainViewModel.i.log(Log.DEBUG, TAG, "Found message service.");

                    // Confirm that all of these characteristics exist
                    // Go ahead and set the references to them
                    List<BluetoothGattCharacteristic> gattCharacteristics = messageService.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                        String characteristic128Bit = String.format("%04X", characteristic.getUuid().getMostSignificantBits());
                        characteristic128Bit = characteristic128Bit.substring(0, 4);

                        if (TRX_TQI_BLE_MESSAGE_SEND_CHAR_UUID.compareTo(characteristic128Bit) == 0) {
                            _sendCharacteristic = characteristic;
                            // Writes on the send characteristic use no-response mode.
                            _sendCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        } else if (TRX_TQI_BLE_MESSAGE_RECV_CHAR_UUID.compareTo(characteristic128Bit) == 0) {
                            _recvCharacteristic = characteristic;
                        }
                    }

                    if (_recvCharacteristic != null) {
                        MainViewModel.i.log(Log.DEBUG, TAG, "Found receive characteristic.");
                    }

                    if (_sendCharacteristic != null) {
                        MainViewModel.i.log(Log.DEBUG, TAG, "Found send characteristic.");
                    }

                    setConnectStage(ConnectStage.SendPairedIdentity);
                }

                // The device-information characteristics are recorded here but read later, one per
                // stage, starting from RequestModuleModelNumber.
                if (deviceService != null) {
                    String serviceUUID128Bit = String.format("%04X", deviceService.getUuid().getMostSignificantBits());
                    serviceUUID128Bit = serviceUUID128Bit.substring(0, 4);

                    MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Found device info service \"%s\"", serviceUUID128Bit));

                    // Confirm that all of these characteristics exist
                    // Go ahead and set the references to them
                    List<BluetoothGattCharacteristic> gattCharacteristics = deviceService.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                        String characteristic128Bit = String.format("%04X", characteristic.getUuid().getMostSignificantBits());
                        characteristic128Bit = characteristic128Bit.substring(0, 4);

                        if (BLE_DEVICE_INFO_FIRMWARE_VERS_UUID.compareTo(characteristic128Bit) == 0) {
                            MainViewModel.i.log(Log.DEBUG, TAG, "Found module version characteristic: " + characteristic128Bit);

                            _moduleVersionCharacteristic = characteristic;
                        } else if (BLE_DEVICE_INFO_MODEL_NO_CHAR_UUID.compareTo(characteristic128Bit) == 0) {
                            MainViewModel.i.log(Log.DEBUG, TAG, "Found module model characteristic: " + characteristic128Bit);

                            _moduleModuleNumberCharacteristic = characteristic;
                        } else if (BLE_DEVICE_INFO_MANUFACTURER_NAME_UUID.compareTo(characteristic128Bit) == 0) {
                            MainViewModel.i.log(Log.DEBUG, TAG, "Found module manufacturer characteristic: " + characteristic128Bit);

                            _moduleManufacturerCharacteristic = characteristic;

                        } else if (BLE_DEVICE_INFO_SYSTEM_ID_UUID.compareTo(characteristic128Bit) == 0) {
                            MainViewModel.i.log(Log.DEBUG, TAG, "Found module system id characteristic: " + characteristic128Bit);

                            _moduleSystemIdCharacteristic = characteristic;
                        } else {
                            // unhandled info characteristic
                            MainViewModel.i.log(Log.DEBUG, TAG, "Found unhandled info characteristic: " + characteristic128Bit);
                        }
                    }
                }
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);

                if (gatt != _bluetoothGatt) {
                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "onReliableWriteCompleted called with invalid gatt: %s / expected: %s", gatt, _bluetoothGatt));
                    try {
                        gatt.disconnect();
                        gatt.close();
                    } catch (Exception exc) {
                        MainViewModel.i.log(Log.WARN, TAG, "ignoring disconnect: " + exc);
                        FirebaseCrashlytics.getInstance().recordException(exc);
                    }
                    return;
                }

                // Moves from the identity Wait stage to receive-notify setup.
                if (_connectStage == ConnectStage.SendPairedIdentityWait) {
                    setConnectStage(ConnectStage.SetReceiveNotify);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                if (gatt != _bluetoothGatt) {
                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "onCharacteristicWrite called with invalid gatt: %s / expected: %s", gatt, _bluetoothGatt));
                    try {
                        gatt.disconnect();
                        gatt.close();
                    } catch (Exception exc) {
                        MainViewModel.i.log(Log.WARN, TAG, "ignoring disconnect: " + exc);
                        FirebaseCrashlytics.getInstance().recordException(exc);
                    }
                    return;
                }

                // Any write confirmation, successful or not, releases the pause in
                // processOutBuffer so the next chunk can go.
                _waitingForWriteConfirm = false;

                if (status != BluetoothGatt.GATT_SUCCESS) {
                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "onCharacteristicWrite failed with status %d", status));
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);

                if (gatt != _bluetoothGatt) {
                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "onCharacteristicRead called with invalid gatt: %s / expected: %s", gatt, _bluetoothGatt));

                    try {
                        gatt.disconnect();
                        gatt.close();
                    } catch (Exception exc) {
                        MainViewModel.i.log(Log.WARN, TAG, "ignoring disconnect: " + exc);
                        FirebaseCrashlytics.getInstance().recordException(exc);
                    }
                    return;
                }

                // Received data on a read characteristic
                String characteristic128Bit = String.format("%04X", characteristic.getUuid().getMostSignificantBits());
                characteristic128Bit = characteristic128Bit.substring(0, 4);

                // Each read that answers selects the next read stage, in the order model number,
                // firmware version, manufacturer, system id. The stage advances even when the
                // returned value is empty.
                if (characteristic128Bit.compareTo(BLE_DEVICE_INFO_MODEL_NO_CHAR_UUID) == 0) {
                    setConnectStage(ConnectStage.RequestModuleFirmwareVersion);

                    byte[] modelNumberData = characteristic.getValue();
                    if (modelNumberData != null && modelNumberData.length > 0) {
                        bleModuleModelString = new String(modelNumberData, StandardCharsets.UTF_8);
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "BLE Model Number: \"%s\"", bleModuleModelString));
                    }
                } else if (characteristic128Bit.compareTo(BLE_DEVICE_INFO_FIRMWARE_VERS_UUID) == 0) {
                    setConnectStage(ConnectStage.RequestModuleManufacturer);

                    byte[] firmwareVersionData = characteristic.getValue();
                    if (firmwareVersionData != null && firmwareVersionData.length > 0) {
                        bleModuleVersionString = new String(firmwareVersionData, StandardCharsets.UTF_8);
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "BLE Firmware Version: \"%s\"", bleModuleVersionString));
                    }
                } else if (characteristic128Bit.compareTo(BLE_DEVICE_INFO_MANUFACTURER_NAME_UUID) == 0) {
                    setConnectStage(ConnectStage.RequestModuleSystemId);

                    byte[] manufacturerNameData = characteristic.getValue();
                    if (manufacturerNameData != null && manufacturerNameData.length > 0) {
                        bleModuleManufacturerString = new String(manufacturerNameData, StandardCharsets.UTF_8);
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "BLE Manufacturer Name: \"%s\"", bleModuleManufacturerString));
                    }
                } else if (characteristic128Bit.compareTo(BLE_DEVICE_INFO_SYSTEM_ID_UUID) == 0) {
                    // The system id is the last step of the connection sequence
                    _lastReceivedMessageTime = TimeUtil.elapsedTimeSeconds();
                    // The stage is set to Idle before the value is parsed, so the timeout pass and
                    // the delivery gating see a finished sequence from the next tick.
                    setConnectStage(ConnectStage.Idle);

                    byte[] systemIdBytes = characteristic.getValue();
                    // Only an eight-byte value is turned into the 16-character hex id. Any other
                    // size leaves bleModuleSystemIdString unchanged.
                    if (systemIdBytes != null && systemIdBytes.length == 8) {
                        // Restructure the bytes into a hex string
                        char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

                        String hex = "";
                        for (int i = 0; i < 8; i++) {
                            // The shift and the 0x0F mask select each nibble from the
                            // sign-extended byte. For example 0xF3 gives 'F' then '3'.
                            char char1 = HEX_ARRAY[(( systemIdBytes[i]) >> 4) & 0x0F];
                            char char2 = HEX_ARRAY[(systemIdBytes[i]) & 0x0F];
                            char1 = Character.toUpperCase(char1);
                            char2 = Character.toUpperCase(char2);

                            hex = String.format("%s%c%c", hex, char1, char2);
                        }

                        if (!hex.isEmpty()) {
                            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.getDefault(), "BLE Unique System ID: \"%s\"", hex.toUpperCase()));
                        }

                        // Keep the system ID as a hex string
                        bleModuleSystemIdString = hex;
                        MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "BLE System ID: \"%s\"", bleModuleSystemIdString));
                    }

                    // The connection is complete
                    setTransportAvailable(true);

                    // The stored address that allows a direct reconnect in connectBART is saved
                    // only when a delegate is set.
                    if (_delegate != null) {
                        // Drop any messages received while connecting
                        _incomingTRXPackets.clear();

                        // Store the device address for direct reconnects
                        BluetoothDevice btDevice = _bluetoothGatt.getDevice();
                        if (btDevice != null) { MainViewModel.i.saveTargetDeviceAddress(btDevice.getAddress()); }
                    }
                } else {
                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Unhandled characteristic read: \"%s\"", characteristic128Bit));
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                if (gatt != _bluetoothGatt) {
                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "OnCharacteristicChanged called with invalid gatt: %s / expected: %s", gatt, _bluetoothGatt));
                    try {
                        gatt.disconnect();
                        gatt.close();
                    } catch (Exception exc) {
                        MainViewModel.i.log(Log.WARN, TAG, "ignoring disconnect: " + exc);
                        FirebaseCrashlytics.getInstance().recordException(exc);
                    }
                    return;
                }

                // Receive data on changed bytes
                String characteristic128Bit = String.format("%04X", characteristic.getUuid().getMostSignificantBits());
                characteristic128Bit = characteristic128Bit.substring(0, 4);

                if (_connectStage == ConnectStage.SetReceiveNotifyWait) {
                    MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "onCharacteristicChanged(\"%s\")", characteristic128Bit));
                }

                if (TRX_TQI_BLE_MESSAGE_RECV_CHAR_UUID.compareTo(characteristic128Bit) == 0) {
                    byte[] chunk = characteristic.getValue();

                    if (chunk != null && chunk.length > 0) {
                        // Mark that we received a message
                        _lastReceivedMessageTime = TimeUtil.elapsedTimeSeconds();

                        MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Received chunk of %2d bytes - %s", chunk.length, StringUtil.bytesToHexString(chunk)));

                        // A four-byte chunk BB 13 04 00 is echoed back at once, outside the out
                        // buffer. It is also appended below like any other chunk, so it is parsed
                        // as a module packet as well.
                        if (chunk.length == 4 && chunk[0] == (byte) 0xBB && chunk[1] == 19 && chunk[2] == 4) {
                            // Received BLE ACK data request from device
                            // Send the ACK off on the main looper, where the out buffer also writes
                            mUpdateHandler.post(() -> {
                                // The client may have been replaced between this notification and
                                // the posted run, so the write is skipped for a stale gatt.
                                if (gatt != _bluetoothGatt) {
                                    return;
                                }
                                _waitingForWriteConfirm = true;
                                boolean success =_sendCharacteristic.setValue(chunk);

                                if (success) {
                                    success = _bluetoothGatt.writeCharacteristic(_sendCharacteristic);
                                }

                                if (success) {
                                    MainViewModel.i.log(Log.DEBUG, TAG, "Immediately ACKing the BLE module's ACK request");
                                }
                            });
                        }

                        synchronized (Transport.this) {
                            // Append the received bytes to the incoming buffer
                            _inBufferLock.lock();

                            for (byte byteToWrite : chunk) {
                                // Once the buffer is full, the rest of the chunk is dropped rather
                                // than overwriting bytes that have not been parsed.
                                if (_inBufferLength >= _inBuffer.length) {
                                    break;
                                }
                                _inBuffer[(_inBufferIndex + (_inBufferLength++)) % _inBuffer.length] = byteToWrite;
                            }

                            if (_inBufferLength > _maxInBufferLength) {
                                _maxInBufferLength = _inBufferLength;
                                FirebaseCrashlytics.getInstance().setCustomKey("max_in_buffer_length", _maxInBufferLength);
                            }

                            _inBufferLock.unlock();
                        }
                    }

                    // The first notification on the receive characteristic shows that
                    // notifications are active, which moves setup on to the module reads.
                    if (_connectStage == ConnectStage.SetReceiveNotifyWait) {
                        // Processed the receive notify characteristic. move on to the next one
                        setConnectStage(ConnectStage.RequestModuleModelNumber);
                    }
                } else {
                    MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Characteristic %s changed", characteristic128Bit));
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                if (gatt != _bluetoothGatt) {
                    MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "onDescriptorWrite called with invalid gatt: %s / expected: %s", gatt, _bluetoothGatt));
                    try {
                        gatt.disconnect();
                        gatt.close();
                    } catch (Exception exc) {
                        MainViewModel.i.log(Log.WARN, TAG, "ignoring disconnect: " + exc);
                        FirebaseCrashlytics.getInstance().recordException(exc);
                    }
                    return;
                }

                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "onDescriptorWrite( , , status:%d)", status));
            }
        };
    }

    /**
     * Handles a scan result when connecting to bluetooth devices
     * @param device is the device returned
     */
    private void handleScanResult(BluetoothDevice device, List<ParcelUuid> serviceList) {
        // Results count only in the foreground, while the sequence is idle and a scan is running.
        // Each one refreshes the no-result timer even if it does not match.
        if (this.applicationInBackground) {
            return;
        }

        if (this._connectStage == ConnectStage.Idle
        && this._scanning) {
            // Update last scan result if we are looking for devices
            this._lastScanResultTime = TimeUtil.elapsedTimeSeconds();

            boolean foundTarget = false;

            // While pairing, look for a device advertising the pairing service UUID
            for (ParcelUuid uuid : serviceList) {
                String pairCapableServiceUUID = TRX_TQI_BLE_SERVICE_UUID_PAIRMODE;
                // The pairing UUID matches only while pairing is active. Otherwise a result is
                // noted but never connected to.
                if (this._pairing
                && uuid.getUuid().equals(UUID.fromString(pairCapableServiceUUID))) {
                    MainViewModel.i.log(Log.DEBUG, TAG, "Found our target TQi. Attempting to connect using MAC: " + device.getAddress());
                    foundTarget = true;
                    break;
                }
            }

            if (foundTarget) {
                // Disconnect anything that we have going and begin anew
                if (this._bluetoothGatt != null) {
                    try {
                        this._bluetoothGatt.disconnect();
                        this._bluetoothGatt.close();
                    } catch (Exception exc) {
                        MainViewModel.i.log(Log.WARN, TAG, "ignoring disconnect: " + exc);
                    } finally {
                        this._bluetoothGatt = null;
                    }
                }

                this.stopScan();

                if (this._bluetoothGatt != null) {
                    MainViewModel.i.log(Log.WARN, TAG, "Previous GATT instance was not properly closed. Closing...");
                    this._bluetoothGatt.disconnect();
                    this._bluetoothGatt.close();
                    this._bluetoothGatt = null;
                }

                // Connect to the scanned device.
                // need to wait for the stopScan to settle
                final BluetoothDevice finalDevice = device;

                // Connecting waits 250 ms after the scan stop and runs on the main looper. A null
                // client from connectGatt restarts the scan.
                Handler handler =  new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    this._bluetoothGatt = finalDevice.connectGatt(MainViewModel.i.getApplication(), false, this.newGattCallback());
                    // If the connection attempt fails, restart the scan immediately
                    if (this._bluetoothGatt == null) {
                        this.startScan();
                    }
                }, 250);
            }
        }
    }

    /**
     * Reacts mostly to adapter on and off changes. STATE_ON resumes pairing scans or reconnects,
     * and STATE_OFF re-enables the adapter during pairing or a reset, otherwise it disconnects and
     * records Off.
     */
    private final BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Nothing to do
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Parcelable[] uuidList = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

                if (device != null && uuidList != null) {
                    for (Parcelable uuid : uuidList) {
                        String serviceName = uuid.toString();

                        String msg = "Device: " + device.getName() + ", " + device + ", Service: " + serviceName;
                        MainViewModel.i.log(Log.DEBUG, TAG, msg);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state        = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,      BluetoothAdapter.ERROR);

                switch(state) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        MainViewModel.i.log(Log.DEBUG, TAG, "Bluetooth turning on...");
                        break;

                    case BluetoothAdapter.STATE_ON:
                        MainViewModel.i.log(Log.DEBUG, TAG, "Bluetooth is now on.");
                        // Adapter back on while pairing: the Pairing state is restored and the
                        // scan starts again.
                        if (_pairing) {
                            setBluetoothState(BluetoothState.Pairing);
                            startScan();
                        } else {
                            if (_resettingBluetooth) {
                                _resettingBluetooth = false;
                                setBluetoothState(BluetoothState.Ready);

                                connectBART();

                                MainViewModel.i.notificationCenter.postNotificationName("kKey_Bluetooth_Reset");
                            } else {
                                setBluetoothState(BluetoothState.Ready);

                                connectBART();
                            }
                        }
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        MainViewModel.i.log(Log.DEBUG, TAG, "Bluetooth turning off...");
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        MainViewModel.i.log(Log.DEBUG, TAG, "Bluetooth is now off.");

                        // During pairing or a reset the adapter is turned straight back on, and
                        // the STATE_ON branch continues the work.
                        if (_pairing) {
                            enableBluetooth();
                        } else {
                            if (_resettingBluetooth) {
                                enableBluetooth();
                            } else {
                                disconnectBART();
                                setBluetoothState(BluetoothState.Off);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };
}
