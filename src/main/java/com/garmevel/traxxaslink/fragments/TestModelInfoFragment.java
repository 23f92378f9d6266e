/*
 * Drives a tester screen that writes a model-info blob from the app's assets to a receiver over
 * the link, and reads a fixed 112-byte model-info record back, logging each step to a scrolling
 * text view. Tapping a list row loads that model's blob and sends it in chunks of up to 100 bytes;
 * the button starts a chunked read. Each outgoing chunk arms a two-second timeout, and a repeating
 * timer counts it down, restarting a stalled write from offset zero. handleMessage filters
 * incoming network messages, advances the shared send or receive offsets and asks for the next
 * chunk while the reply says to continue.
 */
package com.garmevel.traxxaslink.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.util.StringUtil;
import com.garmevel.traxxaslink.util.TimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment handles link messages only between onStart and onStop; the offsets below are shared
 * by the UI callbacks, the timeout ticks and handleMessage.
 */
public class TestModelInfoFragment extends GarmevelFragment implements GarmevelMessage.GarmevelMessageHandler {
    private Button _button;
    private ScrollView _scrollView;
    private TextView _textView;
    private ListView _listView;

    /**
     * Backing list handed to the adapter, so filling or clearing it changes the list view once the
     * adapter is notified.
     */
    private final ArrayList<Item> _listItems = new ArrayList<>();
    private TestModelInfoFragment.ItemAdapter _itemAdapter = null;
    HashMap<String, HashMap<String, String>> _modelLookup = new HashMap<>();
    /**
     * Manifest version keys ordered by model name, rebuilt in onStart and read in onResume to fill
     * the list.
     */
    String[] _sortedVersionKeys;
    /**
     * Whole blob loaded from assets for the row last tapped; null until a row has been loaded.
     */
    private byte[] _sendData;
    /**
     * Fixed target for a read: the 112 bytes arrive as a 100-byte chunk at offset 0 and a 12-byte
     * chunk at offset 100.
     */
    private final byte[] _recvData = new byte[112];
    /**
     * Offset of the chunk currently in flight for each direction.
     */
    private int _sendCurrentIndex;
    private int _recvCurrentIndex;
    /**
     * Offset to move to once the matching reply arrives; set when a request is built or sent, so a
     * lost reply leaves the current offset unchanged.
     */
    private int _sendNextIndex;
    private int _recvNextIndex;

    private Timer _updateTimer = null;
    private final Handler _updateTimerHandler = new Handler();
    private TestModelInfoFragment.updateTimerTask _updateTimerTask = null;
    /**
     * Seconds left before an outstanding write or read chunk counts as timed out; zero means no
     * timeout is armed.
     */
    private double _sendBlobTimeoutRemaining = 0;
    /**
     * Counts write timeouts since a row was tapped; completing a write does not reset it.
     */
    private int _sendBlobTimeoutRetries = 0;
    private double _recvBlobTimeoutRemaining = 0;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private int _recvBlobTimeoutRetries = 0;
    /**
     * Time of the previous tick; zero means the next tick only records the time.
     */
    private double _lastTime = 0;

