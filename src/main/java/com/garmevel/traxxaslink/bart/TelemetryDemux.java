/*
 * Turns telemetry messages arriving on the link into public readings (temperatures, battery
 * voltage, motor RPM, ESC current, GPS speed, sensor slots and TSM motion data) that the rest of
 * the app reads from the fields. initialize registers the object as a handler for three message
 * types and as an observer of three notifications. handleMessage decodes each message, updates the
 * matching fields, writes raw values to the link logger and then posts
 * TLTelemetryAvailableNotification. Three groups of readings (receiver, ESC, expander) are kept
 * apart, and a set of priority fields takes the receiver value when one is available and otherwise
 * falls back to the ESC value.
 */
package com.garmevel.traxxaslink.bart;

import android.util.Log;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.bart.message.MessageBasicTelemetryV2;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.MessageTelemetryExp;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.TLMotor;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.util.HashMap;
import java.util.Locale;

/**
 * All state is in public fields that handleMessage overwrites in place, and each reading has a
 * paired availability flag that readers check before trusting the value.
 */
public class TelemetryDemux implements GarmevelMessage.GarmevelMessageHandler, NotificationObserver {
	protected final String TAG = this.getClass().getSimpleName();
	// Readings from the receiver (computed from the ADC values) in Fahrenheit and Volts
	public double rxTemperatureF;
	public boolean rxTemperatureFSourceAvailable;
	public double rxBatteryVoltage;
	public boolean rxBatteryVoltageSourceAvailable;
	public double rxMotorRPM;
	public boolean rxRPMSourceAvailable;

	// Readings from the ESC
	public double escTemperatureF, escBatteryVoltage, escMotorRPM, escCurrent, escBatteryPercentage;
	public boolean escTemperatureFSourceAvailable, escBatteryVoltageSourceAvailable, escRPMSourceAvailable, escCurrentSourceAvailable, escBatteryPercentageAvailable;
	public boolean escThermAvailable;
	public double escTherm1, escTherm2;

	// Readings taken from the receiver when available, otherwise from the ESC
	public double priorityTemperatureF;
	public boolean priorityTemperatureFSourceAvailable;
	public double priorityBatteryVoltage;
	public boolean priorityBatteryVoltageSourceAvailable;
	public double priorityMotorRPM;
	public boolean priorityRPMSourceAvailable;

	// Readings from the expander board
	public boolean expanderMode;
	public double gpsSpeedMPH;
	/**
	 * Starts at 7 and is reset to 7 by initialize and by the basic telemetry path when no GPS EXP
	 * 2 board is present.
	 */
	public int gpsQuality = 7;
	public boolean sd1Available, sd2Available, sd3Available, sd4Available, sd5Available, sd6Available;
	public double sd1, sd2, sd3, sd4, sd5, sd6;
	// Readings specifically coming from the TSM Board
	public boolean rxAccelSourceAvailable, rxGyroSourceAvailable;
	public double accelX, accelY, accelZ;
	public double angleX, angleY;
	public double gyroX, gyroY, gyroZ;
	public double steeringPct, throttlePct;
	public boolean tsmOn;
	public boolean selfRightingOn;
	public boolean cruiseControlOn;

	/**
	 * Records which expander last reported: set to BRD_GPS_EXP_2 by node type 2 datagrams and to
	 * BRD_EXP by MessageTelemetryExp. The basic telemetry path reads it to decide whether to clear
	 * the GPS and slot fields.
	 */
	public GarmevelMessage.BoardType expDeviceType = null;

	// Thermistor constants: reference temperatures in Kelvin (25C and 100C) and the thermistor's resistance at each
	static final double K1 = 298.15;
	static final double K2 = 373.15;
	static final double R1 = 100000.0;
	static final double R2 = 6725.0;
	// Series resistor of the thermistor divider
	static final double Rb = 10000.0;
	// Beta coefficient derived from the two reference points
	static final double B = Math.log(R1 / R2) / (1.0 / K1 - 1.0 / K2);
	// ADC reference voltage
	static final double V = 3.3;
	// Kilometers per hour to miles per hour conversion factor
	private final static double kKPHtoMPH = 0.621371192;

