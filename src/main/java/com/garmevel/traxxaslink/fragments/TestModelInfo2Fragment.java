/*
 * A test screen that lists the model entries in the view model's manifest and moves model
 * configuration blobs between the phone and the receiver. Picking an entry loads that entry's blob
 * file, prints its decoded fields and writes it to the receiver in segments of up to 100 bytes.
 * The button asks the receiver for its 38-byte blob, which is decoded, shown and saved to a
 * timestamped file. handleMessage drives both transfers: each OK reply moves a cursor and sends
 * the next request. A 100 ms timer runs updateTimeout, which counts down a 2-second reply timeout
 * and restarts a stalled write from the first byte.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as a message handler for MessageNetwork between onStart and onStop, and as the nav
 * bar delegate from onResume, so replies and nav bar actions arrive here only while the screen is
 * showing.
 */
public class TestModelInfo2Fragment extends GarmevelFragment implements GarmevelMessage.GarmevelMessageHandler, NavBar.NavBarDelegate {

    private final ArrayList<Item> _listItems = new ArrayList<>();
    private ItemAdapter _itemAdapter = null;

    HashMap<String, HashMap<String,String>> _modelLookup = new HashMap<>();

    private LinearLayout _selectContainer;
    private ScrollView _scrollView;
    private TextView _textView;

    /**
     * Manifest keys ordered by model name, rebuilt in onStart and read in onResume to fill the
     * list.
     */
    String _sortedVersionKeys[];

    /**
     * Blob being written. _sendCurrentIndex is the first byte the receiver has not yet
     * acknowledged, and _sendNextIndex is the end of the segment now in flight.
     */
    private byte _sendData[];
    private int _sendCurrentIndex;
    private int _sendNextIndex;

    /**
     * Fixed 38-byte buffer for the blob read back from the receiver. The read cursors work like
     * the send cursors, but index into this buffer.
     */
    private final byte _recvData[] = new byte[38];
    private int _recvCurrentIndex;
    private int _recvNextIndex;

    private Timer _updateTimer = null;
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper. This keeps
     * timeout handling off the Timer thread.
     */
    private final Handler _updateTimerHandler = new Handler();
    private updateTimerTask _updateTimerTask = null;

    /**
     * Seconds left before a write or read reply counts as lost. A value of 0 means nothing is
     * being waited on. The retry count is reset only when a new blob is picked.
     */
    private double _sendBlobTimeoutRemaining = 0;
    private int _sendBlobTimeoutRetries = 0;
    private double _recvBlobTimeoutRemaining = 0;

    /**
     * Time of the previous timeout tick. A value of 0 tells updateTimeout to start measuring from
     * the next tick.
     */
    private double _lastTime = 0;

