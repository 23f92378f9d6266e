package com.garmevel.traxxaslink;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.customviews.StatusBar;
import com.garmevel.traxxaslink.customviews.ToolBar;
import com.garmevel.traxxaslink.fragments.*;
import com.garmevel.traxxaslink.handlers.DTSDiagnosticHandler;
import com.garmevel.traxxaslink.moppets.TimeSeriesBuffer;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.Predicate;
import com.garmevel.traxxaslink.traxxasdb.TLDashboard;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardRecording;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;
import com.garmevel.traxxaslink.traxxasdb.TLTelemetryRecordingTrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's one activity. It binds the view model, sets up the nav, tool and status bars, runs the
 * view model's launch steps and shows Home as the root screen. Every other screen is pushed into
 * layout_fragment and put on the back stack under its simple class name.
 */
public class MainActivity extends FragmentActivity implements NotificationObserver {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * What to do once Bluetooth is ready after the enable or permission request.
     */
    public enum BTResultAction {
        LAUNCH_BLUETOOTH_SCREEN,
        START_BLUETOOTH_SCAN
    }

    private static final int kRequestCode_EnableBluetooth = 6542;
    private static final int kRequestCode_BluetoothPermissions = 6543;
    private static final int kRequestCode_RecordAudio = 6544;

    /**
     * The sample recording's guid, which DashboardFragment.startPlayback also knows.
     */
    private static final String kSampleRecordingGuid = "2e6fc25362064e319128777c9325b099";

    /**
     * The screen each pushed layout stands for.
     */
    private static final HashMap<Integer, Class<? extends Fragment>> kScreens = new HashMap<>();

    static {
        kScreens.put(R.layout.fragment_browser, BrowserFragment.class);
        kScreens.put(R.layout.fragment_garage, GarageFragment.class);
        kScreens.put(R.layout.fragment_media, MediaFragment.class);
        kScreens.put(R.layout.fragment_support, SupportFragment.class);
        kScreens.put(R.layout.fragment_dashboard, DashboardFragment.class);
        kScreens.put(R.layout.fragment_training_mode, TrainingModeFragment.class);
        kScreens.put(R.layout.fragment_drive_effects, DriveEffectsFragment.class);
        kScreens.put(R.layout.fragment_profiles, ProfilesFragment.class);
        kScreens.put(R.layout.fragment_model_select, ModelSelectFragment.class);
        kScreens.put(R.layout.fragment_bluetooth, BluetoothFragment.class);
        kScreens.put(R.layout.fragment_channel_setup, ChannelSetupFragment.class);
        kScreens.put(R.layout.fragment_channel_setup_edit, ChannelSetupEditFragment.class);
        kScreens.put(R.layout.fragment_telemetry_setup, TelemetrySetupFragment.class);
        kScreens.put(R.layout.fragment_dts, DTSFragment.class);
        kScreens.put(R.layout.fragment_connect, ConnectFragment.class);
        kScreens.put(R.layout.fragment_xo1_lock_unlock, XO1LockUnlockFragment.class);
        kScreens.put(R.layout.fragment_launch_control, LaunchControlFragment.class);
        kScreens.put(R.layout.fragment_stability_control, StabilityControlFragment.class);
        kScreens.put(R.layout.fragment_esc, ESCFragment.class);
        kScreens.put(R.layout.fragment_model_setup, ModelSetupFragment.class);
        kScreens.put(R.layout.fragment_model_memory, ModelMemoryFragment.class);
        kScreens.put(R.layout.fragment_dashboard_switch, DashboardSwitchFragment.class);
        kScreens.put(R.layout.fragment_dashboard_switch2, DashboardSwitch2Fragment.class);
        kScreens.put(R.layout.fragment_test, TestFragment.class);
        kScreens.put(R.layout.fragment_about, AboutFragment.class);
        kScreens.put(R.layout.fragment_preferences, PreferencesFragment.class);
        kScreens.put(R.layout.fragment_firmware_updates, FirmwareUpdatesFragment.class);
        kScreens.put(R.layout.fragment_dts_race_day_management, DTSRaceDayManagementFragment.class);
        kScreens.put(R.layout.fragment_dts_all_racers, DTSRacersFragment.class);
        kScreens.put(R.layout.fragment_dts_start_race, DTSStartRaceFragment.class);
        kScreens.put(R.layout.fragment_dts_race_history, DTSRaceHistoryFragment.class);
        kScreens.put(R.layout.fragment_dts_setup, DTSSetupFragment.class);
        kScreens.put(R.layout.fragment_dts_setup_load, DTSSetupLoadFragment.class);
        kScreens.put(R.layout.fragment_dts_diagnostics, DTSDiagnosticsFragment.class);
        kScreens.put(R.layout.fragment_dts_waiting, DTSWaitingFragment.class);
        kScreens.put(R.layout.fragment_dts_results, DTSResultsFragment.class);
        kScreens.put(R.layout.fragment_dts_race_day_racing, DTSRaceDayRacingFragment.class);
        kScreens.put(R.layout.fragment_dts_race_day_history, DTSRaceDayHistoryFragment.class);
        kScreens.put(R.layout.fragment_test_txconfig_programming, TestTXConfigFragment.class);
        kScreens.put(R.layout.fragment_test_modelinfo_1_programming, TestModelInfo1Fragment.class);
        kScreens.put(R.layout.fragment_test_modelinfo_2_programming, TestModelInfo2Fragment.class);
        kScreens.put(R.layout.fragment_test_serial_programming, TestSerialFragment.class);
        kScreens.put(R.layout.fragment_test_tag, TestTagFragment.class);
        kScreens.put(R.layout.fragment_test_haptic, TestHapticFragment.class);
        kScreens.put(R.layout.fragment_test_sps_firmware_update, TestSPSFirmwareUpdateFragment.class);
    }

