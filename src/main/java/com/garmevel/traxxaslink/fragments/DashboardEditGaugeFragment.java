/*
 * Builds and handles the settings list for one dashboard gauge: remove, warning level, rename,
 * secondary mode and range. The public fields (gaugeInstance, gaugePosition, mode and the two
 * delegates) are read from view creation onward, so they must be set before the view is built.
 * reloadData rebuilds _listItems from the gauge's current state and notifies the adapter. The
 * list's click listener branches on each row's EditGauge_e tag, changes the gauge or sensor, then
 * calls reloadData again. onResume registers this fragment as the nav bar delegate, so
 * handleAction and handleBack return to the dashboard; in creation mode back navigation is
 * disabled in onResume and re-enabled in onStop.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.traxxasdb.TLGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;
import com.garmevel.traxxaslink.traxxasdb.TLGridGauge;
import com.garmevel.traxxaslink.traxxasdb.TLLargeGauge;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;
import com.garmevel.traxxaslink.traxxasdb.TLWarningThresholdSetting;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardEditGaugeFragment extends GarmevelFragment implements NavBar.NavBarDelegate
{
    public String[] socketFilters;
    /**
     * Not used for display here; it is only handed on to the warning threshold fragment together
     * with gaugeInstance.
     */
    public int gaugePosition;
    /**
     * Source of every value shown in the list; reloadData does nothing while it is null, and the
     * click handlers read it directly, so it must be set before any row is tapped.
     */
    public TLGaugeInstance gaugeInstance;
    /**
     * GaugeExists adds the remove row; GaugeCreation leaves it out, turns the nav bar action into
     * Done and disables back until onStop.
     */
    public EditGaugeMode_e mode;
    /**
     * Passed unchanged to each DashboardWarningThresholdFragment this screen opens.
     */
    public DashboardWarningThresholdFragment.TLWarningThresholdViewControllerDelegate warningThresholdViewControllerDelegate;
    /**
     * gaugeRemoved is called after a confirmed delete, except for the gauge named
     * GaugeFaceMPHLarge.
     */
    public TLChangeWidgetViewControllerDelegate changeWidgetViewControllerDelegate;

    /**
     * The title resource is also what getLocalizedTitle returns when this screen supplies the back
     * title for the warning threshold screen.
     */
    public DashboardEditGaugeFragment()
    {
        this._titleResourceId = R.string.Title_EditGauge;
        this._trackingTitle = "dashboard_edit_gauge";
    }

    public enum EditGaugeMode_e
    {
        EditGaugeMode_GaugeExists,
        EditGaugeMode_GaugeCreation
    }

    /**
     * Tags each list row with the action a tap triggers; the click listener compares against these
     * values in order.
     */
    public enum EditGauge_e
    {
        EditGauge_RemoveGauge,
        EditGauge_SetWarningLevel,
        EditGauge_RenameGauge,
        EditGauge_AltMode,
        EditGauge_SelectRange,
        EditGauge_Count
    }

    /**
     * One list row; title and detail are not final so the rename handler can patch rows in place
     * before the full reload.
     */
    public static class Item
    {
        protected final Context context;
        protected final EditGauge_e editGauge;
        protected String title;
        protected String detail;

        public Item(Context context_, EditGauge_e editGauge_, String itemTitle_, String detail_)
        {
            this.context = context_;
            this.editGauge = editGauge_;
            this.title = itemTitle_;
            this.detail = detail_;
        }
    }

    public static class ItemAdapter extends ItemArrayWrapper<Item>
    {
        public ItemAdapter(Context context, ArrayList<Item> items)
        {
            super(context, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            Item item = this.items.get(position);

            if (item != null)
            {
                view = this.inflater.inflate(R.layout.item_detail_list_item, parent, false);
                TextView textView;

                textView = (TextView) view.findViewById(R.id.detail_list_title);
                if (textView != null)
                {
                    textView.setText(item.title);
                }

                textView = (TextView) view.findViewById(R.id.detail_list_detail);
                if (textView != null)
                {
                    textView.setText((item.detail));
                }
            }
            return view;
        }
    }

    public enum ItemType
    {
        RemoveItem,
        SetWarningLevelItem,
        ChangeDisplayNameItem,
        SetSecondaryModeItem,
        SetRangeItem
    }

    public interface TLChangeWidgetViewControllerDelegate
    {
        void gaugeRemoved();
        void gaugeSelected(TLGaugeInstance gaugeInstance);
    }

    /**
     * The same list instance is given to the adapter, so reloadData refills it in place and then
     * calls notifyDataSetChanged.
     */
    final ArrayList<Item> _listItems = new ArrayList<>();
    private ItemAdapter _itemAdapter = null;
    /**
     * Name shown in the remove row title and the rename row detail; set in onViewCreated and
     * replaced by a successful rename.
     */
    private String _gaugeName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        final View fragment = inflater.inflate(R.layout.fragment_dashboard_edit_gauge, container, false);

        ListView listView = fragment.findViewById(R.id.editgauge_listview);

        if (listView != null)
        {
            // Runs before the adapter exists and before onViewCreated sets _gaugeName, so
            // onViewCreated reloads again once the name is known; reloadData also returns early
            // while _activity is null.
            this.reloadData();

            this._itemAdapter = new ItemAdapter(getContext(), _listItems);
            listView.setAdapter(this._itemAdapter);

            listView.setOnItemClickListener((parent, view, position, id) ->
            {
                if (this._activity == null)
                {
                    return;
                }

                // The clicked row's editGauge tag selects which branch below runs.
                Item item = (Item)parent.getAdapter().getItem(position);
                if (item.editGauge == EditGauge_e.EditGauge_RemoveGauge)
                {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this._activity);
                    alertBuilder.setTitle(R.string.EditGauge_Alert_RemoveConfirmation_Title);
                    // The confirmation message has the current gauge name inserted into the
                    // localized format string.
                    alertBuilder.setMessage(String.format(StringUtil.loc(R.string.EditGauge_Alert_RemoveConfirmation_Message), this._gaugeName));
                    alertBuilder.setPositiveButton(R.string.Button_Delete, (dialog, which) ->
                    {
                        if (this._activity != null)
                        {
                            this._activity.runOnUiThread(() -> {
                                // The removal event is logged for every confirmed delete,
                                // including the gauge that is excluded on the next line.
                                this._mainViewModel.sendEventWithCategory("dashboard", "gauge removed", this.gaugeInstance.get_gauge().get_name(), null);

                                // Deleting the gauge named GaugeFaceMPHLarge only logs the event
                                // and does not notify the delegate; reloadData also hides the
                                // remove row for TLLargeGauge instances.
                                if (!this.gaugeInstance.get_gauge().get_name().equals("GaugeFaceMPHLarge"))
                                {
                                    this.changeWidgetViewControllerDelegate.gaugeRemoved();
                                }
                            });
                        }
                    });
                    alertBuilder.setNegativeButton(R.string.Button_Cancel, (dialog, which) ->
                    {
                    });
                    alertBuilder.show();
                }
                else if (item.editGauge == EditGauge_e.EditGauge_SetWarningLevel)
                {
                    DashboardWarningThresholdFragment detailFrag = new DashboardWarningThresholdFragment();

                    if (detailFrag != null)
                    {
                        // The child screen gets the same delegate, position and gauge instance,
                        // and uses this screen's title as its back label.
                        detailFrag.delegate = this.warningThresholdViewControllerDelegate;
                        detailFrag.gaugePosition = this.gaugePosition;
                        detailFrag.gaugeInstance = this.gaugeInstance;
                        detailFrag.backTitle = this.getLocalizedTitle();

                        FragmentTransaction fragTransaction = this._activity.getSupportFragmentManager().beginTransaction();

                        String fragTag = detailFrag.getClass().getSimpleName();
                        // The detail screen replaces the content of dashboard_modal_container and
                        // is pushed onto the back stack under its class name, so going back
                        // returns to this list.
                        fragTransaction.replace(R.id.dashboard_modal_container, detailFrag, fragTag);
                        fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragTransaction.addToBackStack(fragTag);
                        fragTransaction.commit();
                    }
                }
                else if (item.editGauge == EditGauge_e.EditGauge_RenameGauge)
                {
                    MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "Selected %d, %d", position, id));

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this._activity);

                    alertBuilder.setTitle(R.string.EditGauge_Alert_EditGaugeName_Title);

                    final EditText inputField = new EditText(this._activity);

                    // Names are capped at 16 characters by the length filter.
                    int gaugeNameMaxSize = 16;
                    inputField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(gaugeNameMaxSize) });

                    inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    // The hint holds the current name; saving with an empty field falls back to
                    // the hint below, so an empty entry keeps the existing name.
                    inputField.setHint(StringUtil.loc(this._gaugeName));

                    alertBuilder.setView((inputField));

                    alertBuilder.setPositiveButton(R.string.Button_Save, (dialog,which) ->
                    {
                        Editable newName = (Editable)inputField.getText();
                        if ((newName != null) && (newName.toString() != null))
                        {
                            String newGaugeName = newName.toString();
                            boolean changed = false;
                            if (newGaugeName.isEmpty())
                            {
                                newGaugeName = inputField.getHint().toString();
                            }

                            // Grid gauges are renamed through their display name; only when that
                            // does not apply is the sensor instance renamed, so at most one of the
                            // two changes.
                            TLGauge selectedGauge = this.gaugeInstance.get_gauge();
                            if ((selectedGauge != null) && (selectedGauge instanceof TLGridGauge))
                            {
                                selectedGauge.set_displayName(newGaugeName);
                                changed = true;
                            }

                            TLSensorInstance sensorInstance = (this.gaugeInstance != null) ? this.gaugeInstance.get_sensorInstance() : null;
                            if (!changed && (sensorInstance != null))
                            {
                                sensorInstance.set_name(newGaugeName);
                                changed = true;
                            }

                            // If neither target could be renamed, _gaugeName keeps its old value
                            // and the reload below shows the old name.
                            if (changed)
                            {
                                this._gaugeName = newGaugeName;
                            }

                            // In existing-gauge mode row 0 is taken as the remove row, whose title
                            // embeds the name, and the tapped row's detail is set to the new name;
                            // reloadData right after rebuilds every row from _gaugeName anyway.
                            if (this.mode != EditGaugeMode_e.EditGaugeMode_GaugeCreation)
                            {
                                Item item0 = (Item)parent.getAdapter().getItem(0);
                                Item item1 = (Item)parent.getAdapter().getItem(position);

                                String itemTitle = String.format(StringUtil.loc(R.string.EditGauge_TableItem_RemoveGauge), newGaugeName);

                                if (item0 != null)
                                {
                                    item0.title = itemTitle;
                                }

                                if (item1 != null)
                                {
                                    item1.detail = newGaugeName;
                                }
                            }
                        }

                        // Every handler that reloads takes the fragment's monitor first, so the
                        // list rebuilds triggered from this listener run one at a time.
                        synchronized (this)
                        {
                            this.reloadData();
                        }
                    });

                    alertBuilder.setNegativeButton(R.string.Button_Cancel, (dialog, which) ->
                    {
                    });
                    alertBuilder.show();
                }
                // Secondary Mode
                else if (item.editGauge == EditGauge_e.EditGauge_AltMode)
                {
                    TLGauge selectedGauge = this.gaugeInstance.get_gauge();
                    if ((selectedGauge != null) && (selectedGauge instanceof TLGridGauge))
                    {
                        TLGridGauge gridGauge = (TLGridGauge)selectedGauge;
                        if (gridGauge != null)
                        {
                            JSONArray modes = gridGauge.get_modes();
                            // A grid gauge with no modes does nothing, and no toast is shown; the
                            // toast is only for gauges that are not grid gauges.
                            if ((modes != null) && (modes.length() > 0))
                            {
                                int count = modes.length();

                                /* Advance to the next mode, wrapping around */
                                int modeIndex = gridGauge.get_modeIndexValue();
                                // Cycles through the modes; with 3 modes, index 2 becomes (2 + 1)
                                // % 3 = 0, and index 0 becomes 1.
                                gridGauge.set_modeIndex((modeIndex + 1) % count);

                                synchronized (this)
                                {
                                    this.reloadData();
                                }
                            }
                        }
                    }
                    else
                    {
                        this._activity.runOnUiThread(() -> Toast.makeText(this._activity, R.string.Android_Toast_GaugeNoSecondaryMode, Toast.LENGTH_SHORT).show());
                    }
                }
                //Select Range
                else if (item.editGauge == EditGauge_e.EditGauge_SelectRange)
                {
                    TLGauge selectedGauge = this.gaugeInstance.get_gauge();
                    if ((selectedGauge != null) && (selectedGauge instanceof TLGridGauge))
                    {
                        TLGridGauge gridGauge = (TLGridGauge)selectedGauge;
                        if (gridGauge != null)
                        {
                            JSONArray ranges = gridGauge.get_ranges();
                            // As with modes, an empty or missing range list leaves the gauge
                            // unchanged without any message.
                            if ((ranges != null) && (ranges.length() > 0))
                            {
                                int count = ranges.length();

                                /* Advance to the next range, wrapping around */
                                int rangeIndex = gridGauge.get_rangeIndexValue();
                                // Cycles through the ranges; with 2 ranges, index 1 becomes (1 +
                                // 1) % 2 = 0.
                                gridGauge.set_rangeIndex((rangeIndex + 1) % count);

                                synchronized (this)
                                {
                                    this.reloadData();
                                }
                            }
                        }
                    }
                    else
                    {
                        this._activity.runOnUiThread(() -> Toast.makeText(this._activity, R.string.Android_Toast_GaugeNoRangesSupport, Toast.LENGTH_SHORT).show());
                    }
                }
            });
        }

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Without a gauge instance, _gaugeName stays null and reloadData returns early anyway.
        if (this.gaugeInstance != null)
        {
            TLSensorInstance sensorInstance = this.gaugeInstance.get_sensorInstance();
            // Defaults to the sensor's name, or the literal placeholder when the gauge has no
            // sensor instance.
            String sensorName = (sensorInstance != null) ? sensorInstance.get_name() : "<undefined>";
            this._gaugeName = sensorName;

            TLGauge gauge = this.gaugeInstance.get_gauge();
            if (gauge != null)
            {
                String gaugeTypeName = gauge.get_typeName();
                if (gaugeTypeName != null)
                {
                    // Gauges whose type name is "angle" in any letter case show the gauge display
                    // name instead of the sensor name.
                    if (gaugeTypeName.equalsIgnoreCase("angle"))
                    {
                        this._gaugeName = gauge.get_displayName();
                    }
                }
            }
        }

        this.reloadData();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Back navigation is only re-enabled if this screen was in creation mode, which is the
        // only mode in which onResume disabled it.
        if (this._activity.backDisabled && (this.mode == EditGaugeMode_e.EditGaugeMode_GaugeCreation))
        {
            this._activity.backDisabled = false;
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // In creation mode the back label is blanked and the action button reads Done, which leads
        // to handleAction; in existing mode the back label reads Dashboard.
        if (this.mode == EditGaugeMode_e.EditGaugeMode_GaugeCreation)
        {
            this._activity.navBar.setBackText("");
            this._activity.navBar.setActionText(R.string.Button_Done);
            this._activity.backDisabled = true;
        }
        else
        {
            this._activity.navBar.setBackText(R.string.Title_Dashboard);
        }

        // Re-registered on every resume, so nav bar taps reach this fragment again after returning
        // from the warning threshold screen.
        this._activity.navBar.setDelegate(this);
    }

    private void reloadData()
    {
        if (this._activity == null)
        {
            return;
        }

        if (this.gaugeInstance == null)
        {
            return;
        }

        // "N/A" remains for gauges that are not grid gauges and whenever the JSON lookups below
        // fail.
        String gaugeModeValue = "N/A";
        String gaugeRangeValue = "N/A";
        String warningEnabledValue = StringUtil.loc(R.string.Label_Disabled);

        TLGauge gauge = this.gaugeInstance.get_gauge();
        TLWarningThresholdSetting warningSetting = this.gaugeInstance.get_userWarningThreshold();
        // The warning row reads the Disabled label unless a threshold exists and is enabled.
        if ((warningSetting != null) && warningSetting.get_enabledValue())
        {
            float warningValue = warningSetting.get_thresholdValueValue();
            String type = this.gaugeInstance.get_gauge().get_typeName();

            // Only the displayed number is converted, not the stored setting; for example a speed
            // or GPS threshold of 60 shows as 96.6 when the locale uses kilometers.
            if (this._mainViewModel.isLocaleKM && (type.equals("speed") || type.equals("gps")))
            {
                warningValue *= 1.60934f;
            }
            else if (this._mainViewModel.isLocaleCelsius && type.equals("temp"))
            {
                // Convert Fahrenheit to Celsius for display only; for example, 212 is shown as
                // 100.0.
                warningValue = (warningValue - 32.0f) / 1.8f;
            }

            // Formats with one decimal place using the device locale, so the decimal separator
            // follows that locale.
            warningEnabledValue = String.format(Locale.getDefault(), "%01.1f" , warningValue);
        }

        if (gauge instanceof TLGridGauge)
        {
            TLGridGauge gridGauge = (TLGridGauge)gauge;

            JSONArray ranges = gridGauge.get_ranges();
            if ((ranges != null) && (ranges.length() > 0))
            {
                try
                {
                    // The current range index picks a JSON object holding minRange and maxRange;
                    // for example 0 and 100 display as "0.0 - 100.0".
                    JSONObject range = ranges.getJSONObject(gridGauge.get_rangeIndexValue());
                    if (range != null)
                    {
                        double min = range.getDouble("minRange");
                        double max = range.getDouble("maxRange");
                        gaugeRangeValue = String.format(Locale.getDefault(), "%1.1f - %1.1f", min, max);
                    }
                }
                catch (JSONException e)
                {
                    // An index outside the array or a missing key throws JSONException, which is
                    // reported to Crashlytics while the detail stays "N/A".
                    e.printStackTrace();

                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException((e));
                }
            }

            JSONArray gaugeModes = gridGauge.get_modes();
            if ((gaugeModes != null) && (gaugeModes.length() > 0))
            {
                try
                {
                    // The mode string is upper-cased in the device locale when its row is built
                    // below.
                    gaugeModeValue = gaugeModes.getString(gridGauge.get_modeIndexValue());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();

                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException((e));
                }
            }
        }

        // Both the adapter and the backing list are cleared before refilling, so rows are never
        // duplicated across reloads.
        if (this._itemAdapter != null)
        {
            this._itemAdapter.clear();
        }

        this._listItems.clear();

        // Row order is remove (existing, non-large gauges only), warning level, rename, then mode
        // and range for grid gauges; the rename handler depends on the remove row being first.
        if ((this.mode == EditGaugeMode_e.EditGaugeMode_GaugeExists) && !(gauge instanceof TLLargeGauge))
        {
            this._listItems.add(new Item(this._activity, EditGauge_e.EditGauge_RemoveGauge, String.format(StringUtil.loc(R.string.EditGauge_TableItem_RemoveGauge), StringUtil.loc(this._gaugeName)), null));
        }

        this._listItems.add(new Item(this._activity, EditGauge_e.EditGauge_SetWarningLevel, StringUtil.loc(R.string.EditGauge_TableItem_SetWarningsLevel), warningEnabledValue));
        this._listItems.add(new Item(this._activity, EditGauge_e.EditGauge_RenameGauge, StringUtil.loc(R.string.EditGauge_TableItem_ChangeDisplayName), StringUtil.loc(this._gaugeName)));

        // Only grid gauges get the mode and range rows, so only they can reach the AltMode and
        // SelectRange branches.
        if (gauge instanceof TLGridGauge)
        {
            this._listItems.add(new Item(this._activity, EditGauge_e.EditGauge_AltMode, StringUtil.loc(R.string.EditGauge_TableItem_SetSecondaryMode), gaugeModeValue.toUpperCase(Locale.getDefault())));

            this._listItems.add(new Item(this._activity, EditGauge_e.EditGauge_SelectRange, StringUtil.loc(R.string.EditGauge_TableItem_SetRange), gaugeRangeValue));
        }

        // The adapter is null during the first call from onCreateView, so the notification only
        // happens on later reloads.
        if (this._itemAdapter != null)
        {
            this._itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs when Done is tapped: the dashboard is told to prepare for reappearing, then the back
     * stack is popped down to the DashboardFragment entry; flag 0 keeps that entry and removes
     * everything above it.
     */
    @Override
    public void handleAction()
    {
        if (this._activity == null)
        {
            return;
        }

        FragmentManager fragManager = this._activity.getSupportFragmentManager();
        // The lookup uses the tag "DashboardFragment"; if no fragment with that tag is a
        // DashboardFragment, the preparation call is skipped but the pop still runs.
        Fragment fragment = fragManager.findFragmentByTag("DashboardFragment");
        if (fragment instanceof DashboardFragment)
        {
            final Fragment dashboardFragment = fragment;
            this._activity.runOnUiThread(() -> ((DashboardFragment)dashboardFragment).prepareForViewAppearing());
        }
        fragManager.popBackStack("DashboardFragment", 0);
    }

    /**
     * Unlike handleAction, this only prepares the dashboard to reappear and does not pop the back
     * stack itself.
     */
    @Override
    public void handleBack()
    {
        if (this._activity == null)
        {
            return;
        }

        FragmentManager fragManager = this._activity.getSupportFragmentManager();
        Fragment fragment = fragManager.findFragmentByTag("DashboardFragment");
        if (fragment instanceof DashboardFragment)
        {
            final Fragment dashboardFragment = fragment;
            this._activity.runOnUiThread(() -> ((DashboardFragment)dashboardFragment).prepareForViewAppearing());
        }
    }
}
