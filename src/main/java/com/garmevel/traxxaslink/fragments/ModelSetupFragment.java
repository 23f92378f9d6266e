/*
 * Shows the active vehicle model's setup as an editable list: gear counts, drive ratio, tire,
 * battery, ESC and motor, with the model's body image above it. In onStart, vehicleChanged takes
 * the model from _link.vehicle, caches it and its equation set, loads the image and calls
 * reloadData, which rebuilds _listItems for ItemAdapter to draw. Tapping a numeric row opens an
 * edit dialog that writes into the model and sets its modified flag. Tapping a component row
 * pushes ModelSetupSelectionFragment, and the nav bar action resets the model to its defaults. The
 * fragment listens for active-vehicle changes between onStart and onStop, and onStop announces its
 * own edits if the model was modified.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLBattery;
import com.garmevel.traxxaslink.traxxasdb.TLESC;
import com.garmevel.traxxaslink.traxxasdb.TLMotor;
import com.garmevel.traxxaslink.traxxasdb.TLTire;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ModelSetupFragment extends GarmevelFragment
    implements
        NavBar.NavBarDelegate,
        NotificationObserver {

    /**
     * Each constant names one kind of row. Items carry their Row, and the click handler switches
     * on it. eRowIndexCount is never given to an item here, but the click switch sends it down the
     * same branch as the component rows.
     */
    public enum Row {
        eSpurGearRow,
        ePinionGearRow,
        eDriveRatioRow,
        eTireRow,
        eBatteryRow,
        eESCRow,
        eMotorRow,
        eRowIndexCount
    }

    /**
     * Immutable data for one list row. The title is localized once, when the item is built. The
     * detail is shown as given and is also the edit dialog's hint. expandable decides whether the
     * accessory arrow shows and whether a tap on the ESC row does anything.
     */
    public static class Item {
        protected final Context context;
        protected final String title;
        protected final String detail;
        protected final boolean expandable;
        protected final Row row;

        public Item (Context context, String title, String detail, boolean expandable, Row row) {
            super();
            this.context = context;
            this.title = StringUtil.loc(title);
            this.detail = detail;
            this.expandable = expandable;
            this.row = row;
        }
    }

    /**
     * Declared as an inner class, not a static one, so getView can read the fragment's
     * _vehicleModel and _mainViewModel to decide the ESC row's accessory.
     */
    public class ItemAdapter extends ItemArrayWrapper<Item> {

        public ItemAdapter (Context context, ArrayList<Item> values) {
            super(context, values);
        }

        @Override
        @Nullable
        public View getView (int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // A null item returns convertView unchanged. Otherwise a fresh row is inflated on
            // every call, and convertView is not reused.
            Item item = items.get(position);
            if (item == null) {
                return convertView;
            }

            View rowView = inflater.inflate(R.layout.item_detail_list_item, parent, false);
            if (rowView == null) { return null; }

            TextView titleTextView = rowView.findViewById(R.id.detail_list_title);
            if (titleTextView != null) {
                titleTextView.setText(item.title);
            }

            TextView detailTextView = rowView.findViewById(R.id.detail_list_detail);
            if (detailTextView != null) {
                detailTextView.setText(item.detail);
            }

            ImageView accessoryImageView = rowView.findViewById(R.id.detail_list_accessory_imageview);
            if (accessoryImageView != null) {
                Row row = Row.values()[position];
                boolean show = true;
                // A missing model is only logged. The accessory still follows the item's
                // expandable flag.
                if (_vehicleModel == null) { // sanity check
                    _mainViewModel.log(Log.ERROR, TAG,"Showing mode setup table with a null model");
                }
                // Equation sets 2 and 3 hide the ESC accessory. These are the same sets for which
                // reloadData builds the non-expandable "N/A" ESC row.
                if (_vehicleModel != null && item.row == Row.eESCRow) {
                    int equationSet = _vehicleModel.get_equationSetValue();
                    show = (equationSet != 2 && equationSet != 3);
                }
                // INVISIBLE rather than GONE keeps the accessory's space, so detail text lines up
                // the same on every row.
                if (show && item.expandable) {
                    accessoryImageView.setVisibility(View.VISIBLE);
                } else {
                    accessoryImageView.setVisibility(View.INVISIBLE);
                }
            }

            return rowView;
        }
    }

    // Private Fields
    private final ArrayList<Item> _listItems = new ArrayList<>();
    /**
     * Built in onCreateView over _listItems, and stays null until then. reloadData and the click
     * handler both check it for null.
     */
    private ItemAdapter _listItemAdapter = null;
    private ImageView _modelImageView;
    /**
     * The active vehicle's model, set by vehicleChanged. While it is null, reloadData returns
     * without touching the list. Once set, it is kept even if a later vehicle reports no model.
     */
    private TLVehicleModel _vehicleModel = null;
    /**
     * Cached equation set of the model, read on every resume and model change. It decides which
     * rows reloadData builds and which drive ratio an edit writes. Set 5 drops the gear rows and
     * blocks their edits.
     */
    private int _equationSet = 0;
    /**
     * Set on every accepted tap, before the dialog or navigation. The Save callback and the
     * navigation lambda read it later, when they run, not when the tap happens.
     */
    private Row _selectedRow;

    // Constructor
    public ModelSetupFragment() {
        super();
        this._titleResourceId = R.string.Title_ModelSetup;
        this._trackingTitle = "model_setup";
    }

    //region GarmevelFragment Abstract Methods
    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_model_setup, container, false);

        ListView listView = view.findViewById(R.id.model_setup_listview);
        if (listView != null) {

            // The adapter is created over _listItems. reloadData rebuilds that list and then calls
            // notifyDataSetChanged.
            _listItemAdapter = new ItemAdapter(getContext(), _listItems);
            listView.setAdapter(_listItemAdapter);
            listView.setOnItemClickListener((adapterView, child, position, id) -> {
                _mainViewModel.log(Log.INFO, TAG, "Item Clicked");
                Item item = (Item)adapterView.getItemAtPosition(position);
                // Only the non-expandable ESC row ignores taps. That is the "N/A" row for sets 2
                // and 3. Gear and ratio rows are also non-expandable but still go on to the edit
                // dialog.
                if (!item.expandable && item.row == Row.eESCRow) {
                    return;
                }
                _selectedRow = item.row;
                switch (_selectedRow) {
                    case eSpurGearRow:
                    case ePinionGearRow:
                    case eDriveRatioRow:
                        // reloadData builds no gear rows for set 5, so this catches a tap on a
                        // list built before _equationSet changed to 5.
                        if (_equationSet == 5) { return; }

                        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                        String title = String.format(StringUtil.loc(R.string.ModelSetup_Alert_EditValue_Title), item.title);
                        builder.setTitle(title);

                        final EditText input = new EditText(_activity);
                        // Only the drive ratio offers a decimal keyboard. The key listener below
                        // then allows digits, comma and period for all three rows.
                        if (_selectedRow == Row.eDriveRatioRow) {
                            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        } else {
                            input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                        // The current value goes in as the hint, so saving an empty field falls
                        // back to it.
                        input.setHint(item.detail);
                        input.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
                        builder.setView(input);

                        builder.setPositiveButton(R.string.Button_Save, (dialog, which) -> {
                            float value = 0;

                            String text = "";
                            Editable editable = input.getText();
                            // With an empty field the hint is parsed, so pressing Save without
                            // typing writes back the value already shown, for example a spur hint
                            // of "54" stores 54 again.
                            if (editable == null || editable.length() <= 0) {
                                text = input.getHint().toString();
                            } else {
                                text = editable.toString();
                            }
                            // Accept a comma as the decimal separator
                            text = text.replace(',', '.');

                            // Text containing a period is parsed with the English locale, so a
                            // typed "3,5" becomes "3.5" and gives 3.5. Text without a period uses
                            // the device's default format, so "76" gives 76. NumberFormat.parse
                            // reads only the leading number it can parse, so "1.2.3" gives 1.2.
                            try {
                                NumberFormat numberFormat = NumberFormat.getInstance();
                                if (text.contains(".")) {
                                    numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
                                }
                                Number n = numberFormat.parse(text);
                                if (n != null) {
                                    value = n.floatValue();

                                    if (_selectedRow == Row.eSpurGearRow) {
                                        // Gear counts are cut to whole numbers by the cast: "54.9"
                                        // stores 54. Each branch sets modified so that onStop
                                        // announces the change.
                                        _vehicleModel.set_standardSpur((int) value);
                                        _vehicleModel.modified = true;
                                    } else if (_selectedRow == Row.ePinionGearRow) {
                                        _vehicleModel.set_standardPinion((int) value);
                                        _vehicleModel.modified = true;
                                    } else if (_selectedRow == Row.eDriveRatioRow) {
                                        // The same rule reloadData uses to pick which ratio to
                                        // display: sets 3 and 4 use driveRatio2, and every other
                                        // set uses driveRatio1.
                                        if (_equationSet == 3 || _equationSet == 4) {
                                            _vehicleModel.set_driveRatio2(value);
                                        } else {
                                            _vehicleModel.set_driveRatio1(value);
                                        }
                                        _vehicleModel.modified = true;
                                    }
                                }
                            }
                            catch(ParseException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                crashlytics.recordException(e);
                            }

                            // The list is rebuilt after every Save, whether or not it stored a
                            // value, so the rows show what the model now holds.
                            if (_activity != null) {
                                _activity.runOnUiThread(this::reloadData);
                            }
                        });
                        builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {});
                        builder.show();
                        break;

                    case eTireRow:
                    case eBatteryRow:
                    case eESCRow:
                    case eMotorRow:
                    // Component rows open ModelSetupSelectionFragment for the tapped row. It
                    // replaces the fragment in R.id.layout_fragment and goes on the back stack
                    // under its simple class name, so Back returns to this list. The fragment
                    // shows this screen's localized title as its back title.
                    case eRowIndexCount:
                        if (_activity != null) {
                            _activity.runOnUiThread(() -> {
                                ModelSetupSelectionFragment fragment = new ModelSetupSelectionFragment();
                                fragment.selectedRow = _selectedRow;
                                fragment.backTitle = getLocalizedTitle();
                                FragmentTransaction fragmentTransaction = _activity.getSupportFragmentManager().beginTransaction();
                                String canonicalName = fragment.getClass().getSimpleName();
                                fragmentTransaction.replace(R.id.layout_fragment, fragment, canonicalName);
                                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                fragmentTransaction.addToBackStack(canonicalName);
                                fragmentTransaction.commit();
                            });
                        }
                        break;
                }
            });
        }

        // Looked up after the list is set up. vehicleChanged and its image code check it for null
        // before using it.
        _modelImageView = view.findViewById(R.id.model_setup_vehicle_imageview);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs before the observer is registered, so the list and image show the current model as
        // soon as the fragment starts.
        vehicleChanged();

        // Keep an eye on active vehicle changes so we can change images if necessary
        if (_mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.addObserver(this, "TLActiveVehicleChangedNotification");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (_mainViewModel.notificationCenter != null) {
            // Unregistering here pairs with the registration in onStart.
            _mainViewModel.notificationCenter.removeObserver(this, "TLActiveVehicleChangedNotification");

            // Announce local changes made to the vehicle model
            if (_vehicleModel != null && _vehicleModel.modified) {
                // Edits made here, by either Save or reset, are announced once, when the fragment
                // stops. The flag is then cleared so that a later stop with no new edits posts
                // nothing.
                _mainViewModel.notificationCenter.postNotificationName("TLActiveVehicleChangedNotification");
                _vehicleModel.modified = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The equation set is re-read on every resume, and it decides which rows reloadData
        // builds. vehicleChanged also refreshes it when it picks up a model, so the reload in
        // onStart and the reload at the end of this method both use the current one.
        if (_link != null && _link.vehicle != null) {
            TLVehicleModel model = _link.vehicle.get_model();
            if (model != null) {
                _equationSet = model.get_equationSetValue();
            }
        }

        // Setting this fragment as the delegate sends the nav bar's action button to handleAction,
        // which opens the reset dialog. The label is set to Reset To Defaults to match.
        if (_activity != null && _activity.navBar != null) {
            _activity.navBar.setVisibility(View.VISIBLE);
            _activity.navBar.setDelegate(this);
            _activity.navBar.setActionText(StringUtil.loc(R.string.Button_ResetToDefaults));
        }

        this.reloadData();
    }
    //endregion

    //region Private Methods
    private void reloadData() {
        // With no model the method returns before clearing anything, so whatever rows are shown
        // stay as they were.
        if (_vehicleModel == null) { return; }

        if (_listItemAdapter != null) {
            // Both the adapter and the backing list are cleared before the rows are rebuilt in a
            // fixed order.
            _listItemAdapter.clear();
        }
        _listItems.clear();

        // Example: set 3 gives spur, pinion, drive ratio 2, tire, battery, an "N/A" ESC row and
        // motor. Set 5 starts directly with the tire row.
        if (_equationSet != 5) {
            _listItems.add(new Item(
                    _activity,
                    "ModelSetup.Component.SpurGear",
                    String.format(Locale.getDefault(), "%d", _vehicleModel.get_standardSpurValue()),
                    false,
                    Row.eSpurGearRow));
            _listItems.add(new Item(
                    _activity,
                    "ModelSetup.Component.PinionGear",
                    String.format(Locale.getDefault(), "%d", _vehicleModel.get_standardPinionValue()),
                    false,
                    Row.ePinionGearRow));

            // Ratios are formatted with three decimals in the default locale, so 3.5 may show as
            // "3,500". This is why the Save handler turns commas into periods before parsing.
            if (_equationSet == 3 || _equationSet == 4) {
                _listItems.add(new Item(
                        _activity,
                        "ModelSetup.Component.DriveRatioGear2",
                        String.format(Locale.getDefault(), "%1.3f", _vehicleModel.get_driveRatio2Value()),
                        false,
                        Row.eDriveRatioRow));
            } else {
                _listItems.add(new Item(
                        _activity,
                        "ModelSetup.Component.DriveRatioGear1",
                        String.format(Locale.getDefault(), "%1.3f", _vehicleModel.get_driveRatio1Value()),
                        false,
                        Row.eDriveRatioRow));
            }
        }

        // Each component row is added only when the model has that component, so the list can be
        // shorter than the Row enum.
        TLTire tire = _vehicleModel.get_driveTire();
        if (tire != null) {
            _listItems.add(new Item(
                    _activity,
                    "ModelSetup.Component.Tires",
                    tire.get_name(),
                    true,
                    Row.eTireRow));
        }

        TLBattery battery = _vehicleModel.get_battery();
        if (battery != null)  {
            _listItems.add(new Item(
                    _activity,
                    "ModelSetup.Component.Battery",
                    battery.get_name(),
                    true,
                    Row.eBatteryRow));
        }

        // For sets 2 and 3 the ESC row is always "N/A" and not expandable, whatever ESC the model
        // holds.
        if (_equationSet == 2 || _equationSet == 3) {
            _listItems.add(new Item(
                    _activity,
                    "ModelSetup.Component.ESC",
                    "N/A",
                    false,
                    Row.eESCRow));
        } else {
            TLESC esc = _vehicleModel.get_ESC();
            if (esc != null) {
                _listItems.add(new Item(
                        _activity,
                        "ModelSetup.Component.ESC",
                        esc.get_name(),
                        true,
                        Row.eESCRow));
            }
        }

        TLMotor motor = _vehicleModel.get_motor();
        if (motor != null)  {
            _listItems.add(new Item(
                    _activity,
                    "ModelSetup.Component.Motor",
                    motor.get_name(),
                    true,
                    Row.eMotorRow));
        }

        // Tells the list view to redraw from the rebuilt _listItems.
        if (_listItemAdapter != null) {
            _listItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the image first, and shows it again only after a bitmap loads. If there is no vehicle,
     * it returns with the image hidden and the list not reloaded. If the vehicle has no model, the
     * previous _vehicleModel and _equationSet are kept.
     */
    private void vehicleChanged() {
        if (_modelImageView != null) {
            _modelImageView.setVisibility(View.INVISIBLE);
        }

        if (_link.vehicle == null) { return; }
        TLVehicleModel model = _link.vehicle.get_model();
        if (model != null) {
            _vehicleModel = model;
            _equationSet = model.get_equationSetValue();
        }

        if (_vehicleModel == null) { return; }
        if (_modelImageView == null) { return; }
        // A null or empty path leaves the image hidden from the first step. A path whose bitmap
        // fails to load hides it explicitly.
        String bodyImagePath = _vehicleModel.getVehicleBodyImagePath();
        if (bodyImagePath != null && !bodyImagePath.isEmpty()) {
            Bitmap bitmap = _mainViewModel.loadEncryptedBitmap(bodyImagePath);
            if (bitmap != null) {
                _modelImageView.setImageBitmap(bitmap);
                _modelImageView.setVisibility(View.VISIBLE);
            } else {
                _modelImageView.setVisibility(View.INVISIBLE);
            }
        }

        // Rebuilds the rows for the model, and for the equation set just read.
        this.reloadData();
    }

    /**
     * Asks for confirmation, with the vehicle's name in the message, before overwriting the model.
     * It does nothing without an activity or a model.
     */
    private void resetTouched() {
        if (_activity == null) { return; }
        if (_vehicleModel == null) { return; }

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setTitle(R.string.Alert_ResetToDefaults_Title);
        String msg = StringUtil.loc(R.string.ModelSetup_Alert_ResetToDefaults_Message);
        String s = String.format(msg, _link.vehicle.get_name());
        builder.setMessage(s);

        builder.setPositiveButton(R.string.Button_Reset, (dialog, which) -> {
            // Builds the default model for the same version. If none exists, nothing is changed,
            // but the list is still reloaded.
            TLVehicleModel model = TLVehicleModel.defaultModelWithModelVersion(_vehicleModel.get_version());
            if (model != null) {
                _vehicleModel.set_standardSpur(model.get_standardSpurValue());
                _vehicleModel.set_standardPinion(model.get_standardPinionValue());
                _vehicleModel.set_driveRatio1(model.get_driveRatio1Value());
                _vehicleModel.set_driveRatio2(model.get_driveRatio2Value());
                TLTire tire = model.get_driveTire();
                TLBattery battery = model.get_battery();
                TLESC esc = model.get_ESC();
                TLMotor motor = model.get_motor();

                if (tire != null) {
                    // Each default component is passed through the shared context's
                    // cloneSingleObjectAttributes, and the result is set on the model. A default
                    // with no such component clears it on the model instead.
                    TLTire newTire = (TLTire) ManagedObjectContext.sharedContext.cloneSingleObjectAttributes(tire);
                    _vehicleModel.set_driveTireObject(newTire);
                } else {
                    _vehicleModel.set_driveTireObject(null);
                }

                if (battery != null) {
                    TLBattery newBattery = (TLBattery) ManagedObjectContext.sharedContext.cloneSingleObjectAttributes(battery);
                    _vehicleModel.set_batteryObject(newBattery);
                } else {
                    _vehicleModel.set_batteryObject(null);
                }

                if (esc != null) {
                    TLESC newESC = (TLESC) ManagedObjectContext.sharedContext.cloneSingleObjectAttributes(esc);
                    _vehicleModel.set_ESCObject(newESC);
                } else {
                    _vehicleModel.set_ESCObject(null);
                }

                if (motor != null) {
                    TLMotor newMotor= (TLMotor) ManagedObjectContext.sharedContext.cloneSingleObjectAttributes(motor);
                    _vehicleModel.set_motorObject(newMotor);
                } else {
                    _vehicleModel.set_motorObject(null);
                }

                // Set only when defaults were applied, so onStop announces the reset.
                _vehicleModel.modified = true;
            }

            _activity.runOnUiThread(this::reloadData);
        });

        builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {});

        builder.show();

    }
    //endregion

    //region GarmevelFragment Abstract Methods
    @Override
    public void handleBack() {
    }
    //endregion

    //region NavBarDelegate Implementation
    @Override
    public void handleAction() {
        // The nav bar action opens the reset confirmation on the UI thread.
        if (_activity == null) { return; }

        _activity.runOnUiThread(this::resetTouched);
    }
    //endregion

    //region NotificationObserver Implementation
    @Override
    public void handleNotification (String notification, HashMap<String,Object> info) {
        // Only the active-vehicle-changed notification is handled, and others are ignored.
        // vehicleChanged runs through runOnUiThread because it changes views.
        switch (notification) {
            case "TLActiveVehicleChangedNotification":
                if (_activity == null) { return; }
                _activity.runOnUiThread(this::vehicleChanged);
                break;
        }
    }
    //endregion
}
