/*
 * Edits one radio channel's settings for the linked vehicle. A channel id passed in the arguments
 * picks the title and one of two layouts: steering and throttle get endpoint and subtrim sliders,
 * while channels 3 to 5 get only the normal/reversed choice. Slider and radio changes go to the
 * channel setup handler as setting writes, and updateControls reads the values back from the
 * vehicle model whenever the handler asks for a refresh. For throttle on models with a positive
 * default mechanical braking value, a one-second timer asks the receiver for the disc-brake
 * parameter until a read reply arrives, and the brake slider writes it back. onViewCreated turns
 * channel setup mode on, and onStop removes observers, cancels the timer and turns the mode off,
 * unless a mode failure was reported.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.customviews.ValueSliderView;
import com.garmevel.traxxaslink.handlers.ChannelSetupHandler;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ChannelSetupEditFragment extends GarmevelFragment
        implements NotificationObserver,
        ChannelSetupHandler.ChannelSetupHandlerDelegate,
        ValueSliderView.ValueSliderViewDelegate, GarmevelMessage.GarmevelMessageHandler, NavBar.NavBarDelegate {
    public static final int kDiscBrakeRange = 100;

    /**
     * Bounds used by setBrakeSliderValue to clamp a brake percentage, so 130 becomes 100 and -5
     * becomes 0.
     */
    public static final int kMaxDiscBrakeValue = 100;
    public static final int kMinDiscBrakeValue = 0;

    /**
     * Taken from the link in onViewCreated and stays null without a link, in which case
     * updateSetting and the factory reset send nothing.
     */
    private ChannelSetupHandler _channelSetupHandler = null;
    /**
     * True only for the throttle channel when the vehicle model has a positive default mechanical
     * braking value; computed in onStart, it gates every brake read and write.
     */
    private boolean _supportsMechBraking = false;
    /**
     * Set while an increment or decrement button of a slider is held, cleared on release by the
     * touch handlers.
     */
    private boolean _buttonDown = false;
    /**
     * Labels for the two endpoint sliders; onViewCreated replaces them with localized text for
     * steering and throttle, and updateControls swaps them between the sliders when the channel is
     * reversed.
     */
    private String _pos1Name = "LEFT_ENDPOINT";  // [Loc] You should probably give these
    private String _pos2Name = "RIGHT ENDPOINT";  // reasonable values
    private String _discBrakeName = "DISC BRAKE";
    /**
     * Guards startObserving and stopObserving, so observers are registered once even though both
     * onStart and onResume call startObserving.
     */
    private boolean _observing = false;
    /**
     * Set when the disc-brake value must be read from the receiver; cleared once a read reply for
     * that parameter arrives or when the receiver disconnects.
     */
    private boolean _mechBrakingNeedsRefresh;
    /**
     * Chosen from the ordinal passed as the channelId argument; it stays null when there are no
     * arguments, which makes updateControls return early.
     */
    private GarmevelMessage.ChannelSetupId _channelId;
    /**
     * True for channels 3, 4 and 5, which use the extra layout without endpoint or subtrim
     * sliders.
     */
    private boolean _editingChannel345;
    /**
     * Set when the handler reports that entering channel setup mode failed; onStop then skips
     * disabling the mode.
     */
    private boolean _trainingMode;
    private ValueSliderView _subtrimSlider;
    private ValueSliderView _pos1Slider;
    private ValueSliderView _pos2Slider;
    private ValueSliderView _mechBrakeSlider;
    private LinearLayout _sliderContainer4;
    private RadioGroup _normalReverseRadioGroup;
    /**
     * Created with no explicit looper, so it posts to the looper of the thread that constructs the
     * fragment; the timer task posts here so updateTimeout does not run on the timer thread.
     */
    private final Handler _updateTimerHandler = new Handler();
    private Timer _updateTimer = null;
    private updateTimerTask _updateTimerTask = null;

    public ChannelSetupEditFragment() {
        super();

        // Default tracking title, kept for channels 3 to 5 and replaced in onCreateView for
        // steering and throttle.
        this._trackingTitle = "channel_setup_edit_345";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = null;

        // The argument is an ordinal into ChannelSetupId, so 0 selects its first constant; an
        // out-of-range int throws from the array index.
        Bundle args = getArguments();
        if (args != null) {
            int channelId = args.getInt("channelId");
            this._channelId = GarmevelMessage.ChannelSetupId.values()[channelId];
        }

        // Steering and throttle set both title and tracking title, while channels 3 to 5 set only
        // the title.
        if (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Steering) {
            this._titleResourceId = R.string.Title_SteeringChannel;
            this._trackingTitle = "channel_setup_edit_steering";
        } else if (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Throttle) {
            this._trackingTitle = "channel_setup_edit_throttle";
            this._titleResourceId = R.string.Title_ThrottleChannel;
        } else if (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Channel3) {
            this._titleResourceId = R.string.Title_Channel3;
        } else if (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Channel4) {
            this._titleResourceId = R.string.Title_Channel4;
        } else if (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Channel5) {
            this._titleResourceId = R.string.Title_Channel5;
        }

        // Steering and throttle use the full edit layout; every other id, null included, takes the
        // extra layout and is treated as channel 3, 4 or 5.
        if ((this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Steering) ||
                (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Throttle)) {
            this._editingChannel345 = false;
            rootView = inflater.inflate(R.layout.fragment_channel_setup_edit, container, false);
        } else {
            this._editingChannel345 = true;
            rootView = inflater.inflate(R.layout.fragment_channel_setup_extra, container, false);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Either layout may lack some of these views, so every lookup below is null-checked before
        // use.
        LinearLayout sliderContainer1 = view.findViewById(R.id.channel_setup_value_slider_container_1);
        LinearLayout sliderContainer2 = view.findViewById(R.id.channel_setup_value_slider_container_2);
        LinearLayout sliderContainer3 = view.findViewById(R.id.channel_setup_value_slider_container_3);
        this._sliderContainer4 = view.findViewById(R.id.channel_setup_value_slider_container_4);

        // The disc-brake row starts hidden and is shown only after the receiver answers a brake
        // read in handleMessage.
        if (this._sliderContainer4 != null) {
            this._sliderContainer4.setVisibility(View.GONE);
        }

        // Throttle maps position 1 to throttle and position 2 to brake; only throttle sets a disc
        // brake label.
        if (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Steering) {
            this._pos1Name = StringUtil.loc(R.string.ChannelSetup_Label_LeftEndpoint);
            this._pos2Name = StringUtil.loc(R.string.ChannelSetup_Label_RightEndpoint);
        } else if (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Throttle) {
            this._pos1Name = StringUtil.loc(R.string.ChannelSetup_Label_Throttle);
            this._pos2Name = StringUtil.loc(R.string.ChannelSetup_Label_Brake);
            this._discBrakeName = StringUtil.loc(R.string.ChannelSetup_Label_DiscBrake);
        }

        this._subtrimSlider = view.findViewById(R.id.channel_setup_slider_subtrim);
        if (this._subtrimSlider != null) {
            this._subtrimSlider.delegate = this;
            this._subtrimSlider.setParameterName(R.string.ChannelSetup_Label_SubTrim);
            // Subtrim is limited to -50..50 around center; steering and the other channels get
            // different side pre-texts.
            this._subtrimSlider.setMinimumValue(-50.0f);
            this._subtrimSlider.setMaximumValue(50.0f);
            this._subtrimSlider.showNegative(false);
            if (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Steering) {
                this._subtrimSlider.setNegativeValuePreText("L");
                this._subtrimSlider.setPositiveValuePreText("R");
            } else {
                this._subtrimSlider.setNegativeValuePreText("BR");  // loc - abbreviation for brake
                this._subtrimSlider.setPositiveValuePreText("TH");  // loc - abbreviation for throttle
            }
        }

        this._pos1Slider = view.findViewById(R.id.channel_setup_slider_pos_1);
        if (this._pos1Slider != null) {
            this._pos1Slider.delegate = this;
            // Both endpoint sliders span 0 to 120.
            this._pos1Slider.setMinimumValue(0);
            this._pos1Slider.setMaximumValue(120);
        }

        this._pos2Slider = view.findViewById(R.id.channel_setup_slider_pos_2);
        if (this._pos2Slider != null) {
            this._pos2Slider.delegate = this;
            this._pos2Slider.setMinimumValue(0);
            this._pos2Slider.setMaximumValue(120);
        }

        // Disc brake slider uses the same 0..100 span as the clamp constants and shows 0 until the
        // receiver reports its value.
        this._mechBrakeSlider = view.findViewById(R.id.channel_setup_slider_aux);
        if (this._mechBrakeSlider != null) {
            this._mechBrakeSlider.delegate = this;
            this._mechBrakeSlider.setMinimumValue(0);
            this._mechBrakeSlider.setMaximumValue(100);
            this._mechBrakeSlider.setValue(0);
        }

        this._normalReverseRadioGroup = view.findViewById(R.id.channel_setup_segment_reverse);

        RadioButton normalRadioButton = view.findViewById(R.id.channel_setup_segment_button_normal);
        if (normalRadioButton != null) {
            // By the time the click listener runs, the group already shows the new choice, so its
            // checked id decides the value: 1 for reversed, 0 for normal. The write passes store
            // as true and the refresh swaps the endpoint labels. The reversed button below repeats
            // this logic.
            normalRadioButton.setOnClickListener(view1 -> {
                boolean selectionIsReverse = this._normalReverseRadioGroup.getCheckedRadioButtonId() == R.id.channel_setup_segment_button_reversed;
                this.updateSetting(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_REVERSED, selectionIsReverse ? 1.0f : 0, true);
                this.updateControls();
            });
        }

        RadioButton reverseRadioButton = view.findViewById(R.id.channel_setup_segment_button_reversed);
        if (reverseRadioButton != null) {
            reverseRadioButton.setOnClickListener(view1 -> {
                boolean selectionIsReverse = this._normalReverseRadioGroup.getCheckedRadioButtonId() == R.id.channel_setup_segment_button_reversed;
                this.updateSetting(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_REVERSED, selectionIsReverse ? 1.0f : 0, true);
                this.updateControls();
            });
        }

        // The info panel appears only for channels 3 to 5.
        LinearLayout infoContainer = view.findViewById(R.id.channel_setup_info_container);
        if (infoContainer != null) {
            if (this._editingChannel345) {
                infoContainer.setVisibility(View.VISIBLE);
            } else {
                infoContainer.setVisibility(View.GONE);
            }
        }

        // Becoming the handler's delegate routes refreshChannelControls and the mode callbacks
        // here. Setup mode is turned on only while the link is available; if the link comes up
        // later, the availability notification turns it on.
        if (this._link != null) {
            this._channelSetupHandler = this._link.channelSetupHandler;
            if (this._channelSetupHandler != null) {
                this._channelSetupHandler.delegate = this;
                this._channelSetupHandler.startObserving();
            }
            if (this._link.isLinkAvailable() && (this._channelSetupHandler != null)) {
                this._channelSetupHandler.enableChannelSetupMode();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        this.startObserving();

        TLVehicle _vehicle = this._link.vehicle;
        TLVehicleModel _model = _vehicle.get_model();
        // Example: throttle on a model whose default braking value is 40 supports braking;
        // steering, or a default of 0, does not.
        this._supportsMechBraking = (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Throttle) &&
                (_model != null) && (_model.get_defaultMechBrakingValue() > 0);


        // Forces a fresh receiver read each time the fragment starts.
        this._mechBrakingNeedsRefresh = true;

        if (this._mechBrakeSlider != null) {
            this._mechBrakeSlider.delegate = this;
        }

        // Any timer left from an earlier start is cancelled before a new one is made, because a
        // cancelled Timer cannot be scheduled again.
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            _updateTimer = null;
            _updateTimerTask = null;
        }
        _updateTimerTask = new updateTimerTask();
        _updateTimer = new Timer(false);  // false = non-daemon
        // First tick after 100 ms, then one every second; each tick posts updateTimeout to the
        // handler's thread.
        _updateTimer.schedule(_updateTimerTask, 100, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();

        this.stopObserving();

        // Detaching the delegate stops brake slider callbacks while stopped; onStart restores it.
        if (this._mechBrakeSlider != null) {
            this._mechBrakeSlider.delegate = null;
        }

        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimerTask.cancel();
            _updateTimer = null;
            _updateTimerTask = null;
        }

        // Setup mode is left as is when the handler earlier reported a failure, or when the link
        // is unavailable.
        if (this._channelSetupHandler != null) {
            this._channelSetupHandler.stopObserving();
            this._channelSetupHandler.delegate = null;

            if (!this._trainingMode && this._link.isLinkAvailable()) {
                this._channelSetupHandler.disableChannelSetupMode();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Points the shared nav bar's action button at this fragment, and handleAction turns it
        // into the reset dialog.
        if ((this._activity != null) && (this._activity.navBar != null)) {
            this._activity.navBar.setActionText(StringUtil.loc(R.string.Button_ResetToDefaults));
            this._activity.navBar.setDelegate(this);
        }

        // After onStart, startObserving does nothing here because of the _observing flag.
        this.updateControls();
        this.startObserving();
    }

    /**
     * Copies the current settings from the active vehicle model into the views; it returns without
     * touching any view when the channel, link, vehicle or model is missing.
     */
    private void updateControls() {
        if (this._channelId == null) {
            return;
        }

        if ((this._link == null) || (this._link.vehicle == null)) {
            return;
        }

        TLVehicle vehicle = this._link.vehicle;
        TLVehicleModel model = vehicle.get_model();
        if (model == null) {
            return;
        }

        float reversedValue = model.getChannelValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_REVERSED, this._channelId);
        // Reversed is stored as a float and counts as set above 0.5, so 1.0 checks the reversed
        // button and 0 the normal one.
        boolean reversed = reversedValue > 0.5;
        if (reversed) {
            this._normalReverseRadioGroup.check(R.id.channel_setup_segment_button_reversed);
        } else {
            this._normalReverseRadioGroup.check(R.id.channel_setup_segment_button_normal);
        }

        // Channels 3 to 5 show only the reverse choice, so their sliders are not filled.
        if (!this._editingChannel345) {
            float value = 0;

            if (this._pos1Slider != null) {
                // Steering shows the low endpoint on slider 1 and the high endpoint on slider 2;
                // throttle uses the opposite mapping, matching settingIdFromSliderView, so values
                // read here go back to the same setting.
                if (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Steering) {
                    value = model.getChannelValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_LOW_ENDPT_PWM, this._channelId);
                    this._pos1Slider.setValue(value);
                } else if (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Throttle) {
                    value = model.getChannelValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_HIGH_ENDPT_PWM, this._channelId);
                    this._pos1Slider.setValue(value);
                }
                // When reversed, the labels swap while the values do not, so on steering slider 1
                // is labeled as the right endpoint but still holds the low endpoint.
                if (reversed) {
                    this._pos1Slider.setParameterName(this._pos2Name);
                } else {
                    this._pos1Slider.setParameterName(this._pos1Name);
                }
            }

            if (this._pos2Slider != null) {
                if (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Steering) {
                    value = model.getChannelValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_HIGH_ENDPT_PWM, this._channelId);
                    this._pos2Slider.setValue(value);
                } else if (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Throttle) {
                    value = model.getChannelValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_LOW_ENDPT_PWM, this._channelId);
                    this._pos2Slider.setValue(value);
                }
                if (reversed) {
                    this._pos2Slider.setParameterName(this._pos1Name);
                } else {
                    this._pos2Slider.setParameterName(this._pos2Name);
                }
            }

            if (this._subtrimSlider != null) {
                value = model.getChannelValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_SUBTRIM_PWM, this._channelId);
                this._subtrimSlider.setValue(value);
            }

            if (this._mechBrakeSlider != null) {
                this._mechBrakeSlider.setParameterName(this._discBrakeName);
            }
        }
    }

    /**
     * Listens for network messages from the link and for link availability, active vehicle and
     * receiver status notifications, all sent to handleMessage or handleNotification.
     */
    private void startObserving() {
        if (this._observing) {
            return;
        }

        if (this._link != null) {
            this._link.addHandler(this, MessageNetwork.class);
        }

        if (this._mainViewModel != null) {
            if (this._mainViewModel.notificationCenter != null) {
                this._mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
                this._mainViewModel.notificationCenter.addObserver(this, "TLActiveVehicleChangedNotification");
                this._mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
            }
        }

        this._observing = true;
    }

    /**
     * Removes the fragment from the link's handlers and from every notification it observed.
     */
    private void stopObserving() {
        if (!this._observing) {
            return;
        }

        if (this._link != null) {
            this._link.removeHandler(this);
        }

        if (this._mainViewModel != null) {
            if (this._mainViewModel.notificationCenter != null) {
                this._mainViewModel.notificationCenter.removeObserver(this);
            }
        }

        this._observing = false;
    }

    /**
     * Runs once per timer tick while holding the fragment's lock. It requests the brake value only
     * while the link is up, braking is supported and the refresh flag is still set, so requests
     * repeat every second until a reply clears the flag.
     */
    private void updateTimeout() {
        if (this._link != null) {
            if (this._link.isLinkAvailable()) {
                if (this._supportsMechBraking) {
                    if (this._mechBrakingNeedsRefresh) {
                        this.fetchBrakePct();
                    }
                }
            }
        }
    }

    /**
     * Sends a read request only; the value arrives later in handleMessage. Nothing is sent while
     * the receiver is disconnected.
     */
    private void fetchBrakePct() {
        if (!this._link.isRxConnected()) {
            return;
        }

        // parameter 3: disc brake amount
        MessageNetwork request = MessageNetwork.tsmrxParmReadRequest(3);
        if (this._link.sendMessage(request)) {
            MainViewModel.i.log(Log.INFO, TAG, "Fetching disc brake pct");
        }
    }

    /**
     * Encodes the percentage into the parameter buffer and sends a write; the reply in
     * handleMessage is only logged.
     */
    private void pushBrakePct(int brake_pct) {
        if (!this._link.isRxConnected()) {
            return;
        }

        MessageNetwork.RxParmBrakePct brakePct = new MessageNetwork.RxParmBrakePct();
        brakePct.brake_pct = brake_pct;

        MessageNetwork.RxParm rxParm = new MessageNetwork.RxParm();
        rxParm.parmId = 3;
        rxParm.parmVal = brakePct.toBuffer();

        MessageNetwork request = MessageNetwork.tsmrxParmWriteRequest(rxParm);
        if (this._link.sendMessage(request)) {
            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Setting disc brake value to %d", brake_pct));
        }
    }

    /**
     * Forwards one setting of the current channel to the handler along with the store flag;
     * without a handler the write is dropped.
     */
    public void updateSetting(GarmevelMessage.ChannelSettingId settingId, float value, boolean store) {
        if (this._channelSetupHandler != null) {
            this._channelSetupHandler.setValue(value, settingId, this._channelId, store);
        }
    }

    /**
     * Takes the defaults from the default model of the same version and returns without change if
     * the vehicle's model, that default model or the handler is missing.
     */
    public void performResetToFactoryDefaults() {
        TLVehicle vehicle = this._link.vehicle;
        TLVehicleModel model = vehicle.get_model();
        if (model == null) {
            return;
        }
        TLVehicleModel defaultModel = TLVehicleModel.defaultModelWithModelVersion(model.get_version());
        if (defaultModel == null) {
            return;
        }

        if (this._channelSetupHandler == null) {
            return;
        }

        TLVehicleModel.ChannelSetupStore channelSetupStore = new TLVehicleModel.ChannelSetupStore();
        defaultModel.fillChannelStore(channelSetupStore, this._channelId);

        // Steering and throttle also reset subtrim and both endpoints with store false; only the
        // final reversed write, sent for every channel, passes store as true.
        if ((this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Steering) ||
                (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Throttle)) {
            this._channelSetupHandler.setValue(channelSetupStore.subtrim, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_SUBTRIM_PWM, this._channelId, false);
            this._channelSetupHandler.setValue(channelSetupStore.loEndPt, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_LOW_ENDPT_PWM, this._channelId, false);
            this._channelSetupHandler.setValue(channelSetupStore.hiEndPt, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_HIGH_ENDPT_PWM, this._channelId, false);
        }
        this._channelSetupHandler.setValue(channelSetupStore.reversed, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_REVERSED, this._channelId, true);

        // Throttle on a braking-capable model also resets the disc brake to the model's default,
        // which setBrakeSliderValue clamps and sends to the receiver.
        if (this._supportsMechBraking) {
            model = this._link.vehicle.get_model();
            if (model != null) {
                int defaultBrake = model.get_defaultMechBrakingValue();
                this.setBrakeSliderValue(defaultBrake);
            }
        }
        this.updateControls();
    }

    /**
     * Maps a slider to the setting it edits. It returns null for the brake slider, for an unknown
     * slider and for channels 3 to 5, and onSliderKnobSetNewValue skips those.
     */
    private GarmevelMessage.ChannelSettingId settingIdFromSliderView(ValueSliderView sliderView) {
        if (sliderView != null) {
            if (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Steering) {
                if (sliderView == this._pos1Slider) {
                    return GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_LOW_ENDPT_PWM;
                } else if (sliderView == this._pos2Slider) {
                    return GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_HIGH_ENDPT_PWM;
                } else if (sliderView == this._subtrimSlider) {
                    return GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_SUBTRIM_PWM;
                }
            } else if (this._channelId == GarmevelMessage.ChannelSetupId.eChannel_Throttle) {
                if (sliderView == this._pos1Slider) {
                    return GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_HIGH_ENDPT_PWM;
                } else if (sliderView == this._pos2Slider) {
                    return GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_LOW_ENDPT_PWM;
                } else if (sliderView == this._subtrimSlider) {
                    return GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_SUBTRIM_PWM;
                }
            }
        }

        return null;
    }

    void toggleNormalReversed() {

    }

    /**
     * Releasing a step button on the brake slider writes the slider's current value, truncated to
     * an int; other sliders need nothing here.
     */
    void incrementButtonUp(ValueSliderView sliderView) {
        this._buttonDown = false;

        if (this._link == null) {
            return;
        }

        if (this._link.vehicle == null) {
            return;
        }

        if (sliderView == this._mechBrakeSlider) {
            this.setBrakeSliderValue((int) this._mechBrakeSlider.value());
        }
    }

    void incrementButtonDown(ValueSliderView sliderView) {
        this._buttonDown = true;
    }

    void decrementButtonUp(ValueSliderView sliderView) {
        this._buttonDown = false;

        if (this._link == null) {
            return;
        }

        if (this._link.vehicle == null) {
            return;
        }

        if (sliderView == this._mechBrakeSlider) {
            this.setBrakeSliderValue((int) this._mechBrakeSlider.value());
        }
    }

    void decrementButtonDown(ValueSliderView sliderView) {
        this._buttonDown = true;
    }

    /**
     * Asks for confirmation; OK runs the reset on the UI thread, Cancel does nothing.
     */
    void resetFactoryDefaults() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this._activity);
        builder.setTitle(R.string.Alert_ResetToFactoryDefaults_Title);
        builder.setMessage(R.string.ChannelSetup_Alert_ResetToDefaults_Message);
        builder.setPositiveButton(R.string.Button_OK, (dialog, which) -> {
            if (this._activity != null) {
                this._activity.runOnUiThread(this::performResetToFactoryDefaults);
            }
        });
        builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {

        });
        builder.show();
    }

    @Override
    public void handleNotification(String notification, HashMap<String, Object> userInfo) {
        // Notifications may arrive off the UI thread: link availability turns setup mode back on
        // under the lock, a vehicle change closes this screen, and receiver status re-arms or
        // stops the brake read.
        switch (notification) {
            case "TLLinkAvailabilityChangedNotification":
                synchronized (this) {
                    if ((this._channelSetupHandler != null) && (this._link.isLinkAvailable())) {
                        this._channelSetupHandler.enableChannelSetupMode();
                    }
                }

                break;
            case "TLActiveVehicleChangedNotification":
                if (this._activity != null) {
                    this._activity.runOnUiThread(() -> {
                        try {
                            // A failure while popping the back stack is printed and sent to the
                            // crash reporter, and the toast still shows.
                            this._activity.getSupportFragmentManager().popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        Toast toast = Toast.makeText(this._activity, R.string.Android_Toast_VehiceChangedWhileEditingChannelSetup, Toast.LENGTH_LONG);
                        toast.show();
                    });
                }
                break;
            case "TLReceiverStatusChangedNotification":
                synchronized (this) {
                    if (this._supportsMechBraking) {
                        // A connected receiver re-arms the brake read; a disconnect stops the
                        // reads and hides the brake row.
                        if (this._link.isRxConnected()) {
                            this._mechBrakingNeedsRefresh = true;
                        } else {
                            this._mechBrakingNeedsRefresh = false;
                            this._sliderContainer4.setVisibility(View.GONE);
                        }
                    }
                }
        }
    }

    /* *************************** */
    /*     Callback Functions      */
    /* *************************** */

    @Override
    public void refreshChannelControls(boolean forceRefresh) {
        // Handler callback; forceRefresh is ignored and every call reloads all controls from the
        // model.
        this.updateControls();
    }

    @Override
    public void modeUpdated(GarmevelMessage.ChannelSetupMode csMode) {
        // Logs the mode's ordinal as two hex digits, so ordinal 1 prints 0x01.
        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Channel Setup mode changed to mode: 0x%02X", csMode.ordinal()));
        if (csMode == GarmevelMessage.ChannelSetupMode.TRX_NOT_CHANNEL_SETUP_MODE) {
        } else if (csMode == GarmevelMessage.ChannelSetupMode.TRX_CHANNEL_SETUP_MODE) {
        }
    }

    @Override
    public void modeFailed() {
        // Records the failure so onStop skips disabling channel setup mode.
        this._trainingMode = true;
    }

    //
    // ValueSliderViewDelegate
    //

    @Override
    public boolean onDecrementButtonTouched(ValueSliderView sliderView, MotionEvent event) {
        // ACTION_DOWN marks a press; every other action, move and cancel included, is handled as a
        // release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.decrementButtonDown(sliderView);
        } else {
            this.decrementButtonUp(sliderView);
        }

        return false;
    }

    @Override
    public void onDecrementButtonPressed(ValueSliderView sliderView) {
    }

    @Override
    public boolean onIncrementButtonTouched(ValueSliderView sliderView, MotionEvent event) {
        // Same press and release split as the decrement button, sent to the increment handlers.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.incrementButtonDown(sliderView);
        } else {
            this.incrementButtonUp(sliderView);
        }

        return false;
    }

    @Override
    public void onIncrementButtonPressed(ValueSliderView sliderView) {

    }

    @Override
    public void onSliderDragged() {

    }

    @Override
    public void onSliderKnobSetNewValue(ValueSliderView sliderView, float value, boolean store) {
        // The brake slider is written only on touch end or step-button release, not on every knob
        // value.
        if (sliderView == this._mechBrakeSlider) {
            return;
        } else {
            // Channel sliders write their setting straight through, passing the slider's store
            // flag along.
            GarmevelMessage.ChannelSettingId settingId = this.settingIdFromSliderView(sliderView);
            if (settingId != null) {
                this.updateSetting(settingId, value, store);
            }
        }
    }

    @Override
    public void onSliderKnobEnabled(ValueSliderView sliderView, boolean knobEnabled) {

    }

    @Override
    public void onSliderValueChanged(ValueSliderView sliderView, float value) {
        if (this._link == null) {
            return;
        }

        TLVehicle vehicle = this._link.vehicle;
    }

    @Override
    public void onSliderTouchStart(ValueSliderView sliderView) {

    }

    @Override
    public void onSliderTouchEnd(ValueSliderView sliderView) {
        if (this._link == null) {
            return;
        }

        if (this._link.vehicle == null) {
            return;
        }

        // Finishing a touch on the brake slider writes its value, truncated to an int, to the
        // receiver.
        if (sliderView == this._mechBrakeSlider) {
            this.pushBrakePct((int) this._mechBrakeSlider.value());
        }
    }

    /**
     * Does nothing unless braking is supported and the brake slider exists.
     */
    private void setBrakeSliderValue(int brake_pct) {
        if (!this._supportsMechBraking) {
            return;
        }

        if (this._mechBrakeSlider == null) {
            return;
        }

        // Example: 130 clamps to 100, -5 to 0 and 45 stays 45.
        int clampedPct = Math.max(kMinDiscBrakeValue, Math.min(kMaxDiscBrakeValue, brake_pct));

        if ((int) this._mechBrakeSlider.value() != brake_pct) {
            this._mechBrakeSlider.setValue(clampedPct);
        }

        // The clamped value goes to the receiver only while it is connected; otherwise only the
        // slider changes.
        if (this._link.isRxConnected()) {
            this.pushBrakePct(clampedPct);
        }
    }

    @Override
    public void handleAction() {
        // The nav bar action opens the reset dialog, whose builder needs the activity.
        if (this._activity == null) {
            return;
        }

        this.resetFactoryDefaults();
    }

    @Override
    public void handleBack() {

    }

    @Override
    public void handleMessage(GarmevelMessage message) {
        // Only network messages are used, and of those only datagrams with destination node type
        // 14 and source node type 5.
        if (message instanceof MessageNetwork) {
            MessageNetwork messageNetwork = (MessageNetwork) message;

            MessageNetwork.DatagramHeader datagramHeader = messageNetwork.getDatagramHeader();
            if (datagramHeader == null) {
                return;
            }

            if ((datagramHeader.destAddress.nodeType != 14) || (datagramHeader.sourceAddress.nodeType != 5)) {
                return;
            }

            MessageNetwork.NodeHeader nodeHeader = messageNetwork.getNodeHeader();
            if (nodeHeader == null) {
                return;
            }

            // Packet 30 is handled as the parameter read reply and 28 as the write confirmation;
            // any other packet is ignored.
            if (nodeHeader.packetId == 30) {
                MessageNetwork.RxParm rxParm = messageNetwork.getRxParmResponse();
                if (rxParm == null) {
                    return;
                }

                if (rxParm.parmId == 3) {
                    // A brake reply ends the repeated reads, moves the slider only when its
                    // integer value differs, and reveals the brake row.
                    this._mechBrakingNeedsRefresh = false;
                    MainViewModel.i.log(Log.INFO, TAG, "read break pct");
                    MessageNetwork.RxParmBrakePct brakePct = new MessageNetwork.RxParmBrakePct(rxParm.parmVal);

                    if ((int) this._mechBrakeSlider.value() != brakePct.brake_pct) {
                        this._mechBrakeSlider.setValue(brakePct.brake_pct);
                    }

                    this._sliderContainer4.setVisibility(View.VISIBLE);
                }
            } else if (nodeHeader.packetId == 28) {
                MessageNetwork.RxParm rxParm = messageNetwork.getRxParmResponse();
                if (rxParm == null) {
                    return;
                }

                //handle confirmation
                if (rxParm.parmId == 3) {
                    MainViewModel.i.log(Log.INFO, TAG, "wrote break pct");
                }
            }
        }
    }

    /**
     * TimerTask.run executes on the timer's own thread, so it only posts to the handler. The
     * posted runnable posts once more, and updateTimeout then runs on the handler's thread while
     * holding the fragment's lock, the same lock the notification handler takes.
     */
    class updateTimerTask extends TimerTask {
        private final Runnable _runnable = () -> _updateTimerHandler.post(() -> {
            synchronized (ChannelSetupEditFragment.this) {
                updateTimeout();
            }
        });

        @Override
        public void run() {
            _updateTimerHandler.post(this._runnable);
        }
    }
}
