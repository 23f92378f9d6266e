/*
 * Lists the link's sensor instances that have a known source so one can be picked for a dashboard
 * gauge, then opens the gauge face selection screen for the picked sensor. reloadData rebuilds the
 * shared _listItems list from _link.sensorInstances() on every resume and whenever a provisioning
 * sync completes, and ItemAdapter draws rows from that same list. The nav bar action posts a
 * provisioning sync request. The observer registered between onStart and onStop receives the sync
 * and receiver status notifications, which reload the list and toggle the Refresh button. The
 * gauge position, delegates and socket filters are only passed on to the next screen.
 */
package com.garmevel.traxxaslink.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;
import com.garmevel.traxxaslink.traxxasdb.TLSensor;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DashboardSelectSensorFragment extends GarmevelFragment implements NavBar.NavBarDelegate, NotificationObserver {
    public int gaugePosition;
    public TLGaugeInstance gaugeInstance;
    public DashboardEditGaugeFragment.TLChangeWidgetViewControllerDelegate changeWidgetViewControllerDelegate;
    public DashboardWarningThresholdFragment.TLWarningThresholdViewControllerDelegate warningThresholdViewControllerDelegate;
    /**
     * Handed unchanged to the gauge face selection fragment together with gaugePosition and both
     * delegates, so all of them must be set before a row is tapped.
     */
    public String[] socketFilters;

    /**
     * Rows shown by the list; the adapter is built over this same list, so reloadData edits it in
     * place rather than replacing it.
     */
    private final ArrayList<Item> _listItems = new ArrayList<>();
    private ItemAdapter _itemAdapter = null;

    public DashboardSelectSensorFragment() {
        _titleResourceId = R.string.Title_SelectSensor;
        _trackingTitle = "dashboard_select_sensor";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_dashboard_select_sensor, container, false);

        ListView listView = root.findViewById(R.id.sensors_listview);
        if (listView != null) {
            // Create an instance of the adapter (this will construct an empty list as of now)
            _itemAdapter = new ItemAdapter(getContext(), _listItems);
            listView.setAdapter(_itemAdapter);
            // The row position maps straight to an Item because the adapter holds _listItems. The
            // chosen sensor and the caller's state go to the next modal screen, which replaces
            // this one in dashboard_modal_container.
            listView.setOnItemClickListener((adapterView, view, pos, id) -> {
                Item item = (Item) adapterView.getAdapter().getItem(pos);

                TLSensorInstance sensorInstance = item.sensorInstance;
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Selected %s", sensorInstance.get_name()));

                // Display the next modal screen
                DashboardGaugeFaceSelectionFragment fragment = new DashboardGaugeFaceSelectionFragment();
                fragment.changeWidgetViewControllerDelegate = changeWidgetViewControllerDelegate;
                fragment.warningThresholdViewControllerDelegate = warningThresholdViewControllerDelegate;
                fragment.sensorInstance = sensorInstance;
                fragment.gaugePosition = gaugePosition;
                fragment.socketFilters = socketFilters;
                fragment.backTitle = this.getLocalizedTitle();
                FragmentTransaction transaction = _activity.getSupportFragmentManager().beginTransaction();
                String fragmentTag = fragment.getClass().getSimpleName();
                transaction.replace(R.id.dashboard_modal_container, fragment, fragmentTag);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // The simple class name serves as both tag and back stack name, so Back returns to
                // this list, whose onResume then reloads it.
                transaction.addToBackStack(fragmentTag);
                // commitAllowingStateLoss lets the transaction go through even if the activity has
                // already saved its state, where a plain commit would throw.
                transaction.commitAllowingStateLoss();
            });
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onStop under the same names, so notifications reach this
        // fragment only while it is started.
        _mainViewModel.notificationCenter.addObserver(this, "TLProvisioningSyncedNotification");
        _mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
    }

    @Override
    public void onStop() {
        super.onStop();

        _mainViewModel.notificationCenter.removeObserver(this, "TLProvisioningSyncedNotification");
        _mainViewModel.notificationCenter.removeObserver(this, "TLReceiverStatusChangedNotification");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh is offered only while the receiver is connected; handleNotification repeats this
        // check when the receiver status changes.
        if (_link.isRxConnected())
            _activity.navBar.setActionText(R.string.Button_Refresh);
        else
            _activity.navBar.setActionText(null);
        // Routes nav bar back and action presses to handleBack and handleAction.
        _activity.navBar.setDelegate(this);

        // Reloading on every resume also refreshes the list when returning from the gauge face
        // screen.
        reloadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Rebuilds _listItems from the link's current sensor instances, deriving a display source for
     * each from its slot and device value and dropping any whose source stays null or empty.
     */
    private void reloadData() {
        TLSensorInstance[] sensors = _link.sensorInstances();

        // The adapter is cleared before the backing list; _itemAdapter stays null until
        // onCreateView has found the list view.
        if (_itemAdapter != null)
            _itemAdapter.clear();
        _listItems.clear();

        // Update the available items in the list to show
        for (TLSensorInstance item : sensors) {
            TLSensor sensor = item.get_sensor();

            // Stays empty when the instance has no sensor, which sends the slot -1 case to its
            // default label.
            String typeName = "";
            if (sensor != null) {
                typeName = sensor.get_typeName();
            }

            // Calculate the source for this sensor from its slot
            int eslot = item.get_slot();
            String source = null;
            // A positive slot takes the expander branch; zero and negative values are matched
            // against fixed slot codes below.
            if (eslot > 0) {
                switch (item.get_deviceValue()) {
                    // For device value -4 the slot must be 1 to 6 and its matching telemetryDemux
                    // flag set. Any other slot leaves available false, so the sensor is skipped.
                    case -4: {
                        boolean available = false;
                        switch (eslot) {
                            case 1: {
                                available = _link.telemetryDemux.sd1Available;
                                break;
                            }
                            case 2: {
                                available = _link.telemetryDemux.sd2Available;
                                break;
                            }
                            case 3: {
                                available = _link.telemetryDemux.sd3Available;
                                break;
                            }
                            case 4: {
                                available = _link.telemetryDemux.sd4Available;
                                break;
                            }
                            case 5: {
                                available = _link.telemetryDemux.sd5Available;
                                break;
                            }
                            case 6: {
                                available = _link.telemetryDemux.sd6Available;
                                break;
                            }
                        }

                        if (available) {
                            // Slots 4 to 6 use the V label with translatedSlot() lowered by 3, and
                            // slots 1 to 3 use the T label with translatedSlot() as is. For
                            // example, slot 5 with sd5Available set shows the V label numbered
                            // translatedSlot() - 3.
                            if (eslot > 3)
                                source = String.format(Locale.US, StringUtil.loc(R.string.Sensor_Source_ExpanderSlotV), item.translatedSlot() - 3);
                            else
                                source = String.format(Locale.US, StringUtil.loc(R.string.Sensor_Source_ExpanderSlotT), item.translatedSlot());
                        }
                        break;
                    }
                    default: {
                        // Any other device value gets the A label with no availability check.
                        source = String.format(Locale.US, StringUtil.loc(R.string.Sensor_Source_ExpanderSlotA), item.translatedSlot());
                        break;
                    }
                }
            } else {
                // Only slots -7, -6, -3, -2 and -1 get a source here; 0 and any other negative
                // slot leave source null, so that sensor is not listed.
                switch (eslot) {
                    case -7:
                    case -6:
                    case -3: {
                        source = StringUtil.loc(R.string.Sensor_Source_ESC);
                        break;
                    }
                    case -2: {
                        source = StringUtil.loc(R.string.Sensor_Source_Receiver);
                        break;
                    }
                    case -1: {
                        // Slot -1 is labelled by sensor type: speed, current, or any other type
                        // including the empty name.
                        switch (typeName) {
                            case "speed": {
                                source = StringUtil.loc(R.string.Sensor_Source_GPSReceiverESC);
                                break;
                            }
                            case "current": {
                                source = StringUtil.loc(R.string.Sensor_Source_ESC);
                                break;
                            }
                            default: { // any other sensor type
                                source = StringUtil.loc(R.string.Sensor_Source_ReceiverESC);
                                break;
                            }
                        }
                        break;
                    }
                }
            }

            // Add the item
            if (source != null && !source.isEmpty())
                _listItems.add(new Item(_activity, item, source, typeName));
        }

        // Tells the list to redraw from the rebuilt items.
        if (_itemAdapter != null)
            _itemAdapter.notifyDataSetChanged();
    }

    @Override
    public void handleBack() {
        if (_activity == null)
            return;

        // Asks the dashboard fragment, found by its tag, to prepare for reappearing, posting the
        // call through runOnUiThread. Nothing happens if no DashboardFragment is registered under
        // that tag.
        Fragment existingFragment = _activity.getSupportFragmentManager().findFragmentByTag("DashboardFragment");
        if (existingFragment instanceof DashboardFragment) {
            _activity.runOnUiThread(() -> ((DashboardFragment)existingFragment).prepareForViewAppearing());
        }
    }

    @Override
    public void handleAction() {
        if (_link == null || _activity == null)
            return;

        // Refresh needs an available link whose active board type GarmevelMessage.isRX accepts;
        // otherwise a toast says the refresh cannot be done.
        if (!_link.isLinkAvailable() || !GarmevelMessage.isRX(_link.activeBoardType)) {
            Toast.makeText(_activity, R.string.Alert_UnableToRefresh_Message, Toast.LENGTH_LONG).show();
            return;
        }

        // Only asks for a sync; the list reloads later, when TLProvisioningSyncedNotification
        // arrives in handleNotification.
        _mainViewModel.notificationCenter.postNotificationName("TLProvisionSyncRequestNotification");
    }

    @Override
    public void handleNotification(String name, HashMap<String, Object> object) {
        // Both branches hand their UI work to the UI thread through runOnUiThread and skip it when
        // the fragment has no activity.
        if (name.equals("TLProvisioningSyncedNotification")) {
            MainViewModel.i.log(Log.INFO, TAG, "Received a notification that the provisioning sync is completed");
            if (_activity != null)
                _activity.runOnUiThread(this::reloadData);
        } else if (name.equals("TLReceiverStatusChangedNotification")) {
            if (_activity == null)
                return;

            _activity.runOnUiThread(() -> {
                if (_link.isRxConnected()) {
                    _activity.navBar.setActionText(R.string.Button_Refresh);
                } else {
                    _activity.navBar.setActionText(null);
                }
            });
        }
    }

    /**
     * One list row: the sensor instance passed on when the row is tapped, its derived source
     * label, and its raw type name, which the adapter localizes when drawing.
     */
    public static class Item {
        protected final Context context;
        protected final TLSensorInstance sensorInstance;
        protected final String source;
        protected final String type;

        public Item(Context context, TLSensorInstance sensorInstance, String source, String type) {
            this.context = context;
            this.sensorInstance = sensorInstance;
            this.source = source;
            this.type = type;
        }
    }

    public static class ItemAdapter extends ItemArrayWrapper<Item> {
        public ItemAdapter(Context context, ArrayList<Item> items) {
            super(context, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row view is inflated on every call rather than reusing convertView; a null
            // item returns convertView as passed.
            Item item = items.get(position);
            if (item != null) {
                convertView = inflater.inflate(R.layout.item_sensor_list_item, parent, false);
                if (convertView != null) {
                    TextView sensorName = convertView.findViewById(R.id.sensor_list_sensorname);
                    if (sensorName != null)
                        sensorName.setText(StringUtil.loc(item.sensorInstance.get_name()));

                    TextView source = convertView.findViewById(R.id.sensor_list_source);
                    if (source != null)
                        source.setText(item.source);

                    TextView type = convertView.findViewById(R.id.sensor_list_type);
                    if (type != null)
                        type.setText(StringUtil.loc(item.type));
                }
            }

            return convertView;
        }
    }

}
