/*
 * Models devices that can take firmware, built either from what a connected device reports (a
 * version record, an ESC info response, a routing entry or a local-device record) or from firmware
 * files on disk. The factories fill the public fields directly and look up the display name by
 * board type through nameForDeviceType. availableFirmwareUpdates copies the bundled firmware
 * assets into the firmware folder when the installed app changes, then scans that folder. It
 * builds one static, shared list of update entries from SPS .bin names and .dwn file headers. That
 * list is sorted with compareTo (device name, then board type value) before it is returned, and
 * getAsJsonObject and getDeviceHash give per-device summaries.
 */
package com.garmevel.traxxaslink.firmware;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.util.CRC;
import com.garmevel.traxxaslink.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances are plain records: every field is public and filled by the factories or by the folder
 * scan, and compareTo gives the order used when sorting the scan results.
 */
public class FirmwareDevice implements Comparable<FirmwareDevice> {
    final String TAG = this.getClass().getSimpleName();

    public String deviceName; // human-readable device type
    public GarmevelMessage.BoardType deviceType; // device type as the enum value from the message file
    public int targetId; // target address of the device
    public Version mainVersion; // main application version
    public Version downloaderVersion; // downloader version
    public Version detectedVersion; // version reported by the device
    public boolean inDownloader = false; // device was detected in the downloader
    public String mainVersionPath; // file name in the firmware folder
    public String downloaderVersionPath; // file name in the firmware folder
    public String changelog; // changelog for the version
    public boolean enabled = true;

    public String deviceGUID; // hex string of the device id
    public boolean updated = false;

    /**
     * Stays null until the first call to availableFirmwareUpdates gets past its activity and asset
     * checks. After that the same list object is cleared and refilled on each call, so a caller
     * holding an earlier result sees its contents change.
     */
    private static ArrayList<FirmwareDevice> _availableUpdates = null;
    
    
    /**
     * Each of the three version fields gets its own new Version built from v. A 0.0.0 version
     * forces downloader mode whatever indwn says. For example, v=0.0.0 with indwn=false gives
     * inDownloader=true, while v=1.2.3 with indwn=false gives false.
     */
    public static FirmwareDevice firmwareDeviceFromVersion(Version v, boolean indwn)
    {
        FirmwareDevice d = new FirmwareDevice();
        d.deviceType = v.brd_type;
        d.targetId = 0;
        d.deviceName = FirmwareVersionMonster.nameForDeviceType(d.deviceType);
        d.mainVersion = new Version(v);
        d.downloaderVersion = new Version(v);
        d.detectedVersion = new Version(v);
        boolean isInDownloader = ((v.major == 0) && (v.minor == 0) && (v.inc == 0));
        d.inDownloader = isInDownloader;
        if(!isInDownloader) {
            d.inDownloader = indwn;
        }
        d.changelog = null;

        return d;
    }

    /**
     * All three version fields point at the one message.firmwareVer object, so a change made
     * through one of them shows through the others. Downloader mode comes from the peer type, not
     * from the version numbers.
     */
    public static FirmwareDevice firmwareDeviceFromEscInfoResponse(MessageNetwork.EscInfoResponse message)
    {
        FirmwareDevice d = new FirmwareDevice();
        d.deviceType = message.deviceType;
        d.targetId = 0;
        d.deviceName = FirmwareVersionMonster.nameForDeviceType(d.deviceType);
        d.inDownloader = (message.peerType == MessageNetwork.PeerType.Downloader);
        d.mainVersion = message.firmwareVer;
        d.downloaderVersion = message.firmwareVer;
        d.detectedVersion = message.firmwareVer;
        d.changelog = null;
        d.deviceGUID = "000000000000000000";


        return d;
    }

    public static FirmwareDevice firmwareDeviceFromExpanderData(GarmevelMessage.LocalDevice d, GarmevelMessage.BoardType dt, int index)
    {

        return null;
    }

    /**
     * The target id is the I2C address, and a 0.0.0 app revision marks the device as being in its
     * downloader.
     */
    public static FirmwareDevice firmwareDeviceFromRoutingData(GarmevelMessage.RouteData rd)
    {
        FirmwareDevice d = new FirmwareDevice();
        d.deviceType = rd.i2c_brd;
        d.targetId = rd.i2c_addr;
        d.deviceName = FirmwareVersionMonster.nameForDeviceType(d.deviceType);
        d.inDownloader = ((rd.app_rev_major == 0) && (rd.app_rev_minor == 0) && (rd.app_rev_inc == 0));
        d.mainVersion = new Version(rd.app_rev_major, rd.app_rev_minor, rd.app_rev_inc);
        d.downloaderVersion = new Version(rd.app_rev_major, rd.app_rev_minor, rd.app_rev_inc);
        // Both candidates hold the same numbers here, so this choice only decides which object
        // detectedVersion shares.
        d.detectedVersion = d.inDownloader ? d.downloaderVersion : d.mainVersion;
        StringBuilder id = new StringBuilder();
        // Each byte becomes two lowercase hex digits with no separator, so the bytes {0x0A,
        // (byte)0xFF} give "0aff".
        for(byte b : rd.i2c_id) {
            id.append(String.format("%02x", b));
        }
        d.deviceGUID = id.toString();
        d.changelog = null;

        return d;
    }