    public TestModelInfoFragment() {
        _trackingTitle = "tester_modelinfo_programming";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_test_modelinfo_programming, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _button = view.findViewById(R.id.test_modelinfo_programming_button);
        if (_button != null) {
            // The button starts a fresh read of the model info from offset zero.
            _button.setOnClickListener((buttonView) -> this.buttonTouched());
        }

        _scrollView = view.findViewById(R.id.test_modelinfo_programming_scrollview);
        _textView = view.findViewById(R.id.test_modelinfo_programming_textview);

        _listView = view.findViewById(R.id.test_modelinfo_programming_listview);
        if (_listView != null) {
            _itemAdapter = new ItemAdapter(getContext(), _listItems);
            _listView.setAdapter(_itemAdapter);
            // Tapping a row clears the log, loads that model's blob from assets and starts writing
            // it from the first chunk.
            _listView.setOnItemClickListener((parent, itemView, position, id) -> {
                Item item = (Item) parent.getAdapter().getItem(position);
                _textView.setText("");
                addTextToScreen(item.name);

                // Rows are keyed by manifest version; if the manifest has no entry for it, the tap
                // only shows the name.
                MainViewModel.ModelInfo modelInfo = _mainViewModel.modelManifest.get(item.version);
                if (modelInfo != null) {
                    AssetManager assets = _mainViewModel.getApplication().getApplicationContext().getAssets();
                    try {
                        InputStream is = assets.open(modelInfo.blob_filepath);
                        // The buffer is sized by available(), and the single read fills it from
                        // the asset stream.
                        _sendData = new byte[is.available()];
                        //noinspection ResultOfMethodCallIgnored
                        is.read(_sendData);
                        is.close();
                        _sendCurrentIndex = 0;
                        _sendNextIndex = 0;
                        addTextToScreen(String.format("\nLoaded blob \"%s\"", modelInfo.blob_filename));
                        // Resets the retry budget so each newly loaded blob gets the full set of
                        // timeout restarts.
                        _sendBlobTimeoutRetries = 0;
                        sendBlobWriteRequest();
                    } catch (NullPointerException | IOException ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        addTextToScreen(String.format("Blob data file missing \"%s\"", modelInfo.blob_filename));
                    }
                }
            });
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Sort the version keys by model name
        Set<String> versions = _mainViewModel.modelManifest.keySet();
        _sortedVersionKeys = new String[versions.size()];
        _sortedVersionKeys = versions.toArray(_sortedVersionKeys);

        // Orders keys by display name, e.g. a key named "Maxx" sorts before one named "Slash"; if
        // either key has no manifest entry, the pair compares equal.
        Arrays.sort(_sortedVersionKeys, new Comparator<String>() {
            @Override
            public int compare(String k1, String k2) {
                MainViewModel.ModelInfo info1 = _mainViewModel.modelManifest.get(k1);
                MainViewModel.ModelInfo info2 = _mainViewModel.modelManifest.get(k2);
                if ((info1 != null) && (info2 != null)) {
                    return info1.name.compareTo(info2.name);
                } else return 0;
            }
        });

        // Paired with removeHandler in onStop, so messages are only handled while the fragment is
        // started.
        if (_link != null) {
            _link.addHandler(this, MessageNetwork.class);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_link != null)
            _link.removeHandler(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // clean-up the update timer task
        if (_updateTimer != null) {
            // Any previous timer is stopped before a new one is made, so only one ticks at a time.
            _updateTimer.cancel();
            _updateTimerTask.cancel();  // *must* cancel the timer task
            _updateTimer = null;
            _updateTimerTask = null;
        }

        // Zeroing the last tick time makes the first tick after resume count zero elapsed seconds,
        // so time spent paused does not drain a timeout.
        _lastTime = 0;
        _updateTimerTask = new updateTimerTask();
        _updateTimer = new Timer(false);
        // Ticks start 100 ms after scheduling and repeat every 100 ms on the timer thread.
        _updateTimer.schedule(_updateTimerTask, 100, 100);

        MainViewModel.ModelInfo[] modellist = _mainViewModel.modelInfoArray;

        // fill the listview items
        if (_itemAdapter != null)
            _itemAdapter.clear();
        // The adapter wraps _listItems, so clearing through the adapter and clearing the list
        // empty the same rows before refilling.
        _listItems.clear();

        // Rows follow the sorted key order, which onStart builds before onResume runs; keys
        // without a manifest entry are skipped.
        if (_sortedVersionKeys != null) {
            for (String key : _sortedVersionKeys) {
                MainViewModel.ModelInfo modelInfo = _mainViewModel.modelManifest.get(key);
                if (modelInfo != null) {
                    // A row is flagged missing when its manifest entry names no blob file, which
                    // the adapter shows in red.
                    Item item = new Item(_activity, modelInfo.name, key, modelInfo.blob_filename == null);
                    _listItems.add(item);
                }
            }
        }

        if (_itemAdapter != null)
            _itemAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        // clean-up the update timer task
        if (_updateTimer != null) {
            // With the timer stopped, no timeouts count down or retry while the fragment is
            // paused.
            _updateTimer.cancel();
            _updateTimerTask.cancel();  // *must* cancel the timer task
            _updateTimer = null;
            _updateTimerTask = null;
        }
    }

    /**
     * Builds the next read request from _recvCurrentIndex: at most 100 bytes of what is left of
     * the 112, with the packet number being the offset divided by 100. It sets _recvNextIndex so
     * the offset only moves when handleMessage gets the reply. At offset 0 it asks for 100 bytes
     * as packet 0 with Read_Continue; at offset 100 it asks for 12 bytes as packet 1 with plain
     * Read.
     */
    MessageNetwork rxInfoReadRequest() {
        // Clamped at zero so an offset past the buffer end gives an empty chunk rather than a
        // negative length.
        int remaining = Math.max(0, 112 - _recvCurrentIndex);
        int blobChunkSize = Math.min(100, remaining);
        int packetNumber = (_recvCurrentIndex / 100);
        _recvNextIndex = _recvCurrentIndex + blobChunkSize;

        MessageNetwork.RxNInfo_ReqRsp_t dataObj = new MessageNetwork.RxNInfo_ReqRsp_t();
        dataObj.command = remaining > blobChunkSize ? MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read_Continue : MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read;
        dataObj.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        dataObj.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Mdb;
        dataObj.packet_number = packetNumber;
        dataObj.packet_length = blobChunkSize;

        return MessageNetwork.tsmrxV3InfoRequest(dataObj);
    }

    /**
     * Builds one write request carrying up to 100 bytes from startIndex and logs those bytes. For
     * a 250-byte blob, offsets 0, 100 and 200 give packets 0, 1 and 2 of 100, 100 and 50 bytes;
     * the first two use Write_Continue and the last uses Write. Returns null when the offset is
     * already past the data.
     */
    MessageNetwork rxInfoSendRequest(byte[] data, int startIndex) {
        if (startIndex >= data.length) return null;

        int remaining = data.length - startIndex;
        int blobChunkSize = Math.min(100, remaining);
        int packetNumber = (startIndex / 100);
        byte[] outbuffer = Arrays.copyOfRange(data, startIndex, startIndex + blobChunkSize);

        MessageNetwork.RxNInfo_ReqRsp_t dataObj = new MessageNetwork.RxNInfo_ReqRsp_t();
        dataObj.command = remaining > blobChunkSize ? MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue : MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write;
        dataObj.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        dataObj.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Mdb;
        dataObj.packet_number = packetNumber;
        dataObj.packet_length = blobChunkSize;
        dataObj.data = outbuffer;
        String errString = StringUtil.bytesToString(dataObj.data);
        addTextToScreen(String.format(Locale.US, "-> blob at offset (%d bytes) : %s", blobChunkSize, errString));

        return MessageNetwork.tsmrxV3InfoRequest(dataObj);
    }

    /**
     * Sends the chunk at _sendCurrentIndex, arms a two-second timeout and records the offset to
     * move to when the reply arrives; the offset itself only advances in handleMessage. The early
     * return once the blob is used up also keeps rxInfoSendRequest from returning null here.
     */
    void sendBlobWriteRequest() {
        if (_sendCurrentIndex >= _sendData.length) return;

        // send blob write request
        boolean ret = _link.sendMessage(rxInfoSendRequest(_sendData, _sendCurrentIndex));
        if (ret) {
            _sendBlobTimeoutRemaining = 2.0;
            int remaining = _sendData.length - _sendCurrentIndex;
            int blobChunkSize = Math.min(100, remaining);
            _sendNextIndex = (_sendCurrentIndex + blobChunkSize);

            // Segments count from one and the total rounds up, so a 250-byte blob sent from offset
            // 200 logs segment 3 of 3 (50 bytes).
            int currentSegment = (_sendCurrentIndex / 100) + 1;
            int totalSegments = (_sendData.length + 100 - 1) / 100;
            addTextToScreen(String.format(Locale.US, "Sent model info data segment %d of %d (%d bytes)", currentSegment, totalSegments, blobChunkSize));
        } else {
            // A failed send arms no timeout, so nothing retries until the row is tapped again.
            addTextToScreen("Unable to send model info. Network unavailable?");
        }
    }

    /**
     * Sends the read request for the current receive offset and arms a two-second timeout;
     * handleMessage asks for any further chunk.
     */
    void sendBlobReadRequest() {
        // send blob read request
        boolean ret = _link.sendMessage(rxInfoReadRequest());
        if (ret) {
            _recvBlobTimeoutRemaining = 2.0;
            addTextToScreen("Requested to read model info");
        } else {
            addTextToScreen("Unable to read model info. Network unavailable?");
        }
    }


    /**
     * Runs on the timer thread; each tick is posted through the handler twice and then run on the
     * activity's UI thread, so updateTimeout never runs on the timer thread.
     */
    class updateTimerTask extends TimerTask {
        /**
         * The inner step checks _activity under the fragment's lock, so a tick does nothing while
         * _activity is null.
         */
        private final Runnable _runnable = () -> _updateTimerHandler.post(() -> {
            synchronized (TestModelInfoFragment.this) {
                if (_activity != null) {
                    _activity.runOnUiThread(TestModelInfoFragment.this::updateTimeout);
                }
            }
        });

        @Override
        public void run() {
            _updateTimerHandler.post(_runnable);
        }
    }

    /**
     * Counts the armed timeouts down by the real time since the last tick, measured with TimeUtil
     * rather than assumed to be 100 ms. A write timeout restarts the whole blob while retries
     * remain. A read timeout is only logged, and it stays disarmed because it has reached zero.
     */
    void updateTimeout() {
        double currentTime = TimeUtil.elapsedTimeSeconds();
        if (_lastTime == 0) _lastTime = currentTime;
        double elapsed = currentTime - _lastTime;
        _lastTime = currentTime;

        if (_sendBlobTimeoutRemaining > 0) {
            _sendBlobTimeoutRemaining = Math.max(0, _sendBlobTimeoutRemaining - elapsed);
            // Because of the post-increment, counts 0 to 3 each restart the write, so a stalled
            // blob is started again four times and the fifth timeout gives up.
            if (_sendBlobTimeoutRemaining == 0) {
                // A timeout occurred. If the retry limit has been reached, then give up.
                if (_sendBlobTimeoutRetries++ <= 3) {
                    sendBlobTimeout();
                } else {
                    addTextToScreen("*** Timed out writing model info data. ***");
                }
            }
        }
        if (_recvBlobTimeoutRemaining > 0) {
            _recvBlobTimeoutRemaining = Math.max(0, _recvBlobTimeoutRemaining - elapsed);
            if (_recvBlobTimeoutRemaining == 0) {
                // A read timeout is only reported, not retried.
                addTextToScreen("*** Timed out reading model info data. ***");
            }
        }
    }

    /**
     * Restarts the write of the loaded blob from offset zero; an empty blob is not resent.
     */
    void sendBlobTimeout() {
        if (_sendData.length == 0) return;

        addTextToScreen("*** Timed out sending model info data. Starting again. ***");

        // restart the blob write from the beginning
        _sendCurrentIndex = 0;
        _sendNextIndex = 0;
        sendBlobWriteRequest();
    }

    /**
     * Restarts a read only while a chunk is outstanding, that is, while the next offset is still
     * ahead of the current one.
     */
    void recvBlobTimeout() {
        if (_recvCurrentIndex >= _recvNextIndex) return;

        addTextToScreen("*** Timed out reading model info data. Starting again. ***");

        buttonTouched();
    }

    /**
     * Resets both receive offsets so the read always starts at packet 0 of the 112-byte record.
     */
    void buttonTouched() {
        // start the blob read from the beginning
        _recvBlobTimeoutRetries = 0;
        _recvCurrentIndex = 0;
        _recvNextIndex = 0;
        sendBlobReadRequest();
    }

    /**
     * Appends a line and scrolls to the bottom; before the view is bound, the text is dropped.
     */
    void addTextToScreen(String newString) {
        if (_textView == null) return;
        _textView.append(newString+"\n");
        _scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Acts only on network messages that carry at least 10 bytes of transparent data, come from
     * node type 5, are addressed to node type 14 and have packet id 26; anything else is ignored.
     */
    @Override
    public void handleMessage(GarmevelMessage message) {
        if (message instanceof MessageNetwork) {
            MessageNetwork messageNetwork = (MessageNetwork) message;

            if ((messageNetwork.transparentData != null) && (messageNetwork.transparentData.length >= 10)) {
                MessageNetwork.DatagramHeader datagramHeader = messageNetwork.getDatagramHeader();
                if (datagramHeader == null) return;
                // Only accept messages from node type 5 addressed to node type 14.
                if ((datagramHeader.destAddress.nodeType != 14) ||
                        (datagramHeader.sourceAddress.nodeType != 5))
                    return;

                // Only handle messages of a certain packet type.
                MessageNetwork.NodeHeader nodeHeader = messageNetwork.getNodeHeader();
                if (nodeHeader == null) return;
                if (nodeHeader.packetId != 26) return;

                MessageNetwork.RxNInfo_ReqRsp_t infoReqRsp = messageNetwork.getRxNInfo_ReqRsp();
                addTextToScreen(String.format(Locale.US, "<- response (command: %s / status: %s / object: %s / packet number: %d / packet length: %d)",
                        infoReqRsp.command.name(), infoReqRsp.status.name(), infoReqRsp.object.name(), infoReqRsp.packet_number, infoReqRsp.packet_length));

                // Only the Mdb object is handled; any other object in an accepted message throws.
                switch (infoReqRsp.object) {
                    case RxNInfo_Object_Mdb: {
                        if ((infoReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write) ||
                                (infoReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue)) {
                            addTextToScreen("* blob write response *");
                            // The acknowledged chunk counts as done by moving to the offset stored
                            // when it was sent.
                            _sendCurrentIndex = _sendNextIndex;

                            // Another chunk goes out only when the receiver answers OK_Continue;
                            // sendBlobWriteRequest does nothing if the blob is already used up.
                            if (infoReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK_Continue) {
                                sendBlobWriteRequest();
                            }

                            // At the blob end the write timeout is disarmed and the offsets reset;
                            // if a plain OK arrives before the end, the armed timeout is left
                            // running.
                            if (_sendCurrentIndex >= _sendData.length) {
                                _sendBlobTimeoutRemaining = 0.0;
                                _sendCurrentIndex = 0;
                                _sendNextIndex = 0;
                                addTextToScreen("* blob write completed *");
                            }

                        } else if ((infoReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read) ||
                                (infoReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read_Continue)) {
                            addTextToScreen("* blob read response *");

                            // Copies no more than the stated packet length, the bytes actually
                            // present and the room left in _recvData; for the reply at offset 100,
                            // at most 12 bytes fit.
                            int copyLength = Math.min(infoReqRsp.packet_length,
                                    Math.min(infoReqRsp.data != null ? infoReqRsp.data.length : 0,
                                            Math.max(0, _recvData.length - _recvCurrentIndex)));
                            if (copyLength > 0)
                                System.arraycopy(infoReqRsp.data, 0, _recvData, _recvCurrentIndex, copyLength);
                            String errString = StringUtil.bytesToString(infoReqRsp.data);
                            addTextToScreen(String.format(Locale.US, "<- data (%d bytes) : %s", infoReqRsp.packet_length, errString));

                            // The offset moves to the value set when the request was built, not by
                            // the number of bytes copied.
                            _recvCurrentIndex = _recvNextIndex;

                            // Whether to keep reading follows the command echoed in the reply; a
                            // plain Read ends the transfer, disarms the timeout and resets the
                            // offsets.
                            if (infoReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read_Continue) {
                                sendBlobReadRequest();
                            } else {
                                _recvBlobTimeoutRemaining = 0.0;
                                _recvCurrentIndex = 0;
                                _recvNextIndex = 0;
                                addTextToScreen("* blob read completed *");
                            }
                        }
                        break;
                    }
                    default: {
                        throw new IllegalStateException("Unexpected value: " + infoReqRsp.object);
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------

    public static class Item {
        /**
         * One list row: display name, the manifest version key used to look the model up on tap,
         * and whether the manifest names no blob file.
         */
        protected final Context context;
        protected final String name;
        protected final String version;
        protected final boolean missing;

        public Item(Context context, String name, String version, boolean missing) {
            super();
            this.context = context;
            this.name = name;
            this.version = version;
            this.missing = missing;
        }
    }

    // ----------------------------------------------------------------------

    public static class ItemAdapter extends ArrayAdapter<Item> {
        /**
         * Shares the fragment's list, so rows change when that list is refilled and the adapter is
         * notified.
         */
        private final Context context;
        private final ArrayList<Item> items;
        private final LayoutInflater vi;

        public ItemAdapter(Context context, ArrayList<Item> items) {
            super(context, 0, items);
            this.context = context;
            this.items = items;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Item item = items.get(position);
            if (item != null) {
                // Every call inflates a new row view instead of reusing convertView.
                convertView = vi.inflate(R.layout.item_modelinfo_detail, parent, false);

                TextView tt1 = convertView.findViewById(R.id.item_modelinfo_detail_name_textview);
                if (tt1 != null) {
                    // Missing models get a red name with a "(missing)" suffix; others are shown in
                    // white.
                    if (item.missing) {
                        tt1.setText(String.format("%s (missing)", item.name));
                        tt1.setTextColor(Color.RED);
                    } else {
                        tt1.setText(item.name);
                        tt1.setTextColor(Color.WHITE);
                    }
                }

                TextView tt2 = convertView.findViewById(R.id.item_modelinfo_detail_version_textview);
                if (tt2 != null) {
                    tt2.setText(item.version);
                }
            }

            return convertView;
        }
    }

}
