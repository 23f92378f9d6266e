/*
 * Robolectric tests of pairing and connecting to a simulated link module. They cover pairing from
 * the Bluetooth screen and the status bar that results, reconnecting to a saved module, forgetting
 * a saved module bound to another id, asking to turn Bluetooth on before scanning, and the sync
 * prompt raised by an expander with a new sensor. Each test configures the module through Harness
 * before launch, and reads link state through the shared MainViewModel.i. tearDown closes the
 * controller when a test launched one.
 */
package com.garmevel.traxxaslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.bart.Transport;
import com.garmevel.traxxaslink.stubs.device.Board;
import com.garmevel.traxxaslink.stubs.device.LinkModule;
import com.garmevel.traxxaslink.testing.Harness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PairAndConnectTest {
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) {
            Harness.close(app);
        }
    }

    @Test
    public void pairsFromTheBluetoothScreenAndShowsTheLinkedVehicle() {
        LinkModule module = Harness.deviceInRange();
        app = Harness.launch();
        MainActivity activity = app.get();
        Link link = MainViewModel.i.link;

        activity.findViewById(R.id.image_button_bluetooth).performClick();
        assertTrue(Harness.waitFor(() -> activity.findViewById(R.id.bluetooth_button_action) != null, 2));
        activity.findViewById(R.id.bluetooth_button_action).performClick();

        // Pairing counts as done once the link is available and the receiver is connected; the
        // saved address and the bound id are checked after that.
        assertTrue(Harness.waitFor(() -> link.isLinkAvailable() && link.isRxConnected(), 20));
        assertEquals(Harness.MODULE_ADDRESS, MainViewModel.i.loadTargetDeviceAddress());
        // The id the app paired with must be the one the module now holds.
        assertEquals(MainViewModel.i.pairedWirelessModuleId, module.boundId);
        assertEquals(Harness.MODEL_VERSION, link.vehicle.get_model().get_version());

        // Waits until the vehicle battery icon has a drawable before reading the status bar
        // images.
        assertTrue(Harness.waitFor(() -> image(activity, R.id.statusbar_image_activelink_battery) != 0, 3));
        assertEquals(R.drawable.statusbar_box_green_tx, image(activity, R.id.statusbar_image_tx_icon));
        assertEquals(R.drawable.statusbar_box_green_veh, image(activity, R.id.statusbar_image_activelink_icon));
        // TX ADC 820 of 1023 is 5.29 V, over the 5.2 V of a full transmitter battery
        assertEquals(R.drawable.statusbar_status_battery4, image(activity, R.id.statusbar_image_tx_battery));
        // RX ADC 170 is 7.88 V: 74 % of the model's 2S pack (6.4 to 8.4 V)
        assertEquals(R.drawable.statusbar_status_battery3, image(activity, R.id.statusbar_image_activelink_battery));
    }

    @Test
    public void reconnectsToTheSavedModuleAtStart() {
        LinkModule module = Harness.deviceInRange();
        module.pairingMode = false;
        // pairedBefore saves a pairing and returns its id. Binding the module to that id lets the
        // saved module reconnect with pairing mode off.
        module.boundId = Harness.pairedBefore("A1B2C3D4E5F6");
        app = Harness.launch();
        Link link = MainViewModel.i.link;

        assertTrue(Harness.waitFor(link::isLinkAvailable, 10));
        assertEquals(Transport.BluetoothState.Connected, link.transport.getBluetoothState());
    }

    @Test
    public void forgetsAModuleThatIsNotBoundToTheApp() {
        LinkModule module = Harness.deviceInRange();
        module.pairingMode = false;
        // The module is bound to a different id than the saved one, so the app must clear the
        // saved address and not connect.
        module.boundId = "0F0E0D0C0B0A";
        Harness.pairedBefore("A1B2C3D4E5F6");
        app = Harness.launch();

        assertTrue(Harness.waitFor(() -> MainViewModel.i.loadTargetDeviceAddress() == null, 10));
        // An assertFalse on waitFor means the module stays unconnected for the whole timeout.
        assertFalse(Harness.waitFor(module::isConnected, 1));
        assertFalse(MainViewModel.i.link.isLinkAvailable());
    }

    @Test
    public void asksToTurnBluetoothOnInsteadOfScanning() {
        Harness.deviceInRange();
        BluetoothAdapter adapter = Harness.bluetoothOn(false);
        app = Harness.launch();
        MainActivity activity = app.get();

        activity.findViewById(R.id.image_button_bluetooth).performClick();
        // The condition is never true, so this is a short pause that lets the click bring up the
        // dialog.
        Harness.waitFor(() -> false, 0.2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.Alert_BLERequired_Title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor(() -> false, 0.1);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // While Bluetooth is off, the Bluetooth screen must not be opened.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("BluetoothFragment"));

        shadowOf(adapter).setEnabled(true);
        // Only after the adapter is enabled and RESULT_OK is returned to the request does the
        // Bluetooth screen open, with the transport Ready.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(Harness.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("BluetoothFragment") != null, 2));
        assertEquals(Transport.BluetoothState.Ready, MainViewModel.i.link.transport.getBluetoothState());
    }

    @Test
    public void anExpanderWithNewSensorsStartsTheProvisioningSync() {
        LinkModule module = Harness.deviceInRange();
        module.pairingMode = false;
        module.boundId = Harness.pairedBefore("A1B2C3D4E5F6");
        // The expander at I2C address 0x20 carries one sensor, model 6520 version 01 in slot 1,
        // and is attached to the receiver before launch.
        Board expander = new Board(3, "EE0000000000000001", 1, 2, 0);
        expander.i2cAddress = 0x20;
        Board sensor = new Board(0, "5E0000000000000001", 1, 0, 0);
        sensor.model = "6520";
        sensor.modelVersion = "01";
        sensor.slot = 1;
        expander.devices.add(sensor);
        module.rx.devices.add(expander);
        app = Harness.launch();
        MainActivity activity = app.get();

        Harness.dialog(activity.getString(R.string.Alert_VehicleSyncNeeded_Title), 15).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View overlay = activity.findViewById(R.id.activity_garmevel_sync_container);
        assertTrue(Harness.waitFor(() -> overlay.getVisibility() == View.VISIBLE, 2));
        // The overlay must show and then hide again, and the module's systemMode must end at 1.
        assertTrue(Harness.waitFor(() -> overlay.getVisibility() != View.VISIBLE && module.systemMode == 1, 8));
    }

    private static int image(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        // Returns 0 when the view has no drawable, so waitFor can poll it before the status bar is
        // filled in.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
