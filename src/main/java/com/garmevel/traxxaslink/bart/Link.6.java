package com.garmevel.traxxaslink.bart;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.util.StringUtil;
import com.garmevel.traxxaslink.util.TimeUtil;
import com.garmevel.traxxaslink.util.GarmevelCRC;
import com.garmevel.traxxaslink.util.Version;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bridges the transport to message handlers. Three timers drive it: an outgoing queue sent one
 * message per 25 ms tick, an incoming queue dispatched one message per 20 ms tick, and a waiting
 * list of reliable network messages checked every 250 ms for retries. The timer tasks synchronize
 * on this object, so they never run at the same time.
 */
public class Link implements Transport.TransportLayerDelegate, GarmevelMessage.GarmevelMessageHandler, NotificationObserver {

    protected final String TAG = getClass().getSimpleName();

    private final HashMap<String, ArrayList<GarmevelMessage.GarmevelMessageHandler>> _handlerMap;
    private final ReentrantLock _handlerMapLock;

    public final Transport transport;
    public boolean firmwareUpdateRequired;
    public boolean rxRevisionFF;
    public boolean rxRevision0;
    public GarmevelMessage.SystemMode pendingSystemMode;
    public GarmevelMessage.SystemMode lastKnownSystemMode;

    public enum ModelSelectionState {
        ModelSelectionNotRequired,
        ModelSelectionRequired,
        ModelSelectionNotified
    }
    public ModelSelectionState modelSelectionState;
    private Handler _modelSelectionRequiredHandler;

    public MessageNetwork.EscInfoResponse escInfoResponse;
    public Version spsVersion;

    private boolean _rxConnected;
    private boolean _rxRadioConnected;
    private boolean _linkAvailable;
    private boolean _testingLink;
    private Timer _incomingMessageTimeoutTimer;
    private Timer _outgoingMessageTimeoutTimer;
    private Timer _networkMessageTimeoutTimer;

    public boolean capturingRawTelemetry;
    public boolean playingRawTelemetry;
    private RandomAccessFile _rawTelemetryCaptureFile;
    private RandomAccessFile _rawTelemetryPlaybackFile;

    private ArrayList<String> _commStrings;
    private double _startTime;

    public TelemetryDemux telemetryDemux;

    private double _sendRXRadioInfoTimeoutTimeRemaining;
    private int _sendRXRadioInfoTimeoutRetries;
    private final ReentrantLock _incomingMessageQueueLock;
    private final List<GarmevelMessage> _incomingMessageQueue;
    private final ReentrantLock _outgoingMessageQueueLock;
    private final List<GarmevelMessage> _outgoingMessageQueue;

    private final ReentrantLock _networkMessageWaitingQueueLock;
    private final List<MessageNetwork> _networkMessageWaitingQueue;
    private ProvisionSynchronizer provisionSynchronizer;

