-- The catalogue the app opens as assets/default.sqlite3 (tools/build-res.sh builds it with sqlite3).
-- traxxasdb/ManagedObjectContext reads the metadata tables (object, entity, relationship,
-- relationship_lookup) and one table per entity: an objectId key and a column per attribute of
-- traxxasdb/generated/_TL*.java. The version is the one DatabaseHelper.onUpgrade migrates to.
PRAGMA user_version = 21;
BEGIN;

CREATE TABLE object (object_id TEXT PRIMARY KEY, entity_name TEXT);
CREATE TABLE entity (entity_name TEXT PRIMARY KEY, parent TEXT, child_entities TEXT, attributes TEXT, relationships TEXT);
CREATE TABLE relationship (entity_name TEXT, relationship_name TEXT, inverse_relationship_name TEXT, to_many INTEGER);
CREATE TABLE relationship_lookup (object_id TEXT, relationship_name TEXT, relationship_object_id TEXT);
CREATE INDEX relationship_lookup_object ON relationship_lookup (object_id);

CREATE TABLE TLAnalogColorGauge (objectId TEXT PRIMARY KEY, backgroundImagePath TEXT, dangerScaleAngle REAL, dangerScaleValue REAL, displayName TEXT, faceImagePath TEXT, faceMetricImagePath TEXT, fullScaleAngle REAL, fullScaleMetricAngle REAL, fullScaleMetricValue REAL, fullScaleValue REAL, name TEXT, needleImagePath TEXT, rimPath TEXT, typeName TEXT, warningScaleAngle REAL, warningScaleValue REAL, zeroScaleAngle REAL, zeroScaleValue REAL);
CREATE TABLE TLAnalogGauge (objectId TEXT PRIMARY KEY, backgroundImagePath TEXT, displayName TEXT, faceImagePath TEXT, faceMetricImagePath TEXT, fullScaleAngle REAL, fullScaleMetricAngle REAL, fullScaleMetricValue REAL, fullScaleValue REAL, name TEXT, needleImagePath TEXT, rimPath TEXT, typeName TEXT, zeroScaleAngle REAL, zeroScaleValue REAL);
CREATE TABLE TLBattery (objectId TEXT PRIMARY KEY, dangerTemp INTEGER, defaultGaugeID INTEGER, emptyVolts REAL, fullFactor REAL, fullVolts REAL, holdFactor REAL, lowFactor REAL, lowVolts REAL, maxCellVolts REAL, maxGaugeTemp INTEGER, maxVolts REAL, minCellVolts REAL, minGaugeTemp INTEGER, minVolts REAL, name TEXT, numCells INTEGER, partNumber TEXT, warningTemp INTEGER);
CREATE TABLE TLCalibrationPoints (objectId TEXT PRIMARY KEY, entityId INTEGER, maximum REAL, midpoint REAL, minimum REAL);
CREATE TABLE TLChannelSetup (objectId TEXT PRIMARY KEY, entityId INTEGER, name TEXT, settingHighEndPtPWM REAL, settingLowEndPtPWM REAL, settingMidPtPWM REAL, settingReversed BOOLEAN, settingSubTrimPWM REAL, settingTrimPWM REAL);
CREATE TABLE TLDBInfo (objectId TEXT PRIMARY KEY, version INTEGER);
CREATE TABLE TLDTSModeSettings (objectId TEXT PRIMARY KEY, bracket BOOLEAN, created REAL, displayTime REAL, distance REAL, guid TEXT, handsFreeStageTime REAL, handStageTime REAL, name TEXT, practice BOOLEAN, preStageTime REAL, raceTime REAL, stagingMode INTEGER, startTime REAL, treeConfiguration INTEGER, visibleFile BOOLEAN);
CREATE TABLE TLDTSRacer (objectId TEXT PRIMARY KEY, created REAL, creatorGuid TEXT, dialInTime REAL, email TEXT, guid TEXT, image BLOB, modified REAL, name TEXT);
CREATE TABLE TLDTSResults (objectId TEXT PRIMARY KEY, cleared BOOLEAN, comment TEXT, created REAL, identifier INTEGER, isTournamentRace BOOLEAN, lane1DialInTime REAL, lane1Disqualified BOOLEAN, lane1ElapsedTime REAL, lane1RacerGuid TEXT, lane1ReactionTime REAL, lane1VehicleSpeed REAL, lane2DialInTime REAL, lane2Disqualified BOOLEAN, lane2ElapsedTime REAL, lane2RacerGuid TEXT, lane2ReactionTime REAL, lane2VehicleSpeed REAL, laneSelection INTEGER, modified REAL, trackName TEXT, winner INTEGER);
CREATE TABLE TLDTSTournament (objectId TEXT PRIMARY KEY, comment TEXT, created REAL, guid TEXT, modified REAL, qualifying BOOLEAN, racesFinals TEXT, racesQualifying TEXT, racesQuarterfinals TEXT, racesRoundOfSixteen TEXT, racesRoundOfThirtyTwo TEXT, racesSemifinals TEXT, seedMode INTEGER);
CREATE TABLE TLDashboard (objectId TEXT PRIMARY KEY, name TEXT, sortPosition INTEGER);
CREATE TABLE TLDashboardLayout (objectId TEXT PRIMARY KEY, layoutBackgroundPath TEXT, name TEXT);
CREATE TABLE TLDashboardRecording (objectId TEXT PRIMARY KEY, audioRecordingFilename TEXT, guid TEXT, length REAL, recordingDate REAL, recordingName TEXT);
CREATE TABLE TLDashboardSocket (objectId TEXT PRIMARY KEY, filter TEXT, height REAL, name TEXT, position INTEGER, socketBackgroundPath TEXT, width REAL, x REAL, y REAL);
CREATE TABLE TLDashboardSocketRequirement (objectId TEXT PRIMARY KEY, name TEXT);
CREATE TABLE TLDigitalGauge (objectId TEXT PRIMARY KEY, backgroundImagePath TEXT, displayName TEXT, faceImagePath TEXT, name TEXT, rimPath TEXT, typeName TEXT);
CREATE TABLE TLDriveEffect (objectId TEXT PRIMARY KEY, entityId INTEGER, name TEXT);
CREATE TABLE TLDriveEffectSetting (objectId TEXT PRIMARY KEY, entityId INTEGER, rawValue INTEGER, realValue REAL);
CREATE TABLE TLESC (objectId TEXT PRIMARY KEY, batteryRange TEXT, dangerTemp INTEGER, defaultGaugeID INTEGER, isSmart BOOLEAN, maxGaugeTemp INTEGER, minGaugeTemp INTEGER, name TEXT, partNumber TEXT, servoSwitchable INTEGER, warningTemp INTEGER);
CREATE TABLE TLGForceGauge (objectId TEXT PRIMARY KEY, backgroundImagePath TEXT, displayName TEXT, faceImagePath TEXT, name TEXT, rimPath TEXT, typeName TEXT);
CREATE TABLE TLGauge (objectId TEXT PRIMARY KEY, backgroundImagePath TEXT, displayName TEXT, faceImagePath TEXT, name TEXT, rimPath TEXT, typeName TEXT);
CREATE TABLE TLGaugeInstance (objectId TEXT PRIMARY KEY, position INTEGER);
CREATE TABLE TLGridGauge (objectId TEXT PRIMARY KEY, backgroundImagePath TEXT, displayName TEXT, faceImagePath TEXT, modeIndex INTEGER, modes TEXT, name TEXT, rangeIndex INTEGER, ranges TEXT, rimPath TEXT, typeName TEXT);
CREATE TABLE TLHWReceiver (objectId TEXT PRIMARY KEY, escBoardType INTEGER, escVersion TEXT, expVersion TEXT, firstTimeConnected BOOLEAN, guid TEXT, ID INTEGER, rxBoardType INTEGER, rxVersion TEXT);
CREATE TABLE TLInclinometerGauge (objectId TEXT PRIMARY KEY, backgroundImagePath TEXT, displayName TEXT, faceImagePath TEXT, name TEXT, rimPath TEXT, typeName TEXT);
CREATE TABLE TLLargeGauge (objectId TEXT PRIMARY KEY, backgroundImagePath TEXT, displayName TEXT, faceImagePath TEXT, modeIndex INTEGER, name TEXT, rimPath TEXT, typeName TEXT);
CREATE TABLE TLModelCategory (objectId TEXT PRIMARY KEY, name TEXT, sequence INTEGER);
CREATE TABLE TLMotor (objectId TEXT PRIMARY KEY, dangerTemp INTEGER, defaultGaugeID INTEGER, kv INTEGER, maxGaugeTemp INTEGER, minGaugeTemp INTEGER, name TEXT, partNumber TEXT, poles INTEGER, warningTemp INTEGER);
CREATE TABLE TLRecordedDashboard (objectId TEXT PRIMARY KEY, name TEXT, sortPosition INTEGER);
CREATE TABLE TLSensor (objectId TEXT PRIMARY KEY, model TEXT, name TEXT, typeName TEXT, version TEXT);
CREATE TABLE TLSensorInstance (objectId TEXT PRIMARY KEY, active BOOLEAN, device INTEGER, guid TEXT, name TEXT, slot INTEGER);
CREATE TABLE TLTelemetryRecordingTrack (objectId TEXT PRIMARY KEY, position INTEGER, timeSeriesPath TEXT);
CREATE TABLE TLTire (objectId TEXT PRIMARY KEY, correctionFactor REAL, diameter REAL, name TEXT, partNumber TEXT);
CREATE TABLE TLVehicle (objectId TEXT PRIMARY KEY, created REAL, firstTimeConnected BOOLEAN, guid TEXT, legacy BOOLEAN, name TEXT, unique_id TEXT);
CREATE TABLE TLVehicleModel (objectId TEXT PRIMARY KEY, activeBodyIndex TEXT, bodyImagePath TEXT, brakingPercent REAL, ch1EndPointHigh REAL, ch1EndPointLow REAL, ch1EndPointMid REAL, ch1ServoReverse REAL, ch1SubTrim REAL, ch1Trim REAL, ch2EndPointHigh REAL, ch2EndPointLow REAL, ch2EndPointMid REAL, ch2ServoReverse REAL, ch2SubTrim REAL, ch2Trim REAL, ch3EndPointHigh REAL, ch3EndPointLow REAL, ch3EndPointMid REAL, ch3ServoReverse REAL, ch3SubTrim REAL, ch3Trim REAL, ch4EndPointHigh REAL, ch4EndPointLow REAL, ch4EndPointMid REAL, ch4ServoReverse REAL, ch4SubTrim REAL, ch4Trim REAL, ch5EndPointHigh REAL, ch5EndPointLow REAL, ch5EndPointMid REAL, ch5ServoReverse REAL, ch5SubTrim REAL, ch5Trim REAL, defaultMechBraking INTEGER, defaultMFKAssignment INTEGER, driveRatio1 REAL, driveRatio2 REAL, equationSet INTEGER, hasCruiseControl BOOLEAN, maxSpeed INTEGER, name TEXT, nameEncoded TEXT, overlayImagePath TEXT, partBattery TEXT, partDriveTire TEXT, partESC TEXT, partMotor TEXT, partNumber TEXT, productType INTEGER, stabilityPercent REAL, standardPinion INTEGER, standardProduct BOOLEAN, standardSpur INTEGER, steeringPercent REAL, steeringSensitivity REAL, supportsESCUnlock BOOLEAN, throttleSensitivity REAL, throttleTrim REAL, version TEXT);
CREATE TABLE TLWarningThresholdSetting (objectId TEXT PRIMARY KEY, enabled BOOLEAN, name TEXT, thresholdValue REAL);

