/*
 * Shows a channel setup screen with five buttons (steering, throttle, channels 3 to 5) drawn over
 * a picture of the active vehicle's body. A click maps its button to a
 * GarmevelMessage.ChannelSetupId and asks MainActivity to push the channel edit screen with that
 * id's ordinal. Between onStart and onStop the fragment observes
 * TLActiveVehicleChangedNotification and redraws the picture through vehicleChanged on the main
 * thread. onStart also calls vehicleChanged once, so the picture matches whatever vehicle is
 * active at that moment. A global layout listener resizes the buttons and labels to pixel sizes
 * held by the activity.
 */
package com.garmevel.traxxaslink.fragments;

import android.graphics.Bitmap;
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

import androidx.fragment.app.FragmentActivity;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.util.HashMap;

public class ChannelSetupFragment extends GarmevelFragment implements View.OnClickListener, NotificationObserver {
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private ImageButton _steeringImageButton;
    private ImageButton _throttleImageButton;
    private ImageButton _channel3ImageButton;
    private ImageButton _channel4ImageButton;
    private ImageButton _channel5ImageButton;
    private TextView _steeringTextView;
    private TextView _throttleTextView;
    private TextView _channel3TextView;
    private TextView _channel4TextView;
    private TextView _channel5TextView;
    /**
     * Background picture of the active vehicle; vehicleChanged uses it directly, so vehicleChanged
     * must run after onCreateView has assigned it, which holds for both onStart and the
     * notification path registered there.
     */
    private ImageView _modelImageView;

    String mParam1;
    String mParam2;

