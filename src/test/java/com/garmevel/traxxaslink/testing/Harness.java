package com.garmevel.traxxaslink.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.ValueSliderView;
import com.garmevel.traxxaslink.firmware.FirmwareDevice;
import com.garmevel.traxxaslink.firmware.FirmwareVersionMonster;
import com.garmevel.traxxaslink.stubs.device.Board;
import com.garmevel.traxxaslink.stubs.device.Esc;
import com.garmevel.traxxaslink.stubs.device.Sps;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffect;
import com.garmevel.traxxaslink.stubs.device.LinkModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up: Bluetooth and the device stand-in, the app's start, and waiting for the app's
 * timers. Robolectric's clock only moves when the main looper is idled forward, while the app's
 * java.util.Timer threads run on real time; waitFor moves both together in small steps.
 */
public final class Harness {
    public static final String MODULE_ADDRESS = "F0:1A:2B:3C:4D:5E";
    /** The app's built-in default vehicle model version (Link). */
    public static final String MODEL_VERSION = "5309100001";
    private static final long STEP_MS = 10;
    /** Linking takes about 3 s; a reply lost on the way makes the app reset after 10 s of silence and link again. */
    private static final double LINK_SECONDS = 40;

    private Harness() {}

    /** The phone: BLE present and on, and the app's Bluetooth permissions granted. */
    public static BluetoothAdapter bluetoothOn(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(on);
        return adapter;
    }

    /**
     * A link module in range in pairing mode: a TQi3 transmitter linked to a receiver that
     * carries the default vehicle model, with the batteries and versions given here (the
     * versions of the bundled firmware, so no update is pending).
     */
    public static LinkModule deviceInRange() {
        bluetoothOn(true);
        LinkModule module = new LinkModule(MODULE_ADDRESS, new Board(24, "0A1B2C3D4E5F607182", 5, 2, 0));
        module.moduleModel = "LM-1";
        module.moduleFirmware = "1.4.2";
        module.moduleManufacturer = "Link";
        module.moduleSystemId = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
        module.tx.downloaderVersion = new int[] {1, 0, 3};
        module.tx.batteryAdc = 820;
        module.rx = new Board(26, "1122334455667788AA", 9, 3, 0);
        module.rx.model = "53091";
        module.rx.modelVersion = MODEL_VERSION;
        module.rx.batteryAdc = 170;
        module.pairingMode = true;
        return module.attach();
    }

    /** A third-generation 8S ESC (board type 20, ESC model 7) behind the module's receiver. */
    public static Esc escBehind(LinkModule module) {
        Board esc = new Board(20, "EC0000000000000001", 1, 3, 0);
        esc.model = "7";
        return Esc.install(module, esc);
    }

    /** A lighting module (the first board or the V2) behind an ESC behind the module's receiver, at its default (the bundled) version. */
    public static Sps spsBehind(LinkModule module, boolean v2) {
        escBehind(module);
        return Sps.install(module, v2);
    }

    /** The module in range and bound to the app, which reconnects to it at start. */
    public static LinkModule pairedDeviceInRange() {
        LinkModule module = deviceInRange();
        module.pairingMode = false;
        module.boundId = pairedBefore("A1B2C3D4E5F6");
        return module;
    }

