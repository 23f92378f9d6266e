package com.garmevel.traxxaslink.bart;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageGetModelTypeResponse;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.MessageNewModelLinked;
import com.garmevel.traxxaslink.bart.message.MessageSwitchLinkResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLHWReceiver;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.StringUtil;
import com.garmevel.traxxaslink.util.Version;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Ties the transport, incoming message handling and notifications to the linked vehicle and
 * receiver, and keeps the discovery and model-selection state.
 */
public class Link  implements Transport.TransportLayerDelegate, GarmevelMessage.GarmevelMessageHandler, NotificationObserver {

    public TLVehicle vehicle;
    public boolean overrideTXValues;

    protected final String TAG = getClass().getSimpleName();
    private boolean _testingLink;

    /**
     * Discovery failure moves NotRequired to Required, and a later failed discovery message moves
     * Required to Notified when it posts the notification, so each failure episode posts only
     * once.
     */
    public enum ModelSelectionState {
        ModelSelectionNotRequired,
        ModelSelectionRequired,
        ModelSelectionNotified,
    };

    public String modelSelectionMessage;

    private boolean _linkAvailable;

    private boolean _rxConnected;

    private boolean _resetReceiver;

    private Handler _modelSelectionRequiredHandler;

    public ModelSelectionState modelSelectionState;

    public GarmevelMessage.BoardType txBoardType, rxBoardType;

    public Version rxVersion;

    /**
     * Copied from the model type response's allZeroes and allFs flags before discovery runs.
     */
    public boolean rxRevision0, rxRevisionFF;

    public TLHWReceiver receiver;

