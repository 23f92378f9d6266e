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

/**
 * Owns the link to the transmitter. It registers itself as the handler for its own response types,
 * observes telemetry-setting notifications, and acts as the delegate of its Transport. It also
 * runs a periodic timeout check on a timer thread.
 */
public class Link implements GarmevelMessage.GarmevelMessageHandler, NotificationObserver, Transport.TransportLayerDelegate
{
    protected final String TAG = getClass().getSimpleName();

    /**
     * The timeout and update intervals below are in seconds. They are multiplied by 1000 where a
     * java.util.Timer needs milliseconds.
     */
    private static final double kGetDeviceInfoTimeoutInterval           = 2.0;

    private static final double kGetRxTelemetryExtraStreamTimeoutInterval           = 2.5;
    private static final double kGetEscTelemetryStreamTimeoutInterval               = 2.5;
    private static final double kGetExp2TelemetryStreamTimeoutInterval              = 2.5;
    private static final double kNetworkMessageWaitTimeoutInterval                  = 0.5;
    private static final double kNetworkMessageWaitUpdateInterval                   = 0.25;
    private static final double kIncomingMessageUpdateInterval              = 0.02;
    private static final double kOutgoingMessageUpdateInterval              = 0.025;
    /**
     * Drives the update timer: 1000 × 0.1 gives a first run after 100 ms and a 100 ms period.
     */
    private static final double kTelemetryTimeoutInterval                   = 0.1;
    /**
     * The cast keeps the bit pattern 0xAA; read as a signed Java byte it is -86.
     */
    private final byte kTLBARTLinkLoopbackTestValue   = (byte)0xAA;
    private static final String kURL_CommsUpload = "https://distribution.example/upload_comms.php";

    public enum ModelSelectionState
    {
        ModelSelectionNotRequired,
        ModelSelectionRequired,
        ModelSelectionNotified
    }

    private ArrayList<String> _commStrings;
    private boolean _initialized;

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
    public GarmevelMessage.BoardType    rxBoardType;
    public GarmevelMessage.BoardType    activeBoardType;
    public GarmevelMessage.BoardType    auxBoardType;
    public GarmevelMessage.BoardType    escBoardType;

    public TLVehicle    vehicle                        = null;
    public TLHWReceiver receiver                       = null;

    private boolean _linkAvailable                  = false;
    public boolean gpsActive                        = false;
    public GarmevelMessage.Mode     lastKnownMode                   = GarmevelMessage.Mode.TRX_MODE_MAIN;
    public boolean  recordingDashboardTelemetry     = false;
    public boolean  overrideTXValues                = false;
    public boolean  dtsResultsBroadcastEnabled      = false;
    public boolean  rxRevision0                     = false;
    public boolean  rxRevisionFF                    = false;

    public String   modelSelectionMessage           = null;
    public ModelSelectionState modelSelectionState;
    public boolean  switchViewShowing               = false;
    public boolean  firmwareUpdateRequired;
    public boolean  exp2InDownloader;
    public long     linkTime;

    public final ArrayList<String> textLogArray                = new ArrayList<>();

    private final HashMap<String, HashMap<Integer, byte[]>> _dataLogDict = new HashMap<>();

    private final int[] _transactionFlipCount                   = new int[16];
    private final int[] _transactionLast                        = new int[16];

    /**
     * Non-fair locks: waiting threads are not granted the lock in arrival order.
     */
    private final ReentrantLock _handlerMapLock                      = new ReentrantLock(false);
    private final HashMap<String, ArrayList<GarmevelMessage.GarmevelMessageHandler>> _handlerMap                      = new HashMap<>();
    private double _startTime;

    public GarmevelMessage.GarmevelMessageHandler onlyAllowedSender;


    private boolean _testingLink                    = false;
    private boolean _rxConnected                    = false;
    private boolean _rxRadioConnected               = false;
    private boolean _expConnected                   = false;

    private boolean _dtsConnected                   = false;
    private boolean _dtfConnected                   = false;
    private boolean _escConnected                   = false;
    private boolean _spsConnected                   = false;
    private boolean _exp2Connected                  = false;
    private boolean _spsInBootloader                = false;
    private boolean _escInDownloader                = false;

    public MessageNetwork.EscInfoResponse escInfoResponse    = null;
    public GarmevelMessage.SystemMode pendingSystemMode             = null;
    private String _lastSyncedReceiver           = null;
    public GarmevelMessage.SystemMode lastKnownSystemMode           = GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN;

    private TLVehicle _pendingVehicle                    = null;
    private boolean                _resetReceiver                      = false;
    private boolean                _refreshInfoInRunMode               = false;

    public  boolean capturingRawTelemetry           = false;
    public  boolean spsPanelAvailableOffline        = false;
    public  boolean playingRawTelemetry             = false;
    private RandomAccessFile _rawTelemetryCaptureFile                   = null;
    private RandomAccessFile _rawTelemetryPlaybackFile                  = null;

    public MessageNetwork.PeerType escPeerType                     = null;

    public long escFaultCount                       = 0;
    private boolean _silentProgram;