    public NavBar navBar;
    public ToolBar toolBar;
    public StatusBar statusBar;

    /**
     * Set by screens while going back must not interrupt them; system Back is ignored meanwhile.
     */
    public boolean backDisabled = false;

    public int iconSizePx;
    public int iconLabelHeightPx;
    public float iconLabelTextSizePx;

    /**
     * Handed from the DTS screens to DTSDiagnosticsFragment, which reads and clears it.
     */
    public DTSDiagnosticHandler passOffDTSDiagnosticHandler = null;
    public Uri selectedImageURI = null;
    public Location lastLocation = null;
    public boolean firmwareUpdatesAvailableShown = false;

    private MainViewModel _mainViewModel;
    private BTResultAction _pendingBTResultAction = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The view model and this activity must be bound before any fragment, restored ones
        // included, runs its onCreate.
        _mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
        _mainViewModel.activityInit(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_garmevel);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        iconSizePx = Math.min(metrics.widthPixels, metrics.heightPixels) / 4;
        iconLabelHeightPx = iconSizePx / 4;
        iconLabelTextSizePx = iconLabelHeightPx * 0.6f;

        navBar = findViewById(R.id.navBar);
        navBar.onSetup(this);
        toolBar = findViewById(R.id.toolBar);
        toolBar.onSetup(this);
        statusBar = findViewById(R.id.statusBar);

        // Opens the databases, creates the link and sets up the status bar.
        _mainViewModel.postLaunch();

        if (!_mainViewModel.isRSSFeedDisabled()) {
            _mainViewModel.fetchRSSFeed();
        }

        if (_mainViewModel.sharedSettings.getBoolean("overrideStatusBar", true)) {
            showStatusBar();
        } else {
            hideStatusBar();
        }

