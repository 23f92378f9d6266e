/*
 * Shows a model list from the view model's manifest and drives the receiver's model-info blob over
 * the link. Tapping a row loads that model's blob file, prints its decoded fields and writes it in
 * packets of at most 100 bytes; the action button reads 112 bytes back in the same way, then
 * decodes the result and saves it to a file. Responses reach handleMessage, which moves the send
 * or receive offset forward and requests the next packet. A 100 ms timer counts down the 2-second
 * response timeouts. onStart must sort the manifest keys before onResume can build the list from
 * them.
 */
package com.garmevel.traxxaslink.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;
import com.garmevel.traxxaslink.util.TimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class TestModelInfo1Fragment extends GarmevelFragment implements GarmevelMessage.GarmevelMessageHandler, NavBar.NavBarDelegate
{
    /**
     * One list row: the model's display name, its manifest key (held as version and used to look
     * the model up again when tapped), and whether the manifest has no blob filename for it.
     */
    public static class Item {
        protected final Context context;
        protected final String version;
        protected final String name;
        protected final boolean missing;
        public Item(Context context, String name, String version, boolean missing) {
            this.context = context; this.name = name; this.version = version; this.missing = missing;
        }
    }

    /**
     * The read-back always asks for exactly this many bytes, in 100-byte packets: offset 0 gives
     * packet 0 of 100 bytes, and offset 100 gives packet 1 of 12 bytes.
     */
    private final static int RECV_BUFFER_SIZE = 112;

    /**
     * Adapter that draws each Item into the item_modelinfo_detail layout.
     */
    public static class ItemAdapter extends ItemArrayWrapper<Item> {
        public ItemAdapter(Context context, ArrayList<Item> dataSource) {
            super(context, dataSource);
        }

        /**
         * A new row view is inflated on every call, and convertView is returned unchanged only
         * when the item is null. Missing models show " (missing)" after the name in red; all
         * others show the plain name in white.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            Item listItem = items.get(position);
            if (listItem != null) {
                view = inflater.inflate(R.layout.item_modelinfo_detail, parent, false);

                TextView nameTextView = (TextView)view.findViewById(R.id.item_modelinfo_detail_name_textview);
                if (nameTextView != null) {
                    if (listItem.missing) {
                        nameTextView.setText(String.format("%s (missing)", listItem.name));
                        nameTextView.setTextColor(Color.RED);
                    }
                    else {
                        nameTextView.setText(listItem.name);
                        nameTextView.setTextColor(Color.WHITE);
                    }
                }
                TextView versionTextView = (TextView)view.findViewById(R.id.item_modelinfo_detail_version_textview);
                if (versionTextView != null) {
                    versionTextView.setText(listItem.version);
                }
            }

            return view;
        }
    }
    /**
     * The adapter is built over this same list, so onResume refills it in place and then notifies
     * the adapter.
     */
    private final ArrayList<Item> _listItems = new ArrayList<>();
    private ItemAdapter _itemAdapter = null;

    /**
     * Manifest keys ordered by model name. They are built in onStart and read by onResume to fill
     * the list.
     */
    String[] _sortedVersionKeys;
    HashMap<String, HashMap<String, String>> _modelLookup = new HashMap<>();
    /**
     * Holds the model list and the read button; hideSelection and showSelection toggle its
     * visibility.
     */
    private LinearLayout _selectContainer;

    private TextView _textView;
    private ScrollView _scrollView;

    /**
     * _sendData is the blob being written. _sendCurrentIndex is the offset of the packet waiting
     * for an answer, and _sendNextIndex is the offset just past that packet; it becomes current
     * only after an OK reply.
     */
    private byte[] _sendData;
    private int _sendCurrentIndex;
    private int _sendNextIndex;

    /**
     * Read-back buffer, filled at _recvCurrentIndex. _recvNextIndex is the end of the packet that
     * has been requested, so current < next means a reply is still outstanding.
     */
    private final byte[] _recvData = new byte[RECV_BUFFER_SIZE];
    private int _recvCurrentIndex;
    private int _recvNextIndex;

    public TestModelInfo1Fragment() {
        _trackingTitle = "tester_modelinfo_programming";
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_test_modelinfo_1_programming, container, false);
    }

    /**
     * Views are looked up only when the container exists, so the button, the list and the adapter
     * all depend on it. _textView is set only when the scroll view exists, which lets
     * addTextToScreen rely on _scrollView once it has passed its null check on _textView.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _selectContainer = view.findViewById(R.id.test_modelinfo_1_programming_container);
        if (_selectContainer != null) {
            Button actionButton = (Button) view.findViewById(R.id.test_modelinfo_1_programming_button);
            if (actionButton != null) {
                actionButton.setOnClickListener((buttonView) -> { buttonTouched(); });
            }

            ListView listView = view.findViewById(R.id.test_modelinfo_1_programming_listview);
            if (listView != null) {
                _itemAdapter = new ItemAdapter(getContext(), _listItems);
                listView.setAdapter(_itemAdapter);

                // Clears the log and hides the list. The selected model's blob file is read whole
                // into _sendData, which also becomes the buffer for the write. The send offsets
                // and retry count are reset, the file's fields are printed, and the first packet
                // is sent only if the receiver link is connected.
                listView.setOnItemClickListener((p, view1, position, id) -> {
                    final ListView listView1 = (ListView) p;

                    Item item = (Item)(listView1.getAdapter().getItem(position));

                    _textView.setText("");
                    hideSelection();

                    addTextToScreen(item.name);

                    MainViewModel.ModelInfo modelInfo = _mainViewModel.modelManifest.get(item.version);
                    if (modelInfo != null) {
                        try {
                            File rxBlobFile = new File(modelInfo.rx_blob_filepath);
                            InputStream rxBlobInputStream = new FileInputStream(rxBlobFile);
                            // The array is sized from available() and filled by a single read
                            // call.
                            _sendData = new byte[rxBlobInputStream.available()];
                            rxBlobInputStream.read(_sendData);
                            rxBlobInputStream.close();

                            _sendCurrentIndex = 0;
                            _sendNextIndex = 0;

                            addTextToScreen(String.format("\nLoaded blob \"%s\"", modelInfo.rx_blob_filename));

                            // Resetting this gives each new write the full set of timeout
                            // restarts.
                            _sendBlobTimeoutRetries = 0;

                            decodeBlob(_sendData);

                            if (_link.isRxConnected()) {
                                sendBlobWriteRequest();
                            }
                            else {
                                addTextToScreen("Unable to write blob data. Network unavailable?");
                            }
                        }
                        catch (NullPointerException | IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);

                            addTextToScreen(String.format("Blob data file missing \"%s\"", modelInfo.rx_blob_filename));
                        }
                    }
                });
            }
        }

        _scrollView = view.findViewById(R.id.test_modelinfo_1_programming_scrollview);
        if (_scrollView != null) {
            _textView = view.findViewById(R.id.test_modelinfo_1_programming_textview);
        }
    }

    /**
     * Snapshots the manifest keys and sorts them by model name, so names "B" and "A" put the key
     * for "A" first. The comparator returns 0 when either lookup fails. Arrays.sort on objects is
     * stable, so such keys keep their relative order. Handlers for MessageNetwork messages are
     * registered here and removed again in onStop.
     */
    @Override public void onStart() {
        super.onStart();

        Set<String> keySet = _mainViewModel.modelManifest.keySet();
        _sortedVersionKeys = keySet.toArray(new String[keySet.size()]);
        Arrays.sort(_sortedVersionKeys, (String v1, String v2) -> {
            int comparison = 0;

            MainViewModel.ModelInfo modelInfo1 = _mainViewModel.modelManifest.get(v1);
            MainViewModel.ModelInfo modelInfo2 = _mainViewModel.modelManifest.get(v2);
            if (modelInfo1 != null && modelInfo2 != null) {
                comparison = modelInfo1.name.compareTo(modelInfo2.name);
            }
            return comparison;
        });

        if (_link != null) {
            _link.addHandler(this, MessageNetwork.class);
        }
    }

    @Override public void onStop() {
        super.onStop();

        if (_link != null) {
            _link.removeHandler(this);
        }
    }

    /**
     * Runs after onStart, so _sortedVersionKeys is already set. Any existing timer is cancelled
     * first, so only one 100 ms ticker runs at a time. _lastTime is reset so the first tick
     * measures dt = 0 instead of the time spent paused. The list is then rebuilt from the sorted
     * keys, skipping keys whose manifest entry has gone.
     */
    @Override public void onResume() {
        super.onResume();

        _activity.navBar.setDelegate(this);

        showSelection();

        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            _updateTimer = null;
            _updateTimerTask = null;
        }

        _lastTime = 0;
        _updateTimerTask = new updateTimerTask();
        _updateTimer = new Timer(false);
        _updateTimer.schedule(_updateTimerTask, 100, 100);

        if (_itemAdapter != null) {
            _itemAdapter.clear();
        }

        _listItems.clear();

        if (_sortedVersionKeys != null) {
            for (String version : _sortedVersionKeys) {
                MainViewModel.ModelInfo modelInfo = _mainViewModel.modelManifest.get(version);
                if (modelInfo != null) {
                    // A row is flagged missing exactly when the manifest entry has no blob
                    // filename.
                    _listItems.add(new Item(_activity, modelInfo.name,  version, modelInfo.rx_blob_filename == null));
                }
            }
        }

        if (_itemAdapter != null) {
            _itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stopping the timer here freezes the timeouts while the screen is not in front.
     */
    @Override public void onPause() {
        super.onPause();

        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            _updateTimer = null;
            _updateTimerTask = null;
        }
    }

    /**
     * Builds the request for the next read packet from _recvCurrentIndex and records where that
     * packet ends. At offset 0: remaining 112, length 100, packet 0, and the command is
     * Read_Continue because 112 > 100; the next index is 100. At offset 100: remaining 12, length
     * 12, packet 1, and the command is plain Read because 12 is not greater than 12; the next
     * index is 112.
     */
    MessageNetwork rxBlobReadRequest() {
        int remaining = Math.max(0, RECV_BUFFER_SIZE - _recvCurrentIndex);
        int length = Math.min(100, remaining);
        int packetNumber = _recvCurrentIndex / 100;

        _recvNextIndex = _recvCurrentIndex + length;

        MessageNetwork.RxNInfo_ReqRsp_t rxNInfo_reqRsp = new MessageNetwork.RxNInfo_ReqRsp_t();

        rxNInfo_reqRsp.command = remaining > length ? MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read_Continue : MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read;
        rxNInfo_reqRsp.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        rxNInfo_reqRsp.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Mdb;
        rxNInfo_reqRsp.packet_number = packetNumber;
        rxNInfo_reqRsp.packet_length = length;

        MessageNetwork messageNetwork = MessageNetwork.tsmrxV3InfoRequest(rxNInfo_reqRsp);

        return messageNetwork;
    }

    /**
     * Builds the write packet starting at index, or returns null when nothing is left. For a
     * 250-byte blob: index 0 gives 100 bytes as packet 0 with Write_Continue, and index 200 gives
     * 50 bytes as packet 2 with plain Write. The packet bytes are also logged as hex.
     */
    MessageNetwork rxBlobWriteRequest(byte[] data, int index) {
        int length = data.length - index;
        if (length <= 0) {
            return null;
        }

        length = Math.min(100, length);
        int packetNumber = index / 100;

        byte[] packetData = Arrays.copyOfRange(data, index, index + length);

        MessageNetwork.RxNInfo_ReqRsp_t rxNInfo_reqRsp = new MessageNetwork.RxNInfo_ReqRsp_t();

        rxNInfo_reqRsp.command = (data.length - index) > length ? MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue : MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write;
        rxNInfo_reqRsp.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        rxNInfo_reqRsp.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Mdb;
        rxNInfo_reqRsp.packet_number = packetNumber;
        rxNInfo_reqRsp.packet_length = length;
        rxNInfo_reqRsp.data = packetData;

        String dataString = StringUtil.bytesToHexString(rxNInfo_reqRsp.data);
        addTextToScreen(String.format(Locale.US, "-> blob at offset (%d bytes) : %s", length, dataString));

        MessageNetwork messageNetwork = MessageNetwork.tsmrxV3InfoRequest(rxNInfo_reqRsp);

        return messageNetwork;
    }

    /**
     * Timeouts are in seconds, the unit TimeUtil.elapsedTimeSeconds uses in updateTimeout.
     */
    private static final int _maxSendBlobRetries = 3;
    private static final double _sendBlobTimeout = 2.0;
    private static final double _recvBlobTimeout = 2.0;

    /**
     * A countdown above zero means a reply is awaited; updateTimeout acts when it reaches zero.
     */
    private double _sendBlobTimeoutRemaining = 0;
    private int _sendBlobTimeoutRetries = 0;
    private double _recvBlobTimeoutRemaining = 0;

    /**
     * Sends the packet at _sendCurrentIndex and returns at once when the whole blob has gone out.
     * Only a successful send arms the 2-second timeout and sets _sendNextIndex, so a failed send
     * leaves nothing to retry. The log position uses rounded-up division: 250 bytes at offset 200
     * prints "segment 3 of 3 (50 bytes)".
     */
    void sendBlobWriteRequest() {
        if (_sendCurrentIndex >= _sendData.length) {
            return;
        }

        MessageNetwork messageNetwork = rxBlobWriteRequest(_sendData, _sendCurrentIndex);
        if (_link.sendMessage(messageNetwork)) {
            _sendBlobTimeoutRemaining = _sendBlobTimeout;

            int dataSize = Math.min(100, _sendData.length - _sendCurrentIndex);
            _sendNextIndex = _sendCurrentIndex + dataSize;

            int index = (_sendCurrentIndex / 100) + 1;
            int count = (_sendData.length + 99) / 100;

            addTextToScreen(String.format(Locale.US, "Sent model info data segment %d of %d (%d bytes)", index, count, dataSize));
        }
        else {
            addTextToScreen("Unable to send model info. Network unavailable?");
        }
    }

    /**
     * Asks for the packet at _recvCurrentIndex and arms the read timeout. In updateTimeout, a read
     * timeout only prints a message.
     */
    void sendBlobReadRequest() {
        MessageNetwork messageNetwork = rxBlobReadRequest();
        if (_link.sendMessage(messageNetwork)) {
            _recvBlobTimeoutRemaining = _recvBlobTimeout;

            addTextToScreen("Requested to read model info");
        }
        else {
            addTextToScreen("Unable to read model info. Network unavailable?");
        }
    }

    /**
     * _lastTime holds the time of the previous tick; 0 means no tick has happened since the last
     * reset.
     */
    private double _lastTime = 0.0;
    private Timer _updateTimer = null;
    private final Handler _updateTimerHandler = new Handler();
    private updateTimerTask _updateTimerTask = null;

    /**
     * Timer runs run() on its own thread every 100 ms. The work passes through _updateTimerHandler
     * and then runOnUiThread, so updateTimeout runs on the UI thread, where it may touch views. It
     * runs while holding the fragment's lock and is skipped once _activity is null.
     */
    class updateTimerTask extends TimerTask {

        private final Runnable _runnable = () -> _updateTimerHandler.post(
                () -> { synchronized (TestModelInfo1Fragment.this) { if (_activity != null) { _activity.runOnUiThread(TestModelInfo1Fragment.this::updateTimeout); } }});

        @Override
        public void run() {
            _updateTimerHandler.post(_runnable);
        }
    }

    /**
     * Counts down each armed timeout by the real time since the previous tick. Each value is
     * clamped at zero, so the "== 0" branch fires once per arming. Starting at 2.0 with ticks
     * about 0.1 s apart, it takes roughly twenty ticks to expire.
     */
    void updateTimeout() {
        double curTime = TimeUtil.elapsedTimeSeconds();
        if (_lastTime == 0.0) {
            _lastTime = curTime;
        }
        double dt = curTime - _lastTime;
        _lastTime = curTime;

        if (_sendBlobTimeoutRemaining > 0.0) {
            _sendBlobTimeoutRemaining = Math.max(0.0, _sendBlobTimeoutRemaining - dt);
            if (_sendBlobTimeoutRemaining == 0.0) {
                // The post-increment compares the old count, so retries 0 to 2 each restart the
                // whole blob (three restarts) and the fourth timeout only prints the failure; the
                // remaining time then stays at zero, so nothing further fires until a new send.
                if (_sendBlobTimeoutRetries++ < _maxSendBlobRetries) {
                    sendBlobTimeout();
                }
                else {
                    addTextToScreen("*** Timed out writing model info data. ***");
                }
            }
        }

        if (_recvBlobTimeoutRemaining > 0.0) {
            _recvBlobTimeoutRemaining = Math.max(0.0, _recvBlobTimeoutRemaining - dt);
            if (_recvBlobTimeoutRemaining == 0.0) {
                addTextToScreen("*** Timed out reading model info data. ***");
            }
        }
    }

    /**
     * Restarts the write from offset 0 after a timeout; an empty blob is ignored.
     */
    void sendBlobTimeout() {
        if (_sendData.length == 0) {
            return;
        }

        addTextToScreen("*** Timed out sending model info data. Starting again. ***");

        _sendCurrentIndex = 0;
        _sendNextIndex = 0;
        sendBlobWriteRequest();
    }

    /**
     * Restarts the read from the beginning, but only when a requested packet has not yet been
     * answered.
     */
    void recvBlobTimeout() {
        if (_recvCurrentIndex >= _recvNextIndex) {
            return;
        }

        addTextToScreen("*** Timed out reading model info data. Starting again. ***");
        buttonTouched();
    }

    /**
     * Hides the list, resets the read offsets and asks for the first packet.
     */
    void buttonTouched() {
        hideSelection();

        _recvCurrentIndex = 0;
        _recvNextIndex = 0;
        sendBlobReadRequest();
    }

    /**
     * Appends one line to the log and scrolls to the bottom. It does nothing until the view has
     * been created.
     */
    void addTextToScreen(String text) {
        if (_textView == null) {
            return;
        }

        _textView.append(text + "\n");

        _scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Parses the bytes with RxBlob and prints nothing if parsing did not load. It is used both for
     * the blob loaded from a file before writing and for the bytes read back. modelRev is shown as
     * US-ASCII text, and the self-righting block is printed only when self_righting is non-zero.
     */
    void decodeBlob(byte[] data) {
        MessageNetwork.RxBlob blob = new MessageNetwork.RxBlob(data);
        if (!blob.loaded) {
            return;
        }

        addTextToScreen("model_table_entry");
        addTextToScreen(String.format("  modelRev:%s", new String(blob.modelRev, StandardCharsets.US_ASCII)));
        addTextToScreen(String.format(Locale.US, "  configIdx:%d", blob.configIdx));
        addTextToScreen("config");
        addTextToScreen(String.format(Locale.US, "  Ku:%1.6f", blob.Ku));
        addTextToScreen(String.format(Locale.US, "  Pu:%1.6f", blob.Pu));
        addTextToScreen(String.format(Locale.US, "  accel_zero: x %1.6f, y %1.6f, z %1.6f", blob.accel_zero_x, blob.accel_zero_y, blob.accel_zero_z));
        addTextToScreen(String.format(Locale.US, "  mems:%d", blob.mems));
        addTextToScreen(String.format(Locale.US, "  reverseType:%d", blob.reverseType));
        addTextToScreen(String.format(Locale.US, "  compensator:%d", blob.compensator));
        addTextToScreen(String.format(Locale.US, "  maxYaw:%1.6f", blob.maxYaw));
        addTextToScreen(String.format(Locale.US, "  controller:%d", blob.controller));
        addTextToScreen(String.format(Locale.US, "  self_righting:%d", blob.self_righting));
        addTextToScreen(String.format(Locale.US, "  rpm_limit:%d", blob.rpm_limit));
        addTextToScreen(String.format(Locale.US, "  temp_limit:%d", blob.temp_limit));
        addTextToScreen(String.format(Locale.US, "  temp_limit_fail:%d", blob.temp_limit_fail));
        addTextToScreen(String.format(Locale.US, "  temp_limit_high:%d", blob.temp_limit_high));
        addTextToScreen(String.format(Locale.US, "  temp_limit_low:%d", blob.temp_limit_low));
        addTextToScreen(String.format(Locale.US, "  cruise_enabled:%d", blob.cruise_enabled));
        addTextToScreen(String.format(Locale.US, "  escType:%d", blob.escType));
        addTextToScreen(String.format(Locale.US, "  useKuForTsmMfk:%d", blob.useKuForTsmMfk));
        if (blob.self_righting != 0) {
            addTextToScreen("self_right_config");
            addTextToScreen(String.format(Locale.US, "  modelIdx:%d", blob.modelIdx));
            addTextToScreen(String.format(Locale.US, "  runDirection:%d", blob.runDirection));
            addTextToScreen(String.format(Locale.US, "  runPercent:%1.6f", blob.runPercent));
            addTextToScreen(String.format(Locale.US, "  brakePercent:%1.6f", blob.brakePercent));
            addTextToScreen(String.format(Locale.US, "  brakePercentInc:%1.6f", blob.brakePercentInc));
            addTextToScreen(String.format(Locale.US, "  kickPercent:%1.6f", blob.kickPercent));
            addTextToScreen(String.format(Locale.US, "  sideRunPercent:%1.6f", blob.sideRunPercent));
            addTextToScreen(String.format(Locale.US, "  rampUpCycles:%d", blob.rampUpCycles));
            addTextToScreen(String.format(Locale.US, "  rampDownCycles:%d", blob.rampDownCycles));
            addTextToScreen(String.format(Locale.US, "  maxCycles:%d", blob.maxCycles));
            addTextToScreen(String.format(Locale.US, "  sideRollMin:%1.6f", blob.sideRollMin));
            addTextToScreen(String.format(Locale.US, "  sidePitchMax:%1.6f", blob.sidePitchMax));
            addTextToScreen(String.format(Locale.US, "  tsmRollMax:%1.6f", blob.tsmRollMax));
            addTextToScreen(String.format(Locale.US, "  pitchOffset:%1.6f", blob.pitchOffset));
            addTextToScreen(String.format(Locale.US, "  frontTriggerAngle:%1.6f", blob.frontTriggerAngle));
            addTextToScreen(String.format(Locale.US, "  rearTriggerAngle:%1.6f", blob.rearTriggerAngle));
            addTextToScreen(String.format(Locale.US, "  kickTriggerAngle:%1.6f", blob.kickTriggerAngle));
        }
    }

    @Override public void handleBack()
    {
    }

    /**
     * The nav action text names the opposite action. INVISIBLE hides the list but keeps its layout
     * space.
     */
    public void hideSelection() {
        _activity.navBar.setActionText("Show List");
        _selectContainer.setVisibility(View.INVISIBLE);
    }

    public void showSelection() {
        _activity.navBar.setActionText("Hide List");
        _selectContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Handles only MessageNetwork replies that carry at least 10 bytes of transparent data and
     * have destination node type 0x0E, source node type 0x05 and node packet id 0x1A. Every
     * matching reply is logged, but only replies for the Mdb object go on to move a write or read
     * forward.
     */
    @Override
    public void handleMessage(GarmevelMessage garmevelMessage) {
        if (garmevelMessage instanceof MessageNetwork) {
            MessageNetwork messageNetwork = (MessageNetwork)garmevelMessage;
            if (messageNetwork.transparentData != null && messageNetwork.transparentData.length >= 10) {
                MessageNetwork.DatagramHeader datagramHeader = messageNetwork.getDatagramHeader();
                if (datagramHeader != null && datagramHeader.destAddress.nodeType == 0x0E && datagramHeader.sourceAddress.nodeType == 0x05) {

                    MessageNetwork.NodeHeader nodeHeader = messageNetwork.getNodeHeader();
                    if (nodeHeader != null && nodeHeader.packetId == 0x1A) {
                        MessageNetwork.RxNInfo_ReqRsp_t rxNInfo_reqRsp = messageNetwork.getRxNInfo_ReqRsp();
                        addTextToScreen(String.format(Locale.US, "<- response (command: %s / status: %s / object: %s / packet number: %d / packet length: %d)",
                                rxNInfo_reqRsp.command.name(), rxNInfo_reqRsp.status.name(), rxNInfo_reqRsp.object.name(), rxNInfo_reqRsp.packet_number, rxNInfo_reqRsp.packet_length));

                        switch (rxNInfo_reqRsp.object) {
                            case RxNInfo_Object_Mdb:
                                // A status other than OK or OK_Continue breaks out of the switch
                                // without clearing the send timeout, so the timer later restarts
                                // the whole blob.
                                if (rxNInfo_reqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write || rxNInfo_reqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue) {
                                    addTextToScreen("* blob write response *");

                                    if (rxNInfo_reqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK || rxNInfo_reqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK_Continue) {
                                        _sendCurrentIndex = _sendNextIndex;
                                    }
                                    else {
                                        addTextToScreen(String.format(Locale.US, "* blob write failed / status %s (%d) *", rxNInfo_reqRsp.status.name(), rxNInfo_reqRsp.status.getVal()));
                                        break;
                                    }

                                    // The next packet is sent only when the receiver answers
                                    // OK_Continue. On the last packet, sendBlobWriteRequest
                                    // returns early because the offset has reached the end.
                                    if (rxNInfo_reqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK_Continue) {
                                        sendBlobWriteRequest();
                                    }

                                    // Completion is recognised by the offset reaching the blob
                                    // length: for 250 bytes, after packet 2 is acknowledged the
                                    // offset is 250. The timeout is then disarmed and the offsets
                                    // reset for the next write.
                                    if (_sendCurrentIndex >= _sendData.length) {
                                        _sendBlobTimeoutRemaining = 0;
                                        _sendCurrentIndex = 0;
                                        _sendNextIndex = 0;
                                        addTextToScreen("* blob write completed *");
                                    }
                                }
                                else if (rxNInfo_reqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read || rxNInfo_reqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read_Continue) {
                                    addTextToScreen("* blob read response *");

                                    if (rxNInfo_reqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK || rxNInfo_reqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK_Continue) {
                                        if (rxNInfo_reqRsp.packet_length >= 0 && rxNInfo_reqRsp.data != null) {
                                            // The copy is bounded by the reported length, the
                                            // bytes actually present and the room left in the
                                            // buffer. For the second packet at offset 100 the room
                                            // is 12, so at most 12 bytes are copied even if more
                                            // are reported.
                                            int copyLength = Math.min(rxNInfo_reqRsp.packet_length, Math.min(rxNInfo_reqRsp.data.length, RECV_BUFFER_SIZE - _recvCurrentIndex));
                                            if (copyLength > 0) {
                                                System.arraycopy(rxNInfo_reqRsp.data, 0, _recvData, _recvCurrentIndex, copyLength);
                                            }
                                        }
                                        String dataString = StringUtil.bytesToHexString(rxNInfo_reqRsp.data);
                                        addTextToScreen(String.format(Locale.US, "<- data (%d bytes) : %s", rxNInfo_reqRsp.packet_length, dataString));
                                    }
                                    else {
                                        addTextToScreen(String.format(Locale.US, "* blob read failed / status %s (%d) *", rxNInfo_reqRsp.status.name(), rxNInfo_reqRsp.status.getVal()));
                                        break;
                                    }

                                    // The offset advances to the requested end even when a reply
                                    // carries no data.
                                    _recvCurrentIndex = _recvNextIndex;

                                    // Read_Continue asks for the next packet. Any other read
                                    // command ends the transfer: the timeout and offsets are
                                    // cleared, and the buffer is decoded and saved.
                                    if (rxNInfo_reqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read_Continue) {
                                        sendBlobReadRequest();
                                    }
                                    else {
                                        _recvBlobTimeoutRemaining = 0;
                                        _recvCurrentIndex = 0;
                                        _recvNextIndex = 0;
                                        addTextToScreen("* blob read completed *");

                                        decodeBlob(_recvData);

                                        // Saved under the reads-blobs folder as
                                        // yyyy_MM_dd_HH_mm_ss followed by _rx_1_config.blob, with
                                        // HH on the 24-hour clock; a failed write is only printed.
                                        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
                                        String fileName = timeStamp + "_rx_1_config.blob";

                                        String readPath = _mainViewModel.getReadsBlobsFolderPath();
                                        File exportDir = new File(readPath);
                                        File file = new File(exportDir, fileName);
                                        // Writes the whole RECV_BUFFER_SIZE buffer.
                                        // Try-with-resources closes the stream even if the write
                                        // throws.
                                        try (FileOutputStream fos = new FileOutputStream(file)) {
                                            fos.write(_recvData);
                                            System.out.println("File saved to: " + file.getAbsolutePath());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                break;

                            default:
                                // Any object other than Mdb is ignored.
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The nav bar's action toggles the list, and the action text updates to match through
     * hideSelection and showSelection.
     */
    @Override public void handleAction()
    {
        if (_selectContainer.getVisibility() == View.VISIBLE) {
            hideSelection();
        }
        else {
            showSelection();
        }
    }
}
