package com.garmevel.traxxaslink.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.Transport;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The test's side of the BLE link: Robolectric's GATT shadow carrying the module's services
 * (hosts-device-data.md §3). A Transport connects to it through its own connect sequence; the
 * test then plays the module by hand: notifyApp() puts bytes on FFC6, written() gives what the app
 * wrote on FFC5. It answers nothing by itself.
 */
public final class GattModule {
    public static final String ADDRESS = "00:11:22:33:44:55";

    public final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic recv;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] lastWrite;

    /** The view model with BLE on; call it before any Transport or Link is made. */
    public static MainViewModel viewModel() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return new MainViewModel(app);
    }

    /** Connects the transport to a module at ADDRESS and runs it until it is available. */
    public static GattModule connect(Transport transport) {
        MainViewModel.i.saveTargetDeviceAddress(ADDRESS);
        transport.connect();
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        GattModule module = new GattModule(gatt);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // the shadow reports discovery inside discoverServices(), before the transport has moved
        // to its establishing stage; a real stack reports it later, as here
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        module.tick(4);                                     // paired identity, then notify set-up
        module.notifyApp(0xBB, 0x10, 0x05, 0x00, 0x00); // "valid" ends the notify wait
        module.tick(12);                                    // the four device-information reads
        if (!transport.isTransportAvailable()) throw new AssertionError("the transport did not come up");
        module.written.reset();
        return module;
    }

    private GattModule(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService messages = new BluetoothGattService(UUID.fromString(Transport.TRX_TQI_BLE_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        messages.addCharacteristic(new BluetoothGattCharacteristic(uuid("FFC5"), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        recv = new BluetoothGattCharacteristic(uuid("FFC6"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        recv.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        messages.addCharacteristic(recv);
        shadow.addDiscoverableService(messages);
        BluetoothGattService info = new BluetoothGattService(uuid("180A"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : new String[] {"2A24", "2A26", "2A29", "2A23"}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            c.setValue(id.equals("2A23") ? new byte[8] : id.getBytes());
            info.addCharacteristic(c);
        }
        shadow.addDiscoverableService(info);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805F9B34FB");
    }

    /** The module notifies one chunk on FFC6. */
    public void notifyApp(int... chunk) {
        recv.setValue(bytes(chunk));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, recv);
    }

    /** Runs the transport's 25 ms timer n times, collecting every chunk it writes. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            byte[] w = shadowOf(gatt).getLatestWrittenBytes();
            if (w != null && w != lastWrite) written.writeBytes(w);
            lastWrite = w;
        }
    }

    /** All bytes written since connect() returned. */
    public byte[] written() {
        return written.toByteArray();
    }

    /** Bytes written as ints, so that 0xAA needs no cast. */
    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }
}
