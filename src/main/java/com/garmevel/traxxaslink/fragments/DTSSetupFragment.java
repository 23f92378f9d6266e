/*
 * Lets the user edit the drag-timing settings object that `_link.activeDTSSettings` holds. The
 * settings cover staging and tree mode, practice or bracket mode, a preset or custom race
 * distance, several timing values and a track name. `onCreateView` wires each control so that a
 * change writes straight into that settings object and, for most edits, commits through
 * `ManagedObjectContext.sharedContext`. The track name is kept apart from the settings object, in
 * the shared preferences under one key. The lifecycle order matters: `onViewCreated` captures the
 * active and default settings, `onStart` loads the track name, and `onResume` rebuilds the details
 * list, selects the spinner position and syncs every control through `updateUI`. Saves, resets and
 * the No Limit action all end by calling `updateUI` again, so the controls and the list always
 * show the stored values.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * `_activity`, `_link`, `_mainViewModel`, `_titleResourceId` and `_trackingTitle` are not declared
 * here; they come from `GarmevelFragment`. Listeners reach the host activity and the shared
 * settings through them.
 */
@SuppressWarnings("DuplicatedCode")
public class DTSSetupFragment extends GarmevelFragment
{
    // region Classes & Enumerations

    // -----------------------------------------------------------------------------
    private enum DTSDistance
    // -----------------------------------------------------------------------------
    {
        /**
         * Ordinals 0 to 7 line up three ways: with the distance spinner positions, with the
         * `_distanceLengths` indices and with the cases in the spinner listener. Reordering any
         * one of these breaks the mapping `onResume` uses to turn a stored distance back into a
         * spinner position.
         */
        eDistance_EighthMile_SixteenthScale,
        eDistance_EighthMile_TenthScale,
        eDistance_EighthMile_EighthScale,
        eDistance_EighthMile_QuarterScale,
        eDistance_QuarterMile_SixteenthScale,
        eDistance_QuarterMile_TenthScale,
        eDistance_QuarterMile_EighthScale,
        eDistance_QuarterMile_QuarterScale,

        /**
         * Ordinal 8, the last spinner entry; `onResume` falls back to it when the stored distance
         * matches no preset.
         */
        eDistance_Custom,

        /**
         * Ordinal 9, equal to the number of constants before it.
         */
        eDistance_Count,
    }

    // -----------------------------------------------------------------------------
    private enum DTSProperty
    // -----------------------------------------------------------------------------
    {
        /**
         * The order here must match the order in which `reloadProperties` adds rows, because the
         * list click handler turns a row position into a property with
         * `DTSProperty.values()[position]`. For example, row 4 maps to `ePropertyRaceTime`.
         */
        ePropertyStartTime,
        ePropertyPreStagingTime,
        ePropertyHandsFreeStageTime,
        ePropertyHandStageTime,
        ePropertyRaceTime,
        ePropertyDisplayTime,
        ePropertyTrackName,
        ePropertyCount,
    }

    // -----------------------------------------------------------------------------
    public static class Item
    // -----------------------------------------------------------------------------
    {
        /**
         * One row of the details list. `title` is the label, `detail` is the formatted value shown
         * beside it and reused as the edit dialog's hint, and `property` names the setting the row
         * edits.
         */
        protected final Context context;
        protected final DTSProperty property;
        protected final String title;
        protected final String detail;

        // -----------------------------------------------------------------------------
        public Item(Context context, DTSProperty nProperty, String szTitle, String szDetail)
        // -----------------------------------------------------------------------------
        {
            this.context = context;

            this.property = nProperty;
            this.title = szTitle;
            this.detail = szDetail;
        }
    }

    // -----------------------------------------------------------------------------
    public static class ItemAdapter
            extends ItemArrayWrapper<Item>
    // -----------------------------------------------------------------------------
    {
        // -----------------------------------------------------------------------------
        public ItemAdapter(Context context, ArrayList<Item> items)
        // -----------------------------------------------------------------------------
        {
            // The adapter is given the fragment's `_listItems`; `reloadProperties` refills that
            // list and then calls `notifyDataSetChanged`.
            super(context, items);
        }

        // -----------------------------------------------------------------------------
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        // -----------------------------------------------------------------------------
        {
            View vRetval = convertView;

            Item item = items.get(position);

            if (item != null)
            {
                // A new row view is inflated on every call and `convertView` is not reused.
                // `convertView` is returned unchanged only when the item at `position` is null.
                vRetval = inflater.inflate(R.layout.item_dts_setup_detail, parent, false);

                TextView textView = vRetval.findViewById(R.id.item_dts_setup_detail_title_textview);
                if (textView != null)
                {
                    textView.setText(item.title);
                }

                textView = vRetval.findViewById(R.id.item_dts_setup_detail_detail_textview);
                if (textView != null)
                {
                    textView.setText(item.detail);
                }
            }

            return vRetval;
        }
    }

    // endregion Classes & Enumerations

    // region Fields & Properties

    final ArrayList<Item> _listItems = new ArrayList<>();