    /**
     * Sends at most one queued message per call, oldest first. If the transport is down, the
     * message stays queued for a later tick.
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
            // The timeout clock and retry count start at the first send. The retry timer measures
            // its 0.5 s wait from here.
            networkMessage.lastSendTimeInterval = TimeUtil.elapsedTimeSeconds();
            networkMessage.retryCount = 0;
            // Only reliable messages with at least 10 bytes of transparent data are tracked for a
            // response. Shorter data carries no datagram or node header to match a reply against.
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

        // Locking on the transport keeps these bytes from interleaving with any other sender that
        // locks it too.
        synchronized (transport) {
            byte[] messageData;

            messageData = message.getMessageData();
            if (messageData != null && messageData.length > 0) {
                transport.sendPacketData(messageData);
                if (_commStrings != null) {
                    double now;
                    String s;

                    now = TimeUtil.elapsedTimeSeconds() - _startTime;

                    // Tab-separated log columns: elapsed seconds to three decimals, direction,
                    // byte length, command code, two empty columns, then the packet as hex.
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

        // The head is removed only after it has been sent, so a message stays visible in the queue
        // while it is being sent.
        _outgoingMessageQueueLock.lock();
        if (!_outgoingMessageQueue.isEmpty()) {
            _outgoingMessageQueue.remove(0);
        }
        _outgoingMessageQueueLock.unlock();
    }

    // TransportLayerDelegate

    @Override
    public void transportAvailabilityChanged(Transport transport, boolean available) {
        // These flags are reset on every availability change, whether the link is going up or
        // down.
        firmwareUpdateRequired = false;
        modelSelectionState = ModelSelectionState.ModelSelectionNotRequired;
        MainViewModel.instance.log(Log.INFO, TAG, "transportAvailabilityChanged: " + available);

        rxRevision0 = false;
        rxRevisionFF = false;

        pendingSystemMode = null;
        lastKnownSystemMode = null;

        // The timers are set up only on the transition to available. A repeated "available" while
        // already linked skips this block and only clears the testing flag.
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

            TimerTask networkMessageTimeoutTask = new TimerTask() {
                @Override
                public void run() {

                    // This lock serializes the retry check with the other two timer tasks, which
                    // lock the same object.
                    synchronized (Link.this) {

                        if (_linkAvailable) {
                            double now;

                            now = TimeUtil.elapsedTimeSeconds();

                            _networkMessageWaitingQueueLock.lock();

                            Iterator<MessageNetwork> iterator = _networkMessageWaitingQueue.iterator();
                            while (iterator.hasNext()) {
                                MessageNetwork tempMessage;
                                MessageNetwork.DatagramHeader dgh;
                                MessageNetwork.NodeHeader nh;

                                tempMessage = iterator.next();
                                // A message is resent only after 0.5 s without a reply. With a 250
                                // ms tick, the actual wait falls between 0.5 s and about 0.75 s.
                                if (now - tempMessage.lastSendTimeInterval < 0.5) {
                                    continue;
                                }

                                dgh = tempMessage.getDatagramHeader();
                                nh = tempMessage.getNodeHeader();

                                if (dgh != null && nh != null) {
                                    String logMessage;
                                    String nodeName;

                                    // check retry counter
                                    nodeName = MessageNetwork.nameForNode(dgh.destAddress.nodeType);

                                    // With a retryLimit of 3, the message goes out once plus three
                                    // retries. It is dropped at the first check at least 0.5 s
                                    // after the last retry.
                                    if (tempMessage.retryCount >= tempMessage.retryLimit) {

                                        logMessage = String.format(
                                                Locale.US,
                                                "NetworkMsg: Timed out waiting for a response [to: %s / packetId: %d(0x%04x) / transId: %d / retries: %d / expectedPacketId: %d(0x%04x)]",
                                                nodeName,
                                                nh.packetId, nh.packetId,
                                                nh.transactionId,
                                                tempMessage.retryCount,
                                                tempMessage.responsePacketId, tempMessage.responsePacketId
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
                                            tempMessage.retryCount + 1,
                                            tempMessage.retryLimit
                                    );
                                    MainViewModel.instance.log(Log.WARN, TAG, logMessage);

                                    // resend message
                                    tempMessage.transparentData[8] = (byte)MessageNetwork.incrementSequenceNumberForNode(dgh.destAddress.nodeType);
                                    // The CRC covers the whole transparent data, including the
                                    // checksum slot, so the slot is zeroed before computing. The
                                    // receive side uses the same rule.
                                    tempMessage.transparentData[5] = 0;
                                    tempMessage.transparentData[5] = (byte)(GarmevelCRC.Crc8(0, tempMessage.transparentData) & 0xff);
                                    byte[] messageData = tempMessage.getMessageData();
                                    if (messageData != null && messageData.length > 0) {
                                        transport.sendPacketData(messageData);
                                    }
                                    tempMessage.retryCount++;
                                    tempMessage.lastSendTimeInterval = now;

                                    // At most one message is resent per tick. Other overdue
                                    // messages wait for later ticks.
                                    break;
                                }
                            }
                            _networkMessageWaitingQueueLock.unlock();
                        }
                    }
                }
            };
            // Non-daemon timer, so its thread keeps running until closeTimer cancels it.
            _networkMessageTimeoutTimer = new Timer(false);
            _networkMessageTimeoutTimer.schedule(networkMessageTimeoutTask, 250, 250); // every 1/4 second.

            // outgoing timer
            _outgoingMessageQueueLock.lock();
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

            TimerTask incomingMessageTimeoutTask = new TimerTask() {
                @Override
                public void run() {

                    synchronized (Link.this) {
                        AtomicReference<GarmevelMessage> messageAtomic = new AtomicReference<>();
                        _incomingMessageQueueLock.lock();

                        // Takes the oldest message that may be handled now. While the link is
                        // testing, network messages are skipped but left in the queue, so later
                        // non-network messages can pass them.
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
                            // A network message that fails its checksum is not dispatched, but it
                            // is still removed from the queue below.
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

                            // Handlers are looked up by the exact runtime class name, so handlers
                            // registered for a superclass do not receive subclasses.
                            String key = message.getClass().getName();

                            _handlerMapLock.lock();
                            handlerArray = _handlerMap.get(key);
                            // An empty handler list is treated the same as no handlers at all.
                            if (handlerArray != null && handlerArray.isEmpty()) {
                                handlerArray = null;
                            }
                            if (handlerArray != null) {
                                // A copy is taken under the lock, so the handlers run on the UI
                                // thread without holding the lock. Later registration changes do
                                // not affect this dispatch.
                                handlerArray = new ArrayList<>(handlerArray);
                            }
                            _handlerMapLock.unlock();

                            if (handlerArray != null) {
                                MainActivity mainActivity;
                                final ArrayList<GarmevelMessage.GarmevelMessageHandler> finalHandlerArray;

                                mainActivity = MainViewModel.instance.getMainActivity();
                                // With no activity, the message is dropped without being handled.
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
                        // The message is removed whether or not it was handled, so each message is
                        // processed once.
                        _incomingMessageQueue.remove(message);
                        _incomingMessageQueueLock.unlock();
                    }

                }
            };
            _incomingMessageTimeoutTimer = new Timer(false);
            _incomingMessageTimeoutTimer.schedule(incomingMessageTimeoutTask, 20, 20); // every 20 milliseconds

            // Start communication logging, if needed.
            _startTime = TimeUtil.elapsedTimeSeconds();
            // _startTime is set first, so log timestamps count from the moment the link came up.
            startCommLogging();

            _testingLink = false;

            // The link test begins only after the queues are cleared and all three timers are
            // running.
            beginLinkTest();
        } else if (_linkAvailable) {
            telemetryDemux.close();

            // link is going down

            if (_modelSelectionRequiredHandler != null) {
                // Pending model-selection callbacks are cancelled so none fire after the link is
                // down.
                _modelSelectionRequiredHandler.removeCallbacksAndMessages(null);
            }

            provisionSynchronizer.cancelSyncPopup();

            setEscConnected(false);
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
            // Resets the radio info retry state so the next link starts fresh.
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
     * Processes packets from the transport in order. A packet needs at least 4 bytes to be
     * inspected and more than 4 to be decoded. Shorter packets are logged and dropped.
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

                        // Byte 1 holds the command code. While the receiver is connected, a packet
                        // with an unknown code is skipped entirely, including decoding.
                        cc = GarmevelMessage.CommandCode.fromCode(packet[1]);

                        if (cc == null) {
                            continue;
                        }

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
                                // When no telemetry line is left, the file is rewound so playback
                                // loops. The live packet is still dropped on this pass.
                                if (!foundTelemetryPacket) {
                                    try {
                                        _rawTelemetryPlaybackFile.seek(0); // File has reached the end, so rewind to beginning of file
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        // After a failed rewind, playback stops, because the file
                                        // reference is cleared.
                                        _rawTelemetryPlaybackFile = null;
                                    }
                                }
                                // The live telemetry packet is replaced by the recorded one, so it
                                // is not decoded as well.
                                skipProcessing = true;  // do processing in playback loop
                            }
                        }
                    }

                    if (!skipProcessing && packet.length > 4) {
                        int sop;
                        int l;

                        sop = 0xff & packet[0];
                        // Bytes 2 and 3 hold a big-endian length. For example, 0x01 and 0x02 give
                        // 258.
                        l = (((0xff & packet[2]) << 8) & 0xff00) | (0xff & packet[3]);

                        // A frame must start with 0xaa and hold at least the declared length.
                        // Extra trailing bytes are allowed through to the decoder.
                        if (sop == 0xaa && packet.length >= l) {
                            GarmevelMessage tempMessage;

                            tempMessage = GarmevelMessage.responseMessageForData(packet);
                            if (tempMessage != null) {
                                processIncomingMessage(tempMessage);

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
                                                0xff & tempMessage.commandCode,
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
     * Checks the checksum of an incoming network message and clears any waiting request it
     * answers. Returns false only when the checksum fails. Data shorter than 6 bytes has no
     * checksum byte and is passed through unchecked.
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
        oldChecksum = message.transparentData[5];
        message.transparentData[5] = 0;
        // The checksum byte is restored after the check, so the message data is left as received.
        checksum = (byte) (GarmevelCRC.Crc8(0, message.transparentData) & 0xff);
        message.transparentData[5] = oldChecksum;

        if (oldChecksum != checksum) {
            MainViewModel.instance.log(Log.WARN, TAG, "NetworkMsg: checksum failed!");
            return false;
        }

        // Data of 6 to 9 bytes is checksummed but has no headers, so it cannot confirm a waiting
        // request.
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
                MessageNetwork tempMessage = iterator.next();
                MessageNetwork.DatagramHeader tempDGH = tempMessage.getDatagramHeader();
                MessageNetwork.NodeHeader tempNH = tempMessage.getNodeHeader();

                // A responsePacketId of 0 or less accepts a reply with any packet id. Otherwise,
                // the ids must match.
                if (tempMessage.responsePacketId > 0 && tempMessage.responsePacketId != nh.packetId) {
                    continue;
                }

                if (tempNH.transactionId != nh.transactionId) {
                    continue;
                }

                // a response from node type 12 also confirms a message sent to node type 11
                boolean espHackNeeded = false;
                if (dgh.sourceAddress.nodeType == 12 && tempDGH.destAddress.nodeType == 11) {
                    espHackNeeded = true;
                }

                if (espHackNeeded) {
                    MainViewModel.instance.log(Log.INFO, TAG, "NetworkMsg: ESC Hack needed!");
                }

                // Only the first matching waiting message is confirmed per reply.
                if (dgh.sourceAddress.nodeType == tempDGH.destAddress.nodeType || espHackNeeded) {
                    iterator.remove();
                    logMessage = String.format(
                            Locale.US,
                            "NetworkMsg: Confirmed [from: %s / packetId: %d(0x%04x) / transId: %d / expectedPacketId: %d(0x%04x)]",
                            nodeName,
                            nh.packetId, nh.packetId,
                            nh.transactionId,
                            tempMessage.responsePacketId, tempMessage.responsePacketId
                    );
                    MainViewModel.instance.log(Log.DEBUG, TAG, logMessage);
                    break;
                }
            }
            _networkMessageWaitingQueueLock.unlock();
        }

        return true;
    }

}