	/**
	 * Guards initialize and close so that a repeated call to either one does nothing.
	 */
	boolean _initialized = false;
	boolean _rxVoltageDetected = false;
	boolean _rxTempDetected = false;
	/**
	 * Latches to true on the first positive RPM reading and is cleared only by
	 * TLReceiverStatusChangedNotification, unlike the temperature and voltage flags, which are
	 * recomputed on every message.
	 */
	boolean _rxRPMDetected = false;
	boolean _escTelemetryEnabled = true;
	/**
	 * Previous motor period in microseconds, kept so that the basic telemetry path can replace a
	 * single short period with the one before it.
	 */
	double lastRpmUsValue;

	private MainViewModel _mainViewModel;
	private Link _link;
	float _spurTeeth, _pinionTeeth;
	/**
	 * Gear ratio spur/pinion set by vehicleUpdated; it must be set before RPM scaling, because the
	 * default 0 would turn every scaled RPM into 0 for equation sets 1 and 4.
	 */
	float _R;

	/**
	 * Precondition: MainViewModel.i must already be set, because _link and _mainViewModel come
	 * only from it and are used without a null check further down. All readings and flags are
	 * reset first, so after a close and a second initialize the values start over.
	 */
	public void initialize() {
		if(_initialized) {
			return;
		}

		if (MainViewModel.i != null) {
			_mainViewModel = MainViewModel.i;
			_link = _mainViewModel.link;
		}

		rxTemperatureFSourceAvailable = priorityTemperatureFSourceAvailable = escTemperatureFSourceAvailable = false;
		rxBatteryVoltageSourceAvailable = priorityBatteryVoltageSourceAvailable = escBatteryVoltageSourceAvailable = false;
		rxRPMSourceAvailable = priorityRPMSourceAvailable = escRPMSourceAvailable = escCurrentSourceAvailable = escBatteryPercentageAvailable = false;
		escThermAvailable = false;
		rxTemperatureF = priorityTemperatureF = escTemperatureF = 0.0;
		rxBatteryVoltage = priorityBatteryVoltage = escBatteryVoltage = 0.0;
		rxMotorRPM = priorityMotorRPM = escMotorRPM = 0.0;
		escCurrent = 0.0;
		escBatteryPercentage = 0.0;
		escTherm1 = 0.0;
		escTherm2 = 0.0;

		gpsSpeedMPH = 0.0;
		gpsQuality = 7;
		sd1 = sd2 = sd3 = sd4 = sd5 = sd6 = 0.0;

		rxAccelSourceAvailable = rxGyroSourceAvailable = false;
		accelX = accelY = 0.0;
		accelZ = 1.0;
		angleX = angleY = 0.0;
		gyroX = gyroY = gyroZ = 0.0;
		steeringPct = throttlePct = 0.0;
		tsmOn = false;
		selfRightingOn = cruiseControlOn = false;

		expDeviceType = null;

		// One object handles all three message types, and handleMessage tells them apart with
		// instanceof checks.
		_link.addHandler(this, MessageBasicTelemetryV2.class);
		_link.addHandler(this, MessageTelemetryExp.class);
		_link.addHandler(this, MessageNetwork.class);

		_mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
		_mainViewModel.notificationCenter.addObserver(this, "TLActiveVehicleChangedNotification");
		_mainViewModel.notificationCenter.addObserver(this, "TLESCTelemetryEnabledChangedNotification");

		lastRpmUsValue = 0;
		// Read the ESC preference and the gear ratio now, because their notifications only fire on
		// later changes.
		escTelemetryEnabledChanged();
		vehicleUpdated();
		_initialized = true;
	}

	/**
	 * Undoes the registrations in initialize and clears _initialized so that a later initialize
	 * runs in full again; the field values are left as they were.
	 */
	public void close() {
		if(!_initialized) {
			return;
		}

		_link.removeHandler(this);
		MainViewModel.i.notificationCenter.removeObserver(this);
		_initialized = false;
	}

	/**
	 * Converts an ADC reading from the thermistor into an estimated temperature in Fahrenheit
	 * @param value The ADC value
	 * @return The estimated temperature in Fahrenheit, or 0 for an out-of-range reading
	 */