    public static FirmwareDevice firmwareDeviceFromDevice(GarmevelMessage.LocalDevice d)
    {
        FirmwareDevice fd = new FirmwareDevice();
        fd.deviceType = d.devType;
        // Local devices always get target id 1, and their downloader flag is copied from the
        // record rather than taken from a 0.0.0 version.
        fd.targetId = 1;
        fd.deviceName = FirmwareVersionMonster.nameForDeviceType(fd.deviceType);
        fd.mainVersion = new Version(d.revMajor, d.revMinor, d.revInc);
        fd.downloaderVersion = new Version(d.revMajor, d.revMinor, d.revInc);
        fd.detectedVersion = new Version(d.revMajor, d.revMinor, d.revInc);
        fd.inDownloader = d.inDownloader;
        StringBuilder id = new StringBuilder();
        for(byte b : d.guid_array) {
            id.append(String.format("%02x", b));
        }
        fd.deviceGUID = id.toString();
        fd.changelog = null;

        return fd;
    }

    public static FirmwareDevice firmwareDeviceFromInfoPacket(byte[] packet_data)
    {
        return null;
    }

    public static FirmwareDevice firmwareDeviceFromFirmwareFile(String path, String full_path)
    {

        return null;
    }

    // compares the main app versions between two devices
    public int compareMainVersion(FirmwareDevice dev)
    {
        // Both devices need a non-null mainVersion, and the sign of the result is whatever
        // Version.compare returns.
        return mainVersion.compare(dev.mainVersion);
    }

    // compares the downloader versions between two devices
    public int compareDownloaderVersion(FirmwareDevice dev)
    {
        return 0;
    }

    /**
     * True for the SPS board and for any board type GarmevelMessage.isRadio accepts. False when
     * the type is unknown (null), which is the case for devices created without a factory.
     */
    public boolean isSingleStage()
    {
        if(deviceType != null) {
            if (deviceType == GarmevelMessage.BoardType.BRD_SPS) return true;
            return GarmevelMessage.isRadio(deviceType);
        }
        return false;
    }

    public static int indexForDevice(FirmwareDevice d)
    {
        return 0;
    }


