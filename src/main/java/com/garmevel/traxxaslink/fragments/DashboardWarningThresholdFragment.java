/*
 * Edits the user warning threshold of one gauge instance and saves it when the nav bar action is
 * pressed. onViewCreated picks a default from the vehicle's model by gauge type and loads any
 * saved setting, keeping _currentValue in the stored unit. updateUI converts that value to Celsius
 * or km only for display, and the entry dialog converts typed values back with the inverse
 * formulas. handleAction parses the displayed text and converts it back, writes it with the radio
 * group's enabled state into the gauge's setting, commits the shared context, tells the delegate
 * and pops the back stack. gaugeInstance must be set before the view is created, and delegate
 * before saving.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLWarningThresholdSetting;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class DashboardWarningThresholdFragment extends GarmevelFragment implements View.OnClickListener, NavBar.NavBarDelegate {
    /**
     * Callback used by handleAction; thresholdSettingCompleted runs after the setting is committed
     * and before the back stack is popped.
     */
    public interface TLWarningThresholdViewControllerDelegate {
        void thresholdSettingCompleted();

        TLGaugeInstance gaugeInstanceForPosition(int index);
    }

    public TLGaugeInstance gaugeInstance;
    public int gaugePosition;
    public TLWarningThresholdViewControllerDelegate delegate;

    /**
     * Mirrors the radio group and is loaded from the saved setting in onViewCreated.
     */
    private boolean _enabled = false;
    /**
     * Set by reset or by accepting the entry dialog, cleared only by a successful save, and read
     * by handleBack to warn about unsaved changes.
     */
    private boolean _edited = false;
    private RadioGroup _enableRadioGroup;
    private Button _valueButton, _resetButton;
    private TextView _valueText;
    /**
     * Held in the stored unit, not the display unit; updateUI converts it for display.
     */
    private float _currentValue;
    /**
     * Value the reset button restores, chosen in onViewCreated from the gauge type.
     */
    private float _defaultValue;

    public DashboardWarningThresholdFragment() {
        _titleResourceId = R.string.Title_WarningThreshold;
        _trackingTitle = "dashboard_warning_threshold";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_dashboard_warning_threshold, container, false);

        _enableRadioGroup = root.findViewById(R.id.warning_threshold_enable_radiogroup);
        if (_enableRadioGroup != null) {
            // The initial check runs before the listener is attached, so it does not call
            // updateUI; _enabled here still holds whatever the field currently has.
            _enableRadioGroup.check(_enabled ? R.id.warning_threshold_enabled_radiobutton : R.id.warning_threshold_disabled_radiobutton);
            _enableRadioGroup.setOnCheckedChangeListener((group, id) -> {
                // Picking a radio button updates _enabled and redraws the value in the matching
                // colour.
                _enabled = id == R.id.warning_threshold_enabled_radiobutton;
                if (_activity != null)
                    _activity.runOnUiThread(this::updateUI);
            });
        }

        _valueButton = root.findViewById(R.id.warning_threshold_value_button);
        if (_valueButton != null) {
            _valueButton.setOnClickListener(this);
        }

        _resetButton = root.findViewById(R.id.warning_threshold_reset_button);
        if (_resetButton != null) {
            _resetButton.setOnClickListener(this);
        }

        _valueText = root.findViewById(R.id.warning_threshold_value_text);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a gauge instance the values stay unset and updateUI is not run.
        if (gaugeInstance == null)
            return;

        _enabled = false;

        // Calculate a default value based on the gauge type
        // Default to the values found in the vehicle parameters
        TLVehicle vehicle = _link.vehicle;
        TLGauge gauge = gaugeInstance.get_gauge();
        _defaultValue = 0.0f;
        // Temperature gauges default to the motor's warning temperature, volt gauges to the
        // battery's low factor, and speed and gps gauges to the model's maximum speed; any other
        // type keeps 0.0.
        switch (gauge.get_typeName()) {
            case "temp": {
                // Default to the motor's warning temp value
                _defaultValue = vehicle.get_model().get_motor().get_warningTempValue();
                break;
            }
            case "volt": {
                // Default to the battery's low factor value
                _defaultValue = vehicle.get_model().get_battery().get_lowFactorValue();
                break;
            }
            case "speed":
            case "gps": {
                _defaultValue = vehicle.get_model().get_maxSpeedValue();
                break;
            }
        }

        // Update the current values
        TLWarningThresholdSetting setting = gaugeInstance.get_userWarningThreshold();
        // A saved setting supplies both the enabled flag and the value; a saved setting with no
        // threshold still falls back to the default.
        if (setting != null) {
            _enabled = setting.get_enabledValue();
            Float threshold = setting.get_thresholdValue();
            _currentValue = threshold != null ? threshold : _defaultValue;
        } else {
            _currentValue = _defaultValue;
        }

        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart and onResume both claim the nav bar, so the Accept action and delegate are
        // restored after a return to this screen.
        if (_activity != null && _activity.navBar != null) {
            _activity.navBar.setDelegate(this);
            _activity.navBar.setActionText(R.string.Button_Accept);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_activity != null && _activity.navBar != null) {
            _activity.navBar.setDelegate(this);
            _activity.navBar.setActionText(R.string.Button_Accept);
        }
    }

    /**
     * Shows _currentValue in the user's units with one decimal and colours it white when enabled
     * or grey when disabled, keeping the radio group in step with _enabled.
     */
    private void updateUI() {
        float displayValue = _currentValue;
        final TLGauge gauge = gaugeInstance != null ? gaugeInstance.get_gauge() : null;
        if (gauge != null && _mainViewModel != null) {
            // Temperatures are converted whatever their sign, matching the conversion on save. For
            // example, 176 shows as (176 - 32) / 1.8 = 80.0 in Celsius, and a speed of 30 shows as
            // 48.3 in km.
            if (_mainViewModel.isLocaleCelsius && gauge.get_typeName().equals("temp")) {
                displayValue = (displayValue - 32.0f) / 1.8f;
            } else if (_mainViewModel.isLocaleKM && (gauge.get_typeName().equals("speed") || gauge.get_typeName().equals("gps"))) {
                displayValue = displayValue * 1.60934f;
            }
        }
        // Uses the default locale, so the text may use a comma as decimal separator; handleAction
        // parses this same text back and has to accept either separator.
        _valueText.setText(String.format(Locale.getDefault(), "%1.1f", displayValue));
        if (_enabled) {
            _valueText.setTextColor(0xFFFFFFFF);
            _enableRadioGroup.check(R.id.warning_threshold_enabled_radiobutton);
        } else {
            _valueText.setTextColor(0xFF7F7F7F);
            _enableRadioGroup.check(R.id.warning_threshold_disabled_radiobutton);
        }
    }

    @Override
    public void onClick(View v) {
        // Reset restores the default value but leaves the enabled choice unchanged.
        if (v == _resetButton) {
            MainViewModel.i.log(Log.INFO, TAG, "Reset button touched");

            _currentValue = _defaultValue;
            _edited = true;

            if (_activity != null)
                _activity.runOnUiThread(this::updateUI);
        } else if (v == _valueButton) {
            MainViewModel.i.log(Log.INFO, TAG, "Value button touched");

            if (_activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                builder.setTitle(R.string.Android_Alert_SetThresholdValue_Title);

                final EditText input = new EditText(_activity);
                synchronized (this) {
                    // The hint shows the value as currently displayed, in the user's units.
                    input.setHint(_valueText.getText());
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                builder.setView(input);

                builder.setPositiveButton(R.string.Button_Accept, (dialog, which) -> {
                    // The change counts as an edit as soon as Accept is pressed, even if the input
                    // is empty and nothing else changes.
                    _edited = true;
                    Editable text = input.getText();
                    if (text != null) {
                        String string = text.toString();
                        if (string.isEmpty())
                            return;

                        // Commas become dots so the English parser reads both separators. For
                        // example, "80,5" becomes 80.5, which in Celsius is stored as 80.5 * 1.8 +
                        // 32 = 176.9.
                        string = string.replace(',', '.');
                        try {
                            NumberFormat fmt = NumberFormat.getInstance();
                            if (string.contains("."))
                                fmt = NumberFormat.getInstance(Locale.ENGLISH);
                            // NumberFormat.parse reads from the start of the text. Text whose
                            // start it cannot read ends in a ParseException, which is logged and
                            // leaves _currentValue unchanged.
                            Number data = fmt.parse(string);
                            if (data != null) {
                                float number = data.floatValue();
                                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Value: %f", number));

                                // Make sure we convert back to the Base type (valueType)
                                TLGauge tl = gaugeInstance.get_gauge();
                                if (_mainViewModel != null) {
                                    if (_mainViewModel.isLocaleKM && (tl.get_typeName().equals("speed") || tl.get_typeName().equals("gps"))) {
                                        number = number / 1.60934f;
                                    } else if (_mainViewModel.isLocaleCelsius && tl.get_typeName().equals("temp")) {
                                        number = (number * 1.8f) + 32.0f;
                                    }
                                }

                                // Kept in the base unit, then shown again converted by updateUI.
                                _currentValue = number;
                                synchronized (this) {
                                    updateUI();
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });

                builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {
                });

                builder.show();
            }
        }
    }

    @Override
    public void handleBack() {
        if (_activity == null)
            return;

        // Only warns with a toast when there are unsaved edits; leaving does not save them.
        if (_edited)
            Toast.makeText(_activity, R.string.Android_Toast_ChangesNotSaved, Toast.LENGTH_LONG).show();
    }

    @Override
    public void handleAction() {
        if (_activity == null)
            return;

        if (gaugeInstance == null) {
            MainViewModel.i.log(Log.ERROR, TAG, "Action handle call made with a null gaugeInstance");
            return;
        }

        // Save the warning threshold data
        CharSequence seq = _valueText.getText();
        if (seq != null && seq.length() != 0) {
            String string = seq.toString();
            if (string.isEmpty())
                return;

            try {
                // Text with a dot is parsed in English format; otherwise the default locale format
                // reads it, which covers the comma that updateUI writes in such locales.
                NumberFormat fmt = NumberFormat.getInstance();
                if (string.contains("."))
                    fmt = NumberFormat.getInstance(Locale.ENGLISH);
                Number data = fmt.parse(string);
                if (data != null) {
                    float number = data.floatValue();

                    // Make sure we convert back to the Base type (valueType)
                    TLGauge tl = gaugeInstance.get_gauge();
                    if (_mainViewModel.isLocaleKM && (tl.get_typeName().equals("speed") || tl.get_typeName().equals("gps"))) {
                        number = number / 1.60934f;
                    } else if (_mainViewModel.isLocaleCelsius && tl.get_typeName().equals("temp")) {
                        number = (number * 1.8f) + 32.0f;
                    }

                    TLWarningThresholdSetting setting = gaugeInstance.get_userWarningThreshold();
                    // A gauge with no setting yet gets a new one attached before the values are
                    // written.
                    if (setting == null) {
                        setting = TLWarningThresholdSetting.warningThresholdSetting();
                        gaugeInstance.set_userWarningThresholdObject(setting);
                    }
                    setting.set_thresholdValue(number);
                    // The enabled flag is read from the radio group itself rather than from
                    // _enabled.
                    setting.set_enabled(_enableRadioGroup.getCheckedRadioButtonId() == R.id.warning_threshold_enabled_radiobutton);
                    // Commits the shared context so the setting is persisted before the delegate
                    // is told and the screen closes.
                    ManagedObjectContext.sharedContext.commitChanges();
                    delegate.thresholdSettingCompleted();
                    try {
                        // A failure to pop the back stack is logged and recorded, but the save
                        // still counts, so _edited is cleared afterwards.
                        _activity.getSupportFragmentManager().popBackStack();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    _edited = false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Digits key listener that reports a number input type with the decimal flag; its constructor
     * is private, so only this class can create one.
     */
    static class DecimalSignedDigitsKeyListener extends DigitsKeyListener {
        private DecimalSignedDigitsKeyListener() {
        }

        @Override
        public int getInputType() {
            return android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
    }

}
