/*
 * Holds at most one BluetoothGatt at a time, and posts every GATT and scan event to the handler,
 * where an event whose gatt is no longer the current one is dropped, so a released link cannot act
 * on a new one. One timeout Runnable is rearmed for each wait (connecting, a command's answer, a
 * block, a promised restart), and onTimeout uses ready and expectingRestart to tell which wait ran
 * out. Only one command is awaited at a time: command holds its opcode and onAnswer accepts just
 * the matching answer. An upload walks partitions, their blocks and each block's packets; every
 * packet's write callback sends the next, and each block's BLOCK_END answer either moves on or
 * rewinds.
 */
package com.galnodor.ota.sdk;

import android.annotation.SuppressLint;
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
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.galnodor.ota.sdk.beans.ErrorCode;
import com.galnodor.ota.sdk.beans.FirmWareFile;
import com.galnodor.ota.sdk.beans.Partition;
import com.galnodor.ota.sdk.ble.OTAUtilsCallBack;
import com.galnodor.ota.sdk.util.ByteBuffer;
import com.galnodor.ota.sdk.util.HexString;
import com.galnodor.ota.sdk.util.Util;

import java.util.List;
import java.util.UUID;

/**
 * The OTA GATT engine. Every step runs on the handler it is given; GATT and scan events are
 * posted there too, so the engine is a single-threaded state machine.
 *
 * <pre>
 * OTA service OTA_SERVICE, carried by the app firmware and by the boot loader:
 *   OTA_COMMAND  write (with response)  one command per write, opcode first
 *   OTA_DATA     write without response one packet of a block (MTU_SIZE - 3 bytes at most)
 *   OTA_ANSWER   notify                 one answer per command: [0x80 | opcode][status] ...
 * Multi-byte fields are little-endian; status 0 is OK, anything else a refusal.
 *
 * 01 ENTER_OTA        -                                      81 st; then the device drops the
 *                                                            link and restarts into its boot
 *                                                            loader at the app address + 1
 * 02 PARTITION_COUNT  count:1                                82 st
 * 03 PARTITION_INFO   index:1 address:4 length:4 crc:2       83 st
 *                     (crc: Partition.Make_CRC(0xFFFF, data))
 * 04 BLOCK_END        index:1 block:2 offset:4 length:2      84 st index:1 next:2
 *                     sent after a block's packets on OTA_DATA; st 0 with next = block + 1
 *                     acknowledges the block, otherwise next names the block the device
 *                     expects, which is sent again
 * 05 REBOOT           -                                      85 st index:1; st 0: every
 *                                                            partition's length and CRC match,
 *                                                            the device restarts in app mode;
 *                                                            else index names the partition
 * </pre>
 */
public class OTAUtils {
    private static final String TAG = "OTAUtils";