-- Relationships of each entity by name, with the inverse that ManagedObject.addRelationship
-- keeps in step; to_many 0 marks a to-one tie.
INSERT INTO relationship VALUES
  ('TLVehicleModel', 'ESC', 'models', 0),
  ('TLVehicleModel', 'battery', 'models', 0),
  ('TLVehicleModel', 'categories', 'models', 1),
  ('TLVehicleModel', 'channels', 'model', 1),
  ('TLVehicleModel', 'dashboards', 'vehicleModels', 1),
  ('TLVehicleModel', 'driveTire', 'models', 0),
  ('TLVehicleModel', 'motor', 'models', 0),
  ('TLVehicleModel', 'sensorInstances', 'models', 1),
  ('TLVehicleModel', 'vehicles', 'model', 1),
  ('TLESC', 'models', 'ESC', 1),
  ('TLBattery', 'models', 'battery', 1),
  ('TLModelCategory', 'models', 'categories', 1),
  ('TLChannelSetup', 'model', 'channels', 0),
  ('TLTire', 'models', 'driveTire', 1),
  ('TLMotor', 'models', 'motor', 1),
  ('TLVehicle', 'model', 'vehicles', 0),
  ('TLVehicle', 'receiver', 'vehicles', 0),
  ('TLVehicle', 'selectedDashboard', 'associatedVehicles', 0),
  ('TLHWReceiver', 'vehicles', 'receiver', 1),
  ('TLDashboardLayout', 'dashboards', 'layout', 1),
  ('TLDashboardLayout', 'sockets', 'layout', 1),
  ('TLDashboardSocket', 'layout', 'sockets', 0),
  ('TLDashboardSocket', 'requirements', 'sockets', 1),
  ('TLDashboardSocketRequirement', 'gauges', 'meetsRequirements', 1),
  ('TLDashboardSocketRequirement', 'sockets', 'requirements', 1),
  ('TLGaugeInstance', 'dashboard', 'gauges', 1),
  ('TLGaugeInstance', 'defaultWarningThreshold', 'defaultGauge', 0),
  ('TLGaugeInstance', 'gauge', 'instances', 0),
  ('TLGaugeInstance', 'sensorInstance', 'gaugeInstances', 0),
  ('TLGaugeInstance', 'userWarningThreshold', 'userGauge', 0),
  ('TLWarningThresholdSetting', 'defaultGauge', 'defaultWarningThreshold', 0),
  ('TLWarningThresholdSetting', 'userGauge', 'userWarningThreshold', 0),
  ('TLSensor', 'sensorInstances', 'sensor', 0),
  ('TLSensorInstance', 'gaugeInstances', 'sensorInstance', 1),
  ('TLSensorInstance', 'models', 'sensorInstances', 1),
  ('TLSensorInstance', 'sensor', 'sensorInstances', 0),
  ('TLDriveEffect', 'displayCalibrationPoints', 'driveEffect', 0),
  ('TLDriveEffect', 'effectSetting', 'driveEffect', 1),
  ('TLDriveEffect', 'rawCalibrationPoints', 'driveEffectRaw', 0),
  ('TLDriveEffectSetting', 'driveEffect', 'effectSetting', 0),
  ('TLCalibrationPoints', 'driveEffect', 'displayCalibrationPoints', 1),
  ('TLCalibrationPoints', 'driveEffectRaw', 'rawCalibrationPoints', 1),
  ('TLDTSModeSettings', 'raceResults', 'modeSettings', 1),
  ('TLDTSModeSettings', 'tournament', 'settings', 0),
  ('TLDTSResults', 'modeSettings', 'raceResults', 0),
  ('TLDTSResults', 'racers', 'raceResults', 1),
  ('TLDTSResults', 'tournament', 'races', 0),
  ('TLDTSTournament', 'racers', 'tournaments', 1),
  ('TLDTSTournament', 'races', 'tournament', 1),
  ('TLDTSTournament', 'settings', 'tournament', 0),
  ('TLDTSRacer', 'raceResults', 'racers', 1),
  ('TLDTSRacer', 'tournaments', 'racers', 1),
  ('TLDashboardRecording', 'dashboard', 'recording', 0),
  ('TLDashboardRecording', 'tracks', 'recording', 1),
  ('TLTelemetryRecordingTrack', 'recording', 'tracks', 0);
