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
 * Test screen that writes a model's TX config blob to the receiver in chunks of up to 100 bytes,
 * reads a 100-byte blob back, and logs every step to the text view. A tapped list row starts a
 * write; the button starts a read.
 */
public class TestTXConfigFragment extends GarmevelFragment implements GarmevelMessage.GarmevelMessageHandler, NavBar.NavBarDelegate {

    // UI objects
    private LinearLayout _selectContainer;
    private ScrollView _scrollView;
    private TextView _textView;

    // The list of items
    private final ArrayList<Item> _listItems = new ArrayList<>();

    // The item adapter
    private ItemAdapter _itemAdapter = null;

    // Sorted array of version keys in the model manifest
    String[] _sortedVersionKeys;

    // Model lookup dictionary
    HashMap<String, HashMap<String, String>> _modelLookup = new HashMap<>();

    // The raw blob data
    private byte[] _sendData; // transmit blob data
    /**
     * Send progress: _sendNextIndex is set when a chunk goes out, and _sendCurrentIndex moves up
     * to it only when an OK write response arrives, so current <= next <= _sendData.length.
     */
    private int _sendNextIndex; // incremented after send each chunk
    private int _sendCurrentIndex; // incremented after ack each chunk
    // The raw blob data
    private final byte[] _recvData = new byte[100]; // receive data
    /**
     * Same scheme as the send indices: next is set before a read request goes out, and current
     * takes that value once the response is handled.
     */
    private int _recvNextIndex; // incremented after send each chunk
    private int _recvCurrentIndex; // incremented after ack each chunk

    // Timer to update UI
    private Timer _updateTimer = null;
    private final Handler _updateTimerHandler = new Handler();
    private updateTimerTask _updateTimerTask = null;

    // Timer timeout.
    private double _sendBlobTimeoutRemaining = 0.0;
    private int _sendBlobTimeoutRetries = 0;
    private double _recvBlobTimeoutRemaining = 0.0;
    private double _lastTime = 0.0;

