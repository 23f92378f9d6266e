/*
 * Draws a parameter slider made of a title, a value text, a seek bar, a rotating knob and
 * increment/decrement buttons, and reports changes to a delegate. The current value lives in the
 * seek bar's integer progress, mapped linearly onto sliderMin..sliderMax. updateSlider pushes a
 * value out to the text, knob, seek bar and delegate, and value() reads it back. setState picks
 * the mode: manual mode lets the user drag or hold the buttons, while MFK mode disables input and
 * runs a 16 ms timer that eases the seek bar toward the value given to setValue. Four
 * java.util.Timer instances drive hold-to-repeat, drag reporting, animation and delayed saving,
 * and each posts its work to a Handler so view changes run on the handler's thread.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ValueSliderView extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    /**
     * Tells the hold-to-repeat tick which way to move the value; DIRECTION_NONE makes a tick do
     * nothing.
     */
    public enum SliderDirection {
        DIRECTION_NONE,
        DIRECTION_UP,
        DIRECTION_DOWN
    }

    /**
     * One-shot repeat tick. run() executes on the Timer's background thread and only posts the
     * runnable, so moveSliderUp or moveSliderDown touch the views on the handler's thread. The
     * posted runnable checks _blockSlideMovement, so a tick that was already queued when the
     * button was released does nothing.
     */
    public class sliderMovementTimerTask extends TimerTask {

        public SliderDirection direction = SliderDirection.DIRECTION_NONE;

        public void run() {
            _sliderMovementTimerHandler.post(runnable);
        }
        private final Runnable runnable = () -> {
            if (!_blockSlideMovement) {
                if (direction == SliderDirection.DIRECTION_UP) {
                    moveSliderUp();
                } else if (direction == SliderDirection.DIRECTION_DOWN) {
                    moveSliderDown();
                }
            }
        };
    }

    /**
     * Delayed save that posts timedUpdateSetting with the save flag fixed at construction; both
     * button release paths create it with true and a 1 ms delay.
     */
    public class updateSettingsTimerTask extends TimerTask {

        private boolean _save = false;
        public updateSettingsTimerTask(boolean save) {
            _save = save;
        }

        public void run() {
            _updateSettingsTimerHandler.post(runnable);
        }
        private final Runnable runnable = () -> timedUpdateSetting(_save);
    }

    /**
     * Repeats every 250 ms while the seek bar is tracked, posting sliderDragged so the owner hears
     * the value during a drag and not only at release.
     */
    public class sliderDragTimerTask extends TimerTask {
        public void run() {
            _sliderDragTimerHandler.post(runnable);
        }
        private final Runnable runnable = () -> {
            sliderDragged();
        };
    }

    /**
     * Animation tick for MFK mode, posted to the handler so that sliderAnimateTimeout moves the
     * seek bar on the handler's thread.
     */
    public class sliderAnimateTimerTask extends TimerTask {
        public void run() {
            _sliderAnimateTimerHandler.post(runnable);
        }
        private final Runnable runnable = () -> sliderAnimateTimeout();
    }

    protected final String TAG = getClass().getSimpleName();

    public static final float kSliderMinimumStep = 0.21f;

    private static final float kSliderMoveInterval = 0.05f;     // interval by which to press up or down when the timer if firing
    private static final float kSliderRepeatWaitInterval = 0.5f;    // wait this many seconds before beginning to hold-to-repeat

    /**
     * Each 50 ms repeat tick moves sliderRange / 3 * 0.05, which is one sixtieth of the range, so
     * 60 ticks cross the whole range in 3 seconds; with a range of 100 a tick moves about 1.67.
     */
    private static final float kSliderMovementInSeconds = 3.0f;     // amount of time that should elapse if slider goes from min value to max value or vice-versa
    /**
     * sliderAnimateTimeout multiplies this by 10, so each animation tick closes about one sixth of
     * the remaining distance.
     */
    private static final float kSliderAnimateTimeInterval = 0.016666668f;    // 60hz

    /**
     * Mode set through setState. DISABLED and READ_ONLY hide and disable the buttons and seek bar,
     * ENABLED_MFK_ASSIGNED keeps the buttons visible but disabled and animates toward setValue
     * targets, and ENABLED_MANUAL_SLIDER enables dragging and the buttons. A new view starts in
     * manual mode.
     */
    public enum ValueSliderState{
        DISABLED,
        ENABLED_MFK_ASSIGNED,
        ENABLED_MANUAL_SLIDER,
        READ_ONLY
    }

    /*
     * Interface for the slider view's delegate
     */
    public interface ValueSliderViewDelegate {

        /**
         * onSliderValueChanged fires on every updateSlider call, including each animation tick and
         * repeat step. onSliderKnobSetNewValue carries the value the owner should act on, with
         * save true from button releases and drags.
         */
        void onSliderValueChanged(ValueSliderView sliderView, float value);
        void onSliderKnobEnabled(ValueSliderView sliderView, boolean enabled);
        void onSliderKnobSetNewValue(ValueSliderView sliderView, float value, boolean save);
        void onSliderDragged();
        void onSliderTouchStart(ValueSliderView sliderView);
        void onSliderTouchEnd(ValueSliderView sliderView);
        void onIncrementButtonPressed(ValueSliderView sliderView);
        void onDecrementButtonPressed(ValueSliderView sliderView);
        boolean onIncrementButtonTouched(ValueSliderView sliderView, MotionEvent event);
        boolean onDecrementButtonTouched(ValueSliderView sliderView, MotionEvent event);

    }

    /**
     * May be null, and every callback site checks it; onStartTrackingTouch and onStopTrackingTouch
     * skip their timer handling entirely when it is null.
     */
    public ValueSliderViewDelegate delegate;

    // UI objects, which can be disabled until a parameter is assigned

    private final ImageView _titleImageView;
    private final TextView _titleTextView;
    private final TextView _valueTextView;
    private final ImageButton _decrementImageButton;
    private final ImageButton _incrementImageButton;
    private final ImageButton _knobImageButton;
    private final ImageView _knobDisabledImageView;
    private final ImageView _knobBackgroundImageView;

    private final SeekBar _sliderSeekBar;

    /**
     * Writing sliderMin or sliderMax directly leaves sliderRange stale; setMinimumValue and
     * setMaximumValue recompute it. All fraction math divides by sliderRange, so callers keep max
     * above min.
     */
    public float sliderRange;
    public float sliderMin;
    public float sliderMax;

    private String _parameterName = null;

    private ValueSliderState _state = ValueSliderState.ENABLED_MANUAL_SLIDER;

    private String _negativeValuePreText = null;
    private String _positiveValuePreText = null;

    private boolean _showNegativeValue = true;

    // Parameters Related to animations
    private boolean _initialSliderValueSet;

    /**
     * Target value for the MFK animation, stored by setValue and approached by
     * sliderAnimateTimeout.
     */
    private float _destinationSliderValue;
    private long _lastUpdateTime;

    /**
     * Set true on button release and false after a press schedules its first repeat, so a repeat
     * tick already posted to the handler when the finger lifts is dropped.
     */
    private boolean _blockSlideMovement = false;

    /**
     * A Handler built without a looper argument binds to the thread that constructs the view; the
     * timer tasks post to these so their work leaves the Timer thread.
     */
    private final Handler _sliderMovementTimerHandler = new Handler();
    private Timer _sliderMovementTimer = null;
    private sliderMovementTimerTask _sliderMovementTimerTask = null;


    private final Handler _sliderAnimateTimerHandler = new Handler();
    private Timer _sliderAnimateTimer = null;
    private TimerTask _sliderAnimateTimerTask = null;

    private final Handler _sliderDragTimerHandler = new Handler();
    private Timer _sliderDragTimer = null;
    private sliderDragTimerTask _sliderDragTimerTask = null;

    private Timer _updateSettingsTimer = null;
    private final Handler _updateSettingsTimerHandler = new Handler();
    private updateSettingsTimerTask _updateSettingsTimerTask = null;

    private boolean _isSubTrim = false;

    /**
     * Stops the MFK animation without changing _state. The slider stays in MFK mode but no longer
     * eases toward new setValue targets until setState is called again.
     */
    public void stopUpdateTimer() {
        if (_sliderAnimateTimer != null) {
            _sliderAnimateTimer.cancel();
            _sliderAnimateTimerTask.cancel();

            _sliderAnimateTimer = null;
            _sliderAnimateTimerTask = null;
        }
    }

    /**
     * Clamps the value, then writes it to the text, knob, seek bar and delegate. Example with min
     * -100 and max 100: 150 clamps to 100, the fraction is 200 / 200 = 1, the knob turns to +150
     * degrees and progress goes to the seek bar's max. Progress is cast to int, so value() may
     * later read back slightly less than the value passed here.
     */
    public void updateSlider(float value) {

        if (value < sliderMin) {
            value = sliderMin;
        }

        if (value > sliderMax) {
            value = sliderMax;
        }


        updateValueText(value);
        float knobFrac = (value - sliderMin) / sliderRange;
        knobSetRotation(knobFrac);
        int sliderProgress = (int)(((value - sliderMin) / sliderRange) * _sliderSeekBar.getMax());
        _sliderSeekBar.setProgress(sliderProgress);

        if (delegate != null) {
            delegate.onSliderValueChanged(this, value);
        }
    }

    /**
     * Picks the prefix by sign, with none for zero, and formats with the default locale, so the
     * decimal separator follows the device. Example with showNegative off and a negative prefix
     * "L": -25 shows "L 25.0%", and on a sub-trim slider it is also divided by 5, giving "L 5.0%".
     * With no prefix the text begins with a space.
     */
    public void updateValueText(float value) {
        String preText = "";

        if (value > 0.0f) {
            if (_positiveValuePreText != null){
                preText = _positiveValuePreText;
            }
        } else if (value < 0.0f) {
            if (_negativeValuePreText != null){
                preText = _negativeValuePreText;
            }
        }

        if(_showNegativeValue){
            _valueTextView.setText(String.format(Locale.getDefault(), "%s %.1f%%", preText, value));
        } else {
            if (_isSubTrim){
                _valueTextView.setText(String.format(Locale.getDefault(), "%s %.1f%%", preText, Math.abs(value/5.0f)));
            } else {
                _valueTextView.setText(String.format(Locale.getDefault(), "%s %.1f%%", preText, Math.abs(value)));
            }
        }
    }

    /**
     * Lets the owner push in a value from outside. Outside MFK mode the value goes straight
     * through updateSlider, which also notifies the delegate.
     */
    public void setValue(float fvalue) {
        _sliderSeekBar.getProgress();

        _destinationSliderValue = fvalue;

        // With an MFK assignment only the destination is stored, and the animation timer started
        // in setState walks the seek bar toward it. The first call seeds the progress directly
        // from fvalue mapped through the range to the seek bar's max.
        if (_state == ValueSliderState.ENABLED_MFK_ASSIGNED) {
            // _initialSliderValueSet is only ever set to true, so only the first MFK setValue on
            // this view jumps the seek bar and later ones rely on the animation. The constructor's
            // setValue(50) runs in manual mode and does not set it.
            if (!_initialSliderValueSet) {
                _sliderSeekBar.setProgress((int)(((fvalue - sliderMin) / sliderRange) * _sliderSeekBar.getMax()));
                _initialSliderValueSet = true;
                _lastUpdateTime = System.currentTimeMillis();
            } else {

                _lastUpdateTime = System.currentTimeMillis();
                _sliderSeekBar.getProgress();
            }
        } else {
            updateSlider(fvalue);
        }

        MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "slider value: %f", fvalue));

        // Text and knob show the requested value, clamped to the range, at once, even while an
        // MFK seek bar is still animating toward it.
        float shownValue = Math.max(sliderMin, Math.min(sliderMax, fvalue));
        updateValueText(shownValue);

        float knobFrac = (shownValue - sliderMin) / sliderRange;
        knobSetRotation(knobFrac);


    }

    // Getters/Setters to simplify things so users of this view can use the internal seek bar easier
    public float value() {
        // Reverses the mapping used by updateSlider. Example with range 0..100 and a seek bar max
        // of 1000: progress 500 gives 500 / 1000 * 100 + 0 = 50. Casting progress to float first
        // keeps the fraction from truncating to 0.
        return (float)_sliderSeekBar.getProgress() / _sliderSeekBar.getMax() * sliderRange + sliderMin;
    }

    public float getMaximumValue() { return sliderMax; }

    public void setMaximumValue(float maxValue) {
        sliderMax = maxValue;
        sliderRange = sliderMax - sliderMin;
    }

    public float getMinimumValue() { return sliderMin; }

    public void setMinimumValue(float minValue) {
        sliderMin = minValue;
        sliderRange = sliderMax - sliderMin;
    }

    /**
     * Looks up the resource string and passes it to the String overload, which runs it through
     * StringUtil.loc again.
     */
    public void setParameterName (int resourceId) {
        String paramName = StringUtil.loc(resourceId);
        setParameterName(paramName);
    }

    /**
     * The title image shows only for the drive-effect assistance parameter. That check runs before
     * the early return, so it updates even when the name is unchanged. The uppercase localized
     * name is kept for comparison, and sub-trim display is chosen by comparing it to "SUB-TRIM".
     */
    public void setParameterName(String name) {
        String localized_name = StringUtil.loc(name);
        String upper_name = localized_name.toUpperCase();

        if (localized_name.compareTo(StringUtil.loc(R.string.DriveEffect_AssistancePercent)) == 0) {
            _titleImageView.setVisibility(View.VISIBLE);
        } else {
            _titleImageView.setVisibility(View.GONE);
        }

        if (_parameterName != null && _parameterName.equals(upper_name)) {
            return;
        }

        _parameterName = upper_name;

        _titleTextView.setText(upper_name);
        _isSubTrim = _parameterName.equals("SUB-TRIM");
    }
    /**
     * When false, updateValueText shows the absolute value and leaves the sign to the prefixes.
     */
    public void showNegative(boolean shouldShow) {
        _showNegativeValue = shouldShow;
    }

    public void setNegativeValuePreText(String preText) {
        _negativeValuePreText = preText;
    }

    public void setPositiveValuePreText(String preText) {
        _positiveValuePreText = preText;
    }

    public ValueSliderState getState() {
        return _state;
    }

    /**
     * Cancels any running animation timer first, so entering MFK mode again does not leave two
     * timers driving the seek bar. The knob is drawn at full alpha only in MFK mode.
     */
    public void setState(ValueSliderState state) {
        if (_sliderAnimateTimer != null) {
            _sliderAnimateTimer.cancel();
            _sliderAnimateTimerTask.cancel();

            _sliderAnimateTimer = null;
            _sliderAnimateTimerTask = null;
        }

        _state = state;

        switch (state) {
            case DISABLED:
            case READ_ONLY:

                // Disable UI objects besides title
                _incrementImageButton.setVisibility(View.INVISIBLE);
                _decrementImageButton.setVisibility(View.INVISIBLE);
                _incrementImageButton.setEnabled(false);
                _decrementImageButton.setEnabled(false);
                _sliderSeekBar.setEnabled(false);
                _sliderSeekBar.setAlpha(0.4f);
                _knobImageButton.setAlpha(0.4f);
                _knobDisabledImageView.setVisibility(View.VISIBLE);
                _knobBackgroundImageView.setVisibility(View.GONE);

                break;

            case ENABLED_MFK_ASSIGNED:

                // Slider cannot be dragged; it is animated toward the value given to setValue
                _sliderSeekBar.setEnabled(false);
                _sliderSeekBar.setAlpha(0.4f);
                _knobImageButton.setAlpha(1.0f);

                // Buttons stay visible but disabled
                _incrementImageButton.setVisibility(View.VISIBLE);
                _decrementImageButton.setVisibility(View.VISIBLE);
                _incrementImageButton.setEnabled(false);
                _decrementImageButton.setEnabled(false);

                _knobDisabledImageView.setVisibility(View.GONE);
                _knobBackgroundImageView.setVisibility(View.VISIBLE);

                // Repeats every 16 ms, close to kSliderAnimateTimeInterval; Timer(false) runs a
                // non-daemon thread until cancel is called.
                _sliderAnimateTimerTask = new sliderAnimateTimerTask();
                _sliderAnimateTimer = new Timer(false);
                _sliderAnimateTimer.schedule(_sliderAnimateTimerTask, 16/*millisec*/, 16/*millisec*/);

                break;

            case ENABLED_MANUAL_SLIDER:

                // Top row gets interacted as a normal slider
                _sliderSeekBar.setEnabled(true);
                _sliderSeekBar.setAlpha(1.0f);
                _knobImageButton.setAlpha(0.4f);

                // Bottoms buttons become like up down slider control buttons
                _incrementImageButton.setVisibility(View.VISIBLE);
                _decrementImageButton.setVisibility(View.VISIBLE);
                _incrementImageButton.setEnabled(true);
                _decrementImageButton.setEnabled(true);

                _knobDisabledImageView.setVisibility(View.VISIBLE);
                _knobBackgroundImageView.setVisibility(View.GONE);

                break;
        }
    }


    /**
     * Refreshes only the text from the seek bar position; the knob and delegate are updated by the
     * sliderDragged call that follows in onStopTrackingTouch.
     */
    private void updatedSliderValue() {
        float newSliderValue = value();

        updateValueText(newSliderValue);
    }

    /**
     * Release path: stop repeating, block any queued tick, then replace any pending save with one
     * that fires after 1 ms and reports the final value with save true.
     */
    private void incrementButtonUp() {
        MainViewModel.instance.log(Log.INFO, TAG, "incrementButtonUp");

        if (_sliderMovementTimer != null) {
            _sliderMovementTimer.cancel();
            _sliderMovementTimerTask.cancel();

            _sliderMovementTimer = null;
            _sliderMovementTimerTask = null;
        }

        _blockSlideMovement = true;

        if (_updateSettingsTimer != null) {
            _updateSettingsTimer.cancel();
            _updateSettingsTimerTask.cancel();

            _updateSettingsTimer = null;
            _updateSettingsTimerTask = null;
        }

        _updateSettingsTimerTask = new updateSettingsTimerTask(true);
        _updateSettingsTimer = new Timer(false);
        _updateSettingsTimer.schedule(_updateSettingsTimerTask, 1);
    }
    /**
     * Press path: one immediate step of 0.21% of the range (0.21 with range 100), then a single
     * tick after 500 ms. Each tick in moveSliderUp schedules the next one 50 ms later, which gives
     * hold-to-repeat. The unblock comes last so the new timer's ticks are allowed through.
     */
    private void incrementButtonDown() {
        MainViewModel.instance.log(Log.INFO, TAG, "incrementButtonDown");

        updateSlider(value() + sliderRange * 0.0021f);
        if (_sliderMovementTimer != null) {
            _sliderMovementTimer.cancel();
            _sliderMovementTimerTask.cancel();

            _sliderMovementTimer = null;
            _sliderMovementTimerTask = null;
        }

        _sliderMovementTimerTask = new sliderMovementTimerTask();
        _sliderMovementTimerTask.direction = SliderDirection.DIRECTION_UP;
        _sliderMovementTimer = new Timer(false);
        _sliderMovementTimer.schedule(_sliderMovementTimerTask, 500/*millisec*/);

        _blockSlideMovement = false;
    }

    /**
     * Same release sequence as incrementButtonUp; the direction no longer matters once repeating
     * stops.
     */
    private void decrementButtonUp() {
        MainViewModel.instance.log(Log.INFO, TAG, "decrementButtonUp");

        if (_sliderMovementTimer != null) {
            _sliderMovementTimer.cancel();
            _sliderMovementTimerTask.cancel();

            _sliderMovementTimer = null;
            _sliderMovementTimerTask = null;
        }

        _blockSlideMovement = true;

        if (_updateSettingsTimer != null) {
            _updateSettingsTimer.cancel();
            _updateSettingsTimerTask.cancel();

            _updateSettingsTimer = null;
            _updateSettingsTimerTask = null;
        }

        _updateSettingsTimerTask = new updateSettingsTimerTask(true);
        _updateSettingsTimer = new Timer(false);
        _updateSettingsTimer.schedule(_updateSettingsTimerTask, 1);
    }
    /**
     * Mirror of incrementButtonDown, stepping downward.
     */
    private void decrementButtonDown() {
        MainViewModel.instance.log(Log.INFO, TAG, "decrementButtonDown");

        updateSlider(value() - sliderRange * 0.0021f);
        if (_sliderMovementTimer != null) {
            _sliderMovementTimer.cancel();
            _sliderMovementTimerTask.cancel();

            _sliderMovementTimer = null;
            _sliderMovementTimerTask = null;
        }

        _sliderMovementTimerTask = new sliderMovementTimerTask();
        _sliderMovementTimerTask.direction = SliderDirection.DIRECTION_DOWN;
        _sliderMovementTimer = new Timer(false);
        _sliderMovementTimer.schedule(_sliderMovementTimerTask, 500/*millisec*/);

        _blockSlideMovement = false;
    }

    /**
     * Runs every 250 ms during a drag and once more at release. timedUpdateSetting reads the seek
     * bar, so the knob and the owner follow the finger.
     */
    private void sliderDragged() {
        if (delegate != null) {
            delegate.onSliderDragged();
        }

        // Update the setting so that our knob moves
        timedUpdateSetting(true);
    }

    /**
     * Easing step toward _destinationSliderValue. Example: current 50, target 80 gives a distance
     * of 30 and a change of 30 * (1/60) * 10 = 5, so the slider moves to 55, then about 59.2, and
     * so on. The remaining distance shrinks by a sixth each tick, and the current value is re-read
     * from integer progress every time.
     */
    private void sliderAnimateTimeout() {
        // Check if we should even be animating
        if (_state == ValueSliderState.ENABLED_MANUAL_SLIDER) {
            return;
        }

        float newSliderValue = value();
        float distanceToDestinationValue;
        float changeInValue;

        distanceToDestinationValue = _destinationSliderValue - newSliderValue;

        changeInValue = distanceToDestinationValue * kSliderAnimateTimeInterval * 10.0f;

        newSliderValue += changeInValue;

        if (newSliderValue != _destinationSliderValue) {
            updateSlider(newSliderValue);
        }
    }

    /**
     * One repeat tick: step down by one sixtieth of the range, then schedule the next one-shot
     * tick 50 ms later until release cancels the timer. updateSlider clamps the step, so holding
     * at the minimum keeps ticking without moving.
     */
    private void moveSliderDown() {
        MainViewModel.instance.log(Log.INFO, TAG, "moveSliderDown called");

        updateSlider(value() - (sliderRange / kSliderMovementInSeconds * kSliderMoveInterval));
        if (_sliderMovementTimer != null) {
            _sliderMovementTimer.cancel();
            _sliderMovementTimerTask.cancel();

            _sliderMovementTimer = null;
            _sliderMovementTimerTask = null;
        }

        _sliderMovementTimerTask = new sliderMovementTimerTask();
        _sliderMovementTimerTask.direction = SliderDirection.DIRECTION_DOWN;
        _sliderMovementTimer = new Timer(false);
        _sliderMovementTimer.schedule(_sliderMovementTimerTask, 50/*millisec*/);
    }

    /**
     * Upward twin of moveSliderDown.
     */
    private void moveSliderUp() {
        MainViewModel.instance.log(Log.INFO, TAG, "moveSliderUp called");

        updateSlider(value() + (sliderRange / kSliderMovementInSeconds * kSliderMoveInterval));
        if (_sliderMovementTimer != null) {
            _sliderMovementTimer.cancel();
            _sliderMovementTimerTask.cancel();

            _sliderMovementTimer = null;
            _sliderMovementTimerTask = null;
        }

        _sliderMovementTimerTask = new sliderMovementTimerTask();
        _sliderMovementTimerTask.direction = SliderDirection.DIRECTION_UP;
        _sliderMovementTimer = new Timer(false);
        _sliderMovementTimer.schedule(_sliderMovementTimerTask, 50/*millisec*/);
    }

    /**
     * Asks the owner to enable the knob when it is not MFK-assigned and to disable it when it is.
     * This view leaves _state alone; the mode only changes when setState is called.
     */
    private void knobButtonPressed() {
        if (null != delegate) {
            delegate.onSliderKnobEnabled(this, _state != ValueSliderState.ENABLED_MFK_ASSIGNED);
        }
    }

    // Rotations in radians: the knob sweeps 300 degrees, from -150 to +150 degrees
    private void knobSetRotation(float value) {
        // Example: fraction 0 gives -2.618 rad, which is -150 degrees; 0.5 gives 0; 1 gives +150.
        // The radians are converted to degrees because View.setRotation takes degrees.
        double newRotation = value * 5.235987755982989 - 2.6179938779914944;

        if (_knobImageButton != null) {
            _knobImageButton.setRotation((float) (newRotation / Math.PI) * 180.0f);
        }
    }

    /**
     * Reads the seek bar, cancels any pending save so it cannot fire again, hands the value to the
     * owner, then redraws the text and knob. When save is true the view's tag must be integer
     * text, because Integer.parseInt throws otherwise; the parsed number is used only in the log
     * line.
     */
    private void timedUpdateSetting(boolean save) {
        float newValue = value();

        if (save && this.getTag() != null) {
            int item = Integer.parseInt(this.getTag().toString());
            MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "We are saving the value: %f for item: %d", value(), item));
        }

        if (_updateSettingsTimer != null) {
            _updateSettingsTimer.cancel();
            _updateSettingsTimerTask.cancel();

            _updateSettingsTimer = null;
            _updateSettingsTimerTask = null;
        }

        // Call delegate method so this view's owner can take action with new slider value
        if (delegate != null) {
            delegate.onSliderKnobSetNewValue(this, newValue, save);
        }

        updateValueText(newValue);

        float knobFrac = (newValue - sliderMin) / sliderRange;
        knobSetRotation(knobFrac);
    }

    public ValueSliderView(Context context) {
        this(context, null);
    }

    /**
     * Inflates the layout into this view, reads the hideKnob attribute and recycles the TypedArray
     * before any view lookup. Defaults are range 0..100 and value 50. Max is set before min, which
     * works because sliderMin starts at 0. The initial state is manual, so setValue(50) goes
     * through updateSlider while delegate is still null.
     */
    public ValueSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.value_slider_view, this, true);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ValueSliderView);
        // When hideKnob is true the whole knob container is hidden.
        final boolean hideKnob = a.getBoolean(R.styleable.ValueSliderView_hideKnob, false);
        a.recycle();

        // Store references to UI objects so we don't have to run find_view_by_id on them every time
        _titleImageView = findViewById(R.id.value_slider_title_imageview);
        if (_titleImageView != null) {
            _titleImageView.setVisibility(GONE);
        }

        _titleTextView = findViewById(R.id.value_slider_title_textview);
        if (_titleTextView != null) {
            _titleTextView.setText("Parameter");
        }

        _valueTextView = findViewById(R.id.value_slider_value_textview);
        if (_valueTextView != null) {
            updateValueText(0);
        }

        _decrementImageButton = findViewById(R.id.value_slider_decrement_imagebutton);
        if (_decrementImageButton != null) {
            _decrementImageButton.setOnClickListener(this);
            _decrementImageButton.setOnTouchListener(this);
        }

        _incrementImageButton = findViewById(R.id.value_slider_increment_imagebutton);
        if (_incrementImageButton != null) {
            _incrementImageButton.setOnClickListener(this);
            _incrementImageButton.setOnTouchListener(this);
        }

        RelativeLayout knobContainer = findViewById(R.id.value_slider_knob_container);
        if (knobContainer != null){
            knobContainer.setVisibility(hideKnob ? GONE : VISIBLE);
        }

        _knobImageButton = findViewById(R.id.value_slider_knob_imagebutton);
        if (_knobImageButton != null) {
            _knobImageButton.setOnClickListener(this);
            _knobImageButton.setAlpha(0.4f);
        }

        _knobDisabledImageView = findViewById(R.id.value_slider_knob_disabled_imageview);
        if (_knobDisabledImageView != null){
            _knobDisabledImageView.setAlpha(0.4f);
        }

        _knobBackgroundImageView = findViewById(R.id.value_slider_knob_background_imageview);
        if (_knobBackgroundImageView != null){
            _knobBackgroundImageView.setAlpha(1.0f);
        }

        _sliderSeekBar = findViewById(R.id.value_slider_seekbar);
        if (_sliderSeekBar != null) {
            _sliderSeekBar.setOnSeekBarChangeListener(this);
            setMaximumValue(100.0f);
            setMinimumValue(0.0f);
            setValue(50.0f);
        }
    }

    /*
     * From OnClickListener
     */
    public void onClick(View v) {
        // Runs after onTouch has returned false for a button release, so a tap on a button
        // produces both the touch callbacks and the pressed callback. A knob tap only reaches
        // knobButtonPressed.
        if (v == _decrementImageButton) {
            MainViewModel.instance.log(Log.INFO, TAG, "Decrement Button Pressed");
            if (delegate != null) {
                delegate.onDecrementButtonPressed(this);
            }
        } else if (v == _incrementImageButton) {
            MainViewModel.instance.log(Log.INFO, TAG, "Increment Button Pressed");
            if (delegate != null) {
                delegate.onIncrementButtonPressed(this);
            }
        } else if (v == _knobImageButton) {
            MainViewModel.instance.log(Log.INFO, TAG, "Knob Button Pressed");
            knobButtonPressed();
        }
    }

    /*
     * From OnSeekBarChangeListener
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Finger position at ACTION_DOWN on a button, used to spot a drift that ends the hold.
     */
    float _downX;
    float _downY;

    boolean _sliderBeingTouched = false;

    /*
     * From OnTouchListener
     */
    public boolean onTouch(View v, MotionEvent event) {
        // Every path returns false, which leaves the event to the button itself, so its pressed
        // state and click handling still work.
        if ( ( event.getAction() ) == MotionEvent.ACTION_DOWN ) {
            if (v == _decrementImageButton) {
                MainViewModel.instance.log(Log.INFO, TAG, "Decrement Button Down");
                _downX = event.getX();
                _downY = event.getY();
                decrementButtonDown();
                // Here we will have given the notification
                if (delegate != null) {
                    delegate.onDecrementButtonTouched(this, event);
                }
            } else if (v == _incrementImageButton) {
                MainViewModel.instance.log(Log.INFO, TAG, "Increment Button Down");
                _downX = event.getX();
                _downY = event.getY();
                incrementButtonDown();
                // Here we will have given the notification
                if (delegate != null) {
                    delegate.onIncrementButtonTouched(this, event);
                }
            }
        } else if ( ( event.getAction() ) == MotionEvent.ACTION_UP ) {
            if (v == _decrementImageButton) {
                MainViewModel.instance.log(Log.INFO, TAG, "Decrement Button Up");
                decrementButtonUp();
                // Here we will have given the notification
                if (delegate != null) {
                    delegate.onDecrementButtonTouched(this, event);
                }
                return false;
            } else if (v == _incrementImageButton) {
                MainViewModel.instance.log(Log.INFO, TAG, "Increment Button Up");
                incrementButtonUp();
                // Here we will have given the notification
                if (delegate != null) {
                    delegate.onIncrementButtonTouched(this, event);
                }
                return false;
            }
        } else if (( event.getAction() ) == MotionEvent.ACTION_MOVE ) {
            // historySize > 0 skips move events that carry no batched samples. Each later move
            // past the threshold repeats the release path, which reschedules the pending save.
            final int historySize = event.getHistorySize();
            // If we move around 10 points we should consider it a drag and treat it
            // as though we released it.
            if (historySize > 0) {
                float currX = event.getX();
                float currY = event.getY();

                float dx = Math.abs(currX - _downX);
                float dy = Math.abs(currY - _downY);

                if (dx > 10.0f || dy > 10.0f) {
                    if (v == _decrementImageButton) {
                        decrementButtonUp();
                    } else if (v == _incrementImageButton) {
                        incrementButtonUp();
                    }
                }
            }
        } else if (( event.getAction() ) == MotionEvent.ACTION_CANCEL ) {
            // A cancelled gesture, such as a parent taking over the touch, ends the hold just like
            // lifting the finger and saves the value reached.
            if (v == _decrementImageButton) {
                decrementButtonUp();
            } else if (v == _incrementImageButton) {
                incrementButtonUp();
            }
        } else {
            MainViewModel.instance.log(Log.WARN, TAG, String.format(Locale.US, "Unhandled event: %d", event.getAction()));
        }
        return false;
    }

    /**
     * The first sliderDragged fires 250 ms after the touch begins, then every 250 ms until
     * onStopTrackingTouch cancels the timer.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        MainViewModel.instance.log(Log.INFO, TAG, "ValueSliderView.onStartTrackingTouch");

        if (delegate != null) {
            _sliderBeingTouched = true;
            delegate.onSliderTouchStart(this);

            // Create a timer so that the value is sent at regular intervals as the user drags their finger across the slide bar
            // Cancel any timer that is already running before creating a new one
            if (_sliderDragTimer != null) {
                _sliderDragTimer.cancel();
                _sliderDragTimerTask.cancel();

                _sliderDragTimer = null;
                _sliderDragTimerTask = null;
            }

            _sliderDragTimerTask = new sliderDragTimerTask();
            _sliderDragTimer = new Timer(false);
            _sliderDragTimer.schedule(_sliderDragTimerTask, 250/*millisec*/, 250/*millisec*/);
        }
    }

    /**
     * Order matters: the drag timer and any pending save are stopped before the final
     * sliderDragged, so the last save with the release value reaches the owner before
     * onSliderTouchEnd.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        MainViewModel.instance.log(Log.INFO, TAG, "ValueSliderView.onStopTrackingTouch");
        updatedSliderValue();

        if (delegate != null) {
            _sliderBeingTouched = false;

            // Stop the periodic timer that was running while the user dragged their finger across the slide bar
            if (_sliderDragTimer != null) {
                _sliderDragTimer.cancel();
                _sliderDragTimerTask.cancel();

                _sliderDragTimer = null;
                _sliderDragTimerTask = null;
            }

            if (_updateSettingsTimer != null) {
                _updateSettingsTimer.cancel();
                _updateSettingsTimerTask.cancel();

                _updateSettingsTimer = null;
                _updateSettingsTimerTask = null;
            }

            sliderDragged();

            delegate.onSliderTouchEnd(this);
        }
    }
}