        _mainViewModel.notificationCenter.addObserver(this, "TLModelSelectionRequiredNotification");
        _mainViewModel.notificationCenter.addObserver(this, "TLAccessoryFirmwareUpdatesAvailableNotification");

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.layout_fragment, new HomeFragment(), HomeFragment.class.getSimpleName())
                    .commit();

            if (!_mainViewModel.sharedSettings.getBoolean("skipLaunchVideo", false)) {
                playEntryVideo();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_mainViewModel.link != null && _mainViewModel.link.transport != null) {
            _mainViewModel.link.transport.applicationInBackground = false;
        }
        applyDisplayTimeoutSetting();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_mainViewModel.link != null && _mainViewModel.link.transport != null) {
            _mainViewModel.link.transport.applicationInBackground = true;
        }
    }

    @Override
    protected void onDestroy() {
        _mainViewModel.notificationCenter.removeObserver(this);
        navBar.onShutdown();
        toolBar.onShutdown();
        statusBar.onShutdown();
        if (isFinishing()) {
            _mainViewModel.cleanup();
        }
        _mainViewModel.activityShutdown();
        super.onDestroy();
    }

    /**
     * Acts as the nav bar's back button: the screen's delegate first, then the back stack. Home,
     * with nothing on the back stack, leaves the app.
     */
    @Override
    public void onBackPressed() {
        if (backDisabled) {
            return;
        }
        if (navBar.showingHelp) {
            navBar.showHelp(false);
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 0) {
            super.onBackPressed();
            return;
        }
        if (navBar.delegate != null) {
            navBar.delegate.handleBack();
        }
        fragmentManager.popBackStack();
    }

    /**
     * The link found no catalogue model for the vehicle it discovered: the user is asked to choose
     * one. Linked devices with firmware updates are offered the update screen, once until an update
     * succeeds.
     */
    @Override
    public void handleNotification(String notification, HashMap<String, Object> userInfo) {
        if (notification.equals("TLModelSelectionRequiredNotification")) {
            runOnUiThread(() -> new AlertDialog.Builder(this)
                    .setTitle(R.string.Alert_ModelSelectionRequired_Title)
                    .setMessage(R.string.Alert_ModelSelectionRequired_Message)
                    .setPositiveButton(R.string.Button_OK, (dialog, which) -> pushFragment(R.layout.fragment_model_select))
                    .setNegativeButton(R.string.Button_Cancel, null)
                    .show());
        } else if (notification.equals("TLAccessoryFirmwareUpdatesAvailableNotification") && !firmwareUpdatesAvailableShown) {
            firmwareUpdatesAvailableShown = true;
            boolean required = _mainViewModel.link.firmwareUpdateRequired;
            boolean several = _mainViewModel.firmwareVersionMonster.pendingUpdates.size() > 1;
            runOnUiThread(() -> new AlertDialog.Builder(this)
                    .setTitle(required ? (several ? R.string.Alert_FirmwareMultipleUpdatesRequired_Title : R.string.Alert_FirmwareUpdateRequired_Title)
                            : (several ? R.string.Alert_FirmwareMultipleUpdatesAvailable_Title : R.string.Alert_FirmwareUpdateAvailable_Title))
                    .setMessage(required ? (several ? R.string.Alert_FirmwareMultipleUpdatesRequired_Message : R.string.Alert_FirmwareUpdateRequired_Message)
                            : (several ? R.string.Alert_FirmwareMultipleUpdatesAvailable_Message : R.string.Alert_FirmwareUpdateAvailable_Message))
                    .setPositiveButton(R.string.Button_OK, (dialog, which) -> pushFragment(R.layout.fragment_firmware_updates))
                    .setNegativeButton(R.string.Button_Cancel, null)
                    .show());
        }
    }

    public void pushFragment(int layoutRes) {
        pushFragment(layoutRes, null);
    }

    /**
     * Opens the screen of the given layout over the current one. The screen is tagged and put on
     * the back stack under its simple class name, which the nav bar's help and the screens'
     * back-stack checks look up.
     */
    public void pushFragment(int layoutRes, @Nullable Bundle args) {
        Class<? extends Fragment> screen = kScreens.get(layoutRes);
        if (screen == null) {
            _mainViewModel.log(Log.ERROR, TAG, "No screen for layout " + getResources().getResourceEntryName(layoutRes));
            return;
        }

        Fragment fragment;
        try {
            fragment = screen.newInstance();
        } catch (IllegalAccessException | InstantiationException e) {
            _mainViewModel.log(Log.ERROR, TAG, "Unable to create " + screen.getSimpleName(), e);
            return;
        }
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentById(R.id.layout_fragment);
        if (fragment instanceof GarmevelFragment && current instanceof GarmevelFragment) {
            ((GarmevelFragment) fragment).backTitle = ((GarmevelFragment) current).getLocalizedTitle();
        }

        String name = screen.getSimpleName();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.layout_fragment, fragment, name);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.addToBackStack(name);
        fragmentTransaction.commit();
    }

    /**
     * True when Bluetooth can be used now. Otherwise the missing permissions or the enabling of
     * the adapter are asked for, and the action runs once they are given.
     */
    public boolean validateBluetooth(BTResultAction action) {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (adapter == null) {
            return false;
        }

        if (_mainViewModel.needsLocationPermission() || _mainViewModel.needsBluetoothConnectPermission() || _mainViewModel.needsBluetoothScanPermission()) {
            _pendingBTResultAction = action;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.Alert_BLEPermissionRequired_Title)
                    .setMessage(R.string.Alert_BLEPermissionRequred_Message)
                    .setPositiveButton(R.string.Button_OK, (dialog, which) -> {
                        ArrayList<String> permissions = new ArrayList<>();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                        } else {
                            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        }
                        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), kRequestCode_BluetoothPermissions);
                    })
                    .show();
            return false;
        }

        if (!adapter.isEnabled()) {
            _pendingBTResultAction = action;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.Alert_BLERequired_Title)
                    .setMessage(R.string.Alert_BLERequred_Message)
                    .setPositiveButton(R.string.Button_OK, (dialog, which) ->
                            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), kRequestCode_EnableBluetooth))
                    .show();
            return false;
        }

        return true;
    }

    private void performBTResultAction() {
        BTResultAction action = _pendingBTResultAction;
        _pendingBTResultAction = null;
        if (action == BTResultAction.LAUNCH_BLUETOOTH_SCREEN) {
            pushFragment(R.layout.fragment_bluetooth);
        } else if (action == BTResultAction.START_BLUETOOTH_SCAN && _mainViewModel.link != null) {
            _mainViewModel.link.transport.pair(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == kRequestCode_EnableBluetooth && resultCode == RESULT_OK) {
            if (_mainViewModel.link != null) {
                _mainViewModel.link.transport.userEnabledBluetooth();
            }
            performBTResultAction();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            return;
        }
        if (requestCode == kRequestCode_BluetoothPermissions) {
            BTResultAction action = _pendingBTResultAction;
            if (action != null && validateBluetooth(action)) {
                performBTResultAction();
            }
        } else if (requestCode == kRequestCode_RecordAudio) {
            _mainViewModel.notificationCenter.postNotificationName("TLAudioRecordingPermissionGrantedNotification");
        }
    }

    public void loadBackground(int drawableRes) {
        View root = findViewById(R.id.garmevel_layout_root);
        if (root != null) {
            root.setBackgroundResource(drawableRes);
        }
    }

    /**
     * Preference displayTimeout: 0 the screen times out as usual, 1 it stays on, 2 it stays on
     * only while the dashboard shows.
     */
    public void applyDisplayTimeoutSetting() {
        int displayTimeout = _mainViewModel.sharedSettings.getInt("displayTimeout", 0);
        boolean keepOn = displayTimeout == 1;
        if (displayTimeout == 2) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            keepOn = count > 0 && DashboardFragment.class.getSimpleName().equals(fragmentManager.getBackStackEntryAt(count - 1).getName());
        }
        if (keepOn) {
            keepScreenOn();
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The app's status bar takes the place of the system's.
     */
    public void showStatusBar() {
        statusBar.setVisibility(View.VISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hideStatusBar() {
        statusBar.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Plays the intro clip over the screens; a tap, its end or a playback error closes it.
     */
    public void playEntryVideo() {
        View container = findViewById(R.id.activity_intro_video_container);
        VideoView videoView = findViewById(R.id.activity_intro_video_view);
        Runnable close = () -> {
            videoView.stopPlayback();
            container.setVisibility(View.GONE);
        };
        container.setVisibility(View.VISIBLE);
        container.setOnClickListener(v -> close.run());
        videoView.setOnCompletionListener(mp -> close.run());
        videoView.setOnErrorListener((mp, what, extra) -> {
            close.run();
            return true;
        });
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.entry_video));
        videoView.start();
    }

    /**
     * Makes sure the sample recording is among the recordings. When no recording has its guid, it
     * is made again from the dashboard it was recorded on and its CSV in the assets: the CSV is
     * copied next to the other recordings' files and the first column of each gauge position
     * ("name[pos:N]...") becomes that position's track.
     */
    public void verifySampleRecording() {
        Predicate guidPredicate = new Predicate("guid", Predicate.Condition.EQUAL, kSampleRecordingGuid);
        if (ManagedObjectContext.sharedContext.fetchEntity("TLDashboardRecording", new Predicate[]{guidPredicate}) != null) {
            return;
        }
        TLDashboardRecording recording = TLDashboardRecording.dashboardRecordingFromDashboard(TLDashboard.objectWithName("Gauge Cluster Dashboard"));
        if (recording == null) {
            return;
        }
        recording.set_guid(kSampleRecordingGuid);
        recording.set_recordingName("Sample Recording");

        String csvName = kSampleRecordingGuid + ".csv";
        ArrayList<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(csvName)));
             FileWriter writer = new FileWriter(new File(getFilesDir(), csvName))) {
            for (String line; (line = reader.readLine()) != null; ) {
                writer.write(line + "\n");
                rows.add(line.split(","));
            }
        } catch (IOException e) {
            _mainViewModel.log(Log.ERROR, TAG, "Unable to copy the sample recording", e);
        }

        for (TLGaugeInstance gaugeInstance : recording.get_dashboard().get_gauges()) {
            int position = gaugeInstance.get_positionValue();
            String type = gaugeInstance.get_gauge().get_typeName();
            for (int column = 0; !rows.isEmpty() && column < rows.get(0).length; column++) {
                if (rows.get(0)[column].contains("[pos:" + position + "]")) {
                    TimeSeriesBuffer timeSeries = new TimeSeriesBuffer(rows.size() - 1);
                    for (String[] row : rows.subList(1, rows.size())) {
                        timeSeries.addSampleValue(Float.parseFloat(row[column]));
                    }
                    timeSeries.saveDataToFile(kSampleRecordingGuid, type, position, Float.MAX_VALUE);

                    TLTelemetryRecordingTrack track = TLTelemetryRecordingTrack.createRecordingTrack();
                    track.set_position(position);
                    track.set_timeSeriesPath(String.format(Locale.US, "recordings_%s_%s_%d.track", kSampleRecordingGuid, type, position));
                    recording.add_tracksObject(track);
                    break;
                }
            }
        }
        recording.set_length(Math.max(0, rows.size() - 1) / 10.0f);
        ManagedObjectContext.sharedContext.commitChanges();
    }

    /**
     * A blocking overlay with a progress indicator while the provisioning sync runs.
     */
    public void showSyncOverlay(boolean show) {
        runOnUiThread(() -> {
            View container = findViewById(R.id.activity_garmevel_sync_container);
            if (container != null) {
                container.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
