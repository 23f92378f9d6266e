package com.garmevel.traxxaslink.bart;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.bart.message.MessageChannelSetupSetValueRequest;
import com.garmevel.traxxaslink.bart.message.MessageChannelSetupSetValueResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLChannelSetup;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffect;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffectSetting;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class Link implements Transport.TransportLayerDelegate, GarmevelMessage.GarmevelMessageHandler, NotificationObserver
{
    /**
     * Uses the runtime class, so a subclass logs under its own name.
     */
    protected final String TAG = this.getClass().getSimpleName();

    static class SensorInfo {
        int device;
        int slot;
        String version;

        String setName;
        String setModel;
        String setVersion;
    }

    public enum ModelSelectionState {
        ModelSelectionNotRequired,      /// No model selection is required
        ModelSelectionRequired,         /// Model selection IS required, but not yet notified to calling code
        ModelSelectionNotified          /// Model selection IS required, and HAS been notified to calling code
    }

    // State...
    public TLVehicle vehicle;
    private boolean _linkAvailable;
    /**
     * Maps a log name to payloads keyed by tick. saveDataLog writes one file per log name.
     */
    private final HashMap<String, HashMap<Integer, byte[]>> _dataLogDict;
    /**
     * Reset to zeros, 16 entries each, by saveDataLog.
     */
    private final int []_transactionFlipCount;
    private final int []_transactionLast;

    private boolean _rxConnected;

    public GarmevelMessage.SystemMode pendingSystemMode;
    public GarmevelMessage.SystemMode lastKnownSystemMode;
    public boolean capturingRawTelemetry;
    public boolean playingRawTelemetry;
    private RandomAccessFile _rawTelemetryCaptureFile;
    private RandomAccessFile _rawTelemetryPlaybackFile;

    /**
     * Pushes the current vehicle's settings to the TX in three steps: six drive effects, then
     * channel setups 1 to 5, then the model's steering percent. Nothing is sent while a mode
     * change is pending, in config mode, without a link, or when the vehicle, its unique id or its
     * model is null.
     */
    public void propagateDriveEffectAndChannelSetup()
    {
        // Each element below is an anonymous subclass of Pair whose instance initializer sets both
        // fields.
        class Pair {
            public GarmevelMessage.DriveEffect driveEffect;
            public String settingName;
        }

        // We can't update anything while a system mode change is pending or in config mode
        if (this.pendingSystemMode != null || this.lastKnownSystemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
            MainViewModel.i.log(Log.WARN, TAG, "We can't update drive effects and channel setup in config mode");
            return;
        }

        // Update the TX with the current vehicle's drive effects and channel setups
        MainViewModel.i.log(Log.INFO, TAG, "Propagating vehicle's drive effects and channel setup values to TX");

        if (!this._linkAvailable)
            return;

        final TLVehicle vehicle = this.vehicle;

        if (vehicle == null) {
            return;
        }

        final String vehicle_uniqueId = vehicle.get_unique_id();

        if (vehicle_uniqueId == null) {
            return;
        }

        final TLVehicleModel vehicleModel = vehicle.get_model();

        if (vehicleModel == null) {
            return;
        }

        MainViewModel.i.log(Log.INFO, TAG, "Writing all drive effect and channel setup values to the TX...");

        // Write the steering, braking, sensitivity, trim and stability drive effect settings to the TX
        Pair [] pairs = new Pair [] {
                new Pair() {{ driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT; settingName = "steeringPercent"; }},
                new Pair() {{ driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_BRAKING_PCT; settingName = "brakingPercent"; }},
                new Pair() {{ driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO; settingName = "steeringSensitivity"; }},
                new Pair() {{ driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_EXPO; settingName = "throttleSensitivity"; }},
                new Pair() {{ driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_TRIM; settingName = "throttleTrim"; }},
                new Pair() {{ driveEffect = GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY; settingName = "stabilityPercent"; }},
        };

        for (Pair pair : pairs) {
            TLDriveEffect driveEffect = TLDriveEffect.driveEffectForId(pair.driveEffect);

            if (driveEffect != null) {
                TLDriveEffectSetting driveEffectSetting = driveEffect.driveEffectSetting();

                if (driveEffectSetting != null) {
                    MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "%s = %g", pair.settingName, driveEffectSetting.get_realValue()));
                    driveEffectSetting.updateHardwareSetting(driveEffectSetting.getDriveEffectId(), driveEffectSetting.get_realValue(), true);
                }
            }
        }

        // Propagate the channel setup settings of all 5 channels...

        for (int channelSetupIdInt = 0; channelSetupIdInt < 5; channelSetupIdInt++) {
            // Relies on the first five ChannelSetupId constants being the channels in order. Index
            // 0 maps to attribute prefix "ch1" and index 4 to "ch5".
            GarmevelMessage.ChannelSetupId channelSetupId = GarmevelMessage.ChannelSetupId.values()[channelSetupIdInt];

            // Move any stored channel setup values for this channel into the model's attributes, then delete the stored setup
            TLChannelSetup channelSetup = vehicleModel.channelSetupForId(channelSetupId);

            // This runs before channelSetupStoreForId below, so the store is fetched only after
            // the attributes are written and the stored setup is deleted.
            if (channelSetup != null) {
                String number = String.valueOf(channelSetupIdInt + 1);

                vehicleModel.setAttributeValue("ch" + number + "ServoReverse", channelSetup.userValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_REVERSED));
                vehicleModel.setAttributeValue("ch" + number + "EndPointHigh", channelSetup.userValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_HIGH_ENDPT_PWM));
                vehicleModel.setAttributeValue("ch" + number + "EndPointLow", channelSetup.userValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_LOW_ENDPT_PWM));
                vehicleModel.setAttributeValue("ch" + number + "Trim", channelSetup.userValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_TRIM_PWM));
                vehicleModel.setAttributeValue("ch" + number + "SubTrim", channelSetup.userValueForSettingId(GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_SUBTRIM_PWM));

                ManagedObjectContext.sharedContext.deleteObject(channelSetup);
            }

            // Send the stored values to the TX...
            TLVehicleModel.ChannelSetupStore channelSetupStore = vehicleModel.channelSetupStoreForId(channelSetupId);

            // Channels 3, 4 and 5 only get their reversed setting sent
            boolean reversedOnly = channelSetupId == GarmevelMessage.ChannelSetupId.eChannel_Channel3 ||
                                   channelSetupId == GarmevelMessage.ChannelSetupId.eChannel_Channel4 ||
                                   channelSetupId == GarmevelMessage.ChannelSetupId.eChannel_Channel5;

            // Index 0 must be the reversed value: for channels 3 to 5 only the setting whose
            // ordinal matches TRX_CH_SETTING_REVERSED is sent. Reordering this array would send
            // each value under a different setting id.
            float storeSettings[] = new float[] {
                    channelSetupStore.reversed,
                    channelSetupStore.trim,
                    channelSetupStore.subtrim,
                    channelSetupStore.loEndPt,
                    channelSetupStore.hiEndPt,
                    channelSetupStore.midEndPt
            };

            // The loop index is used both to pick a value from storeSettings and as the ordinal
            // into ChannelSettingId.values(), so storeSettings must stay in that enum's order.
            // Values are sent from the last entry to the first, so the reversed setting goes out
            // last.
            for (int channelSettingIdInt = storeSettings.length - 1; channelSettingIdInt >= 0; channelSettingIdInt--) {
                GarmevelMessage.ChannelSettingId channelSettingId = GarmevelMessage.ChannelSettingId.values()[channelSettingIdInt];

                if (reversedOnly && channelSettingId != GarmevelMessage.ChannelSettingId.TRX_CH_SETTING_REVERSED)
                    continue;

                if (channelSettingIdInt >= storeSettings.length)
                    continue;

                float channelSettingUserValue = TLChannelSetup.convertUserValue(storeSettings[channelSettingIdInt], channelSettingId);

                MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Propagating Channel %s for setting %s with value %f", channelSetupId.name(), channelSettingId.name(), channelSettingUserValue));

                // The cast truncates toward zero, so a converted value of 12.7 is sent as 12.
                GarmevelMessage message = new MessageChannelSetupSetValueRequest(channelSetupId, channelSettingId, (int)channelSettingUserValue, true);
                boolean sent = this.sendMessage(message);

                // A response handler is registered only for a message that was actually sent. When
                // sending fails, the propagated notification is posted at once instead.
                if (sent) {
                    this.addHandler(this, MessageChannelSetupSetValueResponse.class);
                }
                else {
                    MainViewModel.i.notificationCenter.postNotificationName("TLChannelSetupPropagatedNotification");
                }
            }
        }

        // Finally, write the model's steering percent to the steering percent drive effect

        TLDriveEffect driveEffect = TLDriveEffect.driveEffectForId(GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT);

        // The steering percent was already sent in the first loop with the setting's current
        // value. This later write replaces it with the model's value, so the model's value is the
        // one left on the TX.
        if (driveEffect != null) {
            TLDriveEffectSetting driveEffectSetting = driveEffect.driveEffectSetting();

            if (driveEffectSetting != null) {
                driveEffectSetting.set_realValue(vehicleModel.get_steeringPercent()); // Use the model's steering percent
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "steeringPercent = %g", driveEffectSetting.get_realValue()));
                driveEffectSetting.updateHardwareSetting(driveEffectSetting.getDriveEffectId(), driveEffectSetting.get_realValue(), true);
            }
        }
    }

    /**
     * Each field is set to null even when close throws, so a later call never closes the same file
     * twice.
     */
    private void resetTelemetryFiles()
    {
        if (_rawTelemetryPlaybackFile != null) {
            try {
                _rawTelemetryPlaybackFile.close();
            } catch (IOException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            _rawTelemetryPlaybackFile = null;
        }

        if (_rawTelemetryCaptureFile != null) {
            try {
                _rawTelemetryCaptureFile.close();
            } catch (IOException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            _rawTelemetryCaptureFile = null;
        }
    }
    private void processRawTelemetryState()
    {
        // Both files are closed first, so each call starts from no open file. The capture and
        // playback flags are still refreshed when the receiver is not connected.
        this.resetTelemetryFiles();

        this.capturingRawTelemetry = MainViewModel.i.sharedSettings.getBoolean("kKey_Testing_CaptureTelemetry", false);
        this.playingRawTelemetry = MainViewModel.i.sharedSettings.getBoolean("kKey_Testing_PlaybackTelemetry", false);

        // Files are only opened while the receiver is connected
        if (!this._rxConnected) {
            return;
        }

        String filePathForPlaybackOrCapture = null;
        String fileName = MainViewModel.i.sharedSettings.getString("kKey_Testing_TelemetryFileName", null);

        if (fileName != null && !fileName.isEmpty()) {
            filePathForPlaybackOrCapture = MainViewModel.i.getCommsFolderPath() + "/" + fileName;
        }

        // Playback wins when it is enabled and a file name is set. Capture runs only when playback
        // is off or has no file name.
        if (!this.playingRawTelemetry || filePathForPlaybackOrCapture == null) {
            if (this.capturingRawTelemetry) {
                Date now = new Date();
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                String dateString = dateFormatter.format(now);
                // The name has second resolution. Mode "rw" does not truncate an existing file, so
                // a second capture in the same second writes over the start of that file.
                String filename = String.format("%s.telem", dateString);
                filePathForPlaybackOrCapture = MainViewModel.i.getCommsFolderPath() + "/" + filename;
                File file = new File(filePathForPlaybackOrCapture);

                try {
                    _rawTelemetryCaptureFile = new RandomAccessFile(file, "rw");

                    // Expects vehicle and its model to be non-null whenever the receiver is
                    // connected. The null checks used in propagateDriveEffectAndChannelSetup are
                    // not repeated here.
                    for (TLSensorInstance sensorInstance : this.vehicle.get_model().get_sensorInstances()) {
                        try {
                            // Writes one header line per sensor, for example # name:"x" device:"3"
                            // slot:"1" active:"YES". getBytes uses the platform default charset.
                            String sensorInfo = String.format(Locale.US, "# name:\"%s\" device:\"%d\" slot:\"%d\" active:\"%s\"\n", sensorInstance.get_name(), sensorInstance.get_deviceValue(), sensorInstance.get_slotValue(), sensorInstance.get_activeValue() ? "YES" : "NO");
                            _rawTelemetryCaptureFile.write(sensorInfo.getBytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } else {
            File file = new File(filePathForPlaybackOrCapture);

            // If the playback file is missing, nothing is opened and no capture starts either.
            if (file.exists()) {
                try {
                    _rawTelemetryPlaybackFile = new RandomAccessFile(file, "r");
                } catch (IOException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Writes each buffered data log to a timestamped file, then resets the buffers and the
     * transaction counters. It does nothing when no logs are buffered.
     */
    private void saveDataLog()
    {
        if (_dataLogDict.isEmpty())
            return;

        // The keys are copied first because entries are removed from _dataLogDict inside the loop.
        // Iterating keySet directly would throw ConcurrentModificationException.
        List<String> logFilenames = new ArrayList<>(_dataLogDict.keySet());
        for (String logFilename : logFilenames) {
            HashMap<Integer, byte[]> logMap = _dataLogDict.get(logFilename);

            if (logMap != null && !logMap.isEmpty()) {
                Date now = new Date();
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                String dateString = dateFormatter.format(now);
                String filename = String.format("datalog_%s_%s.dat", dateString, logFilename);
                // No separator is added here, unlike the comms path, so getDataLogFolderPath must
                // already end with one. Each key gets its own file,
                // datalog_<yyyyMMdd_HHmmss>_<key>.dat.
                String filePath = MainViewModel.i.getDataLogFolderPath() + filename;
                File file = new File(filePath);

                try {
                    RandomAccessFile raFile = new RandomAccessFile(file, "rw");

                    List<Integer> tickMarks = new ArrayList<>(logMap.keySet());
                    // Payloads are written in ascending tick order, whatever order the map holds
                    // them in.
                    Collections.sort(tickMarks);

                    for (Integer tickMark : tickMarks) {
                        byte[] payloadBytes = logMap.get(tickMark);
                        try {
                            raFile.write(payloadBytes);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    try {
                        raFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    logMap.clear();
                    _dataLogDict.remove(logFilename);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        // Reset the data logs and the transaction counters
        _dataLogDict.clear();

        // Assumes both counter arrays hold at least 16 elements.
        for (int i = 0; i < 16; i++) {
            _transactionFlipCount[i] = 0;
            _transactionLast[i] = 0;
        }
    }


    // region UI Property Observation

    @Override
    public void handleNotification(String notificationName, HashMap<String, Object> userInfo) {
        if ("TLTelemetrySettingsChangedNotification".equals(notificationName)) {
            MainActivity mainActivity = MainViewModel.i.getMainActivity();

            if (mainActivity != null) {
                // The telemetry files are reopened on the UI thread.
                mainActivity.runOnUiThread(this::processRawTelemetryState);
            }
        }
    }

    // endregion

    // region UploadOperation
    private static class UploadOperation extends AsyncTask<String, Void, String> {

        /**
         * Uploads the comms file named by the first argument as multipart form data and returns
         * the response text. It returns "" when there is no argument, no connection or no readable
         * response.
         */
        @Override
        protected String doInBackground(String... commFileNameArray) {
            String lineEnd = "\r\n";
            // The same boundary has to appear in the Content-Type header and in the body markers.
            // The body is --*****, the part headers, a blank line, the file bytes, CRLF, then
            // --*****--.
            String boundary = "*****";
            String twoHyphens = "--";
            int bufferSize = 16*1024;
            String commFileName;

            if (commFileNameArray == null || commFileNameArray.length == 0) {
                return "";
            }

            String commFilesFolder = MainViewModel.i.getCommsFolderPath();

            commFileName = commFileNameArray[0];
            String commFilePath = commFilesFolder + "/" + commFileName;

            URL connectURL = null;
            try {
                connectURL = new URL("https://appdist.example/upload_comms.php");
            } catch (MalformedURLException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (connectURL == null) {
                return "";
            }

            File commLogFile = new File(commFilePath);

            // Open a HTTP connection to the URL
            HttpsURLConnection conn = null;
            try {
                conn = (HttpsURLConnection) connectURL.openConnection();
            } catch (java.net.UnknownHostException e) {
                e.printStackTrace();
                conn = null;
            } catch (IOException e) {
                MainViewModel.i.log(Log.DEBUG, "Link", String.format("Unable to open connection to server for file %s / reason: %s", commFileName, e.getLocalizedMessage()));
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                conn = null;
            }

            if (conn != null)
            {
                try {
                    conn.setDoInput(true); // Allow input
                    conn.setDoOutput(true); // Allow output
                    conn.setUseCaches(false); // Don't use a Cached Copy
                    conn.setRequestMethod("POST");

                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    conn.setRequestProperty("logfile", commFileName);
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                DataOutputStream outStream = null;
                try {
                    // If writing the body fails, the response is still requested. A null stream
                    // from that request leads to the "Failed to connect" toast.
                    outStream = new DataOutputStream(conn.getOutputStream());

                    outStream.writeBytes(twoHyphens + boundary + lineEnd);
                    outStream.writeBytes("Content-Disposition: form-data; name=\"logfile\";filename=\""+commFileName+"\"" + lineEnd);
                    outStream.writeBytes(lineEnd);

                    // Read file
                    FileInputStream fileStream = new FileInputStream(commLogFile);

                    // create a buffer
                    byte[] buffer = new byte[bufferSize];

                    // read file and write it into form...
                    int bytesRead = 0;

                    // read returns -1 at end of file. A zero return would need a zero-length
                    // buffer, which bufferSize rules out.
                    while((bytesRead = fileStream.read(buffer, 0, bufferSize)) > 0)
                    {
                        outStream.write(buffer, 0, bytesRead);
                    }

                    // send multipart form data necessary after file data...
                    outStream.writeBytes(lineEnd);
                    outStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    // close the file stream
                    fileStream.close();
                } catch (java.io.IOException e) {
                    MainViewModel.i.log(Log.DEBUG, "Link", String.format("Unable to send data for file %s / reason: %s", commFileName, e.getLocalizedMessage()));
                    e.printStackTrace();

                    if (!(e instanceof java.net.UnknownHostException)) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                InputStream inputStream = null;
                try {
                    inputStream = conn.getInputStream();
                } catch (IOException e) {
                    MainViewModel.i.log(Log.DEBUG, "Link", String.format("Unable to read response for file %s / reason: %s", commFileName, e.getLocalizedMessage()));
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                MainActivity mainActivity = MainViewModel.i.getMainActivity();

                if (inputStream != null) {
                    String responseText = null;
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    int readBytesCount;
                    byte[] buffer = new byte[bufferSize];
                    String responseString;

                    try {
                        while ((readBytesCount = bufferedInputStream.read(buffer)) != -1) {
                            responseString = new String(buffer, 0, readBytesCount);
                            if (responseText == null) {
                                responseText = responseString;
                            } else {
                                responseText = responseText.concat(responseString);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    String statusString;
                    // After an empty or missing response the file is not renamed, so it stays
                    // under its original name.
                    if (responseText == null || responseText.isEmpty()) {
                        MainViewModel.i.log(Log.WARN, "Link", String.format(Locale.US, "Invalid response when attempting to upload comm log file \"%s\"", commFileName));
                        if (mainActivity != null) {
                            mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity, "Invalid response for file", Toast.LENGTH_LONG).show());
                        }
                        statusString = String.format("Server provided no response for %s", commFileName);
                    } else if (responseText.contains("<success>")) {
                        MainViewModel.i.log(Log.DEBUG, "Link", String.format(Locale.US, "Successfully uploaded comm log file \"%s\"", commFileName));
                        if (mainActivity != null) {
                            mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity, "Successfully uploaded " + commFileName, Toast.LENGTH_LONG).show());
                        }
                        statusString = String.format("Server accepted %s", commFileName);

                        // Rename the uploaded file with an ".accepted" suffix, numbered if that name is taken
                        String rejectedName = commFilePath + ".accepted";
                        File rejectedFile = new File(rejectedName);
                        int tryThis = 0;
                        // The first free name is picked, for example x.accepted, then x.accepted1,
                        // then x.accepted2.
                        while (rejectedFile.exists()) {
                            rejectedName = commFilePath + ".accepted" + (++tryThis);
                            rejectedFile = new File(rejectedName);
                        }

                        // processCommLogs runs again only when the rename succeeds.
                        if (commLogFile.renameTo(rejectedFile)) {
                            MainViewModel.i.link.processCommLogs();
                        }
                    } else {
                        MainViewModel.i.log(Log.WARN, "Link", String.format(Locale.US, "Failed to upload comm log file \"%s\". Response: %s", commFileName, responseText));
                        if (mainActivity != null) {
                            mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity, "Failed to upload " + commFileName, Toast.LENGTH_LONG).show());
                        }
                        statusString = String.format("Server rejected %s (%s)", commFileName, responseText);

                        // Rename the rejected file with a ".rejected" suffix, numbered if that name is taken
                        String rejectedName = commFilePath + ".rejected";
                        File rejectedFile = new File(rejectedName);
                        int tryThis = 0;
                        // This uses the same numbering as the accepted case, for example
                        // x.rejected, then x.rejected1.
                        while (rejectedFile.exists()) {
                            rejectedName = commFilePath + ".rejected" + (++tryThis);
                            rejectedFile = new File(rejectedName);
                        }

                        if (commLogFile.renameTo(rejectedFile)) {
                            MainViewModel.i.link.processCommLogs();
                        }
                    }

                    MainViewModel.i.log(Log.DEBUG, "Link", String.format("CommLog: %s", statusString));
                    return responseText;
                } else {
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity, "Failed to connect", Toast.LENGTH_LONG).show());
                    }
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null && !result.isEmpty()) {
                MainViewModel.i.log(Log.DEBUG, "Link", String.format(Locale.US, "XML log files response body: %s", result));
            }
        }
    }

    // endregion
}
