package com.garmevel.traxxaslink.bart;
import android.widget.Toast;
import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.bart.message.MessageChannelSetupGetValueRequest;
import com.garmevel.traxxaslink.bart.message.MessageChannelSetupGetValueResponse;
import com.garmevel.traxxaslink.bart.message.MessageChannelSetupSetValueResponse;
import com.garmevel.traxxaslink.bart.message.MessageCompletionResponse;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectGetValueResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetDeviceInfoResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetModeResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetModelTypeRequest;
import com.garmevel.traxxaslink.bart.message.MessageGetModelTypeResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetRxGuidRequest;
import com.garmevel.traxxaslink.bart.message.MessageGetRxGuidResponse;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.MessageNewModelLinked;
import com.garmevel.traxxaslink.bart.message.MessageSetModelTypeResponse;
import com.garmevel.traxxaslink.bart.message.MessageSetSystemModeResponse;
import com.garmevel.traxxaslink.bart.message.MessageTestLoopbackResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.firmware.FirmwareVersionMonster;
import com.garmevel.traxxaslink.traxxasdb.TLChannelSetup;
import com.garmevel.traxxaslink.traxxasdb.TLHWReceiver;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.ByteBufferArray;
import com.garmevel.traxxaslink.util.GarmevelCRC;
import com.garmevel.traxxaslink.util.Version;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Link implements
		Transport.TransportLayerDelegate,
		GarmevelMessage.GarmevelMessageHandler,
		NotificationObserver {

	//PUBLIC INTERFACE
	public TLVehicle vehicle;
	public TLHWReceiver receiver;
	public GarmevelMessage.Mode lastKnownMode;
	public final ArrayList<String> textLogArray;
	/**
	 * Keys are "<source node type>-<bucket id>". Each bucket maps a wrap-extended transaction key
	 * to its data.
	 */
	private final HashMap<String, HashMap<Integer, byte[]>> _dataLogDict;
	/**
	 * Indexed by source node type. This counts how often that node's transaction id has dropped.
	 */
	private final int[] _transactionFlipCount;
	/**
	 * Indexed by source node type. This holds the last transaction id seen from that node.
	 */
	private final int[] _transactionLast;

	//MEMBER VARIABLES
	protected final String TAG = getClass().getSimpleName();
	private boolean _testingLink;
	private boolean _rxRadioConnected;
	private boolean _expConnected;
	private boolean _escConnected;
	private boolean _exp2Connected;
	private boolean _spsConnected;
	private boolean _spsInBootloader;

	public GarmevelMessage.SystemMode pendingSystemMode;
	public GarmevelMessage.SystemMode lastKnownSystemMode;
	public boolean firmwareUpdateRequired;

	/**
	 * Vehicle being programmed. It becomes the current vehicle once the model type is set, and is
	 * dropped on failure.
	 */
	private TLVehicle _pendingVehicle;
	private boolean _resetReceiver;
	private boolean _refreshInfoInRunMode;
	public long escFaultCount;
	public MessageNetwork.EscInfoResponse escInfoResponse;

	private int _sendModelInfoCurrentIndex;
	private int _sendModelInfoNextIndex;
	private byte[] _sendModelInfoData;
	private double _sendModelInfoToRXTimeoutTimeRemaining;
	private int _sendModelInfoToRXTimeoutRetries;

	private int _sendModelInfo2CurrentIndex;
	private int _sendModelInfo2NextIndex;
	private byte[] _sendModelInfo2Data;
	private double _sendModelInfo2ToRXTimeoutTimeRemaining;
	private int _sendModelInfo2ToRXTimeoutRetries;

	private double _sendSetModelTypeToTXTimeoutTimeRemaining;
	private int _sendSetModelTypeToTXTimeoutRetries;

	private int _sendTXConfigCurrentIndex;
	private int _sendTXConfigNextIndex;
	private byte[] _sendTXConfigData;
	private double _sendTXConfigToRXTimeoutTimeRemaining;
	private int _sendTXConfigToRXTimeoutRetries;

	private double _setSystemModeTimeoutTimeRemaining;
	private int _setSystemModeTimeoutRetries;

	private double _sendRXRadioInfoTimeoutTimeRemaining;
	private int _sendRXRadioInfoTimeoutRetries;
	/**
	 * When set, a finished TX config write returns to run mode instead of programming the TX.
	 */
	private boolean _silentProgram;

public Version txVersion;
public Version rxVersion;
public Version txRadioVersion;
public Version rxRadioVersion;
public Version auxVersion;
public Version expVersion;
public Version exp2Version;
public Version spsVersion;

public boolean exp2InDownloader;

public enum ModelSelectionState
	{
	ModelSelectionNotRequired,
	ModelSelectionRequired,
	ModelSelectionNotified,
	}
/**
 * Cleared to not-required once a pending vehicle is set after a model type write.
 */
public ModelSelectionState modelSelectionState;
public GarmevelMessage.BoardType txBoardType;
public GarmevelMessage.BoardType rxBoardType;
public GarmevelMessage.BoardType activeBoardType;
public GarmevelMessage.BoardType auxBoardType;


@Override
public void handleMessage(GarmevelMessage message) {
	if (message instanceof MessageCompletionResponse) {
		MessageCompletionResponse completionResponse = (MessageCompletionResponse)message;
		MainViewModel.i.log(4, TAG, String.format(Locale.US, "Response to completion command : %02x status : %d", completionResponse.commandCode, completionResponse.status));
		if (completionResponse.completedCommand == GarmevelMessage.CommandCode.TRX_CMD_SET_SYSTEM_MODE) {
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "¶Set system mode completion response. Status: %d", completionResponse.status));
			// Negative statuses are failures. A success with no recorded pending mode has nothing
			// to apply.
			if (completionResponse.status >= 0 && pendingSystemMode != null) {
				handleNewSystemMode(pendingSystemMode);
			} else {
				MainViewModel.i.log(5, TAG, " *** Failed To Set System Mode (Completion Response) *** ");
			}
		} else if (completionResponse.completedCommand == GarmevelMessage.CommandCode.TRX_CMD_SET_MODEL_TYPE) {
			//a TQi3 receiver counts as success whatever the status
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "¶Set model type completion response. Status: %d", completionResponse.status));
			// A TQi3 receiver counts as success whatever the status. The vehicle guid becomes
			// "<model version>:<receiver guid>" only when the receiver guid is known.
			if (completionResponse.status >= 0 || GarmevelMessage.isTQi3RX(rxBoardType))
				{
				MainViewModel.i.log(4, TAG, "¶We successfully set the model type ");
				if (_pendingVehicle != null) {
					MainViewModel.i.log(4, TAG, String.format(Locale.US, "¶We received a response to our request to get the model type and version. Status: %d", completionResponse.status));
					if (receiver != null && receiver.get_guid() != null) {
						String newDeviceID = String.format("%s:%s", _pendingVehicle.get_model().get_version(), receiver.get_guid());
						_pendingVehicle.set_guid(newDeviceID);
					}
					setNewVehicle(_pendingVehicle);
					modelSelectionState = ModelSelectionState.ModelSelectionNotRequired;
					_pendingVehicle = null;

					// Device info is read again once the system is back in run mode.
					_refreshInfoInRunMode = true;

				}

			}
			else {
				MainViewModel.i.log(5, TAG, String.format(Locale.US, "¶*** Failed To Set model type (Status: %d) *** ", completionResponse.status));
				this.alertModelTypeFailed();
			}

			// Both outcomes clear the set-model-type timer and give the set-system-mode request 3
			// with zero retries, so setRunMode starts with a fresh retry window.
			_sendSetModelTypeToTXTimeoutRetries = 0;
			_sendSetModelTypeToTXTimeoutTimeRemaining = 0;
			_setSystemModeTimeoutRetries = 0;
			_setSystemModeTimeoutTimeRemaining = 3;

			setRunMode();
		}
	} else if (message instanceof MessageSetModelTypeResponse) {
		MessageSetModelTypeResponse setModelTypeResponse = (MessageSetModelTypeResponse)message;
		// The handler is removed before checking for in-progress, so an in-progress status only
		// logs. The completion-response branch above handles the same command's completion.
		removeHandler(this, MessageSetModelTypeResponse.class);
		MainViewModel.i.log(4, TAG, String.format(Locale.US, "¶Set model type response. Status: %d", setModelTypeResponse.status));
		if (GarmevelMessage.TRXStatus.TRX_STATUS_IN_PROGRESS.getVal() == setModelTypeResponse.status) {
			MainViewModel.i.log(4, TAG, "¶Pending set mode type");
		} else {
			if (setModelTypeResponse.status >= 0 || GarmevelMessage.isTQi3RX(rxBoardType)) {
				MainViewModel.i.log(4, TAG, "¶We successfully set the model type ");
				if (_pendingVehicle != null) {
					MainViewModel.i.log(4, TAG, String.format(Locale.US, "¶We received a response to our request to get the model type and version. Status: %d", setModelTypeResponse.status));
					if (receiver != null && receiver.get_guid() != null) {
						String newDeviceID = String.format("%s:%s", _pendingVehicle.get_model().get_version(), receiver.get_guid());
						_pendingVehicle.set_guid(newDeviceID);
					}
					setNewVehicle(_pendingVehicle);
					modelSelectionState = ModelSelectionState.ModelSelectionNotRequired;
					_pendingVehicle = null;

					_refreshInfoInRunMode = true;
				}

			} else {
				MainViewModel.i.log(5, TAG, String.format(Locale.US, "¶*** Failed To Set model type (Status: %d) *** ", setModelTypeResponse.status));
				this.alertModelTypeFailed();
			}

			_sendSetModelTypeToTXTimeoutRetries = 0;
			_sendSetModelTypeToTXTimeoutTimeRemaining = 0;
			_setSystemModeTimeoutRetries = 0;
			_setSystemModeTimeoutTimeRemaining = 3;

			setRunMode();
		}
	} else if (message instanceof MessageSetSystemModeResponse) {
		MessageSetSystemModeResponse setSystemModeResponse = (MessageSetSystemModeResponse)message;
		if (setSystemModeResponse.newMode != null) {
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Response to setting the system mode: %s status: %d", setSystemModeResponse.newMode, setSystemModeResponse.status));
		} else {
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Response to setting the system mode with status: %d", setSystemModeResponse.status));
		}
		// A failed mode change drops any pending vehicle and receiver reset, which ends model
		// programming.
		if (setSystemModeResponse.status < 0) {
			MainViewModel.i.log(5, TAG, " *** Failed To Set System Mode (Set System Mode Response) *** ");
			_pendingVehicle = null;
			_resetReceiver = false;
		} else if (2 == setSystemModeResponse.status && setSystemModeResponse.newMode != null) {
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Pending system mode change to mode: %s", setSystemModeResponse.newMode.name()));
			pendingSystemMode = setSystemModeResponse.newMode;
		} else if (setSystemModeResponse.newMode != null) {
			handleNewSystemMode(setSystemModeResponse.newMode);
		}
	} else if (message instanceof MessageTestLoopbackResponse) {
		MessageTestLoopbackResponse testLoopback = (MessageTestLoopbackResponse)message;

		// Only an exact 0xAA loopback echo moves on to the accessory mode test.
		if (testLoopback.value == (byte)0xAA) {
			testAccessoryMode();
		}
	} else if (message instanceof MessageGetModeResponse) {
		MessageGetModeResponse modeResponse = (MessageGetModeResponse)message;
		// A response with no mode is treated as the main mode.
		if (modeResponse.mode == null) {
			modeResponse.mode = GarmevelMessage.Mode.TRX_MODE_MAIN;
		}
		MainViewModel.i.log(4, TAG, String.format(Locale.US, "Response received for the TX mode. The TX mode is %s", modeResponse.mode));
		// The mode is acted on only while the link is being tested.
		if (_testingLink) {
			lastKnownMode = modeResponse.mode;
			// A TX in the downloader still makes the link available, so the firmware update can
			// run.
			if (modeResponse.mode == GarmevelMessage.Mode.TRX_MODE_DNLD) {
				MainViewModel.i.log(5, TAG, "The TX is running the downloader. We need to update firmware to fix.");
				firmwareUpdateRequired = true;
				this.setLinkAvailable(true);
			} else {
				lastKnownSystemMode = GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN;
			}
			requestDeviceInfoNow();
		}
	} else if (message instanceof MessageGetDeviceInfoResponse) {
		MessageGetDeviceInfoResponse deviceInfoResponse = (MessageGetDeviceInfoResponse)message;
		removeHandler(this, MessageGetDeviceInfoResponse.class);
		MainViewModel.i.log(4, TAG, "txradio: Link received a device info response");
		TLVehicle currentVehicle = vehicle;
		TLHWReceiver hardwareReceiver = currentVehicle != null ? currentVehicle.get_receiver() : null;
		if (deviceInfoResponse.txDevice != null) {
			txBoardType = deviceInfoResponse.txDevice.deviceType;
			txVersion = deviceInfoResponse.txDevice.mainVersion;
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Device info received for TX: %s", txVersion.toString()));
			MainViewModel.i.sendEventWithCategory("link", "transmitter device info", txVersion.toString(), null);
		}
		if (deviceInfoResponse.rxDevice != null) {
			// A TQi3 receiver keeps its board type. Device info does not overwrite it.
			if(!GarmevelMessage.isTQi3RX(rxBoardType)) {
				this.setRxBoardType(deviceInfoResponse.rxDevice.deviceType);
				}

			rxVersion = deviceInfoResponse.rxDevice.mainVersion;

			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Device info received for RX: %s", rxVersion.toString()));
		}
		if (deviceInfoResponse.auxDevice != null) {
			auxVersion = deviceInfoResponse.auxDevice.mainVersion;
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Device info received for AUX: %s", auxVersion.toString()));
			MainViewModel.i.sendEventWithCategory("link", "aux device info", auxVersion.toString(), null);
		}
		String hardwareExpVersion = hardwareReceiver != null ? hardwareReceiver.get_expVersion() : null;
		// The EXP version comes from the stored receiver record, not from the response. An empty
		// stored string leaves expVersion unchanged.
		if (_expConnected && hardwareExpVersion != null && !hardwareExpVersion.isEmpty()) {
			expVersion = new Version(hardwareExpVersion);
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Device info received for EXP: %s", expVersion));
		}

		if (deviceInfoResponse.app_ver != null) {
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Device info received for TX: version: %s", deviceInfoResponse.app_ver));
		}
		if (deviceInfoResponse.receiver_ver != null) {
			MainViewModel.i.log(4, TAG, String.format(Locale.US, "Device info received for RX: version: %s", deviceInfoResponse.receiver_ver));
		}

		// Only a TX version above 0.0.0 continues discovery. Without an aux device the RX guid is
		// fetched first, and its response then asks for the model type.
		if (deviceInfoResponse.txDevice != null && deviceInfoResponse.txDevice.mainVersion.compare(new Version(0, 0, 0)) == 1) {
			if (deviceInfoResponse.auxDevice == null) {
				sendMessage(new MessageGetRxGuidRequest());
			} else {
				sendMessage(new MessageGetModelTypeRequest());
			}
		}
	} else if (message instanceof MessageGetRxGuidResponse) {
		MessageGetRxGuidResponse rxGuidResponse = (MessageGetRxGuidResponse)message;
		// The receiver is cleared first, so a missing or empty guid leaves no receiver from an
		// earlier link.
		receiver = null;
		if (rxGuidResponse.guid != null && !rxGuidResponse.guid.isEmpty()) {
			MainViewModel.i.log(4, TAG, "Received RX guid: " + rxGuidResponse.guid);
			receiver = TLHWReceiver.receiverForGUID(rxGuidResponse.guid);
		}
		sendMessage(new MessageGetModelTypeRequest());
	} else if (message instanceof MessageGetModelTypeResponse) {
		MessageGetModelTypeResponse modelTypeResponse = (MessageGetModelTypeResponse)message;
		// Discovery runs under this object's lock.
		synchronized (this) {
			doDiscoveryWithMessage(modelTypeResponse);
		}
	} else if (message instanceof MessageNewModelLinked) {
		MessageNewModelLinked newModelLinked = (MessageNewModelLinked)message;
		if (newModelLinked.status >= 0) {
			// Stage and finish boards become both the active and the aux board. RX boards set only
			// the active board. Device info is requested for any non-negative status, even an
			// unhandled board type.
			if (newModelLinked.boardType == GarmevelMessage.BoardType.BRD_STAGE || newModelLinked.boardType == GarmevelMessage.BoardType.BRD_FINISH) {
				activeBoardType = newModelLinked.boardType;
				auxBoardType = newModelLinked.boardType;
			} else if (GarmevelMessage.isRX(newModelLinked.boardType)) {
				activeBoardType = newModelLinked.boardType;
			} else {
				MainViewModel.i.log(5, TAG, String.format(Locale.US, "New model linked message received is unhandled board type: %s", newModelLinked.boardType != null ? newModelLinked.boardType.name() : "<unknown>"));
			}
			stageDeviceInfoRequest();
		}
	} else if (message instanceof MessageChannelSetupSetValueResponse) {
		MainViewModel.i.log(4, TAG, "Done sending channel setup values to the TX");
		removeHandler(this, MessageChannelSetupSetValueResponse.class);
		//post a notification
		MainViewModel.i.notificationCenter.postNotificationName("TLChannelSetupPropagatedNotification");
	} else if (message instanceof MessageNetwork) {
		MessageNetwork messageNetwork = (MessageNetwork)message;
		// Datagrams shorter than 10 bytes are dropped before any header is parsed.
		if (messageNetwork.transparentData == null || messageNetwork.transparentData.length < 10) {
			return;
		}
		MessageNetwork.DatagramHeader datagramHeader = messageNetwork.getDatagramHeader();
		MessageNetwork.NodeHeader nodeHeader = datagramHeader != null ? messageNetwork.getNodeHeader() : null;
		// Only datagrams addressed to node type 0xE are handled.
		if (nodeHeader != null && datagramHeader.destAddress.nodeType == 0xE) {
			if (nodeHeader.packetId == 0x8003) {
				MainViewModel.i.log(4, TAG, String.format(Locale.US, "textlog network message packet id: %d(0x%x) from node:%d", nodeHeader.packetId, nodeHeader.packetId, datagramHeader.sourceAddress.nodeType));
				MessageNetwork.TextLogRequest textLogRequest = messageNetwork.getTextLogRequest();
				// Empty text is neither stored nor posted.
				if (!textLogRequest.text.isEmpty()) {
					if (MainViewModel.i.testerMode()) {
						MainActivity ma = MainViewModel.i.getMainActivity();
						if (ma != null) {
							Toast.makeText(ma, textLogRequest.text, Toast.LENGTH_SHORT).show();
						}
					}

					textLogArray.add(textLogRequest.text);
					HashMap<String, Object> notificationDict = new HashMap<>();
					notificationDict.put("text", textLogRequest.text);
					MainViewModel.i.notificationCenter.postNotificationName("TLTextLogReceivedNotification", notificationDict);
				}
			} else if (nodeHeader.packetId == 0x8001) {
				MainViewModel.i.log(4, TAG, String.format(Locale.US, "datalog network message packet id: %d(0x%x) from node:%d", nodeHeader.packetId, nodeHeader.packetId, datagramHeader.sourceAddress.nodeType));
				MessageNetwork.DataLogRequest dataLogRequest = messageNetwork.getDataLogRequest();
				String nodeBucketKey = String.format(Locale.US, "%d-%d", datagramHeader.sourceAddress.nodeType, dataLogRequest.bucketId);
				HashMap<Integer, byte[]> dataLogEntry = _dataLogDict.get(nodeBucketKey);
				if (dataLogEntry == null) {
					dataLogEntry = new HashMap<>();
				}
				if (dataLogRequest.data.length > 0) {
					// Any drop in transaction id from the same source node counts as one wrap. An
					// equal id does not, so a repeated transaction overwrites its earlier entry
					// under the same key. The arrays are indexed by node type, so that value must
					// be within their length.
					if (_transactionLast[datagramHeader.sourceAddress.nodeType] > nodeHeader.transactionId) {
						_transactionFlipCount[datagramHeader.sourceAddress.nodeType]++;
					}
					_transactionLast[datagramHeader.sourceAddress.nodeType] = nodeHeader.transactionId;
					// The key extends the transaction id past its wrap. The multiplier 256 treats
					// the id as a one-byte counter that has wrapped once for each flip. Example:
					// the last id from this node was 250 and 3 arrives, so the flip count goes to
					// 1 and the key is 3 + 1 * 256 = 259.
					int transactionDictKey = nodeHeader.transactionId + _transactionFlipCount[datagramHeader.sourceAddress.nodeType] * 256;
					dataLogEntry.put(transactionDictKey, dataLogRequest.data);
				}
				// The bucket is stored even when the data is empty, so a node and bucket pair
				// exists after its first request.
				_dataLogDict.put(nodeBucketKey, dataLogEntry);
				MessageNetwork dataLogResponse = new MessageNetwork();
				ByteBufferArray bufferedReponse = new ByteBufferArray(255);
				// The sender's node type goes into the high nibble, so node 0xC becomes 0xC0. Byte
				// 3 carries 0xE the same way. The reply is therefore addressed back to the sender,
				// coming from the node the request was sent to.
				byte sourceByte = (byte)((datagramHeader.sourceAddress.nodeType & 0xF) << 4 & 0xFF);
				bufferedReponse.append(0);
				bufferedReponse.append(sourceByte);
				bufferedReponse.append(0);
				bufferedReponse.append((byte)0xE0);
				bufferedReponse.append(5);
				bufferedReponse.append(0);
				bufferedReponse.append(2);
				bufferedReponse.append(0x80);
				bufferedReponse.append(MessageNetwork.incrementSequenceNumberForNode(datagramHeader.sourceAddress.nodeType));
				bufferedReponse.append(nodeHeader.transactionId);
				bufferedReponse.append((byte)(dataLogRequest.bucketId & 0xFF));
				dataLogResponse.transparentData = bufferedReponse.toByteArray();
				// Index 5 holds a zero placeholder while the CRC8 is computed over the whole
				// 11-byte reply. The result then replaces that placeholder. Any byte changed after
				// this line makes the checksum stale.
				dataLogResponse.transparentData[5] = (byte)(GarmevelCRC.Crc8(0, dataLogResponse.transparentData) & 0xFF);
				// The acknowledgement is sent once and never retried.
				dataLogResponse.retryLimit = 0;
				sendMessage(dataLogResponse);
			} else {
				switch (datagramHeader.sourceAddress.nodeType) {
					case 0x2:
						switch (nodeHeader.packetId) {
							case 0x2: {
								MessageNetwork.Exp2InfoResponse infoResp = messageNetwork.getExp2InfoResponse();
								if (infoResp != null) {
									exp2Version = new Version(infoResp.fwMajor, infoResp.fwMinor, infoResp.fwIncremental);
									exp2Version.brd_type = GarmevelMessage.BoardType.BRD_GPS_EXP_2;
									exp2InDownloader = (infoResp.currentLoad == 1);
									setExp2Connected(true);
									FirmwareVersionMonster.sharedInstance().handleVersion(exp2Version,exp2InDownloader);
									FirmwareVersionMonster.sharedInstance().queueDeviceUpdateProcessing();
								}
								break;
							}
							case 0x5: {
								if (!_exp2Connected) {
									if (expVersion == null) {
										requestExp2Version();
									}
									this.setExp2Connected(true);
								}
								break;
							}
						}
						break;
					case 0x6: { //TX Radio bound packet
						if (nodeHeader.packetId == 0xC) {
							MessageNetwork.RadioInfoResponse radioInfoResponse = messageNetwork.getRadioInfoResponse();
							if (radioInfoResponse != null && radioInfoResponse.boardVariant == 2) {
								MainViewModel.i.log(4, TAG, String.format(Locale.US, "txradio: brd: %d (%d.%d.%d)", radioInfoResponse.boardVariant, radioInfoResponse.radioVersionMajor, radioInfoResponse.radioVersionMinor, radioInfoResponse.radioVersonIncremental));
								txRadioVersion = new Version(radioInfoResponse.radioVersionMajor, radioInfoResponse.radioVersionMinor, radioInfoResponse.radioVersonIncremental);
								txRadioVersion.brd_type = GarmevelMessage.BoardType.BRD_TX_CC2640_RADIO;
								FirmwareVersionMonster.sharedInstance().handleVersion(txRadioVersion,false);
								FirmwareVersionMonster.sharedInstance().queueDeviceUpdateProcessing();
							}
						}
						break;
					}
					case 0xB: { //SPS bound packet
						switch (nodeHeader.packetId) {
							case 0x02: { //SPSv2 info response
								MessageNetwork.Exp2InfoResponse spsV2InfoResponse = messageNetwork.getExp2InfoResponse();
								if (spsV2InfoResponse != null) {
									spsVersion = new Version(spsV2InfoResponse.fwMajor, spsV2InfoResponse.fwMinor, spsV2InfoResponse.fwIncremental);
									spsVersion.brd_type = GarmevelMessage.BoardType.BRD_SPS_V2;
									_spsInBootloader = (spsV2InfoResponse.currentLoad == 1);
									MainViewModel.i.log(2, TAG, String.format(Locale.US, "SPSv2 info received [version:%s / type: %s / in bootloader: %s]", spsVersion, spsVersion.brd_type.name(), _spsInBootloader ? "Yes" : "No"));
									setSpsConnected(true);
									FirmwareVersionMonster.sharedInstance().handleVersion(spsVersion, _spsInBootloader);
									FirmwareVersionMonster.sharedInstance().queueDeviceUpdateProcessing();
								}
								break;
							}
							case 0x110: //SPSv1 info response
								// An SPSv1 response is ignored once an SPS is connected, so it
								// cannot replace a v2 version.
								if (!_spsConnected) {

									MessageNetwork.SpsInfoResponse spsInfoResponse = messageNetwork.getSpsInfoResponse();
									if (spsInfoResponse != null) {
										spsVersion = new Version(spsInfoResponse.major, spsInfoResponse.minor, spsInfoResponse.incremental);
										spsVersion.brd_type = GarmevelMessage.BoardType.BRD_SPS;
										//SPS v1 does not report a bootloader state
										_spsInBootloader = false;
										MainViewModel.i.log(2, TAG, String.format(Locale.US, "SPSv1 info received [version:%s / type: %s / in bootloader: %s]", spsVersion, spsVersion.brd_type.name(), _spsInBootloader ? "Yes" : "No"));
										setSpsConnected(true);
										FirmwareVersionMonster.sharedInstance().handleVersion(spsVersion, _spsInBootloader);
										FirmwareVersionMonster.sharedInstance().queueDeviceUpdateProcessing();
									}
								}
								break;
						}
						break;
					}
					case 0xC: { //ESC bound packet
						switch (nodeHeader.packetId) {
							case 0x02:
								// Only the first ESC info with a non-zero board model is kept.
								// Later responses are ignored while one is stored.
								if (escInfoResponse == null) {
									MessageNetwork.EscInfoResponse escInfoResp = messageNetwork.getEscInfoResponse();
									if (escInfoResp != null && escInfoResp.boardModel != 0) {
										boolean first = escInfoResponse == null;
										escInfoResponse = escInfoResp;
										escFaultCount = escInfoResponse.faultCount;
										MainViewModel.i.log(4, TAG, String.format(Locale.US, "Received ESC info response. Model: %s / Firmware: %s", escInfoResponse.deviceType.name(), escInfoResponse.firmwareVer.toString()));
										if (first) {
											this.checkEscConnection();
										}
									}
								}
								break;
							case 0x04: {
								// Telemetry from a known ESC re-checks a connection that was
								// marked lost.
								if (!_escConnected && escInfoResponse != null) {
									MainViewModel.i.log(5, TAG, "Received ESC telemetry while it was considered disconnected");
									this.checkEscConnection();
								}
								// Telemetry also restores a v1 SPS that was seen before but is now
								// marked disconnected.
								if (_spsConnected == false && spsVersion != null && spsVersion.brd_type == GarmevelMessage.BoardType.BRD_SPS) {
									MainViewModel.i.log(5, TAG, "Received ESC telemetry when a SPS was previously detected, but the current SPS state is disconnected");
									setSpsConnected(true);
								}
								break;
							}
							case 0xFFFE: { //SPS boot response
								MessageNetwork.SpsBootResponse spsBootResponse = messageNetwork.getSpsBootResponse();
								if (spsBootResponse != null) {
									// Only status 1 is handled. A 0.0.0 version stands for the SPS
									// while it is in the bootloader.
									if (spsBootResponse.status == 1) { //in the bootloader
										spsVersion = new Version(0, 0, 0); //placeholder version while in the bootloader
										spsVersion.brd_type = GarmevelMessage.BoardType.BRD_SPS;
										_spsInBootloader = true;
										setSpsConnected(true);
										FirmwareVersionMonster.sharedInstance().handleVersion(spsVersion, _spsInBootloader);
										FirmwareVersionMonster.sharedInstance().queueDeviceUpdateProcessing();
									}
								}
								break;
							}
							default:
								break;
						}
						break;
					}
					case 0x5: {
						switch (nodeHeader.packetId) {
							case 0x01:
								//Request for ESC Version
								this.requestEscVersion();
								break;
							case 0x0C:
								//RX radio info response
								MessageNetwork.RadioInfoResponse radioInfoResponse = messageNetwork.getRadioInfoResponse();
								if (radioInfoResponse != null) {
									// Any radio info response stops the RX radio info retries.
									_sendRXRadioInfoTimeoutTimeRemaining = 0; //Rx Radio Info Has Responded
									_sendRXRadioInfoTimeoutRetries = 0;

									if (radioInfoResponse.boardVariant == 5) { //PENDING
										setRxBoardType(GarmevelMessage.BoardType.fromVal(radioInfoResponse.boardType_));
										if (rxBoardType != null) {
											MainViewModel.i.log(4, TAG, String.format(Locale.US, "Switching our RX device type from PENDING to %d", rxBoardType.getVal()));
											// true when the RX reports version 0.0.0
											boolean deviceBootModeFwZeroVersion = ((rxVersion != null) && (rxVersion.major == 0) && (rxVersion.minor == 0) && (rxVersion.inc == 0));
											FirmwareVersionMonster.sharedInstance().updatePendingRXBoardType(rxBoardType, deviceBootModeFwZeroVersion);
										}
									}

									if (MessageNetwork.isTIRadioWithV3RX(radioInfoResponse.boardVariant)) { //TSM-v3-RX
										setRxBoardType(radioInfoResponse.boardVariant == 3 ?
												GarmevelMessage.BoardType.BRD_TSM_RX_SW21073 : GarmevelMessage.BoardType.BRD_TSM_RX_SW21086);
										MainViewModel.i.log(4, TAG, String.format(Locale.US, "Switching our RX device type from PENDING to %d", rxBoardType.getVal()));
										boolean deviceBootModeFwZeroVersion = ((rxVersion != null) && (rxVersion.major == 0) && (rxVersion.minor == 0) && (rxVersion.inc == 0));
										FirmwareVersionMonster.sharedInstance().updatePendingRXBoardType(rxBoardType, deviceBootModeFwZeroVersion);

									}

									// The RX radio version is recorded once per connection.
									// Cypress radios and TI radios with a v3 host are not recorded
									// here.
									if (!_rxRadioConnected && !MessageNetwork.isCypressRadio(radioInfoResponse.boardVariant) && !MessageNetwork.isTIRadioWithV3Host(radioInfoResponse.boardVariant)) {

										MainViewModel.i.log(4, TAG, String.format(Locale.US, "rxradio: brd: %d (%d.%d.%d)", radioInfoResponse.boardVariant, radioInfoResponse.radioVersionMajor, radioInfoResponse.radioVersionMinor, radioInfoResponse.radioVersonIncremental));
										rxRadioVersion = new Version(radioInfoResponse.radioVersionMajor, radioInfoResponse.radioVersionMinor, radioInfoResponse.radioVersonIncremental);
										rxRadioVersion.brd_type = GarmevelMessage.BoardType.BRD_RX_CC2640_RADIO;

										_rxRadioConnected = true;

										FirmwareVersionMonster.sharedInstance().handleVersion(rxRadioVersion, false);
										FirmwareVersionMonster.sharedInstance().queueDeviceUpdateProcessing();
									}
								}
								break;
							case 0x1A:
								// Write responses are handled only while a vehicle is being
								// programmed.
								if (_pendingVehicle != null) {
									MessageNetwork.RxNInfo_ReqRsp_t rxNinfoReqRsp = messageNetwork.getRxNInfo_ReqRsp();
									MainViewModel.i.log(4, TAG, String.format(Locale.US, "¶<- response (command: %s / status: %s / object: %s / packet number: %d / packet length: %d)", rxNinfoReqRsp.command != null ? rxNinfoReqRsp.command.name() : "unknown", rxNinfoReqRsp.status != null ? rxNinfoReqRsp.status.name() : "unknown", rxNinfoReqRsp.object != null ? rxNinfoReqRsp.object.name() : "unknown", rxNinfoReqRsp.packet_number, rxNinfoReqRsp.packet_length));
									if (rxNinfoReqRsp.object == MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Mdb) {
										if (rxNinfoReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write || rxNinfoReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue) {
											MainViewModel.i.log(4, TAG, String.format("¶* model info 1 write response (%s) *", rxNinfoReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue ? "continue" : "last"));
											if (rxNinfoReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK || rxNinfoReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK_Continue) {
												// The index advances only on an OK status. On a
												// timeout the same chunk is sent again from the
												// unchanged current index.
												_sendModelInfoCurrentIndex = _sendModelInfoNextIndex;
												// OK_Continue means the receiver wants the next
												// chunk now. The chunk is queued on the UI thread
												// with a fresh 2-unit timer.
												if (rxNinfoReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK_Continue) {
													_sendModelInfoToRXTimeoutTimeRemaining = 2;
													_sendModelInfoToRXTimeoutRetries = 0;
													MainActivity ma = MainViewModel.i.getMainActivity();
													if (ma != null) {
														ma.runOnUiThread(this::sendModelInfoToRX);
													}
												}
												// The transfer is complete once the acknowledged
												// index reaches the data length. The state is
												// cleared so a later transfer starts at zero.
												if (_sendModelInfoCurrentIndex >= _sendModelInfoData.length) {
													_sendModelInfoToRXTimeoutTimeRemaining = 0;
													_sendModelInfoNextIndex = 0;
													_sendModelInfoCurrentIndex = 0;
													_sendModelInfoData = null;
													MainViewModel.i.log(4, TAG, "¶* model info 1 write completed *");
													if (_pendingVehicle != null) {
														//app versions below 10 skip model info 2 and program the TX directly
														Version appVersion = new Version(MainViewModel.i.appVersionBase);
														// App versions below 10 skip model info 2 and
														// program the TX directly. Otherwise the chain runs
														// model info 1, then model info 2, then TX config.
														if(appVersion.compare("10") >= 0) {
															_sendModelInfo2ToRXTimeoutRetries = 0;
															_sendModelInfo2ToRXTimeoutTimeRemaining = 3;
															_sendModelInfo2CurrentIndex = 0;
															_sendModelInfo2NextIndex = 0;
															MainActivity ma = MainViewModel.i.getMainActivity();
															if (ma != null) {
																ma.runOnUiThread(this::sendModelInfo2ToRX);
															}
														}
														else
															programVehicleToTX();
													}
												}
												return;
											}
										}
										// Any other command or status aborts the whole programming
										// chain. This transfer's timer is cleared and the system
										// is returned to run mode.
										alertModelTypeFailed();
										_sendModelInfoToRXTimeoutRetries = 0;
										_sendModelInfoToRXTimeoutTimeRemaining = 0;
										_setSystemModeTimeoutRetries = 0;
										_setSystemModeTimeoutTimeRemaining = 3;
										setRunMode();
									} else if (rxNinfoReqRsp.object == MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Mdb2) {
										if (rxNinfoReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write) {
											MainViewModel.i.log(4, TAG, "¶* model info 2 write response *");
											if (rxNinfoReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK) {
												_sendModelInfo2CurrentIndex = _sendModelInfo2NextIndex;
												if (_sendModelInfo2CurrentIndex >= _sendModelInfo2Data.length) {
													_sendModelInfo2ToRXTimeoutTimeRemaining = 0;
													_sendModelInfo2NextIndex = 0;
													_sendModelInfo2CurrentIndex = 0;
													_sendModelInfo2Data = null;
													MainViewModel.i.log(4, TAG, "¶* model info 2 write completed *");
													if (_pendingVehicle != null) {
														_sendTXConfigToRXTimeoutRetries = 0;
														_sendTXConfigToRXTimeoutTimeRemaining = 3;
														_sendTXConfigCurrentIndex = 0;
														_sendTXConfigNextIndex = 0;
														MainActivity ma = MainViewModel.i.getMainActivity();
														if (ma != null) {
															ma.runOnUiThread(this::sendTXConfigToRX);
														}
													}
												}
												return;
											}
										}
										alertModelTypeFailed();
										_sendModelInfo2ToRXTimeoutRetries = 0;
										_sendModelInfo2ToRXTimeoutTimeRemaining = 0;
										_setSystemModeTimeoutRetries = 0;
										_setSystemModeTimeoutTimeRemaining = 3;
										setRunMode();
									} else if (rxNinfoReqRsp.object == MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_TXBlob) {
										if (rxNinfoReqRsp.command == MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write) {
											MainViewModel.i.log(4, TAG, String.format(Locale.US, "¶* tx config write response (status:%d) *", rxNinfoReqRsp.status.getVal()));
											if (rxNinfoReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK) {
												_sendTXConfigCurrentIndex = _sendTXConfigNextIndex;
												if (_sendTXConfigCurrentIndex >= _sendTXConfigData.length) {
													_sendTXConfigToRXTimeoutTimeRemaining = 0;
													_sendTXConfigNextIndex = 0;
													_sendTXConfigCurrentIndex = 0;
													_sendTXConfigData = null;
													MainViewModel.i.log(4, TAG, "¶* tx config write completed *");
													if (_pendingVehicle != null) {
														MainActivity ma = MainViewModel.i.getMainActivity();
														// Silent programming stops after the TX config and
														// never programs the TX. The receiver's EXP version
														// is cleared to "", which makes later device info
														// skip building expVersion.
														if (_silentProgram) {
															_silentProgram = false;
															_pendingVehicle = null;
															TLHWReceiver currentReceiver = this.vehicle.get_receiver();
															if (currentReceiver != null) {
																currentReceiver.set_expVersion("");
															}
															MainViewModel.i.log(4, TAG, "¶* done with silent programming *");
															if (ma != null) {
																ma.runOnUiThread(this::setRunMode);
															}
														} else {
															if (ma != null) {
																ma.runOnUiThread(this::programVehicleToTX);
															}
														}
													}
												}
												return;
											}
											// The Max status ends handling without the failure
											// path, so this transfer's timer keeps running.
											if (rxNinfoReqRsp.status == MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_Max) {
												return;
											}
										}
										alertModelTypeFailed();
										_sendTXConfigToRXTimeoutRetries = 0;
										_sendTXConfigToRXTimeoutTimeRemaining = 0;
										_setSystemModeTimeoutRetries = 0;
										_setSystemModeTimeoutTimeRemaining = 3;
										setRunMode();
									}
								}
								break;
							default:
								break;
						}
					}
					break;
					default:
						break;
				}
			}
		}
	} else if (message instanceof MessageDriveEffectGetValueResponse) {
		MessageDriveEffectGetValueResponse driveEffectGetValueResponse = (MessageDriveEffectGetValueResponse)message;

		TLVehicle currentVehicle = vehicle;
		TLVehicleModel vehicleModel = currentVehicle != null ? currentVehicle.get_model() : null;
		if (vehicleModel != null) {
			for (GarmevelMessage.DriveEffect  key : driveEffectGetValueResponse.settingsDict.keySet()) {
				Integer value = driveEffectGetValueResponse.settingsDict.get(key);
				// Keys without a value are skipped.
				if (value == null) {
					continue;
				}
				float realValue = (float)value;
				MainViewModel.i.log(4, TAG, String.format(Locale.US, "Received %s value: %d", key.toString(), value));
				switch (key) {
					case TRX_DRVEFF_THROTTLE_EXPO: {
						vehicleModel.set_throttleSensitivity(realValue);
						break;
					}
					case TRX_DRVEFF_STEERING_EXPO: {
						vehicleModel.set_steeringPercent(realValue);
						break;
					}
					case TRX_DRVEFF_THROTTLE_TRIM: {
						vehicleModel.set_throttleTrim(realValue);
						break;
					}
					case TRX_DRVEFF_BRAKING_PCT: {
						vehicleModel.set_brakingPercent(realValue);
						break;
					}
					case TRX_DRVEFF_STEERING_PCT: {
						vehicleModel.set_steeringPercent(realValue);
						break;
					}
					case TRX_DRVEFF_STABILITY: {
						vehicleModel.set_stabilityPercent(realValue);
						break;
					}
				}
			}
		}

		// Fewer than 5 values in one response keep the handler registered and post no
		// notification.
		if (driveEffectGetValueResponse.settingsDict.size() >= 5) {
			removeHandler(this, MessageDriveEffectGetValueResponse.class);
			//post a notification
			MainViewModel.i.notificationCenter.postNotificationName("TLDriveEffectsFetchedNotification");
		}
	} else if (message instanceof MessageChannelSetupGetValueResponse) {
		MessageChannelSetupGetValueResponse channelSetupGetValueResponse = (MessageChannelSetupGetValueResponse)message;

		TLVehicle currentVehicle = vehicle;
		TLVehicleModel vehicleModel = currentVehicle != null ? currentVehicle.get_model() : null;
		if (vehicleModel != null) {
			// Every setting id is checked. Ids missing from the response are skipped.
			for (GarmevelMessage.ChannelSettingId key : GarmevelMessage.ChannelSettingId.values()) {
				Integer value = channelSetupGetValueResponse.settingValues.get(key);
				if (value == null) {
					continue;
				}
				float realValue = (float)value;
				MainViewModel.i.log(4, TAG, String.format(Locale.US, "Received %s value: %d", key.toString(), value));
				vehicleModel.setChannelValue(TLChannelSetup.convertBARTValue(realValue, key), key, channelSetupGetValueResponse.channelSetupId);
			}
		}
		removeHandler(this, MessageChannelSetupGetValueRequest.class);
	} else {
		// Any unmatched message is only logged with its command code.
		MainViewModel.i.log(5, TAG, String.format(Locale.US, "Received unhandled message: %02X aka %s", message.commandCode, GarmevelMessage.CommandCode.fromCode(message.commandCode)));
	}
}

}
