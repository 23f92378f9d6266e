/*
 * Tracks the firmware devices reported over the link and compares them with the firmware update
 * images to decide which devices need updating. Device info responses, route data, local device
 * records, version messages and ESC info responses each turn into a FirmwareDevice that replaces
 * any entry of the same board type in attachedDevices, and then queue analyzeAccessoryDeviceList
 * on the handler. That analysis rebuilds pendingUpdates, sets the link's firmwareUpdateRequired
 * flag, and posts notifications and an analytics event. Link, receiver and DTS status
 * notifications call updateVersionInfo, whose device info request leads to a response that
 * rebuilds the whole attached list. One lazily created instance holds the maps, which the listing,
 * analysis and rebuild paths access under _deviceListLock.
 */
package com.garmevel.traxxaslink.firmware;

import android.os.Handler;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.bart.message.MessageGetDeviceInfoRequest;
import com.garmevel.traxxaslink.bart.message.MessageGetDeviceInfoResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetRxGuidResponse;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.MessageNewModelLinked;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.util.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class FirmwareVersionMonster implements NotificationObserver, GarmevelMessage.GarmevelMessageHandler {
    /**
     * Built from the runtime class, so a subclass would log under its own simple name.
     */
    protected final String TAG = this.getClass().getSimpleName();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the instance. All
     * delayed work here (loading updates, sending the info request, running the analysis)
     * therefore runs on that thread, and sharedInstance must first be called on a looper thread.
     */
    final private Handler _handler = new Handler();

    public final float config_firmware_reset_delay = 6.0f;
    public final float config_retry_delay = 5.0f;
    public final float config_hardware_reset_delay = 6.0f;
    public final float config_authenticated_delay = 5.0f;
    public final float config_post_download_delay = 6.0f;
    public final float config_completion_timeout = 10.0f;

    /**
     * Reentrant, so a thread that already holds it, as handleMessage does, can take it again
     * without blocking.
     */
    private final ReentrantLock _deviceListLock = new ReentrantLock();

    /**
     * Created on the first sharedInstance call and then reused.
     */
    private static FirmwareVersionMonster _instance;

    /**
     * Keyed by board type, so a second device of the same type replaces the first rather than
     * being listed twice.
     */
    public final HashMap<GarmevelMessage.BoardType, FirmwareDevice> attachedDevices;
    /**
     * Filled from FirmwareDevice.availableFirmwareUpdates 500 ms after construction. The analysis
     * writes target fields into these entries, so those changes persist across runs.
     */
    public final HashMap<GarmevelMessage.BoardType, FirmwareDevice> firmwareUpdates;
    /**
     * Cleared and refilled on every analysis run with entries taken from firmwareUpdates.
     */
    public final HashMap<GarmevelMessage.BoardType, FirmwareDevice> pendingUpdates;
    private Link _link;
    /**
     * Latches after the updates-available notification is posted. Only link or receiver status
     * notifications reset it.
     */
    private boolean _notifiedOfUpdates = false;
    /**
     * Attached-list size at the last analysis. Only a change in size counts as a change, so
     * swapping one ESC for another of a different type leaves the count at 1 and posts nothing.
     */
    private int _attachedDevicesCount = 0;

    private final VersionPair _appVersion;
    private final VersionPair _appBuildDate;
    private final VersionPair _commProtocolVersion;

    /**
     * Takes the link from MainViewModel.i. When that model or its link is absent, nothing is
     * registered, and later methods that dereference _link without a check will fail, so the model
     * must exist before the first sharedInstance call.
     */
    private FirmwareVersionMonster() {
        super();

        MainViewModel mainVM = MainViewModel.i;
        if (mainVM != null) {
            _link = mainVM.link;
        }

        if (_link != null) {
            // handleMessage receives all three classes and tells them apart with instanceof
            // checks.
            _link.addHandler(this, MessageGetDeviceInfoResponse.class);
            _link.addHandler(this, MessageGetRxGuidResponse.class);
            _link.addHandler(this, MessageNewModelLinked.class);
        }

        if (mainVM != null && mainVM.notificationCenter != null) {
            // handleNotification handles these four names.
            mainVM.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
            mainVM.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
            mainVM.notificationCenter.addObserver(this, "TLDTSStatusChangedNotification");
            mainVM.notificationCenter.addObserver(this, "TLDTFStatusChangedNotification");
        }

        attachedDevices = new HashMap<>();
        firmwareUpdates = new HashMap<>();
        pendingUpdates = new HashMap<>();

        _appVersion = new VersionPair("Application Version", "0.0");
        _appBuildDate = new VersionPair("Application Build Date", "<date>");
        _commProtocolVersion = new VersionPair("App Communication Protocol Version", "1.0.0");

        // Load up our firmware update information if there is any
        _handler.postDelayed(() -> {
            // Until this deferred load runs, firmwareUpdates is empty, so any analysis before it
            // finds no update for any device. If two images share a device type, the later one
            // overwrites the earlier.
            ArrayList<FirmwareDevice> fwUpdates = FirmwareDevice.availableFirmwareUpdates();
            if(fwUpdates != null && fwUpdates.isEmpty() == false) {
                for(FirmwareDevice firmwareDevice : fwUpdates) {
                    firmwareUpdates.put(firmwareDevice.deviceType, firmwareDevice);
                }
            }
        }, 500);
    }

    /**
     * Returns three lists in a fixed order: index 0 holds the protocol, app version and build date
     * pairs, index 1 the connected devices, and index 2 the available updates. Lists 1 and 2
     * follow HashMap iteration order, which is not stable.
     */
    public ArrayList<ArrayList<VersionPair>> firmwareVersions() {
        ArrayList<VersionPair> rtn = new ArrayList<>();
        ArrayList<VersionPair> connected = new ArrayList<>();
        ArrayList<VersionPair> updates = new ArrayList<>();

        rtn.add(_commProtocolVersion);
        rtn.add(_appVersion);
        rtn.add(_appBuildDate);

        // Both maps are read under the lock so the snapshot does not interleave with an analysis
        // or a rebuild.
        _deviceListLock.lock();
        for(FirmwareDevice fwd : attachedDevices.values()) {
            VersionPair cvp = new VersionPair(fwd.deviceName, fwd.getMainVersionString());
            connected.add(cvp);
        }
        for(FirmwareDevice fwd : firmwareUpdates.values()) {
            VersionPair upvp = new VersionPair(fwd.deviceName, fwd.getMainVersionString());
            updates.add(upvp);
        }
        _deviceListLock.unlock();

        ArrayList<ArrayList<VersionPair>> masterArray = new ArrayList<>(3);
        masterArray.add(rtn);
        masterArray.add(connected);
        masterArray.add(updates);

        return masterArray;
    }

    /**
     * Immutable name and version strings for display. The constructor is package-private.
     */
    public static class VersionPair {
        public final String name;
        public final String version;

        VersionPair(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

    /**
     * Compares every attached device with every reported one. A type match copies the reported
     * version objects, sets the detected version to the reported main version and clears
     * inDownloader. Reported types with no attached entry are ignored, no entries are added, and
     * no analysis is queued.
     */
    public void updateAttachedVersions(FirmwareDevice[] deviceArray) {
        for(FirmwareDevice attached : attachedDevices.values()) {
            for(FirmwareDevice reported : deviceArray) {
                if(attached.deviceType == reported.deviceType) {
                    attached.mainVersion = reported.mainVersion;
                    attached.downloaderVersion = reported.downloaderVersion;
                    attached.detectedVersion = reported.mainVersion;
                    attached.inDownloader = false;
                }
            }
        }
    }

    /**
     * Does nothing while the link is down. Otherwise it sends a device info request 500 ms later,
     * and the response reaches handleMessage. A false result from sendMessage only skips the log
     * line.
     */
    public void updateVersionInfo() {
        if (_link.isLinkAvailable() == false) {
            return;
        }

        MainViewModel mainVM = MainViewModel.i;
        mainVM.log(Log.INFO, TAG, "Updating version info...");

        _handler.postDelayed(() -> {
            MessageGetDeviceInfoRequest deviceInfoRequest = new MessageGetDeviceInfoRequest();
            if (_link.sendMessage(deviceInfoRequest)) {
                MainViewModel.i.log(Log.INFO, TAG, "Request sent.");
            }
        }, 500);
    }

    /**
     * The new device replaces any same-typed entry under the lock. The analysis is queued after
     * the lock is released.
     */
    public void handleEscInfoResponse(MessageNetwork.EscInfoResponse escInfo) {
        FirmwareDevice device = FirmwareDevice.firmwareDeviceFromEscInfoResponse(escInfo);
        MainViewModel mainVM = MainViewModel.i;
        mainVM.log(Log.INFO, TAG, "*> " + String.format(Locale.US, "Added Device (from esc info response): %s", device.deviceName));

        _deviceListLock.lock();
        attachedDevices.put(device.deviceType, device);
        _deviceListLock.unlock();

        queueDeviceUpdateProcessing();
    }

    /**
     * Moves the BRD_PENDING_TSM_RX placeholder to the real board type, and rewrites the name and
     * the brd_type on all three Version objects so later lookups and comparisons see the real
     * type. The analysis then runs at once rather than being queued. Nothing happens if no
     * placeholder is attached.
     */
    public void updatePendingRXBoardType(GarmevelMessage.BoardType boardType, boolean inDownloader) {
        FirmwareDevice device = attachedDevices.get(GarmevelMessage.BoardType.BRD_PENDING_TSM_RX);
        if(device != null) {
            device.deviceType = boardType;
            device.inDownloader = inDownloader;
            device.deviceName = nameForDeviceType(boardType);

            device.mainVersion.brd_type = boardType;
            device.downloaderVersion.brd_type = boardType;
            device.detectedVersion.brd_type = boardType;

            // Removing before putting matters: if boardType were BRD_PENDING_TSM_RX itself, doing
            // put then remove would delete the entry just stored.
            attachedDevices.remove(GarmevelMessage.BoardType.BRD_PENDING_TSM_RX);
            attachedDevices.put(boardType, device);

            analyzeAccessoryDeviceList();

            MainViewModel mainVM = MainViewModel.i;
            mainVM.notificationCenter.postNotificationName("TLReceiverPendingStatusChangedNotification");
        }
    }

    public void handleNewRoute(GarmevelMessage.RouteData route) {
        if(route == null) // nothing to do
            return;

        boolean hasId = false;
        // Reads the first nine entries of i2c_id, so the array must hold at least nine. Any
        // nonzero entry counts as an identifier.
        for(int i = 0; i < 9; i++)
            if(route.i2c_id[i] != 0) {
                hasId = true;
                break;
            }

        boolean hasBoard = route.i2c_brd != null && route.i2c_brd != GarmevelMessage.BoardType.BRD_NONE;

        // Castle smart ESC routes are ignored
        if(hasBoard) {
            if(route.i2c_brd == GarmevelMessage.BoardType.BRD_CASTLE_SMART_ESC) {
                hasBoard = false;
            }
        }

        // Both are required. For example, a route with board BRD_GPS_EXP_2 but all nine ids zero
        // adds nothing.
        if(hasId && hasBoard) {
            FirmwareDevice device = FirmwareDevice.firmwareDeviceFromRoutingData(route);
            MainViewModel mainVM = MainViewModel.i;
            mainVM.log(Log.INFO, TAG, "*> " + String.format(Locale.US, "Added Device (from RouteData): %s", device.deviceName));

            _deviceListLock.lock();
            attachedDevices.put(device.deviceType, device);
            // Queueing only posts a delayed run, so calling it while holding the lock does not run
            // the analysis inside the lock.
            queueDeviceUpdateProcessing();
            _deviceListLock.unlock();
        }
    }

    public void handleNewDevice(GarmevelMessage.LocalDevice deviceData) {
        if(deviceData == null)
            return;

        // Castle smart ESC devices are ignored
        if(deviceData.devType != GarmevelMessage.BoardType.BRD_NONE && deviceData.devType != GarmevelMessage.BoardType.BRD_CASTLE_SMART_ESC) {
            FirmwareDevice device = FirmwareDevice.firmwareDeviceFromDevice(deviceData);
            MainViewModel mainVM = MainViewModel.i;
            mainVM.log(Log.INFO, TAG, "*> " + String.format(Locale.US, "Added Device (from LocalDevice): %s", device.deviceName));

            _deviceListLock.lock();
            attachedDevices.put(device.deviceType, device);
            queueDeviceUpdateProcessing();
            _deviceListLock.unlock();
        }
    }

    public void handleVersion(Version versionData, boolean inDownloader) {
        // Null data, a null board type, BRD_NONE and the Castle ESC all return without adding
        // anything.
        if(versionData == null || versionData.brd_type == null || versionData.brd_type == GarmevelMessage.BoardType.BRD_NONE || versionData.brd_type == GarmevelMessage.BoardType.BRD_CASTLE_SMART_ESC) {
            return;
        }

        FirmwareDevice device = FirmwareDevice.firmwareDeviceFromVersion(versionData, inDownloader);
        // A version-built device may lack firmware paths. Both paths are copied from any update
        // image of the same type, and without a match they stay empty.
        if(device.mainVersionPath == null || device.mainVersionPath.isEmpty()) {
            // Fix up the main and downloader paths
            for(FirmwareDevice fwu : firmwareUpdates.values()) {
                if(fwu.deviceType == device.deviceType) {
                    device.mainVersionPath = fwu.mainVersionPath;
                    device.downloaderVersionPath = fwu.downloaderVersionPath;
                }
            }
        }

        MainViewModel mainVM = MainViewModel.i;
        mainVM.log(Log.INFO, TAG, "*> " + String.format(Locale.US, "Added Device (from Version): %s", device.deviceName));
        attachedDevices.put(device.deviceType, device);
        queueDeviceUpdateProcessing();
    }

    public void queueDeviceUpdateProcessing() {
        // Calls are not merged: three calls in quick succession schedule three analysis runs, each
        // about 600 ms after its own call.
        _handler.postDelayed(this::analyzeAccessoryDeviceList, 600);
    }

    /**
     * Several hardware revisions share one display name. For example, BRD_GARMEVEL_6S_ESC, _G3 and
     * _G3A all map to "VXL-6s ESC". Null or unlisted types fall through to "Firmware Device".
     */
    public static String nameForDeviceType(GarmevelMessage.BoardType deviceType) {
        if(deviceType != null) {
            switch(deviceType) {
                case BRD_RX:
                    return "TQi Receiver";
                case BRD_EXP:
                    return "Telemetry Expander";
                case BRD_STAGE:
                    return "DTS Start Unit";
                case BRD_FINISH:
                    return "DTS Finish Unit";
                case BRD_BLE_TX_SW21085:
                case BRD_BLE_TX_SW21074:
                case BRD_BLE_TX:
                    return "TQi Transmitter";
                case BRD_RX32:
                case BRD_TSM_RX_SW22008:
                case BRD_TSM_RX_SW21073:
                case BRD_TSM_RX_SW21086:
                    return "TSM Receiver";
                case BRD_PENDING_TSM_RX:
                    return "Receiver";
                case BRD_GARMEVEL_8S_ESC_G3:
                case BRD_GARMEVEL_8S_ESC:
                    return "VXL-8s ESC";
                case BRD_GARMEVEL_6S_ESC:
                case BRD_GARMEVEL_6S_ESC_G3:
                case BRD_GARMEVEL_6S_ESC_G3A:
                    return "VXL-6s ESC";
                case BRD_GARMEVEL_4S_HO_ESC:
                case BRD_GARMEVEL_4SHO_ESC_G3:
                    return "VXL-4s High Output ESC";
                case BRD_GARMEVEL_4S_ESC:
                case BRD_GARMEVEL_4S_ESC_G3:
                case BRD_GARMEVEL_4SM_ESC_G4:
                case BRD_GARMEVEL_4S_ESC_G4:
                    return "VXL-4s ESC";
                case BRD_GARMEVEL_2S_ESC_G3:
                    return "VXL-2s ESC";
                case BRD_GPS_EXP_2:
                    return "Telemetry Expander 2.0";
                case BRD_TX_CC2640_RADIO:
                    return "TQi Transmitter Subsystem";
                case BRD_RX_CC2640_RADIO:
                    return "TSM Receiver Subsystem";
                case BRD_SPS:
                    return "High-Voltage Power Amplifier";
                case BRD_SPS_V2:
                    return "Pro-Scale Lighting Power Module";
            }
        }

        return "Firmware Device";
    }

    /**
     * The first call constructs the instance and registers it with the link and the notification
     * center. Every later call returns that same object.
     */
    public static FirmwareVersionMonster sharedInstance() {
        if(_instance == null) {
            _instance = new FirmwareVersionMonster();
        }

        return _instance;
    }

    private void analyzeAccessoryDeviceList() {
        MainViewModel mainVM = MainViewModel.i;
        // With no main activity the run is dropped, not deferred. The next queued trigger analyzes
        // again.
        if(mainVM.getMainActivity() == null)
            return;

        _deviceListLock.lock();

        // The firmware check can be disabled only in tester mode. When it is, every device that
        // has an update image is listed, and no update is forced.
        boolean isTesterMode = mainVM.testerMode();
        boolean disableFW = false;
        if(isTesterMode) {
            disableFW = mainVM.sharedSettings.getBoolean("kKey_Testing_DisableFirmwareCheck", false);
        }

        pendingUpdates.clear();

        boolean requiresApp = false;
        ArrayList<FirmwareDevice> outdatedDevices = new ArrayList<>();

        for(FirmwareDevice device : attachedDevices.values()) {
            if(device.detectedVersion != null && device.detectedVersion.brd_type != null) {
                GarmevelMessage.BoardType activeType = device.detectedVersion.brd_type;

                if(GarmevelMessage.isTX(activeType)) {
                    Version fwUpdate = device.detectedVersion;
                }
                else if(GarmevelMessage.isRX(activeType)) {
                    Version fwUpdate = device.detectedVersion;
                }
            }
        }

        // Collect outdated devices and devices in the downloader
        for(FirmwareDevice device : attachedDevices.values()) {
            if(device.deviceType == GarmevelMessage.BoardType.BRD_EXP)
                continue; // skip this one for now

            // Device types with no update image are never listed as outdated.
            FirmwareDevice fwUpdate = firmwareUpdates.get(device.deviceType);
            if(fwUpdate == null) // irrelevant for our comparisons here
                continue;

            // A negative comparison counts as the device's main version trailing the update image.
            boolean isOutdated = device.compareMainVersion(fwUpdate) < 0;

            // With the firmware check disabled in tester mode, every device with an update is listed
            if(disableFW == false && isOutdated == false && device.inDownloader == false)
                continue;

            // For non-TX devices, the attached device's type, target id and non-empty GUID are
            // written onto the shared update entry. TX entries keep the image's own values.
            if(GarmevelMessage.isTX(device.deviceType) == false) {
                fwUpdate.deviceType = device.deviceType;
                fwUpdate.targetId = device.targetId;
                if (device.deviceGUID != null && device.deviceGUID.isEmpty() == false)
                    fwUpdate.deviceGUID = device.deviceGUID;
            }
            fwUpdate.detectedVersion = device.detectedVersion;
            fwUpdate.inDownloader = device.inDownloader;

            outdatedDevices.add(fwUpdate);
        }

        boolean hasTX = false;
        for(FirmwareDevice device : outdatedDevices) {
            if(GarmevelMessage.isTX(device.deviceType)) {
                hasTX = true;
                break;
            }
        }

        for(FirmwareDevice device : outdatedDevices) {
            boolean isDTS = device.deviceType == GarmevelMessage.BoardType.BRD_STAGE || device.deviceType == GarmevelMessage.BoardType.BRD_FINISH;

            // If a TX update exists, DTS updates are not shown (unless the firmware check is disabled)
            if(hasTX && isDTS && disableFW == false) {
                continue;
            }

            // Only types that are currently attached are stored. Since the map is keyed by type,
            // duplicate types collapse to one pending entry.
            for(FirmwareDevice myd : attachedDevices.values()) {
                if(myd.deviceType == device.deviceType) {
                    pendingUpdates.put(device.deviceType, device);
                    if(disableFW == false) // don't require update when the firmware check is disabled
                        requiresApp = true;
                    break;
                }
            }
        }

        // True only when at least one pending entry was added with the firmware check enabled.
        _link.firmwareUpdateRequired = requiresApp;

        boolean devicesChanged = false;
        // On a size change, every attached device is also cached with the link logger when one
        // exists.
        if(attachedDevices.size() != _attachedDevicesCount) {
            _attachedDevicesCount = attachedDevices.size();

            for(FirmwareDevice device : attachedDevices.values()) {
                if (_link.linkLogger != null) {
                    _link.linkLogger.cacheFirmwareDevice(device);
                }
            }
            devicesChanged = true;
        }

        // Read while the lock is still held, so the notification decision below matches the list
        // just built.
        boolean allDevicesUpdated = pendingUpdates.isEmpty();

        // Released before posting. The block below takes the lock again only while it serializes
        // the device list.
        _deviceListLock.unlock();

        // Only contact listeners when the number of attached devices changed
        if(devicesChanged)
        {
            mainVM.notificationCenter.postNotificationName("TLAccessoryAttachedDevicesChangedNotification");

            _deviceListLock.lock();

            // Event body has the form {"devices":[...]}, with one JSON object per attached device,
            // sent under category "_devices" with action "attached".
            JsonObject jsonBody = new JsonObject();
            JsonArray deviceList = new JsonArray();
            for (FirmwareDevice device : attachedDevices.values()) {
                deviceList.add(device.getAsJsonObject());
            }

            _deviceListLock.unlock();

            jsonBody.add("devices", deviceList);

            mainVM.sendEventWithCategory("_devices", "attached", jsonBody);
        }

        // Updates available: the notification is posted once until the latch is reset. Nothing
        // pending: the not-needed notification is posted on every such run, and the latch stays
        // set.
        if(allDevicesUpdated == false) {
            if(_notifiedOfUpdates == false) {
                _notifiedOfUpdates = true; // only warn once until the flag is reset
                mainVM.log(Log.INFO, TAG, "Posting notification that there is a firmware update available.");
                mainVM.notificationCenter.postNotificationName("TLAccessoryFirmwareUpdatesAvailableNotification");
            }
        } else {
            if(requiresApp == false) {
                mainVM.log(Log.INFO, TAG, "Posting notification that there is NOT a firmware update available.");
                mainVM.notificationCenter.postNotificationName("TLAccessoryFirmwareUpdatesNotNeededNotification");
            }
        }
    }

    @Override
    public void handleNotification(String name, HashMap<String, Object> info) {
        MainViewModel mainVM = MainViewModel.i;
        switch(name) {
            case "TLLinkAvailabilityChangedNotification": {
                // Resetting the count makes the next analysis treat the list as changed and post
                // the attached-devices notification again. When the link drops, attached and
                // pending devices are cleared directly without an analysis, while firmwareUpdates
                // is kept.
                _attachedDevicesCount = 0;
                _notifiedOfUpdates = false;
                mainVM.log(Log.INFO, TAG, "The firmware system was informed of change in the TX connection state.");
                if (_link.isLinkAvailable()) {
                    updateVersionInfo();
                } else {
                    _deviceListLock.lock();
                    attachedDevices.clear();
                    pendingUpdates.clear();
                    _deviceListLock.unlock();
                    mainVM.notificationCenter.postNotificationName("TLAccessoryAttachedDevicesChangedNotification");
                }
            }
            break;

            case "TLReceiverStatusChangedNotification": {
                // A version refresh is requested only while the link is up and the receiver
                // reports that it is not connected.
                _notifiedOfUpdates = false;
                mainVM.log(Log.INFO, TAG, "The firmware system was informed of a change in the RX connection state.");
                if(_link.isLinkAvailable()) {
                    if(_link.isRxConnected() == false) {
                        updateVersionInfo();
                    }
                }
            }
            break;

            case "TLDTSStatusChangedNotification": {
                mainVM.log(Log.INFO, TAG, "The firmware system was informed of a change in the DTS-1 Start Unit connection state.");
                // Refreshes only when the unit is reported connected. The finish unit case below
                // follows the same rule.
                if(_link.isLinkAvailable() && _link.isDtsConnected()) {
                    updateVersionInfo();
                }
            }
            break;

            case "TLDTFStatusChangedNotification": {
                mainVM.log(Log.INFO, TAG, "The firmware system was informed of a change in the DTS-1 Finish Unit connection state.");
                if(_link.isLinkAvailable() && _link.isDtfConnected()) {
                    updateVersionInfo();
                }
            }
            break;
        }
    }

    @Override
    public void handleMessage(GarmevelMessage message) {
        if(message instanceof MessageNewModelLinked) {
            MessageNewModelLinked ml = (MessageNewModelLinked) message;
            // A non-negative status counts as success. A non-empty GUID is copied to every
            // attached RX-type device.
            if(ml.status >= 0) {
                if(ml.modelData != null) {
                    if (ml.modelData.guid != null && ml.modelData.guid.isEmpty() == false) {
                        MainViewModel mainVM = MainViewModel.i;
                        mainVM.log(Log.INFO, TAG, "Received new model linked message with guid: " + ml.modelData.guid);
                    }

                    for (FirmwareDevice device : attachedDevices.values()) {
                        if (GarmevelMessage.isRX(device.deviceType)) {
                            if (ml.modelData.guid != null && ml.modelData.guid.isEmpty() == false) {
                                device.deviceGUID = ml.modelData.guid;
                            }
                        }
                    }
                }
            }
        } else if(message instanceof MessageGetRxGuidResponse) {
            MessageGetRxGuidResponse r = (MessageGetRxGuidResponse) message;
            // The same as above: a non-empty GUID goes onto every RX-type device, and an empty one
            // changes nothing.
            if(r.guid != null && r.guid.isEmpty() == false) {
                MainViewModel mainVM = MainViewModel.i;
                mainVM.log(Log.INFO, TAG, "Received RX guid: " + r.guid);
            }
            for(FirmwareDevice device : attachedDevices.values()) {
                if (GarmevelMessage.isRX(device.deviceType)) {
                    if (r.guid != null && r.guid.isEmpty() == false) {
                        device.deviceGUID = r.guid;
                    }
                }
            }
        } else if(message instanceof MessageGetDeviceInfoResponse) {
            // Rebuilds the attached list from the response. ESC, SPS, EXP and radio entries are
            // set aside, and the previous TX and RX GUIDs are remembered. If several TX or RX
            // entries exist, the last one in iteration order supplies the GUID.
            MessageGetDeviceInfoResponse resp = (MessageGetDeviceInfoResponse) message;

            MainViewModel mainVM = MainViewModel.i;
            mainVM.log(Log.INFO, TAG, "txradio: Firmware version monster received a device info response");

            _deviceListLock.lock();
            String txGUID = null;
            String rxGUID = null;
            ArrayList<FirmwareDevice> keepDevices = new ArrayList<>();
            for(FirmwareDevice fd : attachedDevices.values()) {
                if(GarmevelMessage.isESC(fd.deviceType) || GarmevelMessage.isSPS(fd.deviceType) || GarmevelMessage.isEXP(fd.deviceType) || GarmevelMessage.isRadio(fd.deviceType)) {
                    keepDevices.add(fd);
                    continue;
                }

                if (GarmevelMessage.isTX(fd.deviceType)) {
                    txGUID = fd.deviceGUID;
                } else if (GarmevelMessage.isRX(fd.deviceType)) {
                    rxGUID = fd.deviceGUID;
                }
            }

            if(attachedDevices.isEmpty() == false) {
                mainVM.log(Log.DEBUG, TAG, String.format(Locale.US, "txradio: clearing attached devices list of %d devices", attachedDevices.size()));
            } else {
                mainVM.log(Log.DEBUG, TAG, "txradio: clearing attached devices list");
            }

            // clear our attached devices list
            attachedDevices.clear();
            pendingUpdates.clear();

            boolean canProceedWithRXSetup = true;
            if(resp.txDevice != null) {
                _link.txVersion = resp.txDevice.mainVersion;
                // The response device gets the previously known GUID only when that GUID is
                // non-empty.
                if(txGUID != null && txGUID.isEmpty() == false) {
                    resp.txDevice.deviceGUID = txGUID;
                }

                attachedDevices.put(resp.txDevice.deviceType, resp.txDevice);

                // TX versions comparing at or above 5.1.0 get a TX radio info request 500 ms
                // later.
                if(_link.txVersion.compare("5.1.0") >= 0) {
                    mainVM.log(Log.DEBUG, TAG, "txradio: Checking tx radio version(1)...");
                    _handler.postDelayed(() ->
                            _link.requestTxRadioInfo(), 500);
                }
            }

            if(resp.rxDevice != null) {
                // A main version string of exactly "0.0.0" counts as door-connected. That admits
                // the RX even when isRxConnected is false, and it skips the 5.1.0 check below.
                boolean isDoorConnected = resp.rxDevice.getMainVersionString().equals("0.0.0");
                if (isDoorConnected || _link.isRxConnected()) {
                    _link.rxVersion = resp.rxDevice.mainVersion;
                    if(rxGUID != null && rxGUID.isEmpty() == false) {
                        resp.rxDevice.deviceGUID = rxGUID;
                    }

                    attachedDevices.put(resp.rxDevice.deviceType, resp.rxDevice);

                    // Legacy RX types get neither the radio version request nor the EXP2 version
                    // request. Non-door receivers get the EXP2 request 1500 ms later.
                    if (GarmevelMessage.isLegacyRX(resp.rxDevice.deviceType) == false) {
                        if(isDoorConnected || _link.rxVersion.compare("5.1.0") >= 0) {
                            mainVM.log(Log.DEBUG, TAG, "rxradio: Checking rx radio info(1)...");
                            _link.stageRxRadioVersionRequest();
                        }
                        if(isDoorConnected == false) {
                            // prompt exp version request
                            _handler.postDelayed(() -> _link.requestExp2Version(), 1500);
                        }
                    }
                } else {
                    // With no RX in the response, or an RX that is not connected, the set-aside
                    // ESC, SPS, EXP and radio entries are dropped.
                    canProceedWithRXSetup = false;
                }
            } else {
                canProceedWithRXSetup = false;
            }

            if(resp.auxDevice != null) {
                _link.auxVersion = resp.auxDevice.mainVersion;
                attachedDevices.put(resp.auxDevice.deviceType, resp.auxDevice);
            }

            // Handle the EXP from our RX
            if(_link.isExpConnected() && _link.receiver != null && _link.receiver.get_expVersion() != null) {
                // Copies the receiver's EXP version and retypes it as BRD_EXP. The analysis skips
                // BRD_EXP, so this entry is listed but never marked outdated.
                Version cloneVersion = new Version(_link.receiver.get_expVersion());
                cloneVersion.brd_type = GarmevelMessage.BoardType.BRD_EXP;
                _link.expVersion = cloneVersion;

                FirmwareDevice expDevice = new FirmwareDevice();
                expDevice.deviceType = GarmevelMessage.BoardType.BRD_EXP;
                expDevice.targetId = 0;
                expDevice.deviceName = nameForDeviceType(GarmevelMessage.BoardType.BRD_EXP);
                expDevice.mainVersion = expDevice.downloaderVersion = cloneVersion;
                expDevice.deviceGUID = "";
                expDevice.changelog = null;
                attachedDevices.put(expDevice.deviceType, expDevice);
            }

            if(canProceedWithRXSetup) {
                // restore the kept devices
                for (FirmwareDevice device : keepDevices) {
                    attachedDevices.put(device.deviceType, device);
                }
            }

            // Queued while the lock is held. The analysis runs later on the handler's thread and
            // takes the lock itself.
            queueDeviceUpdateProcessing();

            _deviceListLock.unlock();
        }
    }
}