    public TLDTSModeSettings         activeDTSSettings                            = null;

    public DriveEffectsHandler       driveEffectsHandler                          = null;
    public ChannelSetupHandler       channelSetupHandler                          = null;
    public TelemetryDemux            telemetryDemux                               = null;
    public final Transport transport;

    public LinkLogger linkLogger = null;
    private final ReentrantLock                            _incomingMessageQueueLock                     = new ReentrantLock(false);
    /**
     * Each call on the synchronized list is atomic on its own. A sequence of calls, such as check
     * then remove, needs the matching lock held around it.
     */
    private final List<GarmevelMessage>                       _incomingMessageQueue                         = Collections.synchronizedList(new ArrayList<GarmevelMessage>());
    private final ReentrantLock                            _outgoingMessageQueueLock                     = new ReentrantLock(false);
    private final List<GarmevelMessage>                       _outgoingMessageQueue                         = Collections.synchronizedList(new ArrayList<GarmevelMessage>());
    private final ReentrantLock                            _networkMessageWaitingQueueLock               = new ReentrantLock(false);
    private final List<MessageNetwork>                         _networkMessageWaitingQueue                   = Collections.synchronizedList(new ArrayList<MessageNetwork>());

    private Handler                                _modelSelectionRequiredHandler = null;

    private double _lastRxStandardTelemetryRequestTime            = 0.0;
    /**
     * Non-daemon timers: each one owns a thread that keeps running until the timer is cancelled.
     */
    private Timer                                   _rxTelemetryStandardRequestTimer                   = new Timer(false);
    private Timer                                   _rxTelemetryExtraRequestTimer                      = new Timer(false);
    private Timer                                   _exp2TelemetryRequestTimer                         = new Timer(false);
    private Timer                                   _escTelemetryRequestTimer                          = new Timer(false);
    private Timer                                   _networkMessageTimeoutTimer                        = new Timer(false);
    private Timer                                   _incomingMessageTimeoutTimer                       = new Timer(false);
    private Timer                                   _outgoingMessageTimeoutTimer                       = new Timer(false);

    private int                                _sendModelInfoCurrentIndex                    = 0;
    private int                                _sendModelInfoNextIndex                       = 0;
    private byte[]                                        _sendModelInfoData                            = null;
    private double                            _sendModelInfoToRXTimeoutTimeRemaining        = 0.0;
    private int                                _sendModelInfoToRXTimeoutRetries              = 0;

    private int                                _sendModelInfo2CurrentIndex                    = 0;
    private int                                _sendModelInfo2NextIndex                       = 0;
    private byte[]                                        _sendModelInfo2Data                            = null;
    private double                            _sendModelInfo2ToRXTimeoutTimeRemaining        = 0.0;
    private int                                _sendModelInfo2ToRXTimeoutRetries              = 0;


    private double                            _sendSetModelTypeToTXTimeoutTimeRemaining     = 0.0;
    private int                                _sendSetModelTypeToTXTimeoutRetries           = 0;

    private int                                _sendTXConfigCurrentIndex                     = 0;
    private int                                _sendTXConfigNextIndex                        = 0;
    private byte[]                                        _sendTXConfigData                             = null;
    private double                            _sendTXConfigToRXTimeoutTimeRemaining         = 0.0;
    private int                                _sendTXConfigToRXTimeoutRetries               = 0;

    private double                            _setSystemModeTimeoutTimeRemaining            = 0.0;
    private int                                _setSystemModeTimeoutRetries                  = 0;
    private double                            _deviceInfoRequestTimeoutTimeRemaining        = 0.0;
    private double                            _sendRXRadioInfoTimeoutTimeRemaining          = 0.0;
    private int                                _sendRXRadioInfoTimeoutRetries                = 0;

    private Timer                                   _updateTimer                            = new Timer(false);
    private double                            _lastUpdateTime                               = 0.0;
    private double                            _lastRXActionCheckTime                        = 0.0;

    private ProvisionSynchronizer provisionSynchronizer;

    public Link()
    {
        // The transport gets this Link as its delegate and is created once per Link, since the
        // field is final.
        transport = new Transport(this);
    }

