package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.util.StringUtil;
import com.garmevel.traxxaslink.util.TimeUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TestSerialFragment extends GarmevelFragment implements GarmevelMessage.GarmevelMessageHandler {

    private static final int SERIAL_LEN = 8; // 8 character serial number

    private final byte[] _recvData = new byte[SERIAL_LEN];

    private byte[] _sendData;

    private Timer _updateTimer = null;
    private final Handler _updateTimerHandler = new Handler();
    private updateTimerTask _updateTimerTask = null;

    private int _sendNextIndex;
    private int _sendCurrentIndex;
    private double _sendBlobTimeoutRemaining = 0.0;
    private int _sendBlobTimeoutRetries = 0;

    private int _recvNextIndex;
    private int _recvCurrentIndex;
    private double _recvBlobTimeoutRemaining = 0.0;
    private int _recvBlobTimeoutRetries = 0;

    private double _lastTime = 0.0;

    private TextView _writeTextView;
    private TextView _readTextView;

    private ScrollView _consoleScrollView;
    private TextView _consoleTextView;


    public TestSerialFragment() {
        _trackingTitle = "tester_serial_programming";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_test_serial_programming, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button writeButton = view.findViewById(R.id.test_serial_write_button);
        if (writeButton != null) {
            writeButton.setOnClickListener((v) -> writeButtonTouched());
        }

        Button readButton = view.findViewById(R.id.test_serial_read_button);
        if (readButton != null) {
            readButton.setOnClickListener((v) -> readButtonTouched());
        }

        _writeTextView = view.findViewById(R.id.test_serial_write_textview);
        _readTextView = view.findViewById(R.id.test_serial_read_textview);

        _consoleScrollView = view.findViewById(R.id.test_serial_scrollview);
        _consoleTextView = view.findViewById(R.id.test_serial_console_textview);
    }

    @Override
    public void onStart() {
        super.onStart();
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
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            _updateTimer = null;
            _updateTimerTask = null;
        }

        _lastTime = 0.0;

        _updateTimerTask = new updateTimerTask();
        _updateTimer = new Timer(false);
        _updateTimer.schedule(_updateTimerTask, 100, 100);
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

    MessageNetwork rxInfoReadRequest() {
        int remaining = Math.max(0, SERIAL_LEN - _recvCurrentIndex);
        int segment_size = Math.min(100, remaining);

        int packetNumber = _recvCurrentIndex / 100;
        _recvNextIndex = _recvCurrentIndex + segment_size;

        MessageNetwork.RxNInfo_ReqRsp_t rxNInfoRequest = new MessageNetwork.RxNInfo_ReqRsp_t();
        rxNInfoRequest.command = remaining > segment_size ? MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read_Continue : MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read;
        rxNInfoRequest.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        rxNInfoRequest.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Serial;
        rxNInfoRequest.packet_number = packetNumber;
        rxNInfoRequest.packet_length = segment_size;
        return MessageNetwork.tsmrxV3InfoRequest(rxNInfoRequest);
    }

    MessageNetwork rxInfoSendRequest(byte[] data, int offset) {

        if (offset >= data.length) {
            return null;
        }

        int remaining = data.length - offset;
        int segment_size = Math.min(100, remaining);

        int packetNumber = offset / 100;
        byte[] segment = Arrays.copyOfRange(data, offset, offset + segment_size);

        MessageNetwork.RxNInfo_ReqRsp_t rxNInfoRequest = new MessageNetwork.RxNInfo_ReqRsp_t();
        rxNInfoRequest.command = remaining > segment_size ? MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue : MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write;
        rxNInfoRequest.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        rxNInfoRequest.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Serial;
        rxNInfoRequest.packet_number = packetNumber;
        rxNInfoRequest.packet_length = segment_size;
        rxNInfoRequest.data = segment;

        String hexString = StringUtil.bytesToHexString(rxNInfoRequest.data);
        addTextToScreen(String.format(Locale.US, "-> blob at offset (%d bytes) : %s", segment_size, hexString));

        return MessageNetwork.tsmrxV3InfoRequest(rxNInfoRequest);
    }

    void sendBlobWriteRequest() {
        if (_sendCurrentIndex >= _sendData.length) {
            return;
        }

        if (_link.sendMessage(rxInfoSendRequest(_sendData, _sendCurrentIndex))) {
            _sendBlobTimeoutRemaining = 2.0;
            int remaining = _sendData.length - _sendCurrentIndex;
            int segment_size = Math.min(100, remaining);
            _sendNextIndex = _sendCurrentIndex + segment_size;

            int segment_num = (_sendCurrentIndex / 100) + 1;
            int segment_total = (_sendData.length + 99) / 100;
            addTextToScreen(String.format(Locale.US, "Sent serial data segment %d of %d (%d bytes)", segment_num, segment_total, segment_size));
        } else {
            addTextToScreen("Unable to send serial. Network unavailable?");
        }
    }

    void sendBlobReadRequest() {
        if (_link.sendMessage(rxInfoReadRequest())) {
            _recvBlobTimeoutRemaining = 2.0;
            addTextToScreen("Requested to read serial");
        } else {
            addTextToScreen("Unable to read serial. Network unavailable?");
        }
    }

    void updateTimeout() {

        double timeStamp = TimeUtil.elapsedTimeSeconds();
        if (_lastTime == 0.0) {
            _lastTime = timeStamp;
        }
        double delta = timeStamp - _lastTime;
        _lastTime = timeStamp;

        if (_sendBlobTimeoutRemaining > 0.0) {
            _sendBlobTimeoutRemaining = Math.max(0.0, _sendBlobTimeoutRemaining - delta);
            if (_sendBlobTimeoutRemaining == 0.0) {
                if (_sendBlobTimeoutRetries++ <= 3) {
                    sendBlobTimeout();
                }
            }
        }

        if (_recvBlobTimeoutRemaining > 0.0) {
            _recvBlobTimeoutRemaining = Math.max(0.0, _recvBlobTimeoutRemaining - delta);
            if (_recvBlobTimeoutRemaining == 0.0) {
                if (_recvBlobTimeoutRetries++ <= 3) {
                    recvBlobTimeout();
                }
            }
        }
    }

    void sendBlobTimeout() {
        if (_sendData.length == 0) {
            return;
        }

        addTextToScreen("*** Timed out sending serial data. Starting again. ***");
        _sendCurrentIndex = 0;
        _sendNextIndex = 0;

        sendBlobWriteRequest();
    }

    void recvBlobTimeout() {
        if (_recvCurrentIndex >= _recvNextIndex) {
            return;
        }

        addTextToScreen("*** Timed out reading serial data. Starting again. ***");

        _recvCurrentIndex = 0;
        _recvNextIndex = 0;

        sendBlobReadRequest();
    }

    void writeButtonTouched() {
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setTitle(String.format(Locale.US, "Enter %d digit serial number", SERIAL_LEN));

        final EditText input = new EditText(_activity);
        // Specify the type of input expected; this makes the keyboard capitalize all characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("Submit", (dialog, which) -> {
            Editable edit = input.getText();
            if (edit == null) {
                Toast.makeText(_activity, String.format(Locale.US, "Serial must be %d characters", SERIAL_LEN - 1), Toast.LENGTH_LONG).show();
            } else {
                String serial = edit.toString();
                if (serial.length() != SERIAL_LEN) {
                    Toast.makeText(_activity, String.format(Locale.US, "Serial must be %d characters", SERIAL_LEN - 1), Toast.LENGTH_LONG).show();
                } else {
                    serial += '\u0000';
                    _sendData = serial.getBytes();
                    _sendBlobTimeoutRetries = 0;
                    _sendNextIndex = 0;
                    _sendCurrentIndex = 0;
                    sendBlobWriteRequest();
                }
            }
        });
        builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {
        });

        builder.show();
    }

    void readButtonTouched() {
        _recvBlobTimeoutRetries = 0;
        _recvCurrentIndex = 0;
        _recvNextIndex = 0;

        sendBlobReadRequest();
    }

    void addTextToScreen(String text) {
        if (_consoleTextView == null) {
            return;
        }

        _consoleTextView.append(text + '\n');
        _consoleScrollView.fullScroll(View.FOCUS_DOWN);
    }

    @Override
    public void handleMessage(GarmevelMessage msg) {
        if (msg instanceof MessageNetwork) {
            MessageNetwork messageNetwork = (MessageNetwork) msg;
            if ((messageNetwork.transparentData == null) || (messageNetwork.transparentData.length < 10)) {
                return;
            }

            MessageNetwork.DatagramHeader datagramHeader = messageNetwork.getDatagramHeader();
            if ((datagramHeader == null) ||
                    (datagramHeader.destAddress.nodeType != 0x0E) ||
                    (datagramHeader.sourceAddress.nodeType != 0x05)) {
                return;
            }

            MessageNetwork.NodeHeader nodeHeader = messageNetwork.getNodeHeader();
            if ((nodeHeader == null) ||
                    (nodeHeader.packetId != 0x1A)) {
                return;
            }

            MessageNetwork.RxNInfo_ReqRsp_t rsp = messageNetwork.getRxNInfo_ReqRsp();

            addTextToScreen(String.format(Locale.US,
                    "<- response (command: %s / status: %s / object: %s / packet number: %d / packet length: %d)",
                    rsp.command.name(), rsp.status.name(), rsp.object.name(), rsp.packet_number, rsp.packet_length));

            switch (rsp.object) {
                case RxNInfo_Object_Serial:
                    break;

                default:
                    return;
            }

            if ((rsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write) ||
                    (rsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue)) {

                addTextToScreen("* blob write response *");

                _sendCurrentIndex = _sendNextIndex;

                if (rsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK_Continue) {
                    sendBlobWriteRequest();
                }

                if (_sendCurrentIndex >= _sendData.length) {
                    _sendBlobTimeoutRemaining = 0.0;
                    _sendCurrentIndex = 0;
                    _sendNextIndex = 0;

                    String text = new String(_sendData, StandardCharsets.UTF_8);
                    if (!text.isEmpty()) {
                        addTextToScreen(String.format(Locale.US, "->serial : \"%s\"", text));
                        String hexString = StringUtil.bytesToHexString(_sendData);
                        addTextToScreen(String.format(Locale.US, "->serial (hex) : %s", hexString));

                        _writeTextView.setText(String.format("Written: \"%s\"", text));
                    }

                    addTextToScreen("* blob write completed *");
                }
            } else if ((rsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read) ||
                    (rsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read_Continue)) {

                addTextToScreen("* blob read response *");

                if (rsp.packet_length >= 0) {
                    System.arraycopy(rsp.data, 0, _recvData, _recvCurrentIndex, rsp.packet_length);
                }

                String hexString = StringUtil.bytesToHexString(rsp.data);
                addTextToScreen(String.format(Locale.US, "<- data (%d bytes) : %s", rsp.packet_length, hexString));

                _recvCurrentIndex = _recvNextIndex;

                if (rsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Read_Continue) {
                    sendBlobReadRequest();
                } else {
                    _recvBlobTimeoutRemaining = 0.0;
                    _recvCurrentIndex = 0;
                    _recvNextIndex = 0;

                    addTextToScreen("* blob read completed *");

                    String text = new String(_recvData, StandardCharsets.UTF_8);
                    if (!text.isEmpty()) {
                        addTextToScreen(String.format(Locale.US, "<-serial : \"%s\"", text));
                        String hexString2 = StringUtil.bytesToHexString(_recvData);
                        addTextToScreen(String.format(Locale.US, "<-serial (hex): %s", hexString2));

                        _readTextView.setText(String.format("Read: \"%s\"", text));
                    }
                }
            }
        }
    }

    class updateTimerTask extends TimerTask {

        @Override
        public void run() {
            _updateTimerHandler.post(_runnable);
        }

        private final Runnable _runnable = () -> _updateTimerHandler.post(() -> {
            synchronized (TestSerialFragment.this) {
                if (_activity != null) {
                    _activity.runOnUiThread(TestSerialFragment.this::updateTimeout);
                }
            }
        });
    }

}