    /** The phone's microphone: silence, a tenth of a second per read, as fast as a real one gives it. */
    public static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return Math.min(sizeInShorts, 1102);
            }
        });
    }

    /** Taps a row of a list on the screen. */
    public static void tapRow(MainActivity activity, int listId, int row) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        waitFor(() -> false, 0.2);
    }

    /** The app paired with the module before: its address and the app's identity are saved. */
    public static String pairedBefore(String appId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("GarmevelPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("KKey_Device_Address", MODULE_ADDRESS)
                .putString("pairedWirelessModuleId", appId)
                .commit();
        return appId;
    }

    /** Tester mode was switched on before, with the given testing options (kKey_Testing_...) on. */
    public static void testerMode(String... options) {
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication().getSharedPreferences("GarmevelPrefsFile", Context.MODE_PRIVATE).edit()
                .putBoolean("kKey_Testing_Enabled", true);
        for (String option : options) {
            prefs.putBoolean(option, true);
        }
        prefs.commit();
    }

    /** The user turned "override the transmitter" off: at link the app reads the transmitter's settings. */
    public static void keepTransmitterSettings() {
        RuntimeEnvironment.getApplication().getSharedPreferences("GarmevelPrefsFile", Context.MODE_PRIVATE).edit()
                .putBoolean("previouslyLaunched", true)
                .putBoolean("kKey_Preferences_OverrideTXValues", false)
                .commit();
    }

    /** Drags a slider's bar to the given position (0 to 100) and lets go. */
    public static void slide(ValueSliderView slider, int position) {
        SeekBar bar = slider.findViewById(R.id.value_slider_seekbar);
        slider.onStartTrackingTouch(bar);
        bar.setProgress(position);
        slider.onStopTrackingTouch(bar);
    }

    /** Starts the app as the launcher does. */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // androidx keeps its first view model factory, and with it the first test's Application
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        closeDatabases();
        // an installed app has an install time, and the app copies its bundled files (blobs,
        // model images, firmware) when that changes; Robolectric's package has none
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = System.currentTimeMillis();
        // the firmware monster keeps the first link, and the bundled firmware list the first files
        ReflectionHelpers.setStaticField(FirmwareVersionMonster.class, "_instance", null);
        ReflectionHelpers.setStaticField(FirmwareDevice.class, "_availableUpdates", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // the user taps the intro clip away
        View intro = controller.get().findViewById(R.id.activity_intro_video_container);
        if (intro.getVisibility() == View.VISIBLE) {
            intro.performClick();
        }
        waitFor(() -> false, 0.1);
        return controller;
    }

    /**
     * Starts the app paired with the module before, and runs it until the vehicle is linked and
     * its receiver's board is known (as the status bar shows it).
     */
    public static ActivityController<MainActivity> launchLinkedTo(LinkModule module) {
        module.pairingMode = false;
        module.boundId = pairedBefore("A1B2C3D4E5F6");
        ActivityController<MainActivity> controller = launch();
        Link link = MainViewModel.i.link;
        if (!waitFor(() -> link.isLinkAvailable() && link.isRxConnected() && GarmevelMessage.isRX(link.rxBoardType), LINK_SECONDS)) {
            throw new AssertionError("the vehicle did not link");
        }
        return controller;
    }

    /** Taps the view of the given id, which must show, and waits for the screen of the given class on top. */
    public static <T extends Fragment> T open(MainActivity activity, int id, Class<T> screen) {
        View view = activity.findViewById(id);
        if (!view.isShown()) {
            throw new AssertionError(activity.getResources().getResourceEntryName(id) + " does not show");
        }
        view.performClick();
        waitFor(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment)), 2);
        return screen.cast(activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment));
    }

    /** Starts the app (with a module it paired with before) and waits for the link and the receiver's type. */
    public static ActivityController<MainActivity> launchLinked() {
        ActivityController<MainActivity> controller = launch();
        Link link = MainViewModel.i.link;
        if (!waitFor(() -> link.isLinkAvailable() && link.isRxConnected() && link.rxBoardType != GarmevelMessage.BoardType.BRD_NONE, LINK_SECONDS)) {
            throw new AssertionError("the link did not come up");
        }
        return controller;
    }

    /** Ends the app and stops its timers, so none of them runs on into the next test. */
    public static void close(ActivityController<MainActivity> controller) {
        controller.get().finish();
        controller.pause().stop().destroy();
        if (MainViewModel.i != null && MainViewModel.i.link != null) {
            MainViewModel.i.link.close();
        }
        closeDatabases();
    }

    /** The databases are static: one left open would serve the next test another test's files. */
    private static void closeDatabases() {
        // the contexts commit on threads of their own: let the commits queued there finish first
        for (ManagedObjectContext context : new ManagedObjectContext[] {ManagedObjectContext.defaultContext, ManagedObjectContext.sharedContext}) {
            if (context != null) {
                ExecutorService commits = ReflectionHelpers.getField(context, "executorService");
                commits.shutdown();
                try {
                    commits.awaitTermination(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (ManagedObjectContext.databaseHelper != null) {
            ManagedObjectContext.databaseHelper.close();
        }
        ManagedObjectContext.databaseHelper = null;
        ManagedObjectContext.defaultContext = null;
        ManagedObjectContext.sharedContext = null;
        // the drive effects are cached with the database they came from
        ReflectionHelpers.setStaticField(TLDriveEffect.class, "driveEffectCache", null);
    }

    /** The showing alert with the given title (any, if null) once there is one, or null after the given (clock) time. */
    public static AlertDialog dialog(String title, double seconds) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown instanceof AlertDialog && shown.isShowing()
                        && (title == null || title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle())))) {
                    found[0] = (AlertDialog) shown;
                }
            }
            return found[0] != null;
        }, seconds);
        return found[0];
    }

    /**
     * Idles the main looper forward in 10 ms steps, sleeping as long as it moves the clock so the
     * app's timer threads keep pace, until the condition holds or the given (clock) time is over.
     */
    public static boolean waitFor(BooleanSupplier condition, double seconds) {
        long steps = (long) (seconds * 1000 / STEP_MS);
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
