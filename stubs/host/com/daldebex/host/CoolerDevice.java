/*
 * Stand-in for the cooler: a Bluetooth LE peripheral built on Robolectric's Bluetooth shadows, at
 * the MAC address the host stand-in gives it. It advertises while no one is connected, answers a
 * connectGatt by connecting a moment later, and reports one service with the characteristics the
 * plugin names: 0x1015 status (read, notify), 0x1016 device log (notify), 0x1020 control (write,
 * notify). A write to 0x1020 is echoed as a notify on 0x1020, updates the status that 0x1015 reads
 * and notifies, and is told as a text line on 0x1016.
 * It also carries the OTA service laid out in OTAUtils: on ENTER_OTA it drops the link and comes
 * back as its boot loader at the app address with its last byte plus one. The boot loader keeps the
 * partition table and each block, acknowledges a block or names the one it expects next, and on
 * REBOOT checks every partition's length and CRC-16, then refuses or restarts in app mode running
 * the new image. It prints each partition it wrote.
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

import com.galnodor.ota.sdk.OTAUtils;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
    /** The boot loader's address: the app address with its last byte plus one. */
    public final String otaMac;
    final BluetoothAdapter adapter;
    final Handler handler = new Handler(Looper.getMainLooper());
    String name;
    int rssi = -58;
    /** False: the cooler is out of reach and answers no connectGatt. */
    public boolean reachable = true;
    /** Not 0: every connectGatt fails with this GATT status. */
    public int refuseStatus = 0;
    /** The largest ATT MTU the cooler accepts. */
    public int maxMtu = 247;
    /** Not -1: the boot loader loses this data packet (counted from the partition table) once. */
    public int losePacket = -1;
    /** True: the boot loader's flash corrupts what it writes, so its CRC check fails. */
    public boolean corruptFlash;
    /** One line per partition the boot loader wrote: index, flash address, length, CRC. */
    public final List<String> flashed = new ArrayList<>();
    /** True while the cooler runs its boot loader. */
    public boolean bootLoader;

    /** The client's connection while one is up. */
    public BluetoothGatt gatt;
    BluetoothGattCallback client;
    final Set<UUID> subscribed = new HashSet<>();
    private int writes;
    private final byte[] status = new byte[8];
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<BluetoothGattService> bootServices = new ArrayList<>();
    /** CRC-16 of the running image, advertised as manufacturer data; 0 before any update. */
    private int imageCrc;

    // The boot loader's state.
    private int[] partAddress = new int[0];
    private int[] partCrc = new int[0];
    private byte[][] image = new byte[0][];
    private int[] expected = new int[0];
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int packets;

    public CoolerDevice(BluetoothAdapter adapter, String mac) {
        this.adapter = adapter;
        this.mac = mac;
        this.name = "Cooler-" + mac.substring(mac.length() - 5).replace(":", "");
        int split = mac.length() - 2;
        this.otaMac = mac.substring(0, split) + String.format("%02X", (Integer.parseInt(mac.substring(split), 16) + 1) & 0xFF);
        services.add(coolerService());
        services.add(otaService());
        bootServices.add(otaService());
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(g -> onConnectGatt(g, false));
        BluetoothDevice boot = adapter.getRemoteDevice(otaMac);
        shadowOf(boot).setName("Cooler-Boot");
        shadowOf(boot).setGattConnectionInterceptor(g -> onConnectGatt(g, true));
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

    private static BluetoothGattService otaService() {
        BluetoothGattService service = new BluetoothGattService(OTAUtils.OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(OTAUtils.OTA_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE));
        service.addCharacteristic(characteristic(OTAUtils.OTA_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        service.addCharacteristic(characteristic(OTAUtils.OTA_ANSWER, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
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
            ScanResult result = new ScanResult(adapter.getRemoteDevice(bootLoader ? otaMac : mac), ScanRecord.parseFromBytes(advertisement()),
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
        byte[] nameBytes = (bootLoader ? "Cooler-Boot" : name).getBytes(StandardCharsets.UTF_8);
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
        return bootLoader ? 0xFF10 : 0x1010;
    }

    /** The running image's CRC-16, little-endian. */
    byte[] manufacturerData() {
        return new byte[]{(byte) imageCrc, (byte) (imageCrc >> 8)};
    }

    // ==================== Connection ====================

    List<BluetoothGattService> services() {
        return bootLoader ? bootServices : services;
    }

    private void onConnectGatt(BluetoothGatt g, boolean toBootLoader) {
        if (!reachable || toBootLoader != bootLoader) return;
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattCallback original = shadow.getGattCallback();
        shadow.setGattCallback(new Peripheral(g, original));
        handler.postDelayed(() -> {
            if (refuseStatus != 0) {
                original.onConnectionStateChange(g, refuseStatus, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            for (BluetoothGattService service : services()) {
                shadow.addDiscoverableService(service);
                for (BluetoothGattCharacteristic ch : service.getCharacteristics()) shadow.allowCharacteristicNotification(ch);
            }
            shadow.setRssi(rssi);
            gatt = g;
            client = original;
            subscribed.clear();
            shadow.notifyConnection(g.getDevice().getAddress());
        }, CONNECT_DELAY_MS);
    }

    /** Drops the link as a cooler switched off does: the client sees status 8 (link timeout). */
    public void drop() {
        drop(8);
    }

    private void drop(int status) {
        BluetoothGatt g = gatt;
        BluetoothGattCallback cb = client;
        if (g == null) return;
        forget();
        ShadowBluetoothGatt shadow = shadowOf(g);
        shadow.setGattCallback(null);
        shadow.notifyDisconnection(g.getDevice().getAddress());
        shadow.setGattCallback(cb);
        cb.onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Restarts into the boot loader (toBootLoader) or the app, dropping the link (status 19). */
    public void restart(boolean toBootLoader) {
        drop(19);
        bootLoader = toBootLoader;
        partAddress = new int[0];
        pending.reset();
        packets = 0;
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
        if (OTAUtils.OTA_COMMAND.equals(uuid) && value.length > 0) {
            byte[] answer;
            try {
                answer = onCommand(value[0] & 0xFF, ByteBuffer.wrap(value, 1, value.length - 1).slice().order(ByteOrder.LITTLE_ENDIAN));
            } catch (BufferUnderflowException e) {
                answer = new byte[]{(byte) (OTAUtils.ANSWER_FLAG | value[0]), 2};
            }
            notify(OTAUtils.OTA_SERVICE, OTAUtils.OTA_ANSWER, answer);
            return;
        }
        if (OTAUtils.OTA_DATA.equals(uuid) && bootLoader) {
            if (packets++ != losePacket) pending.writeBytes(value);
            else losePacket = -1;
            return;
        }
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

    // ==================== OTA ====================

    /** Runs one OTA command and gives its answer: [0x80 | opcode][status] ... */
    private byte[] onCommand(int opcode, ByteBuffer args) {
        byte answer = (byte) (OTAUtils.ANSWER_FLAG | opcode);
        if (opcode == OTAUtils.CMD_ENTER_OTA && !bootLoader) {
            handler.postDelayed(() -> restart(true), CONNECT_DELAY_MS);
            return new byte[]{answer, 0};
        }
        if (!bootLoader) return new byte[]{answer, 1};
        switch (opcode) {
            case OTAUtils.CMD_PARTITION_COUNT: {
                int count = args.get() & 0xFF;
                partAddress = new int[count];
                partCrc = new int[count];
                image = new byte[count][0];
                expected = new int[count];
                return new byte[]{answer, 0};
            }
            case OTAUtils.CMD_PARTITION_INFO: {
                int index = args.get() & 0xFF;
                if (index >= partAddress.length) return new byte[]{answer, 2};
                partAddress[index] = args.getInt();
                image[index] = new byte[args.getInt()];
                partCrc[index] = args.getShort() & 0xFFFF;
                expected[index] = 0;
                return new byte[]{answer, 0};
            }
            case OTAUtils.CMD_BLOCK_END: {
                int index = args.get() & 0xFF;
                int block = args.getShort() & 0xFFFF;
                int offset = args.getInt();
                int length = args.getShort() & 0xFFFF;
                byte[] data = pending.toByteArray();
                pending.reset();
                if (index >= image.length) return new byte[]{answer, 2, (byte) index, 0, 0};
                boolean ok = block == expected[index] && data.length == length && offset + length <= image[index].length;
                if (ok) {
                    System.arraycopy(data, 0, image[index], offset, length);
                    if (corruptFlash && length > 0) image[index][offset] ^= 0x01;
                    expected[index]++;
                }
                return new byte[]{answer, (byte) (ok ? 0 : 1), (byte) index, (byte) expected[index], (byte) (expected[index] >> 8)};
            }
            case OTAUtils.CMD_REBOOT: {
                for (int i = 0; i < image.length; i++) {
                    if (crc16(image[i]) != partCrc[i]) {
                        System.out.printf("cooler boot loader: partition %d CRC 0x%04X, expected 0x%04X: refused%n", i, crc16(image[i]), partCrc[i]);
                        return new byte[]{answer, 3, (byte) i};
                    }
                }
                flashed.clear();
                int all = 0xFFFF;
                for (int i = 0; i < image.length; i++) {
                    flashed.add(String.format("partition %d at 0x%08X, %d bytes, CRC 0x%04X", i, partAddress[i], image[i].length, partCrc[i]));
                    System.out.println("cooler boot loader wrote " + flashed.get(i));
                    all = crc16(all, image[i]);
                }
                imageCrc = all;
                handler.postDelayed(() -> restart(false), CONNECT_DELAY_MS);
                return new byte[]{answer, 0, 0};
            }
            default:
                return new byte[]{answer, 1};
        }
    }

    static int crc16(byte[] data) {
        return crc16(0xFFFF, data);
    }

    /** CRC-16/MODBUS: reflected polynomial 0xA001, continuing from crc. */
    static int crc16(int crc, byte[] data) {
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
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
            client.onMtuChanged(gatt, Math.min(mtu, maxMtu), status);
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