    public static ArrayList<FirmwareDevice> availableFirmwareUpdates()
    {
        MainActivity m = MainViewModel.i.getMainActivity();
        // With no activity or asset manager, the cached list is returned as it stands without a
        // rescan, and that is null if no earlier call got this far.
        if (m == null) return _availableUpdates;
        AssetManager assetManager = m.getAssets();
        if (assetManager == null) return _availableUpdates;

        String filesDir = MainViewModel.i.getFirmwareFolderPath();
        File firmDir = new File(filesDir);
        // The folder is created up front, so the list() call further down has a directory to read
        // even when nothing has been copied yet.
        if(!firmDir.exists()) firmDir.mkdirs();

        if(_availableUpdates == null) {
            _availableUpdates = new ArrayList<>();

            // If the package lookup fails, both values stay 0 and are compared as 0 against the
            // stored settings below.
            int verCode = 0;
            long upTime = 0;
            try{
                PackageManager pm = m.getPackageManager();
                //noinspection deprecation
                PackageInfo pi = pm.getPackageInfo(m.getPackageName(), 0);
                if(pi != null) {
                    verCode = pi.versionCode;
                    upTime = pi.lastUpdateTime;
                }
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            long appUpDate = MainViewModel.i.sharedSettings.getLong("lastupdatetime",0);
            int lastCode = MainViewModel.i.sharedSettings.getInt("lastversioncode", 0);
            // Copying happens only when the install time or version code differs from the stored
            // values; a first run has stored zeros, so it copies. The stored values are written
            // only after every file is copied, so a failure partway leaves them unchanged. This
            // check runs only while the static list is still null, which means once per process.
            if((appUpDate != upTime) || (lastCode != verCode)) {
                try{
                    int filesCopied = 0;
                    String[] files = assetManager.list("firmware");
                    if (files != null) {
                        // The count is taken from the asset listing before any copy, so it reports
                        // the files listed, not the files that were written.
                        filesCopied = files.length;
                        for (String filename : files) {
                            byte[] buffer = new byte[1024];
                            int read;

                            // A file in the folder with the same name is overwritten by the
                            // bundled copy.
                            File outFile = new File(filesDir, filename);
                            try (InputStream inFile = assetManager.open("firmware/" + filename);
                                 OutputStream outPut = new FileOutputStream(outFile)) {
                                while ((read = inFile.read(buffer)) > 0) {
                                    outPut.write(buffer, 0, read);
                                }

                                outPut.flush();
                            }
                            MainViewModel.i.log(Log.INFO, "FirmwareDevice", "Copied bundled firmware file " + filename);
                        }

                    }


                    MainViewModel.i.log(Log.INFO, "FirmwareDevice", "Copied " + filesCopied + " files from firmware bundle.");
                    MainViewModel.i.sharedSettings.edit().putLong("lastupdatetime",upTime).apply();
                    MainViewModel.i.sharedSettings.edit().putInt("lastversioncode",verCode).apply();
                }catch (NullPointerException | IOException e){
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            else {
                MainViewModel.i.log(Log.INFO,"FirmwareDevice", "Skipping copy of bundled firmware");
            }

        }
        else {
            // Later calls skip the copy check and rebuild the list from the folder's current
            // contents.
            _availableUpdates.clear();
        }
        String[] files;
        try{
            files = firmDir.list();
            if(files != null && files.length > 0) {
                for(String fname : files) {
                    if(fname.isEmpty()) continue;
                    // SPS images are recognised by name alone, since no header is read. Every SPS
                    // file whose name matches the pattern adds its own entry, with no newest-only
                    // filtering like the .dwn path has.
                    if(fname.toLowerCase().startsWith("sps_") && (fname.toLowerCase().endsWith(".bin"))) {
                        //Check tokens
                        Pattern pattern = Pattern.compile("^([A-Za-z][A-Za-z0-9]+)_0*([0-9]+)_0*([0-9]+)_0*([0-9]+)\\.bin$");
                        Matcher matcher = pattern.matcher(fname);

                        if (matcher.matches() && matcher.groupCount() >= 4) {
                            String major = matcher.group(2);
                            String minor = matcher.group(3);
                            String inc = matcher.group(4);
                            if((major != null) && (!major.isEmpty()) &&
                                    (minor != null) && (!minor.isEmpty()) &&
                                    (inc != null) && (!inc.isEmpty()))
                            {
                                int maj = Integer.parseInt(major);
                                int min = Integer.parseInt(minor);
                                int incr = Integer.parseInt(inc);

                                Version vs = new Version(maj, min, incr);
                                MainViewModel.i.log(Log.DEBUG,"FirmwareDevice", String.format(Locale.US, "Firmware: %s (%s)", fname, vs));
                                FirmwareDevice d = new FirmwareDevice();
                                d.mainVersion = new Version(maj, min, incr);
                                d.mainVersionPath = fname;
                                d.downloaderVersion = null;
                                d.downloaderVersionPath = null;
                                d.deviceType = GarmevelMessage.BoardType.BRD_SPS;
                                d.deviceName = FirmwareVersionMonster.nameForDeviceType(d.deviceType);
                                _availableUpdates.add(d);
                            }
                        }

                        continue;
                    }

                    // Only .dwn files go on from here, and each is opened to read the 128-byte
                    // header at its start.
                    if(fname.isEmpty() || (!fname.toLowerCase().endsWith(".dwn"))) continue;
                    File firmFile = new File(filesDir, fname);
                    byte[] bytes = null;
                    try (InputStream fi = new FileInputStream(firmFile)) {
                        // A file must have more than 128 bytes available, so a file of exactly 128
                        // bytes or less yields no header and no entry.
                        if(fi.available() > 128) {
                            //read header
                            bytes = new byte[128];
                            fi.read(bytes, 0, 128);
                        }
                    }
                    if(bytes != null) {
                        // Header byte 0 is the board type, byte 1 the image kind (1 for a main
                        // application, 0 for a downloader), and bytes 2 to 4 are major, minor and
                        // inc. Masking with 0xff reads them as unsigned, so a stored byte of -2
                        // becomes 254.
                        int brdType = (int)bytes[0] & 0xff;
                        int bf = bytes[1] & 0xff;
                        boolean isMainApp = (bf == 1);
                        int major = bytes[2] & 0xff;
                        int minor = bytes[3] & 0xff;
                        int inc = bytes[4] & 0xff;
                        GarmevelMessage.BoardType bt = GarmevelMessage.BoardType.fromVal(brdType);
                        // Board type values that fromVal does not recognise return null, and those
                        // files are ignored.
                        if(bt != null && isMainApp) {
                            //Main application firmware: keep only the newest file per board type
                            Version v = new Version(major, minor, inc);
                            boolean found = false;
                            // Only the first entry with the same board type is checked. If its
                            // version is equal or newer, the file is dropped. Otherwise that entry
                            // is removed and the loop breaks at once, so it never steps past the
                            // removal. For example, an existing 2.1.0 entry drops a 2.0.5 file,
                            // but a 2.2.0 file replaces it.
                            for(FirmwareDevice d : _availableUpdates) {
                                if(d.deviceType != bt) continue;
                                if(d.mainVersion.compare(v) >= 0) {
                                    found = true;
                                    break;
                                }
                                else {
                                    _availableUpdates.remove(d);
                                    break;
                                }
                            }

                            if(!found) {
                                FirmwareDevice fd = new FirmwareDevice();
                                fd.mainVersion = v;
                                fd.mainVersionPath = fname;
                                fd.downloaderVersion = null;
                                fd.downloaderVersionPath = null;
                                fd.deviceType = bt;
                                fd.deviceName = FirmwareVersionMonster.nameForDeviceType(fd.deviceType);
                                _availableUpdates.add(fd);
                            }
                        }
                    }

                }

                // Downloader images are matched in a second pass, after all main images are
                // settled, so they attach no matter where they fall in the directory listing.
                for(String fname : files) {

                    if(fname.isEmpty() || (!fname.toLowerCase().endsWith(".dwn"))) continue;
                    File firmFile = new File(filesDir, fname);
                    byte[] bytes = null;
                    try (InputStream fi = new FileInputStream(firmFile)) {
                        if(fi.available() > 128) {
                            //read header
                            bytes = new byte[128];
                            fi.read(bytes, 0, 128);
                        }
                    }
                    if(bytes != null) {
                        int brdType = (int)bytes[0] & 0xff;
                        int bf = bytes[1] & 0xff;
                        boolean isDownloader = (bf == 0);
                        int major = bytes[2] & 0xff;
                        int minor = bytes[3] & 0xff;
                        int inc = bytes[4] & 0xff;
                        GarmevelMessage.BoardType bt = GarmevelMessage.BoardType.fromVal(brdType);
                        if(bt != null && isDownloader) {
                            //Attach the downloader file to the main firmware of the same version
                            Version v = new Version(major, minor, inc);
                            for(FirmwareDevice dv : _availableUpdates) {

                                // A downloader file attaches only to an entry with the same board
                                // type, an equal version and no downloader yet. So for main 3.0.1,
                                // a 3.0.1 downloader attaches and a 3.0.0 one does not. If two
                                // files match, the first one in listing order wins.
                                if((dv.downloaderVersionPath == null) && (dv.deviceType == bt) && (dv.mainVersion.compare(v) == 0)) {
                                    dv.downloaderVersion = v;
                                    dv.downloaderVersionPath = fname;
                                }
                            }
                        }
                    }
                }

            }

        }
        catch(IOException exc) {
            exc.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exc);
        }


        // The sort uses compareTo, which orders by device name and then by board type value.
        Collections.sort(_availableUpdates);

        return _availableUpdates;
    }



    /**
     * Null fields are left out of the object, and the board name and board type properties appear
     * only when mainVersion carries a board type.
     */
    public JsonObject getAsJsonObject()
    {
        JsonObject d = new JsonObject();
        if(deviceName != null) {
            d.addProperty("device_name", deviceName);
        }
        if(mainVersion != null) {
            d.addProperty("version", mainVersion.toString());
            if(mainVersion.brd_type != null) {
                d.addProperty("board_name", mainVersion.brd_type.name());
                d.addProperty("board_type", mainVersion.brd_type.getVal());
            }
        }

        if(detectedVersion != null) d.addProperty("detected_version", detectedVersion.toString());
        if(deviceGUID != null) d.addProperty("guid", deviceGUID);

        return d;
    }

    public String getMainVersionString()
    {
        if(mainVersion == null) return null;
        return mainVersion.toString();
    }

    public final String getDeviceHash()
    {
        if((deviceGUID == null) || (deviceGUID.isEmpty())) return null;

        // getBytes() uses the platform's default charset. The GUIDs built by the factories are
        // plain hex digits, which encode the same way in common charsets.
        byte[] data = deviceGUID.getBytes();
        if(data.length == 0) return null;

        int crc = CRC.crc_calculate(data);

        // Only the low 16 bits of the CRC are kept and printed as four uppercase hex digits, so a
        // value of 0x1A2B3C gives "2B3C".
        return String.format(Locale.US, "%04X", crc & 0xffff);
    }

    @Override
    public int compareTo(FirmwareDevice o) {
        // Names are compared only when both are set. Board type values are compared only when both
        // types are set. Otherwise the result is 0, so devices with missing names and types sort
        // as equal.
        if((deviceName != null) && (o.deviceName != null)) {
            int diff = deviceName.compareTo(o.deviceName);
            if(diff != 0) return diff;
        }

        if((deviceType != null) && (o.deviceType != null)) return (deviceType.getVal() - o.deviceType.getVal());

        return 0;
    }
}
