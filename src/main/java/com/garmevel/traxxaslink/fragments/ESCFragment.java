/*
 * Shows a vehicle's ESC and motor details in a list and lets the user switch the ESC's BEC servo
 * voltage over the link. onStart loads the encrypted ESC and motor images and registers for link
 * messages and receiver-status notifications. onResume rebuilds the list and sends a BEC read
 * request. handleMessage stores the switch type from the read or write response and rebuilds the
 * list on the UI thread, which adds the voltage row once a type is known. Choosing the second
 * voltage asks for confirmation before writing, and losing the receiver pops this screen off the
 * back stack.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.TLESC;
import com.garmevel.traxxaslink.traxxasdb.TLMotor;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ESCFragment extends GarmevelFragment implements GarmevelMessage.GarmevelMessageHandler, NotificationObserver {


	/**
	 * These constants serve as both radio button ids and list positions, because getView gives
	 * each button its index as id. 0 is the first segment and maps to BEC switch type 0; 1 is the
	 * second and maps to type 1.
	 */
	private static final int kID_6V                   = 0;
	private static final int kID_7_4V                 = 1;

	/**
	 * Set only around the programmatic check(0) in the cancel paths, so onCheckedChanged ignores
	 * that revert instead of sending a write. It is static, so all instances share it.
	 */
	private static boolean _servoVoltageSkip          = false;



	/**
	 * Tags each list row with the value it shows; it is set on every item when the list is
	 * rebuilt.
	 */
	public enum Row {
		eEscName,
		eEscRange,
		eBecSwitch,
		eMotorName,
		eMotorPollsKv
	}

	/**
	 * Base row model. When indented is true, the separator is hidden and the title gets 32 pixels
	 * of left padding. When expandable is true, the accessory image is shown; otherwise it is
	 * invisible but keeps its space.
	 */
	public static class Item {
		protected final Context context;
		protected       String  title;
		protected final boolean indented;
		protected final boolean expandable;
		protected final Row     row;

		public Item(final Context context,
		            final String  title,
		            final boolean indented,
		            final boolean expandable,
		            final Row     row)
		{
			this.context    = context;
			this.title      = title;
			this.indented   = indented;
			this.expandable = expandable;
			this.row        = row;
		}
	}

	/**
	 * A row with a title plus a detail string shown in the detail text view.
	 */
	public static class DetailItem extends Item {
		protected String detail;

		public DetailItem(final Context context,
		                  final String  title,
		                  final String  detail,
		                  final boolean indented,
		                  final boolean expandable,
		                  final Row     row)
		{
			super(context, title, indented, expandable, row);
			this.detail = detail;
		}
	}

	/**
	 * Inner class so it can call writeBEC and use _activity. selected_index stays -1 until the
	 * user picks a segment. radioGroup is replaced each time getView builds the row.
	 */
	public class SegmentedItem extends Item implements RadioGroup.OnCheckedChangeListener {
		public final  String[]   segments;
		public        int        selected_index = -1;
		public RadioGroup radioGroup;

		public SegmentedItem(final Context  context,
		                     final String   title,
		                     final String[] segments,
		                     final boolean  indented,
		                     final boolean  expandable,
		                     final Row      row)
		{
			super(context, title, indented, expandable, row);
			this.segments = segments;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Returns during the cancel revert so moving back to the first button does not send a
			// write.
			if(_servoVoltageSkip)
				return;

			radioGroup = group;
			int activeId = group.getCheckedRadioButtonId();
			RadioButton button = (RadioButton)radioGroup.findViewById(activeId);
			// Stores the chosen position so a rebuilt row can check the same button again.
			selected_index = radioGroup.indexOfChild(button);

			// checkedId equals the button's position, as getView assigned ids 0..n-1. Position 0
			// writes type 0 at once; position 1 writes type 1 only after the user confirms.
			switch (checkedId)
			{
				case kID_6V:
					writeBEC(0);
					break;
				case kID_7_4V:
					// Display warning alert
					AlertDialog.Builder builder2 = new AlertDialog.Builder(_activity);
					builder2.setTitle(R.string.Alert_SetBEC_Title);
					builder2.setMessage(R.string.Alert_SetBEC_Message);
					// Only OK sends the write; the response later copies this target into the
					// current type.
					builder2.setPositiveButton(R.string.Button_OK, (dialog, which) -> writeBEC(1));
					builder2.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {
						// Returns the group to button id 0 with the skip flag raised, so the
						// revert sends nothing. The flag is cleared right after, and later user
						// taps are handled normally.
						_servoVoltageSkip = true;
						radioGroup.check(0);
						_servoVoltageSkip = false;
					});
					// Dismissing the dialog with back or an outside tap reverts in the same way as
					// Cancel.
					builder2.setOnCancelListener(dialog -> {
						_servoVoltageSkip = true;
						radioGroup.check(0);
						_servoVoltageSkip = false;
					});
					builder2.show();
					break;
			}
		}
	}

	public class ItemAdapter extends ItemArrayWrapper<Item> {
		public ItemAdapter(final Context context, final ArrayList<Item> items) {
			super(context, items);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup viewGroup) {
			final Item item = items.get(position);
			// A null item returns convertView unchanged, which may itself be null.
			if (item == null) {
				return convertView;
			}

			// Determine which type of item to display
			View view = convertView;
			if (item instanceof SegmentedItem) {
				final SegmentedItem segmentedItem = (SegmentedItem) item;
				// A fresh view is inflated on every call and convertView is not reused, so each
				// bind builds a new RadioGroup with its own listener.
				view = inflater.inflate(R.layout.item_detail_list_item, viewGroup, false);
				if (view == null) {
					return view;
				}

				View separatorView = view.findViewById(R.id.detail_list_separator);
				if (separatorView != null) {
					separatorView.setVisibility(segmentedItem.indented ? View.GONE : View.VISIBLE);
				}

				final TextView titleTextView = view.findViewById(R.id.detail_list_title);
				if (titleTextView != null) {
					titleTextView.setText(segmentedItem.title);
					if (item.indented) {
						titleTextView.setPadding(32, 0, 0, 0);
					} else {
						titleTextView.setPadding(0, 0, 0, 0);
					}
				}

				// Hide the detail text view
				final TextView detailTextView = view.findViewById(R.id.detail_list_detail);
				if (detailTextView != null) {
					detailTextView.setVisibility(View.GONE);
				}

				// Add the segmented control to the auxiliary layout
				final LinearLayout auxiliaryLayout = view.findViewById(R.id.detail_list_auxiliary_layout);
				if (auxiliaryLayout != null) {
					auxiliaryLayout.setVisibility(View.VISIBLE);

					// Storing the new group on the item makes onCheckedChanged and the dialog
					// reverts act on the group now on screen.
					segmentedItem.radioGroup = new RadioGroup(context, null);
					segmentedItem.radioGroup.setOrientation(RadioGroup.HORIZONTAL);

					int index, selectedIndex = -1;
					for (index = 0; index < segmentedItem.segments.length; index += 1) {
						RadioButton radioButton = new RadioButton(context, null);
						// Ids follow the array order: "6V " gets id 0 and "7.4V" gets id 1,
						// matching kID_6V and kID_7_4V.
						radioButton.setId(index);
						radioButton.setText(segmentedItem.segments[index]);
						segmentedItem.radioGroup.addView(radioButton);

						if (index == segmentedItem.selected_index)
							selectedIndex = radioButton.getId();
					}

					// Restores the user's last pick. The device-reported type checked next takes
					// precedence when it is known.
					if (selectedIndex != -1) {
						segmentedItem.radioGroup.check(selectedIndex);
					}

					// A type of 0 checks id 0, and any other known value checks id 1. For example,
					// a read response of 1 shows "7.4V" selected.
					if (_currentBecSwitchType != -1)
						segmentedItem.radioGroup.check(_currentBecSwitchType == 0 ? kID_6V : kID_7_4V);

					// The listener is attached after both check calls, so restoring the selection
					// does not trigger writeBEC or the warning dialog.
					segmentedItem.radioGroup.setOnCheckedChangeListener(segmentedItem);
					auxiliaryLayout.addView(segmentedItem.radioGroup);
				}

				final ImageView imageView = view.findViewById(R.id.detail_list_accessory_imageview);
				if (imageView != null) {
					if (item.expandable) {
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.INVISIBLE);
					}
				}
			}
			else if (item instanceof DetailItem) {
				// Plain rows reuse the same layout as the voltage row but fill the detail text
				// instead of the auxiliary layout.
				final DetailItem detailItem = (DetailItem) item;
				view = inflater.inflate(R.layout.item_detail_list_item, viewGroup, false);
				if (view == null) {
					return view;
				}

				View separatorView = view.findViewById(R.id.detail_list_separator);
				if (separatorView != null) {
					separatorView.setVisibility(detailItem.indented ? View.GONE : View.VISIBLE);
				}

				final TextView titleTextView = view.findViewById(R.id.detail_list_title);
				if (titleTextView != null) {
					titleTextView.setText(detailItem.title);
					if (item.indented) {
						titleTextView.setPadding(32, 0, 0, 0);
					} else {
						titleTextView.setPadding(0, 0, 0, 0);
					}
				}

				final TextView detailTextView = view.findViewById(R.id.detail_list_detail);
				if (detailTextView != null) {
					detailTextView.setText(detailItem.detail);
				}

				final ImageView imageView = view.findViewById(R.id.detail_list_accessory_imageview);
				if (imageView != null) {
					if (item.expandable) {
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.INVISIBLE);
					}
				}
			}

			return view;
		}
	}

	/**
	 * The same list object is handed to the adapter in onCreateView; reloadData clears it and
	 * refills it in place.
	 */
	private final ArrayList<Item> _listItems = new ArrayList<>();
	private ItemAdapter _listItemAdapter = null;

	private TextView _becTextView;

	private TLVehicleModel _vehicleModel = null;

	/**
	 * Stays -1 until a read response arrives and hides the voltage row until then. The target
	 * holds the last type sent successfully and becomes current when the write response arrives.
	 */
	private int _currentBecSwitchType = -1;
	private int _targetBecSwitchType = -1;

	private ImageView _escImageView;
	private ImageView _motorImageView;

	AlertDialog _becSelectAlertDialog = null;

	public ESCFragment() {
		_titleResourceId = 0;
		_trackingTitle   = "esc";
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(final LayoutInflater  inflater,
	                         final ViewGroup       container,
	                         final Bundle          savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the view
		View view = inflater.inflate(R.layout.fragment_esc, container, false);

		// Find and hide the esc and motor images
		ViewGroup imageContainerLayout = view.findViewById(R.id.esc_image_container_layout);
		// Both images start hidden and are shown in onStart only if their bitmap loads.
		if (imageContainerLayout != null) {
			_escImageView = view.findViewById(R.id.esc_esc_imageview);
			if (_escImageView != null) {
				_escImageView.setVisibility(View.GONE);
			}
			_motorImageView = view.findViewById(R.id.esc_motor_imageview);
			if (_motorImageView != null) {
				_motorImageView.setVisibility(View.GONE);
			}
		}

		// Find the list container
		ViewGroup listContainerLayout = view.findViewById(R.id.esc_list_container_layout);

		// Find the listview
		ListView listView = view.findViewById(R.id.esc_listview);
		if (listView != null) {
			// The adapter exists only if the list view was found. reloadData checks for null
			// before clearing or notifying it.
			_listItemAdapter = new ItemAdapter(getContext(), _listItems);
			listView.setAdapter(_listItemAdapter);
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		Bitmap escBitmap   = null;
		Bitmap motorBitmap = null;
		if (_link != null) {
			if (_link.vehicle != null) {
				_vehicleModel = _link.vehicle.get_model();
				if (_vehicleModel != null) {
					TLESC tlesc = _vehicleModel.get_ESC();
					// No ESC image is loaded for nitro models. The path is built from the part
					// number: part number 1234 gives esc_1234.png.enc inside the ESCs folder.
					if (!_vehicleModel.isNitro() && tlesc != null) {
						File directory = new File(_mainViewModel.getEscsFolderPath());
						String fileName = String.format("esc_%s.png.enc", tlesc.get_partNumber());
						String filePath = directory + "/" + fileName;
						escBitmap = _mainViewModel.loadEncryptedBitmap(filePath);
					}

					TLMotor motor = _vehicleModel.get_motor();
					if (motor != null) {
						File directory = new File(_mainViewModel.getMotorsFolderPath());
						// The motor image uses the same pattern in the motors folder, for example
						// motor_1234.png.enc.
						String fileName = String.format("motor_%s.png.enc", motor.get_partNumber());
						String filePath = directory + "/" + fileName;
						motorBitmap = _mainViewModel.loadEncryptedBitmap(filePath);
					}
				}
			}
			else {
				MainViewModel.instance.log(Log.ERROR, TAG, "ESCFragment:onStart() called when _link.vehicle is null");
			}
		}
		else {
			MainViewModel.instance.log(Log.ERROR, TAG, "ESCFragment:onStart() called when _link is null");
		}

		// An image view is shown only when its bitmap actually loaded, so a missing file leaves it
		// hidden.
		if (escBitmap != null && _escImageView != null) {
			_escImageView.setImageBitmap(escBitmap);
			_escImageView.setVisibility(View.VISIBLE);
		}
		if (motorBitmap != null && _motorImageView != null) {
			_motorImageView.setImageBitmap(motorBitmap);
			_motorImageView.setVisibility(View.VISIBLE);
		}

		// Register for rx notifications
		startObserving();
	}

	@Override
	public void onStop() {
		// stopObserving undoes the registrations made in onStart and onResume. Its _observing
		// check makes a second call harmless.
		super.onStop();

		// Unregister for rx notifications.
		stopObserving();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Covers the case where onStart ran without a vehicle model, so the list can still be
		// built once the link has a vehicle.
		if (_vehicleModel == null && _link != null && _link.vehicle != null) {
			_vehicleModel = _link.vehicle.get_model();
		}
		String vehicleName = (_vehicleModel != null) ? _vehicleModel.get_name() : "";
		String escTitle = String.format(Locale.US, "%s ESC", vehicleName);
		_activity.navBar.setTitle(escTitle);
		_activity.navBar.setTitle("ESC");

		// Does nothing if onStart already registered. The list is rebuilt with what is known now;
		// the read request's response then rebuilds it again with the voltage row.
		startObserving();
		reloadData();
		updateUI();
		fetchBEC();
	}

	private void reloadData() {
		// Without a model the list keeps its current rows.
		if (_vehicleModel == null) {
			return;
		}

		if (_listItemAdapter != null) {
			// Both the adapter and the backing list are cleared before the rows are added again,
			// so no row appears twice.
			_listItemAdapter.clear();
		}
		_listItems.clear();

		// Get the esc and motor from the vehicle model
		TLESC   tlesc   = _vehicleModel.get_ESC();
		TLMotor tlmotor = _vehicleModel.get_motor();

		String escLabel        = StringUtil.loc(R.string.ESC_Label_ESC);
		String motorLabel      = StringUtil.loc(R.string.ESC_Label_Motor);
		String batteryLabel    = StringUtil.loc(R.string.ESC_Label_Battery);
		String polesLabel      = StringUtil.loc(R.string.ESC_Label_Poles);
		String kvLabel         = StringUtil.loc(R.string.ESC_Label_Kv);
		String polesKvLabel    = String.format(Locale.US, "%s / %s", polesLabel, kvLabel);
		String servoLabel      = StringUtil.loc(R.string.ESC_Label_BECServoVoltage);
		// Each value stays "N/A" when the ESC, the motor or the field is missing.
		String motorPolesValue = "N/A";
		String escNameValue    = "N/A";
		String escRangeValue   = "N/A";
		String motorNameValue  = "N/A";


		if (tlesc != null) {
			if (tlesc.get_name() != null) {
				escNameValue = tlesc.get_name();
			}
			if (tlesc.get_batteryRange() != null) {
				escRangeValue = tlesc.get_batteryRange();
			}
		}

		if (tlmotor != null) {
			if (tlmotor.get_name() != null) {
				motorNameValue = tlmotor.get_name();
			}
			int polesValue = tlmotor.get_polesValue();
			int kvValue = tlmotor.get_kvValue();
			// With poles 0 and Kv 3300, the label becomes just the Kv label and the value "3300
			// Kv". With poles 4 and Kv 2200, the value is "4 Poles / 2200 Kv", using the localized
			// labels. When both are 0, it stays "N/A".
			if (polesValue == 0 && kvValue != 0) {
				polesKvLabel    = kvLabel;
				motorPolesValue = String.format(Locale.US, "%d %s", kvValue, kvLabel);
			}
			else if (polesValue != 0) {
				motorPolesValue = String.format(Locale.US, "%d %s / %d %s", polesValue, polesLabel, kvValue, kvLabel);
			}
		}

		_listItems.add(new DetailItem(_activity, escLabel, escNameValue, false, false, Row.eEscName));
		_listItems.add(new DetailItem(_activity, batteryLabel, escRangeValue, true, false, Row.eEscRange));

		// The voltage row sits between the ESC rows and the motor rows, and only once a switch
		// type has been read.
		if (_currentBecSwitchType != -1) {
			_listItems.add(new SegmentedItem(_activity, servoLabel, new String[]{"6V ", "7.4V"}, true, false, Row.eBecSwitch));
		}

		_listItems.add(new DetailItem(_activity, motorLabel, motorNameValue, false, false, Row.eMotorName));
		_listItems.add(new DetailItem(_activity, polesKvLabel, motorPolesValue, true, false, Row.eMotorPollsKv));

		if (_listItemAdapter != null) {
			_listItemAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Guards against double registration, since both onStart and onResume call startObserving.
	 */
	boolean _observing = false;

	private void startObserving() {
		if (_observing) {
			return;
		}

		if (_link != null) {
			// Only MessageNetwork messages are delivered to handleMessage.
			_link.addHandler(this, MessageNetwork.class);
		}

		if (_mainViewModel != null) {
			if (_mainViewModel.notificationCenter != null) {
				_mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
			}
		}

		_observing = true;
	}

	private void stopObserving() {
		if (!_observing) {
			return;
		}

		if (_link != null) {
			_link.removeHandler(this);
		}

		if (_mainViewModel != null) {
			if (_mainViewModel.notificationCenter != null) {
				_mainViewModel.notificationCenter.removeObserver(this);
			}
		}

		_observing = false;
	}

	boolean _ignoreBECSegmentChange = false;

	private void updateUI() {

	}

	/**
	 * Sends a read only when both the receiver and the ESC report connected. The answer arrives
	 * later through handleMessage, not as a return value.
	 */
	private void fetchBEC() {
		if (!_link.isRxConnected()) {
			return;
		}

		if (!_link.isEscConnected()) {
			return;
		}

		final MessageNetwork message = MessageNetwork.escBECReadRequest();
		if (_link.sendMessage(message)) {
			MainViewModel.instance.log(Log.INFO, TAG, "Reading esc bec");
		}
	}

	/**
	 * Only a receiver connection is required. The target is recorded only when the send succeeds,
	 * so a failed send leaves the previous target in place.
	 */
	private void writeBEC(final int becSwitchType) {
		if (!_link.isRxConnected()) {
			return;
		}

		final MessageNetwork message = MessageNetwork.escBECWriteRequest(becSwitchType);
		if (_link.sendMessage(message)) {
			_targetBecSwitchType = becSwitchType;
			MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "Writing esc bec switch type of %d", _targetBecSwitchType));
		}
	}

	@Override
	public void handleMessage(final GarmevelMessage message) {
		if (message instanceof MessageNetwork) {
			final MessageNetwork messageNetwork = (MessageNetwork)message;
			final MessageNetwork.DatagramHeader datagramHeader = messageNetwork.getDatagramHeader();
			// Only datagrams whose destination and source node types equal the two values compared
			// here are handled. Packet id 14 carries a read response and 16 a write response.
			if (datagramHeader != null &&
				datagramHeader.destAddress.nodeType == 14 &&
				datagramHeader.sourceAddress.nodeType == 12)
			{
				final MessageNetwork.NodeHeader nodeHeader = messageNetwork.getNodeHeader();
				if (nodeHeader != null) {
					if (nodeHeader.packetId == 14) {
						final MessageNetwork.EscBECReadResponse response = messageNetwork.getEscBECReadResponse();
						MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "read esc bec type of %d", response.becSwitchType));

						// The type comes from the device. reloadData runs on the UI thread because
						// it changes the list adapter.
						_currentBecSwitchType = response.becSwitchType;
						if (_activity != null) {
							_activity.runOnUiThread(this::reloadData);
						}
					}
					else if (nodeHeader.packetId == 16) {
						final MessageNetwork.EscBECWriteResponse response = messageNetwork.getEscBECWriteResponse();
						MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "write esc bec response id of %d", response.resultId));

						// The current type becomes the last target sent; resultId is only logged.
						_currentBecSwitchType = _targetBecSwitchType;
						if (_activity != null) {
							_activity.runOnUiThread(this::reloadData);
						}
					}
				}
			}
		}
	}

	//region Notification handling

	/**
	 * Handle receiver status being changed.
	 */
	private void rxStatusChanged() {
		if (_activity == null) {
			return;
		}

		// A null link or a lost receiver connection leaves this screen by popping the back stack.
		// Any exception from the pop is sent to Crashlytics instead of being thrown.
		if (_link == null || !_link.isRxConnected()) {
			try {
				FragmentManager fragmentManager = _activity.getSupportFragmentManager();
				fragmentManager.popBackStack();
			} catch (Exception ex) {
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.recordException(ex);
			}
		}
	}

	/**
	 * Handler for different notifications.
	 *
	 * @param name     Name of the notification.
	 * @param userData User data passed with the notification.
	 */
	public void handleNotification(final String name, final HashMap<String, Object> userData) {
		// This is the only notification name registered in startObserving. It is handled on the UI
		// thread because rxStatusChanged changes the fragment back stack.
		if (name.equals("TLReceiverStatusChangedNotification")) {
			_activity.runOnUiThread(this::rxStatusChanged);
		}
	}

	//endregion  Notification handling
}
