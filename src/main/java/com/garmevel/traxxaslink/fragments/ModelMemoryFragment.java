/*
 * Shows the model memory slots stored on the transmitter and lets the user lock, clear or wipe
 * them. On resume, loadModelMemory starts a timer that asks for one slot at a time with
 * MessageGetModelMemoryRequest. Each response marks its slot in the _receivedState bitmask and
 * triggers the request for the next missing slot. Once all 30 slots have arrived, the bound ones
 * are turned into list rows by reloadData and the ItemAdapter. Lock toggles, single-slot deletes
 * and the clear-inactive action each send a request, and the matching response starts a full
 * reload through loadModelMemory.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageDeleteModelDatabaseRequest;
import com.garmevel.traxxaslink.bart.message.MessageDeleteModelDatabaseResponse;
import com.garmevel.traxxaslink.bart.message.MessageDeleteModelRequest;
import com.garmevel.traxxaslink.bart.message.MessageDeleteModelResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetModelMemoryRequest;
import com.garmevel.traxxaslink.bart.message.MessageGetModelMemoryResponse;
import com.garmevel.traxxaslink.bart.message.MessageResetModelResponse;
import com.garmevel.traxxaslink.bart.message.MessageSetModelMemoryRequest;
import com.garmevel.traxxaslink.bart.message.MessageSetModelMemoryResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ModelMemoryFragment extends GarmevelFragment implements NavBar.NavBarDelegate, NotificationObserver, GarmevelMessage.GarmevelMessageHandler
{
	/**
	 * Number of model slots to fetch; one bit per slot is kept in the long _receivedState, so this
	 * must stay below 64.
	 */
	public static final int PARM_MODEL_MEMORY_CNT = 30;

	//--------------------------------------------------------------------------
	public static class Item
	{
		protected final Context context;
		public Item(Context c)
		{
			context = c;
		}
	}

	//--------------------------------------------------------------------------
	public static class SectionItem extends Item
	{
		protected final String title;
		public SectionItem(Context c, String t)
		{
			super(c);
			title = t;
		}
	}

	//--------------------------------------------------------------------------
	public static class ModelItem extends Item
	{
		protected final MessageGetModelMemoryResponse modelProfile;
		public ModelItem(Context c, MessageGetModelMemoryResponse p)
		{
			super(c);
			modelProfile = p;
		}
	}

	//--------------------------------------------------------------------------
	public class ItemAdapter extends ItemArrayWrapper<Item>
	{
		//----------------------------------------------------------------------
		public ItemAdapter(Context c, ArrayList<Item> l)
		{
			super(c, l);
		}

		//----------------------------------------------------------------------
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Every call inflates a new row for both item kinds, so each row's listeners are bound
			// to the item at this position.
			View view = convertView;

			Item item = items.get(position);
			if (item != null)
			{
				if (item instanceof SectionItem)
				{
					SectionItem si = (SectionItem)item;
					view = inflater.inflate(R.layout.list_item_section, parent, false);
					if (view != null)
					{
						view.setClickable(false);
						view.setLongClickable(false);

						TextView txt = view.findViewById(R.id.list_item_section_textview);
						txt.setText(si.title);
					}
				}
				else if (item instanceof ModelItem)
				{
					ModelItem mi = (ModelItem)item;
					view = inflater.inflate(R.layout.item_model_memory_list_item, parent, false);
					if (view != null)
					{
						// Long press asks to clear this slot; the index is kept in _clearIndex so
						// the dialog's positive button can read it later.
						view.setOnLongClickListener(v -> {
							_clearIndex = mi.modelProfile.modelIndex;

							MessageGetModelMemoryResponse mps = null;
							// If several entries share the index, the last one wins.
							for (MessageGetModelMemoryResponse mp : _modelProfileArray)
							{
								if (mp.modelIndex == _clearIndex)
									mps = mp;
							}

							// Returning false leaves the event unconsumed, so empty, active or
							// locked slots cannot be cleared.
							if (mps == null || mps.activeModel || mps.isLocked())
								return false;

							TLVehicleModel t = TLVehicleModel.defaultModelWithModelVersion(mi.modelProfile.modelVersion());
							if (t != null)
							{
								if (_activity != null)
								{
									t.uniqueNameWithSlot(mi.modelProfile.modelIndex);

									AlertDialog.Builder alertDialog = new AlertDialog.Builder(_activity);
									alertDialog.setTitle(R.string.ModelMeory_Alert_ClearConfirmation_Title);
									alertDialog.setMessage(R.string.ModelMemory_Alert_ClearConfirmation_Message);
									alertDialog.setPositiveButton(R.string.Button_ClearModel, (dialog, which) -> {
										if (_link != null)
										{
											MessageDeleteModelRequest mr = new MessageDeleteModelRequest(_clearIndex);
											if (_link.sendMessage(mr))
											{
												// The spinner stays up until a response starts a
												// reload; the MessageDeleteModelResponse handler
												// calls loadModelMemory.
												_waitingForResponse = true;
												_waitingLayout.setVisibility(View.VISIBLE);
											}
										}
									});
									alertDialog.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {

									});
									alertDialog.show();
								}
							}

							return true;
						});

						TLVehicleModel t = TLVehicleModel.defaultModelWithModelVersion(mi.modelProfile.modelVersion());

						// Name falls back in order: unique slot name, model name, part number,
						// then "<unnamed>"; the version shows "<unspecified part>" when empty.
						String name = "";
						String version = "";
						if (mi.modelProfile.bound)
						{
							version = !mi.modelProfile.modelVersion().isEmpty() ? mi.modelProfile.modelVersion() : "<unspecified part>";

							if (t != null)
							{
								if (!t.get_name().isEmpty())
								{
									name = t.uniqueNameWithSlot(mi.modelProfile.modelIndex);
									if (name.isEmpty())
										name = t.get_name();
								}
								else
									name = !t.get_partNumber().isEmpty() ? t.get_partNumber() : "<unnamed>";
							}
							else
								name = "<unnamed>";
						}
						else
						{
							// Slot indices are zero-based on the wire but shown one-based, so
							// index 0 reads "Slot 1 Available".
							name = String.format(Locale.US, "Slot %d Available", mi.modelProfile.modelIndex + 1);
							version = "<empty>";
						}

						boolean active = mi.modelProfile.activeModel;

						Button lockButton = view.findViewById(R.id.model_memory_lock_button);
						if (lockButton != null)
						{
							ImageView lockImageView = view.findViewById(R.id.model_memory_lock_imageview);

							if (mi.modelProfile.isLocked())
								lockImageView.setImageResource(R.drawable.common_icon_lock_small);
							else
								lockImageView.setImageResource(R.drawable.common_icon_unlocked);

							lockButton.setOnClickListener(v -> {

								// Toggles are ignored while a request is outstanding, so a second
								// change cannot start before the first reload finishes.
								if (_waitingForResponse)
									return;

								// Flips the lock flag in the model data held by this row, then
								// writes that data back to the same slot on the transmitter.
								mi.modelProfile.toggleLocked();

								if (mi.modelProfile.isLocked())
									lockImageView.setImageResource(R.drawable.common_icon_lock_small);
								else
									lockImageView.setImageResource(R.drawable.common_icon_unlocked);

								saveModelData(mi.modelProfile.modelData, mi.modelProfile.modelIndex);
							});
						}

						TextView tv = view.findViewById(R.id.model_memory_list_name);
						if (tv != null)
						{
							tv.setText(name);
						}

						tv = view.findViewById(R.id.model_memory_list_version);
						if (tv != null)
						{
							tv.setText(version);
						}

						ImageView iv = view.findViewById(R.id.model_memory_list_check_imageview);
						if (iv != null)
						{
							if (active)
							{
								iv.setImageResource(R.drawable.common_icon_check);
								iv.setVisibility(View.VISIBLE);
							}
							else
								iv.setVisibility(View.INVISIBLE);
						}

						ImageView iv1 = view.findViewById(R.id.model_memory_list_model_imageview);
						ImageView iv2 = view.findViewById(R.id.model_memory_list_model_overlay_imageview);

						// Images are shown only when the vehicle model is known, its path is
						// non-empty and the bitmap loads; otherwise each view is made invisible.
						if (t != null)
						{
							if (iv1 != null && iv2 != null)
							{
								String bodyImagePath = t.getVehicleBodyImagePath();
								String overlayImagePath = t.getVehicleOverlayImagePath();

								if (bodyImagePath != null && !bodyImagePath.isEmpty())
								{
									// Body and overlay images are loaded through
									// MainViewModel.i.loadEncryptedBitmap, and a null result hides
									// the view.
									Bitmap b = MainViewModel.i.loadEncryptedBitmap(bodyImagePath);

									if (b != null)
									{
										iv1.setImageBitmap(b);
										iv1.setVisibility(View.VISIBLE);
									}
									else
										iv1.setVisibility(View.INVISIBLE);
								}
								else
									iv1.setVisibility(View.INVISIBLE);

								if (overlayImagePath != null && !overlayImagePath.isEmpty())
								{
									Bitmap b = MainViewModel.i.loadEncryptedBitmap(overlayImagePath);

									if (b != null)
									{
										iv2.setImageBitmap(b);
										iv2.setVisibility(View.VISIBLE);
									}
									else
										iv2.setVisibility(View.INVISIBLE);
								}
								else
									iv2.setVisibility(View.INVISIBLE);
							}
						}
						else
						{
							if (iv1 != null && iv2 != null)
							{
								iv1.setVisibility(View.INVISIBLE);
								iv2.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			}

			return view;
		}
	}

	/**
	 * Slot picked by the last long press, read by the delete confirmation dialog.
	 */
	private int _clearIndex;

	/**
	 * Set whenever a request is sent; it is cleared only after all slots have been received.
	 */
	private boolean _waitingForResponse;
	/**
	 * Bit i is set once slot i has been received; for example, after slots 0, 1 and 2 arrive it is
	 * 7, and sendNextRequest then asks for slot 3.
	 */
	private long _receivedState;

	private LinearLayout _waitingLayout;

	private final ArrayList<Item> _listItems = new ArrayList<>();
	private ItemAdapter _listItemAdapter = null;

	/**
	 * Guards startObserving and stopObserving so observers and handlers are registered at most
	 * once.
	 */
	private boolean _observing = false;

	/**
	 * Repeating timer that re-sends the request for the first missing slot, so a lost response
	 * does not stall loading.
	 */
	private Timer _sendTimer = null;
	private final Handler _sendTimerHandler = new Handler();
	private sendTimerTask _sendTimerTask = null;

	/**
	 * Only bound slots, in the order their responses arrived.
	 */
	private final ArrayList<MessageGetModelMemoryResponse> _modelProfileArray = new ArrayList<>();

	//--------------------------------------------------------------------------
	public ModelMemoryFragment()
	{
		// Title resource and tracking name are fields inherited from GarmevelFragment.
		_titleResourceId = R.string.Title_ModelMemory;
		_trackingTitle = "model_memory";
	}

	//--------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_model_memory, container, false);

		ListView mainListView = rootView.findViewById(R.id.model_memory_listview);
		if (mainListView != null)
		{
			_listItemAdapter = new ItemAdapter(getContext(), _listItems);
			mainListView.setAdapter(_listItemAdapter);

			// Plain item clicks only log; row actions come from the row's own long-click and lock
			// button listeners.
			mainListView.setOnItemClickListener((parent1, view, position, id) -> {
				MainViewModel.i.log(4, TAG, "Item Clicked");
				Item item = (Item)parent1.getItemAtPosition(position);
			});

			mainListView.setOnItemLongClickListener((parent1, view, position, id) -> {
				MainViewModel.i.log(4, TAG, "Item Long Clicked");
				return true;
			});
		}

		// Hidden at start and shown whenever a request is sent.
		_waitingLayout = rootView.findViewById(R.id.model_memory_waiting_layout);
		if (_waitingLayout != null)
			_waitingLayout.setVisibility(View.GONE);

		ProgressBar spinner = rootView.findViewById(R.id.model_memory_waiting_progressbar);

		return rootView;
	}

	//--------------------------------------------------------------------------
	@Override
	public void onStart()
	{
		super.onStart();

		startObserving();
	}

	//--------------------------------------------------------------------------
	@Override
	public void onStop()
	{
		super.onStop();

		// Stops the polling timer so no request is sent while the fragment is stopped.
		if (_sendTimer != null)
		{
			_sendTimer.cancel();
			_sendTimerTask.cancel();
			_sendTimer = null;
			_sendTimerTask = null;
		}

		stopObserving();
	}

	//--------------------------------------------------------------------------
	@Override
	public void onResume()
	{
		super.onResume();

		if (_activity != null && _activity.navBar != null)
		{
			_activity.navBar.setVisibility(View.VISIBLE);
			_activity.navBar.setDelegate(this);
			// The nav bar action button becomes "clear inactive" and calls back into handleAction.
			_activity.navBar.setActionText(R.string.Button_ClearInactive);
		}

		MainViewModel.i.log(4, TAG, "Loading model memory from onResume()");
		// Reloads on every resume, so returning to the screen always re-reads all slots.
		loadModelMemory();
	}

	//--------------------------------------------------------------------------
	@Override
	public void handleBack()
	{

	}

	//--------------------------------------------------------------------------
	private void reloadData()
	{
		// Clears the adapter first, then rebuilds _listItems with one header followed by one
		// ModelItem per bound profile.
		if (_listItemAdapter != null)
			_listItemAdapter.clear();

		_listItems.clear();

		_listItems.add(new SectionItem(_activity, StringUtil.loc(R.string.ModelMemory_SectionHeader)));

		for (MessageGetModelMemoryResponse m : _modelProfileArray)
			_listItems.add(new ModelItem(_activity, m));

		if (_listItemAdapter != null)
			_listItemAdapter.notifyDataSetChanged();
	}

	//--------------------------------------------------------------------------
	private void sendTimeout()
	{
		// With no link object this still calls sendNextRequest, which then returns at once.
		if (_link == null || _link.isLinkAvailable())
			sendNextRequest();
	}

	//--------------------------------------------------------------------------
	private void clearInactiveTouched()
	{
		if (_activity != null)
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(_activity);
			alertDialog.setTitle(R.string.ModelMemory_Alert_ClearModelMemory_Title);
			alertDialog.setMessage(R.string.ModelMemory_Alert_ClearModelMemory_Message);
			alertDialog.setPositiveButton(R.string.Button_ClearTXMemory, (dialog, which) -> {
				if (_link != null)
				{
					MessageDeleteModelDatabaseRequest mr = new MessageDeleteModelDatabaseRequest();
					// Only the waiting flag is set here; the list is refreshed when
					// MessageDeleteModelDatabaseResponse triggers loadModelMemory.
					if (_link.sendMessage(mr))
						_waitingForResponse = true;
				}
			});
			alertDialog.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {

			});
			alertDialog.show();
		}
	}

	@Override
	public void handleAction()
	{
		if (_activity == null)
			return;

		// Nav bar callbacks may arrive off the UI thread, and the dialog needs the UI thread.
		_activity.runOnUiThread(this::clearInactiveTouched);
	}

	//--------------------------------------------------------------------------
	private void receiverStatusChanged()
	{
	}

	//--------------------------------------------------------------------------
	private void startObserving()
	{
		if (_observing)
			return;

		if (_mainViewModel != null && _mainViewModel.notificationCenter != null)
			_mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");

		if (_link != null)
		{
			// Registers for the four response types this fragment acts on; stopObserving removes
			// all of them with a single call.
			_link.addHandler(this,MessageGetModelMemoryResponse.class);
			_link.addHandler(this,MessageDeleteModelDatabaseResponse.class);
			_link.addHandler(this,MessageSetModelMemoryResponse.class);
			_link.addHandler(this,MessageDeleteModelResponse.class);
		}

		_observing = true;
	}

	//--------------------------------------------------------------------------
	private void stopObserving()
	{
		if (!_observing)
			return;

		if (_mainViewModel != null && _mainViewModel.notificationCenter != null)
			_mainViewModel.notificationCenter.removeObserver(this);

		if (_link != null)
			_link.removeHandler(this);

		_observing = false;
	}

	//--------------------------------------------------------------------------
	private void loadModelMemory()
	{
		MainViewModel.i.log(4, TAG, "- Reloading Model Memory Array -");

		// Cancels any earlier polling before starting again, so only one timer and task pair runs
		// at a time.
		if (_sendTimer != null)
		{
			_sendTimer.cancel();
			_sendTimerTask.cancel();
			_sendTimer = null;
			_sendTimerTask = null;
		}

		// The bitmask and the array are reset together, so a response received after this point
		// repopulates a fresh list.
		_modelProfileArray.clear();

		if (_link == null || _link.isLinkAvailable())
		{

			_receivedState = 0;

			_sendTimerTask = new sendTimerTask();
			_sendTimer = new Timer(false);
			// First tick after 100 ms, then every 2000 ms until all slots are received or the
			// fragment stops.
			_sendTimer.schedule(_sendTimerTask, 100, 2000);
		}
		else
			reloadData();
	}

	//--------------------------------------------------------------------------
	private void sendNextRequest()
	{
		if (_link == null)
			return;

		// Request the first model slot whose response has not yet been received
		for (int i = 0; i < PARM_MODEL_MEMORY_CNT; i++)
		{
			// Skips slots whose bit is already set; the loop sends at most one request, for the
			// lowest missing slot.
			if (((_receivedState >> i) & 1) > 0)
				continue;

			MessageGetModelMemoryRequest gr = new MessageGetModelMemoryRequest(i);
			if (_link.sendMessage(gr))
			{
				_waitingForResponse = true;
				_waitingLayout.setVisibility(View.VISIBLE);
			}
			// Breaks whether or not the send succeeded; the timer's next tick tries the same slot
			// again.
			break;
		}
	}

	//--------------------------------------------------------------------------
	private void saveModelData(GarmevelMessage.ModelData data, int index)
	{
		// Nothing is sent for model data without a guid, or for an index at or beyond the slot
		// count.
		if (data.guid != null && !data.guid.isEmpty())
		{
			if (index < ModelMemoryFragment.PARM_MODEL_MEMORY_CNT)
			{
				if (_link != null)
				{
					MessageSetModelMemoryRequest sr = new MessageSetModelMemoryRequest(data, index);
					if (_link.sendMessage(sr))
					{
						MainViewModel.i.log(4, TAG, String.format(Locale.US, "Sending MessageSetModelMemoryRequest for Model Num: %d", index));
						_waitingForResponse = true;
						_waitingLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			else
				MainViewModel.i.log(6, TAG, "ERROR: Tried to save model data to model index out of range!");
		}
	}

	//--------------------------------------------------------------------------
	// NotificationObserver
	//--------------------------------------------------------------------------
	@Override
	public void handleNotification(String notificationName, HashMap<String, Object> userInfo)
	{
		if (notificationName.equals("TLLinkAvailabilityChangedNotification"))
		{
			if (_activity != null)
			{
				_activity.runOnUiThread(() -> {
					// Losing or changing the link ends this screen: a toast is shown and the
					// fragment is popped from the back stack.
					Toast.makeText(_activity, R.string.Alert_TransmitterLinkRequired_Message, Toast.LENGTH_LONG).show();

					try
					{
						_activity.getSupportFragmentManager().popBackStack();
					}
					catch (IllegalStateException e)
					{
						// popBackStack can throw IllegalStateException once the activity state is
						// saved; the error is logged and recorded in Crashlytics, and the screen
						// stays.
						e.printStackTrace();
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				});
			}
		}
	}

	//--------------------------------------------------------------------------
	@Override
	public void handleMessage(GarmevelMessage gmsg)
	{
		if (gmsg instanceof MessageGetModelMemoryResponse)
		{
			MessageGetModelMemoryResponse mr = (MessageGetModelMemoryResponse)gmsg;
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Got Model Memory Num: %d %s %s", mr.modelIndex, mr.bound ? "(Bound)" : "(Unbound)", mr.activeModel ? "(Active)" : "(Idle)"));

			// Duplicate responses for a slot that has already arrived, such as those from timer
			// re-sends, are ignored.
			if (((_receivedState >> mr.modelIndex) & 1) <= 0)
			{
				// Unbound slots still set their bit but get no list row.
				if (mr.bound)
					_modelProfileArray.add(mr);

				// A shift on a long literal keeps every slot index below 64 inside a valid bit.
				_receivedState |= 1L << mr.modelIndex;

				// All model slots received
				if (_receivedState >= ((1L << (PARM_MODEL_MEMORY_CNT)) - 1))
				{
					if (_sendTimer != null)
					{
						_sendTimer.cancel();
						_sendTimerTask.cancel();
						_sendTimer = null;
						_sendTimerTask = null;
					}

					reloadData();

					_waitingForResponse = false;
					_waitingLayout.setVisibility(View.GONE);
				}
				else
					sendNextRequest();
			}
		}
		else if (gmsg instanceof MessageSetModelMemoryResponse)
		{
			MessageSetModelMemoryResponse mr = (MessageSetModelMemoryResponse)gmsg;

			if (_activity != null)
			{
				// After a lock change is saved, all slots are fetched again so the rows show the
				// transmitter's current state.
				_activity.runOnUiThread(() -> {
					MainViewModel.i.log(4, TAG, "Loading model memory after MessageSetModelMemoryResponse");
					loadModelMemory();
				});
			}
		}
		else if (gmsg instanceof MessageResetModelResponse)
		{
			MessageResetModelResponse mr = (MessageResetModelResponse)gmsg;

			if (_activity != null)
			{
				_activity.runOnUiThread(() -> {
					MainViewModel.i.log(4, TAG, "Loading model memory after MessageResetModelResponse");
					loadModelMemory();
				});
			}
		}
		else if (gmsg instanceof MessageDeleteModelDatabaseResponse)
		{
			MessageDeleteModelDatabaseResponse mr = (MessageDeleteModelDatabaseResponse)gmsg;

			if (_activity != null)
			{
				_activity.runOnUiThread(() -> {
					MainViewModel.i.log(4, TAG, "Loading model memory after MessageDeleteModelDatabaseResponse");
					loadModelMemory();
				});
			}
		}
		else if (gmsg instanceof MessageDeleteModelResponse)
		{
			MessageDeleteModelResponse mr = (MessageDeleteModelResponse)gmsg;
			// A negative status is logged as FAILED!, but the list is reloaded either way.
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Deleted model num: %d %s (%d)", mr.modelNumDeleted, mr.status >= 0 ? "OK" : "FAILED!", mr.status));

			if (_activity != null)
				_activity.runOnUiThread(this::loadModelMemory);
		}
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	class sendTimerTask extends TimerTask
	{
		//----------------------------------------------------------------------
		private final Runnable _runnable = () -> _sendTimerHandler.post(() -> {

			// The activity check and the UI-thread hop happen while holding the fragment's
			// monitor.
			synchronized (ModelMemoryFragment.this)
			{
				if (_activity != null)
					_activity.runOnUiThread(ModelMemoryFragment.this::sendTimeout);
			}
		});

		//----------------------------------------------------------------------
		@Override
		public void run()
		{
			_sendTimerHandler.post(_runnable);
		}
	}
}