-- Subentities carry the relationships of their parent under their own name.
INSERT INTO relationship
  SELECT e.column1, r.column1, r.column2, r.column3
  FROM (VALUES ('TLGauge'), ('TLAnalogGauge'), ('TLAnalogColorGauge'), ('TLDigitalGauge'), ('TLGForceGauge'),
               ('TLGridGauge'), ('TLInclinometerGauge'), ('TLLargeGauge')) e,
       (VALUES ('instances', 'gauge', 1), ('meetsRequirements', 'gauges', 1)) r;
INSERT INTO relationship
  SELECT e.column1, r.column1, r.column2, r.column3
  FROM (VALUES ('TLDashboard'), ('TLRecordedDashboard')) e,
       (VALUES ('associatedVehicles', 'selectedDashboard', 0), ('gauges', 'dashboard', 1), ('layout', 'dashboards', 0),
               ('vehicleModels', 'dashboards', 1)) r;
INSERT INTO relationship VALUES ('TLRecordedDashboard', 'recording', 'dashboard', 0);

-- Catalogue rows. Names of the form "Sensor.X" are string keys that StringUtil.loc looks up.

INSERT INTO TLDBInfo VALUES ('dbinfo', 21);

INSERT INTO TLModelCategory (objectId, name, sequence) VALUES
  ('cat.trucks', 'Trucks', 1),
  ('cat.onroad', 'On-Road', 2),
  ('cat.buggies', 'Buggies', 3),
  ('cat.crawlers', 'Crawlers', 4);

-- Temperatures in degrees F, as the gauges take them.
INSERT INTO TLESC (objectId, name, partNumber, batteryRange, isSmart, servoSwitchable, warningTemp, dangerTemp, minGaugeTemp, maxGaugeTemp, defaultGaugeID) VALUES
  ('esc.brushed', 'Brushed ESC', 'E1000', '6-7 Cell NiMH / 2S LiPo', 0, 0, 180, 200, 70, 250, 0),
  ('esc.smart', 'Smart Brushless ESC', 'E2000', '2S-3S LiPo', 1, 1, 180, 200, 70, 250, 0),
  ('esc.power', 'High Power Smart ESC', 'E3000', '4S-6S LiPo', 1, 1, 180, 200, 70, 250, 0);

INSERT INTO TLMotor (objectId, name, partNumber, poles, kv, warningTemp, dangerTemp, minGaugeTemp, maxGaugeTemp, defaultGaugeID) VALUES
  ('motor.brushed', 'Brushed Motor', 'M1000', 0, 0, 160, 180, 70, 250, 0),
  ('motor.bl3300', 'Brushless 3300Kv', 'M2000', 4, 3300, 160, 180, 70, 250, 0),
  ('motor.bl2200', 'Brushless 2200Kv', 'M3000', 4, 2200, 160, 180, 70, 250, 0),
  ('motor.nitro', 'Nitro Engine', 'M4000', 0, 0, 260, 280, 70, 320, 0);

INSERT INTO TLTire (objectId, name, partNumber, diameter, correctionFactor) VALUES
  ('tire.offroad', 'Off-Road 5.5 in', 'T5500', 5.5, 0.0),
  ('tire.street', 'Street 4.3 in', 'T4300', 4.3, 0.0),
  ('tire.slick', 'Drag Slick 3.5 in', 'T3500', 3.5, 0.0),
  ('tire.crawler', 'Crawler 4.75 in', 'T4750', 4.75, 0.0);

-- Volts per pack; the colour gauge and the status bar use empty < low < full.
INSERT INTO TLBattery (objectId, name, partNumber, numCells, minCellVolts, maxCellVolts, minVolts, maxVolts, emptyVolts, lowVolts, fullVolts, lowFactor, holdFactor, fullFactor, warningTemp, dangerTemp, minGaugeTemp, maxGaugeTemp, defaultGaugeID) VALUES
  ('battery.nimh5', '5-Cell NiMH Receiver Pack', 'B5N20', 5, 1.0, 1.45, 5.0, 7.25, 5.0, 5.5, 7.0, 5.3, 6.0, 7.0, 130, 140, 70, 200, 0),
  ('battery.nimh7', '7-Cell NiMH 3000mAh', 'B7N30', 7, 1.0, 1.45, 7.0, 10.15, 7.0, 7.7, 9.8, 7.4, 8.4, 9.8, 130, 140, 70, 200, 0),
  ('battery.lipo2', '2S LIPO 5000mAh', 'B2L50', 2, 3.2, 4.2, 6.4, 8.4, 6.4, 7.0, 8.4, 6.8, 7.4, 8.4, 130, 140, 70, 200, 0),
  ('battery.lipo3', '3S LIPO 5000mAh', 'B3L50', 3, 3.2, 4.2, 9.6, 12.6, 9.6, 10.5, 12.6, 10.2, 11.1, 12.6, 130, 140, 70, 200, 0),
  ('battery.lipo4', '4S LIPO 6700mAh', 'B4L67', 4, 3.2, 4.2, 12.8, 16.8, 12.8, 14.0, 16.8, 13.6, 14.8, 16.8, 130, 140, 70, 200, 0);