    /**
     * Creates a fragment.
     */
    public TestTXConfigFragment() {
        _trackingTitle = "tester_txconfig_programming";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout.
        return inflater.inflate(R.layout.fragment_test_txconfig_programming, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get the selection container.
        _selectContainer = view.findViewById(R.id.test_txconfig_programming_container);
        if (_selectContainer != null) {

            // Get the button.
            Button button = view.findViewById(R.id.test_txconfig_programming_button);
            if (button != null) {

                // Set the callback for the button touch.
                button.setOnClickListener(v -> buttonTouched());
            }

            // Get the list view.
            ListView listView = view.findViewById(R.id.test_txconfig_programming_listview);
            if (listView != null) {

                // Associate the item adapter with the list view.
                _itemAdapter = new ItemAdapter(getContext(), _listItems);
                listView.setAdapter(_itemAdapter);

                // Set the callback when a list item is tapped.
                listView.setOnItemClickListener((adapterView, itemView, position, id) -> {

                    // Get the item.
                    Item item = (Item)adapterView.getAdapter().getItem(position);

                    // Clear the text view.
                    _textView.setText("");

                    // Hide the show/hide button/list.
                    hideSelection();

                    // Print the model info.
                    addTextToScreen(item.name);

                    // Get the model info.
                    MainViewModel.ModelInfo modelInfo = _mainViewModel.modelManifest.get(item.version);
                    if (modelInfo != null) {

                        // Read the data.
                        FileInputStream fis = null;
                        try {
                            File blobFile = new File(modelInfo.tx_blob_filepath);
                            fis = new FileInputStream(blobFile);

                            // The buffer is at least 100 bytes long.
                            int fileLength = Math.max(fis.available(), 100);
                            _sendData = new byte[fileLength];
                            fis.read(_sendData);
                            fis.close();

                            // Initialize indices before send (increments after send success).
                            _sendCurrentIndex = 0;
                            _sendNextIndex = 0;

                            // Output the blob data.
                            String output = String.format("\nLoaded blob \"%s\"", modelInfo.tx_blob_filename);
                            addTextToScreen(output);

                            // Reset tries counter before write.
                            _sendBlobTimeoutRetries = 0;

                            // Output the blob data.
                            decodeBlob(_sendData);

                            // Start the write request
                            if(_link.isRxConnected()) {
                                sendBlobWriteRequest();
                            } else {
                                output = "Unable to write blob data. Network unavailable?";
                                addTextToScreen(output);
                            }
                        } catch (NullPointerException | IOException e) {
                            e.printStackTrace();
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (IOException ignored) {
                                }
                            }
                            FirebaseCrashlytics.getInstance().recordException(e);
                            String output = String.format("Blob data file missing \"%s\"", modelInfo.tx_blob_filename);
                            addTextToScreen(output);
                        }
                    }
                });
            }
        }

        // Get the scroll view.
        _scrollView = view.findViewById(R.id.test_txconfig_programming_scrollview);
        if (_scrollView != null) {

            // Get the text view.
            _textView = view.findViewById(R.id.test_txconfig_programming_textview);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the version keys from the model manifest.
        Set<String> set = _mainViewModel.modelManifest.keySet();
        _sortedVersionKeys = new String[set.size()];
        _sortedVersionKeys = set.toArray(_sortedVersionKeys);

        // Sort the version keys by name.
        Arrays.sort(_sortedVersionKeys, (version1, version2) -> {
            int diff = 0;
            MainViewModel.ModelInfo model1 = _mainViewModel.modelManifest.get(version1);
            MainViewModel.ModelInfo model2 = _mainViewModel.modelManifest.get(version2);
            if (model1 != null && model2 != null) {
                diff = model1.name.compareTo(model2.name);
            }
            return diff;
        });

        // Add ourselves as a message handler.
        if (_link != null) {
            // The handler is registered only between onStart and onStop, so responses arriving
            // while the screen is stopped are not seen.
            _link.addHandler(this, MessageNetwork.class);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Remove ourselves as a message handler.
        if (_link != null) {
            _link.removeHandler(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set ourselves as the navbar delegate
        _activity.navBar.setDelegate(this);

        // Show the show/hide button/list.
        showSelection();

        // Set up timer
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            _updateTimer = null;
            _updateTimerTask = null;
        }

        // Initialize the last time.
        _lastTime = 0.0;

        // Start the update timer for 10 fps.
        _updateTimerTask = new updateTimerTask();
        _updateTimer = new Timer(false);
        // First tick after 100 ms, then every 100 ms. updateTimeout subtracts real elapsed time,
        // so a late tick does not skew the countdown.
        _updateTimer.schedule(_updateTimerTask, (long)100, (long)100);  // 10 fps

        // Clear the existing list items.
        if (_itemAdapter != null) {
            // The adapter was built over _listItems, so the list is cleared and refilled in place,
            // then the adapter is notified.
            _itemAdapter.clear();
        }
        _listItems.clear();

        // Add the list items.
        if (_sortedVersionKeys != null) {
            for (String version : _sortedVersionKeys) {
                MainViewModel.ModelInfo modelInfo = _mainViewModel.modelManifest.get(version);
                if (modelInfo != null) {
                    // A model with no blob file name is listed with missing = true, which the
                    // adapter shows in red with "(missing)".
                    _listItems.add(new Item(_activity, modelInfo.name, version, modelInfo.tx_blob_filename == null));
                }
            }
        }

        // Sync the list items.
        if (_itemAdapter != null) {
            _itemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dispose of the update timer.
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            _updateTimer= null;
            _updateTimerTask = null;
        }
    }

    //
    // Get Methods
    //

    MessageNetwork txBlobReadRequest() {

        // Calculate the packet lengths.
        int remainingPacketBytes = Math.max(0, 100 - _recvCurrentIndex);
        int currentPacketBytes = Math.min(100, remainingPacketBytes);
        int packetNumber = _recvCurrentIndex / 100;

        // Update the next index before send (increment after success).
        _recvNextIndex = _recvCurrentIndex + currentPacketBytes;

        MessageNetwork.RxNInfo_ReqRsp_t rxNInfo_ReqRsp = new MessageNetwork.RxNInfo_ReqRsp_t();
        rxNInfo_ReqRsp.command = remainingPacketBytes > currentPacketBytes ? MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read_Continue : MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read;
        rxNInfo_ReqRsp.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        rxNInfo_ReqRsp.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_TXBlob;
        rxNInfo_ReqRsp.packet_number = packetNumber;
        rxNInfo_ReqRsp.packet_length = currentPacketBytes;
        MessageNetwork msg = MessageNetwork.tsmrxV3InfoRequest(rxNInfo_ReqRsp);

        return msg;
    }

    //
    // Set Methods
    //

    // Send blob to TSM
    MessageNetwork txBlobWriteRequest(byte[] packetBytes, int currentIndex) {
        if(currentIndex >= packetBytes.length) {
            return null;
        }
        int remainingPacketBytes = packetBytes.length - currentIndex;
        int currentPacketBytes = Math.min(100, remainingPacketBytes);
        int packetNumber = currentIndex / 100;
        byte[] buffer = Arrays.copyOfRange(packetBytes, currentIndex, currentIndex + currentPacketBytes);
        MessageNetwork.RxNInfo_ReqRsp_t rxNInfo_ReqRsp = new MessageNetwork.RxNInfo_ReqRsp_t();
        rxNInfo_ReqRsp.command = remainingPacketBytes > currentPacketBytes ? MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue : MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write;
        rxNInfo_ReqRsp.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        rxNInfo_ReqRsp.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_TXBlob;
        rxNInfo_ReqRsp.packet_number = packetNumber;
        rxNInfo_ReqRsp.packet_length = currentPacketBytes;
        rxNInfo_ReqRsp.data = buffer;

        // Update the UI.
        String stringBuffer = StringUtil.bytesToHexString(rxNInfo_ReqRsp.data);
        String output = String.format(Locale.US, "-> blob at offset (%d bytes) : %s", currentPacketBytes, stringBuffer);
        addTextToScreen(output);

        MessageNetwork msg = MessageNetwork.tsmrxV3InfoRequest(rxNInfo_ReqRsp);

        return msg;
    }

    void sendBlobWriteRequest() {
        // Stops once the current index has reached the end of the data.
        if(_sendCurrentIndex >= _sendData.length) {
            return;
        }

        // Send the write request
        if(_link.sendMessage(txBlobWriteRequest(_sendData, _sendCurrentIndex))) {

            // Start the blob timeout
            _sendBlobTimeoutRemaining = 2.0;

            // Update the next index.
            int next = Math.min(100, _sendData.length - _sendCurrentIndex);
            _sendNextIndex = _sendCurrentIndex + next;

            // Update the UI.
            int currentSegment = (_sendCurrentIndex / 100) + 1;
            // Rounds up: 250 bytes gives 3 segments, 100 bytes gives 1.
            int totalSegments = (_sendData.length + 99) / 100;
            String output = String.format(Locale.US, "Sent tx config data segment %d of %d (%d bytes)",
                    currentSegment, totalSegments, next);
            addTextToScreen(output);
        } else {
            String output = "Unable to send tx config. Network unavailable?";
            addTextToScreen(output);
        }
    }

    void sendBlobReadRequest() {

        // Send the read request.
        if(_link.sendMessage(txBlobReadRequest())) {

            // Start the blob timeout.
            _recvBlobTimeoutRemaining = 2.0;

            // Update the UI.
            String output = "Requested to read tx config";
            addTextToScreen(output);
        } else {

            // Update the UI.
            String output = "Unable to read tx config. Network unavailable?";
            addTextToScreen(output);
        }
    }

    //
    // Helper Methods
    //

    void updateTimeout() {

        // Update the timeout.
        double now = TimeUtil.elapsedTimeSeconds();
        // On the first tick after onResume, lastTime is 0. Setting it to now makes that tick's
        // delta 0 instead of the whole elapsed clock.
        if (_lastTime == 0) {
            _lastTime = now;
        }
        double deltaTime = now - _lastTime;
        _lastTime = now;

        // Update the send timeout.
        if (_sendBlobTimeoutRemaining > 0.0) {
            // Clamped at 0 so the "== 0.0" check below fires exactly once per expiry.
            _sendBlobTimeoutRemaining = Math.max(0.0, _sendBlobTimeoutRemaining - deltaTime);
            if (_sendBlobTimeoutRemaining == 0.0) {
                // The post-increment lets counts 0 through 3 restart, which is four restarts in
                // all. The fifth expiry only prints the timeout message.
                if (_sendBlobTimeoutRetries++ <= 3) {
                    sendBlobTimeout();
                } else {

                    // Update the UI.
                    String output = "*** Timed out writing tx config data. ***";
                    addTextToScreen(output);
                }
            }
        }

        // Update the receive timeout.
        if (_recvBlobTimeoutRemaining > 0.0) {
            _recvBlobTimeoutRemaining = Math.max(0.0, _recvBlobTimeoutRemaining - deltaTime);
            // A read expiry is only reported. The read is not restarted here.
            if (_recvBlobTimeoutRemaining == 0.0) {

                // Update the UI.
                String output = "*** Timed out reading tx config data. ***";
                addTextToScreen(output);
            }
        }
    }

    void sendBlobTimeout() {
        // Nothing to resend for an empty buffer. Otherwise the write starts over from offset 0,
        // and earlier acknowledged chunks are sent again.
        if(_sendData.length == 0) {
            return;
        }

        // Update the UI.
        String output = "*** Timed out sending tx config data. Starting again. ***";
        addTextToScreen(output);

        //
        // Restart blob write.
        //

        // Initialize indices before send (increments after send success).
        _sendCurrentIndex = 0;
        _sendNextIndex = 0;

        // Start the write request
        sendBlobWriteRequest();
    }

    void recvBlobTimeout() {
        // Does nothing unless a read is outstanding, meaning next is ahead of current. A restart
        // goes through buttonTouched, which resets both read indices.
        if(_recvCurrentIndex >= _recvNextIndex) {
            return;
        }

        // Update the UI.
        String output = "*** Timed out reading tx config data. Starting again. ***";
        addTextToScreen(output);

        //
        // Restart blob read.
        //
        // Start the read request.
        buttonTouched();
    }

    /**
     * Starts a read of the TX blob from offset 0. It also hides the model list so the log is
     * visible.
     */
    void buttonTouched() {

        // Hide the show/hide button/list.
        hideSelection();

        //
        // Start blob read.
        //

        // Initialize indices before send (increments after send success).
        _recvCurrentIndex = 0;
        _recvNextIndex = 0;

        // Start the read request.
        sendBlobReadRequest();
    }

    void addTextToScreen(String message) {
        if (_textView == null) {
            return;
        }

        // Append the message to the text view
        _textView.append(message + "\n");
        // _textView is looked up only when _scrollView was found, so a non-null _textView means
        // the scroll view is there too.
        _scrollView.fullScroll(View.FOCUS_DOWN);
    }

    // Decode TXConfig blob
    void decodeBlob(byte[] fileData) {
        // Prints fields only when TxBlob reports the bytes as loaded. Otherwise nothing is shown.
        MessageNetwork.TxBlob blob = new MessageNetwork.TxBlob(fileData);
        if (blob.loaded) {
            String output = "TXConfig_t";
            addTextToScreen(output);
            output = String.format(Locale.US, "  blobVersion:%d", blob.blobVersion);
            addTextToScreen(output);
            output = String.format(Locale.US, "  schemaVersion:%d", blob.schemaVersion);
            addTextToScreen(output);
            output = String.format(Locale.US, "  throttle_scale:%d", blob.throttle_scale);
            addTextToScreen(output);
            output = String.format(Locale.US, "  tsm_stability:%d", blob.tsm_stability);
            addTextToScreen(output);
            output = String.format(Locale.US, "  mfk_default:%d", blob.mfk_default);
            addTextToScreen(output);
            output = String.format(Locale.US, "  reset_profile:%d", blob.reset_profile);
            addTextToScreen(output);
            output = String.format(Locale.US, "  nitro:%d", blob.nitro);
            addTextToScreen(output);
            // Prints channels 1 to 5 in this order. The header numbers come from the position in
            // this array.
            MessageNetwork.TxBlob.TxChannel[] channels = {
                    blob.channel_1, blob.channel_2, blob.channel_3, blob.channel_4, blob.channel_5
            };
            int channelNumber = 1;
            for (MessageNetwork.TxBlob.TxChannel channel : channels) {
                output = String.format(Locale.US,"TXConfigChannel_t %d", channelNumber++);
                addTextToScreen(output);
                output = String.format(Locale.US,"  high_endpoint: %d", channel.high_endpoint);
                addTextToScreen(output);
                output = String.format(Locale.US,"  mid_endpoint: %d", channel.mid_endpoint);
                addTextToScreen(output);
                output = String.format(Locale.US,"  low_endpoint: %d", channel.low_endpoint);
                addTextToScreen(output);
                output = String.format(Locale.US,"  subtrim: %d", channel.subtrim);
                addTextToScreen(output);
                output = String.format(Locale.US,"  trim: %d", channel.trim);
                addTextToScreen(output);
                output = String.format(Locale.US,"  reverse: %d", channel.reverse);
                addTextToScreen(output);
                output = String.format(Locale.US,"  expo: %d", channel.expo);
                addTextToScreen(output);
                output = String.format(Locale.US,"  percent: %d", channel.percent);
                addTextToScreen(output);
                output = String.format(Locale.US,"  assignment: %d", channel.assignment);
                addTextToScreen(output);
            }
            output = String.format(Locale.US, "  ch3_action:%d", blob.ch3_action);
            addTextToScreen(output);
            output = String.format(Locale.US, "  menu_mask:%d", blob.menu_mask);
            addTextToScreen(output);
        }
    }

    //
    // Selection Helper Methods
    //

    /**
     * Hides the show/hide button/list.
     */
    public void hideSelection() {

        // Update the navbar
        _activity.navBar.setActionText("Show List");

        _selectContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the show/hide button/list.
     */
    public void showSelection() {

        // Update the navbar
        _activity.navBar.setActionText("Hide List");

        _selectContainer.setVisibility(View.VISIBLE);
    }

    //
    // Message Handling
    //

    @Override
    public void handleMessage(GarmevelMessage message) {
        if (message instanceof MessageNetwork) {
            MessageNetwork msgNetwork = (MessageNetwork)message;

            // Messages with no payload, or fewer than 10 bytes, are dropped before any header
            // parsing.
            if ((msgNetwork.transparentData == null) || (msgNetwork.transparentData.length < 10)) {
                return;
            }

            MessageNetwork.DatagramHeader header = msgNetwork.getDatagramHeader();
            // Only datagrams with destination node type 14 and source node type 5 are handled. Any
            // other traffic on the network is ignored here.
            if ((header == null) || (header.destAddress.nodeType != 14) || (header.sourceAddress.nodeType != 5)) {
                return;
            }

            MessageNetwork.NodeHeader node = msgNetwork.getNodeHeader();
            // Only node packet id 26 carries the info request/response handled below.
            if ((node == null) || (node.packetId != 26)) {
                return;
            }

            // Get the response.
            MessageNetwork.RxNInfo_ReqRsp_t rxNInfo_ReqRsp = msgNetwork.getRxNInfo_ReqRsp();

            // Update the UI.
            String output = String.format(Locale.US, "<- response (command: %s / status: %s / object: %s / packet number: %d / packet length: %d)",
                    rxNInfo_ReqRsp.command.name(),
                    rxNInfo_ReqRsp.status.name(),
                    rxNInfo_ReqRsp.object.name(),
                    rxNInfo_ReqRsp.packet_number,
                    rxNInfo_ReqRsp.packet_length);
            addTextToScreen(output);

            // Any object other than TXBlob is ignored.
            switch (rxNInfo_ReqRsp.object) {
                case RxNInfo_Object_TXBlob:
                    // Check the response.
                    if ((rxNInfo_ReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write) || (rxNInfo_ReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue)) {

                        // Update the UI.
                        output = "* blob write response *";
                        addTextToScreen(output);

                        // Check status
                        if (rxNInfo_ReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK || rxNInfo_ReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK_Continue) {
                            // On an OK response the current index moves to the next index. When
                            // that reaches the buffer's end, the timeout is cleared and both
                            // indices return to 0.
                            _sendCurrentIndex = _sendNextIndex; // Update current index here so can use to track segments sent and received.
                            if (_sendCurrentIndex >= _sendData.length) {
                                _sendBlobTimeoutRemaining = 0.0;
                                _sendCurrentIndex = 0;
                                _sendNextIndex = 0;

                                output = "* blob write completed *";
                                addTextToScreen(output);

                                // We are done.
                            } else {
                                // Send the next chunk.
                                sendBlobWriteRequest();
                            }
                        } else if (rxNInfo_ReqRsp.status != MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_Max) {

                            // Update the UI.
                            output = String.format(Locale.US, "* blob write failed / status %s (%d) *", rxNInfo_ReqRsp.status.name(), rxNInfo_ReqRsp.status.getVal());
                            addTextToScreen(output);
                        }
                    } else if ((rxNInfo_ReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read) || (rxNInfo_ReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read_Continue)) {

                        // Update the UI.
                        output = "* blob read response *";
                        addTextToScreen(output);

                        // Check status
                        if (rxNInfo_ReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK || rxNInfo_ReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK_Continue) {

                            // Store the blob segment.
                            if (rxNInfo_ReqRsp.data != null && rxNInfo_ReqRsp.packet_length >= 0 && _recvCurrentIndex >= 0) {
                                int copyLength = Math.min(rxNInfo_ReqRsp.packet_length,
                                        Math.min(rxNInfo_ReqRsp.data.length, _recvData.length - _recvCurrentIndex));
                                if (copyLength > 0) {
                                    System.arraycopy(rxNInfo_ReqRsp.data, 0, _recvData, _recvCurrentIndex, copyLength);
                                }
                            }

                            // Update the UI.
                            String stringBuffer = StringUtil.bytesToHexString(rxNInfo_ReqRsp.data);
                            output = String.format(Locale.US, "<- data (%d bytes) : %s",
                                    rxNInfo_ReqRsp.packet_length, stringBuffer);
                            addTextToScreen(output);

                            // Check the status code.
                            _recvCurrentIndex = _recvNextIndex; // Update current index here so can use to track segments received.
                            if (rxNInfo_ReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read_Continue) {
                                sendBlobReadRequest();
                            } else {
                                // Read complete: the timeout is cleared and the indices reset, so
                                // the next read starts at 0.
                                _recvBlobTimeoutRemaining = 0.0;
                                _recvCurrentIndex = 0;
                                _recvNextIndex = 0;

                                // Update the UI.
                                output = "* blob read completed *";
                                addTextToScreen(output);

                                // Print the data
                                decodeBlob(_recvData);

                                // File name is the local time to the second plus a fixed suffix.
                                // "HH" is the 24-hour field.
                                String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss",
                                        Locale.US).format(new Date());
                                String fileName = timeStamp + "_tx_config.blob";
                                String readsBlobsFolderPath = _mainViewModel.getReadsBlobsFolderPath();
                                File dir = new File(readsBlobsFolderPath);
                                File file = new File(dir, fileName);

                                FileOutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(file);
                                    // Writes all 100 bytes of _recvData, including any bytes this
                                    // read did not fill.
                                    fos.write(_recvData);
                                    fos.close();
                                    System.out.println("File saved to: " + file.getAbsolutePath());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (fos != null) {
                                        try {
                                            fos.close();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                }
                            }

                        } else {

                            // Get the error reason string.
                            String reason = String.format(Locale.US, "* blob read failed / status %s (%d) *", rxNInfo_ReqRsp.status.name(), rxNInfo_ReqRsp.status.getVal());

                            // Update the UI.
                            addTextToScreen(reason);
                        }
                    }
                    break;
                default:
                    // Only TXBlob is expected on this screen.
                    break;
            }
        }
    }

    //
    // NavBarDelegate Methods
    //

    @Override
    public void handleAction() {

        // Toggle the show/hide button/list
        if (_selectContainer.getVisibility() == View.VISIBLE) {
            hideSelection();
        } else {
            showSelection();
        }
    }

    @Override
    public void handleBack() {
        // Do nothing.

    }

    //
    // Member Classes
    //

    /**
     * Implements the update timer task.
     */
    class updateTimerTask extends TimerTask {

        // The timer runnable.
        private final Runnable _runnable = () -> _updateTimerHandler.post(() -> {
            synchronized (TestTXConfigFragment.this) {
                if (_activity != null) {
                    _activity.runOnUiThread(TestTXConfigFragment.this::updateTimeout);
                }
            }
        });

        @Override
        public void run() {
            _updateTimerHandler.post(_runnable);
        }
    }

    /**
     * Defines an item that may appear in the item list.
     */
    public static class Item {

        // Members
        protected final Context context;
        protected final String name;
        protected final String version;
        protected final boolean missing;

        /**
         * Returns a new instance of the Item class.
         * @param context The context.
         * @param name The name to display.
         * @param version The version key.
         * @param missing True if the model has no blob file.
         */
        public Item(Context context, String name, String version, boolean missing) {
            this.context = context;
            this.name = name;
            this.version = version;
            this.missing = missing;
        }
    }

    /**
     * Provides handling for the list item view.
     */
    public static class ItemAdapter extends ItemArrayWrapper<Item> {

        public ItemAdapter(Context context, ArrayList<Item> listItems) {
            super(context, listItems);
        }

        // Overridden methods
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Get the item.
            Item item = items.get(position);
            // A null item returns the passed-in view unchanged. Every other row inflates a fresh
            // view.
            if (item != null) {

                // Inflate the item view.
                view = inflater.inflate(R.layout.item_modelinfo_detail, parent, false);

                // Get the item name.
                TextView nameTextView = view.findViewById(R.id.item_modelinfo_detail_name_textview);
                if (nameTextView != null) {
                    if (item.missing) {
                        nameTextView.setText(String.format("%s (missing)", item.name));
                        nameTextView.setTextColor(Color.RED);
                    } else {
                        nameTextView.setText(item.name);
                        nameTextView.setTextColor(Color.WHITE);
                    }
                }

                // Get the item value.
                TextView versionTextView = view.findViewById(R.id.item_modelinfo_detail_version_textview);
                if (versionTextView != null) {
                    versionTextView.setText(item.version);
                }
            }
            return view;
        }
    }
}
