/*
 * Runs a firmware update over a Transport for a list of devices as a state machine. It steps from
 * reading the transmitter's mode, through config mode, per-device detection, authentication and
 * block-by-block transfer of a downloader image and a main image, to run mode and completion. A
 * Timer ticks every 100 ms and hands each tick to a Handler, where updateTimeout counts down the
 * response timeout, retries or aborts when it expires, and fires due entries from a time-sorted
 * list of deferred actions that every queued state change passes through. Received frames reach
 * packetsAvailable and are parsed in processAvailablePacket, which advances, repeats or aborts the
 * state by command, source node and status. Each board family has its own begin request, block
 * size and acknowledgement format, and the remaining boards use fixed-size framed commands built
 * here byte by byte. initialize must run before updateDevices starts a run, and close tears
 * everything down.
 */
package com.garmevel.traxxaslink.firmware;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.Transport;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage.BoardType;
import com.garmevel.traxxaslink.util.ByteBufferArray;
import com.garmevel.traxxaslink.util.StringUtil;
import com.garmevel.traxxaslink.util.TimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Becomes the transport's delegate while an update runs, so received frames and link changes reach
 * this object instead of the main link. The abort, endUpdate and close paths hand the delegate
 * back to MainViewModel.i.link.
 */
public class FirmwareUpdates implements Transport.TransportLayerDelegate
{
	protected final String TAG = this.getClass().getSimpleName();

	/**
	 * Size of the image prefix carried by the framed begin command. beginUpdateWithData refuses
	 * images that are not longer than this, and the framed block transfer then starts right after
	 * the prefix.
	 */
	private static final int TRX_AUTH_BLOCK_SIZE = 128;
	/**
	 * Data bytes per framed download block. A 154-byte block packet is 21 header bytes plus this
	 * many data bytes, and a shorter final block is zero-padded up to the same total.
	 */
	private static final int TRX_FUP_PROG_BLOCK_SIZE = 133;

	/**
	 * Cap on resending one framed block after negative completion statuses before the stage is
	 * restarted instead. It resets whenever a block is acknowledged and whenever a new image
	 * transfer begins.
	 */
	private static final int MAX_PACKET_RETRIES = 30;

    /**
     * Receives progress, log and outcome callbacks. close sets it to null, after which the abort
     * path only logs and returns without notifying anyone.
     */
    public FirmwareUpdateProtocol delegate;
	public Transport transport;

	/**
	 * One deferred action: the selector to run, its optional argument, and the uptime in
	 * milliseconds at or after which updateTimeout may fire it.
	 */
	private static class PendingPerform
	{
		long fireTime;
		FirmwareSelector selector;
		Object argument;
	}

    //
    // Public Member Variables
    //

	public enum FirmwareUpdateState_e
	{
		/**
		 * Declaration order is the normal run order. proceedToNextState moves to ordinal + 1, and
		 * block-transfer restarts go to ordinal - 1, so each Send state must sit directly after
		 * its Authenticate state. Any new state has to be placed with both rules in mind.
		 */
		Idle,

		Start, //!< Request the current mode from the TX

		SetSystemConfigMode, //!< Put the TX into Config mode
		SelectUpdateDevice, //!< Select the next device to update

		/**
		 * Asks EXP2 and SPS2 boards which image is running and records inDownloader and the
		 * detected version from the reply. All other boards pass straight through this state.
		 */
		DetectStage,

		AuthenticateDownloader, //!< Authenticate the Downloader
		SendDownloaderBinary, //!< Download the Downloader

		AuthenticateFirmware, //!< Authenticate the Firmware
		SendFirmwareBinary, //!< Download the Firmware

		DeviceUpdateCompleted, //!< The current device finished updating
		SetSystemRunMode, //!< Return the TX to Run mode

		Completed, //!< Firmware update process is complete

		/**
		 * Not a real step. It ends the list, serves as the divisor for the overall percentage, and
		 * is turned back into Idle when proceedToNextState reaches it.
		 */
		Count
	};

	/**
	 * Callbacks through which the owner follows a run. updatePercentComplete gets the state-based
	 * fraction, updateDownloadPercentComplete gets the byte fraction of the current image, and the
	 * log, user and target message calls get the strings produced by state changes and packet
	 * handling.
	 */
	public interface FirmwareUpdateProtocol
    {
        void transmitterDisconnected();
        void updateAbortedWithErrorMessage(String message, boolean didCancelUpdate);
        void updateCompleted();
        void updatePercentComplete(double percentComplete);
        void updateDownloadPercentComplete(double percentComplete);
        void updateMessageReceivedWithStatus(int status);
        void updateLogMessage(String status);
        void updateTargetMessage(String status);
        void updateUserMessage(String status);
    }

	/**
	 * Delays in seconds that the caller sets before starting. resetHardwareDelay is used around
	 * link drops and expected resets. resetFirmwareDelay is used after mode changes, successful
	 * begin completions and before run mode.
	 */
	public float resetHardwareDelay;
	public float resetFirmwareDelay;

	/**
	 * Gate the main image and downloader stages; when one is false, its Send and Authenticate
	 * states just move on after 2 seconds. The Start state clears updateDL when the transmitter
	 * already reports download mode.
	 */
	public boolean updateApp;
	public boolean updateDL;

	/**
	 * Limit on re-entries of one state and on verification or download restarts, set by the
	 * caller. authDelay, postTransferDelay, completionDelay and retryDelay are seconds that are
	 * multiplied by 1000 when queued.
	 */
	public int maxRetries;
	public float authDelay;
	public float postTransferDelay;
	public float completionDelay;
	public float retryDelay;

    //
    // Private Member Variables
    //

	private FirmwareUpdateState_e _updateState = FirmwareUpdateState_e.Idle;
	/**
	 * Device being updated, taken from _devicesToUpdate at _deviceArrayIndex. The index starts at
	 * -1, so the first SelectUpdateDevice picks index 0.
	 */
	private FirmwareDevice _deviceToUpdate;
	private final ArrayList<FirmwareDevice> _devicesToUpdate = new ArrayList<>();
	private int _deviceArrayIndex;
	/**
	 * _downloadRetries counts stage restarts, _infoRetries counts DetectStage timeouts (limit 10),
	 * _updateRetries counts same-state re-entries and verification retries, and _packetRetries
	 * counts resends of the current block.
	 */
	private int _downloadRetries;
	private int _infoRetries;
	/**
	 * Image being sent. _totalUpdateDataBytesSent is the offset of the next block and grows only
	 * when a block is acknowledged, by _lastUpdateDataBytesSent, which is the size of the block
	 * most recently sent.
	 */
	private byte[] _updateData;
	/**
	 * Uptime when a framed begin command went to a TX board, or 0. updateTimeout resends the begin
	 * if no frame arrives within 3000 ms, and any received frame resets it to 0.
	 */
	private long _beginUpdateTime = 0;
	private int _updateRetries;
	private int _totalUpdateDataBytesSent;
	private int _lastUpdateDataBytesSent;
	private int _packetRetries;
	/**
	 * Transaction id of the last EXP2 or SPS2 block sent. A write reply advances the offset only
	 * when it carries this id.
	 */
	private int _expectedTransactionId;
	/**
	 * Set once the final EXP2 or SPS2 block has gone out. From then on, timeouts alternate between
	 * asking the device for info and resending the block.
	 */
	private boolean _lastPacketSent;
    /**
     * Seconds left before the current state times out; 0 means no timeout is armed. Each 100 ms
     * tick subtracts 0.1.
     */
    private double _timeoutCountdown;
    /**
     * True while a status of in progress waits for its completion message. While it is set,
     * setCurrentState defers every transition by PROCESSING_DELAY.
     */
    private boolean _waitingForCompletion;
    /**
     * True while a device is expected to reset. While it is set, setCurrentState holds transitions
     * until the transport reports itself available again.
     */
    private boolean _waitingForHardware;
    /**
     * Random 32-bit id attached to the analytics events of one device's update.
     */
    private long _updateUniqueIdentifier;
	/**
	 * Set when a data transfer begins and cleared by endUpdate. Link changes are ignored while it
	 * is false.
	 */
	private boolean _performingUpdate;
	/**
	 * Transaction id of the last TSMRX, TX or ESC network reply. A write reply that repeats it is
	 * treated as a duplicate and does not move the offset.
	 */
	private int _lastReceivedTransactionId;

	// variables for Looper implementation
	private static final double kUpdateTimeoutInterval = 0.100; // seconds
	/**
	 * Seconds by which a transition is pushed back each time while _waitingForCompletion is set.
	 */
	private static final float PROCESSING_DELAY = 2.0f;

	/**
	 * Names of the deferred actions. performSelector queues them and updateTimeout maps each back
	 * to its method, so a new action needs both an entry here and a case there.
	 */
	private enum FirmwareSelector
	{
		StopUpdateDueToLinkDisconnect,
		PerformCurrentState,
		BeginUpdateWithData,
		SetStateToValue,
		AbortWithErrorMessageWithRetry,
		AbortWithErrorMessageNoRetry,
		PerformNextState,
		RequestExp2Info,
		RequestSps2Info
	}

	/**
	 * Deferred actions kept sorted by fireTime, earliest first. Only updateTimeout removes due
	 * entries; setCurrentState, the abort paths and link changes cancel entries.
	 */
	private final ArrayList<PendingPerform> _pendingPerformList = new ArrayList<>();
	/**
	 * Built with the no-argument constructor, so its posts run on the looper of the thread that
	 * constructs this object, and that thread must have a looper.
	 */
	private final Handler _updateHandler = new Handler();
	/**
	 * Recreated by initialize and cancelled by close. Its task ticks every 100 ms, which matches
	 * kUpdateTimeoutInterval.
	 */
	private Timer _updateTimer = null;
	private updateTimerTask _updateTimerTask = null;

    //
    // Constructors
    //

    public FirmwareUpdates(Transport link, FirmwareUpdateProtocol del)
    {
        // Only stores the link and delegate. The timer starts in initialize, and the transport
        // delegate is taken in updateDevices.
        transport = link;
        delegate = del;
    }

    /**
     * Runs on the Timer's own thread and moves each tick onto the handler. run posts runnable,
     * which posts a second block that calls updateTimeout while holding this updater's lock. Ticks
     * therefore never overlap other code that synchronizes on the same instance.
     */
    public class updateTimerTask extends TimerTask
	{
		private final Runnable runnable = () -> _updateHandler.post(() ->
		{
			synchronized (FirmwareUpdates.this)
			{
				FirmwareUpdates.this.updateTimeout();
			}
		});

		@Override
		public void run()
		{
			_updateHandler.post(runnable);
		}
	}

    //
    // Private Methods
    //