	private double calculateTemperatureF(double value) {
		// 0 and 1023 are the ends of a 10-bit ADC range and are treated as no sensor, which
		// returns 0 °F instead of a division by zero or a log of zero.
		if((value == 0.0) || (value == 1023.0)) {
			return 0.0;
		}

		// Convert the ADC reading to volts
		double bvoltage = value * (V / 1024.0);
		// Determine the thermistor's resistance based on the reading
		double resistance = (V - bvoltage) * Rb / bvoltage;

		// From the calculated resistance, determine the temperature in Celsius (beta equation)
		double logRatio = Math.log(R1 / resistance);
		// This is the beta equation rearranged, 1/T = 1/K1 + ln(R/R1)/B. Example: ADC 512 gives
		// 1.65 V, so R = 10000 Ω and logRatio = ln 10 ≈ 2.3026. With B ≈ 4004 this gives T ≈ 359.9
		// K ≈ 86.7 °C ≈ 188 °F.
		double temperature = B * K1 / logRatio / (B / logRatio - K1) - 273.15;

		// Convert last reading (which was in C) into Fahrenheit
		temperature = temperature * 1.8 + 32.0;

		return temperature;
	}

	/**
	 * Converts an ADC reading into a battery voltage and stores it in rxBatteryVoltage
	 * @param value The ADC value
	 * @return The battery voltage, or 0 for an out-of-range reading
	 */

	private double calculateBatteryVoltage(double value) {
		// ADC values of 0 and 1023 are out of range and yield no reading
		if((value == 0.0) || (value == 1023.0)) {
			return 0.0;
		} else {
			// The ADC count is scaled by a fixed ratio, for example 500 × 32274 / 696320 ≈ 23.17
			// V. The field is also written here, although both callers assign the returned value
			// themselves.
			rxBatteryVoltage = value * 32274.0 / 696320.0;
		}

		return rxBatteryVoltage;
	}