    /**
     * Stays null until `onCreateView` finds the list view, which is why `reloadProperties` checks
     * it before clearing or notifying.
     */
    private ItemAdapter _itemAdapter = null;

    /**
     * The main and detail panels are shown one at a time; the edit-details button swaps which one
     * is visible.
     */
    private LinearLayout _mainLinearLayout;
    private LinearLayout _detailLinearLayout;

    private ImageButton _saveLoadButton;
    private TextView _saveLoadTextView;

    /**
     * The practice and bracket checkboxes are kept mutually exclusive by their listeners: checking
     * one clears the other both in the settings and on screen.
     */
    private CheckBox _practiceModeCheckBox;
    private CheckBox _bracketModeCheckBox;

    private RadioGroup _stagingModeRadioGroup;

    private RadioGroup _treeModeRadioGroup;

    private Spinner _distanceSpinner;

    private Button _editDetailsButton;

    /**
     * `_activeSettings` refers to the same object as `_link.activeDTSSettings` and is re-read in
     * `onViewCreated` and `onResume`. `_defaultModeSettings` is a separate default configuration
     * that `resetProperty` copies from.
     */
    private TLDTSModeSettings _activeSettings;
    private TLDTSModeSettings _defaultModeSettings;

    private String[] _propertyNames;
    /**
     * This literal is replaced in `onStart` by the localized default name. Both resets and the
     * list fall back to it when no name is stored.
     */
    private String _defaultTrackName = "Garmevel Raceway";
    /**
     * Null until `onStart` reads the preference, and still null if no name was ever saved;
     * `reloadProperties` then shows `_defaultTrackName` instead.
     */
    private String _currentTrackName;

    // endregion Fields & Properties

    // region Constants

    private final float[] _distanceLengths =
            {
                    //Eighth Mile
                    41.25f,                 //DTSDistance.eDistance_EighthMile_SixteenthScale
                    66.0f,                  //DTSDistance.eDistance_EighthMile_TenthScale
                    82.5f,                  //DTSDistance.eDistance_EighthMile_EighthScale
                    165.0f, //DTSDistance.eDistance_EighthMile_QuarterScale

                    //Quarter Mile
                    82.5f,                 //DTSDistance.eDistance_QuarterMile_SixteenthScale
                    132.0f,                 //DTSDistance.eDistance_QuarterMile_TenthScale
                    165.0f,                 //DTSDistance.eDistance_QuarterMile_EighthScale
                    330.0f, //DTSDistance.eDistance_QuarterMile_QuarterScale

            };

    /**
     * Set on each list row click. The dialog's Save, Reset and No Limit callbacks read these
     * fields when the button is pressed, not when the dialog is built.
     */
    private DTSProperty _selectedProperty = DTSProperty.ePropertyStartTime;
    private Item _selectedItem = null;

    // endregion Constants

    // region Constructors

    // -----------------------------------------------------------------------------
    public DTSSetupFragment()
    // -----------------------------------------------------------------------------
    {
        super();

        // Both values go to fields inherited from `GarmevelFragment`; this class only assigns
        // them.
        _titleResourceId = R.string.Title_DTSSetup;
        _trackingTitle = "dts_setup";
    }

    // endregion Constructors

    // region Lifecycle Methods

    // ---------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    // ---------------------------------------------------------------------------
    {
        super.onCreate(savedInstanceState);

        // NOP
    }

    // ---------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    // ---------------------------------------------------------------------------
    {
        // Besides inflating the layout, this assigns every view field and installs every listener.
        // Those listeners write through `_activeSettings`, which is only assigned later in
        // `onViewCreated`, but they run only on user input or later UI syncs.
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View vRetval = inflater.inflate(R.layout.fragment_dts_setup, container, false);

        //region Pre-load UI config
        ViewTreeObserver vto = vRetval.getViewTreeObserver();
        // The observer of a freshly inflated view is checked before use, because adding a listener
        // to an observer that is no longer alive throws `IllegalStateException`.
        if (vto.isAlive())
        {
            // Runs on every global layout pass, not just once, and applies the sizes only where a
            // view lacks them, so that applying them does not start another layout pass. By the
            // time it runs, the button and label fields below are assigned.
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = () ->
                    {
                        // All icon sizes come from the host activity, so nothing is resized while
                        // the fragment is detached from it.
                        if (_activity == null)
                        {
                            return;
                        }

                        //region Top Buttons

                        for (ImageButton button : new ImageButton[] { _saveLoadButton })
                        {
                            // The width comparison is the guard that stops repeated passes. Once
                            // the button's width equals `iconSizePx`, the loop leaves it alone.
                            // The `MATCH_PARENT` values given to the constructor are immediately
                            // overwritten by the two pixel sizes.
                            if (button != null && button.getLayoutParams().width != _activity.iconSizePx)
                            {
                                // Set consistent icon size
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                                params.width = _activity.iconSizePx;
                                params.height = _activity.iconSizePx;
                                button.setLayoutParams(params);
                            }
                        }

                        for (TextView textView : new TextView[] { _saveLoadTextView })
                        {
                            // The label is checked by height only, so once its height matches it
                            // is skipped, and its text size is not set again either.
                            if (textView != null && textView.getLayoutParams().height != _activity.iconLabelHeightPx)
                            {
                                // Set consistent bottom label height & text size
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                                params.height = _activity.iconLabelHeightPx;
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
                                textView.setLayoutParams(params);
                            }
                        }

                        //endregion Top Buttons
                    };
            vto.addOnGlobalLayoutListener(layoutListener);
            vRetval.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
            {
                @Override
                public void onViewAttachedToWindow(View v)
                {
                    // NOP
                }

                @Override
                public void onViewDetachedFromWindow(View v)
                {
                    // When the view leaves the window, both the layout listener and this attach
                    // listener are removed, so neither keeps a reference to the fragment through
                    // the captured lambda. If the view is attached again later, it no longer
                    // resizes its icons.
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    v.removeOnAttachStateChangeListener(this);
                }
            });
        }
        //endregion Pre-load UI config

