/*
 * Lists the saved DTS mode-setting configurations and lets the user load, delete or save them.
 * reloadData fetches the filed configurations into _configurationsArray and copies their names
 * into _listItems, which the ItemAdapter displays, so a list position indexes both collections.
 * Tapping a row asks for confirmation, then clones that configuration into the link's active
 * settings, commits it and pops the screen. A long press asks for confirmation, then deletes the
 * configuration and reloads the list. The nav bar action asks for a name and saves the current
 * active settings as a new configuration; each change goes through the shared managed object
 * context's commitChanges.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;

public class DTSSetupLoadFragment
    extends GarmevelFragment
    implements NavBar.NavBarDelegate {

    // MARK: - Class Properties

    public static class Item {
        // MARK: - Class Item Properties

        protected final Context context;

        /**
         * Configuration name shown as the row's title; the row holds no other data.
         */
        protected final String title;

        // MARK: - Class Item Constructor

        public Item(Context context, String title) {
            super();

            this.context = context;
            this.title = title;

        }
    }

    /**
     * Builds one row per Item using the item_dts_setup_detail layout; the item list is held by
     * ItemArrayWrapper.
     */
    public static class ItemAdapter extends ItemArrayWrapper<Item> {
        public ItemAdapter(Context context, ArrayList<Item> items) {
            super(context, items);
        }
        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // If the item at this position is null, the incoming convertView is returned without
            // change.
            Item item = items.get(position);
            if (item != null) {
                // Each call inflates a fresh row. The detail text view is set to an empty string,
                // so only the configuration name is shown.
                convertView = inflater.inflate(R.layout.item_dts_setup_detail, parent, false);
                TextView textView = convertView.findViewById(R.id.item_dts_setup_detail_title_textview);
                if (textView != null) {
                    textView.setText(item.title);
                }
                textView = convertView.findViewById(R.id.item_dts_setup_detail_detail_textview);
                if (textView != null) {
                    textView.setText("");
                }
            }

            return convertView;
        }
    }

    // MARK: - DTS Setup Load Property

    final ArrayList<Item> _listItems = new ArrayList<>();

    /**
     * Filled by reloadData and possibly null. Its order matches _listItems, so a clicked list
     * position is used directly as an index here.
     */
    TLDTSModeSettings[] _configurationsArray;

    private ItemAdapter _itemAdapter = null;

    /**
     * Records the tapped or long-pressed position so that the dialog's button handler, which runs
     * later, can find the same configuration.
     */
    private int _selectedConfigurationIndex = 0;

    // MARK: - DTS Setup Load Constructor

    public DTSSetupLoadFragment() {

        super();

        _titleResourceId = R.string.Title_DTSConfiguration;
        _trackingTitle = "dts_setup_config";

    }

    // MARK: - Fragment Lifecycle Methods

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_dts_setup_load, container, false);

        final ListView configurationListView = view.findViewById(R.id.dts_setup_configuration_listview);
        if (configurationListView != null) {

            // The adapter is built over _listItems. reloadData refills that list and calls
            // notifyDataSetChanged to update the rows.
            _itemAdapter = new ItemAdapter(getContext(), _listItems);
            configurationListView.setAdapter(_itemAdapter);
            configurationListView.setOnItemClickListener((parent, view1, position, id) -> {

                _selectedConfigurationIndex = position;

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);

                dialogBuilder.setTitle(R.string.DTSConfiguration_Alert_LoadDTSSettings_Title);
                // Puts the chosen configuration's name into the localized confirmation message.
                dialogBuilder.setMessage(String.format(StringUtil.loc(R.string.DTSConfiguration_Alert_LoadDTSSettings_Message), _configurationsArray[position].get_name()));
                dialogBuilder.setPositiveButton(R.string.Button_Load, (dialog, which) -> {

                    // Add the settings to the currently active settings
                    // clone() and save...

                    TLDTSModeSettings sourceSettings = _configurationsArray[_selectedConfigurationIndex];
                    // The filed configuration is cloned, not assigned, so the filed copy is left
                    // unchanged. If the clone comes back null, nothing is applied and the screen
                    // stays open.
                    TLDTSModeSettings clonedSettings = (TLDTSModeSettings) ManagedObjectContext.sharedContext.cloneSingleObjectAttributes(sourceSettings);
                    if (clonedSettings != null) {
                        // The clone's visible-file flag is cleared; configurations saved through
                        // handleAction set it to true.
                        clonedSettings.set_visibleFile(false);

                        _link.activeDTSSettings = clonedSettings;

                        // Commits the new active settings before the screen is popped.
                        ManagedObjectContext.sharedContext.commitChanges();

                        if (_activity !=  null) {
                            // Pops back on the UI thread. Any exception is printed and recorded to
                            // Crashlytics instead of crashing the app.
                            _activity.runOnUiThread(() -> {
                                try {
                                    _activity.getSupportFragmentManager().popBackStack();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            });
                        }
                    }
                });
                dialogBuilder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {

                    // Do nothing...

                });
                dialogBuilder.show();

            });

            // Returning true consumes the long click, so the regular item click listener does not
            // also fire and open the load dialog.
            configurationListView.setOnItemLongClickListener((parent, view12, position, id) -> {

                if (_activity !=  null) {
                    _selectedConfigurationIndex = position;

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);

                    dialogBuilder.setTitle(R.string.Android_Alert_Title_DeleteDTSConfiguration);
                    dialogBuilder.setMessage(String.format(StringUtil.loc(R.string.Android_Alert_Message_DeleteItem), _configurationsArray[position].get_name()));
                    dialogBuilder.setPositiveButton(R.string.Button_Delete, (dialog, which) -> {

                        TLDTSModeSettings currentSettings = _configurationsArray[_selectedConfigurationIndex];
                        // Deletes the configuration and commits. reloadData then rebuilds both the
                        // array and the list, keeping positions aligned.
                        ManagedObjectContext.sharedContext.deleteObject(currentSettings);
                        ManagedObjectContext.sharedContext.commitChanges();

                        if (_activity != null) {
                            _activity.runOnUiThread(this::reloadData);
                        }
                    });
                    dialogBuilder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {

                        // Do nothing...

                    });
                    dialogBuilder.show();
                }

                return true;
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume so this fragment takes back the nav bar's Save action and delegate
        // when it returns to the front. The data is reloaded for the same reason.
        _activity.navBar.setActionText(R.string.Button_Save);
        _activity.navBar.setDelegate(this);

        reloadData();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    // MARK: - Data Reload Method

    private void reloadData() {

        // Get the current file configurations
        _configurationsArray = TLDTSModeSettings.allFiledConfigurations();

        // _itemAdapter is null until onCreateView has found the list view, so the clear and notify
        // steps are skipped before then.
        if (_itemAdapter != null) {
            _itemAdapter.clear();
        }

        _listItems.clear();

        if (_configurationsArray != null) {
            for (TLDTSModeSettings configuration : _configurationsArray) {
                // Each row uses the activity as its context and the configuration's name as its
                // title.
                _listItems.add(new Item(_activity, configuration.get_name()));
            }
        }

        if (_itemAdapter != null) {
            _itemAdapter.notifyDataSetChanged();
        }

    }

    // MARK: - NavBarDelegate Methods

    @Override
    public void handleAction() {

        // Save configuration action

        if (_activity == null) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);

        // The text field is built in code and used as the whole dialog body. The hint doubles as
        // the default name.
        final EditText input = new EditText(_activity);
        dialogBuilder.setTitle(R.string.DTSConfiguration_Alert_EditConfigurationName_Title);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setHint(R.string.DTSModeSettings_DTSSettings);
        dialogBuilder.setView(input);
        dialogBuilder.setPositiveButton(R.string.Button_Save, (dialog, which) -> {

            String configurationName;
            Editable configurationNameEditable = input.getText();
            if (configurationNameEditable != null) {
                configurationName = configurationNameEditable.toString();

                // A blank entry falls back to the hint text. For example, if OK is pressed with an
                // empty field, the configuration is named with the DTSModeSettings_DTSSettings
                // string. The second check still skips saving if that text is empty too.
                if (configurationName.isEmpty()) {
                    configurationName = input.getHint().toString();
                }

                if (!configurationName.isEmpty()) {

                    TLDTSModeSettings currentSettings = _link.activeDTSSettings;
                    // Without active settings nothing is created, and the dialog simply closes.
                    if (currentSettings != null) {
                        // Create a new configuration...
                        TLDTSModeSettings configuration = TLDTSModeSettings.createConfigurationWithName(configurationName);

                        // The new configuration is marked visible and then given each value copied
                        // from the active settings, field by field.
                        configuration.set_visibleFile(true);
                        configuration.set_stagingMode(currentSettings.get_stagingModeValue());
                        configuration.set_treeConfiguration(currentSettings.get_treeConfigurationValue());
                        configuration.set_displayTime(currentSettings.get_displayTimeValue());
                        configuration.set_startTime(currentSettings.get_startTimeValue());
                        configuration.set_handStageTime(currentSettings.get_handStageTimeValue());
                        configuration.set_handsFreeStageTime(currentSettings.get_handsFreeStageTimeValue());
                        configuration.set_preStageTime(currentSettings.get_preStageTimeValue());
                        configuration.set_practice(currentSettings.get_practiceValue());
                        configuration.set_bracket(currentSettings.get_bracketValue());
                        configuration.set_distance(currentSettings.get_distanceValue());
                        configuration.set_raceTime(currentSettings.get_raceTimeValue());

                        // Commits the new configuration, then reloads so it appears in the list.
                        ManagedObjectContext.sharedContext.commitChanges();

                        if (_activity != null) {
                            _activity.runOnUiThread(this::reloadData);
                        }

                    }
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {

            // Do nothing...

        });
        dialogBuilder.show();

    }

    /**
     * No-op; this screen adds nothing of its own on back.
     */
    @Override
    public void handleBack() {
        // Back action
    }

}
