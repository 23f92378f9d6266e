/*
 * Decodes the new device-status reply into public fields. From byte 4 the payload holds a two-byte
 * entry count, followed by four-byte key/value entries. valueForKey scans those entries for one
 * StatusKey, and setValuesForData calls it once per field before deriving voltages, flags and
 * device types. MainViewModel.instance and its link must be non-null during parsing, because the
 * transmitter board type is read from them.
 */
package com.garmevel.traxxaslink.bart.message;

import com.garmevel.traxxaslink.MainViewModel;

public class MessageGetNewDeviceStatusResponse extends GarmevelMessage {

	/**
	 * Each constant's ordinal is the numeric key matched on the wire, so TRX_TX_BATTERY_ADC is key
	 * 0 and TRX_RX_BATTERY_ADC is key 1. Inserting or reordering constants changes which entry
	 * every field reads.
	 */
	private enum StatusKey {
		TRX_TX_BATTERY_ADC,
		TRX_RX_BATTERY_ADC,
		TRX_RX_GPS_FIX,
		TRX_ACTIVE_LINK,
		TRX_RX_IS_CONNECTED,
		TRX_EXPANDER_IS_CONNECTED,
		TRX_LEGACY_VEHICLE_CONNECTED,
		TRX_CURRENT_MODE,
		TRX_CURRENT_NEUTRAL_POSITION,
		TRX_ALTERNATE_LINK_DEVICE_TYPE,
		TRX_ALTERNATE_BATTERY_ADC,
		TRX_STAGE_LOW_BATTERY,
		TRX_STAGE_LASER_TEMP,
		TRX_STAGE_OVER_TEMP,
		TRX_STAGE_FAN_ON,
		TRX_RACE_IN_PROGRESS,
		TRX_RACE_RESULTS_AVAILABLE,
		TRX_RESULT_CHANNEL_ENABLED,
		TRX_FINISH_BATTERY_ADC,
		TRX_FINISH_LOW_BATTERY,
		TRX_FINISH_LASER_TEMP,
		TRX_FINISH_OVER_TEMP,
		TRX_FINISH_FAN_ON,
		TRX_EXPANDER_ALARM_STATUS,
		TRX_LINK_SESSION_ID,
		TRX_DEV_STATUS_COUNT,
	}

	public int txBatteryADC;
	public int rxBatteryADC;
	public float rxBatteryVoltage;
	public int rxGPSFix;
	public BoardType rxDeviceType;
	public BoardType expDeviceType;
	public boolean legacyVehicleConnected;
	public BoardType altDeviceType;
	public int altBatteryADC;
	public float altBatteryVoltage;
	public BoardType activeDeviceType;
	public BoardType backgroundDeviceType;
	public int slotAlarm;
	public int sessionId;

	public boolean dtsStageLowBattery;
	public int dtsStageLaserTemperature;
	public boolean dtsStageOverTemperature;
	public boolean dtsStageFanOn;

	public boolean dtsRaceInProgress;
	public boolean dtsRaceResultsAvailable;
	public boolean dtsResultChannelEnabled;

	public int  dtsFinishBatteryADC;
	public float dtsFinishBatteryVoltage;
	public boolean dtsFinishLowBattery;
	public int dtsFinishLaserTemperature;
	public boolean dtsFinishOverTemperature;
	public boolean dtsFinishFanOn;

	public MessageGetNewDeviceStatusResponse()
	{
		super();
		sop = -86;
		commandCode = CommandCode.TRX_CMD_NEW_GET_DEV_STATUS.getCode();
		length = 7;
	}

	/**
	 * Returns the big-endian 16-bit value of the first entry whose key equals the ordinal of key.
	 * It returns 0 when the key is absent or the data has 6 bytes or fewer, so a missing key reads
	 * the same as a real 0. Each call scans the entries linearly from the start.
	 */
	private int valueForKey(StatusKey key, byte[] data)
	{
		int keyCount = 0;

		if (data.length > 6)
		{
			int keyi = key.ordinal();
			keyCount = (((data[4] << 8) & 0xFF00) | (data[5] & 0xFF)); // Read the number of keys.
			// A count larger than the bytes can hold is clamped. A 14-byte array fits (14 - 6) / 4
			// = 2 entries, so a count of 5 is read as 2, which keeps offset + 3 inside the array.
			if (keyCount > (data.length - 6)/4)  // Limit count to the entries that fit in the data.
			{
				keyCount = (data.length - 6)/4;
			}

			for (int index = 0; index < keyCount; index++)  // now Actual key-values.
			{
				int offset = 6 + (index*4);
				// The masks stop the high byte from sign-extending: bytes 0x01 0xF4 give 500, and
				// 0xFF 0xFF give 65535 rather than -1.
				int dataKey = ((data[offset] << 8) & 0Xff00) | (data[offset + 1] & 0XFF);
				int value = ((data[offset + 2] << 8) & 0XFF00)| (data[offset + 3] & 0xFF);
				if (dataKey == keyi)
				{
					return (value);
				}
			}

		}
		return (0);
	}