    /**
     * Sets up handlers, the active vehicle, transport, telemetry, provisioning and the update
     * timer. Returns true at once if already initialized. Returns false, leaving _initialized
     * unset so a later call can retry, when shared settings are not available yet.
     */
    public boolean initialize()
    {
        if ( _initialized )
        {
            return true;
        }

        final SharedPreferences defaults = MainViewModel.i.sharedSettings;
        if( defaults == null )
        {
            return false;
        }

        // Starts as unavailable until the link is confirmed.
        setLinkAvailable(false);

        receiver = null;

        // These registrations are undone in close() by removeHandler(this).
        addHandler(this, MessageNetwork.class);
        addHandler(this, MessageCompletionResponse.class);
        addHandler(this, MessageSetSystemModeResponse.class);
        addHandler(this, MessageTestLoopbackResponse.class);
        addHandler(this, MessageGetRxGuidResponse.class);
        addHandler(this, MessageGetModelTypeResponse.class);
        addHandler(this, MessageGetModeResponse.class);
        addHandler(this, MessageNewModelLinked.class);
        addHandler(this, MessageSwitchLinkResponse.class);

        // Removed again in close() through removeObserver(this).
        MainViewModel.i.notificationCenter.addObserver( this, "TLTelemetrySettingsChangedNotification" );

        channelSetupHandler = new ChannelSetupHandler();
        driveEffectsHandler = new DriveEffectsHandler();

        TLVehicle vehicle = null;
        String currentVehicle = defaults.getString( "currentVehicle", null );
        if( currentVehicle != null && !currentVehicle.isEmpty() )
        {
            vehicle = TLVehicle.vehicleWithUniqueIdentifier( currentVehicle );
            if( vehicle == null )
            {
                // Drops a stored identifier that no longer matches a vehicle, so the next start
                // does not look it up again.
                defaults.edit().remove("currentVehicle").apply();
            }
        }
        if( vehicle == null )
        {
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
        // With no stored or existing vehicle, one is created from the default model version. If
        // creation returns null, no vehicle is set here.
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

        transport.connect();

        // Commits any vehicle created or selected above before the rest of setup continues.
        ManagedObjectContext.sharedContext.commitChanges();

        telemetryDemux = new TelemetryDemux();
        // Each initialize starts from run mode, whatever mode was last seen.
        lastKnownSystemMode = GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN;

        provisionSynchronizer = new ProvisionSynchronizer(this);
        provisionSynchronizer.initialize();

        // The testing switches take effect only in tester mode; otherwise the stored preferences
        // are ignored.
        capturingRawTelemetry      = MainViewModel.i.testerMode() && defaults.getBoolean( "kKey_Testing_CaptureTelemetry", false );
        playingRawTelemetry        = MainViewModel.i.testerMode() && defaults.getBoolean( "kKey_Testing_PlaybackTelemetry", false );
        spsPanelAvailableOffline   = MainViewModel.i.testerMode() && defaults.getBoolean( "kKey_Testing_EnableSPSOffline", false );

        String dtsConfig = defaults.getString( "kKey_DTS_Setting_Current_Guid", null );

        if( dtsConfig != null && !dtsConfig.isEmpty() )
        {
            activeDTSSettings = TLDTSModeSettings.configurationForGUID( dtsConfig );
        }
        // Falls back to the shared configuration when no GUID is stored or the stored one matches
        // nothing.
        if( activeDTSSettings == null )
        {
            activeDTSSettings = TLDTSModeSettings.sharedConfiguration();

            // Stores the shared configuration's trimmed GUID so the next initialize looks it up by
            // that key. An empty or null GUID is not stored.
            if( activeDTSSettings != null && (dtsConfig = activeDTSSettings.get_guid()) != null && !dtsConfig.isEmpty() )
            {
                dtsConfig = dtsConfig.trim();
                defaults.edit().putString( "kKey_DTS_Setting_Current_Guid", dtsConfig ).apply();
            }
        }

        // Set before processCommLogs() and the timer start, so close() will run its teardown even
        // if a later step fails.
        _initialized = true;

        processCommLogs();

        // A cancelled java.util.Timer cannot schedule again, so the old timer is cancelled and a
        // new one is created.
        closeTimer( _updateTimer );
        _lastUpdateTime = 0.0;
        TimerTask updateTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the timer thread while holding the Link monitor. This serializes
                // updateTimeout() with any other code that synchronizes on this Link.
                synchronized( Link.this )
                {
                    updateTimeout();
                }
            }
        };
        _updateTimer    = new Timer(false);
        _updateTimer.schedule( updateTimerTask, (long) (1000.0 * kTelemetryTimeoutInterval), (long) (1000.0 * kTelemetryTimeoutInterval) );

        return true;
    }

    /**
     * cancel() stops future runs but does not interrupt a task already running. purge() removes
     * the cancelled tasks from the timer's queue.
     */
    private void closeTimer( final Timer timer )
    {
        timer.cancel();
        timer.purge();
    }

    /**
     * Tears down timers, handlers, queues, telemetry, provisioning and transport. Does nothing if
     * initialize() never completed.
     */
    public void close()
    {
        if( !_initialized )
        {
            return;
        }

        closeTimer( _rxTelemetryExtraRequestTimer );
        closeTimer( _escTelemetryRequestTimer );
        removeHandler(this);
        MainViewModel.i.notificationCenter.removeObserver( this );

        closeTimer( _outgoingMessageTimeoutTimer );
        // Only the owning thread may unlock a ReentrantLock; any other thread gets
        // IllegalMonitorStateException. One unlock() releases one hold, so a lock held twice stays
        // held.
        if( _outgoingMessageQueueLock.isHeldByCurrentThread() )
        {
            _outgoingMessageQueueLock.unlock();
        }
        // Pending outgoing messages are discarded, not sent.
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

        if ( transport != null )
        {
            // Disconnects before closing the transport.
            transport.disconnect();
            transport.close();
        }
    }

}
