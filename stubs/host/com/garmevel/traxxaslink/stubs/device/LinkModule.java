/*
 * Stand-in for the vehicle hardware: the BLE link module with the transmitter, the receiver and
 * the boards behind them. The hardware can't be had here, so this plays it under Robolectric
 * through its Bluetooth shadows: it advertises to the app's scans, takes the app's GATT
 * connection (message service FFC5/FFC6, Device Information 180A) and speaks the app's protocol:
 * the module's own 0xBB packets, the TRX packets (0xAA, big-endian length including the 4-byte
 * header) and the network datagrams carried in 0xB0 (checked with GarmevelCRC). It answers only
 * from its state fields and from what the app writes; a TRX command it does not play gets
 * "not supported" (AA cc 00 05 FA), a datagram to a node it does not play gets nothing.
 *
 * To add a command: put the feature in its own file with a static install(LinkModule) that
 * registers handlers, e.g.
 *     module.onCommand(0x42, (m, payload) -> m.reply(0x42, ...));
 *     module.onDatagram(nodeType, packetId, (m, d) -> m.sendDatagram(nodeType, d.sourceNode, ...));
 * and call it from the constructor below. Keep the state it needs in public fields (here, on
 * Board, or in the feature's own class); status keys go in `status`.
 */
package com.garmevel.traxxaslink.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garmevel.traxxaslink.util.GarmevelCRC;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.IntSupplier;

public class LinkModule {
    public interface Command {
        void handle(LinkModule module, byte[] payload);
    }

    public interface DatagramHandler {
        void handle(LinkModule module, Datagram datagram);
    }

    /** A network datagram as the app sent it. */
    public static class Datagram {
        public int destNode, destId, sourceNode, sourceId, packetId, sequence, transactionId;
        public byte[] payload;
    }

    public static final UUID SERVICE = UUID.fromString("4CD92EEC-CA70-45C2-915F-B1DCC6FAAE75");
    public static final UUID SERVICE_PAIRING = UUID.fromString("4CD92EEC-CA70-45C2-915F-000000000000");
    static final UUID FROM_APP = shortUuid(0xFFC5);
    static final UUID TO_APP = shortUuid(0xFFC6);
    static final UUID CCCD = shortUuid(0x2902);
    static final int ADVERTISING_INTERVAL_MS = 100;
    /** Disconnect reason "remote user terminated", as the module gives when it refuses the app. */
    public static final int STATUS_TERMINATED_BY_DEVICE = 19;

    // The module
    public final String address;
    public boolean inRange = true;
    /** While set, the module advertises the pairing service and binds the next app that links. */
    public boolean pairingMode;
    /** The 12 hex digits of the app identity the module is bound to, or null. */
    public String boundId;
    public String moduleModel = "";
    public String moduleFirmware = "";
    public String moduleManufacturer = "";
    public byte[] moduleSystemId = new byte[8];

    // The transmitter and what it is linked to
    public final Board tx;
    /** The linked receiver, with its expander, ESC ... in rx.devices; null when none. */
    public Board rx;
    /** TRX mode (0 main, 1 downloader, 3 training) and the power limiter it reports with it. */
    public int mode;
    public int powerLimiter;
    /** 1 run, 2 config. */
    public int systemMode = 1;
    public int gpsFix;
    public int sessionId;
    /** The vehicle's sensor readings, sent as the telemetry the app polls and streams. */
    public final Telemetry telemetry;
    /** Device status key -> value, read at each status request; features add their keys. */
    public final TreeMap<Integer, IntSupplier> status = new TreeMap<>();
    /** Drive effects, channel settings and the knob; system modes, mode set and receiver parameters. */
    public final DriveEffects effects;
    public final VehicleModes modes;
    /** The models the transmitter and receiver are given: model memory, model type, model info. */
    public final Models models;

    private final Map<Integer, Command> commands = new HashMap<>();
    private final Map<Integer, DatagramHandler> datagramHandlers = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic toApp;
    private boolean notifying;
    private Integer linkState;
    /** A direct connection the app asked for while out of range: the stack makes it once the module is on the air. */
    private BluetoothGatt waiting;

    public LinkModule(String address, Board tx) {
        this.address = address;
        this.tx = tx;
        TransmitterCommands.install(this);
        Provisioning.install(this);
        TesterTools.install(this);
        Firmware.install(this);
        effects = DriveEffects.install(this);
        modes = VehicleModes.install(this);
        telemetry = Telemetry.install(this);
        models = Models.install(this);
    }

    public void onCommand(int trxCommand, Command handler) {
        commands.put(trxCommand, handler);
    }

    public void onDatagram(int nodeType, int packetId, DatagramHandler handler) {
        datagramHandlers.put((nodeType << 16) | packetId, handler);
    }