	@Override
	public void setValuesForData(byte[] data) {
		super.setValuesForData(data);

		// Get battery levels
		txBatteryADC = valueForKey(StatusKey.TRX_TX_BATTERY_ADC, data);
		rxBatteryADC = valueForKey(StatusKey.TRX_RX_BATTERY_ADC, data);
		if (isTQi3TX(MainViewModel.instance.link.txBoardType))
		{
			// Swap the RX battery ADC bytes for a TQi3 transmitter
			rxBatteryADC = swap((short) rxBatteryADC);
		}
		// Scales the raw reading by 32274 / 696320, so a reading of 1000 gives about 46.35. The
		// TQi3 swap above must run first so the scale applies to the reordered value.
		rxBatteryVoltage = ((float) rxBatteryADC * 32274.0F) / 696320.0F;
		rxGPSFix = valueForKey(StatusKey.TRX_RX_GPS_FIX, data);

		// Get connected device status
		rxDeviceType = BoardType.fromVal(valueForKey(StatusKey.TRX_RX_IS_CONNECTED, data));
		expDeviceType = BoardType.fromVal(valueForKey(StatusKey.TRX_EXPANDER_IS_CONNECTED, data));

		altDeviceType = BoardType.fromVal(valueForKey(StatusKey.TRX_ALTERNATE_LINK_DEVICE_TYPE, data));
		activeDeviceType = BoardType.fromVal(valueForKey(StatusKey.TRX_ACTIVE_LINK, data));
		// This picks the link that is not active: the alternate type when the active type equals
		// the RX type, otherwise the RX type. It runs before the final check resets rxDeviceType
		// and activeDeviceType, so it uses the received values.
		backgroundDeviceType = activeDeviceType == rxDeviceType ? altDeviceType : rxDeviceType;

		int lvc = valueForKey(StatusKey.TRX_LEGACY_VEHICLE_CONNECTED, data);
		legacyVehicleConnected = lvc > 0;

		altBatteryADC = valueForKey(StatusKey.TRX_ALTERNATE_BATTERY_ADC, data);
		// Divides by 1023, so 1023 gives 1.0; the finish battery voltage uses the same scale.
		altBatteryVoltage = altBatteryADC/1023.0F;
		dtsStageLowBattery =  valueForKey(StatusKey.TRX_STAGE_LOW_BATTERY, data) > 0;
		dtsStageLaserTemperature = valueForKey(StatusKey.TRX_STAGE_LASER_TEMP, data);
		dtsStageOverTemperature = valueForKey(StatusKey.TRX_STAGE_OVER_TEMP, data) > 0;
		dtsStageFanOn = valueForKey(StatusKey.TRX_STAGE_FAN_ON, data) > 0;

		dtsRaceInProgress = valueForKey(StatusKey.TRX_RACE_IN_PROGRESS, data) > 0;
		dtsRaceResultsAvailable = valueForKey(StatusKey.TRX_RACE_RESULTS_AVAILABLE, data) > 0;
		dtsResultChannelEnabled = valueForKey(StatusKey.TRX_RESULT_CHANNEL_ENABLED, data) > 0;

		dtsFinishBatteryADC = valueForKey(StatusKey.TRX_FINISH_BATTERY_ADC, data);
		dtsFinishBatteryVoltage = dtsFinishBatteryADC/1023.0F;
		dtsFinishLowBattery =  valueForKey(StatusKey.TRX_FINISH_LOW_BATTERY, data) > 0;;
		dtsFinishLaserTemperature = valueForKey(StatusKey.TRX_FINISH_LASER_TEMP, data);
		dtsFinishOverTemperature = valueForKey(StatusKey.TRX_FINISH_OVER_TEMP, data) > 0;
		dtsFinishFanOn = valueForKey(StatusKey.TRX_FINISH_FAN_ON, data) > 0;;

		slotAlarm = valueForKey(StatusKey.TRX_EXPANDER_ALARM_STATUS, data);

		sessionId = valueForKey(StatusKey.TRX_LINK_SESSION_ID, data);

		// A legacy RX behind a TQi3 TX is reported as no device
		if (isTQi3TX(MainViewModel.instance.link.txBoardType) && isLegacyRX(rxDeviceType))
		{
			rxDeviceType = activeDeviceType = BoardType.BRD_NONE;
		}
	}
}
