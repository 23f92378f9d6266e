/*
 * Runs the app's side of the TX link, covering the TX and the receiver, expander, ESC and SPS
 * nodes behind it. Outgoing messages are queued by sendMessage and written to the Transport by a
 * 25 ms timer. Incoming packets are parsed into a queue that a 20 ms timer hands, one message at a
 * time, to the handlers registered for that message class. Reliable network messages are resent
 * every 250 ms until a matching reply arrives. When the transport comes up, a fixed chain of
 * replies (loopback, TX mode, device info, receiver GUID, model type) ends in vehicle discovery,
 * which picks or creates the stored vehicle and marks the link available. A 100 ms timer counts
 * down the retry windows of the config-mode programming sequence, which writes model and TX config
 * blobs in segments to the RX or a model type to the TX and then returns to run mode.
 */
package com.garmevel.traxxaslink.bart;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.bart.message.MessageCompletionResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetModeResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetModelTypeResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetRxGuidResponse;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.MessageNewModelLinked;
import com.garmevel.traxxaslink.bart.message.MessageSetSystemModeResponse;
import com.garmevel.traxxaslink.bart.message.MessageSwitchLinkResponse;
import com.garmevel.traxxaslink.bart.message.MessageTestLoopbackResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.handlers.ChannelSetupHandler;
import com.garmevel.traxxaslink.handlers.DriveEffectsHandler;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings;
import com.garmevel.traxxaslink.traxxasdb.TLHWReceiver;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.util.Version;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import android.widget.Toast;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.util.TimeUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;
import android.content.Context;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.StringUtil;
import android.app.AlertDialog;
import android.text.TextUtils;
import androidx.fragment.app.FragmentManager;
import com.garmevel.traxxaslink.bart.message.MessageGetTelemetryRequest;
import com.garmevel.traxxaslink.bart.message.MessageSetModelTypeRequest;
import com.garmevel.traxxaslink.bart.message.MessageSetModelTypeResponse;
import com.garmevel.traxxaslink.bart.message.MessageSetSystemModeRequest;
import com.garmevel.traxxaslink.bart.message.MessageSwitchLinkRequest;
import com.garmevel.traxxaslink.traxxasdb.TLSensor;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;
import com.garmevel.traxxaslink.bart.message.MessageGetDeviceInfoRequest;
import com.garmevel.traxxaslink.bart.message.MessageGetDeviceInfoResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetModeRequest;
import com.garmevel.traxxaslink.bart.message.MessageTestLoopbackRequest;
import com.garmevel.traxxaslink.firmware.FirmwareVersionMonster;
import com.garmevel.traxxaslink.traxxasdb.TLESC;
import android.util.Base64;
import com.garmevel.traxxaslink.util.GarmevelCRC;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import com.garmevel.traxxaslink.bart.message.MessageChannelSetupGetValueRequest;
import com.garmevel.traxxaslink.bart.message.MessageChannelSetupGetValueResponse;
import com.garmevel.traxxaslink.bart.message.MessageChannelSetupSetValueResponse;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectGetValueResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetModelTypeRequest;
import com.garmevel.traxxaslink.bart.message.MessageGetRxGuidRequest;
import com.garmevel.traxxaslink.traxxasdb.TLChannelSetup;
import com.garmevel.traxxaslink.util.ByteBufferArray;
import java.io.FileInputStream;
import java.io.InputStream;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectGetValueRequest;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffect;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffectSetting;
import android.os.AsyncTask;
import com.garmevel.traxxaslink.bart.message.MessageChannelSetupSetValueRequest;
import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import javax.net.ssl.HttpsURLConnection;

/**
 * Link plays three roles at once: the transport calls transportAvailabilityChanged and
 * packetsAvailable on it, the notification center calls handleNotification, and Link registers
 * itself in its own handler map for the replies it needs. State is touched from several Timer
 * threads and from the UI thread. The timer tasks synchronize on this instance, while the
 * incoming, outgoing and waiting queues and the handler map each use their own ReentrantLock.
 */
public class Link implements GarmevelMessage.GarmevelMessageHandler, NotificationObserver, Transport.TransportLayerDelegate
{
    protected final String TAG = getClass().getSimpleName();

    private static final double kGetDeviceInfoTimeoutInterval           = 2.0;

    private static final double kGetRxTelemetryExtraStreamTimeoutInterval           = 2.5;
    private static final double kGetEscTelemetryStreamTimeoutInterval               = 2.5;
    private static final double kGetExp2TelemetryStreamTimeoutInterval              = 2.5;
    private static final double kNetworkMessageWaitTimeoutInterval                  = 0.5;
    private static final double kNetworkMessageWaitUpdateInterval                   = 0.25;
    private static final double kIncomingMessageUpdateInterval              = 0.02;
    private static final double kOutgoingMessageUpdateInterval              = 0.025;
    /**
     * Period of the general update timer started in initialize. The value 0.1 s is scheduled as
     * 100 ms, and every retry countdown in updateTimeout is decremented on that tick.
     */
    private static final double kTelemetryTimeoutInterval                   = 0.1;
    /**
     * Same byte value that beginLinkTest puts in the loopback request and that handleMessage
     * expects to see echoed before it moves on to the TX mode request.
     */
    private final byte kTLBARTLinkLoopbackTestValue   = (byte)0xAA;
    private static final String kURL_CommsUpload = "https://distribution.example/upload_comms.php";

    public enum ModelSelectionState
    {
        ModelSelectionNotRequired,      /// No model selection is required
        ModelSelectionRequired,         /// Model selection IS required, but not yet notified to calling code
        ModelSelectionNotified          /// Model selection IS required, and HAS been notified to calling code
    }

    /**
     * Buffered lines of the tab-separated communication log; null means logging is off.
     * startCommLogging creates the list only when kKey_Testing_SaveCommData is set.
     * outgoingMessageUpdateTimeout and packetsAvailable append to it only while it is non-null.
     * stopCommLogging writes it to a gzip file and sets it back to null.
     */
    private ArrayList<String> _commStrings;
    /**
     * Set at the end of a successful initialize. It makes a second initialize call return true at
     * once, and it makes close do nothing on an instance that was never initialized.
     */
    private boolean _initialized;

    /**
     * Firmware versions learned at run time. txVersion and rxVersion come from device info
     * responses; the radio, EXP2 and SPS versions come from network info replies; escVersion comes
     * from the ESC info response. Each stays null until its reply arrives, and sendMessage treats
     * a null txVersion as a TX that cannot take network messages.
     */
    public Version      txVersion;
    public Version      rxVersion;
    public Version      txRadioVersion;
    public Version      rxRadioVersion;
    public Version      auxVersion;
    public Version      expVersion;
    public Version      exp2Version;
    public Version      escVersion;
    public Version      spsVersion;
    public GarmevelMessage.BoardType    txBoardType;
    /**
     * The board type of the current receiver.
     */
    public GarmevelMessage.BoardType    rxBoardType;
    /**
     * Board type from the last MessageNewModelLinked carrying an RX, stage or finish board.
     * switchTXToVehicle only sends its request while this is not an RX board.
     */
    public GarmevelMessage.BoardType    activeBoardType;
    /**
     * Set together with activeBoardType, but only when the new-model-linked message reports a
     * stage or finish board.
     */
    public GarmevelMessage.BoardType    auxBoardType;
    public GarmevelMessage.BoardType    escBoardType;

    /**
     * The currently paired vehicle.
     */
    public TLVehicle    vehicle                        = null;
    /**
     * The currently paired receiver.
     */
    public TLHWReceiver receiver                       = null;

    /**
     * Whether or not the link is available
     */
    private boolean _linkAvailable                  = false;
    public boolean gpsActive                        = false;
    /**
     * TX mode reported while the link test is running, for example the downloader mode that forces
     * a firmware update. It is set back to TRX_MODE_MAIN whenever handleNewSystemMode confirms run
     * mode.
     */
    public GarmevelMessage.Mode     lastKnownMode                   = GarmevelMessage.Mode.TRX_MODE_MAIN;
    public boolean  recordingDashboardTelemetry     = false;
    /**
     * Picks the direction of the settings sync that follows discovery or a return to run mode
     * after programming. True pushes the app's drive effects and channel setup to the TX; false
     * reads them from the TX into the vehicle model.
     */
    public boolean  overrideTXValues                = false;
    public boolean  dtsResultsBroadcastEnabled      = false;
    /**
     * Copied from the allZeroes and allFs flags of the latest model type response, before
     * discovery runs. Both are cleared on every transport availability change.
     */
    public boolean  rxRevision0                     = false;
    public boolean  rxRevisionFF                    = false;

    /**
     * Localized text set by doDiscoveryWithVersion when no vehicle could be matched while the RX
     * is connected. The text tells an unknown model version apart from an empty one. It is reset
     * to null at the start of each discovery.
     */
    public String   modelSelectionMessage           = null;
    /**
     * Moves NotRequired to Required when discovery fails or a factory reset finishes, then
     * Required to Notified when the delayed selection notification is scheduled. beginLinkTest and
     * transportAvailabilityChanged put it back to NotRequired.
     */
    public ModelSelectionState modelSelectionState;
    /**
     * While true, the standard RX telemetry request goes out on every 100 ms tick. The extra
     * telemetry streams then do not get the 0.1 s interval, even on a high-speed telemetry screen.
     */
    public boolean  switchViewShowing               = false;
    /** Set when a firmware update is required */
    public boolean  firmwareUpdateRequired;
    /**
     * Set from the EXP2 info reply when its currentLoad field equals 1, and passed with
     * exp2Version to the firmware version monster.
     */
    public boolean  exp2InDownloader;
    /**
     * Wall-clock milliseconds at which setLinkAvailable(true) last ran; 0 while the link is down.
     */
    public long     linkTime;

    /**
     * Texts from text-log network messages, in arrival order. Link itself only appends to this
     * list and posts TLTextLogReceivedNotification for each entry.
     */
    public final ArrayList<String> textLogArray                = new ArrayList<>();

    /**
     * Data-log payloads waiting to be written by saveDataLog. The outer key is
     * "sourceNode-bucketId", for example "2-1" for node type 2 and bucket 1. The inner key is the
     * unwrapped transaction number, so sorting the keys restores arrival order.
     */
    private final HashMap<String, HashMap<Integer, byte[]>> _dataLogDict = new HashMap<>();

    /**
     * Per source node type, how many times the transaction id has wrapped. Both arrays have 16
     * entries and are indexed directly by the source node type, so only node types 0 to 15 fit.
     * saveDataLog zeroes both arrays.
     */
    private final int[] _transactionFlipCount                   = new int[16];
    /**
     * Last transaction id seen per source node type. A smaller new id counts as one wrap in
     * _transactionFlipCount.
     */
    private final int[] _transactionLast                        = new int[16];

    /**
     * Guards _handlerMap. It is held only for short lookups and edits, never while handlers run,
     * so a handler may add or remove handlers during dispatch.
     */
    private final ReentrantLock _handlerMapLock                      = new ReentrantLock(false);
    /**
     * Handlers per message class, keyed by Class.getName(). Dispatch looks up the exact runtime
     * class of the message, so a handler registered for a superclass does not receive its
     * subclasses.
     */
    private final HashMap<String, ArrayList<GarmevelMessage.GarmevelMessageHandler>> _handlerMap                      = new HashMap<>();
    /**
     * Elapsed-time origin for comm log timestamps. It is set when the transport comes up, just
     * before startCommLogging.
     */
    private double _startTime;

    /**
     * When set, only messages sent on behalf of this handler are allowed to go out.
     */
    public GarmevelMessage.GarmevelMessageHandler onlyAllowedSender;


    /**
     * Set while the link test is running
     */
    private boolean _testingLink                    = false;
    /**
     * Whether the RX is currently connected
     */
    private boolean _rxConnected                    = false;
    private boolean _rxRadioConnected               = false;
    private boolean _expConnected                   = false;

    private boolean _dtsConnected                   = false;
    private boolean _dtfConnected                   = false;
    private boolean _escConnected                   = false;
    private boolean _spsConnected                   = false;
    private boolean _exp2Connected                  = false;
    /**
     * Set from the SPS info and boot replies. setSpsConnected(true) turns it into
     * firmwareUpdateRequired, and a disconnect clears it.
     */
    private boolean _spsInBootloader                = false;
    /**
     * True when the ESC info reply names the Downloader peer type; checkEscConnection then sets
     * firmwareUpdateRequired.
     */
    private boolean _escInDownloader                = false;

    /**
     * The first ESC info reply with a nonzero board model. Later replies are ignored while this is
     * set, and it is cleared when the transport comes back up. checkEscConnection dereferences it
     * without a null check, so every caller has to make sure it is set.
     */
    public MessageNetwork.EscInfoResponse escInfoResponse    = null;
    /**
     * The system mode the TX is being switched to.
     */
    public GarmevelMessage.SystemMode pendingSystemMode             = null;
    /**
     * GUID of the receiver for which the sync popup was already offered this session, so that
     * setExpConnected does not offer it twice for the same receiver.
     */
    private String _lastSyncedReceiver           = null;
    /**
     * System mode last confirmed by the TX. fetchDriveEffectAndChannelSetup,
     * propagateDriveEffectAndChannelSetup and setVehicle refuse to act in config mode or while
     * pendingSystemMode is set.
     */
    public GarmevelMessage.SystemMode lastKnownSystemMode           = GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN;

    /**
     * The stored reference to the car to program that's currently awaiting completion
     */
    private TLVehicle _pendingVehicle                    = null;
    /**
     * Set by factoryResetReceiver. Reaching config mode then leads to a model-type write with
     * resetFF instead of programming a vehicle. The flag is cleared when run mode returns or when
     * the system mode change is refused.
     */
    private boolean                _resetReceiver                      = false;
    /**
     * Set when entering config mode with a pending vehicle, or when a model type write succeeds.
     * The next confirmed run mode consumes it by fetching or propagating drive effects and channel
     * setup.
     */
    private boolean                _refreshInfoInRunMode               = false;

    /**
     * Tester options. In capture mode telemetry packets are base64-appended to
     * _rawTelemetryCaptureFile. In playback mode each live telemetry packet is replaced by the
     * next recorded one from _rawTelemetryPlaybackFile. processRawTelemetryState opens the files,
     * and resetTelemetryFiles closes them.
     */
    public  boolean capturingRawTelemetry           = false;
    public  boolean spsPanelAvailableOffline        = false;
    public  boolean playingRawTelemetry             = false;
    private RandomAccessFile _rawTelemetryCaptureFile                   = null;
    private RandomAccessFile _rawTelemetryPlaybackFile                  = null;

    public MessageNetwork.PeerType escPeerType                     = null;

    /**
     * Fault count copied from the first accepted ESC info reply.
     */
    public long escFaultCount                       = 0;
    /**
     * True while a silent programming run started from updateTimeout is in progress. It stops a
     * second run from starting, and it makes the TX blob completion go straight back to run mode
     * instead of writing the model type to the TX.
     */
    private boolean _silentProgram;

    /**
     * DTS settings picked in initialize, from the GUID stored under kKey_DTS_Setting_Current_Guid
     * or else the shared configuration.
     */
    public TLDTSModeSettings         activeDTSSettings                            = null;

    public DriveEffectsHandler       driveEffectsHandler                          = null;
    public ChannelSetupHandler       channelSetupHandler                          = null;
    /**
     * Created in initialize. It is initialized each time the transport comes up with no link and
     * closed when the link goes down.
     */
    public TelemetryDemux            telemetryDemux                               = null;
    /**
     * The transport object that provides the link with the transport layer client interface.
     */
    public final Transport transport;

    /**
     * Per-vehicle logger. setNewVehicle saves and shuts it down before switching vehicles, and
     * setLinkAvailable(false) saves it.
     */
    public LinkLogger linkLogger = null;
    /**
     * The thread-protected storage of parsed messages awaiting sending off to handlers
     */
    private final ReentrantLock                            _incomingMessageQueueLock                     = new ReentrantLock(false);
    /**
     * Received messages waiting to be dispatched. packetsAvailable, telemetry playback and
     * node-type-14 sends add to it, and the 20 ms incoming timer removes one message per tick. The
     * list is synchronized, and the extra lock keeps iteration and peek-then-remove steps atomic.
     */
    private final List<GarmevelMessage>                       _incomingMessageQueue                         = Collections.synchronizedList(new ArrayList<GarmevelMessage>());
    /**
     * The thread-protected storage of messages waiting to be sent out to the peripheral
     */
    private final ReentrantLock                            _outgoingMessageQueueLock                     = new ReentrantLock(false);
    /**
     * Messages waiting for the wire. The head is sent by outgoingMessageUpdateTimeout and only
     * then removed, so messages leave in queue order.
     */
    private final List<GarmevelMessage>                       _outgoingMessageQueue                         = Collections.synchronizedList(new ArrayList<GarmevelMessage>());
    private final ReentrantLock                            _networkMessageWaitingQueueLock               = new ReentrantLock(false);
    /**
     * Reliable network messages already sent and waiting for a reply. handleNetworkMessage removes
     * the one a reply confirms, and the 250 ms network timer resends or drops the others.
     */
    private final List<MessageNetwork>                         _networkMessageWaitingQueue                   = Collections.synchronizedList(new ArrayList<MessageNetwork>());

    /**
     * Main-looper handler used to post postModelSelectionNotification 5 s after a failed
     * discovery. Its callbacks are removed before each new post and when the link goes down.
     */
    private Handler                                _modelSelectionRequiredHandler = null;

    /**
     * Elapsed-time seconds of the last queued standard telemetry request; it drives the 2 s pacing
     * on ordinary screens.
     */
    private double _lastRxStandardTelemetryRequestTime            = 0.0;
    /**
     * Each timer field is replaced with a new Timer after closeTimer, because a cancelled
     * java.util.Timer cannot schedule further tasks.
     */
    private Timer                                   _rxTelemetryStandardRequestTimer                   = new Timer(false);
    private Timer                                   _rxTelemetryExtraRequestTimer                      = new Timer(false);
    private Timer                                   _exp2TelemetryRequestTimer                         = new Timer(false);
    private Timer                                   _escTelemetryRequestTimer                          = new Timer(false);
    private Timer                                   _networkMessageTimeoutTimer                        = new Timer(false);
    private Timer                                   _incomingMessageTimeoutTimer                       = new Timer(false);
    private Timer                                   _outgoingMessageTimeoutTimer                       = new Timer(false);

    /**
     * Start of the model info 1 segment waiting for acknowledgement. A retry resends from here,
     * and an OK reply advances it to _sendModelInfoNextIndex.
     */
    private int                                _sendModelInfoCurrentIndex                    = 0;
    /**
     * End of the segment last sent. It becomes the current index only when the RX acknowledges
     * that segment.
     */
    private int                                _sendModelInfoNextIndex                       = 0;
    /**
     * Whole model info 1 blob loaded by programVehicleToRX; set to null once the last segment is
     * acknowledged.
     */
    private byte[]                                        _sendModelInfoData                            = null;
    /**
     * The timeouts and retry counts of the requests that are retried when no answer arrives in time.
     */
    private double                            _sendModelInfoToRXTimeoutTimeRemaining        = 0.0;
    /**
     * Counts resends after a countdown expires. updateTimeout allows four resends and gives up on
     * the fifth expiry. Each new programming step resets the count.
     */
    private int                                _sendModelInfoToRXTimeoutRetries              = 0;

    /**
     * Model info 2 uses the same current/next index scheme as model info 1.
     */
    private int                                _sendModelInfo2CurrentIndex                    = 0;
    private int                                _sendModelInfo2NextIndex                       = 0;
    private byte[]                                        _sendModelInfo2Data                            = null;
    private double                            _sendModelInfo2ToRXTimeoutTimeRemaining        = 0.0;
    private int                                _sendModelInfo2ToRXTimeoutRetries              = 0;


    /**
     * Countdown and resend count for the set-model-type request to the TX. Any completion or
     * set-model-type reply zeroes both.
     */
    private double                            _sendSetModelTypeToTXTimeoutTimeRemaining     = 0.0;
    private int                                _sendSetModelTypeToTXTimeoutRetries           = 0;

    /**
     * TX config blob state, with the same current/next index scheme. The data is at least 100
     * bytes because programVehicleToRX pads short files.
     */
    private int                                _sendTXConfigCurrentIndex                     = 0;
    private int                                _sendTXConfigNextIndex                        = 0;
    private byte[]                                        _sendTXConfigData                             = null;
    private double                            _sendTXConfigToRXTimeoutTimeRemaining         = 0.0;
    private int                                _sendTXConfigToRXTimeoutRetries               = 0;

    /**
     * Countdown and resend count for the pending system mode request. updateTimeout resends
     * whichever mode pendingSystemMode names, and handleNewSystemMode zeroes both.
     */
    private double                            _setSystemModeTimeoutTimeRemaining            = 0.0;
    private int                                _setSystemModeTimeoutRetries                  = 0;
    /**
     * Seconds left before a staged device info request is sent; 0 means nothing is staged.
     */
    private double                            _deviceInfoRequestTimeoutTimeRemaining        = 0.0;
    /**
     * Seconds left before the RX radio info request is sent or resent. An RX radio info reply
     * zeroes it, and after four resends requestRxRadioVersionTimeout guesses the board type.
     */
    private double                            _sendRXRadioInfoTimeoutTimeRemaining          = 0.0;
    private int                                _sendRXRadioInfoTimeoutRetries                = 0;

    private Timer                                   _updateTimer                            = new Timer(false);
    /**
     * Elapsed time of the previous update tick. The value 0 marks the first tick, which then
     * measures an elapsed time of 0.
     */
    private double                            _lastUpdateTime                               = 0.0;
    /**
     * Time of the last silent-programming check. silentProgram sets it to 0 so that the next
     * update tick runs the check.
     */
    private double                            _lastRXActionCheckTime                        = 0.0;

    private ProvisionSynchronizer provisionSynchronizer;

    /**
     * Only the Transport is created here, with this Link as its delegate. Handlers, timers and the
     * active vehicle are set up by initialize.
     */
    public Link()
    {
        transport = new Transport(this);
    }

