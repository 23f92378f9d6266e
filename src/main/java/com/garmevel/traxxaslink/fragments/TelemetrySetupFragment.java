/*
 * Lists the link's telemetry sensor instances with a source label and type, lets the user rename
 * one through a dialog, and shows the active vehicle's body image. reloadData rebuilds _listItems
 * from _link.sensorInstances(), dropping any instance whose source cannot be described, and
 * ItemAdapter renders those rows. Between onStart and onStop the fragment observes four
 * notification names, and each one reloads the list, refreshes the image or toggles the nav bar
 * Refresh button on the UI thread. Pressing Refresh posts a provisioning sync request only when
 * the link is available and the active board is a receiver.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLSensor;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TelemetrySetupFragment extends GarmevelFragment implements NavBar.NavBarDelegate, NotificationObserver
{
    //region Instance Variables

    private ImageView _modelImageView;

    /**
     * One list row: the sensor instance, its already localized source text, and its raw type name,
     * which getView localizes.
     */
    public static class Item
    {
        protected final Context context;
        protected final TLSensorInstance sensorInstance;
        protected final String source;
        protected final String type;

        public Item(Context context, TLSensorInstance sensorInstance, String source, String type)
        {
            this.context = context;
            this.sensorInstance = sensorInstance;
            this.source = source;
            this.type = type;
        }
    }

    public static class ItemAdapter extends ItemArrayWrapper<Item>
    {
        public ItemAdapter(Context context, ArrayList<Item> items) {
            super(context, items);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            Item item = items.get(position);
            if (item != null)
            {
                // A new row is inflated on every call instead of reusing the passed view; when the
                // item is null the passed view is returned as it came.
                view = inflater.inflate(R.layout.item_sensor_list_item, parent, false);

                TextView textView;

                textView = (TextView)view.findViewById(R.id.sensor_list_sensorname);
                if (textView != null) {
                    textView.setText(StringUtil.loc(item.sensorInstance.get_name()));
                }

                textView = (TextView)view.findViewById(R.id.sensor_list_source);
                if (textView != null) {
                    textView.setText(item.source);
                }

                textView = (TextView)view.findViewById(R.id.sensor_list_type);
                if (textView != null) {
                    textView.setText(StringUtil.loc(item.type));
                }
            }
            return view;
        }
    }

    /**
     * Handed to the adapter in onCreateView; reloadData refills it and then calls
     * notifyDataSetChanged.
     */
    final ArrayList<Item> _listItems = new ArrayList<>();
    private  ItemAdapter _itemAdapter = null;

    //endregion
    //region GarmevelFragment Overrides

    public TelemetrySetupFragment()
    {
        _titleResourceId = R.string.Title_TelemetrySetup;
        _trackingTitle = "telemetry_setup";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_dashboard_select_sensor, container, false);

        ListView listView = (ListView)view.findViewById(R.id.sensors_listview);
        if (listView != null)
        {
            // The adapter is created only when the layout has the list view, which is why
            // reloadData checks it for null.
            _itemAdapter = new ItemAdapter(getContext(), _listItems);
            listView.setAdapter(_itemAdapter);

            listView.setOnItemClickListener((adapterView, listItem, position, id) ->
            {
                Adapter adapter = adapterView.getAdapter();
                // The tapped row's Item comes from the adapter, and its sensor instance is
                // captured by the dialog's Save handler.
                Item item = (Item)adapter.getItem(position);
				TLSensorInstance sensorInstance = item.sensorInstance;

                MainViewModel.i.log(Log.INFO, TAG,
						String.format(Locale.US, "Selected %s", sensorInstance.get_name()));

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity);
				final EditText editText = new EditText(_activity);

				alertDialogBuilder.setTitle(R.string.TelemetrySetup_Alert_EditSensorName_Title);
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				InputFilter[] filterArray = new InputFilter[1];
				// The input filter caps names at 16 characters; the current name appears only as a
				// hint, so the field starts empty.
				filterArray[0] = new InputFilter.LengthFilter(16);
				editText.setFilters(filterArray);
				editText.setHint(StringUtil.loc(sensorInstance.get_name()));
				alertDialogBuilder.setView(editText);
				alertDialogBuilder.setPositiveButton(R.string.Button_Save, (dialogInterface, i) ->
				{
					Editable editable = editText.getText();
					if (null != editable) {
						String str = editable.toString();
						// Saving with an empty field keeps the old name; otherwise the name is
						// set, committed to the shared context and the list rebuilt so the row
						// shows it.
						if (!str.isEmpty()) {
							// Overwrite the sensor instance's name and refresh.
							sensorInstance.set_name(str);
							ManagedObjectContext.sharedContext.commitChanges();
							_activity.runOnUiThread(this::reloadData);
						}
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.Button_Cancel, (dialogInterface, i) -> {});
				alertDialogBuilder.show();
            });
        }

        _modelImageView = (ImageView)view.findViewById(R.id.image_background_vehicle);
        if (_modelImageView != null) {
            _modelImageView.setVisibility(View.VISIBLE);
        }

        return view;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		reloadData();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if (_activity != null)
		{
			if (_mainViewModel.notificationCenter != null)
			{
				// The four names added here are removed in onStop, so notifications arrive only
				// while the fragment is started; both lists must be changed together.
				_mainViewModel.notificationCenter.addObserver(this, "TLProvisioningSyncedNotification");
				_mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
				_mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
				_mainViewModel.notificationCenter.addObserver(this, "TLActiveVehicleChangedNotification");
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (_activity != null)
		{
			if (_mainViewModel.notificationCenter != null)
			{
				_mainViewModel.notificationCenter.removeObserver(this, "TLProvisioningSyncedNotification");
				_mainViewModel.notificationCenter.removeObserver(this, "TLReceiverStatusChangedNotification");
				_mainViewModel.notificationCenter.removeObserver(this, "TLLinkAvailabilityChangedNotification");
				_mainViewModel.notificationCenter.removeObserver(this, "TLActiveVehicleChangedNotification");
			}
		}
	}

    @Override
    public void onResume()
    {
        super.onResume();

        if ((_activity != null) && (_activity.navBar != null))
        {
            _activity.navBar.setActionText(StringUtil.loc(R.string.Button_Refresh));
            _activity.navBar.setDelegate(this);
            // Refresh is shown only while a receiver is connected and isTQi3RX rejects its board
            // type; the link and receiver status notifications re-run this same test.
            _activity.navBar.showActionButton(_link.isRxConnected() && !GarmevelMessage.isTQi3RX(_link.rxBoardType));
        }

        // Image and list are refreshed on each resume because notifications are not received while
        // the fragment is stopped.
        vehicleChanged();

        reloadData();
    }

	//endregion
	//region Private Methods

	private void reloadData()
	{
		if (_link == null) {
			// Without a link nothing is cleared, so the rows from the previous load stay on
			// screen.
			return;
		}

		if (_itemAdapter != null) {
			_itemAdapter.clear();
		}

		_listItems.clear();

		TLSensorInstance[] sensorInstances = _link.sensorInstances();
		if (sensorInstances != null)
		{
			for (TLSensorInstance sensorInstance : sensorInstances)
			{
				TLSensor sensor = sensorInstance.get_sensor();
				// A missing sensor gives an empty type, which falls to the default branch of the
				// type switch for slot -1.
				String type = sensor != null ? sensor.get_typeName() : "";

				int slot = sensorInstance.get_slot();
				String sourceDescription = null;
				// Positive slots take a numbered label built from translatedSlot(), while zero and
				// negative slots map to fixed labels.
				if (slot > 0) {
					boolean slotAvailable = false;
					switch (sensorInstance.get_deviceValue()) {
						case -4: // Expander slot; only listed when the slot reports data.
							switch (slot) {
								case 1:
									// Slots 1 to 6 map to the six availability flags on
									// telemetryDemux; any other slot counts as unavailable and the
									// instance is dropped.
									slotAvailable = _link.telemetryDemux.sd1Available;
									break;
								case 2:
									slotAvailable = _link.telemetryDemux.sd2Available;
									break;
								case 3:
									slotAvailable = _link.telemetryDemux.sd3Available;
									break;
								case 4:
									slotAvailable = _link.telemetryDemux.sd4Available;
									break;
								case 5:
									slotAvailable = _link.telemetryDemux.sd5Available;
									break;
								case 6:
									slotAvailable = _link.telemetryDemux.sd6Available;
									break;
								default:
									slotAvailable = false;
									break;
							}
							if (slotAvailable) {
								// Slots above 3 use the V label, renumbered from 1 by subtracting
								// 3, so a translated slot of 5 shows as 2; slots 1 to 3 use the T
								// label with the translated slot unchanged.
								sourceDescription = (slot > 3)
										? String.format(Locale.US, StringUtil.loc(R.string.Sensor_Source_ExpanderSlotV), sensorInstance.translatedSlot() - 3)
										: String.format(Locale.US, StringUtil.loc(R.string.Sensor_Source_ExpanderSlotT), sensorInstance.translatedSlot());
							}
							break;

						default:
							// Every other device value is listed with the A label, with no
							// availability check.
							sourceDescription = String.format(Locale.US, StringUtil.loc(R.string.Sensor_Source_ExpanderSlotA), sensorInstance.translatedSlot());
							break;
					}
				}
				else {
					// Nonpositive slots not matched below, including 0, leave sourceDescription
					// null, so the instance is not listed.
					switch (slot) {
						case -6:
						case -7:
						case -3:
							sourceDescription = StringUtil.loc(R.string.Sensor_Source_ESC);
							break;

						case -2:
							sourceDescription = StringUtil.loc(R.string.Sensor_Source_Receiver);
							break;

						case -1:
							// For slot -1 the label depends on the sensor's type name; e.g.
							// "speed" gets the GPS/receiver/ESC label, while an unknown or empty
							// type gets the receiver/ESC label.
							switch (type)
							{
								case "current": sourceDescription = StringUtil.loc(R.string.Sensor_Source_ESC); break;
								case "speed": sourceDescription = StringUtil.loc(R.string.Sensor_Source_GPSReceiverESC); break;
								default: sourceDescription = StringUtil.loc(R.string.Sensor_Source_ReceiverESC); break;
							}
							break;

						case 0: // Unsupported source so we'll skip it.
							break;
					}
				}

                // Instances are skipped when no label was chosen or when the localized label is
                // empty.
                if (sourceDescription != null && !sourceDescription.isEmpty()) {
					Item item = new Item(_activity, sensorInstance, sourceDescription, type);
					_listItems.add(item);
				}
			}
		}

		if (_itemAdapter != null) {
			_itemAdapter.notifyDataSetChanged();
		}
	}

	public void vehicleChanged()
	{
		// Returns early when the view has not been created, since the image view is looked up in
		// onCreateView.
		if (_modelImageView == null) {
			return;
		}

		// The image stays INVISIBLE, keeping its layout space, unless a vehicle, its model, a
		// non-empty image path and a decoded bitmap are all present.
		TLVehicle vehicle = _link.vehicle;
		if (vehicle == null)
		{
			_modelImageView.setVisibility(View.INVISIBLE);
			return;
		}

		TLVehicleModel vehicleModel = vehicle.get_model();
		if (vehicleModel == null) {
			_modelImageView.setVisibility(View.INVISIBLE);
			return;
		}

		String imagePath = vehicleModel.getVehicleBodyImagePath();
		if (imagePath != null && !imagePath.isEmpty())
		{
			Bitmap bitmap = MainViewModel.i.loadEncryptedBitmap(imagePath);
			if (bitmap != null) {
				_modelImageView.setImageBitmap(bitmap);
				_modelImageView.setVisibility(View.VISIBLE);
			}
			else {
				_modelImageView.setVisibility(View.INVISIBLE);
			}
		}
		else {
			_modelImageView.setVisibility(View.INVISIBLE);
		}
	}

	//endregion
	//region NavBarDelegate Methods/Overrides

	@Override
	public void handleAction()
	{
		if (_activity == null || _link == null) {
			return;
		}

		// If the link isn't available or the active board isn't a receiver, just show a toast and leave.
		if (!_link.isLinkAvailable() || !GarmevelMessage.isRX(_link.activeBoardType))
		{
			Toast.makeText(_activity, R.string.Alert_UnableToRefresh_Message, Toast.LENGTH_LONG).show();
		}
		else {
			// The list is not rebuilt here; it reloads when a TLProvisioningSyncedNotification is
			// later received.
			_mainViewModel.notificationCenter.postNotificationName("TLProvisionSyncRequestNotification");
		}
	}

	/**
	 * Back needs no extra handling on this screen.
	 */
	@Override
	public void handleBack() {}

	//endregion
	//region NotificationObserver Methods/Overrides

	@Override
	public void handleNotification(String name, HashMap<String, Object> userInfo)
	{
		// Each case posts its view work with runOnUiThread, so the handler does not depend on
		// which thread posted the notification; unknown names are ignored.
		switch (name)
		{
			case "TLActiveVehicleChangedNotification":
				_activity.runOnUiThread(this::vehicleChanged);
				break;

			case "TLProvisioningSyncedNotification":
				MainViewModel.i.log(Log.INFO, TAG, "Received a notification that the provisioning sync is completed");
				_activity.runOnUiThread(this::reloadData);
				break;

			case "TLLinkAvailabilityChangedNotification":
			case "TLReceiverStatusChangedNotification":
				// Link and receiver status changes both re-run the Refresh visibility test used in
				// onResume.
				_activity.runOnUiThread(() -> _activity.navBar.showActionButton(_link.isRxConnected() && !GarmevelMessage.isTQi3RX(_link.rxBoardType)));
				break;

			default:
				break;
		}
	}

	//endregion
}
