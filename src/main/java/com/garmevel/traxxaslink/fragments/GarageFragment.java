/*
 * Runs the garage hub screen: a grid of icon buttons, each of which opens another screen through
 * the activity's pushFragment, over a picture of the active vehicle. onViewCreated looks up the
 * buttons and their labels and routes every click to onClick. It also registers a layout listener
 * that sizes icons and labels from the activity's pixel metrics. onClick opens some screens only
 * when the link or receiver is up, or when the view model reports screens unblocked, and shows a
 * toast otherwise. From onStart to onStop the fragment observes three notifications, and each one
 * reruns updateUI on the UI thread to refresh the vehicle image and show or hide buttons by model
 * version, nitro flag, board types and connection state.
 */
package com.garmevel.traxxaslink.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.TLHWReceiver;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.HashMap;

/**
 * Implements OnClickListener so every garage button shares the one onClick dispatcher, which tells
 * buttons apart by reference. Implements NotificationObserver so vehicle, receiver and link
 * changes can refresh the screen while it is started.
 */
public class GarageFragment extends GarmevelFragment implements View.OnClickListener, NotificationObserver {

    /**
     * Each image button is paired with the label below it. A label is looked up only if its button
     * was found, so a missing button also leaves its label null, and the layout listener skips
     * both.
     */
    private ImageButton _modelSetupImageButton;
    private TextView _modelSetupTextView;
    private ImageButton _connectImageButton;
    private TextView _connectTextView;
    private ImageButton _channelSetupImageButton;
    private TextView _channelSetupTextView;
    private ImageButton _telemetrySetupImageButton;
    private TextView _telemetrySetupTextView;
    private ImageButton _dtsImageButton;
    private TextView _dtsTextView;
    private ImageButton _lockUnlockImageButton;
    private TextView _lockUnlockTextView;
    private ImageButton _launchControlImageButton;
    private TextView _launchControlTextView;
    private ImageButton _stabilityControlImageButton;
    private TextView _stabilityControlTextView;
    private ImageButton _lightsImageButton;
    private TextView _lightsTextView;
    private ImageButton _escImageButton;
    private TextView _escTextView;
    /**
     * Shows the active vehicle's body picture. updateUI also uses it as a readiness check,
     * returning early while it is still null before onViewCreated.
     */
    private ImageView _modelImageView;
    private ImageButton _modelMemoryImageButton;
    private TextView _modelMemoryTextView;
    /**
     * These rows are shown or hidden as a whole by updateUI, which hides the button and its label
     * together.
     */
    private LinearLayout _launchControlContainer;
    private LinearLayout _lockUnlockContainer;
    private LinearLayout _modelMemoryContainer;