        //region Top Buttons

        _saveLoadButton = vRetval.findViewById(R.id.dts_setup_load_save_imagebutton);
        if (_saveLoadButton != null)
        {
            _saveLoadButton.setOnClickListener(v ->
                    {
                        // Opens the load/save screen on top of this one.
                        _activity.pushFragment(R.layout.fragment_dts_setup_load);
                    }
            );
            // The label is looked up only when the button exists; otherwise it stays null and the
            // layout listener skips it.
            _saveLoadTextView = vRetval.findViewById(R.id.dts_setup_load_save_textview);
        }

        //endregion Top Buttons

        _editDetailsButton = vRetval.findViewById(R.id.dts_setup_edit_details_button);
        if (_editDetailsButton != null)
        {
            _editDetailsButton.setOnClickListener(v ->
                    {
                        // The button text always names what the next press will do. The analytics
                        // event is sent only when the details panel is being shown, and only if
                        // analytics is available.
                        if (_detailLinearLayout.getVisibility() == View.VISIBLE)
                        {
                            _editDetailsButton.setText(R.string.Button_EditDetails);
                            _detailLinearLayout.setVisibility(View.GONE);
                            _mainLinearLayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            _editDetailsButton.setText(R.string.Button_HideDetails);
                            _detailLinearLayout.setVisibility(View.VISIBLE);
                            _mainLinearLayout.setVisibility(View.GONE);

                            if (_mainViewModel.firebaseAnalytics != null)
                            {
                                _mainViewModel.sendEventWithCategory("screen view",
                                        "dts_setup_details", "dts_setup_details", null);
                            }
                        }
                    }
            );
        }

