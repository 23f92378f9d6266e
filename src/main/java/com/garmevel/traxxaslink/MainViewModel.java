/*
 * Holds app-wide state for the process. The constructor loads preferences, writes first-launch
 * defaults, derives units, device ids and version strings, and copies bundled assets after an
 * install or update. postLaunch is called afterwards: it opens the database contexts, creates the
 * Link and builds the model-to-blob manifest. The instance publishes itself through the static
 * fields i and instance, and most methods reach shared preferences, Firebase Analytics and
 * Crashlytics through it. Log lines are buffered in memory under a lock until saveLog writes them
 * to a gzip file.
 */
package com.garmevel.traxxaslink;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.bart.LinkLogger;
import com.garmevel.traxxaslink.firmware.FirmwareVersionMonster;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDTSRacer;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.ByteArrayUtil;
import com.garmevel.traxxaslink.util.StringUtil;
import com.garmevel.traxxaslink.util.TimeUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Extends AndroidViewModel so every method can reach the Application and its context through
 * getApplication() without holding an activity.
 */
public class MainViewModel extends AndroidViewModel {
    public static final String BUCKET_NAME = "traxxaslink";

    /**
     * Set as the constructor's first step, so code reached from inside the constructor can already
     * use it, such as setLanguageForApp, log and copyBundleFiles; getInstance returns it.
     */
    public static MainViewModel i = null;
    /** The same instance as `i`, under the name most screens read. */
    public static MainViewModel instance = null;

    /**
     * Name of the main preference file; the updated-install check in the constructor uses a
     * separate file, app_prefs.
     */
    private static final String PREFS_NAME = "GarmevelPrefsFile";

    /**
     * Chunk size for the read buffers in copyFile and unzipFile, and for the buffered output in
     * unzipFile.
     */
    private static final int BUFFER_SIZE = 8192;

    public final SharedPreferences sharedSettings;
    public final Locale launchLocale;

    /**
     * Taken from the runtime class, so a subclass would log under its own simple name.
     */
    private final String TAG = this.getClass().getSimpleName();

    // UI Thread Handler
    public static Handler mainThreadHandler;

    // File IO Thread & Handler
    public static HandlerThread fileIOThread;
    /**
     * Backed by fileIOThread, which the constructor starts; once cleanup quits that thread,
     * messages posted here are no longer delivered.
     */
    public static Handler fileIOThreadHandler;

    // Log
    private final double startTime;
    /**
     * Guards logStrings: log appends to it from any thread and saveLog drains it, and the list is
     * capped at 10000 lines.
     */
    private final ReentrantLock logStringsLock = new ReentrantLock();
    private final ArrayList<String> logStrings =  new ArrayList<>();

    // Activity
    private WeakReference<MainActivity> mainActivityWeakReference = null;
    /**
     * Set at the very end of postLaunch, so any later call returns at once.
     */
    private boolean _launched = false;

    // Link
    public Link link;

    // FirebaseAnalytics
    public FirebaseAnalytics firebaseAnalytics;

    /**
     * Display string built in the constructor, for example "2.5.1 (42)" for version name 2.5.1 and
     * build 42, with a marker appended when the version name carries a hyphenated suffix.
     */
    public String appVersion;
    /**
     * Dotted part of the version name without any hyphen suffix; with appVersionBuild it forms the
     * string that isVersionMatch compares against.
     */
    public String appVersionBase;
    public int appVersionBuild;

    /**
     * Fetched by fetchRSSFeed; the trimmed response is kept in preferences under kKey_RSS_Feed.
     */
    private static final String kURL_RSS_Feed = "https://garmevel.com/rss-traxxaslink.xml";

    /**
     * True for kilometres: 1 in kKey_Preferences_Units_Speed means kilometres, and when no setting
     * exists the value is derived from the country.
     */
    public boolean isLocaleKM;

    /**
     * True for Celsius: 1 in kKey_Preferences_Units_Temperature means Celsius, with the same
     * fallbacks as isLocaleKM.
     */
    public boolean isLocaleCelsius;

    public boolean earlyAccess;

    /**
     * True when the package's last update time differs from the one stored in app_prefs, which
     * also covers a fresh install; it triggers the asset copy at the end of the constructor.
     */
    public boolean updatedInstall;

    /**
     * A random UUID with its hyphens removed, created once and kept in preferences under deviceId.
     */
    public String uniqueDeviceId;

    public FirmwareVersionMonster firmwareVersionMonster; 
    
    /**
     * Taken from the FLAG_DEBUGGABLE bit of the application info; it selects the first-launch
     * defaults and keeps Crashlytics collection off.
     */
    public final boolean debugBuild;

    /**
     * Twelve uppercase hexadecimal characters, by default the tail of uniqueDeviceId;
     * generatePairedWirelessModuleId can replace it with a fresh one.
     */
    public String pairedWirelessModuleId;

    // NotificationCenter
    public NotificationCenter notificationCenter;

    /**
     * One entry of modelManifest. name and version come from TLVehicleModel, the blob fields from
     * files on disk. Each highest_index holds the three-digit index of the chosen blob, and it
     * stays null when only a default blob or nothing matched.
     */
    public static class ModelInfo {
        public String version;
        public String name;
        public Integer rx_highest_index;
        public String rx_blob_filename;
        public String rx_blob_filepath;
        public Integer rx2_highest_index;
        public String rx2_blob_filename;
        public String rx2_blob_filepath;
        public Integer tx_highest_index;
        public String tx_blob_filename;
        public String tx_blob_filepath;
    }

    /**
     * Keyed by model version string; cleared and rebuilt by refreshModelManifest.
     */
    public final HashMap<String, MainViewModel.ModelInfo> modelManifest = new HashMap<>();

    /**
     * Returns the most recently constructed instance, or null before the first one is built.
     */
    public static MainViewModel getInstance() {
        return i;
    }