	@Override
	public void handleMessage(GarmevelMessage message)
	{
		// Messages are dropped until the link reports available and the vehicle has a model,
		// because the RPM scaling and the ESC pole count both come from the model.
		if(_link == null || !_link.isLinkAvailable())
			return;

		TLVehicleModel vehicleModel = null;
		if (_link.vehicle != null)
			vehicleModel = _link.vehicle.get_model();
		if (vehicleModel == null)
			return;

		LinkLogger linkLogger = _link.linkLogger;
		int equationSet = vehicleModel.get_equationSetValue();

		// MessageNetwork datagrams carry per-node telemetry, and the source node type picks the
		// decoder. Every rejection returns early, so no notification is posted and no log sample
		// is committed.
		if (message instanceof MessageNetwork) {
			MessageNetwork messageNetwork = (MessageNetwork)message;

			// Return if there is no data
			if (messageNetwork.transparentData == null)
				return;

			MessageNetwork.DatagramHeader dgramHeader = messageNetwork.getDatagramHeader();
			if (dgramHeader == null)
				return;

			// Only handle datagrams addressed to node type 14
			if (dgramHeader.destAddress.nodeType != 14)
				return;

			// Only node types 2, 5 and 12 are decoded, and each one also needs its own packetId
			// before its payload is read.
			switch (dgramHeader.sourceAddress.nodeType) {
				// GPS expander 2 telemetry
				case 2 -> {
					MessageNetwork.NodeHeader nodeHeader = messageNetwork.getNodeHeader();
					if (nodeHeader == null || nodeHeader.packetId != 5)
						return;

					MessageNetwork.Exp2TelemResponse exp2Telem = messageNetwork.getExp2TelemResponse();
					if (exp2Telem == null)
						return;

					if (linkLogger != null) {
						linkLogger.pushTelemetryItem("exp2_gps_speed", exp2Telem.gpsSpeed);
						linkLogger.pushTelemetryItem("exp2_gps_quality", exp2Telem.gpsFixQuality);
					}

					// The raw speed is in tenths of km/h: 805 gives 80.5 km/h × 0.621371 ≈ 50.0
					// mph.
					gpsSpeedMPH = ((double) exp2Telem.gpsSpeed / 10.0) * kKPHtoMPH;
					gpsQuality = exp2Telem.gpsFixQuality;

					// 0xFFFF in a slot marks it empty. Such a slot is logged only when present but
					// is still scaled and stored below, so the flag is the only marker of absence.
					sd1Available = exp2Telem.sensorT1 != 0xFFFF;
					sd2Available = exp2Telem.sensorT2 != 0xFFFF;
					sd3Available = exp2Telem.sensorT3 != 0xFFFF;
					sd4Available = exp2Telem.sensorV1 != 0xFFFF;
					sd5Available = exp2Telem.sensorV2 != 0xFFFF;
					sd6Available = exp2Telem.sensorV3 != 0xFFFF;

					if (linkLogger != null) {
						if (sd1Available)
							linkLogger.pushTelemetryItem("exp2_slot_1_adc", exp2Telem.sensorT1);
						if (sd2Available)
							linkLogger.pushTelemetryItem("exp2_slot_2_adc", exp2Telem.sensorT2);
						if (sd3Available)
							linkLogger.pushTelemetryItem("exp2_slot_3_adc", exp2Telem.sensorT3);
						if (sd4Available)
							linkLogger.pushTelemetryItem("exp2_slot_4_adc", exp2Telem.sensorV1);
						if (sd5Available)
							linkLogger.pushTelemetryItem("exp2_slot_5_adc", exp2Telem.sensorV2);
						if (sd6Available)
							linkLogger.pushTelemetryItem("exp2_slot_6_adc", exp2Telem.sensorV3);
					}

					// T slots are divided by 100 and V slots by 1000. For example, sensorT1 = 2550
					// gives 25.5 and sensorV1 = 7400 gives 7.4.
					sd1 = (float)exp2Telem.sensorT1 / 100.0f;
					sd2 = (float)exp2Telem.sensorT2 / 100.0f;
					sd3 = (float)exp2Telem.sensorT3 / 100.0f;
					sd4 = (float)exp2Telem.sensorV1 / 1000.0f;
					sd5 = (float)exp2Telem.sensorV2 / 1000.0f;
					sd6 = (float)exp2Telem.sensorV3 / 1000.0f;

					expDeviceType = GarmevelMessage.BoardType.BRD_GPS_EXP_2;
				}

				// TSM receiver telemetry
				case 5 -> {
					MessageNetwork.NodeHeader nodeHeader = messageNetwork.getNodeHeader();
					if (nodeHeader == null || nodeHeader.packetId != 18)
						return;

					MessageNetwork.RxTelemResponse rxTelem = messageNetwork.getRxTelemResponse();
					if (rxTelem == null)
						return;

					if (linkLogger != null) {
						linkLogger.pushTelemetryItem("tsm_angle_x", rxTelem.angleX);
						linkLogger.pushTelemetryItem("tsm_angle_y", rxTelem.angleY);
						linkLogger.pushTelemetryItem("tsm_accel_x", rxTelem.accelX);
						linkLogger.pushTelemetryItem("tsm_accel_y", rxTelem.accelY);
						linkLogger.pushTelemetryItem("tsm_accel_z", rxTelem.accelZ);
						linkLogger.pushTelemetryItem("tsm_gyro_x", rxTelem.gyroX);
						linkLogger.pushTelemetryItem("tsm_gyro_y", rxTelem.gyroY);
						linkLogger.pushTelemetryItem("tsm_gyro_z", rxTelem.gyroZ);
						linkLogger.pushTelemetryItem("tsm_cruise_on", rxTelem.cruiseControlOn ? 1 : 0);
						linkLogger.pushTelemetryItem("tsm_self_right_on", rxTelem.selfRightingOn ? 1 : 0);
						linkLogger.pushTelemetryItem("tsm_tsm_on", rxTelem.tsmOn ? 1 : 0);
						linkLogger.pushTelemetryItem("tsm_rssi", rxTelem.radioRSSI);
						linkLogger.pushTelemetryItem("tsm_steering_pct", rxTelem.steeringPct);
						linkLogger.pushTelemetryItem("tsm_throttle_pct", rxTelem.throttlePct);
					}

					// TSM data has no ADC out-of-range check, so any accepted packet marks the
					// accelerometer and gyro as available until initialize runs again.
					rxAccelSourceAvailable = true;
					rxGyroSourceAvailable = true;
					// Motion values arrive as integers scaled by 10000, for example accelZ = 10000
					// gives 1.0, which matches the resting value that initialize puts in accelZ.
					accelX = (double)rxTelem.accelX / 10000.0;
					accelY = (double)rxTelem.accelY / 10000.0;
					accelZ = (double)rxTelem.accelZ / 10000.0;
					angleX = (double)rxTelem.angleX / 10000.0;
					angleY = (double)rxTelem.angleY / 10000.0;
					gyroX = (double)rxTelem.gyroX / 10000.0;
					gyroY = (double)rxTelem.gyroY / 10000.0;
					gyroZ = (double)rxTelem.gyroZ / 10000.0;
					steeringPct = rxTelem.steeringPct;
					throttlePct = rxTelem.throttlePct;
					tsmOn = rxTelem.tsmOn;
					selfRightingOn = rxTelem.selfRightingOn;
					cruiseControlOn = rxTelem.cruiseControlOn;
				}

				// ESC telemetry
				case 12 -> {
					// Skip ESC telemetry when it is disabled in the preferences
					if (!_escTelemetryEnabled)
						return;

					MessageNetwork.NodeHeader nodeHeader = messageNetwork.getNodeHeader();
					if (nodeHeader == null || nodeHeader.packetId != 4)
						return;

					MessageNetwork.EscTelemResponse escTelem = messageNetwork.getEscTelemResponse();
					if (escTelem == null)
						return;

					if (linkLogger != null) {
						linkLogger.pushTelemetryItem("esc_erpm", escTelem.erpm);
						linkLogger.pushTelemetryItem("esc_temp", escTelem.temp);
						linkLogger.pushTelemetryItem("esc_voltage", escTelem.voltage);
						linkLogger.pushTelemetryItem("esc_battery_type", escTelem.battery_type);
						linkLogger.pushTelemetryItem("esc_battery_percent", escTelem.battery_percent);
						linkLogger.pushTelemetryItem("esc_temp_stage", escTelem.tempStage);
						linkLogger.pushTelemetryItem("esc_amp_stage", escTelem.ampStage);
						linkLogger.pushTelemetryItem("esc_volt_stage", escTelem.voltStage);
						linkLogger.pushTelemetryItem("esc_motor_state", escTelem.motorState);
						linkLogger.pushTelemetryItem("esc_lvd_enabled", escTelem.lvdEnabled);
						linkLogger.pushTelemetryItem("esc_trip_count", escTelem.tripCount);
						linkLogger.pushTelemetryItem("esc_therm_1", escTelem.therm1);
						linkLogger.pushTelemetryItem("esc_therm_2", escTelem.therm2);
						linkLogger.pushTelemetryItem("esc_current", escTelem.current);
					}

					// Every ESC flag is set on each accepted packet, and only
					// escTelemetryEnabledChanged clears them again.
					escTemperatureFSourceAvailable = true;
					escRPMSourceAvailable = true;
					escBatteryVoltageSourceAvailable = true;
					escCurrentSourceAvailable = true;
					escBatteryPercentageAvailable = true;
					escThermAvailable = true;

					// Motor pole count from the vehicle's motor, defaulting to 4
					double motorPoles = 4;
					// The pole count comes from the vehicle's motor when it is a positive integer;
					// otherwise 4 is used, which also keeps the division below from being by zero.
					TLMotor motor = vehicleModel.get_motor();
					Integer poles = (motor != null) ? motor.get_poles() : null;
					if ((poles != null) && (poles > 0))
						motorPoles = poles;
					MainViewModel.i.log(Log.DEBUG,TAG, String.format(Locale.US, "motorPoles = %f", motorPoles));

					// ESC values feed the priority fields only while the matching receiver source
					// is not available, so the receiver always wins when both report.
					if (!rxTemperatureFSourceAvailable) {
						priorityTemperatureFSourceAvailable = true;
						priorityTemperatureF = escTelem.temp / 100.0;
					}

					if (!rxBatteryVoltageSourceAvailable) {
						priorityBatteryVoltageSourceAvailable = true;
						priorityBatteryVoltage = escTelem.voltage / 100.0;
					}

					// Electrical RPM divided by pole pairs gives mechanical RPM. For example,
					// 20000 erpm with 4 poles gives 10000 RPM; negative erpm is clamped to 0.
					double rpm = Math.max(0, escTelem.erpm / (motorPoles / 2));
					if (rpm > 0)
						escMotorRPM = rpm;
					else
						escMotorRPM = 0;

					if (!rxRPMSourceAvailable) {
						priorityRPMSourceAvailable = true;
						priorityMotorRPM = escMotorRPM;
					}

					// ESC values arrive multiplied by 100, for example temp 15000 gives 150.0.
					escTemperatureF = (escTelem.temp / 100.0);
					escBatteryVoltage = (escTelem.voltage / 100.0);
					escCurrent = (escTelem.current / 100.0);
					escBatteryPercentage = (escTelem.battery_percent / 100.0);
					escTherm1 = (escTelem.therm1 / 100.0);
					escTherm2 = (escTelem.therm2 / 100.0);
				}

				// Datagrams from any other node type return here without a notification or a
				// committed log sample.
				default -> {
					return;
				}
			}
		} else {
			if (message instanceof MessageBasicTelemetryV2) {
				MessageBasicTelemetryV2 messageTelemV2 = (MessageBasicTelemetryV2)message;

				if (linkLogger != null) {
					linkLogger.pushTelemetryItem("rx_temp_adc", messageTelemV2.temp_adc);
					linkLogger.pushTelemetryItem("rx_batt_adc", messageTelemV2.batt_adc);
					linkLogger.pushTelemetryItem("rx_rpm_us", messageTelemV2.rpm_us);
				}

				// A 0 or 1023 ADC value gives a reading of 0 here, and the availability flags
				// below keep such a value out of the priority fields.
				double adcVal = messageTelemV2.temp_adc;
				rxTemperatureF = calculateTemperatureF(adcVal);
				adcVal = messageTelemV2.batt_adc;
				rxBatteryVoltage = calculateBatteryVoltage(adcVal);

				// rpm_us is the motor period in microseconds, and 0 or less leaves rpm at 0.
				double motor_period_us = messageTelemV2.rpm_us;
				double rpm = 0.0;
				// A short period (under 1000 us) following a longer one is replaced by the previous period
				if(motor_period_us > 0) {
					double ptPeriod = motor_period_us;
					// When the period is under 1000 µs and the stored period is over 200 µs, the
					// stored one is used once. For example, 5000 followed by 800 uses 5000, but a
					// second 800 then uses 800, because lastRpmUsValue is now 800.
					if (motor_period_us < 1000) {
						if (lastRpmUsValue > 200) {
							ptPeriod = lastRpmUsValue;
							lastRpmUsValue = motor_period_us;
						} else
							lastRpmUsValue = motor_period_us;
					}
					else
						lastRpmUsValue = motor_period_us;
					// Revolutions per minute from the period: 5000 µs gives (1e6 / 5000) × 60 =
					// 12000 RPM. With spur 54 and pinion 18 (_R = 3), equation sets 1 and 4 give
					// 36000.
					rpm = (1e6 / ptPeriod) * 60.0;
				}
				// Scale the RPMs by the gear ratio for equation sets 1 and 4
				if ((equationSet == 1) || (equationSet == 4))
					rpm *= _R;
				rxMotorRPM = rpm;

				// Clear any exp data unless a GPS EXP 2 board supplies it
				if (expDeviceType != GarmevelMessage.BoardType.BRD_GPS_EXP_2) {
					// A receiver without a GPS EXP 2 board supplies no expander data, so stale GPS
					// and slot values are cleared here, along with any left over after a BRD_EXP
					// board.
					gpsSpeedMPH = 0.0;
					gpsQuality = 7;
					sd1 = sd2 = sd3 = sd4 = sd5 = sd6 = 0.0;
					sd1Available = sd2Available = sd3Available = sd4Available = sd5Available = sd6Available = false;
				}

				_rxTempDetected = messageTelemV2.temp_adc != 0.0;
				_rxVoltageDetected = messageTelemV2.batt_adc != 0.0;
				if ((!_rxRPMDetected) && (messageTelemV2.rpm_us > 0))
					_rxRPMDetected = true;

				// A source counts as available only when its last ADC reading was neither 0 nor
				// 1023. A later out-of-range reading turns the rx flag off but leaves the priority
				// flag and value as they were.
				rxTemperatureFSourceAvailable = (_rxTempDetected && (messageTelemV2.temp_adc != 1023.0));
				rxBatteryVoltageSourceAvailable = (_rxVoltageDetected && (messageTelemV2.batt_adc != 1023.0));
				rxRPMSourceAvailable = _rxRPMDetected;

				// Receiver values take priority over the ESC values when available
				if (rxTemperatureFSourceAvailable) {
					priorityTemperatureFSourceAvailable = true;
					priorityTemperatureF = rxTemperatureF;
				}
				if (rxBatteryVoltageSourceAvailable) {
					priorityBatteryVoltageSourceAvailable = true;
					priorityBatteryVoltage = rxBatteryVoltage;
				}
				if (rxRPMSourceAvailable) {
					priorityRPMSourceAvailable = true;
					priorityMotorRPM = rxMotorRPM;
				}

			} else if (message instanceof MessageTelemetryExp) {
				MessageTelemetryExp messageTelemExp = (MessageTelemetryExp)message;

				// Each key may be missing, in which case numberForKey returns null here and the
				// matching field keeps its previous value.
				Integer tempValue = messageTelemExp.numberForKey("temp");
				Integer voltsValue = messageTelemExp.numberForKey("volts");
				Integer rpmValue = messageTelemExp.numberForKey("rpms");

				Integer gpsSpeedValue = messageTelemExp.numberForKey("gps_speed");
				Integer gpsQualityValue = messageTelemExp.numberForKey("gps_quality");

				Integer sd1Value = messageTelemExp.numberForKey("sd_1");
				Integer sd2Value = messageTelemExp.numberForKey("sd_2");
				Integer sd3Value = messageTelemExp.numberForKey("sd_3");
				Integer sd4Value = messageTelemExp.numberForKey("sd_4");
				Integer sd5Value = messageTelemExp.numberForKey("sd_5");
				Integer sd6Value = messageTelemExp.numberForKey("sd_6");

				expanderMode = true;

				// A missing key leaves 0 in tempAdcVal, which makes the temperature source
				// unavailable below even though rxTemperatureF keeps its old value.
				double tempAdcVal = 0.0;
				if(tempValue != null) {
					tempAdcVal = tempValue;
					rxTemperatureF = calculateTemperatureF(tempAdcVal);
					if (linkLogger != null)
						linkLogger.pushTelemetryItem("exp_temp_adc", tempValue);
				}

				double voltsAdcVal = 0.0;
				if(voltsValue != null) {
					if (linkLogger != null)
						linkLogger.pushTelemetryItem("exp_volts_adc", voltsValue);

					voltsAdcVal = voltsValue;
					rxBatteryVoltage = calculateBatteryVoltage(voltsAdcVal);
				}

				double motor_rpm = 0.0;
				if(rpmValue != null) {
					if (linkLogger != null)
						linkLogger.pushTelemetryItem("exp_rpm_adc", rpmValue);

					// In expander messages, rpms is used as an RPM value directly, without the
					// period conversion of the basic telemetry path.
					motor_rpm = rpmValue;
					// Scale the RPMs by the gear ratio for equation sets 1 and 4
					if ((equationSet == 1) || (equationSet == 4)) {
						motor_rpm *= _R;
					}
					rxMotorRPM = motor_rpm;
				}

				if(gpsSpeedValue != null) {
					if (linkLogger != null)
						linkLogger.pushTelemetryItem("exp_gps_speed", gpsSpeedValue);

					// Same tenths-of-km/h conversion as the GPS EXP 2 path.
					gpsSpeedMPH = ((double) gpsSpeedValue / 10.0) * kKPHtoMPH;
				}
				if(gpsQualityValue != null) {
					if (linkLogger != null)
						linkLogger.pushTelemetryItem("exp_gps_quality", gpsQualityValue);

					gpsQuality = gpsQualityValue;
				}

				if(sd1Value != null) {
					if (linkLogger != null)
						linkLogger.pushTelemetryItem("exp_slot_1_adc", sd1Value);

					// Expander slot values are stored as raw integers, without the /100 or /1000
					// scaling of the GPS EXP 2 path.
					sd1 = sd1Value;
				}
				if(sd2Value != null) {
					if (linkLogger != null)
						linkLogger.pushTelemetryItem("exp_slot_2_adc", sd2Value);

					sd2 = sd2Value;
				}
				if(sd3Value != null) {
					if (linkLogger != null)
						linkLogger.pushTelemetryItem("exp_slot_3_adc", sd3Value);

					sd3 = sd3Value;
				}
				if(sd4Value != null) {
					if (linkLogger != null)
						linkLogger.pushTelemetryItem("exp_slot_4_adc", sd4Value);

					sd4 = sd4Value;
				}
				if(sd5Value != null) {
					if (linkLogger != null)
						linkLogger.pushTelemetryItem("exp_slot_5_adc", sd5Value);

					sd5 = sd5Value;
				}
				if(sd6Value != null) {
					if (linkLogger != null)
						linkLogger.pushTelemetryItem("exp_slot_6_adc", sd6Value);

					sd6 = sd6Value;
				}

				// Same availability rules as the basic telemetry path, with a missing key counting
				// as a zero reading.
				_rxTempDetected = tempAdcVal != 0.0;
				_rxVoltageDetected = voltsAdcVal != 0.0;
				if ((!_rxRPMDetected) && (motor_rpm > 0))
					_rxRPMDetected = true;

				// A zero or full-scale (1023) reading disables the temperature and voltage sources.
				rxTemperatureFSourceAvailable = (_rxTempDetected && (tempAdcVal != 1023.0));
				rxBatteryVoltageSourceAvailable = (_rxVoltageDetected && (voltsAdcVal != 1023.0));
				rxRPMSourceAvailable = _rxRPMDetected;

				// Receiver values take priority over the ESC values when available
				if (rxTemperatureFSourceAvailable) {
					priorityTemperatureFSourceAvailable = true;
					priorityTemperatureF = rxTemperatureF;
				}
				if (rxBatteryVoltageSourceAvailable) {
					priorityBatteryVoltageSourceAvailable = true;
					priorityBatteryVoltage = rxBatteryVoltage;
				}
				if (rxRPMSourceAvailable) {
					priorityRPMSourceAvailable = true;
					priorityMotorRPM = rxMotorRPM;
				}

				// Marks the source as BRD_EXP, so the next basic telemetry message clears the GPS
				// and slot fields set here.
				expDeviceType = GarmevelMessage.BoardType.BRD_EXP;

			} else
				return;		// Not a telemetry message we care about
		}

		// Notify that new telemetry data is available
		MainViewModel.i.notificationCenter.postNotificationName("TLTelemetryAvailableNotification", null);
		// Items pushed during this message are committed as one log sample, after the notification
		// has gone out.
		if (linkLogger != null)
			linkLogger.commitTelemetrySample();
	}