        // The reset asks for confirmation first; Cancel does nothing.
        Button button = vRetval.findViewById(R.id.dts_setup_reset_to_defaults_button);
        if (button != null)
        {
            button.setOnClickListener(v ->
                    {
                        if (_activity != null)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

                            builder.setTitle(R.string.Alert_ResetToDefaults_Title);
                            builder.setMessage(R.string.DTSSetup_Alert_ResetToDefaults_Message);

                            builder.setPositiveButton(R.string.Button_Reset, (dialog, which) ->
                                    {
                                        if (_activity != null)
                                        {
                                            // Passing null resets every property. That includes
                                            // the staging mode, tree mode, practice flag and
                                            // bracket flag, which a single-row Reset does not
                                            // touch.
                                            _activity.runOnUiThread(() -> resetProperty(null));
                                        }
                                    }
                            );
                            builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {});

                            builder.show();
                        }
                    }
            );
        }

        // The tree mode is stored as the `TREE_MODE` ordinal, which `updateUI` turns back into the
        // enum. This listener also runs when `updateUI` calls `check`, which simply writes the
        // same value back.
        _treeModeRadioGroup = vRetval.findViewById(R.id.dts_setup_tree_mode_radiogroup);
        if (_treeModeRadioGroup != null)
            _treeModeRadioGroup.setOnCheckedChangeListener((group, checkedId) ->
            {
                if (checkedId == R.id.dts_setup_tree_mode_pro_radiobutton)
                {
                    _activeSettings.set_treeConfiguration(GarmevelMessage.TREE_MODE.PRO_TREE.ordinal());
                }
                else if (checkedId == R.id.dts_setup_tree_mode_sportsman_radiobutton)
                {
                    _activeSettings.set_treeConfiguration(GarmevelMessage.TREE_MODE.SPORTSMAN_TREE.ordinal());
                }
            });

        // Each of the three staging buttons stores the matching `STAGE_MODE` ordinal. A checked id
        // not listed here leaves the stored mode unchanged.
        _stagingModeRadioGroup = vRetval.findViewById(R.id.dts_setup_staging_mode_radiogroup);
        if (_stagingModeRadioGroup != null)
            _stagingModeRadioGroup.setOnCheckedChangeListener((group, checkedId) ->
            {
                if (checkedId == R.id.dts_setup_staging_mode_pro_radiobutton)
                {
                    _activeSettings.set_stagingMode(GarmevelMessage.STAGE_MODE.NHRA_PRO_STAGE.ordinal());
                }
                else if (checkedId == R.id.dts_setup_staging_mode_ez_radiobutton)
                {
                    _activeSettings.set_stagingMode(GarmevelMessage.STAGE_MODE.HANDS_FREE_STAGE.ordinal());
                }
                else if (checkedId == R.id.dts_setup_staging_mode_hand_radiobutton)
                {
                    _activeSettings.set_stagingMode(GarmevelMessage.STAGE_MODE.MANUAL_HAND_STAGE.ordinal());
                }
            });

        _practiceModeCheckBox = vRetval.findViewById(R.id.dts_setup_enable_practice_checkbox);
        if (_practiceModeCheckBox != null)
            _practiceModeCheckBox.setOnCheckedChangeListener((view, checked) ->
            {
                // Checking practice forces bracket off in both the model and the checkbox.
                // Unchecking the bracket box then runs its listener with `checked` false, which
                // only sets bracket to false again, so the two listeners do not loop.
                _activeSettings.set_practice(checked);
                if (checked)
                {
                    _activeSettings.set_bracket(false);
                    _bracketModeCheckBox.setChecked(false);
                }
            });

        _bracketModeCheckBox = vRetval.findViewById(R.id.dts_setup_enable_bracket_checkbox);
        if (_bracketModeCheckBox != null)
            _bracketModeCheckBox.setOnCheckedChangeListener((view, checked) ->
            {
                // This mirrors the practice listener: checking bracket clears practice.
                _activeSettings.set_bracket(checked);
                if (checked)
                {
                    _activeSettings.set_practice(false);
                    _practiceModeCheckBox.setChecked(false);
                }
            });

        //
        // Set up the distance spinner
        _distanceSpinner = vRetval.findViewById(R.id.dts_setup_distance_spinner);
        if (_distanceSpinner != null)
        {
            // The nine labels are added in `DTSDistance` order, so each spinner position equals
            // that enum's ordinal.
            ArrayList<String> items = new ArrayList<>();
            items.add(StringUtil.loc(R.string.DTSSetup_DistanceSelect_EighthMile16Scale));
            items.add(StringUtil.loc(R.string.DTSSetup_DistanceSelect_EighthMile10Scale));
            items.add(StringUtil.loc(R.string.DTSSetup_DistanceSelect_EighthMile8Scale));
            items.add(StringUtil.loc(R.string.DTSSetup_DistanceSelect_EighthMile4Scale));
            items.add(StringUtil.loc(R.string.DTSSetup_DistanceSelect_QuarterMile16Scale));
            items.add(StringUtil.loc(R.string.DTSSetup_DistanceSelect_QuarterMile10Scale));
            items.add(StringUtil.loc(R.string.DTSSetup_DistanceSelect_QuarterMile8Scale));
            items.add(StringUtil.loc(R.string.DTSSetup_DistanceSelect_QuarterMile4ThScale));
            items.add(StringUtil.loc(R.string.DTSSetup_DistanceSelect_Custom_Title));

            ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            _distanceSpinner.setAdapter(adapter);

            _distanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                // ---------------------------------------------------------------------------
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                // ---------------------------------------------------------------------------
                {
                    //
                    // Map the selected position to its distance; some positions share a distance.
                    switch (position)
                    {
                        // Positions 0 to 7 write exactly the value `_distanceLengths` holds at
                        // that index, which lets `onResume` map the stored distance back to a
                        // position. `_link.activeDTSSettings` is the object `_activeSettings` also
                        // refers to.
                        case 0: // 1/8 Mile @ 1/16th-Scale
                            _link.activeDTSSettings.set_distance(41.25f);
                            break;

                        case 1: // 1/8 mile @ 1/10th-scale
                            _link.activeDTSSettings.set_distance(66.0f);
                            break;

                        case 2: // 1/8 mile @ 1/8-scale
                        case 4: // 1/4 mile @ 1/16th-scale
                            _link.activeDTSSettings.set_distance(82.5f);
                            break;

                        case 3: // 1/8 mile @ 1/4-Scale
                        case 6: // 1/4 mile @ 1/8-scale
                            _link.activeDTSSettings.set_distance(165.0f);
                            break;

                        case 5: // 1/4 mile @ 1/10-Scale
                            _link.activeDTSSettings.set_distance(132.0f);
                            break;

                        //1/4 mile @ 1/4-Scale
                        case 7:
                            _link.activeDTSSettings.set_distance(330.0f);
                            break;

                        case 8: // custom
                            // Relabel the custom entry
                            String localizedFormatString = StringUtil.loc(R.string.Android_Label_CustomDistance);
                            String formattedLocalizedString = String.format("%s:", localizedFormatString);
                            items.set(position, formattedLocalizedString);
                            break;
                    }

                    // The commit runs for every selection, including custom, where nothing in the
                    // settings changed.
                    ManagedObjectContext.sharedContext.commitChanges();
                }

                // ---------------------------------------------------------------------------
                @Override
                public void onNothingSelected(AdapterView<?> parent)
                // ---------------------------------------------------------------------------
                {
                    // NOP
                }
            });
        }

        ListView listView = vRetval.findViewById(R.id.dts_setup_detail_listview);

        if (listView != null)
        {
            _itemAdapter = new ItemAdapter(getContext(), _listItems);
            listView.setAdapter(_itemAdapter);

            listView.setOnItemClickListener((parent, view, position, id) ->
                    {
                        // The clicked row selects both the item and the property by the same
                        // position. This holds only because `reloadProperties` adds the rows in
                        // `DTSProperty` order.
                        _selectedItem = _listItems.get(position);
                        _selectedProperty = DTSProperty.values()[position];
                        int iMinCharsAllowed = 0;

                        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                        // The hint is the row's detail with " " plus the localized seconds word
                        // removed. With that word written as s, "2.50 s" becomes "2.50". A No
                        // Limit row keeps the No Limit label as its hint.
                        String hint = _selectedItem.detail;
                        if (hint.contains(" " + StringUtil.loc(R.string.Time_Second_Plural)))
                        {
                            hint = hint.replace(" " + StringUtil.loc(R.string.Time_Second_Plural), "");
                        }

                        final EditText input = new EditText(_activity);
                        // Numeric rows get a decimal number keyboard. For the track name this
                        // input type is replaced by capitalized text input, and the digit filter
                        // below is skipped.
                        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                        // Only start and pre-stage times offer "no limit"; the other fields offer a reset instead
                        if (_selectedProperty == DTSProperty.ePropertyStartTime || _selectedProperty == DTSProperty.ePropertyPreStagingTime)
                        {
                            // A value of 1 later selects a No Limit neutral button; 0 selects a
                            // Reset button for the single property.
                            iMinCharsAllowed = 1;
                        }
                        else if (_selectedProperty == DTSProperty.ePropertyHandsFreeStageTime)
                        {
                            iMinCharsAllowed = 0;
                        }
                        else if (_selectedProperty == DTSProperty.ePropertyHandStageTime)
                        {
                            iMinCharsAllowed = 0;
                        }
                        else if (_selectedProperty == DTSProperty.ePropertyRaceTime)
                        {
                            iMinCharsAllowed = 0;
                        }
                        else if (_selectedProperty == DTSProperty.ePropertyTrackName)
                        {
                            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        }

                        builder.setTitle(_selectedItem.title);
                        input.setHint(hint);

                        if (_selectedProperty != DTSProperty.ePropertyTrackName)
                        {
                            // Restricts typing to digits, comma and period, so either decimal
                            // separator can be entered whatever the locale.
                            input.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
                        }

                        builder.setView(input);

                        builder.setPositiveButton(R.string.Button_Save, (dialog, which) ->
                                {
                                    Editable editable = input.getText();
                                    if (editable != null)
                                    {
                                        String szValue = editable.toString();
                                        // Saving empty text changes nothing; the dialog just
                                        // closes.
                                        if (!szValue.isEmpty())
                                        {
                                            String szRawValue = szValue;
                                            // Starting value before the input is parsed.
                                            float value = 0.0f;

                                            // A comma becomes a period first. Text that then
                                            // contains a period is parsed with the English format,
                                            // where a period is the decimal separator, so "2,5"
                                            // becomes "2.5" and then 2.5. Text without a period,
                                            // such as "3", is parsed with the default locale.
                                            szValue = szValue.replace(',', '.');

                                            try
                                            {
                                                NumberFormat formatter = NumberFormat.getInstance();

                                                if (szValue.contains("."))
                                                {
                                                    formatter = NumberFormat.getInstance(Locale.ENGLISH);
                                                }

                                                // `NumberFormat.parse` reads a number from the start
                                                // of the text and ignores what follows, so "3.5x"
                                                // gives 3.5. It throws only when the text does not
                                                // begin with a number.
                                                Number number = formatter.parse(szValue);
                                                if (number != null)
                                                {
                                                    value = number.floatValue();
                                                }
                                            }
                                            catch (ParseException e)
                                            {
                                                // A track name is not numeric, so a parse failure is expected there.
                                                if (_selectedProperty != DTSProperty.ePropertyTrackName)
                                                {
                                                    // For a numeric property, a failed parse is logged
                                                    // and recorded to Crashlytics, and the return leaves
                                                    // the settings unchanged.
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    return;
                                                }
                                            }

                                            // Exactly one branch applies, chosen by the property
                                            // captured when the row was clicked. The display time
                                            // is saved here like the other numeric values.
                                            if (_selectedProperty == DTSProperty.ePropertyStartTime)
                                            {
                                                _activeSettings.set_startTime(value);
                                            }
                                            else if (_selectedProperty == DTSProperty.ePropertyPreStagingTime)
                                            {
                                                _activeSettings.set_preStageTime(value);
                                            }
                                            else if (_selectedProperty == DTSProperty.ePropertyHandsFreeStageTime)
                                            {
                                                _activeSettings.set_handsFreeStageTime(value);
                                            }
                                            else if (_selectedProperty == DTSProperty.ePropertyHandStageTime)
                                            {
                                                _activeSettings.set_handStageTime(value);
                                            }
                                            else if (_selectedProperty == DTSProperty.ePropertyRaceTime)
                                            {
                                                _activeSettings.set_raceTime(value);
                                            }
                                            else if (_selectedProperty == DTSProperty.ePropertyDisplayTime)
                                            {
                                                _activeSettings.set_displayTime(value);
                                            }
                                            else if (_selectedProperty == DTSProperty.ePropertyTrackName)
                                            {
                                                // The track name is stored as typed, before the
                                                // comma replacement, and is written to preferences
                                                // straight away rather than waiting for `onStop`.
                                                _currentTrackName = szRawValue;

                                                if (_activity != null)
                                                {
                                                    _mainViewModel.sharedSettings.edit().putString("kKey_DTS_Setting_TrackName", _currentTrackName).apply();
                                                }
                                            }

                                            // Inside this lambda `this` is still the fragment, so
                                            // `updateUI` redraws the controls and rebuilds the
                                            // list with the committed value.
                                            ManagedObjectContext.sharedContext.commitChanges();

                                            if (_activity != null)
                                            {
                                                _activity.runOnUiThread(this::updateUI);
                                            }
                                        }
                                    }
                                }
                        );
                        // Start time and pre-stage time get No Limit. Every other row, including
                        // display time and track name, gets a Reset that restores only that
                        // property from the defaults.
                        if (iMinCharsAllowed <= 0)
                        {
                            builder.setNeutralButton(R.string.Button_Reset, (dialog, which) -> resetProperty(_selectedProperty));
                        }
                        else
                        {
                            builder.setNeutralButton(R.string.Label_NoLimit, (dialog, which) ->
                                    {
                                        if (_selectedProperty == DTSProperty.ePropertyStartTime)
                                        {
                                            // -1.0 marks "no limit". `reloadProperties` shows the
                                            // No Limit label for any negative start or pre-stage
                                            // time.
                                            _activeSettings.set_startTime(-1.0f);
                                        }
                                        else if (_selectedProperty == DTSProperty.ePropertyPreStagingTime)
                                        {
                                            _activeSettings.set_preStageTime(-1.0f);
                                        }

                                        ManagedObjectContext.sharedContext.commitChanges();

                                        if (_activity != null)
                                        {
                                            _activity.runOnUiThread(this::updateUI);
                                        }
                                    }
                            );
                        }
                        builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {});

                        builder.show();
                    }
            );
        }

        // The main panel starts visible.
        _mainLinearLayout = vRetval.findViewById(R.id.dts_setup_main_linearlayout);
        if (_mainLinearLayout != null)
        {
            _mainLinearLayout.setVisibility(View.VISIBLE);
        }

        // The detail panel starts hidden, so the first press of the edit-details button shows it.
        _detailLinearLayout = vRetval.findViewById(R.id.dts_setup_detail_linearlayout);
        _detailLinearLayout.setVisibility(View.GONE);

        return vRetval;
    }

    // ---------------------------------------------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    // ---------------------------------------------------------------------------
    {
        super.onViewCreated(view, savedInstanceState);

        // Every control listener writes through `_activeSettings`, so it has to be assigned before
        // the user can interact with the controls.
        _activeSettings = _link.activeDTSSettings;
        // A separate default configuration that `resetProperty` copies from; it is created once
        // for each view creation.
        _defaultModeSettings = TLDTSModeSettings.defaultConfiguration();
    }

    // ---------------------------------------------------------------------------
    @Override
    public void onStart()
    // ---------------------------------------------------------------------------
    {
        super.onStart();

        // The localized default replaces the field's literal initial value. The stored name may be
        // null if none was ever saved.
        _defaultTrackName = StringUtil.loc(R.string.DTS_DefaultTrackName);
        _currentTrackName = _mainViewModel.sharedSettings.getString("kKey_DTS_Setting_TrackName", null);
    }

    // ---------------------------------------------------------------------------
    @Override
    public void onStop()
    // ---------------------------------------------------------------------------
    {
        super.onStop();

        // Only a non-empty name is written back, so a cleared or never-set name leaves the
        // preference as it was.
        if (_currentTrackName != null && !_currentTrackName.isEmpty())
        {
            _mainViewModel.sharedSettings.edit().putString("kKey_DTS_Setting_TrackName", _currentTrackName).apply();
            _mainViewModel.sharedSettings.edit().apply();
        }

        // Pending changes to the settings are committed whenever the fragment stops.
        ManagedObjectContext.sharedContext.commitChanges();
    }

    // ---------------------------------------------------------------------------
    @Override
    public void onResume()
    // ---------------------------------------------------------------------------
    {
        super.onResume();

        // The settings are re-read on each resume, so the screen shows whatever object `_link`
        // holds now.
        _activeSettings = _link.activeDTSSettings;
        reloadProperties();

        float distance = _activeSettings.get_distanceValue();
        double rawDistance = (double) distance;
        float dDistanceInt = (float) Math.floor(rawDistance);
        BigDecimal bigDecForm = BigDecimal.valueOf(rawDistance);
        BigDecimal decPart = bigDecForm.divideAndRemainder(BigDecimal.ONE)[1];
        float finalDistValue = decPart.floatValue();

        // Select the matching preset distance, or custom when none matches
        int index = DTSDistance.eDistance_Custom.ordinal();
        // Floats are compared exactly and the last match wins. 82.5 appears at indices 2 and 4 and
        // selects 4; 165.0 appears at 3 and 6 and selects 6. A value such as 100.0 matches nothing
        // and keeps custom, index 8.
        for (int i = 0; i < (_distanceLengths.length); i++)
        {
            if (distance == _distanceLengths[i])
            {
                index = i;
            }
        }
        // If this changes the selection, the spinner listener runs and writes back that position's
        // distance. For positions 0 to 7 that equals the stored value; for custom nothing is
        // written.
        _distanceSpinner.setSelection(index);

        // `updateUI` calls `reloadProperties` again, so the list is built twice on resume.
        updateUI();
    }

    // ---------------------------------------------------------------------------
    @Override
    public void onDestroy()
    // ---------------------------------------------------------------------------
    {
        super.onDestroy();
    }

    // endregion Lifecycle Methods

    // region Private Methods

    // -----------------------------------------------------------------------------
    private void reloadProperties()
    // -----------------------------------------------------------------------------
    {
        // The list is rebuilt from scratch, with seven rows added in `DTSProperty` order. The
        // click handler relies on that order.
        if (_itemAdapter != null)
        {
            _itemAdapter.clear();
        }
        _listItems.clear();

        String szSecond = StringUtil.loc(R.string.Time_Second_Plural);

        // Start Time
        float startTime = _activeSettings.get_startTimeValue();
        // Uses the default locale, so 2.5 shows as "2.50 s" in an English locale and as "2,50 s"
        // in one that uses a comma. The save handler accepts both forms.
        String szDetail = String.format(Locale.getDefault(),"%1.2f %s", startTime, szSecond);
        // Only the start and pre-stage rows check for the negative no-limit marker. The other
        // timing rows always print their number.
        if (startTime < 0.0f)
        {
            szDetail = StringUtil.loc(R.string.Label_NoLimit);
        }
        Item item = new Item(_activity,  // context
                DTSProperty.ePropertyStartTime, // property
                StringUtil.loc(R.string.Label_StartTime), // title
                szDetail // detail
        );
        _listItems.add(item);

        // Pre-Stage Time
        float preTime = _activeSettings.get_preStageTimeValue();
        szDetail = String.format(Locale.getDefault(),"%1.2f %s", preTime, szSecond);
        if (preTime < 0.0f)
        {
            szDetail = StringUtil.loc(R.string.Label_NoLimit);
        }
        item = new Item(_activity,  // context
                DTSProperty.ePropertyPreStagingTime, // property
                StringUtil.loc(R.string.Label_PrestageTime), // title
                szDetail // detail
        );
        _listItems.add(item);

        // Hands-Free (EZ) Stage Time
        float handsFreeTime = _activeSettings.get_handsFreeStageTimeValue();
        szDetail = String.format(Locale.getDefault(),"%1.2f %s", handsFreeTime, szSecond);
        item = new Item(_activity,  // context
                DTSProperty.ePropertyHandsFreeStageTime, // property
                StringUtil.loc(R.string.Label_EZStageTime), // title
                szDetail // detail
        );
        _listItems.add(item);

        // Hand Stage Time
        float handTime = _activeSettings.get_handStageTimeValue();
        szDetail = String.format(Locale.getDefault(),"%1.2f %s", handTime, szSecond);
        item = new Item(_activity,  // context
                DTSProperty.ePropertyHandStageTime, // property
                StringUtil.loc(R.string.Label_HandStageTime), // title
                szDetail // detail
        );
        _listItems.add(item);

        // Race Time
        float raceTime = _activeSettings.get_raceTimeValue();
        szDetail = String.format(Locale.getDefault(),"%1.2f %s", raceTime, szSecond);
        item = new Item(_activity,  // context
                DTSProperty.ePropertyRaceTime, // property
                StringUtil.loc(R.string.Label_RaceTime), // title
                szDetail // detail
        );
        _listItems.add(item);

        // Display Time
        float distrpyTime = _activeSettings.get_displayTimeValue();
        szDetail = String.format(Locale.getDefault(),"%1.2f %s", distrpyTime, szSecond);
        item = new Item(_activity,  // context
                DTSProperty.ePropertyDisplayTime,   // property
                StringUtil.loc(R.string.Label_DisplayTime), // title
                szDetail                            // detail
        );
        _listItems.add(item);

        // A missing or empty track name shows the default name, which the dialog then offers as
        // its hint.
        szDetail = _currentTrackName;
        if (szDetail == null || szDetail.isEmpty())
        {
            szDetail = _defaultTrackName;
        }

        item = new Item(_activity,  // context
                DTSProperty.ePropertyTrackName,   // property
                StringUtil.loc(R.string.Label_TrackName), // title
                szDetail                            // detail
        );
        _listItems.add(item);

        if (_itemAdapter != null)
        {
            // The adapter is notified only after all seven rows are added.
            _itemAdapter.notifyDataSetChanged();
        }
    }

    // -----------------------------------------------------------------------------
    private void updateUI()
    // -----------------------------------------------------------------------------
    {
        int intStatingMode = _activeSettings.get_stagingModeValue();
        // The staging and tree modes are stored as enum ordinals. A stored value outside the
        // enum's range throws here, and reordering GarmevelMessage's enums changes the meaning of
        // values already saved.
        GarmevelMessage.STAGE_MODE stagingMode = GarmevelMessage.STAGE_MODE.values()[intStatingMode];

        int intTreeMode = _activeSettings.get_treeConfigurationValue();
        GarmevelMessage.TREE_MODE treeMode = GarmevelMessage.TREE_MODE.values()[intTreeMode];

        // Reflect the active practice/bracket settings
        _practiceModeCheckBox.setChecked(_activeSettings.get_practiceValue());
        _bracketModeCheckBox.setChecked(_activeSettings.get_bracketValue());

        // Exactly one staging button is checked for each of the three known modes. Any other mode
        // leaves the group as it was.
        if (stagingMode == GarmevelMessage.STAGE_MODE.NHRA_PRO_STAGE)
        {
            _stagingModeRadioGroup.check(R.id.dts_setup_staging_mode_pro_radiobutton);
        }
        else if (stagingMode == GarmevelMessage.STAGE_MODE.HANDS_FREE_STAGE)
        {
            _stagingModeRadioGroup.check(R.id.dts_setup_staging_mode_ez_radiobutton);
        }
        else if (stagingMode == GarmevelMessage.STAGE_MODE.MANUAL_HAND_STAGE)
        {
            _stagingModeRadioGroup.check(R.id.dts_setup_staging_mode_hand_radiobutton);
        }

        if (treeMode == GarmevelMessage.TREE_MODE.PRO_TREE)
        {
            _treeModeRadioGroup.check(R.id.dts_setup_tree_mode_pro_radiobutton);
        }
        else if (treeMode == GarmevelMessage.TREE_MODE.SPORTSMAN_TREE)
        {
            _treeModeRadioGroup.check(R.id.dts_setup_tree_mode_sportsman_radiobutton);
        }

        // Ending with a list rebuild means every caller of `updateUI`, whether a save, No Limit or
        // reset, refreshes both the controls and the detail rows.
        reloadProperties();
    }

    // -----------------------------------------------------------------------------
    private void resetProperty(DTSProperty property)
    // -----------------------------------------------------------------------------
    {
        // A null property resets every field. A specific property resets only its own field, using
        // values from `_defaultModeSettings`.
        if (property == null || property == DTSProperty.ePropertyStartTime)
        {
            _activeSettings.set_startTime(_defaultModeSettings.get_startTimeValue());
        }
        if (property == null || property == DTSProperty.ePropertyPreStagingTime)
        {
            _activeSettings.set_preStageTime(_defaultModeSettings.get_preStageTimeValue());
        }
        if (property == null || property == DTSProperty.ePropertyHandsFreeStageTime)
        {
            _activeSettings.set_handsFreeStageTime(_defaultModeSettings.get_handsFreeStageTimeValue());
        }
        if (property == null || property == DTSProperty.ePropertyHandStageTime)
        {
            _activeSettings.set_handStageTime(_defaultModeSettings.get_handStageTimeValue());
        }
        if (property == null || property == DTSProperty.ePropertyRaceTime)
        {
            _activeSettings.set_raceTime(_defaultModeSettings.get_raceTimeValue());
        }
        if (property == null || property == DTSProperty.ePropertyDisplayTime)
        {
            _activeSettings.set_displayTime(_defaultModeSettings.get_displayTimeValue());
        }
        if (property == null || property == DTSProperty.ePropertyTrackName)
        {
            // Resetting the track name stores the localized default, both in the field and in
            // preferences.
            _currentTrackName = _defaultTrackName;

            if (_activity != null)
            {
                _mainViewModel.sharedSettings.edit().putString("kKey_DTS_Setting_TrackName", _currentTrackName).apply();
            }
        }

        // Only a full reset restores the staging mode, tree mode, practice flag and bracket flag.
        // The single-row Reset button never reaches this block.
        if (property == null)
        {
            _activeSettings.set_stagingMode(_defaultModeSettings.get_stagingModeValue());
            _activeSettings.set_treeConfiguration(_defaultModeSettings.get_treeConfigurationValue());
            _activeSettings.set_practice(_defaultModeSettings.get_practiceValue());
            _activeSettings.set_bracket(_defaultModeSettings.get_bracketValue());
        }

        ManagedObjectContext.sharedContext.commitChanges();

        if (_activity != null)
        {
            // `runOnUiThread` runs the redraw at once when called on the UI thread, such as from a
            // dialog button, and posts it otherwise.
            _activity.runOnUiThread(this::updateUI);
        }
    }

    // endregion Private Methods
}
