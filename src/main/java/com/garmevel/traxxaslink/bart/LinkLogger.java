/*
 * Records vehicle telemetry as XML fragments in a temporary cache file, then wraps them in a
 * gzip-compressed XML log that adds phone and attached-device details; in tester mode, it uploads
 * the saved logs to a server. Callers push key/value items with pushTelemetryItem, and
 * commitTelemetrySample writes the pending items as one element and clears them. save copies the
 * whole temp file into the .xml.gz file under the XML folder. Once there are more than 1000
 * commits and 90 minutes of sample time, the logger saves and starts a fresh temp file and file
 * name. Static helpers either prune the folder to the newest logs or, in tester mode, upload the
 * oldest one, with each server reply chaining the next upload.
 */
package com.garmevel.traxxaslink.bart;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.firmware.FirmwareDevice;
import com.garmevel.traxxaslink.firmware.FirmwareVersionMonster;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.StringUtil;
import com.garmevel.traxxaslink.util.TimeUtil;
import com.garmevel.traxxaslink.util.Version;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

public class LinkLogger {
    private final static String STAG = "LinkLogger";

    /**
     * A snapshot of a firmware device's identifying strings, with null replaced by "" and a null
     * type replaced by BRD_NONE, so save can write them without null checks; later reassignment of
     * the FirmwareDevice fields does not change it.
     */
    private static class CachedDevice {
        GarmevelMessage.BoardType deviceType;
        String deviceName;
        String deviceHash;
        String deviceGUID;
        String mainVersionString;

        public CachedDevice(FirmwareDevice firmwareDevice) {
            deviceType = (firmwareDevice.deviceType != null) ? firmwareDevice.deviceType : GarmevelMessage.BoardType.BRD_NONE;
            deviceName = (firmwareDevice.deviceName != null) ? firmwareDevice.deviceName : "";
            deviceHash = (firmwareDevice.getDeviceHash() != null) ? firmwareDevice.getDeviceHash() : "";
            deviceGUID = (firmwareDevice.deviceGUID != null) ? firmwareDevice.deviceGUID : "";
            mainVersionString = (firmwareDevice.getMainVersionString() != null) ? firmwareDevice.getMainVersionString() : "";
        }
    }

    private final String TAG = getClass().getSimpleName();

    /**
     * Endpoint for the multipart POST that UploadOperation sends.
     */
    private final static String kURL_XMLUpload = "https://uploads.example/upload.php";

    /**
     * cleanupFiles keeps only this many of the newest .xml and .xml.gz files in the XML folder.
     */
    private final static int kMaxStoredFileCount = 50;

    /**
     * Holds one entry per board type, filled by the constructor and cacheFirmwareDevice, and read
     * by save to build the devices section.
     */
    private final Map<GarmevelMessage.BoardType, CachedDevice> _cachedDevices = new HashMap<>();

    /**
     * The lock makes the iterate-write-clear sequence in commitTelemetrySample atomic against
     * pushes; the synchronized map alone only guards single calls.
     */
    private final ReentrantLock _telemetryDictLock = new ReentrantLock();
    private final Map<String, Object> _telemetryDict = Collections.synchronizedMap(new HashMap<>());

    /**
     * Written as file_version in every saved log header.
     */
    private final Version fileVersion = new Version("1.0.4");
    /**
     * Timestamp part of the output file name, set at construction and at each rollover; every save
     * in between rewrites the same file with all telemetry so far.
     */
    private String _fileNameTimeString;
    /**
     * Elapsed-time base in seconds; sample timestamps and the rollover check are measured from it.
     */
    private double _startTime;
    /**
     * Incremented once per committed non-empty sample and written as telemetry_entries.
     */
    private int _telemetryCommits;
    /**
     * Incremented on every push, including repeated pushes of the same key before a commit, and
     * written as telemetry_elements.
     */
    private int _telemetryElements;
    /**
     * Set by every commit and cleared by save, so save does nothing when no commit happened since
     * the previous save.
     */
    private boolean _modified;

    /**
     * Random UUID file name in the app cache dir; the stream stays open across commits and saves,
     * and if opening fails it stays null and writeFileString drops every write.
     */
    private String _tempTelemetryFilePath;
    private OutputStream _tempTelemetryOutputStream = null;

