/*
 * Turns accelerometer readings from the link, or a button press, into JSON impact events exchanged
 * with a UDP server, and shows which participant currently holds the tag. handleMessage and
 * simulateImpact add outgoing JSON objects to a queue guarded by _messageLock. A background loop
 * started in onStart polls the socket, sends one queued message per pass as UTF-8 JSON followed by
 * a little-endian CRC32, and queues each incoming datagram whose CRC matches. A one-second timer,
 * running only between onResume and onPause, calls updateTimeout on the UI thread, which queues
 * heartbeats, drains the incoming queue, acknowledges events and recomputes the tag holder. onStop
 * sets the flag that ends the loop and closes its socket.
 */
package com.garmevel.traxxaslink.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.util.TimeUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.Math.sqrt;
import static java.util.Locale.US;

/**
 * Receives notifications and link messages through the two interfaces; both registrations are made
 * in onStart and undone in onStop.
 */
public class TestTagFragment extends GarmevelFragment implements NotificationObserver, GarmevelMessage.GarmevelMessageHandler {

    /**
     * Chooses the input that produces events: LOW_FREQ uses packet 0x12 readings, HIGH_FREQ uses
     * packet 0x26 readings, and BUTTON uses only the simulate button. It is set by the radio group
     * listener.
     */
    private SourceSelection _sourceSelection = SourceSelection.BUTTON;
    private TextView _connectionStatusTextView;
    private RadioButton _sourceButtonRadioButton;
    private RadioButton _sourceLowFreqRadioButton;
    private RadioButton _sourceHighFreqRadioButton;
    private TextView _itTextView;

    private Button _simulateImpactButton;

    /**
     * Stamped as "uid" on every outgoing message. It is read only in onCreateView and only when
     * the name text view exists, so otherwise it stays null.
     */
    private String _uid;

    /**
     * Cleared by onStart and set by onStop; volatile because the comm loop reads it on its own
     * thread.
     */
    private volatile boolean _stopThread = false;
    /**
     * Only the runner stored here may keep looping, so an older runner leaves its loop once it is
     * replaced.
     */
    private volatile Thread _commRunner = null;
    /**
     * Sequence number written as "frame" on each outgoing message and advanced by simulateImpact,
     * updateTimeout and handleMessage; acks from the server refer back to it through "ack_frame".
     */
    private int _frame = 0;
    /**
     * Set by the comm loop; while the socket is null the loop retries the lookup and socket
     * creation once a second.
     */
    private InetAddress _tagAddress = null;
    private DatagramSocket _tagSocket = null;

    /**
     * Written by updateTimeout when it queues a heartbeat and by the comm loop after every send,
     * so any outgoing traffic postpones the next heartbeat.
     */
    private long _lastSentTimestampTimeInterval = 0;
    /**
     * Moved only when a "timestamp" message is drained; it starts at 0, so the status shows
     * waiting until the first one arrives.
     */
    private long _lastReceivedTimestampTimeInterval = 0;

    /**
     * Reading timestamps already handled from 0x26 responses, cut to the newest 10 after each
     * response, so a reading that repeats in a later response is counted once.
     */
    private ArrayList<Long> _duplicateCheck = new ArrayList<>();

    /**
     * FIFO of messages awaiting send: filled by several methods, emptied from the head only by the
     * comm loop.
     */
    private final ArrayList<JSONObject> _outgoingMessages = new ArrayList<JSONObject>();
    /**
     * FIFO of CRC-checked server messages, filled by the comm loop and drained by updateTimeout.
     */
    private final ArrayList<JSONObject> _incomingMessages = new ArrayList<JSONObject>();

    /**
     * Guards both queues and is held for a single add, size read or head removal at a time.
     */
    private final  ReentrantLock _messageLock = new ReentrantLock();

    protected final String[] _impactSourceValues = {"RX Low Frequency", "RX High Frequency", "Device", "Button"};

    /**
     * Distinct server events, one per event id, kept sorted by time so the tag holder can be
     * derived from consecutive pairs.
     */
    ArrayList<ImpactEvent> _impactEvents = new ArrayList<ImpactEvent>();

    private Timer _updateTimer = null;
    private final Handler _updateTimerHandler = new Handler();
    private updateTimerTask _updateTimerTask = null;

