/*
 * Builds a list screen of saved vehicles and model categories and acts on taps in it. reloadData
 * rebuilds _listItems from the vehicles chosen by loadWarehouseModels, then adds the categories
 * from _modelCategories unless the link state hides them. ItemAdapter picks a row layout by Item
 * subclass. A tap on a category row pushes a subtype fragment. A tap on a vehicle row either
 * switches the active vehicle at once, in the ModelSelectionNotified state, or opens an action
 * dialog; a long tap asks to delete. Three link notifications, registered in onStart and removed
 * in onStop, dismiss any open dialog and rebuild the list on the UI thread.
 */
package com.garmevel.traxxaslink.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLHWReceiver;
import com.garmevel.traxxaslink.traxxasdb.TLModelCategory;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ModelSelectFragment extends GarmevelFragment implements NotificationObserver {
	/**
	 * Base row type holding the display title and context; the subclass alone decides which layout
	 * ItemAdapter inflates for the row.
	 */
	public static class Item {
		protected final String title;
		protected final Context context;

		public Item(Context context, String title) {
			this.context = context;
			this.title = title;
		}
	}

	/**
	 * The category may be null: reloadData adds an uncategorized row with a null category and an
	 * empty detail.
	 */
	public static class CategoryItem extends Item {
		public final TLModelCategory category;
		public final String detail;

		CategoryItem(Context context, TLModelCategory category, String title, String detail) {
			super(context, title);

			this.detail = detail;
			this.category = category;
		}
	}

	/**
	 * Unlike category titles, the title here is the vehicle's own name and is shown without
	 * passing through StringUtil.loc.
	 */
	public static class VehicleItem extends Item {
		public final String detail;
		public final TLVehicle vehicle;

		VehicleItem(Context context, TLVehicle vehicle, String title, String detail) {
			super(context, title);

			this.detail = detail;
			this.vehicle = vehicle;
		}
	}

	/**
	 * Header row that shows only its title and carries no data for the click handlers.
	 */
	public static class SectionItem extends Item {
		SectionItem(Context context, String title) {
			super(context, title);
		}
	}

	/**
	 * Backing list shared with the adapter; reloadData clears and refills it, and the adapter
	 * reads rows from it by position.
	 */
	final private ArrayList<Item> _listItems = new ArrayList<>();
	/**
	 * Stays null until onCreateView finds the list view, so reloadData checks it before clearing
	 * or notifying.
	 */
	private @Nullable ItemAdapter _listItemAdapter = null;
	/**
	 * Set by loadWarehouseModels; reloadData calls that method only when _link is non-null, so the
	 * loop over this array always sees it assigned.
	 */
	private TLVehicle[] _warehouseModels;
	private TLModelCategory[] _modelCategories;
	/**
	 * The open vehicle action dialog, if any; every action handler, onStop and handleNotification
	 * dismiss it and set it to null so no stale dialog lingers.
	 */
	private @Nullable AlertDialog _warehouseVehicleAlertDialog = null;

	public class ItemAdapter extends ItemArrayWrapper<Item> {
		@SuppressWarnings("SameParameterValue")
		public ItemAdapter(Context context, ArrayList<Item> items) {
			super(context, items);
		}

		/**
		 * Each call inflates a fresh row instead of reusing convertView, so images, text sizes and
		 * visibility never carry over from another row. A null item or an unknown subclass returns
		 * the passed convertView unchanged.
		 */
		@Override
		@NonNull
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			Item item = items.get(position);
			if (item != null) {
				if (item instanceof SectionItem) {
					SectionItem sectionItem = (SectionItem)item;

					convertView = inflater.inflate(R.layout.list_item_section, parent, false);
					if (convertView != null) {
						//noinspection ConstantConditions
						TextView textView = convertView.findViewById(R.id.list_item_section_textview);
						if (textView != null)
							textView.setText(sectionItem.title);
					}
				} else if (item instanceof CategoryItem) {
					CategoryItem categoryItem = (CategoryItem)item;

					// Category titles go through StringUtil.loc before display, while their detail
					// is the already formatted model count.
					convertView = inflater.inflate(R.layout.item_detail2_list_item, parent, false);
					if (convertView != null) {
						//noinspection ConstantConditions
						TextView textView = convertView.findViewById(R.id.detail_list_title);
						if (textView != null)
							textView.setText(StringUtil.loc(categoryItem.title));
						//noinspection ConstantConditions
						textView = convertView.findViewById(R.id.detail_list_detail);
						if (textView != null)
							textView.setText(categoryItem.detail);
					}
				} else if (item instanceof VehicleItem) {
					VehicleItem vehicleItem = (VehicleItem)item;

					convertView = inflater.inflate(R.layout.item_vehicle_list_item, parent, false);
					if (convertView != null) {
						//noinspection ConstantConditions
						TextView textView = convertView.findViewById(R.id.detail_list_title);
						if (textView != null)
							textView.setText(vehicleItem.title);

						//noinspection ConstantConditions
						textView = convertView.findViewById(R.id.detail_list_detail);
						if (textView != null) {
							textView.setText(vehicleItem.detail);
							// The detail text shrinks for long strings: a 60 character status is
							// drawn at 10sp, a 30 character one at 14sp. Both branches set the
							// size explicitly.
							if (vehicleItem.detail.length() > 50)
								textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
							else
								textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						}

						ImageView imageView = convertView.findViewById(R.id.vehicle_list_model_imageview);
						ImageView overlayView = convertView.findViewById(R.id.vehicle_list_model_overlay_imageview);
						// Images are drawn only when both image views exist and the row has a
						// vehicle with a model. An empty path or a null bitmap hides that view
						// with INVISIBLE, which keeps its layout space.
						if ((imageView != null) && (overlayView != null) && (vehicleItem.vehicle != null)) {
							TLVehicleModel model = vehicleItem.vehicle.get_model();
							if (model != null) {
								String imagePath = model.getVehicleBodyImagePath();
								String overlayPath = model.getVehicleOverlayImagePath();

								if ((imagePath != null) && !imagePath.isEmpty()) {
									Bitmap bitmap = MainViewModel.i.loadEncryptedBitmap(imagePath);
									if (bitmap != null) {
										imageView.setImageBitmap(bitmap);
										imageView.setVisibility(View.VISIBLE);
									} else
										imageView.setVisibility(View.INVISIBLE);
								} else
									imageView.setVisibility(View.INVISIBLE);

								if ((overlayPath != null) && !overlayPath.isEmpty()) {
									Bitmap bitmap = MainViewModel.i.loadEncryptedBitmap(overlayPath);
									if (bitmap != null) {
										overlayView.setImageBitmap(bitmap);
										overlayView.setVisibility(View.VISIBLE);
									} else
										overlayView.setVisibility(View.INVISIBLE);
								} else
									overlayView.setVisibility(View.INVISIBLE);
							}
						}

						// The check mark compares unique ids first and falls back to object
						// identity. Matching ids are checked, and so is the same object whose ids
						// are null. It is skipped entirely when _link is null.
						imageView = convertView.findViewById(R.id.vehicle_list_check_imageview);
						if ((imageView != null) && (_link != null)) {
							String rowVehicleId = vehicleItem.vehicle != null ? vehicleItem.vehicle.get_unique_id() : null;
							String activeVehicleId = _link.vehicle != null ? _link.vehicle.get_unique_id() : null;
							boolean checked = (rowVehicleId != null) && (activeVehicleId != null) && rowVehicleId.equals(activeVehicleId);
							if (!checked)
								checked = (vehicleItem.vehicle == _link.vehicle);

							imageView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
						}
					}
				}
			}

			return convertView;
		}
	}

	/**
	 * Sets the title resource and tracking name on fields inherited from GarmevelFragment.
	 */
	public ModelSelectFragment() {
		_titleResourceId = R.string.Title_VehicleSelection;
		_trackingTitle = "model_select";
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// itself.
		@SuppressLint("InflateParams") View view = inflater.inflate(R.layout.fragment_model_select, container, false);

		ListView listView = view.findViewById(R.id.model_select_listview);
		if (listView != null) {
			// The adapter wraps _listItems, so reloadData's edits to that list appear after
			// notifyDataSetChanged.
			_listItemAdapter = new ItemAdapter(this.getContext(), _listItems);
			listView.setAdapter(_listItemAdapter);
			// Taps do nothing until both _activity and _link are set.
			listView.setOnItemClickListener((parent, view2, position, id) -> {
				if ((_activity != null) && (_link != null)) {
					Item object = (Item)parent.getAdapter().getItem(position);
					if (object instanceof CategoryItem) {
						// Pop up Models fragment
						CategoryItem categoryItem = (CategoryItem)object;
						// Replaces layout_fragment with the subtype fragment, passing the category
						// and this screen's localized title as back title. It is added to the back
						// stack under its simple class name so Back returns here.
						// commitAllowingStateLoss lets the commit go through even after state is
						// saved.
						_activity.runOnUiThread(() -> {
							ModelSelectSubtypeFragment modelSubTypesFragment = new ModelSelectSubtypeFragment();
							modelSubTypesFragment.modelCategory = categoryItem.category;
							modelSubTypesFragment.backTitle = getLocalizedTitle();

							String className = modelSubTypesFragment.getClass().getSimpleName();
							FragmentTransaction fragmentTransaction = _activity.getSupportFragmentManager().beginTransaction();
							fragmentTransaction.replace(R.id.layout_fragment, modelSubTypesFragment, className);
							fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							fragmentTransaction.addToBackStack(className);
							fragmentTransaction.commitAllowingStateLoss();
						});
					} else if (object instanceof VehicleItem) {
						// Pop up menu to modify vehicle
						VehicleItem vehicleItem = (VehicleItem)object;
						TLVehicleModel vehicleModel = vehicleItem.vehicle.get_model();
						boolean linkAvailable = _link.isRxConnected();
						// tq3Rx is true only when the receiver is connected, the model version
						// starts with "69071", and the rx board is a TQi3 RX, BRD_PENDING_TSM_RX
						// or BRD_NONE. For example, a connected receiver with BRD_NONE and that
						// version prefix yields true.
						boolean tq3Rx = linkAvailable && (vehicleModel != null) && vehicleModel.get_version().startsWith("69071") && (GarmevelMessage.isTQi3RX(_link.rxBoardType) || (_link.rxBoardType == GarmevelMessage.BoardType.BRD_PENDING_TSM_RX) || (_link.rxBoardType == GarmevelMessage.BoardType.BRD_NONE));

						// In the ModelSelectionNotified state a tap selects the vehicle directly
						// without the dialog, and a tap when tq3Rx is true does nothing.
						if (_link.modelSelectionState == Link.ModelSelectionState.ModelSelectionNotified) {
							if (!tq3Rx) {
								// Warehouse selection
								TLVehicle vehicle = vehicleItem.vehicle;
								_link.setNewVehicle(vehicle);

								// Now check to see if we are attached to RX
								_link.registerAndSetNewVehicle(vehicle);

								//Reload list
								_activity.runOnUiThread(this::reloadData);
							}
						} else {
							String vehicleName = vehicleItem.vehicle.get_name();

							// Choose between; Set as current vehicle, Rename, Duplicate, or Cycle body
							_warehouseVehicleAlertDialog = new AlertDialog.Builder(_activity).create();
							RadioGroup radioGroup = new RadioGroup(_activity);
							//noinspection ConstantConditions
							RadioButton radioButton1 = new RadioButton(_activity);
							RadioButton radioButton2 = new RadioButton(_activity);
							RadioButton radioButton3 = new RadioButton(_activity);
							RadioButton radioButton4 = new RadioButton(_activity);
							// Clearing the button drawables makes each radio button a plain text
							// row, with a list_separator divider between rows.
							radioButton1.setChecked(false);
							radioButton2.setChecked(false);
							radioButton3.setChecked(false);

							radioGroup.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
							radioGroup.setShowDividers(RadioGroup.SHOW_DIVIDER_MIDDLE);
							radioGroup.setDividerDrawable(ContextCompat.getDrawable(_activity, R.drawable.list_separator));
							radioButton1.setButtonDrawable(null);
							radioButton2.setButtonDrawable(null);
							radioButton3.setButtonDrawable(null);
							radioButton4.setButtonDrawable(null);
							radioButton1.setText(String.format(StringUtil.loc(R.string.VehicleSelection_WarehousedVehicles_Action_MakeActive), vehicleName));
							radioButton2.setText(String.format(StringUtil.loc(R.string.Action_RenameName), vehicleName));
							radioButton3.setText(String.format(StringUtil.loc(R.string.VehicleSelection_WarehousedVehicles_Action_Duplicate), vehicleName));
							radioButton4.setText(String.format(StringUtil.loc(R.string.VehicleSelection_WarehousedVehicles_Action_Cycle), vehicleName));

							// See if Testing Menu contains an override for view visible/invisible
							boolean developerMode = _mainViewModel.testerMode();

							// Check that it is safe to insert Snap-on device into RX
							if (_link.vehicle != null) {
								TLVehicleModel vehicleModel2 = _link.vehicle.get_model();
								//noinspection ConstantConditions
								boolean isSnapOn = (vehicleModel2 == null) || ((vehicleModel2.get_productTypeValue() == 5150) && !(_mainViewModel.sharedSettings.getBoolean("kKey_Testing_UninhibitSnapOn", false) && developerMode) && _link.isRxConnected());

								String itemUniqueId = vehicleItem.vehicle.get_unique_id();
								// Make active is offered only if this row is not already the
								// active vehicle, matched by unique id or by identity when the row
								// id is null, and both flags are false. With no active vehicle it
								// is never offered. Rename and duplicate are always offered; cycle
								// body only when the model has multiple body images.
								if ((itemUniqueId != null ? !itemUniqueId.equals(_link.vehicle.get_unique_id()) : (vehicleItem.vehicle != _link.vehicle)) && !isSnapOn && !tq3Rx)
									radioGroup.addView(radioButton1);
							}

							radioGroup.addView(radioButton2);
							radioGroup.addView(radioButton3);
							if (vehicleItem.vehicle.get_model().hasMultipleBodyImages())
								radioGroup.addView(radioButton4);

							// Each option handler first dismisses and clears the action dialog,
							// then performs its action.
							radioButton1.setOnClickListener(v2 -> {
								if (_warehouseVehicleAlertDialog != null)
									if (_warehouseVehicleAlertDialog.isShowing())
										_warehouseVehicleAlertDialog.dismiss();
								_warehouseVehicleAlertDialog = null;

								if (_link.vehicle != vehicleItem.vehicle) {
									TLVehicleModel currentModel = _link.vehicle.get_model();
									TLVehicleModel selectedModel = vehicleItem.vehicle.get_model();
									// When the current and selected models share a version
									// (case-insensitive), the GUID moves to the selected vehicle
									// and is cleared on the old one, so only one holds it.
									// Otherwise the vehicle is registered when the link is
									// available, or simply set when it is not.
									if (currentModel.get_version().equalsIgnoreCase(selectedModel.get_version())) {
										// Move the GUID to the selected Vehicle
										vehicleItem.vehicle.set_guid(_link.vehicle.get_guid());
										_link.vehicle.set_guid(null);

										// Select the Vehicle
										_link.setNewVehicle(vehicleItem.vehicle);
									} else if (_link.isLinkAvailable())
										_link.registerAndSetNewVehicle(vehicleItem.vehicle);
									else
										_link.setNewVehicle(vehicleItem.vehicle);
								}

								// Reload table data
								_activity.runOnUiThread(this::reloadData);
							});

							radioButton2.setOnClickListener(v2 -> {
								if (_warehouseVehicleAlertDialog != null)
									if (_warehouseVehicleAlertDialog.isShowing())
										_warehouseVehicleAlertDialog.dismiss();
								_warehouseVehicleAlertDialog = null;

								// Show AlertView for new name entry
								AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
								builder.setTitle(R.string.Alert_EditVehicleName_Title);

                                //noinspection ConstantConditions
                                final EditText editText = new EditText(_activity);
								// Word capitalization suits vehicle names; the field starts empty
								// rather than holding the current name.
								editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
								builder.setView(editText);

								builder.setPositiveButton(R.string.Button_Save, (dialog, which) -> {
									Editable editable = editText.getText();
									if (editable != null) {
										String text = editable.toString();
										// An empty entry leaves the name unchanged; the list
										// reloads either way.
										if (!text.isEmpty())
											vehicleItem.vehicle.set_name(text);
									}
									// Here "this" is the fragment, because lambdas capture the
									// enclosing instance, so the reload locks on the fragment.
									synchronized (this) {
										reloadData();
									}
								});

								builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {
								});

								builder.show();
								// This reload runs right after the name dialog opens, before any
								// text is entered; the save button reloads again afterwards.
								_activity.runOnUiThread(this::reloadData);
							});

							radioButton3.setOnClickListener(v2 -> {
								if (_warehouseVehicleAlertDialog != null)
									if (_warehouseVehicleAlertDialog.isShowing())
										_warehouseVehicleAlertDialog.dismiss();
								_warehouseVehicleAlertDialog = null;

								// Duplicate the selected Vehicle as a new vehicle and insert it
								TLVehicle vehicle = vehicleItem.vehicle;
								TLVehicleModel model = vehicle.get_model();
								if (model != null) {
									// The duplicate gets a cloned model rather than sharing the
									// original. It receives a fresh unique id, a localized copy
									// name and no GUID or receiver, so it starts unbound. If the
									// model is null, nothing is created.
									TLVehicleModel newModel = (TLVehicleModel)ManagedObjectContext.cloneAsSharedObject(model);
									TLVehicle newVehicle = (TLVehicle)ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLVehicle");
									if ((newModel != null) && (newVehicle != null)) {
										newVehicle.set_name(String.format(StringUtil.loc(R.string.VehicleSelection_WarehousedVehicle_Duplicate), vehicle.get_name()));
										newVehicle.set_unique_id(StringUtil.uniqueId());
										newVehicle.set_modelObject(newModel);
										newVehicle.set_guid(null);
										newVehicle.set_receiverObject(null);

										synchronized (this) {
											reloadData();
										}
									}
								}
								// After a successful duplicate the list reloads twice:
								// synchronously above and again posted here.
								if (_activity != null)
									_activity.runOnUiThread(this::reloadData);
							});

							radioButton4.setOnClickListener(v2 -> {
								if (_warehouseVehicleAlertDialog != null)
									if (_warehouseVehicleAlertDialog.isShowing())
										_warehouseVehicleAlertDialog.dismiss();
								_warehouseVehicleAlertDialog = null;

								// Advances the model's body image so the redrawn row shows the
								// next body.
								vehicleItem.vehicle.get_model().nextVehicleBody();
								if (_activity != null)
									_activity.runOnUiThread(this::reloadData);
							});

							_warehouseVehicleAlertDialog.setTitle(R.string.Title_SelectAction);
							_warehouseVehicleAlertDialog.setView(radioGroup);
							// Cancel only clears the field; the dialog closes itself.
							_warehouseVehicleAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, StringUtil.loc(R.string.Button_Cancel), (dialog, which) -> _warehouseVehicleAlertDialog = null);
							_warehouseVehicleAlertDialog.show();
						}
					}
				}
			});

			// Only vehicle rows are consumed (returning true) and ask for delete confirmation;
			// other rows return false, leaving the event unconsumed.
			listView.setOnItemLongClickListener((parent, view2, position, id) -> {
				Item object = (Item)parent.getAdapter().getItem(position);
				if (object instanceof VehicleItem) {
					VehicleItem vehicleItem = (VehicleItem)object;

					AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
					builder.setTitle(R.string.VehicleSelection_WarehousedVehicles_DeleteConfirmation_Title);
					builder.setMessage(String.format(StringUtil.loc(R.string.VehicleSelection_WarehousedVehicles_DeleteConfirmation_Message), vehicleItem.vehicle.get_name()));

					// The delete is committed to the shared context before reloading, so the
					// vehicle is gone from TLVehicle.allInstances when the list is rebuilt.
					builder.setPositiveButton(R.string.Button_DeleteVehicle, (dialog, which) -> _activity.runOnUiThread(() -> {
						ManagedObjectContext.sharedContext.deleteObject(vehicleItem.vehicle);
						ManagedObjectContext.sharedContext.commitChanges();

						reloadData();
					}));

					builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {
					});

					builder.show();

					return true;
				}
				return false;
			});
		}

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Falls back to the main activity from MainViewModel.i when none was set.
		if (_activity == null)
			_activity = MainViewModel.i.getMainActivity();

		if (_activity != null) {
			// Set menu background
			_activity.loadBackground(R.drawable.backgrounds_bart_blank_background_dark_2x);
		}

		// Load model storage structure
		_modelCategories = TLModelCategory.allCategories();
	}

	@Override
	public void onStart() {
		super.onStart();

		if ((_activity != null) && (_activity.navBar != null))
			_activity.navBar.setVisibility(View.VISIBLE);

		// Observers are added here and removed in onStop, so handleNotification runs only while
		// the fragment is started.
		if (_mainViewModel.notificationCenter != null) {
			_mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
			_mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
			_mainViewModel.notificationCenter.addObserver(this, "TLActiveVehicleChangedNotification");
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (_mainViewModel.notificationCenter != null) {
			_mainViewModel.notificationCenter.removeObserver(this, "TLLinkAvailabilityChangedNotification");
			_mainViewModel.notificationCenter.removeObserver(this, "TLReceiverStatusChangedNotification");
			_mainViewModel.notificationCenter.removeObserver(this, "TLActiveVehicleChangedNotification");
		}

		// Closes the action dialog so it does not outlive the visible fragment.
		if (_warehouseVehicleAlertDialog != null)
			if (_warehouseVehicleAlertDialog.isShowing())
				_warehouseVehicleAlertDialog.dismiss();
		_warehouseVehicleAlertDialog = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilds on every resume, which picks up changes made while a pushed fragment was in
		// front.
		reloadData();
	}

	/**
	 * Chooses which saved vehicles to list. With the link unavailable it lists all of them. With
	 * the link on a non-RX board it lists only the active vehicle, or none. On an RX board it
	 * filters by the receiver id embedded in each GUID.
	 */
	private void loadWarehouseModels() {
		// Load saved vehicles as vehicles to list
		if (_link == null)
			return;

		if (!_link.isLinkAvailable())
			_warehouseModels = TLVehicle.allInstances();
		else {
			if (!GarmevelMessage.isRX(_link.activeBoardType))
				_warehouseModels = _link.vehicle != null ? new TLVehicle[]{_link.vehicle} : new TLVehicle[0];
			else {
				// Connected to RX, show only compatible Vehicles based upon GUID and Receiver
				TLVehicle activeVehicle = _link.vehicle;
				String activeGuid = activeVehicle.get_guid();
				// A GUID is split on ':' and only a three part value yields a receiver id, its
				// last part: "a:b:r1" gives "r1", while "a:b" or a null GUID gives null.
				String[] activeGuidSplit = activeGuid != null ? activeGuid.split(":") : null;
				String activeReceiverId = (activeGuidSplit != null) && (activeGuidSplit.length == 3) ? activeGuidSplit[2] : null;
				if (activeGuid != null) {
					MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Active Vehicle Guid [%s:%s] = %s", activeVehicle.get_name(), activeVehicle.get_unique_id(), activeGuid));
				}


				TLVehicle[] maybeWarehouseModels = TLVehicle.allInstances();
				ArrayList<TLVehicle> warehousedVehicles = new ArrayList<>();
				for (TLVehicle vehicle : maybeWarehouseModels) {
					String vehicleGuid = vehicle.get_guid();
					String[] vehicleGuidSplit = vehicleGuid != null ? vehicleGuid.split(":") : null;
					String vehicleReceiverId = (vehicleGuidSplit != null) && (vehicleGuidSplit.length == 3) ? vehicleGuidSplit[2] : null;

					if (vehicleGuid != null) {
						MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Warehoused Vehicle Guid [%s:%s] = %s", vehicle.get_name(), vehicle.get_unique_id(), vehicleGuid));
					}

					// If both ids exist, only matching receivers are kept. A vehicle with no
					// receiver id is always kept. Otherwise only the active vehicle is kept. With
					// the active id "R1", vehicles with "R1" and with no id stay, and one with
					// "R2" is dropped.
					if ((activeReceiverId != null) && (vehicleReceiverId != null)) {
						if (activeReceiverId.equals(vehicleReceiverId))
							warehousedVehicles.add(vehicle);
					} else if (vehicleReceiverId == null)
						warehousedVehicles.add(vehicle);
					else if (vehicle == activeVehicle)
						warehousedVehicles.add(vehicle);
				}

				_warehouseModels = warehousedVehicles.toArray(new TLVehicle[0]);
			}
		}

		// Logs each listed vehicle's name and GUID.
		for (TLVehicle vehicle : _warehouseModels) {
			MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "%s - %s", vehicle.get_name(), vehicle.get_guid()));
		}
	}

	private void reloadData() {
		// Does nothing until both _activity and _link exist. Clearing the adapter and then
		// _listItems empties the backing list before the rebuild.
		if ((_activity != null) && (_link != null)) {

			// Reload the Warehouse array for data source for matching models
			loadWarehouseModels();

			if (_listItemAdapter != null)
				_listItemAdapter.clear();
			_listItems.clear();

			_listItems.add(new SectionItem(_activity, StringUtil.loc(R.string.VehicleSelection_Sections_VehicleHistory)));
			for (TLVehicle vehicle : _warehouseModels) {
				String vehicleName = vehicle.get_name();
				String vehicleGuid = vehicle.get_guid();
				TLHWReceiver receiver = vehicle.get_receiver();
				TLVehicleModel model = vehicle.get_model();
				if (model != null) {
					String modelName = model.get_name();
					// A vehicle counts as linked when it has a GUID or a receiver. In tester mode
					// its model version is appended in parentheses. Vehicles without a model are
					// left out of the list.
					String description = (vehicleGuid != null) || (receiver != null) ? String.format(StringUtil.loc(R.string.VehicleSelection_WarehousedVehicle_Status_Linked), modelName) : String.format(StringUtil.loc(R.string.VehicleSelection_WarehousedVehicle_Status_Unlinked), modelName);
					if ((description != null) && !description.isEmpty())
						if (_mainViewModel.testerMode())
							description = String.format("%s (%s)", description, model.get_version());

					_listItems.add(new VehicleItem(_activity, vehicle, vehicleName, description));
				}
			}

			// Hide item section and categories when the link is already established
			boolean linkEstabished = _link.isLinkAvailable();
			boolean isConnectedToRx = GarmevelMessage.isRX(_link.activeBoardType);

			// See if Testing Menu contains an override for view visible/invisible
			boolean developerMode = _mainViewModel.testerMode();

			// Check that it is safe to insert Snap-on device into RX
			boolean isSnapOn = true;
			if (_link.vehicle != null) {
				TLVehicleModel vehicleModel = _link.vehicle.get_model();
				//noinspection ConstantConditions
				if ((vehicleModel != null) && ((vehicleModel.get_productTypeValue() != 5150) || (_mainViewModel.sharedSettings.getBoolean("kKey_Testing_UninhibitSnapOn", false) && developerMode)))
					isSnapOn = false;
			}

			// Categories are hidden when the link is up on a non-RX board, or on an RX board with
			// the flag set. With the link down and no RX they show; connected to RX with product
			// type 5150 and no override, they hide.
			boolean skipCategories = linkEstabished && !isConnectedToRx;
			if (!skipCategories)
				skipCategories = isConnectedToRx && isSnapOn;

			if (!skipCategories) {
				_listItems.add(new SectionItem(_activity, StringUtil.loc(R.string.VehicleSelection_Sections_VehicleCategories)));
				for (TLModelCategory category : _modelCategories) {
					int modelCount = category.get_modelsCount();
					_listItems.add(new CategoryItem(_activity, category, category.get_name(), String.format(StringUtil.loc(R.string.VehicleSelection_Categories_NumberOfModels), modelCount)));
				}
				// The uncategorized row carries a null category and is added only when
				// unhideVehicles is true.
				if (_mainViewModel.unhideVehicles()) {
					_listItems.add(new CategoryItem(_activity, null, StringUtil.loc(R.string.VehicleSelection_Categories_Uncategorized), ""));
				}
			}

			// The adapter is notified once, after the whole list is rebuilt.
			if (_listItemAdapter != null)
				_listItemAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void handleNotification(String notification, HashMap<String, Object> userInfo) {
		// All three notifications are handled alike. On the UI thread the action dialog is
		// dismissed, since its options were chosen from the old link state, and the list is
		// rebuilt. Any other name is ignored.
		switch (notification) {
			case "TLLinkAvailabilityChangedNotification":
			case "TLReceiverStatusChangedNotification":
			case "TLActiveVehicleChangedNotification":
				if (_activity != null)
					_activity.runOnUiThread(() -> {
						if (_warehouseVehicleAlertDialog != null)
							if (_warehouseVehicleAlertDialog.isShowing())
								_warehouseVehicleAlertDialog.dismiss();
						_warehouseVehicleAlertDialog = null;

						reloadData();
					});
				break;
		}
	}
}