    private void updateTimeout()
    {
		// Each tick handles the response timeout first. A 1.0-second countdown expires after about
		// ten ticks, and Math.max clamps it at 0, so the expiry branch runs once, on the tick that
		// reaches 0.
		if (_timeoutCountdown > 0)
		{
			_timeoutCountdown = Math.max(0, _timeoutCountdown - kUpdateTimeoutInterval);

			if (_timeoutCountdown == 0)
			{
				MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Timed out in state <%s>", _updateState.name()));

				// What an expiry does depends on the state. States not listed here only log a
				// warning.
				switch (_updateState)
				{
					// Info requests are retried up to 10 times: when _infoRetries is 1 through 10,
					// DetectStage re-runs; the 11th timeout aborts with retry allowed.
					case DetectStage:
						++_infoRetries;
						if (_infoRetries <= 10)
						{
							queueCurrentState();
						}
						else
						{
							abortWithErrorMessage("Updating firmware failed. Please make sure all devices are connected and functioning then try again.");
						}
						break;
					// An unanswered authentication is re-run after 100 ms, and setCurrentState
					// counts the re-entry toward maxRetries.
					case AuthenticateDownloader:
					case AuthenticateFirmware:
						queueCurrentState();
						break;
					case SendDownloaderBinary:
					case SendFirmwareBinary:
					{
						// Once the final block has gone out, odd retry counts ask the device for
						// info instead of resending. The info-reply handler then decides whether
						// the transfer finished or the final block must go again. For example,
						// retries 1 and 3 send info requests with a 0.5 s wait, and retries 2 and
						// 4 resend. After 20 retries the device is detected again.
						if(_deviceToUpdate.deviceType == BoardType.BRD_GPS_EXP_2) {
							_packetRetries++;
							if(_packetRetries <= 20) {
								if (_lastPacketSent && _packetRetries % 2 == 1) {
									requestExp2Info();
									resetTimeoutWithInterval(0.5);
								} else {
									sendDataForCurrentUpdate();
								}
							} else {
								MainViewModel.i.log(Log.WARN, TAG, "Reached the packet retry limit");
								queueState(FirmwareUpdateState_e.DetectStage);
							}
						}
						else if(_deviceToUpdate.deviceType == BoardType.BRD_SPS_V2)
						{
							_packetRetries++;
							if(_packetRetries <= 20)
							{
								if(_lastPacketSent && (_packetRetries % 2 == 1))
								{
									requestSps2Info();
									resetTimeoutWithInterval(0.5);
								} else
								{
									sendDataForCurrentUpdate();
								}
							}
							else
							{
								MainViewModel.i.log(Log.WARN, TAG, "Reached the packet retry limit");
								queueState(FirmwareUpdateState_e.DetectStage);
							}
						} else {
							// For the remaining boards, the node's transaction id counter is
							// stepped back before the block at the unchanged offset is rebuilt and
							// resent. Node 6 goes with TX and TX radio boards, node 5 with RX and
							// RX radio boards, and node 12 with ESCs, the same pairing the send
							// and reply code uses. Framed boards match none of these and are
							// simply resent.
							if (_deviceToUpdate.deviceType == BoardType.BRD_TX_CC2640_RADIO) {
								MessageNetwork.decrementTransactionIdForNode(6);
							} else if (_deviceToUpdate.deviceType == BoardType.BRD_RX_CC2640_RADIO) {
								MessageNetwork.decrementTransactionIdForNode(5);
							} else if (GarmevelMessage.isNetworkTX(_deviceToUpdate.deviceType)) {
								int transactionId = MessageNetwork.transactionIdForNode(6);
								MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,
										"TXFirmware: TX timeout: index: %d / transactionId: %d / state: %s", _totalUpdateDataBytesSent, transactionId, _updateState.name()));
								MessageNetwork.decrementTransactionIdForNode(6);
							} else if (GarmevelMessage.isNetworkRX(_deviceToUpdate.deviceType)) {
								int transactionId = MessageNetwork.transactionIdForNode(5);
								MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,
										"TSMRXFirmware: RX timeout: index: %d / transactionId: %d / state: %s", _totalUpdateDataBytesSent, transactionId, _updateState.name()));
								MessageNetwork.decrementTransactionIdForNode(5);
							} else if (GarmevelMessage.isNetworkESC(_deviceToUpdate.deviceType)) {
								int transactionId = MessageNetwork.transactionIdForNode(12);
								MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,
										"ESCFirmware: ESC timeout: index: %d / transactionId: %d / state: %s", _totalUpdateDataBytesSent, transactionId, _updateState.name()));
								MessageNetwork.decrementTransactionIdForNode(12);
							}
							sendDataForCurrentUpdate();
						}
						break;
					}
					default:
						MainViewModel.i.log(Log.WARN, TAG, "Unhandled update state timeout");
						break;
				}
			}
		}

		// Watchdog for framed begin commands sent to TX boards. After 3000 ms with no frame
		// received, the begin is queued again after 100 ms with the same image.
		long currentTime = SystemClock.uptimeMillis();
		if (_beginUpdateTime != 0)
		{
			if ((currentTime - _beginUpdateTime) > 3000)
			{
				_beginUpdateTime = 0;

				MainViewModel.i.log(Log.WARN, TAG, "* Failed to receive a response to the verify firmware request. Sending it again... *");
				performSelector(FirmwareSelector.BeginUpdateWithData, _updateData, 100);
			}
		}

		// Fires every entry whose fireTime has passed, in order, and stops at the first one still
		// in the future; because the list is sorted, no later entry can be due. An action fired
		// here may queue new entries, and the loop sees them on its next pass.
		while (!_pendingPerformList.isEmpty())
		{
			PendingPerform pendingPerform = null;
			try
			{
				pendingPerform = _pendingPerformList.get(0);
			} catch (IndexOutOfBoundsException ignore) {}
			// Entries that are null or have no selector are dropped instead of fired.
			if ((null == pendingPerform) || (null == pendingPerform.selector))
			{
				_pendingPerformList.remove(0);
				continue;
			}

			if ((currentTime - pendingPerform.fireTime) >= 0)
			{
				MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Firing selector %s...", pendingPerform.selector.name()));
				// The entry is removed before its action runs, so an action that queues or cancels
				// entries works on a list that no longer contains it.
				if (!_pendingPerformList.isEmpty())
				{
					_pendingPerformList.remove(0);
				}

				switch (pendingPerform.selector)
				{
					case StopUpdateDueToLinkDisconnect:
						// The lock is already held from the tick, so these nested blocks re-enter
						// it.
						synchronized (this)
						{
							stopUpdateDueToLinkDisconnect();
						}
						break;
					case PerformCurrentState:
						synchronized (this)
						{
							performCurrentState();
						}
						break;
					case BeginUpdateWithData:
						synchronized (this)
						{
							if (pendingPerform.argument instanceof byte[])
							{
								beginUpdateWithData((byte[]) pendingPerform.argument);
							}
							else
							{
								MainViewModel.i.log(Log.ERROR, TAG, "BeginUpdateWithData selector called without a valid argument");
							}
						}
						break;
					// The argument is a boxed state ordinal supplied by queueState.
					case SetStateToValue:
						synchronized (this)
						{
							if (pendingPerform.argument instanceof Number)
							{
								setStateToValue((int) pendingPerform.argument);
							}
							else
							{
								MainViewModel.i.log(Log.ERROR, TAG, "SetStateToValue selector called without a valid argument");
							}
						}
						break;
					// The two abort selectors differ only in the allowRetry flag passed on to the
					// delegate.
					case AbortWithErrorMessageWithRetry:
						synchronized (this)
						{
							if (pendingPerform.argument instanceof String)
							{
								abortWithErrorMessage((String) pendingPerform.argument, true);
							}
							else
							{
								MainViewModel.i.log(Log.ERROR, TAG, "AbortWithErrorMessage selector called without a valid argument");
							}
						}
						break;
					case AbortWithErrorMessageNoRetry:
						synchronized (this)
						{
							if (pendingPerform.argument instanceof String)
							{
								abortWithErrorMessage((String) pendingPerform.argument, false);
							}
							else
							{
								MainViewModel.i.log(Log.ERROR, TAG, "AbortWithErrorMessage selector called without a valid argument");
							}
						}
						break;
					case PerformNextState:
						synchronized (this)
						{
							performNextState();
						}
						break;
					case RequestExp2Info:
						synchronized (this)
						{
							requestExp2Info();
						}
						break;
					case RequestSps2Info:
						synchronized (this)
						{
							requestSps2Info();
						}
						break;
					default:
						MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.US, "Unsupported perform selector \"%s\"", pendingPerform.selector));
						break;
				}
			}
			else
			{
				break;
			}
		}
    }

    /**
     * Must run before updateDevices, because queued steps and timeouts are driven only by this
     * timer. Calling it again replaces the old timer. The first tick comes 500 ms after
     * scheduling, then one every 100 ms, on a non-daemon thread.
     */
    public void initialize()
	{
		if (null != _updateTimer)
		{
			_updateTimer.cancel();
			_updateTimerTask.cancel();
			_updateTimer = null;
			_updateTimerTask = null;
		}

		_updateTimerTask = new updateTimerTask();
		_updateTimer = new Timer(false);
		_updateTimer.schedule(_updateTimerTask, 500, 100);
	}

    public void close()
	{
		MainViewModel.i.log(Log.INFO, TAG, "Close being called in FirmwareUpdates");

		if (null != _updateTimer)
		{
			_updateTimer.cancel();
			_updateTimerTask.cancel();
			_updateTimer = null;
			_updateTimerTask = null;
		}

		// All queued actions are dropped before the references below are cleared, so nothing fires
		// against a null transport or delegate.
		cancelPreviousPerformRequest(null);

		if (transport.getDelegate() == this) transport.setDelegate(MainViewModel.i.link);
		// The run-mode request has to go out before transport is set to null, because
		// sendSetSystemToMode sends through it.
		sendSetSystemToMode(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN);

		delegate = null;
		transport = null;
		_updateData = null;
	}

	/**
	 * Queue the specified selector to fire after a delay.
	 *
	 * @param selector The FirmwareSelector to fire.
	 * @param arg Optional argument used by the selector. May be null.
	 * @param delay The amount of time in milliseconds to delay - from now - before firing the selector.
	 */
	private void performSelector(FirmwareSelector selector, Object arg, long delay)
	{
		// Inserts the entry before the first one with a strictly later fireTime, which keeps the
		// list sorted and fires equal times in the order they were added. For example, with
		// entries due at 1000 and 1500, a new one due at 1200 goes to index 1, and another due at
		// 1500 goes after the existing 1500 entry.
		if (null == selector) return;

		MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Adding selector %s with delay of %d ms", selector.name(), delay));

		PendingPerform pendingPerform = new PendingPerform();
		pendingPerform.argument = arg;
		pendingPerform.selector = selector;
		pendingPerform.fireTime = SystemClock.uptimeMillis() + delay;

		for (int deferIndex = 0; deferIndex < _pendingPerformList.size(); deferIndex++)
		{
			PendingPerform checkPendingPerform = _pendingPerformList.get(deferIndex);
			if (pendingPerform.fireTime < checkPendingPerform.fireTime)
			{
				_pendingPerformList.add(deferIndex, pendingPerform);
				return;
			}
		}

		_pendingPerformList.add(pendingPerform);
	}

	/**
	 * With a selector, removes only the earliest queued entry for it and leaves any later ones.
	 * With null, empties the whole list.
	 */
	private void cancelPreviousPerformRequest(FirmwareSelector selector)
	{
		if (selector != null)
		{
			for (int deferIndex = 0; deferIndex < _pendingPerformList.size(); deferIndex++)
			{
				PendingPerform checkPendingPerform = _pendingPerformList.get(deferIndex);
				if (selector.equals(checkPendingPerform.selector))
				{
					MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Canceling existing %s perform request", selector.name()));
					_pendingPerformList.remove(deferIndex);
					break;
				}
			}
		}
		else
		{
			_pendingPerformList.clear();
		}
	}

	/**
	 * Sends the block at offset _totalUpdateDataBytesSent for the current device, or, once the
	 * offset reaches the end, arms a timeout and advances the state. The offset is not moved here:
	 * acknowledgement handlers add _lastUpdateDataBytesSent, so a resend after a timeout sends the
	 * same block. Branches are tested in order, so the network ESC, TX and RX predicates are
	 * checked before the exact board matches below them.
	 */
	private void sendDelayedDataForCurrentUpdate()
    {
		//do we have a device selected, and a transport layer to use to talk to it?
		if ((_deviceToUpdate != null) && (transport != null))
		{
			if(GarmevelMessage.isNetworkESC(_deviceToUpdate.deviceType)) {
				if (_totalUpdateDataBytesSent < _updateData.length) {
					// dataSize is the smaller of the family's block limit and the bytes left; here
					// last only feeds the log line.
					int dataSize = Math.min(MessageNetwork.ESC_FIRMWARE_BLOCK_SIZE, _updateData.length - _totalUpdateDataBytesSent);
					boolean last = _totalUpdateDataBytesSent + dataSize >= _updateData.length;
					MessageNetwork message = MessageNetwork.escPushFirmwareData(_updateData, _totalUpdateDataBytesSent,
							dataSize);
					transport.sendPacketData(message.getMessageData());
					int transactionId = MessageNetwork.transactionIdForNode(12);
					MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,
							"ESCFirmware: Sent fw block ( index: %d / length: %d / retry: %d / transactionId: %d / last: %s / state: %s )",
							_totalUpdateDataBytesSent, dataSize, _packetRetries, transactionId, last ? "YES" : "NO", _updateState.name()));
					_lastUpdateDataBytesSent = dataSize;
					resetTimeoutWithInterval(1.0);
				}
				else
				{
					// With nothing left to send, a 5 s timeout is armed and the state advances at
					// once.
					resetTimeoutWithInterval(5.0);
					performNextState();
				}
			} else if (GarmevelMessage.isNetworkTX(_deviceToUpdate.deviceType)) {
				if (_totalUpdateDataBytesSent < _updateData.length) {
					int dataSize = Math.min(MessageNetwork.TX_FIRMWARE_BLOCK_SIZE, _updateData.length - _totalUpdateDataBytesSent);
					boolean last = _totalUpdateDataBytesSent + dataSize >= _updateData.length;
					MessageNetwork message = MessageNetwork.txPushFirmwareData(_updateData, _totalUpdateDataBytesSent,
							dataSize);
					transport.sendPacketData(message.getMessageData());
					int transactionId = MessageNetwork.transactionIdForNode(6);
					MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,
							"TXFirmware: Sent fw block ( index: %d / length: %d / retry: %d / transactionId: %d / last: %s / state: %s )",
							_totalUpdateDataBytesSent, dataSize, _packetRetries, transactionId, last ? "YES" : "NO", _updateState.name()));
					_lastUpdateDataBytesSent = dataSize;
					resetTimeoutWithInterval(1.0);
				}
				else
				{
					resetTimeoutWithInterval(5.0);
					performNextState();
				}
			} else if (GarmevelMessage.isNetworkRX(_deviceToUpdate.deviceType)) {
				if (_totalUpdateDataBytesSent < _updateData.length) {
					int dataSize = Math.min(MessageNetwork.NETWORK_MESSAGE_MAX_TSMRX_FW_PACKET_SIZE, _updateData.length - _totalUpdateDataBytesSent);
					boolean last = _totalUpdateDataBytesSent + dataSize >= _updateData.length;
					MessageNetwork message = MessageNetwork.tsmrxPushFirmwareData(_updateData, _totalUpdateDataBytesSent,
							dataSize);
					transport.sendPacketData(message.getMessageData());
					int transactionId = MessageNetwork.transactionIdForNode(5);
					MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,
							"TSMRXFirmware: Sent fw block ( index: %d / length: %d / retry: %d / transactionId: %d / last: %s / state: %s )",
							_totalUpdateDataBytesSent, dataSize, _packetRetries, transactionId, last ? "YES" : "NO", _updateState.name()));
					_lastUpdateDataBytesSent = dataSize;
					resetTimeoutWithInterval(1.0);
				}
				else
				{
					resetTimeoutWithInterval(5.0);
					performNextState();
				}
			} else if(_deviceToUpdate.deviceType == BoardType.BRD_RX_CC2640_RADIO) {
				if(_totalUpdateDataBytesSent < _updateData.length) {
					int dataSize = Math.min(MessageNetwork.NETWORK_MESSAGE_MAX_RADIO_FW_PACKET_SIZE, _updateData.length - _totalUpdateDataBytesSent);
					boolean last = _totalUpdateDataBytesSent + dataSize >= _updateData.length;
					MessageNetwork message = MessageNetwork.rxRadioPushFirmwareData(_updateData, _totalUpdateDataBytesSent,
							dataSize);
					int transactionId = MessageNetwork.transactionIdForNode(5);
					MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,
							"RXRadioFirmware: Sending fw block ( index: %d / length: %d / retry: %d / transactionId: %d / last: %s / state: %s )",
							_totalUpdateDataBytesSent, dataSize, _packetRetries, transactionId, last ? "YES" : "NO", _updateState.name()));
					_lastUpdateDataBytesSent = dataSize;
					transport.sendPacketData(message.getMessageData());
					MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Sent rx radio fw update packet: %d", _totalUpdateDataBytesSent));
					resetTimeoutWithInterval(1.0);

				} else {
					resetTimeoutWithInterval(5.0);
					performNextState();
				}
			} else if(_deviceToUpdate.deviceType == BoardType.BRD_TX_CC2640_RADIO) {
				if(_totalUpdateDataBytesSent < _updateData.length) {
					int dataSize = Math.min(MessageNetwork.NETWORK_MESSAGE_MAX_RADIO_FW_PACKET_SIZE, _updateData.length - _totalUpdateDataBytesSent);
					boolean last = _totalUpdateDataBytesSent + dataSize >= _updateData.length;
					MessageNetwork message = MessageNetwork.txRadioPushFirmwareData(_updateData, _totalUpdateDataBytesSent,
							dataSize);

					int transactionId = MessageNetwork.transactionIdForNode(6);
					MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,
							"TXRadioFirmware: Sending fw block ( index: %d / length: %d / retry: %d / transactionId: %d / last: %s / state: %s )",
							_totalUpdateDataBytesSent, dataSize, _packetRetries, transactionId, last ? "YES" : "NO", _updateState.name()));
					_lastUpdateDataBytesSent = dataSize;

					transport.sendPacketData(message.getMessageData());
					MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Sent tx radio fw update packet: %d", _totalUpdateDataBytesSent));
					resetTimeoutWithInterval(1.0);

				} else {
					resetTimeoutWithInterval(5.0);
					performNextState();
				}
			} else if(_deviceToUpdate.deviceType == BoardType.BRD_SPS_V2) {
				if(_totalUpdateDataBytesSent < _updateData.length) {
					// SPS2 blocks hold at most 112 data bytes, the same figure the write-reply
					// handler uses to spot the final block. For example, a 400-byte image starting
					// at offset 128 goes out as 112, 112 and 48 bytes, the last one at offset 352.
					int dataSize = Math.min(112, _updateData.length - _totalUpdateDataBytesSent);
					boolean last = _totalUpdateDataBytesSent + dataSize >= _updateData.length;
					// _lastPacketSent stays true once set; only beginUpdateWithData clears it.
					if(!_lastPacketSent && last)
					{
						_lastPacketSent = true;
					}
					MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,
							"SPS2Firmware: Sending sps2 fw block ( index: %d / length: %d / retry: %d / last: %s / state: %s )",
								_totalUpdateDataBytesSent, dataSize, _packetRetries, last ? "YES" : "NO", _updateState.name()));

					MessageNetwork message = MessageNetwork.sps2PushFirmwareData(_updateData, _totalUpdateDataBytesSent,
							dataSize);
					_lastUpdateDataBytesSent = dataSize;
					// Stored so that only the reply carrying this id advances the offset.
					_expectedTransactionId = message.getTransactionId();
					transport.sendPacketData(message.getMessageData());
					// A resent final block waits 5 s and every other block 0.5 s. This sets how
					// soon updateTimeout retries.
					if(last && _packetRetries > 0)
					{
						resetTimeoutWithInterval(5.0);
					} else {
						resetTimeoutWithInterval(0.5);
					}
				} else {
					// All bytes are acknowledged, so a 2.5 s timeout is armed and the state
					// advances.
					resetTimeoutWithInterval(2.5);
					performNextState();
				}
			} else if(_deviceToUpdate.deviceType == BoardType.BRD_GPS_EXP_2) {
				if(_totalUpdateDataBytesSent < _updateData.length) {
					// Same scheme as SPS2, but the block limit comes from MessageNetwork instead
					// of the fixed 112.
					int dataSize = Math.min(MessageNetwork.NETWORK_MESSAGE_MAX_EXP2_FW_PACKET_SIZE, _updateData.length - _totalUpdateDataBytesSent);
					boolean last = _totalUpdateDataBytesSent + dataSize >= _updateData.length;
					if(!_lastPacketSent && last)
					{
						_lastPacketSent = true;
					}
					MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,
							"Exp2Firmware: Sending exp2 fw block ( index: %d / length: %d / retry: %d / last: %s / state: %s )",
								_totalUpdateDataBytesSent, dataSize, _packetRetries, last ? "YES" : "NO", _updateState.name()));

					MessageNetwork message = MessageNetwork.exp2PushFirmwareData(_updateData, _totalUpdateDataBytesSent,
							dataSize);
					_lastUpdateDataBytesSent = dataSize;
					_expectedTransactionId = message.getTransactionId();
					transport.sendPacketData(message.getMessageData());
					if(last && _packetRetries > 0)
					{
						resetTimeoutWithInterval(5.0);
					} else {
						resetTimeoutWithInterval(0.5);
					}
				} else {
					resetTimeoutWithInterval(2.5);
					performNextState();
				}
			} else if(_deviceToUpdate.deviceType == BoardType.BRD_SPS) {
				if(_totalUpdateDataBytesSent < _updateData.length) {
					int dataSize = Math.min(MessageNetwork.NETWORK_MESSAGE_MAX_SPS_FW_PACKET_SIZE, _updateData.length - _totalUpdateDataBytesSent);
					boolean last = _totalUpdateDataBytesSent + dataSize >= _updateData.length;
					MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,
							"SPSFirmware: Sending sps fw block ( index: %d / length: %d / retry: %d / last: %s / state: %s )",
							_totalUpdateDataBytesSent, dataSize, _packetRetries, last ? "YES" : "NO", _updateState.name()));
					MessageNetwork message = MessageNetwork.spsPushFirmwareData(_updateData, _totalUpdateDataBytesSent,
							dataSize);
					_lastUpdateDataBytesSent = dataSize;
					transport.sendPacketData(message.getMessageData());
					MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Sent sps fw update packet: %d", _totalUpdateDataBytesSent));
					resetTimeoutWithInterval(1.0);
				} else {
					resetTimeoutWithInterval(5.0);
					performNextState();
				}
			} else {
				// Remaining boards use the framed download-block command. Its 154-byte packet
				// holds a 4-byte header, 9 GUID bytes, the target id, two zeros, the board type,
				// three zeros, a length byte and up to 133 data bytes.
				ByteBufferArray buffer;
				byte[] tempDeviceGUID = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};

				//have we seen this device before?
				if ((_deviceToUpdate.deviceGUID != null) && !_deviceToUpdate.deviceGUID.isEmpty())
				{
					MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "deviceGUID = %s", _deviceToUpdate.deviceGUID));
					tempDeviceGUID = StringUtil.guidToBytes(_deviceToUpdate.deviceGUID);
					// A GUID that fails to convert, or converts to fewer than 9 bytes, is replaced
					// with zeros, so the loop below can always read 9 bytes.
					if ((tempDeviceGUID == null) || (tempDeviceGUID.length < 9))
					{
						tempDeviceGUID = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
					}
				}

				buffer = new ByteBufferArray(154);
				buffer.append(-86);
				buffer.append(GarmevelMessage.CommandCode.TRX_CMD_FUP_DNLD_BLOCK.getCode());
				buffer.append(154);
				buffer.append(0);
				for (int index = 0; index < 9; index++)
				{
					buffer.append(tempDeviceGUID[index]);
				}
				buffer.append(_deviceToUpdate.targetId);
				buffer.append(0);
				buffer.append(0);
				buffer.append(_deviceToUpdate.deviceType.getVal());
				buffer.append(0);
				buffer.append(0);
				buffer.append(0);
				// For example, a 444-byte image starts at offset 128 after the begin command. It
				// then sends 133 bytes at 128 and at 261, and 50 bytes at 394; that last block
				// takes the short-block branch and is padded out to 154 bytes.
				int dataSize = TRX_FUP_PROG_BLOCK_SIZE;
				if ((_totalUpdateDataBytesSent + TRX_FUP_PROG_BLOCK_SIZE) > _updateData.length)
				{
					dataSize = _updateData.length - _totalUpdateDataBytesSent;
					// A negative remainder means the offset has passed the end of the image, and
					// the block is then sent with no data.
					if (dataSize >= 0)
					{
						MainViewModel.i.log(Log.INFO, TAG,
								String.format(Locale.US, "WARNING: FIRMWARE IMAGE DID NOT END ON EVEN %d BYTE BOUNDARY! (after %d byte header)", TRX_FUP_PROG_BLOCK_SIZE, TRX_AUTH_BLOCK_SIZE));
					}
					else
					{
						MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "ERROR!: MORE FIRMWARE DATA WAS SENT THAN IS AVAILABLE! (sent:%d, expected:%d)", _totalUpdateDataBytesSent, _updateData.length));
						dataSize = 0;
					}
				}
				buffer.append(dataSize);
				for (int index = 0; index < dataSize; index++)
				{
					buffer.append(_updateData[_totalUpdateDataBytesSent + index]);
				}

				// Zero padding keeps every block packet at 154 bytes, including a short final
				// block.
				while (buffer.length() < 154)
				{
					buffer.append(0);
				}

				_lastUpdateDataBytesSent = dataSize;

				// After the final block the device is expected to reset, so setCurrentState holds
				// transitions until the transport is available again.
				if ((_totalUpdateDataBytesSent + dataSize) >= _updateData.length)
				{
					// this is the last packet
					_waitingForHardware = true;
				}

				byte[] bytes = buffer.toByteArray();
				if (bytes.length != 154)
				{
					MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.US, "FirmwareUpdates: TRX_CMD_FUP_DNLD_BLOCK request packet size mismatch. Expected %d and got %d", 154, bytes.length));
				}
				transport.sendPacketData(bytes);

				// Framed blocks wait 5 s for their completion; if none arrives, updateTimeout
				// resends the same block.
				resetTimeoutWithInterval(5.0);
				MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "sendDelayedDataForCurrentUpdate sent out %d bytes", bytes.length));
			}
			MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "sendDataForCurrentUpdate: _totalUpdateDataBytesSent: %d of %d / _lastUpdateDataBytesSent: %d", _totalUpdateDataBytesSent, _updateData.length, _lastUpdateDataBytesSent));
		}
    }

	/**
	 * The one entry point for block sending used by states, replies and timeouts. It calls the
	 * delayed variant directly.
	 */
	private void sendDataForCurrentUpdate()
	{
		sendDelayedDataForCurrentUpdate();
	}

    /**
     * Starts one image transfer: it stores the image, resets the offset and per-block counters,
     * marks the update as running and expecting a reset, then sends the family's begin request. It
     * returns an error string only when a framed board's image is too short. It returns null,
     * doing nothing, when no device or transport is set.
     */
    private String beginUpdateWithData(byte[] dataToUpdate)
    {
        String errorMessage = null;

        // confirm we have a device selected, and a transport layer to use to talk to it
		if ((_deviceToUpdate != null) && (transport != null))
		{
			if(GarmevelMessage.isNetworkESC(_deviceToUpdate.deviceType)) {
				_updateData = dataToUpdate;
				_totalUpdateDataBytesSent = 0;
				_lastUpdateDataBytesSent = 0;
				_packetRetries = 0;
				MainViewModel.i.log(Log.INFO, TAG, "ESCFirmware: Sending ESC firmware header");
				_performingUpdate = true;
				_waitingForHardware = true;
				MessageNetwork message = MessageNetwork.escFirmwareUpgradeRequest(_updateData);
				transport.sendPacketData(message.getMessageData());
				resetTimeoutWithInterval(5.0);
			} else if (GarmevelMessage.isNetworkTX(_deviceToUpdate.deviceType)) {
				_updateData = dataToUpdate;
				_totalUpdateDataBytesSent = 0;
				_lastUpdateDataBytesSent = 0;
				_packetRetries = 0;
				MainViewModel.i.log(Log.INFO, TAG, "TXFirmware: Sending TX firmware header");
				_performingUpdate = true;
				_waitingForHardware = true;
				MessageNetwork message = MessageNetwork.txFirmwareUpgradeRequest(_updateData);
				transport.sendPacketData(message.getMessageData());
				resetTimeoutWithInterval(5.0);
			} else if (GarmevelMessage.isNetworkRX(_deviceToUpdate.deviceType)) {
				_updateData = dataToUpdate;
				_totalUpdateDataBytesSent = 0;
				_lastUpdateDataBytesSent = 0;
				_packetRetries = 0;
				MainViewModel.i.log(Log.INFO, TAG, "TSMRXFirmware: Sending RX firmware header");
				_performingUpdate = true;
				_waitingForHardware = true;
				MessageNetwork message = MessageNetwork.tsmrxFirmwareUpgradeRequest(_updateData);
				transport.sendPacketData(message.getMessageData());
				resetTimeoutWithInterval(2.0);
			} else if(_deviceToUpdate.deviceType == BoardType.BRD_RX_CC2640_RADIO) {
				_updateData = dataToUpdate;
				_totalUpdateDataBytesSent = 0;
				_lastUpdateDataBytesSent = 0;
				_packetRetries = 0;
				MainViewModel.i.log(Log.INFO, TAG, "RXRadioFirmware: Sending RX Radio firmware header");
				_performingUpdate = true;
				_waitingForHardware = true;
				MessageNetwork message = MessageNetwork.rxRadioFirmwareUpgradeRequest(_updateData);
				transport.sendPacketData(message.getMessageData());
				resetTimeoutWithInterval(5.0);
			} else if(_deviceToUpdate.deviceType == BoardType.BRD_TX_CC2640_RADIO) {
				_updateData = dataToUpdate;
				_totalUpdateDataBytesSent = 0;
				_lastUpdateDataBytesSent = 0;
				_packetRetries = 0;
				MainViewModel.i.log(Log.INFO, TAG, "TXRadioFirmware: Sending TX Radio firmware header");
				_performingUpdate = true;
				_waitingForHardware = true;
				MessageNetwork message = MessageNetwork.txRadioFirmwareUpgradeRequest(_updateData);
				transport.sendPacketData(message.getMessageData());
				resetTimeoutWithInterval(5.0);
			} else if(_deviceToUpdate.deviceType == BoardType.BRD_GPS_EXP_2) {
				// EXP2 and SPS2 transfers start at offset 128, skipping the image prefix. For EXP2
				// firmware older than 1.0.18, the request is the older form, built without the
				// image.
				_updateData = dataToUpdate;
				_totalUpdateDataBytesSent = 128;
				_lastUpdateDataBytesSent = 0;
				_packetRetries = 0;
				_lastPacketSent = false;
				MainViewModel.i.log(Log.INFO, TAG, "Exp2Firmware: Sending Exp2 request to begin the firmware update");
				_performingUpdate = true;
				_waitingForHardware = true;
				resetTimeoutWithInterval(0.5);
				if(_deviceToUpdate.detectedVersion.compare("1.0.18") < 0){
					MessageNetwork message = MessageNetwork.exp2FirmwareUpgradeRequestOld();
					transport.sendPacketData(message.getMessageData());
				} else {
					MessageNetwork message = MessageNetwork.exp2FirmwareUpgradeRequest(_updateData);
					transport.sendPacketData(message.getMessageData());
				}
			} else if (_deviceToUpdate.deviceType == BoardType.BRD_SPS_V2) {
				_updateData = dataToUpdate;
				_totalUpdateDataBytesSent = 128;
				_lastUpdateDataBytesSent = 0;
				_packetRetries = 0;
				_lastPacketSent = false;
				MainViewModel.i.log(Log.INFO, TAG, "SPS2Firmware: Sending SPS2 request to begin the firmware update");
				_performingUpdate = true;
				_waitingForHardware = true;
				resetTimeoutWithInterval(0.5);
				MessageNetwork message = MessageNetwork.sps2FirmwareUpgradeRequest(_updateData);
				transport.sendPacketData(message.getMessageData());
			} else if(_deviceToUpdate.deviceType == BoardType.BRD_SPS) {
				// SPS only asks to enter its bootloader here, and its blocks start at offset 0.
				_updateData = dataToUpdate;
				_totalUpdateDataBytesSent = 0;
				_lastUpdateDataBytesSent = 0;
				_packetRetries = 0;
				MainViewModel.i.log(Log.INFO, TAG, "SPSFirmware: Sending SPS request to go into bootloader");
				_performingUpdate = true;
				_waitingForHardware = true;
				MessageNetwork message = MessageNetwork.spsFirmwareUpgradeRequest();
				transport.sendPacketData(message.getMessageData());
				resetTimeoutWithInterval(2.5);
			} else {
				// do we have enough data to update?
				if (TRX_AUTH_BLOCK_SIZE < dataToUpdate.length)
				{
					// Only images longer than the 128-byte prefix reach this branch, so at least
					// one data byte follows the prefix.
					ByteBufferArray buffer;
					byte[] tempDeviceGUID = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
					// have we seen this device before?
					if ((_deviceToUpdate.deviceGUID != null) && !_deviceToUpdate.deviceGUID.isEmpty())
					{
						MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "deviceGUID = %s", _deviceToUpdate.deviceGUID));
						tempDeviceGUID = StringUtil.guidToBytes(_deviceToUpdate.deviceGUID);
						if ((tempDeviceGUID == null) || (tempDeviceGUID.length < 9))
						{
							tempDeviceGUID = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
						}
					}

					_updateData = dataToUpdate;
					_totalUpdateDataBytesSent = 0;
					// Counting the prefix as the block just sent lets the success completion add
					// 128 to the offset, so framed blocks then start at 128.
					_lastUpdateDataBytesSent = TRX_AUTH_BLOCK_SIZE;
					_packetRetries = 0;

					// Send TRX_AUTH_BLOCK_SIZE bytes from dataToUpdate encapsulated in
					//  TRX_CMD_FUP_BEGIN_DNLD message packet.
					buffer = new ByteBufferArray(149);
					// 149 bytes: the same 20 header bytes as a block packet, one length byte and
					// the 128-byte prefix.
					buffer.append(-86);
					buffer.append(GarmevelMessage.CommandCode.TRX_CMD_FUP_BEGIN_DNLD.getCode());
					buffer.append(149);
					buffer.append(0);
					for (int index = 0; index < 9; index++)
					{
						buffer.append(tempDeviceGUID[index]);
					}
					buffer.append(_deviceToUpdate.targetId);
					buffer.append(0);
					buffer.append(0);
					buffer.append(_deviceToUpdate.deviceType.getVal());
					buffer.append(0);
					buffer.append(0);
					buffer.append(0);

					buffer.append(TRX_AUTH_BLOCK_SIZE);
					for (int index = 0; index < TRX_AUTH_BLOCK_SIZE; index++)
					{
						buffer.append(_updateData[index]);
					}

					while (buffer.length() < 149)
					{
						buffer.append(0);
					}

					_waitingForHardware = true;

					byte[] bytes = buffer.toByteArray();
					if (bytes.length != 149)
					{
						MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.US, "FirmwareUpdates: TRX_CMD_FUP_BEGIN_DNLD request packet size mismatch. Expected %d and got %d", 149, bytes.length));
					}
					transport.sendPacketData(bytes);

					// Only TX boards get the 3000 ms begin-resend watchdog.
					if (GarmevelMessage.isTX(_deviceToUpdate.deviceType))
					{
						_beginUpdateTime = SystemClock.uptimeMillis();
					}

					resetTimeoutWithInterval(5.0);
					_performingUpdate = true;
				}
				else
				{
					// Reached when the image is 128 bytes or shorter, for example a 128-byte file,
					// because no block data would follow the prefix. The calling state appends
					// this text to its status and aborts.
					errorMessage = String.format(Locale.US, "FILE SIZE (%d) < AUTH PACKET SIZE (%d)!\n", dataToUpdate.length, TRX_AUTH_BLOCK_SIZE);
				}
			}

			MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "beginUpdateWithData: _totalUpdateDataBytesSent: %d of %d / _lastUpdateDataBytesSent: %d", _totalUpdateDataBytesSent, _updateData.length, _lastUpdateDataBytesSent));
		}

        return errorMessage;
    }

	/**
	 * Replaces any armed countdown rather than adding to it; each handler tick then takes 0.1 s
	 * off.
	 */
	private void resetTimeoutWithInterval(double timeInterval)
	{
		if (_updateState != null)
		{
			MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Resetting timeout to %1.3f seconds for update state <%s> ", timeInterval, _updateState.name()));
		}
		else
		{
			MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Resetting timeout to %1.3f seconds", timeInterval));
		}
		_timeoutCountdown = timeInterval;
	}

	/**
	 * Disarms the countdown so that no expiry fires for the state being left.
	 */
	private void stopTimeout()
	{
		if (_timeoutCountdown > 0)
		{
			MainViewModel.i.log(Log.INFO, TAG, "Stopping existing timeout");
			_timeoutCountdown = 0;
		}
	}

	/**
	 * Arms a 5 s timeout even when transport is null and nothing gets sent. The 6-byte request
	 * carries the command code and the mode value. The reply is handled under the SetSystem states
	 * or as a completion frame.
	 */
	private void sendSetSystemToMode(GarmevelMessage.SystemMode mode)
	{
		resetTimeoutWithInterval(5.0);

		if (transport == null)
		{
			MainViewModel.i.log(Log.ERROR, TAG, "Unable to request run mode due to a null Transport reference");
			return;
		}

		MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Requesting system mode \"%s\"...", mode.name()));

		ByteBufferArray buffer = new ByteBufferArray(6);
		buffer.append(-86);
		buffer.append(GarmevelMessage.CommandCode.TRX_CMD_SET_SYSTEM_MODE.getCode());
		buffer.append(6);
		buffer.append(0);
		buffer.append(mode.getVal());
		buffer.append(0);

		byte[] bytes = buffer.toByteArray();
		if (bytes.length != 6)
		{
			MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.US, "FirmwareUpdates: TRX_CMD_SET_SYSTEM_MODE request packet size mismatch. Expected %d and got %d", 6, bytes.length));
		}
		transport.sendPacketData(bytes);
	}

	/**
	 * A 4-byte request with no payload and no timeout of its own; the Start state queues a 4 s
	 * abort instead. The reply's mode byte is read in the Start case of processAvailablePacket.
	 */
	private void sendModeRequest()
	{
		ByteBufferArray buffer = new ByteBufferArray(4);
		buffer.append(-86);
		buffer.append(GarmevelMessage.CommandCode.TRX_CMD_GET_MODE.getCode());
		buffer.append(4);
		buffer.append(0);

		byte[] bytes = buffer.toByteArray();
		if (bytes.length != 4)
		{
			MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.US, "FirmwareUpdates: TRX_CMD_GET_MODE request packet size mismatch. Expected %d and got %d", 4, bytes.length));
		}

		transport.sendPacketData(bytes);
	}

    /**
     * Sent when the link comes back. Its echo stops the timeout and, in AuthenticateDownloader,
     * re-queues that state.
     */
    private void sendLoopbackRequest()
	{
		MainViewModel.i.log(Log.INFO, TAG, "Firmware update system is sending a loopback request to the TX");

		ByteBufferArray buffer = new ByteBufferArray(5);
		buffer.append(-86);
		buffer.append(GarmevelMessage.CommandCode.TRX_CMD_TEST_LOOPBACK.getCode());
		buffer.append(5);
		buffer.append(0);
		buffer.append(0);

		byte[] bytes = buffer.toByteArray();
		if (bytes.length != 5)
		{
			MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.US, "FirmwareUpdates: TRX_CMD_TEST_LOOPBACK request packet size mismatch. Expected %d and got %d", 5, bytes.length));
		}

		transport.sendPacketData(bytes);
	}

	/**
	 * The reply comes back as packet id 2 from node 2. In DetectStage it records the running
	 * image; during a transfer it shows whether the final block took effect.
	 */
	private void requestExp2Info()
	{
		MainViewModel.i.log(Log.INFO, TAG, "Exp2Firmware: Requesting exp2 info");
		MessageNetwork message = MessageNetwork.exp2InfoRequest();
		transport.sendPacketData(message.getMessageData());
	}

	/**
	 * The reply is parsed under node 11 or 12 using the same info layout as EXP2.
	 */
	private void requestSps2Info() {
		MainViewModel.i.log(Log.INFO, TAG, "SPS2Firmware: Requesting sps2 info");
		MessageNetwork message = MessageNetwork.sps2InfoRequest();
		transport.sendPacketData(message.getMessageData());
	}

	/**
	 * Count has no case, so it yields "Unknown State: Count", and null yields "Invalid State".
	 */
	private String getStateString(FirmwareUpdateState_e stateValue)
	{
		if (stateValue == null) return "Invalid State";

		String retVal = null;

		switch (stateValue)
		{
			case Idle:
				retVal = "Idle";
				break;
			case Start:
				retVal = "Start";
				break;
			case SetSystemConfigMode:
				retVal = "SetSystemConfigMode";
				break;
			case SelectUpdateDevice:
				retVal = "SelectUpdateDevice";
				break;
			case DetectStage:
				retVal = "DetectStage";
				break;
			case AuthenticateDownloader:
				retVal = "AuthenticateDownloader";
				break;
			case SendDownloaderBinary:
				retVal = "SendDownloaderBinary";
				break;
			case AuthenticateFirmware:
				retVal = "AuthenticateFirmware";
				break;
			case SendFirmwareBinary:
				retVal = "SendFirmwareBinary";
				break;
			case DeviceUpdateCompleted:
				retVal = "DeviceUpdateCompleted";
				break;
			case SetSystemRunMode:
				retVal = "SetSystemRunMode";
				break;
			case Completed:
				retVal = "Completed";
				break;
		}

		if (retVal == null)
		{
			retVal = String.format(Locale.US, "Unknown State: %s", stateValue.name());
		}

		return retVal;
	}

	/**
	 * Without a transport or delegate, it only logs and returns, leaving queued actions and the
	 * timeout in place. Otherwise it clears every queued action, returns the transport to the main
	 * link, requests run mode and tells the delegate. The timeout is stopped last, which also
	 * disarms the 5 s countdown that sendSetSystemToMode just armed.
	 */
	private void abortWithErrorMessage(String errorMessage, boolean allowRetry)
	{
		if (transport == null)
		{
			MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.US, "abortWithErrorMessage(\"%s\") called without a valid transport layer reference", errorMessage));
			return;
		}

		if (delegate == null)
		{
			MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.US, "abortWithErrorMessage(\"%s\") called without a valid delegate reference", errorMessage));
			return;
		}

		cancelPreviousPerformRequest(null);

		if (transport.getDelegate() == this)
		{
			transport.setDelegate(MainViewModel.i.link);
		}

		//tell the device to return back to running mode
		sendSetSystemToMode(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN);

		MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.US, "abortWithErrorMessage(%s)", errorMessage));
		delegate.updateAbortedWithErrorMessage(errorMessage, allowRetry);
		stopTimeout();
	}

	/**
	 * Failures reported through this overload let the user retry.
	 */
	private void abortWithErrorMessage(String errorMessage)
	{
		abortWithErrorMessage(errorMessage, true);
	}

	/**
	 * Called when an expected reply arrives, to drop an abort queued by
	 * queueAbortOnResponseFailure or queueAbortOnCompletionFailure. Each call removes only the
	 * earliest entry of each kind.
	 */
	private void cancelAbortWithError()
	{
		cancelPreviousPerformRequest(FirmwareSelector.AbortWithErrorMessageWithRetry);
		cancelPreviousPerformRequest(FirmwareSelector.AbortWithErrorMessageNoRetry);
	}

	/**
	 * Normal finish: clears queued actions, returns the transport, and clears _performingUpdate so
	 * later link changes are ignored, then reports completion. No run-mode request goes out here,
	 * because SetSystemRunMode has already sent one.
	 */
	private void endUpdate()
	{
		cancelPreviousPerformRequest(null);

		if (transport.getDelegate() == this)
		{
			transport.setDelegate(MainViewModel.i.link);
		}

		_performingUpdate = false;

		delegate.updateCompleted();
		stopTimeout();
	}

	/**
	 * The delay is in seconds, so 0.1f becomes 100 ms. The timeout is stopped first so it cannot
	 * expire while the re-run waits, and the re-run counts as a retry in setCurrentState.
	 */
	private void queueCurrentStateWithDelay(float delay)
	{
		MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "queueCurrentStateWithDelay delay: %g seconds", delay));
		stopTimeout();
		performSelector(FirmwareSelector.PerformCurrentState, null, (long) (delay * 1000));
	}

	private void queueCurrentState()
	{
		queueCurrentStateWithDelay(0.1f);
	}

	/**
	 * When it fires, it advances one ordinal from whatever state is current at that moment, not
	 * from the state current when it was queued.
	 */
	private void queueNextStateWithDelay(float delay)
	{
		MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "queueNextStateWithDelay delay: %g seconds", delay));
		stopTimeout();
		performSelector(FirmwareSelector.PerformNextState, null, (long) (delay * 1000));
	}

	private void queueNextState()
	{
		queueNextStateWithDelay(0.1f);
	}

	/**
	 * Passes the ordinal boxed as an Integer, which the SetStateToValue case unboxes.
	 */
	private void queueState(FirmwareUpdateState_e state, float delay)
	{
		MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "queueState %s with delay of %1.1f seconds", state.name(), delay));
		stopTimeout();
		performSelector(FirmwareSelector.SetStateToValue, state.ordinal(), (long) (delay * 1000));
	}

	private void queueState(FirmwareUpdateState_e state)
	{
		queueState(state, 0.1f);
	}

	/**
	 * Central transition. It cancels queued transitions so only the newest stands, holds while a
	 * reset or completion is awaited, and counts retries. It then runs the state's entry action
	 * and returns a status string for the caller to pass to the delegate.
	 */
	private String setCurrentState(FirmwareUpdateState_e stateToSet)
	{
		String updateString = "";
		MainActivity app = MainViewModel.i.getMainActivity();
		MainViewModel model = MainViewModel.i;

		// Queued aborts are left in place, so an abort armed for a state still fires unless a
		// reply cancels it.
		cancelPreviousPerformRequest(FirmwareSelector.PerformCurrentState);
		cancelPreviousPerformRequest(FirmwareSelector.PerformNextState);
		cancelPreviousPerformRequest(FirmwareSelector.SetStateToValue);

		MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Set Current State: <%s> / Previous State: <%s>", getStateString(stateToSet), getStateString(_updateState)));

		// While a reset is expected and the link is down, nothing changes and the current state is
		// re-run after resetHardwareDelay. Because _updateState has not been assigned yet, that
		// re-run enters the previous state, not stateToSet. Once the link is up, moving to a
		// different state clears the flag.
		if (_waitingForHardware)
		{
			if (!transport.isTransportAvailable())
			{
				queueCurrentStateWithDelay(resetHardwareDelay);
				return StringUtil.loc(R.string.Firmware_WaitingForHardware);
			}
			else if (stateToSet != _updateState) // clear waiting for hardware if it changes
			{
				_waitingForHardware = false;
			}
		}

		// A pending completion defers by 2 s each time, until the completion frame clears the flag
		// or the completion abort fires.
		if (_waitingForCompletion)
		{
			queueCurrentStateWithDelay(PROCESSING_DELAY);
			return "...waiting for completion...";
		}

		// re-entering the same state counts as a retry
		if (stateToSet == _updateState)
		{
			// For example, with maxRetries 3, the first three re-entries log Retry # 1 to 3 and
			// the fourth aborts. Skipping an updated or disabled device re-enters
			// SelectUpdateDevice, so those skips count toward this limit too.
			_updateRetries++;
			if (_updateRetries > maxRetries)
			{
				String errorMessage = StringUtil.loc(R.string.Firmware_FailedTooManyRetries);
				abortWithErrorMessage(errorMessage);
				model.sendEventWithCategory("firmware", "updateFailed", "too many retries", _updateUniqueIdentifier);
				return errorMessage;
			}

			MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Retry # %d of %d for state <%s>", _updateRetries, maxRetries, getStateString(stateToSet)));
		}
		else
		{
			_updateRetries = 0;
		}

		// set the update state
		_updateState = stateToSet;

		switch (_updateState)
		{
			case Idle:
				break;

			// Queues a 4 s abort that only a GET_MODE reply cancels.
			case Start:
				sendModeRequest();
				updateString = StringUtil.loc(R.string.Firmware_GettingInfoFromTX);
				queueAbortOnResponseFailure(StringUtil.loc(R.string.Firmware_FailedToGetInfoFromTX));
				break;

			// The config-mode reply, or its completion, advances the run; otherwise the 4 s abort
			// fires.
			case SetSystemConfigMode:
				sendSetSystemToMode(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG);
				updateString = StringUtil.loc(R.string.Firmware_PreparingToUpdateFirmware);
				queueAbortOnResponseFailure(StringUtil.loc(R.string.Firmware_FailedToPrepareDevice));
				break;

			// Moves to the next device and restarts the info and download retry counters for it.
			case SelectUpdateDevice:
				//grab the next device that needs an update
				_deviceArrayIndex++;
				_infoRetries = 0;
				_downloadRetries = 0;
				if ((_deviceArrayIndex < _devicesToUpdate.size()) && (_deviceArrayIndex >= 0))
				{
					_deviceToUpdate = _devicesToUpdate.get(_deviceArrayIndex);
					if (_deviceToUpdate.updated)
					{
						queueCurrentState();
						updateString = StringUtil.loc(R.string.Firmware_SkippingUpdatedDevice);
					}
					else if (!_deviceToUpdate.enabled)
					{
						queueCurrentState();
						updateString = StringUtil.loc(R.string.Firmware_SkippingDisabled);
					}
					else
					{
						// SPS boards skip detection and the downloader stage and go straight to
						// AuthenticateFirmware; all others advance to DetectStage. Both wait 4 s.
						if(_deviceToUpdate.deviceType == BoardType.BRD_SPS) {
							queueState(FirmwareUpdateState_e.AuthenticateFirmware, 4.f);
						} else {
							queueNextStateWithDelay(4.f);
						}
						delegate.updateTargetMessage(_deviceToUpdate.deviceName);
						MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Performing update for %s [guid:%s]...", _deviceToUpdate.deviceName, _deviceToUpdate.deviceGUID));

						// Masking to 32 bits keeps the id between 0 and 4294967295.
						_updateUniqueIdentifier = new Random(System.currentTimeMillis()).nextLong() & 0xFFFFFFFFL;
						model.sendEventWithCategory("firmware", "updateStarted", String.format("%s %s", _deviceToUpdate.deviceName, _deviceToUpdate.getMainVersionString()), _updateUniqueIdentifier);
						model.sendEventWithCategory("_firwmare", "updateStarted", _deviceToUpdate.getAsJsonObject());
					}
				}
				else
				{
					// The index is past the end, so every device has been handled and run mode is
					// requested after resetFirmwareDelay.
					queueState(FirmwareUpdateState_e.SetSystemRunMode, resetFirmwareDelay);
					updateString += StringUtil.loc(R.string.Firmware_AllDevicesAppearUpdated);
					delegate.updateTargetMessage("");
				}
				break;

			case DetectStage:
			{
				// Arms a 1 s timeout. The info reply moves on to AuthenticateDownloader, and
				// updateTimeout re-runs this state up to 10 times.
				if(_deviceToUpdate.deviceType == BoardType.BRD_GPS_EXP_2 || _deviceToUpdate.deviceType == BoardType.BRD_SPS_V2) {
					updateString = StringUtil.loc(R.string.Firmware_DeterminingFirmwareStage);
					resetTimeoutWithInterval(1.0);
					if (_deviceToUpdate.deviceType == BoardType.BRD_SPS_V2) {
						requestSps2Info();
					} else {
						requestExp2Info();
					}
				} else {
					queueNextState();
				}
				break;
			}
			case AuthenticateDownloader:
			{
				// should the Downloader stage be skipped for this device?
				boolean skipDownloader = !updateDL;
				// The downloader stage is skipped when updateDL is off or no downloader file is
				// named. It is also skipped when an ESC, EXP2, SPS2, DTS, TQi3RX or TQi3TX device
				// already runs its downloader, or for the 8S ESC with a detected major version
				// below 2. A skipped stage goes to AuthenticateFirmware after 2 s.
				if (updateDL)
				{
					if (_deviceToUpdate.downloaderVersionPath != null && !_deviceToUpdate.downloaderVersionPath.isEmpty())
					{
						skipDownloader = false;
					}
					else
					{
						skipDownloader = true;
					}
				}

				if(!skipDownloader) {
					if (GarmevelMessage.isESC(_deviceToUpdate.deviceType) && _deviceToUpdate.inDownloader)
					{
						skipDownloader = true;
					}
				}

				if(!skipDownloader) {
					if (_deviceToUpdate.deviceType == BoardType.BRD_GPS_EXP_2 && _deviceToUpdate.inDownloader)
					{
						skipDownloader = true;
					}
				}

				if(!skipDownloader) {
					if (_deviceToUpdate.deviceType == BoardType.BRD_SPS_V2 && _deviceToUpdate.inDownloader)
					{
						skipDownloader = true;
					}
				}

				if(!skipDownloader) {
					if (_deviceToUpdate.deviceType == BoardType.BRD_GARMEVEL_8S_ESC && _deviceToUpdate.detectedVersion.major < 2)
					{
						skipDownloader = true;
					}
				}

				if (!skipDownloader) {
					if (GarmevelMessage.isDTS(_deviceToUpdate.deviceType) && _deviceToUpdate.inDownloader)
					{
						skipDownloader = true;
					}
				}

				if (!skipDownloader) {
					if (GarmevelMessage.isTQi3RX(_deviceToUpdate.deviceType) && _deviceToUpdate.inDownloader)
					{
						skipDownloader = true;
					}
				}

				if (!skipDownloader) {
					if (GarmevelMessage.isTQi3TX(_deviceToUpdate.deviceType) && _deviceToUpdate.inDownloader)
					{
						skipDownloader = true;
					}
				}

				if (!skipDownloader)
				{
					updateString = StringUtil.loc(R.string.Firmware_Status_Verifying1of2);
					// The file is found under the firmware folder, and the buffer is sized from
					// available() and filled with one read. An IOException is reported to
					// Crashlytics and leaves the data null, which leads to the missing-file abort
					// below.
					byte[] dataToUpdate = null;
					if (app != null)
					{
						try
						{
							String firmwareFolderPath = MainViewModel.i.getFirmwareFolderPath();
							File file = new File(firmwareFolderPath, _deviceToUpdate.downloaderVersionPath);

							try (InputStream in = new FileInputStream(file))
							{
								int size = in.available();
								if (size > 0)
								{
									dataToUpdate = new byte[size];
									in.read(dataToUpdate);
								}
							}
						}
						catch (IOException ex)
						{
							FirebaseCrashlytics.getInstance().recordException(ex);
						}
					}

					if (dataToUpdate != null)
					{
						// A non-null result means the image was too short; it is appended to the
						// status, and the update aborts with retry allowed.
						String errorMessage = beginUpdateWithData(dataToUpdate);
						if (errorMessage != null)
						{
							updateString += errorMessage;
							abortWithErrorMessage(updateString);
						}
					}
					else
					{
						abortWithErrorMessage(String.format(StringUtil.loc(R.string.Firmware_MissingFile), updateString));
						model.sendEventWithCategory("firmware", "updateFailed", String.format("firmware 1 of 2 empty file for %s %s", _deviceToUpdate.deviceName, _deviceToUpdate.getMainVersionString()), _updateUniqueIdentifier);
					}
				}
				else
				{
					queueState(FirmwareUpdateState_e.AuthenticateFirmware, 2.0f);
					if (!_deviceToUpdate.isSingleStage())
					{
						updateString = StringUtil.loc(R.string.Firmware_SkippingStage1of2);
					}
				}
			}
			break;

			// Entered once the begin is accepted. It sends the first block, and the reply handlers
			// then send one block per acknowledgement.
			case SendDownloaderBinary:
				if (updateDL)
				{
					sendDataForCurrentUpdate();

					if (_downloadRetries > 0)
					{
						updateString = String.format(Locale.US, StringUtil.loc(R.string.Firmware_UpdatingStage1of2Retry), _downloadRetries);
					}
					else
					{
						updateString = StringUtil.loc(R.string.Firmware_UpdatingStage1of2);
					}
				}
				else
				{
					queueNextStateWithDelay(2.0f);
				}
				break;

			case AuthenticateFirmware:
			{
				// Loads and begins the main image the same way the downloader stage does; only the
				// status text distinguishes single-stage devices.
				if (updateApp)
				{
					if (_deviceToUpdate.isSingleStage())
					{
						updateString = StringUtil.loc(R.string.Firmware_Verifying);
					}
					else
					{
						updateString = StringUtil.loc(R.string.Firmware_VeryfyingStage2of2);
					}

					byte[] dataToUpdate = null;
					if (app != null)
					{
						try
						{
							String firmwareFolderPath = MainViewModel.i.getFirmwareFolderPath();
							File file = new File(firmwareFolderPath, _deviceToUpdate.mainVersionPath);

							try (InputStream in = new FileInputStream(file))
							{
								int size = in.available();
								if (size > 0)
								{
									dataToUpdate = new byte[size];
									in.read(dataToUpdate);
								}
							}
						}
						catch (IOException ex)
						{
							FirebaseCrashlytics.getInstance().recordException(ex);
						}
					}

					if (dataToUpdate != null)
					{
						String errorMessage = beginUpdateWithData(dataToUpdate);
						if (errorMessage != null)
						{
							updateString += errorMessage;
							abortWithErrorMessage(updateString);
						}
					}
					else
					{
						abortWithErrorMessage(String.format(StringUtil.loc(R.string.Firmware_MissingFile), updateString));
						model.sendEventWithCategory("firmware", "updateFailed", String.format("firmware 2 of 2 empty file for %s %s", _deviceToUpdate.deviceName, _deviceToUpdate.getMainVersionString()), _updateUniqueIdentifier);
					}
				}
				else
				{
					queueNextStateWithDelay(2.0f);
					updateString = String.format("Skipping %s firmware (2 of 2) update...", _deviceToUpdate.deviceName);
				}
			}
			break;

			// Sends the first block of the main image; the status shows the retry count when the
			// stage has been restarted.
			case SendFirmwareBinary:
				if (updateApp)
				{
					sendDataForCurrentUpdate();

					if (_deviceToUpdate.isSingleStage())
					{
						if (_downloadRetries > 0)
						{
							updateString = String.format(Locale.US, "Updating...\nRetry #%d", _downloadRetries);
						}
						else
						{
							updateString = StringUtil.loc(R.string.Firmware_Updating);
						}
					}
					else
					{
						if (_downloadRetries > 0)
						{
							updateString = String.format(Locale.US, StringUtil.loc(R.string.Firmware_UpdatingStage2of2Retry), _downloadRetries);
						}
						else
						{
							updateString = StringUtil.loc(R.string.Firmware_UpdatingStage2of2);
						}
					}
				}
				else
				{
					queueNextStateWithDelay(2.0f);
				}
				break;

			// Marks the device as updated so a later pass through SelectUpdateDevice skips it,
			// then returns to select the next device after 2 s.
			case DeviceUpdateCompleted:
				queueState(FirmwareUpdateState_e.SelectUpdateDevice, 2.0f);
				updateString = !TextUtils.isEmpty(_deviceToUpdate.deviceName) ? String.format(StringUtil.loc(R.string.Firmware_DeviceUpdatedSuccessfully), _deviceToUpdate.deviceName) : "";
				delegate.updateTargetMessage("");
				_deviceToUpdate.updated = true;
				model.sendEventWithCategory("firmware", "updateSucceeded", String.format("%s %s", _deviceToUpdate.deviceName, _deviceToUpdate.getMainVersionString()), _updateUniqueIdentifier);
				model.sendEventWithCategory("_firwmare", "updateSucceeded", _deviceToUpdate.getAsJsonObject());
				break;

			// A successful reply advances to Completed, and a 4 s abort covers the case where no
			// reply comes.
			case SetSystemRunMode:
				sendSetSystemToMode(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN);
				updateString = StringUtil.loc(R.string.Firmware_WrappingUp);
				queueAbortOnResponseFailure(StringUtil.loc(R.string.Firmware_FailedToReturnToNormal));
				delegate.updateTargetMessage("");
				break;

			// Clears every device's updated flag so the same list can run again, ends the update
			// and sets Idle directly without a transition.
			case Completed:
				for (FirmwareDevice aDevicesToBeUpdated : _devicesToUpdate)
				{
					aDevicesToBeUpdated.updated = false;
				}
				endUpdate();
				_updateState = FirmwareUpdateState_e.Idle;
				updateString = StringUtil.loc(R.string.Firmware_PowerCycle);
				model.sendEventWithCategory("firmware", "updateCompleted", "all devices updated", _updateUniqueIdentifier);
				break;

			// Count, or any state not handled above, produces a bad-state message and queues
			// nothing.
			case Count:
			default:
				updateString = String.format(StringUtil.loc(R.string.Firmware_BadState), stateToSet.ordinal());
				break;
		}

		if (!updateString.isEmpty())
		{
			MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "SetCurrentState - \"%s\"", updateString));
		}

		return updateString;
	}

	/**
	 * For example, from AuthenticateFirmware (ordinal 7) the next state is SendFirmwareBinary (8),
	 * and the delegate gets 8 / 12, about 0.67. From Completed (11), ordinal 12 is Count, which
	 * becomes Idle with 1.0 reported.
	 */
	private String proceedToNextState()
	{
		int nextStateValue = _updateState.ordinal() + 1;
		FirmwareUpdateState_e nextState = FirmwareUpdateState_e.values()[nextStateValue];
		MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "proceedToNextState: next state %s", nextState.name()));

		if (nextState == FirmwareUpdateState_e.Count)
		{
			nextState = FirmwareUpdateState_e.Idle;
		}

		delegate.updatePercentComplete(nextStateValue / (double) FirmwareUpdateState_e.Count.ordinal());
		return setCurrentState(nextState);
	}

	/**
	 * Re-enters the current state and sends its status to the log callback; performNextState and
	 * setStateToValue send theirs to the user message callback instead.
	 */
	private void performCurrentState()
	{
		MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "performCurrentState: current state %s", _updateState.name()));
		delegate.updateLogMessage(setCurrentState(_updateState));
	}

	private void performNextState()
	{
		MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "performNextState: from state %s", _updateState.name()));
		delegate.updateUserMessage(proceedToNextState());
	}

	/**
	 * The ordinal indexes values() directly, so it must be a valid ordinal such as queueState
	 * produces.
	 */
	private void setStateToValue(int updateStateValue)
	{
		FirmwareUpdateState_e updateState = FirmwareUpdateState_e.values()[updateStateValue];
		MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "setStateToValue: %d <%s>", updateStateValue, updateState.name()));
		delegate.updateUserMessage(setCurrentState(updateState));
	}

	/**
	 * Aborts without retry after 4 s unless cancelAbortWithError runs first when the expected
	 * reply arrives.
	 */
	private void queueAbortOnResponseFailure(String errorMessage)
	{
		performSelector(FirmwareSelector.AbortWithErrorMessageNoRetry, errorMessage, 4000);
	}

	/**
	 * Waits completionDelay seconds. Setting _waitingForCompletion also makes setCurrentState
	 * defer transitions during the wait.
	 */
	private void queueAbortOnCompletionFailure(String errorMessage)
	{
		_waitingForCompletion = true;
		performSelector(FirmwareSelector.AbortWithErrorMessageWithRetry, errorMessage, (long) (completionDelay * 1000));
	}

	/**
	 * Parses one received frame and acts on it by command, current state and, for network
	 * messages, source node and packet id. It returns a status string for the log; an empty string
	 * means nothing worth showing.
	 */
	private String processAvailablePacket(byte[] incomingPacket)
	{
		String updateString = null;

		// Frames shorter than 4 bytes have no full header and are ignored first.
		if ((incomingPacket == null) || (incomingPacket.length < 4))
		{
			return updateString;
		}

		MainViewModel model = MainViewModel.i;
		// Any frame of at least header length, even one rejected below, resets the begin watchdog.
		_beginUpdateTime = 0;

		// every packet starts with the synchronization byte
		if (incomingPacket[0] != -86)
		{
			return updateString;
		}

		byte commandValue = incomingPacket[1];

		// The length is read big-endian from bytes 2 and 3 and must equal the frame size. For
		// example, bytes 0x00 0x06 mean a 6-byte frame.
		int msgLen = (((incomingPacket[2] << 8) & 0xFF00) | (incomingPacket[3] & 0xFF));
		if (msgLen != incomingPacket.length)
		{
			return updateString; // length mismatch
		}

		GarmevelMessage.CommandCode command = GarmevelMessage.CommandCode.fromCode(commandValue);
		if (command != null)
		{
			MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "processAvailablePacket: cmd 0x%02X <%s>", commandValue & 0xFF, command.name()));
		}
		else
		{
			MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "processAvailablePacket: cmd 0x%02X", commandValue & 0xFF));
		}

		// New-model notices are ignored. So are completions of a system-mode command that arrive
		// while an Authenticate state is current.
		if ((GarmevelMessage.CommandCode.TRX_CMD_NEW_MODEL_LINKED == command) ||
			((_updateState == FirmwareUpdateState_e.AuthenticateDownloader || _updateState == FirmwareUpdateState_e.AuthenticateFirmware) &&
				(GarmevelMessage.CommandCode.TRX_CMD_COMPLETION == command) &&
				(incomingPacket[4] == GarmevelMessage.CommandCode.TRX_CMD_SET_SYSTEM_MODE.getCode())))
		{
			MainViewModel.i.log(Log.WARN, TAG, "Ignoring packet");
			updateString = "Ignoring packet";
		}
		else if (GarmevelMessage.CommandCode.TRX_CMD_NETWORK_MSG == command)
		{
			// A network message must be at least 14 bytes long before it is parsed into its
			// headers.
			if (incomingPacket.length >= 14) {
				GarmevelMessage garmevelMessage = GarmevelMessage.responseMessageForData(incomingPacket);
				if (garmevelMessage instanceof MessageNetwork) {
					MessageNetwork msg = (MessageNetwork) garmevelMessage;
					MessageNetwork.DatagramHeader dgHeader = msg.getDatagramHeader();
					MessageNetwork.NodeHeader header = msg.getNodeHeader();
					MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "received network message - packet_id: %d (0x%x) / to: %d / from: %d / state: %s(%d) / data: %s", header.packetId, header.packetId, dgHeader.destAddress.nodeType, dgHeader.sourceAddress.nodeType, getStateString(_updateState), _updateState.ordinal(), StringUtil.bytesToHexString(msg.transparentData)));

					// radio firmware responses from the receiver (5) or transmitter (6)
					if (dgHeader.sourceAddress.nodeType == 5 || dgHeader.sourceAddress.nodeType == 6) {
						// From nodes 5 and 6, packet id 14 is an upgrade reply, accepted only in
						// AuthenticateFirmware, and packet id 16 is a write reply, accepted only
						// in SendFirmwareBinary. Both treat status 1 as success.
						switch (header.packetId) {
							case 14: {
								if (_updateState == FirmwareUpdateState_e.AuthenticateFirmware) {
									MessageNetwork.RadioUpgradeResponse response = msg.getRadioUpgradeResponse();
									MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "RadioFirmware: Received upgrade response with status: %d (0x%02x)", response.status, response.status));
									if (response.status == 1) {
										// Success puts the offset at 128, past the image prefix,
										// and advances at once to sending.
										_totalUpdateDataBytesSent = 128;
										performNextState();
									} else {
										updateString = "Verification failed. Please turn off and on the transmitter and vehicle and try again.";
										abortWithErrorMessage(updateString);
									}
								}
								break;
							}
							case 16: {
								if (_updateState == FirmwareUpdateState_e.SendFirmwareBinary) {
									MessageNetwork.RadioWriteResponse response = msg.getRadioWriteResponse();
									MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "RadioFirmware: Received write response with status: %d (0x%02x)", response.status, response.status));
									if (response.status == 1) {
										_packetRetries = 0;
										_updateRetries = 0;
										// Each accepted block moves the offset by its size, and
										// the next block is sent from right here. The pace of the
										// transfer is set by how fast replies arrive, not by the
										// timer.
										_totalUpdateDataBytesSent += _lastUpdateDataBytesSent;
										delegate.updateDownloadPercentComplete(_totalUpdateDataBytesSent / (double) _updateData.length);
										if (_totalUpdateDataBytesSent >= _updateData.length) {
											performNextState();
											_downloadRetries = 0;
											updateString = StringUtil.loc(R.string.Firmware_Completed);
										} else {
											sendDataForCurrentUpdate();
											updateString = "\u2192";
										}
									} else {
										updateString = StringUtil.loc(R.string.Firmware_UpdatingFailed);
										abortWithErrorMessage(updateString);
									}
								}
								break;
							}
						}
					}

					// Next, the source node selects the handler: 2 for EXP2, 5 and 6 for TSMRX and
					// TX network boards, and 11 and 12 for SPS, SPS2 and ESC replies. Radio
					// replies from nodes 5 and 6 reach this switch too, but their packet ids are
					// not among those handled below.
					switch (dgHeader.sourceAddress.nodeType)
					{
						case 2:
							// Packet id 5 from this node is skipped entirely.
							if (header.packetId != 5) {
								MainViewModel.i.log(Log.INFO, TAG, "Exp2Firmware: Received expected response");
								boolean finishedWriting = false;
								switch (header.packetId) {
									case 2: {
										if (_updateState == FirmwareUpdateState_e.SendFirmwareBinary || _updateState == FirmwareUpdateState_e.SendDownloaderBinary) {
											resetTimeoutWithInterval(5.0);
											MessageNetwork.Exp2InfoResponse response = msg.getExp2InfoResponse();
											if (response != null) {
												MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Exp2Firmware: Received info response with load: %s", response.currentLoad == 1 ? "Downloader" : "App"));
												boolean runningDownloader = response.currentLoad == 1;
												// During a transfer, the reply shows whether the
												// target image now runs. Running the downloader
												// while sending the downloader, or the app while
												// sending firmware, counts as finished. Otherwise
												// the final block is sent again, but only if it has
												// already gone out once.
												finishedWriting = (runningDownloader && _updateState == FirmwareUpdateState_e.SendDownloaderBinary)
														|| (!runningDownloader && _updateState == FirmwareUpdateState_e.SendFirmwareBinary);
												if (finishedWriting) {
													_deviceToUpdate.detectedVersion.major = response.fwMajor;
													_deviceToUpdate.detectedVersion.minor = response.fwMinor;
													_deviceToUpdate.detectedVersion.inc = response.fwIncremental;
												} else if (_lastPacketSent) {
													MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Exp2Firmware: Info shows the device running load \"%s\". Looks like we need to resend the final packet", response.currentLoad != 1 ? "App" : "Downloader"));
													sendDataForCurrentUpdate();
												}
											}
										} else if (_updateState == FirmwareUpdateState_e.DetectStage) {
											resetTimeoutWithInterval(5.0);
											MessageNetwork.Exp2InfoResponse response = msg.getExp2InfoResponse();
											if (response != null) {
												MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Exp2Firmware: Received info response with load: %s", response.currentLoad != 1 ? "App" : "Downloader"));
												// The recorded stage and version feed the downloader
												// skip rules, and the next state follows after 1 s.
												_deviceToUpdate.inDownloader = (response.currentLoad == 1);
												_deviceToUpdate.detectedVersion.major = response.fwMajor;
												_deviceToUpdate.detectedVersion.minor = response.fwMinor;
												_deviceToUpdate.detectedVersion.inc = response.fwIncremental;
												queueNextStateWithDelay(1.f);
												updateString = StringUtil.loc(R.string.Firmware_DetectedFirmwareState);
											}
										}
										break;
									}
									case 7: {
										if (_updateState == FirmwareUpdateState_e.AuthenticateDownloader || _updateState == FirmwareUpdateState_e.AuthenticateFirmware) {
											resetTimeoutWithInterval(5.0);
											MessageNetwork.Exp2UpgradeResponse response = msg.getExp2UpgradeResponse();
											if (response != null) {
												// Success skips the prefix, cancels any queued begin
												// resend and advances. A bad download type resets
												// _infoRetries and sends the device back to
												// detection. Other failures resend the begin after
												// retryDelay until _updateRetries passes maxRetries.
												if (response.status == 1) {
													_totalUpdateDataBytesSent = 128;
													cancelPreviousPerformRequest(FirmwareSelector.BeginUpdateWithData);
													performNextState();
												} else if (response.status == MessageNetwork.ACC_ERR_BAD_DOWNLOAD_TYPE) {
													_infoRetries = 0;
													queueState(FirmwareUpdateState_e.DetectStage);
													updateString = " - Invalid firmware binary, trying other binary...";
												} else {
													_updateRetries++;
													if (_updateRetries <= maxRetries) {
														performSelector(FirmwareSelector.BeginUpdateWithData, _updateData, (long) (retryDelay * 1000));
														updateString = StringUtil.loc(R.string.Firmware_RetryingVerification);
													} else {
														updateString = StringUtil.loc(R.string.Firmware_VerificationFailed);
														abortWithErrorMessage(updateString);
													}
												}
											}
										}
										break;
									}
									case 9: {
										MainViewModel.i.log(Log.INFO, TAG, "Exp2Firmware: received Write Response");
										if (_updateState == FirmwareUpdateState_e.SendDownloaderBinary || _updateState == FirmwareUpdateState_e.SendFirmwareBinary) {
											resetTimeoutWithInterval(2.5);
											MessageNetwork.Exp2UpdateResponse response = msg.getExp2UpdateResponse();
											if (response == null) break;
											MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Exp2Firmware: Received write response with status: %s", response.status));
											// A failure reply for a block within 112 bytes of the
											// end is only marked with "!" and does not abort;
											// after the last block, the timeout path queries info.
											// For example, with a 400-byte image at offset 352,
											// 352 + 112 >= 400.
											if (_totalUpdateDataBytesSent + 112 >= _updateData.length && response.status != 1) {
												updateString = "!";
											} else if (response.status == 1) {
												// Only the reply for the block just sent advances
												// the offset; a reply with another id leaves
												// everything unchanged.
												if (header.transactionId == _expectedTransactionId) {
													_packetRetries = 0;
													_updateRetries = 0;
													_totalUpdateDataBytesSent += _lastUpdateDataBytesSent;
													if (delegate != null) {
														delegate.updateDownloadPercentComplete(_totalUpdateDataBytesSent / (double) _updateData.length);
													}
													if (_totalUpdateDataBytesSent >= _updateData.length) {
														// the device now runs the new version
														_deviceToUpdate.detectedVersion.major = _deviceToUpdate.mainVersion.major;
														_deviceToUpdate.detectedVersion.minor = _deviceToUpdate.mainVersion.minor;
														_deviceToUpdate.detectedVersion.inc = _deviceToUpdate.mainVersion.inc;
														finishedWriting = true;
													} else if (header.transactionId == _expectedTransactionId) {
														sendDataForCurrentUpdate();
														updateString = "\u2192";
													} else {
														updateString = "~";
													}
												}
											} else {
												updateString = StringUtil.loc(R.string.Firmware_UpdatingFailed);
												abortWithErrorMessage(updateString);
											}
										}
										break;
									}
								}

								// finishedWriting, set by an info reply or the final write reply,
								// advances to the next state and resets the download retries.
								if (finishedWriting) {
									performNextState();
									_downloadRetries = 0;
									updateString = StringUtil.loc(R.string.Firmware_Completed);
								}
							}
							break;

						case 5:
							switch (header.packetId) {
								case 20: {
									if (_updateState == FirmwareUpdateState_e.AuthenticateFirmware || _updateState == FirmwareUpdateState_e.AuthenticateDownloader) {
										MessageNetwork.TSMRXUpgradeResponse response = msg.getTSMRXUpgradeResponse();
										// Seeds _lastReceivedTransactionId, so the duplicate check
										// on write replies starts from this reply's id.
										_lastReceivedTransactionId = header.transactionId;
										MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "TSMRXFirmware: Received upgrade response with status: %d (0x%02x)", response.status, response.status));
										if (response.status == 1) {
											_totalUpdateDataBytesSent = 128;
											performNextState();
										} else {
											// Status FW_RC_BAD_TYPE (252) flips inDownloader and retries with the
											// other image's Authenticate state.
											if(response.status == MessageNetwork.FW_RC_BAD_TYPE) {
												_deviceToUpdate.inDownloader = !_deviceToUpdate.inDownloader;
												FirmwareUpdateState_e nextState;
												if (_updateState == FirmwareUpdateState_e.AuthenticateFirmware) {
													nextState = FirmwareUpdateState_e.AuthenticateDownloader;
												} else {
													nextState = FirmwareUpdateState_e.AuthenticateFirmware;
												}
												queueState(nextState);
												updateString = " - Invalid firmware binary, trying other binary...";
											} else {
												updateString = "Verification failed. Please turn off and on the transmitter and vehicle and try again.";
												abortWithErrorMessage(updateString);
											}
										}
									}
									break;
								}
								case 22: {
									if (_updateState == FirmwareUpdateState_e.SendFirmwareBinary || _updateState == FirmwareUpdateState_e.SendDownloaderBinary) {
										MessageNetwork.TSMRXWriteResponse response = msg.getTSMRXWriteResponse();
										boolean skipIncrement = false;
										// A write reply with the same id as the previous one
										// counts as a duplicate: it is logged but neither moves
										// the offset nor sends another block. For example, replies
										// with ids 7, 8, 8 advance twice.
										if (header.transactionId != _lastReceivedTransactionId) {
											_lastReceivedTransactionId = header.transactionId;
										} else {
											skipIncrement = true;
										}
										int transactionId = MessageNetwork.transactionIdForNode(5);
										MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "TSMRXFirmware: Received write response with status: %d (0x%02x) / index: %d / last sent transactionId: %d / in transactionId: %d / state: %s / skipSend: %s", response.status, response.status, _totalUpdateDataBytesSent, transactionId, header.transactionId, _updateState.name(), skipIncrement ? "YES" : "NO"));
										if (response.status == 1) {
											if (!skipIncrement) {
												_packetRetries = 0;
												_updateRetries = 0;
												_totalUpdateDataBytesSent += _lastUpdateDataBytesSent;
												delegate.updateDownloadPercentComplete(_totalUpdateDataBytesSent / (double) _updateData.length);
												if (_totalUpdateDataBytesSent >= _updateData.length) {
													// The TSMRX and TX handlers advance after 1 s rather
													// than at once.
													queueNextStateWithDelay(1.f);
													_downloadRetries = 0;
													updateString = StringUtil.loc(R.string.Firmware_Completed);
												} else {
													sendDataForCurrentUpdate();
													updateString = "\u2192";
												}
											}
										} else {
											updateString = StringUtil.loc(R.string.Firmware_UpdatingFailed);
											abortWithErrorMessage(updateString);
										}
									}
									break;
								}
							}
							break;

						case 6:
							switch (header.packetId) {
								case 20: {
									if (_updateState == FirmwareUpdateState_e.AuthenticateFirmware || _updateState == FirmwareUpdateState_e.AuthenticateDownloader) {
										MessageNetwork.TXUpgradeResponse response = msg.getTXUpgradeResponse();
										_lastReceivedTransactionId = header.transactionId;
										MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "TXFirmware: Received upgrade response with status: %d (0x%02x)", response.status, response.status));
										if (response.status == 1) {
											_totalUpdateDataBytesSent = 128;
											performNextState();
										} else {
											if(response.status == MessageNetwork.FW_RC_BAD_TYPE) {
												_deviceToUpdate.inDownloader = !_deviceToUpdate.inDownloader;
												FirmwareUpdateState_e nextState;
												if (_updateState == FirmwareUpdateState_e.AuthenticateFirmware) {
													nextState = FirmwareUpdateState_e.AuthenticateDownloader;
												} else {
													nextState = FirmwareUpdateState_e.AuthenticateFirmware;
												}
												queueState(nextState);
												updateString = " - Invalid firmware binary, trying other binary...";
											} else {
												updateString = "Verification failed. Please turn off and on the transmitter and vehicle and try again.";
												abortWithErrorMessage(updateString);
											}
										}
									}
									break;
								}
								case 22: {
									if (_updateState == FirmwareUpdateState_e.SendFirmwareBinary || _updateState == FirmwareUpdateState_e.SendDownloaderBinary) {
										MessageNetwork.TXWriteResponse response = msg.getTXWriteResponse();
										boolean skipIncrement = false;
										if (header.transactionId != _lastReceivedTransactionId) {
											_lastReceivedTransactionId = header.transactionId;
										} else {
											skipIncrement = true;
										}
										int transactionId = MessageNetwork.transactionIdForNode(6);
										MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "TXFirmware: Received write response with status: %d (0x%02x) / index: %d / last sent transactionId: %d / in transactionId: %d / state: %s / skipSend: %s", response.status, response.status, _totalUpdateDataBytesSent, transactionId, header.transactionId, _updateState.name(), skipIncrement ? "YES" : "NO"));
										if (response.status == 1) {
											if (!skipIncrement) {
												_packetRetries = 0;
												_updateRetries = 0;
												_totalUpdateDataBytesSent += _lastUpdateDataBytesSent;
												delegate.updateDownloadPercentComplete(_totalUpdateDataBytesSent / (double) _updateData.length);
												if (_totalUpdateDataBytesSent >= _updateData.length) {
													queueNextStateWithDelay(1.f);
													_downloadRetries = 0;
													updateString = StringUtil.loc(R.string.Firmware_Completed);
												} else {
													sendDataForCurrentUpdate();
													updateString = "\u2192";
												}
											}
										} else {
											updateString = StringUtil.loc(R.string.Firmware_UpdatingFailed);
											abortWithErrorMessage(updateString);
										}
									}
									break;
								}
							}
							break;

						// Nodes 11 and 12 share one handler, and packet id 4 is skipped. Ids 2, 7
						// and 9 follow the EXP2 scheme for SPS2, ids 20 and 22 follow the network
						// scheme for ESCs, and ids 506, 65530 and 65532 carry SPS replies.
						case 11:
						case 12:
							if (header.packetId != 4) {
								MainViewModel.i.log(Log.INFO, TAG, "SPSFirmware / ESCFirmware: Received expected response");
								boolean finishedWriting = false;
								switch (header.packetId) {
									case 2: {
										if (_updateState == FirmwareUpdateState_e.SendFirmwareBinary || _updateState == FirmwareUpdateState_e.SendDownloaderBinary) {
											resetTimeoutWithInterval(5.0);
											MessageNetwork.Exp2InfoResponse response = msg.getExp2InfoResponse();
											if (response != null) {
												MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "SPS2Firmware: Received info response with load: %s", response.currentLoad == 1 ? "Downloader" : "App"));
												boolean runningDownloader = response.currentLoad == 1;
												finishedWriting = (runningDownloader && _updateState == FirmwareUpdateState_e.SendDownloaderBinary)
														|| (!runningDownloader && _updateState == FirmwareUpdateState_e.SendFirmwareBinary);
												if (finishedWriting) {
													_deviceToUpdate.detectedVersion.major = response.fwMajor;
													_deviceToUpdate.detectedVersion.minor = response.fwMinor;
													_deviceToUpdate.detectedVersion.inc = response.fwIncremental;
												} else if (_lastPacketSent) {
													MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "SPS2Firmware: Info shows the device running load \"%s\". Looks like we need to resend the final packet", response.currentLoad != 1 ? "App" : "Downloader"));
													sendDataForCurrentUpdate();
												}
											}
										} else if (_updateState == FirmwareUpdateState_e.DetectStage) {
											resetTimeoutWithInterval(5.0);
											MessageNetwork.Exp2InfoResponse response = msg.getExp2InfoResponse();
											if (response != null) {
												MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "SPS2Firmware: Received info response with load: %s", response.currentLoad != 1 ? "App" : "Downloader"));
												_deviceToUpdate.inDownloader = (response.currentLoad == 1);
												_deviceToUpdate.detectedVersion.major = response.fwMajor;
												_deviceToUpdate.detectedVersion.minor = response.fwMinor;
												_deviceToUpdate.detectedVersion.inc = response.fwIncremental;
												queueNextStateWithDelay(1.f);
												updateString = StringUtil.loc(R.string.Firmware_DetectedFirmwareState);
											}
										}
										break;
									}
									case 7: {
										if (_updateState == FirmwareUpdateState_e.AuthenticateDownloader || _updateState == FirmwareUpdateState_e.AuthenticateFirmware) {
											resetTimeoutWithInterval(5.0);
											MessageNetwork.Exp2UpgradeResponse response = msg.getExp2UpgradeResponse();
											if (response != null) {
												if (response.status == 1) {
													_totalUpdateDataBytesSent = 128;
													cancelPreviousPerformRequest(FirmwareSelector.BeginUpdateWithData);
													performNextState();
												} else if (response.status == MessageNetwork.ACC_ERR_BAD_DOWNLOAD_TYPE) {
													_infoRetries = 0;
													queueState(FirmwareUpdateState_e.DetectStage);
													updateString = " - Invalid firmware binary, trying other binary...";
												} else {
													_updateRetries++;
													if (_updateRetries <= maxRetries) {
														performSelector(FirmwareSelector.BeginUpdateWithData, _updateData, (long) (retryDelay * 1000));
														updateString = StringUtil.loc(R.string.Firmware_RetryingVerification);
													} else {
														updateString = StringUtil.loc(R.string.Firmware_VerificationFailed);
														abortWithErrorMessage(updateString);
													}
												}
											}
										}
										break;
									}
									case 9: {
										MainViewModel.i.log(Log.INFO, TAG, "SPS2Firmware: received Write Response");
										if(_updateState == FirmwareUpdateState_e.SendFirmwareBinary || _updateState == FirmwareUpdateState_e.SendDownloaderBinary){
											resetTimeoutWithInterval(2.5);
											MessageNetwork.Exp2UpdateResponse response = msg.getExp2UpdateResponse();
											if(response == null) break;
											MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "SPS2Firmware: Received write response with status: %s", response.status));
											if (_totalUpdateDataBytesSent + 112 >= _updateData.length && response.status != 1) {
												updateString = "!";
											} else if (response.status == 1) {
												if (header.transactionId == _expectedTransactionId) {
													_packetRetries = 0;
													_updateRetries = 0;
													_totalUpdateDataBytesSent += _lastUpdateDataBytesSent;
													if (delegate != null) {
														delegate.updateDownloadPercentComplete(_totalUpdateDataBytesSent / (double) _updateData.length);
													}
													if (_totalUpdateDataBytesSent >= _updateData.length) {
														// the device now runs the new version
														_deviceToUpdate.detectedVersion.major = _deviceToUpdate.mainVersion.major;
														_deviceToUpdate.detectedVersion.minor = _deviceToUpdate.mainVersion.minor;
														_deviceToUpdate.detectedVersion.inc = _deviceToUpdate.mainVersion.inc;
														finishedWriting = true;
													} else if (header.transactionId == _expectedTransactionId) {
														sendDataForCurrentUpdate();
														updateString = "\u2192";
													} else {
														updateString = "~";
													}
												}
											} else {
												updateString = StringUtil.loc(R.string.Firmware_UpdatingFailed);
												abortWithErrorMessage(updateString);
											}
										}
										break;
									}
									case 20: {
										if (_updateState == FirmwareUpdateState_e.AuthenticateFirmware || _updateState == FirmwareUpdateState_e.AuthenticateDownloader) {
											MessageNetwork.ESCUpgradeResponse response = msg.getESCUpgradeResponse();
											_lastReceivedTransactionId = header.transactionId;
											MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "ESCFirmware: Received upgrade response with status: %d (0x%02x)", response.status, response.status));
											if (response.status == 1) {
												_totalUpdateDataBytesSent = 128;
												performNextState();
											} else {
												if (response.status == MessageNetwork.FW_RC_BAD_TYPE) {
													_deviceToUpdate.inDownloader = !_deviceToUpdate.inDownloader;
													FirmwareUpdateState_e nextState;
													if (_updateState == FirmwareUpdateState_e.AuthenticateFirmware) {
														nextState = FirmwareUpdateState_e.AuthenticateDownloader;
													} else {
														nextState = FirmwareUpdateState_e.AuthenticateFirmware;
													}
													queueState(nextState);
													updateString = " - Invalid firmware binary, trying other binary...";
												} else {
													updateString = "Verification failed. Please turn off and on the transmitter and vehicle and try again.";
													abortWithErrorMessage(updateString);
												}
											}
										}
										break;
									}
									case 22: {
										if (_updateState == FirmwareUpdateState_e.SendFirmwareBinary || _updateState == FirmwareUpdateState_e.SendDownloaderBinary) {
											MessageNetwork.ESCWriteResponse response = msg.getESCWriteResponse();
											boolean skipIncrement = false;
											if (header.transactionId != _lastReceivedTransactionId) {
												_lastReceivedTransactionId = header.transactionId;
											} else {
												skipIncrement = true;
											}
											int transactionId = MessageNetwork.transactionIdForNode(12);
											MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "ESCFirmware: Received write response with status: %d (0x%02x) / index: %d / last sent transactionId: %d / in transactionId: %d / state: %s / skipSend: %s", response.status, response.status, _totalUpdateDataBytesSent, transactionId, header.transactionId, _updateState.name(), skipIncrement ? "YES" : "NO"));
											if (response.status == 1) {
												if (!skipIncrement) {
													_packetRetries = 0;
													_updateRetries = 0;
													_totalUpdateDataBytesSent += _lastUpdateDataBytesSent;
													delegate.updateDownloadPercentComplete(_totalUpdateDataBytesSent / (double) _updateData.length);
													if (_totalUpdateDataBytesSent >= _updateData.length) {
														// The ESC node's transaction id is stepped forward
														// once, after the last block is accepted.
														MessageNetwork.incrementTransactionIdForNode(12);
														performNextState();
														_downloadRetries = 0;
														updateString = StringUtil.loc(R.string.Firmware_Completed);
													} else {
														sendDataForCurrentUpdate();
														updateString = "\u2192";
													}
												}
											} else {
												updateString = StringUtil.loc(R.string.Firmware_UpdatingFailed);
												abortWithErrorMessage(updateString);
											}
										}
										break;
									}
									// Both ids are handled as an SPS upgrade reply, accepted only
									// in AuthenticateFirmware. A failure resends the begin after
									// retryDelay.
									case 506:
									case 65530: {
										MainViewModel.i.log(Log.INFO, TAG, "SPSFirmware: Received upgrade response");
										if (_updateState == FirmwareUpdateState_e.AuthenticateFirmware) {
											resetTimeoutWithInterval(5.0);
											MessageNetwork.SpsUpgradeResponse response = msg.getSpsUpgradeResponse();
											if (response != null) {
												if (response.status == 1) {
													performNextState();
													updateString = "\u2713";
												} else if (++_updateRetries <= maxRetries) {
													performSelector(FirmwareSelector.BeginUpdateWithData, _updateData, (long) (retryDelay * 1000));
													updateString = StringUtil.loc(R.string.Firmware_RetryingVerification);
												} else {
													updateString = StringUtil.loc(R.string.Firmware_VerificationFailed);
													abortWithErrorMessage(updateString);
												}
											}
										}
										break;
									}
									case 65532: {
										MainViewModel.i.log(Log.INFO, TAG, "SPSFirmware: received Write Response");
										if (_updateState == FirmwareUpdateState_e.SendFirmwareBinary) {
											resetTimeoutWithInterval(5.0);
											MessageNetwork.SpsUpdateResponse response = msg.getSpsUpdateResponse();
											if (response != null) {
												MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "SPSFirmware: Received write response with status: %d (0x%02x)", response.status, response.status));
												if (response.status == 1) {
													_packetRetries = 0;
													_updateRetries = 0;
													_totalUpdateDataBytesSent += _lastUpdateDataBytesSent;
													if (delegate != null) {
														delegate.updateDownloadPercentComplete(_totalUpdateDataBytesSent / (double) _updateData.length);
													}
													if (_totalUpdateDataBytesSent >= _updateData.length) {
														performNextState();
														_downloadRetries = 0;
														updateString = StringUtil.loc(R.string.Firmware_Completed);
													} else {
														sendDataForCurrentUpdate();
														updateString = "\u2192";
													}
												} else if (_downloadRetries++ <= maxRetries) {
													FirmwareUpdateState_e previousState = FirmwareUpdateState_e.values()[_updateState.ordinal() - 1];
													queueState(previousState, 2.0f);
													updateString = StringUtil.loc(R.string.Firmware_RestartingDownload);
												} else {
													updateString = StringUtil.loc(R.string.Firmware_UpdatingFailed);
													abortWithErrorMessage(updateString);
												}
											}
										}
										break;
									}
								}

								if (finishedWriting) {
									performNextState();
									_downloadRetries = 0;
									updateString = StringUtil.loc(R.string.Firmware_Completed);
								}
							}
							break;
					}
				}
			}
		}
		else if ((GarmevelMessage.CommandCode.TRX_CMD_COMPLETION == command) &&
				(_updateState != FirmwareUpdateState_e.SetSystemRunMode) &&
				(_updateState != FirmwareUpdateState_e.SetSystemConfigMode) &&
				(incomingPacket[4] == GarmevelMessage.CommandCode.TRX_CMD_SET_SYSTEM_MODE.getCode()))
		{
			// A system-mode completion outside the two mode states is only logged, so it neither
			// stops the timeout nor advances the state.
			MainViewModel.i.log(Log.WARN, TAG, String.format("Received a system mode completion message for command 0x%02x in state %s", incomingPacket[4], getStateString(_updateState)));
		}
		else if ((GarmevelMessage.CommandCode.TRX_CMD_COMPLETION == command) && (incomingPacket.length >= 6))
		{
			// In a completion frame, byte 4 names the command being completed and byte 5 carries
			// its status as a signed byte.
			TimeUtil.elapsedTimeSeconds();

			// stop whatever timer was running
			stopTimeout();

			// The frame cancels the timeout and any pending abort before anything else, so every
			// branch below starts with no timeout armed.
			cancelAbortWithError();

			// check the command byte and the status byte from here
			byte dbyCommand = incomingPacket[4];
			byte dbyStatus = incomingPacket[5];
			command = GarmevelMessage.CommandCode.fromCode(dbyCommand);
			MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Completion message for cmd 0x%02X / status %d", dbyCommand, dbyStatus));
			delegate.updateMessageReceivedWithStatus(dbyStatus);
			_waitingForCompletion = false;
			// Any status at or above the needs-reset value marks the device as about to reset,
			// which holds later transitions until the link is available.
			_waitingForHardware = (dbyStatus >= GarmevelMessage.TRXStatus.TRX_STATUS_NEEDS_RESET.getVal());
			boolean handledHardwareSpecificResponse = false;

			// a header error is not treated as a failure for these device and command combinations
			if ((command == GarmevelMessage.CommandCode.TRX_CMD_FUP_DNLD_BLOCK) && (_deviceToUpdate.deviceType == BoardType.BRD_RX32))
			{
				// A header error on these board and command pairs is not treated as a failure, and
				// handling goes on to the later branches.
				handledHardwareSpecificResponse = true;
			}
			else if ((command == GarmevelMessage.CommandCode.TRX_CMD_FUP_DNLD_BLOCK) &&
					((_deviceToUpdate.deviceType == BoardType.BRD_STAGE) ||
					(_deviceToUpdate.deviceType == BoardType.BRD_FINISH)))
			{
				handledHardwareSpecificResponse = true;
			}
			else if((command == GarmevelMessage.CommandCode.TRX_CMD_FUP_BEGIN_DNLD) &&
					((_deviceToUpdate.deviceType == BoardType.BRD_STAGE) ||
					(_deviceToUpdate.deviceType == BoardType.BRD_FINISH)))
			{
				handledHardwareSpecificResponse = true;
			}

			if ((GarmevelMessage.TRXStatus.TRX_ERROR_SENDING_HEADER.getVal() == dbyStatus) && !handledHardwareSpecificResponse)
			{
				updateString = StringUtil.loc(R.string.Firmware_UpdatingFailed);
				abortWithErrorMessage(updateString);
				if(model != null) model.sendEventWithCategory("firmware", "error", "device disconnected", (long) _deviceToUpdate.deviceType.getVal());
			}
			else if (GarmevelMessage.TRXStatus.TRX_ERROR_BAD_DOWNLOAD_TYPE.getVal() == dbyStatus)
			{
				// A bad download type switches to the other Authenticate state after 100 ms, from
				// downloader to firmware or the other way.
				FirmwareUpdateState_e nextState;
				if (FirmwareUpdateState_e.AuthenticateDownloader == _updateState)
				{
					nextState = FirmwareUpdateState_e.AuthenticateFirmware;
				}
				else
				{
					nextState = FirmwareUpdateState_e.AuthenticateDownloader;
				}
				queueState(nextState);
				updateString = StringUtil.loc(R.string.Firmware_InvalidBinary);
			}
			else if (dbyStatus < 0 && command != GarmevelMessage.CommandCode.TRX_CMD_SET_SYSTEM_MODE)
			{
				// Negative statuses are failures, except on system-mode completions. A failed
				// begin is retried after retryDelay, up to maxRetries times.
				FirmwareUpdateState_e previousState;

				if (GarmevelMessage.CommandCode.TRX_CMD_FUP_BEGIN_DNLD == command)
				{
					_updateRetries++;
					if (_updateRetries <= maxRetries)
					{
						performSelector(FirmwareSelector.BeginUpdateWithData, _updateData, (long) (retryDelay * 1000));
						updateString = StringUtil.loc(R.string.Firmware_RetryingVerification);
						if(model != null) model.sendEventWithCategory("firmware", "warning", "retrying verification", null);
					}
					else
					{
						updateString = StringUtil.loc(R.string.Firmware_UnableToVerify);
						abortWithErrorMessage(updateString);
						if(model != null) model.sendEventWithCategory("firmware", "updateFailed", "unable to verify", _updateUniqueIdentifier);
					}
				}
				else if ((GarmevelMessage.CommandCode.TRX_CMD_FUP_DNLD_BLOCK == command) && ((dbyStatus & 0xFF) == 240))
				{
					// Status 240 on a block restarts the stage from the state one ordinal back,
					// after 2 s.
					previousState = FirmwareUpdateState_e.values()[_updateState.ordinal() - 1];
					queueState(previousState, 2.0f);
					updateString = StringUtil.loc(R.string.Firmware_RestartingUpdate);
					if(model != null) model.sendEventWithCategory("firmware", "warning", "failed auth - retrying update", (long) dbyStatus);
				}
				else if (GarmevelMessage.CommandCode.TRX_CMD_FUP_DNLD_BLOCK == command && ++_packetRetries <= MAX_PACKET_RETRIES)
				{
					// Other block failures escalate in turn: the same block is resent while
					// _packetRetries stays within 30, then the stage restarts while
					// _downloadRetries stays within maxRetries, then the update aborts.
					// Short-circuit evaluation means each counter is incremented only when the
					// earlier conditions let evaluation reach it.
					updateString = String.format(Locale.US, StringUtil.loc(R.string.Firmware_FailedToSendPacketsRetry), _packetRetries);
					sendDataForCurrentUpdate();
					if(model != null) model.sendEventWithCategory("firmware", "warning", "retrying packet", (long)_packetRetries);
				}
				else if ((GarmevelMessage.CommandCode.TRX_CMD_FUP_DNLD_BLOCK == command) && ++_downloadRetries <= maxRetries)
				{
					previousState = FirmwareUpdateState_e.values()[_updateState.ordinal() - 1];
					queueState(previousState, 2.0f);
					updateString = StringUtil.loc(R.string.Firmware_RestartingUpdate);
					if(model != null) model.sendEventWithCategory("firmware", "warning", "retrying update", (long)dbyStatus);
				}
				else if (GarmevelMessage.CommandCode.TRX_CMD_FUP_DNLD_BLOCK == command)
				{
					updateString = StringUtil.loc(R.string.Firmware_UpdatingFailed);
					abortWithErrorMessage(updateString);
					if(model != null) model.sendEventWithCategory("firmware", "error", "too many retries", null);
				}
				else
				{
					// Any other failed command ends the run: the user is asked to power cycle, and
					// Completed is queued after 2 s.
					updateString = StringUtil.loc(R.string.Firmware_PowerCycle);
					queueState(FirmwareUpdateState_e.Completed, 2.0f);
				}
			}
			else if (command != null)
			{
				// The status is not negative, so the completed command decides the next step.
				stopTimeout();
				switch (command)
				{
					case TRX_CMD_FUP_BEGIN_DNLD:
					case TRX_CMD_SET_SYSTEM_MODE:
						// A completed begin adds the 128-byte prefix to the offset. If the status
						// asked for a reset, the same state is re-run after resetHardwareDelay and
						// setCurrentState holds until the link is back; otherwise the next state
						// follows after resetFirmwareDelay.
						if (GarmevelMessage.CommandCode.TRX_CMD_FUP_BEGIN_DNLD == command) _totalUpdateDataBytesSent += _lastUpdateDataBytesSent;
						if (_waitingForHardware)
							queueCurrentStateWithDelay(resetHardwareDelay);
						else
							queueNextStateWithDelay(resetFirmwareDelay);
						updateString = StringUtil.loc(R.string.Firmware_InitialitedSuccessfully);
						break;

					case TRX_CMD_FUP_DNLD_BLOCK:

						_packetRetries = 0;
						// A missing or empty image gives size 0, which counts as finished straight
						// away.
						_totalUpdateDataBytesSent += _lastUpdateDataBytesSent;
						int size = _updateData != null ? _updateData.length : 0;
						delegate.updateDownloadPercentComplete(_totalUpdateDataBytesSent / (double) size);
						if (_totalUpdateDataBytesSent >= size)
						{
							// When the last block is acknowledged, a status expecting a reset
							// re-runs the current state and any other status advances, both after
							// postTransferDelay.
							performSelector(_waitingForHardware ? FirmwareSelector.PerformCurrentState : FirmwareSelector.PerformNextState, null, (long)(postTransferDelay * 1000));
							_downloadRetries = 0;
							updateString = StringUtil.loc(R.string.Firmware_Completed);
						}
						else
						{
							sendDataForCurrentUpdate();
							updateString = "\u2192";
						}
						break;
					default:
						break;
				}
			}
		}
		else if (GarmevelMessage.CommandCode.TRX_CMD_TEST_LOOPBACK == command)
		{
			stopTimeout();

			MainViewModel.i.log(Log.INFO, TAG, "Our loopback message was received");

			// if we are reconnecting due to waiting for the hardware to reset
			if (_updateState == FirmwareUpdateState_e.AuthenticateDownloader)
			{
				// The loopback echo confirms the link is up. Only AuthenticateDownloader is
				// re-queued here, after 2 s, and that re-entry counts as a retry.
				MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "The TX was reset while we were authenticating, so we need to continue with state <%s> now.", getStateString(_updateState)));
				queueState(_updateState, 2.0f);
			}

			updateString = "The transmitter is active.";
		}
		else
		{
			// The remaining frames are direct replies that matter only in certain states. Each one
			// stops the timeout, even when the current state ignores it.
			stopTimeout();

			// responses that are only expected in particular states
			switch (_updateState)
			{
				case Start:
					if ((GarmevelMessage.CommandCode.TRX_CMD_GET_MODE == command) && (incomingPacket.length >= 5))
					{
						// A GET_MODE reply cancels the 4 s Start abort, and byte 4 is used as an
						// index into Mode.values().
						cancelAbortWithError();

						// what state is the TX in?  are we in Run Mode, or Download Mode?
						byte dbyMode = incomingPacket[4];
						// The mode byte indexes GarmevelMessage.Mode.values().
						GarmevelMessage.Mode mode = GarmevelMessage.Mode.values()[dbyMode];

						if (GarmevelMessage.Mode.TRX_MODE_DNLD == mode)
						{
							// TX is already in download mode, so go straight to selecting a device
							updateDL = false;
							// With updateDL cleared, the downloader stages of every device in this
							// run are skipped.
							queueState(FirmwareUpdateState_e.SelectUpdateDevice, 2.0f);
							updateString = StringUtil.loc(R.string.Firmware_TXRunningInDownloader);
						}
						else
						{
							// Any other mode advances to SetSystemConfigMode after 2 s, and the
							// status shows the raw mode number.
							queueNextStateWithDelay(2.0f);
							updateString = String.format(Locale.US, " %d", dbyMode);
						}
					}
					break;

				case SetSystemConfigMode:
				case SetSystemRunMode:
					// Byte 4 holds the status and byte 5 the resulting mode. Success advances,
					// needs-reset re-runs after resetFirmwareDelay, in-progress waits for a
					// completion up to completionDelay, and any other status aborts.
					if ((GarmevelMessage.CommandCode.TRX_CMD_SET_SYSTEM_MODE == command) && (incomingPacket.length >= 6))
					{
						cancelAbortWithError();

						byte dbyStatus = incomingPacket[4];
						byte dbySystemMode = incomingPacket[5];

						delegate.updateMessageReceivedWithStatus(dbyStatus);

						updateString = String.format(Locale.US, StringUtil.loc(R.string.Firmware_SystemModeSet), dbySystemMode);

						if (GarmevelMessage.TRXStatus.TRX_STATUS_SUCCESS.getVal() == dbyStatus)
						{
							queueNextStateWithDelay(resetFirmwareDelay);
						}
						else if (GarmevelMessage.TRXStatus.TRX_STATUS_NEEDS_RESET.getVal() == dbyStatus)
						{
							queueCurrentStateWithDelay(resetFirmwareDelay);
							updateString += StringUtil.loc(R.string.Firmware_WaitingForRestart);
						}
						else if (GarmevelMessage.TRXStatus.TRX_STATUS_IN_PROGRESS.getVal() == dbyStatus)
						{
							queueAbortOnCompletionFailure(StringUtil.loc(R.string.Firmware_FailedToGetResponseModes));
							updateString += StringUtil.loc(R.string.Firmware_WaitingForCompletion);
						}
						else
						{
							updateString = StringUtil.loc(R.string.Firmware_UpdateComplete);
							abortWithErrorMessage(updateString);
						}
					}
					break;

				case AuthenticateDownloader:
				case AuthenticateFirmware:
					// A direct begin reply. Success adds the prefix to the offset and advances
					// after authDelay, and a bad download type switches to the other Authenticate
					// state after 2 s. Other failures resend the begin, capped at 20 by a
					// pre-increment, so the 21st failure aborts.
					if ((GarmevelMessage.CommandCode.TRX_CMD_FUP_BEGIN_DNLD == command) && (incomingPacket.length >= 5))
					{
						byte dbyStatus = incomingPacket[4];
						delegate.updateMessageReceivedWithStatus(dbyStatus);
						if (GarmevelMessage.TRXStatus.TRX_STATUS_SUCCESS.getVal() == dbyStatus)
						{
							_totalUpdateDataBytesSent += _lastUpdateDataBytesSent;
							queueNextStateWithDelay(authDelay);
							updateString = StringUtil.loc(R.string.Firmware_Authorized);
						}
						else if (GarmevelMessage.TRXStatus.TRX_STATUS_NEEDS_RESET.getVal() == dbyStatus)
						{
							queueCurrentStateWithDelay(resetFirmwareDelay);
							updateString = StringUtil.loc(R.string.Firmware_WaitingForRestart);
						}
						else if (GarmevelMessage.TRXStatus.TRX_STATUS_IN_PROGRESS.getVal() == dbyStatus)
						{
							queueAbortOnCompletionFailure("Failed to get final response while waiting for authentication");
							updateString = StringUtil.loc(R.string.Firmware_WaitingForCompletion);
						}
						else if (GarmevelMessage.TRXStatus.TRX_ERROR_BAD_DOWNLOAD_TYPE.getVal() == dbyStatus)
						{
							queueState(FirmwareUpdateState_e.AuthenticateDownloader == _updateState
									? FirmwareUpdateState_e.AuthenticateFirmware
									: FirmwareUpdateState_e.AuthenticateDownloader, 2.0f);
							updateString = " - Invalid firmware binary, trying other binary...";
						}
						else if (++_updateRetries <= 20)
						{
							performSelector(FirmwareSelector.BeginUpdateWithData, _updateData, (long) (retryDelay * 1000));
							updateString = StringUtil.loc(R.string.Firmware_RetryingVerification);
							if(model != null) model.sendEventWithCategory("firmware", "warning", "retrying verification", null);
						}
						else
						{
							updateString = StringUtil.loc(R.string.Firmware_VerificationFailed);
							abortWithErrorMessage(updateString);
							if(model != null) model.sendEventWithCategory("firmware", "updateFailed", "verification failed", _updateUniqueIdentifier);
						}
					}
					break;

				case SendDownloaderBinary:
				case SendFirmwareBinary:
					if ((GarmevelMessage.CommandCode.TRX_CMD_FUP_DNLD_BLOCK == command) && (incomingPacket.length >= 5))
					{
						byte dbyStatus = incomingPacket[4];
						MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Send firmware received status: %d", (int) dbyStatus));
						delegate.updateMessageReceivedWithStatus(dbyStatus);
						int size = _updateData.length;
						// For example, with a 444-byte image at offset 394 and a 50-byte last
						// block, 394 + 50 >= 444 marks the final block. Any status at or above the
						// success value then records the bytes: in-progress waits for completion,
						// needs-reset advances after resetHardwareDelay while holding for the
						// reset, and success advances after postTransferDelay.
						if ((dbyStatus >= GarmevelMessage.TRXStatus.TRX_STATUS_SUCCESS.getVal()) && (_totalUpdateDataBytesSent + _lastUpdateDataBytesSent >= size))
						{
							// the last block was accepted
							_totalUpdateDataBytesSent += _lastUpdateDataBytesSent;
							delegate.updateDownloadPercentComplete(_totalUpdateDataBytesSent / (double) size);
							_downloadRetries = 0;
							if (GarmevelMessage.TRXStatus.TRX_STATUS_IN_PROGRESS.getVal() == dbyStatus)
							{
								queueAbortOnCompletionFailure("Failed to get a response after completing firmware stage");
								updateString = StringUtil.loc(R.string.Firmware_Done) + "\t" + StringUtil.loc(R.string.Firmware_WaitingForCompletion);
							}
							else if (GarmevelMessage.TRXStatus.TRX_STATUS_NEEDS_RESET.getVal() == dbyStatus)
							{
								queueNextStateWithDelay(resetHardwareDelay);
								_waitingForHardware = true;
								updateString = StringUtil.loc(R.string.Firmware_Done) + "\t" + StringUtil.loc(R.string.Firmware_WaitingForRestart);
							}
							else if (GarmevelMessage.TRXStatus.TRX_STATUS_SUCCESS.getVal() == dbyStatus)
							{
								queueNextStateWithDelay(postTransferDelay);
								updateString = StringUtil.loc(R.string.Firmware_Done);
							}
						}
						else if (GarmevelMessage.TRXStatus.TRX_STATUS_SUCCESS.getVal() == dbyStatus)
						{
							_totalUpdateDataBytesSent += _lastUpdateDataBytesSent;
							delegate.updateDownloadPercentComplete(_totalUpdateDataBytesSent / (double) size);
							sendDataForCurrentUpdate();
							updateString = "\u2713";
						}
						else if (GarmevelMessage.TRXStatus.TRX_STATUS_IN_PROGRESS.getVal() == dbyStatus)
						{
							queueAbortOnCompletionFailure("Failed to get a response while sending firmware data");
							updateString = "\u29d6";
						}
						else if (_downloadRetries++ <= maxRetries)
						{
							// Failures restart the stage from the Authenticate state one ordinal
							// back. Because the counter is incremented after the check, up to
							// maxRetries + 1 restarts happen before the abort.
							FirmwareUpdateState_e previousState = FirmwareUpdateState_e.values()[_updateState.ordinal() - 1];
							queueState(previousState, 2.0f);
							updateString = StringUtil.loc(R.string.Firmware_RestartingDownload);
							if(model != null) model.sendEventWithCategory("firmware", "warning", "restarting download", null);
						}
						else
						{
							updateString = StringUtil.loc(R.string.Firmware_FailedSendingData);
							abortWithErrorMessage(updateString);
							if(model != null) model.sendEventWithCategory("firmware", "error", "unable to send data", null);
						}
					}
					break;

				default:
					break;
			}
		}

		// A frame that produced no status gets an empty string, except command value 7, which gets
		// a fixed notice.
		if (updateString == null)
		{
			if (commandValue == 7)
			{
				updateString = "Received an unexpected status update message";
			}
			else
			{
				updateString = "";
			}
		}

		return updateString;
	}

    /**
     * Runs only if the link stays down for resetHardwareDelay after a drop. It aborts with retry
     * allowed, logs the event, then tells the saved listener that the failure came from the
     * transmitter.
     */
    private void stopUpdateDueToLinkDisconnect()
	{
		MainViewModel.i.log(Log.INFO, TAG, "Stopping firmware update due to TX link disconnect");

		// The delegate closes this updater on the abort, which drops the reference.
		FirmwareUpdateProtocol listener = delegate;
		abortWithErrorMessage(StringUtil.loc(R.string.Firmware_StoppedTXDisconnected));
		MainViewModel model = MainViewModel.i;
		if (model != null) model.sendEventWithCategory("firmware", "updateFailed", "transmitter disconnected", _updateUniqueIdentifier);

		//let the delegate know that the update fail is transmitter related
		if (listener != null)
		{
			listener.transmitterDisconnected();
		}
	}

    //
    // Public Methods
    //

	public void updateDevices(FirmwareDevice[] devices, Transport transport)
    {
		// With no devices, the delegate is told directly and nothing else changes. Otherwise the
		// list is replaced and the index reset to -1, so SelectUpdateDevice starts at 0. This
		// object then becomes the transport's delegate, and Start is queued 100 ms later, which
		// relies on the timer from initialize.
		if (devices == null || devices.length <= 0)
		{
			delegate.updateAbortedWithErrorMessage(StringUtil.loc(R.string.Firmware_NoDevicesToUpdate), false);
		} else {
			_devicesToUpdate.clear();
			Collections.addAll(_devicesToUpdate, devices);
			_deviceArrayIndex = -1;
			this.transport = transport;
			this.transport.setDelegate(this);
			queueState(FirmwareUpdateState_e.Start);
		}
	}

	@Override
	public void transportAvailabilityChanged(Transport transport, boolean active)
	{
		// Link changes that happen before a transfer starts, or after endUpdate, are ignored.
		if (!_performingUpdate)
		{
			return;
		}

		MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Transport Availability Changed to '%s' while performing firmware update", active ? "UP" : "DOWN"));

		// update the logs and delegate updates to show state
		String updateString;
		if (active)
		{
			// When the link comes up, the reset wait ends, the pending disconnect stop is
			// cancelled, and a loopback checks the link.
			_waitingForHardware = false;
			cancelPreviousPerformRequest(FirmwareSelector.StopUpdateDueToLinkDisconnect);
			sendLoopbackRequest();

			updateString = "The transmitter connected!";
		}
		else
		{
			// stop the update only if the link is still down after the hardware reset delay
			performSelector(FirmwareSelector.StopUpdateDueToLinkDisconnect, null, (long) (resetHardwareDelay * 1000));
			MainViewModel model = MainViewModel.i;
			if (model != null) model.sendEventWithCategory("firmware", "error", "TX disconnected", null);

			updateString = "The transmitter disconnected!";
		}

		MainViewModel.i.log(Log.INFO, TAG, String.format("transportAvailabilityChanged - %s", updateString));
		if (delegate != null)
			delegate.updateLogMessage(updateString);
	}

	@Override
	public void packetsAvailable(CopyOnWriteArrayList<byte[]> packets)
	{
		for (byte[] packetData : packets)
		{
			// Frames of 4 bytes or fewer are skipped here, so processAvailablePacket can read byte
			// 4 without its own length check.
			if (packetData.length > 4)
			{
				String statusString = processAvailablePacket(packetData);
				if ((statusString != null) && !statusString.isEmpty())
				{
					if (delegate != null)
						delegate.updateLogMessage(statusString);
				}
			}
		}
	}
}