    /** Puts the module on the air: it can be scanned and connected. */
    public LinkModule attach() {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
        main.post(this::advertise);
        return this;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** A scripted change: runs on the main looper after the given time. */
    public void after(double seconds, Runnable change) {
        main.postDelayed(change, (long) (seconds * 1000));
    }

    /** Sends a TRX packet to the app. */
    public void reply(int trxCommand, byte... payload) {
        int length = payload.length + 4;
        byte[] packet = new byte[length];
        packet[0] = (byte) 0xAA;
        packet[1] = (byte) trxCommand;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        System.arraycopy(payload, 0, packet, 4, payload.length);
        send(packet);
    }

    /** Sends a network datagram; a reply carries the request's transaction id (also used as sequence). */
    public void sendDatagram(int fromNode, int toNode, int packetId, int transactionId, byte... payload) {
        byte[] datagram = new byte[10 + payload.length];
        int source = fromNode << 12;
        int dest = toNode << 12;
        datagram[0] = (byte) dest;
        datagram[1] = (byte) (dest >> 8);
        datagram[2] = (byte) source;
        datagram[3] = (byte) (source >> 8);
        datagram[4] = (byte) (4 + payload.length);
        datagram[6] = (byte) packetId;
        datagram[7] = (byte) (packetId >> 8);
        datagram[8] = (byte) transactionId;
        datagram[9] = (byte) transactionId;
        System.arraycopy(payload, 0, datagram, 10, payload.length);
        datagram[5] = (byte) GarmevelCRC.Crc8(0, datagram);
        reply(0xB0, datagram);
    }

    /** Drops the connection from the module's side, with the given reason. */
    public void terminate(int status) {
        BluetoothGatt connection = gatt;
        if (connection == null) {
            return;
        }
        dropped();
        toApp(connection, () -> app.onConnectionStateChange(connection, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    // The radio

    private static UUID shortUuid(int uuid16) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", uuid16));
    }

    private static BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter();
    }

    /** Advertises every 100 ms to the scans whose filters match, while in range and unconnected. */
    private void advertise() {
        BluetoothAdapter adapter = adapter();
        if (inRange && gatt == null && waiting != null && !shadowOf(waiting).isClosed()) {
            connecting(waiting);
        }
        if (inRange && gatt == null && adapter.isEnabled()) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            ScanResult result = new ScanResult(device, advertisement(), -50, System.nanoTime());
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
                ScanCallback callback = scan.scanCallback();
                List<ScanFilter> filters = scan.scanFilters() != null ? scan.scanFilters() : List.of();
                boolean matches = filters.isEmpty();
                for (ScanFilter filter : filters) {
                    matches |= filter.matches(result);
                }
                if (callback != null && matches) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        main.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
    }

    private ScanRecord advertisement() {
        UUID uuid = pairingMode ? SERVICE_PAIRING : SERVICE;
        byte[] data = new byte[3 + 18];
        data[0] = 2;
        data[1] = 0x01; // flags
        data[2] = 0x06;
        data[3] = 17;
        data[4] = 0x07; // complete list of 128-bit service UUIDs, little endian
        long lsb = uuid.getLeastSignificantBits();
        long msb = uuid.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            data[5 + i] = (byte) (lsb >> (8 * i));
            data[13 + i] = (byte) (msb >> (8 * i));
        }
        return ScanRecord.parseFromBytes(data);
    }

    private void connecting(BluetoothGatt connection) {
        if (!inRange) {
            waiting = connection;
            return;
        }
        waiting = null;
        if (gatt != null) {
            terminate(STATUS_TERMINATED_BY_DEVICE);
        }
        ShadowBluetoothGatt shadow = shadowOf(connection);
        gatt = connection;
        app = shadow.getGattCallback();
        notifying = false;
        linkState = null;
        inbox.reset();
        shadow.setGattCallback(new Radio());

        BluetoothGattService messages = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        messages.addCharacteristic(new BluetoothGattCharacteristic(FROM_APP,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        toApp = new BluetoothGattCharacteristic(TO_APP, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        toApp.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        messages.addCharacteristic(toApp);
        shadow.allowCharacteristicNotification(toApp);

        BluetoothGattService info = new BluetoothGattService(shortUuid(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(0x2A24, moduleModel.getBytes(StandardCharsets.UTF_8)));
        info.addCharacteristic(readable(0x2A26, moduleFirmware.getBytes(StandardCharsets.UTF_8)));
        info.addCharacteristic(readable(0x2A29, moduleManufacturer.getBytes(StandardCharsets.UTF_8)));
        info.addCharacteristic(readable(0x2A23, moduleSystemId.clone()));
        shadow.addDiscoverableService(messages);
        shadow.addDiscoverableService(info);

        // Through the Radio: it marks the shadow connected and tells the app, a turn later.
        shadow.notifyConnection(address);
    }

    private static BluetoothGattCharacteristic readable(int uuid16, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(shortUuid(uuid16),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    private void dropped() {
        gatt = null;
        notifying = false;
        linkState = null;
        inbox.reset();
    }

    /** Hands a callback to the app a turn later, as the stack would, unless the app closed the GATT. */
    private void toApp(BluetoothGatt connection, Runnable callback) {
        main.post(() -> {
            if (!shadowOf(connection).isClosed()) {
                callback.run();
            }
        });
    }

    /** Notifies the app in chunks of at most 20 bytes, once it has enabled notifications. */
    private void send(byte[] packet) {
        BluetoothGatt connection = gatt;
        if (connection == null || !notifying) {
            return;
        }
        BluetoothGattCharacteristic characteristic = toApp;
        for (int i = 0; i < packet.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(packet, i, Math.min(packet.length, i + 20));
            toApp(connection, () -> {
                characteristic.setValue(chunk);
                app.onCharacteristicChanged(connection, characteristic, chunk);
            });
        }
    }

    /** The module's end of the GATT connection; the shadow calls it for what the app does. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt connection, int status, int newState) {
            if (connection != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                dropped();
            }
            BluetoothGattCallback callback = app;
            toApp(connection, () -> callback.onConnectionStateChange(connection, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt connection, int status) {
            toApp(connection, () -> app.onServicesDiscovered(connection, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt connection, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            toApp(connection, () -> app.onCharacteristicRead(connection, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt connection, BluetoothGattCharacteristic characteristic, int status) {
            if (connection == gatt && FROM_APP.equals(characteristic.getUuid())) {
                received(characteristic.getValue().clone());
            }
            toApp(connection, () -> app.onCharacteristicWrite(connection, characteristic, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt connection, BluetoothGattDescriptor descriptor, int status) {
            toApp(connection, () -> app.onDescriptorWrite(connection, descriptor, status));
            if (connection == gatt && CCCD.equals(descriptor.getUuid())) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                sendLinkState();
            }
        }
    }

    // The protocol

    /** Collects written bytes and handles each whole packet. */
    private void received(byte[] chunk) {
        inbox.write(chunk, 0, chunk.length);
        byte[] bytes = inbox.toByteArray();
        int start = 0;
        while (bytes.length - start >= 4) {
            int sop = bytes[start] & 0xFF;
            int length = sop == 0xBB
                    ? (bytes[start + 2] & 0xFF) | (bytes[start + 3] & 0xFF) << 8
                    : (bytes[start + 2] & 0xFF) << 8 | (bytes[start + 3] & 0xFF);
            if ((sop != 0xAA && sop != 0xBB) || length < 4) {
                start++;
                continue;
            }
            if (bytes.length - start < length) {
                break;
            }
            byte[] packet = Arrays.copyOfRange(bytes, start, start + length);
            start += length;
            if (sop == 0xBB) {
                modulePacket(packet);
            } else {
                trxPacket(packet);
            }
        }
        inbox.reset();
        inbox.write(bytes, start, bytes.length - start);
    }

    /** BB 10 0A 00 [6-byte app identity]: the app links. Other module packets (ACK echoes) need nothing. */
    private void modulePacket(byte[] packet) {
        if (packet[1] != 0x10 || packet.length != 10) {
            return;
        }
        StringBuilder id = new StringBuilder();
        for (int i = 4; i < 10; i++) {
            id.append(String.format("%02X", packet[i]));
        }
        if (pairingMode) {
            boundId = id.toString();
            pairingMode = false;
        }
        linkState = id.toString().equals(boundId) ? 0 : 2; // valid, or address not bound
        sendLinkState();
    }

    /** BB 11 05 00 [state]; a module that is not bound to the app then hangs up. */
    private void sendLinkState() {
        if (linkState == null || !notifying) {
            return;
        }
        int state = linkState;
        linkState = null;
        send(new byte[] {(byte) 0xBB, 0x11, 5, 0, (byte) state});
        if (state != 0) {
            terminate(STATUS_TERMINATED_BY_DEVICE);
        }
    }

    private void trxPacket(byte[] packet) {
        int command = packet[1] & 0xFF;
        byte[] payload = Arrays.copyOfRange(packet, 4, packet.length);
        if (command == 0xB0) {
            datagram(payload);
            return;
        }
        Command handler = commands.get(command);
        if (handler != null) {
            handler.handle(this, payload);
        } else {
            reply(command, (byte) 0xFA);
        }
    }

    private void datagram(byte[] data) {
        if (data.length < 10) {
            return;
        }
        byte[] check = data.clone();
        check[5] = 0;
        if ((GarmevelCRC.Crc8(0, check) & 0xFF) != (data[5] & 0xFF)) {
            return;
        }
        Datagram d = new Datagram();
        int dest = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
        int source = (data[2] & 0xFF) | (data[3] & 0xFF) << 8;
        d.destNode = dest >> 12;
        d.destId = dest & 0xFFF;
        d.sourceNode = source >> 12;
        d.sourceId = source & 0xFFF;
        d.packetId = (data[6] & 0xFF) | (data[7] & 0xFF) << 8;
        d.sequence = data[8] & 0xFF;
        d.transactionId = data[9] & 0xFF;
        d.payload = Arrays.copyOfRange(data, 10, data.length);
        DatagramHandler handler = datagramHandlers.get((d.destNode << 16) | d.packetId);
        if (handler != null) {
            handler.handle(this, d);
        }
    }
}