    /**
     * Supplies the title resource and tracking name that the base fragment uses for this screen.
     */
    public GarageFragment() {
        _titleResourceId = R.string.Title_Garage;
        _trackingTitle = "garage";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class runs first; its result is discarded because this fragment inflates its
        // own layout into firstBinding.
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        firstBinding = inflater.inflate(R.layout.fragment_garage, container, false);
        // The view is inflated with attachToRoot false, so it has no parent yet and getRootView
        // returns the inflated view itself. The fragment manager attaches it later.
        return firstBinding.getRootView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The observer is taken from firstBinding, and isAlive is checked because adding a
        // listener to a dead ViewTreeObserver throws.
        ViewTreeObserver observer = firstBinding.getViewTreeObserver();
        if (observer.isAlive()) {
            // This listener is never removed, so it runs on every global layout pass; once the
            // sizes are applied it returns at once, so that applying them does not start another
            // pass. It is registered before the fields below are
            // assigned, which works because the callback only fires on a layout pass after
            // onViewCreated returns.
            observer.addOnGlobalLayoutListener(() -> {
                if (_activity == null) { return; }
                // The channel setup button serves as the marker that sizing is done. Once its
                // width equals iconSizePx, the whole block is skipped. If that button is absent
                // from the layout, this check never returns early.
                if (_channelSetupImageButton != null && _channelSetupImageButton.getLayoutParams().width == _activity.iconSizePx) { return; }
                if (_channelSetupImageButton != null) {
                    // Fresh params replace the inflated ones, so any margin or weight the layout
                    // XML gives these buttons no longer applies. The MATCH_PARENT values passed in
                    // are overwritten straight away, making each icon a square of iconSizePx by
                    // iconSizePx.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.width = _activity.iconSizePx;
                    params.height = _activity.iconSizePx;
                    _channelSetupImageButton.setLayoutParams(params);
                }
                if (_telemetrySetupImageButton != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.width = _activity.iconSizePx;
                    params.height = _activity.iconSizePx;
                    _telemetrySetupImageButton.setLayoutParams(params);
                }
                if (_dtsImageButton != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.width = _activity.iconSizePx;
                    params.height = _activity.iconSizePx;
                    _dtsImageButton.setLayoutParams(params);
                }
                if (_connectImageButton != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.width = _activity.iconSizePx;
                    params.height = _activity.iconSizePx;
                    _connectImageButton.setLayoutParams(params);
                }
                if (_lockUnlockImageButton != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.width = _activity.iconSizePx;
                    params.height = _activity.iconSizePx;
                    _lockUnlockImageButton.setLayoutParams(params);
                }
                if (_launchControlImageButton != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.width = _activity.iconSizePx;
                    params.height = _activity.iconSizePx;
                    _launchControlImageButton.setLayoutParams(params);
                }
                if (_stabilityControlImageButton != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.width = _activity.iconSizePx;
                    params.height = _activity.iconSizePx;
                    _stabilityControlImageButton.setLayoutParams(params);
                }
                if (_lightsImageButton != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.width = _activity.iconSizePx;
                    params.height = _activity.iconSizePx;
                    _lightsImageButton.setLayoutParams(params);
                }
                if (_modelSetupImageButton != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.width = _activity.iconSizePx;
                    params.height = _activity.iconSizePx;
                    _modelSetupImageButton.setLayoutParams(params);
                }
                if (_modelMemoryImageButton != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.width = _activity.iconSizePx;
                    params.height = _activity.iconSizePx;
                    _modelMemoryImageButton.setLayoutParams(params);
                }
                if (_escImageButton != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.width = _activity.iconSizePx;
                    params.height = _activity.iconSizePx;
                    _escImageButton.setLayoutParams(params);
                }
                // For labels only the height is overridden, so the width stays MATCH_PARENT. The
                // text size is set in raw pixels (COMPLEX_UNIT_PX), so iconLabelTextSizePx is used
                // as given, without density or font scaling.
                if (_channelSetupTextView != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.height = _activity.iconLabelHeightPx;
                    _channelSetupTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
                    _channelSetupTextView.setLayoutParams(params);
                }
                if (_telemetrySetupTextView != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.height = _activity.iconLabelHeightPx;
                    _telemetrySetupTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
                    _telemetrySetupTextView.setLayoutParams(params);
                }
                if (_dtsTextView != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.height = _activity.iconLabelHeightPx;
                    _dtsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
                    _dtsTextView.setLayoutParams(params);
                }
                if (_connectTextView != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.height = _activity.iconLabelHeightPx;
                    _connectTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
                    _connectTextView.setLayoutParams(params);
                }
                if (_lockUnlockTextView != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.height = _activity.iconLabelHeightPx;
                    _lockUnlockTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
                    _lockUnlockTextView.setLayoutParams(params);
                }
                if (_launchControlTextView != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.height = _activity.iconLabelHeightPx;
                    _launchControlTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
                    _launchControlTextView.setLayoutParams(params);
                }
                if (_stabilityControlTextView != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.height = _activity.iconLabelHeightPx;
                    _stabilityControlTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
                    _stabilityControlTextView.setLayoutParams(params);
                }
                if (_lightsTextView != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.height = _activity.iconLabelHeightPx;
                    _lightsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
                    _lightsTextView.setLayoutParams(params);
                }
                if (_modelSetupTextView != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.height = _activity.iconLabelHeightPx;
                    _modelSetupTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
                    _modelSetupTextView.setLayoutParams(params);
                }
                if (_modelMemoryTextView != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.height = _activity.iconLabelHeightPx;
                    _modelMemoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
                    _modelMemoryTextView.setLayoutParams(params);
                }
                if (_escTextView != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.height = _activity.iconLabelHeightPx;
                    _escTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
                    _escTextView.setLayoutParams(params);
                }
            });
        }
        // The fragment root is made transparent so that whatever lies behind it shows through.
        firstBinding.setBackgroundColor(Color.TRANSPARENT);

        // Each button that is found gets this fragment as its click listener, so a click reaches
        // onClick, which then matches the view against these fields.
        _channelSetupImageButton = firstBinding.findViewById(R.id.image_button_channel_setup);
        if (_channelSetupImageButton != null) {
            _channelSetupImageButton.setOnClickListener(this);
            _channelSetupTextView = firstBinding.findViewById(R.id.text_button_channel_setup);
        }

        _telemetrySetupImageButton = firstBinding.findViewById(R.id.image_button_telemetry_setup);
        if (_telemetrySetupImageButton != null) {
            _telemetrySetupImageButton.setOnClickListener(this);
            _telemetrySetupTextView = firstBinding.findViewById(R.id.text_button_telemetry_setup);
        }

        _dtsImageButton = firstBinding.findViewById(R.id.image_button_dts);
        if (_dtsImageButton != null) {
            _dtsImageButton.setOnClickListener(this);
            _dtsTextView = firstBinding.findViewById(R.id.text_button_dts);
        }

        _connectImageButton = firstBinding.findViewById(R.id.image_button_connect);
        if (_connectImageButton != null) {
            _connectImageButton.setOnClickListener(this);
            _connectTextView = firstBinding.findViewById(R.id.text_button_connect);
        }

        _lockUnlockImageButton = firstBinding.findViewById(R.id.image_button_lock_unlock);
        if (_lockUnlockImageButton != null) {
            _lockUnlockImageButton.setOnClickListener(this);
            _lockUnlockTextView = firstBinding.findViewById(R.id.text_button_lock_unlock);
        }

        _launchControlImageButton = firstBinding.findViewById(R.id.image_button_launch_control);
        if (_launchControlImageButton != null) {
            _launchControlImageButton.setOnClickListener(this);
            _launchControlTextView = firstBinding.findViewById(R.id.text_button_launch_control);
        }

        _stabilityControlImageButton = firstBinding.findViewById(R.id.image_button_stability_control);
        if (_stabilityControlImageButton != null) {
            _stabilityControlImageButton.setOnClickListener(this);
            _stabilityControlTextView = firstBinding.findViewById(R.id.text_button_stability_control);
        }

        _escImageButton = firstBinding.findViewById(R.id.image_button_esc);
        if (_escImageButton != null) {
            _escImageButton.setOnClickListener(this);
            _escTextView = firstBinding.findViewById(R.id.text_button_esc);
        }

        _lightsImageButton = firstBinding.findViewById(R.id.image_button_lights);
        if (_lightsImageButton != null) {
            _lightsImageButton.setOnClickListener(this);
            _lightsTextView = firstBinding.findViewById(R.id.text_button_lights);
        }

        _modelSetupImageButton = firstBinding.findViewById(R.id.image_button_model_setup);
        if (_modelSetupImageButton != null) {
            _modelSetupImageButton.setOnClickListener(this);
            _modelSetupTextView = firstBinding.findViewById(R.id.text_button_model_setup);
        }

        _modelMemoryImageButton = firstBinding.findViewById(R.id.image_button_model_memory);
        if (_modelMemoryImageButton != null) {
            _modelMemoryImageButton.setOnClickListener(this);
            _modelMemoryTextView = firstBinding.findViewById(R.id.text_button_model_memory);
        }

        _modelImageView = firstBinding.findViewById(R.id.image_background_vehicle);
        // The stability control, ESC and model setup containers are fetched into locals only, so
        // updateUI does not toggle those rows.
        _launchControlContainer = firstBinding.findViewById(R.id.garage_container_launch_control);

        LinearLayout stabilityControlContainer = firstBinding.findViewById(R.id.garage_container_stability_control);
        LinearLayout escContainer = firstBinding.findViewById(R.id.garage_container_esc);

        _lockUnlockContainer = firstBinding.findViewById(R.id.garage_container_lock_unlock);
        LinearLayout modelSetupContainer = firstBinding.findViewById(R.id.garage_container_model_setup);
        _modelMemoryContainer = firstBinding.findViewById(R.id.garage_container_model_memory);

        // If the base class has not set _activity yet, the main activity is taken from the
        // MainViewModel singleton. The background is loaded only when an activity is available.
        if (_activity == null) _activity = MainViewModel.i.getMainActivity();
        if (_activity != null) _activity.loadBackground(R.drawable.backgrounds_bart_blank_background_dark_2x);
    }