-- version is what the transmitter reports for the model (5309100001 is the app's default);
-- 6407... takes the lock/unlock screen and 6907... launch control. nameEncoded stays empty.
-- Images name files in assets/models/ (<file name>.enc, MainViewModel.loadEncryptedBitmap).
INSERT INTO TLVehicleModel (objectId, version, partNumber, name, nameEncoded, productType, standardProduct, equationSet, standardSpur, standardPinion, driveRatio1, driveRatio2, maxSpeed,
    partESC, partMotor, partDriveTire, partBattery, bodyImagePath, overlayImagePath, activeBodyIndex,
    steeringPercent, brakingPercent, steeringSensitivity, throttleSensitivity, throttleTrim, stabilityPercent, defaultMFKAssignment, defaultMechBraking, hasCruiseControl, supportsESCUnlock) VALUES
  ('model.truck', '5309100001', 'M5309', 'Street Truck', NULL, 1, 1, 1, 86, 17, 2.72, 0.0, 35,
    'E2000', 'M2000', 'T5500', 'B2L50', 'Images/models/street_truck.png', 'Images/models/street_truck_overlay.png', NULL,
    100.0, 100.0, 0.0, 0.0, 0.0, 50.0, 7, 0, 0, 0),
  ('model.speedcar', '6407100001', 'M6407', 'Speed Car', NULL, 1, 1, 1, 54, 30, 2.85, 0.0, 100,
    'E3000', 'M3000', 'T4300', 'B4L67', 'Images/models/speed_car.png', 'Images/models/speed_car_overlay.png', NULL,
    100.0, 100.0, 0.0, 0.0, 0.0, 50.0, 7, 50, 0, 1),
  ('model.dragcar', '6907500001', 'M6907', 'Drag Car', NULL, 1, 1, 1, 50, 20, 2.6, 0.0, 60,
    'E2000', 'M2000', 'T3500', 'B3L50', 'Images/models/drag_car.png', 'Images/models/drag_car_overlay.png', NULL,
    100.0, 100.0, 0.0, 0.0, 0.0, 50.0, 7, 0, 0, 0),
  ('model.nitro', '4401100001', 'M4401', 'Nitro Buggy', NULL, 1, 1, 2, 52, 16, 2.5, 0.0, 45,
    NULL, 'M4000', 'T5500', 'B5N20', 'Images/models/nitro_buggy.png', 'Images/models/nitro_buggy_overlay.png', NULL,
    100.0, 100.0, 0.0, 0.0, 0.0, 50.0, 7, 0, 0, 0),
  ('model.crawler', '8201100001', 'M8201', 'Rock Crawler', NULL, 1, 1, 4, 45, 11, 0.0, 7.5, 10,
    'E1000', 'M1000', 'T4750', 'B7N30', 'Images/models/rock_crawler.png', 'Images/models/rock_crawler_overlay.png', NULL,
    100.0, 100.0, 0.0, 0.0, 0.0, 0.0, 7, 0, 1, 0);
-- Channel end points and trims are user values (TLChannelSetup.convertUserValue).
UPDATE TLVehicleModel SET
  ch1EndPointLow = 100.0, ch1EndPointMid = 0.0, ch1EndPointHigh = 100.0, ch1Trim = 0.0, ch1SubTrim = 0.0, ch1ServoReverse = 0.0,
  ch2EndPointLow = 100.0, ch2EndPointMid = 0.0, ch2EndPointHigh = 100.0, ch2Trim = 0.0, ch2SubTrim = 0.0, ch2ServoReverse = 0.0,
  ch3EndPointLow = 100.0, ch3EndPointMid = 0.0, ch3EndPointHigh = 100.0, ch3Trim = 0.0, ch3SubTrim = 0.0, ch3ServoReverse = 0.0,
  ch4EndPointLow = 100.0, ch4EndPointMid = 0.0, ch4EndPointHigh = 100.0, ch4Trim = 0.0, ch4SubTrim = 0.0, ch4ServoReverse = 0.0,
  ch5EndPointLow = 100.0, ch5EndPointMid = 0.0, ch5EndPointHigh = 100.0, ch5Trim = 0.0, ch5SubTrim = 0.0, ch5ServoReverse = 0.0;

-- Channel setups in the older per-channel form (PWM values), which Link moves into the model's
-- ch* values; these equal the defaults above. entityId is the ChannelSetupId ordinal.
INSERT INTO TLChannelSetup (objectId, entityId, name, settingLowEndPtPWM, settingMidPtPWM, settingHighEndPtPWM, settingTrimPWM, settingSubTrimPWM, settingReversed) VALUES
  ('channel.truck.1', 0, 'Steering', 500.0, 750.0, 1000.0, 0.0, 0.0, 0),
  ('channel.truck.2', 1, 'Throttle', 500.0, 750.0, 1000.0, 0.0, 0.0, 0),
  ('channel.truck.3', 2, 'Channel 3', 500.0, 750.0, 1000.0, 0.0, 0.0, 0),
  ('channel.truck.4', 3, 'Channel 4', 500.0, 750.0, 1000.0, 0.0, 0.0, 0),
  ('channel.truck.5', 4, 'Channel 5', 500.0, 750.0, 1000.0, 0.0, 0.0, 0);

-- Drive effects: entityId is the GarmevelMessage.DriveEffect value (255 = all, the knob's
-- "no effect"); the raw values the transmitter takes equal the displayed ones.
INSERT INTO TLCalibrationPoints (objectId, entityId, minimum, midpoint, maximum) VALUES
  ('calibration.percent', 0, 0.0, 50.0, 100.0),
  ('calibration.trim', 1, -60.0, 0.0, 60.0);
INSERT INTO TLDriveEffect (objectId, entityId, name) VALUES
  ('effect.0', 0, 'DriveEffect.SteeringSensitivity'),
  ('effect.1', 1, 'DriveEffect.ThrottleSensitivity'),
  ('effect.2', 2, 'DriveEffect.SteeringPercent'),
  ('effect.3', 3, 'DriveEffect.BrakingPercent'),
  ('effect.4', 4, 'DriveEffect.ThrottleTrim'),
  ('effect.7', 7, 'DriveEffect.AssistancePercent'),
  ('effect.8', 8, 'Cruise Control'),
  ('effect.255', 255, 'All');
INSERT INTO TLDriveEffectSetting (objectId, entityId, rawValue, realValue) VALUES
  ('effect.0.setting', 0, 0, 0.0),
  ('effect.1.setting', 1, 0, 0.0),
  ('effect.2.setting', 2, 100, 100.0),
  ('effect.3.setting', 3, 100, 100.0),
  ('effect.4.setting', 4, 0, 0.0),
  ('effect.7.setting', 7, 50, 50.0),
  ('effect.8.setting', 8, 0, 0.0);

-- Sensors. typeName picks the InputMoppet; slot and device are TLSensorInstance's codes
-- (-1 priority, -2 receiver, -3 ESC, -4 expander). Sensors by version (rx_rpm ...) are the
-- defaults Link.refreshSensors copies for each model.
INSERT INTO TLSensor (objectId, name, model, version, typeName) VALUES
  ('sensor.speed', 'SensorInstance.Speed', 'priority_speed', 'priority_speed', 'speed'),
  ('sensor.rpm', 'SensorInstance.Tachometer', 'priority_rpm', 'priority_rpm', 'rpm'),
  ('sensor.temp', 'SensorInstance.Temperature', 'priority_temp', 'priority_temp', 'temp'),
  ('sensor.volt', 'SensorInstance.Voltage', 'priority_voltage', 'priority_voltage', 'volt'),
  ('sensor.angle', 'SensorInstance.Inclinometer', 'SensorInstance.Inclinometer', 'rx_angle', 'angle'),
  ('sensor.accel', 'Sensor.Accelerometer', 'rx_accel', 'rx_accel', 'accel'),
  ('sensor.rx_rpm', 'Sensor.RXTachometer', 'rx_rpm', 'rx_rpm', 'rpm'),
  ('sensor.rx_voltage', 'Sensor.RXVoltage', 'rx_voltage', 'rx_voltage', 'volt'),
  ('sensor.rx_temp', 'Sensor.RXTemperature', 'rx_temp', 'rx_temp', 'temp'),
  ('sensor.esc_rpm', 'Sensor.ESCTachometer', 'esc_rpm', 'esc_rpm', 'rpm'),
  ('sensor.esc_voltage', 'Sensor.ESCVoltage', 'esc_voltage', 'esc_voltage', 'volt'),
  ('sensor.esc_temp', 'Sensor.ESCTemperature', 'esc_temp', 'esc_temp', 'temp'),
  ('sensor.esc_current', 'Sensor.ESCCurrent', 'esc_current', 'esc_current', 'current'),
  ('sensor.exp2_temp', 'Sensor.EXPTemperature', 'exp2_temp', 'exp2_temp', 'temp'),
  ('sensor.exp2_volt', 'Sensor.EXPVoltage', 'exp2_volt', 'exp2_volt', 'volt');
INSERT INTO TLSensorInstance (objectId, name, device, slot, active, guid) VALUES
  ('sensorinstance.speed', 'SensorInstance.Speed', -1, -1, 1, NULL),
  ('sensorinstance.rpm', 'SensorInstance.Tachometer', -1, -1, 1, NULL),
  ('sensorinstance.temp', 'SensorInstance.Temperature', -1, -1, 1, NULL),
  ('sensorinstance.volt', 'SensorInstance.Voltage', -1, -1, 1, NULL),
  ('sensorinstance.angle', 'SensorInstance.Inclinometer', -2, -2, 1, NULL),
  ('sensorinstance.accel', 'Sensor.Accelerometer', -2, -2, 1, NULL);

-- Gauges. Image paths become drawable names through StringUtil.resConvert, most with "_" and the
-- dashboard theme appended. Angles are in radians from the needle pointing down, here a
-- 270 degree sweep; speeds in MPH (metric: km/h), temperatures in F (metric: C), rpm in 1000s.
INSERT INTO TLAnalogGauge (objectId, name, displayName, typeName, backgroundImagePath, faceImagePath, faceMetricImagePath, needleImagePath, rimPath,
    zeroScaleValue, zeroScaleAngle, fullScaleValue, fullScaleAngle, fullScaleMetricValue, fullScaleMetricAngle) VALUES
  ('gauge.mph_low', 'GaugeFaceMPHLow', 'SensorInstance.Speed', 'speed', 'Images/dashboard3/GaugeBackground.png', 'Images/dashboard3/GaugeFaceMPHLow.png', 'Images/dashboard3/GaugeFaceKPHLow.png', 'Images/widgets/needle_combined.png', '0', 0, 0.7854, 30, 5.4978, 50, 5.4978),
  ('gauge.mph_medium', 'GaugeFaceMPHMedium', 'SensorInstance.Speed', 'speed', 'Images/dashboard3/GaugeBackground.png', 'Images/dashboard3/GaugeFaceMPHMedium.png', 'Images/dashboard3/GaugeFaceKPHMedium.png', 'Images/widgets/needle_combined.png', '0', 0, 0.7854, 50, 5.4978, 80, 5.4978),
  ('gauge.mph_high', 'GaugeFaceMPHHigh', 'SensorInstance.Speed', 'speed', 'Images/dashboard3/GaugeBackground.png', 'Images/dashboard3/GaugeFaceMPHHigh.png', 'Images/dashboard3/GaugeFaceKPHHigh.png', 'Images/widgets/needle_combined.png', '0', 0, 0.7854, 70, 5.4978, 110, 5.4978),
  ('gauge.mph_120', 'GaugeFaceMPH120', 'SensorInstance.Speed', 'speed', 'Images/dashboard3/GaugeBackground.png', 'Images/dashboard3/GaugeFaceMPH120.png', 'Images/dashboard3/GaugeFaceKPH120.png', 'Images/widgets/needle_combined.png', '0', 0, 0.7854, 120, 5.4978, 200, 5.4978),
  ('gauge.rpm', 'GaugeFaceRPM', 'SensorInstance.Tachometer', 'rpm', 'Images/dashboard3/GaugeBackground.png', 'Images/dashboard3/GaugeFaceRPM.png', 'Images/dashboard3/GaugeFaceRPM.png', 'Images/widgets/needle_combined.png', '0', 0, 0.7854, 50, 5.4978, 50, 5.4978),
  ('gauge.temp_low', 'GaugeFaceTemperatureLow', 'SensorInstance.Temperature', 'temp', 'Images/dashboard3/GaugeBackground.png', 'Images/dashboard3/GaugeFaceTemperatureLowFahrenheit.png', 'Images/dashboard3/GaugeFaceTemperatureLowCelcius.png', 'Images/widgets/needle_combined.png', '0', 0, 0.7854, 200, 5.4978, 90, 5.4978),
  ('gauge.temp_high', 'GaugeFaceTemperatureHigh', 'SensorInstance.Temperature', 'temp', 'Images/dashboard3/GaugeBackground.png', 'Images/dashboard3/GaugeFaceTemperatureHighFahrenheit.png', 'Images/dashboard3/GaugeFaceTemperatureHighCelcius.png', 'Images/widgets/needle_combined.png', '0', 0, 0.7854, 250, 5.4978, 120, 5.4978),
  ('gauge.volt_low', 'GaugeFaceBatteryLow', 'SensorInstance.Voltage', 'volt', 'Images/dashboard3/GaugeBackground.png', 'Images/dashboard3/GaugeFaceBatteryLow.png', 'Images/dashboard3/GaugeFaceBatteryLow.png', 'Images/widgets/needle_combined.png', '0', 0, 0.7854, 10, 5.4978, 10, 5.4978),
  ('gauge.volt_medium', 'GaugeFaceBatteryMedium', 'SensorInstance.Voltage', 'volt', 'Images/dashboard3/GaugeBackground.png', 'Images/dashboard3/GaugeFaceBatteryMedium.png', 'Images/dashboard3/GaugeFaceBatteryMedium.png', 'Images/widgets/needle_combined.png', '0', 0, 0.7854, 20, 5.4978, 20, 5.4978),
  ('gauge.volt_high', 'GaugeFaceBatteryHigh', 'SensorInstance.Voltage', 'volt', 'Images/dashboard3/GaugeBackground.png', 'Images/dashboard3/GaugeFaceBatteryHigh.png', 'Images/dashboard3/GaugeFaceBatteryHigh.png', 'Images/widgets/needle_combined.png', '0', 0, 0.7854, 30, 5.4978, 30, 5.4978),
  ('gauge.current_low', 'GaugeFaceCurrentLow', 'Sensor.ESCCurrent', 'current', 'Images/dashboard3/GaugeBackground.png', 'Images/dashboard3/GaugeFaceCurrentLow.png', 'Images/dashboard3/GaugeFaceCurrentLow.png', 'Images/widgets/needle_combined.png', '0', 0, 0.7854, 50, 5.4978, 50, 5.4978),
  ('gauge.current_medium', 'GaugeFaceCurrentMedium', 'Sensor.ESCCurrent', 'current', 'Images/dashboard3/GaugeBackground.png', 'Images/dashboard3/GaugeFaceCurrentMedium.png', 'Images/dashboard3/GaugeFaceCurrentMedium.png', 'Images/widgets/needle_combined.png', '0', 0, 0.7854, 100, 5.4978, 100, 5.4978),
  ('gauge.current_high', 'GaugeFaceCurrentHigh', 'Sensor.ESCCurrent', 'current', 'Images/dashboard3/GaugeBackground.png', 'Images/dashboard3/GaugeFaceCurrentHigh.png', 'Images/dashboard3/GaugeFaceCurrentHigh.png', 'Images/widgets/needle_combined.png', '0', 0, 0.7854, 200, 5.4978, 200, 5.4978);
-- Colour gauges: the needle runs zero..warning, warning..danger, danger..full over the same sweep.
INSERT INTO TLAnalogColorGauge (objectId, name, displayName, typeName, backgroundImagePath, faceImagePath, faceMetricImagePath, needleImagePath, rimPath,
    zeroScaleValue, zeroScaleAngle, warningScaleValue, warningScaleAngle, dangerScaleValue, dangerScaleAngle, fullScaleValue, fullScaleAngle, fullScaleMetricValue, fullScaleMetricAngle) VALUES
  ('gauge.temp_color', 'GaugeFaceTemperatureColor', 'SensorInstance.Temperature', 'temp', 'Images/dashboard3/GaugeBackground.png', 'Images/dashboard3/GaugeFaceTemperatureColor.png', 'Images/dashboard3/GaugeFaceTemperatureColor.png', 'Images/widgets/needle_combined.png', '0', 70, 0.7854, 160, 3.1416, 180, 4.3197, 250, 5.4978, 250, 5.4978),
  ('gauge.volt_color', 'GaugeFaceBatteryColor', 'SensorInstance.Voltage', 'volt', 'Images/dashboard3/GaugeBackground.png', 'Images/dashboard3/GaugeFaceBatteryColor.png', 'Images/dashboard3/GaugeFaceBatteryColor.png', 'Images/widgets/needle_combined.png', '0', 0, 0.7854, 6.4, 3.1416, 7.0, 4.3197, 8.4, 5.4978, 8.4, 5.4978);
INSERT INTO TLDigitalGauge (objectId, name, displayName, typeName, backgroundImagePath, faceImagePath, rimPath) VALUES
  ('gauge.mph_digital', 'GaugeFaceMPHDigital', 'SensorInstance.Speed', 'speed', 'Images/dashboard3/GaugeBackgroundDigital.png', 'Images/dashboard3/GaugeFaceMPHDigital.png', '0');
INSERT INTO TLGForceGauge (objectId, name, displayName, typeName, backgroundImagePath, faceImagePath, rimPath) VALUES
  ('gauge.gforce', 'GaugeFaceGForce', 'Sensor.Accelerometer', 'accel', 'Images/dashboard3/GaugeBackgroundGForce.png', 'Images/dashboard3/GaugeFaceGForce.png', '0');
-- Inclinometer images take no theme; a name with "side" reads the side (pitch) angle.
INSERT INTO TLInclinometerGauge (objectId, name, displayName, typeName, backgroundImagePath, faceImagePath, rimPath) VALUES
  ('gauge.incline_side', 'GaugeFaceInclinometerSide', 'SensorInstance.Inclinometer', 'angle', 'Images/dashboard3/GaugeBackgroundInclinometer.png', 'Images/dashboard3/GaugeFaceInclinometer.png', '0'),
  ('gauge.incline_front', 'GaugeFaceInclinometerFront', 'SensorInstance.Inclinometer', 'angle', 'Images/dashboard3/GaugeBackgroundInclinometer.png', 'Images/dashboard3/GaugeFaceInclinometer.png', '0');
-- Grid gauges: modes are MIN, MAX, AVG; ranges bound the bar (GaugeFaceMPHGrid needs index 3).
INSERT INTO TLGridGauge (objectId, name, displayName, typeName, backgroundImagePath, faceImagePath, rimPath, modeIndex, modes, rangeIndex, ranges) VALUES
  ('gauge.mph_grid', 'GaugeFaceMPHGrid', 'SensorInstance.Speed', 'speed', 'grid_gauge', 'grid_gauge', '0', 1, '["min","max","avg"]', 1,
    '[{"minRange":0,"maxRange":30},{"minRange":0,"maxRange":50},{"minRange":0,"maxRange":70},{"minRange":0,"maxRange":120}]'),
  ('gauge.rpm_grid', 'GaugeFaceRPMGrid', 'SensorInstance.Tachometer', 'rpm', 'grid_gauge', 'grid_gauge', '0', 1, '["min","max","avg"]', 1,
    '[{"minRange":0,"maxRange":30},{"minRange":0,"maxRange":50},{"minRange":0,"maxRange":70}]'),
  ('gauge.temp_grid', 'GaugeFaceTempGrid', 'SensorInstance.Temperature', 'temp', 'grid_gauge', 'grid_gauge', '0', 1, '["min","max","avg"]', 1,
    '[{"minRange":0,"maxRange":200},{"minRange":0,"maxRange":250},{"minRange":0,"maxRange":320}]'),
  ('gauge.volt_grid', 'GaugeFaceVoltGrid', 'SensorInstance.Voltage', 'volt', 'grid_gauge', 'grid_gauge', '0', 0, '["min","max","avg"]', 0,
    '[{"minRange":0,"maxRange":10},{"minRange":0,"maxRange":20},{"minRange":0,"maxRange":30}]'),
  ('gauge.current_grid', 'GaugeFaceCurrentGrid', 'Sensor.ESCCurrent', 'current', 'grid_gauge', 'grid_gauge', '0', 1, '["min","max","avg"]', 1,
    '[{"minRange":0,"maxRange":50},{"minRange":0,"maxRange":100},{"minRange":0,"maxRange":200}]');
INSERT INTO TLLargeGauge (objectId, name, displayName, typeName, backgroundImagePath, faceImagePath, rimPath, modeIndex) VALUES
  ('gauge.speed_large', 'GaugeFaceLargeSpeed', 'SensorInstance.Speed', 'speed', 'Images/dashboard/largegauge/largegauge_frame_combined.png', 'Images/dashboard/largegauge/largegauge_speed_mph.png', '0', 0),
  ('gauge.rpm_large', 'GaugeFaceLargeRPM', 'SensorInstance.Tachometer', 'rpm', 'Images/dashboard/largegauge/largegauge_frame_combined.png', 'Images/dashboard/largegauge/largegauge_frame_combined.png', '0', 0),
  ('gauge.temp_large', 'GaugeFaceLargeTemp', 'SensorInstance.Temperature', 'temp', 'Images/dashboard/largegauge/largegauge_frame_combined.png', 'Images/dashboard/largegauge/largegauge_frame_combined.png', '0', 0),
  ('gauge.volt_large', 'GaugeFaceLargeVolt', 'SensorInstance.Voltage', 'volt', 'Images/dashboard/largegauge/largegauge_frame_combined.png', 'Images/dashboard/largegauge/largegauge_frame_combined.png', '0', 0);

-- Dashboards. Sockets are placed on the 480 x 300 grid DashboardLayoutView scales; filter lists
-- the gauge entities a socket offers. The cluster layout must be named "cluster", and the
-- dashboard names "Gauge Cluster Dashboard" and "Grid Dashboard" are the ones
-- TLVehicleModel.fixXO1SpeedGauge looks for.
INSERT INTO TLDashboardLayout (objectId, name, layoutBackgroundPath) VALUES
  ('layout.cluster', 'cluster', 'Images/dashboard3/background_with_logo.png'),
  ('layout.grid', 'grid', 'grid_background'),
  ('layout.motion', 'motion', 'Images/dashboard3/background_with_logo.png'),
  ('layout.large', 'large', 'largegauge_background');
INSERT INTO TLDashboardSocketRequirement (objectId, name) VALUES
  ('requirement.round', 'Round'),
  ('requirement.grid', 'Grid'),
  ('requirement.large', 'Large');
INSERT INTO TLDashboardSocket (objectId, name, position, x, y, width, height, socketBackgroundPath, filter) VALUES
  ('socket.cluster.0', 'Left', 0, 5, 15, 185, 185, 'Images/dashboard3/circle_mask.png', '["TLAnalogGauge","TLAnalogColorGauge","TLDigitalGauge"]'),
  ('socket.cluster.1', 'Top', 1, 190, 5, 100, 100, 'Images/dashboard3/circle_mask.png', '["TLAnalogGauge","TLAnalogColorGauge","TLDigitalGauge"]'),
  ('socket.cluster.2', 'Right', 2, 290, 15, 185, 185, 'Images/dashboard3/circle_mask.png', '["TLAnalogGauge","TLAnalogColorGauge","TLDigitalGauge"]'),
  ('socket.cluster.3', 'Middle', 3, 190, 110, 100, 100, 'Images/dashboard3/circle_mask.png', '["TLAnalogGauge","TLAnalogColorGauge","TLDigitalGauge"]'),
  ('socket.grid.1', 'Cell 1', 1, 0, 0, 160, 100, 'Images/dashboard/grid/grid_gauge_bar.png', '["TLGridGauge"]'),
  ('socket.grid.2', 'Cell 2', 2, 160, 0, 160, 100, 'Images/dashboard/grid/grid_gauge_bar.png', '["TLGridGauge"]'),
  ('socket.grid.3', 'Cell 3', 3, 320, 0, 160, 100, 'Images/dashboard/grid/grid_gauge_bar.png', '["TLGridGauge"]'),
  ('socket.grid.4', 'Cell 4', 4, 0, 100, 160, 100, 'Images/dashboard/grid/grid_gauge_bar.png', '["TLGridGauge"]'),
  ('socket.grid.5', 'Cell 5', 5, 160, 100, 160, 100, 'Images/dashboard/grid/grid_gauge_bar.png', '["TLGridGauge"]'),
  ('socket.grid.6', 'Cell 6', 6, 320, 100, 160, 100, 'Images/dashboard/grid/grid_gauge_bar.png', '["TLGridGauge"]'),
  ('socket.grid.7', 'Cell 7', 7, 0, 200, 160, 100, 'Images/dashboard/grid/grid_gauge_bar.png', '["TLGridGauge"]'),
  ('socket.grid.8', 'Cell 8', 8, 160, 200, 160, 100, 'Images/dashboard/grid/grid_gauge_bar.png', '["TLGridGauge"]'),
  ('socket.grid.9', 'Cell 9', 9, 320, 200, 160, 100, 'Images/dashboard/grid/grid_gauge_bar.png', '["TLGridGauge"]'),
  ('socket.motion.0', 'Left', 0, 10, 40, 150, 150, 'Images/dashboard3/circle_mask.png', '[]'),
  ('socket.motion.1', 'Centre', 1, 165, 40, 150, 150, 'Images/dashboard3/circle_mask.png', '[]'),
  ('socket.motion.2', 'Right', 2, 320, 40, 150, 150, 'Images/dashboard3/circle_mask.png', '[]'),
  ('socket.motion.3', 'Bottom', 3, 165, 195, 150, 100, 'Images/dashboard3/circle_mask.png', '[]'),
  ('socket.large.0', 'Full', 0, 0, 0, 480, 300, 'Images/dashboard/largegauge/largegauge_frame.png', '["TLLargeGauge"]');
INSERT INTO TLDashboard (objectId, name, sortPosition) VALUES
  ('dashboard.cluster', 'Gauge Cluster Dashboard', 0),
  ('dashboard.grid', 'Grid Dashboard', 1),
  ('dashboard.motion', 'Motion Dashboard', 2),
  ('dashboard.large', 'Top Speed Dashboard', 3);
INSERT INTO TLGaugeInstance (objectId, position) VALUES
  ('gi.cluster.0', 0), ('gi.cluster.1', 1), ('gi.cluster.2', 2), ('gi.cluster.3', 3),
  ('gi.grid.1', 1), ('gi.grid.2', 2), ('gi.grid.3', 3), ('gi.grid.9', 9),
  ('gi.motion.0', 0), ('gi.motion.1', 1), ('gi.motion.2', 2), ('gi.motion.3', 3),
  ('gi.large.0', 0);
-- Warning levels: volt warns below the value, the other types above it.
INSERT INTO TLWarningThresholdSetting (objectId, name, enabled, thresholdValue) VALUES
  ('warning.cluster.1.default', 'Default Setting', 1, 160.0),
  ('warning.cluster.1.user', 'User Setting', 1, 160.0),
  ('warning.cluster.3.default', 'Default Setting', 1, 6.6),
  ('warning.cluster.3.user', 'User Setting', 1, 6.6),
  ('warning.grid.2.user', 'User Setting', 1, 160.0),
  ('warning.large.0.user', 'User Setting', 0, 30.0);

-- DTS (drag race timing) settings: distance in feet, times in seconds; staging mode and tree
-- configuration 0 (pro tree).
INSERT INTO TLDTSModeSettings (objectId, guid, name, created, visibleFile, distance, stagingMode, treeConfiguration, startTime, preStageTime, handsFreeStageTime, handStageTime, raceTime, displayTime, practice, bracket) VALUES
  ('dts.default', '5e0c4a7b-9d21-4f3a-8b6e-2c1d0f9a7e35', 'Default', 0.0, 0, 66.0, 0, 0, 0.5, 3.0, 1.0, 3.0, 10.0, 5.0, 0, 0);

-- Ties between objects, one side each; the inverse sides are added from the relationship table.
CREATE TEMP TABLE link (object_id TEXT, relationship_name TEXT, relationship_object_id TEXT);
INSERT INTO temp.link VALUES
  ('model.truck', 'categories', 'cat.trucks'), ('model.truck', 'ESC', 'esc.smart'), ('model.truck', 'motor', 'motor.bl3300'),
  ('model.truck', 'driveTire', 'tire.offroad'), ('model.truck', 'battery', 'battery.lipo2'),
  ('model.speedcar', 'categories', 'cat.onroad'), ('model.speedcar', 'ESC', 'esc.power'), ('model.speedcar', 'motor', 'motor.bl2200'),
  ('model.speedcar', 'driveTire', 'tire.street'), ('model.speedcar', 'battery', 'battery.lipo4'),
  ('model.dragcar', 'categories', 'cat.onroad'), ('model.dragcar', 'ESC', 'esc.smart'), ('model.dragcar', 'motor', 'motor.bl3300'),
  ('model.dragcar', 'driveTire', 'tire.slick'), ('model.dragcar', 'battery', 'battery.lipo3'),
  ('model.nitro', 'categories', 'cat.buggies'), ('model.nitro', 'motor', 'motor.nitro'),
  ('model.nitro', 'driveTire', 'tire.offroad'), ('model.nitro', 'battery', 'battery.nimh5'),
  ('model.crawler', 'categories', 'cat.crawlers'), ('model.crawler', 'ESC', 'esc.brushed'), ('model.crawler', 'motor', 'motor.brushed'),
  ('model.crawler', 'driveTire', 'tire.crawler'), ('model.crawler', 'battery', 'battery.nimh7'),
  ('model.truck', 'channels', 'channel.truck.1'), ('model.truck', 'channels', 'channel.truck.2'), ('model.truck', 'channels', 'channel.truck.3'),
  ('model.truck', 'channels', 'channel.truck.4'), ('model.truck', 'channels', 'channel.truck.5'),
  ('effect.0', 'displayCalibrationPoints', 'calibration.percent'), ('effect.0', 'rawCalibrationPoints', 'calibration.percent'), ('effect.0', 'effectSetting', 'effect.0.setting'),
  ('effect.1', 'displayCalibrationPoints', 'calibration.percent'), ('effect.1', 'rawCalibrationPoints', 'calibration.percent'), ('effect.1', 'effectSetting', 'effect.1.setting'),
  ('effect.2', 'displayCalibrationPoints', 'calibration.percent'), ('effect.2', 'rawCalibrationPoints', 'calibration.percent'), ('effect.2', 'effectSetting', 'effect.2.setting'),
  ('effect.3', 'displayCalibrationPoints', 'calibration.percent'), ('effect.3', 'rawCalibrationPoints', 'calibration.percent'), ('effect.3', 'effectSetting', 'effect.3.setting'),
  ('effect.4', 'displayCalibrationPoints', 'calibration.trim'), ('effect.4', 'rawCalibrationPoints', 'calibration.trim'), ('effect.4', 'effectSetting', 'effect.4.setting'),
  ('effect.7', 'displayCalibrationPoints', 'calibration.percent'), ('effect.7', 'rawCalibrationPoints', 'calibration.percent'), ('effect.7', 'effectSetting', 'effect.7.setting'),
  ('effect.8', 'displayCalibrationPoints', 'calibration.percent'), ('effect.8', 'rawCalibrationPoints', 'calibration.percent'), ('effect.8', 'effectSetting', 'effect.8.setting'),
  ('sensorinstance.speed', 'sensor', 'sensor.speed'), ('sensorinstance.rpm', 'sensor', 'sensor.rpm'),
  ('sensorinstance.temp', 'sensor', 'sensor.temp'), ('sensorinstance.volt', 'sensor', 'sensor.volt'),
  ('sensorinstance.angle', 'sensor', 'sensor.angle'), ('sensorinstance.accel', 'sensor', 'sensor.accel'),
  ('dashboard.cluster', 'layout', 'layout.cluster'), ('dashboard.grid', 'layout', 'layout.grid'),
  ('dashboard.motion', 'layout', 'layout.motion'), ('dashboard.large', 'layout', 'layout.large'),
  ('gi.cluster.0', 'gauge', 'gauge.rpm'), ('gi.cluster.0', 'sensorInstance', 'sensorinstance.rpm'),
  ('gi.cluster.1', 'gauge', 'gauge.temp_color'), ('gi.cluster.1', 'sensorInstance', 'sensorinstance.temp'),
  ('gi.cluster.1', 'defaultWarningThreshold', 'warning.cluster.1.default'), ('gi.cluster.1', 'userWarningThreshold', 'warning.cluster.1.user'),
  ('gi.cluster.2', 'gauge', 'gauge.mph_high'), ('gi.cluster.2', 'sensorInstance', 'sensorinstance.speed'),
  ('gi.cluster.3', 'gauge', 'gauge.volt_color'), ('gi.cluster.3', 'sensorInstance', 'sensorinstance.volt'),
  ('gi.cluster.3', 'defaultWarningThreshold', 'warning.cluster.3.default'), ('gi.cluster.3', 'userWarningThreshold', 'warning.cluster.3.user'),
  ('gi.grid.1', 'gauge', 'gauge.rpm_grid'), ('gi.grid.1', 'sensorInstance', 'sensorinstance.rpm'),
  ('gi.grid.2', 'gauge', 'gauge.temp_grid'), ('gi.grid.2', 'sensorInstance', 'sensorinstance.temp'),
  ('gi.grid.2', 'userWarningThreshold', 'warning.grid.2.user'),
  ('gi.grid.3', 'gauge', 'gauge.volt_grid'), ('gi.grid.3', 'sensorInstance', 'sensorinstance.volt'),
  ('gi.grid.9', 'gauge', 'gauge.mph_grid'), ('gi.grid.9', 'sensorInstance', 'sensorinstance.speed'),
  ('gi.motion.0', 'gauge', 'gauge.incline_side'), ('gi.motion.0', 'sensorInstance', 'sensorinstance.angle'),
  ('gi.motion.1', 'gauge', 'gauge.gforce'), ('gi.motion.1', 'sensorInstance', 'sensorinstance.accel'),
  ('gi.motion.2', 'gauge', 'gauge.incline_front'), ('gi.motion.2', 'sensorInstance', 'sensorinstance.angle'),
  ('gi.motion.3', 'gauge', 'gauge.mph_digital'), ('gi.motion.3', 'sensorInstance', 'sensorinstance.speed'),
  ('gi.large.0', 'gauge', 'gauge.speed_large'), ('gi.large.0', 'sensorInstance', 'sensorinstance.speed'),
  ('gi.large.0', 'userWarningThreshold', 'warning.large.0.user');
-- Each dashboard holds the gauge instances, and each layout the sockets, named after it.
INSERT INTO temp.link SELECT 'dashboard.' || substr(objectId, 4, instr(substr(objectId, 4), '.') - 1), 'gauges', objectId FROM TLGaugeInstance;
INSERT INTO temp.link SELECT 'layout.' || substr(objectId, 8, instr(substr(objectId, 8), '.') - 1), 'sockets', objectId FROM TLDashboardSocket;
-- Cluster and motion sockets take round gauges, grid sockets grid gauges, the large socket large gauges.
INSERT INTO temp.link SELECT objectId, 'requirements', CASE WHEN objectId LIKE 'socket.grid.%' THEN 'requirement.grid'
  WHEN objectId LIKE 'socket.large.%' THEN 'requirement.large' ELSE 'requirement.round' END FROM TLDashboardSocket;
INSERT INTO temp.link SELECT objectId, 'meetsRequirements', 'requirement.round' FROM TLAnalogGauge;
INSERT INTO temp.link SELECT objectId, 'meetsRequirements', 'requirement.round' FROM TLAnalogColorGauge;
INSERT INTO temp.link SELECT objectId, 'meetsRequirements', 'requirement.round' FROM TLDigitalGauge;
INSERT INTO temp.link SELECT objectId, 'meetsRequirements', 'requirement.round' FROM TLGForceGauge;
INSERT INTO temp.link SELECT objectId, 'meetsRequirements', 'requirement.round' FROM TLInclinometerGauge;
INSERT INTO temp.link SELECT objectId, 'meetsRequirements', 'requirement.grid' FROM TLGridGauge;
INSERT INTO temp.link SELECT objectId, 'meetsRequirements', 'requirement.large' FROM TLLargeGauge;
-- Every model has every dashboard and the shared sensor instances.
INSERT INTO temp.link SELECT m.objectId, 'dashboards', d.objectId FROM TLVehicleModel m, TLDashboard d ORDER BY m.objectId, d.sortPosition;
INSERT INTO temp.link SELECT m.objectId, 'sensorInstances', s.objectId FROM TLVehicleModel m, TLSensorInstance s ORDER BY m.objectId, s.rowid;

-- The object index.
INSERT INTO object
            SELECT objectId, 'TLAnalogColorGauge' FROM TLAnalogColorGauge
  UNION ALL SELECT objectId, 'TLAnalogGauge' FROM TLAnalogGauge
  UNION ALL SELECT objectId, 'TLBattery' FROM TLBattery
  UNION ALL SELECT objectId, 'TLCalibrationPoints' FROM TLCalibrationPoints
  UNION ALL SELECT objectId, 'TLChannelSetup' FROM TLChannelSetup
  UNION ALL SELECT objectId, 'TLDBInfo' FROM TLDBInfo
  UNION ALL SELECT objectId, 'TLDTSModeSettings' FROM TLDTSModeSettings
  UNION ALL SELECT objectId, 'TLDashboard' FROM TLDashboard
  UNION ALL SELECT objectId, 'TLDashboardLayout' FROM TLDashboardLayout
  UNION ALL SELECT objectId, 'TLDashboardSocket' FROM TLDashboardSocket
  UNION ALL SELECT objectId, 'TLDashboardSocketRequirement' FROM TLDashboardSocketRequirement
  UNION ALL SELECT objectId, 'TLDigitalGauge' FROM TLDigitalGauge
  UNION ALL SELECT objectId, 'TLDriveEffect' FROM TLDriveEffect
  UNION ALL SELECT objectId, 'TLDriveEffectSetting' FROM TLDriveEffectSetting
  UNION ALL SELECT objectId, 'TLESC' FROM TLESC
  UNION ALL SELECT objectId, 'TLGForceGauge' FROM TLGForceGauge
  UNION ALL SELECT objectId, 'TLGaugeInstance' FROM TLGaugeInstance
  UNION ALL SELECT objectId, 'TLGridGauge' FROM TLGridGauge
  UNION ALL SELECT objectId, 'TLInclinometerGauge' FROM TLInclinometerGauge
  UNION ALL SELECT objectId, 'TLLargeGauge' FROM TLLargeGauge
  UNION ALL SELECT objectId, 'TLModelCategory' FROM TLModelCategory
  UNION ALL SELECT objectId, 'TLMotor' FROM TLMotor
  UNION ALL SELECT objectId, 'TLSensor' FROM TLSensor
  UNION ALL SELECT objectId, 'TLSensorInstance' FROM TLSensorInstance
  UNION ALL SELECT objectId, 'TLTire' FROM TLTire
  UNION ALL SELECT objectId, 'TLVehicleModel' FROM TLVehicleModel
  UNION ALL SELECT objectId, 'TLWarningThresholdSetting' FROM TLWarningThresholdSetting;

INSERT INTO relationship_lookup SELECT * FROM temp.link;
INSERT INTO relationship_lookup
  SELECT l.relationship_object_id, r.inverse_relationship_name, l.object_id
  FROM temp.link l JOIN object o ON o.object_id = l.object_id
  JOIN relationship r ON r.entity_name = o.entity_name AND r.relationship_name = l.relationship_name
  ORDER BY l.rowid;

-- Entity descriptions: attributes from each table's columns, relationships from the table above.
INSERT INTO entity (entity_name, parent, child_entities, attributes, relationships)
  SELECT m.name, f.column2, f.column3,
    (SELECT json_group_object(c.name, json_object('type', c.type, 'optional', json('true')))
       FROM pragma_table_info(m.name) c WHERE c.name <> 'objectId'),
    (SELECT json_group_object(r.relationship_name, json_object('inverse', r.inverse_relationship_name,
              'to_many', json(CASE r.to_many WHEN 1 THEN 'true' ELSE 'false' END), 'optional', json('true')))
       FROM relationship r WHERE r.entity_name = m.name)
  FROM sqlite_master m LEFT JOIN (VALUES
      ('TLGauge', NULL, '["TLAnalogGauge","TLDigitalGauge","TLGForceGauge","TLGridGauge","TLInclinometerGauge","TLLargeGauge"]'),
      ('TLAnalogGauge', 'TLGauge', '["TLAnalogColorGauge"]'),
      ('TLAnalogColorGauge', 'TLAnalogGauge', NULL),
      ('TLDigitalGauge', 'TLGauge', NULL), ('TLGForceGauge', 'TLGauge', NULL), ('TLGridGauge', 'TLGauge', NULL),
      ('TLInclinometerGauge', 'TLGauge', NULL), ('TLLargeGauge', 'TLGauge', NULL),
      ('TLDashboard', NULL, '["TLRecordedDashboard"]'),
      ('TLRecordedDashboard', 'TLDashboard', NULL)) f ON f.column1 = m.name
  WHERE m.type = 'table' AND m.name LIKE 'TL%'
  ORDER BY m.name;

COMMIT;