    /**
     * Returns true only when a vehicle was matched, adopted or created; on false with the RX
     * connected, it fills modelSelectionMessage and may require model selection.
     */
    private boolean doDiscoveryWithVersion(String modelVersion) {
        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Doing discovery with version: \"%s\"", modelVersion));

        MainViewModel.i.sendEventWithCategory("link", "model discovery", modelVersion, 0L);

        FirebaseCrashlytics.getInstance().setCustomKey("last_detected_modelversion", modelVersion);

        TLVehicle discoveredVehicle;

        discoveredVehicle = null;
        modelSelectionMessage = null;

        if (TLVehicleModel.modelVersionExists(modelVersion)) {
            // The model version is remapped only when the TX board is TQi3 and the RX board is
            // not, so the lookup below uses the substituted version.
            if (modelVersion.equals("8202100001")  && GarmevelMessage.isTQi3TX(this.txBoardType) && !GarmevelMessage.isTQi3RX(this.rxBoardType)) {
                MainViewModel.i.log(Log.INFO, TAG, "Discovered early K10 detected as TRX-4 Chassis Kit (8202100001), we will assume it is a K10 (9205100001)");
                modelVersion = "9205100001";
            }

            String guid;

            if (receiver != null) {
                guid = receiver.get_guid();
            } else {
                guid = null;
            }

            // An empty receiver GUID counts as no GUID, so only unlinked or new vehicles can
            // match.
            if (guid == null || guid.isEmpty()) {
                guid = null;
            } else {
                // Nine NUL characters each replaced by "00" give a string of eighteen '0'
                // characters.
                String zeroGUID = (new String(new char[9])).replace("\0", "00");

                // The stored GUID is "<modelVersion>:<receiver guid>", so one receiver linked with
                // different models maps to different vehicles.
                guid = String.format("%s:%s", modelVersion, guid);

                String emptyGUID = String.format("%s:%s", modelVersion, zeroGUID);

                // receiver is non-null here, because a non-empty guid only comes from it.
                if (this.receiver.get_guid().equals(zeroGUID)) {
                    discoveredVehicle = TLVehicle.vehicleWithGUID(emptyGUID); // find a vehicle stored under the all-zero receiver GUID and, if one exists, move it to the real GUID
                    if (discoveredVehicle != null) {
                        discoveredVehicle.set_guid(guid); // empty vehicle gets it's real guid assigned to it
                        discoveredVehicle.set_receiverObject(this.receiver);
                    }
                }
            }

            // The combined GUID lookup runs only if the zero-GUID path found nothing.
            if (discoveredVehicle == null && guid != null && !guid.isEmpty()) {
                discoveredVehicle = TLVehicle.vehicleWithGUID(guid);
            }

            if (discoveredVehicle == null) {
                MainViewModel.i.log(Log.INFO, TAG, "Unable to find match in existing warehoused vehicles.");

                boolean currentVehicleAcceptable = false;
                // The active vehicle is reused only if it has the detected model version, no
                // receiver and no GUID, so vehicles already linked elsewhere are never taken over.
                if (vehicle != null) {
                    currentVehicleAcceptable = true;
                }

                TLVehicleModel currentModel;
                if (currentVehicleAcceptable) {
                    currentModel = vehicle.get_model();
                    if (currentModel != null) {
                        // The current vehicle is accepted if its model matches the detected model,
                        // it has no receiver linked to it and it has no GUID set.
                        currentVehicleAcceptable = (modelVersion.equals(currentModel.get_version()) && (vehicle.get_receiver() == null && (vehicle.get_guid() == null || vehicle.get_guid().isEmpty())));
                    }
                }

                if (currentVehicleAcceptable) {
                    MainViewModel.i.log(Log.INFO, TAG, "The active vehicle in the app is an unlinked match for the discovered vehicle");
                    discoveredVehicle = vehicle;
                } else {
                    MainViewModel.i.log(Log.INFO, TAG, "The active vehicle is not a match for the discovered vehicle, so we will try to find any unlinked matches in all of our warehoused vehicles");

                    // The first stored vehicle with the same model version, no receiver and no
                    // GUID wins; entries with a null vehicle, model or version are skipped.
                    for (TLVehicle v : TLVehicle.allInstances()) {
                        if (v == null) {
                            continue;
                        }

                        currentModel = v.get_model();
                        if (currentModel == null) {
                            continue;
                        }

                        String m = currentModel.get_version();

                        if (m == null) {
                            continue;
                        }

                        String g = v.get_guid();

                        TLHWReceiver r = v.get_receiver();

                        // Skip any models that do not match the connected model

                        currentVehicleAcceptable = (modelVersion.compareTo(m) == 0);

                        // If the vehicle is acceptable thus far, check if its receiver is null (i.e., no receiver is linked to it) AND its guid is nil or empty
                        // and, if so, accept the vehicle.  Otherwise, rule it out.

                        if (currentVehicleAcceptable) {
                            currentVehicleAcceptable = currentVehicleAcceptable && (r == null && (g == null || g.isEmpty()));
                        }

                        if (currentVehicleAcceptable) {
                            MainViewModel.i.log(Log.INFO, TAG, "We were able to find a match in our list of unlinked warehoused vehicles.");
                            discoveredVehicle = v;
                            break;
                        }
                    }
                }

                if (discoveredVehicle == null) {
                    // A new vehicle is created only for a non-empty model version.
                    if (!modelVersion.isEmpty()) {
                        MainViewModel.i.log(Log.INFO, TAG, "We were unable to find any unlinked vehicle matches in our warehouse for the discovered vehicle. It looks like we have to try and create a completely new one.");

                        discoveredVehicle = TLVehicle.createVehicleWithModelVersion(modelVersion);
                    }

                    if (discoveredVehicle != null && discoveredVehicle.get_model() != null) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "We created a new vehicle w/ model version:%s", discoveredVehicle.get_model().get_version()));
                    }
                }

                // A found or created vehicle is added to the receiver and stamped with the
                // combined GUID, so the next discovery finds it at the GUID lookup.
                if (discoveredVehicle != null) {
                    if (this.receiver != null) {
                        this.receiver.add_vehiclesObject(discoveredVehicle);
                    }

                    if (guid != null && !guid.isEmpty()) {
                        discoveredVehicle.set_guid(guid);
                    }
                }
            } else {
                TLVehicleModel currentModel = discoveredVehicle.get_model();
                if (currentModel != null) {
                    MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Matched vehicle with version: \"%s\"", currentModel.get_version()));
                }
            }

            if (discoveredVehicle != null) {
                // It counts as the current vehicle only when both GUIDs are non-empty and equal;
                // otherwise setNewVehicle runs.
                boolean isCurrentVehicle = false;
                if (this.vehicle != null) {
                    String currentGuid = this.vehicle.get_guid();
                    String discoveredGuid = discoveredVehicle.get_guid();

                    if (currentGuid != null && !currentGuid.isEmpty() && discoveredGuid != null && !discoveredGuid.isEmpty()) {
                        isCurrentVehicle = currentGuid.equals(discoveredGuid);
                    }
                }

                // The receiver is attached before setNewVehicle, so the vehicle passed there
                // already carries it.
                if (this.receiver != null) {
                    discoveredVehicle.set_receiverObject(this.receiver);
                }

                if (!isCurrentVehicle) {
                    setNewVehicle(discoveredVehicle);
                }

                TLHWReceiver hwRxObject = discoveredVehicle.get_receiver();
                // A null or BRD_NONE RX board type leaves the stored receiver untouched.
                if (hwRxObject != null && this.rxBoardType != null && this.rxBoardType != GarmevelMessage.BoardType.BRD_NONE) {
                    // only do this when value is different

                    int boardId = this.rxBoardType.getVal();
                    if (boardId != hwRxObject.get_IDValue()) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Setting the RX board type of '%s' on the vehicle's RX reference", this.rxBoardType.name()));
                        hwRxObject.set_ID(boardId);
                    }

                    // ALWAYS set the RXBoardType AND ALWAYS Save managedObjectContext

                    hwRxObject.set_rxBoardType(this.rxBoardType.getVal());
                }

                // Changes are committed whenever a vehicle was found, even if nothing changed.
                ManagedObjectContext.sharedContext.commitChanges();
            }
        }

        if (discoveredVehicle == null) {
            MainViewModel.i.log(Log.ERROR, TAG, "WARNING: core data gave us a vehicle with a NULL or unknown model! There is no matching model in the database.");

            // Without a connected RX, a failed discovery leaves the selection message and state
            // unchanged.
            if (_rxConnected) {
                if (modelVersion != null && !modelVersion.isEmpty()) {
                    modelSelectionMessage = String.format(StringUtil.loc(R.string.ModelSelection_Message_ReceiverUnknownModel), modelVersion);

                    if (MainViewModel.i != null) {
                        MainViewModel.i.sendEventWithCategory("link", "unsupported model", modelVersion, null);
                    }

                    MainViewModel.i.log(Log.ERROR, TAG, String.format("Unknown model: %s", modelVersion));
                } else {
                    modelSelectionMessage = StringUtil.loc(R.string.ModelSelection_Message_ReceiverNotProgrammed);

                    if (MainViewModel.i != null) {
                        if (receiver != null) {
                            MainViewModel.i.sendEventWithCategory("link", "factory receiver", receiver.get_guid(), null);
                        } else {
                            MainViewModel.i.sendEventWithCategory("link", "factory receiver", "unknown", null);
                        }
                    }
                }

                // Only NotRequired advances, so a state already Required or Notified is not reset.
                if (modelSelectionState == ModelSelectionState.ModelSelectionNotRequired) {
                    modelSelectionState = ModelSelectionState.ModelSelectionRequired;
                }
            }
        }

        // In testing mode the link is made available whatever the discovery result.
        if (_testingLink) {
            setLinkAvailable(true);
        }

        if (discoveredVehicle != null)
            refreshSensors();

        return (discoveredVehicle != null);
    }

    /**
     * Receiver lookup happens here, before discovery, because doDiscoveryWithVersion reads
     * receiver.
     */
    private void doDiscoveryWithMessage(GarmevelMessage message) {
        MainViewModel.i.log(Log.INFO, TAG, "doDiscoverWithMessage called.");

        if (message instanceof MessageNewModelLinked) {
            MessageNewModelLinked modelMessage = (MessageNewModelLinked) message;

            String modelVersion = modelMessage.modelVersion();

            // The remap applies only when the RX reports a major version of 9 or higher.
            if (modelVersion.equals("9007100001") && rxVersion != null && rxVersion.major >= 9) {
                MainViewModel.i.log(Log.INFO, TAG, "We detected a legacy Hoss on a TQi 3 receiver, we will consider it a Stampede 4x4 VXL (90376-4)");
                modelVersion = "9037600001";
            }

            String rxGuid = modelMessage.guid();

            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "message rx guid = %s / existing rx guid = %s", rxGuid, receiver != null ? receiver.get_guid() : "[none]"));

            // An empty GUID clears receiver, so discovery cannot match by GUID.
            if (!rxGuid.isEmpty()) {
                receiver = TLHWReceiver.receiverForGUID(rxGuid);
            } else {
                receiver = null;
            }

            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "NEW Link to model version: %s", modelVersion));
            boolean success = doDiscoveryWithVersion(modelVersion);

            if (success) {
                // This model version marks the vehicle as legacy.
                if (modelVersion.equals("2218 -0001")) {
                    vehicle.set_legacy(true);
                }

                if (receiver != null) {
                    // grab the drive effect and channel setup from the txbrick, or push ours when overriding

                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (overrideTXValues) {
                                propagateDriveEffectAndChannelSetup();
                            } else {
                                fetchDriveEffectAndChannelSetup();
                            }
                        }
                    };

                    // Delay of 1 ms: the fetch or push runs on the Timer's own thread, not the
                    // caller's.
                    Timer timer = new Timer();
                    timer.schedule(timerTask, 1);
                }
            } else {
                MainViewModel.i.log(Log.WARN, TAG, "Warning: Unable to discover vehicle");

                // The notification is posted only on the first failure after discovery set
                // Required.
                if (modelSelectionState == ModelSelectionState.ModelSelectionRequired) {
                    modelSelectionState = ModelSelectionState.ModelSelectionNotified;

                    if (_modelSelectionRequiredHandler != null) {
                        // Pending callbacks are cleared before the handler is replaced, so at most
                        // one notification is waiting.
                        _modelSelectionRequiredHandler.removeCallbacksAndMessages(null);
                    }

                    if (MainViewModel.i != null) {
                        Context context = MainViewModel.i.getApplication();

                        _modelSelectionRequiredHandler = new Handler(context.getMainLooper());
                        // Posted on the main looper after 5000 ms.
                        _modelSelectionRequiredHandler.postDelayed(this::postModelSelectionNotification, 5000);
                    }
                }
            }
        } else if (message instanceof MessageGetModelTypeResponse) {
            MessageGetModelTypeResponse modelMessage = (MessageGetModelTypeResponse) message;

            String modelVersion = modelMessage.modelVersion;

            // Here the remap is only logged; modelVersion and the version passed to discovery stay
            // as reported.
            if (modelVersion.equals("9007100001") && rxVersion != null && rxVersion.major >= 9) {
                // legacy Hoss reported by an RX with version 9 or later

                MainViewModel.i.log(Log.INFO, TAG, "We detected a legacy Hoss on a TQi 3 receiver, we will consider it a Stampede 4x4 VXL (90376-4)");
            }

            rxRevision0 = modelMessage.allZeroes;
            rxRevisionFF = modelMessage.allFs;

            boolean success = doDiscoveryWithVersion(modelMessage.modelVersion); // do discovery after setting our state

            // Discovery has already run even when hasModel is false; the failure handling below
            // runs in either case.
            if (modelMessage.hasModel) {
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Received version \"%s\"", modelMessage.modelVersion));

                if (success) {
                    if (modelVersion.equals("2218 -0001")) {
                        vehicle.set_legacy(true);
                    }

                    if (receiver != null) {
                        // grab the drive effect and channel setup from the txbrick, or push ours when overriding

                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                if (overrideTXValues) {
                                    propagateDriveEffectAndChannelSetup();
                                } else {
                                    fetchDriveEffectAndChannelSetup();
                                }
                            }
                        };

                        Timer timer = new Timer();
                        timer.schedule(timerTask, 1);
                    }
                }
            } else {
                MainViewModel.i.log(Log.ERROR, TAG, "The transmitter can not provide us with modal information!!");
            }

            if (!success) {
                MainViewModel.i.log(Log.WARN, TAG, "Warning: Unable to discover vehicle!");

                if (modelSelectionState == ModelSelectionState.ModelSelectionRequired) {
                    modelSelectionState = ModelSelectionState.ModelSelectionNotified;

                    if (_modelSelectionRequiredHandler != null) {
                        _modelSelectionRequiredHandler.removeCallbacksAndMessages(null);
                    }

                    if (MainViewModel.i != null) {
                        Context context = MainViewModel.i.getApplication();

                        _modelSelectionRequiredHandler = new Handler(context.getMainLooper());
                        _modelSelectionRequiredHandler.postDelayed(this::postModelSelectionNotification, 5000);
                    }
                }
            }
        } else if (message instanceof MessageSwitchLinkResponse) {
            MessageSwitchLinkResponse slmessage = (MessageSwitchLinkResponse) message;

            // Any status of zero or more counts as good.
            String text = slmessage.status >= 0 ? "Received a good status for our TX switch request" : "Received a failed status for our TX switch request";
            MainViewModel.i.log(Log.INFO, TAG, text);
        } else {
            MainViewModel.i.log(Log.INFO, TAG, "Unhandled discovery message: "+ message.getClass().getSimpleName());
        }
    }

    public void factoryResetReceiver() {
        // Does nothing unless the RX is connected and the link is not yet available.
        if (!_linkAvailable && _rxConnected) {
            _resetReceiver = true;

            // The retry count and the 3.0 timeout are reset before config mode is requested.
            _setSystemModeTimeoutRetries = 0;
            _setSystemModeTimeoutTimeRemaining = 3.0;

            setConfigMode();
        }
    }

    private int _sendModelInfoCurrentIndex;
    private int _sendModelInfoNextIndex;
    private double _sendModelInfoToRXTimeoutTimeRemaining;
    private byte[] _sendModelInfoData;

    // Sends the next segment (at most 100 bytes) of the model info 1 data to the RX
    private void sendModelInfoToRX() {
        // Does nothing when no data is set or every byte has been sent.
        if (_sendModelInfoData == null) {
            return;
        }

        if (_sendModelInfoCurrentIndex >= _sendModelInfoData.length) {
            return;
        }

        int remaining = _sendModelInfoData.length - _sendModelInfoCurrentIndex;
        int maxWriteLength = 100;
        int packetLength = Math.min(maxWriteLength, remaining);
        // Index 250 gives packet number 2; this holds because the index moves in steps of 100.
        int packetNumber = _sendModelInfoCurrentIndex / maxWriteLength;

        byte[] packetData = Arrays.copyOfRange(_sendModelInfoData, _sendModelInfoCurrentIndex, +_sendModelInfoCurrentIndex + packetLength);

        MessageNetwork.RxNInfo_ReqRsp_t reqRsp = new MessageNetwork.RxNInfo_ReqRsp_t();

        // Every segment but the last is sent as Write_Continue; with 250 bytes, the 100- and
        // 100-byte segments continue and the 50-byte one is Write.
        if (remaining > packetLength) {
            reqRsp.command = MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue;
        } else {
            reqRsp.command = MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write;
        }

        reqRsp.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        reqRsp.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Mdb;
        reqRsp.packet_number = packetNumber;
        reqRsp.packet_length = packetLength;
        reqRsp.data = packetData;

        GarmevelMessage messageToSend = MessageNetwork.tsmrxV3InfoRequest(reqRsp);

        boolean success = sendMessage(messageToSend);

        // Only _sendModelInfoNextIndex advances here; _sendModelInfoCurrentIndex stays put, so
        // calling again without moving it resends the same segment. On failure no index or timeout
        // changes.
        if (success) {
            // Each successful send restarts the 3.0 timeout.
            _sendModelInfoToRXTimeoutTimeRemaining = 3.0;

            _sendModelInfoNextIndex = _sendModelInfoCurrentIndex + packetLength;

            // Rounds up: 250 bytes give (250 + 99) / 100 = 3 segments.
            int count = (_sendModelInfoData.length + maxWriteLength - 1) / maxWriteLength;

            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "¶* Sent model info 1 data segment %d of %d (%d bytes)", packetNumber + 1, count, packetLength));
        } else {
            MainViewModel.i.log(Log.WARN, TAG, "¶* Unable to send model info 1. Network unavailable?");
        }
    }

    private int _sendModelInfo2CurrentIndex;
    private int _sendModelInfo2NextIndex;
    private double _sendModelInfo2ToRXTimeoutTimeRemaining;
    private byte[] _sendModelInfo2Data;

    // Sends the next segment (at most 100 bytes) of the model info 2 data to the RX
    private void sendModelInfo2ToRX() {
        // Same segmenting as sendModelInfoToRX, but writes the Mdb2 object with its own index,
        // timeout and data fields.
        if (_sendModelInfo2Data == null) {
            return;
        }

        if (_sendModelInfo2CurrentIndex >= _sendModelInfo2Data.length) {
            return;
        }

        int remaining = _sendModelInfo2Data.length - _sendModelInfo2CurrentIndex;
        int maxWriteLength = 100;
        int packetLength = Math.min(maxWriteLength, remaining);
        int packetNumber = _sendModelInfo2CurrentIndex / maxWriteLength;

        byte[] packetData = Arrays.copyOfRange(_sendModelInfo2Data, _sendModelInfo2CurrentIndex, +_sendModelInfo2CurrentIndex + packetLength);

        MessageNetwork.RxNInfo_ReqRsp_t reqRsp = new MessageNetwork.RxNInfo_ReqRsp_t();

        if (remaining > packetLength) {
            reqRsp.command = MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write_Continue;
        } else {
            reqRsp.command = MessageNetwork.RxNInfo_Command_t.RxNInfo_Command_Write;
        }

        reqRsp.status = MessageNetwork.RxNInfo_Status_t.RxNInfo_Status_OK;
        reqRsp.object = MessageNetwork.RxNInfo_Object_t.RxNInfo_Object_Mdb2;
        reqRsp.packet_number = packetNumber;
        reqRsp.packet_length = packetLength;
        reqRsp.data = packetData;

        GarmevelMessage messageToSend = MessageNetwork.tsmrxV3InfoRequest(reqRsp);

        boolean success = sendMessage(messageToSend);

        if (success) {
            _sendModelInfo2ToRXTimeoutTimeRemaining = 3.0;

            // Only the next index advances; the current index is left for the caller to move.
            _sendModelInfo2NextIndex = _sendModelInfo2CurrentIndex + packetLength;

            int count = (_sendModelInfo2Data.length + maxWriteLength - 1) / maxWriteLength;

            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "¶* Sent model info 2 data segment %d of %d (%d bytes)", packetNumber + 1, count, packetLength));

        } else {
            MainViewModel.i.log(Log.WARN, TAG, "¶* Unable to send model info 2. Network unavailable?");
        }
    }

    private double _setSystemModeTimeoutTimeRemaining;
    private int _setSystemModeTimeoutRetries;
}