    public static final UUID OTA_SERVICE = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_COMMAND = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_DATA = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_ANSWER = UUID.fromString("0000ff13-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int CMD_ENTER_OTA = 0x01;
    public static final int CMD_PARTITION_COUNT = 0x02;
    public static final int CMD_PARTITION_INFO = 0x03;
    public static final int CMD_BLOCK_END = 0x04;
    public static final int CMD_REBOOT = 0x05;
    public static final int ANSWER_FLAG = 0x80;
    public static final int CRC_SEED = 0xFFFF;

    /** ATT MTU: 23 until one is negotiated; Partition cuts packets at MTU_SIZE - 3. */
    public static int MTU_SIZE = 23;
    /**
     * With this MTU a packet can carry up to 244 bytes; the device may grant less, reported in
     * onMtuChanged.
     */
    static final int REQUESTED_MTU = 247;

    static final long CONNECT_TIMEOUT_MS = 10000;
    static final long COMMAND_TIMEOUT_MS = 5000;
    /** How long a device that said it restarts may keep the link before the engine drops it. */
    static final long RESTART_TIMEOUT_MS = 3000;
    /** How often one block is sent again before the device counts as refusing it. */
    static final int MAX_BLOCK_RESEND = 3;

    private final Context context;
    private final OTAUtilsCallBack callBack;
    private final Handler handler;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic commandChar;
    private BluetoothGattCharacteristic dataChar;
    /**
     * Set by each connect: whether this link should go on to ask for MTU and PHY.
     */
    private boolean prepareLink;
    /**
     * True once answer notifications are on; it separates a failed connect from a lost link, and a
     * connect timeout from a command timeout.
     */
    private boolean ready;
    /**
     * While set, a disconnect or an expired wait means the device is restarting as told and is
     * reported as onReBootSuccess.
     */
    private boolean expectingRestart;
    /**
     * -1 until the first disconnect or failed connect records a status.
     */
    private volatile int lastDisconnectStatus = -1;
    private ScanCallback scanCallback;
    private final Runnable timeout = this::onTimeout;

    // Upload state
    private List<Partition> partitions;
    /**
     * Sum of the partitions' lengths, the base for progress percentages.
     */
    private long totalBytes;
    /**
     * Bytes of blocks the device has acknowledged; lowered again when the device asks to rewind.
     */
    private long ackedBytes;
    /**
     * Opcode of the command whose answer is awaited, -1 when none; releaseGatt resets it.
     */
    private int command = -1;
    /**
     * While the partition table is sent, the next partition to describe; during the upload, the
     * partition being sent.
     */
    private int partIndex;
    private int blockIndex;
    private int packetIndex;
    /**
     * Resends of blocks since the last acknowledged one.
     */
    private int resendCount;

    public OTAUtils(Context context, OTAUtilsCallBack callBack, Handler handler) {
        // The application context is kept, so the engine holds no reference to a caller's
        // activity.
        this.context = context.getApplicationContext();
        this.callBack = callBack;
        this.handler = handler;
    }

    public int getLastDisconnectStatus() {
        return lastDisconnectStatus;
    }

    private BluetoothAdapter adapter() {
        // The manager is fetched on each call; without it the adapter is null and callers give up.
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm != null ? bm.getAdapter() : null;
    }

    // ==================== Scan ====================

    /** Reports every advertisement through onDeviceSearch until stopScan. */
    @SuppressLint("MissingPermission")
    public void startScan() {
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        // With Bluetooth off nothing is scanned and nothing reported; in OTASDKUtils the scan
        // timeout then ends the attempt.
        if (scanner == null) return;
        // Only one scan callback is active at a time; a second startScan replaces the first.
        stopScan();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handler.post(() -> {
                    // Results queued before stopScan or from a replaced callback fail this
                    // identity check and are dropped.
                    if (scanCallback != this) return;
                    // record is null when the result carries no scan record.
                    byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
                    callBack.onDeviceSearch(result.getDevice(), result.getRssi(), record);
                });
            }
        };
        scanner.startScan(scanCallback);
    }

    @SuppressLint("MissingPermission")
    public void stopScan() {
        ScanCallback cb = scanCallback;
        // The field is cleared first, so queued results are dropped even if stopping the scan
        // fails.
        scanCallback = null;
        BluetoothAdapter adapter = adapter();
        if (cb == null || adapter == null || adapter.getBluetoothLeScanner() == null) return;
        try {
            adapter.getBluetoothLeScanner().stopScan(cb);
        } catch (Exception e) {
            Log.w(TAG, "stopScan: " + e.getMessage());
        }
    }

    // ==================== Connection ====================

    /**
     * Connects, finds the OTA service and turns its answers on: onConnectChange(true). With
     * prepareLink it then asks for a larger MTU and the 2M PHY: onPhyUpdate. A connection that
     * fails or never gets there ends in onConnectChange(false); a ready link that drops, in
     * onDisconnect.
     */
    @SuppressLint("MissingPermission")
    public void connect(String address, boolean prepareLink) {
        // Any earlier link is released first; its late events then fail the g != gatt checks.
        releaseGatt();
        this.prepareLink = prepareLink;
        ready = false;
        expectingRestart = false;
        // Reset on every connect: a negotiated MTU belongs to the previous link, and a link
        // without prepareLink keeps 23.
        MTU_SIZE = 23;
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) {
            // Posted, not called directly, so the failure reaches the callback after connect has
            // returned, as a real connect result would.
            handler.post(() -> callBack.onConnectChange(false));
            return;
        }
        try {
            // autoConnect false with LE transport: a direct connect attempt.
            gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        } catch (RuntimeException e) {
            Log.w(TAG, "connectGatt: " + e.getMessage());
            gatt = null;
        }
        if (gatt == null) {
            handler.post(() -> callBack.onConnectChange(false));
            return;
        }
        // This wait covers link, discovery and the descriptor write; it is removed only by
        // onPhyUpdate, a failure, or the next arm, such as a command's.
        arm(CONNECT_TIMEOUT_MS);
    }

    /** Drops the link without telling the callback. */
    public void disconnect() {
        // The pending wait is removed so it cannot fire against the released link.
        handler.removeCallbacks(timeout);
        releaseGatt();
    }

    public void close() {
        stopScan();
        disconnect();
    }

    @SuppressLint("MissingPermission")
    private void releaseGatt() {
        BluetoothGatt g = gatt;
        // gatt is cleared first so events already queued for the old link are ignored, and command
        // -1 so no stale answer is accepted.
        gatt = null;
        ready = false;
        command = -1;
        if (g != null) {
            // Each call is wrapped on its own, so a failing disconnect still leads to close.
            try { g.disconnect(); } catch (Exception ignored) { }
            try { g.close(); } catch (Exception ignored) { }
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> onConnectionState(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> onServices(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            handler.post(() -> {
                // Ignores writes for an old link and any repeat once the link is ready.
                if (g != gatt || ready) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failConnect(status);
                    return;
                }
                ready = true;
                // The connect is reported before the MTU request; if requestMtu does not start,
                // PHY is asked for at once.
                callBack.onConnectChange(true);
                if (prepareLink && g == gatt && !g.requestMtu(REQUESTED_MTU)) onLinkPrepared(g);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> {
                if (g != gatt) return;
                // A failed or too small MTU leaves 23 in place; PHY is asked for either way.
                if (status == BluetoothGatt.GATT_SUCCESS && mtu >= 23) MTU_SIZE = mtu;
                onLinkPrepared(g);
            });
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            handler.post(() -> {
                if (g != gatt) return;
                // Any PHY result ends the connect wait, whatever its status; the status is passed
                // on.
                handler.removeCallbacks(timeout);
                callBack.onPhyUpdate(g, txPhy, rxPhy, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The UUID is read before posting, on the callback's own thread.
            boolean isData = OTA_DATA.equals(c.getUuid());
            handler.post(() -> onWritten(g, isData, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            if (!OTA_ANSWER.equals(c.getUuid()) || value == null) return;
            // The copy keeps the bytes as they were when the event arrived, before the handler
            // runs.
            byte[] copy = value.clone();
            handler.post(() -> onAnswer(g, copy));
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // The pre-API 33 form passes the characteristic's current value to the three-argument
            // form.
            onCharacteristicChanged(g, c, c.getValue());
        }
    };

    @SuppressLint("MissingPermission")
    private void onConnectionState(BluetoothGatt g, int status, int newState) {
        if (g != gatt) return;
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // A discovery that does not start counts as a failed connect with the connect's
            // status.
            if (!g.discoverServices()) failConnect(status);
            return;
        }
        // Connected with an error status counts as a failed connect.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            failConnect(status);
            return;
        }
        if (newState != BluetoothProfile.STATE_DISCONNECTED) return;
        // ready is read before releaseGatt clears it.
        boolean wasReady = ready;
        lastDisconnectStatus = status;
        handler.removeCallbacks(timeout);
        releaseGatt();
        // An expected restart wins, then a link that was ready reports onDisconnect, and a connect
        // that never got ready reports onConnectChange(false).
        if (expectingRestart) {
            expectingRestart = false;
            callBack.onReBootSuccess();
        } else if (wasReady) {
            callBack.onDisconnect(newState);
        } else {
            callBack.onConnectChange(false);
        }
    }

    @SuppressLint("MissingPermission")
    private void onServices(BluetoothGatt g, int status) {
        if (g != gatt) return;
        // A failed discovery, or a service lacking any of the three characteristics or the notify
        // descriptor, fails the connect with the discovery status.
        BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(OTA_SERVICE) : null;
        BluetoothGattCharacteristic answer = service != null ? service.getCharacteristic(OTA_ANSWER) : null;
        commandChar = service != null ? service.getCharacteristic(OTA_COMMAND) : null;
        dataChar = service != null ? service.getCharacteristic(OTA_DATA) : null;
        BluetoothGattDescriptor cccd = answer != null ? answer.getDescriptor(CCCD) : null;
        if (commandChar == null || dataChar == null || cccd == null) {
            Log.w(TAG, "OTA service not found, status=" + status);
            failConnect(status);
            return;
        }
        // Notifications are turned on locally and in the descriptor; the write's result arrives in
        // onDescriptorWrite, which marks the link ready.
        g.setCharacteristicNotification(answer, true);
        if (!writeDescriptor(g, cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            failConnect(status);
        }
    }

    @SuppressLint("MissingPermission")
    private void onLinkPrepared(BluetoothGatt g) {
        if (g != gatt) return;
        // Asks for the 2M PHY both ways; onPhyUpdate continues the chain whatever PHY the device
        // grants.
        g.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_OPTION_NO_PREFERRED);
    }

    /** Whether the write started: the API 33 form from Android 13 on, setValue and the legacy write below. */
    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    private static boolean writeCharacteristic(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int writeType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return g.writeCharacteristic(c, value, writeType) == BluetoothGatt.GATT_SUCCESS;
        }
        c.setWriteType(writeType);
        c.setValue(value);
        return g.writeCharacteristic(c);
    }

    /** As writeCharacteristic, for a descriptor. */
    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    private static boolean writeDescriptor(BluetoothGatt g, BluetoothGattDescriptor d, byte[] value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return g.writeDescriptor(d, value) == BluetoothGatt.GATT_SUCCESS;
        }
        d.setValue(value);
        return g.writeDescriptor(d);
    }

    private void failConnect(int status) {
        // Kept so getLastDisconnectStatus explains failures that end without a disconnect event.
        lastDisconnectStatus = status;
        handler.removeCallbacks(timeout);
        releaseGatt();
        callBack.onConnectChange(false);
    }

    private void arm(long ms) {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, ms);
    }

    private void onTimeout() {
        // Three waits end here: a restart whose link stayed up counts as done, an unready link as
        // a failed connect, and a ready one as an unanswered command.
        if (expectingRestart) {
            // The device said it restarts but kept the link: drop it and go on.
            expectingRestart = false;
            releaseGatt();
            callBack.onReBootSuccess();
        } else if (!ready) {
            Log.w(TAG, "connect timeout");
            releaseGatt();
            callBack.onConnectChange(false);
        } else {
            Log.w(TAG, "no answer to command " + command);
            fail(ErrorCode.COMMAND_TIMEOUT);
        }
    }

    private void fail(int code) {
        handler.removeCallbacks(timeout);
        releaseGatt();
        // gatt is already null when onError runs, so a disconnect event for this link is dropped,
        // not reported twice.
        callBack.onError(code);
    }

    // ==================== Commands ====================

    /** The enter-OTA command; the device's restart into its boot loader ends in onReBootSuccess. */
    public void enterOta() {
        // Set before sending, so a link that drops even before the answer counts as the restart
        // into the boot loader.
        expectingRestart = true;
        sendCommand(CMD_ENTER_OTA, new ByteBuffer());
    }

    /** Sends the partition table, then every block; progress through onProcess, then onOTAFinish. */
    public void startOTA(FirmWareFile file) {
        // partIndex 0 makes the count's answer send partition 0's info first.
        partitions = file.getList();
        totalBytes = file.getLength();
        ackedBytes = 0;
        partIndex = 0;
        ByteBuffer args = new ByteBuffer();
        // The count goes out as one byte.
        args.append((byte) partitions.size());
        sendCommand(CMD_PARTITION_COUNT, args);
    }

    /** The reboot command; the device's restart into the new firmware ends in onReBootSuccess. */
    public void reboot() {
        sendCommand(CMD_REBOOT, new ByteBuffer());
    }

    @SuppressLint("MissingPermission")
    private void sendCommand(int opcode, ByteBuffer args) {
        BluetoothGatt g = gatt;
        if (g == null || !ready) {
            // Without a ready link the error is reported at once, inside this call.
            callBack.onError(ErrorCode.COMMAND_TIMEOUT);
            return;
        }
        // Stored before writing, so the answer can be matched even if it arrives quickly.
        command = opcode;
        ByteBuffer frame = new ByteBuffer();
        frame.append((byte) opcode);
        frame.append(args.getBytes());
        // The answer wait starts before the write; a write that does not start fails with
        // DEVICE_REFUSED instead.
        arm(COMMAND_TIMEOUT_MS);
        if (!writeCharacteristic(g, commandChar, frame.getBytes(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
            Log.w(TAG, "command " + opcode + " not written");
            fail(ErrorCode.DEVICE_REFUSED);
        }
    }

    private void onWritten(BluetoothGatt g, boolean isData, int status) {
        if (g != gatt) return;
        // Any failed write fails the upload; a successful command write waits for its answer, a
        // successful data write sends the next packet.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(ErrorCode.DEVICE_REFUSED);
        } else if (isData) {
            sendNextPacket();
        }
    }

    private void onAnswer(BluetoothGatt g, byte[] answer) {
        // Short answers, answers for another opcode, or any answer while none is awaited are
        // dropped; the running wait still ends in a timeout. While awaiting 0x03, only 0x83 is
        // accepted.
        if (g != gatt || answer.length < 2 || (answer[0] & 0xFF) != (ANSWER_FLAG | command)) return;
        int status = answer[1] & 0xFF;
        int opcode = command;
        if (opcode == CMD_BLOCK_END && answer.length >= 5) {
            // next is little-endian: bytes 0x05 0x01 give 0x0105 = 261. A BLOCK_END answer shorter
            // than five bytes falls through and, if OK, waits for the timeout.
            onBlockAnswer(status, answer[2] & 0xFF, (answer[3] & 0xFF) | (answer[4] & 0xFF) << 8);
            return;
        }
        if (status != 0) {
            Log.w(TAG, "command " + opcode + " refused: " + status);
            // Cleared so the refusal is not later taken for a restart.
            expectingRestart = false;
            fail(ErrorCode.DEVICE_REFUSED);
            return;
        }
        switch (opcode) {
            case CMD_ENTER_OTA:
                // After ENTER_OTA's OK, the device has RESTART_TIMEOUT_MS to drop the link;
                // onTimeout otherwise drops it and reports the restart.
                arm(RESTART_TIMEOUT_MS);
                break;
            case CMD_REBOOT:
                // Set only on an OK answer, so a refused REBOOT is not read as a restart.
                expectingRestart = true;
                arm(RESTART_TIMEOUT_MS);
                break;
            case CMD_PARTITION_COUNT:
            case CMD_PARTITION_INFO:
                if (partIndex < partitions.size()) {
                    // Post-increment sends the current index, then moves on. With two partitions:
                    // count answer → info 0; answer → info 1; answer → 2 == size, upload starts.
                    // With none, the count's answer starts an upload that ends at once.
                    sendPartitionInfo(partIndex++);
                } else {
                    // startBlock rearms the wait for the first block, or reports onOTAFinish if
                    // there is nothing to send.
                    handler.removeCallbacks(timeout);
                    partIndex = 0;
                    callBack.onProcess(0f);
                    startBlock(0, 0);
                }
                break;
            default:
                break;
        }
    }

    private void sendPartitionInfo(int index) {
        Partition p = partitions.get(index);
        byte[] data = HexString.parseHexString(p.getData());
        ByteBuffer args = new ByteBuffer();
        args.append((byte) index);
        // The address string is read as hex; address and length are sent as 4-byte little-endian
        // fields, the CRC in the byte order of Make_CRC's hex string.
        args.append(le(Long.parseLong(p.getAddress(), 16), 4));
        args.append(le(p.getPartitionLength(), 4));
        args.append(HexString.parseHexString(Partition.Make_CRC(CRC_SEED, data)));
        sendCommand(CMD_PARTITION_INFO, args);
    }

    /** value as a little-endian field of size bytes. */
    static byte[] le(long value, int size) {
        // Only the last size * 2 hex digits are kept, so a value wider than size bytes loses its
        // high bytes.
        String hex = Util.strAdd0(Long.toHexString(value), size * 2);
        return HexString.parseHexString(Util.translateStr(hex.substring(hex.length() - size * 2)));
    }

    // ==================== Upload ====================

    private void startBlock(int part, int block) {
        // A block index past the end, or an empty block, ends that partition; the loop moves to
        // block 0 of the next one. With three blocks, next = 3 moves to the next partition.
        while (part < partitions.size()) {
            List<List<String>> blocks = partitions.get(part).getBlocks();
            if (block < blocks.size() && blockLength(blocks.get(block)) > 0) {
                partIndex = part;
                blockIndex = block;
                packetIndex = 0;
                // One wait covers the block's packets; sendCommand rearms it for the BLOCK_END
                // answer.
                arm(COMMAND_TIMEOUT_MS);
                sendNextPacket();
                return;
            }
            // An empty tail block carries nothing: the partition is done.
            part++;
            block = 0;
        }
        handler.removeCallbacks(timeout);
        // Reached once every partition is done: no wait is left armed.
        callBack.onOTAFinish();
    }

    @SuppressLint("MissingPermission")
    private void sendNextPacket() {
        BluetoothGatt g = gatt;
        // Returns quietly after the link is released or when no upload is running.
        if (g == null || partitions == null || partIndex >= partitions.size()) return;
        List<String> packets = partitions.get(partIndex).getBlocks().get(blockIndex);
        while (packetIndex < packets.size() && packets.get(packetIndex).isEmpty()) packetIndex++;
        // After the last packet, BLOCK_END carries the block's offset within its partition and its
        // length in bytes.
        if (packetIndex >= packets.size()) {
            ByteBuffer args = new ByteBuffer();
            args.append((byte) partIndex);
            args.append(le(blockIndex, 2));
            args.append(le(blockOffset(partIndex, blockIndex), 4));
            args.append(le(blockLength(packets), 2));
            sendCommand(CMD_BLOCK_END, args);
            return;
        }
        // The index moves on before the write, so the next write callback sends the following
        // packet.
        byte[] packet = HexString.parseHexString(packets.get(packetIndex++));
        if (!writeCharacteristic(g, dataChar, packet, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)) {
            Log.w(TAG, "packet not written");
            fail(ErrorCode.DEVICE_REFUSED);
        }
    }

    private void onBlockAnswer(int status, int part, int next) {
        List<List<String>> blocks = partitions.get(partIndex).getBlocks();
        // Acknowledged only when OK, for the current partition, and naming the following block.
        // Progress example: 2500 of 10000 bytes gives 25.0; with totalBytes 0 it reads 100.
        if (status == 0 && part == partIndex && next == blockIndex + 1) {
            resendCount = 0;
            ackedBytes += blockLength(blocks.get(blockIndex));
            callBack.onProcess(totalBytes > 0 ? ackedBytes * 100f / totalBytes : 100f);
            // next may lie past the last block; startBlock then moves to the next partition.
            startBlock(partIndex, next);
            return;
        }
        // The device expects another block of this partition: send that one again.
        if (part != partIndex || next > blockIndex || ++resendCount > MAX_BLOCK_RESEND) {
            Log.w(TAG, "block " + blockIndex + " refused, device expects " + part + "/" + next);
            fail(ErrorCode.DEVICE_REFUSED);
            return;
        }
        callBack.onRetry(resendCount, MAX_BLOCK_RESEND, "uploading");
        // Bytes of the blocks being sent again are taken back; the current block was never added.
        // From block 5 to 3, blocks 3 and 4 are subtracted.
        for (int b = next; b < blockIndex; b++) ackedBytes -= blockLength(blocks.get(b));
        startBlock(partIndex, next);
    }

    private long blockOffset(int part, int block) {
        // Offset from the partition's start: the sum of the lengths of the blocks before this one.
        long offset = 0;
        List<List<String>> blocks = partitions.get(part).getBlocks();
        for (int b = 0; b < block; b++) offset += blockLength(blocks.get(b));
        return offset;
    }

    private static int blockLength(List<String> packets) {
        int length = 0;
        // Two hex characters make one byte.
        for (String packet : packets) length += packet.length() / 2;
        return length;
    }
}
