package com.garmevel.traxxaslink.bart;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.TLHWReceiver;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.util.TimeUtil;
import com.garmevel.traxxaslink.util.Version;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

/**
 * The link describes connectivity to a set of one or more BART enabled devices.
 * <p>
 * The link manages/monitors transport availability between the various devices, abstracts low level message delivery/reception
 * to the {@link Transport} instance and distributes messages to the handlers registered with it.
 */
public class Link implements Transport.TransportLayerDelegate,
		GarmevelMessage.GarmevelMessageHandler,
		NotificationObserver {

	/**
	 * Uses the runtime class, so subclasses log under their own name.
	 */
	protected final String TAG = getClass().getSimpleName();

	// ----------------------------
	// Link Properties
	// ----------------------------

	/**
	 * The transport object that provides the link with the transport layer client interface.
	 */
	public final Transport transport;
	/**
	 * Whether or not the link is available
	 */
	private boolean _linkAvailable;

	/**
	 * When set, only messages sent on behalf of this handler are allowed to go out.
	 */
	public GarmevelMessage.GarmevelMessageHandler onlyAllowedSender;
	/**
	 * The internal map of handlers, keyed by the name of the message class they handle.
	 */
	private final ReentrantLock _handlerMapLock;
	/**
	 * Guarded by _handlerMapLock. Each list holds a given handler at most once.
	 */
	private final HashMap<String, ArrayList<GarmevelMessage.GarmevelMessageHandler>> _handlerMap;

	/**
	 * Whether the RX is currently connected
	 */
	private boolean _rxConnected;

	/**
	 * The board type of the current receiver.
	 */
	public GarmevelMessage.BoardType rxBoardType;
	/**
	 * The currently paired vehicle.
	 */
	public TLVehicle vehicle;
	/**
	 * The currently paired receiver.
	 */
	public TLHWReceiver receiver;
	/**
	 * The system mode the TX is being switched to.
	 */
	public GarmevelMessage.SystemMode pendingSystemMode;

	/**
	 * The stored reference to the car to program that's currently awaiting completion
	 */
	private TLVehicle _pendingVehicle;

	/**
	 * The thread-protected storage of parsed messages awaiting sending off to handlers
	 */
	private final ReentrantLock _incomingMessageQueueLock;
	/**
	 * Only touch this while holding _incomingMessageQueueLock. processIncomingMessage and
	 * sendMessage both add to it.
	 */
	private final List<GarmevelMessage> _incomingMessageQueue;

	/**
	 * The thread-protected storage of messages waiting to be sent out to the peripheral
	 */
	private final ReentrantLock _outgoingMessageQueueLock;
	/**
	 * Only touch this while holding _outgoingMessageQueueLock.
	 */
	private final List<GarmevelMessage> _outgoingMessageQueue;

	public Version txVersion;

	// ----------------------------
	// Internal Message Timeouts
	// ----------------------------

	/**
	 * The timeouts and retry counts of the requests that are retried when no answer arrives in time.
	 */
	private double _sendModelInfoToRXTimeoutTimeRemaining = 0f;
	private int _sendModelInfoToRXTimeoutRetries = 0;
	private double _sendModelInfo2ToRXTimeoutTimeRemaining = 0f;
	private int _sendModelInfo2ToRXTimeoutRetries = 0;
	private double _sendSetModelTypeToTXTimeoutTimeRemaining = 0f;
	private int _sendSetModelTypeToTXTimeoutRetries = 0;
	private double _sendTXConfigToRXTimeoutTimeRemaining = 0f;
	private int _sendTXConfigToRXTimeoutRetries = 0;
	private double _setSystemModeTimeoutTimeRemaining = 0f;
	private int _setSystemModeTimeoutRetries = 0;
	private double _deviceInfoRequestTimeoutTimeRemaining = 0f;

	private double _sendRXRadioInfoTimeoutTimeRemaining = 0f;
	private int _sendRXRadioInfoTimeoutRetries = 0;

	private void updateTimeout() {
		double now = TimeUtil.elapsedTimeSeconds();
		// Zero marks the first call. Seeding with now makes the first elapsed time zero instead of
		// the whole uptime, which would expire every pending timer at once.
		if (_lastUpdateTime == 0f) {
			// initialize last time with current time to avoid initialization bugs in time calculations
			_lastUpdateTime = now;
		}

		double timeElapsed = now - _lastUpdateTime;
		_lastUpdateTime = now;

		if (_linkAvailable && _rxConnected) {
			if ((now - _lastRXActionCheckTime) > 10.0) {
				_lastRXActionCheckTime = now;

				// Reads the receiver from the paired vehicle, not the receiver field, so vehicle
				// must be set whenever the link is available and the RX connected.
				TLHWReceiver receiver = vehicle.get_receiver();
				if (receiver != null) {
					String expVersion = receiver.get_expVersion();
					if ((expVersion != null) && (!expVersion.isEmpty())) {
						if (expVersion.equals("action:program")) {
							// Keeps programming from being started again on every ten-second check
							// while the receiver still asks for it. The flag is not cleared here.
							if (!_silentProgram) {
								MainViewModel.instance.log(Log.INFO, TAG, "¶* detected need to perform silent programming *");

								_silentProgram = true;
								_pendingVehicle = this.vehicle;
								programVehicleToRX();
							}
						}
					}
				}
			}
		}

		if (_sendRXRadioInfoTimeoutTimeRemaining > 0f) {
			// Clamping at zero makes the expiry branch run exactly once per arming. A timer at
			// zero is idle and skipped.
			_sendRXRadioInfoTimeoutTimeRemaining = Math.max(0f, (_sendRXRadioInfoTimeoutTimeRemaining - timeElapsed));
			if (_sendRXRadioInfoTimeoutTimeRemaining == 0f) {
				// Post-increment compares the old count, so counts 0 through 3 resend and the
				// fifth expiry gives up: at most four resends. The count keeps growing after
				// giving up and the timer stays at zero, so this block stays idle until something
				// rearms it.
				if (_sendRXRadioInfoTimeoutRetries++ <= 3) {
					requestRxRadioVersion();
				} else {
					requestRxRadioVersionTimeout();
				}
			}
		}

		if (_sendModelInfoToRXTimeoutTimeRemaining > 0f) {
			_sendModelInfoToRXTimeoutTimeRemaining = Math.max(0f, (_sendModelInfoToRXTimeoutTimeRemaining - timeElapsed));
			if (_sendModelInfoToRXTimeoutTimeRemaining == 0f) {
				MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "¶* retry #%d model info 1 write *", (_sendModelInfoToRXTimeoutRetries + 1)));

				// Same rule as above: at most four resends, then the pending programming is
				// failed, but only while a vehicle is still pending.
				if (_sendModelInfoToRXTimeoutRetries++ <= 3) {
					sendModelInfoToRX();
				} else {
					MainViewModel.instance.log(Log.INFO, TAG, "¶* too many retries for model info 1 write *");

					if (_pendingVehicle != null) {
						programModelHandleTimeout();
					}
				}
			}
		}

		if (_sendModelInfo2ToRXTimeoutTimeRemaining > 0f) {
			_sendModelInfo2ToRXTimeoutTimeRemaining = Math.max(0f, (_sendModelInfo2ToRXTimeoutTimeRemaining - timeElapsed));
			if (_sendModelInfo2ToRXTimeoutTimeRemaining == 0f) {
				MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "¶* retry #%d model info 2 write *", (_sendModelInfo2ToRXTimeoutRetries + 1)));

				if (_sendModelInfo2ToRXTimeoutRetries++ <= 3) {
					sendModelInfo2ToRX();
				} else {
					MainViewModel.instance.log(Log.INFO, TAG, "¶* too many retries for model info 2 write *");

					if (_pendingVehicle != null) {
						programModelHandleTimeout();
					}
				}
			}
		}

		if (_sendTXConfigToRXTimeoutTimeRemaining > 0f) {
			_sendTXConfigToRXTimeoutTimeRemaining = Math.max(0f, (_sendTXConfigToRXTimeoutTimeRemaining - timeElapsed));
			if (_sendTXConfigToRXTimeoutTimeRemaining == 0f) {
				MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "¶* retry #%d tx config write *", (_sendTXConfigToRXTimeoutRetries + 1)));

				if (_sendTXConfigToRXTimeoutRetries++ <= 3) {
					sendTXConfigToRX();
				} else {
					MainViewModel.instance.log(Log.INFO, TAG, "¶* too many retries for tx config write *");

					if (_pendingVehicle != null) {
						programModelHandleTimeout();
					}
				}
			}
		}

		if (_sendSetModelTypeToTXTimeoutTimeRemaining > 0f) {
			_sendSetModelTypeToTXTimeoutTimeRemaining = Math.max(0f, (_sendSetModelTypeToTXTimeoutTimeRemaining - timeElapsed));
			if (_sendSetModelTypeToTXTimeoutTimeRemaining == 0f) {
				MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "¶* retry #%d set model type write *", (_sendSetModelTypeToTXTimeoutRetries + 1)));

				if (_sendSetModelTypeToTXTimeoutRetries++ <= 3) {
					sendSetModelTypeToTX();
				} else {
					MainViewModel.instance.log(Log.INFO, TAG, "¶* too many retries for set model type write *");

					if (_pendingVehicle != null) {
						programModelHandleTimeout();
					}
				}
			}
		}

		if (_setSystemModeTimeoutTimeRemaining > 0f) {
			_setSystemModeTimeoutTimeRemaining = Math.max(0f, (_setSystemModeTimeoutTimeRemaining - timeElapsed));
			if (_setSystemModeTimeoutTimeRemaining == 0f) {
				if (_setSystemModeTimeoutRetries++ <= 3) {
					// Only CONFIG and RUN are resent. Any other pending mode lets the retries run
					// out quietly, with an error logged only if a mode is set.
					if (pendingSystemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
						setConfigMode();
					} else if (pendingSystemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN) {
						setRunMode();
					}
				} else {
					if (pendingSystemMode != null) {
						MainViewModel.instance.log(Log.ERROR, TAG, String.format("¶Unable to change to system mode %s", pendingSystemMode.name()));
					}
				}
			}
		}

		if (_deviceInfoRequestTimeoutTimeRemaining > 0f) {
			_deviceInfoRequestTimeoutTimeRemaining = Math.max(0f, (_deviceInfoRequestTimeoutTimeRemaining - timeElapsed));
			if (_deviceInfoRequestTimeoutTimeRemaining == 0f) {
				// There is no retry count here: the device info request is reissued once per
				// expiry.
				requestDeviceInfoNow();
			}
		}
	}

	// ----------------------------
	// Link Internals
	// ----------------------------

	private double _lastUpdateTime;
	/**
	 * Starts at zero, so the first update with the link up and the RX connected runs the check as
	 * soon as the elapsed time exceeds ten seconds.
	 */
	private double _lastRXActionCheckTime;

	private boolean _silentProgram;

	private void startCommLogging() {
		SharedPreferences sharedSettings = MainViewModel.instance.sharedSettings;
		// Logging is opt-in through this preference. When it is off, the list is left as it was.
		boolean bSaveCommData = sharedSettings.getBoolean("kKey_Testing_SaveCommData", false);
		if (!bSaveCommData) {
			return;
		}

		if (_commStrings != null) {
			_commStrings.clear();
		} else {
			_commStrings = new ArrayList<>();
		}

		// Tab-separated header. Each later line has to follow this column order to fit the .tsv
		// output.
		String line = "timestamp\tdirection\tlength\tcmdcode\tcmdname\tdecoded\tdata";
		_commStrings.add(line);
	}

	private void stopCommLogging() {
		if (_commStrings == null) {
			return;
		}

		if (!_commStrings.isEmpty()) {
			Date date = new Date();
			String dateStr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
			String logFilename = String.format("CommLog-%s.tsv.gz", dateStr);
			String logFilepath = MainViewModel.instance.getCommsFolderPath() + "/" + logFilename;

			try {
				FileOutputStream commLogFileStream = new FileOutputStream(logFilepath);
				GZIPOutputStream commLogZipStream = new GZIPOutputStream(commLogFileStream);

				for (String commLine : _commStrings) {
					// A failed line is recorded and skipped, so the rest of the log is still
					// written.
					try {
						commLine = commLine + "\n";
						commLogZipStream.write(commLine.getBytes(StandardCharsets.UTF_8));
					} catch (IOException ex) {
						ex.printStackTrace();
						FirebaseCrashlytics.getInstance().recordException(ex);
					}
				}

				try {
					commLogZipStream.flush();
					commLogFileStream.flush();

					// Closing the gzip stream first writes its trailer and also closes the file
					// stream, so the file's own close afterwards has no further effect. Closing
					// the file first would leave the archive without its trailer.
					commLogZipStream.close();
					commLogFileStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(ex);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(ex);
			}

			// Runs even when the write failed, so older logs still get a chance to upload.
			processCommLogs();
			_commStrings.clear();
		}

		// Null marks logging as off. startCommLogging creates a new list.
		_commStrings = null;
	}

	private ArrayList<String> _commStrings;

	private void processCommLogs()
	{
		// Uploads happen only in tester mode. Otherwise written logs stay in the folder.
		if (!MainViewModel.instance.testerMode())
		{
			return;
		}

		// Find any log files in the comm logs folder.
		String logsFolder = MainViewModel.instance.getCommsFolderPath();
		File directory = new File(logsFolder);
		ArrayList<File> files = new ArrayList<>();
		if (directory.isDirectory()) {
			File[] filesArray = directory.listFiles();
			if (filesArray != null) {
				for (File file : filesArray) {
					String filename = file.getName().toLowerCase();
					if (filename.endsWith(".tsv.gz") ||
							filename.endsWith(".tsv")) {
						files.add(file);
					}
				}
			}
		}

		MainViewModel.instance.log(Log.DEBUG, TAG, String.format(Locale.US, "Processing %d XML log files", files.size()));

		if (!files.isEmpty()) {
			// Sorted oldest first by modification time, so the oldest non-empty file is the one
			// uploaded, and empty files older than it are deleted on the way.
			Collections.sort(files, (lhs, rhs) -> Long.compare(lhs.lastModified(), rhs.lastModified()));
			for (File next : files) {
				if (next.length() > 0) {
					MainActivity mainActivity = MainViewModel.instance.getMainActivity();
					if (mainActivity != null) {
						mainActivity.runOnUiThread(() -> {
							Toast.makeText(mainActivity,
									String.format(Locale.US, "Uploading %s...", next.getName()),
									Toast.LENGTH_LONG).show();
						});
					}

					// Only one file is uploaded per call.
					new UploadOperation().execute(next.getName());
					// Stops after the first upload. Newer files wait for a later call.
					break;
				} else {
					// Delete empty files.
					next.delete();
				}
			}
		}
	}

	// ----------------------------
	// Message Related Management
	// ----------------------------

	public boolean sendMessage(GarmevelMessage message) {
		return sendMessage(message, null);
	}

	public boolean sendMessage(GarmevelMessage message, GarmevelMessage.GarmevelMessageHandler sender) {
		// This is an identity comparison. The one-argument overload passes a null sender, so it is
		// always refused while onlyAllowedSender is set.
		if ((onlyAllowedSender != null) && (sender != onlyAllowedSender)) {
			return false;
		}

		if ((transport != null) && (transport.isTransportAvailable())) {
			// Determine the payload type.
			if (message instanceof MessageNetwork) {
				MessageNetwork messageNetwork = (MessageNetwork)message;

				// Decide the TX compatible capability.
				boolean incompatibleTX = ((txVersion == null) || (txVersion.compare("5.0.25") < 0));
				// Decide the RX compatible capability.
				boolean incompatibleRX = GarmevelMessage.isLegacyRX(rxBoardType);

				// Retrieve the payload as a network message.
				MessageNetwork.DatagramHeader datagram = messageNetwork.getDatagramHeader();
				if (datagram == null) {
					MainViewModel.instance.log(Log.WARN, TAG, "Avoiding the transmission of a malformed network message");
					return false;
				}

				// Node type 14 is addressed to the link itself, node type 6 to the TX.
				if (datagram.destAddress.nodeType == 14) {
					// Looped back into the incoming queue without touching the transport or the
					// outgoing queue.
					_incomingMessageQueueLock.lock();
					_incomingMessageQueue.add(message);
					_incomingMessageQueueLock.unlock();
					return true;
				} else if (datagram.destAddress.nodeType == 6) {
					if (incompatibleTX) {
						// Programming should not be attempted where the TX is not provably compatible with programming
						MainViewModel.instance.log(Log.WARN, TAG, "Avoiding the transmission of a network message due to there not being a TX able to receive it");
						return false;
					}
				} else {
					if (incompatibleTX || incompatibleRX) {
						// Programming should not be attempted where the TX is not provably compatible with programming
						// Programming should not be attempted where the RX is legacy!!!
						MainViewModel.instance.log(Log.WARN, TAG, "Avoiding the transmission of a network message due to there not being an RX able to receive it");
						return false;
					}
				}
			}

			_outgoingMessageQueueLock.lock();
			_outgoingMessageQueue.add(message);
			_outgoingMessageQueueLock.unlock();

			outgoingMessageUpdateTimeout();

			return true;
		}

		MainViewModel.instance.log(Log.WARN, TAG, String.format(Locale.US, "sendMessage attempting while transport availability was down. command code: 0x%02X(%s)",
				message.commandCode, GarmevelMessage.CommandCode.fromCode(message.commandCode)));
		return false;
	}

	public void processIncomingMessage(GarmevelMessage message) {
		// Messages are only queued here, under the lock. They are not handed to handlers in this
		// method.
		if (message == null) return;

		MainViewModel.instance.log(Log.VERBOSE, TAG, String.format(Locale.US, "processIncomingMessage with code: 0x%02X(%s)",
				message.commandCode, GarmevelMessage.CommandCode.fromCode(message.commandCode)));
		_incomingMessageQueueLock.lock();
		_incomingMessageQueue.add(message);
		_incomingMessageQueueLock.unlock();
	}

	/**
	 * Register a handler for messages of the given class.
	 *
	 * @param handler the GarmevelMessageHandler
	 * @param cls     the message class
	 */
	public void addHandler(GarmevelMessage.GarmevelMessageHandler handler, Class<?> cls) {
		// Keyed by the fully qualified class name. A null cls throws before the lock is taken.
		String clsName = cls.getName();
		_handlerMapLock.lock();
		ArrayList<GarmevelMessage.GarmevelMessageHandler> handlerList = _handlerMap.get(clsName);
		if (handlerList != null) {
			// Registering the same handler twice for a class has no effect.
			if (!handlerList.contains(handler)) {
				handlerList.add(handler);
			}
		} else {
			handlerList = new ArrayList<>();
			handlerList.add(handler);
			_handlerMap.put(clsName, handlerList);
		}
		_handlerMapLock.unlock();
	}

	public void removeHandler(GarmevelMessage.GarmevelMessageHandler handler, Class<?> cls) {
		_handlerMapLock.lock();
		if (cls != null) {
			String clsName = cls.getName();
			ArrayList<GarmevelMessage.GarmevelMessageHandler> list = _handlerMap.get(clsName);
			if (list != null) {
				list.remove(handler);
			}
		} else {
			// More costly alternative to remove a handler from all collections
			for (String clsName : _handlerMap.keySet()) {
				if (clsName == null) continue;

				ArrayList<GarmevelMessage.GarmevelMessageHandler> list = _handlerMap.get(clsName);
				if ((list != null) && (!list.isEmpty())) {
					list.remove(handler);
				}
			}
		}
		_handlerMapLock.unlock();
	}

	public void removeHandler(GarmevelMessage.GarmevelMessageHandler handler) {
		removeHandler(handler, null);
	}

}