    public boolean initialize()
    {
        // A second call is harmless; everything below runs once per instance.
        if ( _initialized )
        {
            return true;
        }

        final SharedPreferences defaults = MainViewModel.i.sharedSettings;
        // Returns before anything is registered or started, so a later call can try again once the
        // settings exist.
        if( defaults == null )
        {
            return false;
        }

        // setLinkAvailable ignores a value equal to the current one, so on a fresh instance this
        // posts no notification.
        setLinkAvailable(false);

        receiver = null;

        // These replies drive the link test chain and the system mode changes. Other reply classes
        // are registered only while their request is outstanding, and some of their handlers
        // unregister themselves on reply.
        addHandler(this, MessageNetwork.class);
        addHandler(this, MessageCompletionResponse.class);
        addHandler(this, MessageSetSystemModeResponse.class);
        addHandler(this, MessageTestLoopbackResponse.class);
        addHandler(this, MessageGetRxGuidResponse.class);
        addHandler(this, MessageGetModelTypeResponse.class);
        addHandler(this, MessageGetModeResponse.class);
        addHandler(this, MessageNewModelLinked.class);
        addHandler(this, MessageSwitchLinkResponse.class);

        MainViewModel.i.notificationCenter.addObserver( this, "TLTelemetrySettingsChangedNotification" );

        channelSetupHandler = new ChannelSetupHandler();
        driveEffectsHandler = new DriveEffectsHandler();

        TLVehicle vehicle = null;
        // Restores the vehicle saved by setNewVehicle. A stale identifier with no matching vehicle
        // is removed from the settings.
        String currentVehicle = defaults.getString( "currentVehicle", null );
        if( currentVehicle != null && !currentVehicle.isEmpty() )
        {
            vehicle = TLVehicle.vehicleWithUniqueIdentifier( currentVehicle );
            if( vehicle == null )
            {
                defaults.edit().remove("currentVehicle").apply();
            }
        }
        if( vehicle == null )
        {
            // With no saved vehicle, the most recently created stored vehicle is used.
            TLVehicle[] list = TLVehicle.allInstances();
            ArrayList<TLVehicle> vehicleList = new ArrayList<>( list.length );
            vehicleList.addAll(Arrays.asList(list));
            // newest vehicle first
            Collections.sort(vehicleList, (lhs, rhs) -> (int) (rhs.get_created() - lhs.get_created()));
            if( !vehicleList.isEmpty() )
            {
                vehicle = vehicleList.get( 0 );
            }
        }
        // With no stored vehicles at all, a vehicle is created from the built-in default model
        // version. It goes through setNewVehicle, which also saves it and posts the change. A
        // restored vehicle goes through setVehicle only.
        if( vehicle == null )
        {
            MainViewModel.i.log( Log.DEBUG, TAG, "No previous active vehicle. Using the app default version: 5309100001" );
            vehicle = TLVehicle.createVehicleWithModelVersion("5309100001");
            if( vehicle != null )
            {
                setNewVehicle(vehicle);
            }
        }
        else
        {
            setVehicle(vehicle);
        }

        // The transport reports its state back through transportAvailabilityChanged, which starts
        // the message timers and the link test.
        transport.connect();

        ManagedObjectContext.sharedContext.commitChanges();

        telemetryDemux = new TelemetryDemux();
        lastKnownSystemMode = GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN;

        provisionSynchronizer = new ProvisionSynchronizer(this);
        provisionSynchronizer.initialize();

        // The capture, playback and offline SPS options only take effect in tester mode, whatever
        // the stored flags say.
        capturingRawTelemetry      = MainViewModel.i.testerMode() && defaults.getBoolean( "kKey_Testing_CaptureTelemetry", false );
        playingRawTelemetry        = MainViewModel.i.testerMode() && defaults.getBoolean( "kKey_Testing_PlaybackTelemetry", false );
        spsPanelAvailableOffline   = MainViewModel.i.testerMode() && defaults.getBoolean( "kKey_Testing_EnableSPSOffline", false );

        String dtsConfig = defaults.getString( "kKey_DTS_Setting_Current_Guid", null );

        if( dtsConfig != null && !dtsConfig.isEmpty() )
        {
            activeDTSSettings = TLDTSModeSettings.configurationForGUID( dtsConfig );
        }
        // When no stored GUID matched, the shared DTS configuration is used and its trimmed GUID
        // is stored, so the next start finds it directly.
        if( activeDTSSettings == null )
        {
            activeDTSSettings = TLDTSModeSettings.sharedConfiguration();

            if( activeDTSSettings != null && (dtsConfig = activeDTSSettings.get_guid()) != null && !dtsConfig.isEmpty() )
            {
                dtsConfig = dtsConfig.trim();
                defaults.edit().putString( "kKey_DTS_Setting_Current_Guid", dtsConfig ).apply();
            }
        }

        // Marked as initialized before the comm logs are processed and the update timer starts, so
        // close can undo a fully started instance.
        _initialized = true;

        // Uploads any comm log left over from earlier sessions; this does nothing outside tester
        // mode.
        processCommLogs();

        // The old timer is cancelled and a new one is created, because a cancelled Timer cannot be
        // rescheduled.
        closeTimer( _updateTimer );
        _lastUpdateTime = 0.0;
        TimerTask updateTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Locking on the Link keeps the countdown updates from interleaving with the other
                // timer tasks, which lock the same object.
                synchronized( Link.this )
                {
                    updateTimeout();
                }
            }
        };
        _updateTimer    = new Timer(false);
        // First run after 100 ms, then every 100 ms.
        _updateTimer.schedule( updateTimerTask, (long) (1000.0 * kTelemetryTimeoutInterval), (long) (1000.0 * kTelemetryTimeoutInterval) );

        return true;
    }

    /**
     * Cancels pending tasks and purges the queue. The Timer cannot be reused afterwards, so every
     * restart creates a new Timer.
     */
    private void closeTimer( final Timer timer )
    {
        timer.cancel();
        timer.purge();
    }

    public void close()
    {
        if( !_initialized )
        {
            return;
        }

        // Stops the four telemetry request timers and removes this Link from every handler list
        // and from the notification center.
        closeTimer( _rxTelemetryStandardRequestTimer );
        closeTimer( _rxTelemetryExtraRequestTimer );
        closeTimer( _exp2TelemetryRequestTimer );
        closeTimer( _escTelemetryRequestTimer );
        removeHandler(this);
        MainViewModel.i.notificationCenter.removeObserver( this );

        closeTimer( _outgoingMessageTimeoutTimer );
        // Each lock is released only when the closing thread holds it, since ReentrantLock.unlock
        // from another thread throws IllegalMonitorStateException.
        if( _outgoingMessageQueueLock.isHeldByCurrentThread() )
        {
            _outgoingMessageQueueLock.unlock();
        }
        _outgoingMessageQueue.clear();

        closeTimer( _incomingMessageTimeoutTimer );
        if( _incomingMessageQueueLock.isHeldByCurrentThread() )
        {
            _incomingMessageQueueLock.unlock();
        }
        _incomingMessageQueue.clear();

        closeTimer( _networkMessageTimeoutTimer );
        closeTimer( _updateTimer );
        if( _networkMessageWaitingQueueLock.isHeldByCurrentThread() )
        {
            _networkMessageWaitingQueueLock.unlock();
        }
        _networkMessageWaitingQueue.clear();

        if( telemetryDemux != null )
        {
            telemetryDemux.close();
        }

        if (provisionSynchronizer != null)
        {
            provisionSynchronizer.close();
        }

        // Disconnects before closing, so the transport is torn down only after the connection is
        // dropped.
        if ( transport != null )
        {
            transport.disconnect();
            transport.close();
        }
    }



	/**
	 * Runs every 100 ms under the Link lock. It advances every countdown by the real time since
	 * the previous tick, so a late tick still uses the correct elapsed time. An expired countdown
	 * either resends its request or handles the failure.
	 */
	private void updateTimeout() {
		double now = TimeUtil.elapsedTimeSeconds();
		if (_lastUpdateTime == 0f) {
			// initialize last time with current time to avoid initialization bugs in time calculations
			_lastUpdateTime = now;
		}

		// Normally about 0.1 s. If ticks are delayed, a countdown crosses zero on the first tick
		// after it expired; for example, 0.05 s left with a 0.3 s gap is clamped to 0 and fires.
		double timeElapsed = now - _lastUpdateTime;
		_lastUpdateTime = now;

		// At most every 10 s while the link and RX are up, the receiver's expVersion is checked
		// for the marker that silentProgram writes.
		if (_linkAvailable && _rxConnected) {
			if ((now - _lastRXActionCheckTime) > 10.0) {
				_lastRXActionCheckTime = now;

				TLHWReceiver receiver = vehicle.get_receiver();
				if (receiver != null) {
					String expVersion = receiver.get_expVersion();
					if ((expVersion != null) && (!expVersion.isEmpty())) {
						if (expVersion.equals("action:program")) {
							if (!_silentProgram) {
								MainViewModel.instance.log(Log.INFO, TAG, "¶* detected need to perform silent programming *");

								// The flag is set before programming starts so that later checks
								// do not start a second run while the marker is still present. The
								// marker and the flag are both cleared when the TX blob write
								// completes.
								_silentProgram = true;
								_pendingVehicle = this.vehicle;
								programVehicleToRX();
							}
						}
					}
				}
			}
		}

		// The RX radio info request waits 2 s per try. The post-increment check passes for the
		// values 0 to 3, so four resends follow, and the fifth expiry hands over to
		// requestRxRadioVersionTimeout.
		if (_sendRXRadioInfoTimeoutTimeRemaining > 0f) {
			_sendRXRadioInfoTimeoutTimeRemaining = Math.max(0f, (_sendRXRadioInfoTimeoutTimeRemaining - timeElapsed));
			if (_sendRXRadioInfoTimeoutTimeRemaining == 0f) {
				if (_sendRXRadioInfoTimeoutRetries++ <= 3) {
					requestRxRadioVersion();
				} else {
					requestRxRadioVersionTimeout();
				}
			}
		}

		// Resends the unacknowledged model info 1 segment from _sendModelInfoCurrentIndex. After
		// four resends the retry log reads "retry #5", the too-many-retries message is logged, and
		// a pending vehicle gets the timeout alert, which also returns the TX to run mode.
		if (_sendModelInfoToRXTimeoutTimeRemaining > 0f) {
			_sendModelInfoToRXTimeoutTimeRemaining = Math.max(0f, (_sendModelInfoToRXTimeoutTimeRemaining - timeElapsed));
			if (_sendModelInfoToRXTimeoutTimeRemaining == 0f) {
				MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "¶* retry #%d model info 1 write *", (_sendModelInfoToRXTimeoutRetries + 1)));

				if (_sendModelInfoToRXTimeoutRetries++ <= 3) {
					sendModelInfoToRX();
				} else {
					MainViewModel.instance.log(Log.INFO, TAG, "¶* too many retries for model info 1 write *");

					if (_pendingVehicle != null) {
						programModelHandleTimeout();
					}
				}
			}
		}

		// Same retry rule as model info 1, applied to the model info 2 segments.
		if (_sendModelInfo2ToRXTimeoutTimeRemaining > 0f) {
			_sendModelInfo2ToRXTimeoutTimeRemaining = Math.max(0f, (_sendModelInfo2ToRXTimeoutTimeRemaining - timeElapsed));
			if (_sendModelInfo2ToRXTimeoutTimeRemaining == 0f) {
				MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "¶* retry #%d model info 2 write *", (_sendModelInfo2ToRXTimeoutRetries + 1)));

				if (_sendModelInfo2ToRXTimeoutRetries++ <= 3) {
					sendModelInfo2ToRX();
				} else {
					MainViewModel.instance.log(Log.INFO, TAG, "¶* too many retries for model info 2 write *");

					if (_pendingVehicle != null) {
						programModelHandleTimeout();
					}
				}
			}
		}

		// Same retry rule, applied to the 100-byte TX config packets.
		if (_sendTXConfigToRXTimeoutTimeRemaining > 0f) {
			_sendTXConfigToRXTimeoutTimeRemaining = Math.max(0f, (_sendTXConfigToRXTimeoutTimeRemaining - timeElapsed));
			if (_sendTXConfigToRXTimeoutTimeRemaining == 0f) {
				MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "¶* retry #%d tx config write *", (_sendTXConfigToRXTimeoutRetries + 1)));

				if (_sendTXConfigToRXTimeoutRetries++ <= 3) {
					sendTXConfigToRX();
				} else {
					MainViewModel.instance.log(Log.INFO, TAG, "¶* too many retries for tx config write *");

					if (_pendingVehicle != null) {
						programModelHandleTimeout();
					}
				}
			}
		}

		// Resends the set-model-type request to the TX with the same four-resend limit.
		if (_sendSetModelTypeToTXTimeoutTimeRemaining > 0f) {
			_sendSetModelTypeToTXTimeoutTimeRemaining = Math.max(0f, (_sendSetModelTypeToTXTimeoutTimeRemaining - timeElapsed));
			if (_sendSetModelTypeToTXTimeoutTimeRemaining == 0f) {
				MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "¶* retry #%d set model type write *", (_sendSetModelTypeToTXTimeoutRetries + 1)));

				if (_sendSetModelTypeToTXTimeoutRetries++ <= 3) {
					sendSetModelTypeToTX();
				} else {
					MainViewModel.instance.log(Log.INFO, TAG, "¶* too many retries for set model type write *");

					if (_pendingVehicle != null) {
						programModelHandleTimeout();
					}
				}
			}
		}

		// Resends the request for whichever mode is pending, config or run. Once the resends are
		// used up, the failure is only logged and pendingSystemMode stays set.
		if (_setSystemModeTimeoutTimeRemaining > 0f) {
			_setSystemModeTimeoutTimeRemaining = Math.max(0f, (_setSystemModeTimeoutTimeRemaining - timeElapsed));
			if (_setSystemModeTimeoutTimeRemaining == 0f) {
				if (_setSystemModeTimeoutRetries++ <= 3) {
					if (pendingSystemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
						setConfigMode();
					} else if (pendingSystemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN) {
						setRunMode();
					}
				} else {
					if (pendingSystemMode != null) {
						MainViewModel.instance.log(Log.ERROR, TAG, String.format("¶Unable to change to system mode %s", pendingSystemMode.name()));
					}
				}
			}
		}

		// A staged device info request is sent once its 2 s countdown ends. requestDeviceInfoNow
		// zeroes the countdown when the send is queued.
		if (_deviceInfoRequestTimeoutTimeRemaining > 0f) {
			_deviceInfoRequestTimeoutTimeRemaining = Math.max(0f, (_deviceInfoRequestTimeoutTimeRemaining - timeElapsed));
			if (_deviceInfoRequestTimeoutTimeRemaining == 0f) {
				requestDeviceInfoNow();
			}
		}
	}

	/**
	 * Starts a fresh log only when the tester setting is on. A list left from a previous session
	 * is cleared rather than replaced.
	 */
	private void startCommLogging() {
		SharedPreferences sharedSettings = MainViewModel.instance.sharedSettings;
		boolean bSaveCommData = sharedSettings.getBoolean("kKey_Testing_SaveCommData", false);
		if (!bSaveCommData) {
			return;
		}

		if (_commStrings != null) {
			_commStrings.clear();
		} else {
			_commStrings = new ArrayList<>();
		}

		// Header of the seven tab-separated columns. The logging code writes empty strings into
		// cmdname and decoded.
		String line = "timestamp\tdirection\tlength\tcmdcode\tcmdname\tdecoded\tdata";
		_commStrings.add(line);
	}

	/**
	 * Writes the buffered lines, one per line in UTF-8, to a gzip file named "CommLog-" plus a
	 * yyyyMMddHHmmss stamp plus ".tsv.gz" in the comms folder. It then queues the file for upload
	 * and switches logging off.
	 */
	private void stopCommLogging() {
		if (_commStrings == null) {
			return;
		}

		if (!_commStrings.isEmpty()) {
			Date date = new Date();
			String dateStr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
			String logFilename = String.format("CommLog-%s.tsv.gz", dateStr);
			String logFilepath = MainViewModel.instance.getCommsFolderPath() + "/" + logFilename;

			try (FileOutputStream commLogFileStream = new FileOutputStream(logFilepath);
				 GZIPOutputStream commLogZipStream = new GZIPOutputStream(commLogFileStream)) {

				// A failed line is recorded to Crashlytics and skipped, so the rest of the log is
				// still written.
				for (String commLine : _commStrings) {
					try {
						commLine = commLine + "\n";
						commLogZipStream.write(commLine.getBytes(StandardCharsets.UTF_8));
					} catch (IOException ex) {
						ex.printStackTrace();
						FirebaseCrashlytics.getInstance().recordException(ex);
					}
				}

				try {
					commLogZipStream.flush();
					commLogFileStream.flush();

					commLogZipStream.close();
					commLogFileStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(ex);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(ex);
			}

			// Runs after the file is closed, so the new log is already in the folder that
			// processCommLogs scans.
			processCommLogs();
			_commStrings.clear();
		}

		_commStrings = null;
	}

	/**
	 * Tester-mode upload of comm logs. It scans the comms folder, deletes empty logs, and starts
	 * an upload of the oldest non-empty one. UploadOperation calls this method again after
	 * renaming an answered file, so logs go up one at a time.
	 */
	private void processCommLogs()
	{
		if (!MainViewModel.instance.testerMode())
		{
			return;
		}

		// Find any log files in the comm logs folder.
		String logsFolder = MainViewModel.instance.getCommsFolderPath();
		File directory = new File(logsFolder);
		ArrayList<File> files = new ArrayList<>();
		if (directory.isDirectory()) {
			File[] filesArray = directory.listFiles();
			if (filesArray != null) {
				for (File file : filesArray) {
					String filename = file.getName().toLowerCase();
					// Matches on a lowercase ".tsv" or ".tsv.gz" ending. Files renamed with
					// ".accepted" or ".rejected" no longer match, while a file that got no server
					// answer is tried again on a later call.
					if (filename.endsWith(".tsv.gz") ||
							filename.endsWith(".tsv")) {
						files.add(file);
					}
				}
			}
		}

		MainViewModel.instance.log(Log.DEBUG, TAG, String.format(Locale.US, "Processing %d XML log files", files.size()));

		if (!files.isEmpty()) {
			// Sorted oldest first by modification time, so older logs go first.
			Collections.sort(files, (lhs, rhs) -> Long.compare(lhs.lastModified(), rhs.lastModified()));
			for (File next : files) {
				// Empty logs are deleted as they are met, but only up to the first non-empty file;
				// later empty files wait for the next call.
				if (next.length() > 0) {
					MainActivity mainActivity = MainViewModel.instance.getMainActivity();
					if (mainActivity != null) {
						mainActivity.runOnUiThread(() -> {
							Toast.makeText(mainActivity,
									String.format(Locale.US, "Uploading %s...", next.getName()),
									Toast.LENGTH_LONG).show();
						});
					}

					// Only one file is uploaded per call.
					new UploadOperation().execute(next.getName());
					break;
				} else {
					// Delete empty files.
					next.delete();
				}
			}
		}
	}

	// ----------------------------
	// Message Related Management
	// ----------------------------

	public boolean sendMessage(GarmevelMessage message) {
		// Passes a null sender, so while onlyAllowedSender is set every call through this overload
		// is refused.
		return sendMessage(message, null);
	}

	/**
	 * Returns false when the sender filter refuses the message, when the transport is unavailable,
	 * or when a network message fails the header or compatibility checks. Otherwise the message is
	 * queued, and the head of the queue is sent at once. A message refused here is dropped, not
	 * kept for later.
	 */
	public boolean sendMessage(GarmevelMessage message, GarmevelMessage.GarmevelMessageHandler sender) {
		if ((onlyAllowedSender != null) && (sender != onlyAllowedSender)) {
			return false;
		}

		if ((transport != null) && (transport.isTransportAvailable())) {
			// Determine the payload type.
			if (message instanceof MessageNetwork) {
				MessageNetwork messageNetwork = (MessageNetwork)message;

				// Decide the TX compatible capability.
				boolean incompatibleTX = ((txVersion == null) || (txVersion.compare("5.0.25") < 0));
				// Decide the RX compatible capability.
				boolean incompatibleRX = GarmevelMessage.isLegacyRX(rxBoardType);

				// Retrieve the payload as a network message.
				MessageNetwork.DatagramHeader datagram = messageNetwork.getDatagramHeader();
				if (datagram == null) {
					MainViewModel.instance.log(Log.WARN, TAG, "Avoiding the transmission of a malformed network message");
					return false;
				}

				// Node type 14 is addressed to the link itself, node type 6 to the TX.
				if (datagram.destAddress.nodeType == 14) {
					// Goes into the incoming queue and reaches handlers through the 20 ms dispatch
					// timer like a received message, without touching the transport.
					_incomingMessageQueueLock.lock();
					_incomingMessageQueue.add(message);
					_incomingMessageQueueLock.unlock();
					return true;
				} else if (datagram.destAddress.nodeType == 6) {
					if (incompatibleTX) {
						// Programming should not be attempted where the TX is not provably compatible with programming
						MainViewModel.instance.log(Log.WARN, TAG, "Avoiding the transmission of a network message due to there not being a TX able to receive it");
						return false;
					}
				} else {
					// Messages addressed to any other node pass through both the TX and the RX, so
					// both must qualify.
					if (incompatibleTX || incompatibleRX) {
						// Programming should not be attempted where the TX is not provably compatible with programming
						// Programming should not be attempted where the RX is legacy!!!
						MainViewModel.instance.log(Log.WARN, TAG, "Avoiding the transmission of a network message due to there not being an RX able to receive it");
						return false;
					}
				}
			}

			_outgoingMessageQueueLock.lock();
			_outgoingMessageQueue.add(message);
			_outgoingMessageQueueLock.unlock();

			// Sends the head of the queue now instead of waiting up to 25 ms. That head may be an
			// earlier message; the timer sends the rest in order.
			synchronized (this) {
				outgoingMessageUpdateTimeout();
			}

			return true;
		}

		MainViewModel.instance.log(Log.WARN, TAG, String.format(Locale.US, "sendMessage attempting while transport availability was down. command code: 0x%02X(%s)",
				message.commandCode, GarmevelMessage.CommandCode.fromCode(message.commandCode)));
		return false;
	}

	/**
	 * Only queues the message. Handlers run later, one message per 20 ms tick. Telemetry playback
	 * uses the same entry point to inject recorded packets.
	 */
	public void processIncomingMessage(GarmevelMessage message) {
		if (message == null) return;

		MainViewModel.instance.log(Log.VERBOSE, TAG, String.format(Locale.US, "processIncomingMessage with code: 0x%02X(%s)",
				message.commandCode, GarmevelMessage.CommandCode.fromCode(message.commandCode)));
		_incomingMessageQueueLock.lock();
		_incomingMessageQueue.add(message);
		_incomingMessageQueueLock.unlock();
	}

	/**
	 * Register a handler for messages of the given class.
	 *
	 * @param handler the GarmevelMessageHandler
	 * @param cls     the message class
	 */
	public void addHandler(GarmevelMessage.GarmevelMessageHandler handler, Class<?> cls) {
		// A handler already in the list for this class is not added again, so repeated
		// registration does not cause repeated calls.
		String clsName = cls.getName();
		_handlerMapLock.lock();
		ArrayList<GarmevelMessage.GarmevelMessageHandler> handlerList = _handlerMap.get(clsName);
		if (handlerList != null) {
			if (!handlerList.contains(handler)) {
				handlerList.add(handler);
			}
		} else {
			handlerList = new ArrayList<>();
			handlerList.add(handler);
			_handlerMap.put(clsName, handlerList);
		}
		_handlerMapLock.unlock();
	}

	/**
	 * With a class given, only that list is changed. With null, the handler is removed from every
	 * list; emptied lists stay in the map, and dispatch treats them as no handlers.
	 */
	public void removeHandler(GarmevelMessage.GarmevelMessageHandler handler, Class<?> cls) {
		_handlerMapLock.lock();
		if (cls != null) {
			String clsName = cls.getName();
			ArrayList<GarmevelMessage.GarmevelMessageHandler> list = _handlerMap.get(clsName);
			if (list != null) {
				list.remove(handler);
			}
		} else {
			// More costly alternative to remove a handler from all collections
			for (String clsName : _handlerMap.keySet()) {
				if (clsName == null) continue;

				ArrayList<GarmevelMessage.GarmevelMessageHandler> list = _handlerMap.get(clsName);
				if ((list != null) && (!list.isEmpty())) {
					list.remove(handler);
				}
			}
		}
		_handlerMapLock.unlock();
	}

	public void removeHandler(GarmevelMessage.GarmevelMessageHandler handler) {
		removeHandler(handler, null);
	}

    /**
     * Resolves a model version into the active vehicle. In order it tries the vehicle stored under
     * "modelVersion:rxGuid", then the current vehicle if it is an unlinked match, then any
     * unlinked stored vehicle of the same model, and finally a newly created one. Returns true
     * when a vehicle was found; otherwise it prepares the model selection state. During the link
     * test it is also the step that marks the link available.
     */
    private boolean doDiscoveryWithVersion(String modelVersion) {
        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Doing discovery with version: \"%s\"", modelVersion));

        MainViewModel.i.sendEventWithCategory("link", "model discovery", modelVersion, 0L);

        FirebaseCrashlytics.getInstance().setCustomKey("last_detected_modelversion", modelVersion);

        TLVehicle discoveredVehicle;

        discoveredVehicle = null;
        modelSelectionMessage = null;

        // A version missing from the model database skips all matching, so discoveredVehicle stays
        // null and the model selection path below runs.
        if (TLVehicleModel.modelVersionExists(modelVersion)) {
            // Replaces the detected version when a TX for which isTQi3TX is true reports this
            // version through an RX for which isTQi3RX is false. sendSetModelTypeToTX applies the
            // reverse substitution when programming such an RX.
            if (modelVersion.equals("8202100001")  && GarmevelMessage.isTQi3TX(this.txBoardType) && !GarmevelMessage.isTQi3RX(this.rxBoardType)) {
                MainViewModel.i.log(Log.INFO, TAG, "Discovered early K10 detected as TRX-4 Chassis Kit (8202100001), we will assume it is a K10 (9205100001)");
                modelVersion = "9205100001";
            }

            String guid;

            if (receiver != null) {
                guid = receiver.get_guid();
            } else {
                guid = null;
            }

            // A vehicle's GUID combines the model version and the receiver GUID; for example model
            // "1111100001" and receiver "A1B2" give "1111100001:A1B2". So the same receiver
            // programmed with another model maps to a different stored vehicle.
            if (guid == null || guid.isEmpty()) {
                guid = null;
            } else {
                String zeroGUID = (new String(new char[9])).replace("\0", "00");

                guid = String.format("%s:%s", modelVersion, guid);

                String emptyGUID = String.format("%s:%s", modelVersion, zeroGUID);

                if (this.receiver.get_guid().equals(zeroGUID)) {
                    discoveredVehicle = TLVehicle.vehicleWithGUID(emptyGUID); // find a vehicle stored under the all-zero receiver GUID and, if one exists, move it to the real GUID
                    if (discoveredVehicle != null) {
                        discoveredVehicle.set_guid(guid); // empty vehicle gets it's real guid assigned to it
                        discoveredVehicle.set_receiverObject(this.receiver);
                    }
                }
            }

            // Exact match on the combined GUID, used when the migration above found nothing.
            if (discoveredVehicle == null && guid != null && !guid.isEmpty()) {
                discoveredVehicle = TLVehicle.vehicleWithGUID(guid);
            }

            if (discoveredVehicle == null) {
                MainViewModel.i.log(Log.INFO, TAG, "Unable to find match in existing warehoused vehicles.");

                // The current vehicle is a candidate at first just for existing. It is kept only
                // if it has the same model version, no receiver and an empty GUID. A vehicle
                // without a model stays acceptable.
                boolean currentVehicleAcceptable = false;
                if (vehicle != null) {
                    currentVehicleAcceptable = true;
                }

                TLVehicleModel currentModel;
                if (currentVehicleAcceptable) {
                    currentModel = vehicle.get_model();
                    if (currentModel != null) {
                        // The current vehicle is accepted if its model matches the detected model,
                        // it has no receiver linked to it and it has no GUID set.
                        currentVehicleAcceptable = (modelVersion.equals(currentModel.get_version()) && (vehicle.get_receiver() == null && (vehicle.get_guid() == null || vehicle.get_guid().isEmpty())));
                    }
                }

                if (currentVehicleAcceptable) {
                    MainViewModel.i.log(Log.INFO, TAG, "The active vehicle in the app is an unlinked match for the discovered vehicle");
                    discoveredVehicle = vehicle;
                } else {
                    MainViewModel.i.log(Log.INFO, TAG, "The active vehicle is not a match for the discovered vehicle, so we will try to find any unlinked matches in all of our warehoused vehicles");

                    // Same rule applied to every stored vehicle. The first unlinked vehicle of the
                    // same model version wins, in the order allInstances returns them.
                    for (TLVehicle v : TLVehicle.allInstances()) {
                        if (v == null) {
                            continue;
                        }

                        currentModel = v.get_model();
                        if (currentModel == null) {
                            continue;
                        }

                        String storedVersion = currentModel.get_version();

                        if (storedVersion == null) {
                            continue;
                        }

                        String storedGuid = v.get_guid();

                        TLHWReceiver storedReceiver = v.get_receiver();

                        // Skip any models that do not match the connected model

                        currentVehicleAcceptable = (modelVersion.compareTo(storedVersion) == 0);

                        // If the vehicle is acceptable thus far, check if its receiver is null (i.e., no receiver is linked to it) AND its guid is nil or empty
                        // and, if so, accept the vehicle.  Otherwise, rule it out.

                        if (currentVehicleAcceptable) {
                            currentVehicleAcceptable = currentVehicleAcceptable && (storedReceiver == null && (storedGuid == null || storedGuid.isEmpty()));
                        }

                        if (currentVehicleAcceptable) {
                            MainViewModel.i.log(Log.INFO, TAG, "We were able to find a match in our list of unlinked warehoused vehicles.");
                            discoveredVehicle = v;
                            break;
                        }
                    }
                }

                if (discoveredVehicle == null) {
                    if (!modelVersion.isEmpty()) {
                        MainViewModel.i.log(Log.INFO, TAG, "We were unable to find any unlinked vehicle matches in our warehouse for the discovered vehicle. It looks like we have to try and create a completely new one.");

                        // Created only for a non-empty version. Because the version already passed
                        // modelVersionExists, creation normally succeeds.
                        discoveredVehicle = TLVehicle.createVehicleWithModelVersion(modelVersion);
                    }

                    if (discoveredVehicle != null && discoveredVehicle.get_model() != null) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "We created a new vehicle w/ model version:%s", discoveredVehicle.get_model().get_version()));
                    }
                }

                // A matched or created vehicle is added to the receiver's vehicles and takes the
                // combined GUID, so the next discovery finds it by exact match.
                if (discoveredVehicle != null) {
                    if (this.receiver != null) {
                        this.receiver.add_vehiclesObject(discoveredVehicle);
                    }

                    if (guid != null && !guid.isEmpty()) {
                        discoveredVehicle.set_guid(guid);
                    }
                }
            } else {
                TLVehicleModel currentModel = discoveredVehicle.get_model();
                if (currentModel != null) {
                    MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Matched vehicle with version: \"%s\"", currentModel.get_version()));
                }
            }

            if (discoveredVehicle != null) {
                boolean isCurrentVehicle = false;
                // Counts as the current vehicle only when both GUIDs are non-empty and equal; an
                // unset GUID always counts as a different vehicle.
                if (this.vehicle != null) {
                    String currentGuid = this.vehicle.get_guid();
                    String discoveredGuid = discoveredVehicle.get_guid();

                    if (currentGuid != null && !currentGuid.isEmpty() && discoveredGuid != null && !discoveredGuid.isEmpty()) {
                        isCurrentVehicle = currentGuid.equals(discoveredGuid);
                    }
                }

                if (this.receiver != null) {
                    discoveredVehicle.set_receiverObject(this.receiver);
                }

                // setNewVehicle also ignores a vehicle with the same unique id, but this check
                // avoids its logging and notification work.
                if (!isCurrentVehicle) {
                    setNewVehicle(discoveredVehicle);
                }

                TLHWReceiver hwRxObject = discoveredVehicle.get_receiver();
                // The receiver record takes the live RX board type. The ID is written only when it
                // differs, while the board type field is written every time before the commit
                // below.
                if (hwRxObject != null && this.rxBoardType != null && this.rxBoardType != GarmevelMessage.BoardType.BRD_NONE) {
                    // only do this when value is different

                    int boardId = this.rxBoardType.getVal();
                    if (boardId != hwRxObject.get_IDValue()) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Setting the RX board type of '%s' on the vehicle's RX reference", this.rxBoardType.name()));
                        hwRxObject.set_ID(boardId);
                    }

                    // ALWAYS set the RXBoardType AND ALWAYS Save managedObjectContext

                    hwRxObject.set_rxBoardType(this.rxBoardType.getVal());
                }

                ManagedObjectContext.sharedContext.commitChanges();
            }
        }

        if (discoveredVehicle == null) {
            MainViewModel.i.log(Log.ERROR, TAG, "WARNING: core data gave us a vehicle with a NULL or unknown model! There is no matching model in the database.");

            // Only a connected RX makes a selection necessary. The message then tells an unknown
            // version apart from an empty version, the latter meaning an unprogrammed receiver.
            if (_rxConnected) {
                if (modelVersion != null && !modelVersion.isEmpty()) {
                    modelSelectionMessage = String.format(StringUtil.loc(R.string.ModelSelection_Message_ReceiverUnknownModel), modelVersion);

                    if (MainViewModel.i != null) {
                        MainViewModel.i.sendEventWithCategory("link", "unsupported model", modelVersion, null);
                    }

                    MainViewModel.i.log(Log.ERROR, TAG, String.format("Unknown model: %s", modelVersion));
                } else {
                    modelSelectionMessage = StringUtil.loc(R.string.ModelSelection_Message_ReceiverNotProgrammed);

                    if (MainViewModel.i != null) {
                        if (receiver != null) {
                            MainViewModel.i.sendEventWithCategory("link", "factory receiver", receiver.get_guid(), null);
                        } else {
                            MainViewModel.i.sendEventWithCategory("link", "factory receiver", "unknown", null);
                        }
                    }
                }

                // Only NotRequired moves to Required, so a notification that was already scheduled
                // is not scheduled again.
                if (modelSelectionState == ModelSelectionState.ModelSelectionNotRequired) {
                    modelSelectionState = ModelSelectionState.ModelSelectionRequired;
                }
            }
        }

        // Normal end of the link test: discovery has run, so the link is declared available
        // whether or not a vehicle matched.
        if (_testingLink) {
            setLinkAvailable(true);
        }

        if (discoveredVehicle != null)
            refreshSensors();

        return (discoveredVehicle != null);
    }

    /**
     * Entry point from the handlers. It extracts the model version and receiver from a
     * new-model-linked or model type message, runs discovery, then syncs settings with the TX on
     * success or schedules the model selection notification on failure.
     */
    private void doDiscoveryWithMessage(GarmevelMessage message) {
        MainViewModel.i.log(Log.INFO, TAG, "doDiscoverWithMessage called.");

        if (message instanceof MessageNewModelLinked) {
            MessageNewModelLinked modelMessage = (MessageNewModelLinked) message;

            String modelVersion = modelMessage.modelVersion();

            // The same model version from an RX with major firmware version 9 or later is replaced
            // by another stored version before discovery.
            if (modelVersion.equals("9007100001") && rxVersion != null && rxVersion.major >= 9) {
                MainViewModel.i.log(Log.INFO, TAG, "We detected a legacy Hoss on a TQi 3 receiver, we will consider it a Stampede 4x4 VXL (90376-4)");
                modelVersion = "9037600001";
            }

            String rxGuid = modelMessage.guid();

            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "message rx guid = %s / existing rx guid = %s", rxGuid, receiver != null ? receiver.get_guid() : "[none]"));

            // The receiver record comes from the GUID in the message; an empty GUID leaves no
            // receiver, so discovery cannot build a combined GUID.
            if (!rxGuid.isEmpty()) {
                receiver = TLHWReceiver.receiverForGUID(rxGuid);
            } else {
                receiver = null;
            }

            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "NEW Link to model version: %s", modelVersion));
            boolean success = doDiscoveryWithVersion(modelVersion);

            if (success) {
                // This exact version string marks the discovered vehicle as legacy.
                if (modelVersion.equals("2218 -0001")) {
                    vehicle.set_legacy(true);
                }

                // The sync runs on a one-shot Timer after 1 ms, off the calling thread. The task
                // cancels its own Timer so that the Timer's thread ends.
                if (receiver != null) {
                    // grab the drive effect and channel setup from the txbrick, or push ours when overriding

                    final Timer timer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (overrideTXValues) {
                                propagateDriveEffectAndChannelSetup();
                            } else {
                                fetchDriveEffectAndChannelSetup();
                            }
                            timer.cancel();
                        }
                    };

                    timer.schedule(timerTask, 1);
                }
            } else {
                MainViewModel.i.log(Log.WARN, TAG, "Warning: Unable to discover vehicle");

                // Only the first failure after the state became Required schedules the
                // notification. It is posted 5 s later on the main looper, replacing any post
                // still waiting.
                if (modelSelectionState == ModelSelectionState.ModelSelectionRequired) {
                    modelSelectionState = ModelSelectionState.ModelSelectionNotified;

                    if (_modelSelectionRequiredHandler != null) {
                        _modelSelectionRequiredHandler.removeCallbacksAndMessages(null);
                    }

                    if (MainViewModel.i != null) {
                        Context context = MainViewModel.i.getApplication();

                        _modelSelectionRequiredHandler = new Handler(context.getMainLooper());
                        _modelSelectionRequiredHandler.postDelayed(this::postModelSelectionNotification, 5000);
                    }
                }
            }
        } else if (message instanceof MessageGetModelTypeResponse) {
            MessageGetModelTypeResponse modelMessage = (MessageGetModelTypeResponse) message;

            String modelVersion = modelMessage.modelVersion;

            // Here the version is only logged; discovery below receives modelMessage.modelVersion
            // unchanged.
            if (modelVersion.equals("9007100001") && rxVersion != null && rxVersion.major >= 9) {
                // legacy Hoss reported by an RX with version 9 or later

                MainViewModel.i.log(Log.INFO, TAG, "We detected a legacy Hoss on a TQi 3 receiver, we will consider it a Stampede 4x4 VXL (90376-4)");
            }

            // Stored before discovery so that code running during discovery sees the revision
            // flags of this reply.
            rxRevision0 = modelMessage.allZeroes;
            rxRevisionFF = modelMessage.allFs;

            boolean success = doDiscoveryWithVersion(modelMessage.modelVersion); // do discovery after setting our state

            if (modelMessage.hasModel) {
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Received version \"%s\"", modelMessage.modelVersion));

                if (success) {
                    if (modelVersion.equals("2218 -0001")) {
                        vehicle.set_legacy(true);
                    }

                    if (receiver != null) {
                        // grab the drive effect and channel setup from the txbrick, or push ours when overriding

                        final Timer timer = new Timer();
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                if (overrideTXValues) {
                                    propagateDriveEffectAndChannelSetup();
                                } else {
                                    fetchDriveEffectAndChannelSetup();
                                }
                                timer.cancel();
                            }
                        };

                        timer.schedule(timerTask, 1);
                    }
                }
            } else {
                MainViewModel.i.log(Log.ERROR, TAG, "The transmitter can not provide us with modal information!!");
            }

            // Failure handling is the same as for new-model-linked messages, and it also runs when
            // the reply carried no model at all.
            if (!success) {
                MainViewModel.i.log(Log.WARN, TAG, "Warning: Unable to discover vehicle!");

                if (modelSelectionState == ModelSelectionState.ModelSelectionRequired) {
                    modelSelectionState = ModelSelectionState.ModelSelectionNotified;

                    if (_modelSelectionRequiredHandler != null) {
                        _modelSelectionRequiredHandler.removeCallbacksAndMessages(null);
                    }

                    if (MainViewModel.i != null) {
                        Context context = MainViewModel.i.getApplication();

                        _modelSelectionRequiredHandler = new Handler(context.getMainLooper());
                        _modelSelectionRequiredHandler.postDelayed(this::postModelSelectionNotification, 5000);
                    }
                }
            }
        } else if (message instanceof MessageSwitchLinkResponse) {
            MessageSwitchLinkResponse slmessage = (MessageSwitchLinkResponse) message;

            String text = slmessage.status >= 0 ? "Received a good status for our TX switch request" : "Received a failed status for our TX switch request";
            MainViewModel.i.log(Log.INFO, TAG, text);
        } else {
            MainViewModel.i.log(Log.INFO, TAG, "Unhandled discovery message: "+ message.getClass().getSimpleName());
        }
    }

    /**
     * Acts only while the RX is connected and the link is not marked available. It flags the
     * reset, opens a 3 s system mode window with fresh retries, and requests config mode.
     * Confirmed config mode then sends a model-type write with resetFF, and the return to run mode
     * makes model selection required.
     */
    public void factoryResetReceiver() {
        if (!_linkAvailable && _rxConnected) {
            _resetReceiver = true;

            _setSystemModeTimeoutRetries = 0;
            _setSystemModeTimeoutTimeRemaining = 3.0;

            setConfigMode();
        }
    }

    // Sends the next segment (at most 100 bytes) of the model info 1 data to the RX
    private void sendModelInfoToRX() {
        // Sends one segment of at most 100 bytes starting at _sendModelInfoCurrentIndex. For a
        // 250-byte blob the segments are 0 to 99 and 100 to 199 as Write_Continue, then 200 to 249
        // (50 bytes) as Write, with packet numbers 0, 1 and 2. Returns quietly with no data or
        // with every byte already sent.
        if (_sendModelInfoData == null) {
            return;
        }

        if (_sendModelInfoCurrentIndex >= _sendModelInfoData.length) {
            return;
        }

        int remaining = _sendModelInfoData.length - _sendModelInfoCurrentIndex;
        int maxWriteLength = 100;
        int packetLength = Math.min(maxWriteLength, remaining);
        int packetNumber = _sendModelInfoCurrentIndex / maxWriteLength;

        byte[] packetData = Arrays.copyOfRange(_sendModelInfoData, _sendModelInfoCurrentIndex, +_sendModelInfoCurrentIndex + packetLength);

        MessageNetwork.RxNInfo_ReqRsp_t reqRsp = new MessageNetwork.RxNInfo_ReqRsp_t();

        // Write_Continue tells the RX that more segments follow; only the segment reaching the end
        // of the blob is sent as Write.
        if (remaining > packetLength) {
            reqRsp.command = MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue;
        } else {
            reqRsp.command = MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write;
        }

        reqRsp.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        reqRsp.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Mdb;
        reqRsp.packet_number = packetNumber;
        reqRsp.packet_length = packetLength;
        reqRsp.data = packetData;

        GarmevelMessage messageToSend = MessageNetwork.tsmrxV3InfoRequest(reqRsp);

        boolean success = sendMessage(messageToSend);

        // On a queued send, a 3 s acknowledgement window opens and the segment end is recorded.
        // The current index is advanced only when the RX answers, so a timeout resends the same
        // segment.
        if (success) {
            _sendModelInfoToRXTimeoutTimeRemaining = 3.0;

            _sendModelInfoNextIndex = _sendModelInfoCurrentIndex + packetLength;

            // Segment count rounded up; for 250 bytes, (250 + 99) / 100 = 3.
            int count = (_sendModelInfoData.length + maxWriteLength - 1) / maxWriteLength;

            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "¶* Sent model info 1 data segment %d of %d (%d bytes)", packetNumber + 1, count, packetLength));
        } else {
            MainViewModel.i.log(Log.WARN, TAG, "¶* Unable to send model info 1. Network unavailable?");
        }
    }

    // Sends the next segment (at most 100 bytes) of the model info 2 data to the RX
    private void sendModelInfo2ToRX() {
        // Same segmenting as model info 1, but for the model info 2 blob under the Mdb2 object.
        // Its acknowledgement handler accepts only Write with plain OK.
        if (_sendModelInfo2Data == null) {
            return;
        }

        if (_sendModelInfo2CurrentIndex >= _sendModelInfo2Data.length) {
            return;
        }

        int remaining = _sendModelInfo2Data.length - _sendModelInfo2CurrentIndex;
        int maxWriteLength = 100;
        int packetLength = Math.min(maxWriteLength, remaining);
        int packetNumber = _sendModelInfo2CurrentIndex / maxWriteLength;

        byte[] packetData = Arrays.copyOfRange(_sendModelInfo2Data, _sendModelInfo2CurrentIndex, +_sendModelInfo2CurrentIndex + packetLength);

        MessageNetwork.RxNInfo_ReqRsp_t reqRsp = new MessageNetwork.RxNInfo_ReqRsp_t();

        if (remaining > packetLength) {
            reqRsp.command = MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue;
        } else {
            reqRsp.command = MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write;
        }

        reqRsp.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        reqRsp.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Mdb2;
        reqRsp.packet_number = packetNumber;
        reqRsp.packet_length = packetLength;
        reqRsp.data = packetData;

        GarmevelMessage messageToSend = MessageNetwork.tsmrxV3InfoRequest(reqRsp);

        boolean success = sendMessage(messageToSend);

        if (success) {
            _sendModelInfo2ToRXTimeoutTimeRemaining = 3.0;

            _sendModelInfo2NextIndex = _sendModelInfo2CurrentIndex + packetLength;

            int count = (_sendModelInfo2Data.length + maxWriteLength - 1) / maxWriteLength;

            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "¶* Sent model info 2 data segment %d of %d (%d bytes)", packetNumber + 1, count, packetLength));

        } else {
            MainViewModel.i.log(Log.WARN, TAG, "¶* Unable to send model info 2. Network unavailable?");
        }
    }

    /**
     * Input for configureSensorInstance and configureNewSensor. device and slot place the
     * instance, version selects the default sensor to clone, and the three set fields optionally
     * override that clone's name, model and version.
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

    /**
     * Writes the pending vehicle's model type to the TX, or a reset when _resetReceiver is set.
     * With neither set there is nothing to program, so it just returns the TX to run mode.
     */
    private void sendSetModelTypeToTX()
    {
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

            // When the model carries the version that doDiscoveryWithVersion substitutes, and the
            // TX passes isTQi3TX while the RX fails isTQi3RX, the version is set back to the one
            // that RX reported. The change is made on the object returned by cloneAsSharedObject
            // rather than on the vehicle's own model object.
            if (vehicleModel.get_version().equals("9205100001")
                    && GarmevelMessage.isTQi3TX(txBoardType)
                    && !GarmevelMessage.isTQi3RX(rxBoardType))
            {
                final String msg = "Detected programming older receiver with new K10 model version (9205100001). We must use the TRX-4 Chasis Kit version instead (8202100001).";
                MainViewModel.i.log(Log.INFO, TAG, msg);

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
                // resetFF turns this write into a factory reset of the linked receiver. For a
                // reset the model sent is the current vehicle's.
                smReq.resetFF = true;
            }

            boolean result = sendMessage(smReq);

            // A queued send opens a 3 s reply window and registers for
            // MessageSetModelTypeResponse; that handler removes itself on the first reply.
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

    /**
     * Sends the TX config blob as fixed 100-byte packets. Each packet is zero-padded, and
     * packet_length is always 100. For a 150-byte blob, packet 0 carries bytes 0 to 99 as
     * Write_Continue, and packet 1 carries bytes 100 to 149 plus 50 zero bytes as Write. The log
     * reports the real byte counts, 100 and 50.
     */
    private void sendTXConfigToRX()
    {
        if(_sendTXConfigData == null || _sendTXConfigCurrentIndex >= _sendTXConfigData.length)
        {
            return;
        }

        int bytesRemaining = _sendTXConfigData.length - _sendTXConfigCurrentIndex;
        int bytesToSend = Math.min(100, bytesRemaining);
        byte[] rawPayloadData = Arrays.copyOfRange(_sendTXConfigData, _sendTXConfigCurrentIndex, _sendTXConfigCurrentIndex + bytesToSend);
        byte[] sendData = new byte[100];
        System.arraycopy(rawPayloadData, 0, sendData, 0, bytesToSend);
        int curPacket = _sendTXConfigCurrentIndex / 100;

        MessageNetwork.RxNInfo_ReqRsp_t reqRsp = new MessageNetwork.RxNInfo_ReqRsp_t();
        reqRsp.command = (bytesRemaining > bytesToSend) ? MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue : MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write;
        reqRsp.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        reqRsp.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_TXBlob;
        reqRsp.packet_number = curPacket;
        reqRsp.packet_length = 100;
        reqRsp.data = sendData;

        if (sendMessage(MessageNetwork.tsmrxV3InfoRequest(reqRsp)))
        {
            _sendTXConfigToRXTimeoutTimeRemaining = 3;
            _sendTXConfigNextIndex = _sendTXConfigCurrentIndex + bytesToSend;
            int totalPackets = (_sendTXConfigData.length + 99) / 100;
            String msg = String.format(Locale.US,"¶* Sent tx config data segment %d of %d (%d bytes)", curPacket+1, totalPackets, bytesToSend);
            MainViewModel.i.log(Log.INFO, TAG, msg);
        }
        else
        {
            MainViewModel.i.log(Log.WARN, TAG, "¶* Unable to send tx config. Network unavailable?");
        }
    }

    /**
     * pendingSystemMode and the 3 s window are set only when the request was queued. The resend
     * count is reset by the callers that start a new mode change.
     */
    private void setConfigMode()
    {
        MainViewModel.i.log(Log.INFO, TAG, "¶Requesting to set the system mode to TRX_SYSTEM_MODE_CONFIG");
        MessageSetSystemModeRequest sysMRequest = new MessageSetSystemModeRequest(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG);
        boolean result = sendMessage(sysMRequest);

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
     * True when any back stack entry name contains one of the features, ignoring case. Without a
     * main activity nothing is checked and the result is false. If the back stack shrinks during
     * the scan, the index error ends the scan and is logged.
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

    /**
     * High-speed telemetry screens are found by these three name fragments; the telemetry timers
     * then request data more often.
     */
    public boolean onHighSpeedTelemetryScreen()
    {
        return isScreenPresent("dashboard", "testtag", "testhaptic");
    }

    public boolean notOnFirmwareScreen()
    {
        return (!isScreenPresent("firmware"));
    }

    /**
     * Clears any earlier pending vehicle first. With the link up it asks for confirmation, and
     * only Proceed makes the vehicle pending and requests config mode; Cancel leaves nothing
     * pending. With the link down the vehicle just becomes the active one locally.
     */
    public void registerAndSetNewVehicle(TLVehicle vehicle) {
        _pendingVehicle = null;

        if(_linkAvailable) {
            final MainActivity mainActivity = MainViewModel.i.getMainActivity();
            if(mainActivity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setMessage(R.string.Alert_ProgramVehicleModel_Message);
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
     * Called from the update timer thread when a programming step runs out of resends, so the
     * dialog is shown through runOnUiThread. Run mode is requested with a fresh 3 s window either
     * way.
     */
    private void programModelHandleTimeout() {
        // Timeout!
        final MainActivity mainActivity = MainViewModel.i.getMainActivity();
        if(mainActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(R.string.Alert_TimeoutWritingModel_Title);
            builder.setMessage(R.string.Alert_TimeoutWritingModel_Message);
            builder.setNegativeButton(R.string.Button_Dismiss, (dialog, which) -> {});
            mainActivity.runOnUiThread(builder::show);
        }

        // Make sure we leave run mode running
        _setSystemModeTimeoutTimeRemaining = 3.0;
        _setSystemModeTimeoutRetries = 0;
        setRunMode();
    }

    public void switchTXToVehicle()
    {
        // Sends only while the active board is not an RX and the link is not marked available. The
        // request names the current rxBoardType.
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

    /**
     * Polls standard RX telemetry every 100 ms, but only while the link is ready, the RX is
     * connected, this Link is the transport delegate, and no firmware screen is open. On a
     * high-speed screen or with the switch view showing, every tick requests data; otherwise a
     * request goes out only when more than 2 s have passed since the last one, which works out to
     * about one request every 2.1 s.
     */
    public void startRxTelemetryStandardStream()
    {
        closeTimer(_rxTelemetryStandardRequestTimer);

        if(!_linkAvailable)
        {
            return;
        }

        final TimerTask task = new TimerTask() {
            public void run() {
                synchronized (Link.this) {
                    boolean linkReady = linkReadyForDevice(_rxConnected);

                    if (!linkReady) {
                        return;
                    }

                    if (transport != null && transport.isDelegate(Link.this)) {
                        if (!notOnFirmwareScreen()) {
                            return;
                        }

                        double elapsedTime = TimeUtil.elapsedTimeSeconds();
                        double timeSinceLastRequest = elapsedTime - _lastRxStandardTelemetryRequestTime;
                        // If the request cannot be queued, listeners still get
                        // TLTelemetryAvailableNotification.
                        if (onHighSpeedTelemetryScreen() || switchViewShowing || timeSinceLastRequest > 2.0) {
                            if (sendMessage(new MessageGetTelemetryRequest())) {
                                _lastRxStandardTelemetryRequestTime = elapsedTime;
                            }
                            else {
                                MainViewModel.i.notificationCenter.postNotificationName("TLTelemetryAvailableNotification", null);
                            }
                        }
                    }
                }
            }
        };

        // A new Timer replaces the one cancelled at the top; the first run is after 1 ms.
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
     * Creates an active sensor instance for tlSensor and links it to the model in both directions.
     * An empty sensor name falls back to the localized generic label. Null arguments are logged
     * and ignored.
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
            sensorInstance.add_modelsObject(activeVehicleModel);

            activeVehicleModel.add_sensorInstancesObject(sensorInstance);
        }
    }

    /**
     * Takes the default sensor for sensor.version from cloneAsSharedObject and applies any
     * non-empty name, model or version overrides to it before creating the instance.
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
     * Unlike configureSensorInstance, this uses sharedContext.cloneObject and applies no
     * overrides. It returns quietly when no default sensor exists for the version.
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
     * Matches sensors by version or by type name, ignoring case. Instances without a sensor and
     * sensors with an empty field are skipped. With logInfo set, every sensor checked is logged,
     * including those before a match.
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


    /**
     * Adds any missing default sensor instances to the active model: the inclinometer unless the
     * RX is legacy, RX sensors when an RX board is known, ESC sensors when an ESC is known,
     * tester-mode ESC thermistors, and EXP2 sensors while an EXP2 is connected. Each group is
     * keyed on one sensor's existence, so it is created once per model.
     */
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
        // A live board type counted as legacy is checked again against the board type saved on the
        // receiver record, so a stored non-legacy type can still bring in the inclinometer.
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
                GarmevelMessage.BoardType brdType = GarmevelMessage.BoardType.fromVal(hwReceiver.get_rxBoardType());
                if (brdType != null)
                    rxOK = GarmevelMessage.isRX(brdType);
            }
        }

        if (rxOK) {
            // The three RX sensors are added together whenever rx_temp is missing; with rx_temp
            // present none are added, even if the others are gone.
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
            // Checked on its own, so a model that already has the three basic ESC sensors still
            // gains the current sensor.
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

            // Two extra instances, cloned from the esc_temp default and renamed, are added only in
            // tester mode and only when the ESC info reply names a network ESC device type.
            if (MainViewModel.i.testerMode() && networkESC) {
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
            // Six EXP2 instances on device -4: slots 1 to 3 from the temperature default and slots
            // 4 to 6 from the voltage default. They are added when no exp2_temp sensor exists yet.
            String exp2Version = "exp2_volt";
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
        // Returns null without a vehicle or model. Otherwise it runs refreshSensors first, so
        // reading the list can add default instances as a side effect.
        if (vehicle == null) {
            return null;
        }
        TLVehicleModel vehicleModel = vehicle.get_model();
        if (vehicleModel == null) {
            return null;
        }
        refreshSensors();
        return vehicleModel.activeSensorInstances();
    }

    /**
     * Sends only while the link is available or the link test is running. The reply handler is
     * registered before the send so that a fast reply is not missed, and a queued send cancels any
     * staged request.
     */
    private void requestDeviceInfoNow() {
        if (!_linkAvailable && !_testingLink) {
            MainViewModel.i.log(6, TAG, "Can't request device info without an active link!");
            return;
        }

        MainViewModel.i.log(4, TAG, "Requesting device info...");

        // Listen for a response
        addHandler(this, MessageGetDeviceInfoResponse.class);
        // Send a command
        MessageGetDeviceInfoRequest request = new MessageGetDeviceInfoRequest();
        if (sendMessage(request)) {
            cancelGrabDeviceInfoRequest();
        }
    }

    /**
     * Marks the ESC connected from the stored ESC info reply. It does so only outside the link
     * test, with the RX connected, and with a known RX board that is not the pending type.
     * escInfoResponse must be set here; the shown callers check this or have just set it.
     */
    private void checkEscConnection() {
        if (_testingLink) {
            return;
        }
        if (!_rxConnected) {
            return;
        }
        if (rxBoardType == GarmevelMessage.BoardType.BRD_PENDING_TSM_RX || !GarmevelMessage.isRX(rxBoardType)) {
            return;
        }
        escVersion = escInfoResponse.firmwareVer;
        if (escVersion == null) {
            return;
        }
        escVersion.brd_type = escInfoResponse.deviceType;
        // An ESC running its downloader forces firmwareUpdateRequired.
        _escInDownloader = ((escPeerType = escInfoResponse.peerType) == MessageNetwork.PeerType.Downloader);
        if (_escInDownloader) {
            firmwareUpdateRequired = true;
        }
        
        // update preset with version info
        TLHWReceiver receiver = null;
        if (vehicle != null) {
            receiver = vehicle.get_receiver();
        }
        // The ESC version and board type are saved on the vehicle's receiver record, where
        // refreshSensors and later sessions read them.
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
        // An SPS version seen earlier with an SPS board type is marked connected again once the
        // ESC is back, and the SPS version is asked for in any case.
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

    /**
     * Opens a 2 s delay before the first RX radio info request, unless one is already counting
     * down.
     */
    public void stageRxRadioVersionRequest() {
        if (_sendRXRadioInfoTimeoutTimeRemaining > 0) {
            // request already staged
            return;
        }
        _sendRXRadioInfoTimeoutTimeRemaining = 2.0;
        _sendRXRadioInfoTimeoutRetries = 0;
    }

    /**
     * Stops the countdown, then restarts it at 2 s only when the request was queued, so the retry
     * logic in updateTimeout covers lost replies.
     */
    public void requestRxRadioVersion() {
        _sendRXRadioInfoTimeoutTimeRemaining = 0.0;
        MessageNetwork request = MessageNetwork.rxRadioInfoRequest();
        if (sendMessage(request)) {
            MainViewModel.i.log(4, TAG, "NetworkMsg: Sent RX radio info request");
            _sendRXRadioInfoTimeoutTimeRemaining = 2.0;
        }
    }

    /**
     * Runs after four unanswered resends. With the link up and the board still pending, it picks a
     * board type from rxVersion: "0.0.0" gives RX32 as a first check, 8.5.8 or later gives
     * SW22008, and anything older gives RX32. The firmware monster and listeners are then told.
     */
    public void requestRxRadioVersionTimeout() {
        if (!_linkAvailable) {
            return;
        }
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
    /**
     * Sends a device info request 2 s later through updateTimeout, and only while the link is up.
     * Staging again restarts the window, so several connection changes close together lead to a
     * single request.
     */
    void stageDeviceInfoRequest() {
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

        if (!firmwareUpdateRequired) {
            MainViewModel.i.notificationCenter.postNotificationName("TLModelSelectionRequiredNotification");
        }
    }

    /**
     * Begin the link test flow
     */
    private void beginLinkTest() {

        firmwareUpdateRequired = false;
        modelSelectionState = ModelSelectionState.ModelSelectionNotRequired;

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

    /**
     * Triggers silent model programming on the RX
     */
    public void silentProgram() {
        MainViewModel.i.log(4, TAG, "\u00b6* call to trigger silent programming *");

        TLHWReceiver receiver = this.vehicle.get_receiver();
        if (receiver != null) {
            receiver.set_expVersion("action:program");
            _lastRXActionCheckTime = 0;
        }
    }

    /**
     * Applies a confirmed system mode and stops the system mode retries. In config mode it starts
     * the pending work: a factory reset, or programming through the RX blobs or the TX model type.
     * In run mode it finishes a reset, syncs settings, and stages a device info refresh after
     * programming.
     */
    private void handleNewSystemMode(GarmevelMessage.SystemMode systemMode) {
        if (systemMode == null) {
            MainViewModel.i.log(6, TAG, "handleNewSystemMode called with a null mode");
            return;
        }
        MainViewModel.i.log(4, TAG, String.format(Locale.US, "\u00b6We are now in system mode: %s", systemMode.name()));
        lastKnownSystemMode = systemMode;
        pendingSystemMode = null;

        // stop the setSystemModeTimeout timer
        _setSystemModeTimeoutTimeRemaining = 0.0;
        _setSystemModeTimeoutRetries = 0;

        if (systemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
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
                // RX-side programming needs an RX for which isTQi3RX is true, or one still
                // pending, plus non-empty model and TX config blobs for the version. Otherwise the
                // model type is written to the TX.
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
                _resetReceiver = false;
                MainViewModel.i.log(4, TAG, "\u00b6We are back in run mode after setting the RX to factory defaults");

                // Make sure we know a model needs to be selected
                modelSelectionState = ModelSelectionState.ModelSelectionRequired;
            }

            // check if we need to push or read the TX's channel/effect info
            if (_refreshInfoInRunMode) {
                _refreshInfoInRunMode = false;
                if (this.overrideTXValues) {
                    propagateDriveEffectAndChannelSetup();
                } else {
                    fetchDriveEffectAndChannelSetup();
                }
            }

            // The pending vehicle is cleared only after run mode is back, so every programming
            // step before that can still check it.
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

    /**
     * Sends the head of the outgoing queue and removes it only afterwards. Reliable network
     * messages of at least 10 bytes also go into the waiting queue, where replies or the 250 ms
     * retry task deal with them. Does nothing while the transport is unavailable.
     */
    private void outgoingMessageUpdateTimeout() {
        GarmevelMessage message;

        if (!transport.isTransportAvailable()) {
            return;
        }

        message = null;
        _outgoingMessageQueueLock.lock();
        if (!_outgoingMessageQueue.isEmpty()) {
            message = _outgoingMessageQueue.get(0);
        }
        _outgoingMessageQueueLock.unlock();
        if (message == null) {
            return;
        }

        // reliable network messages wait for a response and may be resent
        if (message instanceof MessageNetwork) {
            MessageNetwork networkMessage;

            networkMessage = (MessageNetwork) message;
            // Each pass through here resets the retry count and stamps the send time used by the
            // 0.5 s retry check.
            networkMessage.lastSendTimeInterval = TimeUtil.elapsedTimeSeconds();
            networkMessage.retryCount = 0;
            if (networkMessage.isReliable() && networkMessage.transparentData.length >= 10) {

                _networkMessageWaitingQueueLock.lock();
                _networkMessageWaitingQueue.add(networkMessage);
                _networkMessageWaitingQueueLock.unlock();

                MessageNetwork.DatagramHeader dgh = networkMessage.getDatagramHeader();
                MessageNetwork.NodeHeader nh = networkMessage.getNodeHeader();
                if (dgh != null && nh != null) {
                    String logMessage;
                    String nodeName;

                    nodeName = MessageNetwork.nameForNode(dgh.destAddress.nodeType);
                    logMessage = String.format(
                            Locale.US,
                            "NetworkMsg: Sending... [to: %s / packetId: %d(0x%04x) / transId: %d / expectedPacketId: %d(0x%04x)]",
                            nodeName,
                            nh.packetId, nh.packetId,
                            nh.transactionId,
                            networkMessage.responsePacketId, networkMessage.responsePacketId
                    );
                    MainViewModel.instance.log(Log.DEBUG, TAG, logMessage);
                }
            }
        }

        MainViewModel.instance.log(Log.VERBOSE, TAG, String.format(Locale.US, "sendMessage with command code: 0x%02X(%s)", message.commandCode, GarmevelMessage.CommandCode.fromCode(message.commandCode)));

        // Sending and comm logging happen while holding the transport's monitor, which serializes
        // them with any other code that locks the transport.
        synchronized (transport) {
            byte[] messageData;

            messageData = message.getMessageData();
            if (messageData != null && messageData.length > 0) {
                transport.sendPacketData(messageData);
                if (_commStrings != null) {
                    double now;
                    String s;

                    // Timestamps are seconds since the transport came up, written with three
                    // decimals in the first TSV column.
                    now = TimeUtil.elapsedTimeSeconds() - _startTime;

                    s = String.format(
                            Locale.US,
                            "%1.3f\tout\t%d\t0x%02x\t%s\t%s\t%s",
                            now,
                            messageData.length,
                            0xff & message.commandCode,
                            "",
                            "",
                            StringUtil.bytesToHexString(messageData)
                    );

                    _commStrings.add(s);
                }
            }
        }

        // The head is removed even if getMessageData produced nothing, so an empty message cannot
        // block the queue.
        _outgoingMessageQueueLock.lock();
        if (!_outgoingMessageQueue.isEmpty()) {
            _outgoingMessageQueue.remove(0);
        }
        _outgoingMessageQueueLock.unlock();
    }

    // TransportLayerDelegate

    @Override
    public void transportAvailabilityChanged(Transport transport, boolean available) {
        // Any availability change resets the firmware and model selection state, the revision
        // flags, and the known and pending system modes.
        firmwareUpdateRequired = false;
        modelSelectionState = ModelSelectionState.ModelSelectionNotRequired;
        MainViewModel.instance.log(Log.INFO, TAG, "transportAvailabilityChanged: " + available);

        rxRevision0 = false;
        rxRevisionFF = false;

        pendingSystemMode = null;
        lastKnownSystemMode = null;

        // Transport up without a link: reset the per-connection state, restart the network,
        // outgoing and incoming timers with empty queues, start comm logging, and begin the link
        // test.
        if (available && !_linkAvailable) {
            telemetryDemux.initialize();

            // reset
            escInfoResponse = null;
            spsVersion = null;

            // clear networkMessageWaitingQueue
            _networkMessageWaitingQueueLock.lock();
            _networkMessageWaitingQueue.clear();
            _networkMessageWaitingQueueLock.unlock();

            // set queue timer
            closeTimer(_networkMessageTimeoutTimer);

            // Every 250 ms while the link is available: a waiting message older than 0.5 s is
            // dropped once its retryCount reached retryLimit, or else resent. At most one message
            // is resent per tick. With retryLimit 2, a message sent at 0 s is resent after 0.5 s
            // and 1.0 s and dropped after 1.5 s, each on the first tick past those times. A limit
            // of 0 drops it at the first expiry.
            TimerTask networkMessageTimeoutTask = new TimerTask() {
                @Override
                public void run() {

                    synchronized (Link.this) {

                        if (_linkAvailable) {
                            double now;

                            now = TimeUtil.elapsedTimeSeconds();

                            _networkMessageWaitingQueueLock.lock();

                            Iterator<MessageNetwork> iterator = _networkMessageWaitingQueue.iterator();
                            while (iterator.hasNext()) {
                                MessageNetwork queuedMessage;
                                MessageNetwork.DatagramHeader dgh;
                                MessageNetwork.NodeHeader nh;

                                queuedMessage = iterator.next();
                                if (now - queuedMessage.lastSendTimeInterval < 0.5) {
                                    continue;
                                }

                                dgh = queuedMessage.getDatagramHeader();
                                nh = queuedMessage.getNodeHeader();

                                if (dgh != null && nh != null) {
                                    String logMessage;
                                    String nodeName;

                                    // check retry counter
                                    nodeName = MessageNetwork.nameForNode(dgh.destAddress.nodeType);

                                    if (queuedMessage.retryCount >= queuedMessage.retryLimit) {

                                        logMessage = String.format(
                                                Locale.US,
                                                "NetworkMsg: Timed out waiting for a response [to: %s / packetId: %d(0x%04x) / transId: %d / retries: %d / expectedPacketId: %d(0x%04x)]",
                                                nodeName,
                                                nh.packetId, nh.packetId,
                                                nh.transactionId,
                                                queuedMessage.retryCount,
                                                queuedMessage.responsePacketId, queuedMessage.responsePacketId
                                        );
                                        MainViewModel.instance.log(Log.WARN, TAG, logMessage);
                                        iterator.remove();
                                        continue;
                                    }

                                    logMessage = String.format(
                                            Locale.US,
                                            "NetworkMsg: Retrying... [to: %s / packetId: %d(0x%04x) / transId: %d / retries: %d of %d]",
                                            nodeName,
                                            nh.packetId, nh.packetId,
                                            nh.transactionId,
                                            queuedMessage.retryCount + 1,
                                            queuedMessage.retryLimit
                                    );
                                    MainViewModel.instance.log(Log.WARN, TAG, logMessage);

                                    // resend message
                                    queuedMessage.transparentData[8] = (byte)MessageNetwork.incrementSequenceNumberForNode(dgh.destAddress.nodeType);
                                    queuedMessage.transparentData[5] = 0;
                                    queuedMessage.transparentData[5] = (byte)(GarmevelCRC.Crc8(0, queuedMessage.transparentData) & 0xff);
                                    byte[] messageData = queuedMessage.getMessageData();
                                    if (messageData != null && messageData.length > 0) {
                                        transport.sendPacketData(messageData);
                                    }
                                    queuedMessage.retryCount++;
                                    queuedMessage.lastSendTimeInterval = now;

                                    // Stopping after one resend spreads resends across ticks;
                                    // expired messages are removed without this limit.
                                    break;
                                }
                            }
                            _networkMessageWaitingQueueLock.unlock();
                        }
                    }
                }
            };
            _networkMessageTimeoutTimer = new Timer(false);
            _networkMessageTimeoutTimer.schedule(networkMessageTimeoutTask, 250, 250); // every 1/4 second.

            // outgoing timer
            _outgoingMessageQueueLock.lock();
            // The outgoing queue is emptied before its 25 ms timer starts, so nothing queued while
            // the transport was down is sent.
            _outgoingMessageQueue.clear();
            _outgoingMessageQueueLock.unlock();

            closeTimer(_outgoingMessageTimeoutTimer);

            TimerTask outgoingMessageTimeoutTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (Link.this) {
                        outgoingMessageUpdateTimeout();
                    }
                }
            };
            _outgoingMessageTimeoutTimer = new Timer(false);
            _outgoingMessageTimeoutTimer.schedule(outgoingMessageTimeoutTask, 25, 25); // every 25 milliseconds

            // incoming timer
            _incomingMessageQueueLock.lock();
            _incomingMessageQueue.clear();
            _incomingMessageQueueLock.unlock();

            closeTimer(_incomingMessageTimeoutTimer);

            // Every 20 ms, dispatches at most one message, so about 50 messages per second at
            // most. While the link test runs, network messages are skipped and stay queued until
            // it ends.
            TimerTask incomingMessageTimeoutTask = new TimerTask() {
                @Override
                public void run() {

                    synchronized (Link.this) {
                        AtomicReference<GarmevelMessage> messageAtomic = new AtomicReference<>();
                        _incomingMessageQueueLock.lock();

                        for (GarmevelMessage msg : _incomingMessageQueue) {
                            // avoid handling network messages while link is testing
                            if (msg instanceof MessageNetwork && _testingLink) {
                                continue;
                            }

                            messageAtomic.set(msg);
                            break;
                        }
                        _incomingMessageQueueLock.unlock();

                        final GarmevelMessage message = messageAtomic.get();
                        if (message == null) {
                            return;
                        }

                        boolean shouldHandle = true;
                        if (message instanceof MessageNetwork) {
                            // Network messages first pass handleNetworkMessage. A bad checksum
                            // stops dispatch, but the message is still removed below.
                            shouldHandle = handleNetworkMessage((MessageNetwork)message);
                        }

                        if (shouldHandle) {

                            // Record the propagated message for crash reports
                            if (message.packet != null && message.packet.length > 0) {
                                String propagatedMessageLogString = StringUtil.bytesToHexString(message.packet);
                                FirebaseCrashlytics.getInstance().setCustomKey("propagated_message", propagatedMessageLogString);
                                FirebaseCrashlytics.getInstance().setCustomKey(message.getClass().getSimpleName(), propagatedMessageLogString);
                            }

                            ArrayList handlerArray;

                            String key = message.getClass().getName();

                            _handlerMapLock.lock();
                            handlerArray = _handlerMap.get(key);
                            if (handlerArray != null && handlerArray.isEmpty()) {
                                handlerArray = null;
                            }
                            if (handlerArray != null) {
                                // The list is copied under the lock, so handlers may register or
                                // unregister during dispatch without disturbing this loop.
                                handlerArray = new ArrayList<>(handlerArray);
                            }
                            _handlerMapLock.unlock();

                            if (handlerArray != null) {
                                MainActivity mainActivity;
                                final ArrayList<GarmevelMessage.GarmevelMessageHandler> finalHandlerArray;

                                mainActivity = MainViewModel.instance.getMainActivity();
                                // Handlers always run on the UI thread. Without a main activity
                                // the message is dropped undelivered.
                                if (mainActivity != null) {
                                    finalHandlerArray = handlerArray;
                                    mainActivity.runOnUiThread(() -> {
                                        for (GarmevelMessage.GarmevelMessageHandler messageHandler : finalHandlerArray) {
                                            messageHandler.handleMessage(message);
                                        }
                                    });
                                }
                            }
                        }

                        _incomingMessageQueueLock.lock();
                        _incomingMessageQueue.remove(message);
                        _incomingMessageQueueLock.unlock();
                    }

                }
            };
            _incomingMessageTimeoutTimer = new Timer(false);
            _incomingMessageTimeoutTimer.schedule(incomingMessageTimeoutTask, 20, 20); // every 20 milliseconds

            // Start communication logging, if needed.
            _startTime = TimeUtil.elapsedTimeSeconds();
            startCommLogging();

            // Cleared here so that beginLinkTest does not treat the new connection as a test
            // already running.
            _testingLink = false;

            beginLinkTest();
        } else if (_linkAvailable) {
            telemetryDemux.close();

            // link is going down

            if (_modelSelectionRequiredHandler != null) {
                _modelSelectionRequiredHandler.removeCallbacksAndMessages(null);
            }

            provisionSynchronizer.cancelSyncPopup();

            setEscConnected(false);
            // RX first, then the link. setRxConnected tears down the RX streams while the link
            // still counts as available, so its stop requests can still be queued.
            setRxConnected(false);
            setLinkAvailable(false);

            _rxRadioConnected = false;

            stopCommLogging();

            closeTimer(_incomingMessageTimeoutTimer);
            _incomingMessageQueueLock.lock();
            _incomingMessageQueue.clear();
            _incomingMessageQueueLock.unlock();

            closeTimer(_outgoingMessageTimeoutTimer);
            _outgoingMessageQueueLock.lock();
            _outgoingMessageQueue.clear();
            _outgoingMessageQueueLock.unlock();

            closeTimer(_networkMessageTimeoutTimer);
            _sendRXRadioInfoTimeoutTimeRemaining = 0;
            _sendRXRadioInfoTimeoutRetries = 0;

            _networkMessageWaitingQueueLock.lock();
            _networkMessageWaitingQueue.clear();
            _networkMessageWaitingQueueLock.unlock();
        } else {
            _testingLink = false;
        }

        MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "Transport availability is now \"%s\"", available ? "UP" : "DOWN"));
    }

    /**
     * Turns raw transport packets into queued messages. A packet needs 4 bytes to be looked at and
     * more than 4 to be parsed. The frame must start with 0xAA, and the packet must be at least as
     * long as the big-endian length in bytes 2 and 3.
     */
    @Override
    public void packetsAvailable(CopyOnWriteArrayList<byte[]> packets) {
        if (packets != null && !packets.isEmpty()) {
            MainViewModel.instance.log(Log.VERBOSE, TAG, String.format(Locale.US, "packetsAvailable - count: %d", packets.size()));
            for (byte[] packet : packets) {
                boolean skipProcessing = false;
                if (packet != null && packet.length >= 4) {
                    if (_rxConnected) {
                        GarmevelMessage.CommandCode cc;

                        // While the RX is connected, a packet whose second byte is not a known
                        // command code is skipped entirely, even from comm logging.
                        cc = GarmevelMessage.CommandCode.fromCode(packet[1]);

                        if (cc == null) {
                            continue;
                        }

                        // Capture and playback only apply to telemetry data packets. Captured
                        // packets are base64 text lines and are still processed as usual.
                        if (capturingRawTelemetry && _rawTelemetryCaptureFile != null) {
                            if (cc == GarmevelMessage.CommandCode.TRX_CMD_GET_TELEMETRY_DATA) {
                                    String b64EncodedMessage = Base64.encodeToString(packet, Base64.DEFAULT);
                                    if (!b64EncodedMessage.isEmpty()) {
                                        try {
                                            _rawTelemetryCaptureFile.write(b64EncodedMessage.getBytes());
                                            // newline is included from b64 encoding
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                            }
                        }
                        else if (playingRawTelemetry && _rawTelemetryPlaybackFile != null) {
                            if (cc == GarmevelMessage.CommandCode.TRX_CMD_GET_TELEMETRY_DATA) {
                                boolean foundTelemetryPacket = false;
                                while (true) {
                                    try {
                                        String line = _rawTelemetryPlaybackFile.readLine();
                                        if (line == null) break;
                                        else if (!line.isEmpty() && !line.trim().contains("#")) {
                                            byte[] bytes = Base64.decode(line, Base64.DEFAULT);
                                            GarmevelMessage message = GarmevelMessage.responseMessageForData(bytes);
                                            if (message != null) {
                                                processIncomingMessage(message);
                                                foundTelemetryPacket = true;
                                                break;  // only find/handle the first found message
                                            }
                                        }
                                    } catch (IOException e) {
                                        break;
                                    }
                                }
                                if (!foundTelemetryPacket) {
                                    try {
                                        _rawTelemetryPlaybackFile.seek(0); // File has reached the end, so rewind to beginning of file
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        _rawTelemetryPlaybackFile = null;
                                    }
                                }
                                skipProcessing = true;  // do processing in playback loop
                            }
                        }
                    }

                    if (!skipProcessing && packet.length > 4) {
                        int sop;
                        int frameLength;

                        sop = 0xff & packet[0];
                        // Length from bytes 2 and 3, for example 0x00 and 0x0C give 12, so a
                        // packet of 12 bytes or more is parsed and an 11-byte one is dropped.
                        frameLength = (((0xff & packet[2]) << 8) & 0xff00) | (0xff & packet[3]);

                        if (sop == 0xaa && packet.length >= frameLength) {
                            GarmevelMessage queuedMessage;

                            queuedMessage = GarmevelMessage.responseMessageForData(packet);
                            if (queuedMessage != null) {
                                processIncomingMessage(queuedMessage);

                                // Log the packet, if comm logging is enabled.
                                if (_commStrings != null) {
                                    GarmevelMessage.CommandCode cc;

                                    cc = GarmevelMessage.CommandCode.fromCode(packet[1]);
                                    if (cc != null) {
                                        double now;
                                        String s;

                                        now = TimeUtil.elapsedTimeSeconds() - _startTime;

                                        s = String.format(
                                                Locale.US,
                                                "%1.3f\tin\t%d\t0x%02x\t%s\t%s\t%s",
                                                now,
                                                packet.length,
                                                0xff & queuedMessage.commandCode,
                                                "",
                                                "",
                                                StringUtil.bytesToHexString(packet)
                                        );

                                        _commStrings.add(s);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // packet is too small
                    MainViewModel.instance.log(Log.WARN, TAG, "Packet too small to process!");
                }
            }
        }
    }

    /**
     * Checks the CRC of a received network message and clears the waiting message it answers.
     * Returns false only on a checksum failure; messages too short to carry a checksum or headers
     * pass unchanged.
     */
    private boolean handleNetworkMessage(MessageNetwork message) {
        if (message.transparentData.length < 6) {
            return true;
        }
        if (message.transparentData[0] == (byte) 0xaa) {
            MainViewModel.instance.log(Log.WARN, TAG, "Network message with TRX_SOP_BYTE byte in transparentData");
        }

        // the checksum byte is computed with itself zeroed
        byte checksum;
        byte oldChecksum;
        // Byte 5 holds the checksum and is zeroed for the computation. The original byte is put
        // back before comparing, so the message leaves unchanged.
        oldChecksum = message.transparentData[5];
        message.transparentData[5] = 0;
        checksum = (byte) (GarmevelCRC.Crc8(0, message.transparentData) & 0xff);
        message.transparentData[5] = oldChecksum;

        if (oldChecksum != checksum) {
            MainViewModel.instance.log(Log.WARN, TAG, "NetworkMsg: checksum failed!");
            return false;
        }

        if (message.transparentData.length < 10) {
            return true;
        }

        MessageNetwork.DatagramHeader dgh;
        MessageNetwork.NodeHeader nh;

        dgh = message.getDatagramHeader();
        nh = message.getNodeHeader();
        if (dgh != null && nh != null) {
            String logMessage;
            String nodeName;

            nodeName = MessageNetwork.nameForNode(dgh.sourceAddress.nodeType);
            logMessage = String.format(Locale.US, "NetworkMsg: Received [from: %s / packetId: %d(0x%04x) / transId: %d]", nodeName, nh.packetId, nh.packetId, nh.transactionId);
            MainViewModel.instance.log(Log.VERBOSE, TAG, logMessage);

            // clean up associated network messages
            _networkMessageWaitingQueueLock.lock();

            Iterator<MessageNetwork> iterator = _networkMessageWaitingQueue.iterator();
            while (iterator.hasNext()) {
                MessageNetwork queuedMessage = iterator.next();
                MessageNetwork.DatagramHeader queuedDatagramHeader = queuedMessage.getDatagramHeader();
                MessageNetwork.NodeHeader queuedNodeHeader = queuedMessage.getNodeHeader();

                // A waiting message with a positive responsePacketId accepts only that packet id;
                // zero or less accepts any id with the same transaction id.
                if (queuedMessage.responsePacketId > 0 && queuedMessage.responsePacketId != nh.packetId) {
                    continue;
                }

                if (queuedNodeHeader.transactionId != nh.transactionId) {
                    continue;
                }

                // a response from node type 12 also confirms a message sent to node type 11
                boolean escHackNeeded = false;
                if (dgh.sourceAddress.nodeType == 12 && queuedDatagramHeader.destAddress.nodeType == 11) {
                    escHackNeeded = true;
                }

                if (escHackNeeded) {
                    MainViewModel.instance.log(Log.INFO, TAG, "NetworkMsg: ESC Hack needed!");
                }

                // Confirms when the reply's source is the node the message went to, or the
                // 12-for-11 case. Only the first match is removed.
                if (dgh.sourceAddress.nodeType == queuedDatagramHeader.destAddress.nodeType || escHackNeeded) {
                    iterator.remove();
                    logMessage = String.format(
                            Locale.US,
                            "NetworkMsg: Confirmed [from: %s / packetId: %d(0x%04x) / transId: %d / expectedPacketId: %d(0x%04x)]",
                            nodeName,
                            nh.packetId, nh.packetId,
                            nh.transactionId,
                            queuedMessage.responsePacketId, queuedMessage.responsePacketId
                    );
                    MainViewModel.instance.log(Log.DEBUG, TAG, logMessage);
                    break;
                }
            }
            _networkMessageWaitingQueueLock.unlock();
        }

        return true;
    }


/**
 * Single dispatcher for every class Link registers for; it runs on the UI thread. The branches
 * advance the link chain, finish system mode changes and programming steps, track module versions
 * and connections, store data logs, and copy drive effect and channel values into the model.
 */
@Override
public void handleMessage(GarmevelMessage message) {
	if (message instanceof MessageCompletionResponse) {
		MessageCompletionResponse completionResponse = (MessageCompletionResponse)message;
		MainViewModel.i.log(4, TAG, String.format(Locale.US, "Response to completion command : %02x status : %d", completionResponse.commandCode, completionResponse.status));
		// Mode changes are confirmed by this completion or by a MessageSetSystemModeResponse. Both
		// end in handleNewSystemMode with the mode that was requested.
		if (completionResponse.completedCommand == GarmevelMessage.CommandCode.TRX_CMD_SET_SYSTEM_MODE) {
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "¶Set system mode completion response. Status: %d", completionResponse.status));
			if (completionResponse.status >= 0 && pendingSystemMode != null) {
				handleNewSystemMode(pendingSystemMode);
			} else {
				MainViewModel.i.log(5, TAG, " *** Failed To Set System Mode (Completion Response) *** ");
			}
		} else if (completionResponse.completedCommand == GarmevelMessage.CommandCode.TRX_CMD_SET_MODEL_TYPE) {
			//a TQi3 receiver counts as success whatever the status
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "¶Set model type completion response. Status: %d", completionResponse.status));
			// A negative status still counts as success when isTQi3RX is true for the RX.
			if (completionResponse.status >= 0 || GarmevelMessage.isTQi3RX(rxBoardType))
				{
				MainViewModel.i.log(4, TAG, "¶We successfully set the model type ");
				if (_pendingVehicle != null) {
					MainViewModel.i.log(4, TAG, String.format(Locale.US, "¶We received a response to our request to get the model type and version. Status: %d", completionResponse.status));
					// The programmed vehicle takes the combined "modelVersion:rxGuid" GUID, so the
					// next discovery on this receiver matches it exactly.
					if (receiver != null && receiver.get_guid() != null) {
						String newDeviceID = String.format("%s:%s", _pendingVehicle.get_model().get_version(), receiver.get_guid());
						_pendingVehicle.set_guid(newDeviceID);
					}
					setNewVehicle(_pendingVehicle);
					modelSelectionState = ModelSelectionState.ModelSelectionNotRequired;
					_pendingVehicle = null;

					_refreshInfoInRunMode = true;

				}

			}
			else {
				MainViewModel.i.log(5, TAG, String.format(Locale.US, "¶*** Failed To Set model type (Status: %d) *** ", completionResponse.status));
				this.alertModelTypeFailed();
			}

			// Whatever the result, the model type retries stop and run mode is requested with a
			// fresh 3 s window.
			_sendSetModelTypeToTXTimeoutRetries = 0;
			_sendSetModelTypeToTXTimeoutTimeRemaining = 0;
			_setSystemModeTimeoutRetries = 0;
			_setSystemModeTimeoutTimeRemaining = 3;

			setRunMode();
		}
	} else if (message instanceof MessageSetModelTypeResponse) {
		MessageSetModelTypeResponse setModelTypeResponse = (MessageSetModelTypeResponse)message;
		// Unregisters on the first reply, including an in-progress one; later completion replies
		// arrive through the MessageCompletionResponse handler instead.
		removeHandler(this, MessageSetModelTypeResponse.class);
		MainViewModel.i.log(4, TAG, String.format(Locale.US, "¶Set model type response. Status: %d", setModelTypeResponse.status));
		if (GarmevelMessage.TRXStatus.TRX_STATUS_IN_PROGRESS.getVal() == setModelTypeResponse.status) {
			MainViewModel.i.log(4, TAG, "¶Pending set mode type");
		} else {
			if (setModelTypeResponse.status >= 0 || GarmevelMessage.isTQi3RX(rxBoardType)) {
				MainViewModel.i.log(4, TAG, "¶We successfully set the model type ");
				if (_pendingVehicle != null) {
					MainViewModel.i.log(4, TAG, String.format(Locale.US, "¶We received a response to our request to get the model type and version. Status: %d", setModelTypeResponse.status));
					if (receiver != null && receiver.get_guid() != null) {
						String newDeviceID = String.format("%s:%s", _pendingVehicle.get_model().get_version(), receiver.get_guid());
						_pendingVehicle.set_guid(newDeviceID);
					}
					setNewVehicle(_pendingVehicle);
					modelSelectionState = ModelSelectionState.ModelSelectionNotRequired;
					_pendingVehicle = null;

					_refreshInfoInRunMode = true;
				}

			} else {
				MainViewModel.i.log(5, TAG, String.format(Locale.US, "¶*** Failed To Set model type (Status: %d) *** ", setModelTypeResponse.status));
				this.alertModelTypeFailed();
			}

			_sendSetModelTypeToTXTimeoutRetries = 0;
			_sendSetModelTypeToTXTimeoutTimeRemaining = 0;
			_setSystemModeTimeoutRetries = 0;
			_setSystemModeTimeoutTimeRemaining = 3;

			setRunMode();
		}
	} else if (message instanceof MessageSetSystemModeResponse) {
		MessageSetSystemModeResponse setSystemModeResponse = (MessageSetSystemModeResponse)message;
		if (setSystemModeResponse.newMode != null) {
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Response to setting the system mode: %s status: %d", setSystemModeResponse.newMode, setSystemModeResponse.status));
		} else {
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Response to setting the system mode with status: %d", setSystemModeResponse.status));
		}
		// A refused mode change drops the pending vehicle and any reset, so the next config mode
		// confirmation starts nothing.
		if (setSystemModeResponse.status < 0) {
			MainViewModel.i.log(5, TAG, " *** Failed To Set System Mode (Set System Mode Response) *** ");
			_pendingVehicle = null;
			_resetReceiver = false;
		} else if (2 == setSystemModeResponse.status && setSystemModeResponse.newMode != null) {
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Pending system mode change to mode: %s", setSystemModeResponse.newMode.name()));
			pendingSystemMode = setSystemModeResponse.newMode;
		} else if (setSystemModeResponse.newMode != null) {
			handleNewSystemMode(setSystemModeResponse.newMode);
		}
	} else if (message instanceof MessageTestLoopbackResponse) {
		MessageTestLoopbackResponse testLoopback = (MessageTestLoopbackResponse)message;

		if (testLoopback.value == (byte)0xAA) {
			testAccessoryMode();
		}
	} else if (message instanceof MessageGetModeResponse) {
		MessageGetModeResponse modeResponse = (MessageGetModeResponse)message;
		if (modeResponse.mode == null) {
			modeResponse.mode = GarmevelMessage.Mode.TRX_MODE_MAIN;
		}
		MainViewModel.i.log(4, TAG, String.format(Locale.US, "Response received for the TX mode. The TX mode is %s", modeResponse.mode));
		// Mode replies only matter during the link test. A TX in its downloader makes a firmware
		// update required and marks the link available at once, because discovery may never
		// finish.
		if (_testingLink) {
			lastKnownMode = modeResponse.mode;
			if (modeResponse.mode == GarmevelMessage.Mode.TRX_MODE_DNLD) {
				MainViewModel.i.log(5, TAG, "The TX is running the downloader. We need to update firmware to fix.");
				firmwareUpdateRequired = true;
				this.setLinkAvailable(true);
			} else {
				lastKnownSystemMode = GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN;
			}
			requestDeviceInfoNow();
		}
	} else if (message instanceof MessageGetDeviceInfoResponse) {
		MessageGetDeviceInfoResponse deviceInfoResponse = (MessageGetDeviceInfoResponse)message;
		removeHandler(this, MessageGetDeviceInfoResponse.class);
		MainViewModel.i.log(4, TAG, "txradio: Link received a device info response");
		TLVehicle currentVehicle = vehicle;
		TLHWReceiver hardwareReceiver = currentVehicle != null ? currentVehicle.get_receiver() : null;
		if (deviceInfoResponse.txDevice != null) {
			txBoardType = deviceInfoResponse.txDevice.deviceType;
			txVersion = deviceInfoResponse.txDevice.mainVersion;
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Device info received for TX: %s", txVersion.toString()));
			MainViewModel.i.sendEventWithCategory("link", "transmitter device info", txVersion.toString(), null);
		}
		if (deviceInfoResponse.rxDevice != null) {
			// An RX board already known to pass isTQi3RX is kept, so a device info reply cannot
			// replace it.
			if(!GarmevelMessage.isTQi3RX(rxBoardType)) {
				this.setRxBoardType(deviceInfoResponse.rxDevice.deviceType);
				}

			rxVersion = deviceInfoResponse.rxDevice.mainVersion;

			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Device info received for RX: %s", rxVersion.toString()));
		}
		if (deviceInfoResponse.auxDevice != null) {
			auxVersion = deviceInfoResponse.auxDevice.mainVersion;
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Device info received for AUX: %s", auxVersion.toString()));
			MainViewModel.i.sendEventWithCategory("link", "aux device info", auxVersion.toString(), null);
		}
		String hardwareExpVersion = hardwareReceiver != null ? hardwareReceiver.get_expVersion() : null;
		if (_expConnected && hardwareExpVersion != null && !hardwareExpVersion.isEmpty()) {
			expVersion = new Version(hardwareExpVersion);
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Device info received for EXP: %s", expVersion));
		}

		if (deviceInfoResponse.app_ver != null) {
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Device info received for TX: version: %s", deviceInfoResponse.app_ver));
		}
		if (deviceInfoResponse.receiver_ver != null) {
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Device info received for RX: version: %s", deviceInfoResponse.receiver_ver));
		}

		// Version.compare returning 1 means the TX reported a version above 0.0.0. A TX at 0.0.0
		// ends the chain here. Without an aux device the RX GUID is asked first; with one, the
		// model type is asked directly.
		if (deviceInfoResponse.txDevice != null && deviceInfoResponse.txDevice.mainVersion.compare(new Version(0, 0, 0)) == 1) {
			if (deviceInfoResponse.auxDevice == null) {
				sendMessage(new MessageGetRxGuidRequest());
			} else {
				sendMessage(new MessageGetModelTypeRequest());
			}
		}
	} else if (message instanceof MessageGetRxGuidResponse) {
		MessageGetRxGuidResponse rxGuidResponse = (MessageGetRxGuidResponse)message;
		// The receiver is cleared first, so a reply with no GUID leaves discovery without a
		// receiver.
		receiver = null;
		if (rxGuidResponse.guid != null && !rxGuidResponse.guid.isEmpty()) {
			MainViewModel.i.log(4, TAG, "Received RX guid: " + rxGuidResponse.guid);
			receiver = TLHWReceiver.receiverForGUID(rxGuidResponse.guid);
		}
		sendMessage(new MessageGetModelTypeRequest());
	} else if (message instanceof MessageGetModelTypeResponse) {
		MessageGetModelTypeResponse modelTypeResponse = (MessageGetModelTypeResponse)message;
		synchronized (this) {
			doDiscoveryWithMessage(modelTypeResponse);
		}
	} else if (message instanceof MessageNewModelLinked) {
		MessageNewModelLinked newModelLinked = (MessageNewModelLinked)message;
		if (newModelLinked.status >= 0) {
			// Stage and finish boards set both board types; RX boards set only the active one. Any
			// non-negative status stages a device info refresh, even for unhandled board types.
			if (newModelLinked.boardType == GarmevelMessage.BoardType.BRD_STAGE || newModelLinked.boardType == GarmevelMessage.BoardType.BRD_FINISH) {
				activeBoardType = newModelLinked.boardType;
				auxBoardType = newModelLinked.boardType;
			} else if (GarmevelMessage.isRX(newModelLinked.boardType)) {
				activeBoardType = newModelLinked.boardType;
			} else {
				MainViewModel.i.log(5, TAG, String.format(Locale.US, "New model linked message received is unhandled board type: %s", newModelLinked.boardType != null ? newModelLinked.boardType.name() : "<unknown>"));
			}
			stageDeviceInfoRequest();
		}
	} else if (message instanceof MessageChannelSetupSetValueResponse) {
		MainViewModel.i.log(4, TAG, "Done sending channel setup values to the TX");
		removeHandler(this, MessageChannelSetupSetValueResponse.class);
		//post a notification
		MainViewModel.i.notificationCenter.postNotificationName("TLChannelSetupPropagatedNotification");
	} else if (message instanceof MessageNetwork) {
		MessageNetwork messageNetwork = (MessageNetwork)message;
		if (messageNetwork.transparentData == null || messageNetwork.transparentData.length < 10) {
			return;
		}
		MessageNetwork.DatagramHeader datagramHeader = messageNetwork.getDatagramHeader();
		MessageNetwork.NodeHeader nodeHeader = datagramHeader != null ? messageNetwork.getNodeHeader() : null;
		// Only messages addressed to node 0xE are handled here. The packet id picks the text log,
		// the data log, or a reply from the source node's switch below.
		if (nodeHeader != null && datagramHeader.destAddress.nodeType == 0xE) {
			if (nodeHeader.packetId == 0x8003) {
				MainViewModel.i.log(4, TAG, String.format(Locale.US, "textlog network message packet id: %d(0x%x) from node:%d", nodeHeader.packetId, nodeHeader.packetId, datagramHeader.sourceAddress.nodeType));
				MessageNetwork.TextLogRequest textLogRequest = messageNetwork.getTextLogRequest();
				// Empty texts are ignored. In tester mode each text also appears as a toast.
				if (!textLogRequest.text.isEmpty()) {
					if (MainViewModel.i.testerMode()) {
						MainActivity ma = MainViewModel.i.getMainActivity();
						if (ma != null) {
							Toast.makeText(ma, textLogRequest.text, Toast.LENGTH_SHORT).show();
						}
					}

					textLogArray.add(textLogRequest.text);
					HashMap<String, Object> notificationDict = new HashMap<>();
					notificationDict.put("text", textLogRequest.text);
					MainViewModel.i.notificationCenter.postNotificationName("TLTextLogReceivedNotification", notificationDict);
				}
			} else if (nodeHeader.packetId == 0x8001) {
				MainViewModel.i.log(4, TAG, String.format(Locale.US, "datalog network message packet id: %d(0x%x) from node:%d", nodeHeader.packetId, nodeHeader.packetId, datagramHeader.sourceAddress.nodeType));
				MessageNetwork.DataLogRequest dataLogRequest = messageNetwork.getDataLogRequest();
				String nodeBucketKey = String.format(Locale.US, "%d-%d", datagramHeader.sourceAddress.nodeType, dataLogRequest.bucketId);
				HashMap<Integer, byte[]> dataLogEntry = _dataLogDict.get(nodeBucketKey);
				if (dataLogEntry == null) {
					dataLogEntry = new HashMap<>();
				}
				if (dataLogRequest.data.length > 0) {
					// Transaction ids are unwrapped per source node: after id 250, a new id 3
					// counts one wrap, giving key 3 + 1 × 256 = 259. Keys keep increasing, and
					// saveDataLog writes them in sorted order.
					if (_transactionLast[datagramHeader.sourceAddress.nodeType] > nodeHeader.transactionId) {
						_transactionFlipCount[datagramHeader.sourceAddress.nodeType]++;
					}
					_transactionLast[datagramHeader.sourceAddress.nodeType] = nodeHeader.transactionId;
					int transactionDictKey = nodeHeader.transactionId + _transactionFlipCount[datagramHeader.sourceAddress.nodeType] * 256;
					dataLogEntry.put(transactionDictKey, dataLogRequest.data);
				}
				_dataLogDict.put(nodeBucketKey, dataLogEntry);
				MessageNetwork dataLogResponse = new MessageNetwork();
				// The acknowledgement is built byte by byte. Byte 1 carries the source node type
				// in its high nibble, and byte 5 is 0 until the CRC is written into it. Byte 8 is
				// the node's next sequence number, byte 9 echoes the transaction id, and byte 10
				// the bucket id.
				ByteBufferArray bufferedReponse = new ByteBufferArray(255);
				byte sourceByte = (byte)((datagramHeader.sourceAddress.nodeType & 0xF) << 4 & 0xFF);
				bufferedReponse.append(0);
				bufferedReponse.append(sourceByte);
				bufferedReponse.append(0);
				bufferedReponse.append((byte)0xE0);
				bufferedReponse.append(5);
				bufferedReponse.append(0);
				bufferedReponse.append(2);
				bufferedReponse.append(0x80);
				bufferedReponse.append(MessageNetwork.incrementSequenceNumberForNode(datagramHeader.sourceAddress.nodeType));
				bufferedReponse.append(nodeHeader.transactionId);
				bufferedReponse.append((byte)(dataLogRequest.bucketId & 0xFF));
				dataLogResponse.transparentData = bufferedReponse.toByteArray();
				dataLogResponse.transparentData[5] = (byte)(GarmevelCRC.Crc8(0, dataLogResponse.transparentData) & 0xFF);
				// A retryLimit of 0 makes the network timer drop this acknowledgement at its first
				// expiry instead of resending it.
				dataLogResponse.retryLimit = 0;
				sendMessage(dataLogResponse);
			} else {
				switch (datagramHeader.sourceAddress.nodeType) {
					case 0x2:
						switch (nodeHeader.packetId) {
							case 0x2: {
								// The EXP2 info reply sets exp2Version and the downloader flag and
								// marks the EXP2 connected before the firmware monster sees the
								// version.
								MessageNetwork.Exp2InfoResponse infoResp = messageNetwork.getExp2InfoResponse();
								if (infoResp != null) {
									exp2Version = new Version(infoResp.fwMajor, infoResp.fwMinor, infoResp.fwIncremental);
									exp2Version.brd_type = GarmevelMessage.BoardType.BRD_GPS_EXP_2;
									exp2InDownloader = (infoResp.currentLoad == 1);
									setExp2Connected(true);
									FirmwareVersionMonster.sharedInstance().handleVersion(exp2Version,exp2InDownloader);
									FirmwareVersionMonster.sharedInstance().queueDeviceUpdateProcessing();
								}
								break;
							}
							case 0x5: {
								// Any packet id 5 from this node while no EXP2 is connected counts
								// as its presence. The version is requested when expVersion is
								// null.
								if (!_exp2Connected) {
									if (expVersion == null) {
										requestExp2Version();
									}
									this.setExp2Connected(true);
								}
								break;
							}
						}
						break;
					case 0x6: { //TX Radio bound packet
						if (nodeHeader.packetId == 0xC) {
							MessageNetwork.RadioInfoResponse radioInfoResponse = messageNetwork.getRadioInfoResponse();
							// Only board variant 2 is taken as the TX radio version.
							if (radioInfoResponse != null && radioInfoResponse.boardVariant == 2) {
								MainViewModel.i.log(4, TAG, String.format(Locale.US, "txradio: brd: %d (%d.%d.%d)", radioInfoResponse.boardVariant, radioInfoResponse.radioVersionMajor, radioInfoResponse.radioVersionMinor, radioInfoResponse.radioVersonIncremental));
								txRadioVersion = new Version(radioInfoResponse.radioVersionMajor, radioInfoResponse.radioVersionMinor, radioInfoResponse.radioVersonIncremental);
								txRadioVersion.brd_type = GarmevelMessage.BoardType.BRD_TX_CC2640_RADIO;
								FirmwareVersionMonster.sharedInstance().handleVersion(txRadioVersion,false);
								FirmwareVersionMonster.sharedInstance().queueDeviceUpdateProcessing();
							}
						}
						break;
					}
					case 0xB: { //SPS bound packet
						switch (nodeHeader.packetId) {
							case 0x02: { //SPSv2 info response
								MessageNetwork.Exp2InfoResponse spsV2InfoResponse = messageNetwork.getExp2InfoResponse();
								if (spsV2InfoResponse != null) {
									spsVersion = new Version(spsV2InfoResponse.fwMajor, spsV2InfoResponse.fwMinor, spsV2InfoResponse.fwIncremental);
									spsVersion.brd_type = GarmevelMessage.BoardType.BRD_SPS_V2;
									_spsInBootloader = (spsV2InfoResponse.currentLoad == 1);
									MainViewModel.i.log(2, TAG, String.format(Locale.US, "SPSv2 info received [version:%s / type: %s / in bootloader: %s]", spsVersion, spsVersion.brd_type.name(), _spsInBootloader ? "Yes" : "No"));
									setSpsConnected(true);
									FirmwareVersionMonster.sharedInstance().handleVersion(spsVersion, _spsInBootloader);
									FirmwareVersionMonster.sharedInstance().queueDeviceUpdateProcessing();
								}
								break;
							}
							// SPS v1 info is taken only while no SPS is connected. v1 reports no
							// bootloader state, so that flag is forced false.
							case 0x110: //SPSv1 info response
								if (!_spsConnected) {

									MessageNetwork.SpsInfoResponse spsInfoResponse = messageNetwork.getSpsInfoResponse();
									if (spsInfoResponse != null) {
										spsVersion = new Version(spsInfoResponse.major, spsInfoResponse.minor, spsInfoResponse.incremental);
										spsVersion.brd_type = GarmevelMessage.BoardType.BRD_SPS;
										//SPS v1 does not report a bootloader state
										_spsInBootloader = false;
										MainViewModel.i.log(2, TAG, String.format(Locale.US, "SPSv1 info received [version:%s / type: %s / in bootloader: %s]", spsVersion, spsVersion.brd_type.name(), _spsInBootloader ? "Yes" : "No"));
										setSpsConnected(true);
										FirmwareVersionMonster.sharedInstance().handleVersion(spsVersion, _spsInBootloader);
										FirmwareVersionMonster.sharedInstance().queueDeviceUpdateProcessing();
									}
								}
								break;
						}
						break;
					}
					case 0xC: { //ESC bound packet
						switch (nodeHeader.packetId) {
							case 0x02:
								// Only the first ESC info reply with a nonzero board model is
								// stored. It also triggers checkEscConnection, which needs the
								// reply set.
								if (escInfoResponse == null) {
									MessageNetwork.EscInfoResponse escInfoResp = messageNetwork.getEscInfoResponse();
									if (escInfoResp != null && escInfoResp.boardModel != 0) {
										boolean first = escInfoResponse == null;
										escInfoResponse = escInfoResp;
										escFaultCount = escInfoResponse.faultCount;
										MainViewModel.i.log(4, TAG, String.format(Locale.US, "Received ESC info response. Model: %s / Firmware: %s", escInfoResponse.deviceType.name(), escInfoResponse.firmwareVer.toString()));
										if (first) {
											this.checkEscConnection();
										}
									}
								}
								break;
							case 0x04: {
								// ESC telemetry arriving while the ESC counts as disconnected
								// reconnects it. The same goes for an SPS v1 seen before.
								if (!_escConnected && escInfoResponse != null) {
									MainViewModel.i.log(5, TAG, "Received ESC telemetry while it was considered disconnected");
									this.checkEscConnection();
								}
								if (_spsConnected == false && spsVersion != null && spsVersion.brd_type == GarmevelMessage.BoardType.BRD_SPS) {
									MainViewModel.i.log(5, TAG, "Received ESC telemetry when a SPS was previously detected, but the current SPS state is disconnected");
									setSpsConnected(true);
								}
								break;
							}
							case 0xFFFE: { //SPS boot response
								MessageNetwork.SpsBootResponse spsBootResponse = messageNetwork.getSpsBootResponse();
								if (spsBootResponse != null) {
									// A boot status of 1 records a 0.0.0 SPS version, so the
									// firmware monster treats the SPS as needing an update.
									if (spsBootResponse.status == 1) { //in the bootloader
										spsVersion = new Version(0, 0, 0); //placeholder version while in the bootloader
										spsVersion.brd_type = GarmevelMessage.BoardType.BRD_SPS;
										_spsInBootloader = true;
										setSpsConnected(true);
										FirmwareVersionMonster.sharedInstance().handleVersion(spsVersion, _spsInBootloader);
										FirmwareVersionMonster.sharedInstance().queueDeviceUpdateProcessing();
									}
								}
								break;
							}
							default:
								break;
						}
						break;
					}
					case 0x5: {
						switch (nodeHeader.packetId) {
							case 0x01:
								//Request for ESC Version
								this.requestEscVersion();
								break;
							case 0x0C:
								//RX radio info response
								MessageNetwork.RadioInfoResponse radioInfoResponse = messageNetwork.getRadioInfoResponse();
								if (radioInfoResponse != null) {
									// Any radio info reply from the RX ends the radio info
									// retries.
									_sendRXRadioInfoTimeoutTimeRemaining = 0; //Rx Radio Info Has Responded
									_sendRXRadioInfoTimeoutRetries = 0;

									// Variant 5 reports a pending board; its boardType_ field
									// replaces the RX board type. The firmware monster is told
									// whether the RX reported version 0.0.0.
									if (radioInfoResponse.boardVariant == 5) { //PENDING
										setRxBoardType(GarmevelMessage.BoardType.fromVal(radioInfoResponse.boardType_));
										if (rxBoardType != null) {
											MainViewModel.i.log(4, TAG, String.format(Locale.US, "Switching our RX device type from PENDING to %d", rxBoardType.getVal()));
											// true when the RX reports version 0.0.0
											boolean deviceBootModeFwZeroVersion = ((rxVersion != null) && (rxVersion.major == 0) && (rxVersion.minor == 0) && (rxVersion.inc == 0));
											FirmwareVersionMonster.sharedInstance().updatePendingRXBoardType(rxBoardType, deviceBootModeFwZeroVersion);
										}
									}

									if (MessageNetwork.isTIRadioWithV3RX(radioInfoResponse.boardVariant)) { //TSM-v3-RX
										setRxBoardType(radioInfoResponse.boardVariant == 3 ?
												GarmevelMessage.BoardType.BRD_TSM_RX_SW21073 : GarmevelMessage.BoardType.BRD_TSM_RX_SW21086);
										MainViewModel.i.log(4, TAG, String.format(Locale.US, "Switching our RX device type from PENDING to %d", rxBoardType.getVal()));
										boolean deviceBootModeFwZeroVersion = ((rxVersion != null) && (rxVersion.major == 0) && (rxVersion.minor == 0) && (rxVersion.inc == 0));
										FirmwareVersionMonster.sharedInstance().updatePendingRXBoardType(rxBoardType, deviceBootModeFwZeroVersion);

									}

									// The RX radio version is recorded once per connection, and
									// only for variants that are neither of the two excluded radio
									// kinds.
									if (!_rxRadioConnected && !MessageNetwork.isCypressRadio(radioInfoResponse.boardVariant) && !MessageNetwork.isTIRadioWithV3Host(radioInfoResponse.boardVariant)) {

										MainViewModel.i.log(4, TAG, String.format(Locale.US, "rxradio: brd: %d (%d.%d.%d)", radioInfoResponse.boardVariant, radioInfoResponse.radioVersionMajor, radioInfoResponse.radioVersionMinor, radioInfoResponse.radioVersonIncremental));
										rxRadioVersion = new Version(radioInfoResponse.radioVersionMajor, radioInfoResponse.radioVersionMinor, radioInfoResponse.radioVersonIncremental);
										rxRadioVersion.brd_type = GarmevelMessage.BoardType.BRD_RX_CC2640_RADIO;

										_rxRadioConnected = true;

										FirmwareVersionMonster.sharedInstance().handleVersion(rxRadioVersion, false);
										FirmwareVersionMonster.sharedInstance().queueDeviceUpdateProcessing();
									}
								}
								break;
							case 0x1A:
								// Programming replies are handled only while a vehicle is pending.
								// Any reply without an accepted command and status alerts the
								// user, stops that step's retries and returns to run mode.
								if (_pendingVehicle != null) {
									MessageNetwork.RxNInfo_ReqRsp_t rxNinfoReqRsp = messageNetwork.getRxNInfo_ReqRsp();
									MainViewModel.i.log(4, TAG, String.format(Locale.US, "¶<- response (command: %s / status: %s / object: %s / packet number: %d / packet length: %d)", rxNinfoReqRsp.command != null ? rxNinfoReqRsp.command.name() : "unknown", rxNinfoReqRsp.status != null ? rxNinfoReqRsp.status.name() : "unknown", rxNinfoReqRsp.object != null ? rxNinfoReqRsp.object.name() : "unknown", rxNinfoReqRsp.packet_number, rxNinfoReqRsp.packet_length));
									if (rxNinfoReqRsp.object == MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Mdb) {
										if (rxNinfoReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write || rxNinfoReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue) {
											MainViewModel.i.log(4, TAG, String.format("¶* model info 1 write response (%s) *", rxNinfoReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue ? "continue" : "last"));
											if (rxNinfoReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK || rxNinfoReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK_Continue) {
												// An OK reply advances to the next segment.
												// OK_Continue also gives a 2 s window and sends the
												// next segment at once on the UI thread. With plain
												// OK and data left, the running countdown resends
												// from the advanced index when it expires.
												_sendModelInfoCurrentIndex = _sendModelInfoNextIndex;
												if (rxNinfoReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK_Continue) {
													_sendModelInfoToRXTimeoutTimeRemaining = 2;
													_sendModelInfoToRXTimeoutRetries = 0;
													MainActivity ma = MainViewModel.i.getMainActivity();
													if (ma != null) {
														ma.runOnUiThread(this::sendModelInfoToRX);
													}
												}
												if (_sendModelInfoCurrentIndex >= _sendModelInfoData.length) {
													_sendModelInfoToRXTimeoutTimeRemaining = 0;
													_sendModelInfoNextIndex = 0;
													_sendModelInfoCurrentIndex = 0;
													_sendModelInfoData = null;
													MainViewModel.i.log(4, TAG, "¶* model info 1 write completed *");
													if (_pendingVehicle != null) {
														//app versions below 10 skip model info 2 and program the TX directly
														Version appVersion = new Version(MainViewModel.i.appVersionBase);
														// Version.compare against "10" on the app's base
														// version: at 10 or above, the model info 2 upload
														// starts; below it, programming goes straight to the
														// TX model type write.
														if(appVersion.compare("10") >= 0) {
															_sendModelInfo2ToRXTimeoutRetries = 0;
															_sendModelInfo2ToRXTimeoutTimeRemaining = 3;
															_sendModelInfo2CurrentIndex = 0;
															_sendModelInfo2NextIndex = 0;
															MainActivity ma = MainViewModel.i.getMainActivity();
															if (ma != null) {
																ma.runOnUiThread(this::sendModelInfo2ToRX);
															}
														}
														else
															programVehicleToTX();
													}
												}
												return;
											}
										}
										alertModelTypeFailed();
										_sendModelInfoToRXTimeoutRetries = 0;
										_sendModelInfoToRXTimeoutTimeRemaining = 0;
										_setSystemModeTimeoutRetries = 0;
										_setSystemModeTimeoutTimeRemaining = 3;
										setRunMode();
									} else if (rxNinfoReqRsp.object == MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Mdb2) {
										if (rxNinfoReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write) {
											MainViewModel.i.log(4, TAG, "¶* model info 2 write response *");
											if (rxNinfoReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK) {
												_sendModelInfo2CurrentIndex = _sendModelInfo2NextIndex;
												// After the last model info 2 segment, the TX config
												// upload starts with a fresh 3 s window and retries.
												if (_sendModelInfo2CurrentIndex >= _sendModelInfo2Data.length) {
													_sendModelInfo2ToRXTimeoutTimeRemaining = 0;
													_sendModelInfo2NextIndex = 0;
													_sendModelInfo2CurrentIndex = 0;
													_sendModelInfo2Data = null;
													MainViewModel.i.log(4, TAG, "¶* model info 2 write completed *");
													if (_pendingVehicle != null) {
														_sendTXConfigToRXTimeoutRetries = 0;
														_sendTXConfigToRXTimeoutTimeRemaining = 3;
														_sendTXConfigCurrentIndex = 0;
														_sendTXConfigNextIndex = 0;
														MainActivity ma = MainViewModel.i.getMainActivity();
														if (ma != null) {
															ma.runOnUiThread(this::sendTXConfigToRX);
														}
													}
												}
												return;
											}
										}
										alertModelTypeFailed();
										_sendModelInfo2ToRXTimeoutRetries = 0;
										_sendModelInfo2ToRXTimeoutTimeRemaining = 0;
										_setSystemModeTimeoutRetries = 0;
										_setSystemModeTimeoutTimeRemaining = 3;
										setRunMode();
									} else if (rxNinfoReqRsp.object == MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_TXBlob) {
										if (rxNinfoReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write) {
											MainViewModel.i.log(4, TAG, String.format(Locale.US, "¶* tx config write response (status:%d) *", rxNinfoReqRsp.status.getVal()));
											if (rxNinfoReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK) {
												_sendTXConfigCurrentIndex = _sendTXConfigNextIndex;
												if (_sendTXConfigCurrentIndex >= _sendTXConfigData.length) {
													_sendTXConfigToRXTimeoutTimeRemaining = 0;
													_sendTXConfigNextIndex = 0;
													_sendTXConfigCurrentIndex = 0;
													_sendTXConfigData = null;
													MainViewModel.i.log(4, TAG, "¶* tx config write completed *");
													if (_pendingVehicle != null) {
														MainActivity ma = MainViewModel.i.getMainActivity();
														// A silent run finishes here: the marker on the
														// receiver is cleared and the TX returns to run
														// mode. A normal run continues with the model type
														// write to the TX.
														if (_silentProgram) {
															_silentProgram = false;
															_pendingVehicle = null;
															TLHWReceiver currentReceiver = this.vehicle.get_receiver();
															if (currentReceiver != null) {
																currentReceiver.set_expVersion("");
															}
															MainViewModel.i.log(4, TAG, "¶* done with silent programming *");
															if (ma != null) {
																ma.runOnUiThread(this::setRunMode);
															}
														} else {
															if (ma != null) {
																ma.runOnUiThread(this::programVehicleToTX);
															}
														}
													}
												}
												return;
											}
											// Status_Max returns without alerting or stopping the
											// retries, so the countdown still governs this packet.
											if (rxNinfoReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_Max) {
												return;
											}
										}
										alertModelTypeFailed();
										_sendTXConfigToRXTimeoutRetries = 0;
										_sendTXConfigToRXTimeoutTimeRemaining = 0;
										_setSystemModeTimeoutRetries = 0;
										_setSystemModeTimeoutTimeRemaining = 3;
										setRunMode();
									}
								}
								break;
							default:
								break;
						}
					}
					break;
					default:
						break;
				}
			}
		}
	} else if (message instanceof MessageDriveEffectGetValueResponse) {
		// Each received drive effect value goes to the TLDriveEffect setting and to the matching
		// vehicle model field.
		MessageDriveEffectGetValueResponse driveEffectGetValueResponse = (MessageDriveEffectGetValueResponse)message;

		TLVehicle currentVehicle = vehicle;
		TLVehicleModel vehicleModel = currentVehicle != null ? currentVehicle.get_model() : null;
		if (vehicleModel != null) {
			for (GarmevelMessage.DriveEffect  key : driveEffectGetValueResponse.settingsDict.keySet()) {
				Integer value = driveEffectGetValueResponse.settingsDict.get(key);
				if (value == null) {
					continue;
				}
				float realValue = (float)value;
				MainViewModel.i.log(4, TAG, String.format(Locale.US, "Received %s value: %d", key.toString(), value));
				// The drive effect screens show the effect's setting, so it takes the value too.
				TLDriveEffect driveEffect = TLDriveEffect.driveEffectForId(key);
				if (driveEffect != null) {
					driveEffect.settingWithRawValue(value);
				}
				switch (key) {
					case TRX_DRVEFF_THROTTLE_EXPO: {
						vehicleModel.set_throttleSensitivity(realValue);
						break;
					}
					case TRX_DRVEFF_STEERING_EXPO: {
						vehicleModel.set_steeringSensitivity(realValue);
						break;
					}
					case TRX_DRVEFF_THROTTLE_TRIM: {
						vehicleModel.set_throttleTrim(realValue);
						break;
					}
					case TRX_DRVEFF_BRAKING_PCT: {
						vehicleModel.set_brakingPercent(realValue);
						break;
					}
					case TRX_DRVEFF_STEERING_PCT: {
						vehicleModel.set_steeringPercent(realValue);
						break;
					}
					case TRX_DRVEFF_STABILITY: {
						vehicleModel.set_stabilityPercent(realValue);
						break;
					}
				}
			}
		}

		// One reply with five or more values ends the fetch: the handler is removed and listeners
		// are told the drive effects were fetched.
		if (driveEffectGetValueResponse.settingsDict.size() >= 5) {
			removeHandler(this, MessageDriveEffectGetValueResponse.class);
			//post a notification
			MainViewModel.i.notificationCenter.postNotificationName("TLDriveEffectsFetchedNotification");
		}
	} else if (message instanceof MessageChannelSetupGetValueResponse) {
		MessageChannelSetupGetValueResponse channelSetupGetValueResponse = (MessageChannelSetupGetValueResponse)message;

		TLVehicle currentVehicle = vehicle;
		TLVehicleModel vehicleModel = currentVehicle != null ? currentVehicle.get_model() : null;
		if (vehicleModel != null) {
			// Walks every ChannelSettingId and skips those the reply has no value for. Values are
			// converted from the TX scale with TLChannelSetup.convertBARTValue before being stored
			// on the model.
			for (GarmevelMessage.ChannelSettingId key : GarmevelMessage.ChannelSettingId.values()) {
				Integer value = channelSetupGetValueResponse.settingValues.get(key);
				if (value == null) {
					continue;
				}
				float realValue = (float)value;
				MainViewModel.i.log(4, TAG, String.format(Locale.US, "Received %s value: %d", key.toString(), value));
				vehicleModel.setChannelValue(TLChannelSetup.convertBARTValue(realValue, key), key, channelSetupGetValueResponse.channelSetupId);
			}
		}
		removeHandler(this, MessageChannelSetupGetValueRequest.class);
	} else {
		MainViewModel.i.log(5, TAG, String.format(Locale.US, "Received unhandled message: %02X aka %s", message.commandCode, GarmevelMessage.CommandCode.fromCode(message.commandCode)));
	}
}

    public boolean isRxConnected() {
        return _rxConnected;
    }

    /**
     * True only when the manifest entry for the version has both RX blob paths and both files open
     * with available() > 0. The second file is only opened if the first passes. Open or read
     * errors count as missing.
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
                doesModelInfo1FileExist = inputStream.available() > 0;
                inputStream.close();
            } catch (NullPointerException | IOException e) {
                e.printStackTrace();
            }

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
     * Same non-empty test for the TX config blob alone.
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


    /**
     * Starts RX-side programming right away with the given vehicle, skipping the confirmation
     * dialog and the config mode request that registerAndSetNewVehicle goes through.
     */
    public void programVehicleWithVehicle( TLVehicle vehicle){
        if(vehicle == null){
            return;
        }
        _pendingVehicle = vehicle;
        programVehicleToRX();
    }

    /**
     * Loads the model info 1, model info 2 and TX config blobs for the pending vehicle's version
     * from the model manifest. If all three load non-empty, the first model info 1 segment is
     * sent; otherwise the missing data is logged and run mode is requested.
     */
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
            // Without complete blob files for the version, the fallback manifest entry is looked
            // up instead.
            if(modelInfo == null)
            {
                modelInfo =  MainViewModel.i.modelManifest.get("0000100001");
                String logString = String.format(Locale.US, "Missing blob for  %s", modelVersion);
                MainViewModel.i.log(Log.ERROR, TAG, logString);
            }
            // The entry's version must equal the requested one, ignoring case, so the fallback
            // entry only loads when its own version matches; otherwise no blob loads and
            // programming ends in run mode.
            if (modelInfo != null && !modelInfo.version.isEmpty() && modelInfo.version.equalsIgnoreCase(modelVersion)){
                MainViewModel.i.log(Log.INFO, TAG,String.format("¶You selected \"%s\"", modelInfo.name));
                File file = new File(modelInfo.rx_blob_filepath);
                try (InputStream inputStream = new FileInputStream(file)) {
                    // The buffer is sized by available() and filled with one read call.
                    _sendModelInfoData = new byte[inputStream.available()];
                    inputStream.read(_sendModelInfoData);
                    didLoadModelInfoData = true;
                    MainViewModel.i.log(Log.INFO, TAG,String.format("¶Loaded model info 1 data from file \"%s\"", modelInfo.rx_blob_filename));
                }  catch (NullPointerException | IOException e) {
                    didLoadModelInfoData = false;
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MainViewModel.i.log(Log.WARN, TAG,String.format("¶Model info 1 blob data file missing \"%s\"", modelInfo.rx_blob_filename));
                }

                file = new File(modelInfo.rx2_blob_filepath);
                try (InputStream inputStream = new FileInputStream(file)) {
                    _sendModelInfo2Data = new byte[inputStream.available()];
                    inputStream.read(_sendModelInfo2Data);
                    didLoadModelInfo2Data = 1;
                    MainViewModel.i.log(Log.INFO, TAG,String.format("¶Loaded model info data 2 from file \"%s\"", modelInfo.rx2_blob_filename));
                }  catch (NullPointerException | IOException e) {
                    didLoadModelInfo2Data = 0;
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MainViewModel.i.log(Log.WARN, TAG,String.format("¶Model info 2 blob data file missing \"%s\"", modelInfo.rx2_blob_filename));
                }

                file = new File(modelInfo.tx_blob_filepath);
                try (InputStream inputStream = new FileInputStream(file)) {
                    // The TX config buffer is at least 100 bytes, so a shorter file is zero-padded
                    // to one full packet.
                    _sendTXConfigData = new byte[Math.max(inputStream.available(),100)];
                    inputStream.read(_sendTXConfigData);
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

        // The load flag is tested first, so the length is read only after a successful load.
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

        if(didLoadModelInfoData == false || didLoadModelInfo2Data == 0 || didLoadTXConfigData == 0){
            String logString = String.format(Locale.US, "Missing model information for %s", modelVersion);
            MainViewModel.i.log(Log.ERROR, TAG, logString);
            _setSystemModeTimeoutTimeRemaining = 3.0;
            _setSystemModeTimeoutRetries = 0;
            setRunMode();
        } else {
            // Every RX-side step starts from index 0 with a 3 s window and no retries used.
            _sendModelInfoToRXTimeoutRetries = 0;
            _sendModelInfoToRXTimeoutTimeRemaining = 3.0;
            _sendModelInfoCurrentIndex = 0;
            _sendModelInfoNextIndex = 0;
            sendModelInfoToRX();
        }
    }

    /**
     * Needs a pending vehicle or a pending reset. It opens a 3 s window with fresh retries and
     * sends the model type to the TX.
     */
    private void programVehicleToTX() {
        MainViewModel.i.log(Log.INFO, TAG, "¶programVehicleToTX()");
        if(_pendingVehicle == null && _resetReceiver == false){
            MainViewModel.i.log(Log.ERROR, TAG, "¶programVehicleToTX called without _pendingVehicle being set!");
            return;
        }
        _sendSetModelTypeToTXTimeoutRetries = 0;
        _sendSetModelTypeToTXTimeoutTimeRemaining = 3.0;
        sendSetModelTypeToTX();
    }

    /**
     * Makes the vehicle current. In confirmed run mode with no change pending, the model's drive
     * effects are also pushed into the drive effects handler and old channel setup objects are
     * migrated.
     */
    private void setVehicle(TLVehicle vehicle){
        if (vehicle == null){
            return;
        }

        this.vehicle = vehicle;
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
            if (currentVehicleGuid != null && vehicleGuid != null && currentVehicleGuid.compareTo(vehicleGuid) == 0) {
                MainViewModel.i.log(Log.INFO, TAG, "Vehicle is the same as before, no need for any updates");
                return;
            }
        }

        //save the log for the current vehicle and delete the logger
        if(linkLogger != null)
        {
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
        
        if (vehicleGUID != null && !vehicleGUID.isEmpty() && MainViewModel.i != null) {
            //persist the active vehicle
            MainViewModel.i.sharedSettings.edit().putString("currentVehicle", vehicleGUID).apply();
        }

        if(MainViewModel.i != null) {
            MainViewModel.i.notificationCenter.postNotificationName("TLActiveVehicleChangedNotification");
        }
        
        refreshSensors();
    }

    public boolean isLinkAvailable() {
        return _linkAvailable;
    }


    /**
     * Setting the current value does nothing. Coming up stamps linkTime and ends the link test.
     * Going down saves the logger and any data log. Both directions save the app log and post
     * TLLinkAvailabilityChangedNotification.
     */
    private void setLinkAvailable(boolean linkAvailable) {

        if (_linkAvailable == linkAvailable) {
            return;
        }

        FirebaseCrashlytics.getInstance().setCustomKey("link_available", linkAvailable);
        _linkAvailable = linkAvailable;

        if (linkAvailable)
        {
            MainViewModel.i.log(Log.INFO, TAG, "TX is now available to be used for general app communications");
            linkTime = System.currentTimeMillis();
            if(!_testingLink){
                MainViewModel.i.log(Log.WARN, TAG, "linkAvailable set called outside of testing state.");
            }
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

            if( !_dataLogDict.isEmpty())
            {
                saveDataLog();
            }

        }
        MainViewModel.i.saveLog();
        MainViewModel.i.notificationCenter.postNotificationName("TLLinkAvailabilityChangedNotification");
    }


    /**
     * A real change notifies listeners. A known RX board other than the pending type also
     * re-checks the ESC, provided an ESC info reply is stored.
     */
    private void setRxBoardType(GarmevelMessage.BoardType boardType){
        if (rxBoardType == boardType) {
            return;
        }
        rxBoardType = boardType;
        if (escInfoResponse != null && rxBoardType != GarmevelMessage.BoardType.BRD_PENDING_TSM_RX && GarmevelMessage.isRX(rxBoardType)) {
            checkEscConnection();
        }

        if (MainViewModel.i.notificationCenter != null) {
            HashMap<String, Object> info = new HashMap<>();
            info.put("connected", _rxConnected);
            MainViewModel.i.notificationCenter.postNotificationName("TLReceiverStatusChangedNotification", info);
        }
    }

    /**
     * Any real change first resets the board type to BRD_NONE. Connecting stages device info;
     * disconnecting stops the RX streams, module connections, telemetry files and data logs.
     * _rxConnected changes only after this work, so the stop requests still pass the connected
     * check.
     */
    public void setRxConnected(boolean rxConnected) {

        if (_rxConnected == rxConnected) {
            return;
        }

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
        _rxConnected = rxConnected;
        HashMap<String,Object> userInfo = new HashMap<>();
        userInfo.put("connected",rxConnected);
        MainViewModel.i.notificationCenter.postNotificationName("TLReceiverStatusChangedNotification", userInfo);

        // After the flag is set: ask the ESC version if none is known, start the standard stream,
        // and for a non-legacy board also ask the EXP2 and SPS2 versions and start the extra
        // stream.
        if (rxConnected) {

            if (escInfoResponse == null) {
                requestEscVersion();
            }
            startRxTelemetryStandardStream();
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
    /**
     * The DTS and DTF setters follow the same pattern: a real change posts its status notification
     * and either stages a device info request or cancels the staged one.
     */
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
            stageDeviceInfoRequest();
        } else {
            cancelGrabDeviceInfoRequest();
        }
    }

    public boolean isExpConnected() {
        return _expConnected;
    }
    /**
     * Connecting with a receiver that has no stored expander version offers the sync popup, once
     * per receiver GUID per session. Disconnecting closes the popup and cancels the staged device
     * info request.
     */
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
    /**
     * Connecting starts the ESC telemetry stream; disconnecting also marks the SPS disconnected.
     * The flag is set before the stream starts, because the stream checks it.
     */
    private void setEscConnected( boolean status) {
        if (_escConnected == status) {
            return;
        }

        _escConnected = status;
        MainViewModel.i.log(Log.INFO,TAG,String.format(Locale.US, "ESC connection status changed to '%s'.", status ? "connected" : "unconnected"));
        HashMap<String,Object> userInfo = new HashMap<>();
        userInfo.put("connected",status);
        if (status) {
            if (MainViewModel.i != null) {
                if (escVersion != null && escBoardType != null) {
                    MainViewModel.i.sendEventWithCategory("link", "esc connected", escVersion.toString(), Long.valueOf(escBoardType.getVal()));
                } else {
                    MainViewModel.i.sendEventWithCategory("link", "esc connected", null, 0L);
                }
            }
            startEscTelemetryStream();
        } else {
            setSpsConnected(false);
        }
        MainViewModel.i.notificationCenter.postNotificationName("TLEscStatusChangedNotification", userInfo);
    }


	/**
	 * True only with the link available, the link test finished, and the given module present.
	 */
	private boolean linkReadyForDevice(boolean hasDevice) {
		// Assume link is ready if link available, testing is not active, and the given component is present
		return _linkAvailable && !_testingLink && hasDevice;
	}

	/**
	 * Every 2.5 s while ready and the RX is not legacy, asks the RX to stream extra telemetry. The
	 * interval is 0.1 s on a high-speed screen without the switch view, 2.0 s on other screens
	 * outside firmware screens, and 0 on a firmware screen. Repeating the request every 2.5 s
	 * keeps the interval current as screens change.
	 */
	private void startRxTelemetryExtraStream() {
		closeTimer(_rxTelemetryExtraRequestTimer);
		if (!linkReadyForDevice(_rxConnected)) {
			return;
		}
		TimerTask requestTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (Link.this) {
					if (!linkReadyForDevice(_rxConnected)) {
						return;
					}

					if (GarmevelMessage.isLegacyRX(rxBoardType)) {
						return;
					}
					if (transport == null || !transport.isDelegate(Link.this)) {
						// Only send request if this link is the transport's delegate
						return;
					}

					double interval = 0;
					if (onHighSpeedTelemetryScreen() && !switchViewShowing) {
						interval = 0.1;
					} else if (notOnFirmwareScreen()) {
						interval = 2.0;
					}

					if (Link.this.sendMessage(MessageNetwork.rxTelemStartRequest(interval))) {
						MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Requested TSM RX telemetry stream request (%1.2f second interval)...", interval));
					}
				}
			}
		};
		_rxTelemetryExtraRequestTimer = new Timer(false);
		_rxTelemetryExtraRequestTimer.schedule(requestTask, 1, 2500);
	}

	/**
	 * The stop request is queued twice, and only while the link is still ready with the RX
	 * present.
	 */
	private void stopRxTelemetryExtraStream() {
		closeTimer(_rxTelemetryExtraRequestTimer);
		if (!linkReadyForDevice(_rxConnected)) {
			return;
		}
		MainViewModel.i.log(Log.INFO, TAG, "Requesting RX extra telemetry data to stop streaming...");
		sendMessage(MessageNetwork.rxTelemStopRequest());
		sendMessage(MessageNetwork.rxTelemStopRequest());
	}

	/**
	 * Same request pattern for the EXP2 stream, gated on the EXP2 being connected.
	 */
	private void startExp2TelemetryStream() {
		closeTimer(_exp2TelemetryRequestTimer);
		if (!linkReadyForDevice(_exp2Connected)) {
			return;
		}

		TimerTask requestTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (Link.this) {
					if (!linkReadyForDevice(_exp2Connected)) {
						return;
					}

					if (transport == null || !transport.isDelegate(Link.this)) {
						// Only send request if this link is the transport's delegate
						return;
					}

					double interval = 0;
					if (onHighSpeedTelemetryScreen() && !switchViewShowing) {
						interval = 0.1;
					} else if (notOnFirmwareScreen()) {
						interval = 2.0;
					}

					if (Link.this.sendMessage(MessageNetwork.exp2TelemStartRequest(interval))) {
						MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Requested Exp2 telemetry stream request (%1.2f second interval)...", interval));
					}
				}
			}
		};
		_exp2TelemetryRequestTimer = new Timer(false);
		_exp2TelemetryRequestTimer.schedule(requestTask, 1, 2500);
		LinkLogger.logbookWrite("Starting EXP2 telemetry stream");
	}

	private void stopExp2TelemetryStream() {
		closeTimer(_exp2TelemetryRequestTimer);
		LinkLogger.logbookWrite("Stopping EXP2 telemetry stream");
		if (!linkReadyForDevice(_exp2Connected)) {
			return;
		}
		MainViewModel.i.log(Log.INFO, TAG, "Requesting EXP2 telemetry data to stop streaming...");
		sendMessage(MessageNetwork.exp2TelemStopRequest());
		sendMessage(MessageNetwork.exp2TelemStopRequest());
	}

	/**
	 * Same request pattern for the ESC stream, gated on the ESC being connected.
	 */
	private void startEscTelemetryStream() {
		closeTimer(_escTelemetryRequestTimer);
		if (!linkReadyForDevice(_escConnected)) {
			return;
		}
		TimerTask requestTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (Link.this) {
					if (!linkReadyForDevice(_escConnected)) {
						return;
					}

					if (transport == null || !transport.isDelegate(Link.this)) {
						// Only send request if this link is the transport's delegate
						return;
					}

					double interval = 0;
					if (onHighSpeedTelemetryScreen() && !switchViewShowing) {
						interval = 0.1;
					} else if (notOnFirmwareScreen()) {
						interval = 2.0;
					}

					if (Link.this.sendMessage(MessageNetwork.escTelemStartRequest(interval))) {
						MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Requested ESC telemetry stream request (%1.2f second interval)...", interval));
					}
				}
			}
		};
		_escTelemetryRequestTimer = new Timer(false);
		_escTelemetryRequestTimer.schedule(requestTask, 1, 2500);
		LinkLogger.logbookWrite("Starting ESC telemetry stream");
	}

	private void stopEscTelemetryStream() {
		closeTimer(_escTelemetryRequestTimer);
		LinkLogger.logbookWrite("Stopping ESC telemetry stream");
		if (!linkReadyForDevice(_escConnected)) {
			return;
		}
		MainViewModel.i.log(Log.INFO, TAG, "Requesting ESC telemetry data to stop streaming...");
		sendMessage(MessageNetwork.escTelemStopRequest());
		sendMessage(MessageNetwork.escTelemStopRequest());
	}



	public boolean isEscInDownloader() {
		return _escInDownloader;
	}

	public boolean isSpsInBootloader() {
		return _spsInBootloader;
	}

	public boolean isSpsConnected() {
		return _spsConnected;
	}

	/**
	 * Connecting from the bootloader makes a firmware update required. Disconnecting forgets the
	 * SPS version and bootloader state. Every real change posts TLSpsStatusChangedNotification.
	 */
	public void setSpsConnected(boolean spsConnected) {
		if (_spsConnected == spsConnected) {
			return;
		}
		_spsConnected = spsConnected;
		if (spsConnected) {
			if (MainViewModel.i != null) {
				if (spsVersion != null) {
					MainViewModel.i.sendEventWithCategory("link", "sps connected", spsVersion.toString(), 0L);
				} else {
					MainViewModel.i.sendEventWithCategory("link", "sps connected", null, 0L);
				}
			}
			if (_spsInBootloader) {
				firmwareUpdateRequired = true;
			}
		} else {
			spsVersion = null;
			_spsInBootloader = false;
		}
		MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "SPS connection status changed to '%s'.", spsConnected ? "connected" : "unconnected"));
		HashMap<String, Object> notificationData = new HashMap<>();
		notificationData.put("connected", spsConnected);
		MainViewModel.i.notificationCenter.postNotificationName("TLSpsStatusChangedNotification", notificationData);
	}

	public boolean isExp2Connected() {
		return _exp2Connected;
	}

	/**
	 * Connecting adds the EXP2 sensors before its stream starts; disconnecting stops the stream.
	 * Both post the expander notification and an analytics event.
	 */
	private void setExp2Connected(boolean exp2Connected) {
		if (_exp2Connected == exp2Connected) {
			return;
		}
		MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "EXP2 connection status changed to %s", (exp2Connected ? "connected" : "unconnected")));
		_exp2Connected = exp2Connected;
		if (exp2Connected) {
			refreshSensors();
			startExp2TelemetryStream();
		} else {
			stopExp2TelemetryStream();
		}

		HashMap<String, Object> notificationData = new HashMap<>();
		notificationData.put("connected", exp2Connected);
		MainViewModel.i.notificationCenter.postNotificationName("TLExpanderStatusChangedNotification", notificationData);

		if (MainViewModel.i != null) {
			if (exp2Version != null) {
				MainViewModel.i.sendEventWithCategory("link", "expander 2.0 connected", exp2Version.toString(), null);
			} else {
				MainViewModel.i.sendEventWithCategory("link", "expander 2.0 connected", null, null);
			}
		}
	}

	/**
	 * Skipped while a firmware update is required, without an RX, or with a legacy RX board.
	 */
	private void requestEscVersion() {
		if (firmwareUpdateRequired) {
			return;
		}
		if (!_rxConnected) {
			// If we don't have a receiver connected, no need to send this.
			return;
		}
		if (GarmevelMessage.isLegacyRX(rxBoardType)) {
			return;
		}
		if (sendMessage(MessageNetwork.escInfoRequest())) {
			MainViewModel.i.log(Log.VERBOSE, TAG, "NetworkMsg: Sent ESC into request");
		}

	}

	/**
	 * Moves the values of stored TLChannelSetup objects into the model's channel values, converted
	 * with convertBARTValue, and deletes each object. The scan stops at the first channel id
	 * without a stored object.
	 */
	private void upgradeChannelSetupStorage() {
		if (vehicle == null) {
			return;
		}
		TLVehicleModel vehicleModel = vehicle.get_model();
		if (vehicleModel == null) {
			return;
		}

		GarmevelMessage.ChannelSetupId[] channelSetupIds = GarmevelMessage.ChannelSetupId.values();
		for (GarmevelMessage.ChannelSetupId channelSetupId : channelSetupIds) {
			TLChannelSetup channelSetup = vehicleModel.channelSetupForId(channelSetupId);
			if (channelSetup == null) {
				// If we couldn't find a channelSetup for this ID, no need to check the remaining channels.
				break;
			}
			MainViewModel.i.log(Log.INFO, TAG, String.format("Harvesting the old channel setup value for channel id %s and placing it in the new storage location.", channelSetupId.name()));

			// The boolean reversed flag becomes 1.0 or 0.0 before conversion.
			float reverseAsFloat = channelSetup.get_settingReversedValue() ? 1.0f : 0.0f;
			// Calculate the new properly converted value
			reverseAsFloat = TLChannelSetup.convertBARTValue(reverseAsFloat, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_REVERSED);
			vehicleModel.setChannelValue(reverseAsFloat, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_REVERSED, channelSetupId);

			// Calculate the new properly converted value
			float trimAsFloat = TLChannelSetup.convertBARTValue(channelSetup.get_settingTrimPWMValue(), GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_TRIM_PWM);
			vehicleModel.setChannelValue(trimAsFloat, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_TRIM_PWM, channelSetupId);

			// Calculate the new properly converted value
			float subtrimAsFloat = TLChannelSetup.convertBARTValue(channelSetup.get_settingSubTrimPWMValue(), GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_SUBTRIM_PWM);
			vehicleModel.setChannelValue(subtrimAsFloat, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_SUBTRIM_PWM, channelSetupId);

			// Calculate the new properly converted value
			float lowEndPtAsFloat = TLChannelSetup.convertBARTValue(channelSetup.get_settingLowEndPtPWMValue(), GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_LOW_ENDPT_PWM);
			vehicleModel.setChannelValue(lowEndPtAsFloat, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_LOW_ENDPT_PWM, channelSetupId);

			// Calculate the new properly converted value
			float hiEndPtAsFloat = TLChannelSetup.convertBARTValue(channelSetup.get_settingHighEndPtPWMValue(), GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_HIGH_ENDPT_PWM);
			vehicleModel.setChannelValue(hiEndPtAsFloat, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_HIGH_ENDPT_PWM, channelSetupId);

			// Finally delete the existing object
			ManagedObjectContext.sharedContext.deleteObject(channelSetup);
		}
	}


	/**
	 * Pushes the model's six drive effect values into the drive effects handler. While the
	 * multi-function knob is enabled, the effect assigned to it is left unchanged.
	 */
	private void updateToActiveModelDriveEffects() {
		MainViewModel.i.log(Log.INFO, TAG, "Updated active drive effect values from active model");
		if (vehicle == null) {
			return;
		}
		TLVehicleModel activeModel = vehicle.get_model();
		if (activeModel == null) {
			return;
		}

		// Skip the effect currently assigned to an enabled multi-function knob
		class Pair {float value; GarmevelMessage.DriveEffect driveEffect;}
		Pair[] model = new Pair[] {
				new Pair(){{value = activeModel.get_brakingPercent();          driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_BRAKING_PCT;}},
				new Pair(){{value = activeModel.get_steeringSensitivity();     driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO;}},
				new Pair(){{value = activeModel.get_steeringPercent();          driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT;}},
				new Pair(){{value = activeModel.get_throttleSensitivity();     driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_EXPO;}},
				new Pair(){{value = activeModel.get_throttleTrim();             driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_TRIM;}},
				new Pair(){{value = activeModel.get_stabilityPercent();         driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY;}},
		};
		
		for (Pair pair : model)
		{
			if (!driveEffectsHandler.MFKnobEnabled || driveEffectsHandler.MFKnobAssignedId != pair.driveEffect) {
				driveEffectsHandler.setValue(pair.value, pair.driveEffect, true);
			}
		}
	}
	
	/**
	 * Reverse of the push above: reads each drive effect setting's real value into the model
	 * attribute of the same name, then commits. Effects without a setting are skipped.
	 */
	public void saveActiveModelDriveEffects() {
		MainViewModel.i.log(Log.INFO, TAG, "Saving active drive effect values to active model");
		
		if (vehicle == null) {
			return;
		}
		TLVehicleModel model = vehicle.get_model();
		if (model == null) {
			return;
		}
		
		class Pair {GarmevelMessage.DriveEffect driveEffect; String settingName;}
		Pair[] pairs = new Pair[] {
			new Pair(){{driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT;         settingName="steeringPercent";}},
			new Pair(){{driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_BRAKING_PCT;          settingName="brakingPercent";}},
			new Pair(){{driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO;     settingName="steeringSensitivity";}},
			new Pair(){{driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_EXPO;     settingName="throttleSensitivity";}},
			new Pair(){{driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_TRIM;             settingName="throttleTrim";}},
			new Pair(){{driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY;         settingName="stabilityPercent";}},
		};
		
		for (Pair pair : pairs) {
			TLDriveEffect effect = TLDriveEffect.driveEffectForId(pair.driveEffect);
			if (effect == null) {
				continue;
			}
			TLDriveEffectSetting setting = effect.driveEffectSetting();
			if (setting == null) {
				continue;
			}
			MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "%s = %g", pair.settingName, setting.get_realValue()));
			model.setAttributeValue(pair.settingName, setting.get_realValue());
		}
		ManagedObjectContext.sharedContext.commitChanges();
	}
	/**
	 * Asks the TX for the six drive effect values and for all settings of every channel setup id.
	 * Replies go to handleMessage. Needs confirmed run mode, an available link, and a vehicle with
	 * a unique id and a model.
	 */
	public void fetchDriveEffectAndChannelSetup()
	{
		// Values can't be fetched while a mode change is pending or while in config mode
		if (pendingSystemMode != null || lastKnownSystemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG)
		{
			MainViewModel.i.log(Log.WARN, TAG, "We can't fetch drive effects and channel setup in config mode");
			return;
		}

		MainViewModel.i.log(Log.INFO, TAG, "Fetching vehicle's drive effects and channel setup values from TX");

		if (!_linkAvailable) {
			return;
		}
		if (vehicle == null) {
			return;
		}
		if (vehicle.get_unique_id() == null) {
			return;
		}
		if (vehicle.get_model() == null) {
			return;
		}
		MainViewModel.i.log(Log.INFO, TAG, "Reading all drive effect and channel setup values from the TX...");
		if (!_linkAvailable) {
			return;
		}

		// Listen for responses
		addHandler(this, MessageDriveEffectGetValueResponse.class);
		addHandler(this, MessageChannelSetupGetValueResponse.class);

		// Fetch the current drive effect values
		GarmevelMessage.DriveEffect[] effects = new GarmevelMessage.DriveEffect[] {
				GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT,
				GarmevelMessage.DriveEffect.TRX_DRVEFF_BRAKING_PCT,
				GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO,
				GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_EXPO,
				GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_TRIM,
				GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY};

		// Requests are sent through the app's shared Link instance rather than this one.
		for (GarmevelMessage.DriveEffect eff : effects) {
			MessageDriveEffectGetValueRequest msgGetDriveEffect = new MessageDriveEffectGetValueRequest(eff);
			if (MainViewModel.i != null && MainViewModel.i.link != null) {
				MainViewModel.i.link.sendMessage(msgGetDriveEffect);
			}
		}

		// Fetch the current channel setup values
		GarmevelMessage.ChannelSetupId[] ids = GarmevelMessage.ChannelSetupId.values();

		for (GarmevelMessage.ChannelSetupId id : ids) {
			MessageChannelSetupGetValueRequest msgGetSetting = new MessageChannelSetupGetValueRequest();
			msgGetSetting.channelSetupId = id;
			msgGetSetting.channelSettingId = GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_ALL;
			if (MainViewModel.i != null && MainViewModel.i.link != null) {
				MainViewModel.i.link.sendMessage(msgGetSetting);
			}
		}
	}

    /**
     * Writes the app's values to the TX: the six drive effects, the channel settings of the first
     * five channels, and finally the steering percent again from the model. Needs confirmed run
     * mode, an available link, and a vehicle with a unique id and a model.
     */
    public void propagateDriveEffectAndChannelSetup()
    {
        class Pair {
            public GarmevelMessage.DriveEffect driveEffect;
            public String settingName;
        }

        // We can't update anything while a system mode change is pending or in config mode
        if (this.pendingSystemMode != null || this.lastKnownSystemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
            MainViewModel.i.log(Log.WARN, TAG, "We can't update drive effects and channel setup in config mode");
            return;
        }

        // Update the TX with the current vehicle's drive effects and channel setups
        MainViewModel.i.log(Log.INFO, TAG, "Propagating vehicle's drive effects and channel setup values to TX");

        if (!this._linkAvailable)
            return;

        final TLVehicle vehicle = this.vehicle;

        if (vehicle == null) {
            return;
        }

        final String vehicle_uniqueId = vehicle.get_unique_id();

        if (vehicle_uniqueId == null) {
            return;
        }

        final TLVehicleModel vehicleModel = vehicle.get_model();

        if (vehicleModel == null) {
            return;
        }

        MainViewModel.i.log(Log.INFO, TAG, "Writing all drive effect and channel setup values to the TX...");

        // Write the steering, braking, sensitivity, trim and stability drive effect settings to the TX
        Pair [] pairs = new Pair [] {
                new Pair() {{ driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT; settingName = "steeringPercent"; }},
                new Pair() {{ driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_BRAKING_PCT; settingName = "brakingPercent"; }},
                new Pair() {{ driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO; settingName = "steeringSensitivity"; }},
                new Pair() {{ driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_EXPO; settingName = "throttleSensitivity"; }},
                new Pair() {{ driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_TRIM; settingName = "throttleTrim"; }},
                new Pair() {{ driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY; settingName = "stabilityPercent"; }},
        };

        for (Pair pair : pairs) {
            TLDriveEffect driveEffect = TLDriveEffect.driveEffectForId(pair.driveEffect);

            if (driveEffect != null) {
                TLDriveEffectSetting driveEffectSetting = driveEffect.driveEffectSetting();

                if (driveEffectSetting != null) {
                    MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "%s = %g", pair.settingName, driveEffectSetting.get_realValue()));
                    driveEffectSetting.updateHardwareSetting(driveEffectSetting.getDriveEffectId(), driveEffectSetting.get_realValue(), true);
                }
            }
        }

        // Propagate the channel setup settings of all 5 channels...

        for (int channelSetupIdInt = 0; channelSetupIdInt < 5; channelSetupIdInt++) {
            // The loop assumes that ChannelSetupId has at least five values and that the first
            // five are the channels handled here.
            GarmevelMessage.ChannelSetupId channelSetupId = GarmevelMessage.ChannelSetupId.values()[channelSetupIdInt];

            // Move any stored channel setup values for this channel into the model's attributes, then delete the stored setup
            TLChannelSetup channelSetup = vehicleModel.channelSetupForId(channelSetupId);

            // Values still held in an old TLChannelSetup are copied into the chNumber attributes,
            // ch1 to ch5, and the old object is deleted before the store is read.
            if (channelSetup != null) {
                String number = String.valueOf(channelSetupIdInt + 1);

                vehicleModel.setAttributeValue("ch" + number + "ServoReverse", channelSetup.userValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_REVERSED));
                vehicleModel.setAttributeValue("ch" + number + "EndPointHigh", channelSetup.userValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_HIGH_ENDPT_PWM));
                vehicleModel.setAttributeValue("ch" + number + "EndPointLow", channelSetup.userValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_LOW_ENDPT_PWM));
                vehicleModel.setAttributeValue("ch" + number + "Trim", channelSetup.userValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_TRIM_PWM));
                vehicleModel.setAttributeValue("ch" + number + "SubTrim", channelSetup.userValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_SUBTRIM_PWM));

                ManagedObjectContext.sharedContext.deleteObject(channelSetup);
            }

            // Send the stored values to the TX...
            TLVehicleModel.ChannelSetupStore channelSetupStore = vehicleModel.channelSetupStoreForId(channelSetupId);

            // Channels 3, 4 and 5 only get their reversed setting sent
            boolean reversedOnly = channelSetupId == GarmevelMessage.ChannelSetupId.eChannel_Channel3 ||
                                   channelSetupId == GarmevelMessage.ChannelSetupId.eChannel_Channel4 ||
                                   channelSetupId == GarmevelMessage.ChannelSetupId.eChannel_Channel5;

            // Each position is sent under the ChannelSettingId with the same ordinal, so this
            // array must follow the enum's order: reversed, trim, subtrim, low, high, mid.
            float storeSettings[] = new float[] {
                    channelSetupStore.reversed,
                    channelSetupStore.trim,
                    channelSetupStore.subtrim,
                    channelSetupStore.loEndPt,
                    channelSetupStore.hiEndPt,
                    channelSetupStore.midEndPt
            };

            // Settings are sent from the last index down to 0; for channels 3 to 5 only the
            // reversed setting goes out.
            for (int channelSettingIdInt = storeSettings.length - 1; channelSettingIdInt >= 0; channelSettingIdInt--) {
                GarmevelMessage.ChannelSettingId channelSettingId = GarmevelMessage.ChannelSettingId.values()[channelSettingIdInt];

                if (reversedOnly && channelSettingId != GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_REVERSED)
                    continue;

                if (channelSettingIdInt >= storeSettings.length)
                    continue;

                float channelSettingUserValue = TLChannelSetup.convertUserValue(storeSettings[channelSettingIdInt], channelSettingId);

                MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Propagating Channel %s for setting %s with value %f", channelSetupId.name(), channelSettingId.name(), channelSettingUserValue));

                // The user value is converted to the TX scale with convertUserValue and truncated
                // to an int.
                GarmevelMessage message = new MessageChannelSetupSetValueRequest(channelSetupId, channelSettingId, (int)channelSettingUserValue, true);
                boolean sent = this.sendMessage(message);

                // The reply handler is registered once per class no matter how many requests
                // succeed, and it removes itself on the first reply. A failed send still posts the
                // propagated notification.
                if (sent) {
                    this.addHandler(this, MessageChannelSetupSetValueResponse.class);
                }
                else {
                    MainViewModel.i.notificationCenter.postNotificationName("TLChannelSetupPropagatedNotification");
                }
            }
        }

        // Finally, write the model's steering percent to the steering percent drive effect

        TLDriveEffect driveEffect = TLDriveEffect.driveEffectForId(GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT);

        // The steering percent is written last from the model's field, overriding whatever the
        // drive effect setting held.
        if (driveEffect != null) {
            TLDriveEffectSetting driveEffectSetting = driveEffect.driveEffectSetting();

            if (driveEffectSetting != null) {
                driveEffectSetting.set_realValue(vehicleModel.get_steeringPercent()); // Use the model's steering percent
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "steeringPercent = %g", driveEffectSetting.get_realValue()));
                driveEffectSetting.updateHardwareSetting(driveEffectSetting.getDriveEffectId(), driveEffectSetting.get_realValue(), true);
            }
        }
    }

    /**
     * Closes any open capture or playback file and clears the references; close errors are only
     * recorded.
     */
    private void resetTelemetryFiles()
    {
        if (_rawTelemetryPlaybackFile != null) {
            try {
                _rawTelemetryPlaybackFile.close();
            } catch (IOException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            _rawTelemetryPlaybackFile = null;
        }

        if (_rawTelemetryCaptureFile != null) {
            try {
                _rawTelemetryCaptureFile.close();
            } catch (IOException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            _rawTelemetryCaptureFile = null;
        }
    }
    /**
     * Reopens the telemetry files for the current settings. Playback is used when it is enabled
     * and a file name is set; otherwise capture, if enabled, creates a new timestamped ".telem"
     * file. Files open only while the RX is connected.
     */
    private void processRawTelemetryState()
    {
        this.resetTelemetryFiles();

        this.capturingRawTelemetry = MainViewModel.i.sharedSettings.getBoolean("kKey_Testing_CaptureTelemetry", false);
        this.playingRawTelemetry = MainViewModel.i.sharedSettings.getBoolean("kKey_Testing_PlaybackTelemetry", false);

        // Files are only opened while the receiver is connected
        if (!this._rxConnected) {
            return;
        }

        String filePathForPlaybackOrCapture = null;
        String fileName = MainViewModel.i.sharedSettings.getString("kKey_Testing_TelemetryFileName", null);

        if (fileName != null && !fileName.isEmpty()) {
            filePathForPlaybackOrCapture = MainViewModel.i.getCommsFolderPath() + "/" + fileName;
        }

        if (!this.playingRawTelemetry || filePathForPlaybackOrCapture == null) {
            if (this.capturingRawTelemetry) {
                Date now = new Date();
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                String dateString = dateFormatter.format(now);
                String filename = String.format("%s.telem", dateString);
                filePathForPlaybackOrCapture = MainViewModel.i.getCommsFolderPath() + "/" + filename;
                File file = new File(filePathForPlaybackOrCapture);

                try {
                    _rawTelemetryCaptureFile = new RandomAccessFile(file, "rw");

                    // The capture starts with one '#' line per sensor instance of the model, which
                    // playback skips.
                    for (TLSensorInstance sensorInstance : this.vehicle.get_model().get_sensorInstances()) {
                        try {
                            String sensorInfo = String.format(Locale.US, "# name:\"%s\" device:\"%d\" slot:\"%d\" active:\"%s\"\n", sensorInstance.get_name(), sensorInstance.get_deviceValue(), sensorInstance.get_slotValue(), sensorInstance.get_activeValue() ? "YES" : "NO");
                            _rawTelemetryCaptureFile.write(sensorInfo.getBytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } else {
            File file = new File(filePathForPlaybackOrCapture);

            // A missing playback file leaves playback inactive, with no file open.
            if (file.exists()) {
                try {
                    _rawTelemetryPlaybackFile = new RandomAccessFile(file, "r");
                } catch (IOException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Writes each "node-bucket" data log to its own file, with payloads in unwrapped transaction
     * order, then clears every log and the per-node counters.
     */
    private void saveDataLog()
    {
        if (_dataLogDict.isEmpty())
            return;

        List<String> logFilenames = new ArrayList<>(_dataLogDict.keySet());
        for (String logFilename : logFilenames) {
            HashMap<Integer, byte[]> logMap = _dataLogDict.get(logFilename);

            if (logMap != null && !logMap.isEmpty()) {
                Date now = new Date();
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                String dateString = dateFormatter.format(now);
                // File names follow "datalog_" plus a yyyyMMdd_HHmmss stamp plus the node-bucket
                // key plus ".dat".
                String filename = String.format("datalog_%s_%s.dat", dateString, logFilename);
                String filePath = MainViewModel.i.getDataLogFolderPath() + filename;
                File file = new File(filePath);

                try {
                    RandomAccessFile raFile = new RandomAccessFile(file, "rw");

                    List<Integer> tickMarks = new ArrayList<>(logMap.keySet());
                    Collections.sort(tickMarks);

                    for (Integer tickMark : tickMarks) {
                        byte[] payloadBytes = logMap.get(tickMark);
                        try {
                            raFile.write(payloadBytes);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    try {
                        raFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    logMap.clear();
                    _dataLogDict.remove(logFilename);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        // Reset the data logs and the transaction counters
        _dataLogDict.clear();

        // Resets all 16 per-node counters, so the next data log starts unwrapping from zero.
        for (int i = 0; i < 16; i++) {
            _transactionFlipCount[i] = 0;
            _transactionLast[i] = 0;
        }
    }


    // region UI Property Observation

    @Override
    public void handleNotification(String notificationName, HashMap<String, Object> userInfo) {
        // A telemetry settings change reopens the capture or playback files on the UI thread.
        if ("TLTelemetrySettingsChangedNotification".equals(notificationName)) {
            MainActivity mainActivity = MainViewModel.i.getMainActivity();

            if (mainActivity != null) {
                mainActivity.runOnUiThread(this::processRawTelemetryState);
            }
        }
    }

    // endregion

    // region UploadOperation
    private static class UploadOperation extends AsyncTask<String, Void, String> {

        /**
         * Runs on the AsyncTask background thread. It uploads one comm log as a multipart POST,
         * reads the reply text, and renames the file ".accepted" or ".rejected" according to
         * whether the reply contains "<success>". Each rename is followed by processCommLogs for
         * the next file. Returns the reply text, or "" when nothing was read.
         */
        @Override
        protected String doInBackground(String... commFileNameArray) {
            String lineEnd = "\r\n";
            // The boundary string appears both in the Content-Type header and around the file
            // part, so the two must match.
            String boundary = "*****";
            String twoHyphens = "--";
            int bufferSize = 16*1024;
            String commFileName;

            if (commFileNameArray == null || commFileNameArray.length == 0) {
                return "";
            }

            String commFilesFolder = MainViewModel.i.getCommsFolderPath();

            commFileName = commFileNameArray[0];
            String commFilePath = commFilesFolder + "/" + commFileName;

            URL connectURL = null;
            try {
                connectURL = new URL("https://appdist.example/upload_comms.php");
            } catch (MalformedURLException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (connectURL == null) {
                return "";
            }

            File commLogFile = new File(commFilePath);

            // Open a HTTP connection to the URL
            HttpsURLConnection conn = null;
            try {
                conn = (HttpsURLConnection) connectURL.openConnection();
            } catch (java.net.UnknownHostException e) {
                e.printStackTrace();
                conn = null;
            } catch (IOException e) {
                MainViewModel.i.log(Log.DEBUG, "Link", String.format("Unable to open connection to server for file %s / reason: %s", commFileName, e.getLocalizedMessage()));
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                conn = null;
            }

            if (conn != null)
            {
                try {
                    conn.setDoInput(true); // Allow input
                    conn.setDoOutput(true); // Allow output
                    conn.setUseCaches(false); // Don't use a Cached Copy
                    conn.setRequestMethod("POST");

                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    conn.setRequestProperty("logfile", commFileName);
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                DataOutputStream outStream = null;
                FileInputStream fileStream = null;
                try {
                    // The body is one file part, copied in 16 KB chunks between the opening
                    // boundary and the closing boundary with two trailing hyphens.
                    outStream = new DataOutputStream(conn.getOutputStream());

                    outStream.writeBytes(twoHyphens + boundary + lineEnd);
                    outStream.writeBytes("Content-Disposition: form-data; name=\"logfile\";filename=\""+commFileName+"\"" + lineEnd);
                    outStream.writeBytes(lineEnd);

                    // Read file
                    fileStream = new FileInputStream(commLogFile);

                    // create a buffer
                    byte[] buffer = new byte[bufferSize];

                    // read file and write it into form...
                    int bytesRead = 0;

                    while((bytesRead = fileStream.read(buffer, 0, bufferSize)) > 0)
                    {
                        outStream.write(buffer, 0, bytesRead);
                    }

                    // send multipart form data necessary after file data...
                    outStream.writeBytes(lineEnd);
                    outStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    // close the file stream
                    fileStream.close();
                } catch (java.io.IOException e) {
                    MainViewModel.i.log(Log.DEBUG, "Link", String.format("Unable to send data for file %s / reason: %s", commFileName, e.getLocalizedMessage()));
                    e.printStackTrace();

                    if (!(e instanceof java.net.UnknownHostException)) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } finally {
                    if (fileStream != null) {
                        try {
                            fileStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                InputStream inputStream = null;
                try {
                    // A failed read leaves the file untouched, so the next processCommLogs call
                    // tries it again.
                    inputStream = conn.getInputStream();
                } catch (IOException e) {
                    MainViewModel.i.log(Log.DEBUG, "Link", String.format("Unable to read response for file %s / reason: %s", commFileName, e.getLocalizedMessage()));
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                MainActivity mainActivity = MainViewModel.i.getMainActivity();

                if (inputStream != null) {
                    String responseText = null;
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    int readBytesCount;
                    byte[] buffer = new byte[bufferSize];
                    String responseString;

                    try {
                        while ((readBytesCount = bufferedInputStream.read(buffer)) != -1) {
                            responseString = new String(buffer, 0, readBytesCount);
                            if (responseText == null) {
                                responseText = responseString;
                            } else {
                                responseText = responseText.concat(responseString);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    String statusString;
                    if (responseText == null || responseText.isEmpty()) {
                        MainViewModel.i.log(Log.WARN, "Link", String.format(Locale.US, "Invalid response when attempting to upload comm log file \"%s\"", commFileName));
                        if (mainActivity != null) {
                            mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity, "Invalid response for file", Toast.LENGTH_LONG).show());
                        }
                        statusString = String.format("Server provided no response for %s", commFileName);
                    } else if (responseText.contains("<success>")) {
                        MainViewModel.i.log(Log.DEBUG, "Link", String.format(Locale.US, "Successfully uploaded comm log file \"%s\"", commFileName));
                        if (mainActivity != null) {
                            mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity, "Successfully uploaded " + commFileName, Toast.LENGTH_LONG).show());
                        }
                        statusString = String.format("Server accepted %s", commFileName);

                        // Rename the uploaded file with an ".accepted" suffix, numbered if that name is taken
                        String rejectedName = commFilePath + ".accepted";
                        // If the suffixed name is taken, a number is appended and incremented
                        // until the name is free, for example ".accepted", then ".accepted1", then
                        // ".accepted2".
                        File rejectedFile = new File(rejectedName);
                        int tryThis = 0;
                        while (rejectedFile.exists()) {
                            rejectedName = commFilePath + ".accepted" + (++tryThis);
                            rejectedFile = new File(rejectedName);
                        }

                        if (commLogFile.renameTo(rejectedFile)) {
                            MainViewModel.i.link.processCommLogs();
                        }
                    } else {
                        MainViewModel.i.log(Log.WARN, "Link", String.format(Locale.US, "Failed to upload comm log file \"%s\". Response: %s", commFileName, responseText));
                        if (mainActivity != null) {
                            mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity, "Failed to upload " + commFileName, Toast.LENGTH_LONG).show());
                        }
                        statusString = String.format("Server rejected %s (%s)", commFileName, responseText);

                        // Rename the rejected file with a ".rejected" suffix, numbered if that name is taken
                        String rejectedName = commFilePath + ".rejected";
                        File rejectedFile = new File(rejectedName);
                        int tryThis = 0;
                        while (rejectedFile.exists()) {
                            rejectedName = commFilePath + ".rejected" + (++tryThis);
                            rejectedFile = new File(rejectedName);
                        }

                        if (commLogFile.renameTo(rejectedFile)) {
                            MainViewModel.i.link.processCommLogs();
                        }
                    }

                    MainViewModel.i.log(Log.DEBUG, "Link", String.format("CommLog: %s", statusString));
                    conn.disconnect();
                    return responseText;
                } else {
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity, "Failed to connect", Toast.LENGTH_LONG).show());
                    }
                    conn.disconnect();
                }
            }

            return "";
        }

        /**
         * Runs on the UI thread after the upload and only logs a non-empty reply body.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null && !result.isEmpty()) {
                MainViewModel.i.log(Log.DEBUG, "Link", String.format(Locale.US, "XML log files response body: %s", result));
            }
        }
    }
}
