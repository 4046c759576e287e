/*
 * Stand-in for the cooler: a Bluetooth LE peripheral built on Robolectric's Bluetooth shadows, at
 * the MAC address the host stand-in gives it. It advertises while no one is connected, answers a
 * connectGatt by connecting a moment later, and reports one service with the characteristics the
 * plugin names: 0x1015 status (read, notify), 0x1016 device log (notify), 0x1020 control (write,
 * notify). A write to 0x1020 is echoed as a notify on 0x1020, updates the status that 0x1015 reads
 * and notifies, and is told as a text line on 0x1016.
 */
package com.daldebex.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class CoolerDevice {
    public static final UUID COOLER_SERVICE = uuid16(0x1010);
    public static final UUID STATUS = uuid16(0x1015);
    public static final UUID DEVICE_LOG = uuid16(0x1016);
    public static final UUID CONTROL = uuid16(0x1020);
    static final UUID CCCD = uuid16(0x2902);
    static final int COMPANY_ID = 0x0D5A;
    static final long ADVERTISING_INTERVAL_MS = 200;
    static final long CONNECT_DELAY_MS = 50;
    static final long ANSWER_DELAY_MS = 10;

    final String mac;
    final BluetoothAdapter adapter;
    final Handler handler = new Handler(Looper.getMainLooper());
    String name;
    int rssi = -58;
    /** False: the cooler is out of reach and answers no connectGatt. */
    public boolean reachable = true;
    /** Not 0: every connectGatt fails with this GATT status. */
    public int refuseStatus = 0;

    /** The client's connection while one is up. */
    public BluetoothGatt gatt;
    BluetoothGattCallback client;
    final Set<UUID> subscribed = new HashSet<>();
    private int writes;
    private final byte[] status = new byte[8];
    private final List<BluetoothGattService> services = new ArrayList<>();

    public CoolerDevice(BluetoothAdapter adapter, String mac) {
        this.adapter = adapter;
        this.mac = mac;
        this.name = "Cooler-" + mac.substring(mac.length() - 5).replace(":", "");
        services.add(coolerService());
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        handler.post(this::advertise);
    }

    static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    private BluetoothGattService coolerService() {
        BluetoothGattService service = new BluetoothGattService(COOLER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic statusChar = characteristic(STATUS,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        statusChar.setValue(status.clone());
        service.addCharacteristic(statusChar);
        service.addCharacteristic(characteristic(DEVICE_LOG, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        service.addCharacteristic(characteristic(CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        return service;
    }

    static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return ch;
    }

    // ==================== Advertising ====================

    private void advertise() {
        if (reachable && gatt == null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(advertisement()),
                    rssi, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        handler.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
    }

    /** Flags, the complete local name, the service UUID and the manufacturer data. */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 0x01, 0x06});
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.writeBytes(nameBytes);
        out.writeBytes(new byte[]{3, 0x03, (byte) advertisedService(), (byte) (advertisedService() >> 8)});
        byte[] payload = manufacturerData();
        out.write(payload.length + 3);
        out.write(0xFF);
        out.write(COMPANY_ID & 0xFF);
        out.write(COMPANY_ID >> 8);
        out.writeBytes(payload);
        return out.toByteArray();
    }

    int advertisedService() {
        return 0x1010;
    }

    /** The write count and the last write's first byte, as the status holds them. */
    byte[] manufacturerData() {
        return new byte[]{status[0], status[2]};
    }

    // ==================== Connection ====================

    List<BluetoothGattService> services() {
        return services;
    }

    private void onConnectGatt(BluetoothGatt g) {
        if (!reachable) return;
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattCallback original = shadow.getGattCallback();
        shadow.setGattCallback(new Peripheral(g, original));
        handler.postDelayed(() -> {
            if (refuseStatus != 0) {
                original.onConnectionStateChange(g, refuseStatus, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            for (BluetoothGattService service : services()) shadow.addDiscoverableService(service);
            for (BluetoothGattService service : services()) {
                for (BluetoothGattCharacteristic ch : service.getCharacteristics()) shadow.allowCharacteristicNotification(ch);
            }
            shadow.setRssi(rssi);
            gatt = g;
            client = original;
            subscribed.clear();
            shadow.notifyConnection(mac);
        }, CONNECT_DELAY_MS);
    }

    /** Drops the link as a cooler switched off does: the client sees status 8 (link timeout). */
    public void drop() {
        BluetoothGatt g = gatt;
        BluetoothGattCallback cb = client;
        if (g == null) return;
        forget();
        ShadowBluetoothGatt shadow = shadowOf(g);
        shadow.setGattCallback(null);
        shadow.notifyDisconnection(mac);
        shadow.setGattCallback(cb);
        cb.onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    void forget() {
        gatt = null;
        client = null;
        subscribed.clear();
    }

    void notify(UUID service, UUID uuid, byte[] value) {
        BluetoothGatt g = gatt;
        BluetoothGattCallback cb = client;
        if (g == null || !subscribed.contains(uuid)) return;
        BluetoothGattCharacteristic ch = g.getService(service).getCharacteristic(uuid);
        cb.onCharacteristicChanged(g, ch, value.clone());
    }

    /** What the cooler does with a write it received. */
    void onWrite(BluetoothGatt g, UUID uuid, byte[] value) {
        if (!CONTROL.equals(uuid)) return;
        writes++;
        status[0] = (byte) writes;
        status[1] = (byte) value.length;
        Arrays.fill(status, 2, status.length, (byte) 0);
        System.arraycopy(value, 0, status, 2, Math.min(value.length, status.length - 2));
        g.getService(COOLER_SERVICE).getCharacteristic(STATUS).setValue(status.clone());
        notify(COOLER_SERVICE, CONTROL, value);
        notify(COOLER_SERVICE, STATUS, status);
        StringBuilder line = new StringBuilder("write len=" + value.length + ":");
        for (byte b : value) line.append(String.format(" %02X", b & 0xFF));
        notify(COOLER_SERVICE, DEVICE_LOG, line.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The client's callback, seen by the cooler first: it reacts to writes and CCCD changes. */
    private class Peripheral extends BluetoothGattCallback {
        private final BluetoothGatt g;
        private final BluetoothGattCallback client;

        Peripheral(BluetoothGatt g, BluetoothGattCallback client) {
            this.g = g;
            this.client = client;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && CoolerDevice.this.gatt == g) forget();
            client.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            client.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
            client.onCharacteristicRead(gatt, ch, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue() != null ? ch.getValue().clone() : new byte[0];
            client.onCharacteristicWrite(gatt, ch, status);
            handler.postDelayed(() -> {
                if (CoolerDevice.this.gatt == g) onWrite(g, ch.getUuid(), value);
            }, ANSWER_DELAY_MS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            UUID uuid = d.getCharacteristic().getUuid();
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                subscribed.remove(uuid);
            } else {
                subscribed.add(uuid);
            }
            client.onDescriptorWrite(gatt, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            client.onMtuChanged(gatt, Math.min(mtu, 247), status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            client.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            client.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            client.onConnectionUpdated(gatt, interval, latency, timeout, status);
        }
    }
}
