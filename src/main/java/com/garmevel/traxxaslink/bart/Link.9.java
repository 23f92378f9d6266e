package com.garmevel.traxxaslink.bart;

import android.util.Log;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.bart.message.MessageChannelSetupGetValueRequest;
import com.garmevel.traxxaslink.bart.message.MessageChannelSetupGetValueResponse;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectGetValueRequest;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectGetValueResponse;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.handlers.DriveEffectsHandler;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLChannelSetup;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffect;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffectSetting;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.Version;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Link state for one transport: tracks which components are connected, keeps one timer per
 * telemetry stream, and moves drive effect and channel setup values between the model and the
 * device. Each timer task locks on this instance before reading the state.
 */
public class Link implements Transport.TransportLayerDelegate, GarmevelMessage.GarmevelMessageHandler, NotificationObserver {
	protected final String TAG = this.getClass().getSimpleName();
	public final Transport transport;
	private boolean _linkAvailable;
	private boolean _testingLink;

	// Connection state of the individual components
	private boolean _spsConnected;
	private boolean _spsInBootloader;
	public Version spsVersion;
	private boolean _exp2Connected;
	public Version exp2Version;
	private boolean _escConnected;
	private boolean _escInDownloader;
	private boolean _rxConnected;
	public GarmevelMessage.BoardType rxBoardType;
	public TLVehicle vehicle;
	public GarmevelMessage.SystemMode pendingSystemMode;
	public DriveEffectsHandler driveEffectsHandler;
	public boolean switchViewShowing;
	private Timer _exp2TelemetryRequestTimer;
	private Timer _escTelemetryRequestTimer;
	private Timer _rxTelemetryExtraRequestTimer;
	public boolean firmwareUpdateRequired;
	public GarmevelMessage.SystemMode lastKnownSystemMode;


	/**
	 * True only when the link is available, no link test is running, and the given component is
	 * present.
	 */
	private boolean linkReadyForDevice(boolean hasDevice) {
		// Assume link is ready if link available, testing is not active, and the given component is present
		return _linkAvailable && !_testingLink && hasDevice;
	}

