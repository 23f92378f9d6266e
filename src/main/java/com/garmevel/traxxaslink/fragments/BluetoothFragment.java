/*
 * Shows the wireless module setup screen. It picks transmitter images, a status label and the
 * setup block from the link transport's Bluetooth state, and lets the action button start pairing
 * when that state is Ready. Between onStart and onStop it listens for three notifications: link
 * availability changes go through txStatusChanged and Bluetooth state changes go through
 * bluetoothStateChanged, and both end in updateUI on the UI thread. bluetoothStateChanged keeps
 * the previous state and a failed-pair count, so a no-connection dialog opens from the second
 * Pairing-to-Ready drop on. Layout listeners set the aspect container's ratio and the label's text
 * size once real measurements exist.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.Transport.BluetoothState;

import java.util.HashMap;
import java.util.Locale;

public class BluetoothFragment extends GarmevelFragment implements View.OnClickListener, NotificationObserver {

    @SuppressWarnings({"FieldCanBeLocal"})
    private ConstraintLayout _baseContainer;
    /**
     * Held to a 48:27 ratio by the layout listener in onCreateView; which side follows the other
     * depends on the base container's shape.
     */
    private ConstraintLayout _aspectContainer;
    private ImageView _txImageView;
    private ImageView _txBackImageView;
    private ConstraintLayout _setupBlocksContainer;
    private ImageButton _actionButton;
    private TextView _connectTextView;
    /**
     * Counts Pairing-to-Ready drops since the last Connected state; a count of 2 or more opens the
     * no-connection dialog.
     */
    private int _failedPairCount = 0;
    /**
     * State seen on the previous bluetoothStateChanged call, which tells a failed pairing (Pairing
     * then Ready) apart from any other Ready; null before the first call.
     */
    private BluetoothState _lastBluetoothState = null;
    /**
     * Stops a second dialog from being stacked on one that is already open; dismissal paths clear
     * it together with _alert.
     */
    private boolean _showingNoConnectionPopup;
    /**
     * Limits the connected analytics event to one per connection; updateUI clears it whenever it
     * sees a state other than Connected.
     */
    private boolean _connectedEventSent = false;
    /**
     * Set once the aspect ratio is applied, so later layout passes return early from the aspect
     * listener.
     */
    private boolean _layoutCalculated = false;

    private final Handler _pairHandler = new Handler();
    /**
     * The open no-connection dialog, or null; it is kept so that a later link or Connected event
     * can dismiss it.
     */
    private AlertDialog _alert = null;

    /**
     * Sets the title string and tracking name fields for this screen.
     */
    public BluetoothFragment() {
        _titleResourceId = R.string.Title_WirelessModule;
        _trackingTitle = "bluetooth";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_bluetooth, container ,false);

        _baseContainer = view.findViewById(R.id.fragment_bluetooth_base_container);
        if (_baseContainer != null) {
            ViewTreeObserver observer = _baseContainer.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        _aspectContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        MainViewModel.i.log(3, TAG, String.format(Locale.US, "Base {width:%d, height:%d}", _baseContainer.getMeasuredWidth(), _baseContainer.getMeasuredHeight()));
                    }
                });
            }
            _aspectContainer = view.findViewById(R.id.fragment_bluetooth_aspect_container);
            if (_aspectContainer != null) {
                observer = _aspectContainer.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            if (_layoutCalculated) return;
                            // Skips layout passes that happen before the base has a width, and
                            // leaves the listener registered until a real measurement arrives.
                            if (_baseContainer.getMeasuredWidth() > 0) {
                                MainViewModel.i.log(3, TAG, String.format(Locale.US, "Aspect {width:%d, height:%d}", _aspectContainer.getMeasuredWidth(), _aspectContainer.getMeasuredHeight()));

                                _aspectContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // A 1920x1000 base gives 1.92, which is wider than 16:9 (about
                                // 1.78), so "W,48:27" derives the width from the height and the
                                // box is pillarboxed. A 1080x1920 base gives 0.5625, so "H,48:27"
                                // derives the height from the width instead.
                                double desiredRatio = (double)_baseContainer.getMeasuredWidth() / (double)_baseContainer.getMeasuredHeight();
                                ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams)_aspectContainer.getLayoutParams();
                                if (desiredRatio > (16.0 / 9.0)) {
                                    p.dimensionRatio = "W,48:27";
                                } else {
                                    p.dimensionRatio = "H,48:27";
                                }
                                // Without a new layout pass the changed dimensionRatio would not
                                // take effect.
                                _aspectContainer.requestLayout();
                                _layoutCalculated = true;
                            }
                        }
                    });
                }
            }
        }

        _txImageView = view.findViewById(R.id.bluetooth_image_view_tx);
        _txBackImageView = view.findViewById(R.id.bluetooth_image_view_back_tx);
        _setupBlocksContainer = view.findViewById(R.id.bluetooth_step_blocks_container);
        // The action button is looked up only when the setup block container exists, so
        // _actionButton stays null otherwise.
        if (_setupBlocksContainer != null) {
            _actionButton = view.findViewById(R.id.bluetooth_button_action);
            if (_actionButton != null) {
                _actionButton.setOnClickListener(this);
            }
        }

        _connectTextView = view.findViewById(R.id.bluetooth_textview_connect);
        if (_connectTextView != null) {
            ViewTreeObserver textViewObserver = _connectTextView.getViewTreeObserver();
            if (textViewObserver.isAlive()) {
                textViewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        _connectTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        MainViewModel.i.log(3, TAG, String.format(Locale.US, "ConnectTextView {width:%d, height:%d}", _connectTextView.getMeasuredWidth(), _connectTextView.getMeasuredHeight()));
                        // Sizes the font from the label's measured height: a 100 px tall label
                        // gets 57.5 px text.
                        _connectTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _connectTextView.getMeasuredHeight() * 0.575f);
                    }
                });
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Falls back to the view model's activity when _activity has not been set yet.
        if (_activity == null)
            _activity = MainViewModel.i.getMainActivity();

        if (_activity != null) {
            _activity.loadBackground(R.drawable.backgrounds_bart_blank_background_dark_2x);
            if (_connectTextView != null) {
                _connectTextView.setTypeface(Typeface.createFromAsset(_activity.getAssets(), "fonts/Oswald-BoldItalic.ttf"));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Subscriptions last only while the fragment is started. Notifications sent while it is
        // stopped are lost, and the updateUI call in onResume catches up on them.
        if (_mainViewModel != null && _mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.addObserver(this, "kKey_Bluetooth_Reset");
            _mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
            _mainViewModel.notificationCenter.addObserver(this, "TLBluetoothStateChangedNotification");
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        if (_mainViewModel != null && _mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.removeObserver(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_activity != null) {
            _activity.navBar.setVisibility(View.VISIBLE);
        }

        // Redraws from the current transport state, because it may have changed while the fragment
        // was not listening.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the flag that makes the aspect listener return early.
        _layoutCalculated = false;
    }

    @Override
    public void onClick(View v) {

        // Clicks are ignored until the activity, link and transport all exist.
        if (_activity == null || _link == null || _link.transport == null)
            return;

        if (v == _actionButton) {
            // Pairing starts only when validateBluetooth returns true and the transport is already
            // Ready; START_BLUETOOTH_SCAN is passed as the follow-up action.
            if (_activity.validateBluetooth(MainActivity.BTResultAction.START_BLUETOOTH_SCAN)) {
                if (_link.transport.getBluetoothState() == BluetoothState.Ready) {
                    _link.transport.pair(false);
                }
            }
        }

    }

    /**
     * Maps the transport state to three looks: Connected, Pairing, and any other state, which
     * shows the setup blocks. It relies on the views found in onCreateView.
     */
    private void updateUI() {

        if (_activity == null || _link == null || _link.transport == null)
            return;

        BluetoothState btState = _link.transport.getBluetoothState();

        if (btState == BluetoothState.Connected) {
            _txImageView.setImageResource(R.drawable.bluetooth_ble_transmitter_connected);
            _txBackImageView.setImageResource(R.drawable.bluetooth_ble_transmitter_back_connected);
            _txBackImageView.setVisibility(View.VISIBLE);
            _connectTextView.setText(R.string.Label_Connected);
            _connectTextView.setVisibility(View.VISIBLE);
            _setupBlocksContainer.setVisibility(View.INVISIBLE);

            // Record event
            if (_mainViewModel != null && !_connectedEventSent) {
                // Label built as brand:model:release, so brand X, model Y and release 13 give
                // "X:Y:13".
                String carAddress = Build.BRAND + ":" + Build.MODEL + ":" + Build.VERSION.RELEASE;
                _mainViewModel.sendEventWithCategory("bluetooth", "connected", carAddress, null);
                _connectedEventSent = true;
            }
        } else if (btState == BluetoothState.Pairing) {

            _txImageView.setImageResource(R.drawable.bluetooth_ble_transmitter_connecting);
            _txBackImageView.setImageResource(R.drawable.bluetooth_ble_transmitter_back);
            _txBackImageView.setVisibility(View.VISIBLE);
            _connectTextView.setText(R.string.Label_Connecting);
            _connectedEventSent = false;
            _connectTextView.setVisibility(View.VISIBLE);
            _setupBlocksContainer.setVisibility(View.INVISIBLE);

        } else {
            _txImageView.setImageResource(R.drawable.bluetooth_ble_transmitter_not_connected);
            _txBackImageView.setVisibility(View.INVISIBLE);
            _connectTextView.setText(R.string.Label_Setup);
            _connectedEventSent = false;
            _connectTextView.setVisibility(View.VISIBLE);
            _setupBlocksContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * May be called off the UI thread, so all view work is posted to it. The action button is
     * disabled while the link is available, and becoming available closes any open no-connection
     * dialog.
     */
    private void txStatusChanged() {

        if (_activity == null) return;

        _activity.runOnUiThread(() -> {
            _actionButton.setEnabled(!_link.isLinkAvailable());
            if (_link.isLinkAvailable() && _alert != null) {
                _alert.dismiss();
                _alert = null;
                _showingNoConnectionPopup = false;
            }
            updateUI();
        });
    }

    /**
     * Its only caller posts it to the UI thread. A Connected state clears the dialog and the
     * failure count, and a drop from Pairing straight to Ready counts as a failed pair.
     */
    private void bluetoothStateChanged() {

        if (_activity == null || _link == null || _link.transport == null) return;

        BluetoothState btState = _link.transport.getBluetoothState();

        if (btState == BluetoothState.Connected) {

            if (_alert != null) {
                _alert.dismiss();
                _alert = null;
                _showingNoConnectionPopup = false;
            }

            // A successful connection restarts the count, so the dialog needs two new failures
            // before it shows again.
            _failedPairCount = 0;

        } else if (_lastBluetoothState == BluetoothState.Pairing && btState == BluetoothState.Ready) {

            // Example: Pairing→Ready raises the count to 1 and shows no dialog. A second
            // Pairing→Ready makes it 2 and shows the dialog. Later failures keep counting but add
            // no dialog while one is open.
            _failedPairCount++;
            if (_failedPairCount >= 2 && !_showingNoConnectionPopup) {

                AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                builder.setTitle(R.string.WirelessModule_Alert_NoConnection_Title);
                builder.setMessage(R.string.Android_Alert_ResetBluetooth_Message);
                // Not cancelable, so the dialog closes only through its buttons or through code
                // dismissing _alert.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.Button_Help, (dialog, which) -> {
                    if (_activity != null) {
                        _activity.navBar.showHelp(true);
                        _showingNoConnectionPopup = false;
                        _alert = null;
                    }
                });
                builder.setNeutralButton(R.string.Android_Button_ResetBluetooth, (dialog, which) -> {
                    if (_link != null && _link.transport != null) {
                        _link.transport.resetBluetooth();
                    }
                    _showingNoConnectionPopup = false;
                    _alert = null;
                });
                builder.setNegativeButton(R.string.Button_Dismiss, (dialog, which) -> {
                    _showingNoConnectionPopup = false;
                    _alert = null;
                });

                _alert = builder.show();
                _showingNoConnectionPopup = true;
            }

            // Sent on every failed pair, whether or not the dialog appears.
            if (_mainViewModel != null) {
                String carAddress = Build.BRAND + ":" + Build.MODEL + ":" + Build.VERSION.RELEASE;
                _mainViewModel.sendEventWithCategory("bluetooth", "no connection", carAddress, null);
            }
        }

        if (_activity != null) {
            // Because this method already runs on the UI thread, runOnUiThread calls updateUI
            // right away, before _lastBluetoothState is updated.
            _activity.runOnUiThread(this::updateUI);
        }

        // Stored last so that the next call can detect a Pairing-to-Ready drop.
        _lastBluetoothState = btState;
    }

    /**************************************************************************/
    /*                               Observers                                */
    /*                                                                        */
    /**************************************************************************/
    @Override
    public void handleNotification(String notification, HashMap<String, Object> userInfo) {

        // Notifications may arrive off the UI thread, so each branch moves its UI work there.
        // Names not listed here are ignored.
        switch (notification) {
            case "TLLinkAvailabilityChangedNotification":
                txStatusChanged();
                break;
            case "TLBluetoothStateChangedNotification":
                if (_activity != null) {
                    _activity.runOnUiThread(this::bluetoothStateChanged);
                }
                break;
            case "kKey_Bluetooth_Reset":
                if (_activity != null) {
                    // Confirms to the user that the Bluetooth reset requested from the dialog has
                    // happened.
                    _activity.runOnUiThread(() -> Toast.makeText(_activity, R.string.Android_Toast_BluetoothWasReset, Toast.LENGTH_LONG).show());
                }
                break;
        }
    }
}
