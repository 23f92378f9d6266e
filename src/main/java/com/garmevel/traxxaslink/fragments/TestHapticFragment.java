/*
 * Reads accelerometer telemetry from the receiver over the link, shows the current acceleration
 * magnitude and vibrates the phone when that magnitude reaches the slider's threshold. onStart
 * subscribes to two notifications, registers for network messages and asks the receiver to start
 * high-frequency accelerometer telemetry; onStop undoes each of these and asks it to stop. Every
 * incoming network message goes through a chain of filters in handleMessage before it is decoded.
 * Packet 38 is decoded as high-frequency readings, which are only logged. Packet 18 is decoded as
 * a low-frequency reading, which updates the text and can trigger vibration.
 */
package com.garmevel.traxxaslink.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.ValueSliderView;

import java.util.HashMap;
import java.util.Locale;

/**
 * The slider delegate callbacks have empty bodies, so moving the slider changes nothing by itself;
 * its value is read only when a packet 18 arrives.
 */
public class TestHapticFragment extends GarmevelFragment implements ValueSliderView.ValueSliderViewDelegate, NotificationObserver, GarmevelMessage.GarmevelMessageHandler {

    private TextView _textView;
    private ValueSliderView _slider;

    /**
     * Sets the inherited tracking title before any lifecycle method runs.
     */
    public TestHapticFragment() { _trackingTitle = "tester_haptic"; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_test_haptic, container, false);

        _textView = view.findViewById(R.id.test_haptic_textview);