    @Override
    public void onClick(View v) {
        // With no activity or view model, nothing can be pushed or checked, so clicks are ignored.
        if (_activity == null || _mainViewModel == null) return;

        if (v == _lightsImageButton) {
            // A switch board reporting BRD_SPS_V2 gets the second dashboard layout. A missing link
            // or missing spsVersion falls back to the first layout. The nav bar is hidden only on
            // this path, and onResume shows it again when this fragment resumes.
            if (_link != null && _link.spsVersion != null && _link.spsVersion.brd_type == GarmevelMessage.BoardType.BRD_SPS_V2) {
                _activity.pushFragment(R.layout.fragment_dashboard_switch2);
            }
            else {
                _activity.pushFragment(R.layout.fragment_dashboard_switch);
            }
            hideNavBar();
        }
        else if (v == _channelSetupImageButton) {
            _activity.pushFragment(R.layout.fragment_channel_setup);
        }
        else if (v == _telemetrySetupImageButton) {
            _activity.pushFragment(R.layout.fragment_telemetry_setup);
        }
        else if (v == _dtsImageButton) {
            _activity.pushFragment(R.layout.fragment_dts);
        }
        else if (v == _connectImageButton) {
            // Opens only if the transmitter link is up or screens are unblocked; otherwise a short
            // toast asks for the transmitter link. For example, with _link null and screens
            // blocked, only the toast appears.
            if ((_link != null && _link.isLinkAvailable()) || _mainViewModel.screensUnblocked()) {
                _activity.pushFragment(R.layout.fragment_connect);
            }
            else {
                Toast.makeText(_activity, StringUtil.loc(R.string.Alert_TransmitterLinkRequired_Message), Toast.LENGTH_SHORT).show();
            }
        }
        else if (v == _lockUnlockImageButton) {
            // Needs both the link and the receiver connection, unless screens are unblocked.
            if (((_link != null && _link.isLinkAvailable() && _link.isRxConnected())) || _mainViewModel.screensUnblocked()) {

                TLVehicleModel model = (_link != null && _link.vehicle != null) ? _link.vehicle.get_model() : null;
                // get_version must return at least four characters here, because substring(0, 4)
                // throws otherwise. compareTo == 0 is plain string equality, so a version starting
                // with 6407 opens the xo1 lock/unlock screen and any other model, or no model at
                // all, opens the general ESC lock/unlock screen.
                if (model != null && model.get_version().substring(0, 4).compareTo("6407") == 0) {
                    _activity.pushFragment(R.layout.fragment_xo1_lock_unlock);
                }
                else {
                    _activity.pushFragment(R.layout.fragment_garmevel_esc_lock_unlock);
                }
            }
            else {
                Toast.makeText(_activity, StringUtil.loc(R.string.Alert_TransmitterLinkRequired_Message), Toast.LENGTH_LONG).show();
            }
        }
        else if (v == _launchControlImageButton) {

            // Uses the same link-and-receiver gate as lock/unlock. A failed check shows the
            // receiver-link message.
            if (((_link != null && _link.isLinkAvailable() && _link.isRxConnected())) || _mainViewModel.screensUnblocked()) {
                _activity.pushFragment(R.layout.fragment_launch_control);
            }
            else {
                Toast.makeText(_activity, StringUtil.loc(R.string.Alert_ReceiverLinkRequired_Message), Toast.LENGTH_LONG).show();
            }
        }
        else if (v == _stabilityControlImageButton) {

            if (((_link != null && _link.isLinkAvailable() && _link.isRxConnected())) || _mainViewModel.screensUnblocked()) {
                // trip_screen decides whether the screen opens. It starts true and is lowered only
                // by the receiver check below.
                boolean trip_screen = true;
                boolean unblocked = _mainViewModel.screensUnblocked();

                TLHWReceiver receiver = null;
                TLHWReceiver configuredReceiver = null;
                // Two receivers are checked: the one attached to the vehicle record and the link's
                // own configured receiver. Either one being a plain BRD_RX is enough to trigger
                // the warning.
                if (_link != null && _link.vehicle != null) {
                    receiver = _link.vehicle.get_receiver();
                    configuredReceiver = _link.receiver;
                }

                // A plain BRD_RX receiver lacks stability control; only open the screen when unblocked
                if ((receiver != null && receiver.get_IDValue() == GarmevelMessage.BoardType.BRD_RX.ordinal())
                        || (configuredReceiver != null && configuredReceiver.get_IDValue() == GarmevelMessage.BoardType.BRD_RX.ordinal())) {
                    Toast.makeText(_activity, StringUtil.loc(R.string.Garage_Alert_TSMReceiverRequired_Title) + " " + StringUtil.loc(R.string.Garage_Alert_TSMReceiverRequired_Message), Toast.LENGTH_LONG).show();
                    // When screens are unblocked, the warning toast still appears and the screen
                    // opens as well. When they are blocked, only the toast appears.
                    trip_screen = unblocked;
                }
                if (trip_screen) _activity.pushFragment(R.layout.fragment_stability_control);
            }
            else {
                Toast.makeText(_activity, StringUtil.loc(R.string.Alert_ReceiverLinkRequired_Message), Toast.LENGTH_LONG).show();
            }
        }
        else if (v == _escImageButton) {
            _activity.pushFragment(R.layout.fragment_esc);
        }
        else if (v == _modelSetupImageButton) {
            _activity.pushFragment(R.layout.fragment_model_setup);
        }
        else if (v == _modelMemoryImageButton) {
            // Needs only the transmitter link, not the receiver connection, unless screens are
            // unblocked. This matches the condition updateUI uses when showing this row.
            if (((_link != null && _link.isLinkAvailable())) || _mainViewModel.screensUnblocked()) {
                _activity.pushFragment(R.layout.fragment_model_memory);
            }
            else {
                Toast.makeText(_activity, StringUtil.loc(R.string.Alert_TransmitterLinkRequired_Message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStart() {
        // Notification observers are added only when an activity exists, but updateUI runs either
        // way; it guards against a null link or views that are not yet created.
        super.onStart();
        if (_activity != null) {
            showNavBar();
            if (_mainViewModel.notificationCenter != null) {
                // Each of these names is handled in handleNotification. Registering here and
                // removing in onStop means refreshes arrive only while the fragment is started.
                _mainViewModel.notificationCenter.addObserver(this,"TLActiveVehicleChangedNotification");
                _mainViewModel.notificationCenter.addObserver(this,"TLReceiverStatusChangedNotification");
                _mainViewModel.notificationCenter.addObserver(this,"TLLinkAvailabilityChangedNotification");
            }
        }
        updateUI();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removal is guarded only on the view model, not on _activity, so it also runs when
        // onStart skipped registration.
        if (_mainViewModel != null && _mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.removeObserver(this,"TLActiveVehicleChangedNotification");
            _mainViewModel.notificationCenter.removeObserver(this,"TLReceiverStatusChangedNotification");
            _mainViewModel.notificationCenter.removeObserver(this,"TLLinkAvailabilityChangedNotification");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Showing the nav bar again here undoes the hide done when the lights screen was opened,
        // once the user comes back to this fragment.
        showNavBar();
    }

    public boolean showingNavBar() {
        // The result is true only when the nav bar exists and is exactly VISIBLE; INVISIBLE or
        // GONE count as hidden.
        return (_activity != null && _activity.navBar != null && _activity.navBar.getVisibility() == View.VISIBLE);
    }

    /**
     * Requires toolBar to be non-null even though only the nav bar is changed. The showingNavBar
     * check makes repeated calls no-ops. The toolbar's visibility is left as it is.
     */
    public void showNavBar() {
        if (_activity != null && _activity.navBar != null && _activity.toolBar != null
            && !showingNavBar()) {
            _activity.navBar.setClickable(true);
            _activity.navBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideNavBar() {
        // Also a no-op when the bar is already hidden. Unlike showNavBar, this also sets the
        // toolbar to GONE, and it makes the nav bar unclickable.
        if (_activity != null && _activity.navBar != null && _activity.toolBar != null
                && showingNavBar()) {
            _activity.navBar.setClickable(false);
            _activity.navBar.setVisibility(View.GONE);
            _activity.toolBar.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the vehicle image and the conditional buttons from the current link, vehicle and
     * model. With no vehicle, the image is hidden and every button keeps its previous visibility.
     * With no model, nothing changes at all.
     */
    private void updateUI() {
        if (_link == null || _modelImageView == null) return;
        TLVehicle vehicle = _link.vehicle;
        if (vehicle == null) {
            _modelImageView.setVisibility(View.INVISIBLE);
            return;
        }
        TLVehicleModel model = vehicle.get_model();
        if (model == null) return;

        String imagePath = model.getVehicleBodyImagePath();
        // A null or empty image path leaves the image view exactly as it was, whereas a bitmap
        // that fails to load hides it.
        if (imagePath != null && !imagePath.isEmpty()) {
            Bitmap bitmap = MainViewModel.i.loadEncryptedBitmap(imagePath);
            if (bitmap != null) {
                _modelImageView.setImageBitmap(bitmap);
                _modelImageView.setVisibility(View.VISIBLE);
            }
            else {
                _modelImageView.setVisibility(View.INVISIBLE);
            }
        }

        // Below this point the version must be non-null and at least four characters long, and the
        // DTS, ESC and connect views and the three containers must exist. None of them is
        // null-checked here.
        String vehicleVersion = model.get_version();

        // The two flags test different four-character prefixes, so they cannot both be true, and
        // the xo1 test leaves launchControl unchanged.
        boolean xo1 = (vehicleVersion.substring(0, 4).compareTo("6407") == 0);
        boolean launchControl = (vehicleVersion.substring(0, 4).compareTo("6907") == 0);
        if (xo1 && launchControl) launchControl = false;
        // The board types are read from the MainViewModel singleton's link rather than from _link.
        // Either TQi3 mode counts as connected below even when the link or receiver check is
        // false.
        boolean tqi3_tx_mode = GarmevelMessage.isTQi3TX(MainViewModel.i.link.txBoardType);
        boolean tqi3_rx_mode = GarmevelMessage.isTQi3RX(MainViewModel.i.link.rxBoardType);
        boolean vehicle_connected = _link.isLinkAvailable() || tqi3_tx_mode;
        boolean rx_connected = _link.isRxConnected() || tqi3_rx_mode;

        // DTS is only offered while neither transmitter nor receiver is connected
        boolean show_dts = (!vehicle_connected && !rx_connected);
        _dtsImageButton.setVisibility(show_dts ? View.VISIBLE : View.GONE);
        _dtsTextView.setVisibility(show_dts ? View.VISIBLE : View.GONE);

        // All three rows need the link available and no TQi3 transmitter. Lock/unlock also needs
        // the xo1 prefix, and launch control needs the launchControl prefix.
        _modelMemoryContainer.setVisibility(!tqi3_tx_mode && _link.isLinkAvailable() ? View.VISIBLE : View.GONE);
        _lockUnlockContainer.setVisibility(xo1 && !tqi3_tx_mode && _link.isLinkAvailable() ? View.VISIBLE : View.GONE);
        _launchControlContainer.setVisibility(launchControl && !tqi3_tx_mode && _link.isLinkAvailable() ? View.VISIBLE : View.GONE);
        // The ESC button is hidden for nitro models and shown for all others.
        boolean hide_esc = model.isNitro();
        _escImageButton.setVisibility(hide_esc ? View.GONE : View.VISIBLE);
        _escTextView.setVisibility(hide_esc ? View.GONE : View.VISIBLE);

        // Connect appears only for a nitro model with the link available and no TQi3 board on
        // either side. For example, a nitro model with the link up and a TQi3 receiver hides
        // connect, and a non-nitro model never shows it.
        boolean show_connect = (_link.isLinkAvailable() && hide_esc && !GarmevelMessage.isTQi3Any(_link.txBoardType, _link.rxBoardType));
        _connectImageButton.setVisibility(show_connect ? View.VISIBLE : View.GONE);
        _connectTextView.setVisibility(show_connect ? View.VISIBLE : View.GONE);
    }

    @Override
    public void handleNotification(String notificationName, HashMap<String, Object> notificationData) {
        // Any other notification name is ignored.
        switch (notificationName) {
            case "TLActiveVehicleChangedNotification":
            case "TLReceiverStatusChangedNotification":
            case "TLLinkAvailabilityChangedNotification":
                // updateUI touches views, and Android allows that only on the main thread, so the
                // call is posted there. runOnUiThread runs it at once if the caller is already on
                // the UI thread. Without an activity, the notification is dropped.
                if (_activity != null) _activity.runOnUiThread(this::updateUI);
                break;
        }
    }

}