	private void startRxTelemetryExtraStream() {
		closeTimer(_rxTelemetryExtraRequestTimer);
		if (!linkReadyForDevice(_rxConnected)) {
			return;
		}
		TimerTask requestTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (Link.this) {
					// This runs on the timer thread and may fire after the link or receiver went
					// away, so readiness is checked again under the lock.
					if (!linkReadyForDevice(_rxConnected)) {
						return;
					}

					// Legacy receivers get no extra telemetry requests, but the timer keeps
					// running and checks again on each tick.
					if (GarmevelMessage.isLegacyRX(rxBoardType)) {
						return;
					}
					if (transport == null || !transport.isDelegate(Link.this)) {
						// Only send request if this link is the transport's delegate
						return;
					}

					// Interval in seconds: 0.1 on the high-speed telemetry screen when the switch
					// view is hidden, 2.0 on other screens except the firmware screen, and left at
					// 0 on the firmware screen.
					double interval = 0;
					if (onHighSpeedTelemetryScreen() && !switchViewShowing) {
						interval = 0.1;
					} else if (notOnFirmwareScreen()) {
						interval = 2.0;
					}

					if (Link.this.sendMessage(MessageNetwork.rxTelemStartRequest(interval))) {
						MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Requested TSM RX telemetry stream request (%1.2f second interval)...", interval));
					}
				}
			}
		};
		// closeTimer above must run before this, so at most one RX request timer exists at a time.
		_rxTelemetryExtraRequestTimer = new Timer(false);
		// First run after 1 ms, then every 2500 ms. The start request is sent again each time, so
		// a change of screen takes effect within 2.5 s. Stopping means closing this timer; the
		// tasks never cancel themselves.
		_rxTelemetryExtraRequestTimer.schedule(requestTask, 1, 2500);
	}

	private void stopRxTelemetryExtraStream() {
		// The timer is closed before the readiness check, so periodic start requests end even when
		// no stop message can be sent.
		closeTimer(_rxTelemetryExtraRequestTimer);
		if (!linkReadyForDevice(_rxConnected)) {
			return;
		}
		MainViewModel.i.log(Log.INFO, TAG, "Requesting RX extra telemetry data to stop streaming...");
		sendMessage(MessageNetwork.rxTelemStopRequest());
		sendMessage(MessageNetwork.rxTelemStopRequest());
	}

	private void startExp2TelemetryStream() {
		closeTimer(_exp2TelemetryRequestTimer);
		if (!linkReadyForDevice(_exp2Connected)) {
			return;
		}

		TimerTask requestTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (Link.this) {
					if (!linkReadyForDevice(_exp2Connected)) {
						return;
					}

					if (transport == null || !transport.isDelegate(Link.this)) {
						// Only send request if this link is the transport's delegate
						return;
					}

					double interval = 0;
					if (onHighSpeedTelemetryScreen() && !switchViewShowing) {
						interval = 0.1;
					} else if (notOnFirmwareScreen()) {
						interval = 2.0;
					}

					if (Link.this.sendMessage(MessageNetwork.exp2TelemStartRequest(interval))) {
						MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Requested Exp2 telemetry stream request (%1.2f second interval)...", interval));
					}
				}
			}
		};
		_exp2TelemetryRequestTimer = new Timer(false);
		// Same timing as the RX stream: 1 ms first delay, 2500 ms period.
		_exp2TelemetryRequestTimer.schedule(requestTask, 1, 2500);
		LinkLogger.logbookWrite("Starting EXP2 telemetry stream");
	}

	private void stopExp2TelemetryStream() {
		// The timer is closed and logged whether or not the stop message can be sent.
		closeTimer(_exp2TelemetryRequestTimer);
		LinkLogger.logbookWrite("Stopping EXP2 telemetry stream");
		if (!linkReadyForDevice(_exp2Connected)) {
			return;
		}
		MainViewModel.i.log(Log.INFO, TAG, "Requesting EXP2 telemetry data to stop streaming...");
		sendMessage(MessageNetwork.exp2TelemStopRequest());
		sendMessage(MessageNetwork.exp2TelemStopRequest());
	}

	private void startEscTelemetryStream() {
		closeTimer(_escTelemetryRequestTimer);
		if (!linkReadyForDevice(_escConnected)) {
			return;
		}
		TimerTask requestTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (Link.this) {
					if (!linkReadyForDevice(_escConnected)) {
						return;
					}

					if (transport == null || !transport.isDelegate(Link.this)) {
						// Only send request if this link is the transport's delegate
						return;
					}

					double interval = 0;
					if (onHighSpeedTelemetryScreen() && !switchViewShowing) {
						interval = 0.1;
					} else if (notOnFirmwareScreen()) {
						interval = 2.0;
					}

					if (Link.this.sendMessage(MessageNetwork.escTelemStartRequest(interval))) {
						MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Requested ESC telemetry stream request (%1.2f second interval)...", interval));
					}
				}
			}
		};
		_escTelemetryRequestTimer = new Timer(false);
		// Same timing as the RX stream: 1 ms first delay, 2500 ms period.
		_escTelemetryRequestTimer.schedule(requestTask, 1, 2500);
		LinkLogger.logbookWrite("Starting ESC telemetry stream");
	}

	private void stopEscTelemetryStream() {
		// The timer is closed and logged whether or not the stop message can be sent.
		closeTimer(_escTelemetryRequestTimer);
		LinkLogger.logbookWrite("Stopping ESC telemetry stream");
		if (!linkReadyForDevice(_escConnected)) {
			return;
		}
		MainViewModel.i.log(Log.INFO, TAG, "Requesting ESC telemetry data to stop streaming...");
		sendMessage(MessageNetwork.escTelemStopRequest());
		sendMessage(MessageNetwork.escTelemStopRequest());
	}



	public boolean isEscInDownloader() {
		return _escInDownloader;
	}

	public boolean isSpsInBootloader() {
		return _spsInBootloader;
	}

	public boolean isSpsConnected() {
		return _spsConnected;
	}

	public void setSpsConnected(boolean spsConnected) {
		// Returns early when the state is unchanged, so the log line and the status notification
		// are posted only on real transitions.
		if (_spsConnected == spsConnected) {
			return;
		}
		_spsConnected = spsConnected;
		if (spsConnected) {
			if (MainViewModel.i != null) {
				if (spsVersion != null) {
					MainViewModel.i.sendEventWithCategory("link", "sps connected", spsVersion.toString(), 0L);
				} else {
					MainViewModel.i.sendEventWithCategory("link", "sps connected", null, 0L);
				}
			}
			// firmwareUpdateRequired is set only if the bootloader flag was already true at
			// connect time. Nothing here clears it.
			if (_spsInBootloader) {
				firmwareUpdateRequired = true;
			}
		} else {
			// Version and bootloader state belong to the connected unit, so both are reset on
			// disconnect.
			spsVersion = null;
			_spsInBootloader = false;
		}
		MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "SPS connection status changed to '%s'.", spsConnected ? "connected" : "unconnected"));
		HashMap<String, Object> notificationData = new HashMap<>();
		notificationData.put("connected", spsConnected);
		MainViewModel.i.notificationCenter.postNotificationName("TLSpsStatusChangedNotification", notificationData);
	}

	public boolean isExp2Connected() {
		return _exp2Connected;
	}

	private void setExp2Connected(boolean exp2Connected) {
		// Returns early when the state is unchanged, so telemetry is started or stopped only once
		// per transition.
		if (_exp2Connected == exp2Connected) {
			return;
		}
		MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "EXP2 connection status changed to %s", (exp2Connected ? "connected" : "unconnected")));
		_exp2Connected = exp2Connected;
		if (exp2Connected) {
			// Sensors are refreshed before the telemetry stream starts.
			refreshSensors();
			startExp2TelemetryStream();
		} else {
			stopExp2TelemetryStream();
		}

		HashMap<String, Object> notificationData = new HashMap<>();
		notificationData.put("connected", exp2Connected);
		MainViewModel.i.notificationCenter.postNotificationName("TLExpanderStatusChangedNotification", notificationData);

		if (MainViewModel.i != null) {
			if (exp2Version != null) {
				MainViewModel.i.sendEventWithCategory("link", "expander 2.0 connected", exp2Version.toString(), null);
			} else {
				MainViewModel.i.sendEventWithCategory("link", "expander 2.0 connected", null, null);
			}
		}
	}

	private void requestEscVersion() {
		// No ESC info request is sent while a firmware update is required, while no receiver is
		// connected, or when the receiver is a legacy one.
		if (firmwareUpdateRequired) {
			return;
		}
		if (!_rxConnected) {
			// If we don't have a receiver connected, no need to send this.
			return;
		}
		if (GarmevelMessage.isLegacyRX(rxBoardType)) {
			return;
		}
		if (sendMessage(MessageNetwork.escInfoRequest())) {
			MainViewModel.i.log(Log.VERBOSE, TAG, "NetworkMsg: Sent ESC into request");
		}

	}

	/**
	 * Moves each old channel setup object into the model's per-setting values, then deletes it.
	 * Setup ids are walked in enum order and the loop stops at the first id without a setup.
	 */
	private void upgradeChannelSetupStorage() {
		if (vehicle == null) {
			return;
		}
		TLVehicleModel vehicleModel = vehicle.get_model();
		if (vehicleModel == null) {
			return;
		}

		GarmevelMessage.ChannelSetupId[] channelSetupIds = GarmevelMessage.ChannelSetupId.values();
		for (GarmevelMessage.ChannelSetupId channelSetupId : channelSetupIds) {
			TLChannelSetup channelSetup = vehicleModel.channelSetupForId(channelSetupId);
			// Each migrated setup is deleted, so on a later run the first id comes back null and
			// the loop ends at once.
			if (channelSetup == null) {
				// If we couldn't find a channelSetup for this ID, no need to check the remaining channels.
				break;
			}
			MainViewModel.i.log(Log.INFO, TAG, String.format("Harvesting the old channel setup value for channel id %s and placing it in the new storage location.", channelSetupId.name()));

			// The reversed flag is stored as a boolean and becomes 1.0 or 0.0 before BART
			// conversion, the same path the PWM values take.
			float reverseAsFloat = channelSetup.get_settingReversedValue() ? 1.0f : 0.0f;
			// Calculate the new properly converted value
			reverseAsFloat = TLChannelSetup.convertBARTValue(reverseAsFloat, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_REVERSED);
			vehicleModel.setChannelValue(reverseAsFloat, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_REVERSED, channelSetupId);

			// Calculate the new properly converted value
			float trimAsFloat = TLChannelSetup.convertBARTValue(channelSetup.get_settingTrimPWMValue(), GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_TRIM_PWM);
			vehicleModel.setChannelValue(trimAsFloat, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_TRIM_PWM, channelSetupId);

			// Calculate the new properly converted value
			float subtrimAsFloat = TLChannelSetup.convertBARTValue(channelSetup.get_settingSubTrimPWMValue(), GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_SUBTRIM_PWM);
			vehicleModel.setChannelValue(subtrimAsFloat, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_SUBTRIM_PWM, channelSetupId);

			// Calculate the new properly converted value
			float lowEndPtAsFloat = TLChannelSetup.convertBARTValue(channelSetup.get_settingLowEndPtPWMValue(), GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_LOW_ENDPT_PWM);
			vehicleModel.setChannelValue(lowEndPtAsFloat, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_LOW_ENDPT_PWM, channelSetupId);

			// Calculate the new properly converted value
			float hiEndPtAsFloat = TLChannelSetup.convertBARTValue(channelSetup.get_settingHighEndPtPWMValue(), GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_HIGH_ENDPT_PWM);
			vehicleModel.setChannelValue(hiEndPtAsFloat, GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_HIGH_ENDPT_PWM, channelSetupId);

			// Finally delete the existing object
			ManagedObjectContext.sharedContext.deleteObject(channelSetup);
		}
	}


	/**
	 * Pushes the active model's stored values into the drive effects handler.
	 */
	private void updateToActiveModelDriveEffects() {
		MainViewModel.i.log(Log.INFO, TAG, "Updated active drive effect values from active model");
		if (vehicle == null) {
			return;
		}
		TLVehicleModel activeModel = vehicle.get_model();
		if (activeModel == null) {
			return;
		}

		// Skip the effect currently assigned to an enabled multi-function knob
		class Pair {float value; GarmevelMessage.DriveEffect driveEffect;}
		Pair[] model = new Pair[] {
				new Pair(){{value = activeModel.get_brakingPercent();          driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_BRAKING_PCT;}},
				new Pair(){{value = activeModel.get_steeringSensitivity();     driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO;}},
				new Pair(){{value = activeModel.get_steeringPercent();          driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT;}},
				new Pair(){{value = activeModel.get_throttleSensitivity();     driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_EXPO;}},
				new Pair(){{value = activeModel.get_throttleTrim();             driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_TRIM;}},
				new Pair(){{value = activeModel.get_stabilityPercent();         driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY;}},
		};
		
		for (Pair pair : model)
		{
			// An effect assigned to the enabled multi-function knob is skipped, so loading the
			// model does not overwrite the knob's value.
			if (!driveEffectsHandler.MFKnobEnabled || driveEffectsHandler.MFKnobAssignedId != pair.driveEffect) {
				driveEffectsHandler.setValue(pair.value, pair.driveEffect, true);
			}
		}
	}
	
	public void saveActiveModelDriveEffects() {
		MainViewModel.i.log(Log.INFO, TAG, "Saving active drive effect values to active model");
		
		if (vehicle == null) {
			return;
		}
		TLVehicleModel model = vehicle.get_model();
		if (model == null) {
			return;
		}
		
		// settingName is passed to setAttributeValue, so each string must match the model
		// attribute for that effect.
		class Pair {GarmevelMessage.DriveEffect driveEffect; String settingName;}
		Pair[] pairs = new Pair[] {
			new Pair(){{driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT;         settingName="steeringPercent";}},
			new Pair(){{driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_BRAKING_PCT;          settingName="brakingPercent";}},
			new Pair(){{driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO;     settingName="steeringSensitivity";}},
			new Pair(){{driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_EXPO;     settingName="throttleSensitivity";}},
			new Pair(){{driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_TRIM;             settingName="throttleTrim";}},
			new Pair(){{driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY;         settingName="stabilityPercent";}},
		};
		
		for (Pair pair : pairs) {
			TLDriveEffect effect = TLDriveEffect.driveEffectForId(pair.driveEffect);
			// An effect or setting that cannot be found is skipped, and the remaining effects are
			// still saved.
			if (effect == null) {
				continue;
			}
			TLDriveEffectSetting setting = effect.driveEffectSetting();
			if (setting == null) {
				continue;
			}
			MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "%s = %g", pair.settingName, setting.get_realValue()));
			model.setAttributeValue(pair.settingName, setting.get_realValue());
		}
		// Committed once after the loop, even when every effect was skipped.
		ManagedObjectContext.sharedContext.commitChanges();
	}
	public void fetchDriveEffectAndChannelSetup()
	{
		// Values can't be fetched while a mode change is pending or while in config mode
		if (pendingSystemMode != null || lastKnownSystemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG)
		{
			MainViewModel.i.log(Log.WARN, TAG, "We can't fetch drive effects and channel setup in config mode");
			return;
		}

		MainViewModel.i.log(Log.INFO, TAG, "Fetching vehicle's drive effects and channel setup values from TX");

		if (!_linkAvailable) {
			return;
		}
		if (vehicle == null) {
			return;
		}
		if (vehicle.get_unique_id() == null) {
			return;
		}
		if (vehicle.get_model() == null) {
			return;
		}
		MainViewModel.i.log(Log.INFO, TAG, "Reading all drive effect and channel setup values from the TX...");
		if (!_linkAvailable) {
			return;
		}

		// Listen for responses
		addHandler(this, MessageDriveEffectGetValueResponse.class);
		addHandler(this, MessageChannelSetupGetValueResponse.class);

		// Fetch the current drive effect values
		GarmevelMessage.DriveEffect[] effects = new GarmevelMessage.DriveEffect[] {
				GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT,
				GarmevelMessage.DriveEffect.TRX_DRVEFF_BRAKING_PCT,
				GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO,
				GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_EXPO,
				GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_TRIM,
				GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY};

		for (GarmevelMessage.DriveEffect eff : effects) {
			MessageDriveEffectGetValueRequest msgGetDriveEffect = new MessageDriveEffectGetValueRequest(eff);
			// Requests go through the view model's current link rather than this instance, and are
			// dropped when no link is set there.
			if (MainViewModel.i != null && MainViewModel.i.link != null) {
				MainViewModel.i.link.sendMessage(msgGetDriveEffect);
			}
		}

		// Fetch the current channel setup values
		GarmevelMessage.ChannelSetupId[] ids = GarmevelMessage.ChannelSetupId.values();

		// One request per channel setup id, each asking for all settings of that channel at once.
		for (GarmevelMessage.ChannelSetupId id : ids) {
			MessageChannelSetupGetValueRequest msgGetSetting = new MessageChannelSetupGetValueRequest();
			msgGetSetting.channelSetupId = id;
			msgGetSetting.channelSettingId = GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_ALL;
			if (MainViewModel.i != null && MainViewModel.i.link != null) {
				MainViewModel.i.link.sendMessage(msgGetSetting);
			}
		}
	}

}