    public TestModelInfo2Fragment() {
        _trackingTitle = "tester_modelinfo_programming";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_test_modelinfo_2_programming, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        _selectContainer = view.findViewById(R.id.test_modelinfo_2_programming_container);

        if (_selectContainer != null) {

            Button button = view.findViewById(R.id.test_modelinfo_2_programming_button);

            if (button != null) {
                button.setOnClickListener(v -> buttonTouched());
            }

            ListView listview = view.findViewById(R.id.test_modelinfo_2_programming_listview);

            if (listview != null) {
                _itemAdapter = new ItemAdapter(getContext(), _listItems);
                listview.setAdapter(_itemAdapter);
                // Selecting a row clears the log and hides the list. It then loads the blob file
                // for that version and starts the write. If the version is no longer in the
                // manifest, only the name is printed.
                listview.setOnItemClickListener((parent, v, position, id) -> {

                    Item item = (Item) parent.getAdapter().getItem(position);
                    _textView.setText("");

                    hideSelection();

                    addTextToScreen(item.name);

                    MainViewModel.ModelInfo modelInfo = _mainViewModel.modelManifest.get(item.version);

                    if (modelInfo != null) {

                        try (FileInputStream inputStream = new FileInputStream(new File(modelInfo.rx2_blob_filepath))) {

                            // The whole file is read in one call, with the buffer sized by
                            // available(). Both cursors start at 0, so the first segment covers
                            // bytes 0 to 99.
                            _sendData = new byte[inputStream.available()];
                            inputStream.read(_sendData);

                            _sendCurrentIndex = 0;
                            _sendNextIndex = 0;

                            addTextToScreen(String.format("\nLoaded blob \"%s\"", modelInfo.rx2_blob_filename));

                            _sendBlobTimeoutRetries = 0;

                            // The blob's fields are printed before anything is sent, so the log
                            // shows what is about to be written.
                            decodeBlob(_sendData);

                            if (_link.isRxConnected()) {
                                sendBlobWriteRequest();
                            } else {
                                addTextToScreen("Unable to write blob data. Network unavailable?");
                            }

                        } catch (NullPointerException | IOException e) {
                            //noinspection CallToPrintStackTrace
                            e.printStackTrace();
                            // A null blob path or an unreadable file both end here. The error is
                            // logged and reported to Crashlytics, and nothing is sent.
                            FirebaseCrashlytics.getInstance().recordException(e);

                            addTextToScreen(String.format("Blob data file missing \"%s\"", modelInfo.rx2_blob_filename));
                        }
                    }
                });
            }
        }

        // _textView is only looked up when the scroll view exists, so addTextToScreen can scroll
        // whenever the text view is set.
        _scrollView = view.findViewById(R.id.test_modelinfo_2_programming_scrollview);

        if (_scrollView != null) {
            _textView = view.findViewById(R.id.test_modelinfo_2_programming_textview);
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // Sort the model versions by model name

        Set<String> versionSet = _mainViewModel.modelManifest.keySet();

        _sortedVersionKeys = new String[versionSet.size()];

        _sortedVersionKeys = versionSet.toArray(_sortedVersionKeys);

        // Arrays.sort on objects is stable. When either key has no manifest entry, the comparator
        // reports a tie, and such keys keep their relative order.
        Arrays.sort(_sortedVersionKeys, (String key1, String key2) -> {

            MainViewModel.ModelInfo info1 = _mainViewModel.modelManifest.get(key1);
            MainViewModel.ModelInfo info2 = _mainViewModel.modelManifest.get(key2);

            if (info1 == null || info2 == null) {
                return 0;
            }

            return info1.name.compareTo(info2.name);
        });

        // Replies from the receiver are delivered to handleMessage from now until onStop removes
        // the handler.
        if (_link != null) {
            _link.addHandler(this, MessageNetwork.class);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_link != null) {
            _link.removeHandler(this);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        _activity.navBar.setDelegate(this);

        showSelection();

        // Any earlier timer is cancelled first, so only one timer ever calls updateTimeout.
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            _updateTimer = null;
            _updateTimerTask = null;
        }

        // Resetting _lastTime means the time the screen spent paused is not subtracted from a
        // pending timeout.
        _lastTime = 0;
        _updateTimerTask = new updateTimerTask();
        // Non-daemon timer that first fires after 100 ms and then every 100 ms, which gives the
        // timeout countdown its resolution.
        _updateTimer = new Timer(false);
        _updateTimer.schedule(_updateTimerTask, 100, 100);

        if (_itemAdapter != null) {
            _itemAdapter.clear();
        }

        _listItems.clear();

        if (_sortedVersionKeys != null) {
            for (String key : _sortedVersionKeys) {

                MainViewModel.ModelInfo info = _mainViewModel.modelManifest.get(key);

                if (info != null) {
                    // An entry is marked missing when the manifest has no rx2 blob filename for
                    // it. The adapter then shows the row in red with a "(missing)" suffix.
                    Item item = new Item(_activity, info.name, key, info.rx2_blob_filename == null);
                    _listItems.add(item);
                }
            }
        }

        if (_itemAdapter != null) {
            _itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stopping the timer here freezes any pending countdown until onResume starts a fresh one.
     */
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
     * One list row: the model name, its manifest version key, and whether its blob file is absent.
     */
    public static class Item {

        protected final Context context;
        protected final String name;
        protected final String version;
        protected final boolean missing;

        public Item(Context context, String name, String version, boolean missing) {
            this.context = context;
            this.name = name;
            this.version = version;
            this.missing = missing;
        }
    }

    public static class ItemAdapter extends ItemArrayWrapper<Item> {

        public ItemAdapter(Context context, ArrayList<Item> items) {
            super(context, items);
        }

        /**
         * A new row view is inflated on every call instead of reusing the one passed in. A null
         * item returns the passed view unchanged.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            Item item = items.get(position);

            if (item != null) {

                view = inflater.inflate(R.layout.item_modelinfo_detail, parent, false);

                TextView textView = view.findViewById(R.id.item_modelinfo_detail_name_textview);

                if (textView != null) {
                    if (item.missing) {
                        textView.setText(String.format("%s (missing)", item.name));
                        textView.setTextColor(Color.RED);
                    } else {
                        textView.setText(item.name);
                        textView.setTextColor(Color.WHITE);
                    }
                }

                textView = view.findViewById(R.id.item_modelinfo_detail_version_textview);

                if (textView != null) {
                    textView.setText(item.version);
                }
            }

            return view;
        }


    }

    /**
     * Runs on the Timer thread and only posts work. The runnable posts once more through the
     * handler and then calls updateTimeout via runOnUiThread, under the fragment's lock. Nothing
     * happens once _activity is null.
     */
    @SuppressWarnings("NullableProblems")
    class updateTimerTask extends TimerTask {

        // Each tick posts updateTimeout to the UI thread

        private final Runnable _runnable = () -> _updateTimerHandler.post(() -> {
            synchronized (TestModelInfo2Fragment.this) {
                if (_activity != null) {
                    _activity.runOnUiThread(TestModelInfo2Fragment.this::updateTimeout);
                }
            }
        });

        @Override
        public void run() {
            _updateTimerHandler.post(_runnable);
        }
    }

    /**
     * Builds the next read request from _recvCurrentIndex and records where that request ends in
     * _recvNextIndex. Starting from index 0, the remaining length is 38 and the requested length
     * is min(100, 38) = 38. Since 38 is not greater than 38, the request uses packet 0 with
     * command Read.
     */
    MessageNetwork rxBlobReadRequest() {

        int remainingLength = Math.max(0, 38 - _recvCurrentIndex);
        int requestedLength = Math.min(100, remainingLength);
        int packetNumber = _recvCurrentIndex / 100;

        _recvNextIndex = _recvCurrentIndex + requestedLength;

        MessageNetwork.RxNInfo_ReqRsp_t request = new MessageNetwork.RxNInfo_ReqRsp_t();

        // Continue is chosen only when more bytes remain than fit in this request.
        request.command = remainingLength > requestedLength ? MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read_Continue : MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read;
        request.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        request.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Mdb2;
        request.packet_number = packetNumber;
        request.packet_length = requestedLength;

        return MessageNetwork.tsmrxV3InfoRequest(request);
    }

    /**
     * Builds one write segment of at most 100 bytes starting at startingOffset, and logs its bytes
     * in hex. Returns null once the offset reaches the end of the data. The packet number is the
     * offset divided by 100.
     */
    MessageNetwork rxBlobWriteRequest(byte[] fileData, int startingOffset) {

        if (startingOffset >= fileData.length) {
            return null;
        }

        int remainingLength = fileData.length - startingOffset;
        int requestedLength = Math.min(100, remainingLength);
        // Example with a 250-byte file. Offset 0 sends 100 bytes as packet 0 with Write_Continue.
        // Offset 200 has 50 bytes left, so it sends 50 bytes as packet 2 with Write.
        int packetNumber = startingOffset / 100;

        byte[] requestData = Arrays.copyOfRange(fileData, startingOffset, startingOffset + requestedLength);
        MessageNetwork.RxNInfo_ReqRsp_t request = new MessageNetwork.RxNInfo_ReqRsp_t();

        request.command = remainingLength > requestedLength ? MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue : MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write;
        request.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        request.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Mdb2;
        request.packet_number = packetNumber;
        request.packet_length = requestedLength;
        request.data = requestData;

        String dataString = StringUtil.bytesToHexString(request.data);
        addTextToScreen(String.format(Locale.US, "-> blob at offset (%d bytes) : %s", requestedLength, dataString));

        return MessageNetwork.tsmrxV3InfoRequest(request);
    }

    /**
     * Sends the segment at _sendCurrentIndex and expects _sendData to be loaded already. The
     * cursor itself is only advanced in handleMessage when an OK reply arrives. Here only
     * _sendNextIndex is set, so a resend after a timeout starts from the right place.
     */
    void sendBlobWriteRequest() {

        // Nothing is sent once the current index has reached the end of the data.
        if (_sendCurrentIndex >= _sendData.length) {
            return;
        }

        if (_link.sendMessage(rxBlobWriteRequest(_sendData, _sendCurrentIndex))) {

            // Set timeout

            _sendBlobTimeoutRemaining = 2.0;

            // Advance the cursor

            int requestedLength = Math.min(100, _sendData.length - _sendCurrentIndex);
            // This repeats the length calculation in rxBlobWriteRequest, so _sendNextIndex matches
            // the end of the segment just sent.
            _sendNextIndex = _sendCurrentIndex + requestedLength;

            int sendCurrentPacket = (_sendCurrentIndex / 100) + 1;
            // Total segment count, rounded up. For 250 bytes that is (250 + 99) / 100 = 3, and
            // offset 100 is reported as segment 2 of 3.
            int sendTotalPacket = (_sendData.length + 99) / 100;

            addTextToScreen(String.format(Locale.US, "Sent model info data segment %d of %d (%d bytes)", sendCurrentPacket, sendTotalPacket, requestedLength));

        } else {

            // If we don't sucessfully write data, show it

            addTextToScreen("Unable to send model info. Network unavailable?");
        }
    }

    /**
     * Sends one read request and starts a 2-second reply timeout. The read cursors must already be
     * set, which buttonTouched does before the first request.
     */
    void sendBlobReadRequest() {

        if (_link.sendMessage(rxBlobReadRequest())) {

            // Set timeout

            _recvBlobTimeoutRemaining = 2.0;

            addTextToScreen("Requested to read model info");

        } else {

            // If we don't sucessfully read data, show it

            addTextToScreen("Unable to read model info. Network unavailable?");
        }
    }

    /**
     * Runs every timer tick. It subtracts the real time since the last tick from each pending
     * timeout and clamps the result at 0. The first tick after a reset measures 0 seconds.
     */
    void updateTimeout() {

        double currentTime = TimeUtil.elapsedTimeSeconds();

        if (_lastTime == 0) {
            _lastTime = currentTime;
        }

        double elapsedTime = currentTime - _lastTime;
        _lastTime = currentTime;

        // Only a countdown that was running when it hit 0 triggers an action. That action runs
        // once, because the countdown then stays at 0 until a new request is sent.
        if (_sendBlobTimeoutRemaining > 0) {
            _sendBlobTimeoutRemaining = Math.max(0.0, _sendBlobTimeoutRemaining - elapsedTime);

            if (_sendBlobTimeoutRemaining == 0) {
                // The retry count is checked before it is incremented. Counts 0 through 3 each
                // restart the write, giving four restarts. The fifth expiry finds 4, which is more
                // than 3, so it prints the timed-out message and stops.
                if (_sendBlobTimeoutRetries++ > 3) {
                    addTextToScreen("*** Timed out writing model info data. ***");
                } else {
                    sendBlobTimeout();
                }
            }
        }

        // An expired read only prints a message and does not resend anything.
        if (_recvBlobTimeoutRemaining > 0) {
            _recvBlobTimeoutRemaining = Math.max(0.0, _recvBlobTimeoutRemaining - elapsedTime);

            if (_recvBlobTimeoutRemaining == 0) {
                addTextToScreen("*** Timed out reading model info data. ***");
            }
        }
    }

    /**
     * Restarts the whole write from the first segment rather than resending only the lost one. An
     * empty blob is not restarted.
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
     * Restarts a read only when one is in flight, meaning the current index is still behind the
     * requested end.
     */
    @SuppressWarnings("unused")
    void recvBlobTimeout() {

        if (_recvCurrentIndex >= _recvNextIndex) {
            return;
        }

        addTextToScreen("*** Timed out reading model info data. Starting again. ***");

        buttonTouched();
    }

    /**
     * Starts a read of the receiver's blob from byte 0 and hides the model list so the log is
     * visible.
     */
    void buttonTouched() {

        hideSelection();

        _recvCurrentIndex = 0;
        _recvNextIndex = 0;

        sendBlobReadRequest();
    }

    /**
     * Appends one line to the log and scrolls to the bottom. It is silently skipped when the view
     * has no log text view.
     */
    void addTextToScreen(String str) {

        if (_textView == null) {
            return;
        }

        _textView.append(str + "\n");
        _scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Parses the bytes with RxBlob2 and prints each decoded field. Nothing is printed when the
     * parse does not mark the blob as loaded. gyroModeKp is shown with six decimals.
     */
    void decodeBlob(byte[] blobData) {

        MessageNetwork.RxBlob2 blob = new  MessageNetwork.RxBlob2(blobData);

        if (!blob.loaded) {
            return;
        }

        addTextToScreen("ModelConfig2Entry_t");
        addTextToScreen(String.format(Locale.US, "  schema:%d", blob.schema));
        addTextToScreen(String.format(Locale.US, "  ch1Function:%d", blob.ch1Function));
        addTextToScreen(String.format(Locale.US, "  ch2Function:%d", blob.ch2Function));
        addTextToScreen(String.format(Locale.US, "  ch3Function:%d", blob.ch3Function));
        addTextToScreen(String.format(Locale.US, "  ch4Function:%d", blob.ch4Function));
        addTextToScreen(String.format(Locale.US, "  ch5Function:%d", blob.ch5Function));
        addTextToScreen(String.format(Locale.US, "  throttle_lc_gain:%d", blob.throttle_lc_gain));
        addTextToScreen(String.format(Locale.US, "  throttle_lc_percent:%d", blob.throttle_lc_percent));
        addTextToScreen(String.format(Locale.US, "  throttle_p_gain:%d", blob.throttle_p_gain));
        addTextToScreen(String.format(Locale.US, "  throttle_p_percent:%d", blob.throttle_p_percent));
        addTextToScreen(String.format(Locale.US, "  gyroModeKp:%1.6f", blob.gyroModeKp));
    }

    /**
     * The nav bar action text always names the opposite of the list's current state, which keeps
     * handleAction's toggle and its label in step.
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
     * Accepts a reply only when it passes every check in order: transparent data of at least 10
     * bytes, a datagram header with the expected destination and source node types, and a node
     * header with the expected packet id. The reply is then dispatched by object and command.
     */
    @Override
    public void handleMessage(GarmevelMessage message) {

        if (message instanceof MessageNetwork) {

            MessageNetwork messageNetwork = (MessageNetwork) message;

            // Replies that are too short cannot hold the headers read below, so they are dropped
            // before any parsing.
            if (messageNetwork.transparentData == null || messageNetwork.transparentData.length < 10) {
                return;
            }

            MessageNetwork.DatagramHeader datagramHeader = messageNetwork.getDatagramHeader();

            if (datagramHeader == null || datagramHeader.destAddress.nodeType != 14 || datagramHeader.sourceAddress.nodeType != 5) {
                return;
            }

            MessageNetwork.NodeHeader nodeHeader = messageNetwork.getNodeHeader();

            if (nodeHeader == null || nodeHeader.packetId != 26) {
                return;
            }

            MessageNetwork.RxNInfo_ReqRsp_t response = messageNetwork.getRxNInfo_ReqRsp();

            addTextToScreen(String.format(Locale.US, "<- response (command: %s / status: %s / object: %s / packet number: %d / packet length: %d)", response.command.name(), response.status.name(), response.object.name(), response.packet_number, response.packet_length));


            switch (response.object) {

                case RxNInfo_Object_Mdb2:

                    switch (response.command) {

                        case RxNInfo_Command_Write:
                        case RxNInfo_Command_Write_Continue: {

                            addTextToScreen("* blob write response *");

                            // Only OK and OK_Continue count as success. On any other status the
                            // cursor stays where it is, and the pending timeout will later restart
                            // the write.
                            if (response.status != MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK && response.status != MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK_Continue) {
                                addTextToScreen(String.format(Locale.US, "* blob write failed / status %s (%d) *", response.status.name(), (byte) response.status.getVal()));
                                return;
                            }

                            // The write cursor moves only on an OK Write reply; the next segment
                            // follows while bytes remain. Once every byte is
                            // acknowledged, the timeout and both cursors are cleared.
                            _sendCurrentIndex = _sendNextIndex;

                            // The end of the write is decided by the local cursor reaching the
                            // data length, not by the reply's command.
                            if (_sendCurrentIndex < _sendData.length) {
                                sendBlobWriteRequest();
                                break;
                            }

                            _sendBlobTimeoutRemaining = 0;
                            _sendCurrentIndex = 0;
                            _sendNextIndex = 0;

                            addTextToScreen("* blob write completed *");
                        } break;

                        case  RxNInfo_Command_Read:
                        case RxNInfo_Command_Read_Continue: {

                            addTextToScreen("* blob read response *");

                            if (response.status != MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK && response.status != MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK_Continue) {
                                addTextToScreen(String.format(Locale.US, "* blob read failed / status %s (%d) *", response.status.name(), (byte) response.status.getVal()));
                                return;
                            }

                            // The copy is bounded by the reply's stated length, the data actually
                            // present, and the space left in _recvData. For example, a 38-byte
                            // reply at index 0 copies 38 bytes, while any bytes beyond the buffer
                            // are dropped.
                            if (response.packet_length >= 0 && response.data != null) {
                                int copyLength = Math.min(response.packet_length, Math.min(response.data.length, _recvData.length - _recvCurrentIndex));
                                if (copyLength > 0) {
                                    System.arraycopy(response.data, 0, _recvData, _recvCurrentIndex, copyLength);
                                }
                            }

                            String dataString = StringUtil.bytesToHexString(response.data);

                            addTextToScreen(String.format(Locale.US, "<- data (%d bytes) : %s", response.packet_length, dataString));

                            // The cursor moves to the end that was requested, even if fewer bytes
                            // were copied.
                            _recvCurrentIndex = _recvNextIndex;

                            // Whether to read again is decided by the receiver's reply command,
                            // unlike the write path, which compares its cursor with the data
                            // length.
                            if (response.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read_Continue)  {
                                sendBlobReadRequest();
                                break;
                            }

                            _recvBlobTimeoutRemaining = 0;
                            _recvCurrentIndex = 0;
                            _recvNextIndex = 0;

                            addTextToScreen("* blob read completed *");

                            // Cursors and the timeout are cleared before decoding, so a fresh read
                            // can start right away.
                            decodeBlob(_recvData);

                            // Save the received blob to file

                            String date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
                            // The file name is the current local time, formatted as
                            // year_month_day_hour_minute_second, followed by "_rx_2_config.blob",
                            // so each completed read gets its own file.
                            String filename = date + "_rx_2_config.blob";
                            String blobsFolderPath = _mainViewModel.getReadsBlobsFolderPath();
                            File blobsFolder = new File(blobsFolderPath);
                            File blobFile = new File(blobsFolder, filename);

                            // All 38 bytes of the buffer are written. A failed save is only
                            // printed to the stack trace and does not affect the transfer state.
                            try (FileOutputStream fos = new FileOutputStream(blobFile)) {
                                fos.write(_recvData);
                                System.out.println("File saved to: " + blobFile.getAbsolutePath());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } break;
                    }

                    break;

                default: {

                    // Any object other than Mdb2 is ignored.
                    break;
                }
            }
        }
    }

    /**
     * The nav bar action toggles the model list between visible and invisible.
     */
    @Override
    public void handleAction() {
        if (_selectContainer.getVisibility() == View.VISIBLE) {
            hideSelection();
        } else {
            showSelection();
        }
    }

    @Override
    public void handleBack() {
    }
}
