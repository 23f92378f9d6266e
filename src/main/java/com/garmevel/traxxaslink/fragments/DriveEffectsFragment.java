/*
 * Runs the drive effects screen, which shows seven sliders bound to the link's drive effects
 * handler. On resume the fragment becomes the handler's delegate, starts observing and polling,
 * and requests the multifunction (MF) knob assignment. It then fills each slider from the matching
 * setting and hides the TSM and cruise control rows as the receiver and vehicle model require.
 * Slider knob callbacks pass values and MF knob enable requests to the handler, and handler
 * callbacks update slider values and states. A factory reset writes the default model's values,
 * restores its default knob assignment and locks navigation for three seconds; notifications
 * registered between onStart and onStop refresh the screen on the UI thread.
 */
package com.garmevel.traxxaslink.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobSetAssignmentRequest;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.customviews.ValueSliderView;
import com.garmevel.traxxaslink.handlers.DriveEffectsHandler;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffect;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffectSetting;
import com.garmevel.traxxaslink.traxxasdb.TLHWReceiver;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DriveEffectsFragment extends GarmevelFragment implements NotificationObserver, DriveEffectsHandler.DriveEffectsHandlerDelegate, ValueSliderView.ValueSliderViewDelegate, NavBar.NavBarDelegate {
    /**
     * Positions in _paramViews, in the layout order of value_slider_knob_view_1 to _7;
     * updateParamVisibility uses PARAM_TSM and PARAM_CRUISE_CTL to reach those two rows.
     */
    private static final int PARAM_TSM = 0;
    private static final int PARAM_STEERING_SENS = 1;
    private static final int PARAM_THROTTLE_SENS = 2;
    private static final int PARAM_STEERING_PCT = 3;
    private static final int PARAM_BRAKING_PCT = 4;
    private static final int PARAM_THROTTLE_TRIM = 5;
    private static final int PARAM_CRUISE_CTL = 6;

    /**
     * Cleared by a factory reset done while the link is available, and set again by
     * postResetTimeout; while false, the reset and profile buttons do nothing.
     */
    private boolean _canNavigate = true;

    /**
     * Holds the seven sliders in layout order, and index i is paired with
     * TLDriveEffectSetting.activeEffects[i] by updateControls and driveEffectMFKAssignmentChanged;
     * an entry is null if its id is missing from the layout.
     */
    private ValueSliderView _paramViews[];
    private ImageButton _profileButton;
    private TextView _profileIconLabel;
    private ImageView _vehicleImageView;
    private ImageView _logoImageView;

    /**
     * Fills the base fragment's title resource and tracking title fields, so the values are set
     * before any lifecycle call.
     */
    public DriveEffectsFragment() {
        _titleResourceId = R.string.Title_DriveEffects;
        _trackingTitle = "drive_effects";
    }

    // fragment lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View v = inflater.inflate(R.layout.fragment_drive_effects, container, false);

        // The listener runs on every layout pass. It resizes the profile button and label to the
        // activity's icon metrics where they lack them, so that resizing does not start another
        // layout pass, and does nothing once detached from an activity.
        final ViewTreeObserver viewTreeObserver = v.getViewTreeObserver();

        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(() -> {
                if (_activity == null) {
                    return;
                }

                // resize the profile icon button
                ImageButton[] imageButtons = {_profileButton};

                for (ImageButton imageButton : imageButtons) {
                    // Only the width is compared, but both width and height are set to iconSizePx,
                    // so after one pass the test fails and the listener stops resizing the button.
                    if (imageButton != null && imageButton.getLayoutParams().width != _activity.iconSizePx) {
                        // A fresh LinearLayout.LayoutParams replaces the button's existing params,
                        // so margins or weight from the layout file are dropped; MATCH_PARENT is
                        // only a placeholder until the two sizes are overwritten.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        layoutParams.width = _activity.iconSizePx;
                        layoutParams.height = _activity.iconSizePx;
                        imageButton.setLayoutParams(layoutParams);
                    }
                }

                // resize the text labels for profile icon
                TextView[] textViews = {_profileIconLabel};

                for (TextView textView : textViews) {
                    // The label is tested on height alone; the text size is reapplied only on the
                    // pass where the height still differs.
                    if (textView != null && textView.getLayoutParams().height != _activity.iconLabelHeightPx) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        layoutParams.height = _activity.iconLabelHeightPx;
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
                        textView.setLayoutParams(layoutParams);
                    }
                }
            });
        }

        // button listeners
        ImageButton imageButton = v.findViewById(R.id.drive_effect_button_profiles);
        // The field is stored even when null; later code checks for null before using it.
        _profileButton = imageButton;
        if (imageButton != null) {
            _profileButton.setOnClickListener(v1 -> profileButtonPressed());
        }

        // The reset button is not kept in a field, because only its click listener needs it.
        Button button = v.findViewById(R.id.drive_effect_button_reset);
        if (button != null) {
            button.setOnClickListener(v1 -> resetFactoryDefaults());
        }

        _vehicleImageView = v.findViewById(R.id.drive_effect_image_model);
        _logoImageView = v.findViewById(R.id.drive_effect_image_model_overlay);

        _profileIconLabel = v.findViewById(R.id.drive_effect_text_button_profiles);

        // retrieve reference to the 7 param views
        ArrayList<ValueSliderView> sliderViews = new ArrayList<>();

        sliderViews.add(v.findViewById(R.id.value_slider_knob_view_1));
        sliderViews.add(v.findViewById(R.id.value_slider_knob_view_2));
        sliderViews.add(v.findViewById(R.id.value_slider_knob_view_3));
        sliderViews.add(v.findViewById(R.id.value_slider_knob_view_4));
        sliderViews.add(v.findViewById(R.id.value_slider_knob_view_5));
        sliderViews.add(v.findViewById(R.id.value_slider_knob_view_6));
        sliderViews.add(v.findViewById(R.id.value_slider_knob_view_7));

        // toArray fills the presized array, and any null returned by findViewById stays in its
        // slot.
        _paramViews = new ValueSliderView[sliderViews.size()];
        _paramViews = sliderViews.toArray(_paramViews);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fallback for when the base class has not yet bound the activity; the view model's main
        // activity is used instead.
        if (_activity == null) {
            _activity = MainViewModel.i.getMainActivity();
        }

        if (_activity != null) {
            // The background is only changed when an activity was found, so a detached fragment
            // inflates its layout without changing it.
            _activity.loadBackground(R.drawable.backgrounds_bart_blank_background_dark_2x);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // With no activity, no observers are registered; onStop applies the same activity check
        // before removing them.
        if (_activity == null) {
            return;
        }

        // add notifications
        if ( _mainViewModel.notificationCenter != null) {
            // These three names are the cases handled in handleNotification, and onStop removes
            // the same three.
            _mainViewModel.notificationCenter.addObserver(this, "TLActiveVehicleChangedNotification");
            _mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
            _mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
        }

        // The nav bar is shown here and again in onResume, where the fragment also becomes its
        // delegate.
        NavBar navBar = _activity.navBar;

        if (navBar != null) {
            navBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_activity != null) {
            NavBar navBar = _activity.navBar;

            if (navBar != null) {
                navBar.setVisibility(View.VISIBLE);
                navBar.setDelegate(this);
            }
        }

        // The delegate is set before observing and polling start, so handler callbacks raised by
        // them reach this fragment. Unlike most methods here, this code uses _link without a null
        // check.
        _link.driveEffectsHandler.delegate = this;
        _link.driveEffectsHandler.startObserving();
        _link.driveEffectsHandler.startPolling();
        // Requests the current knob assignment, whose reply drives the slider states set in
        // driveEffectMFKAssignmentChanged.
        _link.driveEffectsHandler.updateMFKnobAssignment();

        // vehicleChanged already runs updateParamVisibility and updateControls; rxStatusChanged
        // then runs updateParamVisibility a second time.
        vehicleChanged();

        rxStatusChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Settings are saved before polling stops, and the delegate is cleared last, so the
        // handler is left with no reference to this fragment while it is paused.
        _link.saveActiveModelDriveEffects();

        _link.driveEffectsHandler.stopPolling();
        _link.driveEffectsHandler.stopObserving();
        _link.driveEffectsHandler.delegate = null;
    }

    @Override
    public void onStop() {
        super.onStop();

        // make sure "back" nav is enabled
        postResetTimeout();

        if (_activity != null && _mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.removeObserver(this, "TLActiveVehicleChangedNotification");
            _mainViewModel.notificationCenter.removeObserver(this, "TLLinkAvailabilityChangedNotification");
            _mainViewModel.notificationCenter.removeObserver(this, "TLReceiverStatusChangedNotification");
        }
    }

    // listeners / callbacks / control actions
    private void updateControls() {
        // Without a link or handler there is nothing to read, so the sliders keep their previous
        // contents.
        if (_link == null || _link.driveEffectsHandler == null) {
            return;
        }

        // The index i also selects _paramViews[i], so activeEffects must have no more entries than
        // the seven sliders or the array access throws.
        for (int i = 0; i < TLDriveEffectSetting.activeEffects.length; i++) {
            GarmevelMessage.DriveEffect driveEffectValue = TLDriveEffectSetting.activeEffects[i];

            TLDriveEffectSetting driveEffectSetting = _link.driveEffectsHandler.settingForDriveEffectId(driveEffectValue);

            if (driveEffectSetting != null) {
                TLDriveEffect driveEffect = driveEffectSetting.get_driveEffect();

                // A setting without a drive effect has no name or range to show, so its slider is
                // left untouched.
                if (driveEffect == null) {
                    continue;
                }

                int driveEffectEntityId = driveEffect.get_entityId();

                ValueSliderView valueSliderView = _paramViews[i];

                if (valueSliderView != null) {
                    valueSliderView.delegate = this;
                    valueSliderView.setParameterName(driveEffect.get_name());

                    // The tag holds the entity id as a decimal string, and the slider callbacks
                    // parse it back with Integer.parseInt; Locale.US keeps the digits ASCII so
                    // that parse works.
                    valueSliderView.setTag(String.format(Locale.US, "%d", driveEffectEntityId));

                    // Cruise control is always read-only. The other sliders switch to manual mode
                    // only while the MF knob is off; otherwise they keep the state set by the
                    // assignment callbacks.
                    if (driveEffectValue == GarmevelMessage.DriveEffect.TRX_DRVEFF_CRUISE_CONTROL) {
                        valueSliderView.setState(ValueSliderView.ValueSliderState.READ_ONLY);
                    } else if (!_link.driveEffectsHandler.MFKnobEnabled) {
                        valueSliderView.setState(ValueSliderView.ValueSliderState.ENABLED_MANUAL_SLIDER);
                    }

                    // The range is set before the value, so setValue is applied against this
                    // effect's own display limits.
                    valueSliderView.setMaximumValue(driveEffect.get_displayCalibrationPoints().get_maximum());
                    valueSliderView.setMinimumValue(driveEffect.get_displayCalibrationPoints().get_minimum());

                    valueSliderView.setValue(driveEffectSetting.get_realValueValue());

                    MainViewModel.i.log(4, TAG, String.format(Locale.US, "Setting control \"%s\" to %1.1f", driveEffect.get_name(), driveEffectSetting.get_realValueValue()));
                }
            }
        }
    }

    private void resetFactoryDefaults() {
        // Ignored during the post-reset lock, so a second reset cannot start while the first is
        // still settling.
        if (!_canNavigate) {
            return;
        }

        if (_activity == null) {
            return;
        }

        android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(_activity);
        alertBuilder.setTitle(R.string.Alert_ResetToFactoryDefaults_Title);
        alertBuilder.setMessage(R.string.DriveEffects_Alert_ResetToDefaults_Message);
        // The positive button's work runs on the UI thread, and the activity and link are checked
        // again because the dialog can outlive them.
        alertBuilder.setPositiveButton(R.string.Button_Reset, (DialogInterface dialog, int which) ->
                {
                    if (_activity == null) {
                        return;
                    }

                    _activity.runOnUiThread(() -> {
                        if (_link == null || _link.driveEffectsHandler == null) {
                            return;
                        }

                        MainViewModel.i.log(4, TAG, "Saving factory default drive effects to TX's non-volatile memory");

                        // disable the MFKnob
                        _link.driveEffectsHandler.enableMFKnob(false);

                        TLVehicle vehicle = _link.vehicle;
                        if (vehicle == null) {
                            return;
                        }

                        TLVehicleModel vehicleModel = vehicle.get_model();
                        if (vehicleModel == null) {
                            return;
                        }

                        // Defaults come from the default model for the active model's version; if
                        // none exists the reset stops here and the controls are not refreshed.
                        TLVehicleModel defaultModel = TLVehicleModel.defaultModelWithModelVersion(vehicleModel.get_version());

                        if (defaultModel == null) {
                            return;
                        }

                        // set the drive effect settings
                        // but don't set the value if the MF knob is assigned to the same drive effect
                        if (!_link.driveEffectsHandler.MFKnobEnabled || _link.driveEffectsHandler.MFKnobAssignedId != GarmevelMessage.DriveEffect.TRX_DRVEFF_BRAKING_PCT) {
                            _link.driveEffectsHandler.setValue(defaultModel.get_brakingPercentValue(), GarmevelMessage.DriveEffect.TRX_DRVEFF_BRAKING_PCT, true);
                        }

                        if (!_link.driveEffectsHandler.MFKnobEnabled || _link.driveEffectsHandler.MFKnobAssignedId != GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO) {
                            _link.driveEffectsHandler.setValue(defaultModel.get_steeringSensitivityValue(), GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO, true);
                        }

                        if (!_link.driveEffectsHandler.MFKnobEnabled || _link.driveEffectsHandler.MFKnobAssignedId != GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT) {
                            _link.driveEffectsHandler.setValue(defaultModel.get_steeringPercentValue(), GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT, true);
                        }

                        if (!_link.driveEffectsHandler.MFKnobEnabled || _link.driveEffectsHandler.MFKnobAssignedId != GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_EXPO) {
                            _link.driveEffectsHandler.setValue(defaultModel.get_throttleSensitivityValue(), GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_EXPO, true);
                        }

                        if (!_link.driveEffectsHandler.MFKnobEnabled || _link.driveEffectsHandler.MFKnobAssignedId != GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_TRIM) {
                            _link.driveEffectsHandler.setValue(defaultModel.get_throttleTrimValue(), GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_TRIM, true);
                        }

                        if (!_link.driveEffectsHandler.MFKnobEnabled || _link.driveEffectsHandler.MFKnobAssignedId != GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY) {
                            _link.driveEffectsHandler.setValue(defaultModel.get_stabilityPercentValue(), GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY, true);
                        }

                        // Restore the factory default MFK assignment.
                        if (_link.isLinkAvailable()) {
                            int defaultMFKValue = defaultModel.get_defaultMFKAssignmentValue();

                            // Skipped when the default is TRX_MFK_DISABLED or when the stored
                            // value is not below the number of TRX_MFK constants, which is the
                            // bound for the values() lookup below.
                            if (defaultMFKValue != GarmevelMessage.TRX_MFK.TRX_MFK_DISABLED.ordinal() && GarmevelMessage.TRX_MFK.values().length > defaultMFKValue) {
                                // Save the default MFK assignment to the radio.
                                MessageMFKnobSetAssignmentRequest requestMessage = new MessageMFKnobSetAssignmentRequest();
                                requestMessage.enabled = true;
                                requestMessage.mfk_id = GarmevelMessage.TRX_MFK.values()[defaultMFKValue];

                                // The assignment is requested again only when the message was
                                // sent, so a failed send leaves the knob state as it was.
                                if (_link.sendMessage(requestMessage))
                                {
                                    _link.driveEffectsHandler.updateMFKnobAssignment();
                                }
                            }

                            // After 3 seconds, allow the user to navigate away again.
                            if (_postResetDelayTimer != null) {
                                _postResetDelayTimer.cancel();

                                _postResetDelayTimerTask.cancel();
                                _postResetDelayTimer = null;
                                _postResetDelayTimerTask = null;
                            }

                            _postResetDelayTimerTask = new postResetDelayTimerTask();
                            // A non-daemon timer thread fires the task after 3000 ms; the task
                            // passes the unlock to the UI handler.
                            _postResetDelayTimer = new Timer(false);
                            _postResetDelayTimer.schedule(_postResetDelayTimerTask, 3000);

                            if (_activity != null) {
                                // Back navigation is blocked both through the activity flag and by
                                // hiding the nav bar's back button, until postResetTimeout clears
                                // both.
                                _activity.backDisabled = true;
                                if (_activity.navBar != null)
                                    _activity.navBar.showBackButton(false);

                                Toast.makeText(_activity, R.string.Android_Toast_ResettingDriveEffects, Toast.LENGTH_SHORT).show();
                            }

                            _canNavigate = false;
                        }

                        // Runs even when the link is unavailable, so the sliders show the values
                        // just written.
                        updateControls();
                    });
                }
        );
        // Cancel only dismisses the dialog; nothing is written.
        alertBuilder.setNegativeButton(R.string.Button_Cancel, (DialogInterface dialog, int which) ->
                {
                }
        );
        alertBuilder.show();
    }

    private void profileButtonPressed() {
        if (!_canNavigate) {
            return;
        }

        if (_link != null) {
            // Settings are saved before the profiles screen is pushed, so edits made here are
            // stored first.
            _link.saveActiveModelDriveEffects();
        }

        if (_activity != null) {
            _activity.pushFragment(R.layout.fragment_profiles);
        }
    }

    /**
     * The timer and its task are created by a factory reset and cleared together in
     * postResetTimeout.
     */
    private Timer _postResetDelayTimer = null;
    private postResetDelayTimerTask _postResetDelayTimerTask = null;
    /**
     * Built during field initialisation with no arguments, so it posts to the looper of the thread
     * that constructs the fragment.
     */
    private final Handler _postResetDelayTimerHandler = new Handler();

    // Used to enable the ability to go back AFTER factory reset
    class postResetDelayTimerTask extends TimerTask {
        /**
         * Posts postResetTimeout to the handler, holding the fragment's monitor, the same lock the
         * link-loss path in handleNotification uses.
         */
        private final Runnable _runnable = () -> _postResetDelayTimerHandler.post(
                () -> {
                    synchronized (DriveEffectsFragment.this) {
                        postResetTimeout();
                    }
                }
        );

        @Override
        public void run() {
            // run executes on the Timer thread, and posting _runnable moves the work to the
            // handler's thread; _runnable then posts once more, so the unlock takes two trips
            // through the handler queue.
            _postResetDelayTimerHandler.post(_runnable);
        }
    }

    // Used to enable the ability to go back AFTER factory reset
    private void postResetTimeout() {
        // The timer and task are cancelled together so that no late run calls this method again.
        if (_postResetDelayTimer != null) {
            _postResetDelayTimer.cancel();

            _postResetDelayTimerTask.cancel();
            _postResetDelayTimer = null;
            _postResetDelayTimerTask = null;
        }

        // Navigation is restored only while an activity is attached; without one, _canNavigate
        // stays false.
        if (_activity != null) {
            NavBar navBar = _activity.navBar;

            if (navBar != null) {
                navBar.showBackButton(true);
            }

            _activity.backDisabled = false;
            _canNavigate = true;
        }

        // Commits whenever this method runs, including from onStop and on link loss, holding the
        // shared context's lock during the commit.
        synchronized (ManagedObjectContext.sharedContext) {
            // Commit any pending drive effect changes.
            ManagedObjectContext.sharedContext.commitChanges();
        }
    }

    private void updateParamVisibility() {
        if (_link == null || _link.vehicle == null) {
            return;
        }

        // Index 0 is PARAM_TSM, so this is the same slot that the visibility call below changes.
        if (_paramViews[0] != null) {
            // The vehicle's own receiver is preferred, and the link's current receiver is used
            // when the vehicle has none.
            TLHWReceiver receiver = _link.vehicle.get_receiver();
            if (receiver == null) {
                receiver = _link.receiver;
            }

            // hidden only when a known receiver is not a TSM receiver
            boolean showTSM = (receiver == null) || GarmevelMessage.isTSMRX(GarmevelMessage.BoardType.fromVal(receiver.get_IDValue()));

            _paramViews[PARAM_TSM].setVisibility((showTSM) ? View.VISIBLE : View.GONE);
        }

        if (_paramViews[PARAM_CRUISE_CTL] != null) {
            TLVehicleModel vehicleModel = _link.vehicle.get_model();

            if (vehicleModel != null) {
                // Cruise control shows for any model whose name contains "TRX-4" or whose model
                // flag says it has cruise control; with no model the row's visibility is left
                // unchanged.
                boolean cruiseControlAvailable = vehicleModel.get_name().contains("TRX-4");

                cruiseControlAvailable = cruiseControlAvailable || vehicleModel.get_hasCruiseControlValue();

                _paramViews[PARAM_CRUISE_CTL].setVisibility((cruiseControlAvailable) ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void rxStatusChanged() {
        updateParamVisibility();
    }

    /**
     * The increment, decrement, touch, drag and value-change callbacks are empty; only
     * onSliderKnobSetNewValue and onSliderKnobEnabled act.
     */
    @Override
    public void onIncrementButtonPressed(ValueSliderView valueView) {
        // do nothing for now
    }

    @Override
    public void onDecrementButtonPressed(ValueSliderView valueView) {
        // do nothing for now
    }

    @Override
    public boolean onIncrementButtonTouched(ValueSliderView valueView, MotionEvent event) {
        // do nothing for now
        return false;
    }

    @Override
    public boolean onDecrementButtonTouched(ValueSliderView valueView, MotionEvent event) {
        // do nothing for now
        return false;
    }

    @Override
    public void onSliderTouchStart(ValueSliderView valueView) {
        // do nothing for now
    }

    @Override
    public void onSliderTouchEnd(ValueSliderView valueView) {
        // do nothing for now
    }

    @Override
    public void onSliderValueChanged(ValueSliderView valueView, float newValue) {
        // do nothing for now
    }

    @Override
    public void onSliderDragged() {
        // do nothing for now
    }

    @Override
    public void onSliderKnobSetNewValue(ValueSliderView knobView, float newValue, boolean save) {
        if (_link == null || _link.driveEffectsHandler == null) {
            return;
        }
        // The tag is the entity id string set in updateControls, and fromVal maps it to a
        // DriveEffect, which can be null and is only checked for the log line.
        String tag = knobView.getTag().toString();
        final int entityId = Integer.parseInt(tag);

        GarmevelMessage.DriveEffect driveEffectId = GarmevelMessage.DriveEffect.fromVal(entityId);

        if (driveEffectId != null) {
            MainViewModel.i.log(4, TAG, String.format(Locale.US, "onSliderKnobSetNewValue called: value = %1.1f / effect: %s / save: %s", newValue, driveEffectId.name(), save ? "YES" : "NO"));
        }

        // When the multifunction knob is controlling drive effect value, don't allow the current value to be overwritten by a value update.
        if (!_link.driveEffectsHandler.MFKnobEnabled || _link.driveEffectsHandler.MFKnobAssignedId != driveEffectId) {
            _link.driveEffectsHandler.setValue(newValue, driveEffectId, save);
        }
    }

    @Override
    public void onSliderKnobEnabled(ValueSliderView knobView, boolean enabled) {
        if (_link == null || _link.driveEffectsHandler == null) {
            return;
        }

        // Turning the knob on needs a live link, but turning it off is always passed on.
        if (enabled && !_link.isLinkAvailable()) {
            return;
        }

        String tag = knobView.getTag().toString();
        final int entityId = Integer.parseInt(tag);

        GarmevelMessage.DriveEffect driveEffectId = GarmevelMessage.DriveEffect.fromVal(entityId);

        if (driveEffectId != null) {
            MainViewModel.i.log(4, TAG, String.format(Locale.US, "valueSliderKnobViewKnobEnabled called: enabled = %s / effect: %s)", (enabled ? "true" : "false"), driveEffectId.name()));
        }

        // Any current assignment is first moved to ALL. The knob is then pointed at the selected
        // effect, or at ALL again when it is being turned off.
        if (_link.driveEffectsHandler.MFKnobAssignedId != null) {
            TLDriveEffect driveEffect = TLDriveEffect.driveEffectForId(GarmevelMessage.DriveEffect.TRX_DRVEFF_ALL);

            if (driveEffect != null) {
                // Change the MF knob assignment to "ALL".
                _link.driveEffectsHandler.changeMFKnobEffect(driveEffect);
            }
        }

        if (enabled) {
            // The flag is set before the assignment change, so callbacks raised by
            // changeMFKnobEffect already see the knob as enabled.
            _link.driveEffectsHandler.MFKnobEnabled = true;

            // Turn on the MF knob pointing at the drive effect associated with the selected control.
            TLDriveEffect driveEffect = TLDriveEffect.driveEffectForId(driveEffectId);

            if (driveEffect != null) {
                // Change the MF knob assignment to the selected drive effect.
                _link.driveEffectsHandler.changeMFKnobEffect(driveEffect);
            }
        } else {
            // When the knob was assigned, turning it off sends the ALL assignment twice: once
            // above and once here.
            _link.driveEffectsHandler.MFKnobEnabled = false;

            TLDriveEffect driveEffect = TLDriveEffect.driveEffectForId(GarmevelMessage.DriveEffect.TRX_DRVEFF_ALL);

            if (driveEffect != null) {
                // Change the MF knob assignment back to "ALL".
                _link.driveEffectsHandler.changeMFKnobEffect(driveEffect);
            }
        }
    }

    private void vehicleChanged() {
        // This reads the vehicle from _mainViewModel.link rather than _link, and returns early
        // when no image view was inflated.
        if (_activity == null || _mainViewModel == null || _mainViewModel.link == null || _vehicleImageView == null) {
            return;
        }

        TLVehicle activeVehicle = _mainViewModel.link.vehicle;

        if (activeVehicle != null) {
            // load vehicle model image
            TLVehicleModel vehicleModel = activeVehicle.get_model();
            if (vehicleModel != null) {
                String bodyPath = vehicleModel.getVehicleBodyImagePath();
                String overlayPath = vehicleModel.getVehicleOverlayImagePath();

                // A missing or empty path, or a failed load, hides the body image; the overlay
                // below follows the same rules.
                if (bodyPath != null && !bodyPath.isEmpty()) {
                    Bitmap vehicleImage = MainViewModel.i.loadEncryptedBitmap(bodyPath);

                    if (vehicleImage != null) {
                        _vehicleImageView.setImageBitmap(vehicleImage);
                        _vehicleImageView.setVisibility(View.VISIBLE);
                    } else {
                        _vehicleImageView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    _vehicleImageView.setVisibility(View.INVISIBLE);
                }

                if (overlayPath != null && !overlayPath.isEmpty()) {
                    Bitmap overlayImage = MainViewModel.i.loadEncryptedBitmap(overlayPath);

                    if (overlayImage != null) {
                        _logoImageView.setImageBitmap(overlayImage);
                        _logoImageView.setVisibility(View.VISIBLE);
                    } else {
                        _logoImageView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    _logoImageView.setVisibility(View.INVISIBLE);
                }
            } else {
                // With no model, both views are shown holding whatever bitmaps they already had.
                _vehicleImageView.setVisibility(View.VISIBLE);
                _logoImageView.setVisibility(View.VISIBLE);
            }
        } else {
            _vehicleImageView.setVisibility(View.INVISIBLE);
            _logoImageView.setVisibility(View.INVISIBLE);
        }

        // Visibility is set first, and then the controls are filled for the new vehicle's
        // settings.
        updateParamVisibility();

        // update control with active vehicle
        updateControls();
    }

    @Override
    public void handleNotification(String name, HashMap<String, Object> userInfo) {
        // Notifications can arrive off the UI thread, so view work is posted with runOnUiThread.
        switch (name) {
            case "TLReceiverStatusChangedNotification":
                if (_activity != null) {
                    _activity.runOnUiThread(this::rxStatusChanged);
                }
                break;

            case "TLActiveVehicleChangedNotification":
                if (_activity != null) {
                    _activity.runOnUiThread(this::vehicleChanged);
                }
                break;

            case "TLLinkAvailabilityChangedNotification":
                if (_link != null) {
                    // Only loss of the link acts: settings are saved on the UI thread, and
                    // postResetTimeout is posted so any reset lock ends early.
                    if (!_link.isLinkAvailable()) {
                        synchronized (this) {
                            if (_activity != null) {
                                _activity.runOnUiThread(() -> _link.saveActiveModelDriveEffects());
                            }

                            _postResetDelayTimerHandler.post(() -> {
                                synchronized (DriveEffectsFragment.this) {
                                    postResetTimeout();
                                }
                            });
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void handleBack() {
        if (_link == null) {
            return;
        }

        // Leaving with the nav bar's back button saves the active model's drive effects, as
        // onPause and the profile button do.
        _link.saveActiveModelDriveEffects();
    }

    @Override
    public void handleAction() {
        // don't use for now
    }

    @Override
    public void driveEffectMFKValueUpdated(GarmevelMessage.DriveEffect driveEffect) {
        // Each step returns early if its lookup fails, so an unknown effect leaves the sliders
        // unchanged.
        if (driveEffect == null) {
            return;
        }

        TLDriveEffect tlDriveEffect = TLDriveEffect.driveEffectForId(driveEffect);
        if (tlDriveEffect == null) {
            return;
        }

        TLDriveEffectSetting updatedSetting = null;
        if (_link != null) {
            updatedSetting = _link.driveEffectsHandler.settingForDriveEffectId(driveEffect);
        }

        if (updatedSetting == null) {
            return;
        }

        TLDriveEffect driveEffectSetting = updatedSetting.get_driveEffect();
        if (driveEffectSetting == null) {
            return;
        }

        int entityIdValue = driveEffectSetting.get_entityId();
        // Finds the slider index by treating the entity id as a DriveEffect ordinal. For example,
        // an id equal to the third active effect's ordinal gives i = 2, and no match leaves i at
        // activeEffects.length.
        int i = 0;
        for (GarmevelMessage.DriveEffect activeEffect : TLDriveEffectSetting.activeEffects) {
            if (activeEffect.ordinal() == entityIdValue) {
                break;
            }
            i += 1;
        }

        // The bound check drops updates for effects that have no slider, including the no-match
        // case.
        if (i < _paramViews.length) {
            ValueSliderView slider = _paramViews[i];
            if (slider != null) {
                // see if the effect being updated is the one controlled by the knob...
                // if so, update the UI control with the knob's value after adjustment.
                if (_link != null && _link.driveEffectsHandler.MFKnobEnabled) {
                    // Only the slider for the knob's current effect is updated, and only while the
                    // knob is enabled; other sliders keep their own values.
                    if (updatedSetting.get_driveEffect().get_entityIdValue() == _link.driveEffectsHandler.MFKnobEffect.get_entityIdValue()) {
                        slider.setValue(updatedSetting.get_realValueValue());
                    }
                }
            }
        }
    }

    @Override
    public void driveEffectMFKAssignmentChanged(GarmevelMessage.TRX_MFK mfk, boolean enabled) {
        if (mfk == null) {
            return;
        }

        // A disabled assignment with enabled false changes nothing. With enabled true, every
        // slider returns to manual mode, except cruise control, which stays read-only.
        if (mfk == GarmevelMessage.TRX_MFK.TRX_MFK_DISABLED) {
            if (!enabled) {
                return;
            }

            for (int i = 0; i < _paramViews.length; i++) {
                ValueSliderView slider = _paramViews[i];
                if (slider == null) {
                    continue;
                }

                GarmevelMessage.DriveEffect driveEffect = TLDriveEffectSetting.activeEffects[i];

                if (driveEffect == GarmevelMessage.DriveEffect.TRX_DRVEFF_CRUISE_CONTROL) {
                    slider.setState(ValueSliderView.ValueSliderState.READ_ONLY);
                } else {
                    slider.setState(ValueSliderView.ValueSliderState.ENABLED_MANUAL_SLIDER);
                }
            }
        } else {
            // The assignment's TRX_MFK ordinal is compared with each slider's entity id tag, so
            // only the slider whose tag matches that ordinal changes state.
            int triggered_assignment_id = mfk.ordinal();

            for (ValueSliderView slider : _paramViews) {
                // Sliders that updateControls has not yet configured have no tag and are skipped.
                if (slider == null || slider.getTag() == null) {
                    continue;
                }

                String tag = slider.getTag().toString();
                final int entityId = Integer.parseInt(tag);

                if (entityId == triggered_assignment_id) {
                    // A cruise control slider that loses the knob goes back to read-only, while
                    // other effects go back to the manual slider.
                    if (mfk == GarmevelMessage.TRX_MFK.TRX_MFK_CRUISE_CNTL) {
                        if (enabled) {
                            slider.setState(ValueSliderView.ValueSliderState.ENABLED_MFK_ASSIGNED);
                        } else {
                            slider.setState(ValueSliderView.ValueSliderState.READ_ONLY);
                        }
                    } else if (enabled) {
                        slider.setState(ValueSliderView.ValueSliderState.ENABLED_MFK_ASSIGNED);
                    } else {
                        slider.setState(ValueSliderView.ValueSliderState.ENABLED_MANUAL_SLIDER);
                    }
                }
            }
        }
    }
}