    /**
     * Steps depend on their order. The static references come first so helpers that read
     * MainViewModel.i work. sharedSettings is read before testerMode and the unit settings.
     * uniqueDeviceId must exist before setTrackingEnabled hashes it and before the paired module
     * id is cut from it.
     */
    public MainViewModel(Application application) {
        super(application);

        i = this;
        instance = this;

        this.startTime = TimeUtil.elapsedTimeSeconds();

        // A nonzero result of the mask means the debuggable flag is set.
        this.debugBuild = (0 != (getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        // Captured before any tester language override is applied, so setLanguageForApp can fall
        // back to it.
        this.launchLocale = getApplication().getResources().getConfiguration().locale;

        sharedSettings = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Static, so any class can post work to the UI thread through it.
        mainThreadHandler = new Handler(Looper.getMainLooper());

        // A dedicated thread with its own looper for file work; the handler below is bound to that
        // looper.
        fileIOThread = new HandlerThread("FileIOThread");
        fileIOThread.start();
        fileIOThreadHandler = new Handler((fileIOThread.getLooper()));

        // Firebase Analytics
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(getApplication().getApplicationContext());
        }

        // Initialize Language
        if (testerMode()) {
            // In tester mode a previously chosen language is applied during construction;
            // setLanguageForApp checks tester mode again itself.
            String language = MainViewModel.i.sharedSettings.getString("kKey_Testing_Locale", null);
            if (language != null) {
                setLanguageForApp(language);
            }
        }

        // Version
        String version = "0";
        // If the package lookup fails, version stays "0" and build stays 0, so appVersion becomes
        // "0 (0)".
        int build = 0;
        try {
            PackageInfo packageInfo = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
            version = packageInfo.versionName;
            build = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Log.w(TAG, "Unable to find app version");
            FirebaseCrashlytics.getInstance().recordException(nameNotFoundException);
        }

        // Example: "2.5.1-debug" splits into "2.5.1" and "debug"; "2.5.1" then splits on dots, and
        // joining those parts gives "2.5.1" again.
        String[] hyphenParts = version.split("-");      // Major.Minor.Patch-Debug
        if (hyphenParts.length > 0 && !hyphenParts[0].isEmpty()) {
            String[] periodParts = hyphenParts[0].split("\\.");     // Major.Minor.Patch
            if (periodParts.length > 0 && !periodParts[0].isEmpty()) {
                Integer major = Integer.parseInt(periodParts[0]);
            }
            if (periodParts.length > 1 && !periodParts[1].isEmpty()) {
                Integer minor = Integer.parseInt(periodParts[1]);
            }
            if (periodParts.length > 2 && !periodParts[2].isEmpty()) {
                Integer patch = Integer.parseInt(periodParts[2]);
            }
            String versionName = String.join(".", periodParts);

            // Any text after a hyphen adds the marker to the display string; Locale.US keeps the
            // build number in ASCII digits.
            if (hyphenParts.length > 1) {
                this.appVersion = String.format(Locale.US, "%s (%d) %s", versionName, build, "\uD83D\uDC1E");
            } else {
                this.appVersion = String.format(Locale.US, "%s (%d)", versionName, build);
            }

            this.appVersionBase = versionName;
            this.appVersionBuild = build;
        }

        // previouslyLaunched is absent only before the first launch, so the defaults below are
        // written once; the same flag later decides whether to send first_launch.
        boolean flag = sharedSettings.getBoolean("previouslyLaunched", false);
        if (!flag) {
            SharedPreferences.Editor editor = sharedSettings.edit();
            // Debug builds start with display timeout 1, the launch video and tutorial skipped,
            // and analytics tracking off; release builds get the opposite values.
            editor.putInt("displayTimeout", debugBuild ? 1 : 0);
            editor.putBoolean("skipLaunchVideo", debugBuild);
            editor.putBoolean("kKey_Preferences_SkipFirstLaunchTutorial", debugBuild);
            editor.putBoolean("kKey_Analytic_Tracking_Enabled", !debugBuild);
            editor.putBoolean("audio", true);
            editor.putBoolean("tactileFeedback", true);
            editor.putBoolean("globalWarningEnable", true);
            editor.putBoolean("overrideStatusBar", true);
            editor.putBoolean("kKey_Preferences_RecordAudio", true);
            editor.putBoolean("kKey_Preferences_OverrideTXValues", true);
            editor.putBoolean("kKey_Preferences_EditFirmwareOrder", false);
            editor.putInt("kKey_Preferences_SpeedSource", 1);
            editor.putString("selectedDashboardName", "");
            editor.putString("kKey_DTS_Setting_TrackName", StringUtil.loc(R.string.DTS_DefaultTrackName));
            editor.putString("passcode", "");
            editor.putString("confirmationCode", "");
            editor.putInt("kKey_DTS_Setting_LaneChoice", 1);
            editor.putFloat("kKey_DTS_Setting_Lane1Time", 0f);
            editor.putFloat("kKey_DTS_Setting_Lane2Time", 0f);
            editor.putInt("kKey_DTS_Setting_SeedMode", 0);
            editor.putBoolean("kKey_Preferences_DTSLaunchToDashboard", false);
            editor.putBoolean("KKey_Setting_EarlyAccess", false);
            editor.putString("kKey_Dashboard_Theme", "dark");
            editor.putBoolean("previouslyLaunched", true);
            editor.apply();
        }

        // The country comes from the resource configuration and falls back to the default locale;
        // it is lowercased to match the two-letter codes in the lists below.
        String country = null;
        Locale locale = getApplication().getResources().getConfiguration().locale;
        if (locale != null) {
            country = locale.getCountry().toLowerCase();
        }
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry().toLowerCase();
        }

        // "Units" preference is deprecated in favor of Speed and Temp Units
        boolean savedUnitsSetting = sharedSettings.contains("kKey_Preferences_Units");
        boolean savedUnitsSpeedSetting = sharedSettings.contains("kKey_Preferences_Units_Speed");
        boolean savedUnitsTempSetting = sharedSettings.contains("kKey_Preferences_Units_Temperature");

        // Priority order: first the per-unit key; then the legacy combined key, whose value is
        // copied forward to the new key; then a locale default, which is also saved so the next
        // launch takes the first branch.
        if (savedUnitsSpeedSetting) {
            // We have the new setting, so respect it
            this.isLocaleKM = (1 == sharedSettings.getInt("kKey_Preferences_Units_Speed", 0));
        }
        else if (savedUnitsSetting) {
            // User has previous setting saved with legacy preference. Convert that to the new preference to use for speed.
            int units = sharedSettings.getInt("kKey_Preferences_Units", 0);
            this.isLocaleKM = (1 == units);
            sharedSettings.edit().putInt("kKey_Preferences_Units_Speed", units).apply();
        }
        else {
            // No unit preferences yet. Default unit from locale
            List<String> miles = Arrays.asList("us", "gb", "pr", "bs", "ag", "kn", "lc", "vg", "vi", "gd", "gi", "sh", "ws", "vc", "gu", "lr", "mm");
            // Kilometres unless the country is in the miles list; for example, country "us" gives
            // isLocaleKM false and stores 0.
            this.isLocaleKM = !miles.contains(country);
            sharedSettings.edit().putInt("kKey_Preferences_Units_Speed", this.isLocaleKM ? 1 : 0).apply();
        }

        if (savedUnitsTempSetting) {
            // We have the new setting, so respect it
            this.isLocaleCelsius = (1 == sharedSettings.getInt("kKey_Preferences_Units_Temperature", 0));
        }
        else if (savedUnitsSetting) {
            // User has previous setting saved with legacy preference. Convert that to the new preference to use for temp.
            int units = sharedSettings.getInt("kKey_Preferences_Units", 0);
            this.isLocaleCelsius = (1 == units);
            sharedSettings.edit().putInt("kKey_Preferences_Units_Temperature", units).apply();
        }
        else {
            // No unit preferences yet. Default temp from locale
            List<String> fahrenheit = Arrays.asList("us", "ao", "bs", "ky", "lr", "pw", "fm", "mh", "bz", "pr", "vi", "gu");
            // Celsius unless the country is in the Fahrenheit list; any other country, including
            // an empty one, gives true and stores 1.
            this.isLocaleCelsius = !fahrenheit.contains(country);
            sharedSettings.edit().putInt("kKey_Preferences_Units_Temperature", this.isLocaleCelsius ? 1 : 0).apply();
        }

        this.earlyAccess = sharedSettings.getBoolean("KKey_Setting_EarlyAccess", false);

        this.uniqueDeviceId = sharedSettings.getString("deviceId", null);
        if (this.uniqueDeviceId == null) {
            // UUID.toString gives 36 characters with four hyphens; the regex strips whitespace,
            // hyphens and parentheses, which leaves 32 hexadecimal characters.
            this.uniqueDeviceId = UUID.randomUUID().toString().replaceAll("[\\s\\-()]", "");
            sharedSettings.edit().putString("deviceId", this.uniqueDeviceId).apply();
        }

        // Re-applies the stored tracking choice so the Firebase collection flags match it on every
        // launch; firebaseAnalytics must already be set at this point.
        setTrackingEnabled(trackingEnabled());

        if (debugBuild) {
            MainViewModel.i.log(Log.DEBUG, this.TAG, "Launching debug build...");
        }

        if (!flag) {        // first launch
            // Sent only on the run that wrote the first-launch defaults.
            sendEventWithCategory("general", "first_launch", uniqueDeviceId, null);
        }

        FirebaseCrashlytics.getInstance().setCustomKey("unique_device_id", this.uniqueDeviceId);

        this.updatedInstall = false;
        try {
            Context context = getApplication().getApplicationContext();
            // lastUpdateTime changes on each install or update; the stored value defaults to 0, so
            // the first run also counts as updated.
            long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;

            SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            long storedLastUpdateTime = prefs.getLong("kKey_Application_LastUpdated", 0);

            if (lastUpdateTime != storedLastUpdateTime) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("kKey_Application_LastUpdated", lastUpdateTime);
                editor.apply();
                this.updatedInstall = true;
            }
        }
        catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Log.e("AppUpdateChecker", "Error checking for updated install", nameNotFoundException);
        }

        this.pairedWirelessModuleId = sharedSettings.getString("pairedWirelessModuleId", null);
        if (this.pairedWirelessModuleId == null) {
            // Takes the last 12 of the 32 characters, after uppercasing.
            this.pairedWirelessModuleId = this.uniqueDeviceId.toUpperCase().substring(this.uniqueDeviceId.length() - 12);
            sharedSettings.edit().putString("pairedWirelessModuleId", this.pairedWirelessModuleId).apply();
        }

        // NotificationCenter
        notificationCenter = new NotificationCenter();

        // Firmware & Blobs
        if (this.updatedInstall) {
            // Bundled firmware, blobs, the default database and catalog folders are recopied only
            // when the install changed, so refreshModelManifest in postLaunch finds them on disk.
            copyAssetBundleFiles();
        }
    }

    /**
     * Releases the Link transport if one was created, then stops the file-IO looper; a quit
     * HandlerThread cannot be started again, so this belongs at the end of the model's life.
     */
    public void cleanup() {
        if (link != null && link.transport != null) {
            link.transport.cleanup();
        }

        fileIOThread.quit();
    }

    /**
     * AssetManager.list returns an empty array for a path that names a single file. In that case
     * the file is copied into outputPath under its own name and, if it is a .zip, unzipped there.
     * Otherwise each direct child of the asset folder is copied, and a child that cannot be opened
     * or written is skipped. An IOException from listing or from a single-file copy ends the call
     * without a report.
     */
    private void copyBundleFiles(String assetPath, String outputPath ) {
        AssetManager assetManager = MainViewModel.i.getApplication().getApplicationContext().getAssets();

        File outputRootDir = new File(outputPath);
        if (!outputRootDir.exists()) {
            outputRootDir.mkdirs();
        }

        try {
            String[] fileList = assetManager.list(assetPath);
            if ((null == fileList) || (0 == fileList.length)) {
                // It would seem that the assetPath references a file in the asset bundle and not a folder.

                InputStream in = assetManager.open(assetPath);
                try {
                    // The output keeps only the last path segment, so default.sqlite3 lands as
                    // default.sqlite3 in the base folder.
                    copyFile(in, new File(outputRootDir, new File(assetPath).getName()));
                } finally {
                    in.close();
                }

                // The zip stays beside its extracted contents; unzipFile does not remove it.
                if (assetPath.toLowerCase().endsWith(".zip")) {
                    File zipFile = new File(outputRootDir, new File(assetPath).getName());
                    if (zipFile.exists()) {
                        unzipFile(zipFile, outputPath);
                    }
                }
            } else {
                for (String filename : fileList) {
                    InputStream in = null;
                    try {
                        in = assetManager.open(assetPath + "/" + filename);
                        File outFile = new File(outputRootDir, filename);
                        copyFile(in, outFile);
                        in.close();

                        File f = new File(outputPath + "/" + filename);
                    } catch (Exception e) {
                        // skip files that cannot be copied
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ignored) {
                                // ignored
                            }
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // ignored
        }
    }

    /**
     * Copies until read returns 0 or -1 and overwrites any existing file. The output is closed
     * even when a read or write throws; the caller keeps ownership of the input stream and closes
     * it.
     */
    private void copyFile(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;

            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Each asset folder maps to one folder under the app's files directory, and the default
     * database file goes to the base folder itself. Failures inside one copy are swallowed by
     * copyBundleFiles, so the next pair still runs.
     */
    public void copyAssetBundleFiles() {
        String inputPath = "firmware";
        String outputPath = getFirmwareFolderPath();
        copyBundleFiles(inputPath, outputPath);

        inputPath = "blobs";
        outputPath = getRxBlobsFolderPath();
        copyBundleFiles(inputPath, outputPath);

        inputPath = "rx2_blobs";
        outputPath = getRx2BlobsFolderPath();
        copyBundleFiles(inputPath, outputPath);

        inputPath = "tx_blobs";
        outputPath = getTxBlobsFolderPath();
        copyBundleFiles(inputPath, outputPath);

        inputPath = "default.sqlite3";
        outputPath = getBaseFolderPath();
        copyBundleFiles(inputPath, outputPath);

        inputPath = "models";
        outputPath = getModelsFolderPath();
        copyBundleFiles(inputPath, outputPath);

        inputPath = "escs";
        outputPath = getEscsFolderPath();
        copyBundleFiles(inputPath, outputPath);

        inputPath = "motors";
        outputPath = getMotorsFolderPath();
        copyBundleFiles(inputPath, outputPath);
    }

    /**
     * Runs once: the _launched flag set at the end makes repeat calls return at once. The database
     * contexts are attached before any racer is created. The Link exists before overrideTXValues
     * is set and before the Bluetooth notification. The manifest is built last from the copied
     * blob folders.
     */
    public void postLaunch() {
        if (_launched) {
            return;
        }

        // Status bar setup runs here and again once the Link exists; either call is skipped when
        // no activity or status bar is attached.
        MainActivity mainActivity = MainViewModel.i.getMainActivity();
        if (mainActivity != null && mainActivity.statusBar != null) {
            mainActivity.statusBar.onSetup();
        }

        // Both contexts are replaced on every run of this code, but they get a database and are
        // initialized only when databaseHelper is already set.
        ManagedObjectContext.defaultContext = new ManagedObjectContext();
        ManagedObjectContext.sharedContext = new ManagedObjectContext();

        if (ManagedObjectContext.databaseHelper != null) {
            if (ManagedObjectContext.defaultContext != null) {
                ManagedObjectContext.defaultContext.database = ManagedObjectContext.databaseHelper.getDefaultDatabase();
                ManagedObjectContext.defaultContext.initialize();
            }

            if (ManagedObjectContext.sharedContext != null) {
                ManagedObjectContext.sharedContext.database = ManagedObjectContext.databaseHelper.getSharedDatabase();
                ManagedObjectContext.sharedContext.initialize();
            }
        }

        sendEventWithCategory("general", "launch", this.uniqueDeviceId, null);

        if (this.launchLocale != null) {
            sendEventWithCategory("general", "language", this.launchLocale.getLanguage(), null);
            sendEventWithCategory("general", "language_tag", this.launchLocale.toLanguageTag(), null);
            FirebaseCrashlytics.getInstance().setCustomKey("language", this.launchLocale.getLanguage());
        }

        // A missing local racer identifier means no local racer has been created yet.
        String localRacerIdentifier = sharedSettings.getString("kKey_Racer_LocalRacerIdentifier", null);
        if (localRacerIdentifier == null) {
            TLDTSRacer.createLocalRacer();
        }

        if (this.debugBuild) {
            TLDTSRacer.createTestRacers();
        }

        this.link = new Link();
        boolean result = this.link.initialize();
        // A failed Link initialization is logged as an error, which also records it in
        // Crashlytics, and launch continues with that Link.
        if (!result) {
            log(Log.ERROR, TAG, "Initialization of Link failed.");
        }

        if (mainActivity != null && mainActivity.statusBar != null) {
            mainActivity.statusBar.onSetup();
        }

        firmwareVersionMonster = FirmwareVersionMonster.sharedInstance();

        // Set the Default values of TX based on preference
        this.link.overrideTXValues = sharedSettings.getBoolean("kKey_Preferences_OverrideTXValues", true);

        // Turns ESC telemetry on by default without overwriting a choice the user already saved.
        if (!sharedSettings.contains("kKey_Preferences_ESCTelemetryEnabled")) {
            sharedSettings.edit().putBoolean("kKey_Preferences_ESCTelemetryEnabled", true).apply();
        }

        if (this.link.transport != null) {
            notificationCenter.postNotificationName("TLBluetoothStateChangedNotification");
        }

        this.refreshModelManifest();

        this._launched = true;
    }

    /**
     * Delegates to ByteArrayUtil; loadEncryptedBitmap treats a null result as a cue to decode the
     * file as plain image data.
     */
    public byte[] decryptByteBuffer(byte[] buffer) {
        return ByteArrayUtil.decrypt(buffer);
    }

    /**
     * Reads the whole file, decrypts it and decodes the bytes as an image. When decryption yields
     * null or decoding fails, the raw file is decoded directly instead. Returns null when the file
     * is missing or neither path yields a bitmap.
     */
    @Nullable
    public Bitmap loadEncryptedBitmap(String path) {
        Bitmap result = null;

        File file = new File(path);

        if (file.exists()) {
            try (InputStream istream = new FileInputStream(file)) {
                int size = (int)file.length();
                if (size > 0) {
                    byte[] buffer = new byte[size];
                    istream.read(buffer);
                    istream.close();

                    byte[] bufferDecrypted = decryptByteBuffer(buffer);
                    if (bufferDecrypted != null) result = BitmapFactory.decodeByteArray(bufferDecrypted, 0, bufferDecrypted.length);
                }
            } catch (IOException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (result == null) {
                result = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        }

        return result;
    }

    /**
     * Holds the activity only weakly, so this model, which outlives activities, does not keep one
     * from being collected; passing the activity already held does nothing.
     */
    public void setMainActivity(MainActivity mainActivity) {
        if (this.mainActivityWeakReference != null) {
            if (this.mainActivityWeakReference.get() == mainActivity) {
                return;
            }
            this.mainActivityWeakReference.clear();
        }
        this.mainActivityWeakReference = new WeakReference<>(mainActivity);
    }

    /**
     * Null before setMainActivity, after activityShutdown, or once the activity has been
     * collected.
     */
    public MainActivity getMainActivity() {
        return this.mainActivityWeakReference == null ? null : this.mainActivityWeakReference.get();
    }

    public void activityInit(MainActivity mainActivity) {
        setMainActivity(mainActivity);
    }

    /**
     * Drops the reference; getMainActivity then returns null until the next activityInit.
     */
    public void activityShutdown() {
        this.mainActivityWeakReference.clear();
        this.mainActivityWeakReference = null;
    }

    /**
     * Hashes the tester short id when one is stored, otherwise the device id; the Crashlytics user
     * id set from this changes once a short id is saved.
     */
    public final String installHash() {
        String shortId = uniqueShortId();
        if (shortId != null && !shortId.isEmpty()) {
            return StringUtil.stringToHash(shortId);
        }

        return StringUtil.stringToHash(this.uniqueDeviceId);
    }

    /**
     * Null when no short id was saved or preferences are unavailable.
     */
    public final String uniqueShortId() {
        return this.sharedSettings != null ? this.sharedSettings.getString("kKey_Testing_UniqueShortId", null) : null;
    }

    /**
     * Ignores null, empty and unchanged ids; this method cannot clear a stored id.
     */
    public void setUniqueShortId(String shortId) {
        if (shortId == null || shortId.isEmpty()) {
            return;
        }
        if (shortId.equals(uniqueShortId())) {
            return;
        }
        if (this.sharedSettings == null) {
            return;
        }
        this.sharedSettings.edit().putString("kKey_Testing_UniqueShortId", shortId).apply();
    }

    public final String uniqueLongId() {
        return this.sharedSettings != null ? this.sharedSettings.getString("kKey_Testing_UniqueLongId", null) : null;
    }

    /**
     * Same rules as setUniqueShortId, applied to its own key.
     */
    public void setUniqueLongId(String longId) {
        if (longId == null || longId.isEmpty()) {
            return;
        }
        if (longId.equals(uniqueLongId())) {
            return;
        }
        if (this.sharedSettings == null) {
            return;
        }
        this.sharedSettings.edit().putString("kKey_Testing_UniqueLongId", longId).apply();
    }

    /**
     * In-memory copy of KKey_Device_Address; null means either nothing is saved or nothing has
     * been cached yet, so loadTargetDeviceAddress falls back to preferences.
     */
    private String _targetDeviceAddress;

    /**
     * The device counts as paired when an address is cached or stored.
     */
    public boolean isPaired() {
        return loadTargetDeviceAddress() != null;
    }

    public void clearTargetDeviceAddress() {
        _targetDeviceAddress = null;
        sharedSettings.edit().remove("KKey_Device_Address").apply();
    }

    /**
     * Writes to preferences only when the address differs from the cached one.
     */
    public void saveTargetDeviceAddress(String targetDeviceAddress) {
        if (_targetDeviceAddress == null || !_targetDeviceAddress.equals(targetDeviceAddress)) {
            _targetDeviceAddress = targetDeviceAddress;
            sharedSettings.edit().putString("KKey_Device_Address", _targetDeviceAddress).apply();
        }
    }

    /**
     * Does not fill the cache from preferences, so every call made while the cache is null reads
     * preferences again.
     */
    public String loadTargetDeviceAddress() {
        if (_targetDeviceAddress != null) {
            return _targetDeviceAddress;
        }

        return sharedSettings.getString("KKey_Device_Address", null);
    }

    /**
     * Builds modelManifest in three passes, one each for the RX, RX2 and TX blob folders. In each
     * pass every model first gets the folder's default blob. A file matching that kind's name
     * pattern then replaces it for the model whose version the file names, keeping the file with
     * the highest three-digit index. Files naming a version with no model are ignored.
     */
    private void refreshModelManifest() {
        // Add basic manifest info
        this.modelManifest.clear();
        TLVehicleModel[] models = TLVehicleModel.allModels();
        for (TLVehicleModel model : models) {
            MainViewModel.ModelInfo modelInfo = new MainViewModel.ModelInfo();
            modelInfo.name = model.get_name();
            modelInfo.version = model.get_version();
            this.modelManifest.put(modelInfo.version, modelInfo);
        }

        String pathRX = MainViewModel.i.getRxBlobsFolderPath();
        File filesRX = new File(pathRX);
        String[] fileListRX = filesRX.list();

        if (fileListRX.length > 0) {
            // Sorts names by their three-digit prefix, highest first, so 012_x comes before 007_x.
            // Every name in the folder must start with three digits, or parseInt throws.
            Arrays.sort(fileListRX, (o1, o2) -> {
                int third1 = Integer.parseInt(o1.substring(0,3));
                int third2 = Integer.parseInt(o2.substring(0,3));
                return Integer.compare(third2, third1);
            });

            for (String filename : fileListRX) {
                // Note that this code assumes there is only a single default blob between the RX and RX2 blobs.
                String lowerName = filename.toLowerCase();
                // Every model gets the default blob; if several names contain "default", the last
                // one in sorted order wins.
                if (lowerName.contains("default")) {
                    for (MainViewModel.ModelInfo modelInfo : this.modelManifest.values()) {
                        modelInfo.rx_blob_filename = filename;
                        modelInfo.rx_blob_filepath = pathRX + File.separator + filename;
                    }
                }
            }

            for (String filename : fileListRX) {
                // Organize model info for BART connected vehicles
                Pattern pattern = Pattern.compile("^([0-9]{3})_([0-9]+)\\.blob$");
                Matcher matcher = pattern.matcher(filename);

                if (matcher.matches() && matcher.groupCount() >= 2) {
                    String modelVersion = matcher.group(2);
                    int count = Integer.parseInt(Objects.requireNonNull(matcher.group(1)));

                    if (modelVersion != null && !modelVersion.isEmpty()) {
                        MainViewModel.ModelInfo modelInfo = this.modelManifest.get(modelVersion);
                        if (modelInfo != null) {
                            // Because the list is sorted by index, highest first, the first match
                            // for a version already has the highest index; the comparison keeps
                            // the result correct in any order. A match replaces the default blob
                            // set above.
                            if (modelInfo.rx_highest_index == null || count > modelInfo.rx_highest_index) {
                                modelInfo.rx_highest_index = count;
                                modelInfo.rx_blob_filename = filename;
                                modelInfo.rx_blob_filepath = (new File(pathRX, filename)).toString();
                            }
                        }
                    }
                }
            }
        }

        String pathRX2 = MainViewModel.i.getRx2BlobsFolderPath();
        File filesRX2 = new File(pathRX2);
        String[] fileListRX2 = filesRX2.list();

        if (fileListRX2.length > 0) {
            Arrays.sort(fileListRX2, (o1, o2) -> {
                // RX2 names start with rx2_, so the index sits at characters 4 to 6;
                // rx2_012_4567.blob gives 12.
                int third1 = Integer.parseInt(o1.substring(4,7));
                int third2 = Integer.parseInt(o2.substring(4,7));
                return Integer.compare(third2, third1);
            });

            for (String filename : fileListRX2) {
                // Note that this code assumes there is only a single default blob between the RX and RX2 blobs.
                String lowerName = filename.toLowerCase();
                if (lowerName.contains("default")) {
                    for (MainViewModel.ModelInfo modelInfo : this.modelManifest.values()) {
                        modelInfo.rx2_blob_filename = filename;
                        modelInfo.rx2_blob_filepath = pathRX2 + File.separator + filename;
                    }
                }
            }

            for (String filename : fileListRX2) {
                // Organize model info for BART connected vehicles
                Pattern pattern = Pattern.compile("^rx2_([0-9]{3})_([0-9]+)\\.blob$");
                Matcher matcher = pattern.matcher(filename);

                if (matcher.matches() && matcher.groupCount() >= 2) {
                    String modelVersion = matcher.group(2);
                    int count = Integer.parseInt(Objects.requireNonNull(matcher.group(1)));

                    if (modelVersion != null && !modelVersion.isEmpty()) {
                        MainViewModel.ModelInfo modelInfo = this.modelManifest.get(modelVersion);
                        if (modelInfo != null) {
                            if (modelInfo.rx2_highest_index == null || count > modelInfo.rx2_highest_index) {
                                modelInfo.rx2_highest_index = count;
                                modelInfo.rx2_blob_filename = filename;
                                modelInfo.rx2_blob_filepath = (new File(pathRX2, filename)).toString();
                            }
                        }
                    }
                }
            }
        }

        String pathTX = MainViewModel.i.getTxBlobsFolderPath();
        File filesTX = new File(pathTX);
        String[] fileListTX = filesTX.list();

        if (fileListTX.length > 0) {
            Arrays.sort(fileListTX, (o1, o2) -> {
                // TX names start with tx_, so the index is at characters 3 to 5; tx_012_4567.blob
                // gives 12.
                int third1 = Integer.parseInt(o1.substring(3,6));
                int third2 = Integer.parseInt(o2.substring(3,6));
                return Integer.compare(third2, third1);
            });

            for (String filename : fileListTX) {
                // Note that this code assumes there is only a single default blob between the RX and RX2 blobs.
                String lowerName = filename.toLowerCase();
                if (lowerName.contains("default")) {
                    for (MainViewModel.ModelInfo modelInfo : this.modelManifest.values()) {
                        modelInfo.tx_blob_filename = filename;
                        modelInfo.tx_blob_filepath = pathTX + File.separator + filename;
                    }
                }
            }

            // Organize model info for BART connected vehicles
            // sort list assets by version and update 'modelManifest'
            for (String fileNameTX : fileListTX) {
                Pattern pattern = Pattern.compile("^tx_([0-9]{3})_([0-9]+)\\.blob$");
                Matcher matcher = pattern.matcher(fileNameTX);

                if (matcher.matches() && matcher.groupCount() >= 2) {
                    String modelVersion = matcher.group(2);
                    String strMatch = matcher.group(1);
                    if (strMatch == null) {
                        strMatch = "0";
                    }
                    int count = Integer.parseInt(strMatch);

                    if (modelVersion != null && !modelVersion.isEmpty()) {
                        MainViewModel.ModelInfo modelInfo = this.modelManifest.get(modelVersion);
                        if (modelInfo != null) {
                            if (modelInfo.tx_highest_index == null || count > modelInfo.tx_highest_index) {
                                modelInfo.tx_highest_index = count;
                                modelInfo.tx_blob_filename = fileNameTX;
                                modelInfo.tx_blob_filepath = (new File(pathTX, fileNameTX)).toString();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * False when preferences are missing; it gates the locale override and the tester switches
     * below.
     */
    public boolean testerMode() {
        return this.sharedSettings != null ? this.sharedSettings.getBoolean("kKey_Testing_Enabled", false) : false;
    }

    /**
     * Does nothing when the value is unchanged. Otherwise it saves the value and posts
     * TLTesterModeChangedNotification with testerMode in the user-info map. When turning tester
     * mode on, it also has LinkLogger process its files.
     */
    public void setTesterMode(boolean enabled) {
        if (testerMode() == enabled) {
            return;
        }
        if (this.sharedSettings == null) {
            return;
        }
        this.sharedSettings.edit().putBoolean("kKey_Testing_Enabled", enabled).apply();
        notificationCenter.postNotificationName("TLTesterModeChangedNotification", new HashMap<String, Object>() {{
            put("testerMode", enabled);
        }});

        if (enabled) {
            LinkLogger.processFiles();
        }
    }

    /**
     * Defaults to true when never set, although the first-launch defaults already store false for
     * debug builds.
     */
    public boolean trackingEnabled() {
        if (this.sharedSettings == null) {
            return false;
        }
        return this.sharedSettings.getBoolean("kKey_Analytic_Tracking_Enabled", true);
    }

    /**
     * Saves the choice and applies it to Analytics; Crashlytics collection is always off in debug
     * builds. In release builds, enabling also sets the Crashlytics user id to installHash and
     * checks for unsent reports, sending them only if some exist.
     */
    public void setTrackingEnabled(boolean enabled) {
        if (this.sharedSettings != null) {
            this.sharedSettings.edit().putBoolean("kKey_Analytic_Tracking_Enabled", enabled).apply();
        }

        if (this.firebaseAnalytics != null) {
            this.firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
        }

        if (this.debugBuild) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        }
        else {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);

            if (enabled) {
                FirebaseCrashlytics.getInstance().setUserId(installHash());

                FirebaseCrashlytics.getInstance().checkForUnsentReports()
                        .onSuccessTask(hasReports -> {
                            if (hasReports) {
                                FirebaseCrashlytics.getInstance().sendUnsentReports();
                            }
                            return Tasks.forResult(null);
                        });
            }
        }
    }

    /**
     * Needs tester mode as well as its own switch, so turning tester mode off hides the effect
     * without clearing the switch; unhideVehicles and gridGaugesExpandedDetail follow the same
     * rule.
     */
    public boolean screensUnblocked() {
        return testerMode() && (this.sharedSettings != null ? this.sharedSettings.getBoolean("kKey_Testing_UnblockScreens", false) : false);
    }

    public boolean isRSSFeedDisabled() {
        return sharedSettings != null ? this.sharedSettings.getBoolean("kKey_Preferences_DisableRSSFeed", false) : false;
    }

    /**
     * Runtime permissions start at API 23; older releases grant them at install, so false is
     * returned.
     */
    public boolean needsAudioRecordPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        int permission = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.RECORD_AUDIO);

        return permission != PackageManager.PERMISSION_GRANTED;
    }

    // Now only required for older devices (SDK<31)
    public boolean needsLocationPermission() {
        // Below API 23 there is no runtime check, and above API 30 this returns false, so callers
        // request fine location only on API 23 through 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            return false;
        }

        int permission = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION);

        return permission != PackageManager.PERMISSION_GRANTED;
    }

    public boolean needsBluetoothConnectPermission() {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from API 31, so
        // earlier versions return false here and in needsBluetoothScanPermission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }

        int permission = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.BLUETOOTH_CONNECT);

        return permission != PackageManager.PERMISSION_GRANTED;
    }

    public boolean needsBluetoothScanPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }

        int permission = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.BLUETOOTH_SCAN);

        return permission != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The last 12 characters of a UUID string form its final, hyphen-free group, so the result has
     * the same shape as the default id but no tie to uniqueDeviceId.
     */
    public void generatePairedWirelessModuleId() {
        String uuid = UUID.randomUUID().toString();
        uuid = uuid.toUpperCase();
        this.pairedWirelessModuleId = uuid.substring(uuid.length() - 12);
        sharedSettings.edit().putString("pairedWirelessModuleId", this.pairedWirelessModuleId).apply();
    }

    public boolean unhideVehicles() {
        return testerMode() && sharedSettings.getBoolean("kKey_Testing_UnhideVehicles", false);
    }

    public boolean gridGaugesExpandedDetail() {
        return testerMode() && sharedSettings.getBoolean("kKey_Testing_GridGaugesExpandedDetail", false);
    }

    /**
     * Compares against the effective value, which is false whenever tester mode is off, so asking
     * for false in that state changes nothing.
     */
    public void setUnhideVehicles(boolean enabled) {
        if (unhideVehicles() == enabled) {
            return;
        }
        if (sharedSettings == null) {
            return;
        }
        sharedSettings.edit().putBoolean("kKey_Testing_UnhideVehicles", enabled).apply();
    }

    /**
     * Copies only String, Float, Double, Integer, Long and Boolean values into the bundle: floats
     * become doubles and integers become longs, while nulls and other types are dropped. No event
     * is sent when nothing was copied or Analytics is not set up.
     */
    public void sendEventWithCategory(String category, HashMap<String, Object> parameters) {
        if (category == null || category.isEmpty()) {
            return;
        }

        Bundle bundle = new Bundle();

        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }

            if (value instanceof String) {
                bundle.putString(key, (String)value);
            }

            if (value instanceof Double || value instanceof Float) {
                bundle.putDouble(key, ((Number)value).doubleValue());
            }

            if (value instanceof Integer || value instanceof Long) {
                bundle.putLong(key, ((Number)value).longValue());
            }

            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean)value);
            }
        }

        if (firebaseAnalytics != null && !bundle.isEmpty()) {
            firebaseAnalytics.logEvent(category, bundle);
        }
    }

    /**
     * Logs category as the event name with optional action, label and value entries. Empty strings
     * and a null value are left out, but the event is still sent with an empty bundle.
     */
    public void sendEventWithCategory(String category, String action, String label, @Nullable Long value) {
        if (category == null || category.isEmpty()) {
            return;
        }

        Bundle bundle = new Bundle();

        if (action != null && !action.isEmpty()) {
            bundle.putString("action", action);
        }

        if (label != null && !label.isEmpty()) {
            bundle.putString("label", label);
        }

        if (value != null) {
            bundle.putLong("value", value);
        }

        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(category, bundle);

            // A category of "screen view" also logs Firebase's screen_view event, with action as
            // screen_name and label as screen_class.
            if (category.equals("screen view")) {
                bundle = new Bundle();
                bundle.putString("screen_name", action);
                bundle.putString("screen_class", label);
                firebaseAnalytics.logEvent("screen_view", bundle);
            }
        }
    }

    /**
     * Sends the JSON text as the label; this overload needs both json and firebaseAnalytics to be
     * non-null.
     */
    public void sendEventWithCategory(String category, String action, JsonObject json) {
        if (category == null || category.isEmpty()) {
            return;
        }

        Bundle bundle = new Bundle();

        if (action != null && !action.isEmpty()) {
            bundle.putString("action", action);
        }

        String label = json.toString();
        if (!label.isEmpty()) {
            bundle.putString("label", label);
        }

        firebaseAnalytics.logEvent(category, bundle);
    }

    /**
     * Acts only in tester mode and with a known launch locale. A language code becomes the process
     * default locale and the resource locale, and is remembered in kKey_Testing_Locale. Null or
     * "not-set" removes the stored code and restores launchLocale.
     */
    public void setLanguageForApp(String languageIdentifier) {
        if (testerMode() && launchLocale != null) {
            Locale locale = launchLocale;
            if (languageIdentifier != null && !languageIdentifier.equals("not-set")) {
                locale = new Locale(languageIdentifier);

                String currentLocal = MainViewModel.i.sharedSettings.getString("kKey_Testing_Locale", null);
                // The comparison ignores case, so "DE" after a stored "de" is not written again.
                if (currentLocal == null || !currentLocal.equalsIgnoreCase(languageIdentifier)) {
                    MainViewModel.i.sharedSettings.edit().putString("kKey_Testing_Locale", languageIdentifier).apply();
                }
            }
            else {
                MainViewModel.i.sharedSettings.edit().remove("kKey_Testing_Locale").apply();
            }

            Locale.setDefault(locale);

            Configuration newConfig = new Configuration();
            newConfig.locale = locale;
            this.getApplication().getBaseContext().getResources().updateConfiguration(
                    newConfig,
                    this.getApplication().getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Resolves a folder under the app's internal files directory and creates it and any parents on
     * demand; a null or empty subFolder means the files directory itself. Returns null only when
     * the folder is absent and mkdirs fails.
     */
    @Nullable
    private String pathForFolder(@Nullable String subFolder) {
        File folder;

        if (TextUtils.isEmpty(subFolder)) {
            folder = new File(this.getApplication().getFilesDir().getAbsolutePath());
        }
        else {
            folder = new File(this.getApplication().getFilesDir().getAbsolutePath(), subFolder);
        }

        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                return null;
            }
        }

        return folder.getAbsolutePath();
    }

    // Root folder
    @Nullable
    public String getBaseFolderPath() {
        return pathForFolder(null);
    }

    /**
     * Like every folder getter here, this creates its folder on first use, so calling it has a
     * side effect on disk.
     */
    @Nullable
    public String getWebFolderPath() {
        return pathForFolder("web");
    }

    // Firmware files
    @Nullable
    public String getFirmwareFolderPath() {
        return pathForFolder("firmware");
    }

    @Nullable
    public String getModelsFolderPath() {
        return pathForFolder("models");
    }

    @Nullable
    public String getEscsFolderPath() {
        return pathForFolder("escs");
    }

    @Nullable
    public String getMotorsFolderPath() {
        return pathForFolder("motors");
    }

    @Nullable
    public String getRxBlobsFolderPath() {
        return pathForFolder("blobs");
    }

    @Nullable
    public String getRx2BlobsFolderPath() {
        return pathForFolder("rx2_blobs");
    }

    @Nullable
    public String getTxBlobsFolderPath() {
        return pathForFolder("tx_blobs");
    }

    @Nullable
    public String getReadsBlobsFolderPath() {
        return pathForFolder("read_blobs");
    }

    @Nullable
    public String getCommsFolderPath() {
        return pathForFolder("comms");
    }

    @Nullable
    public String getXMLFolderPath() {
        return pathForFolder("xml");
    }

    @Nullable
    public String getCSVFolderPath() {
        return pathForFolder("csv");
    }

    @Nullable
    public String getAppLogFolderPath() {
        return pathForFolder("applog");
    }

    @Nullable
    public String getDataLogFolderPath() {
        return pathForFolder("datalog");
    }

    @Nullable
    public String getTempFolderPath() {
        return pathForFolder("temp");
    }

    /**
     * Shorthand for the four-argument form with no exception.
     */
    public void log(int priority, String tag, String message) {
        log(priority, tag, message, null);
    }

    /**
     * Every call goes to logcat and to the in-memory buffer. WARN and above also become
     * Crashlytics breadcrumbs, and ERROR records an exception: the given one, or a new one built
     * from the message. Times are seconds since this model was constructed.
     */
    public void log(int priority, String tag, String message, @Nullable Exception e) {
        String levelString;
        double curTime = TimeUtil.elapsedTimeSeconds() - this.startTime;

        switch (priority) {
            case Log.VERBOSE: {
                levelString = "V";
                break;
            }
            case Log.DEBUG: {
                levelString = "D";
                break;
            }
            case Log.INFO: {
                levelString = "I";
                break;
            }
            case Log.WARN: {
                levelString = "W";
                break;
            }
            case Log.ERROR: {
                levelString = "E";
                break;
            }
            case Log.ASSERT: {
                levelString = "A";
                break;
            }
            default: {
                levelString = "?";
                break;
            }
        }

        // Log priorities run from VERBOSE 2 to ASSERT 7, so this covers WARN, ERROR and ASSERT;
        // only ERROR records an exception.
        if (priority >= Log.WARN) {
            String exceptionContext = String.format(Locale.US, "%s/%s: %s", levelString, tag, message);
            FirebaseCrashlytics.getInstance().log(exceptionContext);

            if (priority == Log.ERROR) {
                if (e != null) {
                    FirebaseCrashlytics.getInstance().setCustomKey("exception_context", exceptionContext);
                    FirebaseCrashlytics.getInstance().recordException(e);

                    e.printStackTrace();
                }
                else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception(exceptionContext));
                }
            }
        }

        // Logcat gets the bare message; the buffered line adds the elapsed time and the level
        // letter.
        android.util.Log.println(priority, tag, message);

        logStringsLock.lock();

        // Example: 12.3456 seconds at INFO with tag Link gives "12.346 - I/Link: text".
        logStrings.add(String.format(Locale.US, "%4.3f - %s/%s: %s", curTime, levelString, tag, message));

        // Keeps the newest 10000 lines; at 10001 entries, the sublist holding the single oldest
        // line is cleared.
        if (logStrings.size() > 10000) {
            logStrings.subList(0, logStrings.size() - 10000).clear();
        }

        logStringsLock.unlock();
    }

    /**
     * Writes one UTF-8 line. Formatting is applied only when arguments are passed, so a message
     * containing % is written literally when called without them, as saveLog does. A bad or empty
     * format result falls back to the raw text, and write errors are dropped.
     */
    private void writeFileString(OutputStream file, String fmt, Object... vargs) {
        if (null == file) {
            return;
        }

        if (fmt == null || fmt.isEmpty()) {
            return;
        }

        if (vargs.length > 0) {
            try {
                String formatted = String.format(fmt, vargs);
                if (!formatted.isEmpty()) {
                    fmt = formatted;
                }
            }
            catch (IllegalFormatException e) {
                log(Log.ERROR, TAG, String.format("Unexpected fmt:\"%s\"", fmt), e);
            }
        }

        try {
            file.write((fmt + "\n").getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException ignored) {
            // ignored
        }
    }

    /**
     * Writes every buffered line, gzip-compressed, to a new timestamped file in the app log
     * folder. The buffer is then emptied even when writing fails, so the next call does not write
     * the same lines again.
     */
    public void saveLog() {
        if (logStrings.isEmpty()) {
            return;
        }

        MainViewModel vm = MainViewModel.i;

        String path = vm.getAppLogFolderPath();

        File dir = new File(path);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                // error!
                return;
            }
        }

        long millis = TimeUtil.unixEpochTimeMilliseconds();

        // The stamp uses the device's default locale, so its digits follow that locale's
        // formatting.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timestamp = sdf.format(date);

        // Milliseconds come from the epoch clock modulo 1000, so 1234567 ms gives .567. They are
        // appended to the stamp, which only has whole seconds, and the file is named
        // LinkLog_<yyyyMMdd_HHmmss>.<ms>.txt.gz.
        timestamp = String.format(Locale.US, "%s.%03d", timestamp, millis % 1000L);

        String filename = String.format(Locale.getDefault(), "LinkLog_%s.txt.gz", timestamp);
        String pathname = String.format(Locale.getDefault(), "%s/%s", path, filename);

        // The lock is held for the whole write, so log calls from other threads wait instead of
        // changing the list during iteration.
        logStringsLock.lock();

        try (OutputStream fileOS = new FileOutputStream(pathname);
             OutputStream zipOS = new GZIPOutputStream(fileOS)) {

            for (String line : logStrings) {
                writeFileString(zipOS, line);
            }

            // Closing the gzip stream writes its trailer; try-with-resources closes both streams
            // again afterwards, which has no further effect.
            zipOS.flush();
            fileOS.flush();
            zipOS.close();
            fileOS.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        finally {
            logStrings.clear();
        }

        logStringsLock.unlock();
    }

    /**
     * Downloads the feed on a new thread and reads the whole response as UTF-8. The trimmed text
     * is stored under kKey_RSS_Feed only when its MD5 differs from the stored text's, and
     * TLRSSFeedUpdatedNotification is posted in that case. Each failed step is reported, and the
     * later steps are skipped through null checks.
     */
    public void fetchRSSFeed() {
        // Fetch on a background thread so launch is not blocked
        Thread thread = new Thread(() -> {
            String responseData;

            URL link = null;
            HttpsURLConnection connection = null;

            InputStream responseInputStream = null;

            try {
                link = new URL(kURL_RSS_Feed);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (link != null) {
                try {
                    connection = (HttpsURLConnection) link.openConnection();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            if (connection != null) {
                try {
                    connection.setRequestMethod("GET");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                try {
                    responseInputStream = connection.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();

                    // Failed host lookups are not sent to analytics; other connection failures
                    // are, with the exception text as the label.
                    if (!(e instanceof UnknownHostException)) {
                        MainViewModel.i.sendEventWithCategory("rssfeed", "failed", e.toString(), null);
                    }
                    connection.disconnect();
                }
            }

            if (responseInputStream != null) {
                responseInputStream = new BufferedInputStream(responseInputStream);

                byte[] buffer = new byte[16384];
                int len;

                responseData = null;
                ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                try {
                    // Reads to the end of the stream and decodes only once, so a multi-byte
                    // character split across two buffers stays intact.
                    while ((len = responseInputStream.read(buffer)) != -1) {
                        responseBytes.write(buffer, 0, len);
                    }
                    responseData = new String(responseBytes.toByteArray(), StandardCharsets.UTF_8);
                    MainViewModel.i.sendEventWithCategory("rssfeed", "success", "received rss feed", null);
                } catch (IOException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MainViewModel.i.sendEventWithCategory("rssfeed", "failed", "unable to process data", null);
                    return;
                } finally {
                    try {
                        responseInputStream.close();
                    } catch (IOException ignored) {
                        // ignored
                    }
                    connection.disconnect();
                }

                if (responseData == null || responseData.isEmpty()) {
                    MainViewModel.i.log(Log.ERROR, "MainViewModel", "Received empty response for RSS feed data.");
                    return;
                }

                responseData = responseData.trim();

                // Both sides are trimmed before hashing, so differences only in surrounding
                // whitespace do not count as a new feed.
                String previousHashable = MainViewModel.i.sharedSettings.getString("kKey_RSS_Feed", "").trim();
                String previousMD5Hash = StringUtil.md5(previousHashable);

                String mD5Hash = StringUtil.md5(responseData);
                MainViewModel.i.log(Log.INFO, "MainViewModel", String.format("received rss md5: %s / stored rss md5: %s", mD5Hash, previousMD5Hash));

                // Compare the new hash and the old hash.
                if (previousMD5Hash.compareTo(mD5Hash) != 0) {
                    // It's different, store it in shared storage.
                    MainViewModel.i.sharedSettings.edit().putString("kKey_RSS_Feed", responseData).apply();
                    // Also notify that we have new data.
                    MainViewModel.i.log(Log.INFO, "MainViewModel", "Received and stored latest RSS feed.");
                    // Posting holds the view model's monitor, so it does not interleave with other
                    // code synchronized on the same instance.
                    synchronized (MainViewModel.i) {
                        MainViewModel.i.notificationCenter.postNotificationName("TLRSSFeedUpdatedNotification");
                    }
                } else {
                    MainViewModel.i.log(Log.INFO, "MainViewModel", "Received RSS feed that matches the one we already have stored.");
                }
            }
        });

        thread.start();
    }

    /**
     * Extracts each entry under destinationFolderPath, or beside the zip when that is null,
     * skipping __MACOSX metadata and entries that resolve outside the folder. Returns false when
     * an IOException ends extraction early; files already written stay on disk.
     */
    public boolean unzipFile(File zipFile, String destinationFolderPath){

        boolean bret = true;

        String extractionPath = destinationFolderPath;
        if (extractionPath == null) {
            extractionPath = zipFile.getParent();
        }

        File dir = new File(extractionPath);

        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String filePath = extractionPath + File.separator + zipEntry.getName();

                if (filePath.contains("__MACOSX")) {
                    // Skip MACOSX metadata
                    continue;
                }

                // Skip entries that would be written outside the extraction folder
                if (!new File(filePath).getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    continue;
                }

                // Directory entries are created directly. A file entry whose folder was not
                // created by an earlier directory entry makes FileOutputStream throw, which ends
                // the extraction with false.
                if (zipEntry.isDirectory()) {
                    File directory = new File(filePath);
                    directory.mkdirs();
                } else {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                         BufferedOutputStream outputStream = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE)) {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int bytesRead;
                        while ((bytesRead = zipInputStream.read(buffer, 0, BUFFER_SIZE)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        zipInputStream.closeEntry();
                    }
                }
            }

            // The listing below only goes to logcat and does not affect the result.
            if (destinationFolderPath != null) {
                String targetDir = destinationFolderPath;
                File files = new File(targetDir);
                String[] fileArray = files.list();
                if (fileArray != null) {
                    for (String file : fileArray) {
                        Log.d(TAG, String.format("File in \"%s\": %s", targetDir, file));
                    }
                } else {
                    Log.d(TAG, "Error: Files are null");
                }
            } else {
                Log.d(TAG, "Error: Extraction Directory is null");
            }

        } catch (IOException ex) {
            String message = String.format("Error unzipping file %s to directory %s: %s", zipFile.getPath(), extractionPath, ex.getMessage());
            Log.e(TAG, message, ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
            bret = false;
        }

        return bret;
    }

    /**
     * Deletes children before the folder because File.delete only removes empty directories. The
     * result reflects only the top-level delete, which fails if any child remained. Null or
     * missing files give false.
     */
    public static boolean deleteRecursive(File file) {
        boolean bret = false;

        if ((file != null) && file.exists()) {
            try {
                if (file.isDirectory()) {
                    // If listing fails, requireNonNull throws and the catch turns that into false.
                    for (File child : Objects.requireNonNull(file.listFiles())) {
                        deleteRecursive(child);
                    }
                }
                bret = file.delete();
            } catch (Exception ex) {
                MainViewModel.i.log(Log.DEBUG, "MainModelView", String.format("Unable to delete files: %s", ex));
                bret = false;
            }
        }

        return bret;
    }

    /**
     * Compares against "<base> <build>", for example "2.5.1 42". An id wrapped in slashes is a
     * case-insensitive regex searched anywhere in that string, so "/^2\.5/" matches. Any other id
     * must equal the whole string, ignoring case.
     */
    public boolean isVersionMatch(String versionID) {
        String version = String.format(Locale.US, "%s %d", MainViewModel.i.appVersionBase, MainViewModel.i.appVersionBuild);

        if (versionID.startsWith("/") && versionID.endsWith("/")) {
            versionID = versionID.substring(1, versionID.length() - 1);
            Pattern pattern = Pattern.compile( versionID, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(version);
            return matcher.find();
        }

        return versionID.equalsIgnoreCase(version);
    }

    /**
     * Looks up a resource by name in this package. With no default type the name must carry the
     * type, as in "drawable/icon"; 0 means not found.
     */
    public int getResourceId(String resourceName) {
        Context context = this.getApplication().getApplicationContext();
        return context.getResources().getIdentifier(resourceName, null, context.getPackageName());
    }


}
