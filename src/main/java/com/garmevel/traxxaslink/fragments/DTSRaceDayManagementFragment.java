/*
 * Lets the user choose which stored racers enter a new race-day tournament, add or remove racers,
 * set qualifying and seeding, and then build the tournament. The selection lives in
 * _racerSelectedLookup, keyed by racer guid. reloadData rebuilds the racer array and the parallel
 * row list from TLDTSRacer.allRacers() and marks each row by looking it up in that map. onStart
 * fills the selection from the guid set saved in shared settings, onStop writes it back, and
 * onResume reloads the list. Every selection change re-checks two caps: at most 32 racers in
 * total, and at most 16 when pro seeding is chosen without qualifying. Creating a tournament needs
 * at least three selected racers.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings;
import com.garmevel.traxxaslink.traxxasdb.TLDTSRacer;
import com.garmevel.traxxaslink.traxxasdb.TLDTSTournament;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Row position n, _racerArray[n] and _listItems.get(n) all refer to the same racer, because
 * reloadData builds both from one array in one pass; the click handlers depend on that alignment.
 */
public class DTSRaceDayManagementFragment extends GarmevelFragment
        {

//----------------------------------------------------------------------------------------------------------------------
public DTSRaceDayManagementFragment()
    {
    super();

    // Passes the screen title resource and tracking name on to the GarmevelFragment base class,
    // which reads these fields.
    _titleResourceId = R.string.Title_RaceDayManagment;
    _trackingTitle = "dts_race_day_management";
    }
//----------------------------------------------------------------------------------------------------------------------
public static class Item
    {
    /**
     * A row snapshot: the racer plus whether it was selected when reloadData ran. It does not
     * follow later selection changes until the next reload.
     */
    protected final Context context;
    protected final TLDTSRacer racer;
    protected final boolean selected;


    public Item(@NonNull final Context ctx, @NonNull final TLDTSRacer r, boolean sel)
        {
        super();

        context = ctx;
        racer = r;
        selected = sel;
        }
    } // end of class Item
//----------------------------------------------------------------------------------------------------------------------
public static class ItemAdapter extends ItemArrayWrapper<Item>
        {
        /**
         * Adapter over the fragment's own _listItems list, so clearing and refilling that list in
         * reloadData changes what the list view shows.
         */
        public ItemAdapter(@NonNull final Context ctx, @NonNull final ArrayList<Item> items)
            {
            super(ctx, items);
            }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
            {
            // A row is drawn only when the item at this position is non-null; a null item returns
            // convertView exactly as it was passed in.
            final Item item = this.items.get(position);
            if (item != null)
                {
                // Each call inflates a new row layout rather than reusing convertView, so the row
                // always matches the current item's name and selected flag.
                convertView = this.inflater.inflate(R.layout.list_item_racer_selection, parent, false);
                if (convertView != null)
                    {
                    // Set the name.
                    TextView textView = (TextView)convertView.findViewById(R.id.list_item_racer_selection_name_textview);
                    if (textView != null)
                        {
                        textView.setText(item.racer.get_name());
                        }

                    // Set the image.
                    ImageView imageView = (ImageView)convertView.findViewById(R.id.list_item_racer_selection_imageview);
                    if (imageView != null)
                        {
                        // The selected flag gives a check icon and an unselected racer gives a
                        // cross, so the icon is the only per-row sign of selection.
                        if (item.selected)
                            {
                            imageView.setImageResource(R.drawable.common_icon_check);
                            }
                        else
                            {
                            imageView.setImageResource(R.drawable.common_icon_x);
                            }
                        }
                    }
                }
            return convertView;
            } // end of getView
        } // end of internal static class ItemAdapter
//----------------------------------------------------------------------------------------------------------------------
// Member variables.
private final ArrayList<Item> _listItems = new ArrayList<>();
private ItemAdapter _itemAdapter = null;
/**
 * Current selection, racer guid to racer. It may still hold guids that are not in _racerArray;
 * such entries are not counted by numberOfSelectedRacers but are saved by storeSelectedRacers.
 */
private final HashMap<String, TLDTSRacer> _racerSelectedLookup = new HashMap<>();
/**
 * Set by reloadData from TLDTSRacer.allRacers(). It stays null until the first reload, so
 * numberOfSelectedRacers and the click handlers need reloadData to have run first.
 */
private TLDTSRacer[] _racerArray;

/**
 * These view fields are looked up once in onCreateView; updateUI and the handlers use them without
 * null checks, so each layout id must exist.
 */
private Button _createButton;
private CheckBox _qualifyingCheckBox;
private Button _qualifyingNotificationButton;
private RadioGroup _seedingRadioGroup;
private RadioButton _proSeedingRadioButton;

private TextView _stagingTreeTextView;
private TextView _listLabelTextView;
//----------------------------------------------------------------------------------------------------------------------
@Override
public void onCreate(@Nullable Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    }
//----------------------------------------------------------------------------------------------------------------------
@Nullable
@Override
public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
    super.onCreateView(inflater, container, savedInstanceState); //required
    // If inflation yields null, no listeners are wired and null is returned.
    final View view = inflater.inflate(R.layout.fragment_dts_race_day_management, container, false);
    if (view != null)
        {
        // Create a reference to the list view.
        ListView listView = (ListView)view.findViewById(R.id.race_day_management_racer_listview);
        if (listView != null)
            {
            // Set the adapter.
            this._itemAdapter = new DTSRaceDayManagementFragment.ItemAdapter(getContext(), this._listItems);
            listView.setAdapter(this._itemAdapter);

            // Register a click handler.
            listView.setOnItemClickListener((parent, view1, position, id) ->
                {
                // Determine which racer object was clicked on.
                final TLDTSRacer racer = this._racerArray[position];

                // See if this racer is currently selected.
                TLDTSRacer selectedRacer = this._racerSelectedLookup.get(racer.get_guid());

                // Unselect this racer or add them to the list of selected racers.
                boolean doReload = true;
                // Counted before the tapped racer is added, so the caps below compare against the
                // count without this racer. For example, with 31 selected the count is 31 and the
                // 32nd is accepted; with 32 selected the 33rd is rejected.
                final int numberSelected = this.numberOfSelectedRacers();
                // A tap toggles selection. Deselecting is never limited; only adding a racer is
                // checked against the caps.
                if (selectedRacer != null)
                    {
                    // Deselect the racer.
                    this._racerSelectedLookup.remove(racer.get_guid());
                    }
                else
                    {
                    // Add the racer to the set.
                    this._racerSelectedLookup.put(racer.get_guid(), racer);

                    // See if the qualifying checkbox is checked or not.
                    final boolean isQualifyingChecked = this._qualifyingCheckBox.isChecked();

                    // See if limits have been reached.
                    if (numberSelected >= 32)
                        {
                        // Don't allow it.
                        this._racerSelectedLookup.remove(racer.get_guid());
                        // The racer was added a moment earlier and is removed again here. Skipping
                        // the reload is fine because the visible rows are unchanged.
                        doReload = false;

                        // Let the user know.
                        Toast.makeText(this._activity, R.string.RaceDayManagment_Toast_RaceDayLimit32, Toast.LENGTH_LONG).show();
                        }
                    else if (!isQualifyingChecked)
                        {
                        // Check what the user has selected for seeding.
                        final int checkedId = this._seedingRadioGroup.getCheckedRadioButtonId();
                        // The 16-racer cap applies only to pro seeding without qualifying. With
                        // qualifying on, or with sportsman seeding, only the 32 cap applies. For
                        // example, 16 selected plus pro seeding with qualifying off rejects the
                        // 17th racer.
                        if (checkedId == R.id.race_day_management_pro_seeding_radiobutton)
                            {
                            // See the new limit that would apply.
                            if (numberSelected >= 16)
                                {
                                // Don't allow it.
                                this._racerSelectedLookup.remove(racer.get_guid());
                                // Same rollback as the 32 cap: take the racer back out and leave
                                // the list as it is.
                                doReload = false;

                                // Let the user know.
                                Toast.makeText(this._activity, R.string.RaceDayManagment_Toast_ProSeedingLimit16, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                // Refresh the data in the list view and update.
                if ((doReload) && (this._activity != null))
                    {
                    // The reload rebuilds every row so the check or cross icon, the count label
                    // and the create button state all follow the new selection.
                    this._activity.runOnUiThread(this::reloadData);
                    }
                });

            // Long tap to delete a racer.
            listView.setOnItemLongClickListener((parent, view2, position, id) ->
                {
                // Returning true at the end consumes the long press, so it does not also fire the
                // plain item click that toggles selection.
                if (this._activity != null)
                    {
                    // Get the item for the seleted position.
                    final Item item = this._listItems.get(position);

                    // Determine which racer object was requested.
                    final TLDTSRacer racer = this._racerArray[position];

                    // Show dialog to verify that they want to delete it.
                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(this._activity);
                    aBuilder.setTitle(R.string.Android_Alert_Title_DeleteRacer);
                    // The message format takes the racer's name as its single argument.
                    aBuilder.setMessage(String.format(StringUtil.loc(R.string.Android_Alert_Message_DeleteItem), item.racer.get_name()));
                    aBuilder.setPositiveButton(R.string.Button_Delete, (dialog, which) ->
                        {
                        // Remove racer from selection list.
                        this._racerSelectedLookup.remove(racer.get_guid());

                        // Mark the object for deletion.
                        final ManagedObjectContext moc = ManagedObjectContext.sharedContext;
                        // The racer is not removed from storage here. It is renamed, committed,
                        // and dropped from the selection; the next reload lists whatever allRacers
                        // returns.
                        racer.set_name("[deleted]");
                        // Commits the rename through the shared context before the list reloads.
                        moc.commitChanges();

                        // Refresh the list view.
                        if (this._activity != null)
                            {
                            this._activity.runOnUiThread(this::reloadData);
                            }
                        });
                    // The negative button is given an empty handler.
                    aBuilder.setNegativeButton(R.string.Button_Cancel, (dialog, which) ->
                        {
                        // Cancel means do nothing.
                        });
                    aBuilder.show();
                    }
                return true;
                });
            }

        // Register a click handler for the add new racer button.
        Button addRacerButton = (Button)view.findViewById(R.id.race_day_management_add_racer_button);
        if (addRacerButton != null)
            {
            addRacerButton.setOnClickListener(addView ->
                {
                if (this._activity != null)
                    {
                    // Create the alert.
                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(this._activity);
                    // Plain text input with each word capitalised; the text is read only when the
                    // positive button is pressed.
                    final EditText etView = new EditText(this._activity);
                    aBuilder.setTitle(R.string.RaceDayManagment_Alert_AddRacer_Title);
                    etView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    aBuilder.setView(etView);
                    aBuilder.setPositiveButton(R.string.Button_Add, (dialog, which) ->
                        {
                        // What was the user's response?
                        Editable editable = etView.getText();
                        if (editable != null)
                            {
                            // Try to create a new racer object and add it to the list
                            // of selected racers.
                            String response = editable.toString();
                            // An empty name creates nothing. Whitespace-only text is not empty and
                            // still creates a racer.
                            if (!response.isEmpty())
                                {
                                // Generate a guid for this racer.
                                UUID uuid = UUID.randomUUID();
                                // A fresh random UUID string becomes the guid, which is also the
                                // key in the selection map.
                                String guid = uuid.toString();

                                // Use a default racer image.
                                Bitmap image = BitmapFactory.decodeResource(this.getResources(), R.drawable.dts_racer_avatar);

                                // Create/save the new racer.
                                TLDTSRacer newRacer = TLDTSRacer.createRacerWithName(response, guid, image);
                                // The new racer is always saved and listed, but it joins the
                                // selection only if the caps allow it.
                                if (newRacer != null)
                                    {
                                    // Get the number of currently selected racers.
                                    int numberOfSelectedRacers = this.numberOfSelectedRacers();

                                    // See if the qualifying checkbox is checked.
                                    boolean isQualifyingChecked = this._qualifyingCheckBox.isChecked();

                                    // What kind of seeding is active?
                                    int checkedRadio = this._seedingRadioGroup.getCheckedRadioButtonId();
                                    // 0 means pro seeding and 1 means sportsman, the same mapping
                                    // the create handler passes to set_seedMode.
                                    int seedingIdx = (checkedRadio == R.id.race_day_management_pro_seeding_radiobutton) ? 0 : 1;

                                    // See if limits have been exceeded.
                                    if ((numberOfSelectedRacers < 32) &&
                                            ((isQualifyingChecked) ||
                                                    (seedingIdx == 0 && numberOfSelectedRacers < 16) ||
                                                    seedingIdx != 0))
                                        {
                                        // Add the new racer to the set of selected racers.
                                        this._racerSelectedLookup.put(newRacer.get_guid(), newRacer);
                                        }

                                    // Save the new racer object.
                                    final ManagedObjectContext moc = ManagedObjectContext.sharedContext;
                                    // Commits the newly created racer whether or not it was
                                    // selected.
                                    moc.commitChanges();

                                    // Reload the list data and update.
                                    if (this._activity != null)
                                        {
                                        this._activity.runOnUiThread(this::reloadData);
                                        }
                                    }
                                }
                            }
                        });
                    aBuilder.setNegativeButton(R.string.Button_Cancel, (dialog, which) ->
                        {
                        // Cancel means do nothing.
                        });
                    aBuilder.show();
                    }
                });
            }

        // Register a click handler for the create button.
        this._createButton = (Button)view.findViewById(R.id.race_day_management_create_button);
        if (this._createButton != null)
            {
            this._createButton.setOnClickListener(v ->
                {
                // Make sure we have enough racers selected.
                int numberSelected = this.numberOfSelectedRacers();
                // Fewer than three selected racers only shows a toast; updateUI also disables the
                // button below three.
                if (numberSelected >= 3)
                    {
                    // Create a new tournament object.
                    final TLDTSTournament tournament = TLDTSTournament.createTournamentWithGUID(UUID.randomUUID().toString());
                    // If tournament creation returns null, nothing happens and no message is
                    // shown.
                    if (tournament != null)
                        {
                        // Establish the rounds/racers for this tournament.
                        tournament.populateRaceArrays();

                        // Make a list that contains all the selected racers.
                        List<TLDTSRacer> randomizedRacerList = new ArrayList<>(this._racerSelectedLookup.values());

                        // Randomize the order of the selected racers.
                        if (!randomizedRacerList.isEmpty())
                            {
                            // Seeding the shuffle with System.nanoTime() gives a different racer
                            // order on each creation.
                            long nowns = System.nanoTime();
                            Collections.shuffle(randomizedRacerList, new Random(nowns));
                            }

                        // Add these racers to the tournament.
                        for (TLDTSRacer racer : randomizedRacerList)
                            {
                            // Racers are added in the shuffled order.
                            tournament.add_racersObject(racer);
                            }

                        // Make a clone of the settings.
                        ManagedObjectContext moc = ManagedObjectContext.sharedContext;
                        // The tournament gets a copy of the active DTS settings with a new guid,
                        // so it keeps its own settings object apart from the active one.
                        TLDTSModeSettings clonedSettings = (TLDTSModeSettings)moc.cloneSingleObjectAttributes(this._link.activeDTSSettings);
                        clonedSettings.set_guid(UUID.randomUUID().toString());
                        tournament.set_settingsObject(clonedSettings);

                        // Store the qualifying status.
                        tournament.set_qualifying(this._qualifyingCheckBox.isChecked());

                        // Which mode of seeding is currently active?
                        final int checkedRadio = this._seedingRadioGroup.getCheckedRadioButtonId();
                        final int seedingIdx = (checkedRadio == R.id.race_day_management_pro_seeding_radiobutton) ? 0 : 1;
                        // Seed mode is the same 0 for pro and 1 for sportsman as in the add-racer
                        // handler.
                        tournament.set_seedMode(seedingIdx);

                        // Advance the tournament. This will cause the initial rounds/brackets to be initialized.
                        tournament.advanceTournament();
                        // The order is advance first, then store the race arrays, then commit, so
                        // the stored arrays hold the first rounds set up by advanceTournament.
                        tournament.storeRaceArrays();

                        // Save the current state of the registered tournament object.
                        moc.commitChanges();

                        // Show the next screen with the tournament race view displayed.
                        if (this._activity != null)
                            {
                            this._activity.runOnUiThread(() ->
                                {
                                // Transition to the DTS race day racing fragment.
                                Bundle args = new Bundle();
                                // The racing screen gets the new tournament's guid under the key
                                // "guid".
                                args.putString("guid", tournament.get_guid());
                                this._activity.pushFragment(R.layout.fragment_dts_race_day_racing, args);
                                });
                            }
                        }
                    }
                else if (this._activity != null)
                    {
                    Toast.makeText(this._activity, R.string.RaceDayManagment_Toast_NotEnoughRacers, Toast.LENGTH_LONG).show();
                    }
                });
            }

        // Register for selection changes.
        this._qualifyingCheckBox = (CheckBox)view.findViewById(R.id.race_day_management_qualifying_checkbox);
        // The checkbox state changes on click, and the listener then checks it and may undo the
        // change.
        if (this._qualifyingCheckBox != null)
            {
            this._qualifyingCheckBox.setOnClickListener(v ->
                {
                if (this._activity != null)
                    {
                    this._activity.runOnUiThread(() ->
                        {
                        // Get state of the checkbox.
                        final boolean isChecked = this._qualifyingCheckBox.isChecked();

                        // Check the current state of bracket racing. If bracket racing is enabled,
                        // we cannot allow qualifying to also be enabled.
                        if (isChecked)
                            {
                            // Turning qualifying on is refused while bracket racing is on;
                            // updateUI also disables the checkbox in that case.
                            if (this._link.activeDTSSettings.get_bracketValue())
                                {
                                // Notify the user and restore the state of the checkbox.
                                Toast.makeText(this._activity, R.string.RaceDayManagment_Toast_NotAllowed, Toast.LENGTH_LONG).show();
                                this._qualifyingCheckBox.setChecked(false);
                                }
                            }
                        else
                            {
                            final int checkedRadioId = this._seedingRadioGroup.getCheckedRadioButtonId();
                            final int numberSelected = numberOfSelectedRacers();
                            // Turning qualifying off is refused when pro seeding is on and more
                            // than 16 racers are selected. For example, with 20 selected under pro
                            // seeding and qualifying, unchecking gives 20 > 16, so the box is
                            // checked again.
                            if ((checkedRadioId == R.id.race_day_management_pro_seeding_radiobutton) && (numberSelected > 16))
                                {
                                // Notify the user and restore the state of the checkbox.
                                Toast.makeText(this._activity, R.string.Android_Toast_ProSeedingLimit16Qualifying, Toast.LENGTH_LONG).show();
                                this._qualifyingCheckBox.setChecked(true);
                                }
                            }
                        });
                    }
                });
            }
        // Shown by updateUI only while bracket racing is on. Tapping it explains why qualifying is
        // unavailable.
        this._qualifyingNotificationButton = (Button)view.findViewById(R.id.race_day_management_qualifying_notification_button);
        if (this._qualifyingNotificationButton != null)
            {
            this._qualifyingNotificationButton.setOnClickListener(v ->
                {
                if (this._activity != null)
                    {
                    this._activity.runOnUiThread(() ->
                        {
                        // Notify the user.
                        Toast.makeText(this._activity, R.string.RaceDayManagment_Alert_NotAllowed_Message, Toast.LENGTH_LONG).show();
                        });
                    }
                });
            }

        // Use sportsman seeding by default.
        this._seedingRadioGroup = (RadioGroup)view.findViewById(R.id.race_day_management_seeding_radiogroup);
        if (this._seedingRadioGroup != null)
            {
            // Sportsman seeding is checked each time the view is created; the seeding choice is
            // not restored from saved settings.
            this._seedingRadioGroup.check(R.id.race_day_management_sportsman_seeding_radiobutton);
            }
        this._proSeedingRadioButton = (RadioButton)view.findViewById(R.id.race_day_management_pro_seeding_radiobutton);
        if (this._proSeedingRadioButton != null)
            {
            // Both seeding buttons route to handleSeedingClick, which re-checks the 16-racer cap
            // after the radio group has changed.
            this._proSeedingRadioButton.setOnClickListener(v ->
                {
                if (this._activity != null)
                    {
                    this._activity.runOnUiThread(this::handleSeedingClick);
                    }
                });
            }
        RadioButton sportSeedingRadioButton = (RadioButton)view.findViewById(R.id.race_day_management_sportsman_seeding_radiobutton);
        if (sportSeedingRadioButton != null)
            {
            sportSeedingRadioButton.setOnClickListener(v ->
                {
                if (this._activity != null)
                    {
                    this._activity.runOnUiThread(this::handleSeedingClick);
                    }
                });
            }
        // Shows the staging and tree modes from the active settings, filled in by updateUI.
        this._stagingTreeTextView = (TextView)view.findViewById(R.id.trace_day_management_setup_textview);

        this._listLabelTextView = (TextView)view.findViewById(R.id.race_day_management_list_label_textview);

        // Register for history navigation.
        ImageButton historyNavButton = (ImageButton)view.findViewById(R.id.race_day_management_history_imagebutton);
        if (historyNavButton != null)
            {
            historyNavButton.setOnClickListener(navView ->
                {
                if (this._activity != null)
                    {
                    // History opens directly, while setup below opens through runOnUiThread.
                    this._activity.pushFragment(R.layout.fragment_dts_race_day_history);
                    }
                });
            }

        // Register for possible setup navigation.
        ImageButton setupNavButton = (ImageButton)view.findViewById(R.id.race_day_management_setup_imagebutton);
        if (setupNavButton != null)
            {
            setupNavButton.setOnClickListener(navView ->
                {
                if (this._activity != null)
                    {
                    this._activity.runOnUiThread(() ->
                        {
                        this._activity.pushFragment(R.layout.fragment_dts_setup);
                        });
                    }
                });
            }
        }
    return view;
    }
//----------------------------------------------------------------------------------------------------------------------
@Override
public void onStart()
    {
    super.onStart();

    // Restore the selected racers.
    Set<String> selectedRacersGuidSet = this._mainViewModel.sharedSettings.getStringSet("kKey_DTS_Setting_SelectedRacers", null);
    // With no saved set, the selection is left as it is.
    if (selectedRacersGuidSet != null)
        {
        for (String guid : selectedRacersGuidSet)
            {
            // Saved guids whose racer can no longer be found are skipped, so they drop out at the
            // next save. Entries already in the map are kept, not cleared.
            TLDTSRacer restoredRacer = TLDTSRacer.findRacerWithGuid(guid);
            if (restoredRacer != null)
                {
                this._racerSelectedLookup.put(guid, restoredRacer);
                }
            }
        }
    }
//----------------------------------------------------------------------------------------------------------------------
@Override
public void onStop()
    {
    // Saving on stop means onStart of this or a later instance can restore the selection.
    super.onStop();

    // Store/save off the selected racers.
    this.storeSelectedRacers();
    }
//----------------------------------------------------------------------------------------------------------------------
@Override
public void onResume()
    {
    // Each resume reloads from the database, so racers added or changed on other screens show up
    // here.
    super.onResume();

    // Reload data and refresh.
    this.reloadData();
    }
//----------------------------------------------------------------------------------------------------------------------
@Override
public void onDestroy()
    {
    super.onDestroy();
    }
//----------------------------------------------------------------------------------------------------------------------
private void reloadData()
    {
    // Replaces the position-to-racer array. Clicks use it right away, so the row list must be
    // rebuilt in the same order just after.
    this._racerArray = TLDTSRacer.allRacers();
    if (this._itemAdapter != null)
        {
        // The adapter is cleared before _listItems, and both are cleared before refilling.
        this._itemAdapter.clear();
        }
    this._listItems.clear();

    String racerGuid;
    for (TLDTSRacer racer : this._racerArray)
        {
        racerGuid = racer.get_guid();
        TLDTSRacer pre = this._racerSelectedLookup.get(racerGuid);
        // Selection is decided by guid lookup, so a stored racer object is matched with its
        // selection entry even if it is a different object.
        this._listItems.add(new DTSRaceDayManagementFragment.Item(this._activity, racer, (pre != null)));
        }

    // Apply/refresh the data.
    if (this._itemAdapter != null)
        {
        // Tells the list view to redraw from the refilled list, then updates the controls that
        // depend on the count.
        this._itemAdapter.notifyDataSetChanged();
        }

    // Update the UI (enable/disable specific elements).
    this.updateUI();
    }
//----------------------------------------------------------------------------------------------------------------------
private void updateUI()
    {
    // With no active settings, nothing is updated, not even the count label or the create button.
    TLDTSModeSettings activeSettings = this._link.activeDTSSettings;
    if (activeSettings != null)
        {
        // Enable/disable/update the create button.
        int numSelected = this.numberOfSelectedRacers();
        // Zero selected shows a separate label; any other count is put into the number format.
        if (numSelected == 0)
            {
            this._listLabelTextView.setText(R.string.RaceDayManagment_RacersLabel_NoRacersSelected);
            }
        else
            {
            this._listLabelTextView.setText(String.format(StringUtil.loc(R.string.RaceDayManagment_RacersLabel_NumberOfRacersSelected), numSelected));
            }
        // At least three racers enable the create button and show it at full opacity; fewer
        // disable it and dim it to 0.6.
        this._createButton.setEnabled((numSelected >= 3));
        this._createButton.setAlpha((numSelected >= 3) ? (1.0f) : (0.6f));

        // Update the staging tree text view. Also apply/test the bracket racing value.
        GarmevelMessage.STAGE_MODE stageMode = GarmevelMessage.STAGE_MODE.values()[activeSettings.get_stagingModeValue()];
        // The stored staging and tree values are used as indexes into the enum values, so each
        // must be a valid index or the array access throws.
        GarmevelMessage.TREE_MODE treeMode = GarmevelMessage.TREE_MODE.values()[activeSettings.get_treeConfigurationValue()];
        String stagingTreeString;

        String tempStageString;
        String tempTreeString;
        // Pro staging and hands-free staging get their own labels; any other staging mode shows as
        // hand staging.
        if (stageMode == GarmevelMessage.STAGE_MODE.NHRA_PRO_STAGE)
            {
            tempStageString = StringUtil.loc(R.string.StagingMode_ProStaging);
            }
        else if (stageMode == GarmevelMessage.STAGE_MODE.HANDS_FREE_STAGE)
            {
            tempStageString = StringUtil.loc(R.string.StagingMode_EZStaging);
            }
        else
            {
            tempStageString = StringUtil.loc(R.string.StagingMode_HandStaging);
            }

        // Only PRO_TREE shows the pro label; every other tree mode shows as sportsman.
        if (treeMode == GarmevelMessage.TREE_MODE.PRO_TREE)
            {
            tempTreeString = StringUtil.loc(R.string.TreeConfiguration_Pro);
            }
        else
            {
            tempTreeString = StringUtil.loc(R.string.TreeConfiguration_Sportsman);
            }

        // For example, pro staging with a sportsman tree gives "<pro staging label> / <sportsman
        // label>".
        stagingTreeString = String.format("%s / %s", tempStageString, tempTreeString);
        this._stagingTreeTextView.setText(stagingTreeString);

        // Apply the bracket racing value.
        boolean bracket = activeSettings.get_bracketValue();
        // Bracket racing forces qualifying off and disables the box, and shows the notification
        // button that explains why.
        if (bracket)
            {
            this._qualifyingCheckBox.setChecked(false);
            this._qualifyingCheckBox.setEnabled(false);
            this._qualifyingNotificationButton.setEnabled(true);
            this._qualifyingNotificationButton.setVisibility(View.VISIBLE);
            }
        else
            {
            // Without bracket racing the box is enabled again but its checked state is left alone,
            // and the notification button is hidden.
            this._qualifyingCheckBox.setEnabled(true);
            this._qualifyingNotificationButton.setEnabled(false);
            this._qualifyingNotificationButton.setVisibility(View.GONE);
            }
        }
    }
//----------------------------------------------------------------------------------------------------------------------
private void storeSelectedRacers()
    {
    // Every key in the selection map is saved, including guids not in the current racer array.
    Set<String> selectedRacersGuidSet = new HashSet<>();
    for (Map.Entry<String, TLDTSRacer> entry : this._racerSelectedLookup.entrySet())
        {
        selectedRacersGuidSet.add(entry.getKey());
        }
    // Uses apply(), which writes the shared preferences asynchronously.
    this._mainViewModel.sharedSettings
            .edit()
            .putStringSet("kKey_DTS_Setting_SelectedRacers", selectedRacersGuidSet)
            .apply();
    }
//----------------------------------------------------------------------------------------------------------------------
private void handleSeedingClick()
    {
    // Handle selection of radio buttons. Only issue at this point is if the
    // number of racers selected is greater than 16, pro seeding is selected and
    // qualifying is not enabled. If this is the case, we need to let the user know
    // that this isn't allowed. Revert to sportsman seeding.
    boolean proSeeding = this._proSeedingRadioButton.isChecked();
    // The same 16-racer rule as the tap handler, but checked after the change: pro seeding with
    // qualifying off and more than 16 selected is reverted to sportsman. For example, 17 selected
    // reverts and 16 stays.
    if (!this._qualifyingCheckBox.isChecked() && this.numberOfSelectedRacers() > 16 && proSeeding)
        {
        // Revert back to sportsman seeding.
        this._seedingRadioGroup.check(R.id.race_day_management_sportsman_seeding_radiobutton);

        // Notify user why.
        if (this._activity != null)
            {
            Toast.makeText(this._activity, R.string.RaceDayManagment_Alert_ToManyRacersPro2_Message, Toast.LENGTH_LONG).show();
            }
        }
    }
//----------------------------------------------------------------------------------------------------------------------
private int numberOfSelectedRacers()
    {
    // Counts only racers in _racerArray that have a selection entry, so the result is at most the
    // array length and ignores stale guids.
    int numberOfSelectedRacers = 0;
    for (TLDTSRacer racer : this._racerArray)
        {
        if (this._racerSelectedLookup.get(racer.get_guid()) != null)
            {
            numberOfSelectedRacers++;
            }
        }
    return numberOfSelectedRacers;
    }
//----------------------------------------------------------------------------------------------------------------------
} // end of class DTSRaceDayManagementFragment