    private final MainActivity _activity;
    private final MainViewModel _mainViewModel;

    /**
     * Written as session_id only for BLE transmitter devices in save.
     */
    public int lastSessionId;

    /**
     * Takes the activity from MainViewModel.i, so the view model's main activity must be set
     * before construction, since the temp path comes from its cache dir. It then seeds the device
     * cache from the devices attached right now.
     */
    public LinkLogger() {
        _activity = MainViewModel.i.getMainActivity();
        _mainViewModel = MainViewModel.i;
        _startTime = TimeUtil.elapsedTimeSeconds();
        _modified = false;
        setTimeString();

        _tempTelemetryFilePath = _activity.getCacheDir().getAbsolutePath() + File.separator + UUID.randomUUID().toString() + ".tmp";
        try {
            _tempTelemetryOutputStream = new FileOutputStream(_tempTelemetryFilePath);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        ArrayList<FirmwareDevice> devices = new ArrayList<>(FirmwareVersionMonster.sharedInstance().attachedDevices.values());
        for (FirmwareDevice device : devices) {
            cacheFirmwareDevice(device);
        }

        MainViewModel.i.log(Log.INFO, TAG, "Created LinkLogger instance");
    }

    /**
     * Ignores null devices and those with no or BRD_NONE type. For a known type, the cached entry
     * is replaced as a whole when any one of the four strings is longer than the cached one. For
     * example, cached name "" and new name "ESC" triggers a replacement, and all four fields are
     * then taken from the new device.
     */
    public void cacheFirmwareDevice(FirmwareDevice firmwareDevice) {
        if (firmwareDevice == null || firmwareDevice.deviceType == null || firmwareDevice.deviceType == GarmevelMessage.BoardType.BRD_NONE) {
            return;
        }

        CachedDevice cachedDevice = _cachedDevices.get(firmwareDevice.deviceType);
        String deviceName = (firmwareDevice.deviceName != null) ? firmwareDevice.deviceName : "";
        String mainVersionString = (firmwareDevice.getMainVersionString() != null) ? firmwareDevice.getMainVersionString() : "";
        String deviceHash = (firmwareDevice.getDeviceHash() != null) ? firmwareDevice.getDeviceHash() : "";
        String deviceGUID = (firmwareDevice.deviceGUID != null) ? firmwareDevice.deviceGUID : "";

        if (cachedDevice == null || cachedDevice.deviceName.length() < deviceName.length() || cachedDevice.deviceHash.length() < deviceHash.length() || cachedDevice.deviceGUID.length() < deviceGUID.length() || cachedDevice.mainVersionString.length() < mainVersionString.length()) {
            _cachedDevices.put(firmwareDevice.deviceType, new CachedDevice(firmwareDevice));
        }
    }

    /**
     * Date and time to the second come from a Date in the default locale; the millisecond suffix
     * comes from a separate epoch-milliseconds read modulo 1000, padded to three digits, so a
     * value ending in 045 gives ".045".
     */
    private void setTimeString() {
        long milliseconds = TimeUtil.unixEpochTimeMilliseconds();
        Date date = new Date();
        String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(date);
        _fileNameTimeString = String.format(Locale.US, "%s.%03d", dateString, milliseconds % 1000);
    }

    /**
     * Skipped in tester mode, where processFiles uploads logs instead. Only names ending in .xml
     * or .xml.gz (any case) count, so logbook.txt and renamed .accepted or .rejected files are
     * never deleted here.
     */
    public static void cleanupFiles() {
        if (MainViewModel.i.testerMode()) {
            return;
        }

        String xmlFolderPath = MainViewModel.i.getXMLFolderPath();
        MainViewModel.i.log(Log.DEBUG, STAG, String.format(Locale.US, "Cleaning up log files in \"%s\"", xmlFolderPath));

        File xmlDirectory = new File(xmlFolderPath);

        ArrayList<File> files = new ArrayList<>();
        if (xmlDirectory.isDirectory()) {
            File[] filesArray = xmlDirectory.listFiles();
            if (filesArray != null) {
                for (File f : filesArray) {
                    if (f.getName().toLowerCase().endsWith(".xml.gz") || f.getName().toLowerCase().endsWith(".xml")) {
                        files.add(f);
                    }
                }
            }
        }

        if (!files.isEmpty()) {
            Map<File, Long> lastModifiedTimes = new HashMap<>();
            // Each file's lastModified is read once and cached, so the comparator stays consistent
            // even if a file is touched during the sort. The order is descending, newest first.
            Collections.sort(files, (f1, f2) -> {
                Long dt1 = lastModifiedTimes.get(f1);
                Long dt2 = lastModifiedTimes.get(f2);
                if (dt1 == null) {
                    dt1 = f1.lastModified();
                    lastModifiedTimes.put(f1, dt1);
                }
                if (dt2 == null) {
                    dt2 = f2.lastModified();
                    lastModifiedTimes.put(f2, dt2);
                }
                return dt2.compareTo(dt1);
            });
        }

        MainViewModel.i.log(Log.DEBUG, STAG, String.format(Locale.US, "Found %d log files", files.size()));

        // Delete every file past the first kMaxStoredFileCount in sorted order
        if (files.size() > kMaxStoredFileCount) {
            for (int idx = kMaxStoredFileCount; idx < files.size(); idx++) {
                if (files.get(idx).exists()) {
                    MainViewModel.i.log(Log.WARN, STAG, String.format(Locale.US, "Deleting log file %s", files.get(idx).getName()));
                    files.get(idx).delete();
                }
            }
        }
    }

    /**
     * Runs only in tester mode, the opposite condition from cleanupFiles. Files are sorted oldest
     * first; zero-length files met on the way are deleted, and the first non-empty file starts one
     * upload before the loop stops. Only the name is passed, and UploadOperation rebuilds the path
     * from the XML folder.
     */
    public static void processFiles() {
        if (!MainViewModel.i.testerMode()) {
            return;
        }

        String xmlFolderPath = MainViewModel.i.getXMLFolderPath();
        File xmlDirectory = new File(xmlFolderPath);

        ArrayList<File> files = new ArrayList<>();
        if (xmlDirectory.isDirectory()) {
            File[] filesArray = xmlDirectory.listFiles();
            if (filesArray != null) {
                for (File f : filesArray) {
                    if (f.getName().toLowerCase().endsWith(".xml.gz") || f.getName().toLowerCase().endsWith(".xml")) {
                        files.add(f);
                    }
                }
            }
        }

        MainViewModel.i.log(Log.DEBUG, STAG, String.format(Locale.US, "Processing %d XML log files", files.size()));

        if (!files.isEmpty()) {
            Collections.sort(files, (o1, o2) -> Long.compare(o1.lastModified(), o2.lastModified()));

            for (File f : files) {
                if (f.length() > 0) {
                    File finalF = f;

                    if (MainViewModel.i.getMainActivity() != null) {
                        MainViewModel.i.getMainActivity().runOnUiThread(() -> {
                            Toast.makeText(MainViewModel.i.getMainActivity(), String.format(Locale.US, "Uploading %s...", finalF.getName()), Toast.LENGTH_LONG).show();
                        });
                    }

                    // The next file is uploaded only when UploadOperation renames this one and
                    // calls processFiles again.
                    new UploadOperation().execute(f.getName());
                    break;
                }
                else {
                    f.delete(); // 0 bytes and delete it.
                }
            }
        }
    }

    /**
     * Overwrites any value already pending under the same key; everything pushed waits in the map
     * until the next commitTelemetrySample.
     */
    void pushTelemetryItem(String key, Number value) {
        _telemetryDictLock.lock();
        _telemetryDict.put(key, value);
        _telemetryDictLock.unlock();
        _telemetryElements++;
    }

    /**
     * Marks the logger modified even when no items are pending. Keys are sorted so that each
     * element's child order is stable, and the element name comes from the text before the first
     * underscore of the smallest key. For example, keys esc_volt and esc_temp at 12.5 s produce an
     * esc_telemetry element holding a timestamp of 12.500000, then esc_temp, then esc_volt. Keys
     * with different prefixes still share that single element.
     */
    void commitTelemetrySample() {
        _modified = true;
        double sampleTime = TimeUtil.elapsedTimeSeconds() - _startTime;

        _telemetryDictLock.lock();
        if (!_telemetryDict.values().isEmpty()) {
            // build our packets.
            String baseKeyName = null;

            // Sort the array using the default compare method.
            String[] telemetryKeys = _telemetryDict.keySet().toArray(new String[0]);
            Arrays.sort(telemetryKeys);

            for (String itemKey : telemetryKeys) {
                if (baseKeyName == null) {
                    // get our sub key.
                    String[] subKeys = itemKey.split("_");
                    if (subKeys.length > 0) {
                        baseKeyName = String.format("%s_telemetry", subKeys[0]);
                        // Wrap these bad boys up!
                        writeFileString(_tempTelemetryOutputStream, "\t\t<%s>", baseKeyName);
                        writeFileString(_tempTelemetryOutputStream, "\t\t\t<timestamp>%f</timestamp>", sampleTime);
                    } else {
                        logbookWrite("Error: invalid key format in telemetry package. Can't commit telemetry package.");
                    }
                }

                writeFileString(_tempTelemetryOutputStream, "\t\t\t<%s>%s</%s>", itemKey, _telemetryDict.get(itemKey), itemKey);
            }

            writeFileString(_tempTelemetryOutputStream, "\t\t</%s>", baseKeyName);

            _telemetryCommits++;
            _telemetryDict.clear();
        }
        _telemetryDictLock.unlock();

        // Ready for a hard drive save?
        if (_telemetryCommits > 1000 && sampleTime >= 90 * 60) {
            save();

            try {
                _tempTelemetryOutputStream.close();

                File file = new File(_tempTelemetryFilePath);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
            }

            _tempTelemetryFilePath = _activity.getCacheDir().getAbsolutePath() + File.separator + UUID.randomUUID().toString() + ".tmp";
            try {
                _tempTelemetryOutputStream = new FileOutputStream(_tempTelemetryFilePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            _modified = false;
            _startTime = TimeUtil.elapsedTimeSeconds();
            setTimeString();
            _telemetryCommits = 0;
            _telemetryElements = 0;
        }
    }

    /**
     * Closes and deletes the temp file without saving, so any commits made since the last save are
     * lost unless save is called first. If close throws, the file is kept and the stream field is
     * left unchanged.
     */
    public void shutdown() {
        if (_tempTelemetryOutputStream != null) {
            try {
                _tempTelemetryOutputStream.close();

                File file = new File(_tempTelemetryFilePath);
                if (file.exists()) {
                    file.delete();
                }
                _tempTelemetryOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Formats with Locale.US so %f always uses a dot, appends a newline and writes UTF-8 bytes. It
     * returns quietly on a null stream, an empty format or an empty result.
     */
    private void writeFileString(OutputStream outputStream, String format, Object... args) {
        if (outputStream == null) {
            return;
        }

        if (format == null || format.isEmpty()) {
            return;
        }

        String formatted = String.format(Locale.US, format, args);
        if (formatted.isEmpty()) {
            return;
        }

        try {
            outputStream.write((formatted + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Write errors are ignored.
        }
    }

    /**
     * Flushes the temp stream first so the FileInputStream below sees every fragment written so
     * far. The temp stream stays open, so later commits keep appending and the next save rewrites
     * the same file name with the full history. processFiles runs after each attempted write,
     * whether it succeeded or not, but not when the folder can't be created.
     */
    public void save() {
        MainViewModel.i.log(Log.DEBUG, TAG, "Logger save called");
        if (!_modified) {
            // this isn't an error condition, informational message only
            MainViewModel.i.log(Log.INFO, TAG, "Nothing new to save, so skipping this time.");
            return;
        }
        // Cleared before writing, so a failed write is retried only after another commit marks the
        // logger modified again.
        _modified = false;

        if (_tempTelemetryOutputStream != null) {
            try {
                _tempTelemetryOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        String xmlFolderPath = MainViewModel.i.getXMLFolderPath();

        File xmlDirectory = new File(xmlFolderPath);
        if (xmlDirectory.exists() || xmlDirectory.mkdirs()) {

            String fileName = String.format(Locale.getDefault(), "Link_%s.xml.gz", _fileNameTimeString);
            logbookWrite("Attempting to save %s with %d telemetry entries", fileName, _telemetryCommits);

            /*
                File name format:
                Link_{year, 4 digits}{month, 2 digits}{day, 2 digits}_{hour, 2 digits, 24-hour}{minutes, 2 digits}{seconds, 2 digits}.{milliseconds, 3 digits}.xml.gz

                The content is gzip-compressed XML.
             */

            String fullFilePath = String.format(Locale.getDefault(), "%s/%s", xmlFolderPath, fileName);

            // The header, phone and device sections are written fresh on each save, while the
            // telemetry section is the raw temp file. Closing the GZIP stream writes the gzip
            // trailer before the file stream beneath it is closed.
            try (InputStream tempPointsInputStream = new FileInputStream(_tempTelemetryFilePath);
                 FileOutputStream fileOutputStream = new FileOutputStream(fullFilePath);
                 GZIPOutputStream outputStream = new GZIPOutputStream(fileOutputStream)) {


                writeFileString(outputStream, "<?xml version=\"1.0\" ?>");
                writeFileString(outputStream, "<link_log>");
                writeFileString(outputStream, "\t<file_version>%s</file_version>", fileVersion.toString());
                // Optional tag from shared settings; the element is left out when the setting is
                // absent.
                String tag = _mainViewModel.sharedSettings.getString("kKey_Testing_LogTag", null);
                if (tag != null) {
                    writeFileString(outputStream, "\t<tag>%s</tag>", tag);
                }
                writeFileString(outputStream, "\t<telemetry_elements>%d</telemetry_elements>", _telemetryElements);
                writeFileString(outputStream, "\t<telemetry_entries>%d</telemetry_entries>", _telemetryCommits);


                writeFileString(outputStream, "\t<phone>");
                String uniqueDeviceId = _mainViewModel.uniqueShortId();
                String installHash = _mainViewModel.installHash();
                String uniqueDeviceName = _mainViewModel.uniqueLongId();

                writeFileString(outputStream, "\t\t<unique_id>%s</unique_id>",
                        (uniqueDeviceId == null || uniqueDeviceId.isEmpty()) ? "undefined" : uniqueDeviceId);

                writeFileString(outputStream, "\t\t<hash>%s</hash>",
                        (installHash.isEmpty()) ? "undefined" : installHash);

                writeFileString(outputStream, "\t\t<name>%s</name>",
                        (uniqueDeviceName == null || uniqueDeviceName.isEmpty()) ? "undefined" : uniqueDeviceName);
                writeFileString(outputStream, "\t\t<platform>Android</platform>");
                writeFileString(outputStream, "\t\t<os_version>%s</os_version>", Build.VERSION.RELEASE);
                String appVersionString = (_mainViewModel.appVersion == null || _mainViewModel.appVersion.isEmpty()) ? "undefined" : _mainViewModel.appVersion;
                writeFileString(outputStream, "\t\t<app_version>%s</app_version>", appVersionString);
                writeFileString(outputStream, "\t\t<manufacturer>%s</manufacturer>", Build.MANUFACTURER);
                writeFileString(outputStream, "\t\t<model>%s</model>", Build.MODEL);
                writeFileString(outputStream, "\t\t<bluetooth_mac_address>%s</bluetooth_mac_address>", "undefined");

                writeFileString(outputStream, "\t\t<geo_location>");
                // Location is written only with fine-location permission. The network provider's
                // last known fix is tried first, then the activity's lastLocation; with neither,
                // the geo_location element is empty.
                if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationManager locationManager = (LocationManager) _activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                    Location location = null;
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    if (location == null) {
                        location = _activity.lastLocation;
                    }
                    if (location != null) {
                        double longitude = location.getLongitude();
                        double latitude = location.getLatitude();
                        writeFileString(outputStream, "\t\t\t<longitude>%f</longitude>", longitude);
                        writeFileString(outputStream, "\t\t\t<latitude>%f</latitude>", latitude);
                    }
                }
                writeFileString(outputStream, "\t\t</geo_location>");

                TimeZone timezoneInfo = TimeZone.getDefault();
                if (timezoneInfo != null) {
                    writeFileString(outputStream, "\t\t<time_zone>%s</time_zone>", timezoneInfo.getDisplayName());
                }

                writeFileString(outputStream, "\t</phone>");

                writeFileString(outputStream, "\t<devices>");
                // Device details come from the cache, but the type-specific extras are read from
                // the link's current state at save time. A BLE transmitter gets its Bluetooth id,
                // hash, firmware and session id; any other transmitter gets nothing extra; an ESC
                // gets board rev, model and fault count; an RX gets the vehicle model fields.
                for (CachedDevice ad : _cachedDevices.values()) {
                    TLVehicleModel model;

                    writeFileString(outputStream, "\t\t<device>");
                    writeFileString(outputStream, "\t\t\t<name>%s</name>", ad.deviceName);
                    writeFileString(outputStream, "\t\t\t<version>%s</version>", ad.mainVersionString);
                    // The board type is written as its numeric getVal value, not its enum name.
                    writeFileString(outputStream, "\t\t\t<device_type>%s</device_type>", Integer.toString(ad.deviceType.getVal()));

                    String guid = (ad.deviceGUID != null && !ad.deviceGUID.isEmpty()) ? ad.deviceGUID : "undefined";
                    writeFileString(outputStream, "\t\t\t<guid>%s</guid>", guid);

                    writeFileString(outputStream, "\t\t\t<hash>%s</hash>", (ad.deviceHash != null && !ad.deviceHash.isEmpty()) ? ad.deviceHash : "");

                    if (GarmevelMessage.isTX(ad.deviceType)) {
                        if (GarmevelMessage.isBLETX(ad.deviceType)) {
                            String bleUid = _mainViewModel.link.transport.bleModuleSystemIdString;
                            String bleUidHash = null;
                            if (bleUid != null && !bleUid.isEmpty()) {
                                bleUidHash = StringUtil.stringToHash(bleUid);
                            }
                            // we are outputting the uid as well as its hash
                            writeFileString(outputStream, "\t\t\t<bluetooth_unique_id>%s</bluetooth_unique_id>",
                                    (bleUid != null && !bleUid.isEmpty()) ? bleUid : "undefined");

                            writeFileString(outputStream, "\t\t\t<bluetooth_hash>%s</bluetooth_hash>",
                                    (bleUidHash != null && !bleUidHash.isEmpty()) ? bleUidHash : "undefined");
                            writeFileString(outputStream, "\t\t\t<bluetooth_firmware_version>%s</bluetooth_firmware_version>",
                                    (_mainViewModel.link.transport.bleModuleVersionString != null && !_mainViewModel.link.transport.bleModuleVersionString.isEmpty()) ? _mainViewModel.link.transport.bleModuleVersionString : "undefined");
                            writeFileString(outputStream, "\t\t\t<session_id>%d</session_id>", lastSessionId);
                        }
                    } else if (GarmevelMessage.isESC(ad.deviceType)) {
                        writeFileString(outputStream, "\t\t\t<board_rev>%s</board_rev>", _mainViewModel.link.escInfoResponse != null ? Integer.toString(_mainViewModel.link.escInfoResponse.boardRev) : "");
                        writeFileString(outputStream, "\t\t\t<board_model>%s</board_model>", _mainViewModel.link.escInfoResponse != null ? Integer.toString(_mainViewModel.link.escInfoResponse.boardModel) : "");
                        writeFileString(outputStream, "\t\t\t<trip_count>%d</trip_count>", _mainViewModel.link.escFaultCount);
                    } else if (GarmevelMessage.isRX(ad.deviceType)) {
                        model = _mainViewModel.link.vehicle.get_model();
                        writeFileString(outputStream, "\t\t\t<model>%s</model>", (model != null) ? model.get_partNumber() : "");
                        writeFileString(outputStream, "\t\t\t<part_version>%s</part_version>", (model != null) ? model.get_version() : "");
                        writeFileString(outputStream, "\t\t\t<model_name>%s</model_name>", (model != null) ? model.get_name() : "");
                    }
                    writeFileString(outputStream, "\t\t</device>");
                }

                writeFileString(outputStream, "\t</devices>");

                writeFileString(outputStream, "\t<telemetry>");
                // Copies the temp file's already formatted fragments byte for byte, in 8 KB
                // chunks, between the telemetry tags.
                byte[] bytesBuffer = new byte[8192];
                int readBytes;
                while ((readBytes = tempPointsInputStream.read(bytesBuffer)) != -1) {
                    outputStream.write(bytesBuffer, 0, readBytes);
                }
                writeFileString(outputStream, "\t</telemetry>");

                writeFileString(outputStream, "</link_log>");

                outputStream.flush();
                fileOutputStream.flush();

                tempPointsInputStream.close();
                outputStream.close();
                fileOutputStream.close();
                logbookWrite("Successfully saved %s", fileName);
            } catch (IOException e) {
                logbookWrite("Unable to create %s / reason: %s", fileName, e.getLocalizedMessage());
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            processFiles();
        }
    }

    /**
     * Appends a dated line to logbook.txt in the XML folder, formatted with the default locale. It
     * is static so that UploadOperation can use it. IOExceptions are only printed, so the message
     * is lost when the folder does not exist.
     */
    public static void logbookWrite(String format, Object... params) {
        if (format == null || format.isEmpty()) {
            return;
        }

        String formattedMessage = String.format(format, params);
        if (formattedMessage.isEmpty()) {
            return;
        }

        try {
            String xmlFolderPath = MainViewModel.i.getXMLFolderPath();

            File logbookFile = new File(xmlFolderPath + "/logbook.txt");
            try (FileOutputStream logbookOutputStream = new FileOutputStream(logbookFile, true)) {
                logbookOutputStream.write(String.format("%s - %s\n", new Date(), formattedMessage).getBytes());
                logbookOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

//#pragma mark - File Upload

    private static class UploadOperation extends AsyncTask<String, Void, String> {

        /**
         * Posts the named file as one multipart part named logfile, then reads the whole response.
         * A body containing <success> renames the file to .accepted, and any other non-empty body
         * renames it to .rejected; either rename takes it out of the .xml/.xml.gz filter, so the
         * processFiles call that follows picks the next file. An empty body or a failed connection
         * leaves the file in place. Returns the body, or "" when nothing was read.
         */
        @Override
        protected String doInBackground(String... params) {
            if (params == null || params.length == 0) {
                return "";
            }

            String xmlFolderPath = MainViewModel.i.getXMLFolderPath();
            String fileName = params[0];
            String fullFilePath = xmlFolderPath + "/" + fileName;

            URL url = null;
            try {
                url = new URL(kURL_XMLUpload);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            if (url != null) {
                File file = new File(fullFilePath);
                HttpsURLConnection connection = null;
                try {
                    connection = (HttpsURLConnection)url.openConnection();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    logbookWrite("Unable to open connection to server for file %s / reason: %s", fileName, e.getLocalizedMessage());
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                if (connection != null) {
                    try {
                        connection.setDoInput(true);//Allow Inputs
                        connection.setDoOutput(true);//Allow Outputs
                        connection.setUseCaches(false);//Don't use a cached Copy
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                        // The boundary "*****" must match the delimiter lines written below;
                        // changing one means changing all of them.
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
                        connection.setRequestProperty("logfile", fileName);
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    try {
                        DataOutputStream request = new DataOutputStream(connection.getOutputStream());

                        // An opening boundary line, then the part header, then the blank line that
                        // separates the header from the file bytes.
                        request.writeBytes("--" + "*****" + "\r\n");
                        request.writeBytes("Content-Disposition: form-data; name=\"logfile\";filename=\""
                                + fileName + "\"" + "\r\n");
                        request.writeBytes("\r\n");

                        //loop for reading data from file and writing to request
                        FileInputStream fileInputStream = new FileInputStream(file);
                        final int bufferSize = 1024 * 16;
                        byte[] buffer = new byte[bufferSize];
                        int count;
                        try {
                            while ((count = fileInputStream.read(buffer, 0, bufferSize)) > 0) {
                                request.write(buffer, 0, count);
                            }
                        } finally {
                            fileInputStream.close();
                        }

                        // A CRLF ends the file bytes, and the boundary with a trailing "--" closes
                        // the multipart body.
                        request.writeBytes("\r\n");
                        request.writeBytes("--" + "*****" + "--" + "\r\n");

                        fileInputStream.close();
                    } catch (IOException e) {
                        logbookWrite("Unable to send data for file %s / reason: %s", fileName, e.getLocalizedMessage());
                        e.printStackTrace();
                        if (!(e instanceof UnknownHostException)) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    // The response is built up chunk by chunk as strings decoded with the platform
                    // default charset; it stays null if nothing was read.
                    String line = null;
                    InputStream inputStream = null;
                    try {
                        inputStream = connection.getInputStream();
                    } catch (UnknownHostException e) {
                        logbookWrite("Unable to read response for file %s / reason: %s", fileName, e.getLocalizedMessage());
                        e.printStackTrace();
                    } catch (IOException e) {
                        logbookWrite("Unable to read response for file %s / reason: %s", fileName, e.getLocalizedMessage());
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    if (inputStream != null) {
                        BufferedInputStream responseStream = new BufferedInputStream(inputStream);
                        byte[] bytesBuffer = new byte[16384];
                        try {
                            int bytesRead = 0;
                            while ((bytesRead = responseStream.read(bytesBuffer)) != -1) {
                                String chunk = new String(bytesBuffer, 0, bytesRead);
                                if (line == null) {
                                    line = chunk;
                                } else {
                                    line = line + chunk;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } finally {
                            try {
                                responseStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        String fileResponseMessage;
                        if (line != null && !line.isEmpty()) {
                            // Acceptance is decided only by the substring <success> anywhere in
                            // the body.
                            if (line.contains("<success>")) {
                                MainViewModel.i.log(Log.DEBUG, STAG, String.format(Locale.US, "Successfully uploaded XML log file \"%s\"", fileName));

                                if (MainViewModel.i.getMainActivity() != null) {
                                    MainViewModel.i.getMainActivity().runOnUiThread(() -> {
                                        Toast.makeText(MainViewModel.i.getMainActivity(), "Successfully uploaded " + fileName, Toast.LENGTH_LONG).show();
                                    });
                                }

                                fileResponseMessage = String.format("Server accepted %s", fileName);

                                // Accepted. Move the file to an accepted file.
                                File newFile = new File(fullFilePath + ".accepted");
                                // When the name is taken, numbered suffixes are tried: .accepted,
                                // then .accepted1, .accepted2 and so on, until a free name is
                                // found.
                                int idx = 0;
                                while (newFile.exists()) {
                                    newFile = new File(fullFilePath + ".accepted" + (++idx));
                                }

                                if (file.renameTo(newFile)) {
                                    processFiles();
                                }
                            }
                            else {
                                // Rejected. Move to a rejected file.
                                MainViewModel.i.log(Log.WARN, STAG, String.format(Locale.US, "Failed to upload XML log file \"%s\". Response: %s", fileName, line));

                                if (MainViewModel.i.getMainActivity() != null) {
                                    MainViewModel.i.getMainActivity().runOnUiThread(() -> {
                                        Toast.makeText(MainViewModel.i.getMainActivity(), "Failed to upload " + fileName, Toast.LENGTH_LONG).show();
                                    });
                                }

                                fileResponseMessage = String.format("Server rejected %s (%s)", fileName, line);
                                File newFile = new File(fullFilePath + ".rejected");
                                int idx = 0;
                                while (newFile.exists()) {
                                    newFile = new File(fullFilePath + ".rejected" + (++idx));
                                }

                                if (file.renameTo(newFile)) {
                                    processFiles();
                                }
                            }
                        }
                        else {
                            // The file is neither renamed nor followed by another processFiles
                            // call, so it stays first in line for the next run.
                            MainViewModel.i.log(Log.WARN, STAG, String.format(Locale.US, "Invalid response when attempting to upload XML log file \"%s\"", fileName));
                            if (MainViewModel.i.getMainActivity() != null) {
                                MainViewModel.i.getMainActivity().runOnUiThread(() -> {
                                    Toast.makeText(MainViewModel.i.getMainActivity(), "Invalid response for file", Toast.LENGTH_LONG).show();
                                });
                            }
                            fileResponseMessage = String.format("Server provided no response for %s", fileName);
                        }

                        logbookWrite("%s", fileResponseMessage);
                        connection.disconnect();

                        return line;
                    }
                    else {
                        // No response stream could be opened; the file is left untouched and the
                        // connection is released.
                        if (MainViewModel.i.getMainActivity() != null) {
                            MainViewModel.i.getMainActivity().runOnUiThread(() -> {
                                Toast.makeText(MainViewModel.i.getMainActivity(), "Failed to connect", Toast.LENGTH_LONG).show();
                            });
                        }
                        connection.disconnect();
                    }
                }
            }

            return "";
        }

        /**
         * AsyncTask runs this on the main thread with the value returned by doInBackground; only
         * non-empty bodies are logged.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s != null && !s.isEmpty()) {
                MainViewModel.i.log(Log.DEBUG, STAG, String.format(Locale.US, "XML log files response body: %s", s));
            }
        }
    }
}