        // The slider gives a threshold range of 0 to 2 and starts at 1.0, the same magnitude the
        // high-frequency path uses as its fixed cutoff.
        _slider = (ValueSliderView) view.findViewById(R.id.test_haptic_slider);
        if (_slider != null) {
            _slider.delegate = this;
            _slider.setMinimumValue(0.0f);
            _slider.setMaximumValue(2.0f);
            _slider.setEnabled(false);
            _slider.setValue(1.0f);
            _slider.setParameterName("Haptic Sensitivity Threshold");
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // handleMessage needs an activity to post text updates, so the main activity from the view
        // model is used when the base class did not supply one.
        if (_activity == null) {
            _activity = MainViewModel.i.getMainActivity();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        _mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
        _mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
        // The handler is registered before the start request is sent, so replies that arrive right
        // away are handled.
        _link.addHandler(this, MessageNetwork.class);
        // send a message to enable high frequency telemetry
        _link.sendMessage(MessageNetwork.rxAccelTelemStartRequest(0.1));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Observers and the message handler are removed first, so no telemetry is handled once the
        // fragment has stopped.
        _mainViewModel.notificationCenter.removeObserver(this);
        _link.removeHandler(this);
        _link.sendMessage(MessageNetwork.rxAccelTelemStopRequest());
        _link.sendMessage(MessageNetwork.rxAccelTelemStopRequest());
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    void updateUI() {
    }

    @Override
    public void onSliderKnobEnabled(ValueSliderView slider, boolean isEnabled) {

    }

    @Override
    public void onSliderKnobSetNewValue(ValueSliderView slider, float value, boolean isAnimating) {

    }

    @Override
    public void onSliderValueChanged(ValueSliderView slider, float value) {

    }

    @Override
    public void onSliderTouchStart(ValueSliderView slider) {

    }

    @Override
    public void onSliderDragged() {

    }

    @Override
    public boolean onDecrementButtonTouched(ValueSliderView slider, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onIncrementButtonTouched(ValueSliderView slider, MotionEvent event) {
        return false;
    }

    @Override
    public void onDecrementButtonPressed(ValueSliderView slider) {

    }

    @Override
    public void onIncrementButtonPressed(ValueSliderView slider) {

    }

    @Override
    public void onSliderTouchEnd(ValueSliderView slider) {

    }

    @Override
    public void handleNotification(String notificationName, HashMap<String, Object> userInfo) {
        if ("TLLinkAvailabilityChangedNotification".equals(notificationName) && !_link.isLinkAvailable()) {
            // nothing to do when the link becomes unavailable
        }
    }

    @Override
    public void handleMessage(GarmevelMessage message) {
        // Messages are dropped while the link is missing or reports that it is unavailable.
        if (_link != null && _link.isLinkAvailable()) {
            if (message instanceof MessageNetwork) {
                MessageNetwork messageNetwork = (MessageNetwork) message;
                if (messageNetwork.transparentData != null) {
                    MessageNetwork.DatagramHeader datagramHeader = messageNetwork.getDatagramHeader();
                    // Only datagrams with destination node type 14 and source node type 5 pass; a
                    // missing header ends processing.
                    if (datagramHeader != null && datagramHeader.destAddress.nodeType == 14 && datagramHeader.sourceAddress.nodeType == 5) {
                        MessageNetwork.NodeHeader nodeHeader = messageNetwork.getNodeHeader();
                        if (nodeHeader != null) {
                            // high frequency telemetry packets
                            if (nodeHeader.packetId == 38) {
                                MessageNetwork.RxAccelTelemResponse rxAccelTelemResponse = messageNetwork.getRxAccelTelemResponse();
                                if (rxAccelTelemResponse != null) {
                                    // count numbers only the readings that pass the cutoff within
                                    // one packet. For magnitudes 0.5, 1.2 and 1.5 the log shows
                                    // indices 0 and 1.
                                    int count = 0;
                                    for(MessageNetwork.RxAccelTeleReading reading : rxAccelTelemResponse.accelTeleReading) {
                                        // Each axis is divided by 100.0, a double, so the
                                        // fractional part is kept. For example, 60, 80 and 0 give
                                        // 0.6, 0.8 and 0, so the magnitude is exactly 1.0.
                                        double x = reading.x_x100 / 100.0;
                                        double y = reading.y_x100 / 100.0;
                                        double z = reading.z_x100 / 100.0;
                                        double mag = Math.sqrt( x * x + y * y + z * z);

                                        // The cutoff is fixed at 1.00 and does not depend on the
                                        // slider. An exact 1.0, as in the example above, is
                                        // logged.
                                        if (mag >= 1.00) {
                                            _mainViewModel.log(4, TAG, String.format(Locale.US, "High frequency impact detected[%d]: mag(%f) (x:%f,y:%f,z:%f)",
                                                    count, mag, x, y, z));
                                            count++;
                                        }
                                    }
                                }
                            }
                            // low frequency telemetry packets
                            else if (nodeHeader.packetId == 18) {
                                MessageNetwork.RxTelemResponse rxTelemResponse = messageNetwork.getRxTelemResponse();
                                if (rxTelemResponse != null) {
                                    // The low-frequency axes are scaled by 10000. For example,
                                    // 3000, 4000 and 0 give 0.3, 0.4 and 0, so the magnitude is
                                    // 0.5, which is below the slider's starting value of 1.0.
                                    double x = rxTelemResponse.accelX / 10000.0;
                                    double y = rxTelemResponse.accelY / 10000.0;
                                    double z = rxTelemResponse.accelZ / 10000.0;
                                    double mag = Math.sqrt( x * x + y * y + z * z);

                                    if (_activity != null) {
                                        // Views may be changed only on the UI thread, so the text
                                        // update is posted with runOnUiThread. Locale.US fixes the
                                        // decimal point, so the text reads "magnitude: 0.50".
                                        _activity.runOnUiThread(() -> _textView.setText(String.format(Locale.US, "magnitude: %.2f", mag)));
                                    }

                                    // A magnitude equal to the slider value also counts as an
                                    // impact.
                                    if (mag >= _slider.value()) {
                                        _mainViewModel.log(4, TAG, String.format(Locale.US, "Low frequency impact detected: mag(%f) (x:%f,y:%f,z:%f)",
                                                mag, x, y, z));

                                        // requireContext throws IllegalStateException if the
                                        // fragment is not attached when an impact arrives. The
                                        // Vibrator is looked up again for each impact.
                                        Vibrator v = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);
                                        if (v != null && v.hasVibrator()) {
                                            // Vibrate for 200 milliseconds
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                // On API 26 and later a one-shot effect at the
                                                // default amplitude is used. Older versions fall
                                                // back to vibrate(long), so both give 200 ms.
                                                v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                                            } else {
                                                //deprecated in API 26
                                                v.vibrate(200);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