    /**
     * Runs on the Timer's own thread and hops to _updateTimerHandler and then to runOnUiThread, so
     * updateTimeout touches views on the UI thread; a tick is skipped while no activity is
     * attached.
     */
    class updateTimerTask extends TimerTask
    {
        private final Runnable _runnable = () -> _updateTimerHandler.post(() -> {

            synchronized (TestTagFragment.this) {

                if (_activity != null) {
                    _activity.runOnUiThread(TestTagFragment.this::updateTimeout);
                }
            }
        });

        @Override
        public void run() {
            _updateTimerHandler.post(_runnable);
        }
    }

    public TestTagFragment() {
        super();

        _trackingTitle = "tester_firmware_sps";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_test_tag, container, false);

        _connectionStatusTextView =  view.findViewById(R.id.test_tag_connection_status_textview);
        if (_connectionStatusTextView != null) {
            _connectionStatusTextView.setText("");
        }

        RadioGroup sourceRadioGroup = view.findViewById(R.id.test_tag_source_radiogroup);
        if (sourceRadioGroup != null) {
            _sourceLowFreqRadioButton = view.findViewById(R.id.test_tag_source_low_frequency_radiobutton);
            _sourceHighFreqRadioButton = view.findViewById(R.id.test_tag_source_high_frequency_radiobutton);
            _sourceButtonRadioButton = view.findViewById(R.id.test_tag_source_button_radiobutton);
            // Each newly built view starts on the button source. check() runs before the listener
            // is attached, so this initial selection does not reach the listener, whose
            // _simulateImpactButton is assigned further down.
            sourceRadioGroup.check(_sourceButtonRadioButton.getId());
            _sourceSelection = SourceSelection.BUTTON;

            // The simulate button is visible only for the button source, since the other two
            // sources create events from link readings instead.
            sourceRadioGroup.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
                if (checkedId == _sourceLowFreqRadioButton.getId()) {
                    _simulateImpactButton.setVisibility(View.INVISIBLE);
                    _sourceSelection = SourceSelection.LOW_FREQ;
                }
                else if (checkedId == _sourceHighFreqRadioButton.getId()) {
                    _simulateImpactButton.setVisibility(View.INVISIBLE);
                    _sourceSelection = SourceSelection.HIGH_FREQ;
                }
                else if (checkedId == _sourceButtonRadioButton.getId()) {
                    _simulateImpactButton.setVisibility(View.VISIBLE);
                    _sourceSelection = SourceSelection.BUTTON;
                }
            });
        }

        TextView textView = view.findViewById(R.id.test_tag_textview);
        if (textView != null) {
            // The displayed name is the one later sent as "uid" and compared against event
            // senders.
            _uid = MainViewModel.getInstance().uniqueShortId();
            textView.setText(String.format("Your name is \"%s\". Go back to the previous screen to change it, if needed.", _uid));
        }

        _itTextView = view.findViewById(R.id.test_tag_it_textview);
        if (_itTextView != null) {
            _itTextView.setText("");
        }

        _simulateImpactButton = view.findViewById(R.id.test_tag_impact_button);
        if (_simulateImpactButton != null) {
            _simulateImpactButton.setOnClickListener(simulateImpactButton -> {
                simulateImpact();
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Falls back to the view model's activity when _activity is unset, because the timer task
        // needs an activity to reach the UI thread.
        if (_activity == null) {
            _activity = MainViewModel.getInstance().getMainActivity();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        _mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
        _mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
        _link.addHandler(this, MessageNetwork.class);

        // Requests accelerometer telemetry from the link; updateTimeout repeats the request on its
        // ticks, and onStop requests a stop.
        _link.sendMessage(MessageNetwork.rxAccelTelemStartRequest(0.1));

        // Clearing the flag lets the new runner loop. A previous runner that has not yet exited
        // still leaves, because _commRunner no longer points to it.
        _stopThread = false;
        final Thread previousRunner = _commRunner;
        _commRunner = new Thread(() -> {
            // Waits for the previous run to close its socket before this one opens a new one.
            if (previousRunner != null) {
                try {
                    // The old loop closes its socket after it notices the stop flag or its
                    // replacement, so joining it means this run starts after that close.
                    previousRunner.join();
                } catch (InterruptedException e) {
                    return;
                }
            }
            // commThread serves only as a Runnable. run() is called directly, so the loop executes
            // on this runner thread, and the commThread object itself is never started.
            commThread.run();
        });
        _commRunner.start();
    }

    @Override
    public void onStop() {
        super.onStop();

        _mainViewModel.notificationCenter.removeObserver(this);
        _link.removeHandler(this);
        // Cancelling here as well as in onPause means no tick calls updateTimeout after the link
        // handler is removed.
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();

            _updateTimer = null;
            _updateTimerTask = null;
        }

        _link.sendMessage(MessageNetwork.rxAccelTelemStopRequest());
        _link.sendMessage(MessageNetwork.rxAccelTelemStopRequest());

        // The runner is neither interrupted nor joined here. The loop sees the flag on its next
        // pass, leaves, and closes the socket.
        _stopThread = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any existing timer is cancelled first, so at most one timer feeds updateTimeout even if
        // onResume repeats without onPause.
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();

            _updateTimer = null;
            _updateTimerTask = null;
        }

        _updateTimerTask = new updateTimerTask();
        _updateTimer = new Timer(false);
        // The first tick comes after a one-second delay and then repeats once a second.
        _updateTimer.schedule(_updateTimerTask, 1000, 1 * 1000);   // Run every 1 second

        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();

            _updateTimer = null;
            _updateTimerTask = null;
        }
    }

    /**
     * The vector is fixed at (2, 0, 0), so mag = sqrt(4) = 2.0. That always passes the 1.75
     * threshold, and each press queues exactly one event.
     */
    void simulateImpact() {
        double x = 2;
        double y = 0;
        double z = 0;
        double mag = sqrt(x * x + y * y + z * z);
        if (mag >= 1.75) {
            _mainViewModel.log(Log.INFO, TAG, String.format(US, "Impact simulated: mag(%f) (x:%f,y:%f,z:%f)", mag, x, y, z));
            try {
                JSONObject payload = new JSONObject();
                payload.put("event_time", TimeUtil.getCurrentTimestampUTC());
                payload.put("event_type", "impact");
                payload.put("accelMag", mag);

                JSONObject telemetryMessage = new JSONObject();
                telemetryMessage.put("id", "event");
                telemetryMessage.put("uid", _uid);
                telemetryMessage.put("frame", _frame++);
                // For button events both the message timestamp and the payload event_time are the
                // current time.
                telemetryMessage.put("timestamp", TimeUtil.getCurrentTimestampUTC());
                telemetryMessage.put("payload", payload);

                String messageString = telemetryMessage.toString();
                MainViewModel.getInstance().log(Log.INFO, TAG, String.format("event (string) = %s", messageString));

                // The comm loop sends the event on a later pass, not here.
                _messageLock.lock();
                _outgoingMessages.add(telemetryMessage);
                _messageLock.unlock();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    void updateUI() {

    }

    /**
     * The steps run in order on each tick: show the connection status, repeat the telemetry
     * request, queue a heartbeat if due, then handle every queued server message with the same
     * currentTimestamp.
     */
    void updateTimeout() {
        long currentTimestamp = TimeUtil.getCurrentTimestampUTC();

        // Example: a last timestamp reply at 100000 and a current time of 116000 differ by 16000,
        // which is over 15 * 1000, so the status shows waiting.
        if ((currentTimestamp - _lastReceivedTimestampTimeInterval) > (15 * 1000)) {
            _connectionStatusTextView.setText("Waiting for connection to server...");
        }
        else {
            _connectionStatusTextView.setText("Connection established");
        }


        {
            if (currentTimestamp >= (5 * 1000)) {
                _link.sendMessage(MessageNetwork.rxAccelTelemStartRequest(0.1));
            }
        }

        {
            // A heartbeat is queued only after 5 * 1000 with no send. Setting
            // _lastSentTimestampTimeInterval at queue time stops the next tick from queueing a
            // second heartbeat before the comm loop sends the first.
            if ((currentTimestamp - _lastSentTimestampTimeInterval) >= (5 * 1000)) {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("id", "timestamp");
                    payload.put("uid", _uid);
                    payload.put("frame", _frame++);
                    payload.put("timestamp", currentTimestamp);

                    _messageLock.lock();
                    _outgoingMessages.add(payload);
                    _messageLock.unlock();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                _lastSentTimestampTimeInterval = currentTimestamp;
            }
        }

        // The lock is held only while the head is taken, so the comm loop can keep adding while
        // each message is handled. Every message needs a string "id" and a numeric "frame"; if
        // either is missing a JSONException is thrown and that message is dropped after the stack
        // trace is printed.
        while (true) {
            // Get a message to process (if any)
            _messageLock.lock();
            if (_incomingMessages.size() == 0) {
                _messageLock.unlock();
                break;
            }
            JSONObject incomingMessage = _incomingMessages.get(0);
            _incomingMessages.remove(0);
            _messageLock.unlock();

            String messageString = incomingMessage.toString();
            try {
                String id = incomingMessage.getString("id");
                long frame = incomingMessage.getLong("frame");

                switch (id) {
                case "event":
                    {
                        _mainViewModel.log(Log.INFO, TAG, String.format("received event message = %s", messageString));

                        // Event messages are nested: the outer payload carries event_id and the
                        // sender's uid, and the inner payload carries event_time and accelMag. A
                        // missing key throws here, before the ack is built, so no ack is queued
                        // for that message.
                        JSONObject env = incomingMessage.getJSONObject("payload");
                        JSONObject payload = env.getJSONObject("payload");
                        long eventId = env.getLong("event_id");
                        String uid = env.getString("uid");
                        long eventTime = payload.getLong("event_time");
                        double accelMag = payload.getDouble("accelMag");

                        try {
                            // Must ack the event now
                            JSONObject ackPayload = new JSONObject();
                            ackPayload.put("ack_type", "event");
                            ackPayload.put("ack_frame", frame);
                            ackPayload.put("event_id", eventId);

                            JSONObject ackMessage = new JSONObject();
                            ackMessage.put("id", "ack");
                            ackMessage.put("uid", _uid);
                            ackMessage.put("frame", _frame++);
                            ackMessage.put("timestamp", currentTimestamp);
                            ackMessage.put("payload", ackPayload);

                            _messageLock.lock();
                            _outgoingMessages.add(ackMessage);
                            _messageLock.unlock();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        boolean found = false;
                        for (ImpactEvent e : _impactEvents) {
                            if (e.id() == eventId) {
                                found = true;
                                break;
                            }
                        }
                        if ( ! found) {
                            _impactEvents.add(new ImpactEvent(eventId, uid, eventTime, accelMag));
                            // The list is re-sorted ascending by time after each insert, so the
                            // walk below visits events in time order.
                            Collections.sort(_impactEvents, (ImpactEvent lhs, ImpactEvent rhs) -> (int) (lhs.time() - rhs.time()));

                            // Walks the sorted events and passes the tag along. Example: A at 0, B
                            // at 1500 and C at 5000 start with A holding; B - A = 1500 ≤ 2000 with
                            // different uids and A holding, so B holds; C - B = 3500 > 2000, so B
                            // still holds.
                            String itUid = "";
                            ImpactEvent previousEvent = null;
                            for (ImpactEvent e : _impactEvents) {
                                if (previousEvent != null) {
                                    // A pair counts as a tag only when it is within 2000 and from
                                    // different senders. The holder changes only if one side of
                                    // the pair is the holder, and pairs not involving the holder
                                    // leave it unchanged.
                                    if ((e.time() - previousEvent.time()) <= 2000 &&
                                        !e.uid().equalsIgnoreCase(previousEvent.uid()))
                                    {
                                        if (previousEvent.uid().equalsIgnoreCase(itUid)) {
                                            itUid = e.uid();
                                        }
                                        else if (e.uid().equalsIgnoreCase(itUid)) {
                                            itUid = previousEvent.uid();
                                        }
                                    }
                                }
                                else {
                                    itUid = e.uid();
                                }

                                _mainViewModel.log(Log.INFO, TAG, String.format("event: %s", e));
                                previousEvent = e;
                            }

                            // The label is updated only when the walk produced a non-empty holder;
                            // otherwise it keeps its previous text.
                            if ( ! TextUtils.isEmpty(itUid)) {
                                _itTextView.setText(itUid);
                            }
                        }
                    }
                    break;
                case "ack":
                    {
                        // Only an ack carrying a payload is logged with its ack_frame; one without
                        // a payload has no effect once its frame has been read.
                        if (incomingMessage.has("payload")) {
                            JSONObject env = incomingMessage.getJSONObject("payload");
                            int ackFrame = env.getInt("ack_frame");
                            _mainViewModel.log(Log.INFO, TAG, String.format(US, "received ack message to frame %d : %s", ackFrame, messageString));
                        }
                    }
                    break;
                case "timestamp":
                    {
                        _mainViewModel.log(Log.INFO, TAG, String.format("received timestamp message = %s", messageString));
                        // The tick's time is recorded instead of the message's own timestamp, so
                        // the connection status measures when the reply was drained.
                        _lastReceivedTimestampTimeInterval = currentTimestamp;
                    }
                    break;
                default:
                    _mainViewModel.log(Log.INFO, TAG, String.format("received unhandled message %s = %s", id, messageString));
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleNotification(String s, HashMap<String, Object> hashMap) {
        if ("TLLinkAvailabilityChangedNotification".equals(s)) {
            if (!_link.isLinkAvailable()){
                if (_activity != null) {

                }
            }
        }
    }

    /**
     * Selected through the radio group; see _sourceSelection for which input each value enables.
     */
    public enum SourceSelection
    {
        LOW_FREQ,
        HIGH_FREQ,
        BUTTON
    }

    /**
     * Event id, sender uid, event time and magnitude; time is what the 2000 window in
     * updateTimeout compares.
     */
    record ImpactEvent(long id, String uid, long time, double magnitude) {
        @Override
        public String toString() { return String.format(US, "ImpactEvent: %d from %s at %d with magnitude of %f", id, uid, time, magnitude); }
    }

    @Override
    public void handleMessage(GarmevelMessage garmevelMessage) {
        // Link messages are ignored while the link is missing or unavailable.
        if (_link == null || !_link.isLinkAvailable()) return;

        if (garmevelMessage instanceof MessageNetwork) {
            MessageNetwork messageNetwork = (MessageNetwork)garmevelMessage;
            if (messageNetwork.transparentData != null) {

                MessageNetwork.DatagramHeader datagramHeader = messageNetwork.getDatagramHeader();
                // Only datagrams whose destination node type is 14 and whose source node type is 5
                // are processed; all others are ignored.
                if ((datagramHeader == null) ||
                        (datagramHeader.destAddress.nodeType != 14) ||
                        (datagramHeader.sourceAddress.nodeType != 5) ) {
                    return; //this is not the packet we're looking for
                }

                MessageNetwork.NodeHeader nodeHeader = messageNetwork.getNodeHeader();
                if (nodeHeader != null) {
                    if (nodeHeader.packetId == 0x26) {
                        // Received a Rx Accel Telem response
                        MessageNetwork.RxAccelTelemResponse rxAccelTelemResponse = messageNetwork.getRxAccelTelemResponse();
                        if (rxAccelTelemResponse != null) {

                            // Numbers only the logged high-frequency impacts within this one
                            // response.
                            int index = 0;
                            for (MessageNetwork.RxAccelTeleReading reading : rxAccelTelemResponse.accelTeleReading) {
                                // Each reading's time is reconstructed from the response's last
                                // time. Example: t_last 10000 with t_offset 3 gives 10000 - 3 * 20
                                // = 9940.
                                long timestamp = rxAccelTelemResponse.t_last - (reading.t_offset * 20);

                                // Timestamps are recorded whatever source is selected, so
                                // switching to HIGH_FREQ does not replay readings that were
                                // already seen.
                                if (!_duplicateCheck.contains(timestamp)) {
                                    _duplicateCheck.add(timestamp);

                                    // Values are sent scaled by 100: an x_x100 of 150 becomes 1.5.
                                    double x = (double)reading.x_x100 / 100.0;
                                    double y = (double)reading.y_x100 / 100.0;
                                    double z = (double)reading.z_x100 / 100.0;
                                    double mag = sqrt(x * x + y * y + z * z);
                                    // This feed uses a threshold of 1.0, lower than the 1.75 used
                                    // for the simulated press.
                                    if (mag >= 1.0) {

                                        if (_sourceSelection == SourceSelection.HIGH_FREQ) {
                                            _mainViewModel.log(Log.INFO, TAG, String.format(US, "High frequency impact detected[%d]: mag(%f) (x:%f,y:%f,z:%f)", index++, mag, x, y, z));

                                            try {
                                                JSONObject payload = new JSONObject();
                                                payload.put("event_time", TimeUtil.getCurrentTimestampUTC());
                                                payload.put("event_type", "impact");
                                                payload.put("accelMag", mag);

                                                JSONObject telemetryMessage = new JSONObject();
                                                telemetryMessage.put("id", "event");
                                                telemetryMessage.put("uid", _uid);
                                                telemetryMessage.put("frame", _frame++);
                                                // Here the message timestamp is the reading's
                                                // derived time, while event_time is the current
                                                // time; the other two sources use the current time
                                                // for both.
                                                telemetryMessage.put("timestamp", timestamp);
                                                telemetryMessage.put("payload", payload);

                                                String messageString = telemetryMessage.toString();
                                                MainViewModel.getInstance().log(Log.INFO, TAG, String.format("event (string) = %s", messageString));

                                                _messageLock.lock();
                                                _outgoingMessages.add(telemetryMessage);
                                                _messageLock.unlock();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }

                            // Trimming happens once per response. Example: 13 entries clears the
                            // first 3 and keeps the newest 10, so the list can exceed 10 while a
                            // response is being processed.
                            if (_duplicateCheck.size() > 10) {
                                _duplicateCheck.subList(0, _duplicateCheck.size() - 10).clear();
                            }
                        }
                    }
                    else if (nodeHeader.packetId == 0x12) {
                        // Received a Rx Telem response
                        MessageNetwork.RxTelemResponse rxTelemResponse = messageNetwork.getRxTelemResponse();
                        if (rxTelemResponse != null) {
                            // This feed is scaled by 10000: an accelX of 12000 becomes 1.2.
                            double x = (double)rxTelemResponse.accelX / 10000.0;
                            double y = (double)rxTelemResponse.accelY / 10000.0;
                            double z = (double)rxTelemResponse.accelZ / 10000.0;
                            double mag = sqrt(x * x + y * y + z * z);
                            if (mag >= 1.0) {

                                if (_sourceSelection == SourceSelection.LOW_FREQ) {
                                    _mainViewModel.log(Log.INFO, TAG, String.format(US, "Low frequency impact detected: mag(%f) (x:%f,y:%f,z:%f)", mag, x, y, z));

                                    try {
                                        JSONObject payload = new JSONObject();
                                        payload.put("event_time", TimeUtil.getCurrentTimestampUTC());
                                        payload.put("event_type", "impact");
                                        payload.put("accelMag", mag);

                                        JSONObject telemetryMessage = new JSONObject();
                                        telemetryMessage.put("id", "event");
                                        telemetryMessage.put("uid", _uid);
                                        telemetryMessage.put("frame", _frame++);
                                        telemetryMessage.put("timestamp", TimeUtil.getCurrentTimestampUTC());
                                        telemetryMessage.put("payload", payload);

                                        String s = telemetryMessage.toString();
                                        MainViewModel.getInstance().log(Log.INFO, TAG, String.format("event (string) = %s", s));

                                        _messageLock.lock();
                                        _outgoingMessages.add(telemetryMessage);
                                        _messageLock.unlock();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each runner thread executes this body through a direct run() call. It resolves the server,
     * opens a socket, and then alternates between polling for one datagram and sending at most one
     * queued message per pass.
     */
    private final Thread commThread = new Thread() {
        @Override
        public void run() {
            // Thread.run() with no target Runnable does nothing.
            super.run();

            try {
                // If either call fails the socket stays null, and the retry branch in the loop
                // takes over.
                _tagAddress = InetAddress.getByName("tag.server.example");
                _tagSocket = new DatagramSocket();
            } catch (UnknownHostException | SocketException e) {
                e.printStackTrace();
            }

            // Leaves when onStop sets the flag or when a newer runner from onStart has replaced
            // this one.
            while (!_stopThread && _commRunner == Thread.currentThread()) {

                // Without a socket nothing can be sent, so the lookup and socket are retried.
                if (_tagSocket == null) {
                    try {
                        Thread.sleep(1 * 1000);
                        _tagAddress = InetAddress.getByName("tag.server.example");
                        _tagSocket = new DatagramSocket();
                    } catch (InterruptedException | UnknownHostException | SocketException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                long currentTimestamp = TimeUtil.getCurrentTimestampUTC();

                // A datagram longer than 1024 bytes is truncated when received, so its trailing
                // CRC would not match.
                byte[] recvBuffer = new byte[1024];
                DatagramPacket recvPacket = new DatagramPacket(recvBuffer, recvBuffer.length);
                try {
                    // A 1 ms timeout turns receive into a poll, so an empty socket does not block
                    // sending. A timeout skips the reset to 0, and the next pass sets 1 ms again.
                    _tagSocket.setSoTimeout(1);
                    _tagSocket.receive(recvPacket);
                    _tagSocket.setSoTimeout(0);

                    int recvTotalLength = recvPacket.getLength();
                    byte[] data = recvPacket.getData();
                    // Layout is the JSON bytes followed by a 4-byte little-endian CRC32 of those
                    // bytes. Example: a 20-byte datagram gives 16 JSON bytes and a CRC in bytes 16
                    // to 19. Datagrams of 4 bytes or fewer are ignored.
                    if (recvTotalLength > 4) {
                        int payloadSize = recvTotalLength - 4;
                        byte[] payloadData = Arrays.copyOfRange(data, 0, payloadSize);
                        byte[] crc32Data   = Arrays.copyOfRange(data, payloadSize, recvTotalLength);

                        // The body is parsed before the CRC is checked, so a body that fails to
                        // parse ends in the JSONException catch rather than in the mismatch log.
                        JSONObject receivedMessage = new JSONObject(new String(payloadData));

                        ByteBuffer buffer = ByteBuffer.wrap(crc32Data).order(ByteOrder.LITTLE_ENDIAN);
                        int inCrc32OnDevice = buffer.getInt();

                        CRC32 crc32 = new CRC32();
                        crc32.update(payloadData, 0, payloadData.length);
                        // getValue returns the unsigned 32-bit CRC in a long. The int cast keeps
                        // the same bits, so it compares directly with the signed int read from the
                        // buffer.
                        int calculatedCrc32 = (int)crc32.getValue();

                        if (calculatedCrc32 == inCrc32OnDevice) {
                            // Adds the receipt time taken at the start of this pass.
                            receivedMessage.put("received", currentTimestamp);

                            _messageLock.lock();
                            _incomingMessages.add(receivedMessage);
                            _messageLock.unlock();
                        } else {
                            _mainViewModel.log(Log.WARN, TAG, String.format("in crc mismatch 0x%08x vs 0x%08x", inCrc32OnDevice, calculatedCrc32));
                        }
                    }
                } catch (SocketTimeoutException ste) {
                    // Nothing was to be read
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }

                // Check if we need to send anything
                int queueCount = -1;
                // Only this loop removes from the queue, so a head seen under the first lock is
                // still there when the second lock is taken.
                _messageLock.lock();
                queueCount = _outgoingMessages.size();
                _messageLock.unlock();
                if (queueCount > 0) {
                    _messageLock.lock();
                    JSONObject messageToSend = _outgoingMessages.get(0);
                    _outgoingMessages.remove(0);
                    _messageLock.unlock();

                    String messageBody = messageToSend.toString();
                    byte[] messageBodyBytes = messageBody.getBytes(StandardCharsets.UTF_8);

                    CRC32 crc32 = new CRC32();
                    crc32.update(messageBodyBytes, 0, messageBodyBytes.length);

                    long crc = crc32.getValue();
                    // The same layout the receive side checks: body, then the CRC as 4
                    // little-endian bytes.
                    byte[] crc32Bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int)crc).array();

                    byte[] message = new byte[messageBodyBytes.length + crc32Bytes.length];
                    System.arraycopy(messageBodyBytes, 0, message, 0, messageBodyBytes.length);
                    System.arraycopy(crc32Bytes, 0, message, messageBodyBytes.length, crc32Bytes.length);

                    // Every message goes to port 5521 at the resolved address.
                    DatagramPacket packet = new DatagramPacket(message, message.length, _tagAddress, 5521);
                    try {
                        _tagSocket.send(packet);
                        _mainViewModel.log(Log.INFO, TAG, String.format("sent message = %s", messageBody));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Moved even when send throws, so a failed send still delays the heartbeat in
                    // updateTimeout.
                    _lastSentTimestampTimeInterval = currentTimestamp;
                }
            }

            // Closed on exit so that the next runner, which joins this one first, opens a socket
            // of its own.
            if (_tagSocket != null) {
                _tagSocket.close();
                _tagSocket = null;
            }
        }
    };
}