	/**
	 * Reads the standard pinion and spur from the active vehicle's model. When there is no vehicle
	 * or model, both stay at 1, which gives a ratio of 1. _R keeps its old value when the link is
	 * null.
	 */
	private void vehicleUpdated() {
		if(MainViewModel.i.link == null) {
			return;
		}

		_spurTeeth = _pinionTeeth = 1.0f;
		TLVehicle vehicle = MainViewModel.i.link.vehicle;
		if (vehicle != null) {
			TLVehicleModel vehicleModel = vehicle.get_model();
			if (vehicleModel != null) {
				_pinionTeeth = vehicleModel.get_standardPinion();
				_spurTeeth = vehicleModel.get_standardSpur();
			}
		}
		// Example: spur 54 and pinion 18 give _R = 3.0. A pinion of 0 from the model would give an
		// infinite ratio in float arithmetic.
		_R = (_spurTeeth / _pinionTeeth);
	}

	/**
	 * The preference defaults to true when unset. When it is off, all ESC readings and flags are
	 * cleared; the priority fields filled from the ESC keep their last values. Turning it back on
	 * clears nothing, and values return with the next ESC packet.
	 */
	private void escTelemetryEnabledChanged() {
		_escTelemetryEnabled = MainViewModel.i.sharedSettings.getBoolean("kKey_Preferences_ESCTelemetryEnabled", true);
		if (!_escTelemetryEnabled) {
			escTemperatureFSourceAvailable = escRPMSourceAvailable = escBatteryVoltageSourceAvailable = escCurrentSourceAvailable = escBatteryPercentageAvailable = false;
			escThermAvailable = false;
			escMotorRPM = escTemperatureF = escBatteryVoltage = escCurrent = escBatteryPercentage = 0.0;
			escTherm1 = escTherm2 = 0.0;
		}
	}

	/**
	 * Names other than the three registered in initialize fall through the switch and are ignored.
	 */
	@Override
	public void handleNotification(String name, HashMap<String, Object> userInfo) {
		switch (name) {
			case "TLActiveVehicleChangedNotification":
				vehicleUpdated();
				break;
			// A change in receiver status clears the detection latches, so the rx sources become
			// available again only after readings show that the sensors are present.
			case "TLReceiverStatusChangedNotification":
				_rxTempDetected = false;
				_rxVoltageDetected = false;
				_rxRPMDetected = false;
				break;
			case "TLESCTelemetryEnabledChangedNotification":
				escTelemetryEnabledChanged();
				break;
		}
	}

	/**
	 * Returns true when the stored B matches a fresh evaluation of the same two-point beta formula
	 * from K1, K2, R1 and R2.
	 */
	public boolean sanityTest() {
		boolean flag=true;
		if (B != Math.log(R1 / R2) / (1.0 / K1 - 1.0 / K2)) {
			flag=false;
		}
		return flag;
	}
}