    /**
     * Sets the title resource and tracking name held by the GarmevelFragment base class, so every
     * instance, however it is created, carries them.
     */
    public ChannelSetupFragment() {
    	_titleResourceId = R.string.Title_ChannelSetup;
    	_trackingTitle = "channel_setup";
    }
    /**
     * The values go through setArguments rather than fields, so the system can recreate the
     * fragment with the same arguments and onCreate can read them again.
     */
    public static ChannelSetupFragment newInstance(String param1, String param2) {
        ChannelSetupFragment fragment = new ChannelSetupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the plain constructor instead of
        // newInstance; both fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_channel_setup, container, false);
        final ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            // This runs after every layout pass, not just the first, because the listener is never
            // removed. By then the button and label fields assigned further down have been set. It
            // sizes only views that lack the activity's sizes, so that sizing does not start another
            // layout pass. It needs _activity for the pixel sizes, so it skips sizing while detached.
            vto.addOnGlobalLayoutListener(() -> {
                if (_activity == null) {
                    return;
                }
                ImageButton[] imageButtons = { _steeringImageButton,
                        _throttleImageButton,
                        _channel3ImageButton,
                        _channel4ImageButton,
                        _channel5ImageButton,
                };
                for (ImageButton imageButton : imageButtons) {
                    if (imageButton != null && imageButton.getLayoutParams().width != _activity.iconSizePx) {
                        // The replacement params start at MATCH_PARENT and carry no margins or
                        // weight from the layout file; only width and height are then overwritten
                        // with the activity's icon size.
                        LinearLayout.LayoutParams layoutParams =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        layoutParams.width = _activity.iconSizePx;
                        layoutParams.height = _activity.iconSizePx;
                        imageButton.setLayoutParams(layoutParams);
                    }
                }
                TextView[] textViews = { _steeringTextView,
                        _throttleTextView,
                        _channel3TextView,
                        _channel4TextView,
                        _channel5TextView,
                };
                for (TextView textView : textViews) {
                    if (textView != null && textView.getLayoutParams().height != _activity.iconLabelHeightPx) {
                        LinearLayout.LayoutParams layoutParams =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        layoutParams.height = _activity.iconLabelHeightPx;
                        // The text size is set in pixel units together with the new height, so a
                        // label's height and its font size change in the same pass.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
                        textView.setLayoutParams(layoutParams);
                    }
                }
            });
        }
        // define steering button and text
        _steeringImageButton = view.findViewById(R.id.image_button_channel_setup_steering);
        // Each label is looked up only when its button exists, so a missing button leaves both
        // fields null and the layout listener and onClick skip that pair.
        if (_steeringImageButton != null) {
            _steeringImageButton.setOnClickListener(this);
            _steeringTextView = view.findViewById(R.id.text_button_channel_setup_steering);
        }
        // define throttle button and text
        _throttleImageButton = view.findViewById(R.id.image_button_channel_setup_throttle);
        if (_throttleImageButton != null) {
            _throttleImageButton.setOnClickListener(this);
            _throttleTextView = view.findViewById(R.id.text_button_channel_setup_throttle);
        }
        // define channel 3 button and text
        _channel3ImageButton = view.findViewById(R.id.image_button_channel_setup_channel_3);
        if (_channel3ImageButton != null) {
            _channel3ImageButton.setOnClickListener(this);
            _channel3TextView = view.findViewById(R.id.text_button_channel_setup_channel_3);
        }
        // define channel 4 button and text
        _channel4ImageButton = view.findViewById(R.id.image_button_channel_setup_channel_4);
        if (_channel4ImageButton != null) {
            _channel4ImageButton.setOnClickListener(this);
            _channel4TextView = view.findViewById(R.id.text_button_channel_setup_channel_4);
        }
        // define channel 5 button and text
        _channel5ImageButton = view.findViewById(R.id.image_button_channel_setup_channel_5);
        if (_channel5ImageButton != null) {
            _channel5ImageButton.setOnClickListener(this);
            _channel5TextView = view.findViewById(R.id.text_button_channel_setup_channel_5);
        }
        // get the image view for the current vehicle
        _modelImageView = view.findViewById(R.id.image_background_vehicle);
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        // add ourselves as a notification observer
        if (_activity != null) {
            if (_mainViewModel.notificationCenter != null) {
                _mainViewModel.notificationCenter.addObserver(this, "TLActiveVehicleChangedNotification");
            }
        }
        // update the active vehicle model
        vehicleChanged();
    }
    @Override
    public void onStop() {
        super.onStop();
        // remove ourselves as a notification observer
        if (_activity != null) {
            if (_mainViewModel.notificationCenter != null) {
                // The notification name matches the one added in onStart exactly, so the
                // registration made there is undone and no update reaches a stopped fragment.
                _mainViewModel.notificationCenter.removeObserver(this, "TLActiveVehicleChangedNotification");
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Handle a click on one of the channel buttons
     * @param view The view that was clicked
     */
    @Override
    public void onClick(View view) {
        // Pushing a screen needs MainActivity; under any other host, or once detached, the click
        // does nothing.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            GarmevelMessage.ChannelSetupId channelSetupId = null;
            if (view == _steeringImageButton) {
                channelSetupId = GarmevelMessage.ChannelSetupId.eChannel_Steering;
            } else if (view == _throttleImageButton) {
                channelSetupId = GarmevelMessage.ChannelSetupId.eChannel_Throttle;
            } else if (view == _channel3ImageButton) {
                channelSetupId = GarmevelMessage.ChannelSetupId.eChannel_Channel3;
            } else if (view == _channel4ImageButton) {
                channelSetupId = GarmevelMessage.ChannelSetupId.eChannel_Channel4;
            } else if (view == _channel5ImageButton) {
                channelSetupId = GarmevelMessage.ChannelSetupId.eChannel_Channel5;
            }
            // A view that is not one of the five buttons leaves the id null, so nothing is pushed.
            if (channelSetupId != null) {
                Bundle args = new Bundle();
                // The edit screen receives only the ordinal, so the declaration order of
                // ChannelSetupId decides which channel it opens; for example, if eChannel_Throttle
                // is declared second, "channelId" is 1.
                args.putInt("channelId", channelSetupId.ordinal());
                mainActivity.pushFragment(R.layout.fragment_channel_setup_edit, args);
            }
        }
    }
    /**
     * The active vehicle has changed. Update the background image view.
     */
    public void vehicleChanged() {
        // get the active vehicle
        TLVehicle vehicle = _link.vehicle;
        // update the background image view
        if (vehicle == null) {
            // hide the image view
            _modelImageView.setVisibility(View.INVISIBLE);
        } else {
            // update the background image view
            TLVehicleModel model = vehicle.get_model();
            // A missing model or image path hides the view, so the previous vehicle's image is
            // not shown for this vehicle.
            if (model == null) {
                _modelImageView.setVisibility(View.INVISIBLE);
                return;
            }
            String vehicleBodyImagePath = model.getVehicleBodyImagePath();
            // A null path and an empty path are handled the same way: the picture is hidden and no
            // load is attempted.
            if (vehicleBodyImagePath == null) {
                _modelImageView.setVisibility(View.INVISIBLE);
                return;
            }
            if (vehicleBodyImagePath.isEmpty()) {
                _modelImageView.setVisibility(View.INVISIBLE);
                return;
            }
            // The bitmap is loaded through the shared MainViewModel instance; a null result hides
            // the view, so a failed load shows nothing rather than the previous picture.
            Bitmap bitmap = MainViewModel.instance.loadEncryptedBitmap(vehicleBodyImagePath);
            if (bitmap != null) {
                _modelImageView.setImageBitmap(bitmap);
                _modelImageView.setVisibility(View.VISIBLE);
            } else {
                _modelImageView.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Handle notifications
     * @param notificationName The name of the notification
     * @param userInfo Optional user info
     */
    @Override
    public void handleNotification(String notificationName, HashMap<String, Object> userInfo) {
        // Only the active vehicle notification is acted on; runOnUiThread moves vehicleChanged to
        // the main thread, where view changes must happen, and runs it at once when already there.
        if (notificationName.equals("TLActiveVehicleChangedNotification")) {
            if (_activity != null) {
                _activity.runOnUiThread(this::vehicleChanged);
            }
        }
    }
}
